/*
 * Checks which GTrace requests each trace subcommand sends and how replies are shown. Before each
 * test, twoInstances makes the file server report the instance ports 5660 and 5661 and makes
 * GTrace answer with success. sendsOne asserts that a command sends exactly one given GTrace
 * request and nothing else. stdout captures what a command prints to System.out for the info and
 * print text output. dump and info reach one request per reported instance port.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Fileserver.FSProg;
import com.galvitor.fs.proto.Gtrace.GTraceProg;
import com.galvitor.fs.proto.Security;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/** trace: the servers' trace settings, sent to the node's server (the stand-in here). */
public class TraceCommandsTest extends StandInTestBase {

    private static final int FS = MapRProgramId.FileServerProgramId.getNumber();
    private static final int INSTANCES = FSProg.GetNumInstances.getNumber();
    private static final int GTRACE = MapRProgramId.GTraceProgramId.getNumber();
    private static final int PROC = GTraceProg.GTraceProc.getNumber();
    /**
     * A full info reply used by both info and print, carrying the mode, levels, buffer size, one
     * module level, slowOpsMillis and one line of trace data.
     */
    private static final String INFO = "status: 0 mode: \"default\" levels: \"Error\" levels: \"Info\" size: 2048 "
            + "modules { name: \"fs\" level: \"Info\" } slowOpsMillis: 500 tracedata: \"line one\"";

    /**
     * Runs before every test, and the two reported ports are what make dump and info reach two
     * instances.
     */
    @Before
    public void twoInstances() throws Exception {
        answer(FS, INSTANCES, "ports: 5660 ports: 5661");
        answer(GTRACE, PROC, "status: 0");
    }

    /**
     * Returns the requests recorded after index before. This is a subList view over the list
     * standIn.requests() returned.
     */
    private static List<String> requestsSince(int before) {
        List<String> all = standIn.requests();
        return all.subList(before, all.size());
    }

    /**
     * Swaps System.out for a UTF-8 buffer while the command runs. The finally block restores the
     * old stream even if the assertion fails, so later tests still print normally.
     */
    private static String stdout(String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            Assert.assertTrue(run(args).getOutput().getOutputErrors().isEmpty());
        } finally {
            System.setOut(old);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /**
     * Because the whole list is compared for equality, the command must send exactly this one
     * GTrace request and no other request, including no instance port lookup.
     */
    private static void sendsOne(String request, String... args) throws Exception {
        int before = standIn.requests().size();
        Assert.assertTrue(run(args).getOutput().getOutputErrors().isEmpty());
        Assert.assertEquals(List.of("program=" + GTRACE + " proc=" + PROC + " GTraceRequest { " + request + " }"),
                requestsSince(before));
    }

    @Test
    public void setmode() throws Exception {
        sendsOne("reqType: setMode mode: \"continuous\"", "trace", "setmode", "-mode", "continuous", "-host", "127.0.0.1");
    }

    @Test
    public void setlevel() throws Exception {
        // this runs as root, which may set levels
        sendsOne("reqType: setLevel module: \"fs\" level: \"Debug\"", "trace", "setlevel", "-module", "fs", "-level", "Debug");
    }

    @Test
    public void resize() throws Exception {
        // With -port given, resize sends its single request without asking for the instance ports.
        sendsOne("reqType: setSize size: 4096", "trace", "resize", "-size", "4096", "-port", "5660");
    }

    @Test
    public void reset() throws Exception {
        sendsOne("reqType: reset", "trace", "reset");
    }

    @Test
    public void setslowopsmillis() throws Exception {
        sendsOne("reqType: setSlowOpsMillis slowOpsMillis: 250", "trace", "setslowopsmillis", "-slowopsmillis", "250");
    }

    @Test
    public void dumpGoesToEveryInstanceTheServerNames() throws Exception {
        int before = standIn.requests().size();
        Assert.assertTrue(run("trace", "dump").getOutput().getOutputErrors().isEmpty());
        // With no port given, dump first asks the file server for its instances and then sends one
        // identical dump request per port, two in all.
        String dump = "program=" + GTRACE + " proc=" + PROC + " GTraceRequest { reqType: dump }";
        Assert.assertEquals(List.of("program=" + FS + " proc=" + INSTANCES + " GetNumInstancesRequest { }", dump, dump),
                requestsSince(before));
    }

    @Test
    public void infoShowsEachInstancesSettings() throws Exception {
        answer(GTRACE, PROC, INFO);
        CommandOutput out = run("trace", "info", "-formatoutput", "true");
        // -formatoutput true yields one JSON node per instance, and node 1 belongs to the second
        // port, 5661.
        Assert.assertEquals(2, out.getOutput().getOutputNodes().size());
        Assert.assertEquals("{\"Port No\":5661,\"Trace Mode\":\"default\",\"Allowed Trace Levels\":[\"Error\",\"Info\"],"
                + "\"Trace buffer size\":2048,\"Modules and levels\":{\"fs\":\"Info\"},\"SlowOpsMillis\":500}",
                out.getOutput().getOutputNodes().get(1).toJSONString());
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("GTraceRequest { reqType: info }"));
        // Without -formatoutput the settings are printed as text lines tagged with the port.
        Assert.assertTrue(stdout("trace", "info").contains("** [Port No: 5660] Trace is in default mode."));
    }

