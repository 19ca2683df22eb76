package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import org.junit.Assert;
import org.junit.Test;

/** label add, modify and list against the server stand-in. */
public class StorageLabelCommandsTest extends StandInTestBase {

    /**
     * Program number that prefixes each logged request as "program=".
     */
    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int REGISTER = CLDBProg.StorageLabelRegistrationProc.getNumber();
    private static final int MODIFY = CLDBProg.StorageLabelModifyProc.getNumber();

    @Test
    public void addRegistersTheTrimmedLabelWithItsSettings() throws Exception {
        // Written to answers/<CLDB>-<REGISTER>.txt, so the command sees a success status.
        answer(CLDB, REGISTER, "status: 0");
        // The label is given with spaces on both sides, but the expected request holds "fast1", so
        // the label is trimmed before it is sent, and the flag strings reach the request as typed
        // numbers and booleans.
        CommandOutput out = run("label", "add", "-label", " fast1 ", "-numdisksperinstance", "4",
                "-maxactiveioperdisk", "12", "-isssd", "true", "-istrimenabled", "false");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        // The whole line is compared: isTrimEnabled false is still sent because it was given, and
        // the fields follow the request's field order.
        Assert.assertEquals("program=" + CLDB + " proc=" + REGISTER + " StorageLabelRegistrationRequest"
                + " { newLabels: \"fast1\" numDisksPerInstance: 4 maxActiveIOPerDisk: 12 isSSD: true isTrimEnabled: false }",
                lastRequest());
    }

    /**
     * Settings that are given but zero or too small are not put into the request: 0 disks and 10
     * or 8 I/Os drop out, while 12 and 32 in the other tests are sent.
     */
    @Test
    public void zeroDisksAndTenOrFewerIosAreLeftOut() throws Exception {
        answer(CLDB, REGISTER, "status: 0");
        run("label", "add", "-label", "l1", "-numdisksperinstance", "0", "-maxactiveioperdisk", "10");
        // Only the tail is compared because the program and procedure prefix is checked in the
        // other tests.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("StorageLabelRegistrationRequest { newLabels: \"l1\" }"));
        // Modify goes to its own procedure, so it needs its own answer file.
        answer(CLDB, MODIFY, "status: 0");
        run("label", "modify", "-label", "l1", "-numdisksperinstance", "0", "-maxactiveioperdisk", "8");
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("StorageLabelModifyRequest { labelName: \"l1\" }"));
    }

    @Test
    public void modifySendsTheLabelAndTheGivenSettings() throws Exception {
        answer(CLDB, MODIFY, "status: 0");
        // Only the given settings appear in the request, so numDisksPerInstance and isTrimEnabled
        // are absent rather than sent as defaults.
        CommandOutput out = run("label", "modify", "-label", "fast1", "-maxactiveioperdisk", "32", "-isssd", "false");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        Assert.assertEquals("program=" + CLDB + " proc=" + MODIFY
                + " StorageLabelModifyRequest { labelName: \"fast1\" maxActiveIOPerDisk: 32 isSSD: false }", lastRequest());
    }

    @Test
    public void listShowsEachLabelWithTheSettingsItHas() throws Exception {
        // List uses the registration procedure too, so its reply carries the current labels; the
        // first label has only a name and an id.
        answer(CLDB, REGISTER, "status: 0 currentLabels { name: \"default\" id: 1 }"
                + " currentLabels { name: \"fast1\" id: 7 numDisksPerInstance: 4 maxActiveIOPerDisk: 32 isSSD: true isTrimEnabled: false }");
        CommandOutput out = run("label", "list", "-servermode", "true");
        // List asks the server for labels by setting fetchCurrentLabels to true, with no new
        // labels.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith(" StorageLabelRegistrationRequest { fetchCurrentLabels: true }"));
        Assert.assertEquals(2, out.getOutput().getOutputNodes().size());
        // The label name is shown under the key "label", and settings the label lacks are left out
        // of its node instead of being shown empty.
        Assert.assertEquals("{\"label\":\"default\",\"id\":1}", out.getOutput().getOutputNodes().get(0).toJSONString());
        Assert.assertEquals("{\"label\":\"fast1\",\"id\":7,\"numDisksPerInstance\":4,\"maxactiveioperdisk\":32,"
                + "\"isssd\":true,\"istrimenabled\":false}", out.getOutput().getOutputNodes().get(1).toJSONString());
    }

    @Test
    public void badNamesAndAModifyWithoutSettingsAreNeverSent() throws Exception {
        int sent = standIn.requests().size();
        // A leading underscore is refused; the name must begin with a letter or digit.
        Assert.assertEquals("Label name should start with an english letter or digit",
                onlyError(run("label", "add", "-label", "_x")).getErrorDescription());
        // A label of spaces only is empty after trimming and is refused even though a setting is
        // given.
        Assert.assertEquals("Empty string for label argument after trimming white spaces",
                onlyError(run("label", "modify", "-label", "   ", "-isssd", "true")).getErrorDescription());
        // 67 characters with the spaces, 65 after trimming; the error reports 65, so the length is
        // checked after trimming against the limit of 64.
        String longName = " " + "a".repeat(65) + " ";
        Assert.assertEquals("Label length 65 exceeded the maximum allowed length of 64",
                onlyError(run("label", "add", "-label", longName)).getErrorDescription());
        // Modify with only a label and no setting to change is refused.
        Assert.assertEquals("Missing arguments for label modify",
                onlyError(run("label", "modify", "-label", "fast1")).getErrorDescription());
        Assert.assertEquals(sent, standIn.requests().size());
    }

    @Test
    public void serverStatusBecomesTheErrorCode() throws Exception {
        // Status 17 must come back as error code 17, with errorMsg as the description.
        answer(CLDB, REGISTER, "status: 17 errorMsg: \"label fast1 exists\"");
        OutputError e = onlyError(run("label", "add", "-label", "fast1"));
        Assert.assertEquals(17, e.getErrorCode());
        Assert.assertEquals("label fast1 exists", e.getErrorDescription());
    }
}
