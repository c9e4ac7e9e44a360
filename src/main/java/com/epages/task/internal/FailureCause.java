/*
 * Describes one failed indexing step as stack-trace text plus a formatted description, bound to
 * XML under the properties description and error.
 */
package com.epages.task.internal;

import com.epages.commons.serialization.ThrowableUtil;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(propOrder={"description", "error"})
public class FailureCause {
	private static final String FAILURE_FORMAT = "Failed to index (%s, %s)";
	
	private String errorMessage;
	private String description;
	
	// No-argument constructor needed for XML binding.
	public FailureCause() {
	}
	
	// The varargs fill both placeholders of FAILURE_FORMAT, e.g. (e, "shop1", 42) gives "Failed to
	// index (shop1, 42)"; fewer than two values make String.format throw, and extra values are
	// ignored.
	public FailureCause(Exception exception, Object... description) {
		this.errorMessage = ThrowableUtil.getStackTrace(exception);
		this.description = String.format(FAILURE_FORMAT, description);
	}

	public String getError() {
		return errorMessage;
	}

	public String getDescription() {
		return description;
	}

	public void setError(String error) {
		this.errorMessage = error;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return String.format("Failure Cause [error=%s, description=%s]", errorMessage, description);
	}
}
