/*
 * Drives the policy subcommands and checks the request each one sends to the policy server, along
 * with any calls made to other programs: the IAM program to resolve roles and CLDB to look up a
 * user's credentials. Users, groups and roles given by name become typed identities in the
 * request, and output turns ids back into names. Local checks, such as a missing file, no
 * identities, a blank user name or an unknown role, stop a command before the policy server is
 * called. This is shown by request counts or by filtering recorded requests on the program prefix.
 * getuseractions chains CLDB, IAM and policy calls in that order and stops at the first failure.
 */
package com.galvitor.cli;

import com.galvitor.baseutils.iamserverutils.IamServerRpcCommonUtils;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.IAMServerProto.IAMRoleProc;
import com.galvitor.fs.proto.PolicyServerProto.SecurityPolicyProc;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** policy create, modify, remove, info, list, attach, detach, mapping and getuseractions against the server stand-in. */
public class IdentityPolicyCommandsTest extends StandInTestBase {

    /**
     * Policy server program number, which serves every SecurityPolicyProc here.
     */
    private static final int POLICY = MapRProgramId.PolicyServerProgramId.getNumber();
    /**
     * IAM program number, which answers role lookups, role lists and role mappings.
     */
    private static final int IAM = IamServerRpcCommonUtils.IAM_SERVER_PROGRAM_ID;
    /**
     * CLDB program number, which answers the user permissions query used by getuseractions.
     */
    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();

    /**
     * Expected request prefix for a policy proc, up to the creds block.
     */
    private static String request(SecurityPolicyProc proc, String type) {
        return "program=" + POLICY + " proc=" + proc.getNumber() + " " + type + " { creds {";
    }

    /**
     * Sets a reply on the policy program for the given proc.
     */
    private static void answer(SecurityPolicyProc proc, String reply) throws Exception {
        answer(POLICY, proc.getNumber(), reply);
    }

    @Test
    public void createSendsNameAndContent() throws Exception {
        answer(SecurityPolicyProc.IdentityPolicyCreateProc, "status: 0");
        CommandOutput out = run("policy", "create", "-name", "p1", "-content", "{\"Statement\":[]}");
        Assert.assertEquals("Identity Policy 'p1' created successfully", out.getOutput().getMessages().get(0));
        String sent = lastRequest();
        Assert.assertTrue(sent, sent.startsWith(request(SecurityPolicyProc.IdentityPolicyCreateProc,
                "IdentityPolicyCreateRequest")));
        // The content is sent as given, and its quotes appear backslash-escaped in the request's
        // text form.
        Assert.assertTrue(sent, sent.endsWith("policyName: \"p1\" policyData: \"{\\\"Statement\\\":[]}\" }"));
    }

    @Test
    public void createReadsTheContentFromAFileAndReportsWhatFails() throws Exception {
        // The file under home holds the JSON that the command should send when -is_file is true.
        Path file = home.resolve("p2.json");
        Files.writeString(file, "{\"Version\":\"1\"}");
        answer(SecurityPolicyProc.IdentityPolicyCreateProc, "status: 0");
        run("policy", "create", "-name", "p2", "-is_file", "true", "-content", file.toString());
        // With -is_file true, -content is read as a path, and the request carries the file's text
        // instead of the path.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("policyName: \"p2\" policyData: \"{\\\"Version\\\":\\\"1\\\"}\" }"));
        int sent = standIn.requests().size();
        // A missing file fails locally and the message names the path.
        Assert.assertEquals("Failed to fetch Identity Policy contents Specified file '" + home.resolve("none.json")
                + "' not found", onlyError(run("policy", "create", "-name", "p3", "-is_file", "true", "-content",
                home.resolve("none.json").toString())).getErrorDescription());
        Assert.assertEquals(sent, standIn.requests().size());
        // Both errMsg and usrMsg are shown, joined as "error: exists , user action: pick another
        // name", with the server code 17 kept.
        answer(SecurityPolicyProc.IdentityPolicyCreateProc, "status: 17 errMsg: \"exists\" usrMsg: \"pick another name\"");
        OutputError e = onlyError(run("policy", "create", "-name", "p1", "-content", "x"));
        Assert.assertEquals(17, e.getErrorCode());
        Assert.assertEquals("Failed to create Identity Policy 'p1' error: exists , user action: pick another name",
                e.getErrorDescription());
    }

