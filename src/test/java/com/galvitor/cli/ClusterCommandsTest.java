/*
 * Tests the cluster subcommands. Most queue a CLDB reply by procedure, then check the JSON of the
 * output nodes with nodesJoined and the text of the sent request. mapreduce reads a local version
 * file, whose path comes from a static field of ClusterCommands by reflection. startup reads and
 * writes a KSStateInfo message at /ksstate in a ZooKeeper test server. The commands find that
 * server through warden.conf, which class setup writes and class teardown restores or removes.
 * Before each test, the startup nodes are cleared so every test begins with no state in ZooKeeper.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.BillingProto;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The cluster group's own jobs: mapreduce, feature, info, s3config, usage, services, sso against
 * the server stand-in; startup against ZooKeeper's own server, which the commands find through
 * zookeeper.servers in /opt/mapr/conf/warden.conf (the path the code names), written here.
 */
public class ClusterCommandsTest extends StandInTestBase {

    private static final int CLDB = Common.MapRProgramId.CldbProgramId.getNumber();
    /**
     * An absolute system path outside the test home, so setup saves any file already there and
     * teardown puts it back.
     */
    private static final Path WARDEN_CONF = Paths.get("/opt/mapr/conf/warden.conf");

    /**
     * One server is shared by every test; its connect string is what warden.conf names.
     */
    private static ZooKeeperTestServer zk;
    /**
     * Left null when the file did not exist, which tells teardown to delete it rather than restore
     * it.
     */
    private static String wardenConfBefore;
    /**
     * Ancestors of the conf directory that setup had to create, innermost first, so teardown can
     * remove children before their parents.
     */
    private static final List<Path> madeDirs = new ArrayList<Path>();

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        zk = new ZooKeeperTestServer();
        if (Files.exists(WARDEN_CONF)) {
            wardenConfBefore = Files.readString(WARDEN_CONF);
        }
        // Walks up until it reaches a directory that exists. For example, if only /opt exists,
        // this records /opt/mapr/conf, then /opt/mapr.
        for (Path d = WARDEN_CONF.getParent(); !Files.exists(d); d = d.getParent()) {
            madeDirs.add(d);
        }
        Files.createDirectories(WARDEN_CONF.getParent());
        // The file is replaced by this single line, so any other settings in it are absent while
        // the tests run.
        Files.writeString(WARDEN_CONF, "zookeeper.servers=" + zk.connect + "\n");
    }

    @AfterClass
    public static void stopZooKeeper() throws Exception {
        zk.close();
        // An existing file gets its old text back. Otherwise the file and the directories that
        // setup made are removed, in the recorded order.
        if (wardenConfBefore != null) {
            Files.writeString(WARDEN_CONF, wardenConfBefore);
        } else {
            Files.deleteIfExists(WARDEN_CONF);
            for (Path d : madeDirs) {
                removePlaced(d);
            }
        }
    }

    @Before
    public void clearStartupState() throws Exception {
        // Children go first, then /ksstate/start, then /ksstate, because ZooKeeper will not delete
        // a node that still has children.
        for (String p : zk.children("/ksstate/start")) {
            zk.delete("/ksstate/start/" + p);
        }
        if (zk.children("/ksstate").contains("start")) {
            zk.delete("/ksstate/start");
        }
        if (zk.children("/").contains("ksstate")) {
            zk.delete("/ksstate");
        }
    }

    private static String nodesJoined(CommandOutput out) {
        // Asserting no errors first means every test that uses this also checks that the command
        // succeeded.
        Assert.assertEquals(List.of(), out.getOutput().getOutputErrors());
        StringBuilder sb = new StringBuilder();
        // Each node's JSON is appended with no separator, so two nodes read as "{…}{…}".
        for (OutputNode n : out.getOutput().getOutputNodes()) {
            sb.append(n.toJSONString());
        }
        return sb.toString();
    }

    private static void answerCldb(CLDBProg proc, String reply) throws Exception {
        answer(CLDB, proc.getNumber(), reply);
    }

    // ---- mapreduce: from the local version file, whose path the class fixed when it loaded ----

    private static void writeVersionFile(String text) throws Exception {
        // The field is private and static, so it is opened with setAccessible and read with a null
        // instance. Its path was fixed when the class loaded, so the test writes wherever the
        // field says.
        Field f = ClusterCommands.class.getDeclaredField("hadoopVersionLocalFile");
        f.setAccessible(true);
        Path p = Paths.get((String) f.get(null));
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    @Test
    public void mapreduceGetallShowsEveryVersion() throws Exception {
        writeVersionFile("3.3.6\n");
        // classic_version does not come from the file. yarn_version is the file's text without its
        // newline.
        Assert.assertEquals("{\"classic_version\":\"0.20.2\",\"yarn_version\":\"3.3.6\",\"default_mode\":\"yarn\"}",
                nodesJoined(run("cluster", "mapreduce", "getall")));
    }

    @Test
    public void mapreduceGetShowsTheDefaultModesVersion() throws Exception {
        writeVersionFile("3.3.6\n");
        Assert.assertEquals("{\"default_mode\":\"yarn\",\"mapreduce_version\":\"3.3.6\"}",
                nodesJoined(run("cluster", "mapreduce", "get")));
    }

    @Test
    public void mapreduceSetNeedsAModeAndAnswersFromTheFile() throws Exception {
        writeVersionFile("3.3.6\n");
        // set with -mode yarn answers just as get does, from the same file; only a missing mode is
        // refused.
        Assert.assertEquals("{\"default_mode\":\"yarn\",\"mapreduce_version\":\"3.3.6\"}",
                nodesJoined(run("cluster", "mapreduce", "set", "-mode", "yarn")));
        Assert.assertEquals("Required parameter missing: mode",
                onlyError(run("cluster", "mapreduce", "set")).getErrorDescription());
    }

    // ---- feature ----

    @Test
    public void featureEnableSendsTheNamesAndShowsTheReply() throws Exception {
        answerCldb(CLDBProg.FeatureEnableProc, "status: 0 features { featureName: \"f.a\" enabled: true }");
        // The names are split on commas into repeated features fields, and -force true is passed
        // on.
        Assert.assertEquals("{\"name\":\"f.a\",\"enabled\":true}",
                nodesJoined(run("cluster", "feature", "enable", "-name", "f.a,f.b", "-force", "true")));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith(
                "FeatureEnableRequest { creds { uid: 0 gids: 0 userName: \"root\" } force: true features: \"f.a\" features: \"f.b\" }"));
        // -all sends the single name "all", and force defaults to false.
        run("cluster", "feature", "enable", "-all");
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("force: false features: \"all\" }"));
    }

    @Test
    public void featureEnableTakesEitherNamesOrAll() throws Exception {
        int before = standIn.requests().size();
        // Neither names nor -all gives code 10001; both together give 22 with the message below.
        // Nothing is sent in either case.
        OutputError e = onlyError(run("cluster", "feature", "enable"));
        Assert.assertEquals(10001, e.getErrorCode());
        e = onlyError(run("cluster", "feature", "enable", "-name", "f.a", "-all"));
        Assert.assertEquals(22, e.getErrorCode());
        Assert.assertEquals("feature enable arguments must not provide 'name' and 'all' together.", e.getErrorDescription());
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void featureListSendsAllWithoutNamesAndShowsTheFailure() throws Exception {
        answerCldb(CLDBProg.FeatureListProc, "status: 0 features { featureName: \"f.a\" enabled: true description: \"A\" }");
        Assert.assertEquals("{\"name\":\"f.a\",\"enabled\":true,\"description\":\"A\"}", nodesJoined(run("cluster", "feature", "list")));
        // With no names, list asks for "all".
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("features: \"all\" }"));
        answerCldb(CLDBProg.FeatureListProc, "status: 2 errMsg: \"no such feature\"");
        OutputError e = onlyError(run("cluster", "feature", "list", "-name", "f.x"));
        // A failed list puts errMsg after the fixed prefix.
        Assert.assertEquals("Feature list failed: no such feature", e.getErrorDescription());
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("features: \"f.x\" }"));
        // An unknown cluster gives 10009 here.
        Assert.assertEquals(10009, onlyError(run("cluster", "feature", "list", "-cluster", "nosuch")).getErrorCode());
    }

    @Test
    public void featureListFiltersFeaturesAndTheirDependenciesByState() throws Exception {
        answerCldb(CLDBProg.FeatureListProc, "status: 0 "
                + "features { featureName: \"f.a\" enabled: false dependenceInfo { featureName: \"f.b\" enabled: true }"
                + " dependenceInfo { featureName: \"f.c\" enabled: false } } "
                + "features { featureName: \"f.d\" enabled: true }");
        // -disabled keeps only disabled features, and within them only disabled dependencies, so
        // f.b is dropped and the single remaining dependency shows as one object.
        Assert.assertEquals("{\"name\":\"f.a\",\"enabled\":false,\"dependency\":{\"name\":\"f.c\",\"enabled\":false}}",
                nodesJoined(run("cluster", "feature", "list", "-disabled")));
        Assert.assertEquals("{\"name\":\"f.d\",\"enabled\":true}", nodesJoined(run("cluster", "feature", "list", "-enabled")));
        // Giving both filters keeps every feature: two nodes.
        Assert.assertEquals(2, run("cluster", "feature", "list", "-enabled", "-disabled").getOutput().getOutputNodes().size());
    }

    // ---- info ----

    @Test
    public void infoSendsTheEntitiesAndShowsTheirRanges() throws Exception {
        answerCldb(CLDBProg.GetMinMaxProc,
                "status: 0 entity { name: \"nodememory\" minVal: 8192 maxVal: 65536 unit: \"MB\" }");
        Assert.assertEquals("{\"name\":\"nodememory\",\"min\":8192,\"max\":65536,\"unit\":\"MB\"}",
                nodesJoined(run("cluster", "info", "-getminmax", "NodeMemory,nodecpus")));
        // Names match in any case and go out as enum names: nodecpus becomes NodeCpus. The output
        // name comes from the reply.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("minMaxAttribs: NodeMemory minMaxAttribs: NodeCpus }"));
    }

    @Test
    public void infoRejectsAnUnknownEntityBeforeSending() throws Exception {
        int before = standIn.requests().size();
        // An unknown name, or an empty one between commas, refuses the whole list, and the message
        // quotes it.
        Assert.assertEquals("error parsing entityName bogus",
                onlyError(run("cluster", "info", "-getminmax", "nodememory,bogus,nodecpus")).getErrorDescription());
        Assert.assertEquals("error parsing entityName ",
                onlyError(run("cluster", "info", "-getminmax", "nodememory,,nodecpus")).getErrorDescription());
        Assert.assertEquals(before, standIn.requests().size());
        answerCldb(CLDBProg.GetMinMaxProc, "status: 0");
        // A trailing comma is ignored: "nodedisks," sends the one attribute.
        run("cluster", "info", "-getminmax", "nodedisks,");
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("} minMaxAttribs: NodeDisks }"));
    }

    // ---- s3config ----

    @Test
    public void s3configSetSendsEveryServer() throws Exception {
        answerCldb(CLDBProg.S3ServerConfigSetProc, "status: 0");
        CommandOutput out = run("cluster", "s3config", "set", "-s3server", "127.0.0.1:9000,127.0.0.2:9001");
        Assert.assertEquals(List.of(), out.getOutput().getOutputErrors());
        // Each host:port pair becomes an s3Servers entry. hosts is the resolved address as one
        // 32-bit int, so the second server's value is one above the first.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith(
                "s3Servers { hostname: \"127.0.0.1\" ipPort { hosts: 2130706433 port: 9000 } }"
                + " s3Servers { hostname: \"127.0.0.2\" ipPort { hosts: 2130706434 port: 9001 } } }"));
    }

    @Test
    public void s3configSetRejectsABadOrUnresolvableEntryBeforeSending() throws Exception {
        int before = standIn.requests().size();
        // An entry without a port is quoted in brackets; an unresolvable host gives the resolve
        // message. Neither sends anything.
        Assert.assertEquals("Invalid <hostname:port> pair [h1]",
                onlyError(run("cluster", "s3config", "set", "-s3server", "127.0.0.1:9000,h1")).getErrorDescription());
        Assert.assertEquals("s3config set failed to resolve host no.such.host.invalid:1",
                onlyError(run("cluster", "s3config", "set", "-s3server", "no.such.host.invalid:1")).getErrorDescription());
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void s3configAddSendsOneServerAndShowsTheFailure() throws Exception {
        answerCldb(CLDBProg.S3ServerConfigAddProc, "status: 17 errMsg: \"already there\"");
        OutputError e = onlyError(run("cluster", "s3config", "add", "-s3server", "127.0.0.1:9000"));
        // The server's status 17 and errMsg are shown as they are.
        Assert.assertEquals(17, e.getErrorCode());
        Assert.assertEquals("already there", e.getErrorDescription());
        Assert.assertTrue(lastRequest(), lastRequest().endsWith(
                "s3Server { hostname: \"127.0.0.1\" ipPort { hosts: 2130706433 port: 9000 } } }"));
        // add takes one server: the comma list is split only on colons, giving the three parts
        // shown, which is not a pair.
        Assert.assertEquals("Invalid <hostname:port> pair [127.0.0.1, 9000,h2, 1]",
                onlyError(run("cluster", "s3config", "add", "-s3server", "127.0.0.1:9000,h2:1")).getErrorDescription());
    }

    @Test
    public void s3configRemoveSendsTheServer() throws Exception {
        answerCldb(CLDBProg.S3ServerConfigRemoveProc, "status: 0");
        Assert.assertEquals(List.of(),
                run("cluster", "s3config", "remove", "-s3server", "127.0.0.1:9000").getOutput().getOutputErrors());
        Assert.assertTrue(lastRequest(), lastRequest().contains("proc=" + CLDBProg.S3ServerConfigRemoveProc.getNumber()
                + " S3ServerConfigRemoveRequest {"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("ipPort { hosts: 2130706433 port: 9000 } } }"));
        // remove refuses an entry without a port, just as add and set do.
        Assert.assertEquals("Invalid <hostname:port> pair [127.0.0.1]",
                onlyError(run("cluster", "s3config", "remove", "-s3server", "127.0.0.1")).getErrorDescription());
    }

    @Test
    public void s3configShowListsTheServersOrTheErrnoText() throws Exception {
        answerCldb(CLDBProg.S3ServerConfigShowProc,
                "status: 0 s3ServerLocation { hostname: \"s3a\" ipPort { hosts: 2130706433 port: 9000 } }");
        // show turns the hosts int back into dotted form and shows the port as a string.
        Assert.assertEquals("{\"hostname\":\"s3a\",\"ip\":\"127.0.0.1\",\"port\":\"9000\"}",
                nodesJoined(run("cluster", "s3config", "show")));
        // show sends a ClusterInfoRequest, not a request type of its own.
        Assert.assertTrue(lastRequest(), lastRequest().contains("ClusterInfoRequest {"));
        answerCldb(CLDBProg.S3ServerConfigShowProc, "status: 13");
        // Status 13 is shown as its errno text alone.
        Assert.assertEquals("Permission denied", onlyError(run("cluster", "s3config", "show")).getErrorDescription());
    }

    // ---- usage ----

    @Test
    public void getbillingusageWritesTheUsageFile() throws Exception {
        // This reply comes from the billing server program, not the CLDB.
        answer(Common.MapRProgramId.BillingServerProgramId.getNumber(), BillingProto.BillingProg.GenerateUsageFileProc.getNumber(),
                "status: 0 usageFile: \"vol,mb\\nv1,10\\n\"");
        Path file = home.resolve("usage.csv");
        CommandOutput out = run("cluster", "getbillingusage", "-fileName", file.toString(),
                "-from", "2024-01-01,00:00", "-duration", "60", "-clearText", "true");
        // The usage text is both shown in a node and written to the file unchanged.
        Assert.assertEquals("{\"usages\":\"vol,mb\\nv1,10\\n\"}", nodesJoined(out));
        Assert.assertEquals("vol,mb\nv1,10\n", Files.readString(file));
        // -duration 60 is in minutes: tillInMS − fromInMS is 3,600,000.
        Assert.assertTrue(lastRequest(), lastRequest().contains("UsageFileRequest { fromInMS: 1704067200000 tillInMS: 1704070800000"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("clearText: true }"));
    }

    @Test
    public void usageTimeParametersComeInPairs() throws Exception {
        int before = standIn.requests().size();
        // Both usage commands share the pairing rule: from needs till or duration, and till or
        // duration needs from.
        Assert.assertEquals("Invalid paramaters. Either till or duration must be included with from",
                onlyError(run("cluster", "getbillingusage", "-fileName", "f", "-from", "2024-01-01,00:00")).getErrorDescription());
        Assert.assertEquals("Invalid paramaters. Parameter from must be included with till and duration",
                onlyError(run("cluster", "getmeteringusage", "-duration", "60")).getErrorDescription());
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void getmeteringusageShowsTheStats() throws Exception {
        answerCldb(CLDBProg.VolumeMetricsFetchProc, "status: 0 stats { timestampInMS: 1704067200000 usageInMb: 42 }");
        CommandOutput out = run("cluster", "getmeteringusage", "-from", "2024-01-01,00:00", "-till", "2024-01-02,00:00");
        // epoch is timestampInMS, and usageInMb 42 shows as "42 MB" in logicaldata.
        Assert.assertTrue(nodesJoined(out), nodesJoined(out).startsWith("{\"epoch\":1704067200000,"));
        Assert.assertTrue(nodesJoined(out), nodesJoined(out).endsWith("\"logicaldata\":\"42 MB\"}"));
        // Here till − from is 86,400,000 ms, one day.
        Assert.assertTrue(lastRequest(), lastRequest().contains("fromInMS: 1704067200000 tillInMS: 1704153600000"));
    }

    @Test
    public void getmeteringusageShowsEveryPageOfStats() throws Exception {
        StringBuilder reply = new StringBuilder("status: 0");
        for (int i = 1; i <= 150; i++) {
            reply.append(" stats { timestampInMS: ").append(i).append(" }");
        }
        answerCldb(CLDBProg.VolumeMetricsFetchProc, reply.toString());
        CommandOutput out = run("cluster", "getmeteringusage", "-from", "2024-01-01,00:00", "-till", "2024-01-02,00:00");
        // A reply with 150 stats entries gives 150 nodes; none are dropped.
        Assert.assertEquals(150, out.getOutput().getOutputNodes().size());
    }

    // ---- services ----

    @Test
    public void servicesStatusShowsWhetherServicesAreOn() throws Exception {
        answerCldb(CLDBProg.ClusterServicesProc, "status: 0 clusterServicesInfo { servicesEnabled: true }");
        CommandOutput out = run("cluster", "services", "status");
        // servicesEnabled true shows as "ENABLED", in a node named servicesStatus.
        Assert.assertEquals("{\"status\":\"ENABLED\"}", nodesJoined(out));
        Assert.assertEquals("servicesStatus", out.getOutput().getOutputNodes().get(0).getName());
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("ClusterServicesRequest { creds { uid: 0 gids: 0 userName: \"root\" } }"));
        answerCldb(CLDBProg.ClusterServicesProc, "status: 1");
        // Status 1 is shown as its errno text.
        Assert.assertEquals("Operation not permitted", onlyError(run("cluster", "services", "status")).getErrorDescription());
    }

    // ---- sso ----

    @Test
    public void setssoconfSendsTheSettings() throws Exception {
        answerCldb(CLDBProg.SsoSetConfigProc, "status: 0");
        Assert.assertEquals("{\"status\":\"SUCCESS: SSO configuartion set on CLDB.\"}",
                nodesJoined(run("cluster", "setssoconf", "-issuerendpoint", "https://idp/realms/r/", "-providername", "Keycloak",
                        "-clientid", "cli", "-clientsecret", "s")));
        // The issuer loses its trailing slash, and the provider name is lower-cased.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("ssoParams { issuer: \"https://idp/realms/r\" type: \"keycloak\""
                + " clientId: \"cli\" clientSecret: \"s\" } }"));
        int before = standIn.requests().size();
        // A provider type the command does not know is refused before sending.
        Assert.assertEquals("invalid sso provider type",
                onlyError(run("cluster", "setssoconf", "-issuerendpoint", "x", "-providername", "ldap")).getErrorDescription());
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void setssoconfTakesTheCertFileOverTheBytes() throws Exception {
        answerCldb(CLDBProg.SsoSetConfigProc, "status: 0");
        Path cert = home.resolve("cert.pem");
        Files.writeString(cert, "  FROMFILE\n");
        run("cluster", "setssoconf", "-issuerendpoint", "i", "-providername", "okta",
                "-certfile", cert.toString(), "-certbytes", "FROMBYTES");
        // The cert file wins over -certbytes, and its text is trimmed of the spaces and newline
        // around it.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("certificate: \"FROMFILE\" } }"));
        int before = standIn.requests().size();
        // An unreadable cert file is named in the message, and nothing is sent.
        Assert.assertEquals("Could not read cert file " + home.resolve("none.pem"),
                onlyError(run("cluster", "setssoconf", "-issuerendpoint", "i", "-providername", "okta",
                        "-certfile", home.resolve("none.pem").toString())).getErrorDescription());
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void getssoconfShowsTheSettingsAndTheCertOnlyWhenAsked() throws Exception {
        answerCldb(CLDBProg.SsoGetConfigProc,
                "status: 0 ssoParams { issuer: \"https://idp\" type: \"okta\" clientId: \"c\" certificate: \"CERT\\n\" }");
        // The certificate is left out unless -showcert true is given.
        Assert.assertEquals("{\"issuerendpoint\":\"https://idp\",\"providername\":\"okta\",\"clientid\":\"c\"}",
                nodesJoined(run("cluster", "getssoconf")));
        // With -showcert true, the certificate's trailing newline is trimmed.
        Assert.assertTrue(nodesJoined(run("cluster", "getssoconf", "-showcert", "true")).endsWith("\"certbytes\":\"CERT\"}"));
        answerCldb(CLDBProg.SsoGetConfigProc, "status: 2 errMsg: \"no sso\"");
        Assert.assertEquals("no sso", onlyError(run("cluster", "getssoconf")).getErrorDescription());
    }

    @Test
    public void resetssoconfResetsOrShowsTheFailure() throws Exception {
        answerCldb(CLDBProg.SsoResetConfigProc, "status: 0");
        // Reset has no output of its own beyond this fixed status line.
        Assert.assertEquals("{\"status\":\"SUCCESS: SSO configuartion reset on CLDB.\"}", nodesJoined(run("cluster", "resetssoconf")));
        Assert.assertTrue(lastRequest(), lastRequest().contains("SsoResetConfigRequest {"));
        answerCldb(CLDBProg.SsoResetConfigProc, "status: 13");
        OutputError e = onlyError(run("cluster", "resetssoconf"));
        // A failed reset keeps status 13 as the code and shows its errno text.
        Assert.assertEquals(13, e.getErrorCode());
        Assert.assertEquals("Permission denied", e.getErrorDescription());
    }

    // ---- startup: the state in ZooKeeper ----

    private static void putState(CLDBProto.KSStateInfo info) throws Exception {
        // The whole state is stored as one serialized KSStateInfo at /ksstate, replacing whatever
        // was there.
        zk.put("/ksstate", info.toByteArray());
    }

    @Test
    public void startupGetShowsOneResourceOrAll() throws Exception {
        putState(CLDBProto.KSStateInfo.newBuilder().setEnabled(true).setActivationKey("K1").setClusterId("42")
                .setSsoParams(CLDBProto.SsoConfigParams.newBuilder().setIssuer("https://idp")).build());
        // A single resource shows only that field.
        Assert.assertEquals("{\"clusterid\":\"42\"}", nodesJoined(run("cluster", "startup", "get", "-resource", "clusterid")));
        // all shows every field in a fixed order: an unset usage is "", and sso is nested with
        // issuerendpoint.
        Assert.assertEquals("{\"enabled\":true,\"activationkey\":\"K1\",\"usage\":\"\",\"clusterid\":\"42\","
                + "\"sso\":{\"issuerendpoint\":\"https://idp\"}}", nodesJoined(run("cluster", "startup", "get", "-resource", "all")));
        Assert.assertEquals("Required parameter missing: resource",
                onlyError(run("cluster", "startup", "get")).getErrorDescription());
    }

    @Test
    public void startupGetWithAFileWritesOneResourceThereOnlyAndAllToBoth() throws Exception {
        putState(CLDBProto.KSStateInfo.newBuilder().setActivationKey("K1").setUsageFile("u").build());
        Path file = home.resolve("state.txt");
        CommandOutput out = run("cluster", "startup", "get", "-resource", "activationkey", "-file", file.toString());
        // With -file, a single resource is written to the file as its bare value. The node is then
        // empty, and a message names the file.
        Assert.assertEquals("K1", Files.readString(file));
        Assert.assertEquals("{}", nodesJoined(out));
        Assert.assertEquals(List.of("activationkey data written to the file " + file), out.getOutput().getMessages());
        out = run("cluster", "startup", "get", "-resource", "all", "-file", file.toString());
        // For all, the file gets exactly the JSON that is also shown.
        Assert.assertEquals(nodesJoined(out), Files.readString(file));
    }

    @Test
    public void startupGetReportsAMissingState() throws Exception {
        OutputError e = onlyError(run("cluster", "startup", "get", "-resource", "enabled"));
        // With no /ksstate node, get fails with code 2.
        Assert.assertEquals(2, e.getErrorCode());
        Assert.assertEquals("Startup Get State Failed no startup state in ZooKeeper", e.getErrorDescription());
    }

    @Test
    public void startupSetKeepsTheKeyAndStartsKvstoreAndCldb() throws Exception {
        putState(CLDBProto.KSStateInfo.newBuilder().setClusterId("42").build());
        Path key = home.resolve("key.txt");
        Files.writeString(key, "K-FILE\n");
        // -is_file true reads the key from the file. Unlike the cert file, the text keeps its
        // newline.
        Assert.assertEquals(List.of(), run("cluster", "startup", "set", "-activationkey", key.toString(), "-is_file", "true")
                .getOutput().getOutputErrors());
        Assert.assertEquals("{\"activationkey\":\"K-FILE\\n\"}",
                nodesJoined(run("cluster", "startup", "get", "-resource", "activationkey")));
        // Setting the key keeps the fields already stored, such as the cluster id.
        Assert.assertEquals("{\"clusterid\":\"42\"}", nodesJoined(run("cluster", "startup", "get", "-resource", "clusterid")));
        // set also creates start nodes for cldb and kvstore under /ksstate/start.
        Assert.assertEquals(List.of("cldb", "kvstore"), zk.children("/ksstate/start"));
    }

    @Test
    public void startupSetStopsWhenTheKeyFileCantBeRead() throws Exception {
        OutputError e = onlyError(run("cluster", "startup", "set", "-activationkey", home.resolve("none").toString(),
                "-is_file", "true"));
        // An unreadable key file gives code 10003.
        Assert.assertEquals(10003, e.getErrorCode());
        Assert.assertTrue(e.getErrorDescription(), e.getErrorDescription().startsWith("SetACtivationKey: "));
        // After a failed set, ZooKeeper has no /ksstate node at all, so nothing was written.
        Assert.assertFalse(zk.children("/").contains("ksstate"));
    }
}
