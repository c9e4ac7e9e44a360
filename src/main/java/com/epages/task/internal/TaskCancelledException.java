/*
 * Unchecked exception thrown by Task.start() when the stored task is Cancelling; Task.call()
 * catches it and stores the task as Cancelled.
 */
package com.epages.task.internal;

public class TaskCancelledException extends RuntimeException {
	private static final long serialVersionUID = -778074620961824289L;

	public TaskCancelledException() {}
	public TaskCancelledException(String s) {
		super(s);
	}	
	public TaskCancelledException(String message, Throwable cause) {
		super(message,cause);
	}
	public TaskCancelledException(Throwable cause) {
		super(cause);
	}
}
