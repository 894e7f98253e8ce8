/*
 * Carries the reply to a user-info change request: the handler fills in the changed contact fields
 * and a true or false result, and getResult renders them as XML. The text is an iq element
 * carrying the xmln namespace. Inside it come type, account, userid, thread and result child
 * elements, followed by a user element whose attributes hold the escaped field values.
 */
package com.renvefen.iq.zipper;

import com.renvefen.pocket.Iq;

import org.dom4j.Element;

public class ZipperIqUserInfoModify extends Iq 
{
	private String fid;
	private String qq;
	private String msn;
	private String email;
	private String sex;
	private String officePhone;
	private String signingMessages;
	private String result;// true或者false
	/**
	 * Stored and returned by its accessors only; getResult does not write it.
	 */
	private String rosterVersion;
	
	public ZipperIqUserInfoModify()
	{
		// Replies are built with this constructor, which sets the namespace that getResult writes
		// into the root element.
		xmln = "spark:userinfomodify";
	}
	
	public ZipperIqUserInfoModify(Element element)
	{
		super(element);
	}

	public String getRosterVersion() {
		return rosterVersion;
	}

	public void setRosterVersion(String rosterVersion) {
		this.rosterVersion = rosterVersion;
	}

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getMsn() {
		return msn;
	}

	public void setMsn(String msn) {
		this.msn = msn;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getOfficePhone() {
		return officePhone;
	}

	public void setOfficePhone(String officePhone) {
		this.officePhone = officePhone;
	}

	public String getSigningMessages() {
		return signingMessages;
	}

	public void setSigningMessages(String signingMessages) {
		this.signingMessages = signingMessages;
	}

	public void setResult(String result)
	{
		this.result = result;
	}
	
	/**
	 * Overrides the parent's result text. The header child values are appended without escaping;
	 * only the user attributes pass through escapeAttr. The user element has an explicit closing
	 * tag instead of being self-closing.
	 */
	@Override
	public String getResult()
	{
		StringBuffer text = new StringBuffer();
		
		text.append("<");
		text.append("iq");
		text.append(" ");
		text.append("xmln=");
		text.append("\"");
		text.append(xmln);
		text.append("\"");
		text.append(">");
		
		text.append("<");
		text.append("type");
		text.append(">");
		text.append(type);
		text.append("</");
		text.append("type");
		text.append(">");
		
		text.append("<");
		text.append("account");
		text.append(">");
		text.append(account);
		text.append("</");
		text.append("account");
		text.append(">");
		
		text.append("<");
		text.append("userid");
		text.append(">");
		text.append(userId);
		text.append("</");
		text.append("userid");
		text.append(">");
		
		text.append("<");
		text.append("thread");
		text.append(">");
		text.append(thread);
		text.append("</");
		text.append("thread");
		text.append(">");
		
		text.append("<");
		text.append("result");
		text.append(">");
		text.append(result);
		text.append("</");
		text.append("result");
		text.append(">");
		
		text.append("<").append("user ")
		.append("fid=").append("\"").append(escapeAttr(fid)).append("\" ")
		.append("qq=").append("\"").append(escapeAttr(qq)).append("\" ")
		.append("msn=").append("\"").append(escapeAttr(msn)).append("\" ")
		.append("officephone=").append("\"").append(escapeAttr(officePhone)).append("\" ")
		.append("email=").append("\"").append(escapeAttr(email)).append("\" ")
		.append("sex=").append("\"").append(escapeAttr(sex)).append("\" ")
		.append("signingmessages=").append("\"").append(escapeAttr(signingMessages)).append("\"")
		.append("></").append("user").append(">");
		
		text.append("</");
		text.append("iq");
		text.append(">");
		
		return text.toString();
	}
	
	/**
	 * Also turns single quotes into &apos;, unlike the roster handler's version. & is replaced
	 * first so the later entities are not escaped again: it's <b> becomes it&apos;s &lt;b&gt;. A
	 * null input is returned as null.
	 */
	private static String escapeAttr(String s)
	{
		if (s == null)
		{
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}
}