    @Test
    public void printShowsEachInstancesTrace() throws Exception {
        answer(GTRACE, PROC, INFO);
        // print shows the reply's trace data once per instance, each copy tagged with its port,
        // and sends the requested size of 16.
        String printed = stdout("trace", "print", "-size", "16");
        Assert.assertTrue(printed, printed.contains("[Port No: 5660] line one"));
        Assert.assertTrue(printed, printed.contains("[Port No: 5661] line one"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("GTraceRequest { reqType: print size: 16 }"));
    }

    @Test
    public void onlyInvalidAndNoMemoryStatusesAreErrors() throws Exception {
        answer(GTRACE, PROC, "status: 22");
        // Only statuses 22 and 12 are treated as errors: 22 gets an EINVAL message and 12 is
        // passed through as the error code. Status 5 still counts as success.
        Assert.assertEquals("Operation failed :(EINVAL) Invalid parameters",
                onlyError(run("trace", "setmode", "-mode", "x")).getErrorDescription());
        answer(GTRACE, PROC, "status: 12");
        Assert.assertEquals(12, onlyError(run("trace", "resize", "-size", "1")).getErrorCode());
        answer(GTRACE, PROC, "status: 5");
        Assert.assertTrue(run("trace", "setlevel", "-module", "a", "-level", "b").getOutput().getOutputErrors().isEmpty());
        // A non-numeric size fails with code 22 as well.
        Assert.assertEquals(22, onlyError(run("trace", "resize", "-size", "abc")).getErrorCode());
    }

    @Test
    public void userModeNeedsTheUsersTicket() throws Exception {
        // Clears the cluster's ticket, so a user-mode run has no user credentials and fails with
        // code 10004 before any request is sent.
        com.galvitor.security.Security.SetTicketAndKey(Security.ServerKeyType.ServerKey, CLUSTER, null);
        int before = standIn.requests().size();
        Assert.assertEquals(10004, onlyError(run("trace", "dump", "-isusermode", "true")).getErrorCode());
        Assert.assertEquals(before, standIn.requests().size());
        try {
            // Installs a ticket with a user key and credentials for uid 1000, after which user
            // mode, given here as "TRUE", sends normally.
            com.galvitor.security.Security.SetTicketAndKey(Security.ServerKeyType.ServerKey, CLUSTER,
                    Security.TicketAndKey.newBuilder().setUserKey(Security.Key.newBuilder())
                            .setUserCreds(Security.CredentialsMsg.newBuilder().setUserName("alice").setUid(1000)).build());
            sendsOne("reqType: setMode mode: \"default\"", "trace", "setmode", "-mode", "default", "-isusermode", "TRUE");
            // The ticket for the cluster still holds uid 1000 after the run.
            Assert.assertEquals(1000, com.galvitor.security.Security.GetTicketAndKeyForCluster(Security.ServerKeyType.ServerKey,
                    CLUSTER, new com.galvitor.security.MutableInt()).getUserCreds().getUid());
        } finally {
            // Clears the ticket again, even if an assertion fails, so that the user ticket set
            // here does not carry over into other tests.
            com.galvitor.security.Security.SetTicketAndKey(Security.ServerKeyType.ServerKey, CLUSTER, null);
        }
    }
}
