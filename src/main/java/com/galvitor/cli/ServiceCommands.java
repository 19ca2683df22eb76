/*
 * Implements the `service list` and `service info` CLI commands, reading service registration,
 * configuration and state through a ZooKeeper connect string via NodesCommonUtils. The static
 * CLICommand definitions bind both subcommands to this class, and executeRealCommand dispatches on
 * the invoked subcommand name. Listing resolves the requested node to all its host names and IPs,
 * gathers the running and configured service sets for it, then walks every service configured
 * anywhere in the cluster and derives a per-node state, memory, log path and display name. Info
 * reports each registered instance of one service and marks the one whose host matches the master
 * entry. Field labels come from fieldTable, which switches between short and long names for terse
 * output.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.galvitor.cli.common.NodesCommonUtils;
import com.galvitor.cli.common.ServicesEnum;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.fs.proto.Common.ExtendedInfo;
import com.galvitor.fs.proto.Common.ServiceData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The framework constructs one instance per invocation with the parsed input and the matched
 * subcommand. All parameters are read through the inherited accessors, so instances share only the
 * static command and field tables.
 */
public class ServiceCommands extends CLIBaseClass implements CLIInterface {
	private static final Logger LOG = Logger
			.getLogger(ServiceCommands.class);

	private final static String INFO_SERVICE_CMD = "info";
	private final static String LIST_SERVICE_CMD = "list";

	private final static String NODE_PARAM_NAME = "node";
	private final static String OUTPUT_PARAM_NAME = "output";

	/**
	 * The list command emits the ordinal of each constant as the state value, from
	 * NOT_CONFIGURED=0 to STANDBY=5, so reordering or inserting constants changes the output.
	 * CONFIGURED is never produced by this class.
	 */
	private enum State {
		NOT_CONFIGURED, CONFIGURED, RUNNING, STOPPED, FAILED, STANDBY
	};

	/**
	 * None of the list parameters is required. The node falls back to localhost and the output to
	 * verbose.
	 */
	public static Map<String, BaseInputParameter> serviceListParams = new ImmutableMap.Builder<String, BaseInputParameter>()
			.put(NODE_PARAM_NAME,
					new TextInputParameter(NODE_PARAM_NAME,
							"Hostname of the node", false, "localhost"))
			.put("cluster",
					new TextInputParameter("cluster",
							"cluster name", false, null))
			.put("zkconnect",
					new TextInputParameter(
							"zkconnect",
							"ZooKeeper Connect String: 'host:port,host:port,host:port,...'",
							false,
							null))
			.put(OUTPUT_PARAM_NAME,
					new TextInputParameter(OUTPUT_PARAM_NAME,
							"terse|verbose. Default: verbose", false, "verbose"))
			.build();

	static final CLICommand serviceListCommand = new CLICommand(
			LIST_SERVICE_CMD,
			"usage: service list -node <host name> -output <terse|verbose>",
			ServiceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
			serviceListParams, null)
			.setShortUsage("service list -node <host name> -output <terse|verbose>");

	/**
	 * `name` is the only required parameter, and the command is hidden from usage listings.
	 */
	static final CLICommand infoCommand = new CLICommand(INFO_SERVICE_CMD,
			"Displays information for a service", ServiceCommands.class,
			CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>()
			.put("zkconnect",
					new TextInputParameter(
							"zkconnect",
							"ZooKeeper Connect String: 'host:port,host:port,host:port,...'",
							false,
							null))
					.put("name", new TextInputParameter("name",
							"service name to perform action on", true, null)).build(),
			null).setShortUsage("service info -zkconnect <IP:Port> -name <service name>")
			.setUsageInVisible(true);

	/**
	 * Parent command that only prints usage; the list and info subcommands are reached through it.
	 */
	public static final CLICommand serviceCommands = new CLICommand(
			"service", "service [list|info]", CLIUsageOnlyCommand.class,
			CLICommand.ExecutionTypeEnum.NATIVE, new CLICommand[] {
		serviceListCommand, infoCommand }).setShortUsage("service [list|info]");

