package com.galvitor.cli;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cli.common.NodeField;
import com.galvitor.cli.common.PluggableAlarmUtil;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatStats;
import com.galvitor.fs.cldb.proto.CLDBProto.MfsInstancesInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.NodeInfo;
import com.galvitor.fs.proto.Common.AlarmId;
import com.galvitor.fs.proto.Common.AlarmMsg;
import com.galvitor.fs.proto.Common.IPAddress;
import com.galvitor.fs.proto.Common.PluggableAlarm;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Formats CLDB file server records into CLI output nodes, one node per server. The service maps
 * below are optional inputs that feed the Services and ConfiguredServices columns.
 */
public class ServerCommands extends ListCommand implements CLIInterface {
    private static final Logger LOG = Logger.getLogger(ServerCommands.class);
    /**
     * When null, no running service lookup happens and the Services column is printed empty. Map
     * keys are printed addresses or hostnames.
     */
    private Map<String, List<String>> runningServices = null;
    /**
     * When null, no configured service lookup happens and the ConfiguredServices column is printed
     * empty. It is keyed like runningServices.
     */
    private Map<String, List<String>> configuredServices = null;
    private static Map<CLDBProto.NodeState, String> nodeStateDesc;
    /**
     * Must hold an entry for every field whose column is selected. The lookup result is used
     * without a null check.
     */
    public static Map<NodeField, FieldInfo> fieldTable;

    /* Output node whose peers are printed as one comma separated list of values */
    static class IpAddressNode extends CommandOutput.OutputHierarchy.OutputNode {
        public IpAddressNode(String name, Object value) {
            super(name, value);
        }

