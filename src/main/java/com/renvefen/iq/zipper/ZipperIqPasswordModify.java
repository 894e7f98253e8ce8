/*
 * Password change reply iq for spark:passwordmodify, written out by getResult.
 */
package com.renvefen.iq.zipper;

import com.renvefen.pocket.Iq;

/**
 * 修改密码的结果：true成功，error原密码不对，false出错
 */
public class ZipperIqPasswordModify extends Iq {
	private String oldPassword;
	private String newPassword;
	private String result;

	public ZipperIqPasswordModify() {
		this.xmln = "spark:passwordmodify";
	}

	public void setOldPassword(String oldPassword) {
		this.oldPassword = oldPassword;
	}

	public void setNewPassword(String newPassword) {
		this.newPassword = newPassword;
	}

	public void setResult(String result) {
		this.result = result;
	}

	@Override
	public String getResult() {
		StringBuffer sb = new StringBuffer();
		sb.append("<iq xmln=\"").append(xmln).append("\">");
		sb.append("<type>").append(type).append("</type>");
		sb.append("<thread>").append(thread).append("</thread>");
		sb.append("<account>").append(account).append("</account>");
		sb.append("<userid>").append(userId).append("</userid>");
		// The reply carries only the result code; the old and new passwords set on this object are
		// not written into it. A null result appears as the text null.
		sb.append("<result>").append(result).append("</result>");
		sb.append("</iq>");
		return sb.toString();
	}
}
