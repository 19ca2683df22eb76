/*
 * Tests the node metrics and node show commands. Class setup writes one hourly metrics file for
 * node n1 and gives node n2 an empty metrics folder. The file holds a leading int, then records
 * that are each a length-prefixed CombineMessageRequest holding timed NodeMetric samples. The
 * metrics tests run the command over the hour that starts at T0 and flatten the output with rows
 * into maps of name to value, then check row counts, values, column order and error texts. The
 * show tests register a HOSTSTATS reply to the execute-command procedure, then check the request
 * text and how each stdout line is split into labelled columns.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.CombineMessageRequest;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.Metric;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.MetricProcId;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.NodeMetric;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.Pair;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.TimedMetric;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/** node metrics, which reads the nodes' hourly metrics files, and node show, which asks a node. */
public class NodeMetricsCommandTest extends StandInTestBase {

    private static final int HOSTSTATS = MapRProgramId.HoststatsProgramId.getNumber();
    private static final int EXECUTE = MetricProcId.ExecuteCommandProc.getNumber();
    /**
     * T0 is the first sample's epoch milliseconds; START and END bound exactly one hour (3600000
     * ms), so every sample written below, the last at T0+90s, falls inside the range.
     */
    private static final long T0 = 1700000000000L;
    private static final String START = String.valueOf(T0);
    private static final String END = String.valueOf(T0 + 3600000L);

