/*
 * Turns a throwable's full stack trace, causes included as printStackTrace writes them, into one
 * String.
 */
package com.epages.commons.serialization;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class ThrowableUtil {

	private ThrowableUtil() {
	}

	public static String getStackTrace(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
