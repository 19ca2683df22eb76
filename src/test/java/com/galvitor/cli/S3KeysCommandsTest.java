/*
 * Checks the s3key subcommands generate, delete, list and gentempkey: for each, a scripted reply
 * on the S3 program, the request text the command built, and the JSON nodes, errors and sensitive
 * flag it returned. Failure replies show where the server's errString is passed through and where
 * a fixed text is used instead. Two cases check that an error leaves nothing behind: a failing
 * list outputs no nodes, and a too-long temporary duration sends no request at all.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3ServerProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import org.junit.Assert;
import org.junit.Test;

/** The s3key commands against the server stand-in. */
public class S3KeysCommandsTest extends StandInTestBase {

    private static final int S3 = MapRProgramId.CldbS3ServerProgramId.getNumber();

    /**
     * Returns the first output node as JSON; if the command produced no node, get(0) throws and
     * the test fails.
     */
    private static String firstNode(CommandOutput out) {
        return out.getOutput().getOutputNodes().get(0).toJSONString();
    }

    @Test
    public void generateShowsTheNewKeysAsSensitive() throws Exception {
        // The key pair comes back under the lower-case names accesskey and secretkey. The output
        // is marked sensitive only on success: the failed generate below returns an error and
        // isSensitive is false.
        answer(S3, S3ServerProg.S3CreateKeyProc.getNumber(), "status: 0 accessKey: \"AK1\" secretKey: \"SK1\"");
        CommandOutput out = run("s3key", "generate", "-domainname", "primary", "-accountname", "acct1", "-username", "alice");
        Assert.assertTrue(lastRequest(), lastRequest().contains("S3CreateKeyRequest { domainName: \"primary\""
                + " accountName: \"acct1\" userName: \"alice\" creds {"));
        Assert.assertEquals("{\"accesskey\":\"AK1\",\"secretkey\":\"SK1\"}", firstNode(out));
        Assert.assertTrue(out.getOutput().isSensitive());

        // Status 2 without errString gives the fixed text "generate key failed".
        answer(S3, S3ServerProg.S3CreateKeyProc.getNumber(), "status: 2");
        CommandOutput failed = run("s3key", "generate", "-domainname", "primary", "-accountname", "acct1");
        Assert.assertEquals("generate key failed", onlyError(failed).getErrorDescription());
        Assert.assertFalse(failed.getOutput().isSensitive());
    }

    @Test
    public void deleteEchoesTheRemovedKey() throws Exception {
        answer(S3, S3ServerProg.S3RemoveKeyProc.getNumber(), "status: 0");
        CommandOutput out = run("s3key", "delete", "-accesskey", "AK1");
        Assert.assertTrue(lastRequest(), lastRequest().contains("S3RemoveKeyRequest { accessKey: \"AK1\" creds {"));
        // The removed key is echoed under the field name Removed, with a capital R.
        Assert.assertEquals("{\"Removed\":\"AK1\"}", firstNode(out));

        // Here errString is passed through as the description, and the status stays the error
        // code.
        answer(S3, S3ServerProg.S3RemoveKeyProc.getNumber(), "status: 2 errString: \"no such key\"");
        OutputError e = onlyError(run("s3key", "delete", "-accesskey", "AK9"));
        Assert.assertEquals(2, e.getErrorCode());
        Assert.assertEquals("no such key", e.getErrorDescription());
    }

    @Test
    public void listNamesTheFieldsLongOrTerse() throws Exception {
        // Repeated accessKeys fields become one JSON array under key. The terse form renames
        // username to n and key to k.
        answer(S3, S3ServerProg.S3ListKeyProc.getNumber(),
                "keyInfos { username: \"alice\" accessKeys: \"AK1\" accessKeys: \"AK2\" }");
        CommandOutput out = run("s3key", "list", "-username", "alice");
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("userName: \"alice\" }"));
        Assert.assertEquals("{\"username\":\"alice\",\"key\":[\"AK1\",\"AK2\"]}", firstNode(out));
        Assert.assertEquals("{\"n\":\"alice\",\"k\":[\"AK1\",\"AK2\"]}",
                firstNode(run("s3key", "list", "-username", "alice", "-output", "terse")));

        // A non-zero status overrides the keyInfos that come with it: the errString gets the
        // prefix "Operation failed. Error: " and no node is output for user x.
        answer(S3, S3ServerProg.S3ListKeyProc.getNumber(), "status: 13 errString: \"denied\" keyInfos { username: \"x\" }");
        CommandOutput denied = run("s3key", "list");
        Assert.assertEquals("Operation failed. Error: denied", onlyError(denied).getErrorDescription());
        Assert.assertTrue(denied.getOutput().getOutputNodes().isEmpty());
    }

    @Test
    public void gentempkeyTakesTheClusterDefaultsAndCapsTheDuration() throws Exception {
        // Only -username and -duration are given, so the request carries domain primary and
        // account default. A duration of 1296000 seconds, 15 days of 86400, is accepted as the
        // upper limit.
        answer(S3, S3ServerProg.S3GenerateTempKeyProc.getNumber(),
                "status: 0 accessKey: \"TAK\" secretKey: \"TSK\" expTime: 1700000000");
        CommandOutput out = run("s3key", "gentempkey", "-username", "bob", "-duration", "1296000");
        Assert.assertTrue(lastRequest(), lastRequest().contains("S3GenerateTempKeyRequest { domainName: \"primary\""
                + " accountName: \"default\" userName: \"bob\" creds {"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("validityPeriod: 1296000 }"));
        Assert.assertEquals("{\"accesskey\":\"TAK\",\"secretkey\":\"TSK\",\"expiryTime\":1700000000}", firstNode(out));

        // One second more, 1296001, is refused locally and no request is sent.
        int before = standIn.requests().size();
        Assert.assertEquals("temporary access creds can be valid upto 15 days",
                onlyError(run("s3key", "gentempkey", "-duration", "1296001")).getErrorDescription());
        Assert.assertEquals(before, standIn.requests().size());
    }
}
