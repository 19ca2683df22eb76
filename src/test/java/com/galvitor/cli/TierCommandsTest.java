package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Assert;
import org.junit.Test;

/**
 * tier create, modify, remove, list, info and move against the server stand-in.
 */
public class TierCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int VOLUME_LOOKUP = CLDBProg.VolumeLookupProc.getNumber();
    private static final int VOLUME_UNMOUNT = CLDBProg.VolumeUnmountProc.getNumber();
    private static final int VOLUME_MOVE = CLDBProg.VolumeMoveProc.getNumber();
    private static final int CREATE = CLDBProg.TierCreateProc.getNumber();
    private static final int MODIFY = CLDBProg.TierModifyProc.getNumber();
    private static final int REMOVE = CLDBProg.TierRemoveProc.getNumber();
    private static final int LOOKUP = CLDBProg.TierLookupProc.getNumber();
    private static final int LIST = CLDBProg.TierListProc.getNumber();

    /** The meta volume name of tier t is META + t. */
    private static final String META = TierCommands.metaVolumePrefix + ".";

    /**
     * Text-format tier bodies that replies wrap in tierProperties { }: T1 is a cold tier on an
     * S3_GCS store with bucket and region credentials, and T2 is an erasure-coded tier with a meta
     * volume and a database volume id.
     */
    private static final String T1 = "tierId: 7 tierName: \"t1\" tierType: COLD_TIER url: \"http://s3.local\""
            + " tierCreds { bucketName: \"b1\" region: \"eu-west-1\" } objectStoreType: S3_GCS";
    private static final String T2 = "tierId: 8 tierName: \"t2\" tierType: EC_TIER"
            + " metaVolumeName: \"" + META + "t2\" dbVolumeId: 99";

    /**
     * Keeps the requests recorded from index from onward whose text begins with this program and
     * proc plus a space. The trailing space stops proc=1 from also matching proc=12.
     */
    private static List<String> sent(int proc, int from) {
        return standIn.requests().subList(from, standIn.requests().size()).stream()
                .filter(r -> r.startsWith("program=" + CLDB + " proc=" + proc + " ")).collect(Collectors.toList());
    }

    /**
     * Renders one output node, picked by its index in the command's output, as JSON.
     */
    private static String json(CommandOutput out, int node) {
        return out.getOutput().getOutputNodes().get(node).toJSONString();
    }

    @Test
    public void listShowsEachTierSortedAsAsked() throws Exception {
        // The LIST reply carries both tiers. The VOLUME_LOOKUP reply supplies the topology that
        // shows up as t2's dbtopology.
        answer(CLDB, LIST, "tierProperties { " + T1 + " } tierProperties { " + T2 + " } total: 2");
        answer(CLDB, VOLUME_LOOKUP, "status: 0 volInfo { volProperties { topology { topologyRestricted: \"/fast\" } } }");
        int from = standIn.requests().size();
        CommandOutput out = run("tier", "list", "-sortby", "TierName", "-sortorder", "desc");
        // The sort options reach the request as sortKey TierName with sortDescending true, in a
        // first page that starts at 0 with a limit of 100.
        Assert.assertTrue(sent(LIST, from).get(0), sent(LIST, from).get(0).startsWith("program=" + CLDB + " proc=" + LIST
                + " TierListRequest { limiter { start: 0 limit: 100 } sortKey: TierName sortDescending: true creds {"));
        // Nodes come out in reply order, with t1 first. COLD_TIER is shown as "cold" and S3_GCS as
        // "S3-GCS", and tierid is rendered as a string.
        Assert.assertEquals("{\"tierid\":\"7\",\"tiername\":\"t1\",\"tiertype\":\"cold\",\"url\":\"http://s3.local\","
                + "\"bucketname\":\"b1\",\"region\":\"eu-west-1\",\"objectstoretype\":\"S3-GCS\"}", json(out, 0));
        // dbvolumeid stays a JSON number while tierid is a string, and dbtopology is the "/fast"
        // taken from the volume lookup reply.
        Assert.assertEquals("{\"tierid\":\"8\",\"tiername\":\"t2\",\"tiertype\":\"ectier\",\"volume\":\"" + META + "t2\","
                + "\"dbtopology\":\"/fast\",\"dbvolumeid\":99}", json(out, 1));
        // The volume lookup names t2's meta volume, which is how t2's dbtopology is found.
        Assert.assertTrue(sent(VOLUME_LOOKUP, from).get(0), sent(VOLUME_LOOKUP, from).get(0).endsWith("volumeName: \"" + META + "t2\" }"));
    }

    @Test
    public void listShowsEveryPageOfTiers() throws Exception {
        // A single reply holds all 150 tiers with total 150, which is more than the 100 the
        // request limit asks for. Exactly 150 nodes must come out, so no tier may be lost or
        // repeated.
        StringBuilder reply = new StringBuilder();
        for (int i = 0; i < 150; i++) {
            reply.append("tierProperties { tierName: \"t").append(i).append("\" } ");
        }
        answer(CLDB, LIST, reply + "total: 150");
        Assert.assertEquals(150, run("tier", "list").getOutput().getOutputNodes().size());
    }

    @Test
    public void listRefusesBadSortArgumentsBeforeAnyRequest() throws Exception {
        int from = standIn.requests().size();
        Assert.assertEquals("Invalid sortkey: color", onlyError(run("tier", "list", "-sortby", "color")).getErrorDescription());
        Assert.assertEquals("Invalid use of sortorder. Must be used with sortby",
                onlyError(run("tier", "list", "-sortorder", "desc")).getErrorDescription());
        Assert.assertEquals("Invalid value for sortorder. Valid values are asc and desc",
                onlyError(run("tier", "list", "-sortby", "url", "-sortorder", "up")).getErrorDescription());
        Assert.assertTrue(sent(LIST, from).isEmpty());
    }

    /** The terse names pair with the long names column by column. */
    @Test
    public void terseColumnsNameTheSameFieldsAsTheLongOnes() throws Exception {
        // The lookup reply adds metaVolumeName "m" and dbVolumeId 99 to T1, so every terse column
        // has a value. In terse output objtype comes last, while in the long form objectstoretype
        // follows region.
        answer(CLDB, VOLUME_LOOKUP, "status: 0 volInfo { volProperties { topology { topologyRestricted: \"/fast\" } } }");
        answer(CLDB, LOOKUP, "status: 0 tierProperties { " + T1 + " metaVolumeName: \"m\" dbVolumeId: 99 }");
        Assert.assertEquals("{\"id\":\"7\",\"n\":\"t1\",\"typ\":\"cold\",\"url\":\"http://s3.local\",\"bn\":\"b1\","
                + "\"reg\":\"eu-west-1\",\"metavol\":\"m\",\"dbtopo\":\"/fast\",\"dbvolid\":99,\"objtype\":\"S3-GCS\"}",
                json(run("tier", "info", "-name", "t1", "-output", "terse"), 0));
    }

    @Test
    public void infoShowsTheTierOrSaysItIsMissing() throws Exception {
        // The reply still carries region eu-west-1, so its absence from the output is decided by
        // the Azure_Blobs store type.
        answer(CLDB, LOOKUP, "status: 0 tierProperties { " + T1.replace("S3_GCS", "Azure_Blobs") + " }");
        CommandOutput out = run("tier", "info", "-name", "t1");
        // The lookup request ends with the tier name taken from -name.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("} tierName: \"t1\" }"));
        // an Azure store has no region
        Assert.assertEquals("{\"tierid\":\"7\",\"tiername\":\"t1\",\"tiertype\":\"cold\",\"url\":\"http://s3.local\","
                + "\"bucketname\":\"b1\",\"objectstoretype\":\"Azure-Blobs\"}", json(out, 0));
        // A status 2 lookup reply is reported as the tier not existing, with the name from the
        // command line.
        answer(CLDB, LOOKUP, "status: 2");
        Assert.assertEquals("Tier t9 does not exist.", onlyError(run("tier", "info", "-name", "t9")).getErrorDescription());
    }

    @Test
    public void createSendsTheTierAndMountsItsMetaVolume() throws Exception {
        // Status 2 on both lookups means neither the tier nor its meta volume exists yet, so
        // create may go ahead.
        answer(CLDB, LOOKUP, "status: 2");
        answer(CLDB, VOLUME_LOOKUP, "status: 2");
        answer(CLDB, CREATE, "status: 0");
        Files.createDirectories(home.resolve("fs" + TierCommands.metaVolumeParentDir));
        // The access key " AK " has spaces around it and is sent trimmed as "AK". The file gives
        // no region, so the request carries "us-east-1".
        Path creds = Files.writeString(home.resolve("creds.json"),
                "{\"bucketName\": \"bk\",\n \"credentials\": {\"accessKey\": \" AK \", \"secretKey\": \"SK\"}}");
        // -tag s3-ibm becomes objectStoreType S3_IBM, and -dbtopology becomes metaVolumeTopology.
        CommandOutput out = run("tier", "create", "-name", "t3", "-type", "cold", "-url", "https://s3.local:9000",
                "-credential", creds.toString(), "-tag", "s3-ibm", "-dbtopology", "/data");
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        Assert.assertEquals("Successfully created tier: 't3'", out.getOutput().getMessages().get(0));
        // Besides the given options, the request carries defaults: throtteling false, and
        // maxObjSize 8388608, which is 8 × 1024 × 1024. It also carries the meta volume name and
        // path derived from t3, and the credential file path.
        Assert.assertTrue(lastRequest(), lastRequest().matches("program=" + CLDB + " proc=" + CREATE + " TierCreateRequest \\{"
                + " tierProperties \\{ tierName: \"t3\" tierType: COLD_TIER url: \"https://s3.local:9000\" tierCreds \\{"
                + " credType: CredentialsTypeAws accessKey: \"AK\" secretKey: \"SK\" bucketName: \"bk\" region: \"us-east-1\" \\}"
                + " objectStoreType: S3_IBM metaVolumeName: \"" + META + "t3\""
                + " metaVolumePath: \"" + TierCommands.metaVolumeParentDir + "/" + META + "t3\" throtteling: false maxObjSize: 8388608"
                + " credential: \".*creds.json\" \\} creds \\{.*\\} metaVolumeTopology: \"/data\" \\}"));
        Assert.assertTrue(Files.isDirectory(home.resolve("fs" + TierCommands.metaVolumeParentDir + "/" + META + "t3")));
    }

    @Test
    public void createRefusesAReservedNameAndBadInputBeforeSending() throws Exception {
        answer(CLDB, LOOKUP, "status: 2");
        answer(CLDB, VOLUME_LOOKUP, "status: 2");
        int from = standIn.requests().size();
        // A name that starts with the auto EC tier prefix from the default EC constants is
        // reserved.
        String reserved = CLDBProto.DefaultECConstants.getDefaultInstance().getAutoEcTierPrefix() + "v1";
        Assert.assertEquals("tiername can not start with " + CLDBProto.DefaultECConstants.getDefaultInstance().getAutoEcTierPrefix(),
                onlyError(run("tier", "create", "-name", reserved, "-type", "ectier")).getErrorDescription());
        // The reserved-name check happens before the existence lookup, so no LOOKUP request was
        // sent.
        Assert.assertTrue(sent(LOOKUP, from).isEmpty());
        Assert.assertEquals("Invalid type warm specified. Please specify cold/ectier",
                onlyError(run("tier", "create", "-name", "t4", "-type", "warm")).getErrorDescription());
        Assert.assertEquals("tag not supported with tier type 'ectier'",
                onlyError(run("tier", "create", "-name", "t4", "-type", "ectier", "-tag", "S3-AWS")).getErrorDescription());
        // A cold tier given only a url, with no credentials, is refused for lacking the other
        // fields.
        Assert.assertEquals("Cannot find valid url/access-key/secret-key/bucket-name/region",
                onlyError(run("tier", "create", "-name", "t4", "-type", "cold", "-url", "http://h")).getErrorDescription());
        // From here a status 0 lookup reply means the tier exists, so create stops with "already
        // exists".
        answer(CLDB, LOOKUP, "status: 0");
        Assert.assertEquals("Tier t4 already exists.",
                onlyError(run("tier", "create", "-name", "t4", "-type", "ectier")).getErrorDescription());
        // None of the refused creates reached the CREATE proc.
        Assert.assertTrue(sent(CREATE, from).isEmpty());
    }

    @Test
    public void modifySendsOnlyTheGivenOptions() throws Exception {
        // The lookup reply tells modify the tier's type, and the given options are checked against
        // that type.
        answer(CLDB, LOOKUP, "status: 0 tierProperties { tierName: \"t1\" tierType: COLD_TIER }");
        answer(CLDB, MODIFY, "status: 0");
        CommandOutput out = run("tier", "modify", "-name", "t1", "-url", "new.host",
                "-credential_str", "{\"region\": \"ap-south-1\", \"credentials\": {\"secretKey\": \"SK2\"}}", "-force", "true");
        Assert.assertEquals("Successfully updated tier: 't1'", out.getOutput().getMessages().get(0));
        // tierCreds holds only the fields that were given, and force reaches the request as true.
        Assert.assertTrue(lastRequest(), lastRequest().matches(".*TierModifyRequest \\{ tierProperties \\{ tierName: \"t1\""
                + " url: \"http://new.host\" tierCreds \\{ credType: CredentialsTypeAws secretKey: \"SK2\" region: \"ap-south-1\" \\} \\}"
                + " creds \\{.*\\} force: true \\}"));
        // For an EC_TIER, -url is refused before any MODIFY request is sent.
        answer(CLDB, LOOKUP, "status: 0 tierProperties { tierName: \"t2\" tierType: EC_TIER }");
        int from = standIn.requests().size();
        Assert.assertEquals("url not supported with tier type 'ectier'",
                onlyError(run("tier", "modify", "-name", "t2", "-url", "http://h")).getErrorDescription());
        Assert.assertTrue(sent(MODIFY, from).isEmpty());
        answer(CLDB, LOOKUP, "status: 0 tierProperties { tierName: \"t1\" tierType: COLD_TIER }");
        // A failing status with errMsg "tier busy" surfaces that errMsg as the error description.
        answer(CLDB, MODIFY, "status: 16 errMsg: \"tier busy\"");
        Assert.assertEquals("tier busy", onlyError(run("tier", "modify", "-name", "t1", "-throttling", "true")).getErrorDescription());
    }

    @Test
    public void removeUnmountsTheMetaVolumeThenRemovesTheTier() throws Exception {
        // With numVols 0 no volume uses the tier, so remove first unmounts the meta volume and
        // then sends the remove request last.
        answer(CLDB, LOOKUP, "status: 0 numVols: 0");
        answer(CLDB, VOLUME_UNMOUNT, "status: 0");
        answer(CLDB, REMOVE, "status: 0");
        int from = standIn.requests().size();
        Assert.assertEquals("Successfully deleted tier: 't1'", run("tier", "remove", "-name", "t1").getOutput().getMessages().get(0));
        Assert.assertTrue(sent(VOLUME_UNMOUNT, from).get(0).contains("volumeName: \"" + META + "t1\""));
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + REMOVE
                + " TierRemoveRequest { tierName: \"t1\" creds {"));
        // A REMOVE reply with status 1000 is reported with error code 10003.
        answer(CLDB, REMOVE, "status: 1000");
        Assert.assertEquals(10003, onlyError(run("tier", "remove", "-name", "t1")).getErrorCode());
        // With numVols 3 remove is refused before the meta volume is unmounted.
        answer(CLDB, LOOKUP, "status: 0 numVols: 3");
        from = standIn.requests().size();
        Assert.assertEquals("Can not remove tier, as some volumes are still using it.",
                onlyError(run("tier", "remove", "-name", "t1")).getErrorDescription());
        Assert.assertTrue(sent(VOLUME_UNMOUNT, from).isEmpty());
    }

    @Test
    public void moveMovesTheMetaVolume() throws Exception {
        // The lookup reply supplies the meta volume name, and move sends a VolumeMoveRequest for
        // it with the new topology.
        answer(CLDB, LOOKUP, "status: 0 tierProperties { tierName: \"t1\" metaVolumeName: \"" + META + "t1\" }");
        answer(CLDB, VOLUME_MOVE, "status: 0");
        Assert.assertEquals("moved tier successfully",
                run("tier", "move", "-name", "t1", "-dbtopology", "/ssd").getOutput().getMessages().get(0));
        Assert.assertTrue(lastRequest(), lastRequest().startsWith("program=" + CLDB + " proc=" + VOLUME_MOVE
                + " VolumeMoveRequest { volumeName: \"" + META + "t1\" topology: \"/ssd\" creds {"));
        // -dbtopology is required, and its absence is reported as a missing parameter.
        Assert.assertEquals("Required parameter missing: dbtopology",
                onlyError(run("tier", "move", "-name", "t1")).getErrorDescription());
        // move's not-found message begins with lower-case "tier", unlike info's message.
        answer(CLDB, LOOKUP, "status: 2");
        Assert.assertEquals("tier t9 does not exist.",
                onlyError(run("tier", "move", "-name", "t9", "-dbtopology", "/ssd")).getErrorDescription());
    }
}
