/*
 * Answers "volume list" and "volume info" by sending requests to the CLDB and turning each
 * VolumeInfo into an output node; a column bit set decides which child nodes are added. Listing
 * runs through four paging overrides, each given the previous request or response: pages hold at
 * most 100 volumes, and the start and limit parameters bound the whole walk. The lookup, unmount,
 * move and audit-operation helpers are static and need no instance. The instance helpers build
 * create and update requests from this command's own parameters. init must fill fieldTable before
 * share volume handling reads it.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.BitSetBytesHelperUtils;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cli.common.VolumeField;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.FilterInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeInfoFields;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MaprSecurityException;

import java.util.BitSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The volume group: volume list and info, and the helpers other commands use to look up, unmount
 * and move a volume through the CLDB.
 */
public class VolumeCommands extends ListCommand implements CLIInterface {

  private static final Logger LOG = Logger.getLogger(VolumeCommands.class);

  public static final String CLUSTER_PARAM_NAME = "cluster";

  /** Declared first: the groups below load classes whose parameter maps start from it. */
  public static final Map<String, BaseInputParameter> baseParams =
      new ImmutableMap.Builder<String, BaseInputParameter>()
          .put(CLUSTER_PARAM_NAME, new TextInputParameter(CLUSTER_PARAM_NAME, "cluster_name", false, null))
          .build();

  /**
   * Upper bound on the number of volumes asked for in one VolumeListRequest; it is passed to
   * getNextLimiter together with the start and limit parameters.
   */
  private static final int NUM_VOLUMES_PER_RPC = 100;

  /**
   * Parameter names as typed after a dash on the command line. The same strings are the keys of
   * the parameter maps and of the isParamPresent and getParam lookups.
   */
  private static final String FILTER_PARAM_NAME = "filter";
  private static final String COLUMNS_PARAM_NAME = "columns";
  private static final String OUTPUT_PARAM_NAME = "output";
  private static final String START_PARAM_NAME = "start";
  private static final String LIMIT_PARAM_NAME = "limit";
  private static final String NAME_PARAM_NAME = "name";
  /**
   * This parameter and the four after it are read only by setVolumeProperties. Neither list nor
   * info declares them, so they matter only to callers of the create and update request builders.
   */
  private static final String QUOTA_PARAM_NAME = "quota";
  private static final String ADVISORY_QUOTA_PARAM_NAME = "advisoryquota";
  private static final String MAX_INODES_ALARM_PARAM_NAME = "maxinodesalarmthreshold";
  private static final String LABEL_PARAM_NAME = "label";
  private static final String NSLABEL_PARAM_NAME = "nslabel";

  /**
   * Shared between the full usage, which has "usage : " in front, and the short usage.
   */
  private static final String volumeListUsage = "volume list [-cluster clustername] [-output terse|verbose]"
      + " [-columns columns] [-filter filter] [-start start] [-limit limit]";

  /** filter and columns default to "none", which means no filter and every column. */
  static final CLICommand volumeListCommand = new CLICommand(
      "list",
      "usage : " + volumeListUsage,
      VolumeCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String, BaseInputParameter>()
          .putAll(baseParams)
          .put(OUTPUT_PARAM_NAME, new TextInputParameter(OUTPUT_PARAM_NAME, "verbose", false, "verbose"))
          .put(START_PARAM_NAME, new IntegerInputParameter(START_PARAM_NAME, "start", false, 0))
          .put(LIMIT_PARAM_NAME, new IntegerInputParameter(LIMIT_PARAM_NAME, "limit", false, Integer.MAX_VALUE))
          .put(FILTER_PARAM_NAME, new FilterInputParameter(FILTER_PARAM_NAME, "none", false, "none"))
          .put(COLUMNS_PARAM_NAME, new TextInputParameter(COLUMNS_PARAM_NAME, "none", false, "none"))
          .build(),
      null).setShortUsage(volumeListUsage);

  /**
   * -name is the only required parameter (the true flag); -cluster and -columns may be left out.
   */
  private static final String volumeInfoUsage = "volume info -name volumename [-cluster clustername] [-columns columns]";

