/*
 * Builds the output of the dashboard info command by asking CLDB for one cluster info response and
 * turning its fields into a tree of output nodes under a single final node. executeRealCommand
 * drives the flow. The usage flag switches to a separate report, and the version and multi-cluster
 * flags stop after their own sections. Without a cluster argument, the tree also gets per-service
 * node counts read through the ZooKeeper connect string and application and node totals from the
 * YARN ResourceManager. The zkConnectString field is the shared state and must be set before
 * addServices and its two helpers run, while the usage report reruns the license, node and volume
 * list commands in process and nests their output.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.NodesCommonUtils;
import com.galvitor.cli.common.ServicesEnum;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.License;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.MaprSecurityException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.concurrent.Callable;

import org.apache.hadoop.yarn.api.records.ApplicationReport;
import org.apache.hadoop.yarn.api.records.NodeReport;
import org.apache.hadoop.yarn.api.records.Resource;
import org.apache.hadoop.yarn.api.records.YarnApplicationState;
import org.apache.hadoop.yarn.api.records.YarnClusterMetrics;
import org.apache.hadoop.yarn.client.api.YarnClient;
import org.apache.log4j.Logger;

/**
 * Implements the 'dashboard info' command.
 * It displays the cluster dashboard information.
 */
public class Dashboard extends CLIBaseClass implements CLIInterface {
  /**
   * Set from the zkconnect parameter or the default connect string by executeRealCommand, and
   * again by addYarnStats. addServices, getMaxRunningInstancesMap and getActionCountMap only read
   * it, so they depend on it being set first. A null or blank value keeps executeRealCommand from
   * calling them at all.
   */
  private String zkConnectString = null;
  private static final Logger LOG = Logger.getLogger(Dashboard.class);
  private static final String VERSION_PARAM = "version";
  /**
   * Also used as the name of every node that describes another known cluster in addClusterInfo, so
   * it names both a flag and an output section.
   */
  private static final String MULTICLUSTER_PARAM = "multi_cluster_info";
  private static final String USAGE_PARAM = "usage";
  private String clusterId;

  public Dashboard(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }

  /**
   * Declares the info subcommand with its five parameters. The three boolean flags are read with
   * getParamBooleanValue, while cluster and zkconnect are only read after isParamPresent confirms
   * they were given.
   */
  final static CLICommand infoCmd = new CLICommand(
          "info", "get node info for dashboard",
          Dashboard.class, CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder()
                          .put("cluster", new TextInputParameter("cluster", "cluster name", false, null))
                          .put("zkconnect", new TextInputParameter("zkconnect", "ZooKeeper Connect String: 'host:port,host:port,host:port,...'", false, null))
                          .put(VERSION_PARAM, new BooleanInputParameter(VERSION_PARAM, "true|false", false, false))
                          .put(MULTICLUSTER_PARAM, new BooleanInputParameter(MULTICLUSTER_PARAM, "true|false", false, false))
                          .put(USAGE_PARAM, new BooleanInputParameter(
                                  USAGE_PARAM, "Show cluster usage",
                                  false, false))
                          .build(),
          null);

  /**
   * Top-level dashboard command whose only subcommand is info; it runs under the usage-only class
   * it names.
   */
  public static final CLICommand dashboardCmds = new CLICommand("dashboard",
          "", CLIUsageOnlyCommand.class,
          CLICommand.ExecutionTypeEnum.NATIVE, new CLICommand[] {infoCmd})
          .setShortUsage("dashboard [info] -[version|multi_cluster_info|usage]");

  /**
   * Adds a volumes node holding mounted and unmounted counts and sizes, with sizes left in the MB
   * units they have in the summary. Nothing is added when the response carries no volume summary.
   */
  private void addVolumeSummary(CLDBProto.ClusterInfoResponse resp, OutputNode finalNode) {
    if (!resp.hasVolSummary()) {
      return;
    }

    CLDBProto.VolumeInfoSummary vSum = resp.getVolSummary();
    OutputNode mounted = new OutputNode("mounted");
    mounted.addChild(new OutputNode("total", vSum.getMountedCount()));
    mounted.addChild(new OutputNode("size", vSum.getMountedSizeMB()));

    OutputNode unmounted = new OutputNode("unmounted");
    unmounted.addChild(new OutputNode("total", vSum.getUnmountedCount()));
    unmounted.addChild(new OutputNode("size", vSum.getUnmountedSizeMB()));

    OutputNode vNode = new OutputNode("volumes");
    vNode.addChild(mounted);
    vNode.addChild(unmounted);

    finalNode.addChild(vNode);
  }

  /**
   * Adds a mirrors node copying the six mirror summary figures unchanged, or nothing when the
   * response has no mirror summary.
   */
  private void addMirrorSummary(CLDBProto.ClusterInfoResponse resp, OutputNode finalNode) {
    if (!resp.hasMirrorSummary()) {
      return;
    }

    CLDBProto.MirrorSummary mSum = resp.getMirrorSummary();
    OutputNode vNode = new OutputNode("mirrors");
    vNode.addChild(new OutputNode("num jobs", mSum.getMirrorJobs()));
    vNode.addChild(new OutputNode("active containers", mSum.getNumActiveContainers()));
    vNode.addChild(new OutputNode("resync containers", mSum.getNumResyncContainers()));
    vNode.addChild(new OutputNode("mirrored datasize mb", mSum.getDataSizeMirroredMB()));
    vNode.addChild(new OutputNode("remaining datasize mb", mSum.getDataSizeToMirrorMB()));
    vNode.addChild(new OutputNode("completion pcnt", mSum.getCompletionPcnt()));
    finalNode.addChild(vNode);
  }

