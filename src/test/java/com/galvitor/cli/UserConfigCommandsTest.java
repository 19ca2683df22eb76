package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/** userconfig load against the server stand-in: the master server's settings and EULA answers. */
public class UserConfigCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();

    private static void answers(String superuser, String eula) throws Exception {
        // The configuration reply carries one key/value pair naming the superuser; the EULA reply
        // text is registered exactly as given.
        answer(CLDB, CLDBProg.CLDBConfigProc.getNumber(), "status: 0 params { params { keys: \""
                + UserConfigCommands.SUPERUSER_PARAM + "\" values: \"" + superuser + "\" } }");
        answer(CLDB, CLDBProg.EulaShowAcceptProc.getNumber(), eula);
    }

    /** The one row's fields by name. */
    private static Map<String, Object> row(CommandOutput out) {
        // Exactly one output row is expected; a LinkedHashMap keeps the children in output order,
        // which the EULA error test checks through keySet.
        List<OutputNode> nodes = out.getOutput().getOutputNodes();
        Assert.assertEquals(1, nodes.size());
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        for (OutputNode n : nodes.get(0).getChildren()) {
            fields.put(n.getName(), n.getValue());
        }
        return fields;
    }

    @Test
    public void loadShowsAdminFlagsAndWhoAcceptedTheEula() throws Exception {
        answers("alice", "status: 0 acceptedUser: \"bob\" acceptedTime: 1700000123456");
        int before = standIn.requests().size();
        CommandOutput out = run("userconfig", "load", "-username", "alice", "-cluster", CLUSTER);
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        // Only the requests made by this run are taken, so requests from earlier tests do not
        // affect the count of two.
        List<String> requests = standIn.requests().subList(before, standIn.requests().size());
        Assert.assertEquals(2, requests.size());
        // The configuration read comes first, with load set, and the EULA request follows it.
        Assert.assertTrue(requests.get(0), requests.get(0).contains(" proc=" + CLDBProg.CLDBConfigProc.getNumber()
                + " CLDBConfigRequest { load: true creds {"));
        Assert.assertTrue(requests.get(1), requests.get(1).contains(" proc=" + CLDBProg.EulaShowAcceptProc.getNumber()
                + " EulaShowAcceptRequest"));
        Map<String, Object> row = row(out);
        Assert.assertEquals("alice", row.get("username"));
        // Both flags are 1 because the username equals the superuser named in the configuration
        // reply.
        Assert.assertEquals(1, row.get("fsadmin"));
        Assert.assertEquals(1, row.get("mradmin"));
        Assert.assertEquals("bob", row.get("eulauser"));
        // The acceptance time is shown as the same long millisecond value the server sent.
        Assert.assertEquals(1700000123456L, row.get("eulatime"));
    }

    @Test
    public void superuserMatchesInTheSameCaseAndOnlyThatUser() throws Exception {
        // The superuser is "Alice", so "alice" does not match: the comparison is case-sensitive.
        answers("Alice", "status: 0");
        Map<String, Object> row = row(run("userconfig", "load", "-username", "alice"));
        Assert.assertEquals(0, row.get("fsadmin"));
        // A EULA reply with status 0 but no acceptedUser adds no eula fields to the row.
        Assert.assertFalse(row.containsKey("eulauser"));
        Assert.assertEquals(0, row(run("userconfig", "load", "-username", "carol")).get("fsadmin"));
    }

    @Test
    public void eulaErrorIsReportedAndTheRowKeptWithoutEulaFields() throws Exception {
        // Status 13 makes the EULA part an error, so the acceptedUser in the same reply is not
        // shown.
        answers("alice", "status: 13 acceptedUser: \"bob\"");
        CommandOutput out = run("userconfig", "load", "-username", "alice");
        OutputError e = onlyError(out);
        Assert.assertEquals(13, e.getErrorCode());
        Assert.assertEquals("Permission denied", e.getErrorDescription());
        Assert.assertEquals("[username, fsadmin, mradmin]", row(out).keySet().toString());
    }

    @Test
    public void unknownClusterIsAnErrorAndSendsNothing() throws Exception {
        int before = standIn.requests().size();
        CommandOutput out = run("userconfig", "load", "-username", "alice", "-cluster", "no.such.cluster");
        Assert.assertEquals(133, onlyError(out).getErrorCode());
        Assert.assertTrue(out.getOutput().getOutputNodes().isEmpty());
        // Nothing is sent when the cluster name is unknown.
        Assert.assertEquals(before, standIn.requests().size());
    }
}
