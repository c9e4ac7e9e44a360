package com.epages.task.internal;

import com.epages.task.api.TaskService;

import javax.inject.Inject;
import javax.inject.Provider;

public class RecoverEPJTasksTaskProvider implements Provider<RecoverEPJTasksTask> {
	private final TaskService taskService;
	private final EpjTaskProviderMapper providerMapper;
	
	@Inject
	public RecoverEPJTasksTaskProvider(TaskService taskService, EpjTaskProviderMapper providerMapper) {
		this.taskService=taskService;
		this.providerMapper=providerMapper;
		providerMapper.put(RecoverEPJTasksTask.class.getName(), this);
	}
	
	@Override
	public RecoverEPJTasksTask get() {
		RecoverEPJTasksTask task=new RecoverEPJTasksTask();
		task.setProviderMapper(providerMapper);
		task.setTaskService(taskService);
		return task;
	}

}
