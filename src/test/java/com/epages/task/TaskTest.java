/*
 * Drives the task service end to end through the OtherPlugin resource and through rows inserted
 * straight into MongoDB: fetching a task as JSON and XML, listing the queue, cancelling a shop's
 * waiting tasks, recovery on request and at start, and the end state of each kind of task. Each
 * test gets a fresh server that is not yet started, so rows and settings can be put in place
 * first.
 */
package com.epages.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.epages.other.OtherPlugin.OtherTask;
import com.epages.server.TestServer;
import com.epages.task.internal.RecoverEPJTasksTaskProvider;
import com.fasterxml.jackson.databind.JsonNode;
import com.mongodb.MongoClient;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import org.bson.Document;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TaskTest {

	private TestServer server;

	@Before
	public void setUp() throws Exception {
		server = new TestServer();
	}

	@After
	public void tearDown() throws Exception {
		server.close();
	}

	private String submit(String query) throws Exception {
		// No body is sent, so the query alone carries the data; the answer text is the new task
		// id.
		TestServer.Answer answer = server.request("POST", "/other?" + query, null, null, null);
		assertEquals(200, answer.status);
		return answer.text();
	}

	private String insert(String status, String dsName) {
		try (MongoClient client = new MongoClient("127.0.0.1", server.mongoPort)) {
			// Statuses are stored capitalized, as in Pending, while the API answers them in lower
			// case.
			Document task = new Document("type", OtherTask.class.getName()).append("status", status)
					.append("data", new Document("datasourceName", dsName));
			client.getDatabase("epagesj").getCollection("tasks").insertOne(task);
			// The generated ObjectId in hex is the id the task resource takes.
			return task.getObjectId("_id").toHexString();
		}
	}

	@Test
	public void getsTaskAsJsonAndXml() throws Exception {
		server.start();
		String id = submit("datasourceName=ds1&steps=2");
		JsonNode task = server.awaitTask(id, "completed");
		assertEquals("completed", task.get("state").asText());
		assertTrue(task.get("link").get("href").asText().endsWith("/task/" + id));
		assertEquals(OtherTask.class.getName(), task.get("type").asText());
		assertEquals("ds1", task.get("data").get("datasourceName").asText());
		// steps=2 reports two completed steps.
		assertEquals(2, task.get("report").get("completed").asInt());
		assertTrue(task.hasNonNull("createdOn") && task.hasNonNull("startedAt") && task.hasNonNull("completedAt"));

		String xml = server.request("GET", "/task/" + id, null, null, "application/xml").text();
		// The XML form holds the state element and a link attribute ending in the task path.
		assertTrue(xml, xml.contains("<state>completed</state>") && xml.contains("/task/" + id + "\""));
	}

	@Test
	public void listsPendingTasksOnly() throws Exception {
		server.start();
		String id = insert("Pending", "ds1");
		insert("Error", "ds1");
		JsonNode tasks = server.get("/queue").json().get("tasks");
		assertEquals(1, tasks.size());
		assertEquals(id, tasks.get(0).get("id").asText());

		TestServer.Answer other = server.get("/queue?status=Error");
		// Only Pending may be listed; any other status answers 501 with an HTML hint.
		assertEquals(501, other.status);
		assertTrue(other.text().contains("Only <b>status=Pending</b> is currently supported."));
	}

	@Test
	public void cancelsTheWaitingTasksOfAShop() throws Exception {
		server.start();
		// A 1500 ms delay keeps the three tasks waiting while the DELETE runs; resourceGUID and
		// resourceIds both tie a task to shopC, so 2 are cancelled and the shopX task completes.
		String byGUID = submit("delay=1500&datasourceName=dsC&resourceGUID=shopC");
		String byIds = submit("delay=1500&datasourceName=dsC&resourceIds=shopC");
		String otherShop = submit("delay=1500&datasourceName=dsC&resourceGUID=shopX");

		assertEquals("Cancelling 2 tasks", server.request("DELETE", "/queue?dsName=dsC&shopGUID=shopC", null, null, null).text());
		JsonNode cancelled = server.awaitTask(byGUID, "cancelled", "completed");
		assertEquals("cancelled", cancelled.get("state").asText());
		// The cancelled task still records why it did not run.
		assertTrue(cancelled.get("error").asText().contains("Task status was Cancelling, will not execute."));
		assertEquals("cancelled", server.awaitTask(byIds, "cancelled", "completed").get("state").asText());
		assertEquals("completed", server.awaitTask(otherShop, "cancelled", "completed").get("state").asText());
	}

	@Test
	public void recoversTheTasksOfTheGivenStatusesAndDataSource() throws Exception {
		server.start();
		String interrupted = insert("Interrupted", "dsR");
		String rejected = insert("Rejected", "dsR");
		String otherDs = insert("Interrupted", "dsX");

		// Recovery is itself a task: it answers 202 with its id in the body and its task URL in
		// Location, and its data holds the requested status and data source.
		TestServer.Answer accepted = server.request("POST", "/queue/recovery?status=Interrupted&dsName=dsR", null, null, null);
		assertEquals(202, accepted.status);
		String id = accepted.json().get("id").asText();
		assertTrue(accepted.location.endsWith("/task/" + id));
		JsonNode recovery = server.awaitTask(id, "completed", "error");
		assertEquals("completed", recovery.get("state").asText());
		assertEquals("dsR", recovery.get("data").get("dsName").asText());
		assertEquals("Interrupted", recovery.get("data").get("status").asText());

		assertEquals("completed", server.awaitTask(interrupted, "completed").get("state").asText());
		// Only the Interrupted task of dsR runs; the Rejected one and the one of dsX keep their
		// states.
		assertEquals("rejected", server.get("/task/" + rejected).json().get("state").asText());
		assertEquals("interrupted", server.get("/task/" + otherDs).json().get("state").asText());

		// Completed as the status to recover answers 500.
		assertEquals(500, server.request("POST", "/queue/recovery?status=Completed", null, null, null).status);
	}

	@Test
	public void recoversAtStartAfterTheDelay() throws Exception {
		String pending = insert("Pending", "dsS");
		// Delay 0 turns recovery at start on, and the Pending row inserted before start gets
		// completed.
		server.set("Task.recovererDelayInMillis", "0").start();
		assertEquals("completed", server.awaitTask(pending, "completed").get("state").asText());
	}

	@Test
	public void negativeDelayDisablesTheRecoveryAtStart() throws Exception {
		String pending = insert("Pending", "dsS");
		ListAppender<ILoggingEvent> log = TestServer.logOf(RecoverEPJTasksTaskProvider.class);
		server.start();
		assertTrue(log.list.stream().anyMatch(e -> e.getFormattedMessage().equals("Tasks Recoverer is disabled")));
		// Waits 300 ms to show that the Pending row is left alone with the default delay of -1.
		Thread.sleep(300);
		assertEquals("pending", server.get("/task/" + pending).json().get("state").asText());
	}

	@Test
	public void lifecycleEndsEachTaskInItsStatus() throws Exception {
		server.start();
		// steps=3 and failures=1 give 4 completed and 1 failure, then fail=boom throws and the
		// state becomes error.
		String failing = submit("fail=boom&steps=3&failures=1");
		// Never in synchro, so it is rescheduled every 100 ms until both allowed reschedules are
		// used; the third attempt throws RejectedExecutionException and the state becomes
		// rejected.
		String unsynchronized = submit("synchro=false");
		String tooManyErrors = submit("failures=100");
		// The two tasks share data source and resourceGUID and differ in replicationToken; the
		// earlier one completes after 200 ms while the other still waits 5000 ms, and its
		// reducedBy must equal the id of the later one.
		String reduced = submit("delay=200&datasourceName=dsD&resourceGUID=g&replicationToken=1");
		String reducer = submit("delay=5000&datasourceName=dsD&resourceGUID=g&replicationToken=2");

		JsonNode error = server.awaitTask(failing, "error");
		assertEquals("error", error.get("state").asText());
		assertTrue(error.get("error").asText().contains("IllegalStateException: boom"));
		assertEquals(4, error.get("report").get("completed").asInt());
		assertEquals(1, error.get("report").get("failures").asInt());

		JsonNode rejected = server.awaitTask(unsynchronized, "rejected");
		assertEquals("rejected", rejected.get("state").asText());
		assertTrue(rejected.get("error").asText().contains("RejectedExecutionException"));

		JsonNode stopped = server.awaitTask(tooManyErrors, "error");
		assertTrue(stopped.get("error").asText().contains("TooManyErrorsException: Reached 100 failed steps."));

		JsonNode completed = server.awaitTask(reduced, "completed");
		assertEquals(reducer, completed.get("reducedBy").asText());
	}
}
