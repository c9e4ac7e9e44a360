/*
 * Runs as an EPJTask itself and brings earlier tasks back to work. It asks TaskService for stored
 * tasks in the chosen statuses, optionally narrowed by dsName and shopGUID, attaches a fresh
 * EPJTask to each one through the provider mapper, and hands them to recoverAll.
 */
package com.epages.task.internal;

import com.epages.task.api.AbstractBaseEPJTask;
import com.epages.task.api.EPJTask;
import com.epages.task.api.Task;
import com.epages.task.api.TaskService;
import com.epages.task.api.TaskStatus;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecoverEPJTasksTask extends AbstractBaseEPJTask {
	private static final Logger log=LoggerFactory.getLogger(RecoverEPJTasksTask.class);
	
	/**
	 * Default set of statuses a recovery may pick up; RecoveryTaskServiceImpl refuses any status
	 * outside it.
	 */
	public final static List<TaskStatus> RECOVERABLES=Arrays.asList(TaskStatus.Pending, TaskStatus.Unscheduled, TaskStatus.Delayed, TaskStatus.Rejected, TaskStatus.Interrupted);
	
	private TaskService taskService;
	private EpjTaskProviderMapper providerMapper;
	private List<TaskStatus> recoverableStatuses;
	private String dsName;
	private String shopGUID;
	
	public void setTaskService(TaskService taskService) {
		this.taskService=taskService;
	}
	
	public void setProviderMapper(EpjTaskProviderMapper providerMapper) {
		this.providerMapper=providerMapper;
	}
	
	public List<TaskStatus> getRecoverableStatuses() {
		return recoverableStatuses;
	}

	public void setRecoverableStatuses(List<TaskStatus> recovables) {
		recoverableStatuses=recovables;
	}

	public String getDsName() {
		return dsName;
	}

	public void setDsName(String dsName) {
		this.dsName = dsName;
	}

	public String getShopGUID() {
		return shopGUID;
	}

	public void setShopGUID(String shopGUID) {
		this.shopGUID = shopGUID;
	}

	@Override
	public Void call() throws Exception {
		try {
			List<Task> tasks=recover();
			log.info("Recovering {} task(s)...", tasks.size());
			return null;
		} catch(Exception ex) {
			log.error(getDescription()+" failed", ex);
			// Logged and rethrown so that the wrapping Task catches the exception and stores
			// itself as Error.
			throw ex;
		}
	}
	
	private List<Task> recover() {
		
		// Its own class name is passed as the type to exclude, so that recovery tasks are left out
		// of the result.
		List<Task> tasks=taskService.prepareTasksForRescheduling(recoverableStatuses,this.getClass().getName(),dsName, shopGUID);
		fillEPJTasks(tasks);
		return taskService.recoverAll(tasks);
	}
	
	private void fillEPJTasks(List<Task> tasks) {
		for (Task task:tasks) {
			// The stored type is the key a provider was registered under. The new instance gets
			// the stored data before setEPJTask, because setEPJTask copies the EPJTask's data back
			// into the Task.
			EPJTask epjTask = providerMapper.getEPJTask(task.getType());
			if (epjTask!=null) {
				epjTask.setData(task.getData());
			}
			task.setEPJTask(epjTask);
		}
	}
	
	@Override
	public Map<String,String> getData() {
		Map<String,String> data=new HashMap<String,String>();
			data.put("dsName",dsName);
			data.put("shopGUID",shopGUID);
			StringBuilder builder=new StringBuilder();
			// Statuses are joined with spaces, e.g. [Pending, Delayed] gives "Pending Delayed";
			// with an empty list the status key is left out.
			for (TaskStatus status:recoverableStatuses) {
				builder.append(status.toString()).append(" ");
			}
			if (builder.length()>0) {
				data.put("status",builder.toString().trim());
			}
	
		return data;
	}
}
