/*
 * Counts the steps an EPJTask reports and keeps only the failed ones, serialised as the report
 * element of a Task; the failure count drives the stop rule in throwIfMaxErrors.
 */
package com.epages.task.internal;

import com.epages.task.api.TooManyErrorsException;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSeeAlso;

@XmlRootElement(name="reports")
@XmlSeeAlso(StepReport.class)
public class StepReports {
	private static final int ESTIMATED_SHOPS_IN_STORE = 2000;
	//maximum errors in on task: stop execution if this number of errors is reached
	public static final int MAX_ERRORS=100;
	private static final int STEPS_NUMBER_REPORT=20;

	private List<StepReport> stepReports=new ArrayList<StepReport>(ESTIMATED_SHOPS_IN_STORE);
	private int failures;
	private int completed;
	public StepReports() {
	}
	public void add(StepReport stepReport) {
		// Every step raises completed, but only failures are stored and counted, so the list size
		// equals failures unless the setters changed either one.
		if (stepReport.isFailure()) {
			this.stepReports.add(stepReport);
			this.failures+=1;
		}
		this.completed+=1;
	}
	public List<StepReport> getReports() {
		return stepReports;
	}
	public void setReports(List<StepReport> reports) {
		this.stepReports=reports;
	}


	@XmlElement(name="completed")
	public int getCompleted() {
		return completed;
	}
	
	public void setCompleted(int completed) {
		this.completed=completed;
	}
	public int getFailures() {
		return failures;
	}
	public void setFailures(int failures) {
		this.failures=failures;
	}
	@Override
	public String toString() {
		return String.format("StepReports [stepReports=%s]",stepReports);
	}
	public boolean isReadyForReporting() {
		// Uses the number of stored failures, not completed steps; it is true at 0, 20, 40 and so
		// on.
		return stepReports.size()%STEPS_NUMBER_REPORT==0;
	}
	public boolean isMaxErrorsReached() {
		// Matches exactly 100 failures, so throwIfMaxErrors throws once the hundredth failure has
		// been added.
		return failures==MAX_ERRORS;
	}
	public void throwIfMaxErrors() {
		if (isMaxErrorsReached()) {
			throw new TooManyErrorsException(String.format("Reached %d failed steps.", MAX_ERRORS));
		}
	}
}
