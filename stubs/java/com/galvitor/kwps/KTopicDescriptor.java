// Stand-in for the Kafka topic service library's topic descriptor, written for this project: what
// a Kafka topic is set to; has<X>() tells whether X is set.
package com.galvitor.kwps;

public class KTopicDescriptor {
    private final String topic;
    private String owner;
    private Integer partitions;
    private Long ttl;
    private String compression;
    private Long size;
    private boolean ownVolume;
    private String producePerms;
    private String consumePerms;
    private String adminPerms;

    public KTopicDescriptor(String topic) {
        this.topic = topic;
    }

    public String getTopic() { return topic; }

    public boolean hasOwner() { return owner != null; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner; }

    public boolean hasPartitions() { return partitions != null; }
    public int getPartitions() { return partitions == null ? 0 : partitions; }
    public void setPartitions(int partitions) { this.partitions = partitions; }

    public boolean hasTtl() { return ttl != null; }
    public long getTtl() { return ttl == null ? 0 : ttl; }
    public void setTtl(long ttl) { this.ttl = ttl; }

    public boolean hasCompression() { return compression != null; }
    public String getCompressionString() { return compression; }
    public void setCompression(String compression) { this.compression = compression; }

    public boolean hasSize() { return size != null; }
    public long getSize() { return size == null ? 0 : size; }
    public void setSize(long size) { this.size = size; }

    public boolean isOwnVolume() { return ownVolume; }
    public void setOwnVolume(boolean ownVolume) { this.ownVolume = ownVolume; }

    public boolean hasProducePerms() { return producePerms != null; }
    public String getProducePerms() { return producePerms; }
    public void setProducePerms(String perms) { this.producePerms = perms; }

    public boolean hasConsumePerms() { return consumePerms != null; }
    public String getConsumePerms() { return consumePerms; }
    public void setConsumePerms(String perms) { this.consumePerms = perms; }

    public boolean hasAdminPerms() { return adminPerms != null; }
    public String getAdminPerms() { return adminPerms; }
    public void setAdminPerms(String perms) { this.adminPerms = perms; }
}
