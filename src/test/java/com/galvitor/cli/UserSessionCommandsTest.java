package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** The usersession commands against the server stand-in. */
public class UserSessionCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    /**
     * Shared start of the sessionInfo block that add, update and remove requests end with; each
     * test appends its own ttl, or none, and the closing braces.
     */
    private static final String SESSION = "sessionInfo { userId: \"1000\" sessionId: \"s1\" apiServerHost: \"api.example.com\"";

    /**
     * Fails with the error list as the message when the command reported errors, then returns the
     * children of the first output node.
     */
    private static List<OutputNode> values(CommandOutput out) {
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        return out.getOutput().getOutputNodes().get(0).getChildren();
    }

    @Test
    public void getShowsTheUsersSessionCounts() throws Exception {
        answer(CLDB, CLDBProg.ApisUserSessionGetProc.getNumber(), "status: 0 numActiveSessions: 2 maxConcurrentUserSessions: 5");
        List<OutputNode> v = values(run("usersession", "get", "-uid", "1000"));
        // The first child holds numActiveSessions and the second the maximum number of concurrent
        // sessions.
        Assert.assertEquals(2, v.get(0).getValue());
        Assert.assertEquals(5, v.get(1).getValue());
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("} userId: \"1000\" }"));
    }

    @Test
    public void addShowsTheRefusalWithTheCounts() throws Exception {
        answer(CLDB, CLDBProg.ApisUserSessionAddProc.getNumber(),
                "status: 16 errMsg: \"limit reached\" numActiveSessions: 5 maxConcurrentUserSessions: 5");
        // A refusal is shown as the server's errMsg followed by both counts, with the maximum
        // labelled maxConcurrentSessions.
        Assert.assertEquals("limit reached, numActiveSessions:5, maxConcurrentSessions:5", onlyError(run("usersession", "add",
                "-uid", "1000", "-sessionid", "s1", "-apiserver", "api.example.com", "-ttl", "3600")).getErrorDescription());
        // The ttl is sent inside sessionInfo, right after the session's identifying fields.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith(SESSION + " ttl: 3600 } }"));
    }

    @Test
    public void updateSendsTheNewTtl() throws Exception {
        answer(CLDB, CLDBProg.ApisUserSessionUpdateProc.getNumber(), "status: 0 numActiveSessions: 1 maxConcurrentUserSessions: 5");
        Assert.assertEquals(1, values(run("usersession", "update", "-uid", "1000", "-sessionid", "s1",
                "-apiserver", "api.example.com", "-ttl", "7200")).get(0).getValue());
        Assert.assertTrue(lastRequest(), lastRequest().contains(" ApisUserSessionUpdateRequest {"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith(SESSION + " ttl: 7200 } }"));
    }

    @Test
    public void removeSendsNoTtl() throws Exception {
        answer(CLDB, CLDBProg.ApisUserSessionRemoveProc.getNumber(), "status: 0 numActiveSessions: 0 maxConcurrentUserSessions: 5");
        Assert.assertEquals(0, values(run("usersession", "remove", "-uid", "1000", "-sessionid", "s1",
                "-apiserver", "api.example.com")).get(0).getValue());
        // Remove sends the same session fields but no ttl.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith(SESSION + " } }"));
    }

    @Test
    public void removeallShowsOnlyTheMaximum() throws Exception {
        answer(CLDB, CLDBProg.ApisUserSessionRemoveAllProc.getNumber(), "status: 1 errMsg: \"busy\" maxConcurrentUserSessions: 5");
        // removeall's reply has no active count, so only the maximum follows the message.
        Assert.assertEquals("busy, maxConcurrentSessions:5",
                onlyError(run("usersession", "removeall", "-apiserver", "api.example.com")).getErrorDescription());
        // removeall sends only the API server host, with no user or session fields.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("} apiServerHost: \"api.example.com\" }"));
    }

    @Test
    public void listShowsTheSetFieldsOfEachSessionTersely() throws Exception {
        int list = CLDBProg.ApisUserSessionListProc.getNumber();
        answer(CLDB, list, "status: 0 sessions { userId: \"1000\" sessionId: \"s1\" ttl: 1699963200000 }"
                + " sessions { userId: \"1001\" } total: 2");
        int before = standIn.requests().size();
        CommandOutput out = run("usersession", "list", "-output", "terse");
        List<OutputNode> rows = out.getOutput().getOutputNodes();
        // Two sessions in the reply give two rows.
        Assert.assertEquals(2, rows.size());
        List<OutputNode> first = rows.get(0).getChildren();
        // The sessionId field is shown under the terse name sid.
        Assert.assertEquals("sid", first.get(1).getName());
        String ttl = (String) first.get(2).getValue();
        // The ttl of 1699963200000 ms is shown as a formatted date; only the date and the trailing
        // seconds and milliseconds are checked, not the hour.
        Assert.assertTrue(ttl, ttl.startsWith("2023-11-14 ") && ttl.endsWith(":00,000"));
        // The second session sets only userId, so its row has a single field.
        Assert.assertEquals(1, rows.get(1).getChildren().size());
        List<String> sent = standIn.requests().subList(before, standIn.requests().size());
        Assert.assertEquals(2, sent.size());
        // The run sends two list requests; the second starts at offset 2, just past the two
        // sessions already received, with a limit of 100.
        Assert.assertTrue(sent.get(1), sent.get(1).endsWith("} limiter { start: 2 limit: 100 } }"));
        answer(CLDB, list, "status: 13 errMsg: \"denied\"");
        // When listing fails, the server's errMsg is the error text.
        Assert.assertEquals("denied", onlyError(run("usersession", "list")).getErrorDescription());
    }
}
