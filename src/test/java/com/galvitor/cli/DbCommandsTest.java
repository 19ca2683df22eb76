/*
 * Runs the table commands through run and checks them against the stored record text and the
 * command output. record reads a table's file under home/fs, so each table path maps to one file
 * there. Some tests edit that file, or create a home directory or a plain file beside it, to set
 * up a case. Tablet statistics and the security policy lookup take their replies from answer, and
 * copystatus reads a status stored through JobExecutor.setStatus.
 */
package com.galvitor.cli;

import com.galvitor.cli.common.JobExecutor;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Dbserver.DBProg;

import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Test;

/** table create, edit, delete, genuuid, listrecent, info, copy and copystatus against the stand-ins. */
public class DbCommandsTest extends StandInTestBase {

    private static final int DB = MapRProgramId.DBServerProgramId.getNumber();
    /**
     * The logged-in user, expected in the listrecent home path, in the default version permission
     * and in the copy user check.
     */
    private static final String USER = System.getProperty("user.name");

    private static String record(String table) throws Exception {
        // "/c1" becomes home/fs/c1, so the table's record is the text of that file.
        return Files.readString(home.resolve("fs" + table));
    }

    @Test
    public void createKeepsTheGivenAttributesAndPermissions() throws Exception {
        // The table type is accepted in upper case, and -audit 1 is stored as auditEnabled true.
        Assert.assertEquals("", json(run("table", "create", "-path", "/c1", "-tabletype", "JSON", "-regionsizemb", "512",
                "-packperm", "u:bob | g:adm", "-audit", "1")));
        String rec = record("/c1");
        Assert.assertTrue(rec, rec.contains("json: true") && rec.contains("regionSizeMB: 512")
                && rec.contains("booleanExpression: \"u:bob g:adm |\"") && rec.contains("auditEnabled: true")
                && rec.contains("name: \"default\""));
        // Creating over an existing path fails.
        Assert.assertEquals("Table create failed for /c1: File exists",
                onlyError(run("table", "create", "-path", "/c1")).getErrorDescription());
    }

    @Test
    public void createChecksItsParametersBeforeMakingAnything() throws Exception {
        // Each of these four calls is refused on its parameters, and the last check confirms that
        // no file was made for /bad.
        Assert.assertEquals("attr ttlcompacthrs can only be set when ttlcompact is set to true",
                onlyError(run("table", "create", "-path", "/bad", "-ttlcompacthrs", "3")).getErrorDescription());
        Assert.assertEquals("attr metricsinterval can only be 10, 60, 600 (seconds)",
                onlyError(run("table", "create", "-path", "/bad", "-metricsinterval", "30")).getErrorDescription());
        Assert.assertEquals("copyMetaType provided without specifying copyMetaFrom",
                onlyError(run("table", "create", "-path", "/bad", "-copymetatype", "cfs")).getErrorDescription());
        Assert.assertEquals("Security policy tags are supported for JSON DB tables only",
                onlyError(run("table", "create", "-path", "/bad", "-securitypolicy", "sp1")).getErrorDescription());
        Assert.assertFalse(Files.exists(home.resolve("fs/bad")));
    }

    @Test
    public void createWithSecurityPolicyLooksUpItsId() throws Exception {
        // Procedure 7 on the policy server answers with sp1 mapped to id 42.
        answer(MapRProgramId.PolicyServerProgramId.getNumber(), 7,
                "status: 0 properties { policyName: \"sp1\" policyId: 42 }");
        Assert.assertEquals("", json(run("table", "create", "-path", "/sp", "-tabletype", "json", "-securitypolicy", "sp1")));
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=2353 proc=7 SecurityPolicyListRequest"));
        // The record stores the numeric id 42, and info maps it back to the name sp1.
        Assert.assertTrue(record("/sp").contains("securityPolicyIdTags {\n    ids: 42\n  }"));
        Assert.assertTrue(json(run("table", "info", "-path", "/sp", "-gettabletstats", "false"))
                .contains("\"securitypolicy\":[\"sp1\"]"));
        // A name absent from the lookup reply is refused.
        Assert.assertEquals("Security policy nope does not exist", onlyError(run("table", "create", "-path", "/sp2",
                "-tabletype", "json", "-securitypolicy", "nope")).getErrorDescription());
    }

    @Test
    public void editSetsOnlyWhatIsGivenAndChecksRanges() throws Exception {
        run("table", "create", "-path", "/e1", "-regionsizemb", "512");
        Assert.assertEquals("", json(run("table", "edit", "-path", "/e1", "-maxspills", "4", "-audit", "true",
                "-replperm", "u:carl")));
        String rec = record("/e1");
        Assert.assertTrue(rec, rec.contains("regionSizeMB: 512") && rec.contains("maxSpills: 4")
                && rec.contains("auditEnabled: true") && rec.contains("booleanExpression: \"u:carl\""));
        // maxspills must be within 3 to 6, so 7 is refused.
        Assert.assertEquals("attr maxspills value must be >=3 and <=6",
                onlyError(run("table", "edit", "-path", "/e1", "-maxspills", "7")).getErrorDescription());
        // sizethreshpcntforpack must be 0 or above 100, so 100 itself is refused.
        Assert.assertEquals("attr sizethreshpcntforpack value must be 0 or > 100",
                onlyError(run("table", "edit", "-path", "/e1", "-sizethreshpcntforpack", "100")).getErrorDescription());
        Assert.assertEquals("/nope: No such file or directory",
                onlyError(run("table", "edit", "-path", "/nope", "-autosplit", "true")).getErrorDescription());
    }

