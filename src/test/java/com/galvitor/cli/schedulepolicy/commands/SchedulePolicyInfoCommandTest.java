/*
 * Runs schedule info against queued replies to the schedule policy procedure. It covers lookup by
 * id and by name, the local check that needs one of the two, a reply with more than one policy,
 * and a status error.
 */
package com.galvitor.cli.schedulepolicy.commands;

import com.galvitor.cli.StandInTestBase;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import org.junit.Assert;
import org.junit.Test;

/** schedule info against the server stand-in. */
public class SchedulePolicyInfoCommandTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int PROC = CLDBProg.SchedulePolicyProc.getNumber();
    private static final String POLICY = "policies { policyId: 7 policyName: \"nightly\" volumeId: 5 policyRules {"
            + " frequency: weekly date: \"sun\" time: 2 minutes: 30 retainTime { numberOfUnits: 2 timeUnitsEnum: w } } }";
    private static final String POLICY_JSON = "{\"id\":7,\"name\":\"nightly\",\"inuse\":1,\"rules\":"
            + "[{\"frequency\":\"weekly\",\"date\":\"sun\",\"time\":2,\"minute\":30,\"retain\":\"2w\"}]}";

    @Test
    public void infoAsksByIdAndShowsThePolicy() throws Exception {
        answer(CLDB, PROC, "status: 0 " + POLICY);
        // CLUSTER comes from the base class; the request must still carry the policy id and then
        // creds.
        CommandOutput out = run("schedule", "info", "-id", "7", "-cluster", CLUSTER);
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + PROC
                + " SchedulePolicyProcRequest { policyOp: INFO policy { policyId: 7 } creds {"));
        Assert.assertEquals(POLICY_JSON,
                out.getOutput().getOutputNodes().get(0).toJSONString());
    }

    @Test
    public void nameWithoutIdNeitherOrAnUnclearReply() throws Exception {
        answer(CLDB, PROC, "status: 0 " + POLICY);
        // With only a name, the request identifies the policy by policyName.
        run("schedule", "info", "-name", "nightly");
        Assert.assertTrue(lastRequest(), lastRequest().contains("policy { policyName: \"nightly\" }"));
        int sent = standIn.requests().size();
        // Neither id nor name gives code 22, and no request is sent.
        OutputError e = onlyError(run("schedule", "info"));
        Assert.assertEquals(22, e.getErrorCode());
        Assert.assertTrue(e.getErrorDescription(), e.getErrorDescription().startsWith("you must specify either id or name."));
        Assert.assertEquals(sent, standIn.requests().size());
        // A reply with two policies is refused with code 10009 even though its status is 0.
        answer(CLDB, PROC, "status: 0 policies { policyId: 1 } policies { policyId: 2 }");
        e = onlyError(run("schedule", "info", "-id", "1"));
        Assert.assertEquals(10009, e.getErrorCode());
        Assert.assertEquals("to get info of a Schedule failed. More than one schedule returned.", e.getErrorDescription());
        // Status 2 is reported with the system error text for that code appended.
        answer(CLDB, PROC, "status: 2");
        Assert.assertEquals("Request to get Schedule info failed with error: No such file or directory",
                onlyError(run("schedule", "info", "-id", "1")).getErrorDescription());
    }
}
