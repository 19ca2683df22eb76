/*
 * checkcontainerrepl looks the given container ids up at the CLDB and counts each container's
 * aServers entries. If any container in a reply has too few servers, it emits a single output node
 * with the lost-volume message and stops. Otherwise the output is empty. Ids are sent in batches
 * of a hundred, one request per batch.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** checkcontainerrepl against the server stand-in. */
public class CheckContainerReplTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int LOOKUP = CLDBProg.ContainerLookupProc.getNumber();
    /**
     * The only output node's name; the tests compare against it, so its text must match the
     * command's exactly.
     */
    private static final String LOST = "One or more volumes will be lost due to under replication of containers";

    @Test
    public void replicatedContainersGiveAnEmptyOutput() throws Exception {
        // Each containers entry is one container. Two or three servers count as enough, so there
        // are neither nodes nor errors.
        answer(CLDB, LOOKUP, "containers { aServers { } aServers { } }\ncontainers { aServers { } aServers { } aServers { } }");
        CommandOutput out = run("checkcontainerrepl", "-containers", "2049,2050", "-cluster", CLUSTER);
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + LOOKUP
                + " ContainerLookupRequest { creds {"));
        // The ids are sent in the order given, as repeated containerId fields.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("containerId: 2049 containerId: 2050 }"));
        Assert.assertTrue(out.getOutput().getOutputNodes().isEmpty());
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
    }

    @Test
    public void aContainerOnOneServerIsReportedOnce() throws Exception {
        // Three containers with one, zero and two servers still give just one node.
        answer(CLDB, LOOKUP, "containers { aServers { } }\ncontainers { }\ncontainers { aServers { } aServers { } }");
        CommandOutput out = run("checkcontainerrepl", "-containers", "7,8,9");
        Assert.assertEquals(1, out.getOutput().getOutputNodes().size());
        Assert.assertEquals(LOST, out.getOutput().getOutputNodes().get(0).getName());
    }

    @Test
    public void containersGoInBatchesOfAHundredUntilOneIsLost() throws Exception {
        answer(CLDB, LOOKUP, "containers { aServers { } aServers { } }");
        // 250 ids split into batches of 1–100, 101–200 and 201–250, so three requests go out; the
        // same queued reply answers each batch.
        StringBuilder ids = new StringBuilder("1");
        for (int i = 2; i <= 250; i++) {
            ids.append(',').append(i);
        }
        int sent = standIn.requests().size();
        run("checkcontainerrepl", "-containers", ids.toString());
        List<String> reqs = standIn.requests().subList(sent, standIn.requests().size());
        Assert.assertEquals(3, reqs.size());
        // The closing brace of creds just before containerId 101 shows that the second batch
        // starts exactly there.
        Assert.assertTrue(reqs.get(0), reqs.get(0).contains("containerId: 1 containerId: 2 ")
                && reqs.get(0).endsWith("containerId: 100 }"));
        Assert.assertTrue(reqs.get(1), reqs.get(1).contains("} containerId: 101 ") && reqs.get(1).endsWith("containerId: 200 }"));
        Assert.assertTrue(reqs.get(2), reqs.get(2).contains("} containerId: 201 ") && reqs.get(2).endsWith("containerId: 250 }"));

        // With a reply that has a one-server container, the first batch is already lost, so only
        // one request is sent.
        answer(CLDB, LOOKUP, "containers { aServers { } }");
        sent = standIn.requests().size();
        CommandOutput out = run("checkcontainerrepl", "-containers", ids.toString());
        Assert.assertEquals(sent + 1, standIn.requests().size());
        Assert.assertEquals(LOST, out.getOutput().getOutputNodes().get(0).getName());
    }

    @Test
    public void unknownClusterIsRefusedWithoutARequest() throws Exception {
        int sent = standIn.requests().size();
        // An unknown cluster gives code 133 with the name in the message, and nothing is sent.
        List<OutputError> errors = run("checkcontainerrepl", "-containers", "1", "-cluster", "no.such.cluster")
                .getOutput().getOutputErrors();
        Assert.assertEquals(1, errors.size());
        Assert.assertEquals(133, errors.get(0).getErrorCode());
        Assert.assertEquals("Invalid cluster name no.such.cluster", errors.get(0).getErrorDescription());
        Assert.assertEquals(sent, standIn.requests().size());
    }
}
