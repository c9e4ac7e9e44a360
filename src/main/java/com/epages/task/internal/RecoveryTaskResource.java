/*
 * Accepts POST on queue/recovery to start a recovery run and answers with the created task as an
 * accepted response.
 */
package com.epages.task.internal;

import com.epages.task.api.Task;
import com.epages.task.api.TaskStatus;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("queue/recovery")
public class RecoveryTaskResource {
	private final RecoveryTaskService service;
	
	@Inject
	public RecoveryTaskResource(RecoveryTaskService service) {
		this.service = service;
	}
	
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	public Response recovery(
			@QueryParam("status") List<TaskStatus> statuses, 
			@QueryParam("dsName") String dsName, 
			@QueryParam("shopGUID") String shopGUID) 
	{	
		Task task = service.submitRecoveryTask(statuses, dsName, shopGUID);
		return new TaskResourceResponseBuilder(task).accepted();
	}

}
