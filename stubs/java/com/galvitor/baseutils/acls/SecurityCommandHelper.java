// Stand-in for the cluster client library's ACL helper, written for this project: the cluster
// action bits the command files ask about (bit n of a cluster ACL entry's allow mask), and the
// actions of clusters, volumes and security policies by short name and description, turned into
// ACL masks and back. The names and descriptions are this stand-in's own.
package com.galvitor.baseutils.acls;

import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SecurityCommandHelper {
    /** May log in and read the cluster's configuration ("login"). */
    public static final int CLUSTER_READ_MASK = 1 << 0;

    /** May start and stop services on the cluster's nodes. */
    public static final int CLUSTER_START_STOP_SERVICES_MASK = 1 << 4;

    /**
     * Cluster actions, as pairs of short name and description; a cluster ACL entry's mask holds
     * the action at index n of CLUSTER_ACTION_BITS in bit n.
     */
    public static final String[] clusterActionsDescription = {
            "login", "Log in, and read the cluster's configuration",
            "ss", "Start and stop services",
            "cv", "Create volumes",
            "cp", "Create security policies",
            "a", "Administer the cluster's ACL and ACEs",
            "fc", "Full control but for the ACL and ACEs",
            "cip", "Create IAM policies",
            "aip", "Administer IAM policies",
            "cir", "Create IAM roles",
            "air", "Administer IAM roles",
            "och", "Manage OCH copiers"};

    private static final String[] CLUSTER_ACTION_BITS =
            {"login", "cv", "cp", "a", "ss", "fc", "cip", "aip", "cir", "air", "och"};

    /** Volume actions, as pairs of short name and description; bit n is the n-th action. */
    public static final String[] volumeActionsDescription = {
            "dump", "Dump the volume",
            "restore", "Restore the volume from a dump",
            "m", "Modify the volume's properties",
            "d", "Delete the volume",
            "a", "Administer the volume's ACL",
            "fc", "Full control of the volume"};

    /** Security policy actions, as pairs of short name and description; bit n is the n-th action. */
    public static final String[] securityPolicyActionsDescription = {
            "r", "Read the security policy",
            "a", "Administer the security policy's ACL",
            "fc", "Full control of the security policy"};

    /** The action names of a type, in bit order (bit n: index n). */
    private static List<String> actionBits(CLDBProto.SecureObjectType objType) {
        if (objType == CLDBProto.SecureObjectType.OBJECT_TYPE_CLUSTER) {
            return Arrays.asList(CLUSTER_ACTION_BITS);
        }
        List<String> bits = new ArrayList<>();
        String[] table = objType == CLDBProto.SecureObjectType.OBJECT_TYPE_VOLUME ? volumeActionsDescription
                : objType == CLDBProto.SecureObjectType.OBJECT_TYPE_SECURITYPOLICY ? securityPolicyActionsDescription
                : new String[0];
        for (int i = 0; i + 1 < table.length; i += 2) {
            bits.add(table[i]);
        }
        return bits;
    }

    /**
     * The mask of a list of short action names split by sep (a regex), e.g. "dump,m" for a
     * volume; IllegalArgumentException names the first one the type has not.
     */
    public static int convertActionsToMask(String actions, String sep, CLDBProto.SecureObjectType objType) {
        List<String> bits = actionBits(objType);
        int mask = 0;
        for (String action : actions.split(sep)) {
            int bit = bits.indexOf(action.trim().toLowerCase());
            if (bit < 0) {
                throw new IllegalArgumentException("Invalid permission '" + action.trim() + "'");
            }
            mask |= 1 << bit;
        }
        return mask;
    }

    /**
     * The actions a mask holds, in the order the description table lists them: their short names,
     * or their descriptions where shortFormat is false. Bits no action has are left out.
     */
    public static List<String> formatActionMask(int mask, CLDBProto.SecureObjectType objType, boolean shortFormat) {
        List<String> bits = actionBits(objType);
        String[] table = objType == CLDBProto.SecureObjectType.OBJECT_TYPE_CLUSTER ? clusterActionsDescription
                : objType == CLDBProto.SecureObjectType.OBJECT_TYPE_VOLUME ? volumeActionsDescription
                : objType == CLDBProto.SecureObjectType.OBJECT_TYPE_SECURITYPOLICY ? securityPolicyActionsDescription
                : new String[0];
        List<String> result = new ArrayList<>();
        for (int i = 0; i + 1 < table.length; i += 2) {
            if ((mask & (1 << bits.indexOf(table[i]))) != 0) {
                result.add(shortFormat ? table[i] : table[i + 1]);
            }
        }
        return result;
    }
}
