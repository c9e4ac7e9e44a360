package com.epages.task.internal;

import com.epages.task.api.AbstractBaseEPJTask;
import com.epages.task.api.EPJTask;
import com.epages.task.api.Task;
import com.epages.task.api.TaskExecutorConfiguration;
import com.epages.task.api.TaskService;

import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecoverEPJTasksTask extends AbstractBaseEPJTask {
	private static final Logger log = LoggerFactory.getLogger(RecoverEPJTasksTask.class);

	private final TaskService taskService;

	private final EpjTaskProviderMapper providerMapper;

	@Inject
	public RecoverEPJTasksTask(TaskService taskService, EpjTaskProviderMapper providerMapper) {
		this.taskService = taskService;
		this.providerMapper = providerMapper;
	}

	@Inject
	public void submitRecovery(TaskExecutorConfiguration config) {
		if (config.getRecovererDelayInMillis() >= 0) {
			try {
				taskService.schedule(this, config.getRecovererDelayInMillis(), TimeUnit.MILLISECONDS);
				log.info("Scheduled tasks recoverer to run in {} millis", config.getRecovererDelayInMillis());
			} catch (Exception e) { // do not crash in case of error
				log.error("error trying to schedule task recoverer", e);
			}
		} else {
			log.info("Tasks Recoverer is disabled");
		}
	}

	@Override
	public Void call() throws Exception {
		try {
			List<Task> tasks = recover();
			log.info("Recovering {} task(s)...", tasks.size());
			return null;
		} catch (Exception ex) {
			log.error(getDescription() + " failed", ex);
			throw ex;
		}
	}

	private List<Task> recover() {
		List<Task> tasks = taskService.selectRecoverableTasks(RecoverEPJTasksTask.class.getName());
		fillEPJTasks(tasks);
		return taskService.recoverAll(tasks);
	}

	private void fillEPJTasks(List<Task> tasks) {
		for (Task task : tasks) {
			EPJTask epjTask = providerMapper.getEPJTask(task.getType());
			if (epjTask != null) {
				epjTask.setData(task.getData());
			}
			task.setEPJTask(epjTask);
		}
	}
}
