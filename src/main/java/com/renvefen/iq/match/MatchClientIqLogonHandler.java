/*
 * Opens the server's login page in the system's default browser, built from the logonpath in the
 * reply. An error-type IQ is only logged and nothing is opened. The handler always returns null.
 */
package com.renvefen.iq.match;

import com.renvefen.Match;
import com.renvefen.module.IqHandler;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 根据登录路径在浏览器中打开登录页面
 *
 */
public class MatchClientIqLogonHandler  extends IqHandler{

	private static final Log log = LogFactory.getLog(MatchClientIqLogonHandler.class);
	
	@Override
	public Iq handlIq(Iq pocket) {
		if (pocket.getType() == Pocket.Type.error) {
			log.error("获取登录路径发生错误");
			return null;
		}
		String logonPath = pocket.getElement().elementTextTrim("logonpath");
		// With serverUrl S and logonpath abc the result is S + "/l.s?a=abc". The path is not
		// URL-encoded, so characters not allowed in a URI make new URI throw URISyntaxException,
		// which is only printed.
		String url = new StringBuilder()
				.append(Match.serverUrl).append("/l.s?a=")
				.append(logonPath).toString();
		log.debug(new StringBuilder("ie url : ").append(url).toString());
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}

}
