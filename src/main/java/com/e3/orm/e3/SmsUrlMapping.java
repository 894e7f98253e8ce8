/*
 * Plain data holder linking an id to a real URL, with read and repeat flags and a send date. Every
 * field is a wrapper or reference type and starts null until its setter is called.
 */
package com.e3.orm.e3;

import java.util.Date;

public class SmsUrlMapping {
	private String fid;

	private String realUrl;

	private Boolean isRead;

	private Boolean isRepeat;
	
	private Date sendDate;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getRealUrl() {
		return realUrl;
	}

	public void setRealUrl(String realUrl) {
		this.realUrl = realUrl;
	}

	public Boolean getIsRead() {
		return isRead;
	}

	public void setIsRead(Boolean isRead) {
		this.isRead = isRead;
	}

	public Boolean getIsRepeat() {
		return isRepeat;
	}

	public void setIsRepeat(Boolean isRepeat) {
		this.isRepeat = isRepeat;
	}

	public Date getSendDate() {
		return sendDate;
	}

	public void setSendDate(Date sendDate) {
		this.sendDate = sendDate;
	}

}
