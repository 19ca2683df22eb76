/*
 * Lists schedule policies by sending a LIST request to the CLDB SchedulePolicyProc RPC and turning
 * each returned policy into an output node. A static initializer first gathers the sort keys whose
 * enum names start with "Schedule". It builds the sortby parameter's help text from them and fills
 * the lookup map that validates user input. executeRealCommand builds the request, optionally sets
 * a sort key, sends it to the named cluster or through the overload without a cluster, checks the
 * status and renders id, name, inuse, an optional description and every rule. Failures become
 * output errors, except security exceptions, which are rethrown.
 */
package com.galvitor.cli.schedulepolicy.commands;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.ListSortKey;
import com.galvitor.fs.cldb.proto.CLDBProto.Policy;
import com.galvitor.fs.cldb.proto.CLDBProto.PolicyRule;
import com.galvitor.fs.cldb.proto.CLDBProto.SchedulePolicyProcResponse;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SchedulePolicyListCommand extends CLIBaseClass implements CLIInterface {
	private static final String SCHEDULE_LIST_PARAM = "list";
	public static final String CLDB_HOST = "cldbip";
	public static final String CLDB_PORT = "cldbport";
	public static final String OUTPUT_PARAM_NAME = "output";
	public static final String SORTBY_PARAM_NAME = "sortby";
	public static final Log LOG = LogFactory
			.getLog(SchedulePolicyListCommand.class);

	/**
	 * Help text of the form "<a|b>" listing the lowercase names of the supported sort keys, filled
	 * by the static block below.
	 */
	static String supportedSortKeys;
	/**
	 * Maps a lowercase enum name to its ListSortKey, so user input can be matched regardless of
	 * case.
	 */
	static Map<String, ListSortKey> nameToEnumMap = new HashMap<String, ListSortKey>();

	static {
		// Static initializers run in textual order, so this block fills the key text before
		// schedulePolicyListCommand is built; placed below that field, the sortby description
		// would be null.
		StringBuilder sb = new StringBuilder();

		for (ListSortKey key : ListSortKey.values()) {
			// Only keys whose names start with "Schedule" apply here; all others are left out of
			// both the map and the help text.
			if (key.name().startsWith("Schedule")) {
				nameToEnumMap.put(key.name().toLowerCase(), key);
				// The first key is written without a separator, so two matching keys give
				// "<first|second>" rather than "<|first|second>".
				if (sb.length() == 0) {
					sb.append(key.name().toLowerCase());
				} else {
					sb.append("|" + key.name().toLowerCase());
				}

			}
		}
		supportedSortKeys = "<" + sb.toString() + ">";
	}

	/**
	 * Registers the "list" command with three optional text parameters; output defaults to "terse"
	 * and the sortby description is the generated key list.
	 */
	public static final CLICommand schedulePolicyListCommand = new CLICommand(
			SCHEDULE_LIST_PARAM,
			"list available schedules ",
			SchedulePolicyListCommand.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder()
					.put("cluster",
							new TextInputParameter(
									"cluster",
									"cluster name", false, null))
					.put(OUTPUT_PARAM_NAME,
							new TextInputParameter(OUTPUT_PARAM_NAME,
									"output type: verbose or terse", false,
									"terse"))
					.put(SORTBY_PARAM_NAME,
							new TextInputParameter(SORTBY_PARAM_NAME,
									supportedSortKeys, false, null)).build(),
			null);

	public SchedulePolicyListCommand(ProcessedInput input, CLICommand cliCommand) {
		super(input, cliCommand);
	}

	public CommandOutput executeRealCommand() throws CLIProcessingException {
		OutputHierarchy ch = new OutputHierarchy();
		CommandOutput co = new CommandOutput(ch);

		CLDBProto.SchedulePolicyProcRequest.Builder scheduleRequestBuilder = CLDBProto.SchedulePolicyProcRequest
				.newBuilder();

		scheduleRequestBuilder
				.setPolicyOp(CLDBProto.SchedulePolicyProcRequest.SchedulePolicyOP.LIST);

		// The request carries an empty policy
		CLDBProto.Policy.Builder policyBuilder = CLDBProto.Policy.newBuilder();
		scheduleRequestBuilder.setPolicy(policyBuilder.build());

		/*
		 * If sortkey is provided, it has to be from the supported sortkeys.
		 */
		if (isParamPresent(SORTBY_PARAM_NAME)) {
			// Only the first sortby value is used, and lowercasing it makes "ABC" and "abc" select
			// the same key.
			String sortbyStr = getParamTextValue(SORTBY_PARAM_NAME, 0);
			ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());

			// An unknown key stops the command before any RPC is sent and returns only an EINVAL
			// error.
			if (sortKey == null) {
				LOG.error("failed to set sortkey. " + sortbyStr
						+ " is not a valid keyword to sort schedules.");
				ch.addError(new OutputError(Errno.EINVAL, "Invalid sortkey: "
						+ sortbyStr));
				return co;
			}
			scheduleRequestBuilder.setSortKey(sortKey);
		}

		byte[] data = null;
		try {
			// Credentials are attached inside the try, so failures while fetching them are handled
			// by the catches below.
			scheduleRequestBuilder.setCreds(getUserCredentials());

			// With a cluster name the request goes to that cluster; otherwise the overload without
			// a name is used.
			if (isParamPresent("cluster")) {
				data = CLDBRpcCommonUtils
						.getInstance()
						.sendRequest(
								getParamTextValue("cluster",
										0),
								Common.MapRProgramId.CldbProgramId.getNumber(),
								CLDBProg.SchedulePolicyProc.getNumber(),
								scheduleRequestBuilder.build(),
								SchedulePolicyProcResponse.class);
			} else {
				data = CLDBRpcCommonUtils.getInstance().sendRequest(
						Common.MapRProgramId.CldbProgramId.getNumber(),
						CLDBProg.SchedulePolicyProc.getNumber(),
						scheduleRequestBuilder.build(),
						SchedulePolicyProcResponse.class);
			}

			// A null reply is reported as a connection failure under error 10009.
			if (data == null) {
				LOG.error("RPC Request to list Schedule Policies failed. No data returned");
				ch.addError(new OutputError(10009,
						"Couldn't connect to the CLDB service"));
				return co;
			}

			SchedulePolicyProcResponse resp = SchedulePolicyProcResponse
					.parseFrom(data);

			// EPERM gets its own permission message, any other non-zero status a generic one, and
			// in both cases no policies are rendered.
			if (resp.getStatus() == Errno.EPERM) {
				LOG.error("RPC to list Schedule Policies failed");
				ch.addError(new OutputError(Errno.EPERM,
						"Not enough privileges to view the list of schedules."));
				return co;
			} else if (resp.getStatus() != 0) {
				LOG.error("RPC to list Schedule Policies failed");
				ch.addError(new OutputError(10009,
						"Request to list Schedule Policies failed"));
				return co;
			}

			List<Policy> policies = resp.getPoliciesList();
			// Each policy becomes one node with the same layout that
			// SchedulePolicyOutputUtil.addPolicyToOutput builds.
			for (Policy policy : policies) {
				OutputNode mainNode = new OutputNode();
				OutputNode policyNodeId = new OutputNode("id",
						policy.getPolicyId());
				OutputNode policyNodeName = new OutputNode("name",
						policy.getPolicyName());
				// inuse is 1 when the policy lists at least one volume id and 0 otherwise; three
				// volume ids still give 1.
				OutputNode policyNodeInUse = new OutputNode("inuse",
						policy.getVolumeIdCount() > 0 ? 1 : 0);
				mainNode.addChild(policyNodeId);
				mainNode.addChild(policyNodeName);
				mainNode.addChild(policyNodeInUse);

				if (policy.getIsTieringInternalPolicy()) {
					OutputNode policyNodeDesc = new OutputNode(
							"description",
							"Automatic Scheduler for EC and Cold Tier: It uses internal policies to schedule the task");
					mainNode.addChild(policyNodeDesc);
				}
				List<PolicyRule> rules = policy.getPolicyRulesList();
				// An empty "rules" node is added before the per-rule nodes, so the key appears
				// even when a policy has no rules.
				mainNode.addChild(new OutputNode("rules"));
				for (PolicyRule rule : rules) {
					OutputNode policyNodeRules = new OutputNode("rules");
					OutputNode policyNodeFrequency = new OutputNode(
												"frequency",
												rule.getFrequency().name()
										);

					policyNodeRules.addChild(policyNodeFrequency);
					// date, time and minute are emitted only when set in the rule, while frequency
					// and retain always are.
					if (rule.hasDate()) {
						OutputNode policyNodeRuleDate = new OutputNode("date",
								rule.getDate());
						policyNodeRules.addChild(policyNodeRuleDate);
					}
					if (rule.hasTime()) {
						OutputNode policyNodeRuleTime = new OutputNode("time",
								rule.getTime());
						policyNodeRules.addChild(policyNodeRuleTime);
					}
					if (rule.hasMinutes()) {
						OutputNode policyNodeRuleMinute = new OutputNode(
								"minute", rule.getMinutes());
						policyNodeRules.addChild(policyNodeRuleMinute);
					}
					// The unit count is followed directly by the unit enum name with no separator,
					// e.g. count 4 with a unit named U prints "4U".
					OutputNode policyNodeRuleRetain = new OutputNode("retain",
							rule.getRetainTime().getNumberOfUnits() + rule.getRetainTime().getTimeUnitsEnum().name()
							);
					policyNodeRules.addChild(policyNodeRuleRetain);
					mainNode.addChild(policyNodeRules);
				}
				ch.addNode(mainNode);

			}

		} catch (MaprSecurityException e) {
			// This catch must stay before the generic one, which would otherwise swallow security
			// exceptions instead of rethrowing them.
			throw new CLIProcessingException("MaprSecurityException Exception",
					e);
		} catch (Exception e) {
			// Any other exception, including a failure to parse the reply, adds error 10009 and
			// returns the output with whatever nodes were already added.
			LOG.error("RPC Request to list Schedule Policies failed. No data returned");
			ch.addError(new OutputError(10009,
					"Request to to list Schedule Policies. No data returned"));
			return co;
		}
		return co;
	}
}
