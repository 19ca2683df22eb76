// Stand-in for the cluster's helper that lists YARN container log folders in the cluster file
// system, which stock Hadoop lacks, written for this project.
package org.apache.hadoop.yarn.webapp.log;

import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.yarn.conf.DefaultYarnConfiguration;

public class DFSContainerLogsUtils {

    /** What the folder holds (the containers' log folders), as paths of the cluster file system. */
    public static Path[] getFilesInDir(Path dir) throws IOException {
        FileSystem fs = FileSystem.get(DefaultYarnConfiguration.get());
        FileStatus[] entries = fs.listStatus(dir);
        Path[] paths = new Path[entries.length];
        for (int i = 0; i < entries.length; i++) {
            paths[i] = Path.getPathWithoutSchemeAndAuthority(entries[i].getPath());
        }
        return paths;
    }
}
