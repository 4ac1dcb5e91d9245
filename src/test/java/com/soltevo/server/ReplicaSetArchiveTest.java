/*
 * Archives the oplog of one server per test and checks the files: the whole oplog in order, only
 * new entries on restart, full files renamed after their last entry, and what ArchiveFileReader
 * prints.
 */
package com.soltevo.server;

import static com.soltevo.server.ArchiveTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.soltevo.reader.ArchiveFileReader;
import com.soltevo.writer.BSONFileWriter;

import de.bwaldvogel.mongo.MongoServer;
import mongodb.MongoStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bson.BSONObject;
import org.bson.Document;
import org.bson.types.BSONTimestamp;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReplicaSetArchiveTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * JUnit makes a new instance per test, so each test gets a fresh server on a free port, shut
     * down by stopServer.
     */
    private final MongoServer server = MongoStandIn.start("0").get(0);

    @After
    public void stopServer() {
        server.shutdownNow();
    }

    @Test
    public void programArchivesTheOplogInOrderAndRecordsTheLastEntry() throws Exception {
        List<Document> oplog = write(server, 0, 5, 0);
        File root = temp.newFolder();
        writeProperties("CONNECTION_URLS=127.0.0.1:" + port(server), "LOG_ROOT_DIR=" + root, "BUFFERED_RECORDS=1");

        ArchiveLogManager.main(new String[0]);

        // The file is read only once the fifth entry's h appears in the metadata.
        awaitFlushed(root, oplog.get(4).getLong("h"));
        assertArchived(oplog, entries(new File(root, "curr_oplog.bson")));
    }

    @Test
    public void restartAppendsOnlyNewEntriesOrTheWholeOplogWhenTheLastOneIsGone() throws Exception {
        File dir = temp.newFolder();
        write(server, 0, 3, 0);
        archive(server, dir, 200);
        List<Document> oplog = write(server, 3, 6, 0);
        // The second run must append only n = 3 to 5; archiving 0 to 2 again would give nine
        // entries against the six write returned.
        archive(server, dir, 200);
        assertArchived(oplog, entries(new File(dir, "curr_oplog.bson")));

        // a server whose oplog no longer holds the last archived entry: start again from its beginning
        MongoServer restored = MongoStandIn.start("0").get(0);
        List<Document> all = new ArrayList<Document>(oplog);
        all.addAll(write(restored, 6, 8, 0));
        // This oplog holds only n = 6 and 7, not the last archived h, so the expected file is the
        // six earlier entries followed by these two.
        archive(restored, dir, 200);
        restored.shutdownNow();
        assertArchived(all, entries(new File(dir, "curr_oplog.bson")));
    }

    @Test
    public void fullFileIsMovedAsideUnderItsLastEntry() throws Exception {
        File dir = temp.newFolder();
        // Eleven entries of 100 000 padding characters put over 1.1 million bytes in the first
        // file, past the 1 MB limit.
        write(server, 0, 11, 100000);
        archive(server, dir, 1);
        // the restart finds curr_oplog.bson full, then fills the next one
        List<Document> oplog = write(server, 11, 23, 100000);
        archive(server, dir, 1);

        List<List<BSONObject>> moved = new ArrayList<List<BSONObject>>();
        for (File file : dir.listFiles((d, name) -> name.startsWith("curr_oplog.bson."))) {
            assertTrue(file.length() > BSONFileWriter.CONVERT_MB_TO_BYTES);
            List<BSONObject> inFile = entries(file);
            BSONTimestamp last = (BSONTimestamp) inFile.get(inFile.size() - 1).get("ts");
            // The moved file's suffix is the ts of its last entry, as time-inc.
            assertEquals("curr_oplog.bson." + last.getTime() + "-" + last.getInc(), file.getName());
            moved.add(inFile);
        }
        assertEquals(2, moved.size());
        // listFiles gives no order, so the moved files are sorted by their first ts before being
        // joined ahead of curr_oplog.bson.
        moved.sort(Comparator.comparing(inFile -> (BSONTimestamp) inFile.get(0).get("ts")));
        List<BSONObject> archived = new ArrayList<BSONObject>();
        moved.forEach(archived::addAll);
        archived.addAll(entries(new File(dir, "curr_oplog.bson")));
        assertArchived(oplog, archived);
    }

    @Test
    public void archiveFileReaderPrintsTheArchivedEntriesInOrder() throws Exception {
        File dir = temp.newFolder();
        List<Document> oplog = write(server, 0, 3, 0);
        archive(server, dir, 200);

        // split drops the trailing empty string, so three entries give three lines.
        String[] lines = printed(() -> new ArchiveFileReader().readDocument(new File(dir, "curr_oplog.bson"))).split("\n");
        assertEquals(3, lines.length);
        for (int n = 0; n < 3; n++) {
            assertTrue(lines[n], lines[n].contains(", h=" + oplog.get(n).getLong("h") + ","));
            Document o = oplog.get(n).get("o", Document.class);
            // The padding is empty here, hence each line ending in "pad=}}".
            assertTrue(lines[n], lines[n].endsWith(", o={_id=" + o.get("_id") + ", n=" + n + ", pad=}}"));
        }
    }
}
