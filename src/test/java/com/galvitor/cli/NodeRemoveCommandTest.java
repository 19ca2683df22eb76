package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.nio.file.Files;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/** node remove against the server stand-in. */
public class NodeRemoveCommandTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int REMOVE = CLDBProg.FileServerRemoveProc.getNumber();

    @BeforeClass
    public static void nodeGroup() throws Exception {
        // node remove needs a ZooKeeper connect string, though it sends nothing there for nodes
        // or host ids
        writeConf(" zk=127.0.0.1:2181");
    }

    private static void writeConf(String more) throws Exception {
        Files.writeString(home.resolve("conf/mapr-clusters.conf"),
                CLUSTER + " 127.0.0.1:" + standIn.getPort() + more + "\n");
    }

    /**
     * subList is a view over the list returned by requests(); before must not exceed its size.
     */
    private static List<String> requestsSince(int before) {
        List<String> all = standIn.requests();
        return all.subList(before, all.size());
    }

    @Test
    public void removeByNamesSendsOneRequestPerNameAndShowsEachRefusal() throws Exception {
        // Every remove is answered with status 16, so each node given yields its own error.
        answer(CLDB, REMOVE, "status: 16 errMsg: \"node still heartbeating\"");
        int before = standIn.requests().size();
        // Two spaces between the names still split into exactly n1 and n2, as the request count
        // shows.
        CommandOutput out = run("node", "remove", "-nodes", "n1  n2");
        List<String> sent = requestsSince(before);
        Assert.assertEquals(sent.toString(), 2, sent.size());
        // Without -service or -keepDisks, the request carries SERVICE_ALL and keepDisks false.
        Assert.assertTrue(sent.get(0), sent.get(0).matches("program=" + CLDB + " proc=" + REMOVE
                + " FileServerRemoveRequest \\{ hostname: \"n1\" creds \\{.*\\} service: SERVICE_ALL keepDisks: false \\}"));
        Assert.assertTrue(sent.get(1), sent.get(1).contains("hostname: \"n2\""));
        List<OutputError> errors = out.getOutput().getOutputErrors();
        Assert.assertEquals(2, errors.size());
        // The status becomes the error code. The text lists numbered steps and ends with the
        // server's errMsg after a semicolon.
        Assert.assertEquals(16, errors.get(1).getErrorCode());
        String text = errors.get(1).getErrorDescription();
        Assert.assertTrue(text, text.startsWith("node remove failed for node n2, Error: "));
        Assert.assertTrue(text, text.contains("\n1. Stop services on the node: n2"));
        Assert.assertTrue(text, text.endsWith("3. Run this operation again; node still heartbeating"));
    }

    @Test
    public void removeByHostIdsSendsTheIdsServiceAndKeepDisks() throws Exception {
        answer(CLDB, REMOVE, "status: 0");
        int before = standIn.requests().size();
        // 18446744073709551615 is 2^64-1 and is sent unchanged as fileServerId. NFSserver maps to
        // SERVICE_NFSSERVER, and host-id requests carry no hostname field.
        CommandOutput out = run("node", "remove", "-hostids", "18446744073709551615 42", "-service", "NFSserver",
                "-keepDisks", "true");
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        List<String> sent = requestsSince(before);
        Assert.assertEquals(sent.toString(), 2, sent.size());
        Assert.assertTrue(sent.get(0), sent.get(0).endsWith(
                "service: SERVICE_NFSSERVER keepDisks: true fileServerId: 18446744073709551615 }"));
        Assert.assertTrue(sent.get(1), sent.get(1).endsWith("keepDisks: true fileServerId: 42 }"));
        Assert.assertFalse(sent.get(0), sent.get(0).contains("hostname"));
    }

    @Test
    public void anUnknownHostIdIsNamedAsSuch() throws Exception {
        // Status 2 on a host-id removal is turned into the fixed "No such hostid" text.
        answer(CLDB, REMOVE, "status: 2");
        OutputError e = onlyError(run("node", "remove", "-hostids", "7", "-service", "fileserver"));
        Assert.assertEquals(2, e.getErrorCode());
        Assert.assertEquals("node remove failed for hostid: 7, Error: No such hostid, need valid hostid",
                e.getErrorDescription());
        Assert.assertTrue(lastRequest(), lastRequest().contains("service: SERVICE_FILESERVER"));
    }

    @Test
    public void faultyInputSendsNothing() throws Exception {
        int before = standIn.requests().size();
        // Giving neither -nodes nor -hostids is code 10001.
        OutputError e = onlyError(run("node", "remove", "-service", "fileserver"));
        Assert.assertEquals(10001, e.getErrorCode());
        // one bad id in the list stops the whole command
        e = onlyError(run("node", "remove", "-hostids", "5 x7"));
        Assert.assertEquals(10003, e.getErrorCode());
        Assert.assertEquals("Error while trying to parse hostid x7", e.getErrorDescription());
        // hbase is not an accepted service here and gives code 10008.
        e = onlyError(run("node", "remove", "-nodes", "n1", "-service", "hbase"));
        Assert.assertEquals(10008, e.getErrorCode());
        // Whitespace only splits into no names at all.
        e = onlyError(run("node", "remove", "-nodes", "   "));
        Assert.assertEquals("No nodes match input parameters", e.getErrorDescription());
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void aConnectStringIsNeededFromTheClusterOrTheCommandLine() throws Exception {
        answer(CLDB, REMOVE, "status: 0");
        // Without zk in the conf line, the command fails with 10006. Supplying -zkconnect instead
        // lets it send exactly one request.
        writeConf("");
        try {
            OutputError e = onlyError(run("node", "remove", "-nodes", "n1"));
            Assert.assertEquals(10006, e.getErrorCode());
            int before = standIn.requests().size();
            CommandOutput out = run("node", "remove", "-nodes", "n1", "-zkconnect", "127.0.0.1:2181");
            Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
            Assert.assertEquals(before + 1, standIn.requests().size());
        } finally {
            writeConf(" zk=127.0.0.1:2181");
        }
    }
}
