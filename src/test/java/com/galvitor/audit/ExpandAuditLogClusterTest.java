/*
 * Runs the audit log expansion tool end to end on one node's log inside a temporary home folder.
 * It checks that kept records gain the volume name and resolved parent and child paths, and that
 * bad or foreign records are dropped. The mapr.home.dir property points at the temporary folder
 * only for the run, and its earlier value, or its absence, is restored afterwards.
 */
package com.galvitor.audit;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** Expands a node's audit log in a folder behind the file system stand-in, from the tool's start. */
public class ExpandAuditLogClusterTest {

    @Test
    public void expandsCreateAndDeleteRecordsAndSkipsMalformedLine() throws Exception {
        Path home = Files.createTempDirectory("audit-home");
        String before = System.getProperty("mapr.home.dir");
        System.setProperty("mapr.home.dir", home.toString());
        try {
            expand(home);
        } finally {
            if (before == null) {
                System.clearProperty("mapr.home.dir");
            } else {
                System.setProperty("mapr.home.dir", before);
            }
        }
    }

    private static void expand(Path home) throws Exception {
        Path data = Files.createDirectories(home.resolve("fs/data"));
        Files.createDirectories(home.resolve("fs/out"));
        Path audit = Files.createDirectories(home.resolve("fs/in/node1/audit"));
        // The fid is built from the folder's device and inode numbers, so that it resolves to
        // /data. Reading them needs the "unix" file attribute view.
        String dataFid = Files.getAttribute(data, "unix:dev") + "." + Files.getAttribute(data, "unix:ino") + ".0";
        String goneFid = "0.101.0"; // names no file: only the records resolve it
        String fids = "\"parentFid\":\"" + dataFid + "\",\"childFid\":\"" + goneFid + "\",\"childName\":\"a.txt\"";
        // The MKDIR line is not valid JSON, and the last CREATE belongs to volume 5. Neither may
        // reach the output.
        Files.write(audit.resolve("FSAudit.log-2024-01-01.json"), Arrays.asList(
                "{\"operation\":\"CREATE\",\"volumeId\":4242," + fids + "}",
                "{\"operation\":\"MKDIR\",\"volumeId\":4242,\"parentFid\":{]}",
                "{\"operation\":\"DELETE\",\"volumeId\":4242," + fids + "}",
                "{\"operation\":\"CREATE\",\"volumeId\":5," + fids + "}"));

        // The tool's paths are taken relative to home/fs, so "/out" is written under home/fs/out.
        ExpandAuditLogMain.main(new String[] {"-outputdir", "/out", "-inputdir", "/in", "-volumeid", "4242",
                "-volumename", "v1", "-threads", "2"});

        // Output goes under the output folder, then the volume id, then the node name, with
        // exactly one .part.json for the one input log.
        Path node = home.resolve("fs/out/4242/node1");
        try (var files = Files.list(node)) {
            Assert.assertEquals(List.of(node.resolve("FSAudit.log-2024-01-01.part.json")), files.toList());
        }
        // childPath is parentPath joined with childName, so the path of a child whose fid names no
        // file still comes out of the record itself.
        String paths = "\"parentPath\":\"/data\",\"parentFid\":\"" + dataFid + "\",\"childPath\":\"/data/a.txt\",\"childFid\":\""
                + goneFid + "\",\"childName\":\"a.txt\"";
        Assert.assertEquals(List.of(
                "{\"operation\":\"CREATE\",\"VolumeName\":\"v1\",\"volumeId\":4242," + paths + "}",
                "{\"operation\":\"DELETE\",\"VolumeName\":\"v1\",\"volumeId\":4242," + paths + "}"),
                Files.readAllLines(node.resolve("FSAudit.log-2024-01-01.part.json")));
    }
}
