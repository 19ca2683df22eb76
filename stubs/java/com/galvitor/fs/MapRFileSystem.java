// Stand-in for the cluster's distributed file system client, written for this project: Hadoop's
// local file system with every path taken under one folder, <install dir>/fs (the install dir as
// -Dmapr.home.dir, else $MAPR_HOME, else /opt/mapr), so "/var/x" is <install dir>/fs/var/x.
package com.galvitor.fs;

import java.io.File;
import java.net.URI;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.RawLocalFileSystem;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;
import com.google.protobuf.InvalidProtocolBufferException;

public class MapRFileSystem extends RawLocalFileSystem {
    private static final URI NAME = URI.create("maprfs:///");

    private final File root;

    /** The user is accepted and not used: the local files are reached as this process's user. */
    public MapRFileSystem(String uname) {
        String dir = System.getProperty("mapr.home.dir");
        if (dir == null) {
            dir = System.getenv("MAPR_HOME");
            if (dir == null) {
                dir = "/opt/mapr";
            }
        }
        root = new File(dir, "fs");
    }

    @Override
    public URI getUri() {
        return NAME;
    }

    @Override
    public String getScheme() {
        return NAME.getScheme();
    }

    /** A relative name is under the user's home, /user/<user>, as the commands' own paths are. */
    @Override
    protected Path getInitialWorkingDirectory() {
        return new Path(NAME + "user/" + System.getProperty("user.name"));
    }

    /**
     * Every file operation of the local file system reaches its file through here. The default
     * cluster's files are under root, so /mapr/<default cluster>/x is its /x; another cluster's
     * /x is root's /mapr/<cluster>/x.
     */
    @Override
    public File pathToFile(Path path) {
        String p = super.pathToFile(path).getPath();
        if (p.startsWith("/mapr/") && LocalTables.clusterOf(p).equals(
                CLDBRpcCommonUtils.getInstance().getCurrentClusterName())) {
            p = LocalTables.nameInCluster(p);
        }
        return new File(root, p);
    }

    /** Names resolve on this machine already: there is nothing to set. */
    public void forceLocalResolution(URI uri) {
    }

    /** A local folder lies in no container. */
    public int getCidFromPath(Path path) {
        throw new UnsupportedOperationException("the local file system stand-in has no containers: " + path);
    }

    /**
     * A volume link is kept as a small file at the link's path naming the volume, its kind and
     * whether it is hidden. 0, or an errno: 17 when the path exists, 2 when its folder doesn't.
     * The cluster is accepted and not used.
     */
    public int createVolLink(String cluster, String volumeName, Path link, boolean writeable, boolean hidden)
            throws java.io.IOException {
        File f = pathToFile(link);
        if (f.exists()) {
            return 17;
        }
        if (f.getParentFile() == null || !f.getParentFile().isDirectory()) {
            return 2;
        }
        java.nio.file.Files.writeString(f.toPath(), VOL_LINK + " volume=" + volumeName
                + " type=" + (writeable ? "writeable" : "mirror") + " hidden=" + hidden + "\n");
        return 0;
    }

    /** Removes the volume link at the path: 0, or 2 when there is none, 22 when it is no link. */
    public int deleteVolLink(String cluster, String link) throws java.io.IOException {
        File f = pathToFile(new Path(link));
        if (!f.isFile()) {
            return 2;
        }
        if (!java.nio.file.Files.readString(f.toPath()).startsWith(VOL_LINK + " ")) {
            return 22;
        }
        return f.delete() ? 0 : 5;
    }

    private static final String VOL_LINK = "vollink";


