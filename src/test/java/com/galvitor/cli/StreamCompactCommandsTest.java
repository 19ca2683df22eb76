/*
 * Checks stream compactinfo: it gives no nodes until compaction is turned on, then one
 * MapRStreamLogCompaction replica entry, and none again once compaction is off. The compaction
 * replica does not appear in stream replica list.
 */
package com.galvitor.cli;

import org.junit.Assert;
import org.junit.Test;

/** stream compactinfo against the stand-ins. */
public class StreamCompactCommandsTest extends StreamsTestBase {

    @Test
    public void compactinfoShowsTheLogCompactionReplicaWhileCompactionIsOn() throws Exception {
        run("stream", "create", "-path", "/c1");
        Assert.assertEquals("", json(run("stream", "compactinfo", "-path", "/c1")));
        run("stream", "edit", "-path", "/c1", "-compact", "true");
        String info = json(run("stream", "compactinfo", "-path", "/c1"));
        // The fid pattern is three dot-separated numbers ending in 0, and ".*" lets further fields
        // follow paused.
        Assert.assertTrue(info, info.matches("\\{\"cluster\":\"" + CLUSTER + "\",\"type\":\"MapRStreamLogCompaction\","
                + "\"fid\":\"[0-9]+\\.[0-9]+\\.0\",\"state\":\"REPLICA_STATE_REPLICATING\",\"paused\":false,.*\\}"));
        Assert.assertEquals("", json(run("stream", "replica", "list", "-path", "/c1")));
        run("stream", "edit", "-path", "/c1", "-compact", "false");
        Assert.assertEquals("", json(run("stream", "compactinfo", "-path", "/c1")));
        Assert.assertEquals("Path /c2 is not a valid stream",
                onlyError(run("stream", "compactinfo", "-path", "/c2")).getErrorDescription());
    }
}
