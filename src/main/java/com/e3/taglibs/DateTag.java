/*
 * Renders a span holding a text input of class Wdate that calls WdatePicker on click. It reuses
 * the id, name, style and class attributes from getMiddleHtml and adds the notNull, value, hint,
 * maxLength and disabled fields taken from TextTag.
 */
package com.e3.taglibs;

import org.apache.commons.lang.StringUtils;

public class DateTag extends TextTag{

	private static final long serialVersionUID = 1211970952509267915L;

	@Override
	protected String getHtml() throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("<span>");
		sb.append("<input type=\"text\" class=\"Wdate\"");
		sb.append(" onclick='WdatePicker()'");

		sb.append(getMiddleHtml());

		if(StringUtils.isNotBlank(notNull)){
			sb.append(" notnull=\"").append(notNull).append("\"");
		}
		
		if(StringUtils.isNotEmpty(value)){
			sb.append(" value=\"").append(parseValue(value)).append("\"");
		}
		
		// A null hint still produces an empty hint attribute.
		if(hint == null){
			sb.append(" hint=\"\"");
		}else{
			sb.append(" hint=\"").append(parseValue(hint)).append("\"");
		}
		
		if(StringUtils.isNotBlank(maxLength)){
			sb.append(" maxLength=\"").append(maxLength).append("\"");
		}
		
		// The fixed 148px width applies only when no style was given, because getMiddleHtml has
		// already written any non-blank style.
		if(StringUtils.isBlank(style)){
			sb.append(" style=\"width: 148px\"");
		}
		
		if(disabled){
			sb.append(" disabled");
		}

		sb.append("/></span>");
		return sb.toString();
	}

}
