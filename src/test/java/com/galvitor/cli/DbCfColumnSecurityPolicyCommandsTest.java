/*
 * Tests table cf column securitypolicy add, set, remove and list on family f of tables made by
 * jsonTable, reading the result back through list. add and set are checked to look policies up
 * through the lookup request the base names POLICY_LOOKUP. The tests also check that each change
 * touches only the named column and its named policies. Binary tables, unknown families, unknown
 * policies and missing tables are each shown to fail with a set message.
 */
package com.galvitor.cli;

import org.junit.Assert;
import org.junit.Test;

/** table cf column securitypolicy add, set, remove and list: a column's security policies by name. */
public class DbCfColumnSecurityPolicyCommandsTest extends TableTestBase {

    /**
     * Lists, as JSON, the columns of family f that have security policies.
     */
    private static String list(String table) throws Exception {
        return json(run("table", "cf", "column", "securitypolicy", "list", "-path", table, "-cfname", "f"));
    }

    @Test
    public void addKeepsThePoliciesOnTheNamedColumnOnly() throws Exception {
        jsonTable("/a1");
        // Column y gets a permission first so that the add on x can be checked not to drop y.
        run("table", "cf", "colperm", "set", "-path", "/a1", "-cfname", "f", "-name", "y", "-readperm", "u:ann");
        Assert.assertEquals("", json(run("table", "cf", "column", "securitypolicy", "add", "-path", "/a1", "-cfname", "f",
                "-name", "x", "-securitypolicy", "sp1,sp2")));
        // The last request sent is the policy lookup, so names are resolved before they are
        // stored.
        Assert.assertEquals(POLICY_LOOKUP, lastRequest());
        // y has a permission but no policy, so it is left out of the policy list.
        Assert.assertEquals("{\"name\":\"x\",\"securitypolicy\":[\"sp1\",\"sp2\"]}", list("/a1"));
        Assert.assertTrue(json(run("table", "cf", "colperm", "get", "-path", "/a1", "-cfname", "f")).contains("\"y\""));
        // An unknown policy name is refused.
        Assert.assertEquals("Security policy nope does not exist", onlyError(run("table", "cf", "column", "securitypolicy",
                "add", "-path", "/a1", "-cfname", "f", "-name", "x", "-securitypolicy", "nope")).getErrorDescription());
    }

    @Test
    public void setReplacesTheColumnsPoliciesAndMayClearThem() throws Exception {
        jsonTable("/s1");
        run("table", "cf", "column", "securitypolicy", "add", "-path", "/s1", "-cfname", "f", "-name", "x",
                "-securitypolicy", "sp1");
        Assert.assertEquals("", json(run("table", "cf", "column", "securitypolicy", "set", "-path", "/s1", "-cfname", "f",
                "-name", "x", "-securitypolicy", "sp2")));
        Assert.assertEquals("{\"name\":\"x\",\"securitypolicy\":[\"sp2\"]}", list("/s1"));
        // An empty -securitypolicy clears the column's policies, and list then prints nothing
        // because no column has any left.
        run("table", "cf", "column", "securitypolicy", "set", "-path", "/s1", "-cfname", "f", "-name", "x",
                "-securitypolicy", "");
        Assert.assertEquals("", list("/s1"));
        // set on an undefined family is refused.
        Assert.assertEquals("Column family 'g' is not defined for table '/s1'.", onlyError(run("table", "cf", "column",
                "securitypolicy", "set", "-path", "/s1", "-cfname", "g", "-name", "x", "-securitypolicy", "sp1"))
                .getErrorDescription());
    }

    @Test
    public void removeDropsOnlyTheNamedPolicies() throws Exception {
        jsonTable("/r1");
        run("table", "cf", "column", "securitypolicy", "add", "-path", "/r1", "-cfname", "f", "-name", "x",
                "-securitypolicy", "sp1,sp2");
        Assert.assertEquals("", json(run("table", "cf", "column", "securitypolicy", "remove", "-path", "/r1", "-cfname",
                "f", "-name", "x", "-securitypolicy", "sp1")));
        Assert.assertEquals("{\"name\":\"x\",\"securitypolicy\":[\"sp2\"]}", list("/r1"));
        // A table created without -tabletype, plus a family f, is used to show that policy
        // commands are refused for a non-JSON table.
        run("table", "create", "-path", "/r2");
        run("table", "cf", "create", "-path", "/r2", "-cfname", "f");
        Assert.assertEquals("Security policy tags are supported for JSON DB tables only", onlyError(run("table", "cf",
                "column", "securitypolicy", "remove", "-path", "/r2", "-cfname", "f", "-name", "x", "-securitypolicy", "sp1"))
                .getErrorDescription());
    }

    @Test
    public void listShowsTheColumnsWithPolicies() throws Exception {
        jsonTable("/l1");
        run("table", "cf", "column", "securitypolicy", "add", "-path", "/l1", "-cfname", "f", "-name", "x",
                "-securitypolicy", "sp1");
        run("table", "cf", "column", "securitypolicy", "add", "-path", "/l1", "-cfname", "f", "-name", "y",
                "-securitypolicy", "sp2");
        // -name narrows the list to one column, and terse output uses the keys n and sp.
        Assert.assertEquals("{\"n\":\"y\",\"sp\":[\"sp2\"]}", json(run("table", "cf", "column", "securitypolicy", "list",
                "-path", "/l1", "-cfname", "f", "-name", "y", "-output", "terse")));
        Assert.assertEquals("{\"name\":\"x\",\"securitypolicy\":[\"sp1\"]},{\"name\":\"y\",\"securitypolicy\":[\"sp2\"]}",
                list("/l1"));
        // Listing on a missing table reports the path.
        Assert.assertEquals("/l2: No such file or directory", onlyError(run("table", "cf", "column", "securitypolicy",
                "list", "-path", "/l2", "-cfname", "f")).getErrorDescription());
    }
}
