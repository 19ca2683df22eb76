// Stand-in for the cluster client library's table metadata entry, written for this project.
package com.galvitor.fs.tables;

public class MetadataEntry {
    private final String path;
    private final String fid;
    private final boolean committed;

    public MetadataEntry(String path, String fid, boolean committed) {
        this.path = path;
        this.fid = fid;
        this.committed = committed;
    }

    public String getPath() {
        return path;
    }

    public String getFid() {
        return fid;
    }

    public boolean isCommitted() {
        return committed;
    }
}
