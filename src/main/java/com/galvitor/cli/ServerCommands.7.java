package com.galvitor.cli;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cli.common.NodeField;
import com.galvitor.cli.common.NodesCommonUtils;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ServerCommands extends ListCommand implements CLIInterface {
    private static final Logger LOG = Logger.getLogger(ServerCommands.class);

    /**
     * Every formatting lookup calls get() on this map and then getName(). Any NodeField used here
     * without an entry throws NullPointerException.
     */
    public static Map<NodeField, FieldInfo> fieldTable;

    private void addLabelsInfo(CLDBProto.FileServerInfo fsInfo,
            CommandOutput.OutputHierarchy.OutputNode serverInfo) {
        // A server with no storage pool attributes still gets one labels entry, with the value
        // "default".
        if ((fsInfo.getSpAttrsCount() == 0)) {
            final CommandOutput.OutputHierarchy.OutputNode label =
                        new CommandOutput.OutputHierarchy.OutputNode(
                                "labels", "default");
            label.setTreatSingleChildAsPeer(true);
            serverInfo.addChild(label);
            return;
        }
        // Only the first storage pool is checked for an spId, and that choice sets the layout for
        // every pool. With an spId, each pool gets a labels node holding spId, label and fsId.
        // Without one, each pool gets a single label name.
        if (fsInfo.getSpAttrs(0).hasSpId()) {
            for (Common.StoragePoolAttrs spAttrs : fsInfo.getSpAttrsList()) {
                final CommandOutput.OutputHierarchy.OutputNode label =
                        new CommandOutput.OutputHierarchy.OutputNode("labels");
                label.addChild(
                        new CommandOutput.OutputHierarchy.OutputNode(
                                "spId", spAttrs.getSpId()));
                label.addChild(
                        new CommandOutput.OutputHierarchy.OutputNode(
                                "label", spAttrs.getLabel().getName()));
                label.addChild(
                        new CommandOutput.OutputHierarchy.OutputNode(
                                "fsId", spAttrs.getFsId()));
                serverInfo.addChild(label);
            }
        } else {
            for (Common.StoragePoolAttrs spAttrs : fsInfo.getSpAttrsList()) {
                final CommandOutput.OutputHierarchy.OutputNode label =
                         new CommandOutput.OutputHierarchy.OutputNode(
                                 "labels", spAttrs.getLabel().getName());
                label.setTreatSingleChildAsPeer(true);
                serverInfo.addChild(label);
            }
        }
    }

    private CommandOutput.OutputHierarchy.OutputNode formatClientsOnlyFileServerInfo(CLDBProto.FileServerInfo fs, boolean terse) {
        final long twentyFourHour = 24L * 60L * 60L;
        // See if we need to print this
        if (fs.getLastHeartbeatSec() > twentyFourHour) {
            return null;
        }
        final CommandOutput.OutputHierarchy.OutputNode serverInfo =
            new CommandOutput.OutputHierarchy.OutputNode();
            String hostName = MapRCliUtil.getHostname(fs);
            Set<String> ipSet = new HashSet<String>(fs.getAddressList().size());

            serverInfo.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                        fieldTable.get(new NodeField(CLDBProto.NodeInfo.Id)).getName(terse),
                        Long.toString(fs.getFileServerId())));

            serverInfo.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                        fieldTable.get(new NodeField(CLDBProto.NodeInfo.Hostname)).getName(terse),
                        hostName));
            for (Common.IPAddress ip : fs.getAddressList()) {
                String ipA = Util.printIPAddress(ip);
                // Set.add returns false for an address string already seen. Each printed address
                // is listed once, in the order of its first appearance.
                if (!ipSet.add(ipA)) {
                    continue;
                }

                serverInfo.addChild(new IpAddressNode(
                        fieldTable.get(new NodeField(CLDBProto.NodeInfo.Ip)).getName(terse),
                        Util.printIPAddress(ip)));
            }

            // POSIX clients are described by their type, e.g. 'posixclientbasic'
            CLDBProto.ClientType clientType = fs.getClientType();
            // For FUSE clients this can be null, either when the server carries no posix client
            // info or when the type is not BASIC, GOLD or PLATINUM.
            String clientTypeDesc = (clientType == CLDBProto.ClientType.POSIX_CLIENT_FUSE) ?
                    formatFuseClientInfo(fs) : clientType.toString();
            serverInfo.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                fieldTable.get(new NodeField(CLDBProto.NodeInfo.TypeOfClient)).getName(terse),
                clientTypeDesc));

            final int fiveMin = 5 * 60;
            int lastHeartBeatSec = fs.getLastHeartbeatSec();
            // A zero age is shown as 1, so lasthb never prints 0. This cannot change the Inactive
            // test, since 1 is below 300.
            lastHeartBeatSec = (lastHeartBeatSec == 0) ? 1 : lastHeartBeatSec;
            String nodeStateDesc = "Active";
            // A client is shown as Inactive only when it is both not HEALTHY and silent for more
            // than 300 seconds. An unhealthy client with a recent heartbeat still reads Active.
            if (fs.getNodeState() != CLDBProto.NodeState.HEALTHY && lastHeartBeatSec > fiveMin) {
                nodeStateDesc = "Inactive";
            }
            serverInfo.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(new NodeField(CLDBProto.NodeInfo.ClientHealth)).getName(terse),
                    nodeStateDesc));
            // Terse output uses the short header, matching the short field names from
            // getName(terse).
            String fsHBHeader = "lasthb";
            if (terse) {
                fsHBHeader = "lhb";
            }
            serverInfo.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fsHBHeader,
                    lastHeartBeatSec));
            return serverInfo;
    }

    /**
     * With getRunningOnly, an instance contributes names only for services flagged as running.
     * Otherwise it contributes names for configured loopback NFS and any set posix client type.
     * One instance can add two names.
     */
    List<String> formatNFSInstanceInfo(
            List<CLDBProto.NFSInstanceInfo> nfsiInfos, boolean getRunningOnly) {
        List<String> names = new ArrayList<String>();
        for (CLDBProto.NFSInstanceInfo nfsi : nfsiInfos) {
            if (getRunningOnly) {
                if (nfsi.hasLoopbackNfsRunning() && nfsi.getLoopbackNfsRunning()) {
                    names.add("loopbacknfs");
                }
                if (nfsi.hasFuseClientRunning() && nfsi.getFuseClientRunning()) {
                    // posixclientTypeToString returns null for types other than BASIC, GOLD and
                    // PLATINUM, so the list can hold null entries.
                    names.add(posixclientTypeToString(nfsi.getPosixClientType()));
                }
            } else {
                if (nfsi.hasLoopbackNfsConfigured() && nfsi.getLoopbackNfsConfigured()) {
                    names.add("loopbacknfs");
                }
                if (nfsi.hasPosixClientType()) {
                    names.add(posixclientTypeToString(nfsi.getPosixClientType()));
                }
            }
        }
        return names;
    }

    String formatFuseClientInfo(CLDBProto.FileServerInfo fs) {
        if (!fs.hasPosixClientInfo()) {
            return null;
        }
        CLDBProto.PosixClientInfo pcInfo = fs.getPosixClientInfo();
        return posixclientTypeToString(pcInfo.getClientType());
    }

    /**
     * Produces "posixclient" plus the tier, for example BASIC gives "posixclientbasic". Any other
     * type gives null.
     */
    String posixclientTypeToString(CLDBProto.PosixClientType type) {
        String svcName = "posixclient";
        switch (type) {
          case BASIC:
              svcName += "basic";
              break;
          case GOLD:
              svcName += "gold";
              break;
          case PLATINUM:
              svcName += "platinum";
              break;
          default:
              svcName = null;
        }

        return svcName;
    }

    /**
     * Returns the response only when the CLDB status is 0. Every other null return adds an error
     * to out first, except an empty cldb value, which returns null silently.
     */
    private CLDBProto.ClusterInfoResponse doClusterInfo(CommandOutput.OutputHierarchy out, boolean needCldbList) {
          try {
              CLDBProto.ClusterInfoRequest req = CLDBProto.ClusterInfoRequest.newBuilder()
                                                       .setCreds(getUserCredentials())
                                                       .setColumns(-1)
                                                       .setNeedCldbList(needCldbList)
                                                       .build();

              // An explicit cldb host takes precedence over a cluster name. With neither given,
              // the request goes to the default cluster.
              if (this.isParamPresent("cldb")) {
                  // CLDB host was supplied, use Rpc calls directly
                  int cldbPort = 7222;
                  String cldbHostStr = this.getParamTextValue("cldb", 0);
                  if (cldbHostStr == null || cldbHostStr.isEmpty()) {
                      return null;
                  }
                  // "host:port" is split on the colon. A port outside the valid range falls back
                  // to 7222. A non-numeric port throws and is reported by the outer catch as error
                  // 10003.
                  if (cldbHostStr.contains(":")) {
                      String arr[] = cldbHostStr.split(":");
                      cldbHostStr = arr[0];
                      cldbPort = Integer.valueOf(arr[1]);
                      if (!NodesCommonUtils.isValidPort(cldbPort)) {
                          cldbPort = 7222;
                      }
                  }
                  CLDBRpcCommonUtils.IpAddr cldbHost = new CLDBRpcCommonUtils.IpAddr(cldbHostStr);

                  // init RPC layer
                  try {
                      int port = Rpc.initialize(0, 0, null);
                      // A negative port from Rpc.initialize means the RPC stack did not start. An
                      // exception during initialization is reported the same way, as 10009.
                      if (port < 0) {
                          // Failed to initialize RPC stack
                          out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Failed to initialize Rpc"));
                          return null;
                      }
                  } catch(Exception e) {
                          out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Failed to initialize Rpc"));
                          return null;
                  }

                  // send request
                  byte[] data;
                  // A new binding is created for the given host on every call.
                  long binding = Rpc.createBindingFor(cldbHost.toByteArray(), cldbPort, null, Security.ServerKeyType.ServerKey.getNumber());
                  data = Rpc.sendRequest(binding, (int) (long) Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.ClusterInfoProc.getNumber(), req);

                  // A null reply means no answer came back from the CLDB. This is kept apart from
                  // a reply carrying a non-zero status.
                  if (data == null) {
                      out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                      return null;
                  }
                  // parse data
                  CLDBProto.ClusterInfoResponse resp = CLDBProto.ClusterInfoResponse.parseFrom(data);
                  int status = resp.getStatus();
                  if (status != 0) {
                      out.addError(new CommandOutput.OutputHierarchy.OutputError(status, Errno.toString(status)));
                      return null;
                  }
                  return resp;
              } else if (this.isParamPresent("cluster")) {
                  // cluster name was given
                  byte[] data;
                  data = CLDBRpcCommonUtils.getInstance().sendRequest (this.getParamTextValue("cluster", 0),
                                               (int) (long) Common.MapRProgramId.CldbProgramId.getNumber(),
                                               CLDBProto.CLDBProg.ClusterInfoProc.getNumber(), req,
                                               CLDBProto.ClusterInfoResponse.class);
                  if (data == null) {
                      out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                      return null;
                  }
                  // parse data
                  CLDBProto.ClusterInfoResponse resp = CLDBProto.ClusterInfoResponse.parseFrom(data);
                  int status = resp.getStatus();
                  if (status != 0) {
                      out.addError(new CommandOutput.OutputHierarchy.OutputError(status, Errno.toString(status)));
                      return null;
                  }
                  return resp;
            } else {
                  // no CLDB host nor cluster name were given, use the default cluster
                  byte[] data;
                  data = CLDBRpcCommonUtils.getInstance().sendRequest( (int) (long) Common.MapRProgramId.CldbProgramId.getNumber(),
                                               CLDBProto.CLDBProg.ClusterInfoProc.getNumber(), req,
                                               CLDBProto.ClusterInfoResponse.class);
                  if (data == null) {
                      out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                      return null;
                  }
                  // parse data
                  CLDBProto.ClusterInfoResponse resp = CLDBProto.ClusterInfoResponse.parseFrom(data);
                  int status = resp.getStatus();
                  if (status != 0) {
                      out.addError(new CommandOutput.OutputHierarchy.OutputError(status, Errno.toString(status)));
                      return null;
                  }
                  return resp;
            }
        } catch (Exception e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "doClusterInfo: " + Errno.toString(10003)));
            LOG.error("Exception during doClusterInfo", e);
        }
        return null;
    }

    /**
     * Picks the counter list by operation type and the window in seconds by suffix: 10s, 1m, 5m or
     * 15m. Durations and counts are parallel lists. For example, with durations [10,60,300,900]
     * and puts [5,20,80,200], DbPuts5m finds index 2 and returns 80.
     */
    private Long getDbStatValue(CLDBProto.NodeInfo stat, CLDBProto.DbNodeStats dbNodeStats) {
        int statDuration;
        List<Long> statValues;

        List<Integer> durations = dbNodeStats.getDurationsList();
        switch (stat) {
        case DbPuts10s:
            statDuration = 10;
            statValues = dbNodeStats.getPutsCountList();
            break;
        case DbPuts1m:
            statDuration = 60;
            statValues = dbNodeStats.getPutsCountList();
            break;
        case DbPuts5m:
            statDuration = 300;
            statValues = dbNodeStats.getPutsCountList();
            break;
        case DbPuts15m:
            statDuration = 900;
            statValues = dbNodeStats.getPutsCountList();
            break;
        case DbGets10s:
            statDuration = 10;
            statValues = dbNodeStats.getGetsCountList();
            break;
        case DbGets1m:
            statDuration = 60;
            statValues = dbNodeStats.getGetsCountList();
            break;
        case DbGets5m:
            statDuration = 300;
            statValues = dbNodeStats.getGetsCountList();
            break;
        case DbGets15m:
            statDuration = 900;
            statValues = dbNodeStats.getGetsCountList();
            break;
        case DbScans10s:
            statDuration = 10;
            statValues = dbNodeStats.getScansCountList();
            break;
        case DbScans1m:
            statDuration = 60;
            statValues =  dbNodeStats.getScansCountList();
            break;
        case DbScans5m:
            statDuration = 300;
            statValues = dbNodeStats.getScansCountList();
            break;
        case DbScans15m:
            statDuration = 900;
            statValues = dbNodeStats.getScansCountList();
            break;
        // Stats that are not DB puts, gets or scans yield 0.
        default:
            return 0L;
        }

        // Find the duration that we need to get the value for
        int index = durations.indexOf(statDuration);
        // If the wanted window was not reported, the value is 0.
        if (index == -1) {
            return 0L;
        }

        // If the lists differ in length, the index cannot be trusted to pair a duration with its
        // count, so 0 is returned.
        if (durations.size() != statValues.size()) {
            return 0L;
        }

        return statValues.get(index);
    }

    private void listCldbs(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        CLDBProto.ClusterInfoResponse resp = doClusterInfo(out, true);
        if (resp != null){
            String cldblist = resp.getCldbList();
            if (cldblist != null && !cldblist.isEmpty()) {
                out.addNode(new CommandOutput.OutputHierarchy.OutputNode("CLDBs", cldblist));
            }
        }
    }

    private void listZks(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        // Only the ZooKeeper connect string is used here, so the CLDB list is not requested.
        CLDBProto.ClusterInfoResponse resp = doClusterInfo(out, false);
        if (resp != null){
            String zklist = resp.getZkConnectString();
            if (zklist != null && !zklist.isEmpty()) {
                out.addNode(new CommandOutput.OutputHierarchy.OutputNode("Zookeepers", zklist));
            }
        }
    }
      private void listCldbZks(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        CLDBProto.ClusterInfoResponse resp = doClusterInfo(out, true);
        if (resp != null){
            String cldblist = resp.getCldbList();
            CommandOutput.OutputHierarchy.OutputNode node = new CommandOutput.OutputHierarchy.OutputNode();
            if (cldblist != null && !cldblist.isEmpty()) {
                node.addChild(new CommandOutput.OutputHierarchy.OutputNode("CLDBs", cldblist));
            }
            String zklist = resp.getZkConnectString();
            if (zklist != null && !zklist.isEmpty()) {
                node.addChild(new CommandOutput.OutputHierarchy.OutputNode("Zookeepers", zklist));
            }
            // The node is added even when both lists are empty.
            out.addNode(node);
        }
    }
    private void listapiservers(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        CLDBProto.GetApiServerInfoRequest.Builder req =  CLDBProto.GetApiServerInfoRequest.newBuilder().setCreds(getUserCredentials());

        try
        {
            byte [] replyData;
            if (this.isParamPresent("cluster")) {
                // cluster name was given
                replyData = CLDBRpcCommonUtils.getInstance().sendRequest(this.getParamTextValue("cluster", 0),(int)(long)Common.MapRProgramId.CldbProgramId.getNumber(),
                                                                    CLDBProto.CLDBProg.GetApiServerInfoProc.getNumber(),
                                                                    req.build(),
                                                                   CLDBProto.GetApiServerInfoResponse.class);
            } else {
               replyData = CLDBRpcCommonUtils.getInstance().sendRequest((int)(long)(Common.MapRProgramId.CldbProgramId.getNumber()),
                                                                    CLDBProto.CLDBProg.GetApiServerInfoProc.getNumber(),
                                                                    req.build(),
                                                                   CLDBProto.GetApiServerInfoResponse.class);
            }
            if (replyData == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                return;
            }

            CLDBProto.GetApiServerInfoResponse resp = CLDBProto.GetApiServerInfoResponse.parseFrom(replyData);
            // The apiServers child appears only when the list is non-empty. The enclosing node is
            // added either way.
            if (resp != null) {
                List<String> apiServerslist = resp.getApiServersList();
                CommandOutput.OutputHierarchy.OutputNode node = new CommandOutput.OutputHierarchy.OutputNode();
                if (apiServerslist != null && !apiServerslist.isEmpty()) {
                    node.addChild(new CommandOutput.OutputHierarchy.OutputNode("apiServers", apiServerslist));
                }
                out.addNode(node);
            }
        } catch(Exception e)
        {
           out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "listapiservers: " + Errno.toString(10003)));
           LOG.error("Exception during listapiservers", e);
        }
     }
    @Override
    public String getCommandUsage() {
        return "node list";
    }

    static class IpAddressNode extends CommandOutput.OutputHierarchy.OutputNode {
        public IpAddressNode (String name, Object value) {
            super(name, value);
        }

        /**
         * Joins the peer values with commas and adds no trailing comma. With no peers the result
         * is an empty string.
         */
        public String peersString() {
            StringBuffer sb = new StringBuffer();
            boolean addComma = false;
            for (CommandOutput.OutputHierarchy.OutputNode ipaddr : super.getPeers()) {
                if (addComma) {
                    sb.append(",");
                }

                sb.append(ipaddr.getValue().toString());
                addComma = true;
            }

            return sb.toString();
        }
    }
}
