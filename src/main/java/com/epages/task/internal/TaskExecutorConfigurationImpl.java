/*
 * Reads the task executor settings from an Apache Commons Configuration under the Task.* keys.
 * Each key is looked up anew on every call, so changes to the Configuration show on the next read.
 */
package com.epages.task.internal;

import com.epages.task.api.TaskExecutorConfiguration;

import javax.inject.Inject;

import org.apache.commons.configuration.Configuration;

public class TaskExecutorConfigurationImpl implements TaskExecutorConfiguration {
	private static final String TASK_MAXLIFEINSECS = "Task.maxLifeInSecs";
	private static final String TASK_MAXNUMRESCHEDULES = "Task.maxNumReschedules";
	private static final String TASK_RESCHEDULEDELAYINMILLIS = "Task.rescheduleDelayInMillis";
	private static final String TASK_RECOVERERDELAYINMILLIS = "Task.recovererDelayInMillis";
	private final Configuration config;

	@Inject
	public TaskExecutorConfigurationImpl(Configuration config) {
		this.config=config;
	}

	@Override
	public int getMaxLifeInSecs() {
		// getInt without a default throws NoSuchElementException when the key is missing and fails
		// when the value is not an integer.
		return config.getInt(TASK_MAXLIFEINSECS);
	}

	@Override
	public int getMaxNumReschedules() {
		return config.getInt(TASK_MAXNUMRESCHEDULES);
	}

	@Override
	public int getRescheduleDelayInMillis() {
		return config.getInt(TASK_RESCHEDULEDELAYINMILLIS);
	}

	@Override
	public int getRecovererDelayInMillis() {
		return config.getInt(TASK_RECOVERERDELAYINMILLIS);
	}

}
