/*
 * Supplies ZooKeeper clients for the cluster, using the zookeeper.servers value read from
 * /opt/mapr/conf/warden.conf.
 */
package com.galvitor.cli.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.ZooKeeper;

public class ClusterServicesUtils {
    public static final Log LOG = LogFactory.getLog(NodesCommonUtils.class);
    public static final String MAPR_HOME = "/opt/mapr/conf/";
    public static final String WARDEN_CONF_NAME = "warden.conf";
    public static final String WARDEN_CONF = MAPR_HOME + WARDEN_CONF_NAME;

    public static final String ZK_STRING_KEY = "zookeeper.servers";

    /**
     * Read once during class initialization. LOG is declared above it, so LOG is already set if a
     * read error is logged. A missing or unreadable file, or an absent key, leaves this null for
     * the life of the class.
     */
    private static String zkConnectString = getZkConnectString();

    private static ClusterServicesUtils s_instance = new ClusterServicesUtils();

    private ClusterServicesUtils() {
    }

    public static ClusterServicesUtils getInstance() {
        return s_instance;
    }

    /**
     * Try-with-resources closes the file on both the success and the error path.
     */
    private static String getZkConnectString() {
        Properties properties = new Properties();
        String zKString = null;
        try (FileInputStream configFile = new FileInputStream(WARDEN_CONF)) {
            properties.load(configFile);
            zKString = properties.getProperty(ZK_STRING_KEY);
        } catch (IOException e) {
            e.printStackTrace();
            LOG.error("ClusterSercvicesUtil : " + e.getLocalizedMessage());
        }
        return zKString;
    }

    /**
     * Each call passes the cached connect string to NodesCommonUtils.connect; the file is not read
     * again.
     */
    public ZooKeeper getZKClient() {
        return NodesCommonUtils.connect(zkConnectString);
    }

}
