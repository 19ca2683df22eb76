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
}
