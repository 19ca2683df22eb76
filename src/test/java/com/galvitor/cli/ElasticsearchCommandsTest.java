/*
 * Tests the Elasticsearch target and table replica commands against files under home's fs tree,
 * which the commands treat as the cluster file system. makeTargetFiles builds a small
 * Elasticsearch install once, with a config, jars and a plugin. When no copy script exists at the
 * fixed path, it also writes one that records its arguments and prints progress. removeScript
 * later deletes the paths recorded in placed. Helpers map a cluster path to its local file and
 * name a target's folder or a replica's description file. The tests check the copied files, the
 * table record text, and the JSON that list prints.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * target elasticsearch add, edit, list and remove, and table replica elasticsearch autosetup, add,
 * edit, list, pause, resume, remove and cleanup. Targets and replica descriptions are files in the
 * cluster file system stand-in (under the install folder's fs/); cleanup asks the server stand-in.
 * autosetup runs the copy script at its fixed path: a stand-in script is placed there for the test.
 */
public class ElasticsearchCommandsTest extends StandInTestBase {

    /**
     * The local user name, expected among the copy script's arguments.
     */
    private static final String USER = System.getProperty("user.name");
    private static final Path RUNCOPYTABLE = Paths.get("/opt/mapr/bin/runcopytable");
    /**
     * Every path this class creates for the copy script, so removeScript deletes those and nothing
     * that was already installed.
     */
    private static final List<Path> placed = new ArrayList<Path>();
    /**
     * Folder of the source install, built once for all tests.
     */
    private static Path es;

    @BeforeClass
    public static void makeTargetFiles() throws Exception {
        es = home.resolve("es");
        Files.createDirectories(es.resolve("lib/sub"));
        Files.createDirectories(es.resolve("plugins/p1"));
        Files.writeString(es.resolve("elasticsearch.yml"), "cluster.name: searchers\n");
        // The jar name supplies the version that target list reports; notes.txt, the marvel agent
        // jar and the jar in lib/sub are there to show what target add leaves out.
        for (String f : new String[] {"lib/elasticsearch-5.6.3.jar", "lib/lucene.jar", "lib/notes.txt",
                "lib/marvel.agent.jar", "lib/sub/deep.jar", "plugins/p1/plug.jar"}) {
            Files.writeString(es.resolve(f), f);
        }
        if (!Files.exists(RUNCOPYTABLE)) {
            // Walks up from the script's folder and records each folder that does not exist yet,
            // stopping at the first one that does.
            for (Path d = RUNCOPYTABLE.getParent(); !Files.exists(d); d = d.getParent()) {
                placed.add(0, d);
            }
            Files.createDirectories(RUNCOPYTABLE.getParent());
            // The script writes each argument on its own line to home/copyargs, writes 100000
            // bytes to stderr when its first argument contains noisy, then prints 40 and 100 as
            // progress.
            Files.writeString(RUNCOPYTABLE, "#!/bin/sh\nprintf '%s\\n' \"$@\" > " + home.resolve("copyargs")
                    + "\ncase \"$1\" in *noisy*) head -c 100000 /dev/zero >&2;; esac\necho 40\necho 100\n");
            // Recorded only once it exists; when a script is already installed nothing is placed,
            // and the autosetup test then skips itself.
            RUNCOPYTABLE.toFile().setExecutable(true);
            placed.add(0, RUNCOPYTABLE);
        }
    }

    @AfterClass
    public static void removeScript() throws Exception {
        // Only paths recorded in placed are removed, so an installed script is left alone.
        for (Path p : placed) {
            removePlaced(p);
        }
    }

    private static String error(CommandOutput out) {
        return onlyError(out).getErrorDescription();
    }

    private static Path fs(String path) {
        // Cluster paths map under home/fs, so "/t" becomes home/fs/t.
        return home.resolve("fs" + path);
    }

    private static Path target(String name) {
        return fs("/opt/external/elasticsearch/clusters/" + name);
    }

    private static void addTarget(String name) throws Exception {
        json(run("target", "elasticsearch", "add", "-name", name, "-clusterconfig", es + "/elasticsearch.yml",
                "-lib", es + "/lib"));
    }

