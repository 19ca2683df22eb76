package com.galvitor.cli;

import org.junit.Assert;
import org.junit.Test;

/** stream replica add, edit, list, pause, resume, remove and autosetup against the stand-ins. */
public class StreamReplicaCommandsTest extends StreamsTestBase {

    /**
     * Creates each stream through the command itself; the output is not checked here.
     */
    private static void streams(String... paths) throws Exception {
        for (String p : paths) {
            run("stream", "create", "-path", p);
        }
    }

    @Test
    public void addAndListShowTheReplicaAsGiven() throws Exception {
        streams("/a1", "/a2");
        // json() returns "" only when the output has no nodes and no errors, so an empty result
        // means success with nothing shown.
        Assert.assertEquals("", json(run("stream", "replica", "add", "-path", "/a1", "-replica", "/a2", "-throttle", "true",
                "-networkcompression", "zlib")));
        String list = json(run("stream", "replica", "list", "-path", "/a1"));
        // idx 1 marks the first replica of /a1; only the fields up to idx are fixed, because later
        // fields are checked one by one with contains.
        Assert.assertTrue(list, list.startsWith("{\"cluster\":\"" + CLUSTER + "\",\"stream\":\"/a2\",\"type\":\"MapRStream\","
                + "\"replicaPath\":\"/a2\",\"replicaState\":\"REPLICA_STATE_REPLICATING\",\"paused\":false,\"throttle\":true,"
                + "\"idx\":1,"));
        Assert.assertTrue(list, list.contains("\"networkcompression\":\"zlib\""));
        // Adding the same replica a second time is refused with this message.
        Assert.assertEquals("Replica /a2 already exists for /a1",
                onlyError(run("stream", "replica", "add", "-path", "/a1", "-replica", "/a2")).getErrorDescription());
        // A table at /a3 exists but is not a stream, so list refuses it.
        run("table", "create", "-path", "/a3");
        Assert.assertEquals("Path /a3 is not a valid stream",
                onlyError(run("stream", "replica", "list", "-path", "/a3")).getErrorDescription());
    }

    @Test
    public void editPauseAndResumeChangeTheReplica() throws Exception {
        streams("/e1", "/e2");
        run("stream", "replica", "add", "-path", "/e1", "-replica", "/e2", "-throttle", "true");
        // Edit turns throttle from true, set at add, to false and sets synchronous.
        Assert.assertEquals("", json(run("stream", "replica", "edit", "-path", "/e1", "-replica", "/e2",
                "-synchronous", "true", "-throttle", "false")));
        Assert.assertEquals("", json(run("stream", "replica", "pause", "-path", "/e1", "-replica", "/e2")));
        String list = json(run("stream", "replica", "list", "-path", "/e1"));
        // Both the edit and the pause show up, so pause keeps the edited settings.
        Assert.assertTrue(list, list.contains("\"paused\":true,\"throttle\":false,") && list.contains("\"synchronous\":true"));
        Assert.assertEquals("", json(run("stream", "replica", "resume", "-path", "/e1", "-replica", "/e2")));
        Assert.assertTrue(json(run("stream", "replica", "list", "-path", "/e1")).contains("\"paused\":false,"));
        // Edit and pause give the same message for a replica that was never added.
        Assert.assertEquals("No replica /e9 for /e1", onlyError(run("stream", "replica", "edit", "-path", "/e1",
                "-replica", "/e9", "-synchronous", "true")).getErrorDescription());
        Assert.assertEquals("No replica /e9 for /e1",
                onlyError(run("stream", "replica", "pause", "-path", "/e1", "-replica", "/e9")).getErrorDescription());
    }

    @Test
    public void removeDropsTheReplica() throws Exception {
        streams("/r1", "/r2");
        run("stream", "replica", "add", "-path", "/r1", "-replica", "/r2");
        // After removal, the list is empty and a second remove fails as unknown.
        Assert.assertEquals("", json(run("stream", "replica", "remove", "-path", "/r1", "-replica", "/r2")));
        Assert.assertEquals("", json(run("stream", "replica", "list", "-path", "/r1")));
        Assert.assertEquals("No replica /r2 for /r1",
                onlyError(run("stream", "replica", "remove", "-path", "/r1", "-replica", "/r2")).getErrorDescription());
    }

    @Test
    public void autosetupMakesTheReplicaStreamWithItsUpstream() throws Exception {
        run("stream", "create", "-path", "/u1", "-ttl", "3600", "-defaultpartitions", "2");
        // With -useexistingreplica true, the replica must already exist, so autosetup fails while
        // /u2 is missing.
        Assert.assertEquals("Replica table /u2 does not exist", onlyError(run("stream", "replica", "autosetup",
                "-path", "/u1", "-replica", "/u2", "-useexistingreplica", "true")).getErrorDescription());
        // Without the flag, autosetup creates /u2 as a stream with /u1's ttl and partitions, adds
        // it as /u1's replica and adds /u1 as /u2's upstream; the following lines check each of
        // these.
        Assert.assertEquals("", json(run("stream", "replica", "autosetup", "-path", "/u1", "-replica", "/u2")));
        Assert.assertTrue(record("/u2").contains("isMarlinTable: true"));
        String info = json(run("stream", "info", "-path", "/u2"));
        Assert.assertTrue(info, info.contains("\"ttl\":3600") && info.contains("\"defaultpartitions\":2"));
        Assert.assertTrue(json(run("stream", "replica", "list", "-path", "/u1")).contains("\"replicaPath\":\"/u2\""));
        Assert.assertTrue(json(run("stream", "upstream", "list", "-path", "/u2")).contains("\"stream\":\"/u1\""));
    }
}
