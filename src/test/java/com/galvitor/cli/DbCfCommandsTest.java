/*
 * Tests table cf create, edit, delete and list, checking both the stored record text and the JSON
 * from cf list. Each test makes its table through run first, since every family command needs the
 * table to exist. The last two tests cover how the default family of a JSON table and the others
 * are listed, which rules a JSON table enforces for its families, and that -jsonpath is refused on
 * a binary table.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;

import org.junit.Assert;
import org.junit.Test;

/** table cf create, edit, delete and list: the families kept in the table's record. */
public class DbCfCommandsTest extends TableTestBase {

    @Test
    public void createKeepsTheGivenSettings() throws Exception {
        run("table", "create", "-path", "/c1");
        // The ttl of 3600 is stored as 3600000 (times 1000), zlib becomes FCT_ZLIB, and the read
        // permission is stored in postfix form.
        Assert.assertEquals("", json(run("table", "cf", "create", "-path", "/c1", "-cfname", "f1", "-maxversions", "3",
                "-ttl", "3600", "-compression", "zlib", "-readperm", "u:bob | g:adm")));
        String rec = record("/c1");
        Assert.assertTrue(rec, rec.contains("name: \"f1\"") && rec.contains("maxVersions: 3") && rec.contains("ttl: 3600000")
                && rec.contains("compression: FCT_ZLIB") && rec.contains("booleanExpression: \"u:bob g:adm |\""));
        // With no -maxversions the maximum is 1, so a minimum of 5 is refused with both values in
        // the message.
        Assert.assertEquals("Invalid input values. The entered value for min versions: 5 is greater than the value for"
                + " max versions: 1.", onlyError(run("table", "cf", "create", "-path", "/c1", "-cfname", "f2",
                "-minversions", "5")).getErrorDescription());
        // A negative ttl fails with error code 34.
        Assert.assertEquals(34, onlyError(run("table", "cf", "create", "-path", "/c1", "-cfname", "f3", "-ttl", "-5")).getErrorCode());
    }

    @Test
    public void editChangesOnlyWhatIsGiven() throws Exception {
        run("table", "create", "-path", "/e1");
        run("table", "cf", "create", "-path", "/e1", "-cfname", "f1", "-maxversions", "3", "-ttl", "60");
        // One edit renames f1 to f2 and sets min versions, in-memory and the write permission. The
        // list below shows that maxversions 3 and ttl 60 from create are kept and that ttl is
        // shown in the unit it was given in.
        Assert.assertEquals("", json(run("table", "cf", "edit", "-path", "/e1", "-cfname", "f1", "-newcfname", "f2",
                "-minversions", "2", "-inmemory", "true", "-writeperm", "u:carl")));
        // The version permission, never given, defaults to the user running the command.
        Assert.assertTrue(json(run("table", "cf", "list", "-path", "/e1")).startsWith("{\"cfname\":\"f2\","
                + "\"maxversions\":3,\"minversions\":2,\"ttl\":60,\"inmemory\":true,\"versionperm\":\"u:" + USER + "\""));
        Assert.assertTrue(record("/e1").contains("booleanExpression: \"u:carl\""));
        run("table", "cf", "edit", "-path", "/e1", "-cfname", "f2", "-columnperm", "[{\"name\":\"x\",\"readperm\":\"u:ann\"}]");
        // A -columnperm entry without a name fails with code 22. The next check shows that x's
        // earlier permission stays in the record.
        Assert.assertEquals(22, onlyError(run("table", "cf", "edit", "-path", "/e1", "-cfname", "f2", "-columnperm", "[{\"readperm\":\"u:bob\"}]")).getErrorCode());
        Assert.assertTrue(record("/e1").contains("booleanExpression: \"u:ann\""));
        // After the rename the old name f1 is undefined, so editing it fails with code 10005.
        OutputError e = onlyError(run("table", "cf", "edit", "-path", "/e1", "-cfname", "f1", "-maxversions", "2"));
        Assert.assertEquals(10005, e.getErrorCode());
        Assert.assertEquals("Column family 'f1' is not defined for table '/e1'.", e.getErrorDescription());
    }

