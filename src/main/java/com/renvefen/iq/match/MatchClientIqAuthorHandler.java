/*
 * Handles the client's authorization reply IQ and forwards it over the connection that
 * MatchConnectionManager returns. Nothing happens unless that connection can deliver. When the
 * packet's author element reads "true", the handler binds the user id to the connection, calls
 * MatchProxy.updateSparkSysForFirst("0"), and attaches a freshly built LocalSession. It then
 * registers the connection with ConnectionManager. The packet is delivered whether or not
 * authorization passed. The two private helpers write and read an XML roster kept in roster.tmp
 * under the process working directory.
 */
package com.renvefen.iq.match;

import com.e3.utils.LogUtil;
import com.renvefen.ConnectionManager;
import com.renvefen.manager.MatchConnectionManager;
import com.renvefen.module.IqHandler;
import com.renvefen.nio.Connection;
import com.renvefen.nio.LocalSession;
import com.renvefen.pocket.Iq;
import com.renvefen.proxy.MatchProxy;
import com.renvefen.pubsub.UnauthorizeException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MatchClientIqAuthorHandler extends IqHandler{

	private static final Log log = LogFactory.getLog(MatchClientIqAuthorHandler.class);
	
	@Override
	public Iq handlIq(Iq pocket) throws UnauthorizeException {
		log.debug("Zipper author finished");
		Connection conn = MatchConnectionManager.getInstance().getSparkConn();
		if (conn.canDeliverer()) {
			try {
				// If the packet has no author element, elementText returns null and equals throws;
				// the catch below logs it and the packet is not delivered.
				boolean hasAuthor = pocket.getElement().elementText("author").equals("true");
				log.debug(new StringBuilder("spark author is :").append(hasAuthor).toString());
				//认证通过 则绑定Session到Connection
				if (hasAuthor) {
					String userId = pocket.getElement().elementText("userid");
					MatchConnectionManager.getInstance().getSparkConn().setUserId(userId);
					MatchProxy proxy = new MatchProxy();
					proxy.updateSparkSysForFirst("0");
					
					//生成session
					LocalSession localSession = generateLocalSession(pocket.getAccount(), userId);
					// Session and user id are put on the connection before addConnection, so it is
					// registered already carrying them.
					conn.setLocalSession(localSession);
					conn.setUserId(userId);
					//注册
					ConnectionManager.getInstance().addConnection(conn);
				}
				// Reached for both outcomes, so the client also sees a failed authorization.
				conn.deliverer(pocket);
			} catch(Exception e) {
				// Exceptions are logged and swallowed; the caller only ever gets null back.
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return null;
	}
	
	/**
	 * 持久化客户端通讯录
	 * @param roster
	 * @throws Exception
	 */
	private void saveTempRoster(String roster) throws Exception{
		String path =  System.getProperty("user.dir");
		// The same path is built in getRoster, so both helpers always touch the same file.
		File file = new File(new StringBuilder(String.valueOf(path)).append(File.separator).append("roster.tmp").toString());
		if(!file.exists())
		file.createNewFile();
		FileWriter fw = null;
		try {
			// FileWriter without an append flag truncates, so each save replaces the previous
			// roster entirely.
			fw = new FileWriter(file);
			fw.write(roster);
			fw.flush();
		} catch (IOException e) {
			throw e;
		} finally {
			if (fw != null) {
				try {
					fw.close();
				}catch(Exception ex) {}
			}
		}
	}
	
	/**
	 * 获取上次保存的通讯录
	 * @return
	 * @throws Exception
	 */
	private Element getRoster() throws Exception{
		StringBuffer sb = new StringBuffer("");
		String path =  System.getProperty("user.dir");
		File file = new File(new StringBuilder(String.valueOf(path)).append(File.separator).append("roster.tmp").toString());
		FileReader reader = new FileReader(file);
		BufferedReader br = new BufferedReader(reader);
		try {
			String tempString = null;
			// readLine strips line terminators, so the lines are concatenated without newlines
			// before parsing.
			while((tempString=br.readLine())!=null) {
				sb.append(tempString);
			}
			// Text that is not well-formed XML makes parseText throw, and that error is rethrown
			// to the caller.
			Document document = DocumentHelper.parseText(sb.toString());
		    return document.getRootElement();
		}catch (Exception e) {
			throw e;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				}catch(Exception ex) {}
			}
			if (br != null) {
				try {
					br.close();
				}catch(Exception ex) {}
			}
		}
	}
	
	/**
	 * 生成session
	 * @param account
	 * @param userId
	 * @return
	 */
	private LocalSession generateLocalSession(String account, String userId) {
		LocalSession localSession = new LocalSession();
	    localSession.setAccount(account);
	    localSession.setUserId(userId);
		// Start time and last-active time both come from the moment the session is built.
		localSession.setStartTime(new Date());
		localSession.setStatus(0);
		localSession.setLastActiveTime(new Date());
		localSession.setClientPocketCount(1);
		return localSession;
	}

}
