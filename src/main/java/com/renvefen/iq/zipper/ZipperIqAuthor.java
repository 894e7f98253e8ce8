/*
 * Logon reply iq for the spark:author namespace, written out as an XML string by getResult.
 */
package com.renvefen.iq.zipper;

import com.renvefen.pocket.Iq;

/**
 * 登录结果：author为true时带上用户的userid，否则带上reason
 */
public class ZipperIqAuthor extends Iq {
	private String author;
	private String reason;

	public ZipperIqAuthor() {
		this.xmln = "spark:author";
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}

	@Override
	public String getResult() {
		StringBuffer sb = new StringBuffer();
		sb.append("<iq xmln=\"").append(xmln).append("\">");
		sb.append("<type>").append(type).append("</type>");
		sb.append("<thread>").append(thread).append("</thread>");
		sb.append("<account>").append(account).append("</account>");
		sb.append("<author>").append(author).append("</author>");
		// Only the exact text true adds userid; false, null or any other value adds reason
		// instead. Values are appended unescaped, and a null field is written as the text null.
		if ("true".equals(author)) {
			sb.append("<userid>").append(userId).append("</userid>");
		} else {
			sb.append("<reason>").append(reason).append("</reason>");
		}
		sb.append("</iq>");
		return sb.toString();
	}
}