    @Test
    public void deleteRemovesTheFamily() throws Exception {
        run("table", "create", "-path", "/d1");
        run("table", "cf", "create", "-path", "/d1", "-cfname", "f1");
        Assert.assertEquals("", json(run("table", "cf", "delete", "-path", "/d1", "-cfname", "f1")));
        // With its only family deleted, the table lists nothing.
        Assert.assertEquals("", json(run("table", "cf", "list", "-path", "/d1")));
        // Deleting the same family twice fails on the second call.
        Assert.assertEquals("Column family f1 does not exist in /d1",
                onlyError(run("table", "cf", "delete", "-path", "/d1", "-cfname", "f1")).getErrorDescription());
    }

    @Test
    public void listShowsEachFamilyWithItsPoliciesAndColumns() throws Exception {
        run("table", "create", "-path", "/l1", "-tabletype", "json");
        // -force true is needed here because, as the next test shows, adding a family with a json
        // path fails without it.
        run("table", "cf", "create", "-path", "/l1", "-cfname", "cfa", "-jsonpath", "a.b", "-force", "true",
                "-securitypolicy", "sp1", "-columnperm", "[{\"name\":\"x\",\"readperm\":\"u:ann\"}]");
        Assert.assertEquals(POLICY_LOOKUP, lastRequest());
        String out = json(run("table", "cf", "list", "-path", "/l1", "-showcol", "true"));
        // The default family lists ttl 2147483647, lz4 compression and an empty securitypolicy
        // array.
        Assert.assertTrue(out, out.startsWith("{\"cfname\":\"default\",\"maxversions\":1,\"minversions\":0,"
                + "\"ttl\":2147483647,\"inmemory\":false,\"compression\":\"lz4\",\"securitypolicy\":[],"));
        // For cfa the listing goes straight from ttl to securitypolicy, with no inmemory or
        // compression keys, and then gives its json path.
        Assert.assertTrue(out, out.contains("},{\"cfname\":\"cfa\",\"maxversions\":1,\"minversions\":0,\"ttl\":2147483647,"
                + "\"securitypolicy\":[\"sp1\"],\"jsonfamilypath\":\"a.b\","));
        // -showcol true appends the family's columnAttr array as the last key.
        Assert.assertTrue(out, out.endsWith(",\"columnAttr\":[{\"name\":\"x\",\"aces\":{\"readperm\":\"u:ann\"},"
                + "\"datamask\":\"\"}]}"));
        Assert.assertEquals("/l2: No such file or directory",
                onlyError(run("table", "cf", "list", "-path", "/l2")).getErrorDescription());
    }

    @Test
    public void jsonTablesKeepTheirDefaultFamilyAndMapTheOthersToAPath() throws Exception {
        jsonTable("/j1");
        // On a JSON table a non-default family needs -jsonpath.
        Assert.assertEquals("Parameter jsonpath is required for non default column family g in json table /j1",
                onlyError(run("table", "cf", "create", "-path", "/j1", "-cfname", "g")).getErrorDescription());
        // With -jsonpath but without -force, create fails with a message about existing rows.
        Assert.assertTrue(onlyError(run("table", "cf", "create", "-path", "/j1", "-cfname", "g", "-jsonpath", "g"))
                .getErrorDescription().startsWith("ERROR: Please ensure that none of the existing rows"));
        // The ttl check comes before the jsonpath check, since the TTL message appears here
        // although no -jsonpath is given.
        Assert.assertEquals("TTL cannot be set when multiple column families present in json type of table.",
                onlyError(run("table", "cf", "create", "-path", "/j1", "-cfname", "g", "-ttl", "5")).getErrorDescription());
        // A JSON table's default family can be neither deleted nor renamed.
        Assert.assertEquals("'default' column family of a JSON type table cannot be deleted.",
                onlyError(run("table", "cf", "delete", "-path", "/j1", "-cfname", "default")).getErrorDescription());
        Assert.assertEquals("default column family of a JSON type table cannot be renamed.", onlyError(run("table", "cf",
                "edit", "-path", "/j1", "-cfname", "default", "-newcfname", "d2")).getErrorDescription());
        run("table", "create", "-path", "/b1");
        // On a binary table, -jsonpath is refused.
        Assert.assertEquals("Parameter jsonpath can only be set for json type of table", onlyError(run("table", "cf",
                "create", "-path", "/b1", "-cfname", "g", "-jsonpath", "g")).getErrorDescription());
    }
}
