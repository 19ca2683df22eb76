// Stand-in for the event streams client's admin, written for this project: a stream is a table
// (kept by the file system stand-in, see LocalTables) marked as a stream, with its settings and
// topics in the table's record and the stream's internal column families. Nothing produces or
// consumes here, so partitions hold no messages, and there are no cursors or assignments.
package com.galvitor.kafka.eventstreams.impl.admin;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;

import com.galvitor.fs.CompressionHelper;
import com.galvitor.fs.LocalTables;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Marlincommon;
import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.fs.proto.TableStore;
import com.galvitor.kafka.eventstreams.Admin;
import com.galvitor.kafka.eventstreams.StreamDescriptor;
import com.galvitor.kafka.eventstreams.TopicDescriptor;

public class MarlinAdminImpl implements Admin {
    /** A new stream's settings where the descriptor sets none. */
    private static final TableStore.StreamRecord DEFAULTS = TableStore.StreamRecord.newBuilder()
            .setDefaultPartitions(1).setTimeToLiveSec(604800).setCompressionAlgo("lz4").setAutoCreateTopics(true)
            .setDefaultTimestampType("CreateTime").build();

    private final MapRFileSystem fs;

    public MarlinAdminImpl() throws IOException {
        fs = LocalTables.fs();
    }

    private TableStore.TableRecord stream(String path) throws IOException {
        TableStore.TableRecord r = LocalTables.read(fs, new Path(path));
        if (!r.getAttr().getIsMarlinTable()) {
            throw new IOException(path + " is not a stream");
        }
        return r;
    }

    private void write(String path, TableStore.TableRecord r) throws IOException {
        LocalTables.write(fs, new Path(path), r);
    }

    private static Dbserver.TableAttr.Builder streamAttr(TableStore.StreamRecord s) {
        return Dbserver.TableAttr.newBuilder().setIsMarlinTable(true)
                .setMarlinAttr(Dbserver.MarlinAttr.newBuilder().setCompactionConfig(s.getCompact()
                        ? Marlincommon.CompactionConfig.CompactionEnable : Marlincommon.CompactionConfig.CompactionDisable));
    }

    /** Creates the stream with its internal column families (the messages one compressed as set). */
    public void createStream(String path, StreamDescriptor desc) throws IOException {
        TableStore.StreamRecord s = DEFAULTS.toBuilder().mergeFrom(((MStreamDescriptor) desc).rec.build()).build();
        Path p = new Path(path);
        LocalTables.createTable(fs, p, UserGroupInformation.getCurrentUser().getShortUserName(),
                streamAttr(s).build(), null, null, -1, null, null);
        Marlinserver.MarlinInternalDefaults names = Marlinserver.MarlinInternalDefaults.getDefaultInstance();
        for (String cf : new String[] {names.getCfTopicMeta(), names.getCfMessages(), names.getCfCursors()}) {
            Dbserver.SchemaFamily.Builder sf = Dbserver.SchemaFamily.newBuilder();
            if (cf.equals(names.getCfMessages()) && CompressionHelper.getCompressionType(s.getCompressionAlgo()) != null) {
                sf.setCompression(CompressionHelper.getCompressionType(s.getCompressionAlgo()));
            }
            LocalTables.createFamily(fs, p, cf, Dbserver.ColumnFamilyAttr.newBuilder().setSchFamily(sf).build(), null, null);
        }
        write(path, LocalTables.read(fs, p).toBuilder().setStream(s).build());
    }

    /** Makes dst a new stream with src's settings and no topics. */
    public static void createStreamForCopy(String dst, String src) throws IOException {
        MarlinAdminImpl admin = new MarlinAdminImpl();
        admin.createStream(dst, new MStreamDescriptor(admin.stream(src).getStream().toBuilder().clearTopics()));
    }

    /** Sets what the descriptor sets; turning a change log stream into a plain one needs force. */
    public void editStream(String path, StreamDescriptor desc) throws IOException {
        MStreamDescriptor d = (MStreamDescriptor) desc;
        TableStore.TableRecord.Builder r = stream(path).toBuilder();
        if (r.getStream().getIsChangelog() && d.rec.hasIsChangelog() && !d.rec.getIsChangelog() && !d.force) {
            throw new IOException("Stream " + path + " is a changelog: set force to change that");
        }
        r.getStreamBuilder().mergeFrom(d.rec.build());
        r.getAttrBuilder().mergeFrom(streamAttr(r.getStream()).build());
        write(path, r.build());
    }

    public StreamDescriptor getStreamDescriptor(String path) throws IOException {
        return new MStreamDescriptor(stream(path).getStream().toBuilder().clearTopics());
    }

    public void deleteStream(String path) throws IOException {
        stream(path);
        LocalTables.deleteTable(fs, new Path(path));
    }

    public int countTopics(String path) throws IOException {
        return stream(path).getStream().getTopicsCount();
    }

    private static int topicIndex(TableStore.TableRecord r, String path, String topic) throws IOException {
        for (int i = 0; i < r.getStream().getTopicsCount(); i++) {
            if (r.getStream().getTopics(i).getName().equals(topic)) {
                return i;
            }
        }
        throw new FileNotFoundException("Topic " + path + ":" + topic + " does not exist");
    }

