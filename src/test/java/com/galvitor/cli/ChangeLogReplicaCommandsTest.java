package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * table changelog add, edit, list, remove, pause, resume and info: a table's change log is a
 * topic of a change log stream, both kept by the file system stand-in.
 */
public class ChangeLogReplicaCommandsTest extends StandInTestBase {

    /**
     * These run once for the class, so /cls, /plain and /j1 and everything added to them persist
     * from test to test.
     */
    @BeforeClass
    public static void makeStreams() throws Exception {
        // Only a stream made with -ischangelog true can hold changelog topics; /plain is kept to
        // show the refusal.
        run("stream", "create", "-path", "/cls", "-ischangelog", "true");
        run("stream", "create", "-path", "/plain");
        run("table", "create", "-path", "/j1", "-tabletype", "json");
    }

    @Test
    public void addMakesTheTopicAndInfoNamesTheTableAsItsUpstream() throws Exception {
        // A successful add prints nothing. The column list $row is later shown upper-cased as
        // $ROW.
        Assert.assertEquals("", json(run("table", "changelog", "add", "-path", "/j1", "-changelog", "/cls:t1",
                "-includecolumns", "$row")));
        String list = json(run("table", "changelog", "list", "-path", "/j1"));
        // A new changelog starts in REPLICA_STATE_WAIT_TILL_BULKLOAD and unpaused.
        // propagateExistingData is true although the command never set it.
        Assert.assertTrue(list, list.startsWith("{\"cluster\":\"" + CLUSTER + "\",\"changelog\":\"/cls:t1\","
                + "\"changelogStream\":\"/cls\",\"replicaState\":\"REPLICA_STATE_WAIT_TILL_BULKLOAD\",\"paused\":false,"));
        Assert.assertTrue(list, list.contains("\"propagateExistingData\":true,\"includeColumns\":\"$ROW\""));
        Assert.assertTrue(json(run("stream", "topic", "list", "-path", "/cls")).contains("\"topic\":\"t1\""));
        // info starts from the topic and names the table, with index 1 and the table's uuid.
        Assert.assertEquals("{\"cluster\":\"" + CLUSTER + "\",\"table\":\"/j1\",\"idx\":1,\"uuid\":\"" + uuid("/j1") + "\"}",
                json(run("table", "changelog", "info", "-changelog", "/cls:t1")));
        // Adding the same changelog again is refused because the replica exists, even when the
        // topic may be reused.
        Assert.assertEquals("Replica /cls:t1 already exists for /j1",
                error("table", "changelog", "add", "-path", "/j1", "-changelog", "/cls:t1", "-useexistingtopic", "true"));
        run("table", "create", "-path", "/j2", "-tabletype", "json");
        // A second table cannot take a topic that already exists unless -useexistingtopic is
        // given.
        Assert.assertEquals("Topic /cls:t1 already exists",
                error("table", "changelog", "add", "-path", "/j2", "-changelog", "/cls:t1"));
        Assert.assertEquals("Required parameter missing: changelog", error("table", "changelog", "add", "-path", "/j1"));
    }

    @Test
    public void addChecksTheSourceTheStreamAndTheTopic() throws Exception {
        // Checks run from source to target: the source must be a binary or JSON table, the stream
        // must be a changelog stream, and the name needs a ":topic" part.
        Assert.assertEquals("Path /cls is a stream. Only binary and json table are supported",
                error("table", "changelog", "add", "-path", "/cls", "-changelog", "/cls:x"));
        Assert.assertEquals("/plain is not a changelog table",
                error("table", "changelog", "add", "-path", "/j1", "-changelog", "/plain:x"));
        Assert.assertEquals("/cls does not have topic name",
                error("table", "changelog", "add", "-path", "/j1", "-changelog", "/cls"));
        // -useexistingtopic requires the topic to be there already; /cls:x is never made.
        Assert.assertEquals("Topic /cls:x does not exist",
                error("table", "changelog", "add", "-path", "/j1", "-changelog", "/cls:x", "-useexistingtopic", "true"));
        // A $-prefixed column type outside the known ones is refused by name.
        Assert.assertEquals("unknown type $all",
                error("table", "changelog", "add", "-path", "/j1", "-changelog", "/cls:x", "-includecolumns", "$all"));
    }

