/*
 * Handles mobile-client login and the badge counts the client polls for. auth checks the account
 * and password against the server's registration state and records a login entry on success. It
 * returns the user id as the server_nonce value, which push and the meeting actions then expect
 * back in their server_nonce parameter. push gathers five counts into one JSON list: unread
 * internal mail, notices, pending workflow tasks, today's schedule entries and unconfirmed
 * meetings. Each reply is written straight to the response as an opSuccess or opFailed envelope,
 * and the handlers return null.
 */
package com.e3.mobile.mob;

import com.e3.E3Server;
import com.e3.config.ServerConfig;
import com.e3.mobile.MobileUtils;
import com.e3.model.ebb.EbbProxy;
import com.e3.model.inmail.InMailProxy;
import com.e3.model.logon.LogonProxy;
import com.e3.model.manager.LogProxy;
import com.e3.model.meet.MeetProxy;
import com.e3.model.schedule.ScheduleProxy;
import com.e3.model.workflow.WorkflowProxy;
import com.e3.orm.e3.AccountBase;
import com.e3.orm.e3.LogUserIo;
import com.e3.pubsub.Bean;
import com.e3.pubsub.BeanWrapper;
import com.e3.pubsub.Sort;
import com.e3.regist.Register;
import com.e3.utils.BeanWrapperUtil;
import com.e3.utils.JsonUtil;
import com.e3.utils.LogUtil;
import com.e3.utils.ResponseUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;

/***
 * 手机端Action类，主要处理认证请求
 */
public class MobAction extends DispatchAction {
	
	/**
	 * Stack traces of failures go to this logger's error stream through LogUtil.
	 */
	private static final Log log = LogFactory.getLog(MobAction.class);
	  
	
	
