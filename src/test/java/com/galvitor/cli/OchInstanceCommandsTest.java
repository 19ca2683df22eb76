package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/** The och-instance commands against the server stand-in. */
public class OchInstanceCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    /**
     * One enabled rule whose destination is dst1; add-buckets with destination x is refused
     * because the rule does not replicate there.
     */
    private static final String RULES = "{\"rules\":[{\"id\":\"r1\",\"status\":\"Enabled\",\"destination\":{\"bucket\":\"dst1\"}}]}";
    private static String ca;
    private static String rules;

    @BeforeClass
    public static void writeFiles() throws Exception {
        // Files.writeString returns the written path, and its string form is what -srcChainCA,
        // -dstChainCA and -rulesFile receive.
        ca = Files.writeString(home.resolve("ca.pem"),
                "-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----\n").toString();
        rules = Files.writeString(home.resolve("rules.json"), RULES).toString();
    }

    /** A Kafka listener with a DataFabric source: everything create needs, with more or other values. */
    private static CommandOutput create(String... more) throws Exception {
        // The base arguments make a Kafka-listener copier with non-AWS source and destination
        // clients, which is enough for create to succeed.
        List<String> args = new ArrayList<>(Arrays.asList("och-instance", "create", "-name", "c1",
                "-isSQSListener", "false", "-srcIsAWS", "false", "-kafkaTopics", "/s/stream:topic",
                "-srcAccessKey", "sa", "-srcSecretKey", "ss", "-srcEndpoint", "https://src:9000", "-srcChainCA", ca,
                "-dstAccessKey", "da", "-dstSecretKey", "ds", "-dstEndpoint", "https://dst:9000", "-dstChainCA", ca));
        for (int i = 0; i < more.length; i += 2) {
            int at = args.indexOf(more[i]);
            if (at < 0) {
                args.addAll(Arrays.asList(more[i], more[i + 1]));
            } else {
                args.set(at + 1, more[i + 1]);
            }
        }
        return run(args.toArray(new String[0]));
    }

    private static String node(CommandOutput out, int i) {
        return out.getOutput().getOutputNodes().get(i).toJSONString();
    }

    /**
     * Asserts that the output holds a single error and returns only its description.
     */
    private static String error(CommandOutput out) {
        return onlyError(out).getErrorDescription();
    }

    @Test
    public void createSendsTheWholeCopierAndItsRules() throws Exception {
        answer(CLDB, CLDBProg.CreateOchCopierProc.getNumber(), "status: 0");
        // bucketMap entries are comma-separated src:dst, with an optional third part naming a
        // rules file whose contents are inlined as rulesJson.
        CommandOutput out = create("-node", "n1", "-sticky", "true", "-bucketMap", "src1:dst1:" + rules + ",src2:dst2");
        Assert.assertEquals("{\"name\":\"c1\",\"assignedNode\":\"n1\",\"message\":"
                + "\"Successfully created och-instance 'c1' on node 'n1'\"}", node(out, 0));
        String req = lastRequest();
        // -sticky true becomes OCH_PLACEMENT_STICKY. The chain CA is sent as the file path, with
        // isContentInline false.
        Assert.assertTrue(req, req.contains("CreateOchCopierRequest { conf { name: \"c1\" node: \"n1\" placementPolicy:"
                + " OCH_PLACEMENT_STICKY isSQSListener: false kafkaConfig { topics: \"/s/stream:topic\" } sourceClient {"
                + " isAWS: false dfConfig { accessKey: \"sa\" secretKey: \"ss\" endpoint: \"https://src:9000\" chainCA: \""
                + ca + "\" isContentInline: false } } destClient { dfConfig { accessKey: \"da\""));
        Assert.assertTrue(req, req.contains("bucketMap { sourceBucket: \"src1\" destBucket: \"dst1\" rulesJson: \""
                + RULES.replace("\"", "\\\"") + "\" } bucketMap { sourceBucket: \"src2\" destBucket: \"dst2\" } }"));
    }

    @Test
    public void createRefusesMismatchedOrIncompleteSettingsBeforeAsking() throws Exception {
        int before = standIn.requests().size();
        // These two runs bypass create, so only the listener settings are checked before anything
        // else.
        Assert.assertEquals("-isSQSListener and -srcIsAWS must both be true or both be false",
                error(run("och-instance", "create", "-name", "c1", "-isSQSListener", "true", "-srcIsAWS", "false")));
        Assert.assertEquals("missing required parameters for -isSQSListener true: [-sqsQueueUrl, -sqsAwsRegion]",
                error(run("och-instance", "create", "-name", "c1", "-isSQSListener", "true", "-srcIsAWS", "true")));
        Assert.assertEquals("-sticky requires -node", error(create("-sticky", "true")));
        // 1024 is outside the range accepted for -multipartSize.
        Assert.assertTrue(error(create("-multipartSize", "1024")).startsWith("-multipartSize 1024 is outside"));
        Assert.assertEquals("-bucketMap lists source bucket 'a' more than once", error(create("-bucketMap", "a:x,a:y")));
        Assert.assertTrue(error(create("-bucketMap", "s:s", "-dstEndpoint", "https://SRC:9000/"))
                .contains("replicates a bucket onto itself"));
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void updateSendsOnlyWhatWasGiven() throws Exception {
        answer(CLDB, CLDBProg.UpdateOchCopierProc.getNumber(), "status: 0");
        // Only the given fields appear in the request: the destination endpoint and the audit
        // flag, and nothing from create's defaults.
        CommandOutput out = run("och-instance", "update", "-name", "c1", "-isAuditEnabled", "true",
                "-dstEndpoint", "https://dst2:9000");
        Assert.assertEquals("{\"name\":\"c1\",\"message\":\"Successfully updated och-instance 'c1'\"}", node(out, 0));
        Assert.assertTrue(lastRequest(), lastRequest().contains("UpdateOchCopierRequest { conf { name: \"c1\" destClient {"
                + " dfConfig { endpoint: \"https://dst2:9000\" } } isAuditEnabled: true } creds {"));
        // SQS and Kafka listener settings together are refused.
        Assert.assertEquals("SQS and Kafka listener parameters cannot be given together",
                error(run("och-instance", "update", "-name", "c1", "-sqsQueueUrl", "https://q", "-kafkaTopics", "/s:t")));
    }

    @Test
    public void moveTellsWhetherTheMoveIsDone() throws Exception {
        // completed true yields a "Moved" message; the next reply with completed false yields
        // "Moving", and both name fromNode from the reply.
        answer(CLDB, CLDBProg.MoveOchCopierProc.getNumber(), "status: 0 completed: true fromNode: \"n1\"");
        CommandOutput done = run("och-instance", "move", "-name", "c1", "-node", "n2");
        Assert.assertTrue(lastRequest(), lastRequest().contains("MoveOchCopierRequest { name: \"c1\" toNode: \"n2\" creds {"));
        Assert.assertTrue(node(done, 0), node(done, 0).contains("\"message\":\"Moved och-instance 'c1' from node 'n1' to node 'n2'\""));
        answer(CLDB, CLDBProg.MoveOchCopierProc.getNumber(), "status: 0 completed: false fromNode: \"n1\"");
        CommandOutput moving = run("och-instance", "move", "-name", "c1", "-node", "n2");
        Assert.assertTrue(node(moving, 0), node(moving, 0).contains("\"message\":\"Moving och-instance 'c1' from node 'n1'"));
    }

    @Test
    public void deleteNamesTheCopier() throws Exception {
        answer(CLDB, CLDBProg.DeleteOchCopierProc.getNumber(), "status: 0");
        CommandOutput out = run("och-instance", "delete", "-name", "c1");
        Assert.assertTrue(lastRequest(), lastRequest().contains("DeleteOchCopierRequest { name: \"c1\" creds {"));
        Assert.assertEquals("{\"name\":\"c1\",\"message\":\"Successfully deleted och-instance 'c1'\"}", node(out, 0));
        // A nonzero status is passed through as the error code, and errMsg as the description.
        answer(CLDB, CLDBProg.DeleteOchCopierProc.getNumber(), "status: 2 errMsg: \"no such copier\"");
        OutputError e = onlyError(run("och-instance", "delete", "-name", "c9"));
        Assert.assertEquals(2, e.getErrorCode());
        Assert.assertEquals("no such copier", e.getErrorDescription());
        // A blank name is refused as empty.
        Assert.assertEquals("-name must not be empty", error(run("och-instance", "delete", "-name", " ")));
    }

    @Test
    public void startNamesTheCopier() throws Exception {
        answer(CLDB, CLDBProg.StartOchCopierProc.getNumber(), "status: 0");
        CommandOutput out = run("och-instance", "start", "-name", "c1");
        Assert.assertTrue(lastRequest(), lastRequest().contains("StartOchCopierRequest { name: \"c1\" creds {"));
        Assert.assertEquals("{\"name\":\"c1\",\"message\":\"Successfully started och-instance 'c1'\"}", node(out, 0));
    }

    @Test
    public void stopNamesTheCopier() throws Exception {
        answer(CLDB, CLDBProg.StopOchCopierProc.getNumber(), "status: 0");
        CommandOutput out = run("och-instance", "stop", "-name", "c1");
        Assert.assertTrue(lastRequest(), lastRequest().contains("StopOchCopierRequest { name: \"c1\" creds {"));
        Assert.assertEquals("{\"name\":\"c1\",\"message\":\"Successfully stopped och-instance 'c1'\"}", node(out, 0));
    }

    @Test
    public void listShowsEachCopierOrANotice() throws Exception {
        // The copier's absent fields appear as empty strings (preferredNode, moveToNode), and
        // bucketCount counts the bucketMap entries, 1 here.
        answer(CLDB, CLDBProg.ListOchCopiersProc.getNumber(), "copiers { name: \"c1\" node: \"n1\" activeNode: \"n1\""
                + " placementPolicy: OCH_PLACEMENT_STICKY running: true bucketMap { sourceBucket: \"s\" } }");
        CommandOutput out = run("och-instance", "list");
        Assert.assertTrue(lastRequest(), lastRequest().contains("ListOchCopiersRequest { creds {"));
        Assert.assertFalse(lastRequest(), lastRequest().contains("name:"));
        Assert.assertEquals("{\"name\":\"c1\",\"assignedNode\":\"n1\",\"liveNode\":\"n1\",\"preferredNode\":\"\","
                + "\"moveToNode\":\"\",\"placementPolicy\":\"OCH_PLACEMENT_STICKY\",\"running\":true,\"bucketCount\":1}",
                node(out, 0));
        // A reply with no copiers yields a single message node instead of rows.
        answer(CLDB, CLDBProg.ListOchCopiersProc.getNumber(), "status: 0");
        CommandOutput none = run("och-instance", "list");
        Assert.assertEquals("message", none.getOutput().getOutputNodes().get(0).getName());
        Assert.assertEquals("No och-instances configured.", none.getOutput().getOutputNodes().get(0).getValue());
    }

    @Test
    public void infoShowsTheNamedCopierWithItsStats() throws Exception {
        // Two copiers come back, and the command picks the one named c1. C1 is later not found
        // with code 2, so the match is case-sensitive.
        answer(CLDB, CLDBProg.ListOchCopiersProc.getNumber(), "copiers { name: \"other\" } copiers { name: \"c1\""
                + " running: true destClient { dfConfig { accessKey: \"da\" secretKey: \"ds\" } } }");
        answer(CLDB, CLDBProg.GetOchStatsProc.getNumber(), "stats { name: \"c1\" activeWorkers: 3 throughputBps: 1234.5678 }");
        CommandOutput out = run("och-instance", "info", "-name", "c1");
        List<String> sent = standIn.requests();
        // info sends a list request and then a stats request, so the list request is second to
        // last; it carries the name.
        Assert.assertTrue(sent.get(sent.size() - 2).contains("ListOchCopiersRequest { creds {"));
        Assert.assertTrue(sent.get(sent.size() - 2).endsWith("name: \"c1\" }"));
        String json = node(out, 0);
        // Without an activeNode, liveNode reads "<not loaded on any node>". secretKey is left out
        // of the shown destClient, while accessKey stays.
        Assert.assertTrue(json, json.startsWith("{\"name\":\"c1\",\"liveNode\":\"<not loaded on any node>\",\"running\":true,"
                + "\"isSQSListener\":false,\"destClient\":{\"dfConfig\":{\"accessKey\":\"da\"}},"));
        // Counters absent from the stats reply show as 0, and throughput is rounded to two
        // decimals: 1234.5678 becomes 1234.57.
        Assert.assertTrue(json, json.endsWith("\"stats\":{\"activeWorkers\":3,\"objectsCopied\":0,\"objectsFailed\":0,"
                + "\"eventsProcessed\":0,\"eventsRemaining\":0,\"avgLatencyMs\":0,\"throughputBps\":1234.57}}"));
        OutputError e = onlyError(run("och-instance", "info", "-name", "C1"));
        Assert.assertEquals(2, e.getErrorCode());
        Assert.assertEquals("copier not found: C1", e.getErrorDescription());
    }

    @Test
    public void addBucketsSendsTheRulesFilesContents() throws Exception {
        answer(CLDB, CLDBProg.AddOchBucketsProc.getNumber(), "status: 0");
        CommandOutput out = run("och-instance", "add-buckets", "-name", "c1", "-srcbucket", "src1", "-dstbucket", "dst1",
                "-rulesFile", rules);
        // The rules file's contents, not its path, are sent as rulesJson, with quotes escaped in
        // the request text.
        Assert.assertTrue(lastRequest(), lastRequest().contains("AddOchBucketsRequest { name: \"c1\" buckets {"
                + " sourceBucket: \"src1\" destBucket: \"dst1\" rulesJson: \"" + RULES.replace("\"", "\\\"") + "\" } creds {"));
        Assert.assertTrue(node(out, 0), node(out, 0).startsWith("{\"name\":\"c1\",\"sourceBucket\":\"src1\",\"destBucket\":\"dst1\","));
        int before = standIn.requests().size();
        // The rule targets dst1, so mapping src1 to x is refused before any request is sent.
        Assert.assertTrue(error(run("och-instance", "add-buckets", "-name", "c1", "-srcbucket", "src1", "-dstbucket", "x",
                "-rulesFile", rules)).endsWith("every rule must replicate to the mapped destination bucket"));
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void deleteBucketsNamesTheSourceBucket() throws Exception {
        answer(CLDB, CLDBProg.DeleteOchBucketsProc.getNumber(), "status: 0");
        CommandOutput out = run("och-instance", "delete-buckets", "-name", "c1", "-srcbucket", "src1");
        Assert.assertTrue(lastRequest(), lastRequest().contains(
                "DeleteOchBucketsRequest { name: \"c1\" sourceBuckets: \"src1\" creds {"));
        Assert.assertTrue(node(out, 0), node(out, 0).startsWith("{\"name\":\"c1\",\"sourceBucket\":\"src1\","));
    }

    @Test
    public void statsShowsEachCopierOrANamedNotice() throws Exception {
        // Without -name, the stats request carries no name and lists every copier in the reply.
        answer(CLDB, CLDBProg.GetOchStatsProc.getNumber(), "stats { name: \"c1\" activeNode: \"n1\" running: true }");
        CommandOutput out = run("och-instance", "stats");
        Assert.assertTrue(lastRequest(), lastRequest().contains("GetOchStatsRequest { creds {"));
        Assert.assertFalse(lastRequest(), lastRequest().contains("name:"));
        Assert.assertTrue(node(out, 0), node(out, 0).startsWith("{\"name\":\"c1\",\"liveNode\":\"n1\",\"running\":true,\"stats\":{"));
        answer(CLDB, CLDBProg.GetOchStatsProc.getNumber(), "status: 0");
        // An empty stats reply for a named copier yields a message node that carries that name.
        Assert.assertEquals("{\"name\":\"c2\",\"message\":\"No stats available for och-instance 'c2'.\"}",
                node(run("och-instance", "stats", "-name", "c2"), 0));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("name: \"c2\" }"));
    }
}
