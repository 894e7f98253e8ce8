/*
 * Holder for a single id string and nothing else.
 */
package com.e3.orm.e3;

/**
 * 人力资源版本
 */
public class HrVersion {
	private String fid;

	public String getFid() {
		return fid;
	}

	public void setFid(String fid) {
		this.fid = fid;
	}
}
