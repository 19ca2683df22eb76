/*
 * Builds the file top-level command, a usage-only group whose six subcommands are FileTierCommands
 * entries. The short usage string is written out by hand, apart from the array, so any change to
 * the subcommands needs both updated.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;

/**
 * The file group: the file tier commands of FileTierCommands.
 */
public class FileCommands {

    public static final CLICommand fileCommands = new CLICommand(
            "file",
            "file",
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand[] {
                FileTierCommands.offloadCommand,
                FileTierCommands.recallCommand,
                FileTierCommands.tierjobstatusCommand,
                FileTierCommands.tierstatusCommand,
                FileTierCommands.abortCommand,
                FileTierCommands.terminateCommand
            }).setShortUsage("file [offload|recall|tierjobstatus|tierstatus|tierjobterminate]");
}
