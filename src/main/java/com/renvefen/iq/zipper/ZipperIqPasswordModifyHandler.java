/*
 * Handles a "spark:passwordmodify" request. It checks the account's old password through
 * LogonProxy and, when the check returns an account, stores the new password and saves it with
 * AccountProxy. The reply always has type result and reports the outcome in its result string:
 * "true" on success, "error" when the old password check finds no account, and "false" on any
 * exception. The user id, passwords, thread and account from the request are echoed back on the
 * success path.
 */
package com.renvefen.iq.zipper;

import com.e3.E3Server;
import com.e3.config.ServerConfig;
import com.e3.model.hr.HrCache;
import com.e3.model.logon.LogonProxy;
import com.e3.model.manager.AccountProxy;
import com.e3.orm.e3.AccountBase;
import com.e3.orm.e3.HrUser;
import com.e3.utils.LogUtil;
import com.renvefen.hbm.GroupBase;
import com.renvefen.hbm.GroupUser;
import com.renvefen.module.IqHandler;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;
import com.renvefen.proxy.ZipperGroupProxy;
import com.renvefen.pubsub.UnauthorizeException;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

import java.util.Base64;

public class ZipperIqPasswordModifyHandler extends IqHandler {
	private static final Log log = LogFactory.getLog(ZipperIqPasswordModifyHandler.class);
	private static final String DEFAULT_GROUPVERSION = "1";
	
	public ZipperIqPasswordModifyHandler(){
		this.xmln = "spark:passwordmodify";
	}
	
	@Override
	public Iq handlIq(Iq pocket)throws UnauthorizeException{
		Element element = pocket.getElement();
		String userId = element.elementText("userid");
		String account = element.elementText("account");
		String oldPasswordString = element.elementText("oldpassword");
		String newPasswordString = element.elementText("newpassword");
		
		ZipperIqPasswordModify result = new ZipperIqPasswordModify();
		LogonProxy proxy = new LogonProxy();
		AccountProxy accountProxy = new AccountProxy();
		try{
			// Reply fields are filled before the check so a normal "error" outcome still carries
			// them.
			result.setUserId(userId);
			result.setOldPassword(oldPasswordString);
			result.setNewPassword(newPasswordString);
			result.setType(Pocket.Type.result);
			result.setThread(pocket.getThread());
			result.setAccount(pocket.getAccount());
			// 试用期内账号未启用，按试用验证原密码，同web的修改密码
			AccountBase accountBase = StringUtils.equalsIgnoreCase(ServerConfig.REG_MODE, "e3")
					&& !E3Server.getInstance().getRegister().checked() ? proxy.checkLogonByTrial(account, oldPasswordString)
					: proxy.checkLogon(account, oldPasswordString);
			if(accountBase!=null){
				// The stored value is the Base64 text of the new password's bytes in the platform
				// default charset. A missing new password throws here, which gives a "false"
				// result.
				accountBase.setPasswd(Base64.getEncoder().encodeToString(newPasswordString.getBytes()));
				accountProxy.updateAccount(accountBase);
				result.setResult("true");
			}else{
				result.setResult("error");
			}
		}catch(Exception e){
			// The exception path rebuilds the echo fields but leaves out the passwords, and it
			// reports "false" rather than "error" so the client can tell a failure from a rejected
			// old password.
			result.setType(Pocket.Type.result);
			result.setUserId(userId);
			result.setThread(pocket.getThread());
			result.setAccount(pocket.getAccount());
			result.setResult("false");
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return result;
	}
	
	/**
	 * Builds an XML fragment of the user's groups, one group element per group with fid, fname and
	 * findex, each holding a user element with fid and fname from HrCache for every member. It
	 * makes one ZipperGroupProxy member query per group.
	 */
	private String getGroup(String userId)throws Exception{
		ZipperGroupProxy proxy = new ZipperGroupProxy();
		List<GroupBase> groupList = proxy.getGroups(userId);
		StringBuffer sb = new StringBuffer();
		for(GroupBase group : groupList){
			sb.append("<group").append(" fid=\"").append(group.getFid()).append("\" fname=\"").append(group.getFname())
			        .append("\" findex=\"").append(group.getFindex()).append("\">");
			List<GroupUser> groupUserList = proxy.getGroupUser(group.getFid());
			for(GroupUser groupUser : groupUserList){
				HrUser hrUser = HrCache.getInstance().getUser(groupUser.getUserId());
				sb.append("<user").append(" fid=\"").append(hrUser.getFid()).append("\" fname=\"")
				        .append(hrUser.getFname()).append("\"/>");
			}
			sb.append("</group>");
		}
		return sb.toString();
	}
}
