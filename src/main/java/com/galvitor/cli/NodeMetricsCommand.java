/*
 * Implements two CLI commands: "metrics", which reads stored per-node metrics samples for a time
 * range, and "show", which lists process memory use on one host. For "metrics", executeRealCommand
 * checks the parameters, then for each node readNodeMetricsFromMapRFs walks one metrics file per
 * hour. readNodeMetricsFromFile splits each file into length-prefixed protobuf records,
 * parseNodeMetricsFromProto drops samples closer together than the interval, and printNodeMetrics
 * turns each kept sample into an output node. One prevTimestamp value is passed down and handed
 * back at each level, so interval thinning carries across records, files and hours of a node.
 * Problems are added as errors to the shared OutputHierarchy, so a bad node or file does not stop
 * the nodes after it.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.RemoteCommandExecutor;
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
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.NodeMetric;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.NodeMetric.CpuMetrics;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.NodeMetric.DiskMetrics;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.NodeMetric.EventMetric;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.NodeMetric.FinalMetric;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.NodeMetric.NetworkMetrics;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.Pair;
import com.galvitor.util.MapRFSUtil;

import java.io.EOFException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;

/**
 * Serves both command definitions below; executeRealCommand picks the behaviour from the name of
 * the invoked command, not from the class.
 */
public class NodeMetricsCommand extends CLIBaseClass implements CLIInterface {
//  CPUS: CPUNAME, CPUIDLE, CPUIOWAIT, CPUTOTAL
//  DISKS: DISKNAME, READOPS, READKB, WRITEOPS, WRITEKB
//  NETWORK IFACENAME, BYTESIN, BYTESOUT, PKTSIN, PKTSOUT
//  TIMESTAMP, CPUUPTIME, MEMORYUSED, CPUIDLE, READOPS,
//  READKBYTES, WRITEOPS, WRITEKBYTES, BYTESIN,
//  BYTESOUT, SERVUSEDSIZEMB, SERVAVAILSIZEMB, RPCCOUNT,
//  RPCINBYTES, RPCOUTBYTES,CPUNICE, CPUSYSTEM, CPUUSER,
//  MEMORYCACHED, MEMORYSHARED, MEMORYBUFFERS, SWAPFREE,
//  PKTSIN, PKTSOUT, LOAD1PERCENT, LOAD5PERCENT,
//  LOAD15PERCENT, PROCRUN, TTMAPUSED, TTREDUCEUSED
  private final static Log LOG = LogFactory.getLog(NodeMetricsCommand.class);

  /**
   * Parameter names used both as keys in the command definitions and in the getParam* lookups, so
   * a key and its lookup must change together.
   */
  public static final String NODES_PARAM = "nodes";
  public static final String START_TIME_PARAM = "start";
  public static final String END_TIME_PARAM = "end";
  public static final String INTERVAL_PARAM = "interval";
  public static final String EVENTS_PARAM = "events";
  public static final String COLUMNS_PARAM = "columns";
  public static final String NODE_PARAM = "node";
  public static final String OUTPUT_PARAM_NAME = "output";
  public static final String PROCESSES_NUMBER_PARAM_NAME = "numberofprocesses";
  /**
   * Lower bound for an accepted -interval value. parseNodeMetricsFromProto also thins only when
   * the interval is strictly above it, so an interval of exactly 10 keeps every sample.
   */
  public static final int MIN_INTERVAL = 10;

  /**
   * Rows of {terse name, verbose name}. Row i labels the i-th whitespace-separated token of each
   * line returned by the remote process listing, so the row order must match the token order of
   * that output.
   */
  static String[][] processListFieldNames = {{"mem", "memory"}, {"pid", "processid"},
      {"cpu", "cpu"}, {"euser", "user"}, {"sz", "realmemoryusage"},
      {"rss", "virtualmemoryusage"}, {"pri", "priority"}, {"s", "processstatuscode"},
      {"cmd", "command"}};


  /**
   * Definition of the "metrics" command: nodes, start and end are required text values, interval
   * is an optional integer, and events defaults to false.
   */
  public static final CLICommand nodeMetricsCmd = new CLICommand("metrics", "display node metrics ", NodeMetricsCommand.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          (new ImmutableMap.Builder()).
          put(NODES_PARAM, new TextInputParameter(NODES_PARAM, "space-separated list of node names", true, null)).
          put(START_TIME_PARAM, new TextInputParameter(START_TIME_PARAM, "start_time (UTC timestamp in millisecond or a UTC date in MM/DD/YY format)", true, null)).
          put(END_TIME_PARAM, new TextInputParameter(END_TIME_PARAM, "end_time (UTC timestamp in millisecond or a UTC date in MM/DD/YY format)", true, null)).
          put(INTERVAL_PARAM, new IntegerInputParameter(INTERVAL_PARAM, "interval (in seconds. Minimum value is 10 seconds)", false, null)).
          put(EVENTS_PARAM, new BooleanInputParameter(EVENTS_PARAM, "print node events only", false, false)).
          put(COLUMNS_PARAM, new TextInputParameter(COLUMNS_PARAM, "columns", false, null)).
          put("cluster", new TextInputParameter("cluster", "cluster name", false, null)).
          build(), null).setShortUsage("metrics -nodes <nodes> -start <start time> -end <end time> [-interval <interval seconds> -events <1|0> -cluster <clustername>]");

