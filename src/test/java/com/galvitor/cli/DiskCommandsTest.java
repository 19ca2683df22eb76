/*
 * Checks the disk subcommands, which parse the output lines of a script that a node runs through
 * the hoststats ExecuteCommand procedure. nodePrints primes that procedure's reply with the given
 * stdout lines, run executes a command, and column gathers one named field across the output rows
 * so each test can compare a list. Each disk line is a space-separated record, and the tests vary
 * its fields to exercise filtering with -system, paging with -startdisk and -limitdisk, numeric
 * sorting, and the mapping of script failure lines to error codes and messages. listall also pages
 * through the server list from the CLDB.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.MetricProcId;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** disk listall, list, add, remove and setlabel: the disk scripts run on a node's hoststats. */
public class DiskCommandsTest extends StandInTestBase {

    /**
     * Program and procedure numbers, for priming answers and matching logged request text.
     */
    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int HOSTSTATS = MapRProgramId.HoststatsProgramId.getNumber();
    private static final int EXEC = MetricProcId.ExecuteCommandProc.getNumber();

    /** The node's disk script prints these lines. */
    private static void nodePrints(String... lines) throws Exception {
        // The reply starts with status 0, and each line becomes one repeated stdoutLines entry, in
        // order, so the command sees them as the script's output.
        StringBuilder sb = new StringBuilder("status: 0\n");
        for (String l : lines) {
            sb.append("stdoutLines: \"").append(l).append("\"\n");
        }
        answer(HOSTSTATS, EXEC, sb.toString());
    }

    /** The value of the named column in each output row. */
    private static List<Object> column(CommandOutput out, String name) {
        // Rows are scanned in output order, and a row without the named column adds nothing, so
        // the list can be shorter than the row count, as the storagepoolid check shows.
        List<Object> values = new ArrayList<Object>();
        for (OutputNode row : out.getOutput().getOutputNodes()) {
            for (OutputNode c : row.getChildren()) {
                if (c.getName().equals(name)) {
                    values.add(c.getValue());
                }
            }
        }
        return values;
    }

    /**
     * Disk records in the script's column order; the seventh field is total space, and ROOT uses
     * unknown_ values, which the list output leaves out.
     */
    private static final String SDB = "/dev/sdb 0 ATA Disk1 SN1 1.0 1000 200 800 MapR-FS lbl1 on 0 unknown_err SP1 uuid1";
    private static final String ROOT = "/dev/sda1 1 ATA Disk0 SN0 1.0 50 40 10 ext4 unknown_l on 0 unknown_err unknown_sp unknown_ft";

    @Test
    public void listallListsTheDisksOfEveryNode() throws Exception {
        // Two servers come back on the first page; each then gets its own DISK_LIST call, both
        // answered with SDB, which is why the disk name repeats.
        answer(CLDB, CLDBProg.FileServerListProc.getNumber(),
                "info { address { hostname: \"n1\" } }\ninfo { address { hostname: \"n2\" } }\n");
        nodePrints(SDB);
        CommandOutput out = run("disk", "listall", "-output", "terse", "-limit", "5");
        Assert.assertEquals("[n1, n2]", column(out, "hn").toString());
        Assert.assertEquals("[/dev/sdb, /dev/sdb]", column(out, "n").toString());
        // a page of servers, each one's disks, then the next page, which is empty
        List<String> r = standIn.requests();
        // The last four requests are the server page, the two per-node disk calls, then the next
        // page; limit 5 with two servers returned makes it start at 2 and ask for 5 - 2 = 3.
        r = r.subList(r.size() - 4, r.size());
        Assert.assertTrue(r.toString(), r.get(0).endsWith(
                "FileServerListRequest { creds { uid: 0 gids: 0 userName: \"root\" } columns: 2 limiter { start: 0 limit: 5 } }"));
        Assert.assertTrue(r.toString(), r.get(1).contains("ExecuteCommandRequest { commandId: DISK_LIST "));
        Assert.assertTrue(r.toString(), r.get(2).contains("ExecuteCommandRequest { commandId: DISK_LIST "));
        Assert.assertTrue(r.toString(), r.get(3).contains("limiter { start: 2 limit: 3 }"));

        // An unknown -cluster name is rejected by its text.
        Assert.assertEquals("Invalid cluster: nope", onlyError(run("disk", "listall", "-cluster", "nope")).getErrorDescription());
    }

