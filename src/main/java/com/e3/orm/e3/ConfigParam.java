/*
 * Holds one configuration entry as an id plus a type string and a value string. The accessors are
 * named getfType and getfValue after the lowercase-f fields.
 */
package com.e3.orm.e3;

/**
 * 配置参数
 */
public class ConfigParam {

	private String fid;// 标识号
	
	private String	fType;
	private String	fValue;
	public String getFid() {
		return fid;
	}
	public void setFid(String fid) {
		this.fid = fid;
	}
	public String getfType() {
		return fType;
	}
	public void setfType(String fType) {
		this.fType = fType;
	}
	public String getfValue() {
		return fValue;
	}
	public void setfValue(String fValue) {
		this.fValue = fValue;
	}

}
