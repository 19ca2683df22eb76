package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cli.common.NodeField;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.FilterInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the static definitions for the "node" command tree: parameter maps, sub-command objects
 * and the node field table. Every sub-command defined here names ServerCommands.class as its
 * handler. Static fields initialise top to bottom, so any map that reads baseParams or
 * supportedSortKeys must stay below the field it reads.
 */
public class ServerCommands extends ListCommand implements CLIInterface {

  /**
   * Maps each node state to the text shown to users. The install directory is read once, when the
   * class loads, so a later change to it is not reflected in this text. A state missing from this
   * map has no description here, and Guava's build() throws if the same state is put twice.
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
   * The optional "cluster" parameter, with a null default, shared by every command below through
   * putAll. ImmutableMap.Builder.build() rejects duplicate keys, so no per-command map may put
   * "cluster" again.
   */
  private static Map<String, BaseInputParameter> baseParams = new ImmutableMap.Builder<String, BaseInputParameter>().
      put("cluster", new TextInputParameter("cluster", "cluster name", false, null)).
      build();

  /**
   * Filled by the static block below. It must be set before serverListParams is built, because
   * that map uses it as the "sortby" help text. If this declaration or the block moved below
   * serverListParams, the help text would be null.
   */
  static String supportedSortKeys;
  /**
   * Keys are lower-cased enum names, so a lookup only matches if the caller lower-cases its input
   * too. This is a plain HashMap and is written only in the static block below.
   */
  static Map<String, CLDBProto.ListSortKey> nameToEnumMap = new HashMap<>();

  // Collects the node sort keys (lower-cased) and builds the "<a|b|...>" help text
  static {
    // Builds the list of keys without the angle brackets, which are added once at the end.
    StringBuilder sb = new StringBuilder();
    // Every ListSortKey constant is checked. The filter below decides which ones apply to nodes.
    CLDBProto.ListSortKey[] values = CLDBProto.ListSortKey.values();
    for (CLDBProto.ListSortKey key :  values) {
      // The prefix test is case-sensitive, so only constants whose names begin with exactly "Node"
      // are kept. All other sort keys are neither offered nor mapped.
      if (key.name().startsWith("Node")) {
        nameToEnumMap.put(key.name().toLowerCase(), key);
        // Puts a "|" only between entries, never before the first one. For example, constants
        // NodeX and NodeY give "nodex|nodey".
        if (sb.length() == 0) {
          sb.append(key.name().toLowerCase());
        } else {
          // The key string is lower-cased the same way as the map key above, so the help text and
          // the accepted names stay identical.
          sb.append("|" + key.name().toLowerCase());
        }
      }
    }
    // With the example above the result is "<nodex|nodey>". If no constant matches, it is "<>" and
    // nameToEnumMap stays empty.
    supportedSortKeys = "<" + sb.toString() + ">";
  }

  /**
   * Each entry ties a NodeInfo field to its FieldInfo: the protobuf field number, short name, long
   * name and value type. The number always comes from getNumber() on the same constant, so it
   * follows the enum even if the numbering changes. This is left as a builder rather than a built
   * map. Once built, the ImmutableMap keeps this insertion order. The long names "dtotal",
   * "dused", "davail" and "racktopo" are referenced by name in the topoSizeParams default below,
   * so renaming them breaks that default.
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
  .put(new NodeField(CLDBProto.NodeInfo.RdmaPort), new FieldInfo(CLDBProto.NodeInfo.RdmaPort.getNumber(), "rp", "rdmaPort", String.class))
  .put(new NodeField(CLDBProto.NodeInfo.isFips), new FieldInfo(CLDBProto.NodeInfo.isFips.getNumber(), "isF", "isFips", Integer.class))
  ;

  // Highest field number among the CLDBProto.NodeInfo values.
  private static int MAX_NODEFIELDINFO = 1;

  static {
    // Scans every NodeInfo constant rather than using values().length, because field numbers may
    // have gaps. For example, numbers 1, 2 and 7 give 7, whereas the count would give 3.
    CLDBProto.NodeInfo[] values = CLDBProto.NodeInfo.values();
    // Starting at 0 means that with no constants the result is 0, replacing the field's initial
    // value of 1. That initial value is always overwritten here, because this block runs after the
    // field initialiser.
    int max = 0;
    for (CLDBProto.NodeInfo value : values) {
      if (value.getNumber() > max) {
        max = value.getNumber();
      }
    }
    // Written once during class initialisation and never changed afterwards in this class.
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
   * The topo command takes only the shared cluster parameter and an optional path, which defaults
   * to null.
   */
  public static Map<String, BaseInputParameter> topoParams = new ImmutableMap.Builder<String, BaseInputParameter>().
      putAll(baseParams).
      put("path", new TextInputParameter("path", "path", false, null)).
      build();

