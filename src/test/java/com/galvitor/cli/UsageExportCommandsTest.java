package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.proto.BillingProto.BillingProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/** usage export, register, renew and billing against the server stand-in. */
public class UsageExportCommandsTest extends StandInTestBase {

    /**
     * Procedure numbers come from the generated protocol enums, so expected request prefixes
     * follow any renumbering.
     */
    private static final int BILLING = MapRProgramId.BillingServerProgramId.getNumber();
    private static final int EMAIL = BillingProg.UsageConfigUpdateProc.getNumber();
    private static final int KEY = BillingProg.RegisterKeyProc.getNumber();
    private static final int STATUS = BillingProg.UsageStatusProc.getNumber();
    private static final int URL = BillingProg.UsageExportUrlModifyProc.getNumber();
    private static final int MODE = BillingProg.ClusterUsageExportModeProc.getNumber();
    private static final int BILL = BillingProg.UsageBillingProc.getNumber();

    /**
     * Holds the JVM default zone seen before the class ran, so restoreZone can put it back for
     * later test classes.
     */
    private static TimeZone zone;

    @BeforeClass
    public static void utc() {
        zone = TimeZone.getDefault();
        // Without this, the formatted dates in the expected JSON would shift with the machine's
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @AfterClass
    public static void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * Fails with the error list as the message if the command reported any error, then returns the
     * first output node as JSON.
     */
    private static String firstNodeJson(CommandOutput out) {
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        return out.getOutput().getOutputNodes().get(0).toJSONString();
    }

    /**
     * One reply with every section filled: mode, expiry, signing key with start date, email
     * settings and upload state, reused and trimmed by the summary test.
     */
    private static final String STATUS_REPLY = "status: 0 clusterId: \"7001\" usageExportMode { mode: \"connected\" }"
            + " expiryTime: 1700000000 infoSigningKey { key: \"k\" startDate: 1690000000 }"
            + " customerEmailAddr: \"c@d.com\" emailFreq: EmailWeekly"
            + " usageReportStatus { smState: UPLOAD_USAGE uploadUrl: \"http://u\" numUploads: 3 }";

    @Test
    public void exportStatusShowsEverySection() throws Exception {
        answer(BILLING, STATUS, STATUS_REPLY);
        String shown = firstNodeJson(run("usage", "export", "status", "-cluster", CLUSTER));
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + BILLING + " proc=" + STATUS
                + " UsageStatusRequest { creds {"));
        // The epoch seconds 1690000000 and 1700000000 in the reply appear as 2023-07-22 04:26:40
        // and 2023-11-14 22:13:20 UTC; the state UPLOAD_USAGE is shown as "Upload Usage", and
        // httpStatus is an empty object because the reply has none.
        Assert.assertEquals("{\"clusterId\":\"7001\",\"clusterUsageMode\":\"connected\",\"airgapped\":{\"Registered\":\"Yes\","
                + "\"StartDate\":\"2023-07-22 04:26:40.000 GMT+0000\",\"activeTill\":\"2023-11-14 22:13:20.000 GMT+0000\"},"
                + "\"email\":{\"customerEmail\":\"c@d.com\",\"emailFrequency\":\"EmailWeekly\"},"
                + "\"connMode\":{\"reportState\":\"Upload Usage\",\"upload\":{\"uploadUrl\":\"http://u\",\"numUploads\":3},"
                + "\"httpStatus\":{}}}", shown);
    }

    @Test
    public void summaryPicksOneSectionAndOtherValuesAreNeverSent() throws Exception {
        // Dropping only the key text makes Registered read "Waiting for activation Key", and
        // StartDate becomes empty even though the reply still has a startDate.
        answer(BILLING, STATUS, STATUS_REPLY.replace("key: \"k\" ", ""));
        String shown = firstNodeJson(run("usage", "export", "status", "-summary", "AirGapped"));
        Assert.assertTrue(shown, shown.contains("\"airgapped\":{\"Registered\":\"Waiting for activation Key\",\"StartDate\":\"\""));
        Assert.assertFalse(shown, shown.contains("email") || shown.contains("connMode"));
        // The "connected" summary keeps the connMode section and leaves out the airgapped one.
        shown = firstNodeJson(run("usage", "export", "status", "-summary", "connected"));
        Assert.assertTrue(shown, shown.contains("connMode") && !shown.contains("airgapped"));
        int sent = standIn.requests().size();
        // A summary of "all" is refused with code 22, and the unchanged count shows no request
        // went out.
        Assert.assertEquals(22, onlyError(run("usage", "export", "status", "-summary", "all")).getErrorCode());
        Assert.assertEquals(sent, standIn.requests().size());
        // Status 38 is reported as a message asking for a compatible client version instead of as
        // a raw code.
        answer(BILLING, STATUS, "status: 38");
        Assert.assertEquals("Getting usage status failed. please update maprcli to the compatible version.",
                onlyError(run("usage", "export", "status")).getErrorDescription());
    }

    @Test
    public void emailSendsFrequencyAndAddress() throws Exception {
        answer(BILLING, EMAIL, "status: 0 configUpdateStatus: 0");
        String shown = firstNodeJson(run("usage", "export", "email", "-frequency", "Monthly", "-customer-email", "a@b.com"));
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + BILLING + " proc=" + EMAIL));
        // The frequency "Monthly" is sent as the enum value EmailMonthly, next to the given
        // address.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("emailFreq: EmailMonthly custEmail: \"a@b.com\" }"));
        Assert.assertEquals("{\"updateStatus\":\"Success\"}", shown);
        run("usage", "export", "email", "-frequency", "none");
        // "none" becomes EmailNone, and when -customer-email is left out the request still carries
        // the default address shown here.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("emailFreq: EmailNone custEmail: \"customer@example.com\" }"));
        int sent = standIn.requests().size();
        // An unknown frequency such as "hourly" is refused locally, as the request count compared
        // next confirms.
        Assert.assertEquals("Invalid email frequency parameter",
                onlyError(run("usage", "export", "email", "-frequency", "hourly")).getErrorDescription());
        Assert.assertEquals(sent, standIn.requests().size());
    }

    @Test
    public void urlSendsOnlyTheGivenUrls() throws Exception {
        answer(BILLING, URL, "status: 0");
        CommandOutput out = run("usage", "export", "url", "-uploadUrl", "http://up", "-proxyUrl", "http://px");
        Assert.assertEquals("export urls updated successfully! ", out.getOutput().getMessages().get(0));
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + BILLING + " proc=" + URL));
        // Only the URLs passed on the command line appear inside usageExportUrlInfo.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith(
                "usageExportUrlInfo { uploadUrl: \"http://up\" proxyUrl: \"http://px\" } }"));
        run("usage", "export", "url", "-devUrls", "true", "-proxyUrl", "http://px");
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("proxyUrl: \"http://px\" devUrls: true } }"));
        int sent = standIn.requests().size();
        // Combining -devUrls with -baseUrl is refused with code 22; the run with no URLs at all
        // reports no error and, with the count check after it, sends no request either.
        Assert.assertEquals(22, onlyError(run("usage", "export", "url", "-devUrls", "true", "-baseUrl", "http://b")).getErrorCode());
        Assert.assertTrue(run("usage", "export", "url").getOutput().getOutputErrors().isEmpty());
        Assert.assertEquals(sent, standIn.requests().size());
    }

    @Test
    public void modeIsSentAsTypedAndServerMessageShown() throws Exception {
        answer(BILLING, MODE, "status: 0");
        CommandOutput out = run("usage", "export", "-mode", "AirGapped");
        // The mode reaches the server spelled as typed, not changed to another case.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("mode: \"AirGapped\" }"));
        Assert.assertEquals("Cluster Usage mode updated successfully to AirGapped", out.getOutput().getMessages().get(0));
        // On a non-zero status, the server's errMsg becomes the error description; "offline" is
        // refused as an unknown mode.
        answer(BILLING, MODE, "status: 13 errMsg: \"not allowed\"");
        Assert.assertEquals("not allowed", onlyError(run("usage", "export", "-mode", "connected")).getErrorDescription());
        Assert.assertEquals("Invalid mode parameter", onlyError(run("usage", "export", "-mode", "offline")).getErrorDescription());
    }

    @Test
    public void registerSendsTheKey() throws Exception {
        answer(BILLING, KEY, "status: 0 expiryDate: 1700000000");
        String shown = firstNodeJson(run("usage", "register", "-key", "KEYTEXT"));
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + BILLING + " proc=" + KEY));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("key: \"KEYTEXT\" }"));
        // The expiryDate of 1700000000 seconds is shown as activeTill in UTC.
        Assert.assertEquals("{\"activeTill\":\"2023-11-14 22:13:20.000 GMT+0000\"}", shown);
    }

    @Test
    public void renewSendsTheKeyFile() throws Exception {
        // The file is created under home from the base class; its whole text is sent as the key,
        // so its quotes appear escaped in the printed request.
        Path file = Files.createTempFile(home, "key", ".json");
        Files.writeString(file, "{\"k\":1}");
        answer(BILLING, KEY, "status: 0");
        // A reply with only a status shows as an empty JSON object.
        Assert.assertEquals("{}", firstNodeJson(run("usage", "renew", "-keyFile", file.toString())));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("key: \"{\\\"k\\\":1}\" }"));
    }

    @Test
    public void keyNeedsExactlyOneSourceAndLongErrorsKeepTheirTail() throws Exception {
        int sent = standIn.requests().size();
        Assert.assertEquals("One of keyFile or key params must be provided",
                onlyError(run("usage", "register")).getErrorDescription());
        // Giving neither source and giving both are each refused with their own message, and
        // neither sends a request.
        Assert.assertEquals("Only one of keyFile or key params can be provided",
                onlyError(run("usage", "renew", "-key", "k", "-keyFile", "/f")).getErrorDescription());
        Assert.assertEquals(sent, standIn.requests().size());
        String tail = "y".repeat(100);
        // The server error is 150 characters: 50 x's then 100 y's; the shown description keeps
        // only the 100-character tail after its fixed prefix.
        answer(BILLING, KEY, "status: 22 error: \"" + "x".repeat(50) + tail + "\"");
        OutputError e = onlyError(run("usage", "register", "-key", "k"));
        Assert.assertEquals("Could not activate key " + tail, e.getErrorDescription());
    }

    @Test
    public void billingStatusLoadsTheStoredValues() throws Exception {
        answer(BILLING, BILL, "status: 0 billingInfo { commitAmountGb: \"100\" commitRate: \"0.5\" demandRate: \"0.9\" }");
        String shown = firstNodeJson(run("usage", "billing", "status"));
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + BILLING + " proc=" + BILL));
        // The status subcommand asks the server to load the stored values, and the reply's
        // commitAmountGb is shown under the key commitAmountGB.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("load: true }"));
        Assert.assertEquals("{\"commitAmountGB\":\"100\",\"commitRate\":\"0.5\",\"demandRate\":\"0.9\"}", shown);
    }

    @Test
    public void billingSendsTheNewValues() throws Exception {
        answer(BILLING, BILL, "status: 0");
        CommandOutput out = run("usage", "billing", "-commitAmountGB", "10", "-commitRate", "1.5", "-onDemandRate", "2");
        Assert.assertEquals("Billing parameters updated successfully.", out.getOutput().getMessages().get(0));
        // Updates send load: false with the three values as strings; -onDemandRate is carried as
        // demandRate.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith(
                "load: false billingInfo { commitAmountGb: \"10\" commitRate: \"1.5\" demandRate: \"2\" } }"));
        // All three values are required, so leaving out -onDemandRate names it as the missing
        // parameter.
        Assert.assertEquals("Required parameter missing: onDemandRate",
                onlyError(run("usage", "billing", "-commitAmountGB", "10", "-commitRate", "1")).getErrorDescription());
    }
}
