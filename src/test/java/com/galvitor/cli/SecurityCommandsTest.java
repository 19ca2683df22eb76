/*
 * Runs the security subcommands that make keys and tickets, with files in a fresh temporary folder
 * per test, and checks both the files written and the errors returned. serverTicket is the shared
 * setup: genkey writes a key file and genticket signs a ticket with it. Later tests feed that
 * ticket file to getmapruserticket, getmaprclusterticket and genmfsutilticket. A ticket file is
 * read back as one line holding the cluster name and a base64 ticket, which ticket decodes so user
 * credentials and keys can be compared. Commands that reach the CLDB are checked against scripted
 * replies and the exact request text.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Security.TicketAndKey;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * security genkey, genticket, generateticket, getmapruserticket, getmaprclusterticket,
 * genmfsutilticket, encrypt and decrypt, with key and ticket files in a temporary folder; encrypt
 * and decrypt read the key at its fixed place, $MAPR_HOME/conf/cldb.key or /opt/mapr/conf/cldb.key,
 * where the test puts one when none is there.
 */
public class SecurityCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    /**
     * The credentials the server-ticket requests are expected to carry: uid 0, gid 0, user root.
     */
    private static final String CREDS = "creds { uid: 0 gids: 0 userName: \"root\" }";
    /**
     * A ticket body reused in the CLDB replies; ticket files written from those replies must
     * decode back to exactly this text.
     */
    private static final String TICKET = "userKey { key: \"0123456789abcdef0123456789abcdef\" }"
            + " userCreds { uid: 5000 gids: 5000 userName: \"mapr\" }";

    private Path dir;

    @Before
    public void aFolder() throws Exception {
        // A new folder under home for each test, so key and ticket file names can repeat across
        // tests without meeting files from earlier ones.
        dir = Files.createTempDirectory(home, "sec");
    }

    private String file(String name) {
        return dir.resolve(name).toString();
    }

    /** The cluster and ticket of a ticket file's one line. */
    private static String[] ticketLine(String path) throws Exception {
        // The file must end in a newline. trim drops it before the split on single spaces, so
        // index 0 is the cluster and index 1 the base64 ticket.
        String text = Files.readString(Path.of(path));
        Assert.assertTrue(text, text.endsWith("\n"));
        return text.trim().split(" ");
    }

    private static TicketAndKey ticket(String encoded) throws Exception {
        // Decodes the base64, then parses the bytes as TicketAndKey; either step throws on bad
        // input and fails the test.
        return TicketAndKey.parseFrom(Base64.getDecoder().decode(encoded));
    }

    /** A key file from genkey and a server ticket for mapr (uid and gid 5000) made with it. */
    private String serverTicket() throws Exception {
        // genticket signs with the key genkey has just written, so the two runs must come in this
        // order. Both use fixed names in dir, so a second call within one test would hit the
        // already-exists errors.
        run("security", "genkey", "-keyfile", file("cldb.key"));
        run("security", "genticket", "-inkeyfile", file("cldb.key"), "-cluster", CLUSTER, "-maprusername", "mapr",
                "-mapruid", "5000", "-maprgid", "5000", "-ticketfile", file("maprserverticket"));
        return file("maprserverticket");
    }

    @Test
    public void genkeyWritesAKeyFileForTheOwnerOnceOrPrintsTheKey() throws Exception {
        CommandOutput out = run("security", "genkey", "-keyfile", file("k"));
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        // The key file is readable and writable by its owner only and holds a base64 Key message
        // whose key is 32 bytes.
        Assert.assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.resolve("k"))));
        Assert.assertEquals(32, com.galvitor.fs.proto.Security.Key.parseFrom(Base64.getDecoder()
                .decode(Files.readString(dir.resolve("k")).trim())).getKey().size());
        // A second genkey to the same path is refused with code 17 and a message naming the path.
        OutputError e = onlyError(run("security", "genkey", "-keyfile", file("k")));
        Assert.assertEquals(17, e.getErrorCode());
        Assert.assertEquals("key file " + file("k") + " already exists", e.getErrorDescription());
        // With -dare true the key is returned as the first node's name, 64 upper-case hex digits.
        String dare = text(run("security", "genkey", "-dare", "true"));
        Assert.assertTrue(dare, dare.matches("[0-9A-F]{64}"));
    }

    @Test
    public void genticketMakesATicketForTheUserWithTheKeyFile() throws Exception {
        String[] line = ticketLine(serverTicket());
        Assert.assertEquals(CLUSTER, line[0]);
        Assert.assertEquals("uid: 5000 gids: 5000 userName: \"mapr\"",
                com.google.protobuf.TextFormat.shortDebugString(ticket(line[1]).getUserCreds()));
        // Base arguments with no key source. The four runs below pin the order of checks: a key
        // source must be named, HSM is refused, the key file must exist, and only then is an
        // existing ticket file rejected.
        String[] args = {"security", "genticket", "-cluster", CLUSTER, "-maprusername", "mapr", "-mapruid", "1",
                "-maprgid", "1", "-ticketfile", file("maprserverticket")};
        Assert.assertEquals("Either hsm or inkeyfile must be specified", onlyError(run(args)).getErrorDescription());
        Assert.assertEquals("HSM feature is not enabled", onlyError(run(with(args, "-hsm", "true"))).getErrorDescription());
        Assert.assertEquals("keyfile " + file("none") + " doesn't exist",
                onlyError(run(with(args, "-inkeyfile", file("none")))).getErrorDescription());
        Assert.assertEquals("ticketfile " + file("maprserverticket") + " already exists",
                onlyError(run(with(args, "-inkeyfile", file("cldb.key")))).getErrorDescription());
    }

    /**
     * Returns a copy two entries longer with name and value appended; args itself is left
     * unchanged, so each call builds from the same base.
     */
    private static String[] with(String[] args, String name, String value) {
        String[] all = java.util.Arrays.copyOf(args, args.length + 2);
        all[args.length] = name;
        all[args.length + 1] = value;
        return all;
    }

    @Test
    public void generateticketAsksTheClusterAndShowsTheTicketWritten() throws Exception {
        int proc = CLDBProg.GenerateTicketProc.getNumber();
        // The whole request line is compared, so the request holds only the user name and ticket
        // type, with no creds.
        answer(CLDB, proc, "status: 0 ticketAndKey { " + TICKET + " }");
        CommandOutput out = run("security", "generateticket", "-type", "service", "-user", "mapr", "-out", file("t"),
                "-print", "true");
        Assert.assertEquals("program=" + CLDB + " proc=" + proc + " GenerateTicketReq { userName: \"mapr\" ticketType:"
                + " \"service\" }", lastRequest());
        String[] line = ticketLine(file("t"));
        // With -print true, the first node's value is the same cluster-and-ticket line that was
        // written to -out, without the newline.
        Assert.assertEquals(CLUSTER + " " + line[1], out.getOutput().getOutputNodes().get(0).getValue());
        Assert.assertEquals("mapr", ticket(line[1]).getUserCreds().getUserName());
        // The start's own -json does not reach the login tool.
        Assert.assertEquals(0, CLIMain.run(new String[] {"security", "generateticket", "-type", "service", "-user", "mapr",
                "-out", file("t3"), "-json"}, new java.io.PrintStream(new java.io.ByteArrayOutputStream())));
        // A failing status is wrapped: the description names the cluster, the status and the
        // errMsg, and the status stays the error code.
        answer(CLDB, proc, "status: 1 errMsg: \"root may not generate tickets\"");
        OutputError e = onlyError(run("security", "generateticket", "-type", "service", "-user", "mapr", "-out", file("t2")));
        Assert.assertEquals(1, e.getErrorCode());
        Assert.assertEquals("Failed to create ticket with error cluster " + CLUSTER + " gave no ticket, status 1:"
                + " root may not generate tickets", e.getErrorDescription());
    }

    @Test
    public void getmapruserticketWritesTheClustersTicketUnlessAUsableOneIsThere() throws Exception {
        int proc = CLDBProg.GetMapRUserTicket.getNumber();
        answer(CLDB, proc, "status: 0 maprUserTicketAndKey { " + TICKET + " }");
        String[] args = {"security", "getmapruserticket", "-inmaprserverticketfile", serverTicket(), "-ticketfile", file("u")};
        CommandOutput out = run(args);
        Assert.assertEquals("program=" + CLDB + " proc=" + proc + " GetMapRUserTicketReq { " + CREDS + " }", lastRequest());
        Assert.assertEquals("Successfully wrote the mapruserticket to " + file("u"), text(out));
        Assert.assertEquals(TICKET, com.google.protobuf.TextFormat.shortDebugString(ticket(ticketLine(file("u"))[1])));
        // A second run with the same arguments finds a usable ticket at -ticketfile and sends no
        // request, as the unchanged count shows.
        int sent = standIn.requests().size();
        Assert.assertEquals("Not creating a new ticket file as valid ticketfile \"" + file("u") + "\" already exists",
                text(run(args)));
        Assert.assertEquals(sent, standIn.requests().size());
        // A server ticket file that cannot be loaded fails with a message naming the path.
        Assert.assertEquals("Failed to load the maprserverticketfile " + file("none"), onlyError(run("security",
                "getmapruserticket", "-inmaprserverticketfile", file("none"), "-ticketfile", file("u2"))).getErrorDescription());
        // Status 13 is passed on as the error code.
        answer(CLDB, proc, "status: 13");
        Assert.assertEquals(13, onlyError(run("security", "getmapruserticket", "-inmaprserverticketfile",
                file("maprserverticket"), "-ticketfile", file("u3"))).getErrorCode());
    }

    @Test
    public void getmaprclusterticketAsksForTheNamedUsersTicket() throws Exception {
        int proc = CLDBProg.GetClusterTicketProc.getNumber();
        answer(CLDB, proc, "status: 0 clusterTicketAndKey { " + TICKET + " }");
        String server = serverTicket();
        run("security", "getmaprclusterticket", "-clusterusername", "mapr", "-inmaprserverticketfile", server,
                "-ticketfile", file("c"));
        Assert.assertEquals("program=" + CLDB + " proc=" + proc + " GetClusterTicketReq { " + CREDS
                + " clusterUserName: \"mapr\" }", lastRequest());
        Assert.assertEquals(TICKET, com.google.protobuf.TextFormat.shortDebugString(ticket(ticketLine(file("c"))[1])));
        // Here the status is mapped rather than passed on: status 2 becomes code 22 with a fixed
        // text, and status 1 gives a different fixed text.
        answer(CLDB, proc, "status: 2");
        OutputError e = onlyError(run("security", "getmaprclusterticket", "-clusterusername", "nobody",
                "-inmaprserverticketfile", server, "-ticketfile", file("c2")));
        Assert.assertEquals(22, e.getErrorCode());
        Assert.assertEquals("Invalid cluster user name", e.getErrorDescription());
        answer(CLDB, proc, "status: 1");
        Assert.assertEquals("No permissions to generate cluster ticket", onlyError(run("security", "getmaprclusterticket",
                "-clusterusername", "mapr", "-inmaprserverticketfile", server, "-ticketfile", file("c2"))).getErrorDescription());
    }

    @Test
    public void genmfsutilticketGivesTheServerTicketsUserANewTicket() throws Exception {
        String server = serverTicket();
        CommandOutput out = run("security", "genmfsutilticket", "-inmaprserverticketfile", server, "-ticketfile", file("m"));
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        TicketAndKey made = ticket(ticketLine(file("m"))[1]);
        Assert.assertEquals("uid: 5000 gids: 5000 userName: \"mapr\"",
                com.google.protobuf.TextFormat.shortDebugString(made.getUserCreds()));
        // The new ticket keeps the server ticket's user credentials but gets a user key of its
        // own.
        Assert.assertNotEquals(ticket(ticketLine(server)[1]).getUserKey(), made.getUserKey());
        // The same ticket under a cluster name other than CLUSTER.
        Files.writeString(dir.resolve("other"), "other.cluster " + ticketLine(server)[1] + "\n");
        // the server ticket that serverTicket() loaded for this cluster is taken away again
        com.galvitor.security.Security.SetTicketAndKey(com.galvitor.fs.proto.Security.ServerKeyType.CldbKey, CLUSTER, null);
        Assert.assertEquals("Failed to generate mfs utils ticket and key", onlyError(run("security", "genmfsutilticket",
                "-inmaprserverticketfile", file("other"), "-ticketfile", file("m2"))).getErrorDescription());
    }

    @Test
    public void encryptAndDecryptUseTheClusterKeyOrTheServerKeyMadeFromIt() throws Exception {
        // An unset or empty variable falls back to /opt/mapr.
        String installDir = System.getenv("MAPR_HOME") == null || System.getenv("MAPR_HOME").isEmpty() ? "/opt/mapr"
                : System.getenv("MAPR_HOME");
        Path key = Path.of(installDir, "conf", "cldb.key");
        // The finally block deletes the key file, so a key already in place would be lost; the
        // test is skipped instead.
        Assume.assumeFalse("a cldb.key is in place already", Files.exists(key));
        Path made = null; // the topmost folder this test makes
        // Walks up from conf to the highest folder that does not exist yet, so cleanup removes
        // only folders this test made. made stays null when conf already exists.
        for (Path p = key.getParent(); p != null && !Files.exists(p); p = p.getParent()) {
            made = p;
        }
        Files.createDirectories(key.getParent());
        try {
            run("security", "genkey", "-keyfile", key.toString());
            String sealed = text(run("security", "encrypt", "-data", "aGVsbG8=", "-keytype", "Server"));
            // The sealed text carries the ENC:Server: prefix; decrypt takes the rest and accepts
            // the key type in lower case.
            Assert.assertTrue(sealed, sealed.startsWith("ENC:Server:"));
            String bare = sealed.substring("ENC:Server:".length());
            Assert.assertEquals("aGVsbG8=", text(run("security", "decrypt", "-data", bare, "-keytype", "server")));
            // Data sealed with the server key does not open with -keytype cldb, and user is not an
            // accepted key type.
            Assert.assertEquals("failed to encrypt data",
                    onlyError(run("security", "decrypt", "-data", bare, "-keytype", "cldb")).getErrorDescription());
            Assert.assertEquals("invalid encryption key type",
                    onlyError(run("security", "encrypt", "-data", "aGVsbG8=", "-keytype", "user")).getErrorDescription());
        } finally {
            Files.deleteIfExists(key);
            // Removes folders from conf upward while they lie inside made. When made is null, the
            // loop stops at once and the pre-existing folders stay.
            for (Path p = key.getParent(); made != null && p.startsWith(made); p = p.getParent()) {
                removePlaced(p);
            }
        }
    }

    private static String text(CommandOutput out) {
        // If the command returned any errors, fails and lists them; otherwise returns the first
        // node's name, where these commands put their plain text result.
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        return out.getOutput().getOutputNodes().get(0).getName();
    }
}
