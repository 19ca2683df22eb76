/*
 * Runs the s3bucket create, list, remove and stats commands against queued replies from the S3
 * server and database server programs. Create, list and remove are checked through the recorded
 * request text and the shown messages or errors. Stats is fed a table-scan reply built from real
 * protobuf records, so the command decodes the stats and props cells itself. Name checks run
 * before any request is sent.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3ServerProg;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Msicommon;
import com.google.protobuf.ByteString;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** The s3bucket commands against the server stand-in. */
public class S3BucketCommandsTest extends StandInTestBase {

    /**
     * The S3 server program for bucket calls, plus the database program and table-scan procedure
     * that stats reads from.
     */
    private static final int S3 = MapRProgramId.CldbS3ServerProgramId.getNumber();
    private static final int DB = MapRProgramId.DBServerProgramId.getNumber();
    private static final int SCAN = Dbserver.DBProg.TableScanProc.getNumber();

    private static List<OutputError> errors(CommandOutput out) {
        return out.getOutput().getOutputErrors();
    }

    @Test
    public void createSendsTheBucketWithoutTrailingSlashes() throws Exception {
        answer(S3, S3ServerProg.S3AddBucketProc.getNumber(), "status: 0");
        // The trailing slashes of '/data/b//' are dropped before sending; domainName primary and
        // accountId 0 appear without being given on the command line.
        CommandOutput out = run("s3bucket", "create", "-name", "bkt-one", "-path", "/data/b//", "-isworm", "true");
        Assert.assertEquals("[bucket Create executed Successfully]", out.getOutput().getMessages().toString());
        Assert.assertTrue(lastRequest(), lastRequest().contains("S3AddBucketRequest { path: \"/data/b\""
                + " bucketName: \"bkt-one\" domainName: \"primary\" accountId: 0 isWorm: true"));
    }

    @Test
    public void createChecksTheNameBeforeAskingAndReportsTheServersStatus() throws Exception {
        int before = standIn.requests().size();
        // A name with the reserved prefix gives code 1 and 'Bad_Name' fails the name rules with
        // code 22; neither sends a request.
        OutputError reserved = onlyError(run("s3bucket", "create", "-name", "mapr.internal.b"));
        Assert.assertEquals(1, reserved.getErrorCode());
        OutputError bad = onlyError(run("s3bucket", "create", "-name", "Bad_Name"));
        Assert.assertEquals(22, bad.getErrorCode());
        Assert.assertTrue(bad.getErrorDescription(), bad.getErrorDescription().startsWith("Invalid Bucket Name Bad_Name"));
        Assert.assertEquals(before, standIn.requests().size());

        // A server status of 17 is shown in parentheses after the bucket name, while the error
        // code is 2.
        answer(S3, S3ServerProg.S3AddBucketProc.getNumber(), "status: 17");
        OutputError e = onlyError(run("s3bucket", "create", "-name", "bkt-one"));
        Assert.assertEquals(2, e.getErrorCode());
        Assert.assertEquals("s3bucket create: Bucket Create Failed for bucket: bkt-one(17)", e.getErrorDescription());
    }

    @Test
    public void listShowsTheBucketsTheServerNames() throws Exception {
        answer(S3, S3ServerProg.S3ListBucketProc.getNumber(),
                "buckets { bucketName: \"bkt-one\" accountName: \"acct1\" }");
        CommandOutput out = run("s3bucket", "list", "-name", "bkt-one");
        Assert.assertTrue(lastRequest(), lastRequest().contains("S3ListBucketRequest { bucketName: \"bkt-one\" creds {"));
        Assert.assertEquals(1, out.getOutput().getOutputNodes().size());
        // Each bucket in the reply becomes a node with the keys name and account.
        Assert.assertEquals("{\"name\":\"bkt-one\",\"account\":\"acct1\"}",
                out.getOutput().getOutputNodes().get(0).toJSONString());

        // On failure the server's errString becomes the whole description.
        answer(S3, S3ServerProg.S3ListBucketProc.getNumber(), "status: 2 errString: \"no such bucket\"");
        OutputError e = onlyError(run("s3bucket", "list", "-name", "bkt-two"));
        Assert.assertEquals(2, e.getErrorCode());
        Assert.assertEquals("no such bucket", e.getErrorDescription());
    }

