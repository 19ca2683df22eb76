/*
 * Runs the security datamask list and info commands through run after answer sets the database
 * server's reply to the data mask lookup procedure. Each check then compares the request recorded
 * by lastRequest and the JSON or single error the command produced. A reply is set again before
 * each run whose outcome depends on a different server answer, because the command's output
 * follows from that reply.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Dbserver.DBProg;

import org.junit.Assert;
import org.junit.Test;

/** security datamask list and info against the server stand-in (the database server's data masks). */
public class DataMaskSecurityCommandsTest extends StandInTestBase {

    /**
     * DB and LOOKUP are used twice: to register the lookup reply, and to build the expected
     * "program=... proc=..." prefix of the recorded request.
     */
    private static final int DB = MapRProgramId.DBServerProgramId.getNumber();
    private static final int LOOKUP = DBProg.DataMaskLookupProc.getNumber();

    @Test
    public void listShowsEveryMaskWithTheChosenColumns() throws Exception {
        // The second mask carries only id and name, so the expected JSON for it has no description
        // or applicability keys: fields absent from the reply are left out of the output.
        answer(DB, LOOKUP, "status: 0 dataMasks { id: 1 name: \"mask_all\" desc: \"hides all\" app: \"string\" app: \"binary\" }"
                + " dataMasks { id: 2 name: \"mask_last4\" }");
        CommandOutput out = run("security", "datamask", "list");
        // list sends an empty lookup request with no name, so the server returns every mask.
        Assert.assertEquals("program=" + DB + " proc=" + LOOKUP + " DataMaskLookupRequest { }", lastRequest());
        Assert.assertEquals("{\"id\":1,\"name\":\"mask_all\",\"description\":\"hides all\",\"applicability\":[\"string\","
                + "\"binary\"]},{\"id\":2,\"name\":\"mask_last4\"}", json(out));
        // The column list " N ,a,a,colour" is trimmed and matched regardless of case. The repeated
        // a appears once and the unknown colour is dropped without error, and terse output uses
        // the short keys n and a.
        Assert.assertEquals("{\"n\":\"mask_all\",\"a\":[\"string\",\"binary\"]},{\"n\":\"mask_last4\"}",
                json(run("security", "datamask", "list", "-output", "terse", "-columns", " N ,a,a,colour")));
        // A nonzero status turns into error 10003, and its text joins the status number with the
        // reply's errMsg.
        answer(DB, LOOKUP, "status: 5 errMsg: \"table unreadable\"");
        OutputError e = onlyError(run("security", "datamask", "list"));
        Assert.assertEquals(10003, e.getErrorCode());
        Assert.assertEquals("Data mask lookup failed with status 5: table unreadable", e.getErrorDescription());
    }

    @Test
    public void infoShowsTheNamedMask() throws Exception {
        answer(DB, LOOKUP, "status: 0 dataMasks { id: 2 name: \"mask_last4\" desc: \"keeps the last four\" app: \"string\" }");
        CommandOutput out = run("security", "datamask", "info", "-name", "mask_last4", "-columns", "name,description");
        // info puts the requested name into the lookup request instead of sending it empty.
        Assert.assertEquals("program=" + DB + " proc=" + LOOKUP + " DataMaskLookupRequest { name: \"mask_last4\" }", lastRequest());
        Assert.assertEquals("{\"name\":\"mask_last4\",\"description\":\"keeps the last four\"}", json(out));
        // Status 0 with no masks in the reply is reported as a missing mask, not as success with
        // empty output.
        answer(DB, LOOKUP, "status: 0");
        Assert.assertEquals("No data mask named nomask",
                onlyError(run("security", "datamask", "info", "-name", "nomask")).getErrorDescription());
        // Without -name, info fails on the parameter check.
        Assert.assertEquals("Required parameter missing: name",
                onlyError(run("security", "datamask", "info")).getErrorDescription());
    }
}
