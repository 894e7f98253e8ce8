/*
 * Checked exception for workflow failures; ScriptExecutor wraps its parse and evaluation errors in
 * it.
 */
package com.e3.workflow;

public class WorkflowException extends Exception {

	public WorkflowException(String message) {
		super(message);
	}

	public WorkflowException(String message, Throwable cause) {
		super(message, cause);
	}

	public WorkflowException(Throwable cause) {
		super(cause);
	}
}
