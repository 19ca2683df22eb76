/*
 * Makes the older KafkaTopicsAdmin class usable through the KTopicsAdmin interface. Topic calls go
 * to one wrapped admin created in the constructor. Descriptors are copied field by field between
 * the interface's KTopicDescriptor and the older one, in both directions. Broker queries do not
 * use the wrapped admin's topic methods: each call builds a fresh BrokerWatcher from the wrapped
 * admin's file system, connects it, reads one result and closes it. close() releases only the
 * wrapped admin, since no watcher outlives its own call.
 */
package com.galvitor.cli.marlin.kwps;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Security;
import com.galvitor.kafka.eventstreams.kwps.KafkaTopicsAdmin;
import com.galvitor.kwps.BrokerDescriptor;
import com.galvitor.kwps.BrokerWatcher;
import com.galvitor.kwps.KTopicDescriptor;
import com.galvitor.kwps.KTopicsAdmin;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.log4j.Logger;

@Deprecated(forRemoval = true)
public class OldKafkaTopicsAdmin implements KTopicsAdmin {
    private static final Logger LOG = Logger.getLogger(OldKafkaTopicsAdmin.class);
    /**
     * Created once per adapter and used by every topic call and every watcher construction, so it
     * must stay open until close().
     */
    final KafkaTopicsAdminAccess oldKafkaTopicsAdmin;

    /**
     * The subclass only exists to read the inherited mfs field, which newBrokerWatcher needs for
     * the cluster name and connect string. Its private constructor and method are still callable
     * from the enclosing class, because Java lets an outer class use a nested class's private
     * members.
     */
    static class KafkaTopicsAdminAccess extends KafkaTopicsAdmin {
        private KafkaTopicsAdminAccess(Security.CredentialsMsg userCredentials) throws IOException {
            super(userCredentials);
        }

        private MapRFileSystem maprfs() {
            return mfs;
        }
    }

    public OldKafkaTopicsAdmin(Security.CredentialsMsg userCredentials) throws IOException {
        oldKafkaTopicsAdmin = new KafkaTopicsAdminAccess(userCredentials);
    }

    @Override
    public Map<String, String> getConnectionProperties() throws IOException {
        return oldKafkaTopicsAdmin.getConnectionProperties();
    }

    /**
     * The kafkaCluster argument is not consulted, so this returns the same map as the no-argument
     * overload.
     */
    public Map<String, String> getConnectionProperties(Optional<String> kafkaCluster) throws IOException {
        return oldKafkaTopicsAdmin.getConnectionProperties();
    }

    @Override
    public void createTopic(KTopicDescriptor topicDesc) throws IOException {
        // The descriptor is converted before the call, so only fields marked present on the
        // caller's descriptor reach the older admin.
        oldKafkaTopicsAdmin.createTopic(fromNew(topicDesc));
    }

    @Override
    public void editTopic(KTopicDescriptor topicDesc) throws IOException {
        oldKafkaTopicsAdmin.editTopic(fromNew(topicDesc));
    }

    @Override
    public boolean deleteTopic(String topicName) throws IOException {
        return oldKafkaTopicsAdmin.deleteTopic(topicName);
    }

    @Override
    public KTopicDescriptor getTopicDescriptor(String topic) throws IOException {
        // The older descriptor is converted into a new instance, so later changes to the returned
        // object do not reach the older admin's copy.
        return toNew(oldKafkaTopicsAdmin.getTopicDescriptor(topic));
    }

    @Override
    public Iterable<KTopicDescriptor> listTopics(String topicRegex) throws IOException {
        // All results are converted eagerly into a new list, so the older iterable is fully
        // consumed before this method returns.
        List<KTopicDescriptor> ktdList = new ArrayList<>();
        Iterable<com.galvitor.kafka.eventstreams.kwps.KTopicDescriptor> oldList = oldKafkaTopicsAdmin.listTopics(topicRegex);
        for (com.galvitor.kafka.eventstreams.kwps.KTopicDescriptor oldKTD : oldList) {
            ktdList.add(toNew(oldKTD));
        }
        return ktdList;
    }

    @Override
    public void close() throws IOException {
        oldKafkaTopicsAdmin.close();
    }

    public BrokerDescriptor getController(Optional<String> kafkaCluster) throws IOException {
        // A new watcher is opened for this call and closed by try-with-resources after the
        // controller is read. Any exception from building, connecting, reading or closing is
        // logged and rethrown wrapped in an IOException.
        try (final BrokerWatcher watcher = newBrokerWatcher(kafkaCluster)) {
            watcher.connect();
            return watcher.getController();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new IOException(e);
        }
    }

    @Override
    public void linkTopic(String topicName, String topicTarget) throws IOException {
        // Linking has no counterpart in the older admin, so every call throws NoSuchMethodError.
        // Because that is an Error, callers' catch blocks for IOException do not catch it.
        throw new NoSuchMethodError();
    }

