// Stand-in for the event streams client's Kafka topic admin (of the Kafka package before the topic
// service library), written for this project. A Kafka topic is a stream of its own at
// KwpsCommon.getStreamPath(topic), marked as a Kafka topic's and holding one topic of that name:
// the stream's settings are the topic's (time to live, compression, permissions, own volume), its
// owner is the stream's, and its size is what the event streams server reports for its
// partitions. Kafka clients reach the brokers registered in the cluster's ZooKeeper (see
// BrokerWatcher).
package com.galvitor.kafka.eventstreams.kwps;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

import com.galvitor.fs.LocalTables;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Security;
import com.galvitor.kafka.eventstreams.Streams;
import com.galvitor.kafka.eventstreams.TopicDescriptor;
import com.galvitor.kafka.eventstreams.impl.admin.MStreamDescriptor;
import com.galvitor.kafka.eventstreams.impl.admin.MarlinAdminImpl;
import com.galvitor.kafka.eventstreams.impl.admin.TopicFeedInfo;
import com.galvitor.kwps.BrokerDescriptor;
import com.galvitor.kwps.BrokerWatcher;
import com.galvitor.kwps.KwpsCommon;

public class KafkaTopicsAdmin implements Closeable {
    protected MapRFileSystem mfs;
    private final MarlinAdminImpl admin;

    /** The credentials are accepted and not used: the file system stand-in works as this process's user. */
    public KafkaTopicsAdmin(Security.CredentialsMsg userCredentials) throws IOException {
        mfs = LocalTables.fs();
        admin = (MarlinAdminImpl) Streams.newAdmin(new Configuration());
    }

    /** bootstrap.servers: the registered brokers' host:port, comma separated. */
    public Map<String, String> getConnectionProperties() throws IOException {
        List<String> servers = new ArrayList<>();
        try (BrokerWatcher watcher = new BrokerWatcher(mfs.getZkConnectString(), mfs.getDefaultClusterName(),
                Optional.empty())) {
            watcher.connect();
            for (BrokerDescriptor b : watcher.getBrokers()) {
                if (b.getProps().containsKey("bootstrap.servers")) {
                    servers.add(b.getProps().get("bootstrap.servers"));
                }
            }
        }
        if (servers.isEmpty()) {
            throw new IOException("No Kafka brokers are registered");
        }
        Map<String, String> props = new LinkedHashMap<>();
        props.put("bootstrap.servers", String.join(",", servers));
        return props;
    }

    private static String path(String topic) {
        return KwpsCommon.getStreamPath(topic);
    }

    private boolean exists(String topic) throws IOException {
        Path p = new Path(path(topic));
        return mfs.isStream(p) && ((MStreamDescriptor) admin.getStreamDescriptor(p.toString())).isKafkaTopic();
    }

    private void have(String topic) throws IOException {
        if (!exists(topic)) {
            throw new FileNotFoundException("Topic " + topic + " does not exist");
        }
    }

    /** Sets on the stream what the topic descriptor sets; false when it sets none of these. */
    private static boolean settings(MStreamDescriptor s, KTopicDescriptor d) {
        if (d.hasTtl()) {
            s.setTimeToLiveSec(d.getTtl());
        }
        if (d.hasCompression()) {
            s.setCompressionAlgo(d.getCompressionString());
        }
        if (d.hasProducePerms()) {
            s.setProducePerms(d.getProducePerms());
        }
        if (d.hasConsumePerms()) {
            s.setConsumePerms(d.getConsumePerms());
        }
        if (d.hasAdminPerms()) {
            s.setAdminPerms(d.getAdminPerms());
        }
        return d.hasTtl() || d.hasCompression() || d.hasProducePerms() || d.hasConsumePerms() || d.hasAdminPerms();
    }

    /** The topic's stream and the topic: one partition and no compression where not set. */
    public void createTopic(KTopicDescriptor desc) throws IOException {
        String topic = desc.getTopic();
        if (mfs.exists(new Path(path(topic)))) {
            throw new IOException("Topic " + topic + " already exists");
        }
        MStreamDescriptor s = (MStreamDescriptor) Streams.newStreamDescriptor();
        s.setKafkaTopic(true);
        s.setOwnVolume(desc.isOwnVolume());
        s.setDefaultPartitions(1);
        s.setCompressionAlgo("off");
        settings(s, desc);
        mfs.mkdirs(new Path(KwpsCommon.STREAMS_DIR));
        admin.createStream(path(topic), s);
        TopicDescriptor t = Streams.newTopicDescriptor();
        if (desc.hasPartitions()) {
            t.setPartitions(desc.getPartitions());
        }
        admin.createTopic(path(topic), topic, t);
    }

    /** Sets what the descriptor sets; partitions can only grow. Its own volume stays as made. */
    public void editTopic(KTopicDescriptor desc) throws IOException {
        String topic = desc.getTopic();
        have(topic);
        MStreamDescriptor s = (MStreamDescriptor) Streams.newStreamDescriptor();
        if (settings(s, desc)) {
            admin.editStream(path(topic), s);
        }
        if (desc.hasPartitions()) {
            TopicDescriptor t = Streams.newTopicDescriptor();
            t.setPartitions(desc.getPartitions());
            admin.editTopic(path(topic), topic, t);
        }
    }

    public boolean deleteTopic(String topic) throws IOException {
        if (!exists(topic)) {
            return false;
        }
        admin.deleteStream(path(topic));
        return true;
    }

    public KTopicDescriptor getTopicDescriptor(String topic) throws IOException {
        have(topic);
        String path = path(topic);
        MStreamDescriptor s = (MStreamDescriptor) admin.getStreamDescriptor(path);
        List<TopicFeedInfo> feeds = admin.infoTopic(path + ":" + topic);
        long size = 0;
        for (TopicFeedInfo f : feeds) {
            size += f.stat().getPhysicalSize();
        }
        KTopicDescriptor d = new KTopicDescriptor(topic);
        d.setOwner(java.nio.file.Files.getOwner(mfs.pathToFile(new Path(path)).toPath()).getName());
        d.setPartitions(feeds.size());
        d.setTtl(s.getTimeToLiveSec());
        d.setCompression(s.getCompressionAlgo());
        d.setSize(size);
        d.setOwnVolume(s.getOwnVolume());
        if (s.hasProducePerms()) {
            d.setProducePerms(s.getProducePerms());
        }
        if (s.hasConsumePerms()) {
            d.setConsumePerms(s.getConsumePerms());
        }
        if (s.hasAdminPerms()) {
            d.setAdminPerms(s.getAdminPerms());
        }
        return d;
    }

    /** The topics, by name, whose whole name matches the regular expression (null: all). */
    public Iterable<KTopicDescriptor> listTopics(String topicRegex) throws IOException {
        Pattern pattern = topicRegex == null ? null : Pattern.compile(topicRegex);
        List<KTopicDescriptor> list = new ArrayList<>();
        Path dir = new Path(KwpsCommon.STREAMS_DIR);
        if (!mfs.exists(dir)) {
            return list;
        }
        List<String> names = new ArrayList<>();
        for (FileStatus f : mfs.listStatus(dir)) {
            names.add(f.getPath().getName());
        }
        java.util.Collections.sort(names);
        for (String name : names) {
            if ((pattern == null || pattern.matcher(name).matches()) && exists(name)) {
                list.add(getTopicDescriptor(name));
            }
        }
        return list;
    }

    public void close() throws IOException {
        mfs.close();
    }
}
