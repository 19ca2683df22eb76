package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Both tests only print the pretty JSON. They fail only if building or serialising the output
 * throws, so the shape must be checked by eye.
 */
public class OutputHierarchyTest {

	@Test
	public void testToJSONString() {
		CommandOutput output = new CommandOutput();
		// Two unnamed nodes, each holding "label" and "id" children, are added to the same
		// hierarchy.
		CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
		output.setOutput(out);
		CommandOutput.OutputHierarchy.OutputNode labelNode;
		labelNode = new CommandOutput.OutputHierarchy.OutputNode();
		labelNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("label", "anywhere"));
		labelNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("id", 1));
		out.addNode(labelNode);

		labelNode = new CommandOutput.OutputHierarchy.OutputNode();
		labelNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("label", "ssd"));
		labelNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("id", 2));
		out.addNode(labelNode);

		String prettyJsonString = CommandOutput.toPrettyStringStatic(output.toJSONString());
		System.out.println(prettyJsonString);
	}

	@Test
	public void singleElementListTest() {
		CommandOutput output = new CommandOutput();
		CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
		output.setOutput(out);
		List<String> labels = new ArrayList<>();
		labels.add("hdd");
		CommandOutput.OutputHierarchy.OutputNode labelsNode = new CommandOutput.OutputHierarchy.OutputNode();
		for (String label : labels) {
			CommandOutput.OutputHierarchy.OutputNode child = new CommandOutput.OutputHierarchy.OutputNode("labels", label);
			// The list has exactly one element, so this single-child flag is the case being
			// exercised.
			child.setTreatSingleChildAsPeer(true);
			labelsNode.addChild(child);
		}
		out.addNode(labelsNode);
		String prettyJsonString = CommandOutput.toPrettyStringStatic(output.toJSONString());
		System.out.println(prettyJsonString);
	}

}
