/*
 * Defines the installer top-level command as a usage-only group. Its full and short usage both
 * reuse InstallerCommands' usage string, so that text changes in one place.
 */
package com.galvitor.cli;

import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;

/**
 * The installer group: the commands of InstallerCommands' array.
 */
public class InstallerGroupCommands {

    public static final CLICommand installerCommands = new CLICommand(
            "installer",
            InstallerCommands.installerCommandsUsage,
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            InstallerCommands.installerCommands)
            .setShortUsage(InstallerCommands.installerCommandsUsage);
}
