package com.e3.utils;

import com.e3.model.hr.HrCache;
import com.e3.orm.e3.HrUser;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Text and user helpers used when beans for the pages are filled.
 */
public class SysUtil {

	private static final Log log = LogFactory.getLog(SysUtil.class);

	/**
	 * Drops line breaks and turns " ' &lt; &gt; into html entities. Null or blank text is given
	 * back as it is.
	 */
	public static String processSpecialWordsInContent(String content) {
		if (content == null || "".equals(content.trim())) {
			return content;
		}
		return content.replaceAll("[\\n\\r]", "").replaceAll("\"", "&quot;").replaceAll("'", "&#039;")
				.replaceAll("<", "&lt;").replaceAll(">", "&gt;");
	}

	/**
	 * Makes text fit between the double quotes of an object literal: \ and " are escaped, line
	 * breaks become \n. Null gives "".
	 */
	public static String formatString(String text) {
		if (text == null) {
			return "";
		}
		return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "").replace("\n", "\\n");
	}

	public static String getCurrentUserId(HttpServletRequest request) {
		return RequestUtil.getUserId(request);
	}

	/**
	 * The name of the user, or "" when there is no such user.
	 */
	public static String getCurrentUserName(String userId) {
		HrUser user = HrCache.getInstance().getUser(userId);
		if (user == null) {
			log.debug("未找到用户：" + userId);
			return "";
		}
		return user.getFname();
	}
}
