/*
 * Tests security policy create, modify, info, list, export, import and attach against scripted
 * replies from the policy server program, and from the CLDB program for attach. create and modify
 * first look the policy up by name, so each test scripts the lookup reply before the create or
 * update one. The lookup status picks the path: status 2 means the policy is absent, and status 0
 * with properties means it exists. Requests are checked as text, including how option words become
 * ACE lists, audit operation enums and sort keys. export and import are checked through what they
 * print, which printed captures from standard output.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.PolicyServerProto.SecurityPolicyProc;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Assert;
import org.junit.Assume;
import org.junit.Test;

/** security policy create, modify, list, info, import, export and attach against the server stand-in. */
public class SecurityPolicyCommandsTest extends StandInTestBase {

    /**
     * Program and procedure numbers; request turns a pair into the prefix of a recorded request
     * line.
     */
    private static final int POLICY = MapRProgramId.PolicyServerProgramId.getNumber();
    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int LOOKUP = SecurityPolicyProc.LookupSecurityPolicyProc.getNumber();
    private static final int CREATE = SecurityPolicyProc.SecurityPolicyCreateProc.getNumber();
    private static final int UPDATE = SecurityPolicyProc.SecurityPolicyUpdateProc.getNumber();
    private static final int LIST = SecurityPolicyProc.SecurityPolicyListProc.getNumber();
    private static final int ATTACH = CLDBProg.SecurityPolicyBulkAttachProc.getNumber();
    /** A policy leaving read (bit 2) and write (bit 3) out of auditing, with a read short form and one file ACE. */
    private static final String PII = "policyName: \"pii\" policyId: 7 description: \"for pii\" ctime: 1700000000000"
            + " wireSecurityEnabled: true auditDataAccess: true fsAuditDisabledOperations: 12"
            + " fileAces { aces { accessType: AceWrite boolExp: \"u:bin\" } } readAces: \"u:bin g:staff |\""
            + " taggingAllowed: true accessControl: Armed";

    /**
     * The prefix each recorded request line begins with, up to the request's message name.
     */
    private static String request(int program, int proc) {
        return "program=" + program + " proc=" + proc + " ";
    }

    @Test
    public void createSendsThePropertiesWithReadAcesInShortForm() throws Exception {
        answer(POLICY, LOOKUP, "status: 2");
        answer(POLICY, CREATE, "status: 0");
        // Several option words are normalised here. +read,+GetAttr map to AuditRead and
        // AuditGetattr whatever their case. The -readaces text "u:bin | g:staff" is stored with
        // operands first and the operator last, as "u:bin g:staff |". -writefileace becomes a
        // single AceWrite entry in fileAces.
        CommandOutput out = run("security", "policy", "create", "-name", "pii", "-description", "for pii",
                "-accesscontrol", "Denied", "-auditenabled", "true", "-dataauditops", "+read,+GetAttr",
                "-readaces", "u:bin | g:staff", "-writefileace", "u:bin");
        Assert.assertEquals("Successfully created security policy 'pii'", out.getOutput().getMessages().get(0));
        String sent = lastRequest();
        Assert.assertTrue(sent, sent.startsWith(request(POLICY, CREATE) + "SecurityPolicyCreateRequest { creds {"));
        Assert.assertTrue(sent, sent.contains("properties { policyName: \"pii\" description: \"for pii\" auditDataAccess: true"
                + " fileAces { aces { accessType: AceWrite boolExp: \"u:bin\" } } readAces: \"u:bin g:staff |\""
                + " accessControl: Denied }"));
        Assert.assertTrue(sent, sent.endsWith("fsAuditEnabledOperations: AuditRead fsAuditEnabledOperations: AuditGetattr }"));
    }

