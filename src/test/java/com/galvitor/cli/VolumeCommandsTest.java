/*
 * Checks that the volume list and info commands build the right list and lookup requests and turn
 * the canned replies into output rows. Each test first registers a reply with answer(), then runs
 * a command through run() or start(), then inspects the recorded request text and the rows, text
 * or errors the command produced. Request counts taken before a command show how many calls it
 * made, including none when it gives up early.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import org.junit.Assert;
import org.junit.Test;

/** volume list and info against the server stand-in. */
public class VolumeCommandsTest extends StandInTestBase {

    /**
     * Program and procedure numbers come from the protobuf enums: answer() keys canned replies on
     * them, and each recorded request text begins with them.
     */
    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int LIST = CLDBProg.VolumeListProc.getNumber();
    private static final int LOOKUP = CLDBProg.VolumeLookupProc.getNumber();

    /**
     * Three volumes: v1 has every size and tier field set, v2 only some sizes, and users none, so
     * users shows the default zeros.
     */
    private static final String VOLUMES = "status: 0 total: 3"
            + " volumes { volProperties { volumeName: \"v1\" volumeId: 777 tierId: 3 isTierOffloadEnable: true } ecTotalUsedMB: 40"
            + " volumeSnapshotsOwnedSizeMB: 20 volQuota { volumeSharedSizeMB: 50 volumeOwnedSizeMB: 300 } }"
            + " volumes { volProperties { volumeName: \"v2\" } volumeSnapshotsOwnedSizeMB: 80"
            + " volQuota { volumeSharedSizeMB: 10 volumeOwnedSizeMB: 5 } }"
            + " volumes { volProperties { volumeName: \"users\" } }";

    /**
     * Renders row i of the command's output nodes as JSON, so an assertion covers the column
     * names, their order and their values at once.
     */
    private static String row(CommandOutput out, int i) {
        return out.getOutput().getOutputNodes().get(i).toJSONString();
    }

    @Test
    public void listSendsColumnsAndFilterAndShowsEachVolume() throws Exception {
        answer(CLDB, LIST, VOLUMES);
        // Counting the requests first lets the assertions pick out this command's own requests,
        // whatever earlier tests recorded.
        int before = standIn.requests().size();
        CommandOutput out = run("volume", "list", "-cluster", CLUSTER, "-filter", "[volumename==v*]",
                "-columns", "volumename,ectotalused,totalused,tierid,tierenable");
        // The first page asks for the five columns (bits 4 to 8) with the filter; a second one
        // starts after the three volumes that came back.
        String first = standIn.requests().get(before);
        Assert.assertTrue(first, first.startsWith("program=" + CLDB + " proc=" + LIST
                + " VolumeListRequest { columns: 496 creds {"));
        Assert.assertTrue(first, first.endsWith("filter { fieldId: 4 fieldOp: EqualTo fieldVal { valString: \"v*\" }"
                + " filterOp: AND } limiter { start: 0 limit: 100 } }"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("limiter { start: 3 limit: 100 } }"));
        // One row per returned volume, with the shown values taken from the reply. For v1: max(20
        // snapshot-owned, 50 shared) + 300 owned = 350, and isTierOffloadEnable true prints as 1.
        Assert.assertEquals(3, out.getOutput().getOutputNodes().size());
        // totalused: the larger of the snapshots' owned and shared size, plus the volume's own.
        Assert.assertEquals("{\"volumename\":\"v1\",\"ectotalused\":40,\"totalused\":350,\"tierid\":3,\"tierenable\":1}",
                row(out, 0));
        // v2 works out as max(80, 10) + 5 = 85, and its unset ectotalused, tierid and tier flag
        // all print as 0.
        Assert.assertEquals("{\"volumename\":\"v2\",\"ectotalused\":0,\"totalused\":85,\"tierid\":0,\"tierenable\":0}",
                row(out, 1));
    }

    @Test
    public void everyColumnByDefaultTerseNamesAndOnlyTheAskedPage() throws Exception {
        answer(CLDB, LIST, VOLUMES);
        int before = standIn.requests().size();
        // An explicit -start and -limit go into the limiter and make the command send exactly one
        // request, with no follow-up page.
        CommandOutput out = run("volume", "list", "-output", "terse", "-start", "1", "-limit", "1");
        Assert.assertEquals(before + 1, standIn.requests().size());
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("limiter { start: 1 limit: 1 } }"));
        Assert.assertEquals(1, out.getOutput().getOutputNodes().size());
        // Terse output swaps each column for its short key. v2 has no volumeId, so id is 0.
        Assert.assertEquals("{\"n\":\"v2\",\"id\":0,\"ectu\":0,\"tu\":85,\"tid\":0,\"te\":0}", row(out, 0));
        // The unknown column nosuch is dropped without an error, leaving only tierid, which is 3
        // for v1.
        out = run("volume", "list", "-columns", "tierid,nosuch");
        Assert.assertEquals("{\"tierid\":3}", row(out, 0));
    }

    @Test
    public void listsByAnUnbracketedIdFilterWithoutHeader() throws Exception {
        answer(CLDB, LIST, VOLUMES);
        // A filter without brackets still becomes a volume-id filter. All three names print
        // because nothing is filtered on the client side, and -noheader leaves only one name per
        // line.
        Assert.assertEquals("v1\nv2\nusers\n",
                start(0, "volume", "list", "-filter", "volumeid==777", "-columns", "volumename", "-noheader"));
        Assert.assertTrue(lastRequest(), lastRequest().contains(
                "filter { fieldId: 24 fieldOp: EqualTo fieldVal { valSignedInteger32: 777 }"));
    }

    @Test
    public void infoShowsTheLookedUpVolumeOrTheLookupsStatus() throws Exception {
        answer(CLDB, LOOKUP, "status: 0 volInfo { volProperties { volumeName: \"v1\" volumeId: 777 } }");
        // info sends a volume lookup by name and prints only the asked-for column.
        Assert.assertEquals("777\n", start(0, "volume", "info", "-name", "v1", "-columns", "volumeid", "-noheader"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("volumeName: \"v1\" }"));
        answer(CLDB, LOOKUP, "status: 2");
        // A nonzero lookup status fails the command, and the status number and its system error
        // text go into the message.
        Assert.assertEquals("ERROR (2) -  Volume lookup failed, No such file or directory\n",
                start(1, "volume", "info", "-name", "gone", "-columns", "volumeid", "-noheader"));
    }

    @Test
    public void failuresAreReportedAndEndTheListing() throws Exception {
        answer(CLDB, LIST, "status: 13");
        int before = standIn.requests().size();
        // Status 13 fails the listing with that code and the matching text.
        OutputError e = onlyError(run("volume", "list"));
        Assert.assertEquals(13, e.getErrorCode());
        Assert.assertEquals("Volume list failed, Permission denied", e.getErrorDescription());
        // Only one request went out, so a failed page stops the listing instead of asking for the
        // next page.
        Assert.assertEquals(before + 1, standIn.requests().size());
        e = onlyError(run("volume", "list", "-cluster", "no.such.cluster"));
        // An unknown cluster is refused with code 133 before any request is sent.
        Assert.assertEquals(133, e.getErrorCode());
        Assert.assertEquals(before + 1, standIn.requests().size());
    }
}
