package com.galvitor.cli;

import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;

/**
 * The target group: the search targets that table replicas can feed, now only
 * ElasticsearchCommands' elasticsearch group.
 */
public class TargetCommands {

    public static final CLICommand targetCommands = new CLICommand(
            "target",
            "target [elasticsearch]",
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand[] {ElasticsearchCommands.esTargetCommands})
            .setShortUsage("target [elasticsearch]");
}
