/*
 * Drives each volume tier command through run() and checks both the CLDB requests it records and
 * the output it produces. volume() queues a lookup reply for volume 77, named v1, and the tests
 * then queue the reply for the tier procedure they exercise. Requests are matched as text by their
 * "program=N proc=M" prefix. sent() counts only the requests made after a saved index, so a test
 * can prove that a rejected command sent no job. A reply queued later for the same procedure
 * replaces the earlier one, which lets one test see a failure and then a success.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Test;

/**
 * volume offload, recall, compact, tierjobstatus, tierstats, tierjobabort and tierjobterminate
 * against the server stand-in.
 */
public class VolumeTierCommandsTest extends StandInTestBase {

    /**
     * Program and procedure numbers come from the protobuf enums, so the expected request prefixes
     * follow any renumbering.
     */
    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int LOOKUP = CLDBProg.VolumeLookupProc.getNumber();
    private static final int UPDATE = CLDBProg.VolumeUpdateProc.getNumber();
    private static final int START = CLDBProg.StartVolumeTierOpProc.getNumber();
    private static final int STATUS = CLDBProg.GetTierJobStatusProc.getNumber();
    private static final int STATS = CLDBProg.GetVolumeTierStatsProc.getNumber();
    /**
     * Spliced into volProperties by volume(), this makes v1 an inline EC volume, which the force
     * and abortforever options require.
     */
    private static final String INLINE_EC = "tierProps { ecVolProps { inlineEc: true } }";

    /**
     * Every tier command first looks the volume up by name; the lookup reply always carries id 77,
     * and the extra properties text decides which options the command accepts.
     */
    private static void volume(String properties) throws Exception {
        answer(CLDB, LOOKUP, "status: 0 volInfo { volumeId: 77 volProperties { volumeName: \"v1\" volumeId: 77 "
                + properties + " } }");
    }

    /**
     * The creds block varies from run to run, so checks match only this prefix up to the uid and
     * the fields after creds.
     */
    private static final String TIER_REQUEST =
            "program=" + CLDB + " proc=" + START + " StartVolumeTierOpRequest { volumeId: 77 creds { uid: ";

    /**
     * The trailing space in the filter keeps proc 1 from also matching proc 12. A from index taken
     * before the runs limits the list to requests those runs sent.
     */
    private static List<String> sent(int proc, int from) {
        return standIn.requests().subList(from, standIn.requests().size()).stream()
                .filter(r -> r.startsWith("program=" + CLDB + " proc=" + proc + " ")).collect(Collectors.toList());
    }

