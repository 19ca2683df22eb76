// Stand-in for the Kafka topic service library's broker descriptor, written for this project.
package com.galvitor.kwps;

import java.util.Map;

public class BrokerDescriptor {
    private final int id;
    private final Map<String, String> props;

    public BrokerDescriptor(int id, Map<String, String> props) {
        this.id = id;
        this.props = props;
    }

    public int getId() {
        return id;
    }

    /** The broker's properties, bootstrap.servers ("host:port") among them. */
    public Map<String, String> getProps() {
        return props;
    }
}
