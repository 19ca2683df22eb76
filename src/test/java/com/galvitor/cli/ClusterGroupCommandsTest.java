/*
 * Exercises the clustergroup CLI subcommands end to end. Most tests prime a reply text for a CLDB
 * procedure through answer, run the command through run, and then check three things: the returned
 * message, output nodes or error, and the request line that was recorded. The helpers message and
 * nodes first assert that the output holds no errors, so a failing command shows its error list as
 * the assertion text. Validation tests read standIn.requests().size() before and after the bad
 * runs, which proves each rejection happens before anything is sent. keepFiles and restoreFiles
 * bracket each test around the fixed /tmp files that showclustercert, fetchchainca and
 * generateclusterconf write.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * The clustergroup commands against the server stand-in. showclustercert, fetchchainca and
 * generateclusterconf write fixed files under /tmp (not those of the globalns commands): what is
 * there is kept and put back after each test.
 */
public class ClusterGroupCommandsTest extends StandInTestBase {

    /**
     * CLDB program number. It is used both to prime replies and to check the "program=" prefix of
     * each recorded request.
     */
    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    /**
     * Fixed output paths. The expected success messages in the tests spell out these same paths,
     * for example "/tmp/confdir/clusterconf.tar" for TAR, so a path and its message must change
     * together.
     */
    private static final Path ROOT_CA = Paths.get("/tmp/root-ca.crt");
    private static final Path CHAIN_CA = Paths.get("/tmp/chain-ca.pem");
    private static final Path CONF_DIR = Paths.get("/tmp/confdir");
    private static final Path TAR = CONF_DIR.resolve("clusterconf.tar");
    /**
     * Every path that keepFiles snapshots and restoreFiles puts back or removes. A file that a
     * command newly writes must be listed here or it outlives the test. CONF_DIR itself is not
     * listed and is handled through madeConfDir.
     */
    private static final Path[] FILES = {ROOT_CA, CHAIN_CA, TAR, CONF_DIR.resolve("ssl_truststore"),
        CONF_DIR.resolve("ssl_truststore.pem"), CONF_DIR.resolve("mapr-clusters.conf")};

    /**
     * PEM certificate that the generateclusterconf test sends as rootCaContent. It must come back
     * verbatim in ssl_truststore.pem and load into the PKCS12 store, so it has to stay a parseable
     * certificate ending in a newline.
     */
    private static final String CERT = "-----BEGIN CERTIFICATE-----\n"
            + "MIIB+DCCAWGgAwIBAgIUWBuOgsbBlN3La0Pfd8WyJWC+j9IwDQYJKoZIhvcNAQEL\n"
            + "BQAwDTELMAkGA1UEAwwCYzEwIBcNMjYxMjE3MDM1NDU3WhgPMjEyNjExMjMwMzU0\n"
            + "NTdaMA0xCzAJBgNVBAMMAmMxMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC9\n"
            + "bM1N2qqfE5UpEiN16xMdb4ACJQOIs3SG/G44670/abg0ZVwZxn5Trt1GVwMY8KZ+\n"
            + "b9lXVqqqfZR9D3vcWDC++8X55nj6B66+VWMYY9jfqPxAH9PuqoV59HAIMAGI6MjW\n"
            + "OBIVYrg5mLvQezQTpHy5NpktbjaKV9U4IdSrcQJx6wIDAQABo1MwUTAdBgNVHQ4E\n"
            + "FgQUXJyw6QajrWH7K5IP17dHy+P1eOswHwYDVR0jBBgwFoAUXJyw6QajrWH7K5IP\n"
            + "17dHy+P1eOswDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOBgQC9Hni7\n"
            + "cCWLVDHldCFbQ+7E6RMEbVExuCuDWsYQUqJOx5xWNx9nlNqr3xlTBrMSJZ/R/vo/\n"
            + "ra7LdFguBj4Z2jUpOHkzWWALapgZdFq3rMR9TPXix7ueUyYSJWFy0RpNai4fpXBl\n"
            + "i6UbT6lItQ8LTfX9Qt8yqo94yJIxQNhzLiLbSQ==\n"
            + "-----END CERTIFICATE-----\n";

