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

    private static final int EACCES = 13;
    private static final int EINVAL = 22;
    private static final int ENOTSUP = 95;
    private static final int IV_BYTES = 12;

    /** A new random key. */
    public static com.galvitor.fs.proto.Security.Key GenerateRandomKey() {
        byte[] key = new byte[KEY_BYTES];
        RANDOM.nextBytes(key);
        return com.galvitor.fs.proto.Security.Key.newBuilder().setKey(ByteString.copyFrom(key)).build();
    }

    /** The data as text fit for a key or ticket file: its Base64 form. */
    public static byte[] EncodeDataForWritingToKeyFile(byte[] data, MutableInt err) {
        if (data == null) {
            err.SetValue(EINVAL);
            return null;
        }
        err.SetValue(0);
        return java.util.Base64.getEncoder().encode(data);
    }

    /** The data that EncodeDataForWritingToKeyFile encoded; null and err EINVAL where it is no such text. */
    public static byte[] DecodeDataFromKeyFile(byte[] encoded, MutableInt err) {
        try {
            byte[] data = java.util.Base64.getDecoder().decode(new String(encoded,
                    java.nio.charset.StandardCharsets.US_ASCII).trim());
            err.SetValue(0);
            return data;
        } catch (IllegalArgumentException e) {
            err.SetValue(EINVAL);
            return null;
        }
    }

    /** This stand-in has no hardware security module. */
    public static boolean isHSMFeatureEnabled() {
        return false;
    }

    /** There is no hardware security module to hold a key: null and err ENOTSUP. */
    public static com.galvitor.fs.proto.Security.Key getCLDBKeyFromHSM(MutableInt err) {
        err.SetValue(ENOTSUP);
        return null;
    }

    /**
     * A ticket for the user with a new random key, made under the given server key; null and err
     * EINVAL when the key holds no bytes. The lifetimes and the flags are accepted and not used.
     */
    public static com.galvitor.fs.proto.Security.TicketAndKey GenerateTicketAndKeyUsingServerKey(
            com.galvitor.fs.proto.Security.ServerKeyType keyType, com.galvitor.fs.proto.Security.Key serverKey,
            String userName, int uid, int[] gids, long expiry, int renewal, boolean canUserImpersonate,
            int flags, MutableInt err) {
        if (serverKey == null || serverKey.getKey().isEmpty()) {
            err.SetValue(EINVAL);
            return null;
        }
        com.galvitor.fs.proto.Security.CredentialsMsg.Builder creds =
                com.galvitor.fs.proto.Security.CredentialsMsg.newBuilder().setUserName(userName).setUid(uid);
        for (int gid : gids) {
            creds.addGids(gid);
        }
        err.SetValue(0);
        return com.galvitor.fs.proto.Security.TicketAndKey.newBuilder()
                .setUserCreds(creds)
                .setUserKey(GenerateRandomKey())
                .build();
    }

    /**
     * Takes in the tickets of a ticket file: a line per cluster, its name, a space and the ticket as
     * EncodeDataForWritingToKeyFile wrote it. They are the tickets the master server issues, so
     * they are set under CldbKey. 0, ENOENT when the file is missing, EACCES when it can't be read,
     * EINVAL when a line holds no ticket.
     */
    public static int SetTicketAndKeyFile(String path) {
        java.nio.file.Path file = java.nio.file.Paths.get(path);
        if (!java.nio.file.Files.exists(file)) {
            return ENOENT;
        }
        java.util.List<String> lines;
        try {
            lines = java.nio.file.Files.readAllLines(file, java.nio.charset.StandardCharsets.US_ASCII);
        } catch (java.io.IOException e) {
            return EACCES;
        }
        Map<String, com.galvitor.fs.proto.Security.TicketAndKey> read = new java.util.HashMap<>();
        for (String line : lines) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String[] parts = line.trim().split("\\s+");
            MutableInt err = new MutableInt();
            byte[] data = parts.length == 2 ? DecodeDataFromKeyFile(parts[1].getBytes(
                    java.nio.charset.StandardCharsets.US_ASCII), err) : null;
            try {
                if (data == null) {
                    return EINVAL;
                }
                read.put(parts[0], com.galvitor.fs.proto.Security.TicketAndKey.parseFrom(data));
            } catch (com.google.protobuf.InvalidProtocolBufferException e) {
                return EINVAL;
            }
        }
        if (read.isEmpty()) {
            return EINVAL;
        }
        read.forEach((cluster, ticket) -> SetTicketAndKey(com.galvitor.fs.proto.Security.ServerKeyType.CldbKey,
                cluster, ticket));
        return 0;
    }

    /**
     * Sets the key of the key type from a key file as genkey writes it (the encoded key and a new
     * line). 0, ENOENT when the file is missing, EACCES when it can't be read, EINVAL when it holds
     * no key.
     */
    public static int SetKeyFile(com.galvitor.fs.proto.Security.ServerKeyType keyType, String path) {
        java.nio.file.Path file = java.nio.file.Paths.get(path);
        if (!java.nio.file.Files.exists(file)) {
            return ENOENT;
        }
        byte[] data;
        try {
            data = java.nio.file.Files.readAllBytes(file);
        } catch (java.io.IOException e) {
            return EACCES;
        }
        MutableInt err = new MutableInt();
        byte[] decoded = DecodeDataFromKeyFile(data, err);
        try {
            com.galvitor.fs.proto.Security.Key key = decoded == null ? null
                    : com.galvitor.fs.proto.Security.Key.parseFrom(decoded);
            if (key == null || key.getKey().isEmpty()) {
                return EINVAL;
            }
            SetKey(keyType, key);
            return 0;
        } catch (com.google.protobuf.InvalidProtocolBufferException e) {
            return EINVAL;
        }
    }

    /** The key set for the key type; null and err ENOENT when none is. */
    public static com.galvitor.fs.proto.Security.Key GetKey(com.galvitor.fs.proto.Security.ServerKeyType keyType,
            MutableInt err) {
        com.galvitor.fs.proto.Security.Key key = KEYS.get(keyType);
        err.SetValue(key == null ? ENOENT : 0);
        return key;
    }

    /**
     * The server key numbered n derived from the master server's key: an HMAC-SHA256 of the number
     * under that key. Null when the key holds no bytes.
     */
    public static com.galvitor.fs.proto.Security.Key GetServerKey(com.galvitor.fs.proto.Security.Key cldbKey, int n) {
        if (cldbKey == null || cldbKey.getKey().isEmpty()) {
            return null;
        }
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(cldbKey.getKey().toByteArray(), "HmacSHA256"));
            byte[] key = mac.doFinal(("server key " + n).getBytes(java.nio.charset.StandardCharsets.US_ASCII));
            return com.galvitor.fs.proto.Security.Key.newBuilder().setKey(ByteString.copyFrom(key)).build();
        } catch (java.security.GeneralSecurityException e) {
            return null;
        }
    }

    /**
     * The data encrypted with AES-GCM under the key (of 16, 24 or 32 bytes): a random 12 byte IV
     * and then the cipher text. Null and err EINVAL when the key can't be used.
     */
    public static byte[] Encrypt(com.galvitor.fs.proto.Security.Key key, byte[] data, MutableInt err) {
        byte[] iv = new byte[IV_BYTES];
        RANDOM.nextBytes(iv);
        byte[] sealed = aes(javax.crypto.Cipher.ENCRYPT_MODE, key, iv, data, 0, data.length, err);
        if (sealed == null) {
            return null;
        }
        byte[] out = new byte[IV_BYTES + sealed.length];
        System.arraycopy(iv, 0, out, 0, IV_BYTES);
        System.arraycopy(sealed, 0, out, IV_BYTES, sealed.length);
        return out;
    }

    /** The data that Encrypt encrypted under the key; null and err EINVAL when it was not. */
    public static byte[] Decrypt(com.galvitor.fs.proto.Security.Key key, byte[] data, MutableInt err) {
        if (data.length < IV_BYTES) {
            err.SetValue(EINVAL);
            return null;
        }
        return aes(javax.crypto.Cipher.DECRYPT_MODE, key, java.util.Arrays.copyOf(data, IV_BYTES), data, IV_BYTES,
                data.length - IV_BYTES, err);
    }

    private static byte[] aes(int mode, com.galvitor.fs.proto.Security.Key key, byte[] iv, byte[] data, int off,
            int len, MutableInt err) {
        try {
            javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            c.init(mode, new javax.crypto.spec.SecretKeySpec(key.getKey().toByteArray(), "AES"),
                    new javax.crypto.spec.GCMParameterSpec(128, iv));
            byte[] out = c.doFinal(data, off, len);
            err.SetValue(0);
            return out;
        } catch (java.security.GeneralSecurityException | IllegalArgumentException e) {
            err.SetValue(EINVAL);
            return null;
        }
    }
}
