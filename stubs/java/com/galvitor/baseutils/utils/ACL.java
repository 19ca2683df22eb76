// Stand-in for the cluster client library's ACL checker, written for this project. An entry's
// principal is -1 for all users, a uid, or a gid with the top bit set; an entry applies to the
// credentials when it names all users, their uid or one of their groups. The actions allowed are
// those some applying entry allows and none denies.
package com.galvitor.baseutils.utils;

import com.galvitor.fs.proto.Security;

public class ACL {
    private static final int GROUP_BIT = 0x80000000;

    private final Security.AccessControlList acl;

    public ACL(Security.AccessControlList acl) {
        this.acl = acl;
    }

    public static boolean allUsers(int princId) {
        return princId == -1;
    }

    public static boolean isUid(int princId) {
        return (princId & GROUP_BIT) == 0;
    }

    public static int getGid(int princId) {
        return princId & ~GROUP_BIT;
    }

    /** True when every action bit in actions is allowed to the credentials. */
    public boolean verifyPermissions(Security.CredentialsMsg creds, int actions) {
        int allowed = 0;
        int denied = 0;
        for (Security.AclEntry entry : acl.getAclList()) {
            if (appliesTo(entry.getPrincipal().getPrincId(), creds)) {
                allowed |= entry.getAllow();
                denied |= entry.getDeny();
            }
        }
        return (allowed & ~denied & actions) == actions;
    }

    private static boolean appliesTo(int princId, Security.CredentialsMsg creds) {
        if (allUsers(princId)) {
            return true;
        }
        if (isUid(princId)) {
            return creds.hasUid() && creds.getUid() == princId;
        }
        return creds.getGidsList().contains(getGid(princId));
    }
}
