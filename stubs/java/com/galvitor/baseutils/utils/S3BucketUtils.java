// Stand-in for the cluster client library's S3 bucket name rules, written for this project: the
// common S3 naming rules, and the prefix the object store keeps for itself.
package com.galvitor.baseutils.utils;

import java.util.regex.Pattern;

public class S3BucketUtils {
    private static final String RESERVED_PREFIX = "mapr.internal";
    private static final Pattern VALID = Pattern.compile("[a-z0-9][a-z0-9.-]{1,61}[a-z0-9]");

    private S3BucketUtils() {
    }

    /** True for a name that starts with the object store's own prefix. */
    public static boolean isReservedBucketName(String name) {
        return name.startsWith(RESERVED_PREFIX);
    }

    /** 3 to 63 lower-case letters, digits, dots and hyphens, a letter or digit at each end, no "..". */
    public static boolean isValidBucketName(String name) {
        return VALID.matcher(name).matches() && !name.contains("..");
    }

    /** The rule, as the error messages tell it. */
    public static String getValidName() {
        return "a-z, 0-9, '.' and '-', 3 to 63 characters, starting and ending with a letter or digit";
    }
}
