package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.util.List;

import mapr.fs.Nfsmon.NFSMgmtProg;

import org.junit.Assert;
import org.junit.Test;

/** The share template commands against the server stand-in. */
public class ShareTemplateCommandsTest extends StandInTestBase {

    /**
     * These program and procedure numbers script replies, and NFS and EXPORT also build the
     * expected request text.
     */
    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int NFS = MapRProgramId.VirtualIPMonitorProgramId.getNumber();
    private static final int EXPORT = NFSMgmtProg.NFSExportProc.getNumber();

    /**
     * JSON text of output node i, compared whole, so key names, key order and value types are all
     * checked.
     */
    private static String row(CommandOutput out, int i) {
        return out.getOutput().getOutputNodes().get(i).toJSONString();
    }

    @Test
    public void createSendsTheDefaultsAndTheClientsAndShowsTheTemplate() throws Exception {
        // The reply carries only one of the two client specs; the output shows what the reply
        // holds, not what was sent.
        answer(CLDB, CLDBProg.ShareTemplateCreateProc.getNumber(), "status: 0 template { id: 3 name: \"t1\""
                + " accessType: \"RW\" wireSecurityEnabled: true clientSpecs { clients: \"127.0.0.1\" accessType: \"RO\""
                + " squash: \"All_Squash\" } }");
        CommandOutput out = run("share", "template", "create", "-name", "t1",
                "-clientspecs", "127.0.0.1:RO:All_Squash, 127.0.0.0/8 : RW : No_Root_Squash");
        // Only name and clientspecs were given, so accessType RW, wireSecurityEnabled true,
        // secType sys and squash Root_Squash in the request are the command's defaults. The spaces
        // around the second spec's separators are trimmed.
        String req = lastRequest();
        Assert.assertTrue(req, req.contains(" ShareTemplateCreateRequest { template { name: \"t1\" accessType: \"RW\""
                + " wireSecurityEnabled: true secType: \"sys\" squash: \"Root_Squash\""
                + " clientSpecs { clients: \"127.0.0.1\" accessType: \"RO\" squash: \"All_Squash\" }"
                + " clientSpecs { clients: \"127.0.0.0/8\" accessType: \"RW\" squash: \"No_Root_Squash\" }"
                + " volUpdateReq { volProperties { } creds {"));
        // With one client spec, clientspecs.client is a single object; linkedshares is 0 because
        // the reply names no linked shares.
        Assert.assertEquals("{\"templateid\":3,\"templatename\":\"t1\",\"accesstype\":\"RW\","
                + "\"sharetemplatewireSecurity\":true,\"linkedshares\":0,\"clientspecs\":{\"client\":{"
                + "\"clients\":\"127.0.0.1\",\"accesstype\":\"RO\",\"squash\":\"All_Squash\"}}}", row(out, 0));
    }

