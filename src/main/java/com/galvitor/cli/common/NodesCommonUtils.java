/*
 * Gathers cluster node and service information for CLI commands, mostly from ZooKeeper through
 * cached ZKDataRetrieval holders, and also runs the "node list" command, resolves host names and
 * IPs, and looks up file servers over a CLDB RPC. Each lookup keyed by a connect string follows
 * the same path: it reads the static zkMap, calls connect on a miss, reads the map again, and
 * returns an empty or null result if there is still no holder. connect is synchronized and creates
 * one holder per connect string, pointing it at the ResourceManager election znode when YARN HA is
 * on. Most service lookups rename kvstore to fileserver, or merge kvstore data into fileserver
 * results. The deprecated overloads take a raw ZooKeeper handle and walk the /servers, /services
 * or /services_config trees themselves.
 */
package com.galvitor.cli.common;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.cliframework.base.CLICommandFactory;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MaprSecurityException;
import com.galvitor.util.zookeeper.ZKDataRetrieval;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.thirdparty.protobuf.InvalidProtocolBufferException;
import org.apache.hadoop.yarn.conf.HAUtil;
import org.apache.hadoop.yarn.conf.YarnConfiguration;
import org.apache.hadoop.yarn.proto.YarnServerResourceManagerServiceProtos;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * *****************************************************************************
 * Description: Node and Service Command Utilities
 * *****************************************************************************
 */
public class NodesCommonUtils {

    // ZK connect string
    public static final String ZK_CONNECTSTRING = "zkconnect";
    public static final int TIMEOUT_SERVER = 30000;

    public static final String CLDB_SERVICE_MASTER_PATH = "/services/cldb/master";
    /**
     * Each child znode of this path stores one server entry as its data; only the deprecated
     * findNodeIps(ZooKeeper) reads it.
     */
    public static final String SERVER_PATH = "/servers";
    /**
     * Children of this path are service names, and their children are node names plus a "master"
     * entry, which the deprecated running-services walk skips.
     */
    public static final String SERVICES_PATH = "/services";
    /**
     * Children of this path are configured service names, and their children are node names;
     * unlike /services, no "master" entry is filtered out.
     */
    public static final String CONF_SERVICES_PATH = "/services_config";
    public static final String[] localAddresses = {"::1", "0:0:0:0:0:0:0:1", "127."};

    //Port number needs to be from 1 to 65535
    static final int PORT_MIN_VAL = 1;
    /**
     * Both bounds are inclusive, so 1 and 65535 are valid ports while 0 and 65536 are not.
     */
    static final int PORT_MAX_VAL = 65535;

    /*########################################
     * Singleton Instance
     ######################################*/
    private static NodesCommonUtils s_instance = new NodesCommonUtils();

    /*########################################
     * Private default constructor
     ######################################*
     */
    private NodesCommonUtils() {
    }

    /**
     * * Singleton getInstance method
     *
     * @return NodesCommonUtils instance
     */
    public static NodesCommonUtils getInstance() {
        // The instance is needed only for findNodeIps(ZooKeeper), which is the one non-static
        // method here; every other member is called statically.
        return s_instance;
    }

    /**
     * Caches one ZKDataRetrieval holder per exact connect string, so two spellings of the same
     * ensemble get separate holders. It is a ConcurrentHashMap, so a null connect string throws
     * NullPointerException on get instead of missing the cache.
     */
    private static Map<String, ZKDataRetrieval> zkMap = new ConcurrentHashMap<String, ZKDataRetrieval>();

    private static CLDBRpcCommonUtils.IpAddr[] nodeIpAddr = new CLDBRpcCommonUtils.IpAddr[0];

    // Logger
    public static final Log LOG = LogFactory.getLog(NodesCommonUtils.class);

