/*
 * Runs the node subcommands: node listing with selectable columns, topology paths and per-path
 * disk totals, CLDB, ZooKeeper and API server discovery, and per-node actions such as move,
 * modify, maintenance, failover, refill and admission. executeRealCommand dispatches on the
 * command name. Most handlers build a protobuf request, send it to the CLDB through
 * CLDBRpcCommonUtils (choosing the cluster from -cluster), and turn the reply status into output
 * nodes or errors. Listing pages through FileServerListRequest and formats each FileServerInfo
 * against a BitSet of field numbers. The static fieldTable and MAX_NODEFIELDINFO are rebuilt at
 * the start of executeRealCommand and must exist before any column, filter or row work.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.BitSetBytesHelperUtils;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cli.common.NodeField;
import com.galvitor.cli.common.NodesCommonUtils;
import com.galvitor.cli.common.PluggableAlarmUtil;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.FilterInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterTopologyRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterTopologyResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatStats;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.MfsInstancesInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.NodeInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.canRemoveSpRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.canRemoveSpResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.isCLDBMasterRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.isCLDBMasterResponse;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.AlarmId;
import com.galvitor.fs.proto.Common.AlarmMsg;
import com.galvitor.fs.proto.Common.IPAddress;
import com.galvitor.fs.proto.Common.PluggableAlarm;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MaprSecurityException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import static com.galvitor.fs.proto.Common.MapRProgramId.CldbProgramId;

/**
 * Extends ListCommand so that node listing can use the paging hooks overridden below. One instance
 * is created per command run, holding the parsed input and the matched CLICommand. Instance state
 * (fsInfo and the two service maps) lives only for that run. fieldTable and MAX_NODEFIELDINFO are
 * static and are rewritten at the start of every executeRealCommand, so all instances share their
 * latest values.
 */
public class ServerCommands extends ListCommand implements CLIInterface {
    private static final Logger LOG = Logger.getLogger(ServerCommands.class);

    /**
     * Holds running disk totals for one topology path, filled by ProcessTopoSizeOutput in whole
     * gigabytes. The constructor takes used, available and total in that order, which differs from
     * the field declaration order. Callers must pass the values in that order, as
     * ProcessTopoSizeOutput does, or the totals land in the wrong columns of the toposize output.
     */
    class DiskInfo {
        long diskTotal;
        long diskUsed;
        long diskAvailable;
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
    };

    /**
     * This list is held per ServerCommands instance, so each command keeps its own entries.
     */
    private List<CLDBProto.FileServerInfo> fsInfo = new ArrayList<CLDBProto.FileServerInfo>();
    /**
     * Lists the services running on each node, keyed by the node's address string or hostname, as
     * formatFileServerInfo looks them up. getServicesInfo fills it from ZooKeeper. It stays null
     * when no connect string is found or the lookup throws, and then the service column prints an
     * empty string.
     */
    private Map<String, List<String>> runningServices = null;
    /**
     * Lists the services configured on each node, keyed like runningServices and filled by the
     * same ZooKeeper step in getServicesInfo. When null, the configured-service column prints an
     * empty string for every node.
     */
    private Map<String, List<String>> configuredServices = null;

    /**
     * Page size for listing: the most nodes asked for in one FileServerListRequest. It is passed
     * as the last argument of every getNextLimiter call in this class, for both list and toposize
     * paging.
     */
    public static final int NUM_NODES_PER_RPC = 100;

    /**
     * Names of the node command parameters. The parameter maps and lookups in this class spell the
     * same names as string literals, so changing one of these constants alone does not change
     * which option the parser accepts.
     */
    public static final String FILTER_PARAM_NAME         = "filter";
    public static final String COLUMNS_PARAM_NAME        = "columns";
    public static final String ALARMEDNODES_PARAM_NAME   = "alarmednodes";
    public static final String NFSNODES_PARAM_NAME       = "nfsnodes";    
    public static final String SORT_PARAM_NAME           = "sort";
    public static final String SORT_DIRECTION_PARAM_NAME = "dir";
    public static final String OUTPUT_PARAM_NAME         = "output";
    public static final String START_PARAM_NAME          =  "start";
    public static final String LIMIT_PARAM_NAME          =  "limit";
    public static final String TOPO_PARENT_PARAM_NAME    =  "path";
    public static final String CLIENTS_ONLY_PARAM_NAME   = "clientsonly";
    public static final String SP_CANREMOVE_PARAM_NAME   = "canremovesp";
    public static final String SP_CANREMOVE_SPID_PARAM_NAME = "spid";
    public static final String FILESERVER_ID_PARAM_NAME       = "serverids";
    public static final String HOSTID_PARAM_NAME            = "hostids";   
    public static final String FILESERVER_HOSTPORT_PARAM_NAME = "hostports";
    public static final String FILESERVER_NODES_PARAM_NAME    = "nodes";
    public static final String FILESERVER_MARKMAINTENANCE_TIMEOUT_MINUTES = "timeoutminutes";
    public static final String FILESERVER_TOPOLOGY_PARAM_NAME = "topology";
    public static final String BLOCK_OUT_MOVES_PARAM_NAME = "blockMovesOut";
    public static final String BLOCK_IN_MOVES_PARAM_NAME = "blockMovesIn";
    public static final String LOCAL_CONTAINERS_PARAM_NAME = "localcontainers";
    public static final String NUM_SPS_PERINSTANCE_PARAM = "numSpsPerInstance";
    public static final String NUM_INSTANCES_ON_A_NODE_PARAM = "numInstances";
    public static final String MEMORY_PERINSTANCE_PARAM = "memoryPerInstance";
    public static final String SORTBY_PARAM_NAME = "sortby";
    public static final String SORTING_ORDER_PARAM_NAME = "sortorder";
    public static final String ASCENDING_SORTING_ORDER_PARAM_NAME = "asc";
    public static final String DESCENDING_SORTING_ORDER_PARAM_NAME = "desc";
    public static final String ADD_SPINFO = "addspinfo";
    public static final String DEFAULT_LABEL = "default";    
    // Multi valued parameters that appear in the command line have form
    // param1,param2,param3
    public static final String MULTI_ARG_SEP = ",";
    /**
     * Name of the -cldb option. When it is present, doClusterInfo contacts one CLDB host directly
     * instead of going through a cluster name.
     */
    private static final String CLDB_PARAM_NAME = "cldb";

  /**
   * Text for the healthDesc column, keyed by the node state reported in FileServerInfo.
   * formatFileServerInfo prints "Unknown reason" for any state missing from this map or mapped to
   * blank text. The install-directory entry takes its path once, at class load, so a later change
   * to that directory is not reflected here.
   */
  private static Map<CLDBProto.NodeState, String> nodeStateDesc = new ImmutableMap.Builder<CLDBProto.NodeState, String>()
      .put(CLDBProto.NodeState.CRITICAL_NO_HEARTBEAT, "No heartbeat from node for more than 5 minutes")
      .put(CLDBProto.NodeState.CRITICAL_NO_DISKS, "All MapR-Fs disks on the node are dead or offlined")
      .put(CLDBProto.NodeState.CRITICAL_FILESERVER_REPLICATE, "FileServer process in replicate state")
      .put(CLDBProto.NodeState.CRITICAL_FILESERVER_DEAD, "FileServer process is dead/inactive")
      .put(CLDBProto.NodeState.CRITICAL_NFS_DEAD, "NFS process is dead")
      .put(CLDBProto.NodeState.CRITICAL_OPT_MAPR_FULL, "MapR Install directory " + MapRCliUtil.getMapRInstallDir() + " is full")
      .put(CLDBProto.NodeState.CRITICAL_HIGH_MFS_MEMORY, "FileServer process on the node has high memory usage")
      .put(CLDBProto.NodeState.MAINTENANCE_FILESERVER, "FileServer process in maintenance mode")
      .put(CLDBProto.NodeState.DRAINING_MISSING_HEARTBEAT, "No heartbeat from node for more than 60 seconds")
      .put(CLDBProto.NodeState.DRAINING_SERVICES_DOWN, "One or more services is down")
      .put(CLDBProto.NodeState.DRAINING_ALARMS_RAISED, "One or more alarms raised")
      .put(CLDBProto.NodeState.HEALTHY, "Healthy")
      .build();

  /**
   * Optional -cluster text parameter, merged into every parameter map below. When present, each
   * handler passes its value to the cluster-aware sendRequest overload. Otherwise the overload
   * without a cluster name is used.
   */
  private static Map<String, BaseInputParameter> baseParams = new ImmutableMap.Builder<String, BaseInputParameter>().
      put("cluster", new TextInputParameter("cluster", "cluster name", false, null)).
      build();

  /**
   * Help text for -sortby, built by the static block below in the form "<key|key|...>" from the
   * lower-cased ListSortKey names.
   */
  static String supportedSortKeys;
  /**
   * Maps each lower-cased sort key name to its enum value. processListCommand and
   * getFileServerListRequestBuilder lower-case the user's -sortby value before the lookup, so
   * matching ignores letter case.
   */
  static Map<String, CLDBProto.ListSortKey> nameToEnumMap = new HashMap<>();

  // Collects the node sort keys (lower-cased) and builds the "<a|b|...>" help text
  static {
    StringBuilder sb = new StringBuilder();
    CLDBProto.ListSortKey[] values = CLDBProto.ListSortKey.values();
    for (CLDBProto.ListSortKey key :  values) {
      // Only keys whose enum name starts with "Node" are offered. For example, if the keys were
      // NodeX and NodeY, the help text would be "<nodex|nodey>" and the map would hold "nodex" and
      // "nodey".
      if (key.name().startsWith("Node")) {
        nameToEnumMap.put(key.name().toLowerCase(), key);
        // The first key is appended bare and each later one gets a leading bar, so the help text
        // never ends with a separator.
        if (sb.length() == 0) {
          sb.append(key.name().toLowerCase());
        } else {
          sb.append("|" + key.name().toLowerCase());
        }
      }
    }
    // Wrapping in angle brackets happens after the loop. With no matching keys the help text is
    // just "<>".
    supportedSortKeys = "<" + sb.toString() + ">";
  }

    /**
     * Column table used for filters, column selection and output labels, keyed by NodeField.
     * executeRealCommand rebuilds it on each run from fieldTableBuilder plus pluggable node
     * alarms. getColumns, getFilters and formatFileServerInfo all read it, so none of them may run
     * before that assignment.
     */
    public static Map<NodeField, FieldInfo> fieldTable;

  /**
   * Holds one entry per built-in NodeInfo column: the field number (also its bit in the column
   * BitSet), a short and a long display name, and the value type. The builder is left unbuilt so
   * PluggableAlarmUtil.appendNodeMap can add alarm columns before producing fieldTable. Guava's
   * ImmutableMap.Builder rejects duplicate keys when the map is built, so each NodeField may
   * appear only once.
   */
  public static ImmutableMap.Builder<NodeField, FieldInfo> fieldTableBuilder = new ImmutableMap.Builder<NodeField, FieldInfo>()
  .put(new NodeField(CLDBProto.NodeInfo.Id), new FieldInfo(CLDBProto.NodeInfo.Id.getNumber(), "id", "id", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.Ip), new FieldInfo(CLDBProto.NodeInfo.Ip.getNumber(), "ip", "ip", String.class))
  .put(new NodeField(CLDBProto.NodeInfo.Hostname), new FieldInfo(CLDBProto.NodeInfo.Hostname.getNumber(), "hn", "hostname", String.class))
  .put(new NodeField(CLDBProto.NodeInfo.RackPath), new FieldInfo(CLDBProto.NodeInfo.RackPath.getNumber(), "rp", "racktopo", String.class))
  .put(new NodeField(CLDBProto.NodeInfo.SwitchPath), new FieldInfo(CLDBProto.NodeInfo.SwitchPath.getNumber(), "sp", "switchtopo", String.class))
  .put(new NodeField(CLDBProto.NodeInfo.Status), new FieldInfo(CLDBProto.NodeInfo.Status.getNumber(), "h", "health", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.StatusDesc), new FieldInfo(CLDBProto.NodeInfo.StatusDesc.getNumber(), "hd", "healthDesc", String.class))
  .put(new NodeField(CLDBProto.NodeInfo.Services), new FieldInfo(CLDBProto.NodeInfo.Services.getNumber(), "svc", "service", String.class))
  .put(new NodeField(CLDBProto.NodeInfo.ConfiguredServices), new FieldInfo(CLDBProto.NodeInfo.ConfiguredServices.getNumber(), "csvc", "configuredservice", String.class))
  .put(new NodeField(CLDBProto.NodeInfo.FSHB), new FieldInfo(CLDBProto.NodeInfo.FSHB.getNumber(), "fhb", "fs-heartbeat", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.JTHB), new FieldInfo(CLDBProto.NodeInfo.JTHB.getNumber(), "jhb", "jt-heartbeat", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.DiskTotal), new FieldInfo(CLDBProto.NodeInfo.DiskTotal.getNumber(), "dst", "dtotal", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.DiskUsed), new FieldInfo(CLDBProto.NodeInfo.DiskUsed.getNumber(), "dsu", "dused", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.DiskAvail), new FieldInfo(CLDBProto.NodeInfo.DiskAvail.getNumber(), "dsa", "davail", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.Rpc), new FieldInfo(CLDBProto.NodeInfo.Rpc.getNumber(), "rpc", "rpcs", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.RpcIn), new FieldInfo(CLDBProto.NodeInfo.RpcIn.getNumber(), "rpi", "rpcin", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.RpcOut), new FieldInfo(CLDBProto.NodeInfo.RpcOut.getNumber(), "rpo", "rpcout", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.DiskCount), new FieldInfo(CLDBProto.NodeInfo.DiskCount.getNumber(), "dsc", "disks", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.MapRDiskCount), new FieldInfo(CLDBProto.NodeInfo.MapRDiskCount.getNumber(), "nmd", "MapRfs disks", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.DiskReadOps), new FieldInfo(CLDBProto.NodeInfo.DiskReadOps.getNumber(), "dro", "dreads", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.DiskReadKbytes), new FieldInfo(CLDBProto.NodeInfo.DiskReadKbytes.getNumber(), "drk", "dreadK", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.DiskWriteOps), new FieldInfo(CLDBProto.NodeInfo.DiskWriteOps.getNumber(), "dwo", "dwrites", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.DiskWriteKbytes), new FieldInfo(CLDBProto.NodeInfo.DiskWriteKbytes.getNumber(), "dwk", "dwriteK", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.CpuCount), new FieldInfo(CLDBProto.NodeInfo.CpuCount.getNumber(), "cpc", "cpus", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.NumThreadsPerCore), new FieldInfo(CLDBProto.NodeInfo.NumThreadsPerCore.getNumber(), "tpc", "threadsPerCore", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.NumCoresPerSocket), new FieldInfo(CLDBProto.NodeInfo.NumCoresPerSocket.getNumber(), "cps", "coresPerSocket", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.NumSockets), new FieldInfo(CLDBProto.NodeInfo.NumSockets.getNumber(), "sck", "sockets", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.CpuUtil), new FieldInfo(CLDBProto.NodeInfo.CpuUtil.getNumber(), "cpu", "utilization", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.MemTotal), new FieldInfo(CLDBProto.NodeInfo.MemTotal.getNumber(), "mt", "mtotal", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.MemUsed), new FieldInfo(CLDBProto.NodeInfo.MemUsed.getNumber(), "mu", "mused", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.TTMapSlotsTotal), new FieldInfo(CLDBProto.NodeInfo.TTMapSlotsTotal.getNumber(), "tms", "ttmapSlots", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.TTMapSlotsOccupied), new FieldInfo(CLDBProto.NodeInfo.TTMapSlotsOccupied.getNumber(), "tmu", "ttmapUsed", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.TTReduceSlotsTotal), new FieldInfo(CLDBProto.NodeInfo.TTReduceSlotsTotal.getNumber(), "trs", "ttReduceSlots", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.TTReduceSlotsOccupied), new FieldInfo(CLDBProto.NodeInfo.TTReduceSlotsOccupied.getNumber(), "tru", "ttReduceUsed", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.FailedDisks), new FieldInfo(CLDBProto.NodeInfo.FailedDisks.getNumber(), "nfd", "faileddisks", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.NumInstances), new FieldInfo(CLDBProto.NodeInfo.NumInstances.getNumber(), "ni", "numInstances", String.class))
  .put(new NodeField(CLDBProto.NodeInfo.NumReportedInstances), new FieldInfo(CLDBProto.NodeInfo.NumReportedInstances.getNumber(), "nri", "numReportedInstances", String.class))
  .put(new NodeField(CLDBProto.NodeInfo.NumSpsPerInstance), new FieldInfo(CLDBProto.NodeInfo.NumSpsPerInstance.getNumber(), "nsp", "spsPerInstance", String.class))

