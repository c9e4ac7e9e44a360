/*
 * Wraps an injected executor by passing it to the base class, but ignores any change to the core
 * pool size.
 */
package com.epages.task.internal;

import com.epages.executor.AbstractEPJExecutor;
import com.epages.executor.EPJExecutor;

import javax.inject.Inject;

/**
 * Executor decorator.
 */
class TaskExecutor extends AbstractEPJExecutor {
	@Inject
	public TaskExecutor(EPJExecutor executor) {
		super(executor);
	}

	public void setCorePoolSize(int corePoolSize) {
		// do nothing
	}
}
