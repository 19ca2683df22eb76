package com.galvitor.cli;

import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import org.junit.Assert;
import org.junit.Test;

/**
 * The start: usage with no command, a word for an unknown one, and a non-zero exit for both; a
 * command's plain text on a line of its own, and as JSON with -json.
 */
public class CLIMainTest extends StandInTestBase {

    @Test
    public void printsUsageForNoOrUnknownCommand() {
        Assert.assertTrue(start(1).startsWith("Usage: "));
        String unknown = start(1, "nosuch", "cmd");
        Assert.assertTrue(unknown, unknown.startsWith("Unknown command: nosuch cmd\nUsage: "));
    }

    @Test
    public void printsPlainTextOnItsOwnLineAndAsJsonWithJson() throws Exception {
        answer(MapRProgramId.CldbProgramId.getNumber(), CLDBProg.ContainerMoveReplicaProc.getNumber(), "status: 0");
        Assert.assertEquals("MoveContainer done\n",
                start(0, "volume", "container", "move", "-cid", "7", "-fromfileserverid", "5"));
        String json = start(0, "volume", "container", "move", "-cid", "7", "-fromfileserverid", "5", "-json");
        Assert.assertTrue(json, json.startsWith("{") && json.contains("\"MoveContainer done\""));
    }
}
