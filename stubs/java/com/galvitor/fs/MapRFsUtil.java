// Stand-in for the cluster client library's column name helper, written for this project: a JSON
// table keeps the columns of its non-default families under a prefix.
package com.galvitor.fs;

public class MapRFsUtil {
    private static final String PREFIX = "$$";

    public static String getPrefixedColName(String name) {
        return PREFIX + name;
    }

    public static String getUnPrefixedColName(String name) {
        return name.startsWith(PREFIX) ? name.substring(PREFIX.length()) : name;
    }
}
