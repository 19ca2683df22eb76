// Stand-in for the Kafka topic service library's topic admin interface, written for this project.
package com.galvitor.kwps;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.Optional;

public interface KTopicsAdmin extends Closeable {
    void createTopic(KTopicDescriptor desc) throws IOException;

    void editTopic(KTopicDescriptor desc) throws IOException;

    /** false when there is no such topic. */
    boolean deleteTopic(String topic) throws IOException;

    KTopicDescriptor getTopicDescriptor(String topic) throws IOException;

    /** The topics whose names match the regular expression; all of them for null. */
    Iterable<KTopicDescriptor> listTopics(String topicRegex) throws IOException;

    /** Makes the topic name the target topic ("<stream path>:<topic>"). */
    void linkTopic(String topic, String target) throws IOException;

    /** What a Kafka client needs to reach the brokers. */
    Map<String, String> getConnectionProperties() throws IOException;

    Iterable<BrokerDescriptor> listBrokers() throws IOException;

    /** The controller broker of the named Kafka cluster (empty: the default one); null when there is none. */
    BrokerDescriptor getController(Optional<String> kafkaCluster) throws IOException;

    default BrokerDescriptor getController() throws IOException {
        return getController(Optional.empty());
    }

    /** Tells the brokers of the named Kafka cluster (empty: the default one) that topics changed. */
    void notifyMetadataChange(Optional<String> kafkaCluster) throws IOException;

    default void notifyMetadataChange() throws IOException {
        notifyMetadataChange(Optional.empty());
    }
}