    @Test
    public void deleteRemovesOnlyTables() throws Exception {
        run("table", "create", "-path", "/d1");
        Assert.assertEquals("", json(run("table", "delete", "-path", "/d1")));
        Assert.assertFalse(Files.exists(home.resolve("fs/d1")));
        // A plain file under fs is not a table, and delete refuses it.
        Files.writeString(home.resolve("fs/plain"), "x");
        Assert.assertEquals("Table delete failed. Path '/plain' is not a MapR table.",
                onlyError(run("table", "delete", "-path", "/plain")).getErrorDescription());
    }

    @Test
    public void genuuidGivesATableWithoutOneAUuid() throws Exception {
        run("table", "create", "-path", "/g1");
        String rec = record("/g1");
        // Removes the uuid line from the stored record so that the table has no uuid.
        Files.writeString(home.resolve("fs/g1"), rec.replaceAll("uuid: \"[^\\n]*\"\\n", ""));
        Assert.assertFalse(json(run("table", "info", "-path", "/g1", "-gettabletstats", "false")).contains("\"uuid\""));
        Assert.assertEquals("", json(run("table", "genuuid", "-path", "/g1")));
        // After genuuid, info shows a 36-character uuid of hex digits and dashes.
        Assert.assertTrue(json(run("table", "info", "-path", "/g1", "-gettabletstats", "false"))
                .matches(".*\"uuid\":\"[0-9a-f-]{36}\".*"));
        Assert.assertEquals("/g2: No such file or directory",
                onlyError(run("table", "genuuid", "-path", "/g2")).getErrorDescription());
    }

    @Test
    public void listrecentShowsTheUsersTablesMostRecentFirst() throws Exception {
        // listrecent needs /user/<user> to exist under fs.
        Assert.assertEquals("Home directory (/user/" + USER + ") is missing for this user. Please create it in order"
                + " to cache the recent tables administered by this user.",
                onlyError(run("table", "listrecent")).getErrorDescription());
        Files.createDirectories(home.resolve("fs/user/" + USER));
        // The relative path r1 resolves under /user/<user>.
        run("table", "create", "-path", "r1");
        run("table", "create", "-path", "/r2");
        // Editing r1 after creating /r2 makes r1 the most recent, so it lists first.
        run("table", "edit", "-path", "r1", "-autosplit", "true");
        Assert.assertEquals("{\"path\":\"/user/" + USER + "/r1\"},{\"path\":\"/r2\"}", json(run("table", "listrecent")));
        // Deleting /r2 removes it from the recent list.
        run("table", "delete", "-path", "/r2");
        Assert.assertEquals("{\"path\":\"/user/" + USER + "/r1\"}", json(run("table", "listrecent")));
    }

    @Test
    public void infoSumsTheTabletStatsTheServerGives() throws Exception {
        // One split key gives two regions.
        run("table", "create", "-path", "/i1", "-splitkeys", "m");
        // Each tablet reports 1 physical block, 2 logical blocks and 5 rows. Over 2 tablets, info
        // gives 10 rows, 32768 logical bytes (4 blocks × 8192) and 16384 physical bytes (2 blocks
        // × 8192).
        answer(DB, DBProg.TabletStatProc.getNumber(),
                "status: 0 usage { numPhysicalBlocks: 1 numLogicalBlocks: 2 numRows: 5 numRemoteBlocks: 0 }");
        String out = json(run("table", "info", "-path", "/i1"));
        Assert.assertTrue(out, out.startsWith("{\"path\":\"/i1\",\"numregions\":2,\"totallogicalsize\":32768,"
                + "\"totalphysicalsize\":16384,\"totalcopypendingsize\":0,\"totalrows\":10,\"autosplit\":false"));
        // The last stat request names one of the two tablets, uniq 1 or 2.
        Assert.assertTrue(lastRequest(), lastRequest().matches("program=2347 proc=3 TabletStatRequest \\{ tabletFid \\{ .* uniq: [12] \\} \\}"));
        // -index is refused on a non-JSON table.
        Assert.assertEquals("/i1 is not a json table.",
                onlyError(run("table", "info", "-path", "/i1", "-index", "ix")).getErrorDescription());
        // info's missing-table message differs from the other commands' "No such file or
        // directory".
        Assert.assertEquals("File /i2 does not exist", onlyError(run("table", "info", "-path", "/i2")).getErrorDescription());
    }

    @Test
    public void copyNeedsBothTablesAndCopystatusShowsTheJobsStatus() throws Exception {
        run("table", "create", "-path", "/cs1");
        run("table", "create", "-path", "/cs2");
        // A non-mapreduce copy between two existing tables succeeds with no output.
        Assert.assertEquals("", json(run("table", "copy", "-src", "/cs1", "-dst", "/cs2", "-mapreduce", "false")));
        // Copying to a missing /cs3 fails.
        Assert.assertEquals("Non-mapreduce copyTable job failed for tables: /cs1 /cs3",
                onlyError(run("table", "copy", "-src", "/cs1", "-dst", "/cs3", "-mapreduce", "false")).getErrorDescription());
        // -user must be the logged-in user.
        Assert.assertEquals("CopyTable can only be run as the logged in user: " + USER, onlyError(run("table", "copy",
                "-src", "/cs1", "-dst", "/cs2", "-user", "someone-else")).getErrorDescription());
        // With no status stored for the pair, copystatus prints nothing.
        Assert.assertEquals("", json(run("table", "copystatus", "-src", "/cs1", "-dst", "/cs2")));
        // The status is stored under the key "src_dst", and copystatus then shows it as the node
        // Status.
        JobExecutor.setStatus("/cs1_/cs2", 42.0);
        OutputNode status = run("table", "copystatus", "-src", "/cs1", "-dst", "/cs2").getOutput().getOutputNodes().get(0);
        Assert.assertEquals("Status=42.0", status.getName() + "=" + status.getValue());
    }
}