    /** A binary table with family cf1, and its replica to es1/index/doc. */
    private static void tableWithReplica(String table, String index, String... more) throws Exception {
        json(run("table", "create", "-path", table));
        json(run("table", "cf", "create", "-path", table, "-cfname", "cf1"));
        // Tables share one target, es1, which is added only the first time it is missing.
        if (!Files.isDirectory(target("es1"))) {
            addTarget("es1");
        }
        List<String> args = new ArrayList<String>(Arrays.asList("table", "replica", "elasticsearch", "add",
                "-path", table, "-target", "es1", "-index", index, "-type", "doc"));
        args.addAll(Arrays.asList(more));
        json(run(args.toArray(new String[0])));
    }

    /** The table's replica description file, in the folder named by the table's fid (device.inode.0). */
    private static Path replicaFile(String table, String index) throws Exception {
        // The unix:dev and unix:ino attributes of the local table file stand in for its fid, so a
        // table on device 5 with inode 12 uses folder 5.12.0.
        return fs("/opt/external/elasticsearch/replicas/" + Files.getAttribute(fs(table), "unix:dev") + "."
                + Files.getAttribute(fs(table), "unix:ino") + ".0/es1/" + index + "/doc/config.es");
    }

    @Test
    public void targetAddCopiesConfigJarsAndTransportNode() throws Exception {
        // -plugins and -transportnode are optional; the transport node is written to its own
        // transport.yml.
        json(run("target", "elasticsearch", "add", "-name", "a1", "-clusterconfig", es + "/elasticsearch.yml",
                "-lib", es + "/lib", "-plugins", es + "/plugins", "-transportnode", "node1:9300"));
        Assert.assertEquals("cluster.name: searchers\n", Files.readString(target("a1/config/elasticsearch.yml")));
        // Only the top-level jars of -lib are copied: the text file, the jar under lib/sub and the
        // marvel agent jar are left out.
        Assert.assertEquals(Arrays.asList("elasticsearch-5.6.3.jar", "lucene.jar"), names(target("a1/lib")));
        Assert.assertEquals(Arrays.asList("plug.jar"), names(target("a1/plugins")));
        Assert.assertEquals("transport.client.initial_nodes: [ node1:9300 ]\n",
                Files.readString(target("a1/config/transport.yml")));
        // A missing config file fails the add and leaves no target folder behind.
        Assert.assertEquals("Cannot find file " + es + "/none.yml", error(run("target", "elasticsearch", "add",
                "-name", "a2", "-clusterconfig", es + "/none.yml", "-lib", es + "/lib")));
        Assert.assertFalse(Files.exists(target("a2")));
    }

    private static List<String> names(Path dir) throws Exception {
        // Sorted so the comparison does not depend on listing order; try-with-resources closes the
        // directory stream.
        try (java.util.stream.Stream<Path> s = Files.list(dir)) {
            return s.map(p -> p.getFileName().toString()).sorted().collect(Collectors.toList());
        }
    }

    @Test
    public void targetEditReplacesOnlyWhatIsGiven() throws Exception {
        json(run("target", "elasticsearch", "add", "-name", "e1", "-clusterconfig", es + "/elasticsearch.yml",
                "-lib", es + "/lib", "-transportnode", "node1"));
        Files.writeString(home.resolve("other.yml"), "cluster.name: others\n");
        // An empty -transportnode deletes transport.yml, and because -lib is not given, the jars
        // stay.
        json(run("target", "elasticsearch", "edit", "-name", "e1", "-clusterconfig", home + "/other.yml",
                "-transportnode", ""));
        Assert.assertEquals("cluster.name: others\n", Files.readString(target("e1/config/elasticsearch.yml")));
        Assert.assertFalse(Files.exists(target("e1/config/transport.yml")));
        Assert.assertTrue(Files.exists(target("e1/lib/lucene.jar")));
        Assert.assertEquals("Could not find registered cluster: e9",
                error(run("target", "elasticsearch", "edit", "-name", "e9")));
    }

