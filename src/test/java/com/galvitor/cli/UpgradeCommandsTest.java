package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import org.junit.Assert;
import org.junit.Test;

/** The notifyupgrade commands against the server stand-in. */
public class UpgradeCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int UPGRADE = CLDBProg.ClusterUpgradeProc.getNumber();

    @Test
    public void startSendsTheNodeRatherThanTheTargetVersion() throws Exception {
        answer(CLDB, UPGRADE, "status: 0");
        CommandOutput out = run("notifyupgrade", "start", "-targetversion", "7.1", "-node", "n1", "-cluster", CLUSTER);
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        // When -node is given, the request carries the node as server1 and leaves targetVersion
        // out, even though -targetversion was also passed.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("} upgradeInProgress: true server1: \"n1\" }"));
        // This run has no -cluster and reuses the reply registered above; without -node the target
        // version is sent instead.
        run("notifyupgrade", "start", "-targetversion", "7.1");
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("} upgradeInProgress: true targetVersion: \"7.1\" }"));
    }

    @Test
    public void finishShowsTheServersStatus() throws Exception {
        answer(CLDB, UPGRADE, "status: 16");
        // Status 16 is shown with its errno text rather than as a bare number.
        Assert.assertEquals("Device or resource busy", onlyError(run("notifyupgrade", "finish")).getErrorDescription());
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + UPGRADE
                + " ClusterUpgradeRequest { creds {"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("} upgradeInProgress: false }"));
    }

    @Test
    public void checkShowsWhetherAnUpgradeIsInProgress() throws Exception {
        answer(CLDB, UPGRADE, "status: 0 inProgress: true");
        CommandOutput out = run("notifyupgrade", "check");
        Assert.assertEquals(true, out.getOutput().getOutputNodes().get(0).getValue());
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("} checkProgress: true }"));
        // The request count is taken before the bad run so the test can show the cluster name
        // "nope" fails with code 133 without sending a request.
        int before = standIn.requests().size();
        Assert.assertEquals(133, onlyError(run("notifyupgrade", "check", "-cluster", "nope")).getErrorCode());
        Assert.assertEquals(before, standIn.requests().size());
    }
}
