/*
 * Checks the volume container move, switchprimary and switchtailwithupstream commands against
 * canned replies from the CLDB program. Move sends a single move request. Both switch commands
 * first look up the container and send the switch only when that lookup succeeds; switchprimary
 * also takes the master storage pool id from the lookup reply. Request counts before and after
 * each command show when a command stops early.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import org.junit.Assert;
import org.junit.Test;

/** volume container move, switchprimary and switchtailwithupstream against the server stand-in. */
public class VolumeContainerCommandsTest extends StandInTestBase {

    /**
     * Program and procedure numbers taken from the protobuf enums. They key the canned replies and
     * begin each recorded request.
     */
    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int LOOKUP = CLDBProg.ContainerLookupProc.getNumber();
    private static final int MOVE = CLDBProg.ContainerMoveReplicaProc.getNumber();
    private static final int SWITCH = CLDBProg.ContainerSwitchMasterProc.getNumber();
    private static final int TAIL = CLDBProg.ContainerSwitchTailWithUpstream.getNumber();

    @Test
    public void moveSendsTheContainerAndItsServers() throws Exception {
        answer(CLDB, MOVE, "status: 0");
        // The source server id is larger than a 32-bit int, so the request check shows it reaches
        // the server unchanged.
        CommandOutput out = run("volume", "container", "move", "-cid", "2049",
                "-fromfileserverid", "123456789012", "-tofileserverid", "99");
        Assert.assertEquals("MoveContainer done", out.toString().trim());
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + MOVE
                + " ContainerMoveReplicaRequest { cid: 2049 fromServer: 123456789012 toServer: 99 creds {"));
    }

    @Test
    public void moveWithoutTargetSendsNoneAndShowsTheRefusal() throws Exception {
        // Status 16 is refused, and its system text is included in the error.
        answer(CLDB, MOVE, "status: 16");
        OutputError e = onlyError(run("volume", "container", "move", "-cid", "7", "-fromfileserverid", "5"));
        Assert.assertEquals(16, e.getErrorCode());
        Assert.assertEquals("MoveContainer failed, Error : Device or resource busy", e.getErrorDescription());
        // Leaving out -tofileserverid leaves the target field unset in the request, not zero.
        Assert.assertFalse(lastRequest(), lastRequest().contains("toServer"));
        int sent = standIn.requests().size();
        // Without the source server the command fails on its parameters alone, so the request
        // count stays the same.
        Assert.assertEquals("Required parameter missing: fromfileserverid",
                onlyError(run("volume", "container", "move", "-cid", "7")).getErrorDescription());
        Assert.assertEquals(sent, standIn.requests().size());
    }

    @Test
    public void switchprimarySendsTheMasterPoolFoundByLookup() throws Exception {
        // The lookup reply names the master's storage pool id, which switchprimary has to copy
        // into the switch request.
        answer(CLDB, LOOKUP, "status: 0 containers { containerId: 2049 mServer { spInfo { spId: \"a1b2c3\" } } }");
        answer(CLDB, SWITCH, "status: 0");
        Assert.assertEquals("Switched master", run("volume", "container", "switchprimary", "-cid", "2049").toString().trim());
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + SWITCH
                + " ContainerSwitchMasterRequest { cid: 2049 masterSpid: \"a1b2c3\" creds {"));
    }

    @Test
    public void failedLookupSendsNoSwitch() throws Exception {
        answer(CLDB, LOOKUP, "status: 2");
        int sent = standIn.requests().size();
        OutputError e = onlyError(run("volume", "container", "switchprimary", "-cid", "8"));
        Assert.assertEquals(2, e.getErrorCode());
        Assert.assertEquals("Container lookup failed, Error : No such file or directory", e.getErrorDescription());
        // Exactly one more request, the lookup, so a failed lookup means no switch is sent.
        Assert.assertEquals(sent + 1, standIn.requests().size());
        e = onlyError(run("volume", "container", "switchtailwithupstream", "-cid", "8"));
        // switchtailwithupstream does its own lookup, and its failure text is worded differently
        // from switchprimary's.
        Assert.assertEquals("ContainerLookup failed, Err: No such file or directory", e.getErrorDescription());
        Assert.assertEquals(sent + 2, standIn.requests().size());
    }

    @Test
    public void switchtailwithupstreamSwitchesACascadeContainer() throws Exception {
        // The lookup reports a cascade container, after which the tail switch is sent.
        answer(CLDB, LOOKUP, "status: 0 containers { containerId: 2049 type: CASCADE }");
        answer(CLDB, TAIL, "status: 0");
        Assert.assertEquals("switched tail replica to upstream.",
                run("volume", "container", "switchtailwithupstream", "-cid", "2049").toString().trim());
        // The tail switch reuses the switch-master request message but carries only the container
        // id, with no pool id.
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + TAIL
                + " ContainerSwitchMasterRequest { cid: 2049 creds {"));
        // A nonzero status from the tail switch itself fails the command, and the system text for
        // status 1 is included.
        answer(CLDB, TAIL, "status: 1");
        OutputError e = onlyError(run("volume", "container", "switchtailwithupstream", "-cid", "2049"));
        Assert.assertEquals("Container SwitchTailWithUpstream failed, Error : Operation not permitted",
                e.getErrorDescription());
    }
}