  /**
   * The toposize defaults are hidden from usage. Start 0 with a limit of Integer.MAX_VALUE applies
   * no paging cap. The columns default lists long field names from fieldTableBuilder; each one
   * must match a long name there.
   */
  public static Map<String, BaseInputParameter> topoSizeParams = new ImmutableMap.Builder<String, BaseInputParameter>().
      putAll(baseParams).
      put("start", new IntegerInputParameter("start", "start", false, 0).setInvisible(true)).
      put("limit", new IntegerInputParameter("limit", "limit", false, Integer.MAX_VALUE).setInvisible(true)).
      put("columns", new TextInputParameter("columns", "none", false, "dtotal,dused,davail,racktopo").setInvisible(true)).
      build();

  /**
   * Only the shared cluster parameter. The cldbmaster and cldbprimary commands both use this map.
   */
  public static Map<String, BaseInputParameter> cldbPrimaryParams = new ImmutableMap.Builder<String, BaseInputParameter>().
      putAll(baseParams).
      build();

  /**
   * spid is required, so the command cannot run without it.
   */
  public static Map<String, BaseInputParameter> canRemoveSpParams = new ImmutableMap.Builder<String, BaseInputParameter>().
      putAll(baseParams).
      put("spid", new TextInputParameter("spid", "spid", true, null)).
      build();

  /**
   * Both serverids and topology are required. The usage text lists serverids as a comma-separated
   * list.
   */
  public static Map<String, BaseInputParameter> moveParams = new ImmutableMap.Builder<String, BaseInputParameter>().
      putAll(baseParams).
      put("serverids", new TextInputParameter("serverids", "serverids", true, null)).
      put("topology", new TextInputParameter("topology", "topology", true, null)).
      build();

  /**
   * Only nodes is required. Every other option defaults to null, which leaves that setting
   * unspecified when it is omitted. blockMovesOut, blockMovesIn, numInstances and
   * memoryPerInstance are hidden from usage, but they are still accepted.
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
   * hostids is required. The usage text shows it as a comma-separated list.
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
   * nodes is optional here, unlike in modify. localcontainers is also optional.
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
   * The toposize sub-command. It uses topoSizeParams, so its columns default to disk totals and
   * rack topology unless the caller overrides them.
   */
  static final CLICommand topoSizeCommand = new CLICommand(
      "toposize",
      "usage: node toposize -h cldbIp (a.b.c.d) -p cldbPort",
      ServerCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      topoSizeParams,
      null).setShortUsage("node toposize -h cldbIp (a.b.c.d) -p cldbPort");

  /**
   * The parameters are built inline and are not shared. Neither cluster nor cldb is required, so
   * both may be absent; the usage text offers them as alternatives.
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
   * The same inline parameter set as listcldbs. cldb is accepted here even though the long usage
   * text shows only -cluster.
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
   * This command is hidden from usage but can still be invoked. It takes the same cluster-or-cldb
   * parameters as the two list commands above.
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
   * Only the shared cluster parameter. The command is hidden from usage.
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
   * serverids is required. The usage text shows it as a comma-separated list.
   */
  public static Map<String, BaseInputParameter> refillParams = new ImmutableMap.Builder<String, BaseInputParameter>().
      putAll(baseParams).
      put("serverids", new TextInputParameter("serverids", "serverids", true, null)).
      build();

  /**
   * The refill sub-command. It depends on refillParams, which is declared above it, so it must
   * stay after that field in the static initialisation order.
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

}
