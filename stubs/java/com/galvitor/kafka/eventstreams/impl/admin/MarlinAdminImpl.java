// Stand-in for the event streams client's admin, written for this project: a stream is a table
// (kept by the file system stand-in, see LocalTables) marked as a stream, with its settings and
// topics in the table's record and the stream's internal column families. What only the event
// streams server knows (the partitions' statistics, the consumers' cursors and assignments) and
// what it does (deleting cursors, compacting a topic now) is asked of it: the server stand-in,
// program MarlinServerProgramId.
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

import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.CompressionHelper;
import com.galvitor.fs.LocalTables;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Marlincommon;
import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.fs.proto.TableStore;
import com.galvitor.kafka.eventstreams.Admin;
import com.galvitor.kafka.eventstreams.StreamDescriptor;
import com.galvitor.kafka.eventstreams.TopicDescriptor;
import com.galvitor.security.MaprSecurityException;
import com.google.protobuf.Message;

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
        TableStore.TableRecord.Builder r = LocalTables.read(fs, p).toBuilder().setStream(s);
        logCompactionReplica(path, r);
        write(path, r.build());
    }

    /**
     * Log compaction runs as an internal replica of the stream into its key index: there while
     * compaction is on (see MapRFileSystem.listTableReplicas for who sees it).
     */
    private void logCompactionReplica(String path, TableStore.TableRecord.Builder r) throws IOException {
        String lc = Dbserver.DBInternalDefaults.getDefaultInstance().getReplicaClassNameForMarlinLogCompaction();
        int at = -1;
        int idx = 0;
        for (int i = 0; i < r.getReplicasCount(); i++) {
            if (r.getReplicas(i).getReplicaClassName().equals(lc)) {
                at = i;
            }
            idx = Math.max(idx, r.getReplicas(i).getIdx());
        }
        if (r.getStream().getCompact() && at < 0) {
            r.addReplicas(Dbserver.TableReplicaDesc.newBuilder()
                    .setClusterName(CLDBRpcCommonUtils.getInstance().getCurrentClusterName()).setTablePath(path)
                    .setReplicaClassName(lc).setIdx(idx + 1).setRstate(Dbserver.TableReplicaState.REPLICA_STATE_REPLICATING)
                    .setSiInfo(Dbserver.SIndexInfo.newBuilder().setIndexFid(LocalTables.fid(fs, new Path(path)))));
        } else if (!r.getStream().getCompact() && at >= 0) {
            r.removeReplicas(at);
        }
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
        logCompactionReplica(path, r);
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

    /** Needs log compaction on the stream; the server compacts the topic's partitions. */
    public void compactTopicNow(String path, String topic) throws IOException {
        TableStore.TableRecord r = stream(path);
        topicIndex(r, path, topic);
        if (!r.getStream().getCompact()) {
            throw new IOException("Log compaction is not enabled on stream " + path);
        }
        Marlinserver.TopicCompactNowResponse resp = Marlinserver.TopicCompactNowResponse.parseFrom(marlin(
                Marlinserver.MarlinProg.TopicCompactNowProc, Marlinserver.TopicCompactNowRequest.newBuilder()
                        .setStreamPath(path).setTopic(topic).build(), Marlinserver.TopicCompactNowResponse.class));
        check(resp.getStatus(), resp.getErrMsg(), "Compacting " + path + ":" + topic);
    }

    /** Sends the request to the event streams server and returns its reply. */
    private static byte[] marlin(Marlinserver.MarlinProg proc, Message req, Class<? extends Message> reply)
            throws IOException {
        byte[] data;
        try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(null,
                    Common.MapRProgramId.MarlinServerProgramId.getNumber(), proc.getNumber(), req, reply);
        } catch (MaprSecurityException e) {
            throw new IOException(proc + " could not be secured: " + e.getMessage(), e);
        }
        if (data == null) {
            throw new IOException("No answer from the event streams server to " + proc);
        }
        return data;
    }

    /** A status other than 0 fails with the server's message, else the status's. */
    private static void check(int status, String errMsg, String what) throws IOException {
        if (status != 0) {
            throw new IOException(what + " failed: " + (errMsg.isEmpty() ? Errno.toString(status) : errMsg));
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

    /** What the server reports of the partitions of the stream's topic (of all its topics: null). */
    private static List<Marlinserver.TopicFeedEntry> feedStats(String path, String topic) throws IOException {
        Marlinserver.TopicFeedStatRequest.Builder req = Marlinserver.TopicFeedStatRequest.newBuilder().setStreamPath(path);
        if (topic != null) {
            req.setTopic(topic);
        }
        Marlinserver.TopicFeedStatResponse resp = Marlinserver.TopicFeedStatResponse.parseFrom(
                marlin(Marlinserver.MarlinProg.TopicFeedStatProc, req.build(), Marlinserver.TopicFeedStatResponse.class));
        check(resp.getStatus(), resp.getErrMsg(), "Partition statistics of " + path + (topic == null ? "" : ":" + topic));
        return resp.getFeedsList();
    }

    /**
     * The topic's partitions, each with what the server reported for it (its statistics, cursors
     * and compaction); one it reported nothing for has no messages, no time range and no cursors.
     */
    private static List<TopicFeedInfo> feeds(TableStore.TopicRecord t, List<Marlinserver.TopicFeedEntry> reported) {
        List<TopicFeedInfo> list = new ArrayList<>();
        for (int i = 0; i < t.getPartitions(); i++) {
            Marlinserver.TopicFeedEntry e = null;
            for (Marlinserver.TopicFeedEntry r : reported) {
                if ((!r.hasTopic() || r.getTopic().equals(t.getName())) && r.getStat().getFeedId() == i) {
                    e = r;
                }
            }
            if (e == null) {
                list.add(new TopicFeedInfo(Marlinserver.TopicFeedStatInfo.newBuilder().setFeedId(i)
                        .setTimeRange(Marlinserver.TimeRange.newBuilder().setMinTS(Long.MAX_VALUE).setMaxTS(Long.MIN_VALUE))
                        .build(), Collections.<CursorInfo>emptyList(), Marlinserver.LcPartitionStatus.getDefaultInstance()));
                continue;
            }
            List<CursorInfo> cursors = new ArrayList<>();
            TopicFeedInfo feed = new TopicFeedInfo(e.getStat(), cursors, e.getLcStatus());
            for (Marlinserver.CursorEntry c : e.getCursorsList()) {
                cursors.add(new CursorInfo(c.getListenerId(), t.getName(), i, c.getCursor(), c.getTimestamp(), feed));
            }
            list.add(feed);
        }
        return list;
    }

    /** The partitions of "stream:topic". */
    public List<TopicFeedInfo> infoTopic(String full) throws IOException {
        String[] st = split(full);
        TableStore.TableRecord r = stream(st[0]);
        TableStore.TopicRecord t = r.getStream().getTopics(topicIndex(r, st[0], st[1]));
        return feeds(t, feedStats(st[0], st[1]));
    }

    public Map<String, List<TopicFeedInfo>> listTopicsForStream(String path) throws IOException {
        Map<String, List<TopicFeedInfo>> map = new LinkedHashMap<>();
        TableStore.TableRecord r = stream(path);
        List<Marlinserver.TopicFeedEntry> reported = feedStats(path, null);
        for (TableStore.TopicRecord t : r.getStream().getTopicsList()) {
            map.put(t.getName(), feeds(t, reported));
        }
        return map;
    }

    /** The stream, and the topic when named, must exist. */
    private void haveTopic(String path, String topic) throws IOException {
        TableStore.TableRecord r = stream(path);
        if (topic != null) {
            topicIndex(r, path, topic);
        }
    }

    /** The consumers' cursors, as the server lists them for the group, topic and partition given. */
    public List<CursorInfo> listCursors(String path, String group, String topic, int feedId) throws IOException {
        haveTopic(path, topic);
        Marlinserver.CursorListRequest.Builder req = Marlinserver.CursorListRequest.newBuilder()
                .setStreamPath(path).setFeedId(feedId);
        if (group != null) {
            req.setListenerId(group);
        }
        if (topic != null) {
            req.setTopic(topic);
        }
        Marlinserver.CursorListResponse resp = Marlinserver.CursorListResponse.parseFrom(
                marlin(Marlinserver.MarlinProg.CursorListProc, req.build(), Marlinserver.CursorListResponse.class));
        check(resp.getStatus(), resp.getErrMsg(), "Listing the cursors of " + path);
        List<CursorInfo> list = new ArrayList<>();
        for (Marlinserver.CursorEntry c : resp.getCursorsList()) {
            list.add(new CursorInfo(c.getListenerId(), c.getTopic(), c.getFeedId(), c.getCursor(), c.getTimestamp(),
                    new TopicFeedInfo(c.getFeedStat(), Collections.<CursorInfo>emptyList(),
                            Marlinserver.LcPartitionStatus.getDefaultInstance())));
        }
        return list;
    }

    public void deleteCursors(String path, String group, String topic, int feedId) throws IOException {
        haveTopic(path, topic);
        Marlinserver.CursorDeleteRequest.Builder req = Marlinserver.CursorDeleteRequest.newBuilder()
                .setStreamPath(path).setFeedId(feedId);
        if (group != null) {
            req.setListenerId(group);
        }
        if (topic != null) {
            req.setTopic(topic);
        }
        Marlinserver.CursorDeleteResponse resp = Marlinserver.CursorDeleteResponse.parseFrom(
                marlin(Marlinserver.MarlinProg.CursorDeleteProc, req.build(), Marlinserver.CursorDeleteResponse.class));
        check(resp.getStatus(), resp.getErrMsg(), "Deleting the cursors of " + path);
    }

    /** The consumer groups' assignments, as the server lists them for the group and topic given. */
    public List<AssignInfo> listAssigns(String path, String group, String topic) throws IOException {
        haveTopic(path, topic);
        Marlinserver.AssignListRequest.Builder req = Marlinserver.AssignListRequest.newBuilder().setStreamPath(path);
        if (group != null) {
            req.setListenerId(group);
        }
        if (topic != null) {
            req.setTopic(topic);
        }
        Marlinserver.AssignListResponse resp = Marlinserver.AssignListResponse.parseFrom(
                marlin(Marlinserver.MarlinProg.AssignListProc, req.build(), Marlinserver.AssignListResponse.class));
        check(resp.getStatus(), resp.getErrMsg(), "Listing the assignments of " + path);
        List<AssignInfo> list = new ArrayList<>();
        for (Marlinserver.AssignEntry a : resp.getAssignsList()) {
            String[] listeners = new String[a.getListenersCount()];
            List<List<Integer>> assignments = new ArrayList<>();
            for (int i = 0; i < listeners.length; i++) {
                listeners[i] = a.getListeners(i).getListener();
                assignments.add(a.getListeners(i).getFeedIdsList());
            }
            list.add(new AssignInfo(a.getListenerId(), a.getTopic(), a.getAssignSeqNum(), listeners, assignments));
        }
        return list;
    }

    /** The topic's meta entry; a change log topic names the table it logs as its upstream. */
    public Marlinserver.MarlinTopicMetaEntry getTopicMetaEntry(String full) throws IOException {
        String[] st = split(full);
        TableStore.TableRecord r = stream(st[0]);
        return r.getStream().getTopics(topicIndex(r, st[0], st[1])).getMeta();
    }
}
