// Stand-in for the event streams client's partition (feed) information, written for this project.
package com.galvitor.kafka.eventstreams.impl.admin;

import java.util.List;

import com.galvitor.fs.proto.Marlinserver;

public class TopicFeedInfo {
    private final Marlinserver.TopicFeedStatInfo stat;
    private final List<CursorInfo> cursors;
    private final Marlinserver.LcPartitionStatus compaction;

    TopicFeedInfo(Marlinserver.TopicFeedStatInfo stat, List<CursorInfo> cursors, Marlinserver.LcPartitionStatus compaction) {
        this.stat = stat;
        this.cursors = cursors;
        this.compaction = compaction;
    }

    public Marlinserver.TopicFeedStatInfo stat() {
        return stat;
    }

    public List<CursorInfo> cursorList() {
        return cursors;
    }

    public Marlinserver.LcPartitionStatus logCompactionStatus() {
        return compaction;
    }
}
