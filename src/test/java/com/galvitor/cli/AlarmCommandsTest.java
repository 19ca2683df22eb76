package com.galvitor.cli;

import com.galvitor.cli.common.PluggableAlarmUtil;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3ServerProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/** The alarm commands: alarms raised, cleared and muted on the master server, their definitions and groups. */
public class AlarmCommandsTest extends StandInTestBase {

    /**
     * Recorded requests begin with "program=<number> proc=<number>", so these numbers must be the
     * ones the commands encode for each procedure.
     */
    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int VIEW = CLDBProg.AlarmViewProc.getNumber();
    private static final int ADD = CLDBProg.AlarmAddProc.getNumber();
    private static final int REMOVE = CLDBProg.AlarmRemoveProc.getNumber();
    private static final int LOOKUP = CLDBProg.AlarmLookupProc.getNumber();
    private static final int UPDATE = CLDBProg.AlarmUpdateProc.getNumber();
    private static final int GROUP_LIST = CLDBProg.AlarmGroupListProc.getNumber();
    private static final int GROUP_UPDATE = CLDBProg.AlarmGroupUpdateProc.getNumber();
    /**
     * Credential text that every expected request embeds: uid 0, gid 0, user root.
     */
    private static final String ROOT = "creds { uid: 0 gids: 0 userName: \"root\" }";

    /**
     * Reply text for the view procedure: one alarm definition, used by the view and names tests
     * and by commands that check names against the defined alarms.
     */
    private static final String DEFINED = "alarms { name: \"NODE_ALARM_MY_SVC_DOWN\" terse: \"nmsd\" id: 200"
            + " displayName: \"My svc down\" type: \"NODE\" serviceName: \"My Service\" service: \"mysvc\""
            + " baseService: true groupName: \"cldb.alarm.group.error\" }";

    /**
     * The cache is cleared first so definitions from an earlier test are dropped, and the view
     * reply for this test is set before any command runs.
     */
    @Before
    public void freshDefinitions() throws Exception {
        PluggableAlarmUtil.resetCache();
        answer(CLDB, VIEW, DEFINED);
    }

    /** The i-th output row as "name=value" pairs. */
    private static String row(CommandOutput out, int i) {
        // Takes top-level output row i, so an index past the last row throws rather than returning
        // an empty string.
        return pairs(out.getOutput().getOutputNodes().get(i));
    }

    /**
     * Joins the children in their output order. A child that only holds nested nodes prints as
     * "name=null", which the summary test relies on, e.g. "cldb.alarm.group.error=null".
     */
    private static String pairs(OutputNode node) {
        List<String> l = new ArrayList<String>();
        for (OutputNode c : node.getChildren()) {
            l.add(c.getName() + "=" + c.getValue());
        }
        return String.join(" ", l);
    }

    /**
     * Returns the first child with this name. On a miss the AssertionError lists the pairs that do
     * exist, so a failure shows the actual row.
     */
    private static OutputNode child(OutputNode node, String name) {
        for (OutputNode c : node.getChildren()) {
            if (name.equals(c.getName())) {
                return c;
            }
        }
        throw new AssertionError("no " + name + " in " + pairs(node));
    }

    /**
     * Compares the whole last request, program and procedure prefix included, so an extra or
     * reordered field fails the test.
     */
    private static void assertRequest(int proc, String text) {
        Assert.assertEquals("program=" + CLDB + " proc=" + proc + " " + text, lastRequest());
    }

    /** Runs the command, which must be refused with this message before any request. */
    private static void refused(String message, String... args) throws Exception {
        // Request count before the command. Comparing it afterwards proves the command was
        // rejected before anything was sent.
        int before = standIn.requests().size();
        Assert.assertEquals(message, onlyError(run(args)).getErrorDescription());
        // On failure the assertion message lists the requests that were sent after all.
        Assert.assertEquals(standIn.requests().subList(before, standIn.requests().size()).toString(),
                before, standIn.requests().size());
    }

    // --- alarm definitions

