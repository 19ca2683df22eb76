package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.fsrpcutils.FSRpcUtils;
import com.galvitor.baseutils.utils.AceHelper;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.FilterInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.cliframework.util.FilterProcessingException;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.cldb.VolumeUtils;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.PolicyRule.RetainPeriod;
import com.galvitor.fs.cldb.proto.CLDBProto.RetainTimeUnitsEnum;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotInfoFields;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotRemoveResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotRestoreResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotRestoreStatusResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotSizeUpdateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotsPreserveResponse;
import com.galvitor.fs.cli.proto.CLIProto.Filter;
import com.galvitor.fs.proto.Common.FidMsg;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Common.VolumeAceEntry;
import com.galvitor.fs.proto.Common.VolumeActions;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Fileserver.GetattrResponse;
import com.galvitor.fs.proto.PolicyServerProto.GetCompositePolicyIdListRequest;
import com.galvitor.fs.proto.PolicyServerProto.GetCompositePolicyIdListResponse;
import com.galvitor.fs.proto.PolicyServerProto.LookupSecurityPolicyResponse;
import com.galvitor.fs.proto.PolicyServerProto.SecurityPolicyProc;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.security.MaprSecurityException;
import com.galvitor.security.UnixUserGroupHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.junit.Assert;

/**
 * Class that implements CLI commands for snapshot.
 *
 */
public class SnapshotCommands extends ListCommand implements CLIInterface {

  private static final Logger LOG = Logger.getLogger(SnapshotCommands.class);
  /**
   * Page size handed to getNextLimiter, both when the first list request is built and each time
   * the limiter is advanced for the next page.
   */
  private static final int NUM_SNAPSHOTS_PER_RPC = 100;
  // Caches for resolving composite policy IDs and policy names while
  // formatting snapshot info.
  private HashMap<Integer, List<Integer>> compositeIndexToPolicyIds
      = new HashMap<Integer, List<Integer>>();
  /**
   * Holds only names that a lookup actually returned, so a policy ID whose lookup failed is tried
   * again the next time a snapshot refers to it.
   */
  private HashMap<Integer, String> policyIdToPolicyName
      = new HashMap<Integer, String>();

  /**
   * Fileserver RPC helper behind the ACE and getattr calls in formatSnapshotInfo. It stays null
   * until list, snapshotInfo or lookupSnapshotByName builds it for the resolved cluster, so any
   * new path into formatSnapshotInfo must assign it before the ACE branch can run.
   */
  public FSRpcUtils fsRpcUtils;

  /**
   * SNAPSHOT_PARAM_VOL_NAME and RW_VOLUME_PARAM_NAME both hold "volume", and the two path
   * constants both hold "path", so either constant reads the same parameter.
   */
  final public static String SNAPSHOT_PARAM_VOL_NAME = "volume";
  final public static String SNAPSHOT_PARAM_VOL_PATH = "path";
  final public static String RW_VOLUME_PARAM_NAME = "volume";
  final public static String RW_VOLUME_PARAM_MOUNTDIR = "path";
  final public static String SNAPSHOT_PARAM_NAME = "snapshotname";
  /**
   * The retain value is split by the pattern p in snapshotCreate into a count and a unit name, for
   * example "3d" or "10mi".
   */
  final public static String SNAPSHOT_EXPIRY_PARAM_NAME = "retain";
  /**
   * Comma-separated snapshot ID list read by remove and preserve; the single-ID parameter below is
   * used only by info.
   */
  final public static String SNAPSHOTS_ID_PARAM_NAME = "snapshots";
  public static final String SNAPSHOT_ID_PARAM_NAME = "snapshotid";
  public static final String VERBOSE_STATUS = "verbose";
  /**
   * The force flag is declared invisible on the restore command, so it is parsed but not shown in
   * help.
   */
  public static final String FORCE_RESTORE = "force";
  public static final String GET_SNAPSHOT_INFO= "getinfo";

  public static final String FILTER_PARAM_NAME = "filter";
  public static final String COLUMNS_PARAM_NAME = "columns";
  public static final String SORT_PARAM_NAME = "sort";
  public static final String SORT_DIRECTION_PARAM_NAME = "dir";
  public static final String OUTPUT_PARAM_NAME = "output";
  public static final String START_PARAM_NAME = "start";
  public static final String LIMIT_PARAM_NAME = "limit";
  /**
   * Sent to CLDB as ignoreMarkedForDelete only when isParamPresent reports it; the list command
   * declares it with a default of true.
   */
  public static final String INCLUDE_MARKEDFOR_DELETE_PARAM_NAME = "ignoreMarkedForDelete";
  /**
   * The updatesize parameters: id picks the snapshot, and delay is a number of minutes that
   * defaults to 0.
   */
  public static final String SIZEUPDATE_ID_PARAM = "id";
  public static final String SIZEUPDATE_DELAY_PARAM = "delay";

  /**
   * Highest SnapshotInfoFields number, set by the static block below. getColumns and both lookup
   * methods set bits 0 through this value, so every field is selected by default.
   */
  private static int MAX_SNAPFIELDINFO = 0;

  /**
   * Turns snapshot owner IDs into user names in formatSnapshotInfo. A SecurityException from it
   * makes the output fall back to "Uid <id>".
   */
  UnixUserGroupHelper uInfo = null;

  /**
   * Splits the -retain value into digit runs and word runs, and find() skips any other character.
   * For "2d" the \\d+ branch matches "2" and then \\w+ matches "d", giving two tokens. For "d2"
   * the \\w+ branch takes the whole text as one token, which snapshotCreate rejects.
   */
  public static Pattern p = Pattern.compile("(\\d+)|(\\w+)");

  /**
   * Each usage string is embedded in its command's long help and also set as its short usage. The
   * remove and info strings are further appended to the error shown when the needed parameter
   * combination is missing.
   */
  public static String snapshotListUsage =
      "volume snapshot list [-filter filters -cluster clustername] [-ignoreMarkedForDelete true/false]";

  public static final String snapshotCreateUsage = "volume snapshot -volume volName -snapshot snapshotName"
      + " [-cluster clustername] [-getinfo true|false]";

  public static String snapshotRemoveUsage =
      "volume snapshot remove [-volume volumename] [-snapshotname snapshotName] [-snapshots comma separated IDs of snapshots]";

  public static String snapshotRestoreUsage =
      "volume snapshot restore [-volume volumename] [-snapshotname snapshotName] [-force true|false]";

  public static String snapshotRestoreStatusUsage =
      "volume snapshot restorestatus [-volume volumename] [-verbose true|false]";

  public static String snapshotPreserveUsage =
      "volume snapshot preserve [-volume volumenames] [-path volumepathes] [-snapshots comma separated IDs of snapshots]";

  public static final String snapshotSizeUpdateUsage = "volume snapshot updatesize -id <snapshotId>"
      + " [-delay <update_delay_in_minutes>] [-cluster clustername]";

  public static final String snapshotInfoUsage =
      "volume snapshot info [-volume volName] [-snapshot snapshotName]" + " [-snapshotid snapshotId]";

  /**
   * Declares create as the shared base volume parameters plus the required snapshotname and
   * volume, optional retain text and a getinfo flag that defaults to false.
   * ImmutableMap.Builder.build() rejects duplicate keys, so baseParams must not already contain
   * any of the four keys added here.
   */
  static final CLICommand snapshotCreateCommand = new CLICommand(
      "create",
      "usage : " + snapshotCreateUsage,
      SnapshotCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String, BaseInputParameter>()
          .putAll(VolumeCommands.baseParams)
          .put(SNAPSHOT_EXPIRY_PARAM_NAME, new TextInputParameter(
              SNAPSHOT_EXPIRY_PARAM_NAME,
              "<+ve integer>mi|h|d|w|m|y",
              false,
              null))
          .put(SNAPSHOT_PARAM_NAME, new TextInputParameter(
              SNAPSHOT_PARAM_NAME,
              "snapshotName",
              true,
              null))
          .put(RW_VOLUME_PARAM_NAME, new TextInputParameter(
              RW_VOLUME_PARAM_NAME,
              "volume",
              true,
              null))
          .put(GET_SNAPSHOT_INFO, new BooleanInputParameter(
              GET_SNAPSHOT_INFO,
              "<true|false>",
              false,
              false))
          .build(),
      null)
    .setShortUsage(snapshotCreateUsage);

  /**
   * Every remove parameter is optional at parse time. snapshotRemove itself checks that either the
   * volume-and-name pair or the ID list was supplied.
   */
  static final CLICommand snapshotRemoveCommand = new CLICommand(
      "remove",
      "usage : " + snapshotRemoveUsage,
      SnapshotCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String, BaseInputParameter>() 
          .put("cluster", new TextInputParameter(
              "cluster", "cluster name", false, null))
          .put(SNAPSHOT_PARAM_NAME, new TextInputParameter(
              SNAPSHOT_PARAM_NAME, "snapshotName", false, null))
          .put(RW_VOLUME_PARAM_NAME, new TextInputParameter(
              RW_VOLUME_PARAM_NAME, "volumeName", false, null))
          .put(SNAPSHOTS_ID_PARAM_NAME, new TextInputParameter(
              SNAPSHOTS_ID_PARAM_NAME, "comma separated IDs of snapshots", false, null))
          .build(),
      null).setShortUsage(snapshotRemoveUsage);

  /**
   * Restore requires volume and snapshotname. Force is hidden through setInvisible and defaults to
   * false.
   */
  static final CLICommand snapshotRestoreCommand = new CLICommand(
      "restore",
      "usage : " + snapshotRestoreUsage,
      SnapshotCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String, BaseInputParameter>() 
          .put("cluster", new TextInputParameter(
              "cluster", "cluster name", false, null))
          .put(SNAPSHOT_PARAM_NAME, new TextInputParameter(
              SNAPSHOT_PARAM_NAME, "snapshotName", true, null))
          .put(RW_VOLUME_PARAM_NAME, new TextInputParameter(
              RW_VOLUME_PARAM_NAME, "volumeName", true, null))
          .put(FORCE_RESTORE, new BooleanInputParameter(
                   FORCE_RESTORE, "<true|false>", false, false).setInvisible(true))
          .build(),
      null).setShortUsage(snapshotRestoreUsage);

  /**
   * Restorestatus needs only the volume. The verbose flag adds per-state container counts to the
   * status node.
   */
  static final CLICommand snapshotRestoreStatusCommand = new CLICommand(
      "restorestatus",
      "usage : " + snapshotRestoreStatusUsage,
      SnapshotCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String, BaseInputParameter>() 
          .put("cluster", new TextInputParameter(
              "cluster", "cluster name", false, null))
          .put(RW_VOLUME_PARAM_NAME, new TextInputParameter(
             RW_VOLUME_PARAM_NAME, "volumeName", true, null))
          .put(VERBOSE_STATUS, new BooleanInputParameter(
             VERBOSE_STATUS, "<true|false>", false, false))
          .build(),
      null).setShortUsage(snapshotRestoreStatusUsage);

