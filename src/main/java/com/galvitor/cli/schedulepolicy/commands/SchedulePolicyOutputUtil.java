/*
 * Renders a single schedule policy into an output hierarchy. extractAndAddPolicyToOutput checks
 * that a reply carries exactly one policy with an id and then passes it to addPolicyToOutput. That
 * method adds one node holding id, name, inuse, an optional description and one "rules" child per
 * rule. Each failed check adds error 10009 and returns false, so the boolean tells whether a node
 * was added.
 */
package com.galvitor.cli.schedulepolicy.commands;

import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.Policy;
import com.galvitor.fs.cldb.proto.CLDBProto.PolicyRule;

import java.util.List;

import org.apache.commons.logging.Log;

public class SchedulePolicyOutputUtil {

	/**
	 * Messages are written to the log passed in by the caller.
	 */
	public static boolean extractAndAddPolicyToOutput(
			CLDBProto.SchedulePolicyProcResponse resp,
			OutputHierarchy ch, Log LOG) {
		Policy policy;
		List<Policy> policies = resp.getPoliciesList();
		// A null or empty list and a list of more than one policy are all rejected; two returned
		// policies fail even when both have ids.
		if (policies != null && !policies.isEmpty()) {
			if (policies.size() != 1) {
				LOG.error("RPC Request to get info of a Schedule failed. More than one schedule returned");
				ch.addError(new OutputError(10009,
						"to get info of a Schedule failed. More than one schedule returned."
						));
				return false;
			}
			policy = policies.get(0);
			LOG.debug("obtained policy details: " + policy.toString());
			// A single policy without an id is treated the same as no data.
			if (!policy.hasPolicyId()) {
				LOG.error("RPC Request to get info of a Schedule failed. No data returned");
				ch.addError(new OutputError(10009,
						"to get info of a Schedule failed. No data returned."));
				return false;
			}
		} else {
			LOG.error("RPC Request to get info of a Schedule failed. No data returned");
			ch.addError(new OutputError(10009,
					"to get info of a Schedule failed. No data returned."));
			return false;
		}
		// Reached only when exactly one policy carrying an id was found.
		addPolicyToOutput(policy, ch);
		return true;
	}

	public static void addPolicyToOutput(Policy policy, OutputHierarchy ch) {
		OutputNode mainNode = new OutputNode();
		OutputNode policyNodeId = new OutputNode("id", policy.getPolicyId());
		OutputNode policyNodeName = new OutputNode("name",
				policy.getPolicyName());
		// inuse is 1 when the policy lists at least one volume id, otherwise 0.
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
		// An empty "rules" node is added first, so the key appears even when the policy has no
		// rules.
		mainNode.addChild(new OutputNode("rules"));
		List<PolicyRule> rules = policy.getPolicyRulesList();
		for (PolicyRule rule : rules) {
			OutputNode policyNodeRules = new OutputNode("rules");
			OutputNode policyNodeFrequency = new OutputNode("frequency",
					rule.getFrequency().name());
			policyNodeRules.addChild(policyNodeFrequency);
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
				OutputNode policyNodeRuleMinute = new OutputNode("minute",
						rule.getMinutes());
				policyNodeRules.addChild(policyNodeRuleMinute);
			}
			// The unit count is followed directly by the unit enum name with no separator, e.g.
			// count 4 with a unit named U gives "4U".
			OutputNode policyNodeRuleRetain = new OutputNode(
					"retain",
					rule.getRetainTime().getNumberOfUnits()
							+ rule.getRetainTime().getTimeUnitsEnum().name());
			policyNodeRules.addChild(policyNodeRuleRetain);
			mainNode.addChild(policyNodeRules);

		}
		ch.addNode(mainNode);
	}
}
