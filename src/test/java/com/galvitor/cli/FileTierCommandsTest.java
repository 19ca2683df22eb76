/*
 * Runs the file tiering commands on real files under the test home's fs/data directory and checks
 * each command's named JSON output or its error. A job id printed by offload is read back with a
 * regex and passed to tierjobstatus, recall or tierjobterminate. Each test uses its own file name,
 * so one test's offload state doesn't touch another test's file.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;

import java.nio.file.Files;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * file offload, recall, tierjobstatus, tierstatus, tierjobabort and tierjobterminate, run on the
 * file system stand-in's files.
 */
public class FileTierCommandsTest extends StandInTestBase {

    @BeforeClass
    public static void files() throws Exception {
        // Creates the shared directory and one zero-length file, which offload refuses.
        Files.createDirectories(home.resolve("fs/data"));
        Files.createFile(home.resolve("fs/data/empty"));
    }

    /**
     * Writes a non-empty file under the home directory and returns the path the commands see,
     * "/data/" plus the name.
     */
    private static String file(String name) throws Exception {
        Files.writeString(home.resolve("fs/data/" + name), "some data");
        return "/data/" + name;
    }

    private static String namedJson(CommandOutput out) {
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        CommandOutput.OutputHierarchy.OutputNode node = out.getOutput().getOutputNodes().get(0);
        // The node's name is the command's name, so it comes first, followed by its JSON.
        return node.getName() + " " + node.toJSONString();
    }

    private static String jobid(CommandOutput out) {
        // Pulls out the text of the "jobid" field; if no such field exists, the whole string comes
        // back unchanged.
        return namedJson(out).replaceAll(".*\"jobid\":\"([^\"]*)\".*", "$1");
    }

    @Test
    public void offloadStartsAJob() throws Exception {
        String f = file("a");
        String out = namedJson(run("file", "offload", "-name", f));
        // A job id is three dot-separated hex parts, the last being 0x1 for a file's first job.
        Assert.assertTrue(out, out.matches("offload \\{\"status\":0,\"message\":\"\",\"gateway\":\"\","
                + "\"jobid\":\"0x[0-9a-f]+\\.0x[0-9a-f]+\\.0x1\"}"));
        // Offloading an empty file fails with code 4, and a missing path is named in the
        // description.
        Assert.assertEquals(4, onlyError(run("file", "offload", "-name", "/data/empty")).getErrorCode());
        Assert.assertEquals("/data/none: no such file", onlyError(run("file", "offload", "-name", "/data/none")).getErrorDescription());
    }

    @Test
    public void recallNeedsAnOffloadedFile() throws Exception {
        String f = file("b");
        // A file that was never offloaded can't be recalled (code 3).
        Assert.assertEquals(3, onlyError(run("file", "recall", "-name", f)).getErrorCode());
        run("file", "offload", "-name", f);
        // After the offload, the recall job's id ends in .0x2.
        Assert.assertTrue(jobid(run("file", "recall", "-name", f)).endsWith(".0x2"));
    }

    @Test
    public void tierstatusTellsWhetherTheFileIsOffloaded() throws Exception {
        String f = file("c");
        // Before offload, tierstatus is an error whose text says "not offloaded".
        Assert.assertEquals("not offloaded", onlyError(run("file", "tierstatus", "-name", f)).getErrorDescription());
        run("file", "offload", "-name", f);
        Assert.assertEquals("tierstatus {\"status\":0,\"message\":\"offloaded\"}", namedJson(run("file", "tierstatus", "-name", f)));
    }

    /** A job id printed by offload names the job again, whatever the sign of its parts. */
    @Test
    public void tierjobstatusFindsTheJobByTheIdPrinted() throws Exception {
        String f = file("d");
        String job = jobid(run("file", "offload", "-name", f));
        // The status of the offload job shows one file done, none failed and one in total.
        Assert.assertEquals("tierjobstatus {\"status\":0,\"message\":\"\",\"gateway\":\"\",\"op\":\"Offload\","
                + "\"completedFids\":1,\"failedFids\":0,\"totalFids\":1}",
                namedJson(run("file", "tierjobstatus", "-name", f, "-job", job)));
        // Well-formed ids that name no job are both reported as "no such job".
        Assert.assertEquals("no such job", onlyError(run("file", "tierjobstatus", "-name", f, "-job", "1.2.3")).getErrorDescription());
        Assert.assertEquals("no such job", onlyError(run("file", "tierjobstatus", "-name", f, "-job", "1.0.3")).getErrorDescription());
        // An id with two parts instead of three is rejected as malformed.
        Assert.assertEquals("Invalid jobid.  JobId must be of the form <num>.<num>.<num>.",
                onlyError(run("file", "tierjobstatus", "-name", f, "-job", "1.2")).getErrorDescription());
    }

    @Test
    public void tierjobterminateNamesTheJob() throws Exception {
        String f = file("e");
        // With no job for the file, terminate fails with code 8.
        Assert.assertEquals(8, onlyError(run("file", "tierjobterminate", "-name", f)).getErrorCode());
        String job = jobid(run("file", "offload", "-name", f));
        // terminate reports the id of the job it ended, which is the id offload printed.
        Assert.assertEquals(job, jobid(run("file", "tierjobterminate", "-name", f, "-job", job)));
    }

    @Test
    public void tierjobabortIsTerminateUnderItsOwnName() throws Exception {
        String f = file("g");
        String job = jobid(run("file", "offload", "-name", f));
        // Without -job, abort still finds the file's offload job.
        String out = namedJson(run("file", "tierjobabort", "-name", f));
        // The output is named tierjobterminate, not tierjobabort.
        Assert.assertTrue(out, out.startsWith("tierjobterminate {") && out.contains(job));
    }
}
