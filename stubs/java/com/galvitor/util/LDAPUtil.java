// Stand-in for the cluster client library's directory lookup, written for this project. No
// directory server runs with the stand-ins, so every lookup fails as an unreachable directory does.
package com.galvitor.util;

import java.io.IOException;
import java.util.Properties;

public class LDAPUtil {

    public static String getEmailAddress(Properties prop, String name, boolean isGroup) throws IOException {
        throw new IOException("no directory server to look up " + (isGroup ? "group " : "user ") + name);
    }
}