    /**
     * Pre-test bytes of each FILES entry that existed, keyed by path. A missing key means the file
     * was absent before the test, so restoreFiles removes it instead of rewriting it.
     */
    private final Map<Path, byte[]> saved = new HashMap<>();
    /**
     * True when CONF_DIR did not exist before the test, so that restoreFiles removes the directory
     * it left behind.
     */
    private boolean madeConfDir;

    @Before
    public void keepFiles() throws Exception {
        // This is taken before any command runs, because generateclusterconf creates files under
        // CONF_DIR.
        madeConfDir = !Files.exists(CONF_DIR);
        for (Path p : FILES) {
            // Files that do not exist get no snapshot, which marks them for removal after the
            // test.
            if (Files.exists(p)) {
                saved.put(p, Files.readAllBytes(p));
            }
        }
    }

    @After
    public void restoreFiles() throws Exception {
        // Each listed path is either rewritten with its saved bytes or removed with the base
        // class's removePlaced, so a file a test created does not leak into the next test.
        for (Path p : FILES) {
            if (saved.containsKey(p)) {
                Files.write(p, saved.get(p));
            } else {
                removePlaced(p);
            }
        }
        // Files.deleteIfExists on a directory succeeds only when the directory is empty. That is
        // why this runs after the loop has removed the listed files; any leftover file makes it
        // throw DirectoryNotEmptyException.
        if (madeConfDir) {
            Files.deleteIfExists(CONF_DIR);
        }
    }

    /**
     * Fails with the error list as the message when the command reported errors, then returns the
     * first message line. An output with no messages makes get(0) throw IndexOutOfBoundsException
     * rather than fail an assertion.
     */
    private static String message(CommandOutput out) {
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        return out.getOutput().getMessages().get(0);
    }

    /**
     * Applies the same no-error check, then renders each output node as its JSON string in order.
     * Callers therefore compare exact JSON text, including key order.
     */
    private static List<String> nodes(CommandOutput out) {
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        return out.getOutput().getOutputNodes().stream().map(n -> n.toJSONString()).collect(Collectors.toList());
    }

    /**
     * Primes a bare success reply, "status: 0", for the given CLDB procedure.
     */
    private static void ok(CLDBProg proc) throws Exception {
        answer(CLDB, proc.getNumber(), "status: 0");
    }

    /**
     * Returns the last recorded request after checking that it went to CLDB with this procedure.
     * The trailing space in the prefix stops proc 3 from matching a request for proc 30.
     */
    private static String request(CLDBProg proc) {
        String line = lastRequest();
        Assert.assertTrue(line, line.startsWith("program=" + CLDB + " proc=" + proc.getNumber() + " "));
        return line;
    }

    /**
     * Primes the cluster-group list procedure with a success status followed by the given
     * ccConfs/extServers text.
     */
    private static void list(String confs) throws Exception {
        answer(CLDB, CLDBProg.ClusterGroupListProc.getNumber(), "status: 0 " + confs);
    }

    @Test
    public void setprimaryKeepsOnlyInternalIpsAndMarksThePrimary() throws Exception {
        // x1:7222 appears in both -cldbips and -cldbextips, and the request drops it from cldbIps.
        // The cluster goes out as isClusterGroupPrimary false, with the separate
        // setClusterGroupPrimary flag set to true.
        ok(CLDBProg.ClusterGroupAddProc);
        Assert.assertEquals("Successfully added cluster 'c1' to the group and updated primary.",
                message(run("clustergroup", "setprimary", "-clustername", "c1", "-cldbips", "h1:7222 x1:7222 h2:7222",
                        "-cldbextips", "x1:7222", "-crossclusterticket", "TKT")));
        Assert.assertTrue(request(CLDBProg.ClusterGroupAddProc).endsWith("ccConf { clusterName: \"c1\" cldbIps: \"h1:7222 h2:7222\""
                + " cldbExtIps: \"x1:7222\" ccTicket: \"TKT\" isClusterGroupPrimary: false } setClusterGroupPrimary: true }"));
        Path ticket = home.resolve("cctkt");
        // The ticket file ends in a newline, yet the request carries "FILETKT", so the trailing
        // newline is stripped before sending.
        Files.writeString(ticket, "FILETKT\n");
        message(run("clustergroup", "setprimary", "-clustername", "c1", "-cldbips", "h1:7222", "-cctktfilepath", ticket.toString()));
        Assert.assertTrue(lastRequest(), lastRequest().contains("ccTicket: \"FILETKT\""));
    }

