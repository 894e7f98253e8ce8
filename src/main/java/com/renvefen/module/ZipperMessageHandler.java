/*
 * Records a chat message and forwards it if a recipient is online. A UserMessage is built with a
 * fresh UUID, and the sender and recipient names are read from HrCache. The first account in the
 * comma-separated toAccount list that has a registered connection is then chosen. The record is
 * saved through ZipperProxy whether or not delivery happens. Its received flag and date show
 * whether the deliverer call returned without an exception.
 */
package com.renvefen.module;

import com.e3.model.hr.HrCache;
import com.renvefen.ConnectionManager;
import com.renvefen.hbm.UserMessage;
import com.renvefen.nio.Connection;
import com.renvefen.pocket.Message;
import com.renvefen.pocket.Pocket;
import com.renvefen.proxy.ZipperProxy;
import com.renvefen.utils.LogUtil;

import java.util.Date;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ZipperMessageHandler extends Module {

	private static final Log log = LogFactory.getLog(ZipperMessageHandler.class);
	
	public ZipperMessageHandler(Connection conn) {
		super(conn);
	}

	@Override
	public void process(Pocket pocket) {
		Message message = (Message) pocket;
		ZipperProxy zipperProxy = new ZipperProxy();
		UserMessage userMessage = new UserMessage();
		userMessage.setFid(UUID.randomUUID().toString());
		// A non-numeric type throws NumberFormatException out of process before anything is saved.
		userMessage.setFtype(Integer.parseInt(message.getType()));
		userMessage.setSendDate(new Date());
		userMessage.setToId(message.getToId());
		userMessage.setFromId(message.getFromId());
		// The owning user of the stored record is the sender.
		userMessage.setUserId(message.getFromId());
		userMessage.setBody(message.getBody());
		userMessage.setFromName(HrCache.getInstance().getUser(userMessage.getFromId()).getFname());
		userMessage.setToName(HrCache.getInstance().getUser(userMessage.getToId()).getFname());
		Connection c = null;
		// For "a,b,c", if a has no connection and b has one, b's connection is used and c is never
		// looked up.
		for(String toAccount : StringUtils.split(message.getToAccount(), ",")) {
			c = ConnectionManager.getInstance().getConnection(toAccount);
			if(c != null) break;
		}
		
		if(c != null && c.canDeliverer()) {
			try {
				// The message is marked received before the deliverer call, and the inner catch
				// undoes this, so the saved record matches the real outcome.
				userMessage.setIsRecieved(true);
				userMessage.setRecieveDate(new Date());
				try {
					c.deliverer(message);
				} catch (Exception e) {
					e.printStackTrace(LogUtil.getErrorStream(log));
					userMessage.setIsRecieved(false);
					userMessage.setRecieveDate(null);
				}
				// Saved once, whatever the delivery outcome; the outer catch only logs a failed
				// save.
				zipperProxy.saveMessage(userMessage);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		} else {
			try {
				// The recipient is offline or cannot accept packets, so the message is stored as
				// unreceived with no receive date.
				userMessage.setIsRecieved(false);
				zipperProxy.saveMessage(userMessage);
			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
	}

}
