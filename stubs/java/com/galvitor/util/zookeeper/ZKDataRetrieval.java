// Stand-in for the cluster client library's ZooKeeper reader, written for this project on the
// real ZooKeeper client. It reads, on each call, this layout:
//   /servers/<n>                    data: a node's name (text)
//   /services/<service>/<node>      data: the service on that node (Common.ServiceData, binary)
//   /services/<service>/master      data: the service's master (Common.ServiceData, binary)
//   /services_config/<service>/<node>  data: the service's properties on that node (properties text)
// and the ResourceManager leader znode named in the constructor (data as the leader wrote it).
package com.galvitor.util.zookeeper;

import com.galvitor.fs.proto.Common;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

public class ZKDataRetrieval {
    private static final int SESSION_TIMEOUT_MS = 30000;
    private static final int CONNECT_WAIT_MS = 10000;
    private static final String SERVERS = "/servers";
    private static final String SERVICES = "/services";
    private static final String SERVICES_CONFIG = "/services_config";
    private static final String MASTER = "master";

    private final ZooKeeper zk;
    private final String rmHAZNode;

    /**
     * Connects and waits until the session is up; IllegalStateException when it doesn't come up.
     * The cluster name is accepted and not used: one ZooKeeper ensemble serves one cluster.
     */
    public ZKDataRetrieval(String zkConnectString, String rmHAZNode, String clusterName) {
        this.rmHAZNode = rmHAZNode;
        CountDownLatch connected = new CountDownLatch(1);
        try {
            zk = new ZooKeeper(zkConnectString, SESSION_TIMEOUT_MS, (WatchedEvent e) -> {
                if (e.getState() == Watcher.Event.KeeperState.SyncConnected) {
                    connected.countDown();
                }
            });
        } catch (IOException e) {
            throw new IllegalStateException("Can't connect to ZooKeeper at " + zkConnectString, e);
        }
        try {
            if (!connected.await(CONNECT_WAIT_MS, TimeUnit.MILLISECONDS)) {
                close();
                throw new IllegalStateException("No ZooKeeper session at " + zkConnectString);
            }
        } catch (InterruptedException e) {
            close();
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted connecting to ZooKeeper at " + zkConnectString, e);
        }
    }

    public ZooKeeper getZKObject() {
        return zk;
    }

    /** The names in /servers. */
    public List<String> getServersInfo() {
        List<String> servers = new ArrayList<String>();
        for (String child : children(SERVERS)) {
            byte[] data = data(SERVERS + "/" + child);
            if (data != null) {
                servers.add(new String(data, StandardCharsets.UTF_8));
            }
        }
        return servers;
    }

    /** Service to the nodes it runs on. */
    public Map<String, List<String>> getServicesMap() {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        for (String service : children(SERVICES)) {
            List<String> nodes = new ArrayList<String>(children(SERVICES + "/" + service));
            nodes.remove(MASTER);
            map.put(service, nodes);
        }
        return map;
    }

    /** Service to the nodes it is configured on. */
    public Map<String, List<String>> getConfigServicesMap() {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        for (String service : children(SERVICES_CONFIG)) {
            map.put(service, new ArrayList<String>(children(SERVICES_CONFIG + "/" + service)));
        }
        return map;
    }

    /** Service to its master's data, for the services that have a master. */
    public Map<String, Common.ServiceData> getServiceToMasterMap() {
        Map<String, Common.ServiceData> map = new HashMap<String, Common.ServiceData>();
        for (String service : children(SERVICES)) {
            Common.ServiceData master = serviceData(SERVICES + "/" + service + "/" + MASTER);
            if (master != null) {
                map.put(service, master);
            }
        }
        return map;
    }

    /** Service to (node, or "master" for its master, to the service's data there). */
    public Map<String, Map<String, Common.ServiceData>> getServiceToNodeMap() {
        Map<String, Map<String, Common.ServiceData>> map = new HashMap<String, Map<String, Common.ServiceData>>();
        for (String service : children(SERVICES)) {
            Map<String, Common.ServiceData> nodes = new HashMap<String, Common.ServiceData>();
            for (String node : children(SERVICES + "/" + service)) {
                Common.ServiceData d = serviceData(SERVICES + "/" + service + "/" + node);
                if (d != null) {
                    nodes.put(node, d);
                }
            }
            map.put(service, nodes);
        }
        return map;
    }

    /** Service to (node to the service's configured properties on that node). */
    public Map<String, Map<String, Properties>> getServiceToPropertiesMap() {
        Map<String, Map<String, Properties>> map = new HashMap<String, Map<String, Properties>>();
        for (String service : children(SERVICES_CONFIG)) {
            Map<String, Properties> nodes = new HashMap<String, Properties>();
            for (String node : children(SERVICES_CONFIG + "/" + service)) {
                byte[] data = data(SERVICES_CONFIG + "/" + service + "/" + node);
                Properties props = new Properties();
                if (data != null) {
                    try {
                        props.load(new StringReader(new String(data, StandardCharsets.UTF_8)));
                    } catch (IOException e) {
                        throw new IllegalStateException("Bad properties in ZooKeeper at " + service + "/" + node, e);
                    }
                }
                nodes.put(node, props);
            }
            map.put(service, nodes);
        }
        return map;
    }

    /** The ResourceManager leader's data; null without a leader znode. */
    public byte[] getActiveRMZNodeData() {
        return rmHAZNode == null || rmHAZNode.isEmpty() ? null : data(rmHAZNode);
    }

    private Common.ServiceData serviceData(String path) {
        byte[] data = data(path);
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            return Common.ServiceData.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalStateException("Bad service data in ZooKeeper at " + path, e);
        }
    }

    /** The znode's children; none where it doesn't exist. */
    private List<String> children(String path) {
        try {
            return zk.getChildren(path, false);
        } catch (KeeperException.NoNodeException e) {
            return new ArrayList<String>();
        } catch (KeeperException e) {
            throw new IllegalStateException("ZooKeeper error reading " + path, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted reading " + path, e);
        }
    }

    /** The znode's data; null where it doesn't exist. */
    private byte[] data(String path) {
        try {
            return zk.getData(path, false, null);
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (KeeperException e) {
            throw new IllegalStateException("ZooKeeper error reading " + path, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted reading " + path, e);
        }
    }

    private void close() {
        try {
            zk.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
