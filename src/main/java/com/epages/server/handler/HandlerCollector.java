/*
 * Builds a handler array in order: withHandlers appends the handlers of an existing array and
 * ignores null, and addFirst puts one handler before those already added.
 */
package com.epages.server.handler;

import com.epages.commons.builder.IBuilder;

import java.util.Arrays;
import java.util.LinkedList;

import org.eclipse.jetty.server.Handler;

/**
 * Collects the handlers of a handler collection in their order.
 */
public class HandlerCollector implements IBuilder<Handler[]> {

	private final LinkedList<Handler> handlers = new LinkedList<>();

	public HandlerCollector withHandlers(Handler[] handlers) {
		if (handlers != null) {
			this.handlers.addAll(Arrays.asList(handlers));
		}
		return this;
	}

	public HandlerCollector addFirst(Handler handler) {
		handlers.addFirst(handler);
		return this;
	}

	@Override
	public Handler[] build() {
		// E.g. withHandlers([a, b]) then addFirst(c) yields [c, a, b].
		return handlers.toArray(new Handler[0]);
	}
}
