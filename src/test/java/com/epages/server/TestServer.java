/*
 * Each instance makes a temporary folder with shared and webroot, binds an in-memory MongoDB and
 * records the server settings as system properties; start then boots the server from those
 * properties. Requests go over HTTP to the chosen port and come back as Answer, and close stops
 * both servers and clears the recorded properties. The task settings turn recovery at start off,
 * keep reschedules short and allow at most two.
 */
package com.epages.server;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.slf4j.LoggerFactory;

/**
 * The server as its main class starts it, on free ports, with MongoDB in process and its folders in a temporary directory.
 */
public final class TestServer implements AutoCloseable {

	public final Path dir;
	/**
	 * In-memory MongoDB, bound in the constructor; tests reach it on mongoPort.
	 */
	public final MongoServer mongo = new MongoServer(new MemoryBackend());
	public final int mongoPort;
	/**
	 * Keeps every key passed to set, so close can clear exactly those system properties.
	 */
	private final Map<String, String> properties = new LinkedHashMap<>();
	private Server server;

	public TestServer() throws IOException {
		dir = Files.createTempDirectory("epagesj");
		Files.createDirectories(dir.resolve("shared"));
		Files.createDirectories(dir.resolve("webroot"));
		mongoPort = mongo.bind().getPort();
		set("epagesj.host", "127.0.0.1");
		set("epagesj.port", String.valueOf(freePort()));
		set("epagesj.root", dir.toString());
		set("mongodb.port", String.valueOf(mongoPort));
		set("EPAGES_SHARED", dir.resolve("shared").toString());
		set("EPAGES_WEBROOT", dir.resolve("webroot").toString());
		set("com.epages.plugin.folder", dir.resolve("plugins").toString());
		set("Task.recovererDelayInMillis", "-1");
		set("Task.rescheduleDelayInMillis", "100");
		set("Task.maxNumReschedules", "2");
	}

	/**
	 * Tests call this before start, as recoversAtStartAfterTheDelay does to replace -1 with 0.
	 */
	public TestServer set(String key, String value) {
		properties.put(key, value);
		System.setProperty(key, value);
		return this;
	}

	public TestServer start() throws Exception {
		server = EPagesJServer.start();
		return this;
	}

	@Override
	public void close() throws Exception {
		// Null when start was never called.
		if (server != null) {
			server.stop();
		}
		mongo.shutdownNow();
		properties.keySet().forEach(System::clearProperty);
	}

	public Answer request(String method, String path, String contentType, byte[] body, String accept) throws IOException {
		// The port is the one picked in the constructor, read back from the recorded properties.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + properties.get("epagesj.port") + path).openConnection();
		c.setRequestMethod(method);
		if (accept != null) {
			c.setRequestProperty("Accept", accept);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		int status = c.getResponseCode();
		// From 400 up the body comes from the error stream, which can be null; that case gives an
		// empty body.
		try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
			return new Answer(status, in != null ? IOUtils.toByteArray(in) : new byte[0], c.getHeaderField("Location"));
		}
	}

	public Answer get(String path) throws IOException {
		return request("GET", path, null, null, "application/json");
	}

	public JsonNode awaitTask(String id, String... states) throws Exception {
		// Polls every 50 ms for at most 10 s and returns the last answer even when no state
		// matched, so callers assert the state themselves.
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
			JsonNode task = get("/task/" + id).json();
			if (Arrays.asList(states).contains(task.path("state").asText()) || System.currentTimeMillis() > end) {
				return task;
			}
		}
	}

	public static ListAppender<ILoggingEvent> logOf(Class<?> type) {
		ListAppender<ILoggingEvent> appender = new ListAppender<>();
		// The appender keeps events in memory for the test to read through its list.
		appender.start();
		((Logger) LoggerFactory.getLogger(type)).addAppender(appender);
		return appender;
	}

	private static int freePort() throws IOException {
		// Port 0 lets the system pick a free port, which is released again for the server to bind.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	public static final class Answer {
		public final int status;
		public final byte[] body;
		public final String location;

		Answer(int status, byte[] body, String location) {
			this.status = status;
			this.body = body;
			this.location = location;
		}

		public String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		public JsonNode json() throws IOException {
			return new ObjectMapper().readTree(body);
		}
	}
}
