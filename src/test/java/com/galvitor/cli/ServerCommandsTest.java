/*
 * Runs each node subcommand through run() against the standIn server and checks two things: the
 * request text that standIn records, and the command's JSON output or errors. A test first primes
 * standIn with answer() for a program and procedure number, then runs the command. It then
 * inspects lastRequest(), or the requests since() a count saved beforehand. A ZooKeeper test
 * server is started once for the class and fills in the service and config entries that node list
 * merges into its rows. The cluster line written at class start points the CLI both at standIn's
 * port and at that ZooKeeper.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The node group's own commands against the server stand-in; node list reads the services of each
 * node from ZooKeeper's own server, run in this process and named in the cluster's line.
 */
public class ServerCommandsTest extends StandInTestBase {

    /**
     * Program and procedure numbers taken from the protobuf enums; answer() keys canned replies by
     * this pair, so every node list test primes the same slot.
     */
    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int LIST = CLDBProg.FileServerListProc.getNumber();

    /** Two nodes: node1 (10.0.0.1) healthy with an rdma port, node2 (10.0.0.2) silent for 400 s. */
    private static final String TWO_NODES =
            "info { address { host: 167772161 hostname: \"node1\" } address { host: 167772161 hostname: \"node1\" }"
            + " fileServerId: 18446744073709551615 networkLocation: \"/data/rack1/node1\" nodeState: HEALTHY"
            + " hbStats { serverUsedSizeMB: 1500 serverAvailableSizeMB: 10240 serverCapacitySizeMB: 11740 }"
            + " rdmaPorts: 5 rdmaPorts: 6 rdmaPorts: 7 lastHeartbeatSec: 4"
            + " spAttrs { spId: \"sp1\" label { name: \"fast\" } fsId: 42 }"
            + " dbStats { durations: 10 durations: 60 putsCount: 5 putsCount: 20 } }"
            + " info { address { host: 167772162 hostname: \"node2\" } fileServerId: 2"
            + " networkLocation: \"/data/rack2/node2\" nodeState: CRITICAL_NO_HEARTBEAT lastHeartbeatSec: 400"
            + " hbStats { serverUsedSizeMB: 2048 serverAvailableSizeMB: 2048 serverCapacitySizeMB: 4096 } }"
            + " total: 2";

    /**
     * Shared by every test in the class; it is set in startZooKeeper and closed in stopZooKeeper.
     */
    private static ZooKeeperTestServer zk;

    /**
     * The conf line names the cluster, standIn's address and zk=<connect string>; node list reads
     * ZooKeeper from this line, so it must be written before any test runs.
     */
    @BeforeClass
    public static void startZooKeeper() throws Exception {
        zk = new ZooKeeperTestServer();
        Files.writeString(home.resolve("conf/mapr-clusters.conf"),
                CLUSTER + " 127.0.0.1:" + standIn.getPort() + " zk=" + zk.connect + "\n");
        // node1 is registered by hostname and node2 by its dotted address, so the lookup by either
        // key is exercised; empty data is enough, since only the path is read here.
        zk.put("/services/fileserver/node1", new byte[0]);
        zk.put("/services/kvstore/10.0.0.2", new byte[0]);
        // Configured services live under a separate tree; these two paths give node1 the
        // configuredservice value "fileserver,nfs", and node2 gets none.
        zk.put("/services_config/fileserver/node1", "");
        zk.put("/services_config/nfs/node1", "");
    }

    @AfterClass
    public static void stopZooKeeper() throws Exception {
        zk.close();
    }

    private static int proc(CLDBProg p) {
        return p.getNumber();
    }

    private static String outputJson(CommandOutput out) {
        return out.toJSONString();
    }

    private static void noErrors(CommandOutput out) {
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
    }

    /**
     * Joins every request recorded from index sent onward, one per line. Tests save
     * requests().size() before a command so they can see all the requests it sent, or that it sent
     * none.
     */
    private static String since(int sent) {
        return String.join("\n", standIn.requests().subList(sent, standIn.requests().size()));
    }

