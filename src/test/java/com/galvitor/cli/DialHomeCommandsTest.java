/*
 * Runs the dialhome subcommands metrics, enable, status, ackdial and lastdialed through run().
 * Before each run, answer() primes the reply for a program and procedure. The test then checks the
 * output value, the errors, and the request text that lastRequest() returns. The metrics tests
 * also write a day's metrics file under home's fs tree and unpack the command's MetricsData value
 * to compare it byte for byte. Priming STATUS again between runs changes what the next run sees,
 * which lets one test walk the disabled, enabled and unknown cases.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.Inflater;

import org.junit.Assert;
import org.junit.Test;

/** The dialhome commands against the server stand-in and the file system stand-in. */
public class DialHomeCommandsTest extends StandInTestBase {

    /**
     * Program and procedure numbers, used both to prime answers and to build the expected prefix
     * of the logged request.
     */
    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int STATUS = CLDBProg.DialHomeStatusRequestProc.getNumber();

    /**
     * Fails with the error list as its message if any error was reported, then returns the first
     * child of the first output node, where these single-value commands put their result.
     */
    private static OutputNode onlyValue(CommandOutput out) {
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        return out.getOutput().getOutputNodes().get(0).getChildren().get(0);
    }

    @Test
    public void metricsSendsTheDaysFileCompressed() throws Exception {
        answer(CLDB, STATUS, "status: 0 dialHomeStatus: ENABLED");
        // 303 bytes are a three-byte header and 300 'a' bytes: 0xac 0x02 is the varint 44 + 2*128
        // = 300, so the file parses as one complete length-delimited field.
        byte[] day = new byte[303];
        Arrays.fill(day, (byte) 'a');
        day[0] = 0x0a; // field 1, 300 bytes long
        day[1] = (byte) 0xac;
        day[2] = 0x02;
        // The command finds the day's file by its name in this folder, so the name must match the
        // day that the -forDay value below falls in.
        Path file = home.resolve("fs/var/mapr/dialhome/metrics/2023-11-14");
        Files.createDirectories(file.getParent());
        Files.write(file, day);

        OutputNode metrics = onlyValue(run("dialhome", "metrics", "-forDay", "1699990000000"));
        // The status procedure is asked first, with creds, before any metrics are sent back.
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + STATUS
                + " DialHomeStatusRequest { creds {"));
        MetricsProto.MetricsData data = MetricsProto.MetricsData.parseFrom((byte[]) metrics.getValue());
        // rawDayMetricsSize carries the uncompressed length, so the buffer can be sized exactly
        // and inflate must fill all 303 bytes.
        Assert.assertEquals(day.length, data.getRawDayMetricsSize());
        Inflater inflater = new Inflater();
        inflater.setInput(data.getCompressedDayMetrics().toByteArray());
        byte[] raw = new byte[data.getRawDayMetricsSize()];
        Assert.assertEquals(day.length, inflater.inflate(raw));
        Assert.assertArrayEquals(day, raw);
    }

    @Test
    public void metricsSendsASmallDayWhole() throws Exception {
        answer(CLDB, STATUS, "status: 0 dialHomeStatus: ENABLED");
        byte[] day = {0x0a, 0x03, 'x', 'y', 'z'}; // deflates to more bytes than it has
        Path file = home.resolve("fs/var/mapr/dialhome/metrics/2023-11-15");
        Files.createDirectories(file.getParent());
        Files.write(file, day);

        OutputNode metrics = onlyValue(run("dialhome", "metrics", "-forDay", "1700076400000"));
        // Even when deflating would not shrink the data, the field still holds a deflate stream:
        // inflating must give back the five bytes and reach the end of the stream.
        Inflater inflater = new Inflater();
        inflater.setInput(MetricsProto.MetricsData.parseFrom((byte[]) metrics.getValue()).getCompressedDayMetrics().toByteArray());
        byte[] raw = new byte[day.length];
        Assert.assertEquals(day.length, inflater.inflate(raw));
        Assert.assertTrue(inflater.finished());
        Assert.assertArrayEquals(day, raw);
    }

    @Test
    public void metricsNeedDialHomeEnabledAndAFile() throws Exception {
        // Disabled, enabled with no file for the day, and a reply with no status field each give a
        // different error; the first two are checked by code, the last by its text.
        answer(CLDB, STATUS, "status: 0 dialHomeStatus: DISABLED");
        Assert.assertEquals(10013, onlyError(run("dialhome", "metrics", "-forDay", "1600000000000")).getErrorCode());
        answer(CLDB, STATUS, "status: 0 dialHomeStatus: ENABLED");
        Assert.assertEquals(10014, onlyError(run("dialhome", "metrics", "-forDay", "1600000000000")).getErrorCode());
        answer(CLDB, STATUS, "status: 0");
        Assert.assertEquals("Couldn't retrieve metrics as the dial home status could not be known",
                onlyError(run("dialhome", "metrics", "-forDay", "1600000000000")).getErrorDescription());
    }

    @Test
    public void enableShowsTheServersReason() throws Exception {
        // A nonzero status makes enable fail with failureReason quoted in the error, and -enable
        // false makes the message say disable.
        answer(CLDB, CLDBProg.DialHomeEnableRequestProc.getNumber(), "status: 1 failureReason: \"not now\"");
        OutputError e = onlyError(run("dialhome", "enable", "-enable", "false"));
        Assert.assertEquals("Request to disable failed. Reason: not now", e.getErrorDescription());
        Assert.assertTrue(lastRequest(), lastRequest().contains("DialHomeEnableRequest { enable: false creds {"));
    }

    @Test
    public void statusShowsEnabledAsANumber() throws Exception {
        answer(CLDB, STATUS, "status: 0 dialHomeStatus: DISABLED");
        // The status enum is shown as an int: DISABLED as 0, and below ENABLED as 1.
        Assert.assertEquals(0, onlyValue(run("dialhome", "status")).getValue());
        Assert.assertTrue(lastRequest(), lastRequest().contains(" proc=" + STATUS + " "));
        // With -cluster the client names another reply class; the answer's own line names its type.
        answer(CLDB, STATUS, "# reply: com.galvitor.fs.cldb.proto.CLDBProto.DialHomeStatusResponse\n"
                + "status: 0 dialHomeStatus: ENABLED");
        Assert.assertEquals(1, onlyValue(run("dialhome", "status", "-cluster", CLUSTER)).getValue());
    }

    @Test
    public void ackdialSendsThePastDayOnly() throws Exception {
        int ack = CLDBProg.DialHomeSuccessfulAckRequestProc.getNumber();
        answer(CLDB, ack, "status: 0");
        CommandOutput out = run("dialhome", "ackdial", "-forDay", "1699920000000");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + ack
                + " DialHomeSuccessfulAckRequest { forDay: 1699920000000 creds {"));
        // Counts the logged requests so the check at the end can show that neither rejected date
        // sent a request.
        int before = standIn.requests().size();
        // -forDay also takes a date string with a two-digit year; one in the future is refused,
        // and so is the millisecond value 0.
        Assert.assertEquals("Date cannot be in future",
                onlyError(run("dialhome", "ackdial", "-forDay", "01/01/40")).getErrorDescription());
        Assert.assertEquals("Date cannot be before unix epoch (1/1/70)",
                onlyError(run("dialhome", "ackdial", "-forDay", "0")).getErrorDescription());
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void lastdialedShowsTheDate() throws Exception {
        answer(CLDB, CLDBProg.DialHomeLastDialedRequestProc.getNumber(), "status: 0 lastDialedDate: 1699920000000");
        // lastDialedDate comes back as the long millisecond value, not as formatted text.
        Assert.assertEquals(1699920000000L, onlyValue(run("dialhome", "lastdialed")).getValue());
        Assert.assertTrue(lastRequest(), lastRequest().contains("DialHomeLastDialedRequest { creds {"));
    }
}