    @Test
    public void createRefusesBadNamesOpsAndAnExistingPolicy() throws Exception {
        int sent = standIn.requests().size();
        // A name containing a space is refused before any request is sent.
        Assert.assertTrue(onlyError(run("security", "policy", "create", "-name", "p i")).getErrorDescription()
                .startsWith("Invalid characters in security policy name 'p i'."));
        Assert.assertEquals(sent, standIn.requests().size());
        answer(POLICY, LOOKUP, "status: 2");
        // Each dataauditops entry needs a + or - sign and a known operation. chmod is not an
        // operation, +all must stand alone, and + and - cannot be mixed in one list.
        Assert.assertEquals("Invalid dataauditops text specified, text = read",
                onlyError(run("security", "policy", "create", "-name", "p", "-dataauditops", "read")).getErrorDescription());
        Assert.assertEquals("Invalid dataauditops text specified, text = +read,+chmod",
                onlyError(run("security", "policy", "create", "-name", "p", "-dataauditops", "+read,+chmod")).getErrorDescription());
        Assert.assertEquals("When specifying +all,  cannot enable any other operation",
                onlyError(run("security", "policy", "create", "-name", "p", "-dataauditops", "+all,+read")).getErrorDescription());
        Assert.assertEquals("Cannot mix enable and disable dataaudit ops",
                onlyError(run("security", "policy", "create", "-name", "p", "-dataauditops", "+read,-write")).getErrorDescription());
        // -readaces replaces the separate read ACE options, so it cannot be combined with
        // -lookupdirace.
        Assert.assertEquals("The readaces option cannot be specified with any other read ACE options", onlyError(run("security",
                "policy", "create", "-name", "p", "-readaces", "p", "-lookupdirace", "p")).getErrorDescription());
        Assert.assertEquals("Invalid option", onlyError(run("security", "policy", "create", "-name", "p", "-id", "4"))
                .getErrorDescription());
        // A lookup that returns properties means the policy exists. The result is code 17, and the
        // lookup stays the last request, so no create is sent.
        answer(POLICY, LOOKUP, "status: 0 properties { policyName: \"p\" }");
        OutputError e = onlyError(run("security", "policy", "create", "-name", "p"));
        Assert.assertEquals(17, e.getErrorCode());
        Assert.assertEquals("Security policy p already exists", e.getErrorDescription());
        Assert.assertEquals(request(POLICY, LOOKUP) + "LookupSecurityPolicyRequest { creds { uid: 0 gids: 0 userName: \"root\" }"
                + " policyNames: \"p\" }", lastRequest());
    }

