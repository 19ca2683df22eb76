/*
 * Tests node heatmap, which lists file servers page by page and groups them by rack, giving each
 * node the value of the chosen view. Views cover node health, CPU, memory and disk use, named
 * alarms (including a pluggable one found through the alarm view) and the failed disk count. The
 * racks helper renders the output as "rack{host=value, ...}", and the tests check that string
 * together with the list requests sent. Nodes n4 and n5 have no rack location or an empty one, and
 * are missing from every expected result.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CLICommandFactory;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cli.common.PluggableAlarmUtil;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/** node heatmap: the file servers by rack, each with the value the view picks. */
public class HeatmapTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int LIST = CLDBProg.FileServerListProc.getNumber();

    @BeforeClass
    public static void nodeGroupAndAlarms() throws Exception {
        // Registers the server commands only if node heatmap isn't already known, so running this
        // class after others doesn't register them twice.
        if (CLICommandFactory.getInstance().getCLI(new ProcessedInput(new String[] {"node", "heatmap"})) == null) {
            CLICommandFactory.getInstance().register(ServerCommands.serverCommands);
        }
        // Sets the alarm view reply that defines the pluggable alarm NODE_ALARM_PLUGGED.
        answer(CLDB, CLDBProg.AlarmViewProc.getNumber(),
                "alarms { name: \"NODE_ALARM_PLUGGED\" terse: \"plg\" id: 200 displayName: \"Plugged\" type: \"NODE\" }\n");
        // Clears the cached alarm list so the reply set above is read.
        PluggableAlarmUtil.resetCache();
    }

    private static final String NODES =
            "info { address { hostname: \"n1\" } networkLocation: \"/data/rack1/n1\" nodeState: HEALTHY"
            + " hbStats { cpuIdle: 70 memoryUsedMB: 2 memoryTotalMB: 3 serverUsedSizeMB: 30 serverCapacitySizeMB: 120 faileddisks: 2 }"
            + " fsAlarms { alarmName: \"NODE_ALARM_TIME_SKEW\" alarmState: true }"
            + " fsAlarms { alarmName: \"node_alarm_plugged\" alarmState: true } }\n"
            + "info { address { hostname: \"n2\" } networkLocation: \"/data/rack2/n2\" nodeState: CRITICAL_NO_HEARTBEAT }\n"
            + "info { address { hostname: \"n3\" } networkLocation: \"/data/rack1/n3\" nodeState: MAINTENANCE_FILESERVER"
            + " fsAlarms { alarmName: \"NODE_ALARM_TIME_SKEW\" alarmState: false } }\n"
            + "info { address { hostname: \"n4\" } }\n"
            + "info { address { hostname: \"n5\" } networkLocation: \"\" }\n";

    /** "rack{host=value, ...} ..." */
    private static String racks(CommandOutput out) {
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        StringBuilder sb = new StringBuilder();
        // Each child of the first output node is one rack, and that rack's children are its nodes.
        for (OutputNode rack : out.getOutput().getOutputNodes().get(0).getChildren()) {
            sb.append(sb.length() == 0 ? "" : " ").append(rack.getName()).append("{");
            List<OutputNode> nodes = rack.getChildren();
            for (int i = 0; i < nodes.size(); i++) {
                sb.append(i == 0 ? "" : ", ").append(nodes.get(i).getName()).append("=").append(nodes.get(i).getValue());
            }
            sb.append("}");
        }
        return sb.toString();
    }

    @Test
    public void statusShowsEachRacksNodesAndTheirHealth() throws Exception {
        answer(CLDB, LIST, NODES);
        // The health view gives HEALTHY as 0, MAINTENANCE_FILESERVER as 3 and
        // CRITICAL_NO_HEARTBEAT as 4; n4 and n5 have no rack and are left out.
        Assert.assertEquals("/data/rack1{n1=0, n3=3} /data/rack2{n2=4}", racks(run("node", "heatmap")));
        // hostname, rack and health columns; the next page starts after the 5 servers and is empty
        List<String> r = standIn.requests();
        Assert.assertTrue(r.toString(), r.get(r.size() - 2).endsWith("FileServerListRequest { creds { uid: 0 gids: 0 userName: \"root\" }"
                + " allNodes: true columns: 28 columnsAdd: \"\\034\" limiter { start: 0 limit: 100 } }"));
        // The first page returned five servers, so the next page starts at 5; it comes back empty
        // and ends the listing.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("limiter { start: 5 limit: 100 } }"));

        // An unknown view is thrown as CLIProcessingException instead of being reported as an
        // output error.
        try {
            run("node", "heatmap", "-view", "bogus");
            Assert.fail();
        } catch (CLIProcessingException e) {
            Assert.assertEquals("Invalid view: bogus", e.getMessage());
        }
    }

    @Test
    public void utilisationViewsArePercentsOrMinusOneWithoutStats() throws Exception {
        answer(CLDB, LIST, NODES);
        // cpu is 100 minus cpuIdle: 100 - 70 = 30. Nodes without hbStats show -1.
        Assert.assertEquals("/data/rack1{n1=30, n3=-1} /data/rack2{n2=-1}", racks(run("node", "heatmap", "-view", "cpu")));
        // View names are matched in any case; memory is 2 of 3 MB, which is 66 after the fraction
        // is dropped.
        Assert.assertEquals("/data/rack1{n1=66, n3=-1} /data/rack2{n2=-1}", racks(run("node", "heatmap", "-view", "Memory")));
        // Disk space is 30 of 120 MB used, which is 25.
        Assert.assertEquals("/data/rack1{n1=25, n3=-1} /data/rack2{n2=-1}", racks(run("node", "heatmap", "-view", "diskspace")));
    }

    @Test
    public void alarmViewsShowTheAlarmsStateAndDiskFailureTheCount() throws Exception {
        answer(CLDB, LIST, NODES);
        // Alarm views show 1 for an alarm in state true and 0 for one in state false or missing;
        // the view name is lower case and still matches.
        Assert.assertEquals("/data/rack1{n1=1, n3=0} /data/rack2{n2=0}",
                racks(run("node", "heatmap", "-view", "node_alarm_time_skew")));
        // The disk failure view shows n1's faileddisks count of 2.
        Assert.assertEquals("/data/rack1{n1=2, n3=0} /data/rack2{n2=0}",
                racks(run("node", "heatmap", "-view", "NODE_ALARM_DISK_FAILURE")));
        // a pluggable alarm by its name: its id is asked for as a column
        Assert.assertEquals("/data/rack1{n1=1, n3=0} /data/rack2{n2=0}",
                racks(run("node", "heatmap", "-view", "NODE_ALARM_PLUGGED", "-filter", "[hn==n1]")));
        List<String> r = standIn.requests();
        // The list request is the second-to-last request, because the empty page request follows
        // it.
        String first = r.get(r.size() - 2);
        // [hn==n1] is sent as fieldId 2 with the string n1.
        Assert.assertTrue(first, first.contains(" filter { fieldId: 2 fieldOp: EqualTo fieldVal { valString: \"n1\" } filterOp: AND }"));
        Assert.assertTrue(first, first.contains(" columnsAdd: \"\\034\\000\\000\\000\\000\\000\\000\\000\\000\\000\\000\\000"
                + "\\000\\000\\000\\000\\000\\000\\000\\000\\000\\000\\000\\000\\000\\001\" "));
    }

    @Test
    public void aRackSpreadOverPagesIsOneRack() throws Exception {
        StringBuilder sb = new StringBuilder();
        // 101 servers all in different racks, each /r/h<i> with its own last segment.
        for (int i = 0; i < 101; i++) {
            sb.append("info { address { hostname: \"h").append(i).append("\" } networkLocation: \"/r/h").append(i).append("\" }\n");
        }
        answer(CLDB, LIST, sb.toString());
        CommandOutput out = run("node", "heatmap");
        // All 101 nodes land in one rack, named by the location without its last segment, even
        // though they came across two pages.
        Assert.assertEquals(1, out.getOutput().getOutputNodes().get(0).getChildren().size());
        Assert.assertEquals(101, out.getOutput().getOutputNodes().get(0).getChildren().get(0).getChildren().size());
        List<String> r = standIn.requests();
        // The first page is full at 100, so the next starts at 100; it brings one server, and the
        // empty page after it starts at 101.
        Assert.assertTrue(r.get(r.size() - 2).endsWith("limiter { start: 100 limit: 100 } }"));
        Assert.assertTrue(r.get(r.size() - 1).endsWith("limiter { start: 101 limit: 100 } }"));
    }

    @Test
    public void aFailedListIsReportedByItsErrno() throws Exception {
        answer(CLDB, LIST, "status: 2\n");
        // List status 2 is shown as its errno text.
        Assert.assertEquals("No such file or directory", onlyError(run("node", "heatmap")).getErrorDescription());
    }
}
