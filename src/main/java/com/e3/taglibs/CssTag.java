/*
 * Writes one stylesheet link element per CSS path of the current browser. doStartTag picks the
 * path list: it comes from the logged-in user's session config, or from a browser detected from
 * the request when the HTTP session holds no userId. doEndTag then prints all the links at once.
 */
package com.e3.taglibs;

import com.e3.E3Server;
import com.e3.httpbrowser.HttpBrowser;
import com.e3.manager.SessionManager;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class CssTag extends BodyTagSupport {
	
	private static final long serialVersionUID = 4117637719659941308L;

	/**
	 * Prepended unchanged to every path, e.g. "../" with "css/main.css" gives
	 * href="../css/main.css".
	 */
	private String relativePath;

	private List<String> cssPaths;

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	@Override
	public int doStartTag() throws JspException {
		String userId = (String)pageContext.getSession().getAttribute("userId");
		if(userId != null){
			cssPaths = E3Server.getInstance().getSessionManager().getSession(userId).getUserConfig().getBrowser().getCssPaths();
		}else{
			HttpBrowser browser = SessionManager.checkHttpBrowser((HttpServletRequest)pageContext.getRequest());
			// Topic 1 is set on the detected browser before its paths are read, so pages without a
			// login use that topic's list.
			browser.setTopic(1);
			cssPaths = browser.getCssPaths();
		}
		return SKIP_BODY;
	}

	@Override
	public int doEndTag() throws JspException {
		JspWriter writer = this.pageContext.getOut();
		try {
			writer.println(getCss());
		} catch (IOException ioe) {
			throw new JspException("Error: IOException while writing to the user");
		}
		return EVAL_PAGE;
	}

	/**
	 * Joins the links with no separator between them; an empty list yields an empty string, and
	 * println then writes only a line break.
	 */
	private String getCss() {
		StringBuffer sb = new StringBuffer();

		Iterator<String> iter = cssPaths.iterator();
		while (iter.hasNext()) {
			String css = iter.next();
			sb.append("<link href=\"")
			   .append(relativePath)
			   .append(css)
			   .append("\" rel=\"stylesheet\" type=\"text/css\" />");
		}

		return sb.toString();
	}
}
