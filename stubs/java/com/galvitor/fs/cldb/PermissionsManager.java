// Stand-in for the cluster client library's permissions evaluator, written for this project: tells
// which cluster or volume actions (as SecurityCommandHelper names them) a user's credentials allow,
// from the cluster configuration a permissions query returns. The cluster owner may do every
// action; with rejectRoot, root may do none; with squashRoot, root counts as a user of no uid and
// no group. Otherwise the object's ACL decides, but for cluster actions that a cluster ACE covers
// while a cluster ACE processor is set. With a volume ACE processor set, the volume's ACEs add one
// entry per data access (VOLUME_READ, VOLUME_WRITE).
package com.galvitor.fs.cldb;

import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.utils.ACL;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.PolicyServerProto;
import com.galvitor.fs.proto.Security;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PermissionsManager {
    private static final PermissionsManager INSTANCE = new PermissionsManager();

    /** One action and whether it is allowed. */
    public static class ActionPermission {
        public final String action;
        public final boolean allow;

        ActionPermission(String action, boolean allow) {
            this.action = action;
            this.allow = allow;
        }
    }

    private int clusterOwnerUid = -1;
    private boolean rejectRoot;
    private boolean squashRoot;
    private CLDBProto.ClusterProperties props = CLDBProto.ClusterProperties.getDefaultInstance();
    private ClusterAceProcessor clusterAccessController;
    private VolumeAceProcessor volumeAccessController;

    public static PermissionsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Takes a cluster's configuration, dropping any ACE processor set before. The first argument
     * is not read (callers pass null).
     */
    public synchronized void initializeInstance(Object unused, int clusterOwnerUid, boolean rejectRoot,
            boolean squashRoot, CLDBProto.ClusterProperties props) {
        this.clusterOwnerUid = clusterOwnerUid;
        this.rejectRoot = rejectRoot;
        this.squashRoot = squashRoot;
        this.props = props;
        this.clusterAccessController = null;
        this.volumeAccessController = null;
    }

    public synchronized void setClusterAccessController(ClusterAceProcessor controller) {
        this.clusterAccessController = controller;
    }

    public synchronized void setVolumeAccessController(VolumeAceProcessor controller) {
        this.volumeAccessController = controller;
    }

    /** The cluster's actions (volProp null) or the volume's, each with whether creds allow it. */
    public synchronized List<ActionPermission> getUserPermissions(Security.CredentialsMsg creds,
            CLDBProto.VolumeProperties volProp) {
        boolean cluster = volProp == null;
        CLDBProto.SecureObjectType type = cluster ? CLDBProto.SecureObjectType.OBJECT_TYPE_CLUSTER
                : CLDBProto.SecureObjectType.OBJECT_TYPE_VOLUME;
        String[] table = cluster ? SecurityCommandHelper.clusterActionsDescription
                : SecurityCommandHelper.volumeActionsDescription;
        ACL acl = new ACL(cluster ? props.getAcl() : volProp.getAcl());
        Security.CredentialsMsg who = applyRootRules(creds, rejectRoot, squashRoot);
        boolean owner = who != null && who.hasUid() && who.getUid() == clusterOwnerUid;

        List<ActionPermission> result = new ArrayList<>();
        for (int i = 0; i + 1 < table.length; i += 2) {
            String action = table[i];
            boolean allow;
            if (who == null) {
                allow = false;
            } else if (owner) {
                allow = true;
            } else {
                Boolean byAce = cluster && clusterAccessController != null
                        ? clusterAccessController.isAllowed(who, action, props.getAces()) : null;
                allow = byAce != null ? byAce
                        : acl.verifyPermissions(who, SecurityCommandHelper.convertActionsToMask(action, ",", type));
            }
            result.add(new ActionPermission(action, allow));
        }
        if (!cluster && volumeAccessController != null) {
            for (Common.VolumeAceEntry entry : volProp.getVolumeAces().getAcesList()) {
                result.add(new ActionPermission(entry.getAccessType().name(),
                        who != null && volumeAccessController.isAllowed(who, entry)));
            }
        }
        return result;
    }

    /**
     * Sorts the cluster actions that identity policies decide into those the credentials are
     * allowed and those they are denied: an action whose denied identities hold the user, one of
     * its groups or one of its roles is denied; else one whose allowed identities hold one of them
     * is allowed; else it is in neither.
     */
    public synchronized void segregateClusterResourceActionForUser(Security.CredentialsMsg creds,
            Set<String> allowed, Set<String> denied, List<PolicyServerProto.ClusterResourceActionEntry> entries) {
        for (PolicyServerProto.ClusterResourceActionEntry entry : entries) {
            if (holds(entry.getDeniedList(), creds)) {
                denied.add(entry.getAction());
            } else if (holds(entry.getAllowedList(), creds)) {
                allowed.add(entry.getAction());
            }
        }
    }

    private static boolean holds(List<PolicyServerProto.IdentityInfoMsg> identities, Security.CredentialsMsg creds) {
        for (PolicyServerProto.IdentityInfoMsg identity : identities) {
            switch (identity.getType()) {
                case User:
                    if (creds.hasUid() && creds.getUid() == identity.getId()) {
                        return true;
                    }
                    break;
                case Group:
                    if (creds.getGidsList().contains(identity.getId())) {
                        return true;
                    }
                    break;
                case Role:
                    if (creds.getRidsList().contains(identity.getId())) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /** The credentials to judge by: null where root is rejected, a bare user where it is squashed. */
    static Security.CredentialsMsg applyRootRules(Security.CredentialsMsg creds, boolean rejectRoot,
            boolean squashRoot) {
        if (creds.hasUid() && creds.getUid() == 0) {
            if (rejectRoot) {
                return null;
            }
            if (squashRoot) {
                return Security.CredentialsMsg.getDefaultInstance();
            }
        }
        return creds;
    }
}
