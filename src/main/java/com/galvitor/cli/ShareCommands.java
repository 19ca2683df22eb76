package com.galvitor.cli;

import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;

/**
 * The share group: the NFS share commands and the share template group. Its commands are all
 * hidden from the usage, and so is the group.
 */
public class ShareCommands {

    public static final CLICommand shareCommands = new CLICommand(
            "share",
            "share",
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            NfsShareCommands.shareCreateCommand,
            NfsShareCommands.nfsShareCommands[0],
            NfsShareCommands.nfsShareCommands[1],
            NfsShareCommands.nfsShareCommands[2],
            NfsShareCommands.nfsShareCommands[3],
            NfsShareCommands.nfsShareCommands[4],
            ShareTemplateCommands.shareTemplateCommands)
            .setUsageInVisible(true)
            .setShortUsage("share [create|remove|modify|list|info|failover|template]");
}