    @Test
    public void modifySendsNameAndContent() throws Exception {
        answer(SecurityPolicyProc.IdentityPolicyModifyProc, "status: 0");
        CommandOutput out = run("policy", "modify", "-name", "p1", "-content", "{}");
        Assert.assertEquals("Identity Policy 'p1' modified successfully", out.getOutput().getMessages().get(0));
        String sent = lastRequest();
        Assert.assertTrue(sent, sent.startsWith(request(SecurityPolicyProc.IdentityPolicyModifyProc,
                "IdentityPolicyModifyRequest")));
        Assert.assertTrue(sent, sent.endsWith("policyName: \"p1\" policyData: \"{}\" }"));
        // -is_file must be a boolean, so "maybe" fails with code 22 even though the content is
        // valid.
        Assert.assertEquals(22, onlyError(run("policy", "modify", "-name", "p1", "-content", "{}", "-is_file", "maybe"))
                .getErrorCode());
    }

    @Test
    public void removeSendsTheNameAndShowsTheServersMessage() throws Exception {
        answer(SecurityPolicyProc.IdentityPolicyDeleteProc, "status: 0");
        CommandOutput out = run("policy", "remove", "-name", "p1");
        Assert.assertEquals("Identity Policy 'p1' removed successfully", out.getOutput().getMessages().get(0));
        String sent = lastRequest();
        Assert.assertTrue(sent, sent.startsWith(request(SecurityPolicyProc.IdentityPolicyDeleteProc,
                "IdentityPolicyDeleteRequest")));
        // The delete request names its field policy, whereas create and modify use policyName.
        Assert.assertTrue(sent, sent.endsWith("policy: \"p1\" }"));
        answer(SecurityPolicyProc.IdentityPolicyDeleteProc, "status: 2 errMsg: \"no such policy\"");
        OutputError e = onlyError(run("policy", "remove", "-name", "p9"));
        Assert.assertEquals(2, e.getErrorCode());
        Assert.assertEquals("Failed to remove Identity Policy 'p9' error: no such policy", e.getErrorDescription());
    }

    @Test
    public void infoShowsTheActionsOfEveryResourceOfAStatement() throws Exception {
        // One statement with two resources, each carrying its own action.
        answer(SecurityPolicyProc.IdentityPolicyInfoProc, "status: 0 iamPolicy { policy { name: \"p1\" statements {"
                + " resources { urn: \"urn:a\" actions: \"volume:read\" } resources { urn: \"urn:b\" actions: \"volume:write\" } } } }");
        String shown = json(run("policy", "info", "-name", "p1"));
        // The actions of every resource are gathered into one Action array; here the later
        // resource's action is listed first.
        Assert.assertTrue(shown, shown.contains("\"Action\":[\"volume:write\",\"volume:read\"]"));
    }