    @Test
    public void createChecksEachValueBeforeSending() throws Exception {
        int before = standIn.requests().size();
        Assert.assertEquals("krb9 is not valid securityType",
                onlyError(run("share", "template", "create", "-name", "t1", "-sectype", "krb9")).getErrorDescription());
        Assert.assertEquals("rw is not valid accessType",
                onlyError(run("share", "template", "create", "-name", "t1", "-access", "rw")).getErrorDescription());
        Assert.assertEquals("Client specs are empty.",
                onlyError(run("share", "template", "create", "-name", "t1", "-clientspecs", " ")).getErrorDescription());
        Assert.assertEquals("Client entry must be in format host:access:squash -> 127.0.0.1:RO",
                onlyError(run("share", "template", "create", "-name", "t1", "-clientspecs", "127.0.0.1:RO"))
                        .getErrorDescription());
        Assert.assertEquals("Empty client entry", onlyError(run("share", "template", "create", "-name", "t1",
                "-clientspecs", "127.0.0.1:RO:All_Squash,,127.0.0.2:RO:All_Squash")).getErrorDescription());
        Assert.assertEquals("Unsupported squash type: all_squash in entry: *:RO:all_squash", onlyError(run("share",
                "template", "create", "-name", "t1", "-clientspecs", "*:RO:all_squash")).getErrorDescription());
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void removeSendsTheNameAndReportsARefusal() throws Exception {
        // A zero status gives no errors. Status 16 later becomes the error code, and the
        // description joins the status and errMsg.
        answer(CLDB, CLDBProg.ShareTemplateRemoveProc.getNumber(), "status: 0");
        Assert.assertTrue(run("share", "template", "remove", "-name", "t1").getOutput().getOutputErrors().isEmpty());
        Assert.assertTrue(lastRequest(), lastRequest().contains(" ShareTemplateRemoveRequest { name: \"t1\" creds {"));
        answer(CLDB, CLDBProg.ShareTemplateRemoveProc.getNumber(), "status: 16 errMsg: \"t1 is used by 2 shares\"");
        OutputError e = onlyError(run("share", "template", "remove", "-name", "t1"));
        Assert.assertEquals(16, e.getErrorCode());
        Assert.assertEquals("Template remove failed. status: 16, t1 is used by 2 shares", e.getErrorDescription());
    }

    @Test
    public void modifySendsOnlyTheGivenValuesAndUpdatesTheSharesExports() throws Exception {
        // The reply links the template to share s1 and has one export config, which leads to the
        // single NFS request checked below.
        answer(CLDB, CLDBProg.ShareTemplateUpdateProc.getNumber(), "status: 0"
                + " template { name: \"t1\" squash: \"All_Squash\" linkedShares: \"s1\" }"
                + " exportConfigs { nfsIp: \"127.0.0.1\" port: 9995 shareName: \"s1\" exportInfo { exportId: 5 squash: \"All_Squash\" } }");
        answer(NFS, EXPORT, "status: 0");
        int before = standIn.requests().size();
        CommandOutput out = run("share", "template", "modify", "-name", "t1", "-squash", "All_Squash",
                "-wiresecurityenabled", "false");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        Assert.assertEquals("{\"templatename\":\"t1\",\"squash\":\"All_Squash\",\"linkedshares\":1}", row(out, 0));
        // The requests this command produced: one template update to CLDB, then one export update
        // to NFS.
        List<String> sent = standIn.requests().subList(before, standIn.requests().size());
        Assert.assertEquals(2, sent.size());
        // Only the given squash and wireSecurityEnabled appear; unlike create, no access type or
        // security type defaults are added.
        Assert.assertTrue(sent.get(0), sent.get(0).contains(" template { name: \"t1\" wireSecurityEnabled: false"
                + " squash: \"All_Squash\" volUpdateReq { volProperties { } creds {"));
        // The share mount directory in the request is built from the cluster name.
        Assert.assertTrue(sent.get(0), sent.get(0).endsWith(" shareMountDir: \"/mapr/" + CLUSTER + "/var/mapr/share/\" }"));
        // The NFS request carries the export config's exportInfo as CLDB returned it, sent as an
        // update of a share export.
        Assert.assertEquals("program=" + NFS + " proc=" + EXPORT + " NFSExportRequest { reqType: NFSExportRequestTypeUpdate"
                + " isShareExport: true exportInfos { exportId: 5 squash: \"All_Squash\" } }", sent.get(1));

        before = standIn.requests().size();
        Assert.assertEquals("RX is not valid accessType",
                onlyError(run("share", "template", "modify", "-name", "t1", "-access", "RX")).getErrorDescription());
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void aModifiedTemplateWhoseExportFailsToUpdateIsShownWithTheFailure() throws Exception {
        // CLDB accepts the update, but the NFS export update comes back with status 5.
        answer(CLDB, CLDBProg.ShareTemplateUpdateProc.getNumber(), "status: 0 template { name: \"t1\" }"
                + " exportConfigs { nfsIp: \"127.0.0.1\" port: 9995 shareName: \"s1\" exportInfo { exportId: 5 } }");
        answer(NFS, EXPORT, "status: 5 errMsg: \"export 5 busy\"");
        CommandOutput out = run("share", "template", "modify", "-name", "t1", "-squash", "Root_Squash");
        // The template is still shown even though its export failed to update.
        Assert.assertEquals(1, out.getOutput().getOutputNodes().size());
        List<OutputError> errors = out.getOutput().getOutputErrors();
        // Three errors in order: the NFS errMsg as given, one naming the share whose export
        // failed, and a last one with code 10003.
        Assert.assertEquals(errors.toString(), 3, errors.size());
        Assert.assertEquals("export 5 busy", errors.get(0).getErrorDescription());
        Assert.assertEquals("Failed to update export for share: s1", errors.get(1).getErrorDescription());
        Assert.assertEquals(10003, errors.get(2).getErrorCode());
    }

    @Test
    public void listAsksOnceWithTheColumnsAndFilterAndShowsEachTemplate() throws Exception {
        // The reply holds three templates and total 3, but -limit 2 caps both the request and what
        // is shown.
        answer(CLDB, CLDBProg.ShareTemplateListProc.getNumber(), "total: 3 templates { name: \"t1\" accessType: \"RW\" }"
                + " templates { name: \"t2\" accessType: \"RO\" } templates { name: \"t3\" }");
        int before = standIn.requests().size();
        // Two of three asked for: the full page is not followed by another.
        CommandOutput out = run("share", "template", "list", "-columns", "templatename,accesstype", "-limit", "2",
                "-filter", "[templatename==t*]");
        Assert.assertEquals(before + 1, standIn.requests().size());
        // The templatename filter becomes fieldId 2 with EqualTo and the pattern as a string
        // value, and -limit goes into a limiter that starts at 0.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith(" filter { fieldId: 2 fieldOp: EqualTo fieldVal {"
                + " valString: \"t*\" } filterOp: AND } columns: 12 columnsAdd: \"\\f\" limiter { start: 0 limit: 2 } }"));
        Assert.assertEquals(2, out.getOutput().getOutputNodes().size());
        // Row 1 is t2, so the two shown are the first two templates of the reply, in reply order.
        Assert.assertEquals("{\"templatename\":\"t2\",\"accesstype\":\"RO\"}", row(out, 1));
        // A non-numeric limit such as all is rejected with code 22.
        Assert.assertEquals(22, onlyError(run("share", "template", "list", "-limit", "all")).getErrorCode());
    }

