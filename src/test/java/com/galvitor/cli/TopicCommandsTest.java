/*
 * Drives the stream topic subcommands, using state that earlier runs in the same test build up.
 * Each test first creates a stream and its topics with run(...). It then reads the stored stream
 * record text through record(path) to check what create, edit and delete stored. For info, list
 * and compactnow it queues Marlin server replies with answer(...) and checks the request text and
 * the rendered JSON. A successful command is expected to render as an empty JSON string. Failures
 * are checked through the single error's description.
 */
package com.galvitor.cli;

import com.galvitor.cli.marlin.StreamsCommands;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Marlinserver.MarlinProg;

import org.junit.Assert;
import org.junit.Test;

/** stream topic create, edit, delete, info, list and compactnow against the stand-in. */
public class TopicCommandsTest extends StreamsTestBase {

    private static final int MARLIN = MapRProgramId.MarlinServerProgramId.getNumber();

    @Test
    public void createTakesTheStreamsDefaultsWhereNothingIsGiven() throws Exception {
        // The stream sets 2 default partitions and logappendtime. t1 overrides both values, while
        // t2 gives neither and so takes them from the stream.
        run("stream", "create", "-path", "/c", "-defaultpartitions", "2", "-defaulttimestamptype", "logappendtime");
        Assert.assertEquals("", json(run("stream", "topic", "create", "-path", "/c", "-topic", "t1", "-partitions", "3",
                "-timestamptype", "createtime")));
        Assert.assertEquals("", json(run("stream", "topic", "create", "-path", "/c", "-topic", "t2")));
        String rec = record("/c");
        // In the record each topic is written as name, partitions and timestampType on indented
        // lines, which is what these substrings match.
        Assert.assertTrue(rec, rec.contains("name: \"t1\"\n    partitions: 3\n    timestampType: \"CreateTime\"")
                && rec.contains("name: \"t2\"\n    partitions: 2\n    timestampType: \"LogAppendTime\""));
        // A partition count of 0 is refused, since at least 1 is needed.
        Assert.assertEquals("Invalid value 0 for numpartitions, but be >=1", onlyError(run("stream", "topic", "create",
                "-path", "/c", "-topic", "t3", "-partitions", "0")).getErrorDescription());
        Assert.assertEquals("Topic /c:t1 already exists",
                onlyError(run("stream", "topic", "create", "-path", "/c", "-topic", "t1")).getErrorDescription());
    }

    @Test
    public void editOnlyGrowsPartitions() throws Exception {
        run("stream", "create", "-path", "/e");
        run("stream", "topic", "create", "-path", "/e", "-topic", "t1", "-partitions", "2");
        // Edit can raise partitions from 2 to 5 and change the timestamp type in one call.
        Assert.assertEquals("", json(run("stream", "topic", "edit", "-path", "/e", "-topic", "t1", "-partitions", "5",
                "-timestamptype", "logappendtime")));
        Assert.assertTrue(record("/e").contains("name: \"t1\"\n    partitions: 5\n    timestampType: \"LogAppendTime\""));
        // Asking for 4 after the topic already has 5 is refused, because partitions may only grow.
        Assert.assertEquals("Topic /e:t1 has 5 partitions: they can only be increased", onlyError(run("stream", "topic",
                "edit", "-path", "/e", "-topic", "t1", "-partitions", "4")).getErrorDescription());
    }

    @Test
    public void deleteRemovesTheTopic() throws Exception {
        run("stream", "create", "-path", "/d");
        run("stream", "topic", "create", "-path", "/d", "-topic", "t1");
        Assert.assertEquals("", json(run("stream", "topic", "delete", "-path", "/d", "-topic", "t1")));
        // After the first delete the topic is gone from the record, so deleting it again reports
        // that it does not exist.
        Assert.assertFalse(record("/d").contains("t1"));
        Assert.assertEquals("Topic /d:t1 does not exist",
                onlyError(run("stream", "topic", "delete", "-path", "/d", "-topic", "t1")).getErrorDescription());
    }

