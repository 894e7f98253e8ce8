/*
 * Saves offline messages carried in the packet as UserMessage records and returns the same packet
 * to the caller, which the log describes as going back to the spark client. Each message element
 * under every child of the users element becomes one record, and the whole list is saved in a
 * single call. Parse and save failures are logged and never stop the packet from being returned.
 */
package com.renvefen.iq.match;

import com.renvefen.hbm.UserMessage;
import com.renvefen.module.IqHandler;
import com.renvefen.pocket.Iq;
import com.renvefen.proxy.MatchMessageProxy;
import com.renvefen.utils.LogUtil;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Element;

/**
 * 处理客户端离线消息
 *
 */
public class MatchClientIqMessageHandler extends IqHandler{

	private static final Log log = LogFactory.getLog(MatchClientIqMessageHandler.class);
	
	@Override
	public Iq handlIq(Iq pocket) throws Exception{
		log.debug("开始处理离线消息");
		try {
			analyzeXml(pocket.getElement());
		}catch(Exception ex) {
			ex.printStackTrace(LogUtil.getErrorStream(log));
		}
		log.debug("离线消息处理结束，返回spark客户端");
		return pocket;
	}
	
	/**
	 * 解析离线信息
	 * @param element
	 * @throws Exception
	 */
	private void analyzeXml(Element element) throws Exception{
		log.debug(new StringBuilder("离线内容:").append(element.asXML()).toString());
		List<UserMessage> messages  = new ArrayList<UserMessage>();
		// A missing users element throws here, so nothing is saved, but handlIq still returns the
		// packet.
		List<Element> userEs = element.element("users").elements();
		for (Element userE : userEs) {
			List<Element> messageEs = userE.elements("message");
			for (Element messageE : messageEs) {
				UserMessage message = new UserMessage();
				message.setFid(UUID.randomUUID().toString());
				// The record's userId is the recipient, the same value as toId.
				message.setUserId(messageE.elementText("touserid"));
				message.setFromId(messageE.elementText("fromuserid"));
				message.setToId(messageE.elementText("touserid"));
				message.setFromName(messageE.elementText("fromname"));
				message.setToName(messageE.elementText("toname"));
				// Records are only collected in this loop, so one message with a missing or
				// non-numeric ftype aborts the loop and none of the batch is saved.
				message.setFtype(Integer.parseInt(messageE.elementText("ftype")));
				// Every saved message is marked received, dated at the moment of parsing.
				message.setIsRecieved(true);
				message.setRecieveDate(new Date());
				message.setSendDate(string2Date(messageE.elementText("sendtime"), "yyyy-MM-dd HH:mm:ss"));
				message.setBody(messageE.elementText("talk"));
				messages.add(message);
			}
		}
		try {
			MatchMessageProxy proxy = new MatchMessageProxy();
			proxy.saveOfflineMessages(messages);
		}catch(Exception ex) {
			log.error("保存离线消息时发生错误");
			ex.printStackTrace(LogUtil.getErrorStream(log));
		}
		
	}
	
	/**
	 * 时间转换
	 * @param timeString
	 * @param pattern
	 * @return
	 */
	private Date string2Date(String timeString,String pattern) {
		// A null time gives null and an unparsable one is logged and also gives null. Because
		// SimpleDateFormat is lenient by default, out-of-range fields roll over, so a month of 13
		// lands in the following year.
		if(timeString == null)
			return null;
		Date resultDate = null;
		// A new formatter is built on each call, so no SimpleDateFormat instance is shared between
		// threads.
		DateFormat dateFormat = new SimpleDateFormat(pattern);
		try {
			resultDate  = dateFormat.parse(timeString);
		} catch (ParseException e) {
			e.printStackTrace(LogUtil.getErrorStream(log));
		}
		return resultDate;
	}

}
