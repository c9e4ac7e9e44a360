/*
 * Builds a MongoDB collection: setName and addIndexTTL gather the settings, then build reuses the
 * named collection if it exists or creates it. It then adds one ascending index with
 * expireAfterSeconds for each TTL field.
 */
package com.epages.mongodb;

import com.epages.commons.builder.IBuilder;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

import org.springframework.data.mongodb.core.MongoOperations;

/**
 * Creates a collection with its TTL indexes.
 */
public class MongoDBCollectionBuilder implements IBuilder<DBCollection> {

	private final MongoOperations mongoOps;
	/**
	 * Keyed by field, so adding the same field again replaces its expiry; the linked map keeps the
	 * order in which indexes are created.
	 */
	private final Map<String, Integer> ttlIndexes = new LinkedHashMap<>();
	private String name;

	@Inject
	public MongoDBCollectionBuilder(MongoOperations mongoOps) {
		this.mongoOps = mongoOps;
	}

	public MongoDBCollectionBuilder setName(String name) {
		this.name = name;
		return this;
	}

	public MongoDBCollectionBuilder addIndexTTL(String field, int expireAfterSeconds) {
		ttlIndexes.put(field, expireAfterSeconds);
		return this;
	}

	@Override
	public DBCollection build() {
		// An existing collection is reused, so build can run again for the same name.
		DBCollection collection = mongoOps.collectionExists(name) ? mongoOps.getCollection(name) : mongoOps.createCollection(name);
		for (Map.Entry<String, Integer> index : ttlIndexes.entrySet()) {
			collection.createIndex(new BasicDBObject(index.getKey(), 1), new BasicDBObject("expireAfterSeconds", index.getValue()));
		}
		return collection;
	}
}