  .put(new NodeField(CLDBProto.NodeInfo.LogLevelAlarm), new FieldInfo(CLDBProto.NodeInfo.LogLevelAlarm.getNumber(), "lla", "LogLevelAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.ServiceCLDBDownAlarm), new FieldInfo(CLDBProto.NodeInfo.ServiceCLDBDownAlarm.getNumber(), "sca", "ServiceCLDBDownNotRunningAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.ServiceFileserverDownAlarm), new FieldInfo(CLDBProto.NodeInfo.ServiceFileserverDownAlarm.getNumber(), "sfsa", "ServiceFileserverDownNotRunningAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.ServiceJTDownAlarm), new FieldInfo(CLDBProto.NodeInfo.ServiceJTDownAlarm.getNumber(), "sja", "ServiceJTDownNotRunningAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.ServiceTTDownAlarm), new FieldInfo(CLDBProto.NodeInfo.ServiceTTDownAlarm.getNumber(), "sta", "ServiceTTDownNotRunningAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.ServiceHBMasterDownAlarm), new FieldInfo(CLDBProto.NodeInfo.ServiceHBMasterDownAlarm.getNumber(), "shpa", "ServiceHBPrimaryDownNotRunningAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.ServiceHBRegionDownAlarm), new FieldInfo(CLDBProto.NodeInfo.ServiceHBRegionDownAlarm.getNumber(), "shra", "ServiceHBRegionDownNotRunningAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.ServiceNFSDownAlarm), new FieldInfo(CLDBProto.NodeInfo.ServiceNFSDownAlarm.getNumber(), "sna", "ServiceNFSDownNotRunningAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.ServiceNFS4DownAlarm), new FieldInfo(CLDBProto.NodeInfo.ServiceNFS4DownAlarm.getNumber(), "sn4a", "ServiceNFS4DownNotRunningAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.ServiceWebserverDownAlarm), new FieldInfo(CLDBProto.NodeInfo.ServiceWebserverDownAlarm.getNumber(), "swa", "ServiceWebserverDownNotRunningAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.ServiceHoststatsDownAlarm), new FieldInfo(CLDBProto.NodeInfo.ServiceHoststatsDownAlarm.getNumber(), "sha", "ServiceHoststatsDownNotRunningAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.ServiceHueDownAlarm), new FieldInfo(CLDBProto.NodeInfo.ServiceHueDownAlarm.getNumber(), "shuea", "ServiceHueDownNotRunningAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.ServiceHttpfsDownAlarm), new FieldInfo(CLDBProto.NodeInfo.ServiceHttpfsDownAlarm.getNumber(), "shfsa", "ServiceHttpfsDownNotRunningAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.ServiceBeeswaxDownAlarm), new FieldInfo(CLDBProto.NodeInfo.ServiceBeeswaxDownAlarm.getNumber(), "sbwa", "ServiceBeeswaxDownNotRunningAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.ServiceHiveMetaDownAlarm), new FieldInfo(CLDBProto.NodeInfo.ServiceHiveMetaDownAlarm.getNumber(), "shsma", "ServiceHiveDownNotRunningAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.ServiceHs2DownAlarm), new FieldInfo(CLDBProto.NodeInfo.ServiceHs2DownAlarm.getNumber(), "shsa", "ServiceHs2DownNotRunningAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.ServiceOozieDownAlarm), new FieldInfo(CLDBProto.NodeInfo.ServiceOozieDownAlarm.getNumber(), "sooza", "ServiceOozieDownNotRunningAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.DiskFailureAlarm), new FieldInfo(CLDBProto.NodeInfo.DiskFailureAlarm.getNumber(), "fda", "DiskFailureAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.VersionMismatchAlarm), new FieldInfo(CLDBProto.NodeInfo.VersionMismatchAlarm.getNumber(), "vma", "VersionMismatchAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.TimeSkewAlarm), new FieldInfo(CLDBProto.NodeInfo.TimeSkewAlarm.getNumber(), "tsa", "TimeSkewAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.HbProcessingSlow), new FieldInfo(CLDBProto.NodeInfo.HbProcessingSlow.getNumber(), "hps", "HbProcessingSlow", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.NodeRootPartitionFull), new FieldInfo(CLDBProto.NodeInfo.NodeRootPartitionFull.getNumber(), "rpf", "RootPartitionFullAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.NodeOptMapRFull), new FieldInfo(CLDBProto.NodeInfo.NodeOptMapRFull.getNumber(), "hmf", "HomeMapRFullAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.NodeCorePresent), new FieldInfo(CLDBProto.NodeInfo.NodeCorePresent.getNumber(), "ncp", "CorePresentAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.MfsThrottlingRpcs), new FieldInfo(CLDBProto.NodeInfo.MfsThrottlingRpcs.getNumber(), "mtr", "MfsThrottlingRpcs", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.NodeHighMfsMemory), new FieldInfo(CLDBProto.NodeInfo.NodeHighMfsMemory.getNumber(), "nhmm", "HighMfsMemoryAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.NodePamMisconfigured), new FieldInfo(CLDBProto.NodeInfo.NodePamMisconfigured.getNumber(), "pma", "PamMisconfiguredAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.NodeTTLocaldirFull), new FieldInfo(CLDBProto.NodeInfo.NodeTTLocaldirFull.getNumber(), "tla", "TTLocaldirFullAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.NodeNoHeartbeat), new FieldInfo(CLDBProto.NodeInfo.NodeNoHeartbeat.getNumber(), "nha", "NodeNoHeartbeatAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.NodeMaprUserMismatch), new FieldInfo(CLDBProto.NodeInfo.NodeMaprUserMismatch.getNumber(), "nma", "NodeMaprUserMismatchAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.NodeDuplicateHostId), new FieldInfo(CLDBProto.NodeInfo.NodeDuplicateHostId.getNumber(), "ndh", "NodeDuplicateHostIdAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.NodeMetricsWriteProblemAlarm), new FieldInfo(CLDBProto.NodeInfo.NodeMetricsWriteProblemAlarm.getNumber(), "nmw", "NodeMetricsWriteProblemAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.NodeTooManyContainersAlarm), new FieldInfo(CLDBProto.NodeInfo.NodeTooManyContainersAlarm.getNumber(), "nmc", "NodeTooManyContainersAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.NodeM7ConfigMismatchAlarm), new FieldInfo(CLDBProto.NodeInfo.NodeM7ConfigMismatchAlarm.getNumber(), "nca", "NodeM7ConfigMismatchAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.IncorrectTopologyAlarm), new FieldInfo(CLDBProto.NodeInfo.IncorrectTopologyAlarm.getNumber(), "ita", "IncorrectTopologyAlarm", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.VirtualIp), new FieldInfo(CLDBProto.NodeInfo.VirtualIp.getNumber(), "vip", "vip", String.class))
  .put(new NodeField(CLDBProto.NodeInfo.VirtualIpEnd), new FieldInfo(CLDBProto.NodeInfo.VirtualIpEnd.getNumber(), "vipe", "vipe", String.class))
  .put(new NodeField(CLDBProto.NodeInfo.NetMask), new FieldInfo(CLDBProto.NodeInfo.NetMask.getNumber(), "nm", "nm", String.class))
  .put(new NodeField(CLDBProto.NodeInfo.MacAddress), new FieldInfo(CLDBProto.NodeInfo.MacAddress.getNumber(), "mac", "mac", String.class))
  .put(new NodeField(CLDBProto.NodeInfo.Gateway), new FieldInfo(CLDBProto.NodeInfo.Gateway.getNumber(), "gw", "gw", String.class))
  .put(new NodeField(CLDBProto.NodeInfo.BytesReceived), new FieldInfo(CLDBProto.NodeInfo.BytesReceived.getNumber(), "br", "bytesReceived", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.BytesSent), new FieldInfo(CLDBProto.NodeInfo.BytesSent.getNumber(), "bs", "bytesSent", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.NumResyncSlots), new FieldInfo(CLDBProto.NodeInfo.NumResyncSlots.getNumber(), "nrs", "numResyncSlots", Integer.class))
  .put(new NodeField(CLDBProto.NodeInfo.CpuUptime), new FieldInfo(CLDBProto.NodeInfo.CpuUptime.getNumber(), "cpt", "uptime", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.BlockMovesOut), new FieldInfo(CLDBProto.NodeInfo.BlockMovesOut.getNumber(), "bmo", "blockMovesOut", Boolean.class))
  .put(new NodeField(CLDBProto.NodeInfo.BlockMovesIn), new FieldInfo(CLDBProto.NodeInfo.BlockMovesIn.getNumber(), "bmi", "blockMovesIn", Boolean.class))
  .put(new NodeField(CLDBProto.NodeInfo.DbPuts10s), new FieldInfo(CLDBProto.NodeInfo.DbPuts10s.getNumber(), "p10s", "numPutsInLastTenSeconds", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.DbPuts1m), new FieldInfo(CLDBProto.NodeInfo.DbPuts1m.getNumber(), "p1m", "numPutsInLastMinute", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.DbPuts5m), new FieldInfo(CLDBProto.NodeInfo.DbPuts5m.getNumber(), "p5m", "numPutsInLastFiveMinutes", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.DbPuts15m), new FieldInfo(CLDBProto.NodeInfo.DbPuts15m.getNumber(), "p15m", "numPutsInLastFifteenMinutes", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.DbGets10s), new FieldInfo(CLDBProto.NodeInfo.DbGets10s.getNumber(), "g10s", "numGetsInLastTenSeconds", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.DbGets1m), new FieldInfo(CLDBProto.NodeInfo.DbGets1m.getNumber(), "g1m", "numGetsInLastMinute", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.DbGets5m), new FieldInfo(CLDBProto.NodeInfo.DbGets5m.getNumber(), "g5m", "numGetsInLastFiveMinutes", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.DbGets15m), new FieldInfo(CLDBProto.NodeInfo.DbGets15m.getNumber(), "g15m", "numGetsInLastFifteenMinutes", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.DbScans10s), new FieldInfo(CLDBProto.NodeInfo.DbScans10s.getNumber(), "s10s", "numScansInLastTenSeconds", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.DbScans1m), new FieldInfo(CLDBProto.NodeInfo.DbScans1m.getNumber(), "s1m", "numScansInLastMinute", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.DbScans5m), new FieldInfo(CLDBProto.NodeInfo.DbScans5m.getNumber(), "s5m", "numScansInLastFiveMinutes", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.DbScans15m), new FieldInfo(CLDBProto.NodeInfo.DbScans15m.getNumber(), "s15m", "numScansInLastFifteenMinutes", Long.class))
  .put(new NodeField(CLDBProto.NodeInfo.ExtIp), new FieldInfo(CLDBProto.NodeInfo.ExtIp.getNumber(), "extIp", "extIp", String.class))
  .put(new NodeField(CLDBProto.NodeInfo.TypeOfClient), new FieldInfo(CLDBProto.NodeInfo.TypeOfClient.getNumber(), "cltype", "clienttype", String.class))
  .put(new NodeField(CLDBProto.NodeInfo.ClientHealth), new FieldInfo(CLDBProto.NodeInfo.ClientHealth.getNumber(), "clhealth", "clienthealth", String.class))
  .put(new NodeField(CLDBProto.NodeInfo.Labels), new FieldInfo(CLDBProto.NodeInfo.Labels.getNumber(), "lbl", "labels", String.class))
  .put(new NodeField(CLDBProto.NodeInfo.RdmaPort), new FieldInfo(CLDBProto.NodeInfo.RdmaPort.getNumber(), "rdp", "rdmaPort", String.class))
  .put(new NodeField(CLDBProto.NodeInfo.isFips), new FieldInfo(CLDBProto.NodeInfo.isFips.getNumber(), "isF", "isFips", Integer.class))
  ;

  // Highest field number among the CLDBProto.NodeInfo values.
  private static int MAX_NODEFIELDINFO = 1;

  static {
    // Scans every NodeInfo enum value rather than the table entries, so the bound also covers
    // fields that have no column. getColumns sets bits 0 through this value for "all".
    // executeRealCommand later replaces the value with whatever PluggableAlarmUtil.getMaxNumNodes
    // returns.
    CLDBProto.NodeInfo[] values = CLDBProto.NodeInfo.values();
    int max = 0;
    for (CLDBProto.NodeInfo value : values) {
      if (value.getNumber() > max) {
        max = value.getNumber();
      }
    }
    MAX_NODEFIELDINFO = max;
  }

  ///////////////////////////////////////////
  // Node List Command
  ///////////////////////////////////////////

  public static Map<String, BaseInputParameter> serverListParams = new ImmutableMap.Builder<String, BaseInputParameter>().
      putAll(baseParams).
      put("sort", new TextInputParameter("sort", "none", false, "hostname").setInvisible(true)).
      put("dir", new TextInputParameter("dir", "none", false, "ASC").setInvisible(true)).
      put("output", new TextInputParameter("output", "verbose", false, "verbose")).
      put("start", new IntegerInputParameter("start", "start", false, 0)).
      put("limit", new IntegerInputParameter("limit", "limit", false, Integer.MAX_VALUE)).
      put("filter", new FilterInputParameter("filter", "none", false, "none")).
      put("columns", new TextInputParameter("columns", "none", false, "all")).
      put("alarmednodes", new BooleanInputParameter("alarmednodes", "alarmednodes", false, 0)).
      put("clientsonly", new BooleanInputParameter("clientsonly", "clientsonly", false, false)).
      put("nfsnodes", new BooleanInputParameter("nfsnodes", "nfsnodes", false, 0)).
      put("zkconnect", new TextInputParameter("zkconnect", "ZooKeeper Connect String: 'host:port,host:port,host:port,...'", false, null)).
      put("sortby", new TextInputParameter("sortby", supportedSortKeys, false, null)).
      put("sortorder", new TextInputParameter("sortorder", "<asc|desc>", false, null)).
      put("addspinfo", new BooleanInputParameter("addspinfo", "add spinfo", false, false).setInvisible(true)).
      build();

  /**
   * Parameters for node topo. The optional -path is copied into ClusterTopologyRequest only when
   * present; otherwise the request carries credentials alone.
   */
  public static Map<String, BaseInputParameter> topoParams = new ImmutableMap.Builder<String, BaseInputParameter>().
      putAll(baseParams).
      put("path", new TextInputParameter("path", "path", false, null)).
      build();

  /**
   * Hidden start, limit and columns defaults for node toposize. getColumns turns the default
   * "dtotal,dused,davail,racktopo" into "dtotal,dused,davail,racktopo,ip,hn", because it contains
   * no whole "ip" entry and no "hn" or "hostname" text. With start 0 and limit Integer.MAX_VALUE,
   * pages continue until hasMore returns false.
   */
  public static Map<String, BaseInputParameter> topoSizeParams = new ImmutableMap.Builder<String, BaseInputParameter>().
      putAll(baseParams).
      put("start", new IntegerInputParameter("start", "start", false, 0).setInvisible(true)).
      put("limit", new IntegerInputParameter("limit", "limit", false, Integer.MAX_VALUE).setInvisible(true)).
      put("columns", new TextInputParameter("columns", "none", false, "dtotal,dused,davail,racktopo").setInvisible(true)).
      build();

  /**
   * Shared by cldbmaster and cldbprimary, which both run cldbMaster(). Only -cluster is accepted.
   */
  public static Map<String, BaseInputParameter> cldbPrimaryParams = new ImmutableMap.Builder<String, BaseInputParameter>().
      putAll(baseParams).
      build();

