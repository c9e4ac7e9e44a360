/*
 * Starts the server. It gathers the plugins' Guice modules, adds the server module and RESTEasy's
 * request scope, and creates the injector in production stage. Each class in the named "resource"
 * set is registered with a RESTEasy deployment, which takes its instances from the injector's
 * providers. A dispatcher servlet serves the deployment at the root. That context joins the shared
 * handler collection, and a Jetty server on the configured host and port runs it along with the
 * executor's life cycle.
 */
package com.epages.server;

import com.epages.plugin.PluginServiceLoader;
import com.epages.server.config.EPagesJServerConfiguration;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.Stage;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.util.component.LifeCycle;
import org.jboss.resteasy.plugins.guice.GuiceResourceFactory;
import org.jboss.resteasy.plugins.guice.ext.RequestScopeModule;
import org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher;
import org.jboss.resteasy.spi.ResteasyDeployment;

/**
 * Starts the back end: the plugins, their JAX-RS resources and the HTTP server.
 */
public final class EPagesJServer {

	private EPagesJServer() {
	}

	public static void main(String[] args) throws Exception {
		// join blocks until the server stops, which keeps main running.
		start().join();
	}

	public static Server start() throws Exception {
		List<Module> modules = PluginServiceLoader.getModules();
		// getModules must return a modifiable list, since the server's modules are added to it.
		modules.add(new ServerModule());
		modules.add(new RequestScopeModule());
		Injector injector = Guice.createInjector(Stage.PRODUCTION, modules);

		ResteasyDeployment deployment = new ResteasyDeployment();
		deployment.start();
		for (Class<?> resource : injector.getInstance(Key.get(new TypeLiteral<Set<Class<?>>>() {
		}, Names.named("resource")))) {
			deployment.getRegistry().addResourceFactory(new GuiceResourceFactory(injector.getProvider(resource), resource));
		}
		ServletContextHandler context = new ServletContextHandler();
		context.setContextPath("/");
		// HttpServletDispatcher finds the deployment under this attribute name.
		context.setAttribute(ResteasyDeployment.class.getName(), deployment);
		context.addServlet(HttpServletDispatcher.class, "/*");
		HandlerCollection handlers = injector.getInstance(HandlerCollection.class);
		handlers.addHandler(context);

		EPagesJServerConfiguration config = injector.getInstance(EPagesJServerConfiguration.class);
		Server server = new Server(new InetSocketAddress(config.getHost(), config.getPort()));
		server.setHandler(handlers);
		// As a managed bean the executor's life cycle stops with the server, which shuts the pool
		// down.
		server.addManaged(injector.getInstance(Key.get(LifeCycle.class, Names.named("executor"))));
		server.start();
		return server;
	}
}
