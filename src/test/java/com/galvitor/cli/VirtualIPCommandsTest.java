package com.galvitor.cli;

import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** The virtualip commands against the server stand-in. */
public class VirtualIPCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int ADD = CLDBProg.AddVirtualIpProc.getNumber();
    private static final int REMOVE = CLDBProg.RemoveVirtualIpProc.getNumber();
    private static final int MOVE = CLDBProg.MoveVirtualIpProc.getNumber();
    private static final int MODIFY = CLDBProg.ModifyVirtualIpProc.getNumber();
    private static final int LIST = CLDBProg.ListVirtualIpProc.getNumber();
    // 10.0.0.5, 10.0.0.9, 10.0.0.10, 255.255.255.0, 10.0.0.1
    private static final long V5 = 0x0A000005L, V9 = 0x0A000009L, V10 = 0x0A00000AL;
    private static final long MASK = 0xFFFFFF00L, GW = 0x0A000001L;
    private static final String VIP = "vIpInfos { vIpStart: " + V5 + " vIpEnd: " + V9 + " netmask: " + MASK
            + " vIpInfo { ip: " + V5 + " } assignedDev { hostname: \"n1\" ip: " + V10
            + " macaddress: \"aa:bb:cc:dd:ee:01\" } devInfo { hostname: \"n1\" ip: " + V10
            + " macaddress: \"aa:bb:cc:dd:ee:01\" } devInfo { hostname: \"n2\" macaddress: \"aa:bb:cc:dd:ee:02\" }"
            + " preferredDevInfo { hostname: \"n1\" ip: " + V10 + " macaddress: \"aa:bb:cc:dd:ee:01\" }"
            + " serviceType: NFS_V4 state: \"INACTIVE\" }";

    /**
     * Keeps the request text from " creds {" on, so checks can ignore the program, procedure and
     * request name; indexOf gives -1 when that text is missing, which makes substring throw.
     */
    private static String body(String line) {
        return line.substring(line.indexOf(" creds {"));
    }

    /**
     * Turns a row into name=value strings in child order; a null value prints as "null".
     */
    private static List<String> row(OutputNode row) {
        List<String> cells = new ArrayList<>();
        for (OutputNode c : row.getChildren()) {
            cells.add(c.getName() + "=" + c.getValue());
        }
        return cells;
    }

    @Test
    public void addSendsTheRangeMasksAndMacs() throws Exception {
        answer(CLDB, ADD, "status: 0 preferredDevSupported: true");
        // -macs takes a space-separated list in one argument and more MACs as further arguments;
        // the upper-case "AA" is sent in lower case.
        CommandOutput out = run("virtualip", "add", "-virtualip", "10.0.0.5", "-virtualipend", "10.0.0.9",
                "-netmask", "255.255.255.0", "-gateway", "10.0.0.1", "-macs", "AA:bb:cc:dd:ee:01 aa:bb:cc:dd:ee:02",
                "aa:bb:cc:dd:ee:03", "-preferredmac", "aa:bb:cc:dd:ee:01", "-service", "nfs4");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        // The reply sets preferredDevSupported, so the command shows no message.
        Assert.assertTrue(out.getOutput().getMessages().isEmpty());
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + ADD + " AddVirtualIpRequest"));
        // The netmask and gateway are sent both in the range config and in its vIpInfo.
        Assert.assertTrue(lastRequest(), body(lastRequest()).endsWith("} vIpConfig { vIpStart: " + V5 + " vIpEnd: " + V9
                + " netmask: " + MASK + " gateway: " + GW + " vIpInfo { netmask: " + MASK + " gateway: " + GW + " }"
                + " devInfo { macaddress: \"aa:bb:cc:dd:ee:01\" } devInfo { macaddress: \"aa:bb:cc:dd:ee:02\" }"
                + " devInfo { macaddress: \"aa:bb:cc:dd:ee:03\" } preferredDevInfo { macaddress: \"aa:bb:cc:dd:ee:01\" }"
                + " serviceType: NFS_V4 } }"));
    }

    @Test
    public void addExplainsTheServersRefusals() throws Exception {
        answer(CLDB, ADD, "status: 17");
        // With the same start and end, status 17 names the single IP; with a real range, the
        // message names the range instead.
        Assert.assertEquals("Virtual IP 10.0.0.5 is already added to the cluster. Please specify a different IP address.",
                onlyError(run("virtualip", "add", "-virtualip", "10.0.0.5", "-virtualipend", "10.0.0.5",
                        "-netmask", "255.255.255.0")).getErrorDescription());
        Assert.assertEquals("One or more Virtual IPs in the range 10.0.0.5 to 10.0.0.9 are already added to the cluster."
                + "  Please specify a different IP address range.", onlyError(run("virtualip", "add", "-virtualip",
                "10.0.0.5", "-virtualipend", "10.0.0.9", "-netmask", "255.255.255.0")).getErrorDescription());
        answer(CLDB, ADD, "status: 34");
        OutputError e = onlyError(run("virtualip", "add", "-virtualip", "10.0.0.5", "-netmask", "255.255.255.0"));
        Assert.assertEquals(34, e.getErrorCode());
        // Status 34 keeps its code and gets a message about the 256-address limit.
        Assert.assertEquals("Virtual IP addition range cannot exceed 256 addresses", e.getErrorDescription());
        answer(CLDB, ADD, "status: 0");
        CommandOutput out = run("virtualip", "add", "-virtualip", "10.0.0.5", "-netmask", "255.255.255.0",
                "-preferredmac", "aa:bb:cc:dd:ee:01");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        // A reply without preferredDevSupported still succeeds, but the command warns that the
        // preferred MAC could not be set.
        Assert.assertTrue(out.getOutput().getMessages().get(0).startsWith("Successfully added VIPs but could not set"));
    }

    @Test
    public void addAndEditCheckTheirInputBeforeSending() throws Exception {
        int before = standIn.requests().size();
        // Among the cases are a non-contiguous and an all-zero netmask, two preferred MACs, MACs
        // with dashes or no separators, a range end below its start, and several -service choices.
        String[][] bad = {
            {"add", "-netmask", "255.0.255.0"},
            {"add", "-netmask", "0.0.0.0"},
            {"add", "-netmask", "255.255.255.0", "-service", "nfs4"},
            {"add", "-netmask", "255.255.255.0", "-macs", "aa:bb:cc:dd:ee:01", "-service", "smb"},
            {"add", "-netmask", "255.255.255.0", "-preferredmac", "aa:bb:cc:dd:ee:01", "aa:bb:cc:dd:ee:02"},
            {"add", "-netmask", "255.255.255.0", "-preferredmac", "aa-bb-cc-dd-ee-01"},
            {"add", "-netmask", "255.255.255.0", "-virtualipend", "10.0.0.4"},
            {"edit", "-netmask", "255.255.255.0", "-preferredmac", "aabbccddeeff"},
            {"edit", "-netmask", "255.255.255.0", "-service", "nfs3"},
        };
        for (String[] args : bad) {
            List<String> line = new ArrayList<>(List.of("virtualip", args[0], "-virtualip", "10.0.0.5"));
            line.addAll(List.of(args).subList(1, args.length));
            Assert.assertEquals(String.join(" ", line), 22, onlyError(run(line.toArray(new String[0]))).getErrorCode());
        }
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void editSendsAModifyRequest() throws Exception {
        answer(CLDB, MODIFY, "status: 0");
        // An empty -preferredmac is sent as an empty macaddress, and "s3" becomes the service S3.
        CommandOutput out = run("virtualip", "edit", "-virtualip", "10.0.0.5", "-netmask", "255.255.255.0",
                "-preferredmac", "", "-service", "s3");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        Assert.assertTrue(out.getOutput().getMessages().get(0).startsWith("Successfully edited VIPs but could not update"));
        // Edit reuses the AddVirtualIpRequest message on the modify procedure and marks it with
        // modify: true; without -virtualipend the range ends at its start.
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + MODIFY + " AddVirtualIpRequest"));
        Assert.assertTrue(lastRequest(), body(lastRequest()).endsWith("} vIpConfig { vIpStart: " + V5 + " vIpEnd: " + V5
                + " netmask: " + MASK + " vIpInfo { netmask: " + MASK + " } preferredDevInfo { macaddress: \"\" }"
                + " serviceType: S3 } modify: true }"));
    }

    @Test
    public void moveSendsTheTargetMacAndRefusesABadOne() throws Exception {
        answer(CLDB, MOVE, "status: 22 errMsg: \"unknown mac\"");
        // The target MAC is sent in lower case; with no -service given, NFS_V3 is sent.
        OutputError e = onlyError(run("virtualip", "move", "-virtualip", "10.0.0.5", "-virtualipend", "10.0.0.9",
                "-tomac", "AA:BB:CC:DD:EE:02"));
        Assert.assertEquals("unknown mac", e.getErrorDescription());
        Assert.assertTrue(lastRequest(), body(lastRequest()).endsWith("} vIpStart: " + V5 + " vIpEnd: " + V9
                + " preferredDevInfo { macaddress: \"aa:bb:cc:dd:ee:02\" } serviceType: NFS_V3 }"));
        int before = standIn.requests().size();
        // A MAC with no separators is refused with code 22 before sending.
        Assert.assertEquals(22, onlyError(run("virtualip", "move", "-virtualip", "10.0.0.5", "-tomac",
                "aabbccddee02")).getErrorCode());
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void removeSendsTheRangeAndRefusesAReversedOne() throws Exception {
        answer(CLDB, REMOVE, "status: 0");
        Assert.assertTrue(run("virtualip", "remove", "-virtualip", "10.0.0.5", "-virtualipend", "10.0.0.9")
                .getOutput().getOutputErrors().isEmpty());
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + REMOVE));
        Assert.assertTrue(lastRequest(), body(lastRequest()).endsWith("} vIpStart: " + V5 + " vIpEnd: " + V9 + " }"));
        int before = standIn.requests().size();
        // A range whose end is below its start is refused locally.
        Assert.assertEquals("RangeEnd must be greater than the beginning of the range.", onlyError(run("virtualip",
                "remove", "-virtualip", "10.0.0.9", "-virtualipend", "10.0.0.5")).getErrorDescription());
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void listShowsAssignments() throws Exception {
        answer(CLDB, LIST, VIP + " total: 1");
        int before = standIn.requests().size();
        CommandOutput out = run("virtualip", "list");
        String first = standIn.requests().get(before);
        // A plain list asks for Assignments, starting at 0 with a limit of 50.
        Assert.assertTrue(first, body(first).endsWith("} limiter { start: 0 limit: 50 } listType: Assignments }"));
        Assert.assertEquals(1, out.getOutput().getOutputNodes().size());
        // The row shows addresses in dotted form, and AssignableTo joins the devInfo MACs with ",
        // ".
        Assert.assertEquals(List.of("vip=10.0.0.5", "hn=n1", "ip=10.0.0.10", "mac=aa:bb:cc:dd:ee:01", "nm=255.255.255.0",
                "AssignableTo=aa:bb:cc:dd:ee:01, aa:bb:cc:dd:ee:02", "PreferredMac=aa:bb:cc:dd:ee:01",
                "Preferredip=10.0.0.10", "Preferredhn=n1", "service=NFS_V4"),
                row(out.getOutput().getOutputNodes().get(0)));
    }

    @Test
    public void listCountsDevicesForMacsAndShowsOneRowEach() throws Exception {
        answer(CLDB, LIST, VIP);
        int before = standIn.requests().size();
        // A list with -macs uses the Macs list type, and the filter is passed on to the server.
        CommandOutput out = run("virtualip", "list", "-macs", "1", "-limit", "4", "-filter", "[mac==aa*]");
        List<String> requests = standIn.requests().subList(before, standIn.requests().size());
        Assert.assertEquals(2, requests.size());
        Assert.assertTrue(requests.get(0), requests.get(0).contains("limiter { start: 0 limit: 4 } listType: Macs filter {"));
        // The reply has no total and its entry holds two devices, so the next request starts at 2
        // and asks for the 2 left of the limit of 4.
        Assert.assertTrue(requests.get(1), requests.get(1).contains("limiter { start: 2 limit: 2 } listType: Macs filter {"));
        Assert.assertEquals(2, out.getOutput().getOutputNodes().size());
        // n2 has no IP in the reply, so its row shows 0.0.0.0.
        Assert.assertEquals(List.of("h=4", "service=NFS_V4", "hn=n2", "ip=0.0.0.0", "mac=aa:bb:cc:dd:ee:02"),
                row(out.getOutput().getOutputNodes().get(1)));

        out = run("virtualip", "list", "-range", "1", "-nfsmacs", "1", "-limit", "1");
        // -range picks the RangeConfigured list type.
        Assert.assertTrue(lastRequest(), lastRequest().contains("listType: RangeConfigured"));
        OutputNode range = out.getOutput().getOutputNodes().get(0);
        Assert.assertEquals(List.of("vip=10.0.0.5", "vipe=10.0.0.9", "nm=255.255.255.0", "service=NFS_V4",
                "assignables=null"), row(range));
        Assert.assertEquals(1, range.getChildren().get(4).getPeers().size()); // one entry per device
    }

    @Test
    public void listRefusesConflictingTypesAnUnknownSortKeyAndAnUnknownCluster() throws Exception {
        int before = standIn.requests().size();
        try {
            // Passing both -macs and -nfsmacs throws a CLIProcessingException instead of giving an
            // error in the output.
            run("virtualip", "list", "-macs", "1", "-nfsmacs", "1");
            Assert.fail();
        } catch (CLIProcessingException e) {
            Assert.assertEquals("Cannot supply both nfsmacs and macs at the same time", e.getMessage());
        }
        // An unknown sort key and an unknown cluster each give an error, and the count after them
        // shows that none of the three runs sent a request.
        Assert.assertEquals("Invalid sortkey: vipstart", onlyError(run("virtualip", "list", "-sortby", "vipstart"))
                .getErrorDescription());
        Assert.assertEquals(133, onlyError(run("virtualip", "list", "-cluster", "no.such.cluster")).getErrorCode());
        Assert.assertEquals(before, standIn.requests().size());
    }
}
