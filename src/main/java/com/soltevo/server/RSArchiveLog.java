/*
 * Copies one replica set's oplog into BSON files under its own log root, running as a Runnable on
 * a dedicated thread. init must come first: it creates the directory, loads the AlmMetadata kept
 * there, maps the read preference name to a driver ReadPreference and opens the client. run then
 * reads entries through a CollectionReader and appends each one to curr_oplog.bson through a
 * BSONFileWriter. It can first skip ahead to the last operation recorded in the metadata, and it
 * periodically flushes the file and reports the last written entry and running count back to the
 * metadata so a later start can resume.
 */
package com.soltevo.server;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.soltevo.metadata.AlmMetadata;
import com.soltevo.reader.CollectionReader;
import com.soltevo.reader.CollectionReaderImpl;
import com.soltevo.writer.BSONFileWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bson.Document;

/*
 * Sharded cluster will have as many instances of this class as shards.
 * There will be one additional instance that will archive conifg server oplogs.
 */
public class RSArchiveLog implements Runnable {
	private MongoClient mongoClient;
	private String rsLogRoot = null;
	private String currentLogFile = null; // curr_oplog.bson
	private Long logFileSize = null;
	private static final String logFileName = "curr_oplog.bson";
	private List<ServerAddress> addresses = new ArrayList<ServerAddress>();
	private AlmMetadata almMeta = null;
	private long bufferedRecords;
	/**
	 * Static, so one value is shared by every instance and overwritten by each init call.
	 */
	private static String readConcern = null;

	public RSArchiveLog(String logRoot, List<ServerAddress> members, Long logFileSize, long bufferedRecords) {
		rsLogRoot = logRoot;
		addresses = members;
		this.logFileSize = logFileSize;
		// For example, logRoot/shard0/curr_oplog.bson.
		currentLogFile = rsLogRoot + File.separator + logFileName;
		this.bufferedRecords = bufferedRecords;

	}

	public void init(String readPreference, String rdConcern) {
		readConcern = rdConcern;
		File logDir = new File(rsLogRoot);

		if (!logDir.exists()) {
			try {
				logDir.mkdirs();
			} catch (SecurityException se) {
				System.out.println(se);
				throw new AssertionError("Failed to create log directory.");
			}
		}
		almMeta = new AlmMetadata(rsLogRoot);
		// Starts as nearest, so any name other than the three checked below keeps nearest after
		// the message is printed.
		ReadPreference clientReadPreference = ReadPreference.nearest();

		if (readPreference.equals("nearest")) {
			clientReadPreference = ReadPreference.nearest();
		} else if (readPreference.equals("secondaryPreferred")) {
			clientReadPreference = ReadPreference.secondaryPreferred();
		} else if (readPreference.equals("primaryPreferred")) {
			clientReadPreference = ReadPreference.primaryPreferred();
		} else {
			System.out.println("Unknown preference. User default - nearest - preference");
		}

		mongoClient = new MongoClient(addresses,
				MongoClientOptions.builder().readPreference(clientReadPreference).build());
		if (mongoClient == null) {
			throw new AssertionError("Failed to connect to MongoDB cluster");
		}
	}

	@Override
	public void run() {
		copyOplogToFile();
	}
	/*
	 * TODO: This API needs to be revamped for more a robust implementation. This
	 * implementation assume every entry will have meaninful entry.
	 */
	private void setCursorToResumeOpNaive(CollectionReader oplogReader) {
		while (oplogReader.hasDocument()) {
			Document document = oplogReader.readDocument();

			if (almMeta.isResumeOp(document)) {
				System.out.println("Found operation to resume from for:" + rsLogRoot + ". Continuing.");
				return;
			}
		}
	}

	private void copyOplogToFile() {
		System.out.println("Thread-" + Thread.currentThread().getId() + ": Starting oplog tail at: " + rsLogRoot);

		// This reader, built from this archiver's client and read concern, is the source of every
		// entry copied below.
		CollectionReader oplogReader = new CollectionReaderImpl(mongoClient, readConcern);
		BSONFileWriter fileWriter = new BSONFileWriter(currentLogFile, logFileSize);

		boolean foundResumeLoc = false;
		if (almMeta.isLastOpSet()) {
			System.out.println("Need to resume from last committed operation in oplog for: " + rsLogRoot);
			// When isOpInOplog succeeds, the next document is read and checked with isResumeOp
			// here, so it is consumed before the copy loop and not written again.
			if (almMeta.isOpInOplog(oplogReader)) {
				foundResumeLoc = true;
				Document doc = oplogReader.readDocument();
				System.out.println("Cursor set to resume location for " + rsLogRoot);
				if (almMeta.isResumeOp(doc)) {
					System.out.println("Found operation to resume from for:" + rsLogRoot + ". Continuing.");
				}
			}
		}

		// If a last operation is recorded but could not be located, a fresh reader replaces the
		// one isOpInOplog may already have advanced.
		if (almMeta.isLastOpSet() && foundResumeLoc == false) {
			// could not find resume loc, restart from the beginning of the oplog
			System.out.println("Failed to resume from last oplog entry for " + rsLogRoot);
			oplogReader = new CollectionReaderImpl(mongoClient, readConcern);
		}

		// Continuing from the stored count keeps the overall total running across restarts.
		long count = almMeta.getCount();
		long recordsSinceFlush = 0;
		Date date = new Date();
		long startTime = date.getTime();
		while (oplogReader.hasDocument()) {
		
			Document document = oplogReader.readDocument();
			// The driver Document is round-tripped through JSON into a BasicDBObject, a BSONObject
			// that the writer accepts.
			BasicDBObject d = BasicDBObject.parse(document.toJson());
			try {
				fileWriter.write(d);
				// With bufferedRecords 1000, recordsSinceFlush is 0 on the first write, so the
				// first flush happens on write 1001. It is then reset and incremented to 1, so
				// later flushes come every 1000 writes. reportOp receives the document just
				// flushed and its zero-based count.
				if (recordsSinceFlush == this.bufferedRecords) {
					date = new Date();
					startTime = date.getTime();
					fileWriter.flush();
					almMeta.reportOp(document, count);
					recordsSinceFlush = 0;
				}
			} catch (IOException e) {
				e.printStackTrace();
				throw new AssertionError("Failed to write oplog records to " + currentLogFile);
			}
			// Progress is printed when count is a multiple of bufferedRecords, e.g. 0, 1000, 2000,
			// with the time elapsed since startTime was last reset.
			if ((count % this.bufferedRecords) == 0) {
				date = new Date();
				System.out.println("Thread-" + Thread.currentThread().getId()
					+ ": Persisted overall " + count
						+ " oplog records at " + rsLogRoot + " time taken to flush (ms) "
						+ (date.getTime() - startTime));
			}
			count += 1;
			recordsSinceFlush += 1;
		}
	}

}