    @Test
    public void setprimaryNeedsATicketAndHostPortsBeforeSending() throws Exception {
        // Baseline request count. Every case below must fail without adding to it.
        int sent = standIn.requests().size();
        Assert.assertEquals("either one of crossclusterticket or cctktfilepath param required.",
                onlyError(run("clustergroup", "setprimary", "-clustername", "c1", "-cldbips", "h1:7222")).getErrorDescription());
        // "h2" has no port, so the whole -cldbips list is rejected as an invalid tuple.
        Assert.assertEquals("Invalid ip:port tuple.", onlyError(run("clustergroup", "setprimary", "-clustername", "c1",
                "-cldbips", "h1:7222 h2", "-crossclusterticket", "T")).getErrorDescription());
        Assert.assertEquals("Invalid port value", onlyError(run("clustergroup", "setprimary", "-clustername", "c1",
                "-cldbips", "h1:7222", "-cldbextips", "x1:port", "-crossclusterticket", "T")).getErrorDescription());
        // A -cctktfilepath that points at a missing file fails with error code 10002.
        Assert.assertEquals(10002, onlyError(run("clustergroup", "setprimary", "-clustername", "c1", "-cldbips", "h1:7222",
                "-cctktfilepath", home.resolve("none").toString())).getErrorCode());
        Assert.assertEquals(sent, standIn.requests().size());
    }

    @Test
    public void updateprimarySendsTheNameOnly() throws Exception {
        // updateprimary sends only clusterName, with updateClusterGroupPrimary set instead of
        // setClusterGroupPrimary.
        ok(CLDBProg.ClusterGroupAddProc);
        Assert.assertEquals("Successfully updated primary to 'c2'.", message(run("clustergroup", "updateprimary", "-clustername", "c2")));
        Assert.assertTrue(request(CLDBProg.ClusterGroupAddProc).endsWith("ccConf { clusterName: \"c2\" } updateClusterGroupPrimary: true }"));
    }

    @Test
    public void removeSendsTheName() throws Exception {
        // A non-zero status carries errMsg. The command surfaces that text unchanged as its single
        // error description.
        answer(CLDB, CLDBProg.ClusterGroupRemoveProc.getNumber(), "status: 2 errMsg: \"no such cluster\"");
        Assert.assertEquals("no such cluster", onlyError(run("clustergroup", "remove", "-clustername", "c9")).getErrorDescription());
        Assert.assertTrue(request(CLDBProg.ClusterGroupRemoveProc).endsWith("ccConf { clusterName: \"c9\" } }"));
    }

    @Test(timeout = 20000)
    public void listShowsEachClusterWithExternalIpsFirst() throws Exception {
        // c1 has three internal CLDBs and one external CLDB, and no upgradeState. c2 has no
        // external ips. The trailing extServers entry adds a third node to the output.
        list("ccConfs { clusterName: \"c1\" cldbIps: \"h1:7222 h2:7222 h3:7222\" cldbExtIps: \"x1:7222\" clusterId: \"11\""
                + " isClusterGroupPrimary: true enableS3GNS: true }"
                + " ccConfs { clusterName: \"c2\" cldbIps: \"h4:7222\" isClusterGroupPrimary: false enableS3GNS: true }"
                + " extServers { extNfs { name: \"nfs1\" } }");
        List<String> shown = nodes(run("clustergroup", "list"));
        // Three nodes: the two clusters followed by the NFS server.
        Assert.assertEquals(3, shown.size());
        // The cldbips output puts the external address first, giving "x1:7222 h1:7222 h2:7222
        // h3:7222". An absent upgradeState shows as UpgradeNotStarted.
        Assert.assertTrue(shown.get(0), shown.get(0).startsWith("{\"clustername\":\"c1\",\"cldbips\":\"x1:7222 h1:7222 h2:7222 h3:7222\","
                + "\"cldbextips\":\"x1:7222\",\"clusterid\":\"11\",\"clustergroupprimary\":true,\"clusterupgradestate\":\"UpgradeNotStarted\""));
        Assert.assertTrue(shown.get(0), shown.get(0).endsWith("\"enables3gns\":true}"));
        // S3 GNS settings show on the primary only.
        Assert.assertFalse(shown.get(1), shown.get(1).contains("enables3gns"));
        // The second page starts after the two entries and comes back empty.
        Assert.assertTrue(request(CLDBProg.ClusterGroupListProc).endsWith("limiter { start: 2 limit: 100 } }"));
    }

