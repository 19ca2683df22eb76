/*
 * Drives the table cf column datamask commands on tables built through TableTestBase. The DBServer
 * mask lookup is primed once for the class so it knows two masks by id and name. set looks a name
 * up and stores its id in the table's record, get maps stored ids back to names through a lookup
 * of every mask, and remove clears the id. The tests read the table record and the JSON output,
 * and check the lookup request text to see whether a name was sent.
 */
package com.galvitor.cli;

import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Dbserver.DBProg;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/** table cf column datamask set, get and remove: a column's data mask by name. */
public class DynamicDataMaskCommandsTest extends TableTestBase {

    /**
     * The expected prefix of a logged lookup request; the body that follows shows whether one name
     * or all masks were asked for.
     */
    private static final String LOOKUP = "program=" + MapRProgramId.DBServerProgramId.getNumber() + " proc="
            + DBProg.DataMaskLookupProc.getNumber() + " DataMaskLookupRequest";

    @BeforeClass
    public static void masks() throws Exception {
        // Primed once for the whole class, so every test shares these two masks: mask_all is id 1
        // and mask_last4 is id 2.
        answer(MapRProgramId.DBServerProgramId.getNumber(), DBProg.DataMaskLookupProc.getNumber(),
                "status: 0 dataMasks { id: 1 name: \"mask_all\" } dataMasks { id: 2 name: \"mask_last4\" }");
    }

    private static String get(String table) throws Exception {
        return json(run("table", "cf", "column", "datamask", "get", "-path", table, "-cfname", "f"));
    }

    @Test
    public void setKeepsTheNamedMasksId() throws Exception {
        jsonTable("/s1");
        // A successful set prints nothing.
        Assert.assertEquals("", json(run("table", "cf", "column", "datamask", "set", "-path", "/s1", "-cfname", "f",
                "-name", "x", "-datamask", "mask_last4")));
        Assert.assertEquals(LOOKUP + " { name: \"mask_last4\" }", lastRequest());
        // The id 2 is stored, not the name mask_last4.
        Assert.assertTrue(record("/s1").contains("dataMaskId: 2"));
        // A name missing from the lookup reply is rejected.
        Assert.assertEquals("bogus is not a valid data mask", onlyError(run("table", "cf", "column", "datamask", "set",
                "-path", "/s1", "-cfname", "f", "-name", "x", "-datamask", "bogus")).getErrorDescription());
    }

    @Test
    public void getShowsTheColumnsWithMasks() throws Exception {
        jsonTable("/g1");
        run("table", "cf", "column", "datamask", "set", "-path", "/g1", "-cfname", "f", "-name", "x", "-datamask", "mask_all");
        run("table", "cf", "column", "datamask", "set", "-path", "/g1", "-cfname", "default", "-name", "y",
                "-datamask", "mask_last4");
        run("table", "cf", "colperm", "set", "-path", "/g1", "-cfname", "f", "-name", "z", "-readperm", "u:ann");
        // Without -name, get lists only the masked columns of family f: y is in another family,
        // and z has only a read permission.
        Assert.assertEquals("{\"name\":\"x\",\"datamask\":\"mask_all\"}", get("/g1"));
        // Here the lookup carries no name, so all masks are fetched to map ids back to names.
        Assert.assertEquals(LOOKUP + " { }", lastRequest());
        Assert.assertEquals("{\"name\":\"y\",\"datamask\":\"mask_last4\"}", json(run("table", "cf", "column", "datamask",
                "get", "-path", "/g1", "-cfname", "default", "-name", "y")));
        Assert.assertEquals("Column family 'g' is not defined for table '/g1'.", onlyError(run("table", "cf", "column",
                "datamask", "get", "-path", "/g1", "-cfname", "g")).getErrorDescription());
    }

    @Test
    public void removeTakesTheColumnsMaskAway() throws Exception {
        jsonTable("/r1");
        run("table", "cf", "column", "datamask", "set", "-path", "/r1", "-cfname", "f", "-name", "x", "-datamask", "mask_all");
        Assert.assertEquals("", json(run("table", "cf", "column", "datamask", "remove", "-path", "/r1", "-cfname", "f",
                "-name", "x")));
        // After remove the family has no masked column, so get prints nothing.
        Assert.assertEquals("", get("/r1"));
        // /r2 is created without -tabletype json, so remove refuses its family.
        run("table", "create", "-path", "/r2");
        run("table", "cf", "create", "-path", "/r2", "-cfname", "f");
        Assert.assertEquals("Data Masks are supported for JSON DB tables only", onlyError(run("table", "cf", "column",
                "datamask", "remove", "-path", "/r2", "-cfname", "f", "-name", "x")).getErrorDescription());
    }
}
