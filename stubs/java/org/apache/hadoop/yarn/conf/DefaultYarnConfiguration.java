// Stand-in for the cluster's default YARN configuration, which stock Hadoop lacks, written for this
// project: YARN's own configuration (yarn-site.xml on the class path names the resource manager)
// with the cluster's file system, the stand-in MapRFileSystem, as the default one.
package org.apache.hadoop.yarn.conf;

import org.apache.hadoop.conf.Configuration;

public class DefaultYarnConfiguration {

    /** A new configuration each time; its file system is not cached, as the install folder may change. */
    public static Configuration get() {
        YarnConfiguration conf = new YarnConfiguration();
        conf.set("fs.defaultFS", "maprfs:///");
        conf.set("fs.maprfs.impl", "com.galvitor.fs.MapRFileSystem");
        conf.setBoolean("fs.maprfs.impl.disable.cache", true);
        return conf;
    }
}
