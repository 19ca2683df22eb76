/*
 * Checks stream upstream add, list and remove on streams made by stream create, then checks that a
 * table, or a path that was never created, is refused as not a valid stream.
 */
package com.galvitor.cli;

import org.junit.Assert;
import org.junit.Test;

/** stream upstream add, list and remove against the stand-ins. */
public class StreamUpstreamCommandsTest extends StreamsTestBase {

    @Test
    public void addListAndRemoveAnUpstream() throws Exception {
        run("stream", "create", "-path", "/s1");
        run("stream", "create", "-path", "/s2");
        Assert.assertEquals("", json(run("stream", "upstream", "add", "-path", "/s2", "-upstream", "/s1")));
        String list = json(run("stream", "upstream", "list", "-path", "/s2"));
        // Only the leading fields are fixed; the node may hold more after the upstream's path.
        Assert.assertTrue(list, list.startsWith("{\"cluster\":\"" + CLUSTER + "\",\"stream\":\"/s1\","));
        Assert.assertEquals("", json(run("stream", "upstream", "remove", "-path", "/s2", "-upstream", "/s1")));
        // After remove, list shows no nodes.
        Assert.assertEquals("", json(run("stream", "upstream", "list", "-path", "/s2")));
    }

    @Test
    public void theCommandsWorkOnStreamsOnly() throws Exception {
        run("table", "create", "-path", "/t1");
        // /t1 is a table, so add is refused before the upstream /s1 matters.
        Assert.assertEquals("Path /t1 is not a valid stream",
                onlyError(run("stream", "upstream", "add", "-path", "/t1", "-upstream", "/s1")).getErrorDescription());
        Assert.assertEquals("Path /t2 is not a valid stream",
                onlyError(run("stream", "upstream", "list", "-path", "/t2")).getErrorDescription());
    }
}
