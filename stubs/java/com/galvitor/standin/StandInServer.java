// Stand-in for every cluster server (master server, file server, S3, policy, IAM, ...), written
// for this project: one process on 127.0.0.1 and one port answers every program and procedure on
// the RpcWire framing.
//
// For each request it prints one line
//   program=<prog> proc=<proc> <RequestType> { <request as protobuf text> }
// and answers with <answers folder>/<prog>-<proc>.txt, a reply in protobuf text format parsed into
// the reply type that a comment line "# reply: <java class name>" in the file names, else the one
// the client named, else the request type with Request/Req turned into Response/Resp. No file: an
// empty reply. A request with a limiter (start, limit) gets that page of each of the reply's
// repeated message fields, so paged lists end. The master server's procedures that add, remove or
// show a licence or a CRL are refused (status 1 and a message) whatever the folder holds.
//
// By hand: java -cp <classpath> com.galvitor.standin.StandInServer <port, 0 = free> <answers folder>
package com.galvitor.standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.galvitor.fs.RpcWire;
import com.galvitor.fs.proto.Common;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

public class StandInServer {
    static final String REFUSAL = "licence refused by the stand-in server";
    private static final String CLDB_PROG_ENUM = "com.galvitor.fs.cldb.proto.CLDBProto$CLDBProg";
    private static final Pattern REPLY_HEADER = Pattern.compile("(?m)^\\s*#\\s*reply:\\s*(\\S+)");

