// Stand-in for the cluster client library's native ticket and key calls, written for this
// project. Keys and tickets live in this process only: a cluster has a ticket once one was set
// for it, and a ticket is generated only under a key that was set for its key type.
package com.galvitor.security;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.galvitor.login.common.TicketOptionalParams;
import com.google.protobuf.ByteString;

public final class Security {
    private static final int ENOENT = 2;
    private static final int KEY_BYTES = 32;

    /** The longest lifetime a ticket may be given, in seconds. */
    public static final long MAX_EXPIRY_TIME = Integer.MAX_VALUE;

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<com.galvitor.fs.proto.Security.ServerKeyType, com.galvitor.fs.proto.Security.Key> KEYS =
            new ConcurrentHashMap<>();
    private static final Map<String, com.galvitor.fs.proto.Security.TicketAndKey> TICKETS =
            new ConcurrentHashMap<>();

    private Security() {
    }

    /** The ticket set for the cluster under the key type; null and err ENOENT when there is none. */
    public static com.galvitor.fs.proto.Security.TicketAndKey GetTicketAndKeyForCluster(
            com.galvitor.fs.proto.Security.ServerKeyType keyType, String cluster, MutableInt err) {
        com.galvitor.fs.proto.Security.TicketAndKey t = cluster == null ? null : TICKETS.get(keyType + "/" + cluster);
        err.SetValue(t == null ? ENOENT : 0);
        return t;
    }

    public static void SetKey(com.galvitor.fs.proto.Security.ServerKeyType keyType,
            com.galvitor.fs.proto.Security.Key key) {
        KEYS.put(keyType, key);
    }

    /**
     * A ticket for the user with a new random key, made under the key set for the key type; null
     * and err ENOENT when no key is set. The lifetimes and the options are accepted and not used.
     */
    public static com.galvitor.fs.proto.Security.TicketAndKey GenerateTicketAndKey(
            com.galvitor.fs.proto.Security.ServerKeyType keyType, String userName, int uid, int[] gids,
            long expiry, long renewal, TicketOptionalParams options, MutableInt err) {
        if (!KEYS.containsKey(keyType)) {
            err.SetValue(ENOENT);
            return null;
        }
        byte[] key = new byte[KEY_BYTES];
        RANDOM.nextBytes(key);
        com.galvitor.fs.proto.Security.CredentialsMsg.Builder creds =
                com.galvitor.fs.proto.Security.CredentialsMsg.newBuilder().setUserName(userName).setUid(uid);
        for (int gid : gids) {
            creds.addGids(gid);
        }
        err.SetValue(0);
        return com.galvitor.fs.proto.Security.TicketAndKey.newBuilder()
                .setUserCreds(creds)
                .setUserKey(com.galvitor.fs.proto.Security.Key.newBuilder().setKey(ByteString.copyFrom(key)))
                .build();
    }

    /** Sets the cluster's ticket under the key type; a null ticket takes it away. */
    public static void SetTicketAndKey(com.galvitor.fs.proto.Security.ServerKeyType keyType, String cluster,
            com.galvitor.fs.proto.Security.TicketAndKey ticket) {
        if (ticket == null) {
            TICKETS.remove(keyType + "/" + cluster);
        } else {
            TICKETS.put(keyType + "/" + cluster, ticket);
        }
    }

    /** A ticket is usable when it holds a key. */
    public static boolean IsTicketAndKeyUsable(com.galvitor.fs.proto.Security.TicketAndKey ticketAndKey) {
        return ticketAndKey != null && ticketAndKey.hasUserKey();
    }
}