  /**
   * Adds tiering figures under the utilization node, one child per summary field that is actually
   * set, so absent fields are left out rather than shown as zero. Sizes are turned from MB into GB
   * by a right shift of 10, which divides by 1024 and drops the remainder: 5000 MB becomes 4.
   */
  private void addVolumesConsumptionInfo(CLDBProto.ClusterInfoResponse resp, OutputNode utilizationNode) {
    if (!resp.hasVolSummary()) {
      return;
    }
    CLDBProto.VolumeInfoSummary volInfoSummary = resp.getVolSummary();
    OutputNode tieringNode = new OutputNode("tiering");
    if (volInfoSummary.hasTieredTotalLogicalSizeMB()) {
      tieringNode.addChild(new OutputNode("logicalUsed", volInfoSummary.getTieredTotalLogicalSizeMB() >> 10));
    }
    if (volInfoSummary.hasTieredReplicatedLogicalUsedMB()) {
      tieringNode.addChild(new OutputNode("replicatedLogicalUsed", volInfoSummary.getTieredReplicatedLogicalUsedMB() >> 10));
    }
    if (volInfoSummary.hasTieredReplicatedTotalUsedMB()) {
      tieringNode.addChild(new OutputNode("replicatedTotalUsed", volInfoSummary.getTieredReplicatedTotalUsedMB() >> 10));
    }
    // MetaDB usage is reported in MB, not converted to GB
    if (volInfoSummary.hasMetaDBUsedMB()) {
      tieringNode.addChild(new OutputNode("metaDBUsedMB", volInfoSummary.getMetaDBUsedMB()));
    }
    if (volInfoSummary.hasReplicatedMetaDBUsedMB()) {
      tieringNode.addChild(new OutputNode("replicatedMetaDBUsedMB",
              volInfoSummary.getReplicatedMetaDBUsedMB()));
    }
    if (volInfoSummary.hasCloudOffloadedMBTotal()) {
      tieringNode.addChild(new OutputNode("offloaded", volInfoSummary.getCloudOffloadedMBTotal() >> 10));
    }
    if (volInfoSummary.hasCloudRecalledMBTotal()) {
      tieringNode.addChild(new OutputNode("recalled", volInfoSummary.getCloudRecalledMBTotal() >> 10));
    }
    if (volInfoSummary.hasCvTotalUsedMB()) {
      tieringNode.addChild(new OutputNode("cvTotalUsed", volInfoSummary.getCvTotalUsedMB() >> 10));
    }
    if (volInfoSummary.hasReplicatedCvTotalUsedMB()) {
      tieringNode.addChild(new OutputNode("replicatedCvTotalUsed", volInfoSummary.getReplicatedCvTotalUsedMB() >> 10));
    }
    if (volInfoSummary.hasEcOffloadedMBTotal()) {
      tieringNode.addChild(new OutputNode("ecOffloaded", volInfoSummary.getEcOffloadedMBTotal() >> 10));
    }
    if (volInfoSummary.hasEcRecalledMBTotal()) {
      tieringNode.addChild(new OutputNode("ecRecalled", volInfoSummary.getEcRecalledMBTotal() >> 10));
    }
    if (volInfoSummary.hasEcTotalUsedMB()) {
      tieringNode.addChild(new OutputNode("ecTotalUsed", volInfoSummary.getEcTotalUsedMB() >> 10));
    }
    // tieringNode is wrapped in a second node also named tiering. It is added even when no field
    // was set and it has no children.
    utilizationNode.addChild(new OutputNode("tiering", tieringNode));
  }

  /**
   * Builds the utilization node from cluster-wide CPU, memory, disk and compression figures, then
   * appends the tiering figures through addVolumesConsumptionInfo.
   */
  private void addUtilization(CLDBProto.ClusterInfoResponse resp, OutputNode finalNode) {
    OutputNode cpuNode = new OutputNode("cpu");
    int numServers = resp.getClusterNumLiveFileServers();
    // The utilization shown is the cluster total divided by the number of live file servers: 240
    // over 4 servers gives 60. With no live servers, 0 is shown instead of dividing by zero.
    cpuNode.addChild(new OutputNode("util", (numServers != 0) ? (resp.getClusterCpuUtilization() / numServers) : 0));
    cpuNode.addChild(new OutputNode("total", resp.getClusterCpuCount()));
    // Going through Double and longValue drops any fractional part of the used CPU figure, so 3.7
    // is shown as 3.
    cpuNode.addChild(new OutputNode("active", Double.valueOf(resp.getClusterCpuUsed()).longValue()));

    OutputNode memNode = new OutputNode("memory");
    // Memory figures stay in MB as received, unlike the disk and compression figures below.
    memNode.addChild(new OutputNode("total", resp.getClusterMemCapacitySizeMB()));
    memNode.addChild(new OutputNode("active", resp.getClusterMemOccupiedSizeMB()));

    // cldb publishes space in MB, so convert it to GB before displaying
    OutputNode diskNode = new OutputNode("disk_space");
    // Integer division by 1024 truncates, so 1536 MB shows as 1 GB.
    diskNode.addChild(new OutputNode("total", resp.getClusterCapacitySizeMB() / 1024));
    diskNode.addChild(new OutputNode("active", resp.getClusterOccupiedSizeMB() / 1024));

    OutputNode compressNode = new OutputNode("compression");
    // Read without a hasVolSummary check. Protobuf getters return the default summary when it is
    // absent, so both figures then show 0.
    compressNode.addChild(new OutputNode("compressed", resp.getVolSummary().getTotalSizeMB() / 1024));
    compressNode.addChild(new OutputNode("uncompressed", resp.getVolSummary().getTotalLogicalSizeMB() / 1024));

    OutputNode uNode = new OutputNode("utilization");
    uNode.addChild(new OutputNode("cpu", cpuNode));
    uNode.addChild(new OutputNode("memory", memNode));
    uNode.addChild(new OutputNode("disk_space", diskNode));
    uNode.addChild(new OutputNode("compression", compressNode));
    // Runs after the four children above are added, so tiering appears last within utilization.
    addVolumesConsumptionInfo(resp, uNode);
    finalNode.addChild(uNode);
  }

