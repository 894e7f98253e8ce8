/*
 * Base for tags that write generated HTML where a Struts bean:write value would go. doStartTag
 * reads userId from the HTTP session and picks skinPath from the user's topic. doEndTag then calls
 * the subclass's getHtml and writes the result, HTML-escaped when filter is true. Subclasses build
 * markup with getMiddleHtml for the shared attributes and with parseValue, which fills [name] or
 * [name:property] placeholders from page beans or request parameters.
 */
package com.e3.taglibs;

import com.e3.E3Server;

import javax.servlet.jsp.JspException;

import org.apache.commons.lang.StringUtils;
import org.apache.struts.taglib.bean.WriteTag;
import org.apache.struts.taglib.TagUtils;
import org.apache.struts.util.ResponseUtils;

public abstract class HtmlTag extends WriteTag {

	protected String id;

	protected String name;

	protected String style;
	
	protected String cls;

	protected String relativePath;
	
	protected String skinPath;
	
	protected String userId;
	
	protected boolean filter;

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setStyle(String style) {
		this.style = style;
	}
	
	public void setCls(String cls) {
		this.cls = cls;
	}

	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}

	public boolean getFilter() {
		return filter;
	}

	public void setFilter(boolean filter) {
		this.filter = filter;
	}
	
	@Override
	public int doStartTag() throws JspException {
		
		// userId and skinPath are instance fields set here, so a subclass's getHtml sees them only
		// after doStartTag has run.
		userId = (String)pageContext.getSession().getAttribute("userId");
		
		if(userId != null){
			int topicType = E3Server.getInstance().getSessionManager().getSession(userId).getUserConfig().getTopic();
			// Any topic other than 1 or 2 leaves skinPath unchanged.
			switch(topicType){
				case 1: skinPath = "images/skin/default/";break;
				case 2: skinPath = "images/skin/win7/";break;
				default:break; 
			}
		}else{
			skinPath = "images/skin/default/";
		}
			
		return SKIP_BODY;
	}

	@Override
	public int doEndTag() throws JspException {
		try{
			// With filter on, the whole generated markup is escaped, so it shows on the page as
			// text instead of as elements.
			if(filter)
				TagUtils.getInstance().write(pageContext, ResponseUtils.filter(getHtml()));
			else
				TagUtils.getInstance().write(pageContext, getHtml());
		}catch(Exception ioe){
			throw new JspException("Error: Exception while writing to the user", ioe);
		}
		return EVAL_PAGE;
	}

	protected String getMiddleHtml() throws Exception {
		StringBuffer sb = new StringBuffer();
		if (StringUtils.isNotBlank(id)) {
			sb.append(" id=\"").append(parseValue(id)).append("\"");
		}
		if (StringUtils.isNotBlank(name)) {
			sb.append(" name=\"").append(parseValue(name)).append("\"");
		}
		if (StringUtils.isNotBlank(style)) {
			sb.append(" style=\"").append(style).append("\"");
		}
		if (StringUtils.isNotBlank(cls)) {
			sb.append(" class=\"").append(cls).append("\"");
		}
		return sb.toString();
	}
	
	protected abstract String getHtml() throws Exception;
	
	/**
	 * Resolves each [expr] in turn. Without a colon, expr is a bean name looked up in the page
	 * scopes; with a colon, name:property reads that property of the bean. A non-null result
	 * replaces the placeholder. Otherwise the request parameter called name is used,
	 * HTML-filtered, or an empty string if it is blank. Example: for "a=[x]" with no bean x and
	 * the parameter x=5, the result is "a=5".
	 */
	protected String parseValue(String value) throws Exception {
		if(StringUtils.contains(value, "[") && StringUtils.contains(value, "]")){
			Object _value = null;
			String name = null;
			String[] exprs = StringUtils.substringsBetween(value, "[", "]");
			for(String expr : exprs){
				if(!StringUtils.contains(expr, ":")){//外部值
					name = expr;
					_value = TagUtils.getInstance().lookup(pageContext, name, null);
				}else{//bean值
					name = StringUtils.substringBefore(expr, ":");
					String property = StringUtils.substringAfter(expr, ":");
					_value = TagUtils.getInstance().lookup(pageContext, name, property, null);
				}
				if(_value != null){
					value = StringUtils.replace(value, "[" + expr + "]", _value.toString());
				}else{//name=param情况，返回参数值
					String param = this.pageContext.getRequest().getParameter(name);
					if(StringUtils.isBlank(param)){
						param = "";
					}else{
						param = ResponseUtils.filter(param);
					}
					value = StringUtils.replace(value, "[" + expr + "]", param);
				}
			}
			return value;
		}
		return value;
	}

}
