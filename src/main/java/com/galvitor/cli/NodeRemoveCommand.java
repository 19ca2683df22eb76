/*
 * Asks the CLDB service to remove nodes, or a single service on them, naming the nodes by
 * hostname, numeric host id or a name filter. executeRealCommand checks the input, resolves the
 * ZooKeeper connect string and builds the list of targets. It then checks the service argument and
 * hands off to processNodes. processNodes sends one remove request per node over RPC and records
 * each failure on the shared OutputHierarchy. A failed reply does not stop the loop, but an
 * exception thrown while sending ends the whole command.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.NodesCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.FilterInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A native CLI command: the framework builds it from the parsed input and calls
 * executeRealCommand, which returns the collected messages and errors.
 */
public class NodeRemoveCommand extends CLIBaseClass implements CLIInterface {

  public static final String FILTER_PARAM = "filter";
  public static final String NODES_PARAM = "nodes";
  public static final String HOSTIDS_PARAM = "hostids";
  /**
   * Read only as a fallback, when the ZooKeeper connect string from MapRCliUtil is null or blank.
   */
  public static final String ZK_CONNECTSTRING = "zkconnect";
  public static final String SERVICE_PARAM = "service";
  /**
   * The parameter is registered as invisible, so it is accepted but not shown in help.
   */
  public static final String KEEP_DISKS_PARAM = "keepDisks";
  public static final String SERVICE_NFSSERVER_ARG = "nfsserver";
  public static final String SERVICE_FILESERVER_ARG = "fileserver";
  public static final int TIMEOUT_SERVER = 30000;
  public static final String SERVER_PATH = "/servers";
  public static long TIMEOUT = 3600000;

  public static final Log LOG = LogFactory.getLog(NodeRemoveCommand.class);

  /**
   * Set in executeRealCommand and used there to resolve the nodes matched by a filter.
   */
  private String zkConnectString;

  /**
   * Every parameter is registered as not required, so executeRealCommand itself checks that at
   * least one way of naming nodes was given.
   */
  public static final CLICommand nodeRemove = new CLICommand("remove",
          "remove node from service ", NodeRemoveCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder()
          .put(FILTER_PARAM, new FilterInputParameter(FILTER_PARAM, "node names filter. Please put it in quotes\"\"", false, null))
          .put(ZK_CONNECTSTRING, new TextInputParameter(ZK_CONNECTSTRING, "ZooKeeper Connect String: 'host:port,host:port,host:port,...'", false, null))
          .put(NODES_PARAM, new TextInputParameter(NODES_PARAM, "space-separated list of node names", false, null))
          .put(HOSTIDS_PARAM, new TextInputParameter(HOSTIDS_PARAM, "space-separated list of hostids", false, null))
          .put(SERVICE_PARAM, new TextInputParameter(SERVICE_PARAM, "Service to be removed. Either fileserver or nfsserver.", false, null))
          .put(KEEP_DISKS_PARAM, new BooleanInputParameter(KEEP_DISKS_PARAM, "Retain disks (default: false)", false, null).setInvisible(true))
          .build(), null);

  public NodeRemoveCommand(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }

  @Override
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    OutputHierarchy oh = new OutputHierarchy();
    CommandOutput co = new CommandOutput(oh);

    // With no way to identify nodes, the command prints its usage and error 10001 and contacts
    // nothing.
    if (!isParamPresent(NODES_PARAM) && !isParamPresent(FILTER_PARAM) && !isParamPresent(HOSTIDS_PARAM)) {
      oh.addMessage(getCommandUsage());
      oh.addError(new OutputError(10001, "host/node identification missing. Pass either nodes or hostids or filter"));
      return co;
    }

    // The configured connect string takes priority; the parameter is used only when that value is
    // null or blank, e.g. a configured "  " plus a supplied zkconnect gives the parameter's value.
    zkConnectString = MapRCliUtil.getZkConnect();
    if ((zkConnectString == null || zkConnectString.trim().isEmpty()) && isParamPresent(ZK_CONNECTSTRING)) {
      zkConnectString = getParamTextValue(ZK_CONNECTSTRING, 0);
    }
    // Only null is rejected here; a blank configured string with no parameter passes this check.
    if (zkConnectString == null) {
      oh.addError(new OutputError(10006, "ZK Connect string is null. Check if ZK Connect string was provided correctly"));
      return co;
    }

    LOG.info("NodeRemove: zkConnectString = " + zkConnectString);