    @Test
    public void listShowsTheNodesDisksWithLongNames() throws Exception {
        // list on one host sends a single DISK_LIST and uses long column names such as diskname
        // and hostname, where listall's terse output used n and hn.
        nodePrints(SDB, ROOT);
        CommandOutput out = run("disk", "list", "-host", "n1");
        Assert.assertTrue(lastRequest(), lastRequest().contains("ExecuteCommandRequest { commandId: DISK_LIST "));
        Assert.assertEquals("[/dev/sdb, /dev/sda1]", column(out, "diskname").toString());
        Assert.assertEquals("[n1, n1]", column(out, "hostname").toString());
        Assert.assertEquals("[SP1]", column(out, "storagepoolid").toString()); // unknown values are left out

        // -sortorder without -sortby is rejected.
        Assert.assertEquals("Invalid use of sortorder. Must be used with sortby",
                onlyError(run("disk", "list", "-host", "n1", "-sortorder", "desc")).getErrorDescription());
    }

    @Test
    public void startdiskAndLimitdiskPickAPage() throws Exception {
        // Of three disks, -startdisk 1 skips the first, counting from zero, and -limitdisk 1 keeps
        // one, so only the second record is shown.
        nodePrints(SDB, ROOT, "/dev/sdc 0 ATA D S 1 0 0 0 xfs l on 0 e s u");
        Assert.assertEquals("[/dev/sda1]", column(run("disk", "list", "-host", "n1",
                "-startdisk", "1", "-limitdisk", "1"), "diskname").toString());
    }

    @Test
    public void systemPicksRootSwapLvmRaidAndEmptyPartitions() throws Exception {
        // -system 1 keeps the ext4 root, the xfs disk whose total space is 0, and the LVM,
        // RAID-member and swap types; -system 0 keeps only the MapR-FS disk.
        nodePrints(SDB, ROOT,
                "/dev/sdc 0 ATA D S 1 0 0 0 xfs l on 0 e s u",
                "/dev/sdd 0 ATA D S 1 9 0 9 LVM2_member l on 0 e s u",
                "/dev/sde 0 ATA D S 1 9 0 9 linux_raid_member l on 0 e s u",
                "/dev/sdf 0 ATA D S 1 9 0 9 swap l on 0 e s u");
        Assert.assertEquals("[/dev/sda1, /dev/sdc, /dev/sdd, /dev/sde, /dev/sdf]",
                column(run("disk", "list", "-host", "n1", "-system", "1"), "diskname").toString());
        Assert.assertEquals("[/dev/sdb]", column(run("disk", "list", "-host", "n1", "-system", "0"), "diskname").toString());
    }

    @Test
    public void sortbyOrdersNumbersAsNumbers() throws Exception {
        // totalspace is the seventh field; 1000, 50 and 200 sort as numbers to 50, 200, 1000,
        // where string order would put 1000 first.
        nodePrints("/dev/a 0 v m s f 1000 0 0 x l on 0 e s u",
                "/dev/b 0 v m s f 50 0 0 x l on 0 e s u",
                "/dev/c 0 v m s f 200 0 0 x l on 0 e s u");
        Assert.assertEquals("[/dev/b, /dev/c, /dev/a]",
                column(run("disk", "list", "-host", "n1", "-sortby", "totalspace"), "diskname").toString());
        Assert.assertEquals("[/dev/a, /dev/c, /dev/b]", column(run("disk", "list", "-host", "n1",
                "-sortby", "totalspace", "-sortorder", "desc"), "diskname").toString());
    }

    @Test
    public void addSendsStripeWidthLabelAndDisks() throws Exception {
        // The three lines are a success, a per-disk failure with code 17, and a labeling failure;
        // the success becomes an output row and the other two become errors in that order.
        nodePrints("/dev/sdb added", "/dev/sdc failed with 17 error", "Labeling failed: lbl 22");
        CommandOutput out = run("disk", "add", "-host", "n1", "-disks", "[/dev/sdb,/dev/sdc]",
                "-stripeWidth", "3", "-label", "fast");
        // The args carry -W with the stripe width, -l with the label, then the disks, with the
        // list brackets and comma gone; the spacing is compared exactly.
        Assert.assertTrue(lastRequest(), lastRequest().contains(
                "ExecuteCommandRequest { commandId: DISK_ADD args: \" -W 3  -l fast /dev/sdb /dev/sdc\" "));
        Assert.assertEquals("[added]", column(out, "message").toString());
        List<OutputError> errors = out.getOutput().getOutputErrors();
        // The number after "failed with" is turned into its system error text, here 17 into File
        // exists.
        Assert.assertEquals("Failed operation for disk /dev/sdc, File exists", errors.get(0).getErrorDescription());
        Assert.assertEquals("Disks added, Labeling failed: lbl 22", errors.get(1).getErrorDescription());

        // An empty -label is refused here with a message different from setlabel's.
        Assert.assertEquals("Invalid label",
                onlyError(run("disk", "add", "-host", "n1", "-disks", "/dev/sdb", "-label", "")).getErrorDescription());
    }

