package com.soltevo.metadata;

import com.soltevo.reader.CollectionReader;

import java.io.File;
import java.io.IOException;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.bson.BsonTimestamp;
import org.bson.Document;

/***
 * Metadata class
 * Stores the metadata of the collection that is being archived
 *
 */
public class AlmMetadata {
	private String metadataFile = null;
	private String metadataFileDebug = null;
	private String rsId = "unknown";
	private static final String METAFILENAME = "metadata";
	private static final String OP_KEY = "h";

	private long lastId = -1;
	private long _count = 0;
	private PropertiesConfiguration config = null;
	private PropertiesConfiguration configDebug = null;
	private static final String CONF_LASTID_KEY = "last_id";
	private static final String CONF_LAST_TS = "last_ts";
	private static final String CONF_LAST_COUNT = "last_count";
	private Document lastOp;
	private BsonTimestamp lastTS;

	public AlmMetadata(String rsLogRoot) {
		// Configuration file location and name
		metadataFile = rsLogRoot+File.separator+METAFILENAME;
		// The timestamp goes to a separate file, so the main file's emptiness reflects only
		// last_id and last_count.
		metadataFileDebug = rsLogRoot+File.separator+METAFILENAME+"_debug";
		config = initMeta(metadataFile);
		configDebug = initMeta(metadataFileDebug);
		// With an empty file, lastId stays -1 and the count stays 0.
		if (!config.isEmpty()){
		    System.out.println("Config file is not empty");
		    // Last successfuly backed up operation
		    lastId = config.getLong(CONF_LASTID_KEY);
		    // The number of documents that have been backed up
		    _count = config.getLong(CONF_LAST_COUNT);
		}else{
            System.out.println("Config file is empty");
	    }
	}

	// Is metadata empty (No last operation)
	public boolean isLastOpSet() {
		return !config.isEmpty();
	}

	public long getCount() {
		return _count;
	}

	public boolean isOpInOplog(CollectionReader opReader) {
		// If the stored id is no longer found, this returns false and the cursor is left
		// unchanged.
		if(opReader.hasDocument(lastId)) {
			lastOp = opReader.readDocument(lastId);
			// The cast assumes "ts" holds a BsonTimestamp; any other type throws
			// ClassCastException.
			lastTS = (BsonTimestamp) lastOp.get("ts");
			// Move cursor to last Timestamp to make sure we start from there
			opReader.setCursorToTS(lastTS);
			return true;
		}
		return false;
	}

	public void reportOp(Document doc, long count) {
		lastId=doc.getLong(OP_KEY);
		_count=count;
		BsonTimestamp ts = (BsonTimestamp)doc.get("ts");
		int time = ts.getTime();
		int inc = ts.getInc();
		// For example, time 1500000000 and inc 3 give "1500000000, 3".
		String timeInc = String.format("%s, %s", time, inc);

		// Auto-save is on, so each addProperty or setProperty call rewrites the file, two writes
		// per report.
		if(config.isEmpty()){
			config.addProperty(CONF_LASTID_KEY, lastId);
			config.addProperty(CONF_LAST_COUNT, _count);
		}
		else{
			config.setProperty(CONF_LAST_COUNT,_count);
			config.setProperty(CONF_LASTID_KEY, lastId);
		}
        if(configDebug.isEmpty()){
            configDebug.addProperty(CONF_LAST_TS, timeInc);
        } else {
            configDebug.setProperty(CONF_LAST_TS, timeInc);
        }
	}



	public boolean isResumeOp(Document doc) {
		// The cast unboxes a Long. A missing "h" throws NullPointerException, and an Integer
		// throws ClassCastException.
		long logId = (long)doc.get(OP_KEY);

		if(logId == lastId)
			return true;

		return false;
	}

	/***
	 * Opens the Metadata configuration file and returns the config object
	 * @param metadataFile: name of the metadata file with path
	 * @return the config object
	 */
	private PropertiesConfiguration initMeta(String metadataFile){
		// create file if doesn't exist
		File file = new File(metadataFile);
		// The file is created so that load() succeeds on the first run for this rsLogRoot.
		if (!file.exists())
		{
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		PropertiesConfiguration propertiesConfig = null;
		try {
			// obtaining configurations from properties
			propertiesConfig = new PropertiesConfiguration();

			propertiesConfig.setFileName(metadataFile);
			propertiesConfig.load();



			// If configuration changed during runtime, reload the properties
			propertiesConfig.setReloadingStrategy(new FileChangedReloadingStrategy());

			// automatically save all the changed properties on every write
			propertiesConfig.setAutoSave(true);

		} catch (Exception ex) {
			ex.printStackTrace();
			// Here a load failure is fatal, unlike in ArchiveLogConfig, where it is only printed.
			throw new AssertionError("Failed to load metadata file " + metadataFile);
		}
		return propertiesConfig;
	}
}
