/*
 * Runs the job kill and job linklogs commands end to end against a ZooKeeper test server and a
 * ResourceManagerStandIn, both started once for the whole class. The class setup first checks that
 * yarn-site.xml points at the resource manager's port. It then stores that address as the resource
 * manager's master entry in ZooKeeper and rewrites the cluster config so CLUSTER names both the
 * file server and this ZooKeeper. Kill tests check which applications the resource manager
 * recorded as killed. Linklogs tests build a per-host log tree under the install folder's fs
 * directory and inspect the symbolic links the command makes.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.fs.proto.Common;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * job kill and job linklogs. The resource manager is ResourceManagerStandIn, found through
 * ZooKeeper's own server (its master entry) and yarn-site.xml; the logs lie in the stand-in
 * cluster file system under the install folder.
 */
public class JobCommandsTest extends StandInTestBase {

    /**
     * These are shared by every test and never reset. Applications added and kills recorded stay
     * for the whole class, so the tests use distinct application numbers (1, 3, 8 and 9).
     */
    private static ZooKeeperTestServer zk;
    private static ResourceManagerStandIn rm;

    @BeforeClass
    public static void startZooKeeperAndResourceManager() throws Exception {
        zk = new ZooKeeperTestServer();
        rm = new ResourceManagerStandIn();
        // Fails at once if the test yarn-site.xml is not loaded. YarnConfiguration reads
        // RM_ADDRESS from that file, and the value must match the port the resource manager
        // opened.
        Assert.assertEquals("yarn-site.xml of src/test/resources is not on the class path", "127.0.0.1:" + rm.getPort(),
                new YarnConfiguration().get(YarnConfiguration.RM_ADDRESS));
        // The master entry is a serialized ServiceData protobuf that holds the host, the port and
        // a running flag.
        zk.put("/services/resourcemanager/master", Common.ServiceData.newBuilder().setHost("127.0.0.1")
                .setPort(rm.getPort()).setIsRunning(true).build().toByteArray());
        // Replaces the whole cluster config line, so it must run after zk exists because zk's
        // connect string goes into the zk= part.
        Files.writeString(home.resolve("conf/mapr-clusters.conf"),
                CLUSTER + " 127.0.0.1:" + standIn.getPort() + " zk=" + zk.connect + "\n");
    }

    @AfterClass
    public static void stopZooKeeperAndResourceManager() throws Exception {
        rm.close();
        zk.close();
    }

    /**
     * Every id shares one cluster timestamp. For example, app(1) prints as
     * application_1700000000000_0001, which is the application that the job id
     * job_1700000000000_0001 names.
     */
    private static ApplicationId app(int n) {
        return ApplicationId.newInstance(1700000000000L, n);
    }

    @Test
    public void killMr2KillsTheApplicationTheJobIdNames() throws Exception {
        rm.add(app(1), YarnApplicationState.RUNNING);
        // A job_ id is given, yet the test expects app(1) to be killed, so the command must map
        // the job id onto the matching application id.
        CommandOutput out = run("job", "kill", "-jobid", "job_1700000000000_0001", "-mr2");
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        Assert.assertEquals(Collections.singletonList(app(1)), rm.killed());
    }

    @Test
    public void killFailuresAreReported() throws Exception {
        // Application 9 was never added, so the kill fails, and the message is the command's
        // prefix followed by the resource manager's error text.
        OutputError e = onlyError(run("job", "kill", "-jobid", "application_1700000000000_0009", "-mr2"));
        Assert.assertEquals(10003, e.getErrorCode());
        Assert.assertTrue(e.getErrorDescription(), e.getErrorDescription().startsWith(
                "Failed to kill Application with app id: application_1700000000000_0009, Error: "));
        // A malformed id still has its job prefix swapped for application, which is why jobx shows
        // up as applicationx.
        Assert.assertTrue(onlyError(run("job", "kill", "-jobid", "jobx", "-mr2")).getErrorDescription()
                .startsWith("Failed to kill Application with app id: applicationx"));
        // A blank id is refused with its own message.
        Assert.assertEquals("Invalid Job Id", onlyError(run("job", "kill", "-jobid", " ", "-mr2")).getErrorDescription());
        // An unknown cluster name fails with a different error code.
        Assert.assertEquals(133, onlyError(run("job", "kill", "-jobid", "job_1_1", "-cluster", "no.such")).getErrorCode());
        // None of the failed calls above may have killed application 9.
        Assert.assertFalse(rm.killed().contains(app(9)));
    }

