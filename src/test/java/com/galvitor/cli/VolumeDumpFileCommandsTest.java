/*
 * Checks volume dump create and restore, which run outside programs instead of calling the server.
 * Before the class runs, small shell scripts are written at the dump program's fixed path and at a
 * maprcli found through onPath. Each script writes its arguments, one per line, to an args file
 * and exits with the number held in an exit file. Every directory the setup creates is recorded so
 * it can be removed after the class.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * volume dump create and restore. They run the dump program at its fixed path and maprcli from
 * the PATH: stand-in scripts put there for the test record their arguments and exit with the
 * status the test sets.
 */
public class VolumeDumpFileCommandsTest extends StandInTestBase {

    /**
     * The fixed location the create command runs. The script written here records what create
     * passes to it.
     */
    private static final Path DUMPCLIENT = Paths.get("/opt/mapr/bin/dumpclient");
    /**
     * Scripts and the directories created for them, in removal order: each file and inner
     * directory comes before the directory that holds it.
     */
    private static final List<Path> placed = new ArrayList<Path>();
    private static Path maprcli;

    @BeforeClass
    public static void placeScripts() throws Exception {
        maprcli = onPath("maprcli");
        // Skips the whole class when either program already exists, so a real installation is
        // never overwritten.
        Assume.assumeFalse("a real dump program is installed", Files.exists(DUMPCLIENT) || Files.exists(maprcli));
        for (Path p : new Path[] {DUMPCLIENT, maprcli}) {
            List<Path> made = new ArrayList<Path>();
            // Walks up from the script's folder, collecting each missing directory until it
            // reaches one that exists, nearest first.
            for (Path d = p.getParent(); !Files.exists(d); d = d.getParent()) {
                made.add(d);
            }
            // Putting these at the front keeps the nearest directory first and ahead of any
            // entries recorded for the earlier script.
            placed.addAll(0, made);
            Files.createDirectories(p.getParent());
            // The script writes one argument per line so arguments with spaces stay whole. Any
            // argument containing noisy makes it write 100000 bytes to stderr. It always prints to
            // both streams and then exits with the number in the exit file.
            Files.writeString(p, "#!/bin/sh\nprintf '%s\\n' \"$@\" > " + home.resolve("args") + "\n"
                    + "case \"$*\" in *noisy*) head -c 100000 /dev/zero >&2;; esac\n"
                    + "echo done\necho warn >&2\nexit $(cat " + home.resolve("exit") + ")\n");
            p.toFile().setExecutable(true);
            // The script goes in front of its directories so it is deleted before they are.
            placed.add(0, p);
        }
    }

    @AfterClass
    public static void removeScripts() throws Exception {
        for (Path p : placed) {
            removePlaced(p);
        }
    }

    @Before
    public void succeed() throws Exception {
        // Each test starts from exit status 0, because one test sets a failing status.
        Files.writeString(home.resolve("exit"), "0");
    }

    private static List<String> args() throws Exception {
        return Files.readAllLines(home.resolve("args"));
    }

    @Test
    public void createRunsTheDumpProgramWithTheFileInTheWorkingFolder() throws Exception {
        // The volume name holds a space and has to reach the dump program as a single argument.
        CommandOutput out = run("volume", "dump", "create", "-name", "v 1", "-dumpfile", "d1.dump", "-e", "snapB",
                "-cluster", CLUSTER);
        Assert.assertEquals("Successfully created dump for volume v 1",
                out.getOutput().getOutputNodes().get(0).getValue());
        // The relative dump file name is made absolute against the working directory. The
        // remaining arguments pass through in order.
        Assert.assertEquals(Arrays.asList("volume", "dump", "create", "-name", "v 1", "-dumpfile",
                System.getProperty("user.dir") + "/d1.dump", "-e", "snapB", "-cluster", CLUSTER), args());
    }

    /**
     * The script writes 100000 bytes to stderr, more than a pipe buffer usually holds. If the
     * command stopped reading stderr, the child would block and the timeout would fail the test.
     */
    @Test(timeout = 30000)
    public void createEndsWhenTheDumpProgramWritesMuchToStderr() throws Exception {
        CommandOutput out = run("volume", "dump", "create", "-name", "v1", "-dumpfile", "noisy.dump");
        Assert.assertEquals("Successfully created dump for volume v1", out.getOutput().getOutputNodes().get(0).getValue());
    }

    @Test
    public void restoreRunsMaprcliWithFullFalseByDefault() throws Exception {
        CommandOutput out = run("volume", "dump", "restore", "-name", "v1", "-dumpfile", "/tmp/d1.dump", "-n");
        Assert.assertEquals("Successfully restored volume v1", out.getOutput().getOutputNodes().get(0).getValue());
        // restore inserts -full false when -full isn't given, ahead of the -n flag the user
        // passed.
        Assert.assertEquals(Arrays.asList("volume", "dump", "restore", "-name", "v1", "-dumpfile", "/tmp/d1.dump",
                "-full", "false", "-n"), args());
    }

    @Test
    public void stdinAndStdoutAreRefusedAndAFailingProgramFails() throws Exception {
        // Dumping to stdout or reading from stdin is refused, and so is a restore without a dump
        // file, each with its own message.
        Assert.assertEquals("o param not valid. Cannot output dump to stdout", onlyError(run("volume", "dump", "create",
                "-o", "-name", "v1", "-dumpfile", "d")).getErrorDescription());
        Assert.assertEquals("i param not valid. Cannot read dump from stdin", onlyError(run("volume", "dump", "restore",
                "-i", "-n", "-name", "v1", "-dumpfile", "d")).getErrorDescription());
        Assert.assertEquals("Required parameter missing: dumpfile",
                onlyError(run("volume", "dump", "restore", "-name", "v1")).getErrorDescription());
        // From here on the script exits with 3, so the restore run has to throw instead of
        // reporting success.
        Files.writeString(home.resolve("exit"), "3");
        try {
            run("volume", "dump", "restore", "-name", "v1", "-dumpfile", "/tmp/d1.dump");
            Assert.fail("a failed restore passed");
        } catch (CLIProcessingException e) {
            // The exit code shows up two causes down from the exception that run throws.
            Assert.assertEquals("Volume dump restore failed with exit code 3", e.getCause().getCause().getMessage());
        }
    }
}
