// Stand-in for the event streams client's Kafka topic descriptor (of the Kafka package before the
// topic service library), written for this project: what a Kafka topic is set to, as the topic
// service library's descriptor holds it.
package com.galvitor.kafka.eventstreams.kwps;

public class KTopicDescriptor extends com.galvitor.kwps.KTopicDescriptor {

    public KTopicDescriptor(String topic) {
        super(topic);
    }
}
