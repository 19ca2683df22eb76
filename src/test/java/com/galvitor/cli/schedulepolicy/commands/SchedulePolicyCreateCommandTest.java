/*
 * Runs schedule create against queued replies to the schedule policy procedure. Each test checks
 * the request that was recorded, the JSON or error produced, and whether bad input reached the
 * server at all.
 */
package com.galvitor.cli.schedulepolicy.commands;

import com.galvitor.cli.StandInTestBase;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import org.junit.Assert;
import org.junit.Test;

/** schedule create against the server stand-in. */
public class SchedulePolicyCreateCommandTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int PROC = CLDBProg.SchedulePolicyProc.getNumber();
    /**
     * The policy as the server returns it; POLICY_JSON is how getinfo is expected to show it, with
     * minutes as minute and retainTime 2/w folded into "2w".
     */
    private static final String POLICY = "policies { policyId: 7 policyName: \"nightly\" volumeId: 5 policyRules {"
            + " frequency: weekly date: \"sun\" time: 2 minutes: 30 retainTime { numberOfUnits: 2 timeUnitsEnum: w } } }";
    private static final String POLICY_JSON = "{\"id\":7,\"name\":\"nightly\",\"inuse\":1,\"rules\":"
            + "[{\"frequency\":\"weekly\",\"date\":\"sun\",\"time\":2,\"minute\":30,\"retain\":\"2w\"}]}";

    @Test
    public void createSendsThePolicyAndShowsItWithGetinfo() throws Exception {
        answer(CLDB, PROC, "status: 0 " + POLICY);
        CommandOutput out = run("schedule", "create", "-getinfo", "true", "-schedule",
                "{\"name\":\"nightly\",\"rules\":[{\"frequency\":\"weekly\",\"date\":\"sun\",\"time\":2,\"minute\":30,\"retain\":\"2w\"}]}");
        // Retain "2w" is sent as numberOfUnits 2 and timeUnitsEnum w, and minute is sent as
        // minutes.
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + PROC
                + " SchedulePolicyProcRequest { policyOp: CREATE policy { policyName: \"nightly\" policyRules {"
                + " frequency: weekly date: \"sun\" time: 2 minutes: 30 retainTime { numberOfUnits: 2 timeUnitsEnum: w } } }"));
        Assert.assertEquals(POLICY_JSON, out.getOutput().getOutputNodes().get(0).toJSONString());
    }

    @Test
    public void badRulesAreReportedAndBadInputIsNeverSent() throws Exception {
        answer(CLDB, PROC, "status: 0 " + POLICY);
        // A weekly rule without a date is still sent, but the error keeps getinfo from showing it.
        CommandOutput out = run("schedule", "create", "-getinfo", "true", "-schedule",
                "{\"name\":\"n\",\"rules\":[{\"frequency\":\"weekly\",\"retain\":\"2w\"}]}");
        Assert.assertEquals("Date required for given frequency", onlyError(out).getErrorDescription());
        // The error also suppresses the getinfo output.
        Assert.assertTrue(out.getOutput().getOutputNodes().isEmpty());
        Assert.assertTrue(lastRequest(), lastRequest().contains("policyRules { frequency: weekly retainTime"));
        // A retain without its unit is reported and nothing is sent.
        int sent = standIn.requests().size();
        out = run("schedule", "create", "-schedule",
                "{\"name\":\"n\",\"rules\":[{\"frequency\":\"monthly\",\"date\":\"1\",\"retain\":\"3\"}]}");
        // Retain "3" has no unit letter and is rejected before sending.
        Assert.assertEquals("retain portion of the input is invalid: 3", onlyError(out).getErrorDescription());
        // A name containing ";", an unknown frequency and a missing rules list each fail with code
        // 10002.
        for (String bad : new String[] {"{\"name\":\"a;rm\"}", "{\"name\":\"n\",\"rules\":[{\"frequency\":\"often\",\"retain\":\"2w\"}]}",
                "{\"name\":\"n\"}"}) {
            OutputError e = onlyError(run("schedule", "create", "-schedule", bad));
            Assert.assertEquals(10002, e.getErrorCode());
        }
        Assert.assertEquals(sent, standIn.requests().size());
    }

    @Test
    public void aTakenNameIsNamed() throws Exception {
        // Status 17 is reported with the requested name in the message.
        answer(CLDB, PROC, "status: 17");
        OutputError e = onlyError(run("schedule", "create", "-schedule",
                "{\"name\":\"nightly\",\"rules\":[{\"frequency\":\"yearly\",\"date\":\"1/1\",\"retain\":\"1y\"}]}"));
        Assert.assertEquals(17, e.getErrorCode());
        Assert.assertEquals("A schedule policy with name 'nightly' already exists.", e.getErrorDescription());
    }
}
