/*
 * Stand-in for the mail service's account checker (com.e3mail, an outside product that cannot be
 * had here), over JavaMail. Each check logs on to the given server with the account and password
 * and answers whether the server took them. A blank port means the protocol's usual port; the
 * usual SSL ports (995, 993, 465) are spoken over SSL.
 */
package com.e3mail.model.mail;

import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Service;
import javax.mail.Session;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckMail {

	private static final Log log = LogFactory.getLog(CheckMail.class);

	public boolean checkPOP3(String account, String passwd, String server, String port) {
		return check("pop3", "995", account, passwd, server, port);
	}

	public boolean checkIMAP4(String account, String passwd, String server, String port) {
		return check("imap", "993", account, passwd, server, port);
	}

	public boolean checkSMTP(String account, String passwd, String server, String port) {
		return check("smtp", "465", account, passwd, server, port);
	}

	private boolean check(String protocol, String sslPort, String account, String passwd,
			String server, String port) {
		if (StringUtils.isBlank(server)) {
			return false;
		}
		port = StringUtils.trimToEmpty(port);
		if (port.equals(sslPort)) {
			protocol = protocol + "s";
		}
		Properties props = new Properties();
		props.setProperty("mail." + protocol + ".connectiontimeout", "15000");
		props.setProperty("mail." + protocol + ".timeout", "15000");
		props.setProperty("mail." + protocol + ".auth", "true");
		try {
			Session session = Session.getInstance(props);
			Service service = protocol.startsWith("smtp") ? session.getTransport(protocol)
					: session.getStore(protocol);
			service.connect(server.trim(), port.length() > 0 ? Integer.parseInt(port) : -1,
					account, passwd);
			service.close();
			return true;
		} catch (MessagingException e) {
			log.info(protocol + " check of " + account + "@" + server + " failed: " + e.getMessage());
			return false;
		} catch (NumberFormatException e) {
			log.info("bad " + protocol + " port " + port);
			return false;
		}
	}
}