	/**
	 * Each entry maps a logical field to its long and short labels, chosen by getName(terse). The
	 * state field is typed Integer because the list emits State ordinals.
	 */
	public static Map<String, FieldInfo> fieldTable = new ImmutableMap.Builder<String, FieldInfo>()
			.put("name", new FieldInfo(1, "n", "name", String.class))
			.put("state", new FieldInfo(2, "s", "state", Integer.class))
			.put("version", new FieldInfo(3, "v", "version", String.class))
			.put("logpath", new FieldInfo(4, "lp", "logpath", String.class))
			.put("loglevel", new FieldInfo(5, "ll", "loglevel", Integer.class))
			.put("displayname", new FieldInfo(6, "dn", "displayname", String.class))
			.put("memallocated", new FieldInfo(7, "ma", "memallocated", String.class))
			.build();

	public ServiceCommands(ProcessedInput input, CLICommand cliCommand) {
		super(input, cliCommand);
	}

	@Override
	public CommandOutput executeRealCommand() throws CLIProcessingException {
		String command = cliCommand.getCommandName();

		// Matching is case-insensitive. Any other subcommand name falls through to a plain text
		// error message rather than an exception.
		if (command.equalsIgnoreCase(INFO_SERVICE_CMD)) {
			return getServiceInfo();
		} else if (command.equalsIgnoreCase(LIST_SERVICE_CMD)) {
			return getServiceList();
		}

		return new TextCommandOutput(
				("Service command failed: unknown command " + command + " received.").getBytes()
				);
	}

	/**
	 * For this service check last.action property for node specified returns
	 * FAILED or STOPPED if last.action not null and service is not running
	 * else returns null
	 * @param service        service name
	 * @param runningServices  running services list
	 * @param nodeNames      node names list
	 * @param nodeIps        node IPs list
	 * @param serviceNodesProperties  properties for specified service
	 * @return FAILED, STOPPED or null
	 */
	private State getStoppedFailedState(String service, Set<String> runningServices,
			List<String> nodeNames, List<String> nodeIps, Map<String, Properties> serviceNodesProperties) {
		// Host names are checked before IPs, so when several aliases carry properties, the first
		// match in that order decides the result.
		List<String> nodes = new ArrayList<>();
		if (nodeNames != null && !nodeNames.isEmpty()) {
			nodes.addAll(nodeNames);
		}
		if (nodeIps != null && !nodeIps.isEmpty()) {
			nodes.addAll(nodeIps);
		}
		if (nodes.isEmpty()) {
			return null;
		}

		for (String node : nodes) {
			Properties props = serviceNodesProperties.get(node);

			if (props != null) {
				String actionPropValue = props.getProperty("last.action");
				if (actionPropValue == null) {
					continue;
				}

				// A recorded last action counts only while the service is absent from the node's
				// running set. For example, last.action=stop with the service not running yields
				// STOPPED, while the same property on a running service is ignored. Values other
				// than failed or stop fall through, and the next node is tried.
				if (runningServices == null || runningServices.isEmpty() ||
						!runningServices.contains(service)) {
					if ("failed".equalsIgnoreCase(actionPropValue)) {
						return State.FAILED;
					} else if ("stop".equalsIgnoreCase(actionPropValue)) {
						return State.STOPPED;
					}
				}
			}
		}
		return null;
	}

	private State getServiceState(
			String service,
			Set<String> runningServices,
			Set<String> configuredServices) {
		// Running takes precedence over configured, so a service that is both reports RUNNING.
		// runningServices must not be null.
		return runningServices.contains(service) ? State.RUNNING : (configuredServices
				.contains(service) ? State.STOPPED : State.NOT_CONFIGURED);
	}

