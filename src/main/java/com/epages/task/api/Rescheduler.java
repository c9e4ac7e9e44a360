/*
 * Holds a task callable and schedules it to run once more.
 */
package com.epages.task.api;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;

public interface Rescheduler {

	void setCallable(Callable<Void> callable);

	ScheduledFuture<Void> reschedule();
}