  /**
   * Adds the cluster's replication byte counters, received and sent, copied unchanged.
   */
  private void addReplication(CLDBProto.ClusterInfoResponse resp, OutputNode finalNode) {
    OutputNode uNode = new OutputNode("clusterReplication");
    uNode.addChild(new OutputNode("bytesReceived", resp.getClusterReplicationBytesReceived()));
    uNode.addChild(new OutputNode("bytesSend", resp.getClusterReplicationBytesSent()));
    finalNode.addChild(uNode);
  }

  /**
   * Adds the produced and consumed stream byte counters, copied unchanged.
   */
  private void addStream(CLDBProto.ClusterInfoResponse resp, OutputNode finalNode) {
    OutputNode uNode = new OutputNode("streamThroughput");
    uNode.addChild(new OutputNode("bytesProduced", resp.getStreamBytesProduced()));
    uNode.addChild(new OutputNode("bytesConsumed", resp.getStreamBytesConsumed()));
    finalNode.addChild(uNode);
  }

  /**
   * Adds the build version string the CLDB reported; executeRealCommand uses this alone when the
   * version flag is set.
   */
  private void addVersion(CLDBProto.ClusterInfoResponse resp, OutputNode finalNode) {
    OutputNode vNode = new OutputNode("version", resp.getBuildVersion());
    finalNode.addChild(vNode);
  }

  /**
   * Adds a cluster node with name, security, dare and policy-master flags, one CLDB ip, license id
   * and node counts, then one multi_cluster_info node per other cluster known locally. clusterName
   * only takes effect when it differs from the current cluster name. In that case flag records
   * that the ip must come from the cluster map instead of the current connection.
   */
  private void addClusterInfo(CLDBProto.ClusterInfoResponse resp, OutputNode finalNode, String clusterName)
      throws CLIProcessingException {
    OutputNode cNode = new OutputNode("cluster");
    String curCluster = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
    boolean flag = false;
    if (clusterName != null) {
      // Compared with case; a name equal to the current cluster leaves flag false, and the current
      // connection's address is used.
      if (!curCluster.equals(clusterName)) {
        flag = true;
        curCluster = clusterName;
      }
    }
    cNode.addChild(new OutputNode("name", curCluster));
    boolean isSecureCluster;
    // Security is looked up for the chosen cluster name, so a named remote cluster reports its own
    // setting.
    isSecureCluster = JNISecurity.IsSecurityEnabled(curCluster);
    cNode.addChild(new OutputNode("secure", isSecureCluster));
    cNode.addChild(new OutputNode("dare", resp.getDareEnforced()));
    cNode.addChild(new OutputNode("globalPolicyMaster", resp.getIsGlobalPolicyMaster()));

    // If no other clusterName passed, then cNode is referring to the default cluster

    Map<String, List<CLDBRpcCommonUtils.IpPort>> clustersMap = CLDBRpcCommonUtils.getInstance().getClusterMap();
    if (!flag) {
      // handle the default cluster
      for (CLDBRpcCommonUtils.IpAddr cldbip: CLDBRpcCommonUtils.getInstance().getCurrentValidIpPort().getAddr()) {
        if (cldbip.isValid()) {
          cNode.addChild(new OutputNode("ip", cldbip.toString()));
          break;
        }
        else {
          LOG.error("CLDB IP: " + cldbip.toString() + " does not have valid IP version");
        }
      }
    }
    else {
      try {
        // handle the remote cluster
        for (CLDBRpcCommonUtils.IpAddr cldbip: clustersMap.get(curCluster).get(0).getAddr()) {
          if (cldbip.isValid()) {
            cNode.addChild(new OutputNode("ip", cldbip.toString()));
            break;
          }
          else {
            LOG.error("CLDB IP: " + cldbip.toString() + " does not have valid IP version");
          }
        }
      }
      catch (Exception e) {
        LOG.error("Exception while getting CLDB ip for cluster: " + curCluster + ", " + e.getMessage());
      }
    }

    // The license reply decides the id and the two node counts below.
    License.LicenseIdResponse licId = LicenseCommands.fetchClusterID(curCluster, getUserCredentials());

    // fill cluster information
    int licenseNodesTotal = 0;
    int licenseNodesUsed = 0;
    String clusterId = null;
    // Status 0 fills id, used and total. Any other status puts the reply's message, if it has one,
    // in the id field and leaves both counts at 0. A null reply leaves id null and both counts 0.
    if (licId != null) {
      if (licId.getStatus() == 0) {
        clusterId = licId.getClusterid();
        licenseNodesUsed = licId.getNodesUsed();
        licenseNodesTotal = licId.getNodesTotal();
      } else if (licId.hasMessage()) {
        clusterId = licId.getMessage();
      }
    }
    cNode.addChild(new OutputNode("id", clusterId));
    cNode.addChild(new OutputNode("nodesUsed", licenseNodesUsed));
    cNode.addChild(new OutputNode("totalNodesAllowed",licenseNodesTotal));

    finalNode.addChild(cNode); // add cluster node

    // add multi cluster information
    for (String cluster : clustersMap.keySet()) {
      if (cluster.equalsIgnoreCase(curCluster))
        continue;

      OutputNode mcNode = new OutputNode();

      mcNode.addChild(new OutputNode("name", cluster));
      try {
        for (CLDBRpcCommonUtils.IpAddr cldbip: clustersMap.get(cluster).get(0).getAddr()) {
          if (cldbip.isValid()) {
            mcNode.addChild(new OutputNode("ip",  cldbip.toString()));
            break;
          }
          else {
            LOG.error("CLDB IP: " + cldbip.toString() + " does not have valid IP version");
          }
        }
      }
      catch (Exception e) {
        LOG.error("Exception while getting CLDB ip for cluster: " + cluster, e);
      }
      finalNode.addChild(new OutputNode(MULTICLUSTER_PARAM, mcNode)); // add multicluster node
    }
  }

