package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.BitSetBytesHelperUtils;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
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
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.FilterInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeInfoFields;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MaprSecurityException;

import java.util.BitSet;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The volume group: volume list, and the helpers other commands use to look up, unmount and move
 * a volume through the CLDB.
 */
public class VolumeCommands extends ListCommand implements CLIInterface {

  private static final Logger LOG = Logger.getLogger(VolumeCommands.class);

  public static final String CLUSTER_PARAM_NAME = "cluster";

  /** Declared first: the groups below load classes whose parameter maps start from it. */
  public static final Map<String, BaseInputParameter> baseParams =
      new ImmutableMap.Builder<String, BaseInputParameter>()
          .put(CLUSTER_PARAM_NAME, new TextInputParameter(CLUSTER_PARAM_NAME, "cluster_name", false, null))
          .build();

  private static final int NUM_VOLUMES_PER_RPC = 100;

  private static final String FILTER_PARAM_NAME = "filter";
  private static final String COLUMNS_PARAM_NAME = "columns";
  private static final String OUTPUT_PARAM_NAME = "output";
  private static final String START_PARAM_NAME = "start";
  private static final String LIMIT_PARAM_NAME = "limit";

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

  public static CLICommand[] volumeCommands = {
      volumeListCommand,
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

  public static CLICommand volumeCmds = new CLICommand(
      "volume",
      "volume",
      CLIUsageOnlyCommand.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      volumeCommands).setShortUsage("volume [list|mirror|container|dump|link|offload|recall|compact|tierjobstatus|tierstats"
          + "|tierjobabort|tierjobterminate]");

  /** The listed fields: number, terse name, long name, and type for -filter. */
  private static final Map<VolumeInfoFields, FieldInfo> volumeFieldTable =
      new ImmutableMap.Builder<VolumeInfoFields, FieldInfo>()
          .put(VolumeInfoFields.volumeName,
              new FieldInfo(VolumeInfoFields.volumeName.getNumber(), "n", "volumename", String.class))
          .put(VolumeInfoFields.ecTotalUsed,
              new FieldInfo(VolumeInfoFields.ecTotalUsed.getNumber(), "ectu", "ectotalused", Long.class))
          .put(VolumeInfoFields.totalUsed,
              new FieldInfo(VolumeInfoFields.totalUsed.getNumber(), "tu", "totalused", Long.class))
          .put(VolumeInfoFields.tierId,
              new FieldInfo(VolumeInfoFields.tierId.getNumber(), "tid", "tierid", Integer.class))
          .put(VolumeInfoFields.tierEnable,
              new FieldInfo(VolumeInfoFields.tierEnable.getNumber(), "te", "tierenable", Integer.class))
          .build();

  public VolumeCommands(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }

  @Override
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    OutputHierarchy out = new OutputHierarchy();
    CommandOutput output = new CommandOutput(out);
    if (cliCommand.getCommandName().equalsIgnoreCase("list")) {
      if (isParamPresent(CLUSTER_PARAM_NAME)
          && !CLDBRpcCommonUtils.getInstance().isValidClusterName(getParamTextValue(CLUSTER_PARAM_NAME, 0))) {
        out.addError(new OutputError(133, "Invalid cluster: " + getParamTextValue(CLUSTER_PARAM_NAME, 0)));
        return output;
      }
      list(out);
    } else {
      out.addError(new OutputError(22, "Unknown volume command: " + cliCommand.getCommandName()));
    }
    return output;
  }

  /** Every field unless -columns names some; a name not in the table selects nothing. */
  private BitSet getColumns() throws CLIProcessingException {
    String columnsString = getParamTextValue(COLUMNS_PARAM_NAME, 0);
    if (columnsString == null || columnsString.equals("none")) {
      return FilterUtil.getColumns(volumeFieldTable, "all");
    }
    return FilterUtil.getColumns(volumeFieldTable, columnsString.trim());
  }

  /** The first page comes from the parameters; each later one copies it with the next limiter. */
  @Override
  public CLDBProto.VolumeListRequest buildNextRequest(MessageLite prevReq, MessageLite prevResp)
      throws CLIProcessingException {
    int origStart = getParamIntValue(START_PARAM_NAME, 0);
    int origLimit = getParamIntValue(LIMIT_PARAM_NAME, 0);
    CLDBProto.VolumeListRequest.Builder req;
    if (prevReq != null) {
      req = CLDBProto.VolumeListRequest.newBuilder((CLDBProto.VolumeListRequest) prevReq);
    } else {
      req = CLDBProto.VolumeListRequest.newBuilder()
          .setCreds(getUserCredentials())
          .addAllFilter(getFilters(volumeFieldTable, FILTER_PARAM_NAME))
          .setColumns(BitSetBytesHelperUtils.convert(getColumns()))
          .setLimiter(getNextLimiter(origStart, 0, origStart, origLimit, NUM_VOLUMES_PER_RPC));
    }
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
    return hasMore(getParamIntValue(START_PARAM_NAME, 0), getParamIntValue(LIMIT_PARAM_NAME, 0),
        ((CLDBProto.VolumeListRequest) prevReq).getLimiter().getStart(),
        ((CLDBProto.VolumeListResponse) prevResp).getVolumesCount());
  }