  /**
   * Preserve offers four alternative selectors, all optional here. snapshotPreserve requires at
   * least one of them and uses only the first in its precedence order.
   */
  static final CLICommand snapshotPreserveCommand = new CLICommand(
      "preserve",
      "usage : " + snapshotPreserveUsage,
      SnapshotCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String, BaseInputParameter>() 
          .put("cluster", new TextInputParameter(
              "cluster", "cluster name", false, null))
          .put(SNAPSHOT_PARAM_VOL_NAME, new TextInputParameter(
              SNAPSHOT_PARAM_VOL_NAME,
              "comma separated volume names to preserve snapshots for",
              false, null))
              .put(SNAPSHOT_PARAM_VOL_PATH, new TextInputParameter(
                  SNAPSHOT_PARAM_VOL_PATH,
              "comma separated volume pathes to preserve snapshots for",
              false, null))
          .put(FILTER_PARAM_NAME, new FilterInputParameter(
                  FILTER_PARAM_NAME,
                  "filter to preserve snapshots for",
                  false, null))
          .put(SNAPSHOTS_ID_PARAM_NAME, new TextInputParameter(
              SNAPSHOTS_ID_PARAM_NAME,
              "comma separated IDs of snapshots to preserve", false, null))
          .build(),
      null).setShortUsage(snapshotPreserveUsage);

  /**
   * The list defaults drive paging and formatting: start 0, limit Integer.MAX_VALUE and output
   * "verbose". Filter and columns default to the sentinel "none", which getColumns treats as
   * selecting every column.
   */
  static final CLICommand snapshotListCommand = new CLICommand(
      "list",
      "usage : " + snapshotListUsage,
      SnapshotCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String, BaseInputParameter>() 
          .put("cluster", new TextInputParameter(
              "cluster", "cluster name", false, null))
          .put(SNAPSHOT_PARAM_VOL_NAME, new TextInputParameter(
              SNAPSHOT_PARAM_VOL_NAME, "volume", false, null))
          .put(SNAPSHOT_PARAM_VOL_PATH, new TextInputParameter(
              SNAPSHOT_PARAM_VOL_PATH, "path", false, null))
          .put(SORT_PARAM_NAME, new TextInputParameter(
              SORT_PARAM_NAME, "none", false, "none").setInvisible(true))
          .put(SORT_DIRECTION_PARAM_NAME, new TextInputParameter(
              SORT_DIRECTION_PARAM_NAME, "none", false, "ASC").setInvisible(true))  
          .put(OUTPUT_PARAM_NAME, new TextInputParameter(
              OUTPUT_PARAM_NAME, "verbose", false, "verbose"))
          .put(START_PARAM_NAME, new IntegerInputParameter(
              START_PARAM_NAME, "start", false, 0))
          .put(LIMIT_PARAM_NAME, new IntegerInputParameter(
              LIMIT_PARAM_NAME, "limit", false, Integer.MAX_VALUE))
          .put(INCLUDE_MARKEDFOR_DELETE_PARAM_NAME, new BooleanInputParameter(
              INCLUDE_MARKEDFOR_DELETE_PARAM_NAME, "<true|false>", false, true))
          .put(FILTER_PARAM_NAME, new FilterInputParameter(
              FILTER_PARAM_NAME, "none", false, "none"))
          .put(COLUMNS_PARAM_NAME, new TextInputParameter(
              COLUMNS_PARAM_NAME, "none", false, "none"))
          .build(),
      null).setShortUsage(snapshotListUsage);

  /**
   * Info accepts either a snapshot ID or a volume-and-name pair. All four parameters are optional
   * here, and snapshotInfo decides which lookup to run.
   */
  static final CLICommand snapshotInfoCommand = new CLICommand(
    "info",
    "usage : " + snapshotInfoUsage,
    SnapshotCommands.class,
    CLICommand.ExecutionTypeEnum.NATIVE,
    new ImmutableMap.Builder<String, BaseInputParameter>() 
      .put("cluster", new TextInputParameter(
          "cluster", "cluster name", false, null))
      .put(SNAPSHOT_PARAM_NAME, new TextInputParameter(
          SNAPSHOT_PARAM_NAME, "snapshotName", false, null))
      .put(RW_VOLUME_PARAM_NAME, new TextInputParameter(
          RW_VOLUME_PARAM_NAME, "volume", false, null))
      .put(SNAPSHOT_ID_PARAM_NAME, new TextInputParameter(
          SNAPSHOT_ID_PARAM_NAME, "snapshot ID", false, null))
      .build(),
    null
  ).setShortUsage(snapshotInfoUsage);

  /**
   * The snapshot ID is declared required, and processSizeUpdateRequest checks for it again,
   * reporting the usage text under code 22 if it is absent.
   */
  private static final BaseInputParameter sizeUpdateIdsParamConfig = new IntegerInputParameter(
      SIZEUPDATE_ID_PARAM, "id of the snapshot whose size needs to be updated", true,
      null);
  private static final BaseInputParameter sizeUpdateDelayParamConfig = new IntegerInputParameter(
      SIZEUPDATE_DELAY_PARAM, "No of minutes after which size needs to be updated", false,
      0);
  /**
   * The base volume parameters plus id and delay; the same duplicate-key rule as for create
   * applies to baseParams here.
   */
  private static final Map<String, BaseInputParameter> sizeUpdateParams = new ImmutableMap.Builder<String, BaseInputParameter>()
      .putAll(VolumeCommands.baseParams).put(SIZEUPDATE_ID_PARAM, sizeUpdateIdsParamConfig)
      .put(SIZEUPDATE_DELAY_PARAM, sizeUpdateDelayParamConfig).build();
  static final CLICommand sizeUpdateCommand = new CLICommand(
      "updatesize",
      "usage : " + snapshotSizeUpdateUsage,
      SnapshotCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      sizeUpdateParams,
      null)
      .setShortUsage(snapshotSizeUpdateUsage);

  /**
   * Maps each snapshot field to its proto field number, two output labels and a value type. The
   * same table feeds FilterUtil.compileFilter in preserve, getFilters in list,
   * FilterUtil.getColumns for the columns parameter, and the node names chosen by getName(terse)
   * in formatSnapshotInfo. A new field therefore needs an entry here and a matching branch in
   * formatSnapshotInfo.
   */
  private static Map<SnapshotInfoFields, FieldInfo> snapshotFieldTable = new ImmutableMap.Builder<SnapshotInfoFields, FieldInfo>()
      .put(SnapshotInfoFields.rwVolumeId,
          new FieldInfo(SnapshotInfoFields.rwVolumeId.getNumber(), "vid", "volumeid", Integer.class))
      .put(SnapshotInfoFields.snapshotId,
          new FieldInfo(SnapshotInfoFields.snapshotId.getNumber(), "id", "snapshotid", Integer.class))
      .put(SnapshotInfoFields.snapshotName,
          new FieldInfo(SnapshotInfoFields.snapshotName.getNumber(), "n", "snapshotname", String.class))
      .put(SnapshotInfoFields.rwVolumeName,
          new FieldInfo(SnapshotInfoFields.rwVolumeName.getNumber(), "vn", "volumename", String.class))
      .put(SnapshotInfoFields.volumePath,
          new FieldInfo(SnapshotInfoFields.volumePath.getNumber(), "vp", "volumepath", String.class))

      .put(SnapshotInfoFields.ownerName,
          new FieldInfo(SnapshotInfoFields.ownerName.getNumber(), "on", "ownername", String.class))
      .put(SnapshotInfoFields.ownerType,
          new FieldInfo(SnapshotInfoFields.ownerType.getNumber(), "ot", "ownertype", Integer.class))
      .put(SnapshotInfoFields.creationTime,
          new FieldInfo(SnapshotInfoFields.creationTime.getNumber(), "ct", "creationtime", Long.class))
      .put(SnapshotInfoFields.expiryTime,
          new FieldInfo(SnapshotInfoFields.expiryTime.getNumber(), "et", "expirytime", Long.class))
      .put(SnapshotInfoFields.cumulativeReclaimSizeMB,
          new FieldInfo(SnapshotInfoFields.cumulativeReclaimSizeMB.getNumber(), "cs", "cumulativeReclaimSizeMB",
              Long.class))
      .put(SnapshotInfoFields.ownedSize,
          new FieldInfo(SnapshotInfoFields.ownedSize.getNumber(), "owSz", "ownedsize", Long.class))
      .put(SnapshotInfoFields.sharedSize,
          new FieldInfo(SnapshotInfoFields.sharedSize.getNumber(), "shSz", "sharedSize", Long.class))
      .put(SnapshotInfoFields.numSizeUpdatesDesired,
          new FieldInfo(SnapshotInfoFields.numSizeUpdatesDesired.getNumber(), "nsud", "numSizeUpdatesDesired",
              Integer.class))
      .put(SnapshotInfoFields.numSizeUpdates,
          new FieldInfo(SnapshotInfoFields.numSizeUpdates.getNumber(), "nsu", "numSizeUpdates", Integer.class))
      .put(SnapshotInfoFields.sizeUpdateRequestedAt,
          new FieldInfo(SnapshotInfoFields.sizeUpdateRequestedAt.getNumber(), "sur", "sizeUpdateRequestedAt",
              Long.class))
      .put(SnapshotInfoFields.sizeUpdatedAt,
          new FieldInfo(SnapshotInfoFields.sizeUpdatedAt.getNumber(), "sua", "sizeUpdatedAt", Long.class))
      .put(SnapshotInfoFields.snapDeleteInProgress,
          new FieldInfo(SnapshotInfoFields.snapDeleteInProgress.getNumber(), "sdp", "snapDeleteInProgress",
              Integer.class))
      .put(SnapshotInfoFields.snapCreateInProgress,
          new FieldInfo(SnapshotInfoFields.snapCreateInProgress.getNumber(), "scp", "snapCreateInProgress",
              Integer.class))
      .put(SnapshotInfoFields.volumeSnapshotAces, new FieldInfo(SnapshotInfoFields.volumeSnapshotAces.getNumber(), "vsa",
              "volumeSnapshotAces", String.class)).build();

  static {
    // Scans every enum constant rather than using the table size, so the bit range reaches the
    // highest field number even when numbers skip values. If the numbers were 1 to 5 and 8, the
    // table would hold six entries, but the bit set must still reach index 8.
    int max = 0;
    for (SnapshotInfoFields value : SnapshotInfoFields.values()) {
      if (value.getNumber() > max) {
        max = value.getNumber();
      }
    }

    MAX_SNAPFIELDINFO = max;
  }


  /**
   * Subcommands registered under the snapshot parent. executeRealCommand needs a branch for each
   * name listed here; any other name falls through to the "Volume command failed" text.
   */
  public static CLICommand[] snapshotCommandsArray = {
      snapshotCreateCommand,
      snapshotRemoveCommand,
      snapshotRestoreCommand,
      snapshotRestoreStatusCommand,
      snapshotPreserveCommand,
      snapshotListCommand,
      sizeUpdateCommand,
      snapshotInfoCommand,
  };

  /**
   * Parent command that only prints usage through CLIUsageOnlyCommand; the work happens in
   * SnapshotCommands instances created for the children above.
   */
  public static CLICommand snapshotCommands =
          new CLICommand(
                  "snapshot",
                  "snapshot",
                  CLIUsageOnlyCommand.class,
                  CLICommand.ExecutionTypeEnum.NATIVE,
                  snapshotCommandsArray).setShortUsage("snapshot [create|info|list|remove|preserve]")
          ;

  /**
   * The user/group helper is created once per command instance, so every owner lookup during one
   * listing shares it.
   */
  public SnapshotCommands(ProcessedInput input, CLICommand cliCommand)
          throws CLIProcessingException {
    super(input, cliCommand);
    uInfo = new UnixUserGroupHelper();
  }

