/*
 * Gives the current instant of the system clock through one static call.
 */
package com.epages.commons.time;

import java.time.Instant;

public final class SystemTime {

	private SystemTime() {
	}

	public static Instant asInstant() {
		return Instant.now();
	}
}
