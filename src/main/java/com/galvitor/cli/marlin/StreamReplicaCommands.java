/*
 * Defines the stream replica subcommands (add, edit, list, remove, pause, resume and autosetup)
 * and runs them against a stream path. The usage-only replicaCommands groups these definitions.
 * When one is chosen, the framework constructs this class with that definition and calls
 * executeRealCommand. That method validates input, checks that -path is a stream, then dispatches
 * on the command name to a handler that forwards to DbReplicaCommands. The stream-specific parts
 * shown here are entityName and getRecentListManager, which supplies the per-user recent streams
 * list manager to the inherited code.
 */
package com.galvitor.cli.marlin;

import com.google.common.collect.ImmutableMap;
import com.galvitor.cli.DbReplicaCommands;
import com.galvitor.cli.table.RecentTablesListManager;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;

import java.io.IOException;

import org.apache.log4j.Logger;

public class StreamReplicaCommands extends DbReplicaCommands {
  private static final Logger LOG =
      Logger.getLogger(StreamReplicaCommands.class);

  /**
   * Public names for the list parameters; they match the invisible columns, output, start and
   * limit entries registered on listCommand.
   */
  public static final String COLUMNS_PARAM_NAME = "columns";
  public static final String OUTPUT_PARAM_NAME = "output";
  public static final String START_PARAM_NAME = "start";
  public static final String LIMIT_PARAM_NAME = "limit";

  /**
   * Parameter keys shared by the command maps below; a value can only be parsed for a command
   * whose map contains the same key.
   */
  private static final String PATH_PARAM_NAME = "path";
  private static final String REPLICA_PARAM_NAME = "replica";
  private static final String NEWREPLICA_PARAM_NAME = "newreplica";
  private static final String PAUSED_PARAM_NAME = "paused";
  private static final String THROTTLE_PARAM_NAME = "throttle";
  private static final String ENCRYPTION_PARAM_NAME = "networkencryption";
  private static final String SYNCHRONOUS_PARAM_NAME = "synchronous";
  private static final String COMPRESSION_PARAM_NAME = "networkcompression";
  private static final String MULTI_ARG_SEP = ",";
  private static final String COLUMN_SEP = ":";
  private static final String REFRESH_PARAM_NAME = "refreshnow";

  private static final String WAIT_FOR_COMPLETION_PARAM_NAME = "waitforcompletion";
  private static final String MULTI_MASTER_PARAM_NAME = "multimaster";
  private static final String TICKET_PATH_PARAM_NAME = "ticketpath";
  private static final String DIRECT_COPY_PARAM_NAME = "directcopy";
  private static final String USE_EXISTING_REPLICA_PARAM_NAME = "useexistingreplica";

