/*
 * Implements the urls CLI command, which finds the web address of a named cluster service and can
 * check that it answers. executeRealCommand reads the parameters and passes them to getUrl. getUrl
 * resolves a ZooKeeper connect string, loads per-node properties for the service and reads the
 * service master's host. It then builds a URL, either from the resource manager web address or
 * through createURL, which uses a ServicesEnum entry's fixed port and path or else the node's own
 * properties. Each failing step adds an OutputError to the shared OutputHierarchy and makes getUrl
 * return null; with validation on, an unreachable master URL leads to probing every node listed
 * for the service.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.BaseUtilsHelper;
import com.galvitor.baseutils.URLProbingUtility;
import com.galvitor.cli.common.NodesCommonUtils;
import com.galvitor.cli.common.ServicesEnum;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.proto.Common;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ServiceLinkCommand extends CLIBaseClass implements CLIInterface {
    public static final String RUN_CHECK = "validate";
    public static final String SERVICE_NAME = "name";

    private static final Logger LOG = Logger
            .getLogger(ServiceLinkCommand.class);

    /**
     * Declares the command as urls: cluster and zkconnect are optional, name is required, and
     * validate is a boolean with default value 1, so probing applies unless the caller overrides
     * it.
     */
    public static final CLICommand serviceLinkCommand = new CLICommand(
            /* command name */ "urls",
            /* command help */ "getting service webserver link",
            /* implementation class */ ServiceLinkCommand.class,
            /* execution type */ CLICommand.ExecutionTypeEnum.NATIVE,
            /* CLI parameters */
            new ImmutableMap.Builder()
                    .put("cluster",
                            new TextInputParameter("cluster",
                                    "cluster name", false, null))
                    .put("zkconnect",
                            new TextInputParameter("zkconnect",
                                    "ZooKeeper Connect String: 'host:port,host:port,host:port,...'",
                                    false, null))

                    .put(SERVICE_NAME, new TextInputParameter(SERVICE_NAME,
                            "name of the service link is required for",
                            true, null))
                    .put(RUN_CHECK, new BooleanInputParameter(RUN_CHECK,
                            "Validate if URL is reachable or not",
                            false, Integer.valueOf(1)))
                    .build(),
            /* Input parameter dependency rules */
            null /*rules*/)
            .setShortUsage("getting service webserver link");

    public ServiceLinkCommand(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    public CommandOutput executeRealCommand() throws CLIProcessingException {
        String serviceName = getParamTextValue(SERVICE_NAME, 0);
        String clusterName = null;
        String zkConnectString = null;
        OutputHierarchy out = new OutputHierarchy();
        CommandOutput co = new CommandOutput(out);

        if (isParamPresent("cluster")) {
            clusterName = getParamTextValue("cluster", 0);
        }

        if (isParamPresent("zkconnect")) {
            zkConnectString = getParamTextValue("zkconnect", 0);
        }

        boolean runcheck = getParamBooleanValue(RUN_CHECK, 0);
        // getUrl reports its own failures on out, so a null url here already has a matching error
        // entry.
        String url = getUrl(out, serviceName, clusterName, zkConnectString, runcheck);

        // The url child is added even when url is null, so callers see the node alongside any
        // errors.
        OutputNode n = new OutputNode();
        n.addChild(new OutputNode("url", url));
        out.addNode(n);
        return co;
    }

    /**
     * Returns the first usable URL or null; out must be non-null because every failure path writes
     * an error to it.
     */
    public static String getUrl(OutputHierarchy out, String serviceName, String clusterName, String providedZkConnectString, Boolean runCheck) throws CLIProcessingException {
        String zkConnectString = null;

        // The cluster lookup always comes first; the provided string is used only when that lookup
        // gives null or blank. Example: lookup yields "  " and the caller passed "h1:5181", so
        // "h1:5181" is used; had the lookup yielded a non-blank string, the provided one would be
        // ignored.
        if (clusterName != null) {
            zkConnectString = MapRCliUtil.getZkConnect(clusterName);
        } else {
            zkConnectString = MapRCliUtil.getZkConnect();
        }

        if (zkConnectString == null || zkConnectString.trim().isEmpty()) {
            if (providedZkConnectString != null) {
                // try provided ZK string
                zkConnectString = providedZkConnectString;
            }
        }

        // A null or blank string, whether looked up or provided, stops here with an error.
        if (zkConnectString == null || zkConnectString.trim().isEmpty()) {
            out.addError(new OutputError(10006,
                    "ZK Connect string is null. Check if ZK Connect string was provided correctly"));
            return null;
        }

        // Maps each host name to that node's properties; createURL later takes its entry by the
        // master's host name or by each probed node name.
        Map<String, Properties> nodesProps = null;

        if (clusterName == null) {
            nodesProps = NodesCommonUtils.getServiceNodesProperties(zkConnectString, serviceName);
        } else {
            nodesProps = NodesCommonUtils.getServiceNodesProperties(zkConnectString, serviceName, clusterName);
        }
        if (nodesProps == null) {
            String msg = "No service found with name: " + serviceName;
            LOG.error(msg);
            out.addError(new OutputError(10002, msg));
            return null;
        }

        // The master lookup takes only the connect string and service name, not the cluster name.
        Common.ServiceData hostInfo = NodesCommonUtils.getServiceMasterData(zkConnectString, serviceName);
        if (hostInfo == null) {
            out.addError(new OutputError(10004, "Service: " + serviceName + " is not running"));
            return null;
        }
        // A report without a host cannot yield a URL, so it is treated as invalid node data.
        if (!hostInfo.hasHost()) {
            out.addError(new OutputError(10004,
                "Service: " + serviceName + " has invalid node information: " + hostInfo.getHost()));
            return null;
        }
        String url = null;
        // The resource manager bypasses createURL: its address comes from the dedicated web
        // address lookup, prefixed with the configured scheme.
        if (serviceName.equals("resourcemanager")) {
          url = BaseUtilsHelper.getUrlScheme() + MapRCliUtil.getRealRMWebAddress(zkConnectString, hostInfo);
        } else {
          url = createURL(hostInfo.getHost(), serviceName, nodesProps.get(hostInfo.getHost()));
        }
        // createURL returns null when neither the enum entry nor the node properties give a web
        // path.
        if (url == null) {
            out.addError(new OutputError(10002, "Service: " + serviceName + " does not have URL credentials defined"));
            return null;
        }
        // Probing order: the master URL first, then each node listed for the service in turn,
        // returning the first that answers.
        if (runCheck) {
            try {
                if (URLProbingUtility.isURLReachable(url)) {
                    return url;
                } else {
                    Map<String, List<String>> serviceToNodeMap = null;
                    // An empty cluster name is handled like a missing one and uses the default
                    // cluster mapping.
                    if (clusterName == null || clusterName.isEmpty()) {
                        serviceToNodeMap = NodesCommonUtils.serviceToNodesMap(zkConnectString);
                    } else {
                        serviceToNodeMap = NodesCommonUtils.serviceToNodesMap(zkConnectString, clusterName);
                    }
                    List<String> nodes = serviceToNodeMap.get(serviceName);
                    for (String znode : nodes) {
                        // Each node's URL is built from its own properties, so a node with no
                        // entry in nodesProps can still succeed only through a ServicesEnum match.
                        String nodeUrl = createURL(znode, serviceName, nodesProps.get(znode));
                        if (nodeUrl != null) {
                            if (URLProbingUtility.isURLReachable(nodeUrl)) {
                                return nodeUrl;
                            }
                        }
                    }
                    out.addError(new OutputError(10002, "Service: " + serviceName + " does not have reachable URL"));
                    return null;
                }
            } catch (Exception e) {
                LOG.error("Failed to find reachable URL for service: " + serviceName, e);
                out.addError(new OutputError(10002, "Service: " + serviceName + " does not have reachable URL"));
                return null;
            }
        } else {
            if (serviceName.equals("nodemanager")) {
              return null;
            }
            return url;
        }
    }

    /**
     * Builds scheme plus host plus a colon, then appends the port and path; returns null whenever
     * no path can be found.
     */
    private static String createURL(String hostName, String serviceName, Properties nodeProps) {
        StringBuilder returnURL = new StringBuilder();

        String uiPortProperty = BaseUtilsHelper.getUIPortProperty();

        returnURL.append(BaseUtilsHelper.getUrlScheme())
                .append(hostName)
                .append(":");

        // try to find service in list of embedded services
        try {
            // valueOf is case-sensitive and throws IllegalArgumentException for names with no
            // matching constant, which sends control to the node-properties branch.
            ServicesEnum serviceEnum = ServicesEnum.valueOf(serviceName);
            // An enum entry needs both a port and a web link; missing either means the service has
            // no web page and null is returned.
            if (serviceEnum.getPort() != null && serviceEnum.getWebLink() != null) {
                returnURL.append(serviceEnum.getPort())
                        .append(serviceEnum.getWebLink());
            } else { // service does not have web URL
                return null;
            }
        } catch (IllegalArgumentException ex) {
            String uri;
            String uiPort;
            // service is not in embedded services,
            // look for port information in nodes table
            if (nodeProps == null) { // web URL cannot be guessed
                return null;
            }
            uri = nodeProps.getProperty("service.uri");
            // try to get new and old property names
            uiPort = nodeProps.getProperty(uiPortProperty);
            if (uiPort == null) {
              uiPort = nodeProps.getProperty(BaseUtilsHelper.getStandardUiPortProperty());
            }
            if (uri == null) { // URI is not available
                return null;
            }
            // Without a port the colon stays in place. Example: host n1, uri ui, port 8080 gives
            // scheme + n1:8080/ui; with no port it gives scheme + n1:/ui.
            if (uiPort != null) {
                returnURL.append(uiPort);
            }
            // Ensures exactly one slash between port and path when the uri lacks a leading one.
            if (!uri.startsWith("/")) {
                returnURL.append("/");
            }
            returnURL.append(uri);
        }
        return returnURL.toString();
    }
}
