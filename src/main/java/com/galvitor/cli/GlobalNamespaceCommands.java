/*
 * Defines the globalns top-level command as a usage-only group. Its full and short usage both come
 * from GlobalNSCommands' usage string, so that text changes in one place.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;

/**
 * The globalns group: the global namespace commands of GlobalNSCommands.
 */
public class GlobalNamespaceCommands {

    public static final CLICommand globalNsCommands = new CLICommand(
            "globalns",
            GlobalNSCommands.globalNsCommandsUsage,
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            GlobalNSCommands.globalNSCommands)
            .setShortUsage(GlobalNSCommands.globalNsCommandsUsage);
}