        /**
         * Joins the peer values with commas and no trailing comma; no peers gives an empty string.
         * The flag is set after the first value, so a comma goes only between values.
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
     * Builds one output node for a server, adding only the fields whose NodeInfo number is set in
     * columns. terse picks the short field names, and for uptime the raw value.
     */
    private CommandOutput.OutputHierarchy.OutputNode formatFileServerInfo(
        CLDBProto.FileServerInfo fs,
        boolean terse,
        BitSet columns
    ) {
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
        // Fetched once per node. A failure is only logged and leaves the list null, so any alarm
        // below that matches none of the known ids is then dropped without output.
        try {
            pluggableAlarms =
                PluggableAlarmUtil.getNodeAlarms(getUserCredentials(), 0, 50);
        } catch (CLIProcessingException e) {
            LOG.error("Error getting alarms. Alarm message might be incomplete: " + e.getMessage());
        }
        // Printed unsigned so ids with the top bit set do not show as negative. For example, an id
        // held as -1 prints as 18446744073709551615.
        if (columns.get(NodeInfo.Id.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.Id)).getName(terse),
                        Long.toUnsignedString(fs.getFileServerId()))
                );
        if (columns.get(NodeInfo.Ip.getNumber())) {
            // The set holds printed text, so two entries that print the same way count as one
            // address.
            Set<String> ipSet = new HashSet<>(fs.getAddressList().size());
            for (IPAddress ip : fs.getAddressList()) {
                final String ipA = Util.printIPAddress(ip);
                // A duplicate printed address is skipped entirely: there is no second Ip node and
                // no second services lookup for the same key.
                if (!ipSet.add(ipA)) //if Ip address already present skip this
                    continue;
                serverInfo.addChild(
                    new IpAddressNode(
                        ServerCommands.fieldTable.get(
                            new NodeField(NodeInfo.Ip)).getName(terse),
                            Util.printIPAddress(ip))
                    );
                // When the map has an entry for this address, the names below are appended to that
                // stored list itself, not to a copy, so the map's list grows with each call. Only
                // a non-empty result overwrites runningServicesString, so with several addresses
                // the last one that yields services decides the value.
                if (this.runningServices != null) {
                    List<String> services = this.runningServices.get(ipA);
                    if (services == null)
                        services = new ArrayList<>();
                    // Optional field: this counts only when the field is set and true. An unset
                    // field counts as not running.
                    if (fs.hasLoopbackNfsRunning() && fs.getLoopbackNfsRunning())
                        services.add("loopbacknfs");
                    if (fs.hasFuseClientRunning() && fs.getFuseClientRunning()) {
                        String svcName = formatFuseClientInfo(fs);
                        // formatFuseClientInfo can return null, in which case no fuse entry is
                        // added.
                        if (svcName != null)
                            services.add(svcName);
                    }
                    if (fs.getNfsInstanceInfoList().size() > 0) {
                        // true selects the running view of the NFS instances. The configured block
                        // below passes false.
                        services.addAll(formatNFSInstanceInfo(fs.getNfsInstanceInfoList(), true));
                    }
                    if (!services.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        for (String s : services) {
                            sb.append(s);
                            sb.append(",");
                        }
                        // The isEmpty guard above ensures there is a trailing comma to delete.
                        // Example: ["nfs", "loopbacknfs"] builds "nfs,loopbacknfs," and becomes
                        // "nfs,loopbacknfs".
                        runningServicesString = sb.deleteCharAt(sb.length() - 1).toString();
                    }
                }

                // Follows the same rules as the running services: it appends to the stored list,
                // and the last non-empty result wins. It is keyed by the same printed address.
                if (this.configuredServices != null) {
                    List<String> services = this.configuredServices.get(ipA);
                    if (services == null)
                        services = new ArrayList<>();
                    // Unlike the running check, there is no presence test here. An unset field
                    // reads as the protobuf default, false.
                    if (fs.getLoopbackNfsConfigured())
                        services.add("loopbacknfs");
                    // Configured state keys on the presence of posix client info, while the
                    // running state above keys on the fuse client running flag.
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
                 // External addresses are listed only when the Ip column is requested. They are
                 // not deduplicated, either against each other or against the internal addresses.
                 serverInfo.addChild(
                     new IpAddressNode(
                         ServerCommands.fieldTable.get(
                             new NodeField(NodeInfo.ExtIp)).getName(terse),
                             Util.printIPAddress(ip))
                     );
            }
        }
        // Shows the first port, plus the total count in parentheses when there are several: ports
        // [5, 6, 7] print as "5(3)". No row is added when the list is empty.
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
        if (columns.get(NodeInfo.Hostname.getNumber())) {
            String hostName = MapRCliUtil.getHostname(fs);
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.Hostname)).getName(terse),
                        hostName)
                );
            // Runs after the address loop, so when both columns are requested a non-empty list
            // found by hostname replaces whatever the address lookups produced. An empty list here
            // leaves the earlier value in place.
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

            // Keyed by hostname. As with running services, a non-empty result here replaces the
            // value from the address lookups.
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
        if (columns.get(NodeInfo.RackPath.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.RackPath)).getName(terse),
                        fs.getNetworkLocation()
                        )
                );
        if (columns.get(NodeInfo.Labels.getNumber()))
            addLabelsInfo(fs, serverInfo);
        // The row is omitted when the server did not report the field.
        if (columns.get(NodeInfo.isFips.getNumber())
                && fs.hasIsFips())
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.isFips)).getName(terse),
                        fs.getIsFips()
                        )
                );
        if (columns.get(NodeInfo.Status.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.Status)).getName(terse),
                        formatNodeState(fs.getNodeState())));
        if (columns.get(NodeInfo.StatusDesc.getNumber())) {
            // The static map must be filled before this runs. A state missing from it, or mapped
            // to text that is blank after trimming, shows as "Unknown reason".
            String desc = nodeStateDesc.get(fs.getNodeState());
            if (desc == null || desc.trim().isEmpty())
                desc = "Unknown reason";
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.StatusDesc)).getName(terse),
                        desc));
        }
        // This prints an empty string, not an absent row, when no running services were found or
        // the service maps were never set.
        if (columns.get(CLDBProto.NodeInfo.Services.getNumber())) {
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.Services)).getName(terse),
                                    (runningServicesString == null) ? 
                                            ""
                                            : runningServicesString));
        }
        // Uses the same empty-string rule as the Services column.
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
        // Always shows the fixed value 2; the heartbeat is not read for this column.
        if (columns.get(NodeInfo.JTHB.getNumber()))
            serverInfo.addChild(
                new OutputNode(
                    ServerCommands.fieldTable.get(
                        new NodeField(NodeInfo.JTHB)).getName(terse),
                                    2));
        // Integer division of megabytes by 1024, so the fraction is dropped: 1500 MB shows as 1,
        // and anything under 1024 MB shows as 0. The same applies to used and available space.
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
        // The nested cpuConfiguration node is added when any of the three layout columns is
        // requested. If CpuCount is also requested, the count appears both at the top level and
        // inside this node.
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
        // Derived as 100 minus the idle figure: idle 85 shows as 15.
        if (columns.get(NodeInfo.CpuUtil.getNumber()))
            serverInfo.addChild(
                    new OutputNode(
                            ServerCommands.fieldTable.get(
                                    new NodeField(NodeInfo.CpuUtil)).getName(terse),
                                    100L - hb.getCpuIdle()));
        if (columns.get(NodeInfo.CpuUptime.getNumber())) {
            // Terse output keeps the raw value. Otherwise the value is read as seconds since the
            // epoch and multiplied by 1000L in long arithmetic to get the milliseconds Date
            // expects, so 1,000,000 seconds becomes 1,000,000,000 ms. The text form uses the JVM's
            // default time zone.
            Object uptime = (terse) ? hb.getCpuUptime()
                                    : (new Date(hb.getCpuUptime()*1000L)).toString();
            serverInfo.addChild(
                    new OutputNode(
                            ServerCommands.fieldTable.get(
                                    new NodeField(NodeInfo.CpuUptime)).getName(terse),
                                    uptime));
        }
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
        // The row is omitted entirely, not shown as 0, when the heartbeat does not carry the
        // field.
        if (hb.hasNumResyncSlots())
            if (columns.get(NodeInfo.NumResyncSlots.getNumber()))
                serverInfo.addChild(
                    new OutputNode(
                        ServerCommands.fieldTable.get(
                            new NodeField(NodeInfo.NumResyncSlots)).getName(terse),
                                    hb.getNumResyncSlots()));
        if (columns.get(NodeInfo.BlockMovesOut.getNumber())) {
                // Shown as false when the server did not report the field.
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
        if (columns.get(NodeInfo.NumInstances.getNumber())
              || columns.get(NodeInfo.NumReportedInstances.getNumber())
              || columns.get(NodeInfo.NumSpsPerInstance.getNumber())) {
            // An unset sub-message reads as the protobuf default instance, so each value below
            // falls back to "N/A" rather than showing 0.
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
        // The whole group of DB statistics is skipped when the server reports no DB stats, even if
        // those columns were requested.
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
        for (AlarmMsg fsAlarm : fs.getFsAlarmsList()) {
            // Every branch reports the alarm timestamp while the alarm is raised and 0 when it is
            // cleared. An alarm whose column is not selected produces nothing, and repeated alarms
            // with the same id produce repeated rows.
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
                        // Stops at the first pluggable alarm with a matching name, so each node
                        // alarm yields at most one row.
                        break;
                    }
                }
            }
        }
        // Only addresses that carry a virtual IP produce a row. Unlike the Ip column, these rows
        // are not deduplicated.
        if (columns.get(CLDBProto.NodeInfo.VirtualIp.getNumber())) {
            for (IPAddress ip : fs.getAddressList()) {
                if (!ip.hasVirtualIP())
                    continue;
                // The virtual IP is held as a long and converted with longToIp, while the other
                // addresses go through printIPAddress.
                final String ipA = Util.longToIp(ip.getVirtualIP());
                serverInfo.addChild(
                    new IpAddressNode(
                        ServerCommands.fieldTable.get(
                            new NodeField(NodeInfo.VirtualIp)).getName(terse),
                            ipA)
                    );
             }
        }
        // Children appear in the order they were added above, which fixes the order of fields in
        // each node's output.
        return serverInfo;
    }

}
