/*
 * Checks the ted commands: each sends a TedActionRequest naming ENABLE, ENABLEONCE, DISABLE or
 * STATUS to a server chosen by -servertype. Without -servertype, the request goes to the CLDB's
 * TedActionProc; policyserver, cldbs3server and insightServer each go to their own program and
 * procedure, which the tests write answers for. Since creds always follow the command's fields,
 * the tests compare request prefixes. A failing status becomes an error that starts with the
 * action's wording and ends with the server's errMsg. Bad argument combinations are refused before
 * any request, which is checked by comparing the request count.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3ServerProg;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.PolicyServerProto.SecurityPolicyProc;

import org.junit.Assert;
import org.junit.Test;

/** The ted commands against the server stand-in. */
public class TedCommandsTest extends StandInTestBase {

    /**
     * The insight server's program is paired with a procedure from the CLDB's enum.
     */
    private static final int INSIGHT = MapRProgramId.InsightServerProgramId.getNumber();
    private static final int INSIGHT_TED = CLDBProg.InsightTedActionProc.getNumber();

    /**
     * Counts a command as error-free when it has no output hierarchy at all, as well as when it
     * has one with no errors.
     */
    private static boolean noErrors(CommandOutput out) {
        return out.getOutput() == null || out.getOutput().getOutputErrors().isEmpty();
    }

    @Test
    public void enableSendsTheActionToTheMasterServer() throws Exception {
        // No -servertype is given below, so the answer is for the CLDB's TedActionProc.
        answer(MapRProgramId.CldbProgramId.getNumber(), CLDBProg.TedActionProc.getNumber(), "status: 0");
        Assert.assertTrue(noErrors(run("ted", "enable", "-id", "12", "-object", "vol1", "-setValue", "5",
                "-procid", "3", "-retval", "2")));
        // -setValue 5 is sent as the string value "5", while -procid and -retval become the
        // numbers proc and retVal.
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + MapRProgramId.CldbProgramId.getNumber()
                + " proc=" + CLDBProg.TedActionProc.getNumber() + " TedActionRequest { cmd: ENABLE id: 12"
                + " objectRef: \"vol1\" value: \"5\" proc: 3 retVal: 2 creds {"));
    }

    @Test
    public void enableonceShowsThePolicyServersMessage() throws Exception {
        // Status 5 with errMsg makes enableonce fail; only the message reaches the description.
        answer(MapRProgramId.PolicyServerProgramId.getNumber(), SecurityPolicyProc.SecurityPolicyTedActionProc.getNumber(),
                "status: 5 errMsg: \"no such ted\"");
        Assert.assertEquals("enabling tedaction once failed with error - no such ted",
                onlyError(run("ted", "enableonce", "-id", "14", "-servertype", "policyserver")).getErrorDescription());
        Assert.assertTrue(lastRequest(), lastRequest().contains(" TedActionRequest { cmd: ENABLEONCE id: 14 creds {"));
    }

    @Test
    public void disableGoesToTheS3ServerWithItsProc() throws Exception {
        answer(MapRProgramId.CldbS3ServerProgramId.getNumber(), S3ServerProg.S3ServerTedActionProc.getNumber(), "status: 0");
        // On disable, -procid is accepted without -retval, unlike on enable and enableonce.
        Assert.assertTrue(noErrors(run("ted", "disable", "-id", "12", "-servertype", "cldbs3server", "-procid", "4")));
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program="
                + MapRProgramId.CldbS3ServerProgramId.getNumber() + " proc=" + S3ServerProg.S3ServerTedActionProc.getNumber()
                + " TedActionRequest { cmd: DISABLE id: 12 proc: 4 creds {"));
    }

    @Test
    public void enableShowsTheInsightServersFailure() throws Exception {
        answer(INSIGHT, INSIGHT_TED, "status: 5 errMsg: \"busy\"");
        // Id 1700 with insightServer passes the id and server type check that id 5 fails later.
        Assert.assertEquals("enabling tedaction failed with error - busy",
                onlyError(run("ted", "enable", "-id", "1700", "-servertype", "insightServer")).getErrorDescription());
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + INSIGHT + " proc=" + INSIGHT_TED
                + " TedActionRequest { cmd: ENABLE id: 1700 creds {"));
    }

    @Test
    public void statusListsTheInsightServersEvents() throws Exception {
        // Two events in the reply become two children of the first output node.
        answer(INSIGHT, INSIGHT_TED, "status: 0 info { eventId: 1700 enabled: true } info { eventId: 1701 disabled: true }");
        CommandOutput out = run("ted", "status", "-servertype", "insightServer");
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + INSIGHT + " proc=" + INSIGHT_TED
                + " TedActionRequest { cmd: STATUS creds {"));
        OutputNode status = out.getOutput().getOutputNodes().get(0);
        Assert.assertEquals(2, status.getChildren().size());
        OutputNode second = status.getChildren().get(1);
        // Each event's child is named from its id, here InsightEvent1701(1701).
        Assert.assertEquals("InsightEvent1701(1701)", second.getName());
        // Among the second event's children, the third holds the value true.
        Assert.assertEquals(true, second.getChildren().get(2).getValue());
        // A reply with status 0 but no info gives an error when one event's status is asked for.
        answer(INSIGHT, INSIGHT_TED, "status: 0");
        Assert.assertEquals("No response received for the ted event",
                onlyError(run("ted", "status", "-servertype", "insightServer", "-id", "1701")).getErrorDescription());
    }

    @Test
    public void badArgumentsAreRefusedBeforeAnyRequest() throws Exception {
        int before = standIn.requests().size();
        // procid and retval must be given together; each one alone is refused.
        Assert.assertEquals("retval needed with procid", onlyError(run("ted", "enable", "-id", "1", "-procid", "3"))
                .getErrorDescription());
        Assert.assertEquals("retval needed with procid", onlyError(run("ted", "enableonce", "-id", "1", "-retval", "3"))
                .getErrorDescription());
        Assert.assertEquals("Invalid server type bogus", onlyError(run("ted", "disable", "-id", "1", "-servertype", "bogus"))
                .getErrorDescription());
        Assert.assertEquals("Mismatch of id and server type.",
                onlyError(run("ted", "enable", "-id", "5", "-servertype", "insightServer")).getErrorDescription());
        // Asking the cldb server type for status is refused with code 22.
        Assert.assertEquals(22, onlyError(run("ted", "status", "-servertype", "cldb")).getErrorCode());
        Assert.assertEquals(before, standIn.requests().size());
    }
}
