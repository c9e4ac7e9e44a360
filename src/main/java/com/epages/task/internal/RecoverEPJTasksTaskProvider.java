/*
 * Creates RecoverEPJTasksTask instances wired with TaskService and the provider mapper. It also
 * registers itself in that mapper under the task's class name and schedules one recovery run after
 * startup.
 */
package com.epages.task.internal;

import com.epages.task.api.TaskExecutorConfiguration;
import com.epages.task.api.TaskService;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecoverEPJTasksTaskProvider implements Provider<RecoverEPJTasksTask> {
	private static final Logger log = LoggerFactory.getLogger(RecoverEPJTasksTaskProvider.class);

	private final TaskService taskService;
	private final EpjTaskProviderMapper providerMapper;
	
	@Inject
	public RecoverEPJTasksTaskProvider(TaskService taskService, EpjTaskProviderMapper providerMapper) {
		this.taskService=taskService;
		this.providerMapper=providerMapper;
		// Registering here lets the mapper produce recovery tasks by type name, which fillEPJTasks
		// and RecoveryTaskServiceImpl rely on.
		providerMapper.put(RecoverEPJTasksTask.class.getName(), this);
	}
	
	@Inject
	public void submitRecovery(TaskExecutorConfiguration config, TaskExecutor executor) {
		if (config.getRecovererDelayInMillis() >= 0) {
			try {
				RecoverEPJTasksTask task = get();
				task.setRecoverableStatuses(RecoverEPJTasksTask.RECOVERABLES);
				executor.schedule(task, config.getRecovererDelayInMillis(), TimeUnit.MILLISECONDS);
				log.info("Scheduled tasks recoverer to run in {} millis", config.getRecovererDelayInMillis());
			} catch (Exception e) { // do not crash in case of error
				log.error("error trying to schedule task recoverer", e);
			}
		} else {
			log.info("Tasks Recoverer is disabled");
		}
	}

	@Override
	public RecoverEPJTasksTask get() {
		// Each call returns a new instance with no statuses, dsName or shopGUID set.
		RecoverEPJTasksTask task=new RecoverEPJTasksTask();
		task.setProviderMapper(providerMapper);
		task.setTaskService(taskService);
		return task;
	}

}
