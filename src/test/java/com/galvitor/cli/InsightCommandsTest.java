/*
 * Drives the insight subcommands (cluster, info, purge, dashboard) through `run` and checks both
 * what they return, as messages or JSON output nodes, and the text of the request the CLDB program
 * received, read back through `request` and `lastRequest`. Each test first sets the reply for one
 * procedure with `answer` and then runs commands. The rule tests compare
 * `standIn.requests().size()` before and after, proving that rejected input sends nothing. Class
 * setup pins the default time zone to UTC so formatted times are stable, registers two server
 * nodes and one insight service node in a ZooKeeper test server, points the cluster config at the
 * server and ZooKeeper, and opens a Zeppelin server with session id "sess1"; teardown undoes this.
 */
package com.galvitor.cli;

import com.fasterxml.jackson.databind.JsonNode;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The insight commands against the server stand-in; the nodes come from ZooKeeper's own server,
 * and the dashboard's notebook server is ZeppelinStandIn, which the master server's reply names
 * (127.0.0.1 and its port).
 */
public class InsightCommandsTest extends StandInTestBase {

    /**
     * Program and procedure numbers are taken from the protobuf enums, so request checks build the
     * same "program=N proc=M " prefix that the recorded request text starts with.
     */
    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int CONFIG = CLDBProg.InsightConfigUpdateProc.getNumber();
    private static final int DASHBOARD = CLDBProg.InsightDashboardQueryProc.getNumber();
    private static final int PURGE = CLDBProg.InsightPurgeProc.getNumber();
    private static final int STATUS = CLDBProg.InsightStatusProc.getNumber();

    private static ZooKeeperTestServer zk;
    private static ZeppelinStandIn zeppelin;
    /**
     * The JVM default zone from before setup, which teardown puts back so later test classes are
     * unaffected.
     */
    private static TimeZone zone;

    @BeforeClass
    public static void startZooKeeperAndZeppelin() throws Exception {
        // The default zone is saved first and then set to UTC, because every expected time string
        // below ends in "GMT+0000" and would shift under another zone.
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        zk = new ZooKeeperTestServer();
        zk.put("/servers/n1", "127.0.0.1");
        zk.put("/servers/n2", "127.0.0.2");
        zk.put("/services/insight/n1", Common.ServiceData.newBuilder().setHost("127.0.0.1").build().toByteArray());
        // The single cluster line names the CLDB at `standIn`'s port plus the ZooKeeper connect
        // string, which is how the commands find both the request endpoint and the node list.
        Files.writeString(home.resolve("conf/mapr-clusters.conf"),
                CLUSTER + " 127.0.0.1:" + standIn.getPort() + " zk=" + zk.connect + "\n");
        zeppelin = new ZeppelinStandIn("sess1", home);
    }

    @AfterClass
    public static void stopZooKeeperAndZeppelin() throws Exception {
        // Resources are closed in reverse order of creation, and the zone is restored last.
        zeppelin.close();
        zk.close();
        TimeZone.setDefault(zone);
    }

    /**
     * Fails with the error list as the assertion text when any error came back, so a failed
     * command shows its cause; otherwise it returns the first message.
     */
    private static String message(CommandOutput out) {
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        return out.getOutput().getMessages().get(0);
    }

    /**
     * Applies the same no-error check and returns every output node as a JSON string, in output
     * order.
     */
    private static List<String> nodes(CommandOutput out) {
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        return out.getOutput().getOutputNodes().stream().map(n -> n.toJSONString()).collect(Collectors.toList());
    }

