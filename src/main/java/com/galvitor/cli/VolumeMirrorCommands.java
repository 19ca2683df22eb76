/*
 * Runs the volume mirror start, stop, push and status subcommands by sending protobuf RPCs to a
 * cluster's CLDB. executeRealCommand first calls init, which fixes the target cluster name and
 * credentials, then dispatches on the subcommand name. Start and stop split a comma-separated name
 * list, validate each volume with a lookup plus a permission check, sort the volumes into
 * per-outcome lists, send one RPC per valid volume and report one line per outcome. Push finds the
 * local mirrors of a volume and runs one MirrorPushThread per mirror, and each thread waits,
 * restarts mirroring, waits again and then pushes to its own mirrors. Status reports a mirror's
 * resync progress, optionally enriched with container dumps, and the static isHardMount flag that
 * push sets makes sendRequest retry until a response arrives.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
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
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.DumpInfoRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.DumpInfoRequest.DumpOp;
import com.galvitor.fs.cldb.proto.CLDBProto.DumpInfoResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorDumpPermCheckRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorDumpPermCheckResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorInfo.MirrorStatus;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorSrcSnapshotInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorStartRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorStartResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorStopRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorStopResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorType;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeMirrorStatusRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeMirrorStatusResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeMirrorStatusResponse.MirrorContainerInfo;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.cli.proto.CLIProto.Filter;
import com.galvitor.fs.cli.proto.CLIProto.Limiter;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MaprSecurityException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * One handler class serves all four mirror subcommands, because each static CLICommand below names
 * this class as its executor. The instance fields are filled by init and by the push path before
 * any RPC helper reads them.
 */
public class VolumeMirrorCommands extends CLIBaseClass implements CLIInterface {
    /**
     * Per-volume record passed through validation and reporting. It is a non-static inner class,
     * so it needs an enclosing instance even though the static ValidateMirrorVolume fills it.
     * Callers read volProperties only after validation returned 0.
     */
    public class MirrorVolumeInfo {
        public String volumeName;
        public String clusterName;
        /**
         * Stays 0 unless the volume lands in a failed list. There it holds the failing status
         * code, and the caller uses the first entry's code to choose the message text for the
         * whole list.
         */
        public int err;
        /**
         * Set by ValidateMirrorVolume once the lookup succeeds and the volume is a mirror, before
         * the permission check runs. It therefore stays null for lookup failures and for
         * non-mirror volumes.
         */
        public CLDBProto.VolumeProperties volProperties;
        /**
         * The raw resync container list copied from the status response. It stays null when the
         * response lists no containers.
         */
        public List<MirrorContainerInfo> resyncInProgressCids;
        /**
         * Copies of resyncInProgressCids that may carry source and destination container dumps.
         * populateContainerInfo builds them, and it only runs in verbose status mode.
         */
        public List<MirrorContainerInfo> resyncInProgressCidInfo;

        public MirrorVolumeInfo(String volumeName, String clusterName) {
            this.volumeName = volumeName;
            this.clusterName = clusterName;
        }
    }

    private static final Logger LOG = Logger.getLogger(VolumeMirrorCommands.class);

    /**
     * Parameter shared by all four subcommands. Start and stop also accept several names joined by
     * MULTI_ARG_SEP.
     */
    public static final String MIRROR_VOLUME_PARAM_NAME = "name";

    /**
     * Hidden start parameters. Both default to true and are passed unchanged into
     * MirrorStartRequest, except that deletesourcesnap is forced to false when a source snapshot
     * is named.
     */
    public static final String ROLLFWD_POST_MIRROR = "rollforward";
    public static final String DEL_SRCSNAP = "deletesourcesnap";

    public static final String MIRROR_VERBOSE_OUTPUT = "verbose";
    public static final String IS_FULL_MIRROR = "full";
    /**
     * Start and stop split the name on this with String.split. For example "a,b" becomes
     * ["a","b"], and a trailing comma adds no empty entry, so "a,b," also becomes ["a","b"].
     */
    public static final String MULTI_ARG_SEP = ",";
    /**
     * Paging parameters for status only. start defaults to 1 and limit to Integer.MAX_VALUE.
     * statusMirror rejects a start below 1 and a limit of 0 before sending any RPC.
     */
    public static final String START_PARAM_NAME = "start";
    public static final String LIMIT_PARAM_NAME = "limit";

    /**
     * sourcesnapshot is accepted for a single volume only. force is honoured only together with
     * it, and startMirror returns error 22 when force comes alone.
     */
    public static final String SRC_SNAPSHOT_NAME = "sourcesnapshot";
    public static final String SRC_SNAPSHOT_FORCE_MIRROR_START = "force";

    /**
     * init fills both from getUserCredentials. The request builders below call getUserCredentials
     * directly instead of reading these fields.
     */
    Security.CredentialsMsg srcCreds;
    Security.CredentialsMsg dstCreds;
    /**
     * Target (destination) cluster for every subcommand. init sets it from -cluster or from the
     * current cluster, and executeRealCommand calls init before any handler runs.
     */
    private String clusterName;

    // When set, progress messages are printed to stdout.
    boolean printVerboseMsg;

    // When set, RPCs are retried until a response is received.
    static boolean isHardMount = false;

    /**
     * Short usage strings attached to each subcommand through setShortUsage.
     */
    public static final String startMirrorUsage = "volume mirror start -name volname [-full <true|false>] [-cluster clustername] [-sourcesnapshot source snapshot name] [-force force mirror from source snapshot]";
    public static final String stopMirrorUsage = "volume mirror stop -name volname [-cluster clustername]";
    public static final String pushMirrorUsage = "volume mirror push -name volname [-cluster clustername] [-verbose <true|false> Default:true (if true then print the mirror progress)";
    public static final String mirrorStatusUsage = "volume mirror status -name volname [-cluster clustername][-verbose <true|false> default:true] (if true, will displayed detailed container information)";

    /**
     * The optional -cluster text parameter. It is merged into every subcommand's parameter map
     * with putAll, so each subcommand accepts it and init can read it.
     */
    public static Map<String, BaseInputParameter> baseParams = new ImmutableMap.Builder<String, BaseInputParameter>()
            .put("cluster", new TextInputParameter("cluster", "cluster_name", false, null)).build();

    /**
     * The start command's parameters. force has a null default so that isParamPresent can tell
     * "not given" apart from false, and full defaults to false.
     */
    public static final CLICommand mirrorStartCommand = new CLICommand("start", "", VolumeMirrorCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>()
            .putAll(baseParams)
            .put(MIRROR_VOLUME_PARAM_NAME, new TextInputParameter(MIRROR_VOLUME_PARAM_NAME, "name", true, null))
            .put(IS_FULL_MIRROR, new BooleanInputParameter(IS_FULL_MIRROR, "<true|false>", false, false))
            .put(ROLLFWD_POST_MIRROR, new BooleanInputParameter(ROLLFWD_POST_MIRROR,
                    "rollforward", false, true).setInvisible(true))
            .put(DEL_SRCSNAP, new BooleanInputParameter(DEL_SRCSNAP,
                    "delsourcesnap", false, true).setInvisible(true))
            .put(SRC_SNAPSHOT_NAME, new TextInputParameter(SRC_SNAPSHOT_NAME, "source snapshot name",
                    false, null))
            .put(SRC_SNAPSHOT_FORCE_MIRROR_START, new BooleanInputParameter(SRC_SNAPSHOT_FORCE_MIRROR_START,
                    "force mirror", false, null))
            .build(), null).setShortUsage(startMirrorUsage);

    /**
     * The stop command takes only the volume name(s) and the optional cluster.
     */
    public static final CLICommand mirrorStopCommand = new CLICommand("stop", "", VolumeMirrorCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>()
            .putAll(baseParams)
            .put(MIRROR_VOLUME_PARAM_NAME, new TextInputParameter(MIRROR_VOLUME_PARAM_NAME, "name", true, null))
            .build(), null).setShortUsage(stopMirrorUsage);

    /**
     * The status command adds paging (start, limit) and verbose, which defaults to true and
     * selects container-dump enrichment.
     */
    public static final CLICommand mirrorStatusCommand = new CLICommand("status", "", VolumeMirrorCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>()
            .putAll(baseParams)
            .put(MIRROR_VOLUME_PARAM_NAME, new TextInputParameter(MIRROR_VOLUME_PARAM_NAME, "name", true, null))
            .put(START_PARAM_NAME, new IntegerInputParameter(START_PARAM_NAME, "start", false, 1))
            .put(LIMIT_PARAM_NAME, new IntegerInputParameter(LIMIT_PARAM_NAME, "limit", false, Integer.MAX_VALUE))
            .put(MIRROR_VERBOSE_OUTPUT, new BooleanInputParameter(MIRROR_VERBOSE_OUTPUT,
                    "<true/false> if true, will displayed detailed container information", false, true))
            .build(), null).setShortUsage(mirrorStatusUsage);

    /**
     * The push command takes one volume name. verbose defaults to true and turns on stdout
     * progress lines from the push threads.
     */
    public static final CLICommand mirrorPushCommand = new CLICommand("push", "", VolumeMirrorCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>()
            .putAll(baseParams)
            .put(MIRROR_VOLUME_PARAM_NAME, new TextInputParameter(MIRROR_VOLUME_PARAM_NAME, "name", true, null))
            .put(MIRROR_VERBOSE_OUTPUT, new BooleanInputParameter(MIRROR_VERBOSE_OUTPUT, "verbose", false, true))
            .build(), null).setShortUsage(pushMirrorUsage);

    /**
     * The four subcommands, grouped under the parent "mirror" command defined next.
     */
    public static CLICommand[] mirrorCommandsArray = new CLICommand[]{mirrorStartCommand, mirrorStopCommand,
            mirrorStatusCommand, mirrorPushCommand};
    /**
     * The parent command names CLIUsageOnlyCommand as its class instead of this class. Only the
     * four children dispatch into executeRealCommand here.
     */
    public static CLICommand mirrorCommands = new CLICommand("mirror", "mirror",
            CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE, mirrorCommandsArray)
            .setShortUsage("mirror [start|stop|status|push]");


