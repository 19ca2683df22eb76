/*
 * Tests the column permission commands (colperm get, set and delete) and table cf column list on
 * tables built through run. Results are read back both from command JSON and from the table's
 * stored record text returned by record. binaryTable, or jsonTable from the base, must run first
 * so that family f exists before any column command names it. The last test also sets the data
 * mask lookup reply so that datamask set can resolve a mask name to an id.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Dbserver.DBProg;

import org.junit.Assert;
import org.junit.Test;

/** table cf colperm get, set and delete, and table cf column list. */
public class DbCfColCommandsTest extends TableTestBase {

    /**
     * Creates the table without -tabletype and then adds family f; the column commands in these
     * tests need f to exist.
     */
    private static void binaryTable(String path) throws Exception {
        run("table", "create", "-path", path);
        run("table", "cf", "create", "-path", path, "-cfname", "f");
    }

    @Test
    public void setMergesTheGivenPermissionsIntoTheColumns() throws Exception {
        binaryTable("/s1");
        // A permission typed as "u:ann | u:bob" is stored in postfix form, "u:ann u:bob |", as the
        // record check below shows.
        Assert.assertEquals("", json(run("table", "cf", "colperm", "set", "-path", "/s1", "-cfname", "f", "-name", "x",
                "-readperm", "u:ann | u:bob", "-writeperm", "u:bob")));
        // The second set gives only -writeperm, so it replaces the write permission (u:bob becomes
        // u:carl) and keeps the read permission from the first call.
        Assert.assertEquals("", json(run("table", "cf", "colperm", "set", "-path", "/s1", "-cfname", "f", "-name", "x",
                "-writeperm", "u:carl")));
        String rec = record("/s1");
        // The record must hold both the merged read expression and the new write expression, and
        // must no longer hold the old write expression u:bob.
        Assert.assertTrue(rec, rec.contains("qualifier: \"x\"") && rec.contains("booleanExpression: \"u:ann u:bob |\"")
                && rec.contains("booleanExpression: \"u:carl\"") && !rec.contains("booleanExpression: \"u:bob\""));
        // Setting a column permission on an undefined family is refused.
        Assert.assertEquals("Column family 'g' is not defined for table '/s1'.", onlyError(run("table", "cf", "colperm",
                "set", "-path", "/s1", "-cfname", "g", "-name", "x", "-readperm", "u:ann")).getErrorDescription());
    }

    @Test
    public void getShowsTheColumnsThatHavePermissions() throws Exception {
        binaryTable("/g1");
        run("table", "cf", "colperm", "set", "-path", "/g1", "-cfname", "f", "-name", "x", "-readperm", "u:ann");
        // Column y is set with no permission at all. The assertions below show that get lists only
        // columns that have a permission, and that get for y alone prints nothing.
        run("table", "cf", "colperm", "set", "-path", "/g1", "-cfname", "f", "-name", "y");
        Assert.assertEquals("{\"name\":\"x\",\"readperm\":\"u:ann\"}",
                json(run("table", "cf", "colperm", "get", "-path", "/g1", "-cfname", "f")));
        Assert.assertEquals("", json(run("table", "cf", "colperm", "get", "-path", "/g1", "-cfname", "f", "-name", "y")));
        // A missing table gives error 10003 with the path in the message.
        OutputError e = onlyError(run("table", "cf", "colperm", "get", "-path", "/g2", "-cfname", "f"));
        Assert.assertEquals(10003, e.getErrorCode());
        Assert.assertEquals("/g2: No such file or directory", e.getErrorDescription());
    }

    @Test
    public void deleteClearsTheColumnsPermissionsAndKeepsTheColumn() throws Exception {
        binaryTable("/d1");
        run("table", "cf", "colperm", "set", "-path", "/d1", "-cfname", "f", "-name", "x", "-readperm", "u:ann");
        // delete clears the permissions but leaves the column in place.
        Assert.assertEquals("", json(run("table", "cf", "colperm", "delete", "-path", "/d1", "-cfname", "f", "-name", "x")));
        // On this binary table the column entry has an empty aces object and no datamask key,
        // unlike the JSON-table listings below.
        Assert.assertEquals("{\"columnAttr\":[{\"name\":\"x\",\"aces\":{}}]}",
                json(run("table", "cf", "column", "list", "-path", "/d1", "-cfname", "f")));
        // Deleting permissions of a column the family does not hold is an error that names the
        // column, family and table.
        Assert.assertEquals("Column zz not found in f ColumnFamily under Table /d1", onlyError(run("table", "cf", "colperm",
                "delete", "-path", "/d1", "-cfname", "f", "-name", "zz")).getErrorDescription());
    }

    @Test
    public void columnListShowsTheFamilyOnceWithEachColumn() throws Exception {
        jsonTable("/l1");
        run("table", "cf", "colperm", "set", "-path", "/l1", "-cfname", "f", "-name", "x", "-readperm", "u:ann");
        run("table", "cf", "colperm", "set", "-path", "/l1", "-cfname", "f", "-name", "y");
        // On a JSON table every column entry carries "datamask", an empty string when no mask is
        // set, and y appears even though it has no permission.
        Assert.assertEquals("{\"columnAttr\":[{\"name\":\"x\",\"aces\":{\"readperm\":\"u:ann\"},\"datamask\":\"\"},"
                + "{\"name\":\"y\",\"aces\":{},\"datamask\":\"\"}]}",
                json(run("table", "cf", "column", "list", "-path", "/l1", "-cfname", "f")));
        // The expected message is matched word for word, including its spacing before the family
        // name.
        Assert.assertEquals("Column 'q' is not defined for table '/l1' in cf ' f'.", onlyError(run("table", "cf",
                "column", "list", "-path", "/l1", "-cfname", "f", "-name", "q")).getErrorDescription());
    }

    @Test
    public void permissionChangesKeepTheColumnsPoliciesAndMask() throws Exception {
        jsonTable("/k1");
        // This reply lets datamask set resolve mask_all (id 7). Without it, the datamask step
        // could not find the mask.
        answer(MapRProgramId.DBServerProgramId.getNumber(), DBProg.DataMaskLookupProc.getNumber(),
                "status: 0 dataMasks { id: 7 name: \"mask_all\" }");
        run("table", "cf", "column", "securitypolicy", "add", "-path", "/k1", "-cfname", "f", "-name", "x",
                "-securitypolicy", "sp1");
        run("table", "cf", "column", "datamask", "set", "-path", "/k1", "-cfname", "f", "-name", "x", "-datamask", "mask_all");
        run("table", "cf", "colperm", "set", "-path", "/k1", "-cfname", "f", "-name", "x", "-readperm", "u:ann");
        run("table", "cf", "colperm", "set", "-path", "/k1", "-cfname", "f", "-name", "y", "-readperm", "u:bob");
        // Deleting y's permissions empties its aces but keeps y as a column.
        run("table", "cf", "colperm", "delete", "-path", "/k1", "-cfname", "f", "-name", "y");
        // x keeps its policy and mask after its read permission changes, so a permission change
        // rewrites only the aces of the column.
        Assert.assertEquals("{\"columnAttr\":[{\"name\":\"x\",\"aces\":{\"readperm\":\"u:ann\"},\"securitypolicy\":[\"sp1\"],"
                + "\"datamask\":\"mask_all\"},{\"name\":\"y\",\"aces\":{},\"datamask\":\"\"}]}",
                json(run("table", "cf", "column", "list", "-path", "/k1", "-cfname", "f")));
    }
}
