/*
 * Exercises table replica add, edit, list, remove, pause, resume and autosetup through run,
 * checking JSON output and error texts. Each test creates its own tables with tables(), using
 * distinct names so tests do not collide. State is read back with replica list or upstream list.
 * For autosetup without direct copy, the test puts an executable script at the fixed copy path,
 * records each file and directory it creates in placed, and runs the CLI in a child JVM;
 * removeScript takes those paths away after all tests have run.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

/**
 * table replica add, edit, list, remove, pause, resume and autosetup (without direct copy: the
 * copy runs the copy script at its fixed path, a stand-in script placed there by the test). The
 * tables are files of the file system stand-in; autosetup with direct copy and list are in
 * TableReplicaTest.
 */
public class DbReplicaCommandsTest extends StandInTestBase {

    /**
     * Fixed location that autosetup runs; the test writes here only when nothing already exists at
     * it.
     */
    private static final Path COPY_SCRIPT = Paths.get("/opt/mapr/bin/runcopytable");
    /**
     * Holds the created paths, the script first and then the directories from deepest up, so
     * removing them in list order empties each directory before its parent.
     */
    private static final List<Path> placed = new ArrayList<Path>();

    @AfterClass
    public static void removeScript() throws Exception {
        for (Path p : placed) {
            removePlaced(p);
        }
    }

    /**
     * Creates each table and fails the test if create prints anything.
     */
    private static void tables(String... paths) throws Exception {
        for (String p : paths) {
            Assert.assertEquals("", json(run("table", "create", "-path", p)));
        }
    }

    @Test
    public void addRegistersAnExistingTableWithTheGivenOptions() throws Exception {
        tables("/a1", "/a2");
        // Every option is set at once so that list can show each of them.
        Assert.assertEquals("", json(run("table", "replica", "add", "-path", "/a1", "-replica", "/a2", "-paused", "true",
                "-throttle", "true", "-networkcompression", "zlib", "-synchronous", "true")));
        String list = json(run("table", "replica", "list", "-path", "/a1"));
        // idx counts from 1 for the first replica.
        Assert.assertTrue(list, list.startsWith("{\"cluster\":\"" + CLUSTER + "\",\"table\":\"/a2\",\"type\":\"MapRDB\","
                + "\"replicaPath\":\"/a2\",\"replicaState\":\"REPLICA_STATE_REPLICATING\",\"paused\":true,\"throttle\":true,"
                + "\"idx\":1,"));
        Assert.assertTrue(list, list.contains("\"synchronous\":true,\"networkcompression\":\"zlib\"")
                && list.contains("\"uuid\":\"" + uuid("/a2") + "\""));
        // add requires the replica table to exist already.
        Assert.assertEquals("Replica table does not exist. Path: /a3",
                error("table", "replica", "add", "-path", "/a1", "-replica", "/a3"));
        tables("/a4");
        // A replica path qualified with the cluster name is accepted too.
        Assert.assertEquals("", json(run("table", "replica", "add", "-path", "/a1", "-replica", "/mapr/" + CLUSTER + "/a4")));
        Assert.assertEquals("Required parameter missing: replica", error("table", "replica", "add", "-path", "/a1"));
    }

    @Test
    public void editSetsOnlyWhatIsGivenAndRenamesToAnotherTable() throws Exception {
        tables("/e1", "/e2", "/e3");
        run("table", "replica", "add", "-path", "/e1", "-replica", "/e2", "-networkcompression", "lz4");
        // Only -throttle changes here; -networkcompression on leaves the stored lz4 in place, as
        // the list check shows.
        Assert.assertEquals("", json(run("table", "replica", "edit", "-path", "/e1", "-replica", "/e2",
                "-throttle", "true", "-networkcompression", "on")));
        String list = json(run("table", "replica", "list", "-path", "/e1"));
        Assert.assertTrue(list, list.contains("\"throttle\":true") && list.contains("\"networkcompression\":\"lz4\""));
        // -newreplica moves the entry to /e3, and the uuid shown follows the new table.
        Assert.assertEquals("", json(run("table", "replica", "edit", "-path", "/e1", "-replica", "/e2", "-newreplica", "/e3")));
        list = json(run("table", "replica", "list", "-path", "/e1"));
        Assert.assertTrue(list, list.contains("\"table\":\"/e3\"") && list.contains("\"uuid\":\"" + uuid("/e3") + "\""));
        // Renaming the replica to the source table itself is refused.
        Assert.assertEquals("source and replica tables cannot be same",
                error("table", "replica", "edit", "-path", "/e1", "-replica", "/e3", "-newreplica", "/e1"));
        // After the rename, /e2 is no longer a replica of /e1.
        Assert.assertEquals("No replica /e2 for /e1",
                error("table", "replica", "edit", "-path", "/e1", "-replica", "/e2", "-throttle", "false"));
    }

