/*
 * Keeps tasks in the MongoDB collection tasks through Spring Data's MongoOperations. The
 * constructor only configures a collection builder with a time-to-live index on completedAt. The
 * builder runs in doStart, and the object adds itself as a listener to the lifecycle named
 * executor. Bulk status changes combine a status filter with the optional data-source and resource
 * filters from ofShop. They match fields in the task's data map by dotted paths.
 */
package com.epages.task.internal;

import static org.springframework.data.mongodb.core.query.Criteria.where;
import static org.springframework.data.mongodb.core.query.Query.query;

import com.epages.commons.lifecycle.EPJLifeCycle;
import com.epages.mongodb.MongoDBCollectionBuilder;
import com.epages.task.api.Task;
import com.epages.task.api.TaskDao;
import com.epages.task.api.TaskExecutorConfiguration;
import com.epages.task.api.TaskStatus;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.WriteResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang.StringUtils;
import org.bson.types.ObjectId;
import org.eclipse.jetty.util.component.LifeCycle;
import org.springframework.data.mongodb.core.FindAndModifyOptions;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;

public class TaskMongoDao extends EPJLifeCycle implements TaskDao {
	private static final String TASK_ID = "_id";

	private static final String DATA_FIELD = "data.";
	private static final String REPLICATION_TOKEN_FIELD = "replicationToken";

	private static final String REPLICATION_TOKEN_KEY = DATA_FIELD + REPLICATION_TOKEN_FIELD;
	private static final String RESOURCE_IDS_FIELD = "resourceIds";
	private static final String RESOURCE_IDS_KEY = DATA_FIELD + RESOURCE_IDS_FIELD;
	private static final String RESOURCE_GUID_FIELD = "resourceGUID";
	private static final String RESOURCE_GUID_KEY = DATA_FIELD + RESOURCE_GUID_FIELD;
	private static final String DATASOURCE_FIELD = "datasourceName";
	private static final String DATASOURCE_KEY = DATA_FIELD + DATASOURCE_FIELD;

	public static final String TASK_TYPE_FIELD = "type";
	public static final String COLLECTION_NAME = "tasks";
	public static final String COMPLETED_AT_FIELD = "completedAt";
	public static final String STATE_FIELD = "status";
	
	private static final Update UPDATE_STATUS_TO_RECOVERING = Update.update(STATE_FIELD, TaskStatus.Recovering.name());
	private static final Update UPDATE_STATUS_TO_CANCELLING = Update.update(STATE_FIELD, TaskStatus.Cancelling.name());

	private final MongoOperations mongoOps;
	private final MongoDBCollectionBuilder collectionBuilder;

	@Inject
	public TaskMongoDao(TaskExecutorConfiguration config, MongoDBCollectionBuilder collectionBuilder,
			MongoOperations mongoOps) {
		// The builder returned by the chained calls is the one kept. Its index expires tasks the
		// configured number of seconds after completedAt.
		this.collectionBuilder = collectionBuilder.setName(COLLECTION_NAME).addIndexTTL(COMPLETED_AT_FIELD,
				config.getMaxLifeInSecs());
		this.mongoOps = mongoOps;
	}

	@Inject
	public void registerLifeCycle(@Named("executor") LifeCycle lifeCycleManager) {
		lifeCycleManager.addLifeCycleListener(this);
	}

	@Override
	protected void doStart() throws Exception {
		// Runs the builder configured in the constructor, so the tasks collection and its TTL
		// index are set up here rather than at construction.
		collectionBuilder.build();
	}

	@Override
	public Task insert(Task task) {
		mongoOps.insert(task, COLLECTION_NAME);
		return task;
	}

	@Override
	public Task get(ObjectId taskId) {
		return mongoOps.findById(taskId, Task.class, COLLECTION_NAME);
	}

	@Override
	public void delete(Task task) {
		mongoOps.remove(task, COLLECTION_NAME);
	}

	@Override
	public void save(Task task) {
		mongoOps.save(task, COLLECTION_NAME);
	}

	@Override
	public Task update(Task task) {
		// Sets every field the converter writes for the task except _id, which fromDBObject leaves
		// out. With default options, findAndModify returns the task as it was before the update,
		// or null if no task has this id.
		Query query = Query.query(Criteria.where(TASK_ID).is(task.getId()));
		DBObject dbo = new BasicDBObject();
		mongoOps.getConverter().write(task, dbo);
		Update update = Update.fromDBObject(dbo, TASK_ID);

		return mongoOps.findAndModify(query, update, FindAndModifyOptions.options(), Task.class, COLLECTION_NAME);
	}

