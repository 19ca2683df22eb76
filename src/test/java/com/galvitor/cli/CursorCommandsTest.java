/*
 * Exercises stream cursor list and delete through run(), using a stream /s with a two-partition
 * topic t1 that is created once for the whole class. Each test checks the JSON output or error
 * text together with the exact printed request.
 */
package com.galvitor.cli;

import com.galvitor.cli.marlin.StreamsCommands;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Marlinserver.MarlinProg;

import java.nio.file.Files;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/** stream cursor list and delete against the stand-in, by a stream's full or relative name. */
public class CursorCommandsTest extends StreamsTestBase {

    private static final int MARLIN = MapRProgramId.MarlinServerProgramId.getNumber();

    @BeforeClass
    public static void makeStream() throws Exception {
        run("stream", "create", "-path", "/s");
        run("stream", "topic", "create", "-path", "/s", "-topic", "t1", "-partitions", "2");
    }

    @Test
    public void listShowsTheServersCursorsBesideTheProducerSide() throws Exception {
        // The expected row takes produceroffset from feedStat maxSeq 42 and committedoffset from
        // cursor 40, and gives consumerlagmillis as 1700 − 1200 = 500, the producer's maxTS less
        // the cursor timestamp.
        answer(MARLIN, MarlinProg.CursorListProc.getNumber(), "cursors { listenerId: \"g1\" topic: \"t1\" feedId: 1"
                + " cursor: 40 timestamp: 1200 feedStat { feedId: 1 maxSeq: 42 timeRange { maxTS: 1700 } } }");
        Assert.assertEquals("{\"consumergroup\":\"g1\",\"topic\":\"t1\",\"partitionid\":\"1\",\"produceroffset\":\"42\","
                + "\"committedoffset\":\"40\",\"producertimestamp\":\"" + StreamsCommands.millisToDate(1700)
                + "\",\"consumertimestamp\":\"" + StreamsCommands.millisToDate(1200) + "\",\"consumerlagmillis\":\"500\"}",
                json(run("stream", "cursor", "list", "-path", "/s", "-consumergroup", "g1", "-topic", "t1",
                        "-partition", "1")));
        // The -partition value travels as feedId 1.
        Assert.assertEquals("program=2357 proc=2 CursorListRequest { streamPath: \"/s\" listenerId: \"g1\" topic: \"t1\""
                + " feedId: 1 }", lastRequest());
        // A topic the stream lacks is refused, naming it as path:topic.
        Assert.assertEquals("Topic /s:t9 does not exist",
                onlyError(run("stream", "cursor", "list", "-path", "/s", "-topic", "t9")).getErrorDescription());
    }

    @Test
    public void deleteAsksTheServerForTheGivenCursors() throws Exception {
        // With no topic or partition, feedId is sent as -1, and a successful delete prints empty
        // JSON.
        Assert.assertEquals("", json(run("stream", "cursor", "delete", "-path", "/s", "-consumergroup", "g1")));
        Assert.assertEquals("program=2357 proc=3 CursorDeleteRequest { streamPath: \"/s\" listenerId: \"g1\" feedId: -1 }",
                lastRequest());
        // Status 2 reaches the failure text as No such file or directory.
        answer(MARLIN, MarlinProg.CursorDeleteProc.getNumber(), "status: 2");
        Assert.assertEquals("Deleting the cursors of /s failed: No such file or directory", onlyError(run("stream",
                "cursor", "delete", "-path", "/s", "-consumergroup", "g2")).getErrorDescription());
    }

    @Test
    public void aRelativeNameIsTheStreamInTheUsersHome() throws Exception {
        // The user's home under fs must exist before the relative stream can be made; the request
        // still carries rel unchanged.
        Files.createDirectories(home.resolve("fs/user/" + System.getProperty("user.name")));
        run("stream", "create", "-path", "rel");
        json(run("stream", "cursor", "list", "-path", "rel"));
        Assert.assertEquals("program=2357 proc=2 CursorListRequest { streamPath: \"rel\" feedId: -1 }", lastRequest());
    }
}
