// Stand-in for the cluster client library's master-server (CLDB) RPC helper: a small working
// replacement written for this project. The cluster list comes from
// <install dir>/conf/mapr-clusters.conf, one line per cluster:
//   clustername host:port [host:port ...] [zk=host:port[,host:port...]]
// The first line is the default cluster. Requests go over RpcWire to the cluster's first server.
package com.galvitor.baseutils.cldbutils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.fs.RpcWire;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MaprSecurityException;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;

public class CLDBRpcCommonUtils {
    private static final Logger LOG = Logger.getLogger(CLDBRpcCommonUtils.class);
    private static final CLDBRpcCommonUtils INSTANCE = new CLDBRpcCommonUtils();

    /** An IPv4 or IPv6 address; invalid when the text or bytes given don't make one. */
    public static class IpAddr {
        private InetAddress addr;
        private String text;

        public IpAddr() {
        }

        public IpAddr(String host) {
            text = host;
            if (host != null && !host.trim().isEmpty()) {
                try {
                    addr = InetAddress.getByName(host.trim());
                } catch (UnknownHostException e) {
                    addr = null;
                }
            }
        }

        public IpAddr(InetAddress addr) {
            this.addr = addr;
        }

        public IpAddr(byte[] bytes) {
            copyBytes(bytes);
        }

        /** An IPv4 address as an int in host order (a.b.c.d = a<<24|b<<16|c<<8|d). */
        public void copyFrom(int host) {
            copyBytes(new byte[] {(byte) (host >>> 24), (byte) (host >>> 16), (byte) (host >>> 8),
                (byte) host});
        }

        /** The raw 4 or 16 address bytes, as in IPAddress.hostIpAddr. */
        public void copyFrom(ByteString bytes) {
            copyBytes(bytes == null ? null : bytes.toByteArray());
        }

        private void copyBytes(byte[] bytes) {
            text = null;
            try {
                addr = bytes == null ? null : InetAddress.getByAddress(bytes);
            } catch (UnknownHostException e) {
                addr = null;
            }
        }

        public boolean isValid() {
            return addr != null;
        }

        public boolean hasIpv4() {
            return addr instanceof Inet4Address;
        }

        public boolean hasIpv6() {
            return addr instanceof Inet6Address;
        }

        public boolean isLinkLocal() {
            return addr != null && addr.isLinkLocalAddress();
        }

        public boolean isLoopBack() {
            return addr != null && addr.isLoopbackAddress();
        }

        /** The IPv4 address as an int in host order; 0 when this is not IPv4. */
        public int toInt() {
            if (!hasIpv4()) {
                return 0;
            }
            byte[] b = addr.getAddress();
            return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
        }

        /** The raw 4 or 16 address bytes; empty when invalid. */
        public byte[] toByteArray() {
            return addr == null ? new byte[0] : addr.getAddress();
        }

        /** The raw address bytes for an IPAddress.hostIpAddr field. */
        public ByteString toIpAddrMsg() {
            return ByteString.copyFrom(toByteArray());
        }

        public InetAddress inetAddress() {
            return addr;
        }

        @Override
        public String toString() {
            if (addr != null) {
                return addr.getHostAddress();
            }
            return text != null ? text : "";
        }
    }

    /** A server: its addresses and port. */
    public static class IpPort {
        private final List<IpAddr> addrs;
        private final int port;

        public IpPort(List<IpAddr> addrs, int port) {
            this.addrs = addrs;
            this.port = port;
        }

        public List<IpAddr> getAddr() {
            return addrs;
        }

        public int getPort() {
            return port;
        }

        /** The IPv4 addresses and the port as a Common.IPPort; other addresses are left out. */
        public Common.IPPort toIPPort() {
            Common.IPPort.Builder b = Common.IPPort.newBuilder().setPort(port);
            for (IpAddr a : addrs) {
                if (a.hasIpv4()) {
                    b.addHosts(a.toInt());
                }
            }
            return b.build();
        }
    }

    /** One address and a port. */
    public static class SocketAddr {
        private final IpAddr ipAddr;
        private final int port;

        public SocketAddr(IpAddr ipAddr, int port) {
            this.ipAddr = ipAddr;
            this.port = port;
        }

        /** The first host of the IPPort, and its port. */
        public SocketAddr(Common.IPPort ipPort) {
            ipAddr = new IpAddr();
            if (ipPort.getHostsCount() > 0) {
                ipAddr.copyFrom(ipPort.getHosts(0));
            }
            port = ipPort.getPort();
        }

        /** The int host if set, else the address bytes, else the host name; and the port. */
        public SocketAddr(Common.IPAddress ip) {
            if (ip.hasHost()) {
                ipAddr = new IpAddr();
                ipAddr.copyFrom(ip.getHost());
            } else if (ip.hasHostIpAddr()) {
                ipAddr = new IpAddr();
                ipAddr.copyFrom(ip.getHostIpAddr());
            } else {
                ipAddr = new IpAddr(ip.getHostname());
            }
            port = ip.getPort();
        }

        public IpAddr getIpAddr() {
            return ipAddr;
        }

        public Integer getPort() {
            return port;
        }

        @Override
        public String toString() {
            return ipAddr + ":" + port;
        }
    }

