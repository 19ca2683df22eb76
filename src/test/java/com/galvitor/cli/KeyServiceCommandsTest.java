/*
 * Runs keys creds status, list and url against the file server. Each test sets the reply the CLDB
 * program gives for one procedure, then checks the request sent and the output tree built from
 * that reply. Output nodes are read through a map keyed by child name, so the assertions name
 * fields instead of positions. The last test shows that refusals decided from the arguments alone
 * send no request.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/** The keys creds commands against the server stand-in. */
public class KeyServiceCommandsTest extends StandInTestBase {

    /**
     * The CLDB program number, paired with a procedure number to choose which reply is set.
     */
    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();

    /**
     * Children keep their order. If a name repeats, the map keeps its first position but holds the
     * last node with that name.
     */
    private static Map<String, OutputNode> children(OutputNode node) {
        Map<String, OutputNode> m = new LinkedHashMap<>();
        for (OutputNode c : node.getChildren()) {
            m.put(c.getName(), c);
        }
        return m;
    }

    @Test
    public void statusShowsTheStateInWords() throws Exception {
        // The reply uses enum names and raw flags, and the output must show them as words: true
        // becomes yes, AirgappedCluster becomes airgapped, and KS_RENEW_CREDS becomes Renew Creds.
        answer(CLDB, CLDBProg.KeysStatusProc.getNumber(), "status: 0 clusterId: \"123\" keysStatus { smState: KS_RENEW_CREDS"
                + " enabled: true usageMode: AirgappedCluster numRegAttempts: 2 regTimeEpochSecs: 1700000000"
                + " numUploads: 4 lastRenewAttemptEpochSecs: 0 proxyUrl: \"http://proxy\" }");
        CommandOutput out = run("keys", "creds", "status");
        // Only the program and procedure before the request body are compared.
        Assert.assertEquals("program=" + CLDB + " proc=" + CLDBProg.KeysStatusProc.getNumber(),
                lastRequest().substring(0, lastRequest().indexOf(" KeysStatusRequest {")));
        Map<String, OutputNode> top = children(out.getOutput().getOutputNodes().get(0));
        Assert.assertEquals("123", top.get("clusterId").getValue());
        Map<String, OutputNode> keys = children(top.get("keys"));
        Assert.assertEquals("yes", keys.get("enabled").getValue());
        Assert.assertEquals("airgapped", keys.get("mode").getValue());
        Assert.assertEquals("Renew Creds", keys.get("credsState").getValue());
        // Counts stay integers, not strings.
        Assert.assertEquals(2, children(keys.get("registration")).get("numRegAttempts").getValue());
        // regTime is the epoch seconds shown as a formatted time, and only its beginning is
        // compared.
        Assert.assertTrue(children(keys.get("registration")).get("regTime").getValue().toString().startsWith("2023-11-1"));
        Assert.assertEquals(4, children(keys.get("upload")).get("numUploads").getValue());
        // A zero epoch shows as an empty string, not a formatted time.
        Assert.assertEquals("", children(keys.get("renew")).get("lastRenewAttempt").getValue());
        Assert.assertEquals("http://proxy", keys.get("proxyUrl").getValue());
    }

    @Test
    public void listShowsEmptyFieldsForMissingCreds() throws Exception {
        // Only clientId is set in the reply, so the other fields must appear as empty strings
        // rather than be left out.
        answer(CLDB, CLDBProg.KeysCredsProc.getNumber(), "status: 0 keysCreds { clientId: \"cid\" }");
        Map<String, OutputNode> creds = children(run("keys", "creds", "list", "-cluster", CLUSTER).getOutput()
                .getOutputNodes().get(0));
        Assert.assertTrue(lastRequest(), lastRequest().contains(" KeysCredsRequest { creds {"));
        Assert.assertEquals("cid", creds.get("clientId").getValue());
        Assert.assertEquals("", creds.get("clientSecret").getValue());
        Assert.assertEquals("", creds.get("createTime").getValue());
        // Status 13 gets the command's prefix followed by the errno text.
        answer(CLDB, CLDBProg.KeysCredsProc.getNumber(), "status: 13");
        Assert.assertEquals("Getting keys creds failed. Permission denied",
                onlyError(run("keys", "creds", "list")).getErrorDescription());
    }

    @Test
    public void urlSendsOnlyTheGivenUrls() throws Exception {
        // With a non-zero status, errMsg alone becomes the description.
        answer(CLDB, CLDBProg.KeysUrlModifyProc.getNumber(), "status: 22 errMsg: \"bad url\"");
        Assert.assertEquals("bad url", onlyError(run("keys", "creds", "url", "-registerUrl", "https://r", "-proxyUrl", "http://p"))
                .getErrorDescription());
        // Only the two URLs given are sent inside keysUrlInfo.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("} keysUrlInfo { registerUrl: \"https://r\" proxyUrl: \"http://p\" } }"));
    }

    @Test
    public void devUrlsRefuseOtherUrlsAndNothingIsSentWithoutAUrl() throws Exception {
        // The request count before and after proves that none of the three refusals below reached
        // the server.
        int before = standIn.requests().size();
        // devUrls combined with an explicit URL is refused with code 22.
        Assert.assertEquals(22, onlyError(run("keys", "creds", "url", "-devUrls", "true", "-renewCredsUrl", "http://r"))
                .getErrorCode());
        CommandOutput none = run("keys", "creds", "url");
        // url with no URL options gives neither output nor errors.
        Assert.assertTrue(none.getOutput().getOutputErrors().isEmpty() && none.getOutput().getOutputNodes().isEmpty());
        Assert.assertEquals("Invalid key service parameter", onlyError(run("keys", "creds")).getErrorDescription());
        Assert.assertEquals(before, standIn.requests().size());
    }
}
