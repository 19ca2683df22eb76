/*
 * Exercises table upstream add, list and remove through run, checking JSON output and error texts.
 * Each test creates its own tables and reads state back with upstream list, which shows upstreams
 * in the order they were added, with idx counting from 1. add is checked against duplicates, a
 * missing parameter, the table itself, a table of another kind and an unknown cluster in a
 * cluster-qualified path.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;

import org.junit.Assert;
import org.junit.Test;

/** table upstream add, list and remove on tables of the file system stand-in. */
public class DbUpstreamCommandsTest extends StandInTestBase {

    @Test
    public void addAndListShowTheUpstreamTable() throws Exception {
        run("table", "create", "-path", "/a1");
        run("table", "create", "-path", "/a2");
        run("table", "create", "-path", "/a3");
        Assert.assertEquals("", json(run("table", "upstream", "add", "-path", "/a1", "-upstream", "/a2")));
        Assert.assertEquals("", json(run("table", "upstream", "add", "-path", "/a1", "-upstream", "/a3")));
        String list = json(run("table", "upstream", "list", "-path", "/a1"));
        // The first entry is matched whole, including its uuid, paused false and an upstreamfid of
        // three dot-separated numbers ending in 0; the second is matched only up to idx 2.
        Assert.assertTrue(list, list.matches("\\{\"cluster\":\"" + CLUSTER + "\",\"table\":\"/a2\",\"idx\":1,\"uuid\":\""
                + uuid("/a2") + "\",\"paused\":false,\"upstreamfid\":\"\\d+\\.\\d+\\.0\"\\},"
                + "\\{\"cluster\":\"" + CLUSTER + "\",\"table\":\"/a3\",\"idx\":2,.*"));
        // Adding the same upstream twice is refused.
        Assert.assertEquals("Upstream /a2 already exists for /a1",
                error("table", "upstream", "add", "-path", "/a1", "-upstream", "/a2"));
        Assert.assertEquals("Required parameter missing: upstream", error("table", "upstream", "add", "-path", "/a1"));
    }

    @Test
    public void addRejectsItselfAndTablesOfAnotherKind() throws Exception {
        run("table", "create", "-path", "/k1");
        run("table", "create", "-path", "/k2", "-tabletype", "json");
        Assert.assertEquals("upstream and current tables cannot be same",
                error("table", "upstream", "add", "-path", "/k1", "-upstream", "/k1"));
        // The text is matched as the command prints it, two spaces included.
        Assert.assertEquals("/k1 is  not a json table, but upstream /k2 is a json table",
                error("table", "upstream", "add", "-path", "/k1", "-upstream", "/k2"));
        // A cluster missing from the clusters config is named in the error.
        Assert.assertEquals("Unknown cluster other in /mapr/other/k2",
                error("table", "upstream", "add", "-path", "/k1", "-upstream", "/mapr/other/k2"));
        // None of the rejected adds left an upstream behind.
        Assert.assertEquals("", json(run("table", "upstream", "list", "-path", "/k1")));
    }

    @Test
    public void removeDropsTheUpstream() throws Exception {
        run("table", "create", "-path", "/r1");
        run("table", "create", "-path", "/r2");
        run("table", "upstream", "add", "-path", "/r1", "-upstream", "/r2");
        Assert.assertEquals("", json(run("table", "upstream", "remove", "-path", "/r1", "-upstream", "/r2")));
        Assert.assertEquals("", json(run("table", "upstream", "list", "-path", "/r1")));
        // A second remove finds no upstream to drop.
        Assert.assertEquals("No upstream /r2 for /r1", error("table", "upstream", "remove", "-path", "/r1", "-upstream", "/r2"));
        // list on a missing table fails.
        Assert.assertEquals("Table not found. Path: /r3", error("table", "upstream", "list", "-path", "/r3"));
    }
}
