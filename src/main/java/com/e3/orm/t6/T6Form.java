/*
 * Abstract base for a T6 document view. It collects main-field values by key, a list of DetailRow
 * objects, a department, a customer code, an account set and year, and the T6 document id, and it
 * leaves HTML rendering to subclasses through getHtml. Callers fill this state with
 * addMainFieldValues and addDetailRow before calling getHtml, which reads mainFieldValues and rows
 * directly.
 */
package com.e3.orm.t6;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class T6Form {
	/**
	 * 主表字段
	 */
	protected Map<String, String> mainFieldValues = new HashMap<String, String>();
	/**
	 * 明细项行
	 */
	protected List<DetailRow> rows = new ArrayList<DetailRow>();
	/**
	 * t6单据id
	 */
	protected String t6Account;
	
	/**
	 * 部门
	 */
	protected String fCode;
	/**
	 * 客户代码
	 */
	protected   String cCode;
	/**
	 * 账套
	 */
	protected String accId;
	/**
	 * 账套年度
	 */
    protected  String accYear;
	public String getAccYear() {
		return accYear;
	}
	public String getfCode() {
		return fCode;
	}
	public void setfCode(String fCode) {
		this.fCode = fCode;
	}
	public void setAccYear(String accYear) {
		this.accYear = accYear;
	}
	public String getAccId() {
		return accId;
	}
	public void setAccId(String accId) {
		this.accId = accId;
	}
	public void addMainFieldValues(String fieldName,String fieldValue){
		mainFieldValues.put(fieldName, fieldValue);
	}
	public void addDetailRow(DetailRow row){
		rows.add(row);
	}
	public void setT6Account(String t6Account){
		this.t6Account = t6Account;
	}
	/**
	 * Returns the live map, so changes made by the caller affect later rendering.
	 */
	public Map<String, String> getMainFieldValues() {
		return mainFieldValues;
	}
	public void setMainFieldValues(Map<String, String> mainFieldValues) {
		this.mainFieldValues = mainFieldValues;
	}
	public List<DetailRow> getRows() {
		return rows;
	}
	public String getcCode() {
		return cCode;
	}
	public void setcCode(String cCode) {
		this.cCode = cCode;
	}
	public void setRows(List<DetailRow> rows) {
		this.rows = rows;
	}
	/**
	 * getfCode and getFCode read the same field, as do setfCode and setFCode.
	 */
	public String getFCode() {
		return fCode;
	}
	public void setFCode(String code) {
		fCode = code;
	}
	public String getT6Account() {
		return t6Account;
	}
	/**
	 * 获得明细页面Html代码
	 */
	public abstract String getHtml(OrderTemplate orderTemplate) ;
}
