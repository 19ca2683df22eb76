/*
 * Checks stream assign list: each test makes a stream and topic, queues an AssignList reply, then
 * compares the command's JSON rows and the text of the request it sent. Each listener string is
 * split into guid, ip, pid and consumer, and its feedIds become the assignment column.
 */
package com.galvitor.cli;

import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Marlinserver.MarlinProg;

import org.junit.Assert;
import org.junit.Test;

/** stream assign list against the stand-in. */
public class AssignCommandsTest extends StreamsTestBase {

    private static final int MARLIN = MapRProgramId.MarlinServerProgramId.getNumber();

    @Test
    public void listShowsEachConsumersPartitions() throws Exception {
        run("stream", "create", "-path", "/a");
        run("stream", "topic", "create", "-path", "/a", "-topic", "t1");
        // The first listener's feedIds 0 and 2 show as assignment "0,2"; the second listener has
        // none, so its assignment is the empty string rather than a missing field.
        answer(MARLIN, MarlinProg.AssignListProc.getNumber(), "assigns { listenerId: \"g1\" topic: \"t1\" assignSeqNum: 9"
                + " listeners { listener: \"guid1:10.0.0.5:4242:c1\" feedIds: 0 feedIds: 2 }"
                + " listeners { listener: \"guid2:10.0.0.6:77:c2\" } }");
        Assert.assertEquals("{\"consumergroup\":\"g1\",\"topic\":\"t1\",\"assignseqnum\":9,\"consumerguid\":\"guid1\","
                + "\"consumer\":\"c1\",\"consumerip\":\"10.0.0.5\",\"consumerpid\":\"4242\",\"assignment\":\"0,2\"},"
                + "{\"consumergroup\":\"g1\",\"topic\":\"t1\",\"assignseqnum\":9,\"consumerguid\":\"guid2\","
                + "\"consumer\":\"c2\",\"consumerip\":\"10.0.0.6\",\"consumerpid\":\"77\",\"assignment\":\"\"}",
                json(run("stream", "assign", "list", "-path", "/a", "-consumergroup", "g1", "-topic", "t1", "-detail")));
        // The request carries only the path, group and topic; -detail changes the rows, not what
        // is asked.
        Assert.assertEquals("program=2357 proc=4 AssignListRequest { streamPath: \"/a\" listenerId: \"g1\" topic: \"t1\" }",
                lastRequest());
        // With colons inside the ip, the first field is still the guid and the last two are pid
        // and consumer, so everything between them stays whole as consumerip.
        answer(MARLIN, MarlinProg.AssignListProc.getNumber(), "assigns { listenerId: \"g1\" topic: \"t1\""
                + " listeners { listener: \"guid3:fe80::1:88:c3\" } }");
        // Without -detail the row has no consumerguid, and no assignseqnum appears because this
        // reply sets none.
        Assert.assertEquals("{\"consumergroup\":\"g1\",\"topic\":\"t1\",\"consumer\":\"c3\",\"consumerip\":\"fe80::1\","
                + "\"consumerpid\":\"88\",\"assignment\":\"\"}", json(run("stream", "assign", "list", "-path", "/a")));
        // /b was never created, so the error names that path.
        Assert.assertEquals("/b: No such file or directory",
                onlyError(run("stream", "assign", "list", "-path", "/b")).getErrorDescription());
    }
}
