// Stand-in for the cluster's central YARN log lookup, which stock Hadoop lacks, written for this
// project. Each node keeps an application's container logs in the cluster file system under
// /var/centrallogs/hosts/<host>/<application id>.
package org.apache.hadoop.yarn.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.conf.DefaultYarnConfiguration;

public class TaskLogUtil {

    /** The folder that holds a folder per node. */
    public static final Path HOSTS_DIR = new Path("/var/centrallogs/hosts");

    /** Finds the log folders of an application in the cluster file system. */
    public static class DFSLoggingHandler {

        /** The application's log folder on each node that has one; null where none has. */
        public Path[] getLogDir(ApplicationId appId) throws IOException {
            FileSystem fs = FileSystem.get(DefaultYarnConfiguration.get());
            if (!fs.exists(HOSTS_DIR)) {
                return null;
            }
            List<Path> dirs = new ArrayList<Path>();
            for (FileStatus host : fs.listStatus(HOSTS_DIR)) {
                Path dir = new Path(host.getPath(), appId.toString());
                if (fs.exists(dir)) {
                    dirs.add(Path.getPathWithoutSchemeAndAuthority(dir));
                }
            }
            return dirs.isEmpty() ? null : dirs.toArray(new Path[0]);
        }
    }

    public static DFSLoggingHandler getDFSLoggingHandler() {
        return new DFSLoggingHandler();
    }
}
