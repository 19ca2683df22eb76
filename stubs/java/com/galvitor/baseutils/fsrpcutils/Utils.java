// Stand-in for the cluster client library's small RPC helpers, written for this project: the
// members the command files call.
package com.galvitor.baseutils.fsrpcutils;

public class Utils {

    /** The low 32 bits as a dotted quad, most significant byte first. */
    public static String longToIp(long ip) {
        return ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
    }
}
