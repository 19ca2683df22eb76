/*
 * Builds the schedule command group, a usage-only parent run natively whose subcommands are the
 * create, info, list, modify and remove schedule policy commands.
 */
package com.galvitor.cli.schedulepolicy.commands;

import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;

/**
 * The schedule group: the schedule policy commands of this package.
 */
public class SchedulePolicyCommands {

    /**
     * Built once, when the class is first initialized; the short usage string names the five
     * subcommands, so keep it in step when one is added or removed.
     */
    public static final CLICommand scheduleCommands = new CLICommand(
            "schedule",
            "schedule",
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            SchedulePolicyCreateCommand.schedulePolicyCreateCommand,
            SchedulePolicyInfoCommand.schedulePolicyInfoCommand,
            SchedulePolicyListCommand.schedulePolicyListCommand,
            SchedulePolicyModifyCommand.schedulePolicyModifyCommand,
            SchedulePolicyRemoveCommand.schedulePolicyRemoveCommand)
            .setShortUsage("schedule [create|info|list|modify|remove]");
}
