/*
 * Checks the urls command, which reads a service's registration and port settings from a ZooKeeper
 * test server and returns its web address, probing it first unless told not to. Setup runs once
 * for the class. It starts a local HTTP server that records each request as method plus URI, and
 * it finds a local port with no listener. It then points the cluster configuration at the
 * ZooKeeper server and registers services whose data send each test down a different path: a
 * reachable master, a fallback node, no reachable node, not running, or no URL settings. Tests
 * that assert on the recorded probes clear the shared list first.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.fs.proto.Common;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/** urls: a service's web address from its registration in ZooKeeper, probed on 127.0.0.1. */
public class ServiceLinkCommandTest extends StandInTestBase {

    private static ZooKeeperTestServer zk;
    private static HttpServer web;
    /**
     * The HTTP server's handler thread writes this list while the test thread reads it, so it must
     * be thread-safe; it is shared by all tests.
     */
    private static final List<String> probes = new CopyOnWriteArrayList<String>();

    /**
     * Serialized registration that marks a service as running on the given host; the same bytes go
     * under a node's own key and under master.
     */
    private static byte[] master(String host) {
        return Common.ServiceData.newBuilder().setHost(host).setIsRunning(true).build().toByteArray();
    }

    @BeforeClass
    public static void startZooKeeperAndWeb() throws Exception {
        // Port 0 picks a free port, which is read back below to build the expected URLs.
        web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", x -> {
            probes.add(x.getRequestMethod() + " " + x.getRequestURI());
            // Status 200 with length -1 sends no body, which is all a HEAD probe needs.
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        web.start();
        int port = web.getAddress().getPort();
        int closed;
        // The socket is closed as soon as its port is read, so closed names a local port with no
        // listener, and addresses using it cannot be reached.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        zk = new ZooKeeperTestServer();
        Files.writeString(home.resolve("conf/mapr-clusters.conf"),
                CLUSTER + " 127.0.0.1:" + standIn.getPort() + " zk=" + zk.connect + "\n");
        zk.put("/services/webapp/localhost", master("localhost"));
        zk.put("/services/webapp/master", master("localhost"));
        // service.uri has no leading slash here, yet the expected URL and probe path still come
        // out as /ui.
        zk.put("/services_config/webapp/localhost", "service.uri=ui\nservice.ui.port=" + port + "\n");
        // master's address answers nothing; the other node's, under the older key, does
        zk.put("/services/oldweb/localhost", master("localhost"));
        zk.put("/services/oldweb/127.0.0.1", master("127.0.0.1"));
        zk.put("/services/oldweb/master", master("localhost"));
        zk.put("/services_config/oldweb/localhost", "service.uri=/app\nservice.ui.port=" + closed + "\n");
        zk.put("/services_config/oldweb/127.0.0.1", "service.uri=/app\nservice.port.ui=" + port + "\n");
        // deadweb has only the dead port, so validation finds no reachable address for it.
        zk.put("/services_config/deadweb/localhost", "service.uri=/x\nservice.ui.port=" + closed + "\n");
        zk.put("/services/deadweb/localhost", master("localhost"));
        zk.put("/services/deadweb/master", master("localhost"));
        // idle has settings but no registration under /services, which is reported as not running;
        // cldb is registered but has empty settings, which is reported as having no URL settings.
        zk.put("/services_config/idle/localhost", "service.uri=/x\n");
        zk.put("/services_config/cldb/localhost", "");
        zk.put("/services/cldb/master", master("localhost"));
    }

    @AfterClass
    public static void stop() throws Exception {
        web.stop(0);
        zk.close();
    }

    /**
     * First child value of the first output node, which is where the command puts the URL.
     */
    private static Object url(CommandOutput out) {
        return out.getOutput().getOutputNodes().get(0).getChildren().get(0).getValue();
    }

    @Test
    public void urlOfTheMasterIsProbedAndShown() throws Exception {
        probes.clear();
        CommandOutput out = run("urls", "-name", "webapp");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        Assert.assertEquals("http://localhost:" + web.getAddress().getPort() + "/ui", url(out));
        // Validation sends exactly one HEAD request, for the service path.
        Assert.assertEquals("[HEAD /ui]", probes.toString());
    }

    @Test
    public void anUnreachableMasterFallsBackToAReachableNode() throws Exception {
        Assert.assertEquals("http://127.0.0.1:" + web.getAddress().getPort() + "/app",
                url(run("urls", "-name", "oldweb")));
        Assert.assertEquals("Service: deadweb does not have reachable URL",
                onlyError(run("urls", "-name", "deadweb")).getErrorDescription());
    }

    @Test
    public void withoutValidationNothingIsProbed() throws Exception {
        probes.clear();
        // With -validate false the unreachable address is returned as it is.
        Assert.assertTrue(String.valueOf(url(run("urls", "-name", "deadweb", "-validate", "false")))
                .endsWith("/x"));
        Assert.assertTrue(probes.isEmpty());
    }

    @Test
    public void mistakesAreReported() throws Exception {
        Assert.assertEquals("No service found with name: nosuch",
                onlyError(run("urls", "-name", "nosuch")).getErrorDescription());
        Assert.assertEquals("Service: idle is not running",
                onlyError(run("urls", "-name", "idle")).getErrorDescription());
        Assert.assertEquals("Service: cldb does not have URL credentials defined",
                onlyError(run("urls", "-name", "cldb")).getErrorDescription());
        // Leaving out -name fails with error code 22.
        Assert.assertEquals(22, onlyError(run("urls")).getErrorCode());
    }
}
