/*
 * Applies a logged-in user's changes to their own contact details and answers with a
 * ZipperIqUserInfoModify. handlIq reads the user element's attributes and checks that fid equals
 * the request's user id. It writes sex, email and office phone to the cached HR user through
 * HrProxy, then msn, qq and signing message to the extension record through UserSetProxy. It then
 * echoes the new values with result true. Any exception, including an id mismatch, leaves result
 * false; both outcomes are sent with type result.
 */
package com.renvefen.iq.zipper;

import com.e3.model.hr.HrCache;
import com.e3.model.hr.HrProxy;
import com.e3.model.userset.UserSetProxy;
import com.e3.orm.e3.HrUser;
import com.e3.orm.e3.HrUserExt;
import com.e3.utils.LogUtil;
import com.renvefen.module.IqHandler;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;
import com.renvefen.pubsub.UnauthorizeException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

public class ZipperIqUserInfoModifyHandler extends IqHandler
{
	private static final Log log = LogFactory.getLog(ZipperIqUserInfoModifyHandler.class);
	
	public ZipperIqUserInfoModifyHandler()
	{
		xmln = "spark:userinfomodify";
	}
	
	public Iq handlIq(Iq pocket)
	{
		Element element = pocket.getElement();
		Element userE = element.element("user");
		String userId = userE.attributeValue("fid");
		String qq = userE.attributeValue("qq");
		String msn = userE.attributeValue("msn");
		String officePhone = userE.attributeValue("officephone");
		String email = userE.attributeValue("email");
		String sex = userE.attributeValue("sex");
		String signingMessages = userE.attributeValue("signingmessages");

		ZipperIqUserInfoModify zipperIqUserInfoModify = new ZipperIqUserInfoModify();
		HrProxy hrProxy = new HrProxy();
		UserSetProxy userSetProxy = new UserSetProxy();
		
		// Stays "false"; the success path sets "true" directly, so this value is used only in the
		// catch block.
		String resultStr = "false";
		
		try 
		{
			// Compares the requested fid with the sender's id; StringUtils.equals treats two nulls
			// as equal.
			if(!StringUtils.equals(userId, pocket.getUserId()))
			{
				throw new UnauthorizeException();	//只能修改登录用户自己的资料
			}
			// The cached user object is changed in place and then persisted. The extension record
			// is saved afterwards in a separate step, so a failure there comes after the user
			// update has been made.
			HrUser user = HrCache.getInstance().getUser(userId);
			user.setSex(sex);
			user.setEmail(email);
			user.setOfficePhone(officePhone);
			hrProxy.updateUser(user);
			
			HrUserExt userExt = userSetProxy.getHrUserExtById(userId);
			userExt.setMsn(msn);
			userExt.setQQ(qq);
			userExt.setSigningMessages(signingMessages);
			userSetProxy.saveHrUserExt(userExt);
			
			// The reply echoes the request's attribute values; nothing is re-read after saving.
			zipperIqUserInfoModify.setUserId(userId);
			zipperIqUserInfoModify.setFid(userId);
			zipperIqUserInfoModify.setQq(qq);
			zipperIqUserInfoModify.setMsn(msn);
			zipperIqUserInfoModify.setEmail(email);
			zipperIqUserInfoModify.setOfficePhone(officePhone);
			zipperIqUserInfoModify.setSex(sex);
			zipperIqUserInfoModify.setSigningMessages(signingMessages);
			
			zipperIqUserInfoModify.setType(Pocket.Type.result);
			zipperIqUserInfoModify.setThread(pocket.getThread());
			zipperIqUserInfoModify.setAccount(pocket.getAccount());
			zipperIqUserInfoModify.setResult("true");
		}
		catch(Exception ex)
		{
			// A failure still uses type result, not error, so the client tells the two outcomes
			// apart only by the result element reading false.
			zipperIqUserInfoModify.setType(Pocket.Type.result);
			zipperIqUserInfoModify.setUserId(userId);
			zipperIqUserInfoModify.setThread(pocket.getThread());
			zipperIqUserInfoModify.setAccount(pocket.getAccount());
			zipperIqUserInfoModify.setResult(resultStr);
			ex.printStackTrace(LogUtil.getErrorStream(log));
		}
		return zipperIqUserInfoModify;
	}
}
