package com.epages.task.api;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Submitted EPJTasks come back as their stored Task wrappers.
 */
public interface TaskService {
	
	public Task submit(EPJTask epjTask);
	public Task schedule(EPJTask epjTask, int retryTime, TimeUnit retryTimeUnit);
	public List<Task> recoverAll(List<Task> toBeRecovered);
	
	/**
	 * The id is the string form of the ObjectId that TaskBuilder assigns.
	 */
	public Task getTask(String id);
	
	/**
	 * Cancels the matching tasks and returns their number.
	 */
	public int cancel(String dsName, String shopGUID);
	
	/**
	 * return a list of all tasks that have the given status
	 */
	public List<Task> getTasksByStatus(TaskStatus status);
	
	/**
	 * return the tasks with one of the given statuses, prepared for rescheduling
	 */
	public List<Task> prepareTasksForRescheduling(List<TaskStatus> statuses, String excludeTaskType, String dsName, String shopGUID);
}
