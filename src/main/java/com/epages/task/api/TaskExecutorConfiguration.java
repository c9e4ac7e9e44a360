package com.epages.task.api;

/**
 * A recoverer delay of zero runs recovery without delay; only a negative value disables it.
 */
public interface TaskExecutorConfiguration {
	/**
	 * Maximum lifetime of a task in seconds
	 */
	public int getMaxLifeInSecs();
	/**
	 * Maximum number of reschedules of a task
	 */
	public int getMaxNumReschedules();
	/**
	 * Delay in milliseconds to the next scheduler slot
	 */
	public int getRescheduleDelayInMillis();
	/**
	 * Delay in milliseconds to the recovery of the tasks at start, negative to disable it
	 */
	public int getRecovererDelayInMillis();
}