    @Test
    public void getcgtableShowsThePrimaryAndItsLicenceFlags() throws Exception {
        // licenseInfo: 1 in the reply is expected to show as {"BaseLicense":true}.
        list("ccConfs { clusterName: \"c1\" isClusterGroupPrimary: true licenseInfo: 1 }"
                + " ccConfs { clusterName: \"c2\" isClusterGroupPrimary: false }");
        List<String> shown = nodes(run("clustergroup", "getcgtable", "-showprimary", "true", "-getlicenseinfo", "true",
                "-clustername", "c1", "-columns", "cn,cit"));
        // With -columns cn,cit only clustername and installtype appear, plus licenseinfo because
        // -getlicenseinfo is set. installtype shows 0 because the reply has none, and c2 is left
        // out because -clustername names c1.
        Assert.assertEquals(Collections.singletonList("{\"clustername\":\"c1\",\"installtype\":0,\"licenseinfo\":{\"BaseLicense\":true}}"), shown);
        // A named cluster is asked for once, with no paging.
        Assert.assertTrue(request(CLDBProg.ClusterGroupListProc).endsWith("clusterName: \"c1\" showPrimary: true licenseInfo: true }"));
        int sent = standIn.requests().size();
        // cn is accepted as a -columns entry but rejected as a -sortby key. Both this check and
        // the sortorder check fail locally, without a request.
        Assert.assertEquals("Invalid sortkey: cn", onlyError(run("clustergroup", "getcgtable", "-sortby", "cn")).getErrorDescription());
        Assert.assertEquals("Invalid use of sortorder. Must be used with sortby",
                onlyError(run("clustergroup", "getcgtable", "-sortorder", "asc")).getErrorDescription());
        Assert.assertEquals(sent, standIn.requests().size());
    }

    @Test
    public void externalS3ServersShowToTheirOwnerAndAccessorsOnly() throws Exception {
        // Current Unix uid. The three S3 servers below are owned by this user, accessed by this
        // user, or neither, and only the first two may appear.
        int me = (int) new com.sun.security.auth.module.UnixSystem().getUid();
        String s3 = "extServers { extS3 { name: \"%s\" ips: \"h:9000\" vendor: Generic port: \"9000\" extServerUser {"
                + " owner { id: %d name: \"o\" } accessorUsers { id: %d name: \"a\" } } } }";
        answer(CLDB, CLDBProg.ClusterGroupListProc.getNumber(), "status: 0"
                + " extServers { extNfs { name: \"nfs1\" ips: \"10.0.0.1\" } }"
                + String.format(s3, "mine", me, me + 1) + String.format(s3, "shared", me + 1, me)
                + String.format(s3, "other", me + 1, me + 2));
        // Three nodes: the NFS server plus "mine" and "shared", while "other" is filtered out.
        List<String> shown = nodes(run("clustergroup", "list"));
        Assert.assertEquals(3, shown.size());
        // An NFS server with no exports still shows numexports 0 and size, used and avail as "0".
        Assert.assertEquals("{\"externalservertype\":\"ExtNfs\",\"externalnfsservername\":\"nfs1\",\"externalnfsserverips\":\"10.0.0.1\","
                + "\"numexports\":0,\"size\":\"0\",\"used\":\"0\",\"avail\":\"0\"}", shown.get(0));
        // The owner's view includes the accessor users and an empty accessorgroups. An accessor
        // sees only the owner name.
        Assert.assertTrue(shown.get(1), shown.get(1).contains("\"externalservername\":\"mine\"")
                && shown.get(1).endsWith("\"extserveruser\":{\"owner\":\"o\",\"accessorusers\":\"a\",\"accessorgroups\":\"\"}}"));
        Assert.assertTrue(shown.get(2), shown.get(2).contains("\"externalservername\":\"shared\"")
                && shown.get(2).endsWith("\"extserveruser\":{\"owner\":\"o\"}}"));
    }

