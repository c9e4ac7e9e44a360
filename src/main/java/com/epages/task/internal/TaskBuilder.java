/*
 * Assembles a new Task for an EPJTask. It assigns a fresh ObjectId, builds the task's link under
 * the TaskResource path, wires the repository, DAO and optional rescheduler, and stores the task
 * as Unscheduled before returning it.
 */
package com.epages.task.internal;

import com.epages.commons.builder.IBuilder;
import com.epages.task.api.EPJTask;
import com.epages.task.api.Rescheduler;
import com.epages.task.api.Task;
import com.epages.task.api.TaskDao;
import com.epages.ws.rs.Link;

import javax.inject.Inject;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.bson.types.ObjectId;

class TaskBuilder implements IBuilder<Task>{
	private final TaskRepository repo;
	private final TaskDao dao;
	private final UriInfo uriInfo;
	private EPJTask epjTask;
	private Rescheduler rescheduler;
	
	@Inject
	public TaskBuilder(TaskRepository repo, TaskDao dao, UriInfo uriInfo) {
		this.repo=repo;
		this.dao=dao;
		this.uriInfo=uriInfo;
	}
	
	public TaskBuilder withEpjTask(EPJTask epjTask) {
		this.epjTask=epjTask; return this;
	}
	public TaskBuilder withRescheduler(Rescheduler rescheduler) {
		this.rescheduler=rescheduler; return this;
	}
	
	@Override
	public Task build() {
		Task task = new Task();
		// The id must exist before the link is built, because the link ends with it: base URI,
		// then the TaskResource path, then the id.
		task.setId(ObjectId.get().toString());
		
		UriBuilder builder=uriInfo.getBaseUriBuilder().path(TaskResource.class).path(task.getId());
		task.setLink(new Link(builder.build().toString()));
		task.setEPJTask(epjTask);
		task.setRepo(repo);
		task.setDao(dao);
		// The rescheduler receives the task itself as the callable to run again later.
		if (rescheduler!=null) {
			rescheduler.setCallable(task);
			task.setRescheduler(rescheduler);
		}
		epjTask.setReporter(task);
		// Saves through the repository, so repo must be set before this call.
		task.created();
		return task;
	}
	
}
