// Stand-in for the cluster client library's RPC transport: a small working replacement written
// for this project. One TCP connection per request; shared by the client utils and the stand-in
// server.
//
// Request:  int programId, int procId, UTF request class name, UTF response class name ("" when
//           unknown), int length, request bytes.
// Reply:    int status (0 = ok), int length, reply bytes.
package com.galvitor.fs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

import com.google.protobuf.MessageLite;

public final class RpcWire {
    private static final Logger LOG = Logger.getLogger(RpcWire.class);
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 120000;

    /** A request as read by the server. */
    public static final class Request {
        public final int programId;
        public final int procId;
        public final String requestClass;
        public final String responseClass;
        public final byte[] data;

        Request(int programId, int procId, String requestClass, String responseClass, byte[] data) {
            this.programId = programId;
            this.procId = procId;
            this.requestClass = requestClass;
            this.responseClass = responseClass;
            this.data = data;
        }
    }

    private RpcWire() {
    }

    /**
     * Sends one request and returns the reply bytes, or null when the server can't be reached,
     * the connection fails or the reply status is not 0.
     */
    public static byte[] call(InetAddress host, int port, int programId, int procId, MessageLite req,
            Class<?> respClass) {
        if (host == null || req == null) {
            LOG.error("RPC " + programId + "/" + procId + ": no server address or no request");
            return null;
        }
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            s.setSoTimeout(READ_TIMEOUT_MS);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            byte[] body = req.toByteArray();
            out.writeInt(programId);
            out.writeInt(procId);
            out.writeUTF(req.getClass().getName());
            out.writeUTF(respClass == null ? "" : respClass.getName());
            out.writeInt(body.length);
            out.write(body);
            out.flush();
            DataInputStream in = new DataInputStream(s.getInputStream());
            int status = in.readInt();
            byte[] reply = readBytes(in);
            if (status != 0) {
                LOG.error("RPC " + programId + "/" + procId + " to " + host.getHostAddress() + ":" + port
                        + " failed with status " + status);
                return null;
            }
            return reply;
        } catch (IOException e) {
            LOG.error("RPC " + programId + "/" + procId + " to " + host.getHostAddress() + ":" + port
                    + " failed: " + e);
            return null;
        }
    }

    public static Request readRequest(DataInputStream in) throws IOException {
        int programId = in.readInt();
        int procId = in.readInt();
        String requestClass = in.readUTF();
        String responseClass = in.readUTF();
        return new Request(programId, procId, requestClass, responseClass, readBytes(in));
    }

    public static void writeReply(DataOutputStream out, int status, byte[] reply) throws IOException {
        out.writeInt(status);
        out.writeInt(reply.length);
        out.write(reply);
        out.flush();
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            throw new IOException("bad length " + len);
        }
        byte[] b = new byte[len];
        in.readFully(b);
        return b;
    }
}
