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

    @Override
    protected Path getInitialWorkingDirectory() {
        return new Path(NAME.toString());
    }

    /** Every file operation of the local file system reaches its file through here. */
    @Override
    public File pathToFile(Path path) {
        return new File(root, super.pathToFile(path).getPath());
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
        return s;
    }

    /** Each status names its path in the cluster's terms, as getFileStatus does. */
    @Override
    public org.apache.hadoop.fs.FileStatus[] listStatus(Path f) throws java.io.IOException {
        org.apache.hadoop.fs.FileStatus[] all = super.listStatus(f);
        boolean dir = pathToFile(f).isDirectory();
        for (org.apache.hadoop.fs.FileStatus s : all) {
            s.setPath(makeQualified(dir ? new Path(f, s.getPath().getName()) : f));
        }
        return all;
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
        java.util.List<com.galvitor.fs.proto.Dbserver.DataMask> found =
                dataMasks(com.galvitor.fs.proto.Dbserver.DataMaskLookupRequest.newBuilder().setName(name).build());
        if (found.isEmpty()) {
            throw new java.io.IOException("No data mask named " + name);
        }
        return found.get(0);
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
}
