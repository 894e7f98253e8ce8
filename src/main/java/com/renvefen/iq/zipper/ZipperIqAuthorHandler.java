/*
 * Checks the account and password from a spark:author request and answers with a ZipperIqAuthor
 * that carries the request's thread and account. In e3 registration mode on an unregistered
 * server, logon goes through the trial check while the time limit lasts and is refused after it.
 * Otherwise the normal logon check runs, and a registered server also requires the account's
 * useSpark flag.
 */
package com.renvefen.iq.zipper;

import com.e3.E3Server;
import com.e3.config.ServerConfig;
import com.e3.model.logon.LogonProxy;
import com.e3.orm.e3.AccountBase;
import com.e3.regist.Register;
import com.renvefen.module.IqHandler;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 登录：用E3的账号和密码认证；注册后只有允许使用spark的账号可以登录，试用期内按试用登录，试用期过后不能登录。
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
		Register register = E3Server.getInstance().getRegister();
		boolean isReg = register.checked();
		AccountBase accountBase = null;
		// The trial path is taken only when REG_MODE equals e3, ignoring case, and the register
		// check fails; any other mode, or a registered server, uses checkLogon.
		if (StringUtils.equalsIgnoreCase(ServerConfig.REG_MODE, "e3") && !isReg) {
			if (register.checkTimeLimit()) {
				accountBase = new LogonProxy().checkLogonByTrial(account, password);
			} else {
				result.setAuthor("false");
				result.setReason("已超过试用期，登录失败。");
				return result;
			}
		} else {
			accountBase = new LogonProxy().checkLogon(account, password);
		}
		if (accountBase == null) {
			result.setAuthor("false");
			result.setReason("账号或密码错误");
		} else if (isReg && !Boolean.TRUE.equals(accountBase.getUseSpark())) {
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
