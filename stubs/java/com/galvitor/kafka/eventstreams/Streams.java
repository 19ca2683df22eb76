// Stand-in for the event streams client's entry point, written for this project: streams are kept
// as tables by the file system stand-in (see MarlinAdminImpl).
package com.galvitor.kafka.eventstreams;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

import com.galvitor.kafka.eventstreams.impl.admin.MStreamDescriptor;
import com.galvitor.kafka.eventstreams.impl.admin.MTopicDescriptor;
import com.galvitor.kafka.eventstreams.impl.admin.MarlinAdminImpl;

public class Streams {

    /** The configuration is accepted and not used: the file system stand-in needs none. */
    public static Admin newAdmin(Configuration conf) throws IOException {
        return new MarlinAdminImpl();
    }

    public static StreamDescriptor newStreamDescriptor() {
        return new MStreamDescriptor();
    }

    public static TopicDescriptor newTopicDescriptor() {
        return new MTopicDescriptor();
    }
}
