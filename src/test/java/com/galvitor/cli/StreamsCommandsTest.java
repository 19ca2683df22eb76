package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Dbserver.DBProg;

import java.nio.file.Files;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** stream create, edit, info, delete, purge and listrecent against the stand-ins. */
public class StreamsCommandsTest extends StreamsTestBase {

    private static final int DB = MapRProgramId.DBServerProgramId.getNumber();
    /**
     * The current user's name, used for the /user/<name> home that listrecent and relative paths
     * rely on.
     */
    private static final String USER = System.getProperty("user.name");

    @Test
    public void createKeepsTheGivenSettingsAndWarnsOfDefaultPermissions() throws Exception {
        // No permission flag is given, so the output warns that the permissions default to the
        // creator and ends with the stream edit command that sets them.
        CommandOutput out = run("stream", "create", "-path", "/c1", "-defaultpartitions", "3", "-ttl", "3600",
                "-compression", "zlib", "-clientcompression", "true", "-defaulttimestamptype", "logappendtime");
        Assert.assertTrue(out.toString(), out.toString().startsWith("Warning: produce/consume/topic permissions defaulting"
                + " to creator.") && out.toString().endsWith(" stream edit -path /c1 -produceperm <ACE> -consumeperm <ACE>"
                + " -topicperm <ACE>'"));
        // The timestamp type given as logappendtime is stored as LogAppendTime, and -compression
        // zlib also sets the messages family (id 2) to FCT_ZLIB; the spacing matches the record's
        // text layout.
        String rec = record("/c1");
        Assert.assertTrue(rec, rec.contains("isMarlinTable: true") && rec.contains("defaultPartitions: 3")
                && rec.contains("timeToLiveSec: 3600") && rec.contains("compressionAlgo: \"zlib\"")
                && rec.contains("clientCompression: true") && rec.contains("defaultTimestampType: \"LogAppendTime\"")
                && rec.contains("name: \"messages\"\n    id: 2\n    compression: FCT_ZLIB"));
        // -copymetafrom takes /c1's settings, so partitions stay 3, while the -ttl given here
        // overrides them with 60.
        Assert.assertEquals("", json(run("stream", "create", "-path", "/c2", "-copymetafrom", "/c1", "-ttl", "60",
                "-adminperm", "u:bob")));
        rec = record("/c2");
        Assert.assertTrue(rec, rec.contains("defaultPartitions: 3") && rec.contains("timeToLiveSec: 60")
                && rec.contains("adminPerms: \"u:bob\""));
        // Creating at an existing path fails with the file system's error.
        Assert.assertEquals("Table create failed for /c1: File exists",
                onlyError(run("stream", "create", "-path", "/c1", "-adminperm", "u:bob")).getErrorDescription());
    }

    @Test
    public void createRefusesAChangelogWithoutAutocreateAndABadTimestampType() throws Exception {
        // A changelog stream must have autocreate on.
        Assert.assertEquals("autocreate cannot be false for changelog stream.", onlyError(run("stream", "create",
                "-path", "/bad", "-ischangelog", "true", "-autocreate", "false")).getErrorDescription());
        CommandOutput.OutputHierarchy.OutputError err = onlyError(run("stream", "create", "-path", "/bad",
                "-defaulttimestamptype", "whenever"));
        // A timestamp type that is neither CreateTime nor LogAppendTime is refused with this code
        // and a message naming both.
        Assert.assertEquals(10003, err.getErrorCode());
        Assert.assertEquals("Invalid timestamp type whenever: CreateTime or LogAppendTime", err.getErrorDescription());
        // Neither refused create left a file for /bad.
        Assert.assertFalse(Files.exists(home.resolve("fs/bad")));
    }

    @Test
    public void editSetsOnlyWhatIsGivenAndTurnsOnCompaction() throws Exception {
        // Created with ttl 100 and produceperm u:bob, so the edit below can be seen to keep them.
        run("stream", "create", "-path", "/e1", "-ttl", "100", "-produceperm", "u:bob");
        Assert.assertEquals("", json(run("stream", "edit", "-path", "/e1", "-defaultpartitions", "5", "-compact", "true",
                "-mincompactionlag", "7", "-clientcompression", "true", "-consumeperm", "u:carl")));
        String rec = record("/e1");
        // The ttl and produce permission from create survive, and -compact true also sets
        // compactionConfig to CompactionEnable.
        Assert.assertTrue(rec, rec.contains("timeToLiveSec: 100") && rec.contains("producePerms: \"u:bob\"")
                && rec.contains("defaultPartitions: 5") && rec.contains("compact: true")
                && rec.contains("minCompactionLagMS: 7") && rec.contains("clientCompression: true")
                && rec.contains("consumePerms: \"u:carl\"") && rec.contains("compactionConfig: CompactionEnable"));
        // Edit on a missing path reports the file system error.
        Assert.assertEquals("/e2: No such file or directory",
                onlyError(run("stream", "edit", "-path", "/e2", "-ttl", "5")).getErrorDescription());
    }

