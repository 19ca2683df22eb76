// Stand-in for the Kafka topic service library's shared names, written for this project: a Kafka
// topic is kept in a stream of its own, named as the topic, in one folder of the cluster.
package com.galvitor.kwps;

public final class KwpsCommon {
    /** The folder of the Kafka topics' streams. */
    public static final String STREAMS_DIR = "/var/mapr/kafka";

    private KwpsCommon() {
    }

    /** The path of the stream that holds the topic. */
    public static String getStreamPath(String topic) {
        return STREAMS_DIR + "/" + topic;
    }
}
