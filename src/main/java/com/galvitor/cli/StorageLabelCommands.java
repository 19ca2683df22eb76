/*
 * Implements the "label" command family (add, modify, list), which registers, changes and lists
 * storage labels through CLDB RPCs. executeRealCommand first validates the label name that add and
 * modify share. Add then fills a registration request with the new label, and list fills it with
 * the fetch flag; both go to processCommand. Modify instead goes to handleModifyCommand, which
 * builds a separate modify request for processModifyCommand. Both senders turn send failures into
 * CLIProcessingException, and turn null, unparsable or non-zero-status replies into output errors;
 * only replies that carry labels add nodes, through addLabelsInfo. The hidden servermode parameter
 * switches the RPC from the server key to the CLDB key.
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
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.StorageLabelModifyRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.StorageLabelModifyResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.StorageLabelRegistrationRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.StorageLabelRegistrationResponse;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.LabelInfo;
import com.galvitor.fs.proto.Common.MapRClusterDefaults;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Security;

import java.util.Arrays;
import java.util.List;

/**
 * Each instance serves one invocation: it is constructed with the parsed input and the chosen
 * subcommand, and that subcommand's name picks the branch in executeRealCommand.
 */
public class StorageLabelCommands extends CLIBaseClass implements CLIInterface {

  public StorageLabelCommands(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }

  private static final String ADD_PARAM = "add";
  private static final String MODIFY_PARAM = "modify";
  private static final String LIST_PARAM = "list";

  /**
   * Hidden from usage by setInvisible. When its value equals "true" in any letter case, requests
   * are sent with the CLDB key type instead of the server key type.
   */
  private static final String SERVER_MODE_PARAM = "servermode"; // hidden param

  private static final String LABEL_NAME_PARAM = "label";
  private static final String NUM_DISKS_PER_INSTANCE_PARAM = "numdisksperinstance";
  private static final String MAX_ACTIVE_IO_PER_DISK_PARAM = "maxactiveioperdisk";
  private static final String IS_SSD_PARAM = "isssd";
  private static final String IS_TRIM_ENABLED_PARAM = "istrimenabled";

  /**
   * Parameters accepted by add; only the label is required. Guava's ImmutableMap.Builder.build()
   * throws on a duplicate key, so each key here must stay distinct or class loading fails.
   */
  private static ImmutableMap.Builder<String, BaseInputParameter> addParams =
          new ImmutableMap.Builder<String, BaseInputParameter>().
                  put(LABEL_NAME_PARAM, new TextInputParameter(LABEL_NAME_PARAM, "label to be registered",
                          true, null)).
                  put(NUM_DISKS_PER_INSTANCE_PARAM,
                          new IntegerInputParameter(NUM_DISKS_PER_INSTANCE_PARAM, "num disks per mfs instance ",
                                  false, null)).
                  put(MAX_ACTIVE_IO_PER_DISK_PARAM,
                          new IntegerInputParameter(MAX_ACTIVE_IO_PER_DISK_PARAM, "max active io per disk ", false,
                                  null)).
                  put(IS_SSD_PARAM,
                          new BooleanInputParameter(IS_SSD_PARAM, "is solid state drive", false, null)).
                  put(IS_TRIM_ENABLED_PARAM,
                          new BooleanInputParameter(IS_TRIM_ENABLED_PARAM, "is trim enabled", false, null)).
                  put(SERVER_MODE_PARAM,
                          new TextInputParameter(SERVER_MODE_PARAM, "", false, null).setInvisible(true));

  /**
   * Same parameter set as add with a different label description; handleModifyCommand additionally
   * demands at least one of the four optional settings.
   */
  private static ImmutableMap.Builder<String, BaseInputParameter> modifyParams =
          new ImmutableMap.Builder<String, BaseInputParameter>().
                  put(LABEL_NAME_PARAM, new TextInputParameter(LABEL_NAME_PARAM, "label to be modified",
                          true, null)).
                  put(NUM_DISKS_PER_INSTANCE_PARAM,
                          new IntegerInputParameter(NUM_DISKS_PER_INSTANCE_PARAM, "num disks per mfs instance ",
                                  false, null)).
                  put(MAX_ACTIVE_IO_PER_DISK_PARAM,
                          new IntegerInputParameter(MAX_ACTIVE_IO_PER_DISK_PARAM, "max active io per disk ", false,
                                  null)).
                  put(IS_SSD_PARAM,
                          new BooleanInputParameter(IS_SSD_PARAM, "is solid state drive", false, null)).
                  put(IS_TRIM_ENABLED_PARAM,
                          new BooleanInputParameter(IS_TRIM_ENABLED_PARAM, "is trim enabled", false, null)).
                  put(SERVER_MODE_PARAM,
                          new TextInputParameter(SERVER_MODE_PARAM, "", false, null).setInvisible(true));

