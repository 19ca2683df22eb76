/*
 * Builds a per-rack heat map of cluster nodes for the CLI "heatmap" command, where each node gets
 * one integer for the chosen view. The value is either a status code, a CPU, memory or disk usage
 * percentage, a failed-disk count or a 0/1 alarm flag. executeRealCommand refreshes the shared
 * ServerCommands.fieldTable and then hands off to the inherited list routine, whose overridden
 * hooks here build each FileServerListRequest, send it to the CLDB, page through the results and
 * add host nodes under rack nodes. The view parameter is read again by getColumns, getView and the
 * pluggable-alarm branch, so all three must accept the same names.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.BitSetBytesHelperUtils;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cli.common.NodeField;
import com.galvitor.cli.common.PluggableAlarmUtil;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.FilterInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.NodeInfo;
import com.galvitor.fs.proto.Common.AlarmId;
import com.galvitor.fs.proto.Common.AlarmMsg;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Common.PluggableAlarm;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Paged list command: the request/response hooks below are written so that successive
 * FileServerListRequest windows fill one shared output tree.
 */
public class Heatmap extends ListCommand implements CLIInterface {

	public static final String VIEW_PARAM_NAME = "view";
	public static final String FILTER_PARAM_NAME = "filter";
	
	/**
	 * Upper bound passed to both getNextLimiter and hasMore, so paging stops only when the server
	 * reports no more entries and never at a client-side cap.
	 */
	private static final int MAX_LIMIT = Integer.MAX_VALUE;
	
	/**
	 * Maps each accepted view argument to a switch case in processResponse. The first four strings
	 * are plain keywords, and the rest are alarm names that getAlarmState matches
	 * case-insensitively against each node's alarm list.
	 */
	enum Views {
		VIEW_STATUS("status"),
		VIEW_CPU("cpu"),
		VIEW_MEMORY("memory"),
		VIEW_DISKSPACE("diskspace"),
		VIEW_DEBUG_LOGGING("NODE_ALARM_DEBUG_LOGGING"),
		VIEW_SERVICE_CLDB_DOWN("NODE_ALARM_SERVICE_CLDB_DOWN"),
		VIEW_SERVICE_FILESERVER_DOWN("NODE_ALARM_SERVICE_FILESERVER_DOWN"),
		VIEW_SERVICE_JT_DOWN("NODE_ALARM_SERVICE_JT_DOWN"),
		VIEW_SERVICE_TT_DOWN("NODE_ALARM_SERVICE_TT_DOWN"),
		VIEW_SERVICE_HBMASTER_DOWN("NODE_ALARM_SERVICE_HBMASTER_DOWN"),
		VIEW_SERVICE_HBREGION_DOWN("NODE_ALARM_SERVICE_HBREGION_DOWN"),
		VIEW_SERVICE_NFS_DOWN("NODE_ALARM_SERVICE_NFS_DOWN"),
		VIEW_SERVICE_NFS4_DOWN("NODE_ALARM_SERVICE_NFS4_DOWN"),
		VIEW_SERVICE_WEBSERVER_DOWN("NODE_ALARM_SERVICE_WEBSERVER_DOWN"),
		VIEW_SERVICE_HOSTSTATS_DOWN("NODE_ALARM_SERVICE_HOSTSTATS_DOWN"),
		
