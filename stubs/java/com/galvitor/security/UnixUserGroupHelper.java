// Stand-in for the cluster client library's user and group lookup, written for this project: asks
// this machine's user database through "getent".
package com.galvitor.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class UnixUserGroupHelper {

    /** The name of the user running this program. */
    public String getLoggedinUsername() {
        return new com.sun.security.auth.module.UnixSystem().getUsername();
    }

    /** The name of the user with this id; SecurityException when there is none. */
    public String getUsername(int uid) {
        String entry = getent("passwd", Integer.toString(uid));
        if (entry == null) {
            throw new SecurityException("Unknown user id " + uid);
        }
        return entry.substring(0, entry.indexOf(':'));
    }

    /** The id of the user of this name; SecurityException when there is none. */
    public int getUserId(String username) {
        String entry = getent("passwd", username);
        if (entry == null) {
            throw new SecurityException("Unknown user " + username);
        }
        return Integer.parseInt(entry.split(":")[2]);
    }

    /** The id of the group of this name; SecurityException when there is none. */
    public int getGroupId(String groupname) {
        String entry = getent("group", groupname);
        if (entry == null) {
            throw new SecurityException("Unknown group " + groupname);
        }
        return Integer.parseInt(entry.split(":")[2]);
    }

    /** The name of the group with this id; SecurityException when there is none. */
    public String getGroupname(int gid) {
        String entry = getent("group", Integer.toString(gid));
        if (entry == null) {
            throw new SecurityException("Unknown group id " + gid);
        }
        return entry.substring(0, entry.indexOf(':'));
    }

    /** The first line getent prints for the key, or null when the database has no entry. */
    private static String getent(String database, String key) {
        try {
            Process p = new ProcessBuilder("getent", database, key).redirectErrorStream(true).start();
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            try (InputStream in = p.getInputStream()) {
                in.transferTo(printed);
            }
            if (p.waitFor() != 0) {
                return null;
            }
            String line = printed.toString(StandardCharsets.UTF_8).split("\n")[0];
            return line.indexOf(':') > 0 ? line : null;
        } catch (IOException e) {
            throw new SecurityException("Can't look up " + database + " " + key, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new SecurityException("Interrupted looking up " + database + " " + key, e);
        }
    }
}
