// Stand-in for the cluster client library's file system helper, written for this project: hands
// out the file system stand-in.
package com.galvitor.util;

import com.galvitor.fs.MapRFileSystem;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;

public class MapRFSUtil {

    /** The file system stand-in; null when it can't be set up. */
    public static MapRFileSystem getMapRFileSystem() {
        MapRFileSystem fs = new MapRFileSystem(null);
        try {
            fs.initialize(fs.getUri(), new Configuration());
        } catch (IOException e) {
            return null;
        }
        return fs;
    }

    /** Whether the path exists in the file system stand-in; false when it can't be asked. */
    public static boolean pathExists(String path) {
        MapRFileSystem fs = getMapRFileSystem();
        try {
            return fs != null && fs.exists(new org.apache.hadoop.fs.Path(path));
        } catch (IOException e) {
            return false;
        }
    }
}
