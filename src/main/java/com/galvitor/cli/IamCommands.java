package com.galvitor.cli;

import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;

/**
 * The IAM group that the security group lists. The IAM server's commands (role, task, policy) are
 * top-level groups of their own, as their usage texts say, so this group holds no command and is
 * left out of the usage.
 */
public class IamCommands {

    public static final CLICommand IamCommands = new CLICommand("iam", "iam", CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new CLICommand[0]).setShortUsage("security iam")
            .setUsageInVisible(true);
}
