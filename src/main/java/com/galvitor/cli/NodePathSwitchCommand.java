/*
 * Works out which cluster nodes a path (switch or rack) change applies to. executeRealCommand
 * picks a ZooKeeper connect string from the cluster name, then the default lookup, then the
 * zkconnect parameter. It loads the cluster's node list, takes the target hosts from nodes or else
 * from filter, and converts them to IpAddr strings. Those strings are then reduced to the ones
 * found in the cluster list. Errors from these steps are the only entries added to the returned
 * output.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.NodesCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.FilterInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Command that is responsible for changing a switch/ rack for node
 *
 */
@Deprecated
public class NodePathSwitchCommand extends CLIBaseClass implements CLIInterface {
    private static final Logger LOG = Logger.getLogger(NodePathSwitchCommand.class);

    public static final String FILTER_PARAM = "filter";
    public static final String NODES_PARAM = "nodes";
    public static final String WHICH_PARAM = "which";
    public static final String PATH_PARAM = "path";
    public static final String ZK_CONNECTSTRING = "zkconnect";
    public static final int TIMEOUT_SERVER = 30000;
    public static final String NODES_SERVICES_MNGMNT_TOP_PATH = "/nodes";
    public static final String NODES_SERVICES_MNGMNT_SERVICE_PATH = "/services";

    /**
     * path is the only required parameter; which defaults to RACK's external name "rack", and
     * filter, nodes and cluster are optional.
     */
    public static final CLICommand nodePathCommand = new CLICommand(
            "path",
            "path change command ",
            NodePathSwitchCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(FILTER_PARAM, new FilterInputParameter(FILTER_PARAM, "node names filter. Please put it in quotes\"\"", false, null))
                    .put(ZK_CONNECTSTRING, new TextInputParameter(ZK_CONNECTSTRING, "ZooKeeper Connect String: 'host:port,host:port,host:port,...'", false, "localhost:5181"))
                    .put(NODES_PARAM, new TextInputParameter(NODES_PARAM, "node names space separated", false, null))
                    .put(WHICH_PARAM, new TextInputParameter(WHICH_PARAM, "which path to change: switch, rack or both", false, PathTypeEnum.RACK.getExtName()))
                    .put(PATH_PARAM, new TextInputParameter(PATH_PARAM, "path to change", true, null))
                    .put("cluster", new TextInputParameter("cluster", "cluster name", false, null))
                    .build()
            , null
    );

    /**
     * extName is the lowercase word a user passes in the which parameter; getExtName returns it.
     */
    public enum PathTypeEnum {
        SWITCH("switch"),
        RACK("rack"),
        BOTH("both");

        public String getExtName() {
            return extName;
        }

        PathTypeEnum(String extName) {
            this.extName = extName;
        }

        String extName;
    };


    /**
     * Constructor
     *
     * @param input      processed input
     * @param cliCommand executing command
     */
    public NodePathSwitchCommand(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
        CommandOutput co = new CommandOutput(oh);
        // The empty string stands for "no cluster given" and selects the default connect-string
        // lookup below.
        String clusterName = "";
        if (isParamPresent("cluster")) {
            clusterName = this.getParamTextValue("cluster", 0);
        }
        String zkConnectString = null;
        if (!clusterName.isEmpty()) {
            zkConnectString = MapRCliUtil.getZkConnect(clusterName);
        } else {
            zkConnectString = MapRCliUtil.getZkConnect();
        }
        // The zkconnect parameter, with its default of localhost:5181, is used only when the
        // lookup yields null.
        if (zkConnectString == null) {
            zkConnectString = this.getParamTextValue(ZK_CONNECTSTRING, 0);
        }
        // Full node list of the cluster, used below to decide which requested nodes are kept.
        List<String> nodes = NodesCommonUtils.findNodeIps(zkConnectString, clusterName);
        List<String> nodeHostNames = new ArrayList<String>();
        // nodes takes precedence: when both nodes and filter are given, filter is ignored.
        if (isParamPresent(NODES_PARAM)) {
            nodeHostNames = input.getParameterByName(NODES_PARAM).getParamValues();
        } else if (isParamPresent(FILTER_PARAM) ) {
                String filter = this.getParamTextValue(FILTER_PARAM, 0);
                try {
                    // The filter lookup gets only the connect string, not the cluster name; its
                    // failure becomes error 10003.
                    nodeHostNames = NodesCommonUtils.findFilteredNodeIps(filter, zkConnectString);
                } catch (CLIProcessingException e) {
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Error while trying to get nodes list. Cannot do an action on service"));
                    return co;
                }
            } else {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10001, "Invalid parameters provided: neither \"filter\", nor \"nodes\" were specified"));
                return co;
            }
        // A filter that matches nothing returns null or an empty list, and both give error 10008.
        if (nodeHostNames == null || nodeHostNames.isEmpty()) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10008, "No nodes match input parameters"));
            return co;
        }
        // Hosts are converted to IpAddr strings before they are compared with the cluster list.
        List<CLDBRpcCommonUtils.IpAddr> nodeNamesIpAddr = NodesCommonUtils.convertHostToIpAddrList(nodeHostNames);
        List<String> nodeNames = new ArrayList<String>();
        for (CLDBRpcCommonUtils.IpAddr ipAddr : nodeNamesIpAddr) {
            nodeNames.add(ipAddr.toString());
        }
        // keep only the requested nodes that are known to the cluster
        Set<String> nodeNamesSet = new HashSet<String>(nodeNames);
        // Example: nodeNames [a, b, c] and nodes [b, c, d] give a set {a}; removing it from
        // nodeNames leaves [b, c]. Duplicates of kept names remain in the list.
        nodeNamesSet.removeAll(nodes);
        nodeNames.removeAll(nodeNamesSet);

        // When every check passes, the output carries no entries.
        return co;
    }
}
