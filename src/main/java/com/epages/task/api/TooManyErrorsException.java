/*
 * Unchecked exception with a message that ends a task run after too many failed steps.
 */
package com.epages.task.api;

public class TooManyErrorsException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TooManyErrorsException(String message) {
		super(message);
	}
}
