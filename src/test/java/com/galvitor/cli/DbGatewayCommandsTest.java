/*
 * Tests the cluster gateway commands: get, set, delete, list and resolve exchange requests with
 * the master server through answer, and local reads gateway service nodes from a ZooKeeper server
 * kept for the whole class. The class setup writes a cluster file naming the default cluster with
 * that ZooKeeper and a second cluster "other" without one, so the cluster choice decides whether
 * local can run. Each test starts with no gateway nodes. Checks compare recorded requests, request
 * counts and the output nodes or single error.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbreplicator;

import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * cluster gateway: the gateway settings the master server keeps, and the gateways running on the
 * cluster as ZooKeeper lists them. A second cluster "other" has no ZooKeeper.
 */
public class DbGatewayCommandsTest extends StandInTestBase {

    private static final int CLDB = Common.MapRProgramId.CldbProgramId.getNumber();
    /**
     * Shared by every test in the class: started once in startZooKeeper, emptied before each test
     * and closed after all of them.
     */
    private static ZooKeeperTestServer zk;

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        zk = new ZooKeeperTestServer();
        // Both clusters point at standIn's port, and only CLUSTER has a zk= entry. local fails for
        // "other" because of that difference.
        Files.writeString(home.resolve("conf/mapr-clusters.conf"),
                CLUSTER + " 127.0.0.1:" + standIn.getPort() + " zk=" + zk.connect + "\n"
                + "other 127.0.0.1:" + standIn.getPort() + "\n");
    }

    @AfterClass
    public static void stopZooKeeper() throws Exception {
        zk.close();
    }

    @Before
    public void noGateways() throws Exception {
        // Removes the nodes left by the local tests, so that gateway counts in one test do not
        // depend on another.
        for (String node : zk.children("/services/gateway")) {
            zk.delete("/services/gateway/" + node);
        }
    }

    /**
     * Fails on any output error, then joins each node's JSON with no separator, so an output with
     * no nodes gives "".
     */
    private static String nodesJoined(CommandOutput out) {
        Assert.assertEquals(List.of(), out.getOutput().getOutputErrors());
        StringBuilder sb = new StringBuilder();
        for (OutputNode n : out.getOutput().getOutputNodes()) {
            sb.append(n.toJSONString());
        }
        return sb.toString();
    }

    /** The output's one node as name=value. */
    private static String only(CommandOutput out) {
        // Errors are checked first so that a failed command reports its error here rather than a
        // node count mismatch.
        Assert.assertEquals(List.of(), out.getOutput().getOutputErrors());
        Assert.assertEquals(1, out.getOutput().getOutputNodes().size());
        OutputNode n = out.getOutput().getOutputNodes().get(0);
        return n.getName() + "=" + n.getValue();
    }

    private static void answerCldb(CLDBProg proc, String reply) throws Exception {
        answer(CLDB, proc.getNumber(), reply);
    }

    @Test
    public void getShowsTheSettingOrThatThereIsNone() throws Exception {
        answerCldb(CLDBProg.DBReplGatewayConfigGetProc, "status: 0 gatewayConfig: \"gw1:7661 gw2\"");
        // -cluster other only picks where the request goes; the output names the target c2 and the
        // setting as stored.
        Assert.assertEquals("{\"cluster\":\"c2\",\"gatewayConfig\":\"gw1:7661 gw2\"}",
                nodesJoined(run("cluster", "gateway", "get", "-dstcluster", "c2", "-cluster", "other")));
        // get sends root credentials with uid 0 along with the target cluster name.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("DBReplGatewayConfigGetRequest { creds { uid: 0 gids: 0 userName: \"root\" } clusterName: \"c2\" }"));
        // Status 2 is passed through as error code 2 with a "not defined" message.
        answerCldb(CLDBProg.DBReplGatewayConfigGetProc, "status: 2");
        OutputError e = onlyError(run("cluster", "gateway", "get", "-dstcluster", "c2"));
        Assert.assertEquals(2, e.getErrorCode());
        Assert.assertEquals("gateway not defined for cluster c2", e.getErrorDescription());
        Assert.assertEquals("Required parameter missing: dstcluster", onlyError(run("cluster", "gateway", "get")).getErrorDescription());
    }

    @Test
    public void anUnknownTargetClusterIsRefusedBeforeSending() throws Exception {
        // The request count must not change, which proves that an unknown -cluster is refused
        // before anything is sent.
        int before = standIn.requests().size();
        for (String cmd : new String[] {"get", "delete", "list"}) {
            OutputError e = onlyError(run("cluster", "gateway", cmd, "-dstcluster", "c2", "-cluster", "nosuch"));
            Assert.assertEquals(10003, e.getErrorCode());
            Assert.assertEquals("Cluster nosuch does not exist", e.getErrorDescription());
        }
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void setSendsTheSettingAsTyped() throws Exception {
        answerCldb(CLDBProg.DBReplGatewayConfigSetProc, "status: 0");
        // The setting is sent exactly as typed, with its ; space and , separators kept.
        CommandOutput out = run("cluster", "gateway", "set", "-dstcluster", "c2", "-gateways", "gw1:7660;gw2 gw3,10.0.0.3:7661");
        Assert.assertEquals("", nodesJoined(out));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("clusterName: \"c2\" gatewayConfig: \"gw1:7660;gw2 gw3,10.0.0.3:7661\" }"));
        // Status 1 is shown as a permission error.
        answerCldb(CLDBProg.DBReplGatewayConfigSetProc, "status: 1");
        Assert.assertEquals("Operation not permitted : User not authorized on the cluster",
                onlyError(run("cluster", "gateway", "set", "-dstcluster", "c2", "-gateways", "gw1")).getErrorDescription());
    }

    @Test
    public void setChecksEachEntryBeforeSending() throws Exception {
        int before = standIn.requests().size();
        // Each input is refused with 10003 and nothing is sent. The addresses fail for having
        // three parts or an octet above 255, the ports for being above 65535 or not numeric, and
        // the empty or duplicate entries on their own.
        String[][] bad = {
            {"1.2.3:7660", "Incorrect gateway config provided: Invalid ipaddress 1.2.3"},
            {"gw1 10.0.0.256", "Incorrect gateway config provided: Invalid ipaddress 10.0.0.256"},
            {"gw1:70000", "Incorrect gateway config provided: Invalid port: 70000"},
            {"gw1:76x", "Incorrect gateway config provided: Invalid port: 76x"},
            {"gw1;:7660", "Incorrect gateway config provided: Empty host/port"},
            {"gw1;;gw2", "Incorrect gateway config provided: "},
            {"gw1 gw2 gw1", "Duplicate host entry gw1 found!"},
        };
        for (String[] b : bad) {
            OutputError e = onlyError(run("cluster", "gateway", "set", "-dstcluster", "c2", "-gateways", b[0]));
            Assert.assertEquals(b[0], 10003, e.getErrorCode());
            Assert.assertEquals(b[0], b[1], e.getErrorDescription());
        }
        // No request reached the server for any of the seven inputs.
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void deleteSendsTheClusterAndShowsWhenThereIsNone() throws Exception {
        answerCldb(CLDBProg.DBReplGatewayConfigDeleteProc, "status: 0");
        Assert.assertEquals("", nodesJoined(run("cluster", "gateway", "delete", "-dstcluster", "c2")));
        Assert.assertTrue(lastRequest(), lastRequest().contains("DBReplGatewayConfigDeleteRequest {"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("clusterName: \"c2\" }"));
        // Status 2 reads as "not defined", and the next check shows another nonzero status such as
        // 5 gets a generic message with the number.
        answerCldb(CLDBProg.DBReplGatewayConfigDeleteProc, "status: 2");
        Assert.assertEquals("gateway not defined for cluster c2",
                onlyError(run("cluster", "gateway", "delete", "-dstcluster", "c2")).getErrorDescription());
        answerCldb(CLDBProg.DBReplGatewayConfigDeleteProc, "status: 5");
        Assert.assertEquals("Deleting gateway config failed with error 5",
                onlyError(run("cluster", "gateway", "delete", "-dstcluster", "c2")).getErrorDescription());
    }

    @Test
    public void listShowsEverySettingOrThatThereIsNone() throws Exception {
        answerCldb(CLDBProg.DBReplGatewayConfigListProc, "status: 0 "
                + "gatewayConfigs { clusterName: \"c2\" gatewayConfig: \"gw1\" } "
                + "gatewayConfigs { clusterName: \"c3\" gatewayConfig: \"gw2:7661\" }");
        Assert.assertEquals("{\"cluster\":\"c2\",\"gatewayConfig\":\"gw1\"}{\"cluster\":\"c3\",\"gatewayConfig\":\"gw2:7661\"}",
                nodesJoined(run("cluster", "gateway", "list")));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("DBReplGatewayConfigListRequest { creds { uid: 0 gids: 0 userName: \"root\" } }"));
        // Status 0 with no configs is still reported as error 2.
        answerCldb(CLDBProg.DBReplGatewayConfigListProc, "status: 0");
        OutputError e = onlyError(run("cluster", "gateway", "list"));
        Assert.assertEquals(2, e.getErrorCode());
        Assert.assertEquals("No gateways configured", e.getErrorDescription());
    }

    @Test
    public void resolveShowsTheGatewaysAddresses() throws Exception {
        answerCldb(CLDBProg.DBReplGatewayConfigGetProc,
                "status: 0 gatewayConfig: \"127.0.0.1:7661;127.0.0.2:7661 gw3,127.0.0.3\"");
        Assert.assertEquals("{\"GatewayHosts\":\"127.0.0.1:7661;127.0.0.2:7661 127.0.0.3:7660\",\"Source\":\"CLDB\"}",
                nodesJoined(run("cluster", "gateway", "resolve", "-dstcluster", "c2")));
        // Unlike get, resolve sends no credentials.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("DBReplGatewayConfigGetRequest { clusterName: \"c2\" }"));
        answerCldb(CLDBProg.DBReplGatewayConfigGetProc, "status: 2");
        // For "other", status 2 becomes error 10003 saying that no gateway was found.
        OutputError e = onlyError(run("cluster", "gateway", "resolve", "-dstcluster", "c9", "-cluster", "other"));
        Assert.assertEquals(10003, e.getErrorCode());
        Assert.assertEquals("No gateway found for cluster c9", e.getErrorDescription());
    }

    private static void gatewayNode(String node, int port, boolean running) throws Exception {
        // Stores a ServiceData message with host, port and running flag as the bytes of a gateway
        // node.
        zk.put("/services/gateway/" + node, Common.ServiceData.newBuilder().setHost("127.0.0.1").setPort(port)
                .setIsRunning(running).build().toByteArray());
    }

    @Test
    public void localAsksEachRunningGatewayForItsNames() throws Exception {
        gatewayNode("gwnode", 7661, true);
        answer(Common.MapRProgramId.DBReplicatorServerProgramId.getNumber(),
                Dbreplicator.DBReplicatorProg.GetHostNamesProc.getNumber(), "status: 0 names: \"gw.a\" names: \"gw.b\"");
        // The one running gateway is asked for its names, and each name gets the node's port and a
        // ";" between entries.
        Assert.assertEquals("gatewayinfo=gw.a:7661;gw.b:7661", only(run("cluster", "gateway", "local")));
        Assert.assertTrue(lastRequest(), lastRequest().contains("program=2348 proc=1 GetHostNamesRequest { creds {"));
        // The dns format wraps the same list in a TXT record for gateway.<cluster>.
        Assert.assertEquals("gatewaydnsinfo=\n; TXT Record addresses\ngateway." + CLUSTER + " IN TXT \"gw.a:7661;gw.b:7661\"",
                only(run("cluster", "gateway", "local", "-format", "dns")));
        // Any format other than text or dns fails with code 22.
        OutputError e = onlyError(run("cluster", "gateway", "local", "-format", "xml"));
        Assert.assertEquals(22, e.getErrorCode());
        Assert.assertEquals("Invalid format, supported: text/dns", e.getErrorDescription());
    }

    @Test
    public void localLeavesOutTheDefaultPortAndStoppedGatewaysAndNeedsAZooKeeper() throws Exception {
        // A port of 0 gives names without a port, and "stopped" is marked as not running.
        gatewayNode("gwnode", 0, true);
        gatewayNode("stopped", 7662, false);
        answer(Common.MapRProgramId.DBReplicatorServerProgramId.getNumber(),
                Dbreplicator.DBReplicatorProg.GetHostNamesProc.getNumber(), "status: 0 names: \"gw.a\"");
        int before = standIn.requests().size();
        // a stopped node adds no name
        Assert.assertEquals("gatewayinfo=gw.a", only(run("cluster", "gateway", "local")));
        // Exactly one request was sent, so only the running node was asked.
        Assert.assertEquals(before + 1, standIn.requests().size());
        answer(Common.MapRProgramId.DBReplicatorServerProgramId.getNumber(),
                Dbreplicator.DBReplicatorProg.GetHostNamesProc.getNumber(), "status: 13");
        // Status 13 is shown with its system error text.
        Assert.assertEquals("GetHostNames failed, Error : Permission denied",
                onlyError(run("cluster", "gateway", "local")).getErrorDescription());
        // "other" has no ZooKeeper, so local refuses it.
        Assert.assertEquals("Invalid cluster provided: other",
                onlyError(run("cluster", "gateway", "local", "-cluster", "other")).getErrorDescription());
    }
}
