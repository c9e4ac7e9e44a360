/*
 * Hand-written Mongo queries that the Spring Data factory mixes into TaskRepository.
 */
package com.epages.task.internal;

import com.epages.task.api.Task;

interface TaskRepositoryCustom {

    Task findFirstUnscheduledDuplicateTask(Task task);
    int cancel(String dsName, String shopGUID);

}
