package com.galvitor.cli;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A stand-in for the notebook server the dashboard commands drive: the JDK's HTTPS server on
 * 127.0.0.1 and a free port, with a key made here by keytool for 127.0.0.1, serving the REST calls
 * the commands make on notes, paragraphs and interpreter settings kept in memory. Calls other than
 * the version need the session cookie it was given. Running a paragraph finishes it at once (it
 * has no SQL engine). While it runs, the JVM's trust settings (the default SSL context and the
 * javax.net.ssl.trustStore properties) trust its key; close() puts them back.
 */
public class ZeppelinStandIn implements AutoCloseable {

    /**
     * One mapper parses request bodies, builds the in-memory trees and serializes replies.
     */
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Protects both the PKCS12 store and its key, and is exported as trustStorePassword.
     */
    private static final String PASSWORD = "standin";

    private final HttpsServer server;
    private final String session;
    private final ArrayNode notes = JSON.createArrayNode();
    private final ArrayNode interpreters = JSON.createArrayNode();
    /**
     * Synchronized because the HTTP handler thread appends to it while the test thread copies it.
     */
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private final SSLContext savedDefault;
    /**
     * Indexed in step with PROPS, so close() can restore each property or clear the ones that were
     * unset.
     */
    private final String[] savedProps = new String[3];
    private static final String[] PROPS = {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
        "javax.net.ssl.trustStoreType"};
    /**
     * One counter numbers notes and paragraphs alike, so a first note "note1" gets a first
     * paragraph "para2".
     */
    private int ids;