    @Test
    public void infoShowsWhatTheServerReportsOfEachPartition() throws Exception {
        run("stream", "create", "-path", "/i");
        run("stream", "topic", "create", "-path", "/i", "-topic", "t1", "-partitions", "2");
        answer(MARLIN, MarlinProg.TopicFeedStatProc.getNumber(), "feeds { topic: \"t1\" stat { feedId: 1"
                + " physicalSize: 8192 logicalSize: 16384 maxSeq: 42 timeRange { minTS: 1000 maxTS: 5000 }"
                + " fid { cid: 2049 cinum: 35 uniq: 7 } master: \"n1\" masterPort: 5660 servers: \"n1\" servers: \"n2\""
                + " serverPorts: 5660 serverPorts: 5661 } cursors { listenerId: \"g1\" cursor: 40 timestamp: 3000 }"
                + " cursors { listenerId: \"g2\" cursor: 30 timestamp: 4000 }"
                + " lcStatus { lastLcTimeMs: 1000 lastLcCompactedTimeMs: 2000 lcStatus: LC_DONE_SUCCESS } }");
        String out = json(run("stream", "topic", "info", "-path", "/i", "-topic", "t1"));
        Assert.assertEquals("program=2357 proc=1 TopicFeedStatRequest { streamPath: \"/i\" topic: \"t1\" }", lastRequest());
        Assert.assertTrue(out, out.startsWith("{\"partitionid\":0,\"physicalsize\":0,"));
        // The consumer columns take the minimum over cursors, giving min(40, 30) = 30 and
        // min(3000, 4000) = 3000. fid is written as cid.cinum.uniq, and servers pair each name
        // with its port. LC_DONE_SUCCESS is shown as "completed". No timestamp type was given for
        // the stream or the topic, and CreateTime is shown.
        Assert.assertTrue(out, out.contains("{\"partitionid\":1,\"physicalsize\":8192,\"logicalsize\":16384,"
                + "\"maxoffset\":42,\"minoffsetacrossconsumers\":30,\"mintimestamp\":\"" + StreamsCommands.millisToDate(1000)
                + "\",\"maxtimestamp\":\"" + StreamsCommands.millisToDate(5000) + "\",\"mintimestampacrossconsumers\":\""
                + StreamsCommands.millisToDate(3000) + "\",\"fid\":\"2049.35.7\",\"master\":\"n1:5660\","
                + "\"servers\":\"n1:5660, n2:5661\",\"timestamptype\":\"CreateTime\",\"logcompactionlaststarted\":\""
                + StreamsCommands.millisToDate(1000) + "\",\"logcompactionlastcompleted\":\""
                + StreamsCommands.millisToDate(2000) + "\",\"logcompactionstatus\":\"completed\"}"));
        Assert.assertEquals("Required parameter missing: topic",
                onlyError(run("stream", "topic", "info", "-path", "/i")).getErrorDescription());
    }

    @Test
    public void listSumsThePartitionsAndTakesTheLargestLag() throws Exception {
        run("stream", "create", "-path", "/l");
        run("stream", "topic", "create", "-path", "/l", "-topic", "t1", "-partitions", "2");
        // Sizes are summed over partitions: physical 10 + 1 = 11 and logical 20 + 2 = 22.
        // consumers counts the distinct listeners g1 and g2. The lag is maxTS minus the cursor
        // timestamp: 9000 − 8000 = 1000, 7000 − 4000 = 3000 and 7000 − 6500 = 500, so maxlag is
        // 3000.
        answer(MARLIN, MarlinProg.TopicFeedStatProc.getNumber(),
                "feeds { topic: \"t1\" stat { feedId: 0 physicalSize: 10 logicalSize: 20 timeRange { maxTS: 9000 } }"
                + " cursors { listenerId: \"g1\" timestamp: 8000 } }"
                + " feeds { topic: \"t1\" stat { feedId: 1 physicalSize: 1 logicalSize: 2 timeRange { maxTS: 7000 } }"
                + " cursors { listenerId: \"g1\" timestamp: 4000 } cursors { listenerId: \"g2\" timestamp: 6500 } }");
        Assert.assertEquals("{\"topic\":\"t1\",\"partitions\":2,\"consumers\":2,\"physicalsize\":11,\"logicalsize\":22,"
                + "\"maxlag\":3000}", json(run("stream", "topic", "list", "-path", "/l")));
        // list asks for the statistics of the whole stream, so its request names no topic.
        Assert.assertEquals("program=2357 proc=1 TopicFeedStatRequest { streamPath: \"/l\" }", lastRequest());
        // A failing status makes list report an error that names the stream path.
        answer(MARLIN, MarlinProg.TopicFeedStatProc.getNumber(), "status: 5");
        Assert.assertEquals("Partition statistics of /l failed: Input/output error",
                onlyError(run("stream", "topic", "list", "-path", "/l")).getErrorDescription());
    }

    @Test
    public void compactnowNeedsLogCompactionOnTheStream() throws Exception {
        run("stream", "create", "-path", "/k");
        run("stream", "topic", "create", "-path", "/k", "-topic", "t1");
        Assert.assertEquals("Log compaction is not enabled on stream /k",
                onlyError(run("stream", "topic", "compactnow", "-path", "/k", "-topic", "t1")).getErrorDescription());
        run("stream", "edit", "-path", "/k", "-compact", "true");
        Assert.assertEquals("", json(run("stream", "topic", "compactnow", "-path", "/k", "-topic", "t1")));
        Assert.assertEquals("program=2357 proc=5 TopicCompactNowRequest { streamPath: \"/k\" topic: \"t1\" }", lastRequest());
        // The server's errMsg is appended to the message, which names the stream:topic that
        // failed.
        answer(MARLIN, MarlinProg.TopicCompactNowProc.getNumber(), "status: 16 errMsg: \"compaction already running\"");
        Assert.assertEquals("Compacting /k:t1 failed: compaction already running",
                onlyError(run("stream", "topic", "compactnow", "-path", "/k", "-topic", "t1")).getErrorDescription());
    }
}
