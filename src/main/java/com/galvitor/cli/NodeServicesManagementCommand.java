/*
 * Records service start, stop and restart requests for cluster nodes as ZooKeeper znodes, behind
 * the "services" CLI command. executeRealCommand checks the caller's rights and resolves the
 * ZooKeeper connect string and cluster name. It then picks target nodes from the nodes or filter
 * parameter and keeps only those that match a registered cluster node by IP or hostname. For
 * ordinary services it writes sequential request znodes under /nodes/<node>/services/<service>
 * through helperAction. The names warden and fabric go instead to handleWardenAction and
 * handleFabricAction, which write restart markers under /fabric. Every create in the class uses
 * the static ACL lists that executeRealCommand selects from the cluster's security setting.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.ServiceManagingOperation;
import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.AuthManager;
import com.galvitor.cli.common.NodesCommonUtils;
import com.galvitor.cli.common.ServicesEnum;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.EnumInputParameter;
import com.galvitor.cliframework.base.inputparams.FilterInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.JNISecurity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.ACL;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.data.Stat;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class NodeServicesManagementCommand extends CLIBaseClass implements CLIInterface {

	private static final Logger LOG = Logger.getLogger(NodeServicesManagementCommand.class);

	/**
	 * Parameter keys shared between the parameter map in nodeServices and the
	 * isParamPresent/getParamTextValue lookups in executeRealCommand, so a key changed here
	 * changes both.
	 */
	public static final String FILTER_PARAM = "filter";
	public static final String NODES_PARAM = "nodes";
	public static final String SERVICE_NAME_PARAM = "name";
	public static final String SERVICE_MULTI_PARAM = "multi";
	public static final String SERVICE_ACTION_PARAM = "action";
	public static final String ZK_CONNECTSTRING = "zkconnect";

	public static final int TIMEOUT_SERVER = 30000;
	/**
	 * Longest prefix of the echoed node list kept in the "does not match" error before "..." is
	 * appended.
	 */
	public static final int MAX_CHARS_COUNT = 60;

	/**
	 * The request tree is built from these two segments as /nodes/<node>/services/<service>, one
	 * level per create call.
	 */
	public static final String NODES_SERVICES_MNGMNT_TOP_PATH = "/nodes";
	public static final String NODES_SERVICES_MNGMNT_SERVICE_PATH = "/services";
	/**
	 * Both lists are filled once by the static block and copied into ZK_ACLS and ZK_ACLS_DIR only
	 * when cluster security is enabled.
	 */
	public static List<ACL> CREATOR_ALL_ACL_PLUS = new ArrayList<ACL>();
	public static List<ACL> CREATOR_ALL_ACL_PLUS_DIR = new ArrayList<ACL>();
	/**
	 * ZK_ACLS is applied to the leaf request znodes and ZK_ACLS_DIR to the directory levels above
	 * them. Because both are static, a value assigned at run time stays for later commands in the
	 * same JVM.
	 */
	public static	List<ACL> ZK_ACLS = ZooDefs.Ids.OPEN_ACL_UNSAFE;
	public static	List<ACL> ZK_ACLS_DIR = ZooDefs.Ids.OPEN_ACL_UNSAFE;

	static {
		// ALL ^ READ clears the read bit, so authenticated creators get every permission except
		// read, and the next entry grants read to the sasl id "anyone".
		CREATOR_ALL_ACL_PLUS.add(new ACL(ZooDefs.Perms.ALL ^ ZooDefs.Perms.READ, ZooDefs.Ids.AUTH_IDS));
		CREATOR_ALL_ACL_PLUS.add(new ACL(ZooDefs.Perms.READ, new Id("sasl", "anyone")));
		// Directory znodes get full permissions for the sasl id "anyone", so any such client can
		// add its own children under a shared parent.
		CREATOR_ALL_ACL_PLUS_DIR.add(new ACL(ZooDefs.Perms.ALL, new Id("sasl", "anyone")));
		ZK_ACLS = ZooDefs.Ids.OPEN_ACL_UNSAFE;
		ZK_ACLS_DIR = ZooDefs.Ids.OPEN_ACL_UNSAFE;
	}

	private AuthManager authManager = AuthManager.getInstance();

	/**
	 * Registers the command and its parameters with the CLI framework. Each ServicesEnum entry
	 * becomes an optional parameter named after the service, and its value must name a
	 * ServiceManagingOperation constant. The multi parameter is hidden from help output.
	 */
	public static final CLICommand nodeServices = new CLICommand("services", "service management command "
			, NodeServicesManagementCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder()
					.put("cluster", new TextInputParameter("cluster", "cluster name", false, null))
					.put(FILTER_PARAM, new FilterInputParameter(FILTER_PARAM, "node names filter. Please put it in quotes\"\"", false, null))
					.put(ZK_CONNECTSTRING, new TextInputParameter(ZK_CONNECTSTRING, "ZooKeeper Connect String: " +
							"'host:port,host:port,host:port,...'", false, null))
					.put(NODES_PARAM, new TextInputParameter(NODES_PARAM, "node names space separated", false, null))
					.put(ServicesEnum.cldb.name(), new TextInputParameter(ServicesEnum.cldb.name(),
							"managing cldb service: " + Arrays.asList(ServiceManagingOperation.values()),
							false, null))
					.put(ServicesEnum.fileserver.name(), new TextInputParameter(ServicesEnum.fileserver.name(),
							"managing fileserver service: " + Arrays.asList(ServiceManagingOperation.values()),
							false, null))
					.put(ServicesEnum.hbmaster.name(), new TextInputParameter(ServicesEnum.hbmaster.name(),
							"managing hbprimary service: " + Arrays.asList(ServiceManagingOperation.values()),
							false, null))
					.put(ServicesEnum.hbregionserver.name(), new TextInputParameter(ServicesEnum.hbregionserver.name(),
							"managing hbregionserver service: " + Arrays.asList(ServiceManagingOperation.values()),
							false, null))
					.put(ServicesEnum.jobtracker.name(), new TextInputParameter(ServicesEnum.jobtracker.name(),
							"managing jobtracker service: " + Arrays.asList(ServiceManagingOperation.values()),
							false, null))
					.put(ServicesEnum.nfs.name(), new TextInputParameter(ServicesEnum.nfs.name(),
							"managing nfs service: " + Arrays.asList(ServiceManagingOperation.values()),
							false, null))
                    .put(ServicesEnum.tasktracker.name(), new TextInputParameter(ServicesEnum.tasktracker.name(),
							"managing tasktracker service: " + Arrays.asList(ServiceManagingOperation.values()),
							false, null))
					.put(ServicesEnum.apiserver.name(), new TextInputParameter(ServicesEnum.apiserver.name(),
							"managing apiserver service: " + Arrays.asList(ServiceManagingOperation.values()),
							false, null))
					.put(SERVICE_NAME_PARAM, new TextInputParameter(SERVICE_NAME_PARAM,
							"service name to perform action on", false, null))
					.put(SERVICE_ACTION_PARAM, new EnumInputParameter(SERVICE_ACTION_PARAM,
							"service action. One of: " + Arrays.asList(ServiceManagingOperation.values()), false,
							ServiceManagingOperation.class, null))
                          .put(SERVICE_MULTI_PARAM, new TextInputParameter(
                                  SERVICE_MULTI_PARAM, "service json to parse to start/stop multiple services", false, null)
                                  .setInvisible(true))
                     .put(ServicesEnum.nfs4.name(), new TextInputParameter(ServicesEnum.nfs4.name(),
                        "managing nfs4 service: " + Arrays.asList(ServiceManagingOperation.values()),
                        false, null))
                     .put(ServicesEnum.s3server.name(), new TextInputParameter(ServicesEnum.s3server.name(),
                        "managing s3server service: " + Arrays.asList(ServiceManagingOperation.values()),
                        false, null))
                     .put(ServicesEnum.keycloak.name(), new TextInputParameter(ServicesEnum.keycloak.name(),
                        "managing keycloak service: " + Arrays.asList(ServiceManagingOperation.values()),
                        false, null))
                          .build(), null);


	public NodeServicesManagementCommand(ProcessedInput input, CLICommand cliCommand) {
		super(input, cliCommand);
	}


	/**
	 * Runs the command in a fixed order: authorize, resolve ZooKeeper and cluster, validate the
	 * name/action pair, choose and match nodes, then either dispatch warden or fabric or write
	 * per-service request znodes. Errors are added to oh and the same CommandOutput is returned,
	 * so failures surface as output errors rather than exceptions.
	 */
	@Override
	public CommandOutput executeRealCommand() throws CLIProcessingException {
		OutputHierarchy oh = new OutputHierarchy();
		CommandOutput co = new CommandOutput(oh);
		co.setOutput(oh);

		List<String> nodeHostNames;
		String zkConnectString = null;
		String clusterName = null;
		Security.CredentialsMsg creds = getUserCredentials();
		// hasUid is checked first because an unset protobuf uid reads as 0 and would otherwise
		// pass for root.
		boolean isRoot = creds.hasUid() && creds.getUid() == 0;
		// Only non-root callers go through the cluster permission check; on refusal the output
		// returned is whatever canPerformClusterActions wrote into oh.
		if(!isRoot) {
			boolean isAuthorized = authManager.canPerformClusterActions(SecurityCommandHelper.CLUSTER_START_STOP_SERVICES_MASK,
					creds, oh);
			if (!isAuthorized) {
				return co;
			}
		}

		// With an explicit cluster the connect string is looked up for that cluster; otherwise the
		// local default is used and the cluster name is asked from the CLDB.
		if (isParamPresent("cluster")) {
			clusterName = getParamTextValue("cluster", 0);
		        zkConnectString = MapRCliUtil.getZkConnect(clusterName);
        	} else {
		        zkConnectString = MapRCliUtil.getZkConnect();
                clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
	        }

        // The secure ACL lists replace the open defaults only when the resolved cluster has
        // security enabled, and nothing here sets them back to open.
        if (JNISecurity.IsSecurityEnabled(clusterName) == true) {
        	ZK_ACLS = CREATOR_ALL_ACL_PLUS;
        	ZK_ACLS_DIR = CREATOR_ALL_ACL_PLUS_DIR;
        }

		// Fall back to the connect string given on the command line
		if ((zkConnectString == null || zkConnectString.trim().isEmpty()) && isParamPresent(ZK_CONNECTSTRING)) {
			zkConnectString = getParamTextValue(ZK_CONNECTSTRING, 0);
		}
		if (LOG.isInfoEnabled()) {
			LOG.info("ZKConnectString: " + zkConnectString);
		}

		if (zkConnectString == null) {
			String errorMsg = "Unable to obtain the ZooKeeper connection string from the CLDB. " +
					"Make sure that the CLDB is running and accessible.";
			// A cldb request gets an extra hint, since asking the CLDB for the connect string
			// cannot work while the CLDB itself is down.
			if(isParamPresent(ServicesEnum.cldb.name())){
				errorMsg = errorMsg + "\n If you are trying to start CLDB please specify valid Zookeeper connection string using " + ZK_CONNECTSTRING +" parameter";
			}
			oh.addError(new OutputError(10006, errorMsg));
			return co;
		}
		boolean isFabricOperation = false;
		// This early check rejects a bad warden or fabric request before any node lookup. Both
		// names accept only the restart action, compared case-insensitively.
		if (isParamPresent(SERVICE_NAME_PARAM)) {
			String serviceName = getParamTextValue(SERVICE_NAME_PARAM, 0);
			// A fabric request needs no node selection, so this flag relaxes the nodes/filter and
			// empty-match checks below.
			if ("fabric".equals(serviceName)) {
				isFabricOperation = true;
			}
			if ("fabric".equals(serviceName) || "warden".equals(serviceName)) {
				if(!isParamPresent(SERVICE_ACTION_PARAM)) {
					LOG.error("action parameter has to be present when name is present");
					oh.addError(new OutputError(10001, "action parameter has to be present when name is present"));
					return co;
				}
				ServiceManagingOperation action = (ServiceManagingOperation) getParamObjectValue(SERVICE_ACTION_PARAM, 0);
				String actionName = action.name();
				if (!"restart".equalsIgnoreCase(actionName)) {
					LOG.error("Invalid action for " + serviceName +
									". Current implementation supports restart action for service " + serviceName);
					oh.addError(new OutputError(22, "Invalid action for " + serviceName +
							". Current implementation supports only restart action for service " + serviceName));
					return co;
				}
			}
		}

		// The cluster's registered node identifiers, used later as the reference set when matching
		// the user's input.
		List<String> nodes = NodesCommonUtils.findNodeIps(zkConnectString, clusterName);
		nodeHostNames = new ArrayList<String>();

		if (isParamPresent(NODES_PARAM)) {
			// Each value may also hold commas, so nodes given as "a,b c" become the three names a,
			// b and c.
			List<String> nodeList = input.getParameterByName(NODES_PARAM).getParamValues();
			for (String node : nodeList) {
				if (node.contains(",")) {
					nodeHostNames.addAll(Arrays.asList(node.split(",")));
				} else {
					nodeHostNames.add(node);
				}
			}
		} else if (isParamPresent(FILTER_PARAM)) {
			String filter = getParamTextValue(FILTER_PARAM, 0);
			try {
				// The filter is resolved against ZooKeeper. A lookup failure ends the command with
				// error 10003.
				nodeHostNames = NodesCommonUtils.findFilteredNodeIps(filter, zkConnectString);
			} catch (CLIProcessingException e) {
				oh.addError(new OutputError(10003,
						"Error while trying to get nodes list. Can not do an action on service"));
				return co;
			}
		} else if (!isFabricOperation)  {
			oh.addError(new OutputError(10001, "Invalid parameters provided: " +
					"neither \"filter\", nor \"nodes\" was specified"));
			return co;
		}

		// A filter can also come back null or empty; for fabric this is allowed and the node list
		// stays empty.
		if ((nodeHostNames == null || nodeHostNames.isEmpty()) && !isFabricOperation) {
			oh.addError(new OutputError(10008, "No nodes matched input parameters"));
			return co;
		}

		// Each input name is expanded to its IP and hostname forms, with the raw input appended,
		// so a node can match the cluster list in either form.
		List<String> nodeNames = NodesCommonUtils.convertHostToIpIncludingLocal(nodeHostNames);
		nodeNames.addAll(NodesCommonUtils.convertIpToHost(nodeHostNames));
		nodeNames.addAll(nodeHostNames);

		Set<String> nodeNamesSet = new HashSet<String>(nodeNames);
		if (LOG.isDebugEnabled()) {
			LOG.debug("NodeNamesSet: " + nodeNamesSet);
		}
		nodeNamesSet.removeAll(nodes);
		nodeNames.removeAll(nodeNamesSet);
		Set<String> nodeNamesUnique = new HashSet<String>(nodeNames);

		if (nodeNamesUnique.isEmpty()) {
			StringBuilder outputErrorParams = new StringBuilder(nodeHostNames.toString());
			// A list rendered as 100 characters is cut to its first 60, and "..." makes it 63.
			if (outputErrorParams.length() > MAX_CHARS_COUNT) {
				outputErrorParams.delete(MAX_CHARS_COUNT, outputErrorParams.length());
				outputErrorParams.append("...");
			}
			// For fabric an empty match is expected, so execution falls through to the dispatch
			// below.
			if (!isFabricOperation) {
			oh.addError(new OutputError(10008, "Input for nodes: " +
					outputErrorParams.toString() + " does not match the IP address or hostname of any cluster nodes.  " +
					"Please specify a node in the same format shown in the output of the \"maprcli node list\" command"));
			LOG.error("Input for nodes: " +
					outputErrorParams.toString() + " does not match the IP address or hostname of any cluster nodes.  " +
					"Please specify a node in the same format shown in the output of the \"maprcli node list\" command");
			return co;
			}
		}

		// A partial match is reported as error 10008 but does not stop the command. For example,
		// input [n1, n2] with only n1 matched gives 1 < 2, and only n1 is acted on.
		if (nodeNamesUnique.size() < nodeHostNames.size()) {
			LOG.error("Not all input nodes were identified. Command will be executed only for: " + nodeNamesUnique);
			oh.addError(new OutputError(10008, "Not all input nodes were identified. " +
					"Command will be executed only for: " + nodeNamesUnique +
					". Please specify nodes in the same format shown in the output of the \"maprcli node list\" command"));
		}

		// Warden and fabric skip the per-service znode tree and return as soon as their handler
		// finishes.
		if (isParamPresent(SERVICE_NAME_PARAM)) {
			String serviceName = getParamTextValue(SERVICE_NAME_PARAM, 0);
			if ("warden".equals(serviceName)) {
				handleWardenAction(oh, zkConnectString, nodeNamesUnique);
				return co;
			}
			if ("fabric".equals(serviceName)) {
				handleFabricAction(oh, zkConnectString);
				return co;
			}
		}

		int retries = 0;
		// Every path through the try body returns, so the body completes at most once. A
		// KeeperException or InterruptedException ends the command with error 10006.
		while (retries++ < 3) {
			try {
				ZooKeeper s_zk = NodesCommonUtils.connect(zkConnectString);
				// The map from node name to configured services is read once and looked up with
				// each matched name, so its keys must use the same form as nodeNamesUnique.
				Map<String, List<String>> confServices = NodesCommonUtils.findServicesConfiguredHierarchy(zkConnectString);

				for (String node : nodeNamesUnique) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Node: " + node);
					}

					List<String> confServicesPerNode = confServices.get(node);
					// A node without configured services is reported and skipped, while the other
					// nodes still run.
					if (confServicesPerNode == null || confServicesPerNode.isEmpty()) {
						LOG.error("Node: " + node + " does not have any service configured");
						oh.addError(new OutputError(10002, "Node: " + node + " does not have any service configured"));
						continue;
					}

					// ZooKeeper creates one level at a time and needs the parent to exist, so
					// /nodes, /nodes/<node> and /nodes/<node>/services are created in order.
					// NodeExistsException is ignored, which lets repeated runs pass.
					try {
						s_zk.create(NODES_SERVICES_MNGMNT_TOP_PATH, new byte[0],
								ZK_ACLS_DIR, CreateMode.PERSISTENT);
					} catch (KeeperException.NodeExistsException e) {
						//do nothing
					}
					try {
						s_zk.create(NODES_SERVICES_MNGMNT_TOP_PATH + "/" + node, new byte[0],
								ZK_ACLS_DIR, CreateMode.PERSISTENT);
					} catch (KeeperException.NodeExistsException e) {
						//do nothing
					}
					try {
						s_zk.create(NODES_SERVICES_MNGMNT_TOP_PATH + "/" + node +
								NODES_SERVICES_MNGMNT_SERVICE_PATH, new byte[0], ZK_ACLS_DIR, CreateMode.PERSISTENT);
					} catch (KeeperException.NodeExistsException e) {
						//do nothing
					}

					// Each service given as its own parameter, such as nfs=<operation>, is checked
					// and written separately. A bad operation or an unconfigured service skips
					// only that service.
					for (ServicesEnum service : ServicesEnum.values()) {
						if (isParamPresent(service.name())) {
							String serviceOperation = getParamTextValue(service.name(), 0);
							try {
								// only validates the operation name
								ServiceManagingOperation.valueOf(serviceOperation);
							} catch (IllegalArgumentException e) {
								LOG.error("Service operation type for service: " + service.name() + " is not valid: " + serviceOperation);
								oh.addError(
										new OutputError(10007,
												"Service operation type for service: " + service.name() + " is not valid: " + serviceOperation)
												.setField(service.name())
												.setFieldValue(serviceOperation)
								);
								continue;
							}

							if (!confServicesPerNode.contains(service.name())) {
								LOG.error("Service: " + service.name() + " is not configured on node: " + node);
								oh.addError(new OutputError(10002,
										"Service: " + service.name() + " is not configured on node: " + node));
								continue;
							}
							helperAction(s_zk, node, service.name(), serviceOperation, oh);
						}
					}

					// The name/action pair is checked again for each node. A missing or wrong
					// action returns at once, so later nodes are left unprocessed.
					if (isParamPresent(SERVICE_NAME_PARAM)) {
						String serviceName = getParamTextValue(SERVICE_NAME_PARAM, 0);
						if(!isParamPresent(SERVICE_ACTION_PARAM)) {
							LOG.error("action parameter has to be present when name is present");
							oh.addError(new OutputError(10001, "action parameter has to be present when name is present"));
							return co;
						}
						if(!(getParamObjectValue(SERVICE_ACTION_PARAM, 0) instanceof ServiceManagingOperation)) {
							LOG.error("action on the service is not of correct Enum type. " +
									"You can use only one of following: " + Arrays.asList(ServiceManagingOperation.values()));
							oh.addError(new OutputError(22, "action on the service is " +
									"not of correct Enum type. You can use only one of following: " + Arrays.asList(ServiceManagingOperation.values())));
							return co;
						}
						ServiceManagingOperation action = (ServiceManagingOperation) getParamObjectValue(SERVICE_ACTION_PARAM, 0);

						if (!confServicesPerNode.contains(serviceName)) {
							LOG.error("Service: " + serviceName + " is not configured on node: " + node);
							oh.addError(new OutputError(10002,
									"Service: " + serviceName + " is not configured on node: " + node));
							continue;
						}
						helperAction(s_zk, node, serviceName, action.name(), oh);

					}

					// The hidden multi parameter takes a JSON array such as
					// [{"name":"nfs","action":X}], where X must equal a ServiceManagingOperation
					// constant name exactly, case included.
					if (isParamPresent(SERVICE_MULTI_PARAM)) {
						String multiParam = getParamTextValue(SERVICE_MULTI_PARAM, 0);
						JSONTokener token = new JSONTokener(multiParam);
						String serviceName;
						try {
							JSONArray jarray = new JSONArray(token);
							for (int i = 0; i < jarray.length(); i++) {
								JSONObject obj = jarray.getJSONObject(i);
								// getString throws JSONException when name or action is missing or
								// not a string. The catch below then drops the rest of the array
								// for this node, and earlier entries are already written.
								serviceName = obj.getString("name");

								// A missing action stops the whole command, not just this entry.
								if(!obj.has("action")) {
									LOG.error("action parameter has to be present when name is present");
									oh.addError(new OutputError(10001, "action parameter has to be present when name is present"));
									return co;
								}

								String strAction = obj.getString("action");
								ServiceManagingOperation action = null;
								for (ServiceManagingOperation s : ServiceManagingOperation.values()) {
									if(s.name().equals(strAction)) {
										action = s;
										break;
									}
								}
								if(action == null) {
									LOG.error("action on the service is not of correct Enum type. " +
											"You can use only one of following: " + Arrays.asList(ServiceManagingOperation.values()));
									oh.addError(new OutputError(22, "action on the service is " +
											"not of correct Enum type. You can use only one of following: " + Arrays.asList(ServiceManagingOperation.values())));
									return co;
								}

								// An unconfigured service skips only this array entry.
								if (!confServicesPerNode.contains(serviceName)) {
									LOG.error("Service: " + serviceName + " is not configured on node: " + node);
									oh.addError(new OutputError(10002,
											"Service: " + serviceName + " is not configured on node: " + node));
									continue;
								}
								helperAction(s_zk, node, serviceName, action.name(), oh);
							}
						} catch (JSONException e) {
							LOG.error("Error parsing JSON string: " + multiParam);
							oh.addError(new OutputError(22, "Error parsing JSON string"));
						}
					}
				}

				return co;
			} catch (KeeperException e) {
				LOG.error("KeeperException while trying to create ZK struct for service management", e);
				oh.addError(new OutputError(10006,
						"KeeperException while trying to create ZK struct for service management" + e.getLocalizedMessage()));
				return co;
			} catch (InterruptedException e) {
				LOG.error("InterruptedException while trying to create ZK struct for service management", e);
				oh.addError(new OutputError(10006,
						"InterruptedException while trying to create ZK struct for service management" + e.getLocalizedMessage()));
			return co;
            }
		}
		return co;
	}

	/**
	 * Writes one request for a service on a node. It first ensures
	 * /nodes/<node>/services/<service> exists, then adds a sequential child named "<operation>_"
	 * followed by ZooKeeper's zero-padded counter. The directory levels above must already exist,
	 * which executeRealCommand's three creates ensure. KeeperException and InterruptedException
	 * from either create, other than NodeExists, go to the caller.
	 */
	private void helperAction(ZooKeeper s_zk, String node, String service, String serviceOperation,
		OutputHierarchy oh) throws KeeperException, InterruptedException {
		String createdNode;

		try {
			s_zk.create(NODES_SERVICES_MNGMNT_TOP_PATH + "/" + node +
					NODES_SERVICES_MNGMNT_SERVICE_PATH +
					"/" + service, new byte[0], ZK_ACLS_DIR, CreateMode.PERSISTENT);
		} catch (KeeperException.NodeExistsException e) {
			//do nothing
		}
		try {
			// The payload is the current epoch time in milliseconds as decimal ASCII, so the
			// request carries the time it was written.
			byte[] data = String.valueOf(System.currentTimeMillis()).getBytes();
			// PERSISTENT_SEQUENTIAL gives each request a distinct path, so repeated requests for
			// the same operation pile up instead of colliding. The path actually created is
			// returned and logged.
			createdNode = s_zk.create(NODES_SERVICES_MNGMNT_TOP_PATH + "/" + node +
							NODES_SERVICES_MNGMNT_SERVICE_PATH +
							"/" + service + "/" + serviceOperation + "_", data,
					ZK_ACLS, CreateMode.PERSISTENT_SEQUENTIAL);
			if (LOG.isInfoEnabled()) {
				LOG.info("Created znode: " + createdNode + " to " + serviceOperation + " service " + service);
			}
		} catch (KeeperException.NodeExistsException e) {
			LOG.warn("Please wait. The previous " + serviceOperation + " command for " + service +
					" is executing.");
			oh.addError(new OutputError(10003, "Please wait. " +
					"The previous " + serviceOperation + " command for " + service + " is executing.")
					.setField(service).setFieldValue(serviceOperation));
		}
	}

	/**
	 * Writes a single cluster-wide fabric restart marker. First all earlier children of
	 * /fabric/restart/timestamp are cleared, then a child named with the current epoch
	 * milliseconds is added. A missing parent directory ends the call after logging; exceptions
	 * from the existence check are only logged, and creation is still attempted.
	 */
	private void handleFabricAction(OutputHierarchy oh, String zkConnectString) {

		// A cluster parameter is rejected because the connect string was resolved before this
		// point and fabric works only on it.
		if (isParamPresent("cluster")) {
			LOG.error("handleWardenAction: invalid param cluster");
			oh.addError(new OutputError(22, "invalid param cluster. " +
					"cluster is not supported for fabric service."));
			return;
		}

		ZooKeeper s_zk = NodesCommonUtils.connect(zkConnectString);
		cleanupTimestamps(s_zk);
		String zdir = "/fabric/restart/timestamp";
		try {
			Stat stat = s_zk.exists(zdir, null);
			if (stat == null) {
				LOG.error("handleWardenAction: zdir " + zdir + " not found.");
				return;
			}
		} catch (InterruptedException e) {
			LOG.error("handleFabricAction: caught InterruptedException.", e);
		} catch (KeeperException e) {
			LOG.error("handleFabricAction: caught KeeperException.", e);
		} catch (IllegalArgumentException e) {
			LOG.error("handleFabricAction: caught IllegalArgumentException.", e);
		}

		LOG.info("handleFabricAction: processing zkdir " + zdir);
		String ts = String.valueOf(System.currentTimeMillis());
		String znode = zdir + "/" + ts;
		// createZNode returns "" on any failure, so comparing its result with the requested path
		// tells whether the marker was written.
		String res = createZNode(s_zk, znode, "fabric", "restart", oh);
		if (!res.equalsIgnoreCase(znode)) {
			LOG.error("handleFabricAction: failed to create znode " + znode);
			return;
		}
		LOG.info("handleFabricAction: created znode " + znode);
		// Lists the remaining timestamps in the log; after the cleanup above this is normally just
		// the one written here.
		dumpTimestamps(s_zk);

		LOG.info("handleFabricAction: completed fabric restart");
		return;
	}

	/**
	 * For each matched node it writes /fabric/service/warden/restart/<node>/restart. The per-node
	 * directory must already exist, or that node is logged and skipped. An existing restart child
	 * is reported by createZNode as a pending request, and the loop goes on to the next node.
	 */
	private void handleWardenAction(OutputHierarchy oh, String zkConnectString, Set<String> targetNodes) {

		if (isParamPresent("cluster")) {
			LOG.error("handleWardenAction: invalid param cluster");
			oh.addError(new OutputError(22, "invalid param cluster. " +
					"cluster is not supported for warden service."));
			return;
		}
		ZooKeeper s_zk = NodesCommonUtils.connect(zkConnectString);
		String zpath = "/fabric/service/warden/restart";
		for (String node : targetNodes) {
			// Nodes are addressed by the names in targetNodes, the cluster-matched form from
			// executeRealCommand, so the directory must use that same form.
			String zdir = "/fabric/service/warden/restart/" + node;
			LOG.info("handleWardenAction: processing zdir " + zdir);
			try {
				Stat stat = s_zk.exists(zdir, null);
				if (stat == null) {
					LOG.error("handleWardenAction: zdir " + zdir + " not found.");
					continue;
				}
			} catch (InterruptedException e) {
				LOG.error("handleWardenAction: caught InterruptedException.", e);
			} catch (KeeperException e) {
				LOG.error("handleWardenAction: caught KeeperException.", e);
			} catch (IllegalArgumentException e) {
				LOG.error("handleWardenAction: caught IllegalArgumentException.", e);
			}

			String znode = zdir + "/restart";
			String res = createZNode(s_zk, znode, "warden", "restart", oh);
			if (!res.equalsIgnoreCase(znode)) {
				LOG.error("handleWardenAction: failed to create znode " + znode);
				continue;
			}
			LOG.info("handleWardenAction: created znode " + znode);

		}
		LOG.info("handleWardenAction: completed restart for " + targetNodes.toString());
		return;
	}

	/**
	 * Creates a plain persistent znode with ZK_ACLS and returns the created path, or "" when the
	 * operation is not restart or the create fails. Failures are written into oh rather than
	 * thrown, so callers must check the return value.
	 */
	private String createZNode(ZooKeeper s_zk, String path, String service, String opertion, OutputHierarchy oh) {

		LOG.info("createZNode: creating znode: " + path);
		String res = "";

		// A null or empty operation defaults to restart, which only changes the wording of later
		// messages. Any other value is refused without touching ZooKeeper.
		if ((opertion != null) && (!opertion.isEmpty())) {
			if (!opertion.equalsIgnoreCase("restart")) {
				LOG.error("createZNode: Operation " + opertion + " is not supported.");
				return "";
			}

		} else {
			opertion = "restart";
		}

		try {
			res = s_zk.create(path, new byte[0], ZK_ACLS, CreateMode.PERSISTENT);
		} catch (KeeperException.NodeExistsException e1) {
			LOG.warn("createZNode: Please wait. The previous " + opertion + " command for " + service + " is executing.");
			oh.addError(new OutputError(10003,
					"Please wait. The previous " + opertion + " command for " + service + " is executing.")
					.setField(service).setFieldValue(opertion));
		} catch (KeeperException e) {
			LOG.error("createZNode: KeeperException while creating znode " + path, e);
			oh.addError(new OutputError(10006,
					"KeeperException while creating znode " + path + e.getLocalizedMessage()));
		} catch (InterruptedException e) {
			LOG.error("createZNode: InterruptedException while creating znode " + path, e);
			oh.addError(new OutputError(10006,
					"InterruptedException while creating znode " + path + e.getLocalizedMessage()));
		}
		LOG.info("createZNode: created znode " + res);
		return res;
	}

	/**
	 * Deletes every direct child of /fabric/restart/timestamp, with version -1 to match any
	 * version, so only one fabric restart marker exists after the next create. The first failure
	 * stops the loop and is only logged, which can leave some children in place.
	 */
	private void cleanupTimestamps(ZooKeeper s_zk) {
		String path = "/fabric/restart/timestamp";
		try {
			Stat stat = s_zk.exists(path, null);
			if (stat == null) {
				return;
			}
			List<String> children = s_zk.getChildren(path, null);
			LOG.info("cleanupTimestamps: num-children: " + children.size());
			for (String child : children) {
				String childPath = path + "/" + child;
				LOG.info("cleanupTimestamps: removed child: " + childPath);
				s_zk.delete(childPath, -1);
			}
		} catch (InterruptedException e) {
			LOG.error("cleanupTimestamps: caught InterruptedException.", e);
		} catch (KeeperException e) {
			LOG.error("cleanupTimestamps: caught KeeperException.", e);
		} catch (IllegalArgumentException e) {
			LOG.error("cleanupTimestamps: caught IllegalArgumentException.", e);
		}
	}

	/**
	 * Only logs the current timestamp children for diagnosis. Errors, including a missing path,
	 * are logged and otherwise ignored.
	 */
	private void dumpTimestamps(ZooKeeper s_zk) {
		String path = "/fabric/restart/timestamp";
		try {
			List<String> children = s_zk.getChildren(path, null);
			LOG.info("dumpTimestamps: num-timestamps: " + children.size() + ", timestamps ::>> " + children.toString());
		} catch (InterruptedException e) {
			LOG.error("dumpTimestamps: caught InterruptedException.", e);
		} catch (KeeperException e) {
			LOG.error("dumpTimestamps: caught KeeperException.", e);
		} catch (IllegalArgumentException e) {
			LOG.error("dumpTimestamps: caught IllegalArgumentException.", e);
		}
	}
}
