// Stand-in for the cluster client library's identity (IAM) policy helpers, written for this
// project: identities by type and id, a resource's URN and actions, and the names of task
// statuses. A task status reads as its enum name without "Task", in lower case (e.g. "pending").
package com.galvitor.fs.policyserver.iam;

import com.galvitor.fs.proto.PolicyServerProto.IdentityInfoMsg;
import com.galvitor.fs.proto.PolicyServerProto.IdentityType;
import com.galvitor.fs.proto.PolicyServerProto.ResourceInfoMsg;
import com.galvitor.fs.proto.PolicyServerProto.ResourceTaskStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class IamSupportUtils {
    private IamSupportUtils() {
    }

    /** One identity of the type per id. */
    public static HashSet<IdentityInfoMsg> getIdentities(Set<Integer> ids, IdentityType type) {
        HashSet<IdentityInfoMsg> identities = new HashSet<>();
        for (int id : ids) {
            identities.add(IdentityInfoMsg.newBuilder().setType(type).setId(id).build());
        }
        return identities;
    }

    public static HashSet<Integer> getUserIds(Set<IdentityInfoMsg> identities) {
        return idsOf(identities, IdentityType.User);
    }

    public static HashSet<Integer> getGroupIds(Set<IdentityInfoMsg> identities) {
        return idsOf(identities, IdentityType.Group);
    }

    public static HashSet<Integer> getRoleIds(Set<IdentityInfoMsg> identities) {
        return idsOf(identities, IdentityType.Role);
    }

    private static HashSet<Integer> idsOf(Set<IdentityInfoMsg> identities, IdentityType type) {
        HashSet<Integer> ids = new HashSet<>();
        for (IdentityInfoMsg identity : identities) {
            if (identity.getType() == type) {
                ids.add(identity.getId());
            }
        }
        return ids;
    }

    /** "User", "Group" or "Role". */
    public static String getIdentityType(IdentityType type) {
        return type.name();
    }

    public static String getResourceUrn(ResourceInfoMsg resource) {
        return resource.getUrn();
    }

    public static HashSet<String> getResourceActions(ResourceInfoMsg resource) {
        return new HashSet<>(resource.getActionsList());
    }

    /** A policy's status: the status of the tasks that apply it, named as a task status. */
    public static String getIdentityPolicyStatus(ResourceTaskStatus status) {
        return getResourceTaskStatus(status);
    }

    public static String getResourceTaskStatus(ResourceTaskStatus status) {
        return status.name().substring("Task".length()).toLowerCase();
    }

    /** The status named so (any case), or null. */
    public static ResourceTaskStatus getResponseTaskStatus(String name) {
        for (ResourceTaskStatus status : ResourceTaskStatus.values()) {
            if (getResourceTaskStatus(status).equalsIgnoreCase(name.trim())) {
                return status;
            }
        }
        return null;
    }

    /** The names of all task statuses. */
    public static List<String> getResourceTaskStatusList() {
        List<String> names = new ArrayList<>();
        for (ResourceTaskStatus status : ResourceTaskStatus.values()) {
            names.add(getResourceTaskStatus(status));
        }
        return names;
    }
}
