package com.galvitor.cli;

import com.galvitor.cliframework.base.CLICommandFactory;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class TableReplicaTest extends StandInTestBase
{
    private static final Logger LOG = Logger.getLogger(TableReplicaTest.class);
    static
    {
        // Some command classes read the cluster's name as they load, so the stand-in and its
        // configuration come before the commands register; the base's start is shadowed below.
        try
        {
            StandInTestBase.startStandIn();
        }
        catch (Exception e)
        {
            throw new ExceptionInInitializerError(e);
        }
        MapRCLIRegistry.getInstance().register();
    }

    /** Shadows StandInTestBase's start, as the stand-in was started once above. */
    public static void startStandIn()
    {
    }
    /**
     * Parses the arguments, looks up the matching CLI, and checks its input before executing it. A
     * missing command or invalid input fails the test with the usage text, and anything
     * executeCommand throws reaches the caller.
     */
    public static CommandOutput runCommand(String [] args) throws Exception
    {
        ProcessedInput input = new ProcessedInput(args);

        CLIInterface commandIFace = CLICommandFactory.getInstance().getCLI(input);
        if (commandIFace == null)
        {
            LOG.error("Could not find Interface for a command: " + input.getCommandName());
            // Assert.fail throws, so a null commandIFace is never dereferenced below.
            Assert.fail (input.getCommandName() + " " +  CLICommandFactory.getInstance().getUsage(false));
        }

        if ( commandIFace.validateInput() == false )
        {
            Assert.fail("Invalid input " + commandIFace.getCLICommand().getUsageFromParametersOfCommandsTree());
        }

        CommandOutput output = commandIFace.executeCommand();
        return output;
    }

    @BeforeClass
    public static void setUpBeforeClass() throws Exception
    {
        String [] args = {"table", "create", "-path", SRCTABLE};
        runCommand(args);
    }

    @AfterClass
    public static void setUpAfterClass() throws Exception
    {
        String [] args = {"table", "delete", "-path", SRCTABLE};
        runCommand(args);
    }


    /**
     * Both names are compile-time constants, so setUpBeforeClass can use them even though they are
     * declared further down.
     */
    private final static String SRCTABLE="/SRCTABLE";
    private final static String DESTTABLE = "/DESTTABLE";


    public void verifyReplica() throws Exception
    {
        String [] args = {"table", "replica", "list", "-path", SRCTABLE};
        CommandOutput output = runCommand(args);
        String outStr = output.toPrettyString();
        // DOTALL lets .* span line breaks, and matches() must cover the whole output, so the test
        // passes when DESTTABLE appears anywhere in the multi-line text.
        Pattern p = Pattern.compile(".*"+DESTTABLE+".*", Pattern.DOTALL);
        Matcher m = p.matcher(outStr);
        Assert.assertTrue(m.matches());
    }

    @Test
    public void directCopyTest() throws Exception
    {
        String [] args = {"table", "replica", "autosetup", "-path", SRCTABLE, "-replica", DESTTABLE, "-directcopy", "true" };
        runCommand(args);
        verifyReplica();
    }

}
