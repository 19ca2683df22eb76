/*
 * Checks volume link create and remove. Create first checks its inputs, then looks up the volume
 * through the CLDB program, and writes a link only for a volume that is mounted and not a mirror.
 * The assertions read the link files under home/fs/apps, which is where a link path such as
 * /apps/m1 lands. Remove deletes such a file, and errors such as an existing or missing link come
 * back with their system error codes.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * volume link create and remove against the server stand-in, the links kept by the file system
 * stand-in under the install folder.
 */
public class VolumeLinkCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int LOOKUP = CLDBProg.VolumeLookupProc.getNumber();

    /**
     * The folder that link paths under /apps resolve to. Tests read link files from it.
     */
    private static Path apps;

    @BeforeClass
    public static void makeAppsFolder() throws Exception {
        // Created once for the class, so every test can write links under /apps.
        apps = Files.createDirectories(home.resolve("fs/apps"));
    }

    private static void volume(String properties) throws Exception {
        // Registers a lookup reply for volume v1 with id 77, adding the given properties, which
        // decide whether a link may be made.
        answer(CLDB, LOOKUP, "status: 0 volInfo { volumeId: 77 volProperties { volumeName: \"v1\" " + properties + " } }");
    }

    @Test
    public void createMakesALinkToTheMountedVolume() throws Exception {
        volume("mounted: true");
        CommandOutput out = run("volume", "link", "create", "-volume", "v1", "-type", "mirror", "-path", "/apps/m1");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        // create looks the volume up by name before writing the link.
        Assert.assertTrue(lastRequest(), lastRequest().contains("VolumeLookupRequest {") && lastRequest().contains("volumeName: \"v1\""));
        // A link file records the volume, its type and its hidden flag, with hidden false when
        // -hidden isn't given.
        Assert.assertEquals("vollink volume=v1 type=mirror hidden=false\n", Files.readString(apps.resolve("m1")));
        OutputError e = onlyError(run("volume", "link", "create", "-volume", "v1", "-type", "writeable", "-path", "/apps/m1"));
        // A second create at the same path fails with code 17, File exists, whatever the type.
        Assert.assertEquals(17, e.getErrorCode());
        Assert.assertEquals("Failed to create vollink v1, error: File exists", e.getErrorDescription());
    }

    @Test
    public void aCapitalisedWriteableTypeMakesAWriteableLink() throws Exception {
        volume("mounted: true");
        // Type matching ignores case, and the recorded type is lowercase.
        run("volume", "link", "create", "-volume", "v1", "-type", "Writeable", "-path", "/apps/w2");
        Assert.assertEquals("vollink volume=v1 type=writeable hidden=false\n", Files.readString(apps.resolve("w2")));
    }

    @Test
    public void removeDeletesTheLink() throws Exception {
        volume("mounted: true");
        run("volume", "link", "create", "-volume", "v1", "-type", "writeable", "-path", "/apps/w1", "-hidden", "true");
        Assert.assertEquals("vollink volume=v1 type=writeable hidden=true\n", Files.readString(apps.resolve("w1")));
        // A successful remove reports no errors, and the link file is gone afterwards.
        Assert.assertTrue(run("volume", "link", "remove", "-path", "/apps/w1").getOutput().getOutputErrors().isEmpty());
        Assert.assertFalse(Files.exists(apps.resolve("w1")));
        // Removing the same link again fails with the no-such-file error.
        OutputError e = onlyError(run("volume", "link", "remove", "-path", "/apps/w1"));
        Assert.assertEquals("Failed to remove vollink /apps/w1, error: No such file or directory", e.getErrorDescription());
        // The root path is rejected as a link.
        Assert.assertEquals("Invalid link", onlyError(run("volume", "link", "remove", "-path", "/")).getErrorDescription());
    }

    @Test
    public void badInputIsRefusedBeforeTheLookup() throws Exception {
        int sent = standIn.requests().size();
        // An unknown type, a relative path and an unknown cluster are each refused with their own
        // message.
        Assert.assertEquals("Invalid type, should be writeable OR mirror", onlyError(
                run("volume", "link", "create", "-volume", "v1", "-type", "rw", "-path", "/apps/x")).getErrorDescription());
        Assert.assertEquals("Invalid link", onlyError(
                run("volume", "link", "create", "-volume", "v1", "-type", "mirror", "-path", "apps/x")).getErrorDescription());
        Assert.assertEquals("Invalid cluster: other", onlyError(run("volume", "link", "create", "-volume", "v1",
                "-type", "mirror", "-path", "/apps/x", "-cluster", "other")).getErrorDescription());
        // None of them sent a request, so all these checks happen before the volume lookup.
        Assert.assertEquals(sent, standIn.requests().size());
    }

    @Test
    public void onlyMountedNonMirrorVolumesGetLinks() throws Exception {
        volume("mounted: false");
        // An unmounted volume is refused, and the message gives that reason.
        Assert.assertEquals("Can only create vol-links to mounted and non-mirror volumes. Volume v1 is not mounted",
                onlyError(run("volume", "link", "create", "-volume", "v1", "-type", "mirror", "-path", "/apps/n1")).getErrorDescription());
        volume("mounted: true isMirrorVol: true");
        // A mounted mirror volume is refused with the mirror reason.
        Assert.assertEquals("Can only create vol-links to mounted and non-mirror volumes. Volume v1 is a mirror volume",
                onlyError(run("volume", "link", "create", "-volume", "v1", "-type", "mirror", "-path", "/apps/n1")).getErrorDescription());
        // Neither refusal left a link file behind.
        Assert.assertFalse(Files.exists(apps.resolve("n1")));
    }
}
