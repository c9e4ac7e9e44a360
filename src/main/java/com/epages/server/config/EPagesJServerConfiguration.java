package com.epages.server.config;

import javax.inject.Inject;

import org.apache.commons.configuration.Configuration;

public class EPagesJServerConfiguration {

	public static final String HOST = "epagesj.host";
	public static final String PORT = "epagesj.port";

	private final Configuration config;

	@Inject
	public EPagesJServerConfiguration(Configuration config) {
		this.config = config;
	}

	public String getHost() {
		return config.getString(HOST, "0.0.0.0");
	}

	public int getPort() {
		return config.getInt(PORT, 8080);
	}
}