    /** Adds the topic; partitions and timestamp type as given, else the stream's defaults. */
    public void createTopic(String path, String topic, TopicDescriptor desc) throws IOException {
        TableStore.TableRecord.Builder r = stream(path).toBuilder();
        for (TableStore.TopicRecord t : r.getStream().getTopicsList()) {
            if (t.getName().equals(topic)) {
                throw new IOException("Topic " + path + ":" + topic + " already exists");
            }
        }
        TableStore.TopicRecord.Builder t = TableStore.TopicRecord.newBuilder().setName(topic)
                .setPartitions(r.getStream().getDefaultPartitions())
                .setTimestampType(r.getStream().getDefaultTimestampType());
        t.mergeFrom(((MTopicDescriptor) desc).rec.build());
        r.getStreamBuilder().addTopics(t);
        write(path, r.build());
    }

    /** Sets what the descriptor sets; a topic's partitions can only grow. */
    public void editTopic(String path, String topic, TopicDescriptor desc) throws IOException {
        TableStore.TableRecord.Builder r = stream(path).toBuilder();
        int i = topicIndex(r.build(), path, topic);
        TableStore.TopicRecord.Builder t = r.getStream().getTopics(i).toBuilder();
        TableStore.TopicRecord d = ((MTopicDescriptor) desc).rec.build();
        if (d.hasPartitions() && d.getPartitions() < t.getPartitions()) {
            throw new IOException("Topic " + path + ":" + topic + " has " + t.getPartitions()
                    + " partitions: they can only be increased");
        }
        r.getStreamBuilder().setTopics(i, t.mergeFrom(d));
        write(path, r.build());
    }

    public void deleteTopic(String path, String topic) throws IOException {
        TableStore.TableRecord.Builder r = stream(path).toBuilder();
        r.getStreamBuilder().removeTopics(topicIndex(r.build(), path, topic));
        write(path, r.build());
    }

    public TopicDescriptor getTopicDescriptor(String path, String topic) throws IOException {
        TableStore.TableRecord r = stream(path);
        return new MTopicDescriptor(r.getStream().getTopics(topicIndex(r, path, topic)).toBuilder());
    }

    /** Needs log compaction on the stream; the partitions hold nothing to compact. */
    public void compactTopicNow(String path, String topic) throws IOException {
        TableStore.TableRecord r = stream(path);
        topicIndex(r, path, topic);
        if (!r.getStream().getCompact()) {
            throw new IOException("Log compaction is not enabled on stream " + path);
        }
    }

    /** "stream:topic" split at its last colon. */
    private static String[] split(String full) throws IOException {
        int c = full.lastIndexOf(':');
        if (c <= 0) {
            throw new IOException("Invalid topic name " + full + ": <stream>:<topic>");
        }
        return new String[] {full.substring(0, c), full.substring(c + 1)};
    }

    private List<TopicFeedInfo> feeds(TableStore.TopicRecord t) {
        List<TopicFeedInfo> list = new ArrayList<>();
        for (int i = 0; i < t.getPartitions(); i++) {
            list.add(new TopicFeedInfo(Marlinserver.TopicFeedStatInfo.newBuilder().setFeedId(i)
                    .setTimeRange(Marlinserver.TimeRange.newBuilder().setMinTS(Long.MAX_VALUE).setMaxTS(Long.MIN_VALUE))
                    .build(), Collections.<CursorInfo>emptyList(), Marlinserver.LcPartitionStatus.getDefaultInstance()));
        }
        return list;
    }

    /** The partitions of "stream:topic". */
    public List<TopicFeedInfo> infoTopic(String full) throws IOException {
        String[] st = split(full);
        TableStore.TableRecord r = stream(st[0]);
        return feeds(r.getStream().getTopics(topicIndex(r, st[0], st[1])));
    }

    public Map<String, List<TopicFeedInfo>> listTopicsForStream(String path) throws IOException {
        Map<String, List<TopicFeedInfo>> map = new LinkedHashMap<>();
        for (TableStore.TopicRecord t : stream(path).getStream().getTopicsList()) {
            map.put(t.getName(), feeds(t));
        }
        return map;
    }

    /** The consumers' cursors: none here. The stream, and the topic when named, must exist. */
    public List<CursorInfo> listCursors(String path, String group, String topic, int feedId) throws IOException {
        TableStore.TableRecord r = stream(path);
        if (topic != null) {
            topicIndex(r, path, topic);
        }
        return new ArrayList<>();
    }

    public void deleteCursors(String path, String group, String topic, int feedId) throws IOException {
        listCursors(path, group, topic, feedId);
    }

    /** The consumer groups' assignments: none here. The stream, and the topic when named, must exist. */
    public List<AssignInfo> listAssigns(String path, String group, String topic) throws IOException {
        TableStore.TableRecord r = stream(path);
        if (topic != null) {
            topicIndex(r, path, topic);
        }
        return new ArrayList<>();
    }

    /** The topic's meta entry; a change log topic names the table it logs as its upstream. */
    public Marlinserver.MarlinTopicMetaEntry getTopicMetaEntry(String full) throws IOException {
        String[] st = split(full);
        TableStore.TableRecord r = stream(st[0]);
        return r.getStream().getTopics(topicIndex(r, st[0], st[1])).getMeta();
    }
}
