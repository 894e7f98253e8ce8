/*
 * Records a per-session trail of visited pages, then always passes the request on. Only requests
 * that NavigateManager knows as navigation links are recorded, and the trail lives in the session
 * attribute navigate.
 */
package com.e3.controller;

import com.e3.manager.NavigateManager;
import com.e3.navigation.LinkDes;
import com.e3.navigation.Navigate;
import com.e3.navigation.UrlLink;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class E3Navigate implements Filter {

	public E3Navigate() {

	}

	public void destroy() {
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException,
	ServletException {
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		// Only op joins the lookup key: /x.do with op=list and page=2 looks up /x.do?op=list.
		StringBuffer link = new StringBuffer(request.getRequestURI());
		String op = request.getParameter("op");
		if(StringUtils.isNotBlank(op)) {
			link.append("?")
			.append("op=")
			.append(op);
		}
		LinkDes linkDes = NavigateManager.getInstance().getNavigate(link.toString());
		if(linkDes != null) {
			UrlLink url = new UrlLink();
			url.setLink(linkDes);
			url.setParameters(request);
			Navigate navigate = (Navigate)request.getSession().getAttribute("navigate");
			// getSession() creates a session when needed, and the trail is made on first use.
			if(navigate == null) {
				navigate = new Navigate();
				request.getSession().setAttribute("navigate", navigate);
			}
			// navigate=top starts a fresh trail before this link is added.
			if(StringUtils.equals("top", request.getParameter("navigate"))){
				navigate.clear();
			}

			// A repeat of the last entry only refreshes its parameters instead of adding a second
			// entry.
			if(!url.equals(navigate.getLast())) {		
				navigate.addNewUrl(url);
			}
			else {
				navigate.getLast().setParameters(request);
			}
		}
		chain.doFilter(request, response);		 
	}
	
	public void init(FilterConfig filterConfig) throws ServletException {
	}


}