    /**
     * Resolves the command through CLICommandFactory and runs it, logging and then rethrowing any
     * CLIProcessingException so callers still see the failure.
     */
    public static CommandOutput executeNodeListCommand(String[] args) throws CLIProcessingException {
        ProcessedInput input = new ProcessedInput(args);
        CLIInterface commandIFace = null;
        try {
            commandIFace = CLICommandFactory.getInstance().getCLI(input);
        } catch (CLIProcessingException e) {
            LOG.error("Exception during search for command Interface", e);
            // Throwing exception again
            throw e;
        }

        // The factory can return null instead of throwing; that case is turned into an exception
        // so callers never receive a null output.
        if (commandIFace == null) {
            LOG.error("Could not find Interface for a command: " + input.getCommandName());
            throw new CLIProcessingException("Could not find Interface for a command: "
                    + input.getCommandName());
        }
        try {
            return commandIFace.executeCommand();
        } catch (CLIProcessingException e) {
            LOG.error("Exception during command execution", e);
            throw e;
        }
    }

    /**
     * Returns a boxed Boolean; for example 8080 gives true, and 0 or 70000 gives false.
     */
    public static Boolean isValidPort(int port) {
        return (PORT_MIN_VAL <= port && port <= PORT_MAX_VAL);
    }

    /**
     * Builds the args array for executeNodeListCommand, asking only for host name and IP columns,
     * so each output record has just those two children.
     */
    public static String[] prepareParamsForNodeListCommand(
            final String filter, final String zkConnectString) {
        // Builds: node list [-zkconnect <zkConnectString>] -columns hn,ip -filter <filter>

        final List<String> sb = new ArrayList<String>();
        sb.add("node");
        sb.add("list");

        // With a null connect string the -zkconnect option is left out entirely, so the command
        // falls back to its own connection settings.
        if (zkConnectString != null) {
            sb.add("-zkconnect");
            sb.add(zkConnectString);
        }

        sb.add("-columns");
        sb.add("hn,ip");
        sb.add("-filter");
        sb.add(filter);

        return sb.toArray(new String[0]);
    }

    public static List<String> findNodeIps(final String zkConnectString) {
        // An empty cluster name is passed on to connect and is used only if this call creates a
        // new holder.
        return findNodeIps(zkConnectString, "");
    }

    public static List<String> findNodeIps(final String zkConnectString,
                                           final String clusterName) {
        // A cached holder is reused no matter which cluster name it was first created with.
        ZKDataRetrieval currentZK = zkMap.get(zkConnectString);
        if (currentZK == null) {
            connect(zkConnectString, clusterName);
        }
        // The map is read again because connect returns the ZooKeeper handle, not the holder it
        // stored.
        currentZK = zkMap.get(zkConnectString);
        if (currentZK == null) {
            LOG.warn("Unable to get ZK based on: " + zkConnectString);
            return new ArrayList<String>();
        }
        // Returns whatever server list the holder already keeps; no filtering or DNS resolution
        // happens here.
        return currentZK.getServersInfo();
    }

    @Deprecated
    public List<String> findNodeIps(final ZooKeeper s_zk) {
        List<String> nodes = new ArrayList<String>();

        try {
            List<String> znodes = s_zk.getChildren(SERVER_PATH, false);

            for (String znode : znodes) {
                byte[] znodeData = s_zk.getData(SERVER_PATH + "/" + znode, false, null);
                // The bytes are decoded with the platform default charset.
                String znodeName = new String(znodeData);
                nodes.add(znodeName);
            }

            return nodes;
        } catch (KeeperException e) {
            LOG.error("Cannot get children of " + SERVER_PATH + " with error: " + e.getLocalizedMessage());
        } catch (InterruptedException e) {
            LOG.error("Cannot get children of " + SERVER_PATH + " with error: " + e.getLocalizedMessage());
        }
        return null;
    }

    public static List<String> findFilteredNodeIps(final String filter,
                                                   final String zkConnectString)
            throws CLIProcessingException {
        List<String> nodeHostNames = new ArrayList<String>();

        // Turns the shell-style wildcard into a regex wildcard, e.g. "node*" becomes "node.*"; a
        // filter that already holds ".*" becomes "..*".
        String realFilter = filter.replace("*", ".*");

        String[] args = prepareParamsForNodeListCommand(realFilter,
                zkConnectString);
        CommandOutput coNodeList = executeNodeListCommand(args);

        // For each output record, only the first child with a non-null value is kept, so a record
        // adds at most one name and a record with all null values adds nothing. The value is cast
        // to String, so a non-String value throws ClassCastException.
        List<CommandOutput.OutputHierarchy.OutputNode> outNodes = coNodeList.getOutput().getOutputNodes();
        for (CommandOutput.OutputHierarchy.OutputNode outNode : outNodes) {
            List<CommandOutput.OutputHierarchy.OutputNode> children = outNode.getChildren();
            for (CommandOutput.OutputHierarchy.OutputNode childNode : children) {
                if (childNode.getValue() != null) {
                    nodeHostNames.add((String) childNode.getValue());
                    break;
                }
            }
        }
        return nodeHostNames;
    }