    @BeforeClass
    public static void metricsFile() throws Exception {
        // The values here are what the first-row assertions read back: CPUIDLE 90, MEMORYUSED
        // 2048, HOSTID 77, and a CPUS entry whose idle is 7.
        NodeMetric sample = NodeMetric.newBuilder().setMetricAttrs(1).setCpuIdle(90).setMemoryUsed(2048)
                .addCpuMetrics(NodeMetric.CpuMetrics.newBuilder().setCpuName("cpu0").setCpuIdle(7))
                .setFinalMetric(NodeMetric.FinalMetric.newBuilder().setHostid(77)).build();
        // This sample carries only EventMetric data: a CPU count of 8 and one running service,
        // fileserver, with value 1. With -events true it is the single row, and the service name
        // becomes a column.
        NodeMetric event = NodeMetric.newBuilder().setMetricAttrs(1).setEventMetric(NodeMetric.EventMetric.newBuilder()
                .setCpuCount(8).addRunningService(Pair.newBuilder().setName("fileserver").setValue(1))).build();
        // the file of T0's hour, named in this machine's time zone as the reader names it
        String name = "clustermetrics." + DateTimeFormatter.ofPattern("yyyy-MM-dd.HH:00:00")
                .format(Instant.ofEpochMilli(T0).atZone(ZoneId.systemDefault()));
        Path file = home.resolve("fs/var/mapr/local/n1/metrics/" + name);
        Files.createDirectories(file.getParent());
        // n2 gets a metrics folder with no files; the error test relies on it giving neither rows
        // nor an error.
        Files.createDirectories(home.resolve("fs/var/mapr/local/n2/metrics"));
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file.toFile()))) {
            // The leading int is written once, before any length-prefixed record.
            out.writeInt(0);
            // Two records with two samples each: T0 and T0+30s (cpu idle 50) in the first, then
            // T0+45s and the event at T0+90s in the second. That gives the four rows the first
            // test counts, and the interval test needs samples on both sides of a record boundary.
            record(out, timed(T0, sample), timed(T0 + 30000, sample.toBuilder().setCpuIdle(50).build()));
            record(out, timed(T0 + 45000, sample), timed(T0 + 90000, event));
        }
    }

    /**
     * Each TimedMetric wraps exactly one NodeMetric, so every timestamp yields one row.
     */
    private static TimedMetric timed(long timestamp, NodeMetric m) {
        return TimedMetric.newBuilder().setTimestamp(timestamp).addMetric(Metric.newBuilder().setNodeMetric(m)).build();
    }

    /**
     * Frames one record as a 4-byte big-endian length from DataOutputStream.writeInt, followed by
     * that many serialized bytes.
     */
    private static void record(DataOutputStream out, TimedMetric... metrics) throws Exception {
        byte[] bytes = CombineMessageRequest.newBuilder().addAllTimedMetric(List.of(metrics)).build().toByteArray();
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    /** Each row's values by name. */
    private static List<Map<String, Object>> rows(CommandOutput out) {
        // Fails at once if the command reported any error, and puts the error list in the message.
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (OutputNode row : out.getOutput().getOutputNodes()) {
            // LinkedHashMap keeps the children in output order, which the column-order assertions
            // compare against.
            Map<String, Object> values = new LinkedHashMap<String, Object>();
            for (OutputNode child : row.getChildren()) {
                // A nested child such as CPUS has no scalar value, so its JSON text is stored
                // instead; that is why the CPUS check searches for "CPUIDLE":7 in a string.
                values.put(child.getName(), child.getValue() != null ? child.getValue() : child.toJSONString());
            }
            rows.add(values);
        }
        return rows;
    }

    @Test
    public void metricsListsEverySampleWithItsValues() throws Exception {
        // With no interval, each sample in the range gives one row in file order, so row 0 is the
        // T0 sample and row 3 is the event at T0+90s.
        List<Map<String, Object>> rows = rows(run("node", "metrics", "-nodes", "n1", "-start", START, "-end", END));
        Assert.assertEquals(4, rows.size());
        Map<String, Object> first = rows.get(0);
        Assert.assertEquals("n1", first.get("NODE"));
        Assert.assertEquals(T0, ((Number) first.get("TIMESTAMP")).longValue());
        Assert.assertEquals(90L, ((Number) first.get("CPUIDLE")).longValue());
        Assert.assertEquals(2048L, ((Number) first.get("MEMORYUSED")).longValue());
        Assert.assertEquals(77L, ((Number) first.get("HOSTID")).longValue());
        Assert.assertTrue(String.valueOf(first.get("CPUS")), String.valueOf(first.get("CPUS")).contains("\"CPUIDLE\":7"));
        Assert.assertEquals(50L, ((Number) rows.get(1).get("CPUIDLE")).longValue());
        Assert.assertEquals(T0 + 90000, ((Number) rows.get(3).get("TIMESTAMP")).longValue());
    }

    @Test
    public void intervalThinsAcrossRecordsColumnsFilterAndEventsShowEventsOnly() throws Exception {
        List<Map<String, Object>> rows = rows(run("node", "metrics", "-nodes", "n1", "-start", START, "-end", END,
                "-interval", "60", "-columns", "cpuidle,CPUS"));
        // T0+30s and T0+45s (next record) lie within a minute of T0
        Assert.assertEquals(2, rows.size());
        // Trace for a 60 second interval: T0 is kept, T0+30s and T0+45s are dropped, and T0+90s is
        // kept because it is 90 s after the last kept row.
        Assert.assertEquals(T0 + 90000, ((Number) rows.get(1).get("TIMESTAMP")).longValue());
        // The requested columns "cpuidle,CPUS" come out upper-cased after the fixed NODE,
        // TIMESTAMPSTR and TIMESTAMP. CPUS precedes CPUIDLE whatever order was asked for.
        Assert.assertEquals(List.of("NODE", "TIMESTAMPSTR", "TIMESTAMP", "CPUS", "CPUIDLE"),
                new ArrayList<String>(rows.get(0).keySet()));

        rows = rows(run("node", "metrics", "-nodes", "n1", "-start", START, "-end", END, "-events", "true"));
        Assert.assertEquals(1, rows.size());
        Assert.assertEquals(8, ((Number) rows.get(0).get("CPUCOUNT")).intValue());
        Assert.assertEquals(1, ((Number) rows.get(0).get("fileserver")).intValue());
    }

    @Test
    public void metricsRefusesBadTimesAndNamesAndGoesOnWithTheOtherNodes() throws Exception {
        // Start and end are passed swapped.
        Assert.assertEquals("End time should be greater than Start time",
                onlyError(run("node", "metrics", "-nodes", "n1", "-start", END, "-end", START)).getErrorDescription());
        // An interval of 5 is below the stated 10 second minimum.
        Assert.assertEquals("Interval should be atleast 10 seconds", onlyError(run("node", "metrics", "-nodes", "n1",
                "-start", START, "-end", END, "-interval", "5")).getErrorDescription());
        Assert.assertEquals("Start time cannot be before Unix epoch (1/1/70)", onlyError(run("node", "metrics",
                "-nodes", "n1", "-start", "0", "-end", END)).getErrorDescription());
        // An unknown cluster name yields error code 133 rather than any rows.
        Assert.assertEquals(133, onlyError(run("node", "metrics", "-nodes", "n1", "-start", START, "-end", END,
                "-cluster", "no.such.cluster")).getErrorCode());

        // A path-like name, a node with no folder, a node with an empty folder and a valid node.
        // The errors come in input order, and n1 still contributes its four rows, so one bad name
        // does not stop the rest.
        CommandOutput out = run("node", "metrics", "-nodes", "../n1", "n9", "n2", "n1", "-start", START, "-end", END);
        List<OutputError> errors = out.getOutput().getOutputErrors();
        Assert.assertEquals(2, errors.size());
        Assert.assertEquals("Invalid node name: ../n1", errors.get(0).getErrorDescription());
        // The missing node n9 gets code 2, and its text ends with the node name.
        Assert.assertEquals(2, errors.get(1).getErrorCode());
        Assert.assertTrue(errors.get(1).getErrorDescription(), errors.get(1).getErrorDescription().endsWith("node: n9"));
        // n2 has a metrics folder without files: nothing, and no error
        Assert.assertEquals(4, out.getOutput().getOutputNodes().size());
    }

    @Test
    public void showAsksTheNodeAndLabelsTheColumnsOfItsLines() throws Exception {
        // Status 0 with three stdout lines. The whitespace-only middle line produces no row, so
        // two rows are expected.
        answer(HOSTSTATS, EXECUTE, "status: 0"
                + " stdoutLines: \"12.5 4242 3.0 mapr 1024 2048 19 S /opt/mapr/server/mfs\""
                + " stdoutLines: \"  \" stdoutLines: \"2.0 77 0.1 root 10 20 0 R java -jar x\"");
        CommandOutput out = run("node", "show", "-node", "127.0.0.1", "-numberofprocesses", "2");
        // The request is matched as text; creds content varies, so it is matched with .*, and the
        // process count 2 is sent as a string argument.
        Assert.assertTrue(lastRequest(), lastRequest().matches("program=" + HOSTSTATS + " proc=" + EXECUTE
                + " ExecuteCommandRequest \\{ commandId: PROCESS_MEMORY_LIST args: \"2\" creds \\{.*\\} \\}"));
        List<Map<String, Object>> rows = rows(out);
        Assert.assertEquals(2, rows.size());
        // The nine whitespace-separated fields map in order onto the long column names.
        Assert.assertEquals("{memory=12.5, processid=4242, cpu=3.0, user=mapr, realmemoryusage=1024, "
                + "virtualmemoryusage=2048, priority=19, processstatuscode=S, command=/opt/mapr/server/mfs}",
                rows.get(0).toString());
        // Only the first word of "java -jar x" lands in command; the trailing words are not kept.
        Assert.assertEquals("java", rows.get(1).get("command"));

        // TERSE switches to short column names. Without -numberofprocesses, the request asks for
        // 10 processes.
        rows = rows(run("node", "show", "-node", "127.0.0.1", "-output", "TERSE"));
        Assert.assertTrue(lastRequest(), lastRequest().contains("args: \"10\""));
        Assert.assertEquals(List.of("mem", "pid", "cpu", "euser", "sz", "rss", "pri", "s", "cmd"),
                new ArrayList<String>(rows.get(0).keySet()));
    }

    @Test
    public void showTurnsAFailureOnTheNodeIntoAnUnreachableHost() throws Exception {
        // A nonzero status from the node is reported as error 10003 with the unreachable-host
        // text, not with the node's own errorMsg.
        answer(HOSTSTATS, EXECUTE, "status: 5 errorMsg: \"ps failed\"");
        OutputError e = onlyError(run("node", "show", "-node", "127.0.0.1"));
        Assert.assertEquals(10003, e.getErrorCode());
        Assert.assertEquals("Error trying to reach host \"127.0.0.1\". Check if hostname is valid and up",
                e.getErrorDescription());
        // Without -node, the command reports the missing parameter by name.
        Assert.assertEquals("Required parameter missing: node", onlyError(run("node", "show")).getErrorDescription());
    }
}
