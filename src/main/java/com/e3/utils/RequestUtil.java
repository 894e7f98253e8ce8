package com.e3.utils;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Reads what every request carries: the logged-on user and the search bar's parameters.
 */
public class RequestUtil {

	/**
	 * Prefix of the search bar's parameters, which the list page shows again.
	 */
	public static final String PRESIST_PREFIX = "___";

	/**
	 * The id of the logged-on user (session attribute "userId"), or null.
	 */
	public static String getUserId(HttpServletRequest request) {
		HttpSession session = request.getSession(false);
		if (session == null) {
			return null;
		}
		return (String) session.getAttribute("userId");
	}

	/**
	 * Copies each parameter named "___..." into the request attribute of the same name.
	 */
	public static void findPresistParam(HttpServletRequest request) {
		Enumeration<String> names = request.getParameterNames();
		while (names.hasMoreElements()) {
			String name = names.nextElement();
			if (name.startsWith(PRESIST_PREFIX)) {
				request.setAttribute(name, request.getParameter(name));
			}
		}
	}
}
