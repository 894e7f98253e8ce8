/*
 * A checked exception for registration errors, with constructors for a message, a cause, or both.
 */
package com.e3.regist;

public class RegistException extends Exception {

	public RegistException(String message) {
		super(message);
	}

	public RegistException(String message, Throwable cause) {
		super(message, cause);
	}

	public RegistException(Throwable cause) {
		super(cause);
	}
}