  /**
   * Asks the ResourceManager for cluster metrics, all application reports and all node reports,
   * each through MapRCliUtil.asyncInvoke, and adds a yarn node with the totals. A null client or
   * any null result returns without a yarn node. Other exceptions are logged and also leave it
   * out.
   */
  private void addYarnStats(OutputNode finalNode) throws CLIProcessingException {
    LOG.debug("addYarnStats start");
    // Resolves the connect string the same way executeRealCommand does, writing the shared field
    // again before the client is built.
    if (isParamPresent("zkconnect")) {
      zkConnectString = getParamTextValue("zkconnect", 0);
    } else {
      zkConnectString = MapRCliUtil.getZkConnect();
    }
    final YarnClient yc = MapRCliUtil.getYarnClient(zkConnectString);
    if (yc == null)
      return;

    try {

      int countRunningApps = 0;
      int countQueuedApps = 0;
      int totalMemoryMB = 0;
      int totalVCores = 0;
      int usedMemoryMB = 0;
      int usedVCores = 0;
      int numNodeManagers = 0;
      double totalDisks = 0.0D;
      double usedDisks = 0.0D;

      // The three calls run in order, and each stops the method on a null result before the next
      // is made, so no node is ever built from partial data.
      Callable<YarnClusterMetrics> callableYarnClusterMetrics = new Callable<YarnClusterMetrics>() {
        public YarnClusterMetrics call() throws Exception {
          return yc.getYarnClusterMetrics();
        }
      };

      YarnClusterMetrics ycm = MapRCliUtil.asyncInvoke(callableYarnClusterMetrics, "Getting Yarn Cluster Metrics from ResourceManager");
      if (ycm == null)
        return;

      Callable<List<ApplicationReport>> callableAppReports = new Callable<List<ApplicationReport>>() {
        public List<ApplicationReport> call() throws Exception {
          return yc.getApplications();
        }
      };

      List<ApplicationReport> allAppReports = MapRCliUtil.asyncInvoke(callableAppReports, "Getting Application Reports from ResourceManager");
      if (allAppReports == null)
        return;

      Callable<List<NodeReport>> callableNodeReports = new Callable<List<NodeReport>>() {
        public List<NodeReport> call() throws Exception {
          return yc.getNodeReports();
        }
      };

      List<NodeReport> allNodeReports = MapRCliUtil.asyncInvoke(callableNodeReports, "Getting Node Reports from ResourceManager");
      if (allNodeReports == null)
        return;

      // The node manager count comes from the metrics call, independent of the node filtering done
      // below.
      numNodeManagers = ycm.getNumNodeManagers();

      // RUNNING counts as running and the four pre-run states count as queued; any other state is
      // ignored.
      for (ApplicationReport ar : allAppReports) {
        YarnApplicationState appstate = ar.getYarnApplicationState();
        switch (appstate) {
          case RUNNING:
            countRunningApps += 1;
            break; // RUNNING, Status = Application is Running normally.

          case NEW:
          case NEW_SAVING:
          case SUBMITTED:
          case ACCEPTED:
            countQueuedApps += 1;
            break; // NEW, Status = Application has been created but is not yet initialized.

          // NEW_SAVING, Status = Application is being initialized.
          // SUBMITTED, Status = Application has been submitted to the ResourceManager
          // ACCEPTED, Status = Application has been accepted by the scheduler.
        }
      }

      LOG.debug("Number of Node reports received = " + allNodeReports.size());
      for (NodeReport nr : allNodeReports) {
        LOG.debug(nr);

        // Ignore bad nodes.
        if (nr.getNodeState().isUnusable()) {
          LOG.debug("Skipping Node: " + nr.getNodeId().getHost() + ":" + nr.getNodeId().getPort() +
              " as Node is in " + nr.getNodeState() + " State");
          continue;
        }

        LOG.debug("Counting Node: " + nr.getNodeId().getHost() + ":" + nr.getNodeId().getPort() +
            " as Node is in " + nr.getNodeState() + " State");

        Resource capability = nr.getCapability();
        totalMemoryMB += capability.getMemory();
        totalVCores += capability.getVirtualCores();
        // disks is read as a named resource value and summed as a double.
        totalDisks += capability.getResourceValue("disks");

        Resource used = nr.getUsed();
        // A node without a used resource still adds its capacity but contributes nothing to the
        // used totals.
        if (used != null) {
          usedMemoryMB += used.getMemory();
          usedVCores += used.getVirtualCores();
          usedDisks += used.getResourceValue("disks");
        }
      }

      // Add the above stat to final output node.
      OutputNode yarnNode = new OutputNode("yarn");
      yarnNode.addChild(new OutputNode("running_applications", countRunningApps));
      yarnNode.addChild(new OutputNode("queued_applications", countQueuedApps));
      yarnNode.addChild(new OutputNode("num_node_managers", numNodeManagers));
      yarnNode.addChild(new OutputNode("total_memory_mb", totalMemoryMB));
      yarnNode.addChild(new OutputNode("total_vcores", totalVCores));
      yarnNode.addChild(new OutputNode("total_disks", totalDisks));
      yarnNode.addChild(new OutputNode("used_memory_mb", usedMemoryMB));
      yarnNode.addChild(new OutputNode("used_vcores", usedVCores));
      yarnNode.addChild(new OutputNode("used_disks", usedDisks));
      finalNode.addChild(yarnNode);

    } catch (Exception e) {
      LOG.error("Exception while fetching Yarn Stats: ", e);
    }
    LOG.debug("addYarnStats end");
  }

