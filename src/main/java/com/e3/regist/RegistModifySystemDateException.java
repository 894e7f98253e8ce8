/*
 * The RegistException raised for a changed system date, carrying only a message.
 */
package com.e3.regist;

/**
 * 系统时间被改动
 */
public class RegistModifySystemDateException extends RegistException {

	public RegistModifySystemDateException(String message) {
		super(message);
	}
}