	private String getZkConnectString() throws CLIProcessingException {
		String zkConnectString;
		// A cluster parameter selects that cluster's connect string; otherwise the default
		// cluster's is used. The explicit zkconnect parameter is only a fallback when that lookup
		// comes back null or blank. The result may still be null or blank when neither source
		// supplies one.
		if (isParamPresent("cluster")) {
			zkConnectString = MapRCliUtil.getZkConnect(getParamTextValue("cluster", 0));
		} else {
			zkConnectString = MapRCliUtil.getZkConnect();
		}

		if ((zkConnectString == null || zkConnectString.trim().isEmpty())
					&& isParamPresent("zkconnect")) {
			zkConnectString = getParamTextValue("zkconnect", 0);
		}

		return zkConnectString;
	}

	private CommandOutput getServiceInfo() throws CLIProcessingException {
		CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
		CommandOutput co = new CommandOutput(oh);
		String zkConnect = getZkConnectString();

		int version = getVersion();

		if (zkConnect == null) {
			// Error 10009 is added to the normal output hierarchy rather than thrown, the same way
			// the list command reports it.
			oh.addError(new CommandOutput.OutputHierarchy.OutputError(10009,
					"Could not connect to CLDB and no Zookeeper connect string provided"));
			co.setOutput(oh);

			return co;
		}

		String serviceName = getParamTextValue("name", 0);
		String clusterName = "";
		if (isParamPresent("cluster")) {
			clusterName = getParamTextValue("cluster", 0);
		}

		Map<String, ServiceData> serviceNodeData;
		// The cluster-scoped lookup is used only when a cluster was given. A null map means the
		// service has no registration, which yields error 22.
		if (clusterName.isEmpty()) {
			serviceNodeData = NodesCommonUtils.getServiceNodeData(zkConnect,
					serviceName);
		} else {
			serviceNodeData = NodesCommonUtils.getServiceNodeData(zkConnect,
					serviceName, clusterName);
		}

		if (serviceNodeData == null) {
			oh.addError(new OutputError(22,
					"Cannot find service " + serviceName));
			co.setOutput(oh);

			return co;
		}

		// The master entry is removed from the map so it is not printed as a node of its own. Its
		// host is kept only to flag the primary instance, by comparing it against each remaining
		// map key.
		ServiceData masterNodeInfo = serviceNodeData.remove("master");

		String masterHostName = null;
		if ((masterNodeInfo != null) && (masterNodeInfo.hasHost())) {
			masterHostName = masterNodeInfo.getHost();
		}

		for (String nodeName : serviceNodeData.keySet()) {
			OutputHierarchy.OutputNode node = new CommandOutput.OutputHierarchy.OutputNode();

			ServiceData serviceData = serviceNodeData
					.get(nodeName);
			if (serviceData != null) {

				node.addNode(new CommandOutput.OutputHierarchy.OutputNode(
						"IsPrimary", nodeName.equals(masterHostName), version, false, true));
				// Each optional protobuf field is checked with its has-method, so an unset field
				// prints Not set instead of a protobuf default such as 0 or false.
				node.addNode(new CommandOutput.OutputHierarchy.OutputNode(
						"Host", (serviceData.hasHost() ? serviceData.getHost()
								: "Not set")));
				node.addNode(new CommandOutput.OutputHierarchy.OutputNode(
						"Port", (serviceData.hasPort() ? Integer
								.valueOf(serviceData.getPort()) : "Not set")));
				node.addNode(new CommandOutput.OutputHierarchy.OutputNode(
						"Memory",
						(serviceData.hasMemory() ? Double.valueOf(serviceData
								.getMemory()) : "Not set")));
				node.addNode(new CommandOutput.OutputHierarchy.OutputNode(
						"IsRunning", (serviceData.hasIsRunning() ? Boolean
								.valueOf(serviceData.getIsRunning())
								: "Not set")));

				// Extended key/value pairs go into a nested ExtendedInfo child only when at least
				// one pair is present.
				if (serviceData.getExtinfoCount() > 0) {
					OutputNode extInfoNode = new OutputNode("ExtendedInfo");
					for (ExtendedInfo extInfo : serviceData.getExtinfoList()) {
						extInfoNode.addChild(new OutputNode(extInfo.getKey(),
								extInfo.getValue()));
					}
					node.addChild(extInfoNode);
				}

				oh.addNode(node);
			}
		}

		co.setOutput(oh);

		return co;
	}

