/*
 * Filters requests whose URI contains .t. An encrypted query in parameter a is decrypted, and the
 * browser is redirected to /spark.t with it. A plain op parameter passes down the chain. Anything
 * else, including every URI without .t, is forwarded to /logon.jsp with an error attribute.
 */
package com.e3.controller;

import com.e3.manager.LogonManager;
import com.e3.utils.DESCoder;
import com.e3.utils.LogUtil;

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

public class SparkAuthor implements Filter {
	
	/**
	 * Created lazily on the first doFilter call, because init is empty.
	 */
	private static Log log;

	public SparkAuthor() { 
	
	}
	
	public void destroy() {
		
	}

	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
			throws IOException, ServletException {
		if(log == null)
			log = LogFactory.getLog(SparkAuthor.class);
		HttpServletRequest request = (HttpServletRequest) servletRequest;
		HttpServletResponse response = (HttpServletResponse) servletResponse;
		request.setCharacterEncoding("UTF8");
		response.setCharacterEncoding("UTF8");
		String uri = request.getRequestURI();
		// A substring test, so .t matches anywhere in the path, not only as a suffix.
		if(StringUtils.contains(uri, ".t")) {
			String s = request.getParameter("a");
			String op = request.getParameter("op");
			// a is checked before op, so a request carrying both is redirected, not passed on.
			if(s != null) { //加密过后的op
				forwardToOpUrl(s, request, response);
			} else if(op != null){ //e3内部op url直接交给后续处理
				chain.doFilter(request, response);
			} else { //登陆错误
				request.setAttribute("error", "此链接错误，请手工登录");
				request.getRequestDispatcher("/logon.jsp").forward(request,response);	
			}
		} else { //登陆错误
			request.setAttribute("error", "此链接错误，请手工登录");
			request.getRequestDispatcher("/logon.jsp").forward(request,response);		
		}
	}	 
	

	private void forwardToOpUrl(String s, HttpServletRequest request, HttpServletResponse response) {
		try {
			byte[] key, descode;
			String op;
			key = LogonManager.getInstance().getDesKey();
			// Base64-decodes the text and decrypts it with the DES key from LogonManager. The
			// result, read in the platform charset, becomes the whole query string of the
			// redirect.
			descode = DESCoder.decrypt(Base64.decodeBase64(s.getBytes()),key);
			op = new String(descode);
			log.debug("spark op : " + op);
			response.sendRedirect(new StringBuilder().append("/spark.t?")
					.append(op).toString());
		} catch (Exception e) {
			// A failure in decoding, decrypting or redirecting ends on logon.jsp; if that forward
			// also fails, the error is only logged.
			request.setAttribute("error", "此链接错误，请手工登录");
			e.printStackTrace(LogUtil.getErrorStream(log));
			try {
				request.getRequestDispatcher("/logon.jsp").forward(request,
						response);
			} catch(Exception e1) {
				e1.printStackTrace(LogUtil.getErrorStream(log));
			}
		}
		
	}
	
	public void init(FilterConfig filterConfig) throws ServletException {
	}
}
