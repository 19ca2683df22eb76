/*
 * Checks rlimit get and set by queuing CLDB replies, running the command, and comparing the
 * recorded request text and the shown result or error. One test walks the value parser over
 * accepted suffixes and rejected strings, and confirms by the request count that rejected values
 * and unknown resources never reach the server.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import org.junit.Assert;
import org.junit.Test;

/** rlimit get and set against the server stand-in. */
public class RlimitCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int GET = CLDBProg.RLimitGetRequestProc.getNumber();
    private static final int SET = CLDBProg.RLimitSetRequestProc.getNumber();

    @Test
    public void getAsksForTheDiskLimitAndShowsIt() throws Exception {
        // The reply's limit is shown as value and unit joined, '5GB', while
        // clusterSpaceAvailableMB and clusterSpaceProvisionedMB become clusterSize and
        // currentUsage with an MB suffix.
        answer(CLDB, GET, "status: 0 diskUsage { limit { unit: GB value: 5 }"
                + " clusterSpaceAvailableMB: 102400 clusterSpaceProvisionedMB: 2048 }");
        CommandOutput out = run("rlimit", "get", "-resource", "DISK");
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + GET
                + " RLimitRequest { creds {"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("requestType: GET_REQUEST resource: DISK_RESOURCE }"));
        Assert.assertEquals("{\"limit\":\"5GB\",\"clusterSize\":\"102400MB\",\"currentUsage\":\"2048MB\"}",
                out.getOutput().getOutputNodes().get(0).toJSONString());
    }

    @Test
    public void setSendsTheParsedLimit() throws Exception {
        answer(CLDB, SET, "status: 0");
        // Resource names are accepted in lower case: 'disk' goes out as DISK_RESOURCE, and '10TB'
        // as unit TB value 10.
        CommandOutput out = run("rlimit", "set", "-resource", "disk", "-value", "10TB", "-cluster", CLUSTER);
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + SET));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith(
                "requestType: SET_REQUEST resource: DISK_RESOURCE limit { unit: TB value: 10 } }"));
    }

    @Test
    public void valueSuffixesAreReadAndBadValuesNeverSent() throws Exception {
        answer(CLDB, SET, "status: 0");
        // Suffixes are read without regard to case and the trailing B is optional, so '2t' is TB
        // and '3mB' is MB; a bare number such as 512 is in bytes.
        String[][] cases = {{"2t", "unit: TB value: 2"}, {"10kb", "unit: KB value: 10"},
            {"512", "unit: B value: 512"}, {"3mB", "unit: MB value: 3"}, {"7P", "unit: PB value: 7"}};
        for (String[] c : cases) {
            run("rlimit", "set", "-resource", "disk", "-value", c[0]);
            Assert.assertTrue(c[0] + ": " + lastRequest(), lastRequest().endsWith("limit { " + c[1] + " } }"));
        }
        int sent = standIn.requests().size();
        // A suffix alone, an unknown unit, a word and a doubled unit letter are each refused with
        // code 10003.
        for (String bad : new String[] {"B", "10XB", "ten", "5GBB"}) {
            OutputError e = onlyError(run("rlimit", "set", "-resource", "disk", "-value", bad));
            Assert.assertEquals(10003, e.getErrorCode());
            Assert.assertTrue(e.getErrorDescription(), e.getErrorDescription().startsWith("Invalid number for resource disk " + bad));
        }
        // The refusal lists disk as the only valid resource.
        OutputError e = onlyError(run("rlimit", "get", "-resource", "cpu"));
        Assert.assertEquals("rlimit get failed for resource type cpu. Valid resources are disk.", e.getErrorDescription());
        Assert.assertEquals(sent, standIn.requests().size());
    }

    @Test
    public void failuresShowTheServersMessageErrnoTextOrNoConnection() throws Exception {
        // When the reply has an errMsg, it ends the description.
        answer(CLDB, SET, "status: 13 errMsg: \"limit below usage\"");
        Assert.assertEquals("Setting rlimit for resource disk failed with error - limit below usage",
                onlyError(run("rlimit", "set", "-resource", "disk", "-value", "1G")).getErrorDescription());
        // Without an errMsg the status is shown as its errno text: 13 becomes 'Permission denied'.
        answer(CLDB, GET, "status: 13");
        OutputError e = onlyError(run("rlimit", "get", "-resource", "disk"));
        Assert.assertEquals(10003, e.getErrorCode());
        Assert.assertEquals("Obtaining rlimit for resource disk failed with error - Permission denied",
                e.getErrorDescription());
        // An unknown cluster name gives code 10009 rather than a server status.
        e = onlyError(run("rlimit", "get", "-resource", "disk", "-cluster", "no.such.cluster"));
        Assert.assertEquals(10009, e.getErrorCode());
    }
}
