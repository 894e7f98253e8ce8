package com.renvefen.iq.zipper;

import com.e3.model.logon.LogonProxy;
import com.e3.orm.e3.AccountBase;
import com.renvefen.module.IqHandler;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 登录：用E3的账号和密码认证，只有允许使用spark的账号可以登录。
 * 认证通过后由ZipperIqHandler建立会话并登记连接
 */
public class ZipperIqAuthorHandler extends IqHandler {
	private static final Log log = LogFactory.getLog(ZipperIqAuthorHandler.class);

	public ZipperIqAuthorHandler() {
		this.xmln = "spark:author";
	}

	@Override
	public Iq handlIq(Iq pocket) throws Exception {
		String account = pocket.getAccount();
		String password = pocket.getElement().elementText("password");

		ZipperIqAuthor result = new ZipperIqAuthor();
		result.setType(Pocket.Type.result);
		result.setThread(pocket.getThread());
		result.setAccount(account);
		AccountBase accountBase = new LogonProxy().checkLogon(account, password);
		if (accountBase == null) {
			result.setAuthor("false");
			result.setReason("账号或密码错误");
		} else if (!Boolean.TRUE.equals(accountBase.getUseSpark())) {
			result.setAuthor("false");
			result.setReason("该账号没有使用spark的权限");
		} else {
			result.setAuthor("true");
			result.setUserId(accountBase.getUserId());
		}
		log.debug("account " + account + " author " + result.getAuthor());
		return result;
	}
}