  /**
   * Adds a services node with one child per configured service, giving active, standby, stopped,
   * failed and total node counts. It relies on zkConnectString being set, and on the cluster
   * parameter, if given, to pick the cluster. If fetching either service map throws, the error is
   * logged and both maps stay empty, so the services node is added with no children.
   */
  private void addServices(OutputNode finalNode) {

    Map<String, List<String>> runningServices = new HashMap<>();
    Map<String, List<String>> configuredServices = new HashMap<>();
    String clusterName = "";

    try {
      if (isParamPresent("cluster")) {
        clusterName = getParamTextValue("cluster", 0);
      }

      // runningServices maps each node name to the services running on it; configuredServices maps
      // each service name to the nodes it is configured on.
      runningServices = NodesCommonUtils.findServicesRunningHierarchy(zkConnectString, clusterName);
      configuredServices = NodesCommonUtils.findConfiguredServicesByServiceHierarchy(zkConnectString, clusterName);
    } catch (Throwable t) {
      LOG.error("Exception during services fetch operation", t);
    }

    Map<String, Integer> runningServiceNodes = new HashMap<>();

    // fill counters for running services
    for (Map.Entry<String, List<String>> nodeRunningServices : runningServices.entrySet()) {
      for (String service : nodeRunningServices.getValue()) {
        Integer serviceCounter = runningServiceNodes.get(service);
        if (serviceCounter == null) {
          runningServiceNodes.put(service, 0);
        }
        int counter = runningServiceNodes.get(service);
        counter++;
        runningServiceNodes.put(service, counter);
      }
    }

    // fill counters for configured services and create data structures for output
    OutputNode sNode = new OutputNode("services");
    // Only configured services are reported, so a service that runs but is configured nowhere gets
    // no entry.
    for (Map.Entry<String, List<String>> configuredServiceEntry : configuredServices.entrySet()) {
      String serviceName = configuredServiceEntry.getKey();

    // Node with active, standy, stopped, failed and total stats
      OutputNode nodeG = new OutputNode();

      Integer runningTotal = runningServiceNodes.get(serviceName);
      Integer standby = null;
      //Get the max number of instances for this service configured via maprcli
      String maxRunning = getMaxRunningInstancesMap(serviceName, clusterName).get(serviceName);
      //Get the number of nodes stopped or failed for this service
      Map<String, Integer> actionCountMap = getActionCountMap(serviceName, runningServices, clusterName);
      Integer failed = actionCountMap.get("failed");
      Integer stopped = actionCountMap.get("stop");
      List<String> configuredNodesList = configuredServiceEntry.getValue();

      if (failed == null) {
        failed = 0;
      }

      if (stopped == null) {
        stopped = 0;
      }

      //If the max instances property exists, "standby" = number of nodes unaccounted for
      if (maxRunning != null) {
        int configured = configuredNodesList.size();
        int running = runningTotal == null ? 0 : runningTotal;
        if (!maxRunning.equalsIgnoreCase("all")) {
          standby = configured - running - stopped - failed;
          if (standby < 0) {
            LOG.error("Number of standby nodes is negative: " + standby + ". configured - running - stopped - failed = "
                + configured + ", " + running + ", " + stopped + ", " + failed);
            standby = 0;
          }
        }
      }

      // A service with no running node shows 0 active rather than leaving the field out.
      if (runningTotal != null) {
        nodeG.addChild(new OutputNode("active", runningTotal));
      } else {
        nodeG.addChild(new OutputNode("active", 0));
      }

      if (standby != null) {
        nodeG.addChild(new OutputNode("standby", standby));
      }

      if (stopped != null) {
        nodeG.addChild(new OutputNode("stopped", stopped));
      }

      nodeG.addChild(new OutputNode("failed", failed));

      // total is the number of nodes the service is configured on.
      if (configuredNodesList != null)
        nodeG.addChild(new OutputNode("total", configuredNodesList.size()));
      else
        nodeG.addChild(new OutputNode("total", 0));

      sNode.addChild(new OutputNode(serviceName, nodeG));
    }

    finalNode.addChild(sNode);
  }

  /**
   * Reads the services property for the service and splits it into a map of name to max-instance
   * value. An empty map is returned when there are no node properties or no such property.
   */
  private Map<String, String> getMaxRunningInstancesMap(String service, String clusterName) {
    Map<String, String> maxInstances = Maps.<String, String>newHashMap();
    Map<String, Properties> serviceNodesProperties = NodesCommonUtils.getServiceNodesProperties(zkConnectString,
        service, clusterName);
    if (serviceNodesProperties == null || serviceNodesProperties.isEmpty())
      return maxInstances;

    // The values are copied into a list so the first can be taken; which node that is follows the
    // map's iteration order.
    Properties wardenProps = Lists.newArrayList(serviceNodesProperties.values()).get(0);
    String servicesString = (String) wardenProps.get("services");

    // parse ';'-separated "service:maxInstances" entries
    if (servicesString != null && !servicesString.isEmpty()) {
      // Entries are separated by semicolons and each is split at colons into name and value:
      // "a:1;b:all" gives a=1 and b=all. Only the first two parts of each entry are kept.
      StringTokenizer tokenizer = new StringTokenizer(servicesString, ";");
      while (tokenizer.hasMoreTokens()) {
        String token = tokenizer.nextToken();
        String[] parts = token.split(":");
        maxInstances.put(parts[0], parts[1]);
      }
    }
    return maxInstances;
  }

