// Stand-in for the cluster client library's small helpers, written for this project: the members
// the command files call.
package com.galvitor.baseutils.utils;

import com.galvitor.fs.proto.Common;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Util {

    /** "a.b.c.d:port" (or an IPv6 address), the port left out where the message has none. */
    public static String printIPAddressForCLI(Common.IPAddress ip) {
        String host;
        if (ip.hasHost()) {
            int h = ip.getHost();
            host = ((h >>> 24) & 0xff) + "." + ((h >>> 16) & 0xff) + "." + ((h >>> 8) & 0xff) + "." + (h & 0xff);
        } else if (ip.hasHostIpAddr()) {
            try {
                host = InetAddress.getByAddress(ip.getHostIpAddr().toByteArray()).getHostAddress();
            } catch (UnknownHostException e) {
                host = "(bad address)";
            }
        } else {
            host = ip.hasHostname() ? ip.getHostname() : "";
        }
        return ip.hasPort() ? host + ":" + ip.getPort() : host;
    }
}
