// Stand-in for the Kafka topic service library's broker watcher, written for this project. The
// brokers of a Kafka cluster register in the cluster's ZooKeeper under /kwps/<Kafka cluster> (the
// default Kafka cluster is named as the storage cluster): brokers/<id> holds a broker's properties
// as properties text, controller the controller's id, and metadata the time (ms) topics last
// changed, which the brokers watch.
package com.galvitor.kwps;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

public class BrokerWatcher implements AutoCloseable {
    private final String zkConnectString;
    private final String root;
    private ZooKeeper zk;

    public BrokerWatcher(String zkConnectString, String clusterName, Optional<String> kafkaCluster) {
        this.zkConnectString = zkConnectString;
        this.root = "/kwps/" + kafkaCluster.orElse(clusterName);
    }

    /** Opens the ZooKeeper session; an IOException when none comes up in 10 s. */
    public void connect() throws IOException {
        CountDownLatch up = new CountDownLatch(1);
        zk = new ZooKeeper(zkConnectString, 30000, e -> {
            if (e.getState() == Watcher.Event.KeeperState.SyncConnected) {
                up.countDown();
            }
        });
        try {
            if (!up.await(10, TimeUnit.SECONDS)) {
                throw new IOException("No ZooKeeper session at " + zkConnectString);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted connecting to ZooKeeper at " + zkConnectString, e);
        }
    }

    private BrokerDescriptor broker(int id) throws KeeperException, InterruptedException, IOException {
        Properties p = new Properties();
        p.load(new StringReader(new String(zk.getData(root + "/brokers/" + id, false, null), StandardCharsets.UTF_8)));
        Map<String, String> props = new LinkedHashMap<>();
        for (String k : new TreeSet<>(p.stringPropertyNames())) {
            props.put(k, p.getProperty(k));
        }
        return new BrokerDescriptor(id, props);
    }

    /** The registered brokers by id; none when no broker registered. */
    public Iterable<BrokerDescriptor> getBrokers() throws IOException {
        List<BrokerDescriptor> list = new ArrayList<>();
        try {
            if (zk.exists(root + "/brokers", false) == null) {
                return list;
            }
            TreeSet<Integer> ids = new TreeSet<>();
            for (String child : zk.getChildren(root + "/brokers", false)) {
                ids.add(Integer.parseInt(child));
            }
            for (int id : ids) {
                list.add(broker(id));
            }
            return list;
        } catch (KeeperException | NumberFormatException e) {
            throw new IOException("Can't read the brokers under " + root + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /** The controller broker; null when none is elected. */
    public BrokerDescriptor getController() throws IOException {
        try {
            if (zk.exists(root + "/controller", false) == null) {
                return null;
            }
            String id = new String(zk.getData(root + "/controller", false, null), StandardCharsets.UTF_8).trim();
            return broker(Integer.parseInt(id));
        } catch (KeeperException | NumberFormatException e) {
            throw new IOException("Can't read the controller under " + root + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /** Sets the metadata znode to the time now, making it (and its parents) when missing. */
    public void notifyMetadataChange() throws IOException {
        byte[] now = Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8);
        String path = root + "/metadata";
        try {
            if (zk.exists(path, false) != null) {
                zk.setData(path, now, -1);
                return;
            }
            String parent = "";
            for (String part : root.substring(1).split("/")) {
                parent += "/" + part;
                if (zk.exists(parent, false) == null) {
                    zk.create(parent, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                }
            }
            zk.create(path, now, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
        } catch (KeeperException e) {
            throw new IOException("Can't set " + path + ": " + e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    @Override
    public void close() {
        if (zk != null) {
            try {
                zk.close();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
