package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import mapr.fs.Nfsmon.NFSMgmtProg;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/** The share commands against the server stand-in, which also answers for the NFS servers. */
public class NfsShareCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int NFS = MapRProgramId.VirtualIPMonitorProgramId.getNumber();
    private static final int EXPORT = NFSMgmtProg.NFSExportProc.getNumber();
    private static final String NFS_REQ = "program=" + NFS + " proc=" + EXPORT + " NFSExportRequest { ";

    /** Share s1 as the CLDB knows it: exported by the NFS server at 127.0.0.1 as export 5. */
    private static final String S1 = "shareProps { id: 4 name: \"s1\" ipaddr: \"127.0.0.1\" port: 9995 exportId: 5"
            + " shareType: \"nfsv4\" }";

    @BeforeClass
    public static void shareFolder() throws Exception {
        // Share volumes are mounted under /var/mapr/share of the file system stand-in.
        Files.createDirectories(home.resolve("fs/var/mapr/share"));
    }

    /**
     * JSON of the first output node, which is the share's row.
     */
    private static String row(CommandOutput out) {
        return out.getOutput().getOutputNodes().get(0).toJSONString();
    }

    /**
     * Requests recorded from index before to the end, in the order they were sent.
     */
    private static List<String> requestsSince(int before) {
        List<String> requests = standIn.requests();
        return requests.subList(before, requests.size());
    }

    @Test
    public void createMakesTheShareAndItsVolumeThenMountsAndExportsIt() throws Exception {
        // The CLDB accepts with status 0 but also sends errMsg; that warning is expected to appear
        // in the command's JSON output.
        answer(CLDB, CLDBProg.ShareCreateProc.getNumber(), "status: 0 errMsg: \"quota above default\" shareInfo { " + S1
                + " template { name: \"t1\" secType: \"krb5\" clientSpecs { clients: \"127.0.0.0/8\" accessType: \"RW\""
                + " squash: \"No_Root_Squash\" } } }");
        answer(NFS, EXPORT, "status: 0");
        int before = standIn.requests().size();
        // -quota 2G is sent as 2 × 1024 = 2048 MB, for both the share and the volume quota.
        CommandOutput out = run("share", "create", "-name", "s1", "-template", "t1", "-nfsip", "127.0.0.1",
                "-quota", "2G", "-label", "fast", "-exportpath", "/s1");
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        List<String> sent = requestsSince(before);
        // Exactly two requests go out, ShareCreate and then the export add; the mount shows up
        // only as a folder, not as a request.
        Assert.assertEquals(sent.toString(), 2, sent.size());
        // The volume gets one replica and one name container replica whatever was asked.
        Assert.assertTrue(sent.get(0), sent.get(0).startsWith("program=" + CLDB + " proc="
                + CLDBProg.ShareCreateProc.getNumber() + " ShareCreateRequest { share { name: \"s1\" exportPath: \"/s1\""));
        Assert.assertTrue(sent.get(0), sent.get(0).contains(" shareType: \"nfsv4\" quotaSizeMB: 2048 templateName: \"t1\""
                + " ipaddr: \"127.0.0.1\" } volCreateReq { volProperties { volumeName: \"s1\" replicationPolicy {"
                + " numReplicas: 1 guaranteedMinReplicas: 1 } numNamespaceReplicas: 1 guaranteedMinNamespaceReplicas: 1"
                + " volumeQuotaSizeMB: 2048 label: \"fast\" }"));
        Assert.assertTrue(Files.isDirectory(home.resolve("fs/var/mapr/share/s1")));
        // The export takes the server, id and template from the reply, defaults where it has none.
        Assert.assertEquals(NFS_REQ + "reqType: NFSExportRequestTypeAdd isShareExport: true exportInfos { exportId: 5"
                + " path: \"/mapr/" + CLUSTER + "/var/mapr/share/s1\" pseudoPath: \"/s1\" secType: \"krb5\""
                + " accessType: \"RW\" squash: \"Root_Squash\" clientSpecs { clients: \"127.0.0.0/8\" accessType: \"RW\""
                + " squash: \"No_Root_Squash\" } } }", sent.get(1));
        // The row opens with the reply's share fields (id 4, port 9995, export 5) followed by the
        // template.
        Assert.assertTrue(row(out), row(out).startsWith("{\"shareid\":4,\"sharename\":\"s1\",\"sharetype\":\"nfsv4\","
                + "\"ipaddr\":\"127.0.0.1\",\"port\":9995,\"exportid\":5,\"template\":{\"templatename\":\"t1\""));
        Assert.assertTrue(out.toJSONString().contains("quota above default"));
    }

    @Test
    public void createChecksItsValuesAndTheMountFolderBeforeAnyRequest() throws Exception {
        int before = standIn.requests().size();
        // Share types are matched as written.
        OutputError e = onlyError(run("share", "create", "-name", "s2", "-template", "t1", "-nfsip", "127.0.0.1",
                "-sharetype", "NFSV4"));
        Assert.assertEquals("Invalid sharetype: NFSV4", e.getErrorDescription());
        // nfsv3 together with -exportpath fails with 22.
        e = onlyError(run("share", "create", "-name", "s2", "-template", "t1", "-nfsip", "127.0.0.1",
                "-sharetype", "nfsv3", "-exportpath", "/s2"));
        Assert.assertEquals(22, e.getErrorCode());
        // A size with the unknown suffix 2X fails with 22.
        e = onlyError(run("share", "create", "-name", "s2", "-template", "t1", "-nfsip", "127.0.0.1", "-quota", "2X"));
        Assert.assertEquals(22, e.getErrorCode());
        // With -cluster the mount folder's parent is looked for under /mapr/<cluster>, there another cluster's.
        e = onlyError(run("share", "create", "-name", "s2", "-template", "t1", "-nfsip", "127.0.0.1",
                "-cluster", "other.cluster.com"));
        // No share folder exists for other.cluster.com, so the mount fails with 2 before the CLDB
        // is asked.
        Assert.assertEquals(2, e.getErrorCode());
        Assert.assertTrue(e.getErrorDescription(), e.getErrorDescription().startsWith("Failed to mount s2, parent of mount dir"));
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void createOnAnotherClusterExportsThatClustersPath() throws Exception {
        Files.writeString(home.resolve("conf/mapr-clusters.conf"), "third.cluster.com 127.0.0.1:" + standIn.getPort() + "\n",
                StandardOpenOption.APPEND);
        Files.createDirectories(home.resolve("fs/mapr/third.cluster.com/var/mapr/share"));
        answer(CLDB, CLDBProg.ShareCreateProc.getNumber(), "status: 0 shareInfo { " + S1 + " }");
        answer(NFS, EXPORT, "status: 0");
        CommandOutput out = run("share", "create", "-name", "s5", "-template", "t1", "-nfsip", "127.0.0.1",
                "-cluster", "third.cluster.com");
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        // The export path takes the asked cluster and the name s5 from -name, not the reply's s1.
        Assert.assertTrue(lastRequest(), lastRequest().contains(" path: \"/mapr/third.cluster.com/var/mapr/share/s5\""));
    }

    @Test
    public void aCreateTheCldbRefusesIsNeitherMountedNorExported() throws Exception {
        // Status 17 with a message: the code and text pass through unchanged.
        answer(CLDB, CLDBProg.ShareCreateProc.getNumber(), "status: 17 errMsg: \"share s3 exists\"");
        int before = standIn.requests().size();
        OutputError e = onlyError(run("share", "create", "-name", "s3", "-template", "t1", "-nfsip", "127.0.0.1"));
        Assert.assertEquals(17, e.getErrorCode());
        Assert.assertEquals("share s3 exists", e.getErrorDescription());
        // Only the create request went out: no export was sent and folder s3 was not made.
        Assert.assertEquals(before + 1, standIn.requests().size());
        Assert.assertFalse(Files.exists(home.resolve("fs/var/mapr/share/s3")));
    }

    @Test
    public void removeDropsTheExportUnmountsTheVolumeAndRemovesTheShare() throws Exception {
        // Priming all four replies lets remove run lookup, export removal, unmount and share
        // removal in that order.
        answer(CLDB, CLDBProg.ShareInfoProc.getNumber(), "status: 0 shareInfo { " + S1 + " }");
        answer(NFS, EXPORT, "status: 0");
        answer(CLDB, CLDBProg.VolumeUnmountProc.getNumber(), "status: 0");
        answer(CLDB, CLDBProg.ShareRemoveProc.getNumber(), "status: 0");
        int before = standIn.requests().size();
        CommandOutput out = run("share", "remove", "-name", "s1", "-force", "false");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        List<String> sent = requestsSince(before);
        Assert.assertEquals(sent.toString(), 4, sent.size());
        Assert.assertTrue(sent.get(0), sent.get(0).contains(" ShareLookupRequest { name: \"s1\""));
        // The export removal names only export 5, taken from the share that was looked up.
        Assert.assertEquals(NFS_REQ + "reqType: NFSExportRequestTypeRemove isShareExport: true exportInfos { exportId: 5 } }",
                sent.get(1));
        Assert.assertTrue(sent.get(2), sent.get(2).contains(" VolumeUnmountRequest { volumeName: \"s1\""));
        // -force false is sent as removevolume false.
        Assert.assertTrue(sent.get(3), sent.get(3).contains(" ShareRemoveRequest { name: \"s1\" removevolume: false"));

        // A failed ShareRemove keeps its status and prefixes the CLDB's message with "Share Remove
        // failed: ".
        answer(CLDB, CLDBProg.ShareRemoveProc.getNumber(), "status: 13 errMsg: \"not the owner\"");
        OutputError e = onlyError(run("share", "remove", "-name", "s1"));
        Assert.assertEquals(13, e.getErrorCode());
        Assert.assertEquals("Share Remove failed: not the owner", e.getErrorDescription());
        // Without -force, removevolume is sent as true.
        Assert.assertTrue(lastRequest(), lastRequest().contains(" removevolume: true "));
    }

    @Test
    public void modifySendsTheGivenValuesToTheShareAndItsVolume() throws Exception {
        answer(CLDB, CLDBProg.ShareUpdateProc.getNumber(),
                "status: 0 shareInfo { shareProps { name: \"s1\" quotaSizeMB: 5120 port: 2049 } }");
        // 5G becomes 5120 MB and goes into both the volume update and the share, while the inode
        // alarm threshold goes into the volume only.
        CommandOutput out = run("share", "modify", "-name", "s1", "-quota", "5G", "-nfsport", "2049",
                "-maxinodesalarmthreshold", "1000");
        // The row holds only what the reply set: the name, the quota as sharequota, and the port.
        Assert.assertEquals("{\"sharename\":\"s1\",\"sharequota\":5120,\"port\":2049}", row(out));
        String req = lastRequest();
        Assert.assertTrue(req, req.contains(" volUpdateReq { volProperties { volumeName: \"s1\" volumeQuotaSizeMB: 5120"
                + " maxInodesAlarmThreshold: 1000 }"));
        // shareType nfsv4 is sent though it wasn't given, and the share part closes the request.
        Assert.assertTrue(req, req.endsWith(" share { name: \"s1\" shareType: \"nfsv4\" quotaSizeMB: 5120 port: 2049 } }"));

        int before = standIn.requests().size();
        // A bad advisory quota is refused before anything is sent.
        Assert.assertEquals(22, onlyError(run("share", "modify", "-name", "s1", "-advisoryquota", "5X")).getErrorCode());
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void listPagesThroughTheSharesWithTheAskedColumnsOnly() throws Exception {
        answer(CLDB, CLDBProg.ShareListProc.getNumber(), "total: 2"
                + " shareInfos { shareProps { name: \"s1\" ipaddr: \"127.0.0.1\" port: 9995 } template { name: \"t1\" } }"
                + " shareInfos { shareProps { name: \"s2\" ipaddr: \"127.0.0.2\" } }");
        int before = standIn.requests().size();
        CommandOutput out = run("share", "list", "-columns", "sharename,ipaddr");
        List<String> sent = requestsSince(before);
        // sharename (2) and ipaddr (12); a second page starts after the two shares and is empty.
        Assert.assertEquals(2, sent.size());
        // columns 4100 = 2^2 + 2^12. columnsAdd carries the same bits as bytes: \004 sets bit 2 in
        // the first byte and \020 (16) sets bit 12 in the second.
        Assert.assertTrue(sent.get(0), sent.get(0).endsWith(" columns: 4100 columnsAdd: \"\\004\\020\" limiter { start: 0 limit: 512 } }"));
        // The next page starts at 2, the number of shares already received, with the same limit of
        // 512.
        Assert.assertTrue(sent.get(1), sent.get(1).endsWith(" limiter { start: 2 limit: 512 } }"));
        Assert.assertEquals(2, out.getOutput().getOutputNodes().size());
        // A column list leaves out the template.
        Assert.assertEquals("{\"sharename\":\"s1\",\"ipaddr\":\"127.0.0.1\"}", row(out));

        // -limit 1 keeps one row. Terse output uses short keys (shn, ip, po, tn) and, with no
        // column list, includes the template with ls 0.
        out = run("share", "list", "-output", "terse", "-limit", "1");
        Assert.assertEquals(1, out.getOutput().getOutputNodes().size());
        Assert.assertEquals("{\"shn\":\"s1\",\"ip\":\"127.0.0.1\",\"po\":9995,\"template\":{\"tn\":\"t1\",\"ls\":0}}", row(out));
        // A non-numeric -start fails with 22.
        Assert.assertEquals(22, onlyError(run("share", "list", "-start", "first")).getErrorCode());
    }

    @Test
    public void infoShowsTheShareItsTemplateAndItsVolume() throws Exception {
        answer(CLDB, CLDBProg.ShareInfoProc.getNumber(), "status: 0 shareInfo { shareProps { name: \"s1\" }"
                + " template { name: \"t1\" secType: \"sys\" }"
                + " volInfo { volProperties { volumeName: \"s1\" mountDir: \"/var/mapr/share/s1\" volumeQuotaSizeMB: 2048"
                + " numSnapshots: 2 label: \"fast\" metricsEnabled: true } volumeSnapshotsOwnedSizeMB: 20"
                + " volQuota { volumeSharedSizeMB: 50 volumeOwnedSizeMB: 300 volumeUsedSizeMB: 280 numFile: 12 } } }");
        CommandOutput out = run("share", "info", "-name", "s1");
        Assert.assertTrue(lastRequest(), lastRequest().contains(" ShareLookupRequest { name: \"s1\""));
        // Snapshots own less than they share with the volume: snapshotused is 0, totalused 50 + 300.
        // The file count shows as the quota carries it; the directory count doesn't; no access time
        // shows empty.
        Assert.assertEquals("{\"sharename\":\"s1\",\"template\":{\"templatename\":\"t1\",\"securitytype\":\"sys\","
                + "\"linkedshares\":0},\"volumeproperties\":{\"accesstime\":{},\"mountdir\":\"/var/mapr/share/s1\",\"quota\":2048,"
                + "\"advisoryquota\":0,\"snapshotcount\":2,\"logicalused\":0,\"used\":280,\"snapshotused\":0,"
                + "\"numfiles\":12,\"totalused\":350,\"maxinodesalarmthreshold\":0,\"metricsenabled\":1,"
                + "\"label\":\"fast\",\"nslabel\":\"default\"}}", row(out));

        // Status 2 with no errMsg gives a description that joins the share name with "No such
        // share".
        answer(CLDB, CLDBProg.ShareInfoProc.getNumber(), "status: 2");
        OutputError e = onlyError(run("share", "info", "-name", "s9"));
        Assert.assertEquals("Share Info of s9 failed, No such share", e.getErrorDescription());
    }

    @Test
    public void failoverMovesTheVipsExportsFromTheSourceToTheDestination() throws Exception {
        // The VIP has two exports, and both move in one remove-multiple and one add-multiple
        // request.
        answer(CLDB, CLDBProg.GetShareExportsOfVipProc.getNumber(),
                "status: 0 exportInfos { exportId: 5 } exportInfos { exportId: 6 }");
        answer(NFS, EXPORT, "status: 0");
        int before = standIn.requests().size();
        CommandOutput out = run("share", "failover", "-assignedtovip", "127.0.0.9", "-sourcenfsip", "127.0.0.1",
                "-destnfsip", "127.0.0.2");
        // Success is reported as a message naming the destination IP, not as an output node.
        Assert.assertEquals("[Share failover: Successfully failed over all exports to 127.0.0.2]",
                out.getOutput().getMessages().toString());
        // The order is the VIP lookup, then the removal, then the addition.
        List<String> sent = requestsSince(before);
        Assert.assertTrue(sent.get(0), sent.get(0).contains(" GetShareExportsOfVipRequest { vip: \"127.0.0.9\""));
        Assert.assertEquals(NFS_REQ + "reqType: NFSExportRequestTypeRemoveMultiple isShareExport: true"
                + " exportInfos { exportId: 5 } exportInfos { exportId: 6 } }", sent.get(1));
        Assert.assertEquals(NFS_REQ + "reqType: NFSExportRequestTypeAddMultiple isShareExport: true"
                + " exportInfos { exportId: 5 } exportInfos { exportId: 6 } }", sent.get(2));
    }

    @Test
    public void failoverNeedsTheSourceIpWithItsPortAndReportsTheCldbsRefusal() throws Exception {
        int before = standIn.requests().size();
        // A source port without a source IP is refused before any request.
        OutputError e = onlyError(run("share", "failover", "-assignedtovip", "127.0.0.9", "-sourcenfsport", "9995",
                "-destnfsip", "127.0.0.2"));
        Assert.assertEquals("source Nfs Ip must be there with source nfs port", e.getErrorDescription());
        Assert.assertEquals(before, standIn.requests().size());

        answer(CLDB, CLDBProg.GetShareExportsOfVipProc.getNumber(), "status: 2 errMsg: \"no such vip\"");
        // Without -sourcenfsip the command still asks the CLDB, and its refusal is prefixed with
        // "Share failover failed: ".
        e = onlyError(run("share", "failover", "-assignedtovip", "127.0.0.9", "-destnfsip", "127.0.0.2"));
        Assert.assertEquals("Share failover failed: no such vip", e.getErrorDescription());
        // Only the lookup went out; no export requests followed it.
        Assert.assertEquals(before + 1, standIn.requests().size());
    }
}