    @Test
    public void infoShowsThePolicyItsStatementsAndIdentitiesByName() throws Exception {
        answer(SecurityPolicyProc.IdentityPolicyInfoProc, "status: 0 iamPolicy { status: TaskCompleted"
                + " policy { name: \"p1\" id: 7 description: \"read only\" version: \"2024-01\" ownerId: 2"
                + " createdEpoch: 1700000000000 isActive: true statements { identifier: \"s1\" effect: Allow"
                + " resources { urn: \"urn:default:my.cluster.com\" actions: \"volume:read\" } } }"
                + " identities { type: User id: 1 } identities { type: Group id: 4 } identities { type: Role id: 5 } }");
        // This role list reply lets role id 5 show as ops.
        answer(IAM, IAMRoleProc.RoleListProc.getNumber(), "status: 0 roleInfo { rName: \"ops\" rId: 5 }");
        // The expected Created text uses the same pattern and the JVM's default time zone, so the
        // comparison does not depend on where the test runs.
        String created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(1700000000000L);
        // Owner id 2 shows as bin, and Updated is empty because the reply has no update time.
        // TaskCompleted shows as completed, and the identities list daemon, adm and ops.
        Assert.assertEquals("{\"Name\":\"p1\",\"Id\":7,\"Description\":\"read only\",\"Version\":\"2024-01\","
                + "\"Owner\":\"bin\",\"Created\":\"" + created + "\",\"Updated\":\"\",\"Active\":true,"
                + "\"Statement\":[{\"Sid\":\"s1\",\"Effect\":\"Allow\",\"Action\":[\"volume:read\"],"
                + "\"Resource\":[\"urn:default:my.cluster.com\"]}],"
                + "\"Identities\":{\"Users\":\"daemon\",\"Groups\":\"adm\",\"Roles\":\"ops\"},\"Status\":\"completed\"}",
                json(run("policy", "info", "-name", "p1")));
        List<String> requests = standIn.requests();
        // The info request is second from last because the role list call follows it.
        String sent = requests.get(requests.size() - 2);
        Assert.assertTrue(sent, sent.startsWith(request(SecurityPolicyProc.IdentityPolicyInfoProc,
                "IdentityPolicyInfoRequest")));
        Assert.assertTrue(sent, sent.endsWith("policy: \"p1\" }"));
        answer(SecurityPolicyProc.IdentityPolicyInfoProc, "status: 2 errMsg: \"no such policy\"");
        Assert.assertEquals("Failed to get info for Identity Policy 'zz' error: no such policy",
                onlyError(run("policy", "info", "-name", "zz")).getErrorDescription());
    }