    @Test
    public void infoInDebugShowsTheChangeDataSettings() throws Exception {
        // A plain column path such as a.b is kept as given, not upper-cased.
        run("table", "changelog", "add", "-path", "/j1", "-changelog", "/cls:t2", "-includecolumns", "a.b");
        Assert.assertTrue(json(run("table", "changelog", "list", "-path", "/j1")).contains("\"includeColumns\":\"a.b\""));
        String info = json(run("table", "changelog", "info", "-changelog", "/cls:t2", "-debug", "true"));
        // -debug adds the change-data fields. With a column list given, prevDataType is $MUTATED
        // and newDataType is $COLUMNS.
        Assert.assertTrue(info, info.endsWith("\"replicatedSrcCFCount\":1,\"replicatedSrcCF\":\"1:default:,\","
                + "\"prevDataType\":\"$MUTATED\",\"newDataType\":\"$COLUMNS\",\"includeColumns\":\"a.b\"}"));
        Assert.assertEquals("Topic /cls:t9 does not exist", error("table", "changelog", "info", "-changelog", "/cls:t9"));
    }

    @Test
    public void editPauseResumeAndRemoveNameTheTopic() throws Exception {
        run("table", "changelog", "add", "-path", "/j1", "-changelog", "/cls:t3");
        // edit changes throttle and network compression in place, and list then reports both.
        Assert.assertEquals("", json(run("table", "changelog", "edit", "-path", "/j1", "-changelog", "/cls:t3",
                "-throttle", "true", "-networkcompression", "zlib")));
        Assert.assertEquals("", json(run("table", "changelog", "pause", "-path", "/j1", "-changelog", "/cls:t3")));
        String list = json(run("table", "changelog", "list", "-path", "/j1"));
        Assert.assertTrue(list, list.contains("\"changelog\":\"/cls:t3\",\"changelogStream\":\"/cls\","
                + "\"replicaState\":\"REPLICA_STATE_WAIT_TILL_BULKLOAD\",\"paused\":true,\"throttle\":true")
                && list.contains("\"networkcompression\":\"zlib\""));
        // pause and resume flip only the paused flag; the replica state stays as it was.
        Assert.assertEquals("", json(run("table", "changelog", "resume", "-path", "/j1", "-changelog", "/cls:t3")));
        Assert.assertTrue(json(run("table", "changelog", "list", "-path", "/j1")).contains("/cls:t3\","
                + "\"changelogStream\":\"/cls\",\"replicaState\":\"REPLICA_STATE_WAIT_TILL_BULKLOAD\",\"paused\":false"));
        // Pausing an unknown topic fails with a message naming both the topic and the table.
        Assert.assertEquals("No replica /cls:t4 for /j1",
                error("table", "changelog", "pause", "-path", "/j1", "-changelog", "/cls:t4"));
        Assert.assertEquals("", json(run("table", "changelog", "remove", "-path", "/j1", "-changelog", "/cls:t3")));
        Assert.assertFalse(json(run("table", "changelog", "list", "-path", "/j1")).contains("/cls:t3"));
        // A second remove fails, so removing a changelog is not repeatable.
        Assert.assertEquals("No replica /cls:t3 for /j1",
                error("table", "changelog", "remove", "-path", "/j1", "-changelog", "/cls:t3"));
    }

    @Test
    public void tableReplicasAndChangelogsAreListedApart() throws Exception {
        run("table", "create", "-path", "/l1");
        run("table", "create", "-path", "/l2");
        run("table", "replica", "add", "-path", "/l1", "-replica", "/l2");
        run("table", "changelog", "add", "-path", "/l1", "-changelog", "/cls:l");
        // Each pattern matches the whole output as one flat object, so each list holds exactly one
        // row: the changelog in one, the replica table in the other.
        Assert.assertTrue(json(run("table", "changelog", "list", "-path", "/l1")).matches("\\{[^}]*\"changelog\":\"/cls:l\"[^}]*\\}"));
        Assert.assertTrue(json(run("table", "replica", "list", "-path", "/l1")).matches("\\{[^}]*\"table\":\"/l2\"[^}]*\\}"));
    }
}
