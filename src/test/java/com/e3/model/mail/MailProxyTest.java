package com.e3.model.mail;

import static org.junit.Assert.assertEquals;

import com.e3.orm.e3.MailConfig;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.Test;

public class MailProxyTest {

	@Test
	public void checkMailConfigLogsOnToTheMailServers() {
		GreenMail mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_POP3_IMAP));
		mail.start();
		try {
			mail.setUser("demo@localhost", "demo", "secret");
			String host = mail.getSmtp().getBindTo();
			MailConfig mc = new MailConfig();
			mc.setAccount("demo");
			mc.setPasswd("secret");
			mc.setReceivetype(1);
			mc.setReceiveserver(host);
			mc.setReceiveport(String.valueOf(mail.getPop3().getPort()));
			mc.setSmtpserver(host);
			mc.setSmtpport(String.valueOf(mail.getSmtp().getPort()));
			MailProxy proxy = new MailProxy();
			assertEquals(2, proxy.checkMailConfig(mc));
			mc.setReceivetype(2);
			mc.setReceiveport(String.valueOf(mail.getImap().getPort()));
			assertEquals(2, proxy.checkMailConfig(mc));
			mc.setSmtpserver(null);
			assertEquals(1, proxy.checkMailConfig(mc));
			mc.setPasswd("wrong");
			assertEquals(0, proxy.checkMailConfig(mc));
		} finally {
			mail.stop();
		}
	}
}
