/*
 * Reply for "spark:presence" that wraps a ready-made presences XML fragment in the standard
 * envelope.
 */
package com.renvefen.iq.zipper;

import com.renvefen.pocket.Iq;

public class ZipperIqPresence extends Iq {
	private String presences;
	
	public ZipperIqPresence(){
		this.xmln = "spark:presence";
	}
	public String getPresences() {
		return presences;
	}

	public void setPresences(String presences) {
		this.presences = presences;
	}

	@Override
	public String getResult() {
		StringBuffer sb = new StringBuffer();
		sb.append("<iq xmln=\"").append(xmln).append("\">");
		// The type element is always written as result, whatever the type field holds.
		sb.append("<type>result</type>");
		sb.append("<account>").append(account).append("</account>");
		sb.append("<thread>").append(thread).append("</thread>");
		// The fragment is inserted as raw markup; if it was never set, the text "null" is written.
		sb.append(this.presences);
		sb.append("</iq>");
		return sb.toString();
	}
}
