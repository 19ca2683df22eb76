/*
 * Drives the task subcommands against the policy server program, checking the request each one
 * sends and the JSON, message or error each one shows. Task ids must have three dotted parts and
 * are checked before any call; an unknown -status is refused locally in the same way. Task info
 * also calls the IAM program's role list to turn role ids into names, which is why its own request
 * is found second from last.
 */
package com.galvitor.cli;

import com.galvitor.baseutils.iamserverutils.IamServerRpcCommonUtils;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.IAMServerProto.IAMRoleProc;
import com.galvitor.fs.proto.PolicyServerProto.SecurityPolicyProc;

import org.junit.Assert;
import org.junit.Test;

/** task info, list and abort against the server stand-in. */
public class IamTaskCommandsTest extends StandInTestBase {

    /**
     * Program number of the policy server, which serves every task proc in this class.
     */
    private static final int POLICY = MapRProgramId.PolicyServerProgramId.getNumber();
    /**
     * Error shown for an id not in the three-part form, such as "7.1" with two parts or "7.1.3x"
     * with a trailing letter.
     */
    private static final String INVALID_ID =
            "Invalid IAM Task ID, Expected format: <POLICY-ID>.<STATEMENT-ID>.<SEQUENCE-ID>";

    /**
     * Expected request prefix, up to the opening of the creds block.
     */
    private static String request(SecurityPolicyProc proc, String type) {
        return "program=" + POLICY + " proc=" + proc.getNumber() + " " + type + " { creds {";
    }

    private static void answer(SecurityPolicyProc proc, String reply) throws Exception {
        answer(POLICY, proc.getNumber(), reply);
    }

    @Test
    public void infoShowsTheTaskWithItsIdentitiesByName() throws Exception {
        // The reply names user 2 and role 5, and user 2 shows as bin.
        answer(SecurityPolicyProc.IAMResourceTaskInfoProc, "status: 0 taskInfo { taskRequest { taskId: \"7.1.3\""
                + " update: true resource { urn: \"urn:default:my.cluster.com:volume:v1\" } type: Deny"
                + " identities { type: User id: 2 } identities { type: Role id: 5 } } taskStatus: TaskRunning }");
        // Role names come from this IAM role list reply, so role id 5 shows as ops under Roles.
        answer(IamServerRpcCommonUtils.IAM_SERVER_PROGRAM_ID, IAMRoleProc.RoleListProc.getNumber(),
                "status: 0 roleInfo { rName: \"ops\" rId: 5 }");
        Assert.assertEquals("{\"Id\":\"7.1.3\",\"Update\":\"True\",\"Resource\":\"urn:default:my.cluster.com:volume:v1\","
                + "\"Status\":\"running\",\"Type\":\"Deny\",\"Identities\":{\"Users\":\"bin\",\"Groups\":\"\","
                + "\"Roles\":\"ops\"}}", json(run("task", "info", "-id", "7.1.3")));
        // The task info request is second from last because the role list call comes after it.
        String sent = standIn.requests().get(standIn.requests().size() - 2);
        Assert.assertTrue(sent, sent.startsWith(request(SecurityPolicyProc.IAMResourceTaskInfoProc,
                "IAMResourceTaskInfoRequest")));
        Assert.assertTrue(sent, sent.endsWith("taskId: \"7.1.3\" }"));
    }

    @Test
    public void infoAndAbortCheckTheIdBeforeSending() throws Exception {
        int before = standIn.requests().size();
        Assert.assertEquals(INVALID_ID, onlyError(run("task", "info", "-id", "7.1")).getErrorDescription());
        Assert.assertEquals(INVALID_ID, onlyError(run("task", "abort", "-id", "7.1.3x")).getErrorDescription());
        // Neither bad id caused a request.
        Assert.assertEquals(before, standIn.requests().size());
        answer(SecurityPolicyProc.IAMResourceTaskInfoProc, "status: 2 errMsg: \"no task\"");
        OutputError e = onlyError(run("task", "info", "-id", "7.1.4"));
        Assert.assertEquals(2, e.getErrorCode());
        Assert.assertEquals("Failed to get info for IAM Task '7.1.4' error: no task", e.getErrorDescription());
    }

