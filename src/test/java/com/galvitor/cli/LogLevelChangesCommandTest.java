/*
 * Runs dump changeloglevel for the cldb, insight, fileserver and nfs targets and checks the
 * request each one sends. cldb and insight send a ChangeLogLevelRequest with credentials to their
 * own programs. fileserver and nfs send a GTraceRequest of type setLevel, with the class name as
 * the module. Each test sets the reply for the program and procedure it expects. The last test
 * points the cluster config at a closed port and then at a secure cluster, and restores the old
 * config in finally.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Gtrace.GTraceProg;
import com.galvitor.fs.proto.Security;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Assert;
import org.junit.Test;

/** dump changeloglevel nfs|cldb|fileserver|insight: a class's log level in one server. */
public class LogLevelChangesCommandTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int INSIGHT = MapRProgramId.InsightServerProgramId.getNumber();
    private static final int LOGLEVEL = CLDBProg.ChangeLogLevelProc.getNumber();
    private static final int GTRACE = MapRProgramId.GTraceProgramId.getNumber();
    /**
     * GTrace's procedure number, used for both the fileserver and nfs targets.
     */
    private static final int PROC = GTraceProg.GTraceProc.getNumber();

    /**
     * Runs a command and fails the test, listing the errors, unless there are none.
     */
    private static CommandOutput ok(String... args) throws Exception {
        CommandOutput out = run(args);
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        return out;
    }

    @Test
    public void cldb() throws Exception {
        answer(CLDB, LOGLEVEL, "status: 0");
        ok("dump", "changeloglevel", "cldb", "-classname", "com.example.Foo", "-loglevel", "WARN", "-node", "127.0.0.1");
        // Matched as a regex: the creds block's contents are left to .*, and the literal braces
        // are escaped.
        Assert.assertTrue(lastRequest(), lastRequest().matches("program=" + CLDB + " proc=" + LOGLEVEL
                + " ChangeLogLevelRequest \\{ creds \\{.*\\} logLevel: \"WARN\" className: \"com.example.Foo\" \\}"));
        answer(CLDB, LOGLEVEL, "status: 13");
        // A failed status is reported with the node and the raw status number.
        Assert.assertEquals("Was not able to set loglevel for CLDB Node: 127.0.0.1 with status: 13",
                onlyError(run("dump", "changeloglevel", "cldb", "-classname", "a.B", "-loglevel", "INFO",
                        "-node", "127.0.0.1", "-port", "7223")).getErrorDescription());
    }

    @Test
    public void insightTakesRootClassByDefault() throws Exception {
        answer(INSIGHT, LOGLEVEL, "status: 0");
        // Without -classname, insight sends root as the class name.
        ok("dump", "changeloglevel", "insight", "-loglevel", "ERROR");
        Assert.assertTrue(lastRequest(), lastRequest().matches("program=" + INSIGHT + " proc=" + LOGLEVEL
                + " ChangeLogLevelRequest \\{ creds \\{.*\\} logLevel: \"ERROR\" className: \"root\" \\}"));
    }

    @Test
    public void fileserver() throws Exception {
        answer(GTRACE, PROC, "status: 0");
        ok("dump", "changeloglevel", "fileserver", "-classname", "fs", "-loglevel", "debug", "-node", "127.0.0.1");
        // Module and level are sent as typed, with no change of case.
        Assert.assertEquals("program=" + GTRACE + " proc=" + PROC
                + " GTraceRequest { reqType: setLevel module: \"fs\" level: \"debug\" }", lastRequest());
    }

    @Test
    public void nfs() throws Exception {
        answer(GTRACE, PROC, "status: 0");
        ok("dump", "changeloglevel", "nfs", "-classname", "nfsd", "-loglevel", "TRACE", "-node", "localhost");
        Assert.assertEquals("program=" + GTRACE + " proc=" + PROC
                + " GTraceRequest { reqType: setLevel module: \"nfsd\" level: \"TRACE\" }", lastRequest());
        answer(GTRACE, PROC, "status: 22");
        // Status 22 is shown with its errno name and its text.
        Assert.assertEquals("Operation failed :(EINVAL) Invalid parameters", onlyError(run("dump", "changeloglevel",
                "nfs", "-classname", "nfsd", "-loglevel", "INFO", "-node", "localhost")).getErrorDescription());
    }

    @Test
    public void onlyKnownLevelsPass() throws Exception {
        answer(CLDB, LOGLEVEL, "status: 0");
        int before = standIn.requests().size();
        // An unknown level is refused before any request is sent, as the unchanged count shows.
        Assert.assertEquals("Invalid log level", onlyError(run("dump", "changeloglevel", "cldb", "-classname", "a",
                "-loglevel", "LOUD", "-node", "127.0.0.1")).getErrorDescription());
        Assert.assertEquals(before, standIn.requests().size());
        // Mixed-case Debug is accepted, so the level check ignores case, and OFF also passes.
        ok("dump", "changeloglevel", "cldb", "-classname", "a", "-loglevel", "Debug", "-node", "127.0.0.1");
        ok("dump", "changeloglevel", "cldb", "-classname", "a", "-loglevel", "OFF", "-node", "127.0.0.1");
        // Leaving out -classname for cldb is refused with code 22.
        Assert.assertEquals(22, onlyError(run("dump", "changeloglevel", "cldb", "-loglevel", "INFO",
                "-node", "127.0.0.1")).getErrorCode());
    }

    @Test
    public void noAnswerNoTicketAndNoLoginAreReported() throws Exception {
        Path conf = home.resolve("conf/mapr-clusters.conf");
        String old = Files.readString(conf);
        int closed;
        // Binding to port 0 picks a free port, and the socket is closed when the try ends, so
        // nothing listens there when the config points at it.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        // With CLUSTER's server key set to null, the test expects user-mode nfs to fail to build
        // its ticket.
        com.galvitor.security.Security.SetTicketAndKey(Security.ServerKeyType.ServerKey, CLUSTER, null);
        Assert.assertEquals("Cannot create the ticket for nfs in user mode", onlyError(run("dump", "changeloglevel",
                "nfs", "-classname", "n", "-loglevel", "INFO", "-node", "localhost", "-isusermode", "true"))
                .getErrorDescription());
        try {
            // CLUSTER now points at the closed port, so the insight call gets no answer.
            Files.writeString(conf, CLUSTER + " 127.0.0.1:" + closed + "\n");
            Assert.assertEquals("dump changeloglevel rpc failed", onlyError(run("dump", "changeloglevel", "insight",
                    "-loglevel", "INFO")).getErrorDescription());
            // A secure cluster entry makes the command fail authentication, and the unchanged
            // count shows that nothing was sent.
            Files.writeString(conf, "secure.cluster secure=true 127.0.0.1:" + standIn.getPort() + "\n");
            int before = standIn.requests().size();
            Assert.assertEquals("authentication failed", onlyError(run("dump", "changeloglevel", "cldb",
                    "-classname", "a", "-loglevel", "INFO", "-node", "127.0.0.1")).getErrorDescription());
            Assert.assertEquals(before, standIn.requests().size());
        } finally {
            // Restores the saved config so that later tests reach the file server again.
            Files.writeString(conf, old);
        }
    }
}
