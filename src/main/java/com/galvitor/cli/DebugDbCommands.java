/*
 * Provides debugging CLI subcommands for tables and containers, each registered as a CLICommand
 * and reached through executeRealCommand. executeRealCommand resolves the cluster name, sets up
 * RPC, validates input and dispatches on the command name. Most commands parse a fid, ask the
 * container-lookup service for the server holding that container, then send one protobuf request,
 * or a paged series of them, over an Rpc binding, and turn the reply into OutputHierarchy nodes or
 * errors. The dump path picks a KVFormatType from the file's type and subtype, or from the hidden
 * ftype parameter, and then lists directory entries, spill key-map entries or key-value records,
 * decoding each value by that format. checkTablet chains several lookups (the tablet's parent, a
 * possible secondary-index descriptor, the schema fid and the table attributes) before asking for
 * a range check. The clusterName and fsRpcUtils fields are filled per invocation and must be set
 * before any helper runs.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.BinaryString;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.IpAddr;
import com.galvitor.baseutils.fsrpcutils.FSRpcUtils;
import com.galvitor.baseutils.fsrpcutils.GetMsgStatus;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.cli.table.TabletStats;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLICommand.ExecutionTypeEnum;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.CompressionHelper;
import com.galvitor.fs.MapRFileStatus;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerSwitchMasterRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerSwitchMasterResponse;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.FileCompressionType;
import com.galvitor.fs.proto.Common.GetInodeAttributesRequest;
import com.galvitor.fs.proto.Common.GetInodeAttributesResponse;
import com.galvitor.fs.proto.Common.InodeIteratorCookie;
import com.galvitor.fs.proto.Dbreplicator.DBReplicatorProg;
import com.galvitor.fs.proto.Dbreplicator.GetHostNamesRequest;
import com.galvitor.fs.proto.Dbreplicator.GetHostNamesResponse;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Dbserver.CidVNEntry;
import com.galvitor.fs.proto.Dbserver.DBInternalDefaults;
import com.galvitor.fs.proto.Dbserver.DBProg;
import com.galvitor.fs.proto.Dbserver.GetPartitionSplitsRequest;
import com.galvitor.fs.proto.Dbserver.GetPartitionSplitsResponse;
import com.galvitor.fs.proto.Dbserver.KeyMapCookie;
import com.galvitor.fs.proto.Dbserver.KeyMapEntry;
import com.galvitor.fs.proto.Dbserver.MergeDesc;
import com.galvitor.fs.proto.Dbserver.PartitionMapEntry;
import com.galvitor.fs.proto.Dbserver.PartitionMapEntry.BucketDesc;
import com.galvitor.fs.proto.Dbserver.Qualifier;
import com.galvitor.fs.proto.Dbserver.RawSpillScanRequest;
import com.galvitor.fs.proto.Dbserver.RawSpillScanResponse;
import com.galvitor.fs.proto.Dbserver.ReplBucketDesc;
import com.galvitor.fs.proto.Dbserver.ReplBucketDesc.ReplicaInfo;
import com.galvitor.fs.proto.Dbserver.SIndexInfo;
import com.galvitor.fs.proto.Dbserver.SIndexInfo.FieldInfo;
import com.galvitor.fs.proto.Dbserver.SchemaFamily;
import com.galvitor.fs.proto.Dbserver.SegmentMapEntry;
import com.galvitor.fs.proto.Dbserver.SpillKeyEntry;
import com.galvitor.fs.proto.Dbserver.SpillKeyEntry.FamilyValue;
import com.galvitor.fs.proto.Dbserver.SpillMapEntry;
import com.galvitor.fs.proto.Dbserver.SpillMapEntry.FamilyEntry;
import com.galvitor.fs.proto.Dbserver.SplitDesc;
import com.galvitor.fs.proto.Dbserver.TableAttr;
import com.galvitor.fs.proto.Dbserver.TableBasicStats;
import com.galvitor.fs.proto.Dbserver.TableReplicaDesc;
import com.galvitor.fs.proto.Dbserver.TableUpstreamDesc;
import com.galvitor.fs.proto.Dbserver.TabletDesc;
import com.galvitor.fs.proto.Dbserver.TabletMapEntry;
import com.galvitor.fs.proto.Dbserver.TabletStatRequest;
import com.galvitor.fs.proto.Dbserver.TabletStatResponse;
import com.galvitor.fs.proto.Dbserver.TestScanRequest;
import com.galvitor.fs.proto.Dbserver.TestScanResponse;
import com.galvitor.fs.proto.Dbserver.TimeRange;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Fileserver.ContainerGetInodesRequest;
import com.galvitor.fs.proto.Fileserver.ContainerGetInodesResponse;
import com.galvitor.fs.proto.Fileserver.DeleteAsyncEntry;
import com.galvitor.fs.proto.Fileserver.FSProg;
import com.galvitor.fs.proto.Fileserver.GetattrRequest;
import com.galvitor.fs.proto.Fileserver.GetattrResponse;
import com.galvitor.fs.proto.Fileserver.HashIndexInfo;
import com.galvitor.fs.proto.Fileserver.KvList;
import com.galvitor.fs.proto.Fileserver.KvMsg;
import com.galvitor.fs.proto.Fileserver.KvStoreKey;
import com.galvitor.fs.proto.Fileserver.KvStoreMultiOpDBRequest;
import com.galvitor.fs.proto.Fileserver.KvStoreMultiOpDBResponse;
import com.galvitor.fs.proto.Fileserver.LocalVcdidMsg;
import com.galvitor.fs.proto.Fileserver.MiniInodeMsg;
import com.galvitor.fs.proto.Fileserver.MiniSIndexInfo;
import com.galvitor.fs.proto.Fileserver.ScanFileClustersRequest;
import com.galvitor.fs.proto.Fileserver.ScanFileClustersResponse;
import com.galvitor.fs.proto.Fileserver.TabletRangeCheckRequest;
import com.galvitor.fs.proto.Fileserver.TabletRangeCheckResponse;
import com.galvitor.fs.proto.Msicommon.MSITabletStatsEntry;
import com.galvitor.fs.proto.Msicommon.S3BucketStats;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.security.MaprSecurityException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Each instance serves one CLI invocation: the framework builds it with the parsed input and the
 * matched CLICommand, then calls executeRealCommand. Server-side failures are reported as
 * OutputError entries rather than exceptions. The exception is the security exception type: every
 * method that calls Rpc.sendRequest or the container lookup rethrows it as CLIProcessingException
 * instead of recording it.
 */
public class DebugDbCommands extends CLIBaseClass implements CLIInterface {

	// Input parameter names
	private static final String DEBUGDB_FID_PARAM_NAME = "fid";
	/**
	 * Parameter names as typed on the command line. Each one is both the key in a command's
	 * parameter map below and the name passed to isParamPresent and the getParam*Value calls, so a
	 * rename must change both uses together.
	 */
	private static final String DEBUGDB_HOST_PARAM_NAME = "host";
	private static final String DEBUGDB_PORT_PARAM_NAME = "port";

	private static final String DEBUGDB_TABLE_PARAM_NAME = "path";
	private static final String DEBUGDB_CID_PARAM_NAME = "cid";
	private static final String DEBUGDB_FTYPE_PARAM_NAME = "ftype";
	/**
	 * Help text for the hidden ftype parameter of dump. getDumpFromFid also accepts dir and
	 * defermap, which this text does not list.
	 */
	private static final String DEBUGDB_FTYPE_PARAM_DESC = "table|tabletmap|tablet|segmap|spillmap|spill";

	private static final String DEBUGDB_FROMGFSCK_PARAM_NAME = "fromGfsck";
	private static final String DEBUGDB_GFSCKREPAIR_PARAM_NAME = "repair";
    private static final String DEBUGDB_SKIPRANGECHECK_PARAM_NAME = "skiprangecheck";
	private static final String DEBUGDB_STARTKEY_PARAM_NAME = "startkey";
	private static final String DEBUGDB_ENDKEY_PARAM_NAME = "endkey";
	private static final String DEBUGDB_MAXKEYS_PARAM_NAME = "maxkeys";
	private static final String DEBUGDB_INDEXOFFSET_PARAM_NAME = "idxoffset";
	private static final String DEBUGDB_INDEXSIZE_PARAM_NAME = "idxsize";
	private static final String DEBUGDB_DUMPFULLKEYS_PARAM_NAME = "dumpfullkeys";
	private static final String DEBUGDB_KEYIDXVERSION_PARAM_NAME = "keyidxversion";
	private static final String DEBUGDB_DIRFID_PARAM_NAME = "dirfid";
	private static final String DEBUGDB_TABLEFID_PARAM_NAME = "tablefid";
	private static final String DEBUGDB_TABLENM_PARAM_NAME = "tablename";
	private static final String DEBUGDB_NTABLETS_PARAM_NAME = "ntablets";
	private static final String DEBUGDB_IPLIST_PARAM_NAME = "iplist";
	private static final String DEBUGDB_IP_PARAM_NAME = "ip";
	private static final String DEBUGDB_TRACEFILE_PARAM_NAME = "tracefile";
	private static final String DEBUGDB_FROMFS_PARAM_NAME = "fromfileserverid";
	private static final String DEBUGDB_TOFS_PARAM_NAME = "tofileserverid";
	private static final String DEBUGDB_CTYPE_PARAM_NAME = "type";
	private static final String DEBUGDB_CTYPE_PARAM_DESC = "default|postsplit";
	private static final String DEBUGDB_DUMPFILE_PARAM_NAME = "dumpfile";
	private static final String DEBUGDB_KVFID_PARAM_NAME = "kvfid";
	private static final String DEBUGDB_KEYTYPE_PARAM_NAME = "keytype";
	private static final String DEBUGDB_DELKEYS_PARAM_NAME = "delkeys";
	private static final String DEBUGDB_DELFIDS_PARAM_NAME = "delfids";
	/**
	 * Parameter of cdscan only; bmap does not register it. When true, cdscanrpc asks for bindings
	 * to every server listed for the container instead of only its master.
	 */
	private static final String DEBUGDB_USE_ALL_CDSCAN = "allreplica";
	/**
	 * When true, inodescan lists through GetInodeAttributes in fileInodeScan instead of the paged
	 * ContainerGetInodes listing in allInodeScan.
	 */
	private static final String DEBUGDB_ONLY_FILE_INODES = "onlyfileinodes";
    /**
     * When true, each listed inode also gets the optional attribute children added by one of the
     * addInodeInfo overloads.
     */
    private static final String DEBUGDB_VERBOSE = "verbose";

	/**
	 * Separator for the delkeys and delfids lists of multiOp, so "5,7" yields two entries. It is
	 * handed to String.split, which reads it as a regular expression; a comma has no special
	 * meaning there.
	 */
	public static final String MULTI_ARG_SEP = ",";
	public static final String COLUMN_SEP = ":";
	
	private static final String TABLE_TYPE_DEF_BIN = "binary";
	private static final String TABLE_TYPE_JSON = "json";

	private static final Logger LOG = Logger.getLogger(DumpCommands.class);

	private static Pattern printableStringName = Pattern
			.compile("\\p{Print}+");

	/**
	 * Decoding mode for one dump. getDumpFromFid picks it from the file type or from the ftype
	 * parameter, and formatKV switches on it twice: once for the key shape and once for the value
	 * message. DIR and SPILL never reach formatKV, because they are routed to dumpDir and
	 * dumpRegKeyMap. INVALID is the starting value and marks an ftype string that matched nothing.
	 */
	public enum KVFormatType {
		TABLE, INDEX_TABLE, TABLET_MAP, SCHEMA_INFO, TABLE_STATS, TABLET, SEGMENT_MAP, SPILL_MAP, SPILL, DEFER_MAP, GENERIC_KV, DIR, INVALID
	}

	/**
	 * Usage strings, each used as the long help (prefixed with "usage : ") and as the short usage
	 * of the command defined below with the same name.
	 */
	static String statUsage = "stat -fid fidx";

	static String cdscanUsage = "cdscan -fid fid -allreplica <true/false>";

	static String bmapUsage = "bmap -fid fid";

	static String dumpUsage = "dump -fid fid";

	static String dumpTableUsage = "dump -path tablePath";

	static String switchMasterUsage = "switchMaster -cid cid";

	static String checkTabletUsage = "checkTablet -fid fid -startkey key1 -endkey key2 -tracefile file";

	static String statTabletUsage = "statTablet -fid fid";

	static String partitionSplitsUsage = "partitionSplits -fid fid";

	static String rawScanUsage = "rawScan -fid tabletfid -startkey key1 -maxkeys maxkeys -dumpfile file";

	static String multiOpUsage = "multiOp -kvfid kvfid -keytype <int|string|long> -delkeys <keyList> -delfids <fidList>";

	static String getHostNamesUsage = "getHostNames -host gatewayIP -port gatewayPort";
	static String inodescanUsage = "inodescan -cid cid -onlyfileinodes <true/false> -verbose <true/false>";
	
	/**
	 * Gateway port used by getHostNames, both as the port parameter's default value and by
	 * getBindingForGateway when it is given 0.
	 */
	private static final int DefaultGatewayPort = 7660;

	/**
	 * Optional cluster parameter merged into most commands. bmap, cdscan and inodescan do not
	 * include it, so they take no cluster argument, and executeRealCommand falls back to the
	 * current cluster name for them.
	 */
	public static Map<String, BaseInputParameter> baseParams = new ImmutableMap.Builder<String, BaseInputParameter>()
			.put("cluster",
					new TextInputParameter("cluster", "cluster_name", false,
							null)).build();

	/**
	 * dump requires a fid. ftype is hidden and, when given, replaces the getattr-based type
	 * detection. startkey, endkey and maxkeys bound the key-value scan. idxoffset, idxsize,
	 * dumpfullkeys and keyidxversion are read only for spill files.
	 */
	static final CLICommand dump = new CLICommand(
			"dump",
			"usage : " + dumpUsage,
			DebugDbCommands.class,
			ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
					.putAll(baseParams)
					.put(DEBUGDB_FID_PARAM_NAME,
							new TextInputParameter(DEBUGDB_FID_PARAM_NAME,
									"fid", true, null))
					.put(DEBUGDB_FTYPE_PARAM_NAME,
							new TextInputParameter(DEBUGDB_FTYPE_PARAM_NAME,
									DEBUGDB_FTYPE_PARAM_DESC, false, null)
									.setInvisible(true))
					.put(DEBUGDB_STARTKEY_PARAM_NAME,
							new TextInputParameter(DEBUGDB_STARTKEY_PARAM_NAME,
									"startkey", false, null))
					.put(DEBUGDB_ENDKEY_PARAM_NAME,
							new TextInputParameter(DEBUGDB_ENDKEY_PARAM_NAME,
									"endkey", false, null))
					.put(DEBUGDB_MAXKEYS_PARAM_NAME, new IntegerInputParameter(
							DEBUGDB_MAXKEYS_PARAM_NAME, "maxkeys", false, null))
					.put(DEBUGDB_INDEXOFFSET_PARAM_NAME,
							new IntegerInputParameter(
									DEBUGDB_INDEXOFFSET_PARAM_NAME,
									"idxoffset", false, null))
					.put(DEBUGDB_INDEXSIZE_PARAM_NAME, new IntegerInputParameter(
									DEBUGDB_INDEXSIZE_PARAM_NAME,
									"idxsize", false, null))
					.put(DEBUGDB_DUMPFULLKEYS_PARAM_NAME,
							new BooleanInputParameter(
									DEBUGDB_DUMPFULLKEYS_PARAM_NAME,
									"dumpfullkeys", false, null))
					.put(DEBUGDB_KEYIDXVERSION_PARAM_NAME,
							new IntegerInputParameter(
									DEBUGDB_KEYIDXVERSION_PARAM_NAME,
									"keyidxversion", false, null)).build(),
			null).setShortUsage(dumpUsage);

	/**
	 * Dumps every tablet of a table path by running the single-fid dump logic on each tablet fid.
	 * Its usage text is hidden.
	 */
	static final CLICommand dumpTable = new CLICommand("dumpTable", "usage : "
			+ dumpTableUsage, DebugDbCommands.class,
			ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
					.putAll(baseParams)
					.put(DEBUGDB_TABLE_PARAM_NAME,
							new TextInputParameter(DEBUGDB_TABLE_PARAM_NAME,
									"path", true, null)).build(), null)
			.setShortUsage(dumpTableUsage).setUsageInVisible(true);

	/**
	 * rawScan requires a tablet fid, a start key and a dump file; maxkeys defaults to 1. The
	 * request names the dump file, and on success the command adds no nodes of its own.
	 */
	static final CLICommand rawScan = new CLICommand("rawScan", "usage : "
			+ rawScanUsage, DebugDbCommands.class,
			ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
					.putAll(baseParams)
					.put(DEBUGDB_FID_PARAM_NAME,
							new TextInputParameter(DEBUGDB_FID_PARAM_NAME,
									"fid", true, null))
					.put(DEBUGDB_STARTKEY_PARAM_NAME,
							new TextInputParameter(DEBUGDB_STARTKEY_PARAM_NAME,
									"startkey", true, null))
					.put(DEBUGDB_MAXKEYS_PARAM_NAME, new IntegerInputParameter(
							DEBUGDB_MAXKEYS_PARAM_NAME, "maxkeys", false, Integer
									.valueOf(1)))
					.put(DEBUGDB_DUMPFILE_PARAM_NAME,
							new TextInputParameter(DEBUGDB_DUMPFILE_PARAM_NAME,
									"dumpfile", true, null)).build(), null)
			.setShortUsage(rawScanUsage);

	/**
	 * bmap shares the cdscan code but prints only runs of consecutive block addresses. It
	 * registers just the fid parameter, so the allreplica flag is never present and the scan
	 * always uses the master copy.
	 */
	static final CLICommand bmap = new CLICommand("bmap", "usage : "
			+ bmapUsage, DebugDbCommands.class,
			ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>().put(
					DEBUGDB_FID_PARAM_NAME,
					new TextInputParameter(DEBUGDB_FID_PARAM_NAME, "fid", true,
							null)).build(), null).setShortUsage(bmapUsage);

	/**
	 * cdscan prints every file cluster with its blocks and block replica details. allreplica is
	 * optional and visible; when it is absent the scan uses only the master.
	 */
	static final CLICommand cdscan = new CLICommand("cdscan", "usage : "
			+ cdscanUsage, DebugDbCommands.class,
			ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
					.put(DEBUGDB_FID_PARAM_NAME,
							new TextInputParameter(DEBUGDB_FID_PARAM_NAME,
									"fid", true, null))
					.put(DEBUGDB_USE_ALL_CDSCAN,
							new BooleanInputParameter(DEBUGDB_USE_ALL_CDSCAN,
									DEBUGDB_USE_ALL_CDSCAN, false, null)
									.setInvisible(false)).build(), null)
			.setShortUsage(cdscanUsage);

	/**
	 * stat queries every server of the fid's container and prints one attribute node per server.
	 * Its usage text is hidden.
	 */
	static final CLICommand stat = new CLICommand("stat", "usage : "
			+ statUsage, DebugDbCommands.class,
			ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
					.putAll(baseParams)
					.put(DEBUGDB_FID_PARAM_NAME,
							new TextInputParameter(DEBUGDB_FID_PARAM_NAME,
									"fid", true, null)).build(), null)
			.setShortUsage(statUsage).setUsageInVisible(true);

