package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import org.junit.Assert;
import org.junit.Test;

/** login against the server stand-in: the master server decides whether the caller may read the cluster. */
public class LoginCommandTest extends StandInTestBase {

    /**
     * The expected request prefix is built from these enum numbers, so it follows whatever numbers
     * the protocol carries.
     */
    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int AUTH = CLDBProg.ClientAuthorizationProc.getNumber();

    @Test
    public void loginAsksWhetherTheCallerMayReadTheCluster() throws Exception {
        answer(CLDB, AUTH, "status: 0 isAuthorized: true");
        CommandOutput out = run("login", "-user", "bin");
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        String sent = lastRequest();
        Assert.assertTrue(sent, sent.startsWith("program=" + CLDB + " proc=" + AUTH + " ClientAuthorizationRequest { creds {"));
        // The request ends by asking for cluster action 1 and no volume actions; the creds block
        // before it is not pinned.
        Assert.assertTrue(sent, sent.endsWith("clusterActions: 1 volumeActions: 0 }"));
        // A status-0 reply with isAuthorized false still comes out as a single error with code 1,
        // not as success.
        answer(CLDB, AUTH, "status: 0 isAuthorized: false");
        OutputError e = onlyError(run("login", "-user", "bin"));
        Assert.assertEquals(1, e.getErrorCode());
    }

    @Test
    public void loginNeedsAUserName() throws Exception {
        int before = standIn.requests().size();
        Assert.assertEquals("User Name Required", onlyError(run("login")).getErrorDescription());
        // A blank name and a flag without a value both fail with code 22.
        Assert.assertEquals(22, onlyError(run("login", "-user", " ")).getErrorCode());
        Assert.assertEquals(22, onlyError(run("login", "-user")).getErrorCode());
        Assert.assertEquals(before, standIn.requests().size());
    }
}
