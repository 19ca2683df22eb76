/*
 * Implements the volume tiering CLI commands: offload, recall, compact,
 * tierjobabort/tierjobterminate, tierjobstatus and tierstats. executeRealCommand reads the
 * parameters, looks the volume up by name, and rejects the force flag on volumes that are not
 * inline EC. It then dispatches on the command name to one helper per command. The offload,
 * recall, compact and abort helpers all go through sendVolumeTierOp, which builds a
 * StartVolumeTierOpRequest and sends it to the CLDB, either for the named cluster or for the
 * default one. The status and stats helpers send their own requests and turn the replies into
 * output nodes. Each helper writes into the one OutputHierarchy that executeRealCommand returns:
 * user errors are added there as OutputError entries, while RPC and parse failures surface as
 * CLIProcessingException.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.VolumeUtils;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.GetTierJobStatusRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.GetTierJobStatusResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.GetVolumeTierStatsRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.GetVolumeTierStatsResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.StartVolumeTierOpRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.StartVolumeTierOpResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeUpdateResponse;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * The framework constructs one instance per invocation, passing the parsed input and the matched
 * CLICommand; the command definitions below are static and shared.
 */
public class VolumeTierCommands extends CLIBaseClass implements CLIInterface {

  /**
   * These names must equal the keys placed in the command parameter maps below, because
   * executeRealCommand looks values up with isParamPresent and the get*Value methods using these
   * strings.
   */
  public static final String VOLUME_PARAM_NAME = "name";
  public static final String TRIGGER_NOW_PARAM_NAME = "triggernow";
  public static final String IGNORE_RULE_PARAM_NAME = "ignorerule";
  public static final String SCAN_OPT_EN_PARAM_NAME = "scanopten";
  public static final String FORCE_RECALL_EXPIRY_PARAM_NAME = "forcerecallexpiry";
  public static final String BATCH_START_CID_PARAM_NAME = "batchstartcid";
  public static final String BATCH_SIZE_PARAM_NAME = "batchsize";

  public static final String VERBOSE_STATUS = "verbose";
  public static final String INTERNAL_STATUS = "internal";
  public static final String ABORT_FOREVER = "abortforever";
  public static final String FORCED_TIERJOB = "force";

  /**
   * Used only by the retrying sendVolumeTierOp: up to 10 sends, with a 30 second sleep after each
   * reply of status 11. In the worst case that adds up to 10 × 30 = 300 seconds of sleeping.
   */
  private static final int GW_READY_NUM_POLLS = 10;
  private static final int GW_READY_POLL_TIME = 30; // In Seconds

  private static final Logger LOG = Logger.getLogger(VolumeTierCommands.class);

  /**
   * Short usage strings attached to the commands through setShortUsage.
   */
  public static final String offloadUsage = "volume offload -name volname [-ignorerule <true|false>] [-scanopten <true|false>] [-cluster clustername]";
  public static final String recallUsage = "volume recall -name volname [-cluster clustername]";
  public static final String compactionUsage = "volume compact -name volname [-forcerecallexpiry <true|false>] [-scanopten <true|false>] [-cluster clustername][-batchstartcid <cid>][-batchsize <size>]";
  public static final String terminateUsage = "volume tierjobterminate -name volname [-cluster clustername][-abortforever <true|false>]";
  public static final String tierjobstatusUsage = "volume tierjobstatus -name volname [-cluster clustername]";
  public static final String tierStatsUsage = "volume tierstats -name volname [-cluster clustername]";

  /**
   * The optional cluster parameter, merged into every command map with putAll.
   * ImmutableMap.Builder.build throws on duplicate keys, so no command may put "cluster" a second
   * time.
   */
  public static Map<String, BaseInputParameter> baseParams = new ImmutableMap.Builder<String, BaseInputParameter>()
    .put("cluster", new TextInputParameter("cluster", "cluster_name", false, null))
    .build();

