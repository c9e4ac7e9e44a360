package com.epages.commons.environment;

/**
 * Environment variables of the ePages installation, read through the configuration by their names.
 */
public enum Environment {
	EPAGES_SHARED,
	EPAGES_WEBROOT
}
