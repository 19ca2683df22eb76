/*
 * Runs the license subcommands against the file server and checks both the request each one sends
 * and what it then reports. For add, remove, list, apps, addcrl and listcrl the server refuses, so
 * assertRefused checks the single error they share while lastRequest shows the fields sent. For
 * showid the reply is set, so its rows and its status handling are checked. Other tests show that
 * bad epoch combinations and an unknown cluster are refused before any request, and that a licence
 * given as a file is sent whole.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * The licence commands against the server stand-in, which refuses every licence add, remove and
 * show and every CRL procedure: the commands must send what was typed and show that refusal.
 */
public class LicenseCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();

    /**
     * A refusal means exactly one error, with code 1 and refused in its text, and no output nodes.
     */
    private static void assertRefused(CommandOutput out) {
        OutputError e = onlyError(out);
        Assert.assertEquals(1, e.getErrorCode());
        Assert.assertTrue(e.getErrorDescription(), e.getErrorDescription().contains("refused"));
        Assert.assertTrue(out.getOutput().getOutputNodes().isEmpty());
    }

    @Test
    public void addSendsTheLicenceAndShowsTheRefusal() throws Exception {
        assertRefused(run("license", "add", "-license", "LIC-TEXT", "-cluster", CLUSTER));
        // The typed licence text must be the request's first field.
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc="
                + CLDBProg.AddLicenseProc.getNumber() + " AddLicenseRequest { license: \"LIC-TEXT\""));
    }

    @Test
    public void removeSendsTheIdAndShowsTheRefusal() throws Exception {
        assertRefused(run("license", "remove", "-license_id", "ab12"));
        // The licence id is sent as the hash field.
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc="
                + CLDBProg.RemoveLicenseProc.getNumber() + " RemoveLicenseRequest { hash: \"ab12\""));
    }

    @Test
    public void listIsRefusedWhateverTheAnswersFolderHolds() throws Exception {
        // Even with a successful reply set for ShowLicenseProc, list still ends in the refusal.
        answer(CLDB, CLDBProg.ShowLicenseProc.getNumber(),
                "status: 0\nlicenseInfo { hash: \"h1\" description: \"d\" }\n");
        assertRefused(run("license", "list"));
        // list asks for all licences, while apps below sends all: false.
        Assert.assertTrue(lastRequest(), lastRequest().contains(" proc=" + CLDBProg.ShowLicenseProc.getNumber()
                + " ShowLicenseRequest { all: true "));
    }

    @Test
    public void appsAsksForTheLicencesInForceAndShowsTheRefusal() throws Exception {
        assertRefused(run("license", "apps"));
        Assert.assertTrue(lastRequest(), lastRequest().contains(" proc=" + CLDBProg.ShowLicenseProc.getNumber()
                + " ShowLicenseRequest { all: false "));
    }

    @Test
    public void addcrlSendsTheCrlWithItsHashAndShowsTheRefusal() throws Exception {
        assertRefused(run("license", "addcrl", "-crl", "CRL-TEXT"));
        // SHA-1 of the UTF-8 bytes of CRL-TEXT
        Assert.assertTrue(lastRequest(), lastRequest().contains(" proc=" + CLDBProg.AddCRLProc.getNumber()
                + " AddCRLRequest { crl: \"CRL-TEXT\" hash: \"" + sha1("CRL-TEXT") + "\""));
    }

    @Test
    public void listcrlShowsTheRefusal() throws Exception {
        assertRefused(run("license", "listcrl"));
        Assert.assertTrue(lastRequest(), lastRequest().contains(" proc=" + CLDBProg.ShowCRLProc.getNumber()
                + " ShowCRLRequest { all: true "));
    }

    @Test
    public void showidShowsTheIdAndTheNodeCountsOnlyWhenAsked() throws Exception {
        answer(CLDB, CLDBProg.GetLicenseIdProc.getNumber(),
                "status: 0 clusterid: \"581374\" nodesUsed: 3 nodesTotal: 10");
        // -showNodes true adds the node counts after the id.
        CommandOutput out = run("license", "showid", "-showNodes", "true", "-cluster", CLUSTER);
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        Assert.assertTrue(lastRequest(), lastRequest().contains(" proc=" + CLDBProg.GetLicenseIdProc.getNumber()
                + " LicenseIdRequest { creds {"));
        // Rows are positional: the id, then nodesUsed 3, then nodesTotal 10, with the counts as
        // integers.
        List<OutputNode> row = out.getOutput().getOutputNodes().get(0).getChildren();
        Assert.assertEquals("id", row.get(0).getName());
        Assert.assertEquals("581374", row.get(0).getValue());
        Assert.assertEquals(3, row.get(1).getValue());
        Assert.assertEquals(10, row.get(2).getValue());

        // Without -showNodes only the id row is present.
        Assert.assertEquals(1, run("license", "showid").getOutput().getOutputNodes().get(0).getChildren().size());
    }

    @Test
    public void showidReportsTheServerStatusWithItsMessageElseTheErrnoText() throws Exception {
        // When the reply has a message, the status becomes the error code and the message becomes
        // the description.
        answer(CLDB, CLDBProg.GetLicenseIdProc.getNumber(), "status: 13 message: \"not allowed\"");
        OutputError e = onlyError(run("license", "showid"));
        Assert.assertEquals(13, e.getErrorCode());
        Assert.assertEquals("not allowed", e.getErrorDescription());

        // Without a message, status 2 is described by its errno text.
        answer(CLDB, CLDBProg.GetLicenseIdProc.getNumber(), "status: 2");
        Assert.assertEquals("No such file or directory", onlyError(run("license", "showid")).getErrorDescription());
    }

    @Test
    public void badEpochsAndUnknownClustersSendNothing() throws Exception {
        // None of the three refusals below may reach the server.
        int before = standIn.requests().size();
        // An expiry epoch on a non-consumption licence is refused with code 22.
        OutputError e = onlyError(run("license", "add", "-license", "L", "-is_consumption", "false",
                "-expiry_epoch", "1731536000"));
        Assert.assertEquals(22, e.getErrorCode());
        Assert.assertTrue(e.getErrorDescription(), e.getErrorDescription().contains("only applicable"));

        // A consumption licence that has a start epoch but no expiry epoch is also refused with
        // code 22.
        e = onlyError(run("license", "add", "-license", "L", "-is_consumption", "true", "-start_epoch", "1700000000"));
        Assert.assertEquals(22, e.getErrorCode());
        Assert.assertTrue(e.getErrorDescription(), e.getErrorDescription().contains("must be valid"));

        // An unknown cluster name fails with code 133 before any call is made.
        e = onlyError(run("license", "listcrl", "-cluster", "no.such.cluster"));
        Assert.assertEquals(133, e.getErrorCode());
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void consumptionLicenceCarriesBothEpochs() throws Exception {
        assertRefused(run("license", "add", "-license", "L", "-is_consumption", "true",
                "-start_epoch", "1700000000", "-expiry_epoch", "1731536000"));
        // Both epochs are sent as typed, after the consumption flag.
        Assert.assertTrue(lastRequest(), lastRequest().contains(
                "isConsumption: true startEpoch: 1700000000 expiryEpoch: 1731536000"));
    }

    @Test
    public void licenceFromAFileSendsItsWholeTextAndAMissingFileIsAnError() throws Exception {
        StringBuilder text = new StringBuilder();
        // Builds line0; through line299; into one 2290-character text, so the test shows the whole
        // file is sent and not only its start.
        for (int i = 0; i < 300; i++) {
            text.append("line").append(i).append(';');
        }
        Path file = home.resolve("lic.txt");
        Files.writeString(file, text);
        // With -is_file true, -license is a path, and the file's contents are sent.
        assertRefused(run("license", "add", "-license", file.toString(), "-is_file", "true"));
        Assert.assertTrue(lastRequest(), lastRequest().contains("license: \"" + text + "\""));

        // A path to a file that does not exist fails with code 10003.
        OutputError e = onlyError(run("license", "add", "-license", home.resolve("none.txt").toString(), "-is_file", "true"));
        Assert.assertEquals(10003, e.getErrorCode());
    }

    /**
     * Hex-encodes the SHA-1 digest with two lowercase digits per byte; the b & 0xff mask keeps
     * negative bytes from sign-extending into extra digits.
     */
    private static String sha1(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
