package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.fs.proto.Security.TicketAndKey;
import com.galvitor.security.MutableInt;
import com.galvitor.security.Security;

import mapr.fs.Nfsmon.NFSMgmtProg;

import org.junit.Assert;
import org.junit.Test;

/** The nfsmgmt commands against the server stand-in (the NFS server's binding reaches it too). */
public class NFSMgmtCommandsTest extends StandInTestBase {

    private static final int NFS = MapRProgramId.NFSServerMgmtProgramId.getNumber();
    private static final int PROC = NFSMgmtProg.NFSMgmtProc.getNumber();

    @Test
    public void refreshexportsShowsTheServersMessage() throws Exception {
        answer(NFS, PROC, "errMsg: \"exports reloaded\"");
        // The host and port options leave no trace in the request body, which carries only
        // refreshExports.
        CommandOutput out = run("nfsmgmt", "refreshexports", "-nfshost", "10.1.2.3", "-nfsport", "2049");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        Assert.assertEquals("exports reloaded", out.getOutput().getOutputNodes().get(0).getName());
        Assert.assertEquals("program=" + NFS + " proc=" + PROC + " NFSMgmtRequest { refreshExports: true }",
                lastRequest());
    }

    @Test
    public void refreshgidcacheShowsAFailedStatusWithItsErrnoText() throws Exception {
        // Status 13 with no errMsg: the code is kept and the description is the matching errno
        // text.
        answer(NFS, PROC, "status: 13");
        OutputError e = onlyError(run("nfsmgmt", "refreshgidcache"));
        Assert.assertEquals(13, e.getErrorCode());
        Assert.assertEquals("Permission denied", e.getErrorDescription());
        Assert.assertEquals("program=" + NFS + " proc=" + PROC + " NFSMgmtRequest { refreshGidCache: true }",
                lastRequest());
    }

    @Test
    public void userModeNeedsTheClustersTicketAndSavesAnExternalOne() throws Exception {
        // With no ticket stored for CLUSTER, user mode fails with 10004 and sends nothing.
        Security.SetTicketAndKey(ServerKeyType.ServerKey, CLUSTER, null);
        int before = standIn.requests().size();
        OutputError e = onlyError(run("nfsmgmt", "refreshexports", "-isusermode", "true"));
        Assert.assertEquals(10004, e.getErrorCode());
        Assert.assertEquals(before, standIn.requests().size());

        Security.SetTicketAndKey(ServerKeyType.ServerKey, CLUSTER, TicketAndKey.newBuilder()
                .setUserCreds(CredentialsMsg.newBuilder().setUserName("alice").setUid(1001).addGids(2001)).build());
        answer(NFS, PROC, "status: 0");
        // The flag value TRUE is accepted just like true, and now one request goes out.
        CommandOutput out = run("nfsmgmt", "refreshexports", "-isusermode", "TRUE");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        Assert.assertEquals(before + 1, standIn.requests().size());
        // After the run the stored ticket still holds alice with uid 1001 and the single gid 2001.
        CredentialsMsg creds = Security.GetTicketAndKeyForCluster(ServerKeyType.ServerKey, CLUSTER,
                new MutableInt()).getUserCreds();
        Assert.assertEquals("alice", creds.getUserName());
        Assert.assertEquals(1001, creds.getUid());
        Assert.assertEquals(java.util.Collections.singletonList(2001), creds.getGidsList());
        // Clears the ticket so that the shared table doesn't carry it into later tests.
        Security.SetTicketAndKey(ServerKeyType.ServerKey, CLUSTER, null);
    }
}
