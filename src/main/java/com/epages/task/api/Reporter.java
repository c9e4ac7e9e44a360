package com.epages.task.api;

import com.epages.task.internal.StepReport;

/**
 * Collects the step reports of a task.
 */
public interface Reporter {

	/**
	 * Persists the task's current state, including the step reports added so far.
	 */
	void report();

	void add(StepReport stepReport);

	int getCompleted();

	void throwIfMaxErrors();

	int getFailures();
}
