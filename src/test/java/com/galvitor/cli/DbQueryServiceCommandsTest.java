/*
 * Checks the cluster queryservice setconfig, getconfig and clearconfig commands against a
 * ZooKeeper server started once for the class. The clusters config written at class start maps
 * CLUSTER to the local address and to that server's connect string, which is how the commands find
 * ZooKeeper; a cluster name missing from it fails. Before each test the /queryservice node is
 * deleted, so every test starts with no setting. Results are read back either from the command's
 * output nodes or straight from the node's data, parsed as Java properties.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;

import java.io.StringReader;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import org.apache.zookeeper.ZooKeeper;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** cluster queryservice: the query service setting, kept in the cluster's ZooKeeper. */
public class DbQueryServiceCommandsTest extends StandInTestBase {

    /**
     * Shared by all tests; it is created in startZooKeeper and closed in stopZooKeeper.
     */
    private static ZooKeeperTestServer zk;

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        zk = new ZooKeeperTestServer();
        // This must be written before any command runs, since the cluster's ZooKeeper address is
        // taken from this line.
        Files.writeString(home.resolve("conf/mapr-clusters.conf"),
                CLUSTER + " 127.0.0.1:" + standIn.getPort() + " zk=" + zk.connect + "\n");
    }

    @AfterClass
    public static void stopZooKeeper() throws Exception {
        zk.close();
    }

    @Before
    public void noSetting() throws Exception {
        // The delete runs only when the node is present, so a test that never wrote the setting is
        // covered too.
        if (zk.children("/").contains("queryservice")) {
            zk.delete("/queryservice");
        }
    }

    private static String nodesJoined(CommandOutput out) {
        // Fails the test on any output error, then joins each node's JSON with no separator, so
        // empty output yields an empty string.
        Assert.assertEquals(List.of(), out.getOutput().getOutputErrors());
        StringBuilder sb = new StringBuilder();
        for (OutputNode n : out.getOutput().getOutputNodes()) {
            sb.append(n.toJSONString());
        }
        return sb.toString();
    }

    private static Properties stored() throws Exception {
        // Opens its own client with a 30000 ms session timeout and a watcher that ignores events,
        // and closes it in finally even when the read throws.
        ZooKeeper c = new ZooKeeper(zk.connect, 30000, e -> { });
        try {
            Properties p = new Properties();
            // The node's bytes are decoded as UTF-8 and read as key=value lines.
            p.load(new StringReader(new String(c.getData("/queryservice", false, null), "UTF-8")));
            return p;
        } finally {
            c.close();
        }
    }

    @Test
    public void setconfigKeepsTheFlagAndTheConnectionValues() throws Exception {
        Assert.assertEquals("", nodesJoined(run("cluster", "queryservice", "setconfig", "-enabled", "true",
                "-clusterid", "drill1", "-storageplugin", "dfs", "-znode", "/drill")));
        Properties p = stored();
        Assert.assertEquals("true", p.getProperty("enabled"));
        Assert.assertEquals("drill1", p.getProperty("clusterid"));
        Assert.assertEquals("dfs", p.getProperty("storageplugin"));
        Assert.assertEquals("/drill", p.getProperty("znode"));
        // A missing -znode is an output error, and the check after it shows the setting stored
        // earlier was left unchanged.
        Assert.assertEquals("Required parameter missing: znode", onlyError(run("cluster", "queryservice", "setconfig",
                "-enabled", "false", "-clusterid", "d", "-storageplugin", "dfs")).getErrorDescription());
        Assert.assertEquals("true", stored().getProperty("enabled"));
    }

    @Test
    public void getconfigShowsTheSettingWithTheClustersZooKeeper() throws Exception {
        // With no node stored, getconfig still answers: enabled is false and only the ZooKeeper
        // connect string is added.
        Assert.assertEquals("{\"enabled\":false,\"zookeeper\":\"" + zk.connect + "\"}", nodesJoined(run("cluster", "queryservice", "getconfig")));
        zk.put("/queryservice", "enabled=true\nclusterid=drill1\nstorageplugin=dfs\nznode=/drill\n");
        Assert.assertEquals("{\"enabled\":true,\"zookeeper\":\"" + zk.connect + "\",\"clusterid\":\"drill1\","
                + "\"storageplugin\":\"dfs\",\"znode\":\"/drill\"}",
                nodesJoined(run("cluster", "queryservice", "getconfig", "-cluster", CLUSTER)));
        // An unknown cluster is thrown as CLIProcessingException rather than reported as an output
        // error.
        CLIProcessingException e = Assert.assertThrows(CLIProcessingException.class,
                () -> run("cluster", "queryservice", "getconfig", "-cluster", "nosuch"));
        Assert.assertTrue(e.getMessage(), e.getMessage().endsWith("No ZooKeeper for cluster nosuch in mapr-clusters.conf"));
    }

    @Test
    public void clearconfigRemovesTheSetting() throws Exception {
        zk.put("/queryservice", "enabled=true\nznode=/drill\n");
        Assert.assertEquals("", nodesJoined(run("cluster", "queryservice", "clearconfig")));
        Assert.assertFalse(zk.children("/").contains("queryservice"));
        // Clearing again when nothing is stored still succeeds with empty output.
        Assert.assertEquals("", nodesJoined(run("cluster", "queryservice", "clearconfig")));
        Assert.assertThrows(CLIProcessingException.class,
                () -> run("cluster", "queryservice", "clearconfig", "-cluster", "nosuch"));
    }
}
