/*
 * Drives the role subcommands through run and checks three things: the text form of the request
 * each one sends, which is read back through lastRequest or standIn.requests(), and the message,
 * JSON or error it shows for a reply set with answer. Requests are matched by their leading
 * program, proc and message type and by their trailing fields, so the creds block between them is
 * never compared. Replies are set before each run, and where one test sets a second reply for the
 * same proc, the next run sees the newer one. Checks meant to fail before any call compare the
 * request count before and after.
 */
package com.galvitor.cli;

import com.galvitor.baseutils.iamserverutils.IamServerRpcCommonUtils;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.proto.IAMServerProto.IAMRoleProc;

import org.junit.Assert;
import org.junit.Test;

/** role create, modify, remove, info, list, attach, detach and mapping against the server stand-in. */
public class IamRolesCommandsTest extends StandInTestBase {

    /**
     * Program number of the IAM server; it is used both to build the expected request prefix and
     * to set replies for role procs.
     */
    private static final int IAM = IamServerRpcCommonUtils.IAM_SERVER_PROGRAM_ID;

    /**
     * Builds the expected start of a role request. For example, RoleCreateProc with
     * RoleCreateRequest gives "program=<IAM> proc=<its number> RoleCreateRequest { creds {", and
     * the creds contents that follow are left unchecked.
     */
    private static String request(IAMRoleProc proc, String type) {
        return "program=" + IAM + " proc=" + proc.getNumber() + " " + type + " { creds {";
    }

    /**
     * Sets the reply for a role proc on the IAM program, so each test passes only the proc and the
     * reply text.
     */
    private static void answer(IAMRoleProc proc, String reply) throws Exception {
        answer(IAM, proc.getNumber(), reply);
    }

    @Test
    public void createSendsTheTrimmedNameAndTheDescription() throws Exception {
        answer(IAMRoleProc.RoleCreateProc, "status: 0");
        // The name is padded with spaces so that both the success message and the request show it
        // trimmed to ops-admin.
        CommandOutput out = run("role", "create", "-name", " ops-admin ", "-desc", "ops team");
        Assert.assertEquals("Successfully created the role 'ops-admin'.", out.getOutput().getMessages().get(0));
        String sent = lastRequest();
        Assert.assertTrue(sent, sent.startsWith(request(IAMRoleProc.RoleCreateProc, "RoleCreateRequest")));
        Assert.assertTrue(sent, sent.endsWith("name: \"ops-admin\" description: \"ops team\" }"));
    }

    @Test
    public void createChecksNameAndDescriptionBeforeSendingAndPassesOnTheServersRefusal() throws Exception {
        // Request count before the invalid runs; it is compared afterwards to prove that the name
        // and description checks fail without sending.
        int sent = standIn.requests().size();
        Assert.assertEquals("Invalid Role Name: ops admin",
                onlyError(run("role", "create", "-name", "ops admin")).getErrorDescription());
        // A blank name trims to empty, so the message ends right after the colon and space.
        Assert.assertEquals("Invalid Role Name: ", onlyError(run("role", "create", "-name", " ")).getErrorDescription());
        Assert.assertEquals("Invalid Role Description: bad!",
                onlyError(run("role", "create", "-name", "ops", "-desc", "bad!")).getErrorDescription());
        Assert.assertEquals(sent, standIn.requests().size());
        // For create, status 17 and errMsg pass through as the error code and description, with no
        // prefix. This run omits -desc, which shows that create does not require it.
        answer(IAMRoleProc.RoleCreateProc, "status: 17 errMsg: \"Role ops exists\"");
        OutputError e = onlyError(run("role", "create", "-name", "ops"));
        Assert.assertEquals(17, e.getErrorCode());
        Assert.assertEquals("Role ops exists", e.getErrorDescription());
    }

    @Test
    public void modifySendsNameAndDescription() throws Exception {
        answer(IAMRoleProc.RoleModifyProc, "status: 0");
        CommandOutput out = run("role", "modify", "-name", "ops", "-desc", "new desc");
        Assert.assertEquals("Successfully modified the role 'ops'", out.getOutput().getMessages().get(0));
        String sent = lastRequest();
        Assert.assertTrue(sent, sent.startsWith(request(IAMRoleProc.RoleModifyProc, "RoleModifyRequest")));
        Assert.assertTrue(sent, sent.endsWith("name: \"ops\" description: \"new desc\" }"));
        // Unlike create, modify requires -desc and fails before sending without it.
        Assert.assertEquals("Required parameter missing: desc",
                onlyError(run("role", "modify", "-name", "ops")).getErrorDescription());
    }