    @Override
    public Iterable<BrokerDescriptor> listBrokers() throws IOException {
        // An empty Optional is passed as the cluster, so the watcher is built without a named
        // Kafka cluster.
        return listBrokers(Optional.empty());
    }

    public Iterable<BrokerDescriptor> listBrokers(Optional<String> kafkaCluster) throws IOException {
        // Same pattern as getController: a short-lived watcher per call, with every failure
        // wrapped in an IOException after logging.
        try (final BrokerWatcher watcher = newBrokerWatcher(kafkaCluster)) {
            watcher.connect();
            return watcher.getBrokers();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new IOException(e);
        }
    }

    public void notifyMetadataChange(Optional<String> kafkaCluster) throws IOException {
        // The change notification goes through a watcher that is connected only for this call and
        // closed right after.
        try (final BrokerWatcher watcher = newBrokerWatcher(kafkaCluster)) {
            watcher.connect();
            watcher.notifyMetadataChange();
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            throw new IOException(e);
        }
    }

    /**
     * The cluster name and connect string are read from the wrapped admin's file system on each
     * call, not cached, so every watcher uses the values current at that moment.
     */
    private BrokerWatcher newBrokerWatcher(Optional<String> kafkaCluster) throws IOException {
        final MapRFileSystem mfs = oldKafkaTopicsAdmin.maprfs();
        final String zkClusterName = mfs.getDefaultClusterName();
        final String zkConnectString = mfs.getZkConnectString();
        return new BrokerWatcher(zkConnectString, zkClusterName, kafkaCluster);
    }

    /**
     * Only fields whose has-check is true are set, so absent fields stay unset on the older
     * descriptor rather than being given defaults. Compression is passed in its string form.
     * ownVolume has no has-check and is always copied.
     */
    private com.galvitor.kafka.eventstreams.kwps.KTopicDescriptor fromNew(KTopicDescriptor topicDesc) {
        final com.galvitor.kafka.eventstreams.kwps.KTopicDescriptor oldTopicDesc = new com.galvitor.kafka.eventstreams.kwps.KTopicDescriptor(topicDesc.getTopic());
        if (topicDesc.hasAdminPerms()) oldTopicDesc.setAdminPerms(topicDesc.getAdminPerms());
        if (topicDesc.hasCompression()) oldTopicDesc.setCompression(topicDesc.getCompressionString());
        if (topicDesc.hasConsumePerms()) oldTopicDesc.setConsumePerms(topicDesc.getConsumePerms());
        if (topicDesc.hasOwner()) oldTopicDesc.setOwner(topicDesc.getOwner());
        if (topicDesc.hasPartitions()) oldTopicDesc.setPartitions(topicDesc.getPartitions());
        if (topicDesc.hasProducePerms()) oldTopicDesc.setProducePerms(topicDesc.getProducePerms());
        if (topicDesc.hasSize()) oldTopicDesc.setSize(topicDesc.getSize());
        if (topicDesc.hasTtl()) oldTopicDesc.setTtl(topicDesc.getTtl());
        oldTopicDesc.setOwnVolume(topicDesc.isOwnVolume());
        return oldTopicDesc;
    }

    /**
     * Mirror of fromNew with the same rules: has-checked fields are copied only when present,
     * compression goes across as a string, and ownVolume is always copied.
     */
    private KTopicDescriptor toNew(com.galvitor.kafka.eventstreams.kwps.KTopicDescriptor oldTopicDesc) {
        final KTopicDescriptor newTopicDesc = new KTopicDescriptor(oldTopicDesc.getTopic());
        if (oldTopicDesc.hasAdminPerms()) newTopicDesc.setAdminPerms(oldTopicDesc.getAdminPerms());
        if (oldTopicDesc.hasCompression()) newTopicDesc.setCompression(oldTopicDesc.getCompressionString());
        if (oldTopicDesc.hasConsumePerms()) newTopicDesc.setConsumePerms(oldTopicDesc.getConsumePerms());
        if (oldTopicDesc.hasOwner()) newTopicDesc.setOwner(oldTopicDesc.getOwner());
        if (oldTopicDesc.hasPartitions()) newTopicDesc.setPartitions(oldTopicDesc.getPartitions());
        if (oldTopicDesc.hasProducePerms()) newTopicDesc.setProducePerms(oldTopicDesc.getProducePerms());
        if (oldTopicDesc.hasSize()) newTopicDesc.setSize(oldTopicDesc.getSize());
        if (oldTopicDesc.hasTtl()) newTopicDesc.setTtl(oldTopicDesc.getTtl());
        newTopicDesc.setOwnVolume(oldTopicDesc.isOwnVolume());
        return newTopicDesc;
    }
}