    @Test
    public void removeDropsTheReplica() throws Exception {
        tables("/r1", "/r2");
        run("table", "replica", "add", "-path", "/r1", "-replica", "/r2");
        Assert.assertEquals("", json(run("table", "replica", "remove", "-path", "/r1", "-replica", "/r2")));
        Assert.assertEquals("", json(run("table", "replica", "list", "-path", "/r1")));
        // A second remove finds no replica to drop.
        Assert.assertEquals("No replica /r2 for /r1", error("table", "replica", "remove", "-path", "/r1", "-replica", "/r2"));
    }

    @Test
    public void pauseAndResumeSetOnlyThePausedFlag() throws Exception {
        tables("/p1", "/p2");
        run("table", "replica", "add", "-path", "/p1", "-replica", "/p2", "-throttle", "true");
        // The throttle set at add stays true through both pause and resume.
        Assert.assertEquals("", json(run("table", "replica", "pause", "-path", "/p1", "-replica", "/p2")));
        Assert.assertTrue(json(run("table", "replica", "list", "-path", "/p1")).contains("\"paused\":true,\"throttle\":true"));
        Assert.assertEquals("", json(run("table", "replica", "resume", "-path", "/p1", "-replica", "/p2")));
        Assert.assertTrue(json(run("table", "replica", "list", "-path", "/p1")).contains("\"paused\":false,\"throttle\":true"));
        Assert.assertEquals("Table not found. Path: /p3", error("table", "replica", "pause", "-path", "/p3", "-replica", "/p2"));
    }

