/*
 * Exercises the kafkatopic subcommands against the stream file server and a ZooKeeper test server.
 * Each topic is checked as a stream under /var/mapr/kafka named after the topic, and its stored
 * record is read back as protobuf text. Broker, controller and connection lookups read znodes
 * under the cluster's /kwps root. Two ZooKeeper servers start once: one seeded with two brokers
 * and a controller, and one left empty. Tests that need the empty server point the cluster config
 * at it and switch back to the seeded one in finally, so later tests still find the brokers. Each
 * test uses its own topic names, so topics left behind by one test cannot collide with another's.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Marlinserver.MarlinProg;

import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * kafkatopic create, edit, ln, delete, info, list, listbrokers, getcontroller and connectionprops
 * against the stand-ins: a Kafka topic's stream under /var/mapr/kafka, the brokers in ZooKeeper.
 */
public class KafkaTopicCommandsTest extends StreamsTestBase {

    /**
     * Program number used to set the reply for the topic size query in the info test.
     */
    private static final int MARLIN = MapRProgramId.MarlinServerProgramId.getNumber();
    /**
     * The info output is expected to name the user running the tests as the topic's owner.
     */
    private static final String USER = System.getProperty("user.name");
    /**
     * This is the ZooKeeper root for the cluster's Kafka data: brokers live under brokers/ by id,
     * and controller holds a broker id.
     */
    private static final String KWPS = "/kwps/" + CLUSTER;

    private static ZooKeeperTestServer zk;
    private static ZooKeeperTestServer emptyZk;

    @BeforeClass
    public static void startZooKeeper() throws Exception {
        zk = new ZooKeeperTestServer();
        emptyZk = new ZooKeeperTestServer();
        useZooKeeper(zk);
        // Each broker entry is properties text: bootstrap.servers gives host:port, and rack is
        // optional, so broker 2 has none.
        zk.put(KWPS + "/brokers/1", "bootstrap.servers=node1:9092\nrack=r1\n");
        zk.put(KWPS + "/brokers/2", "bootstrap.servers=node2:9093\n");
        // The controller names broker 2, so getcontroller must look up that broker's entry to
        // report node2 and 9093.
        zk.put(KWPS + "/controller", "2");
    }

    @AfterClass
    public static void stopZooKeeper() throws Exception {
        zk.close();
        emptyZk.close();
    }

    private static void useZooKeeper(ZooKeeperTestServer server) throws Exception {
        // Rewrites the whole config line, but the file server port stays the same each time and
        // only the zk= part changes.
        Files.writeString(home.resolve("conf/mapr-clusters.conf"),
                CLUSTER + " 127.0.0.1:" + standIn.getPort() + " zk=" + server.connect + "\n");
    }

    @Test
    public void createMakesTheTopicsStreamAndTellsTheBrokers() throws Exception {
        // Empty JSON output means the command succeeded and has nothing to show.
        Assert.assertEquals("", json(run("kafkatopic", "create", "-topic", "k1", "-partitions", "3", "-ttl", "3600",
                "-ownvolume", "true", "-compression", "lz4")));
        // The name line followed by the indented partitions line pins the partition count to the
        // topic's own entry.
        String rec = record("/var/mapr/kafka/k1");
        Assert.assertTrue(rec, rec.contains("timeToLiveSec: 3600") && rec.contains("compressionAlgo: \"lz4\"")
                && rec.contains("kafkaTopic: true") && rec.contains("ownVolume: true")
                && rec.contains("name: \"k1\"\n    partitions: 3"));
        // Creating the first topic adds a metadata znode next to the seeded brokers and
        // controller.
        Assert.assertEquals(java.util.Arrays.asList("brokers", "controller", "metadata"), zk.children(KWPS));
        // Zero partitions is refused, because the minimum is one.
        Assert.assertEquals("Invalid value 0 for partitions, must be >=1",
                onlyError(run("kafkatopic", "create", "-topic", "k2", "-partitions", "0")).getErrorDescription());
        // Creating k1 a second time names a stream that already exists.
        Assert.assertEquals("Topic k1 already exists",
                onlyError(run("kafkatopic", "create", "-topic", "k1")).getErrorDescription());
    }

    @Test
    public void editSetsWhatIsGivenAndOnlyGrowsPartitions() throws Exception {
        // The edit below gives no -ttl, so the 100 set here must survive it.
        run("kafkatopic", "create", "-topic", "e1", "-ttl", "100");
        Assert.assertEquals("", json(run("kafkatopic", "edit", "-topic", "e1", "-partitions", "4", "-compression", "zlib")));
        String rec = record("/var/mapr/kafka/e1");
        Assert.assertTrue(rec, rec.contains("timeToLiveSec: 100") && rec.contains("compressionAlgo: \"zlib\"")
                && rec.contains("name: \"e1\"\n    partitions: 4"));
        // Going from 4 down to 2 is refused, and the message names the topic as the stream path
        // and the topic name joined by a colon.
        Assert.assertEquals("Topic /var/mapr/kafka/e1:e1 has 4 partitions: they can only be increased",
                onlyError(run("kafkatopic", "edit", "-topic", "e1", "-partitions", "2")).getErrorDescription());
        // Editing a topic that was never created fails with a does-not-exist message.
        Assert.assertEquals("Topic e9 does not exist",
                onlyError(run("kafkatopic", "edit", "-topic", "e9", "-ttl", "5")).getErrorDescription());
    }

