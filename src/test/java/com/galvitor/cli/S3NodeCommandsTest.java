/*
 * Exercises s3node feature list, enable and disable, which reach the CLDB program through two
 * procedures, one per throttler feature. A feature name of all makes the command call the CSI
 * procedure first and the PSI one second, and each reply's nodeStatus entries become rows of
 * hostname, feature name and enabled flag. The requests are also checked for the isGet flag, the
 * enable value and the node list split from the -nodes text. The last test shows why the order
 * matters for failures: an unknown name sends nothing, and a CSI failure ends the run before PSI
 * is asked.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** The s3node feature commands against the server stand-in. */
public class S3NodeCommandsTest extends StandInTestBase {

    /**
     * CLDB program number and the two procedure numbers; request lines contain proc=<number>,
     * which is how the CSI and PSI requests are told apart below.
     */
    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int CSI = CLDBProg.S3CSIThrottlerEnableProc.getNumber();
    private static final int PSI = CLDBProg.S3PSIThrottlerEnableProc.getNumber();

    /**
     * Joins the JSON of every output node with no separator, so the expected strings are rows
     * written back to back.
     */
    private static String rows(CommandOutput out) {
        StringBuilder s = new StringBuilder();
        out.getOutput().getOutputNodes().forEach(n -> s.append(n.toJSONString()));
        return s.toString();
    }

    @Test
    public void listAllAsksForCsiThenPsi() throws Exception {
        answer(CLDB, CSI, "nodeStatus { hostname: \"n1\" isCsiThrottlerEnable: true }");
        answer(CLDB, PSI, "nodeStatus { hostname: \"n1\" isPsiThrottlerEnable: false }");
        int before = standIn.requests().size();
        CommandOutput out = run("s3node", "feature", "list", "-name", "all", "-nodes", "all");
        List<String> sent = standIn.requests().subList(before, standIn.requests().size());
        Assert.assertEquals(2, sent.size());
        Assert.assertTrue(sent.get(0), sent.get(0).contains("proc=" + CSI + " S3CSIThrottlerRequest { isGet: true creds {"));
        Assert.assertTrue(sent.get(1), sent.get(1).contains("proc=" + PSI + " S3PSIThrottlerRequest { isGet: true creds {"));
        Assert.assertEquals("{\"hostname\":\"n1\",\"name\":\"csi_throttler\",\"enabled\":true}"
                + "{\"hostname\":\"n1\",\"name\":\"psi_throttler\",\"enabled\":false}", rows(out));
    }

    @Test
    public void enableSendsTheTrimmedNodes() throws Exception {
        answer(CLDB, CSI, "nodeStatus { hostname: \"n1\" isCsiThrottlerEnable: true }");
        // The -nodes text " n1, ,n2" is split on commas, trimmed, and the empty middle entry
        // dropped, leaving exactly n1 and n2. The name CSI_Throttler is accepted in mixed case.
        run("s3node", "feature", "enable", "-name", "CSI_Throttler", "-nodes", " n1, ,n2");
        Assert.assertTrue(lastRequest(), lastRequest().contains(
                "S3CSIThrottlerRequest { isGet: false enable: true nodes: \"n1\" nodes: \"n2\" creds {"));
    }

    @Test
    public void disableSendsEnableFalse() throws Exception {
        answer(CLDB, PSI, "nodeStatus { hostname: \"n1\" isPsiThrottlerEnable: false }");
        CommandOutput out = run("s3node", "feature", "disable", "-name", "psi_throttler", "-nodes", "n1");
        Assert.assertTrue(lastRequest(), lastRequest().contains(
                "S3PSIThrottlerRequest { isGet: false enable: false nodes: \"n1\" creds {"));
        Assert.assertEquals("{\"hostname\":\"n1\",\"name\":\"psi_throttler\",\"enabled\":false}", rows(out));
    }

    @Test
    public void anUnknownFeatureOrACsiFailureStopsBeforePsi() throws Exception {
        int before = standIn.requests().size();
        Assert.assertEquals("unsupported -name 'foo'. Supported features: csi_throttler, psi_throttler, all",
                onlyError(run("s3node", "feature", "enable", "-name", "foo", "-nodes", "n1")).getErrorDescription());
        Assert.assertEquals(before, standIn.requests().size());

        // A non-zero status makes errMsg the error description, and the request count grows by one
        // only: the CSI request.
        answer(CLDB, CSI, "status: 1 errMsg: \"denied\"");
        Assert.assertEquals("denied", onlyError(run("s3node", "feature", "enable", "-name", "all", "-nodes", "n1"))
                .getErrorDescription());
        Assert.assertEquals(before + 1, standIn.requests().size());
    }
}
