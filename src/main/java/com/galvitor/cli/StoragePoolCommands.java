/*
 * Implements the "storagepool setlabel" command, which assigns a label to one storage pool through
 * a CLDB RPC. executeRealCommand runs the framework's input validation, then routes setlabel to
 * setStorageLabel. setStorageLabel checks the spid and label values and refuses the cluster's
 * anywhere label name. It then builds the assign request, setting the override flag when -force is
 * given, and turns the reply into output errors. Other command names get a plain text failure
 * message.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.NoValueInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.Map;

public class StoragePoolCommands extends CLIBaseClass implements CLIInterface {

  final static String CMD_PARAM = "storagepool";
  final static String SET_LABEL_CMD_PARAM = "setlabel";
  final static String SPID_PARAM = "spid";
  final static String LABEL_PARAM = "label";
  final static String FORCE_OPTION_PARAM = "force";

  /**
   * Declared before commands because static fields initialize in textual order; commands would
   * otherwise receive a null array.
   */
  final static CLICommand[] subCommands = new CLICommand[]{
          getSetLabelCommand()
  };

  final static String usageStr = SET_LABEL_CMD_PARAM;
  public static final CLICommand commands =
          new CLICommand(CMD_PARAM, usageStr, CLIUsageOnlyCommand.class,
                  CLICommand.ExecutionTypeEnum.NATIVE, subCommands)
                  .setShortUsage(usageStr);

  public StoragePoolCommands(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }

  private static CLICommand getSetLabelCommand() {
    String setLabelUsage = SET_LABEL_CMD_PARAM + " -label <label_name> -spid <storage_pool_id> [-force]";
    return new CLICommand(SET_LABEL_CMD_PARAM, setLabelUsage, StoragePoolCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, getSetLabelArgs(), null).setShortUsage(setLabelUsage);
  }

  private static Map<String, BaseInputParameter> getSetLabelArgs() {
    return new ImmutableMap.Builder<String, BaseInputParameter>().
            put(SPID_PARAM, new TextInputParameter(SPID_PARAM, "SP whose label needs to be set", true, null)).
            put(LABEL_PARAM, new TextInputParameter(LABEL_PARAM, "Label to be set on the SP", true, null)).
            put(FORCE_OPTION_PARAM, new NoValueInputParameter(FORCE_OPTION_PARAM,
                    "overrides the previous label", false, false)).
            build();
  }

  /**
   * Returns only the subcommand name, not the full usage string built in getSetLabelCommand.
   */
  @Override
  public String getCommandUsage() {
    return SET_LABEL_CMD_PARAM;
  }

  /**
   * Values are checked untrimmed, so a spid made only of spaces passes the empty check and is sent
   * to CLDB. The label is compared with the anywhere label name ignoring case, so any casing of
   * that reserved name is refused before any RPC.
   */
  private CommandOutput setStorageLabel() throws CLIProcessingException {

    int programId = Common.MapRProgramId.CldbProgramId.getNumber();
    int procId = CLDBProto.CLDBProg.StorageLabelAssignProc.getNumber();

    CommandOutput output = new CommandOutput();
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    output.setOutput(out);

    String spId = getParamTextValue(SPID_PARAM, 0);
    if (spId == null || spId.isEmpty()) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
              "Missing " + SPID_PARAM + " argument in the command"));
      return output;
    }

    String label = getParamTextValue(LABEL_PARAM, 0);
    if (label == null || label.isEmpty()) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
              "Missing " + LABEL_PARAM + " argument in the command"));
      return output;
    }

    if (label.equalsIgnoreCase(Common.MapRClusterDefaults.getDefaultInstance().getAnywhereLabelName())) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
              "Label " + label + " is not valid for storage pools"));
      return output;
    }

    CLDBProto.StorageLabelAssignRequest.Builder requestBuilder = CLDBProto.StorageLabelAssignRequest.newBuilder()
            .setSpId(spId).setLabel(label);

    // -force takes no value; its presence alone sets the override flag, and without it the field
    // stays unset in the request.
    if (isParamPresent(FORCE_OPTION_PARAM)) {
      requestBuilder.setOverrideCurrentLabel(true);
    }

    // Unlike the label commands, this uses the sendRequest overload that takes no cluster name or
    // key type.
    byte[] data;
    try {
      data = CLDBRpcCommonUtils.getInstance().sendRequest(
              programId, procId, requestBuilder.build(), CLDBProto.StorageLabelAssignResponse.class);
    } catch (Exception e) {
      throw new CLIProcessingException(e);
    }
    if (data == null) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
              "Got null response from CLDB...check CLDB logs"));
      return output;

    }

    CLDBProto.StorageLabelAssignResponse resp = null;
    try {
      resp = CLDBProto.StorageLabelAssignResponse.parseFrom(data);
    } catch (InvalidProtocolBufferException e) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
              "Unable to parse response from CLDB...check for coding or versioning errors"));
      return output;

    }

    // A non-zero status is reported with the server's own code and message; on success nothing is
    // added, so the returned hierarchy stays empty.
    if (resp.getStatus() != 0) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), resp.getErrorMsg()));
    }

    return output;
  }

  @Override
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    // validate required input parameters
    if (!super.validateInput()) {
      // if there is something wrong with the input parameters, the
      // validateInput would have loaded the error string with the
      // proper message

      CommandOutput output = new CommandOutput();
      output.setOutput(new CommandOutput.OutputHierarchy());
      return output;
    }
    String command = cliCommand.getCommandName();
    if (command.equalsIgnoreCase(SET_LABEL_CMD_PARAM)) {
      return setStorageLabel();
    }
    // Any name other than setlabel yields raw text output instead of a hierarchy carrying an error
    // code.
    return new TextCommandOutput("Unknown storage pool command failed".getBytes());
  }
}
