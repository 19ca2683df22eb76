// Stand-in for the cluster client library's native RPC entry points: a small working replacement
// written for this project. A binding is a host:port; requests go over RpcWire.
package com.galvitor.fs;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

import com.galvitor.security.MaprSecurityException;
import com.google.protobuf.MessageLite;

public final class Rpc {
    private static final Logger LOG = Logger.getLogger(Rpc.class);
    private static final AtomicLong NEXT_BINDING = new AtomicLong(1);
    private static final Map<Long, InetSocketAddress> BINDINGS =
            new ConcurrentHashMap<Long, InetSocketAddress>();

    private Rpc() {
    }

    /** Nothing to set up; returns 0 (a negative value would mean failure). */
    public static int initialize(int a, int b, String cluster) {
        return 0;
    }

    /**
     * Returns a handle for the server at ip (4 or 16 bytes) and port; the cluster and key type are
     * accepted and not used. Bad address bytes give a handle whose requests return null.
     */
    public static long createBindingFor(byte[] ip, int port, String cluster, int keyType) {
        InetAddress addr = null;
        try {
            addr = ip == null ? null : InetAddress.getByAddress(ip);
        } catch (UnknownHostException e) {
            LOG.error("Bad address for binding: " + e);
        }
        long binding = NEXT_BINDING.getAndIncrement();
        BINDINGS.put(binding, addr == null ? InetSocketAddress.createUnresolved("", port)
                : new InetSocketAddress(addr, port));
        return binding;
    }

    /** Sends the request on the binding; returns the reply bytes, or null on failure. */
    public static byte[] sendRequest(long binding, int programId, int procId, MessageLite req)
            throws MaprSecurityException {
        InetSocketAddress server = BINDINGS.get(binding);
        if (server == null) {
            LOG.error("Unknown RPC binding " + binding);
            return null;
        }
        return RpcWire.call(server.getAddress(), server.getPort(), programId, procId, req, null);
    }
}