    @Test
    public void infoShowsTheSettingsAndTheSizesOfItsTablets() throws Exception {
        run("stream", "create", "-path", "/i1", "-produceperm", "u:bob", "-ttl", "86400");
        run("stream", "topic", "create", "-path", "/i1", "-topic", "t1");
        // The one tablet stat reply gives 3 physical and 5 logical blocks, and info shows 24576 =
        // 3 × 8192 and 40960 = 5 × 8192 bytes.
        answer(DB, DBProg.TabletStatProc.getNumber(), "status: 0 usage { numPhysicalBlocks: 3 numLogicalBlocks: 5 }");
        Assert.assertEquals("{\"path\":\"/i1\",\"physicalsize\":24576,\"logicalsize\":40960,\"numtopics\":1,"
                + "\"defaultpartitions\":1,\"ttl\":86400,\"compression\":\"lz4\",\"autocreate\":true,"
                + "\"produceperm\":\"u:bob\",\"kafkatopic\":false,\"ischangelog\":false,"
                + "\"defaulttimestamptype\":\"CreateTime\",\"compact\":false,\"mincompactionlag\":0,"
                + "\"deleteretention\":0,\"throttlefactor\":0}", json(run("stream", "info", "-path", "/i1")));
        // The last request is the tablet stat call info made for the stream's tablet.
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=2347 proc=3 TabletStatRequest { tabletFid {"));
        Assert.assertEquals("/i2: No such file or directory",
                onlyError(run("stream", "info", "-path", "/i2")).getErrorDescription());
    }

    @Test
    public void deleteRemovesOnlyStreams() throws Exception {
        run("stream", "create", "-path", "/d1");
        // Delete removes the stream's record file.
        Assert.assertEquals("", json(run("stream", "delete", "-path", "/d1")));
        Assert.assertFalse(Files.exists(home.resolve("fs/d1")));
        run("table", "create", "-path", "/d2");
        // A table is refused, and its file stays.
        Assert.assertEquals("/d2 is not a stream", onlyError(run("stream", "delete", "-path", "/d2")).getErrorDescription());
        Assert.assertTrue(Files.exists(home.resolve("fs/d2")));
    }

    @Test
    public void purgePacksEveryTabletForTtlAndAgainWhenCompacting() throws Exception {
        run("stream", "create", "-path", "/p1");
        // Snapshot so that only this purge's requests are taken.
        int before = standIn.requests().size();
        Assert.assertEquals("", json(run("stream", "purge", "-path", "/p1")));
        List<String> sent = standIn.requests().subList(before, standIn.requests().size());
        // Without compaction, purge sends one pack request with compactionType 1.
        Assert.assertEquals(1, sent.size());
        Assert.assertTrue(sent.get(0), sent.get(0).matches("program=2347 proc=4 TabletPackRequest \\{ .* compactionType: 1 \\}"));
        run("stream", "edit", "-path", "/p1", "-compact", "true");
        before = standIn.requests().size();
        Assert.assertEquals("", json(run("stream", "purge", "-path", "/p1")));
        sent = standIn.requests().subList(before, standIn.requests().size());
        // With compaction on, purge sends two pack requests, and the second has compactionType 0.
        Assert.assertEquals(2, sent.size());
        Assert.assertTrue(sent.get(1), sent.get(1).endsWith("compactionType: 0 }"));
        Assert.assertEquals("Failed to get list of regions for table: /p2. Reason: /p2: No such file or directory",
                onlyError(run("stream", "purge", "-path", "/p2")).getErrorDescription());
    }

    @Test
    public void listrecentShowsTheUsersStreamsMostRecentFirst() throws Exception {
        Assert.assertEquals("Home directory (/user/" + USER + ") is missing for this user. Please create it in order"
                + " to cache the recent tables administered by this user.",
                onlyError(run("stream", "listrecent")).getErrorDescription());
        Files.createDirectories(home.resolve("fs/user/" + USER));
        // A relative path is put under /user/<user>, as the expected list shows.
        run("stream", "create", "-path", "r1");
        run("stream", "create", "-path", "/r2");
        run("stream", "edit", "-path", "r1", "-ttl", "9");
        // r1 comes first because it was edited after /r2 was created, so the edit counts as recent
        // use.
        Assert.assertEquals("{\"path\":\"/user/" + USER + "/r1\"},{\"path\":\"/r2\"}", json(run("stream", "listrecent")));
        run("stream", "delete", "-path", "/r2");
        // A deleted stream drops out of the recent list.
        Assert.assertEquals("{\"path\":\"/user/" + USER + "/r1\"}", json(run("stream", "listrecent")));
    }
}
