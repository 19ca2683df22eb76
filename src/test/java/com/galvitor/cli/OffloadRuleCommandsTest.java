/*
 * Exercises the tier rule commands by queuing a reply per CLDB procedure with answer, running the
 * command, and checking both the shown result and the recorded request text. Each expected request
 * string fixes field order and values. Several tests note the request count first and then use
 * sent to show that a command refused by its own checks never reaches create, modify or list.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Test;

/**
 * tier rule create, modify, remove, list and info against the server stand-in.
 */
public class OffloadRuleCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int CREATE = CLDBProg.OffloadRuleCreateProc.getNumber();
    private static final int MODIFY = CLDBProg.OffloadRuleModifyProc.getNumber();
    private static final int REMOVE = CLDBProg.OffloadRuleRemoveProc.getNumber();
    private static final int LOOKUP = CLDBProg.OffloadRuleLookupProc.getNumber();
    private static final int LIST = CLDBProg.OffloadRuleListProc.getNumber();

    /**
     * Returns the requests recorded from index from onward that went to one CLDB procedure; the
     * trailing space in the prefix keeps, say, proc 1 from also matching proc 12.
     */
    private static List<String> sent(int proc, int from) {
        return standIn.requests().subList(from, standIn.requests().size()).stream()
                .filter(r -> r.startsWith("program=" + CLDB + " proc=" + proc + " ")).collect(Collectors.toList());
    }

    @Test
    public void createSendsTheExpressionInPostfixForm() throws Exception {
        // Lookup answering status 2 lets create go ahead, so the last request is the create
        // itself.
        answer(CLDB, LOOKUP, "status: 2");
        answer(CLDB, CREATE, "status: 0");
        CommandOutput out = run("tier", "rule", "create", "-name", "r1", "-expr", "u:bob | g:eng & !u:eve");
        Assert.assertEquals("Successfully created rule: 'r1'", out.getOutput().getMessages().get(0));
        // Traces the infix-to-postfix conversion: & binds tighter than |, and ! applies to u:eve
        // alone, so 'u:bob | g:eng & !u:eve' becomes 'u:bob g:eng u:eve ! & |'.
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + CREATE
                + " OffloadRuleCreateRequest { ruleProps { ruleName: \"r1\" expression: \"u:bob g:eng u:eve ! & |\" } creds {"));
    }

    @Test
    public void createRefusesRolesBadExpressionsAndTakenNames() throws Exception {
        answer(CLDB, LOOKUP, "status: 2");
        // Requests recorded before this point are ignored by sent, so the final check sees only
        // what the three refused creates sent.
        int from = standIn.requests().size();
        Assert.assertEquals("OffloadRule with roles is not supported",
                onlyError(run("tier", "rule", "create", "-name", "r1", "-expr", "r:admin")).getErrorDescription());
        // A trailing operator with no right operand is refused, with the expression quoted at the
        // start of the description.
        Assert.assertTrue(onlyError(run("tier", "rule", "create", "-name", "r1", "-expr", "u:bob |"))
                .getErrorDescription().startsWith("Invalid expression 'u:bob |' provided. "));
        // With lookup now answering status 0 the name counts as taken, and the refusal carries
        // error code 17.
        answer(CLDB, LOOKUP, "status: 0");
        Assert.assertEquals(17, onlyError(run("tier", "rule", "create", "-name", "r1", "-expr", "p")).getErrorCode());
        Assert.assertTrue(sent(CREATE, from).isEmpty());
    }

    @Test
    public void modifySendsTheNewExpression() throws Exception {
        answer(CLDB, LOOKUP, "status: 0");
        answer(CLDB, MODIFY, "status: 0");
        Assert.assertEquals("Successfully updated rule: 'r1'",
                run("tier", "rule", "modify", "-name", "r1", "-expr", "g:ops & !g:tmp").getOutput().getMessages().get(0));
        // Same postfix form as create: 'g:ops & !g:tmp' becomes 'g:ops g:tmp ! &'.
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + MODIFY
                + " OffloadRuleModifyRequest { ruleProps { ruleName: \"r1\" expression: \"g:ops g:tmp ! &\" } creds {"));
        int from = standIn.requests().size();
        Assert.assertEquals("OffloadRule with roles is not supported",
                onlyError(run("tier", "rule", "modify", "-name", "r1", "-expr", "r:x")).getErrorDescription());
        // Modify needs the rule to exist: a lookup answer of status 2 ends the command with a
        // description naming the missing rule.
        answer(CLDB, LOOKUP, "status: 2");
        Assert.assertEquals("OffloadRule r9 does not exist.",
                onlyError(run("tier", "rule", "modify", "-name", "r9", "-expr", "p")).getErrorDescription());
        Assert.assertTrue(sent(MODIFY, from).isEmpty());
    }

    @Test
    public void removeReportsARuleInUse() throws Exception {
        answer(CLDB, REMOVE, "status: 0");
        Assert.assertEquals("Successfully deleted rule: 'r1'",
                run("tier", "rule", "remove", "-name", "r1").getOutput().getMessages().get(0));
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + REMOVE
                + " OffloadRuleRemoveRequest { ruleName: \"r1\" creds {"));
        // Remove does no lookup first; a remove answer of status 1000 is reported as the rule
        // still being used by volumes.
        answer(CLDB, REMOVE, "status: 1000");
        Assert.assertEquals("Can not remove rule, as some volumes are still using it.",
                onlyError(run("tier", "rule", "remove", "-name", "r1")).getErrorDescription());
    }

    @Test
    public void infoShowsTheRuleInInfixFormAndWhetherItIsUsed() throws Exception {
        answer(CLDB, LOOKUP, "status: 0 ruleProps { ruleId: 4 ruleName: \"r1\" expression: \"u:bob g:eng |\" } inUse: true");
        // Terse output uses the short keys id, n, exp and inuse, turns the stored postfix 'u:bob
        // g:eng |' back into infix 'u:bob | g:eng', and shows inUse as the string true.
        Assert.assertEquals("{\"id\":\"4\",\"n\":\"r1\",\"exp\":\"u:bob | g:eng\",\"inuse\":\"true\"}",
                run("tier", "rule", "info", "-name", "r1", "-output", "terse").getOutput().getOutputNodes().get(0).toJSONString());
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + LOOKUP
                + " OffloadRuleLookupRequest { ruleName: \"r1\" creds {"));
        answer(CLDB, LOOKUP, "status: 2");
        Assert.assertEquals("OffloadRule r9 does not exist.",
                onlyError(run("tier", "rule", "info", "-name", "r9")).getErrorDescription());
    }

    @Test
    public void listShowsTheRulesSortedAsAsked() throws Exception {
        answer(CLDB, LIST, "ruleProps { ruleId: 4 ruleName: \"r1\" expression: \"u:bob g:eng |\" }"
                + " ruleProps { ruleId: 5 ruleName: \"r2\" expression: \"p\" } total: 2");
        int from = standIn.requests().size();
        CommandOutput out = run("tier", "rule", "list", "-sortby", "RuleName", "-sortorder", "desc");
        // The -sortby value RuleName goes out as sort key TierRuleName, and desc as sortDescending
        // true.
        Assert.assertTrue(sent(LIST, from).get(0), sent(LIST, from).get(0).startsWith("program=" + CLDB + " proc=" + LIST
                + " OffloadRuleListRequest { sortKey: TierRuleName sortDescending: true creds {"));
        // Node 1 holds r2, the second rule in the reply; list output uses the long keys ruleid,
        // rulename and expression.
        Assert.assertEquals("{\"ruleid\":\"5\",\"rulename\":\"r2\",\"expression\":\"p\"}",
                out.getOutput().getOutputNodes().get(1).toJSONString());
        from = standIn.requests().size();
        // An unknown sort key is refused before any list request is sent.
        Assert.assertEquals("Invalid sortkey: id", onlyError(run("tier", "rule", "list", "-sortby", "id")).getErrorDescription());
        Assert.assertTrue(sent(LIST, from).isEmpty());
    }
}
