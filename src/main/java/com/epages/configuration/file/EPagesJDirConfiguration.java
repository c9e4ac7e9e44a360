/*
 * Reads the root directory from the key epagesj.root, defaulting to the working directory, and
 * derives the conf directory below it.
 */
package com.epages.configuration.file;

import java.io.File;

import javax.inject.Inject;

import org.apache.commons.configuration.Configuration;

public class EPagesJDirConfiguration {

	public static final String ROOT_DIR = "epagesj.root";

	private static final String CONF_DIR = "conf";

	private final String rootDir;

	@Inject
	public EPagesJDirConfiguration(Configuration config) {
		this.rootDir = config.getString(ROOT_DIR, ".");
	}

	public String getRootDir() {
		return rootDir;
	}

	public String getConfigDir() {
		// With the default root this gives ./conf on Unix.
		return new File(rootDir, CONF_DIR).getPath();
	}
}