  /**
   * Counts, per last.action value, the nodes with properties for the service whose last action was
   * failed or stop but which are not listed as running it. Keys keep the property's own spelling,
   * while addServices reads the lowercase keys failed and stop.
   */
  private Map<String, Integer> getActionCountMap(String serviceName, Map<String, List<String>> runningServices,
                                                 String clusterName) {
    Map<String, Integer> actionCountMap = new HashMap<>();
    Map<String, Properties> serviceNodesProperties = NodesCommonUtils.getServiceNodesProperties(zkConnectString, serviceName, clusterName);

    // fill counters for failed and stopped services
    for (Map.Entry<String, Properties> nodeProps : serviceNodesProperties.entrySet()) {
      String nodeName = nodeProps.getKey();
      Properties props = nodeProps.getValue();
      String actionPropValue = props.getProperty("last.action");
      if (actionPropValue != null &&
          ("failed".equalsIgnoreCase(actionPropValue) || "stop".equalsIgnoreCase(actionPropValue))) {
        List<String> services = runningServices.get(nodeName);
        // A node that runs the service now is not counted, even if its last action was stop or
        // failed.
        if (services == null || services.isEmpty() || ! services.contains(serviceName)) {
          Integer count = actionCountMap.get(actionPropValue);
          if (count == null) {
            actionCountMap.put(actionPropValue, 0);
          }
          // A new key starts at 0 and is then incremented, so each qualifying node adds exactly
          // one.
          actionCountMap.put(actionPropValue, actionCountMap.get(actionPropValue) + 1);
        }
      }
    }
    return actionCountMap;
  }

  /**
   * Builds an alarm lookup request for node alarms with the service's down-alarm id and sends it
   * through an AlarmCommands instance that shares this command's input. It returns how many alarms
   * came back. A null reply or a processing error gives 0.
   */
  private int getNumNodesWithServiceFailedAlarm(String service) throws CLIProcessingException {
    int numFailed = 0;

    CLDBProto.AlarmLookupRequest.Builder reqBuilder = CLDBProto.AlarmLookupRequest.newBuilder()
        .setCreds(getUserCredentials());
    Common.AlarmMsg.Builder msgBuilder = Common.AlarmMsg.newBuilder();
    msgBuilder.setAlarmType(Common.AlarmType.NODE_ALARM);
    msgBuilder.setAlarmId(getAlarmIdForService(service));
    reqBuilder.addAlarms(msgBuilder);

    AlarmCommands ac = new AlarmCommands(getInput(), cliCommand);
    try {
      CLDBProto.AlarmLookupResponse response = (CLDBProto.AlarmLookupResponse) ac.sendRequest(reqBuilder.build());
      if (response != null) {
        numFailed = response.getAlarmsCount();
      }
    } catch (CLIProcessingException e) {
      LOG.error("Exception while fetching alarm information.", e);
    }

    return numFailed;
  }

  /**
   * Maps a service name to its down alarm id. Ten names are mapped explicitly, and any other enum
   * constant uses the id named NODE_ALARM_SERVICE_ plus the upper-cased name plus _DOWN, so x
   * becomes NODE_ALARM_SERVICE_X_DOWN. A name that is not a ServicesEnum constant, or a built key
   * with no matching id, throws IllegalArgumentException, which is logged and yields null.
   */
  private Common.AlarmId getAlarmIdForService(String serviceName) {
    try {
      ServicesEnum service = ServicesEnum.valueOf(serviceName);
      switch (service) {
        case cldb:
          return Common.AlarmId.NODE_ALARM_SERVICE_CLDB_DOWN;
        case fileserver:
          return Common.AlarmId.NODE_ALARM_SERVICE_FILESERVER_DOWN;
        case hoststats:
          return Common.AlarmId.NODE_ALARM_SERVICE_HOSTSTATS_DOWN;
        case nfs:
          return Common.AlarmId.NODE_ALARM_SERVICE_NFS_DOWN;
        case nfs4:
          return Common.AlarmId.NODE_ALARM_SERVICE_NFS4_DOWN;
        case hbmaster:
          return Common.AlarmId.NODE_ALARM_SERVICE_HBMASTER_DOWN;
        case hbregionserver:
          return Common.AlarmId.NODE_ALARM_SERVICE_HBREGION_DOWN;
        case jobtracker:
          return Common.AlarmId.NODE_ALARM_SERVICE_JT_DOWN;
        case tasktracker:
          return Common.AlarmId.NODE_ALARM_SERVICE_TT_DOWN;
        case apiserver:
          return Common.AlarmId.NODE_ALARM_SERVICE_WEBSERVER_DOWN;
        default:
          String alarmKey = "NODE_ALARM_SERVICE_" + serviceName.toUpperCase() + "_DOWN";
          return Common.AlarmId.valueOf(alarmKey);
      }
    } catch (IllegalArgumentException e) {
      LOG.error("Unknown service: " + serviceName);
    }

    return null;
  }

  /**
   * Runs the info command. Usage short-circuits first, and an invalid cluster is reported as an
   * error. The version flag returns only the version, and the multi-cluster flag returns only
   * cluster info. Otherwise the CLDB sections are added in a fixed order, then services and YARN
   * stats are added when no cluster is named and a connect string is available.
   */
  @Override
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    OutputHierarchy out = new OutputHierarchy();
    CommandOutput output = new CommandOutput();
    output.setOutput(out);
    OutputNode finalNode = new OutputNode();

   // we execute different subcommands and then combine outputs into single output.
    if (getParamBooleanValue(USAGE_PARAM, 0)) {
      getDashboardUsageInfo(out);
      return output;
    }

    try {
      String cluster = null;
      if (isParamPresent("cluster")) {
        cluster = getParamTextValue("cluster", 0);
        // An unknown cluster name returns the error output with no nodes, before any RPC is made.
        if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(cluster)) {
          out.addError(new OutputHierarchy.OutputError(133,
                  "Invalid cluster: " + cluster));
          return output;
        }
      }

      CLDBProto.ClusterInfoResponse resp = getClusterInfoResponse(cluster);

      // If version was specified, add version information and quit
      if (getParamBooleanValue(VERSION_PARAM, 0)) {
        addVersion(resp, finalNode);
        out.addNode(finalNode);
        return output;
      }

