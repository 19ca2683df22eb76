/*
 * Implements the table replica subcommands (list, add, autosetup, edit, pause, resume, remove) and
 * the changelog variants that reuse the same internals with a "stream:topic" destination.
 * executeRealCommand picks a handler by command name. Each handler reads its parameters and runs
 * the file-system work inside an anonymous FileclientRun for the login user. It builds a
 * TableReplicaDesc protobuf and sends it through MapRFileSystem add, edit, remove or list calls,
 * then turns failures into OutputError entries on the shared OutputHierarchy. On success a
 * per-user recent-tables list moves the source path to the top, and on an I/O failure the path is
 * pruned from that list. Autosetup can also create the destination, register an upstream and
 * submit a copy-table job to a shared executor.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.galvitor.baseutils.BinaryString;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.AceHelper;
import com.galvitor.cli.common.CopyTableCallable;
import com.galvitor.cli.common.FileclientRun;
import com.galvitor.cli.common.JobExecutor;
import com.galvitor.cli.marlin.RecentStreamsListManagers;
import com.galvitor.cli.marlin.StreamsCommands;
import com.galvitor.cli.table.RecentTablesListManager;
import com.galvitor.cli.table.RecentTablesListManagers;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBTableImplHelper;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.gateway.external.GatewaySink;
import com.galvitor.fs.hbase.TableUtil;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Dbserver.CDCDataType;
import com.galvitor.fs.proto.Dbserver.CDCInfo;
import com.galvitor.fs.proto.Dbserver.ColumnFamily;
import com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr;
import com.galvitor.fs.proto.Dbserver.Qualifier;
import com.galvitor.fs.proto.Dbserver.TableReplAutoSetupInfo;
import com.galvitor.fs.proto.Dbserver.TableReplicaDesc;
import com.galvitor.fs.proto.Dbserver.TableReplicaListResponse;
import com.galvitor.fs.proto.Dbserver.TableReplicaState;
import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.fs.tables.MapRAdmin;
import com.galvitor.fs.tables.TableProperties;
import com.galvitor.fs.util.Fids;
import com.galvitor.kafka.eventstreams.impl.admin.MarlinAdminImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.ojai.FieldPath;

public class DbReplicaCommands extends CLIBaseClass implements CLIInterface, AceHelper.DBPermission {
    private static final Logger LOG = Logger.getLogger(DbReplicaCommands.class);
    /**
     * Parameter name constants. The command definitions below and most handlers spell the same
     * names as string literals, so renaming a parameter means changing both the constant and every
     * literal to keep them in step.
     */
    public static final String COLUMNS_PARAM_NAME = "columns";
    public static final String OUTPUT_PARAM_NAME = "output";
    public static final String START_PARAM_NAME = "start";
    public static final String LIMIT_PARAM_NAME = "limit";
    private static final String PATH_PARAM_NAME = "path";
    private static final String REPLICA_PARAM_NAME = "replica";
    private static final String CHANGELOG_PARAM_NAME = "changelog";
    private static final String NEWREPLICA_PARAM_NAME = "newreplica";
    private static final String PAUSED_PARAM_NAME = "paused";
    private static final String THROTTLE_PARAM_NAME = "throttle";
    private static final String ENCRYPTION_PARAM_NAME = "networkencryption";
    private static final String SYNCHRONOUS_PARAM_NAME = "synchronous";
    private static final String COMPRESSION_PARAM_NAME = "networkcompression";
    private static final String MULTI_ARG_SEP = ",";
    private static final String MULTI_FIELD_SEP = ";";
    private static final String COLUMN_SEP = ":";
    private static final String JSON_PATH_SEP = ".";
    private static final String REFRESH_PARAM_NAME = "refreshnow";
    private static final String WAIT_FOR_COMPLETION_PARAM_NAME = "waitforcompletion";
    private static final String MULTI_MASTER_PARAM_NAME = "multimaster";
    private static final String USE_EXISTING_REPLICA_PARAM_NAME = "useexistingreplica";
    private static final String TICKET_PATH_PARAM_NAME = "ticketpath";
    private static final String MAPRDB_REPLICA_CLASS_NAME = "MapRDB";
    private static final String MAPRSTREAM_REPLICA_CLASS_NAME = "MapRStream";
    private static final String DIRECT_COPY_PARAM_NAME = "directcopy";
    /**
     * Feature name quoted in the message autoSetup reports when direct copy raises
     * UnsupportedOperationException.
     */
    private static final String DIRECT_COPY_FEATURE_NAME = "mfs.feature.db.streams.v6.support";
    private static final String TOPIC_PARAM_NAME = "topic";
    private static final String USE_EXISTING_TOPIC_PARAM_NAME = "useexistingtopic";
    private static final String PROPAGATE_EXISTING_DATA_PARAM_NAME = "propagateexistingdata";
    private static final String INCLUDE_COLUMNS_PARAM_NAME = "includecolumns";
    private static final String MULTIVERSION_PARAM_NAME = "multiversion";
    private static final String CHANGELOGClASSNAME = "ChangeLog";
    private static final String DEBUG_PARAM_NAME = "debug";
    /**
     * The list command needs only -path. refreshnow is passed to listTableReplicas to ask for
     * fresh status. The hidden columns, output, start and limit options are declared here, with
     * limit defaulting to Integer.MAX_VALUE.
     */
    private static final CLICommand listCommand = new CLICommand("list", "usage: table replica list -path <tablepath>", DbReplicaCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, (new ImmutableMap.Builder()).put("path", new TextInputParameter("path", "table path", true, (String)null)).put("refreshnow", new BooleanInputParameter("refreshnow", "refreshnow", false, false)).put("columns", (new TextInputParameter("columns", "columns", false, "all")).setInvisible(true)).put("output", (new TextInputParameter("output", "verbose|terse", false, "verbose")).setInvisible(true)).put("start", (new IntegerInputParameter("start", "start", false, 0)).setInvisible(true)).put("limit", (new IntegerInputParameter("limit", "limit", false, Integer.MAX_VALUE)).setInvisible(true)).build(), (String)null).setShortUsage("table replica list -path <tablepath>");
    /**
     * The add command attaches an existing destination, so it has no options for creating tables
     * or copying data. The networkcompression text is validated later by getCompressionType, and
     * an unsupported value fails the command.
     */
    private static final CLICommand addCommand = new CLICommand("add", "usage: table replica add -path <tablePath> -replica <replicaPath> -columns <cf1[:col1],cf2,..> -paused <true|false> -throttle <true|false> -synchronous <true|false> -networkencryption <true|false> -networkcompression <off|on|lzf|lz4|zlib> ", DbReplicaCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, (new ImmutableMap.Builder()).put("path", new TextInputParameter("path", "table path", true, (String)null)).put("replica", new TextInputParameter("replica", "replica table path", true, (String)null)).put("columns", new TextInputParameter("columns", "comma separated list of <family>[:<column>]", false, (String)null)).put("paused", new BooleanInputParameter("paused", "is replication paused", false, false)).put("throttle", new BooleanInputParameter("throttle", "throttle replication ops", false, false)).put("networkencryption", new BooleanInputParameter("networkencryption", "enable on-wire encryption", false, false)).put("synchronous", new BooleanInputParameter("synchronous", "is synchronous replication", false, false)).put("networkcompression", new TextInputParameter("networkcompression", "on-wire compression type: off|on|lzf|lz4|zlib", false, "on")).build(), (String)null).setShortUsage("table replica add -path <tablePath> -replica <replicaPath>");
    /**
     * The autosetup command hides waitforcompletion, which defaults to true here, and ticketpath,
     * which is handed to the copy-table job. Direct copy defaults to true. useexistingreplica is
     * accepted only together with direct copy, as checked in autoSetupInternal.
     */
    private static final CLICommand autoSetupCommand = new CLICommand("autosetup", "usage: table replica autosetup -path <tablePath> -replica <replicaPath> -columns <cf1[:col1],cf2,..>-multimaster <true/false>-waitforcompletion <true/false>-throttle <true|false> -synchronous <true|false> -networkencryption <true|false> -networkcompression <off|on|lzf|lz4|zlib> -ticketpath <path> -directcopy <true|false> -useexistingreplica <true|false>", DbReplicaCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, (new ImmutableMap.Builder()).put("path", new TextInputParameter("path", "table path", true, (String)null)).put("replica", new TextInputParameter("replica", "replica table path", true, (String)null)).put("columns", new TextInputParameter("columns", "comma separated list of <family>[:<column>]", false, (String)null)).put("synchronous", new BooleanInputParameter("synchronous", "is synchronous replication", false, false)).put("multimaster", new BooleanInputParameter("multimaster", "is multi master replication", false, false)).put("throttle", new BooleanInputParameter("throttle", "throttle replication ops", false, false)).put("networkencryption", new BooleanInputParameter("networkencryption", "enable on-wire encryption", false, false)).put("networkcompression", new TextInputParameter("networkcompression", "on-wire compression type: off|on|lzf|lz4|zlib", false, "on")).put("waitforcompletion", (new BooleanInputParameter("waitforcompletion", "wait for completion", false, true)).setInvisible(true)).put("ticketpath", (new TextInputParameter("ticketpath", "ticket path", false, (String)null)).setInvisible(true)).put("directcopy", new BooleanInputParameter("directcopy", "enable directcopy", false, true)).put("useexistingreplica", new BooleanInputParameter("useexistingreplica", "use existing replica table if present", false, false)).build(), (String)null).setShortUsage("table replica autosetup -path <tablePath> -replica <replicaPath>");
    /**
     * The edit options default to null, and the handler sets a descriptor field only when its
     * option is present. An option left out therefore leaves that replica setting alone. A blank
     * -columns value is how the handler requests all column families.
     */
    private static final CLICommand editCommand = new CLICommand("edit", "usage: table replica edit -path <tablePath> -replica <replicaPath> -newreplica <newReplicaPath> -columns <cf1[:col1],cf2,..> -paused <true|false> -allowallcfs <true> -throttle <true|false> -synchronous <true|false> -networkencryption <true|false> -networkcompression <off|on|lzf|lz4|zlib> ", DbReplicaCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, (new ImmutableMap.Builder()).put("path", new TextInputParameter("path", "table path", true, (String)null)).put("replica", new TextInputParameter("replica", "replica table path", true, (String)null)).put("newreplica", new TextInputParameter("newreplica", "renamed table path", false, (String)null)).put("columns", new TextInputParameter("columns", "comma separated list of <family>[:<column>]", false, (String)null)).put("throttle", new BooleanInputParameter("throttle", "throttle replication ops", false, (Boolean)null)).put("networkencryption", new BooleanInputParameter("networkencryption", "enable on-wire encryption", false, (Boolean)null)).put("synchronous", new BooleanInputParameter("synchronous", "is synchronous replication", false, (Boolean)null)).put("networkcompression", new TextInputParameter("networkcompression", "on-wire compression type: off|on|lzf|lz4|zlib", false, (String)null)).build(), (String)null).setShortUsage("table replica edit -path <tablePath> -replica <replicaPath> -newreplica <newReplicaPath> -columns <cf1[:col1],cf2,..> -paused <true|false> -allowallcfs <true> -throttle <true|false>  -synchronous <true|false> -networkencryption <true|false -networkcompression <off|on|lzf|lz4|zlib>");
    /**
     * Pause, resume and remove identify a replica only by source path and replica path. Pause and
     * resume share one handler and differ only in the paused flag they send.
     */
    private static final CLICommand pauseCommand = new CLICommand("pause", "usage: table replica pause -path <tablePath> -replica <replicaPath>", DbReplicaCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, (new ImmutableMap.Builder()).put("path", new TextInputParameter("path", "table path", true, (String)null)).put("replica", new TextInputParameter("replica", "replica table path", true, (String)null)).build(), (String)null).setShortUsage("table replica pause -path <tablePath> -replica <replicaPath>");
    private static final CLICommand resumeCommand = new CLICommand("resume", "usage: table replica resume -path <tablePath> -replica <replicaPath>", DbReplicaCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, (new ImmutableMap.Builder()).put("path", new TextInputParameter("path", "table path", true, (String)null)).put("replica", new TextInputParameter("replica", "replica table path", true, (String)null)).build(), (String)null).setShortUsage("table replica resume -path <tablePath> -replica <replicaPath>");
    private static final CLICommand removeCommand = new CLICommand("remove", "usage: table replica remove -path <tablePath> -replica <replicaPath>", DbReplicaCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, (new ImmutableMap.Builder()).put("path", new TextInputParameter("path", "table path", true, (String)null)).put("replica", new TextInputParameter("replica", "replica table path", true, (String)null)).build(), (String)null).setShortUsage("table replica remove -path <tablePath> -replica <replicaPath>");
    /**
     * Parent "replica" command grouping the subcommands above. It is assigned in the static block
     * at the end so that every subcommand constant exists first.
     */
    public static final CLICommand replicaCommands;

    public DbReplicaCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    /**
     * Returns the output with an empty hierarchy when base validation fails. Otherwise it
     * dispatches on the command name, compared case-insensitively. Handlers record most failures
     * as errors in out instead of throwing, so a failed command still returns this output object.
     * A name that matches no branch returns empty output.
     */
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        OutputHierarchy out = new OutputHierarchy();
        CommandOutput output = new CommandOutput();
        output.setOutput(out);
        if(!super.validateInput()) {
            return output;
        } else {
            String cname = this.cliCommand.getCommandName();
            if(cname.equalsIgnoreCase(addCommand.getCommandName())) {
                this.addReplica(out);
            } else if(cname.equalsIgnoreCase(editCommand.getCommandName())) {
                this.editReplica(out);
            } else if(cname.equalsIgnoreCase(listCommand.getCommandName())) {
                this.listReplica(out);
            } else if(cname.equalsIgnoreCase(removeCommand.getCommandName())) {
                this.removeReplica(out);
            } else if(cname.equalsIgnoreCase(pauseCommand.getCommandName())) {
                this.pauseOrResumeReplica(out, true);
            } else if(cname.equalsIgnoreCase(resumeCommand.getCommandName())) {
                this.pauseOrResumeReplica(out, false);
            } else if(cname.equalsIgnoreCase(autoSetupCommand.getCommandName())) {
                this.autoSetup(out);
            }

            return output;
        }
    }

    /**
     * Formats a fid as cid.cinum.uniq. A cid of -1 is printed as a placeholder, so cid 2049, cinum
     * 32, uniq 7 gives "2049.32.7", while cid -1 with the same values gives "<parentCID>.32.7".
     */
    private String printableFid(Common.FidMsg f) {
        String cidStr;
        if(f.getCid() == -1) {
            cidStr = "<parentCID>.";
        } else {
            cidStr = f.getCid() + ".";
        }

        return cidStr + f.getCinum() + "." + f.getUniq();
    }

    private String bytesToString(ByteString bstr) {
        return BinaryString.toStringBinary(bstr.toByteArray());
    }

    private ByteString stringToByteString(String raws) {
        byte[] bArr = com.galvitor.baseutils.BinaryString.toBytesBinary(raws);
        return ByteString.copyFrom(bArr);
    }

    /**
     * Maps a user compression word to the protobuf enum, ignoring case. "on" and "lz4" both give
     * LZ4, and "off", "lzf" and "zlib" give their own types. Any other word returns null, which
     * callers turn into an "Invalid input values" error. A null argument throws
     * NullPointerException from equalsIgnoreCase.
     */
    public static Common.FileCompressionType getCompressionType(String cs) {
        if(cs.equalsIgnoreCase("off")) {
            return Common.FileCompressionType.FCT_OFF;
        } else if(!cs.equalsIgnoreCase("lz4") && !cs.equalsIgnoreCase("on")) {
            if(cs.equalsIgnoreCase("lzf")) {
                return Common.FileCompressionType.FCT_LZF;
            } else {
                return cs.equalsIgnoreCase("zlib")?Common.FileCompressionType.FCT_ZLIB:null;
            }
        } else {
            return Common.FileCompressionType.FCT_LZ4;
        }
    }

    /**
     * Reverse of getCompressionType for list output. Both LZF enum values print as "lzf", and any
     * other value, including null, prints "unknown". Because "on" is stored as LZ4, a replica
     * added with "on" is listed as "lz4".
     */
    public static String getCompressionName(Common.FileCompressionType ct) {
        if(ct == Common.FileCompressionType.FCT_OFF) {
            return "off";
        } else if(ct == Common.FileCompressionType.FCT_LZ4) {
            return "lz4";
        } else if(ct == Common.FileCompressionType.FCT_ZLIB) {
            return "zlib";
        } else {
            return ct != Common.FileCompressionType.FCT_LZF && ct != Common.FileCompressionType.FCT_OLDLZF?"unknown":"lzf";
        }
    }

    /**
     * Name used as the key of each listed replica's name node, and checked when deciding whether
     * putsPending and columns are shown. A subclass can override it; the list code also accepts
     * "changelog".
     */
    public String entityName() {
        return "table";
    }

    /**
     * Creates the copy destination for autosetup. A stream source is copied as a stream from
     * srcPath alone, so cfList and isBulkload are used only for JSON tables.
     */
    private void createJSONTableForCopy(String replicaPath, String srcPath, List<String> cfList, boolean isMarlinStream, boolean isBulkload) throws Exception {
        if(!isMarlinStream) {
            AdminImpl.createTableForCopy(replicaPath, srcPath, cfList, isBulkload);
        } else {
            MarlinAdminImpl.createStreamForCopy(replicaPath, srcPath);
        }

    }

    /**
     * Turns a comma-separated family list into the column argument for copyTable, replacing each
     * entry equal to "default" with an empty string. split with limit -1 keeps empty entries, so
     * "default,cf1" becomes ",cf1" and "cf1," stays "cf1,". A null or empty input returns null.
     */
    private String getStreamDefaultJsonPathsForRepl(String streamDefaultCF) {
        if(streamDefaultCF != null && !streamDefaultCF.isEmpty()) {
            StringBuilder defJP = new StringBuilder();
            String[] defCFs = streamDefaultCF.split(",", -1);
            int len = defCFs.length;

            for(int i = 0; i < len; ++i) {
                if(defCFs[i].equals("default")) {
                    defCFs[i] = new String("");
                }

                defJP.append(defCFs[i]);
                if(i < len - 1) {
                    defJP.append(",");
                }
            }

            return defJP.toString();
        } else {
            return null;
        }
    }

    /**
     * A topic name is valid when it is non-empty and contains no character 58 (the colon used to
     * join stream and topic). A null name throws NullPointerException.
     */
    public static boolean validateTopicName(String tname) {
        if(tname.length() <= 0) {
            return false;
        } else {
            int idx = tname.lastIndexOf(58);
            return idx >= 0?false:true;
        }
    }

    /**
     * Splits "stream:topic" at its last colon into stnames[0] and stnames[1], so "/s1:t1" gives
     * "/s1" and "t1", and "/a:b:c" gives "/a:b" and "c". idx must be above 0, so input with no
     * colon, or only a leading one, fails. "/s1:" fails because its topic is empty. Every failure
     * adds an error to out and returns false, and callers then return without doing anything else.
     */
    public static boolean parseStreamTopicName(String fullname, String[] stnames, OutputHierarchy out) {
        int idx = fullname.lastIndexOf(58);
        if(idx > 0) {
            stnames[0] = fullname.substring(0, idx);
            stnames[1] = fullname.substring(idx + 1);
            if(!validateTopicName(stnames[1])) {
                out.addError(new OutputError(22, fullname + " has invalid topic name " + stnames[1]));
                return false;
            } else if(stnames[0].length() <= 0) {
                out.addError(new OutputError(22, fullname + " has invalid changelog table path" + stnames[0]));
                return false;
            } else {
                return true;
            }
        } else {
            out.addError(new OutputError(22, fullname + " does not have topic name"));
            return false;
        }
    }

    /**
     * Convenience overload that obtains the file system first.
     */
    public static void verifyStreamPath(String streamPath, boolean streamMissingIsOk) throws IOException, CLIProcessingException {
        MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
        verifyStreamPath(mfs, streamPath, streamMissingIsOk);
    }

    /**
     * Checks a changelog stream path. A missing path throws IOException unless streamMissingIsOk.
     * A path that exists but is not a changelog throws IOException even when a missing path would
     * be allowed.
     */
    public static void verifyStreamPath(MapRFileSystem mfs, String streamPath, boolean streamMissingIsOk) throws IOException, CLIProcessingException {
        boolean streamexists = mfs.exists(new Path(streamPath));
        if(!streamexists) {
            if(!streamMissingIsOk) {
                throw new IOException(streamPath + " not found");
            }
        } else if(!isChangelogDestination(streamPath)) {
            throw new IOException(streamPath + " is not a changelog table");
        }

    }

    /**
     * Changelog setup reads the destination from the changelog parameter and forces both direct
     * copy and changelog mode. The shared body then expects that value to be "stream:topic".
     */
    protected void changeLogSetup(OutputHierarchy out) throws CLIProcessingException {
        String replicaFullPathParam = DbCommands.getTransformedPath(this.getParamTextValue(CHANGELOG_PARAM_NAME, 0), this.getUserLoginId());
        this.autoSetupInternal(out, true, true, replicaFullPathParam);
    }

    /**
     * Shared body of autosetup and changelog setup. replicaFullPathParam is a replica path, or
     * "stream:topic" when isChangeLog is true. Option conflicts are rejected before anything is
     * created. Failures are added to out, except that an unsupported direct copy outside
     * changelog setup is thrown, so that autoSetup can retry without it.
     */
    protected void autoSetupInternal(OutputHierarchy out, boolean isDirectCopyParam, boolean isChangeLog, String replicaFullPathParam) throws CLIProcessingException, UnsupportedOperationException {
        // The source path is resolved for the login user the same way as every other path argument
        // in this file.
        String tablePath = DbCommands.getTransformedPath(this.getParamTextValue("path", 0), this.getUserLoginId());
        String colList = this.isParamPresent("columns")?this.getParamTextValue("columns", 0):null;
        boolean isMultiMaster = this.isParamPresent("multimaster")?this.getParamBooleanValue("multimaster", 0):false;
        boolean useExistingReplica = this.isParamPresent("useexistingreplica")?this.getParamBooleanValue("useexistingreplica", 0):false;
        boolean waitForCompletion = this.isParamPresent("waitforcompletion")?this.getParamBooleanValue("waitforcompletion", 0):false;
        boolean isSync = this.isParamPresent("synchronous")?this.getParamBooleanValue("synchronous", 0):false;
        String ticketPath = this.isParamPresent("ticketpath")?this.getParamTextValue("ticketpath", 0):null;
        // The command object is captured as the permission helper that table creation,
        // setupReplication and the copy job receive.
        final AceHelper.DBPermission dbPerm = this;
        TableReplicaDesc.Builder replBuilder = TableReplicaDesc.newBuilder();
        // Changelog setup is always treated as direct copy, whatever the caller passes, and later
        // code asserts this.
        boolean isDirectCopy = isChangeLog?true:isDirectCopyParam;
        boolean useExistingTopicParam = this.isParamPresent("useexistingtopic")?this.getParamBooleanValue("useexistingtopic", 0):false;
        boolean propagateexistingdataParam = this.isParamPresent("propagateexistingdata")?this.getParamBooleanValue("propagateexistingdata", 0):true;
        String includeColumnsParam = this.isParamPresent("includecolumns")?this.getParamTextValue("includecolumns", 0):"$none";
        boolean multiversionParam = this.isParamPresent("multiversion")?this.getParamBooleanValue("multiversion", 0):true;
        boolean changelogPauseParam = this.isParamPresent("paused")?this.getParamBooleanValue("paused", 0):false;
        // For a changelog the destination is split into stream path and topic before any work is
        // done. A malformed value has already added an error to out, so returning here leaves only
        // that error.
        String[] stnames = null;
        if(isChangeLog) {
            stnames = new String[2];
            boolean ret = parseStreamTopicName(replicaFullPathParam, stnames, out);
            if(!ret) {
                return;
            }
        }

        // Final copies so the anonymous FileclientRun below can read them. For a changelog
        // replicaFullPath is the stream and replicaTopic the topic; otherwise the topic is null.
        final String replicaFullPath = isChangeLog?stnames[0]:replicaFullPathParam;
        final String topicName = isChangeLog?stnames[1]:null;
        final String replicaTopic = topicName;
        final boolean useExistingTopic = isChangeLog?useExistingTopicParam:false;
        final boolean propagateexistingdata = isChangeLog?propagateexistingdataParam:true;
        final String includeColumns = isChangeLog?includeColumnsParam:"$none";
        final boolean multiversion = isChangeLog?multiversionParam:true;

        try {
            // The code after construction relies on runAsProxyUser having finished, and exceptions
            // from it arrive at the catch blocks of this try. All checks and creation below run as
            // the login user.
            new FileclientRun(this.getUserLoginId()) {
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    String rCName = null;
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    if(isChangeLog) {
                        // A changelog stream must already exist and be a changelog; a missing
                        // stream is not allowed here.
                        DbReplicaCommands.verifyStreamPath(mfs, replicaFullPath, false);
                    }

                    // A destination counts as a table whenever direct copy is on. Otherwise it is
                    // external only when the path is a plain file and not a table. Table
                    // destinations copy every version (Integer.MAX_VALUE), while external ones
                    // copy a single version.
                    boolean isReplicaTypeTable = isDirectCopy || !DbReplicaCommands.isExternalDestination(mfs, replicaFullPath);
                    int maxVersions = isReplicaTypeTable?2147483647:1;
                    Path path = new Path(tablePath);
                    if(!mfs.isTable(path)) {
                        throw new CLIProcessingException("Table not found. Path: " + tablePath);
                    } else {
                        TableProperties props = mfs.getTableProperties(path);
                        boolean isJson = props.getAttr().getJson();
                        boolean isMarlinStream = props.getAttr().getIsMarlinTable();
                        // Non-changelog replicas start paused unless direct copy is used; the
                        // builder is later handed to copyTable for the non-direct-copy path.
                        // Changelogs take the user's paused value, default false, and record
                        // whether existing data is propagated.
                        if(isChangeLog) {
                            replBuilder.setIsPaused(changelogPauseParam);
                            replBuilder.setPropagateExistingData(propagateexistingdata);
                        } else {
                            replBuilder.setIsPaused(!isDirectCopy);
                        }

                        Common.FileCompressionType ctype;
                        if(DbReplicaCommands.this.isParamPresent("throttle")) {
                            replBuilder.setThrottle(DbReplicaCommands.this.getParamBooleanValue("throttle", 0));
                        }

                        if(DbReplicaCommands.this.isParamPresent("networkencryption")) {
                            replBuilder.setEncryptonwire(DbReplicaCommands.this.getParamBooleanValue("networkencryption", 0));
                        }

                        // An explicit compression word wins and must be valid. Without one, a
                        // stream source reuses the compression of its messages family. A plain
                        // table without the option leaves the field unset.
                        if(DbReplicaCommands.this.isParamPresent("networkcompression")) {
                            ctype = DbReplicaCommands.getCompressionType(DbReplicaCommands.this.getParamTextValue("networkcompression", 0));
                            if(ctype == null) {
                                throw new CLIProcessingException("Invalid input values. The entered value for compression is not a supported type.");
                            }

                            replBuilder.setCompressonwire(ctype);
                        } else if(props.getAttr().getIsMarlinTable()) {
                            ctype = DbReplicaCommands.this.getStreamCompression(mfs, path);
                            replBuilder.setCompressonwire(ctype);
                        }

                        // Synchronous and multi-master replication are refused for external
                        // destinations. These checks, and the option checks that follow, all run
                        // before anything is created, so a conflict leaves no partial setup.
                        if(isSync) {
                            if(!isReplicaTypeTable) {
                                throw new CLIProcessingException("Can setup synchronous replication only when the replica is a MapRDB table.");
                            }

                            replBuilder.setSynchronous(DbReplicaCommands.this.getParamBooleanValue("synchronous", 0));
                        }

                        if(!isReplicaTypeTable && isMultiMaster) {
                            throw new CLIProcessingException("Can setup multi-master replication only when the replica is a MapRDB table.");
                        } else {
                            if(useExistingReplica) {
                                if(!isDirectCopy) {
                                    throw new CLIProcessingException("Param useexistingreplica is supported only when param directcopy is set to true");
                                }

                                if(isMultiMaster) {
                                    throw new CLIProcessingException("cannot use multi-master option with pre-existing replica table");
                                }
                            }

                            if(useExistingTopic && !isDirectCopy) {
                                throw new CLIProcessingException("Param useexistingtopic is supported only in changelog replication where param directcopy is set to true");
                            } else {
                                // Without direct copy, a table destination must not exist yet;
                                // this command creates it. Binary tables get their families from
                                // the -columns list. A stream source is created without bulk load,
                                // while other binary tables are created in bulk-load mode.
                                if(isReplicaTypeTable && !isDirectCopy) {
                                    if(mfs.isTable(new Path(replicaFullPath))) {
                                        DbReplicaCommands.LOG.info("Destination table: " + replicaFullPath + " exists already. Replication cannot be setup in auto mode");
                                        throw new CLIProcessingException("Destination table: " + replicaFullPath + " exists already. Replication cannot be setup in auto mode");
                                    } else {
                                        DbReplicaCommands.LOG.info("Creating the destination table: " + replicaFullPath + " as user: " + DbReplicaCommands.this.getUserLoginId());
                                        boolean isBulkLoad = true;
                                        List cfList;
                                        if(!isJson) {
                                            cfList = TableUtil.getColumnFamiliesList(colList);
                                            if(props.getAttr().getIsMarlinTable()) {
                                                isBulkLoad = false;
                                            }

                                            DbCommands.createTable(replicaFullPath, Boolean.valueOf(false), Boolean.valueOf(isBulkLoad), null, Boolean.valueOf(false), Boolean.valueOf(false), null, DbReplicaCommands.this.getUserLoginId(), tablePath, dbPerm, 15, cfList, -1, Boolean.valueOf(isJson), null, null, null, false, false, false);
                                        } else {
                                            // JSON sources parse -columns with the JSON helper and
                                            // create the copy through createJSONTableForCopy. Any
                                            // failure is rethrown as a CLIProcessingException
                                            // naming the replica.
                                            cfList = MapRDBTableImplHelper.getColumnFamiliesList(colList);

                                            try {
                                                DbReplicaCommands.this.createJSONTableForCopy(replicaFullPath, tablePath, cfList, isMarlinStream, isBulkLoad);
                                            } catch (Exception e) {
                                                throw new CLIProcessingException("Failed to create replica " + replicaFullPath + " due to an exception: " + e.getMessage());
                                            }

                                            DbReplicaCommands.LOG.info("Finished creating destination table");
                                        }
                                    }
                                } else if(!isDirectCopy) {
                                    replBuilder.setExternal(true);
                                    rCName = DbReplicaCommands.verifyExternalDstSanity(mfs, replicaFullPath);
                                }

                                // Changelogs use the ChangeLog class name, which makes
                                // setupReplication build the CDC settings from includeColumns.
                                if(isChangeLog) {
                                    rCName = "ChangeLog";

                                    assert replicaTopic != null;

                                    assert isDirectCopy;
                                }

                                // When no columns are given for a stream source, replication is
                                // limited to the stream's internal default families.
                                String clist = colList;
                                if(colList == null && isMarlinStream) {
                                    clist = DbReplicaCommands.getStreamDefaultCFsForRepl();
                                }

                                DbReplicaCommands.LOG.info("setupReplication tablePath=" + tablePath + ", replicaFullPath=" + replicaFullPath + ", replicaTopic=" + replicaTopic + ", isChangeLog=" + isChangeLog + ", rCName=" + rCName + ", useExistingTopic=" + useExistingTopic + ", includeColumns=" + includeColumns + ", propagateexistingdata=" + propagateexistingdata + ", multiversion=" + multiversion);
                                // Multi-master and existing-replica flags reach the server only
                                // with direct copy. Without it, multi-master is handled by the
                                // copy job, which receives isMultiMaster.
                                DbReplicaCommands.setupReplication(dbPerm, replBuilder, tablePath, replicaFullPath, replicaTopic, clist, (String)null, includeColumns, DbReplicaCommands.this.getUserLoginId(), mfs, rCName, isDirectCopy, isDirectCopy && isMultiMaster, isDirectCopy && useExistingReplica, useExistingTopic, propagateexistingdata, multiversion);
                                // Without direct copy the source is registered as an upstream of
                                // the new replica. With direct copy only binary tables get a
                                // metadata entry, and a failure there is logged without failing
                                // the command.
                                if(isReplicaTypeTable) {
                                    if(!isDirectCopy) {
                                        DbReplicaCommands.LOG.info("Creating upstream");
                                        DbUpstreamCommands.addUpStream(replicaFullPath, tablePath, DbReplicaCommands.this.getUserLoginId());
                                        DbReplicaCommands.LOG.info("Finished creating upstream");
                                    } else if(!isJson) {
                                        if(mfs.addTableEntryToMetadata(replicaFullPath, 10)) {
                                            DbReplicaCommands.LOG.info("Added replica to table metadata.");
                                        } else {
                                            DbReplicaCommands.LOG.error("Failed to add replica to table metadata.");
                                        }
                                    }
                                }

                                // The data copy is submitted only without direct copy. Its column
                                // argument is the family list with "default" entries emptied, and
                                // waitForCompletion decides whether this call blocks until the
                                // copy ends.
                                if(!isDirectCopy) {
                                    DbReplicaCommands.copyTable(tablePath, replicaFullPath, maxVersions, DbReplicaCommands.this.getStreamDefaultJsonPathsForRepl(clist), DbReplicaCommands.this.getUserLoginId(), waitForCompletion, ticketPath, isMultiMaster, dbPerm, replBuilder);
                                }

                            }
                        }
                    }
                }
            };
        } catch (UnsupportedOperationException e) {
            // The exception reaches the caller only for non-changelog direct copy. Any other
            // unsupported-operation failure is reported like the rest, so only autoSetup sees this
            // case.
            if(isDirectCopy && !isChangeLog) {
                throw e;
            }

            out.addError(new OutputError(95, e.getMessage()));
        } catch (CLIProcessingException e) {
            out.addError(new OutputError(22, e.getMessage()));
        } catch (IOException e) {
            out.addError(new OutputError(10003, e.getMessage()));
        } catch (Exception e) {
            out.addError(new OutputError(10002, e.getMessage()));
        }

    }

    /**
     * Direct copy defaults to true when the option is absent. If direct copy turns out to be
     * unsupported and the user did not ask for it, an error entry is added and setup runs again
     * without direct copy. That entry stays in the output even when the retry succeeds. If the
     * user asked for direct copy explicitly, only the error is reported.
     */
    protected void autoSetup(OutputHierarchy out) throws CLIProcessingException {
        String replicaFullPathParam = DbCommands.getTransformedPath(this.getParamTextValue("replica", 0), this.getUserLoginId());
        boolean isDirectCopySpecified = this.isParamPresent("directcopy");
        boolean isDirectCopyParam = isDirectCopySpecified?this.getParamBooleanValue("directcopy", 0):true;

        try {
            this.autoSetupInternal(out, isDirectCopyParam, false, replicaFullPathParam);
        } catch (UnsupportedOperationException e) {
            String errMsg = "Autosetup with Directcopy is not supported as mfs.feature.db.streams.v6.support feature is not enabled.";
            if(!isDirectCopySpecified) {
                LOG.info("DirectCopy not enabled. Retrying autoSetup without DirectCopy");
                out.addError(new OutputError(11, errMsg + " Retrying Autosetup without DirectCopy"));
                this.autoSetupInternal(out, false, false, replicaFullPathParam);
            } else {
                out.addError(new OutputError(22, errMsg));
            }
        }

    }

    /**
     * Returns the replica class name the gateway reports for an external destination. Any
     * exception from the check becomes a CLIProcessingException carrying only its message.
     */
    public static String verifyExternalDstSanity(MapRFileSystem mfs, String replicaFullPathStr) throws CLIProcessingException, IOException {
        String className = null;

        try {
            className = GatewaySink.verifyDstSanity(replicaFullPathStr);
            return className;
        } catch (Exception e) {
            throw new CLIProcessingException(e.getMessage());
        }
    }

    /**
     * Sets up the reverse direction for multi-master. It stamps tablePath's uuid on the builder
     * and unpauses it, then registers tablePath as a replica of replicaFullPath and adds
     * replicaFullPath as an upstream of tablePath. The caller's builder is reused, so throttle,
     * compression and similar settings carry over. A missing or empty uuid throws IOException
     * before anything is registered.
     */
    public static void setupMultiMaster(final AceHelper.DBPermission dbPerm, TableReplicaDesc.Builder replBuilder, final String tablePath, final String replicaFullPath, String colList, final String user) throws IOException, CLIProcessingException {
        MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
        TableProperties rtableProp = mfs.getTableProperties(new Path(tablePath));
        if(rtableProp.getUuid() != null && rtableProp.getUuid().length != 0) {
            replBuilder.setTableUuid(ByteString.copyFrom(rtableProp.getUuid()));
            replBuilder.setIsPaused(false);
            setupReplication(dbPerm, replBuilder, replicaFullPath, tablePath, (String)null, (String)null, user, mfs, (String)null, false, false, false);
            LOG.info("Creating upstream for source table in multi-master replication");
            DbUpstreamCommands.addUpStream(tablePath, replicaFullPath, user);
            LOG.info("Finished creating upstream for source table in multi-master replication");
        } else {
            throw new IOException("replica table does not have a uuid");
        }
    }

    public static String verifyExternalDstSanity(String dstTable) throws CLIProcessingException, IOException {
        return verifyExternalDstSanity(MapRCliUtil.getMapRFileSystem(), dstTable);
    }

    /**
     * True when the file system reports the path as a changelog; verifyStreamPath uses this.
     */
    public static boolean isChangelogDestination(MapRFileSystem mfs, String dstTable) throws IOException {
        Path replicaPath = new Path(dstTable);
        return mfs.isChangelog(replicaPath);
    }

    public static boolean isChangelogDestination(String dstTable) throws IOException, CLIProcessingException {
        return isChangelogDestination(MapRCliUtil.getMapRFileSystem(), dstTable);
    }

    /**
     * A destination is external when it is a file that is not a table. A missing path is therefore
     * not external, and add and edit treat it as a table destination.
     */
    public static boolean isExternalDestination(MapRFileSystem mfs, String dstTable) throws IOException {
        Path replicaPath = new Path(dstTable);
        return mfs.isFile(replicaPath) && !mfs.isTable(replicaPath);
    }

    public static boolean isExternalDestination(String dstTable) throws IOException, CLIProcessingException {
        return isExternalDestination(MapRCliUtil.getMapRFileSystem(), dstTable);
    }

    /**
     * Attaches an existing destination, creating nothing and copying no data. A table destination
     * must exist and must match the source in both stream and JSON kind, so a stream cannot
     * replicate into a table. An external destination goes through the gateway sanity check
     * instead.
     */
    protected void addReplica(OutputHierarchy out) throws CLIProcessingException {
        String tablePath = DbCommands.getTransformedPath(this.getParamTextValue("path", 0), this.getUserLoginId());
        String replicaFullPath = DbCommands.getTransformedPath(this.getParamTextValue("replica", 0), this.getUserLoginId());
        final String colList = this.isParamPresent("columns")?this.getParamTextValue("columns", 0):null;
        final boolean isSync = this.isParamPresent("synchronous")?this.getParamBooleanValue("synchronous", 0):false;
        boolean validatePeer = true;
        final TableReplicaDesc.Builder replBuilder = TableReplicaDesc.newBuilder();
        final AceHelper.DBPermission dbPerm = this;

        try {
            new FileclientRun(this.getUserLoginId()) {
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    boolean isReplicaTypeTable = !DbReplicaCommands.isExternalDestination(mfs, replicaFullPath);
                    Path path = new Path(tablePath);
                    String rCName = null;
                    if(!mfs.isTable(path)) {
                        throw new CLIProcessingException("Table not found. Path: " + tablePath);
                    } else {
                        TableProperties props = mfs.getTableProperties(path);
                        props.getAttr().getJson();
                        boolean isMarlinStream = props.getAttr().getIsMarlinTable();
                        if(isReplicaTypeTable) {
                            Path rpath = new Path(replicaFullPath);
                            if(!mfs.isTable(rpath)) {
                                throw new CLIProcessingException("Replica table does not exist. Path: " + replicaFullPath);
                            }

                            TableProperties rprops = mfs.getTableProperties(rpath);
                            if(props.getAttr().getIsMarlinTable() != rprops.getAttr().getIsMarlinTable()) {
                                String msg = tablePath + " is " + (props.getAttr().getIsMarlinTable()?"":" not ") + "a stream, but replica " + replicaFullPath + " is " + (rprops.getAttr().getIsMarlinTable()?"":"not ") + "a stream";
                                throw new CLIProcessingException(msg);
                            }

                            if(props.getAttr().getJson() != rprops.getAttr().getJson()) {
                                String msg = tablePath + " is " + (props.getAttr().getJson()?"":" not ") + "a json table, but replica " + replicaFullPath + " is " + (rprops.getAttr().getJson()?"":"not ") + "a json table";
                                throw new CLIProcessingException(msg);
                            }
                        }

                        // paused, throttle and encryption are copied only when given. Compression
                        // follows the same rules as autosetup: a stream source without the option
                        // reuses its messages family compression.
                        if(DbReplicaCommands.this.isParamPresent("paused")) {
                            replBuilder.setIsPaused(DbReplicaCommands.this.getParamBooleanValue("paused", 0));
                        }

                        Common.FileCompressionType ctype;
                        if(DbReplicaCommands.this.isParamPresent("throttle")) {
                            replBuilder.setThrottle(DbReplicaCommands.this.getParamBooleanValue("throttle", 0));
                        }

                        if(DbReplicaCommands.this.isParamPresent("networkencryption")) {
                            replBuilder.setEncryptonwire(DbReplicaCommands.this.getParamBooleanValue("networkencryption", 0));
                        }

                        if(DbReplicaCommands.this.isParamPresent("networkcompression")) {
                            ctype = DbReplicaCommands.getCompressionType(DbReplicaCommands.this.getParamTextValue("networkcompression", 0));
                            if(ctype == null) {
                                throw new CLIProcessingException("Invalid input values. The entered value for compression is not a supported type.");
                            }

                            replBuilder.setCompressonwire(ctype);
                        } else if(props.getAttr().getIsMarlinTable()) {
                            ctype = DbReplicaCommands.this.getStreamCompression(mfs, path);
                            replBuilder.setCompressonwire(ctype);
                        }

                        if(isSync) {
                            if(!isReplicaTypeTable) {
                                throw new CLIProcessingException("Can use synchronous replication only when the replica is a MapRDB table.");
                            }

                            replBuilder.setSynchronous(DbReplicaCommands.this.getParamBooleanValue("synchronous", 0));
                        }

                        if(!isReplicaTypeTable) {
                            rCName = DbReplicaCommands.verifyExternalDstSanity(mfs, replicaFullPath);
                            replBuilder.setExternal(true);
                        }

                        String clist = colList;
                        if(colList == null && isMarlinStream) {
                            clist = DbReplicaCommands.getStreamDefaultCFsForRepl();
                        }

                        // The short setupReplication overload is used, so no topic, indexed fields
                        // or direct-copy settings are sent.
                        DbReplicaCommands.setupReplication(dbPerm, replBuilder, tablePath, replicaFullPath, clist, (String)null, DbReplicaCommands.this.getUserLoginId(), mfs, rCName, false, false, false);
                    }
                }
            };
        } catch (CLIProcessingException e) {
            out.addError(new OutputError(22, e.getMessage()));
        } catch (IOException e) {
            out.addError(new OutputError(10003, e.getMessage()));
        }

    }

    /**
     * Checks a list of comma-separated groups, each holding semicolon-separated "family:qualifier"
     * items, for example "cf1:a;cf1:b,cf2:c". Each item needs a colon, and its family must exist
     * in the table (an id of 0 means not found). An empty list fails, because it splits into one
     * empty item with no colon.
     */
    public static void validateIndexedFields(String indexedColList, String tablePath, String user) throws CLIProcessingException {
        List<ColumnFamilyAttr> familyAttrs;
        try {
            familyAttrs = getAllFamilies(tablePath, user);
        } catch (IOException e) {
            throw new CLIProcessingException(e.getMessage());
        }

        for(String indexedFields : indexedColList.split(",", -1)) {
            for(String indexedField : indexedFields.split(";")) {
                int separatorIndex = indexedField.indexOf(":");
                if(separatorIndex == -1) {
                    throw new CLIProcessingException(String.format("Invalid indexed column '%s'.\n%s", new Object[]{indexedField, "Indexed column must be specified in <column_family>:<column_qualifier> format."}));
                }

                String familyName = indexedField.substring(0, separatorIndex);
                if(familyNameToId(familyAttrs, familyName) == 0) {
                    throw new CLIProcessingException(String.format("The family \'%s\' specified in indexed column \'%s\' does not exist", new Object[]{familyName, indexedField}));
                }
            }
        }

    }

    /**
     * Fills familyMap with family id mapped to qualifier set, where an empty set stands for the
     * whole family. A null colList or null map does nothing. For JSON tables each comma-separated
     * path is first converted to "family:qualifier" by the helper.
     */
    public static void parseColList(String colList, String tablePath, String user, boolean isJsonTable, Map<Integer, SortedSet<String>> familyMap) throws CLIProcessingException {
        if(colList != null && familyMap != null) {
            String cfColList = colList;
            List<ColumnFamilyAttr> familyAttrs;
            try {
                familyAttrs = getAllFamilies(tablePath, user);
            } catch (IOException e) {
                throw new CLIProcessingException(e.getMessage());
            }

            if(isJsonTable) {
                String[] jsonPaths = colList.split(",", -1);
                String jsonColList = null;

                for(String jsonPath : jsonPaths) {
                    String cfQual = MapRDBTableImplHelper.jsonPathToCfQualifier(jsonPath, familyAttrs);
                    if(jsonColList != null) {
                        jsonColList = jsonColList + ",";
                        jsonColList = jsonColList + cfQual;
                    } else {
                        jsonColList = cfQual;
                    }
                }

                cfColList = jsonColList;
            }

            LOG.trace("Replication Columns: " + cfColList);

            // split without a limit drops trailing empty entries, so "," yields no entries and
            // leaves the map empty. split(":", 2) keeps later colons in the qualifier, so "cf:a:b"
            // names qualifier "a:b". An unknown family throws.
            for(String entry : cfColList.split(",")) {
                String[] names = entry.split(":", 2);
                int famId = familyNameToId(familyAttrs, names[0]);
                SortedSet<String> cols = familyMap.get(Integer.valueOf(famId));
                if(famId == 0) {
                    throw new CLIProcessingException("counld not get familyId for columnFamily " + names[0]);
                }

                // Merging rules: naming a bare family after some of its columns clears the set,
                // widening it to the whole family, and columns named after a bare family are
                // ignored. So "cf1:a,cf1:b,cf2" gives {cf1:{a,b}, cf2:{}}, while "cf1:a,cf1" and
                // "cf1,cf1:a" both give {cf1:{}}.
                if(cols == null) {
                    cols = new TreeSet<>();
                    familyMap.put(Integer.valueOf(famId), cols);
                    if(names.length > 1) {
                        cols.add(names[1]);
                    }
                } else if(names.length > 1 && !cols.isEmpty()) {
                    cols.add(names[1]);
                } else if(!cols.isEmpty()) {
                    cols.clear();
                }
            }

        }
    }

    /**
     * Adds one Qualifier per family in the map's key order. A family with an empty set is added
     * with no qualifiers, which is how the whole family is expressed.
     */
    public static void addCfQualifiers(Map<Integer, SortedSet<String>> familyMap, TableReplicaDesc.Builder replBuilder) {
        for(Map.Entry<Integer, SortedSet<String>> entry : familyMap.entrySet()) {
            Qualifier.Builder qualBuilder = Qualifier.newBuilder();
            qualBuilder.setFamily(entry.getKey().intValue());

            for(String colName : entry.getValue()) {
                qualBuilder.addQualifiers(ByteString.copyFrom(colName.getBytes()));
            }

            replBuilder.addQualifiers(qualBuilder.build());
        }
    }

    /**
     * Same conversion as addCfQualifiers, but the entries go into the CDC include-fields list
     * instead of the replica's column list.
     */
    public static void addIncludeDataCfQualifiers(Map<Integer, SortedSet<String>> familyMap, CDCInfo.Builder cdcBuilder) {
        for(Map.Entry<Integer, SortedSet<String>> entry : familyMap.entrySet()) {
            Qualifier.Builder qualBuilder = Qualifier.newBuilder();
            qualBuilder.setFamily(entry.getKey().intValue());

            for(String colName : entry.getValue()) {
                qualBuilder.addQualifiers(ByteString.copyFrom(colName.getBytes()));
            }

            cdcBuilder.addIncludeFields(qualBuilder.build());
        }
    }

    /**
     * Comma-joins the three internal stream family names (topic meta, messages, cursors) from the
     * protobuf default instance.
     */
    private static String getStreamDefaultCFsForRepl() {
        Marlinserver.MarlinInternalDefaults mdef = Marlinserver.MarlinInternalDefaults.getDefaultInstance();
        return mdef.getCfTopicMeta() + "," + mdef.getCfMessages() + "," + mdef.getCfCursors();
    }

    /**
     * Reads the compression of the stream's messages family; autosetup and add give replication
     * over the wire this same compression when none is chosen.
     */
    private Common.FileCompressionType getStreamCompression(MapRFileSystem mfs, Path stream) throws IOException {
        MapRAdmin madmin = new MapRAdmin(mfs);
        Marlinserver.MarlinInternalDefaults mdef = Marlinserver.MarlinInternalDefaults.getDefaultInstance();
        ColumnFamilyAttr cfAttr = madmin.getColumnFamily(stream, mdef.getCfMessages(), false);
        return cfAttr.getSchFamily().getCompression();
    }

    /**
     * Short form for plain replicas. It sends no topic and no include columns, does not reuse an
     * existing topic, and propagates existing data with multiversion on.
     */
    public static void setupReplication(AceHelper.DBPermission dbPerm, TableReplicaDesc.Builder replBuilder, String tablePath, String replicaFullPath, String clist, String indexedColList, String user, MapRFileSystem mfs, String replicaClassName, boolean isDirectCopy, boolean isMultimaster, boolean useExistingReplica) throws CLIProcessingException, IOException, UnsupportedOperationException {
        setupReplication(dbPerm, replBuilder, tablePath, replicaFullPath, (String)null, clist, indexedColList, (String)null, user, mfs, replicaClassName, isDirectCopy, isMultimaster, useExistingReplica, false, true, true);
    }

    public static void setupReplication(AceHelper.DBPermission dbPerm, TableReplicaDesc.Builder replBuilder, String tablePath, String replicaFullPath, String topic, String clist, String indexedColList, String includeColumns, String user, MapRFileSystem mfs, String replicaClassName, boolean isDirectCopy, boolean isMultimaster, boolean useExistingReplica, boolean useExistingTopic, boolean propagateExistingData, boolean multiversion) throws CLIProcessingException, IOException {
        // Streams and tables keep separate recent lists, chosen by the source path.
        RecentTablesListManager manager = StreamsCommands.isStream(tablePath)?RecentStreamsListManagers.getRecentStreamsListManagerForUser(user):RecentTablesListManagers.getRecentTablesListManagerForUser(user);

        try {
            TableProperties tableProp = mfs.getTableProperties(new Path(tablePath));
            // The source must have a non-empty uuid. The replica's uuid is also required and
            // recorded only for table destinations without direct copy; with direct copy the
            // replica may not exist yet.
            if(tableProp.getUuid() != null && tableProp.getUuid().length != 0) {
                boolean isReplicaTypeTable = isDirectCopy || !isExternalDestination(mfs, replicaFullPath);
                boolean fetchReplicaUuid = isReplicaTypeTable && !isDirectCopy;
                if(fetchReplicaUuid) {
                    TableProperties replicaTableProp = mfs.getTableProperties(new Path(replicaFullPath));
                    if(replicaTableProp.getUuid() != null && replicaTableProp.getUuid().length != 0) {
                        replBuilder.setTableUuid(ByteString.copyFrom(replicaTableProp.getUuid()));
                    } else {
                        throw new IOException("Replica table " + replicaFullPath + " does not have a uuid. Set replperm and retry operation");
                    }
                }

                // Outside direct copy a source still in bulk-load mode is refused.
                if(tableProp.getAttr().getBulkLoad() && !isDirectCopy) {
                    throw new CLIProcessingException("source cannot be in bulkload mode. Path: " + tablePath);
                }

                String colList = clist;
                // Indexed fields are checked and stored, then added to the column list with
                // semicolons turned into commas. For example, columns "cf1" with indexed
                // "cf2:a;cf2:b" give "cf1,cf2:a,cf2:b". When clist is null it stays null, so
                // replication still covers all columns.
                if(indexedColList != null) {
                    validateIndexedFields(indexedColList, tablePath, user);
                    replBuilder.setIndexedFields(indexedColList);
                    if(colList != null) {
                        colList = colList + "," + indexedColList.replace(";", ",");
                    }
                }

                boolean isJson = tableProp.getAttr().getJson();
                boolean isStream = tableProp.getAttr().getIsMarlinTable();
                // Only JSON tables that are not streams parse the list as JSON paths. A non-empty
                // list that yields no families, such as ",", is rejected instead of being sent as
                // an empty filter.
                if(colList != null && colList.length() > 0) {
                    TreeMap<Integer, SortedSet<String>> familyMap = new TreeMap<>();
                    parseColList(colList, tablePath, user, isJson && !isStream, familyMap);
                    if(familyMap.isEmpty()) {
                        throw new CLIProcessingException("empty list invalid for param columns");
                    }

                    addCfQualifiers(familyMap, replBuilder);
                }

                // Without an explicit class name the replica gets the stream or database class
                // name, chosen by the source kind. An explicit name is sent as given, and only the
                // changelog name gets CDC settings.
                if(replicaClassName == null) {
                    if(tableProp.getAttr().getIsMarlinTable()) {
                        replBuilder.setReplicaClassName("MapRStream");
                    } else {
                        replBuilder.setReplicaClassName("MapRDB");
                    }
                } else {
                    replBuilder.setReplicaClassName(replicaClassName);
                    if(replicaClassName.equals("ChangeLog")) {
                        if(isStream) {
                            throw new CLIProcessingException("ChangeLog is not supported for stream source table.");
                        }

                        CDCDataType prevDataType = CDCDataType.CDT_NONE;
                        CDCDataType newDataType = CDCDataType.CDT_NONE;
                        TreeMap<Integer, SortedSet<String>> familyMap = new TreeMap<>();
                        // includeColumns is matched without regard to case. "$NONE" sets both
                        // types to none, "$MUTATED" sets both to mutated, and "$ROW" sets prev to
                        // mutated and new to row. Any other value starting with "$" is an error.
                        // Anything else is parsed as a column list, with new type columns, and
                        // must name at least one family. A null value leaves both types none, but
                        // CDC info is still attached.
                        if(includeColumns != null) {
                            if(includeColumns.equalsIgnoreCase("$NONE")) {
                                prevDataType = CDCDataType.CDT_NONE;
                                newDataType = CDCDataType.CDT_NONE;
                            } else if(includeColumns.equalsIgnoreCase("$MUTATED")) {
                                prevDataType = CDCDataType.CDT_MUTATED;
                                newDataType = CDCDataType.CDT_MUTATED;
                            } else if(includeColumns.equalsIgnoreCase("$ROW")) {
                                prevDataType = CDCDataType.CDT_MUTATED;
                                newDataType = CDCDataType.CDT_ROW;
                            } else {
                                if(includeColumns.startsWith("$")) {
                                    throw new CLIProcessingException("unknown type " + includeColumns);
                                }

                                prevDataType = CDCDataType.CDT_MUTATED;
                                newDataType = CDCDataType.CDT_COLUMNS;
                                parseColList(includeColumns, tablePath, user, isJson && !isStream, familyMap);
                                if(familyMap.isEmpty()) {
                                    throw new CLIProcessingException("fail to get includeColumns from input (" + includeColumns + ")");
                                }
                            }
                        }

                        CDCInfo.Builder cdcBuilder = CDCInfo.newBuilder();
                        cdcBuilder.setPrevDataType(prevDataType);
                        cdcBuilder.setNewDataType(newDataType);
                        if(newDataType == CDCDataType.CDT_COLUMNS) {
                            addIncludeDataCfQualifiers(familyMap, cdcBuilder);
                        }

                        replBuilder.setCdcInfo(cdcBuilder.build());
                    }
                }

                // The replica is identified by the cluster name from its URI and its path within
                // that cluster, plus the topic for changelogs.
                Path rpath = new Path(replicaFullPath);
                String clusterName = mfs.getClusterName(rpath.toUri());
                replBuilder.setClusterName(clusterName);
                String replicaPath = mfs.getNameStr(replicaFullPath);
                replBuilder.setTablePath(replicaPath);
                if(topic != null) {
                    replBuilder.setTopicName(topic);
                }

                // Outside direct copy, a destination not marked external must already be a table.
                if((!replBuilder.hasExternal() || !replBuilder.getExternal()) && !isDirectCopy && !mfs.isTable(rpath)) {
                    throw new CLIProcessingException("Replica should be a table. Path: " + replicaPath);
                }

                // Source and replica count as the same only when both cluster name and path are
                // equal, so an identical path on another cluster is allowed.
                if(clusterName.equals(mfs.getClusterNameUnchecked(tablePath)) && replicaPath.equals(mfs.getNameStr(tablePath))) {
                    throw new CLIProcessingException("source and replica tables cannot be same");
                }

                // Direct-copy replicas are created in the wait-till-bulkload state, and the
                // auto-setup flags travel in a separate message. That message is null otherwise.
                if(isDirectCopy) {
                    replBuilder.setRstate(TableReplicaState.REPLICA_STATE_WAIT_TILL_BULKLOAD);
                }

                TableReplicaDesc replDesc = replBuilder.build();
                TableReplAutoSetupInfo autoSetupInfo = null;
                if(isDirectCopy) {
                    TableReplAutoSetupInfo.Builder asBuilder = TableReplAutoSetupInfo.newBuilder();
                    asBuilder.setMultimaster(isMultimaster);
                    asBuilder.setUseExistingReplica(useExistingReplica);
                    asBuilder.setUseExistingTopic(useExistingTopic);
                    asBuilder.setMultiversion(multiversion);
                    autoSetupInfo = asBuilder.build();
                }

                mfs.addTableReplica(new Path(tablePath), replDesc, autoSetupInfo);
                manager.moveToTop(tablePath);
            } else {
                throw new IOException("Table " + tablePath + " does not have a uuid. Set replperm and retry operation");
            }
        } catch (UnsupportedOperationException e) {
            manager.deleteIfNotExist(tablePath, mfs);
            throw e;
        } catch (Exception e) {
            manager.deleteIfNotExist(tablePath, mfs);
            throw new CLIProcessingException(e.getMessage());
        }
    }

    /**
     * Submits a CopyTableCallable to the shared executor. Without waitForCompletion it returns as
     * soon as the job is queued, so copy failures are not reported here. When waiting, a null
     * result is a failure, and any exception from get, including interruption or a failed job,
     * becomes a CLIProcessingException with the original message.
     */
    public static void copyTable(String tablePath, String replicaFullPath, int maxVersions, String colList, String user, boolean waitForCompletion, String ticketPath, boolean isMultiMaster, AceHelper.DBPermission dbPerm, TableReplicaDesc.Builder replBuilder) throws CLIProcessingException {
        ExecutorService execService = JobExecutor.getExecutorService();
        CopyTableCallable copyTableTask = new CopyTableCallable(tablePath, replicaFullPath, user, maxVersions, colList, ticketPath, isMultiMaster, dbPerm, replBuilder);
        LOG.info("Calling copy table for tables: " + tablePath + "," + replicaFullPath + " by user: " + user);
        Future<Integer> status = execService.submit(copyTableTask);
        if(waitForCompletion) {
            try {
                if(status.get() == null) {
                    throw new CLIProcessingException("Copy Table failed for tables: " + tablePath + "," + replicaFullPath);
                }
            } catch (Exception e) {
                throw new CLIProcessingException(e.getMessage());
            }
        }

    }

    /**
     * Any class name other than the database, stream and changelog names is treated as an external
     * replica in the list output.
     */
    private boolean isExternalReplicaClass(String className) {
        return !className.equals("MapRDB") && !className.equals("MapRStream") && !className.equals("ChangeLog");
    }

    /**
     * The three list entry points differ only in two flags: changelogOp keeps topic replicas and
     * names them "path:topic", and getCompactInfo asks the server for log-compaction replicas.
     */
    protected void listChangelogReplica(OutputHierarchy out) throws CLIProcessingException {
        this.listReplicaInternal(out, true, false);
    }

    protected void listLogCompactionReplica(OutputHierarchy out) throws CLIProcessingException {
        this.listReplicaInternal(out, false, true);
    }

    protected void listReplica(OutputHierarchy out) throws CLIProcessingException {
        this.listReplicaInternal(out, false, false);
    }

    /**
     * Converts family attributes into plain ColumnFamily messages with id, name and JSON path. A
     * null list gives null, not an empty list.
     */
    public static List<ColumnFamily> famAttrsToFams(List<ColumnFamilyAttr> familyAttrs) throws CLIProcessingException {
        if(familyAttrs == null) {
            return null;
        } else {
            List<ColumnFamily> fams = new ArrayList<>();
            Iterator<ColumnFamilyAttr> iterator = familyAttrs.iterator();

            while(iterator.hasNext()) {
                ColumnFamilyAttr fAttr = iterator.next();
                ColumnFamily.Builder cfBuilder = ColumnFamily.newBuilder();
                cfBuilder.setId(fAttr.getSchFamily().getId());
                cfBuilder.setName(fAttr.getSchFamily().getName());
                cfBuilder.setJsonPath(fAttr.getJsonFamilyPath());
                fams.add(cfBuilder.build());
            }

            return fams;
        }
    }

    static String qualsToStrCols(boolean isJson, List<ColumnFamilyAttr> familyAttrs, List<Qualifier> quals) throws CLIProcessingException {
        List<ColumnFamily> familys = famAttrsToFams(familyAttrs);
        return qualsToStrColsByColumnFamily(isJson, familys, quals);
    }

    /**
     * Inverse of the includeColumns parsing in setupReplication, used in list output. "$COLUMNS"
     * is printed for column lists, but setupReplication does not accept it as input, since it
     * starts with "$" and matches none of the three keywords.
     */
    static String getCDCDataTypeName(CDCDataType cdt) throws CLIProcessingException {
        switch(cdt) {
            case CDT_NONE:
                return "$NONE";
            case CDT_MUTATED:
                return "$MUTATED";
            case CDT_ROW:
                return "$ROW";
            case CDT_COLUMNS:
                return "$COLUMNS";
            default:
                return "$NotACDCDataType";
        }
    }

    /**
     * Builds a comma-separated column string from stored qualifiers. idx counts items written so
     * far, so only the first item has no leading comma. A binary table lists "family:qualifier"
     * per qualifier, or the bare family when there are none. For example, family 1 "cf1" with
     * [a,b] and family 2 "cf2" with none give "cf1:a,cf1:b,cf2". JSON tables print field paths
     * instead. An empty family list throws.
     */
    static String qualsToStrColsByColumnFamily(boolean isJson, List<ColumnFamily> familys, List<Qualifier> quals) throws CLIProcessingException {
        String famList = "";
        int idx = 0;
        if(familys.size() <= 0) {
            throw new CLIProcessingException("empty family list");
        } else {
            Iterator<Qualifier> qualIterator = quals.iterator();

            while(qualIterator.hasNext()) {
                Qualifier qual = qualIterator.next();
                String famName = familyIdToNameByColumnFamily(familys, qual.getFamily());
                // An unknown family id is only logged, and the loop carries on with a null name.
                if(famName == null) {
                    LOG.error("failed to get family name for id " + qual.getFamily());
                }

                if(qual.getQualifiersCount() > 0) {
                    for(Iterator<ByteString> bstrIterator = qual.getQualifiersList().iterator(); bstrIterator.hasNext(); ++idx) {
                        ByteString bstr = bstrIterator.next();
                        if(idx == 0) {
                            if(isJson) {
                                FieldPath jsonFP = MapRDBTableImplHelper.cfQualifierToJsonPathByColumnFamily(famName, bstr.toStringUtf8(), familys);
                                famList = jsonFP.asPathString(false);
                            } else {
                                famList = famName + ":" + bstr.toStringUtf8();
                            }
                        } else {
                            famList = famList + "," + (isJson?MapRDBTableImplHelper.cfQualifierToJsonPathByColumnFamily(famName, bstr.toStringUtf8(), familys):famName + ":" + bstr.toStringUtf8());
                        }
                    }
                } else if(idx == 0) {
                    if(isJson) {
                        FieldPath jsonFP = MapRDBTableImplHelper.cfQualifierToJsonPathByColumnFamily(famName, (String)null, familys);
                        famList = jsonFP.asPathString(false);
                    } else {
                        famList = famName;
                    }

                    ++idx;
                } else {
                    famList = famList + "," + (isJson?MapRDBTableImplHelper.cfQualifierToJsonPathByColumnFamily(famName, (String)null, familys):famName);
                    ++idx;
                }
            }

            return famList;
        }
    }

    /**
     * Looks up the status whose replica index equals the descriptor's idx, using the first match.
     * With no match every statistic stays 0. The copy percentage from the server is capped at 99
     * and shown as 100 only when the replica is in the replicating state. isUptodate needs zero
     * pending buckets and a replica that is not paused.
     */
    private void updateReplicaStats(TableReplicaDesc rd, TableReplicaListResponse listResp, OutputHierarchy.OutputNode replNode, boolean isDebug) {
        long minPendingTS = 0L;
        long maxPendingTS = 0L;
        long bytesPending = 0L;
        long putsPending = 0L;
        int bucketsPending = 0;
        int asyncBuckets = 0;
        int copyTableCompletionPct = 0;
        long lastReplicatedPutTs = 0L;
        List<com.galvitor.fs.proto.Error.ExtendedError> elist = null;

        for(Dbserver.TableReplicaStatus rs : listResp.getReplicaStatusList()) {
            if(rd.getIdx() == rs.getReplicaIdx()) {
                minPendingTS = rs.getMinPendingTS();
                maxPendingTS = rs.getMaxPendingTS();
                bytesPending = rs.getBytesPending();
                putsPending = rs.getPutsPending();
                bucketsPending = rs.getBucketsPending();
                asyncBuckets = rs.getAsyncBuckets();
                copyTableCompletionPct = Math.min(rs.getCopyTableCompletionPct(), 99);
                if(rs.hasLastReplicatedPutTs()) {
                    lastReplicatedPutTs = rs.getLastReplicatedPutTs();
                }

                for(com.galvitor.fs.proto.Error.ExtendedError ee : rs.getEerrorsList()) {
                    if(elist == null) {
                        elist = new ArrayList<>();
                    }

                    elist.add(ee);
                }
                break;
            }
        }

        replNode.addChild(new OutputHierarchy.OutputNode("isUptodate", Boolean.valueOf(bucketsPending == 0 && !rd.getIsPaused())));
        replNode.addChild(new OutputHierarchy.OutputNode("minPendingTS", minPendingTS));
        replNode.addChild(new OutputHierarchy.OutputNode("maxPendingTS", maxPendingTS));
        replNode.addChild(new OutputHierarchy.OutputNode("bytesPending", bytesPending));
        // putsPending is shown only for the "table" and "changelog" entity names, not for
        // subclasses that use other names.
        if(this.entityName().equals("table") || this.entityName().equals("changelog")) {
            replNode.addChild(new OutputHierarchy.OutputNode("putsPending", putsPending));
        }

        replNode.addChild(new OutputHierarchy.OutputNode("bucketsPending", bucketsPending));

        byte[] uuid = rd.getTableUuid().toByteArray();
        if(uuid.length != 0) {
            replNode.addChild(new OutputHierarchy.OutputNode("uuid", BinaryString.toUUIDString(uuid)));
        }

        // Synchronous replicas also report how many buckets have fallen back to async;
        // switchedToAsync is true when that count is non-zero.
        if(rd.getSynchronous()) {
            replNode.addChild(new OutputHierarchy.OutputNode("numAsyncBuckets", asyncBuckets));
            replNode.addChild(new OutputHierarchy.OutputNode("switchedToAsync", Boolean.valueOf(asyncBuckets != 0)));
        }

        if(rd.getRstate() == Dbserver.TableReplicaState.REPLICA_STATE_REPLICATING) {
            copyTableCompletionPct = 100;
        }

        replNode.addChild(new OutputHierarchy.OutputNode("copyTableCompletionPercentage", copyTableCompletionPct));
        if(isDebug) {
            replNode.addChild(new OutputHierarchy.OutputNode("lastReplicatedPutTimestamp", lastReplicatedPutTs));
        }

        // Each extended error gets its own "errors" node. The host prefers the full IP address
        // field and falls back to the integer host value.
        if(elist != null) {
            for(com.galvitor.fs.proto.Error.ExtendedError ee : elist) {
                OutputHierarchy.OutputNode errNodes = new OutputHierarchy.OutputNode("errors");
                replNode.addChild(errNodes);
                if(ee.hasEcode()) {
                    errNodes.addChild(new OutputHierarchy.OutputNode("Code", ee.getEcode().name()));
                }

                if(ee.hasEhost()) {
                    CLDBRpcCommonUtils.IpAddr ipAddr = new CLDBRpcCommonUtils.IpAddr();
                    if(ee.hasEhostIpAddr()) {
                        ipAddr.copyFrom(ee.getEhostIpAddr());
                    } else {
                        ipAddr.copyFrom(Integer.valueOf(ee.getEhost()));
                    }

                    errNodes.addChild(new OutputHierarchy.OutputNode("Host", ipAddr.toString()));
                }

                if(ee.hasEmsg()) {
                    errNodes.addChild(new OutputHierarchy.OutputNode("Msg", ee.getEmsg()));
                }
            }
        }

    }

    /**
     * Log-compaction replicas show only type, index fid, state and paused, plus the shared
     * statistics without debug fields.
     */
    private void updateKeyIndexReplicaInfo(TableReplicaDesc rd, TableReplicaListResponse listResp, OutputHierarchy.OutputNode replNode) {
        replNode.addChild(new OutputHierarchy.OutputNode("type", rd.getReplicaClassName()));
        replNode.addChild(new OutputHierarchy.OutputNode("fid", Fids.fidToString(rd.getSiInfo().getIndexFid())));
        replNode.addChild(new OutputHierarchy.OutputNode("state", rd.getRstate().toString()));
        replNode.addChild(new OutputHierarchy.OutputNode("paused", Boolean.valueOf(rd.getIsPaused())));
        this.updateReplicaStats(rd, listResp, replNode, false);
    }

    /**
     * rlist carries the list response out of the anonymous FileclientRun, which runs as the login
     * user; rlist.get(0) below depends on that run having added it. Family attributes are fetched
     * once and reused to turn stored qualifiers back into column names.
     */
    private void listReplicaInternal(OutputHierarchy out, final boolean changelogOp, final boolean getCompactInfo) throws CLIProcessingException {
        boolean refreshNow = this.isParamPresent("refreshnow")?this.getParamBooleanValue("refreshnow", 0):false;
        boolean isDebug = this.isParamPresent("debug")?this.getParamBooleanValue("debug", 0):false;
        String tablePath = DbCommands.getTransformedPath(this.getParamTextValue("path", 0), this.getUserLoginId());
        RecentTablesListManager manager = this.getRecentListManager(this.getUserLoginId());
        final List<TableReplicaListResponse> rlist = new ArrayList<>();
        MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();

        try {
            new FileclientRun(this.getUserLoginId()) {
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();

                    try {
                        if(!mfs.isTable(new Path(tablePath))) {
                            throw new CLIProcessingException("Table not found. Path: " + tablePath);
                        }

                        TableReplicaListResponse resp = mfs.listTableReplicas(new Path(tablePath), true, refreshNow, getCompactInfo);
                        rlist.add(resp);
                        manager.moveToTop(tablePath);
                    } catch (IOException e) {
                        manager.deleteIfNotExist(tablePath, mfs);
                        throw new CLIProcessingException(e.getMessage());
                    }

                }
            };
            boolean isJson = mfs.isJsonTable(new Path(tablePath));
            TableReplicaListResponse listResp = rlist.get(0);
            List<ColumnFamilyAttr> familyAttrs = getAllFamilies(tablePath, this.getUserLoginId());

            for(TableReplicaDesc rd : listResp.getReplicasList()) {
                boolean isExternal = this.isExternalReplicaClass(rd.getReplicaClassName());
                OutputHierarchy.OutputNode replNode = new OutputHierarchy.OutputNode();
                replNode.addChild(new OutputHierarchy.OutputNode("cluster", rd.getClusterName()));
                // When compaction info is requested, the first log-compaction replica is written
                // and the method returns at once, so no later replica in the response is listed.
                if(getCompactInfo && rd.getReplicaClassName().equals(Dbserver.DBInternalDefaults.getDefaultInstance().getReplicaClassNameForMarlinLogCompaction())) {
                    this.updateKeyIndexReplicaInfo(rd, listResp, replNode);
                    out.addNode(replNode);
                    return;
                }

                // Without debug, a changelog listing skips replicas that have no topic and a plain
                // listing skips those that have one. External replicas appear in both, named and
                // typed by the gateway. With debug every replica is listed, and topic replicas
                // also show topicUniq and numFeeds.
                if(!isDebug) {
                    if(!isExternal) {
                        if(changelogOp) {
                            if(!rd.hasTopicName()) {
                                continue;
                            }

                            String replicaName = rd.getTablePath() + ":" + rd.getTopicName();
                            replNode.addChild(new OutputHierarchy.OutputNode(this.entityName(), replicaName));
                        } else {
                            if(rd.hasTopicName()) {
                                continue;
                            }

                            replNode.addChild(new OutputHierarchy.OutputNode(this.entityName(), rd.getTablePath()));
                            replNode.addChild(new OutputHierarchy.OutputNode("type", rd.getReplicaClassName()));
                        }
                    } else {
                        replNode.addChild(new OutputHierarchy.OutputNode(this.entityName(), GatewaySink.getDestinationName(rd.getTablePath())));
                        replNode.addChild(new OutputHierarchy.OutputNode("type", GatewaySink.getDestinationType(rd.getTablePath())));
                    }
                } else if(!isExternal) {
                    if(rd.hasTopicName()) {
                        String replicaName = rd.getTablePath() + ":" + rd.getTopicName();
                        replNode.addChild(new OutputHierarchy.OutputNode(this.entityName(), replicaName));
                        replNode.addChild(new OutputHierarchy.OutputNode("topicUniq", rd.getTopicUniq()));
                        replNode.addChild(new OutputHierarchy.OutputNode("numFeeds", rd.getNumFeeds()));
                    } else {
                        replNode.addChild(new OutputHierarchy.OutputNode(this.entityName(), rd.getTablePath()));
                    }

                    replNode.addChild(new OutputHierarchy.OutputNode("type", rd.getReplicaClassName()));
                } else {
                    replNode.addChild(new OutputHierarchy.OutputNode(this.entityName(), GatewaySink.getDestinationName(rd.getTablePath())));
                    replNode.addChild(new OutputHierarchy.OutputNode("type", GatewaySink.getDestinationType(rd.getTablePath())));
                }

                if(changelogOp) {
                    replNode.addChild(new OutputHierarchy.OutputNode("changelogStream", rd.getTablePath()));
                } else {
                    replNode.addChild(new OutputHierarchy.OutputNode("replicaPath", rd.getTablePath()));
                }

                replNode.addChild(new OutputHierarchy.OutputNode("replicaState", rd.getRstate().toString()));
                replNode.addChild(new OutputHierarchy.OutputNode("paused", Boolean.valueOf(rd.getIsPaused())));
                replNode.addChild(new OutputHierarchy.OutputNode("throttle", Boolean.valueOf(rd.getThrottle())));
                replNode.addChild(new OutputHierarchy.OutputNode("idx", rd.getIdx()));
                replNode.addChild(new OutputHierarchy.OutputNode("srctablefid", this.printableFid(rd.getSrcTableFid())));
                replNode.addChild(new OutputHierarchy.OutputNode("networkencryption", Boolean.valueOf(rd.getEncryptonwire())));
                replNode.addChild(new OutputHierarchy.OutputNode("synchronous", Boolean.valueOf(rd.getSynchronous())));
                replNode.addChild(new OutputHierarchy.OutputNode("networkcompression", getCompressionName(rd.getCompressonwire())));
                replNode.addChild(new OutputHierarchy.OutputNode("propagateExistingData", Boolean.valueOf(rd.getPropagateExistingData())));
                // CDC details appear only for replicas that carry CDC info. Debug shows the raw
                // prev and new types and includeFields. Otherwise includeColumns shows the new
                // type name, or the column list when the type is columns.
                if(rd.hasCdcInfo()) {
                    CDCInfo cdcInfo = rd.getCdcInfo();
                    if(isDebug) {
                        if(cdcInfo.hasVersion()) {
                            replNode.addChild(new OutputHierarchy.OutputNode("version", cdcInfo.getVersion()));
                        }

                        if(cdcInfo.hasPrevDataType()) {
                            replNode.addChild(new OutputHierarchy.OutputNode("prevDataType", getCDCDataTypeName(cdcInfo.getPrevDataType())));
                        }

                        if(cdcInfo.hasNewDataType()) {
                            replNode.addChild(new OutputHierarchy.OutputNode("newDataType", getCDCDataTypeName(cdcInfo.getNewDataType())));
                        }

                        if(cdcInfo.getIncludeFieldsCount() > 0) {
                            String includeCols = qualsToStrCols(isJson, familyAttrs, cdcInfo.getIncludeFieldsList());
                            replNode.addChild(new OutputHierarchy.OutputNode("includeFields", includeCols));
                        } else {
                            replNode.addChild(new OutputHierarchy.OutputNode("includeFields", "No fieldpath info"));
                        }
                    } else if(cdcInfo.hasNewDataType()) {
                        if(cdcInfo.getNewDataType() != CDCDataType.CDT_COLUMNS) {
                            replNode.addChild(new OutputHierarchy.OutputNode("includeColumns", getCDCDataTypeName(cdcInfo.getNewDataType())));
                        } else if(cdcInfo.getIncludeFieldsCount() > 0) {
                            String includeCols = qualsToStrCols(isJson, familyAttrs, cdcInfo.getIncludeFieldsList());
                            replNode.addChild(new OutputHierarchy.OutputNode("includeColumns", includeCols));
                        } else {
                            replNode.addChild(new OutputHierarchy.OutputNode("includeColumns", "Missing fieldpath info"));
                        }
                    }
                }

                if((this.entityName().equals("table") || this.entityName().equals("changelog")) && rd.getQualifiersCount() > 0) {
                    String famList = qualsToStrCols(isJson, familyAttrs, rd.getQualifiersList());
                    replNode.addChild(new OutputHierarchy.OutputNode("columns", famList));
                }

                // Copy-job status is looked up under "source_replica", where the replica path
                // gains a cluster prefix when it is on another cluster.
                String replicaTablePath = getTransformedTablePath(rd.getClusterName(), rd.getTablePath());
                if(JobExecutor.getStatus(tablePath + "_" + replicaTablePath) != null) {
                    replNode.addChild(new OutputHierarchy.OutputNode("copytablestatus", JobExecutor.getStatus(tablePath + "_" + replicaTablePath)));
                }

                this.updateReplicaStats(rd, listResp, replNode, isDebug);
                out.addNode(replNode);
            }
        } catch (CLIProcessingException e) {
            out.addError(new OutputError(10003, e.getMessage()));
        } catch (IOException e) {
            out.addError(new OutputError(10003, e.getMessage()));
        }

    }

    /**
     * Prefixes paths on other clusters so they can be reached from this one. With current cluster
     * "c1", cluster "c2" and path "/t1" give "/mapr/c2/t1", while cluster "c1" leaves "/t1"
     * unchanged.
     */
    public static String getTransformedTablePath(String clusterName, String tableName) {
        return !clusterName.equals(CLDBRpcCommonUtils.getInstance().getCurrentClusterName())?"/mapr/" + clusterName + tableName:tableName;
    }

    /**
     * The two edit entry points differ only in whether the destination is a plain replica path or
     * a "stream:topic" changelog.
     */
    protected void editChangelogReplica(OutputHierarchy out) throws CLIProcessingException {
        String replicaFullPathParam = DbCommands.getTransformedPath(this.getParamTextValue("changelog", 0), this.getUserLoginId());
        this.editReplicaInternal(out, true, replicaFullPathParam);
    }

    protected void editReplica(OutputHierarchy out) throws CLIProcessingException {
        String replicaFullPathParam = DbCommands.getTransformedPath(this.getParamTextValue("replica", 0), this.getUserLoginId());
        this.editReplicaInternal(out, false, replicaFullPathParam);
    }

    private void editReplicaInternal(OutputHierarchy out, boolean changelogOp, String replicaFullPathParam) throws CLIProcessingException {
        String tablePath = DbCommands.getTransformedPath(this.getParamTextValue("path", 0), this.getUserLoginId());
        String[] stnames = null;
        if(changelogOp) {
            stnames = new String[2];
            boolean ret = parseStreamTopicName(replicaFullPathParam, stnames, out);
            if(!ret) {
                return;
            }
        }

        final String replicaFullPath = changelogOp?stnames[0]:replicaFullPathParam;
        final String topicName = changelogOp?stnames[1]:null;
        final TableReplicaDesc.Builder replBuilder = TableReplicaDesc.newBuilder();
        // The builder starts empty and each option that is present sets a field. Its serialized
        // size here is the baseline for deciding later whether any option was set. The descriptor
        // has has-accessors, so a field set even to false is serialized and counts as a change.
        int replDescSerializedSize = replBuilder.build().getSerializedSize();
        final boolean isSync = this.isParamPresent("synchronous")?this.getParamBooleanValue("synchronous", 0):false;

        try {
            new FileclientRun(this.getUserLoginId()) {
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    if(changelogOp) {
                        DbReplicaCommands.verifyStreamPath(mfs, replicaFullPath, false);
                    }

                    String replicaClusterName = mfs.getClusterNameUnchecked(replicaFullPath);
                    String replicaPath = mfs.getNameStr(replicaFullPath);
                    boolean isReplicaTypeTable = !DbReplicaCommands.isExternalDestination(mfs, replicaFullPath);
                    // Renaming is refused for changelogs and external replicas. The new path must
                    // be an existing table that differs from the source in cluster or path and has
                    // a uuid, which is recorded on the builder.
                    if(DbReplicaCommands.this.isParamPresent("newreplica")) {
                        if(changelogOp) {
                            throw new CLIProcessingException("Can not rename a changelog");
                        }

                        TableReplicaDesc rd = DbReplicaCommands.this.getReplica(tablePath, replicaClusterName, replicaPath);
                        if(rd == null) {
                            throw new IOException("Replica not found");
                        }

                        if(rd.hasExternal() && rd.getExternal()) {
                            throw new CLIProcessingException("Can not rename an external replica");
                        }

                        String newReplicaFullPath = DbCommands.getTransformedPath(DbReplicaCommands.this.getParamTextValue("newreplica", 0), DbReplicaCommands.this.getUserLoginId());
                        Path newRpath = new Path(newReplicaFullPath);
                        String newReplicaClusterName = mfs.getClusterName(newRpath.toUri());
                        replBuilder.setClusterName(newReplicaClusterName);
                        String newReplicaPath = mfs.getNameStr(newReplicaFullPath);
                        replBuilder.setTablePath(newReplicaPath);
                        if(!mfs.isTable(new Path(tablePath))) {
                            throw new CLIProcessingException("Table not found. Path: " + tablePath);
                        }

                        if(!mfs.isTable(newRpath)) {
                            throw new CLIProcessingException("New Replica not found. Path: " + newReplicaPath);
                        }

                        if(newReplicaClusterName.equals(mfs.getClusterNameUnchecked(tablePath)) && newReplicaPath.equals(mfs.getNameStr(tablePath))) {
                            throw new CLIProcessingException("source and replica tables cannot be same");
                        }

                        TableProperties rtableProp = mfs.getTableProperties(newRpath);
                        if(rtableProp.getUuid() != null && rtableProp.getUuid().length != 0) {
                            replBuilder.setTableUuid(ByteString.copyFrom(rtableProp.getUuid()));
                        } else {
                            throw new IOException("replica table does not have a uuid");
                        }
                    }

                    if(DbReplicaCommands.this.isParamPresent("networkcompression")) {
                        boolean updateCompression = false;
                        String compressionStr = DbReplicaCommands.this.getParamTextValue("networkcompression", 0);
                        // The match on "on" is case-sensitive, while getCompressionType ignores
                        // case. "ON" therefore skips the replica lookup and overwrites the current
                        // compression with LZ4.
                        if(compressionStr.equals("on")) {
                            // "on" only turns compression on when the replica currently has none
                            TableReplicaDesc rd = DbReplicaCommands.this.getReplica(tablePath, replicaClusterName, replicaPath, topicName);
                            if(rd == null) {
                                throw new IOException("Replica not found");
                            }

                            if(!rd.hasCompressonwire() || rd.getCompressonwire() == Common.FileCompressionType.FCT_OFF) {
                                updateCompression = true;
                            }
                        } else {
                            updateCompression = true;
                        }

                        if(updateCompression) {
                            Common.FileCompressionType ctype = DbReplicaCommands.getCompressionType(compressionStr);
                            if(ctype == null) {
                                throw new CLIProcessingException("Invalid input values. The entered value for compression is not a supported type.");
                            }

                            replBuilder.setCompressonwire(ctype);
                        }
                    }

                    // A blank -columns value means all families and sends allowAllCfs instead of
                    // qualifiers. A non-blank list is parsed against the source table, as JSON
                    // paths only for JSON tables that are not streams.
                    boolean allowAllCfs = DbReplicaCommands.this.isParamPresent("columns")?DbReplicaCommands.this.getParamTextValue("columns", 0).trim().length() == 0:false;
                    if(!allowAllCfs && DbReplicaCommands.this.isParamPresent("columns")) {
                        String colList = DbReplicaCommands.this.getParamTextValue("columns", 0);
                        TreeMap<Integer, SortedSet<String>> familyMap = new TreeMap<>();
                        String user = DbReplicaCommands.this.getUserLoginId();
                        String tablePath1 = DbCommands.getTransformedPath(DbReplicaCommands.this.getParamTextValue("path", 0), user);
                        TableProperties srcTableProp = mfs.getTableProperties(new Path(tablePath1));
                        boolean isJson = srcTableProp.getAttr().getJson();
                        boolean isStream = srcTableProp.getAttr().getIsMarlinTable();
                        DbReplicaCommands.parseColList(colList, tablePath1, user, isJson && !isStream, familyMap);
                        DbReplicaCommands.addCfQualifiers(familyMap, replBuilder);
                    }

                    if(DbReplicaCommands.this.isParamPresent("throttle")) {
                        replBuilder.setThrottle(DbReplicaCommands.this.getParamBooleanValue("throttle", 0));
                    }

                    if(DbReplicaCommands.this.isParamPresent("networkencryption")) {
                        replBuilder.setEncryptonwire(DbReplicaCommands.this.getParamBooleanValue("networkencryption", 0));
                    }

                    // synchronous is sent whenever it is present, including false, but only true
                    // is refused for external destinations.
                    if(DbReplicaCommands.this.isParamPresent("synchronous")) {
                        if(isSync && !isReplicaTypeTable) {
                            throw new CLIProcessingException("Can setup synchronous replication only when the replica is a MapRDB table.");
                        }

                        replBuilder.setSynchronous(isSync);
                    }

                    // nothing was changed unless the descriptor grew or all families were requested
                    if(replDescSerializedSize != replBuilder.build().getSerializedSize() || allowAllCfs) {
                        // When no option changed the descriptor and allowAllCfs is false, no edit
                        // is sent and the command returns with no error.
                        RecentTablesListManager manager = DbReplicaCommands.this.getRecentListManager(DbReplicaCommands.this.getUserLoginId());

                        try {
                            if(!mfs.isTable(new Path(tablePath))) {
                                throw new CLIProcessingException("Table not found. Path: " + tablePath);
                            }

                            TableReplicaDesc replDesc = replBuilder.build();
                            mfs.editTableReplica(new Path(tablePath), replicaClusterName, replicaPath, topicName, allowAllCfs, replDesc);
                            manager.moveToTop(tablePath);
                        } catch (IOException e) {
                            manager.deleteIfNotExist(tablePath, mfs);
                            throw new CLIProcessingException(e.getMessage());
                        }
                    }

                }
            };
        } catch (CLIProcessingException e) {
            out.addError(new OutputError(22, e.getMessage()));
        } catch (IOException e) {
            out.addError(new OutputError(10003, e.getMessage()));
        }

    }

    /**
     * Removal entry points. The changelog form reads the "stream:topic" value from the changelog
     * parameter.
     */
    protected void removeChangelogReplica(OutputHierarchy out) throws CLIProcessingException {
        String replicaFullPathParam = DbCommands.getTransformedPath(this.getParamTextValue("changelog", 0), this.getUserLoginId());
        this.removeReplicaInternal(out, true, replicaFullPathParam);
    }

    protected void removeReplica(OutputHierarchy out) throws CLIProcessingException {
        String replicaFullPathParam = DbCommands.getTransformedPath(this.getParamTextValue("replica", 0), this.getUserLoginId());
        this.removeReplicaInternal(out, false, replicaFullPathParam);
    }

    /**
     * The replica is identified only by cluster, path and topic in an otherwise empty descriptor.
     * For changelogs the stream may already be gone, but if it exists it must still be a
     * changelog. All failures are reported with the same error code.
     */
    private void removeReplicaInternal(OutputHierarchy out, boolean changelogOp, String replicaFullPathParam) throws CLIProcessingException {
        String tablePath = DbCommands.getTransformedPath(this.getParamTextValue("path", 0), this.getUserLoginId());
        String[] stnames = null;
        if(changelogOp) {
            stnames = new String[2];
            boolean ret = parseStreamTopicName(replicaFullPathParam, stnames, out);
            if(!ret) {
                return;
            }
        }

        final String replicaFullPath = changelogOp?stnames[0]:replicaFullPathParam;
        final String topicName = changelogOp?stnames[1]:null;
        final TableReplicaDesc.Builder replBuilder = TableReplicaDesc.newBuilder();
        final RecentTablesListManager manager = this.getRecentListManager(this.getUserLoginId());

        try {
            new FileclientRun(this.getUserLoginId()) {
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    if(changelogOp) {
                        DbReplicaCommands.verifyStreamPath(mfs, replicaFullPath, true);
                    }

                    try {
                        new Path(replicaFullPath);
                        String clusterName = mfs.getClusterNameUnchecked(replicaFullPath);
                        replBuilder.setClusterName(clusterName);
                        String replicaPath = mfs.getNameStr(replicaFullPath);
                        replBuilder.setTablePath(replicaPath);
                        if(topicName != null) {
                            replBuilder.setTopicName(topicName);
                        }

                        TableReplicaDesc replDesc = replBuilder.build();
                        if(!mfs.isTable(new Path(tablePath))) {
                            throw new CLIProcessingException("Table not found. Path: " + tablePath);
                        }

                        mfs.removeTableReplica(new Path(tablePath), replDesc);
                        manager.moveToTop(tablePath);
                    } catch (IOException e) {
                        manager.deleteIfNotExist(tablePath, mfs);
                        throw new CLIProcessingException(e.getMessage());
                    }
                }
            };
        } catch (CLIProcessingException e) {
            out.addError(new OutputError(10003, e.getMessage()));
        } catch (IOException e) {
            out.addError(new OutputError(10003, e.getMessage()));
        }

    }

    /**
     * Pauses or resumes a replica that has no topic.
     */
    public static void pauseOrResumeReplication(String tablePath, String replicaFullPath, boolean isPaused, String loginId) throws CLIProcessingException {
        pauseOrResumeReplication(tablePath, replicaFullPath, (String)null, isPaused, loginId);
    }

    /**
     * The descriptor carries only the paused flag and allowAllCfs is false, so the edit changes
     * nothing else. A non-null topic marks a changelog, whose stream must exist. Every exception,
     * including a failure to get the recent list, is rethrown as CLIProcessingException with its
     * message.
     */
    public static void pauseOrResumeReplication(String tablePath, String replicaFullPath, String topicName, boolean isPaused, String loginId) throws CLIProcessingException {
        TableReplicaDesc.Builder replBuilder = TableReplicaDesc.newBuilder();
        replBuilder.setIsPaused(isPaused);

        try {
            RecentTablesListManager manager = StreamsCommands.isStream(tablePath)?RecentStreamsListManagers.getRecentStreamsListManagerForUser(loginId):RecentTablesListManagers.getRecentTablesListManagerForUser(loginId);
            new FileclientRun(loginId) {
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    if(topicName != null) {
                        DbReplicaCommands.verifyStreamPath(mfs, replicaFullPath, false);
                    }

                    try {
                        new Path(replicaFullPath);
                        String replicaClusterName = mfs.getClusterNameUnchecked(replicaFullPath);
                        String replicaPath = mfs.getNameStr(replicaFullPath);
                        if(!mfs.isTable(new Path(tablePath))) {
                            throw new CLIProcessingException("Table not found. Path: " + tablePath);
                        }

                        TableReplicaDesc replDesc = replBuilder.build();
                        mfs.editTableReplica(new Path(tablePath), replicaClusterName, replicaPath, topicName, false, replDesc);
                        manager.moveToTop(tablePath);
                    } catch (IOException e) {
                        manager.deleteIfNotExist(tablePath, mfs);
                        throw new CLIProcessingException(e.getMessage());
                    }
                }
            };
        } catch (Exception e) {
            throw new CLIProcessingException(e.getMessage());
        }
    }

    protected void pauseOrResumeChangelogReplica(OutputHierarchy out, boolean isPaused) throws CLIProcessingException {
        String replicaFullPathParam = DbCommands.getTransformedPath(this.getParamTextValue("changelog", 0), this.getUserLoginId());
        this.pauseOrResumeReplicaInternal(out, true, replicaFullPathParam, isPaused);
    }

    protected void pauseOrResumeReplica(OutputHierarchy out, boolean isPaused) throws CLIProcessingException {
        String replicaFullPathParam = DbCommands.getTransformedPath(this.getParamTextValue("replica", 0), this.getUserLoginId());
        this.pauseOrResumeReplicaInternal(out, false, replicaFullPathParam, isPaused);
    }

    /**
     * For changelogs the parameter is split into stream and topic first; a bad value leaves its
     * parse error in out and sends nothing.
     */
    private void pauseOrResumeReplicaInternal(OutputHierarchy out, boolean changelogOp, String replicaFullPathParam, boolean isPaused) throws CLIProcessingException {
        String[] stnames = null;
        if(changelogOp) {
            stnames = new String[2];
            boolean ret = parseStreamTopicName(replicaFullPathParam, stnames, out);
            if(!ret) {
                return;
            }
        }

        String replicaFullPath = changelogOp?stnames[0]:replicaFullPathParam;
        String topicName = changelogOp?stnames[1]:null;
        String tablePath = DbCommands.getTransformedPath(this.getParamTextValue("path", 0), this.getUserLoginId());

        try {
            pauseOrResumeReplication(tablePath, replicaFullPath, topicName, isPaused, this.getUserLoginId());
        } catch (CLIProcessingException e) {
            out.addError(new OutputError(10003, e.getMessage()));
        }

    }

    private TableReplicaDesc getReplica(String tablePath, String replClusterName, String replTablePath) throws IOException, CLIProcessingException {
        return this.getReplica(tablePath, replClusterName, replTablePath, (String)null);
    }

    /**
     * Lists replicas without refresh and returns the first whose cluster and path match. A null
     * topic matches only replicas with no topic, and a non-null topic must be equal. Returns null
     * when nothing matches, and rethrows failures as new exceptions of the same two types, keeping
     * only the message.
     */
    private TableReplicaDesc getReplica(String tablePath, String replClusterName, String replTablePath, String topicName) throws IOException, CLIProcessingException {
        RecentTablesListManager manager = this.getRecentListManager(this.getUserLoginId());
        final ArrayList rlist = new ArrayList();

        try {
            new FileclientRun(this.getUserLoginId()) {
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();

                    try {
                        if(!mfs.isTable(new Path(tablePath))) {
                            throw new CLIProcessingException("Table not found. Path: " + tablePath);
                        }

                        TableReplicaListResponse resp = mfs.listTableReplicas(new Path(tablePath), false, false, false);
                        rlist.add(resp);
                        manager.moveToTop(tablePath);
                    } catch (IOException e) {
                        manager.deleteIfNotExist(tablePath, mfs);
                        throw new CLIProcessingException(e.getMessage());
                    }

                }
            };
            TableReplicaListResponse listResp = (TableReplicaListResponse)rlist.get(0);
            Iterator iterator = listResp.getReplicasList().iterator();

            while(iterator.hasNext()) {
                TableReplicaDesc rd = (TableReplicaDesc)iterator.next();
                boolean tablematch = replClusterName.equals(rd.getClusterName()) && replTablePath.equals(rd.getTablePath());
                boolean topicmatch = topicName == null && !rd.hasTopicName() || topicName != null && topicName.equals(rd.getTopicName());
                if(tablematch && topicmatch) {
                    return rd;
                }
            }

            return null;
        } catch (CLIProcessingException e) {
            throw new CLIProcessingException(e.getMessage());
        } catch (IOException e) {
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Lists the table's column families as the given user. The list filled inside the
     * FileclientRun is returned after construction.
     */
    public static List<ColumnFamilyAttr> getAllFamilies(String tablePath, String user) throws IOException, CLIProcessingException {
        String tablePathFinal = tablePath;
        final ArrayList cfListFinal = new ArrayList();
        new FileclientRun(user) {
            public void runAsProxyUser() throws CLIProcessingException, IOException {
                MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                List colList = mfs.listColumnFamily(new Path(tablePathFinal), false);
                cfListFinal.addAll(colList);
            }
        };
        return cfListFinal;
    }

    /**
     * Linear search by family name that returns 0 when the name is absent. Callers treat 0 as "not
     * found", so a family whose id is 0 would look missing.
     */
    private static int familyNameToId(List<ColumnFamilyAttr> cfAttrList, String familyName) {
        Iterator iterator = cfAttrList.iterator();

        ColumnFamilyAttr cf;
        do {
            if(!iterator.hasNext()) {
                return 0;
            }

            cf = (ColumnFamilyAttr)iterator.next();
        } while(!cf.getSchFamily().getName().equals(familyName));

        return cf.getSchFamily().getId();
    }

    /**
     * Linear search by id that returns null when no family matches; qualsToStrColsByColumnFamily
     * logs that case.
     */
    public static String familyIdToNameByColumnFamily(List<ColumnFamily> cfList, int familyId) {
        Iterator iterator = cfList.iterator();

        ColumnFamily cf;
        do {
            if(!iterator.hasNext()) {
                return null;
            }

            cf = (ColumnFamily)iterator.next();
        } while(cf.getId() != familyId);

        return cf.getName();
    }

    /**
     * Same search as familyIdToNameByColumnFamily, but over ColumnFamilyAttr entries.
     */
    public static String familyIdToName(List<ColumnFamilyAttr> cfAttrList, int familyId) {
        Iterator iterator = cfAttrList.iterator();

        ColumnFamilyAttr cf;
        do {
            if(!iterator.hasNext()) {
                return null;
            }

            cf = (ColumnFamilyAttr)iterator.next();
        } while(cf.getSchFamily().getId() != familyId);

        return cf.getSchFamily().getName();
    }

    /**
     * Returns the first text value of an option, or null when it is absent. CLI errors are wrapped
     * in IOException for callers that handle only I/O failures.
     */
    public String getCliParam(String key) throws IOException {
        String ret = null;

        try {
            if(this.isParamPresent(key)) {
                ret = this.getParamTextValue(key, 0);
            }

            return ret;
        } catch (CLIProcessingException e) {
            throw new IOException(e);
        }
    }

    /**
     * The handlers here use the tables list. setupReplication and pauseOrResumeReplication pick
     * the streams or tables list from the source path instead. Subclasses may override this
     * method.
     */
    protected RecentTablesListManager getRecentListManager(String user) {
        return RecentTablesListManagers.getRecentTablesListManagerForUser(user);
    }

    static {
        // Registers the "replica" group with the seven subcommands above plus the elasticsearch
        // replica commands. The group uses the usage-only command class, so invoking it without a
        // subcommand only shows usage.
        replicaCommands = (new CLICommand("replica", "replica [add|edit|list|remove|pause|resume|elasticsearch]", CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE, new CLICommand[]{addCommand, editCommand, listCommand, removeCommand, pauseCommand, resumeCommand, autoSetupCommand, ElasticsearchCommands.esReplicaCommands})).setShortUsage("table replica [add|edit|list|remove|pause|resume|elasticsearch]");
    }
}
