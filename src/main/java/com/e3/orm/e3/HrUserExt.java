/*
 * Mutable record of extra per-person details keyed by a person id: an image location, several
 * free-text profile fields and one boolean flag.
 */
package com.e3.orm.e3;

/**
 * 人员扩展信息
 */
public class HrUserExt {
	private String fid;

	private String userId;

	private String imageUrl;

	/**
	 * The getter getQQ keeps both capitals, so JavaBeans decapitalisation reports the property as
	 * QQ, not qQ.
	 */
	private String QQ;

	private String msn;

	private String signingMessages;

	/**
	 * Unlike most booleans in this package, it is read through an is-prefixed getter, so bean
	 * introspection sees a property named isfirst.
	 */
	private boolean isfirst;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getQQ() {
		return QQ;
	}

	public void setQQ(String QQ) {
		this.QQ = QQ;
	}

	public String getMsn() {
		return msn;
	}

	public void setMsn(String msn) {
		this.msn = msn;
	}

	public String getSigningMessages() {
		return signingMessages;
	}

	public void setSigningMessages(String signingMessages) {
		this.signingMessages = signingMessages;
	}

	/**
	 * Named isIsfirst because the is prefix is added to a field whose name already begins with is.
	 */
	public boolean isIsfirst() {
		return isfirst;
	}

	public void setIsfirst(boolean isfirst) {
		this.isfirst = isfirst;
	}
}
