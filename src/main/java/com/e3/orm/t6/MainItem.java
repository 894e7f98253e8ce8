/*
 * Holds fname, findex, fieldName, fieldType, the cox and coy Strings and an int iwidth;
 * OrderTemplate keeps these in a list in the order they are added. Setters store values as given,
 * with no checks.
 */
package com.e3.orm.t6;

/**
 * One header field of a T6 document template.
 */
public class MainItem {
	/** 字段名称 */
	private String fname;

	/** 字段顺序 */
	private Integer findex;

	/** HTML字段ID */
	private String fieldName;

	/** 字段类型 */
	private Integer fieldType;

	/** 横坐标 */
	private String cox;

	/** 纵坐标 */
	private String coy;

	/** 宽度 */
	private int iwidth;

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public void setFindex(Integer findex) {
		this.findex = findex;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Integer getFieldType() {
		return fieldType;
	}

	public void setFieldType(Integer fieldType) {
		this.fieldType = fieldType;
	}

	public void setCox(String cox) {
		this.cox = cox;
	}

	public void setCoy(String coy) {
		this.coy = coy;
	}

	/**
	 * iwidth is a primitive int, so it reads 0 until set, unlike the Integer fields, which start
	 * null.
	 */
	public int getIwidth() {
		return iwidth;
	}

	public void setIwidth(int iwidth) {
		this.iwidth = iwidth;
	}
}
