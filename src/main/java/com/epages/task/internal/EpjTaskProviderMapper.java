package com.epages.task.internal;

import com.epages.task.api.EPJTask;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Provider;

/**
 * Maps a task type to the provider of its EPJTask, so that stored tasks can be run again.
 */
public class EpjTaskProviderMapper {
	private final Map<String, Provider<? extends EPJTask>> providers = new ConcurrentHashMap<>();

	/**
	 * A later put for the same type replaces the earlier provider. A null type throws, since
	 * ConcurrentHashMap takes no null keys.
	 */
	public void put(String type, Provider<? extends EPJTask> provider) {
		providers.put(type, provider);
	}

	public EPJTask getEPJTask(String type) {
		Provider<? extends EPJTask> provider = providers.get(type);
		// Null for an unregistered type; otherwise the provider is asked again on every call.
		return provider != null ? provider.get() : null;
	}
}