    /**
     * Called with the parsed input and the matched subcommand. The base class keeps both, and
     * getParam* and cliCommand read from them.
     */
    public VolumeMirrorCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    /**
     * Dispatches on the subcommand name, ignoring case. Any exception from a handler, checked or
     * not, is wrapped in a CLIProcessingException whose message names the subcommand.
     */
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("ExecuteRealCommand" + cliCommand.getCommandName());
        }
        // Must run first: it resolves clusterName, which every handler and RPC helper uses, and it
        // throws for an unknown -cluster value before any RPC is sent.
        init();

        if (cliCommand.getCommandName().equalsIgnoreCase("start")) {
            try {
                return startMirror();
            } catch (Exception e) {
                throw new CLIProcessingException("Start Mirror Exception ", e);
            }
        } else if (cliCommand.getCommandName().equalsIgnoreCase("stop")) {
            try {
                return stopMirror();
            } catch (Exception e) {
                throw new CLIProcessingException("Stop Mirror Exception", e);
            }
        }
        else if (cliCommand.getCommandName().equalsIgnoreCase("push")) {
            try {
                return pushMirror();
            } catch (Exception e) {
                throw new CLIProcessingException("Push Mirror Exception", e);
            }
        }
        else if (cliCommand.getCommandName().equalsIgnoreCase("status")) {
            try {
                return statusMirror();
            } catch (Exception e) {
                throw new CLIProcessingException("Status Mirror Exception", e);
            }
        }

        // Reached only for a name other than the four subcommands.
        return null;
    }

    /**
     * Starts live mirroring for one or more volumes in four steps: validate every name, optionally
     * resolve a source snapshot, send a start RPC per valid volume, then report successes and
     * grouped failures. Validation and start failures never abort the other volumes; only
     * transport exceptions propagate.
     */
    private CommandOutput startMirror() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);
        // Filled from the -name value, either as one name or split on commas.
        List<String> volumeNames = new ArrayList<String>();

        /* Error roll up lists */

        List<MirrorVolumeInfo> volumeMirrorList = new ArrayList<MirrorVolumeInfo>();
        // Each list collects the volumes with one outcome, so step 4 can print one error line per
        // outcome instead of one per volume.
        List<MirrorVolumeInfo> volumeNoEntList = new ArrayList<MirrorVolumeInfo>();
        List<MirrorVolumeInfo> volumeNoSrcVolList = new ArrayList<MirrorVolumeInfo>();
        List<MirrorVolumeInfo> volumeNotMirrorList = new ArrayList<MirrorVolumeInfo>();
        List<MirrorVolumeInfo> volumeFailedStartList = new ArrayList<MirrorVolumeInfo>();
        List<MirrorVolumeInfo> volumeNoCrossClusterMirrorList = new ArrayList<MirrorVolumeInfo>();
        List<MirrorVolumeInfo> volumeNoSrcLicenseList = new ArrayList<MirrorVolumeInfo>();
        List<MirrorVolumeInfo> volumeNoDestLicenseList = new ArrayList<MirrorVolumeInfo>();
        List<MirrorVolumeInfo> volumeNoSrcEntList = new ArrayList<MirrorVolumeInfo>();
        List<MirrorVolumeInfo> volumeNoSrcPermList = new ArrayList<MirrorVolumeInfo>();
        List<MirrorVolumeInfo> volumeNoDestPermList = new ArrayList<MirrorVolumeInfo>();
        List<MirrorVolumeInfo> volumeMirrorInProgressList = new ArrayList<MirrorVolumeInfo>();
        // Volumes whose start RPC returned status 0, used for the success message.
        List<MirrorVolumeInfo> finalMirrorList = new ArrayList<MirrorVolumeInfo>();
        boolean rollForwardPostMirror;
        boolean delSrcSnapshot;
        boolean isFullMirror;
        String mirrorVolumeName;

        String userDefinedSrcSnapshotName = null;
        MirrorSrcSnapshotInfo.Builder userDefinedSrcSnapshotInfo = null;
        boolean forceMirrorStart = false;

        // Index 0 takes the first value of each parameter. Absent values fall back to the defaults
        // declared in mirrorStartCommand: rollforward true, deletesourcesnap true, full false.
        rollForwardPostMirror = getParamBooleanValue(ROLLFWD_POST_MIRROR, 0);
        delSrcSnapshot = getParamBooleanValue(DEL_SRCSNAP, 0);
        isFullMirror = getParamBooleanValue(IS_FULL_MIRROR, 0);

        mirrorVolumeName = getParamTextValue(MIRROR_VOLUME_PARAM_NAME, 0);

        // When a source snapshot is named, the start request is always sent with deleteSrcSnapshot
        // false. force is read only if it was given, and otherwise counts as false.
        if (isParamPresent(SRC_SNAPSHOT_NAME)) {
            userDefinedSrcSnapshotName = getParamTextValue(SRC_SNAPSHOT_NAME, 0);
            delSrcSnapshot = false;
            forceMirrorStart = isParamPresent(SRC_SNAPSHOT_FORCE_MIRROR_START) ? getParamBooleanValue(SRC_SNAPSHOT_FORCE_MIRROR_START, 0) : false;
        } else if (isParamPresent(SRC_SNAPSHOT_FORCE_MIRROR_START)) {
            out.addError(new OutputError(22, "force option is valid with sourcesnapshot only"));
            return output;
        }

        // A name without a comma is used whole. This also keeps a single name free of split's
        // trailing-empty handling.
        if (!mirrorVolumeName.contains(MULTI_ARG_SEP)) {
            volumeNames.add(mirrorVolumeName);
        } else {
            String[] split = mirrorVolumeName.split(MULTI_ARG_SEP);
            volumeNames.addAll(Arrays.asList(split));
        }

        // Checked after splitting, so "-name a,b -sourcesnapshot s" fails with 22 and no volume is
        // contacted.
        if (userDefinedSrcSnapshotName != null) {
            if (volumeNames.size() > 1) {
                out.addError(new OutputError(22, "sourcesnapshot can be provided for single volume only"));
                return output;
            }
        }
        //
        // 1. check the given input volume names are valid mirror volume names or not
        for (String volumeName : volumeNames) {
            MirrorVolumeInfo mInfo = new MirrorVolumeInfo(volumeName, clusterName);
            // Returns 0 for a found mirror volume on which restore is permitted. Otherwise it
            // returns the lookup status, 22 for a non-mirror, or the permission-check status.
            int status = ValidateMirrorVolume(mInfo, getUserCredentials());
            // For these two volume names a 10010 result, which the branches below report as no
            // mirror license, is turned into success, so they proceed without a license.
            if (volumeName.equals("maprbase") || volumeName.equals("mapr.keycloak")) {
                if (status == 10010) {
                    status = 0;
                }
            }
            if (status == 0) {
                // Safe to read only in this branch, since status 0 guarantees that
                // ValidateMirrorVolume set volProperties.
                MirrorStatus mStatus = mInfo.volProperties.getMirrorInfo().getMirrorStatus();
                // Any state other than the three terminal ones means a mirror job is still
                // running, so no second start is sent.
                if (!(isMirrorInTerminalState(mStatus))) {
                    LOG.info("Volume " + volumeName + " mirroring is already in progress "
                            + " cluster " + clusterName);
                    volumeMirrorInProgressList.add(mInfo);
                } else if (mInfo.volProperties.getMirrorInfo().getSrcVolumeId() == 0) {
                    LOG.info("Volume " + volumeName + " doesn't have src volume id "
                            + " cluster " + clusterName + ". User need to use volume modify command to"
                            + " set the src  volume information in the volume before starting the mirroring");
                    volumeNoSrcVolList.add(mInfo);
                } else {
                    LOG.info("Volume " + volumeName + " is a valid mirror volume in cluster " + clusterName);
                    volumeMirrorList.add(mInfo);
                }
            } else if (status == 2) {
                LOG.error("Volume " + volumeName + " doesn't exist in cluster " + clusterName);
                volumeNoEntList.add(mInfo);
            } else if (status == 22) {
                LOG.error("Volume " + volumeName + " is not a mirror volume in "
                        + " cluster " + clusterName);
                volumeNotMirrorList.add(mInfo);
            } else if (status == 10010) {
                LOG.error("No mirror license in cluster " + clusterName + " for mirroring of volume " + volumeName);
                volumeNoDestLicenseList.add(mInfo);
            } else if (status == 1) {
                LOG.error("No permission to mirror restore in cluster " + clusterName + " for mirroring of volume " + volumeName);
                volumeNoDestPermList.add(mInfo);
            } else {
                LOG.error("Failed to get the mirror information for Volume " + volumeName
                        + " from CLDB of cluster " + clusterName + ". status code " + status);
                mInfo.err = status;
                volumeFailedStartList.add(mInfo);
            }
        }

        // 2. Go to each mirror volumes and prepare the final list
        for (MirrorVolumeInfo mInfo : volumeMirrorList) {
            String volumeName = mInfo.volumeName;
            int volumeId = mInfo.volProperties.getVolumeId();
            int status = 0;

            // Runs for at most one volume, because a named snapshot was limited to a single name
            // above.
            if (userDefinedSrcSnapshotName != null) {
                MirrorInfo mirrInfo = mInfo.volProperties.getMirrorInfo();

                // A fresh builder for each volume. lookupSnapshot fills it only when the lookup
                // status is 0 and the snapshot passes the age check.
                userDefinedSrcSnapshotInfo = MirrorSrcSnapshotInfo.newBuilder();
                try {
                    // Exceptions, including the rejection of a snapshot older than the last
                    // resync, become an immediate error 10003 with that message. The volume is
                    // then skipped without joining any list.
                    status = lookupSnapshot(mirrInfo, userDefinedSrcSnapshotName, forceMirrorStart, userDefinedSrcSnapshotInfo);
                } catch (CLIProcessingException e) {
                    out.addError(new OutputError(10003, e.getLocalizedMessage()));
                    continue;
                }
                // Status 2 gets its own "does not exist" error rather than the grouped failure
                // line.
                if (status == 2) {
                    out.addError(new OutputError(2, "source snapshot does not exist"));
                    continue;
                } else if (status != 0) {
                    LOG.error("Failed to start mirroring for volume " + volumeName
                            + " in cluster " + clusterName + ", Lookup of source snapshot "
                            + userDefinedSrcSnapshotName + " failed, status code " + status);
                    mInfo.err = status;
                    volumeFailedStartList.add(mInfo);
                    continue;
                }
            }

            // The snapshot builder is built only when a snapshot was named. A null argument leaves
            // the request's snapshot field unset.
            status = startMirror(clusterName, volumeName, volumeId, rollForwardPostMirror,
                                 delSrcSnapshot, isFullMirror, userDefinedSrcSnapshotInfo != null ? userDefinedSrcSnapshotInfo.build() : null);
            // A nonzero CLDB status moves the volume to the failed list with its code, and the
            // loop continues with the next volume.
            if (status != 0) {
                LOG.error("Failed to start mirroring for volume" + volumeName
                        + " in cluster " + clusterName + ". Failure status code " + status);
                mInfo.err = status;
                volumeFailedStartList.add(mInfo);
                continue;
            }
            finalMirrorList.add(mInfo);
        }

        // 3. We have the list of volume names to be started
        if (finalMirrorList.size() > 0) {
            String successVolumeNames = "";
            int i = 0;
            // The loop stops one short, so i ends at size-1 and indexes the last element below.
            // The enclosing size check guarantees that element exists.
            for (i = 0; i < (finalMirrorList.size() - 1); i++) {
                MirrorVolumeInfo mInfo = finalMirrorList.get(i);
                successVolumeNames += ("\'" + mInfo.volumeName + "\', ");
            }
            MirrorVolumeInfo mInfo = finalMirrorList.get(i);
            successVolumeNames += ("\'" + mInfo.volumeName + "\' ");
            LOG.info("Starting mirroring operation for volumes : " + successVolumeNames);

            String msgString;
            // Above 20 volumes only the count is printed, for example "Started mirror operation
            // for 25 volumes.", which keeps the message short.
            if (finalMirrorList.size() > 20) {
                msgString = "Started mirror operation for "
                        + finalMirrorList.size() + " volumes.";
            } else {
                msgString = "Started mirror operation for " + "volume(s) "
                        + successVolumeNames;
            }
            out.addMessage(msgString);
        }

        // 4. Report the volumes that failed, grouped by error
        String s = "Start mirror operation for ";

        PrintErrorMsgForVolumeList(s, volumeNoEntList, "Volume not found", out);
        PrintErrorMsgForVolumeList(s, volumeNotMirrorList, "not a mirror " +
                "volume", out);
        PrintErrorMsgForVolumeList(s, volumeNoDestPermList, "Operation " +
                "not permitted", out);
        PrintErrorMsgForVolumeList(s, volumeNoDestLicenseList, "No license for " +
                "mirroring", out);
        PrintErrorMsgForVolumeList(s, volumeMirrorInProgressList, "Mirroring already in " +
                "progress", out);
        PrintErrorMsgForVolumeList(s, volumeNoSrcEntList, "Source volume not " +
                "found", out);
        PrintErrorMsgForVolumeList(s, volumeNoSrcPermList, "Operation " +
                "not permitted on source volume", out);
        PrintErrorMsgForVolumeList(s, volumeNoSrcEntList, "Source " +
                "volume not found", out);
        PrintErrorMsgForVolumeList(s, volumeNoSrcLicenseList, "No license for mirroring on" +
                " source cluster", out);
        PrintErrorMsgForVolumeList(s, volumeNoCrossClusterMirrorList, "Cross cluster" +
                " mirroring from MapR security enabled source cluster is not supported in this release", out);
        PrintErrorMsgForVolumeList(s, volumeNoSrcVolList, "Not attached with" +
                " a source volume for mirroring.  Use \"maprcli volume modify -source \" " +
                "command to setup the source volume", out);

        // One message is used for the whole list, chosen from the first entry's code only. For
        // example codes [10019, 5] print the snapshot-restore text for both volumes.
        if (volumeFailedStartList.size() > 0) {
            int err = volumeFailedStartList.get(0).err;
            String errStr = "errcode " + err;
            if (err == 10019) {
                errStr = "snapshot restore operation is in progress";
            }
            PrintErrorMsgForVolumeList(s, volumeFailedStartList, errStr, out);
        }
        return output;
    }

    // For all the error cases we report errors, but we put all volumes with the same error
    // in one line. To keep things simple, the errno is saved with the volumeInfo in case of errors
    // so we know the errno to pick the error string for to display.
    private int lookupSnapshot(MirrorInfo mirrInfo,
                               String userDefinedSrcSnapshotName,
                               boolean forceMirrorStart,
                               MirrorSrcSnapshotInfo.Builder userDefinedSrcSnapshotInfo) throws CLIProcessingException {

        // Looks the named snapshot up on the source cluster taken from the mirror info, against
        // the source volume's name. It calls CLDBRpcCommonUtils directly with a key type instead
        // of this class's sendRequest, so there is no hard-mount retry. It returns the CLDB
        // status.
        byte[] data = null;
        String srcClusterName = mirrInfo.getSrcClusterName();

        SnapshotLookupResponse snapLookupResp = null;

        SnapshotLookupRequest snapLookupReq = SnapshotLookupRequest.newBuilder()
                .setRwVolumeName(mirrInfo.getSrcVolumeName())
                .setSnapshotName(userDefinedSrcSnapshotName)
                .setCreds(getUserCredentials())
                .build();
        try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(srcClusterName,
                    MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.SnapshotLookupProc.getNumber(),
                    snapLookupReq, SnapshotLookupResponse.class, getKeyType(srcClusterName, isServerCall));
            // A null reply means no response at all. It is thrown here and re-wrapped below with
            // the "SourceSnapshot: " prefix.
            if (data == null) {
                throw (new CLIProcessingException("Exception while processing source SnapshotLookup RPC"));
            }
            snapLookupResp = SnapshotLookupResponse.parseFrom(data);
            // Only a successful lookup is age-checked and copied into the caller's builder. A
            // nonzero status is returned untouched for startMirror to interpret.
            if (snapLookupResp.getStatus() == 0) {
                ValidateAndSetSrcSnapshotInfo(mirrInfo, snapLookupResp, userDefinedSrcSnapshotName, forceMirrorStart, userDefinedSrcSnapshotInfo);
            }
            return snapLookupResp.getStatus();
        } catch (MaprSecurityException e) {
            throw (new CLIProcessingException("MaprSecurityException...", e));
        } catch (CLIProcessingException e) {
            throw (new CLIProcessingException("SourceSnapshot: " + e.getLocalizedMessage(), e));
        } catch (Exception e) {
            throw (new CLIProcessingException("Exception doing snapshot lookup to CLDB, " + e.getLocalizedMessage()));
        }
    }

    /**
     * Rejects a snapshot whose data-source creation time is earlier than the one recorded in the
     * mirror info, unless force is set. For example 1000 against a recorded 2000 throws without
     * force; equal times pass.
     */
    private void ValidateAndSetSrcSnapshotInfo(MirrorInfo mirrInfo,
                                               SnapshotLookupResponse snapLookupResp,
                                               String userDefinedSrcSnapshotName,
                                               boolean forceMirrorStart,
                                               MirrorSrcSnapshotInfo.Builder userDefinedSrcSnapshotInfo) throws CLIProcessingException {
        long currDataSrcSnapCreateTimeMillis = snapLookupResp.getSnapshotInfo().getDataSrcSnapCreateTimeMillis();
        if (currDataSrcSnapCreateTimeMillis < mirrInfo.getDataSrcSnapCreateTimeMillis() && !forceMirrorStart) {
            throw (new CLIProcessingException("snapshot provided is older than previously resynced snapshot"));
        }
        // Copies name, id, root container id and creation time into the caller's builder, which
        // startMirror later builds into the start request.
        userDefinedSrcSnapshotInfo.setSnapshotName(userDefinedSrcSnapshotName);
        userDefinedSrcSnapshotInfo.setSnapshotId(snapLookupResp.getSnapshotInfo().getSnapshotId());
        userDefinedSrcSnapshotInfo.setRootContainerId(snapLookupResp.getSnapshotInfo().getRootContainerId());
        userDefinedSrcSnapshotInfo.setDataSrcSnapCreateTimeMillis(currDataSrcSnapCreateTimeMillis);
    }

    /**
     * Emits one OutputError, always with code 10003, per non-empty list. Up to 20 names print as
     * prefix + "'a', 'b' failed : " + errString; more print as prefix + "25 volumes :" +
     * errString.
     */
    private void PrintErrorMsgForVolumeList(String msgPrefix,
                                            List<MirrorVolumeInfo> list, String errString, OutputHierarchy out) {
        if (list.size() > 0) {
            String volumeNames = "";
            int i = 0;
            // Same one-short loop as the success message: i ends on the last index, which the size
            // check above makes valid.
            for (i = 0; i < list.size() - 1; i++) {
                MirrorVolumeInfo mInfo = list.get(i);
                volumeNames += ("\'" + mInfo.volumeName + "\', ");
            }
            MirrorVolumeInfo mInfo = list.get(i);
            volumeNames += ("\'" + mInfo.volumeName + "\' ");
            String msgString;
            if (list.size() > 20) {
                msgString = msgPrefix + list.size() + " volumes :" + errString;
            } else {
                msgString = msgPrefix + volumeNames + "failed : " + errString;
            }
            out.addError(new OutputError(10003, msgString));
        }
    }

    /**
     * Sends one live-type MirrorStartRequest carrying the same user credentials as source and
     * destination credentials. It returns 0 or the CLDB's nonzero status, and throws only when the
     * RPC itself fails.
     */
    private int startMirror(String clusterName, String volumeName, int volumeId, boolean rollForwardPostMirror,
                            boolean delSrcSnapshot, boolean isFullMirror, MirrorSrcSnapshotInfo userDefinedSrcSnapshotInfo) throws CLIProcessingException {
        MirrorStartRequest.Builder req = MirrorStartRequest.newBuilder();
        MirrorStartResponse resp = null;
        byte[] data = null;
        int ret = 0;

        req.setMirrorType(MirrorType.MIRROR_TYPE_LIVE);
        req.setVolumeName(volumeName);
        req.setVolumeId(volumeId);
        req.setSrcCreds(getUserCredentials());
        req.setDestCreds(getUserCredentials());

        // With a null cluster the field is left unset, and sendRequest then uses the overload
        // without a cluster name.
        if (clusterName != null) {
            req.setClusterName(clusterName);
        }
        if (userDefinedSrcSnapshotInfo != null) {
            req.setUserDefinedSrcSnapshotInfo(userDefinedSrcSnapshotInfo);
        }
        req.setRollForwardPostMirror(rollForwardPostMirror);
        req.setDeleteSrcSnapshot(delSrcSnapshot);
        req.setIsFullMirror(isFullMirror);

        try {
            // Uses the static isHardMount, so after pushMirror has set it a missing reply is
            // retried instead of thrown.
            data = sendRequest(clusterName, MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.MirrorStartProc.getNumber(),
                    req.build(), MirrorStartResponse.class, isHardMount);
            if (data == null) {
                throw (new CLIProcessingException("Exception while processing RPC"));
            }
            resp = MirrorStartResponse.parseFrom(data);
        } catch (MaprSecurityException e) {
            throw (new CLIProcessingException("MaprSecurityException Exception", e));
        } catch (Exception e) {
            throw (new CLIProcessingException("Exception while sending RPC to cluster" + clusterName, e));
        }
        // Nonzero statuses are logged and returned for the caller to group by code.
        if (resp.getStatus() != 0) {
            LOG.error("Mirror start RPC to CLDB for volume "
                    + volumeName + "@" + clusterName
                    + " failed with status " + resp.getStatus());
            ret = resp.getStatus();
            return ret;
        }

        return 0;
    }

    /**
     * Stops mirroring for one or more volumes. Volumes already in a terminal state count as
     * stopped with no RPC, volumes with a stop already in progress are reported, and the rest get
     * a stop RPC each. Reporting follows the same grouped layout as start.
     */
    private CommandOutput stopMirror() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);

        List<String> volumeNames = new ArrayList<String>();
        List<MirrorVolumeInfo> volumeMirrorList = new ArrayList<MirrorVolumeInfo>();
        List<MirrorVolumeInfo> inProgressMirrorList = new ArrayList<MirrorVolumeInfo>();
        List<MirrorVolumeInfo> volumeNoEntList = new ArrayList<MirrorVolumeInfo>();
        List<MirrorVolumeInfo> volumeNotMirrorList = new ArrayList<MirrorVolumeInfo>();
        List<MirrorVolumeInfo> volumeFailedStartList = new ArrayList<MirrorVolumeInfo>();
        List<MirrorVolumeInfo> volumeNoDestLicenseList = new ArrayList<MirrorVolumeInfo>();
        List<MirrorVolumeInfo> volumeNoDestPermList = new ArrayList<MirrorVolumeInfo>();
        List<MirrorVolumeInfo> finalMirrorList = new ArrayList<MirrorVolumeInfo>();
        String mirrorVolumeName;

        mirrorVolumeName = getParamTextValue(MIRROR_VOLUME_PARAM_NAME, 0);

        // 0. List of volumes
        if (!mirrorVolumeName.contains(MULTI_ARG_SEP)) {
            volumeNames.add(mirrorVolumeName);
        } else {
            String[] split = mirrorVolumeName.split(MULTI_ARG_SEP);
            volumeNames.addAll(Arrays.asList(split));
        }

        // 1. Send RPC to lookup the volume names
        for (String volumeName : volumeNames) {
            MirrorVolumeInfo mInfo = new MirrorVolumeInfo(volumeName, clusterName);
            // Same validation as start: lookup, mirror check and restore-permission check against
            // clusterName.
            int status = ValidateMirrorVolume(mInfo, getUserCredentials());
            if (status == 0) {
                MirrorStatus mStatus = mInfo.volProperties.getMirrorInfo().getMirrorStatus();
                // A terminal-state volume goes straight to the success list, so stop reports
                // success for a job that had already ended.
                if ((isMirrorInTerminalState(mStatus))) {
                    LOG.info("Volume " + volumeName + " mirroring is already stopped"
                            + " cluster " + clusterName + "status " + mStatus);
                    finalMirrorList.add(mInfo);
                } else if (mInfo.volProperties.getMirrorInfo().getStopMirrorInProgress()) {
                    LOG.info("Volume " + volumeName + " mirror stop is in progress"
                            + " cluster " + clusterName + "status " + mStatus);
                    inProgressMirrorList.add(mInfo);
                } else {
                    LOG.info("Volume " + volumeName + " is a valid mirror volume in cluster " + clusterName);
                    volumeMirrorList.add(mInfo);
                }
            } else if (status == 2) {
                LOG.error("Volume " + volumeName + " doesn't exist in cluster " + clusterName);
                volumeNoEntList.add(mInfo);
            } else if (status == 22) {
                LOG.error("Volume " + volumeName + " is not a mirror volume in "
                        + " cluster " + clusterName);
                volumeNotMirrorList.add(mInfo);
            } else if (status == 10010) {
                LOG.error("No mirror license in cluster " + clusterName + " for mirroring of volume " + volumeName);
                volumeNoDestLicenseList.add(mInfo);
            } else if (status == 1) {
                LOG.error("No permission to mirror restore in cluster " + clusterName + " for mirroring of volume " + volumeName);
                volumeNoDestPermList.add(mInfo);
            } else {
                LOG.error("Failed to get the mirror information for Volume " + volumeName
                        + " from CLDB of cluster " + clusterName + ". status code " + status);
                mInfo.err = status;
                volumeFailedStartList.add(mInfo);
            }
        }

        // 2. finalMirrorList
        for (MirrorVolumeInfo mInfo : volumeMirrorList) {
            String volumeName = mInfo.volumeName;
            int volumeId = mInfo.volProperties.getVolumeId();
            int status = stopMirror(clusterName, volumeName, volumeId);
            if (status != 0) {
                LOG.error("Failed to stop mirroring for volume " + volumeName
                        + " in cluster " + clusterName + ". Failure status code " + status);
                mInfo.err = status;
                // Stop failures reuse the same list and the err field as start failures.
                volumeFailedStartList.add (mInfo);
                continue;
            }
            finalMirrorList.add (mInfo);
        }

        // 3. We have the list of volume names that were stopped
        if (finalMirrorList.size() > 0) {
            String successVolumeNames = "";
            int i = 0;
            for (i = 0; i < finalMirrorList.size() -1 ; i++) {
                MirrorVolumeInfo mInfo = finalMirrorList.get(i);
                successVolumeNames += ("\'" + mInfo.volumeName + "\', ");
            }
            MirrorVolumeInfo mInfo = finalMirrorList.get(i);
            successVolumeNames += ("\'" + mInfo.volumeName + "\' ");
            LOG.info("Stopped mirroring operation for volumes : "
                    + successVolumeNames);

            String msgString;
            // Above 20 stopped volumes only the count is printed.
            if (finalMirrorList.size() > 20) {
                msgString = "Stopped mirror operation for "
                        + finalMirrorList.size() + " volumes.";
            } else {
                msgString = "Stopped mirror operation for "
                        + successVolumeNames;
            }
            out.addMessage(msgString);
        }

        // 4. Report the volumes that failed, grouped by error
        String s = "Stop mirror operation for ";
        // The in-progress list is reported first and uses the stop prefix like the others.
        PrintErrorMsgForVolumeList(s, inProgressMirrorList, "mirror " +
                "stop in progress", out);
        PrintErrorMsgForVolumeList(s, volumeNoEntList, "Volume not found", out);
        PrintErrorMsgForVolumeList(s, volumeNotMirrorList, "not a mirror " +
                "volume", out);
        PrintErrorMsgForVolumeList(s, volumeNoDestPermList, "Operation " +
                "not permitted", out);
        PrintErrorMsgForVolumeList(s, volumeNoDestLicenseList, "No license for " +
                "mirroring", out);

        // As in start, the text comes from the first failed entry's code only: 114 and 115 get
        // fixed wording and any other code prints as "errcode N".
        if (volumeFailedStartList.size () > 0) {
            int err = volumeFailedStartList.get(0).err;
            if (err==114) {
                PrintErrorMsgForVolumeList(s, volumeFailedStartList,
                        "Operation already in progress", out);
            } else if (err==115) {
                PrintErrorMsgForVolumeList(s, volumeFailedStartList,
                        "Other Operation already in progress. Please check logs.", out);
            } else {
                PrintErrorMsgForVolumeList(s, volumeFailedStartList,
                        "errcode " + err, out);
            }
        }
        return output;
    }

    /**
     * Sends one MirrorStopRequest with the user's credentials as both source and destination
     * credentials. It returns the CLDB status, with 0 meaning stopped, and throws on transport
     * failure.
     */
    private int stopMirror(String clusterName, String volumeName, int volumeId) throws CLIProcessingException {
        LOG.info("Stopping mirror for volume " + volumeName +
                "@" + clusterName + " volId " + volumeId);
        MirrorStopRequest.Builder req = MirrorStopRequest.newBuilder();
        MirrorStopResponse resp = null;
        byte[] data = null;

        req.setVolumeName(volumeName);
        req.setVolumeId(volumeId);
        req.setSrcCreds(getUserCredentials());
        req.setDestCreds(getUserCredentials());

        if (clusterName != null) {
            req.setClusterName(clusterName);
        }

        try {
            data = sendRequest(clusterName, MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.MirrorStopProc.getNumber(),
                    req.build(), MirrorStopResponse.class, isHardMount);
            if (data == null) {
                throw (new CLIProcessingException("Exception while processing RPC"));
            }
            resp = MirrorStopResponse.parseFrom(data);
        } catch (MaprSecurityException e) {
            throw (new CLIProcessingException("MaprSecurityException Exception", e));
        } catch (Exception e) {
            throw (new CLIProcessingException("Exception while sending RPC to cluster" + clusterName, e));
        }
        // Both paths return resp.getStatus(); the branch only adds the error log for nonzero
        // codes.
        if (resp.getStatus() != 0) {
            LOG.error("Mirror stop RPC to CLDB for volume "
                    + volumeName + "@" + clusterName
                    + " failed with status " + resp.getStatus());
            return resp.getStatus();

        }
        return resp.getStatus();
    }

    /**
     * Resolves the target cluster once per command. An explicit -cluster must pass
     * isValidClusterName or the command fails before any RPC, and without -cluster the current
     * cluster name is used.
     */
    void init() throws CLIProcessingException {
        if (isParamPresent("cluster")) {
            clusterName = getParamTextValue("cluster", 0);
            if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(clusterName)) {
                throw new CLIProcessingException("Invalid cluster: " + clusterName);
            }
        } else {
            clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Using the clustername : " + clusterName);
        }
        // Both fields take the same user credentials.
        srcCreds = getUserCredentials();
        dstCreds = getUserCredentials();
    }

    // Checks that the name has the form host:port with a numeric port.
    public static boolean ValidateClusterName(String clusterName) {
        // Needs a colon that is not the first character, followed by text that Integer.parseInt
        // accepts. "h:7222" passes, while ":7222", "h" and "h:x" fail, and "h:" fails because
        // parseInt rejects the empty string.
        int i = clusterName.indexOf(':');
        if (i == -1 || i == 0) {
            return false;
        }
        try {
            Integer.parseInt(clusterName.substring(i + 1));
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Three checks in order: a volume lookup by name, the mirror-volume flag, and a
     * restore-permission check on the destination cluster. The first nonzero result is returned,
     * so 0 means a found mirror volume on which restore is permitted.
     */
    public static int ValidateMirrorVolume(MirrorVolumeInfo mInfo, Security.CredentialsMsg creds) throws CLIProcessingException {

        String volumeName = mInfo.volumeName;
        String clusterName = mInfo.clusterName;
        VolumeLookupRequest.Builder req = VolumeLookupRequest.newBuilder().setCreds(creds).setVolumeName(volumeName);
        VolumeLookupResponse resp = null;
        byte[] data = null;

        try {
            data = sendRequest(clusterName, MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.VolumeLookupProc.getNumber(),
                    req.build(), VolumeLookupResponse.class, isHardMount);
            if (data == null) {
                throw (new CLIProcessingException("Exception while processing RPC"));
            }
            resp = VolumeLookupResponse.parseFrom(data);
        } catch (MaprSecurityException e) {
            throw (new CLIProcessingException("MaprSecurityException Exception", e));
        } catch (Exception e) {
            throw (new CLIProcessingException("Exception while sending RPC to cluster" + clusterName, e));
        }
        // A lookup failure returns the CLDB status as is, with volProperties left null.
        if (resp.getStatus() != 0) {
            LOG.error("VolumeLookup RPC to CLDB for volume "
                    + volumeName + "@" + clusterName
                    + " failed with status " + resp.getStatus());
            return resp.getStatus();
        }
        //
        // is this a mirror volume?
        if (!resp.getVolInfo().getVolProperties().getIsMirrorVol()) {
            LOG.error("volume " + volumeName + "@" + clusterName + " is not a mirror volume");
            return 22;
        }
        // Stored before the permission check, so volProperties is also set when that check returns
        // 1 or 10010.
        mInfo.volProperties = resp.getVolInfo().getVolProperties();
        // isRestore true asks whether the caller may restore into this destination volume.
        return CheckMirrorPermission(mInfo.volProperties.getVolumeId(), mInfo.volProperties.getVolumetype(), clusterName, true, creds);
    }

    /**
     * Checks mirror (dump) permission on the source side, taking the source volume id and source
     * cluster from mirror info. volProperties must already be set, or this throws a
     * NullPointerException.
     */
    public static int ValidateSourceVolume(MirrorVolumeInfo mInfo, Security.CredentialsMsg creds) throws CLIProcessingException {
        // now validate the source volume name/id can be mirrored from it.
        int volumeId = mInfo.volProperties.getMirrorInfo().getSrcVolumeId();
        String clusterName = mInfo.volProperties.getMirrorInfo().getSrcClusterName();
        return CheckMirrorPermission(volumeId, Common.VolumeType.VTRwConvertibleMirror, clusterName, false, creds);
    }

    /**
     * Sends a MirrorDumpPermCheck that asks either canRestore or canMirror, never both. It returns
     * the raw status: callers treat 0 as allowed, 1 as no permission and 10010 as no license.
     */
    public static int CheckMirrorPermission(int volumeId, Common.VolumeType vt, String clusterName, boolean isRestore, Security.CredentialsMsg creds) throws CLIProcessingException {
        byte[] data = null;
        MirrorDumpPermCheckRequest.Builder mirrorDumpPermCheckReq = MirrorDumpPermCheckRequest.newBuilder();
        MirrorDumpPermCheckResponse mirrorDumpPermCheckResp = null;

        mirrorDumpPermCheckReq.setVolumeId(volumeId);
        mirrorDumpPermCheckReq.setVolumetype(vt);
        mirrorDumpPermCheckReq.setCreds(creds);

        if (isRestore) {
            mirrorDumpPermCheckReq.setCanRestore(true);
        } else {
            mirrorDumpPermCheckReq.setCanMirror(true);
        }
        // The status of a reply that did arrive is returned unchecked; only a missing reply or an
        // exception throws.
        try {
            data = sendRequest(clusterName,
                    MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.MirrorDumpPermCheckProc.getNumber(),
                    mirrorDumpPermCheckReq.build(), MirrorDumpPermCheckResponse.class, isHardMount);
            if (data == null) {
                throw (new CLIProcessingException("Exception while processing RPC"));
            }
            mirrorDumpPermCheckResp = MirrorDumpPermCheckResponse.parseFrom(data);
        } catch (MaprSecurityException e) {
            throw (new CLIProcessingException("MaprSecurityException Exception", e));
        } catch (Exception e) {
            throw (new CLIProcessingException("Exception while sending RPC to cluster" + clusterName, e));
        }
        return mirrorDumpPermCheckResp.getStatus();
    }

    /**
     * Mirrors one local mirror volume and then cascades to that volume's own mirrors. As an inner
     * class it shares the enclosing command's clusterName, printVerboseMsg and RPC helpers. The
     * caller reads status after join.
     */
    public class MirrorPushThread extends Thread {
        public String mirrorVolumeName;
        public int mirrorVolumeId;
        public String mirrorClusterName;
        /**
         * The mirror id recorded when the first wait finds the volume idle. The second wait treats
         * any larger id as proof that a new run has finished.
         */
        public int mirrorId;
        /**
         * 0 on success. Otherwise it holds a CLDB status, 5 when the mirror is found in the failed
         * state, or 70 when an exception occurs.
         */
        public int status;
        public String errString;

        public MirrorPushThread(String volumeName, int volumeId, String clusterName) {
            this.mirrorVolumeName = volumeName;
            this.mirrorVolumeId = volumeId;
            this.mirrorClusterName = clusterName;
        }

        /**
         * Order matters: wait until idle (recording the baseline mirror id), start with
         * rollforward and delete-source-snapshot both true and a non-full copy, wait for a newer
         * mirror id, then call PushToMirrors with this mirror as the new source.
         */
        public void run() {
            try {
                WaitForMirroringToComplete(true);
                if (status != 0) {
                    return;
                }

                PrintVerboseMsg("Starting mirroring of volume " + mirrorVolumeName);

                status = startMirror(mirrorClusterName, mirrorVolumeName,
                        mirrorVolumeId, true,
                        true, false, null);

                if (status != 0) {
                    return;
                }

                WaitForMirroringToComplete(false);
                if (status != 0) {
                    return;
                }

                // Now push your set of mirrors
                status = PushToMirrors(mirrorVolumeName, mirrorVolumeId, mirrorClusterName);
            } catch (Exception e) {
                // Any exception, including a CLIProcessingException from the waits or the start,
                // ends the thread with status 70 and a message in errString.
                status = 70;
                errString = "Exception while processing mirroring for volume " + mirrorVolumeName + " " + e.toString();
            }
        }

        /**
         * Polls the volume every 10 seconds until it is idle (first mode) or until a new run has
         * completed (second mode). A failed mirror state aborts either mode with status 5, and
         * lookup problems set status and return instead of throwing.
         */
        private void WaitForMirroringToComplete(boolean justWaitForMirroringStop) throws CLIProcessingException {
            while (true) {
                VolumeLookupRequest.Builder req = VolumeLookupRequest.newBuilder()
                        .setCreds(getUserCredentials())
                        .setVolumeName(mirrorVolumeName);
                VolumeLookupResponse resp = null;
                byte[] data = null;

                try {
                    // The lookup goes to the enclosing command's clusterName with the shared
                    // isHardMount, so under push it retries until a reply arrives.
                    data = sendRequest(clusterName,
                            MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProg.VolumeLookupProc.getNumber(),
                            req.build(), VolumeLookupResponse.class, isHardMount);
                    if (data == null) {
                        throw (new CLIProcessingException("Exception while processing RPC"));
                    }
                    resp = VolumeLookupResponse.parseFrom(data);
                } catch (MaprSecurityException e) {
                    throw (new CLIProcessingException("MaprSecurityException Exception", e));
                } catch (Exception e) {
                    errString = "Exception while sending the RPC to CLDB " + e.toString();
                    status = 70;
                    return;
                }
                // A lookup error stops the wait with the CLDB status, which run checks before
                // doing anything else.
                if (resp.getStatus() != 0) {
                    LOG.error("Mirroring failed for volume "
                            + mirrorVolumeName + "@" + clusterName
                            + " CLDB returned error in volume lookup response, errcode " +
                            resp.getStatus());
                    status = resp.getStatus();
                    PrintVerboseMsg("Mirroring failed for volume " +
                            mirrorVolumeName + " error code : " + status);
                    return;
                }

                MirrorInfo mirrorInfo = resp.getVolInfo().getVolProperties().getMirrorInfo();
                // This check comes before the terminal-state check, so a failed mirror, though
                // terminal, aborts the first wait instead of counting as ready to start.
                if (mirrorInfo.getMirrorStatus() == MirrorStatus.STATE_MIRROR_FAILED) {
                    LOG.error("Mirroring failed for volume "
                            + mirrorVolumeName + "@" + mirrorClusterName
                            + " as mirroring is in failed state");
                    PrintVerboseMsg("Mirroring failed for volume "
                            + mirrorVolumeName + " because it is already in failed state: ");
                    status = 5;
                    return;
                }

                if (justWaitForMirroringStop) {
                    // If the mirroring is complete, we break because it is ready for mirroring.
                    if (isMirrorInTerminalState(mirrorInfo.getMirrorStatus())) {
                        mirrorId = mirrorInfo.getMirrorId();
                        LOG.info("Initial mirror id of volume " + mirrorVolumeName + " is " + mirrorId);
                        break;
                    }
                } else {
                    // If last mirroring is different from the initial mirroring id, this means
                    // the mirroring for this volume has started and complete.
                    if (mirrorInfo.getMirrorId() > mirrorId) {
                        LOG.info("Mirror volume " + mirrorVolumeName +
                                " mirroring complete mirrorId " + mirrorInfo.getMirrorId() +
                                " mirrorState " + mirrorInfo.getMirrorStatus().name());
                        PrintVerboseMsg("Mirroring complete for volume " + mirrorVolumeName);
                        break;
                    }
                }
                LOG.info("Mirror volume " + mirrorVolumeName + " mirrorId " +
                        mirrorInfo.getMirrorId() + " mirrorState " +
                        mirrorInfo.getMirrorStatus().name());
                // A fixed 10-second pause between lookups. An interrupt is swallowed and polling
                // continues.
                try {
                    Thread.sleep(10 * 1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Writes to stdout only when printVerboseMsg is true. pushMirror sets that flag from -verbose,
     * whose default is true.
     */
    private void PrintVerboseMsg(String msg) {
        if (printVerboseMsg == true) {
            System.out.println(msg);
        }
    }

    /**
     * Complete, failed and convert-complete count as terminal. Start requires one of these before
     * starting, and stop treats them as already stopped.
     */
    private static boolean isMirrorInTerminalState(MirrorStatus mirrorStatus) {
        if (mirrorStatus == MirrorStatus.STATE_MIRROR_COMPLETE ||
                mirrorStatus == MirrorStatus.STATE_MIRROR_FAILED ||
                mirrorStatus == MirrorStatus.STATE_CONVERT_COMPLETE)
            return true;
        return false;
    }

    /**
     * Pushes a source volume to all its local mirrors on clusterName. It looks the volume up,
     * checks mirror permission on it, then runs PushToMirrors and reports a single success node or
     * error.
     */
    private CommandOutput pushMirror() throws CLIProcessingException, InterruptedException {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);

        // Setting the static flag makes every later sendRequest call from this class, including
        // those in the push threads, retry until a reply arrives.
        isHardMount = true;

        String volumeName = getParamTextValue(MIRROR_VOLUME_PARAM_NAME, 0);
        printVerboseMsg = getParamBooleanValue(MIRROR_VERBOSE_OUTPUT, 0);

        // The looked-up volume is the push source. Its id drives the search for the mirrors whose
        // source it is.
        VolumeLookupRequest.Builder req = VolumeLookupRequest.newBuilder()
                .setCreds(getUserCredentials())
                .setVolumeName(volumeName);
        VolumeLookupResponse resp = null;
        byte[] data = null;

        try {
            data = sendRequest(clusterName,
                    MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.VolumeLookupProc.getNumber(),
                    req.build(), VolumeLookupResponse.class, isHardMount);
            if (data == null) {
                throw (new CLIProcessingException("Exception while processing RPC"));
            }
            resp = VolumeLookupResponse.parseFrom(data);
        } catch (MaprSecurityException e) {
            throw (new CLIProcessingException("MaprSecurityException Exception", e));
        } catch (Exception e) {
            throw (new CLIProcessingException("Exception while sending RPC to cluster" + clusterName, e));
        }
        // Status 2 is reported as a missing volume. Any other nonzero status becomes a generic
        // "could not get volume properties" error carrying that code.
        if (resp.getStatus() == 2) {
            LOG.error("Volume Push command volume "
                    + volumeName + "@" + clusterName
                    + " doesn't exist" + resp.getStatus());

            out.addError(new OutputError(2, "volume " +
                    volumeName + " doesn't exist"));
            return output;
        } else if (resp.getStatus() != 0) {
            LOG.error("Volume Push command volume "
                    + volumeName + "@" + clusterName
                    + " CLDB returned error in query volume properties, errcode" +
                    resp.getStatus());
            out.addError(new OutputError(resp.getStatus(), "Could not " +
                    "get volume properties for volume " +
                    volumeName));
            return output;
        }

        // Check to see if this cluster has mirror license
        int status = CheckMirrorPermission(resp.getVolInfo().getVolumeId(),
                resp.getVolInfo().getVolProperties().getVolumetype(), clusterName, false, getUserCredentials());
        if (status == 10010) {
            LOG.error("Volume Push command volume " + volumeName + "@" +
                    clusterName + " no mirror license found " +
                    ", errcode" + status);
            out.addError(new OutputError(status, " No mirror license for mirroring of " + volumeName));
            return output;
        } else if (status == 1) {
            LOG.error("Volume Push command volume " + volumeName + "@" +
                    clusterName + " not enough privileges, errcode" + status);
            out.addError(new OutputError(status, " No permission to mirror " + volumeName));
            return output;
        }

        // A nonzero result here is the last failing thread status, or the volume-list error from
        // getMirrorVolumes.
        status = PushToMirrors(volumeName, resp.getVolInfo().getVolumeId(),
                clusterName);
        if (status != 0) {
            LOG.error("Volume push failed for volume "
                    + volumeName + " error " + status);
            out.addError(new OutputError(status, "Failed to push to " +
                    "mirrors for volume" + volumeName));
        } else {
            out.addNode(new OutputNode("Successfully completed mirror push " +
                    "to all local mirrors of volume " + volumeName));
        }
        return output;
    }

    /**
     * Collects the local mirrors of the volume, starts one MirrorPushThread for each so they run
     * concurrently, then joins them in creation order. It returns the status of the last failing
     * thread in list order, or 0. For thread statuses [0,5,0,70] the result is 70, and with no
     * mirrors it returns 0 without starting any thread.
     */
    private int PushToMirrors(String volumeName, int volumeId, String cluster) throws CLIProcessingException, InterruptedException {
        List<CLDBProto.VolumeInfo> mirrorVolumes = new ArrayList<CLDBProto.VolumeInfo>();
        MirrorPushThread t;

        // The list is filled through the out-parameter; a nonzero status means no thread is
        // started.
        int status = getMirrorVolumes(volumeName, volumeId, cluster, mirrorVolumes);
        if (status != 0) {
            return status;
        }

        List<MirrorPushThread> pushThreads = new ArrayList<MirrorPushThread>();
        // create threads for mirroring each local mirror.
        for (CLDBProto.VolumeInfo mirrorVolume : mirrorVolumes) {
            String mirrorVolumeName = mirrorVolume.getVolProperties().getVolumeName();

            t = new MirrorPushThread(mirrorVolumeName, mirrorVolume.getVolProperties().getVolumeId(), cluster);
            pushThreads.add(t);

            // Each thread starts as soon as it is created, so every mirror's wait and start cycle
            // overlaps with the others.
            t.start();
        }

        // wait for all volumes to be mirrored.
        for (MirrorPushThread t1 : pushThreads) {
            // join blocks until that thread finishes. An InterruptedException propagates and
            // leaves the remaining threads running.
            t1.join();
            LOG.info("Completed mirroring of volume " + t1.mirrorVolumeName + " status " + t1.status);
            if (t1.status != 0) {
                status = t1.status;
            }
        }
        return status;
    }

    /**
     * Pages through VolumeList 40 entries at a time with three ANDed filters: mirror source volume
     * id equals volumeId, mirror source cluster equals cluster, and volume type equals 1. Matches
     * are appended to the caller's list. With 95 matches the requests start at 0, 40 and 80, and
     * the third returns 15, which ends the loop.
     */
    private int getMirrorVolumes(String volumeName, int volumeId, String cluster, List<CLDBProto.VolumeInfo> retMirrorVolumes) throws CLIProcessingException {
        boolean hasMoreVolumes = true;
        int startIndex = 0;
        // Page size. A full page is taken to mean more may follow, so exactly 80 matches need a
        // third request that returns either no volumes or status 2.
        int Limit = 40;

        while (hasMoreVolumes == true) {
            VolumeListRequest.Builder req = VolumeListRequest.newBuilder();
            List<Filter> filters = new ArrayList<Filter>();
            Filter.Builder filter1 = Filter.newBuilder();
            Filter.Builder filter2 = Filter.newBuilder();
            Filter.Builder filter3 = Filter.newBuilder();
            LOG.info("GetMirrorVolume for volume " + volumeName + " volId " + volumeId);

            // select the volumes mirrored from the given source volume on this cluster
            filter1.setFieldId(CLDBProto.VolumeInfoFields.mirrorSrcVolumeId.getNumber()).
                    setFieldOp(CLIProto.FieldOp.EqualTo).
                    setFieldVal(CLIProto.FieldVal.newBuilder().setValSignedInteger32(volumeId)).
                    setFilterOp(CLIProto.FilterOp.AND);

            filter2.setFieldId(CLDBProto.VolumeInfoFields.mirrorSrcClusterName.getNumber()).
                    setFieldOp(CLIProto.FieldOp.EqualTo).
                    setFieldVal(CLIProto.FieldVal.newBuilder().setValString(cluster)).
                    setFilterOp(CLIProto.FilterOp.AND);

            filter3.setFieldId(CLDBProto.VolumeInfoFields.volumeType.getNumber()).
                    setFieldOp(CLIProto.FieldOp.EqualTo).
                    setFieldVal(CLIProto.FieldVal.newBuilder().setValSignedInteger32(1)). // local mirror vol
                    setFilterOp(CLIProto.FilterOp.AND);
            filters.add(filter1.build());
            filters.add(filter2.build());
            filters.add(filter3.build());

            Limiter.Builder limiter = Limiter.newBuilder();

            limiter.setStart(startIndex).setLimit(Limit);
            req.setColumns(-1L);
            req.setCreds(getUserCredentials());
            req.addAllFilter(filters);
            req.setLimiter(limiter.build());
            byte[] data = null;
            VolumeListResponse resp = null;

            try {
                data = sendRequest(cluster, MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProg.VolumeListProc.getNumber(),
                        req.build(), VolumeListResponse.class, isHardMount);
                if (data == null) {
                    throw (new CLIProcessingException("Exception while processing RPC"));
                }
                resp = VolumeListResponse.parseFrom(data);
            } catch (MaprSecurityException e) {
                throw (new CLIProcessingException("MaprSecurityException Exception", e));
            } catch (Exception e) {
                throw (new CLIProcessingException("Exception while sending RPC to cluster " + clusterName, e));
            }

            // Status 2 ends paging as success, keeping whatever was gathered so far; continue
            // re-tests the loop condition, which is now false.
            if (resp.getStatus() == 2) {
                hasMoreVolumes = false;
                continue;
            } else if (resp.getStatus() != 0) {
                LOG.error("Volume Push command : Failed to get the list " +
                        " of mirror volumes for volume " + volumeName + "@" + cluster +
                        " , err " + resp.getStatus());
                return resp.getStatus();
            }
            // Appended in page order, so threads are later created and joined in the same order.
            retMirrorVolumes.addAll(resp.getVolumesList());

            // The offset advances by the count actually returned, so a page of 40 moves startIndex
            // from 0 to 40.
            if (resp.getVolumesCount() >= Limit) {
                hasMoreVolumes = true;
                startIndex += resp.getVolumesCount();
            } else {
                hasMoreVolumes = false;
            }
        }
        return 0;
    }

    /**
     * Reports the mirror progress of one volume. Parameters are checked first, then the volume is
     * validated, then a failed or completed mirror is reported as an error, and otherwise the
     * status RPC result is rendered as a node tree.
     */
    private CommandOutput statusMirror() throws CLIProcessingException
    {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);
        String errMsg = "";

        String volName = null;
        boolean verbose = true;
        int start = 1;
        int limit = Integer.MAX_VALUE;

        if(isParamPresent(MIRROR_VOLUME_PARAM_NAME))
        {
            volName = getParamTextValue(MIRROR_VOLUME_PARAM_NAME, 0);
        }

        // A missing or empty name returns the usage text plus error 22 without any RPC.
        if((volName == null) || (volName.equals("")))
        {
            errMsg = "Volume name can not be empty";
            LOG.error(errMsg);
            out.addMessage(getCommandUsage());
            out.addError(new OutputError(22, errMsg));
            return output;
        }

        // Each option keeps the local default (verbose true, start 1, limit Integer.MAX_VALUE)
        // unless given.
        if(isParamPresent(MIRROR_VERBOSE_OUTPUT))
        {
            verbose = getParamBooleanValue(MIRROR_VERBOSE_OUTPUT, 0);
        }

        if(isParamPresent(LIMIT_PARAM_NAME))
        {
            limit = getParamIntValue(LIMIT_PARAM_NAME, 0);
        }

        if(isParamPresent(START_PARAM_NAME))
        {
            start = getParamIntValue(START_PARAM_NAME, 0);
        }

        // Positions start at 1. A start of 0 or below is rejected with error 22 and the usage
        // text.
        if (start < 1) {
            errMsg = "parameter 'start' position can not be less then 1, value provided:" + start;
            LOG.error(errMsg);
            out.addMessage(getCommandUsage());
            out.addError(new OutputError(22, errMsg));
            return output;
        }

        // Only 0 is rejected for limit. Any other value, the default included, is sent to the RPC
        // unchanged.
        if (limit == 0) {
            errMsg = "parameter 'limit' value can not be 0";
            LOG.error(errMsg);
            out.addMessage(getCommandUsage());
            out.addError(new OutputError(22, errMsg));
            return output;
        }

        VolumeMirrorStatusResponse resp = null;
        MirrorVolumeInfo mInfo = new MirrorVolumeInfo(volName, clusterName);
        // Same lookup, mirror check and restore-permission check that start and stop use.
        int status = ValidateMirrorVolume(mInfo, getUserCredentials());
        // For these two volume names a no-license result (10010) is treated as success, so their
        // status can still be shown.
        if (volName.equals("mapr.pbs.base") || volName.equals("mapr.keycloak")) {
            if (status == 10010) {
                status = 0;
            }
        }
        if (status == 0) {
            MirrorStatus mirrorState = mInfo.volProperties.getMirrorInfo().getMirrorStatus();
            // For a failed mirror the error code comes from the mirror info. 10019 gets the
            // snapshot-restore wording, and without a stored code the error carries status, which
            // is 0 in this branch.
            if (mirrorState == MirrorStatus.STATE_MIRROR_FAILED) {
                int errorCode;
                if (mInfo.volProperties.getMirrorInfo().hasErrorCode()) {
                    errorCode = mInfo.volProperties.getMirrorInfo().getErrorCode();
                    if (errorCode == 10019) {
                        errMsg = "Mirror job was failed for volume " + volName +
                                ", as snapshot restore operation is in progress for source volume";
                    } else {
                        errMsg = "Mirror job was failed for volume " + volName + " with error " +
                                mInfo.volProperties.getMirrorInfo().getErrorCode();
                    }
                } else {
                    errorCode = status;
                    errMsg = "Mirror job was failed for volume " + volName + " with unknown error ";
                }
                out.addError(new OutputError(errorCode, errMsg));
                LOG.error(errMsg);
                return output;
            } else if (mirrorState == MirrorStatus.STATE_MIRROR_COMPLETE) {
                errMsg = "No mirror jobs are in progress for volume " + volName;
                LOG.error(errMsg);
                out.addError(new OutputError(status, errMsg));
                return output;
            }

            // Passes the validated start and limit as given. A nonzero reply status becomes an
            // error carrying that code.
            resp = statusMirror(volName, clusterName, start, limit);
            if (resp.getStatus() != 0) {
                errMsg = "VolumeMirrorStatuProc failed, ErrCode : " + resp.getStatus();
                LOG.error(errMsg);
                out.addError(new OutputError(resp.getStatus(), errMsg));
                return output;
            }

            addVolumeMirrorStats(resp, out, mInfo, verbose);
        } else if (status == 2) {
            errMsg = "Volume " + volName + " doesn't exist in cluster " + clusterName;
            LOG.error(errMsg);
            out.addError(new OutputError(status, errMsg));
        } else if (status == 22) {
            errMsg = "Volume " + volName + " is not a mirror volume in"
                    + " cluster " + clusterName;
            LOG.error(errMsg);
            out.addError(new OutputError(status, errMsg));
        } else if (status == 10010) {
            errMsg = "No mirror license in cluster " + clusterName + " for mirroring";
            LOG.error(errMsg);
            out.addError(new OutputError(status, errMsg));
        } else {
            errMsg = "Failed to get the mirror information for Volume " + volName
                    + " from CLDB of cluster " + clusterName + ". errCode " + status;
            LOG.error(errMsg);
            out.addError(new OutputError(status, errMsg));
        }
        return output;
    }

    /**
     * Sends one VolumeMirrorStatus request with isHardMount fixed to false, so it makes a single
     * attempt even after push set the static flag. A missing reply throws.
     */
    private VolumeMirrorStatusResponse statusMirror(String volName,
            String clusterName, int start, int limit)
            throws CLIProcessingException
    {
        VolumeMirrorStatusRequest req = VolumeMirrorStatusRequest.newBuilder()
                .setVolName(volName)
                .setClusterName(clusterName)
                .setCreds(getUserCredentials())
                .setStart(start)
                .setLimit(limit).build();
        byte[] data = null;
        try {
            data = sendRequest(clusterName,
                    MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.MirrorStatusProc.getNumber(), req,
                    VolumeMirrorStatusResponse.class, false);
            if (data == null)
            {
                throw new CLIProcessingException(
                        "Exception while processing RPC");
            }
            return VolumeMirrorStatusResponse.parseFrom(data);
        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception",
                    e);
        } catch (Exception e) {
            throw new CLIProcessingException(
                    "Exception while sending RPC to cluster" + clusterName, e);
        }
    }

    /**
     * Builds one output node: source volume and cluster always, then each optional field only when
     * present (the two counters only when above 0), then one child per resyncing container.
     */
    private void addVolumeMirrorStats(VolumeMirrorStatusResponse resp,
            OutputHierarchy out, MirrorVolumeInfo mInfo, boolean verbose)
    {
        OutputNode volumeStatus = new OutputNode();
        // Copies the container list into mInfo, because populateContainerInfo and
        // addContainerStatus read it from there.
        if(resp.getResyncInProgressCidsList().size() > 0)
        {
            mInfo.resyncInProgressCids = new ArrayList<VolumeMirrorStatusResponse.MirrorContainerInfo>();
            mInfo.resyncInProgressCids.addAll(resp
                    .getResyncInProgressCidsList());
        }

        volumeStatus.addChild(new OutputNode("SourceVolumeName", mInfo.volProperties
                .getMirrorInfo().getSrcVolumeName()));
        volumeStatus.addChild(new OutputNode("SourceClusterName", mInfo.volProperties
                .getMirrorInfo().getSrcClusterName()));

        if(mInfo.volProperties.getMirrorInfo().hasSrcVolSnapshotName())
        {
            volumeStatus.addChild(new OutputNode("SourceSnapshotName", mInfo.volProperties
                    .getMirrorInfo().getSrcVolSnapshotName()));
        }

        if(resp.hasTotalRollForwardInProgressCids() &&
                (resp.getTotalRollForwardInProgressCids() > 0))
        {
            volumeStatus.addChild(new OutputNode("TotalRollForwardInProgressCid", resp
                    .getTotalRollForwardInProgressCids()));
        }

        // The pattern prints date, time with milliseconds, a literal "GMT" and a numeric offset
        // such as "+0000". The started time is passed to format as a number and treated as epoch
        // milliseconds in the JVM's default zone.
        if(resp.hasStartedTime())
        {
            DateFormat dateFormat = new SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss.SSS 'GMT'Z");
            dateFormat.setTimeZone(TimeZone.getDefault());
            String timeStamp = dateFormat.format(resp.getStartedTime());
            volumeStatus.addChild(new OutputNode("MirroringStarted", timeStamp));
        }

        if(resp.hasMirrorState())
        {
            volumeStatus.addChild(new OutputNode("MirrorState", resp
                    .getMirrorState()));
        }

        if(resp.hasTotalResyncInProgressCids() &&
                (resp.getTotalResyncInProgressCids() > 0))
        {
            volumeStatus.addChild(new OutputNode("TotalResyncInProgressCids", resp
                    .getTotalResyncInProgressCids()));
        }

        // Containers are added only when the reply lists some. In verbose mode
        // populateContainerInfo must run first, because addContainerStatus then reads
        // resyncInProgressCidInfo.
        if(resp.getResyncInProgressCidsList().size() > 0)
        {
            if(verbose)
            {
                populateContainerInfo(mInfo);
            }
            addContainerStatus(volumeStatus, mInfo, verbose);
        }

        out.addNode(volumeStatus);
    }

    /**
     * Builds an enriched copy of each resyncing container. The source container is dumped from the
     * source cluster in mirror info and the destination container from clusterName, and a dump
     * that fails leaves that field unset.
     */
    private void populateContainerInfo(MirrorVolumeInfo mInfo)
    {
        mInfo.resyncInProgressCidInfo = new ArrayList<VolumeMirrorStatusResponse.MirrorContainerInfo>();
        Iterator<MirrorContainerInfo> iter = mInfo.resyncInProgressCids.iterator();
        while(iter.hasNext())
        {
            MirrorContainerInfo cInfo = iter.next();
            MirrorContainerInfo.Builder newMirrorCInfo = MirrorContainerInfo.newBuilder(cInfo);
            // A null result means the dump failed. The field then stays unset and
            // addContainerStatus falls back to printing the bare container id.
            ContainerInfo sourceCInfo = getContainerInfo(cInfo.getSourceCid(), mInfo.volProperties.getMirrorInfo().getSrcClusterName());
            if(sourceCInfo != null)
            {
                newMirrorCInfo.setSourceCInfo(sourceCInfo);
            }

            ContainerInfo destCInfo = getContainerInfo(cInfo.getDestCid(), clusterName);
            if(destCInfo != null)
            {
                newMirrorCInfo.setDestCInfo(getContainerInfo(cInfo.getDestCid(), clusterName));
            }
            mInfo.resyncInProgressCidInfo.add(newMirrorCInfo.build());
        }
    }

    /**
     * Fetches one container dump with DumpInfo. It returns null when there is no reply, when the
     * status is nonzero, or on any exception (logged), and it never throws. It calls
     * CLDBRpcCommonUtils directly, so it does not retry.
     */
    private ContainerInfo getContainerInfo(int cid, String clusterName)
    {
        CLDBProto.DumpInfoRequest req = DumpInfoRequest.newBuilder()
                .setDumpOp(DumpOp.CONTAINER_DUMP_OP)
                .setContainerId(cid)
                .setCreds(getUserCredentials()).build();
        try
        {
            byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    clusterName,
                    MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.DumpInfoProc.getNumber(), req,
                    DumpInfoResponse.class);
            if (data == null)
            {
                LOG.error("Couldn't connect to the CLDB service");
                return null;
            }
            DumpInfoResponse resp = DumpInfoResponse.parseFrom(data);
            // A nonzero status is dropped without a log line; the caller only sees null.
            if (resp.getStatus() != 0) {
                return null;
            }
            return resp.getContainerInfo();
        }
        catch (MaprSecurityException e)
        {
            LOG.error("MaprSecurityException in getContainerInfo", e);
            return null;
         }
        catch (Exception e)
        {
            LOG.error("Exception in getContainerInfo", e);
            return null;
        }
    }

    /**
     * Adds one ResyncInProgressCids child per container with error code, percent progress and
     * resync start time. Verbose mode uses the enriched list and formats dumped containers with
     * DumpCommands.formatContainerInfo; otherwise, or when a dump is missing, it prints the bare
     * container ids.
     */
    private void addContainerStatus(OutputNode volumeStatus,
                MirrorVolumeInfo mInfo, boolean verbose)
    {
        // Same timestamp pattern and zone as the MirroringStarted field.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'GMT'Z");
        dateFormat.setTimeZone(TimeZone.getDefault());

        if(verbose)
        {
            for(MirrorContainerInfo cInfo : mInfo.resyncInProgressCidInfo)
            {
                OutputNode cNode = new OutputNode("ResyncInProgressCids");
                cNode.addChild(new OutputNode("ErrorCode", cInfo.getErrCode()));
                cNode.addChild(new OutputNode("Progress", cInfo.getPercentProgress()));
                String timeStamp = dateFormat.format(cInfo.getResyncStartedTime());
                cNode.addChild(new OutputNode("ResyncStartedTime", timeStamp));

                if(cInfo.hasDestCInfo())
                {
                    // Formatting uses the command's version from the base class. The two null
                    // arguments are passed to DumpCommands.formatContainerInfo as given.
                    cNode.addChild(new OutputNode("DestinationCid", DumpCommands.formatContainerInfo(cInfo.getDestCInfo(), null, null, getVersion().intValue())));
                }
                else
                {
                    cNode.addChild(new OutputNode("DestinationCid", cInfo.getDestCid()));
                }
                if(cInfo.hasSourceCInfo())
                {
                    cNode.addChild(new OutputNode("SourceSnapCid", DumpCommands.formatContainerInfo(cInfo.getSourceCInfo(), null, null, getVersion().intValue())));
                }
                else
                {
                    cNode.addChild(new OutputNode("SourceSnapCid", cInfo.getSourceCid()));
                }

                volumeStatus.addChild(cNode);
            }
        }
        else
        {
            // The non-verbose path reads the raw list and never contacts the source cluster.
            for(MirrorContainerInfo cInfo : mInfo.resyncInProgressCids)
            {
                OutputNode cNode = new OutputNode("ResyncInProgressCids");
                cNode.addChild(new OutputNode("ErrorCode", cInfo.getErrCode()));
                cNode.addChild(new OutputNode("Progress", cInfo.getPercentProgress()));
                String timeStamp = dateFormat.format(cInfo.getResyncStartedTime());
                cNode.addChild(new OutputNode("ResyncStartedTime", timeStamp));
                cNode.addChild(new OutputNode("DestinationCid", cInfo.getDestCid()));
                cNode.addChild(new OutputNode("SourceSnapCid", cInfo.getSourceCid()));

                volumeStatus.addChild(cNode);
            }
        }
    }

    // Sends the RPC; with isHardMount set, retries with growing sleeps until a response arrives.
    public static byte[] sendRequest(String clusterName, int programId,
                                     int procedureId,
                                     MessageLite request,
                                     Class<? extends MessageLite> responseClass,
                                     boolean isHardMount)
            throws Exception {
        byte[] resp;
        // The base delay is 5 seconds. Because i is incremented before each sleep, the waits are
        // 10, 20, 40, 80, 160 and then 320 seconds for every further retry.
        int sleepTimeMillis = 5*1000;
        int i = 0;
        do {
            // A null cluster name selects the overload that sends to the default cluster.
            if (clusterName != null) {
                resp = CLDBRpcCommonUtils.getInstance().sendRequest(clusterName,
                        programId, procedureId, request, responseClass);
            } else {
                resp = CLDBRpcCommonUtils.getInstance().sendRequest(
                        programId, procedureId, request, responseClass);
            }
            // Without hard mount the reply, which may be null, is returned after one attempt;
            // callers turn null into an exception.
            if (!isHardMount)
                return resp;
            if (resp == null) {
                i++;
                // Capping i at 6 bounds the wait at 5000 * 64 = 320000 ms, which also keeps the
                // shifted int product from overflowing.
                if (i > 6) i = 6;
                Thread.sleep(sleepTimeMillis * (1 << i));
                continue;
            }
        } while (resp == null);
        return resp;
    }
}
