/*
 * Drives the otelendpoint add, update, info, remove and list commands against queued CLDB replies,
 * checking the request each one records and how the reply is shown. The add test writes a key file
 * and an options file under home first, so the command reads real files. The last test shows that
 * conflicting inline and file options, or an unreadable file, end the command before any request
 * is recorded.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** The otelendpoint commands against the server stand-in. */
public class OtelEndPointCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();

    @Test
    public void addSendsTheKeyFileEncodedAndTheOptionsFromTheirFile() throws Exception {
        // The key file holds plain text; the command sends its contents base64-encoded, so 'hello'
        // appears as 'aGVsbG8='.
        Path key = Files.writeString(home.resolve("key.pem"), "hello");
        Path opts = Files.writeString(home.resolve("opts.json"), "{\"tls\":\"on\"}");
        answer(CLDB, CLDBProg.OtelEndPointAddProc.getNumber(), "status: 0");
        CommandOutput out = run("otelendpoint", "add", "-name", "ep1", "-url", "https://otel", "-port", "4317",
                "-keyfile", key.toString(), "-cert", "Y2VydA==", "-customoptsfile", opts.toString());
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        // The whole request is compared: -url goes in as addr hostname, -port as addr port, the
        // -cert value unchanged, and the options file's JSON object as one customOptions entry per
        // key.
        Assert.assertEquals("program=" + CLDB + " proc=" + CLDBProg.OtelEndPointAddProc.getNumber()
                + " OtelEndPointAddRequest { endPoint { name: \"ep1\" addr { port: 4317 hostname: \"https://otel\" }"
                + " key: \"aGVsbG8=\" certificate: \"Y2VydA==\" customOptions { key: \"tls\" value: \"on\" } } }", lastRequest());
    }

    @Test
    public void updateShowsTheServersMessage() throws Exception {
        // A failing update shows status and errMsg together, as 'err:2. no such end point'.
        answer(CLDB, CLDBProg.OtelEndPointUpdateProc.getNumber(), "status: 2 errMsg: \"no such end point\"");
        Assert.assertEquals("update end point rpc failed with err:2. no such end point",
                onlyError(run("otelendpoint", "update", "-name", "ep9", "-url", "https://o")).getErrorDescription());
        // Without -port the addr carries only the hostname, so options left out add no fields.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith(
                "OtelEndPointUpdateRequest { endPoint { name: \"ep9\" addr { hostname: \"https://o\" } } }"));
    }

    @Test
    public void infoShowsTheEndPointsSetFields() throws Exception {
        answer(CLDB, CLDBProg.OtelEndPointInfoProc.getNumber(), "status: 0 endPoint { name: \"ep1\""
                + " addr { hostname: \"https://otel\" port: 4317 } customOptions { key: \"tls\" value: \"on\" } }");
        List<OutputNode> ep = run("otelendpoint", "info", "-name", "ep1").getOutput().getOutputNodes().get(0).getChildren();
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("OtelEndPointInfoRequest { endPointName: \"ep1\" }"));
        // The four set fields become four children, the port third and the options node fourth,
        // which holds the value in its first child.
        Assert.assertEquals(4, ep.size());
        Assert.assertEquals(4317, ep.get(2).getValue());
        Assert.assertEquals("on", ep.get(3).getChildren().get(0).getValue());
    }

    @Test
    public void removeSendsTheName() throws Exception {
        answer(CLDB, CLDBProg.OtelEndPointRemoveProc.getNumber(), "status: 0");
        CommandOutput out = run("otelendpoint", "remove", "-name", "ep1", "-cluster", CLUSTER);
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("OtelEndPointRemoveRequest { endPointName: \"ep1\" }"));
    }

    @Test
    public void listShowsEveryEndPoint() throws Exception {
        answer(CLDB, CLDBProg.OtelEndPointListProc.getNumber(), "status: 0 endPoints { name: \"ep1\" } endPoints { name: \"ep2\" }");
        List<OutputNode> rows = run("otelendpoint", "list").getOutput().getOutputNodes();
        Assert.assertTrue(lastRequest(), lastRequest().contains("OtelEndPointListRequest { creds {"));
        // Each end point in the reply is one output node; the second node's first child is the
        // name ep2.
        Assert.assertEquals("ep2", rows.get(1).getChildren().get(0).getValue());
        // A list reply with status 13 is passed on as error code 13.
        answer(CLDB, CLDBProg.OtelEndPointListProc.getNumber(), "status: 13");
        Assert.assertEquals(13, onlyError(run("otelendpoint", "list")).getErrorCode());
    }

    @Test
    public void inlineAndFileFormsExcludeEachOtherAndAMissingFileStopsTheRequest() throws Exception {
        int before = standIn.requests().size();
        // Giving both an inline value and its file form is refused; the description ends by naming
        // the two choices.
        Assert.assertTrue(onlyError(run("otelendpoint", "add", "-name", "a", "-url", "u", "-key", "a2V5", "-keyfile", "/k"))
                .getErrorDescription().endsWith("key or path to keyfile"));
        Assert.assertTrue(onlyError(run("otelendpoint", "update", "-name", "a", "-url", "u", "-cert", "Yw==", "-certfile", "/c"))
                .getErrorDescription().endsWith("cert or path to certfile"));
        Assert.assertTrue(onlyError(run("otelendpoint", "add", "-name", "a", "-url", "u", "-customopts", "{}",
                "-customoptsfile", "/o")).getErrorDescription().endsWith("path to custom opts file"));
        // A cert file that cannot be read stops add, with the path in the description.
        Assert.assertEquals("unable to read cert file: /no/such", onlyError(run("otelendpoint", "add", "-name", "a",
                "-url", "u", "-certfile", "/no/such")).getErrorDescription());
        // None of the refused commands recorded a request.
        Assert.assertEquals(before, standIn.requests().size());
    }
}