    /**
     * The id is kept as the unsigned text 18446744073709551615 rather than a signed value. dtotal
     * is the capacity in whole GB, e.g. 11740 MB / 1024 = 11 for node1 and 4096 / 1024 = 4 for
     * node2. A node without spAttrs gets labels ["default"].
     */
    @Test
    public void listShowsEachNodeWithItsServicesFromZooKeeper() throws Exception {
        answer(CLDB, LIST, TWO_NODES);
        CommandOutput out = run("node", "list", "-columns", "svc,csvc,racktopo,dtotal,labels,id");
        noErrors(out);
        Assert.assertTrue(lastRequest(), lastRequest().contains("proc=" + LIST + " FileServerListRequest {"));
        String j = outputJson(out);
        Assert.assertTrue(j, j.contains("{\"id\":\"18446744073709551615\",\"ip\":\"10.0.0.1\",\"hostname\":\"node1\","
                + "\"racktopo\":\"/data/rack1/node1\",\"labels\":{\"spId\":\"sp1\",\"label\":\"fast\",\"fsId\":42},"
                + "\"service\":\"fileserver\",\"configuredservice\":\"fileserver,nfs\",\"dtotal\":11}"));
        // node2's services are registered under its address, kvstore under the name fileserver
        Assert.assertTrue(j, j.contains("{\"id\":\"2\",\"ip\":\"10.0.0.2\",\"hostname\":\"node2\",\"racktopo\":"
                + "\"/data/rack2/node2\",\"labels\":[\"default\"],\"service\":\"fileserver\",\"configuredservice\":\"\","
                + "\"dtotal\":4}"));
        Assert.assertTrue(j, j.contains("\"total\":2"));
    }

    /**
     * The filter [hn==node1*]and[fhb>3] becomes fieldId 2 EqualTo "node1*" and fieldId 50
     * GreaterThan 3. node1's lastHeartbeatSec of 4 passes, and limit 1 leaves a single output
     * node.
     */
    @Test
    public void listAsksForTheNamedColumnsPlusAddressAndNameAndTerseNamesStayApart() throws Exception {
        answer(CLDB, LIST, TWO_NODES);
        CommandOutput out = run("node", "list", "-columns", "racktopo,rdmaPort,numPutsInLastMinute",
                "-output", "terse", "-filter", "[hn==node1*]and[fhb>3]", "-start", "0", "-limit", "1");
        noErrors(out);
        String req = lastRequest();
        // bits of Ip, Hostname, RackPath, RdmaPort and DbPuts1m, and nothing else
        Assert.assertTrue(req, req.contains("filter { fieldId: 2 fieldOp: EqualTo fieldVal { valString: \"node1*\" }"
                + " filterOp: AND } filter { fieldId: 50 fieldOp: GreaterThan fieldVal { valSignedInteger32: 3 }"
                + " filterOp: AND }"));
        Assert.assertTrue(req, req.contains("limiter { start: 0 limit: 1 }"));
        // columns and columnsAdd are matched as the exact bytes the command builds for the chosen
        // columns.
        Assert.assertTrue(req, req.contains("columns: 14 columnsAdd: \"\\016\\000\\000\\000\\000\\000\\000\\000\\000\\000@\\000 \""));
        String j = outputJson(out);
        // Terse output uses short keys: rdp "5(3)" is the first rdma port 5 with a count of 3
        // ports. p1m 20 is the putsCount paired with the 60 s duration, not the 5 paired with 10
        // s.
        Assert.assertEquals(j, 1, out.getOutput().getOutputNodes().size());
        Assert.assertTrue(j, j.contains("{\"ip\":\"10.0.0.1\",\"rdp\":\"5(3)\",\"hn\":\"node1\","
                + "\"rp\":\"/data/rack1/node1\",\"p1m\":20}"));
    }