  /**
   * -spid is marked required here, yet executeRealCommand still checks that it is present and
   * reports error 22 with a message when it is missing.
   */
  public static Map<String, BaseInputParameter> canRemoveSpParams = new ImmutableMap.Builder<String, BaseInputParameter>().
      putAll(baseParams).
      put("spid", new TextInputParameter("spid", "spid", true, null)).
      build();

  /**
   * Both -serverids (a comma-separated list) and -topology are required. fileServerMove sends the
   * same topology for every id in the list.
   */
  public static Map<String, BaseInputParameter> moveParams = new ImmutableMap.Builder<String, BaseInputParameter>().
      putAll(baseParams).
      put("serverids", new TextInputParameter("serverids", "serverids", true, null)).
      put("topology", new TextInputParameter("topology", "topology", true, null)).
      build();

  /**
   * -nodes is required. The block-move flags and the three instance settings are optional here,
   * but fileServerModify rejects a call that gives none of them. numInstances, memoryPerInstance
   * and the block-move flags are hidden from the usage text.
   */
  public static Map<String, BaseInputParameter> modifyParams = new ImmutableMap.Builder<String, BaseInputParameter>().
      putAll(baseParams).
      put("nodes", new TextInputParameter("nodes", "nodes", true, null)).
      put("blockMovesOut", new BooleanInputParameter("blockMovesOut", "true/false",false, null).setInvisible(true)).
      put("blockMovesIn", new BooleanInputParameter("blockMovesIn", "true/false", false, null).setInvisible(true)).
      put("numSpsPerInstance", new IntegerInputParameter("numSpsPerInstance", "<number of SPs per mfs instance>", false, null)).
      put("numInstances", new IntegerInputParameter("numInstances", "<number of mfs instances on a node>", false, null).setInvisible(true)).
      put("memoryPerInstance", new IntegerInputParameter("memoryPerInstance", "<memory (in MB) for each mfs instance>", false, null).setInvisible(true)).
      build();

  /**
   * -hostids takes a comma-separated list of numeric host ids. fileServerAllowIntoCluster parses
   * and sends them one at a time.
   */
  public static Map<String, BaseInputParameter> allowIntoClusterParams = new ImmutableMap.Builder<String, BaseInputParameter>().
      putAll(baseParams).
      put("hostids", new TextInputParameter("hostids", "hostids", true, null)).
      build();

  // maintenance parameters.
  public static Map<String, BaseInputParameter> markMaintenanceParams = new ImmutableMap.Builder<String, BaseInputParameter>().
      putAll(baseParams).
      put("serverids", new TextInputParameter("serverids", "serverids", false, null)).
      put("nodes", new TextInputParameter("nodes", "nodes", false, null)).
      put("timeoutminutes", new IntegerInputParameter("timeoutminutes", "timeoutminutes", true, null)).
      build();

  /**
   * -nodes is optional in this map, but failoverFileServer reports error 22 without it.
   * -localcontainers defaults to false and is sent unchanged with every node.
   */
  public static Map<String, BaseInputParameter> failoverNodeParams = new ImmutableMap.Builder<String, BaseInputParameter>().
      putAll(baseParams).
      put("nodes", new TextInputParameter("nodes", "nodes", false, null)).
      put("localcontainers", new BooleanInputParameter("localcontainers", "localcontainers", false, 0)).
      build();

  // marks a node for maintenance
  static final CLICommand serverMarkMaintenanceCommand = new CLICommand(
      "maintenance",
      "usage: node maintenance (-serverids serverid[,servierid2] |  -nodes node1[,node2] -timeoutminutes [0|minutes] ",
      ServerCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      markMaintenanceParams,
      null);

  // failover command
  static final CLICommand serverFailoverCommand = new CLICommand(
      "failover",
      "usage: node failover -nodes node1[,node2] -localcontainers=[true|false]",
      ServerCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      failoverNodeParams,
      null).setUsageInVisible(true);

  // move command
  static final CLICommand serverMoveCommand = new CLICommand(
      "move",
      "usage: node move -serverids serverid[,serverid2,serverid3] -topology newtoplogy",
      ServerCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      moveParams,
      null).
      setShortUsage("node move -serverids serverid[,serverid2,serverid3] -topology topology -cluster clustername");

  // modify command
  static final CLICommand serverModifyCommand = new CLICommand(
      "modify",
      "usage: node modify -nodes hostname[,hostname] [-blockMovesOut true/false] [-blockMovesIn true/false] [-numSpsPerInstance<count>] [-memoryPerInstance<amount of memory>]",
      ServerCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      modifyParams,
      null).
      setShortUsage("node modify -nodes hostname[,hostname2,hostname3] -blockMovesOut true/false -blockMovesIn true/false [-numSpsPerInstance<count>] [-memoryPerInstance<amount of memory>]");

  // allow into cluster
  static final CLICommand allowIntoClusterCommand = new CLICommand(
      "allow-into-cluster",
      "usage: node allow-into-cluster -hostids hostid[,hostid2,hostid3]",
      ServerCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      allowIntoClusterParams,
      null).
      setShortUsage("node allow-into-cluster -hostids hostid[,hostid2,hostid3] -cluster clustername");

  // canremovesp command
  static final CLICommand canRemoveSpCommand = new CLICommand(
      "canremovesp",
      "usage: node -canremovesp <spid>",
      ServerCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      canRemoveSpParams,
      null).setShortUsage("node -canremovesp <spid>");


  // cldbmaster command
  static final CLICommand cldbMasterCommand = new CLICommand(
      "cldbmaster",
      "usage: node cldbmaster",
      ServerCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      cldbPrimaryParams,
      null).setShortUsage("node cldbmaster").setUsageInVisible(true);

  // cldbprimary command
  static final CLICommand cldbPrimaryCommand = new CLICommand(
      "cldbprimary",
      "usage: node cldbprimary",
      ServerCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      cldbPrimaryParams,
      null).setShortUsage("node cldbprimary");

  // node list command
  static final CLICommand serverListCommand = new CLICommand(
      "list",
      "usage: node list -output terse|verbose -h cldbIp -p cldbPort",
      ServerCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      serverListParams,
      null).setShortUsage("node list -h cldbIp (a.b.c.d) -p cldbPort");

  // node topo command
  static final CLICommand topoCommand = new CLICommand(
      "topo",
      "usage: node topo -h cldbIp (a.b.c.d) -p cldbPort",
      ServerCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      topoParams,
      null).
      setShortUsage("usage: node topo -h cldbIp (a.b.c.d)  -p cldbPort");


  /**
   * Registers node toposize. executeRealCommand runs topoSizeList to gather every node page into
   * fsInfo, then ProcessTopoSizeOutput to total disk space per topology path.
   */
  static final CLICommand topoSizeCommand = new CLICommand(
      "toposize",
      "usage: node toposize -h cldbIp (a.b.c.d) -p cldbPort",
      ServerCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      topoSizeParams,
      null).setShortUsage("node toposize -h cldbIp (a.b.c.d) -p cldbPort");

  /**
   * node listcldbs accepts -cluster or -cldb host[:port]. When both are given, doClusterInfo uses
   * -cldb.
   */
  private static final CLICommand listCldbsCommand = new CLICommand(
      "listcldbs",
      "usage: node listcldbs -cluster <clustername> | -cldb <cldb hostname/ip>",
      ServerCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String, BaseInputParameter>().
      putAll(baseParams).
      put("cldb", new TextInputParameter("cldb", "<cldb hostname|ip:port>", false, null)).
      build(),
      null).
      setShortUsage("node listcldbs -cluster <clustername> | -cldb <hostname|ip:port>");

  /**
   * Takes the same options as listcldbs. listZks asks doClusterInfo for cluster info without the
   * CLDB list and prints only the ZooKeeper connect string.
   */
  private static final CLICommand listZksCommand = new CLICommand(
      "listzookeepers",
      "usage: node listzookeepers -cluster <clustername>",
      ServerCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String, BaseInputParameter>().
      putAll(baseParams).
      put("cldb", new TextInputParameter("cldb", "<cldb hostname|ip:port>", false, null)).
      build(),
      null).
      setShortUsage("node listzookeepers -cluster <clustername> | -cldb <hostname|ip:port>");

  /**
   * Hidden command that prints the CLDB list and the ZooKeeper connect string together, as
   * children of one output node, through listCldbZks.
   */
  private static final CLICommand listCldbsAndZksCommand = new CLICommand(
      "listcldbzks",
      "usage: node listcldbzks -cluster <clustername> | -cldb <hostname|ip:port>",
      ServerCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String, BaseInputParameter>().
      putAll(baseParams).
      put("cldb", new TextInputParameter("cldb", "<cldb hostname|ip:port>", false, null)).
      build(),
      null).
      setShortUsage("node listcldbzks -cluster <clustername> | -cldb <hostname|ip:port>").setUsageInVisible(true);

  /**
   * Hidden command that accepts only -cluster. listapiservers sends GetApiServerInfoRequest to the
   * named or default cluster.
   */
  private static final CLICommand listapiserversCommand = new CLICommand(
      "listapiservers",
      "usage: node listapiservers -cluster <clustername>",
      ServerCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String, BaseInputParameter>().
      putAll(baseParams).
      build(),
      null).
      setShortUsage("node listapiservers -cluster <clustername>").setUsageInVisible(true);

  /**
   * -serverids is required. Its comma-separated ids are parsed one by one, as node move does.
   */
  public static Map<String, BaseInputParameter> refillParams = new ImmutableMap.Builder<String, BaseInputParameter>().
      putAll(baseParams).
      put("serverids", new TextInputParameter("serverids", "serverids", true, null)).
      build();

  /**
   * Registers node refill. refillFileServerSps handles it with one RPC per server id and one error
   * entry per failed id.
   */
  static final CLICommand serverRefillCommand = new CLICommand(
      "refill",
      "usage: node refill -serverids serverid[,serverid2,serverid3]",
      ServerCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      refillParams,
      null).
      setShortUsage("node refill -serverids serverid[,serverid2,serverid3] -cluster clustername");

  // node command
  public final static CLICommand serverCommands = new CLICommand("node",
      "node [list|move|modify|allow-into-cluster|services|topo|toposize|remove|heatmap|listcldbs|listzookeepers|cldbprimary|canremovesp|maintenance|metrics|listcldbzks|refill]",
      CLIUsageOnlyCommand.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new CLICommand[]{
          serverListCommand,
          serverMoveCommand,
          serverModifyCommand,
          allowIntoClusterCommand,
          cldbMasterCommand,
          cldbPrimaryCommand,
          canRemoveSpCommand,
          serverMarkMaintenanceCommand,
          topoCommand,
          topoSizeCommand,
          serverFailoverCommand,
          NodeRemoveCommand.nodeRemove,
          NodeMetricsCommand.nodeMetricsCmd,
          NodeMetricsCommand.showMemoryCmd,
          NodeServicesManagementCommand.nodeServices,
          Heatmap.heatmapCmds,
          listCldbsCommand,
          listZksCommand,
          listCldbsAndZksCommand,
          listapiserversCommand,
          serverRefillCommand
      })
      .setShortUsage("node [list|move|modify|allow-into-cluster|services|topo|remove|heatmap|listcldbs|listzookeepers|cldbprimary|canremovesp|maintenance|metrics|show|listcldbzks|refill]");

