/*
 * Reply object for "spark:logonpath" that serialises to an XML string with type, thread and
 * account, and adds the logon path only for non-error replies.
 */
package com.renvefen.iq.zipper;

import com.renvefen.pocket.Iq;
import com.renvefen.pocket.Pocket;

public class ZipperIqLogonPath extends Iq{
	private String logonPath;
	
	public ZipperIqLogonPath(){
		this.xmln = "spark:logonpath";
	}

	public String getLogonPath() {
		return logonPath;
	}

	public void setLogonPath(String logonPath) {
		this.logonPath = logonPath;
	}

	@Override
	public String getResult() {
		StringBuffer sb = new StringBuffer();
		sb.append("<iq xmln=\"").append(xmln).append("\">");
		sb.append("<type>").append(type).append("</type>");
		sb.append("<thread>").append(thread).append("</thread>");
		sb.append("<account>").append(account).append("</account>");
		// For error replies the path element is left out entirely; a null path on a non-error
		// reply is written as the text "null".
		if(type!=Pocket.Type.error){
			sb.append("<logonpath>").append(logonPath).append("</logonpath>");
		}
		sb.append("</iq>");
		return sb.toString();
	}
	
}
