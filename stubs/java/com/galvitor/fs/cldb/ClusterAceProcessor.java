// Stand-in for the cluster client library's cluster ACE checker, written for this project: decides
// a cluster action by the access-control expression (see AceHelper) that the cluster's ACEs hold
// for it, evaluated against the caller's credentials.
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.UnixUserGroupHelper;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

public class ClusterAceProcessor {
    /** The ACL action names (as SecurityCommandHelper names them) that a cluster ACE can decide. */
    private static final Map<String, CLDBProto.ClusterActions> ACTIONS = Map.of(
            "login", CLDBProto.ClusterActions.CLUSTER_READ_ONLY,
            "ss", CLDBProto.ClusterActions.CLUSTER_START_STOP_SERVICES,
            "cv", CLDBProto.ClusterActions.CLUSTER_CREATE_VOLUMES,
            "a", CLDBProto.ClusterActions.CLUSTER_ADMIN,
            "fc", CLDBProto.ClusterActions.CLUSTER_FULL_CONTROL);

    private final CLDBProto.ClusterAces aces;

    /** aces: the ACEs to decide by; null: the cluster's own, as isAllowed is given them. */
    public ClusterAceProcessor(CLDBProto.ClusterAces aces) {
        this.aces = aces;
    }

    /**
     * Whether the ACE for the named ACL action lets the credentials do it; null where no ACE
     * covers the action, so that the ACL decides.
     */
    public Boolean isAllowed(Security.CredentialsMsg creds, String action, CLDBProto.ClusterAces clusterAces) {
        CLDBProto.ClusterAces use = aces != null ? aces : clusterAces;
        CLDBProto.ClusterActions clusterAction = ACTIONS.get(action);
        if (use == null || clusterAction == null) {
            return null;
        }
        for (CLDBProto.ClusterAceEntry entry : use.getAcesList()) {
            if (entry.getClusterAction() == clusterAction) {
                return matches(entry.getExpr().toStringUtf8(), creds);
            }
        }
        return null;
    }

    /**
     * Evaluates a postfix expression for the credentials: p holds for everyone, u:<name> for the
     * user of that name or uid, g:<name> where the credentials hold that group's id; r:<role>
     * never (credentials here carry no roles). A malformed expression allows nothing.
     */
    static boolean matches(String postfix, Security.CredentialsMsg creds) {
        Deque<Boolean> stack = new ArrayDeque<>();
        for (String token : postfix.trim().split("\\s+")) {
            if (token.isEmpty()) {
                continue;
            }
            if (token.equals("!")) {
                if (stack.isEmpty()) {
                    return false;
                }
                stack.push(!stack.pop());
            } else if (token.equals("&") || token.equals("|")) {
                if (stack.size() < 2) {
                    return false;
                }
                boolean right = stack.pop();
                boolean left = stack.pop();
                stack.push(token.equals("&") ? left && right : left || right);
            } else {
                stack.push(term(token, creds));
            }
        }
        return stack.size() == 1 && stack.pop();
    }

    private static boolean term(String token, Security.CredentialsMsg creds) {
        if (token.equals("p")) {
            return true;
        }
        String name = token.length() > 2 ? token.substring(2) : "";
        UnixUserGroupHelper users = new UnixUserGroupHelper();
        try {
            if (token.startsWith("u:")) {
                if (name.equals(creds.getUserName())) {
                    return true;
                }
                int uid = name.matches("\\d+") ? Integer.parseInt(name) : users.getUserId(name);
                return creds.hasUid() && creds.getUid() == uid;
            }
            if (token.startsWith("g:")) {
                int gid = name.matches("\\d+") ? Integer.parseInt(name) : users.getGroupId(name);
                return creds.getGidsList().contains(gid);
            }
        } catch (SecurityException e) {
            return false; // no such user or group here
        }
        return false;
    }
}
