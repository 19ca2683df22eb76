/*
 * Tests table cf securitypolicy add, set and remove on family f of tables made by jsonTable,
 * reading the result back from cf list through policiesIn from the base. add is checked to send
 * the policy lookup, and each change is checked to touch only the named family's policies.
 */
package com.galvitor.cli;

import org.junit.Assert;
import org.junit.Test;

/** table cf securitypolicy add, set and remove: a family's security policies by name. */
public class DbCfSecurityPolicyCommandsTest extends TableTestBase {

    /**
     * Returns the securitypolicy array of family f alone, by passing -cfname f to cf list.
     */
    private static String policies(String table) throws Exception {
        return policiesIn(json(run("table", "cf", "list", "-path", table, "-cfname", "f")));
    }

    @Test
    public void addLooksUpThePoliciesAndKeepsThemOnTheFamily() throws Exception {
        jsonTable("/a1");
        Assert.assertEquals("", json(run("table", "cf", "securitypolicy", "add", "-path", "/a1", "-cfname", "f",
                "-securitypolicy", "sp1,sp2")));
        Assert.assertEquals(POLICY_LOOKUP, lastRequest());
        Assert.assertEquals("[\"sp1\",\"sp2\"]", policies("/a1"));
        // Adding to f leaves the default family with an empty policy array.
        Assert.assertEquals("[]", policiesIn(json(run("table", "cf", "list", "-path", "/a1", "-cfname", "default"))));
        // An empty entry between commas is refused rather than skipped.
        Assert.assertEquals("Invalid security policy tag. Specify non-null comma-separated tags", onlyError(run("table",
                "cf", "securitypolicy", "add", "-path", "/a1", "-cfname", "f", "-securitypolicy", "sp1,,sp2"))
                .getErrorDescription());
    }

    @Test
    public void setReplacesTheFamilysPolicies() throws Exception {
        jsonTable("/s1");
        run("table", "cf", "securitypolicy", "add", "-path", "/s1", "-cfname", "f", "-securitypolicy", "sp1");
        Assert.assertEquals("", json(run("table", "cf", "securitypolicy", "set", "-path", "/s1", "-cfname", "f",
                "-securitypolicy", "sp2")));
        Assert.assertEquals("[\"sp2\"]", policies("/s1"));
        // An unknown family is reported here as "does not exist", which differs from the wording
        // of the column commands.
        Assert.assertEquals("Column family g does not exist in /s1", onlyError(run("table", "cf", "securitypolicy",
                "set", "-path", "/s1", "-cfname", "g", "-securitypolicy", "sp2")).getErrorDescription());
    }

    @Test
    public void removeDropsOnlyTheNamedPolicies() throws Exception {
        jsonTable("/r1");
        run("table", "cf", "securitypolicy", "add", "-path", "/r1", "-cfname", "f", "-securitypolicy", "sp1,sp2");
        Assert.assertEquals("", json(run("table", "cf", "securitypolicy", "remove", "-path", "/r1", "-cfname", "f",
                "-securitypolicy", "sp2")));
        Assert.assertEquals("[\"sp1\"]", policies("/r1"));
        // /r2 is a binary table with no family f. The JSON-only check fails first, so no family
        // error is seen.
        run("table", "create", "-path", "/r2");
        Assert.assertEquals("Security policy tags are supported for JSON DB tables only", onlyError(run("table", "cf",
                "securitypolicy", "remove", "-path", "/r2", "-cfname", "f", "-securitypolicy", "sp1")).getErrorDescription());
    }
}
