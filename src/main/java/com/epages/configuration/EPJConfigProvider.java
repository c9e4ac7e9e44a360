/*
 * Base for configuration providers: subclasses load a properties file from the class path through
 * getConfigURI.
 */
package com.epages.configuration;

import java.net.URL;

import javax.inject.Provider;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Provides a configuration read from a properties file on the class path of the plugins.
 */
public abstract class EPJConfigProvider implements Provider<Configuration> {

	protected Configuration getConfigURI(String path) {
		// The lookup uses the calling thread's context class loader, so the file is found wherever
		// that loader can see it; a missing file and an unreadable one both end as
		// IllegalArgumentException.
		URL url = Thread.currentThread().getContextClassLoader().getResource(path);
		if (url == null) {
			throw new IllegalArgumentException("cannot find configuration " + path);
		}
		try {
			return new PropertiesConfiguration(url);
		} catch (ConfigurationException e) {
			throw new IllegalArgumentException("cannot read configuration " + url, e);
		}
	}
}