  /**
   * Only path is required; refreshnow defaults to false, and the hidden columns, output, start and
   * limit parameters default to all, verbose, 0 and Integer.MAX_VALUE.
   */
  private static final CLICommand listCommand = new CLICommand("list", "usage: stream replica list -path <streampath>",
      StreamReplicaCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
          .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "stream path", true, null))
          .put(REFRESH_PARAM_NAME, new BooleanInputParameter(REFRESH_PARAM_NAME, REFRESH_PARAM_NAME, false, false))
          .put(COLUMNS_PARAM_NAME,
              new TextInputParameter(COLUMNS_PARAM_NAME, COLUMNS_PARAM_NAME, false, "all").setInvisible(true))
          .put(OUTPUT_PARAM_NAME,
              new TextInputParameter(OUTPUT_PARAM_NAME, "verbose|terse", false, "verbose").setInvisible(true))
          .put(START_PARAM_NAME, new IntegerInputParameter(START_PARAM_NAME, START_PARAM_NAME, false, 0).setInvisible(true))
          .put(LIMIT_PARAM_NAME,
              new IntegerInputParameter(LIMIT_PARAM_NAME, LIMIT_PARAM_NAME, false, Integer.MAX_VALUE).setInvisible(true))
          .build(), null).setShortUsage("stream replica list -path <tablepath>");

  /**
   * path and replica are required; paused, throttle, networkencryption and synchronous default to
   * false, and networkcompression defaults to null, which its description gives as using the
   * stream's own compression setting.
   */
  private static final CLICommand addCommand = new CLICommand("add",
      "usage: stream replica add -path <streamPath> -replica <replicaPath>"
          + " -paused <true|false> -throttle <true|false> -synchronous <true|false> -networkencryption <true|false>" +
      " -networkcompression <off|on|lz4|lzf|zlib> ",
      StreamReplicaCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
          .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "stream path", true, null))
          .put(REPLICA_PARAM_NAME, new TextInputParameter(REPLICA_PARAM_NAME, "remote stream path", true, null))
          .put(PAUSED_PARAM_NAME,
              new BooleanInputParameter(PAUSED_PARAM_NAME, "start replication in paused state", false, false))
          .put(THROTTLE_PARAM_NAME,
              new BooleanInputParameter(THROTTLE_PARAM_NAME, "throttle replication operations under load", false, false))
          .put(ENCRYPTION_PARAM_NAME,
              new BooleanInputParameter(ENCRYPTION_PARAM_NAME, "enable on-wire encryption", false, false))
          .put(SYNCHRONOUS_PARAM_NAME,
              new BooleanInputParameter(SYNCHRONOUS_PARAM_NAME, "replicate to remote stream before acknowledging producers", false, false))
          .put(COMPRESSION_PARAM_NAME,
              new TextInputParameter(COMPRESSION_PARAM_NAME, "on-wire compression type: off|lz4|lzf|zlib default: compression setting on stream", false, null))
          .build(), null).setShortUsage("stream replica add -path <streamPath> -replica <replicaPath>");

  /**
   * Unlike add, autosetup has no paused flag; it adds multimaster and useexistingreplica (both
   * default false), directcopy (default true), and the hidden waitforcompletion (default true) and
   * ticketpath parameters.
   */
  private static final CLICommand autoSetupCommand = new CLICommand("autosetup",
      "usage: stream replica autosetup -path <streamPath> -replica <replicaPath>"
      		+ " -multimaster <true/false>" + "-waitforcompletion <true/false>" +
      		"-throttle <true|false> -synchronous <true|false> -networkencryption <true|false> -networkcompression <off|lz4|lzf|zlib>"
      		+ " -ticketpath <path> -directcopy <true|false>"
      		+ " -useexistingreplica <true|false>",
      StreamReplicaCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
          .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "stream path", true, null))
          .put(REPLICA_PARAM_NAME, new TextInputParameter(REPLICA_PARAM_NAME, "remote stream path", true, null))
          .put(SYNCHRONOUS_PARAM_NAME,
        		  new BooleanInputParameter(SYNCHRONOUS_PARAM_NAME, "replicate to remote stream before acknowledging producers", false, false))
          .put(MULTI_MASTER_PARAM_NAME,
                  new BooleanInputParameter(MULTI_MASTER_PARAM_NAME, "set up bi-directional replication", false, false))
          .put(THROTTLE_PARAM_NAME,
              new BooleanInputParameter(THROTTLE_PARAM_NAME, "throttle replication operations under load", false, false))
          .put(ENCRYPTION_PARAM_NAME,
              new BooleanInputParameter(ENCRYPTION_PARAM_NAME, "enable on-wire encryption", false, false))
          .put(COMPRESSION_PARAM_NAME,
              new TextInputParameter(COMPRESSION_PARAM_NAME, "on-wire compression type: off|lz4|lzf|zlib default: compression setting on stream", false, null))
          .put(WAIT_FOR_COMPLETION_PARAM_NAME, new BooleanInputParameter(WAIT_FOR_COMPLETION_PARAM_NAME, "wait for completion", false, true).setInvisible(true))
          .put(TICKET_PATH_PARAM_NAME, new TextInputParameter(TICKET_PATH_PARAM_NAME, "ticket path", false, null).setInvisible(true))
          .put(DIRECT_COPY_PARAM_NAME, new BooleanInputParameter(DIRECT_COPY_PARAM_NAME, "enable directcopy", false, true))
          .put(USE_EXISTING_REPLICA_PARAM_NAME, new BooleanInputParameter(USE_EXISTING_REPLICA_PARAM_NAME, "use existing replica table if present", false, false))
          .build(), null).setShortUsage("stream replica autosetup -path <streamPath> -replica <replicaPath>");

  /**
   * Edit's boolean options default to null rather than false, so a flag left off the command line
   * stays distinct from one explicitly set to false; newreplica is optional.
   */
  private static final CLICommand editCommand = new CLICommand("edit",
      "usage: stream replica edit -path <streamPath> -replica <replicaPath> -newreplica <newReplicaPath>"
          +  " -paused <true|false> -allowallcfs <true> -throttle <true|false>" +
          " -synchronous <true|false> -networkencryption <true|false>" +
          " -networkcompression <off|lz4|lzf|zlib> ",
      StreamReplicaCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
          .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "stream path", true, null))
          .put(REPLICA_PARAM_NAME, new TextInputParameter(REPLICA_PARAM_NAME, "remote stream path", true, null))
          .put(NEWREPLICA_PARAM_NAME, new TextInputParameter(NEWREPLICA_PARAM_NAME, "renamed stream path", false, null))
          .put(THROTTLE_PARAM_NAME,
              new BooleanInputParameter(THROTTLE_PARAM_NAME, "throttle replication operations under load", false, null))
          .put(ENCRYPTION_PARAM_NAME,
              new BooleanInputParameter(ENCRYPTION_PARAM_NAME, "enable on-wire encryption", false, null))
          .put(SYNCHRONOUS_PARAM_NAME,
              new BooleanInputParameter(SYNCHRONOUS_PARAM_NAME, "replicate to remote stream before acknowledging producers", false, null))
          .put(COMPRESSION_PARAM_NAME,
              new TextInputParameter(COMPRESSION_PARAM_NAME, "on-wire compression type: off|lz4|lzf|zlib", false, null))
          .build(), null).setShortUsage("stream replica edit -path <streamPath> -replica <replicaPath> -newreplica <newReplicaPath>"
              +  "-paused <true|false> -allowallcfs <true> -throttle <true|false> " +
              " -synchronous <true|false> -networkencryption <true|false -networkcompression <off|lz4|lzf|zlib>");


  /**
   * pause, resume and remove take exactly the two required parameters, path and replica, and
   * differ only in name, which executeRealCommand uses to pick the handler.
   */
  private static final CLICommand pauseCommand = new CLICommand("pause",
      "usage: stream replica pause -path <streamPath> -replica <replicaPath>",
      StreamReplicaCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
          .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "stream path", true, null))
          .put(REPLICA_PARAM_NAME, new TextInputParameter(REPLICA_PARAM_NAME, "remote stream path", true, null))
          .build(), null).setShortUsage("stream replica pause -path <streamPath> -replica <replicaPath>");

  private static final CLICommand resumeCommand = new CLICommand("resume",
      "usage: stream replica resume -path <streamPath> -replica <replicaPath>",
      StreamReplicaCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
          .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "stream path", true, null))
          .put(REPLICA_PARAM_NAME, new TextInputParameter(REPLICA_PARAM_NAME, "remote stream path", true, null))
          .build(), null).setShortUsage("stream replica resume -path <streamPath> -replica <replicaPath>");

  private static final CLICommand removeCommand = new CLICommand("remove",
      "usage: stream replica remove -path <streamPath> -replica <replicaPath>",
      StreamReplicaCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
          .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "stream path", true, null))
          .put(REPLICA_PARAM_NAME, new TextInputParameter(REPLICA_PARAM_NAME, "remote stream path", true, null))
          .build(), null).setShortUsage("stream replica remove -path <streamPath> -replica <replicaPath>");

  /**
   * Parent entry that the CLI tree uses to reach the seven child definitions; its handler class is
   * CLIUsageOnlyCommand rather than this class, so the children carry the execution.
   */
  public static final CLICommand replicaCommands =
      new CLICommand("replica", "replica [add|edit|list|remove|pause|resume]", CLIUsageOnlyCommand.class,
          CLICommand.ExecutionTypeEnum.NATIVE, new CLICommand[] {addCommand, editCommand, listCommand, removeCommand, pauseCommand, resumeCommand, autoSetupCommand}).setShortUsage("stream replica [add|edit|list|remove|pause|resume]");

  /**
   * Receives the parsed input and the selected child definition; executeRealCommand later reads
   * the command name from cliCommand to decide what to run.
   */
  public StreamReplicaCommands(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }

  /**
   * Supplies stream as the entity name to the inherited DbReplicaCommands code.
   */
  @Override
  public String entityName() {
    return "stream";
  }

  @Override
  public CommandOutput executeRealCommand() throws CLIProcessingException {

    // out is attached to output before any check, so every early return still carries the errors
    // added to out.
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    CommandOutput output = new CommandOutput();
    output.setOutput(out);

    // Stops when the inherited validation fails, before the stream path is looked up.
    if (!super.validateInput()) {
      return output;
    }
    // Reads the first value of -path; every child command registers -path as required.
    String streamPath = getParamTextValue(PATH_PARAM_NAME, 0);
    try {
      // A non-stream path and a CLIProcessingException from the check both yield code 22; an
      // IOException yields 10003, keeping I/O failures distinct from a bad path.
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

    // Names are compared case-insensitively against each definition's name. pause and resume share
    // one handler, separated by the boolean argument. A name that matches none returns output
    // unchanged.
    String cname = this.cliCommand.getCommandName();
    if (cname.equalsIgnoreCase(addCommand.getCommandName())) {
      addReplica(out);
    } else if (cname.equalsIgnoreCase(editCommand.getCommandName())) {
      editReplica(out);
    } else if (cname.equalsIgnoreCase(listCommand.getCommandName())) {
      listReplica(out);
    } else if (cname.equalsIgnoreCase(removeCommand.getCommandName())) {
      removeReplica(out);
    } else if (cname.equalsIgnoreCase(pauseCommand.getCommandName())) {
      pauseOrResumeReplica(out, true);
    } else if (cname.equalsIgnoreCase(resumeCommand.getCommandName())) {
      pauseOrResumeReplica(out, false);
    } else if (cname.equalsIgnoreCase(autoSetupCommand.getCommandName())) {
      autoSetup(out);
    }
    return output;
  }

  @Override
  protected void autoSetup(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    super.autoSetup(out);
  }

  @Override
  protected void addReplica(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    super.addReplica(out);
  }

  @Override
  protected void listReplica(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    super.listReplica(out);
  }

  @Override
  protected void editReplica(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    super.editReplica(out);
  }

  @Override
  protected void removeReplica(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    super.removeReplica(out);
  }

  @Override
  protected void pauseOrResumeReplica(CommandOutput.OutputHierarchy out, boolean pause) throws CLIProcessingException {
    super.pauseOrResumeReplica(out, pause);
  }

  @Override
  protected RecentTablesListManager getRecentListManager(String user) {
    return RecentStreamsListManagers.getRecentStreamsListManagerForUser(user);
  }
}
