/*
 * Pairs a LinkDes with a snapshot of request parameters to render one breadcrumb entry as HTML and
 * to rebuild its URL. setParameters fills the shared parameter map that getHref later reads.
 * getHtml takes its text from the link's selected preLink if one is set, otherwise from the link
 * itself. equals and hashCode look only at the link's path and des, so entries that differ only in
 * parameters count as equal.
 */
package com.e3.navigation;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class UrlLink {
	private LinkDes link;
	/**
	 * Cleared and refilled by setParameters. HashMap gives no fixed iteration order, so the
	 * parameter order in getHref's query string is not fixed.
	 */
	private final Map<String,String> parameters = new HashMap<String,String>();
	
	public LinkDes getLink() {
		return link;
	}



	public void setLink(LinkDes link) {
		this.link = link;
	}



	public Map<String, String> getParameters() {
		return parameters;
	}



	/**
	 * getParameter returns only the first value, so a multi-valued parameter keeps just that one.
	 */
	public void setParameters(HttpServletRequest request) {
		parameters.clear();
		Enumeration keys = request.getParameterNames();
		while (keys.hasMoreElements()) {
			String key = (String)keys.nextElement();
			String value=request.getParameter(key);
			parameters.put(key, value);
		}
	}



	public String getHtml(boolean isLast,int idx){
		StringBuffer sb=new StringBuffer();
		String[] urlDes = null;
		// Overwritten in both branches below. A null backType fails the "reload" test and yields
		// the history-go link.
		String backType="reload";
		if (link.getPreLink()==null) {
			urlDes = link.getDes().split(",");
			backType=link.getBackType();
		}else{
			urlDes = link.getPreLink().getDes().split(",");
			backType=link.getPreLink().getBackType();
		}
		// Earlier crumbs link only their last segment. With des "A,B,C", idx 2 and reload this
		// gives ">&nbsp;A&nbsp;>&nbsp;B>&nbsp;<a
		// href='/navigate.do?op=browser&idx=2'>C</a>&nbsp;". The leading ">" is left out when idx
		// is 0.
		if (!isLast) {
		for (int i = 0; i < urlDes.length; i++) {
			if (i==0) {
				if (idx!=0) {
					sb.append(">&nbsp;");
				}
				// A description with one segment links its whole text, for example "A" at idx 0
				// with reload gives "<a href='/navigate.do?op=browser&idx=0'>A</a>&nbsp;".
				if (urlDes.length==1) {
					if (StringUtils.equals(backType, "reload")) {
						sb.append("<a href='/navigate.do?op=browser&idx=").append(idx).append("'>");
						sb.append(urlDes[i]).append("</a>&nbsp;");
					}else{
						sb.append("<a href='javascript:navigateHistoryGo()'>").append(urlDes[i]).append("</a>&nbsp;");
					}
					
					
				}else{
					sb.append(urlDes[i]);
					sb.append("&nbsp;");
				}
			} else {
				if (i<urlDes.length-1) {
					sb.append(">&nbsp;");
					sb.append(urlDes[i]);
				}else{
					sb.append(">&nbsp;");
					if (StringUtils.equals(backType, "reload")) {
						sb.append("<a href='/navigate.do?op=browser&idx=").append(idx).append("'>");
						sb.append(urlDes[i]).append("</a>&nbsp;");
					}else{
						sb.append("<a href='javascript:navigateHistoryGo()'>").append(urlDes[i]).append("</a>&nbsp;");
					}
				}
			}
		}
		}else{
			// The last crumb has no link and bolds its final segment. "A,B" gives
			// "A&nbsp;&nbsp;>&nbsp;<strong>B</strong>". "A,B,C" gives
			// "A&nbsp;>&nbsp;B&nbsp;>>&nbsp;<strong>C</strong>".
			if (urlDes.length>1) {
				for (int i = 0; i < urlDes.length; i++) {
					
					if (i==0) {
						sb.append(urlDes[i]);
						sb.append("&nbsp;");
					} else {
						if (urlDes.length==2) {
							sb.append("&nbsp;>&nbsp;<strong>");
							sb.append(urlDes[i]).append("</strong>");
						} else if(i==urlDes.length-1){
							sb.append("&nbsp;>>&nbsp;<strong>");
							sb.append(urlDes[i]).append("</strong>");
						} else {
							sb.append(">&nbsp;");
							sb.append(urlDes[i]);
						}
					}
				}
			}else{
				// A single segment, for example "A", gives "&nbsp;>>&nbsp;<strong>A</strong>".
				sb.append("&nbsp;>>&nbsp;<strong>");
				sb.append(urlDes[0]).append("</strong>");
			}
			
		}
		return sb.toString();
	}
	public String getHref(){
		// Any query already on the path is dropped, so only the stored parameters appear in the
		// result. A path with no "?" is kept whole.
		StringBuffer sb=new StringBuffer(StringUtils.substringBefore(link.getPath(), "?"));
		Set<String> paramNames = parameters.keySet();
		if (parameters.size()>0) {
			sb.append("?");
		}
		// Counts the parameters written so far, so "&" goes between pairs but not after the last.
		// Names are appended without encoding.
		int i=0;
		for (String paramName : paramNames) {
			String param="";
			try {
				// Reinterprets the UTF-8 bytes as ISO-8859-1, one char per byte, and percent-encodes
				// each, so "é" becomes "%C3%A9". If the charset lookup fails, the value stays empty.
				param = URLEncoder.encode(new String(parameters.get(paramName).getBytes("utf-8"),"iso-8859-1"),"iso-8859-1");
			} catch (UnsupportedEncodingException e) {
			}
			sb.append(paramName).append("=").append(param);
			if (i<parameters.size()-1) {
				sb.append("&");
			}
			i++;
		}
		return sb.toString();
	}
	@Override
	public boolean equals(Object _url){
		boolean result=false;
		UrlLink url=(UrlLink)_url;
		if (url!=null && url.getLink().getPath().equals(getLink().getPath())) {
			if (url.getLink().getDes().equals(getLink().getDes())) {
				result=true;
			}
		}
		return result;
	}

	@Override
	public int hashCode(){
		// Built from the same two fields as equals, so equal entries hash alike. Path and des must
		// be non-null.
		return 31*getLink().getPath().hashCode()+getLink().getDes().hashCode();
	}
	
}