    @Test
    public void autosetupWithoutDirectCopyMakesTheReplicaCopiesAndResumes() throws Exception {
        // Skips the test when a file is already at the copy path, so nothing installed there is
        // overwritten.
        Assume.assumeFalse("a real copy script is installed", Files.exists(COPY_SCRIPT));
        // Walks up from the script's directory to the first existing ancestor, recording each
        // missing directory before createDirectories makes them.
        for (Path d = COPY_SCRIPT.getParent(); !Files.exists(d); d = d.getParent()) {
            placed.add(d);
        }
        Files.createDirectories(COPY_SCRIPT.getParent());
        placed.add(0, COPY_SCRIPT);
        // The script writes each argument on its own line to copyargs and prints 40, the value
        // that shows up later as copytablestatus 40.0.
        Files.writeString(COPY_SCRIPT, "#!/bin/sh\nprintf '%s\\n' \"$@\" > " + home.resolve("copyargs") + "\necho 40\n");
        COPY_SCRIPT.toFile().setExecutable(true);
        tables("/s1");
        // An earlier run of the program, which ends only when its copy has, resumed the replica too.
        Process start = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "-Dmapr.home.dir=" + home, CLIMain.class.getName(),
                "table", "replica", "autosetup", "-path", "/s1", "-replica", "/s2", "-directcopy", "false").inheritIO().start();
        // The child JVM gets the same class path and home dir; exit code 0 is required before its
        // effects are checked.
        Assert.assertEquals(0, start.waitFor());
        // The copy received the source, the replica, the current user and 2147483647, in that
        // order.
        Assert.assertEquals(Arrays.asList("/s1", "/s2", System.getProperty("user.name"), "2147483647"),
                Files.readAllLines(home.resolve("copyargs")));
        String list = json(run("table", "replica", "list", "-path", "/s1"));
        Assert.assertTrue(list, list.contains("\"table\":\"/s2\"") && list.contains("\"paused\":false")
                && list.contains("\"copytablestatus\":40.0"));
        // autosetup also records /s1 as the upstream of /s2.
        Assert.assertTrue(json(run("table", "upstream", "list", "-path", "/s2")).contains("\"table\":\"/s1\""));
        // A second autosetup fails because /s2 now exists.
        Assert.assertEquals("Destination table: /s2 exists already. Replication cannot be setup in auto mode",
                error("table", "replica", "autosetup", "-path", "/s1", "-replica", "/s2", "-directcopy", "false"));
        Assert.assertEquals("Param useexistingreplica is supported only when param directcopy is set to true",
                error("table", "replica", "autosetup", "-path", "/s1", "-replica", "/s3", "-directcopy", "false",
                        "-useexistingreplica", "true"));
    }

    @Test
    public void multimasterAutosetupReplicatesBothWays() throws Exception {
        tables("/m1");
        Assert.assertEquals("", json(run("table", "replica", "autosetup", "-path", "/m1", "-replica", "/m2",
                "-multimaster", "true")));
        // Multimaster makes /m2 replicate back to /m1 and makes /m1 list /m2 as its upstream.
        Assert.assertTrue(json(run("table", "replica", "list", "-path", "/m2")).contains("\"table\":\"/m1\""));
        Assert.assertTrue(json(run("table", "upstream", "list", "-path", "/m1")).contains("\"table\":\"/m2\""));
        Assert.assertEquals("cannot use multi-master option with pre-existing replica table", error("table", "replica",
                "autosetup", "-path", "/m1", "-replica", "/m3", "-multimaster", "true", "-useexistingreplica", "true"));
    }

    @Test
    public void columnsNameFamiliesAndTheirColumns() throws Exception {
        tables("/c1", "/c2");
        run("table", "cf", "create", "-path", "/c1", "-cfname", "cf1");
        run("table", "cf", "create", "-path", "/c1", "-cfname", "cf2");
        // Columns come back grouped by family in first-seen order, and the whole family cf2
        // absorbs cf2:x, giving cf1:a,cf1:b,cf2.
        Assert.assertEquals("", json(run("table", "replica", "add", "-path", "/c1", "-replica", "/c2",
                "-columns", "cf1:a,cf2:x,cf1:b,cf2")));
        Assert.assertTrue(json(run("table", "replica", "list", "-path", "/c1")).contains("\"columns\":\"cf1:a,cf1:b,cf2\""));
        // A blank -columns clears the column list, so the field disappears from list.
        Assert.assertEquals("", json(run("table", "replica", "edit", "-path", "/c1", "-replica", "/c2", "-columns", " ")));
        Assert.assertFalse(json(run("table", "replica", "list", "-path", "/c1")).contains("\"columns\""));
        // An unknown family fails on edit; the message is matched exactly as the command prints
        // it.
        Assert.assertEquals("counld not get familyId for columnFamily cf9",
                error("table", "replica", "edit", "-path", "/c1", "-replica", "/c2", "-columns", "cf9"));
        // The replica is removed so add can be tried again, this time with a list that is only a
        // comma and so counts as empty.
        run("table", "replica", "remove", "-path", "/c1", "-replica", "/c2");
        Assert.assertEquals("empty list invalid for param columns",
                error("table", "replica", "add", "-path", "/c1", "-replica", "/c2", "-columns", ","));
    }

    @Test
    public void anExternalReplicaIsShownByItsDestinationAndCannotBeSynchronous() throws Exception {
        tables("/x1");
        // A file holding these sink settings is taken as an external replica, listed by target,
        // index and type joined as t1/i1/ty.
        Files.writeString(home.resolve("fs/es"),
                "sink.class.path: /lib\nes.target.name: t1\nes.index.name: i1\nes.index.type: ty\n");
        // Synchronous mode is refused before anything is added, so the plain add that follows
        // succeeds.
        Assert.assertEquals("Can use synchronous replication only when the replica is a MapRDB table.",
                error("table", "replica", "add", "-path", "/x1", "-replica", "/es", "-synchronous", "true"));
        Assert.assertEquals("", json(run("table", "replica", "add", "-path", "/x1", "-replica", "/es")));
        Assert.assertTrue(json(run("table", "replica", "list", "-path", "/x1"))
                .startsWith("{\"cluster\":\"" + CLUSTER + "\",\"table\":\"t1/i1/ty\",\"type\":\"elasticsearch\""));
        // An external replica can't be renamed with -newreplica.
        Assert.assertEquals("Can not rename an external replica",
                error("table", "replica", "edit", "-path", "/x1", "-replica", "/es", "-newreplica", "/x2"));
    }
}