    /**
     * Stores the parsed input and the matched command in ListCommand. No RPC or ZooKeeper work
     * happens until executeRealCommand runs.
     */
    public ServerCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    /**
     * Entry point for every node subcommand registered with this class. It first initializes the
     * RPC layer and rebuilds fieldTable and MAX_NODEFIELDINFO, then dispatches on the command
     * name, ignoring case. list, toposize, topo and the list* commands write into this method's
     * output. The other handlers build and return their own CommandOutput, and any exception they
     * throw is rewrapped as CLIProcessingException.
     */
    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("serverCommands start");
        }
        // Collects results for the commands handled inline. Handlers that return early hand back
        // their own output object instead, so this one is dropped on those paths.
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);
        int port;
        try {
            // If initialization fails, including when a negative port comes back, the problem is
            // only printed to standard output and execution continues to the handler below.
            port = Rpc.initialize(0, 0, null);
            if (port < 0) {
              throw new java.io.IOException("Error in RPC init");
            }
        } catch (Exception e) {
            System.out.println("Exception in Rpc.initialize " + e);
        }
      
        // Must run before any handler. getColumns, getFilters and formatFileServerInfo read
        // fieldTable, and getColumns sizes its default BitSet from MAX_NODEFIELDINFO. Both are
        // static, so each run overwrites them for the whole class.
        fieldTable = PluggableAlarmUtil.appendNodeMap(getUserCredentials(),fieldTableBuilder);
        MAX_NODEFIELDINFO = PluggableAlarmUtil.getMaxNumNodes(getUserCredentials(), MAX_NODEFIELDINFO);
        String cmd = cliCommand.getCommandName();
        if (cmd.equalsIgnoreCase("list")) {
            // A non-zero result means processListCommand has already added a validation error to
            // out. No listing is attempted, and that error is what the caller receives.
            int retval = processListCommand(out);
            if (retval != 0) {
              return output;
            }
        } 
        else if (cmd.equalsIgnoreCase("toposize")) {
            // The order matters. topoSizeList fills fsInfo page by page, then
            // ProcessTopoSizeOutput totals and clears it. If topoSizeList stops on a connect
            // failure, the pages gathered before the failure are still totalled and printed
            // alongside the error.
            topoSizeList(out);
            ProcessTopoSizeOutput(out);
        }
        else if (cmd.equalsIgnoreCase("topo")) {
            // The request carries the caller's credentials and, when -path is given, that path.
            // The reply is a list of topology strings.
            ClusterTopologyRequest.Builder req = ClusterTopologyRequest.newBuilder().setCreds(
                    getUserCredentials());
            if (isParamPresent("path")) {
                req.setPath(getParamTextValue("path", 0));
            }
            try {
                byte[] replyData;
                // With -cluster the request goes to that cluster's CLDB; otherwise the default
                // cluster is used. The same two-way choice appears in every CLDB call below.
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
                // A null reply from CLDBRpcCommonUtils is reported as error 10009 with the connect
                // message rather than thrown, and the method returns at once.
                if (replyData == null) {
                    out.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                    return output;
                }
                // Each topology string in the reply becomes its own output node with a single
                // "path" child, in the order the reply lists them.
                ClusterTopologyResponse resp = ClusterTopologyResponse.parseFrom(replyData);
                for (String n : resp.getNodeList()) {
                    OutputHierarchy.OutputNode topoInfo = new OutputHierarchy.OutputNode();
                    topoInfo.addChild(new OutputHierarchy.OutputNode("path", n));
                    out.addNode(topoInfo);
                }
            }  catch (MaprSecurityException e) {
                // Security failures keep their own message. Every other exception, including a
                // protobuf parse error, is wrapped by the next catch.
                throw new CLIProcessingException("MaprSecurityException Exception", e);
            } catch(Exception e) {
                throw new CLIProcessingException("InvalidProtocolBufferException  Exception", e);
            }
        }
        else if (cmd.equalsIgnoreCase("move")) {
          try {
             // Mutation handlers return their own output, so the per-id or per-host errors they
             // record are what the caller sees. An exception thrown from inside them becomes a
             // CLIProcessingException.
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
                // canremovesp needs a storage pool id. Without one, the command logs the problem
                // and reports error 22 instead of sending a request.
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
            // These four commands write into out. Their failures appear as errors in that output
            // rather than as thrown exceptions.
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
        
        if (LOG.isDebugEnabled()) {
            LOG.debug("serverCommands end");
        }
        // Reached by list, toposize, topo, the list* commands and any name that matched no branch.
        // For an unmatched name the output is empty.
        return output;
    }

    /**
     * Validates list options before any network access. It returns -1 after adding error 22 for
     * the first problem found. On success it loads service info from ZooKeeper, runs the inherited
     * paging loop and returns 0.
     */
    private int processListCommand(OutputHierarchy out) throws CLIProcessingException {
        // alarmednodes and nfsnodes are two node filters the command does not combine, so giving
        // both is rejected outright.
        if (getParamBooleanValue("alarmednodes", 0) && getParamBooleanValue("nfsnodes",0)) {
            out.addError(new OutputHierarchy.OutputError(22,"Cannot use both alarmednodes and nfsnodes together"));
            return  -1;
        }
        if (isParamPresent("sortby")) {
            String sortbyStr = getParamTextValue("sortby", 0);
            // The lookup uses the lower-cased text, so "NodeX" and "nodex" would resolve to the
            // same key. An unknown name stops the command here, before
            // getFileServerListRequestBuilder repeats the same lookup.
            CLDBProto.ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());
            if (sortKey == null) {
                LOG.error("failed to set sort key. " + sortbyStr + " is not a valid keyword to sort nodes.");
                out.addError(new OutputHierarchy.OutputError(22,"Invalid sortkey: " + sortbyStr));
                return -1;
            }
        }

        // sortorder without sortby is rejected. Any value other than asc or desc, in any letter
        // case, is also rejected: "DESC" passes and "down" fails.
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

        // Services must be loaded before list() runs, because formatFileServerInfo reads
        // runningServices and configuredServices while it formats each page.
        getServicesInfo(); 
        list(out);
        return 0;
        
    }

    /**
     * Totals disk space per topology path from the nodes gathered in fsInfo, then emits one output
     * node per path. Sizes arrive in MB and are divided by 1024 with integer division, per node,
     * before any summing. So 2047 MB counts as 1 GB and 1023 MB as 0.
     */
    private void ProcessTopoSizeOutput(OutputHierarchy out) {
        // A TreeMap keeps the paths in natural string order, which is the order the loop at the
        // end emits them.
        Map<String, DiskInfo> topoSizeMap = new TreeMap<String, DiskInfo>();
        long diskUsedGB, diskAvailGB, diskTotalGB;
        long diskUsedNodeGB, diskAvailNodeGB, diskTotalNodeGB;
        topoSizeMap.clear();
        for (FileServerInfo fs : fsInfo) {
            FileServerHeartbeatStats hb = fs.getHbStats();
            // The node's own sizes stay in the *NodeGB variables so they can be added at every
            // ancestor. The *GB variables hold the value about to be written for the current path.
            diskUsedGB = diskUsedNodeGB = hb.getServerUsedSizeMB() / 1024;
            diskAvailGB = diskAvailNodeGB = hb.getServerAvailableSizeMB() / 1024;
            diskTotalGB = diskTotalNodeGB = hb.getServerCapacitySizeMB() / 1024;
            String nodeTopology = fs.getNetworkLocation();
            // add this node's sizes to every ancestor topology path
            while ((nodeTopology != "/") && (nodeTopology != null)) {
                // The node's own location is not used as a key. Totals go only to the paths
                // Util.getParentInTopology returns while walking upward.
                nodeTopology = Util.getParentInTopology(nodeTopology);
                // continue re-evaluates the while test, and a null path ends the walk there.
                if (nodeTopology == null)
                    continue;
                DiskInfo diskInfo = topoSizeMap.get(nodeTopology);
                // When the path already has a total, the node's sizes are added to it. For
                // example, a node using 3 GB reaching a path that already holds 5 GB stores 8 GB.
                if (diskInfo != null) {
                    diskUsedGB = diskUsedNodeGB + diskInfo.getDiskUsed();
                    diskAvailGB = diskAvailNodeGB + diskInfo.getDiskAvailable();
                    diskTotalGB = diskTotalNodeGB + diskInfo.getDiskTotal();
                }
                topoSizeMap.put(nodeTopology, new DiskInfo(diskUsedGB, diskAvailGB, diskTotalGB));
            }
        }

        // Emits one output node per path with the path and its total, used and available space,
        // all in GB as accumulated above.
        for (String rackPath : topoSizeMap.keySet()) {
            DiskInfo info = topoSizeMap.get(rackPath);
            OutputHierarchy.OutputNode topoSize = new OutputHierarchy.OutputNode();
            topoSize.addChild(new OutputHierarchy.OutputNode("path", rackPath));
            topoSize.addChild(new OutputHierarchy.OutputNode("TotalSpace(GB)", info.getDiskTotal()));
            topoSize.addChild(new OutputHierarchy.OutputNode("UsedSpace(GB)", info.getDiskUsed()));
            topoSize.addChild(new OutputHierarchy.OutputNode("AvailableSpace(GB)", info.getDiskAvailable()));
            out.addNode(topoSize);
        }
        // fsInfo is emptied after output; otherwise a later toposize run on this instance would
        // count the same servers again.
        fsInfo.clear();
    }

    /**
     * Asks the CLDB whether the given storage pool can be removed. A zero status returns output
     * with no nodes and no errors, which is the success case. A non-zero status becomes an error
     * carrying that status, the CLDB's message and the spid as its field, with error propagation
     * turned on.
     */
    private CommandOutput canRemoveSP(String spid) throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);
        canRemoveSpRequest req = canRemoveSpRequest.newBuilder().setCreds(
                getUserCredentials()).setSpid(spid).build();
        byte[] replyData = null;
        try {
            // The -cluster overload targets the named cluster; the other overload uses the default
            // cluster. An exception while sending is rethrown, but a null reply is reported as
            // error 10009.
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
            // Status 0 means the pool can be removed. The caller then gets output with neither
            // nodes nor errors.
            if (resp.getStatus() == 0) {
                return output;
            }
            LOG.error("node canRemoveSP: failed with status: " + resp.getStatus());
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

    /**
     * Queries which CLDB is currently primary and prints it under "cldbprimary". The request
     * carries no credentials. A non-zero status is logged and returned as an error with that
     * status code.
     */
    private CommandOutput cldbMaster() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);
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
            // An empty current-primary string is printed as "No Primary" rather than as an empty
            // value.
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

    /**
     * Moves each listed file server to the given topology, with one RPC per id. A problem with one
     * id (a bad number, null reply, error status or unparsable reply) is recorded as an error and
     * the loop continues. An exception while sending aborts all remaining ids.
     */
    private CommandOutput fileServerMove() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        // lets get list of serverIDs.  A comma separated list of serverIDs will be received.
        List<String> serverIds = new ArrayList<String>();
        String fileServerIds = getParamTextValue("serverids", 0);
        // split drops trailing empty strings, so "5,6," yields two ids. "5,,6" yields an empty
        // middle entry that fails parsing below. Entries are not trimmed, so " 6" also fails.
        if(fileServerIds.contains(",")) {
            serverIds.addAll(Arrays.asList(fileServerIds.split(",")));
        } else {
            serverIds.add(fileServerIds);
        }

        // now convert strings into long serverIDs
        for(String serverIdString : serverIds) {
            long serverId = -1;
                try {
                    // Parsing through BigInteger and then longValue keeps the low 64 bits, so ids
                    // above Long.MAX_VALUE are accepted. "18446744073709551615" becomes -1, the
                    // same bit pattern that Long.toUnsignedString prints back in node list. Wider
                    // values keep only their low 64 bits.
                    serverId = new BigInteger(serverIdString).longValue();
                } catch (NumberFormatException e) {
                    LOG.error("node move: Invalid serverId specified");
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid serverid " + serverIdString + " specified"));
                    continue;
                }

            // The topology is read again for each id, but the same value is sent every time.
            String topology = getParamTextValue("topology", 0);
            CLDBProto.FileServerMoveRequest req = CLDBProto.FileServerMoveRequest.newBuilder().
                    setServerId(serverId).setTopology(topology).setCreds(getUserCredentials()).build();

            byte[] replyData = null;
            try {
                if (isParamPresent("cluster")) {
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.FileServerMoveProc.getNumber(), req, CLDBProto.FileServerMoveResponse.class);
                } else {
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.FileServerMoveProc.getNumber(), req, CLDBProto.FileServerMoveResponse.class);
                }
            } catch (Exception e) {
                throw new CLIProcessingException(e);
            }

            // A null reply skips only this id; the later ids are still sent.
            if (replyData == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                continue;
            }
            try {
                CLDBProto.FileServerMoveResponse resp = CLDBProto.FileServerMoveResponse.parseFrom(replyData);

                // The error text comes from the reply's errMsg when it is set, otherwise from
                // Errno.toString of the status. The error carries the status as its code.
                if (resp.getStatus() != 0) {
                    String errMsg = Errno.toString(resp.getStatus());
                    if (resp.hasErrMsg())
                        errMsg = resp.getErrMsg();
                    final String msg = "node move for fileServer " + serverId + " failed with " + errMsg;
                    LOG.error(msg);
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), msg));
                }
            } catch (Exception e) {
                LOG.error("node move: failed with InvalidProtocolBufferException " + e + " for server " + serverIdString);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "node move: failed with InvalidProtocolBufferException " + e + " for server " + serverIdString));
            }
        }
        return output;
    }

    /**
     * Sends a refill request for each listed server id. Ids are split and parsed exactly as in
     * fileServerMove, with the same per-id handling. Bad ids, null replies, error statuses and
     * parse failures are reported and skipped, and an exception while sending aborts the rest.
     */
    private CommandOutput refillFileServerSps() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        // lets get serverid string first and convert it into long.
        String fileServerIds = getParamTextValue("serverids", 0);
        List<String> serverIds = new ArrayList<String>();
        if(fileServerIds.contains(",")) {
            serverIds.addAll(Arrays.asList(fileServerIds.split(",")));
        } else {
            serverIds.add(fileServerIds);
        }

        for(String fsIdStr : serverIds) {
            long fsId = -1;
            try {
                fsId = new BigInteger(fsIdStr).longValue();
            } catch (NumberFormatException e) {
                LOG.error("node refill: Invalid serverId specified");
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid serverid " + fsIdStr + " specified"));
                continue;
            }

            // Each refill request carries the parsed id through setFsId, along with the caller's
            // credentials.
            CLDBProto.FileServerRefillRequest req = CLDBProto.FileServerRefillRequest.newBuilder().setFsId(fsId).setCreds(getUserCredentials()).build();

            byte[] replyData = null;
            try {
                if (isParamPresent("cluster")) {
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.FileServerRefillProc.getNumber(), req, CLDBProto.FileServerMoveResponse.class);
                } else {
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.FileServerRefillProc.getNumber(), req, CLDBProto.FileServerMoveResponse.class);
                }
            } catch (Exception e) {
                throw new CLIProcessingException(e);
            }

            if (replyData == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                continue;
            }

            try {
                // The reply is parsed as FileServerRefillResponse. A non-zero status is reported
                // with the reply's errMsg when set, and with Errno text otherwise.
                CLDBProto.FileServerRefillResponse resp = CLDBProto.FileServerRefillResponse.parseFrom(replyData);

                if (resp.getStatus() != 0) {
                    String errMsg = Errno.toString(resp.getStatus());
                    if (resp.hasErrMsg())
                        errMsg = resp.getErrMsg();
                    final String msg = "node refill for fileServer " + fsId + " failed with " + errMsg;
                    LOG.error(msg);
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), msg));
                }

            } catch (Exception e) {
                LOG.error("node refill: failed with InvalidProtocolBufferException " + e + " for server " + fsIdStr);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "node refill: failed with InvalidProtocolBufferException " + e + " for server " + fsIdStr));
            }
        }
        return output;
    }


    /**
     * Applies the same settings to each host in -nodes. All options are validated and merged into
     * one FileServerModifyRequest before any RPC, so an invalid value sends nothing at all. The
     * request is then copied per host with only the hostname changed.
     */
    private CommandOutput fileServerModify() throws CLIProcessingException {
        final CommandOutput output = new CommandOutput();
        final CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        // lets get hostnames first.  A comma separated list of hostnames will be received.
        List<String> hostnames = new ArrayList<String>();
        // Hostnames are split on commas with no trimming or validation. Each one becomes the
        // hostname of its own request.
        String hosts = getParamTextValue("nodes", 0);
        if(hosts.contains(",")) {
            hostnames.addAll(Arrays.asList(hosts.split(",")));
        } else {
            hostnames.add(hosts);
        }

        // At least one of the five optional settings must be given. Otherwise error 22 is returned
        // without contacting the CLDB.
        if(!isParamPresent("blockMovesIn") && ! isParamPresent("blockMovesOut") && ! isParamPresent("numSpsPerInstance")
                    && ! isParamPresent("numInstances") && !isParamPresent("memoryPerInstance"))  {
            String errMsg = "node modify: invalid arguments. One of  " +
                                "-blockMovesOut" + " " +
                                "-blockMovesIn" + " " +
                                "-numSpsPerInstance" + " " +
                                "-numInstances" + " " +
                                "-memoryPerInstance" + " " +
                                "needs to be specified";
            LOG.error(errMsg);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, errMsg));
            return output;
        }

        CLDBProto.FileServerModifyRequest.Builder builder = CLDBProto.FileServerModifyRequest.newBuilder();

        builder.setCreds(getUserCredentials());

        // Block-move flags are set only when given, so an absent flag stays unset in the request
        // rather than being sent as false.
        if(isParamPresent("blockMovesOut")) {
            builder.setBlockMovesOut(getParamBooleanValue("blockMovesOut", 0));
        }

        if(isParamPresent("blockMovesIn")) {
            builder.setBlockMovesIn(getParamBooleanValue("blockMovesIn", 0));
        }

        // MfsInstancesInfo is created lazily, so it is attached only when at least one instance
        // setting was given. The checks allow 0 for numSpsPerInstance and numInstances but require
        // memoryPerInstance above 0. For example, -numInstances 0 passes while -memoryPerInstance
        // 0 returns error 22.
        CLDBProto.MfsInstancesInfo.Builder mfsInstancesInfoBuilder = null;

        if(isParamPresent("numSpsPerInstance")) {
            final int numSpsPerInstance = getParamIntValue("numSpsPerInstance", 0);
            if(numSpsPerInstance < 0) {
                String errMsg = "Invalid Value for numSpsPerInstance. Must be greater than or equal to Zero";
                LOG.error(errMsg);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22, errMsg));
                return output;
            }
            if (mfsInstancesInfoBuilder == null) {
                mfsInstancesInfoBuilder = CLDBProto.MfsInstancesInfo.newBuilder();
            }

            mfsInstancesInfoBuilder.setNumSpsPerInstance(numSpsPerInstance);
        }

        if(isParamPresent("memoryPerInstance")) {
            final int memoryPerInstance = getParamIntValue("memoryPerInstance", 0);
            if(memoryPerInstance <= 0) {
                String errMsg = "Invalid Value for memoryPerInstance. Must be greater than Zero";
                LOG.error(errMsg);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22, errMsg));
                return output;
            }

            if (mfsInstancesInfoBuilder == null) {
                mfsInstancesInfoBuilder = CLDBProto.MfsInstancesInfo.newBuilder();
            }
            mfsInstancesInfoBuilder.setMemoryPerInstance(memoryPerInstance);
        }

        if(isParamPresent("numInstances")) {
            final int numInstances = getParamIntValue("numInstances", 0);
            if(numInstances < 0) {
                String errMsg = "Invalid Value for numInstances. Must be greater than or equal to Zero";
                LOG.error(errMsg);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22, errMsg));
                return output;
            }

            if (mfsInstancesInfoBuilder == null) {
                mfsInstancesInfoBuilder = CLDBProto.MfsInstancesInfo.newBuilder();
            }
            mfsInstancesInfoBuilder.setNumInstances(numInstances);
        }

        if(mfsInstancesInfoBuilder != null) {
            builder.setMfsInstancesInfo(mfsInstancesInfoBuilder.build());
        }

        final CLDBProto.FileServerModifyRequest commonReq = builder.build();

        for(String host : hostnames) {

            // newBuilder(commonReq) copies every shared field, so only setHostname differs between
            // the requests sent to different hosts.
            final CLDBProto.FileServerModifyRequest req = CLDBProto.FileServerModifyRequest.newBuilder(commonReq).setHostname(host).build();

            byte[] replyData = null;
            try {
                if (isParamPresent("cluster")) {
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.FileServerModifyProc.getNumber(), req, CLDBProto.FileServerModifyResponse.class);
                } else {
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.FileServerModifyProc.getNumber(), req, CLDBProto.FileServerModifyResponse.class);
                }
            } catch (Exception e) {
                throw new CLIProcessingException(e);
            }

            if (replyData == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                continue;
            }

            try {
                CLDBProto.FileServerModifyResponse resp = CLDBProto.FileServerModifyResponse.parseFrom(replyData);
                // This handler checks errMsg first and falls back to Errno.toString. The text
                // chosen is the same as in the other handlers.
                if (resp.getStatus() != 0) {
                    String errMsg;
                    if(resp.hasErrMsg()) {
                        errMsg = resp.getErrMsg();
                    } else {
                        errMsg = Errno.toString(resp.getStatus());
                    }
                    final String msg = "node modify for " + host + " failed with " + errMsg;
                    LOG.error(msg);
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), msg));
                }

            } catch (Exception e) {
                // Any exception while parsing the reply for this host becomes error 10003 naming
                // the host, and the loop moves on to the next host.
                final String msg = "node modify for " + host + " failed due to exception " + e.toString();
                LOG.error(msg);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, msg));
            }

        }
        return output;
    }


    /**
     * Admits each listed host id into the cluster, sending one FileServerAllowIntoClusterRequest
     * per id. Parsing and error handling match fileServerMove. Each bad id, null reply, error
     * status or parse failure adds an error and moves on, and an exception while sending aborts
     * the rest.
     */
    private CommandOutput fileServerAllowIntoCluster() throws CLIProcessingException {

        final CommandOutput output = new CommandOutput();
        final CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        List<String> serverIds = new ArrayList<String>();
        String fileServerIds = getParamTextValue("hostids", 0);
        if(fileServerIds.contains(",")) {
            serverIds.addAll(Arrays.asList(fileServerIds.split(",")));
        } else {
            serverIds.add(fileServerIds);
        }

        for(String serverIdString : serverIds) {
            long serverId = -1;
            try {
                // Uses the same BigInteger-to-long parsing as move, so unsigned 64-bit host ids
                // are accepted and sent as their two's-complement long.
                serverId = new BigInteger(serverIdString).longValue();
            } catch (NumberFormatException e) {
                LOG.error("node allow-into-cluster: Invalid hostid specified");
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid hostid " + serverIdString + " specified"));
                continue;
            }

            final CLDBProto.FileServerAllowIntoClusterRequest req = CLDBProto.FileServerAllowIntoClusterRequest.newBuilder().setServerId(serverId).setCreds(getUserCredentials()).build();

            byte[] replyData = null;
            try {
                if (isParamPresent("cluster")) {
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.FileServerAllowIntoClusterProc.getNumber(), req, CLDBProto.FileServerAllowIntoClusterResponse.class);
                } else {
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.FileServerAllowIntoClusterProc.getNumber(), req, CLDBProto.FileServerAllowIntoClusterResponse.class);
                }
            } catch (Exception e) {
                throw new CLIProcessingException(e);
            }

            if (replyData == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                continue;
            }

            try {
                CLDBProto.FileServerAllowIntoClusterResponse resp = CLDBProto.FileServerAllowIntoClusterResponse.parseFrom(replyData);
                if (resp.getStatus() != 0) {
                    String errMsg = Errno.toString(resp.getStatus());
                    if (resp.hasErrMsg())
                        errMsg = resp.getErrMsg();
                    final String msg = "node allow-into-cluster for hostid " + serverId + " failed with " + errMsg;
                    LOG.error(msg);
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), msg));
                }
            } catch (Exception e) {

                final String msg = "node allow-into-cluster: failed with InvalidProtocolBufferException " + e + " for hostid " + serverIdString;
                LOG.error(msg);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, msg));
            }

        }
        return output;
    }

    /**
     * Sets the maintenance timeout for each listed server, chosen either by numeric server id or
     * by node address, never a mix of the two. Exactly one of -serverids and -nodes must be
     * present; otherwise error 22 is returned before any request. Per-entry failures are recorded
     * and skipped, and an exception while sending aborts the rest.
     */
    private CommandOutput fileServerMaintenance() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        if(isParamPresent("serverids") && isParamPresent("nodes")) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Please specify either nodes or serverids not both"));
            return output;
        } else if (!isParamPresent("serverids") && !isParamPresent("nodes")) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Please specify either nodes or serverids atleast one option is required"));
            return output;
        }

        // This flag decides how every entry is read: as a numeric server id or as a node address.
        boolean serverIds = isParamPresent("serverids");
        String serversString = "";
        List<String> servers = new ArrayList<String>();

        if(serverIds) {
            serversString = getParamTextValue("serverids", 0);
        } else {
            serversString = getParamTextValue("nodes", 0);
        }

        if(serversString.contains(",")) {
            servers.addAll(Arrays.asList(serversString.split(",")));
        } else {
            servers.add(serversString);
        }

        for(String server : servers) {
            // The required timeout is read for each entry, but the value is the same throughout
            // the loop.
            int timeOutMinutes = getParamIntValue("timeoutminutes",0);
            CLDBProto.FileServerMarkMaintenanceRequest.Builder req = CLDBProto.FileServerMarkMaintenanceRequest.newBuilder().setMaintenanceTimeOutMinutes(timeOutMinutes).setCreds(getUserCredentials());

            if(serverIds) {
                long serverId = -1;
                try {
                    // Id parsing mirrors node move, including acceptance of unsigned 64-bit
                    // values.
                    serverId = new BigInteger(server).longValue();
                } catch (NumberFormatException e) {
                    LOG.error("node maintenance: Invalid serverId specified for server " + server);
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid serverid " + server + " specified"));
                    continue;
                }
                req.setServerId(serverId);
            } else {
                // node given by address: IPv6 goes as an address message, IPv4 as an int
                final CLDBRpcCommonUtils.IpAddr ipAddr = new CLDBRpcCommonUtils.IpAddr(server);
                // If the text is not a valid address, neither host field is set, and the request
                // goes out with only the timeout and credentials.
                if (ipAddr.isValid()) {
                    if (ipAddr.hasIpv6()) {
                        req.setHostIpAddr(ipAddr.toIpAddrMsg());
                    } else {
                        req.setHostIP(ipAddr.toInt());
                    }
                }
            }


            byte[] replyData = null;
            try {
                if (isParamPresent("cluster")) {
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.FileServerMarkMaintenanceProc.getNumber(), req.build(), CLDBProto.FileServerMarkMaintenanceResponse.class);
                } else {
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.FileServerMarkMaintenanceProc.getNumber(), req.build(), CLDBProto.FileServerMarkMaintenanceResponse.class);
                }
            } catch (Exception e) {
                throw new CLIProcessingException(e);
            }

            if (replyData == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                continue;
            }

            try {
                CLDBProto.FileServerMarkMaintenanceResponse resp = CLDBProto.FileServerMarkMaintenanceResponse.parseFrom(replyData);

                // The error text prefers the reply's errMsg over Errno.toString, and the error
                // names the server text as the user entered it.
                if (resp.getStatus() != 0) {
                    String errMsg = Errno.toString(resp.getStatus());
                    if (resp.hasErrMsg())
                        errMsg = resp.getErrMsg();
                    final String msg = "node maintenance for fileServer " + server + " failed with " + errMsg;
                    LOG.error(msg);
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), msg));
                }

            } catch (Exception e) {
                LOG.error("node maintenance: failed with InvalidProtocolBufferException " + e + " for server " + server);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "node maintenance: failed with InvalidProtocolBufferException " + e + " for server " + server));
            }
        }
        return output;
    }

    /**
     * Requests failover for each node named in -nodes. It sends the hostname text as given
     * together with the -localcontainers flag. A missing -nodes returns error 22. Per-node null
     * replies, error statuses and parse failures add an error and continue, and an exception while
     * sending aborts the rest.
     */
    private CommandOutput failoverFileServer() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        if (!isParamPresent("nodes")) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Please specify one or more nodes on which the " +
                "primaries and vips need to be failed over"));
            return output;
        }

        String serversString = "";
        List<String> servers = new ArrayList<String>();
        serversString = getParamTextValue("nodes", 0);
        if(serversString.contains(","))
            servers.addAll(Arrays.asList(serversString.split(",")));
        else
            servers.add(serversString);

        // Read once, outside the loop, because the flag applies to every node.
        boolean failoverLocalContainers = getParamBooleanValue("localcontainers", 0);

        for (String server : servers) {

            CLDBProto.FileServerFailoverRequest.Builder req = CLDBProto.FileServerFailoverRequest.newBuilder();
            req.setCreds(getUserCredentials());
            // The node text is sent as the hostname unchanged. No address parsing happens here,
            // unlike node maintenance.
            req.setHostname(server);
            req.setFailoverLocalContainers(failoverLocalContainers);

            byte[] replyData = null;
            try {
                if(isParamPresent("cluster"))
                  replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber() , CLDBProto.CLDBProg.FileServerFailoverProc.getNumber(), req.build(), CLDBProto.FileServerFailoverResponse.class);
                else
                  replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.FileServerFailoverProc.getNumber(), req.build(), CLDBProto.FileServerFailoverResponse.class);
            } catch (Exception e) {
                throw new CLIProcessingException(e);
            }

            if (replyData == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                continue;
            }

            try {
                CLDBProto.FileServerFailoverResponse resp = CLDBProto.FileServerFailoverResponse.parseFrom(replyData);
                if (resp.getStatus() != 0) {
                    String errMsg = Errno.toString(resp.getStatus());
                        if(resp.hasErrMsg())
                            errMsg = resp.getErrMsg();
                    String msg = "node failover for fileServer " + server + " failed with " + errMsg;
                    LOG.error(msg);
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), msg));
                    continue;
                }
            } catch (Exception e) {
                LOG.error("node failover: failed with InvalidProtocolBufferException " + e + " for server " + server);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "node failover: failed with InvalidProtocolBufferException " + e + " for server " + server));
                continue;
            }
        }
        return output;
    }

    /**
     * Builds the first list request from the command options. It sets the filters resolved through
     * fieldTable, the selected columns, the alarmed, NFS and client flags, the first-page limiter
     * and optional sorting.
     */
    private CLDBProto.FileServerListRequest.Builder getFileServerListRequestBuilder() throws CLIProcessingException {
        List<CLIProto.Filter> filters = getFilters(fieldTable, "filter");

        BitSet columns = getColumns();
        // Columns are sent in two forms built from the same BitSet: a byte string from toByteArray
        // and a long from BitSetBytesHelperUtils.convert.
        ByteString bString = ByteString.copyFrom(BitSetBytesHelperUtils.toByteArray(columns));
        long columnsOld = BitSetBytesHelperUtils.convert(columns);

        boolean alarmedNodes = getParamBooleanValue("alarmednodes", 0);
        boolean nfsNodes = getParamBooleanValue("nfsnodes", 0);
        boolean clientsOnly = getParamBooleanValue("clientsonly", 0);
        // -clientsonly forces the NFS-nodes flag in the request. A clients-only listing therefore
        // sends nfsnodes true even when -nfsnodes was not given.
        nfsNodes |= clientsOnly;

        // For the first page, the previous start and the original start are both the -start value,
        // the previous count is 0, and the page size is NUM_NODES_PER_RPC.
        CLIProto.Limiter limiter = getNextLimiter(getParamIntValue("start", 0),
                0, getParamIntValue("start", 0), getParamIntValue("limit", 0), NUM_NODES_PER_RPC);
        CLDBProto.FileServerListRequest.Builder req = CLDBProto.FileServerListRequest.newBuilder()
                .setCreds(getUserCredentials())
                .addAllFilter(filters)
                .setColumns(columnsOld)
                .setAlarmednodes(alarmedNodes)
                .setNfsnodes(nfsNodes)
                .setLimiter(limiter)
                .setColumnsAdd(bString);

        // addspinfo is hidden. Only an explicit true sets AddSpInfoToLabels. The per-pool labels
        // that addLabelsInfo prints depend on spId being present in the reply.
        if (isParamPresent("addspinfo") && getParamBooleanValue("addspinfo", 0)) {
            req.setAddSpInfoToLabels(true);
        }
        if(isParamPresent("sortby")) {
            String sortbyStr = getParamTextValue("sortby", 0);
            CLDBProto.ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());
            // An unknown key is only logged here; on the list path, processListCommand has already
            // rejected it.
            if(sortKey != null) {
                req.setSortKey(sortKey);
            } else {
                LOG.error("failed to set sort key: " +  sortbyStr + " is not a valid keyword to sort nodes");
            }
            if(isParamPresent("sortorder")) {
                String sortOrder = getParamTextValue("sortorder", 0);
                // Descending order is requested only for "desc" in any letter case. Any other
                // value, including "asc", sends false.
                req.setSortDescending(sortOrder.equalsIgnoreCase("desc"));
            }
        }
        return req;

    }

    /**
     * Paging hook for ListCommand. The first call (no previous request) builds the request from
     * the options. Later calls copy the previous request unchanged except for the limiter.
     * getNextLimiter recomputes it from the previous start, the number of nodes in the last reply,
     * and the original -start and -limit.
     */
    @Override
    public CLDBProto.FileServerListRequest buildNextRequest(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
        CLDBProto.FileServerListRequest.Builder newReqBuilder = null;
        if (prevReq != null) {
            newReqBuilder = CLDBProto.FileServerListRequest.newBuilder((CLDBProto.FileServerListRequest)prevReq);
        } else {
            newReqBuilder = getFileServerListRequestBuilder();
        }

        if (prevResp != null) {
            // prevStart is read from the copied builder, so it is the start of the request that
            // was just answered.
            int prevStart = newReqBuilder.getLimiter().getStart();
            // getInfoCount is the number of nodes in that reply's repeated field, not a
            // cluster-wide total.
            int prevCount = ((CLDBProto.FileServerListResponse)prevResp).getInfoCount();
            int origStart = getParamIntValue("start", 0);
            int origLimit = getParamIntValue("limit", 0);
            newReqBuilder.setLimiter(getNextLimiter(prevStart, prevCount, origStart, origLimit, NUM_NODES_PER_RPC));
        }

        return newReqBuilder.build();
    }

    /**
     * Paging stop test. It passes the original -start and -limit, the start of the request just
     * sent, and the node count in its reply to the inherited four-argument hasMore. Both arguments
     * are cast without null checks, so callers must supply a sent request and its parsed reply.
     * topoSizeList guarantees this by short-circuiting its first iteration.
     */
    @Override
    public boolean hasMore(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
        return hasMore(
                getParamIntValue("start", 0),
                getParamIntValue("limit", 0),
                ((CLDBProto.FileServerListRequest)prevReq).getLimiter().getStart(),
                ((CLDBProto.FileServerListResponse)prevResp).getInfoCount()
        );
    }

    /**
     * Appends one output node per FileServerInfo in the page. With -clientsonly, each node goes
     * through formatClientsOnlyFileServerInfo, and nodes it drops (null) are skipped. Otherwise
     * formatFileServerInfo prints the selected columns.
     */
    @Override
    public void processResponse(CommandOutput.OutputHierarchy out, MessageLite resp) throws CLIProcessingException {
        // Recomputed for each page from the same options, so every page prints the same columns.
        BitSet columns = getColumns();
        // Terse mode is chosen only when -output is exactly "terse", matched case-sensitively.
        // "Terse" gives verbose output.
        boolean terse = getParamTextValue("output", 0).equals("terse");
        boolean clientsInfoOnly = getParamBooleanValue("clientsonly", 0);

        CLDBProto.FileServerListResponse response = (CLDBProto.FileServerListResponse) resp;
        for (CLDBProto.FileServerInfo fs : response.getInfoList()) {
            if(clientsInfoOnly) {
                CommandOutput.OutputHierarchy.OutputNode outNode = formatClientsOnlyFileServerInfo(fs, terse);
                if(outNode != null)
                    out.addNode(outNode);
            } else
                out.addNode(formatFileServerInfo(fs, terse, columns));
        }
        // Only pages that carry a total pass it to setTotal.
        if (response.hasTotal())
            out.setTotal(response.getTotal());
    }

    /**
     * Sends one list page to the named or default cluster. An exception while sending is rethrown
     * as CLIProcessingException. A null reply is logged and returned as null, which topoSizeList
     * reports as error 10009. A reply that fails to parse is rethrown by
     * getFileServerListResponse.
     */
    @Override
    public CLDBProto.FileServerListResponse sendRequest(MessageLite request) throws CLIProcessingException {
        CLDBProto.FileServerListRequest req = (CLDBProto.FileServerListRequest) request;
        byte[] replyData = null;
        try {
            if(isParamPresent("cluster"))
                replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber() , CLDBProto.CLDBProg.FileServerListProc.getNumber(), req, CLDBProto.FileServerListResponse.class);
            else
                replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.FileServerListProc.getNumber(), req, CLDBProto.FileServerListResponse.class);
        } catch (Exception e) {
            throw new CLIProcessingException(e);
        }

        if (replyData != null) {
            return getFileServerListResponse(replyData);
        }

        LOG.error("RPC Request to list Nodes failed. No data returned");
        return null;
    }

    /**
     * Wraps InvalidProtocolBufferException so that callers only ever see CLIProcessingException
     * for a bad reply.
     */
    private CLDBProto.FileServerListResponse getFileServerListResponse(byte[] replyData) throws CLIProcessingException {
        try {
            return CLDBProto.FileServerListResponse.parseFrom(replyData);
        } catch (InvalidProtocolBufferException ipbe) {
            throw new CLIProcessingException("Exception while parsing the RPC response data into FileServerListResponse proto object.", ipbe);
        }
    }

    /**
     * Builds the first toposize request. It uses the same credentials, column encoding and
     * first-page limiter as the list builder, but sets no filters, node flags or sort key.
     */
    private CLDBProto.FileServerListRequest.Builder getFileServerTopoSizeListRequestBuilder() throws CLIProcessingException {
        BitSet columns = getColumns();

        ByteString bString = ByteString.copyFrom(BitSetBytesHelperUtils.toByteArray(columns));
        long columnsOld = BitSetBytesHelperUtils.convert(columns);

        CLIProto.Limiter limiter = getNextLimiter(getParamIntValue("start", 0),
                0, getParamIntValue("start", 0), getParamIntValue("limit", 0), NUM_NODES_PER_RPC);
        CLDBProto.FileServerListRequest.Builder req = CLDBProto.FileServerListRequest.newBuilder()
                .setCreds(getUserCredentials())
                .setColumns(columnsOld)
                .setLimiter(limiter)
                .setColumnsAdd(bString);

        return req;
    }

    /**
     * Applies the same paging rule as buildNextRequest but starts from the toposize builder. Later
     * pages keep the first request and change only the limiter.
     */
    private CLDBProto.FileServerListRequest buildTopoSizeNextRequest(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
        CLDBProto.FileServerListRequest.Builder newReqBuilder = null;
        if (prevReq != null) {
            newReqBuilder = CLDBProto.FileServerListRequest.newBuilder((CLDBProto.FileServerListRequest)prevReq);
        } else {
            newReqBuilder = getFileServerTopoSizeListRequestBuilder();
        }

        if (prevResp != null) {
            int prevStart = newReqBuilder.getLimiter().getStart();
            int prevCount = ((CLDBProto.FileServerListResponse)prevResp).getInfoCount();
            int origStart = getParamIntValue("start", 0);
            int origLimit = getParamIntValue("limit", 0);
            newReqBuilder.setLimiter(getNextLimiter(prevStart, prevCount, origStart, origLimit, NUM_NODES_PER_RPC));
        }

        return newReqBuilder.build();
    }


    /**
     * Pulls every page of nodes for toposize into fsInfo. A null reply adds error 10009 and stops
     * the loop, keeping the pages already stored. The timing lines log only when debug logging is
     * on.
     */
    private void topoSizeList(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        long time = System.currentTimeMillis();
        long start = System.currentTimeMillis();

        MessageLite req = null;
        MessageLite resp = null;

        // The first clause is true only before the first request, so hasMore is never called with
        // null arguments.
        while ((req == null && resp == null) || hasMore(req, resp)) {

            req = buildTopoSizeNextRequest(req, resp);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Perf::buildTopoSizeNextRequest() = " + (System.currentTimeMillis() - time));
                time = System.currentTimeMillis();
            }

            resp = sendRequest(req);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Perf::sendRequest() = " + (System.currentTimeMillis() - time));
                time = System.currentTimeMillis();
            }

            if (resp == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service. Check if at least one CLDB is running."));
                return;
            }

            processTopoSizeResponse(resp);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Perf::processTopoSizeResponse() = " + (System.currentTimeMillis() - time));
                time = System.currentTimeMillis();
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Perf::list() = " + (System.currentTimeMillis() - start));
        }
    }

    private void processTopoSizeResponse(MessageLite resp) throws CLIProcessingException {
        CLDBProto.FileServerListResponse response = (CLDBProto.FileServerListResponse) resp;
        for (CLDBProto.FileServerInfo fs : response.getInfoList()) {
            // Entries from every page of this command go into the same list.
            fsInfo.add(fs);
        }
    }

    /**
     * Loads the running and configured service lists from ZooKeeper for the listing. The connect
     * string comes from the named cluster's configuration, or the default one. -zkconnect is used
     * only when that string is null or blank. With no usable string, or on any Throwable from the
     * lookup, the service maps keep their previous values and listing continues.
     */
    private void getServicesInfo() throws CLIProcessingException {

        String zkConnectString = null;
        String clusterName = "";
        if(isParamPresent("cluster")) {
           clusterName = getParamTextValue("cluster", 0);
           zkConnectString = com.galvitor.cli.MapRCliUtil.getZkConnect(clusterName);
        } else
           zkConnectString = com.galvitor.cli.MapRCliUtil.getZkConnect();

        if((zkConnectString == null || zkConnectString.trim().isEmpty())  &&
                isParamPresent("zkconnect")) {
            zkConnectString = getParamTextValue("zkconnect", 0);
        }

        if(zkConnectString == null || zkConnectString.trim().isEmpty()) {
            //Do not connect to ZK if no connect string found.
            LOG.error("zkConnectString is null/empty. Cannot proceed further.");
            return;
        }

        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("getServicesInfo start");
                LOG.debug("findServicesRunningHierarchy");
            }
            // An empty clusterName means -cluster was not given, so the lookups without a cluster
            // name are used.
            if(clusterName.isEmpty()) {
              runningServices = NodesCommonUtils.findServicesRunningHierarchy(zkConnectString);
              configuredServices = NodesCommonUtils.findServicesConfiguredHierarchy(zkConnectString);
            } else {
              runningServices = NodesCommonUtils.findServicesRunningHierarchy(zkConnectString, clusterName);
              configuredServices = NodesCommonUtils.findServicesConfiguredHierarchy(zkConnectString, clusterName);
            }
        } catch(Throwable t) {
            LOG.error("Error while trying to fetch services info from ZK. Check ZK connection", t);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("getServicesInfo end");
        }
    }

    /**
     * Returns the BitSet of NodeInfo field numbers to fetch and print. BitSet.set(0,
     * MAX_NODEFIELDINFO+1) turns on bits 0 through MAX_NODEFIELDINFO inclusive, and that set is
     * used as-is when -columns is "all" or null. Otherwise FilterUtil.getColumns converts the
     * named columns against fieldTable, replacing the full set.
     */
    private BitSet getColumns() throws CLIProcessingException {
        BitSet columns = new BitSet();
        columns.set(0, MAX_NODEFIELDINFO+1);
        String columnsString = getParamTextValue("columns", 0);

        if (columnsString == null || columnsString.equals("all")) {
            //do nothing....
        } else {
            // The ip and hostname columns are always added so each row can still be matched to a
            // node. The ip check compares whole column names; the hostname check is a substring
            // test on the raw parameter text.
            if (!hasColumn(columnsString, "ip")) {
                // For example, "dtotal,vip" has no whole "ip" entry, so ",ip" is appended, giving
                // "dtotal,vip,ip".
                columnsString = columnsString.concat(",ip");
            }
            if (!columnsString.contains("hn") && !columnsString.contains("hostname")) {
                columnsString = columnsString.concat(",hn");
            }

            // trim removes only the outer spaces; spaces around commas are left for
            // FilterUtil.getColumns to handle.
            columns = FilterUtil.getColumns(fieldTable, columnsString.trim());
        }
        return columns;
    }

    /**
     * Returns true when any comma-separated entry, once trimmed, equals name exactly. " ip "
     * matches "ip", while "vip" and "ipx" do not.
     */
    private static boolean hasColumn(String columnsString, String name) {
        for (String c : columnsString.split(",")) {
            if (c.trim().equals(name)) {
                return true;
            }
        }
        return false;
    }

    //Maps a node state to an int code used for filtering.
    public static int formatNodeState(CLDBProto.NodeState s) {
        // Classifies by enum name prefix. CRITICAL_NO_DISKS gives 4, MAINTENANCE_FILESERVER 3,
        // DRAINING_ALARMS_RAISED 2 and HEALTHY 0. Any state with another prefix gives 5, and 1 is
        // never returned.
        String str = s.toString();
        if (str.startsWith("CRITICAL")) {
            return 4;
        } else if (str.startsWith("MAINTENANCE")) {
            return 3;
        } else if (str.startsWith("DRAINING")) {
            return 2;
        } else if (str.startsWith("HEALTHY")) {
            return 0;
        } else {
            //any other state
            return 5;
        }
    }

    /* Output node whose peers are printed as one comma separated list of values */
    static class IpAddressNode extends CommandOutput.OutputHierarchy.OutputNode {
        public IpAddressNode(String name, Object value) {
            super(name, value);
        }

        /**
         * Joins the values of the peer nodes in getPeers order, with a comma between each pair and
         * none at the end. Peers holding a and b give "a,b".
         */
        public String peersString() {
            StringBuffer sb = new StringBuffer();
            boolean addComma = false;
            for (CommandOutput.OutputHierarchy.OutputNode ipaddr : super.getPeers()) {
                if (addComma)
                    sb.append(",");
                sb.append(ipaddr.getValue().toString());
                addComma = true;
            }
            return sb.toString();
        }
    }
    
    /**
     * Builds one output node for a file server. A child is added only for each column whose
     * field-number bit is set in columns, and is labelled through fieldTable in terse or verbose
     * form. Services come from the ZooKeeper maps, keyed first by each address and then by
     * hostname, plus the client and NFS services the node reports itself. Alarm columns appear
     * only for alarms the node reports.
     */
    private CommandOutput.OutputHierarchy.OutputNode formatFileServerInfo(
        CLDBProto.FileServerInfo fs,
        boolean terse,
        BitSet columns
    ) {
        // hb holds the heartbeat statistics used by the disk, RPC, CPU, memory, slot and network
        // columns below.
        FileServerHeartbeatStats hb = fs.getHbStats();
        OutputNode serverInfo = new OutputNode();
        String runningServicesString = null;
        String configuredServicesString = null;
        List<PluggableAlarm> pluggableAlarms = null;
        if (LOG.isDebugEnabled()) {
            LOG.debug("formatFileServerInfo: Received node ID:  " +
                    Long.toString(fs.getFileServerId()) + " hostname: " +
                MapRCliUtil.getHostname(fs) + " ip: " + Util.printIPAddress(fs
                    .getAddressList().get(0)));
        }
        // Pluggable alarm definitions are fetched for every node formatted. A failure is logged
        // and leaves the list null, so alarms without a built-in column are skipped for this node.
        try {
            pluggableAlarms =
                PluggableAlarmUtil.getNodeAlarms(getUserCredentials(), 0, 50);
        } catch (CLIProcessingException e) {
            LOG.error("Error getting alarms. Alarm message might be incomplete: " + e.getMessage());
        }
        // The id is printed as an unsigned decimal, so a negative long id such as -1 shows as
        // 18446744073709551615.
        if (columns.get(NodeInfo.Id.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.Id)).getName(terse),
                        Long.toUnsignedString(fs.getFileServerId()))
                );
        if (columns.get(NodeInfo.Ip.getNumber())) {
            // Duplicate address strings are printed once; each unique one becomes its own
            // IpAddressNode child.
            Set<String> ipSet = new HashSet<>(fs.getAddressList().size());
            for (IPAddress ip : fs.getAddressList()) {
                final String ipA = Util.printIPAddress(ip);
                if (!ipSet.add(ipA)) //if Ip address already present skip this
                    continue;
                serverInfo.addChild(
                    new IpAddressNode(
                        ServerCommands.fieldTable.get(
                            new NodeField(NodeInfo.Ip)).getName(terse),
                            Util.printIPAddress(ip))
                    );
                // Services running on the node are looked up by this address string. When nothing
                // is found, an empty list starts the set. The node's own flags then add
                // loopbacknfs, the POSIX client name and the running NFS instance entries.
                if (this.runningServices != null) {
                    List<String> services = this.runningServices.get(ipA);
                    if (services == null)
                        services = new ArrayList<>();
                    if (fs.hasLoopbackNfsRunning() && fs.getLoopbackNfsRunning())
                        services.add("loopbacknfs");
                    if (fs.hasFuseClientRunning() && fs.getFuseClientRunning()) {
                        String svcName = formatFuseClientInfo(fs);
                        if (svcName != null)
                            services.add(svcName);
                    }
                    if (fs.getNfsInstanceInfoList().size() > 0) {
                        services.addAll(formatNFSInstanceInfo(fs.getNfsInstanceInfoList(), true));
                    }
                    // The names are joined with commas and the trailing comma is removed, so
                    // ["nfs", "loopbacknfs"] gives "nfs,loopbacknfs". Each address that yields a
                    // non-empty list overwrites the previous string, so the last one wins.
                    if (!services.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        for (String s : services) {
                            sb.append(s);
                            sb.append(",");
                        }
                        runningServicesString = sb.deleteCharAt(sb.length() - 1).toString();
                    }
                }

                // Configured services use configured flags instead of running ones. They add
                // loopbacknfs when configured, the POSIX client name whenever client info is
                // present, and the NFS instances that are configured.
                if (this.configuredServices != null) {
                    List<String> services = this.configuredServices.get(ipA);
                    if (services == null)
                        services = new ArrayList<>();
                    if (fs.getLoopbackNfsConfigured())
                        services.add("loopbacknfs");
                    if (fs.hasPosixClientInfo()) {
                        String svcName = formatFuseClientInfo(fs);
                        if (svcName != null)
                            services.add(svcName);
                    }
                    if (fs.getNfsInstanceInfoList().size() > 0) {
                        services.addAll(formatNFSInstanceInfo(fs.getNfsInstanceInfoList(), false));
                    }
                    if (!services.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        for (String s : services) {
                            sb.append(s);
                            sb.append(",");
                        }
                        configuredServicesString = sb.deleteCharAt(sb.length() - 1).toString();
                    }
                }
            }

            // Add external IPs if any
            for (IPAddress ip : fs.getExternalIPsList()) {
                 // External addresses are printed under the extIp label, but only inside the
                 // ip-column branch; the extIp bit itself is not checked.
                 serverInfo.addChild(
                     new IpAddressNode(
                         ServerCommands.fieldTable.get(
                             new NodeField(NodeInfo.ExtIp)).getName(terse),
                             Util.printIPAddress(ip))
                     );
            }
        }
        // Shows the first RDMA port, followed by the port count in parentheses when there are
        // several. Ports 4000, 4001 and 4002 print as "4000(3)".
        if (columns.get(NodeInfo.RdmaPort.getNumber()) && fs.getRdmaPortsCount() > 0) {
            List<Integer> rdmaPorts = fs.getRdmaPortsList();
            String valueStr = String.valueOf(rdmaPorts.get(0));
            if (rdmaPorts.size() > 1)
                valueStr = valueStr + "(" + rdmaPorts.size() + ")"; 
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.RdmaPort)).getName(terse),
                        valueStr
                    )
                );
        }
        // Prints the hostname, then queries the service maps again with it as the key. Because
        // this runs after the address lookups, a non-empty hostname result replaces the strings
        // built from addresses.
        if (columns.get(NodeInfo.Hostname.getNumber())) {
            String hostName = MapRCliUtil.getHostname(fs);
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.Hostname)).getName(terse),
                        hostName)
                );
            if (this.runningServices != null) {
                List<String> services = this.runningServices.get(hostName);
                if (services == null)
                    services = new ArrayList<>();
                if (fs.hasLoopbackNfsRunning() && fs.getLoopbackNfsRunning())
                    services.add("loopbacknfs");
                if (fs.hasFuseClientRunning() && fs.getFuseClientRunning()) {
                    String svcName = formatFuseClientInfo(fs);
                    if (svcName != null)
                        services.add(svcName);
                }
                if (fs.getNfsInstanceInfoList().size() > 0) {
                    services.addAll(formatNFSInstanceInfo(fs.getNfsInstanceInfoList(), true));
                }
                if (!services.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (String s : services) {
                        sb.append(s);
                        sb.append(",");
                    }
                    runningServicesString = sb.deleteCharAt(sb.length() - 1).toString();
                }
            }

            if (this.configuredServices != null) {
                List<String> services = this.configuredServices.get(hostName);
                if (services == null)
                    services = new ArrayList<>();
                if (fs.getLoopbackNfsConfigured())
                    services.add("loopbacknfs");
                if (fs.hasPosixClientInfo()) {
                    String svcName = formatFuseClientInfo(fs);
                    if (svcName != null)
                        services.add(svcName);
                }
                if (fs.getNfsInstanceInfoList().size() > 0) {
                    services.addAll(formatNFSInstanceInfo(fs.getNfsInstanceInfoList(), false));
                }
                if (!services.isEmpty()) {
                    StringBuilder sb = new StringBuilder();
                    for (String s : services) {
                        sb.append(s);
                        sb.append(",");
                    }
                    configuredServicesString = sb.deleteCharAt(sb.length() - 1).toString();
                }
            }
        }
        // racktopo prints the node's network location string exactly as reported. This is the same
        // value that ProcessTopoSizeOutput walks upward.
        if (columns.get(NodeInfo.RackPath.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.RackPath)).getName(terse),
                        fs.getNetworkLocation()
                        )
                );
        // Labels are delegated to addLabelsInfo, which prints "default" when the node reports no
        // storage pool attributes.
        if (columns.get(NodeInfo.Labels.getNumber()))
            addLabelsInfo(fs, serverInfo);
        // isFips is printed only when the node sets it. For nodes that do not report it, the
        // column is absent rather than false.
        if (columns.get(NodeInfo.isFips.getNumber())
                && fs.hasIsFips())
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.isFips)).getName(terse),
                        fs.getIsFips()
                        )
                );
        // Health is printed as the numeric class from formatNodeState; healthDesc below gives the
        // matching text.
        if (columns.get(NodeInfo.Status.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.Status)).getName(terse),
                        formatNodeState(fs.getNodeState())));
        if (columns.get(NodeInfo.StatusDesc.getNumber())) {
            String desc = nodeStateDesc.get(fs.getNodeState());
            if (desc == null || desc.trim().isEmpty())
                desc = "Unknown reason";
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.StatusDesc)).getName(terse),
                        desc));
        }
        // The services columns print an empty string when no service string was built. That
        // happens, for example, when the ZooKeeper lookup failed or neither the ip nor the
        // hostname column is selected.
        if (columns.get(CLDBProto.NodeInfo.Services.getNumber())) {
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.Services)).getName(terse),
                                    (runningServicesString == null) ? 
                                            ""
                                            : runningServicesString));
        }
        if (columns.get(CLDBProto.NodeInfo.ConfiguredServices.getNumber())) {
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.ConfiguredServices)).getName(terse),
                                    (configuredServicesString == null) ? 
                                            ""
                                            : configuredServicesString));
        }
        if (columns.get(NodeInfo.FSHB.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.FSHB)).getName(terse),
                                    fs.getLastHeartbeatSec()));
        // The jt-heartbeat column always prints the constant 2.
        if (columns.get(NodeInfo.JTHB.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.JTHB)).getName(terse),
                                    2));
        // Disk sizes arrive in MB and are shown in GB by integer division, so 1536 MB prints as 1.
        if (columns.get(NodeInfo.DiskTotal.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.DiskTotal)).getName(terse),
                                    hb.getServerCapacitySizeMB() / 1024L));
        if (columns.get(NodeInfo.DiskUsed.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.DiskUsed)).getName(terse),
                                    hb.getServerUsedSizeMB() / 1024L));
        if (columns.get(NodeInfo.DiskAvail.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.DiskAvail)).getName(terse),
                                    hb.getServerAvailableSizeMB() / 1024L));
        // The RPC count and the inbound and outbound byte counters are printed as reported, with
        // no unit conversion.
        if (columns.get(NodeInfo.Rpc.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.Rpc)).getName(terse),
                                    hb.getRpcCount()));
        if (columns.get(NodeInfo.RpcIn.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.RpcIn)).getName(terse),
                                    hb.getRpcInBytes()));
        if (columns.get(NodeInfo.RpcOut.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.RpcOut)).getName(terse),
                                    hb.getRpcOutBytes()));
        // Prints the disk counts (all disks, the file system's own disks and failed disks) exactly
        // as carried in the heartbeat.
        if (columns.get(NodeInfo.DiskCount.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.DiskCount)).getName(terse),
                                    hb.getDiskCount()));
        if (columns.get(NodeInfo.MapRDiskCount.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.MapRDiskCount)).getName(terse),
                                    hb.getMaprdiskCount()));
        if (columns.get(NodeInfo.FailedDisks.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.FailedDisks)).getName(terse),
                                    hb.getFaileddisks()));
        if (columns.get(NodeInfo.DiskReadOps.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.DiskReadOps)).getName(terse),
                                    hb.getDiskReadOps()));
        if (columns.get(NodeInfo.DiskReadKbytes.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.DiskReadKbytes)).getName(terse),
                                    hb.getDiskReadKBytes()));
        if (columns.get(NodeInfo.DiskWriteOps.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.DiskWriteOps)).getName(terse),
                                    hb.getDiskWriteOps()));
        if (columns.get(NodeInfo.DiskWriteKbytes.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.DiskWriteKbytes)).getName(terse),
                                    hb.getDiskWriteKBytes()));
        if (columns.get(NodeInfo.CpuCount.getNumber()))
            serverInfo.addChild(
                    new OutputNode(
                            ServerCommands.fieldTable.get(
                                    new NodeField(NodeInfo.CpuCount)).getName(terse),
                            hb.getCpuCount()));
        // The CPU topology columns are grouped under a single cpuConfiguration node. When cpus is
        // also selected, the CPU count appears both here and at the top level.
        if (columns.get(NodeInfo.NumThreadsPerCore.getNumber()) ||
                columns.get(NodeInfo.NumCoresPerSocket.getNumber()) ||
                columns.get(NodeInfo.NumSockets.getNumber())) {
            OutputNode configNode = new OutputNode("cpuConfiguration");
            if (columns.get(NodeInfo.CpuCount.getNumber()))
                configNode.addChild(
                        new OutputNode(
                                ServerCommands.fieldTable.get(
                                        new NodeField(NodeInfo.CpuCount)).getName(terse),
                                hb.getCpuCount()));
            if (columns.get(NodeInfo.NumThreadsPerCore.getNumber()))
                configNode.addChild(
                        new OutputNode(
                                ServerCommands.fieldTable.get(
                                        new NodeField(NodeInfo.NumThreadsPerCore)).getName(terse),
                                hb.getCpuConfiguration().getNumThreadsPerCore()));
            if (columns.get(NodeInfo.NumCoresPerSocket.getNumber()))
                configNode.addChild(
                        new OutputNode(
                                ServerCommands.fieldTable.get(
                                        new NodeField(NodeInfo.NumCoresPerSocket)).getName(terse),
                                hb.getCpuConfiguration().getNumCoresPerSocket()));
            if (columns.get(NodeInfo.NumSockets.getNumber()))
                configNode.addChild(
                        new OutputNode(
                                ServerCommands.fieldTable.get(
                                        new NodeField(NodeInfo.NumSockets)).getName(terse),
                                hb.getCpuConfiguration().getNumSockets()));
            serverInfo.addChild(configNode);
        }
        // Utilization is derived as 100 minus the idle value, so an idle figure of 73 prints as
        // 27.
        if (columns.get(NodeInfo.CpuUtil.getNumber()))
            serverInfo.addChild(
                    new OutputNode(
                            ServerCommands.fieldTable.get(
                                    new NodeField(NodeInfo.CpuUtil)).getName(terse),
                                    100L - hb.getCpuIdle()));
        if (columns.get(NodeInfo.CpuUptime.getNumber())) {
            // Terse output keeps the raw seconds. Verbose output multiplies by 1000 and prints
            // Date.toString, which uses the default time zone.
            Object uptime = (terse) ? hb.getCpuUptime()
                                    : (new Date(hb.getCpuUptime()*1000L)).toString();
            serverInfo.addChild(
                    new OutputNode(
                            ServerCommands.fieldTable.get(
                                    new NodeField(NodeInfo.CpuUptime)).getName(terse),
                                    uptime));
        }
        // Memory totals are printed in MB as reported, without the GB conversion applied to disks.
        if (columns.get(NodeInfo.MemTotal.getNumber()))
            serverInfo.addChild(
                    new OutputNode(
                            ServerCommands.fieldTable.get(
                                    new NodeField(NodeInfo.MemTotal)).getName(terse),
                                    hb.getMemoryTotalMB()));
        if (columns.get(NodeInfo.MemUsed.getNumber()))
            serverInfo.addChild(
                    new OutputNode(
                            ServerCommands.fieldTable.get(
                                    new NodeField(NodeInfo.MemUsed)).getName(terse),
                                    hb.getMemoryUsedMB()));
        if (columns.get(NodeInfo.TTMapSlotsTotal.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.TTMapSlotsTotal)).getName(terse),
                                    hb.getTtMapSlots()));
        if (columns.get(NodeInfo.TTMapSlotsOccupied.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.TTMapSlotsOccupied)).getName(terse),
                                    hb.getTtMapUsed()));
        if (columns.get(NodeInfo.TTReduceSlotsTotal.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.TTReduceSlotsTotal)).getName(terse),
                                    hb.getTtReduceSlots()));
        if (columns.get(NodeInfo.TTReduceSlotsOccupied.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.TTReduceSlotsOccupied)).getName(terse),
                                    hb.getTtReduceUsed()));
        if (columns.get(NodeInfo.BytesReceived.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.BytesReceived)).getName(terse),
                                    hb.getNetworkBytesRecd()));
        if (columns.get(NodeInfo.BytesSent.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.BytesSent)).getName(terse),
                                    hb.getNetworkBytesXmit()));
        // Resync slots appear only when the heartbeat carries the field, even if the column is
        // selected.
        if (hb.hasNumResyncSlots())
            if (columns.get(NodeInfo.NumResyncSlots.getNumber()))
                serverInfo.addChild(
                    new OutputNode(
                        ServerCommands.fieldTable.get(
                            new NodeField(NodeInfo.NumResyncSlots)).getName(terse),
                                    hb.getNumResyncSlots()));
        // The block-move flags print false when the node leaves them unset.
        if (columns.get(NodeInfo.BlockMovesOut.getNumber())) {
                boolean blockMovesOut = false;
                if (fs.hasBlockMovesOut()) {
                    blockMovesOut = fs.getBlockMovesOut();
                }
                serverInfo.addChild(
                    new OutputNode(
                        ServerCommands.fieldTable.get(
                            new NodeField(NodeInfo.BlockMovesOut)).getName(terse),
                                        blockMovesOut));
        }
        if (columns.get(NodeInfo.BlockMovesIn.getNumber())) {
            boolean blockMovesIn = false;
            if (fs.hasBlockMovesIn()) {
                blockMovesIn = fs.getBlockMovesIn();
            }
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.BlockMovesIn)).getName(terse),
                    blockMovesIn));
        }
        // Instance counts print "N/A" for any field the node did not set. Their values are strings
        // so that text can sit in the same column as the numbers.
        if (columns.get(NodeInfo.NumInstances.getNumber())
              || columns.get(NodeInfo.NumReportedInstances.getNumber())
              || columns.get(NodeInfo.NumSpsPerInstance.getNumber())) {
            MfsInstancesInfo tmp = fs.getMfsInstancesInfo();
            if (columns.get(NodeInfo.NumInstances.getNumber())) {
                serverInfo.addChild(
                        new OutputNode(
                                ServerCommands.fieldTable.get(
                                        new NodeField(NodeInfo.NumInstances)).getName(terse),
                                        tmp.hasNumInstances() ? String.valueOf(tmp.getNumInstances()) : "N/A"));
            }
            if (columns.get(NodeInfo.NumReportedInstances.getNumber())) {
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.NumReportedInstances)).getName(terse),
                                        tmp.hasNumReportedInstances() ? String.valueOf(tmp.getNumReportedInstances()) : "N/A"));
            }
            if (columns.get(NodeInfo.NumSpsPerInstance.getNumber())) {
                serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.NumSpsPerInstance)).getName(terse),
                            tmp.hasNumSpsPerInstance() ? String.valueOf(tmp.getNumSpsPerInstance()) : "N/A"));
            }
        }
        // Database statistics columns need DbStats on the node. Each value is looked up by window
        // length in getDbStatValue, which falls back to 0.
        if (fs.hasDbStats()) {
            if (columns.get(NodeInfo.DbPuts10s.getNumber()))
                serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.DbPuts10s)).getName(terse),
                                getDbStatValue(NodeInfo.DbPuts10s, fs.getDbStats())));
            if (columns.get(NodeInfo.DbPuts1m.getNumber()))
                serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.DbPuts1m)).getName(terse),
                                getDbStatValue(NodeInfo.DbPuts1m, fs.getDbStats())));
            if (columns.get(NodeInfo.DbPuts5m.getNumber()))
                serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.DbPuts5m)).getName(terse),
                                getDbStatValue(NodeInfo.DbPuts5m, fs.getDbStats())));
            if (columns.get(NodeInfo.DbPuts15m.getNumber()))
                serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.DbPuts15m)).getName(terse),
                                getDbStatValue(NodeInfo.DbPuts15m, fs.getDbStats())));
            if (columns.get(NodeInfo.DbGets10s.getNumber()))
                serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.DbGets10s)).getName(terse),
                                getDbStatValue(NodeInfo.DbGets10s, fs.getDbStats())));
            if (columns.get(NodeInfo.DbGets1m.getNumber()))
                serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.DbGets1m)).getName(terse),
                                getDbStatValue(NodeInfo.DbGets1m, fs.getDbStats())));
            if (columns.get(NodeInfo.DbGets5m.getNumber()))
                serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.DbGets5m)).getName(terse),
                                getDbStatValue(NodeInfo.DbGets5m, fs.getDbStats())));
            if (columns.get(NodeInfo.DbGets15m.getNumber()))
                serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.DbGets15m)).getName(terse),
                                getDbStatValue(NodeInfo.DbGets15m, fs.getDbStats())));
            if (columns.get(NodeInfo.DbScans10s.getNumber()))
                serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.DbScans10s)).getName(terse),
                                getDbStatValue(NodeInfo.DbScans10s, fs.getDbStats())));
            if (columns.get(NodeInfo.DbScans1m.getNumber()))
                serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.DbScans1m)).getName(terse),
                                getDbStatValue(NodeInfo.DbScans1m, fs.getDbStats())));
            if (columns.get(NodeInfo.DbScans5m.getNumber()))
                serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.DbScans5m)).getName(terse),
                                getDbStatValue(NodeInfo.DbScans5m, fs.getDbStats())));
            if (columns.get(NodeInfo.DbScans15m.getNumber()))
                serverInfo.addChild(
                        new OutputNode(
                           ServerCommands.fieldTable.get(
                              new NodeField(NodeInfo.DbScans15m)).getName(terse),
                                getDbStatValue(NodeInfo.DbScans15m, fs.getDbStats())));
        }
        // Each reported alarm is matched to its built-in column by id. Its value is the alarm
        // timestamp when the alarm state is set and 0 when it is clear. Alarms with no built-in
        // column fall through to the pluggable-alarm branch at the end.
        for (AlarmMsg fsAlarm : fs.getFsAlarmsList()) {
            if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_DEBUG_LOGGING) == 0) {
                if (columns.get(NodeInfo.LogLevelAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.LogLevelAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_SERVICE_CLDB_DOWN) == 0) {
                if (columns.get(NodeInfo.ServiceCLDBDownAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.ServiceCLDBDownAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_SERVICE_FILESERVER_DOWN) == 0) {
                if (columns.get(NodeInfo.ServiceFileserverDownAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.ServiceFileserverDownAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_SERVICE_JT_DOWN) == 0) {
                if (columns.get(NodeInfo.ServiceJTDownAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.ServiceJTDownAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_SERVICE_TT_DOWN) == 0) {
                if (columns.get(NodeInfo.ServiceTTDownAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.ServiceTTDownAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_SERVICE_HBMASTER_DOWN) == 0) {
                if (columns.get(NodeInfo.ServiceHBMasterDownAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.ServiceHBMasterDownAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_SERVICE_HBREGION_DOWN) == 0) {
                if (columns.get(NodeInfo.ServiceHBRegionDownAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.ServiceHBRegionDownAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_SERVICE_NFS_DOWN) == 0) {
                if (columns.get(NodeInfo.ServiceNFSDownAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.ServiceNFSDownAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_SERVICE_NFS4_DOWN) == 0) {
                if (columns.get(NodeInfo.ServiceNFS4DownAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.ServiceNFS4DownAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_SERVICE_WEBSERVER_DOWN) == 0) {
                if (columns.get(NodeInfo.ServiceWebserverDownAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.ServiceWebserverDownAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_SERVICE_HOSTSTATS_DOWN) == 0) {
                if (columns.get(NodeInfo.ServiceHoststatsDownAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.ServiceHoststatsDownAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_DISK_FAILURE) == 0) {
                if (columns.get(NodeInfo.DiskFailureAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.DiskFailureAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_VERSION_MISMATCH) == 0) {
                if (columns.get(NodeInfo.VersionMismatchAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.VersionMismatchAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_TIME_SKEW) == 0) {
                if (columns.get(NodeInfo.TimeSkewAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.TimeSkewAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_HB_PROCESSING_SLOW) == 0) {
                if (columns.get(NodeInfo.HbProcessingSlow.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.HbProcessingSlow)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_ROOT_PARTITION_FULL) == 0) {
                if (columns.get(NodeInfo.NodeRootPartitionFull.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.NodeRootPartitionFull)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_OPT_MAPR_FULL) == 0) {
                if (columns.get(NodeInfo.NodeOptMapRFull.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.NodeOptMapRFull)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_CORE_PRESENT) == 0) {
                if (columns.get(NodeInfo.NodeCorePresent.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.NodeCorePresent)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_MFS_THROTTLING_RPCS) == 0) {
                if (columns.get(NodeInfo.MfsThrottlingRpcs.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.MfsThrottlingRpcs)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_HIGH_MFS_MEMORY) == 0) {
                if (columns.get(NodeInfo.NodeHighMfsMemory.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.NodeHighMfsMemory)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_PAM_MISCONFIGURED) == 0) {
                if (columns.get(NodeInfo.NodePamMisconfigured.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.NodePamMisconfigured)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_TT_LOCALDIR_FULL) == 0) {
                if (columns.get(NodeInfo.NodeTTLocaldirFull.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.NodeTTLocaldirFull)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_NO_HEARTBEAT) == 0) {
                if (columns.get(NodeInfo.NodeNoHeartbeat.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.NodeNoHeartbeat)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_MAPRUSER_MISMATCH) == 0) {
                if (columns.get(NodeInfo.NodeMaprUserMismatch.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.NodeMaprUserMismatch)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_DUPLICATE_HOSTID) == 0) {
                if (columns.get(NodeInfo.NodeDuplicateHostId.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.NodeDuplicateHostId)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_METRICS_WRITE_PROBLEM) == 0) {
                if (columns.get(NodeInfo.NodeMetricsWriteProblemAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.NodeMetricsWriteProblemAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_TOO_MANY_CONTAINERS) == 0) {
                if (columns.get(NodeInfo.NodeTooManyContainersAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.NodeTooManyContainersAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_INCORRECT_TOPOLOGY_ALARM) == 0) {
                if (columns.get(NodeInfo.IncorrectTopologyAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.IncorrectTopologyAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_SERVICE_HUE_DOWN) == 0) {
                if (columns.get(NodeInfo.ServiceHueDownAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.ServiceHueDownAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));            
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_SERVICE_HTTPFS_DOWN) == 0) {
                if (columns.get(NodeInfo.ServiceHttpfsDownAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.ServiceHttpfsDownAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));     
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_SERVICE_BEESWAX_DOWN) == 0) {
                if (columns.get(NodeInfo.ServiceBeeswaxDownAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.ServiceBeeswaxDownAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));         
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_SERVICE_HIVEMETA_DOWN) == 0) {
                if (columns.get(NodeInfo.ServiceHiveMetaDownAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.ServiceHiveMetaDownAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_SERVICE_HS2_DOWN) == 0) {
                if (columns.get(NodeInfo.ServiceHs2DownAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.ServiceHs2DownAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (fsAlarm.getAlarmId().compareTo(AlarmId.NODE_ALARM_SERVICE_OOZIE_DOWN) == 0) {
                if (columns.get(NodeInfo.ServiceOozieDownAlarm.getNumber()))
                    serverInfo.addChild(
                        new OutputNode(
                            ServerCommands.fieldTable.get(
                                new NodeField(NodeInfo.ServiceOozieDownAlarm)).getName(terse),
                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0));
            } else if (pluggableAlarms != null) {
                for (PluggableAlarm pluggableAlarm: pluggableAlarms) {
                    if (fsAlarm.getAlarmName().equals(pluggableAlarm.getName())) {
                        serverInfo.addChild(
                                new OutputNode(
                                        terse ? pluggableAlarm.getTerse()
                                                : pluggableAlarm.getDisplayName(),
                                                fsAlarm.getAlarmState()? fsAlarm.getAlarmTimeStamp():0)
                                );
                        // Stops at the first definition with a matching name, so each alarm is
                        // printed at most once.
                        break;
                    }
                }
            }
        }
        // Every address that carries a virtual IP adds a vip child, converted from its long form
        // by Util.longToIp.
        if (columns.get(CLDBProto.NodeInfo.VirtualIp.getNumber())) {
            for (IPAddress ip : fs.getAddressList()) {
                if (!ip.hasVirtualIP())
                    continue;
                final String ipA = Util.longToIp(ip.getVirtualIP());
                serverInfo.addChild(
                    new IpAddressNode(
                        ServerCommands.fieldTable.get(
                            new NodeField(NodeInfo.VirtualIp)).getName(terse),
                            ipA)
                    );
             }
        }
        return serverInfo;
    }

    /**
     * Prints the storage pool labels for a node. With no pool attributes it prints a single
     * "labels" value of "default". Otherwise the first entry decides the form for all of them. If
     * it has an spId, each pool becomes a nested labels node with spId, label name and fsId; if
     * not, each pool prints as a flat labels value holding its label name.
     */
    private void addLabelsInfo(CLDBProto.FileServerInfo fsInfo,
            CommandOutput.OutputHierarchy.OutputNode serverInfo) {
        if ((fsInfo.getSpAttrsCount() == 0)) {
            final CommandOutput.OutputHierarchy.OutputNode label =
                        new CommandOutput.OutputHierarchy.OutputNode(
                                "labels", "default");
            label.setTreatSingleChildAsPeer(true);
            serverInfo.addChild(label);
            return;
        }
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

    /**
     * Formats a node for -clientsonly, returning null to omit it when its last heartbeat is more
     * than 86400 seconds (24 hours) old. It prints the id, hostname, unique addresses, client
     * type, an Active or Inactive health word and the seconds since the last heartbeat.
     */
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
                        Long.toUnsignedString(fs.getFileServerId())));

            serverInfo.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                        fieldTable.get(new NodeField(CLDBProto.NodeInfo.Hostname)).getName(terse),
                        hostName));
            // Addresses are de-duplicated by their printed form, as in formatFileServerInfo.
            for (Common.IPAddress ip : fs.getAddressList()) {
                String ipA = Util.printIPAddress(ip);
                if (!ipSet.add(ipA)) {
                    continue;
                }

                serverInfo.addChild(new IpAddressNode(
                        fieldTable.get(new NodeField(CLDBProto.NodeInfo.Ip)).getName(terse),
                        Util.printIPAddress(ip)));
            }

            // POSIX clients are described by their type, e.g. 'posixclientbasic'
            CLDBProto.ClientType clientType = fs.getClientType();
            // A FUSE client is described by its POSIX client tier name, and any other client type
            // by its enum name. A FUSE client with no POSIX client info, or with an unknown tier,
            // gets a null value.
            String clientTypeDesc = (clientType == CLDBProto.ClientType.POSIX_CLIENT_FUSE) ?
                    formatFuseClientInfo(fs) : clientType.toString();
            serverInfo.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                fieldTable.get(new NodeField(CLDBProto.NodeInfo.TypeOfClient)).getName(terse),
                clientTypeDesc));

            final int fiveMin = 5 * 60;
            int lastHeartBeatSec = fs.getLastHeartbeatSec();
            // A last heartbeat of 0 is shown as 1. The 24-hour check above used the unadjusted
            // value.
            lastHeartBeatSec = (lastHeartBeatSec == 0) ? 1 : lastHeartBeatSec;
            String nodeStateDesc = "Active";
            // A client is Inactive only when it is not HEALTHY and its heartbeat is over 300
            // seconds old. A DRAINING node at 400 seconds is Inactive. A HEALTHY node at 400
            // seconds, or a CRITICAL one at 200 seconds, is Active.
            if (fs.getNodeState() != CLDBProto.NodeState.HEALTHY && lastHeartBeatSec > fiveMin) {
                nodeStateDesc = "Inactive";
            }
            serverInfo.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(new NodeField(CLDBProto.NodeInfo.ClientHealth)).getName(terse),
                    nodeStateDesc));
            // The heartbeat label has no fieldTable entry, so its terse and verbose names are
            // chosen here.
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
     * Lists the service names contributed by each NFS instance entry, in entry order, keeping
     * duplicates. In running mode, an entry adds loopbacknfs when loopback NFS is running, and its
     * POSIX client name when the FUSE client is running. In configured mode, it adds loopbacknfs
     * when configured, and the client name whenever a POSIX client type is set. An unknown client
     * type adds null.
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

    /**
     * Returns the POSIX client service name for the node's own client info. It returns null when
     * the node has no such info or its tier is not one of the three known ones.
     */
    String formatFuseClientInfo(CLDBProto.FileServerInfo fs) {
        if (!fs.hasPosixClientInfo()) {
            return null;
        }
        CLDBProto.PosixClientInfo pcInfo = fs.getPosixClientInfo();
        return posixclientTypeToString(pcInfo.getClientType());
    }

    /**
     * Appends the tier to "posixclient": BASIC gives "posixclientbasic", GOLD "posixclientgold"
     * and PLATINUM "posixclientplatinum". Any other value gives null, which formatFileServerInfo
     * checks before adding the name to a service list.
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
     * Fetches ClusterInfoResponse by one of three routes, in this priority: a direct binding to
     * the host in -cldb, the named -cluster, or the default cluster. It returns the response only
     * when its status is 0. Otherwise, or on a null reply, it adds an error to out and returns
     * null. Any exception adds error 10003, is logged, and null is returned.
     */
    private CLDBProto.ClusterInfoResponse doClusterInfo(CommandOutput.OutputHierarchy out, boolean needCldbList) {
          try {
              // setColumns(-1) sets every bit of the long. needCldbList asks for the CLDB list
              // only when the caller sets it to true.
              CLDBProto.ClusterInfoRequest req = CLDBProto.ClusterInfoRequest.newBuilder()
                                                       .setCreds(getUserCredentials())
                                                       .setColumns(-1)
                                                       .setNeedCldbList(needCldbList)
                                                       .build();

              if (this.isParamPresent("cldb")) {
                  // CLDB host was supplied, use Rpc calls directly
                  int cldbPort = 7222;
                  String cldbHostStr = this.getParamTextValue("cldb", 0);
                  // An empty -cldb value returns null without adding any error, so the list
                  // commands then print nothing.
                  if (cldbHostStr == null || cldbHostStr.isEmpty()) {
                      return null;
                  }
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
                      // The direct route initializes the RPC layer itself and reports a negative
                      // port or an exception as error 10009.
                      int port = Rpc.initialize(0, 0, null);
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
                  // The binding is built from the address bytes, the port and the server key type.
                  // The request is then sent through that binding rather than through
                  // CLDBRpcCommonUtils.
                  long binding = Rpc.createBindingFor(cldbHost.toByteArray(), cldbPort, null, Security.ServerKeyType.ServerKey.getNumber());
                  data = Rpc.sendRequest(binding, (int) (long) Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.ClusterInfoProc.getNumber(), req);

                  if (data == null) {
                      out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                      return null;
                  }
                  // parse data
                  CLDBProto.ClusterInfoResponse resp = CLDBProto.ClusterInfoResponse.parseFrom(data);
                  // A non-zero status becomes an error whose code is the status and whose text
                  // comes from Errno.toString. The same rule is repeated for the cluster and
                  // default routes.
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
            // Every exception on any route, including a parse failure or a bad port, ends here as
            // error 10003 plus a logged stack trace.
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "doClusterInfo: " + Errno.toString(10003)));
            LOG.error("Exception during doClusterInfo", e);
        }
        return null;
    }

    /**
     * Picks the counter list for the stat's kind (puts, gets or scans) and its window in seconds,
     * then returns the counter at that window's index in durations. With durations [10, 60, 300,
     * 900] and puts [5, 40, 200, 700], DbPuts5m looks for 300, finds index 2 and returns 200. A
     * stat that is not a database column returns 0.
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
        default:
            return 0L;
        }

        // Find the duration that we need to get the value for
        int index = durations.indexOf(statDuration);
        // A window missing from durations returns 0 rather than failing.
        if (index == -1) {
            return 0L;
        }

        // When durations and the counters differ in length, 0 is returned, so the index is never
        // applied to a list it was not taken from.
        if (durations.size() != statValues.size()) {
            return 0L;
        }

        return statValues.get(index);
    }

    /**
     * Prints the CLDB list under "CLDBs" when doClusterInfo succeeds and the list is non-empty. On
     * failure, doClusterInfo has already recorded the error in out.
     */
    private void listCldbs(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        CLDBProto.ClusterInfoResponse resp = doClusterInfo(out, true);
        if (resp != null){
            String cldblist = resp.getCldbList();
            if (cldblist != null && !cldblist.isEmpty()) {
                out.addNode(new CommandOutput.OutputHierarchy.OutputNode("CLDBs", cldblist));
            }
        }
    }

    /**
     * Requests cluster info without the CLDB list and prints the ZooKeeper connect string under
     * "Zookeepers" when it is non-empty.
     */
    private void listZks(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        CLDBProto.ClusterInfoResponse resp = doClusterInfo(out, false);
        if (resp != null){
            String zklist = resp.getZkConnectString();
            if (zklist != null && !zklist.isEmpty()) {
                out.addNode(new CommandOutput.OutputHierarchy.OutputNode("Zookeepers", zklist));
            }
        }
    }
      /**
       * Prints both lists as children of one unnamed node. The node is added even when both lists
       * are empty, producing an entry with no children.
       */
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
            out.addNode(node);
        }
    }
    /**
     * Asks the named or default cluster for its API servers and prints the whole list as a single
     * "apiServers" child. A null reply is error 10009. Any exception, including a parse failure,
     * is logged and added as error 10003. An empty list still adds an empty node.
     */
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
    /**
     * Returns the same usage text, "node list", for every subcommand handled by this class.
     */
    @Override
    public String getCommandUsage() {
        return "node list";
    }
}
