package com.galvitor.cli;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.TreeSet;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * ZooKeeper's own server, in this process on 127.0.0.1 and a free port, for the jobs that read or
 * write ZooKeeper; with a client to lay out and read back znodes.
 */
public class ZooKeeperTestServer implements AutoCloseable {
    private final ZooKeeperServer server;
    private final ServerCnxnFactory factory;
    private final ZooKeeper zk;
    /** host:port to connect to, e.g. for a cluster's zk= in mapr-clusters.conf. */
    public final String connect;

    public ZooKeeperTestServer() throws Exception {
        File dir = Files.createTempDirectory("zk").toFile();
        server = new ZooKeeperServer(dir, dir, 2000);
        factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        factory.startup(server);
        connect = "127.0.0.1:" + factory.getLocalPort();
        CountDownLatch up = new CountDownLatch(1);
        zk = new ZooKeeper(connect, 30000, e -> {
            if (e.getState() == Watcher.Event.KeeperState.SyncConnected) {
                up.countDown();
            }
        });
        if (!up.await(10, TimeUnit.SECONDS)) {
            close();
            throw new IllegalStateException("no session with the ZooKeeper server at " + connect);
        }
    }

    /** Creates the znode with the data, and its missing parents empty. */
    public void put(String path, byte[] data) throws Exception {
        String parent = "";
        String[] parts = path.substring(1).split("/");
        for (int i = 0; i < parts.length - 1; i++) {
            parent += "/" + parts[i];
            if (zk.exists(parent, false) == null) {
                zk.create(parent, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            }
        }
        zk.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
    }

    public void put(String path, String text) throws Exception {
        put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** The znode's children in name order; none where it doesn't exist. */
    public List<String> children(String path) throws Exception {
        return zk.exists(path, false) == null ? new ArrayList<String>()
                : new ArrayList<String>(new TreeSet<String>(zk.getChildren(path, false)));
    }

    public void delete(String path) throws Exception {
        zk.delete(path, -1);
    }

    @Override
    public void close() throws Exception {
        zk.close();
        factory.shutdown();
        server.shutdown();
    }
}