    List<String> nodeHostNames = new ArrayList<String>();
    List<Long> nodeHostIds = new ArrayList<Long>();
    // Precedence is nodes, then hostids, then filter, so only one list is ever filled. Values are
    // split on single spaces, so "a  b" yields an empty entry, which processNodes skips.
    if (isParamPresent(NODES_PARAM)) {
      List<String> nodeNames = input.getParameterByName(NODES_PARAM).getParamValues();
      for (String node : nodeNames) {
        Collections.addAll(nodeHostNames, node.split(" "));
      }
    } else if (isParamPresent(HOSTIDS_PARAM)) {
      List<String> hostIdsList = input.getParameterByName(HOSTIDS_PARAM).getParamValues();
      for (String hostIds : hostIdsList) {
        for (String hostId : hostIds.split(" ")) {
          try {
            // BigInteger accepts decimal strings longer than a long, and longValue keeps the low
            // 64 bits, so 18446744073709551621 (2^64 + 5) becomes 5. An empty token, e.g. from "1
            // 2", throws and reports 10003.
            long value = new BigInteger(hostId.trim()).longValue();
            nodeHostIds.add(value);
          } catch (Exception e) {
            oh.addError(new OutputError(10003, "Error while trying to parse hostid " + hostId.trim()));
            // Returning here drops any ids already parsed, so one bad id means no node is removed.
            return co;
          }
        }
      }
    } else if (isParamPresent(FILTER_PARAM)) {
      String filter = getParamTextValue(FILTER_PARAM, 0);
      try {
        // The filter's matches replace the empty name list, so nodes are then addressed by the
        // values returned for the filter.
        nodeHostNames = NodesCommonUtils.findFilteredNodeIps(filter, zkConnectString);
      } catch (CLIProcessingException e) {
        oh.addError(new OutputError(10003, "Error while trying to get nodes list. Cannot do an action on service"));
        return co;
      }
    } else {
      oh.addError(new CommandOutput.OutputHierarchy.OutputError(10001, "Invalid parameters provided: neither \"filter\", nor \"nodes\" was specified"));
      return co;
    }

    // Catches a filter that matched nothing, or a name or id list that parsed to nothing.
    if ((nodeHostNames == null || nodeHostNames.isEmpty()) && (nodeHostIds == null || nodeHostIds.isEmpty())) {
      oh.addError(new CommandOutput.OutputHierarchy.OutputError(10008, "No nodes match input parameters"));
      return co;
    }

    // Validated before any RPC so an unknown service name (compared case-insensitively) removes
    // nothing; processNodes relies on this and maps only the two known names.
    if (isParamPresent(SERVICE_PARAM)) {
      String service = getParamTextValue(SERVICE_PARAM, 0);
      if (!service.equalsIgnoreCase(SERVICE_FILESERVER_ARG) && !service.equalsIgnoreCase(SERVICE_NFSSERVER_ARG)) {
        oh.addError(new OutputError(10008, "Unknown service"));
        return co;
      }
    }

    processNodes(nodeHostNames, nodeHostIds, oh);

