package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common.MapRProgramId;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/** nagios generate: a host block per file server, a check per service configured in ZooKeeper. */
public class NagiosCommandsTest extends StandInTestBase {

    private static final int CLDB = MapRProgramId.CldbProgramId.getNumber();
    private static final int LIST = CLDBProg.FileServerListProc.getNumber();
    /**
     * Shared by all tests and created before withZooKeeper(true), since the clusters file line
     * needs its connect string.
     */
    private static ZooKeeperTestServer zk;

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        zk = new ZooKeeperTestServer();
        withZooKeeper(true);
        // n1 gets cldb, kvstore and hue, and n2 gets nfs; the node values are empty.
        zk.put("/services_config/cldb/n1", "");
        zk.put("/services_config/kvstore/n1", "");
        zk.put("/services_config/hue/n1", "");
        zk.put("/services_config/nfs/n2", "");
    }

    @AfterClass
    public static void stopZooKeeper() throws Exception {
        zk.close();
    }

    private static void withZooKeeper(boolean zkToo) throws Exception {
        Files.writeString(home.resolve("conf/mapr-clusters.conf"),
                CLUSTER + " 127.0.0.1:" + standIn.getPort() + (zkToo ? " zk=" + zk.connect : "") + "\n");
    }

    private static String script(CommandOutput out) {
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        Assert.assertEquals("outputscript", out.getOutput().getOutputNodes().get(0).getChildren().get(0).getName());
        return (String) out.getOutput().getOutputNodes().get(0).getChildren().get(0).getValue();
    }

    private static String service(String host, String service) {
        return "define service {\n  use local-service\n  host_name " + host + "\n  service_description " + service
                + "\n  check_command check_" + service + "_proc!" + host + "\n}\n\n";
    }

    @Test
    public void generateWritesHostsAndTheirServiceChecks() throws Exception {
        answer(CLDB, LIST, "info { address { hostname: \"n1\" host: 167772161 } }\n"
                + "info { address { hostname: \"n2\" host: 167772162 } }\n");
        String s = script(run("nagios", "generate", "-cluster", CLUSTER));
        // The list request runs as root with uid 0 and gid 0. It asks for columns
        // 18446744073709551615, the all-ones unsigned 64-bit value, so every column bit is set.
        Assert.assertTrue(lastRequest(), lastRequest().endsWith("FileServerListRequest { creds { uid: 0 gids: 0 userName: \"root\" } "
                + "columns: 18446744073709551615 }"));
        Assert.assertTrue(s, s.startsWith("################################ Nagios Configuration File"));
        // Cuts n1's block from its header up to n2's header, so the checks below see only n1's
        // services.
        String n1 = s.substring(s.indexOf("################# HOST: n1 "), s.indexOf("################# HOST: n2 "));
        Assert.assertTrue(n1, n1.contains("  host_name n1\n  address 10.0.0.1\n"));
        // kvstore counts as the fileserver; hue has no check
        Assert.assertTrue(n1, n1.contains(service("n1", "cldb")) && n1.contains(service("n1", "fileserver")));
        // Splitting on "define service" gives one piece more than there are matches, hence minus
        // one: exactly two checks, cldb and fileserver.
        Assert.assertEquals(n1, 2, n1.split("define service").length - 1);
        // n2 comes last: its host block ends with check-host-alive and is followed only by the nfs
        // check.
        Assert.assertTrue(s, s.endsWith("  host_name n2\n  address 10.0.0.2\n  check_command check-host-alive\n}\n\n"
                + service("n2", "nfs")));

        // An unknown cluster name fails with 133.
        Assert.assertEquals(133, onlyError(run("nagios", "generate", "-cluster", "nope")).getErrorCode());
    }

    @Test
    public void withoutZooKeeperHostsHaveNoChecks() throws Exception {
        answer(CLDB, LIST, "info { address { hostname: \"n1\" host: 167772161 } }\n");
        withZooKeeper(false);
        try {
            // Without zk= the host still gets its block ending in check-host-alive, and no service
            // follows it.
            String s = script(run("nagios", "generate"));
            Assert.assertTrue(s, s.endsWith("  host_name n1\n  address 10.0.0.1\n  check_command check-host-alive\n}\n\n"));
        } finally {
            withZooKeeper(true);
        }
    }

    @Test
    public void noServersGiveNothingAndAServerWithoutAddressFails() throws Exception {
        // A reply with no servers gives neither nodes nor errors, while an entry without an
        // address fails with 10003.
        answer(CLDB, LIST, "status: 0\n");
        CommandOutput out = run("nagios", "generate");
        Assert.assertTrue(out.getOutput().getOutputNodes().isEmpty());
        Assert.assertTrue(out.getOutput().getOutputErrors().isEmpty());

        answer(CLDB, LIST, "info { }\n");
        Assert.assertEquals(10003, onlyError(run("nagios", "generate")).getErrorCode());
    }
}
