/*
 * Runs schedule remove through StandInTestBase, checking the REMOVE request built from -id and how
 * server statuses and a missing id are reported.
 */
package com.galvitor.cli.schedulepolicy.commands;

import com.galvitor.cli.StandInTestBase;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import org.junit.Assert;
import org.junit.Test;

/** schedule remove against the server stand-in. */
public class SchedulePolicyRemoveCommandTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int PROC = CLDBProg.SchedulePolicyProc.getNumber();

    @Test
    public void removeSendsTheId() throws Exception {
        answer(CLDB, PROC, "status: 0");
        CommandOutput out = run("schedule", "remove", "-id", "7", "-cluster", CLUSTER);
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        // Only the prefix up to creds is compared, so the credential content is not pinned.
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + PROC
                + " SchedulePolicyProcRequest { policyOp: REMOVE policy { policyId: 7 } creds {"));
    }

    @Test
    public void theServersMessageOrTheErrnoTextAndNoIdNeverSent() throws Exception {
        // When the reply carries errMsg, that text is passed through as the description under code
        // 10003.
        answer(CLDB, PROC, "status: 1000 errMsg: \"schedule is in use by volume v1\"");
        OutputError e = onlyError(run("schedule", "remove", "-id", "7"));
        Assert.assertEquals(10003, e.getErrorCode());
        Assert.assertEquals("schedule is in use by volume v1", e.getErrorDescription());
        // With no errMsg, status 2 is described by its errno text under code 10009.
        answer(CLDB, PROC, "status: 2");
        e = onlyError(run("schedule", "remove", "-id", "7"));
        Assert.assertEquals(10009, e.getErrorCode());
        Assert.assertEquals("Request to remove Schedule Policy with error: No such file or directory", e.getErrorDescription());
        // The count is taken after the answered runs, so only the id-less run is measured, and it
        // must send nothing.
        int sent = standIn.requests().size();
        Assert.assertEquals("Required parameter missing: id", onlyError(run("schedule", "remove")).getErrorDescription());
        Assert.assertEquals(sent, standIn.requests().size());
    }
}
