/*
 * Spring Data repository for Task documents keyed by String id; findByStatus is a query derived
 * from its method name.
 */
package com.epages.task.internal;

import com.epages.task.api.Task;
import com.epages.task.api.TaskStatus;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

public interface TaskRepository extends CrudRepository<Task, String>, TaskRepositoryCustom {
    List<Task> findByStatus(TaskStatus status);
}