    /**
     * Resolves each host to all of its addresses. Invalid addresses are logged and dropped,
     * link-local and loopback addresses are skipped, and a host that cannot be resolved is logged
     * while the loop goes on, so one bad name never fails the whole list.
     */
    public static List<CLDBRpcCommonUtils.IpAddr> convertHostToIpAddrList(
            List<String> nodeHostNames) {
        List<CLDBRpcCommonUtils.IpAddr> nodeNames = new ArrayList<CLDBRpcCommonUtils.IpAddr>();
        for (String host : nodeHostNames) {
            InetAddress[] ias;
            try {
                ias = InetAddress.getAllByName(host);
                for (InetAddress iaAddress : ias) {
                    CLDBRpcCommonUtils.IpAddr ipAddr = new CLDBRpcCommonUtils.IpAddr(iaAddress);
                    if (ipAddr.isValid()) {
                        // Skip link-local and loopback addresses
                        if (ipAddr.isLinkLocal() || ipAddr.isLoopBack()) {
                            LOG.debug("Skipping link-local or loopback address " + ipAddr.toString() + " resolution for " + host);
                        } else {
                            nodeNames.add(ipAddr);
                        }
                    } else {
                        LOG.error(ipAddr.toString() + " is invalid Ip Address");
                    }
                }
            } catch (UnknownHostException e) {
                LOG.error("Can not find IP for host: " + host, e);
            }
        }
        return nodeNames;
    }


    /**
     * Like convertHostToIpAddrList, but keeps every resolved address, loopback included, as its
     * textual form from getHostAddress; unresolvable hosts are logged and skipped.
     */
    public static List<String> convertHostToIpIncludingLocal(
            List<String> nodeHostNames) {
        List<String> nodeNames = new ArrayList<String>();
        for (String host : nodeHostNames) {
            InetAddress[] ias;
            try {
                ias = InetAddress.getAllByName(host);
                if (ias != null) {
                    for (InetAddress ia : ias) {
                        String ip = ia.getHostAddress();
                        nodeNames.add(ip);
                    }
                }
            } catch (UnknownHostException e) {
                LOG.error("Can not find IP for host: " + host, e);
            }
        }
        return nodeNames;
    }

    /**
     * For an IP literal, getAllByName only parses the text. getCanonicalHostName then does the
     * reverse lookup and falls back to the textual address when no name is found, so the result
     * may still hold IPs.
     */
    public static List<String> convertIpToHost(
            List<String> nodeIpNames) {
        List<String> nodeNames = new ArrayList<String>();
        for (String host : nodeIpNames) {
            InetAddress[] ias;
            try {
                ias = InetAddress.getAllByName(host);
                if (ias != null) {
                    for (InetAddress ia : ias) {
                        String ip = ia.getCanonicalHostName();
                        nodeNames.add(ip);
                    }
                }
            } catch (UnknownHostException e) {
                LOG.error("Can not find host for IP: " + host, e);
            }
        }
        return nodeNames;
    }

    /**
     * Returns the master entry for one service. The one-argument connect always uses an empty
     * cluster name, and the method returns null when no holder can be made or the service has no
     * master entry.
     */
    public static Common.ServiceData getServiceMasterData(final String zkConnectString, final String serviceName) {
        ZKDataRetrieval currentZK = zkMap.get(zkConnectString);
        if (currentZK == null) {
            connect(zkConnectString);
        }

        currentZK = zkMap.get(zkConnectString);
        if (currentZK == null) {
            LOG.warn("Unable to get ZK based on: " + zkConnectString);
            return null;
        }

        Common.ServiceData data = (Common.ServiceData) currentZK.getServiceToMasterMap().get(serviceName);

        // When fileserver is requested and has no data, kvstore service data is used
        if (data == null && "fileserver".equalsIgnoreCase(serviceName)) {
            return (Common.ServiceData) currentZK.getServiceToMasterMap().get("kvstore");
        } else {
            return data;
        }
    }

