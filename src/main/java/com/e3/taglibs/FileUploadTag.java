/*
 * Emits the attachment upload area. The browser comes from the user's session, or is detected from
 * the request when there is no session. For Http360EEBrowser it writes a gray notice and an empty
 * fileQueue div. Otherwise it writes a file input with the id uploadify and a fileQueue div that
 * holds a clickable image.
 */
package com.e3.taglibs;

import com.e3.E3Server;
import com.e3.httpbrowser.Http360EEBrowser;
import com.e3.httpbrowser.HttpBrowser;
import com.e3.manager.SessionManager;
import com.e3.pubsub.UserSession;

import javax.servlet.http.HttpServletRequest;

public class FileUploadTag extends HtmlTag{

	private static final long serialVersionUID = 1213970152505267935L;

	@Override
	protected String getHtml() throws Exception {
		StringBuffer sb = new StringBuffer();
		
		// The session is looked up by the HTTP session object rather than by a userId attribute,
		// and a null result falls back to detecting the browser from the request.
		UserSession session = E3Server.getInstance().getSessionManager().getSession(pageContext.getSession());
		HttpBrowser browser = null;
		if (session != null)
			browser = session.getUserConfig().getBrowser();
		else
			browser = SessionManager.checkHttpBrowser((HttpServletRequest)pageContext.getRequest());
		
		if(browser instanceof Http360EEBrowser)//暂时使用360浏览器将不使用此功能
		{
			sb.append("<span class='gray'>你当前使用的可能是360极速浏览器，暂不支持附件上传功能，请切换到IE兼容模式，或使用IE浏览器，然后重新登录。</span>");
			sb.append("<div id='fileQueue' style='border: 0px solid #E5E5E5; width: 370px;'></div>");
		}
		else
		{
			sb.append("<input type='file' name='uploadify' id='uploadify' />");
			sb.append("<div id='fileQueue' style='border: 0px solid #E5E5E5; width: 370px;'>");
			sb.append("<img src='/images/common/get_flash_player.jpg' id='flashPlugs' alt='fffff' style='cursor: pointer;' onclick=\"javascript:window.open(' http://www.adobe.com/go/getflashplayer','news');\" /></div>");
		}
		return sb.toString();
	}
}