    @Test
    public void removeSendsTheBucketAndPassesTheServersStatusOn() throws Exception {
        answer(S3, S3ServerProg.S3RemoveBucketProc.getNumber(), "status: 0");
        CommandOutput out = run("s3bucket", "remove", "-name", "bkt-one");
        Assert.assertEquals("[bucket removed successfully]", out.getOutput().getMessages().toString());
        Assert.assertTrue(lastRequest(), lastRequest().contains("S3RemoveBucketRequest { bucketName: \"bkt-one\" userName: \""));

        answer(S3, S3ServerProg.S3RemoveBucketProc.getNumber(), "status: 16");
        // A remove status of 16 is passed on as error code 16.
        Assert.assertEquals(16, onlyError(run("s3bucket", "remove", "-name", "bkt-one")).getErrorCode());
        // A bad name gives the name check's error and then the general one.
        Assert.assertEquals(2, errors(run("s3bucket", "remove", "-name", "A")).size());
    }

    @Test
    public void statsShowsEachBucketRowOfTheBucketsTable() throws Exception {
        // Twelve objects totalling 4096 bytes, with histogram entries holding 1 through 10 in
        // order.
        Msicommon.MSIStatsRec.Builder rec = Msicommon.MSIStatsRec.newBuilder().setNumObjects(12).setTotalSzObjects(4096);
        for (int i = 1; i <= 10; i++) {
            rec.addNumObjectsHisto(i);
        }
        // Two rows: one carrying stats and props cells, one with no cells at all.
        Dbserver.TableScanResponse rows = Dbserver.TableScanResponse.newBuilder()
                .addRows(Dbserver.TableRow.newBuilder().setKey(ByteString.copyFromUtf8("bkt-one"))
                        .addCells(Dbserver.TableCell.newBuilder().setColumn("stats").setValue(
                                Msicommon.S3BucketStats.newBuilder().setStats(rec).build().toByteString()))
                        .addCells(Dbserver.TableCell.newBuilder().setColumn("props").setValue(
                                Common.S3BucketProperties.newBuilder().setAccountName("acct1").build().toByteString())))
                .addRows(Dbserver.TableRow.newBuilder().setKey(ByteString.copyFromUtf8("no-columns")))
                .build();
        answer(DB, SCAN, rows.toString());
        CommandOutput out = run("s3bucket", "stats");
        // Stats scans the buckets table under the primary domain.
        Assert.assertTrue(lastRequest(), lastRequest().contains(
                "TableScanRequest { tablePath: \"/var/objstore/domains/primary/buckets\""));
        // Only one node results, so the row without cells is left out.
        Assert.assertEquals(1, out.getOutput().getOutputNodes().size());
        String json = out.getOutput().getOutputNodes().get(0).toJSONString();
        // account comes from the props cell, size and objectCount from the stats record, and key
        // from the row key.
        Assert.assertTrue(json, json.startsWith("{\"account\":\"acct1\",\"key\":\"bkt-one\",\"size\":4096,\"objectCount\":12,"));
        // The last two histogram entries, 9 and 10, end the output as object1TCount and
        // object8TCount.
        Assert.assertTrue(json, json.endsWith("\"object1TCount\":9,\"object8TCount\":10}"));

        // A scan status of 13 is reported as code 10003.
        answer(DB, SCAN, "status: 13");
        OutputError e = onlyError(run("s3bucket", "stats"));
        Assert.assertEquals(10003, e.getErrorCode());
    }
}
