/*
 * Runs the entity list, info, exists, modify, remove and create commands and checks both the
 * requests they send and the output they build from canned replies. Each test first sets a reply
 * for a program and procedure with answer, then calls run, and reads the requests the commands
 * sent from standIn.requests() or lastRequest(). That request log grows across tests, so a test
 * that counts requests records its size first and compares only what follows. Argument errors are
 * expected to be refused locally, with no request added to the log.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;

/** The entity commands against the server stand-in. */
public class EntityCommandsTest extends StandInTestBase {

    /**
     * Program and procedure numbers serve two purposes: they pick which canned reply answers a
     * call, and they appear in the "program=N proc=M" prefix of each logged request.
     */
    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int LOOKUP = CLDBProg.AeLookupProc.getNumber();
    private static final int CONFIG = CLDBProg.CLDBConfigProc.getNumber();

    /**
     * Flattens one output row into column name to value. The LinkedHashMap keeps column order, and
     * a repeated child name would overwrite the earlier value.
     */
    private static Map<String, Object> row(OutputNode node) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (OutputNode c : node.getChildren()) {
            m.put(c.getName(), c.getValue());
        }
        return m;
    }

    private static void assertNoErrors(CommandOutput out) {
        // The list of errors becomes the failure message, so a failing run shows what the command
        // reported.
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
    }

    @Test
    public void listSendsFilterAndPageAndShowsEntitiesWithTheirAlarmAndDomainEmail() throws Exception {
        // The config reply supplies the domain name, which list uses to build an email for an
        // entity that has none.
        answer(CLDB, CONFIG, "status: 0 params { params { keys: \"mapr.domainname\" values: \"example.com\" } }");
        answer(CLDB, LOOKUP, "aeProperty { aeKey { name: \"root\" type: false } quotaSizeMB: 1024 usedSizeMB: 77"
                + " aeAlarms { alarmId: AE_ALARM_AEQUOTA_EXCEEDED alarmTimeStamp: 1700000000000 } }"
                + " aeProperty { aeKey { name: \"staff\" type: true } email: \"s@x.com\" } total: 2");
        // Index of the first request this test causes; anything before it belongs to earlier
        // tests.
        int before = standIn.requests().size();
        CommandOutput out = run("entity", "list", "-filter", "[n==r*]", "-alarmedentities", "true", "-limit", "5");
        assertNoErrors(out);
        List<String> sent = standIn.requests().subList(before, standIn.requests().size());
        Assert.assertEquals(3, sent.size()); // the settings, then two pages: the second one is empty
        // The filter [n==r*] is sent as fieldId 3 with EqualTo and the string r*, -alarmedentities
        // becomes alarmedAes, and -limit 5 fills the first limiter.
        Assert.assertTrue(sent.get(1), sent.get(1).endsWith("alarmedAes: true filter { fieldId: 3 fieldOp: EqualTo"
                + " fieldVal { valString: \"r*\" } filterOp: AND } limiter { start: 0 limit: 5 } }"));
        // The first page returned 2 of the 5 asked for, so the next page starts at 2 and asks for
        // the remaining 5 - 2 = 3.
        Assert.assertTrue(sent.get(2), sent.get(2).contains("limiter { start: 2 limit: 3 }"));
        List<OutputNode> rows = out.getOutput().getOutputNodes();
        Assert.assertEquals(2, rows.size());
        Map<String, Object> root = row(rows.get(0));
        Assert.assertEquals(1024L, root.get("EntityQuota"));
        Assert.assertEquals(77L, root.get("DiskUsage"));
        // root has no email of its own, so its name is joined to the configured domain: root + "@"
        // + example.com.
        Assert.assertEquals("root@example.com", root.get("EntityEmail"));
        Assert.assertEquals(1700000000000L, root.get("EntityQuotaExceededAlarm"));
        Assert.assertEquals(0, root.get("EntityId"));
        // An entity with its own email keeps it; no domain address is built for it.
        Assert.assertEquals("s@x.com", row(rows.get(1)).get("EntityEmail"));
    }

    @Test
    public void listShowsAnObjectStoreAccountTersely() throws Exception {
        // The second entry's key has only an objectStoreAccountId and no name, which is how an
        // account is told apart from a user or group.
        answer(CLDB, LOOKUP, "aeProperty { aeKey { name: \"root\" type: false } }"
                + " aeProperty { aeKey { objectStoreAccountId: 9 } objStoreProperties { accountName: \"acct\""
                + " labelName: \"lab\" minReplication: 2 desiredReplication: 3 numECDataColumns: 4"
                + " numECParityColumns: 2 numECLocalParityColumns: 1 } }");
        CommandOutput out = run("entity", "list", "-output", "terse", "-objectstoreae", "true");
        // -objectstoreae true sets showObjectStoreAccounts on the request.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("showObjectStoreAccounts: true }"));
        Map<String, Object> acct = row(out.getOutput().getOutputNodes().get(1));
        // In terse output an account row has no type column "t".
        Assert.assertFalse(acct.containsKey("t"));
        Assert.assertEquals(9, acct.get("aeaid"));
        Assert.assertEquals("acct", acct.get("n"));
        // The EC cell joins data, parity and local parity counts with "+": 4, 2 and 1 give
        // "4+2+1".
        Assert.assertEquals("4+2+1", acct.get("ec"));
        // In the text table the account's first cell is empty and its name stays under its heading.
        String[] text = run("entity", "list", "-objectstoreae", "true").toString().split("\n");
        Assert.assertEquals(text[0].indexOf("EntityName"), text[2].indexOf("acct"));
    }

    @Test
    public void infoLooksUpOneGroup() throws Exception {
        answer(CLDB, LOOKUP, "aeProperty { aeKey { name: \"staff\" type: true } aeVolumeCount: 4 }");
        // -type 1 is sent as type: true, the group form of the key.
        CommandOutput out = run("entity", "info", "-type", "1", "-name", "staff", "-cluster", CLUSTER);
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + LOOKUP
                + " AeLookupRequest { keys { name: \"staff\" type: true } creds {"));
        Assert.assertEquals(4, row(out.getOutput().getOutputNodes().get(0)).get("VolumeCount"));
        // An empty -name is refused with code 22.
        Assert.assertEquals(22, onlyError(run("entity", "info", "-name", "")).getErrorCode());
    }

    @Test
    public void existsAsksTheSystemNotTheServer() throws Exception {
        // No reply is set for exists; the unchanged request count at the end shows both calls were
        // answered without the server.
        int before = standIn.requests().size();
        CommandOutput out = run("entity", "exists", "-type", "0", "-name", "root");
        assertNoErrors(out);
        Assert.assertEquals(1, out.getOutput().getOutputNodes().size());
        // A name with a quote and a space matches no user, and the command reports code 10005.
        OutputError e = onlyError(run("entity", "exists", "-type", "0", "-name", "no'such user"));
        Assert.assertEquals(10005, e.getErrorCode());
        Assert.assertEquals(before, standIn.requests().size());
    }

    @Test
    public void modifySendsTheSameChangeForEachValidEntry() throws Exception {
        answer(CLDB, CLDBProg.AeModifyProc.getNumber(), "status: 0");
        // Of the five entries, only alice (type 0), staff (type 1) and bob (no prefix, sent as
        // type false) are kept; "2:x" has an unknown type and "0:" has no name.
        assertNoErrors(run("entity", "modify", "-entities", "0:alice,1:staff,bob,2:x,0:", "-quota", "2G",
                "-email", " a@b.com "));
        // 2G becomes 2048 MB, and the email is trimmed of its surrounding spaces; every kept
        // entity carries the same properties.
        String props = "quotaSizeMB: 2048 email: \"a@b.com\" }";
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("aes { aeKey { name: \"alice\" type: false } " + props
                + " aes { aeKey { name: \"staff\" type: true } " + props
                + " aes { aeKey { name: \"bob\" type: false } " + props + " }"));
    }

    @Test
    public void removeShowsTheServersStatusAsText() throws Exception {
        answer(CLDB, CLDBProg.AeRemoveProc.getNumber(), "status: 2");
        OutputError e = onlyError(run("entity", "remove", "-name", "bob", "-type", "0"));
        Assert.assertEquals(2, e.getErrorCode());
        // Without an errMsg, status 2 is shown as the errno text after the command's own prefix.
        Assert.assertEquals("ERROR Removing Entity: No such file or directory", e.getErrorDescription());
        // -name and -type are sent as one aeKeys entry, type 0 being false.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("aeKeys { name: \"bob\" type: false } }"));
    }

    @Test
    public void createSendsTheAccountAndShowsTheServersMessage() throws Exception {
        answer(CLDB, CLDBProg.AeCreateProc.getNumber(), "status: 17 errMsg: \"account exists\"");
        OutputError e = onlyError(run("entity", "create", "-id", "7", "-name", "acct", "-label", "lab",
                "-minreplication", "2", "-replication", "3", "-ecscheme", "4+2", "-advisoryquota", "1T"));
        Assert.assertEquals(17, e.getErrorCode());
        // When the reply carries errMsg, it replaces the errno text in the description.
        Assert.assertEquals("ERROR Creating Entity: account exists", e.getErrorDescription());
        // -ecscheme 4+2 fills only the data and parity counts, with no local parity field, and
        // -advisoryquota 1T becomes 1024 × 1024 = 1048576 MB.
        Assert.assertEquals("program=" + CLDB + " proc=" + CLDBProg.AeCreateProc.getNumber() + " AeCreateRequest {"
                + " aeProps { aeKey { objectStoreAccountId: 7 } objStoreProperties { accountName: \"acct\""
                + " labelName: \"lab\" minReplication: 2 desiredReplication: 3 numECDataColumns: 4"
                + " numECParityColumns: 2 } quotaAdvisorySizeMB: 1048576 } }", lastRequest());
    }

    @Test
    public void badArgumentsAreRefusedBeforeAnyRequest() throws Exception {
        int before = standIn.requests().size();
        Assert.assertEquals("Invalid sortkey: size", onlyError(run("entity", "list", "-sortby", "size")).getErrorDescription());
        // A cluster name the commands don't know is refused with code 133.
        Assert.assertEquals(133, onlyError(run("entity", "list", "-cluster", "no.such.cluster")).getErrorCode());
        Assert.assertEquals("Invalid params: -name or -type not expected with -entities",
                onlyError(run("entity", "remove", "-name", "a", "-entities", "b")).getErrorDescription());
        Assert.assertEquals("Invalid Entities, no single valid entity",
                onlyError(run("entity", "modify", "-entities", "2:x,0:,:y", "-quota", "1")).getErrorDescription());
        Assert.assertEquals("Entity type not provided for entity",
                onlyError(run("entity", "remove", "-name", "bob")).getErrorDescription());
        // An email with no "@" is refused with code 22 before modify sends anything.
        Assert.assertEquals(22, onlyError(run("entity", "modify", "-name", "bob", "-type", "0", "-email", "not-an-address")).getErrorCode());
        // This create carries both a one-number -ecscheme and a quota with an unknown suffix;
        // either way it fails with code 22 before sending.
        Assert.assertEquals(22, onlyError(run("entity", "create", "-id", "1", "-name", "a", "-label", "l",
                "-minreplication", "1", "-replication", "1", "-ecscheme", "4", "-quota", "3Q")).getErrorCode());
        // A non-numeric -replication gets its own message rather than a code check.
        Assert.assertEquals("Invalid replication", onlyError(run("entity", "create", "-id", "1", "-name", "a", "-label", "l",
                "-minreplication", "1", "-replication", "two", "-ecscheme", "4+2")).getErrorDescription());
        Assert.assertEquals(before, standIn.requests().size());
    }
}
