/*
 * Stands in for MongoDB servers, which can't be had here: hands on to mongo-java-server
 * (in memory, real wire protocol, oplog in local.oplog.rs).
 *
 * Arguments: PORT serves a server on 127.0.0.1:PORT; NAME=PORT also serves one on PORT and
 * lists it in the first server's config.shards as {_id: NAME, host: "NAME/127.0.0.1:PORT"},
 * as a mongos does. Port 0 takes a free port. Runs until it is stopped.
 */
package mongodb;

import com.mongodb.MongoClient;

import de.bwaldvogel.mongo.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.oplog.CollectionBackedOplog;
import de.bwaldvogel.mongo.oplog.Oplog;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

public class MongoStandIn extends MemoryBackend {

    private final Random random = new Random();

    /* mongo-java-server writes "h": 0; a real server gives each oplog entry its own 64-bit "h" */
    @Override
    @SuppressWarnings("unchecked")
    protected Oplog createOplog() {
        super.createOplog();
        MongoCollection<Document> oplog = (MongoCollection<Document>) resolveDatabase("local")
                .resolveCollection("oplog.rs", true);
        MongoCollection<Document> withH = (MongoCollection<Document>) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] { MongoCollection.class }, (proxy, method, args) -> {
                    if (method.getName().equals("addDocument")) {
                        ((Document) args[0]).put("h", random.nextLong());
                    } else if (method.getName().equals("addDocuments")) {
                        args[0] = ((Stream<Document>) args[0]).peek(d -> d.put("h", random.nextLong()));
                    }
                    return method.invoke(oplog, args);
                });
        return new CollectionBackedOplog(this, withH, getCursorRegistry());
    }

    public static List<MongoServer> start(String... args) {
        List<MongoServer> servers = new ArrayList<MongoServer>();
        for (String arg : args) {
            String[] nameAndPort = arg.split("=");
            // The data lives in memory only, so each server starts empty and loses its oplog on
            // shutdown, unlike a MongoDB server.
            MongoServer server = new MongoServer(new MongoStandIn());
            server.enableOplog();
            server.bind("127.0.0.1", Integer.parseInt(nameAndPort[nameAndPort.length - 1]));
            servers.add(server);
            int port = server.getLocalAddress().getPort();
            System.out.println("MongoDB stand-in serving on 127.0.0.1:" + port);
            if (nameAndPort.length == 2) {
                try (MongoClient mongos = new MongoClient("127.0.0.1", servers.get(0).getLocalAddress().getPort())) {
                    mongos.getDatabase("config").getCollection("shards").insertOne(new org.bson.Document("_id",
                            nameAndPort[0]).append("host", nameAndPort[0] + "/127.0.0.1:" + port));
                }
            }
        }
        return servers;
    }

    public static void main(String[] args) throws InterruptedException {
        start(args);
        Thread.currentThread().join();
    }
}
