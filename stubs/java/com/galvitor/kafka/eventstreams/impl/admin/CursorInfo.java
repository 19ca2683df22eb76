// Stand-in for the event streams client's consumer cursor, written for this project.
package com.galvitor.kafka.eventstreams.impl.admin;

public class CursorInfo {
    private final String listenerID;
    private final String topic;
    private final int feedId;
    private final long cursor;
    private final long timestamp;
    private final TopicFeedInfo feed;

    CursorInfo(String listenerID, String topic, int feedId, long cursor, long timestamp, TopicFeedInfo feed) {
        this.listenerID = listenerID;
        this.topic = topic;
        this.feedId = feedId;
        this.cursor = cursor;
        this.timestamp = timestamp;
        this.feed = feed;
    }

    public String listenerID() { return listenerID; }
    public String topic() { return topic; }
    public int feedId() { return feedId; }
    public long cursor() { return cursor; }
    public long timestamp() { return timestamp; }
    public TopicFeedInfo topicFeedInfo() { return feed; }
}
