package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** The mcs commands against the file system stand-in. */
public class McsCommandsTest extends StandInTestBase {

    private static Path file(String name) {
        return home.resolve("fs/var/mapr/mcsmetadata/" + name);
    }

    /**
     * Fails the test on any error, so callers see only the first node's children; a key that is
     * absent gives an empty list.
     */
    private static List<OutputNode> read(String... args) throws Exception {
        CommandOutput out = run(args);
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        return out.getOutput().getOutputNodes().get(0).getChildren();
    }

    @Test
    public void saveReplacesTheFileOrOneKey() throws Exception {
        // A keyed save into a file that doesn't exist yet creates folder d and writes an object
        // holding just that key.
        Assert.assertTrue(run("mcs", "save", "-file", "d/new.json", "-key", "b", "-value", "{\"x\":2}")
                .getOutput().getOutputErrors().isEmpty());
        Assert.assertEquals("{\"b\":{\"x\":2}}", Files.readString(file("d/new.json")));
        run("mcs", "save", "-file", "d/layout.json", "-value", "{\"a\":1}");
        // With a key, save merges into the existing object, so a stays 1 and b is added; the save
        // before it, without a key, wrote the whole file.
        run("mcs", "save", "-file", "d/layout.json", "-key", "b", "-value", "{\"x\":2}");
        Assert.assertEquals("{\"a\":1,\"b\":{\"x\":2}}", Files.readString(file("d/layout.json")));
    }

    @Test
    public void saveKeepsCharactersBeyondAscii() throws Exception {
        run("mcs", "save", "-file", "u.json", "-key", "n", "-value", "{\"x\":\"caf\u00e9\"}");
        // é survives save and read unchanged, so the text is not reduced to ASCII on either path.
        Assert.assertEquals("{\"x\":\"caf\u00e9\"}", read("mcs", "read", "-file", "u.json", "-key", "n").get(0).getValue().toString());
    }

    @Test
    public void readShowsTheWholeFileOrOneKey() throws Exception {
        Files.createDirectories(file("r").getParent());
        Files.writeString(file("r"), "{\"a\":1,\"b\":{\"x\":2}}");
        // Without a key, read returns the whole object as one value: a and b give length 2.
        Assert.assertEquals(2, ((org.json.JSONObject) read("mcs", "read", "-file", "r").get(0).getValue()).length());
        Assert.assertEquals("{\"x\":2}", read("mcs", "read", "-file", "r", "-key", "b").get(0).getValue().toString());
        Assert.assertTrue(read("mcs", "read", "-file", "r", "-key", "zz").isEmpty());
    }

    @Test
    public void onlyFilesBelowTheMetadataFolderAreReached() throws Exception {
        // Climbing out of the folder and naming a missing file all fail with 10003; the last check
        // shows nothing was created one level above the folder.
        Assert.assertEquals(10003, onlyError(run("mcs", "read", "-file", "../x")).getErrorCode());
        Assert.assertEquals(10003, onlyError(run("mcs", "save", "-file", "a/../..", "-value", "{}")).getErrorCode());
        Assert.assertEquals(10003, onlyError(run("mcs", "read", "-file", "no-such-file")).getErrorCode());
        Assert.assertFalse(Files.exists(home.resolve("fs/var/mapr/x")));
    }
}
