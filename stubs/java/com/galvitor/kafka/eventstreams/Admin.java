// Stand-in for the event streams client's admin interface, written for this project.
package com.galvitor.kafka.eventstreams;

import java.io.IOException;

public interface Admin {
    void createStream(String stream, StreamDescriptor desc) throws IOException;

    void editStream(String stream, StreamDescriptor desc) throws IOException;

    StreamDescriptor getStreamDescriptor(String stream) throws IOException;

    void deleteStream(String stream) throws IOException;

    int countTopics(String stream) throws IOException;

    void createTopic(String stream, String topic, TopicDescriptor desc) throws IOException;

    void editTopic(String stream, String topic, TopicDescriptor desc) throws IOException;

    void deleteTopic(String stream, String topic) throws IOException;

    void compactTopicNow(String stream, String topic) throws IOException;
}
