/*
 * Exposes a read-only REST endpoint at /task/{taskId}. It looks the task up through TaskService
 * and returns it as JSON or XML.
 */
package com.epages.task.internal;

import com.epages.task.api.Task;
import com.epages.task.api.TaskService;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path(TaskResource.TASK_PATH)
public class TaskResource {

    public static final String TASK_PATH = "/task";

    private final TaskService taskService;

    @Inject
    public TaskResource(TaskService taskService) {
        this.taskService = taskService;
    }


    @GET
    @Path("{taskId}")
    @Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
    public Response getTask(@PathParam("taskId") String taskId) {
        Task task = taskService.getTask(taskId);
        // A missing task yields a 404 carrying an Error entity with the status and a message,
        // rather than an empty 200.
        if (task == null) {
            return Response.status(Response.Status.NOT_FOUND).entity(new com.epages.ws.rs.ext.Error(Response.Status.NOT_FOUND, "task not found")).build();
        } else {
            return Response.ok(task).build();
        }
    }


}
