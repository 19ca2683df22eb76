// Stand-in for the cluster client library's dial-home metrics helper, written for this project:
// a day's metrics file lies in the cluster file system at /var/mapr/dialhome/metrics/<yyyy-MM-dd>,
// the day (UTC) of the given time.
package com.galvitor.fs.cldb.dialhome.metrics;

import java.time.Instant;
import java.time.ZoneOffset;

public class MetricsUtil {

    public static String getMetricsFilePath(long timeOfDay) {
        return "/var/mapr/dialhome/metrics/" + Instant.ofEpochMilli(timeOfDay).atZone(ZoneOffset.UTC).toLocalDate();
    }
}