  /** The volume that -name names, as a row of volume list shows it. */
  static final CLICommand volumeInfoCommand = new CLICommand(
      "info",
      "usage : " + volumeInfoUsage,
      VolumeCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String, BaseInputParameter>()
          .putAll(baseParams)
          .put(NAME_PARAM_NAME, new TextInputParameter(NAME_PARAM_NAME, "volumename", true, null))
          .put(COLUMNS_PARAM_NAME, new TextInputParameter(COLUMNS_PARAM_NAME, "none", false, "none"))
          .build(),
      null).setShortUsage(volumeInfoUsage);

  /**
   * Subcommands of volume. list and info name this class as their handler; the rest are handled by
   * their own classes.
   */
  public static CLICommand[] volumeCommands = {
      volumeListCommand,
      volumeInfoCommand,
      SnapshotCommands.snapshotCommands,
      VolumeMirrorCommands.mirrorCommands,
      VolumeContainerCommands.containerCommands,
      VolumeDumpFileCommands.dumpCommands,
      VolumeLinkCommands.VolumeLinkCommands,
      VolumeTierCommands.offloadCommand,
      VolumeTierCommands.recallCommand,
      VolumeTierCommands.compactionCommand,
      VolumeTierCommands.tierjobstatusCommand,
      VolumeTierCommands.tierStatsCommand,
      VolumeTierCommands.abortCommand,
      VolumeTierCommands.terminateCommand,
  };

  /**
   * Declared after volumeCommands because static fields initialise in order; moved above the
   * array, it would receive null. The short usage lists the subcommand words by hand.
   */
  public static CLICommand volumeCmds = new CLICommand(
      "volume",
      "volume",
      CLIUsageOnlyCommand.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      volumeCommands).setShortUsage("volume [list|info|snapshot|mirror|container|dump|link|offload|recall|compact|tierjobstatus|tierstats"
          + "|tierjobabort|tierjobterminate]");

  /** The listed fields: number, terse name, long name, and type for -filter. */
  private static final Map<VolumeInfoFields, FieldInfo> volumeFieldTable =
      new ImmutableMap.Builder<VolumeInfoFields, FieldInfo>()
          .put(VolumeInfoFields.volumeName,
              new FieldInfo(VolumeInfoFields.volumeName.getNumber(), "n", "volumename", String.class))
          .put(VolumeInfoFields.volumeId,
              new FieldInfo(VolumeInfoFields.volumeId.getNumber(), "id", "volumeid", Integer.class))
          .put(VolumeInfoFields.ecTotalUsed,
              new FieldInfo(VolumeInfoFields.ecTotalUsed.getNumber(), "ectu", "ectotalused", Long.class))
          .put(VolumeInfoFields.totalUsed,
              new FieldInfo(VolumeInfoFields.totalUsed.getNumber(), "tu", "totalused", Long.class))
          .put(VolumeInfoFields.tierId,
              new FieldInfo(VolumeInfoFields.tierId.getNumber(), "tid", "tierid", Integer.class))
          .put(VolumeInfoFields.tierEnable,
              new FieldInfo(VolumeInfoFields.tierEnable.getNumber(), "te", "tierenable", Integer.class))
          .build();

