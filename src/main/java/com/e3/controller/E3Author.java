/*
 * Acts as a servlet filter that gates each request on the login state held in the HTTP session and
 * in the SessionManager of the E3Server singleton. The logon page and the root path pass straight
 * through, or go to /wap.jsp for WML clients. /l.s is treated as an encrypted link logon handled
 * by sparkLogon. Any other request is graded by needLogon into a code from 1 to 4, which toLogon
 * turns into a response.
 */
package com.e3.controller;

import com.e3.E3Server;
import com.e3.manager.LogonManager;
import com.e3.manager.SessionManager;
import com.e3.model.manager.AccountProxy;
import com.e3.orm.e3.AccountBase;
import com.e3.utils.DESCoder;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class E3Author implements Filter {
	private static final String loginURI = "logon.jsp";//登陆URi
	private static final String logindo = "logon.do";
	/**
	 * Created lazily on the first doFilter call, since init is empty; it is static, so all
	 * instances share it.
	 */
	private static Log log;
	public E3Author() {

	}

	public void destroy() {
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		if(log == null)
			log = LogFactory.getLog(E3Author.class);
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		request.setCharacterEncoding("UTF8");
		response.setCharacterEncoding("UTF8");
		String uri = request.getRequestURI();
		// encodeURL can add session path parameters after a semicolon, so page checks go through
		// isPage, which strips them.
		uri = response.encodeURL(uri);
		log.debug("current uri : " + uri);
		//登陆 || 首页
		if (isPage(request, loginURI) || StringUtils.equals(uri, "/")) {
			if (isWapRequest(request, response)) {
				request.getRequestDispatcher("/wap.jsp").forward(request,
						response);
				return;
			}
			chain.doFilter(request, response);
		} else {// 非登录或首页请求
			String userId = (String) request.getSession(true).getAttribute(
			"userId");
			// The root path was already taken by the first branch, so only the logon action
			// reaches this test. A logon op goes on, and any other op without a userId is
			// redirected to the root.
			if (isPage(request, logindo) || uri.equals("/")) {
				if ("e3logon".equals(request.getParameter("op")) ||
				"e3logonAjax".equals(request.getParameter("op")) || 
				"T6Logon".equals(request.getParameter("op"))) {
					userId = (String) request.getSession(true).getAttribute(
					"userId");
				} else if (StringUtils.isBlank(userId)) {
					//从入口进入,用户id为空， 跳转到首页进行登陆
					response.sendRedirect("/");	
					return;
				} 
			}
			// /l.s carries an encrypted link in parameter a; any exception while handling it ends
			// on logon.jsp with an error.
			if(StringUtils.equals(uri, "/l.s")) {
				try {
					sparkLogon(request, response);
				} catch(Exception e) {
					e.printStackTrace();
					request.setAttribute("error", "此链接错误，请手工登录");
					request.getRequestDispatcher("/" + loginURI).forward(request, response);			
				}
			} else { //调用常规登陆
				int logonType = needLogon(userId, uri, request);//判断用户登陆级别				
				toLogon(userId, logonType, request, response, chain);
			}
		}
	}	
	
	public void init(FilterConfig filterConfig) throws ServletException {
	}
	
	/**
	 * Code 1 passes the request on. Code 2 is an expired or missing session, and code 3 means the
	 * user holds another session; both forward to logon.jsp with the reason in the error
	 * attribute. Code 4 is a valid session whose active time is refreshed before passing on.
	 */
	private void toLogon(String userId, int logonType, HttpServletRequest request, HttpServletResponse response, FilterChain chain) 
	throws IOException,ServletException {
		switch(logonType) {
			case 1:	
				chain.doFilter(request, response);
				break;
			case 2:
				request.setAttribute("error","长时间未操作，需要重新登录");
				request.getRequestDispatcher("/" + loginURI).forward(request,response);		
				break;
			case 3: 
				request.setAttribute("error","当前用户在其他地方被登录，会话被注销，请重新登录，并及时修改密码。");
				request.getRequestDispatcher("/" + loginURI).forward(request,response);
				break;
			case 4:
				 try {
					 // If the refresh fails, the request stops at logon.jsp instead of reaching
					 // the chain.
					 E3Server.getInstance().getSessionManager().setUserActiveTime(request);
				 } catch(Exception e) {
					 e.printStackTrace();
					 request.setAttribute("error","当前用户发生异常错误，需要重新登录。");
					request.getRequestDispatcher("/" + loginURI).forward(request,response);
					return;
				 }
				 chain.doFilter(request, response);
				break;
		}
	}
	/**
	 * Upper-cases the Accept header, so text/vnd.wap.wml matches in any letter case; a missing
	 * header means not WAP.
	 */
	private boolean isWapRequest(HttpServletRequest request, HttpServletResponse response) {
		String acceptStr = null, httpAccept = null;
		acceptStr = request.getHeader("Accept");
		if(acceptStr != null) {
			httpAccept = acceptStr.toUpperCase();
			if(httpAccept.indexOf("VND.WAP.WML") != -1)
				return true;
		}
		return false;
	}
	
	/**
	 * checkPath gives 1 when LogonManager does not hold the link, and the link is rejected. It
	 * gives 3 otherwise: the account name is decrypted from the link and loaded through
	 * AccountProxy. The request is then forwarded internally to logon.do with op sparkLogonForT6,
	 * using the account and user id from the stored record.
	 */
	private void sparkLogon(HttpServletRequest request, HttpServletResponse response) throws Exception {
		 String path;
		 path = request.getParameter("a");
		 int logonType = checkPath(path);
		 switch(logonType) {
		 	case 1:
		 		request.setAttribute("error","此链接已失效，请手工登录");
				request.getRequestDispatcher("/" + loginURI).forward(request,response);		
				break;
		 	case 3:
		 		String account = getAccount(path);
		 		AccountProxy proxy = new AccountProxy();
		 		AccountBase accountBase = proxy.getAccountByName(account);
		 		if(accountBase == null) {
		 			request.setAttribute("error","此链接错误，请手工登录");
					request.getRequestDispatcher("/" + loginURI).forward(request,response);		
					break;
		 		}
		 		StringBuffer sb = new StringBuffer();
		 		sb.append("/")
		 		.append(logindo)
		 		.append("?op=sparkLogonForT6")
		 		.append("&account=")
		 		.append(accountBase.getAccount())
		 		.append("&userId=")
		 		.append(accountBase.getUserId());
		 		request.getRequestDispatcher(sb.toString()).forward(request,response);
		 		break;
		 	default:
		 		break;
		 }
		 if(LogonManager.getInstance().hasLogonPath(path)) {		
			 String account;
	    	account = getAccount(path);
		 }
	}
	
	
	private int checkPath(String path) throws Exception {
		if(!LogonManager.getInstance().hasLogonPath(path)) {
    		return 1;
    	} else {
    		return 3;
    	}
		
	}
	
	/**
	 * Base64-decodes the text, decrypts it with the DES key from LogonManager and builds a string
	 * in the platform charset. It keeps the part before the first semicolon, or the whole text if
	 * there is none.
	 */
	private String getAccount(String val) throws Exception {
		byte[] key, descode;
		String result;
		key = LogonManager.getInstance().getDesKey();
		descode = DESCoder.decrypt(Base64.decodeBase64(val.getBytes()),key);
		result = new String(descode);
		result = StringUtils.substringBefore(result,";");
		return result;
	}

	/**
	 * Cuts the URI at the first semicolon, so /app/logon.do;x matches page logon.do under context
	 * path /app. The comparison is otherwise exact.
	 */
	private boolean isPage(HttpServletRequest request, String page) {
		String path = StringUtils.substringBefore(request.getRequestURI(), ";");
		return StringUtils.equals(path, request.getContextPath() + "/" + page);
	}

	private int needLogon(String userId, String uri,
			HttpServletRequest request) {
		int result;
		// A blank userId on any page except the logon action or the root gives 2; those two pages
		// always give 1.
		if (StringUtils.isBlank(userId) && !isPage(request, logindo)
				&& !uri.equals("/")) {
			//长时间未操作
			result = 2;
		} else if(isPage(request, logindo) || uri.equals("/")) {
			//登陆或首页请求
			result = 1;
		}  else {
			//非登陆及非首页请求
			//用户在其他地方被登陆
			SessionManager sessionManager = E3Server.getInstance().getSessionManager();
			if(sessionManager.hasSession(userId)) {
				if(sessionManager.hasOtherSession(userId, request) && !isPage(request, logindo)
						&& !uri.equals("/")) {
					result = 3;
				} else {
					//长时间未操作
					if(sessionManager.getSession(userId).isNeedProtected() && !
							StringUtils.equalsIgnoreCase("getCurAttention", request.getParameter("op"))) {
						try {
							sessionManager.deleteUserSession(userId, 2);
						} catch(Exception e) {
							e.printStackTrace();
						}
						result = 2;
					} else {
						result = 4;
						//正常流程
					}
				}
			}
			 else {
				result = 2;
			}
		}
		return result;
	}
}
