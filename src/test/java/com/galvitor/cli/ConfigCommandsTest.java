/*
 * Drives the config load and save commands through run() against canned answers set with answer()
 * for the master server's configuration procedure, then checks the command output and the printed
 * request from lastRequest(). Loads are filtered to the asked keys or key groups, with passwords
 * masked and true shown as 1. Saves carry trimmed plain values, AES-encrypted passwords and a test
 * flag. The tests also cover refusals, server status codes turned into messages, and the files
 * rewritten when database credentials are saved.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Assert;
import org.junit.Test;

/** The config commands, which load and save the master server's configuration. */
public class ConfigCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int CONFIG = CLDBProg.CLDBConfigProc.getNumber();

    /**
     * Builds the text form of one key/value entry as it appears both in answers and in printed
     * requests; for example param("a", "1") gives params { keys: "a" values: "1" }.
     */
    private static String param(String key, String value) {
        return "params { keys: \"" + key + "\" values: \"" + value + "\" }";
    }

    /**
     * Flattens the first output node's children into name=value pairs joined by spaces, so one
     * comparison checks which keys were shown, in what order and with what values.
     */
    private static String shown(CommandOutput out) {
        StringBuilder sb = new StringBuilder();
        for (OutputNode c : out.getOutput().getOutputNodes().get(0).getChildren()) {
            sb.append(c.getName()).append('=').append(c.getValue()).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void loadShowsTheAskedKeysAndGroups() throws Exception {
        // Four keys come back but three are expected: smtp selects both smtp keys as a group, the
        // password is masked as ****, true shows as 1, and the web UI port key, asked for but
        // empty, is left out.
        answer(CLDB, CONFIG, "status: 0 params { " + param("mapr.smtp.server", "mail.example.org") + " "
                + param("mapr.smtp.sender.password", "secret") + " " + param("mapr.audit.data.access", "true")
                + " " + param("mapr.webui.port", "") + " }");
        CommandOutput out = run("config", "load", "-keys", "smtp,mapr.audit.data.access,mapr.webui.port",
                "-cluster", CLUSTER);
        Assert.assertTrue(lastRequest(), lastRequest().matches("program=" + CLDB + " proc=" + CONFIG
                + " CLDBConfigRequest \\{ load: true creds \\{.*\\} \\}"));
        Assert.assertEquals("mapr.smtp.server=mail.example.org mapr.smtp.sender.password=**** "
                + "mapr.audit.data.access=1", shown(out));
    }

    @Test
    public void saveSendsPlainValuesAndEncryptsPasswords() throws Exception {
        answer(CLDB, CONFIG, "status: 0");
        // The padded server value must be sent trimmed, and -test 1 must appear as test: true.
        CommandOutput out = run("config", "save", "-values",
                "{\"mapr.smtp.server\":\" mail.example.org \",\"mapr.smtp.password\":\"pw1\"}", "-test", "1");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        String req = lastRequest();
        Assert.assertTrue(req, req.contains(" CLDBConfigRequest { load: false test: true creds {"));
        Assert.assertTrue(req, req.contains(param("mapr.smtp.server", "mail.example.org")));
        Assert.assertFalse(req, req.contains("pw1"));
        // The password may not appear in clear; its entry must carry an AES256 pconfig whose
        // base64 key and ciphertext the two groups capture.
        Matcher m = Pattern.compile("keys: \"mapr.smtp.password\" pconfig \\{ algoType: AES256 "
                + "encKey: \"([^\"]+)\" encPass: \"([^\"]+)\" \\}").matcher(req);
        Assert.assertTrue(req, m.find());
        // Decrypting with the key from the same request must give back pw1.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(m.group(1)), "AES"));
        Assert.assertEquals("pw1", new String(cipher.doFinal(Base64.getDecoder().decode(m.group(2))),
                StandardCharsets.UTF_8));
    }

    @Test
    public void saveRefusesBadCharactersAndSkipsOnlyTheSuperuserKey() throws Exception {
        answer(CLDB, CONFIG, "status: 0");
        // The unchanged request count proves the value with a semicolon was refused with code 22
        // before anything was sent.
        int before = standIn.requests().size();
        Assert.assertEquals(22, onlyError(run("config", "save", "-values", "{\"mapr.a\":\"1;rm -rf /\"}",
                "-test", "0")).getErrorCode());
        Assert.assertEquals(before, standIn.requests().size());
        // The superuser key alone is dropped with code 1; the save still goes out with mapr.b.
        OutputError e = onlyError(run("config", "save", "-values",
                "{\"mapr.fs.permissions.superuser\":\"bob\",\"mapr.b\":\"2\"}", "-test", "0"));
        Assert.assertEquals(1, e.getErrorCode());
        Assert.assertTrue(lastRequest(), lastRequest().contains("params { " + param("mapr.b", "2") + " }"));
        Assert.assertFalse(lastRequest(), lastRequest().contains("superuser"));
    }

    @Test
    public void serverStatusesAndUnknownClustersAreReported() throws Exception {
        // Status 22 and its errorString both reach the description, status 13 on a load reads
        // Permission denied, and a cluster missing from the clusters file fails with 133.
        answer(CLDB, CONFIG, "status: 22 errorString: \"unknown key\"");
        OutputError e = onlyError(run("config", "save", "-values", "{\"mapr.c\":\"3\"}", "-test", "0"));
        Assert.assertEquals(22, e.getErrorCode());
        Assert.assertEquals("Failed to save config: Invalid argument. unknown key", e.getErrorDescription());
        answer(CLDB, CONFIG, "status: 13");
        Assert.assertEquals("Failed to load configuration - Permission denied",
                onlyError(run("config", "load", "-keys", "mapr.c")).getErrorDescription());
        Assert.assertEquals(133, onlyError(run("config", "load", "-keys", "x", "-cluster", "nosuch"))
                .getErrorCode());
    }

    @Test
    public void savingDbCredentialsRewritesTheLocalFilesAndCopiesThemCentrally() throws Exception {
        // Lays out an installation under home: a roles/metrics entry, db.conf with old db.* values
        // and a hibernate file with the old user name.
        Files.createDirectories(home.resolve("roles"));
        Files.writeString(home.resolve("roles/metrics"), "");
        Files.writeString(home.resolve("conf/db.conf"), "db.url=old:1\ndb.user=u0\ndb.passwd=p0\n");
        Files.writeString(home.resolve("conf/hibernate.cfg.xml"),
                "<property name=\"connection.username\">u0</property>\n");
        answer(CLDB, CONFIG, "status: 0");
        // The jm_db.* keys map onto the db.* lines and the connection.username property, and the
        // request gains jm_configured set to 1.
        CommandOutput out = run("config", "save", "-values",
                "{\"jm_db.url\":\"db2:3306\",\"jm_db.user\":\"u1\",\"jm_db.passwd\":\"p1\"}", "-test", "0");
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());
        Assert.assertTrue(lastRequest(), lastRequest().contains(param("jm_configured", "1")));
        String expected = "db.url=db2:3306\ndb.user=u1\ndb.passwd=p1\n";
        Assert.assertEquals(expected, Files.readString(home.resolve("conf/db.conf")));
        Assert.assertEquals("<property name=\"connection.username\">u1</property>\n",
                Files.readString(home.resolve("conf/hibernate.cfg.xml")));
        // Only db.conf is copied centrally, with owner-only rwx------ permissions; the hibernate
        // file stays local.
        Path central = home.resolve("fs/var/mapr/configuration/default/conf/db.conf");
        Assert.assertEquals(expected, Files.readString(central));
        Assert.assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(central)));
        Assert.assertFalse(Files.exists(central.resolveSibling("hibernate.cfg.xml")));
    }
}
