/*
 * Checks volume mirror start, stop, status and push against canned CLDB replies. A permission
 * check answered before each test is sent by start and push. Commands look up each mirror volume,
 * check its mirror state, and only then send the start, stop or status request. sent() narrows the
 * recorded requests to one procedure made after a given index, so tests can count exactly which
 * calls a command made. The push test changes replies from a second thread while the command
 * waits.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/** volume mirror start, stop, status and push against the server stand-in. */
public class VolumeMirrorCommandsTest extends StandInTestBase {

    /**
     * Procedure numbers from the protobuf enums. answer() and sent() use them to choose replies
     * and to pick out requests.
     */
    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int LOOKUP = CLDBProg.VolumeLookupProc.getNumber();
    private static final int PERM = CLDBProg.MirrorDumpPermCheckProc.getNumber();
    private static final int START = CLDBProg.MirrorStartProc.getNumber();
    private static final int STOP = CLDBProg.MirrorStopProc.getNumber();
    private static final int SNAPSHOT = CLDBProg.SnapshotLookupProc.getNumber();
    private static final int STATUS = CLDBProg.MirrorStatusProc.getNumber();
    private static final int DUMP = CLDBProg.DumpInfoProc.getNumber();
    private static final int LIST = CLDBProg.VolumeListProc.getNumber();

    /**
     * The permission check passes before every test, so other calls decide each test's outcome.
     */
    @Before
    public void permitted() throws Exception {
        answer(CLDB, PERM, "status: 0");
    }

    /** A mirror volume of source volume src1, its mirror info extended by the given fields. */
    private static void mirror(String state, String mirrorInfo) throws Exception {
        // The source cluster is the test cluster itself. Extra mirrorInfo fields go inside the
        // same mirrorInfo block.
        answer(CLDB, LOOKUP, "status: 0 volInfo { volumeId: 77 volProperties { volumeName: \"m1\" volumeId: 77"
                + " isMirrorVol: true mirrorInfo { mirrorStatus: " + state + " srcVolumeId: 12 srcClusterName: \""
                + CLUSTER + "\" srcVolumeName: \"src1\" " + mirrorInfo + " } } }");
    }

    private static List<String> sent(int proc, int from) {
        // The space after the procedure number stops one procedure matching another whose number
        // starts with the same digits, such as 3 and 30.
        return standIn.requests().subList(from, standIn.requests().size()).stream()
                .filter(r -> r.startsWith("program=" + CLDB + " proc=" + proc + " ")).collect(Collectors.toList());
    }

    @Test
    public void startStartsEveryNamedMirror() throws Exception {
        mirror("STATE_MIRROR_COMPLETE", "");
        // Both names get the same lookup reply, so both count as complete mirrors that can be
        // started.
        answer(CLDB, START, "status: 0");
        int from = standIn.requests().size();
        CommandOutput out = run("volume", "mirror", "start", "-name", "m1,m2", "-full", "true");
        // Both names appear in a single message.
        Assert.assertEquals(Collections.singletonList("Started mirror operation for volume(s) 'm1', 'm2' "),
                out.getOutput().getMessages());
        List<String> starts = sent(START, from);
        // One start request goes out for each comma-separated name.
        Assert.assertEquals(2, starts.size());
        Assert.assertTrue(starts.get(1), starts.get(1).contains("MirrorStartRequest { mirrorType: MIRROR_TYPE_LIVE volumeName: \"m2\" volumeId: 77"));
        // With -full true the request is a full mirror, and with no source snapshot the source
        // snapshot is deleted afterwards.
        Assert.assertTrue(starts.get(1), starts.get(1).endsWith("clusterName: \"" + CLUSTER
                + "\" rollForwardPostMirror: true deleteSrcSnapshot: true isFullMirror: true }"));
        // For start, the permission check asks for restore permission.
        Assert.assertTrue(sent(PERM, from).get(0), sent(PERM, from).get(0).endsWith("canRestore: true }"));
    }