  private static ImmutableMap.Builder<String, BaseInputParameter> listParams =
          new ImmutableMap.Builder<String, BaseInputParameter>().
                  put(SERVER_MODE_PARAM,
                          new TextInputParameter(SERVER_MODE_PARAM, "", false, null).setInvisible(true));

  private final static CLICommand addCommand =
          new CLICommand(ADD_PARAM, "-label [label_name]", StorageLabelCommands.class,
                  CLICommand.ExecutionTypeEnum.NATIVE, addParams.build(), null)
                  .setShortUsage("-label [label_name]");

  private final static CLICommand modifyCommand =
          new CLICommand(MODIFY_PARAM, "-label [label_name]", StorageLabelCommands.class,
                  CLICommand.ExecutionTypeEnum.NATIVE, modifyParams.build(), null)
                  .setShortUsage("-label [label_name] -numDisksPerInstnace [num_disks]");

  private final static CLICommand listCommand =
          new CLICommand(LIST_PARAM, "", StorageLabelCommands.class,
                  CLICommand.ExecutionTypeEnum.NATIVE, listParams.build(), null)
                  .setShortUsage("");


  /**
   * Declared after the three subcommand fields because static initializers run in textual order;
   * placing it above them would fill the array with nulls.
   */
  private static CLICommand[] subCommands = new CLICommand[]{
          addCommand,
          modifyCommand,
          listCommand
  };
  /**
   * Top-level "label" entry that groups the add, modify and list subcommands, each of which is
   * executed by this class.
   */
  public static final CLICommand commands =
          new CLICommand("label", "[add | modify | list]", CLIUsageOnlyCommand.class,
                  CLICommand.ExecutionTypeEnum.NATIVE, subCommands)
                  .setShortUsage("[add | modify | list]");

  /**
   * The fresh hierarchy is attached to output before validation, so every early return below hands
   * back that same output with any errors added to out.
   */
  @Override
  public CommandOutput executeRealCommand() throws CLIProcessingException {

    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    output.setOutput(out);

    if (!super.validateInput()) {
      return output;
    }

    StorageLabelRegistrationRequest.Builder reqBuilder = StorageLabelRegistrationRequest.newBuilder();

    String command = cliCommand.getCommandName();
    // Stays false unless servermode is "true"; add/modify and list each check it in their own
    // branch, so the flag is honoured for all three subcommands.
    boolean useCldbKey = false;
    // add and modify both require the label parameter
    if (command.equalsIgnoreCase(ADD_PARAM) || command.equalsIgnoreCase(MODIFY_PARAM)) {
      String labelName = getParamTextValue(LABEL_NAME_PARAM, 0);
      if (labelName == null) {
        out.addError(new OutputError(22, "Missing value for label argument"));
        return output;
      }

      // Trimming happens before every later check, so " ssd1 " is validated and sent as "ssd1",
      // and its length counts as 4.
      labelName = labelName.trim();

      if (labelName.isEmpty()) {
        out.addError(new OutputError(22, "Empty string for label argument after trimming white spaces"));
        return output;
      }

      // first character needs to be an alphabet or digit
      if (isLetterOrDigit(labelName.charAt(0)) == false) {
        out.addError(new OutputError(22, "Label name should start with an english letter or digit"));
        return output;
      }

      // The limit comes from the protobuf default instance, so no cluster call is needed, and it
      // is compared against the trimmed length.
      MapRClusterDefaults defaults = Common.MapRClusterDefaults.getDefaultInstance();
      int maxLabelLen = defaults.getMaxLabelLength();
      if (labelName.length() > maxLabelLen) {
        out.addError(new OutputError(22,
                "Label length " + labelName.length() + " exceeded the maximum allowed length of " + maxLabelLen));
        return output;
      }

      // The presence check comes first so the text value is read only when the flag was given; any
      // value other than "true" keeps the server key.
      if (isParamPresent(SERVER_MODE_PARAM) &&
              getParamTextValue(SERVER_MODE_PARAM, 0).equalsIgnoreCase("true")) {
        // use the CLDB key instead of the server key
        useCldbKey = true;
      }


      // For add, an optional setting is copied only when it is given and passes a filter. A disk
      // count of 0 and a max active IO of 10 or less are left unset: -maxactiveioperdisk 8 sends
      // no value, while 16 is sent.
      if (command.equalsIgnoreCase(ADD_PARAM)) {
        if (isParamPresent(NUM_DISKS_PER_INSTANCE_PARAM)) {
          int numDisksPerInstance = getParamIntValue(NUM_DISKS_PER_INSTANCE_PARAM, 0);
          if (numDisksPerInstance != 0) {
            reqBuilder.setNumDisksPerInstance(numDisksPerInstance);
          }
        }

        if (isParamPresent(MAX_ACTIVE_IO_PER_DISK_PARAM)) {
          int maxActiveIOPerDisk = getParamIntValue(MAX_ACTIVE_IO_PER_DISK_PARAM, 0);
          if (maxActiveIOPerDisk > 10) {
            reqBuilder.setMaxActiveIOPerDisk(maxActiveIOPerDisk);
          }
        }

        if (isParamPresent(IS_SSD_PARAM)) {
          reqBuilder.setIsSSD(getParamBooleanValue(IS_SSD_PARAM, 0));
        }

        if (isParamPresent(IS_TRIM_ENABLED_PARAM)) {
          reqBuilder.setIsTrimEnabled(getParamBooleanValue(IS_TRIM_ENABLED_PARAM, 0));
        }
        // The request's new-label list holds exactly this one trimmed name.
        reqBuilder.addAllNewLabels(Arrays.asList(labelName));
      } else if (command.equalsIgnoreCase(MODIFY_PARAM)) {
        // Modify uses a different request type and procedure, so it returns here and never reaches
        // processCommand.
        handleModifyCommand(out, labelName, useCldbKey);
        return output;
      }
    } else if (command.equalsIgnoreCase(LIST_PARAM)) {
      // List ignores the label parameters and only asks for the current labels; its server-mode
      // check mirrors the one used for add and modify.
      if (isParamPresent(SERVER_MODE_PARAM) &&
              getParamTextValue(SERVER_MODE_PARAM, 0).equalsIgnoreCase("true")) {
        // use the CLDB key instead of the server key
        useCldbKey = true;
      }
      // just set the flag and process it
      reqBuilder.setFetchCurrentLabels(true);
    } else {
      // Reached only for a subcommand name other than add, modify or list.
      out.addError(new OutputError(22, "Invalid request could not be built from input arguments"));
      return output;
    }

    // Only add and list get here, each carrying a registration request.
    processCommand(out, reqBuilder, useCldbKey);
    return output;
  }

