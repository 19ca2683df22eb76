/*
 * Tests blockaccess user and listusers, and their hidden blacklist forms, against queued replies
 * for the CLDB blacklist add and list procedures. Each test checks the request text and how the
 * reply is shown. A non-zero status becomes code 10003 with the server's errMsg as the
 * description, and bad arguments or an unknown cluster are refused before anything is sent.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.util.Date;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** The blockaccess (and hidden blacklist) commands against the server stand-in. */
public class BlacklistCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int ADD = CLDBProg.BlacklistAddProc.getNumber();
    private static final int LIST = CLDBProg.BlacklistListProc.getNumber();

    /**
     * Commands that print nothing may leave getOutput null, so a null output or one with no errors
     * both count as success.
     */
    private static void assertNoErrors(CommandOutput out) {
        Assert.assertTrue(out.getOutput() == null || out.getOutput().getOutputErrors().isEmpty());
    }

    @Test
    public void blockaccessUserSendsNameAndDateAndShowsTheRefusal() throws Exception {
        answer(CLDB, ADD, "status: 1 errMsg: \"not allowed for bob\"");
        // The refusal's status 1 is not passed on as the code; it becomes 10003, with errMsg as
        // the description.
        OutputError e = onlyError(run("blockaccess", "user", "-name", "bob", "-blockaccesstime", "11/05/2024",
                "-cluster", CLUSTER));
        Assert.assertEquals(10003, e.getErrorCode());
        Assert.assertEquals("not allowed for bob", e.getErrorDescription());
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + ADD
                + " BlacklistAddRequest { creds {"));
        // The date given to -blockaccesstime reaches the server as a millisecond count in
        // blacklistTime, with type USER.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith(
                "name: \"bob\" type: USER blacklistTime: 1730764800000 }"));
    }

    @Test
    public void blacklistUserTakesTheHiddenTime() throws Exception {
        answer(CLDB, ADD, "status: 0");
        // -blacklisttime is taken as milliseconds and sent unchanged.
        assertNoErrors(run("blacklist", "user", "-name", "alice", "-blacklisttime", "1700000000000"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith(
                "name: \"alice\" type: USER blacklistTime: 1700000000000 }"));
    }

    @Test
    public void blockaccessListusersShowsNamesAndTimes() throws Exception {
        // Id 0 resolves to the local user name root. Id 2147000000 has no local user, so its row
        // shows "Unknown user id …" instead of failing the command.
        answer(CLDB, LIST, "status: 0 blacklistedAes { id: 0 blacklistTime: 1700000000000 }"
                + " blacklistedAes { id: 2147000000 blacklistTime: 5 }");
        CommandOutput out = run("blockaccess", "listusers");
        assertNoErrors(out);
        // The creds vary, so the list request is matched as a pattern; it asks for type USER only.
        Assert.assertTrue(lastRequest(), lastRequest().matches("program=" + CLDB + " proc=" + LIST
                + " BlacklistListRequest \\{ creds \\{.*\\} type: USER \\}"));
        List<OutputNode> rows = out.getOutput().getOutputNodes();
        Assert.assertEquals(2, rows.size());
        Assert.assertEquals("root", rows.get(0).getChildren().get(0).getValue());
        // The time column holds a java.util.Date built from the millisecond value.
        Assert.assertEquals(new Date(1700000000000L), rows.get(0).getChildren().get(1).getValue());
        Assert.assertEquals("Unknown user id 2147000000", rows.get(1).getChildren().get(0).getValue());
    }

    @Test
    public void blacklistListusersShowsTheServerError() throws Exception {
        // Status 13 also maps to 10003, so the shown code does not depend on which non-zero status
        // the server gave.
        answer(CLDB, LIST, "status: 13 errMsg: \"no permission\"");
        OutputError e = onlyError(run("blacklist", "listusers", "-cluster", CLUSTER));
        Assert.assertEquals(10003, e.getErrorCode());
        Assert.assertEquals("no permission", e.getErrorDescription());
        Assert.assertTrue(lastRequest(), lastRequest().contains(" proc=" + LIST + " BlacklistListRequest"));
    }

    @Test
    public void bothTimesAreRefusedAndAnUnknownClusterIsNotReached() throws Exception {
        int before = standIn.requests().size();
        // Giving both time flags is refused with code 22.
        OutputError e = onlyError(run("blockaccess", "user", "-name", "bob", "-blacklisttime", "1",
                "-blockaccesstime", "2"));
        Assert.assertEquals(22, e.getErrorCode());
        e = onlyError(run("blockaccess", "listusers", "-cluster", "no.such.cluster"));
        // An unknown cluster gives 10009 here, not the 133 the audit commands use.
        Assert.assertEquals(10009, e.getErrorCode());
        Assert.assertEquals(before, standIn.requests().size());
    }
}
