/*
 * One form record holds its table name, its fid and its field values as strings, kept in insertion
 * order; MiniDynaFormHandler serialises them in that order.
 */
package com.e3.dynaform;

import com.e3.Constants;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * 一条表单数据：表名（表单ID）、fid和字段值（都按字符串保存）
 */
public class DynaForm {
	private String fid;
	private String tableName;
	private Map<String, String> valueMaps = new LinkedHashMap<String, String>();

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public void setString(String name, String value) {
		valueMaps.put(name, value);
	}

	public void setDateTime(String name, Date value) {
		// Dates are stored as text in the pattern at Constants.simpleDateFormate[1]; a null date
		// stores null under the name instead of removing the entry.
		valueMaps.put(name, value == null ? null : DateFormatUtils.format(value, Constants.simpleDateFormate[1]));
	}

	public String getValue(String name) {
		return valueMaps.get(name);
	}

	public Map<String, String> getValueMaps() {
		return valueMaps;
	}
}