    return co;
  }

  /**
   * Builds the shared request settings (cluster, service, keepDisks) once, then removes nodes by
   * name and then by id, adding an error for each failure.
   */
  private void processNodes(List<String> nodeHostNames, List<Long> nodeHostIds, OutputHierarchy oh) throws CLIProcessingException {
    String cluster = null;
    // "cluster" is not among the command's registered parameters; if present it must be a known
    // cluster name, otherwise requests go to the default cluster.
    if (isParamPresent("cluster")) {
      cluster = getParamTextValue("cluster", 0);
      if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(cluster)) {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(133, "Invalid cluster: " + cluster));
        return;
      }
    }
    // With no service given, the whole node is removed from every service.
    CLDBProto.Service serviceId = CLDBProto.Service.SERVICE_ALL;
    if (isParamPresent(SERVICE_PARAM)) {
      String service = getParamTextValue(SERVICE_PARAM, 0);
      if (service.equalsIgnoreCase(SERVICE_FILESERVER_ARG)) {
        serviceId = CLDBProto.Service.SERVICE_FILESERVER;
      } else if (service.equalsIgnoreCase(SERVICE_NFSSERVER_ARG)) {
        serviceId = CLDBProto.Service.SERVICE_NFSSERVER;
      }
    }

    boolean keepDisks = false;
    if (isParamPresent(KEEP_DISKS_PARAM)) {
      keepDisks = getParamBooleanValue(KEEP_DISKS_PARAM, 0);
    }

    if (nodeHostNames != null) {
      for (int i = 0; i < nodeHostNames.size(); i++) {
        // Entries that are empty after trimming, such as those left by doubled spaces, are skipped
        // without an error.
        String nodeName = nodeHostNames.get(i).trim();
        if (nodeName == null || nodeName.isEmpty()) {
          continue;
        }
        // Here the node is identified by hostname; the id loop below sets the file server id
        // instead.
        CLDBProto.FileServerRemoveRequest req = CLDBProto.FileServerRemoveRequest.newBuilder()
                .setHostname(nodeName)
                .setCreds(getUserCredentials())
                .setService(serviceId)
                .setKeepDisks(keepDisks)
                .build();
        LOG.info("NodeRemove: Attempting to remove node: " + nodeName);
        byte[] replyData = null;
        try {
          if (cluster != null) {
            replyData = CLDBRpcCommonUtils.getInstance().sendRequest(cluster, Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.FileServerRemoveProc.getNumber(), req, CLDBProto.FileServerRemoveResponse.class);
          } else {
            replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.FileServerRemoveProc.getNumber(), req, CLDBProto.FileServerRemoveResponse.class);
          }
        } catch (Exception e) {
          // Any send failure is wrapped and rethrown, which ends executeRealCommand; later names
          // and all host ids are not attempted and collected errors are not returned.
          throw new CLIProcessingException(e);
        }
        // A null reply is recorded as 10009 and the loop moves on to the next node.
        if (replyData == null) {
          oh.addError(new OutputError(10009, "Couldn't connect to the CLDB service"));
        } else {
          try {
            CLDBProto.FileServerRemoveResponse resp = CLDBProto.FileServerRemoveResponse.parseFrom(replyData);
            // Status 0 means success; any other status is an errno-style code turned into text by
            // Errno.
            if (resp.getStatus() == 0) {
              LOG.info("NodeRemove: Removed node: " + nodeName);
            } else {
              String msg = "node remove failed for node " + nodeName + ", Error: ";
              switch (resp.getStatus()) {
                // Status 2 is described as an unknown hostname; status 16 adds steps to stop
                // services and wait for the no-heartbeat alarm before retrying.
                case 2:
                  msg += "No such hostname, need valid hostname";
                  break;
                case 16:
                  msg += Errno.toString(resp.getStatus()) +
                          "\n\n1. Stop services on the node: " + nodeName +
                          "\n2. Wait for 5 minutes until NODE_ALARM_NO_HEARTBEAT is raised for node: " + nodeName +
                          "\n3. Run this operation again";
                  break;
                default:
                  msg += Errno.toString(resp.getStatus());
              }
              if (resp.hasErrMsg()) {
                msg += "; " + resp.getErrMsg();
              }
              // The output error's code is the raw status from the reply, not one of the 100xx
              // codes used elsewhere.
              oh.addError(new OutputError(resp.getStatus(), msg));
              LOG.error(msg);
            }
          } catch (Exception e) {
            LOG.error("node remove: failed with Exception " + e + " for server " + nodeName);
            oh.addError(new OutputError(10003, "node remove: failed with Exception " + e + " for server " + nodeName));
          }
        }
      }
    }

    // Mirrors the hostname loop, but each request names the node by its numeric id; only one of
    // the two lists holds entries for a given run.
    if (nodeHostIds != null) {
      for (Long hostId : nodeHostIds) {
        CLDBProto.FileServerRemoveRequest req = CLDBProto.FileServerRemoveRequest.newBuilder()
                .setFileServerId(hostId)
                .setService(serviceId)
                .setCreds(getUserCredentials())
                .setKeepDisks(keepDisks)
                .build();
        LOG.info("NodeRemove: Attempting to remove hostid: " + hostId);
        byte[] replyData = null;
        try {
          if (cluster != null) {
            replyData = CLDBRpcCommonUtils.getInstance().sendRequest(cluster, Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.FileServerRemoveProc.getNumber(), req, CLDBProto.FileServerRemoveResponse.class);
          } else {
            replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.FileServerRemoveProc.getNumber(), req, CLDBProto.FileServerRemoveResponse.class);
          }
        } catch (Exception e) {
          throw new CLIProcessingException(e);
        }
        if (replyData == null) {
          oh.addError(new OutputError(10009, "Couldn't connect to the CLDB service"));
        } else {
          try {
            CLDBProto.FileServerRemoveResponse resp = CLDBProto.FileServerRemoveResponse.parseFrom(replyData);
            if (resp.getStatus() == 0) {
              LOG.info("NodeRemove: Removed hostid: " + hostId);
            } else {
              String msg = "node remove failed for hostid: " + hostId + ", Error: ";
              switch (resp.getStatus()) {
                case 2:
                  // Status 2 here is reported as an unknown host id rather than an unknown
                  // hostname.
                  msg += "No such hostid, need valid hostid";
                  break;
                case 16:
                  msg += Errno.toString(resp.getStatus()) +
                          "\n\n1. Stop services on the node with ID: " + hostId +
                          "\n2. Wait for 5 minutes until NODE_ALARM_NO_HEARTBEAT is raised for node: " + hostId +
                          "\n3. Run this operation again";
                  break;
                default:
                  msg += Errno.toString(resp.getStatus());
              }
              if (resp.hasErrMsg()) {
                msg += "; " + resp.getErrMsg();
              }
              oh.addError(new OutputError(resp.getStatus(), msg));
              LOG.error(msg);
            }
          } catch (Exception e) {
            // As in the hostname loop, a parse failure affects only this id and processing
            // continues.
            LOG.error("node remove: failed with Exception " + e + " for hostid " + hostId);
            oh.addError(new OutputError(10003, "node remove: failed with Exception " + e + " for hostid " + hostId));
          }
        }
      }
    }
  }

}