  /**
   * Offload takes a required-looking name plus the ignorerule, scanopten and force flags. The
   * trailing values (false, true, false) match the fallbacks executeRealCommand uses when a flag
   * is absent.
   */
  public static final CLICommand offloadCommand = new CLICommand("offload", "", VolumeTierCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams)
    .put("name", new TextInputParameter("name", "name", true, null))
    .put("ignorerule", new BooleanInputParameter("ignorerule", "<true|false>", false, false))
    .put("scanopten", new BooleanInputParameter("scanopten", "<true|false>", false, true))
    .put("force", new BooleanInputParameter("force", "<true|false>", false, false))
    .build(), null).setShortUsage(offloadUsage);

  /**
   * Recall exposes only name and force; recallVolume fixes every other request flag itself.
   */
  public static final CLICommand recallCommand = new CLICommand("recall", "", VolumeTierCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams)
    .put("name", new TextInputParameter("name", "name", true, null))
    .put("force", new BooleanInputParameter("force", "<true|false>", false, false))
    .build(), null).setShortUsage(recallUsage);

  /**
   * The batchstartcid and batchsize values both default to 0. executeRealCommand rejects negatives
   * and any case where exactly one of the two is non-zero.
   */
  public static final CLICommand compactionCommand = new CLICommand("compact", "", VolumeTierCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams)
    .put("name", new TextInputParameter("name", "name", true, null))
    .put("forcerecallexpiry", new BooleanInputParameter("forcerecallexpiry", "<true|false>", false, false))
    .put("scanopten", new BooleanInputParameter("scanopten", "<true|false>", false, true))
    .put("batchstartcid", new IntegerInputParameter("batchstartcid", "start cid for batch", false, 0))
    .put("batchsize", new IntegerInputParameter("batchsize", "batch size", false, 0))
    .put("force", new BooleanInputParameter("force", "<true|false>", false, false))
    .build(), null).setShortUsage(compactionUsage);

  /**
   * The internal flag is marked invisible. When true, tierjobstatus also emits the offloadInt and
   * compactionInt nodes; verbose gates the compaction nodes.
   */
  public static final CLICommand tierjobstatusCommand = new CLICommand("tierjobstatus", "", VolumeTierCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams)
    .put("name", new TextInputParameter("name", "name", true, null))
    .put("verbose", new BooleanInputParameter("verbose", "<true|false>", false, false))
    .put("internal", new BooleanInputParameter("internal", "<true|false>", false, false).setInvisible(true))
    .build(), null).setShortUsage(tierjobstatusUsage);

  /**
   * Takes only the volume name; the reply sizes are rendered in MB by toMBSizeStr.
   */
  public static final CLICommand tierStatsCommand = new CLICommand("tierstats", "", VolumeTierCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams)
    .put("name", new TextInputParameter("name", "name", true, null))
    .build(), null).setShortUsage(tierStatsUsage);

  /**
   * tierjobabort and tierjobterminate declare the same parameters and take the same branch in
   * executeRealCommand, so they behave identically.
   */
  public static final CLICommand abortCommand = new CLICommand("tierjobabort", "", VolumeTierCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams)
    .put("name", new TextInputParameter("name", "name", true, null))
    .put("abortforever", new BooleanInputParameter("abortforever", "<true|false>", false, false))
    .build(), null).setShortUsage(terminateUsage);

  public static final CLICommand terminateCommand = new CLICommand("tierjobterminate", "", VolumeTierCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams)
    .put("name", new TextInputParameter("name", "name", true, null))
    .put("abortforever", new BooleanInputParameter("abortforever", "<true|false>", false, false))
    .build(), null).setShortUsage(terminateUsage);

  /**
   * Hands the parsed input and command definition to CLIBaseClass, which supplies the param
   * accessors, getUserCredentials and isServerCall used below.
   */
  public VolumeTierCommands(ProcessedInput pi, CLICommand cp) {
    super(pi, cp);
  }

  /**
   * The volume lookup and the force check happen before any command branch, so every command fails
   * early on an unknown volume. A command name that matches no branch returns the empty output
   * with no error.
   */
  @Override
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    String cluster = null;
    String volumeName = null;
    String credentials = null;
    if (LOG.isDebugEnabled()) {
      LOG.debug("ExecuteRealCommand" + cliCommand.getCommandName());
    }
    // out is the node tree that every helper appends to; output wraps it and is what the framework
    // receives.
    final CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    CommandOutput output = new CommandOutput();
    output.setOutput(out);
    String commandName = cliCommand.getCommandName();

    // A null cluster makes each RPC helper use the sendRequest overload without a cluster name.
    if(isParamPresent("cluster")) {
      cluster = getParamTextValue("cluster", 0);
    }

    if (isParamPresent(VOLUME_PARAM_NAME)) {
      volumeName = getParamTextValue(VOLUME_PARAM_NAME, 0);
    }

    // The lookup is by name, with id 0. If -name were absent, volumeName would stay null and the
    // lookup would decide the outcome.
    CLDBProto.VolumeLookupResponse resp = VolumeCommands.volumeLookup(cluster, getUserCredentials(), volumeName,
            0, null, isServerCall);
    // Any non-zero status is reported as error 22 with a "does not exist" message, whatever the
    // actual status was. A reply without a status field counts as success.
    if (resp.hasStatus() && resp.getStatus() != 0) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Volume " + volumeName + " does not exist in cluster"));
      return output;
    }
    // The numeric id taken from the lookup is what every later RPC carries; the name is not sent
    // again.
    int volumeId = resp.getVolInfo().getVolumeId();
    VolumeProperties volProps = resp.getVolInfo().getVolProperties();
    // Only offload, recall and compact declare force, so for the other commands this stays false
    // and the check below never fires.
    boolean forceTierJob = isParamPresent(FORCED_TIERJOB)?getParamBooleanValue(FORCED_TIERJOB, 0):false;
    // The check runs before dispatch. Example: offload -force true on a volume whose tier
    // properties lack ecVolProps gives error 22 and no RPC is sent.
    if(!isInlineEcVolume(volProps) && forceTierJob) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(
              22, "force option only supported with inline ec volumes"));
      return output;
    }

    //1. execute offload

    if (cliCommand.getCommandName().equalsIgnoreCase("offload")) {

      // triggerNow is not a CLI parameter; offload always asks for an immediate trigger.
      boolean triggerNow = true;

      try {
        boolean ignoreRule = false;
        triggerNow = true;
        boolean scanOptEn = true;

        if (isParamPresent(IGNORE_RULE_PARAM_NAME)) {
          ignoreRule = getParamBooleanValue(IGNORE_RULE_PARAM_NAME, 0);
        }

        if (isParamPresent(SCAN_OPT_EN_PARAM_NAME)) {
          scanOptEn = getParamBooleanValue(SCAN_OPT_EN_PARAM_NAME, 0);
        }

        // The success or failure message is added to out inside offloadVolume; only thrown
        // exceptions come back here.
        offloadVolume(out, cluster, volumeId, ignoreRule, triggerNow, scanOptEn,
                      forceTierJob);
      } catch (Exception e) {
        // This also wraps CLIProcessingException thrown by the RPC layer, so the caller sees the
        // original as the cause.
        throw new CLIProcessingException("Offload Exception", e);
      }
    } else if (cliCommand.getCommandName().equalsIgnoreCase("recall")) {

      try {
        // The recall request fields are fixed inside recallVolume; only force comes from the user.
        recallVolume(out, cluster, volumeId, forceTierJob);
      } catch (Exception e) {
        throw new CLIProcessingException("Recall Exception", e);
      }
    } else if (cliCommand.getCommandName().equalsIgnoreCase("compact")) {

      try {
        boolean forceRecallExpiry = false;
        boolean scanOptEn = true;

        // With both values at 0, the request carries no batch range.
        int batchStartCid = 0;
        int batchSize = 0;

        if (isParamPresent(FORCE_RECALL_EXPIRY_PARAM_NAME)) {
          forceRecallExpiry = getParamBooleanValue(FORCE_RECALL_EXPIRY_PARAM_NAME, 0);
        }

        if (isParamPresent(SCAN_OPT_EN_PARAM_NAME)) {
          scanOptEn = getParamBooleanValue(SCAN_OPT_EN_PARAM_NAME, 0);
        }

        if (isParamPresent(BATCH_START_CID_PARAM_NAME)) {
          batchStartCid = getParamIntValue(BATCH_START_CID_PARAM_NAME, 0);
        }
        if (isParamPresent(BATCH_SIZE_PARAM_NAME)) {
          batchSize = getParamIntValue(BATCH_SIZE_PARAM_NAME, 0);
        }

        LOG.error("batchStartCid: " + batchStartCid + ", batchSize: " + batchSize);
        // Negative values are rejected first. The pairing rule follows: for example, batchstartcid
        // 100 with batchsize omitted gives (100, 0), which fails the second test; 100 and 50 pass;
        // 0 and 0 pass.
        if (batchStartCid < 0 || batchSize < 0) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Batch startCid or batch size cannot be negative"));
          return output;
        } else if ((batchStartCid == 0 && batchSize != 0) ||
                (batchSize == 0 && batchStartCid != 0)) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Batch startCid or batch size must be specified together"));
          return output;
        }

        // The validated pair is passed as is; sendVolumeTierOp writes both into the request even
        // when they are 0.
        compactVolume(out, cluster, volumeId, forceRecallExpiry, scanOptEn,
                      batchStartCid, batchSize, forceTierJob);
      } catch (Exception e) {
        throw new CLIProcessingException("Recall Exception", e);
      }
    } else if (cliCommand.getCommandName().equalsIgnoreCase("tierjobabort") ||
               cliCommand.getCommandName().equalsIgnoreCase("tierjobterminate")) {
      // Defaults to false when the flag is absent.
      boolean abortForever = false;
      if (isParamPresent(ABORT_FOREVER)) {
        abortForever = getParamBooleanValue(ABORT_FOREVER, 0);
      }

      // This check only rejects abortforever on volumes that are not inline EC. The opposite rule,
      // that inline EC volumes require abortforever, is enforced in abortVolume after a fresh
      // lookup.
      if (!isInlineEcVolume(volProps) && abortForever) {
        out.addError(new CommandOutput.OutputHierarchy.OutputError(
                22, "abortforever option only supported with inline ec volumes"));
        return output;
      }

      try {
        abortVolume(out, cluster, volumeId, abortForever);
      } catch (Exception e) {
        throw new CLIProcessingException("Terminate Exception", e);
      }
    } else if (cliCommand.getCommandName().equalsIgnoreCase("tierjobstatus")) {

      // verbose controls whether the compaction task nodes appear in the status output.
      boolean verbose = false;

      if (isParamPresent(VERBOSE_STATUS)) {
        verbose = getParamBooleanValue(VERBOSE_STATUS, 0);
      }

      // internal adds the internal offload task node; together with verbose it also adds the
      // internal compaction node.
      boolean internal = false;
      if (isParamPresent(INTERNAL_STATUS)) {
        internal = getParamBooleanValue(INTERNAL_STATUS, 0);
      }

      try {
        // The volume properties from the lookup are passed so that tierjobstatus can refuse
        // volumes without tier offload before making its RPC.
        tierjobstatus(out, cluster, volumeId, resp.getVolInfo().getVolProperties(), verbose, internal);
      } catch (Exception e) {
        throw new CLIProcessingException("tierjobstatus Exception", e);
      }
    } else if (cliCommand.getCommandName().equalsIgnoreCase("tierstats")) {
      try {
        // tierstats does no tier-enabled check of its own; it relies on the CLDB reply status.
        tierStats(out, cluster, volumeId);
      } catch (Exception e) {
        throw new CLIProcessingException("tierStats Exception", e);
      }
    }
    // Errors added by the helpers do not change the return path; the caller finds them inside out.
    return output;
  }

  /**
   * Delegates to VolumeUtils so that compaction state text classifies retriable failures the same
   * way as the offload state text.
   */
  private boolean isRetriableOffloadError(int error) {
    return VolumeUtils.isRetriableOffloadError(error);
  }

  /**
   * Requests OFFLOAD with retryOnGatewayPending set, so a status-11 reply is retried. On failure,
   * printCommandError adds the OutputError and returns the same text for the log.
   */
  private void offloadVolume(CommandOutput.OutputHierarchy out, String cluster, int volumeId,
          boolean ignoreRule, boolean triggerNow, boolean scanOptEn, boolean forceTierJob) throws CLIProcessingException {
    StartVolumeTierOpResponse resp = null;
    resp = sendVolumeTierOp(out, cluster, volumeId, CLDBProto.VolumeTierOp.OFFLOAD, ignoreRule, false, triggerNow, false, true, scanOptEn, 0, 0, forceTierJob);

    if (resp.getStatus() == 0) {
      out.addMessage("Successfully started offload.");
    } else {
      String errMsg = printCommandError(out, resp);
      LOG.error("Start volume offload for " + volumeId + " Failed. "
              + errMsg);
    }
  }

  /**
   * Sends RECALL with ignoreRule, forceRecallExpiry and triggerNow all true and scanOptEn false.
   * Gateway-pending replies are retried as for offload.
   */
  private void recallVolume(CommandOutput.OutputHierarchy out, String cluster, int volumeId, boolean forceTierJob) throws CLIProcessingException {
    StartVolumeTierOpResponse resp = null;
    resp = sendVolumeTierOp(out, cluster, volumeId, CLDBProto.VolumeTierOp.RECALL, true, true, true, false, true, false, 0, 0, forceTierJob);

    if (resp.getStatus() == 0) {
      out.addMessage("Successfully started recall.");
    } else {
      String errMsg = printCommandError(out, resp);
      LOG.error("Start volume recall for " + volumeId + " Failed. "
              + errMsg);
    }
  }

  /**
   * Sends COMPACTION with ignoreRule and triggerNow fixed to true; forceRecallExpiry, scanOptEn,
   * the batch pair and force come from the user.
   */
  private void compactVolume(CommandOutput.OutputHierarchy out, String cluster, int volumeId,
          boolean forceRecallExpiry, boolean scanOptEn, int batchStartCid, int batchSize, boolean forceTierJob)
          throws CLIProcessingException {
    StartVolumeTierOpResponse resp = null;
    resp = sendVolumeTierOp(out, cluster, volumeId, CLDBProto.VolumeTierOp.COMPACTION, true, forceRecallExpiry, true, false, true, scanOptEn, batchStartCid, batchSize, forceTierJob);

    if (resp.getStatus() == 0) {
      out.addMessage("Successfully started compaction.");
    } else {
      String errMsg = printCommandError(out, resp);
      LOG.error("Start volume compaction for " + volumeId + " Failed. "
              + errMsg);
    }
  }

  /**
   * Returns false when tierProps or its ecVolProps are missing, so volumes without tier settings
   * count as not inline EC.
   */
  private boolean isInlineEcVolume(VolumeProperties volProps) {
    if (volProps.hasTierProps() && volProps.getTierProps().hasEcVolProps()) {
      return volProps.getTierProps().getEcVolProps().getInlineEc();
    }

    return false;
  }

  /**
   * Returns a status rather than throwing. It is the CLDB update status, 10009 when no reply bytes
   * arrive, or 10003 when any exception is raised. abortVolume treats every non-zero value as
   * failure.
   */
  private int disableInlineOffload(String volumeName, String cluster)
          throws Exception {

    // The properties carry only the volume name and the disabled flag, so the update names the
    // volume by name rather than by id.
    VolumeProperties volPropsNew =
            VolumeProperties.newBuilder()
                    .setVolumeName(volumeName)
                    .setInlineECOffloadDisabled(true).build();
    VolumeUpdateRequest volumeUpdate = VolumeUpdateRequest.newBuilder()
            .setVolProperties(volPropsNew)
            .setCreds(getUserCredentials()).build();

    byte[] data = null;
    try {
      // The cluster name is read from the parameter again here instead of from the cluster
      // argument; the two hold the same value because executeRealCommand sets cluster from that
      // parameter.
      if (cluster != null) {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
                getParamTextValue("cluster", 0),
                Common.MapRProgramId.CldbProgramId.getNumber(),
                CLDBProg.VolumeUpdateProc.getNumber(),
                volumeUpdate, VolumeUpdateResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
                Common.MapRProgramId.CldbProgramId.getNumber(),
                CLDBProg.VolumeUpdateProc.getNumber(),
                volumeUpdate, VolumeUpdateResponse.class);
      }
      // A null reply means no usable response; the method stops here and returns 10009.
      if (data == null) {
        LOG.error("failed to connect to the CLDB service");
        return 10009;
      }
      // Parse failures throw and are handled by the catch below, which ends in the 10003 return.
      VolumeUpdateResponse volUpdateresp = VolumeUpdateResponse.parseFrom(data);
      if (volUpdateresp.getStatus() != 0) {
        LOG.error("failed to modify volume:" + volumeName +
                ", status:" + volUpdateresp.getStatus() + ", errMsg:" + volUpdateresp.getErrMsg());
      } else {
        LOG.info("successfully modified volume:" + volumeName + ", inline ec disabled");
      }

      // A non-zero update status is returned unchanged, so abortVolume reports the CLDB code in
      // its error.
      return volUpdateresp.getStatus();
    } catch (Exception e) {
      // The exception is logged and not rethrown, so control reaches the 10003 return below.
      LOG.error("exception in failed to modify volume:" + volumeName);
      LOG.error(e);
    }

    return 10003;
  }

  /**
   * The volume is looked up again by id with a null name to get its current properties. An inline
   * EC volume must use abortforever, and its inline offload is disabled before the abort request
   * is sent. If disabling fails, no abort is sent.
   */
  private void abortVolume(CommandOutput.OutputHierarchy out, String cluster, int volumeId, boolean abortForever) throws Exception {
    VolumeLookupResponse lookupResp =
            VolumeCommands.volumeLookup(cluster, getUserCredentials(), null, volumeId, null,
                    isServerCall);
    // A non-zero lookup status becomes the error code in the output, unlike the fixed 22 used in
    // executeRealCommand.
    int status = lookupResp.getStatus();
    if (status != 0) {
      LOG.error("unable to lookup volume:" + volumeId + ", status:" + status);
      out.addError(new CommandOutput.OutputHierarchy.OutputError(status, "volume lookup failed"));
      return;
    }

    VolumeProperties volProps = lookupResp.getVolInfo().getVolProperties();
    // Only inline EC volumes take this branch; other volumes go straight to the abort request.
    if (isInlineEcVolume(volProps)) {
      if (!abortForever) {
        LOG.error("for inline ec volume normal abort is not supported, use option -" + ABORT_FOREVER + " true");
        out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "for inline ec volume normal abort is not supported, use option -" + ABORT_FOREVER + " true"));
        return;
      }

      // The update is addressed by name, so the name comes from the freshly looked-up properties.
      status = disableInlineOffload(volProps.getVolumeName(), cluster);
      if (status != 0) {
        out.addError(new CommandOutput.OutputHierarchy.OutputError(status, "failed to disable inline offload before triggering abort"));
        return;
      }
    }

    StartVolumeTierOpResponse resp = null;
    // isAbort is true, so the request sets only the abort flag. The OFFLOAD op and the other flags
    // passed here never reach the request. retryOnGatewayPending is false, so exactly one attempt
    // is made.
    resp = sendVolumeTierOp(out, cluster, volumeId, CLDBProto.VolumeTierOp.OFFLOAD, false, false, false, true, false, false, 0, 0, false);

    if (resp.getStatus() == 0) {
      out.addMessage("Successfully started to terminate.");
    } else {
      String errMsg = printCommandError(out, resp);
      LOG.error("Start volume terminate for " + volumeId + " Failed. "
              + errMsg);
    }
  }

  /**
   * Turns the compaction task state into display text, then adds progress, times, reclaimed size
   * and gateway nodes. isExternal limits reclaimedDataSize to the user-visible task; the internal
   * task gets no size.
   */
  private void addCompactionTaskStatus(GetTierJobStatusResponse resp, CommandOutput.OutputHierarchy.OutputNode tierJobNode, CLDBProto.CompactionTask cTask,
                                       boolean isExternal) {
    // Both the presence and the value of the field must be true; a reply without the field counts
    // as no internal abort.
    boolean abortInternalInProgress = resp.hasAbortInternalInProgress() && resp.getAbortInternalInProgress();
    String stateStr = null;
    if (cTask.getState() == CLDBProto.CompactionTaskState.COMPACTION_INIT) {
      stateStr = "Scheduled";
    } else if (cTask.getState() == CLDBProto.CompactionTaskState.COMPACTION_START) {
      stateStr = "Running";
    } else if (cTask.getState() == CLDBProto.CompactionTaskState.COMPACTION_END) {
      stateStr = "Success";
    } else if (cTask.getState() == CLDBProto.CompactionTaskState.COMPACTION_FAIL) {
      // The retriable test comes first. A failure status that VolumeUtils calls retriable shows as
      // FailureRetry with the retry count, for example "FailureRetry, RetryCount: 3". Status 4
      // shows as TerminatedInternal only when it is not retriable. Every other status shows as
      // FailureFatal.
      if (isRetriableOffloadError(cTask.getStatus())) {
        stateStr = "FailureRetry, RetryCount: " + cTask.getNRetry();
      } else if (cTask.getStatus() == 4) {
        stateStr = "TerminatedInternal";
      } else {
        stateStr = "FailureFatal";
      }
    } else if (cTask.getState() == CLDBProto.CompactionTaskState.COMPACTION_ABORT_START) {
      if (abortInternalInProgress) {
        stateStr = "TerminateInternalInProgress";
      } else {
        stateStr = "TerminateInProgress";
      }
    } else if (cTask.getState() == CLDBProto.CompactionTaskState.COMPACTION_ABORT_END) {
      // A finished abort counts as internal when the response flag is set or the task status is 4;
      // otherwise it is a user-initiated Terminated.
      if (abortInternalInProgress || cTask.getStatus() == 4) {
        stateStr = "TerminatedInternal";
      } else {
        stateStr = "Terminated";
      }
    } else {
      stateStr = "Unknown state";
    }

    tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("state", stateStr));

    // Progress is shown only when stats exist, the task is past COMPACTION_INIT and at least one
    // gateway IP is known. If the stats lack a compaction section, the progress falls back to
    // "0%".
    if (resp.hasVolTierStats() && (cTask.getState() !=
            CLDBProto.CompactionTaskState.COMPACTION_INIT) && (cTask.getIpsCount() > 0)) {
      if (resp.getVolTierStats().hasCompactionStats()) {
        CLDBProto.CompactionTierStats cStats = resp.getVolTierStats().getCompactionStats();
        tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("progress", Long.toString(cStats.getJobProgressInPercentage()) + "%"));
        // Batch progress and batch counts appear only when the server sent them, typically for
        // batched compaction runs.
        if (cStats.hasBatchProgressInPercentage()) {
          tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("completedBatchesProgress", Long.toString(cStats.getBatchProgressInPercentage()) + "%"));
        }
        if (cStats.hasVolBatchCompactionStats()) {
          CommandOutput.OutputHierarchy.OutputNode batchNode = new CommandOutput.OutputHierarchy.OutputNode("batchCompactionStatus");
          batchNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("totalBatches", cStats.getVolBatchCompactionStats().getTotalBatches()));
          batchNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("successfulBatches", cStats.getVolBatchCompactionStats().getSuccessfulBatchCount()));
          batchNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("failedBatches", cStats.getVolBatchCompactionStats().getFailedBatchCount()));
          tierJobNode.addNode(batchNode);
        }
      } else {
        tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("progress", "0%"));
      }
    }

    // A task still in COMPACTION_INIT has not started, so its start time is labelled scheduleTime.
    if (cTask.hasStartTime()) {
      String timeStr = null;
      if (cTask.getState() == CLDBProto.CompactionTaskState.COMPACTION_INIT) {
        timeStr = "scheduleTime";
      } else {
        timeStr = "startTime";
      }
      // Task times go straight into Date, so they are taken as milliseconds since the epoch. They
      // are formatted in the JVM default zone, with the offset written after a literal GMT, for
      // example GMT-0700.
      DateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'GMT'Z");
      dateFormat.setTimeZone(TimeZone.getDefault());
      String timeStamp = dateFormat.format(new Date(cTask.getStartTime()));
      tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode(timeStr, timeStamp));
    }
    if (cTask.hasEndTime()) {
      DateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'GMT'Z");
      dateFormat.setTimeZone(TimeZone.getDefault());
      String timeStamp = dateFormat.format(new Date(cTask.getEndTime()));
      tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("endTime", timeStamp));

      // The reclaimed size is added only for the external task and only once the task has an end
      // time.
      if (isExternal && resp.hasVolTierStats()) {
        tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("reclaimedDataSize", toMBSizeStr(resp.getVolTierStats().getCurrJobReclaimedDataSize()) + " MB"));
      }
    }
    // Without gateway IPs the node still appears, with the value "Unknown IP", so the output shape
    // stays stable.
    if (cTask.getIpsCount() > 0) {
      tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("gateway", VolumeUtils.printIPAddresses(cTask.getIpsList())));
    } else {
      tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("gateway", "Unknown IP"));
    }
  }

  /**
   * Adds the scan count, error code, error time and message for a scan error reported by the CLDB.
   */
  private void addScanErrInfo(CommandOutput.OutputHierarchy.OutputNode tierJobNode, CLDBProto.ScanErrInfo errInfo) {
    DateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'GMT'Z");
    dateFormat.setTimeZone(TimeZone.getDefault());
    // Unlike the task times, scanErrTime is multiplied by 1000, so it is taken as seconds. For
    // example, 60 becomes 60000 ms, one minute past the epoch.
    String lastErrTime = dateFormat.format(new Date(errInfo.getScanErrTime() * 1000L));
    tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("numScans", Integer.toString(errInfo.getNumScans())));
    tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("error", Integer.toString(errInfo.getScanErr())));
    tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("errorTime", lastErrTime));
    tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("mesg", errInfo.getScanErrMsg()));
  }

  /**
   * The state text comes from VolumeUtils.getTierJobStatus, which is given the same internal-abort
   * flag as the compaction path.
   */
  private void addOffloadTaskStatus(GetTierJobStatusResponse resp, CommandOutput.OutputHierarchy.OutputNode tierJobNode, CLDBProto.OffloadTask oTask,
                                    boolean isExternal) {
    String stateStr = VolumeUtils.getTierJobStatus(oTask.getState(), oTask.getStatus(),
            oTask.getNRetry(), resp.hasAbortInternalInProgress() && resp.getAbortInternalInProgress());

    tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("state", stateStr));

    // Progress also needs hasJobProgressInPercentage. Unlike compaction, no "0%" fallback is added
    // when it is missing.
    if (resp.hasVolTierStats() && (oTask.getState() !=
            CLDBProto.OffloadTaskState.OFFLOAD_INIT) && (oTask.getIpsCount() > 0) && resp.getVolTierStats().hasJobProgressInPercentage()) {
      tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("progress", Long.toString(resp.getVolTierStats().getJobProgressInPercentage()) + "%"));
    }

    if (oTask.hasStartTime()) {
      String timeStr = null;
      if (oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_INIT) {
        timeStr = "scheduleTime";
      } else {
        timeStr = "startTime";
      }
      DateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'GMT'Z");
      dateFormat.setTimeZone(TimeZone.getDefault());
      String timeStamp = dateFormat.format(new Date(oTask.getStartTime()));
      tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode(timeStr, timeStamp));
    }
    // The data size label depends on the op: OFFLOAD adds offloadedDataSize, RECALL adds
    // recalledDataSize, and any other op adds no size node.
    if (oTask.hasEndTime()) {
      DateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'GMT'Z");
      dateFormat.setTimeZone(TimeZone.getDefault());
      String timeStamp = dateFormat.format(new Date(oTask.getEndTime()));
      tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("endTime", timeStamp));
      if (resp.hasVolTierStats()) {
        if (oTask.getOp() == CLDBProto.VolumeTierOp.OFFLOAD) {
          tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("offloadedDataSize", toMBSizeStr(resp.getVolTierStats().getCurrJobOffloadedDataSize()) + " MB"));
        } else if (oTask.getOp() == CLDBProto.VolumeTierOp.RECALL) {
          tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("recalledDataSize", toMBSizeStr(resp.getVolTierStats().getCurrJobRecalledDataSize()) + " MB"));
        }
      }
    }

    if (oTask.getIpsCount() > 0) {
      tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("gateway", VolumeUtils.printIPAddresses(oTask.getIpsList())));
    } else {
      tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("gateway", "Unknown IP"));
    }

    // Failure counts and failing-since times appear only in states that
    // VolumeUtils.isOffloadTerminalState accepts, and only when the count is above 0.
    if (VolumeUtils.isOffloadTerminalState(oTask.getState())) {
      if (oTask.hasNumFailedOffload() && oTask.getNumFailedOffload() > 0) {
        tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("NumOffloadFailures", oTask.getNumFailedOffload()));
        if (oTask.hasOffloadFailingSince()) {
          DateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'GMT'Z");
          dateFormat.setTimeZone(TimeZone.getDefault());
          String offloadFailingSince =
                  dateFormat.format(new Date(oTask.getOffloadFailingSince()));
          tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode(
                  "OffloadFailingSince", offloadFailingSince));
        }
      }
      if (oTask.hasNumFailedRecall() && oTask.getNumFailedRecall() > 0) {
        tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("NumRecallFailures", oTask.getNumFailedRecall()));
        if (oTask.hasRecallFailingSince()) {
          DateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'GMT'Z");
          dateFormat.setTimeZone(TimeZone.getDefault());
          String recallFailingSince = dateFormat.format(new Date(oTask.getRecallFailingSince()));
          tierJobNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("RecallFailingSince", recallFailingSince));
        }
      }
    }

    // A stored value of 0 or less is shown as "Not Available" rather than as a formatted time.
    if (oTask.hasLastOffloadAttemptedTime()) {
      DateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'GMT'Z");
      dateFormat.setTimeZone(TimeZone.getDefault());
      long lastAttemptTime = oTask.getLastOffloadAttemptedTime();
      String lastScheduledTimeStr = (lastAttemptTime > 0) ? dateFormat.format(new Date(lastAttemptTime)):"Not Available";
      tierJobNode.addNode(
              new CommandOutput.OutputHierarchy.OutputNode(
                      "lastOffloadAttemptedTime", lastScheduledTimeStr));
    }

    // Same rule as the attempted time: a value of 0 or less prints "Not Available".
    if (oTask.hasLastOffloadSuccessTime()) {
      DateFormat dateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'GMT'Z");
      dateFormat.setTimeZone(TimeZone.getDefault());
      long lastSuccessTime = oTask.getLastOffloadSuccessTime();
      String lastSuccessTimeStr = (lastSuccessTime > 0) ? dateFormat.format(new Date(lastSuccessTime)):"Not Available";
      tierJobNode.addNode(
              new CommandOutput.OutputHierarchy.OutputNode(
                      "lastOffloadSuccessTime", lastSuccessTimeStr));
    }
  }

  /**
   * Refuses volumes without tier offload enabled, whether the field is absent or false, then
   * fetches the job status from the CLDB. It builds one unnamed parent node whose children are the
   * external task, plus the internal and compaction tasks when the flags allow, plus any scan
   * error.
   */
  private void tierjobstatus(CommandOutput.OutputHierarchy out, String cluster, int vId, VolumeProperties volProps, boolean verbose, boolean internal) throws CLIProcessingException {
    if (!volProps.hasIsTierOffloadEnable() || !volProps.getIsTierOffloadEnable()) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "tier offload not enabled for given volume"));
      return;
    }

    GetTierJobStatusResponse resp = null;
    GetTierJobStatusRequest.Builder req = GetTierJobStatusRequest.newBuilder();
    req.setVolId(vId);
    req.setCreds(getUserCredentials());
    byte[] data = null;
    try {
      // Same routing as the other RPC helpers: an explicit cluster name or the default CLDB.
      if (cluster != null) {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
                cluster,
                Common.MapRProgramId.CldbProgramId.getNumber(),
                CLDBProg.GetTierJobStatusProc.getNumber(),
                req.build(), GetTierJobStatusResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
                Common.MapRProgramId.CldbProgramId.getNumber(),
                CLDBProg.GetTierJobStatusProc.getNumber(),
                req.build(), GetTierJobStatusResponse.class);
      }
      if (data == null) {
        // This exception is caught by the generic handler below and replaced by a new
        // CLIProcessingException built from its message, without a cause.
        throw new CLIProcessingException("Exception while processing RPC");
      }

      resp = GetTierJobStatusResponse.parseFrom(data);
    } catch (MaprSecurityException e) {
      // Security failures keep the original exception as the cause; all other exceptions keep only
      // their message.
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      throw new CLIProcessingException("Exception " + e.getLocalizedMessage());
    }

    if (resp.getStatus() != 0) {
      // Status 2 is reported as "No active jobs" with no Errno text; any other non-zero status
      // gets its Errno.toString text appended.
      if (resp.getStatus() == 2) {
        out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), "No active jobs for given volume"));
        return;
      }

      String errMsg = Errno.toString(resp.getStatus());
      out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), "Getting tier status failed. " + errMsg));
      return;
    }

    // tierJobNode is reused for each child; every node is attached to the parent right after it is
    // filled.
    CommandOutput.OutputHierarchy.OutputNode tierJobParent = new CommandOutput.OutputHierarchy.OutputNode();
    CommandOutput.OutputHierarchy.OutputNode tierJobNode = null;
    if (resp.hasOTask()) {
      // The external task node is named after its operation, as VolumeUtils.getTierVolumeOp
      // returns it.
      String opType = VolumeUtils.getTierVolumeOp(resp.getOTask().getOp());
      tierJobNode = new CommandOutput.OutputHierarchy.OutputNode(opType);
      addOffloadTaskStatus(resp, tierJobNode, resp.getOTask(), true);
      tierJobParent.addChild(tierJobNode);
    }
    if (internal && resp.hasIntOTask()) {
      tierJobNode = new CommandOutput.OutputHierarchy.OutputNode("offloadInt");
      addOffloadTaskStatus(resp, tierJobNode, resp.getIntOTask(), false);
      tierJobParent.addChild(tierJobNode);
    }
    // Compaction details appear only with verbose. The internal compaction node below needs
    // internal as well.
    if (resp.hasCTask() && verbose) {
      tierJobNode = new CommandOutput.OutputHierarchy.OutputNode("compaction");
      addCompactionTaskStatus(resp, tierJobNode, resp.getCTask(), true);
      tierJobParent.addChild(tierJobNode);
    }
    if (internal && resp.hasIntCTask() && verbose) {
      tierJobNode = new CommandOutput.OutputHierarchy.OutputNode("compactionInt");
      addCompactionTaskStatus(resp, tierJobNode, resp.getIntCTask(), false);
      tierJobParent.addChild(tierJobNode);
    }

    // Scan error info is shown whenever the reply has it, whatever the flags.
    if (resp.hasScanErr()) {
      tierJobNode = new CommandOutput.OutputHierarchy.OutputNode("scanErr");
      addScanErrInfo(tierJobNode, resp.getScanErr());
      tierJobParent.addChild(tierJobNode);
    }

    out.addNode(tierJobParent);
  }

  /**
   * Divides by 1048576 and formats with ".###", so at most three decimals and no leading zero for
   * values below 1. For example, 524288 bytes gives ".5", 1572864 gives "1.5" and 3145728 gives
   * "3". An input of exactly 0 returns "0" instead of an empty integer part.
   */
  private String toMBSizeStr(long sizeinBytes) {
    if (sizeinBytes == 0) {
      return "0";
    }

    DecimalFormat df = new DecimalFormat(".###");
    return df.format(sizeinBytes / (1024.0 * 1024));
  }

  /**
   * Unlike tierjobstatus, this method makes no tier-enabled check and does not use the volume
   * properties; a missing stats entry comes back as status 2.
   */
  private void tierStats(CommandOutput.OutputHierarchy out, String cluster, int vId) throws
          CLIProcessingException {
    GetVolumeTierStatsResponse resp = null;
    GetVolumeTierStatsRequest req = GetVolumeTierStatsRequest.newBuilder()
            .setVolId(vId)
            .setCreds(getUserCredentials())
            .build();
    byte[] data = null;
    try {
      if (cluster != null) {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
                cluster,
                Common.MapRProgramId.CldbProgramId.getNumber(),
                CLDBProg.GetVolumeTierStatsProc.getNumber(),
                req, GetVolumeTierStatsResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
                Common.MapRProgramId.CldbProgramId.getNumber(),
                CLDBProg.GetVolumeTierStatsProc.getNumber(),
                req, GetVolumeTierStatsResponse.class);
      }
      if (data == null) {
        throw new CLIProcessingException("Exception while processing RPC");
      }

      resp = GetVolumeTierStatsResponse.parseFrom(data);

      // A reply without a status field counts as success and goes on to print the stats.
      if (resp.hasStatus() && resp.getStatus() == 2) {
        out.addError(new CommandOutput.OutputHierarchy.OutputError(2,
                "No stats entry for given volume"));
        return;
      }

      if (resp.hasStatus() && resp.getStatus() != 0) {
        String errMsg = Errno.toString(resp.getStatus());
        out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(),
                "Getting tierstats failed. " + errMsg));
        return;
      }

      CommandOutput.OutputHierarchy.OutputNode statsNode = new CommandOutput.OutputHierarchy.OutputNode();
      // Both sizes come from the stats message. Their defaults apply when the fields are absent,
      // and a size of 0 prints "0 MB".
      long totalOffloadedSize = resp.getTierStats().getTierDataSize();
      long ReclaimSize = resp.getTierStats().getGarbageTierDataSize();
      statsNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("totalTierDataSize",
              toMBSizeStr(totalOffloadedSize) + " MB"));
      statsNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("totalTierReclaimableSize",
              toMBSizeStr(ReclaimSize) + " MB"));

      // The throughput values go through the same byte-to-MB conversion and are labelled MB/s.
      if (resp.getTierStats().hasOffloadAvgThroughput()) {
        statsNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("offloadThroughput",
                toMBSizeStr(resp.getTierStats().getOffloadAvgThroughput()) + " MB/s"));
      }

      if (resp.getTierStats().hasRecallAvgThroughput()) {
        statsNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("recallThroughput",
                toMBSizeStr(resp.getTierStats().getRecallAvgThroughput()) + " MB/s"));
      }

      out.addNode(statsNode);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      // The catch also receives the CLIProcessingException thrown for a null reply and rewraps it
      // with its message only.
      throw new CLIProcessingException("Exception doing tier lookup to CLDB, "
              + e.getLocalizedMessage());
    }
  }

  /**
   * Uses the server's errMsg when present, otherwise the Errno text for the status. Adds an
   * OutputError with the status as its code and returns the text so the caller can log it.
   */
  private String printCommandError(OutputHierarchy out,
          StartVolumeTierOpResponse resp) {
    String errMsg;
    if (resp.hasErrMsg()) {
      errMsg = resp.getErrMsg();
    } else {
      errMsg = Errno.toString(resp.getStatus());
    }
    out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), errMsg));

    return errMsg;
  }

  /**
   * The two overloads differ only by retryOnGatewayPending in the ninth position, so the number of
   * arguments at a call site decides which one runs. Without the retry flag this makes a single
   * send; with it, each status-11 reply leads to a sleep and a resend, up to GW_READY_NUM_POLLS
   * attempts.
   */
  private StartVolumeTierOpResponse sendVolumeTierOp(OutputHierarchy out, String cluster, int volumeId, CLDBProto.VolumeTierOp op, boolean ignoreRule,
          boolean forceRecallExpiry, boolean triggerNow, boolean isAbort, boolean retryOnGatewayPending, boolean scanOptEn, int batchStartCid, int batchSize, boolean forceTierJob)
          throws CLIProcessingException {

    StartVolumeTierOpResponse resp = null;

    if (!retryOnGatewayPending) {
      return sendVolumeTierOp(out, cluster, volumeId, op, ignoreRule, forceRecallExpiry, triggerNow, isAbort, scanOptEn, batchStartCid, batchSize, forceTierJob);
    }

    // retry while the gateway is not ready yet (status 11)
    int i = 0;
    // Each attempt sends a complete new request; nothing is carried over between attempts except
    // the last response.
    for (i = 0; i < GW_READY_NUM_POLLS; i++) {
      resp = sendVolumeTierOp(out, cluster,
              volumeId, op, ignoreRule, forceRecallExpiry, triggerNow, isAbort, scanOptEn, batchStartCid, batchSize, forceTierJob);
      // Any status other than 11 ends the loop, including 0 and other errors, and that reply goes
      // back to the caller.
      if (resp.getStatus() != 11) {
        break;
      }

      try {
        // The sleep also runs after the tenth status-11 reply before the loop ends, so the full
        // wait is 10 × 30 seconds.
        Thread.sleep(GW_READY_POLL_TIME * 1000L);
      } catch (InterruptedException e) {
        // The interrupt flag is restored and the last status-11 reply is returned, so the caller
        // reports it as a failure.
        Thread.currentThread().interrupt();
        break;
      }
    }

    // resp is not null here: the loop runs at least once, and each send either returns a parsed
    // reply or throws.
    return resp;
  }

  /**
   * Builds and sends one StartVolumeTierOpRequest and returns the parsed reply. Status handling is
   * left to the callers.
   */
  private StartVolumeTierOpResponse sendVolumeTierOp(OutputHierarchy out, String cluster, int volumeId, CLDBProto.VolumeTierOp op, boolean ignoreRule,
          boolean forceRecallExpiry, boolean triggerNow, boolean isAbort, boolean scanOptEn, int batchStartCid, int batchSize, boolean forceTierJob) throws CLIProcessingException {

    StartVolumeTierOpResponse resp = null;
    StartVolumeTierOpRequest.Builder req = StartVolumeTierOpRequest.newBuilder()
            .setVolumeId(volumeId)
            .setCreds(getUserCredentials());
    // An abort request carries only the volume id, credentials and the abort flag; op, the rule
    // flags, the batch range and force are left unset.
    if (isAbort) {
      req.setAbort(true);
    } else {
      // All fields are set even at their defaults, so the batch pair 0/0 and force false are sent
      // explicitly.
      req.setOp(op)
              .setIgnoreRule(ignoreRule)
              .setIgnoreRecallExpiry(forceRecallExpiry)
              .setTriggerNow(triggerNow)
              .setScanOptEn(scanOptEn)
              .setBatchStartCid(batchStartCid)
              .setBatchSize(batchSize)
              .setForce(forceTierJob);
    }

    byte[] data = null;
    try {
      // A null cluster uses the overload without a cluster name, matching the routing in the other
      // RPC helpers.
      if (cluster != null) {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
                cluster,
                Common.MapRProgramId.CldbProgramId.getNumber(),
                CLDBProg.StartVolumeTierOpProc.getNumber(),
                req.build(), StartVolumeTierOpResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
                Common.MapRProgramId.CldbProgramId.getNumber(),
                CLDBProg.StartVolumeTierOpProc.getNumber(),
                req.build(), StartVolumeTierOpResponse.class);
      }
      // A missing reply is turned into an exception, which the generic catch below rewraps without
      // a cause.
      if (data == null) {
        throw new CLIProcessingException("Exception while processing RPC");
      }

      resp = StartVolumeTierOpResponse.parseFrom(data);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      throw new CLIProcessingException("Exception " + e.getLocalizedMessage());
    }

    // The reply is returned whatever its status; printCommandError is applied by the callers.
    return resp;
  }

}
