/*
 * Guice bindings the server offers its plugins: singleton configuration objects, a handler
 * collection, builders, MongoDB access, and the thread pool with a life cycle that ends it. It
 * also declares the "resource" class set and the "default" configuration set that plugins
 * contribute to.
 */
package com.epages.server;

import com.epages.configuration.file.EPagesJDirConfiguration;
import com.epages.executor.EPJExecutor;
import com.epages.server.config.EPagesJServerConfiguration;
import com.epages.server.handler.HandlerBuilder;
import com.epages.server.handler.HandlerCollector;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.mongodb.MongoClient;

import java.util.Set;

import javax.inject.Named;
import javax.inject.Singleton;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.Configuration;
import org.apache.commons.configuration.EnvironmentConfiguration;
import org.apache.commons.configuration.SystemConfiguration;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.component.LifeCycle;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.repository.support.MongoRepositoryFactory;
import org.springframework.data.repository.core.support.RepositoryFactorySupport;

/**
 * Binds what the server offers to its plugins.
 */
public class ServerModule extends AbstractModule {

	public static final String MONGODB_HOST = "mongodb.host";
	public static final String MONGODB_PORT = "mongodb.port";
	public static final String MONGODB_DATABASE = "mongodb.database";

	@Override
	protected void configure() {
		// Declaring both multibinders here lets the sets be injected even when no plugin adds to
		// them.
		Multibinder.newSetBinder(binder(), new TypeLiteral<Class<?>>() {
		}, Names.named("resource"));
		Multibinder.newSetBinder(binder(), Configuration.class, Names.named("default"));
		bind(EPagesJDirConfiguration.class).in(Scopes.SINGLETON);
		bind(EPagesJServerConfiguration.class).in(Scopes.SINGLETON);
		// As a singleton, every injection point gets the one collection the server runs.
		bind(HandlerCollection.class).to(ContextHandlerCollection.class).in(Scopes.SINGLETON);
		bind(HandlerBuilder.class);
		bind(HandlerCollector.class);
	}

	@Provides
	@Singleton
	Configuration getConfiguration(@Named("default") Set<Configuration> defaults) {
		// CompositeConfiguration answers from the first configuration that has a key, so system
		// properties win over environment variables, and both win over the plugins' defaults; e.g.
		// -Depagesj.port=9090 overrides a default file's epagesj.port.
		CompositeConfiguration config = new CompositeConfiguration();
		config.addConfiguration(new SystemConfiguration());
		config.addConfiguration(new EnvironmentConfiguration());
		for (Configuration defaultConfig : defaults) {
			config.addConfiguration(defaultConfig);
		}
		return config;
	}

	@Provides
	@Singleton
	MongoOperations getMongoOperations(Configuration config) {
		// Falls back to a local MongoDB on port 27017 and the database epagesj.
		MongoClient client = new MongoClient(config.getString(MONGODB_HOST, "127.0.0.1"), config.getInt(MONGODB_PORT, 27017));
		return new MongoTemplate(client, config.getString(MONGODB_DATABASE, "epagesj"));
	}

	@Provides
	@Singleton
	RepositoryFactorySupport getRepositoryFactory(MongoOperations mongoOps) {
		return new MongoRepositoryFactory(mongoOps);
	}

	@Provides
	@Singleton
	EPJExecutor getExecutor() {
		// One core thread per available processor.
		return new EPJExecutor(Runtime.getRuntime().availableProcessors());
	}

	@Provides
	@Singleton
	@Named("executor")
	LifeCycle getExecutorLifeCycle(final EPJExecutor executor) {
		return new AbstractLifeCycle() {
			@Override
			protected void doStop() {
				// Stopping interrupts running tasks and drops queued ones; starting adds nothing.
				executor.shutdownNow();
			}
		};
	}
}
