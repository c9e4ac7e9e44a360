/*
 * Lists the states a Task moves through, from Unscheduled and Pending to final states such as
 * Completed, Error or Cancelled; in XML each appears under its lowercase name.
 */
package com.epages.task.api;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlRootElement;

@XmlEnum
@XmlRootElement(name = "status")
public enum TaskStatus {
	@XmlEnumValue("pending")
	Pending,
	@XmlEnumValue("error")
	Error,
	@XmlEnumValue("interrupted")
	Interrupted,
	@XmlEnumValue("completed")
	Completed,
	@XmlEnumValue("unscheduled")
	Unscheduled,	//not running yet
	@XmlEnumValue("delayed")
	Delayed,		//rescheduled
	@XmlEnumValue("rejected")
	Rejected,
	@XmlEnumValue("recovering")
	Recovering,
	@XmlEnumValue("cancelling")
	Cancelling,
	@XmlEnumValue("cancelled")
	Cancelled
}
