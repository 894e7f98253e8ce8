/*
 * One setting row held as a name and a value; only the value has a setter, so the name can't be
 * changed through this class.
 */
package com.renvefen.hbm;

/**
 * Match的设置，一行一项（fname=fvalue）
 */
public class SparkSys {
	private String fid;
	private String fname;
	private String fvalue;

	public String getFname() {
		return fname;
	}

	public String getFvalue() {
		return fvalue;
	}

	public void setFvalue(String fvalue) {
		this.fvalue = fvalue;
	}
}
