/*
 * Starts a server listing shards rs0 and rs1 in config.shards plus a separate config server, fills
 * each oplog with its own n range, and checks that main archives each into its own folder.
 */
package com.soltevo.server;

import static com.soltevo.server.ArchiveTestSupport.*;

import de.bwaldvogel.mongo.MongoServer;
import mongodb.MongoStandIn;

import java.io.File;
import java.util.List;

import org.bson.Document;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ShardedClusterArchiveTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private static void assertArchived(File dir, List<Document> oplog) throws Exception {
        awaitFlushed(dir, oplog.get(oplog.size() - 1).getLong("h"));
        ArchiveTestSupport.assertArchived(oplog, entries(new File(dir, "curr_oplog.bson")));
    }

    @Test
    public void eachShardAndTheConfigServersGoToTheirOwnFolder() throws Exception {
        List<MongoServer> cluster = MongoStandIn.start("0", "rs0=0", "rs1=0");
        MongoServer conf = MongoStandIn.start("0").get(0);
        List<Document> rs0 = write(cluster.get(1), 0, 3, 0);
        // The n ranges 0 to 2, 10 to 12 and 20 to 22 differ, so an entry archived into the wrong
        // folder fails the comparison.
        List<Document> rs1 = write(cluster.get(2), 10, 13, 0);
        List<Document> confOplog = write(conf, 20, 23, 0);
        // This root doesn't exist yet, so main must create it and the folders below it.
        File root = new File(temp.getRoot(), "not/yet");
        writeProperties("MONGODB_RESOURCE_TYPE=sharded_cluster", "CONNECTION_URLS=127.0.0.1:" + port(cluster.get(0)),
                "CONF_RS_URLS=127.0.0.1:" + port(conf), "LOG_ROOT_DIR=" + root, "BUFFERED_RECORDS=1");

        ArchiveLogManager.main(new String[0]);

        // Shard folders take each shard's _id from config.shards; the config servers go to conf.
        assertArchived(new File(root, "rs0"), rs0);
        assertArchived(new File(root, "rs1"), rs1);
        assertArchived(new File(root, "conf"), confOplog);
    }
}