    public static boolean isServiceAvailable(final String zkConnectString, final String serviceName) {
        final Common.ServiceData hostInfo = NodesCommonUtils.getServiceMasterData(zkConnectString, serviceName);
        // All three checks are needed: a missing entry, an unset flag and a false flag each count
        // as not available.
        if(hostInfo != null && hostInfo.hasIsRunning() && hostInfo.getIsRunning())
            return true;
        return false;
    }

    public static Map<String, Common.ServiceData> getServiceNodeData(final String zkConnectString, final String serviceName) {
        return getServiceNodeData(zkConnectString, serviceName, "");
    }

    /**
     * Returns the per-node data map for one service, or null when there is no holder or no data
     * for that service.
     */
    public static Map<String, Common.ServiceData> getServiceNodeData(final String zkConnectString, final String serviceName, final String clusterName) {
        ZKDataRetrieval currentZK = zkMap.get(zkConnectString);
        if (currentZK == null) {
            connect(zkConnectString, clusterName);
        }

        currentZK = zkMap.get(zkConnectString);
        if (currentZK == null) {
            LOG.warn("Unable to get ZK based on: " + zkConnectString);
            return null;
        }

        Map<String, Common.ServiceData> nodesData = (Map) currentZK.getServiceToNodeMap().get(serviceName);

        // When fileserver is requested, kvstore service data is included as well
        if ("fileserver".equalsIgnoreCase(serviceName)) {
            if (nodesData == null) {
                return (Map) currentZK.getServiceToNodeMap().get("kvstore");
            } else {
                Map<String, Common.ServiceData> kvNodesData = (Map) currentZK.getServiceToNodeMap().get("kvstore");
                if (kvNodesData != null) {
                    // putAll writes into the map object returned by getServiceToNodeMap rather
                    // than into a new copy.
                    nodesData.putAll(kvNodesData);
                }
            }
        }
        return nodesData;
    }

    public static Map<String, Properties> getServiceNodesProperties(final String zkConnectString, final String serviceName) {
        return getServiceNodesProperties(zkConnectString, serviceName, "");
    }

    /**
     * Same lookup and kvstore merge as getServiceNodeData, but over per-node Properties; the
     * result is null when there is no holder or neither service has data.
     */
    public static Map<String, Properties> getServiceNodesProperties(final String zkConnectString, final String serviceName, final String clusterName) {
        ZKDataRetrieval currentZK = zkMap.get(zkConnectString);
        if (currentZK == null) {
            connect(zkConnectString, clusterName);
        }

        currentZK = zkMap.get(zkConnectString);
        if (currentZK == null) {
            LOG.warn("Unable to get ZK based on: " + zkConnectString);
            return null;
        }

        final Map<String, Properties> servicePropsMap = (Map) currentZK.getServiceToPropertiesMap().get(serviceName);

        // When fileserver is requested, kvstore service data is included as well
        if ("fileserver".equalsIgnoreCase(serviceName)) {
            final Map<String, Properties> servicePropsMapKv = (Map) currentZK.getServiceToPropertiesMap().get("kvstore");
            if (servicePropsMap == null) {
                return servicePropsMapKv;
            } else if(servicePropsMapKv != null) {
                // kvstore Properties replace fileserver ones for the same node key, again in the
                // map the holder returned.
                servicePropsMap.putAll(servicePropsMapKv);
                return servicePropsMap;
            }
        }
        return servicePropsMap;
    }


    public static Map<String, List<String>> serviceToNodesMap(final String zkConnectString) throws CLIProcessingException {
        return serviceToNodesMap(zkConnectString, "");
    }

