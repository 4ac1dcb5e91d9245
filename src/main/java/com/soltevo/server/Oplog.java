package com.soltevo.server;

import com.mongodb.BasicDBObject;
import com.mongodb.CursorType;
import com.mongodb.MongoClient;
import com.mongodb.ReadConcern;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;

import org.bson.Document;

/*
 * Utility to support various operations on oplog.rs entries.
 * Also provides tailable cursors over the oplog.
 */
public class Oplog {
	private static final String OPLOG_DB_NAME = "local";
	private static final String OPLOG_COLLECTION_NAME = "oplog.rs";
	MongoCollection<Document> collection;
	private ReadConcern readConcern;
	private static final String RC_LOCAL = "local";
	private static final String RC_MAJORITY = "majority";

	/**
	 * Only "local" and "majority" are accepted, matched case-sensitively. Any other value throws
	 * AssertionError.
	 */
	public Oplog(MongoClient mongoClient, String rdConcern) {

		if (rdConcern.equals(RC_LOCAL)) {
			readConcern = ReadConcern.LOCAL;
		} else if (rdConcern.equals(RC_MAJORITY)) {
			readConcern = ReadConcern.MAJORITY;
		} else {
			throw new AssertionError("Input readConcern is not supported:" + rdConcern);
		}
		MongoDatabase database = mongoClient.getDatabase(OPLOG_DB_NAME);
		// Read concern is set on the collection, so every query below uses it.
		database = database.withReadConcern(readConcern);
		collection = database.getCollection(OPLOG_COLLECTION_NAME);
		collection = collection.withReadConcern(readConcern);
	}

	/*
	 * Present it as a tailable cursor. Underlying batchSize is pre-determined.
	 * 
	 * The tailable option buffer data on the server side. Batch size is
	 * controlled by mongodb.
	 * 
	 * Num of returned documents is decided based on both batch size, as well as
	 * rate of incoming writes. The iterable object may block until a certain
	 * number of documents have returned.
	 */
	public MongoCursor<Document> getIterator(BasicDBObject dbObject) {
		FindIterable<Document> findIterable = collection.find(dbObject);
		// TailableAwait keeps the cursor open at the end of the oplog. The server waits for new
		// entries, so hasNext() can block instead of returning false.
		findIterable.cursorType(CursorType.TailableAwait);
		return findIterable.iterator();
	}

	public MongoCursor<Document> getIterator() {
		FindIterable<Document> findIterable = collection.find();
		findIterable.cursorType(CursorType.TailableAwait);
		return findIterable.iterator();
	}

	/*
	 * Check whether a document with the given "h" value exists
	 */
	public boolean hasDocument(long id) {
		// Matches on the oplog "h" field. This method and readDocument each run their own query.
		FindIterable<Document> iterable = collection.find(new Document("h", id));
		return (iterable.first() != null);
	}

	/*
	 * Read the first document with the given "h" value
	 */
	public Document readDocument(long id) {
		FindIterable<Document> iterable = collection.find(new Document("h", id));
		return iterable.first();
	}

}
