/*
 * Base for executors that pass scheduled and immediate callables to one EPJExecutor given by a
 * subclass, returning that pool's futures.
 */
package com.epages.executor;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Decorates the executor of the server.
 */
public abstract class AbstractEPJExecutor {

	/**
	 * Subclasses share this pool rather than owning threads.
	 */
	private final EPJExecutor executor;

	protected AbstractEPJExecutor(EPJExecutor executor) {
		this.executor = executor;
	}

	public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
		return executor.schedule(callable, delay, unit);
	}

	public <V> Future<V> submit(Callable<V> callable) {
		return executor.submit(callable);
	}
}
