// Stand-in for the cluster client library's security policy permissions evaluator, written for this
// project: tells which security policy actions (as SecurityCommandHelper names them) a user's
// credentials allow. Root is rejected or squashed as the cluster says; the cluster owner, and whoever
// has full control of the cluster (by a cluster ACE where one covers it, else by the cluster ACL),
// may do every action; otherwise the policy's ACL decides.
package com.galvitor.baseutils.utils;

import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.fs.cldb.ClusterAceProcessor;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import java.util.ArrayList;
import java.util.List;

public class PolicyServerPermissionsManager {

    /** One action and whether it is allowed. */
    public static class PoilicyActionPermission {
        public final String action;
        public final boolean allow;

        PoilicyActionPermission(String action, boolean allow) {
            this.action = action;
            this.allow = allow;
        }
    }

    private final Security.AccessControlList clusterAcl;
    private final CLDBProto.ClusterAces clusterAces;
    private final CLDBProto.ClusterAces clusterIamAces;
    private final int clusterOwnerUid;
    private final boolean rejectRoot;
    private final boolean squashRoot;

    private PolicyServerPermissionsManager(Security.AccessControlList clusterAcl, CLDBProto.ClusterAces clusterAces,
            CLDBProto.ClusterAces clusterIamAces, int clusterOwnerUid, boolean rejectRoot, boolean squashRoot) {
        this.clusterAcl = clusterAcl;
        this.clusterAces = clusterAces;
        this.clusterIamAces = clusterIamAces;
        this.clusterOwnerUid = clusterOwnerUid;
        this.rejectRoot = rejectRoot;
        this.squashRoot = squashRoot;
    }

    /** A manager for one cluster's configuration. */
    public static PolicyServerPermissionsManager getInstance(Security.AccessControlList clusterAcl,
            CLDBProto.ClusterAces clusterAces, CLDBProto.ClusterAces clusterIamAces, int clusterOwnerUid,
            boolean rejectRoot, boolean squashRoot) {
        return new PolicyServerPermissionsManager(clusterAcl, clusterAces, clusterIamAces, clusterOwnerUid,
                rejectRoot, squashRoot);
    }

    /** The policy's actions, each with whether creds allow it. */
    public List<PoilicyActionPermission> getUserPermissions(Security.CredentialsMsg creds,
            Common.SecurityPolicyProperties secPolProp) {
        Security.CredentialsMsg who = creds;
        if (creds.hasUid() && creds.getUid() == 0) {
            who = rejectRoot ? null : squashRoot ? Security.CredentialsMsg.getDefaultInstance() : creds;
        }
        boolean all = who != null && ((who.hasUid() && who.getUid() == clusterOwnerUid) || clusterFullControl(who));
        ACL acl = new ACL(secPolProp.getAcl());
        String[] table = SecurityCommandHelper.securityPolicyActionsDescription;
        List<PoilicyActionPermission> result = new ArrayList<>();
        for (int i = 0; i + 1 < table.length; i += 2) {
            boolean allow = who != null && (all || acl.verifyPermissions(who, SecurityCommandHelper
                    .convertActionsToMask(table[i], ",", CLDBProto.SecureObjectType.OBJECT_TYPE_SECURITYPOLICY)));
            result.add(new PoilicyActionPermission(table[i], allow));
        }
        return result;
    }

    private boolean clusterFullControl(Security.CredentialsMsg who) {
        ClusterAceProcessor aces = new ClusterAceProcessor(null);
        Boolean byAce = aces.isAllowed(who, "fc", clusterAces);
        if (byAce == null) {
            byAce = aces.isAllowed(who, "fc", clusterIamAces);
        }
        if (byAce != null) {
            return byAce;
        }
        return new ACL(clusterAcl).verifyPermissions(who, SecurityCommandHelper.convertActionsToMask("fc", ",",
                CLDBProto.SecureObjectType.OBJECT_TYPE_CLUSTER));
    }
}
