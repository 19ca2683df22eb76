// Stand-in for the cluster client library's file system helper, written for this project: hands
// out the file system stand-in.
package com.galvitor.util;

import com.galvitor.fs.MapRFileSystem;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;

public class MapRFSUtil {

    public static MapRFileSystem getMapRFileSystem() throws IOException {
        MapRFileSystem fs = new MapRFileSystem(null);
        fs.initialize(fs.getUri(), new Configuration());
        return fs;
    }
}
