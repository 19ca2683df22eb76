package com.galvitor.cli;

import java.nio.file.Files;

/** The stand-in, with what the stream tests read: a stream's record. */
public abstract class StreamsTestBase extends StandInTestBase {

    /** The record the file system stand-in keeps for the stream (or table) at the path. */
    protected static String record(String path) throws Exception {
        return Files.readString(home.resolve("fs" + path));
    }
}
