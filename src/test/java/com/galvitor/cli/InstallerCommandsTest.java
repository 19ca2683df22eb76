/*
 * Checks the installer subcommands in two groups. For the script commands, class setup replaces
 * the interpreter at DEFAULT_PATH with a shell wrapper and writes each script path as a shell
 * script that echoes a JSON object naming itself and its arguments, or prints an error object and
 * exits 3 when -fail is among them; tests then see which script ran with which words. The state
 * and table commands are checked against `answer`/`lastRequest`, and one test shows that bad input
 * files are refused before anything is sent. Teardown writes back saved file bytes, deletes files
 * that did not exist before, and removes the outermost directory it created.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The installer commands. The scripts they run at fixed paths under /opt/mapr/installer get
 * stand-in scripts (shell, printing their name and arguments as JSON, failing on -fail) and the
 * default interpreter a stand-in that runs them with sh; what was there is put back afterwards.
 * The state and table commands go to the server stand-in.
 */
public class InstallerCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    /**
     * The constant is trimmed before becoming a path, so whitespace around it does not end up in
     * the file name.
     */
    private static final Path PYTHON = Paths.get(InstallerCommands.DEFAULT_PATH.trim());

    /** Each script command with the script it runs. */
    private static final Map<String, String> SCRIPTS = new LinkedHashMap<>();
    static {
        SCRIPTS.put("clustercreate", InstallerCommands.CREATE_SCRIPT);
        SCRIPTS.put("clusterremove", InstallerCommands.REMOVE_SCRIPT);
        SCRIPTS.put("clusterstatus", InstallerCommands.STATUS_SCRIPT);
        SCRIPTS.put("clusterinfo", InstallerCommands.INFO_SCRIPT);
        SCRIPTS.put("listdeployments", InstallerCommands.LIST_SCRIPT);
        SCRIPTS.put("precheckcluster", InstallerCommands.PRECHECK_CLUSTER);
        SCRIPTS.put("clustercheckstatus", InstallerCommands.CLUSTER_PRECHECK_STATUS);
        SCRIPTS.put("checkforupdate", InstallerCommands.CHECK_FOR_UPDATE_SCRIPT);
        SCRIPTS.put("clusterupgrade", InstallerCommands.CLUSTER_UPGRADE_SCRIPT);
        SCRIPTS.put("clusterupgradestatus", InstallerCommands.CHECK_UPGRADE_STATUS_SCRIPT);
        SCRIPTS.put("logs", InstallerCommands.CLUSTER_DOWNLOAD_LOG_SCRIPT);
        SCRIPTS.put("clusterscale", InstallerCommands.CLUSTER_SCALE_SCRIPT);
        SCRIPTS.put("clusterscalestatus", InstallerCommands.CLUSTER_SCALE_STATUS_SCRIPT);
        SCRIPTS.put("clusterremovenode", InstallerCommands.CLUSTER_REMOVE_NODE_SCRIPT);
        SCRIPTS.put("clusterremovestatus", InstallerCommands.CLUSTER_REMOVE_STATUS_SCRIPT);
        SCRIPTS.put("getclusterkey", InstallerCommands.GETCLUSTERKEY_SCRIPT);
        SCRIPTS.put("clusteradminpassword", InstallerCommands.CLUSTER_ADMIN_PASSWORD);
        SCRIPTS.put("storageconfig", InstallerCommands.STORAGECONFIG_SCRIPT);
        SCRIPTS.put("eepconfig", InstallerCommands.EEPCONFIG_SCRIPT);
    }

    /** Each installer table group with the column it works on. */
    private static final String[][] TABLES = {{"deploymentinfo", "DeploymentInfo"}, {"installinfo", "InstallInfo"},
        {"upgradeinfo", "UpgradeInfo"}, {"fabricinfo", "FabricInfo"}, {"clusterkey", "ClusterKeyInfo"},
        {"scaleinfo", "ScaleInfo"}, {"updateinfo", "UpdateInfo"}};

    /**
     * Maps each replaced file to its earlier bytes; a null value marks a file that did not exist
     * and is deleted at teardown.
     */
    private static final Map<Path, byte[]> saved = new HashMap<>();
    /**
     * The outermost directory that setup had to create, removed with its whole tree at teardown.
     */
    private static Path madeDir;
    private static Path json;

    @BeforeClass
    public static void standInScripts() throws Exception {
        List<Path> files = new java.util.ArrayList<>();
        files.add(PYTHON);
        for (String s : SCRIPTS.values()) {
            files.add(Paths.get(s));
        }
        for (Path f : files) {
            // Walks up from the file's parent while the directory is missing, and replaces madeDir
            // only when the new directory is an ancestor of it. For example, if /opt exists but
            // /opt/mapr does not, the walk visits …/installer/bin, then …/installer, then
            // /opt/mapr, and madeDir ends as /opt/mapr.
            for (Path dir = f.getParent(); !Files.exists(dir); dir = dir.getParent()) {
                if (madeDir == null || madeDir.startsWith(dir)) {
                    madeDir = dir;
                }
            }
            // Directories are created only after the walk, because the walk depends on seeing
            // which ones were missing.
            Files.createDirectories(f.getParent());
            // Existing content is saved before anything is overwritten below.
            if (Files.exists(f)) {
                saved.put(f, Files.readAllBytes(f));
            } else {
                saved.put(f, null);
            }
        }
        // The wrapper hands its arguments to /bin/sh, so each ".py" script path is run as a shell
        // script.
        Files.writeString(PYTHON, "#!/bin/sh\nexec /bin/sh \"$@\"\n");
        // The file must be executable because the commands launch it directly.
        PYTHON.toFile().setExecutable(true);
        for (String s : SCRIPTS.values()) {
            // The script's file name without ".py" is what it echoes, and the tests compute the
            // same name.
            String name = Paths.get(s).getFileName().toString().replace(".py", "");
            // Padding "$*" with spaces lets the pattern match -fail only as a whole word,
            // including when it is the first or last argument.
            Files.writeString(Paths.get(s), "case \" $* \" in *\" -fail \"*) echo '{\"error\": \"" + name
                    + " failed\"}'; exit 3;; esac\necho \"{\\\"script\\\": \\\"" + name + "\\\", \\\"args\\\": \\\"$*\\\"}\"\n");
        }
        // A small valid JSON file used as input by the state and table add tests.
        json = home.resolve("state.json");
        Files.writeString(json, "{\"nodes\": 3}");
    }

    @AfterClass
    public static void restoreScripts() throws Exception {
        // A file that existed before gets its old bytes back, and a file this class created is
        // deleted.
        for (Map.Entry<Path, byte[]> e : saved.entrySet()) {
            if (e.getValue() != null) {
                Files.write(e.getKey(), e.getValue());
            } else {
                Files.deleteIfExists(e.getKey());
            }
        }
        if (madeDir != null) {
            // Sorting in reverse order puts children before their parents, so each directory is
            // already empty when its delete runs.
            try (java.util.stream.Stream<Path> walk = Files.walk(madeDir)) {
                walk.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
    }

    /**
     * Fails with the error list when any error came back; otherwise it returns the first message.
     */
    private static String message(CommandOutput out) {
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        return out.getOutput().getMessages().get(0);
    }

    @Test
    public void eachScriptCommandRunsItsScriptWithTheWordsTyped() throws Exception {
        for (Map.Entry<String, String> e : SCRIPTS.entrySet()) {
            String name = Paths.get(e.getValue()).getFileName().toString().replace(".py", "");
            // Only clustercreate appends "-o" with the current user name after the words typed.
            String owner = e.getKey().equals("clustercreate") ? " -o " + System.getProperty("user.name") : "";
            // The script prints double quotes, but the message shows single quotes, so the command
            // output is expected with double quotes turned into single ones.
            Assert.assertEquals(e.getKey(), "{'script': '" + name + "', 'args': '-name c1 -nodes 3" + owner + "'}",
                    message(run("installer", e.getKey(), "-name", "c1", "-nodes", "3")));
        }
    }

    @Test
    public void pypathAndJsonStayOutOfTheArgumentsAndHelpComesBackAsError() throws Exception {
        // -json and -pypath together with its value are consumed by the command, leaving only -v
        // for the script; -pypath /bin/sh runs the script through sh directly.
        Assert.assertEquals("{'script': 'cluster_info', 'args': '-v'}",
                message(run("installer", "clusterinfo", "-json", "-pypath", "/bin/sh", "-v")));
        // Help output comes back as an error with code 0, whose description is the script's
        // output.
        OutputError help = onlyError(run("installer", "logs", "-h"));
        Assert.assertEquals(0, help.getErrorCode());
        Assert.assertEquals("{'script': 'cluster_logs', 'args': '-h'}", help.getErrorDescription());
    }

    @Test
    public void aFailingScriptOrMissingInterpreterIsAnError() throws Exception {
        // When the script exits non-zero, the error code is 10003 and the description is whatever
        // the script printed.
        OutputError e = onlyError(run("installer", "clusterupgrade", "-fail"));
        Assert.assertEquals(10003, e.getErrorCode());
        Assert.assertEquals("{'error': 'cluster_upgrade failed'}", e.getErrorDescription());
        // An interpreter path that does not exist gives error code 5.
        Assert.assertEquals(5, onlyError(run("installer", "clusterinfo", "-pypath", "/no/such/python")).getErrorCode());
    }

    @Test
    public void installerstateAddSendsTheFileAsRecord() throws Exception {
        answer(CLDB, CLDBProg.InstallerStateAddProc.getNumber(), "status: 0");
        Assert.assertEquals("Successfully added installer state for cluster c1",
                message(run("installer", "installerstate", "add", "-file", json.toString(), "-clustername", "c1")));
        // The file's text is sent unchanged as binaryData, together with the cluster name and a
        // checksum.
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc="
                + CLDBProg.InstallerStateAddProc.getNumber() + " InstallerStateAddRequest"));
        Assert.assertTrue(lastRequest(), lastRequest().contains(
                "record { clusterName: \"c1\" binaryData: \"{\\\"nodes\\\": 3}\" cksum: "));
    }

    @Test
    public void installerstateGetWritesTheRecordToTheFile() throws Exception {
        answer(CLDB, CLDBProg.InstallerStateGetProc.getNumber(), "status: 0 record { binaryData: \"{}\" }");
        Path out = home.resolve("installer-out.json");
        Assert.assertEquals("Successfully stored installer state for cluster c1 in " + out,
                message(run("installer", "installerstate", "get", "-file", out.toString(), "-clustername", "c1")));
        // The get request carries only the cluster name, and the record's binaryData is written to
        // the -file path as it was received.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("clustername: \"c1\" }"));
        Assert.assertEquals("{}", Files.readString(out));
    }

    @Test
    public void installerstateRemoveNamesTheCluster() throws Exception {
        answer(CLDB, CLDBProg.InstallerStateRemoveProc.getNumber(), "status: 0");
        Assert.assertEquals("Successfully removed installer state for cluster c1",
                message(run("installer", "installerstate", "remove", "-clustername", "c1")));
        Assert.assertTrue(lastRequest(), lastRequest().contains("InstallerStateRemoveRequest")
                && lastRequest().endsWith("clustername: \"c1\" }"));
    }

    @Test
    public void infrastateAddGetAndRemove() throws Exception {
        // Infrastate goes through add, get and remove in turn, each with its own procedure reply.
        answer(CLDB, CLDBProg.InfraStateAddProc.getNumber(), "status: 0");
        Assert.assertEquals("Successfully added infra state",
                message(run("installer", "infrastate", "add", "-file", json.toString(), "-clustername", "c2")));
        Assert.assertTrue(lastRequest(), lastRequest().contains("InfraStateAddRequest")
                && lastRequest().contains("clusterName: \"c2\""));
        answer(CLDB, CLDBProg.InfraStateGetProc.getNumber(), "status: 0 record { binaryData: \"infra\" }");
        Path out = home.resolve("infra-out.json");
        message(run("installer", "infrastate", "get", "-file", out.toString(), "-clustername", "c2"));
        Assert.assertEquals("infra", Files.readString(out));
        answer(CLDB, CLDBProg.InfraStateRemoveProc.getNumber(), "status: 2 errMsg: \"no state for c2\"");
        OutputError e = onlyError(run("installer", "infrastate", "remove", "-clustername", "c2"));
        // A non-zero reply status becomes the error code as it is, and errMsg becomes the
        // description.
        Assert.assertEquals(2, e.getErrorCode());
        Assert.assertEquals("no state for c2", e.getErrorDescription());
        Assert.assertTrue(lastRequest(), lastRequest().contains("InfraStateRemoveRequest"));
    }

    @Test
    public void tableAddSendsTheFileToItsColumn() throws Exception {
        answer(CLDB, CLDBProg.InstallerTableUpdateProc.getNumber(), "status: 0");
        // Each table group word maps to its own column value in the update request, as the TABLES
        // pairs list.
        for (String[] t : TABLES) {
            Assert.assertEquals("Successfully updated installer table for cluster c3",
                    message(run("installer", t[0], "add", "-data", json.toString(), "-clustername", "c3")));
            Assert.assertTrue(lastRequest(), lastRequest().contains("InstallerTableUpdateRequest")
                    && lastRequest().contains("clusterName: \"c3\"") && lastRequest().endsWith("column: " + t[1] + " }"));
        }
    }

    @Test
    public void tableGetPrintsTheRecordOrStoresItInTheFile() throws Exception {
        // Without -file, get returns binaryData as the message; with -file it stores the data and
        // names the column instead.
        answer(CLDB, CLDBProg.InstallerTableGetProc.getNumber(), "status: 0 record { binaryData: \"{\\\"k\\\": 1}\" }");
        Path out = home.resolve("table-out.json");
        for (String[] t : TABLES) {
            Assert.assertEquals("{\"k\": 1}", message(run("installer", t[0], "get", "-clustername", "c3")));
            Assert.assertTrue(lastRequest(), lastRequest().endsWith("clustername: \"c3\" column: " + t[1] + " }"));
            Assert.assertEquals("Successfully stored " + t[1] + " record for cluster c3 in " + out,
                    message(run("installer", t[0], "get", "-clustername", "c3", "-file", out.toString())));
        }
        // Every group writes the same output file, so its content is checked once after the loop.
        Assert.assertEquals("{\"k\": 1}", Files.readString(out));
    }

    @Test
    public void tableRemoveNamesItsColumn() throws Exception {
        answer(CLDB, CLDBProg.InstallerTableRemoveProc.getNumber(), "status: 0");
        for (String[] t : TABLES) {
            // The success message names the typed group word, while the request names the column
            // value.
            Assert.assertEquals("Successfully removed column " + t[0] + " for cluster c3",
                    message(run("installer", t[0], "remove", "-clustername", "c3")));
            Assert.assertTrue(lastRequest(), lastRequest().endsWith("clustername: \"c3\" column: " + t[1] + " }"));
        }
    }

    @Test
    public void filesAreCheckedBeforeAnythingIsSent() throws Exception {
        Path notJson = home.resolve("not.json");
        Files.writeString(notJson, "nodes=3");
        Path big = home.resolve("big.json");
        // The file is MAX_FILE_SIZE_IN_KB*1024 x characters plus 9 characters of JSON around them,
        // so it exceeds the limit by 9 bytes while still being valid JSON.
        Files.writeString(big, "{\"k\": \"" + "x".repeat(InstallerCommands.MAX_FILE_SIZE_IN_KB * 1024) + "\"}");
        int sent = standIn.requests().size();
        Assert.assertEquals("File do not exist", onlyError(run("installer", "installerstate", "add", "-file",
                home.resolve("none").toString(), "-clustername", "c1")).getErrorDescription());
        Assert.assertEquals("File contents are not valid json", onlyError(run("installer", "fabricinfo", "add",
                "-data", notJson.toString(), "-clustername", "c1")).getErrorDescription());
        Assert.assertEquals("File too big for operation", onlyError(run("installer", "fabricinfo", "add",
                "-data", big.toString(), "-clustername", "c1")).getErrorDescription());
        // Leaving out -clustername gives error code 22.
        Assert.assertEquals(22, onlyError(run("installer", "infrastate", "add", "-file", json.toString())).getErrorCode());
        // The unchanged count proves that every rejection above happened before a request was
        // sent.
        Assert.assertEquals(sent, standIn.requests().size());
        // the state records are sent whatever the file holds
        answer(CLDB, CLDBProg.InstallerStateAddProc.getNumber(), "status: 0");
        // The state add path does not check the content as JSON, so "nodes=3" is sent unchanged.
        message(run("installer", "installerstate", "add", "-file", notJson.toString(), "-clustername", "c1"));
        Assert.assertTrue(lastRequest(), lastRequest().contains("binaryData: \"nodes=3\""));
    }
}