    /**
     * All four invalid combinations are rejected locally; the assertFalse on since(sent) proves no
     * list request reached standIn.
     */
    @Test
    public void listChecksSortAndNodeKindOptionsBeforeAsking() throws Exception {
        int sent = standIn.requests().size();
        Assert.assertEquals("Invalid sortkey: hostname",
                onlyError(run("node", "list", "-sortby", "hostname")).getErrorDescription());
        Assert.assertEquals("Invalid use of sortorder. Must be used with sortby",
                onlyError(run("node", "list", "-sortorder", "asc")).getErrorDescription());
        Assert.assertEquals("Invalid value for sortorder. Valid values are asc and desc",
                onlyError(run("node", "list", "-sortby", "nodeip", "-sortorder", "up")).getErrorDescription());
        Assert.assertEquals("Cannot use both alarmednodes and nfsnodes together",
                onlyError(run("node", "list", "-alarmednodes", "true", "-nfsnodes", "true")).getErrorDescription());
        Assert.assertFalse(since(sent), since(sent).contains("FileServerListRequest"));
        answer(CLDB, LIST, TWO_NODES);
        // The key NodeHostname and the order DESC are accepted despite their case and come out as
        // sortKey NodeHostname with sortDescending true.
        noErrors(run("node", "list", "-sortby", "NodeHostname", "-sortorder", "DESC", "-alarmednodes", "true"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith(
                "alarmednodes: true nfsnodes: false sortKey: NodeHostname sortDescending: true }"));
    }

    /**
     * node1's heartbeat is pushed to 90000 s, more than a day (86400 s), so it is dropped. node2,
     * with no clientType, shows as NFS_V3 and Inactive at 400 s. The added node3 is a FUSE client
     * of type GOLD and shows as posixclientgold and Active at 200 s.
     */
    @Test
    public void clientsOnlyAsksForNfsNodesAndTellsActiveFromInactive() throws Exception {
        answer(CLDB, LIST, TWO_NODES.replace("lastHeartbeatSec: 4 ", "lastHeartbeatSec: 90000 ")
                + " info { address { host: 167772163 hostname: \"node3\" } fileServerId: 3"
                + " nodeState: CRITICAL_NO_HEARTBEAT lastHeartbeatSec: 200 clientType: POSIX_CLIENT_FUSE"
                + " posixClientInfo { clientType: GOLD } }");
        CommandOutput out = run("node", "list", "-clientsonly", "true");
        noErrors(out);
        Assert.assertTrue(lastRequest(), lastRequest().contains("nfsnodes: true"));
        String j = outputJson(out);
        // node1 last heard more than a day ago is left out
        Assert.assertFalse(j, j.contains("node1"));
        Assert.assertTrue(j, j.contains("\"hostname\":\"node2\",\"ip\":\"10.0.0.2\",\"clienttype\":\"NFS_V3\","
                + "\"clienthealth\":\"Inactive\",\"lasthb\":400"));
        Assert.assertTrue(j, j.contains("\"hostname\":\"node3\",\"ip\":\"10.0.0.3\",\"clienttype\":\"posixclientgold\","
                + "\"clienthealth\":\"Active\",\"lasthb\":200"));
    }

    /**
     * Rows exist for "/" and each rack prefix but not for the node leaves. Worked totals: rack1
     * has 11740 MB = 11 GB total and 1500 MB = 1 GB used; rack2 has 4, 2 and 2 GB. "/" and "/data"
     * sum both nodes to 15, 3 and 12 GB.
     */
    @Test
    public void toposizeAddsEachNodeToEveryPathAboveIt() throws Exception {
        answer(CLDB, LIST, TWO_NODES);
        CommandOutput out = run("node", "toposize");
        noErrors(out);
        Assert.assertFalse(lastRequest(), lastRequest().contains("filter"));
        String j = outputJson(out);
        Assert.assertTrue(j, j.contains("[{\"path\":\"/\",\"TotalSpace(GB)\":15,\"UsedSpace(GB)\":3,\"AvailableSpace(GB)\":12},"
                + "{\"path\":\"/data\",\"TotalSpace(GB)\":15,\"UsedSpace(GB)\":3,\"AvailableSpace(GB)\":12},"
                + "{\"path\":\"/data/rack1\",\"TotalSpace(GB)\":11,\"UsedSpace(GB)\":1,\"AvailableSpace(GB)\":10},"
                + "{\"path\":\"/data/rack2\",\"TotalSpace(GB)\":4,\"UsedSpace(GB)\":2,\"AvailableSpace(GB)\":2}]"));
        // a second run counts the nodes once again, not twice
        Assert.assertEquals(j.replaceAll("\"timestamp\":\\d+", ""),
                outputJson(run("node", "toposize")).replaceAll("\"timestamp\":\\d+", ""));
    }

    @Test
    public void topoSendsThePathAndListsTheTopologies() throws Exception {
        answer(CLDB, proc(CLDBProg.ClusterTopologyProc), "node: \"/data/rack1\" node: \"/data/rack2\"");
        CommandOutput out = run("node", "topo", "-path", "/data");
        noErrors(out);
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("path: \"/data\" }"));
        Assert.assertTrue(outputJson(out), outputJson(out).contains("\"data\":[{\"path\":\"/data/rack1\"},{\"path\":\"/data/rack2\"}]"));
        // A cluster name that the conf file does not list fails with code 10009 before anything is
        // asked.
        Assert.assertEquals(10009, onlyError(run("node", "topo", "-cluster", "no.such")).getErrorCode());
    }

