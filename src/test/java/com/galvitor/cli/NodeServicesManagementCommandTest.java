/*
 * Tests node services by reading back the znodes the command creates in an in-process ZooKeeper
 * test server. Class setup points the cluster line's zk entry at that server and seeds it with a
 * server entry for localhost, service configs for fileserver and nfs, and the warden restart and
 * fabric timestamp paths. The tests count operation znodes before and after each run rather than
 * expecting absolute state, because all of them share one server. The test that replaces
 * /servers/1 puts it back in finally.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;

import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * node services, which asks for service operations by creating znodes in ZooKeeper; ZooKeeper's own
 * server runs in this process, named in the cluster's line. The one cluster node is localhost, so
 * no name needs a lookup beyond this machine.
 */
public class NodeServicesManagementCommandTest extends StandInTestBase {

    /**
     * The parent path under which the command adds each service's operation znodes for localhost.
     */
    private static final String SERVICES = "/nodes/localhost/services/";
    private static ZooKeeperTestServer zk;

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        zk = new ZooKeeperTestServer();
        Files.writeString(home.resolve("conf/mapr-clusters.conf"),
                CLUSTER + " 127.0.0.1:" + standIn.getPort() + " zk=" + zk.connect + "\n");
        // The single server entry names localhost, which is what -nodes localhost is matched
        // against.
        zk.put("/servers/1", "localhost");
        // Only fileserver and nfs are configured, so cldb and hbmaster are refused as not
        // configured.
        zk.put("/services_config/fileserver/localhost", "");
        zk.put("/services_config/nfs/localhost", "");
        zk.put("/fabric/service/warden/restart/localhost", "");
        zk.put("/fabric/restart/timestamp/1", "");
    }

    @AfterClass
    public static void stopZooKeeper() throws Exception {
        zk.close();
    }

    /** The operation znodes of a service on localhost whose names start with the operation. */
    private static long requests(String service, String operation) throws Exception {
        // Counts children named as the operation, an underscore and exactly ten digits; for
        // example restart_1234567890 matches, while restart or restart_12 do not.
        return zk.children(SERVICES + service).stream().filter(c -> c.matches(operation + "_\\d{10}")).count();
    }

    @Test
    public void eachServiceParameterRequestsItsOperation() throws Exception {
        long restarts = requests("fileserver", "restart");
        long stops = requests("nfs", "stop");
        // One unconfigured service does not stop the others: fileserver and nfs each get one new
        // operation znode, while cldb gives error 10002.
        OutputError e = onlyError(run("node", "services", "-nodes", "localhost", "-fileserver", "restart",
                "-nfs", "stop", "-cldb", "start"));
        Assert.assertEquals(10002, e.getErrorCode());
        Assert.assertEquals("Service: cldb is not configured on node: localhost", e.getErrorDescription());
        Assert.assertEquals(restarts + 1, requests("fileserver", "restart"));
        Assert.assertEquals(stops + 1, requests("nfs", "stop"));
        // No cldb child appears, so nothing was created for the refused service.
        Assert.assertEquals(List.of("fileserver", "nfs"), zk.children("/nodes/localhost/services"));
    }

    @Test
    public void nameWithActionAndMultiRequestTheirOperations() throws Exception {
        long starts = requests("nfs", "start");
        // With -name, the action is accepted in upper case.
        CommandOutput out = run("node", "services", "-nodes", "localhost", "-name", "nfs", "-action", "START");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        Assert.assertEquals(starts + 1, requests("nfs", "start"));

        long stops = requests("fileserver", "stop");
        // Each entry of the -multi list is applied separately: fileserver stop is created and
        // hbmaster is reported.
        OutputError e = onlyError(run("node", "services", "-nodes", "localhost", "-multi",
                "[{\"name\":\"fileserver\",\"action\":\"stop\"},{\"name\":\"hbmaster\",\"action\":\"stop\"}]"));
        Assert.assertEquals("Service: hbmaster is not configured on node: localhost", e.getErrorDescription());
        Assert.assertEquals(stops + 1, requests("fileserver", "stop"));
        // in multi the action must be named exactly
        e = onlyError(run("node", "services", "-nodes", "localhost", "-multi", "[{\"name\":\"fileserver\",\"action\":\"Stop\"}]"));
        // Code 22 with no new stop znode: "Stop" does not match the exact action name.
        Assert.assertEquals(22, e.getErrorCode());
        Assert.assertEquals(stops + 1, requests("fileserver", "stop"));
        e = onlyError(run("node", "services", "-nodes", "localhost", "-name", "nfs"));
        Assert.assertEquals("action parameter has to be present when name is present", e.getErrorDescription());
    }

    @Test
    public void faultyInputRequestsNothing() throws Exception {
        long restarts = requests("fileserver", "restart");
        // In the per-service parameter, capitalised "Restart" is refused with 10007.
        OutputError e = onlyError(run("node", "services", "-nodes", "localhost", "-fileserver", "Restart"));
        Assert.assertEquals(10007, e.getErrorCode());
        // Without -nodes, the command gives 10001.
        e = onlyError(run("node", "services", "-fileserver", "restart"));
        Assert.assertEquals(10001, e.getErrorCode());
        // the cluster lists another node only
        zk.delete("/servers/1");
        zk.put("/servers/1", "other.node");
        try {
            // localhost is no longer listed as a server, so the node input is refused with 10008.
            e = onlyError(run("node", "services", "-nodes", "localhost", "-fileserver", "restart"));
            Assert.assertEquals(10008, e.getErrorCode());
            Assert.assertTrue(e.getErrorDescription(), e.getErrorDescription().startsWith("Input for nodes: [localhost] does not match"));
        } finally {
            zk.delete("/servers/1");
            zk.put("/servers/1", "localhost");
        }
        Assert.assertEquals(restarts, requests("fileserver", "restart"));
    }

    @Test
    public void wardenAndFabricTakeOnlyRestart() throws Exception {
        // Warden accepts only restart; stop gives 22 and leaves its restart path without children.
        OutputError e = onlyError(run("node", "services", "-nodes", "localhost", "-name", "warden", "-action", "stop"));
        Assert.assertEquals(22, e.getErrorCode());
        Assert.assertEquals(List.of(), zk.children("/fabric/service/warden/restart/localhost"));

        CommandOutput out = run("node", "services", "-nodes", "localhost", "-name", "warden", "-action", "restart");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        // A restart adds one child named restart. While that child exists, a second restart is
        // refused with the wait message.
        Assert.assertEquals(List.of("restart"), zk.children("/fabric/service/warden/restart/localhost"));
        e = onlyError(run("node", "services", "-nodes", "localhost", "-name", "warden", "-action", "restart"));
        Assert.assertEquals("Please wait. The previous restart command for warden is executing.", e.getErrorDescription());

        // fabric needs no nodes; the old timestamps go, one new one stays
        long before = System.currentTimeMillis();
        out = run("node", "services", "-name", "fabric", "-action", "restart");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        List<String> stamps = zk.children("/fabric/restart/timestamp");
        Assert.assertEquals(1, stamps.size());
        // The new timestamp child parses as milliseconds not earlier than the moment before the
        // run.
        Assert.assertTrue(stamps.toString(), Long.parseLong(stamps.get(0)) >= before);
        // -cluster is refused for fabric, even when it names the configured cluster.
        e = onlyError(run("node", "services", "-name", "fabric", "-action", "restart", "-cluster", CLUSTER));
        Assert.assertEquals("invalid param cluster. cluster is not supported for fabric service.", e.getErrorDescription());
    }
}
