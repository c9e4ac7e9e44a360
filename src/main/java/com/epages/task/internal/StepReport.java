package com.epages.task.internal;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * The report of one step of a task, failed when it has a failure cause.
 */
@XmlRootElement(name="report")
public class StepReport {
	private FailureCause failureCause;

	/**
	 * The no-argument constructor is for JAXB; it leaves the step marked as successful.
	 */
	public StepReport() {
	}

	public StepReport(FailureCause failureCause) {
		this.failureCause = failureCause;
	}

	public FailureCause getFailureCause() {
		return failureCause;
	}

	public void setFailureCause(FailureCause failureCause) {
		this.failureCause = failureCause;
	}

	/**
	 * Derived from failureCause, so it is kept out of the XML.
	 */
	@XmlTransient
	public boolean isFailure() {
		return failureCause != null;
	}

	@Override
	public String toString() {
		return String.format("StepReport [failureCause=%s]", failureCause);
	}
}