	/**
	 * getHostNames needs a gateway host or IP. Its port defaults to DefaultGatewayPort.
	 */
	static final CLICommand getHostNames = new CLICommand("getHostNames",
			"usage : " + getHostNamesUsage, DebugDbCommands.class,
			ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
					.putAll(baseParams)
					.put(DEBUGDB_HOST_PARAM_NAME,
							new TextInputParameter(DEBUGDB_HOST_PARAM_NAME,
									"gatewayHost/ip", true, null))
					.put(DEBUGDB_PORT_PARAM_NAME,
							new IntegerInputParameter(DEBUGDB_PORT_PARAM_NAME,
									"gatewayPort", false, Integer
											.valueOf(DefaultGatewayPort)))
					.build(), null).setShortUsage(getHostNamesUsage)
			.setUsageInVisible(true);

	/**
	 * Every parameter is optional at parse time. multiOp itself rejects a call with neither
	 * delkeys nor delfids, and rejects delkeys without a kvfid. keytype defaults to the text int.
	 */
	static final CLICommand multiOp = new CLICommand(
			"multiOp",
			"usage : " + multiOpUsage,
			DebugDbCommands.class,
			ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
					.putAll(baseParams)
					.put(DEBUGDB_KVFID_PARAM_NAME,
							new TextInputParameter(DEBUGDB_KVFID_PARAM_NAME,
									"kvfid", false, null))
					.put(DEBUGDB_DELKEYS_PARAM_NAME,
							new TextInputParameter(DEBUGDB_DELKEYS_PARAM_NAME,
									"keyList", false, null))
					.put(DEBUGDB_KEYTYPE_PARAM_NAME,
							new TextInputParameter(DEBUGDB_KEYTYPE_PARAM_NAME,
									"int|string|long", false, "int"))
					.put(DEBUGDB_DELFIDS_PARAM_NAME,
							new TextInputParameter(DEBUGDB_DELFIDS_PARAM_NAME,
									"fidList", false, null)).build(), null)
			.setShortUsage(multiOpUsage);

	/**
	 * switchMaster takes an integer container id rather than a fid. Its usage text is hidden.
	 */
	static final CLICommand switchMaster = new CLICommand("switchMaster",
			"usage : " + switchMasterUsage, DebugDbCommands.class,
			ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
					.putAll(baseParams)
					.put(DEBUGDB_CID_PARAM_NAME,
							new IntegerInputParameter(DEBUGDB_CID_PARAM_NAME,
									"cid", true, null)).build(), null)
			.setShortUsage(switchMasterUsage).setUsageInVisible(true);

	/**
	 * fromGfsck and repair are hidden flags, and repair also forces fromGfsck. tracefile is
	 * required and is passed unchanged to the server in the range-check request.
	 */
	static final CLICommand checkTablet = new CLICommand(
			"checkTablet",
			"usage : " + checkTabletUsage,
			DebugDbCommands.class,
			ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
					.putAll(baseParams)
					.put(DEBUGDB_FID_PARAM_NAME,
							new TextInputParameter(DEBUGDB_FID_PARAM_NAME,
									"fid", true, null))
					.put(DEBUGDB_STARTKEY_PARAM_NAME,
							new TextInputParameter(DEBUGDB_STARTKEY_PARAM_NAME,
									"startkey", false, null))
					.put(DEBUGDB_ENDKEY_PARAM_NAME,
							new TextInputParameter(DEBUGDB_ENDKEY_PARAM_NAME,
									"endkey", false, null))
					.put(DEBUGDB_FROMGFSCK_PARAM_NAME,
							new BooleanInputParameter(
									DEBUGDB_FROMGFSCK_PARAM_NAME, "fromGfsck",
									false, null).setInvisible(true))
					.put(DEBUGDB_GFSCKREPAIR_PARAM_NAME,
							new BooleanInputParameter(
									DEBUGDB_GFSCKREPAIR_PARAM_NAME, "repair",
									false, null).setInvisible(true))
                    .put(DEBUGDB_SKIPRANGECHECK_PARAM_NAME,
                            new BooleanInputParameter(
                                    DEBUGDB_SKIPRANGECHECK_PARAM_NAME,
                                    "skiprangecheck", false, null))
					.put(DEBUGDB_TRACEFILE_PARAM_NAME,
							new TextInputParameter(DEBUGDB_TRACEFILE_PARAM_NAME,
									"tracefile", true, null)).build(), null)
			.setShortUsage(checkTabletUsage);

	/**
	 * statTablet takes a tablet fid and prints the tablet's space-usage counters.
	 */
	static final CLICommand statTablet = new CLICommand("statTablet",
			"usage : " + statTabletUsage, DebugDbCommands.class,
			ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
					.putAll(baseParams)
					.put(DEBUGDB_FID_PARAM_NAME,
							new TextInputParameter(DEBUGDB_FID_PARAM_NAME,
									"fid", true, null)).build(), null)
			.setShortUsage(statTabletUsage);

	/**
	 * partitionSplits takes a tablet fid and prints each split start key as its own node.
	 */
	static final CLICommand partitionSplits = new CLICommand(
			"partitionSplits",
			"usage : " + partitionSplitsUsage,
			DebugDbCommands.class,
			ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
					.putAll(baseParams)
					.put(DEBUGDB_FID_PARAM_NAME,
							new TextInputParameter(DEBUGDB_FID_PARAM_NAME,
									"fid", true, null)).build(), null)
			.setShortUsage(partitionSplitsUsage);

	/**
	 * inodescan takes an integer container id instead of a fid and, like cdscan, has no cluster
	 * parameter. Both flags are optional and default to false in inodeScan.
	 */
	static final CLICommand inodescan = new CLICommand("inodescan",
			"usage : " + DebugDbCommands.inodescanUsage, DebugDbCommands.class,
			ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
					.put(DEBUGDB_CID_PARAM_NAME,
							new IntegerInputParameter(DEBUGDB_CID_PARAM_NAME,
									"containerId", true, null))
					.put(DEBUGDB_ONLY_FILE_INODES,
							new BooleanInputParameter(DEBUGDB_ONLY_FILE_INODES,
									"<true|false>", false, null))
					.put(DEBUGDB_VERBOSE,
							new BooleanInputParameter(
									DEBUGDB_VERBOSE,
									"<true|false>", false, null))
					.build(),
			null).setShortUsage(inodescanUsage);

	/**
	 * Only hands the parsed input and the matched command to the base class; all per-call state is
	 * set later in executeRealCommand and init.
	 */
	public DebugDbCommands(ProcessedInput input, CLICommand cliCommand)
			throws CLIProcessingException {
		super(input, cliCommand);
	}

	/**
	 * Set at the start of executeRealCommand and read by init, by the binding helpers and by every
	 * scanKV or scanDir call, so it must be assigned before any of them runs.
	 */
	String clusterName = null;
	/**
	 * Created in init and used only by the two inode scans, through SendRequestToCid.
	 */
	private FSRpcUtils fsRpcUtils;

	/**
	 * Creates the FSRpcUtils helper with the resolved cluster name and the caller's credentials,
	 * then starts the Rpc layer. Any failure in either step, thrown or reported, ends up as one
	 * CLIProcessingException.
	 */
	void init() throws CLIProcessingException{
	    try {
			fsRpcUtils = new FSRpcUtils(clusterName, getUserCredentials(), 1, ServerKeyType.ServerKey, 0);
			// Rpc.initialize reports failure as a negative return value. That case is turned into
			// an IOException so the catch below logs and wraps it the same way as a thrown error.
			int port = Rpc.initialize(0, 0, null);
			if (port < 0) {
				throw new IOException("Failed to initalize RPC");
			}
	    } catch (Exception e) {
			LOG.error("Exception in Rpc.initialize " + e);
			throw new CLIProcessingException("Exception in Rpc.initialize ", e);
	    }
    }

	@Override
	public CommandOutput executeRealCommand() throws CLIProcessingException {
		
		// The cluster comes from the parameter when it is present, otherwise from
		// CLDBRpcCommonUtils' current cluster. It must be set before init, which hands it to
		// FSRpcUtils.
		if (isParamPresent("cluster")) {
			clusterName = getParamTextValue("cluster", 0);
		} else {
			clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
		}
		// init runs before validateInput, so RPC setup happens even for input that then fails
		// validation.
		init();
		
		// On failed validation the inherited output field is returned without running any command.
		if (!super.validateInput()) {
			return output;
		}

		try {
			// Names are compared case-insensitively, so "switchmaster" matches the switchMaster
			// command. Any exception a command throws is wrapped in one CLIProcessingException,
			// including a NumberFormatException from integer key parsing and a
			// CLIProcessingException the command raised itself.
			if (cliCommand.getCommandName().equalsIgnoreCase("dump")) {
				return dump();
			} else if (cliCommand.getCommandName().equalsIgnoreCase("dumpTable")) {
				return dumpTable();
			} else if (cliCommand.getCommandName().equalsIgnoreCase("getHostNames")) {
				return getHostNames();
			} else if (cliCommand.getCommandName().equalsIgnoreCase("stat")) {
				return stat();
			} else if (cliCommand.getCommandName().equalsIgnoreCase("cdscan")) {
				return cdscan();
			} else if (cliCommand.getCommandName().equalsIgnoreCase("bmap")) {
				return bmap();
			} else if (cliCommand.getCommandName().equalsIgnoreCase("switchmaster")) {
				return switchMaster();
			} else if (cliCommand.getCommandName().equalsIgnoreCase("checkTablet")) {
				return checkTablet();
			} else if (cliCommand.getCommandName().equalsIgnoreCase("statTablet")) {
				return statTablet();
			} else if (cliCommand.getCommandName().equalsIgnoreCase("partitionSplits")) {
				return partitionSplits();
			} else if (cliCommand.getCommandName().equalsIgnoreCase("rawScan")) {
				return rawScan();
			} else if (cliCommand.getCommandName().equalsIgnoreCase("multiOp")) {
				return multiOp();
			} else if (cliCommand.getCommandName().equalsIgnoreCase("inodescan")) {
				return inodeScan();
			} else {
				// A name that matches none of the branches gets a plain text reply instead of
				// structured output.
				return	new TextCommandOutput("DebugDb unknown sub-command".getBytes());
				
			}
		} catch (Exception e) {
			throw new CLIProcessingException("Send request Exception", e);
		}
	}

	/**
	 * Formats a fid as cid.cinum.uniq, for example 2049.32.65538. A cid of -1 is printed as the
	 * placeholder <parentCID>, so cid -1, cinum 5 and uniq 7 read "<parentCID>.5.7". The same
	 * string is used to build the fid-addressed paths passed to scanDir and scanKV.
	 */
	private String printableFid(Common.FidMsg f) {
		String cidStr;
		if (f.getCid() == -1) {
			cidStr = "<parentCID>.";
		} else {
			cidStr = f.getCid() + ".";
		}
		return cidStr
				+ f.getCinum() + "." + f.getUniq();
	}

	/**
	 * Chooses the subtype label for stat. Only the listed subtypes under FTKvstore and the listed
	 * ones under FTRegular get a fixed string. Any other type and subtype pair falls back to the
	 * subtype's own toString.
	 */
	private String printableSubType(Common.FileType type,
			Common.FileSubType subtype) {
		String stype = subtype.toString();
		if (type == Common.FileType.FTKvstore) {
			if (subtype == Common.FileSubType.FSTKvTable) {
				stype = "FSTKvTable";
			} else if (subtype == Common.FileSubType.FSTKvTabletMap) {
				stype = "FSTKvTabletMap";
			} else if (subtype == Common.FileSubType.FSTKvSchema) {
				stype = "FSTKvSchema";
			} else if (subtype == Common.FileSubType.FSTKvTablet) {
				stype = "FSTKvTablet";
			} else if (subtype == Common.FileSubType.FSTKvSegMap) {
				stype = "FSTKvSegMap";
			} else if (subtype == Common.FileSubType.FSTKvSpillMap) {
				stype = "FSTKvSpillMap";
			} else if (subtype == Common.FileSubType.FSTKvTableStats) {
				stype = "FSTKvTableStats";
			} else if (subtype == Common.FileSubType.FSTKvIndexTable) {
				stype = "FSTKvIndexTable";
			}
		} else if (type == Common.FileType.FTRegular) {
			if (subtype == Common.FileSubType.FSTRegBucket) {
				stype = "FSTRegBucket";
			} else if (subtype == Common.FileSubType.FSTRegSortedBucket) {
				stype = "FSTRegSortedBucket";
			} else if (subtype == Common.FileSubType.FSTRegCF) {
				stype = "FSTRegCF";
			} else if (subtype == Common.FileSubType.FSTRegSpill) {
				stype = "FSTRegSpill";
			}
		}
		return stype;
	}

	/**
	 * Renders raw bytes as text through BinaryString.toStringBinary. Keys typed by the user go the
	 * other way, through toBytesBinary in binaryKeyToByteString.
	 */
	private String printableKey(byte[] bytes) {
		return BinaryString.toStringBinary(bytes);
	}

	/**
	 * Same rendering as printableKey, for a ByteString value. It is used where a record does not
	 * match any known layout and is shown as raw.
	 */
	private String bytesToString(ByteString bs) {
		return BinaryString.toStringBinary(bs.toByteArray());
	}

	/**
	 * Parses user-typed key text with BinaryString.toBytesBinary and wraps the bytes with
	 * ByteString.copyFrom, which copies them, so later changes to the array do not touch the key.
	 */
	private ByteString binaryKeyToByteString(String raws) {
		byte[] bArr = BinaryString.toBytesBinary(raws);
		return ByteString.copyFrom(bArr);
	}

	/**
	 * Single entry point for turning startkey, endkey or delkeys text into a variable-length key.
	 * Every command that accepts key text calls it: dump, rawScan, checkTablet and multiOp.
	 */
	private ByteString prepareVarKey(String raws) {
		return binaryKeyToByteString(raws);
	}

	/**
	 * Builds one directory-listing row. The name is the text after the last '/' of the path, so
	 * "/t/a/b" gives "b", and a path with no '/' is kept whole because lastIndexOf returns -1.
	 * isDir is written in the output version returned by getVersion.
	 */
	private OutputHierarchy.OutputNode formatDirEntry(MapRFileStatus d) {		
		int version = getVersion();
		String childFid = d.getCid() + "." + d.getCinum() + "." + d.getUniq();
		String s = d.getPath().toString();
		int l = s.lastIndexOf('/');
		OutputHierarchy.OutputNode dout = new OutputHierarchy.OutputNode();
		dout.addChild(new OutputHierarchy.OutputNode("name",
				s.substring(l + 1)));
		dout.addChild(new OutputHierarchy.OutputNode("fid", childFid));
		dout.addChild(new OutputHierarchy.OutputNode("isDir",d.isDir(),version));	
		return dout;
	}

	/**
	 * Turns one key-map entry from a spill's key index into a node. An entry with a child block
	 * offset or size points to another index block and shows only those. An entry with neither is
	 * a leaf, and its value is decoded as a SpillKeyEntry. The lengths come first and the key and
	 * raw value are always appended last.
	 */
	private OutputHierarchy.OutputNode formatKeyMapEntry(KeyMapEntry ent) {
		OutputHierarchy.OutputNode dout = new OutputHierarchy.OutputNode();
		ByteString bs = null;
		dout.addChild(new OutputHierarchy.OutputNode("shared", ent
				.getSharedLen()));
		dout.addChild(new OutputHierarchy.OutputNode("nonshared", ent
				.getNonsharedLen()));
		dout.addChild(new OutputHierarchy.OutputNode("value", ent
				.getValueLen()));
		if (ent.hasBlkOff()) {
			dout.addChild(new OutputHierarchy.OutputNode(
					"childblockoffset", ent.getBlkOff()));
		}
		if (ent.hasBlkSize()) {
			dout.addChild(new OutputHierarchy.OutputNode(
					"childblocksize", ent.getBlkSize()));
		}
		// For a leaf entry the SpillKeyEntry comes from the kvalue field when the server filled
		// it, otherwise from parsing the raw value bytes.
		if (!ent.hasBlkOff() && !ent.hasBlkSize()) {
				try {
					SpillKeyEntry spillVal;
					if (ent.hasKvalue()) {
						spillVal = ent.getKvalue();
					} else {
						spillVal = SpillKeyEntry.parseFrom(ent.getValue());
					}
					// The inline value is shown both as text and by its byte size, for example a
					// 12-byte inline value adds inlineValueSz 12.
					if (spillVal.hasInlineValue()) {
						dout.addChild(new OutputHierarchy.OutputNode(
								"inlineValue",
								printableKey(spillVal
										.getInlineValue().toByteArray())));
						dout.addChild(new OutputHierarchy.OutputNode(
								"inlineValueSz", spillVal
										.getInlineValue().size()));
					}
					// Each family value becomes a familyData node, but only when at least one of
					// its four optional fields is set; a FamilyValue with none of them set adds
					// nothing.
					int cnt = spillVal.getValuesCount();
					for (int Idx = 0; Idx < cnt; Idx++) {
						OutputHierarchy.OutputNode valueout = new OutputHierarchy.OutputNode(
								"familyData");
						boolean addFamily = false;
						FamilyValue fv = spillVal.getValues(Idx);
						if (fv.hasId()) {
							valueout.addChild(new OutputHierarchy.OutputNode(
									"id", fv.getId()));
							addFamily = true;
						}
						if (fv.hasOffset()) {
							valueout.addChild(new OutputHierarchy.OutputNode(
									"offset", fv.getOffset()));
							addFamily = true;
						}
						if (fv.hasLength()) {
							valueout.addChild(new OutputHierarchy.OutputNode(
									"length", fv.getLength()));
							addFamily = true;
						}
						if (fv.hasInlined()) {
							valueout.addChild(new OutputHierarchy.OutputNode(
									"inlined", fv.getInlined()));
							addFamily = true;
						}
						if (addFamily) {
							dout.addChild(valueout);
						}
					}
				} catch (Throwable e) {
					dout.addChild(new OutputHierarchy.OutputNode("error",
							"PARSE ERROR"));
				}
		}
		dout.addChild(new OutputHierarchy.OutputNode("key", printableKey(ent.getKey().toByteArray())));
		dout.addChild(new OutputHierarchy.OutputNode("value", printableKey(ent.getValue().toByteArray())));
		return dout;
	}

	/**
	 * Writes a spill-map entry's space usage: the logical-block, physical-block and row counters
	 * always, and the rows-with-delete, remote-block, spill and segment counters only when
	 * present.
	 */
	private void dumpSpaceUsage(SpillMapEntry s,
			OutputHierarchy.OutputNode vout) {
		vout.addChild(new OutputHierarchy.OutputNode("numLogicalBlocks",
				s.getUsage().getNumLogicalBlocks()));
		vout.addChild(new OutputHierarchy.OutputNode("numPhysicalBlocks",
				s.getUsage().getNumPhysicalBlocks()));
		vout.addChild(new OutputHierarchy.OutputNode("numRows",
				s.getUsage().getNumRows()));
		if (s.getUsage().hasNumRowsWithDelete()) {
			vout.addChild(new OutputHierarchy.OutputNode(
					"numRowsWithDelete", s.getUsage()
							.getNumRowsWithDelete()));
		}
		if (s.getUsage().hasNumRemoteBlocks()) {
			vout.addChild(new OutputHierarchy.OutputNode(
					"numRemoteBlocks", s.getUsage()
							.getNumRemoteBlocks()));
		}
		if (s.getUsage().hasNumSpills()) {
			vout.addChild(new OutputHierarchy.OutputNode("numSpills", s
					.getUsage().getNumSpills()));
		}
		if (s.getUsage().hasNumSegments()) {
			vout.addChild(new OutputHierarchy.OutputNode(
					"numSegments", s.getUsage().getNumSegments()));
		}
	}

