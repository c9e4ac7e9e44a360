/*
 * Runs the Mongo queries on the "tasks" collection that Spring Data cannot derive. One is a bulk
 * switch of open tasks to Cancelling, filtered by datasource and shop. The other looks up a newer
 * task that duplicates a given one. Keys prefixed with "data." address fields inside each task's
 * nested data map. On injection it also ensures a TTL index on completedAt.
 */
package com.epages.task.internal;

import com.epages.task.api.Task;
import com.epages.task.api.TaskExecutorConfiguration;
import com.epages.task.api.TaskStatus;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class TaskRepositoryImpl implements TaskRepositoryCustom {

    private static final String TASK_ID = "_id";
    private static final String DATA_FIELD = "data.";
    private static final String REPLICATION_TOKEN_FIELD = "replicationToken";
    private static final String REPLICATION_TOKEN_KEY = DATA_FIELD + REPLICATION_TOKEN_FIELD; //data.replicationToken
    private static final String RESOURCE_IDS_FIELD = "resourceIds";
    private static final String RESOURCE_IDS_KEY = DATA_FIELD + RESOURCE_IDS_FIELD; //data.resourceIds
    private static final String RESOURCE_GUID_FIELD = "resourceGUID";
    private static final String RESOURCE_GUID_KEY = DATA_FIELD + RESOURCE_GUID_FIELD; //data.resourceGUID
    private static final String DATASOURCE_FIELD = "datasourceName";
    private static final String DATASOURCE_KEY = DATA_FIELD + DATASOURCE_FIELD; //data.datasourceName
    public static final String TASK_TYPE_FIELD = "type";
    public static final String COLLECTION_NAME = "tasks";
    public static final String COMPLETED_AT_FIELD = "completedAt";
    public static final String TASK_STATUS_FIELD = "status";

    /**
     * Shared by every cancel call; it sets only the status field and leaves the rest of each
     * matched document unchanged.
     */
    private static final Update UPDATE_STATUS_TO_CANCELLING = Update.update(TASK_STATUS_FIELD, TaskStatus.Cancelling.name());

    private final MongoOperations mongoOps;

    @Inject
    public TaskRepositoryImpl(MongoOperations mongoOps) {
        this.mongoOps = mongoOps;
    }

    /**
     * Guice calls this injected method after the constructor. MongoDB then deletes a task once
     * completedAt plus getMaxLifeInSecs seconds has passed; documents without a date in
     * completedAt never expire.
     */
    @Inject
    public void initTTL(TaskExecutorConfiguration config) {
        DBObject keys = BasicDBObjectBuilder.start(COMPLETED_AT_FIELD, 1).get();
        DBObject optionsIN = BasicDBObjectBuilder.start("expireAfterSeconds", config.getMaxLifeInSecs()).get();
        DBCollection c = mongoOps.getCollection(COLLECTION_NAME);
        c.createIndex(keys, optionsIN);
    }

    @Override
    public int cancel(String dsName, String shopGUID) {
        // Only tasks in these four statuses are switched; tasks in any other status are left
        // untouched.
        Criteria criteria = Criteria.where(TASK_STATUS_FIELD).in(
            TaskStatus.Unscheduled.name(),
            TaskStatus.Pending.name(),
            TaskStatus.Recovering.name(),
            TaskStatus.Delayed.name()
        );

        List<Criteria> optionals = new ArrayList<Criteria>(2);

        // A blank or null filter is dropped rather than matched, so cancel(null, null) switches
        // every task in the four statuses to Cancelling.
        if (!StringUtils.isBlank(dsName)) {
            optionals.add(Criteria.where(DATASOURCE_KEY).is(dsName));
        }
        if (!StringUtils.isBlank(shopGUID)) {
            // The shop may be recorded in either data.resourceIds or data.resourceGUID, so a match
            // on either field is enough.
            optionals.add(new Criteria().orOperator(
                Criteria.where(RESOURCE_IDS_KEY).is(shopGUID),
                Criteria.where(RESOURCE_GUID_KEY).is(shopGUID)
            ));
        }

        // When both filters are given, both must hold. For example, dsName "Store" and shopGUID
        // "abc" match a Pending task only if data.datasourceName is "Store" and one of the two
        // resource fields is "abc".
        if (!optionals.isEmpty()) {
            criteria.andOperator(optionals.toArray(new Criteria[optionals.size()]));
        }

        // Returns the number of documents the update reported as affected, which is 0 when nothing
        // matched.
        return mongoOps.updateMulti(Query.query(criteria), UPDATE_STATUS_TO_CANCELLING, COLLECTION_NAME).getN();
    }

    @Override
    public Task findFirstUnscheduledDuplicateTask(Task task) {
        List<Criteria> whereCriterias = new ArrayList<Criteria>();

        Criteria typeEquals = Criteria.where(TASK_TYPE_FIELD).is(task.getType());
        whereCriterias.add(typeEquals);

        // The task's id must be a valid ObjectId hex string, or new ObjectId throws
        // IllegalArgumentException. Only tasks with a greater ObjectId qualify.
        Criteria idGreaterThanMe = Criteria.where(TASK_ID).gt(new ObjectId(task.getId()));
        Criteria statusUnscheduled = Criteria.where(TASK_STATUS_FIELD).is(TaskStatus.Unscheduled.name());
        Criteria statusPending = Criteria.where(TASK_STATUS_FIELD).is(TaskStatus.Pending.name());
        Criteria statusEquals = new Criteria().orOperator(statusPending, statusUnscheduled);
        whereCriterias.add(statusEquals);

        // Without data, only type, status and id order constrain the match. In MongoDB, equality
        // against a null value also matches documents that lack the field.
        if (task.getData() != null) {
            Criteria datasourceEquals = Criteria.where(DATASOURCE_KEY).is(task.getData().get(DATASOURCE_FIELD));
            Criteria guidEquals =Criteria.where(RESOURCE_GUID_KEY).is(task.getData().get(RESOURCE_GUID_FIELD));
            Criteria resourceIdsEquals = Criteria.where(RESOURCE_IDS_KEY).is(task.getData().get(RESOURCE_IDS_FIELD));
            // The candidate must carry a strictly larger replicationToken than this task, not
            // merely an equal one.
            Criteria replicationTokenGreaterThan = Criteria.where(REPLICATION_TOKEN_KEY).gt(task.getData().get(REPLICATION_TOKEN_FIELD));
            Criteria dataEquals = datasourceEquals.andOperator(guidEquals, resourceIdsEquals, replicationTokenGreaterThan);
            whereCriterias.add(dataEquals);
        }

        Criteria whereCriteria = idGreaterThanMe.andOperator(whereCriterias.toArray(new Criteria[0]));

        // With limit 1 and no sort, the task returned is the first match in the server's natural
        // order; null is returned when there is none.
        Query query = Query.query(whereCriteria).limit(1);

        List<Task> dupes = mongoOps.find(query, Task.class, COLLECTION_NAME);

        return dupes.isEmpty() ? null : dupes.get(0);
    }


}
