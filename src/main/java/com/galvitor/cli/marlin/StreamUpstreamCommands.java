/*
 * Defines the stream upstream subcommands add, list and remove, and runs them against a stream
 * path. The usage-only upstreamCommands groups these definitions. When one is chosen, the
 * framework constructs this class with it and calls executeRealCommand. That method validates
 * input, checks that -path is a stream, then dispatches by command name to a handler that forwards
 * to DbUpstreamCommands. getRecentListManager supplies the per-user recent streams list manager to
 * the inherited code.
 */
package com.galvitor.cli.marlin;

import com.google.common.collect.ImmutableMap;
import com.galvitor.cli.DbUpstreamCommands;
import com.galvitor.cli.table.RecentTablesListManager;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;

import java.io.IOException;

import org.apache.log4j.Logger;

public class StreamUpstreamCommands extends DbUpstreamCommands {
  private static final Logger LOG =
      Logger.getLogger(StreamUpstreamCommands.class);

  /**
   * Public names for the list parameters, matching the hidden columns, output, start and limit
   * entries registered on listCommand.
   */
  public static final String COLUMNS_PARAM_NAME = "columns";
  public static final String OUTPUT_PARAM_NAME = "output";
  public static final String START_PARAM_NAME = "start";
  public static final String LIMIT_PARAM_NAME = "limit";

  private static final String PATH_PARAM_NAME = "path";
  private static final String UPSTREAM_PARAM_NAME = "upstream";
  private static final String PAUSED_PARAM_NAME = "paused";

  /**
   * Only path is required; the hidden columns, output, start and limit parameters default to all,
   * verbose, 0 and Integer.MAX_VALUE.
   */
  private static final CLICommand listCommand = new CLICommand("list", "usage: stream upstream list -path <streamPath>",
      StreamUpstreamCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
          .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "stream path", true, null))
          .put(COLUMNS_PARAM_NAME,
              new TextInputParameter(COLUMNS_PARAM_NAME, COLUMNS_PARAM_NAME, false, "all").setInvisible(true))
          .put(OUTPUT_PARAM_NAME,
              new TextInputParameter(OUTPUT_PARAM_NAME, "verbose|terse", false, "verbose").setInvisible(true))
          .put(START_PARAM_NAME, new IntegerInputParameter(START_PARAM_NAME, START_PARAM_NAME, false, 0).setInvisible(true))
          .put(LIMIT_PARAM_NAME,
              new IntegerInputParameter(LIMIT_PARAM_NAME, LIMIT_PARAM_NAME, false, Integer.MAX_VALUE).setInvisible(true))
          .build(), null).setShortUsage("stream upstream list -path <streamPath>");

  /**
   * add and remove both require path and upstream and differ only in the name executeRealCommand
   * dispatches on.
   */
  private static final CLICommand addCommand = new CLICommand("add", "usage: stream upstream add -path <streamPath> -upstream <upstreamPath>",
      StreamUpstreamCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
          .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "stream path", true, null))
          .put(UPSTREAM_PARAM_NAME, new TextInputParameter(UPSTREAM_PARAM_NAME, "upstream stream path", true, null))
          .build(), null).setShortUsage("stream upstream add -path <streamPath> -upstream <upstreamPath>");

  private static final CLICommand removeCommand = new CLICommand("remove", "usage: stream upstream remove -path <streamPath> -upstream <upstreamPath>",
      StreamUpstreamCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
          .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "stream path", true, null))
          .put(UPSTREAM_PARAM_NAME, new TextInputParameter(UPSTREAM_PARAM_NAME, "upstream stream path", true, null))
          .build(), null).setShortUsage("stream upstream remove -path <streamPath> -upstream <upstreamPath>");

  /**
   * Parent entry that groups the three children for the CLI tree; its handler class is
   * CLIUsageOnlyCommand, so the children carry the execution.
   */
  public static final CLICommand upstreamCommands =
      new CLICommand("upstream", "upstream [add|list|remove]", CLIUsageOnlyCommand.class,
          CLICommand.ExecutionTypeEnum.NATIVE, new CLICommand[] {addCommand, listCommand, removeCommand}).setShortUsage("stream upstream [add|list|remove]");

  public StreamUpstreamCommands(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }

  @Override
  public String entityName() {
    return "stream";
  }

  @Override
  public CommandOutput executeRealCommand() throws CLIProcessingException {

    // out is attached before validation, so each early return still delivers the errors added to
    // it.
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    CommandOutput output = new CommandOutput();
    output.setOutput(out);

    if (!super.validateInput()) {
      return output;
    }
    // All three child commands register -path as required; its first value is checked before any
    // handler runs.
    String streamPath = getParamTextValue(PATH_PARAM_NAME, 0);
    try {
      // A non-stream path and a CLIProcessingException both give code 22, while an IOException
      // gives 10003.
      if (!StreamsCommands.isStream(streamPath)) {
        out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Path " + streamPath + " is not a valid stream"));
        return output;
      }
    } catch (CLIProcessingException e) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
      return output;
    } catch (IOException e) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
      return output;
    }

    // Case-insensitive match against each child's name; an unmatched name returns output with
    // nothing added.
    String cname = this.cliCommand.getCommandName();
    if (cname.equalsIgnoreCase(addCommand.getCommandName())) {
      addUpstream(out);
    } else if (cname.equalsIgnoreCase(listCommand.getCommandName())) {
      listUpstream(out);
    } else if (cname.equalsIgnoreCase(removeCommand.getCommandName())) {
      removeUpstream(out);
    }
    return output;
  }

  @Override
  protected void addUpstream(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    super.addUpstream(out);
  }

  @Override
  protected void listUpstream(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    super.listUpstream(out);
  }

  @Override
  protected void removeUpstream(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    super.removeUpstream(out);
  }

  @Override
  protected RecentTablesListManager getRecentListManager(String user) {
    return RecentStreamsListManagers.getRecentStreamsListManagerForUser(user);
  }
}
