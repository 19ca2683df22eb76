/*
 * Builds small CommandOutput hierarchies and checks the JSON they serialize to. Each test attaches
 * an OutputHierarchy to a CommandOutput, adds unnamed nodes whose named children become fields,
 * and serializes with toJSONString. The JSON is pretty-printed with toPrettyStringStatic, then
 * parsed again with org.json. The assertions then read the top-level "status" and the "data"
 * array, which holds one object per added node.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;
import org.junit.Test;

/**
 * Both tests print the pretty JSON and check its shape.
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

		// The assertions parse the pretty-printed text, so they check the JSON as printed rather
		// than the in-memory nodes.
		String prettyJsonString = CommandOutput.toPrettyStringStatic(output.toJSONString());
		System.out.println(prettyJsonString);
		JSONObject json = new JSONObject(prettyJsonString);
		Assert.assertEquals("OK", json.getString("status"));
		JSONArray data = json.getJSONArray("data");
		// Each addNode call gives one element of "data" in insertion order: index 0 holds
		// "anywhere" and 1, index 1 holds "ssd" and 2.
		Assert.assertEquals(2, data.length());
		Assert.assertEquals("anywhere", data.getJSONObject(0).getString("label"));
		// The id child was built from the int 1, so getInt reads it back as a number.
		Assert.assertEquals(1, data.getJSONObject(0).getInt("id"));
		Assert.assertEquals("ssd", data.getJSONObject(1).getString("label"));
		Assert.assertEquals(2, data.getJSONObject(1).getInt("id"));
	}

	@Test
	public void singleElementListTest() {
		CommandOutput output = new CommandOutput();
		CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
		output.setOutput(out);
		List<String> labels = new ArrayList<>();
		labels.add("hdd");
		CommandOutput.OutputHierarchy.OutputNode labelsNode = new CommandOutput.OutputHierarchy.OutputNode();
		// The loop runs only once, because labels holds the single entry "hdd".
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
		// A lone child marked as a peer still renders as a list.
		JSONArray labelsList = new JSONObject(prettyJsonString).getJSONArray("data")
				.getJSONObject(0).getJSONArray("labels");
		// A length of 1 shows the lone value was kept as an array rather than collapsed into a
		// plain string field.
		Assert.assertEquals(1, labelsList.length());
		Assert.assertEquals("hdd", labelsList.getString(0));
	}

}
