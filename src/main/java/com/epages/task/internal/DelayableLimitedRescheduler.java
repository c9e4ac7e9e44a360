/*
 * Counts its reschedules and hands the stored callable to the task executor after the configured
 * delay, refusing once the count reaches the configured maximum.
 */
package com.epages.task.internal;

import com.epages.task.api.Rescheduler;
import com.epages.task.api.TaskExecutorConfiguration;

import java.util.concurrent.Callable;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Schedules its task again after the reschedule delay, at most the configured number of times.
 */
class DelayableLimitedRescheduler implements Rescheduler {
	private final TaskExecutor executor;
	private final TaskExecutorConfiguration config;
	private Callable<Void> callable;
	/**
	 * The count belongs to this instance and is never reset.
	 */
	private int reschedules;

	@Inject
	public DelayableLimitedRescheduler(TaskExecutor executor, TaskExecutorConfiguration config) {
		this.executor = executor;
		this.config = config;
	}

	@Override
	public void setCallable(Callable<Void> callable) {
		this.callable = callable;
	}

	@Override
	public ScheduledFuture<Void> reschedule() {
		// The check runs before the increment: with a maximum of 2, the first two calls schedule
		// and the third throws Rescheduled 2 times already.
		if (reschedules >= config.getMaxNumReschedules()) {
			throw new RejectedExecutionException(String.format("Rescheduled %d times already.", reschedules));
		}
		reschedules++;
		// setCallable must have been called first; the delay is read from the configuration on
		// each call.
		return executor.schedule(callable, config.getRescheduleDelayInMillis(), TimeUnit.MILLISECONDS);
	}
}