		VIEW_DISK_FAILURE("NODE_ALARM_DISK_FAILURE"),
		VIEW_VERSION_MISMATCH("NODE_ALARM_VERSION_MISMATCH"),
		VIEW_TIME_SKEW("NODE_ALARM_TIME_SKEW"),
		VIEW_HB_PROCESSING_SLOW("NODE_ALARM_HB_PROCESSING_SLOW"),
		VIEW_ROOT_PARTITION_FULL("NODE_ALARM_ROOT_PARTITION_FULL"),
		VIEW_OPT_MAPR_FULL("NODE_ALARM_OPT_MAPR_FULL"),
		VIEW_CORE_PRESENT("NODE_ALARM_CORE_PRESENT"),
		VIEW_MFS_THROTTLING_RPCS("NODE_ALARM_MFS_THROTTLING_RPCS"),
		VIEW_HIGH_MFS_MEMORY("NODE_ALARM_HIGH_MFS_MEMORY"),
		VIEW_PAM_MISCONFIGURED("NODE_ALARM_PAM_MISCONFIGURED"),
		VIEW_TT_LOCALDIR_FULL("NODE_ALARM_TT_LOCALDIR_FULL"),
		VIEW_NO_HEARTBEAT("NODE_ALARM_NO_HEARTBEAT"),
		VIEW_UID_MISMATCH("NODE_ALARM_MAPRUSER_MISMATCH"),
		VIEW_DUPLICATE_HOSTID("NODE_ALARM_DUPLICATE_HOSTID"),
		VIEW_METRICS_WRITE_PROBLEM("NODE_ALARM_METRICS_WRITE_PROBLEM"),
		VIEW_TOO_MANY_CONTAINERS("NODE_ALARM_TOO_MANY_CONTAINERS"),
		VIEW_SERVICE_HUE_DOWN("NODE_ALARM_SERVICE_HUE_DOWN"),
		VIEW_SERVICE_HTTPFS_DOWN("NODE_ALARM_SERVICE_HTTPFS_DOWN"),
		VIEW_SERVICE_BEESWAX_DOWN("NODE_ALARM_SERVICE_BEESWAX_DOWN"),
		VIEW_SERVICE_HIVEMETA_DOWN("NODE_ALARM_SERVICE_HIVEMETA_DOWN"),
		VIEW_SERVICE_HS2_DOWN("NODE_ALARM_SERVICE_HS2_DOWN"),
		VIEW_SERVICE_OOZIE_DOWN("NODE_ALARM_SERVICE_OOZIE_DOWN"),
		VIEW_PLUGGABLE_ALARM("PLUGGABLE_ALARM");
		
		/**
		 * The text a user types after -view, compared with equalsIgnoreCase in getView, so "CPU"
		 * and "cpu" pick the same view.
		 */
		String view = null;
		
		Views(String view) {
			this.view = view;
		}
		
		String getView() {
			return this.view;
		}
	}
	
	//Init logger
	private static final Logger LOG = Logger.getLogger(Heatmap.class);
	
