// Stand-in for the cluster client library's native security calls, written for this project: a
// cluster is secure when its line in <install dir>/conf/mapr-clusters.conf holds "secure=true".
package com.galvitor.security;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class JNISecurity {

    /** The named cluster's line (null or unknown name: none; the caller names the cluster). */
    public static boolean IsSecurityEnabled(String cluster) {
        String dir = System.getProperty("mapr.home.dir");
        if (dir == null) {
            dir = System.getenv("MAPR_HOME");
            if (dir == null) {
                dir = "/opt/mapr";
            }
        }
        Path conf = Paths.get(dir, "conf", "mapr-clusters.conf");
        try {
            for (String line : Files.readAllLines(conf, StandardCharsets.UTF_8)) {
                String[] tokens = line.trim().split("\\s+");
                if (tokens[0].equals(cluster)) {
                    for (String t : tokens) {
                        if (t.equalsIgnoreCase("secure=true")) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }
}