  /**
   * Accepts only ASCII a-z, A-Z and 0-9, unlike Character.isLetterOrDigit. So "9fast" passes,
   * while "_tier" or a name starting with an accented letter is rejected.
   */
  private boolean isLetterOrDigit(char c) {
    if ((c >= 'a' && c <= 'z') ||
            (c >= 'A' && c <= 'Z') ||
            (c >= '0' && c <= '9')) {
      return true;
    }

    return false;
  }

  /**
   * Sends the registration request to the default cluster's CLDB, with the key type taken from
   * useCldbKey. Any exception while sending becomes a CLIProcessingException. A null reply, bytes
   * that fail to parse, or a non-zero status become output errors, and the status error reuses the
   * server's code and message.
   */
  private void processCommand(
          CommandOutput.OutputHierarchy out,
          StorageLabelRegistrationRequest.Builder reqBuilder,
          boolean useCldbKey) throws CLIProcessingException {

    byte[] data;
    try {
      data = CLDBRpcCommonUtils.getInstance().sendRequest(
              CLDBRpcCommonUtils.getInstance().getDefaultClusterName(),
              MapRProgramId.CldbProgramId.getNumber(),
              CLDBProg.StorageLabelRegistrationProc.getNumber(),
              reqBuilder.build(),
              StorageLabelRegistrationResponse.class,
              (useCldbKey ? Security.ServerKeyType.CldbKey : Security.ServerKeyType.ServerKey));
    } catch (Exception e) {
      throw new CLIProcessingException(e);
    }

    if (data == null) {
      out.addError(new OutputError(22, "Got null response from CLDB...check CLDB logs"));
      return;
    }

    StorageLabelRegistrationResponse resp = null;
    try {
      resp = StorageLabelRegistrationResponse.parseFrom(data);
    } catch (InvalidProtocolBufferException e) {
      out.addError(new OutputError(22,
              "Unable to parse response from CLDB...check for coding or versioning errors"));
      return;

    }

    if (resp.getStatus() != 0) {
      out.addError(new OutputError(resp.getStatus(), resp.getErrorMsg()));
      return;
    }

    // Label nodes are added only when the reply carries labels; a reply with none leaves out empty
    // apart from errors.
    if (resp.getCurrentLabelsCount() > 0) {
      addLabelsInfo(resp.getCurrentLabelsList(), out);
    }
  }