    /**
     * The valid id is sent and the server's status 2 becomes an error that prints the id as -1,
     * the signed form of 2^64 − 1. x1 is rejected locally with code 22, giving two errors in
     * order.
     */
    @Test
    public void moveSendsEachServerIdWithTheTopologyAndReportsBadOnes() throws Exception {
        answer(CLDB, proc(CLDBProg.FileServerMoveProc), "status: 2 errMsg: \"no such server\"");
        int sent = standIn.requests().size();
        List<OutputError> errors = run("node", "move", "-serverids", "18446744073709551615,x1",
                "-topology", "/data/rack9").getOutput().getOutputErrors();
        Assert.assertTrue(since(sent), since(sent).contains(
                "FileServerMoveRequest { serverId: 18446744073709551615 topology: \"/data/rack9\""));
        Assert.assertEquals(2, errors.size());
        Assert.assertEquals("node move for fileServer -1 failed with no such server", errors.get(0).getErrorDescription());
        Assert.assertEquals(22, errors.get(1).getErrorCode());
        Assert.assertEquals("Invalid serverid x1 specified", errors.get(1).getErrorDescription());
    }

    @Test
    public void refillSendsEachServerIdAndShowsTheServersError() throws Exception {
        // The server's status 16 is passed through as the error code, and its errMsg is appended
        // to the description.
        answer(CLDB, proc(CLDBProg.FileServerRefillProc), "status: 16 errMsg: \"refill running\"");
        OutputError e = onlyError(run("node", "refill", "-serverids", "9"));
        Assert.assertTrue(lastRequest(), lastRequest().contains("FileServerRefillRequest { fsId: 9 "));
        Assert.assertEquals(16, e.getErrorCode());
        Assert.assertEquals("node refill for fileServer 9 failed with refill running", e.getErrorDescription());
        Assert.assertEquals("Required parameter missing: serverids", onlyError(run("node", "refill")).getErrorDescription());
    }