    public ZeppelinStandIn(String session, Path dir) throws Exception {
        this.session = session;
        File store = dir.resolve("zeppelin-standin.p12").toFile();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
        // Output is read before waitFor so a full pipe cannot stall keytool. Merging stderr puts
        // keytool's messages in the exception.
        String said = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed: " + said);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The key store also serves as the trust store, so the self-signed certificate is trusted
        // by this context.
        tmf.init(keys);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // Port 0 lets the OS choose a free port, which getPort reports. A backlog of 0 takes the
        // system default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // serve strips "/api" from the path, so every route below matches on the remainder.
        server.createContext("/api", this::serve);
        server.start();

        // Saved before replacing, so close() can put the previous default back.
        savedDefault = SSLContext.getDefault();
        SSLContext.setDefault(ssl);
        // Set as well as the default context, so clients that build their trust from these system
        // properties also accept the key.
        String[] values = {store.getPath(), PASSWORD, "PKCS12"};
        for (int i = 0; i < PROPS.length; i++) {
            savedProps[i] = System.getProperty(PROPS[i]);
            System.setProperty(PROPS[i], values[i]);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** An interpreter setting, as the server lists it, with the properties given (name to value). */
    public void addInterpreter(String id, String name, String... props) {
        // Props are name/value pairs; a trailing odd entry is ignored. For example ("a", "1")
        // yields properties {"a": {"name": "a", "value": "1", "type": "string"}}.
        ObjectNode setting = interpreters.addObject().put("id", id).put("name", name);
        ObjectNode properties = setting.putObject("properties");
        for (int i = 0; i + 1 < props.length; i += 2) {
            properties.putObject(props[i]).put("name", props[i]).put("value", props[i + 1]).put("type", "string");
        }
    }

    /**
     * Returns the live node, so edits made by a PUT are visible to the caller; returns null when
     * no setting has the id.
     */
    public JsonNode interpreter(String id) {
        for (JsonNode setting : interpreters) {
            if (setting.path("id").asText().equals(id)) {
                return setting;
            }
        }
        return null;
    }

    /** A note at the path; its id. */
    public synchronized String addNote(String path) {
        String id = "note" + (++ids);
        notes.addObject().put("id", id).put("path", path).putArray("paragraphs");
        return id;
    }

    /** A paragraph of the note with the insight settings given (a query id and config version); its id. */
    public synchronized String addParagraph(String noteId, String title, String text, int queryId, int configVer) {
        // The note must exist. The paragraph starts READY at progress 0, with config.insightCfg
        // holding the given query id and config version.
        ObjectNode para = paragraphs(noteId).addObject().put("id", "para" + (++ids)).put("title", title)
                .put("text", text).put("status", "READY").put("progress", 0);
        ObjectNode insight = para.putObject("config").putObject("insightCfg");
        insight.put("queryId", queryId).put("configVer", configVer);
        return para.get("id").asText();
    }

    /**
     * Returns the live note node, paragraphs included, or null.
     */
    public synchronized JsonNode note(String noteId) {
        for (JsonNode note : notes) {
            if (note.path("id").asText().equals(noteId)) {
                return note;
            }
        }
        return null;
    }

    /** "METHOD path" of each call, in order. */
    public List<String> calls() {
        // A copy, so later calls do not change the list the caller holds.
        return new ArrayList<>(calls);
    }

    private ArrayNode paragraphs(String noteId) {
        JsonNode note = note(noteId);
        return note == null ? null : (ArrayNode) note.get("paragraphs");
    }

    private ObjectNode paragraph(String noteId, String paraId) {
        ArrayNode paras = paragraphs(noteId);
        if (paras != null) {
            for (JsonNode para : paras) {
                if (para.path("id").asText().equals(paraId)) {
                    return (ObjectNode) para;
                }
            }
        }
        return null;
    }

    /**
     * Synchronized with addNote, addParagraph and note, so handler work and test-thread edits
     * never interleave on the trees; the calls from serve into those methods re-enter the same
     * lock.
     */
    private synchronized void serve(HttpExchange call) throws IOException {
        String method = call.getRequestMethod();
        String path = call.getRequestURI().getPath().substring("/api".length());
        // For example "/notebook/note1/paragraph/para2" splits into notebook, note1, paragraph and
        // para2, and the branches below dispatch on this segment count and content.
        String[] p = path.substring(1).split("/");
        // Recorded before the cookie check, so refused calls also appear in calls().
        calls.add(method + " " + path);
        JsonNode body = null;
        // The body is parsed only when present; the branches that read it depend on the client
        // sending one.
        byte[] in = call.getRequestBody().readAllBytes();
        if (in.length > 0) {
            body = JSON.readTree(in);
        }
        ObjectNode reply = JSON.createObjectNode().put("status", "OK");
        int code = 200;
        String cookie = call.getRequestHeaders().getFirst("Cookie");
        // Only /version is open. Any other call needs a Cookie header that contains JSESSIONID=
        // followed by the session.
        if (!path.equals("/version") && (cookie == null || !cookie.contains("JSESSIONID=" + session))) {
            code = 403;
            reply.put("status", "FORBIDDEN").put("message", "no valid session");
        } else if (path.equals("/version")) {
            reply.putObject("body").put("version", "stand-in");
        } else if (path.equals("/security/ticket")) {
            // Hands back the session string as the ticket.
            reply.putObject("body").put("principal", "user").put("ticket", session);
        } else if (path.equals("/interpreter/setting") && method.equals("GET")) {
            // The GET reply shares the live settings array.
            reply.set("body", interpreters);
        } else if (p.length == 3 && p[0].equals("interpreter") && method.equals("PUT") && interpreter(p[2]) != null) {
            ((ObjectNode) interpreter(p[2])).set("properties", body.get("properties"));
        } else if (path.equals("/notebook") && method.equals("GET")) {
            // The listing carries only id and path; the paragraphs come from the per-note route.
            ArrayNode list = reply.putArray("body");
            for (JsonNode note : notes) {
                list.addObject().put("id", note.get("id").asText()).put("path", note.get("path").asText());
            }
        } else if (path.equals("/notebook") && method.equals("POST")) {
            // The posted name becomes the new note's path, and the reply body is the new id.
            reply.put("body", addNote(body.path("name").asText()));
        } else if (p.length == 2 && p[0].equals("notebook") && note(p[1]) != null) {
            // Any method on /notebook/{id} returns the whole note; this branch comes before the
            // paragraph routes, which need more segments.
            reply.set("body", note(p[1]));
        } else if (p.length == 3 && p[2].equals("paragraph") && method.equals("POST") && note(p[1]) != null) {
            // Posted paragraphs get -1 for query id and config version, then an empty config that
            // drops the insightCfg that addParagraph wrote.
            reply.put("body", addParagraph(p[1], body.path("title").asText(), body.path("text").asText(), -1, -1));
            ((ObjectNode) paragraph(p[1], reply.get("body").asText())).putObject("config");
        } else if (p.length == 4 && p[2].equals("paragraph") && paragraph(p[1], p[3]) != null) {
            // DELETE removes the paragraph; any other method returns it.
            if (method.equals("DELETE")) {
                paragraphs(p[1]).remove(indexOf(paragraphs(p[1]), p[3]));
            } else {
                reply.set("body", paragraph(p[1], p[3]));
            }
        } else if (p.length == 5 && p[4].equals("config") && method.equals("PUT") && paragraph(p[1], p[3]) != null) {
            ((ObjectNode) paragraph(p[1], p[3]).get("config")).setAll((ObjectNode) body);
        } else if (p.length == 4 && p[1].equals("job") && method.equals("POST") && paragraph(p[2], p[3]) != null) {
            // A run request on /notebook/job/{note}/{para} finishes the paragraph at once: status
            // FINISHED, progress 100.
            paragraph(p[2], p[3]).put("status", "FINISHED").put("progress", 100);
        } else {
            // Unknown routes get 404 with the method and path, which helps show what a command
            // asked for.
            code = 404;
            reply.put("status", "NOT_FOUND").put("message", method + " " + path);
        }
        byte[] out = JSON.writeValueAsBytes(reply);
        call.getResponseHeaders().set("Content-Type", "application/json");
        // The exact byte length is sent, so the body is written in one piece and the stream is
        // closed afterwards.
        call.sendResponseHeaders(code, out.length);
        try (OutputStream o = call.getResponseBody()) {
            o.write(out);
        }
    }

    /**
     * Returns -1 when no paragraph has the id; serve calls it only after paragraph() has found the
     * paragraph.
     */
    private static int indexOf(ArrayNode paras, String paraId) {
        for (int i = 0; i < paras.size(); i++) {
            if (paras.get(i).path("id").asText().equals(paraId)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void close() throws IOException {
        // Stops at once without waiting for exchanges, then restores the JVM-wide trust settings
        // that the constructor changed.
        server.stop(0);
        SSLContext.setDefault(savedDefault);
        for (int i = 0; i < PROPS.length; i++) {
            if (savedProps[i] == null) {
                System.clearProperty(PROPS[i]);
            } else {
                System.setProperty(PROPS[i], savedProps[i]);
            }
        }
    }
}