	private String getServiceMemory(String zkConnectString, String service, List<String> nodeHostNames) {
		Map<String, ServiceData> serviceProp;
		String clusterName = "";
		// A failure while reading the cluster parameter is swallowed and leaves the name empty, so
		// the default-cluster lookup runs.
		try {
			if (isParamPresent("cluster")) {
				clusterName = getParamTextValue("cluster", 0);
			}
		} catch (Exception e) {
			// ignored, the default cluster is used
		}

		// Service data is fetched again for each host. The first host whose entry carries a memory
		// value decides the result.
		for (String hostName : nodeHostNames) {
			if (clusterName.isEmpty()) {
				serviceProp = NodesCommonUtils.getServiceNodeData(zkConnectString, service);
			} else {
				serviceProp = NodesCommonUtils.getServiceNodeData(zkConnectString, service, clusterName);
			}

			// When the fileserver has no entry for this host, the kvstore registration is read
			// instead, and only that map is checked below.
			if (!serviceProp.containsKey(hostName) && service.equalsIgnoreCase("fileserver")) {
				// fileserver memory may be registered under kvstore
				if (clusterName.isEmpty()) {
					serviceProp = NodesCommonUtils.getServiceNodeData(zkConnectString, "kvstore");
				} else {
					serviceProp = NodesCommonUtils.getServiceNodeData(zkConnectString, "kvstore", clusterName);
				}
			}

			if (serviceProp.containsKey(hostName)) {
				ServiceData serviceMemory = serviceProp.get(hostName);
				if (serviceMemory == null) {
					return "";
				}
				LOG.info(serviceMemory.getHost() + " " + serviceMemory.getPort() + " "
						+ serviceMemory.getMemory());
				// A memory of 0.0 is reported as Auto; any other value is the double's string
				// form, so 2048 becomes 2048.0. An entry without memory moves on to the next host.
				// If the loop ends without a value, the method returns the empty string, which
				// getServiceList treats as nothing to show.
				if (serviceMemory.hasMemory()) {
					if (serviceMemory.getMemory() == 0.0) {
						return "Auto";
					} else {
						return serviceMemory.getMemory() + "";
					}
				}
			}
		}
		return "";
	}

	/**
	 * Returns set of services configured for nodes list
	 * @param nodeHostNames  node host names
	 * @param nodeIps        node IPs or IP:Port list
	 * @param zkConnectString  ZK connect string
	 * @param clusterName      cluster name
	 * @return set of services
	 * @throws com.galvitor.cliframework.base.CLIProcessingException
	 */
	public static Set<String> getConfiguredServices(List<String> nodeHostNames, List<String> nodeIps,
			String zkConnectString, String clusterName) throws CLIProcessingException {

		// The hierarchy maps each node key, whether host name or IP, to the services configured on
		// it. The result is the union over all the given names and IPs.
		Map<String, List<String>> nodeToConfiguredServicesMap = NodesCommonUtils
				.findServicesConfiguredHierarchy(zkConnectString, clusterName);
		Set<String> configuredServices = Sets.newHashSet();

		if (LOG.isDebugEnabled()) {
			LOG.debug("Configured services: " + nodeToConfiguredServicesMap.toString());
		}

		// Null host names are skipped. The IP lookups sit inside this loop, so they repeat once
		// per host name without changing the set, and they do not run at all when the host-name
		// list is empty.
		for (String nodeHostName : nodeHostNames) {
			if (nodeHostName != null) {
				List<String> serviceList = nodeToConfiguredServicesMap
						.get(nodeHostName);

				if (serviceList != null && !serviceList.isEmpty()) {
					configuredServices.addAll(serviceList);
				}
			}

			if (nodeIps != null && !nodeIps.isEmpty()) {
				for (String nodeIp : nodeIps) {
					List<String> serviceListIp = nodeToConfiguredServicesMap
							.get(nodeIp);
					if (serviceListIp != null && !serviceListIp.isEmpty()) {
						configuredServices.addAll(serviceListIp);
					}
				}
			}
		}

		return configuredServices;
	}

