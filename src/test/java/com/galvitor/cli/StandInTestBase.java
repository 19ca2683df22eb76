package com.galvitor.cli;

import com.galvitor.cliframework.base.CLICommandFactory;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.standin.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;

/**
 * Starts the server stand-in on a free port, points the cluster configuration at it through a
 * temporary install folder, and runs commands as the start does.
 */
public abstract class StandInTestBase {

    protected static final String CLUSTER = "my.cluster.com";

    protected static StandInServer standIn;
    protected static Path home;

    @BeforeClass
    public static void startStandIn() throws Exception {
        home = Files.createTempDirectory("cli-home");
        Files.createDirectories(home.resolve("answers"));
        Files.createDirectories(home.resolve("conf"));
        standIn = StandInServer.start(0, home.resolve("answers"));
        Files.writeString(home.resolve("conf/mapr-clusters.conf"),
                CLUSTER + " 127.0.0.1:" + standIn.getPort() + "\n");
        System.setProperty("mapr.home.dir", home.toString());
        MapRCLIRegistry.getInstance().register();
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    /** Runs a command line through the factory, as the start does. */
    protected static CommandOutput run(String... args) throws Exception {
        CLIInterface cli = CLICommandFactory.getInstance().getCLI(new ProcessedInput(args));
        Assert.assertNotNull("no command " + String.join(" ", args), cli);
        return cli.executeCommand();
    }

    /** What the start prints for a command line, after checking its exit code. */
    protected static String start(int expectedExit, String... args) {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Assert.assertEquals(expectedExit, CLIMain.run(args, new PrintStream(printed, true)));
        return printed.toString();
    }

    /** The description of the one error that running the command line gives. */
    protected static String error(String... args) throws Exception {
        return onlyError(run(args)).getErrorDescription();
    }

    /** The uuid that table info shows for a table. */
    protected static String uuid(String table) throws Exception {
        Matcher m = Pattern.compile("\"uuid\":\"([^\"]+)\"")
                .matcher(json(run("table", "info", "-path", table, "-gettabletstats", "false")));
        Assert.assertTrue(m.find());
        return m.group(1);
    }

    /** The reply, in protobuf text format, that the stand-in gives to a procedure. */
    protected static void answer(int program, int procedure, String reply) throws Exception {
        Files.writeString(home.resolve("answers/" + program + "-" + procedure + ".txt"), reply);
    }

    /** The output's nodes as JSON, comma separated, after checking that it holds no error. */
    protected static String json(CommandOutput out) {
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        return out.getOutput().getOutputNodes().stream().map(CommandOutput.OutputHierarchy.OutputNode::toJSONString)
                .collect(Collectors.joining(","));
    }

    /** The one error the output holds. */
    protected static CommandOutput.OutputHierarchy.OutputError onlyError(CommandOutput out) {
        List<CommandOutput.OutputHierarchy.OutputError> errors = out.getOutput().getOutputErrors();
        Assert.assertEquals(errors.toString(), 1, errors.size());
        return errors.get(0);
    }

    /** Deletes a file or folder that a test placed; a folder that something else filled stays. */
    /** Where a stand-in program of that name is found through the PATH. */
    protected static Path onPath(String name) {
        String[] dirs = System.getenv("PATH").split(File.pathSeparator);
        return Paths.get(Arrays.stream(dirs).filter(d -> d.equals("/usr/local/bin")).findFirst().orElse(dirs[0]), name);
    }

    protected static void removePlaced(Path placed) throws IOException {
        try {
            Files.deleteIfExists(placed);
        } catch (DirectoryNotEmptyException e) {
            // other files than the test's are in it
        }
    }

    /** The stand-in's line for the last request it got. */
    protected static String lastRequest() {
        List<String> requests = standIn.requests();
        Assert.assertFalse("no request reached the stand-in", requests.isEmpty());
        return requests.get(requests.size() - 1);
    }
}