    /**
     * The suffix "} " + fields + " }" requires the op fields to follow the creds block directly
     * and to end the request.
     */
    private static void assertStarted(CommandOutput out, String message, String fields) {
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        Assert.assertEquals(message, out.getOutput().getMessages().get(0));
        Assert.assertTrue(lastRequest(), lastRequest().startsWith(TIER_REQUEST));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("} " + fields + " }"));
    }

    @Test
    public void offloadStartsAJobNowWithTheGivenFlags() throws Exception {
        // Only ignorerule and scanopten are given; triggerNow comes out true, the batch fields are
        // 0 and force is false.
        volume("");
        answer(CLDB, START, "status: 0");
        assertStarted(run("volume", "offload", "-name", "v1", "-ignorerule", "true", "-scanopten", "false"),
                "Successfully started offload.", "op: OFFLOAD ignoreRule: true ignoreRecallExpiry: false triggerNow: true"
                + " scanOptEn: false batchStartCid: 0 batchSize: 0 force: false");
    }

    @Test
    public void recallIgnoresRuleAndExpiry() throws Exception {
        volume("");
        answer(CLDB, START, "status: 0");
        // Recall is given no flags, yet it sends both ignoreRule and ignoreRecallExpiry as true.
        assertStarted(run("volume", "recall", "-name", "v1"), "Successfully started recall.",
                "op: RECALL ignoreRule: true ignoreRecallExpiry: true triggerNow: true scanOptEn: false"
                + " batchStartCid: 0 batchSize: 0 force: false");
        // The error code and errMsg of the reply are passed through unchanged into the output
        // error.
        answer(CLDB, START, "status: 16 errMsg: \"gateway busy\"");
        OutputError e = onlyError(run("volume", "recall", "-name", "v1"));
        Assert.assertEquals(16, e.getErrorCode());
        Assert.assertEquals("gateway busy", e.getErrorDescription());
    }

    @Test
    public void compactSendsTheBatch() throws Exception {
        // Force is accepted only because the volume is inline EC. Compaction sends scanOptEn true
        // without being asked.
        volume(INLINE_EC);
        answer(CLDB, START, "status: 0");
        assertStarted(run("volume", "compact", "-name", "v1", "-batchstartcid", "10", "-batchsize", "5", "-force", "true"),
                "Successfully started compaction.", "op: COMPACTION ignoreRule: true ignoreRecallExpiry: false"
                + " triggerNow: true scanOptEn: true batchStartCid: 10 batchSize: 5 force: true");
    }

    @Test
    public void batchAndForceMistakesSendNoJob() throws Exception {
        volume("");
        // Taken before the failing runs, so the final check sees only the START requests those
        // runs sent.
        int from = standIn.requests().size();
        // Each case is rejected before any job is sent: a batch size without a start cid, a
        // negative start cid, force on a volume that is not inline EC, and abortforever on one
        // either.
        Assert.assertEquals("Batch startCid or batch size must be specified together",
                onlyError(run("volume", "compact", "-name", "v1", "-batchsize", "5")).getErrorDescription());
        Assert.assertEquals("Batch startCid or batch size cannot be negative",
                onlyError(run("volume", "compact", "-name", "v1", "-batchstartcid", "-1", "-batchsize", "5")).getErrorDescription());
        Assert.assertEquals("force option only supported with inline ec volumes",
                onlyError(run("volume", "offload", "-name", "v1", "-force", "true")).getErrorDescription());
        Assert.assertEquals("abortforever option only supported with inline ec volumes",
                onlyError(run("volume", "tierjobterminate", "-name", "v1", "-abortforever", "true")).getErrorDescription());
        // Lookup status 2 makes the command report the name it was given as a volume that does not
        // exist.
        answer(CLDB, LOOKUP, "status: 2");
        Assert.assertEquals("Volume nov does not exist in cluster",
                onlyError(run("volume", "recall", "-name", "nov")).getErrorDescription());
        Assert.assertTrue(sent(START, from).isEmpty());
    }

    /**
     * The timeout bounds the test if the command never sends its second request.
     */
    @Test(timeout = 120000)
    public void compactionWaitsForAPendingGateway() throws Exception {
        volume("");
        // The first START reply is status 11; the command is expected to send START again rather
        // than fail.
        answer(CLDB, START, "status: 11");
        int from = standIn.requests().size();
        // Polls every 50 ms until the first START request arrives, then swaps the reply to status
        // 0 so that the repeated request succeeds. A checked exception is wrapped because a
        // Runnable cannot throw one.
        Thread ready = new Thread(() -> {
            try {
                while (sent(START, from).isEmpty()) {
                    Thread.sleep(50);
                }
                answer(CLDB, START, "status: 0");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        ready.start();
        CommandOutput out = run("volume", "compact", "-name", "v1");
        Assert.assertEquals("Successfully started compaction.", out.getOutput().getMessages().get(0));
        // Exactly two START requests: the one answered 11 and the one that succeeded.
        Assert.assertEquals(2, sent(START, from).size());
    }

    @Test
    public void tierjobstatusShowsTheJobsTheFlagsAskFor() throws Exception {
        // isTierOffloadEnable is required; without it the command sends no status request, as the
        // next test shows.
        volume("isTierOffloadEnable: true");
        answer(CLDB, STATUS, "status: 0 volTierStats { jobProgressInPercentage: 42 }"
                + " oTask { state: OFFLOAD_START op: RECALL ips { host: 167772161 port: 5660 } }"
                + " intOTask { state: OFFLOAD_END }"
                + " cTask { state: COMPACTION_FAIL status: 11 nRetry: 3 }");
        String text = run("volume", "tierjobstatus", "-name", "v1").getOutput().getOutputNodes().get(0).toJSONString();
        // By default only the oTask is shown, keyed by its op: OFFLOAD_START reads "Running", the
        // 42 from volTierStats reads "42%", and host with port reads as an address:port gateway.
        Assert.assertEquals("{\"recall\":{\"state\":\"Running\",\"progress\":\"42%\",\"gateway\":\"10.0.0.1:5660\"}}", text);
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + STATUS
                + " GetTierJobStatusRequest { volId: 77 creds {"));
        // Verbose and internal add the intOTask as offloadInt and the cTask as compaction.
        // OFFLOAD_END reads "Success" and COMPACTION_FAIL with nRetry 3 reads "FailureRetry,
        // RetryCount: 3"; a task without ips shows "Unknown IP".
        text = run("volume", "tierjobstatus", "-name", "v1", "-verbose", "true", "-internal", "true")
                .getOutput().getOutputNodes().get(0).toJSONString();
        Assert.assertTrue(text, text.contains("\"offloadInt\":{\"state\":\"Success\",\"gateway\":\"Unknown IP\"}"));
        Assert.assertTrue(text, text.contains("\"compaction\":{\"state\":\"FailureRetry, RetryCount: 3\",\"gateway\":\"Unknown IP\"}"));
    }

    @Test
    public void tierjobstatusNeedsOffloadEnabledAndAJob() throws Exception {
        volume("");
        int from = standIn.requests().size();
        Assert.assertEquals("tier offload not enabled for given volume",
                onlyError(run("volume", "tierjobstatus", "-name", "v1")).getErrorDescription());
        Assert.assertTrue(sent(STATUS, from).isEmpty());
        volume("isTierOffloadEnable: true");
        // Status 2 from the status procedure is reported as no active jobs rather than as a raw
        // error.
        answer(CLDB, STATUS, "status: 2");
        Assert.assertEquals("No active jobs for given volume",
                onlyError(run("volume", "tierjobstatus", "-name", "v1")).getErrorDescription());
    }

    @Test
    public void tierstatsShowsSizesInMB() throws Exception {
        volume("");
        // Sizes are bytes divided by 1048576: 1572864 gives 1.5 MB and 524288 gives ".5 MB",
        // without a leading zero.
        answer(CLDB, STATS, "status: 0 tierStats { tierDataSize: 1572864 garbageTierDataSize: 524288 recallAvgThroughput: 0 }");
        Assert.assertEquals("{\"totalTierDataSize\":\"1.5 MB\",\"totalTierReclaimableSize\":\".5 MB\",\"recallThroughput\":\"0 MB/s\"}",
                run("volume", "tierstats", "-name", "v1").getOutput().getOutputNodes().get(0).toJSONString());
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + STATS
                + " GetVolumeTierStatsRequest { volId: 77 creds {"));
    }

    @Test
    public void tierjobabortSendsOnlyTheAbort() throws Exception {
        volume("");
        answer(CLDB, START, "status: 0");
        int from = standIn.requests().size();
        CommandOutput out = run("volume", "tierjobabort", "-name", "v1");
        Assert.assertEquals("Successfully started to terminate.", out.getOutput().getMessages().get(0));
        // The second lookup is by id: the request ends with volumeId 77 and not with a name.
        Assert.assertTrue(sent(LOOKUP, from).get(1), sent(LOOKUP, from).get(1).endsWith("} volumeId: 77 }"));
        // Abort sends only abort: true after creds, with none of the op fields the other commands
        // send.
        Assert.assertTrue(lastRequest(), lastRequest().matches(".*StartVolumeTierOpRequest \\{ volumeId: 77 creds \\{.*\\} abort: true \\}"));
    }

    @Test
    public void tierjobterminateOfAnInlineEcVolumeDisablesInlineOffloadFirst() throws Exception {
        // The volume is inline EC, so terminate must send a volume update that disables inline
        // offload before it sends the abort.
        volume(INLINE_EC);
        answer(CLDB, UPDATE, "status: 0");
        answer(CLDB, START, "status: 0");
        int from = standIn.requests().size();
        CommandOutput out = run("volume", "tierjobterminate", "-name", "v1", "-abortforever", "true");
        Assert.assertEquals("Successfully started to terminate.", out.getOutput().getMessages().get(0));
        Assert.assertTrue(sent(UPDATE, from).get(0), sent(UPDATE, from).get(0).contains(
                "VolumeUpdateRequest { volProperties { volumeName: \"v1\" inlineECOffloadDisabled: true }"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("abort: true }"));
        from = standIn.requests().size();
        // On an inline EC volume, terminate without -abortforever is refused.
        Assert.assertEquals("for inline ec volume normal abort is not supported, use option -abortforever true",
                onlyError(run("volume", "tierjobterminate", "-name", "v1")).getErrorDescription());
        // A failing update, status 13, stops the command before the abort; the check that follows
        // confirms that no START was sent.
        answer(CLDB, UPDATE, "status: 13");
        Assert.assertEquals("failed to disable inline offload before triggering abort",
                onlyError(run("volume", "tierjobterminate", "-name", "v1", "-abortforever", "true")).getErrorDescription());
        Assert.assertTrue(sent(START, from).isEmpty());
    }
}
