package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cli.common.NodeField;
import com.galvitor.cli.common.PluggableAlarmUtil;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterTopologyRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterTopologyResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatStats;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.canRemoveSpRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.canRemoveSpResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.isCLDBMasterRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.isCLDBMasterResponse;
import com.galvitor.security.MaprSecurityException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import static com.galvitor.fs.proto.Common.MapRProgramId.CldbProgramId;

public class ServerCommands extends ListCommand implements CLIInterface {
    private static final Logger LOG = Logger.getLogger(ServerCommands.class); 
    /**
     * Per-topology-path totals used by toposize.
     */
    class DiskInfo {
        long diskTotal;
        long diskUsed;
        long diskAvailable;
        /**
         * The argument order is used, available, total, unlike the field order; callers in this
         * class pass values in GB.
         */
        public DiskInfo(long diskUsed, long diskAvailable, long diskTotal) {
            this.diskTotal = diskTotal;
            this.diskUsed = diskUsed;
            this.diskAvailable = diskAvailable;
        }
        public long getDiskTotal() {
            return diskTotal;
        }

        public long getDiskUsed() {
            return diskUsed;
        }

        public long getDiskAvailable() {
            return diskAvailable;
        }

        public void setDiskTotal(long total) {
            this.diskTotal = total;
        }

        public void setDiskUsed(long used) {
            this.diskUsed = used;
        }

