/*
 * getResult gives the text that connections write to their session.
 */
package com.renvefen.pocket;

/**
 * 在连接上传送的一个包，一行一个XML文档
 */
public interface Pocket {

	/**
	 * iq包的类型，名称即<type>中的文字
	 */
	public enum Type {
		get, set, result, error
	}

	public String getResult();
}
