// Stand-in for the event streams client's stream descriptor, written for this project: the
// settings a stream keeps (TableStore.StreamRecord, without its topics); only those set are
// changed by an edit.
package com.galvitor.kafka.eventstreams.impl.admin;

import com.galvitor.fs.proto.TableStore;
import com.galvitor.kafka.eventstreams.StreamDescriptor;
import com.galvitor.kafka.eventstreams.TimestampType;

public class MStreamDescriptor implements StreamDescriptor {
    final TableStore.StreamRecord.Builder rec;
    boolean force;

    public MStreamDescriptor() {
        this(TableStore.StreamRecord.newBuilder());
    }

    MStreamDescriptor(TableStore.StreamRecord.Builder rec) {
        this.rec = rec;
    }

    public void setDefaultPartitions(int n) { rec.setDefaultPartitions(n); }
    public void setTimeToLiveSec(long sec) { rec.setTimeToLiveSec(sec); }
    public void setCompressionAlgo(String algo) { rec.setCompressionAlgo(algo); }
    public void setClientCompression(boolean on) { rec.setClientCompression(on); }
    public void setIsChangelog(boolean changelog) { rec.setIsChangelog(changelog); }
    public void setAutoCreateTopics(boolean auto) { rec.setAutoCreateTopics(auto); }
    public void setProducePerms(String perms) { rec.setProducePerms(perms); }
    public void setConsumePerms(String perms) { rec.setConsumePerms(perms); }
    public void setTopicPerms(String perms) { rec.setTopicPerms(perms); }
    public void setCopyPerms(String perms) { rec.setCopyPerms(perms); }
    public void setAdminPerms(String perms) { rec.setAdminPerms(perms); }
    public void setDefaultTimestampType(TimestampType type) { rec.setDefaultTimestampType(type.toString()); }
    public void setCompact(boolean compact) { rec.setCompact(compact); }
    public void setMinCompactionLagMS(long ms) { rec.setMinCompactionLagMS(ms); }
    public void setDeleteRetentionMS(long ms) { rec.setDeleteRetentionMS(ms); }
    public void setProducerIdExpirySecs(long sec) { rec.setProducerIdExpirySecs(sec); }
    public void setCompactionThrottleFactor(long factor) { rec.setCompactionThrottleFactor(factor); }
    public void setForce() { force = true; }

    public int getDefaultPartitions() { return rec.getDefaultPartitions(); }
    public long getTimeToLiveSec() { return rec.getTimeToLiveSec(); }
    public String getCompressionAlgo() { return rec.getCompressionAlgo(); }
    public boolean getIsChangelog() { return rec.getIsChangelog(); }
    public boolean getAutoCreateTopics() { return rec.getAutoCreateTopics(); }
    public boolean hasProducePerms() { return rec.hasProducePerms(); }
    public String getProducePerms() { return rec.getProducePerms(); }
    public boolean hasConsumePerms() { return rec.hasConsumePerms(); }
    public String getConsumePerms() { return rec.getConsumePerms(); }
    public boolean hasTopicPerms() { return rec.hasTopicPerms(); }
    public String getTopicPerms() { return rec.getTopicPerms(); }
    public boolean hasCopyPerms() { return rec.hasCopyPerms(); }
    public String getCopyPerms() { return rec.getCopyPerms(); }
    public boolean hasAdminPerms() { return rec.hasAdminPerms(); }
    public String getAdminPerms() { return rec.getAdminPerms(); }
    public boolean hasTimestampType() { return rec.hasDefaultTimestampType(); }
    public String getDefaultTimestampType() { return rec.getDefaultTimestampType(); }
    public boolean getCompact() { return rec.getCompact(); }
    public long getMinCompactionLagMS() { return rec.getMinCompactionLagMS(); }
    public long getDeleteRetentionMS() { return rec.getDeleteRetentionMS(); }
    public long getCompactionThrottleFactor() { return rec.getCompactionThrottleFactor(); }
    public boolean hasProducerIdExpirySecs() { return rec.hasProducerIdExpirySecs(); }
    public long getProducerIdExpirySecs() { return rec.getProducerIdExpirySecs(); }

    /** A stream made to hold a Kafka topic (see KafkaTopicsAdmin). */
    public boolean isKafkaTopic() { return rec.getKafkaTopic(); }
    public void setKafkaTopic(boolean kafkaTopic) { rec.setKafkaTopic(kafkaTopic); }
    public boolean getOwnVolume() { return rec.getOwnVolume(); }
    public void setOwnVolume(boolean ownVolume) { rec.setOwnVolume(ownVolume); }
}