  /** The fields a share shows of its volume: number, terse name, long name, and type. */
  private static final ImmutableMap.Builder<VolumeField, FieldInfo> fieldTableBuilder =
      new ImmutableMap.Builder<VolumeField, FieldInfo>()
          .put(new VolumeField(VolumeInfoFields.volumeAccessTime),
              new FieldInfo(VolumeInfoFields.volumeAccessTime.getNumber(), "acctm", "accesstime", Long.class))
          .put(new VolumeField(VolumeInfoFields.mountDir),
              new FieldInfo(VolumeInfoFields.mountDir.getNumber(), "p", "mountdir", String.class))
          .put(new VolumeField(VolumeInfoFields.quota),
              new FieldInfo(VolumeInfoFields.quota.getNumber(), "qta", "quota", Long.class))
          .put(new VolumeField(VolumeInfoFields.advisoryquota),
              new FieldInfo(VolumeInfoFields.advisoryquota.getNumber(), "aqt", "advisoryquota", Long.class))
          .put(new VolumeField(VolumeInfoFields.snapshotcount),
              new FieldInfo(VolumeInfoFields.snapshotcount.getNumber(), "sc", "snapshotcount", Integer.class))
          .put(new VolumeField(VolumeInfoFields.logicalUsed),
              new FieldInfo(VolumeInfoFields.logicalUsed.getNumber(), "lu", "logicalused", Long.class))
          .put(new VolumeField(VolumeInfoFields.used),
              new FieldInfo(VolumeInfoFields.used.getNumber(), "dsu", "used", Long.class))
          .put(new VolumeField(VolumeInfoFields.snapshotUsed),
              new FieldInfo(VolumeInfoFields.snapshotUsed.getNumber(), "ssu", "snapshotused", Long.class))
          .put(new VolumeField(VolumeInfoFields.numFile),
              new FieldInfo(VolumeInfoFields.numFile.getNumber(), "nf", "numfiles", Long.class))
          .put(new VolumeField(VolumeInfoFields.numDir),
              new FieldInfo(VolumeInfoFields.numDir.getNumber(), "nd", "numdirs", Long.class))
          .put(new VolumeField(VolumeInfoFields.totalUsed),
              new FieldInfo(VolumeInfoFields.totalUsed.getNumber(), "tu", "totalused", Long.class))
          .put(new VolumeField(VolumeInfoFields.maxinodesalarmthreshold),
              new FieldInfo(VolumeInfoFields.maxinodesalarmthreshold.getNumber(), "miath", "maxinodesalarmthreshold",
                  Long.class))
          .put(new VolumeField(VolumeInfoFields.createTime),
              new FieldInfo(VolumeInfoFields.createTime.getNumber(), "ct", "creationtime", Long.class))
          .put(new VolumeField(VolumeInfoFields.metricsEnabled),
              new FieldInfo(VolumeInfoFields.metricsEnabled.getNumber(), "me", "metricsenabled", Integer.class))
          .put(new VolumeField(VolumeInfoFields.dataContainerLabel),
              new FieldInfo(VolumeInfoFields.dataContainerLabel.getNumber(), "dcl", "label", String.class))
          .put(new VolumeField(VolumeInfoFields.nameContainerLabel),
              new FieldInfo(VolumeInfoFields.nameContainerLabel.getNumber(), "ncl", "nslabel", String.class));

  /** Filled by init(). */
  Map<VolumeField, FieldInfo> fieldTable;

  /**
   * Set by a share command that shows its volume: that command's -columns names share fields, so
   * the volume is shown with every field of fieldTable.
   */
  boolean isHandlingShareVolume = false;

  /**
   * The name of cliCommand picks the branch that executeRealCommand takes.
   */
  public VolumeCommands(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }

