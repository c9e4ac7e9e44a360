/*
 * Builds a 202 Accepted response for a task. Both Location and Content-Location point at the
 * task's link, and the task itself is the body.
 */
package com.epages.task.internal;

import com.epages.task.api.Task;

import java.net.URI;

import javax.ws.rs.core.Response;

public class TaskResourceResponseBuilder {

    private final Task task;

    public TaskResourceResponseBuilder(Task task) {
        this.task = task;
    }

    public Response accepted() {
        Response.ResponseBuilder responseBuilder = Response.status(Response.Status.ACCEPTED);

        // URI.create throws IllegalArgumentException if the href is not a valid URI.
        final URI link = URI.create(task.getLink().getHref());
        responseBuilder.contentLocation(link);
        responseBuilder.entity(task).location(link);

        return responseBuilder.build();
    }
}