  /**
   * Dispatches on the subcommand name, ignoring case. Only list builds its output and RPC helper
   * here; the other handlers build their own. Every handler except list and updatesize is wrapped,
   * so any exception, including a CLIProcessingException already raised, is rethrown as a new
   * CLIProcessingException carrying the original as its cause.
   */
  @Override
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    LOG.debug("Processing CLDBProcessing::executeRealCommand");
    if (cliCommand.getCommandName().equalsIgnoreCase("list")) {
      CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
      CommandOutput output = new CommandOutput();
      output.setOutput(out);
      // The cluster is resolved before the fileserver helper is built, because the ACE and
      // attribute lookups reached from processResponse go through fsRpcUtils for that cluster.
      String clusterName = null ;
      if (isParamPresent("cluster")) {
        clusterName = getParamTextValue("cluster", 0);
      } else {
        clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
      }
      fsRpcUtils = new FSRpcUtils(clusterName, 
                getUserCredentials(), 1, ServerKeyType.ServerKey,
                0);

      // list is inherited from ListCommand and writes into out, which is already attached to
      // output.
      list(out);
      return output;
    } else if(cliCommand.getCommandName().equalsIgnoreCase("create")) {
      try {
        return snapshotCreate();
      } catch (Exception e) {
        throw new CLIProcessingException("Send request Exception", e);
      }
    } else if(cliCommand.getCommandName().equalsIgnoreCase("remove")) {
      try {
        return snapshotRemove();
      } catch (Exception e) {
        throw new CLIProcessingException("Send request Exception", e);
      }
    } else if(cliCommand.getCommandName().equalsIgnoreCase("restore")) {
      try {
        return snapshotRestore();
      } catch (Exception e) {
        throw new CLIProcessingException("Send request Exception", e);
      } 
    } else if(cliCommand.getCommandName().equalsIgnoreCase("restorestatus")) {
      try {
        return snapshotRestoreStatus();
      } catch (Exception e) {
        throw new CLIProcessingException("Send request Exception", e);
      } 
    } else if(cliCommand.getCommandName().equalsIgnoreCase("preserve")) {
      try {
        return snapshotPreserve();
      } catch (Exception e) {
        throw new CLIProcessingException("Send request Exception", e);
      }
    } else if ("updatesize".equalsIgnoreCase(cliCommand.getCommandName())) {
      // Left unwrapped because processSizeUpdateRequest turns its own exceptions into output
      // errors and never rethrows them.
      return processSizeUpdateRequest();

    } else if (cliCommand.getCommandName().equalsIgnoreCase("info")) {
      try {
        return snapshotInfo();
      } catch (Exception e) {
        throw new CLIProcessingException("Send request Exception", e);
      }
    } else {
        // An unrecognised subcommand name gives a plain text failure rather than an exception.
        return new TextCommandOutput("Volume command failed".getBytes());
    }
  }

  /**
   * Asks CLDB to recompute one snapshot's size, optionally after a delay. Every failure, including
   * a security exception, becomes an error entry in the returned output rather than a thrown
   * exception.
   */
  private CommandOutput processSizeUpdateRequest() throws CLIProcessingException {
    CommandOutput output = new CommandOutput();
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    output.setOutput(out);
    if (!isParamPresent(SIZEUPDATE_ID_PARAM)) {
      out.addError(new OutputError(22, snapshotSizeUpdateUsage));
      return output;
    }

    // With -id 42 -delay 30 the request carries snapshotId 42 and updateDelay 30. Without -delay,
    // updateDelay stays 0.
    int snapshotId = getParamIntValue(SIZEUPDATE_ID_PARAM, 0);
    int updateDelay = 0; // in minutes
    if (isParamPresent(SIZEUPDATE_DELAY_PARAM)) {
      updateDelay = getParamIntValue(SIZEUPDATE_DELAY_PARAM, 0);
    }
    
    CLDBProto.SnapshotSizeUpdateRequest.Builder req = CLDBProto.SnapshotSizeUpdateRequest.newBuilder()
        .setSnapshotId(snapshotId).setUpdateDelay(updateDelay);
    byte[] data = null;
    try {
      req.setCreds(getUserCredentials());

      // With -cluster the request names that cluster. Otherwise the overload without a cluster
      // name is used; the other RPC senders in this class follow the same split.
      if (isParamPresent("cluster")) {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0),
            MapRProgramId.CldbProgramId.getNumber(),
            CLDBProg.SnapshotSizeUpdateProc.getNumber(), req.build(),
            SnapshotSizeUpdateResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(MapRProgramId.CldbProgramId.getNumber(),
            CLDBProg.SnapshotSizeUpdateProc.getNumber(), req.build(),
            SnapshotSizeUpdateResponse.class);
      }

      // A null reply and a non-zero status both surface as error 10003. A zero status prints the
      // success text supplied by the server.
      if (data == null) {
        out.addError(new OutputError(10003, "Received null response from CLDB"));
      } else {
        CLDBProto.SnapshotSizeUpdateResponse resp = CLDBProto.SnapshotSizeUpdateResponse.parseFrom(data);
        if (resp.getStatus() == 0) {
          out.addMessage(resp.getSuccessMessage());
        } else {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, resp.getErrorMessage()));
        }
      }
    } catch (MaprSecurityException e) {
      // Unlike snapshotRestore and the lookups, this handler reports a MaprSecurityException as an
      // error entry instead of rethrowing it.
      out.addError(new CommandOutput.OutputHierarchy.OutputError(10003,
          "encounterd MaprSecurityException..." + e.getMessage()));
    } catch (Exception e) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(10003,
          "encounterd exception..." + e.getMessage()));
    }

    return output;
  }

  /**
   * Function to remove snapshots.
   */
  private CommandOutput snapshotRemove() throws CLIProcessingException {
    // Runs up to two independent removal passes in one call: first every ID in -snapshots, then
    // the -volume/-snapshotname pair if both are present. Errors accumulate in out, and the method
    // throws only when snapshotRemoveInternal does, which happens on a security exception.
    CommandOutput output = new CommandOutput();
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    output.setOutput(out);

    if (isParamPresent(SNAPSHOTS_ID_PARAM_NAME)) {
      // Remove the snapshots
      String snapshotIds = getParamTextValue(SNAPSHOTS_ID_PARAM_NAME, 0);
      // IDs are parsed one at a time just before each RPC. For "5,x,7", snapshot 5 is removed, x
      // adds error 22 and ends the loop, and 7 is never attempted. Entries are not trimmed, so "5,
      // 7" stops at " 7".
      String[] ids = snapshotIds.split(",");
      for (String id : ids) {
        CLDBProto.SnapshotRemoveRequest.Builder snapshotRemove = CLDBProto.SnapshotRemoveRequest.newBuilder();

        // Convert the ID into Integer
        try {
          snapshotRemove.setSnapshotId(Integer.valueOf(id));
        } catch (NumberFormatException e) {
          out.addError(new OutputError(22, "Error parsing snapshot IDs"));
          // Don't try to remove further snapshots
          break;
        }

        int status = snapshotRemoveInternal(snapshotRemove);

        if (status == 0) {
          LOG.info("Snapshot removed for " + id);
        } else {
          LOG.error("Snapshot remove failed with status " + status);
          // Status 115 gets a specific mirroring message under code 10003. Any other non-zero
          // status is reported with the status itself as the error code and its Errno text.
          if (status == 115) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003,
                "Snapshot Remove: Operation failed, snapshot can't be created or removed when mirroring is in progress for the volume"));
          } else {
            out.addError(new OutputError(status, 
                "Snapshot Remove: Operation failed, " + Errno.toString(status)));
          }
        }
      }
    }

    if (isParamPresent(RW_VOLUME_PARAM_NAME) && isParamPresent(SNAPSHOT_PARAM_NAME)) {
      String rwVolumeName = getParamTextValue(RW_VOLUME_PARAM_NAME, 0);
      String snapshotName = getParamTextValue(SNAPSHOT_PARAM_NAME, 0);
      CLDBProto.SnapshotRemoveRequest.Builder snapshotRemove = CLDBProto.SnapshotRemoveRequest.newBuilder();

      // The name-based request sets removeNow, which the ID-based requests above do not.
      snapshotRemove.setRemoveNow(true)
          .setRwVolumeName(rwVolumeName)
          .setSnapshotName(snapshotName);
      int status = snapshotRemoveInternal(snapshotRemove);
      if (status == 0) {
        LOG.info("Snapshot removed for volume " + rwVolumeName + " snapshot name " 
          + snapshotName);
      } else {
        LOG.error("Snapshot for volume " + rwVolumeName + " snapshot name " + snapshotName +  " failed with status " + status);
        if (status == 115) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(10003,
              "Snapshot Remove: Operation failed, snapshot can't be created or removed when mirroring is in progress for the volume"));
        } else {
          out.addError(new OutputError(status, "Snapshot Remove: Operation failed, " + Errno.toString(status)));
        }
      }
    }

    // The usage error appears only when neither a complete volume/name pair nor an ID list was
    // given. A lone -volume or a lone -snapshotname, without IDs, therefore ends here with nothing
    // removed.
    if ((!(isParamPresent(RW_VOLUME_PARAM_NAME) && isParamPresent(SNAPSHOT_PARAM_NAME)))
          && (!isParamPresent(SNAPSHOTS_ID_PARAM_NAME))) {
      out.addError(new OutputError(22,
          "Please specify both snapshot name and volume name, or just snapshot id.\n" + snapshotRemoveUsage));
    }

    return output;
  }

  /**
   * Internal function to call the snapshot remove the same for volume and 
   * the snapshots.
   */
  private int snapshotRemoveInternal(CLDBProto.SnapshotRemoveRequest.Builder snapshotRemoveBuilder)
      throws CLIProcessingException {
    // Returns the CLDB status for one removal, or 10003 when sending or parsing fails. The
    // CLIProcessingException thrown for a null reply sits inside the try, so the general handler
    // catches it and it also ends as 10003. Only MaprSecurityException escapes to the caller,
    // wrapped. Callers set the removal key on the builder, and this method adds the credentials.
    byte[] data = null;
    try {
      snapshotRemoveBuilder.setCreds(getUserCredentials());
      if (isParamPresent("cluster")) {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
            getParamTextValue("cluster", 0),
            MapRProgramId.CldbProgramId.getNumber(),
            CLDBProg.SnapshotRemoveProc.getNumber(),
            snapshotRemoveBuilder.build(),
            SnapshotRemoveResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
            MapRProgramId.CldbProgramId.getNumber(),
            CLDBProg.SnapshotRemoveProc.getNumber(),
            snapshotRemoveBuilder.build(),
            SnapshotRemoveResponse.class);
      }
      if (data == null) {
        throw new CLIProcessingException("Exception while processing RPC");
      }

      CLDBProto.SnapshotRemoveResponse resp = CLDBProto.SnapshotRemoveResponse.parseFrom(data);
      if (resp.getStatus() == 0) {
        LOG.info("Snapshot removed succeded ");
      } else {
        LOG.error("Snapshot remove failed with status " + resp.getStatus());
      }
      // The raw status is returned so that the caller can pick the user-facing message.
      return resp.getStatus();
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException(e);
    } catch (Exception e) {
      LOG.error("Send request Exception", e);
      return 10003;
    }
  }

  /**
   * Function to restore snapshot.
   */
  private CommandOutput snapshotRestore() throws CLIProcessingException {
    // Sends one restore request for the volume and snapshot pair. A zero status only means the
    // restore was queued; restorestatus reports how far it has progressed.
    CommandOutput output = new CommandOutput();
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    output.setOutput(out);
    byte[] data = null;
    String msg = "";
    String rwVolumeName = getParamTextValue(RW_VOLUME_PARAM_NAME, 0);
    String snapshotName = getParamTextValue(SNAPSHOT_PARAM_NAME, 0);
    // Force falls back to false when the flag is absent.
    boolean forceRestore = isParamPresent(FORCE_RESTORE) ? getParamBooleanValue(FORCE_RESTORE, 0) : false;

    CLDBProto.SnapshotRestoreRequest.Builder snapshotRestore = CLDBProto.SnapshotRestoreRequest.newBuilder();
    snapshotRestore.setRwVolumeName(rwVolumeName)
          .setSnapshotName(snapshotName)
          .setForceRestore(forceRestore)
          .setCreds(getUserCredentials());
    try {
      if (isParamPresent("cluster")) {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
              getParamTextValue("cluster", 0),
              MapRProgramId.CldbProgramId.getNumber(),
              CLDBProg.SnapshotRestoreProc.getNumber(),
              snapshotRestore.build(),
              SnapshotRestoreResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
              MapRProgramId.CldbProgramId.getNumber(),
              CLDBProg.SnapshotRestoreProc.getNumber(),
              snapshotRestore.build(),
              SnapshotRestoreResponse.class);
      }
      // This throw sits inside the try, so a null reply is reported by the general handler as
      // error 10003 rather than propagated.
      if (data == null) {
        throw new CLIProcessingException("Exception while processing RPC");
      }
      CLDBProto.SnapshotRestoreResponse resp = CLDBProto.SnapshotRestoreResponse.parseFrom(data);
      if (resp.getStatus() == 0) {
         msg = "Snapshot Restore queued for volume " + rwVolumeName + 
            ", snapshot name " + snapshotName;
         // The gfsck hint is appended only when the reply both carries the flag and sets it to
         // true.
         if (resp.hasNeedsGfsck() && resp.getNeedsGfsck()) {
            msg = msg + ", Run gfsck after completion";
         }
         LOG.info(msg);
         out.addMessage(msg);
      } else {
         // A message supplied by the server takes priority over the generic text. In both cases
         // the reply status is used as the error code.
         if (resp.hasErrMsg()) {
            msg = "Snapshot Restore: " + resp.getErrMsg();
         } else {
            msg = "Snapshot Restore for volume " + rwVolumeName + 
            ", snapshot name " + snapshotName +  " failed with error " + 
            resp.getStatus();
         }
         LOG.error(msg);
         out.addError(new OutputError(resp.getStatus(), msg));
      }
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException(e);
    } catch (Exception e) {
      out.addError(new OutputError(10003, "Send request Exception: " + e));
    }
    return output;
  }

  /**
   * Integer percentage of containers restored, rounded down: 3 of 8 gives 300 / 8 = 37. The zero
   * check avoids dividing by zero when no containers are counted, and multiplying by 100L keeps
   * the product in long arithmetic.
   */
  private int CalculateSnapshotRestoreProgress(CLDBProto.SnapshotRestoreStatusInfo statusInfo ) {
       if (statusInfo.getNumContainersTotal() == 0) {
           return 0;
       }
       Long perc  = ((statusInfo.getNumContainersSuccess() * 100L) / 
                     statusInfo.getNumContainersTotal());
       return perc.intValue();
  }

  /**
   * Always writes the target snapshot name and a progress string such as "25%" for 5 of 20
   * containers. The four container counters are added only in verbose mode.
   */
  private void addSnapshotRestoreStatus(CLDBProto.SnapshotRestoreStatusResponse resp,  
                            OutputHierarchy.OutputNode statusNode, 
                            CLDBProto.SnapshotRestoreStatusInfo statusInfo, 
                            boolean verbose) {
        statusNode.addNode(new OutputHierarchy.OutputNode("targetsnapshot", statusInfo.getSnapshotName()));
        statusNode.addNode(new OutputHierarchy.OutputNode("progress",Integer.toString(
        CalculateSnapshotRestoreProgress(statusInfo)) + "%"));
        if (verbose) {
           statusNode.addNode(new OutputHierarchy.OutputNode("numcontainerstotal", 
                                   statusInfo.getNumContainersTotal()));
           statusNode.addNode(new OutputHierarchy.OutputNode("numcontainersinprogress", 
                                   statusInfo.getNumContainersInProgress()));
           statusNode.addNode(new OutputHierarchy.OutputNode("numcontainerssuccess", 
                                   statusInfo.getNumContainersSuccess()));
           statusNode.addNode(new OutputHierarchy.OutputNode("numcontainersinretrywait", 
                                   statusInfo.getNumContainersInRetryWait()));
        }
  }

  /**
   * Function to get snapshot restore status info.
   */
  private CommandOutput snapshotRestoreStatus() throws CLIProcessingException {
    // Queries the restore state of one volume. On success, one status node built by
    // addSnapshotRestoreStatus is added. On failure, the server's message or a generic text is
    // added with the reply status as the code.
    CommandOutput output = new CommandOutput();
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    output.setOutput(out);
    byte[] data = null;
    String msg = "";
    String rwVolumeName = getParamTextValue(RW_VOLUME_PARAM_NAME, 0);
    // Verbose falls back to false when the flag is absent.
    boolean verbose = isParamPresent(VERBOSE_STATUS) ? getParamBooleanValue(VERBOSE_STATUS, 0) : false;

    CLDBProto.SnapshotRestoreStatusRequest.Builder snapshotRestoreStatus = CLDBProto.SnapshotRestoreStatusRequest.newBuilder();
    snapshotRestoreStatus.setRwVolumeName(rwVolumeName)
                         .setCreds(getUserCredentials());
    try {
      if (isParamPresent("cluster")) {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
              getParamTextValue("cluster", 0),
              MapRProgramId.CldbProgramId.getNumber(),
              CLDBProg.SnapshotRestoreStatusProc.getNumber(),
              snapshotRestoreStatus.build(),
              SnapshotRestoreStatusResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
              MapRProgramId.CldbProgramId.getNumber(),
              CLDBProg.SnapshotRestoreStatusProc.getNumber(),
              snapshotRestoreStatus.build(),
              SnapshotRestoreStatusResponse.class);
      }
      if (data == null) {
        // As in snapshotRestore, this throw is caught by the general handler below and reported as
        // error 10003.
        throw new CLIProcessingException("Exception while processing RPC");
      }
      CLDBProto.SnapshotRestoreStatusResponse resp = CLDBProto.SnapshotRestoreStatusResponse.parseFrom(data);
      if (resp.getStatus() == 0) {
        OutputHierarchy.OutputNode statusNode = new OutputHierarchy.OutputNode();
        addSnapshotRestoreStatus(resp, statusNode,resp.getStatusInfo(), verbose);
        out.addNode(statusNode);
      } else {
        if (resp.hasErrMsg()) {
            msg = "Snapshot Restore status check: " + resp.getErrMsg();
        } else {
            msg = "Snapshot Restore status check for volume " + rwVolumeName + 
            " failed with error " + resp.getStatus();
        }
        LOG.error(msg);
        out.addError(new OutputError(resp.getStatus(), msg));
      }
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException(e);
    } catch (Exception e) {
      out.addError(new OutputError(10003, "Send request Exception: " + e));
    }
    return output;
  }


  /**
   * Function to mark snapshots of the given volumes, paths, filter or
   * snapshot IDs as preserved.
   */
  CommandOutput snapshotPreserve() throws CLIProcessingException {
    // Only one selector reaches the request, checked in the order volume, snapshot IDs, filter,
    // path. For example, with both -volume and -path given, the paths are ignored. Whatever is
    // selected goes to CLDB in a single SnapshotsPreserve RPC.
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    CommandOutput output = new CommandOutput();
    output.setOutput(out);

    // Check which of the selecting parameters are passed
    boolean isVolumeParamPresent = isParamPresent(SNAPSHOT_PARAM_VOL_NAME);
    boolean isPathParamPresent = isParamPresent(SNAPSHOT_PARAM_VOL_PATH);
    boolean isFilterParamPresent = isParamPresent(FILTER_PARAM_NAME);
    boolean isSnapshotIdspParamPresent = isParamPresent(SNAPSHOTS_ID_PARAM_NAME);

    // Rejecting the call up front keeps a request with no selection from being sent.
    if(!(isVolumeParamPresent||isPathParamPresent||
           isFilterParamPresent||isSnapshotIdspParamPresent)) {
      out.addError(new OutputError(22,
             "Neither of parameters is passed."));

      return output;
    }

    CLDBProto.SnapshotsPreserveRequest.Builder snapPreserveReqBuilder =
       CLDBProto.SnapshotsPreserveRequest.newBuilder();

    // Each volume name becomes a SnapshotInfo that carries only the volume name, and names are not
    // trimmed.
    if(isVolumeParamPresent) {
       String volumeNamesStr = getParamTextValue(SNAPSHOT_PARAM_VOL_NAME, 0);
       String volumeNames[] = volumeNamesStr.split(",");
       if(volumeNames == null) {
           out.addError(new OutputError(22,
               "Volumes were not provided").setField(SNAPSHOT_PARAM_VOL_NAME));
           return output;
       }

       // Create the SnapshotsPreserveRequest Object
       for (String volumeName : volumeNames) {
           CLDBProto.SnapshotInfo sInfo = CLDBProto.SnapshotInfo.newBuilder()
	        .setRwVolumeName(volumeName).build();	
           snapPreserveReqBuilder.addSnapshotInfos(sInfo);
       }
    } else if(isSnapshotIdspParamPresent) {
       String snapshotStringIdsStr = getParamTextValue(SNAPSHOTS_ID_PARAM_NAME, 0);
       String snapshotStringIds[] = snapshotStringIdsStr.split(",");
       if (snapshotStringIds == null) {
          out.addError(new OutputError(22,
              "SnapshotIds were not provided").setField(SNAPSHOTS_ID_PARAM_NAME));
          return output;
       }
       // A non-numeric ID adds error 22 and is skipped, while the rest are still sent: "3,abc,9"
       // sends 3 and 9. If every ID fails, the request is still sent with no snapshot infos.
       for (String snapshotIdStr : snapshotStringIds) {
           try {
               Integer snapId = Integer.valueOf(snapshotIdStr);
               CLDBProto.SnapshotInfo sInfo = CLDBProto.SnapshotInfo.newBuilder().setSnapshotId(snapId).build();
               snapPreserveReqBuilder.addSnapshotInfos(sInfo);
           } catch (NumberFormatException nfe) {
               LOG.error("SnapshotID is not Integer: " + snapshotIdStr + ". Processing the rest");
               out.addError(new OutputError(22,
                   "SnapshotID is not Integer: " + snapshotIdStr + ". Processing the rest"));
           }
        }
    } else if(isFilterParamPresent) {
       List<Filter> filters = new ArrayList<Filter>();
       String filterString = getParamTextValue(FILTER_PARAM_NAME, 0);
       // The "none" sentinel leaves the filter list empty. Otherwise the text is compiled against
       // snapshotFieldTable, and a compile failure returns before any RPC.
       if (filterString != null && !filterString.equals("none")) {
	   try {
	       List<String> filterStrings = new ArrayList<String>();
	       filterStrings.add(filterString);
	       filters = FilterUtil.compileFilter(snapshotFieldTable, filterStrings);
	   } catch (FilterProcessingException fpe) {
	       LOG.error("Exception while processing filter parameter: " + filterString, fpe);
	       out.addError(new OutputError(22, 
		    "Exception while processing filter parameter: " + filterString).setField(FILTER_PARAM_NAME));
	       return output;
	   }
       }

       snapPreserveReqBuilder.addAllFilter(filters);  
    } else if(isPathParamPresent) {
          String svolumePathesStr = getParamTextValue(SNAPSHOT_PARAM_VOL_PATH, 0);
          String volumePathes[] = svolumePathesStr.split(",");
          if(volumePathes == null) {
          out.addError(new OutputError(22,
              "Volume Paths were not provided").setField(SNAPSHOT_PARAM_VOL_PATH));
          return output;
          }
          // Paths are passed to CLDB exactly as split, without lookup or trimming.
          snapPreserveReqBuilder.addAllRwVolumePath(Arrays.asList(volumePathes));
    }

    byte[] data = null;
    try {
      snapPreserveReqBuilder.setCreds(getUserCredentials());
      if (isParamPresent("cluster")) {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
            getParamTextValue("cluster", 0),
            MapRProgramId.CldbProgramId.getNumber(),
            CLDBProg.SnapshotsPreserveProc.getNumber(),
            snapPreserveReqBuilder.build(), SnapshotsPreserveResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
            MapRProgramId.CldbProgramId.getNumber(),
            CLDBProg.SnapshotsPreserveProc.getNumber(),
            snapPreserveReqBuilder.build(), SnapshotsPreserveResponse.class);
      }
      // A missing reply is reported as a connection failure under code 10009.
      if (data == null) {
        LOG.error("SnapshotPreserve : Exception while processing RPC");
        out.addError(new OutputError(10009,
            "Couldn't connect to the CLDB service to do SnapshotPreserve"));
        return output;
      }
      CLDBProto.SnapshotsPreserveResponse resp = CLDBProto.SnapshotsPreserveResponse
          .parseFrom(data);
      // Statuses 0 and 9 are both handled as success, and either may list volumes the caller lacks
      // permission on. Those are joined into one warning, such as "Warning: Caller does not have
      // permissions for volumes a, b". Status 1 is reported as missing privileges, and any other
      // status as a generic failure.
      if (resp.getStatus() == 0 || resp.getStatus() == 9) {
        if (resp.getVolumesWithoutPermsCount() > 0) {
          String warnMsg = "Warning: Caller does not have permissions for volumes ";
          boolean addComma = false;
          for (String volName : resp.getVolumesWithoutPermsList()) {
            if (addComma) {
              warnMsg += ", " + volName;
            } else {
              warnMsg += volName;
              addComma = true;
            }
          }
          out.addMessage(warnMsg);
        }
      } else if (resp.getStatus() == 1) {
        out.addError(new OutputError(10003,
            "Failed to preserve snapshots since the caller does not have privileges"));
      } else {
        out.addError(new OutputError(10003, "Snapshots Preserve Operation failed"));
      }
    } catch (MaprSecurityException e) {
      // Security exceptions are rethrown wrapped, while every other exception becomes error 10009.
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      LOG.error("Exception while trying to preserve snapshots", e);
      out.addError(new OutputError(10009,
          "Exception while trying to preserve snapshots"));
    }
    return output;
  }

  /**
   * Starts with bits 0 through MAX_SNAPFIELDINFO set, which selects every field. When -columns
   * holds anything other than "none", the set returned by FilterUtil.getColumns replaces this
   * default rather than narrowing it. processResponse calls this once per response page.
   */
  private BitSet getColumns() throws CLIProcessingException{
    BitSet columns = new BitSet (snapshotFieldTable.size());
    columns.set(0,MAX_SNAPFIELDINFO+1);
    String columnsString = getParamTextValue(COLUMNS_PARAM_NAME, 0);
    if (columnsString != null && !columnsString.equals("none")) {
         columns = FilterUtil.getColumns(
             snapshotFieldTable, columnsString.trim());
    } 
    return columns;
  }
  
  /**
   * Builds the first list request from the parsed filters, a limiter, the credentials, the
   * optional ignoreMarkedForDelete flag and a volume or path selection. -volume takes precedence,
   * and -path is used only when -volume is absent; both accept comma-separated lists.
   */
  private SnapshotListRequest.Builder getSnapshotListRequestBuilder() throws CLIProcessingException {
    SnapshotListRequest.Builder snapList = SnapshotListRequest.newBuilder();
    snapList.addAllFilter(getFilters(snapshotFieldTable, FILTER_PARAM_NAME));
    // The first limiter passes -start both as the previous start and as the original start, with a
    // previous count of 0 and NUM_SNAPSHOTS_PER_RPC as the page size.
    snapList.setLimiter(getNextLimiter(getParamIntValue(START_PARAM_NAME, 0), 0, 
        getParamIntValue(START_PARAM_NAME, 0), getParamIntValue(LIMIT_PARAM_NAME, 0), NUM_SNAPSHOTS_PER_RPC));
    snapList.setCreds(getUserCredentials());
    if (isParamPresent(INCLUDE_MARKEDFOR_DELETE_PARAM_NAME)) {
      boolean includeMarkedForDelete = getParamBooleanValue(INCLUDE_MARKEDFOR_DELETE_PARAM_NAME, 0);
      snapList.setIgnoreMarkedForDelete(includeMarkedForDelete);
    }
    if (isParamPresent("volume")) {
      String volumeNames = getParamTextValue("volume", 0);
      snapList.addAllRwVolumeNames(Arrays.asList(volumeNames.split(",")));
    } else if(isParamPresent("path")) {
      String volumePaths = getParamTextValue("path", 0);
      snapList.addAllRwVolumePaths(Arrays.asList(volumePaths.split(",")));
    }
    return snapList;
  }

  /**
   * Turns a protobuf parse failure into CLIProcessingException, so sendRequest reports only one
   * exception type.
   */
  private SnapshotListResponse getSnapshotListResponse(byte[] replyData) throws CLIProcessingException {
    SnapshotListResponse resp = null;
    try {
      resp = SnapshotListResponse.parseFrom(replyData);
    } catch (InvalidProtocolBufferException ipbe) {
      throw new CLIProcessingException(
          "Exception while parsing the RPC response data into SnapshotListResponse proto object.", ipbe);
    }
    return resp;
  }
  
  /**
   * With no previous request, this builds from the command parameters. Otherwise it copies the
   * previous request, so the filters, volumes and credentials carry over unchanged. When a
   * previous response exists, only the limiter is replaced, computed from the previous start, the
   * number of snapshots returned and the original -start and -limit.
   */
  @Override
  public SnapshotListRequest buildNextRequest(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
    SnapshotListRequest.Builder newReqBuilder = null;
    if (prevReq != null) {
      newReqBuilder = SnapshotListRequest.newBuilder((SnapshotListRequest) prevReq);
    } else {
      newReqBuilder = getSnapshotListRequestBuilder();
    }
    if (prevResp != null) {
      int prevStart = newReqBuilder.getLimiter().getStart();
      int prevCount = ((SnapshotListResponse)prevResp).getSnapshotsCount();
      int origStart = getParamIntValue(START_PARAM_NAME, 0);
      int origLimit = getParamIntValue(LIMIT_PARAM_NAME, 0);
      newReqBuilder.setLimiter(
          getNextLimiter(prevStart, prevCount, origStart, origLimit, NUM_SNAPSHOTS_PER_RPC));
    }
    return newReqBuilder.build();
  }

  @Override
  public boolean hasMore(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
    // Passes the original -start and -limit, the start of the request just sent and the count it
    // returned to the inherited hasMore. The casts require prevReq and prevResp to be a
    // SnapshotListRequest and a SnapshotListResponse.
    return hasMore(getParamIntValue(START_PARAM_NAME, 0), getParamIntValue(LIMIT_PARAM_NAME, 0),
        ((SnapshotListRequest)prevReq).getLimiter().getStart(),
        ((SnapshotListResponse)prevResp).getSnapshotsCount());
  }

  /**
   * Formats each snapshot on its own, so a failure on one entry adds error 22 and the rest are
   * still listed. Only the exact output value "terse" selects terse labels. A non-zero response
   * status adds a single error carrying that status and lists nothing.
   */
  @Override
  public void processResponse(OutputHierarchy out, MessageLite response) throws CLIProcessingException {
    SnapshotListResponse resp = (SnapshotListResponse) response;
    boolean terse = getParamTextValue(OUTPUT_PARAM_NAME, 0).equals("terse"); 
    BitSet columns = getColumns();
    if (resp.getStatus() == 0) {
      for (SnapshotInfo s : resp.getSnapshotsList()) {
        try {
          OutputNode snapInfo = formatSnapshotInfo(out, s, terse, columns);
          out.addNode(snapInfo);
        } catch (CLIProcessingException e) {
          out.addError(new OutputError(22, e.getMessage()));
        } catch (Exception e) {
          LOG.error("Exception while trying to list snapshots", e);
          out.addError(new OutputError(22, "Exception while trying to list snapshots"));
        }
      }
      // The total is set only when the reply carries one.
      if (resp.hasTotal()) {
        out.setTotal(resp.getTotal());
      }
    } else {
      out.addError(new OutputError(resp.getStatus(), Errno.toString(resp.getStatus())));
    }
  }

  /**
   * Sends GetVolumeAce for the snapshot's root container through fsRpcUtils, which must already be
   * built. The returned int is the send status; the decoded reply, with its own status, is left in
   * msgStatus for formatSnapshotVolumeAces.
   */
  int  getSnapshotVolumeAces(SnapshotInfo s, GetVolumeAceResponseMsgStatus msgStatus) throws Exception {
     Fileserver.GetVolumeAceRequest req = Fileserver.GetVolumeAceRequest.newBuilder().setCid(s.getRootContainerId()).build();
     int status = fsRpcUtils.SendRequestToCid(s.getRootContainerId(),
                false,
                MapRProgramId.FileServerProgramId.getNumber(),
                Fileserver.FSProg.GetVolumeAceProc.getNumber(),
                req,
                msgStatus);
    return status;
  }

  int  getSnapshotSecuritryPolicy(SnapshotInfo s, 
                              GetAttrResponseMsgStatus msgStatus) throws Exception {
    // Builds a fid from the root container ID and the fixed suffix ".23.2", then sends a Getattr
    // for it to that container with the caller's credentials. As with the ACE call, the return
    // value is the send status, and the reply is left in msgStatus.
    String fidstr = s.getRootContainerId() + ".23.2";
    FidMsg fid = MapRCliUtil.stringToFid(fidstr);
    Fileserver.GetattrRequest req = Fileserver.GetattrRequest.newBuilder().setNode(fid).setCreds(getUserCredentials()).build();
    int status = fsRpcUtils.SendRequestToCid(s.getRootContainerId(),
                false,
                MapRProgramId.FileServerProgramId.getNumber(),
                Fileserver.FSProg.GetattrProc.getNumber(),
                req,
                msgStatus);
    return status;
  }

  /**
   * Produces a volumeSnapshotAces node. A zero-status reply with no entries, or a reply with
   * status 2 (logged as ENOENT), gives readAce and writeAce both set to "p". Otherwise each entry
   * is rendered as an infix expression under readAce or writeAce, depending on its access type.
   * Any other reply status returns the node with no children.
   */
  OutputNode formatSnapshotVolumeAces(GetVolumeAceResponseMsgStatus msgStatus) throws Exception {
    Fileserver.GetVolumeAceResponse getvolAceResp = msgStatus.GetMsg();
    OutputNode volumeAcesNode = new OutputNode("volumeSnapshotAces");
    if (getvolAceResp.getStatus() == 0) {
          if (getvolAceResp.getVolumeAces().getAcesCount() == 0) {
              LOG.debug("GetVolumeAce RPC returned 0 , using deafult.");
              volumeAcesNode.addNode(new OutputNode("readAce", "p"));
              volumeAcesNode.addNode(new OutputNode("writeAce", "p"));
	  } else {
              for (VolumeAceEntry volumeAceEntry :
                   getvolAceResp.getVolumeAces().getAcesList()) {
                  // TODO add the ids if needed.
                  LOG.debug("GetVolumeAce: " +  volumeAceEntry.getAccessType().name()
                    + " : " + AceHelper.toInfix(volumeAceEntry.getExpr().toStringUtf8()));
                  if (volumeAceEntry.getAccessType() == VolumeActions.VOLUME_READ) {
                      volumeAcesNode.addNode(new OutputNode("readAce",
                              AceHelper.toInfix(volumeAceEntry.getExpr().toStringUtf8())));
                  } else if (volumeAceEntry.getAccessType() == VolumeActions.VOLUME_WRITE) {
                      volumeAcesNode.addNode(new OutputNode("writeAce",
                              AceHelper.toInfix(volumeAceEntry.getExpr().toStringUtf8())));
                  } else {
                      Assert.assertNotNull(null); // this should not happen.
                  }
               }
         }
     } else if (getvolAceResp.getStatus() ==  2) {
              LOG.debug("GetVolumeAce RPC returned ENOENT , using deafult.");
              volumeAcesNode.addNode(new OutputNode("readAce", "p"));
              volumeAcesNode.addNode(new OutputNode("writeAce", "p"));
     }
      return volumeAcesNode;
  }
  
  @Override
  public SnapshotListResponse sendRequest(MessageLite request) throws CLIProcessingException {
    // A send failure is rethrown as CLIProcessingException. A null reply is only logged and
    // returned as null, which any caller of this hook has to handle.
    SnapshotListRequest req = (SnapshotListRequest) request;
    byte[] replyData = null;
    try {
      if (isParamPresent("cluster")) {
        replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
            getParamTextValue("cluster", 0),
            MapRProgramId.CldbProgramId.getNumber(),
            CLDBProg.SnapshotListProc.getNumber(),
            req, SnapshotListResponse.class);
      } else {
        replyData = CLDBRpcCommonUtils.getInstance().sendRequest(MapRProgramId.CldbProgramId.getNumber(),
            CLDBProg.SnapshotListProc.getNumber(), req, SnapshotListResponse.class);
      }
    } catch (Exception e) {
      throw new CLIProcessingException(e);
    }

    if (replyData != null) {
      return getSnapshotListResponse(replyData);
    } else {
      LOG.error("RPC Request to list Nodes failed. No data returned");
      return null;
    }
  }

  /**
   * Function to create a snapshot with the given name for each of the given
   * volumes.
   * 
   * The snapshot is not created while mirroring is in progress for the volume.
   */
  CommandOutput snapshotCreate() throws CLIProcessingException {
    // Creates the snapshot named by -snapshotname on each volume in the comma-separated -volume
    // list through MapRFileSystem.createSnapshot. An unknown volume, invalid characters or a
    // missing master server adds an error and moves on to the next volume. An over-long name or a
    // bad -retain value returns at once and leaves the remaining volumes untouched.
    CommandOutput output = new CommandOutput();
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    output.setOutput(out);

    // The volume parameter may hold a comma separated list of volume names.
    List<String> rwVolumeNames = new ArrayList<String>();
    String name = getParamTextValue(SNAPSHOT_PARAM_VOL_NAME, 0);
    // "v1,v2" gives two volumes. Nothing is trimmed, so "v1, v2" looks up " v2".
    if (name.contains(",")) {
        rwVolumeNames.addAll(Arrays.asList(name.split(",")));
    } else {
        rwVolumeNames.add(name);
    }

    MapRFileSystem fs = MapRCliUtil.getMapRFileSystem();
    String cluster = null ;
    // cluster stays null without -cluster, and that null is passed unchanged to createSnapshot and
    // lookupSnapshotByName.
    if (isParamPresent("cluster")) {
        cluster = getParamTextValue("cluster", 0);
    }

    for(String rwVolumeName:rwVolumeNames) {
        String snapshotName = getParamTextValue(SNAPSHOT_PARAM_NAME, 0);
        // The lookup supplies the volume ID and root container ID that createSnapshot needs. A
        // null result covers both a missing volume and any RPC failure, and both are reported as
        // ENOENT.
        CLDBProto.VolumeInfo vInfo = volumeLookup(rwVolumeName);
        if (vInfo == null) {
          out.addError(new OutputError(Errno.ENOENT, 
            "Snapshot Create: Could not find information about Volume: '" + rwVolumeName + "'. " + 
            Errno.toString(Errno.ENOENT)));
          LOG.error("SnapshotCreate: Could not find Volume Info of " + rwVolumeName);
          continue;
        }

        // The length check returns at once. The character check below only skips the current
        // volume, so an invalid name repeats its error for every volume that was found.
        if (!VolumeUtils.isValidSnapshotNameLength(snapshotName)) {
           out.addError(new OutputError(22, "Invalid Snapshot Name " + snapshotName +
              ", Exceeds allowed length of " + VolumeUtils.validSnapshotNameLength() +
              " characters").setField(SNAPSHOT_PARAM_NAME));
           return output;
        }

        if (!VolumeUtils.isValidSnapshotName(snapshotName)) {
          out.addError(new OutputError(22,
                 "SnapshotCreate: Invalid Snapshot Name.  Allowed characters " +
                 VolumeUtils.getValidName()).setField(SNAPSHOT_PARAM_NAME));
          output.setOutput(out);
          continue;
        }

        // From CLDB's response, we get the container information of RW container
        // of a volume.
        ContainerInfo rootCInfo = vInfo.getRootContainer();

        // A root container with no master server skips that volume with error 61.
        if (!rootCInfo.hasMServer()) {
           out.addError(new OutputError(61,
              "Snapshot Create: Could not find primary server for root of Volume: " +
              rwVolumeName + Errno.toString(61)));
           LOG.error("SnapshotCreate: Could not find primary server for Volume Info of " + rwVolumeName);
           continue;
         }

        // There is snapshot expiration time; get it from the user
        long expirationTime = 0l;;
        // Exactly two tokens are needed: a count and a RetainTimeUnitsEnum constant name, matched
        // case-sensitively. "3d" yields an expiry three days from now. "3" alone, "3dx" (valueOf
        // fails on "dx") and "0d" (getSnapshotEndTime returns 0) all leave expirationTime at 0 and
        // abort with error 22. A leading sign is skipped by find(), so "-2d" is read as 2 d.
        if (isParamPresent(SNAPSHOT_EXPIRY_PARAM_NAME)) {
          Matcher m = p.matcher(getParamTextValue(SNAPSHOT_EXPIRY_PARAM_NAME, 0));
          List<String> frequencyAndTimeUnit = new ArrayList<String>();
          while (m.find()) {
            frequencyAndTimeUnit.add(m.group().trim());
          }
          if (frequencyAndTimeUnit.size() == 2) {
            try {
              RetainPeriod.Builder retainBuilder = RetainPeriod.newBuilder();
              retainBuilder.setNumberOfUnits(Integer.valueOf(frequencyAndTimeUnit.get(0)));
              retainBuilder.setTimeUnitsEnum(RetainTimeUnitsEnum.valueOf(frequencyAndTimeUnit.get(1)));
              RetainPeriod rPeriod = retainBuilder.build();
              expirationTime = getSnapshotEndTime(rPeriod);
            } catch (Exception e) {
            }
          }
          // Invalid data for snapshot expiration time is entered
          if (expirationTime == 0l) {
            out.addError(new OutputError(22,
                "Snapshot Create: Invalid format for -retain flag."));
            output.setOutput(out);
            return output;
          }
        }

        // expirationTime stays 0 when -retain is absent. Login ID and cluster operations come from
        // the caller's identity.
        int status = fs.createSnapshot(cluster, rwVolumeName, 
                                        vInfo.getVolProperties().getVolumeId(),
                                        vInfo.getRootContainer().getContainerId(),
                                        snapshotName,
                                        false,
                                        expirationTime,
                                        getUserLoginId(),
                                        getUserClusterOps());
        // Statuses 115, 31 and 28 get explanatory messages. Every failure is reported under code
        // 10003 rather than the raw status.
        if (status == 115) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(10003,
                       "Snapshot Create: Operation failed, snapshot can't be created or removed when mirroring is in progress for the volume"));
        } else if (status == 31) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(10003,
                   "Snapshot Create: Operation failed, snapshot can't be created for volume " + rwVolumeName + 
                   " since volume has too many snapshots. Delete some snapshots to create new."));
        } else if (status == 28) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(10003,
                   "Snapshot Create: Operation failed, snapshot can't be created for volume " + rwVolumeName + 
                   " since either " + Errno.toString(status) + " or snapshot containers has reached permissible limit"));
        } else if (status != 0) {
          out.addError(new OutputError(10003, 
                       "Snapshot Create: Operation failed, " + Errno.toString(status)));
        }
      }

    boolean getinfo = isParamPresent(GET_SNAPSHOT_INFO) ? getParamBooleanValue(GET_SNAPSHOT_INFO, 0) : false;
    // Requiring exactly one volume guarantees that the raw -volume value, which
    // lookupSnapshotByName reads directly, holds a single name. An error from any step, including
    // a rejected name, suppresses the follow-up lookup.
    if (getinfo && rwVolumeNames.size() == 1 && out.getOutputErrors().size() == 0) {
        lookupSnapshotByName(cluster,out);
    }
    return output;
  }

  /**
   * Resolves the cluster name and builds fsRpcUtils before either lookup, because
   * formatSnapshotInfo needs it for the ACE and attribute RPCs. -snapshotid takes precedence, and
   * the name pair is used only without it. With neither, error 22 is returned with the usage text.
   */
  private CommandOutput snapshotInfo() throws CLIProcessingException {
    CommandOutput output = new CommandOutput();
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    output.setOutput(out);
    String clusterName = null;
    if (isParamPresent("cluster")) {
      clusterName = getParamTextValue("cluster", 0);
    } else {
      clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
    }
    fsRpcUtils = new FSRpcUtils(clusterName, getUserCredentials(), 1, ServerKeyType.ServerKey, 0);

    // If the snapshot ID is given we will directly get the snapshot info
    if (isParamPresent(SNAPSHOT_ID_PARAM_NAME)) {
      lookupSnapshotById(clusterName, out);
    } else if (isParamPresent(RW_VOLUME_PARAM_NAME) && isParamPresent(SNAPSHOT_PARAM_NAME)) {
    // else we use the volume name and snapshot name
      lookupSnapshotByName(clusterName, out);
    } else {
      out.addError(new OutputError(22,
        "Please specify both snapshot name and volume name or snapshot id.\n" + snapshotInfoUsage));
    }
    return output;
  }

  /**
   * Looks up one snapshot by numeric ID on the given cluster and adds a node with every field to
   * out. All field bits are set, so -columns has no effect here. A non-numeric ID returns error 22
   * without any RPC. A non-zero status adds an error with that status as the code, and a null
   * reply, thrown inside the try, ends as error 10003. Returns the same out it was given.
   */
  private OutputHierarchy lookupSnapshotById(String clusterName, OutputHierarchy out) throws CLIProcessingException {
    byte[] data = null;
    int status = -1;

    // All the fields will be shown when doing snapshot lookup
    BitSet columns = new BitSet (snapshotFieldTable.size());
    columns.set(0, MAX_SNAPFIELDINFO+1);

    String snapshotId = getParamTextValue(SNAPSHOT_ID_PARAM_NAME, 0);

    CLDBProto.SnapshotLookupRequest.Builder snapshotLookup = CLDBProto.SnapshotLookupRequest.newBuilder();
    try {
      // Integer.valueOf rejects spaces and values outside int range, as well as letters.
      snapshotLookup.setSnapshotId(Integer.valueOf(snapshotId));
    } catch (NumberFormatException e) {
      out.addError(new OutputError(22, "Error parsing snapshot ID"));
      return out;
    }

    try {
      snapshotLookup.setCreds(getUserCredentials());

      data = CLDBRpcCommonUtils.getInstance().sendRequest(
            clusterName,
            MapRProgramId.CldbProgramId.getNumber(),
            CLDBProg.SnapshotLookupProc.getNumber(),
            snapshotLookup.build(),
            SnapshotLookupResponse.class);
      if (data == null) {
         throw new CLIProcessingException("Exception while processing RPC");
      }

      CLDBProto.SnapshotLookupResponse resp = CLDBProto.SnapshotLookupResponse.parseFrom(data);
      status = resp.getStatus();
      if (status == 0) {
         LOG.info("Snapshot lookup succeded.");
         try {
            OutputNode snapInfo = formatSnapshotInfo(out, resp.getSnapshotInfo(), false, columns);
            out.addNode(snapInfo);
         } catch (CLIProcessingException e) {
            out.addError(new OutputError(22, e.getMessage()));
         } catch (Exception e) {
            LOG.error("Exception while trying to get snapshot info using snapshot id", e);
            out.addError(new OutputError(22, "Exception while trying to get snapshot info using snapshot id"));
         }
      } else {
         LOG.error("Snapshot lookup failed with status " + status);
         out.addError(new OutputError(status, "Snapshot lookup operation failed, " + Errno.toString(status)));
      }
    } catch (MaprSecurityException e) {
       throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      LOG.error("Send request Exception", e);
      out.addError(new OutputError(10003, "Send request Exception: " + e));
    }

    return out;
  }

  /**
   * Performs the same lookup keyed by -volume and -snapshotname. A null clusterName, as passed by
   * snapshotCreate without -cluster, is resolved from -cluster or the current cluster. fsRpcUtils
   * is rebuilt on every call, so the create path has a helper before formatSnapshotInfo runs.
   */
  private OutputHierarchy lookupSnapshotByName(String clusterName,  OutputHierarchy out) throws CLIProcessingException {
    byte[] data = null;
    int status = -1;
    if (clusterName == null) {
    if (isParamPresent("cluster")) {
      clusterName = getParamTextValue("cluster", 0);
    } else {
      clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
      }
    }
    fsRpcUtils = new FSRpcUtils(clusterName, getUserCredentials(), 1, ServerKeyType.ServerKey, 0);

    // All the fields will be shown when doing snapshot lookup
    BitSet columns = new BitSet (snapshotFieldTable.size());
    columns.set(0, MAX_SNAPFIELDINFO+1);

    String rwVolumeName = getParamTextValue(RW_VOLUME_PARAM_NAME, 0);
    String snapshotName = getParamTextValue(SNAPSHOT_PARAM_NAME, 0);
    CLDBProto.SnapshotLookupRequest.Builder snapshotLookup = CLDBProto.SnapshotLookupRequest.newBuilder();
    snapshotLookup.setRwVolumeName(rwVolumeName)
          .setSnapshotName(snapshotName);

    try {
      snapshotLookup.setCreds(getUserCredentials());
      data = CLDBRpcCommonUtils.getInstance().sendRequest(
            clusterName,
            MapRProgramId.CldbProgramId.getNumber(),
            CLDBProg.SnapshotLookupProc.getNumber(),
            snapshotLookup.build(),
            SnapshotLookupResponse.class);
      if (data == null) {
         throw new CLIProcessingException("Exception while processing RPC");
      }

      CLDBProto.SnapshotLookupResponse resp = CLDBProto.SnapshotLookupResponse.parseFrom(data);
      // Failure handling matches lookupSnapshotById: a non-zero status is reported with its own
      // code, and send or parse exceptions become error 10003.
      status = resp.getStatus();
      if (status == 0) {
         LOG.info("Snapshot lookup succeded.");
         try {
            OutputNode snapInfo = formatSnapshotInfo(out, resp.getSnapshotInfo(), false, columns);
            out.addNode(snapInfo);
         } catch (CLIProcessingException e) {
             out.addError(new OutputError(22, e.getMessage()));
         } catch (Exception e) {
             LOG.error("Exception while trying to get snapshot info using snapshot name", e);
             out.addError(new OutputError(22, "Exception while trying to get snapshot info using snapshot name"));
         }
      } else {
         LOG.error("Snapshot lookup failed with status " + status);
         out.addError(new OutputError(status,  "Snapshot lookup operation failed, " + Errno.toString(status)));
      }
	   } catch (MaprSecurityException e) {
          throw new CLIProcessingException("MaprSecurityException Exception", e);
	   } catch (Exception e) {
          LOG.error("Send request Exception", e);
          out.addError(new OutputError(10003, "Send request Exception: " + e));
	   }

	   return out;
  }

  /**
   * Builds one output node from a SnapshotInfo, adding a child only for each field whose bit is
   * set in columns. Labels come from getName(terse) in snapshotFieldTable, except for the
   * size-update and in-progress fields, which use fixed names. Times appear as raw milliseconds in
   * terse mode and as Date strings otherwise. Throws when no child was added, which callers report
   * as error 22.
   */
  OutputHierarchy.OutputNode formatSnapshotInfo(OutputHierarchy out, com.galvitor.fs.cldb.proto.CLDBProto.SnapshotInfo v, 
                          boolean terse, BitSet columns) throws CLIProcessingException, IOException, Exception {
    OutputHierarchy.OutputNode snapshotInfo = new OutputHierarchy.OutputNode();

    if (columns.get(SnapshotInfoFields.ownerName.getNumber())) { 
       int ownerId = v.getOwnerId();
       String ownerName = null;
       try {
           ownerName = uInfo.getUsername(ownerId);
       } catch (SecurityException se) {
           // Fall back to showing the user ID
          ownerName = "Uid " + ownerId;
       }
       snapshotInfo.addChild(new OutputHierarchy.OutputNode(
          snapshotFieldTable.get(SnapshotInfoFields.ownerName).getName(terse),
          ownerName));
    }

    // ownerType is always output as the constant "1"; it is not read from the snapshot.
    if (columns.get(SnapshotInfoFields.ownerType.getNumber())) { 
         snapshotInfo.addChild(new OutputHierarchy.OutputNode(
          snapshotFieldTable.get(SnapshotInfoFields.ownerType).getName(terse), "1"));
    }

	if (columns.get(SnapshotInfoFields.rwVolumeId.getNumber())) { 
		snapshotInfo.addChild(new OutputHierarchy.OutputNode(
            snapshotFieldTable.get(SnapshotInfoFields.rwVolumeId).getName(terse), 
            String.valueOf(v.getRwVolumeId())));
	}

	if (columns.get(SnapshotInfoFields.rwVolumeName.getNumber())) { 
        snapshotInfo.addChild(new OutputHierarchy.OutputNode(
          snapshotFieldTable.get(SnapshotInfoFields.rwVolumeName).getName(terse), 
          v.getRwVolumeName()));
	}

    if (columns.get(SnapshotInfoFields.volumePath.getNumber())) { 
        snapshotInfo.addChild(new OutputHierarchy.OutputNode(
            snapshotFieldTable.get(SnapshotInfoFields.volumePath).getName(terse), 
            v.getMountDir()));
    }

    if (columns.get(SnapshotInfoFields.snapshotId.getNumber())) { 
        snapshotInfo.addChild(new OutputHierarchy.OutputNode(
            snapshotFieldTable.get(SnapshotInfoFields.snapshotId).getName(terse), 
            String.valueOf(v.getSnapshotId())));
    }

    if (columns.get(SnapshotInfoFields.snapshotName.getNumber())) { 
        snapshotInfo.addChild(new OutputHierarchy.OutputNode(
            snapshotFieldTable.get(SnapshotInfoFields.snapshotName).getName(terse), 
            v.getSnapshotName()));
    }

    if (columns.get(SnapshotInfoFields.creationTime.getNumber())) { 
        String createTime = terse? String.valueOf(v.getCreateTime()): new Date(v.getCreateTime()).toString();
        snapshotInfo.addChild(new OutputHierarchy.OutputNode(
            snapshotFieldTable.get(SnapshotInfoFields.creationTime).getName(terse), createTime));
    }

    // In verbose mode a zero delete time omits the field instead of printing new Date(0). Terse
    // mode always prints the raw number, 0 included.
    if (columns.get(SnapshotInfoFields.expiryTime.getNumber())) {
        String expiryTime = terse? String.valueOf(v.getDeleteTime()): new Date(v.getDeleteTime()).toString();
        if (terse || v.getDeleteTime() !=0 ) {
            snapshotInfo.addChild(new OutputHierarchy.OutputNode(
                snapshotFieldTable.get(SnapshotInfoFields.expiryTime).getName(terse), expiryTime));
        }
    }

    if(columns.get(SnapshotInfoFields.cumulativeReclaimSizeMB.getNumber())) {
       snapshotInfo.addChild(new OutputHierarchy.OutputNode(
            snapshotFieldTable.get(SnapshotInfoFields.cumulativeReclaimSizeMB).getName(terse),
            String.valueOf(v.getSnapshotCumulativeReclaimSizeMB())));
    }

    if (columns.get(SnapshotInfoFields.ownedSize.getNumber())) {
        snapshotInfo.addChild(new OutputHierarchy.OutputNode(
                snapshotFieldTable.get(SnapshotInfoFields.ownedSize).getName(terse),
                String.valueOf(v.getSnapshotOwnedSizeMB())));
    }

    if (columns.get(SnapshotInfoFields.sharedSize.getNumber())) {
        snapshotInfo.addChild(new OutputHierarchy.OutputNode(
                snapshotFieldTable.get(SnapshotInfoFields.sharedSize).getName(terse),
                String.valueOf(v.getSnapshotSharedSizeMB())));
    }

    // These two counters appear only when present in the proto, and the two timestamps below only
    // when non-zero.
    if (columns.get(SnapshotInfoFields.numSizeUpdatesDesired.getNumber()) && v.hasNumSizeUpdatesDesired()) {
        snapshotInfo.addChild(new OutputHierarchy.OutputNode("numSizeUpdatesDesired", v.getNumSizeUpdatesDesired()));
    }

    if (columns.get(SnapshotInfoFields.numSizeUpdates.getNumber()) && v.hasNumSizeUpdates()) {
        snapshotInfo.addChild(new OutputHierarchy.OutputNode("numSizeUpdates", v.getNumSizeUpdates()));
    }

    if (columns.get(SnapshotInfoFields.sizeUpdateRequestedAt.getNumber()) && v.getUpdateSizeAt() != 0) {
        snapshotInfo.addChild(new OutputHierarchy.OutputNode("sizeUpdateRequestedAt", new Date(v.getUpdateSizeAt()).toString()));
    }

    if (columns.get(SnapshotInfoFields.sizeUpdatedAt.getNumber()) && v.getSizeUpdateTime() != 0) {
        snapshotInfo.addChild(new OutputHierarchy.OutputNode("sizeUpdatedAt", new Date(v.getSizeUpdateTime()).toString()));
    }

    // A snapshot being deleted or created shows its flags as "1" and skips the ACE and
    // security-policy lookups entirely. The else branch runs only for other snapshots, and only
    // when the ACE column is selected.
    if (v.getDeleteInProg() || v.getSnapshotInProgress()) {
        if (columns.get(SnapshotInfoFields.snapDeleteInProgress.getNumber()) && v.getDeleteInProg()) {
           snapshotInfo.addChild(new OutputHierarchy.OutputNode("snapDeleteInProgress","1"));
        }
        if (columns.get(SnapshotInfoFields.snapCreateInProgress.getNumber()) && v.getSnapshotInProgress()) {
           snapshotInfo.addChild(new OutputHierarchy.OutputNode("snapCreateInProgress","1"));
        }
    } else if (columns.get(SnapshotInfoFields.volumeSnapshotAces.getNumber())) {
             GetVolumeAceResponseMsgStatus msgStatus = new GetVolumeAceResponseMsgStatus();
             int status = getSnapshotVolumeAces(v, msgStatus);
             // Statuses 38 and 11 return the node built so far, without ACEs, enforcement mode or
             // policy, and without an error; this also bypasses the empty-node check below. Any
             // other non-zero status adds error 10009 to out and then throws, so the caller adds a
             // second error from the exception message.
             if (status == 38 || status == 11) {
                  LOG.debug("GetVolumeAce RPC returned " + status);
                  return snapshotInfo; //Ignore it, with this we will skip snapshotVolume ace
                                       // from output, and will work without exceptions.
             } else if (status != 0) {
                  LOG.error("Got null reply from RPC, status :" + status);
                  out.addError(new OutputError(10009, "GetVolumeAce rpc failed"));
                  throw new CLIProcessingException("Got null reply from RPC, status :" + status);
	     }
		
             snapshotInfo.addChild(formatSnapshotVolumeAces(msgStatus));
             // Enforcement mode and security policy are fetched only after the ACE call succeeded,
             // so they share its fsRpcUtils and root container.
             fillEnforcementModeAndSecurityPolicy(snapshotInfo,v);
        }

    // A column set that matches none of the fields above, or only fields absent from this
    // snapshot, leaves the node empty, and this is raised as an exception rather than output as an
    // empty entry.
    if (snapshotInfo.getChildren().isEmpty()) {
        throw new CLIProcessingException("No columns found in output");
    }

    return snapshotInfo;
  }

  /**
   * Adds enforcementMode from the getattr of the snapshot's root and, when a non-zero composite
   * policy ID is present, a securitypolicy list. A send failure throws. A non-zero getattr status
   * only logs and returns, leaving both fields out.
   */
  private void fillEnforcementModeAndSecurityPolicy(OutputNode snapshotInfo, SnapshotInfo v)
      throws Exception {
    GetAttrResponseMsgStatus mStatus = new GetAttrResponseMsgStatus();
    int status = getSnapshotSecuritryPolicy(v, mStatus);
    if (status != 0) {
      LOG.error("Got null reply from RPC, status :" + status);
      throw new CLIProcessingException("Got null reply from RPC, status :" + status);
    }
    GetattrResponse resp = mStatus.GetMsg();
    if (resp.getStatus() != 0) {
      LOG.error("Got status :" + resp.getStatus() + " while fetching enforcement mode");
      return;
    }

    // The mode name is derived from the attribute's enforcement flag together with its compress
    // flag.
    String enforcementMode = Util.getVolumeEnforcementModeName(resp.getAttr().getEnforcePolicy(),
        resp.getAttr().getCanCompress(), false);

    snapshotInfo.addChild(new OutputHierarchy.OutputNode("enforcementMode", enforcementMode));

    if (resp.getAttr().hasCompositePolicyId() && resp.getAttr().getCompositePolicyId() != 0) {
      LOG.debug("Getting compositeId from cache:" + resp.getAttr().getCompositePolicyId());
      List<Integer> policyIds = compositeIndexToPolicyIds.get(resp.getAttr()
          .getCompositePolicyId());
      // On a cache miss the policy server is asked for one entry starting at this composite ID,
      // and the first entry returned is cached only on status 0. A send failure is logged and
      // leaves policyIds null, so no securitypolicy node appears.
      if (policyIds == null) {
        LOG.debug("CacheMiss for composite id:" + resp.getAttr().getCompositePolicyId());
        GetCompositePolicyIdListRequest.Builder reqB = GetCompositePolicyIdListRequest.newBuilder();
        reqB.setCreds(getUserCredentials())
            .setStartCompositePolicyId(resp.getAttr().getCompositePolicyId()).setMaxCount(1);
        byte[] data = null;
        try {
          if (isParamPresent("cluster")) {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0),
                MapRProgramId.PolicyServerProgramId.getNumber(),
                SecurityPolicyProc.GetCompositePolicyIdListProc.getNumber(), reqB.build(),
                GetCompositePolicyIdListResponse.class);
          } else {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(
                MapRProgramId.PolicyServerProgramId.getNumber(),
                SecurityPolicyProc.GetCompositePolicyIdListProc.getNumber(), reqB.build(),
                GetCompositePolicyIdListResponse.class);
          }
        } catch (Exception e) {
          LOG.error("SendRequest Exception: ", e);
        }

        if (data != null) {
          GetCompositePolicyIdListResponse resp1 = GetCompositePolicyIdListResponse.parseFrom(data);
          if (resp1.getStatus() == 0) {
            policyIds = resp1.getCompositePolicyInfo(0).getPolicyIdsList();
            compositeIndexToPolicyIds.put(resp.getAttr().getCompositePolicyId(), resp1
                .getCompositePolicyInfo(0).getPolicyIdsList());
            LOG.debug("Putting in compositeIndexToPolicyIds cache"
                + resp.getAttr().getCompositePolicyId() + ","
                + resp1.getCompositePolicyInfo(0).getPolicyIdsList());
          }
        }
      }
      if (policyIds != null && policyIds.size() > 0) {
        List<String> policyNames = new ArrayList<String>();
        // Each policy ID is named from policyIdToPolicyName or, on a miss, through
        // securityPolicyLookupById. IDs without a name are dropped, so IDs [4, 7] where only 4
        // resolves produce a one-name list.
        for (int polId : policyIds) {
          String polName = policyIdToPolicyName.get(polId);
          if (polName == null) {
            LOG.debug("CacheMiss for policyid: " + polId);
            LookupSecurityPolicyResponse Resp = SecurityPolicyCommands.securityPolicyLookupById(
                null, getUserCredentials(),  polId);
            if (Resp == null) {
              LOG.error("Response for SecurityPolicyLookup returned null");
            } else if (Resp.getStatus() == 0) {
              polName = Resp.getProperties(0).getPolicyName();
            } else {
              LOG.error("Response for SecurityPolicyLookup returned " + Resp.getStatus());
            }
          }
          if (polName != null) {
            policyIdToPolicyName.put(polId, polName);
            policyNames.add(polName);
          }
        }
        // The node is added only when at least one name resolved.
        if (policyNames != null && policyNames.size() > 0) {
          snapshotInfo.addChild(new OutputHierarchy.OutputNode("securitypolicy", policyNames));
        }
      }
    }
  }

  // This function is used by createSnapshot function so that underlying volume
  // & container IDs can be fetched.
  private CLDBProto.VolumeInfo volumeLookup(String volumeName) throws CLIProcessingException {
    // Returns the volume's VolumeInfo, or null when the reply is missing, the status is non-zero,
    // or sending or parsing throws anything other than MaprSecurityException, which is rethrown
    // wrapped.
    CLDBProto.VolumeLookupResponse resp = null;
    byte[] data = null;
    CLDBProto.VolumeLookupRequest req = CLDBProto.VolumeLookupRequest.newBuilder()
        .setVolumeName(volumeName).setCreds(getUserCredentials()).build();
    try {
      if (isParamPresent("cluster")) {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
            getParamTextValue("cluster", 0),
            MapRProgramId.CldbProgramId.getNumber(),
            CLDBProg.VolumeLookupProc.getNumber(),
            req, CLDBProto.VolumeLookupResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
            MapRProgramId.CldbProgramId.getNumber(),
            CLDBProg.VolumeLookupProc.getNumber(),
            req, CLDBProto.VolumeLookupResponse.class);
      }

      if (data == null) {
        LOG.error("VolumeLookup RPC to CLDB failed for volume " + volumeName);
        return null;
      }

      resp = CLDBProto.VolumeLookupResponse.parseFrom(data);
      if (resp.getStatus() != 0) {
        return null;
      } else {
        return resp.getVolInfo();
      }
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      LOG.error("Exception during VolumeLookup RPC to CLDB " + e.getLocalizedMessage());
      return null;
    }
  }

  /**
   * Returns an absolute expiry in epoch milliseconds: the current local time plus numberOfUnits of
   * the given unit. For 2 w, Calendar.add on WEEK_OF_MONTH moves forward 14 days. For 1 m, the
   * date moves one calendar month, and the day of month is clamped when the target month is
   * shorter.
   */
  private static long getSnapshotEndTime(RetainPeriod rPeriod) {
    Calendar cl = new GregorianCalendar();
    int numberOfUnits = rPeriod.getNumberOfUnits();
    // A zero count returns 0, which snapshotCreate treats as an invalid -retain value.
    if (numberOfUnits == 0) {
      return 0l;
    }
    RetainTimeUnitsEnum timeUnit = rPeriod.getTimeUnitsEnum();
    switch (timeUnit) {
      case h:
        cl.add(Calendar.HOUR_OF_DAY, numberOfUnits);
        break;
      case d:
        cl.add(Calendar.DATE, numberOfUnits);
        break;
      case w:
        cl.add(Calendar.WEEK_OF_MONTH, numberOfUnits);
        break;
      case m:
        cl.add(Calendar.MONTH, numberOfUnits);
        break;
      case y:
        cl.add(Calendar.YEAR, numberOfUnits);
        break;
      case mi:
	      cl.add(Calendar.MINUTE, numberOfUnits);
        break;
      // A unit constant not listed above also returns 0 and is rejected the same way.
      default:
        return 0l;
    }
    return cl.getTimeInMillis();
  }
}