    @Test
    public void removeSendsTheNameAndShowsTheServersMessage() throws Exception {
        answer(IAMRoleProc.RoleRemoveProc, "status: 0");
        CommandOutput out = run("role", "remove", "-name", "ops");
        Assert.assertEquals("Successfully removed the role 'ops'.", out.getOutput().getMessages().get(0));
        String sent = lastRequest();
        Assert.assertTrue(sent, sent.startsWith(request(IAMRoleProc.RoleRemoveProc, "RoleRemoveRequest")));
        Assert.assertTrue(sent, sent.endsWith("name: \"ops\" }"));
        // Remove wraps the server text as "Failed to remove '<name>': <errMsg>" and keeps the
        // status 2 as the code.
        answer(IAMRoleProc.RoleRemoveProc, "status: 2 errMsg: \"no role\"");
        OutputError e = onlyError(run("role", "remove", "-name", "x"));
        Assert.assertEquals(2, e.getErrorCode());
        Assert.assertEquals("Failed to remove 'x': no role", e.getErrorDescription());
    }

    @Test
    public void infoShowsTheRoleWithItsUsersAndGroupsByName() throws Exception {
        // uIds 2 and 1 and gIds 4 come back as names; users keep the reply's order, so 2,1 shows
        // as "bin,daemon".
        answer(IAMRoleProc.RoleInfoProc, "status: 0 roleInfo { rName: \"ops\" rId: 5 description: \"ops team\""
                + " uIds: 2 uIds: 1 gIds: 4 }");
        Assert.assertEquals("{\"Name\":\"ops\",\"Id\":5,\"Description\":\"ops team\","
                + "\"Identities\":{\"Users\":\"bin,daemon\",\"Groups\":\"adm\"}}", json(run("role", "info", "-name", "ops")));
        String sent = lastRequest();
        Assert.assertTrue(sent, sent.startsWith(request(IAMRoleProc.RoleInfoProc, "RoleLookupRequest")));
        Assert.assertTrue(sent, sent.endsWith("name: \"ops\" }"));
    }

    @Test
    public void infoReportsAFailedLookupAsCodeTwo() throws Exception {
        // Status 2 with no errMsg yields the fixed "No such Role exists" text.
        answer(IAMRoleProc.RoleInfoProc, "status: 2");
        Assert.assertEquals("Failed to info 'nope'. No such Role exists",
                onlyError(run("role", "info", "-name", "nope")).getErrorDescription());
        // A failing status other than 2 is still reported as code 2, not 13. The errMsg already
        // starts with a space, which is why the text reads "'r'. denied".
        answer(IAMRoleProc.RoleInfoProc, "status: 13 errMsg: \" denied\"");
        OutputError e = onlyError(run("role", "info", "-name", "r"));
        Assert.assertEquals(2, e.getErrorCode());
        Assert.assertEquals("Failed to info 'r'. denied", e.getErrorDescription());
    }

