/*
 * Drives the table metadata list and update commands through run and checks the JSON that list
 * prints. Each table is backed by a file under home's fs directory. The tests delete a table's
 * backing file or the shared metadata file to see how list reacts, and use update to rebuild
 * entries from a path. Tablet sizes come from a reply registered with answer before list runs.
 */
package com.galvitor.cli;

import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Dbserver.DBProg;

import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Test;

/** table metadata list and update: the cluster's list of tables. */
public class DbMetadataCommandsTest extends TableTestBase {

    @Test
    public void listSumsEachTablesTabletStats() throws Exception {
        // One split key gives two regions, which is where numregions 2 in the expected output
        // comes from.
        run("table", "create", "-path", "/m1", "-splitkeys", "m");
        // The expected totals fit this one reply counted for each of the two tablets at 8192 per
        // block: 2 × 4 × 8192 = 65536 logical and 2 × 3 × 8192 = 49152 physical.
        answer(MapRProgramId.DBServerProgramId.getNumber(), DBProg.TabletStatProc.getNumber(),
                "status: 0 usage { numPhysicalBlocks: 3 numLogicalBlocks: 4 }");
        String out = json(run("table", "metadata", "list", "-verbose"));
        Assert.assertTrue(out, out.matches(".*\\{\"path\":\"/m1\",\"numregions\":2,\"totallogicalsize\":65536,"
                + "\"totalphysicalsize\":49152,\"owner\":\"" + USER + "\",\"fid\":\"\\d+\\.\\d+\\.0\",\"isCommitted\":true}.*"));
        Assert.assertTrue(lastRequest(), lastRequest().matches("program=2347 proc=3 TabletStatRequest \\{ tabletFid \\{ .* uniq: [12] \\} \\}"));
        // The two output modes exclude each other, and asking for both is reported as an output
        // error.
        Assert.assertEquals("'-terse' and '-verbose' can not be specified together.",
                onlyError(run("table", "metadata", "list", "-terse", "-verbose")).getErrorDescription());
    }

    @Test
    public void listSkipsTablesItCannotReadUnlessAllAreAsked() throws Exception {
        run("table", "create", "-path", "/gone");
        // Deleting the backing file leaves a table whose entry list can no longer read.
        Files.delete(home.resolve("fs/gone"));
        Assert.assertFalse(json(run("table", "metadata", "list", "-terse")).contains("/gone"));
        // With -includeall the unreadable table is kept, with -1 for every count and --- as owner.
        Assert.assertTrue(json(run("table", "metadata", "list", "-includeall")).contains("{\"path\":\"/gone\","
                + "\"numregions\":-1,\"totallogicalsize\":-1,\"totalphysicalsize\":-1,\"owner\":\"---\"}"));
    }

    @Test
    public void updateAddsTheTablesUnderThePath() throws Exception {
        Files.createDirectories(home.resolve("fs/u"));
        run("table", "create", "-path", "/u/t1");
        Files.writeString(home.resolve("fs/u/plain"), "x");
        // Removing the metadata file empties the list, so only update can bring /u/t1 back. The
        // plain file under /u is not counted, which gives 1 entry.
        Files.delete(home.resolve("fs/var/mapr/db/.metadata"));
        Assert.assertEquals("", json(run("table", "metadata", "list", "-terse")));
        Assert.assertEquals("[1 entries were added or updated in table metadata.]",
                run("table", "metadata", "update", "-path", "/u").getOutput().getMessages().toString());
        Assert.assertEquals("{\"path\":\"/u/t1\"}", json(run("table", "metadata", "list", "-terse")));
        Assert.assertEquals("/nope: No such file or directory",
                onlyError(run("table", "metadata", "update", "-path", "/nope")).getErrorDescription());
    }
}
