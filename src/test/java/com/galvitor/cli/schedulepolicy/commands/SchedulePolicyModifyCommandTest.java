/*
 * Runs schedule modify through StandInTestBase. The first test checks that the id, name and JSON
 * rules become a MODIFY request. The second checks that bad rules or a missing id fail before any
 * request is recorded, and that a failing server status is reported with its errno text.
 */
package com.galvitor.cli.schedulepolicy.commands;

import com.galvitor.cli.StandInTestBase;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import org.junit.Assert;
import org.junit.Test;

/** schedule modify against the server stand-in. */
public class SchedulePolicyModifyCommandTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int PROC = CLDBProg.SchedulePolicyProc.getNumber();

    @Test
    public void modifySendsTheNewNameAndRules() throws Exception {
        answer(CLDB, PROC, "status: 0");
        // The retain value "3 m" is split into 3 units of m, so a space between number and unit is
        // accepted; date is sent as a string.
        CommandOutput out = run("schedule", "modify", "-id", "7", "-name", "monthly",
                "-rules", "[{\"frequency\":\"monthly\",\"date\":\"1\",\"retain\":\"3 m\"}]");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + PROC
                + " SchedulePolicyProcRequest { policyOp: MODIFY policy { policyId: 7 policyName: \"monthly\""
                + " policyRules { frequency: monthly date: \"1\" retainTime { numberOfUnits: 3 timeUnitsEnum: m } } }"));
    }

    @Test
    public void badRulesOrNoIdAreNeverSentAndFailuresNamed() throws Exception {
        int sent = standIn.requests().size();
        // This rule is weekly with no date and an upper-case unit; the test pins only the code
        // 10002, not which part was rejected.
        OutputError e = onlyError(run("schedule", "modify", "-id", "7", "-rules", "[{\"frequency\":\"weekly\",\"retain\":\"2W\"}]"));
        Assert.assertEquals(10002, e.getErrorCode());
        Assert.assertEquals("Required parameter missing: id", onlyError(run("schedule", "modify", "-name", "x")).getErrorDescription());
        // A retain with no unit is named in the message with the text as given.
        Assert.assertEquals("retain portion of the input is invalid: 3", onlyError(run("schedule", "modify", "-id", "7",
                "-rules", "[{\"frequency\":\"monthly\",\"date\":\"1\",\"retain\":\"3\"}]")).getErrorDescription());
        Assert.assertEquals(sent, standIn.requests().size());
        // Status 2 is described by the errno text for that number, prefixed with the operation
        // that failed.
        answer(CLDB, PROC, "status: 2");
        e = onlyError(run("schedule", "modify", "-id", "9", "-name", "x"));
        Assert.assertEquals(10009, e.getErrorCode());
        Assert.assertEquals("Request to modify Schedule Policies failed with error: No such file or directory",
                e.getErrorDescription());
    }
}