    /**
     * Asks the cluster's master server (cluster null = the default cluster) to snapshot the
     * volume, and returns its status; 107 (not connected) when no reply came, 13 (permission
     * denied) when the request could not be secured.
     */
    public int createSnapshot(String cluster, String volumeName, int volumeId, int rootContainerId,
            String snapshotName, boolean mirrorSnapshot, long expiryTime, String userName, long clusterOps) {
        CLDBProto.SnapshotCreateRequest req = CLDBProto.SnapshotCreateRequest.newBuilder()
                .setRwVolumeName(volumeName).setRwVolumeId(volumeId).setRootContainerId(rootContainerId)
                .setSnapshotName(snapshotName).setMirrorSnapshot(mirrorSnapshot).setExpiryTime(expiryTime)
                .setUserName(userName).setClusterOps(clusterOps).build();
        try {
            byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.SnapshotCreateProc.getNumber(), req, CLDBProto.SnapshotCreateResponse.class);
            return data == null ? 107 : CLDBProto.SnapshotCreateResponse.parseFrom(data).getStatus();
        } catch (MaprSecurityException e) {
            return 13;
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalStateException("unreadable SnapshotCreateResponse", e);
        }
    }

    /** Like the one-argument constructor, for this process's user. */
    public MapRFileSystem() {
        this(null);
    }

    /** The flag is accepted and not used. */
    public void initialize(URI name, org.apache.hadoop.conf.Configuration conf, boolean flag)
            throws java.io.IOException {
        initialize(name, conf);
    }

    /** The status names the path in the cluster's terms, not the local file under the folder. */
    @Override
    public org.apache.hadoop.fs.FileStatus getFileStatus(Path f) throws java.io.IOException {
        org.apache.hadoop.fs.FileStatus s = super.getFileStatus(f);
        s.setPath(makeQualified(f));
        return new MapRFileStatus(s, pathToFile(f), LocalTables.isTable(this, f), LocalTables.fid(this, f));
    }

    /** Each status names its path in the cluster's terms, as getFileStatus does. */
    @Override
    public MapRFileStatus[] listStatus(Path f) throws java.io.IOException {
        org.apache.hadoop.fs.FileStatus[] all = super.listStatus(f);
        boolean dir = pathToFile(f).isDirectory();
        MapRFileStatus[] list = new MapRFileStatus[all.length];
        for (int i = 0; i < all.length; i++) {
            Path p = dir ? new Path(f, all[i].getPath().getName()) : f;
            all[i].setPath(makeQualified(p));
            list[i] = new MapRFileStatus(all[i], pathToFile(p), LocalTables.isTable(this, p), LocalTables.fid(this, p));
        }
        return list;
    }

    /**
     * A symbolic link, kept as a link of the local file system under the folder; a relative
     * target stays relative to the link's folder, an absolute one is taken under the folder too.
     */
    @Override
    public void createSymlink(Path target, Path link, boolean createParent) throws java.io.IOException {
        if (createParent) {
            mkdirs(link.getParent());
        }
        String t = target.toUri().getPath();
        java.nio.file.Files.createSymbolicLink(pathToFile(link).toPath(),
                target.isUriPathAbsolute() ? pathToFile(new Path(t)).toPath() : java.nio.file.Paths.get(t));
    }

    /** A fid names a file as three numbers: container, inode and uniquifier, e.g. "2049.35.0". */
    public static boolean isFidString(String s) {
        return s != null && s.matches("[0-9]+\\.[0-9]+\\.[0-9]+");
    }

    /**
     * The path, from this file system's root, of the file the fid names, or null when no file has
     * it. Here a local file's fid is its device number, its inode number and 0, as the local file
     * system keeps no uniquifier. A string that is no fid is an IOException.
     */
    public String getMountPathFid(String fid) throws java.io.IOException {
        if (!isFidString(fid)) {
            throw new java.io.IOException("invalid fid: " + fid);
        }
        String[] parts = fid.split("\\.");
        if (!parts[2].equals("0") || !root.isDirectory()) {
            return null;
        }
        java.nio.file.Path top = root.toPath();
        try (java.util.stream.Stream<java.nio.file.Path> all = java.nio.file.Files.walk(top)) {
            for (java.nio.file.Path p : (Iterable<java.nio.file.Path>) all::iterator) {
                if (parts[0].equals(String.valueOf(java.nio.file.Files.getAttribute(p, "unix:dev",
                        java.nio.file.LinkOption.NOFOLLOW_LINKS)))
                        && parts[1].equals(String.valueOf(java.nio.file.Files.getAttribute(p, "unix:ino",
                        java.nio.file.LinkOption.NOFOLLOW_LINKS)))) {
                    return "/" + top.relativize(p).toString().replace(java.io.File.separatorChar, '/');
                }
            }
        }
        return null;
    }

    /**
     * Mounts a volume by making its mount point folder: 0, or 17 when the path exists, 2 when its
     * parent folder doesn't. The cluster, volume and user are accepted and not used.
     */
    public int mountVolume(String cluster, String volumeName, String mountPath, String user) {
        File f = pathToFile(new Path(mountPath));
        if (f.exists()) {
            return 17;
        }
        if (f.getParentFile() == null || !f.getParentFile().isDirectory()) {
            return 2;
        }
        return f.mkdir() ? 0 : 5;
    }

    /**
     * Runs a file tier op (a CLDBProto.FileTierOp number) on a file. Each file's last job is kept
     * as a small record under <install dir>/fs/.tierjobs: its op, its id and whether the file is
     * offloaded; jobs finish at once. A job id of 0.0.0 names the file's last job. The two flags
     * are accepted and not used.
     */
    public com.galvitor.fs.jni.JNIFileTierStatus tierOp(int op, Path path, boolean flag1, boolean flag2,
            long shaHigh, long shaLow, long uniq) throws java.io.IOException {
        CLDBProto.FileTierOp tierOp = CLDBProto.FileTierOp.forNumber(op);
        if (tierOp == null) {
            throw new java.io.IOException("unknown file tier op " + op);
        }
        com.galvitor.fs.jni.JNIFileTierStatus st = new com.galvitor.fs.jni.JNIFileTierStatus();
        File f = pathToFile(path);
        if (!f.isFile()) {
            return tierStatus(st, CLDBProto.FileTierOpStatus.INVALID_FILE, path + ": no such file");
        }
        File rec = new File(new File(root, ".tierjobs"), super.pathToFile(path).getPath());
        java.util.Properties job = new java.util.Properties();
        if (rec.isFile()) {
            try (java.io.Reader r = new java.io.FileReader(rec)) {
                job.load(r);
            }
        }
        boolean offloaded = Boolean.parseBoolean(job.getProperty("offloaded", "false"));
        boolean jobNamed = shaHigh != 0 || shaLow != 0 || uniq != 0;
        boolean jobKnown = job.containsKey("op") && (!jobNamed
                || (Long.parseLong(job.getProperty("high")) == shaHigh
                    && Long.parseLong(job.getProperty("low")) == shaLow
                    && Long.parseLong(job.getProperty("uniq")) == uniq));
        switch (tierOp) {
            case FILE_OFFLOAD:
            case FILE_RECALL:
                if (tierOp == CLDBProto.FileTierOp.FILE_OFFLOAD && f.length() == 0) {
                    return tierStatus(st, CLDBProto.FileTierOpStatus.FILE_EMPTY, path + " is empty");
                }
                if (tierOp == CLDBProto.FileTierOp.FILE_RECALL && !offloaded) {
                    return tierStatus(st, CLDBProto.FileTierOpStatus.FILE_NOT_TIERED, path + " is not offloaded");
                }
                java.nio.ByteBuffer sha;
                try {
                    sha = java.nio.ByteBuffer.wrap(java.security.MessageDigest.getInstance("SHA-256")
                            .digest(path.toUri().getPath().getBytes(java.nio.charset.StandardCharsets.UTF_8)));
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new java.io.IOException(e);
                }
                job.setProperty("op", Integer.toString(op));
                job.setProperty("high", Long.toString(sha.getLong()));
                job.setProperty("low", Long.toString(sha.getLong()));
                job.setProperty("uniq", Long.toString(Long.parseLong(job.getProperty("uniq", "0")) + 1));
                job.setProperty("offloaded", Boolean.toString(tierOp == CLDBProto.FileTierOp.FILE_OFFLOAD));
                rec.getParentFile().mkdirs();
                try (java.io.Writer w = new java.io.FileWriter(rec)) {
                    job.store(w, null);
                }
                break;
            case FILE_TIERSTATUS:
                return offloaded ? tierStatus(st, CLDBProto.FileTierOpStatus.OP_SUCCESS, "offloaded")
                        : tierStatus(st, CLDBProto.FileTierOpStatus.FILE_NOT_TIERED, "not offloaded");
            default:
                if (!jobKnown) {
                    return tierStatus(st, CLDBProto.FileTierOpStatus.FTOS_JOB_NOT_AVAILABLE, "no such job");
                }
                if (tierOp == CLDBProto.FileTierOp.FILE_ABORT) {
                    st.message = "the job has finished";
                }
                st.retOpcode = Integer.parseInt(job.getProperty("op"));
                st.completedFids = 1;
                st.totalFids = 1;
        }
        st.shaHashHigh = Long.parseLong(job.getProperty("high"));
        st.shaHashLow = Long.parseLong(job.getProperty("low"));
        st.uniq = Long.parseLong(job.getProperty("uniq"));
        return tierStatus(st, CLDBProto.FileTierOpStatus.OP_SUCCESS, st.message);
    }

    private static com.galvitor.fs.jni.JNIFileTierStatus tierStatus(com.galvitor.fs.jni.JNIFileTierStatus st,
            CLDBProto.FileTierOpStatus status, String message) {
        st.fileTierOpStatus = status.getNumber();
        st.message = message;
        return st;
    }

    /** All the data masks that the default cluster's database server holds. */
    public java.util.List<com.galvitor.fs.proto.Dbserver.DataMask> getAllDataMasks() throws java.io.IOException {
        return dataMasks(com.galvitor.fs.proto.Dbserver.DataMaskLookupRequest.getDefaultInstance());
    }

    /** The named data mask; an IOException when the server holds none of that name. */
    public com.galvitor.fs.proto.Dbserver.DataMask getDataMask(String name) throws java.io.IOException {
        for (com.galvitor.fs.proto.Dbserver.DataMask m
                : dataMasks(com.galvitor.fs.proto.Dbserver.DataMaskLookupRequest.newBuilder().setName(name).build())) {
            if (m.getName().equals(name)) {
                return m;
            }
        }
        throw new java.io.IOException("No data mask named " + name);
    }

    /** Asks the database server for data masks; an IOException when it gives none or fails. */
    private static java.util.List<com.galvitor.fs.proto.Dbserver.DataMask> dataMasks(
            com.galvitor.fs.proto.Dbserver.DataMaskLookupRequest req) throws java.io.IOException {
        byte[] data;
        try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(null,
                    Common.MapRProgramId.DBServerProgramId.getNumber(),
                    com.galvitor.fs.proto.Dbserver.DBProg.DataMaskLookupProc.getNumber(), req,
                    com.galvitor.fs.proto.Dbserver.DataMaskLookupResponse.class);
        } catch (MaprSecurityException e) {
            throw new java.io.IOException("Data mask lookup could not be secured: " + e.getMessage(), e);
        }
        if (data == null) {
            throw new java.io.IOException("No answer from the database server to the data mask lookup");
        }
        com.galvitor.fs.proto.Dbserver.DataMaskLookupResponse resp =
                com.galvitor.fs.proto.Dbserver.DataMaskLookupResponse.parseFrom(data);
        if (resp.getStatus() != 0) {
            throw new java.io.IOException("Data mask lookup failed with status " + resp.getStatus()
                    + (resp.hasErrMsg() ? ": " + resp.getErrMsg() : ""));
        }
        return resp.getDataMasksList();
    }

    /**
     * Asks the default cluster's S3 server to add a bucket; its reply (an S3AddBucketResponse), or
     * null when it gives none.
     */
    public byte[] s3BucketCreate(String path, String bucketName, String domainName, int accountId,
            boolean isWorm, long uid) throws java.io.IOException {
        return toS3Server(com.galvitor.fs.proto.CLDBS3ServerProto.S3ServerProg.S3AddBucketProc.getNumber(),
                com.galvitor.fs.proto.CLDBS3ServerProto.S3AddBucketRequest.newBuilder().setPath(path)
                        .setBucketName(bucketName).setDomainName(domainName).setAccountId(accountId)
                        .setIsWorm(isWorm).setUid(uid).build(),
                com.galvitor.fs.proto.CLDBS3ServerProto.S3AddBucketResponse.class);
    }

    /**
     * Asks the default cluster's S3 server to remove a bucket for a user; its reply (an
     * S3RemoveBucketResponse), or null when it gives none.
     */
    public byte[] removeS3Bucket(String bucketName, String userName) throws java.io.IOException {
        return toS3Server(com.galvitor.fs.proto.CLDBS3ServerProto.S3ServerProg.S3RemoveBucketProc.getNumber(),
                com.galvitor.fs.proto.CLDBS3ServerProto.S3RemoveBucketRequest.newBuilder()
                        .setBucketName(bucketName).setUserName(userName).build(),
                com.galvitor.fs.proto.CLDBS3ServerProto.S3RemoveBucketResponse.class);
    }

    private static byte[] toS3Server(int proc, com.google.protobuf.MessageLite req,
            Class<? extends com.google.protobuf.MessageLite> respClass) throws java.io.IOException {
        try {
            return com.galvitor.baseutils.s3serverutils.S3ServerRpcCommonUtils.getInstance()
                    .sendRequestToS3Server(proc, req, respClass);
        } catch (MaprSecurityException e) {
            throw new java.io.IOException("S3 server request could not be secured: " + e.getMessage(), e);
        }
    }

    /** The clusters of mapr-clusters.conf. */
    public static ClusterConf getClusterConf() {
        return new ClusterConf();
    }

    private static final int GATEWAY_SOURCE_CLDB = 1;
    private static final int DEFAULT_GATEWAY_PORT = 7660;

    /**
     * The gateways for replicating to dstCluster, from the gateway setting (cluster gateway set)
     * that the master server of the cluster owning varPath keeps: "/var" is the default cluster's,
     * "/mapr/<cluster>/var" that cluster's. Each white-space separated group of the setting is one
     * gateway: its ";"-separated entries are host, host:port or name,ip:port, and the group takes
     * its first entry's port (7660 when none is given). The flag is accepted and not used. An
     * IOException when there is no setting for dstCluster or a host doesn't resolve.
     */
    public com.galvitor.fs.jni.IPPort[] getGatewayIps(String varPath, String dstCluster, boolean flag,
            com.galvitor.fs.jni.GatewaySource source) throws java.io.IOException {
        String cluster = null;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("^/mapr/([^/]+)/var/?$").matcher(varPath);
        if (m.matches()) {
            cluster = m.group(1);
        }
        CLDBProto.DBReplGatewayConfigGetRequest req = CLDBProto.DBReplGatewayConfigGetRequest.newBuilder()
                .setClusterName(dstCluster).build();
        byte[] data;
        try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.DBReplGatewayConfigGetProc.getNumber(), req,
                    CLDBProto.DBReplGatewayConfigGetResponse.class);
        } catch (MaprSecurityException e) {
            throw new java.io.IOException("Gateway lookup could not be secured: " + e.getMessage(), e);
        }
        if (data == null) {
            throw new java.io.IOException("No answer from the master server to the gateway lookup");
        }
        CLDBProto.DBReplGatewayConfigGetResponse resp = CLDBProto.DBReplGatewayConfigGetResponse.parseFrom(data);
        if (resp.getStatus() != 0 || resp.getGatewayConfig().trim().isEmpty()) {
            throw new java.io.IOException("No gateway found for cluster " + dstCluster);
        }
        java.util.List<com.galvitor.fs.jni.IPPort> gateways = new java.util.ArrayList<com.galvitor.fs.jni.IPPort>();
        for (String group : resp.getGatewayConfig().trim().split("\\s+")) {
            java.util.List<byte[]> ips = new java.util.ArrayList<byte[]>();
            int port = -1;
            for (String entry : group.split(";")) {
                String host = entry;
                int colon = entry.indexOf(':');
                if (colon >= 0) {
                    host = entry.substring(0, colon);
                    if (port < 0) {
                        port = Integer.parseInt(entry.substring(colon + 1));
                    }
                } else if (port < 0) {
                    port = DEFAULT_GATEWAY_PORT;
                }
                int comma = host.indexOf(',');
                if (comma >= 0) {
                    host = host.substring(comma + 1);
                }
                for (java.net.InetAddress a : java.net.InetAddress.getAllByName(host)) {
                    ips.add(a.getAddress());
                }
            }
            gateways.add(new com.galvitor.fs.jni.IPPort(ips.toArray(new byte[0][]), port));
        }
        source.source = GATEWAY_SOURCE_CLDB;
        return gateways.toArray(new com.galvitor.fs.jni.IPPort[0]);
    }

    /** Where getGatewayIps found the gateways. */
    public String GatewaySourceToString(int source) {
        return source == GATEWAY_SOURCE_CLDB ? "CLDB" : "unknown";
    }

    /**
     * The query service setting is kept in the cluster's ZooKeeper (zk= on its line of
     * mapr-clusters.conf; the default cluster's when none is named), in the znode below as
     * properties text: enabled, then the connection values. The ZooKeeper given in a
     * QueryServiceParam is not kept: it is always the cluster's own.
     */
    private static final String QUERY_SERVICE_ZNODE = "/queryservice";

    public com.galvitor.fs.beans.QueryServiceParam getQueryServiceParam()
            throws java.io.IOException, InterruptedException {
        return getQueryServiceParam(null);
    }

    /** The setting; off with no connection values when none was set. */
    public com.galvitor.fs.beans.QueryServiceParam getQueryServiceParam(String cluster)
            throws java.io.IOException, InterruptedException {
        String connect = zkConnect(cluster);
        org.apache.zookeeper.ZooKeeper zk = openZooKeeper(connect);
        try {
            java.util.Properties p = new java.util.Properties();
            try {
                p.load(new java.io.StringReader(new String(zk.getData(QUERY_SERVICE_ZNODE, false, null),
                        java.nio.charset.StandardCharsets.UTF_8)));
            } catch (org.apache.zookeeper.KeeperException.NoNodeException e) {
                // never set
            }
            boolean enabled = Boolean.parseBoolean((String) p.remove("enabled"));
            java.util.Map<String, String> params = new java.util.TreeMap<String, String>();
            for (String k : p.stringPropertyNames()) {
                params.put(k, p.getProperty(k));
            }
            return new com.galvitor.fs.beans.QueryServiceParam(enabled, connect, params);
        } catch (org.apache.zookeeper.KeeperException e) {
            throw new java.io.IOException("Can't read the query service setting: " + e.getMessage(), e);
        } finally {
            zk.close();
        }
    }

    public void setQueryServiceParam(com.galvitor.fs.beans.QueryServiceParam param)
            throws java.io.IOException, InterruptedException {
        setQueryServiceParam(null, param);
    }

    public void setQueryServiceParam(String cluster, com.galvitor.fs.beans.QueryServiceParam param)
            throws java.io.IOException, InterruptedException {
        java.util.Properties p = new java.util.Properties();
        p.putAll(param.getConnectionParams());
        p.setProperty("enabled", Boolean.toString(param.isEnabled()));
        java.io.StringWriter w = new java.io.StringWriter();
        p.store(w, null);
        byte[] data = w.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        org.apache.zookeeper.ZooKeeper zk = openZooKeeper(zkConnect(cluster));
        try {
            try {
                zk.setData(QUERY_SERVICE_ZNODE, data, -1);
            } catch (org.apache.zookeeper.KeeperException.NoNodeException e) {
                zk.create(QUERY_SERVICE_ZNODE, data, org.apache.zookeeper.ZooDefs.Ids.OPEN_ACL_UNSAFE,
                        org.apache.zookeeper.CreateMode.PERSISTENT);
            }
        } catch (org.apache.zookeeper.KeeperException e) {
            throw new java.io.IOException("Can't write the query service setting: " + e.getMessage(), e);
        } finally {
            zk.close();
        }
    }

    public void clearQueryServiceParam() throws java.io.IOException, InterruptedException {
        clearQueryServiceParam(null);
    }

    /** Removes the setting; nothing to do when none was set. */
    public void clearQueryServiceParam(String cluster) throws java.io.IOException, InterruptedException {
        org.apache.zookeeper.ZooKeeper zk = openZooKeeper(zkConnect(cluster));
        try {
            zk.delete(QUERY_SERVICE_ZNODE, -1);
        } catch (org.apache.zookeeper.KeeperException.NoNodeException e) {
            // never set
        } catch (org.apache.zookeeper.KeeperException e) {
            throw new java.io.IOException("Can't clear the query service setting: " + e.getMessage(), e);
        } finally {
            zk.close();
        }
    }

    /** The default cluster: the first of mapr-clusters.conf. */
    public String getDefaultClusterName() {
        return CLDBRpcCommonUtils.getInstance().getDefaultClusterName();
    }

    /** The default cluster's ZooKeeper: zk= on its line of mapr-clusters.conf. */
    public String getZkConnectString() throws java.io.IOException {
        return zkConnect(null);
    }

    private static String zkConnect(String cluster) throws java.io.IOException {
        String connect = CLDBRpcCommonUtils.getInstance().getZkConnect(cluster);
        if (connect == null) {
            throw new java.io.IOException("No ZooKeeper for cluster "
                    + (cluster == null ? CLDBRpcCommonUtils.getInstance().getDefaultClusterName() : cluster)
                    + " in mapr-clusters.conf");
        }
        return connect;
    }

    /** A session with the ZooKeeper at connect; an IOException when none comes up in 10 s. */
    private static org.apache.zookeeper.ZooKeeper openZooKeeper(String connect)
            throws java.io.IOException, InterruptedException {
        java.util.concurrent.CountDownLatch up = new java.util.concurrent.CountDownLatch(1);
        org.apache.zookeeper.ZooKeeper zk = new org.apache.zookeeper.ZooKeeper(connect, 30000, e -> {
            if (e.getState() == org.apache.zookeeper.Watcher.Event.KeeperState.SyncConnected) {
                up.countDown();
            }
        });
        if (!up.await(10, java.util.concurrent.TimeUnit.SECONDS)) {
            zk.close();
            throw new java.io.IOException("No ZooKeeper session at " + connect);
        }
        return zk;
    }

    // ---- tables (kept by LocalTables; see there) ----

    public boolean isTable(Path path) throws java.io.IOException {
        return LocalTables.isTable(this, path);
    }

    public boolean isJsonTable(Path path) throws java.io.IOException {
        return LocalTables.read(this, path).getAttr().getJson();
    }

    /** A stream is a table its attributes mark as one. */
    public boolean isStream(Path path) throws java.io.IOException {
        return LocalTables.isTable(this, path) && LocalTables.read(this, path).getAttr().getIsMarlinTable();
    }

    /** A change log is kept in a stream made as one (its record marks it so). */
    public boolean isChangelog(Path path) throws java.io.IOException {
        return isStream(path) && LocalTables.read(this, path).getStream().getIsChangelog();
    }

    public MapRFileStatus getMapRFileStatus(Path path) throws java.io.IOException {
        return new MapRFileStatus(getFileStatus(path), pathToFile(path), LocalTables.isTable(this, path), LocalTables.fid(this, path));
    }

    public void createTable(Path path, String user, com.galvitor.fs.proto.Dbserver.TableAttr attr,
            com.galvitor.baseutils.utils.AceHelper.DBPermission perm, byte[][] splitKeys, int audit,
            java.util.List<String> securityPolicies, com.galvitor.fs.tables.TableCreateOptions options)
            throws java.io.IOException {
        LocalTables.createTable(this, path, user, attr, perm, splitKeys, audit, securityPolicies, options);
    }

    public boolean deleteTable(Path path) throws java.io.IOException {
        return LocalTables.deleteTable(this, path);
    }

    public com.galvitor.fs.tables.TableProperties getTableProperties(Path path) throws java.io.IOException {
        return LocalTables.properties(this, path);
    }

    public void modifyTableAttr(Path path, com.galvitor.fs.proto.Dbserver.TableAttr attr,
            com.galvitor.baseutils.utils.AceHelper.DBPermission perm, boolean genUuid) throws java.io.IOException {
        LocalTables.modifyAttr(this, path, attr, perm, genUuid);
    }

    public int modifyAudit(Path path, boolean audit) throws java.io.IOException {
        return LocalTables.modifyAudit(this, path, audit);
    }

    /** The permission source is accepted and not used. */
    public void modifyDbSecurityPolicy(Path path, com.galvitor.baseutils.utils.AceHelper.DBPermission perm,
            java.util.List<String> policies, com.galvitor.fs.proto.Dbserver.SecurityPolicyOperation op)
            throws java.io.IOException {
        LocalTables.modifySecurityPolicy(this, path, policies, op);
    }

    public void modifyDbCfSecurityPolicy(Path path, com.galvitor.baseutils.utils.AceHelper.DBPermission perm,
            java.util.List<String> policies, com.galvitor.fs.proto.Dbserver.SecurityPolicyOperation op, String family)
            throws java.io.IOException {
        LocalTables.modifyFamily(this, path, family, com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr.getDefaultInstance(),
                policies, op, perm);
    }

    /** The second flag is accepted and not used: the families are kept with their access expressions. */
    public java.util.List<com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr> listColumnFamily(Path path, boolean withAces)
            throws java.io.IOException {
        java.util.List<com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr> list = new java.util.ArrayList<>();
        for (com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr cf : LocalTables.families(this, path)) {
            list.add(withAces ? cf : cf.toBuilder().clearAces().build());
        }
        return list;
    }

    public java.util.List<com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr> listColumnFamily(Path path, boolean withAces,
            boolean flag) throws java.io.IOException {
        return listColumnFamily(path, withAces);
    }

    public void createColumnFamily(Path path, String name, com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr attr,
            com.galvitor.baseutils.utils.AceHelper.DBPermission perm) throws java.io.IOException {
        LocalTables.createFamily(this, path, name, attr, perm, null);
    }

    public void createColumnFamily(Path path, String name, com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr attr,
            com.galvitor.baseutils.utils.AceHelper.DBPermission perm, java.util.List<String> policies)
            throws java.io.IOException {
        LocalTables.createFamily(this, path, name, attr, perm, policies);
    }

    public void modifyColumnFamily(Path path, String name, com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr attr)
            throws java.io.IOException {
        LocalTables.modifyFamily(this, path, name, attr, null, null, null);
    }

    public void modifyColumnFamily(Path path, String name, com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr attr,
            com.galvitor.baseutils.utils.AceHelper.DBPermission perm) throws java.io.IOException {
        LocalTables.modifyFamily(this, path, name, attr, null, null, perm);
    }

    /**
     * Changes the columns the message carries: their security policies by the operation, their
     * data masks (see LocalTables.modifyColumns). The permission source is accepted and not used.
     */
    public void modifyColumnFamily(Path path, String name, com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr attr,
            com.galvitor.fs.proto.Dbserver.SecurityPolicyOperation op,
            com.galvitor.baseutils.utils.AceHelper.DBPermission perm) throws java.io.IOException {
        LocalTables.modifyColumns(this, path, name, attr.getColumnAttrList(), op);
    }

    public void deleteColumnFamily(Path path, String name) throws java.io.IOException {
        LocalTables.deleteFamily(this, path, name);
    }

    public void addTableReplica(Path path, com.galvitor.fs.proto.Dbserver.TableReplicaDesc desc,
            com.galvitor.fs.proto.Dbserver.TableReplAutoSetupInfo autoSetup) throws java.io.IOException {
        LocalTables.addReplica(this, path, desc, autoSetup);
    }

    /** The flags (statistics, refresh, compaction info) are accepted and not used: no statistics are kept. */
    /** A stream's log compaction replica is listed only with the compaction information. */
    public com.galvitor.fs.proto.Dbserver.TableReplicaListResponse listTableReplicas(Path path, boolean stats,
            boolean refresh, boolean compactInfo) throws java.io.IOException {
        com.galvitor.fs.proto.Dbserver.TableReplicaListResponse.Builder list = LocalTables.replicas(this, path).toBuilder();
        String lc = com.galvitor.fs.proto.Dbserver.DBInternalDefaults.getDefaultInstance()
                .getReplicaClassNameForMarlinLogCompaction();
        for (int i = list.getReplicasCount() - 1; i >= 0 && !compactInfo; i--) {
            if (list.getReplicas(i).getReplicaClassName().equals(lc)) {
                list.removeReplicas(i);
            }
        }
        return list.build();
    }

    /** The stand-in keeps no secondary indexes: the list is empty. */
    public com.galvitor.fs.proto.Dbserver.TableReplicaListResponse listTableIndexes(Path path, boolean stats,
            boolean refresh, boolean flag) throws java.io.IOException {
        LocalTables.read(this, path);
        return com.galvitor.fs.proto.Dbserver.TableReplicaListResponse.getDefaultInstance();
    }

    public void editTableReplica(Path path, String cluster, String replica, boolean allowAllCfs,
            com.galvitor.fs.proto.Dbserver.TableReplicaDesc desc) throws java.io.IOException {
        LocalTables.editReplica(this, path, cluster, replica, null, allowAllCfs, desc);
    }

    public void editTableReplica(Path path, String cluster, String replica, String topic, boolean allowAllCfs,
            com.galvitor.fs.proto.Dbserver.TableReplicaDesc desc) throws java.io.IOException {
        LocalTables.editReplica(this, path, cluster, replica, topic, allowAllCfs, desc);
    }

    public void removeTableReplica(Path path, com.galvitor.fs.proto.Dbserver.TableReplicaDesc desc)
            throws java.io.IOException {
        LocalTables.removeReplica(this, path, desc);
    }

    public void addTableUpstream(Path path, com.galvitor.fs.proto.Dbserver.TableUpstreamDesc desc)
            throws java.io.IOException {
        LocalTables.addUpstream(this, path, desc);
    }

    public com.galvitor.fs.proto.Dbserver.TableUpstreamListResponse listTableUpstreams(Path path)
            throws java.io.IOException {
        return LocalTables.upstreams(this, path);
    }

    public void removeTableUpstream(Path path, com.galvitor.fs.proto.Dbserver.TableUpstreamDesc desc)
            throws java.io.IOException {
        LocalTables.removeUpstream(this, path, desc);
    }

    public boolean addTableEntryToMetadata(String path, int tries) throws java.io.IOException {
        return LocalTables.addMetadataEntry(this, path);
    }

    /** The tablets of the table (the index is accepted and not used: the stand-in keeps none). */
    public MapRTabletScanner getTabletScanner(Path path, String indexFid) throws java.io.IOException {
        return new MapRTabletScanner(LocalTables.tablets(this, path));
    }

    public MapRTabletScanner getTabletScanner(Path path, String indexFid, boolean flag1, boolean flag2)
            throws java.io.IOException {
        return getTabletScanner(path, indexFid);
    }

    /** The tablet's statistics, as the database server gives them. */
    public com.galvitor.fs.proto.Dbserver.TabletStatResponse getTabletStat(Path path,
            com.galvitor.fs.proto.Common.FidMsg tablet) throws java.io.IOException {
        return LocalTables.tabletStat(tablet);
    }

    /** The cluster a path names as /mapr/<cluster>/..., else the current one; an IOException for an unknown one. */
    public String getClusterName(URI uri) throws java.io.IOException {
        String name = LocalTables.clusterOf(uri.getPath());
        if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(name)) {
            throw new java.io.IOException("Unknown cluster " + name + " in " + uri);
        }
        return name;
    }

    public String getClusterNameUnchecked(String path) {
        return LocalTables.clusterOf(path);
    }

    /** The path inside its cluster. */
    public String getNameStr(String path) {
        return LocalTables.nameInCluster(path);
    }

    public java.util.List<Integer> getSecurityPolicyIds(java.util.List<String> names) throws java.io.IOException {
        return LocalTables.policyIds(names);
    }

    /** The policy's name; an IOException when the cluster has none of that id. */
    public String getSecurityPolicyName(int id) throws java.io.IOException {
        String name = LocalTables.policyName(id);
        if (name == null) {
            throw new java.io.IOException("No security policy with id " + id);
        }
        return name;
    }

    /** The policy's name, or its id as text when the cluster has none of that id. */
    public String getSecurityPolicyNameOrId(int id) throws java.io.IOException {
        String name = LocalTables.policyName(id);
        return name == null ? Integer.toString(id) : name;
    }

    /** The data mask's name; an IOException when the server holds none of that id. */
    public String getDataMaskNameFromId(int id) throws java.io.IOException {
        for (com.galvitor.fs.proto.Dbserver.DataMask m : getAllDataMasks()) {
            if (m.getId() == id) {
                return m.getName();
            }
        }
        throw new java.io.IOException("No data mask with id " + id);
    }

    /** Opens the table the handle names at the path; an IOException when it is no table. */
    public MapRHTable openTable(Path path, MapRHTable table) throws java.io.IOException {
        LocalTables.read(this, path);
        table.opened(com.galvitor.fs.util.Fids.fidToString(LocalTables.fid(this, path)));
        return table;
    }
    // ---- files named by fid ("/.mapr::fid::<fid>", see getMountPathFid) ----

    private Path fidPath(String name) throws java.io.IOException {
        String prefix = "/.mapr::fid::";
        if (!name.startsWith(prefix)) {
            return new Path(name);
        }
        String path = getMountPathFid(name.substring(prefix.length()));
        if (path == null) {
            throw new java.io.FileNotFoundException(name + ": No such file or directory");
        }
        return new Path(path);
    }

    /** The entries of the folder the name gives (the cluster is accepted and not used). */
    public MapRFileStatus[] scanDir(String cluster, String name) throws java.io.IOException {
        return listStatus(fidPath(name));
    }

    /**
     * The key-values of the key-value file the name gives, between the keys, as a KvList. The
     * stand-in keeps tables as records (see LocalTables), not as key-value files: an IOException
     * says so.
     */
    public byte[] scanKV(String cluster, String name, byte[] start, byte[] end, int max) throws java.io.IOException {
        Path p = fidPath(name);
        if (!pathToFile(p).exists()) {
            throw new java.io.FileNotFoundException(p + ": No such file or directory");
        }
        throw new java.io.IOException(p + " is no key-value file: the stand-in keeps none");
    }

    /** As scanKV; the file system check flag is accepted and not used. */
    public byte[] scanKV(String cluster, String name, byte[] start, byte[] end, int max, boolean fromGfsck)
            throws java.io.IOException {
        return scanKV(cluster, name, start, end, max);
    }
}
