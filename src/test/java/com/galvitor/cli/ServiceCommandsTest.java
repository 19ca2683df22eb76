/*
 * Runs service list and service info against ZooKeeper entries written once for the class and
 * checks the JSON rows they produce. Registrations under /services hold serialized ServiceData
 * that marks a service as running, with optional memory and extended info. Entries under
 * /services_config hold key=value text that supplies last.action, a log path or a display name.
 * The list state follows last.action unless a registration shows the service running. The info
 * command reports every registered host and marks the one that the master entry points to.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.proto.Common;

import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/** service list and info, which read the services' registrations in ZooKeeper. */
public class ServiceCommandsTest extends StandInTestBase {

    private static ZooKeeperTestServer zk;

    /**
     * Builds a running registration for host and port; a null memory leaves the field unset, which
     * info shows as "Not set", while 0.0 makes list show "Auto".
     */
    static byte[] running(String host, int port, Double memory) {
        Common.ServiceData.Builder d = Common.ServiceData.newBuilder().setHost(host).setPort(port).setIsRunning(true);
        if (memory != null) {
            d.setMemory(memory);
        }
        return d.build().toByteArray();
    }

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        zk = new ZooKeeperTestServer();
        Files.writeString(home.resolve("conf/mapr-clusters.conf"),
                CLUSTER + " 127.0.0.1:" + standIn.getPort() + " zk=" + zk.connect + "\n");
        zk.put("/services/fileserver/localhost", running("localhost", 5660, 0.0));
        // This cldb entry has memory 4096 and an extended info pair; info shows them as Memory
        // 4096.0 and ExtendedInfo {"epoch":"7"}.
        zk.put("/services/cldb/localhost", Common.ServiceData.newBuilder().setHost("localhost").setPort(7222)
                .setIsRunning(true).setMemory(4096).addExtinfo(Common.ExtendedInfo.newBuilder()
                        .setKey("epoch").setValue("7")).build().toByteArray());
        zk.put("/services/cldb/other.node", running("other.node", 7222, null));
        // The master entry names localhost, so localhost's row gets IsPrimary true. It is not
        // counted as a node itself: info for cldb shows two rows.
        zk.put("/services/cldb/master", running("localhost", 7222, null));
        zk.put("/services/tasktracker/localhost", running("localhost", 50060, null));
        zk.put("/services_config/fileserver/localhost", "");
        zk.put("/services_config/cldb/localhost", "");
        // nfs has last.action=stop and no registration, giving state 3. tasktracker's failed is
        // ignored because it is registered as running (state 2), while jobtracker's failed gives
        // state 4.
        zk.put("/services_config/nfs/localhost", "last.action=stop\n");
        zk.put("/services_config/hbmaster/localhost", "");
        zk.put("/services_config/tasktracker/localhost", "last.action=failed\n");
        zk.put("/services_config/jobtracker/localhost", "last.action=failed\n");
        // webapp is configured only on other.node, yet list for localhost still shows it, with
        // state 0 and the log path and display name taken from this text.
        zk.put("/services_config/webapp/other.node",
                "service.logs.location=/var/log/webapp\nservice.displayname=Web App\n");
    }

    @AfterClass
    public static void stopZooKeeper() throws Exception {
        zk.close();
    }

    /** Each listed service's row as JSON, by its name. */
    private static Map<String, String> rows(CommandOutput out) {
        // Keyed by the first child's value, the service name; the TreeMap keeps the rows sorted
        // for stable failure messages.
        Map<String, String> rows = new TreeMap<String, String>();
        for (OutputNode row : out.getOutput().getOutputNodes()) {
            rows.put(String.valueOf(row.getChildren().get(0).getValue()), row.toJSONString());
        }
        return rows;
    }

    @Test
    public void listShowsTheNodesServicesWithMemoryLogsAndNames() throws Exception {
        CommandOutput out = run("service", "list", "-node", "localhost");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        Map<String, String> rows = rows(out);
        Assert.assertEquals("{\"name\":\"fileserver\",\"state\":2,\"memallocated\":\"Auto\",\"logpath\":\""
                + home + "/logs/fileserver.log\",\"displayname\":\"fileserver\"}", rows.get("fileserver"));
        Assert.assertEquals("{\"name\":\"cldb\",\"state\":2,\"memallocated\":\"4096.0\",\"logpath\":\""
                + home + "/logs/cldb.log\",\"displayname\":\"cldb\"}", rows.get("cldb"));
        // not a known service, configured on another node only: its log path and name from there
        Assert.assertEquals("{\"name\":\"webapp\",\"state\":0,\"logpath\":\"/var/log/webapp\","
                + "\"displayname\":\"Web App\"}", rows.get("webapp"));
        Assert.assertEquals("{\"n\":\"webapp\",\"s\":0,\"lp\":\"/var/log/webapp\",\"dn\":\"Web App\"}",
                rows(run("service", "list", "-node", "localhost", "-output", "terse")).get("webapp"));
    }

    @Test
    public void stateFollowsLastActionUnlessTheServiceRuns() throws Exception {
        Map<String, String> rows = rows(run("service", "list", "-node", "localhost"));
        // The seven rows are fileserver, cldb, nfs, hbmaster, tasktracker, jobtracker and webapp,
        // one per distinct service name across both trees.
        Assert.assertEquals(rows.keySet().toString(), 7, rows.size());
        Assert.assertTrue(rows.get("nfs"), rows.get("nfs").contains("\"state\":3"));           // stop
        Assert.assertTrue(rows.get("jobtracker"), rows.get("jobtracker").contains("\"state\":4")); // failed
        Assert.assertTrue(rows.get("tasktracker"), rows.get("tasktracker").contains("\"state\":2")); // runs
        Assert.assertTrue(rows.get("hbmaster"), rows.get("hbmaster").contains("\"state\":5"));  // standby
    }

    @Test
    public void infoShowsEveryNodeAndFlagsTheMaster() throws Exception {
        CommandOutput out = run("service", "info", "-name", "cldb");
        Map<String, String> nodes = new TreeMap<String, String>();
        for (OutputNode n : out.getOutput().getOutputNodes()) {
            // Child index 1 holds the host, after IsPrimary at index 0.
            nodes.put(String.valueOf(n.getChildren().get(1).getValue()), n.toJSONString());
        }
        Assert.assertEquals("{\"IsPrimary\":[true],\"Host\":\"localhost\",\"Port\":7222,\"Memory\":4096.0,"
                + "\"IsRunning\":true,\"ExtendedInfo\":{\"epoch\":\"7\"}}", nodes.get("localhost"));
        Assert.assertEquals("{\"IsPrimary\":[false],\"Host\":\"other.node\",\"Port\":7222,"
                + "\"Memory\":\"Not set\",\"IsRunning\":true}", nodes.get("other.node"));
    }

    @Test
    public void mistakesAreReported() throws Exception {
        Assert.assertEquals("Node's hostname provided is empty/null.",
                onlyError(run("service", "list", "-node", "")).getErrorDescription());
        Assert.assertEquals("Cannot find service nosuch",
                onlyError(run("service", "info", "-name", "nosuch")).getErrorDescription());
    }

    /**
     * The conf is rewritten without zk= so that only -zkconnect can reach ZooKeeper, and it is
     * restored in finally so that later tests still find zk.
     */
    @Test
    public void zkconnectIsUsedOnlyWhenTheClusterNamesNoZooKeeper() throws Exception {
        String conf = Files.readString(home.resolve("conf/mapr-clusters.conf"));
        try {
            Files.writeString(home.resolve("conf/mapr-clusters.conf"), CLUSTER + " 127.0.0.1:" + standIn.getPort() + "\n");
            // Without any ZooKeeper the command fails with code 10009.
            Assert.assertEquals(10009, onlyError(run("service", "info", "-name", "cldb")).getErrorCode());
            Assert.assertEquals(2, run("service", "info", "-name", "cldb", "-zkconnect", zk.connect)
                    .getOutput().getOutputNodes().size());
        } finally {
            Files.writeString(home.resolve("conf/mapr-clusters.conf"), conf);
        }
        // the cluster's own ZooKeeper wins over a given one
        Assert.assertEquals(2, run("service", "info", "-name", "cldb", "-zkconnect", "127.0.0.1:1")
                .getOutput().getOutputNodes().size());
    }
}
