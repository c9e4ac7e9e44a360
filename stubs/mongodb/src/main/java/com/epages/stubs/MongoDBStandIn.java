/*
 * Stand-in for MongoDB: starts mongo-java-server's memory backend on 127.0.0.1, on the port given as the
 * argument (27017 by default), until the process is ended. It keeps nothing on disk and ignores TTL indexes.
 */
package com.epages.stubs;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public final class MongoDBStandIn {

	private MongoDBStandIn() {
	}

	public static void main(String[] args) throws InterruptedException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 27017;
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", port);
		System.out.println("MongoDB stand-in listening on 127.0.0.1:" + port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
		Thread.currentThread().join();
	}
}