  /**
   * Definition of the "show" command. The process count is passed on as text, defaulting to "10",
   * and output defaults to "verbose".
   */
  public static final CLICommand showMemoryCmd = new CLICommand("show", "display services memory", NodeMetricsCommand.class, 
        CLICommand.ExecutionTypeEnum.NATIVE,
        (new ImmutableMap.Builder()).
        put(NODE_PARAM, new TextInputParameter(NODE_PARAM, "node name", true, null)).
        put(PROCESSES_NUMBER_PARAM_NAME, new TextInputParameter(PROCESSES_NUMBER_PARAM_NAME, "number of processes ", false, "10")).
        put(OUTPUT_PARAM_NAME, new TextInputParameter(OUTPUT_PARAM_NAME, "<terse|verbose>", false, "verbose")).
        build(), null).setShortUsage("show -node <node>");
  
  /**
   * Calendar fields used to build hourly metrics file names. Month runs 1 to 12 and year is the
   * full four-digit year.
   */
  private class MetricsDate {
    public int month;
    public int date;
    public int year;
    public int hour;

    MetricsDate(int m, int d, int y, int h) {
      month = m;
      date = d;
      year = y;
      hour = h;
    }

    /**
     * Reads the fields through the deprecated Date getters, which use the JVM's default time zone.
     * getMonth is zero-based and getYear counts from 1900, hence the +1 and +1900.
     */
    MetricsDate(Date d) {
      month = d.getMonth() + 1;
      date = d.getDate();
      year = d.getYear() + 1900;
      hour = d.getHours();
    }
  }

  public NodeMetricsCommand(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }

  /**
   * Pads to two digits for the file name pattern, e.g. 7 gives "07" and 12 gives "12".
   */
  private static String prefixedInt(int n) {
    return (n < 10 ? "0" : "") + n;
  }

