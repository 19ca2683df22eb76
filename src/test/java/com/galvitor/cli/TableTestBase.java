package com.galvitor.cli;

import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.PolicyServerProto.SecurityPolicyProc;

import java.nio.file.Files;

import org.junit.BeforeClass;

/**
 * Runs table commands against the stand-ins: a table is a file under the install folder's fs, and
 * the policy server knows the security policies sp1 (id 42) and sp2 (id 43).
 */
public abstract class TableTestBase extends StandInTestBase {

    protected static final String USER = System.getProperty("user.name");
    protected static final String POLICY_LOOKUP = "program=" + MapRProgramId.PolicyServerProgramId.getNumber()
            + " proc=" + SecurityPolicyProc.SecurityPolicyListProc.getNumber() + " SecurityPolicyListRequest { }";

    @BeforeClass
    public static void policies() throws Exception {
        answer(MapRProgramId.PolicyServerProgramId.getNumber(), SecurityPolicyProc.SecurityPolicyListProc.getNumber(),
                "status: 0 properties { policyName: \"sp1\" policyId: 42 } properties { policyName: \"sp2\" policyId: 43 }");
    }

    /** The table's record as its file holds it. */
    protected static String record(String table) throws Exception {
        return Files.readString(home.resolve("fs" + table));
    }

    /** The first list of security policies that the JSON output shows. */
    protected static String policiesIn(String json) {
        return json.replaceAll("^.*?\"securitypolicy\":(\\[[^]]*\\]).*$", "$1");
    }

    /** A JSON table with the family f besides its default one. */
    protected static void jsonTable(String path) throws Exception {
        json(run("table", "create", "-path", path, "-tabletype", "json"));
        json(run("table", "cf", "create", "-path", path, "-cfname", "f", "-jsonpath", "f", "-force", "true"));
    }
}