	/**
	 * Adds all families under one families node as a flat list, so each family's id is followed by
	 * its optional offset, length and time-range children. A reader tells families apart only by
	 * where each id child starts.
	 */
	private void dumpFamilyEntries(SpillMapEntry s,
			OutputHierarchy.OutputNode vout) {
		OutputHierarchy.OutputNode families = new OutputHierarchy.OutputNode(
				"families");
		vout.addChild(families);
		for (FamilyEntry fe : s.getFamiliesList()) {
			families
					.addChild(new OutputHierarchy.OutputNode("id", fe
							.getId()));
			if (fe.hasOffset()) {
				families.addChild(new OutputHierarchy.OutputNode("offset",
						fe.getOffset()));
			}
			if (fe.hasLength()) {
				families.addChild(new OutputHierarchy.OutputNode("length",
						fe.getLength()));
			}
			// A time range adds its minimum and maximum timestamps separately, each only when set,
			// so a range with only a maximum shows maxTimeStamp alone.
			if (fe.hasTimeRange()) {
				TimeRange tr = fe.getTimeRange();
				if (tr.hasMinTS()) {
					families.addChild(new OutputHierarchy.OutputNode(
							"minTimeStamp", tr.getMinTS()));
				}
				if (tr.hasMaxTS()) {
					families.addChild(new OutputHierarchy.OutputNode(
							"maxTimeStamp", tr.getMaxTS()));
				}
			}
		}
	}

	/**
	 * Writes the fields of one spill-map record: fid, bloom and index layout fields always, then
	 * each optional field only when set, then the space usage and the family list.
	 */
	private void dumpSpillMapEntry(SpillMapEntry s,
			OutputHierarchy.OutputNode vout) {
		vout.addChild(new OutputHierarchy.OutputNode("fid", printableFid(s
				.getFid())));

		vout.addChild(new OutputHierarchy.OutputNode("bloomBitsPerKey", s
				.getBloomBitsPerKey()));
		vout.addChild(new OutputHierarchy.OutputNode("ldbIdxLength", s
				.getLdbIdxLength()));
		vout.addChild(new OutputHierarchy.OutputNode("keyIdxOffset", s
				.getKeyIdxOffset()));
		vout.addChild(new OutputHierarchy.OutputNode("keyIdxLength", s
				.getKeyIdxLength()));
		if (s.hasMinVN()) {
			vout.addChild(new OutputHierarchy.OutputNode("minVN", s
					.getMinVN()));
		}
		if (s.hasSmeSize()) {
			vout.addChild(new OutputHierarchy.OutputNode("smeSize", s
					.getSmeSize()));
		}
		if (s.hasBloomOffset()) {
			vout.addChild(new OutputHierarchy.OutputNode("bloomOffset", s
					.getBloomOffset()));
		}
		if (s.hasBloomLength()) {
			vout.addChild(new OutputHierarchy.OutputNode("bloomLength", s
					.getBloomLength()));
		}
		if (s.hasBackingBucketFid()) {
			vout.addChild(new OutputHierarchy.OutputNode(
					"backingBucketFid", printableFid(s.getBackingBucketFid())));
		}
		if (s.hasMaxMarlinSeq()) {
			vout.addChild(new OutputHierarchy.OutputNode("maxMarlinSeq", s
					.getMaxMarlinSeq()));
		}
		if (s.hasHasRowMetaInfo()) {
			vout.addChild(new OutputHierarchy.OutputNode("hasRowMetaInfo", s
					.getHasRowMetaInfo()));
		}
		if (s.hasBaseTime()) {
			vout.addChild(new OutputHierarchy.OutputNode("baseTime", s
					.getBaseTime()));
		}
		if (s.hasIsSpillEmpty()) {
			vout.addChild(new OutputHierarchy.OutputNode("isSpillEmpty", s
					.getIsSpillEmpty()));
		}
		dumpSpaceUsage(s, vout);
		dumpFamilyEntries(s, vout);
	}

	/**
	 * Builds the output for one key-value record in two passes. The first switch renders the key
	 * by type; the second decodes the value into vout, which is attached under value at the end.
	 * Each value case catches Throwable and writes UNKNOWN, so a record that fails to parse does
	 * not stop dumpKeyValues from listing the rest.
	 */
	private OutputHierarchy.OutputNode formatKV(KVFormatType type, KvMsg kv) {
		OutputHierarchy.OutputNode dout = new OutputHierarchy.OutputNode();
		ByteString bs = null;
		String ks = null;
		switch (type) {
		case TABLE:
		case INDEX_TABLE:
		case SCHEMA_INFO:
		case TABLE_STATS:
		case TABLET:
		case SEGMENT_MAP:
		case TABLET_MAP:
		case DEFER_MAP:
		case SPILL:
		case GENERIC_KV:
			// These types use variable-length keys. ks holds the key decoded as UTF-8 so the value
			// switch can compare it with the names and prefixes from DBInternalDefaults.
			bs = kv.getKey().getVarKey();
			dout.addChild(new OutputHierarchy.OutputNode("key", printableKey(bs.toByteArray())));
			ks = bs.toStringUtf8();
			break;
		case SPILL_MAP:
			// Spill-map records are keyed by an integer, which is why getDumpFromFid builds
			// UintKey bounds for SPILL_MAP. ks stays null on this path.
			dout.addChild(new OutputHierarchy.OutputNode("key", kv.getKey().getIntKey()));
			break;
		default:
			dout.addChild(new OutputHierarchy.OutputNode("key", "UNKNOWN"));
			break;
		}

		OutputHierarchy.OutputNode vout = new OutputHierarchy.OutputNode();
		switch (type) {
		case TABLE:
		case INDEX_TABLE:
			// In a table file one reserved key holds TableBasicStats, and every other key maps to
			// a fid. A parse failure fills the three totals, or the fid, with UNKNOWN.
			if (ks.equals(DBInternalDefaults.getDefaultInstance()
					.getTableKeyForStats())) {
				try {
					TableBasicStats stats = TableBasicStats.parseFrom(kv
							.getValue());
					vout.addChild(new OutputHierarchy.OutputNode(
							"Total Rows", stats.getNumRows()));
					vout.addChild(new OutputHierarchy.OutputNode(
							"Total Size", stats.getSize()));
					vout.addChild(new OutputHierarchy.OutputNode(
							"Total Tablets", stats.getNumTablets()));
				} catch (Throwable e) {
					vout.addChild(new OutputHierarchy.OutputNode(
							"Total Rows", "UNKNOWN"));
					vout.addChild(new OutputHierarchy.OutputNode(
							"Total Size", "UNKNOWN"));
					vout.addChild(new OutputHierarchy.OutputNode(
							"Total Tablets", "UNKNOWN"));
				}
			} else {
				try {
					Common.FidMsg f = Common.FidMsg.parseFrom(kv
							.getValue());
					vout.addChild(new OutputHierarchy.OutputNode("fid",
							printableFid(f)));
				} catch (Throwable e) {
					vout.addChild(new OutputHierarchy.OutputNode("fid",
							"UNKNOWN"));
				}
			}
			break;
		case SCHEMA_INFO:
			try {
				DBInternalDefaults dbi = DBInternalDefaults
						.getDefaultInstance();
				if (ks == null) {
					vout.addChild(new OutputHierarchy.OutputNode("raw",
							"UNKNOWN"));
					break;
				}
				// The checks run in this order and the first name or prefix that matches decides
				// how the value is parsed. A key that matches none is shown raw.
				if (ks.startsWith(dbi.getColFamilyIdPrefix())) {
					SchemaFamily sf = SchemaFamily.parseFrom(kv
							.getValue());
					if (sf.hasName()) {
						vout.addChild(new OutputHierarchy.OutputNode(
								"cfname", sf.getName()));
					} else {
						vout.addChild(new OutputHierarchy.OutputNode(
								"cfname", "NONE"));
					}
				} else if (ks.equals(dbi.getAttr())) {
					TableAttr attr = TableAttr
							.parseFrom(kv.getValue());
					if (attr.hasAutoSplit()) {
						vout.addChild(new OutputHierarchy.OutputNode(
								"attr:autoSplit", attr.getAutoSplit()));
					}
					if (attr.hasBulkLoad()) {
						vout.addChild(new OutputHierarchy.OutputNode(
								"attr:bulkLoad", attr.getBulkLoad()));
					}
					if (attr.hasDeleteTTL()) {
						vout.addChild(new OutputHierarchy.OutputNode(
								"attr:deleteTTL", attr.getDeleteTTL()));
					}
					if (attr.hasSyncReplTimeoutMillis()) {
						vout.addChild(new OutputHierarchy.OutputNode(
								"attr:syncReplTimeoutMillis",
								attr.getSyncReplTimeoutMillis()));
					}
					// The boolean json flag becomes a label: true gives "json" and false gives
					// "binary".
					if (attr.hasJson()) {
						String tblType;
						if (attr.getJson()) {
							tblType = TABLE_TYPE_JSON;
						} else 
							tblType = TABLE_TYPE_DEF_BIN;
						dout.addChild(new OutputHierarchy.OutputNode("attr:tableType", tblType));
					}
					if (attr.hasRegionSizeMB()) {
						vout.addChild(new OutputHierarchy.OutputNode("attr:regionSizeMB", attr.getRegionSizeMB()));
					}
					if (attr.hasMaxValueSzInMemIndex()) {
						vout.addChild(new OutputHierarchy.OutputNode("attr:maxValueSzInMemIndex", attr.getMaxValueSzInMemIndex()));
					}
					if (attr.hasReclaimThreshPcntForPack()) {
						vout.addChild(new OutputHierarchy.OutputNode("attr:reclaimThreshPcntForPack", attr.getReclaimThreshPcntForPack()));
					}
					if (attr.hasIsOLT()) {
						vout.addChild(new OutputHierarchy.OutputNode("attr:isOLT", attr.getIsOLT()));
					}
					if (attr.hasDropLargeRows()) {
						vout.addChild(new OutputHierarchy.OutputNode("attr:dropLargeRows", attr.getDropLargeRows()));
					}
					if (attr.hasTtlCompaction()) {
						vout.addChild(new OutputHierarchy.OutputNode("attr:ttlCompaction", attr.getTtlCompaction()));
					}
					if (attr.hasTtlCompactionHrs()) {
						vout.addChild(new OutputHierarchy.OutputNode("attr:ttlCompactionHrs", attr.getTtlCompactionHrs()));
					}
					if (attr.hasMetricsInterval()) {
						vout.addChild(new OutputHierarchy.OutputNode("attr:metricsInterval",attr.getMetricsInterval()));
					}
				} else if (ks.startsWith(dbi.getReplIdxPrefix())) {
					TableReplicaDesc rd = TableReplicaDesc
							.parseFrom(kv.getValue());
					vout.addChild(new OutputHierarchy.OutputNode(
							"cluster", rd.getClusterName()));
					vout.addChild(new OutputHierarchy.OutputNode(
							"table", rd.getTablePath()));
					byte[] uuid = rd.getTableUuid().toByteArray();
					vout.addChild(new OutputHierarchy.OutputNode(
							"uuid", BinaryString.toUUIDString(uuid)));
					vout.addChild(new OutputHierarchy.OutputNode(
							"paused", rd.getIsPaused()));
					vout.addChild(new OutputHierarchy.OutputNode(
							"synchronous", rd.getSynchronous()));
					vout.addChild(new OutputHierarchy.OutputNode(
							"idx", rd.getIdx()));
					vout.addChild(new OutputHierarchy.OutputNode(
							"srctablefid", printableFid(rd
									.getSrcTableFid())));
					// Builds a comma-separated family list: each qualifier adds family:qualifier,
					// and a family without qualifiers adds just the family. idx only records
					// whether a separator is needed yet. For example, family F with qualifiers a
					// and b followed by family G with none gives "F:a,F:b,G".
					if (rd.getQualifiersCount() > 0) {
						String famList = "";
						int idx = 0;
						for (Qualifier qual : rd.getQualifiersList()) {
							if (qual.getQualifiersCount() > 0) {
								for (ByteString bstr : qual
										.getQualifiersList()) {
									if (idx == 0) {
										famList = qual.getFamily()
												+ ":"
												+ bstr.toStringUtf8();
									} else {
										famList = famList
												+ ","
												+ qual.getFamily()
												+ ":"
												+ bstr.toStringUtf8();
									}
									idx++;
								}
							} else {
								if (idx == 0) {
									famList = qual.getFamily() + "";
									idx++;
								} else {
									famList = famList + ","
											+ qual.getFamily();
									idx++;
								}
							}
						}
						vout.addChild(new OutputHierarchy.OutputNode(
								"columnfamilies", famList));
					}
				} else if (ks.startsWith(dbi.getUpstreamIdxPrefix())) {
					// Upstream descriptors are shown like replica descriptors but with the
					// upstream fid, and they carry no synchronous flag or column list.
					TableUpstreamDesc ud = TableUpstreamDesc
							.parseFrom(kv.getValue());
					vout.addChild(new OutputHierarchy.OutputNode(
							"cluster", ud.getClusterName()));
					vout.addChild(new OutputHierarchy.OutputNode(
							"table", ud.getTablePath()));
					byte[] uuid = ud.getTableUuid().toByteArray();
					vout.addChild(new OutputHierarchy.OutputNode(
							"uuid", BinaryString.toUUIDString(uuid)));
					vout.addChild(new OutputHierarchy.OutputNode(
							"idx", ud.getIdx()));
					vout.addChild(new OutputHierarchy.OutputNode(
							"paused", ud.getIsPaused()));
					vout.addChild(new OutputHierarchy.OutputNode(
							"upstreamfid", printableFid(ud
									.getUpstreamFid())));
				} else {
					vout.addChild(new OutputHierarchy.OutputNode("raw",
							bytesToString(kv.getValue())));
					break;
				}
			} catch (Throwable e) {
				vout.addChild(new OutputHierarchy.OutputNode("raw",
						"UNKNOWN"));
			}
			break;
		case TABLE_STATS:
			try {
				DBInternalDefaults dbi = DBInternalDefaults
						.getDefaultInstance();
				if (ks == null) {
					vout.addChild(new OutputHierarchy.OutputNode("raw",
							"UNKNOWN"));
					break;
				}
				// S3 bucket stats and per-tablet stats records are decoded by FidCommands helpers
				// that write into vout. Other keys are shown raw.
				if (ks.startsWith(dbi.getTableStatsKeyForS3BucketStats())) {
					S3BucketStats srec = S3BucketStats
							.parseFrom(kv.getValue());
					FidCommands.DumpS3BucketStats(srec, vout);
				} else if (ks.startsWith(dbi
						.getTablestatsKeyOLTTabletStartPrefix())) {
					MSITabletStatsEntry msi = MSITabletStatsEntry
							.parseFrom(kv.getValue());
					FidCommands.DumpMSITabletStatsRec(msi, vout);
				} else {
					vout.addChild(new OutputHierarchy.OutputNode("raw",
							bytesToString(kv.getValue())));
					break;
				}
			} catch (Throwable e) {
				vout.addChild(new OutputHierarchy.OutputNode("raw",
						"UNKNOWN"));
			}
			break;
		case TABLET:
			try {
				DBInternalDefaults dbi = DBInternalDefaults
						.getDefaultInstance();
				if (ks == null) {
					vout.addChild(new OutputHierarchy.OutputNode("raw",
							"UNKNOWN"));
					break;
				}
				// A tablet file is dispatched by key prefix: partition map, split descriptor,
				// start or end key, merge descriptor, otherwise raw.
				if (ks.startsWith(dbi.getTabletKeyForPMap())) {
					PartitionMapEntry p = PartitionMapEntry
							.parseFrom(kv.getValue());
					if (p.hasSegmapFid()) {
						vout.addChild(new OutputHierarchy.OutputNode(
								"segfid", printableFid(p.getSegmapFid())));
					} else {
						vout.addChild(new OutputHierarchy.OutputNode(
								"segfid", "NONE"));
					}
					if (p.getBucketFidsList().size() > 0) {
						OutputHierarchy.OutputNode buckets = new OutputHierarchy.OutputNode(
								"bucketfids");
						vout.addChild(buckets);
						for (Common.FidMsg f : p
								.getBucketFidsList()) {
							buckets.addChild(new OutputHierarchy.OutputNode(
									"fid", printableFid(f)));
						}
					}
					vout.addChild(new OutputHierarchy.OutputNode(
							"isFrozen", p.getIsFrozen()));
					// Each cid-minVN child joins the two numbers with a dash, so cid 2049 with
					// minVN 17 prints "2049-17".
					if (p.getCidVNEntriesList().size() > 0) {
						OutputHierarchy.OutputNode cidVNs = new OutputHierarchy.OutputNode(
								"CidVNs");
						vout.addChild(cidVNs);
						for (CidVNEntry ce : p
								.getCidVNEntriesList()) {
							cidVNs.addChild(new OutputHierarchy.OutputNode(
									"cid-minVN", ce.getCid() + "-"
											+ ce.getMinVN()));
						}
					}
					vout.addChild(new OutputHierarchy.OutputNode(
							"inSplit", p.getInSplit()));
					if (p.hasInImportBucket()) {
						dout.addChild(new OutputHierarchy.OutputNode(
								"inImportBucket", p.getInImportBucket()));
					}
					if (p.getBucketDescsList().size() > 0) {
						OutputHierarchy.OutputNode buckets = new OutputHierarchy.OutputNode(
								"bucketdescs");
						vout.addChild(buckets);
						for (BucketDesc bd : p.getBucketDescsList()) {
							buckets.addChild(new OutputHierarchy.OutputNode(
									"fid", printableFid(bd.getFid())));
							buckets.addChild(new OutputHierarchy.OutputNode(
									"needsRepl", bd.getNeedsRepl()));
						}
					}
					vout.addChild(new OutputHierarchy.OutputNode(
							"useBucketDesc", p.getUseBucketDesc()));
					if (p.hasLastFlushedBucketFid()) {
						vout.addChild(new OutputHierarchy.OutputNode(
								"lastFlushedBucketFid", printableFid(p
										.getLastFlushedBucketFid())));
					}
					// The same usage counters as dumpSpaceUsage, read here from the partition map
					// entry: three always, four only when present.
					vout
							.addChild(new OutputHierarchy.OutputNode(
									"numLogicalBlocks", p.getUsage()
											.getNumLogicalBlocks()));
					vout
							.addChild(new OutputHierarchy.OutputNode(
									"numPhysicalBlocks", p.getUsage()
											.getNumPhysicalBlocks()));
					vout.addChild(new OutputHierarchy.OutputNode("numRows",
							p.getUsage().getNumRows()));
					if (p.getUsage().hasNumRowsWithDelete()) {
						vout
								.addChild(new OutputHierarchy.OutputNode(
										"numRowsWithDelete", p.getUsage()
												.getNumRowsWithDelete()));
					}
					if (p.getUsage().hasNumRemoteBlocks()) {
						vout
								.addChild(new OutputHierarchy.OutputNode(
										"numRemoteBlocks", p.getUsage()
												.getNumRemoteBlocks()));
					}
					if (p.getUsage().hasNumSpills()) {
						vout.addChild(new OutputHierarchy.OutputNode(
								"numSpills", p.getUsage().getNumSpills()));
					}
					if (p.getUsage().hasNumSegments()) {
						vout.addChild(new OutputHierarchy.OutputNode(
								"numSegments", p.getUsage().getNumSegments()));
					}
					// MSI partition data, when present, is written by a FidCommands helper after
					// the usage counters.
					if (p.hasMsiRec()) {
						FidCommands.DumpMSIPartitionRec(p.getMsiRec(), vout);
					}
				} else if (ks.startsWith(dbi.getTabletKeyForSplit())) {
					SplitDesc sd = SplitDesc
							.parseFrom(kv.getValue());
					vout
							.addChild(new OutputHierarchy.OutputNode("fid",
									printableFid(sd.getDstFid())));
					vout.addChild(new OutputHierarchy.OutputNode(
							"moveRightHalf", sd.getMoveRightHalf()));
					vout.addChild(new OutputHierarchy.OutputNode(
							"endGame", sd.getEndGame()));
				} else if (ks.startsWith(dbi.getTabletKeyForStartKey())
						|| ks
								.startsWith(dbi.getTabletKeyForEndKey())) {
					// start and end keys carry no value to show
				} else if (ks.startsWith(dbi.getTabletKeyForMerge())) {
					MergeDesc md = MergeDesc.parseFrom(kv
							.getValue());
					vout.addChild(new OutputHierarchy.OutputNode(
							"peerFid", printableFid(md.getPeerFid())));
					vout.addChild(new OutputHierarchy.OutputNode(
							"isDest", md.getIsDest()));
				} else {
					vout.addChild(new OutputHierarchy.OutputNode("raw",
							bytesToString(kv.getValue())));
					break;
				}
			} catch (Throwable e) {
				vout.addChild(new OutputHierarchy.OutputNode("raw",
						"UNKNOWN"));
			}
			break;
		// Segment-map and tablet-map values each hold one fid. On a parse failure that fid shows
		// UNKNOWN.
		case SEGMENT_MAP:
			try {
				SegmentMapEntry s = SegmentMapEntry
						.parseFrom(kv.getValue());
				vout.addChild(new OutputHierarchy.OutputNode("fid",
						printableFid(s.getFid())));
			} catch (Throwable e) {
				vout.addChild(new OutputHierarchy.OutputNode("fid",
						"UNKNOWN"));
			}
			break;
		case TABLET_MAP:
			try {
				TabletMapEntry t = TabletMapEntry.parseFrom(kv
						.getValue());
				vout.addChild(new OutputHierarchy.OutputNode("fid",
						printableFid(t.getTabletFid())));
			} catch (Throwable e) {
				vout.addChild(new OutputHierarchy.OutputNode("fid",
						"UNKNOWN"));
			}
			break;
		// Replication bucket descriptor: the bucket and table fids, the sendAfter and sendBefore
		// fid lists when they are non-empty, the flushed flag, and for each replica its index with
		// optional progress fields.
		case DEFER_MAP:
			try {
				ReplBucketDesc b = ReplBucketDesc
						.parseFrom(kv.getValue());
				vout.addChild(new OutputHierarchy.OutputNode(
						"bucketFid", printableFid(b.getBucketFid())));
				vout.addChild(new OutputHierarchy.OutputNode("tableFid",
						printableFid(b.getTableFid())));
				if (b.getSendAfterList().size() != 0) {
					OutputHierarchy.OutputNode sendAfter = new OutputHierarchy.OutputNode(
							"sendAfter");
					vout.addChild(sendAfter);
					for (Common.FidMsg f : b.getSendAfterList()) {
						sendAfter.addChild(new OutputHierarchy.OutputNode("fid",
								printableFid(f)));
					}
				}
				if (b.getSendBeforeList().size() != 0) {
					OutputHierarchy.OutputNode sendBefore = new OutputHierarchy.OutputNode(
							"sendBefore");
					vout.addChild(sendBefore);
					for (Common.FidMsg f : b.getSendBeforeList()) {
						sendBefore.addChild(new OutputHierarchy.OutputNode(
								"fid", printableFid(f)));
					}
				}
				vout.addChild(new OutputHierarchy.OutputNode("flushed",
						b.getFlushed()));
				OutputHierarchy.OutputNode replicas = new OutputHierarchy.OutputNode(
						"replicas");
				vout.addChild(replicas);
				// Replicas are listed flat under one replicas node: each replicaIdx is followed by
				// that replica's optional doneTillOffset and done children.
				for (ReplicaInfo rs : b.getReplList()) {
					replicas.addChild(new OutputHierarchy.OutputNode(
							"replicaIdx", rs.getReplicaIdx()));
					if (rs.hasDoneTillOffset()) {
						replicas.addChild(new OutputHierarchy.OutputNode(
								"doneTillOffset", rs.getDoneTillOffset()));
					}
					if (rs.hasDone()) {
						replicas.addChild(new OutputHierarchy.OutputNode(
								"done", rs.getDone()));
					}
				}
			} catch (Throwable e) {
				vout.addChild(new OutputHierarchy.OutputNode("fid",
						"UNKNOWN"));
			}
			break;
		// The value is a SpillMapEntry and is written by dumpSpillMapEntry. A parse failure shows
		// keyfid UNKNOWN.
		case SPILL_MAP:
			try {
				SpillMapEntry s = SpillMapEntry.parseFrom(kv
						.getValue());
				dumpSpillMapEntry(s, vout);
			} catch (Throwable e) {
				vout.addChild(new OutputHierarchy.OutputNode("keyfid",
						"UNKNOWN"));
			}
			break;
		default:
			vout.addChild(new OutputHierarchy.OutputNode("raw", "UNKNOWN"));
			break;
		}
		// vout is attached even when it is empty, so the start and end keys of a tablet still
		// print a value node.
		dout.addChild(new OutputHierarchy.OutputNode("value", vout));
		
		return dout;
	}

