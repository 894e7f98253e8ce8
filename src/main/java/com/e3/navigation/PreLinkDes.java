package com.e3.navigation;

/**
 * The description and back type a link takes when the page before it is the link preId.
 */
public class PreLinkDes {
	private String preId;
	private String des;
	private String backType;

	public String getPreId() {
		return preId;
	}
	public void setPreId(String preId) {
		this.preId = preId;
	}
	public String getDes() {
		return des;
	}
	public void setDes(String des) {
		this.des = des;
	}
	public String getBackType() {
		return backType;
	}
	public void setBackType(String backType) {
		this.backType = backType;
	}
}