    /**
     * The trailing space after the proc number keeps, for example, proc 1 from matching a request
     * to proc 12.
     */
    private static String request(int proc) {
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + proc + " "));
        return lastRequest();
    }

    /** The master server's list of dashboard queries, naming the notebook server. */
    private static void dashboardReply(String masters) throws Exception {
        // The caller's masters text goes between insightMaster and zeppelinMaster, so each test
        // chooses which of hmsMaster and sparkMaster exist. Query 1 points at summary table 5,
        // which has both a status entry and a table entry; table 6 has neither a status nor an
        // enabled flag, which exposes how fields are joined and omitted.
        answer(CLDB, DASHBOARD, "status: 0 insightMaster: \"n1\" " + masters + " zeppelinMaster: \"127.0.0.1\""
                + " zeppelinPort: " + zeppelin.getPort()
                + " queries { queryId: 1 queryName: \"q1\" queryDesc: \"d1\" summaryTableId: 5 sqlSummaryQuery: \"select 1\""
                + " chartType: \"table\" configVer: 2 enabled: true }"
                + " summaryTableStatuses { tableId: 5 statusCode: 0 running: false queryCompleteTime: 1700000000000 }"
                + " tables { tableId: 5 tableName: \"t5\" enabled: true } tables { tableId: 6 tableName: \"t6\" }");
    }

    @Test
    public void clusterSetsTheTypesClusterWide() throws Exception {
        answer(CLDB, CONFIG, "status: 0");
        // The -type list is split on commas and matched without regard to case, so "mfs,S3"
        // becomes one MFS and one S3 typeConfig, each taking the -enable value.
        Assert.assertEquals("Updated insight Config Successfully. ", message(run("insight", "cluster", "-enable", "true", "-type", "mfs,S3")));
        Assert.assertTrue(request(CONFIG).endsWith("insightGlobalConfig { enabled: true typeConfig { insightType: MFS enabled: true }"
                + " typeConfig { insightType: S3 enabled: true } } }"));
        // -trialmode on its own sends only trialModeEnabled in the global config, with no enabled
        // flag or type list.
        message(run("insight", "cluster", "-trialmode", "false"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("insightGlobalConfig { trialModeEnabled: false } }"));
    }

    @Test
    public void clusterSetsEachNamedNodeThatRunsInsight() throws Exception {
        answer(CLDB, CONFIG, "status: 0");
        // When -nodes is given without -type, the request carries all four types (MFS, S3, AUTH,
        // CLDB), each set to the -enable value, with nodeName taken from the address as typed.
        message(run("insight", "cluster", "-enable", "false", "-nodes", "127.0.0.1"));
        Assert.assertTrue(request(CONFIG).endsWith("insightNodeConfig { typeConfig { insightType: MFS enabled: false }"
                + " typeConfig { insightType: S3 enabled: false } typeConfig { insightType: AUTH enabled: false }"
                + " typeConfig { insightType: CLDB enabled: false } nodeName: \"127.0.0.1\" } }"));
        // The request count is taken here so that both rejected hosts below can be shown to have
        // sent nothing.
        int sent = standIn.requests().size();
        OutputError e = onlyError(run("insight", "cluster", "-enable", "true", "-nodes", "127.0.0.2"));
        Assert.assertEquals("Input host not found.127.0.0.2", e.getErrorDescription());
        // An address that is not registered anywhere fails with a different error code from the
        // known-but-non-insight host.
        e = onlyError(run("insight", "cluster", "-enable", "true", "-nodes", "10.9.9.9"));
        Assert.assertEquals(10008, e.getErrorCode());
        Assert.assertEquals(sent, standIn.requests().size());
    }

    @Test
    public void clusterRulesStopBeforeSending() throws Exception {
        int sent = standIn.requests().size();
        // Each option rule is checked before any request is built; the count compared afterwards
        // proves that none of these runs reached the server.
        Assert.assertEquals("Missing enable option. Check usage", onlyError(run("insight", "cluster", "-type", "mfs")).getErrorDescription());
        Assert.assertEquals("Both enable and trialmode cannot be present at same time",
                onlyError(run("insight", "cluster", "-enable", "true", "-trialmode", "true")).getErrorDescription());
        Assert.assertEquals("Both -nodes and -types cannot be provided simultaneously. Check usage",
                onlyError(run("insight", "cluster", "-enable", "true", "-nodes", "127.0.0.1", "-type", "mfs")).getErrorDescription());
        // An unknown type name is not returned as an output error; it is thrown as a processing
        // exception.
        try {
            run("insight", "cluster", "-enable", "true", "-type", "mfs,nfs");
            Assert.fail("an unknown type is no request");
        } catch (com.galvitor.cliframework.base.CLIProcessingException expected) {
            // the type error is thrown up, as "Unable to parse request."
        }
        Assert.assertEquals(sent, standIn.requests().size());
        // A non-zero status makes the reply's errMsg get appended to "Unable to update insight
        // Config ".
        answer(CLDB, CONFIG, "status: 13 errMsg: \"denied\"");
        Assert.assertEquals("Unable to update insight Config denied",
                onlyError(run("insight", "cluster", "-enable", "true")).getErrorDescription());
    }

    @Test
    public void infoShowsClusterNodesAndPurge() throws Exception {
        // The reply holds one MFS type on node n1, with commit and expiry times of the same
        // millisecond, and a purge retention of 7 days.
        answer(CLDB, STATUS, "status: 0 insightMode: \"full\" insightMaster: \"n1\" zeppelinPort: 9995"
                + " clusterConfig { typeConfig { insightType: MFS enabled: true } }"
                + " nodeStatus { nodeName: \"n1\" configEnabled: true typeStatus { insightType: MFS running: true"
                + " lastCommitTime: 1700000000000 lastExpiryAttemptTime: 1700000000000 } }"
                + " purgeStatus { purgeConfig { retentionDays: 7 } }");
        // With no options, info asks for all four types and sets needPurge to true.
        String shown = nodes(run("insight", "info")).get(0);
        Assert.assertTrue(request(STATUS).endsWith("types: MFS types: S3 types: AUTH types: CLDB needPurge: true }"));
        // Type names appear in lower case, fields missing from the reply appear as empty strings,
        // and lastExpiryAttemptTime is shown under purge as attemptTime; finishTime and snapsEpoch
        // stay empty because the reply has no value for them.
        Assert.assertEquals("{\"insightMode\":\"full\",\"insightMaster\":\"n1\",\"hmsMaster\":\"\",\"zeppelinMaster\":\"\","
                + "\"zeppelinPort\":9995,\"cluster\":{\"mfs\":true},\"nodes\":{\"n1\":{\"enabled\":true,\"mfs\":{\"running\":true,"
                + "\"lastCommitTime\":\"2023-11-14 22:13:20.000 GMT+0000\"}}},\"purge\":{\"n1\":{\"mfs\":{\"attemptTime\":"
                + "\"2023-11-14 22:13:20.000 GMT+0000\",\"finishTime\":\"\",\"snapsEpoch\":\"\"}},\"retentionDays\":7}}", shown);
        // With -purge false, the request sets needPurge to false and the output keeps the purge
        // section while dropping the nodes section.
        shown = nodes(run("insight", "info", "-purge", "false")).get(0);
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("needPurge: false }"));
        Assert.assertTrue(shown, shown.contains("\"purge\"") && !shown.contains("\"nodes\""));
        // -type on its own narrows the request to that type and sets needPurge to false, and the
        // output then has nodes but no purge.
        shown = nodes(run("insight", "info", "-type", "Auth")).get(0);
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("types: AUTH needPurge: false }"));
        Assert.assertTrue(shown, shown.contains("\"nodes\"") && !shown.contains("\"purge\""));
        nodes(run("insight", "info", "-purge", "true", "-type", "Auth"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("types: AUTH needPurge: true }"));
        // -nodes sends each address as a nodes field and, with no -purge given, needPurge is
        // false.
        nodes(run("insight", "info", "-nodes", "127.0.0.1"));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("nodes: \"127.0.0.1\" needPurge: false }"));
    }

    @Test
    public void infoDashboardJoinsQueriesWithTheirTablesStatus() throws Exception {
        dashboardReply("hmsMaster: \"h1\" sparkMaster: \"s1\"");
        // The first output node holds the masters and each later node holds one query, so the
        // single query gives two nodes.
        List<String> shown = nodes(run("insight", "info", "-dashboard", "-id", "1"));
        Assert.assertTrue(request(DASHBOARD).endsWith("InsightDashboardQueryRequest { id: 1 opType: QUERY_LIST }"));
        Assert.assertEquals(2, shown.size());
        Assert.assertTrue(shown.get(0), shown.get(0).startsWith("{\"insightMaster\":\"n1\",\"hmsMaster\":\"h1\",\"sparkMaster\":\"s1\""));
        // The query row gains its table's statusCode and queryCompleteTime, with running renamed
        // isRunning; chartType and configVer from the reply are not shown.
        Assert.assertEquals("{\"queryId\":1,\"queryName\":\"q1\",\"queryDesc\":\"d1\",\"summaryTableId\":5,\"sqlSummaryQuery\":\"select 1\","
                + "\"enabled\":true,\"statusCode\":0,\"queryCompleteTime\":\"2023-11-14 22:13:20.000 GMT+0000\",\"isRunning\":false}", shown.get(1));
        // A reply with no queries is reported as an error instead of a masters-only output.
        answer(CLDB, DASHBOARD, "status: 0");
        Assert.assertEquals("No queries available for reporting status.", onlyError(run("insight", "info", "-dashboard")).getErrorDescription());
    }

    @Test
    public void infoSummaryTableShowsStatusWithVerboseOnly() throws Exception {
        dashboardReply("");
        // Node 0 holds the masters and each later node holds one table; without -verbose only the
        // table's own fields appear.
        List<String> shown = nodes(run("insight", "info", "-summary-table"));
        Assert.assertTrue(request(DASHBOARD).endsWith("opType: SUMMARY_TABLE_STATUS }"));
        Assert.assertEquals("{\"tableId\":5,\"tableName\":\"t5\",\"enabled\":true}", shown.get(1));
        // Passing -verbose false gives exactly the same output as leaving it out.
        Assert.assertEquals(shown, nodes(run("insight", "info", "-summary-table", "-verbose", "false")));
        // With -verbose true, table 5 gains its status fields, and queryCompleteTime is shown here
        // as queryRunEndTime.
        shown = nodes(run("insight", "info", "-summary-table", "-verbose", "true"));
        Assert.assertEquals("{\"tableId\":5,\"tableName\":\"t5\",\"enabled\":true,\"statusCode\":0,"
                + "\"queryRunEndTime\":\"2023-11-14 22:13:20.000 GMT+0000\",\"isRunning\":false}", shown.get(1));
        // Table 6 has no status entry and no enabled flag in the reply, so verbose adds nothing to
        // it and enabled is absent.
        Assert.assertEquals("{\"tableId\":6,\"tableName\":\"t6\"}", shown.get(2));
    }

    @Test
    public void infoRulesStopBeforeSending() throws Exception {
        // Each combination below breaks an info rule, and the count compared at the end shows that
        // none of them sent a request.
        int sent = standIn.requests().size();
        Assert.assertEquals("id is only valid with -summary-table or -dashboard parameter.",
                onlyError(run("insight", "info", "-id", "1")).getErrorDescription());
        Assert.assertEquals("verbose is only valid with -summary-table parameter.",
                onlyError(run("insight", "info", "-dashboard", "-verbose", "true")).getErrorDescription());
        Assert.assertEquals("-summary-table cannot be used with -nodes, -purge or -type.",
                onlyError(run("insight", "info", "-summary-table", "-type", "mfs")).getErrorDescription());
        Assert.assertEquals("Dashboard Parameter cannot be used with nodes param, type param or purge param.",
                onlyError(run("insight", "info", "-dashboard", "-purge", "true")).getErrorDescription());
        Assert.assertEquals(sent, standIn.requests().size());
    }

    @Test
    public void purgeSendsTheRetention() throws Exception {
        // Purge sends only retentionDays, and it reports success with a trailing space in the
        // message.
        answer(CLDB, PURGE, "status: 0");
        Assert.assertEquals("Set insight purge configuration Successfully. ", message(run("insight", "purge", "-retentionDays", "30")));
        Assert.assertTrue(request(PURGE).endsWith("InsightPurgeRequest { retentionDays: 30 }"));
        // Leaving out -retentionDays is caught as a missing required parameter.
        Assert.assertEquals("Required parameter missing: retentionDays", onlyError(run("insight", "purge")).getErrorDescription());
    }

    @Test
    public void dashboardEnablesOrDisablesAQuery() throws Exception {
        answer(CLDB, DASHBOARD, "status: 0");
        // -enable with -id sends an ENABLE operation for that query id.
        Assert.assertEquals("Query enabled successfully.", message(run("insight", "dashboard", "-enable", "true", "-id", "4")));
        Assert.assertTrue(request(DASHBOARD).endsWith("{ id: 4 opType: ENABLE enabled: true }"));
        // Without -id, id -1 is sent, and the message wording follows the enable value.
        Assert.assertEquals("Query disabled successfully.", message(run("insight", "dashboard", "-enable", "false")));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("{ id: -1 opType: ENABLE enabled: false }"));
        // Running dashboard with no operation option returns error code 22.
        Assert.assertEquals(22, onlyError(run("insight", "dashboard")).getErrorCode());
        Assert.assertEquals("Configure Parameter, JsessionId Parameter or Zeppelin Parameter cannot be used with Enable Parameter.",
                onlyError(run("insight", "dashboard", "-enable", "true", "-configure")).getErrorDescription());
    }

    @Test
    public void dashboardConfigureSetsUpSparkAndANotebookParagraphPerQuery() throws Exception {
        // A spark interpreter named spark1 already exists with a local master; configure must
        // rewrite its properties.
        zeppelin.addInterpreter("spark1", "spark", "spark.master", "local[*]", "spark.cores.max", "2");
        dashboardReply("hmsMaster: \"h1\" sparkMaster: \"s1\"");
        // Configure fetches the query list and then uses the reply's masters to set up the
        // Zeppelin side, authenticating with the given session id.
        List<String> shown = nodes(run("insight", "dashboard", "-configure", "-jsessionid", "sess1"));
        Assert.assertTrue(request(DASHBOARD).endsWith("opType: QUERY_LIST }"));
        JsonNode props = zeppelin.interpreter("spark1").get("properties");
        // spark.master is built from sparkMaster plus port 7077, and the catalog URI is built from
        // hmsMaster plus port 9083.
        Assert.assertEquals("spark://s1:7077", props.at("/spark.master/value").asText());
        Assert.assertEquals("thrift://h1:9083", props.at("/spark.sql.catalog.hve_catalog.uri/value").asText());
        // One output node is produced per query, holding the ids of the note and paragraph created
        // for it.
        Assert.assertEquals(1, shown.size());
        JsonNode para = new com.fasterxml.jackson.databind.ObjectMapper().readTree(shown.get(0));
        String noteId = para.get("notebookId").asText();
        // The note is created under "/Insights", and its first paragraph holds "%sql " followed by
        // the query's SQL and has already been run to FINISHED.
        Assert.assertEquals("/Insights", zeppelin.note(noteId).get("path").asText());
        JsonNode stored = zeppelin.note(noteId).at("/paragraphs/0");
        Assert.assertEquals("%sql select 1", stored.get("text").asText());
        Assert.assertEquals("FINISHED", stored.get("status").asText());
        // The paragraph config records the query's configVer, and the chartType becomes the graph
        // mode of the first result.
        Assert.assertEquals(2, stored.at("/config/insightCfg/configVer").asInt());
        Assert.assertEquals("table", stored.at("/config/results/0/graph/mode").asText());
        Assert.assertEquals(stored.get("id").asText(), para.get("paragraphId").asText());
        Assert.assertEquals(1, para.get("dashboardQueryId").asInt());
        // The link uses https with the reply's zeppelinMaster and the Zeppelin port, and ends with
        // "?asIframe".
        Assert.assertEquals("https://127.0.0.1:" + zeppelin.getPort() + "/#/notebook/" + noteId + "/paragraph/"
                + stored.get("id").asText() + "?asIframe", para.get("linkToParagraph").asText());
    }

    @Test
    public void dashboardConfigureTakesAQueryWithoutADescription() throws Exception {
        // The only query has no queryDesc; configure still succeeds and uses queryName as the
        // paragraph title.
        answer(CLDB, DASHBOARD, "status: 0 insightMaster: \"n1\" hmsMaster: \"h1\" sparkMaster: \"s1\" zeppelinMaster: \"127.0.0.1\""
                + " zeppelinPort: " + zeppelin.getPort() + " queries { queryId: 8 queryName: \"q8\" sqlSummaryQuery: \"select 8\""
                + " chartType: \"table\" configVer: 1 enabled: true }");
        List<String> shown = nodes(run("insight", "dashboard", "-configure", "-jsessionid", "sess1"));
        Assert.assertEquals(1, shown.size());
        Assert.assertTrue(shown.get(0), shown.get(0).contains("\"dashboardQueryId\":8,\"configVersion\":1,\"title\":\"q8\""));
    }

    @Test
    public void dashboardRunRunsTheQuerysParagraph() throws Exception {
        // Note "/Mine" gets two paragraphs; only the one returned second is expected to run for
        // -queryid 3.
        String note = zeppelin.addNote("/Mine");
        zeppelin.addParagraph(note, "other", "%sql select 0", 7, 1);
        String para = zeppelin.addParagraph(note, "q3", "%sql select 3", 3, 1);
        dashboardReply("hmsMaster: \"h1\" sparkMaster: \"s1\"");
        // The notebook path "/mine" is typed in lower case and still finds "/Mine", and the result
        // reports the run's status.
        Assert.assertEquals(List.of("{\"statusCode\":0,\"statusStr\":\"FINISHED\"}"), nodes(run("insight", "dashboard", "-run",
                "-queryid", "3", "-notebook", "/mine", "-jsessionid", "sess1", "-zeppelin", "127.0.0.1")));
        // The Zeppelin server's call log shows that the run was a POST to the job endpoint for
        // exactly that note and paragraph.
        Assert.assertTrue(zeppelin.calls().contains("POST /notebook/job/" + note + "/" + para));
        // Query id 9 matches no paragraph in the note, which ends in the null-response error.
        Assert.assertEquals("Null response received while running zeppelin paragraph", onlyError(run("insight", "dashboard",
                "-run", "-queryid", "9", "-notebook", "/mine", "-jsessionid", "sess1")).getErrorDescription());
        Assert.assertEquals("Missing query id param", onlyError(run("insight", "dashboard", "-run", "-jsessionid", "sess1"))
                .getErrorDescription());
    }

    /**
     * Configure needs both masters from the query list and a session that the Zeppelin server
     * accepts.
     */
    @Test
    public void dashboardNeedsMastersAndAValidSession() throws Exception {
        // Without hmsMaster in the reply, configure fails with error code 10003.
        dashboardReply("sparkMaster: \"s1\"");
        Assert.assertEquals(10003, onlyError(run("insight", "dashboard", "-configure", "-jsessionid", "sess1")).getErrorCode());
        dashboardReply("hmsMaster: \"h1\" sparkMaster: \"s1\"");
        // A missing session id and an unknown one ("stale") are reported as two different errors.
        Assert.assertEquals("jsessionid parameter is missing.", onlyError(run("insight", "dashboard", "-configure")).getErrorDescription());
        Assert.assertEquals("Unable to set up session with Zeppelin. Invalid JSESSIONID.",
                onlyError(run("insight", "dashboard", "-configure", "-jsessionid", "stale")).getErrorDescription());
    }
}