    @Test
    public void addDerivesTypeAndNamesAndRefusesABadName() throws Exception {
        // Status 0 in the reply is taken as success.
        answer(CLDB, ADD, "status: 0");
        CommandOutput out = run("alarm", "add", "-alarm", "VOLUME_ALARM_NEW", "-terse", "van", "-service", "mysvc");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        // The type is taken from the name prefix, VOLUME_ALARM_NEW giving VOLUME. displayName and
        // uiLabel default to the name, and serviceName defaults to the -service value.
        assertRequest(ADD, "AlarmAddRequest { " + ROOT + " pluggableAlarm { name: \"VOLUME_ALARM_NEW\" terse: \"van\""
                + " displayName: \"VOLUME_ALARM_NEW\" type: \"VOLUME\" uiLabel: \"VOLUME_ALARM_NEW\""
                + " serviceName: \"mysvc\" service: \"mysvc\" } }");
        int before = standIn.requests().size();
        // A name that is only the prefix, with nothing after NODE_ALARM_, is refused.
        Assert.assertEquals("Failed due to Invalid Alarm Name",
                onlyError(run("alarm", "add", "-alarm", "NODE_ALARM_", "-terse", "x")).getErrorDescription());
        // A lower-case spelling of a built-in alarm is refused as existing, so the name check
        // ignores case.
        Assert.assertEquals("Alarm Name already exist.",
                onlyError(run("alarm", "add", "-alarm", "node_alarm_no_heartbeat", "-terse", "x")).getErrorDescription());
        // Only add requests are counted here, since the checks may send other requests such as the
        // definitions view.
        Assert.assertFalse(standIn.requests().subList(before, standIn.requests().size()).stream()
                .anyMatch(r -> r.contains("AlarmAddRequest")));
        // When the server refuses an add, its errMsg text becomes the error description as it
        // stands.
        answer(CLDB, ADD, "status: 17 errMsg: \"exists already\"");
        Assert.assertEquals("exists already",
                onlyError(run("alarm", "add", "-alarm", "NODE_ALARM_X", "-terse", "x")).getErrorDescription());
    }

    @Test
    public void viewShowsTheDefinitions() throws Exception {
        // -limit 5 with no -start is sent as a limiter starting at 0.
        CommandOutput out = run("alarm", "view", "-alarm", "NODE_ALARM_MY_SVC_DOWN", "-limit", "5");
        assertRequest(VIEW, "AlarmViewRequest { alarmname: \"NODE_ALARM_MY_SVC_DOWN\" " + ROOT
                + " limiter { start: 0 limit: 5 } }");
        // baseService true is shown as 1, and the numeric id is shown under the key Id.
        Assert.assertEquals("alarm=NODE_ALARM_MY_SVC_DOWN terse=nmsd displayName=My svc down type=NODE Id=200"
                + " serviceName=My Service service=mysvc baseService=1 alarmGroupName=cldb.alarm.group.error url=0",
                row(out, 0));
        // A non-numeric limit fails with error code 22.
        Assert.assertEquals(22, onlyError(run("alarm", "view", "-limit", "many")).getErrorCode());
    }

    @Test
    public void deleteSendsTheNameAndReportsAFailure() throws Exception {
        answer(CLDB, REMOVE, "status: 0");
        Assert.assertTrue(run("alarm", "delete", "-alarm", "NODE_ALARM_A").getOutput().getOutputErrors().isEmpty());
        assertRequest(REMOVE, "AlarmDeleteRequest { alarmname: \"NODE_ALARM_A\" " + ROOT + " }");
        // Status 2 from the remove procedure is reported as the alarm not being found.
        answer(CLDB, REMOVE, "status: 2");
        Assert.assertEquals("Could not delete alarm, alarm not found",
                onlyError(run("alarm", "delete", "-alarm", "NODE_ALARM_A")).getErrorDescription());
    }

