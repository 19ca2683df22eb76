/*
 * Checks that acerole validate asks the IAM server for the role by name and prints true or false
 * from the lookup status, and that a missing -role is refused.
 */
package com.galvitor.cli;

import com.galvitor.baseutils.iamserverutils.IamServerRpcCommonUtils;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.fs.proto.IAMServerProto.IAMRoleProc;

import org.junit.Assert;
import org.junit.Test;

/** acerole validate against the server stand-in: the IAM server tells whether the role is there. */
public class RoleCommandsTest extends StandInTestBase {

    private static final int IAM = IamServerRpcCommonUtils.IAM_SERVER_PROGRAM_ID;
    private static final int LOOKUP = IAMRoleProc.RoleInfoProc.getNumber();

    /**
     * Asserts the run had no errors and exactly one output node, then returns that node's name,
     * which holds the printed line.
     */
    private static String line(CommandOutput out) {
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        Assert.assertEquals(1, out.getOutput().getOutputNodes().size());
        return out.getOutput().getOutputNodes().get(0).getName();
    }

    @Test
    public void validateAsksTheIamServerForTheRole() throws Exception {
        answer(IAM, LOOKUP, "status: 0 roleInfo { rName: \"ops\" rId: 5 }");
        String shown = line(run("acerole", "validate", "-role", "ops"));
        Assert.assertTrue(shown, shown.endsWith("acerole validate command returned : true"));
        Assert.assertEquals("program=" + IAM + " proc=" + LOOKUP + " RoleLookupRequest { name: \"ops\" }", lastRequest());
        // A lookup status of 2 makes validate print false rather than fail.
        answer(IAM, LOOKUP, "status: 2");
        shown = line(run("acerole", "validate", "-role", "nope"));
        Assert.assertTrue(shown, shown.endsWith("acerole validate command returned : false"));
        // Without -role the command is refused with a missing-parameter description.
        Assert.assertEquals("Required parameter missing: role",
                onlyError(run("acerole", "validate")).getErrorDescription());
    }
}
