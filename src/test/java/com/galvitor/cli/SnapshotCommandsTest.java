package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Fileserver.FSProg;
import com.galvitor.fs.proto.PolicyServerProto.SecurityPolicyProc;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/** volume snapshot create, remove, restore, restorestatus, preserve, list, updatesize and info against the server stand-in. */
public class SnapshotCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int FS = MapRProgramId.FileServerProgramId.getNumber();
    /**
     * The shared snapshot record: s1, id 256, of volume v1 (id 12) mounted at /v1 with root
     * container 2049. Both the lookup reply and the list reply use it.
     */
    private static final String SNAPSHOT = "snapshotId: 256 snapshotName: \"s1\" rwVolumeId: 12 rwVolumeName: \"v1\""
            + " mountDir: \"/v1\" createTime: 1700000000000 rootContainerId: 2049 snapshotOwnedSizeMB: 4";

    @Before
    public void aVolumeAndItsFileServer() throws Exception {
        // The volume id 12 and root container 2049 here are the values create copies into its
        // request.
        answer(CLDB, CLDBProg.VolumeLookupProc.getNumber(), "status: 0 volInfo { volProperties { volumeName: \"v1\""
                + " volumeId: 12 } rootContainer { containerId: 2049 mServer { } } }");
        // The read ACE is stored as "u:alice g:staff |", and create's output shows it as "u:alice
        // | g:staff".
        answer(FS, FSProg.GetVolumeAceProc.getNumber(),
                "status: 0 volumeAces { aces { accessType: VOLUME_READ expr: \"u:alice g:staff |\" } }");
        answer(FS, FSProg.GetattrProc.getNumber(), "status: 0 attr { enforcePolicy: true }");
        answer(CLDB, CLDBProg.SnapshotLookupProc.getNumber(), "status: 0 snapshotInfo { " + SNAPSHOT + " }");
    }

    /**
     * Prefix of a recorded CLDB request line: the program and procedure numbers, followed by the
     * request type.
     */
    private static String request(int proc) {
        return "program=" + CLDB + " proc=" + proc + " ";
    }

    @Test
    public void createSnapshotsTheLookedUpVolumeAndShowsIt() throws Exception {
        int create = CLDBProg.SnapshotCreateProc.getNumber();
        answer(CLDB, create, "status: 0");
        int before = standIn.requests().size();
        // -getinfo true makes create show the snapshot afterwards. The first request sent is the
        // volume lookup and the next is the create.
        CommandOutput out = run("volume", "snapshot", "create", "-volume", "v1", "-snapshotname", "s1", "-getinfo", "true");
        Assert.assertTrue(standIn.requests().get(before), standIn.requests().get(before).startsWith(
                request(CLDBProg.VolumeLookupProc.getNumber()) + "VolumeLookupRequest { creds {"));
        Assert.assertTrue(standIn.requests().get(before), standIn.requests().get(before).endsWith("volumeName: \"v1\" }"));
        Assert.assertTrue(standIn.requests().get(before + 1), standIn.requests().get(before + 1).startsWith(request(create)
                + "SnapshotCreateRequest { rwVolumeName: \"v1\" rwVolumeId: 12 rootContainerId: 2049 snapshotName: \"s1\""
                + " mirrorSnapshot: false expiryTime: 0 userName: "));
        String shown = out.getOutput().getOutputNodes().get(0).toJSONString();
        Assert.assertTrue(shown, shown.contains("\"snapshotname\":\"s1\"")
                && shown.contains("\"volumeSnapshotAces\":{\"readAce\":\"u:alice | g:staff\"}"));
    }

    @Test
    public void createChecksNameAndRetainAndNamesFailures() throws Exception {
        int create = CLDBProg.SnapshotCreateProc.getNumber();
        answer(CLDB, create, "status: 0");
        run("volume", "snapshot", "create", "-volume", "v1", "-snapshotname", "s1", "-retain", "2d");
        // Reads the expiry that the command computed from -retain 2d out of the request text.
        long expiry = Long.parseLong(lastRequest().replaceAll(".*expiryTime: (\\d+) .*", "$1"));
        long twoDays = 2L * 24 * 3600 * 1000;
        // Two days is 172,800,000 ms, and the expiry must be within 3,660,000 ms (an hour plus a
        // minute) of now plus that amount.
        Assert.assertTrue(lastRequest(), Math.abs(expiry - System.currentTimeMillis() - twoDays) < 3600 * 1000 + 60000);
        int sent = standIn.requests().size();
        Assert.assertEquals("Snapshot Create: Invalid format for -retain flag.", onlyError(run("volume", "snapshot", "create",
                "-volume", "v1", "-snapshotname", "s1", "-retain", "2D")).getErrorDescription());
        // A snapshot name containing a space fails with code 22.
        OutputError e = onlyError(run("volume", "snapshot", "create", "-volume", "v1", "-snapshotname", "s 1"));
        Assert.assertEquals(22, e.getErrorCode());
        Assert.assertEquals(sent + 2, standIn.requests().size()); // the two volume lookups only
        // Status 115 from CLDB maps to the mirroring message below.
        answer(CLDB, create, "status: 115");
        e = onlyError(run("volume", "snapshot", "create", "-volume", "v1", "-snapshotname", "s1"));
        Assert.assertEquals("Snapshot Create: Operation failed, snapshot can't be created or removed when mirroring is"
                + " in progress for the volume", e.getErrorDescription());
    }

    @Test
    public void removeByIdsStopsAtTheFirstBadOne() throws Exception {
        int remove = CLDBProg.SnapshotRemoveProc.getNumber();
        answer(CLDB, remove, "status: 0");
        int before = standIn.requests().size();
        // IDs are handled in order: 256 is removed, then parsing stops at x, so 258 is never sent
        // and exactly one request appears.
        OutputError e = onlyError(run("volume", "snapshot", "remove", "-snapshots", "256,x,258"));
        Assert.assertEquals("Error parsing snapshot IDs", e.getErrorDescription());
        Assert.assertEquals(before + 1, standIn.requests().size());
        Assert.assertTrue(lastRequest(), lastRequest().startsWith(request(remove) + "SnapshotRemoveRequest { snapshotId: 256 creds {"));
        // Removing by volume and name puts removeNow true first in the request.
        run("volume", "snapshot", "remove", "-volume", "v1", "-snapshotname", "s1");
        Assert.assertTrue(lastRequest(), lastRequest().startsWith(request(remove)
                + "SnapshotRemoveRequest { removeNow: true rwVolumeName: \"v1\" snapshotName: \"s1\""));
        Assert.assertTrue(onlyError(run("volume", "snapshot", "remove", "-volume", "v1")).getErrorDescription()
                .startsWith("Please specify both snapshot name and volume name, or just snapshot id."));
    }

    @Test
    public void restoreQueuesAndRestorestatusShowsProgress() throws Exception {
        int restore = CLDBProg.SnapshotRestoreProc.getNumber();
        // needsGfsck true adds the gfsck reminder to the queued message. Status 16 below becomes
        // an error naming the volume, the snapshot and the code.
        answer(CLDB, restore, "status: 0 needsGfsck: true");
        CommandOutput out = run("volume", "snapshot", "restore", "-volume", "v1", "-snapshotname", "s1");
        Assert.assertTrue(lastRequest(), lastRequest().startsWith(request(restore)
                + "SnapshotRestoreRequest { rwVolumeName: \"v1\" snapshotName: \"s1\" forceRestore: false creds {"));
        Assert.assertEquals("Snapshot Restore queued for volume v1, snapshot name s1, Run gfsck after completion",
                out.getOutput().getMessages().get(0));
        answer(CLDB, restore, "status: 16");
        Assert.assertEquals("Snapshot Restore for volume v1, snapshot name s1 failed with error 16",
                onlyError(run("volume", "snapshot", "restore", "-volume", "v1", "-snapshotname", "s1")).getErrorDescription());

        int status = CLDBProg.SnapshotRestoreStatusProc.getNumber();
        // Progress is success over total as a whole percent: 2 of 3 gives 66%, so the fraction is
        // cut off rather than rounded to 67.
        answer(CLDB, status, "status: 0 statusInfo { snapshotName: \"s1\" numContainersTotal: 3 numContainersSuccess: 2 }");
        out = run("volume", "snapshot", "restorestatus", "-volume", "v1");
        Assert.assertTrue(lastRequest(), lastRequest().startsWith(request(status) + "SnapshotRestoreStatusRequest { rwVolumeName: \"v1\""));
        Assert.assertEquals("{\"targetsnapshot\":\"s1\",\"progress\":\"66%\"}", out.getOutput().getOutputNodes().get(0).toJSONString());
        // A status with no counts gives 0% and all-zero counts in verbose output, rather than
        // failing on a zero total.
        answer(CLDB, status, "status: 0 statusInfo { snapshotName: \"s1\" }");
        out = run("volume", "snapshot", "restorestatus", "-volume", "v1", "-verbose", "true");
        Assert.assertEquals("{\"targetsnapshot\":\"s1\",\"progress\":\"0%\",\"numcontainerstotal\":0,\"numcontainersinprogress\":0,"
                + "\"numcontainerssuccess\":0,\"numcontainersinretrywait\":0}", out.getOutput().getOutputNodes().get(0).toJSONString());
        Assert.assertEquals("Required parameter missing: volume",
                onlyError(run("volume", "snapshot", "restorestatus")).getErrorDescription());
    }

    @Test
    public void preserveSendsOneSelectorAndWarnsOfVolumesWithoutPermission() throws Exception {
        int preserve = CLDBProg.SnapshotsPreserveProc.getNumber();
        // Status 9 listing volumes without permission is reported as a warning message, not an
        // error.
        answer(CLDB, preserve, "status: 9 volumesWithoutPerms: \"v2\" volumesWithoutPerms: \"v3\"");
        CommandOutput out = run("volume", "snapshot", "preserve", "-volume", "v1,v2,v3", "-snapshots", "5");
        // Given both -volume and -snapshots, the request begins with one snapshotInfos entry per
        // volume name and none for snapshot 5.
        Assert.assertTrue(lastRequest(), lastRequest().startsWith(request(preserve) + "SnapshotsPreserveRequest { snapshotInfos {"
                + " rwVolumeName: \"v1\" } snapshotInfos { rwVolumeName: \"v2\" } snapshotInfos { rwVolumeName: \"v3\" } creds {"));
        Assert.assertEquals("Warning: Caller does not have permissions for volumes v2, v3", out.getOutput().getMessages().get(0));
        answer(CLDB, preserve, "status: 0");
        // A non-numeric ID is reported once as an error, but the remaining IDs 5 and 7 are still
        // sent.
        out = run("volume", "snapshot", "preserve", "-snapshots", "5,abc,7");
        Assert.assertEquals("SnapshotID is not Integer: abc. Processing the rest", onlyError(out).getErrorDescription());
        Assert.assertTrue(lastRequest(), lastRequest().contains("snapshotInfos { snapshotId: 5 } snapshotInfos { snapshotId: 7 }"));
        int sent = standIn.requests().size();
        // With neither selector given, the command is rejected and no request is sent.
        Assert.assertEquals("Neither of parameters is passed.", onlyError(run("volume", "snapshot", "preserve")).getErrorDescription());
        Assert.assertEquals(sent, standIn.requests().size());
    }

    @Test
    public void preserveWithAFilterThatDoesNotCompileSendsNothing() throws Exception {
        int sent = standIn.requests().size();
        // A filter that names an unknown field fails with code 22 before any request is sent.
        Assert.assertEquals(22, onlyError(run("volume", "snapshot", "preserve", "-filter", "[nosuchfield==1]")).getErrorCode());
        Assert.assertEquals(sent, standIn.requests().size());
    }

    @Test
    public void listAsksForTheVolumesAndShowsTheChosenColumns() throws Exception {
        int list = CLDBProg.SnapshotListProc.getNumber();
        answer(CLDB, list, "status: 0 total: 2 snapshots { " + SNAPSHOT + " deleteInProg: true }"
                + " snapshots { snapshotId: 257 snapshotName: \"s2\" rwVolumeName: \"v1\" }");
        int before = standIn.requests().size();
        // The request asks for the first 100 snapshots, sets ignoreMarkedForDelete false and
        // repeats rwVolumeNames once for each volume given.
        CommandOutput out = run("volume", "snapshot", "list", "-volume", "v1,v2", "-ignoreMarkedForDelete", "false",
                "-columns", "snapshotname,volumename,snapDeleteInProgress");
        String first = standIn.requests().get(before);
        Assert.assertTrue(first, first.startsWith(request(list) + "SnapshotListRequest { limiter { start: 0 limit: 100 } creds {"));
        Assert.assertTrue(first, first.endsWith("ignoreMarkedForDelete: false rwVolumeNames: \"v1\" rwVolumeNames: \"v2\" }"));
        // The keys come out in their own order, volumename before snapshotname, not in the order
        // given to -columns. deleteInProg true shows as "1", and s2, which lacks it, has no such
        // key.
        Assert.assertEquals("{\"volumename\":\"v1\",\"snapshotname\":\"s1\",\"snapDeleteInProgress\":\"1\"}",
                out.getOutput().getOutputNodes().get(0).toJSONString());
        Assert.assertEquals("{\"volumename\":\"v1\",\"snapshotname\":\"s2\"}", out.getOutput().getOutputNodes().get(1).toJSONString());
        // Status 13 maps to Permission denied.
        answer(CLDB, list, "status: 13");
        Assert.assertEquals("Permission denied", onlyError(run("volume", "snapshot", "list")).getErrorDescription());
    }

    @Test
    public void updatesizeSendsIdAndDelay() throws Exception {
        int update = CLDBProg.SnapshotSizeUpdateProc.getNumber();
        // The reply's successMessage is shown as a message; on status 2, the errorMessage becomes
        // the description and the code is 10003.
        answer(CLDB, update, "status: 0 successMessage: \"size update of snapshot 256 scheduled\"");
        CommandOutput out = run("volume", "snapshot", "updatesize", "-id", "256", "-delay", "10", "-cluster", CLUSTER);
        Assert.assertTrue(lastRequest(), lastRequest().startsWith(request(update)
                + "SnapshotSizeUpdateRequest { snapshotId: 256 updateDelay: 10 creds {"));
        Assert.assertEquals("size update of snapshot 256 scheduled", out.getOutput().getMessages().get(0));
        answer(CLDB, update, "status: 2 errorMessage: \"no snapshot 256\"");
        OutputError e = onlyError(run("volume", "snapshot", "updatesize", "-id", "256"));
        Assert.assertEquals(10003, e.getErrorCode());
        Assert.assertEquals("no snapshot 256", e.getErrorDescription());
    }

    @Test
    public void infoLooksUpByIdOrByNames() throws Exception {
        int lookup = CLDBProg.SnapshotLookupProc.getNumber();
        // By id, the command looks up the snapshot and then fetches the attributes of a node in
        // root container 2049; that fetch is the last request.
        CommandOutput out = run("volume", "snapshot", "info", "-snapshotid", "256");
        // This uses contains rather than lastRequest because other requests follow the lookup.
        Assert.assertTrue(standIn.requests().contains(request(lookup) + "SnapshotLookupRequest { creds {"
                + lastRequestCreds() + "} snapshotId: 256 }"));
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + FS + " proc=" + FSProg.GetattrProc.getNumber()
                + " GetattrRequest { node { cid: 2049 cinum: 23 uniq: 2 }"));
        String shown = out.getOutput().getOutputNodes().get(0).toJSONString();
        // IDs are shown as strings, and the owner name comes first.
        Assert.assertTrue(shown, shown.startsWith("{\"ownername\":") && shown.contains("\"volumeid\":\"12\",\"volumename\":\"v1\","
                + "\"volumepath\":\"/v1\",\"snapshotid\":\"256\",\"snapshotname\":\"s1\""));
        // By volume and snapshot name, the lookup carries both names instead of an id.
        run("volume", "snapshot", "info", "-volume", "v1", "-snapshotname", "s1");
        Assert.assertTrue(standIn.requests().contains(request(lookup)
                + "SnapshotLookupRequest { rwVolumeName: \"v1\" snapshotName: \"s1\" creds {" + lastRequestCreds() + "} }"));
        Assert.assertTrue(onlyError(run("volume", "snapshot", "info", "-volume", "v1")).getErrorDescription()
                .startsWith("Please specify both snapshot name and volume name or snapshot id."));
    }

    @Test
    public void infoNamesTheSecurityPoliciesOfTheRootsCompositePolicy() throws Exception {
        int policy = MapRProgramId.PolicyServerProgramId.getNumber();
        int lookup = SecurityPolicyProc.LookupSecurityPolicyProc.getNumber();
        // Overrides the root attribute reply so it names composite policy 3. The command then asks
        // the policy server for that composite's policy ids and looks up policy 7.
        answer(FS, FSProg.GetattrProc.getNumber(), "status: 0 attr { enforcePolicy: true compositePolicyId: 3 }");
        answer(policy, SecurityPolicyProc.GetCompositePolicyIdListProc.getNumber(),
                "status: 0 compositePolicyInfo { policyIds: 7 }");
        answer(policy, lookup, "status: 0 properties { policyName: \"pii\" policyId: 7 }");
        CommandOutput out = run("volume", "snapshot", "info", "-snapshotid", "256");
        Assert.assertEquals("program=" + policy + " proc=" + lookup + " LookupSecurityPolicyRequest { creds {"
                + lastRequestCreds() + "} policyIds: 7 }", lastRequest());
        String shown = out.getOutput().getOutputNodes().get(0).toJSONString();
        // enforcePolicy true shows as PoliciesOnly, and the names of the looked-up policies form
        // the securitypolicy array.
        Assert.assertTrue(shown, shown.endsWith("\"enforcementMode\":\"PoliciesOnly\",\"securitypolicy\":[\"pii\"]}"));
        // When the policy lookup fails with status 2, the output leaves out securitypolicy but
        // still shows the enforcement mode.
        answer(policy, lookup, "status: 2");
        shown = run("volume", "snapshot", "info", "-snapshotid", "256").getOutput().getOutputNodes().get(0).toJSONString();
        Assert.assertTrue(shown, shown.endsWith("\"enforcementMode\":\"PoliciesOnly\"}"));
    }

    /** The text inside "creds { ... }" of the last request. */
    private static String lastRequestCreds() {
        // The greedy .* before creds selects the last creds block, and [^}]* stops at that block's
        // first closing brace. With no match, the whole request comes back unchanged.
        return lastRequest().replaceAll(".*creds \\{([^}]*)\\}.*", "$1");
    }
}