	@Override
	public int cancel(String dsName, String shopGUID) {
		// Only Unscheduled, Recovering or Delayed tasks are moved to Cancelling, and tasks in
		// other states are untouched. The method returns the write result's count of affected
		// documents, which is 0 when none match.
		Criteria criteria = where(STATE_FIELD).in(
				TaskStatus.Unscheduled.name(), 
				TaskStatus.Recovering.name(),
				TaskStatus.Delayed.name());
		
		WriteResult writeResult = mongoOps.updateMulti(Query.query(ofShop(criteria, dsName, shopGUID)), UPDATE_STATUS_TO_CANCELLING, COLLECTION_NAME);
		return writeResult.getN();
	}

	/**
	 * Adds the data-source and resource filters to the given criteria and returns that same
	 * object. A blank argument adds no filter, and a resource matches either data.resourceIds or
	 * data.resourceGUID. Example: dsName DS1 with a blank shopGUID gives the status filter AND
	 * data.datasourceName = DS1. When both are blank, the criteria is returned unchanged.
	 */
	private static Criteria ofShop(Criteria criteria, String dsName, String shopGUID) {
	    List<Criteria> optionals = new ArrayList<>(2);
		if (!StringUtils.isBlank(dsName)) {
			optionals.add(where(DATASOURCE_KEY).is(dsName));
		}
		if (!StringUtils.isBlank(shopGUID)) {
			optionals.add(new Criteria().orOperator(
					where(RESOURCE_IDS_KEY).is(shopGUID), 
					where(RESOURCE_GUID_KEY).is(shopGUID)));
		}
		
		if (!optionals.isEmpty()) {
			criteria.andOperator(optionals.toArray(new Criteria[optionals.size()]));
		}
		return criteria;
	}

	@Override
	public List<Task> getWithStatusesAndUpdateStatusTo(Collection<TaskStatus> statuses, String excludeTaskType, String dsName, String shopGUID) {
		// Moves matching tasks, except those of the excluded type, to Recovering. It then reads
		// every Recovering task under the same filters, so tasks that were already Recovering
		// before the call are returned too.
		mongoOps.updateMulti(Query.query(ofShop(where(STATE_FIELD).in(statuses).and(TASK_TYPE_FIELD).ne(excludeTaskType),
					dsName, shopGUID)), UPDATE_STATUS_TO_RECOVERING, COLLECTION_NAME);

		return mongoOps.find(Query.query(ofShop(where(STATE_FIELD).is(TaskStatus.Recovering.name()).and(TASK_TYPE_FIELD).ne(excludeTaskType),
					dsName, shopGUID)), Task.class, COLLECTION_NAME);
	}

	@Override
	public Task findFirstUnscheduledDuplicateTask(Task task) {
		List<Criteria> whereCriterias = new ArrayList<>();

		Criteria typeEquals = where(TASK_TYPE_FIELD).is(task.getType());
		whereCriterias.add(typeEquals);

		// A duplicate must have a greater ObjectId than this task, the same type, and a Pending or
		// Unscheduled status.
		Criteria idGreaterThanMe = where(TASK_ID).gt(task.getId());
		Criteria statusUnscheduled = where(STATE_FIELD).is(TaskStatus.Unscheduled.name());
		Criteria statusPending = where(STATE_FIELD).is(TaskStatus.Pending.name());

		Criteria statusEquals = new Criteria().orOperator(statusPending, statusUnscheduled);
		whereCriterias.add(statusEquals);

		// When data is present, the candidate must also share the data source, resource GUID and
		// resource ids, and have a greater replication token. Without data, only type, status and
		// id decide.
		if (task.getData() != null) {
			Criteria datasourceEquals = where(DATASOURCE_KEY).is(task.getData().get(DATASOURCE_FIELD));
			Criteria guidEquals = where(RESOURCE_GUID_KEY).is(task.getData().get(RESOURCE_GUID_FIELD));
			Criteria resourceIdsEquals = where(RESOURCE_IDS_KEY).is(task.getData().get(RESOURCE_IDS_FIELD));
			Criteria replicationTokenGreaterThan = where(REPLICATION_TOKEN_KEY).gt(
					task.getData().get(REPLICATION_TOKEN_FIELD));

			Criteria dataEquals = datasourceEquals.andOperator(guidEquals, resourceIdsEquals,
					replicationTokenGreaterThan);
			whereCriterias.add(dataEquals);
		}

		Criteria whereCriteria = idGreaterThanMe.andOperator(whereCriterias.toArray(new Criteria[0]));
		// limit(1) is applied without a sort, so which match is returned follows natural order. A
		// null result means no duplicate was found.
		Query query = Query.query(whereCriteria).limit(1);
		List<Task> duplicates = mongoOps.find(query, Task.class, COLLECTION_NAME);
		return (duplicates.isEmpty()) ? null : duplicates.get(0);
	}
	
	@Override
	public List<Task> getWithStatus(TaskStatus taskStatus) {
		return mongoOps.find(buildQueryWhereStatusIs(taskStatus), Task.class, COLLECTION_NAME);
	}
	
	private Query buildQueryWhereStatusIs(TaskStatus taskStatus) {
		return query(Criteria.where(STATE_FIELD).is(taskStatus.name()));
	}
}