  /**
   * Requires at least one optional setting besides the label. Each present value is then filtered
   * as in add, dropping a disk count of 0 and a max active IO of 10 or less. So
   * -maxactiveioperdisk 5 alone passes the presence check yet sends a request holding only the
   * label name.
   */
  private void handleModifyCommand(CommandOutput.OutputHierarchy out, String labelName, boolean useCldbKey)
      throws CLIProcessingException {
    // of all the input parameters, label name is mandatory. along with that atleast one more is needed
    // make sure atleast one other param is present
    if (isParamPresent(NUM_DISKS_PER_INSTANCE_PARAM) == false &&
            isParamPresent(IS_SSD_PARAM) == false &&
            isParamPresent(MAX_ACTIVE_IO_PER_DISK_PARAM) == false &&
            isParamPresent(IS_TRIM_ENABLED_PARAM) == false){
      out.addError(new OutputError(22, "Missing arguments for label modify"));
      return;
    }

    StorageLabelModifyRequest.Builder reqBuilder = StorageLabelModifyRequest.newBuilder().setLabelName(labelName);
    // store the param values if the are present
    if (isParamPresent(NUM_DISKS_PER_INSTANCE_PARAM)) {
      int numDisksPerInstance = getParamIntValue(NUM_DISKS_PER_INSTANCE_PARAM, 0);
      if (numDisksPerInstance != 0) {
        reqBuilder.setNumDisksPerInstance(numDisksPerInstance);
      }
    }

    if (isParamPresent(MAX_ACTIVE_IO_PER_DISK_PARAM)) {
      int maxActiveIOPerDisk = getParamIntValue(MAX_ACTIVE_IO_PER_DISK_PARAM, 0);
      if (maxActiveIOPerDisk > 10) {
        reqBuilder.setMaxActiveIOPerDisk(maxActiveIOPerDisk);
      }
    }

    if (isParamPresent(IS_SSD_PARAM)) {
      reqBuilder.setIsSSD(getParamBooleanValue(IS_SSD_PARAM, 0));
    }

    if (isParamPresent(IS_TRIM_ENABLED_PARAM)) {
      reqBuilder.setIsTrimEnabled(getParamBooleanValue(IS_TRIM_ENABLED_PARAM, 0));
    }

    processModifyCommand(out, reqBuilder, useCldbKey);
  }

  /**
   * Same send-and-check sequence as processCommand but for the modify procedure and response type;
   * success adds nothing to out, so a successful modify prints no nodes.
   */
  private void processModifyCommand(CommandOutput.OutputHierarchy out, StorageLabelModifyRequest.Builder reqBuilder, boolean useCldbKey)
      throws CLIProcessingException {
    byte[] data;
    try {
      data = CLDBRpcCommonUtils.getInstance().sendRequest(
              CLDBRpcCommonUtils.getInstance().getDefaultClusterName(),
              MapRProgramId.CldbProgramId.getNumber(),
              CLDBProg.StorageLabelModifyProc.getNumber(),
              reqBuilder.build(),
              StorageLabelModifyResponse.class,
              (useCldbKey ? Security.ServerKeyType.CldbKey : Security.ServerKeyType.ServerKey));
    } catch (Exception e) {
      throw new CLIProcessingException(e);
    }

    if (data == null) {
      out.addError(new OutputError(22, "Got null response from CLDB...check CLDB logs"));
      return;
    }

    StorageLabelModifyResponse resp = null;
    try {
      resp = StorageLabelModifyResponse.parseFrom(data);
    } catch (InvalidProtocolBufferException e) {
      out.addError(new OutputError(22,
              "Unable to parse response from CLDB...check for coding or versioning errors"));
      return;
    }

    if (resp.getStatus() != 0) {
      out.addError(new OutputError(resp.getStatus(), resp.getErrorMsg()));
      return;
    }
  }

  /**
   * Builds one node per label, and every node has its name and id. Each of the four optional
   * settings is added only when the reply has that field set, so a label registered without them
   * shows just label and id.
   */
  private void addLabelsInfo(
          List<LabelInfo> currentLabels,
          CommandOutput.OutputHierarchy out) {

    for (LabelInfo label : currentLabels) {
      CommandOutput.OutputHierarchy.OutputNode labelNode = new CommandOutput.OutputHierarchy.OutputNode();
      labelNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("label", label.getName()));
      labelNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("id", label.getId()));

      if (label.hasNumDisksPerInstance()) {
        labelNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("numDisksPerInstance", label.getNumDisksPerInstance()));
      }

      if (label.hasMaxActiveIOPerDisk()) {
        labelNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("maxactiveioperdisk", label.getMaxActiveIOPerDisk()));
      }

      if (label.hasIsSSD()) {
        labelNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("isssd", Boolean.valueOf(label.getIsSSD())));
      }

      if (label.hasIsTrimEnabled()) {
        labelNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("istrimenabled", Boolean.valueOf(label.getIsTrimEnabled())));
      }

      out.addNode(labelNode);
    }
  }
}
