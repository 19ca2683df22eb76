// Stand-in for the event streams client's topic descriptor, written for this project.
package com.galvitor.kafka.eventstreams;

public interface TopicDescriptor {
    void setPartitions(int n);

    void setTimestampType(TimestampType type);

    TimestampType getTimestampType();
}
