/*
 * Contract for reading a MongoDB collection: id lookups, sequential reads, repositioning by
 * timestamp and closing.
 */
package com.soltevo.reader;

import org.bson.BsonTimestamp;
import org.bson.Document;

public interface CollectionReader {

	void setCursorToTS(BsonTimestamp timestamp);

	boolean hasDocument(long lastId);

	Document readDocument(long id);

	boolean hasDocument();

	Document readDocument();

	void close();

}
