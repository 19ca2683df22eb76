package com.galvitor.cli;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.ipc.Server;
import org.apache.hadoop.yarn.api.ApplicationClientProtocol;
import org.apache.hadoop.yarn.api.protocolrecords.GetApplicationReportRequest;
import org.apache.hadoop.yarn.api.protocolrecords.GetApplicationReportResponse;
import org.apache.hadoop.yarn.api.protocolrecords.KillApplicationRequest;
import org.apache.hadoop.yarn.api.protocolrecords.KillApplicationResponse;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.exceptions.ApplicationNotFoundException;
import org.apache.hadoop.yarn.ipc.YarnRPC;
import org.apache.hadoop.yarn.util.Records;

/**
 * A stand-in for the cluster's YARN resource manager: Hadoop's own RPC server on 127.0.0.1 and a
 * free port, serving the client protocol's application report and kill for the applications it
 * is given; any other call fails. The client finds it through yarn-site.xml
 * (src/test/resources), whose address is 127.0.0.1 and the port in the system property
 * rm.standin.port.
 */
public class ResourceManagerStandIn implements AutoCloseable {

    /**
     * Known applications and their states; written by the test thread through add and read and
     * written by the RPC handler thread.
     */
    private final Map<ApplicationId, YarnApplicationState> apps = new ConcurrentHashMap<>();
    /**
     * Ids in the order kill calls arrived, appended on the handler thread.
     */
    private final List<ApplicationId> killed = Collections.synchronizedList(new ArrayList<>());
    private final Server server;

    public ResourceManagerStandIn() {
        // The proxy routes every client-protocol method through this handler; only the report and
        // kill calls are answered, matched by method name.
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getApplicationReport":
                    return GetApplicationReportResponse.newInstance(
                            report(((GetApplicationReportRequest) args[0]).getApplicationId()));
                case "forceKillApplication":
                    ApplicationId id = ((KillApplicationRequest) args[0]).getApplicationId();
                    // Called for its exception: killing an id never added fails with not-found
                    // before anything is recorded.
                    report(id);
                    killed.add(id);
                    // Marks the application KILLED so later reports show the kill.
                    apps.put(id, YarnApplicationState.KILLED);
                    return KillApplicationResponse.newInstance(true);
                default:
                    throw new UnsupportedOperationException(method.getName() + " is not served by the stand-in");
            }
        };
        Object rm = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ApplicationClientProtocol.class}, handler);
        Configuration conf = new Configuration();
        // Port 0 lets the system pick a free port, and the last argument asks for one handler
        // thread.
        server = YarnRPC.create(conf).getServer(ApplicationClientProtocol.class, rm,
                new InetSocketAddress("127.0.0.1", 0), conf, null, 1);
        server.start();
        System.setProperty("yarn.resourcemanager.hostname", "127.0.0.1");
        // Set only after start, since the port is known once the listener is bound.
        System.setProperty("rm.standin.port", String.valueOf(getPort()));
    }

    /**
     * Builds a report holding just the id and its state from the table, or throws
     * ApplicationNotFoundException for an id never added.
     */
    private ApplicationReport report(ApplicationId id) throws ApplicationNotFoundException {
        YarnApplicationState state = apps.get(id);
        if (state == null) {
            throw new ApplicationNotFoundException("Application with id '" + id + "' doesn't exist in RM.");
        }
        ApplicationReport report = Records.newRecord(ApplicationReport.class);
        report.setApplicationId(id);
        report.setYarnApplicationState(state);
        return report;
    }

    public int getPort() {
        return server.getListenerAddress().getPort();
    }

    /** An application the resource manager knows, in the state given. */
    public void add(ApplicationId id, YarnApplicationState state) {
        apps.put(id, state);
    }

    /** The applications killed so far, in order. */
    public List<ApplicationId> killed() {
        // A copy, so callers can iterate while kills may still be arriving.
        return new ArrayList<>(killed);
    }

    /** By hand: ResourceManagerStandIn [application id=state ...]; prints its address. */
    public static void main(String[] args) throws Exception {
        ResourceManagerStandIn rm = new ResourceManagerStandIn();
        for (String arg : args) {
            // Each argument is an application id and a YarnApplicationState name joined by '='.
            String[] app = arg.split("=");
            rm.add(ApplicationId.fromString(app[0]), YarnApplicationState.valueOf(app[1]));
        }
        System.out.println("resource manager stand-in listening on 127.0.0.1:" + rm.getPort());
        // Joining the current thread never returns, keeping the server up until the process is
        // stopped.
        Thread.currentThread().join();
    }

    @Override
    public void close() {
        server.stop();
        System.clearProperty("yarn.resourcemanager.hostname");
        System.clearProperty("rm.standin.port");
    }
}