    @Test
    public void addexternalSendsAnNfsOrS3Server() throws Exception {
        ok(CLDBProg.AddExternalServerProc);
        // -ips is sent as the same comma-separated string, and the "-force" flag does not appear
        // in the checked request.
        Assert.assertEquals("Successfully added external server nfs1", message(run("clustergroup", "addexternal",
                "-type", "nfs", "-externalservername", "nfs1", "-ips", "10.1.1.1,10.1.1.2", "-force")));
        Assert.assertTrue(request(CLDBProg.AddExternalServerProc).endsWith(
                "extServer { extNfs { name: \"nfs1\" ips: \"10.1.1.1,10.1.1.2\" } } }"));
        // For an aws vendor the region travels in the ips field. The port defaults to "9000", with
        // https and tlsenabled true. The check stops at "owner { id: " because the id depends on
        // the user running the test.
        message(run("clustergroup", "addexternal", "-type", "s3", "-externalservername", "s3a", "-s3vendor", "aws",
                "-awsregion", "us-east-1", "-accesskey", "AK", "-secretkey", "SK"));
        Assert.assertTrue(lastRequest(), lastRequest().contains("extS3 { name: \"s3a\" ips: \"us-east-1\" accesskey: \"AK\""
                + " secretekey: \"SK\" vendor: AWS port: \"9000\" transferProto: \"https\" tlsenabled: true webidrolearn: \"\""
                + " extServerUser { owner { id: "));
    }

    @Test
    public void addexternalRulesStopBadServersBeforeSending() throws Exception {
        int sent = standIn.requests().size();
        // Each row holds the expected error description followed by the arguments that come after
        // "clustergroup addexternal". The first row shows that -type is case-sensitive, since
        // "NFS" is refused.
        String[][] bad = {
            {"External server type is not supported", "-type", "NFS", "-externalservername", "n", "-ips", "1.2.3.4"},
            {"External server name is either empty or contains an invalid character (hyphen)", "-type", "nfs",
                "-externalservername", "n-1", "-ips", "1.2.3.4"},
            {"S3 vendor type is not required while adding external NFS server.", "-type", "nfs", "-externalservername", "n",
                "-ips", "1.2.3.4", "-s3vendor", "AWS"},
            {"Web-identity role ARN/Access key and secrete key are mandatory while adding external s3 server.", "-type", "s3",
                "-externalservername", "s", "-accesskey", "AK", "-s3vendor", "Generic", "-ips", "h"},
            {"Either Web-identity role ARN or Access key+secrete key are allowed while adding external s3 server.", "-type",
                "s3", "-externalservername", "s", "-secretkey", "SK", "-awswebidrolearn", "arn", "-s3vendor", "AWS"},
            {"For AWS S3, instead of IP, AWS region should be provided", "-type", "s3", "-externalservername", "s",
                "-awswebidrolearn", "arn", "-s3vendor", "AWS", "-ips", "h", "-awsregion", "r"},
            {"For GCP S3, providing gcpregion is mandatory", "-type", "s3", "-externalservername", "s",
                "-awswebidrolearn", "arn", "-s3vendor", "gcp"},
            {"Http does not support TLS encryption, either use https or disable TLS", "-type", "s3", "-externalservername",
                "s", "-awswebidrolearn", "arn", "-s3vendor", "Generic", "-ips", "h", "-s3servertransferproto", "HTTP"},
        };
        for (String[] c : bad) {
            // The array has two slots for the command words plus the row minus its error text, so
            // a 7-element row gives an 8-element args array. The copy starts at row index 1 and
            // lands at index 2.
            String[] args = new String[c.length + 1];
            args[0] = "clustergroup";
            args[1] = "addexternal";
            System.arraycopy(c, 1, args, 2, c.length - 1);
            Assert.assertEquals(c[0], onlyError(run(args)).getErrorDescription());
        }
        // None of the rows reached the server.
        Assert.assertEquals(sent, standIn.requests().size());
    }