    @Test
    public void targetListShowsClusterNameVersionAndTransportNode() throws Exception {
        json(run("target", "elasticsearch", "add", "-name", "l1", "-clusterconfig", es + "/elasticsearch.yml",
                "-lib", es + "/lib", "-transportnode", "node7:9301"));
        // clusterName comes from cluster.name in the copied config, and esVersion from the
        // elasticsearch jar's name.
        Assert.assertTrue(json(run("target", "elasticsearch", "list")).contains(
                "{\"target\":\"l1\",\"clusterName\":\"searchers\",\"esVersion\":\"5.6.3\",\"transportNode\":\"node7:9301\"}"));
    }

    @Test
    public void targetRemoveDeletesTheTarget() throws Exception {
        addTarget("r1");
        json(run("target", "elasticsearch", "remove", "-name", "r1"));
        Assert.assertFalse(Files.exists(target("r1")));
        // A second remove of the same target finds nothing.
        Assert.assertEquals("Could not find registered cluster: r1",
                error(run("target", "elasticsearch", "remove", "-name", "r1")));
    }

    @Test
    public void targetNamesStayInTheirFolder() throws Exception {
        // Names that would climb out of the clusters folder or into a subfolder are refused by
        // both add and remove, and the clusters folder itself survives.
        for (String name : new String[] {"..", "../x", "a/b"}) {
            Assert.assertEquals("Invalid name: " + name, error(run("target", "elasticsearch", "add", "-name", name,
                    "-clusterconfig", es + "/elasticsearch.yml", "-lib", es + "/lib")));
            Assert.assertEquals("Invalid name: " + name, error(run("target", "elasticsearch", "remove", "-name", name)));
        }
        Assert.assertTrue(Files.isDirectory(fs("/opt/external/elasticsearch/clusters")));
    }

    /**
     * The timeout bounds the whole test, including the copy that floods stderr.
     */
    @Test(timeout = 60000)
    public void replicaAutosetupCopiesTheTableThenResumes() throws Exception {
        // Skipped when the class did not place its own script, since the argument checks rely on
        // what that script records.
        Assume.assumeTrue("a copy script other than the test's is installed", !placed.isEmpty());
        json(run("table", "create", "-path", "/as1"));
        json(run("table", "cf", "create", "-path", "/as1", "-cfname", "cf1"));
        addTarget("as");
        json(run("table", "replica", "elasticsearch", "autosetup", "-path", "/as1", "-target", "as", "-index", "i1",
                "-type", "doc", "-columns", "cf1", "-throttle", "true"));
        List<String> args = Files.readAllLines(home.resolve("copyargs"));
        // The arguments come in order: table path, description file, user, throttle as 1, and
        // columns; the description path is matched by pattern because the fid varies.
        Assert.assertEquals(Arrays.asList("/as1", USER, "1", "cf1"), Arrays.asList(args.get(0), args.get(2), args.get(3), args.get(4)));
        Assert.assertTrue(args.get(1), args.get(1).matches("/opt/external/elasticsearch/replicas/[0-9.]+/as/i1/doc/config.es"));
        String list = json(run("table", "replica", "elasticsearch", "list", "-path", "/as1"));
        // copytablestatus is the last number the script printed, 100.
        Assert.assertTrue(list, list.contains("\"target\":\"as\",\"index\":\"i1\",\"type\":\"doc\",\"paused\":false,\"throttle\":true")
                && list.contains("\"copytablestatus\":100.0"));
        // A copy that writes much on stderr still ends, and is shown as failed.
        json(run("table", "create", "-path", "/noisy"));
        json(run("table", "cf", "create", "-path", "/noisy", "-cfname", "cf1"));
        json(run("table", "replica", "elasticsearch", "autosetup", "-path", "/noisy", "-target", "as", "-index", "i1",
                "-type", "doc"));
        list = json(run("table", "replica", "elasticsearch", "list", "-path", "/noisy"));
        // The noisy copy is reported with status -1.0, meaning it failed.
        Assert.assertTrue(list, list.contains("\"copytablestatus\":-1.0"));
        // An unsupported -networkcompression value is refused.
        Assert.assertEquals("Invalid input values. The entered value for compression is not a supported type.",
                error(run("table", "replica", "elasticsearch", "autosetup", "-path", "/as1", "-target", "as",
                        "-index", "i2", "-type", "doc", "-networkcompression", "zip")));
    }

