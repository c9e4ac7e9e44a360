/*
 * Wires the task module into Guice. It registers the task, recovery-task and queue REST resources,
 * binds the service, executor, DAO and repository implementations, and loads the module's default
 * configuration. Most bindings are singletons. The TaskRepository is not bound directly;
 * getTaskRepo builds it once from the Spring Data factory.
 */
package com.epages.task.internal;

import com.epages.plugin.AbstractPlugin;
import com.epages.task.api.Rescheduler;
import com.epages.task.api.TaskDao;
import com.epages.task.api.TaskExecutorConfiguration;
import com.epages.task.api.TaskService;
import com.google.inject.Provides;
import com.google.inject.Scopes;

import javax.inject.Singleton;

import org.springframework.data.repository.core.support.RepositoryFactorySupport;

public final class TaskPlugin extends AbstractPlugin {

    @Override
    protected void configure() {
        bindToJaxRs(TaskResource.class);
        bindToJaxRs(RecoveryTaskResource.class);
        bindToJaxRs(QueueResource.class);
        bind(RecoveryTaskService.class).to(RecoveryTaskServiceImpl.class).in(Scopes.SINGLETON);
        bind(RecoverEPJTasksTaskProvider.class).asEagerSingleton();
        bind(TaskService.class).to(TaskServiceImpl.class).in(Scopes.SINGLETON);
        bind(TaskExecutorConfiguration.class).to(TaskExecutorConfigurationImpl.class).in(Scopes.SINGLETON);
        bind(TaskExecutor.class).in(Scopes.SINGLETON);
        bind(TaskMongoDao.class).in(Scopes.SINGLETON);
        // TaskMongoDao is a singleton on the line above, so TaskDao requests resolve to that same
        // shared instance.
        bind(TaskDao.class).to(TaskMongoDao.class).in(Scopes.SINGLETON);
        bind(EpjTaskProviderMapper.class).in(Scopes.SINGLETON);
        // Unlike its neighbours, this binding gives no scope; TaskServiceImpl asks its Provider
        // for a Rescheduler once per task.
        bind(Rescheduler.class).to(DelayableLimitedRescheduler.class);
        bind(TaskRepositoryCustom.class).to(TaskRepositoryImpl.class);
        bindToDefaultConfig("conf/task.conf");
    }

    @Provides
    @Singleton
    public TaskRepository getTaskRepo(RepositoryFactorySupport factory, TaskRepositoryCustom custom) {
        // Spring Data builds a proxy that answers CrudRepository and derived methods itself and
        // forwards TaskRepositoryCustom methods to the injected custom implementation.
        return factory.getRepository(TaskRepository.class, custom);
    }

}