    @Test
    public void namesPrintsTheFixedAndTheDefinedAlarms() throws Exception {
        // names prints to System.out instead of filling the output tree, so stdout is swapped for
        // a buffer. The finally restores it even if run throws, so later tests print normally.
        PrintStream was = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            run("alarm", "names");
        } finally {
            System.setOut(was);
        }
        String text = printed.toString();
        // The fixed alarm names come first, starting with NODE_ALARM_DEBUG_LOGGING. Names from the
        // definitions reply come last. Each name ends with a newline.
        Assert.assertTrue(text, text.startsWith("NODE_ALARM_DEBUG_LOGGING\n"));
        Assert.assertTrue(text, text.endsWith("\nNODE_ALARM_MY_SVC_DOWN\n"));
    }

    // --- raised alarms

    @Test
    public void listSendsTheFilterAndShowsRaisedAlarms() throws Exception {
        // The second alarm in this reply has alarmState false. The count of 3 covers all three
        // alarms.
        answer(CLDB, LOOKUP, "alarmCount: 3"
                + " alarms { alarmName: \"NODE_ALARM_SERVICE_NFS_DOWN\" alarmState: true alarmTimeStamp: 17"
                + " alarmEntity: \"node1\" alarmDesc: \"nfs down\" }"
                + " alarms { alarmName: \"NODE_ALARM_TIME_SKEW\" alarmState: false alarmEntity: \"node1\" }"
                + " alarms { alarmName: \"NODE_ALARM_NO_HEARTBEAT\" alarmState: true alarmTimeStamp: 18"
                + " alarmEntity: \"node1\" alarmDesc: \"quiet\" instanceIds: 5660 groupName: \"g\" }");
        CommandOutput out = run("alarm", "list", "-type", "node", "-entity", "node1", "-limit", "3", "-getcount",
                "-output", "terse");
        // -type node becomes alarmType NODE_ALARM and -getcount sets needAlarmCount. -limit 3 adds
        // no limiter to this request.
        assertRequest(LOOKUP, "AlarmLookupRequest { " + ROOT + " alarms { alarmType: NODE_ALARM alarmEntity: \"node1\" }"
                + " needAlarmCount: true }");
        // Only two rows are shown, because the alarm whose state is false is left out of the
        // output.
        Assert.assertEquals(2, out.getOutput().getOutputNodes().size());
        Assert.assertEquals("en=node1 an=NODE_ALARM_SERVICE_NFS_DOWN st=true sct=17 des=nfs down", row(out, 0));
        // instanceIds shows as instances and groupName as gn. The count ac=3 appears on the last
        // row only, not on row 0.
        Assert.assertEquals("en=node1 an=NODE_ALARM_NO_HEARTBEAT st=true sct=18 instances=5660 des=quiet gn=g ac=3",
                row(out, 1));
        // An unknown type is refused before any request, and the message shows it in upper case.
        refused("Invalid alarm type DISK", "alarm", "list", "-type", "disk");
    }

    @Test
    public void summaryGroupsAlarmsWithTheirEntitiesAndCounts() throws Exception {
        // The third entry carries entityCount and mutedCount but no state. The first two are the
        // entity entries, and the second of them is muted from 5 to 65 for 1 minute.
        answer(CLDB, LOOKUP, "alarmCount: 2"
                + " groupInfo { groupName: \"cldb.alarm.group.error\" numRaised: 2 numMuted: 1 }"
                + " mutedAndRaisedAlarms { alarmMsg { alarmName: \"NODE_ALARM_SERVICE_NFS_DOWN\" alarmState: true"
                + "  alarmTimeStamp: 17 alarmEntity: \"node1\" alarmDesc: \"down\" groupName: \"cldb.alarm.group.error\" } }"
                + " mutedAndRaisedAlarms { alarmMsg { alarmName: \"NODE_ALARM_SERVICE_NFS_DOWN\" alarmState: true"
                + "  alarmTimeStamp: 18 alarmEntity: \"node2\" alarmDesc: \"down\" groupName: \"cldb.alarm.group.error\" }"
                + "  instanceConfig { mutedConfig { muteAtMillis: 5 muteTillMillis: 65 muteForMinutes: 1 } } }"
                + " mutedAndRaisedAlarms { alarmMsg { alarmName: \"NODE_ALARM_SERVICE_NFS_DOWN\""
                + "  groupName: \"cldb.alarm.group.error\" entityCount: 1 mutedCount: 1 } }");
        CommandOutput out = run("alarm", "summary", "-entitylimit", "5", "-type", "node");
        // -entitylimit becomes summaryEntitiesCount, and summary is set to true.
        assertRequest(LOOKUP, "AlarmLookupRequest { " + ROOT + " alarms { alarmType: NODE_ALARM } summary: true"
                + " summaryEntitiesCount: 5 }");
        // The tree nests from top to group to alarm to entities.
        OutputNode top = out.getOutput().getOutputNodes().get(0);
        OutputNode error = child(top, "cldb.alarm.group.error");
        Assert.assertEquals("alarm count=2 cldb.alarm.group.error=null", pairs(top));
        OutputNode nfs = child(error, "NODE_ALARM_SERVICE_NFS_DOWN");
        // The group node shows numRaised as group total and numMuted as muted count.
        Assert.assertEquals("group total=2 muted count=1 NODE_ALARM_SERVICE_NFS_DOWN=null", pairs(error));
        Assert.assertEquals("total=2 muted count=1 entities=null", pairs(nfs));
        // Only the first entity is a child. The others follow it as its peers.
        OutputNode first = child(nfs, "entities");
        Assert.assertEquals("entity=node1 alarm state=true alarm statechange time=17 description=down", pairs(first));
        // A muted entity also carries muteAtMillis, muteTillMillis and the duration with " mins"
        // added.
        Assert.assertEquals("entity=node2 alarm state=true alarm statechange time=18 description=down"
                + " muted time=5 mute upto=65 mute duration=1 mins", pairs(first.getPeers().get(0)));
        // summary has no default entity limit, so leaving it out is refused.
        refused("Required parameter missing: entitylimit", "alarm", "summary");
    }

    @Test
    public void raiseAndClearSendTheAlarmWithItsState() throws Exception {
        answer(CLDB, UPDATE, "status: 0");
        // The name is upper-cased. Because it is a known alarm, alarmId is filled in, and raise
        // sends alarmState true.
        Assert.assertTrue(run("alarm", "raise", "-alarm", "node_alarm_service_nfs_down", "-entity", "node1",
                "-description", "nfs went down").getOutput().getOutputErrors().isEmpty());
        assertRequest(UPDATE, "AlarmUpdateRequest { " + ROOT + " alarms { alarmName: \"NODE_ALARM_SERVICE_NFS_DOWN\""
                + " alarmState: true alarmId: NODE_ALARM_SERVICE_NFS_DOWN alarmType: NODE_ALARM alarmEntity: \"node1\""
                + " alarmDesc: \"nfs went down\" } }");
        // Status 2 from update becomes "No such entity", and status 22 becomes "Alarm not found".
        answer(CLDB, UPDATE, "status: 2");
        Assert.assertEquals("Operation failed. Error: No such entity", onlyError(run("alarm", "clear", "-alarm",
                "VOLUME_ALARM_MY_QUOTA", "-entity", "v1", "-description", "")).getErrorDescription());
        // An unknown alarm name gets no alarmId, and the empty -description is left out of the
        // request.
        assertRequest(UPDATE, "AlarmUpdateRequest { " + ROOT + " alarms { alarmName: \"VOLUME_ALARM_MY_QUOTA\""
                + " alarmState: false alarmType: VOLUME_ALARM alarmEntity: \"v1\" } }");
        answer(CLDB, UPDATE, "status: 22");
        Assert.assertEquals("Operation failed. Error: Alarm not found",
                onlyError(run("alarm", "clear", "-alarm", "CLUSTER_ALARM_X")).getErrorDescription());
    }

    @Test
    public void clearmultiClearsEachListedAlarm() throws Exception {
        answer(CLDB, UPDATE, "status: 0");
        // The empty entry between the commas is skipped. A cluster alarm takes no entity. For an
        // AE alarm everything after the first colon, "ae1:g", is the entity.
        Assert.assertTrue(run("alarm", "clearmulti", "-alarm", "CLUSTER_ALARM_X,,NODE_ALARM_Y:node1,AE_ALARM_Z:ae1:g")
                .getOutput().getOutputErrors().isEmpty());
        assertRequest(UPDATE, "AlarmUpdateRequest { " + ROOT
                + " alarms { alarmName: \"CLUSTER_ALARM_X\" alarmState: false alarmType: CLUSTER_ALARM }"
                + " alarms { alarmName: \"NODE_ALARM_Y\" alarmState: false alarmType: NODE_ALARM alarmEntity: \"node1\" }"
                + " alarms { alarmName: \"AE_ALARM_Z\" alarmState: false alarmType: AE_ALARM alarmEntity: \"ae1:g\" } }");
        // These failures appear in the output error list and no request is added for them.
        int before = standIn.requests().size();
        Assert.assertEquals("entity name missing for alarm NODE_ALARM_Y",
                run("alarm", "clearmulti", "-alarm", "CLUSTER_ALARM_X,NODE_ALARM_Y").getOutput().getOutputErrors()
                        .get(0).getErrorDescription());
        // For clearmulti an AE entity whose second part is numeric, "1" here, is refused as an
        // invalid ae type.
        Assert.assertEquals("invalid ae type 1 for alarm AE_ALARM_Z",
                run("alarm", "clearmulti", "-alarm", "AE_ALARM_Z:ae1:1").getOutput().getOutputErrors()
                        .get(0).getErrorDescription());
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void clearallClearsInBulk() throws Exception {
        answer(CLDB, UPDATE, "status: 0");
        Assert.assertTrue(run("alarm", "clearall").getOutput().getOutputErrors().isEmpty());
        // With no alarm names, clearall sends only bulkState false.
        assertRequest(UPDATE, "AlarmUpdateRequest { " + ROOT + " bulkState: false }");
        int before = standIn.requests().size();
        // An unknown -cluster gives error code 133 before any request is sent.
        Assert.assertEquals(133, onlyError(run("alarm", "clearall", "-cluster", "no.such.cluster")).getErrorCode());
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void muteTakesEachEntrysMinutesOverTheDefault() throws Exception {
        answer(CLDB, UPDATE, "status: 0");
        // Entries are name:entity:minutes. "@" in an entity is sent as ":" (h@p becomes h:p). The
        // cluster alarm gets entity "CLUSTER". For the AE alarm both parts form the entity, so it
        // takes the default of 30 minutes.
        Assert.assertTrue(run("alarm", "mute", "-alarm", "CLUSTER_ALARM_X,NODE_ALARM_Y:h@p:15,AE_ALARM_Z:ae1:1",
                "-muteminutes", "30").getOutput().getOutputErrors().isEmpty());
        assertRequest(UPDATE, "AlarmUpdateRequest { " + ROOT + " configUpdate: false instanceUpdate {"
                + " oper: UpdateMutePeriod"
                + " instanceConfig { alarmname: \"CLUSTER_ALARM_X\" entityname: \"CLUSTER\" mutedConfig { muteForMinutes: 30 } }"
                + " instanceConfig { alarmname: \"NODE_ALARM_Y\" entityname: \"h:p\" mutedConfig { muteForMinutes: 15 } }"
                + " instanceConfig { alarmname: \"AE_ALARM_Z\" entityname: \"ae1:1\" mutedConfig { muteForMinutes: 30 } } } }");
        // A node alarm with an entity but no minutes, and no -muteminutes, is refused.
        refused("insuffecient parameters for alarm NODE_ALARM_Y:node1", "alarm", "mute", "-alarm", "NODE_ALARM_Y:node1");
        // For a cluster alarm the second part is read as minutes, so -5 is a negative duration,
        // and the message shows the entity CLUSTER.
        refused("invalid mute duration: -5 for alarm CLUSTER_ALARM_X:CLUSTER", "alarm", "mute", "-alarm",
                "CLUSTER_ALARM_X:-5");
        // Minutes that are not a number are refused, with the bad text shown in brackets.
        refused("failed to parse mute duration[soon] for alarm NODE_ALARM_Y:n", "alarm", "mute", "-alarm",
                "NODE_ALARM_Y:n:soon");
    }

    @Test
    public void unmuteSendsZeroMinutes() throws Exception {
        answer(CLDB, UPDATE, "status: 0");
        // Unmute sends each instance with muteForMinutes 0. The AE entity again keeps both of its
        // parts.
        Assert.assertTrue(run("alarm", "unmute", "-alarm", "VOLUME_ALARM_Q:v1,AE_ALARM_Z:ae1:0")
                .getOutput().getOutputErrors().isEmpty());
        assertRequest(UPDATE, "AlarmUpdateRequest { " + ROOT + " configUpdate: false instanceUpdate {"
                + " oper: UpdateMutePeriod"
                + " instanceConfig { alarmname: \"VOLUME_ALARM_Q\" entityname: \"v1\" mutedConfig { muteForMinutes: 0 } }"
                + " instanceConfig { alarmname: \"AE_ALARM_Z\" entityname: \"ae1:0\" mutedConfig { muteForMinutes: 0 } } } }");
        // A third part on a non-AE alarm is refused. The message lists the parts after the name.
        refused("alarm VOLUME_ALARM_Q:v1 has invalid(too many) parameters [v1, 3]", "alarm", "unmute", "-alarm",
                "VOLUME_ALARM_Q:v1:3");
        // On a refused unmute, the server's errMsg is appended to the fixed message.
        answer(CLDB, UPDATE, "status: 13 errMsg: \"not allowed\"");
        Assert.assertEquals("Failed to unmute alarm instances. not allowed",
                onlyError(run("alarm", "unmute", "-alarm", "CLUSTER_ALARM_X")).getErrorDescription());
    }

    // --- email configuration and groups

    @Test
    public void configLoadShowsEachAlarmsEmailSettings() throws Exception {
        // The second alarm has no config message, so it is shown as ind=false with an empty email.
        answer(CLDB, LOOKUP, "alarms { alarmName: \"NODE_ALARM_A\" alarmConfigMsg { needIndividualEmail: true"
                + " email: \"ops@example.org\" } } alarms { alarmName: \"NODE_ALARM_B\" }");
        CommandOutput out = run("alarm", "config", "load", "-output", "terse");
        // config load sends a summary lookup with no alarm filter.
        assertRequest(LOOKUP, "AlarmLookupRequest { " + ROOT + " summary: true }");
        Assert.assertEquals("an=NODE_ALARM_A ind=true em=ops@example.org", row(out, 0));
        Assert.assertEquals("an=NODE_ALARM_B ind=false em=", row(out, 1));
    }

    @Test
    public void configSaveSendsNameIndividualEmailTriples() throws Exception {
        answer(CLDB, UPDATE, "status: 0");
        // The values are read in threes: name, individual flag, email. The empty-name triple is
        // skipped. With -1 the flag is left unset, an empty third value sends email "", and a
        // missing third value sends no email at all.
        Assert.assertTrue(run("alarm", "config", "save", "-values",
                "NODE_ALARM_SERVICE_NFS_DOWN,1,ops@example.org,,0,,MY_ALARM,-1,,VOLUME_ALARM_Q,0")
                .getOutput().getOutputErrors().isEmpty());
        assertRequest(UPDATE, "AlarmUpdateRequest { " + ROOT
                + " alarms { alarmName: \"NODE_ALARM_SERVICE_NFS_DOWN\" alarmId: NODE_ALARM_SERVICE_NFS_DOWN"
                + " alarmConfigMsg { needIndividualEmail: true email: \"ops@example.org\" } }"
                + " alarms { alarmName: \"MY_ALARM\" alarmConfigMsg { email: \"\" } }"
                + " alarms { alarmName: \"VOLUME_ALARM_Q\" alarmConfigMsg { needIndividualEmail: false } }"
                + " configUpdate: true }");
        // An email without the expected form is refused before any request.
        refused("Invalid Email format in configuration", "alarm", "config", "save", "-values", "NODE_ALARM_A,1,ops");
        // Leaving out -values is refused as an invalid configuration.
        refused("Invalid configuration", "alarm", "config", "save");
        answer(CLDB, UPDATE, "status: 13");
        // A nonzero status without errMsg comes back as that number as the error code.
        Assert.assertEquals(13, onlyError(run("alarm", "config", "save", "-values", "NODE_ALARM_A,1,")).getErrorCode());
    }

    @Test
    public void listGroupShowsEachGroupsEmailsAndAlarms() throws Exception {
        answer(CLDB, GROUP_LIST, "alarmGroups { groupName: \"cldb.alarm.group.error\" eaTuple { emails: \"a@x.org\""
                + " emails: \"b@x.org\" alarms: \"NODE_ALARM_A\" } } alarmGroups { groupName: \"cldb.alarm.group.info\" }");
        CommandOutput out = run("alarm", "group", "listGroup", "-start", "0", "-limit", "5", "-output", "terse");
        // The list request is checked one from the end because the command sends another request
        // after it.
        Assert.assertEquals("program=" + CLDB + " proc=" + GROUP_LIST + " AlarmGroupListRequest { " + ROOT
                + " limiter { start: 0 limit: 5 } }", standIn.requests().get(standIn.requests().size() - 2));
        Assert.assertEquals(2, out.getOutput().getOutputNodes().size());
        OutputNode error = out.getOutput().getOutputNodes().get(0);
        Assert.assertEquals("gn=cldb.alarm.group.error em=a@x.org an=NODE_ALARM_A", pairs(error));
        // The second email is not a separate child. It follows the em node as its peer.
        Assert.assertEquals("b@x.org", child(error, "em").getPeers().get(0).getValue());
        Assert.assertEquals("gn=cldb.alarm.group.info", row(out, 1));
    }

    @Test
    public void groupEditsAddAndRemoveEmailsAndAlarms() throws Exception {
        answer(CLDB, GROUP_UPDATE, "status: 0");
        String[][] cases = {
            {"addEmails", "-emails", "a@x.org, b@x.org", "email { toAdd: \"a@x.org\" toAdd: \" b@x.org\" }"},
            {"deleteEmails", "-emails", "a@x.org", "email { toRemove: \"a@x.org\" }"},
            {"addAlarms", "-alarms", "NODE_ALARM_A,NODE_ALARM_B", "alarm { toAdd: \"NODE_ALARM_A\" toAdd: \"NODE_ALARM_B\" }"},
            {"deleteAlarms", "-alarms", "NODE_ALARM_A", "alarm { toRemove: \"NODE_ALARM_A\" }"},
        };
        for (String[] c : cases) {
            Assert.assertTrue(c[0], run("alarm", "group", c[0], "-groupname", "g1", c[1], c[2])
                    .getOutput().getOutputErrors().isEmpty());
            assertRequest(GROUP_UPDATE, "AlarmGroupUpdateRequest { " + ROOT + " groupName: \"g1\" " + c[3] + " }");
            // Each subcommand is refused without -groupname before any request.
            refused("Required parameter missing: groupname", "alarm", "group", c[0], c[1], c[2]);
        }
        answer(CLDB, GROUP_UPDATE, "status: 2 errMsg: \"no such group\"");
        // The failure message names the group and appends the server's errMsg.
        Assert.assertEquals("Failed to update AlarmGroup g9 no such group",
                onlyError(run("alarm", "group", "deleteAlarms", "-groupname", "g9", "-alarms", "A")).getErrorDescription());
    }

    // --- rules of list

    @Test
    public void listOptionsThatDontGoTogetherAreRefusedBeforeAnyRequest() throws Exception {
        // These option clashes are all refused before any request.
        refused("Invalid to use alarm along with type", "alarm", "list", "-type", "node", "-alarm", "NODE_ALARM_A");
        // -from must not be larger than -till; here 10 against 5 is refused.
        refused("Invalid values for -from/-till. -from[10] can not be less than -till[5]",
                "alarm", "list", "-from", "10", "-till", "5");
        refused("Invalid sortkey: name", "alarm", "list", "-sortby", "name");
        refused("Invalid use of sortorder. Must be used with sortby", "alarm", "list", "-sortorder", "asc");
        refused("Invalid to use -entitylimit without -summary true|1", "alarm", "list", "-entitylimit", "5");
        refused("Invalid to use -entitylimit without -summary true|1",
                "alarm", "list", "-summary", "false", "-entitylimit", "5");
        // entitylimit is capped at 30, so 31 is refused.
        refused("Invalid value for entitylimit. Max allowed is 30",
                "alarm", "list", "-summary", "true", "-entitylimit", "31");
        refused("Invalid use of s3account. Cant be used with s3cluster.",
                "alarm", "list", "-s3account", "a1", "-s3cluster", "true");
        refused("Invalid use of s3account or s3cluster cant be used witheither of [type, entity, alarm].",
                "alarm", "list", "-s3cluster", "true", "-entity", "n1");
    }

    @Test
    public void listSendsStartLimitTimeFrameAndHistoryAndShowsClearedAlarms() throws Exception {
        answer(CLDB, LOOKUP, "alarms { alarmName: \"NODE_ALARM_A\" alarmState: false alarmEntity: \"n1\""
                + " clearedTimeStamp: 99 }");
        CommandOutput out = run("alarm", "list", "-start", "0", "-limit", "1", "-from", "5", "-history",
                "-alarm", "node_alarm_a");
        // The name is upper-cased and its type is derived from the prefix. -history sets
        // clearedAlarmsOnly and -from 5 becomes the timeFrame minimum. With -start given, a
        // limiter is sent.
        assertRequest(LOOKUP, "AlarmLookupRequest { " + ROOT + " alarms { alarmName: \"NODE_ALARM_A\""
                + " alarmType: NODE_ALARM } limiter { start: 0 limit: 1 } clearedAlarmsOnly: true"
                + " timeFrame { minValue: 5 } }");
        // with -history a cleared alarm is shown, with its clear time
        Assert.assertEquals("entity=n1 alarm name=NODE_ALARM_A alarm state=false alarm statechange time=0"
                + " description= alarm cleared time=99", row(out, 0));
        // The one cleared alarm is the only row.
        Assert.assertEquals(1, out.getOutput().getOutputNodes().size());
    }

    @Test
    public void mutedAndAllListTheirOwnRepliesAndExcludeEachOther() throws Exception {
        // One reply serves both runs: -muted reads the alarmInstanceConfig entries and -all reads
        // mutedAndRaisedAlarms.
        answer(CLDB, LOOKUP, "alarmInstanceConfig { alarmname: \"NODE_ALARM_A\" entityname: \"n1\" alarmGroup: \"g\""
                + " mutedConfig { muteAtMillis: 1 muteTillMillis: 61 muteForMinutes: 1 } }"
                + " mutedAndRaisedAlarms { alarmMsg { alarmName: \"NODE_ALARM_B\" alarmState: true alarmEntity: \"n2\" }"
                + " instanceConfig { mutedConfig { muteForMinutes: 7 } } }");
        CommandOutput out = run("alarm", "list", "-muted", "-limit", "1", "-output", "terse");
        Assert.assertTrue(lastRequest(), lastRequest().endsWith(" mutedAlarmsOnly: true }"));
        Assert.assertEquals("an=NODE_ALARM_A en=n1 gn=g mt=1 mup=61 md=1 mins", row(out, 0));
        out = run("alarm", "list", "-all", "-limit", "1", "-output", "terse");
        Assert.assertTrue(lastRequest(), lastRequest().endsWith(" mutedAndRaisedAlarms: true }"));
        // Fields missing from the reply are shown as 0, or as empty for text.
        Assert.assertEquals("en=n2 an=NODE_ALARM_B st=true sct=0 des= mt=0 mup=0 md=7 mins", row(out, 0));
        int before = standIn.requests().size();
        // These pairs throw an exception instead of adding an output error, and the message starts
        // with "Cannot use ".
        for (String[] both : new String[][] {{"-history", "-muted"}, {"-muted", "-all"}, {"-history", "-all"}}) {
            try {
                run("alarm", "list", both[0], both[1]);
                Assert.fail(String.join(" ", both));
            } catch (Exception e) {
                Assert.assertTrue(e.getMessage(), e.getMessage().startsWith("Cannot use "));
            }
        }
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void anS3AccountIsLookedUpForItsIdFirst() throws Exception {
        // The account id is fetched from a different program before the alarm lookup is sent.
        int s3 = MapRProgramId.CldbS3ServerProgramId.getNumber();
        int info = S3ServerProg.S3AccountInfoProc.getNumber();
        answer(s3, info, "status: 0 account { id: 7 }");
        answer(CLDB, LOOKUP, "alarms { alarmName: \"AE_ALARM_AEQUOTA_EXCEEDED\" alarmState: true alarmEntity: \"acct1\" }");
        CommandOutput out = run("alarm", "list", "-s3account", "acct1", "-limit", "1");
        List<String> r = standIn.requests();
        // The account request comes just before the lookup. Its domainName value is not checked
        // here.
        Assert.assertTrue(r.get(r.size() - 2), r.get(r.size() - 2).startsWith("program=" + s3 + " proc=" + info
                + " S3AccountInfoRequest { domainName: "));
        Assert.assertTrue(r.get(r.size() - 2), r.get(r.size() - 2).contains(" accountName: \"acct1\" "));
        // Account id 7 from the reply becomes objectStoreAccountId in the lookup.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith(" s3AlarmParam { s3Account { objectStoreAccountId: 7 } } }"));
        Assert.assertEquals("acct1", child(out.getOutput().getOutputNodes().get(0), "entity").getValue());
        // A nonzero status when fetching the account stops the command with an exception, so no
        // lookup is sent.
        answer(s3, info, "status: 2");
        try {
            run("alarm", "list", "-s3account", "acct1");
            Assert.fail();
        } catch (Exception e) {
            Assert.assertEquals("Unable to fetch accountId for given alarm", e.getMessage());
        }
        Assert.assertFalse(lastRequest(), lastRequest().contains("AlarmLookupRequest"));
    }

    @Test
    public void tableAlarmDescriptionsNameTheirTables() throws Exception {
        // The description holds a "Fids:" list of space-separated entries, each with a comma part.
        answer(CLDB, LOOKUP, "alarms { alarmName: \"VOLUME_ALARM_TABLE_REPL_ERROR\" alarmState: true"
                + " alarmEntity: \"v1\" alarmDesc: \"replication failed Fids: 2049.77.5,x nofid,y\" }");
        // As expected here, "Fids:" becomes "eg." and each entry keeps only the text before its
        // comma.
        CommandOutput out = run("alarm", "list", "-limit", "1");
        // fids that lead to no path stay as they are
        Assert.assertEquals("replication failed eg. 2049.77.5 nofid",
                child(out.getOutput().getOutputNodes().get(0), "description").getValue());
    }
}