    @Test
    public void listShowsEveryPageOfTemplates() throws Exception {
        // One reply with 600 templates and no total or status; all 600 must come out as output
        // nodes.
        StringBuilder reply = new StringBuilder();
        for (int i = 0; i < 600; i++) {
            reply.append("templates { name: \"t").append(i).append("\" } ");
        }
        answer(CLDB, CLDBProg.ShareTemplateListProc.getNumber(), reply.toString());
        Assert.assertEquals(600, run("share", "template", "list").getOutput().getOutputNodes().size());
    }

    @Test
    public void infoShowsTheTemplateAndNeedsAName() throws Exception {
        // createTime stays a plain number in the output, and linkedshares shows 0 when the reply
        // has none.
        answer(CLDB, CLDBProg.ShareTemplateInfoProc.getNumber(), "status: 0 template { id: 3 name: \"t1\""
                + " secType: \"krb5p\" createTime: 1700000000000 }");
        CommandOutput out = run("share", "template", "info", "-name", "t1");
        Assert.assertTrue(lastRequest(), lastRequest().contains(" ShareTemplateInfoRequest { name: \"t1\" creds {"));
        Assert.assertEquals("{\"templateid\":3,\"templatename\":\"t1\",\"securitytype\":\"krb5p\",\"linkedshares\":0,"
                + "\"templatecreatetime\":1700000000000}", row(out, 0));
        // Without -name the command fails on the missing parameter.
        OutputError e = onlyError(run("share", "template", "info"));
        Assert.assertEquals("Required parameter missing: name", e.getErrorDescription());
    }
}
