/*
 * Checks storagepool setlabel: the pool id, label and -force flag go into a
 * StorageLabelAssignRequest sent to the CLDB's assign procedure. Some arguments are refused before
 * anything is sent, and a non-zero server status comes back as the error code, with the server's
 * message as the description.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import org.junit.Assert;
import org.junit.Test;

/** storagepool setlabel against the server stand-in. */
public class StoragePoolCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int ASSIGN = CLDBProg.StorageLabelAssignProc.getNumber();

    @Test
    public void setlabelSendsThePoolTheLabelAndForce() throws Exception {
        answer(CLDB, ASSIGN, "status: 0");
        // -force takes no value and shows up as overrideCurrentLabel true.
        CommandOutput out = run("storagepool", "setlabel", "-spid", "SP1a2b", "-label", "ssd1", "-force");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        Assert.assertEquals("program=" + CLDB + " proc=" + ASSIGN
                + " StorageLabelAssignRequest { spId: \"SP1a2b\" label: \"ssd1\" overrideCurrentLabel: true }",
                lastRequest());
        // Reuses the answer written above; without -force, the request ends right after the label,
        // so overrideCurrentLabel is left out rather than sent as false.
        run("storagepool", "setlabel", "-spid", "SP1a2b", "-label", "ssd1");
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("label: \"ssd1\" }"));
    }

    @Test
    public void anywhereLabelAndEmptyPoolAreRefusedAndServerErrorsShown() throws Exception {
        int sent = standIn.requests().size();
        // The label AnyWhere is refused for storage pools without a request.
        Assert.assertEquals("Label AnyWhere is not valid for storage pools",
                onlyError(run("storagepool", "setlabel", "-spid", "SP1", "-label", "AnyWhere")).getErrorDescription());
        // An empty -spid counts as a missing pool id.
        Assert.assertEquals("Missing spid argument in the command",
                onlyError(run("storagepool", "setlabel", "-spid", "", "-label", "x")).getErrorDescription());
        Assert.assertEquals(sent, standIn.requests().size());
        // Status 2 with a message must become error code 2 with that message.
        answer(CLDB, ASSIGN, "status: 2 errorMsg: \"no storage pool SP9\"");
        OutputError e = onlyError(run("storagepool", "setlabel", "-spid", "SP9", "-label", "hdd"));
        Assert.assertEquals(2, e.getErrorCode());
        Assert.assertEquals("no storage pool SP9", e.getErrorDescription());
    }
}
