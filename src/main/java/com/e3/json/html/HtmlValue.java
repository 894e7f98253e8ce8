package com.e3.json.html;

/**
 * A part of a JsonResult: it writes itself as the inside of an object literal (key:value,...).
 */
public interface HtmlValue {

	public String toJsonString() throws Exception;
}