    /**
     * One request per node carries identical settings; blockMovesOut was not given and so must be
     * absent. A node with no settings and a memoryPerInstance of 0 are both refused before
     * sending, as the empty since(sent) proves.
     */
    @Test
    public void modifySendsTheSameSettingsToEachNodeAndNeedsOne() throws Exception {
        answer(CLDB, proc(CLDBProg.FileServerModifyProc), "status: 0");
        int sent = standIn.requests().size();
        noErrors(run("node", "modify", "-nodes", "h1,h2", "-blockMovesIn", "false", "-numSpsPerInstance", "3"));
        String reqs = since(sent);
        Assert.assertTrue(reqs, reqs.contains("blockMovesIn: false mfsInstancesInfo { numSpsPerInstance: 3 } hostname: \"h1\" }"));
        Assert.assertTrue(reqs, reqs.contains("blockMovesIn: false mfsInstancesInfo { numSpsPerInstance: 3 } hostname: \"h2\" }"));
        Assert.assertFalse(reqs, reqs.contains("blockMovesOut"));
        sent = standIn.requests().size();
        Assert.assertTrue(onlyError(run("node", "modify", "-nodes", "h1")).getErrorDescription()
                .startsWith("node modify: invalid arguments."));
        Assert.assertEquals("Invalid Value for memoryPerInstance. Must be greater than Zero",
                onlyError(run("node", "modify", "-nodes", "h1", "-memoryPerInstance", "0")).getErrorDescription());
        Assert.assertEquals("", since(sent));
    }

    @Test
    public void allowIntoClusterSendsEachHostId() throws Exception {
        answer(CLDB, proc(CLDBProg.FileServerAllowIntoClusterProc), "status: 0");
        OutputError e = onlyError(run("node", "allow-into-cluster", "-hostids", "77,7x"));
        Assert.assertTrue(lastRequest(), lastRequest().contains("FileServerAllowIntoClusterRequest { serverId: 77 "));
        Assert.assertEquals("Invalid hostid 7x specified", e.getErrorDescription());
    }

