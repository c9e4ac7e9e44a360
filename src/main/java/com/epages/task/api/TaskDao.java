/*
 * Declares persistence operations for tasks: lookup by id, status queries, insert, save, update
 * and delete, duplicate detection, and bulk cancellation that returns a count.
 */
package com.epages.task.api;

import java.util.Collection;
import java.util.List;

import org.bson.types.ObjectId;

public interface TaskDao {
	Task get(ObjectId taskId);

	List<Task> getWithStatusesAndUpdateStatusTo(Collection<TaskStatus> statuses, String excludeTaskType, String dsName, String shopGUID);

	List<Task> getWithStatus(TaskStatus status);

	Task insert(Task task);

	void save(Task task);

	void delete(Task task);

	Task findFirstUnscheduledDuplicateTask(Task task);

	Task update(Task task);

	int cancel(String dataSourceName, String resourceGUID);
}
