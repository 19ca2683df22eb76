// Stand-in for the cluster client library's small helpers, written for this project: the members
// the command files call.
package com.galvitor.baseutils.utils;

import com.galvitor.fs.proto.Common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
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

    /** A dotted quad a.b.c.d as a<<24|b<<16|c<<8|d; 0 when the text is no dotted quad. */
    public static long ipToLong(String ip) {
        String[] parts = ip == null ? new String[0] : ip.trim().split("\\.", -1);
        if (parts.length != 4) {
            return 0;
        }
        long value = 0;
        for (String part : parts) {
            try {
                int b = Integer.parseInt(part);
                if (b < 0 || b > 255) {
                    return 0;
                }
                value = (value << 8) | b;
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return value;
    }

    /** The address alone, without the port: "a.b.c.d", an IPv6 address, or the host name. */
    public static String printIPAddress(Common.IPAddress ip) {
        return printIPAddressForCLI(ip.toBuilder().clearPort().build());
    }

    /** The parent of a topology path: "/a/b" for "/a/b/c", "/" for "/a"; null for "/" or none. */
    public static String getParentInTopology(String topology) {
        if (topology == null || topology.isEmpty() || topology.equals("/")) {
            return null;
        }
        String t = topology.endsWith("/") ? topology.substring(0, topology.length() - 1) : topology;
        int slash = t.lastIndexOf('/');
        if (slash <= 0) {
            return "/";
        }
        return t.substring(0, slash);
    }

    /** An IPv4 address held in the low 32 bits (a.b.c.d = a<<24|b<<16|c<<8|d) as "a.b.c.d". */
    public static String longToIp(long ip) {
        return ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
    }

    /** An IPv4 address given as an int in host order (a.b.c.d = a<<24|b<<16|c<<8|d), as "a.b.c.d". */
    public static String intToIp(int h) {
        return ((h >>> 24) & 0xff) + "." + ((h >>> 16) & 0xff) + "." + ((h >>> 8) & 0xff) + "." + (h & 0xff);
    }


    /**
     * The name of a volume's enforcement mode: what its access is checked against, security
     * policies and/or access expressions, or only audited.
     */
    public static String getVolumeEnforcementModeName(boolean enforcePolicies, boolean enforceAces,
            boolean auditOnlyPolicyCheck) {
        if (auditOnlyPolicyCheck) {
            return "AuditOnly";
        }
        if (enforcePolicies) {
            return enforceAces ? "PoliciesAndAces" : "PoliciesOnly";
        }
        return enforceAces ? "AcesOnly" : "None";
    }

    /** Whether the text is a whole number that fits an int. */
    public static boolean isInteger(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Adds the certificates of the PEM text to the truststore file (PKCS12, empty password) under
     * the alias, the second and later ones as alias-1, alias-2, ...; with append the file's
     * entries stay, else it is written anew.
     */
    public static void AddToTruststore(String pem, String alias, String truststorePath, boolean append)
            throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        File file = new File(truststorePath);
        if (append && file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                store.load(in, new char[0]);
            }
        } else {
            store.load(null, null);
        }
        int i = 0;
        for (Certificate cert : CertificateFactory.getInstance("X.509").generateCertificates(
                new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)))) {
            store.setCertificateEntry(i == 0 ? alias : alias + "-" + i, cert);
            i++;
        }
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, new char[0]);
        }
    }

    /** The server's first address; the flag is accepted and not used. */
    public static com.galvitor.fs.proto.Common.IPAddress getIPAddress(com.galvitor.fs.proto.Common.Server server,
            boolean flag) {
        return server.getIps(0);
    }

    /** The port of the server's address at the index. */
    public static int getPort(com.galvitor.fs.proto.Common.Server server, int index) {
        return server.getIps(index).getPort();
    }
    /** cid.cinum.uniq, e.g. "2049.35.0". */
    public static String printFidMsg(Common.FidMsg fid) {
        return fid.getCid() + "." + fid.getCinum() + "." + fid.getUniq();
    }

    /** Whether both name the same file: same cid, cinum and uniq. */
    public static boolean compareFidMsg(Common.FidMsg a, Common.FidMsg b) {
        return a.getCid() == b.getCid() && a.getCinum() == b.getCinum() && a.getUniq() == b.getUniq();
    }

    /** A time in milliseconds since the epoch as yyyy-MM-dd HH:mm:ss in the local time zone. */
    public static String printSimpleDateFormat(long millis) {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(millis));
    }
}
