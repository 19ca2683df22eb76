/*
 * Defines the clustergroup top-level command as a usage-only group. ClusterGroupCommands' usage
 * string serves as both its full and its short usage, so that text is kept in one place.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;

/**
 * The clustergroup group: the commands of ClusterGroupCommands' array.
 */
public class ClusterGroupGroupCommands {

    public static final CLICommand clusterGroupCommands = new CLICommand(
            "clustergroup",
            ClusterGroupCommands.clusterGroupCommandsUsage,
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            ClusterGroupCommands.clusterGroupCommands)
            .setShortUsage(ClusterGroupCommands.clusterGroupCommandsUsage);
}
