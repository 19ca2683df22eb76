// Stand-in for the file system client's view of the cluster list, written for this project: the
// clusters of <install dir>/conf/mapr-clusters.conf as CLDBRpcCommonUtils reads them.
package com.galvitor.fs;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;

import java.util.List;
import java.util.Map;

public class ClusterConf {

    /** The cluster's name and servers; null when the file has no such cluster. */
    public Map.Entry<String, List<CLDBRpcCommonUtils.IpPort>> getClusterEntryByName(String name) {
        for (Map.Entry<String, List<CLDBRpcCommonUtils.IpPort>> e
                : CLDBRpcCommonUtils.getInstance().getClusterMap().entrySet()) {
            if (e.getKey().equals(name)) {
                return e;
            }
        }
        return null;
    }
}
