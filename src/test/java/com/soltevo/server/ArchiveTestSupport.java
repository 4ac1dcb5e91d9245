/*
 * Static helpers the archive tests chain together: write fills a server's oplog and returns it,
 * archive or ArchiveLogManager.main copies it to files, entries decodes those files back, and
 * assertArchived compares the two lists position by position. writeProperties rewrites the one
 * ArchiveLog.properties in the working directory, so each test that calls it replaces what the
 * last one left. awaitFlushed polls an archiver's metadata file for tests whose archiving is
 * started by main.
 */
package com.soltevo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.mongodb.MongoClient;
import com.mongodb.ServerAddress;
import com.soltevo.config.LogPropertiesEnum;

import de.bwaldvogel.mongo.MongoServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.bson.BSONObject;
import org.bson.BasicBSONDecoder;
import org.bson.Document;

/* What the tests share: writes to the MongoDB stand-in, ArchiveLog.properties and the archive files. */
class ArchiveTestSupport {

    static int port(MongoServer server) {
        // Reads the port actually bound, so a server bound to port 0 reports the free port it
        // took.
        return server.getLocalAddress().getPort();
    }

    /* inserts {n: from} .. {n: to - 1}, each padded with padding characters, and returns the whole oplog */
    static List<Document> write(MongoServer server, int from, int to, int padding) {
        // Each insert lands in test.items and so adds an entry to local.oplog.rs.
        try (MongoClient client = new MongoClient("127.0.0.1", port(server))) {
            for (int n = from; n < to; n++) {
                client.getDatabase("test").getCollection("items")
                        .insertOne(new Document("n", n).append("pad", "x".repeat(padding)));
            }
            // Returns every oplog entry so far, including those from earlier calls on the same
            // server, so a second write's result matches a file filled by two archive runs.
            return client.getDatabase("local").getCollection("oplog.rs").find().into(new ArrayList<Document>());
        }
    }

    /* archives the stand-in's oplog into dir as the program's thread does, flushing every entry */
    static void archive(MongoServer server, File dir, long maxLogSizeMB) {
        RSArchiveLog archiveLog = new RSArchiveLog(dir.getPath(),
                Collections.singletonList(new ServerAddress("127.0.0.1", port(server))), maxLogSizeMB, 1);
        archiveLog.init("nearest", "local");
        // run executes on the calling thread, so the caller reads the files only after it returns.
        archiveLog.run();
    }

    /* ArchiveLog.properties in the working directory: the defaults, then the KEY=VALUE settings given */
    static void writeProperties(String... settings) throws IOException {
        // The LinkedHashMap keeps the defaults in enum order; an override replaces a value in
        // place, and a new key goes at the end.
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (LogPropertiesEnum property : LogPropertiesEnum.values()) {
            values.put(property.getName(), property.getValue());
        }
        for (String setting : settings) {
            // The key is the text before the first "=", the value everything after it, so
            // "LOG_ROOT_DIR=/a=b" sets "/a=b"; a setting without "=" throws
            // ArrayIndexOutOfBoundsException.
            values.put(setting.split("=")[0], setting.split("=", 2)[1]);
        }
        List<String> lines = new ArrayList<String>();
        values.forEach((key, value) -> lines.add(key + "=" + value));
        Files.write(Paths.get("ArchiveLog.properties"), lines);
    }

    /* the archived entries are the oplog's, in its order */
    static void assertArchived(List<Document> oplog, List<BSONObject> archived) {
        // A missing or duplicated entry fails on the size before any field is compared.
        assertEquals(oplog.size(), archived.size());
        for (int i = 0; i < oplog.size(); i++) {
            Document entry = oplog.get(i);
            BSONObject copy = archived.get(i);
            assertEquals(entry.getLong("h"), copy.get("h"));
            assertEquals(entry.getString("op"), copy.get("op"));
            assertEquals(entry.getString("ns"), copy.get("ns"));
            assertEquals(entry.get("o", Document.class).get("n"), ((BSONObject) copy.get("o")).get("n"));
        }
    }

    static List<BSONObject> entries(File archive) throws IOException {
        List<BSONObject> entries = new ArrayList<BSONObject>();
        try (InputStream in = new BufferedInputStream(new FileInputStream(archive))) {
            // Each readObject call decodes one BSON document; an empty file yields an empty list.
            while (in.available() > 0) {
                entries.add(new BasicBSONDecoder().readObject(in));
            }
        }
        return entries;
    }

    /* what run prints on System.out */
    static String printed(Runnable run) {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The stream flushes on every write, and the finally block restores System.out even if run
        // throws.
        System.setOut(new PrintStream(printed, true));
        try {
            run.run();
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    static Properties properties(File file) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        }
        return properties;
    }

    /* waits until the archiver of dir has recorded the entry with this "h" in its metadata */
    static void awaitFlushed(File dir, long h) throws Exception {
        File metadata = new File(dir, "metadata");
        long deadline = System.currentTimeMillis() + 30000;
        // The metadata file may not exist before the first flush; last_id must equal h as decimal
        // text, e.g. "-42" for h = -42.
        while (!metadata.exists() || !String.valueOf(h).equals(properties(metadata).getProperty("last_id"))) {
            // After 30 seconds fail throws, which ends the loop.
            if (System.currentTimeMillis() > deadline) {
                fail("no entry with h " + h + " flushed in " + dir);
            }
            Thread.sleep(100);
        }
    }
}