    @Test
    public void lnNeedsTheNewerKafkaPackage() throws Exception {
        // With -target given, ln fails with code 38. Without it, the missing-parameter error comes
        // first, so the parameter check happens before the package check.
        CommandOutput.OutputHierarchy.OutputError err = onlyError(run("kafkatopic", "ln", "-topic", "l1", "-target", "/s:t"));
        Assert.assertEquals(38, err.getErrorCode());
        Assert.assertTrue(err.getErrorDescription(), err.getErrorDescription().contains("'kafkatopic link topic' command requires"));
        Assert.assertEquals("Required parameter missing: target",
                onlyError(run("kafkatopic", "ln", "-topic", "l1")).getErrorDescription());
    }

    @Test
    public void deleteRemovesTheTopicsStream() throws Exception {
        run("kafkatopic", "create", "-topic", "d1");
        Assert.assertEquals("", json(run("kafkatopic", "delete", "-topic", "d1")));
        // Delete removes the stream's folder, so a second delete of the same topic fails.
        Assert.assertFalse(Files.exists(home.resolve("fs/var/mapr/kafka/d1")));
        Assert.assertEquals("Failed to delete topic 'd1'",
                onlyError(run("kafkatopic", "delete", "-topic", "d1")).getErrorDescription());
    }

    @Test
    public void infoShowsTheTopicWithTheSizeTheServerReports() throws Exception {
        run("kafkatopic", "create", "-topic", "i1", "-partitions", "2");
        // The two feeds report 100 and 23 bytes, and info must add them up to a size of 123.
        answer(MARLIN, MarlinProg.TopicFeedStatProc.getNumber(), "feeds { stat { feedId: 0 physicalSize: 100 } }"
                + " feeds { stat { feedId: 1 physicalSize: 23 } }");
        // With -ttl and -compression omitted at creation, the expected output shows ttl 604800,
        // compression off and ownvolume false.
        Assert.assertEquals("{\"topic\":\"i1\",\"owner\":\"" + USER + "\",\"partitions\":2,\"ttl\":604800,"
                + "\"compression\":\"off\",\"size\":123,\"ownvolume\":false,\"path\":\"/var/mapr/kafka/i1:i1\"}",
                json(run("kafkatopic", "info", "-topic", "i1")));
        // The stat request gives the stream path and the topic name as separate fields.
        Assert.assertEquals("program=2357 proc=1 TopicFeedStatRequest { streamPath: \"/var/mapr/kafka/i1\" topic: \"i1\" }",
                lastRequest());
        Assert.assertEquals("Topic i9 does not exist",
                onlyError(run("kafkatopic", "info", "-topic", "i9")).getErrorDescription());
    }

    @Test
    public void listShowsTheTopicsMatchingTheExpression() throws Exception {
        run("kafkatopic", "create", "-topic", "list-a");
        run("kafkatopic", "create", "-topic", "list-b");
        // list-c is a plain stream in the same folder, not a topic, so the regex matches its name
        // but it must not be listed.
        run("stream", "create", "-path", "/var/mapr/kafka/list-c");
        String list = json(run("kafkatopic", "list", "-topicregex", "list-.*"));
        Assert.assertTrue(list, list.startsWith("{\"topic\":\"list-a\",") && list.contains("},{\"topic\":\"list-b\",")
                && !list.contains("list-c"));
        // An invalid regex reports java.util.regex's PatternSyntaxException message unchanged,
        // including its caret line.
        Assert.assertEquals("Unclosed character class near index 0\n[\n^",
                onlyError(run("kafkatopic", "list", "-topicregex", "[")).getErrorDescription());
    }

    @Test
    public void listbrokersShowsTheRegisteredBrokers() throws Exception {
        // Brokers are listed by id, the port is a string, and rack appears only when the entry has
        // one.
        Assert.assertEquals("{\"id\":1,\"host\":\"node1\",\"port\":\"9092\",\"rack\":\"r1\"},"
                + "{\"id\":2,\"host\":\"node2\",\"port\":\"9093\"}", json(run("kafkatopic", "listbrokers")));
        // The empty ZooKeeper has no broker znodes.
        useZooKeeper(emptyZk);
        try {
            Assert.assertEquals("No brokers were found.", onlyError(run("kafkatopic", "listbrokers")).getErrorDescription());
        } finally {
            useZooKeeper(zk);
        }
    }

    @Test
    public void getcontrollerShowsTheElectedBroker() throws Exception {
        // Controller id 2 is resolved to broker 2's host and port.
        Assert.assertEquals("{\"id\":2,\"host\":\"node2\",\"port\":\"9093\"}", json(run("kafkatopic", "getcontroller")));
        useZooKeeper(emptyZk);
        try {
            Assert.assertEquals("No controller was found.", onlyError(run("kafkatopic", "getcontroller")).getErrorDescription());
        } finally {
            useZooKeeper(zk);
        }
    }

    @Test
    public void connectionpropsNameTheBrokersToBootstrapFrom() throws Exception {
        // bootstrap.servers joins broker 1's value and then broker 2's, separated by a comma.
        Assert.assertEquals("{\"bootstrap.servers\":\"node1:9092,node2:9093\"}", json(run("kafkatopic", "connectionprops")));
        useZooKeeper(emptyZk);
        try {
            // The empty ZooKeeper has no brokers to bootstrap from.
            Assert.assertEquals("No Kafka brokers are registered",
                    onlyError(run("kafkatopic", "connectionprops")).getErrorDescription());
        } finally {
            useZooKeeper(zk);
        }
    }
}
