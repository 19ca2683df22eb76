// Stand-in for the cluster client library's IAM role lookup, written for this project: asks the
// cluster's IAM server for a role by name (role info) or by id (the role list), as
// UnixUserGroupHelper asks this machine for users and groups.
package com.galvitor.security;

import com.galvitor.baseutils.iamserverutils.IamServerRpcCommonUtils;
import com.galvitor.fs.proto.IAMServerProto;

public class IamRolesHelper {
    private final String cluster;

    /** cluster null: the default cluster. */
    public IamRolesHelper(String cluster) {
        this.cluster = cluster;
    }

    /** The id of the role of this name; SecurityException when there is none. */
    public int getRoleId(String roleName) {
        IAMServerProto.RoleLookupResponse resp;
        try {
            byte[] data = IamServerRpcCommonUtils.getInstance().sendRequestToIamServer(cluster,
                    IAMServerProto.IAMRoleProc.RoleInfoProc.getNumber(),
                    IAMServerProto.RoleLookupRequest.newBuilder().setName(roleName).build(),
                    IAMServerProto.RoleLookupResponse.class);
            if (data == null) {
                throw new SecurityException("No answer from the IAM server looking up role " + roleName);
            }
            resp = IAMServerProto.RoleLookupResponse.parseFrom(data);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new SecurityException("Can't look up role " + roleName, e);
        }
        if (resp.getStatus() != 0 || !resp.getRoleInfo().hasRId()) {
            throw new SecurityException("Unknown role " + roleName);
        }
        return resp.getRoleInfo().getRId();
    }

    /** The name of the role with this id; SecurityException when there is none. */
    public String getRolename(int roleId) {
        IAMServerProto.RoleListResponse resp;
        try {
            byte[] data = IamServerRpcCommonUtils.getInstance().sendRequestToIamServer(cluster,
                    IAMServerProto.IAMRoleProc.RoleListProc.getNumber(),
                    IAMServerProto.RoleListRequest.getDefaultInstance(), IAMServerProto.RoleListResponse.class);
            if (data == null) {
                throw new SecurityException("No answer from the IAM server looking up role id " + roleId);
            }
            resp = IAMServerProto.RoleListResponse.parseFrom(data);
        } catch (SecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new SecurityException("Can't look up role id " + roleId, e);
        }
        for (IAMServerProto.RoleInfo role : resp.getRoleInfoList()) {
            if (role.getRId() == roleId) {
                return role.getRName();
            }
        }
        throw new SecurityException("Unknown role id " + roleId);
    }
}