    @Test
    public void startRefusesWhatItCannotStart() throws Exception {
        int from = standIn.requests().size();
        // -force without -sourcesnapshot, and a source snapshot with more than one volume, are
        // both refused.
        Assert.assertEquals("force option is valid with sourcesnapshot only",
                onlyError(run("volume", "mirror", "start", "-name", "m1", "-force", "true")).getErrorDescription());
        Assert.assertEquals("sourcesnapshot can be provided for single volume only", onlyError(
                run("volume", "mirror", "start", "-name", "m1,m2", "-sourcesnapshot", "s1")).getErrorDescription());
        // No request at all, so these checks come before any lookup.
        Assert.assertTrue(standIn.requests().size() == from);
        // A mirror already in the started state is refused with the in-progress reason.
        mirror("STATE_MIRROR_STARTED", "");
        Assert.assertEquals("Start mirror operation for 'm1' failed : Mirroring already in progress",
                onlyError(run("volume", "mirror", "start", "-name", "m1")).getErrorDescription());
        // A volume with no mirror flag is refused as not a mirror.
        answer(CLDB, LOOKUP, "status: 0 volInfo { volumeId: 5 volProperties { volumeName: \"v1\" } }");
        Assert.assertEquals("Start mirror operation for 'v1' failed : not a mirror volume",
                onlyError(run("volume", "mirror", "start", "-name", "v1")).getErrorDescription());
        Assert.assertTrue(sent(START, from).isEmpty());
    }

    @Test
    public void startFromASourceSnapshotNoOlderThanTheLastOne() throws Exception {
        // The last resync used a snapshot created at 1600000000000 ms, which is older than the
        // snapshot supplied below.
        mirror("STATE_MIRROR_COMPLETE", "dataSrcSnapCreateTimeMillis: 1600000000000");
        // The snapshot lookup reply gives the creation time that is compared with the last resync.
        answer(CLDB, SNAPSHOT, "status: 0 snapshotInfo { snapshotId: 256 rootContainerId: 2050 dataSrcSnapCreateTimeMillis: 1700000000000 }");
        answer(CLDB, START, "status: 0");
        int from = standIn.requests().size();
        run("volume", "mirror", "start", "-name", "m1", "-sourcesnapshot", "snap1");
        // The snapshot is looked up on the source volume named in the mirror info.
        Assert.assertTrue(sent(SNAPSHOT, from).get(0).contains("SnapshotLookupRequest { rwVolumeName: \"src1\" snapshotName: \"snap1\""));
        // The snapshot's details are copied into the start request, and a user-chosen snapshot is
        // not deleted afterwards.
        Assert.assertTrue(lastRequest(), lastRequest().contains("userDefinedSrcSnapshotInfo { snapshotName: \"snap1\" snapshotId: 256"
                + " rootContainerId: 2050 dataSrcSnapCreateTimeMillis: 1700000000000 } rollForwardPostMirror: true deleteSrcSnapshot: false"));
        // Now the last resync at 1800000000000 ms is newer than the snapshot's 1700000000000, so
        // start must refuse.
        mirror("STATE_MIRROR_COMPLETE", "dataSrcSnapCreateTimeMillis: 1800000000000");
        from = standIn.requests().size();
        OutputError e = onlyError(run("volume", "mirror", "start", "-name", "m1", "-sourcesnapshot", "snap1"));
        Assert.assertEquals("SourceSnapshot: snapshot provided is older than previously resynced snapshot", e.getErrorDescription());
        // A refused start sends no start request.
        Assert.assertTrue(sent(START, from).isEmpty());
        // -force true skips the age check, so exactly one start is sent.
        run("volume", "mirror", "start", "-name", "m1", "-sourcesnapshot", "snap1", "-force", "true");
        Assert.assertEquals(1, sent(START, from).size());
    }