	/**
	 * Command registration: view is optional and defaults to "status", filter defaults to "none",
	 * and cluster is optional with no default. The help text and the short usage are assembled
	 * from the same getView() strings, so renaming an enum string changes both.
	 */
	public static final CLICommand heatmapCmds = 
			new CLICommand("heatmap", "", Heatmap.class,
					CLICommand.ExecutionTypeEnum.NATIVE, 
		    new ImmutableMap.Builder()
		    .put(VIEW_PARAM_NAME, new TextInputParameter(VIEW_PARAM_NAME, "view [" +
		      Views.VIEW_STATUS.getView()+"|" + Views.VIEW_CPU.getView()+"|" + Views.VIEW_MEMORY.getView()+"|" 
		    		  	+ Views.VIEW_DISKSPACE.getView()+ "|" + Views.VIEW_SERVICE_CLDB_DOWN.getView()+"|" 
		    		  	+ Views.VIEW_SERVICE_FILESERVER_DOWN.getView()+"|" + Views.VIEW_SERVICE_JT_DOWN.getView()+"|" 
		    		  	+ Views.VIEW_SERVICE_TT_DOWN.getView()+"|" + Views.VIEW_SERVICE_HBMASTER_DOWN.getView()+"|" 
		    		  	+ Views.VIEW_SERVICE_HBREGION_DOWN.getView()+"|" + Views.VIEW_SERVICE_NFS_DOWN.getView()+"|" 
		    		  	+ Views.VIEW_SERVICE_NFS4_DOWN.getView()+"|" + Views.VIEW_SERVICE_WEBSERVER_DOWN.getView()+"|" 
		    		  	+ Views.VIEW_SERVICE_HOSTSTATS_DOWN.getView()+"|" + Views.VIEW_DEBUG_LOGGING.getView()+"|"
		    		  	+ Views.VIEW_DISK_FAILURE.getView()+"|" + Views.VIEW_VERSION_MISMATCH.getView()+"|"
		    		  	+ Views.VIEW_TIME_SKEW.getView()+"|" + Views.VIEW_ROOT_PARTITION_FULL.getView()+"|"
		    		  	+ Views.VIEW_OPT_MAPR_FULL.getView()+"|" + Views.VIEW_CORE_PRESENT.getView()+"|"
                        + Views.VIEW_HIGH_MFS_MEMORY.getView()+"|" + Views.VIEW_PAM_MISCONFIGURED.getView()+"|"
		    		  	+ Views.VIEW_TT_LOCALDIR_FULL.getView()+"|" + Views.VIEW_NO_HEARTBEAT.getView()+"|"
		    		  	+ Views.VIEW_UID_MISMATCH.getView()+"|" + Views.VIEW_DUPLICATE_HOSTID.getView()+"|"
		    		  	+ Views.VIEW_METRICS_WRITE_PROBLEM.getView()+"|" + Views.VIEW_TOO_MANY_CONTAINERS.getView()+"|"
		    		  	+ Views.VIEW_SERVICE_HUE_DOWN.getView()+"|" + Views.VIEW_SERVICE_HTTPFS_DOWN.getView()+"|"
		    		  	+ Views.VIEW_SERVICE_BEESWAX_DOWN.getView()+"|" + Views.VIEW_SERVICE_HIVEMETA_DOWN.getView()+"|"
						+ Views.VIEW_SERVICE_HS2_DOWN.getView()+"|" + Views.VIEW_SERVICE_OOZIE_DOWN.getView()+"]",
						false, Views.VIEW_STATUS.getView()))
		      .put(FILTER_PARAM_NAME, new FilterInputParameter(FILTER_PARAM_NAME, "none", false, "none"))
		      .put("cluster", new TextInputParameter("cluster", "cluster name",  false, null))
		      .build(), null).setShortUsage("heatmap -view [" +
		      				Views.VIEW_STATUS.getView()+"|" + Views.VIEW_CPU.getView()+"|" + Views.VIEW_MEMORY.getView()+"|" 
					    		  	+ Views.VIEW_DISKSPACE.getView()+ "|" + Views.VIEW_SERVICE_CLDB_DOWN.getView()+"|" 
					    		  	+ Views.VIEW_SERVICE_FILESERVER_DOWN.getView()+"|" + Views.VIEW_SERVICE_JT_DOWN.getView()+"|" 
					    		  	+ Views.VIEW_SERVICE_TT_DOWN.getView()+"|" + Views.VIEW_SERVICE_HBMASTER_DOWN.getView()+"|" 
					    		  	+ Views.VIEW_SERVICE_HBREGION_DOWN.getView()+"|" + Views.VIEW_SERVICE_NFS_DOWN.getView()+"|" 
					    		  	+ Views.VIEW_SERVICE_NFS4_DOWN.getView()+"|" + Views.VIEW_SERVICE_WEBSERVER_DOWN.getView()+"|" 
					    		  	+ Views.VIEW_SERVICE_HOSTSTATS_DOWN.getView()+"|" + Views.VIEW_DEBUG_LOGGING.getView()+"|"
					    		  	+ Views.VIEW_DISK_FAILURE.getView()+"|" + Views.VIEW_VERSION_MISMATCH.getView()+"|"
					    		  	+ Views.VIEW_TIME_SKEW.getView()+"|" + Views.VIEW_ROOT_PARTITION_FULL.getView()+"|"
					    		  	+ Views.VIEW_OPT_MAPR_FULL.getView()+"|" + Views.VIEW_CORE_PRESENT.getView()+"|"
                                    + Views.VIEW_HIGH_MFS_MEMORY.getView()+"|" + Views.VIEW_PAM_MISCONFIGURED.getView()+"|"
					    		  	+ Views.VIEW_TT_LOCALDIR_FULL.getView()+"|" + Views.VIEW_NO_HEARTBEAT.getView()+"|"
					    		  	+ Views.VIEW_UID_MISMATCH.getView()+"|" + Views.VIEW_DUPLICATE_HOSTID.getView()+"|"
					    		  	+ Views.VIEW_METRICS_WRITE_PROBLEM.getView()+"|" + Views.VIEW_TOO_MANY_CONTAINERS.getView()+"|"
					    		  	+ Views.VIEW_SERVICE_HUE_DOWN.getView()+"|" + Views.VIEW_SERVICE_HTTPFS_DOWN.getView()+"|"
					    		  	+ Views.VIEW_SERVICE_BEESWAX_DOWN.getView()+"|" + Views.VIEW_SERVICE_HIVEMETA_DOWN.getView()+"|"
									+ Views.VIEW_SERVICE_HS2_DOWN.getView()+"|" + Views.VIEW_SERVICE_OOZIE_DOWN.getView()+"]");
	
	public Heatmap(ProcessedInput input, CLICommand cliCommand) {
		super(input, cliCommand);
	}
	
