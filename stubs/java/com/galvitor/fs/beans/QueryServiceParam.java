// Stand-in for the file system client's query service setting, written for this project: whether
// the query service is on, the ZooKeeper it is reached through and its connection values.
package com.galvitor.fs.beans;

import java.util.Map;

public class QueryServiceParam {
    private final boolean enabled;
    private final String zookeeperConnect;
    private final Map<String, String> connectionParams;

    public QueryServiceParam(boolean enabled, String zookeeperConnect, Map<String, String> connectionParams) {
        this.enabled = enabled;
        this.zookeeperConnect = zookeeperConnect;
        this.connectionParams = connectionParams;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getZookeeperConnect() {
        return zookeeperConnect;
    }

    public Map<String, String> getConnectionParams() {
        return connectionParams;
    }
}
