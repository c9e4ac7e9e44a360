/*
 * Starts the full server and checks that the built-in queue and task resources answer.
 */
package com.epages.server;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import org.junit.Test;

public class EPagesJServerTest {

	@Test
	public void startsWithBothPluginsAndServesQueueAndTask() throws Exception {
		try (TestServer server = new TestServer().start()) {
			TestServer.Answer queue = server.get("/queue");
			assertEquals(200, queue.status);
			assertEquals(0, queue.json().get("tasks").size());

			// An unknown 24-hex-digit id answers 404 with a JSON body carrying status and message.
			TestServer.Answer task = server.get("/task/000000000000000000000000");
			assertEquals(404, task.status);
			JsonNode error = task.json();
			assertEquals(404, error.get("status").asInt());
			assertEquals("task not found", error.get("message").asText());
		}
	}
}
