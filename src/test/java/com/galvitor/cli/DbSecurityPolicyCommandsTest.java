/*
 * Checks table securitypolicy add, set and remove on JSON tables. Results are read back two ways:
 * the names shown by table info and, for add, the numeric ids in the stored record. Policy names
 * are resolved through a lookup request, which is checked against POLICY_LOOKUP. A table made with
 * plain create is refused.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;

import org.junit.Assert;
import org.junit.Test;

/** table securitypolicy add, set and remove: a JSON table's security policies by name. */
public class DbSecurityPolicyCommandsTest extends TableTestBase {

    /**
     * Gives the policy names that table info shows, as a JSON array such as ["sp1","sp2"].
     */
    private static String policies(String table) throws Exception {
        return policiesIn(json(run("table", "info", "-path", table, "-gettabletstats", "false")));
    }

    @Test
    public void addLooksUpThePoliciesAndKeepsTheirIds() throws Exception {
        jsonTable("/a1");
        Assert.assertEquals("", json(run("table", "securitypolicy", "add", "-path", "/a1", "-securitypolicy", "sp1,sp2")));
        Assert.assertEquals(POLICY_LOOKUP, lastRequest());
        // The record keeps ids 42 and 43, while info shows the names sp1 and sp2.
        Assert.assertTrue(record("/a1").contains("securityPolicyIdTags {\n    ids: 42\n    ids: 43\n  }"));
        Assert.assertEquals("[\"sp1\",\"sp2\"]", policies("/a1"));
        // Plain create makes a non-JSON table, which add rejects.
        run("table", "create", "-path", "/a2");
        Assert.assertEquals("Security policy tags are supported for JSON DB tables only", onlyError(run("table",
                "securitypolicy", "add", "-path", "/a2", "-securitypolicy", "sp1")).getErrorDescription());
    }

    @Test
    public void setReplacesThePoliciesAndMayClearThem() throws Exception {
        jsonTable("/s1");
        run("table", "securitypolicy", "add", "-path", "/s1", "-securitypolicy", "sp1");
        Assert.assertEquals("", json(run("table", "securitypolicy", "set", "-path", "/s1", "-securitypolicy", "sp2")));
        Assert.assertEquals("[\"sp2\"]", policies("/s1"));
        // An empty string clears every policy, leaving [].
        Assert.assertEquals("", json(run("table", "securitypolicy", "set", "-path", "/s1", "-securitypolicy", "")));
        Assert.assertEquals("[]", policies("/s1"));
        // A list with an empty element, such as one with a leading comma, is rejected.
        Assert.assertEquals("Invalid security policy tag. Specify empty string or comma-separated tags", onlyError(
                run("table", "securitypolicy", "set", "-path", "/s1", "-securitypolicy", ",sp1")).getErrorDescription());
    }

    @Test
    public void removeDropsOnlyTheNamedPolicies() throws Exception {
        jsonTable("/r1");
        run("table", "securitypolicy", "add", "-path", "/r1", "-securitypolicy", "sp1,sp2");
        Assert.assertEquals("", json(run("table", "securitypolicy", "remove", "-path", "/r1", "-securitypolicy", "sp1")));
        Assert.assertEquals("[\"sp2\"]", policies("/r1"));
        // Removing a name the table doesn't carry is an error with code 10003.
        OutputError e = onlyError(run("table", "securitypolicy", "remove", "-path", "/r1", "-securitypolicy", "nope"));
        Assert.assertEquals(10003, e.getErrorCode());
        Assert.assertEquals("Security policy nope does not exist", e.getErrorDescription());
    }
}
