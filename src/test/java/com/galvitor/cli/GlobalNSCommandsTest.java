/*
 * Tests globalns add, remove and getserverticket on their real files: a cluster conf with one line
 * per cluster, a ticket file with one line per cluster, and an NFS exports file that is only
 * touched. Before each test, any existing files are saved and fixed contents are written; after
 * each test they are restored or removed, along with any directories this test created. The
 * exports file starts with modification time 0, so a time above 0 shows that a command touched it.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * The globalns commands, which work on fixed files under /opt/mapr/conf (and temporary ones beside
 * them): what is there is kept and put back after each test.
 */
public class GlobalNSCommandsTest extends StandInTestBase {

    /**
     * Paths come from the command class's own constants, so the tests touch exactly the files the
     * commands use.
     */
    private static final Path CONF = Paths.get(GlobalNSCommands.CONF_FILE);
    private static final Path TICKET = Paths.get(GlobalNSCommands.TICKET_FILE);
    private static final Path EXPORTS = Paths.get(GlobalNSCommands.NFS_EXPORT_FILE);
    private static final Path[] FILES = {CONF, TICKET, EXPORTS, Paths.get(GlobalNSCommands.TMP_CONF_FILE),
        Paths.get(GlobalNSCommands.TMP_TICKET_FILE)};

    /**
     * Original bytes of each file that existed before the test; a file missing from this map was
     * created by the test.
     */
    private final Map<Path, byte[]> saved = new HashMap<>();
    /**
     * Highest ancestor directory that had to be created, or null if CONF's directory already
     * existed.
     */
    private Path madeDir;

    @Before
    public void confFiles() throws Exception {
        // Climbs from CONF's directory while each level is missing, so madeDir ends at the topmost
        // missing directory.
        for (Path dir = CONF.getParent(); !Files.exists(dir); dir = dir.getParent()) {
            madeDir = dir;
        }
        Files.createDirectories(CONF.getParent());
        for (Path p : FILES) {
            if (Files.exists(p)) {
                saved.put(p, Files.readAllBytes(p));
            }
        }
        // Two clusters: my.cluster.com (secure) and c2 (not secure).
        Files.writeString(CONF, "my.cluster.com secure=true 127.0.0.1:7222\nc2 secure=false 127.0.0.2:7222\n");
        // c5 has a ticket but no conf line, which lets tests tell the two files' checks apart.
        Files.writeString(TICKET, "my.cluster.com tkt1\nc5 tkt5\n");
        Files.writeString(EXPORTS, "");
        // Sets the exports file's time to 0, so a later touch shows up as a value above 0.
        EXPORTS.toFile().setLastModified(0);
    }

    @After
    public void restore() throws Exception {
        for (Path p : FILES) {
            if (saved.containsKey(p)) {
                Files.write(p, saved.get(p));
            } else {
                // Files the test created are removed instead of being written back.
                removePlaced(p);
            }
        }
        if (madeDir != null) {
            // Deletes from the innermost directory outward, and stops above madeDir so existing
            // directories stay.
            for (Path dir = CONF.getParent(); dir.startsWith(madeDir); dir = dir.getParent()) {
                Files.deleteIfExists(dir);
            }
        }
    }

    @Test
    public void addAppendsTheClusterAndForASecureOneItsTicket() throws Exception {
        // No -secure is given, so the cluster is written as secure=true, which needs
        // -serverticket.
        CommandOutput out = run("globalns", "add", "-clustername", "c3", "-cldbips", "127.0.0.3:7222 127.0.0.4:7222",
                "-serverticket", "tkt3");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        out = run("globalns", "add", "-clustername", "c4", "-cldbips", "127.0.0.5:7222", "-secure", "false");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        // Both clusters are appended after the existing lines, and the space-separated IPs are
        // kept as given.
        Assert.assertEquals("my.cluster.com secure=true 127.0.0.1:7222\nc2 secure=false 127.0.0.2:7222\n"
                + "c3 secure=true 127.0.0.3:7222 127.0.0.4:7222\nc4 secure=false 127.0.0.5:7222\n", Files.readString(CONF));
        // Only the secure cluster c3 gets a ticket line; c4 adds none.
        Assert.assertEquals("my.cluster.com tkt1\nc5 tkt5\nc3 tkt3\n", Files.readString(TICKET));
        // The NFS server learns of the change by the exports file's time.
        Assert.assertTrue(EXPORTS.toFile().lastModified() > 0);
    }

