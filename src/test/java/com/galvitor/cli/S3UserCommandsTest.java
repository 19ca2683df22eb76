/*
 * Checks s3user create and refreshldap against scripted S3 server replies. create sends the
 * domain, account and user names and shows the returned key pair, or passes a failing status and
 * errString on as the error. refreshldap needs exactly one of -username or -all, and its request
 * carries either userName or refreshAll. Both invalid combinations are rejected without any
 * request being sent.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3ServerProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import org.junit.Assert;
import org.junit.Test;

/** The s3user commands against the server stand-in. */
public class S3UserCommandsTest extends StandInTestBase {

    private static final int S3 = MapRProgramId.CldbS3ServerProgramId.getNumber();

    @Test
    public void createShowsTheUsersKeys() throws Exception {
        answer(S3, S3ServerProg.S3AddUserProc.getNumber(), "status: 0 accessKey: \"UAK\" secretKey: \"USK\"");
        CommandOutput out = run("s3user", "create", "-domainname", "primary", "-accountname", "acct1", "-username", "dave");
        // The request ends right after userName, so no creds field follows, unlike the s3domain
        // and s3key requests.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith(
                "S3AddUserRequest { domainName: \"primary\" accountName: \"acct1\" userName: \"dave\" }"));
        Assert.assertEquals("{\"accesskey\":\"UAK\",\"secretkey\":\"USK\"}",
                out.getOutput().getOutputNodes().get(0).toJSONString());

        // Status 17 becomes the error code and errString the description.
        answer(S3, S3ServerProg.S3AddUserProc.getNumber(), "status: 17 errString: \"user exists\"");
        OutputError e = onlyError(run("s3user", "create", "-domainname", "primary", "-accountname", "acct1",
                "-username", "dave"));
        Assert.assertEquals(17, e.getErrorCode());
        Assert.assertEquals("user exists", e.getErrorDescription());
    }

    @Test
    public void refreshldapTakesEitherAUserOrAll() throws Exception {
        answer(S3, S3ServerProg.S3RefreshLdapUserProc.getNumber(), "status: 0");
        CommandOutput out = run("s3user", "refreshldap", "-username", "dave");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("S3RefreshLdapUserRequest { userName: \"dave\" }"));
        // -all false still sends a request, with refreshAll false rather than no field at all.
        run("s3user", "refreshldap", "-all", "false");
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("S3RefreshLdapUserRequest { refreshAll: false }"));

        int before = standIn.requests().size();
        Assert.assertEquals("invalid to use -username along with -all",
                onlyError(run("s3user", "refreshldap", "-all", "true", "-username", "dave")).getErrorDescription());
        // Giving neither option is refused with code 22.
        Assert.assertEquals(22, onlyError(run("s3user", "refreshldap")).getErrorCode());
        Assert.assertEquals(before, standIn.requests().size());
    }
}