    @Test
    public void setupgradeSendsAKnownState() throws Exception {
        ok(CLDBProg.ClusterGroupUpdateProc);
        // The lowercase -status "upgradeinprogress" is mapped to the UpgradeInProgress enum value,
        // while an unknown name such as "done" is rejected with its text echoed.
        Assert.assertEquals("Successfully updated upgrade state for cluster c1 to UpgradeInProgress",
                message(run("clustergroup", "setupgrade", "-status", "upgradeinprogress", "-clustername", "c1")));
        Assert.assertTrue(request(CLDBProg.ClusterGroupUpdateProc).endsWith("ccConf { clusterName: \"c1\" upgradeState: UpgradeInProgress } }"));
        Assert.assertEquals("Invalid ClusterUpgradeState done",
                onlyError(run("clustergroup", "setupgrade", "-status", "done", "-clustername", "c1")).getErrorDescription());
    }

    @Test
    public void showclustercertWritesEveryRootCaOrTheNamedOne() throws Exception {
        // With -allclusters true, every rootCaContent is written to /tmp/root-ca.crt joined by the
        // line separator with no trailing one. The list request carries user.name as userName.
        list("ccConfs { clusterName: \"c1\" rootCaContent: \"ROOT1\" } ccConfs { clusterName: \"c2\" rootCaContent: \"ROOT2\" }");
        Assert.assertEquals("Stored root-ca.crt content in /tmp/root-ca.crt",
                message(run("clustergroup", "showclustercert", "-allclusters", "true")));
        Assert.assertTrue(request(CLDBProg.ClusterGroupListProc).endsWith("userName: \"" + System.getProperty("user.name") + "\" } }"));
        Assert.assertEquals("ROOT1" + System.lineSeparator() + "ROOT2", Files.readString(ROOT_CA));
        // Naming a cluster sends clusterName and overwrites the file with that single root CA.
        message(run("clustergroup", "showclustercert", "-clustername", "c1"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("clusterName: \"c1\" }"));
        Assert.assertEquals("ROOT1", Files.readString(ROOT_CA));
        // -allclusters false with no -clustername fails with error code 22.
        Assert.assertEquals(22, onlyError(run("clustergroup", "showclustercert", "-allclusters", "false")).getErrorCode());
        // No reply: the start ends the run with a non-zero exit.
        list("not a reply");
        // Calling CLIMain.run directly, with the output discarded, shows that an unparseable reply
        // yields exit status 1.
        Assert.assertEquals(1, CLIMain.run(new String[] {"clustergroup", "showclustercert", "-clustername", "c1"},
                new java.io.PrintStream(new java.io.ByteArrayOutputStream())));
    }

    @Test
    public void fetchchaincaWritesTheChainsOneAfterAnother() throws Exception {
        // Chain contents are concatenated with no added separator, so the two chains are divided
        // only by their own trailing "\n".
        list("ccConfs { clusterName: \"c1\" chainCaContent: \"CHAIN1\\n\" } ccConfs { clusterName: \"c2\" chainCaContent: \"CHAIN2\\n\" }");
        Assert.assertEquals("Stored chain-ca.pem content in /tmp/chain-ca.pem",
                message(run("clustergroup", "fetchchainca", "-allclusters", "true")));
        Assert.assertEquals("CHAIN1\nCHAIN2\n", Files.readString(CHAIN_CA));
        Assert.assertEquals("either -clustername or -allclusters need to set true",
                onlyError(run("clustergroup", "fetchchainca")).getErrorDescription());
    }

    @Test
    public void generateclusterconfPacksConfAndTruststore() throws Exception {
        // The newlines are escaped so that the certificate sits inside a quoted string field of
        // the reply text.
        String pem = CERT.replace("\n", "\\n");
        list("ccConfs { clusterName: \"c1\" cldbIps: \"h1:7222\" rootCaContent: \"" + pem + "\" }"
                + " ccConfs { clusterName: \"c2\" cldbIps: \"h2:7222 h3:7222\" rootCaContent: \"" + pem + "\" }");
        // startsWith is used because the message may go on past the archive path.
        Assert.assertTrue(message(run("clustergroup", "generateclusterconf")).startsWith(
                "Archived certificates and cluster conf files at location: /tmp/confdir/clusterconf.tar"));
        // Collects each tar entry's bytes under its entry name, for example
        // "conf/mapr-clusters.conf".
        Map<String, byte[]> entries = new HashMap<>();
        try (TarArchiveInputStream tar = new TarArchiveInputStream(Files.newInputStream(TAR))) {
            for (TarArchiveEntry e = tar.getNextTarEntry(); e != null; e = tar.getNextTarEntry()) {
                entries.put(e.getName(), tar.readAllBytes());
            }
        }
        // One line per cluster in the form "name secure=true ips", each ended by the line
        // separator.
        Assert.assertEquals("c1 secure=true h1:7222" + System.lineSeparator() + "c2 secure=true h2:7222 h3:7222"
                + System.lineSeparator(), new String(entries.get("conf/mapr-clusters.conf")));
        // The two root CAs are joined by the line separator, with no separator after the last one.
        Assert.assertEquals(CERT + System.lineSeparator() + CERT, new String(entries.get("conf/ssl_truststore.pem")));
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new ByteArrayInputStream(entries.get("conf/ssl_truststore"))) {
            // The PKCS12 truststore loads with an empty password. Its aliases must be exactly the
            // cluster names, checked in sorted order.
            store.load(in, new char[0]);
        }
        Assert.assertEquals(List.of("c1", "c2"), Collections.list(store.aliases()).stream().sorted().collect(Collectors.toList()));
        // Only the archive is left.
        Assert.assertFalse(Files.exists(CONF_DIR.resolve("mapr-clusters.conf")));
    }

