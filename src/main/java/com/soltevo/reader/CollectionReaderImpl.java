/*
 * Reads documents either from a plain collection or from the oplog through Oplog, depending on
 * which constructor built the object. Sequential reads share one lazily created cursor:
 * hasDocument and readDocument call init on first use, and setCursorToTS replaces that cursor with
 * one starting at a timestamp. Id lookups are handed to Oplog.
 */
package com.soltevo.reader;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.ReadConcern;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.soltevo.server.Oplog;

import java.util.ArrayList;
import java.util.List;

import org.bson.BsonTimestamp;
import org.bson.Document;

public class CollectionReaderImpl implements CollectionReader {
	private Oplog oplog = null;
	private MongoCursor<Document> cursor = null;
	private MongoCollection<Document> collection = null;
	private ReadConcern readConcern;
	private static final String RC_LOCAL = "local";
	private static final String RC_MAJORITY = "majority";

	public CollectionReaderImpl(MongoClient client, String DB,String coll, String rdConcern)
	{
		
		// Only "local" and "majority" are accepted; any other value, such as "available", throws
		// AssertionError before a database handle is taken.
		if(rdConcern.equals(RC_LOCAL))
			this.readConcern = ReadConcern.LOCAL;
		else if(rdConcern.equals(RC_MAJORITY))
			this.readConcern = ReadConcern.MAJORITY;
		else
			throw new AssertionError("Input readConcern is not supported:" +rdConcern);
		
		MongoDatabase database = client.getDatabase(DB);
		// withReadConcern returns a new handle rather than changing this one, so the result must
		// be reassigned.
		database = database.withReadConcern(readConcern);
		collection = database.getCollection(coll);
		collection = collection.withReadConcern(readConcern);
		if(collection==  null)
			throw new AssertionError("No such collection:" +DB+"."+coll);
	}
	@Override
	public void setCursorToTS(BsonTimestamp timestamp) {
		//Query
		BasicDBObject inQuery = new BasicDBObject();
		// Filter the operation in oplog according to their op types
		List<String> list = new ArrayList<String>();
		list.add("i");
		list.add("d");
		list.add("u");
		list.add("c");
		// Only insert, delete, update and command entries pass this filter.
		inQuery.put("op", new BasicDBObject("$in",list));
		// Filter by blocking operations that happened before timestamp
		//(allows us to continue from last backup)
		inQuery.put("ts", new BasicDBObject("$gte", timestamp));
		// Because of $gte, the entry whose ts equals the given timestamp is included in the new
		// cursor.
		cursor = oplog.getIterator(inQuery);
	}

	@Override
	public boolean hasDocument(long id) {
		if(oplog!=null)
			return oplog.hasDocument(id);
		else
			throw new AssertionError("Currently id lookup is supported for oplog collection only");
	}

	@Override
	public Document readDocument(long id) {
		if(oplog!=null)
			return oplog.readDocument(id);
		else
			throw new AssertionError("Currently id lookup is supported for oplog collection only");

	}

	/**
	 * Builds the cursor when none exists: a full scan of the collection when no Oplog is set,
	 * otherwise the oplog filtered to the same four op types as setCursorToTS, without a timestamp
	 * bound.
	 */
	private void init() {
		if(oplog == null)
		{
			FindIterable<Document> findIterable = this.collection.find();
			cursor = findIterable.iterator();
		}
		else
		{
			//Query
			BasicDBObject inQuery = new BasicDBObject();
			// Filter the operation in oplog according to their op types
			List<String> list = new ArrayList<String>();
			list.add("i");
			list.add("d");
			list.add("u");
			list.add("c");
			inQuery.put("op", new BasicDBObject("$in",list));
			cursor = oplog.getIterator(inQuery);
		}

	}

	@Override
	public boolean hasDocument() {
		// Whichever of hasDocument or readDocument runs first creates the cursor.
		if(cursor == null)
		{
			init();
		}

		return cursor.hasNext();
	}

	/**
	 * This constructor sets only the Oplog, leaving collection unset, so init reads through the
	 * oplog.
	 */
	public CollectionReaderImpl(MongoClient mongoClient, String rdConcern) {
		oplog = new Oplog(mongoClient, rdConcern);
	}

	@Override
	public Document readDocument() {
		if(cursor == null)
			init();
		return cursor.next();
	}
	@Override
	public void close() {
		cursor.close();
	}
}