	/**
	 * Returns set of services running for node specified
	 * @param nodeHostNames  node hostname
	 * @param nodeIps        node IPs or IP:Port list
	 * @param zkConnectString ZK connect string
	 * @param clusterName     cluster name
	 * @return set of services running
	 * @throws com.galvitor.cliframework.base.CLIProcessingException
	 */
	public static Set<String> getRunningServices(List<String> nodeHostNames, List<String> nodeIps,
			String zkConnectString, String clusterName) throws CLIProcessingException {
		// Builds the same union as getConfiguredServices, but over the running-services hierarchy.
		// Both lists are iterated directly, so neither may be null.
		Map<String, List<String>> nodeToRunningServicesMap = NodesCommonUtils
				.findServicesRunningHierarchy(zkConnectString,
						clusterName);
		Set<String> runningServices = Sets.newHashSet();

		if (LOG.isDebugEnabled()) {
			LOG.debug("Running services: " + nodeToRunningServicesMap.toString());
		}

		for (String nodeHostName : nodeHostNames) {
			if ((nodeToRunningServicesMap.get(nodeHostName) != null)
					&& (!nodeToRunningServicesMap.get(nodeHostName).isEmpty())) {
				runningServices.addAll(nodeToRunningServicesMap
						.get(nodeHostName));
			}
		}
		// Also collect services registered under the node IPs
		for (String nodeIp : nodeIps) {
			if (nodeToRunningServicesMap.get(nodeIp) != null
					&& !nodeToRunningServicesMap.get(nodeIp)
					.isEmpty()) {
				runningServices.addAll(nodeToRunningServicesMap
						.get(nodeIp));
			}
		}
		return runningServices;
	}