    @Test
    public void addRefusesASecureClusterWithoutTicketAndAClusterOrTicketAlreadyThere() throws Exception {
        // A secure cluster without -serverticket is refused.
        Assert.assertEquals("Secure cluster requires server ticket",
                onlyError(run("globalns", "add", "-clustername", "c3", "-cldbips", "127.0.0.3:7222")).getErrorDescription());
        // Cluster names are matched whatever their case.
        Assert.assertEquals("Cluster is already part of globalNS", onlyError(run("globalns", "add", "-clustername",
                "C2", "-cldbips", "127.0.0.3:7222", "-secure", "false")).getErrorDescription());
        // c5 is missing from the conf file, but its ticket line already exists, so add refuses it.
        Assert.assertEquals("Cluster ticket is already present", onlyError(run("globalns", "add", "-clustername",
                "c5", "-cldbips", "127.0.0.3:7222", "-serverticket", "tkt")).getErrorDescription());
        // After the three refusals, both files keep their 2 lines and the exports time stays 0.
        Assert.assertEquals(2, Files.readAllLines(CONF).size());
        Assert.assertEquals(2, Files.readAllLines(TICKET).size());
        Assert.assertEquals(0, EXPORTS.toFile().lastModified());
    }

    @Test
    public void removeDropsTheClustersLinesFromBothFiles() throws Exception {
        // Gives c2 a ticket line so remove has one to drop from the ticket file.
        Files.writeString(TICKET, "my.cluster.com tkt1\nc2 tkt2\nc5 tkt5\n");
        Assert.assertTrue(run("globalns", "remove", "-clustername", "c2").getOutput().getOutputErrors().isEmpty());
        Assert.assertEquals("my.cluster.com secure=true 127.0.0.1:7222\n", Files.readString(CONF));
        Assert.assertEquals("my.cluster.com tkt1\nc5 tkt5\n", Files.readString(TICKET));
        Assert.assertTrue(EXPORTS.toFile().lastModified() > 0);
        // c5 has a ticket but is no cluster of the conf file.
        Assert.assertEquals("Cluster entry not present in conf file",
                onlyError(run("globalns", "remove", "-clustername", "c5")).getErrorDescription());
        // The failed remove left the ticket file untouched.
        Assert.assertEquals(2, Files.readAllLines(TICKET).size());
    }

    @Test
    public void removeNeedsNoTicketFileForAnInsecureCluster() throws Exception {
        // c2 is not secure, so remove succeeds even with no ticket file.
        Files.delete(TICKET);
        Assert.assertTrue(run("globalns", "remove", "-clustername", "c2").getOutput().getOutputErrors().isEmpty());
        Assert.assertEquals("my.cluster.com secure=true 127.0.0.1:7222\n", Files.readString(CONF));
    }

    @Test
    public void getserverticketShowsTheFirstLinesTicket() throws Exception {
        CommandOutput out = run("globalns", "getserverticket");
        // The ticket is the second field of the ticket file's first line.
        Assert.assertEquals("{\"serverticket\":\"tkt1\"}", out.getOutput().getOutputNodes().get(0).toJSONString());
        // A first line with three fields is refused as an invalid entry.
        Files.writeString(TICKET, "my.cluster.com tkt1 more\n");
        Assert.assertEquals("Invalid entry for server ticket in " + GlobalNSCommands.TICKET_FILE,
                onlyError(run("globalns", "getserverticket")).getErrorDescription());
    }
}