    @Test
    public void getnfsexportsListsTheServersExports() throws Exception {
        // The second export carries only a path, so its node is expected to hold only exportpath.
        answer(CLDB, CLDBProg.GetNfsExportsProc.getNumber(), "status: 0 server { name: \"nfs1\""
                + " exports { path: \"/e1\" size: \"10\" used: \"2\" avail: \"8\" } exports { path: \"/e2\" } }");
        Assert.assertEquals(List.of("{\"exportpath\":\"/e1\",\"size\":\"10\",\"used\":\"2\",\"avail\":\"8\"}", "{\"exportpath\":\"/e2\"}"),
                nodes(run("clustergroup", "getnfsexports", "-externalservername", "nfs1")));
        Assert.assertTrue(request(CLDBProg.GetNfsExportsProc).endsWith("serverName: \"nfs1\" }"));
        // -externalservername is required, and leaving it out fails with a named missing-parameter
        // error.
        Assert.assertEquals("Required parameter missing: externalservername", onlyError(run("clustergroup", "getnfsexports")).getErrorDescription());
    }

    @Test
    public void s3gnsSendsModeAndSwitch() throws Exception {
        ok(CLDBProg.S3GNSProc);
        // "Redirect" in any case is sent as the REDIRECT enum value together with the enableS3GNS
        // flag.
        Assert.assertEquals("Successfully executed s3gns command",
                message(run("clustergroup", "s3gns", "-httpsmode", "Redirect", "-enables3gns", "false")));
        Assert.assertTrue(request(CLDBProg.S3GNSProc).endsWith("s3GNSMode: REDIRECT enableS3GNS: false }"));
        int sent = standIn.requests().size();
        // With no parameters s3gns fails with error code 22. A -httpsmode other than forward or
        // redirect gets its own message, and neither failure sends a request.
        Assert.assertEquals(22, onlyError(run("clustergroup", "s3gns")).getErrorCode());
        Assert.assertEquals("Https mode could be either forward or redirect.",
                onlyError(run("clustergroup", "s3gns", "-httpsmode", "proxy")).getErrorDescription());
        Assert.assertEquals(sent, standIn.requests().size());
    }