  /**
   * A null or empty filter lets every column through. Otherwise a column passes only when one
   * entry equals it ignoring case, e.g. {"cpus"} allows "CPUS" but not "CPUIDLE".
   */
  private boolean canPrintMetricColumn(String[] columnsArr, String column) {
    if (columnsArr == null || columnsArr.length == 0) {
      return true;
    }
    for (String c : columnsArr) {
      if (c.equalsIgnoreCase(column)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds at most one output node for one sample. Without events the node holds regular metrics,
   * and with events it holds the event metric, each field filtered by columnsArr.
   */
  private void printNodeMetrics(String node, NodeMetric nm, long timestamp, boolean events,
      OutputHierarchy out, String[] columnsArr) {
    // A sample without metric attributes adds nothing in either mode.
    if (!nm.hasMetricAttrs()) {
      return;
    }
    OutputNode metricsNode;
    // The command's output version is passed to the TIMESTAMPSTR node built from the Date.
    int version = getVersion();
    if (!events) {
      metricsNode = new OutputNode();
      // NODE, TIMESTAMPSTR and TIMESTAMP are added whatever the column filter says, so a filter
      // that matches nothing still yields rows with these three fields.
      metricsNode.addChild(new OutputNode("NODE", node));
      metricsNode.addChild(new OutputNode("TIMESTAMPSTR", new Date(timestamp), version));
      metricsNode.addChild(new OutputNode("TIMESTAMP", timestamp));

      // CPUS, DISKS and NETWORK are filtered by group name only. Once a group is chosen, every
      // item and every present sub-field of it is printed.
      if ((nm.getCpuMetricsList() != null) && (nm.getCpuMetricsCount() > 0)) {
        if (canPrintMetricColumn(columnsArr, "CPUS")) {
          OutputNode cpuNodes = new OutputNode("CPUS");
          for (CpuMetrics cm : nm.getCpuMetricsList()) {
            OutputNode cpuNode = new OutputNode(cm.getCpuName());
            if (cm.hasCpuIdle()) {
              cpuNode.addChild(new OutputNode("CPUIDLE", cm.getCpuIdle()));
            }
            if (cm.hasCpuIowait()) {
              cpuNode.addChild(new OutputNode("CPUIOWAIT", cm.getCpuIowait()));
            }
            if (cm.hasCpuTotal()) {
              cpuNode.addChild(new OutputNode("CPUTOTAL", cm.getCpuTotal()));
            }
            cpuNodes.addChild(cpuNode);
          }
          // Each listed CPU adds one child, so a non-empty metrics list always passes this check.
          if ((cpuNodes.getChildren() != null) && !cpuNodes.getChildren().isEmpty()) {
            metricsNode.addChild(cpuNodes);
          }
        }
      }
      if ((nm.getDiskMetricsList() != null) && (nm.getDiskMetricsCount() > 0)) {
        if (canPrintMetricColumn(columnsArr, "DISKS")) {
          OutputNode diskNodes = new OutputNode("DISKS");
          for (DiskMetrics dm : nm.getDiskMetricsList()) {
            OutputNode diskNode = new OutputNode(dm.getDiskName());
            if (dm.hasReadOps()) {
              diskNode.addChild(new OutputNode("READOPS", dm.getReadOps()));
            }
            if (dm.hasReadKBytes()) {
              diskNode.addChild(new OutputNode("READKB", dm.getReadKBytes()));
            }
            if (dm.hasWriteOps()) {
              diskNode.addChild(new OutputNode("WRITEOPS", dm.getWriteOps()));
            }
            if (dm.hasWriteKBytes()) {
              diskNode.addChild(new OutputNode("WRITEKB", dm.getWriteKBytes()));
            }
            diskNodes.addChild(diskNode);
          }
          if ((diskNodes.getChildren() != null) && !diskNodes.getChildren().isEmpty()) {
            metricsNode.addChild(diskNodes);
          }
        }
      }
      if ((nm.getNetMetricsList() != null) && (nm.getNetMetricsCount() > 0)) {
        if (canPrintMetricColumn(columnsArr, "NETWORK")) {
          OutputNode networkNodes = new OutputNode("NETWORK");
          for (NetworkMetrics ntm : nm.getNetMetricsList()) {
            OutputNode networkNode = new OutputNode(ntm.getIfaceName());
            if (ntm.hasBytesIn()) {
              networkNode.addChild(new OutputNode("BYTESIN", ntm.getBytesIn()));
            }
            if (ntm.hasBytesOut()) {
              networkNode.addChild(new OutputNode("BYTESOUT", ntm.getBytesOut()));
            }
            if (ntm.hasPktsIn()) {
              networkNode.addChild(new OutputNode("PKTSIN", ntm.getPktsIn()));
            }
            if (ntm.hasPktsOut()) {
              networkNode.addChild(new OutputNode("PKTSOUT", ntm.getPktsOut()));
            }
            networkNodes.addChild(networkNode);
          }
          if ((networkNodes.getChildren() != null) && !networkNodes.getChildren().isEmpty()) {
            metricsNode.addChild(networkNodes);
          }
        }
      }
      // HOSTID comes from the nested final metric rather than from a top-level field.
      if (nm.hasFinalMetric()) {
        FinalMetric fm = nm.getFinalMetric();
        if ((fm != null) && fm.hasHostid()) {
          if (canPrintMetricColumn(columnsArr, "HOSTID")) {
            metricsNode.addChild(new OutputNode("HOSTID", fm.getHostid()));
          }
        }
      }
      if (nm.hasCpuUptime() && canPrintMetricColumn(columnsArr, "CPUUPTIME")) {
        metricsNode.addChild(new OutputNode("CPUUPTIME", nm.getCpuUptime()));
      }
      if (nm.hasMemoryUsed() && canPrintMetricColumn(columnsArr, "MEMORYUSED")) {
        metricsNode.addChild(new OutputNode("MEMORYUSED", nm.getMemoryUsed()));
      }
      if (nm.hasCpuIdle() && canPrintMetricColumn(columnsArr, "CPUIDLE")) {
        metricsNode.addChild(new OutputNode("CPUIDLE", nm.getCpuIdle()));
      }
      if (nm.hasReadOps() && canPrintMetricColumn(columnsArr, "READOPS")) {
        metricsNode.addChild(new OutputNode("READOPS", nm.getReadOps()));
      }
      // The filter name here is READKBYTES, while the same idea inside a DISKS item is labelled
      // READKB. A filter must use the top-level spelling.
      if (nm.hasReadKBytes() && canPrintMetricColumn(columnsArr, "READKBYTES")) {
        metricsNode.addChild(new OutputNode("READKBYTES", nm.getReadKBytes()));
      }
      if (nm.hasWriteOps() && canPrintMetricColumn(columnsArr, "WRITEOPS")) {
        metricsNode.addChild(new OutputNode("WRITEOPS", nm.getWriteOps()));
      }
      if (nm.hasWriteKBytes() && canPrintMetricColumn(columnsArr, "WRITEKBYTES")) {
        metricsNode.addChild(new OutputNode("WRITEKBYTES", nm.getWriteKBytes()));
      }
      if (nm.hasBytesIn() && canPrintMetricColumn(columnsArr, "BYTESIN")) {
        metricsNode.addChild(new OutputNode("BYTESIN", nm.getBytesIn()));
      }
      if (nm.hasBytesOut() && canPrintMetricColumn(columnsArr, "BYTESOUT")) {
        metricsNode.addChild(new OutputNode("BYTESOUT", nm.getBytesOut()));
      }
      if (nm.hasServerUsedSizeMB() && canPrintMetricColumn(columnsArr, "SERVUSEDSIZEMB")) {
        metricsNode.addChild(new OutputNode("SERVUSEDSIZEMB", nm.getServerUsedSizeMB()));
      }
      if (nm.hasServerAvailableSizeMB() && canPrintMetricColumn(columnsArr, "SERVAVAILSIZEMB")) {
        metricsNode.addChild(new OutputNode("SERVAVAILSIZEMB", nm.getServerAvailableSizeMB()));
      }
      if (nm.hasRpcCount() && canPrintMetricColumn(columnsArr, "RPCCOUNT")) {
        metricsNode.addChild(new OutputNode("RPCCOUNT", nm.getRpcCount()));
      }
      if (nm.hasRpcInBytes() && canPrintMetricColumn(columnsArr, "RPCINBYTES")) {
        metricsNode.addChild(new OutputNode("RPCINBYTES", nm.getRpcInBytes()));
      }
      if (nm.hasRpcOutBytes() && canPrintMetricColumn(columnsArr, "RPCOUTBYTES")) {
        metricsNode.addChild(new OutputNode("RPCOUTBYTES", nm.getRpcOutBytes()));
      }
      if (nm.hasCpuNice() && canPrintMetricColumn(columnsArr, "CPUNICE")) {
        metricsNode.addChild(new OutputNode("CPUNICE", nm.getCpuNice()));
      }
      if (nm.hasCpuSystem() && canPrintMetricColumn(columnsArr, "CPUSYSTEM")) {
        metricsNode.addChild(new OutputNode("CPUSYSTEM", nm.getCpuSystem()));
      }
      if (nm.hasCpuUser() && canPrintMetricColumn(columnsArr, "CPUUSER")) {
        metricsNode.addChild(new OutputNode("CPUUSER", nm.getCpuUser()));
      }
      if (nm.hasMemoryCached() && canPrintMetricColumn(columnsArr, "MEMORYCACHED")) {
        metricsNode.addChild(new OutputNode("MEMORYCACHED", nm.getMemoryCached()));
      }
      if (nm.hasMemoryShared() && canPrintMetricColumn(columnsArr, "MEMORYSHARED")) {
        metricsNode.addChild(new OutputNode("MEMORYSHARED", nm.getMemoryShared()));
      }
      if (nm.hasMemoryBuffers() && canPrintMetricColumn(columnsArr, "MEMORYBUFFERS")) {
        metricsNode.addChild(new OutputNode("MEMORYBUFFERS", nm.getMemoryBuffers()));
      }
      if (nm.hasSwapFree() && canPrintMetricColumn(columnsArr, "SWAPFREE")) {
        metricsNode.addChild(new OutputNode("SWAPFREE", nm.getSwapFree()));
      }
      if (nm.hasPktsIn() && canPrintMetricColumn(columnsArr, "PKTSIN")) {
        metricsNode.addChild(new OutputNode("PKTSIN", nm.getPktsIn()));
      }
      if (nm.hasPktsOut() && canPrintMetricColumn(columnsArr, "PKTSOUT")) {
        metricsNode.addChild(new OutputNode("PKTSOUT", nm.getPktsOut()));
      }
      if (nm.hasLoadOnePerc() && canPrintMetricColumn(columnsArr, "LOAD1PERCENT")) {
        metricsNode.addChild(new OutputNode("LOAD1PERCENT", nm.getLoadOnePerc()));
      }
      if (nm.hasLoadFivePerc() && canPrintMetricColumn(columnsArr, "LOAD5PERCENT")) {
        metricsNode.addChild(new OutputNode("LOAD5PERCENT", nm.getLoadFivePerc()));
      }
      if (nm.hasLoadFifteenPerc() && canPrintMetricColumn(columnsArr, "LOAD15PERCENT")) {
        metricsNode.addChild(new OutputNode("LOAD15PERCENT", nm.getLoadFifteenPerc()));
      }
      if (nm.hasProcRun() && canPrintMetricColumn(columnsArr, "PROCRUN")) {
        metricsNode.addChild(new OutputNode("PROCRUN", nm.getProcRun()));
      }
      if (nm.hasTtmapused() && canPrintMetricColumn(columnsArr, "TTMAPUSED")) {
        metricsNode.addChild(new OutputNode("TTMAPUSED", nm.getTtmapused()));
      }
      if (nm.hasTtreduceused() && canPrintMetricColumn(columnsArr, "TTREDUCEUSED")) {
        metricsNode.addChild(new OutputNode("TTREDUCEUSED", nm.getTtreduceused()));
      }
      out.addNode(metricsNode);
    } else {
      // Events mode prints nothing for a sample without an event metric, and its rows carry no
      // TIMESTAMPSTR.
      if (nm.hasEventMetric()) {
        OutputNode eventsNode = new OutputNode();
        eventsNode.addChild(new OutputNode("NODE", node));
        eventsNode.addChild(new OutputNode("TIMESTAMP", timestamp));

        EventMetric nEventMetric = nm.getEventMetric();
        if (nEventMetric.hasDiskCount() && canPrintMetricColumn(columnsArr, "DISKCOUNT")) {
          eventsNode.addChild(new OutputNode("DISKCOUNT", nEventMetric.getDiskCount()));
        }
        if (nEventMetric.hasCpuCount() && canPrintMetricColumn(columnsArr, "CPUCOUNT")) {
          eventsNode.addChild(new OutputNode("CPUCOUNT", nEventMetric.getCpuCount()));
        }
        // Several event labels differ from their proto field names, e.g. totalMB is shown and
        // filtered as TOTALMEMORY.
        if (nEventMetric.hasTotalMB() && canPrintMetricColumn(columnsArr, "TOTALMEMORY")) {
          eventsNode.addChild(new OutputNode("TOTALMEMORY", nEventMetric.getTotalMB()));
        }
        if (nEventMetric.hasRootFull() && canPrintMetricColumn(columnsArr, "ROOTFULLSTATUS")) {
          eventsNode.addChild(new OutputNode("ROOTFULLSTATUS", nEventMetric.getRootFull()));
        }
        if (nEventMetric.hasOptMaprFull() && canPrintMetricColumn(columnsArr, "MAPRFULLSTATUS")) {
          eventsNode.addChild(new OutputNode("MAPRFULLSTATUS", nEventMetric.getOptMaprFull()));
        }
        if (nEventMetric.hasCorePresent() && canPrintMetricColumn(columnsArr, "COREPRESENTSTATUS")) {
          eventsNode.addChild(new OutputNode("COREPRESENTSTATUS", nEventMetric.getCorePresent()));
        }
        if (nEventMetric.hasNicCount() && canPrintMetricColumn(columnsArr, "TOTALNICS")) {
          eventsNode.addChild(new OutputNode("TOTALNICS", nEventMetric.getNicCount()));
        }
        if (nEventMetric.hasFaileddisks() && canPrintMetricColumn(columnsArr, "FAILEDDISKS")) {
          eventsNode.addChild(new OutputNode("FAILEDDISKS", nEventMetric.getFaileddisks()));
        }
        if (nEventMetric.hasMaprdiskCount() && canPrintMetricColumn(columnsArr, "MAPRDISKCOUNT")) {
          eventsNode.addChild(new OutputNode("MAPRDISKCOUNT", nEventMetric.getMaprdiskCount()));
        }
        if (nEventMetric.hasServerCapacitySizeMB() && canPrintMetricColumn(columnsArr, "SERVCAPACITYSIZEMB")) {
          eventsNode.addChild(new OutputNode("SERVCAPACITYSIZEMB", nEventMetric.getServerCapacitySizeMB()));
        }
        if (nEventMetric.hasSwapTotal() && canPrintMetricColumn(columnsArr, "SWAPTOTAL")) {
          eventsNode.addChild(new OutputNode("SWAPTOTAL", nEventMetric.getSwapTotal()));
        }
        if (nEventMetric.hasTtmapslots() && canPrintMetricColumn(columnsArr, "TTMAPSLOTS")) {
          eventsNode.addChild(new OutputNode("TTMAPSLOTS", nEventMetric.getTtmapslots()));
        }
        if (nEventMetric.hasTtreduceslots() && canPrintMetricColumn(columnsArr, "TTREDUCESLOTS")) {
          eventsNode.addChild(new OutputNode("TTREDUCESLOTS", nEventMetric.getTtreduceslots()));
        }
        // Configured, running, failed and stopped services and alarms all become children named
        // after each pair's own name. The filter therefore selects them by that name, and the same
        // name appearing in two lists yields two children.
        if ((nEventMetric.getConfServiceList() != null) && (nEventMetric.getConfServiceCount() > 0)) {
          for (Pair p : nEventMetric.getConfServiceList()) {
            if (canPrintMetricColumn(columnsArr, p.getName())) {
              eventsNode.addChild(new OutputNode(p.getName(), p.getValue()));
            }
          }
        }
        if ((nEventMetric.getRunningServiceList() != null) && (nEventMetric.getRunningServiceCount() > 0)) {
          for (Pair p : nEventMetric.getRunningServiceList()) {
            if (canPrintMetricColumn(columnsArr, p.getName())) {
              eventsNode.addChild(new OutputNode(p.getName(), p.getValue()));
            }
          }
        }
        if ((nEventMetric.getServiceFailedList() != null) && (nEventMetric.getServiceFailedCount() > 0)) {
          for (Pair p : nEventMetric.getServiceFailedList()) {
            if (canPrintMetricColumn(columnsArr, p.getName())) {
              eventsNode.addChild(new OutputNode(p.getName(), p.getValue()));
            }
          }
        }
        if ((nEventMetric.getServiceStoppedList() != null) && (nEventMetric.getServiceStoppedCount() > 0)) {
          for (Pair p : nEventMetric.getServiceStoppedList()) {
            if (canPrintMetricColumn(columnsArr, p.getName())) {
              eventsNode.addChild(new OutputNode(p.getName(), p.getValue()));
            }
          }
        }
        if ((nEventMetric.getAlarmsList() != null) && (nEventMetric.getAlarmsCount() > 0)) {
          for (Pair p : nEventMetric.getAlarmsList()) {
            if (canPrintMetricColumn(columnsArr, p.getName())) {
              eventsNode.addChild(new OutputNode(p.getName(), p.getValue()));
            }
          }
        }

        out.addNode(eventsNode);
      }
    }
  }

  /**
   * Decodes one record as a CombineMessageRequest and prints every node metric of each timed
   * sample that survives interval thinning. It returns the timestamp of the last kept sample, or
   * the given prevTimestamp if none was kept.
   */
  private long parseNodeMetricsFromProto(String node, byte[] buf, int interval, boolean events,
      OutputHierarchy out, String[] columnsArr, long prevTimestamp) throws InvalidProtocolBufferException {
    ClusterMetricsProto.CombineMessageRequest.Builder requestBuilder
        = ClusterMetricsProto.CombineMessageRequest.newBuilder().mergeFrom(buf);
    for (ClusterMetricsProto.TimedMetric tm : requestBuilder.getTimedMetricList()) {
      // skip samples that fall within the requested interval of the last printed one
      if ((interval > MIN_INTERVAL) && (tm.getTimestamp() < prevTimestamp + interval * 1000)) {
        // With interval 60 and a last kept sample at 1,000,000 ms, a sample at 1,030,000 is below
        // 1,060,000 and is dropped, while one at 1,060,000 is kept. The default interval of -1
        // never drops anything.
        continue;
      }
      // Only kept samples move the reference point, so dropped samples do not push the next kept
      // one further out.
      prevTimestamp = tm.getTimestamp();
      for (ClusterMetricsProto.Metric m : tm.getMetricList()) {
        if (m.hasNodeMetric()) {
          printNodeMetrics(node, m.getNodeMetric(), tm.getTimestamp(), events, out, columnsArr);
        }
      }
    }
    return prevTimestamp;
  }

  /**
   * Reads one hourly file and returns the updated prevTimestamp. A path that is not a file returns
   * prevTimestamp unchanged and adds no error, so missing hours are passed over quietly.
   */
  private long readNodeMetricsFromFile(String node, MapRFileSystem fs, String metricsFile,
      int startHour, int endHour, int interval, boolean events, OutputHierarchy out,
      String[] columnsArr, long prevTimestamp) {
    FSDataInputStream fsdisM = null;
    try {
      if (fs.isFile(new Path(metricsFile))) {
        fsdisM = fs.open(new Path(metricsFile));
        // The leading int is kept only to compare with the final length read at the end of the
        // file.
        int fileLength = fsdisM.readInt();
        while (true) {
          int nextRecordbytes = fsdisM.readInt();
          byte[] buf = new byte[nextRecordbytes];

          // A single read may return fewer bytes than asked for, so readFully fetches the rest. If
          // the stream ends midway it throws EOFException, handled in the catch below.
          int readBytesCount = fsdisM.read(buf, 0, nextRecordbytes);
          if ((readBytesCount > 0) && (readBytesCount < nextRecordbytes)) {
            fsdisM.readFully(buf, readBytesCount, nextRecordbytes - readBytesCount);
          }
          // A length int followed by no payload marks the end. Matching leading and trailing
          // lengths are logged as a complete file, while a mismatch is logged as a warning and the
          // records already parsed are kept.
          if (readBytesCount < 0) {
            if (fileLength == nextRecordbytes) {
              LOG.info("Reached end of file sucessfully. Lengths match: " + fileLength);
            } else {
              LOG.warn("Warning while reading data file. File might be still being written into."
                  + " Length does not match. First length: " + fileLength + ", Last Length: " + nextRecordbytes);
            }
            break;
          } else {
            // A record that fails to decode throws InvalidProtocolBufferException, handled by the
            // general catch below. That stops this file and adds error 10003, but earlier records
            // of the file stay in the output.
            prevTimestamp = parseNodeMetricsFromProto(node, buf, interval, events, out,
                columnsArr, prevTimestamp);
          }
        }
        if (fsdisM != null) {
          fsdisM.close();
        }
      }
    } catch (EOFException e) {
      // The end of the stream reached inside readInt or readFully ends the file without any
      // output. An error is added only if closing the stream then fails.
      try {
        if (fsdisM != null) {
          fsdisM.close();
        }
      } catch (Exception e1) {
        out.addError(new OutputError(10003,
            "Exception while reading metrics file: " + metricsFile + " for node: " + node + ", " + e.getMessage()));
      }
    } catch (Exception e) {
      try {
        if (fsdisM != null) {
          fsdisM.close();
        }
      } catch (Exception e1) {
        LOG.warn("Could not close metrics file: " + metricsFile);
      }
      // Any other failure, including a negative record length from new byte[], adds error 10003
      // for this file. The caller then goes on with the next hour.
      out.addError(new OutputError(10003,
          "Exception while reading metrics file: " + metricsFile + " for node: " + node + ", " + e.getMessage()));
    }
    return prevTimestamp;
  }

  /**
   * Accepts a node name only if it resolves, after normalizing, to a path strictly below
   * /var/mapr/local. For example "../etc" normalizes to /var/etc, "." to the base itself, and an
   * absolute name resolves outside the base, so all three are rejected.
   */
  private static boolean isNodeDirWithinLocal(String node) {
    if ((node == null) || node.isEmpty()) {
      return false;
    }
    try {
      java.nio.file.Path base = java.nio.file.Paths.get("/var/mapr/local");
      java.nio.file.Path dir = base.resolve(node).normalize();
      return dir.startsWith(base) && !dir.equals(base);
    } catch (java.nio.file.InvalidPathException e) {
      return false;
    }
  }

  /**
   * Reads every hourly file of one node from start to end, adding errors to out instead of
   * throwing. The interval state starts fresh for each node.
   */
  private void readNodeMetricsFromMapRFs(String node, MetricsDate start, MetricsDate end, int interval,
      boolean events, OutputHierarchy out, String[] columnsArr) {
    if (!isNodeDirWithinLocal(node)) {
      out.addError(new OutputError(22, "Invalid node name: " + node));
      return;
    }
    // The directory is built from the raw node string that passed the check above.
    String metricsDir = "/var/mapr/local/" + node + "/metrics/";
    try {
      // A non-empty -cluster value prefixes the directory with /mapr/<cluster>; otherwise the
      // unprefixed path is used.
      if (isParamPresent("cluster")) {
        String cluster = getParamTextValue("cluster", 0);
        if ((cluster != null) && !cluster.isEmpty()) {
          metricsDir = "/mapr/" + cluster + metricsDir;
        }
      }
    } catch (Exception e) {
      out.addError(new OutputError(10003,
          "Could not fetch cluster name: " + e.getMessage()));
      return;
    }
    // A missing file system or metrics directory ends only this node, with an error, and
    // executeRealCommand goes on with the next node.
    MapRFileSystem fs = MapRFSUtil.getMapRFileSystem();
    if (fs == null) {
      out.addError(new OutputError(10003, "Could not connect to MapR-FS"));
      return;
    }
    try {
      if (!fs.isDirectory(new Path(metricsDir))) {
        out.addError(new OutputError(2,
            "Could not find metrics directory " + metricsDir + " for node: " + node));
        return;
      }
    } catch (Exception e) {
      out.addError(new OutputError(10003,
          "Exception while checking metrics directory " + metricsDir + " for node: " + node + ", " + e.getMessage()));
      return;
    }
    // Zero means the first sample of the node is dropped only when its timestamp is below
    // interval*1000.
    long prevTimestamp = 0;
    // Years and months are walked in full, and each month is tried up to day 31. Months before the
    // start month in the start year are skipped, and the walk stops after the end month in the end
    // year.
    for (int y = start.year; y <= end.year; y++) {
      for (int m = 1; m <= 12; m++) {
        if ((y == start.year) && (m < start.month)) {
          continue;
        }
        if ((y == end.year) && (m > end.month)) {
          break;
        }
        // No day count per month is checked here. Whatever file names the loop builds are passed
        // to readNodeMetricsFromFile, which skips names that are not files.
        for (int d = 1; d <= 31; d++) {
          if ((y == start.year) && (m == start.month) && (d < start.date)) {
            continue;
          }
          if ((y == end.year) && (m == end.month) && (d > end.date)) {
            break;
          }
          int startHour = 0;
          int endHour = 24;
          if ((y == start.year) && (m == start.month) && (d == start.date)) {
            startHour = start.hour;
          }
          // On the end day, hours up to but not including end.hour are read. An end hour of 0
          // instead reads the whole day. Example: start day 5 hour 22 and end day 6 hour 2 reads
          // hours 22 and 23 of day 5 and hours 0 and 1 of day 6.
          if ((y == end.year) && (m == end.month) && (d == end.date) && (end.hour != 0)) {
            endHour = end.hour;
          }
          for (int hour = startHour; hour < endHour; hour++) {
            // Names follow metricsDir + "clustermetrics.YYYY-MM-DD.HH:00:00", with month, day and
            // hour padded to two digits.
            String metricsFile = metricsDir + "clustermetrics." + y + "-" + prefixedInt(m) + "-" + prefixedInt(d) + "."
                + prefixedInt(hour) + ":00:00";
            prevTimestamp = readNodeMetricsFromFile(node, fs, metricsFile, startHour, endHour, interval, events, out,
                columnsArr, prevTimestamp);
          }
        }
      }
    }
  }

  /**
   * Turns a time parameter into a Date, or returns null after adding an error. An all-digit value
   * is taken as milliseconds since the epoch; anything else must parse strictly in the default
   * locale's short date format.
   */
  private Date getValidDate(OutputHierarchy out, String param, String keyword) {
    try {
      String value = getParamTextValue(param, 0);
      if (value == null) {
        out.addError(new OutputError(22, "Invalid " + keyword + " time"));
        return null;
      } else {
        Date dt = null;
        try {
          // Long.parseLong accepts a leading minus sign, so a negative value parses here and is
          // then rejected by the epoch check below.
          dt = new Date(Long.parseLong(value));
        } catch (NumberFormatException nfe) {
          DateFormat dateInstance;
          try {
            // Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
            // them into the next year.
            dateInstance = DateFormat.getDateInstance(DateFormat.SHORT);
            dateInstance.setLenient(false);
            dt = dateInstance.parse(value);
          } catch (ParseException pe) {
            out.addError(new OutputError(22, "Invalid " + keyword + " time"));
            return null;
          }
        }
        if (dt == null) {
          return null;
        }
        // The cutoff "1/1/70" is itself parsed with the default locale's short format and time
        // zone. If that format cannot read it, the ParseException is handled by the outer catch
        // and error 10003 is added.
        if (dt.after(DateFormat.getDateInstance(DateFormat.SHORT).parse("1/1/70"))) {
          return dt;
        } else {
          out.addError(new OutputError(22, keyword + " time cannot be before Unix epoch (1/1/70)"));
        }
      }
    } catch (Exception e) {
      out.addError(new OutputError(10003, "Exception while parsing " + keyword + " date " + e.getMessage()));
    }
    return null;
  }


  /**
   * Runs the invoked command and always returns a CommandOutput. Failures are reported as errors
   * inside it, and command names other than "show" and "metrics" yield an empty output.
   */
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    OutputHierarchy oh = new OutputHierarchy();
    CommandOutput co = new CommandOutput(oh);
    String cmd = cliCommand.getCommandName();
    // getServicesMemory throws for an unreachable host or a short result line, and that is caught
    // here and reported as error 10003 with the exception's message.
    if (cmd.equalsIgnoreCase("show")) {
      String nodeName;
      String numProcesses;
      try {
        nodeName = getParamTextValue(NODE_PARAM, 0);
        numProcesses = getParamTextValue(PROCESSES_NUMBER_PARAM_NAME, 0);
        getServicesMemory(nodeName,numProcesses,oh);
      } catch (Exception e) {
        oh.addError(new OutputError(10003, e.getLocalizedMessage()) );
        return co;
      }
    } else if (cmd.equalsIgnoreCase("metrics")) {
      // Checks run in this order, and the first failure returns: nodes, start time, end time, end
      // not before start, interval of at least 10, then cluster name.
      List<String> nodeNames = input.getParameterByName(NODES_PARAM).getParamValues();
      if ((nodeNames == null) || nodeNames.isEmpty()) {
        oh.addError(new OutputError(22, "Invalid list of nodes"));
        return co;
      }
      Date startDate = getValidDate(oh, START_TIME_PARAM, "Start");
      if (startDate == null) {
        return co;
      }
      Date endDate = getValidDate(oh, END_TIME_PARAM, "End");
      if (endDate == null) {
        return co;
      }
      // Equal start and end times pass this check.
      if (endDate.compareTo(startDate) < 0) {
        oh.addError(new OutputError(22, "End time should be greater than Start time"));
        return co;
      }
      boolean events = getParamBooleanValue(EVENTS_PARAM, 0);
      // -1 stands for "no interval given", which disables thinning in parseNodeMetricsFromProto.
      int interval = -1;
      if (isParamPresent(INTERVAL_PARAM)) {
        int i = getParamIntValue(INTERVAL_PARAM, 0);
        if (i < MIN_INTERVAL) {
          oh.addError(new OutputError(22, "Interval should be atleast " + MIN_INTERVAL + " seconds"));
          return co;
        }
        interval = i;
      }
      String[] columnsArr = null;
      if (isParamPresent(COLUMNS_PARAM)) {
        String columns = getParamTextValue(COLUMNS_PARAM, 0);
        if (columns != null) {
          columns = columns.trim();
          // Only the whole string is trimmed, and each comma-separated entry is compared as it is.
          // An empty -columns value gives {""}, which matches no metric, so only the fixed NODE
          // and TIMESTAMP fields are printed.
          columnsArr = columns.split(",");
        }
      }
      if (isParamPresent("cluster")) {
        String cluster = getParamTextValue("cluster", 0);
        // The cluster is checked once here and read again in readNodeMetricsFromMapRFs to build
        // the directory path.
        if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(cluster)) {
          oh.addError(new OutputError(133, "Invalid cluster: "+cluster));
          return co;
        }
      }
      // Each node gets fresh MetricsDate copies of the same range, and nodes are printed one after
      // another in list order.
      for (String node : nodeNames) {
        readNodeMetricsFromMapRFs(node, new MetricsDate(startDate), new MetricsDate(endDate), interval,
            events, oh, columnsArr);
      }
    }
    return co;
  }

  /**
   * Asks RemoteCommandExecutor to run the process-memory listing on host as the current user. Each
   * non-blank returned line becomes one output node of nine named columns.
   */
  public void getServicesMemory(String host, String numProcesses, OutputHierarchy oh) throws CLIProcessingException {
    ClusterMetricsProto.ExecuteCommandRequest.Builder requestBuilder = ClusterMetricsProto.ExecuteCommandRequest.newBuilder();
    requestBuilder.setCommandId(ClusterMetricsProto.CommandId.PROCESS_MEMORY_LIST);
    // The process count is sent as the raw text of the parameter, with no numeric check here.
    requestBuilder.setArgs(numProcesses);
    requestBuilder.setCreds(getUserCredentials());
     try {
      List<String> response = RemoteCommandExecutor.execute(host,requestBuilder.build());
      for (String s : response) {
        OutputNode node;
        boolean verbose = true;
        // Only "terse" (any case) selects the short names; any other value, or no value, keeps the
        // long names.
        if ((isParamPresent(OUTPUT_PARAM_NAME) && getParamTextValue(OUTPUT_PARAM_NAME, 0).equalsIgnoreCase("terse"))) {
          verbose = false;
        }
        s = s.trim();
        if (s.isEmpty()) {
          continue;
        }
         node = new OutputNode();
         StringTokenizer tokenizer = new StringTokenizer(s);
         // Tokens split on whitespace, so a command containing spaces is spread over several
         // tokens and only its first piece lands in the last column.
         String[] outputValues = new String[tokenizer.countTokens()];
         int count = 0;
         while (tokenizer.hasMoreTokens()) {
           outputValues[count++] = tokenizer.nextToken();
         }
         // Tokens beyond the ninth are ignored. A line with fewer than nine tokens throws
         // ArrayIndexOutOfBoundsException, which is not caught here and reaches
         // executeRealCommand's catch.
         for (int i = 0; i < processListFieldNames.length; i++) {
            String columnName = (verbose) ? processListFieldNames[i][1] : processListFieldNames[i][0].toString();
            node.addChild(new OutputNode(columnName,outputValues[i])); 
         }
         oh.addNode(node);
      }
     } catch (CLIProcessingException e) {
      // The remote failure's own message is replaced by one naming the host, and the original
      // exception is not attached.
      throw new CLIProcessingException("Error trying to reach host \"" + host + "\". Check if hostname is valid and up");
     }
    }
}
