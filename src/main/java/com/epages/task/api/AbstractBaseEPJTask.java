/*
 * Base task that keeps the data map and reporter exactly as the caller sets them, always reports
 * itself in synchro, and names itself by its class.
 */
package com.epages.task.api;

import java.util.Map;

public abstract class AbstractBaseEPJTask implements EPJTask {

	private Map<String, String> data;
	private Reporter reporter;

	@Override
	public String getType() {
		// The fully qualified class name is the type, the same key OtherPlugin puts into
		// EpjTaskProviderMapper for its task.
		return getClass().getName();
	}

	@Override
	public String getDescription() {
		return getClass().getSimpleName();
	}

	@Override
	public Map<String, String> getData() {
		return data;
	}

	@Override
	public void setData(Map<String, String> data) {
		this.data = data;
	}

	@Override
	public boolean isInSynchro() {
		return true;
	}

	@Override
	public void setReporter(Reporter reporter) {
		this.reporter = reporter;
	}

	protected Reporter getReporter() {
		return reporter;
	}
}
