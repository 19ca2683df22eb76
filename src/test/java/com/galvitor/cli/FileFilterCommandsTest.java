/*
 * Runs the filefilter create, modify, list, info and remove commands against canned replies, and
 * checks what each sends and what it reports. Create and modify first send a lookup of the filter
 * name: a lookup status of 2 means the name is free, and 0 means it exists. Create needs a free
 * name and modify needs an existing one, so tests set the lookup reply before the command. The
 * sent helper filters the shared request log by procedure from a saved index, so a test can assert
 * that a later step was never reached.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Test;

/**
 * filefilter create, modify, list, info and remove against the server stand-in.
 */
public class FileFilterCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int CREATE = CLDBProg.FileFilterCreateProc.getNumber();
    private static final int UPDATE = CLDBProg.FileFilterUpdateProc.getNumber();
    private static final int REMOVE = CLDBProg.FileFilterRemoveProc.getNumber();
    private static final int LOOKUP = CLDBProg.FileFilterLookupProc.getNumber();
    private static final int LIST = CLDBProg.FileFilterListProc.getNumber();

    /**
     * Keeps the requests from index from onward whose prefix names this program and procedure. The
     * trailing space in the prefix stops proc 1 from matching proc 10.
     */
    private static List<String> sent(int proc, int from) {
        return standIn.requests().subList(from, standIn.requests().size()).stream()
                .filter(r -> r.startsWith("program=" + CLDB + " proc=" + proc + " ")).collect(Collectors.toList());
    }

    @Test
    public void createSendsTheExtensionsOnceEach() throws Exception {
        // Lookup status 2 says no filter is called logs, so create goes ahead.
        answer(CLDB, LOOKUP, "status: 2");
        answer(CLDB, CREATE, "status: 0");
        CommandOutput out = run("filefilter", "create", "-name", "logs", "-description", "log files",
                "-fileextensions", " log, l og ,,log");
        Assert.assertEquals("Filter Created successfully", out.getOutput().getMessages().get(0));
        // The creds contents vary between runs, so the regex accepts anything inside them.
        Assert.assertTrue(lastRequest(), lastRequest().matches("program=" + CLDB + " proc=" + CREATE + " FileFilterCreateRequest \\{"
                + " creds \\{.*\\} properties \\{ filterName: \"logs\" description: \"log files\" fileExtensions: \"log\" \\} \\}"));
    }

    @Test
    public void createRefusesBadAndTakenNamesBeforeSending() throws Exception {
        answer(CLDB, LOOKUP, "status: 2");
        int from = standIn.requests().size();
        Assert.assertTrue(onlyError(run("filefilter", "create", "-name", "bad name", "-fileextensions", "doc"))
                .getErrorDescription().endsWith("Only alphanumeric, hyphen(-) and underscore(_) are allowed."));
        Assert.assertTrue(sent(LOOKUP, from).isEmpty());
        answer(CLDB, LOOKUP, "status: 0");
        Assert.assertEquals("Filter: docs already exists",
                onlyError(run("filefilter", "create", "-name", "docs", "-fileextensions", "doc")).getErrorDescription());
        Assert.assertTrue(sent(CREATE, from).isEmpty());
    }

    @Test
    public void modifySendsOnlyTheGivenFields() throws Exception {
        answer(CLDB, LOOKUP, "status: 0");
        answer(CLDB, UPDATE, "status: 0");
        Assert.assertEquals("Filter Updated successfully",
                run("filefilter", "modify", "-name", "docs", "-fileextensions", "pdf").getOutput().getMessages().get(0));
        // Only -fileextensions was given, so properties holds the name and extensions and no
        // description.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("} properties { filterName: \"docs\" fileExtensions: \"pdf\" } }"));
        int from = standIn.requests().size();
        Assert.assertEquals("Filter: docs have invalid file extensions list",
                onlyError(run("filefilter", "modify", "-name", "docs", "-fileextensions", " , ,")).getErrorDescription());
        // With lookup status 2, modify reports the name as missing and sends no update.
        answer(CLDB, LOOKUP, "status: 2");
        Assert.assertEquals("Non-existent filter name",
                onlyError(run("filefilter", "modify", "-name", "nope", "-description", "x")).getErrorDescription());
        Assert.assertTrue(sent(UPDATE, from).isEmpty());
    }

    @Test
    public void removeSendsTheName() throws Exception {
        answer(CLDB, REMOVE, "status: 0");
        Assert.assertEquals("Filter Removed successfully",
                run("filefilter", "remove", "-name", "docs").getOutput().getMessages().get(0));
        Assert.assertTrue(lastRequest(), lastRequest().matches(".*FileFilterRemoveRequest \\{ creds \\{.*\\} name: \"docs\" \\}"));
        answer(CLDB, REMOVE, "status: 2");
        // The server's status 2 is passed through as the error code.
        Assert.assertEquals(2, onlyError(run("filefilter", "remove", "-name", "docs")).getErrorCode());
    }

    @Test
    public void infoShowsTheFilter() throws Exception {
        answer(CLDB, LOOKUP, "status: 0 properties { filterId: 3 filterName: \"docs\" fileExtensions: \"doc,docx\" }");
        // The JSON keys are filterid, filtername and fileExtention, spelled as the command emits
        // them; no description key appears because the reply has none.
        Assert.assertEquals("{\"filterid\":3,\"filtername\":\"docs\",\"fileExtention\":\"doc,docx\"}",
                run("filefilter", "info", "-name", "docs").getOutput().getOutputNodes().get(0).toJSONString());
        // info looks the filter up by filterNames.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("} filterNames: \"docs\" }"));
        answer(CLDB, LOOKUP, "status: 2");
        // Lookup status 2 is reported with the filter's name in the message.
        Assert.assertEquals("Filter lookup of docs failed, No such Filter",
                onlyError(run("filefilter", "info", "-name", "docs")).getErrorDescription());
    }

    /** The columns asked for are sent as their field numbers' bits, and only they are shown. */
    @Test
    public void listShowsTheColumnsAskedForSortedAsAsked() throws Exception {
        answer(CLDB, LIST, "status: 0 properties { filterId: 3 filterName: \"docs\" fileExtensions: \"doc\" }"
                + " properties { filterId: 4 filterName: \"media\" description: \"av\" fileExtensions: \"mp4\" }");
        int from = standIn.requests().size();
        // Sorting by n maps to sortKey FilterName, asc to sortDescending false, and -limit 1 fills
        // the limiter.
        CommandOutput out = run("filefilter", "list", "-columns", "n,fe", "-sortby", "n", "-sortorder", "asc", "-limit", "1");
        Assert.assertTrue(sent(LIST, from).get(0), sent(LIST, from).get(0).matches(".*FileFilterListRequest \\{ sortKey: FilterName"
                + " sortDescending: false creds \\{.*\\} columnsAdd: \"\\\\n\" limiter \\{ start: 0 limit: 1 \\} \\}"));
        // The reply holds two filters, but only one row is shown, matching -limit 1.
        Assert.assertEquals(1, out.getOutput().getOutputNodes().size());
        // Only the asked-for columns appear: the id and description are left out.
        Assert.assertEquals("{\"filtername\":\"docs\",\"fileExtention\":\"doc\"}", out.getOutput().getOutputNodes().get(0).toJSONString());
        from = standIn.requests().size();
        // Only filterid and filtername are accepted as sort keys.
        Assert.assertEquals("Invalid sortkey: fe. Supported Keys are <filterid|filtername>",
                onlyError(run("filefilter", "list", "-sortby", "fe")).getErrorDescription());
        Assert.assertEquals("The output parameter must be either verbose or terse (default verbose). ",
                onlyError(run("filefilter", "list", "-output", "brief")).getErrorDescription());
        // Neither bad argument sent a list request.
        Assert.assertTrue(sent(LIST, from).isEmpty());
    }
}
