/*
 * Checked exception with no fields or messages of its own.
 */
package com.renvefen.pubsub;

/**
 * 未认证的连接发来需要认证的数据
 */
public class UnauthorizeException extends Exception {

	private static final long serialVersionUID = 1L;
}