    @Test
    public void listPagesThroughTheRoles() throws Exception {
        // Two roles in one reply; fields missing from a role, such as dev's description, show as
        // empty strings.
        answer(IAMRoleProc.RoleListProc, "status: 0 roleInfo { rName: \"ops\" rId: 5 description: \"ops team\" uIds: 2 }"
                + " roleInfo { rName: \"dev\" rId: 6 gIds: 4 }");
        int before = standIn.requests().size();
        Assert.assertEquals("{\"Name\":\"ops\",\"Id\":5,\"Description\":\"ops team\",\"Identities\":{\"Users\":\"bin\","
                + "\"Groups\":\"\"}},{\"Name\":\"dev\",\"Id\":6,\"Description\":\"\",\"Identities\":{\"Users\":\"\","
                + "\"Groups\":\"adm\"}}", json(run("role", "list")));
        // With default paging the command makes two requests here, and the first one starts at 0
        // with limit 100.
        Assert.assertEquals(before + 2, standIn.requests().size());
        Assert.assertTrue(standIn.requests().get(before).endsWith("limiter { start: 0 limit: 100 } }"));
        // With -start 1 -limit 1, only the second role is shown, and the request carries exactly
        // those two values.
        Assert.assertEquals("{\"Name\":\"dev\",\"Id\":6,\"Description\":\"\",\"Identities\":{\"Users\":\"\","
                + "\"Groups\":\"adm\"}}", json(run("role", "list", "-start", "1", "-limit", "1")));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("limiter { start: 1 limit: 1 } }"));
        // A non-numeric -limit fails with code 22.
        Assert.assertEquals(22, onlyError(run("role", "list", "-limit", "x")).getErrorCode());
    }

    @Test
    public void attachSendsTheUsersAndGroupsAsIdentities() throws Exception {
        answer(IAMRoleProc.RoleAttachProc, "status: 0");
        // The users list has a space and a repeated bin. The request still holds exactly three
        // identities, mapping bin to 2, daemon to 1 and adm to 4, so entries are trimmed and bin
        // is sent once.
        CommandOutput out = run("role", "attach", "-name", "ops", "-users", "bin, daemon,bin", "-groups", "adm");
        Assert.assertEquals("Successfully attached the role 'ops'.", out.getOutput().getMessages().get(0));
        String sent = lastRequest();
        Assert.assertTrue(sent, sent.startsWith(request(IAMRoleProc.RoleAttachProc, "RoleAttachRequest")));
        Assert.assertTrue(sent, sent.contains("name: \"ops\" identities {"));
        for (String identity : new String[] {"type: User id: 2", "type: User id: 1", "type: Group id: 4"}) {
            Assert.assertTrue(sent, sent.contains("identities { " + identity + " }"));
        }
        // Splitting on "identities {" yields one more piece than there are matches, so a result of
        // 3 means three identities were sent.
        Assert.assertEquals(3, sent.split("identities \\{").length - 1);
    }

    @Test
    public void attachNeedsKnownUsersOrGroupsBeforeSending() throws Exception {
        int sent = standIn.requests().size();
        // With neither -users nor -groups given, attach fails locally with this message.
        Assert.assertEquals("Atleast one of Users or Groups must be present in role attach command.",
                onlyError(run("role", "attach", "-name", "ops")).getErrorDescription());
        // An unknown user name stops the command before sending, even though bin in the same list
        // exists.
        Assert.assertEquals("User 'nosuchuser' does not exist",
                onlyError(run("role", "attach", "-name", "ops", "-users", "bin,nosuchuser")).getErrorDescription());
        Assert.assertEquals(sent, standIn.requests().size());
    }

    @Test
    public void detachSendsTheIdentitiesAndShowsTheServersMessage() throws Exception {
        answer(IAMRoleProc.RoleDetachProc, "status: 0");
        CommandOutput out = run("role", "detach", "-name", "ops", "-users", "bin");
        Assert.assertEquals("Successfully detached the role 'ops'.", out.getOutput().getMessages().get(0));
        String sent = lastRequest();
        Assert.assertTrue(sent, sent.startsWith(request(IAMRoleProc.RoleDetachProc, "RoleDetachRequest")));
        Assert.assertTrue(sent, sent.endsWith("name: \"ops\" identities { type: User id: 2 } }"));
        answer(IAMRoleProc.RoleDetachProc, "status: 13 errMsg: \"denied\"");
        OutputError e = onlyError(run("role", "detach", "-name", "ops", "-groups", "adm"));
        Assert.assertEquals(13, e.getErrorCode());
        // The detach error keeps both the period and the colon before the server text, and its
        // code is the server status 13.
        Assert.assertEquals("Failed to detach 'ops'.: denied", e.getErrorDescription());
    }

    @Test
    public void mappingShowsTheRolesOfEachIdentity() throws Exception {
        answer(IAMRoleProc.RoleMappingsProc, "status: 0 mappings { identity { type: Group id: 4 }"
                + " roles { type: Role id: 5 name: \"ops\" } }");
        // Group id 4 shows as adm, and its roles are listed by name.
        Assert.assertEquals("{\"IdType\":\"Group\",\"IdName\":\"adm\",\"IamRoles\":\"ops\"}",
                json(run("role", "mapping", "-groups", "adm")));
        String sent = lastRequest();
        Assert.assertTrue(sent, sent.startsWith(request(IAMRoleProc.RoleMappingsProc, "IamRoleMappingsRequest")));
        Assert.assertTrue(sent, sent.endsWith("identities { type: Group id: 4 } }"));
        // With neither -users nor -groups given, mapping fails before any request.
        Assert.assertEquals("No Users or Groups specified", onlyError(run("role", "mapping")).getErrorDescription());
    }
}