    @Test
    public void globaliampolicyserverSendsTheSwitch() throws Exception {
        ok(CLDBProg.GlobalIAMPolicyServerProc);
        // Only the enableGlobalIAMPolicyServer switch is sent. Running with no parameter is an
        // error.
        Assert.assertEquals("Successfully executed globalIAMPolicyServer command",
                message(run("clustergroup", "globaliampolicyserver", "-enable", "true")));
        Assert.assertTrue(request(CLDBProg.GlobalIAMPolicyServerProc).endsWith("enableGlobalIAMPolicyServer: true }"));
        Assert.assertEquals("No param provided", onlyError(run("clustergroup", "globaliampolicyserver")).getErrorDescription());
    }

    @Test
    public void restoretableTakesATableOrAll() throws Exception {
        ok(CLDBProg.ClusterGroupRestoreTableProc);
        // -table sends the path and the force flag, while the bare -all flag sends
        // restoreAllTables: true instead.
        Assert.assertEquals("Successfully restored table '/t1'.",
                message(run("clustergroup", "restoretable", "-table", "/t1", "-force", "true")));
        Assert.assertTrue(request(CLDBProg.ClusterGroupRestoreTableProc).endsWith("table: \"/t1\" force: true }"));
        Assert.assertEquals("Successfully restored all tables", message(run("clustergroup", "restoretable", "-all")));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("restoreAllTables: true }"));
        int sent = standIn.requests().size();
        // Neither option and both options are each rejected before sending, with different
        // messages.
        Assert.assertEquals("invalid use: one of table or all must be supplied.",
                onlyError(run("clustergroup", "restoretable")).getErrorDescription());
        Assert.assertEquals("invalid use: either table or all should be supplied.",
                onlyError(run("clustergroup", "restoretable", "-all", "-table", "/t1")).getErrorDescription());
        Assert.assertEquals(sent, standIn.requests().size());
    }

    @Test
    public void updates3userSendsAccessorsOrOwner() throws Exception {
        ok(CLDBProg.UpdateExtServerUserProc);
        // "u1, u2" is split on the comma without trimming, so the second accessor goes out as "
        // u2" with its leading space.
        Assert.assertEquals("Successfully performed op: removeaccessors for external server: s3a", message(run("clustergroup",
                "updates3user", "-externalservername", "s3a", "-action", "removeaccessors", "-accessorusers", "u1, u2")));
        Assert.assertTrue(request(CLDBProg.UpdateExtServerUserProc).endsWith("serverName: \"s3a\" op: RemoveAccessors"
                + " extServerUser { accessorUsers { name: \"u1\" } accessorUsers { name: \" u2\" } } }"));
        message(run("clustergroup", "updates3user", "-externalservername", "s3a", "-action", "updateowner", "-owner", "bob"));
        // updateowner sends the owner by name only, as op UpdateOwner.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("op: UpdateOwner extServerUser { owner { name: \"bob\" } } }"));
        int sent = standIn.requests().size();
        // A blank -accessorgroups counts as missing.
        Assert.assertEquals("Missing AccessorUsers/AccessorGroups Param", onlyError(run("clustergroup", "updates3user",
                "-externalservername", "s3a", "-action", "addaccessors", "-accessorgroups", " ")).getErrorDescription());
        Assert.assertEquals("Missing Owner Param", onlyError(run("clustergroup", "updates3user",
                "-externalservername", "s3a", "-action", "updateowner")).getErrorDescription());
        // -action is case-sensitive. "UpdateOwner" is refused even though "updateowner" was
        // accepted above.
        Assert.assertEquals("Invalid Action Param", onlyError(run("clustergroup", "updates3user",
                "-externalservername", "s3a", "-action", "UpdateOwner", "-owner", "bob")).getErrorDescription());
        Assert.assertEquals(sent, standIn.requests().size());
    }
}