    /**
     * Returns the holder's service-to-nodes map itself, and an empty HashMap only when no holder
     * could be made.
     */
    public static Map<String, List<String>> serviceToNodesMap(final String zkConnectString, final String clusterName) throws CLIProcessingException {
        if (LOG.isDebugEnabled())
            LOG.debug("serviceToNodesMap start");

        ZKDataRetrieval currentZK = zkMap.get(zkConnectString);
        if (currentZK == null) {
            connect(zkConnectString, clusterName);
        }

        currentZK = zkMap.get(zkConnectString);
        if (currentZK == null) {
            LOG.warn("Unable to get ZK based on: " + zkConnectString);
            return new HashMap<String, List<String>>();
        }
        return currentZK.getServicesMap();
    }

    /**
     * Method to find Running Services
     */
    public static Map<String, List<String>> findServicesRunningHierarchy(final String zkConnectString) throws CLIProcessingException {
        return findServicesRunningHierarchy(zkConnectString, "");
    }

    /**
     * Inverts the holder's service-to-nodes map into node-to-services, e.g. {kvstore=[a, b],
     * nfs=[a]} becomes {a=[fileserver, nfs], b=[fileserver]}; the order of services within a node
     * follows the map's iteration order.
     */
    public static Map<String, List<String>> findServicesRunningHierarchy(
            final String zkConnectString, final String clusterName)
            throws CLIProcessingException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("findServicesRunningHierarchy start");
        }

        ZKDataRetrieval currentZK = zkMap.get(zkConnectString);
        if (currentZK == null) {
            connect(zkConnectString, clusterName);
        }

        currentZK = zkMap.get(zkConnectString);
        if (currentZK == null) {
            LOG.warn("Unable to get ZK based on: " + zkConnectString);
            return new HashMap<String, List<String>>();
        }
        final Map<String, List<String>> servicesMap = currentZK.getServicesMap();

        //Create map with <nodename, <list of services running on that node> >
        final Map<String, List<String>> nodeToServiceMap = new HashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> entry : servicesMap.entrySet()) {
            String service = entry.getKey();
            if (LOG.isDebugEnabled()) {
                LOG.debug("service " + service);
            }

            final List<String> nodes = entry.getValue();
            for (String node : nodes) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("node " + node);
                }

                if (!nodeToServiceMap.containsKey(node)) {
                    nodeToServiceMap.put(node, new ArrayList<String>());
                }

                // Convert service name to proper one
                if ("kvstore".equalsIgnoreCase(service)) {
                    service = "fileserver";
                }

                // Add service for current node
                nodeToServiceMap.get(node).add(service);
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("findServicesRunningHierarchy end");
        }

        return nodeToServiceMap;
    }

    /**
     * Method to findconfigured services
     */
    public static Map<String, List<String>> findServicesConfiguredHierarchy(
        final String zkConnectString) throws CLIProcessingException {
        return findServicesConfiguredHierarchy(zkConnectString, "");
    }

    /**
     * Method to findconfigured services.
     *
     * @param zkConnectString
     * @param clusterName
     * @return Map<node name, service names>
     * @throws CLIProcessingException
     */
    public static Map<String, List<String>> findServicesConfiguredHierarchy(
        final String zkConnectString, final String clusterName)
        throws CLIProcessingException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("findServicesConfiguredHierarchy start");
        }

        ZKDataRetrieval currentZK = zkMap.get(zkConnectString);
        if (currentZK == null) {
            connect(zkConnectString, clusterName);
        }

        currentZK = zkMap.get(zkConnectString);
        if (currentZK == null) {
            LOG.warn("Unable to get ZK based on: " + zkConnectString);
            return new HashMap<String, List<String>>();
        }
        final Map<String, List<String>> configServicesMap = currentZK.getConfigServicesMap();
        //create map with <nodename, <list of services configured on that node> >
        final Map<String, List<String>> nodeToConfigServicesMap = new HashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> entry : configServicesMap.entrySet()) {
            String service = entry.getKey();
            if (LOG.isDebugEnabled()) LOG.debug("service " + service);
            final List<String> nodes = entry.getValue();
            for (String node : nodes) {
                if (LOG.isDebugEnabled()) LOG.debug("nodes " + nodes);
                if (!nodeToConfigServicesMap.containsKey(node)) {
                    nodeToConfigServicesMap.put(node, new ArrayList<String>());
                }

                // Convert service name to proper one
                if ("kvstore".equalsIgnoreCase(service)) {
                    service = "fileserver";
                }
                nodeToConfigServicesMap.get(node).add(service);
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("findServicesConfiguredHierarchy end");
        }
        return nodeToConfigServicesMap;
    }

    @Deprecated
    public static Map<String, List<String>> findServicesRunningHierarchy(final ZooKeeper s_zk) throws CLIProcessingException {
        final Map<String, List<String>> servicesMap = new HashMap<String, List<String>>();
        try {
            if (s_zk == null) {
                return servicesMap;
            }

            Stat stats = s_zk.exists(SERVICES_PATH, false);
            if (stats == null) {
                return servicesMap;
            }
            //{/services=[kvstore, cldb], /services/cldb=[master, node1], /services/kvstore=[node1, node2]}
            //to maps like {node1=[fileserver, cldb], node2=[fileserver]}
            if (LOG.isDebugEnabled()) LOG.debug("Start s_zk.getChildren: " + SERVICES_PATH);
            List<String> services = s_zk.getChildren(SERVICES_PATH, false);
            for (String service : services) {
                List<String> nodes = s_zk.getChildren(SERVICES_PATH + "/" + service, false);
                for (String node : nodes) {
                    // The "master" child is not a node name, so it must not become a key of the
                    // node map.
                    if (!"master".equalsIgnoreCase(node)) {
                        if (!servicesMap.containsKey(node)) {
                            servicesMap.put(node, new ArrayList<String>());
                        }
                        // Convert service name to proper one
                        if ("kvstore".equalsIgnoreCase(service)) {
                            service = "fileserver";
                        }
                        servicesMap.get(node).add(service);
                    }
                }
            }
            if (LOG.isDebugEnabled()) LOG.debug("End s_zk.getChildren: " + SERVICES_PATH);
        } catch (KeeperException e) {
            LOG.error("ZooKeeper Exception while trying to get running services", e);
            throw new CLIProcessingException("ZooKeeper Exception while trying to get running services", e);
        } catch (InterruptedException e) {
            LOG.error("Interrupted Exception while trying to get running services on node", e);
            throw new CLIProcessingException("Interrupted Exception while trying to get running services on node", e);
        }

        return servicesMap;
    }

    @Deprecated
    public static Map<String, List<String>> findConfiguredServicesHierarchy(final ZooKeeper s_zk) throws CLIProcessingException {
        final Map<String, List<String>> servicesMap = new HashMap<String, List<String>>();
        try {
            if (s_zk == null) {
                return servicesMap;
            }

            Stat stats = s_zk.exists(CONF_SERVICES_PATH, false);
            if (stats == null) {
                return servicesMap;
            }
            // Builds a map of node name to the services configured on it
            List<String> services = s_zk.getChildren(CONF_SERVICES_PATH, false);
            for (String service : services) {
                List<String> nodes = s_zk.getChildren(CONF_SERVICES_PATH + "/" + service, false);
                for (String node : nodes) {
                    if (!servicesMap.containsKey(node)) {
                        servicesMap.put(node, new ArrayList<String>());
                    }
                    // Convert service name to proper one
                    if ("kvstore".equalsIgnoreCase(service)) {
                        service = "fileserver";
                    }

                    servicesMap.get(node).add(service);
                }
            }
        } catch (KeeperException e) {
            LOG.error("ZooKeeper Exception while trying to get running services", e);
            throw new CLIProcessingException("ZooKeeper Exception while trying to get configured services", e);
        } catch (InterruptedException e) {
            LOG.error("Interrupted Exception while trying to get running services on node", e);
            throw new CLIProcessingException("Interrupted Exception while trying to get configured services on node", e);
        }

        return servicesMap;
    }

    public static Map<String, List<String>> findConfiguredServicesByServiceHierarchy(
            final String zkConnectString) throws CLIProcessingException {
        return findConfiguredServicesByServiceHierarchy(zkConnectString, "");
    }

    /**
     * Keeps the service-to-nodes direction and folds kvstore into fileserver, e.g. {kvstore=[a],
     * fileserver=[b]} becomes {fileserver=[b, a]} or [a, b], depending on which entry is iterated
     * first.
     */
    public static Map<String, List<String>> findConfiguredServicesByServiceHierarchy(
            final String zkConnectString, String ClusterName) throws CLIProcessingException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("findConfiguredServicesByServiceHierarchy start");
        }

        ZKDataRetrieval currentZK = zkMap.get(zkConnectString);
        if (currentZK == null) {
            connect(zkConnectString, ClusterName);
        }

        currentZK = zkMap.get(zkConnectString);
        if (currentZK == null) {
            LOG.warn("Unable to get ZK based on: " + zkConnectString);
            return new HashMap<String, List<String>>();
        }

        final Map<String, List<String>> serviceToNode = new HashMap<String, List<String>>();
        final Map<String, List<String>> configMap = currentZK.getConfigServicesMap();

        for (Map.Entry<String, List<String>> entry : configMap.entrySet()) {
            String service = entry.getKey();
            // Copying the list means the later addAll grows this copy and never the list stored in
            // the holder's map.
            List<String> nodes = new ArrayList<String>(entry.getValue());

            // Convert service name to proper one
            if (service.equalsIgnoreCase("kvstore")) {
                service = "fileserver";
            }

            if (serviceToNode.containsKey(service)) {
                serviceToNode.get(service).addAll(nodes);
            } else {
                serviceToNode.put(service, nodes);
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("findConfiguredServicesByServiceHierarchy end");
        }

        return serviceToNode;
    }

    @Deprecated
    public static Map<String, List<String>> findConfiguredServicesByServiceHierarchy(ZooKeeper s_zk) throws CLIProcessingException {
        final Map<String, List<String>> servicesMap = new HashMap<String, List<String>>();
        try {
            if (s_zk == null) {
                return servicesMap;
            }
            Stat stats = s_zk.exists(CONF_SERVICES_PATH, false);
            if (stats == null) {
                return servicesMap;
            }
            // Builds a map of service name to the nodes it is configured on
            List<String> services = s_zk.getChildren(CONF_SERVICES_PATH, false);
            for (String service : services) {
                List<String> nodes = s_zk.getChildren(CONF_SERVICES_PATH + "/" + service, false);

                // Convert service name to proper one
                if ("kvstore".equalsIgnoreCase(service)) {
                    service = "fileserver";
                }

                if (servicesMap.containsKey(service)) {
                    servicesMap.get(service).addAll(nodes);
                } else {
                    servicesMap.put(service, nodes);
                }
            }
        } catch (KeeperException e) {
            LOG.error("ZooKeeper Exception while trying to get running services", e);
            throw new CLIProcessingException("ZooKeeper Exception while trying to get configured services", e);
        } catch (InterruptedException e) {
            LOG.error("Interrupted Exception while trying to get running services on node", e);
            throw new CLIProcessingException("Interrupted Exception while trying to get configured services on node", e);
        }

        return servicesMap;
    }

    /**
     * Creates a zk connection, or returns the cached one
     *
     * @param zkConnectString String used to connect to ZooKeeper
     */
    public static synchronized ZooKeeper connect(final String zkConnectString) {
        return connect(zkConnectString, "");
    }

    /**
     * Returns the cached handle when one exists, and otherwise builds and caches a new holder. It
     * is static synchronized, so two callers that both missed the cache are serialized here and
     * the second one finds the first one's holder.
     */
    public static synchronized ZooKeeper connect(final String zkConnectString, final String clusterName) {
        ZKDataRetrieval currentZK = zkMap.get(zkConnectString);

        if (currentZK != null) {
            if (LOG.isDebugEnabled())
                LOG.debug("Got cached ZK for: " + zkConnectString);
            return currentZK.getZKObject();
        }

        // YarnConfiguration loads the YARN settings from the classpath, and they decide whether
        // the holder follows the ResourceManager election znode.
        YarnConfiguration yarnconf = new YarnConfiguration();
        final ZKDataRetrieval zkHolder;
        if (HAUtil.isHAEnabled(yarnconf)) {
            String zkBasePath = yarnconf.get(YarnConfiguration.AUTO_FAILOVER_ZK_BASE_PATH,
                    YarnConfiguration.DEFAULT_AUTO_FAILOVER_ZK_BASE_PATH);
            // The path is built from the base path, the cluster id and a fixed node name, e.g.
            // base "/b" and cluster id "c" give "/b/c/ActiveStandbyElectorLock".
            final String rmHAZNode = zkBasePath +
                    "/" + YarnConfiguration.getClusterId(yarnconf) +
                    "/ActiveStandbyElectorLock";
            zkHolder = new ZKDataRetrieval(zkConnectString, rmHAZNode, clusterName);
        } else {
            // Without HA the holder gets an empty znode path, so it has no election node to read.
            zkHolder = new ZKDataRetrieval(zkConnectString, "", clusterName);
        }
        // The holder is cached only after its constructor returns, so a constructor that throws
        // leaves nothing in the map and a later call tries again.
        zkMap.put(zkConnectString, zkHolder);
        return zkHolder.getZKObject();
    }

    /* Returns the active RM's ID from the data stored in ZK. */
    public static String getCurrentRMMasterID(final String zkConnectString) {
        final byte[] data;

        if (LOG.isDebugEnabled()) {
            LOG.debug("getCurrentRMPrimaryID start");
        }

        ZKDataRetrieval currentZK = zkMap.get(zkConnectString);
        if (currentZK == null) {
            connect(zkConnectString);
        }

        currentZK = zkMap.get(zkConnectString);
        if (currentZK == null) {
            LOG.warn("Unable to get ZK based on: " + zkConnectString);
            return null;
        }

        if ((data = currentZK.getActiveRMZNodeData()) != null) {
            YarnServerResourceManagerServiceProtos.ActiveRMInfoProto proto;
            try {
                proto = YarnServerResourceManagerServiceProtos.ActiveRMInfoProto.parseFrom(data);
            } catch (InvalidProtocolBufferException e) {
                LOG.error("Invalid data in ZK: " + data.toString());
                return null;
            }
            return proto.getRmId();
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("getCurrentRMPrimaryID end");
            }
            LOG.error("Unable to get Current RM Primary ID from ZK");
        }
        return null;
    }

    /**
     * Sends a FileServerLookup request for one IP to CLDB and returns its FileServerInfo. It
     * returns null when the RPC gives no data, when the status is not 0, or when any exception
     * other than MaprSecurityException occurs; that one is rethrown as CLIProcessingException.
     */
    public static CLDBProto.FileServerInfo getFileServerInfo(Common.IPAddress server, Security.CredentialsMsg creds, String cluster) throws CLIProcessingException {
        // Prepare request.
        final CLDBProto.FileServerLookupRequest req
                = CLDBProto.FileServerLookupRequest
                .newBuilder()
                .setFileServerIP(server)
                .setCreds(creds)
                .build();
        CLDBProto.FileServerLookupResponse resp = null;
        byte[] data = null;
        try {
            // A non-empty cluster name picks the cluster-targeted sendRequest overload; a null or
            // empty name uses the overload without a cluster.
            if (cluster != null && !cluster.isEmpty())
                data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
                        Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.FileServerLookupProc.getNumber(),
                        req, CLDBProto.FileServerLookupResponse.class);
            else data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.FileServerLookupProc.getNumber(),
                    req, CLDBProto.FileServerLookupResponse.class);

            if (data == null) {
                LOG.error("FileServerLookup RPC to CLDB failed for IP " + Util.printIPAddressForCLI(server));
                return null;
            } else {
                // Parse the response.

                resp = CLDBProto.FileServerLookupResponse.parseFrom(data);
                // A status other than 0 returns null without any log entry, so the caller can't
                // tell it apart from a failed RPC.
                if (resp.getStatus() == 0) {
                    return resp.getFileServerInfo();
                } else {
                    return null;
                }
            }
        } catch (MaprSecurityException e) {
            // This catch must stay before the generic Exception catch, because Java rejects a
            // subclass catch that follows its superclass, and security failures would otherwise be
            // swallowed into a null result.
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (Exception e) {
            LOG.error("Exception during FileServerLookup RPC to CLDB " + e.getLocalizedMessage());
        }
        return null;
    }

}
