/*
 * Checks dashboard info built from the master server's cluster-info answer and the clusters file:
 * the plain form, the version-only form, another cluster's view and -usage. It also checks service
 * counts read from a ZooKeeper test server. Results are read by walking named output nodes with
 * child() and value(). Every test relies on the clusters file written beforehand, where the
 * default cluster and a secure other.cluster share one server and down.cluster points at port 1.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/** The dashboard command against the server stand-in (and ZooKeeper's own server for services). */
public class DashboardTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int INFO = CLDBProg.ClusterInfoProc.getNumber();

    @Before
    public void clusters() throws Exception {
        Files.writeString(home.resolve("conf/mapr-clusters.conf"), CLUSTER + " 127.0.0.1:" + standIn.getPort() + "\n"
                + "other.cluster secure=true 127.0.0.1:" + standIn.getPort() + "\n"
                + "down.cluster 127.0.0.1:1\n");
        // The figures are picked to show unit conversion in the expected values: 2047 MB capacity
        // is expected as 1 and 3071 MB tiered as 2 (whole GB, rounded down), 3072 and 8192 MB as 3
        // and 8, cpuUsed 3.7 as 3, and utilization 131 as 65.
        answer(CLDB, INFO, "buildVersion: \"7.9.0\" dareEnforced: true clusterNumLiveFileServers: 2"
                + " clusterCpuUtilization: 131 clusterCpuCount: 16 clusterCpuUsed: 3.7 clusterMemCapacitySizeMB: 64000"
                + " clusterMemOccupiedSizeMB: 32000 clusterCapacitySizeMB: 2047 clusterOccupiedSizeMB: 3072"
                + " volSummary { mountedCount: 5 mountedSizeMB: 100 totalSizeMB: 4096 totalLogicalSizeMB: 8192"
                + " tieredTotalLogicalSizeMB: 3071 metaDBUsedMB: 9 }"
                + " labelStats { label: \"ssd\" capacity: 100 } labelStats { label: \"hdd\" capacity: 200 }");
    }

    /** The node's child of that name; a node whose value is a node stands for that node. */
    private static OutputNode child(OutputNode node, String name) {
        // Only one level is unwrapped; a missing name fails the test and lists the names present.
        if (node.getValue() instanceof OutputNode) {
            node = (OutputNode) node.getValue();
        }
        for (OutputNode c : node.getChildren()) {
            if (name.equals(c.getName())) {
                return c;
            }
        }
        throw new AssertionError("no " + name + " in " + node.getChildren().stream().map(OutputNode::getName)
                .collect(Collectors.toList()));
    }

    /** The names of the node's children (of the node it stands for). */
    private static String names(OutputNode node) {
        if (node.getValue() instanceof OutputNode) {
            node = (OutputNode) node.getValue();
        }
        return node.getChildren().stream().map(OutputNode::getName).collect(Collectors.toList()).toString();
    }

    /**
     * Steps from node through each name in turn and returns the last node's value, so value(info,
     * "cluster", "name") reads info.cluster.name.
     */
    private static Object value(OutputNode node, String... path) {
        for (String name : path) {
            node = child(node, name);
        }
        return node.getValue();
    }

    /**
     * Fails on any output error, printing them, or on anything but exactly one output node, which
     * it returns.
     */
    private static OutputNode only(CommandOutput out) {
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        Assert.assertEquals(1, out.getOutput().getOutputNodes().size());
        return out.getOutput().getOutputNodes().get(0);
    }

    @Test
    public void infoShowsTheClustersFiguresInTheirUnits() throws Exception {
        OutputNode info = only(run("dashboard", "info"));
        // Other requests may come first, so any recorded request may match; it must ask for
        // columns -1.
        Assert.assertTrue(lastRequest(), standIn.requests().stream().anyMatch(r -> r.matches(
                "program=" + CLDB + " proc=" + INFO + " ClusterInfoRequest \\{ creds \\{.*\\} columns: -1 \\}")));
        Assert.assertEquals(CLUSTER, value(info, "cluster", "name"));
        Assert.assertEquals("127.0.0.1", value(info, "cluster", "ip"));
        Assert.assertEquals(true, value(info, "cluster", "dare"));
        Assert.assertEquals("other.cluster", value(info, "multi_cluster_info", "name"));
        Assert.assertEquals("7.9.0", value(info, "version"));
        Assert.assertEquals(5, value(info, "volumes", "mounted", "total"));
        Assert.assertEquals(65, value(info, "utilization", "cpu", "util"));
        Assert.assertEquals(3L, value(info, "utilization", "cpu", "active"));
        Assert.assertEquals(1L, value(info, "utilization", "disk_space", "total"));
        Assert.assertEquals(3L, value(info, "utilization", "disk_space", "active"));
        Assert.assertEquals(8L, value(info, "utilization", "compression", "uncompressed"));
        Assert.assertEquals(2L, value(info, "utilization", "tiering", "logicalUsed"));
        Assert.assertEquals(9L, value(info, "utilization", "tiering", "metaDBUsedMB"));
        // The two labelStats entries become one node and its peer, in answer order.
        OutputNode labels = child(info, "labels_stats");
        Assert.assertEquals("ssd", value(labels, "label"));
        Assert.assertEquals("hdd", value(labels.getPeers().get(0), "label"));
        Assert.assertFalse(info.getChildren().stream().anyMatch(c -> c.getName().equals("mirrors")));
    }

    @Test
    public void versionAndMultiClusterInfoStopEarlyAndAnotherClusterIsReportedAsItself() throws Exception {
        OutputNode info = only(run("dashboard", "info", "-version", "true"));
        Assert.assertEquals("[version]", names(info));
        // Naming other.cluster swaps roles: it becomes the cluster, marked secure from its entry,
        // the default cluster moves into multi_cluster_info, and version is left out.
        info = only(run("dashboard", "info", "-cluster", "other.cluster", "-multi_cluster_info", "true"));
        Assert.assertEquals("other.cluster", value(info, "cluster", "name"));
        Assert.assertEquals(true, value(info, "cluster", "secure"));
        Assert.assertEquals(CLUSTER, value(info, "multi_cluster_info", "name"));
        Assert.assertFalse(info.getChildren().stream().anyMatch(c -> c.getName().equals("version")));
    }

    @Test
    public void mistakesAreRefusedBeforeAnyRequest() throws Exception {
        // The unchanged count shows that no mistake sent a request: an unknown cluster gives 133,
        // and -usage clashes with -version, -multi_cluster_info and -zkconnect.
        int before = standIn.requests().size();
        Assert.assertEquals(133, onlyError(run("dashboard", "info", "-cluster", "no.such.cluster")).getErrorCode());
        for (String other : new String[] {"-version", "-multi_cluster_info"}) {
            Assert.assertEquals("-usage cannot be used with " + other,
                    onlyError(run("dashboard", "info", "-usage", "true", other, "true")).getErrorDescription());
        }
        Assert.assertEquals("-usage cannot be used with -zkconnect",
                onlyError(run("dashboard", "info", "-usage", "true", "-zkconnect", "127.0.0.1:2181")).getErrorDescription());
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void usageCollectsTheListsAndFailsWholeWhenTheClusterIsDown() throws Exception {
        int before = standIn.requests().size();
        OutputNode usage = only(run("dashboard", "info", "-usage", "true"));
        // -usage gathers its parts under these names in this order, and dashboardInfo repeats the
        // info figures, such as disk_space total 1.
        Assert.assertEquals("[generatedAt, cluster, multi_cluster_info, licenseList, nodeList, dashboardInfo, volumeList]",
                names(usage));
        Assert.assertEquals(1L, value(usage, "dashboardInfo", "disk_space", "total"));
        // Only this run's requests are searched for the volume list.
        List<String> requests = standIn.requests().subList(before, standIn.requests().size());
        Assert.assertTrue(requests.toString(), requests.stream().anyMatch(r -> r.contains(" VolumeListRequest ")));

        // An unreachable cluster fails the whole -usage run with a single error, code 10003.
        Assert.assertEquals(10003, onlyError(run("dashboard", "info", "-usage", "true", "-cluster", "down.cluster"))
                .getErrorCode());
    }

    @Test
    public void servicesCountRunningStandbyStoppedAndFailedNodes() throws Exception {
        try (ZooKeeperTestServer zk = new ZooKeeperTestServer()) {
            // Nodes under /services count as active; among the rest, node2 with last.action=failed
            // counts as failed, node3 with stop as stopped and node4, with no last.action, as
            // standby, so nfs totals 4.
            zk.put("/services/nfs/node1", new byte[0]);
            zk.put("/services/cldb/node1", new byte[0]);
            zk.put("/services_config/nfs/node1", "services=nfs:1;cldb:all\n");
            zk.put("/services_config/nfs/node2", "services=nfs:1;cldb:all\nlast.action=failed\n");
            zk.put("/services_config/nfs/node3", "services=nfs:1;cldb:all\nlast.action=stop\n");
            zk.put("/services_config/nfs/node4", "services=nfs:1;cldb:all\n");
            zk.put("/services_config/cldb/node1", "services=nfs:1;cldb:all\n");
            zk.put("/services_config/cldb/node2", "services=nfs:1;cldb:all\nlast.action=stop\n");
            OutputNode info = only(run("dashboard", "info", "-zkconnect", zk.connect));
            Assert.assertEquals(1, value(info, "services", "nfs", "active"));
            Assert.assertEquals(1, value(info, "services", "nfs", "standby"));
            Assert.assertEquals(1, value(info, "services", "nfs", "stopped"));
            Assert.assertEquals(1, value(info, "services", "nfs", "failed"));
            Assert.assertEquals(4, value(info, "services", "nfs", "total"));
            Assert.assertEquals(1, value(info, "services", "cldb", "stopped"));
            // every cldb node may run it: no standby figure
            Assert.assertEquals("[active, stopped, failed, total]", names(child(child(info, "services"), "cldb")));
            // no resource manager is running: no yarn figures
            Assert.assertFalse(info.getChildren().stream().anyMatch(c -> c.getName().equals("yarn")));
        }
    }
}
