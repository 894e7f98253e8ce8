/*
 * Writes user operation records. Each addOperation fills a LogUserOperate with a random UUID id,
 * the description, the success flag, the current time, the user id and the type. It then saves the
 * record through LogProxy, logging and swallowing any save error. The overloads differ in where
 * the user and IP come from. They can come from the HTTP session's "userId" attribute, from the
 * server's SessionManager entry for that user, or from an explicit argument.
 */
package com.e3.manager;

import com.e3.E3Server;
import com.e3.model.manager.LogProxy;
import com.e3.orm.e3.LogUserOperate;
import com.e3.pubsub.UserSession;
import com.e3.utils.LogUtil;

import java.util.Date;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/*
 * 记录操作日志管理类
 * 
 * */
public class OperateLogManager {
	private static final Log  log = LogFactory.getLog(OperateLogManager.class);
	
	/*
	 * 通过请求获取到当前用户的id 并将操作日志记录到数据库中
	 * operateDes操作描述
	 * ftype 操作日志的类型
	 * */
public static  void   addOperation(HttpServletRequest req ,String operateDes,boolean operateState , int ftype) {
	// Expects the HTTP session to carry a "userId" attribute. The IP is then taken from that
	// user's SessionManager entry by the overload below.
	String userId =	req.getSession().getAttribute("userId").toString();
	addOperation(userId, operateDes, operateState, ftype);	//记录操作日志
	
}


/*
 * 通过用户的userId 将操作日志记录到数据库中
 * operateDes操作描述
 * ftype 操作日志的类型
 * */
public static  void  addOperation(String userId ,String operateDes,boolean operateState , int ftype) {
	UserSession   userSession = E3Server.getInstance().getSessionManager().getSession(userId);
	LogUserOperate  userOperate  =  new  LogUserOperate();
	userOperate.setFid(UUID.randomUUID().toString());
	// A user with no live session entry is still logged, but with a null IP.
	userOperate.setIp(userSession == null ? null : userSession.getLogonIp());		/**IP地址*/
	userOperate.setOperateDes(operateDes);
	userOperate.setOperateState(operateState);
	userOperate.setOperateTime(new Date());
	userOperate.setUserId(userId);
	userOperate.setFtype(ftype);
	LogProxy   proxy = new  LogProxy();
	try {
		proxy.saveLogUserOperate(userOperate);
	} catch (Exception e) {
		log.error("保存用户操作时发生错误：");
		e.printStackTrace(LogUtil.getErrorStream(log));
	}
	
	
}

/*
 * 通过用户的userId 将操作日志记录到数据库中
 * operateDes操作描述
 * ftype 操作日志的类型
 * requestId 远程登录ip
 * */
public static  void  addOperation(String userId ,String requestId,String operateDes,boolean operateState , int ftype) {
	LogUserOperate  userOperate  =  new  LogUserOperate();
	userOperate.setFid(UUID.randomUUID().toString());
	// Whatever the caller passes as requestId is stored as the IP, with no lookup in
	// SessionManager.
	userOperate.setIp(requestId);		/**IP地址*/
	userOperate.setOperateDes(operateDes);
	userOperate.setOperateState(operateState);
	userOperate.setOperateTime(new Date());
	userOperate.setUserId(userId);
	userOperate.setFtype(ftype);
	LogProxy   proxy = new  LogProxy();
	try {
		proxy.saveLogUserOperate(userOperate);
	} catch (Exception e) {
		log.error("保存用户操作时发生错误：");
		e.printStackTrace(LogUtil.getErrorStream(log));
	}
	
	
}
	
}
