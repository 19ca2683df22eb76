/*
 * Runs the acl show, set, edit and userperms commands against canned server replies. Each test
 * checks the request text a command sends and the rows, messages or errors it returns. Before
 * running a command, a test sets the reply for a program and procedure number with answer.
 * Principal ids follow the test accounts: daemon is 1, a group is its gid added to
 * Integer.MIN_VALUE (bin gives -2147483646), and -1 is allusers. Action bits are read by object
 * type, so one mask names different actions for a volume and for the cluster.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.PolicyServerProto.SecurityPolicyProc;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Test;

/** The acl commands against the server stand-in (users daemon = uid 1, bin = uid 2 and gid 2). */
public class AclCommandsTest extends StandInTestBase {

    /**
     * Program numbers pick which server answers: volume and cluster ACL calls go to the CLDB, and
     * security policy ACL calls go to the policy server.
     */
    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int POLICY = MapRProgramId.PolicyServerProgramId.getNumber();
    /**
     * Procedure numbers of the CLDB calls under test. Each canned reply is keyed by program and
     * procedure together.
     */
    private static final int GET = CLDBProg.SecurityGetAclProc.getNumber();
    private static final int MODIFY = CLDBProg.SecurityModifyAclProc.getNumber();
    private static final int QUERY = CLDBProg.UserPermissionsQueryProc.getNumber();

    /** Each output row as "name=value; ..." (values as Java prints them). */
    private static String rows(CommandOutput out) {
        // Any reported error fails the test here, with the errors as its message, before the rows
        // are compared. Rows are joined with " | ", and the fields within a row with "; ".
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        return out.getOutput().getOutputNodes().stream().map(row -> row.getChildren().stream()
                .map(c -> c.getName() + "=" + c.getValue()).collect(Collectors.joining("; ")))
                .collect(Collectors.joining(" | "));
    }

    @Test
    public void showListsEachPrincipalsActionsAndWarnsOfUnknownIds() throws Exception {
        // Volume bits follow the order of the valid permission list [dump, restore, m, d, a, fc].
        // allow 17 = 1 + 16 is dump and a, allow 3 is dump and restore, and deny 32 is fc. Uid
        // 424242 has no account, and the -1 entry allows and denies nothing.
        answer(CLDB, GET, "status: 0 acl { acl { principal { princId: 1 } allow: 17 }"
                + " acl { principal { princId: -2147483646 } allow: 3 deny: 32 }"
                + " acl { principal { princId: 424242 } allow: 1 } acl { principal { princId: -1 } allow: 0 } }");
        // -user daemon is resolved to uid 1 and sent as the principal, while the request's creds
        // are root with uid 0.
        CommandOutput out = run("acl", "show", "-type", "volume", "-name", "v1", "-user", "daemon");
        Assert.assertTrue(lastRequest(), lastRequest().endsWith(
                "SecurityGetAclRequest { creds { uid: 0 gids: 0 userName: \"root\" } objectType: OBJECT_TYPE_VOLUME"
                + " name: \"v1\" principal { princId: 1 } }"));
        // The allusers entry that allows nothing is left out of this listing. The group's sign-bit
        // id is shown by name, and an id with no account is shown as Uid and its number.
        Assert.assertEquals("Principal=User daemon; Allowed actions=[dump, a]"
                + " | Principal=Group bin; Allowed actions=[dump, restore]; Denied actions=[fc]"
                + " | Principal=Uid 424242; Allowed actions=[dump]", rows(out));
        // Besides its row, the unknown uid also produces a warning as the first message.
        Assert.assertTrue(out.getOutput().getMessages().get(0), out.getOutput().getMessages().get(0)
                .startsWith("Warning: The uid(s) (424242) used on the cluster do not have an appropriate account on "));
    }

