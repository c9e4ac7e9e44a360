package com.epages.executor;

import java.util.concurrent.ScheduledThreadPoolExecutor;

/**
 * The scheduled thread pool of the server.
 */
public class EPJExecutor extends ScheduledThreadPoolExecutor {

	public EPJExecutor(int corePoolSize) {
		super(corePoolSize);
	}
}