    private CLDBRpcCommonUtils() {
    }

    public static CLDBRpcCommonUtils getInstance() {
        return INSTANCE;
    }

    /** The default cluster: the first line of mapr-clusters.conf; null when there is none. */
    public String getCurrentClusterName() {
        return getDefaultClusterName();
    }

    public String getDefaultClusterName() {
        List<String[]> lines = readConf();
        return lines.isEmpty() ? null : lines.get(0)[0];
    }

    public boolean isValidClusterName(String cluster) {
        return cluster != null && findLine(cluster) != null;
    }

    /** Every cluster in file order, with its servers. */
    public Map<String, List<IpPort>> getClusterMap() {
        Map<String, List<IpPort>> map = new LinkedHashMap<String, List<IpPort>>();
        for (String[] line : readConf()) {
            if (!map.containsKey(line[0])) {
                map.put(line[0], servers(line));
            }
        }
        return map;
    }

    public String getZkConnect() {
        return getZkConnect(null);
    }

    /** The value of the zk= token on the cluster's line, or null. */
    public String getZkConnect(String cluster) {
        String[] line = findLine(cluster);
        if (line != null) {
            for (int i = 1; i < line.length; i++) {
                if (line[i].startsWith("zk=")) {
                    return line[i].substring(3);
                }
            }
        }
        return null;
    }

    public IpPort getCurrentValidIpPort() {
        return getCurrentValidIpPort(null);
    }

    /** The cluster's first server with a valid address, or null. */
    public IpPort getCurrentValidIpPort(String cluster) {
        String[] line = findLine(cluster);
        if (line != null) {
            for (IpPort ipPort : servers(line)) {
                for (IpAddr a : ipPort.getAddr()) {
                    if (a.isValid()) {
                        return ipPort;
                    }
                }
            }
        }
        return null;
    }

    public byte[] sendRequest(int programId, int procId, MessageLite req,
            Class<? extends MessageLite> respClass) throws MaprSecurityException, InvalidProtocolBufferException, CLIProcessingException {
        return sendRequest(null, programId, procId, req, respClass, null);
    }

    public byte[] sendRequest(String cluster, int programId, int procId, MessageLite req,
            Class<? extends MessageLite> respClass) throws MaprSecurityException {
        return sendRequest(cluster, programId, procId, req, respClass, null);
    }

    /**
     * Sends the request to the cluster's first server (cluster null = the default cluster) and
     * returns the reply bytes, or null when there is no such cluster or no answer. The key type is
     * accepted and not used.
     */
    public byte[] sendRequest(String cluster, int programId, int procId, MessageLite req,
            Class<? extends MessageLite> respClass, Security.ServerKeyType keyType)
            throws MaprSecurityException {
        IpPort server = getCurrentValidIpPort(cluster);
        if (server == null) {
            LOG.error("No server address for cluster " + (cluster == null ? "(default)" : cluster)
                    + " in " + confPath());
            return null;
        }
        InetAddress host = null;
        for (IpAddr a : server.getAddr()) {
            if (a.isValid()) {
                host = a.inetAddress();
                break;
            }
        }
        return RpcWire.call(host, server.getPort(), programId, procId, req, respClass);
    }

    private static Path confPath() {
        String dir = System.getProperty("mapr.home.dir");
        if (dir == null) {
            dir = System.getenv("MAPR_HOME");
            if (dir == null) {
                dir = "/opt/mapr";
            }
        }
        return Paths.get(dir, "conf", "mapr-clusters.conf");
    }

    /** The file's non-blank, non-comment lines split on white space. */
    private static List<String[]> readConf() {
        Path path = confPath();
        if (!Files.isReadable(path)) {
            return Collections.emptyList();
        }
        List<String[]> lines = new ArrayList<String[]>();
        try {
            for (String l : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                l = l.trim();
                if (!l.isEmpty() && !l.startsWith("#")) {
                    lines.add(l.split("\\s+"));
                }
            }
        } catch (IOException e) {
            LOG.error("Can't read " + path + ": " + e);
        }
        return lines;
    }

    /** The cluster's line (cluster null = the first line), or null. */
    private static String[] findLine(String cluster) {
        for (String[] line : readConf()) {
            if (cluster == null || line[0].equals(cluster)) {
                return line;
            }
        }
        return null;
    }

    /** The host:port tokens of a line; tokens without ':' or with '=' are skipped. */
    private static List<IpPort> servers(String[] line) {
        List<IpPort> list = new ArrayList<IpPort>();
        for (int i = 1; i < line.length; i++) {
            String t = line[i];
            int colon = t.lastIndexOf(':');
            if (colon < 0 || t.contains("=")) {
                continue;
            }
            String host = t.substring(0, colon);
            if (host.startsWith("[") && host.endsWith("]")) {
                host = host.substring(1, host.length() - 1);
            }
            try {
                int port = Integer.parseInt(t.substring(colon + 1));
                List<IpAddr> addrs = new ArrayList<IpAddr>();
                addrs.add(new IpAddr(host));
                list.add(new IpPort(addrs, port));
            } catch (NumberFormatException e) {
                LOG.error("Bad server address " + t + " in " + confPath());
            }
        }
        return list;
    }
}
