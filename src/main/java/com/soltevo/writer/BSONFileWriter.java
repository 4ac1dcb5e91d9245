/*
 * Appends BSON-encoded records to one current file and, once it grows past a size limit, renames
 * it after the timestamp and increment of its last record before starting a fresh file. The
 * constructor creates the file if needed, opens it for appending, and decodes any records already
 * present so the name used at the next rotation reflects the true last record after a restart.
 * write checks the size before each append; flush forces buffered bytes to disk.
 */
package com.soltevo.writer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.bson.BSONObject;
import org.bson.BasicBSONDecoder;
import org.bson.BasicBSONEncoder;
import org.bson.types.BSONTimestamp;

public class BSONFileWriter {
	public static final long CONVERT_MB_TO_BYTES = 1048576;
	/**
	 * 1024 × 1048576 = 1073741824 bytes.
	 */
	public static final long ARCHIVEFILE_SIZE = (1024 * CONVERT_MB_TO_BYTES); // 1 GB

	private static final String DELIMITER = ".";
	private static final String INC_DELIMITER = "-";
	private final String path;
	Path currentLogFilePath;
	private final BasicBSONEncoder encoder;
	/**
	 * Together with inc, holds the ts of the last record written or decoded, used to name the
	 * archived file.
	 */
	private int lastRecordTimeStamp;
	private int inc;
	private Long size = null;
	private byte[] bsonData = null;
	private List<BSONObject> bsonObjects = null;
	FileOutputStream fos = null;

	public BSONFileWriter(String path, Long size) {
		this.path = path;
		currentLogFilePath = Paths.get(path);
		encoder = new BasicBSONEncoder();
		bsonObjects = new ArrayList<BSONObject>();

		try {
			File logFile = new File(currentLogFilePath.toString());
			logFile.createNewFile();
			fos = new FileOutputStream(currentLogFilePath.toString(), true);
			// a file left by an earlier run is archived under its own last record
			FileInputStream fis = new FileInputStream(logFile);
			// Each decode consumes one record, so after the loop the fields hold the ts of the
			// file's last record; every record must carry a BSONTimestamp under ts.
			while (fis.available() > 0) {
				BSONTimestamp t = (BSONTimestamp) new BasicBSONDecoder().readObject(fis).get("ts");
				lastRecordTimeStamp = t.getTime();
				inc = t.getInc();
			}
			fis.close();
		} catch (FileAlreadyExistsException fe) {

		} catch (IOException e) {
			e.printStackTrace();
		}

		if (size == null) {
			this.size = ARCHIVEFILE_SIZE;
		} else {
			// A size of 512 becomes 536870912 bytes.
			this.size = size * CONVERT_MB_TO_BYTES;
		}
	}

	public void flush() throws IOException {
		sync();
	}

	private void sync() throws IOException, SyncFailedException {
		fos.flush();
		fos.getFD().sync();
	}

	/*
	 * Current log file: curr_oplog.bson. Once it exceeds the size limit it is
	 * archived as curr_oplog.bson.<ts>-<inc> of its last record, e.g.
	 * curr_oplog.bson.1337286000-0
	 */
	public void write(BSONObject dbo) throws IOException {
		long sizeInBytes = Files.size(currentLogFilePath);
		// The check runs before appending and needs the size to be strictly greater, so a file can
		// end up past the limit by the records written since the last check.
		if (sizeInBytes > size) {
			// time to archive this current file.
			sync();
			fos.close();
			// Get destination file
			Path destLogFilePath = Paths
					.get(this.path + DELIMITER + lastRecordTimeStamp + INC_DELIMITER + inc);
			Files.move(currentLogFilePath, destLogFilePath);
			Files.createFile(currentLogFilePath);
			// The file was just created empty, so opening without append mode starts at its
			// beginning as well.
			fos = new FileOutputStream(currentLogFilePath.toString());
		}
		fos.write(encoder.encode(dbo));
		// need to update inc and ts
		BSONTimestamp t = (BSONTimestamp) dbo.get("ts");
		lastRecordTimeStamp = t.getTime();
		inc = t.getInc();
	}
}