	/****
	 * 通过用户名 和登录密码判断用户是否有登录手机客户端的权限
	 */
	public ActionForward auth(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response){
		//基本安全检查
		if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
		
		String account = request.getParameter("userid");
		String password = request.getParameter("password");
		LogonProxy proxy = new LogonProxy();
		LogProxy logProxy = new LogProxy();
		LogUserIo logUserIo = new LogUserIo();
		 
		// The random UUID becomes the id of the login record saved on success.
		String ioId=UUID.randomUUID().toString();
		String message = "";
		try {
			//注册检查
			boolean isReg = true;
			Register register = E3Server.getInstance().getRegister();
			AccountBase accountBase = null;
			
			// In the e3 registration mode, a registered server uses normal logon. An unregistered
			// server that is still within its time limit uses trial logon and clears isReg. One
			// past the limit is refused at once with a trial-expired message. In any other mode
			// logon is always normal, and only the registration state sets isReg.
			if(StringUtils.equalsIgnoreCase(ServerConfig.REG_MODE, "e3")){
				if(register.checked()){
					accountBase = proxy.checkLogon(account, password);
					isReg = true;
				}else{
					if(register.checkTimeLimit()){
						accountBase = proxy.checkLogonByTrial(account, password);
						isReg = false;
					}else{
						message = MobileUtils.opFailed("auth","已超过试用期，登录失败。");
						ResponseUtil.write(response, message);
						return null;
					}
				}
			}else{
				if(!register.checked()){
					isReg = false;
				}
				accountBase = proxy.checkLogon(account, password);
			}
			
			
			// When isReg is true, the account also needs useMobile set to true. When isReg is
			// false, any account the logon call returned is accepted without that check.
			if(isReg){
				//通过手机登录
				if(accountBase != null){
					// A null useMobile flag is treated as a data error and reported as a plain
					// authentication failure.
					if(accountBase.getUseMobile() != null){
						//填充登录日志
						logUserIo.setFid(ioId);
						logUserIo.setInTime(new Date());
						logUserIo.setIp(request.getRemoteAddr());
						logUserIo.setAccount(accountBase.getAccount());
						logUserIo.setUserId(accountBase.getUserId());
						logUserIo.setIoClient(4);

					
					
						//验证成功返回用户Id和验证串
						if(accountBase.getUseMobile()){
							// The user id itself is returned as server_nonce, and the login record
							// is saved only on this successful path.
							message = MobileUtils.opSuccess("auth","","[{server_nonce:\""+accountBase.getUserId()+"\"}]");
							logProxy.addLogUserIo(logUserIo);
						}
						else{
							message=MobileUtils.opFailed("auth","当前用户未分配手机访问权限！");
						}
					}else{
						//数据完整性错误
						message = MobileUtils.opFailed("auth","验证失败");
					}
				}else{
					message = MobileUtils.opFailed("auth","验证失败");
				}
			}else{
				//记录登录日志
				if(accountBase != null){
					logUserIo.setFid(ioId);
					logUserIo.setInTime(new Date());
					logUserIo.setIp(request.getRemoteAddr());
					logUserIo.setAccount(accountBase.getAccount());
					logUserIo.setUserId(accountBase.getUserId());
					logUserIo.setIoClient(4);
					
					// Trial or unregistered logins succeed on any returned account and are logged
					// the same way.
					message = MobileUtils.opSuccess("auth","","[{server_nonce:\""+accountBase.getUserId()+"\"}]");
					logProxy.addLogUserIo(logUserIo);
				}else{
					message = MobileUtils.opFailed("auth","验证失败");
				}
			}
	    	

		} catch (Exception e) {
			//输出验证失败
			message = MobileUtils.opFailed("auth","验证失败");
			// Any exception, including one from the registration or logon calls, is logged and
			// answered as an authentication failure.
			e.printStackTrace(LogUtil.getErrorStream(log));
			ResponseUtil.write(response, message);
			return null;
		}
		
    	ResponseUtil.write(response, message);
    	return null;
    	
	}
	
	 
	
	
	/****
	 * 手机客户端的消息推送通知请求入口
	 * 获取未读信息和通知的列表
	 */
	public ActionForward push(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response){
		//处理验证串
		String userId = request.getParameter("server_nonce");
		
		if (!MobileUtils.checkIsMobileRequest(request, response)) return null;
		if (!MobileUtils.checkServerNonce(userId, response)) return null;
		
		//设置要返回给手机端的结果字段
		BeanWrapper beanWrapper = BeanWrapperUtil.buildBeanWrapper(new String[] { "source", "total", "new"});
		
		//返回数据Bean
		List resultList = new ArrayList();
		Bean bean = null;
		// Today's date in yyyy-MM-dd is later used as both the start and the end of the schedule
		// query, which limits it to the current day.
		SimpleDateFormat comparedDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String todayDateStr = comparedDateFormat.format(new Date());
		String total = "0";
		
		try{
			//查询用户自己未读邮件列表
			bean = beanWrapper.getBean("push");
			bean.setString("source", "int_mail");
			// For every source, total and new are set to the same count.
			total = ""+new InMailProxy().getInMailNotReadInVolverCount(userId, null, null, null);
			bean.setString("total", total);
			bean.setString("new", total);
			
			//结果记录 Bean的Entity
			resultList.add(bean.getEntity());
			
			//查询用户自己未读通知列表
			bean = beanWrapper.getBean("push");
			bean.setString("source", "notice");
			EbbProxy ebbProxy = new EbbProxy();
			// The notice count is the size of the list findEbbs returns for the user.
			total = ""+ebbProxy.findEbbs(userId).size();
			bean.setString("total", total);
			bean.setString("new", total);
			resultList.add(bean.getEntity());
			
			//查询用户的任务审批数目
			bean = beanWrapper.getBean("push");
			bean.setString("source", "process");
			WorkflowProxy proxy = new WorkflowProxy();
			Sort sort = new Sort(request);
			// 按照接收时间「降序」
			sort.setSortName("recieveDate");
			sort.setSortType("desc");
			
			// Only the size of the result is used, so the sort order does not change the count; -1
			// is passed for both trailing arguments.
			total = ""+proxy.searchTaskWorkflow(userId, sort,-1 ,-1).size();
			bean.setString("total", total);
			bean.setString("new", total);
			resultList.add(bean.getEntity());
			
			
			//查询用户当天的日程列表
			bean = beanWrapper.getBean("push");
			bean.setString("source", "event");
			ScheduleProxy scheduleProxy = new ScheduleProxy();
			total = scheduleProxy.getScheduleBaseList(userId,null, todayDateStr, todayDateStr,true).size()+"";
			bean.setString("total", total);
			bean.setString("new", total);
			resultList.add(bean.getEntity());
			
			//查询用户未确认的会议列表
			bean = beanWrapper.getBean("push");
			bean.setString("source", "meeting");
			MeetProxy  meetproxy = new MeetProxy();
			// Unlike the meeting list, no start or page size is passed here.
			total = ""+meetproxy.getMyNoAgreeMeetBase(userId, null, null,null).size();
			bean.setString("total", total);
			bean.setString("new", total);
			resultList.add(bean.getEntity());
			
			// Nothing is written until all five counts have succeeded, so a failure in any query
			// sends only the failure message.
			try{
		   		String strBody=JsonUtil.listToJson(resultList, null,beanWrapper);
		   		ResponseUtil.write(response, MobileUtils.opSuccess("push","",strBody));
	    	}catch(Exception ex){
	    		ex.printStackTrace(LogUtil.getErrorStream(log));
	    		ResponseUtil.write(response, MobileUtils.opFailed("push","推送信息异常"));
	    		return null;
	    	}
		
		} catch (Exception e) {
			//输出推送失败
			ResponseUtil.write(response, MobileUtils.opFailed("push","推送信息异常"));
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		
		return null;		
	}
	
}
