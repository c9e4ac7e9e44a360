package com.epages.task.api;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The work of a task, run by the task service.
 */
public interface EPJTask extends Callable<Void> {

	/**
	 * The key under which EpjTaskProviderMapper re-creates this task.
	 */
	String getType();

	String getDescription();

	Map<String, String> getData();

	void setData(Map<String, String> data);

	/**
	 * Whether the task can run now; if not, it is rescheduled.
	 */
	boolean isInSynchro();

	void setReporter(Reporter reporter);
}