	/**
	 * Lists a directory by fid through scanDir on a fid-addressed path built from printableFid,
	 * the same addressing that dumpKeyValues uses for scanKV. A thrown error becomes error 10003.
	 * A null result prints nothing and reports no error.
	 */
	private void dumpDir(Common.FidMsg fid, OutputHierarchy out)
			throws CLIProcessingException {
		MapRFileSystem fs = MapRCliUtil.getMapRFileSystem();
		MapRFileStatus[] dirents;
		try {
			dirents = fs.scanDir(clusterName, "/.mapr::fid::"
					+ printableFid(fid));
		} catch (Exception e) {
			out.addError(new OutputHierarchy.OutputError(10003,
					"scanDir failed"));
			return;
		}
		if (dirents == null) {
			return;
		}
		for (int i = 0; i < dirents.length; i++) {
			out.addNode(formatDirEntry(dirents[i]));
		}
	}

	/**
	 * Pages through a spill's key index with TestScan KeyMapTable requests sent to the master of
	 * the fid's container. The first request carries no cookie. Each reply with hasMoreKeys set
	 * supplies the cookie for the next request, and the loop ends on the first reply without more
	 * keys or on any failure. idxoffset, idxsize, dumpFullKeys and fmtVersion are sent unchanged
	 * on every page; only the cookie moves.
	 */
	private void dumpRegKeyMap(Common.FidMsg fid, Integer idxoffset,
			Integer idxsize, boolean dumpFullKeys, int fmtVersion,
			OutputHierarchy out) throws CLIProcessingException {
		long dbinding = getBindingForContainer(fid.getCid());
		KeyMapCookie cookie = null;
		LOG.info("Getting regular key-map with idxsize " + idxsize
				+ " dumpFullKeys " + dumpFullKeys
				+ " keyIdxVersion " + fmtVersion);

		// A failed container lookup stops the dump before any scan request is built.
		if (dbinding == -1) {
			out.addError(new OutputHierarchy.OutputError(10009,
					"container lookup failed"));
			return;
		}
		while (true) {
			TestScanRequest req;
			// The two builders differ only in the cookie, which stays unset on the first page.
			if (cookie == null) {
				req = TestScanRequest
						.newBuilder()
						.setCmd(TestScanRequest.Cmd.KeyMapTable)
						.setFid(fid)
						.setOffset(idxoffset)
						.setSize(idxsize)
						.setCreds(getUserCredentials())
						.setDumpFullKeys(dumpFullKeys)
						.setKeyIdxFmtVersion(fmtVersion).build();
			} else {
				req = TestScanRequest
						.newBuilder()
						.setCmd(TestScanRequest.Cmd.KeyMapTable)
						.setFid(fid)
						.setOffset(idxoffset)
						.setSize(idxsize)
						.setCreds(getUserCredentials())
						.setKmapCookie(cookie)
						.setDumpFullKeys(dumpFullKeys)
						.setKeyIdxFmtVersion(fmtVersion).build();
			}
			TestScanResponse resp;
			try {
				byte[] replyData = Rpc.sendRequest(dbinding,
						Common.MapRProgramId.DBServerProgramId.getNumber(),
						DBProg.TestScanProc.getNumber(), req);
				if (replyData == null) {
					out.addError(new OutputHierarchy.OutputError(
							10009, "testscan rpc failed"));
					return;
				}
				resp = TestScanResponse.parseFrom(replyData);
				if (resp.getStatus() != 0) {
					out.addError(new OutputHierarchy.OutputError(
							resp.getStatus(), "TestScan failed, Error : "
									+ Errno.toString(resp.getStatus())));
					return;
				}
				// Entries are added as each page arrives, so a failure on a later page leaves the
				// earlier pages in out next to the error.
				for (KeyMapEntry kment : resp.getKmapentriesList()) {
					out.addNode(formatKeyMapEntry(kment));
				}
			} catch (MaprSecurityException e) {
                throw new CLIProcessingException("MaprSecurityException Exception", e);
		} catch (Exception e) {
				LOG.error("Exception processing testscan command");
				out.addError(new OutputHierarchy.OutputError(10009,
						"mfs rpc failed"));
				return;
			}
			// hasMoreKeys is read only after a page parsed and had status 0; every failure path
			// has already returned.
			if (!resp.getHasMoreKeys()) {
				LOG.info("Done with scan");
				return;
			}
			LOG.info("Setting cookie as "
					+ resp.getKmapCookie().getOffset());
			cookie = resp.getKmapCookie();
		}

	}

	/**
	 * Fetches one batch of key-value records with scanKV between the optional start and end keys,
	 * each passed as a serialized KvStoreKey, and formats every record with formatKV. A null bound
	 * is passed as a null array. One call is made with no paging, and maxkeys is forwarded
	 * unchanged.
	 */
	private void dumpKeyValues(Common.FidMsg fid, KVFormatType type,
			KvStoreKey start, KvStoreKey end, int maxkeys, OutputHierarchy out)
			throws CLIProcessingException {
		MapRFileSystem fs = MapRCliUtil.getMapRFileSystem();
		byte[] byteArr;
		try {
			byte[] kstart = null;
			if (start != null)
				kstart = start.toByteArray();
			byte[] kend = null;
			if (end != null)
				kend = end.toByteArray();
			byteArr = fs.scanKV(clusterName, "/.mapr::fid::"
					+ printableFid(fid), kstart, kend, maxkeys);
		} catch (Exception e) {
			out.addError(new OutputHierarchy.OutputError(10003,
					"scanKV failed"));
			return;
		}
		// A null reply from scanKV is treated as no records, with no error.
		if (byteArr == null) {
			return;
		}
		KvList kvlist;
		try {
			kvlist = KvList.parseFrom(byteArr);
			for (KvMsg kvp : kvlist.getEntriesList()) {
				out.addNode(formatKV(type, kvp));
			}
		} catch (Exception e) {
			out.addError(new OutputHierarchy.OutputError(10003,
					"failed to parse key-value list"));
		}
		return;
	}

	/**
	 * Decides how to dump one fid and runs that dump, writing nodes and errors into out. Without
	 * ftype it asks the container master for the file's attributes and maps type and subtype to a
	 * KVFormatType; with ftype the string chooses directly. Start and end keys are then built as
	 * integer keys for SPILL_MAP and as variable-length keys otherwise, and a spill dump requires
	 * idxoffset and idxsize. The value returned is the inherited output field; dump and dumpTable
	 * ignore it and read out instead.
	 */
	private CommandOutput getDumpFromFid(Common.FidMsg fid, OutputHierarchy out) throws CLIProcessingException {
		String cluster = null;
		if (isParamPresent("cluster")) {
			cluster = getParamTextValue("cluster", 0);
		}
		KVFormatType ftype = KVFormatType.INVALID;

		if (!isParamPresent(DEBUGDB_FTYPE_PARAM_NAME)) {
			// Type detection needs a getattr round trip to the master of the fid's container; a
			// failed lookup stops here.
			long dbinding = getBindingForContainer(fid.getCid());
			if (dbinding == -1) {
				out.addError(new OutputHierarchy.OutputError(
						10009, "container lookup failed"));
				return output;
			}
			GetattrRequest req = GetattrRequest.newBuilder()
					.setNode(fid).setCreds(getUserCredentials()).build();
			GetattrResponse resp;
			try {
				byte[] replyData = Rpc.sendRequest(dbinding,
						Common.MapRProgramId.FileServerProgramId.getNumber(),
						FSProg.GetattrProc.getNumber(), req);
				if (replyData == null) {
					out.addError(new OutputHierarchy.OutputError(
							10009, "getattr rpc failed"));
					return output;
				}
				resp = GetattrResponse.parseFrom(replyData);
				if (resp.getStatus() != 0) {
					out.addError(new OutputHierarchy.OutputError(
							resp.getStatus(), "GetAttr failed, Error : "
									+ Errno.toString(resp.getStatus())));
					return output;
				}
			} catch (MaprSecurityException e) {
                throw new CLIProcessingException("MaprSecurityException Exception", e);
			} catch (Exception e) {
				LOG.error("Exception processing stat command");
				out.addError(new OutputHierarchy.OutputError(
						10009, "mfs rpc failed"));
				return output;
			}

			Common.FileType itype = resp.getAttr()
					.getType();
			Common.FileSubType subtype = resp.getAttr()
					.getSubtype();

			// Directories are dumped as listings. A regular file is accepted only when its subtype
			// is a spill; any other regular subtype is refused with EINVAL.
			if (itype == Common.FileType.FTDirectory) {
				ftype = KVFormatType.DIR;
			} else if (itype == Common.FileType.FTRegular) {
				if (subtype != Common.FileSubType.FSTRegSpill) {
					out
							.addError(new OutputHierarchy.OutputError(
									Errno.EINVAL, "Cannot dump files of itype "
											+ itype + " subtype " + subtype));
					return output;
				}
				ftype = KVFormatType.SPILL;
			} else if (itype == Common.FileType.FTKvstore) {
				if (subtype == Common.FileSubType.FSTKvTable) {
					ftype = KVFormatType.TABLE;
				} else if (subtype == Common.FileSubType.FSTKvTabletMap) {
					ftype = KVFormatType.TABLET_MAP;
				} else if (subtype == Common.FileSubType.FSTKvSchema) {
					ftype = KVFormatType.SCHEMA_INFO;
				} else if (subtype == Common.FileSubType.FSTKvTableStats) {
					ftype = KVFormatType.TABLE_STATS;
				} else if (subtype == Common.FileSubType.FSTKvTablet) {
					ftype = KVFormatType.TABLET;
				} else if (subtype == Common.FileSubType.FSTKvSegMap) {
					ftype = KVFormatType.SEGMENT_MAP;
				} else if (subtype == Common.FileSubType.FSTKvSpillMap) {
					ftype = KVFormatType.SPILL_MAP;
				} else if (subtype == Common.FileSubType.FSTKvIndexTable) {
					ftype = KVFormatType.INDEX_TABLE;
				} else if (fid.getCinum() == 22) {
					ftype = KVFormatType.DEFER_MAP;
				} else {
					ftype = KVFormatType.GENERIC_KV;
				}
			} else {
				out.addError(new OutputHierarchy.OutputError(
						Errno.EINVAL, "Cannot dump files of itype " + itype));
				return output;
			}
		} else {
			// Names are matched case-insensitively, and an unrecognized string leaves ftype
			// INVALID, which is rejected below. No getattr runs on this path, so the file's real
			// type is not compared with the chosen one.
			String ftypestr = getParamTextValue(DEBUGDB_FTYPE_PARAM_NAME, 0);
			if (ftypestr.equalsIgnoreCase("table")) {
				ftype = KVFormatType.TABLE;
			} else if (ftypestr.equalsIgnoreCase("tabletmap")) {
				ftype = KVFormatType.TABLET_MAP;
			} else if (ftypestr.equalsIgnoreCase("tablet")) {
				ftype = KVFormatType.TABLET;
			} else if (ftypestr.equalsIgnoreCase("segmap")) {
				ftype = KVFormatType.SEGMENT_MAP;
			} else if (ftypestr.equalsIgnoreCase("spillmap")) {
				ftype = KVFormatType.SPILL_MAP;
			} else if (ftypestr.equalsIgnoreCase("spill")) {
				ftype = KVFormatType.SPILL;
			} else if (ftypestr.equalsIgnoreCase("dir")) {
				ftype = KVFormatType.DIR;
			} else if (ftypestr.equalsIgnoreCase("defermap")) {
				ftype = KVFormatType.DEFER_MAP;
			}

			if (ftype == KVFormatType.INVALID) {
				out.addError(new OutputHierarchy.OutputError(
						Errno.EINVAL, "Invalid ftype " + ftypestr));
				output.setOutput(out);
				return output;
			}
		}

		KvStoreKey kstart = null;
		if (isParamPresent(DEBUGDB_STARTKEY_PARAM_NAME)) {
			String kstartstr = getParamTextValue(DEBUGDB_STARTKEY_PARAM_NAME, 0);
			// Spill-map bounds are integers, so the text must parse as an int, for example "12". A
			// non-numeric value throws NumberFormatException, which executeRealCommand wraps.
			if (ftype == KVFormatType.SPILL_MAP) {
				kstart = KvStoreKey
						.newBuilder()
						.setType(Common.FSKeyType.UintKey)
						.setIntKey(Integer.parseInt(kstartstr)).build();
			} else {
				// Every other type takes the bound as binary key text through prepareVarKey.
				ByteString bstr = prepareVarKey(kstartstr);
				if (bstr == null) {
					out.addError(new OutputHierarchy.OutputError(
							Errno.EINVAL, "Invalid startkey " + kstartstr));
					output.setOutput(out);
					return output;
				}
				kstart = KvStoreKey.newBuilder()
						.setType(Common.FSKeyType.VarKey).setVarKey(bstr)
						.build();
			}
		}
		KvStoreKey kend = null;
		if (isParamPresent(DEBUGDB_ENDKEY_PARAM_NAME)) {
			String kendstr = getParamTextValue(DEBUGDB_ENDKEY_PARAM_NAME, 0);
			if (ftype == KVFormatType.SPILL_MAP) {
				kend = KvStoreKey.newBuilder()
						.setType(Common.FSKeyType.UintKey)
						.setIntKey(Integer.parseInt(kendstr)).build();
			} else {
				ByteString bstr = prepareVarKey(kendstr);
				if (bstr == null) {
					out.addError(new OutputHierarchy.OutputError(
							Errno.EINVAL, "Invalid endkey " + kendstr));
					output.setOutput(out);
					return output;
				}
				kend = KvStoreKey.newBuilder()
						.setType(Common.FSKeyType.VarKey).setVarKey(bstr).build();
			}
		}
		// 0 is used when maxkeys is absent, and dumpKeyValues forwards it unchanged.
		int maxkeys = 0;
		if (isParamPresent(DEBUGDB_MAXKEYS_PARAM_NAME)) {
			maxkeys = getParamIntValue(DEBUGDB_MAXKEYS_PARAM_NAME, 0);
		}
		int idxoffset = 0;
		// A spill dump cannot proceed without both idxoffset and idxsize. For other types they
		// default to 0 and are not used.
		if (isParamPresent(DEBUGDB_INDEXOFFSET_PARAM_NAME)) {
			idxoffset = getParamIntValue(DEBUGDB_INDEXOFFSET_PARAM_NAME, 0);
		} else if (ftype == KVFormatType.SPILL) {
			out.addError(new OutputHierarchy.OutputError(Errno.EINVAL,
					"Dump for Spill requires param idxoffset"));
			output.setOutput(out);
			return output;
		}
		int idxsize = 0;
		if (isParamPresent(DEBUGDB_INDEXSIZE_PARAM_NAME)) {
			idxsize = getParamIntValue(DEBUGDB_INDEXSIZE_PARAM_NAME, 0);
		} else if (ftype == KVFormatType.SPILL) {
			out.addError(new OutputHierarchy.OutputError(Errno.EINVAL,
					"Dump for Spill requires param idxsize"));
			output.setOutput(out);
			return output;
		}
		// Directories go to dumpDir, spills to the paged key-map scan, and every other type to the
		// one-batch key-value scan.
		if (ftype == KVFormatType.DIR) {
			dumpDir(fid, out);
		} else if (ftype == KVFormatType.SPILL) {
			boolean dumpFullKeys = false;
			// The key index format version defaults to 1 unless keyidxversion is given;
			// dumpFullKeys defaults to false.
			int idxVersion = 1;
			if (isParamPresent(DEBUGDB_DUMPFULLKEYS_PARAM_NAME)) {
				dumpFullKeys = getParamBooleanValue(DEBUGDB_DUMPFULLKEYS_PARAM_NAME, 0);
			}
			if (isParamPresent(DEBUGDB_KEYIDXVERSION_PARAM_NAME)) {
				idxVersion = getParamIntValue(DEBUGDB_KEYIDXVERSION_PARAM_NAME, 0);
			}
			dumpRegKeyMap(fid, idxoffset, idxsize, dumpFullKeys, idxVersion,
					out);
		} else {
			dumpKeyValues(fid, ftype, kstart, kend, maxkeys, out);
		}
		return output;
	}

