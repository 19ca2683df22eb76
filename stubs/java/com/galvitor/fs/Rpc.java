// Stand-in for the cluster client library's native RPC entry points: a small working replacement
// written for this project. A binding names a node's host:port; as the one server stand-in serves
// every program of every node, requests go over RpcWire to the first server that the cluster's
// line (else the default cluster's) in mapr-clusters.conf names.
package com.galvitor.fs;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.security.MaprSecurityException;
import com.google.protobuf.MessageLite;

public final class Rpc {
    private static final Logger LOG = Logger.getLogger(Rpc.class);
    private static final AtomicLong NEXT_BINDING = new AtomicLong(1);
    private static final Map<Long, String> BINDINGS = new ConcurrentHashMap<Long, String>();

    private Rpc() {
    }

    /** Nothing to set up; returns 0 (a negative value would mean failure). */
    public static int initialize(int a, int b, String cluster) {
        return 0;
    }

    /** Returns a handle for the server at ip (4 or 16 bytes) and port of the cluster. */
    public static long createBindingFor(byte[] ip, int port, String cluster, int keyType) {
        long binding = NEXT_BINDING.getAndIncrement();
        String name = cluster;
        if (name == null || !CLDBRpcCommonUtils.getInstance().isValidClusterName(name)) {
            name = CLDBRpcCommonUtils.getInstance().getDefaultClusterName();
        }
        BINDINGS.put(binding, name == null ? "" : name);
        try {
            LOG.debug("binding " + binding + " for " + InetAddress.getByAddress(ip) + ":" + port);
        } catch (UnknownHostException | NullPointerException e) {
            LOG.error("Bad address for binding: " + e);
        }
        return binding;
    }

    /** Sends the request on the binding; returns the reply bytes, or null on failure. */
    public static byte[] sendRequest(long binding, int programId, int procId, MessageLite req)
            throws MaprSecurityException {
        String cluster = BINDINGS.get(binding);
        CLDBRpcCommonUtils.IpPort server = cluster == null || cluster.isEmpty() ? null
                : CLDBRpcCommonUtils.getInstance().getCurrentValidIpPort(cluster);
        if (server == null || server.getAddr().isEmpty()) {
            LOG.error("No server for RPC binding " + binding);
            return null;
        }
        return RpcWire.call(server.getAddr().get(0).inetAddress(), server.getPort(), programId, procId, req, null);
    }
}