    @Test
    public void stopStopsRunningMirrors() throws Exception {
        mirror("STATE_MIRROR_STARTED", "");
        answer(CLDB, STOP, "status: 0");
        // A mirror in the started state is stopped, and its name and id from the lookup go into
        // the stop request.
        CommandOutput out = run("volume", "mirror", "stop", "-name", "m1");
        Assert.assertEquals(Collections.singletonList("Stopped mirror operation for 'm1' "), out.getOutput().getMessages());
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + STOP
                + " MirrorStopRequest { volumeName: \"m1\" volumeId: 77 srcCreds {"));
        // Status 114 becomes an error with the system text for that status.
        answer(CLDB, STOP, "status: 114");
        Assert.assertEquals("Stop mirror operation for 'm1' failed : Operation already in progress",
                onlyError(run("volume", "mirror", "stop", "-name", "m1")).getErrorDescription());
        // Without -name the command fails on its parameters.
        Assert.assertEquals("Required parameter missing: name", onlyError(run("volume", "mirror", "stop")).getErrorDescription());
    }

    @Test
    public void stopCountsTheStoppedVolumesPastTwenty() throws Exception {
        // Every name gets a complete mirror, so there is nothing to stop and no stop request is
        // sent.
        mirror("STATE_MIRROR_COMPLETE", "");
        StringBuilder names = new StringBuilder("m0");
        // Adds m1 through m20 to m0, which makes 21 names.
        for (int i = 1; i < 21; i++) {
            names.append(",m").append(i);
        }
        int from = standIn.requests().size();
        CommandOutput out = run("volume", "mirror", "stop", "-name", names.toString());
        // With more than twenty volumes the message gives a count instead of listing the names.
        Assert.assertEquals(Collections.singletonList("Stopped mirror operation for 21 volumes."), out.getOutput().getMessages());
        Assert.assertTrue(sent(STOP, from).isEmpty());
    }

    @Test
    public void statusShowsTheResyncingContainers() throws Exception {
        mirror("STATE_MIRROR_STARTED", "");
        // One container is resyncing: source 3001 into destination 2049, at 40 percent.
        answer(CLDB, STATUS, "status: 0 mirrorState: \"Running\" totalResyncInProgressCids: 1"
                + " resyncInProgressCids { sourceCid: 3001 destCid: 2049 percentProgress: 40 }");
        // Every container lookup gets this reply, so both container ids show master 2049, with its
        // host integer printed as the dotted address.
        answer(CLDB, DUMP, "status: 0 containerInfo { containerId: 2049 mServer { ips { host: 167772161 port: 5660 } } }");
        int from = standIn.requests().size();
        String json = run("volume", "mirror", "status", "-name", "m1").getOutput().getOutputNodes().get(0).toJSONString();
        Assert.assertTrue(json, json.startsWith("{\"SourceVolumeName\":\"src1\",\"SourceClusterName\":\"" + CLUSTER
                + "\",\"MirrorState\":\"Running\",\"TotalResyncInProgressCids\":1,\"ResyncInProgressCids\":{\"ErrorCode\":0,\"Progress\":40,"));
        Assert.assertTrue(json, json.endsWith("\"DestinationCid\":\"2049 master:10.0.0.1:5660 servers:\","
                + "\"SourceSnapCid\":\"2049 master:10.0.0.1:5660 servers:\"}}"));
        // The status request names the mirror volume and the source cluster.
        Assert.assertTrue(sent(STATUS, from).get(0), sent(STATUS, from).get(0).contains("VolumeMirrorStatusRequest { volName: \"m1\" clusterName: \""
                + CLUSTER + "\""));
        // Verbose output looks up containers, starting with the source container 3001.
        Assert.assertTrue(sent(DUMP, from).get(0).contains("DumpInfoRequest { dumpOp: CONTAINER_DUMP_OP containerId: 3001"));
        from = standIn.requests().size();
        // With verbose off, the containers show as plain numbers, and the start and limit pass
        // straight into the request.
        json = run("volume", "mirror", "status", "-name", "m1", "-verbose", "false", "-start", "3", "-limit", "5")
                .getOutput().getOutputNodes().get(0).toJSONString();
        Assert.assertTrue(json, json.endsWith("\"DestinationCid\":2049,\"SourceSnapCid\":3001}}"));
        Assert.assertTrue(sent(STATUS, from).get(0).endsWith("start: 3 limit: 5 }"));
        // No container lookups happen when verbose is off.
        Assert.assertTrue(sent(DUMP, from).isEmpty());
    }

    @Test
    public void statusRefusesBadRangesAndFinishedJobs() throws Exception {
        int from = standIn.requests().size();
        // A start below 1 and a limit of 0 are refused before any request.
        Assert.assertEquals("parameter 'start' position can not be less then 1, value provided:0",
                onlyError(run("volume", "mirror", "status", "-name", "m1", "-start", "0")).getErrorDescription());
        Assert.assertEquals("parameter 'limit' value can not be 0",
                onlyError(run("volume", "mirror", "status", "-name", "m1", "-limit", "0")).getErrorDescription());
        Assert.assertEquals(from, standIn.requests().size());
        // A complete mirror has no running job, so status is refused.
        mirror("STATE_MIRROR_COMPLETE", "");
        Assert.assertEquals("No mirror jobs are in progress for volume m1",
                onlyError(run("volume", "mirror", "status", "-name", "m1")).getErrorDescription());
        // In a failed mirror, the error code chooses the explanation in the message.
        mirror("STATE_MIRROR_FAILED", "errorCode: 10019");
        Assert.assertEquals("Mirror job was failed for volume m1, as snapshot restore operation is in progress for source volume",
                onlyError(run("volume", "mirror", "status", "-name", "m1")).getErrorDescription());
        // Neither state reached the status request.
        Assert.assertTrue(sent(STATUS, from).isEmpty());
    }

    @Test(timeout = 60000)
    public void pushMirrorsEachLocalMirrorAndWaitsForIt() throws Exception {
        // The source volume src1 has id 12. Its mirrorInfo carries mirrorId 1.
        answer(CLDB, LOOKUP, "status: 0 volInfo { volumeId: 12 volProperties { volumeName: \"src1\" volumeId: 12"
                + " mirrorInfo { mirrorStatus: STATE_MIRROR_COMPLETE mirrorId: 1 } } }");
        // The listing returns m1 as the local mirror of src1.
        answer(CLDB, LIST, "status: 0 volumes { volumeId: 77 volProperties { volumeName: \"m1\" volumeId: 77 } }");
        answer(CLDB, START, "status: 0");
        int from = standIn.requests().size();
        // Once a start goes out, this thread makes listing fail and makes m1 report mirrorId 2, so
        // push sees the mirror finish and returns. The test timeout guards the waiting.
        Thread mirrored = new Thread(() -> {
            try {
                while (sent(START, from).isEmpty()) {
                    Thread.sleep(50);
                }
                answer(CLDB, LIST, "status: 2");
                answer(CLDB, LOOKUP, "status: 0 volInfo { volumeId: 77 volProperties { volumeName: \"m1\" volumeId: 77"
                        + " mirrorInfo { mirrorStatus: STATE_MIRROR_COMPLETE mirrorId: 2 } } }");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        mirrored.start();
        // push blocks until its mirrors finish, which is why the replies change on another thread.
        CommandOutput out = run("volume", "mirror", "push", "-name", "src1", "-verbose", "false");
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        Assert.assertEquals("Successfully completed mirror push to all local mirrors of volume src1",
                out.getOutput().getOutputNodes().get(0).getName());
        // For push, the permission check asks for mirror permission.
        Assert.assertTrue(sent(PERM, from).get(0), sent(PERM, from).get(0).endsWith("canMirror: true }"));
        List<String> lists = sent(LIST, from);
        // The first listing filters on the source id 12 to find its mirrors. A later one filters
        // on the mirror's id 77.
        Assert.assertTrue(lists.get(0), lists.get(0).contains("fieldVal { valSignedInteger32: 12 }"));
        Assert.assertTrue(lists.get(1), lists.get(1).contains("fieldVal { valSignedInteger32: 77 }"));
        Assert.assertTrue(sent(START, from).get(0).contains("volumeName: \"m1\" volumeId: 77"));
    }

    @Test
    public void pushStopsAtAFailedMirrorOrAMissingVolume() throws Exception {
        // A failed state on the source volume makes push fail with code 5, and no start is sent.
        answer(CLDB, LOOKUP, "status: 0 volInfo { volumeId: 12 volProperties { volumeName: \"src1\" volumeId: 12"
                + " mirrorInfo { mirrorStatus: STATE_MIRROR_FAILED } } }");
        answer(CLDB, LIST, "status: 0 volumes { volumeId: 77 volProperties { volumeName: \"m1\" volumeId: 77 } }");
        int from = standIn.requests().size();
        OutputError e = onlyError(run("volume", "mirror", "push", "-name", "src1"));
        Assert.assertEquals(5, e.getErrorCode());
        Assert.assertEquals("Failed to push to mirrors for volumesrc1", e.getErrorDescription());
        Assert.assertTrue(sent(START, from).isEmpty());
        // A failed lookup makes push report that the volume doesn't exist.
        answer(CLDB, LOOKUP, "status: 2");
        Assert.assertEquals("volume nov doesn't exist", onlyError(run("volume", "mirror", "push", "-name", "nov")).getErrorDescription());
    }
}
