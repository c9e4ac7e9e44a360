/*
 * Starts a recovery task for the given statuses and optional dsName and shopGUID, and returns it.
 */
package com.epages.task.internal;

import com.epages.task.api.Task;
import com.epages.task.api.TaskStatus;

import java.util.List;

public interface RecoveryTaskService {
	public Task submitRecoveryTask(List<TaskStatus> statuses, String dsName, String shopGUID);
}
