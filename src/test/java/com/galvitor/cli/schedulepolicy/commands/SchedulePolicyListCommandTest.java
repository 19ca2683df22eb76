/*
 * Runs schedule list through StandInTestBase. Each test primes the reply for the schedule policy
 * procedure with answer, runs the command, and then checks the recorded request text or the JSON
 * of each output node. The second test also counts recorded requests, to show that a bad argument
 * stops the command before anything is sent.
 */
package com.galvitor.cli.schedulepolicy.commands;

import com.galvitor.cli.StandInTestBase;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import org.junit.Assert;
import org.junit.Test;

/** schedule list against the server stand-in. */
public class SchedulePolicyListCommandTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int PROC = CLDBProg.SchedulePolicyProc.getNumber();
    private static final String POLICY = "policies { policyId: 7 policyName: \"nightly\" volumeId: 5 policyRules {"
            + " frequency: weekly date: \"sun\" time: 2 minutes: 30 retainTime { numberOfUnits: 2 timeUnitsEnum: w } } }";
    /**
     * This is the expected rendering of POLICY: minutes becomes minute, a retainTime of 2 and w
     * joins into "2w", and inuse is 1 for this policy, which carries a volumeId.
     */
    private static final String POLICY_JSON = "{\"id\":7,\"name\":\"nightly\",\"inuse\":1,\"rules\":"
            + "[{\"frequency\":\"weekly\",\"date\":\"sun\",\"time\":2,\"minute\":30,\"retain\":\"2w\"}]}";

    @Test
    public void listShowsEveryPolicy() throws Exception {
        answer(CLDB, PROC, "status: 0 " + POLICY
                + " policies { policyId: 8 policyName: \"tiering\" isTieringInternalPolicy: true }");
        CommandOutput out = run("schedule", "list", "-cluster", CLUSTER);
        // Only the prefix up to creds is compared, so the credential fields are not pinned; the
        // whole request is the failure message.
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + PROC
                + " SchedulePolicyProcRequest { policyOp: LIST policy { } creds {"));
        Assert.assertEquals(POLICY_JSON,
                out.getOutput().getOutputNodes().get(0).toJSONString());
        // The internal tiering policy is sent with no rules and no volume, and it comes back with
        // a fixed description, inuse 0 and an empty rules object.
        Assert.assertEquals("{\"id\":8,\"name\":\"tiering\",\"inuse\":0,\"description\":\"Automatic Scheduler for EC"
                + " and Cold Tier: It uses internal policies to schedule the task\",\"rules\":{}}",
                out.getOutput().getOutputNodes().get(1).toJSONString());
    }

    @Test
    public void unknownSortKeyIsNeverSentAndNoPermissionIsNamed() throws Exception {
        // The count is taken before the bad run, so an unchanged count afterwards shows that no
        // request went out.
        int sent = standIn.requests().size();
        OutputError e = onlyError(run("schedule", "list", "-sortby", "name"));
        // 22 is Errno.EINVAL.
        Assert.assertEquals(22, e.getErrorCode());
        Assert.assertEquals("Invalid sortkey: name", e.getErrorDescription());
        Assert.assertEquals(sent, standIn.requests().size());
        // Status 1 gets its own privilege message and error code 1, while status 5 below only
        // yields 10009.
        answer(CLDB, PROC, "status: 1");
        e = onlyError(run("schedule", "list"));
        Assert.assertEquals(1, e.getErrorCode());
        Assert.assertEquals("Not enough privileges to view the list of schedules.", e.getErrorDescription());
        answer(CLDB, PROC, "status: 5");
        Assert.assertEquals(10009, onlyError(run("schedule", "list")).getErrorCode());
    }
}