      addClusterInfo(resp, finalNode, cluster);

      // If multi_cluster_info was specified, just return after cluster info
      if  (getParamBooleanValue(MULTICLUSTER_PARAM, 0)) {
        out.addNode(finalNode);
        return output;
      }

      addVersion(resp, finalNode);

      // fill volume count and size
      addVolumeSummary(resp, finalNode);

      // fill mirror summary
      addMirrorSummary(resp, finalNode);

      // fill cpu, memory and diskspace
      addUtilization(resp, finalNode);

      // cluster replication
      addReplication(resp, finalNode);

      // stream statistics
      addStream(resp, finalNode);

      addLabelStats(resp, finalNode);

    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      LOG.error("Exception doing RPC to CLDB " + e);
    }

    // If there was cluster name, then we do not have to contact RM
    if (isParamPresent("cluster")) {
      out.addNode(finalNode);
      return output;
    }

    // Use the given ZooKeeper connect string, or the default one
    if (isParamPresent("zkconnect")) {
      zkConnectString = getParamTextValue("zkconnect", 0);
    } else {
      zkConnectString = MapRCliUtil.getZkConnect();
    }

    // A null or blank connect string skips both the services and the YARN sections.
    if (zkConnectString != null && !zkConnectString.trim().isEmpty()) {
      // Service Stats
      addServices(finalNode);

      // We fetch the Node Stats from ResourceManager so that we get the the view of
      // what Application Master views the world.
      addYarnStats(finalNode);
    }
    out.addNode(finalNode);
    return output;
  }

  /**
   * Requests cluster info with the user's credentials, sending to the named cluster, or to the
   * default one when cluster is null. A null reply or a null parse result throws
   * CLIProcessingException.
   */
  private CLDBProto.ClusterInfoResponse getClusterInfoResponse(String cluster) throws Exception {
    CLDBProto.ClusterInfoRequest req = CLDBProto.ClusterInfoRequest.newBuilder()
            .setCreds(getUserCredentials())
            .setColumns(-1L).build();

    byte[] replyData;
    if (cluster != null) {
      replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
              cluster,
              Common.MapRProgramId.CldbProgramId.getNumber(),
              CLDBProto.CLDBProg.ClusterInfoProc.getNumber(),
              req, CLDBProto.ClusterInfoResponse.class);
    } else {
      replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
              Common.MapRProgramId.CldbProgramId.getNumber(),
              CLDBProto.CLDBProg.ClusterInfoProc.getNumber(),
              req, CLDBProto.ClusterInfoResponse.class);
    }

    if (replyData == null) {
      LOG.error("Could not get cluster info data from CLDB");
      throw new CLIProcessingException("unable to get cluster info data from CLDB");
    }
    CLDBProto.ClusterInfoResponse resp = CLDBProto.ClusterInfoResponse.parseFrom(replyData);
    if (resp == null) {
      LOG.error("Could not parse cluster info response from CLDB");
      throw new CLIProcessingException("unable to parse cluster info response from CLDB");
    }

    return resp;
  }

  /**
   * Adds one labels_stats node per label entry, as siblings directly under the final node; with no
   * labels, nothing is added.
   */
  private void addLabelStats(CLDBProto.ClusterInfoResponse resp, OutputNode finalNode) {
    for (CLDBProto.LabelStats labelStats : resp.getLabelStatsList()) {
      OutputNode node = new OutputNode("labels_stats");
      node.addChild(new OutputNode("label", labelStats.getLabel()));
      node.addChild(new OutputNode("label_id", labelStats.getLabelId()));
      node.addChild(new OutputNode("total_size", labelStats.getCapacity()));
      node.addChild(new OutputNode("used", labelStats.getUsedSize()));
      node.addChild(new OutputNode("num_sps", labelStats.getNumSps()));
      node.addChild(new OutputNode("num_volumes", labelStats.getNumVolumes()));
      node.addChild(new OutputNode("num_name_containers", labelStats.getNumNameContainers()));
      finalNode.addChild(node);
    }
  }

  /**
   * Builds the usage report under one node, in order: generation time, cluster info, license list,
   * node list, a dashboard disk summary and volume list. The zkconnect, version and multi-cluster
   * options are refused with an error and no report. Any failure while collecting is logged and
   * added as one error, and the whole report is dropped because the node is only added at the end.
   */
  private void getDashboardUsageInfo(OutputHierarchy oh) throws CLIProcessingException {
    // -zkconnect and -usage cannot be used together
    if (isParamPresent("zkconnect")) {
      oh.addError(new OutputHierarchy.OutputError(22,
              "-usage cannot be used with -zkconnect"));
      return;
    }

    // -version and -usage cannot be used together
    if (getParamBooleanValue(VERSION_PARAM, 0)) {
      oh.addError(new OutputHierarchy.OutputError(22,
              "-usage cannot be used with -version"));
      return;
    }

    // -multi_cluster_info and -usage cannot be used together
    if (getParamBooleanValue(MULTICLUSTER_PARAM, 0)) {
      oh.addError(new OutputHierarchy.OutputError(22,
              "-usage cannot be used with -multi_cluster_info"));
      return;
    }

    OutputNode outputNode = new OutputNode();

    try {
      // Uses a 12-hour clock with an AM/PM marker at the end and the literal GMT before the
      // numeric zone offset.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss.SSS 'GMT'Z a");
      outputNode.addChild(new OutputNode("generatedAt", sdf.format(new Date())));

      String clusterName = null;
      // The name is passed on without the isValidClusterName check that executeRealCommand makes.
      if (isParamPresent("cluster")) {
        clusterName = getParamTextValue("cluster", 0);
      }

      CLDBProto.ClusterInfoResponse resp = getClusterInfoResponse(clusterName);
      addClusterInfo(resp, outputNode, clusterName);

      OutputNode licenseListNode = executeLicenseList(clusterName);
      outputNode.addChild(licenseListNode);

      OutputNode nodeListNode = executeNodeList(clusterName);
      outputNode.addChild(nodeListNode);

      OutputNode dashboardNode = executeDashboardInfo(resp);
      outputNode.addChild(dashboardNode);

      OutputNode volumeListNode = executeVolumeList(clusterName);
      outputNode.addChild(volumeListNode);

      oh.addNode(outputNode);
    } catch (Exception e) {
      LOG.error("Error collecting dashboard usage information", e);
      oh.addError(new OutputHierarchy.OutputError(10003,
              "Error collecting dashboard usage information: " + e.getMessage()));
    }
  }

  /**
   * Finds the list subcommand of the license commands and runs it in process, with arguments built
   * like a command line that add -cluster when a name is given. Its output is wrapped as
   * licenseList. A missing list subcommand throws.
   */
  private OutputNode executeLicenseList(String clusterName) throws CLIProcessingException {
    CLICommand listCmd = null;
    for (CLICommand cmd : LicenseCommands.licenseCommands.getSubcommands()) {
      if ("list".equals(cmd.getCommandName())) {
        listCmd = cmd;
        break;
      }
    }

    if (listCmd == null) {
      LOG.error("Could not find license list command");
      throw new CLIProcessingException("Could not find license list command");
    }

    ProcessedInput licenseInput;
    String[] args;
    if (clusterName != null) {
      args = new String[] {"license", "list", "-cluster", clusterName};
    } else {
      args = new String[] {"license", "list"};
    }

    licenseInput = new ProcessedInput(args);
    LicenseCommands licenseCmd = new LicenseCommands(licenseInput, listCmd);
    CommandOutput result = licenseCmd.executeCommand();
    return buildListOutputNode("licenseList", result);
  }

  /**
   * Runs node list the same way, asking only for the columns named in the argument array, and
   * wraps the output as nodeList.
   */
  private OutputNode executeNodeList(String clusterName) throws CLIProcessingException {
    CLICommand listCmd = null;
    for (CLICommand cmd : ServerCommands.serverCommands.getSubcommands()) {
      if ("list".equals(cmd.getCommandName())) {
        listCmd = cmd;
        break;
      }
    }

    if (listCmd == null) {
      LOG.error("Could not find node list command");
      throw new CLIProcessingException("Could not find node list command");
    }

    ProcessedInput nodeInput;
    String[] args;
    if (clusterName != null) {
      args = new String[] {"node", "list", "-cluster", clusterName, "-columns", "ip,dused,davail,dtotal,cpus,tpc,cps,sck,mtotal,mused"};
    } else {
      args = new String[] {"node", "list", "-columns", "ip,dused,davail,dtotal,cpus,tpc,cps,sck,mtotal,mused"};
    }

    nodeInput = new ProcessedInput(args);
    ServerCommands nodeCmd = new ServerCommands(nodeInput, listCmd);
    CommandOutput result = nodeCmd.executeCommand();
    return buildListOutputNode("nodeList", result);
  }

  /**
   * Builds only a disk_space node, converting total and used capacity from MB to GB with
   * truncating division.
   */
  private OutputNode executeDashboardInfo(CLDBProto.ClusterInfoResponse resp) throws Exception {
    OutputNode node = new OutputNode("dashboardInfo");

    // TODO add dashboard metrics and the corresponding command implementation
    OutputNode diskNode = new OutputNode("disk_space");
    diskNode.addChild(new OutputNode("total", resp.getClusterCapacitySizeMB() / 1024));
    diskNode.addChild(new OutputNode("active", resp.getClusterOccupiedSizeMB() / 1024));
    node.addChild(diskNode);

    return node;
  }

  /**
   * Runs volume list the same way with a fixed column list and wraps the output as volumeList.
   * Here volumeCommands is iterated directly rather than through getSubcommands.
   */
  private OutputNode executeVolumeList(String clusterName) throws CLIProcessingException {
    CLICommand listCmd = null;
    for (CLICommand cmd : VolumeCommands.volumeCommands) {
      if ("list".equals(cmd.getCommandName())) {
        listCmd = cmd;
        break;
      }
    }

    if (listCmd == null) {
      LOG.error("Could not find volume list command");
      throw new CLIProcessingException("Could not find volume list command");
    }

    ProcessedInput volumeInput;
    String[] args;
    if (clusterName != null) {
      args = new String[] {"volume", "list", "-cluster", clusterName, "-columns", "volumename,ectotalused,totalused,tierid,tierenable"};
    } else {
      args = new String[] {"volume", "list", "-columns", "volumename,ectotalused,totalused,tierid,tierenable"};
    }

    volumeInput = new ProcessedInput(args);
    VolumeCommands volumeCmd = new VolumeCommands(volumeInput, listCmd);
    CommandOutput result = volumeCmd.executeCommand();
    return buildListOutputNode("volumeList", result);
  }

  /**
   * Turns another command's output into one named node with one peer per output node, each peer
   * taking that output node's children. A null result or null output throws, and an output with no
   * nodes gives an empty named node.
   */
  private OutputNode buildListOutputNode(String listName, CommandOutput result) throws CLIProcessingException {
    OutputNode node = new OutputNode(listName);

    if (result == null || result.getOutput() == null) {
      throw new CLIProcessingException("Could not find result for list name: " + listName);
    }

    List< OutputNode > outputNodes = result.getOutput().getOutputNodes();

    if (outputNodes == null || outputNodes.isEmpty()) {
      return node;
    }

    for (OutputNode childNode : result.getOutput().getOutputNodes()) {
      OutputNode peerNode = new OutputNode();
      peerNode.setChildren(childNode.getChildren());
      node.addPeer(peerNode);
    }

    return node;
  }
}
