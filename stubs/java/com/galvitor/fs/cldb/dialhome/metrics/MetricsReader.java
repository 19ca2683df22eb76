// Stand-in for the cluster client library's dial-home metrics reader, written for this project:
// a metrics file in the cluster file system (the file system stand-in) holds one DayMetrics
// message.
package com.galvitor.fs.cldb.dialhome.metrics;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto;
import com.galvitor.util.MapRFSUtil;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.fs.Path;

public class MetricsReader {

    /** The day's metrics read from the file, or null when it can't be read. */
    public static MetricsProto.DayMetrics.Builder readDayMetricsFromFile(String path) {
        MapRFileSystem fs = MapRFSUtil.getMapRFileSystem();
        if (fs == null) {
            return null;
        }
        try (InputStream in = fs.open(new Path(path))) {
            return MetricsProto.DayMetrics.newBuilder().mergeFrom(in);
        } catch (IOException e) {
            return null;
        }
    }
}
