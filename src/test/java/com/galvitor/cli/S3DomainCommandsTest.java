/*
 * Drives each s3domain subcommand (create, modify, info, delete, list) through run and checks two
 * things: the request text the in-process server recorded, and the messages, errors or JSON nodes
 * the command returned. Each test first scripts a reply with answer, keyed by the S3 program and
 * the subcommand's procedure number, so answer must come before run. Counting standIn.requests()
 * before and after a run shows when a command sent nothing, as with a bad root, and how many pages
 * list asked for.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3ServerProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** The s3domain commands against the server stand-in. */
public class S3DomainCommandsTest extends StandInTestBase {

    /**
     * Program number of the S3 server; every answer in this class is keyed by it together with a
     * procedure number.
     */
    private static final int S3 = MapRProgramId.CldbS3ServerProgramId.getNumber();

    /**
     * Messages print through List.toString, so a single message compares as "[text]".
     */
    private static String messages(CommandOutput out) {
        return out.getOutput().getMessages().toString();
    }

    @Test
    public void createSendsTheNameAndRoot() throws Exception {
        answer(S3, S3ServerProg.S3DomainCreateProc.getNumber(), "status: 0");
        CommandOutput out = run("s3domain", "create", "-name", "d1", "-root", "1000");
        Assert.assertEquals("[s3 domain created successfully]", messages(out));
        // Only the part up to the opening of creds is matched, so the credentials the command adds
        // do not affect the check.
        Assert.assertTrue(lastRequest(), lastRequest().contains(
                "S3DomainCreateRequest { domainProps { name: \"d1\" root: 1000 } creds {"));

        // A root that is not a number fails with error code 22 before anything is sent, as the
        // unchanged request count shows.
        int before = standIn.requests().size();
        Assert.assertEquals(22, onlyError(run("s3domain", "create", "-name", "d1", "-root", "abc")).getErrorCode());
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void modifyLeavesAnOmittedRootUnset() throws Exception {
        answer(S3, S3ServerProg.S3DomainModifyProc.getNumber(), "status: 0");
        Assert.assertEquals("[s3 domain modified successfully]", messages(run("s3domain", "modify", "-name", "d1")));
        // With -root left out, domainProps carries the name alone rather than a root of 0.
        Assert.assertTrue(lastRequest(), lastRequest().contains("S3DomainModifyRequest { domainProps { name: \"d1\" } creds {"));
    }

    @Test
    public void infoShowsTheDomainAndItsStats() throws Exception {
        // The reply nests domainStats inside domainProps, and the command flattens both into one
        // output node whose keys run name, root, then the stats in reply order.
        answer(S3, S3ServerProg.S3DomainInfoProc.getNumber(), "domainProps { name: \"d1\" root: 1000 domainStats {"
                + " totalAccounts: 2 unavailableAccounts: 1 userCount: 5 bucketCount: 3 usedSizeMB: 100 } }");
        CommandOutput out = run("s3domain", "info", "-name", "d1");
        Assert.assertTrue(lastRequest(), lastRequest().contains("S3DomainInfoRequest { name: \"d1\" creds {"));
        Assert.assertEquals("{\"name\":\"d1\",\"root\":1000,\"totalAccounts\":2,\"unavailableAccounts\":1,"
                + "\"userCount\":5,\"bucketCount\":3,\"usedSizeMB\":100}",
                out.getOutput().getOutputNodes().get(0).toJSONString());
    }

    @Test
    public void deleteShowsTheServersTextOrAFixedOne() throws Exception {
        answer(S3, S3ServerProg.S3DomainDeleteProc.getNumber(), "status: 0");
        Assert.assertEquals("[s3 domain deleted successfully]", messages(run("s3domain", "delete", "-name", "d1")));
        Assert.assertTrue(lastRequest(), lastRequest().contains("S3DomainDeleteRequest { name: \"d1\" creds {"));

        // Status 2 without errString gives the fixed text "delete s3 domain failed" and keeps 2 as
        // the error code; when the reply carries errString, that text replaces the fixed one, as
        // the status 16 case shows.
        answer(S3, S3ServerProg.S3DomainDeleteProc.getNumber(), "status: 2");
        OutputError e = onlyError(run("s3domain", "delete", "-name", "d9"));
        Assert.assertEquals(2, e.getErrorCode());
        Assert.assertEquals("delete s3 domain failed", e.getErrorDescription());
        answer(S3, S3ServerProg.S3DomainDeleteProc.getNumber(), "status: 16 errString: \"domain has buckets\"");
        Assert.assertEquals("domain has buckets", onlyError(run("s3domain", "delete", "-name", "d1")).getErrorDescription());
    }

    @Test
    public void listAsksPageByPageUntilAnEmptyPage() throws Exception {
        answer(S3, S3ServerProg.S3DomainListProc.getNumber(),
                "domainProps { name: \"d1\" root: 1000 } domainProps { name: \"d2\" root: 1001 }");
        // Two requests are expected: a first page at start 0 with limit 64, then one at start 2,
        // the number of domains already received. The second page brings no domains, which ends
        // the loop, so the output holds two nodes and a total of 2.
        int before = standIn.requests().size();
        CommandOutput out = run("s3domain", "list");
        List<String> sent = standIn.requests().subList(before, standIn.requests().size());
        Assert.assertEquals(sent.toString(), 2, sent.size());
        Assert.assertTrue(sent.get(0), sent.get(0).endsWith("limiter { start: 0 limit: 64 } }"));
        Assert.assertTrue(sent.get(1), sent.get(1).endsWith("limiter { start: 2 limit: 64 } }"));
        Assert.assertEquals(2, out.getOutput().getOutputNodes().size());
        Assert.assertTrue(out.toJSONString(), out.toJSONString().contains("\"total\":2"));
        Assert.assertEquals("{\"name\":\"d2\",\"root\":1001}", out.getOutput().getOutputNodes().get(1).toJSONString());
    }
}