  /** Null when no reply came, which list() reports as no connection to the CLDB. */
  @Override
  public CLDBProto.VolumeListResponse sendRequest(MessageLite request) throws CLIProcessingException {
    byte[] data;
    try {
      if (isParamPresent(CLUSTER_PARAM_NAME)) {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue(CLUSTER_PARAM_NAME, 0),
            MapRProgramId.CldbProgramId.getNumber(), CLDBProg.VolumeListProc.getNumber(), request,
            CLDBProto.VolumeListResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(MapRProgramId.CldbProgramId.getNumber(),
            CLDBProg.VolumeListProc.getNumber(), request, CLDBProto.VolumeListResponse.class);
      }
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    }
    if (data == null) {
      LOG.error("RPC Request to list volumes failed. No data returned");
      return null;
    }
    try {
      return CLDBProto.VolumeListResponse.parseFrom(data);
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("Exception while parsing the RPC response data into VolumeListResponse", e);
    }
  }

  @Override
  public void processResponse(OutputHierarchy out, MessageLite response) throws CLIProcessingException {
    CLDBProto.VolumeListResponse resp = (CLDBProto.VolumeListResponse) response;
    if (resp.getStatus() != 0) {
      out.addError(new OutputError(resp.getStatus(), "Volume list failed, " + Errno.toString(resp.getStatus())));
      return;
    }
    boolean terse = "terse".equals(getParamTextValue(OUTPUT_PARAM_NAME, 0));
    BitSet columns = getColumns();
    for (CLDBProto.VolumeInfo volInfo : resp.getVolumesList()) {
      out.addNode(formatVolumeInfo(volInfo, terse, columns));
    }
    if (resp.hasTotal()) {
      out.setTotal(resp.getTotal());
    }
  }

  private OutputNode formatVolumeInfo(CLDBProto.VolumeInfo volInfo, boolean terse, BitSet columns) {
    CLDBProto.VolumeProperties volProps = volInfo.getVolProperties();
    int version = getVersion();
    OutputNode node = new OutputNode();
    if (columns.get(VolumeInfoFields.volumeName.getNumber())) {
      node.addChild(new OutputNode(name(VolumeInfoFields.volumeName, terse), volProps.getVolumeName()));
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
      node.addChild(new OutputNode(name(VolumeInfoFields.tierEnable, terse),
          volProps.getIsTierOffloadEnable() ? 1 : 0, version));
    }
    return node;
  }

  private static String name(VolumeInfoFields field, boolean terse) {
    return volumeFieldTable.get(field).getName(terse);
  }

  private static Security.ServerKeyType keyType(boolean isServerCall) {
    return isServerCall ? Security.ServerKeyType.ServerKey : null;
  }

  /**
   * Looks a volume up by name, else by id (0 = none), else by mount path. No reply, or a reply
   * that cannot be read, throws.
   */
  public static CLDBProto.VolumeLookupResponse volumeLookup(String cluster, Security.CredentialsMsg creds,
      String volumeName, int volumeId, String path, boolean isServerCall) throws CLIProcessingException {
    CLDBProto.VolumeLookupRequest.Builder req = CLDBProto.VolumeLookupRequest.newBuilder().setCreds(creds);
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
        LOG.error("VolumeUnmount RPC to CLDB failed for volume " + volumeName + " as user " + userId);
        return 10009;
      }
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
    CLDBProto.VolumeMoveRequest.Builder req = CLDBProto.VolumeMoveRequest.newBuilder()
        .setVolumeName(volumeName).setTopology(topology).setCreds(creds);
    if (nameContainerTopology != null) {
      req.setNameContainerTopology(nameContainerTopology);
    }
    if (label != null) {
      req.setLabel(label);
    }
    try {
      byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster, MapRProgramId.CldbProgramId.getNumber(),
          CLDBProg.VolumeMoveProc.getNumber(), req.build(), CLDBProto.VolumeMoveResponse.class);
      return data == null ? null : CLDBProto.VolumeMoveResponse.parseFrom(data);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("Exception while parsing the VolumeMoveResponse", e);
    }
  }
}