    @Test
    public void terseShowsAllowedActionsOfEveryEntryAndTheAdminFlagOnlyWhenAsked() throws Exception {
        // clusterAdmin: 1 sets the admin flag. Cluster bits do not follow the display order of
        // cluster permissions: the assertions below read allow 17 as login and ss, and deny 4 as
        // cp.
        answer(CLDB, GET, "status: 0 clusterAdmin: 1 acl { acl { principal { princId: 1 } allow: 17 deny: 4 }"
                + " acl { principal { princId: -1 } allow: 0 } }");
        // Terse output keys each row by principal, lists only allowed actions by short name, and
        // keeps the allusers entry that allows nothing.
        Assert.assertEquals("User daemon=[login, ss] | User allusers=[]",
                rows(run("acl", "show", "-type", "cluster", "-output", "terse")));
        // Long output spells each action out in words, and ClusterAdmin appears only because
        // -showadmin true is given.
        Assert.assertEquals("Principal=User daemon; Allowed actions=[Log in, and read the cluster's configuration,"
                + " Start and stop services]; Denied actions=[Create security policies]; ClusterAdmin=true",
                rows(run("acl", "show", "-type", "cluster", "-output", "long", "-showadmin", "true")));
        // Default output uses short names and shows denied actions, but leaves out both the admin
        // flag and the empty allusers entry.
        Assert.assertEquals("Principal=User daemon; Allowed actions=[login, ss]; Denied actions=[cp]",
                rows(run("acl", "show", "-type", "cluster")));
    }

