/*
 * Tests the audit data, cluster and info commands, which all use one CLDB config procedure. The
 * setters send load: false with key/value params, while info sends load: true and reads params
 * back from the reply. answer queues the canned reply, run executes the command, and lastRequest
 * gives the text of what was sent. param builds one params entry in the same text form for replies
 * and expected requests, and settings flattens part of the output tree so a test can compare it as
 * one string.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** The audit commands, which read and write audit settings in the master server's config. */
public class AuditCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int CONFIG = CLDBProg.CLDBConfigProc.getNumber();

    /**
     * Both a queued reply and an expected request suffix are built from this one form, so the key
     * spelling only needs to match in one place.
     */
    private static String param(String key, String value) {
        return "params { keys: \"" + key + "\" values: \"" + value + "\" }";
    }

    /** name → value of the named child's children, e.g. "enabled=true". */
    private static String settings(OutputNode parent, String name) {
        StringBuilder sb = new StringBuilder();
        // Every child whose name matches adds its children in order; with no match the result is
        // the empty string once trimmed.
        for (OutputNode n : parent.getChildren()) {
            if (name.equals(n.getName())) {
                for (OutputNode c : n.getChildren()) {
                    sb.append(c.getName()).append('=').append(c.getValue()).append(' ');
                }
            }
        }
        return sb.toString().trim();
    }

    @Test
    public void dataSendsTheGivenSettingsWithSizeInMB() throws Exception {
        answer(CLDB, CONFIG, "status: 0");
        CommandOutput out = run("audit", "data", "-enabled", "true", "-maxsize", "5", "-retention", "30",
                "-cluster", CLUSTER);
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        // creds sit between the header and the params and are not checked, so the prefix and
        // suffix are tested separately.
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + CONFIG
                + " CLDBConfigRequest { load: false creds {"));
        // -enabled true goes out as "1", and -maxsize 5 goes out as 5120 in the size.mb key, which
        // is 5 × 1024. Retention passes through unchanged.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("params { "
                + param("mapr.audit.data.access", "1") + " " + param("mapr.audit.data.volume.size.mb", "5120")
                + " " + param("mapr.audit.data.retention.days", "30") + " } }"));
    }

    @Test
    public void clusterSendsTheFlagAndShowsTheStatusText() throws Exception {
        answer(CLDB, CONFIG, "status: 1");
        // Status 1 comes back as error code 1, with its errno text after the fixed message;
        // -enabled false is sent as "0".
        OutputError e = onlyError(run("audit", "cluster", "-enabled", "false"));
        Assert.assertEquals(1, e.getErrorCode());
        Assert.assertEquals("Failed to save audit configuration : Operation not permitted", e.getErrorDescription());
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("params { "
                + param("mapr.audit.cluster.mgmt.ops", "0") + " } }"));
    }

    @Test
    public void infoShowsTheStoredSettings() throws Exception {
        answer(CLDB, CONFIG, "status: 0 params { " + param("mapr.audit.data.access", "1") + " "
                + param("mapr.audit.data.volume.size.mb", "1536") + " "
                + param("mapr.audit.data.retention.days", "30") + " "
                + param("mapr.audit.cluster.mgmt.ops", "0") + " }");
        CommandOutput out = run("audit", "info", "-cluster", CLUSTER);
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        // info loads the settings instead of sending any.
        Assert.assertTrue(lastRequest(), lastRequest().contains(" CLDBConfigRequest { load: true creds {"));
        OutputNode node = out.getOutput().getOutputNodes().get(0);
        // size.mb 1536 is shown as maxSizeGB=1: 1536 / 1024 is 1.5, and the fraction is dropped.
        Assert.assertEquals("enabled=true maxSizeGB=1 retentionDays=30", settings(node, "data"));
        Assert.assertEquals("enabled=false", settings(node, "cluster"));
    }

    @Test
    public void infoShowsMissingSettingsAsDashAndFlagsABadSize() throws Exception {
        // A size that is not a number gives code 22, yet the output still lists each setting.
        answer(CLDB, CONFIG, "status: 0 params { " + param("mapr.audit.data.volume.size.mb", "big") + " }");
        CommandOutput out = run("audit", "info");
        Assert.assertEquals(22, onlyError(out).getErrorCode());
        OutputNode node = out.getOutput().getOutputNodes().get(0);
        // The bad size shows as 0, and keys absent from the reply show as "-".
        Assert.assertEquals("enabled=- maxSizeGB=0 retentionDays=-", settings(node, "data"));
        Assert.assertEquals("enabled=-", settings(node, "cluster"));
    }

    @Test
    public void settingNothingOrAnUnknownClusterSendsNothing() throws Exception {
        // Comparing the request count before and after proves that none of these commands reached
        // the server.
        int before = standIn.requests().size();
        // With no setting given, the command fails with code 22; an unknown cluster gives 133.
        Assert.assertEquals(22, onlyError(run("audit", "data")).getErrorCode());
        Assert.assertEquals(22, onlyError(run("audit", "cluster")).getErrorCode());
        Assert.assertEquals(133, onlyError(run("audit", "data", "-enabled", "true", "-cluster", "nosuch"))
                .getErrorCode());
        Assert.assertEquals(133, onlyError(run("audit", "info", "-cluster", "nosuch")).getErrorCode());
        Assert.assertEquals(before, standIn.requests().size());
    }
}