    @Test
    public void killOfAClassicJobFindsNoJobtracker() throws Exception {
        // Without -mr2 the id is taken as a classic job, and while no jobtracker entry is
        // registered the command cannot connect.
        Assert.assertEquals("Failed to connect to jobtracker",
                onlyError(run("job", "kill", "-jobid", "job_1700000000000_0002")).getErrorDescription());
        // A registered one is no better: stock Hadoop's JobClient has no client for a classic
        // jobtracker's address, so none is made.
        zk.put("/services/jobtracker/master", Common.ServiceData.newBuilder().setHost("127.0.0.1")
                .setPort(rm.getPort()).setIsRunning(true).build().toByteArray());
        try {
            Assert.assertEquals("Failed to connect to jobtracker",
                    onlyError(run("job", "kill", "-jobid", "job_1700000000000_0002")).getErrorDescription());
        } finally {
            // The entry is removed in finally so that later tests never see a jobtracker
            // registered.
            zk.delete("/services/jobtracker/master");
        }
    }

    @Test
    public void linklogsLinksEachHostsContainerLogs() throws Exception {
        ApplicationId id = app(3);
        rm.add(id, YarnApplicationState.FINISHED);
        // The cluster file system is served from fs/ under the install folder, so the cluster path
        // /links used below maps to fs/links.
        Path logs = home.resolve("fs/var/centrallogs/hosts");
        for (String host : new String[] {"node1", "node2"}) {
            // Each host gets a container folder under the application id, with a stdout file to
            // read back through the link.
            Path container = Files.createDirectories(logs.resolve(host + "/" + id + "/container_" + host));
            Files.writeString(container.resolve("stdout"), "out of " + host);
        }
        // Node3 holds only a different application's folder, so it must not get a link.
        Files.createDirectories(logs.resolve("node3/application_1700000000000_0099"));
        CommandOutput out = run("job", "linklogs", "-jobid", id.toString(), "-todir", "/links");
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        Path hosts = home.resolve("fs/links/" + id + "/hosts");
        // Two hosts are expected, not three, because node3's folder belongs to application 0099.
        Assert.assertEquals(2, hosts.toFile().list().length);
        Path link = hosts.resolve("node2/container_node2");
        // Reading stdout through the link must reach the file written for node2.
        Assert.assertTrue(Files.isSymbolicLink(link));
        Assert.assertEquals("out of node2", Files.readString(link.resolve("stdout")));
        // a second run leaves the links there
        Assert.assertTrue(run("job", "linklogs", "-jobid", id.toString(), "-todir", "/links").getOutput().getOutputErrors().isEmpty());
    }

    @Test
    public void linklogsTakesYarnApplicationsOnly() throws Exception {
        // The refusal depends on the id's prefix: job_ gets the Hadoop v1 message, and any other
        // prefix except application gets the YARN-only message.
        Assert.assertEquals("Hadoop v1 is not supporetd",
                onlyError(run("job", "linklogs", "-jobid", "job_1_1", "-todir", "/l")).getErrorDescription());
        Assert.assertEquals("Only YARN applications are supported, job names starts with \"application\"",
                onlyError(run("job", "linklogs", "-jobid", "task_1_1", "-todir", "/l")).getErrorDescription());
        // Even a valid application id still needs -todir.
        Assert.assertEquals("Required parameter missing: todir",
                onlyError(run("job", "linklogs", "-jobid", "application_1_1")).getErrorDescription());
        // An application the resource manager doesn't know gets no links.
        Assert.assertTrue(run("job", "linklogs", "-jobid", "application_1700000000000_0008", "-todir", "/none")
                .getOutput().getOutputErrors().isEmpty());
        // The run reports no error, and the test also requires that the target folder is not
        // created.
        Assert.assertFalse(Files.exists(home.resolve("fs/none")));
    }
}