        public void setDiskAvailable(long avail) {
            this.diskAvailable = avail;
        }
    }
    private static List<FileServerInfo> fsInfo = new ArrayList<FileServerInfo> ();
    private static int MAX_NODEFIELDINFO;
    public static Map<NodeField, FieldInfo> fieldTable;
    public static ImmutableMap.Builder<NodeField, FieldInfo> fieldTableBuilder; 
    static Map<String, CLDBProto.ListSortKey> nameToEnumMap;
    public ServerCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("serverCommands start");
        }
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);
        int port;
        try {
            // A failed RPC init is only printed and the command goes on; the returned port is not
            // used after this check.
            port = Rpc.initialize(0, 0, null);
            if (port < 0) {
              throw new java.io.IOException("Error in RPC init");
            }
        } catch (Exception e) {
            System.out.println("Exception in Rpc.initialize " + e);
        }
      
        // The field table is rebuilt from the shared builder on every run, so pluggable alarm
        // fields are appended for these credentials.
        fieldTable = PluggableAlarmUtil.appendNodeMap(getUserCredentials(),fieldTableBuilder);
        // The current maximum is passed in and the returned value replaces it.
        MAX_NODEFIELDINFO = PluggableAlarmUtil.getMaxNumNodes(getUserCredentials(), MAX_NODEFIELDINFO);
        String cmd = cliCommand.getCommandName();
        if (cmd.equalsIgnoreCase("list")) {
            int retval = processListCommand(out);
            // A nonzero result means an error was already added to out, so the partly built output
            // is returned as is.
            if (retval != 0) {
              return output;
            }
        } 
        else if (cmd.equalsIgnoreCase("toposize")) {
            topoSizeList(out);
            ProcessTopoSizeOutput(out);
        }
        else if (cmd.equalsIgnoreCase("topo")) {
            ClusterTopologyRequest.Builder req = ClusterTopologyRequest.newBuilder().setCreds(
                    getUserCredentials());
            if (isParamPresent("path")) {
                req.setPath(getParamTextValue("path", 0));
            }
            try {
                byte[] replyData;
                // The cluster parameter picks which cluster's CLDB gets the request; without it,
                // the overload with no cluster name is used.
                if (isParamPresent("cluster")) {
                    replyData = CLDBRpcCommonUtils.getInstance()
                         .sendRequest(getParamTextValue("cluster", 0), 
                                 CldbProgramId.getNumber(),
                                 CLDBProg.ClusterTopologyProc.getNumber(),
                                 req.build(),
                                 ClusterTopologyResponse.class);
                } else {
                    replyData = CLDBRpcCommonUtils.getInstance()
                            .sendRequest(
                                    CldbProgramId.getNumber(),
                                    CLDBProg.ClusterTopologyProc.getNumber(),
                                    req.build(),
                                    ClusterTopologyResponse.class);
                }
                // A null reply means no CLDB answered; this is reported as error 10009, not
                // thrown.
                if (replyData == null) {
                    out.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                    return output;
                }
                ClusterTopologyResponse resp = ClusterTopologyResponse.parseFrom(replyData);
                for (String n : resp.getNodeList()) {
                    OutputHierarchy.OutputNode topoInfo = new OutputHierarchy.OutputNode();
                    topoInfo.addChild(new OutputHierarchy.OutputNode("path", n));
                    out.addNode(topoInfo);
                }
            }  catch (MaprSecurityException e) {
                throw new CLIProcessingException("MaprSecurityException Exception", e);
            } catch(Exception e) {
                throw new CLIProcessingException("InvalidProtocolBufferException  Exception", e);
            }
        }
        else if (cmd.equalsIgnoreCase("move")) {
          try {
             return fileServerMove();
          } catch (Exception e) {
              throw new CLIProcessingException("Send request Exception", e);
          }
        } 
        else if (cmd.equalsIgnoreCase("refill")) {
          try {
             return refillFileServerSps();
          } catch (Exception e) {
              throw new CLIProcessingException("Send request Exception", e);
          }
        } 
        else if (cmd.equalsIgnoreCase("modify")) {
            try {
                return fileServerModify();
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } 
        else if (cmd.equalsIgnoreCase("allow-into-cluster")) {
            try {
                return fileServerAllowIntoCluster();
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } 
        else if (cmd.equalsIgnoreCase("maintenance")) {
            try {
                return fileServerMaintenance();
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } 
        else if (cmd.equalsIgnoreCase("failover")) {
            try{
                return failoverFileServer();
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } 
        else if (cmd.equalsIgnoreCase("canremovesp")) {
            try{
                if (isParamPresent("spid")) {
                    String spid = getParamTextValue("spid", 0);
                    return canRemoveSP(spid);
                } else {
                    LOG.error("Invalid request: SP id missing with canremovesp.");
                    out.addError(new OutputHierarchy.OutputError(22,
                            "Invalid request: Storagepool id missing with canremovesp"));
                    return output;
                }
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } 
        else if (cmd.equalsIgnoreCase("cldbmaster") || cmd.equalsIgnoreCase("cldbprimary")) {
          try{
             return cldbMaster();
          } catch (Exception e) {
              throw new CLIProcessingException("Send request Exception", e);
          }
       } 
 
        else if (cliCommand.getCommandName().equalsIgnoreCase("listcldbs")) {
            listCldbs(out);
        }
        else if (cliCommand.getCommandName().equalsIgnoreCase("listzookeepers")) {
            listZks(out);
        }
        else if (cliCommand.getCommandName().equalsIgnoreCase("listcldbzks")) {
            listCldbZks(out);
        } 
        else if (cliCommand.getCommandName().equalsIgnoreCase("listapiservers")) {
            listapiservers(out);
        }
        
        // A command name matching no branch falls through to here and returns an empty output.
        if (LOG.isDebugEnabled()) {
            LOG.debug("serverCommands end");
        }
        return output;
    }

    private int processListCommand(OutputHierarchy out) throws CLIProcessingException {
        // alarmednodes and nfsnodes exclude each other; using both gives error 22 before any
        // request is sent.
        if (getParamBooleanValue("alarmednodes", 0) && getParamBooleanValue("nfsnodes",0)) {
            out.addError(new OutputHierarchy.OutputError(22,"Cannot use both alarmednodes and nfsnodes together"));
            return  -1;
        }
        if (isParamPresent("sortby")) {
            String sortbyStr = getParamTextValue("sortby", 0);
            // The value is lowercased before lookup, so only lowercase keys in nameToEnumMap can
            // match.
            CLDBProto.ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());
            if (sortKey == null) {
                LOG.error("failed to set sort key. " + sortbyStr + " is not a valid keyword to sort nodes.");
                out.addError(new OutputHierarchy.OutputError(22,"Invalid sortkey: " + sortbyStr));
                return -1;
            }
        }

        // sortorder is valid only together with sortby and accepts asc or desc in any case.
        if (isParamPresent("sortorder")) {
            if (!isParamPresent("sortby")) {
                String msg = "Invalid use of sortorder. Must be used with sortby";
                LOG.error(msg);
                out.addError(new OutputHierarchy.OutputError(22, msg));
                return -1;
            }
    
            String sortOrder = getParamTextValue("sortorder", 0);
            if (!sortOrder.equalsIgnoreCase("asc") &&
                    !sortOrder.equalsIgnoreCase("desc"))  {
                String msg = "Invalid value for sortorder. Valid values are asc and desc";
                LOG.error(msg);
                out.addError(new OutputHierarchy.OutputError(22, msg));
                return -1;
            }
        }

        // Reached only after all checks pass, so bad input never triggers the service and node
        // fetch.
        getServicesInfo(); 
        list(out);
        return 0;
        
    }

    private void ProcessTopoSizeOutput(OutputHierarchy out) {
        // TreeMap keeps the paths in string order, so parents are listed before their children.
        Map<String, DiskInfo> topoSizeMap = new TreeMap<String, DiskInfo>();
        long diskUsedGB, diskAvailGB, diskTotalGB;
        long diskUsedNodeGB, diskAvailNodeGB, diskTotalNodeGB;
        topoSizeMap.clear();
        for (FileServerInfo fs : fsInfo) {
            FileServerHeartbeatStats hb = fs.getHbStats();
            // MB is turned into GB by integer division, so the fraction is dropped: 1500 MB counts
            // as 1 GB and 10240 MB as 10 GB, summed per node before rollup.
            diskUsedGB = diskUsedNodeGB = hb.getServerUsedSizeMB() / 1024;
            diskAvailGB = diskAvailNodeGB = hb.getServerAvailableSizeMB() / 1024;
            diskTotalGB = diskTotalNodeGB = hb.getServerCapacitySizeMB() / 1024;
            String nodeTopology = fs.getNetworkLocation();
            // add this node's sizes to every ancestor topology path
            while ((nodeTopology != "/") && (nodeTopology != null)) {
                nodeTopology = Util.getParentInTopology(nodeTopology);
                // This continue re-tests the loop condition, which is false for null, so the
                // node's walk ends here.
                if (nodeTopology == null)
                    continue;
                DiskInfo diskInfo = topoSizeMap.get(nodeTopology);
                if (diskInfo != null) {
                    // An ancestor that already has an entry gets this node's sizes added to its
                    // stored totals.
                    diskUsedGB = diskUsedNodeGB + diskInfo.getDiskUsed();
                    diskAvailGB = diskAvailNodeGB + diskInfo.getDiskAvailable();
                    diskTotalGB = diskTotalNodeGB + diskInfo.getDiskTotal();
                }
                topoSizeMap.put(nodeTopology, new DiskInfo(diskUsedGB, diskAvailGB, diskTotalGB));
            }
        }

        for (String rackPath : topoSizeMap.keySet()) {
            DiskInfo info = topoSizeMap.get(rackPath);
            OutputHierarchy.OutputNode topoSize = new OutputHierarchy.OutputNode();
            topoSize.addChild(new OutputHierarchy.OutputNode("path", rackPath));
            topoSize.addChild(new OutputHierarchy.OutputNode("TotalSpace(GB)", info.getDiskTotal()));
            topoSize.addChild(new OutputHierarchy.OutputNode("UsedSpace(GB)", info.getDiskUsed()));
            topoSize.addChild(new OutputHierarchy.OutputNode("AvailableSpace(GB)", info.getDiskAvailable()));
            out.addNode(topoSize);
        }
        // fsInfo is static and outlives this command, so it is emptied after output; otherwise the
        // next toposize run would count the same servers again.
        fsInfo.clear();
    }

    /**
     * A status of 0 means the storage pool can be removed and yields an empty output.
     */
    private CommandOutput canRemoveSP(String spid) throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);
        canRemoveSpRequest req = canRemoveSpRequest.newBuilder().setCreds(
                getUserCredentials()).setSpid(spid).build();
        byte[] replyData = null;
        try {
            if (isParamPresent("cluster")) {
                replyData =
                    CLDBRpcCommonUtils.getInstance()
                    .sendRequest(
                            getParamTextValue("cluster", 0), 
                            CldbProgramId.getNumber(),
                            CLDBProg.CanRemoveSPProc.getNumber(),
                            req, 
                            canRemoveSpResponse.class);
            } else {
                replyData =
                    CLDBRpcCommonUtils.getInstance()
                    .sendRequest(
                            CldbProgramId.getNumber(),
                            CLDBProg.CanRemoveSPProc.getNumber(),
                            req, 
                            canRemoveSpResponse.class);
            }
        } catch (Exception e) {
            throw new CLIProcessingException(e);
        }

        if (replyData == null) {
            out.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
            return output;
        }

        try { 
            canRemoveSpResponse resp = canRemoveSpResponse.parseFrom(replyData);
            if (resp == null) {
                out.addError(new OutputHierarchy.OutputError(10003, "Could not contact any CLDB for primary"));
                return output;
            }
            if (resp.getStatus() == 0) {
                return output;
            }
            LOG.error("node canRemoveSP: failed with status: " + resp.getStatus());
            // The server's status becomes the error code, and the error carries the spid so it can
            // be propagated.
            out.addError(new OutputHierarchy.OutputError(resp.getStatus(), "Can not remove SP: " + spid + ". " + resp.getErrMsg())
            .setPropagateErrorSupport(true).setField(spid));
            return output;
        } catch (Exception e) {
            LOG.error("node canRemoveSP: failed with Exception " + e);
            out.addError(new OutputHierarchy.OutputError(10003,
                    "node canRemoveSP: failed with Exception " + e));
            return output;
        }
    }

    private CommandOutput cldbMaster() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);
        // Unlike the other requests here, this one is built without user credentials.
        isCLDBMasterRequest  req = CLDBProto.isCLDBMasterRequest.newBuilder().build();
        byte[] replyData = null;
        try {
            if (isParamPresent("cluster")) {
                replyData =  CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), 
                        CldbProgramId.getNumber(), CLDBProg.IsCLDBMasterProc.getNumber(),
                        req, isCLDBMasterResponse.class);
            } else {
                replyData =  CLDBRpcCommonUtils.getInstance().sendRequest(
                        CldbProgramId.getNumber(), CLDBProg.IsCLDBMasterProc.getNumber(),
                        req, isCLDBMasterResponse.class);
            }
        } catch (Exception e) {
            throw new CLIProcessingException(e);
        }

        if (replyData == null) {
            out.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
            return output;
        }
        try {
            isCLDBMasterResponse resp =  isCLDBMasterResponse.parseFrom(replyData);
            if (resp == null) {
                out.addError(new OutputHierarchy.OutputError(10003, "Could not contact any CLDB for primary"));
                return output;
            }
            if (resp.getStatus() != 0){
                LOG.error("primary cldb node: failed with status: " + resp.getStatus());
                out.addError(new OutputHierarchy.OutputError(resp.getStatus(), "primary cldb node failed with status:" + resp.getStatus()));
                return output;
            }
            String master = resp.getCurrentMaster();
            // An empty current primary is reported as "No Primary" instead of a blank value.
            master = (master.equals("")) ? "No Primary" : resp.getCurrentMaster();
            out.addNode(new OutputHierarchy.OutputNode("cldbprimary", master));
        } catch (Exception e) {
            LOG.error("primary cldb node: failed with Exception " + e);
            out.addError(new OutputHierarchy.OutputError(10003,
                    "primary cldb node: failed with Exception " + e));
            return output;
        }
        return output;
    }
}
