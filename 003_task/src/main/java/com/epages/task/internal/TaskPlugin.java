package com.epages.task.internal;

import com.epages.configuration.EPJConfigProvider;
import com.epages.plugin.Plugin;
import com.epages.task.api.Rescheduler;
import com.epages.task.api.TaskDao;
import com.epages.task.api.TaskExecutorConfiguration;
import com.epages.task.api.TaskService;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import org.apache.commons.configuration.Configuration;

public final class TaskPlugin extends AbstractModule implements Plugin {
	@Override
	protected void configure() {
		Multibinder<Class<?>> resourceBinder = Multibinder.newSetBinder(
				binder(), new TypeLiteral<Class<?>>() {
				}, Names.named("resource"));
		resourceBinder.addBinding().toInstance(TaskResource.class);
		resourceBinder.addBinding().toInstance(QueueResource.class);

		bind(RecoverEPJTasksTask.class).asEagerSingleton();

		bind(TaskService.class).to(TaskServiceImpl.class).in(Scopes.SINGLETON);
		bind(TaskExecutorConfiguration.class).to(TaskExecutorConfigurationImpl.class).in(Scopes.SINGLETON);
		bind(TaskExecutor.class).in(Scopes.SINGLETON);
		bind(TaskMongoDao.class).in(Scopes.SINGLETON);
		bind(TaskDao.class).to(TaskMongoDao.class).in(Scopes.SINGLETON);
		bind(EpjTaskProviderMapper.class).in(Scopes.SINGLETON);
		bind(TaskBuilder.class).toProvider(TaskBuilderProvider.class);
		bind(Rescheduler.class).to(DelayableLimitedRescheduler.class);

		Multibinder<Configuration> configBinder = Multibinder.newSetBinder(binder(), Configuration.class,
				Names.named("default"));
		configBinder.addBinding().toProvider(ConfigFileProvider.class);

	}

	static class ConfigFileProvider extends EPJConfigProvider {
		@Override
		public Configuration get() {
			return getConfigURI("conf/task.conf");
		}
	}
}