	private CommandOutput getServiceList() throws CLIProcessingException {
		CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
		CommandOutput co = new CommandOutput(oh);
		// Only the exact lowercase string terse selects short labels.
		boolean terse = getParamTextValue(OUTPUT_PARAM_NAME, 0).equals("terse");

		String nodeName = getParamTextValue(NODE_PARAM_NAME, 0);
		// An empty node value is reported as error 22 in the hierarchy the output already wraps,
		// before any lookup runs.
		if ((nodeName == null) || (nodeName.isEmpty())) {
			oh.addError(new OutputError(22,
					"Node's hostname provided is empty/null."));
			return co;
		}
		// Get IPs by name for the node.
		// There can be couple IPs aliases for the same node.
		List<String> nodeIps = NodesCommonUtils
				.convertHostToIpIncludingLocal(Lists.newArrayList(nodeName));
		List<String> nodeNames = NodesCommonUtils.convertIpToHost(nodeIps);
		if (!nodeNames.contains(nodeName)) {
			nodeNames.add(nodeName);
		}

		if (LOG.isDebugEnabled()) {
			LOG.debug("node hostnames: " + nodeNames +
					", IPs - " + nodeIps.toString());
		}

		String zkConnectString = getZkConnectString();

		if (zkConnectString == null) {
			oh.addError(new CommandOutput.OutputHierarchy.OutputError(10009,
					"Could not connect to CLDB and no Zookeeper connect "
							+ "string provided"));
			co.setOutput(oh);

			return co;
		}

		String clusterName = "";
		if (isParamPresent("cluster")) {
			clusterName = getParamTextValue("cluster", 0);
		}

		// The running and configured sets cover only the requested node, while the cluster-wide
		// map decides which services are listed. Services configured only on other nodes therefore
		// appear with state NOT_CONFIGURED.
		Set<String> runningServices = getRunningServices(nodeNames,
				nodeIps, zkConnectString, clusterName);
		Set<String> configuredServices = getConfiguredServices(nodeNames,
				nodeIps, zkConnectString, clusterName);
		Map<String, List<String>> clusterWideConfiguredServices = NodesCommonUtils
				.findConfiguredServicesByServiceHierarchy(zkConnectString,
						clusterName);

		for (String service : clusterWideConfiguredServices.keySet()) {
			List<String> configuredNodes = clusterWideConfiguredServices
					.get(service);
			if ((configuredNodes == null) || (configuredNodes.isEmpty())) {
				continue;
			}
			Map<String, Properties> serviceNodesProperties = NodesCommonUtils
					.getServiceNodesProperties(zkConnectString, service, clusterName);
			// The state is decided in this order: a failed or stop last action on this node wins;
			// otherwise the state is running, configured or not configured. A configured service
			// that is not running and has no recorded stop is shown as STANDBY (ordinal 5),
			// distinct from an explicit STOPPED (3). Memory is looked up only for RUNNING
			// services.
			State state = getStoppedFailedState(service,
					runningServices, nodeNames, nodeIps, serviceNodesProperties);

			String mem = "";
			if (state == null) {
				state = getServiceState(service,
						runningServices, configuredServices);
				if (state == State.RUNNING) {
					mem = getServiceMemory(zkConnectString, service, nodeNames);
				}
				if (state == State.STOPPED) {
					state = State.STANDBY;
				}
			}

			OutputHierarchy.OutputNode node = new CommandOutput.OutputHierarchy.OutputNode();
			node.addChild(new CommandOutput.OutputHierarchy.OutputNode(
					fieldTable.get("name").getName(terse), service));
			node.addChild(new CommandOutput.OutputHierarchy.OutputNode(
					fieldTable.get("state").getName(terse), state.ordinal()));
			// The memory field is left out entirely when no value was found.
			if (!mem.equals("")) {
				node.addChild(new CommandOutput.OutputHierarchy.OutputNode(
						fieldTable.get("memallocated").getName(
								terse), mem));
			}

			try {
				// valueOf is case-sensitive, so the service name must match a ServicesEnum
				// constant exactly to use its fixed log path and display name. Otherwise the
				// IllegalArgumentException handler reads both from the service's node properties.
				ServicesEnum serviceEnum = ServicesEnum.valueOf(service);
				if (LOG.isDebugEnabled()) {
					LOG.debug("node: " + nodeName
							+ "service : " + service
							+ ", state = " + state
							+ ", logpath = " + serviceEnum.getLogPath());
				}
				node.addChild(new CommandOutput.OutputHierarchy.OutputNode(
						fieldTable.get("logpath").getName(terse), serviceEnum
							.getLogPath()));
				node.addChild(new CommandOutput.OutputHierarchy.OutputNode(
						fieldTable.get("displayname").getName(terse),
						serviceEnum.getDisplayName()));
			} catch (IllegalArgumentException ex) {
				Map<String, Properties> nodesProps = NodesCommonUtils
						.getServiceNodesProperties(zkConnectString, service, clusterName);
				if ((nodesProps != null) && (!nodesProps.isEmpty())) {
					List<String> nodeNameIps = new ArrayList<>(nodeNames);
					nodeNameIps.addAll(nodeIps);
					Properties props = null;
					// Properties for this node are preferred, host names before IPs. Failing that,
					// the first entry the map yields is used, which is safe because the map was
					// checked to be non-empty. A missing log location prints undefined, and a
					// missing display name defaults to the service name. If the service has no
					// node properties at all, both fields are left out.
					for (String nodeIp : nodeNameIps) {
						props = nodesProps.get(nodeIp);
						if (props != null) {
							break;
						}
					}
					if (props == null) {
						props = nodesProps.values().toArray(new Properties[0])[0];
					}
					String logsLocation = props.getProperty("service.logs.location");
					if (logsLocation != null) {
						node.addChild(new CommandOutput.OutputHierarchy.OutputNode(
							fieldTable.get("logpath").getName(terse), logsLocation));
					} else {
						node.addChild(new CommandOutput.OutputHierarchy.OutputNode(
								fieldTable.get("logpath").getName(terse), "undefined"));
					}
					String displayName = props.getProperty("service.displayname", service);
					node.addChild(new CommandOutput.OutputHierarchy.OutputNode(
						fieldTable.get("displayname").getName(terse), displayName));
				}
			}

			oh.addNode(node);
		}

		return co;
	}
}