    @Test
    public void listPagesThroughThePoliciesInShortForm() throws Exception {
        // Two policies in one reply; the second has no status or identities, so it shows pending
        // and empty lists.
        answer(SecurityPolicyProc.IdentityPolicyListProc, "status: 0 iamPolicies { status: TaskRunning"
                + " policy { name: \"p1\" id: 7 statements { effect: Allow } } identities { type: User id: 1 } }"
                + " iamPolicies { policy { name: \"p2\" id: 8 } }");
        int before = standIn.requests().size();
        Assert.assertEquals("{\"Name\":\"p1\",\"Id\":7,\"Description\":\"\",\"Updated\":\"\",\"Identities\":{\"Users\":"
                + "\"daemon\",\"Groups\":\"\",\"Roles\":\"\"},\"Status\":\"running\"},{\"Name\":\"p2\",\"Id\":8,"
                + "\"Description\":\"\",\"Updated\":\"\",\"Identities\":{\"Users\":\"\",\"Groups\":\"\",\"Roles\":\"\"},"
                + "\"Status\":\"pending\"}", json(run("policy", "list")));
        // Two requests are made. The first page returned 2 policies, so the second request starts
        // at 0 + 2 = 2 with the same limit of 100.
        Assert.assertEquals(before + 2, standIn.requests().size());
        Assert.assertTrue(standIn.requests().get(before), standIn.requests().get(before).startsWith(
                request(SecurityPolicyProc.IdentityPolicyListProc, "IdentityPolicyListRequest")));
        Assert.assertTrue(standIn.requests().get(before).endsWith("limiter { start: 0 limit: 100 } }"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("limiter { start: 2 limit: 100 } }"));
        answer(SecurityPolicyProc.IdentityPolicyListProc, "status: 5 errMsg: \"io error\"");
        OutputError e = onlyError(run("policy", "list"));
        Assert.assertEquals(5, e.getErrorCode());
        // For list, the code is the server status and the description is errMsg alone, with no
        // prefix.
        Assert.assertEquals("io error", e.getErrorDescription());
    }

    @Test
    public void attachSendsUsersGroupsAndRolesAsIdentities() throws Exception {
        // Role names are checked with a RoleInfo lookup on the IAM program before the assign
        // request is sent.
        answer(IAM, IAMRoleProc.RoleInfoProc.getNumber(), "status: 0 roleInfo { rName: \"ops\" rId: 5 }");
        answer(SecurityPolicyProc.IdentityPolicyAssignProc, "status: 0");
        CommandOutput out = run("policy", "attach", "-name", "p1", "-users", "bin", "-groups", "adm", "-roles", "ops");
        Assert.assertEquals("Identity Policy 'p1' attached successfully", out.getOutput().getMessages().get(0));
        List<String> requests = standIn.requests();
        // The role lookup comes right before the assign request and carries only the role name.
        Assert.assertTrue(requests.get(requests.size() - 2).endsWith("RoleLookupRequest { name: \"ops\" }"));
        String sent = lastRequest();
        Assert.assertTrue(sent, sent.startsWith(request(SecurityPolicyProc.IdentityPolicyAssignProc,
                "IdentityPolicyAssignRequest")));
        Assert.assertTrue(sent, sent.contains("policy: \"p1\" identities {"));
        for (String identity : new String[] {"type: User id: 2", "type: Group id: 4", "type: Role id: 5"}) {
            Assert.assertTrue(sent, sent.contains("identities { " + identity + " }"));
        }
    }

    @Test
    public void attachSendsNothingWhenANameIsUnknown() throws Exception {
        // RoleInfo status 2 makes the role unknown.
        answer(IAM, IAMRoleProc.RoleInfoProc.getNumber(), "status: 2");
        int before = standIn.requests().size();
        Assert.assertEquals("Role 'nope' does not exist",
                onlyError(run("policy", "attach", "-name", "p1", "-users", "bin", "-roles", "nope")).getErrorDescription());
        // No recorded request starts with the policy program prefix, so the assign call was never
        // made. The trailing space keeps a longer program number that starts with the same digits
        // from matching.
        Assert.assertTrue(standIn.requests().subList(before, standIn.requests().size()).stream()
                .noneMatch(r -> r.startsWith("program=" + POLICY + " ")));
    }

    @Test
    public void detachSendsTheIdentities() throws Exception {
        answer(SecurityPolicyProc.IdentityPolicyUnassignProc, "status: 0");
        CommandOutput out = run("policy", "detach", "-name", "p1", "-users", "daemon");
        Assert.assertEquals("Identity Policy 'p1' detached successfully", out.getOutput().getMessages().get(0));
        String sent = lastRequest();
        Assert.assertTrue(sent, sent.startsWith(request(SecurityPolicyProc.IdentityPolicyUnassignProc,
                "IdentityPolicyUnassignRequest")));
        // daemon maps to user id 1.
        Assert.assertTrue(sent, sent.endsWith("policy: \"p1\" identities { type: User id: 1 } }"));
        // With no users, groups or roles given, detach fails locally.
        Assert.assertEquals("No Users, Groups or Roles specified",
                onlyError(run("policy", "detach", "-name", "p1")).getErrorDescription());
    }

    @Test
    public void mappingShowsThePoliciesOfEachIdentity() throws Exception {
        answer(SecurityPolicyProc.IdentityPolicyMappingsProc, "status: 0 mappings { identity { type: User id: 2 }"
                + " policies: \"p1\" }");
        Assert.assertEquals("{\"IdType\":\"User\",\"IdName\":\"bin\",\"IamPolicies\":\"p1\"}",
                json(run("policy", "mapping", "-users", "bin")));
        String sent = lastRequest();
        Assert.assertTrue(sent, sent.startsWith(request(SecurityPolicyProc.IdentityPolicyMappingsProc,
                "IdentityPolicyMappingsRequest")));
        Assert.assertTrue(sent, sent.endsWith("identities { type: User id: 2 } }"));
        // Status 13 with no message gives a fixed description and keeps the code.
        answer(SecurityPolicyProc.IdentityPolicyMappingsProc, "status: 13");
        OutputError e = onlyError(run("policy", "mapping", "-groups", "adm"));
        Assert.assertEquals(13, e.getErrorCode());
        Assert.assertEquals("Failed to get Identity Policy Mappings", e.getErrorDescription());
    }

    @Test
    public void getuseractionsSortsTheClusterActionsByTheUsersGroupsAndRoles() throws Exception {
        // CLDB reports user bin with uid 2, a member of group 4.
        answer(CLDB, CLDBProg.UserPermissionsQueryProc.getNumber(), "status: 0 config { clusterOwnerUid: 0 }"
                + " userInfo { name: \"bin\" creds { uid: 2 gids: 4 userName: \"bin\" } }");
        // The IAM mappings give user 2 the role 5, named ops.
        answer(IAM, IAMRoleProc.RoleMappingsProc.getNumber(), "status: 0 mappings { identity { type: User id: 2 }"
                + " roles { type: Role id: 5 name: \"ops\" } }");
        // volume:create is allowed for role 5, which bin holds. volume:remove is allowed for group
        // 4 but denied for user 2. node:list is allowed only for user 1, who is not bin.
        answer(SecurityPolicyProc.ClusterActionsFetchProc, "status: 0"
                + " clusterActionsMap { action: \"volume:create\" allowed { type: Role id: 5 } }"
                + " clusterActionsMap { action: \"volume:remove\" allowed { type: Group id: 4 } denied { type: User id: 2 } }"
                + " clusterActionsMap { action: \"node:list\" allowed { type: User id: 1 } }");
        int before = standIn.requests().size();
        // The result lists volume:create as allowed and volume:remove as denied, because the
        // denial for user 2 outweighs the allow for group 4. node:list is absent because none of
        // bin's identities appears for it.
        Assert.assertEquals("{\"Resource\":\"urn:default:" + CLUSTER + "\",\"AllowedActions\":[\"volume:create\"],"
                + "\"DeniedActions\":[\"volume:remove\"]}", json(run("policy", "getuseractions", "-username", "bin")));
        List<String> sent = standIn.requests().subList(before, standIn.requests().size());
        // Exactly three calls are made, in order: the CLDB user lookup, the IAM role mappings and
        // the cluster actions fetch.
        Assert.assertEquals(sent.toString(), 3, sent.size());
        Assert.assertTrue(sent.get(0), sent.get(0).endsWith("userNames: \"bin\" entities { type: OBJECT_TYPE_CLUSTER } }"));
        // The role mappings request carries the user and each group taken from the CLDB creds.
        Assert.assertTrue(sent.get(1), sent.get(1).endsWith("identities { type: User id: 2 } identities { type: Group id: 4 } }"));
        Assert.assertTrue(sent.get(2), sent.get(2).startsWith(request(SecurityPolicyProc.ClusterActionsFetchProc,
                "ClusterActionsFetchRequest")));
        // A user name that trims to blank is refused.
        Assert.assertEquals("User name not provided",
                onlyError(run("policy", "getuseractions", "-username", " ")).getErrorDescription());
    }

    @Test
    public void getuseractionsTakesRolesTheUserHoldsAndStopsAtTheFirstFailure() throws Exception {
        // The creds already list role 5 in rids, and here only two requests are made, so no role
        // mappings call happens.
        answer(CLDB, CLDBProg.UserPermissionsQueryProc.getNumber(), "status: 0 userInfo { creds { uid: 2 rids: 5 } }");
        answer(SecurityPolicyProc.ClusterActionsFetchProc, "status: 0"
                + " clusterActionsMap { action: \"volume:create\" allowed { type: Role id: 5 } }");
        int before = standIn.requests().size();
        Assert.assertTrue(json(run("policy", "getuseractions", "-username", "bin"))
                .contains("\"AllowedActions\":[\"volume:create\"]"));
        Assert.assertEquals(before + 2, standIn.requests().size());
        // The CLDB failure uses errorString rather than errMsg and is reported as code 10003, with
        // the status inside the text.
        answer(CLDB, CLDBProg.UserPermissionsQueryProc.getNumber(), "status: 2 errorString: \"no user\"");
        before = standIn.requests().size();
        OutputError e = onlyError(run("policy", "getuseractions", "-username", "nob"));
        Assert.assertEquals(10003, e.getErrorCode());
        Assert.assertEquals("User permission lookup failed: 2: no user", e.getErrorDescription());
        // Only the CLDB call was made, because the chain stops at the first failure.
        Assert.assertEquals(before + 1, standIn.requests().size());
        answer(CLDB, CLDBProg.UserPermissionsQueryProc.getNumber(), "status: 0 userInfo { creds { uid: 2 } }");
        // With no rids in the creds, the role mappings call runs, and its status 13 becomes the
        // error code.
        answer(IAM, IAMRoleProc.RoleMappingsProc.getNumber(), "status: 13 errMsg: \"denied\"");
        e = onlyError(run("policy", "getuseractions", "-username", "bin"));
        Assert.assertEquals(13, e.getErrorCode());
        Assert.assertEquals("Failed to get Identity Role Mappings. 13: denied", e.getErrorDescription());
    }
}