  @Override
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    OutputHierarchy out = new OutputHierarchy();
    CommandOutput output = new CommandOutput(out);
    // A cluster name the RPC layer does not recognise stops the command with error 133 before any
    // volume request is sent.
    if (isParamPresent(CLUSTER_PARAM_NAME)
        && !CLDBRpcCommonUtils.getInstance().isValidClusterName(getParamTextValue(CLUSTER_PARAM_NAME, 0))) {
      out.addError(new OutputError(133, "Invalid cluster: " + getParamTextValue(CLUSTER_PARAM_NAME, 0)));
      return output;
    }
    // Command names are compared without regard to case.
    if (cliCommand.getCommandName().equalsIgnoreCase("list")) {
      list(out);
    } else if (cliCommand.getCommandName().equalsIgnoreCase("info")) {
      String cluster = isParamPresent(CLUSTER_PARAM_NAME) ? getParamTextValue(CLUSTER_PARAM_NAME, 0) : null;
      // Looks up by name only; id 0 and a null path are the "not given" values that volumeLookup
      // skips.
      CLDBProto.VolumeLookupResponse resp =
          volumeLookup(cluster, getUserCredentials(), getRwVolumeName(), 0, null, isServerCall);
      // A non-zero CLDB status becomes an error carrying its errno text, and no volume node is
      // added.
      if (resp.getStatus() != 0) {
        out.addError(new OutputError(resp.getStatus(), "Volume lookup failed, " + Errno.toString(resp.getStatus())));
      } else {
        // info always shows the long field names, never the terse ones.
        out.addNode(formatVolumeInfo(resp.getVolInfo(), false, getColumns()));
      }
    } else {
      // Reached only when the command's name is neither list nor info; 22 is the invalid-argument
      // errno (EINVAL).
      out.addError(new OutputError(22, "Unknown volume command: " + cliCommand.getCommandName()));
    }
    return output;
  }

  /** Every field unless -columns names some; a name not in the table selects nothing. */
  BitSet getColumns() throws CLIProcessingException {
    // Share volumes select bits from fieldTable, not volumeFieldTable. init must have run first,
    // or fieldTable is null.
    if (isHandlingShareVolume) {
      return FilterUtil.getColumns(fieldTable, "all");
    }
    String columnsString = getParamTextValue(COLUMNS_PARAM_NAME, 0);
    // A null value is handled the same as the default "none".
    if (columnsString == null || columnsString.equals("none")) {
      return FilterUtil.getColumns(volumeFieldTable, "all");
    }
    // Surrounding spaces are trimmed first, so a padded value parses like the bare list.
    return FilterUtil.getColumns(volumeFieldTable, columnsString.trim());
  }

  /** The first page comes from the parameters; each later one copies it with the next limiter. */
  @Override
  public CLDBProto.VolumeListRequest buildNextRequest(MessageLite prevReq, MessageLite prevResp)
      throws CLIProcessingException {
    // Start and limit are re-read on every call: they bound the whole listing, while each page's
    // own start lives in that request's limiter.
    int origStart = getParamIntValue(START_PARAM_NAME, 0);
    int origLimit = getParamIntValue(LIMIT_PARAM_NAME, 0);
    CLDBProto.VolumeListRequest.Builder req;
    // Later pages copy the previous request, keeping its credentials, filters and columns, and
    // only move the limiter.
    if (prevReq != null) {
      req = CLDBProto.VolumeListRequest.newBuilder((CLDBProto.VolumeListRequest) prevReq);
    } else {
      // First page: the filters are parsed from -filter against the field types in
      // volumeFieldTable, and the columns are sent as the byte form of getColumns' bit set.
      req = CLDBProto.VolumeListRequest.newBuilder()
          .setCreds(getUserCredentials())
          .addAllFilter(getFilters(volumeFieldTable, FILTER_PARAM_NAME))
          .setColumns(BitSetBytesHelperUtils.convert(getColumns()))
          .setLimiter(getNextLimiter(origStart, 0, origStart, origLimit, NUM_VOLUMES_PER_RPC));
    }
    // The next limiter comes from the start of the page just read and the number of volumes it
    // returned. The first-page call above has the same shape, with the original start and a count
    // of 0.
    if (prevResp != null) {
      req.setLimiter(getNextLimiter(req.getLimiter().getStart(),
          ((CLDBProto.VolumeListResponse) prevResp).getVolumesCount(), origStart, origLimit, NUM_VOLUMES_PER_RPC));
    }
    return req.build();
  }

  @Override
  public boolean hasMore(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
    // A failed page ends the listing; its error is already in the output.
    if (((CLDBProto.VolumeListResponse) prevResp).getStatus() != 0) {
      return false;
    }
    // Otherwise the inherited four-argument hasMore decides, from the original start and limit,
    // the last page's start and how many volumes that page held.
    return hasMore(getParamIntValue(START_PARAM_NAME, 0), getParamIntValue(LIMIT_PARAM_NAME, 0),
        ((CLDBProto.VolumeListRequest) prevReq).getLimiter().getStart(),
        ((CLDBProto.VolumeListResponse) prevResp).getVolumesCount());
  }

  /** Null when no reply came, which list() reports as no connection to the CLDB. */
  @Override
  public CLDBProto.VolumeListResponse sendRequest(MessageLite request) throws CLIProcessingException {
    byte[] data;
    try {
      // With -cluster the named cluster is asked; without it, the overload that takes no cluster
      // name is used.
      if (isParamPresent(CLUSTER_PARAM_NAME)) {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue(CLUSTER_PARAM_NAME, 0),
            MapRProgramId.CldbProgramId.getNumber(), CLDBProg.VolumeListProc.getNumber(), request,
            CLDBProto.VolumeListResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(MapRProgramId.CldbProgramId.getNumber(),
            CLDBProg.VolumeListProc.getNumber(), request, CLDBProto.VolumeListResponse.class);
      }
    } catch (MaprSecurityException | InvalidProtocolBufferException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    }
    // The failure is logged here; the caller sees only the null.
    if (data == null) {
      LOG.error("RPC Request to list volumes failed. No data returned");
      return null;
    }
    try {
      // A reply that cannot be parsed throws, unlike no reply at all, which returns null.
      return CLDBProto.VolumeListResponse.parseFrom(data);
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("Exception while parsing the RPC response data into VolumeListResponse", e);
    }
  }

  @Override
  public void processResponse(OutputHierarchy out, MessageLite response) throws CLIProcessingException {
    CLDBProto.VolumeListResponse resp = (CLDBProto.VolumeListResponse) response;
    // A failed page adds one error and no rows; hasMore then ends the listing on that same status.
    if (resp.getStatus() != 0) {
      out.addError(new OutputError(resp.getStatus(), "Volume list failed, " + Errno.toString(resp.getStatus())));
      return;
    }
    // Only the exact text "terse" selects the terse names; the default "verbose", or "Terse",
    // gives the long names.
    boolean terse = "terse".equals(getParamTextValue(OUTPUT_PARAM_NAME, 0));
    // Computed once per page rather than once per volume.
    BitSet columns = getColumns();
    for (CLDBProto.VolumeInfo volInfo : resp.getVolumesList()) {
      out.addNode(formatVolumeInfo(volInfo, terse, columns));
    }
    // Set again on each page whose response carries a total.
    if (resp.hasTotal()) {
      out.setTotal(resp.getTotal());
    }
  }

  /**
   * A child is added for each set bit whose number is that field's protocol number, named from
   * volumeFieldTable in terse or long form. Only the six fields in that table are ever shown.
   */
  private OutputNode formatVolumeInfo(CLDBProto.VolumeInfo volInfo, boolean terse, BitSet columns) {
    CLDBProto.VolumeProperties volProps = volInfo.getVolProperties();
    // The output version goes to every numeric node; the volume name node is built without it.
    int version = getVersion();
    OutputNode node = new OutputNode();
    if (columns.get(VolumeInfoFields.volumeName.getNumber())) {
      node.addChild(new OutputNode(name(VolumeInfoFields.volumeName, terse), volProps.getVolumeName()));
    }
    if (columns.get(VolumeInfoFields.volumeId.getNumber())) {
      node.addChild(new OutputNode(name(VolumeInfoFields.volumeId, terse), volProps.getVolumeId(), version));
    }
    if (columns.get(VolumeInfoFields.ecTotalUsed.getNumber())) {
      node.addChild(new OutputNode(name(VolumeInfoFields.ecTotalUsed, terse), volInfo.getEcTotalUsedMB(), version));
    }
    if (columns.get(VolumeInfoFields.totalUsed.getNumber())) {
      // The larger of the snapshots' owned size and the size they share with the volume, plus
      // the volume's own: snapshots owning 20 MB and sharing 50 MB with a volume owning 300 MB
      // give 350.
      long snapSize = Math.max(volInfo.getVolumeSnapshotsOwnedSizeMB(), volInfo.getVolQuota().getVolumeSharedSizeMB());
      node.addChild(new OutputNode(name(VolumeInfoFields.totalUsed, terse),
          snapSize + volInfo.getVolQuota().getVolumeOwnedSizeMB(), version));
    }
    if (columns.get(VolumeInfoFields.tierId.getNumber())) {
      node.addChild(new OutputNode(name(VolumeInfoFields.tierId, terse), volProps.getTierId(), version));
    }
    if (columns.get(VolumeInfoFields.tierEnable.getNumber())) {
      // The boolean is shown as 1 or 0, matching the Integer type this field has in
      // volumeFieldTable.
      node.addChild(new OutputNode(name(VolumeInfoFields.tierEnable, terse),
          volProps.getIsTierOffloadEnable() ? 1 : 0, version));
    }
    return node;
  }

  private static String name(VolumeInfoFields field, boolean terse) {
    // Valid only for the six fields in volumeFieldTable; any other field gets a null FieldInfo
    // here and throws NullPointerException.
    return volumeFieldTable.get(field).getName(terse);
  }

  /** Fills fieldTable; runs before anything reads it. */
  void init() {
    // Each call builds a new map from the same static builder.
    fieldTable = fieldTableBuilder.build();
  }

  /** The volume the command acts on, as -name gives it. */
  String getRwVolumeName() throws CLIProcessingException {
    return getParamTextValue(NAME_PARAM_NAME, 0);
  }

  /**
   * Unmounts the volume that -name gives, on -cluster (else the default cluster). A failure is
   * logged and added to this command's output.
   */
  void volumeUnMount() throws CLIProcessingException {
    String volumeName = getRwVolumeName();
    String cluster = isParamPresent(CLUSTER_PARAM_NAME) ? getParamTextValue(CLUSTER_PARAM_NAME, 0) : null;
    // isServerCall decides whether the RPC uses the server key (see keyType).
    int status = volumeUnmountByName(volumeName, cluster, getUserLoginId(), getUserCredentials(), isServerCall);
    if (status != 0) {
      LOG.error("Unmount of volume " + volumeName + " failed, " + Errno.toString(status));
      // Uses the output field inherited from the command, so the error appears in whatever output
      // this command returns.
      output.getOutput().addError(new OutputError(status,
          "Unmount of volume " + volumeName + " failed, " + Errno.toString(status)));
    }
  }

  /**
   * The request to create the volume that -name gives, with the properties the other volume
   * parameters given set. Null, with the error added to out, when a value is bad.
   */
  CLDBProto.VolumeCreateRequest.Builder buildVolumeCreateRequest(OutputHierarchy out) throws CLIProcessingException {
    String volumeName = getRwVolumeName();
    // Both null and "" stop the request with error 22 tied to the name field, before any property
    // is read.
    if (volumeName == null || volumeName.isEmpty()) {
      out.addError(new OutputError(22, "Volume name is missing").setField(NAME_PARAM_NAME));
      return null;
    }
    CLDBProto.VolumeProperties.Builder props = CLDBProto.VolumeProperties.newBuilder().setVolumeName(volumeName);
    // setVolumeProperties has already added its own error to out.
    if (!setVolumeProperties(props, out)) {
      return null;
    }
    // Returned as a builder so the caller can set more fields before building the request.
    return CLDBProto.VolumeCreateRequest.newBuilder().setVolProperties(props).setCreds(getUserCredentials());
  }

  /**
   * The request to update the named volume with the properties the volume parameters given set;
   * the others are left out. Null, with the error added to out, when a value is bad.
   */
  CLDBProto.VolumeUpdateRequest.Builder buildVolumeUpdateRequest(String volumeName, OutputHierarchy out)
      throws CLIProcessingException {
    // Here the name comes from the caller and is not checked for being empty.
    CLDBProto.VolumeProperties.Builder props = CLDBProto.VolumeProperties.newBuilder().setVolumeName(volumeName);
    if (!setVolumeProperties(props, out)) {
      return null;
    }
    return CLDBProto.VolumeUpdateRequest.newBuilder().setVolProperties(props).setCreds(getUserCredentials());
  }

  /** Quotas, the inode alarm threshold and the labels, where given; false on a bad quota. */
  private boolean setVolumeProperties(CLDBProto.VolumeProperties.Builder props, OutputHierarchy out)
      throws CLIProcessingException {
    if (isParamPresent(QUOTA_PARAM_NAME)) {
      // Text such as "500" or "10G" is converted to MB; a negative result means the text was
      // rejected.
      long quotaMB = quotaMB(QUOTA_PARAM_NAME, out);
      if (quotaMB < 0) {
        // Stops at the first bad quota: later properties are not set, and the caller gets null in
        // place of the partly filled builder.
        return false;
      }
      props.setVolumeQuotaSizeMB(quotaMB);
    }
    if (isParamPresent(ADVISORY_QUOTA_PARAM_NAME)) {
      long quotaMB = quotaMB(ADVISORY_QUOTA_PARAM_NAME, out);
      if (quotaMB < 0) {
        return false;
      }
      props.setVolumeQuotaAdvisorySizeMB(quotaMB);
    }
    if (isParamPresent(MAX_INODES_ALARM_PARAM_NAME)) {
      // Taken as a long, with no range check here.
      props.setMaxInodesAlarmThreshold(getParamLongValue(MAX_INODES_ALARM_PARAM_NAME, 0));
    }
    if (isParamPresent(LABEL_PARAM_NAME)) {
      // Labels are passed through exactly as given.
      props.setLabel(getParamTextValue(LABEL_PARAM_NAME, 0));
    }
    if (isParamPresent(NSLABEL_PARAM_NAME)) {
      props.setNameCntrLabel(getParamTextValue(NSLABEL_PARAM_NAME, 0));
    }
    return true;
  }

  /** The size in MB that the parameter gives; -1, with error 22 added to out, when it is no size. */
  private long quotaMB(String param, OutputHierarchy out) throws CLIProcessingException {
    String quota = getParamTextValue(param, 0);
    long quotaMB = MapRCliUtil.quotaStringToMB(quota);
    if (quotaMB < 0) {
      // The error carries both the parameter name and the raw text, so the output can point at the
      // offending field.
      out.addError(new OutputError(22, "Invalid " + param + " " + quota + ". Should be either an Integer, or a"
          + " decimal value followed by one of (M,MB,G,GB,T,TB,P,PB)").setField(param).setFieldValue(quota));
    }
    return quotaMB;
  }

  /** The access expressions, with the public one ("p") for reading and for writing where none is set. */
  Common.VolumeAces getFilledVolAce(Common.VolumeAces volAces) {
    // Works on a copied builder; the passed-in volAces is left unchanged.
    Common.VolumeAces.Builder filled = volAces.toBuilder();
    for (Common.VolumeActions action : new Common.VolumeActions[] {
        Common.VolumeActions.VOLUME_READ, Common.VolumeActions.VOLUME_WRITE}) {
      // Each action is checked against the original list. For example, input holding only a write
      // entry gains one read entry with "p", and input holding both entries comes back with the
      // same entries.
      boolean set = false;
      for (Common.VolumeAceEntry entry : volAces.getAcesList()) {
        set |= entry.getAccessType() == action;
      }
      if (!set) {
        filled.addAces(Common.VolumeAceEntry.newBuilder().setAccessType(action).setExpr(ByteString.copyFromUtf8("p")));
      }
    }
    return filled.build();
  }

  /** The name of the access an expression is for: readAce or writeAce. */
  String getVolActions(Common.VolumeAceEntry aceEntry) {
    switch (aceEntry.getAccessType()) {
      case VOLUME_READ:
        return "readAce";
      case VOLUME_WRITE:
        return "writeAce";
      // Any other access type falls back to its enum constant name.
      default:
        return aceEntry.getAccessType().name();
    }
  }

  private static Security.ServerKeyType keyType(boolean isServerCall) {
    // Server calls ask for the server key; otherwise no key type is passed.
    return isServerCall ? Security.ServerKeyType.ServerKey : null;
  }

  /**
   * Looks a volume up by name, else by id (0 = none), else by mount path. No reply, or a reply
   * that cannot be read, throws.
   */
  public static CLDBProto.VolumeLookupResponse volumeLookup(String cluster, Security.CredentialsMsg creds,
      String volumeName, int volumeId, String path, boolean isServerCall) throws CLIProcessingException {
    CLDBProto.VolumeLookupRequest.Builder req = CLDBProto.VolumeLookupRequest.newBuilder().setCreds(creds);
    // Only one selector is set: a non-null name wins even when an id or path is also given, and
    // with none, the request carries only credentials.
    if (volumeName != null) {
      req.setVolumeName(volumeName);
    } else if (volumeId != 0) {
      req.setVolumeId(volumeId);
    } else if (path != null) {
      req.setPath(path);
    }
    byte[] data;
    try {
      data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster, MapRProgramId.CldbProgramId.getNumber(),
          CLDBProg.VolumeLookupProc.getNumber(), req.build(), CLDBProto.VolumeLookupResponse.class,
          keyType(isServerCall));
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    }
    if (data == null) {
      // The message names whichever selector was used, falling back to the path, which may be
      // null.
      throw new CLIProcessingException("Couldn't connect to the CLDB service to look up volume "
          + (volumeName != null ? volumeName : volumeId != 0 ? String.valueOf(volumeId) : path));
    }
    try {
      return CLDBProto.VolumeLookupResponse.parseFrom(data);
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("Exception while parsing the VolumeLookupResponse", e);
    }
  }

  /**
   * Unmounts the volume and returns the CLDB's status (2 when there is no such volume). No reply
   * gives 10009. The user is taken for the callers' sake; the CLDB knows the caller by the
   * credentials.
   */
  public static int volumeUnmountByName(String volumeName, String cluster, String userId,
      Security.CredentialsMsg creds, boolean isServerCall) throws CLIProcessingException {
    CLDBProto.VolumeUnmountRequest req = CLDBProto.VolumeUnmountRequest.newBuilder()
        .setVolumeName(volumeName).setCreds(creds).build();
    try {
      byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster, MapRProgramId.CldbProgramId.getNumber(),
          CLDBProg.VolumeUnmountProc.getNumber(), req, CLDBProto.VolumeUnmountResponse.class,
          keyType(isServerCall));
      if (data == null) {
        // Logged here, so callers need only check the returned status.
        LOG.error("VolumeUnmount RPC to CLDB failed for volume " + volumeName + " as user " + userId);
        return 10009;
      }
      // 0 means success; volumeUnMount treats any other value as a failure.
      return CLDBProto.VolumeUnmountResponse.parseFrom(data).getStatus();
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("Exception while parsing the VolumeUnmountResponse", e);
    }
  }

  /**
   * Moves the volume to a new topology; the name container topology and the data label are set
   * when given. Null when no reply came.
   */
  public static CLDBProto.VolumeMoveResponse sendVolumeMoveRequest(String volumeName, String topology,
      String nameContainerTopology, String label, String cluster, Security.CredentialsMsg creds)
      throws CLIProcessingException {
    // The topology is always set; a null topology makes the protobuf setter throw
    // NullPointerException.
    CLDBProto.VolumeMoveRequest.Builder req = CLDBProto.VolumeMoveRequest.newBuilder()
        .setVolumeName(volumeName).setTopology(topology).setCreds(creds);
    if (nameContainerTopology != null) {
      req.setNameContainerTopology(nameContainerTopology);
    }
    if (label != null) {
      req.setLabel(label);
    }
    try {
      // Unlike lookup and unmount, no key type is passed, and the method takes no isServerCall.
      byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster, MapRProgramId.CldbProgramId.getNumber(),
          CLDBProg.VolumeMoveProc.getNumber(), req.build(), CLDBProto.VolumeMoveResponse.class);
      // No reply returns null for the caller to report, while a reply that cannot be parsed
      // throws.
      return data == null ? null : CLDBProto.VolumeMoveResponse.parseFrom(data);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("Exception while parsing the VolumeMoveResponse", e);
    }
  }

  /**
   * Reads a comma separated list of data audit operations, each an operation name such as read,
   * getattr or all (Common.FSAuditOperations without its "Audit", in any case). With signed set,
   * each name carries + (into enableOps) or - (into disableOps); without it the names carry no
   * sign and all go into disableOps. False when a name is unknown, empty or signed wrongly.
   */
  public static boolean validateAndAddFsOperations(List<Common.FSAuditOperations> enableOps,
      List<Common.FSAuditOperations> disableOps, String ops, boolean signed) {
    // A limit of -1 keeps empty fields, so a trailing comma or ",," yields an empty name, which
    // returns false instead of being skipped.
    for (String token : ops.split(",", -1)) {
      String name = token.trim();
      List<Common.FSAuditOperations> into = disableOps;
      if (signed) {
        if (!name.startsWith("+") && !name.startsWith("-")) {
          return false;
        }
        into = name.startsWith("+") ? enableOps : disableOps;
        // The sign is removed before matching, so "+read" is compared with the constant names as
        // "Auditread".
        name = name.substring(1);
      }
      Common.FSAuditOperations found = null;
      // Every constant is scanned and case is ignored, so "READ" and "Read" match the same
      // operation.
      for (Common.FSAuditOperations op : Common.FSAuditOperations.values()) {
        if (op.name().equalsIgnoreCase("Audit" + name)) {
          found = op;
        }
      }
      // An empty name, as from a lone "+" or "-", is refused even if some constant is named just
      // "Audit".
      if (name.isEmpty() || found == null) {
        // Returning early leaves the operations added by earlier names in the lists.
        return false;
      }
      // A duplicate is added only once, so "read,read" adds read once; "+read,-read" puts read
      // into both lists.
      if (!into.contains(found)) {
        into.add(found);
      }
    }
    return true;
  }
}
