package com.galvitor.cli;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Assert;
import org.junit.Test;

/**
 * The start: usage with no command, a word for an unknown one, and a non-zero exit for both.
 */
public class CLIMainTest extends StandInTestBase {

    private static String start(int expectedExit, String... args) {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Assert.assertEquals(expectedExit, CLIMain.run(args, new PrintStream(printed, true)));
        return printed.toString();
    }

    @Test
    public void printsUsageForNoOrUnknownCommand() {
        Assert.assertTrue(start(1).startsWith("Usage: "));
        String unknown = start(1, "nosuch", "cmd");
        Assert.assertTrue(unknown, unknown.startsWith("Unknown command: nosuch cmd\nUsage: "));
    }
}