    @Test
    public void replicaAddWritesTheDescriptionAndRegistersAnExternalReplica() throws Exception {
        tableWithReplica("/ad1", "i1", "-columns", "cf1", "-paused", "true", "-networkencryption", "true");
        // The description gives the target's lib and plugins folders as the class path, then the
        // target, index and type, one per line.
        Assert.assertEquals("sink.class.path: /opt/external/elasticsearch/clusters/es1/lib:/opt/external/elasticsearch/clusters/es1/plugins\n"
                + "es.target.name: es1\nes.index.name: i1\nes.index.type: doc\n", Files.readString(replicaFile("/ad1", "i1")));
        // Others may add beside the index folders, but not move away what is not theirs.
        Assert.assertEquals(01777, 07777 & (int) Files.getAttribute(replicaFile("/ad1", "i1").getParent().getParent(), "unix:mode"));
        // The table record is stored as text at the table's path and carries the replica's flags.
        String rec = Files.readString(fs("/ad1"));
        Assert.assertTrue(rec, rec.contains("external: true") && rec.contains("isPaused: true")
                && rec.contains("encryptonwire: true") && rec.contains("replicaClassName: \"ElasticSearch\""));
        // -conversionclass alone is refused; both conversion options must be given together.
        Assert.assertEquals("Must specify conversionjar and conversionclass", error(run("table", "replica",
                "elasticsearch", "add", "-path", "/ad1", "-target", "es1", "-index", "i2", "-type", "doc",
                "-conversionclass", "com.x.Conv")));
        // The same target, index and type cannot be added twice to one table.
        Assert.assertEquals("Replica es1:i1/doc for table /ad1 already exists", error(run("table", "replica",
                "elasticsearch", "add", "-path", "/ad1", "-target", "es1", "-index", "i1", "-type", "doc")));
    }

    @Test
    public void replicaEditChangesDescriptionAndReplica() throws Exception {
        tableWithReplica("/ed1", "i1");
        Files.writeString(home.resolve("conv.jar"), "jar");
        json(run("table", "replica", "elasticsearch", "edit", "-path", "/ed1", "-target", "es1", "-index", "i1",
                "-type", "doc", "-conversionjar", home + "/conv.jar", "-conversionclass", "com.x.Conv",
                "-networkcompression", "lz4", "-columns", "cf1"));
        Path conf = replicaFile("/ed1", "i1");
        // The folder's path inside the cluster, with home/fs stripped off, which is what the
        // description records.
        String dir = conf.getParent().toString().substring(fs("").toString().length());
        Assert.assertTrue(Files.readString(conf).endsWith("es.index.type: doc\nes.conversion.class.path: " + dir
                + "/conv.jar\nes.conversion.class.name: com.x.Conv\n"));
        // The conversion jar is copied beside the description file.
        Assert.assertEquals("jar", Files.readString(conf.resolveSibling("conv.jar")));
        String list = json(run("table", "replica", "elasticsearch", "list", "-path", "/ed1"));
        Assert.assertTrue(list, list.contains("\"networkcompression\":\"lz4\",\"columns\":\"cf1\""));
        // edit needs an existing replica for the target, index and type.
        Assert.assertEquals("Replica es1:i9/doc for table /ed1 not found", error(run("table", "replica",
                "elasticsearch", "edit", "-path", "/ed1", "-target", "es1", "-index", "i9", "-type", "doc")));
    }

    @Test
    public void replicaListShowsTheDescriptionAndTheReplica() throws Exception {
        tableWithReplica("/li1", "i1", "-columns", "cf1", "-throttle", "true");
        // The description fields come first, then idx, which is 1 for the table's first replica.
        Assert.assertTrue(json(run("table", "replica", "elasticsearch", "list", "-path", "/li1")).startsWith(
                "{\"cluster\":\"" + CLUSTER + "\",\"target\":\"es1\",\"index\":\"i1\",\"type\":\"doc\",\"paused\":false,"
                + "\"throttle\":true,\"idx\":1,"));
        // A path with no file behind it is reported as not found.
        Assert.assertEquals("Path /li9 not found",
                error(run("table", "replica", "elasticsearch", "list", "-path", "/li9")));
    }

