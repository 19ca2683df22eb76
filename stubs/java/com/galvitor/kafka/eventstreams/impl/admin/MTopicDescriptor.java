// Stand-in for the event streams client's topic descriptor, written for this project.
package com.galvitor.kafka.eventstreams.impl.admin;

import com.galvitor.fs.proto.TableStore;
import com.galvitor.kafka.eventstreams.TimestampType;
import com.galvitor.kafka.eventstreams.TopicDescriptor;

public class MTopicDescriptor implements TopicDescriptor {
    final TableStore.TopicRecord.Builder rec;

    public MTopicDescriptor() {
        this(TableStore.TopicRecord.newBuilder());
    }

    MTopicDescriptor(TableStore.TopicRecord.Builder rec) {
        this.rec = rec;
    }

    public void setPartitions(int n) {
        rec.setPartitions(n);
    }

    public void setTimestampType(TimestampType type) {
        rec.setTimestampType(type.toString());
    }

    public TimestampType getTimestampType() {
        return TimestampType.forName(rec.getTimestampType());
    }
}
