package com.epages.task.api;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.core.UriInfo;

import org.bson.types.ObjectId;

public interface TaskService {
	Task submit(EPJTask epjTask, UriInfo uriInfo);

	Task schedule(EPJTask epjTask, int delay, TimeUnit unit);

	Task getTask(ObjectId id);

	List<Task> recoverAll(List<Task> tasks);

	List<Task> selectRecoverableTasks(String excludeClassname);

	int cancel(String dsName, String shopUUID);

	List<Task> getTasksByStatus(TaskStatus pending);

}