    @Test
    public void modifySendsChangesAndDisabledOpsToReplace() throws Exception {
        answer(POLICY, LOOKUP, "status: 0 properties { " + PII + " }");
        answer(POLICY, UPDATE, "status: 0");
        // -writeaces fans out to three file ACEs (write, add child, delete child) and one database
        // write ACE, all with the same expression. The disabled ops are sent with
        // replaceDisabledAuditOps true.
        CommandOutput out = run("security", "policy", "modify", "-name", "pii", "-disabledataauditops", "lookup,readdir",
                "-writeaces", "g:staff", "-allowtagging", "false");
        Assert.assertEquals("Successfully updated security policy 'pii'", out.getOutput().getMessages().get(0));
        String sent = lastRequest();
        Assert.assertTrue(sent, sent.startsWith(request(POLICY, UPDATE) + "SecurityPolicyUpdateRequest { creds {"));
        Assert.assertTrue(sent, sent.contains("fileAces { aces { accessType: AceWrite boolExp: \"g:staff\" } aces { accessType:"
                + " AceAddChild boolExp: \"g:staff\" } aces { accessType: AceDeleteChild boolExp: \"g:staff\" } }"
                + " dbStreamAces { accessType: AceWriteDB expr: \"g:staff\" } taggingAllowed: false }"));
        Assert.assertTrue(sent, sent.endsWith("replaceDisabledAuditOps: true fsAuditDisabledOperations: AuditLookup"
                + " fsAuditDisabledOperations: AuditReaddir }"));
        // an empty list leaves nothing out: all operations are audited again
        run("security", "policy", "modify", "-name", "pii", "-disabledataauditops", "");
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("replaceDisabledAuditOps: true fsAuditEnabledOperations: AuditAll }"));
        // The disable list takes bare operation names, so a signed word like +read is refused.
        Assert.assertEquals("Invalid disabledataauditops text specified, text = +read", onlyError(run("security", "policy",
                "modify", "-name", "pii", "-disabledataauditops", "+read")).getErrorDescription());
        // An update failure puts the server's errMsg after a fixed prefix naming the policy.
        answer(POLICY, UPDATE, "status: 13 errMsg: \"not an owner\"");
        Assert.assertEquals("Security policy update of pii failed: not an owner",
                onlyError(run("security", "policy", "modify", "-name", "pii", "-description", "x")).getErrorDescription());
        answer(POLICY, LOOKUP, "status: 2");
        // Modify turns a lookup status of 2 into the fixed text "Non-existent security policy".
        Assert.assertEquals("Non-existent security policy",
                onlyError(run("security", "policy", "modify", "-name", "gone", "-description", "x")).getErrorDescription());
    }

    @Test
    public void infoShowsThePolicyWithAuditedOpsAndExpandedAces() throws Exception {
        answer(POLICY, LOOKUP, "status: 0 properties { " + PII + " }");
        // -columns picks columns by abbreviation, and the output names them in full. With
        // fsAuditDisabledOperations 12, read and write are listed as disabled and the other eight
        // operations as enabled. Unexpanded, the ACEs show the readaces short form once.
        CommandOutput out = run("security", "policy", "info", "-name", "pii", "-columns", "n,id,ac,edao,ddao,ace");
        Assert.assertEquals(request(POLICY, LOOKUP) + "LookupSecurityPolicyRequest { creds { uid: 0 gids: 0 userName: \"root\" }"
                + " policyNames: \"pii\" }", lastRequest());
        Assert.assertEquals("{\"policyname\":\"pii\",\"policyid\":7,\"accesscontrol\":\"Armed\",\"enableddataauditoperations\":"
                + "\"create,delete,rename,lookup,getattr,setattr,readdir,mkdir\",\"disableddataauditoperations\":\"read,write\","
                + "\"aces\":{\"readaces\":\"u:bin | g:staff\",\"writefileace\":\"u:bin\"}}",
                out.getOutput().getOutputNodes().get(0).toJSONString());
        // -expandaces spreads readaces over every read-type ACE: file read and execute, directory
        // read and lookup, database read and traverse. Terse output names the column ace instead
        // of aces.
        out = run("security", "policy", "info", "-name", "pii", "-columns", "ace", "-expandaces", "true", "-output", "terse");
        Assert.assertEquals("{\"ace\":{\"writefileace\":\"u:bin\",\"readfileace\":\"u:bin | g:staff\",\"executefileace\":"
                + "\"u:bin | g:staff\",\"readdirace\":\"u:bin | g:staff\",\"lookupdirace\":\"u:bin | g:staff\",\"readdbace\":"
                + "\"u:bin | g:staff\",\"traversedbace\":\"u:bin | g:staff\"}}", out.getOutput().getOutputNodes().get(0).toJSONString());
        // For info, a lookup status of 2 gives a message naming the policy, followed by "No such
        // security policy".
        answer(POLICY, LOOKUP, "status: 2");
        Assert.assertEquals("Security policy lookup of gone failed, No such security policy",
                onlyError(run("security", "policy", "info", "-name", "gone")).getErrorDescription());
    }

    @Test
    public void listPagesThroughThePoliciesSorted() throws Exception {
        // Sorting is left to the server: the request carries sortKey and sortDescending, and the
        // nodes keep the reply's order, pii before hr. With -limit 3 and two policies received,
        // the next page asks for the one remaining, at start 2 with limit 1.
        answer(POLICY, LIST, "status: 0 total: 2 properties { policyName: \"pii\" policyId: 7 accessControl: Armed }"
                + " properties { policyName: \"hr\" policyId: 8 }");
        int before = standIn.requests().size();
        CommandOutput out = run("security", "policy", "list", "-columns", "n,id", "-sortby", "policyid", "-sortorder", "desc",
                "-limit", "3");
        Assert.assertTrue(standIn.requests().get(before), standIn.requests().get(before).startsWith(request(POLICY, LIST)
                + "SecurityPolicyListRequest { creds { uid: 0 gids: 0 userName: \"root\" } sortKey: SecurityPolicyId"
                + " sortDescending: true columnsAdd: "));
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("limiter { start: 2 limit: 1 } }"));
        Assert.assertEquals("{\"policyname\":\"pii\",\"policyid\":7}", out.getOutput().getOutputNodes().get(0).toJSONString());
        Assert.assertEquals(2, out.getOutput().getOutputNodes().size());
        // owner is not a sort key, and -sortorder is refused without -sortby.
        Assert.assertEquals("Invalid sortkey: owner",
                onlyError(run("security", "policy", "list", "-sortby", "owner")).getErrorDescription());
        Assert.assertEquals("Invalid use of sortorder. Must be used with sortby",
                onlyError(run("security", "policy", "list", "-sortorder", "asc")).getErrorDescription());
    }

    @Test
    public void exportPrintsEachPolicyAsImportReadsIt() throws Exception {
        // export writes each policy as one line of brace groups named like the create options
        // (auditenabled, dataauditopsval, allowtagging). ACE expressions are in single quotes, and
        // readaces is shown in its long form again.
        answer(POLICY, LIST, "status: 0 properties { " + PII + " }");
        String printed = printed("security", "policy", "export");
        Assert.assertTrue(lastRequest(), lastRequest().startsWith(request(POLICY, LIST) + "SecurityPolicyListRequest {"));
        Assert.assertEquals("{{id 7}{name pii}{description \"for pii\"}{ctime 1700000000000}{wiresecurityenabled true}"
                + "{auditenabled true}{dataauditopsval 12}{writefileace 'u:bin'}{readaces 'u:bin | g:staff'}"
                + "{allowtagging true}{accesscontrol Armed}}\n", printed);
    }

    @Test
    public void importLooksUpEachPolicyOfTheFileById() throws Exception {
        // import reads the id on each line and looks the policy up by id rather than by name. A
        // lookup status of 13 only prints an error line for that policy.
        Path file = Files.createTempFile(home, "policies", ".txt");
        Files.writeString(file, "{{id 7}{name pii}{description \"for pii\"}}\n");
        answer(POLICY, LOOKUP, "status: 13");
        Assert.assertEquals("Error: Importing Security Policy pii\n",
                printed("security", "policy", "import", "-filename", file.toString()));
        Assert.assertEquals(request(POLICY, LOOKUP) + "LookupSecurityPolicyRequest { creds { uid: 0 gids: 0 userName: \"root\" }"
                + " policyIds: 7 }", lastRequest());
        // A missing file gives a CommandOutput whose toString is the message itself.
        Assert.assertEquals("Invalid filename", run("security", "policy", "import", "-filename",
                home.resolve("none.txt").toString()).toString());
        // A policy that is not there yet is made by the program, with the file's words as its arguments.
        Path maprcli = onPath("maprcli");
        // Skipped when a program of that name is already on the PATH, since the script would
        // overwrite it and the finally block would remove it.
        Assume.assumeFalse("a real maprcli is installed", Files.exists(maprcli));
        // The script writes each argument on its own line to args, which shows how the file's
        // words were split: the quoted description with its dollar sign and the quoted ACE each
        // arrive as one unchanged argument.
        Files.writeString(maprcli, "#!/bin/sh\nprintf '%s\\n' \"$@\" > " + home.resolve("args") + "\n");
        maprcli.toFile().setExecutable(true);
        try {
            Files.writeString(file, "{{id 7}{name pii}{description \"costs $5 a month\"}{readaces 'u:bin | g:staff'}}\n");
            answer(POLICY, LOOKUP, "status: 2");
            Assert.assertEquals("Importing policy pii\n", printed("security", "policy", "import", "-filename", file.toString()));
            Assert.assertEquals(Arrays.asList("security", "policy", "create", "-id", "7", "-name", "pii", "-description",
                    "costs $5 a month", "-readaces", "u:bin | g:staff"), Files.readAllLines(home.resolve("args")));
        } finally {
            // Removed in finally so that a failed check does not leave the script on the PATH.
            removePlaced(maprcli);
        }
    }

    @Test
    public void attachSendsPoliciesAndVolumes() throws Exception {
        answer(CLDB, ATTACH, "status: 0");
        CommandOutput out = run("security", "policy", "attach", "-securitypolicy", "pii,hr", "-volumes", "v1,v2");
        // attach goes to the CLDB program rather than the policy server, and its request carries
        // no creds.
        Assert.assertEquals(request(CLDB, ATTACH) + "SecurityPolicyBulkAttachRequest { policyNames: \"pii\" policyNames: \"hr\""
                + " volumeNames: \"v1\" volumeNames: \"v2\" }", lastRequest());
        Assert.assertEquals("Successfully Attached security policy to the respective volumes", out.getOutput().getMessages().get(0));
        // On failure the errMsg is appended after a fixed message, and the status stays the error
        // code.
        answer(CLDB, ATTACH, "status: 2 errMsg: \"no volume v2\"");
        OutputError e = onlyError(run("security", "policy", "attach", "-securitypolicy", "pii", "-volumes", "v2"));
        Assert.assertEquals(2, e.getErrorCode());
        Assert.assertEquals("Attach failed to some or all volumes check cldb logs for details.: no volume v2", e.getErrorDescription());
    }

    /** What the command prints itself while it runs (the in-process stand-in's request lines left out). */
    private static String printed(String... args) throws Exception {
        // System.out is swapped for a buffer and always restored in finally; the CommandOutput
        // that run returns is ignored.
        PrintStream was = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            run(args);
        } finally {
            System.setOut(was);
        }
        return buf.toString(StandardCharsets.UTF_8).replaceAll("(?m)^program=.*\n", "");
    }
}
