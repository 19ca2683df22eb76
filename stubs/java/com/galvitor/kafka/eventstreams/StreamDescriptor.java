// Stand-in for the event streams client's stream descriptor, written for this project.
package com.galvitor.kafka.eventstreams;

public interface StreamDescriptor {
    void setDefaultPartitions(int n);

    void setTimeToLiveSec(long sec);

    void setCompressionAlgo(String algo);

    void setIsChangelog(boolean changelog);

    void setAutoCreateTopics(boolean auto);

    void setProducePerms(String perms);

    void setConsumePerms(String perms);

    void setTopicPerms(String perms);

    void setCopyPerms(String perms);

    void setAdminPerms(String perms);

    void setDefaultTimestampType(TimestampType type);

    void setMinCompactionLagMS(long ms);

    void setDeleteRetentionMS(long ms);

    void setProducerIdExpirySecs(long sec);

    void setCompactionThrottleFactor(long factor);

    /** Lets an edit go through that would otherwise be refused. */
    void setForce();
}
