/*
 * Reads the archiving settings into static fields once, in the constructor. init then builds one
 * RSArchiveLog per replica set and starts each one on its own thread. For a replica set, one
 * archiver covers the configured hosts under the log root. For a sharded cluster, one archiver
 * covers the config servers under a conf subdirectory, and one more is added for each shard listed
 * in the config database's shards collection. main constructs the manager and then calls init,
 * which relies on the settings the constructor loaded.
 */
package com.soltevo.server;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.soltevo.config.ArchiveLogConfig;
import com.soltevo.reader.CollectionReader;
import com.soltevo.reader.CollectionReaderImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

/*
 * Starts a thread to tail the oplog of each mongo replica set.
 */
public class ArchiveLogManager {
	/*
	 * Configurable settings
	 */
	private static ArchiveLogConfig config = null;
	private static String logRoot = null;
	private static String readPreference = null;
	private static String readConcern = null;
	private static String resourceType = null;
	/* Maintain list of all archive log instances */
	private static List<RSArchiveLog> listRSArchiveLogs = new ArrayList<RSArchiveLog>();

	/*
	 * MongoDB addresses {"host1:27017","host2:27017"}
	 */
	private static List<ServerAddress> mongoAddr = new ArrayList<ServerAddress>();
	/*
	 * Config server addresses {"host1:27019","host2:27019"}
	 */
	private static List<ServerAddress> confAddr = new ArrayList<ServerAddress>();
	/**
	 * Used only to read the shard list; each archiver opens its own client in its init.
	 */
	private static MongoClient client = null;
	/* Location of the shard list */
	private final String CONFIG_DB = "config";
	private final String SHARDS_COLL = "shards";

	/**
	 * Passed to every archiver's BSONFileWriter, which reads it as megabytes and uses 1 GB when it
	 * is null.
	 */
	private Long logFileSize = null;
	/**
	 * Passed to every archiver, where it sets how many records are written between disk flushes
	 * and progress reports.
	 */
	private long bufferedRecords;

	ArchiveLogManager() {
		config = new ArchiveLogConfig();
		config.logConfiguration();
		resourceType = config.getResourceType();
		logRoot = config.getLogRoot();
		readPreference = config.getReadPref();
		readConcern = config.getReadConcern();
		this.logFileSize = config.getMaxLogSize();
		this.bufferedRecords = config.getBufferedRecords();
	}

	public void init() {
		// Each entry is split at the colon, so "host1:27017" gives host host1 and port 27017; an
		// entry with no colon throws ArrayIndexOutOfBoundsException.
		String[] hostsArr = config.getConnectionsURLs();
		for (String s : hostsArr) {
			String[] host = s.split(":");
			mongoAddr.add(new ServerAddress(host[0], Integer.parseInt(host[1])));
		}

		if (resourceType.equals("replica_set")) {
			// Create an instance of RSArchiveLog for replicat set
			listRSArchiveLogs.add(new RSArchiveLog(logRoot, mongoAddr, logFileSize, bufferedRecords));
		} else if (resourceType.equals("sharded_cluster")) {
			String[] confHosts = config.getConfURLs();
			for (String ch : confHosts) {
				String[] host = ch.split(":");
				confAddr.add(new ServerAddress(host[0], Integer.parseInt(host[1])));
			}
			// With a log root of /data/alm this gives /data/alm/conf on Unix.
			String confLogRoot = logRoot + File.separator + "conf";
			listRSArchiveLogs.add(new RSArchiveLog(confLogRoot, confAddr, logFileSize, bufferedRecords));
			// Appends one archiver per shard to the same list, so the loop below initialises and
			// starts config and shard archivers alike.
			getShards();

		} else {
			System.out.println("Unsupported resource type: " + resourceType
					+ ". Select either replica_set or sharded_cluster.");
			throw new AssertionError();
		}

		// Each archiver is initialised before its thread starts because run uses the client and
		// metadata created in init; the threads are not joined, so init returns while they keep
		// running.
		for (RSArchiveLog archLog : listRSArchiveLogs) {
			archLog.init(readPreference, readConcern);
			Thread tailOplogThread = new Thread(archLog);
			tailOplogThread.start();
		}
	}

	public static void main(String args[]) {
		ArchiveLogManager alm = new ArchiveLogManager();
		alm.init();
	}

	/**
	 * Only the text after the first slash is used, e.g. "rs0/h0:27017,h1:27018" yields h0:27017
	 * and h1:27018; a value with no slash throws ArrayIndexOutOfBoundsException.
	 */
	private List<ServerAddress> getShardMemberAddrs(String membersLine) {
		List<ServerAddress> memberAddrs = new ArrayList<ServerAddress>();

		// get member addresses from the line
		// ex: host: "rsName/host0:port,host1:port,host2:port"
		String membersString[] = membersLine.split("/");
		String members[] = membersString[1].split(",");

		for (String member : members) {
			String[] host = member.split(":");
			memberAddrs.add(new ServerAddress(host[0], Integer.parseInt(host[1])));
		}

		return memberAddrs;
	}

	private void getShards() {
		client = new MongoClient(mongoAddr);
		if (client == null) {
			throw new AssertionError("Failed to connect to MongoDB cluster");
		}
		CollectionReader reader = new CollectionReaderImpl(client, CONFIG_DB, SHARDS_COLL, readConcern);

		while (reader.hasDocument()) {
			Document doc = reader.readDocument();
			String rsIdKey = "_id";
			String membersKey = "host";
			String rsId = doc.getString(rsIdKey);
			String membersValue = doc.getString(membersKey);

			List<ServerAddress> memberAddrs = getShardMemberAddrs(membersValue);
			// A shard whose _id is shard0 is archived under logRoot/shard0.
			String rsLogRoot = logRoot + File.separator + rsId;
			listRSArchiveLogs.add(new RSArchiveLog(rsLogRoot, memberAddrs, logFileSize, bufferedRecords));
		}
	}
}
