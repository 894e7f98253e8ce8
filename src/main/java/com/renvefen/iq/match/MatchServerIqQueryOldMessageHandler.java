/*
 * Serves one page of the stored message history between a userid and a toid, at 20 messages per
 * page. A get request gives datetime, page, toid and userid. The handler counts the messages,
 * works out the page count and offset, and fetches that page through MatchMessageProxy. It builds
 * the reply as XML text, parses it back into an Iq and delivers it. The request is kept in an
 * instance field so that queryOldMessage can copy its account and thread into the reply.
 */
package com.renvefen.iq.match;

import com.e3.utils.CommonUtils;
import com.e3.utils.LogUtil;
import com.renvefen.hbm.UserMessage;
import com.renvefen.manager.MatchConnectionManager;
import com.renvefen.module.IqHandler;
import com.renvefen.nio.Connection;
import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;
import com.renvefen.proxy.MatchMessageProxy;
import com.renvefen.pubsub.UnauthorizeException;

import java.text.SimpleDateFormat;
import java.util.List;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MatchServerIqQueryOldMessageHandler extends IqHandler {

	private static final Log log = LogFactory
			.getLog(MatchServerIqQueryOldMessageHandler.class);
	/**
	 * Set at the start of every handlIq call and read by queryOldMessage. One instance therefore
	 * serves one request at a time correctly.
	 */
	private Iq pocket;

	public MatchServerIqQueryOldMessageHandler() {
		xmln = "spark:queryoldmessage";
	}

	@Override
	public Iq handlIq(Iq pocket) throws UnauthorizeException {
		// Must come before queryOldMessage, which reads this field.
		this.pocket=pocket;
		Element element = pocket.getElement();
		String dateTime = element.elementText("datetime");
		String page = element.elementText("page");
		String toId = element.elementText("toid");
		String userId = element.elementText("userid");
		if (pocket.getType() == Pocket.Type.get) {
			try {

				// Any failure is caught below: a non-numeric page, a proxy error or reply text
				// that does not parse. Nothing is delivered in that case.
				String messages = queryOldMessage(dateTime, page, toId, userId);
				log.debug("old message : " + messages);

				Document doc = DocumentHelper.parseText(messages);
				Iq result = new Iq(doc.getRootElement());
				Connection conn = MatchConnectionManager.getInstance()
						.getSparkConn();
				if (conn.canDeliverer()) {
					conn.deliverer(result);
				}

			} catch (Exception e) {
				e.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		return null;
	}

	/**
	 * 获取老的消息记录
	 * 
	 * @param dateTime
	 * @param page
	 * @param toId
	 * @param userId
	 * @return
	 * @throws Exception
	 */
	private String queryOldMessage(String dateTime, String page, String toId,
			String userId) throws Exception {
		MatchMessageProxy proxy = new MatchMessageProxy();
		int messageCount = proxy.getMessageCount(toId, userId);
		int pageCount = 1;
		// Rounds the page count up. 45 messages give 45 / 20 = 2 with remainder 5, so 3 pages. 40
		// messages give exactly 2. With no messages the count stays at 1, so there is always at
		// least one page.
		if(messageCount!=0){
			pageCount = messageCount / 20;
			if (messageCount % 20 != 0) {
				pageCount++;
			}
		}

		int currPage = pageCount;
		// With no page given, the last page is chosen. For 45 messages that is currPage 3 and
		// startRow (3 - 1) * 20 = 40. With no messages it is page 1, startRow 0.
		int startRow = (pageCount - 1) * 20;
		if (StringUtils.isNotBlank(page)) {
			// A page sent by the client replaces the default. For example, "2" gives startRow 20
			// and currPage 2. The value is not checked against pageCount.
			startRow = (Integer.parseInt(page) - 1) * 20;
			currPage = Integer.parseInt(page);
		}

		List<UserMessage> messageList = proxy.getOldMessage(dateTime, startRow,
				toId, userId);

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuffer sb = new StringBuffer();
		// The reply is written as a result-type iq in the same namespace, with the total pages and
		// the page served, so the client can page through the history.
		sb.append("<iq xmln=\"spark:queryoldmessage\">");
		sb.append("<account>").append(pocket.getAccount()).append("</account>");
		sb.append("<thread>").append(pocket.getThread()).append("</thread>");
		sb.append("<type>").append(Pocket.Type.result).append("</type>");
		sb.append("<pagecount>").append(pageCount).append("</pagecount>");
		sb.append("<currentpage>").append(currPage).append("</currentpage>");
		sb.append("<messages>");
		for (UserMessage message : messageList) {
			System.out.println(format.format(message.getSendDate()));
			sb.append("<message>");
			sb.append("<senddate>").append(format.format(message.getSendDate()))
					.append("</senddate>");
			sb.append("<fromid>").append(message.getFromId()).append("</fromid>");
			sb.append("<toid>").append(message.getToId()).append("</toid>");
			// The body goes in a CDATA section after CommonUtils.cdataText, and a null body
			// becomes empty. The sender and receiver names are escaped with escapeXml so that
			// parseText can read the finished string.
			sb.append("<body><![CDATA[").append(message.getBody()==null?"":CommonUtils.cdataText(message.getBody()));
			sb.append("]]></body>");
			sb.append("<fromname>").append(StringEscapeUtils.escapeXml(message.getFromName())).append("</fromname>");
			sb.append("<toname>").append(StringEscapeUtils.escapeXml(message.getToName()))
					.append("</toname>");
			sb.append("</message>");
		}
		sb.append("</messages>");
		sb.append("</iq>");
		return sb.toString();

	}
}
