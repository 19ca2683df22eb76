package com.galvitor.cli;

import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;

/**
 * The "table index" group. The table's usage text names the group and no command of it, so it has
 * none and shows its usage.
 */
public class DbIndexCommands {

  public static final CLICommand indexCommands = new CLICommand("index",
    "index",
    CLIUsageOnlyCommand.class,
    CLICommand.ExecutionTypeEnum.NATIVE,
    new CLICommand[]{})
    .setShortUsage("table index");
}