    @Test
    public void securityPolicyAclsGoToThePolicyServer() throws Exception {
        // Security policy bits: allow 7 = 1 + 2 + 4 is r, a and fc, and principal 0 is root.
        answer(POLICY, SecurityPolicyProc.SecurityPolicyGetAclProc.getNumber(),
                "status: 0 acl { acl { principal { princId: 0 } allow: 7 } }");
        Assert.assertEquals("Principal=User root; Allowed actions=[r, a, fc]",
                rows(run("acl", "show", "-type", "securitypolicy", "-name", "p1")));
        // The show request goes to the policy server's own procedure rather than the CLDB, though
        // its body is still a SecurityGetAclRequest.
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + POLICY + " proc="
                + SecurityPolicyProc.SecurityPolicyGetAclProc.getNumber() + " SecurityGetAclRequest"));
        answer(POLICY, SecurityPolicyProc.SecurityPolicyUpdateAclProc.getNumber(), "status: 0");
        json(run("acl", "set", "-type", "securitypolicy", "-name", "p1", "-group", "bin:r,fc"));
        // bin:r,fc becomes allow 5 = 1 + 4 for principal -2147483646 in the policy server's update
        // call.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("objectType: OBJECT_TYPE_SECURITYPOLICY name: \"p1\""
                + " acl { acl { principal { princId: -2147483646 } allow: 5 } } }"));
    }

    @Test
    public void setSendsTheWholeAclWithActionBits() throws Exception {
        answer(CLDB, MODIFY, "status: 0");
        // One -user value may hold several space-separated entries. An entry without a colon, such
        // as allusers, is sent with allow 0.
        json(run("acl", "set", "-type", "volume", "-name", "v1", "-user", "daemon:dump,m allusers",
                "-group", "bin:fc"));
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + MODIFY));
        // The whole ACL goes in one request, in the order given: daemon dump,m is 1 + 4 = 5,
        // allusers is 0, and bin fc is 32.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("objectType: OBJECT_TYPE_VOLUME name: \"v1\" acl {"
                + " acl { principal { princId: 1 } allow: 5 } acl { principal { princId: -1 } allow: 0 }"
                + " acl { principal { princId: -2147483646 } allow: 32 } } }"));
    }

    @Test
    public void editSetsTheFlagTakesNumericIdsAndKeepsTheServersStatus() throws Exception {
        // A nonzero status with an errorString makes each command below fail.
        answer(CLDB, MODIFY, "status: 13 errorString: \"not the owner\"");
        // A numeric user id is sent unchanged as princId, and cluster bits login,ss give 17. Edit
        // marks its request with editFlag: true.
        OutputError e = onlyError(run("acl", "edit", "-type", "cluster", "-user", "424242:login,ss"));
        // Edit passes the server's status 13 and its text through unchanged.
        Assert.assertEquals(13, e.getErrorCode());
        Assert.assertEquals("not the owner", e.getErrorDescription());
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("objectType: OBJECT_TYPE_CLUSTER acl {"
                + " acl { principal { princId: 424242 } allow: 17 } } editFlag: true }"));
        // Set reports the same failure under its own code 10003, with the server's text wrapped in
        // a longer message.
        e = onlyError(run("acl", "set", "-type", "cluster", "-user", "daemon:ss"));
        Assert.assertEquals(10003, e.getErrorCode());
        Assert.assertEquals("ACL modification failed for cluster failed with error message: not the owner",
                e.getErrorDescription());
    }

    @Test
    public void mistakesAreReportedBeforeAnyRequest() throws Exception {
        // Requests are counted before the bad inputs, so the end of the test can show that none of
        // them reached the server.
        int before = standIn.requests().size();
        // Each of these is caught by the command's own checks: a volume needs -name, a cluster
        // takes none, edit needs -user or -group, -user and -opmask need equal counts, and show
        // takes only one of -user and -group.
        Assert.assertEquals("Acl show requires the name of the volume",
                onlyError(run("acl", "show", "-type", "volume")).getErrorDescription());
        Assert.assertEquals("Acl set for a cluster does not require a name",
                onlyError(run("acl", "set", "-type", "cluster", "-name", "c", "-user", "daemon:ss")).getErrorDescription());
        Assert.assertEquals("Acl edit failed - no user/group specified, use -user/-group option to specify the acls"
                + " to be changed ", onlyError(run("acl", "edit", "-type", "volume", "-name", "v")).getErrorDescription());
        Assert.assertEquals("User list and op masks size should be same", onlyError(run("acl", "userperms",
                "-type", "cluster", "-user", "daemon,bin", "-opmask", "3")).getErrorDescription());
        Assert.assertEquals("Acl show does not accept both userName and groupName simultaneously", onlyError(run(
                "acl", "show", "-type", "cluster", "-user", "daemon", "-group", "bin")).getErrorDescription());
        // An unknown group name also stops the command before any request, with error code 135.
        Assert.assertEquals(135, onlyError(run("acl", "show", "-type", "cluster", "-group", "no-such-group"))
                .getErrorCode());

        // A bad permission yields two errors: first one naming the user and the bad word, then one
        // listing the valid volume permissions.
        List<OutputError> errors = run("acl", "set", "-type", "volume", "-name", "v", "-user", "daemon:dump,xyz")
                .getOutput().getOutputErrors();
        Assert.assertEquals("Error for user daemon:Invalid permission 'xyz'", errors.get(0).getErrorDescription());
        Assert.assertEquals("Acl set failed - invalid list of user permissions, valid permissions are: "
                + "[dump, restore, m, d, a, fc]", errors.get(1).getErrorDescription());
        // none combined with another action is rejected with code 22.
        errors = run("acl", "edit", "-type", "cluster", "-group", "bin:none,login").getOutput().getOutputErrors();
        Assert.assertEquals(22, errors.get(0).getErrorCode());
        Assert.assertTrue(errors.get(0).getErrorDescription(),
                errors.get(0).getErrorDescription().startsWith("Error for user bin: Invalid to use none with permissions"));
        // No request was sent for any of the inputs above.
        Assert.assertEquals(before, standIn.requests().size());
    }

    /**
     * A cluster configuration template whose %s takes extra root flags. Its ACL gives daemon allow
     * 1 and group bin allow 16. Both daemon and group bin satisfy its create-volumes ACE, as the
     * assertions show. Uid 5000 owns the cluster, and the license allows mirrors.
     */
    private static final String CONFIG = "config { props { acl { acl { principal { princId: 1 } allow: 1 }"
            + " acl { principal { princId: -2147483646 } allow: 16 } }"
            + " aces { aces { clusterAction: CLUSTER_CREATE_VOLUMES expr: \"u:daemon g:bin |\" } } }"
            + " clusterOwnerUid: 5000 clusterAceSupported: true volumeAceSupported: true %s }"
            + " license { createMirror: true }";

    @Test
    public void userpermsEvaluatesEachUsersPermissionsLocally() throws Exception {
        // The volume ACL gives daemon allow 33 = 1 + 32, which comes out as dump and fc. Daemon
        // passes the VOLUME_READ ACE but not the VOLUME_WRITE ACE, which names only bin.
        answer(CLDB, QUERY, "status: 0 " + String.format(CONFIG, "")
                + " userInfo { name: \"daemon\" creds { uid: 1 gids: 1 userName: \"daemon\" } }"
                + " permEntity { type: OBJECT_TYPE_VOLUME volProp { volumeName: \"v1\""
                + " acl { acl { principal { princId: 1 } allow: 33 } }"
                + " volumeAces { aces { accessType: VOLUME_READ expr: \"p\" } aces { accessType: VOLUME_WRITE expr: \"u:bin\" } } } }");
        // -opmask gives one mask per user, in the same order, and -name may list several volumes.
        String out = json(run("acl", "userperms", "-type", "volume", "-name", "v1,v2", "-user", "daemon,bin",
                "-opmask", "3,7"));
        // Every user, mask and volume named is sent, even though the reply describes only daemon
        // and v1.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("userNames: \"daemon\" userNames: \"bin\""
                + " clusterOpMasks: 3 clusterOpMasks: 7 entities { type: OBJECT_TYPE_VOLUME name: \"v1\" }"
                + " entities { type: OBJECT_TYPE_VOLUME name: \"v2\" } }"));
        // Permissions are worked out from the reply: login comes from cluster ACL allow 1, cv from
        // the ACE, and the rest are 0. Only users and entities that appear in the reply are
        // listed, and the unset DataPlacement license shows as false.
        Assert.assertEquals("{\"ClusterProperties\":{\"Licenses\":{\"CreateMirror\":true,\"DataPlacement\":false}},"
                + "\"UserProperties\":{\"daemon\":{\"ClusterPerms\":{\"login\":\"1\",\"ss\":\"0\",\"cv\":\"1\","
                + "\"cp\":\"0\",\"a\":\"0\",\"fc\":\"0\",\"cip\":\"0\",\"aip\":\"0\",\"cir\":\"0\",\"air\":\"0\",\"och\":\"0\"},"
                + "\"VolumePerms\":{\"v1\":{\"dump\":\"1\",\"restore\":\"0\",\"m\":\"0\",\"d\":\"0\",\"a\":\"0\",\"fc\":\"1\","
                + "\"VOLUME_READ\":\"1\",\"VOLUME_WRITE\":\"0\"}}}}}", out);
    }

    @Test
    public void userpermsGivesTheOwnerEverythingAndRootByTheClustersRule() throws Exception {
        // Uid 5000 matches clusterOwnerUid. Root has uid 0 and gid 2 (bin), and the policy's ACL
        // gives group bin allow 1.
        String users = " userInfo { name: \"owner\" creds { uid: 5000 } }"
                + " userInfo { name: \"root\" creds { uid: 0 gids: 2 } }"
                + " permEntity { type: OBJECT_TYPE_SECURITYPOLICY secPolProp { policyName: \"p1\""
                + " acl { acl { principal { princId: -2147483646 } allow: 1 } } } }";
        answer(CLDB, QUERY, "status: 0 " + String.format(CONFIG, "") + users);
        String out = json(run("acl", "userperms", "-type", "securitypolicy", "-name", "p1", "-user", "owner,root"));
        // The cluster owner gets every cluster and policy permission, though no ACL entry names
        // it.
        Assert.assertTrue(out, out.contains("\"owner\":{\"ClusterPerms\":{\"login\":\"1\",\"ss\":\"1\",\"cv\":\"1\","));
        Assert.assertTrue(out, out.contains("\"SecurityPolicyPerms\":{\"p1\":{\"r\":\"1\",\"a\":\"1\",\"fc\":\"1\"}}"));
        // root, not squashed, holds group bin: ss by the ACL, cv by the ACE, r on the policy
        Assert.assertTrue(out, out.contains("\"root\":{\"ClusterPerms\":{\"login\":\"0\",\"ss\":\"1\",\"cv\":\"1\","));
        Assert.assertTrue(out, out.endsWith("\"SecurityPolicyPerms\":{\"p1\":{\"r\":\"1\",\"a\":\"0\",\"fc\":\"0\"}}}}}"));

        // With squashRoot set, root loses the rights it held through group bin.
        answer(CLDB, QUERY, "status: 0 " + String.format(CONFIG, "squashRoot: true") + users);
        out = json(run("acl", "userperms", "-type", "securitypolicy", "-name", "p1", "-user", "owner,root"));
        Assert.assertTrue(out, out.contains("\"root\":{\"ClusterPerms\":{\"login\":\"0\",\"ss\":\"0\",\"cv\":\"0\","));
        // With rejectRoot set and the cluster ACE expression replaced by "p", root gets no cluster
        // or policy permission at all.
        answer(CLDB, QUERY, "status: 0 " + String.format(CONFIG, "rejectRoot: true").replace(
                "u:daemon g:bin |", "p") + users);
        out = json(run("acl", "userperms", "-type", "securitypolicy", "-name", "p1", "-user", "owner,root"));
        Assert.assertTrue(out, out.endsWith("\"root\":{\"ClusterPerms\":{\"login\":\"0\",\"ss\":\"0\",\"cv\":\"0\","
                + "\"cp\":\"0\",\"a\":\"0\",\"fc\":\"0\",\"cip\":\"0\",\"aip\":\"0\",\"cir\":\"0\",\"air\":\"0\",\"och\":\"0\"},"
                + "\"SecurityPolicyPerms\":{\"p1\":{\"r\":\"0\",\"a\":\"0\",\"fc\":\"0\"}}}}}"));
    }
}
