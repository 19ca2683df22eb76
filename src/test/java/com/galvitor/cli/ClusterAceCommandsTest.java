/*
 * ace set parses infix expressions of u:, g: and r: terms, and the bare p, joined with |, & and !
 * and parentheses. It sends them in postfix, one entry per cluster action. ace get turns stored
 * postfix back into infix, adding parentheses only where precedence needs them. Bad or missing
 * expressions are refused before any request is sent.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import org.junit.Assert;
import org.junit.Test;

/** The ace commands against the server stand-in. */
public class ClusterAceCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int GET = CLDBProg.GetClusterAcesProc.getNumber();
    private static final int SET = CLDBProg.SetClusterAcesProc.getNumber();

    @Test
    public void setSendsEachGivenAceInPostfixForm() throws Exception {
        answer(CLDB, SET, "status: 0");
        // & binds tighter than |, so this reads as u:daemon | (g:bin & !(u:bin | r:ops)). Its
        // postfix is "u:daemon g:bin u:bin r:ops | ! & |", as checked below.
        CommandOutput out = run("ace", "set", "-volumeCreateAce", "p", "-readConfigAce", "u:daemon | g:bin & !(u:bin | r:ops)");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + SET));
        // -readConfigAce maps to CLUSTER_READ_ONLY and -volumeCreateAce to CLUSTER_CREATE_VOLUMES.
        // The entries are not sent in the order the flags were given, and iamAces is false.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("aces {"
                + " aces { clusterAction: CLUSTER_READ_ONLY expr: \"u:daemon g:bin u:bin r:ops | ! & |\" }"
                + " aces { clusterAction: CLUSTER_CREATE_VOLUMES expr: \"p\" } iamAces: false } }"));
    }

    @Test
    public void getShowsEachAceInInfixFormWithTheParenthesesItNeeds() throws Exception {
        // "u:a g:b | u:c &" needs parentheses around the | as the left side of &. In "u:a g:b u:c
        // & | !", ! applies to a compound operand, so that is bracketed, but the inner & needs
        // none.
        answer(CLDB, GET, "status: 0 aces { aces { clusterAction: CLUSTER_ADMIN expr: \"u:a g:b | u:c &\" }"
                + " aces { clusterAction: CLUSTER_AUDIT_ADMIN expr: \"u:a g:b u:c & | !\" } }");
        CommandOutput out = run("ace", "get");
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("GetClusterAcesRequest { creds { uid: 0 gids: 0"
                + " userName: \"root\" } iamAces: false }"));
        Assert.assertEquals("{\"CLUSTER_ADMIN\":\"(u:a | g:b) & u:c\",\"CLUSTER_AUDIT_ADMIN\":\"!(u:a | g:b & u:c)\"}",
                out.getOutput().getOutputNodes().get(0).toJSONString());
    }

    @Test
    public void badOrMissingAcesAreRefusedBeforeAnyRequest() throws Exception {
        int before = standIn.requests().size();
        OutputError e = onlyError(run("ace", "set"));
        Assert.assertEquals("No Cluster Aces specified in the Command", e.getErrorDescription());
        // The bad forms are a trailing operator, an unclosed parenthesis, an unknown prefix, two
        // terms with no operator, and an empty string. Each one fails the whole command with code
        // 22, even though -adminAce p is valid.
        for (String bad : new String[] {"u:alice &", "(u:a", "x:y", "u:a u:b", ""}) {
            e = onlyError(run("ace", "set", "-adminAce", "p", "-fcAce", bad));
            Assert.assertEquals(bad, "Incorrect expression of Cluster Ace(s)", e.getErrorDescription());
            Assert.assertEquals(22, e.getErrorCode());
        }
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void serverFaultsAndStoredExpressionsThatDontParseAreReported() throws Exception {
        // A failed set keeps the server status as the code and errorString as the text.
        answer(CLDB, SET, "status: 1 errorString: \"permission denied\"");
        OutputError e = onlyError(run("ace", "set", "-fcAce", "u:root"));
        Assert.assertEquals(1, e.getErrorCode());
        Assert.assertEquals("permission denied", e.getErrorDescription());
        answer(CLDB, GET, "status: 2");
        Assert.assertEquals("Non Zero Status While Setting Cluster Aces", onlyError(run("ace", "get")).getErrorDescription());
        // One stored expression that does not parse gives code 22 and no output at all, not even
        // the valid CLUSTER_ADMIN entry.
        answer(CLDB, GET, "status: 0 aces { aces { clusterAction: CLUSTER_ADMIN expr: \"p\" }"
                + " aces { clusterAction: CLUSTER_READ_ONLY expr: \"u:a &\" } }");
        CommandOutput out = run("ace", "get");
        Assert.assertEquals(22, onlyError(out).getErrorCode());
        Assert.assertTrue(out.getOutput().getOutputNodes().isEmpty());
    }
}