	/**
	 * Parses the fid text and hands the work to getDumpFromFid, which writes into out. The local
	 * output wraps out and is what the caller receives.
	 */
	private CommandOutput dump() throws CLIProcessingException {
		OutputHierarchy out = new OutputHierarchy();
		CommandOutput output = new CommandOutput();
		output.setOutput(out);
		String fidstr = getParamTextValue(DEBUGDB_FID_PARAM_NAME, 0);
		// Text that does not parse as a fid yields null here and an EINVAL error, and no request
		// is sent.
		Common.FidMsg fid = MapRCliUtil.stringToFid(fidstr);
		if (fid == null) {
			out.addError(new OutputHierarchy.OutputError(Errno.EINVAL,
					"Invalid fid " + fidstr));
			output.setOutput(out);
			return output;
		}
		getDumpFromFid(fid, out);
		return output;
	}

	/**
	 * Sends one RawSpillScan request to the master of the fid's container and reports only
	 * failures. On success nothing is added, because the reply's status is the only field read.
	 */
	private void RawScanFromFid(Common.FidMsg fid, String dumpFile,
			ByteString bstr, int maxkeys, OutputHierarchy out)
			throws CLIProcessingException {
		long dbinding = getBindingForContainer(fid.getCid());
		if (dbinding == -1) {
			out.addError(new OutputHierarchy.OutputError(10009,
					"container lookup failed"));
			return;
		}
		RawSpillScanRequest req = RawSpillScanRequest.newBuilder()
				.setFid(fid).setDumpFile(dumpFile).setStartKey(bstr).setMaxKeys(maxkeys)
				.setCreds(getUserCredentials()).build();
		RawSpillScanResponse resp;
		try {
			byte[] replyData = Rpc.sendRequest(dbinding,
					Common.MapRProgramId.DBServerProgramId.getNumber(),
					DBProg.RawSpillScanProc.getNumber(), req);
			if (replyData == null) {
				out.addError(new OutputHierarchy.OutputError(10009,
						"testspillscan rpc failed"));
				return;
			}
			resp = RawSpillScanResponse.parseFrom(replyData);
			if (resp.getStatus() != 0) {
				out.addError(new OutputHierarchy.OutputError(resp
						.getStatus(), "RawSpillScan failed, Error : "
						+ Errno.toString(resp.getStatus())));
				return;
			}
		} catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
		} catch (Exception e) {
			LOG.error("Exception processing testspillscan command");
			out.addError(new OutputHierarchy.OutputError(10009,
					"mfs rpc failed"));
			return;
		}
		return;
	}

	/**
	 * Collects the fid, the dump file, the start key and maxkeys, then runs RawScanFromFid.
	 */
	private CommandOutput rawScan() throws CLIProcessingException {
		OutputHierarchy out = new OutputHierarchy();
		CommandOutput output = new CommandOutput();
		output.setOutput(out);
		String fidstr = getParamTextValue(DEBUGDB_FID_PARAM_NAME, 0);
		Common.FidMsg fid = MapRCliUtil.stringToFid(fidstr);
		if (fid == null) {
			out.addError(new OutputHierarchy.OutputError(Errno.EINVAL, "Invalid fid " + fidstr));
			output.setOutput(out);
			return output;
		}
		String dumpFile = getParamTextValue(DEBUGDB_DUMPFILE_PARAM_NAME, 0);

		// An absent startkey leaves the scan starting from the empty key.
		ByteString bstr = ByteString.EMPTY;
		if (isParamPresent(DEBUGDB_STARTKEY_PARAM_NAME)) {
			String kstartstr = getParamTextValue(DEBUGDB_STARTKEY_PARAM_NAME, 0);
			bstr = prepareVarKey(kstartstr);
			if (bstr == null) {
				out.addError(new OutputHierarchy.OutputError(Errno.EINVAL, 
							"Invalid startkey " + kstartstr));
				output.setOutput(out);
				return output;
			}
		}
		
		// maxkeys defaults to 1 here, matching the default in the parameter definition.
		int maxkeys = 1;
		if (isParamPresent(DEBUGDB_MAXKEYS_PARAM_NAME)) {
			maxkeys = getParamIntValue(DEBUGDB_MAXKEYS_PARAM_NAME, 0);
		}
		RawScanFromFid(fid, dumpFile, bstr, maxkeys, out);
		return output;
	}

	/**
	 * Walks the table's tablets in batches through TabletStats.getTablets and dumps each tablet
	 * fid into the same out, so an error for one tablet sits among the other tablets' nodes.
	 * Requests go out with i = 0, 50, 100, and so on, and the loop stops when a batch comes back
	 * null or empty.
	 */
	private CommandOutput dumpTable() throws CLIProcessingException {
		OutputHierarchy out = new OutputHierarchy();
		CommandOutput output = new CommandOutput();
		output.setOutput(out);
		final int BATCHSIZE = 50;
		String path = getParamTextValue(DEBUGDB_TABLE_PARAM_NAME, 0);
		TabletStats tabletStats = new TabletStats(path,getUserLoginId());
		int i = 0;
		while (true) {
			List<TabletDesc> tablets = tabletStats.getTablets(out,i,50);
			if (tablets == null || tablets.isEmpty() == true) {
				break;
			}
			for (TabletDesc tablet : tablets) {
				getDumpFromFid(tablet.getFid(), out);
			}
			i += BATCHSIZE;
		}
		return output;
	}

	/**
	 * Looks up a container and creates one RPC binding per server to use, filling outBindings and
	 * hostNames in the same order so callers can walk both lists in step. With allBindings the
	 * servers come from the container's AServers list; otherwise only its master server is used.
	 * Returns 0 on success and -1 when the lookup fails, the reply is empty, or a binding cannot
	 * be created. A -1 can leave a partial list behind, which callers abandon when they return
	 * early.
	 */
	private int getBindingsForContainer(int cid, boolean allBindings,
			ArrayList<Long> outBindings, ArrayList<String> hostNames) throws CLIProcessingException {
		ContainerLookupRequest creq = ContainerLookupRequest
				.newBuilder().addContainerId(cid).setCreds(getUserCredentials()).build();
		ContainerLookupResponse resp;
		try {
			byte[] replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
					Common.MapRProgramId.CldbProgramId
							.getNumber(), CLDBProg.ContainerLookupProc.getNumber(),
					creq, CLDBProto.ContainerLookupResponse.class );
			if (replyData == null) {
				LOG
						.error("Couldn't connect to the CLDB service");
				return -1;
			}
			// Any exception other than the security one, including an empty container list at
			// getContainers(0) or a parse failure, is logged and returned as -1.
			resp = ContainerLookupResponse.parseFrom(replyData);
			if (resp.getStatus() == 0) {

				// For example, a container with three servers in AServers yields three bindings
				// and three addresses. A failure on the second returns -1 after one binding was
				// already added.
				if (allBindings) {
					for (Common.Server s : resp.getContainers(0)
							.getAServersList()) {
						IpAddr ipAddr = MapRCliUtil
								.buildIpAddrFromIPAddress(com.galvitor.baseutils.utils.Util.getIPAddress(s, false));
						int dbPort = Util.getPort(s, 0);
						long binding = Rpc.createBindingFor(
								ipAddr.toByteArray(), dbPort,
								clusterName, 
								ServerKeyType.ServerKey.getNumber());
						if (binding == -1) {
							return -1;
						}
						outBindings.add(Long.valueOf(binding));
						hostNames.add(ipAddr.toString());
					}
					return 0;
				} else {
					// Without allBindings, exactly one binding, to the master server, is added.
					Common.Server server = resp.getContainers(0)
							.getMServer();
					int dbPort = Util.getPort(server, 0);
					IpAddr ipAddr = MapRCliUtil
							.buildIpAddrFromIPAddress(com.galvitor.baseutils.utils.Util.getIPAddress(server, false));
					long binding = Rpc.createBindingFor(
							ipAddr.toByteArray(), dbPort,
							clusterName, 
							ServerKeyType.ServerKey.getNumber());
					if (binding == -1) {
						return -1;
					}
					outBindings.add(Long.valueOf(binding));
					hostNames.add(ipAddr.toString());
					return 0;
				}
			} else {
				LOG.error("Container lookup failed : Error "
						+ Errno.toString(resp.getStatus()));
				return -1;
			}
		} catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
		} catch (Exception e) {
			LOG.error("Container lookup failed");
			return -1;
		}
	}

	/**
	 * Single-binding variant for commands that need only the master. It looks up the container,
	 * takes its master server's address and port, and returns a binding. It returns -1 when the
	 * lookup cannot be reached, reports an error status or throws. The binding result is returned
	 * unchanged, and callers compare it with -1.
	 */
	private long getBindingForContainer(int cid) throws CLIProcessingException {
		IpAddr ipAddr;
		int dbPort;
		ContainerLookupRequest creq = ContainerLookupRequest.
		                                            newBuilder().addContainerId(cid).setCreds(getUserCredentials()).build();
		ContainerLookupResponse resp;
		try {
			byte[] replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
					Common.MapRProgramId.CldbProgramId
							.getNumber(), CLDBProg.ContainerLookupProc.getNumber(),
					creq, CLDBProto.ContainerLookupResponse.class );
			if (replyData == null) {
				LOG
						.error("Couldn't connect to the CLDB service");
				return -1;
			}
			resp = ContainerLookupResponse.parseFrom(replyData);
			if (resp.getStatus() != 0) {
				LOG.error("Container lookup failed : Error "
						+ Errno.toString(resp.getStatus()));
				return -1;
			}
			// getContainers(0) throws on an empty container list, and the generic catch turns that
			// into -1.
			Common.Server server = resp.getContainers(0).getMServer();
			ipAddr = MapRCliUtil
					.buildIpAddrFromIPAddress(
							com.galvitor.baseutils.utils.Util
							.getIPAddress(server, false));
			dbPort = Util.getPort(server, 0);
		} catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
		} catch (Exception e) {
			LOG.error("Container lookup failed");
			return -1;
		}
		return Rpc.createBindingFor(ipAddr
				.toByteArray(), dbPort, clusterName, 
				ServerKeyType.ServerKey.getNumber());
	}

	/**
	 * Builds a binding straight to a gateway address with no container lookup. A port of 0 is
	 * replaced by DefaultGatewayPort.
	 */
	private long getBindingForGateway(IpAddr ipAddr, int gPort) throws CLIProcessingException {
		if (gPort == 0) {
			gPort = DefaultGatewayPort;
		}
		return Rpc.createBindingFor(ipAddr.toByteArray(),
				gPort, clusterName, ServerKeyType.ServerKey.getNumber());
	}

	/**
	 * bmap and cdscan share cdscanrpc and differ only in printBlockMapOnly.
	 */
	private CommandOutput bmap() throws CLIProcessingException {
		return cdscanrpc(true);
	}

	private CommandOutput cdscan() throws CLIProcessingException {
		return cdscanrpc(false);
	}

	static public long getLongCrc(int crc) {
		long retCrc = crc;
		if (retCrc < 0) {
			retCrc = -retCrc;
			retCrc += (1L << 31);
		}
		return retCrc;
	}

	/**
	 * Scans a file's clusters on each selected server with paged FileClusterScan requests. For
	 * each binding it restarts at cluster index 0 and sets the next start to one past the last
	 * cluster seen, until a reply reports no more. In cdscan mode each cluster becomes a node with
	 * its blocks and block replica details. In bmap mode the block addresses are collected and
	 * printed afterwards as runs. Any failed request ends the whole command, keeping what was
	 * already added.
	 */
	private CommandOutput cdscanrpc(boolean printBlockMapOnly) throws CLIProcessingException {
		OutputHierarchy out = new OutputHierarchy();
		CommandOutput output = new CommandOutput();
		output.setOutput(out);
		int version = getVersion();
		String fidstr = getParamTextValue(DEBUGDB_FID_PARAM_NAME, 0);
		Boolean dumpAllReplica = Boolean.valueOf(false);

		// The allreplica flag is registered only for cdscan, so for bmap this stays false.
		if (isParamPresent(DEBUGDB_USE_ALL_CDSCAN)) {
			dumpAllReplica = getParamBooleanValue(DEBUGDB_USE_ALL_CDSCAN, 0);
		}

		Common.FidMsg fid = MapRCliUtil.stringToFid(fidstr);
		if (fid == null) {
			out.addError(new OutputHierarchy.OutputError(Errno.EINVAL, "Invalid fid " + fidstr));
			return output;
		}

		ArrayList<Long> allBindings = new ArrayList<Long>();

		ArrayList<String> hostNames = new ArrayList<String>();
		long err = getBindingsForContainer(fid.getCid(), dumpAllReplica
				.booleanValue(), allBindings, hostNames);
		if (err == -1) {
			out.addError(new OutputHierarchy.OutputError(10009,
					"container lookup failed"));
			return output;
		}
		// hostNames was filled in the same order as allBindings, so this iterator gives the
		// address of the server each binding points to.
		Iterator<String> iter = hostNames.iterator();
		for (Long dbinding : allBindings) {
			// The address list and the paging state are reset for each server, so with several
			// replicas each one gets its own block runs.
			ArrayList<Long> blockAddrList = new ArrayList<Long>();
			boolean readCompleteClusterData = false;
			long startId = 0;
			String hostIP = iter.next();

			while (!readCompleteClusterData) {
				// includeAllBlocks is set on every page; only the starting index changes between
				// requests.
				ScanFileClustersRequest req = ScanFileClustersRequest
						.newBuilder().setFid(fid).setCreds(getUserCredentials())
						.setIdx(startId).setIncludeAllBlocks(true).build();
				ScanFileClustersResponse resp;
				try {
					byte[] replyData = Rpc.sendRequest(dbinding,
							Common.MapRProgramId.FileServerProgramId
									.getNumber(),
							FSProg.FileClusterScanProc.getNumber(), req);
					if (replyData == null) {
						LOG.error("Got null reply from RPC");
						out.addError(new OutputHierarchy.OutputError(
								10009, "cdscan rpc failed"));
						return output;
					}
					resp = ScanFileClustersResponse
							.parseFrom(replyData);
					if (resp.getStatus() != 0) {
						out.addError(new OutputHierarchy.OutputError(
								resp.getStatus(),
								"CdScan failed, Error : "
										+ Errno.toString(resp
												.getStatus())));
						return output;
					}
				} catch (MaprSecurityException e) {
                    throw new CLIProcessingException("MaprSecurityException Exception", e);
			} catch (Exception e) {
					LOG
							.error("Exception processing cdscan command");
					out.addError(new OutputHierarchy.OutputError(
							10009, "db rpc failed"));
					return output;
				}

				int nClusters = resp.getClustersCount();
				// A hostName node is added once per reply page, before that page's clusters, so a
				// multi-page scan repeats the host marker.
				OutputHierarchy.OutputNode topMetaNode = new OutputHierarchy.OutputNode();
				topMetaNode.addChild(new OutputHierarchy.OutputNode(
						"hostName", hostIP));
				out.addNode(topMetaNode);
				for (int pos = 0; pos < nClusters; pos++) {
					ScanFileClustersResponse.Cluster fileCluster = resp.getClusters(pos);
					// startId ends up one past the last cluster index on this page, so a page
					// ending at index 41 makes the next request start at 42.
					startId = fileCluster.getIdx() + 1;
					if (printBlockMapOnly) {
						for (int blockPos = 0; blockPos < fileCluster.getBlocksCount(); blockPos++) {
							blockAddrList.add(Long.valueOf(fileCluster.getBlocks(blockPos)));
						}
					} else {
						OutputHierarchy.OutputNode dout = new OutputHierarchy.OutputNode();
						dout.addChild(new OutputHierarchy.OutputNode(
								"id", fileCluster.getIdx()));
						// lvcdid is printed as cycleId.seqnum, for example "3.120", and isPurged
						// is shown only alongside it.
						if (fileCluster.hasLVcdid()) {
							LocalVcdidMsg vMsg = fileCluster.getLVcdid();
							dout.addChild(new OutputHierarchy.OutputNode(
									"lvcdid", vMsg.getCycleId() + "."
											+ vMsg.getSeqnum()));
							dout.addChild(new OutputHierarchy.OutputNode(
									"isPurged", fileCluster.getPurged()));
						}
						dout.addChild(new OutputHierarchy.OutputNode(
								"compressiontype", fileCluster.getCtype()
										.toString()));
						dout
								.addChild(new OutputHierarchy.OutputNode(
										"packed", fileCluster.getPacked()));
						dout.addChild(new OutputHierarchy.OutputNode(
								"vn", fileCluster.getVersion()));
						OutputHierarchy.OutputNode blocksOut = new OutputHierarchy.OutputNode(
								"blocks");
						for (int blockPos = 0; blockPos < fileCluster.getBlocksCount(); blockPos++) {
							blocksOut.addChild(new OutputHierarchy.OutputNode(
									"blockaddr", fileCluster.getBlocks(blockPos)));
						}
						dout.addChild(blocksOut);
						OutputHierarchy.OutputNode fileClusterBrepOut = new OutputHierarchy.OutputNode(
								"brep");
						// Each block replica entry becomes an unnamed child under brep, holding
						// its crc, compression flags and compressed length.
						int nBrep = fileCluster.getBrepCount();
						for (int brepPos = 0; brepPos < nBrep; brepPos++) {
							ScanFileClustersResponse.Cluster.BlockRep brep = fileCluster.getBrep(brepPos);
							OutputHierarchy.OutputNode brepOut = new OutputHierarchy.OutputNode(
									"");
							brepOut.addChild(new OutputHierarchy.OutputNode(
									"crc", getLongCrc(brep.getCrc())));
							brepOut.addChild(new OutputHierarchy.OutputNode(
									"compressed", brep.getCompressed()));
							brepOut.addChild(new OutputHierarchy.OutputNode(
									"notCompressible", brep
											.getNotCompressible()));
							brepOut.addChild(new OutputHierarchy.OutputNode(
									"clen", brep.getClen()));
							fileClusterBrepOut.addChild(brepOut);
						}
						dout.addChild(fileClusterBrepOut);
						out.addNode(dout);
					}
				}
				readCompleteClusterData = !resp.getHasMore();
			}
			
			// Collapses consecutive addresses into runs. A run grows while each address equals the
			// previous one plus 1, and it is written when a gap appears and once more after the
			// loop. For example, 100, 101, 102, 200 gives block addr 100 count 3 and block addr
			// 200 count 1. prevBlock starts at -99 so the first address opens a run. Addresses are
			// grouped in the order they arrived, with no sorting.
			if (printBlockMapOnly) {
				int nTotalAddrs = blockAddrList.size();
				long prevBlock = -99;
				long size = 0;
				OutputHierarchy.OutputNode blockOut = null;
				OutputHierarchy.OutputNode count = null;
				for (int addrPos = 0; addrPos < nTotalAddrs; addrPos++) {
					long curBlock = blockAddrList.get(addrPos).longValue();
					if (curBlock == (prevBlock + 1)) {
						size++;
					} else {
						if (size > 0) {
							count.setValue(size);
							out.addNode(blockOut);
						}
						blockOut = new OutputHierarchy.OutputNode("block");
						blockOut.addChild(new OutputHierarchy.OutputNode(
								"addr", curBlock));
						// The count node is created empty when a run opens and receives its value
						// only when the run closes.
						count = new OutputHierarchy.OutputNode("count");
						blockOut.addChild(count);
						size = 1;
					}
					prevBlock = curBlock;
				}	
				if (size > 0) {
					count.setValue(size);
					out.addNode(blockOut);
				}
			}
		}
		return output;
	}

	/**
	 * Runs getattr against every server of the fid's container and prints one node per answering
	 * server, tagged with its address. A bad status or a thrown error for one server adds an error
	 * and moves on to the next server. Only a null reply ends the command early.
	 */
	private CommandOutput stat() throws CLIProcessingException {
		OutputHierarchy out = new OutputHierarchy();
		CommandOutput output = new CommandOutput();
		output.setOutput(out);
		int version = getVersion();
		String fidstr = getParamTextValue(DEBUGDB_FID_PARAM_NAME, 0);
		Common.FidMsg fid = MapRCliUtil.stringToFid(fidstr);
		if (fid == null) {
			out.addError(new OutputHierarchy.OutputError(
					Errno.EINVAL, "Invalid fid " + fidstr));
			output.setOutput(out);
			return output;
		}
		ArrayList<Long> outBindings = new ArrayList<Long>();
		ArrayList<String> hostNames = new ArrayList<String>();
		long err = getBindingsForContainer(fid.getCid(),
				true, outBindings, hostNames);
		if (err == -1) {
			out.addError(new OutputHierarchy.OutputError(10009,
					"container lookup failed"));
			return output;
		}
		Iterator<String> iter = hostNames.iterator();
		for (Long dbinding : outBindings) {
			String hostName = iter.next();
			GetattrRequest req = GetattrRequest.newBuilder().setNode(fid)
					.setCreds(getUserCredentials()).build();
			GetattrResponse resp;
			try {
				byte[] replyData = Rpc.sendRequest(dbinding,
						Common.MapRProgramId.FileServerProgramId.getNumber(),
						FSProg.GetattrProc.getNumber(), req);
				if (replyData == null) {
					LOG.error("Got null reply from RPC");
					out.addError(new OutputHierarchy.OutputError(
							10009, "getattr rpc failed"));
					return output;
				}
				resp = GetattrResponse.parseFrom(replyData);
				OutputHierarchy.OutputNode dout = new OutputHierarchy.OutputNode();
				if (resp.getStatus() == 0) {

					dout.addChild(new OutputHierarchy.OutputNode("type", resp
							.getAttr().getType(), version));
					String subtype = printableSubType(resp.getAttr()
							.getType(), resp.getAttr().getSubtype());
					dout.addChild(new OutputHierarchy.OutputNode(
							"subtype", subtype));
					dout.addChild(new OutputHierarchy.OutputNode("parent",
							printableFid(resp.getAttr().getParent())));
					dout.addChild(new OutputHierarchy.OutputNode("size", resp
							.getAttr().getSize()));
					dout.addChild(new OutputHierarchy.OutputNode("nblocks",
							resp.getAttr().getNblocks()));
					// Compression shows off unless the inode allows compression; in that case the
					// compressor type number is mapped to a name through FileCompressionType and
					// CompressionHelper.
					String cs = "off";
					if (resp.getAttr().getCanCompress()) {
						cs = CompressionHelper.getCompressionName(FileCompressionType
								.valueOf(resp.getAttr().getCompressorType()));
					}
					dout.addChild(new OutputHierarchy.OutputNode(
							"compression", cs));
					dout.addChild(new OutputHierarchy.OutputNode(
							"deleteFlags", resp.getAttr().getDeleteFlags()));
					// Both times are shown as the seconds field alone.
					dout.addChild(new OutputHierarchy.OutputNode("atime", resp
							.getAttr().getAtime().getSec()));
					dout.addChild(new OutputHierarchy.OutputNode("mtime", resp
							.getAttr().getMtime().getSec()));
					int mode = resp.getAttr().getMode();
					// The mode is printed in octal, so 493 becomes "755".
					dout.addChild(new OutputHierarchy.OutputNode("mode", Integer.toOctalString(mode)));
					dout.addChild(new OutputHierarchy.OutputNode("audit", resp
							.getAttr().getAudit()));
					dout.addChild(new OutputHierarchy.OutputNode("uid",
							resp.getAttr().getUid()));
					dout.addChild(new OutputHierarchy.OutputNode("gid",
							resp.getAttr().getGid()));
					// chunkSize, nChunks and version appear only when the server set them.
					if (resp.getAttr().hasChunkSize()) {
						dout.addChild(new OutputHierarchy.OutputNode(
								"chunkSize", resp.getAttr()
								.getChunkSize()));
					}
					if (resp.getAttr().hasNchunks()) {
						dout.addChild(new OutputHierarchy.OutputNode(
								"nChunks", resp.getAttr().getNchunks()));
					}
					if (resp.getAttr().hasVersion()) {
						dout.addChild(new OutputHierarchy.OutputNode(
								"version", resp.getAttr().getVersion()));
					}
					dout.addChild(new OutputHierarchy.OutputNode("networkencryption", resp
							.getAttr().getWireSecurityEnabled()));
					dout.addChild(new OutputHierarchy.OutputNode(
							"hostname", hostName));
					out.addNode(dout);
				} else {
					// A server that answers with a nonzero status gets an error entry; the loop
					// still goes on to the next server.
					out.addError(new OutputHierarchy.OutputError(
							resp.getStatus(), "GetAttr failed, Error : "
									+ Errno.toString(resp.getStatus())));
				}
			} catch (MaprSecurityException e) {
                throw new CLIProcessingException("MaprSecurityException Exception", e);
			} catch (Exception e) {
				LOG.error("Exception processing stat command");
				out.addError(new OutputHierarchy.OutputError(
						10009, "db rpc failed"));
			}
		}

		output.setOutput(out);
		return output;
	}

	/**
	 * Connects straight to a gateway at the given host and port, not through a container lookup,
	 * and prints the names from its GetHostNames reply as HostNames children of one node.
	 */
	private CommandOutput getHostNames() throws CLIProcessingException {
		OutputHierarchy out = new OutputHierarchy();
		CommandOutput output = new CommandOutput();
		output.setOutput(out);
		String ipStr = getParamTextValue(DEBUGDB_HOST_PARAM_NAME, 0);
		Common.IPAddress gatewayIp = MapRCliUtil
				.buildIPAddressFromString(ipStr);
		IpAddr ipAddr = MapRCliUtil
				.buildIpAddrFromIPAddress(gatewayIp);
		// A host string that cannot be turned into an address is rejected with EINVAL.
		if (gatewayIp == null) {
			out.addError(new OutputHierarchy.OutputError(
					Errno.EINVAL, "Invalid gateway host " + ipStr));
			output.setOutput(out);
			return output;
		}
		// The port parameter has a default, so a value is present here even when the user omits
		// it.
		int gatewayPort = getParamIntValue(DEBUGDB_PORT_PARAM_NAME, 0);
		long dbinding = getBindingForGateway(ipAddr,
				gatewayPort);
		if (dbinding == -1) {
			out.addError(new OutputHierarchy.OutputError(10009,
					"Gateway connect failed"));
			return output;
		}
		GetHostNamesRequest req = GetHostNamesRequest
				.newBuilder().setCreds(getUserCredentials()).build();
		GetHostNamesResponse resp;
		try {
			byte[] replyData = Rpc.sendRequest(dbinding,
					Common.MapRProgramId.DBReplicatorServerProgramId
							.getNumber(),
					DBReplicatorProg.GetHostNamesProc.getNumber(), req);
			if (replyData == null) {
				LOG.error("Got null reply from RPC");
				out.addError(new OutputHierarchy.OutputError(10009,
						"gethostnames rpc failed"));
				return output;
			}
			resp = GetHostNamesResponse.parseFrom(replyData);
			OutputHierarchy.OutputNode dout = new OutputHierarchy.OutputNode();
			if (resp.getStatus() == 0) {
				for (String name : resp.getNamesList()) {
					dout.addChild(new OutputHierarchy.OutputNode("HostNames",
							name));
				}

				out.addNode(dout);
			} else {
				out.addError(new OutputHierarchy.OutputError(resp
						.getStatus(), "GetHostNames failed, Error : "
						+ Errno.toString(resp.getStatus())));
			}
		} catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
		} catch (Exception e) {
			LOG.error("Exception processing getHostNames command");
			out.addError(new OutputHierarchy.OutputError(10009,
					"db rpc failed"));
		}
		output.setOutput(out);
		return output;
	}

	/**
	 * Wraps one key string as a KvMsg with only the key set, for multiOp's delete list. VarKey
	 * goes through prepareVarKey and LongKey through Long.parseLong. Every other keytype,
	 * including null when none was resolved, becomes a UintKey through Integer.parseInt. So "42"
	 * with int gives UintKey 42, and "abc" with int throws NumberFormatException.
	 */
	private KvMsg keyToKvMsg(String key, Common.FSKeyType keytype)
			throws CLIProcessingException {
		KvStoreKey toDelKey;
		if (keytype == Common.FSKeyType.VarKey) {
			ByteString bs = prepareVarKey(key);
			toDelKey = KvStoreKey.newBuilder().setType(Common.FSKeyType.VarKey)
					.setVarKey(bs).build();
		} else if (keytype == Common.FSKeyType.LongKey) {
			long kval = Long.parseLong(key);
			toDelKey = KvStoreKey.newBuilder().setType(
					Common.FSKeyType.LongKey).setLongKey(kval).build();
		} else {
			int kval = Integer.parseInt(key);
			toDelKey = KvStoreKey.newBuilder().setType(
					Common.FSKeyType.UintKey).setIntKey(kval).build();
		}
		return KvMsg.newBuilder().setKey(toDelKey).build();
	}

	/**
	 * Builds one KvStoreMultiOpDB request that deletes keys from a key-value file and/or queues
	 * fids for asynchronous deletion, then sends it to the master of a single container. That
	 * container is kvfid's when given, otherwise the first delfid's. Success replaces the
	 * structured output with the text "MultiOp done"; failures leave errors in out.
	 */
	private CommandOutput multiOp() throws CLIProcessingException {
		OutputHierarchy out = new OutputHierarchy();
		CommandOutput output = new CommandOutput();
		output.setOutput(out);
		boolean done = false;
		int cid = 0;
		Common.FidMsg kvfid = null;
		KvList.Builder delKeys = null;
		List<DeleteAsyncEntry> delFids = null;

		if (isParamPresent(DEBUGDB_KVFID_PARAM_NAME)) {
			String fidstr = getParamTextValue(DEBUGDB_KVFID_PARAM_NAME, 0);
			kvfid = MapRCliUtil.stringToFid(fidstr);
			if (kvfid == null) {
				out.addError(new OutputHierarchy.OutputError(
						Errno.EINVAL, "Invalid kvfid " + fidstr));
				output.setOutput(out);
				return output;
			}
			// cid stays 0 when no kvfid is given; the delfids handling below then takes it from
			// the first fid.
			cid = kvfid.getCid();
		}

		Common.FSKeyType keytype = null;
		if (isParamPresent(DEBUGDB_KEYTYPE_PARAM_NAME)) {
			String keytypeParam = getParamTextValue(DEBUGDB_KEYTYPE_PARAM_NAME, 0);
			// int, long, and string or bytes are matched case-insensitively; anything else is
			// rejected before any request is built.
			if (keytypeParam.equalsIgnoreCase("int")) {
				keytype = Common.FSKeyType.UintKey;
			} else if (keytypeParam.equalsIgnoreCase("long")) {
				keytype = Common.FSKeyType.LongKey;
			} else if (keytypeParam.equalsIgnoreCase("string") ||
					keytypeParam.equalsIgnoreCase("bytes")) {
				keytype = Common.FSKeyType.VarKey;
			} else {
				out.addError(new OutputHierarchy.OutputError(
						Errno.EINVAL, "Invalid keyType " + keytypeParam));
				output.setOutput(out);
				return output;
			}
		}

		if (isParamPresent(DEBUGDB_DELKEYS_PARAM_NAME)) {
			// Keys can only be deleted from a named key-value file, so delkeys without kvfid is
			// refused.
			if (kvfid == null) {
				out.addError(new OutputHierarchy.OutputError(
						Errno.EINVAL, "keylist present, but no kvfid" +
						" specified"));
				output.setOutput(out);
				return output;
			}
			delKeys = KvList.newBuilder();
			String klist = getParamTextValue(DEBUGDB_DELKEYS_PARAM_NAME, 0);
			// Keys are split on commas, so "5,7" gives two entries, each typed by keytype.
			if (klist.contains(MULTI_ARG_SEP)) {
				String[] ks = klist.split(MULTI_ARG_SEP);
				for (String kone : ks) {
					delKeys.addEntries(keyToKvMsg(kone, keytype));
				}
			} else {
				delKeys.addEntries(keyToKvMsg(klist, keytype));
			}
		}
		if (isParamPresent(DEBUGDB_DELFIDS_PARAM_NAME)) {
			delFids = new ArrayList<DeleteAsyncEntry>();
			String flist = getParamTextValue(DEBUGDB_DELFIDS_PARAM_NAME, 0);
			if (flist.contains(MULTI_ARG_SEP)) {
				String[] fs = flist.split(MULTI_ARG_SEP);
				for (String fone : fs) {
					Common.FidMsg fid = MapRCliUtil.stringToFid(fone);
					if (fid == null) {
						out.addError(new OutputHierarchy.OutputError(
								Errno.EINVAL, "Invalid fid " + fone));
						output.setOutput(out);
						return output;
					}
					// Only the first fid sets cid when no kvfid was given, and the request goes to
					// that one container.
					if (cid == 0) {
						cid = fid.getCid();
					}
					DeleteAsyncEntry del = DeleteAsyncEntry
							.newBuilder().setFid(fid).setDelay(false).build();
					delFids.add(del);
				}
			} else {
				Common.FidMsg fid = MapRCliUtil.stringToFid(flist);
				if (fid == null) {
					out.addError(new OutputHierarchy.OutputError(
							Errno.EINVAL, "Invalid fid " + flist));
					output.setOutput(out);
					return output;
				}
				if (cid == 0) {
					cid = fid.getCid();
				}
				DeleteAsyncEntry del = DeleteAsyncEntry
						.newBuilder().setFid(fid).setDelay(false).build();
				delFids.add(del);
			}
		}

		// A request with nothing to delete is refused before any container lookup.
		if (delKeys == null && delFids == null) {
			out.addError(new OutputHierarchy.OutputError(
					Errno.EINVAL, "both delkeys and dellist are empty"));
			output.setOutput(out);
			return output;
		}

		long dbbinding = getBindingForContainer(cid);
		if (dbbinding == -1) {
			out.addError(new OutputHierarchy.OutputError(10009,
					"container " + cid + " lookup failed"));
			return output;
		}

		KvStoreMultiOpDBRequest.Builder req = KvStoreMultiOpDBRequest
				.newBuilder();
		// kvfid is set only when given, so a delfids-only request carries no fid.
		if (kvfid != null) {
			req.setFid(kvfid);
		}

		if (delKeys != null) {
			req.setDelList(delKeys);
		}
		if (delFids != null) {
			for (DeleteAsyncEntry dae : delFids) {
				req.addDeleteAsyncs(dae);
			}
		}
		req.setCreds(getUserCredentials());
		KvStoreMultiOpDBResponse resp;
		try {
			byte[] replyData = Rpc.sendRequest(dbbinding,
					Common.MapRProgramId.FileServerProgramId.getNumber(),
					FSProg.KvStoreMultiOpDBProc.getNumber(), req.build());
			if (replyData == null) {
				LOG.error("Got null reply from RPC");
				out.addError(new OutputHierarchy.OutputError(
						10009, "MultiOpDB failed"));
				return output;
			}
			resp = KvStoreMultiOpDBResponse.parseFrom(replyData);
			OutputHierarchy.OutputNode dout = new OutputHierarchy.OutputNode();
			if (resp.getStatus() == 0) {
				done = true;
			} else {
				out.addError(new OutputHierarchy.OutputError(
						resp.getStatus(), "MultiOpDB failed, Error : "
						+ Errno.toString(resp.getStatus())));
			}
		} catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
		} catch (Exception e) {
			LOG.error("Exception processing MultiOp command");
			out.addError(new OutputHierarchy.OutputError(10009,
					"fs rpc failed"));
		}

		if (done) {
			return new TextCommandOutput("MultiOp done".getBytes());
		}
		return output;
	}

	/**
	 * Makes two calls to the container-lookup service. The first reads the SpInfo spId of the
	 * container's current master server. The second sends a ContainerSwitchMaster request for the
	 * same cid naming that spId. Success returns the text "Switched master"; any failure,
	 * including an empty container list, returns errors in out.
	 */
	private CommandOutput switchMaster() throws CLIProcessingException {
		OutputHierarchy out = new OutputHierarchy();
		CommandOutput output = new CommandOutput();
		output.setOutput(out);
		int cid = getParamIntValue(DEBUGDB_CID_PARAM_NAME, 0);
		ContainerLookupRequest creq = ContainerLookupRequest
				.newBuilder().addContainerId(cid).setCreds(getUserCredentials()).build();
		ContainerLookupResponse resp;
		String spid;
		try {
			byte[] replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
					Common.MapRProgramId.CldbProgramId
							.getNumber(), CLDBProg.ContainerLookupProc.getNumber(),
					creq, CLDBProto.ContainerLookupResponse.class );
			if (replyData == null) {
				LOG.error("Couldn't connect to the CLDB service");
				out.addError(new OutputHierarchy.OutputError(10009,
						"cldb rpc failed"));
				return output;
			}
			resp = ContainerLookupResponse.parseFrom(replyData);
			if (resp.getStatus() != 0) {
				out.addError(new OutputHierarchy.OutputError(
						resp.getStatus(), "Container lookup failed, Error : "
								+ Errno.toString(resp.getStatus())));
				return output;
			}
			// getContainers(0) on an empty list throws, and the generic catch below reports it as
			// a failed lookup.
			spid = resp.getContainers(0).getMServer()
					.getSpInfo().getSpId();
		} catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
		} catch (Exception e) {
			LOG.error("Container lookup failed");
			out.addError(new OutputHierarchy.OutputError(10009,
					"cldb rpc failed"));
			return output;
		}

		boolean done = false;
		ContainerSwitchMasterRequest req = ContainerSwitchMasterRequest
				.newBuilder().setCid(cid).setMasterSpid(spid).setCreds(getUserCredentials()).build();
		ContainerSwitchMasterResponse resp1;
		try {
			byte[] replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
					Common.MapRProgramId.CldbProgramId
							.getNumber(), CLDBProg.ContainerSwitchMasterProc.getNumber(),
					req, CLDBProto.ContainerSwitchMasterResponse.class );
			if (replyData == null) {
				LOG.error("Couldn't connect to the CLDB service");
				out.addError(new OutputHierarchy.OutputError(10009,
						"cldb rpc failed"));
				return output;
			}
			resp1 = ContainerSwitchMasterResponse.parseFrom(replyData);
			if (resp1.getStatus() == 0) {
				done = true;
			} else {
				out.addError(new OutputHierarchy.OutputError(
						resp1.getStatus(), "switchMaster failed, Error : "
								+ Errno.toString(resp1.getStatus())));
			}
		} catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
		} catch (Exception e) {
			LOG.error("Container switchMaster failed");
			out.addError(new OutputHierarchy.OutputError(10009,
					"cldb rpc failed"));
			return output;
		}
		if (done) {
			return new TextCommandOutput("Switched master".getBytes());
		}		
		return output;
	}

	/**
	 * Decides whether one schema record describes the secondary index whose tablet parent is siFid
	 * and, if so, builds the MiniSIndexInfo the range check needs. It returns null both for a
	 * record that does not match and after adding an error for a descriptor that fails to parse.
	 * processTabletParent tells these apart by checking out's errors.
	 */
	private MiniSIndexInfo extractSIndexInfoFromTableReplicaDesc(
			Common.FidMsg schemaFid, KvMsg replicaDescKvMsg, Common.FidMsg siFid,
			OutputHierarchy out) {
		
		// Only records under the replica-index prefix can be descriptors; any other key is skipped
		// with null.
		if (replicaDescKvMsg.getKey().getVarKey().toStringUtf8().startsWith(
				DBInternalDefaults.getDefaultInstance().getReplIdxPrefix())) {
			TableReplicaDesc tableReplicaDesc = null;
			try {
				tableReplicaDesc = TableReplicaDesc
						.parseFrom(replicaDescKvMsg.getValue());
			} catch (InvalidProtocolBufferException ipbe) {
				tableReplicaDesc = null;
			}
			if (tableReplicaDesc == null) {
				LOG.error("Bad table replica descriptor in schema fid " + printableFid(schemaFid));
				out.addError(new OutputHierarchy.OutputError(10009, 
						"Bad table replica descriptor in schema fid " + printableFid(schemaFid)));
				return null;
			}
			// Only descriptors whose replica class name equals the secondary-index class name
			// count, and other replicas of the table are skipped.
			if (tableReplicaDesc.getReplicaClassName().equals(DBInternalDefaults.getDefaultInstance()
					.getReplicaClassNameForSIndex())) {
				SIndexInfo sIndexInfo = tableReplicaDesc.getSiInfo();
				Common.FidMsg replicaDescSIFid = sIndexInfo.getIndexFid();
				// The descriptor must name this exact index fid, so descriptors of other indexes
				// on the same table return null.
				if (Util.compareFidMsg(replicaDescSIFid, siFid) == false) {
					return null; // This is not the replica descriptor entry containing our secondary index tablet fid
				}
				// hashRange is the partition count of the first hash config, or 0 when there is no
				// hashing info or no config; a first config with 16 partitions gives hashRange 16.
				int hashRange = 0;
				if (sIndexInfo.hasHashingInfo()) {
					HashIndexInfo hashingInfo = sIndexInfo.getHashingInfo();
					if (hashingInfo.getHashConfigCount() > 0) {
						hashRange = hashingInfo.getHashConfig(0).getNumPartitions();
					}
				}
				MiniSIndexInfo.Builder miniSIndexInfo = MiniSIndexInfo.newBuilder();
				// The scheme and hash size are set to fixed values rather than read from the
				// descriptor.
				miniSIndexInfo.setHashScheme(HashIndexInfo.Scheme.MURMUR_v2);
				miniSIndexInfo.setHashSize(2);
				miniSIndexInfo.setHashRange(hashRange);
				// releaseVersion is 0 for an index at version v6dot0 and 1 for any other version.
				miniSIndexInfo.setReleaseVersion(sIndexInfo.getVersion() == SIndexInfo.Version.v6dot0 ? 0 : 1);
				// One descendingOrder flag is added per indexed field, in field order, true where
				// the field sorts DESC.
				for (FieldInfo fi : tableReplicaDesc.getSiInfo().getIndexedFieldsList()) {
					miniSIndexInfo.addDescendingOrder(fi.getSortOrder()==SIndexInfo.SIndexOrder.DESC);
				}
				return miniSIndexInfo.build();
			}
		}
		return null;
	}
	
	/**
	 * Given the parent of a tablet, returns secondary-index info when that parent is an index
	 * table, otherwise null. For an FSTKvIndexTable it derives the primary table's fid, reads the
	 * primary's schema fid from its schema key, then scans the schema file's replica descriptors
	 * for the one naming this index. Null can mean not an index, no descriptor found, or a
	 * failure; only a failure also adds an error to out.
	 */
	private MiniSIndexInfo processTabletParent(Common.FidMsg tabletParentFid, boolean fromGfsck, OutputHierarchy out) 
			throws CLIProcessingException {
		// fromGfsck is forwarded on the getattr and on both scans, so the whole lookup runs in the
		// same mode as the calling check.
		GetattrRequest req = GetattrRequest.newBuilder().setNode(
				tabletParentFid).setCreds(getUserCredentials()).setFromGfsck(fromGfsck)
				.build();
		long dbinding = getBindingForContainer(tabletParentFid.getCid());
		if (dbinding == -1) {
			out.addError(new OutputHierarchy.OutputError(10009,
					"container lookup failed"));
			return null;
		}
		GetattrResponse resp;
		try {
			byte[] replyData = Rpc.sendRequest(dbinding,
					Common.MapRProgramId.FileServerProgramId.getNumber(),
					FSProg.GetattrProc.getNumber(), req);
			if (replyData == null) {
				out.addError(new OutputHierarchy.OutputError(
						10009, "getattr rpc failed"));
				return null;
			}
			resp = GetattrResponse.parseFrom(replyData);
			if (resp.getStatus() != 0) {
				out.addError(new OutputHierarchy.OutputError(
						resp.getStatus(), "GetAttr failed, Error : "
								+ Errno.toString(resp.getStatus())));
				return null;
			}
		} catch (MaprSecurityException e) {
			throw new CLIProcessingException("MaprSecurityException Exception", e);
		} catch (Exception e) {
			LOG.error("checkTablet : Exception processing GetAttr RPC to extract table fid");
			out.addError(new OutputHierarchy.OutputError(
					10009, "mfs rpc failed"));
			return null;
		}
		// A parent that is not an index table needs no index info, so null is returned without an
		// error.
		if (resp.getAttr().getSubtype() != Common.FileSubType.FSTKvIndexTable) {
			return null;
		}
		Common.FidMsg pr = resp.getAttr().getParent();
        // The primary fid takes cinum and uniq from the parent attribute but the cid of the index
        // table's container. A parent attribute with cinum 16 and uniq 17 for an index in
        // container 2049 gives 2049.16.17.
        Common.FidMsg primary = Common.FidMsg.newBuilder().setCid(tabletParentFid.getCid()).setCinum(pr.getCinum())
                        .setUniq(pr.getUniq()).build();

		MapRFileSystem fs = MapRCliUtil.getMapRFileSystem();
        Common.FidMsg schemaFid = null;
		try {
			KvStoreKey kStart = KvStoreKey.newBuilder().
					setType(Common.FSKeyType.VarKey).setVarKey(DBInternalDefaults.
							getDefaultInstance().getTableKeyForSchemaBytes()).build();
			// Reads one record starting at the schema key. Its value is parsed as a fid, and only
			// its cinum and uniq are kept, combined with the primary's cid. An empty reply makes
			// getEntries(0) throw, which the catch reports as a failed scan.
			byte[] byteArr = fs.scanKV(clusterName, "/.mapr::fid::"
					+ printableFid(primary), kStart.toByteArray(), null, 1, fromGfsck);
            KvList kvList = KvList.parseFrom(byteArr);
			KvMsg msg = kvList.getEntries(0);
			Common.FidMsg f = Common.FidMsg.parseFrom(msg.getValue());
            Common.FidMsg.Builder sFid = Common.FidMsg.newBuilder();
            schemaFid = sFid.setCid(primary.getCid()).setCinum(f.getCinum())
                    .setUniq(f.getUniq()).build();
            if(schemaFid != null) {
                LOG.info("Schema fid for table "+printableFid(primary)+" is "+printableFid(schemaFid));
            }
		} catch (Exception e) {
			out.addError(new OutputHierarchy.OutputError(10003,
					"scanKV failed to get schemaFid."));
			return null;
		}
		// Scans the schema file's replica-descriptor range, from the replica prefix up to its
		// end-of-range key, with maxkeys 0, and stops at the first record that adds an error or
		// matches.
		try {
			KvStoreKey kStart = KvStoreKey.newBuilder().
					setType(Common.FSKeyType.VarKey).setVarKey(DBInternalDefaults.
							getDefaultInstance().getReplIdxPrefixBytes()).build();
			KvStoreKey kEnd = KvStoreKey.newBuilder().
					setType(Common.FSKeyType.VarKey).setVarKey(DBInternalDefaults.
							getDefaultInstance().getReplIdxEOSBytes()).build();
			byte[] byteArr = fs.scanKV(clusterName, "/.mapr::fid::"
					+ printableFid(schemaFid), kStart.toByteArray(), kEnd.toByteArray(), 0, fromGfsck);
			MiniSIndexInfo msii = null;
			KvList kvList = KvList.parseFrom(byteArr);
			for (KvMsg msg : kvList.getEntriesList()) {
				msii = extractSIndexInfoFromTableReplicaDesc(schemaFid, msg, tabletParentFid, out);
				if (out.getOutputErrors().isEmpty() == false) {
					return null;
				}
				if (msii != null) {
					return msii;
				}
			}
			// With no matching descriptor a warning goes to both the log and standard output, and
			// the range check runs without index info.
			if (msii == null) {
				LOG.info("Warning: no replica descritor was found for the Seconadry Index " + 
						printableFid(tabletParentFid) + ". Proceeding with non secondary index checks.");
				System.out.println("Warning: no replica descritor was found for the Seconadry Index " + 
						printableFid(tabletParentFid) + ". Proceeding with non secondary index checks.");
			}
			return msii;
		} catch (Exception e) {
			out.addError(new OutputHierarchy.OutputError(10003,
					"scanKV failed to get tabletype."));
			return null;
		}
	}

	/**
	 * Checks a tablet's key range on its server. It reads the tablet's parent, gets optional
	 * secondary-index info for that parent, looks up the parent's schema fid and then its table
	 * attributes for the table type and isOLT flag. Finally it sends a TabletRangeCheck request
	 * built from all of these plus the user's keys and flags. Each step reports its own error and
	 * stops the command. On success "TabletRangeCheck done" goes to standard output and the
	 * returned output holds no nodes.
	 */
	private CommandOutput checkTablet() throws CLIProcessingException {
		OutputHierarchy out = new OutputHierarchy();
		CommandOutput output = new CommandOutput();
		output.setOutput(out);
		String fidstr = getParamTextValue(DEBUGDB_FID_PARAM_NAME, 0);
		Common.FidMsg fid = MapRCliUtil.stringToFid(fidstr);
		if (fid == null) {
			out.addError(new OutputHierarchy.OutputError(
					Errno.EINVAL, "Invalid fid " + fidstr));
			output.setOutput(out);
			return output;
		}
		boolean fromGfsck = false;
		if (isParamPresent(DEBUGDB_FROMGFSCK_PARAM_NAME)) {
            fromGfsck = getParamBooleanValue(DEBUGDB_FROMGFSCK_PARAM_NAME, 0);
        }
           
		boolean isRepair = false;
        
		// Repair implies gfsck mode, so requesting repair sends both flags as true even when
		// fromGfsck was not given.
		if (isParamPresent(DEBUGDB_GFSCKREPAIR_PARAM_NAME)) {
            isRepair = getParamBooleanValue(DEBUGDB_GFSCKREPAIR_PARAM_NAME, 0);
            if (isRepair) {
            	// a repair always runs in gfsck mode
            	fromGfsck = true;
            }
        }
		boolean skipRangeCheck = false;
        if (isParamPresent(DEBUGDB_SKIPRANGECHECK_PARAM_NAME)) {
        	skipRangeCheck = getParamBooleanValue(DEBUGDB_SKIPRANGECHECK_PARAM_NAME, 0);
        }

		// Absent start and end keys are sent as empty byte strings.
		ByteString bstart = null;
		if (isParamPresent(DEBUGDB_STARTKEY_PARAM_NAME)) {
			String kstartstr = getParamTextValue(DEBUGDB_STARTKEY_PARAM_NAME, 0);
			bstart = prepareVarKey(kstartstr);
			if (bstart == null) {
				out.addError(new OutputHierarchy.OutputError(
						Errno.EINVAL, "Invalid startkey " + kstartstr));
				output.setOutput(out);
				return output;
			}
		} else {
			bstart = ByteString.EMPTY;
		}

		ByteString bend = null;
		if (isParamPresent(DEBUGDB_ENDKEY_PARAM_NAME)) {
			String kendstr = getParamTextValue(DEBUGDB_ENDKEY_PARAM_NAME, 0);
			bend = prepareVarKey(kendstr);
			if (bend == null) {
				out.addError(new OutputHierarchy.OutputError(
						Errno.EINVAL, "Invalid endkey " + kendstr));
				output.setOutput(out);
				return output;
			}
		} else {
			bend = ByteString.EMPTY;
		}

		String traceFile = getParamTextValue(DEBUGDB_TRACEFILE_PARAM_NAME, 0);

		long dbinding = getBindingForContainer(fid.getCid());
		if (dbinding == -1) {
			out.addError(new OutputHierarchy.OutputError(10009,
					"container lookup failed"));
			return output;
		}
		// The tablet's own getattr carries the fromGfsck flag like every later lookup in this
		// command.
		GetattrRequest req = GetattrRequest.newBuilder().setNode(
				fid).setCreds(getUserCredentials()).setFromGfsck(fromGfsck)
				.build();
		GetattrResponse resp;
		try {
			byte[] replyData = Rpc.sendRequest(dbinding,
					Common.MapRProgramId.FileServerProgramId.getNumber(),
					FSProg.GetattrProc.getNumber(), req);
			if (replyData == null) {
				out.addError(new OutputHierarchy.OutputError(
						10009, "getattr rpc failed"));
				return output;
			}
			resp = GetattrResponse.parseFrom(replyData);
			if (resp.getStatus() != 0) {
				out.addError(new OutputHierarchy.OutputError(
						resp.getStatus(), "GetAttr failed, Error : "
								+ Errno.toString(resp.getStatus())));
				return output;
			}
		} catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
		} catch (Exception e) {
			LOG.error("checkTablet : Exception processing GetAttr RPC to extract table fid");
			out.addError(new OutputHierarchy.OutputError(
					10009, "mfs rpc failed"));
			return output;
		}
		// The parent from the tablet's attributes is the table the tablet belongs to, and every
		// later lookup starts from it.
		Common.FidMsg parent = resp.getAttr().getParent();

		MiniSIndexInfo msii = processTabletParent(parent, fromGfsck, out);
		// processTabletParent returns null both for "not an index" and for failures, so the error
		// list decides whether to stop.
		if (out.getOutputErrors().isEmpty() == false) {
			return output;
		}

		MapRFileSystem fs = MapRCliUtil.getMapRFileSystem();
        Common.FidMsg schemaFid = null;
		try {
			KvStoreKey kStart = KvStoreKey.newBuilder().
					setType(Common.FSKeyType.VarKey).setVarKey(DBInternalDefaults.
							getDefaultInstance().getTableKeyForSchemaBytes()).build();
			// Same schema-key read as in processTabletParent, this time on the tablet's own parent
			// table; an empty reply throws and is reported as a failed scan.
			byte[] byteArr = fs.scanKV(clusterName, "/.mapr::fid::"
					+ printableFid(parent), kStart.toByteArray(), null, 1, fromGfsck);
            KvList kvList = KvList.parseFrom(byteArr);
            Common.FidMsg f = null;
			KvMsg msg = kvList.getEntries(0);
			f = Common.FidMsg.parseFrom(msg.getValue());
            Common.FidMsg.Builder sFid = Common.FidMsg.newBuilder();
            schemaFid = sFid.setCid(parent.getCid()).setCinum(f.getCinum())
                    .setUniq(f.getUniq()).build();
			if(schemaFid != null) {
                LOG.info("Schema fid for tablet "+fidstr+" is "+printableFid(schemaFid));
            }
		} catch (Exception e) {
			out.addError(new OutputHierarchy.OutputError(10003,
					"scanKV failed to get schemaFid."));
			return output;
		}

        // Defaults used when the attribute record does not set them: a binary table that is not
        // OLT.
        Fileserver.MiniInodeMsg.TableType tableType = Fileserver.MiniInodeMsg.TableType.BINARY;
        boolean isOLT = false;
		try {
			KvStoreKey kStart = KvStoreKey.newBuilder().
					setType(Common.FSKeyType.VarKey).setVarKey(DBInternalDefaults.
							getDefaultInstance().getAttrBytes()).build();
			// Reads one record starting at the attribute key of the schema file and parses it as
			// TableAttr. A missing record or a parse failure stops the command with a scan error.
			byte[] byteArr = fs.scanKV(clusterName, "/.mapr::fid::"
					+ printableFid(schemaFid), kStart.toByteArray(), null, 1, fromGfsck);
			KvList kvList = KvList.parseFrom(byteArr);
			KvMsg msg = kvList.getEntries(0);
			TableAttr attr = TableAttr.parseFrom(msg.getValue());
			if (attr.hasJson()) {
				// json true gives TableType.JSON and json false gives BINARY.
				tableType = attr.getJson() ? Fileserver.MiniInodeMsg.TableType.JSON : Fileserver.MiniInodeMsg.TableType.BINARY;
			}
			if (attr.hasIsOLT()) {
				isOLT = attr.getIsOLT();
			}			
		} catch (Exception e) {
			out.addError(new OutputHierarchy.OutputError(10003,
					"scanKV failed to get tabletype."));
			return output;
		}

		long fsinding = getBindingForContainer(fid.getCid());
		if (fsinding == -1) {
			out.addError(new OutputHierarchy.OutputError(10009,
					"container lookup failed"));
			return output;
		}
		boolean done = false;
		TabletRangeCheckRequest.Builder tabletRangeCheckRequestBuilder = TabletRangeCheckRequest.newBuilder();
		// Index info is attached only when processTabletParent found a matching descriptor.
		if (msii != null) {
			tabletRangeCheckRequestBuilder.setMiniSIndexInfo(msii);
		}
		
		// rangeIsPassed is the inverse of skiprangecheck, so the default, without skiprangecheck,
		// sends true.
		TabletRangeCheckRequest treq = tabletRangeCheckRequestBuilder.setTabletFid(fid).setCreds(getUserCredentials())
				.setStartKey(bstart).setEndKey(bend).setTraceFile(traceFile)
				.setIsGfsckRepair(isRepair).setFromGfsck(fromGfsck)
                .setTableType(tableType).setIsOLT(isOLT).setRangeIsPassed(!skipRangeCheck).build();
		TabletRangeCheckResponse tresp;
		try {
			byte[] replyData = Rpc.sendRequest(fsinding,
					Common.MapRProgramId.FileServerProgramId.getNumber(),
					FSProg.TabletRangeCheckProc.getNumber(), treq);
			if (replyData == null) {
				LOG.error("Got null reply from RPC");
				out.addError(new OutputHierarchy.OutputError(10009,
						"fs rpc failed"));
				return output;
			}
			tresp = TabletRangeCheckResponse
					.parseFrom(replyData);
			if (tresp.getStatus() == 0) {
				done = true;
            } else if (tresp.getStatus() == 90) {
            	out.addError(new OutputHierarchy.OutputError(90,
            			"S3 version id check failed! Object found in S3bucket"
                                + " with version id greater than current maximum in"
                                + " metadata"));
            } else {
				out.addError(new OutputHierarchy.OutputError(
						tresp.getStatus(),
						"TabletRangeCheck failed, Error : "
								+ Errno.toString(tresp.getStatus())));
			}
			output.setOutput(out);
		} catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
		} catch (Exception e) {
			LOG.error("Exception processing RangeCheck command");
			out.addError(new OutputHierarchy.OutputError(10009,
					"fs rpc failed"));
		}
		if (done) {
			System.out.println("TabletRangeCheck done");
		}
		return output;
	}

	/**
	 * Asks the container master for a tablet's space usage with TabletStat and prints the same
	 * counters as the dump path: three always, four only when present.
	 */
	private CommandOutput statTablet() throws CLIProcessingException {
		OutputHierarchy out = new OutputHierarchy();
		CommandOutput output = new CommandOutput();
		output.setOutput(out);
		String fidstr = getParamTextValue(DEBUGDB_FID_PARAM_NAME, 0);
		Common.FidMsg fid = MapRCliUtil.stringToFid(fidstr);
		if (fid == null) {
			out.addError(new OutputHierarchy.OutputError(
					Errno.EINVAL, "Invalid fid " + fidstr));
			output.setOutput(out);
			return output;
		}

		long dbinding = getBindingForContainer(fid.getCid());
		if (dbinding == -1) {
			out.addError(new OutputHierarchy.OutputError(10009,
					"container lookup failed"));
			return output;
		}
		TabletStatRequest treq = TabletStatRequest.newBuilder()
				.setTablet(fid).setCreds(getUserCredentials()).build();
		TabletStatResponse tresp;
		try {
			byte[] replyData = Rpc.sendRequest(dbinding,
					Common.MapRProgramId.DBServerProgramId.getNumber(),
					DBProg.TabletStatProc.getNumber(), treq);
			if (replyData == null) {
				LOG.error("Got null reply from RPC");
				out.addError(new OutputHierarchy.OutputError(10009,
						"db rpc failed"));
				return output;
			}
			tresp = TabletStatResponse.parseFrom(replyData);
			if (tresp.getStatus() == 0) {
				OutputHierarchy.OutputNode dout = new OutputHierarchy.OutputNode();
				Dbserver.SpaceUsage usage = tresp.getUsage();
				dout.addChild(new OutputHierarchy.OutputNode(
						"numPhysicalBlocks", usage.getNumPhysicalBlocks()));
				dout.addChild(new OutputHierarchy.OutputNode(
						"numLogicalBlocks", usage.getNumLogicalBlocks()));
				dout.addChild(new OutputHierarchy.OutputNode("numRows", usage
						.getNumRows()));
				if (usage.hasNumRowsWithDelete()) {
					dout.addChild(new OutputHierarchy.OutputNode(
							"numRowsWithDelete", usage.getNumRowsWithDelete()));
				}
				if (usage.hasNumRemoteBlocks()) {
					dout.addChild(new OutputHierarchy.OutputNode(
							"numRemoteBlocks", usage.getNumRemoteBlocks()));
				}
				if (usage.hasNumSpills()) {
					dout.addChild(new OutputHierarchy.OutputNode("numSpills",
							usage.getNumSpills()));
				}
				if (usage.hasNumSegments()) {
					dout.addChild(new OutputHierarchy.OutputNode("numSegments",
							usage.getNumSegments()));
				}
				out.addNode(dout);
			} else {
				out.addError(new OutputHierarchy.OutputError(
						tresp.getStatus(), "TabletStat failed, Error : "
								+ Errno.toString(tresp.getStatus())));
			}
			output.setOutput(out);
		} catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
		} catch (Exception e) {
			LOG.error("Exception processing compact command");
			out.addError(new OutputHierarchy.OutputError(10009,
					"db rpc failed"));
		}
		return output;
	}

	/**
	 * Fetches a tablet's split start keys with GetPartitionSplits and prints each as its own node,
	 * in reply order, with keys rendered by printableKey.
	 */
	private CommandOutput partitionSplits() throws CLIProcessingException {
		OutputHierarchy out = new OutputHierarchy();
		CommandOutput output = new CommandOutput();
		output.setOutput(out);
		String fidstr = getParamTextValue(DEBUGDB_FID_PARAM_NAME, 0);
		Common.FidMsg fid = MapRCliUtil.stringToFid(fidstr);
		if (fid == null) {
			out.addError(new OutputHierarchy.OutputError(
					Errno.EINVAL, "Invalid fid " + fidstr));
			output.setOutput(out);
			return output;
		}

		long dbinding = getBindingForContainer(fid.getCid());
		if (dbinding == -1) {
			out.addError(new OutputHierarchy.OutputError(10009,
					"container lookup failed"));
			return output;
		}
		GetPartitionSplitsRequest treq = GetPartitionSplitsRequest
				.newBuilder().setTablet(fid).setCreds(getUserCredentials()).build();
		GetPartitionSplitsResponse tresp;
		try {
			byte[] replyData = Rpc.sendRequest(dbinding,
					Common.MapRProgramId.DBServerProgramId.getNumber(),
					DBProg.GetPartitionSplitsProc.getNumber(), treq);
			if (replyData == null) {
				LOG.error("Got null reply from RPC");
				out.addError(new OutputHierarchy.OutputError(10009,
						"db rpc failed"));
				return output;
			}
			tresp = GetPartitionSplitsResponse
					.parseFrom(replyData);
			if (tresp.getStatus() == 0) {
				for (ByteString bs : tresp.getStartKeysList()) {
					OutputHierarchy.OutputNode dout = new OutputHierarchy.OutputNode();
					dout.addChild(new OutputHierarchy.OutputNode(
							"startKey", printableKey(bs.toByteArray())));
					out.addNode(dout);
				}
			} else {
				out.addError(new OutputHierarchy.OutputError(tresp
						.getStatus(),
						"GetPartitionSplitsProc failed, Error : "
								+ Errno.toString(tresp.getStatus())));
			}
			output.setOutput(out);
		} catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
		} catch (Exception e) {
			LOG.error("Exception processing compact command");
			out.addError(new OutputHierarchy.OutputError(10009,
					"db rpc failed"));
		}
		return output;
	}
	
	/**
	 * Reads the container id and the two flags, both false when absent, and picks one of the two
	 * listing methods. Both write straight into out and may throw, which executeRealCommand wraps.
	 */
	private CommandOutput inodeScan() throws CLIProcessingException,Exception {
		OutputHierarchy out = new OutputHierarchy();
		CommandOutput output = new CommandOutput();
		output.setOutput(out);
		int cid = getParamIntValue(DEBUGDB_CID_PARAM_NAME, 0);
		boolean verbose = false;
		if(isParamPresent(DEBUGDB_VERBOSE)){
			verbose = getParamBooleanValue(DEBUGDB_VERBOSE, 0);
		}
		boolean onlyFileInodes = false;
		if(isParamPresent(DEBUGDB_ONLY_FILE_INODES)){
			onlyFileInodes = getParamBooleanValue(DEBUGDB_ONLY_FILE_INODES, 0);
		}
		LOG.info("getting inodes for cid:"+cid+", onlyFileInodes:"+((onlyFileInodes)?"true":"false")+", verbose:"+((verbose)?"true":"false"));
		
		if(onlyFileInodes) {
			fileInodeScan(cid, verbose,out);
		} else {
			allInodeScan(cid, verbose,out);
		}
		return output;
	}
	
	/**
	 * Lists a container's inodes in pages of up to 600, starting at inum 0. A failed page is
	 * logged and adds an error to out, which keeps the inodes already listed.
	 */
	private void allInodeScan(int cid, boolean verbose, OutputHierarchy out) throws Exception {
		int status = 0;
		boolean eod = false;
		int startInum = 0;
		boolean hasMoreInodes = true;
		// The container fid and the page size stay fixed for the whole scan; only startInum
		// changes from page to page.
		Common.FidMsg cFid = Common.FidMsg.newBuilder().setCid(cid).setCinum(8).setUniq(0).build();
		ContainerGetInodesResponse resp = null;
		// One adapter instance is reused: SendRequestToCid fills it with each reply, and GetMsg
		// returns the latest one.
		ContainerGetInodesResponseMsgStatus msgStatus = new ContainerGetInodesResponseMsgStatus();
		ContainerGetInodesRequest.Builder req = ContainerGetInodesRequest.newBuilder().setContainerFid(cFid).setCount(600).setCreds(getUserCredentials());
	    while(hasMoreInodes) {
	    	req.setStartInum(startInum);
	    	// A nonzero status here is a failure from SendRequestToCid itself. When it is 0, the
	    	// server's status from the parsed reply takes its place, so both kinds of failure
	    	// share the error path below.
	    	status = fsRpcUtils.SendRequestToCid(cid,true, Common.MapRProgramId.FileServerProgramId.getNumber(), FSProg.ContainerGetInodesProc.getNumber(), req.build(), msgStatus);
	    	if(status == 0) {
	    		resp = msgStatus.GetMsg();
	    		status = resp.getStatus(); 
	    	}
	    	if(status != 0) {
	    		LOG.error("fetching inodes for cid:"+cid+" failed, errCode:"+status);
	    		out.addError(new OutputHierarchy.OutputError(status,
	    				"fetching inodes for cid:"+cid+" failed, Error : " + Errno.toString(status)));
	    		return;
	    	}
	    	List<MiniInodeMsg> inodeList = resp.getInodeList();
	    	for(MiniInodeMsg inode: inodeList) {
	    		Common.FidMsg lFid = Common.FidMsg.newBuilder().setCid(cid).setCinum(inode.getCinum()).setUniq(inode.getUniq()).build();
	    		OutputHierarchy.OutputNode iNode = new OutputHierarchy.OutputNode();
	    		iNode.addChild(new OutputHierarchy.OutputNode("fid",Util.printFidMsg(lFid)));
	    		iNode.addChild(new OutputHierarchy.OutputNode("itype",inode.getItype()));
	    		iNode.addChild(new OutputHierarchy.OutputNode("isubtype",inode.getIsubtype()));
	    		iNode.addChild(new OutputHierarchy.OutputNode("size",inode.getSize()));
	    		if(inode.hasParent()) {
	    			Common.FidMsg pFid = inode.getParent();
	    			// A parent fid with a negative cid is rewritten to this container's cid before
	    			// printing.
	    			if (pFid.getCid() < 0) {
	    				pFid = Common.FidMsg.newBuilder(pFid).setCid(cid).build();
	    			} 
	    			iNode.addChild(new OutputHierarchy.OutputNode("pfid",Util.printFidMsg(pFid)));
	    		}
	    		if(verbose) {
	    			addInodeInfo(inode,iNode);
	    		}
	    		out.addNode(iNode);
	    	}
	    	// Paging ends when the reply sets eof.
	    	hasMoreInodes = !resp.getEof();
	    	if(hasMoreInodes) {
	    		// The next page starts one past the last inode returned, so a page ending at cinum
	    		// 1200 continues at 1201.
	    		startInum = inodeList.get(inodeList.size()-1).getCinum()+1;
	    	}
	    }
	}
	
	/**
	 * Verbose extras for allInodeScan. Each optional field is added only when the reply set it;
	 * mtime goes through Util.printSimpleDateFormat, and inPurge is written as the text true or
	 * false.
	 */
	private void addInodeInfo(MiniInodeMsg inode,OutputHierarchy.OutputNode iNode) {
	 		if(inode.hasNchunks()) {
	 			iNode.addChild(new OutputHierarchy.OutputNode("nchunks",inode.getNchunks()));	
	 		}
	 		if(inode.hasInPurge()) {
	 			iNode.addChild(new OutputHierarchy.OutputNode("inPurge",(inode.getInPurge())?"true":"false"));	
	 		}
	 		if(inode.hasFidmapInum()) {
	 			iNode.addChild(new OutputHierarchy.OutputNode("fidmapInum",inode.getFidmapInum()));
	 		}
	 		if(inode.hasMtime()) {
	 			iNode.addChild(new OutputHierarchy.OutputNode("mtime",Util.printSimpleDateFormat(inode.getMtime())));
	 		}
	 		if(inode.hasUid()) {
	 			iNode.addChild(new OutputHierarchy.OutputNode("uid",inode.getUid()));
	 		}
	 		if(inode.hasGid()) {
	 			iNode.addChild(new OutputHierarchy.OutputNode("gid",inode.getGid()));
	 		}
	 		if(inode.hasDeleteMe()) {
	 			iNode.addChild(new OutputHierarchy.OutputNode("deleteMe",inode.getDeleteMe()));
	 		}
	}

	/**
	 * Lists file inodes through GetInodeAttributes, paging by the cookie the server returns. As in
	 * allInodeScan, a failure is logged and adds an error to out.
	 */
	private void fileInodeScan(int cid, boolean verbose, OutputHierarchy out) throws Exception {
		int status = 0;
		boolean eod = false;
		int totalRpcsToMfs = 0;
		Common.FidMsg cFid = Common.FidMsg.newBuilder().setCid(cid).setCinum(0).setUniq(0).build();
		GetInodeAttributesRequest.Builder req = GetInodeAttributesRequest.newBuilder().setCid(cid);
		GetInodeAttributesResponse resp = null;
		// Starts with an empty cookie, which is not attached to the first request. After that,
		// each reply's cookie is sent back whenever it carries an inum.
		InodeIteratorCookie cookie = InodeIteratorCookie.newBuilder().build();
		InodeScanRespMsgStatus msgStatus = new InodeScanRespMsgStatus();
		do {
			totalRpcsToMfs++;
			if(cookie.hasInum()) {
				LOG.info("fileInodeScan adding endInum:"+cookie.getInum()+" to req cookie");
				req.setCookie(cookie);
			}
			// As in allInodeScan, a zero status from SendRequestToCid is replaced by the server's
			// own status, so one check covers both failures.
			status = fsRpcUtils.SendRequestToCid(cid,true, Common.MapRProgramId.FileServerProgramId.getNumber(), FSProg.GetInodeAttributesProc.getNumber(), req.build(), msgStatus);
			if(status == 0) {
				resp = msgStatus.GetMsg();
				status = resp.getStatus();
			}
			if(status != 0) {
				LOG.error("fetching inodes for cid:"+cid+" failed, errCode:"+status);
				out.addError(new OutputHierarchy.OutputError(status,
						"fetching inodes for cid:"+cid+" failed, Error : " + Errno.toString(status)));
				return;
			}
			// The scan ends only when the reply sets eod to true; a reply without the field keeps
			// the loop going.
			eod = resp.hasEod() && resp.getEod();
			cookie = resp.getCookie();
			// An inode without attributes prints only its fid. With attributes it also gets pFid,
			// rewritten to this container's cid when negative, plus the verbose extras.
			for(Common.InodeMetadata inode: resp.getInodeList().getInodeMetadataList()) {
		    	Common.FidMsg lFid = Common.FidMsg.newBuilder().setCid(cid).setCinum(inode.getInum()).setUniq(inode.getUniq()).build();
	    		OutputHierarchy.OutputNode iNode = new OutputHierarchy.OutputNode();
	    		iNode.addChild(new OutputHierarchy.OutputNode("fid",Util.printFidMsg(lFid)));
	    		if(inode.hasAttributes()){
	    			Common.FidMsg pFid = inode.getAttributes().getPFid();
	    			if(pFid.getCid()<0){
	    				pFid = Common.FidMsg.newBuilder(pFid).setCid(cid).build();
	    			}
	    			iNode.addChild(new OutputHierarchy.OutputNode("pFid",Util.printFidMsg(pFid)));
	    			if(verbose) {
	        			addInodeInfo(inode.getAttributes(),iNode);
	        		}
	    		}
	    		out.addNode(iNode);
			}
		} while (!eod);
		// The count includes every request sent, including the last one that returned eod.
		LOG.info("total rpcs made to mfs to get file inodes :"+totalRpcsToMfs);
	}
	
	/**
	 * Verbose extras for fileInodeScan, read from the inode's attribute message. Each of mtime,
	 * ctime, size, type, uid and gid is added only when present, and the two times go through
	 * Util.printSimpleDateFormat.
	 */
	private void addInodeInfo(Common.AttrWeakMsg inodeAttr, OutputHierarchy.OutputNode iNode) {
		if(inodeAttr.hasMtime()) {
			iNode.addChild(new OutputHierarchy.OutputNode("mtime",Util.printSimpleDateFormat(inodeAttr.getMtime())));
		}
		if(inodeAttr.hasCtime()) {
			iNode.addChild(new OutputHierarchy.OutputNode("ctime",Util.printSimpleDateFormat(inodeAttr.getCtime())));
		}
		if(inodeAttr.hasSize()) {
			iNode.addChild(new OutputHierarchy.OutputNode("size",inodeAttr.getSize()));
		}
		if(inodeAttr.hasType()){
			iNode.addChild(new OutputHierarchy.OutputNode("type",inodeAttr.getType()));
		}
		if(inodeAttr.hasUid()){
			iNode.addChild(new OutputHierarchy.OutputNode("uid",inodeAttr.getUid()));
		}
		if(inodeAttr.hasGid()){
			iNode.addChild(new OutputHierarchy.OutputNode("gid",inodeAttr.getGid()));
		}
		
	}
	
	/**
	 * Adapter that lets FSRpcUtils parse a reply as GetInodeAttributesResponse. init stores the
	 * parsed message, and GetStatus and GetMsg read it, so both are valid only after init has run.
	 */
	private class InodeScanRespMsgStatus implements GetMsgStatus {

		GetInodeAttributesResponse msg;
		@Override
		public void init(byte[] data) throws InvalidProtocolBufferException {
			// Each init replaces msg, so only the latest reply is kept when the instance is reused
			// across pages.
			msg = GetInodeAttributesResponse.parseFrom(data);			
		}

		@Override
		public int GetStatus() {
			return msg.getStatus();
		}

		@Override
		public GetInodeAttributesResponse GetMsg() {
			return msg;
		}
		
	}
	
	/**
	 * Same adapter for ContainerGetInodesResponse, used by allInodeScan. GetStatus and GetMsg read
	 * what the last init parsed.
	 */
	private class ContainerGetInodesResponseMsgStatus implements GetMsgStatus {

		ContainerGetInodesResponse msg;
		@Override
		public void init(byte[] data) throws InvalidProtocolBufferException {
			msg = ContainerGetInodesResponse.parseFrom(data);			
		}

		@Override
		public int GetStatus() {
			return msg.getStatus();
		}

		@Override
		public ContainerGetInodesResponse GetMsg() {
			return msg;
		}
		
	}
}
