// Stand-in for the table side of the cluster's file system client, written for this project and
// used by MapRFileSystem. A table is a file at the table's path (under the local folder that
// MapRFileSystem stands in with) holding its record (TableStore.TableRecord) in protobuf text
// format after the line "# table": attributes, access expressions, uuid, column families,
// replicas, upstreams and split keys. A stream is a table whose attributes mark it so. The table's
// tablets are the key ranges between its split keys; their statistics and packing are asked of
// the database server (the server stand-in). Table metadata is one file, /var/mapr/db/.metadata.
package com.galvitor.fs;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.hadoop.fs.Path;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.policyserverutils.PolicyServerRpcCommonUtils;
import com.galvitor.baseutils.utils.AceHelper;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.fs.proto.PolicyServerProto;
import com.galvitor.fs.proto.TableStore;
import com.galvitor.fs.tables.TableCreateOptions;
import com.galvitor.fs.tables.TableProperties;
import com.galvitor.security.MaprSecurityException;
import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;

/**
 * Each change to a table follows one path: read checks the header through isTable and parses the
 * text record, the method edits a builder copy, and write replaces the whole file with the header
 * and the new text, so the last write to a table decides its contents. createTable, deleteTable
 * and the auto-setup branch of addReplica also keep the metadata file in step, with one entry per
 * table path holding the fid as "cid.cinum.uniq" text. Access expressions given as infix text are
 * stored in postfix form through AceHelper. Security policy names become ids through one list
 * request to the policy server per lookup. Tablet key ranges come only from the stored split keys,
 * and their statistics are asked of the database server through the CLDB RPC helper.
 */
public final class LocalTables {
    private static final String HEADER = "# table\n";
    static final Path METADATA = new Path("/var/mapr/db/.metadata");

    private LocalTables() {
    }

    /** A file system client for library code that is handed none. */
    public static MapRFileSystem fs() throws IOException {
        MapRFileSystem fs = new MapRFileSystem();
        fs.initialize(URI.create("maprfs:///"), new org.apache.hadoop.conf.Configuration());
        return fs;
    }

    // ---- the record ----

