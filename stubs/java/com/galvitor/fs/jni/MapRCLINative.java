// Stand-in for the cluster client library's native CLI calls, written for this project: a role
// is present when the cluster's IAM server knows it (IamRolesHelper).
package com.galvitor.fs.jni;

import com.galvitor.security.IamRolesHelper;

public final class MapRCLINative {
    private MapRCLINative() {
    }

    /** Whether the default cluster's IAM server has a role of this name. */
    public static boolean validateRolePresence(String role) {
        try {
            new IamRolesHelper(null).getRoleId(role);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }
}