    @Test
    public void listShowsTheTasksInShortForm() throws Exception {
        // The second taskInfo is empty: Update still shows False and Status shows pending, while
        // Id and Resource are left out.
        answer(SecurityPolicyProc.IAMResourceTaskListProc, "status: 0 taskInfo { taskRequest { taskId: \"7.1.3\""
                + " resource { urn: \"urn:a\" } type: Allow } taskStatus: TaskFailed } taskInfo { taskRequest { } }");
        Assert.assertEquals("{\"Id\":\"7.1.3\",\"Update\":\"False\",\"Resource\":\"urn:a\",\"Status\":\"failed\"},"
                + "{\"Update\":\"False\",\"Status\":\"pending\"}", json(run("task", "list", "-status", "Failed")));
        String sent = lastRequest();
        Assert.assertTrue(sent, sent.startsWith(request(SecurityPolicyProc.IAMResourceTaskListProc,
                "IAMResourceTaskListRequest")));
        // -status Failed is sent as TaskFailed after the creds block.
        Assert.assertTrue(sent, sent.endsWith("} status: TaskFailed }"));
    }

    @Test
    public void listSendsOneFilterAndRefusesAnUnknownStatus() throws Exception {
        answer(SecurityPolicyProc.IAMResourceTaskListProc, "status: 0");
        run("task", "list");
        // With no filter given, the request holds only the creds block.
        Assert.assertTrue(lastRequest(), lastRequest().matches(".*IAMResourceTaskListRequest \\{ creds \\{[^}]*\\} \\}"));
        // When -policy is given, the unknown status x is neither refused nor sent, and only the
        // policy filter goes out.
        run("task", "list", "-policy", "p1", "-status", "x");
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("} policy: \"p1\" }"));
        // -cluster takes precedence over -policy, so at most one filter is sent, in the order
        // cluster, then policy, then status.
        run("task", "list", "-cluster", "c2", "-policy", "p1");
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("} cluster: \"c2\" }"));
        int before = standIn.requests().size();
        // On its own, an unknown status is refused with the list of accepted values and nothing is
        // sent.
        Assert.assertEquals("Invalid Task Status. Expected values: [pending, running, completed, failed, aborted]",
                onlyError(run("task", "list", "-status", "done")).getErrorDescription());
        Assert.assertEquals(before, standIn.requests().size());
        answer(SecurityPolicyProc.IAMResourceTaskListProc, "status: 5 errMsg: \"io error\"");
        // A failed list has the server's errMsg appended to a fixed prefix.
        Assert.assertEquals("Failed to get list of IAM Tasks error: io error",
                onlyError(run("task", "list")).getErrorDescription());
    }

    @Test
    public void abortSendsTheIdAndShowsTheServersMessage() throws Exception {
        answer(SecurityPolicyProc.IAMResourceTaskAbortProc, "status: 0");
        CommandOutput out = run("task", "abort", "-id", "7.1.3");
        Assert.assertEquals("IAM Task '7.1.3' aborted successfully", out.getOutput().getMessages().get(0));
        String sent = lastRequest();
        Assert.assertTrue(sent, sent.startsWith(request(SecurityPolicyProc.IAMResourceTaskAbortProc,
                "IAMResourceTaskAbortRequest")));
        Assert.assertTrue(sent, sent.endsWith("taskId: \"7.1.3\" }"));
        answer(SecurityPolicyProc.IAMResourceTaskAbortProc, "status: 16 errMsg: \"task finished\"");
        OutputError e = onlyError(run("task", "abort", "-id", "7.1.3"));
        Assert.assertEquals(16, e.getErrorCode());
        // The abort failure keeps the server status 16 as its code and appends the server message.
        Assert.assertEquals("Failed to abort IAM Task '7.1.3' error: task finished", e.getErrorDescription());
    }
}