    private final ServerSocket server;
    private final Path answersDir;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        return t;
    });

    private StandInServer(ServerSocket server, Path answersDir) {
        this.server = server;
        this.answersDir = answersDir;
    }

    /** Listens on 127.0.0.1:port (0 = a free port) and serves in background threads. */
    public static StandInServer start(int port, Path answersDir) throws IOException {
        ServerSocket s = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        StandInServer standIn = new StandInServer(s, answersDir);
        standIn.pool.execute(standIn::acceptLoop);
        return standIn;
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** The request lines printed so far. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: StandInServer <port, 0 = free port> <answers folder>");
            System.exit(2);
        }
        StandInServer s = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("stand-in listening on 127.0.0.1:" + s.getPort());
        System.out.flush();
        Thread.currentThread().join();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                pool.execute(() -> serve(c));
            } catch (IOException e) {
                if (!server.isClosed()) {
                    System.err.println("stand-in: accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket c) {
        try (Socket s = c) {
            RpcWire.Request req = RpcWire.readRequest(new DataInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            String line = "program=" + req.programId + " proc=" + req.procId + " " + describe(req);
            requests.add(line);
            System.out.println(line);
            System.out.flush();
            try {
                RpcWire.writeReply(out, 0, answer(req));
            } catch (Exception e) {
                System.err.println("stand-in: can't answer program=" + req.programId + " proc=" + req.procId
                        + ": " + e);
                RpcWire.writeReply(out, 1, new byte[0]);
            }
        } catch (IOException e) {
            System.err.println("stand-in: connection failed: " + e);
        }
    }

    /** "<RequestType> { <request as text> }". */
    private static String describe(RpcWire.Request req) {
        String name = req.requestClass.substring(Math.max(req.requestClass.lastIndexOf('.'),
                req.requestClass.lastIndexOf('$')) + 1);
        String text;
        try {
            Message m = (Message) Class.forName(req.requestClass).getMethod("parseFrom", byte[].class)
                    .invoke(null, (Object) req.data);
            text = TextFormat.shortDebugString(m);
        } catch (ReflectiveOperationException | RuntimeException e) {
            text = "<" + req.data.length + " bytes not parsed: " + e + ">";
        }
        return name + (text.isEmpty() ? " { }" : " { " + text + " }");
    }

    private byte[] answer(RpcWire.Request req) throws Exception {
        Path file = answersDir.resolve(req.programId + "-" + req.procId + ".txt");
        String text = Files.isRegularFile(file)
                ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : null;
        String replyClass = req.responseClass;
        Matcher m = REPLY_HEADER.matcher(text == null ? "" : text);
        if (m.find()) {
            replyClass = m.group(1);
        }
        Message.Builder b = newBuilder(replyClass);
        if (b == null) {
            b = newBuilder(req.requestClass.replaceAll("Request$", "Response").replaceAll("Req$", "Resp"));
        }
        if (isLicenceProc(req.programId, req.procId)) {
            if (b == null) {
                throw new IllegalStateException("licence procedure refused, no reply type known");
            }
            return refusal(b).toByteArray();
        }
        if (text == null) {
            return new byte[0];
        }
        if (b == null) {
            throw new IllegalStateException(file + ": no reply type known (add a '# reply: <class>' line)");
        }
        TextFormat.merge(text, b);
        page(req, b);
        return b.buildPartial().toByteArray();
    }

    /**
     * A list request's page: where the request holds a limiter (start, limit), each repeated
     * message field of the reply keeps its entries from start on, at most limit of them, as a
     * server hands out one page of its lists.
     */
    private static void page(RpcWire.Request req, Message.Builder b) {
        Message request;
        try {
            request = (Message) Class.forName(req.requestClass).getMethod("parseFrom", byte[].class)
                    .invoke(null, (Object) req.data);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return;
        }
        Descriptors.FieldDescriptor lf = request.getDescriptorForType().findFieldByName("limiter");
        if (lf == null || lf.getJavaType() != Descriptors.FieldDescriptor.JavaType.MESSAGE
                || !request.hasField(lf)) {
            return;
        }
        Message limiter = (Message) request.getField(lf);
        Descriptors.FieldDescriptor sf = limiter.getDescriptorForType().findFieldByName("start");
        Descriptors.FieldDescriptor nf = limiter.getDescriptorForType().findFieldByName("limit");
        if (sf == null) {
            return;
        }
        int start = Math.max(0, ((Number) limiter.getField(sf)).intValue());
        long limit = nf != null && limiter.hasField(nf) ? ((Number) limiter.getField(nf)).longValue() : Integer.MAX_VALUE;
        for (Descriptors.FieldDescriptor list : b.getDescriptorForType().getFields()) {
            if (!list.isRepeated() || list.getJavaType() != Descriptors.FieldDescriptor.JavaType.MESSAGE) {
                continue;
            }
            int n = b.getRepeatedFieldCount(list);
            int end = (int) Math.max(start, Math.min(n, start + limit));
            List<Object> kept = new ArrayList<Object>();
            for (int i = start; i < end; i++) {
                kept.add(b.getRepeatedField(list, i));
            }
            b.clearField(list);
            for (Object o : kept) {
                b.addRepeatedField(list, o);
            }
        }
    }

    /** newBuilder() of the named message class ('$' or '.' before nested names), or null. */
    private static Message.Builder newBuilder(String className) {
        String name = className;
        while (name != null && !name.isEmpty()) {
            try {
                Class<?> c = Class.forName(name);
                if (!Message.class.isAssignableFrom(c)) {
                    return null;
                }
                return (Message.Builder) c.getMethod("newBuilder").invoke(null);
            } catch (ClassNotFoundException e) {
                int dot = name.lastIndexOf('.');
                name = dot < 0 ? null : name.substring(0, dot) + "$" + name.substring(dot + 1);
            } catch (ReflectiveOperationException | RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    /** A master server procedure that adds, removes or shows a licence or a CRL. */
    static boolean isLicenceProc(int programId, int procId) {
        if (programId != Common.MapRProgramId.CldbProgramId.getNumber()) {
            return false;
        }
        try {
            Object proc = Class.forName(CLDB_PROG_ENUM).getMethod("forNumber", int.class)
                    .invoke(null, procId);
            if (proc == null) {
                return false;
            }
            String name = ((Enum<?>) proc).name();
            return name.matches("(Add|Remove|Show)(License|CRL)Proc");
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** The reply with status 1 (EPERM) and its error/message text fields set to REFUSAL. */
    private static Message refusal(Message.Builder b) {
        Descriptors.Descriptor d = b.getDescriptorForType();
        Descriptors.FieldDescriptor status = d.findFieldByName("status");
        if (status != null && !status.isRepeated()) {
            if (status.getJavaType() == Descriptors.FieldDescriptor.JavaType.INT) {
                b.setField(status, 1);
            } else if (status.getJavaType() == Descriptors.FieldDescriptor.JavaType.LONG) {
                b.setField(status, 1L);
            }
        }
        for (Descriptors.FieldDescriptor f : d.getFields()) {
            String n = f.getName().toLowerCase(Locale.ROOT);
            if (!f.isRepeated() && f.getJavaType() == Descriptors.FieldDescriptor.JavaType.STRING
                    && (n.contains("err") || n.contains("msg") || n.contains("message"))) {
                b.setField(f, REFUSAL);
            }
        }
        return b.buildPartial();
    }
}