    @Test
    public void maintenanceNamesNodesByIdOrByAddressNotBoth() throws Exception {
        answer(CLDB, proc(CLDBProg.FileServerMarkMaintenanceProc), "status: 0");
        int sent = standIn.requests().size();
        noErrors(run("node", "maintenance", "-nodes", "10.0.0.5,::1", "-timeoutminutes", "30"));
        String reqs = since(sent);
        Assert.assertTrue(reqs, reqs.contains("maintenanceTimeOutMinutes: 30") && reqs.contains("hostIP: 167772165 }"));
        Assert.assertTrue(reqs, reqs.contains("hostIpAddr: \"\\000\\000\\000\\000\\000\\000\\000\\000\\000\\000\\000\\000\\000\\000\\000\\001\" }"));
        noErrors(run("node", "maintenance", "-serverids", "5", "-timeoutminutes", "0"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("serverId: 5 }"));
        Assert.assertEquals("Please specify either nodes or serverids not both",
                onlyError(run("node", "maintenance", "-serverids", "5", "-nodes", "h", "-timeoutminutes", "1"))
                        .getErrorDescription());
    }

    @Test
    public void failoverSendsEachNodeWithTheLocalContainersChoice() throws Exception {
        answer(CLDB, proc(CLDBProg.FileServerFailoverProc), "status: 0");
        noErrors(run("node", "failover", "-nodes", "n1", "-localcontainers", "true"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("hostname: \"n1\" failoverLocalContainers: true }"));
        // Without -nodes the command fails with code 22.
        Assert.assertEquals(22, onlyError(run("node", "failover")).getErrorCode());
    }

    @Test
    public void canremovespGivesNothingWhenAllowedAndTheReasonWhenNot() throws Exception {
        answer(CLDB, proc(CLDBProg.CanRemoveSPProc), "status: 0");
        noErrors(run("node", "canremovesp", "-spid", "sp7"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("spid: \"sp7\" }"));
        answer(CLDB, proc(CLDBProg.CanRemoveSPProc), "status: 39 errMsg: \"only copy\"");
        OutputError e = onlyError(run("node", "canremovesp", "-spid", "sp7"));
        Assert.assertEquals(39, e.getErrorCode());
        Assert.assertEquals("Can not remove SP: sp7. only copy", e.getErrorDescription());
        // Besides the message, the error JSON carries the refused spid as its field value.
        Assert.assertTrue(e.toString(), outputJson(run("node", "canremovesp", "-spid", "sp7")).contains("\"field\":\"sp7\""));
    }

    /**
     * cldbmaster gives the same output as cldbprimary. An empty currentMaster shows "No Primary",
     * and a non-zero status becomes an error quoting that status.
     */
    @Test
    public void cldbprimaryAndCldbmasterShowThePrimaryOrNone() throws Exception {
        answer(CLDB, proc(CLDBProg.IsCLDBMasterProc), "status: 0 currentMaster: \"node1:7222\"");
        Assert.assertTrue(outputJson(run("node", "cldbprimary")).contains("{\"cldbprimary\":\"node1:7222\"}"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("isCLDBMasterRequest { }"));
        answer(CLDB, proc(CLDBProg.IsCLDBMasterProc), "status: 0");
        Assert.assertTrue(outputJson(run("node", "cldbmaster")).contains("{\"cldbprimary\":\"No Primary\"}"));
        answer(CLDB, proc(CLDBProg.IsCLDBMasterProc), "status: 5");
        Assert.assertEquals("primary cldb node failed with status:5",
                onlyError(run("node", "cldbprimary")).getErrorDescription());
    }

    @Test
    public void listcldbsAndListzookeepersShowTheClusterInfo() throws Exception {
        answer(CLDB, proc(CLDBProg.ClusterInfoProc), "status: 0 cldbList: \"n1:7222,n2:7222\" zkConnectString: \"n1:5181\"");
        Assert.assertTrue(outputJson(run("node", "listcldbs")).contains("{\"CLDBs\":\"n1:7222,n2:7222\"}"));
        // listcldbs asks for the CLDB list with columns -1, and listzookeepers sends needCldbList
        // false; listcldbzks shows both values together.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("columns: -1 needCldbList: true }"));
        // -cldb host:port asks that server directly
        Assert.assertTrue(outputJson(run("node", "listzookeepers", "-cldb", "127.0.0.1:" + standIn.getPort()))
                .contains("{\"Zookeepers\":\"n1:5181\"}"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("needCldbList: false }"));
        Assert.assertTrue(outputJson(run("node", "listcldbzks", "-cluster", CLUSTER))
                .contains("{\"CLDBs\":\"n1:7222,n2:7222\",\"Zookeepers\":\"n1:5181\"}"));
        // A -cldb value whose port is not a number fails with code 10003; a server status of 13 is
        // passed through as the error code.
        Assert.assertEquals(10003, onlyError(run("node", "listcldbs", "-cldb", "127.0.0.1:x")).getErrorCode());
        answer(CLDB, proc(CLDBProg.ClusterInfoProc), "status: 13");
        Assert.assertEquals(13, onlyError(run("node", "listzookeepers")).getErrorCode());
    }

    @Test
    public void listapiserversShowsTheServers() throws Exception {
        answer(CLDB, proc(CLDBProg.GetApiServerInfoProc), "apiServers: \"a1:8443\" apiServers: \"a2:8443\"");
        CommandOutput out = run("node", "listapiservers");
        noErrors(out);
        // The request carries creds even though the command takes no options.
        Assert.assertTrue(lastRequest(), lastRequest().contains("GetApiServerInfoRequest { creds {"));
        Assert.assertTrue(outputJson(out), outputJson(out).contains("{\"apiServers\":[\"a1:8443\",\"a2:8443\"]}"));
        Assert.assertEquals(10009, onlyError(run("node", "listapiservers", "-cluster", "no.such")).getErrorCode());
    }
}
