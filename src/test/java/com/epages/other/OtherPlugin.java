/*
 * A test plugin that binds an HTTP resource for submitting tasks and registers its task type with
 * the provider mapper. A POST to other turns its query into the task's data and submits or
 * schedules the task, which then drives the reporter from that data so tests can reach the
 * completed, error and rejected ends.
 */
package com.epages.other;

import com.epages.plugin.AbstractPlugin;
import com.epages.task.api.AbstractBaseEPJTask;
import com.epages.task.api.Task;
import com.epages.task.api.TaskService;
import com.epages.task.internal.EpjTaskProviderMapper;
import com.epages.task.internal.FailureCause;
import com.epages.task.internal.StepReport;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

/**
 * Another plugin, as it uses the task service: its resource submits an {@link OtherTask} with the query's parameters as data.
 */
public class OtherPlugin extends AbstractPlugin {

	@Override
	protected void configure() {
		bindToJaxRs(OtherResource.class);
		// Eager, so the constructor runs and the mapping exists as soon as the injector is built.
		bind(Registration.class).asEagerSingleton();
	}

	public static class Registration {
		@Inject
		public Registration(EpjTaskProviderMapper mapper) {
			// The key equals getType of OtherTask, so tasks read back by type get a fresh
			// OtherTask.
			mapper.put(OtherTask.class.getName(), OtherTask::new);
		}
	}

	@Path("other")
	public static class OtherResource {
		private final TaskService taskService;

		@Inject
		public OtherResource(TaskService taskService) {
			this.taskService = taskService;
		}

		@POST
		public String submit(@QueryParam("delay") int delay, @Context UriInfo uriInfo) {
			OtherTask epjTask = new OtherTask();
			Map<String, String> data = new HashMap<>();
			// Only the first value of each query parameter is kept, and delay itself also lands in
			// the data.
			uriInfo.getQueryParameters().forEach((key, values) -> data.put(key, values.get(0)));
			epjTask.setData(data);
			// A missing or non-positive delay submits at once; delay=1500 schedules the task 1500
			// ms later. The task id is the response body.
			Task task = delay > 0 ? taskService.schedule(epjTask, delay, TimeUnit.MILLISECONDS) : taskService.submit(epjTask);
			return task.getId();
		}
	}

	/**
	 * Reports the steps its data asks for ("steps" completed, "failures" failed), then fails if "fail" is set;
	 * it is not in synchro while "synchro" is false.
	 */
	public static class OtherTask extends AbstractBaseEPJTask {
		@Override
		public boolean isInSynchro() {
			return !"false".equals(getData().get("synchro"));
		}

		@Override
		public Void call() {
			for (int i = 0; i < Integer.parseInt(getData().getOrDefault("steps", "0")); i++) {
				getReporter().add(new StepReport());
			}
			for (int i = 0; i < Integer.parseInt(getData().getOrDefault("failures", "0")); i++) {
				// Each failed step is checked against the reporter's limit right away, so
				// failures=100 can stop the loop with TooManyErrorsException.
				getReporter().add(new StepReport(new FailureCause(new IllegalStateException("step " + i), "shop", i)));
				getReporter().throwIfMaxErrors();
			}
			// The report comes before the fail check, so a failing task keeps it: steps=3,
			// failures=1 and fail=boom report 4 completed and 1 failure, then throw boom.
			getReporter().report();
			if (getData().containsKey("fail")) {
				throw new IllegalStateException(getData().get("fail"));
			}
			return null;
		}
	}
}
