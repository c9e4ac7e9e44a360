/*
 * Builds a Jetty context that serves static files from a resource base under a context path. Both
 * values are set fluently before build.
 */
package com.epages.server.handler;

import com.epages.commons.builder.IBuilder;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.server.handler.ResourceHandler;

/**
 * Builds a context that serves the files below a resource base.
 */
public class HandlerBuilder implements IBuilder<Handler> {

	private String contextPath;
	private String resourceBase;

	public HandlerBuilder withContextPath(String contextPath) {
		this.contextPath = contextPath;
		return this;
	}

	public HandlerBuilder withResourceBase(String resourceBase) {
		this.resourceBase = resourceBase;
		return this;
	}

	@Override
	public Handler build() {
		ResourceHandler files = new ResourceHandler();
		ContextHandler context = new ContextHandler(contextPath);
		// The ResourceHandler has no base of its own, so it serves from the context's base; e.g.
		// context /static with base /var/www maps /static/a.css to /var/www/a.css. Each build
		// makes new handlers, so one builder can make several contexts.
		context.setResourceBase(resourceBase);
		context.setHandler(files);
		return context;
	}
}
