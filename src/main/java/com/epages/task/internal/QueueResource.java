/*
 * Exposes the task queue under the queue path: DELETE cancels matching tasks through TaskService,
 * and GET lists the tasks of one status, currently only Pending.
 */
package com.epages.task.internal;

import com.epages.task.api.Task;
import com.epages.task.api.TaskList;
import com.epages.task.api.TaskService;
import com.epages.task.api.TaskStatus;

import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Path(QueueResource.QUEUE_PATH)
public class QueueResource {
	public static final String QUEUE_PATH="queue";

	private final TaskService taskService;

	@Inject
	public QueueResource(TaskService taskService) {
		this.taskService=taskService;
	}
	
	@DELETE
	public Response cancel(@QueryParam("dsName")String dsName, @QueryParam("shopGUID")String shopGUID) {
		int num = taskService.cancel(dsName,shopGUID);
		return Response.ok(String.format("Cancelling %s tasks", num)).build();
	}
	
	@GET
	@Produces({MediaType.APPLICATION_JSON, MediaType.TEXT_HTML})
	public Response getTasksByStatus(@QueryParam("status") @DefaultValue("Pending") TaskStatus status) {
		// Any status other than Pending gets a 501 response with a small HTML body and no service
		// call.
		if (status != TaskStatus.Pending){
			return Response
					.status(Status.NOT_IMPLEMENTED)
					.entity("<h1> HTTP 501</h1><hr><p> <b>Reason:</b> <p>Only <b>status=Pending</b> is currently supported.<hr>")
					.build();
		}
		
		List<Task> pendingTasks = taskService.getTasksByStatus(status);
		return Response.ok(new TaskList(pendingTasks)).build();
	}
}
