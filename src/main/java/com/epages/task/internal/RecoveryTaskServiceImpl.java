/*
 * Validates the requested statuses, builds a RecoverEPJTasksTask through the provider mapper and
 * submits it as a normal task.
 */
package com.epages.task.internal;

import com.epages.task.api.Task;
import com.epages.task.api.TaskService;
import com.epages.task.api.TaskStatus;

import java.util.List;

import javax.inject.Inject;

public class RecoveryTaskServiceImpl implements RecoveryTaskService {
	private final TaskService taskService;
	private final EpjTaskProviderMapper providerMapper;

	@Inject
	public RecoveryTaskServiceImpl(EpjTaskProviderMapper providerMapper, TaskService taskService) {
		this.providerMapper = providerMapper; 
		this.taskService = taskService;
	}
	

	@Override
	public Task submitRecoveryTask(List<TaskStatus> statuses, String dsName, String shopGUID) {
		if (statuses==null || statuses.isEmpty()) statuses=RecoverEPJTasksTask.RECOVERABLES;
		// Only a subset of RECOVERABLES is allowed; for example, [Pending, Error] is refused
		// because Error is not recoverable.
		if(!RecoverEPJTasksTask.RECOVERABLES.containsAll(statuses)) {
			throw new IllegalArgumentException("Recoverable statuses are "+RecoverEPJTasksTask.RECOVERABLES);
		}
		
		// The cast relies on RecoverEPJTasksTaskProvider having registered itself under this class
		// name, which yields a fresh instance on each call.
		RecoverEPJTasksTask recoverTask = (RecoverEPJTasksTask) providerMapper.getEPJTask(RecoverEPJTasksTask.class.getName());
		recoverTask.setRecoverableStatuses(statuses);
		recoverTask.setDsName(dsName);
		recoverTask.setShopGUID(shopGUID);

		return taskService.submit(recoverTask);
	}


	
}
