package com.galvitor.cli;

import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;

import java.nio.file.Files;
import java.util.stream.Collectors;

import org.junit.Assert;

/** The stand-in, with what the stream tests read: a command's nodes as JSON, a stream's record. */
public abstract class StreamsTestBase extends StandInTestBase {

    /** The output's nodes as JSON, comma separated; fails on an error. */
    protected static String json(CommandOutput out) {
        Assert.assertTrue(out.getOutput().getOutputErrors().toString(), out.getOutput().getOutputErrors().isEmpty());
        return out.getOutput().getOutputNodes().stream().map(OutputNode::toJSONString).collect(Collectors.joining(","));
    }

    /** The record the file system stand-in keeps for the stream (or table) at the path. */
    protected static String record(String path) throws Exception {
        return Files.readString(home.resolve("fs" + path));
    }
}
