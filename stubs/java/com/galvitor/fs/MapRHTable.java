// Stand-in for the cluster client library's binary table handle, written for this project.
package com.galvitor.fs;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class MapRHTable {
    private Path path;
    private String fid;

    /** Names the table; the configuration is accepted and not used. */
    public void init(Configuration conf, Path path) {
        this.path = path;
    }

    Path path() {
        return path;
    }

    void opened(String fid) {
        this.fid = fid;
    }

    /** The opened table's fid, as container.inode.uniquifier. */
    public String attrs() {
        return fid;
    }
}
