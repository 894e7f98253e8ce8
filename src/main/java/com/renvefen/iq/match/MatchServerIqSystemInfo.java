/*
 * Iq type in spark:systeminfo that carries a task bar height. Unlike the other Iq types here, the
 * value is kept only in a field. getResult builds the complete iq text from xmln, account, thread,
 * type and that height.
 */
package com.renvefen.iq.match;

import com.renvefen.pocket.Iq;

public class MatchServerIqSystemInfo extends Iq {

	private int taskBarHeight;

	public MatchServerIqSystemInfo() {
		xmln = "spark:systeminfo";
	}

	public int getTaskBarHeight() {
		return taskBarHeight;
	}

	public void setTaskBarHeight(int taskBarHeight) {
		this.taskBarHeight = taskBarHeight;
	}

	@Override
	public String getResult() {
		// Builds the XML by hand. For example, a height of 40 produces a taskbarheight child with
		// text 40, placed after account, thread and type.
		StringBuffer sb = new StringBuffer();
		sb.append("<iq xmln=\"").append(xmln).append("\">");
		sb.append("<account>").append(account).append("</account>");
		sb.append("<thread>").append(thread).append("</thread>");
		sb.append("<type>").append(type).append("</type>");
		sb.append("<taskbarheight>").append(taskBarHeight)
				.append("</taskbarheight>");
		sb.append("</iq>");
		return sb.toString();
	}
}
