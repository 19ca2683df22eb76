// Stand-in for the cluster client library's user and group lookup, written for this project: asks
// this machine's user database through "getent".
package com.galvitor.security;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class UnixUserGroupHelper {

    /** The name of the user with this id; SecurityException when there is none. */
    public String getUsername(int uid) {
        String entry = getent("passwd", Integer.toString(uid));
        if (entry == null) {
            throw new SecurityException("Unknown user id " + uid);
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
