/*
 * Implements TaskService on top of three parts: the Spring Data repository for lookups and
 * cancellation, the DAO for status-based recovery, and the TaskExecutor for running tasks. Each
 * new task is built from an EPJTask with a fresh TaskBuilder and Rescheduler, then scheduled.
 * Recovered tasks get the repository, the DAO and a fresh Rescheduler attached before recoverAll
 * submits them.
 */
package com.epages.task.internal;

import com.epages.task.api.EPJTask;
import com.epages.task.api.Rescheduler;
import com.epages.task.api.Task;
import com.epages.task.api.TaskDao;
import com.epages.task.api.TaskService;
import com.epages.task.api.TaskStatus;

import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class TaskServiceImpl implements TaskService {

	private static final Logger log = LoggerFactory.getLogger(TaskServiceImpl.class);

	private final Provider<TaskBuilder> taskBuilderProvider;
	private final Provider<Rescheduler> reschedulerProvider;
	private final Provider<TaskRepository> repo;
	private final TaskExecutor executor;
	private final TaskDao dao;

	@Inject
	public TaskServiceImpl(Provider<TaskRepository> repo, TaskDao dao, TaskExecutor executor, Provider<Rescheduler> reschedulerProvider, Provider<TaskBuilder> taskBuilderProvider) {
		this.repo = repo;
		this.dao = dao;
		this.executor = executor;
		this.taskBuilderProvider = taskBuilderProvider;
		this.reschedulerProvider = reschedulerProvider;
	}

	@Override
	public Task getTask(String taskId) {
		return repo.get().findOne(taskId);
	}

	@Override
	public List<Task> getTasksByStatus(TaskStatus status) {
		// Any status other than Pending, including null, is rejected before the repository is
		// queried.
		if (status != TaskStatus.Pending) {
			throw new IllegalArgumentException("Only status=Pending is currently supported");
		}
		return repo.get().findByStatus(status);
	}

	@Override
	public List<Task> prepareTasksForRescheduling(List<TaskStatus> statuses, String excludeTaskType, String dsName, String shopGUID) {
		TaskRepository taskRepository = repo.get();
		List<Task> tasks = dao.getWithStatusesAndUpdateStatusTo(statuses, excludeTaskType, dsName, shopGUID);
		// Each task and its own Rescheduler reference each other: the task holds the rescheduler,
		// and the rescheduler's callable is the task.
		for(Task task : tasks) {
			task.setRepo(taskRepository);
			task.setDao(dao);
			Rescheduler rescheduler = reschedulerProvider.get();
			task.setRescheduler(rescheduler);
			rescheduler.setCallable(task);
		}
		return tasks;
	}

	@Override
	public Task submit(EPJTask epjTask) {
		Task task = buildTask(epjTask);
		// submit is the same as schedule with a delay of 0 milliseconds.
		return schedule(task, 0, TimeUnit.MILLISECONDS);
	}

	@Override
	public Task schedule(EPJTask epjTask, int delay, TimeUnit unit) {
		Task task = buildTask(epjTask);
		return schedule(task, delay, unit);
	}

	private Task schedule(Task task, int delay, TimeUnit unit) {
		log.info("scheduling {}, {}", task.getId(), task.getDescription());
		try {
			executor.schedule(task, delay, unit);
			log.info("scheduled  {}, {}", task.getId(), task.getDescription());
		} catch (RejectedExecutionException e) {
			task.rejected(e);
		}
		return task;
	}

	@Override
	public List<Task> recoverAll(List<Task> tasks) {
		for (Task task : tasks) {
			// Each task is submitted without delay, and the returned list is the input list
			// itself.
			executor.submit(task);
		}
		return tasks;
	}

	@Override
	public int cancel(String dsName, String shopGUID) {
		return repo.get().cancel(dsName, shopGUID);
	}

	private Task buildTask(EPJTask epjTask) {
		TaskBuilder builder = taskBuilderProvider.get();
		builder.withEpjTask(epjTask);
		builder.withRescheduler(reschedulerProvider.get());
		return builder.build();
	}
}
