// Stand-in for the cluster file system client's file status, written for this project: Hadoop's
// status of the local file, with its fid (device, inode, 0) and whether it is a table.
package com.galvitor.fs;

import org.apache.hadoop.fs.FileStatus;

public class MapRFileStatus extends FileStatus {
    private final boolean table;
    private final com.galvitor.fs.proto.Common.FidMsg fid;

    /** The status of the local file, named by the path the status names. */
    public MapRFileStatus(FileStatus s, java.io.File local, boolean table, com.galvitor.fs.proto.Common.FidMsg fid)
            throws java.io.IOException {
        super(s.getLen(), s.isDirectory(), s.getReplication(), s.getBlockSize(), s.getModificationTime(),
                s.getAccessTime(), permission(local), owner(local).owner().getName(), owner(local).group().getName(),
                s.getPath());
        this.table = table;
        this.fid = fid;
    }

    private static java.nio.file.attribute.PosixFileAttributes owner(java.io.File local) throws java.io.IOException {
        return java.nio.file.Files.readAttributes(local.toPath(), java.nio.file.attribute.PosixFileAttributes.class,
                java.nio.file.LinkOption.NOFOLLOW_LINKS);
    }

    private static org.apache.hadoop.fs.permission.FsPermission permission(java.io.File local) throws java.io.IOException {
        int mode = 0;
        for (java.nio.file.attribute.PosixFilePermission p : owner(local).permissions()) {
            mode |= 1 << (8 - p.ordinal());
        }
        return new org.apache.hadoop.fs.permission.FsPermission((short) mode);
    }

    public boolean isTable() {
        return table;
    }

    public int getCid() {
        return fid.getCid();
    }

    public int getCinum() {
        return fid.getCinum();
    }

    public int getUniq() {
        return fid.getUniq();
    }
}