    @Test
    public void removeNamesTheMasterServerAndForce() throws Exception {
        nodePrints("/dev/sdb removed");
        CommandOutput out = run("disk", "remove", "-host", "n1", "-disks", "/dev/sdb", "-force", "true");
        // -force becomes -f, and -i and -p carry the address and port of the server the client
        // talks to, here the local test server.
        Assert.assertTrue(lastRequest(), lastRequest().contains("ExecuteCommandRequest { commandId: DISK_REMOVE args: \"-f -i 127.0.0.1 -p "
                + standIn.getPort() + " /dev/sdb\" "));
        Assert.assertEquals("[removed]", column(out, "message").toString());

        // With an unknown cluster, remove fails with code 133, checked by code rather than text.
        Assert.assertEquals(133, onlyError(run("disk", "remove", "-host", "n1", "-disks", "/dev/sdb", "-cluster", "nope")).getErrorCode());
    }

    @Test
    public void removeFailuresTellWhatWouldBeLost() throws Exception {
        // Codes 150 and 151 get fixed explanations, with 150 folding the trailing number into its
        // text; 152 has none, so the raw line is shown; 2 keeps its code and gets a message about
        // disktab.
        nodePrints("/dev/a failed with 150 5", "/dev/b failed with 151", "/dev/c failed with 152.", "/dev/d failed with 2");
        List<OutputError> errors = run("disk", "remove", "-host", "n1", "-disks", "/dev/a").getOutput().getOutputErrors();
        Assert.assertEquals("Failed operation for disk /dev/a, Operation may cause loss of data due to under-replication of 5 or more volumes",
                errors.get(0).getErrorDescription());
        Assert.assertEquals("Failed operation for disk /dev/b, Operation may bring down cluster due to loss of cluster meta-data",
                errors.get(1).getErrorDescription());
        Assert.assertEquals("Failed operation for disk /dev/c, /dev/c failed with 152.", errors.get(2).getErrorDescription());
        Assert.assertEquals(2, errors.get(3).getErrorCode());
        Assert.assertTrue(errors.get(3).getErrorDescription().endsWith("was either removed from /opt/mapr/conf/disktab earlier, or is invalid"));
    }

    @Test
    public void setlabelSendsLabelAndForce() throws Exception {
        nodePrints("/dev/sdb failed for 2");
        // -force is given without a value; the args hold -l with the label, then -f, with the
        // disks last.
        CommandOutput out = run("disk", "setlabel", "-host", "n1", "-disks", "/dev/sdb", "-label", "fast", "-force");
        Assert.assertTrue(lastRequest(), lastRequest().contains(
                "ExecuteCommandRequest { commandId: DISK_SETLABEL args: \" -l fast  -f /dev/sdb\" "));
        // A "failed for 2" line yields a single error carrying code 2.
        Assert.assertEquals(2, onlyError(out).getErrorCode());

        Assert.assertEquals("Invalid label, either null or empty",
                onlyError(run("disk", "setlabel", "-host", "n1", "-disks", "/dev/sdb", "-label", "")).getErrorDescription());
    }

    @Test
    public void aNodeThatFailsTheScriptIsReported() throws Exception {
        // A nonzero script status is reported as code 38 with a message that names the host, not
        // the script's errorMsg.
        answer(HOSTSTATS, EXEC, "status: 5\nerrorMsg: \"no disklist\"\n");
        OutputError e = onlyError(run("disk", "list", "-host", "n1"));
        Assert.assertEquals(38, e.getErrorCode());
        Assert.assertEquals("Error trying to reach host \"n1\". Check if hostname is valid and up", e.getErrorDescription());
    }
}