	/**
	 * Main execution method of heatmap.
	 * @return CommandOutput
	 * @throws CLIProcessingException
	 */
	public CommandOutput executeRealCommand()
			throws CLIProcessingException {

	//Define the output structure, similar to a tree data structure.
    OutputHierarchy out = new OutputHierarchy();
    // The returned CommandOutput wraps the same OutputHierarchy that list fills, so nodes added
    // later during paging still appear in the result.
    CommandOutput output = new CommandOutput();
    output.setOutput(out);

    // default start node
    OutputHierarchy.OutputNode topNode =  new OutputHierarchy.OutputNode();
    // This node must be the first node of the hierarchy, because processResponse fetches it with
    // getOutputNodes().get(0) to attach rack nodes.
    out.addNode(topNode);

    // Rebuilds the shared static field table with the pluggable alarm fields for these
    // credentials. This has to run before list, since getColumns and getFilters both look up names
    // in fieldTable while the first request is built.
    ServerCommands.fieldTable = PluggableAlarmUtil.appendNodeMap(getUserCredentials(), ServerCommands.fieldTableBuilder);
		
    // The inherited list loop drives buildNextRequest, sendRequest, processResponse and hasMore
    // until the pages run out.
    list(out);
    return output;
		
	}
	
	@Override
	public FileServerListRequest buildNextRequest(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
		// On the first call prevReq is null and a fresh request is built with columns, filters and
		// the initial limiter. Later calls copy the previous request, so credentials, filters and
		// columns carry over unchanged.
		FileServerListRequest.Builder newReqBuilder = null;
		
		if(prevReq != null) {
			newReqBuilder = FileServerListRequest.newBuilder((FileServerListRequest)prevReq);
		} else {
			newReqBuilder = getFileServerListRequestBuilder();
		} 
		
		// Only the limiter is replaced. It advances from the previous window's start by the number
		// of entries the last response returned, keeping the same bounds (0 to MAX_LIMIT) and the
		// value 100 that the first request used.
		if(prevResp != null) {
			int prevStart = newReqBuilder.getLimiter().getStart();
			int prevCount = ((FileServerListResponse)prevResp).getInfoCount();
			newReqBuilder.setLimiter(getNextLimiter(prevStart, prevCount, 0, MAX_LIMIT, 100));
		}
		
		return newReqBuilder.build();
	}

	@Override
	public boolean hasMore(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
		// Decides from the previous request's start and the previous response's entry count,
		// within the 0 to MAX_LIMIT range, whether another page should be requested.
		return hasMore(0, MAX_LIMIT, ((FileServerListRequest)prevReq).getLimiter().getStart(), ((FileServerListResponse)prevResp).getInfoCount());
	}