    public static boolean isTable(MapRFileSystem fs, Path path) throws IOException {
        File f = fs.pathToFile(path);
        if (!f.isFile() || f.length() < HEADER.length()) {
            return false;
        }
        byte[] head = new byte[HEADER.length()];
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            return in.read(head) == head.length && new String(head, StandardCharsets.UTF_8).equals(HEADER);
        }
    }

    public static TableStore.TableRecord read(MapRFileSystem fs, Path path) throws IOException {
        File f = fs.pathToFile(path);
        if (!f.exists()) {
            throw new FileNotFoundException(path + ": No such file or directory");
        }
        if (!isTable(fs, path)) {
            throw new IOException(path + " is not a table");
        }
        TableStore.TableRecord.Builder b = TableStore.TableRecord.newBuilder();
        TextFormat.merge(Files.readString(f.toPath()), b);
        return b.build();
    }

    public static void write(MapRFileSystem fs, Path path, TableStore.TableRecord rec) throws IOException {
        Files.writeString(fs.pathToFile(path).toPath(), HEADER + TextFormat.printer().printToString(rec));
    }

    /** The cluster's root folder is always there: the local folder is made when missing. */
    private static void haveRoot(MapRFileSystem fs) {
        fs.pathToFile(new Path("/")).mkdirs();
    }

    /** A local file's fid: its device number, its inode number and 0. */
    public static Common.FidMsg fid(MapRFileSystem fs, Path path) throws IOException {
        java.nio.file.Path p = fs.pathToFile(path).toPath();
        return Common.FidMsg.newBuilder()
                .setCid(((Number) Files.getAttribute(p, "unix:dev", LinkOption.NOFOLLOW_LINKS)).intValue())
                .setCinum(((Number) Files.getAttribute(p, "unix:ino", LinkOption.NOFOLLOW_LINKS)).intValue())
                .setUniq(0).build();
    }

    private static ByteString newUuid() {
        UUID u = UUID.randomUUID();
        return ByteString.copyFrom(java.nio.ByteBuffer.allocate(16)
                .putLong(u.getMostSignificantBits()).putLong(u.getLeastSignificantBits()).array());
    }

    // ---- tables ----

    /**
     * Makes the table file: its attributes, the access expressions the command gave (every one it
     * left out is the creator's, u:<user>), a new uuid, its split keys and its security policies.
     * audit 1 turns auditing on. The options are accepted and not kept.
     */
    public static void createTable(MapRFileSystem fs, Path path, String user, Dbserver.TableAttr attr,
            AceHelper.DBPermission perm, byte[][] splitKeys, int audit, List<String> policies,
            TableCreateOptions options) throws IOException {
        File f = fs.pathToFile(path);
        haveRoot(fs);
        if (f.exists()) {
            throw new IOException("Table create failed for " + path + ": File exists");
        }
        if (f.getParentFile() == null || !f.getParentFile().isDirectory()) {
            throw new FileNotFoundException("Table create failed for " + path + ": No such file or directory");
        }
        Dbserver.TableAttr.Builder a = attr.toBuilder();
        if (policies != null && !policies.isEmpty()) {
            a.setSecurityPolicyIdTags(Dbserver.SecurityPolicyIds.newBuilder().addAllIds(policyIds(policies)));
        }
        Dbserver.TableAces.Builder aces = Dbserver.TableAces.newBuilder();
        for (Map.Entry<Dbserver.DBAccessType, String> e : AceHelper.tblPermissionMap.entrySet()) {
            aces.addAces(ace(e.getKey(), given(perm, e.getValue(), "u:" + user)));
        }
        for (Map.Entry<Dbserver.DBAccessType, String> e : AceHelper.cfDefPermissionMap.entrySet()) {
            aces.addDefaultColumnFamilyAces(ace(e.getKey(), given(perm, e.getValue(), "u:" + user)));
        }
        TableStore.TableRecord.Builder rec = TableStore.TableRecord.newBuilder()
                .setAttr(a).setAces(aces).setUuid(newUuid()).setAuditEnabled(audit == 1);
        if (splitKeys != null) {
            for (byte[] k : splitKeys) {
                rec.addSplitKeys(ByteString.copyFrom(k));
            }
        }
        write(fs, path, rec.build());
        addMetadataEntry(fs, path.toUri().getPath());
    }

    private static String given(AceHelper.DBPermission perm, String param, String dflt) throws IOException {
        String v = perm == null ? null : perm.getCliParam(param);
        return v == null ? dflt : v;
    }

    private static Dbserver.AccessControlExpression ace(Dbserver.DBAccessType type, String infix) throws IOException {
        return Dbserver.AccessControlExpression.newBuilder().setAccessType(type)
                .setBooleanExpression(ByteString.copyFromUtf8(infix.isEmpty() ? "" : AceHelper.toPostfix(infix)))
                .build();
    }

    public static boolean deleteTable(MapRFileSystem fs, Path path) throws IOException {
        read(fs, path);
        boolean done = fs.pathToFile(path).delete();
        if (done) {
            removeMetadataEntry(fs, path.toUri().getPath());
        }
        return done;
    }

    public static TableProperties properties(MapRFileSystem fs, Path path) throws IOException {
        TableStore.TableRecord r = read(fs, path);
        return new TableProperties(r.getAttr(), r.getAces(), r.getUuid().toByteArray(), r.getAuditEnabled(),
                fid(fs, path));
    }

    /**
     * Sets the attributes the message carries and the access expressions the command gave; makes
     * a uuid when asked and the table has none.
     */
    public static void modifyAttr(MapRFileSystem fs, Path path, Dbserver.TableAttr attr, AceHelper.DBPermission perm,
            boolean genUuid) throws IOException {
        TableStore.TableRecord.Builder r = read(fs, path).toBuilder();
        r.getAttrBuilder().mergeFrom(attr);
        Dbserver.TableAces.Builder aces = r.getAcesBuilder();
        for (int i = 0; i < aces.getAcesCount(); i++) {
            String v = perm == null ? null : perm.getCliParam(AceHelper.tblPermissionMap.get(aces.getAces(i).getAccessType()));
            if (v != null) {
                aces.setAces(i, ace(aces.getAces(i).getAccessType(), v));
            }
        }
        for (int i = 0; i < aces.getDefaultColumnFamilyAcesCount(); i++) {
            Dbserver.DBAccessType t = aces.getDefaultColumnFamilyAces(i).getAccessType();
            String v = perm == null ? null : perm.getCliParam(AceHelper.cfDefPermissionMap.get(t));
            if (v != null) {
                aces.setDefaultColumnFamilyAces(i, ace(t, v));
            }
        }
        if (genUuid && r.getUuid().isEmpty()) {
            r.setUuid(newUuid());
        }
        write(fs, path, r.build());
    }

    /** 0, or an errno: 2 when there is no such table. */
    public static int modifyAudit(MapRFileSystem fs, Path path, boolean audit) throws IOException {
        if (!isTable(fs, path)) {
            return 2;
        }
        write(fs, path, read(fs, path).toBuilder().setAuditEnabled(audit).build());
        return 0;
    }

    public static void modifySecurityPolicy(MapRFileSystem fs, Path path, List<String> policies,
            Dbserver.SecurityPolicyOperation op) throws IOException {
        TableStore.TableRecord.Builder r = read(fs, path).toBuilder();
        Dbserver.TableAttr.Builder a = r.getAttrBuilder();
        a.setSecurityPolicyIdTags(applyPolicies(a.getSecurityPolicyIdTags(), policies, op));
        write(fs, path, r.build());
    }

    private static Dbserver.SecurityPolicyIds applyPolicies(Dbserver.SecurityPolicyIds have, List<String> policies,
            Dbserver.SecurityPolicyOperation op) throws IOException {
        return applyIds(have, policyIds(policies), op);
    }

    private static Dbserver.SecurityPolicyIds applyIds(Dbserver.SecurityPolicyIds have, List<Integer> ids,
            Dbserver.SecurityPolicyOperation op) {
        List<Integer> now = new ArrayList<>(op == Dbserver.SecurityPolicyOperation.SPOP_SET
                ? new ArrayList<Integer>() : have.getIdsList());
        for (Integer id : ids) {
            if (op == Dbserver.SecurityPolicyOperation.SPOP_REMOVE) {
                now.remove(id);
            } else if (op != Dbserver.SecurityPolicyOperation.SPOP_NONE && !now.contains(id)) {
                now.add(id);
            }
        }
        return Dbserver.SecurityPolicyIds.newBuilder().addAllIds(now).build();
    }

    // ---- column families ----

    public static List<Dbserver.ColumnFamilyAttr> families(MapRFileSystem fs, Path path) throws IOException {
        return read(fs, path).getFamiliesList();
    }

    /** Adds a family with the next free id; its access expressions as given, else the table's defaults. */
    public static void createFamily(MapRFileSystem fs, Path path, String name, Dbserver.ColumnFamilyAttr attr,
            AceHelper.DBPermission perm, List<String> policies) throws IOException {
        TableStore.TableRecord.Builder r = read(fs, path).toBuilder();
        int id = 0;
        for (Dbserver.ColumnFamilyAttr cf : r.getFamiliesList()) {
            if (cf.getSchFamily().getName().equals(name)) {
                throw new IOException("Column family " + name + " already exists in " + path);
            }
            id = Math.max(id, cf.getSchFamily().getId());
        }
        Dbserver.ColumnFamilyAttr.Builder cf = attr.toBuilder();
        cf.getSchFamilyBuilder().setName(name).setId(id + 1);
        for (Dbserver.AccessControlExpression d : r.getAces().getDefaultColumnFamilyAcesList()) {
            if (!hasAce(cf.getAcesList(), d.getAccessType())) {
                String v = perm == null ? null : perm.getCliParam(AceHelper.cfPermissionMap.get(d.getAccessType()));
                cf.addAces(v == null ? d : ace(d.getAccessType(), v));
            }
        }
        if (policies != null && !policies.isEmpty()) {
            cf.getSchFamilyBuilder().setSecurityPolicyIdTags(
                    Dbserver.SecurityPolicyIds.newBuilder().addAllIds(policyIds(policies)));
        }
        r.addFamilies(cf);
        write(fs, path, r.build());
    }

    private static boolean hasAce(List<Dbserver.AccessControlExpression> aces, Dbserver.DBAccessType t) {
        for (Dbserver.AccessControlExpression a : aces) {
            if (a.getAccessType() == t) {
                return true;
            }
        }
        return false;
    }

    private static int familyIndex(TableStore.TableRecord.Builder r, Path path, String name) throws IOException {
        for (int i = 0; i < r.getFamiliesCount(); i++) {
            if (r.getFamilies(i).getSchFamily().getName().equals(name)) {
                return i;
            }
        }
        throw new IOException("Column family " + name + " does not exist in " + path);
    }

    /**
     * Sets what the message carries on the named family (its name too, when it carries one; its
     * columns as mergeColumns does without an operation), the access expressions the command gave,
     * and changes its security policies by the operation.
     */
    public static void modifyFamily(MapRFileSystem fs, Path path, String name, Dbserver.ColumnFamilyAttr attr,
            List<String> policies, Dbserver.SecurityPolicyOperation op, AceHelper.DBPermission perm) throws IOException {
        TableStore.TableRecord.Builder r = read(fs, path).toBuilder();
        int i = familyIndex(r, path, name);
        Dbserver.ColumnFamilyAttr.Builder cf = r.getFamilies(i).toBuilder();
        int id = cf.getSchFamily().getId();
        List<Dbserver.AccessControlExpression> aces = new ArrayList<>(cf.getAcesList());
        List<Dbserver.ColumnAttr> columns = mergeColumns(cf.getColumnAttrList(), attr.getColumnAttrList(), null);
        cf.mergeFrom(attr.toBuilder().clearAces().clearColumnAttr().build());
        cf.clearColumnAttr().addAllColumnAttr(columns);
        cf.getSchFamilyBuilder().setId(id);
        if (!cf.getSchFamily().hasName()) {
            cf.getSchFamilyBuilder().setName(name);
        }
        cf.clearAces();
        for (Dbserver.AccessControlExpression a : aces) {
            String v = perm == null ? null : perm.getCliParam(AceHelper.cfPermissionMap.get(a.getAccessType()));
            cf.addAces(v == null ? a : ace(a.getAccessType(), v));
        }
        if (op != null && policies != null) {
            cf.getSchFamilyBuilder().setSecurityPolicyIdTags(
                    applyPolicies(cf.getSchFamily().getSecurityPolicyIdTags(), policies, op));
        }
        r.setFamilies(i, cf);
        write(fs, path, r.build());
    }

    /** Merges the given columns into the named family as mergeColumns does with the operation. */
    public static void modifyColumns(MapRFileSystem fs, Path path, String name, List<Dbserver.ColumnAttr> columns,
            Dbserver.SecurityPolicyOperation op) throws IOException {
        TableStore.TableRecord.Builder r = read(fs, path).toBuilder();
        Dbserver.ColumnFamilyAttr.Builder cf = r.getFamiliesBuilder(familyIndex(r, path, name));
        List<Dbserver.ColumnAttr> merged = mergeColumns(cf.getColumnAttrList(), columns, op);
        cf.clearColumnAttr().addAllColumnAttr(merged);
        write(fs, path, r.build());
    }

    /**
     * The stored columns with the given ones merged in by qualifier (a new one is added at the end).
     * Without an operation a given column's access expressions replace the stored ones; with one
     * they stay. Security policy ids given change the column's by the operation (set when there is
     * none); a data mask id given replaces the column's, and 0 removes it.
     */
    private static List<Dbserver.ColumnAttr> mergeColumns(List<Dbserver.ColumnAttr> stored,
            List<Dbserver.ColumnAttr> given, Dbserver.SecurityPolicyOperation op) {
        List<Dbserver.ColumnAttr> out = new ArrayList<>(stored);
        for (Dbserver.ColumnAttr g : given) {
            int at = 0;
            while (at < out.size() && !out.get(at).getQualifier().equals(g.getQualifier())) {
                at++;
            }
            Dbserver.ColumnAttr.Builder c = at < out.size() ? out.get(at).toBuilder()
                    : Dbserver.ColumnAttr.newBuilder().setQualifier(g.getQualifier());
            if (op == null) {
                c.clearAces().addAllAces(g.getAcesList());
            }
            if (g.hasSecurityPolicyIds()) {
                c.setSecurityPolicyIds(applyIds(c.getSecurityPolicyIds(), g.getSecurityPolicyIds().getIdsList(),
                        op == null ? Dbserver.SecurityPolicyOperation.SPOP_SET : op));
            }
            if (g.hasDataMaskId() && g.getDataMaskId() == 0) {
                c.clearDataMaskId();
            } else if (g.hasDataMaskId()) {
                c.setDataMaskId(g.getDataMaskId());
            }
            if (at < out.size()) {
                out.set(at, c.build());
            } else {
                out.add(c.build());
            }
        }
        return out;
    }

    public static void deleteFamily(MapRFileSystem fs, Path path, String name) throws IOException {
        TableStore.TableRecord.Builder r = read(fs, path).toBuilder();
        r.removeFamilies(familyIndex(r, path, name));
        write(fs, path, r.build());
    }

    // ---- replicas and upstreams ----

    private static boolean same(Dbserver.TableReplicaDesc d, String cluster, String table, String topic) {
        return d.getClusterName().equals(cluster) && d.getTablePath().equals(table)
                && (topic == null ? !d.hasTopicName() : topic.equals(d.getTopicName()));
    }

    /**
     * Records the replica on the table with the next free index and the table's fid. With auto
     * setup (direct copy) the server makes the replica itself: on this cluster it creates the
     * replica table with the source's attributes, families and stream settings (unless an existing
     * one is to be used, which must then be there), and gives it the source as upstream;
     * multi-master adds the way back too. For a change log (a topic in a stream of this cluster)
     * the server makes the topic (or uses the existing one when asked) and names the table as its
     * upstream.
     */
    public static void addReplica(MapRFileSystem fs, Path path, Dbserver.TableReplicaDesc desc,
            Dbserver.TableReplAutoSetupInfo auto) throws IOException {
        TableStore.TableRecord.Builder r = read(fs, path).toBuilder();
        String topic = desc.hasTopicName() ? desc.getTopicName() : null;
        int idx = 0;
        for (Dbserver.TableReplicaDesc d : r.getReplicasList()) {
            if (same(d, desc.getClusterName(), desc.getTablePath(), topic)) {
                throw new IOException("Replica " + desc.getTablePath() + (topic == null ? "" : ":" + topic)
                        + " already exists for " + path);
            }
            idx = Math.max(idx, d.getIdx());
        }
        Dbserver.TableReplicaDesc.Builder d = desc.toBuilder().setIdx(idx + 1).setSrcTableFid(fid(fs, path));
        String here = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
        Path replica = new Path(desc.getTablePath());
        if (auto != null && desc.getClusterName().equals(here) && topic == null) {
            if (!isTable(fs, replica)) {
                if (auto.getUseExistingReplica()) {
                    throw new FileNotFoundException("Replica table " + replica + " does not exist");
                }
                TableStore.TableRecord src = r.build();
                File f = fs.pathToFile(replica);
                haveRoot(fs);
                if (f.getParentFile() == null || !f.getParentFile().isDirectory()) {
                    throw new FileNotFoundException("Replica create failed for " + replica + ": No such file or directory");
                }
                TableStore.TableRecord.Builder copy = TableStore.TableRecord.newBuilder().setAttr(src.getAttr())
                        .setAces(src.getAces()).addAllFamilies(src.getFamiliesList())
                        .addAllSplitKeys(src.getSplitKeysList()).setUuid(newUuid());
                if (src.hasStream()) {
                    copy.setStream(src.getStream().toBuilder().clearTopics());
                }
                write(fs, replica, copy.build());
                addMetadataEntry(fs, replica.toUri().getPath());
            }
            TableStore.TableRecord.Builder rr = read(fs, replica).toBuilder();
            rr.addUpstreams(Dbserver.TableUpstreamDesc.newBuilder().setClusterName(here)
                    .setIdx(nextUpstreamIdx(rr.getUpstreamsList())).setTablePath(path.toUri().getPath()).setTableUuid(r.getUuid()).setUpstreamFid(fid(fs, path)));
            d.setTableUuid(rr.getUuid());
            if (auto.getMultimaster()) {
                int ridx = 0;
                for (Dbserver.TableReplicaDesc x : rr.getReplicasList()) {
                    ridx = Math.max(ridx, x.getIdx());
                }
                rr.addReplicas(desc.toBuilder().setClusterName(here).setTablePath(path.toUri().getPath())
                        .setTableUuid(r.getUuid()).setIdx(ridx + 1).setSrcTableFid(fid(fs, replica)));
                r.addUpstreams(Dbserver.TableUpstreamDesc.newBuilder().setClusterName(here)
                        .setIdx(nextUpstreamIdx(r.getUpstreamsList())).setTablePath(desc.getTablePath()).setTableUuid(rr.getUuid()).setUpstreamFid(fid(fs, replica)));
            }
            write(fs, replica, rr.build());
        }
        if (auto != null && desc.getClusterName().equals(here) && topic != null) {
            d.setTableUuid(addChangelogTopic(fs, replica, topic, auto.getUseExistingTopic(), path, r.build(), d));
        }
        r.addReplicas(d);
        write(fs, path, r.build());
    }

    /**
     * Makes the topic in the change log stream (or takes the existing one when asked) and sets its
     * meta entry: the source table as upstream, the table's families and the change data settings.
     * Gives the stream's uuid.
     */
    private static ByteString addChangelogTopic(MapRFileSystem fs, Path stream, String topic, boolean useExisting,
            Path path, TableStore.TableRecord src, Dbserver.TableReplicaDesc.Builder d) throws IOException {
        TableStore.TableRecord.Builder s = read(fs, stream).toBuilder();
        TableStore.StreamRecord.Builder sr = s.getStreamBuilder();
        int at = -1;
        for (int i = 0; i < sr.getTopicsCount(); i++) {
            if (sr.getTopics(i).getName().equals(topic)) {
                at = i;
            }
        }
        if (at >= 0 && !useExisting) {
            throw new IOException("Topic " + stream + ":" + topic + " already exists");
        }
        if (at < 0 && useExisting) {
            throw new FileNotFoundException("Topic " + stream + ":" + topic + " does not exist");
        }
        if (at < 0) {
            sr.addTopics(TableStore.TopicRecord.newBuilder().setName(topic).setPartitions(sr.getDefaultPartitions())
                    .setTimestampType(sr.getDefaultTimestampType()));
            at = sr.getTopicsCount() - 1;
        }
        Marlinserver.MarlinTopicMetaEntryTag.Builder tag = Marlinserver.MarlinTopicMetaEntryTag.newBuilder()
                .setUpstreamDesc(Dbserver.TableUpstreamDesc.newBuilder().setClusterName(d.getClusterName())
                        .setTablePath(path.toUri().getPath()).setIdx(d.getIdx()).setTableUuid(src.getUuid())
                        .setUpstreamFid(fid(fs, path)));
        for (Dbserver.ColumnFamilyAttr cf : src.getFamiliesList()) {
            Dbserver.ColumnFamily.Builder f = tag.addSrcColumnFamilyMapBuilder().setId(cf.getSchFamily().getId())
                    .setName(cf.getSchFamily().getName());
            if (cf.hasJsonFamilyPath()) {
                f.setJsonPath(cf.getJsonFamilyPath());
            }
        }
        if (d.hasCdcInfo()) {
            tag.setCdcInfo(d.getCdcInfo());
        }
        sr.getTopicsBuilder(at).getMetaBuilder().setTag(tag);
        write(fs, stream, s.build());
        return s.getUuid();
    }

    /** The index the table's next upstream gets: one past the highest. */
    private static int nextUpstreamIdx(List<Dbserver.TableUpstreamDesc> upstreams) {
        int idx = 0;
        for (Dbserver.TableUpstreamDesc u : upstreams) {
            idx = Math.max(idx, u.getIdx());
        }
        return idx + 1;
    }

    public static Dbserver.TableReplicaListResponse replicas(MapRFileSystem fs, Path path) throws IOException {
        return Dbserver.TableReplicaListResponse.newBuilder().addAllReplicas(read(fs, path).getReplicasList()).build();
    }

    /**
     * Sets what the descriptor carries on the replica named by cluster, path and topic (a new
     * path renames it); allowAllCfs drops its column list.
     */
    public static void editReplica(MapRFileSystem fs, Path path, String cluster, String table, String topic,
            boolean allowAllCfs, Dbserver.TableReplicaDesc desc) throws IOException {
        TableStore.TableRecord.Builder r = read(fs, path).toBuilder();
        for (int i = 0; i < r.getReplicasCount(); i++) {
            if (same(r.getReplicas(i), cluster, table, topic)) {
                Dbserver.TableReplicaDesc.Builder d = r.getReplicas(i).toBuilder();
                if (allowAllCfs || desc.getQualifiersCount() > 0) {
                    d.clearQualifiers();
                }
                d.mergeFrom(desc);
                r.setReplicas(i, d);
                write(fs, path, r.build());
                return;
            }
        }
        throw new FileNotFoundException("No replica " + table + (topic == null ? "" : ":" + topic) + " for " + path);
    }

    public static void removeReplica(MapRFileSystem fs, Path path, Dbserver.TableReplicaDesc desc) throws IOException {
        TableStore.TableRecord.Builder r = read(fs, path).toBuilder();
        for (int i = 0; i < r.getReplicasCount(); i++) {
            if (same(r.getReplicas(i), desc.getClusterName(), desc.getTablePath(),
                    desc.hasTopicName() ? desc.getTopicName() : null)) {
                r.removeReplicas(i);
                write(fs, path, r.build());
                return;
            }
        }
        throw new FileNotFoundException("No replica " + desc.getTablePath()
                + (desc.hasTopicName() ? ":" + desc.getTopicName() : "") + " for " + path);
    }

    public static void addUpstream(MapRFileSystem fs, Path path, Dbserver.TableUpstreamDesc desc) throws IOException {
        TableStore.TableRecord.Builder r = read(fs, path).toBuilder();
        for (Dbserver.TableUpstreamDesc u : r.getUpstreamsList()) {
            if (u.getClusterName().equals(desc.getClusterName()) && u.getTablePath().equals(desc.getTablePath())) {
                throw new IOException("Upstream " + desc.getTablePath() + " already exists for " + path);
            }
        }
        r.addUpstreams(desc.toBuilder().setIdx(nextUpstreamIdx(r.getUpstreamsList())));
        write(fs, path, r.build());
    }

    public static Dbserver.TableUpstreamListResponse upstreams(MapRFileSystem fs, Path path) throws IOException {
        return Dbserver.TableUpstreamListResponse.newBuilder().addAllUpstreams(read(fs, path).getUpstreamsList()).build();
    }

    public static void removeUpstream(MapRFileSystem fs, Path path, Dbserver.TableUpstreamDesc desc) throws IOException {
        TableStore.TableRecord.Builder r = read(fs, path).toBuilder();
        for (int i = 0; i < r.getUpstreamsCount(); i++) {
            Dbserver.TableUpstreamDesc u = r.getUpstreams(i);
            if (u.getClusterName().equals(desc.getClusterName()) && u.getTablePath().equals(desc.getTablePath())) {
                r.removeUpstreams(i);
                write(fs, path, r.build());
                return;
            }
        }
        throw new FileNotFoundException("No upstream " + desc.getTablePath() + " for " + path);
    }

    // ---- tablets: key ranges here, statistics and packing from the database server ----

    /** The table's tablets: one per key range between its split keys, the n-th with uniquifier n. */
    public static List<Dbserver.TabletDesc> tablets(MapRFileSystem fs, Path path) throws IOException {
        TableStore.TableRecord r = read(fs, path);
        Common.FidMsg fid = fid(fs, path);
        List<Dbserver.TabletDesc> list = new ArrayList<>();
        ByteString start = ByteString.EMPTY;
        for (int i = 0; i <= r.getSplitKeysCount(); i++) {
            ByteString end = i < r.getSplitKeysCount() ? r.getSplitKeys(i) : ByteString.EMPTY;
            list.add(Dbserver.TabletDesc.newBuilder().setFid(fid.toBuilder().setUniq(i + 1))
                    .setStartKey(start).setEndKey(end).build());
            start = end;
        }
        return list;
    }

    public static Dbserver.TabletStatResponse tabletStat(Common.FidMsg tablet) throws IOException {
        return Dbserver.TabletStatResponse.parseFrom(db(Dbserver.DBProg.TabletStatProc,
                Dbserver.TabletStatRequest.newBuilder().setTabletFid(tablet).build(), Dbserver.TabletStatResponse.class));
    }

    private static byte[] db(Dbserver.DBProg proc, Message req, Class<? extends Message> reply) throws IOException {
        byte[] data;
        try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(null,
                    Common.MapRProgramId.DBServerProgramId.getNumber(), proc.getNumber(), req, reply);
        } catch (MaprSecurityException e) {
            throw new IOException(proc + " could not be secured: " + e.getMessage(), e);
        }
        if (data == null) {
            throw new IOException("No answer from the database server to " + proc);
        }
        return data;
    }

    // ---- security policies, by name from the policy server ----

    private static List<Common.SecurityPolicyProperties> allPolicies() throws IOException {
        byte[] data;
        try {
            data = PolicyServerRpcCommonUtils.getInstance().sendRequestToPolicyServer(
                    PolicyServerProto.SecurityPolicyProc.SecurityPolicyListProc.getNumber(),
                    PolicyServerProto.SecurityPolicyListRequest.getDefaultInstance(),
                    PolicyServerProto.SecurityPolicyListResponse.class);
        } catch (Exception e) {
            throw new IOException("Security policy lookup failed: " + e.getMessage(), e);
        }
        if (data == null) {
            throw new IOException("No answer from the policy server to the security policy lookup");
        }
        PolicyServerProto.SecurityPolicyListResponse resp = PolicyServerProto.SecurityPolicyListResponse.parseFrom(data);
        if (resp.getStatus() != 0) {
            throw new IOException("Security policy lookup failed with status " + resp.getStatus()
                    + (resp.hasErrMsg() ? ": " + resp.getErrMsg() : ""));
        }
        return resp.getPropertiesList();
    }

    /** The ids of the named policies; an IOException names the first one the cluster lacks. */
    public static List<Integer> policyIds(List<String> names) throws IOException {
        List<Integer> ids = new ArrayList<>();
        if (names.isEmpty()) {
            return ids;
        }
        List<Common.SecurityPolicyProperties> all = allPolicies();
        for (String n : names) {
            Integer id = null;
            for (Common.SecurityPolicyProperties p : all) {
                if (p.getPolicyName().equals(n)) {
                    id = p.getPolicyId();
                }
            }
            if (id == null) {
                throw new IOException("Security policy " + n + " does not exist");
            }
            ids.add(id);
        }
        return ids;
    }

    /** The policy's name, null when the cluster has none of that id. */
    public static String policyName(int id) throws IOException {
        for (Common.SecurityPolicyProperties p : allPolicies()) {
            if (p.getPolicyId() == id) {
                return p.getPolicyName();
            }
        }
        return null;
    }

    // ---- table metadata ----

    public static TableStore.MetadataRecord metadata(MapRFileSystem fs) throws IOException {
        File f = fs.pathToFile(METADATA);
        TableStore.MetadataRecord.Builder b = TableStore.MetadataRecord.newBuilder();
        if (f.isFile()) {
            TextFormat.merge(Files.readString(f.toPath()), b);
        }
        return b.build();
    }

    private static void writeMetadata(MapRFileSystem fs, TableStore.MetadataRecord m) throws IOException {
        File f = fs.pathToFile(METADATA);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), TextFormat.printer().printToString(m));
    }

    /** Adds or refreshes the table's entry; false when the path is no table. */
    public static synchronized boolean addMetadataEntry(MapRFileSystem fs, String path) throws IOException {
        Path p = new Path(path);
        if (!isTable(fs, p)) {
            return false;
        }
        Common.FidMsg f = fid(fs, p);
        TableStore.MetadataRecordEntry e = TableStore.MetadataRecordEntry.newBuilder().setPath(path)
                .setFid(f.getCid() + "." + f.getCinum() + "." + f.getUniq()).setCommitted(true).build();
        TableStore.MetadataRecord.Builder m = metadata(fs).toBuilder();
        for (int i = 0; i < m.getEntriesCount(); i++) {
            if (m.getEntries(i).getPath().equals(path)) {
                m.setEntries(i, e);
                writeMetadata(fs, m.build());
                return true;
            }
        }
        m.addEntries(e);
        writeMetadata(fs, m.build());
        return true;
    }

    public static synchronized void removeMetadataEntry(MapRFileSystem fs, String path) throws IOException {
        TableStore.MetadataRecord.Builder m = metadata(fs).toBuilder();
        for (int i = 0; i < m.getEntriesCount(); i++) {
            if (m.getEntries(i).getPath().equals(path)) {
                m.removeEntries(i);
                writeMetadata(fs, m.build());
                return;
            }
        }
    }

    // ---- cluster names in paths ----

    /** The cluster a path names as /mapr/<cluster>/..., else the current cluster. */
    public static String clusterOf(String path) {
        if (path.startsWith("/mapr/")) {
            String rest = path.substring("/mapr/".length());
            int slash = rest.indexOf('/');
            return slash < 0 ? rest : rest.substring(0, slash);
        }
        return CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
    }

    /** The path inside its cluster: without a leading /mapr/<cluster>. */
    public static String nameInCluster(String path) {
        if (path.startsWith("/mapr/")) {
            String rest = path.substring("/mapr/".length());
            int slash = rest.indexOf('/');
            return slash < 0 ? "/" : rest.substring(slash);
        }
        return path;
    }
}