    @Test
    public void replicaPauseAndResumeSetThePausedFlag() throws Exception {
        tableWithReplica("/pr1", "i1");
        json(run("table", "replica", "elasticsearch", "pause", "-path", "/pr1", "-target", "es1", "-index", "i1", "-type", "doc"));
        Assert.assertTrue(Files.readString(fs("/pr1")).contains("isPaused: true"));
        json(run("table", "replica", "elasticsearch", "resume", "-path", "/pr1", "-target", "es1", "-index", "i1", "-type", "doc"));
        Assert.assertTrue(Files.readString(fs("/pr1")).contains("isPaused: false"));
        // The error names the description file that was looked for.
        Assert.assertTrue(error(run("table", "replica", "elasticsearch", "pause", "-path", "/pr1", "-target", "es1",
                "-index", "i9", "-type", "doc")).matches("No replica /opt/external/elasticsearch/replicas/.*/i9/doc/config.es for /pr1"));
    }

    @Test
    public void replicaRemoveDropsTheReplicaAndItsFolders() throws Exception {
        tableWithReplica("/rm1", "i1");
        // Four levels up from config.es is the table's fid folder, which remove must delete; the
        // replicas folder above it must remain.
        Path dir = replicaFile("/rm1", "i1").getParent().getParent().getParent().getParent();
        json(run("table", "replica", "elasticsearch", "remove", "-path", "/rm1", "-target", "es1", "-index", "i1", "-type", "doc"));
        Assert.assertFalse(Files.readString(fs("/rm1")).contains("replicas {"));
        Assert.assertFalse(Files.exists(dir));
        Assert.assertTrue(Files.isDirectory(fs("/opt/external/elasticsearch/replicas")));
        Assert.assertTrue(error(run("table", "replica", "elasticsearch", "remove", "-path", "/rm1", "-target", "es1",
                "-index", "i1", "-type", "doc")).startsWith("No replica /opt/external/elasticsearch/replicas/"));
    }

    @Test
    public void replicaCleanupRemovesTheFoldersOfDeletedTables() throws Exception {
        tableWithReplica("/cu1", "i1");
        Path dir = replicaFile("/cu1", "i1").getParent().getParent().getParent().getParent();
        // The fid folder name splits into container id and inode, which cleanup uses to check
        // whether the table still exists.
        String[] fid = dir.getFileName().toString().split("\\.");
        // The container lookup names standIn's port as the master, so the getattr for the fid goes
        // back to the same server.
        answer(MapRProgramId.CldbProgramId.getNumber(), 11, "status: 0 containers { containerId: " + fid[0]
                + " mServer { ips { host: 2130706433 port: " + standIn.getPort() + " } } }");
        // With getattr answering status 0 the table still exists, so cleanup keeps its folder.
        answer(MapRProgramId.FileServerProgramId.getNumber(), 3, "status: 0");
        json(run("table", "replica", "elasticsearch", "cleanup"));
        Assert.assertTrue(Files.exists(dir));
        Assert.assertTrue(standIn.requests().toString(), standIn.requests().stream().anyMatch(r -> r.startsWith(
                "program=2346 proc=3 GetattrRequest { node { cid: " + fid[0] + " cinum: " + fid[1] + " uniq: 0 }")));
        Assert.assertTrue(standIn.requests().stream().anyMatch(r -> r.startsWith("program=2345 proc=11 ContainerLookupRequest")
                && r.contains("containerId: " + fid[0])));
        // With getattr answering status 116 the table counts as gone, and cleanup removes its
        // folder.
        answer(MapRProgramId.FileServerProgramId.getNumber(), 3, "status: 116");
        json(run("table", "replica", "elasticsearch", "cleanup"));
        Assert.assertFalse(Files.exists(dir));
    }

    @Test
    public void replicasAreOnlyForBinaryTables() throws Exception {
        addTarget("bt");
        // A plain file and a JSON table are both refused, each with its own message.
        Files.writeString(fs("/plain"), "x");
        Assert.assertEquals("Elasticsearch commands are not supported for regular files", error(run("table", "replica",
                "elasticsearch", "list", "-path", "/plain")));
        json(run("table", "create", "-path", "/js1", "-tabletype", "json"));
        Assert.assertEquals("Elasticsearch commands are not yet supported for JSON tables", error(run("table", "replica",
                "elasticsearch", "add", "-path", "/js1", "-target", "bt", "-index", "i1", "-type", "doc")));
    }
}
