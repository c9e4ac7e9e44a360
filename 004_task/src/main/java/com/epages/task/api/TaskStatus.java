package com.epages.task.api;

public enum TaskStatus {
	Pending,
	Error,
	Interrupted,
	Completed,
	Unscheduled,	//not running yet
	Delayed,		//rescheduled
	Rejected,
	Recovering,
	Cancelling,
	Cancelled
}
