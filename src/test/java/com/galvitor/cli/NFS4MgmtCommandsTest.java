package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import mapr.fs.Nfsmon.NFSMgmtProg;

import org.junit.Assert;
import org.junit.Test;

/** The nfs4mgmt commands against the server stand-in (the NFS server's binding reaches it too). */
public class NFS4MgmtCommandsTest extends StandInTestBase {

    private static final int PROG = MapRProgramId.VirtualIPMonitorProgramId.getNumber();
    private static final int PROC = NFSMgmtProg.NFSExportProc.getNumber();
    /**
     * Shared start of each expected export request; tests append the request type, its fields and
     * the closing brace.
     */
    private static final String REQ = "program=" + PROG + " proc=" + PROC + " NFSExportRequest { ";

    @Test
    public void listExportsPrintsTheExportTable() throws Exception {
        answer(PROG, PROC, "exports { exportId: 7 exportedPath: \"/a\" } exports { exportId: 12 exportedPath: \"/b\" }");
        // list-exports prints its table to standard output rather than to output nodes, so the
        // test captures System.out.
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Assert.assertTrue(run("nfs4mgmt", "list-exports").getOutput().getOutputErrors().isEmpty());
        } finally {
            // Restored in finally so that a failing run cannot leave later tests writing into the
            // buffer.
            System.setOut(stdout);
        }
        Assert.assertTrue(printed.toString(), // the in-process stand-in prints its request line first
                printed.toString().endsWith("\nExport Id     Path\n7             /a\n12            /b\n"));
        Assert.assertEquals(REQ + "reqType: NFSExportRequestTypeShowAll }", lastRequest());
    }

    @Test
    public void addExportSendsIdAndFileAndShowsAMessageOfASuccess() throws Exception {
        // A success carrying only errMsg shows that message as the name of the first output node.
        answer(PROG, PROC, "errMsg: \"export 3 added\"");
        CommandOutput out = run("nfs4mgmt", "add-export", "-exportid", "3", "-conffile", "/tmp/e3.conf");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        Assert.assertEquals("export 3 added", out.getOutput().getOutputNodes().get(0).getName());
        Assert.assertEquals(REQ + "reqType: NFSExportRequestTypeAdd exportId: 3 confFile: \"/tmp/e3.conf\" }",
                lastRequest());
    }

    @Test
    public void updateExportSendsIdAndFile() throws Exception {
        // A bare status 0 is enough for update-export to succeed.
        answer(PROG, PROC, "status: 0");
        CommandOutput out = run("nfs4mgmt", "update-export", "-exportid", "4", "-conffile", "/tmp/e4.conf");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        Assert.assertEquals(REQ + "reqType: NFSExportRequestTypeUpdate exportId: 4 confFile: \"/tmp/e4.conf\" }",
                lastRequest());
    }

    @Test
    public void removeExportShowsTheServersErrorOrElseTheErrnoText() throws Exception {
        answer(PROG, PROC, "status: 2 errMsg: \"no export 9\"");
        OutputError e = onlyError(run("nfs4mgmt", "remove-export", "-exportid", "9"));
        Assert.assertEquals(2, e.getErrorCode());
        Assert.assertEquals("no export 9", e.getErrorDescription());
        Assert.assertEquals(REQ + "reqType: NFSExportRequestTypeRemove exportId: 9 }", lastRequest());
        // The same status without errMsg makes the description fall back to the text for errno 2.
        answer(PROG, PROC, "status: 2");
        Assert.assertEquals("No such file or directory",
                onlyError(run("nfs4mgmt", "remove-export", "-exportid", "9")).getErrorDescription());
    }

    @Test
    public void aMissingFileOrAnUnresolvableHostSendsNothing() throws Exception {
        int before = standIn.requests().size();
        Assert.assertEquals(22, onlyError(run("nfs4mgmt", "add-export", "-exportid", "3")).getErrorCode());
        OutputError e = onlyError(run("nfs4mgmt", "remove-export", "-exportid", "3", "-nfshost", "[bad"));
        Assert.assertEquals(22, e.getErrorCode());
        Assert.assertEquals("Failed to resolve hostname: [bad", e.getErrorDescription());
        Assert.assertEquals(before, standIn.requests().size());
    }
}