	@Override
	public void processResponse(OutputHierarchy out, MessageLite response)
			throws CLIProcessingException {
		FileServerListResponse resp = (FileServerListResponse)response;
		// A non-zero status is treated as an errno. It is added to the output as an error and this
		// page contributes no nodes, while nodes from earlier pages stay in the tree.
		if(resp.getStatus() != 0) {
			LOG.error("RPC to view Heatmap failed");
			out.addError(new OutputHierarchy.OutputError(resp.getStatus(), Errno.toString(resp.getStatus())));
			return;
		} 
		
		// TreeMap keeps rack paths sorted, so within one page new rack nodes are added in lexical
		// order of their path.
		Map<String, List<FileServerInfo>> fileServerMap = new TreeMap<String, List<FileServerInfo>>();
	
		for(FileServerInfo fs : resp.getInfoList()) {
			// Nodes without a network location, or with an empty one, are left out of the heat map
			// entirely rather than grouped under an unnamed rack.
			if(!fs.hasNetworkLocation())
				continue;
			String rp = fs.getNetworkLocation();
			if(rp.isEmpty())
				continue;
			// The rack path is the location with its last segment cut off, for example
			// "/data/rack1/node7" gives "/data/rack1", so all hosts on that rack share one key.
			rp = rp.substring(0, rp.lastIndexOf("/"));
			
			if(!fileServerMap.containsKey(rp)) {
				fileServerMap.put(rp, new ArrayList<FileServerInfo>());
			}
			fileServerMap.get(rp).add(fs);	
		}

		// Rack nodes hang directly under the top node that executeRealCommand created.
		OutputHierarchy.OutputNode topNode = out.getOutputNodes().get(0);
		if(!fileServerMap.isEmpty()) {
			for(Entry<String, List<FileServerInfo>> fsInfoEntry : fileServerMap.entrySet()) {
				// Because each page is processed separately, an existing rack node from an earlier
				// page is reused, so a rack's hosts never end up split across two nodes with the
				// same name.
				OutputNode rackNode = getChildNode(topNode, fsInfoEntry.getKey());
				if(rackNode == null) {
					rackNode = new OutputHierarchy.OutputNode(fsInfoEntry.getKey());
					topNode.addChild(rackNode);
				}
				
				for(FileServerInfo fs : fsInfoEntry.getValue()) {
					// The node state is computed for every host but used only by the status view.
					int status = ServerCommands.formatNodeState(fs.getNodeState());
					boolean hbStats = fs.hasHbStats();
					
					// getView re-reads the view parameter for each host, and an unknown name
					// throws here as a CLIProcessingException.
					switch(getView()) {
					case VIEW_STATUS:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), status));
						break;
					case VIEW_CPU:
						// Without heartbeat stats the CPU value is -1. Otherwise it is 100 minus
						// the idle percentage after truncation, for example idle 87.6 becomes 87,
						// giving 13.
						int cpuUtil;
						if(!hbStats)
							cpuUtil = -1;
						else
							cpuUtil = 100 - (int)fs.getHbStats().getCpuIdle();
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), cpuUtil));
						break;
					case VIEW_MEMORY:
						double memUtil;
						if(!hbStats)
							memUtil = -1;
						else 
							memUtil = (100.0 * fs.getHbStats().getMemoryUsedMB()/fs.getHbStats().getMemoryTotalMB() );
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), (int)memUtil));
						break;
					case VIEW_DISKSPACE:
						double diskUtil;
						if(!hbStats)
							diskUtil = -1;
						else
							diskUtil = (100.0 * fs.getHbStats().getServerUsedSizeMB()/fs.getHbStats().getServerCapacitySizeMB());
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), (int)diskUtil));
						break;
					case VIEW_SERVICE_CLDB_DOWN:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_SERVICE_CLDB_DOWN)));
						break;
					case VIEW_SERVICE_FILESERVER_DOWN:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_SERVICE_FILESERVER_DOWN)));
						break;
					case VIEW_SERVICE_JT_DOWN:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_SERVICE_JT_DOWN)));
						break;
					case VIEW_SERVICE_TT_DOWN:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_SERVICE_TT_DOWN)));
						break;
					case VIEW_SERVICE_HBMASTER_DOWN:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_SERVICE_HBMASTER_DOWN)));
						break;
					case VIEW_SERVICE_HBREGION_DOWN:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_SERVICE_HBREGION_DOWN)));
						break;
					case VIEW_SERVICE_NFS_DOWN:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_SERVICE_NFS_DOWN)));
						break;
					case VIEW_SERVICE_NFS4_DOWN:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_SERVICE_NFS4_DOWN)));
						break;
					case VIEW_SERVICE_WEBSERVER_DOWN:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_SERVICE_WEBSERVER_DOWN)));
						break;
					case VIEW_SERVICE_HOSTSTATS_DOWN:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_SERVICE_HOSTSTATS_DOWN)));
						break;
					case VIEW_DEBUG_LOGGING:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_DEBUG_LOGGING)));
						break;
					case VIEW_DISK_FAILURE:
						// This view reports the node's failed-disk count from its heartbeat stats,
						// not a 0/1 alarm flag.
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), fs.getHbStats().getFaileddisks()));
						break;
					case VIEW_VERSION_MISMATCH:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_VERSION_MISMATCH)));
						break;
					case VIEW_TIME_SKEW:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_TIME_SKEW)));
						break;
					case VIEW_HB_PROCESSING_SLOW:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_HB_PROCESSING_SLOW)));
						break;
					case VIEW_ROOT_PARTITION_FULL:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_ROOT_PARTITION_FULL)));
						break;
					case VIEW_OPT_MAPR_FULL:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_OPT_MAPR_FULL)));
						break;
					case VIEW_CORE_PRESENT:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_CORE_PRESENT)));
						break;
					case VIEW_MFS_THROTTLING_RPCS:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_MFS_THROTTLING_RPCS)));
						break;
					case VIEW_HIGH_MFS_MEMORY:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_HIGH_MFS_MEMORY)));
						break;
					case VIEW_PAM_MISCONFIGURED:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_PAM_MISCONFIGURED)));
						break;
					case VIEW_TT_LOCALDIR_FULL:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_TT_LOCALDIR_FULL)));
						break;
					case VIEW_NO_HEARTBEAT:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_NO_HEARTBEAT)));
						break;
					case VIEW_UID_MISMATCH:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_MAPRUSER_MISMATCH)));
						break;
					case VIEW_DUPLICATE_HOSTID:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_DUPLICATE_HOSTID)));
						break;
					case VIEW_METRICS_WRITE_PROBLEM:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_METRICS_WRITE_PROBLEM)));
						break;
					case VIEW_TOO_MANY_CONTAINERS:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_TOO_MANY_CONTAINERS)));
						break;
					case VIEW_SERVICE_HUE_DOWN:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_SERVICE_HUE_DOWN)));
						break;
					case VIEW_SERVICE_HTTPFS_DOWN:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_SERVICE_HTTPFS_DOWN)));
						break;
					case VIEW_SERVICE_BEESWAX_DOWN:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_SERVICE_BEESWAX_DOWN)));
						break;
					case VIEW_SERVICE_HIVEMETA_DOWN:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_SERVICE_HIVEMETA_DOWN)));
						break;
					case VIEW_SERVICE_HS2_DOWN:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_SERVICE_HS2_DOWN)));
						break;
					case VIEW_SERVICE_OOZIE_DOWN:
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, AlarmId.NODE_ALARM_SERVICE_OOZIE_DOWN)));
						break;
					// A view name that is not in Views is resolved as a pluggable alarm. The alarm
					// is looked up again by the raw parameter for each host, and its canonical
					// name is then matched against the host's alarms.
					case VIEW_PLUGGABLE_ALARM:
						PluggableAlarm pluggableAlarm = PluggableAlarmUtil.getAlarmByName(getUserCredentials(), getParamTextValue(VIEW_PARAM_NAME, 0));
						rackNode.addChild(new OutputHierarchy.OutputNode(MapRCliUtil.getHostname(fs), getAlarmState(fs, pluggableAlarm.getName())));
						break;
					}
				}
			}
		}
	}

	/**
	 * Send the FileServerListRequest RPC and returns the FileServerListResponse back to
	 *  processResponse() method.
	 * @param request, Request RPC 
	 * @return FileServerListResponse
	 * @throws CLIProcessingException
	 */
	@Override
	public FileServerListResponse sendRequest(MessageLite request)
			throws CLIProcessingException {
		
		// The request is sent unchanged, and the limiter set in buildNextRequest decides which
		// window comes back.
		FileServerListRequest req = ((FileServerListRequest)request);
		byte[] replyData = null;
		try {
			// With -cluster set, the RPC goes to the named cluster's CLDB. Otherwise the overload
			// without a cluster name is used.
			if (isParamPresent("cluster")) {
				replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0),
					MapRProgramId.CldbProgramId.getNumber(),
					CLDBProg.FileServerListProc.getNumber(),
					req, FileServerListResponse.class);
			} else {
				replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
					MapRProgramId.CldbProgramId.getNumber(),
					CLDBProg.FileServerListProc.getNumber(),
					req, FileServerListResponse.class);
			}
		} catch(Exception e) {
			// Any failure in the RPC layer, checked or not, reaches the CLI as a
			// CLIProcessingException.
			throw new CLIProcessingException(e);
		}
		
		// A null reply is logged and passed back as null rather than being parsed.
		if(replyData != null) {			
			return getFileServerListResponse(replyData);
		} else {
			LOG.error("RPC Request to list Nodes failed. No data returned");
			return null;
		}
	}
	
	/**
	 * Return the child node 
	 * @param parentNode
	 * @param child node name
	 * @return OutputNode
	 */
	private OutputNode getChildNode(OutputNode parentNode, String child) {
		// Linear search by exact, case-sensitive name among the direct children only, returning
		// null when no child matches so the caller can create one.
		for(OutputNode node : parentNode.getChildren()) {
			if(node.getName().equals(child)) {
				return node;
			}
		}
		return null;
	}
	
	/**
	 * Returns the FileServerListResponse form RPC response
	 * @param replyData
	 * @return FileServerListResponse
	 * @throws CLIProcessingException
	 */
	private FileServerListResponse getFileServerListResponse(byte[] replyData) 
			throws CLIProcessingException {
		try {
			// Bytes that do not form a valid FileServerListResponse become a
			// CLIProcessingException with the parse error as its cause.
			return FileServerListResponse.parseFrom(replyData);
		} catch (InvalidProtocolBufferException ipbe) {
			throw new CLIProcessingException("Exception while parsing the RPC response data into FileServerListResponse proto object.", ipbe);
		}
	}
	
	/**
	 * Returns the builder for the first FileServerListRequest, with the heatmap columns
	 * and filters set.
	 * @return FileServerListRequestBuilder
	 * @throws CLIProcessingException
	 */
	private FileServerListRequest.Builder getFileServerListRequestBuilder() 
			throws CLIProcessingException {
		// The same column BitSet is encoded twice, as a long for setColumns and as a byte string
		// for setColumnsAdd, so both request fields name the same columns.
		BitSet columns = getColumns();
		ByteString bString = ByteString.copyFrom(BitSetBytesHelperUtils.toByteArray(columns));
		long  columnsOld = BitSetBytesHelperUtils.convert(columns);
		
		// setAllNodes(true) is requested together with any user filters resolved against
		// fieldTable. The limiter starts at 0 with nothing yet returned.
		return FileServerListRequest.newBuilder()
					  .setCreds(getUserCredentials())
					  .setAllNodes(true)
					  .addAllFilter(getFilters(ServerCommands.fieldTable, FILTER_PARAM_NAME))
					  .setColumns(columnsOld)
					  .setColumnsAdd(bString)
					  .setLimiter(getNextLimiter(0, 0, 0, MAX_LIMIT, 100));
	}
	
	/**
	 * Returns the target view of requested view name
	 * @return Views enum
	 * @throws CLIProcessingException
	 */
	private Views getView() throws CLIProcessingException {
		// Built-in views match case-insensitively. Anything else counts as a view only if a
		// pluggable alarm of that name exists for the caller's credentials.
		String name = getParamTextValue(VIEW_PARAM_NAME, 0);
		for(Views view : Views.values()) {
			if(name.equalsIgnoreCase(view.getView())) {
				return view;
			}
		}
		
		//Check if this is a valid pluggable alarm
		if (PluggableAlarmUtil.getAlarmByName(getUserCredentials(), name) != null)
			return Views.VIEW_PLUGGABLE_ALARM;
		
		// Reached when the name is neither a built-in view nor a known pluggable alarm.
		throw new CLIProcessingException("No view found with name: "+name);
	}
	
	/**
	 * Returns the BitSet of columns in heatmap view
	 * @return BitSet of columns for heatmap view
	 * @throws CLIProcessingException
	 */
	private BitSet getColumns() throws CLIProcessingException {
		// Chooses the extra columns for the view by the same case-insensitive names as Views. The
		// short names come from fieldTable, which executeRealCommand must have refreshed first.
		String viewField = getParamTextValue(VIEW_PARAM_NAME, 0);
		String nodeInfoField = null;
		// Status adds no extra column, since the status column is always part of the base list
		// built below.
		if(viewField.equalsIgnoreCase("status")) {
			nodeInfoField = "";
		} 
		else if(viewField.equalsIgnoreCase("cpu")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.CpuUtil)).getShortName();
		} 
		else if(viewField.equalsIgnoreCase("memory")) {
			// Memory needs both used and total so processResponse can compute the percentage, and
			// the two short names are joined with a comma.
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.MemUsed)).getShortName() + "," +
							ServerCommands.fieldTable.get(new NodeField(NodeInfo.MemTotal)).getShortName();
		}
		else if(viewField.equalsIgnoreCase("diskspace")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.DiskUsed)).getShortName() + "," +
							ServerCommands.fieldTable.get(new NodeField(NodeInfo.DiskTotal)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_DEBUG_LOGGING")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.LogLevelAlarm)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_SERVICE_CLDB_DOWN")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.ServiceCLDBDownAlarm)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_SERVICE_FILESERVER_DOWN")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.ServiceFileserverDownAlarm)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_SERVICE_JT_DOWN")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.ServiceJTDownAlarm)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_SERVICE_TT_DOWN")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.ServiceTTDownAlarm)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_SERVICE_HBMASTER_DOWN")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.ServiceHBMasterDownAlarm)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_SERVICE_HBREGION_DOWN")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.ServiceHBRegionDownAlarm)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_SERVICE_NFS_DOWN")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.ServiceNFSDownAlarm)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_SERVICE_NFS4_DOWN")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.ServiceNFS4DownAlarm)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_SERVICE_WEBSERVER_DOWN")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.ServiceWebserverDownAlarm)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_SERVICE_HOSTSTATS_DOWN")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.ServiceHoststatsDownAlarm)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_DISK_FAILURE")) {
			// The disk-failure view asks for the failed-disk count instead of an alarm flag, which
			// matches how processResponse reports it.
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.FailedDisks)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_VERSION_MISMATCH")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.VersionMismatchAlarm)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_TIME_SKEW")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.TimeSkewAlarm)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_HB_PROCESSING_SLOW")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.HbProcessingSlow)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_ROOT_PARTITION_FULL")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.NodeRootPartitionFull)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_OPT_MAPR_FULL")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.NodeOptMapRFull)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_CORE_PRESENT")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.NodeCorePresent)).getShortName();
		}
		else if(viewField.equalsIgnoreCase("NODE_ALARM_HIGH_MFS_MEMORY")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.NodeHighMfsMemory)).getShortName();
		}
		else if(viewField.equalsIgnoreCase("NODE_ALARM_PAM_MISCONFIGURED")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.NodePamMisconfigured)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_TT_LOCALDIR_FULL")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.NodeTTLocaldirFull)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_NO_HEARTBEAT")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.NodeNoHeartbeat)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_MAPRUSER_MISMATCH")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.NodeMaprUserMismatch)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_DUPLICATE_HOSTID")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.NodeDuplicateHostId)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_METRICS_WRITE_PROBLEM")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.NodeMetricsWriteProblemAlarm)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_TOO_MANY_CONTAINERS")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.NodeTooManyContainersAlarm)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_SERVICE_HUE_DOWN")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.ServiceHueDownAlarm)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_SERVICE_HTTPFS_DOWN")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.ServiceHttpfsDownAlarm)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_SERVICE_BEESWAX_DOWN")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.ServiceBeeswaxDownAlarm)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_SERVICE_HIVEMETA_DOWN")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.ServiceHiveMetaDownAlarm)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_SERVICE_HS2_DOWN")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.ServiceHs2DownAlarm)).getShortName();
		}
		else if (viewField.equalsIgnoreCase("NODE_ALARM_SERVICE_OOZIE_DOWN")) {
			nodeInfoField = ServerCommands.fieldTable.get(new NodeField(NodeInfo.ServiceOozieDownAlarm)).getShortName();
		}
		else {
			// Any other name must be a pluggable alarm, and its terse name is used as the column.
			// An unknown name throws before the request is built.
			PluggableAlarm pluggableAlarm = PluggableAlarmUtil.getAlarmByName(getUserCredentials(), viewField);
			if (pluggableAlarm != null)
				nodeInfoField = pluggableAlarm.getTerse();
			else
				throw new CLIProcessingException("Invalid view: "+viewField);
		}
		
		// Hostname, rack path and status are always requested, because processResponse needs the
		// host name and network location to place every node, whatever the view.
		String columnsString = ServerCommands.fieldTable.get(new NodeField(NodeInfo.Hostname)).getShortName() + "," +
								ServerCommands.fieldTable.get(new NodeField(NodeInfo.RackPath)).getShortName() + "," +
								ServerCommands.fieldTable.get(new NodeField(NodeInfo.Status)).getShortName() + "," +
								nodeInfoField;
		// Converts the comma-separated short names into the column BitSet through fieldTable.
		return FilterUtil.getColumns(ServerCommands.fieldTable, columnsString.trim());
	}
	
	/**
	 * Returns the state of the given alarm on the given FileServerInfo
	 * @param fs
	 * @param id
	 * @return 1 if active, 0 otherwise
	 */
	private int getAlarmState(FileServerInfo fs, AlarmId id) {
		// Uses the AlarmId constant's name as the text to match, so built-in and pluggable alarms
		// share one lookup.
		return getAlarmState(fs, id.name());
	}
	
	
	/**
	 * Returns 1 if the named alarm is present and raised on this node, and 0 if it is present but
	 * clear.
	 */
	private int getAlarmState(FileServerInfo fs, String alarmName) {
		List<AlarmMsg> alarms = fs.getFsAlarmsList();
		// An empty alarm list and an alarm that is not in the list both give 0, each with its own
		// error log, so 0 does not by itself mean the alarm was found clear.
		if(alarms.size() > 0) {
			for(AlarmMsg alarm : alarms) {
				// The first alarm whose name matches, ignoring case, decides the result, and any
				// later entries with the same name are not read.
				if(alarm.getAlarmName().equalsIgnoreCase(alarmName)) {
					return (alarm.getAlarmState() ? 1 : 0);
				}
			}
			LOG.error("Could not find the alarm. AlarmId: "+alarmName+". FileServerId : "+fs.getFileServerId());
			return 0;
		} else {
			LOG.error("No alarms found. FileServerId : "+fs.getFileServerId());
			return 0;
		}
	}
}
