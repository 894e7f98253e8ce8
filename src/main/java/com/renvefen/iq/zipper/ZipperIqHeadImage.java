/*
 * Head image reply iq for spark:headimage, written out as an XML string.
 */
package com.renvefen.iq.zipper;

import com.renvefen.pocket.Iq;

/**
 * 头像文件名，没有头像时为空
 */
public class ZipperIqHeadImage extends Iq {
	private String headImageName;

	public ZipperIqHeadImage() {
		this.xmln = "spark:headimage";
	}

	public void setHeadImageName(String headImageName) {
		this.headImageName = headImageName;
	}

	@Override
	public String getResult() {
		StringBuffer sb = new StringBuffer();
		sb.append("<iq xmln=\"").append(xmln).append("\">");
		sb.append("<type>").append(type).append("</type>");
		sb.append("<thread>").append(thread).append("</thread>");
		sb.append("<account>").append(account).append("</account>");
		sb.append("<userid>").append(userId).append("</userid>");
		// The headimagename element is left out when no name was set, so its absence tells the
		// client there is no image; an empty string still writes an empty element.
		if (headImageName != null) {
			sb.append("<headimagename>").append(headImageName).append("</headimagename>");
		}
		sb.append("</iq>");
		return sb.toString();
	}
}
