/*
 * Implements the "table" command group of the CLI. Each of the eight subcommands declared here
 * (create, edit, delete, genuuid, listrecent, info, copy, copystatus) is a CLICommand with its own
 * parameter map; the same group also nests command groups defined in other classes.
 * executeRealCommand matches the invoked name to a private handler. A handler reads and checks
 * parameters, builds a TableAttr or an argument list, and then does the file system work inside an
 * anonymous FileclientRun for the logged-in user; most failures become errors on the
 * OutputHierarchy. Instance fields such as tableProp and securityPolicyTagList are filled during
 * one run, so getTableProps must run before tableProp is read.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.BinaryString;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.AceHelper;
import com.galvitor.baseutils.utils.AceHelper.DBPermission;
import com.galvitor.cli.common.FileclientRun;
import com.galvitor.cli.common.JobExecutor;
import com.galvitor.cli.common.NodesCommonUtils;
import com.galvitor.cli.common.ServicesEnum;
import com.galvitor.cli.table.RecentTablesListManager;
import com.galvitor.cli.table.RecentTablesListManagers;
import com.galvitor.cli.table.TabletStats;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.LongInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.hbase.CopyMetaHelper;
import com.galvitor.fs.hbase.tools.mapreduce.CopyTable;
import com.galvitor.fs.proto.Common.FileCompressionType;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Dbserver.AccessControlExpression;
import com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr;
import com.galvitor.fs.proto.Dbserver.DBInternalDefaults;
import com.galvitor.fs.proto.Dbserver.SIndexInfo;
import com.galvitor.fs.proto.Dbserver.SchemaFamily;
import com.galvitor.fs.proto.Dbserver.SecurityPolicyIds;
import com.galvitor.fs.proto.Dbserver.SpaceUsage;
import com.galvitor.fs.proto.Dbserver.TableAces;
import com.galvitor.fs.proto.Dbserver.TableAttr;
import com.galvitor.fs.proto.Dbserver.TableMetricsInterval;
import com.galvitor.fs.proto.Dbserver.TableReplicaDesc;
import com.galvitor.fs.proto.Dbserver.TableReplicaListResponse;
import com.galvitor.fs.proto.Dbserver.TabletDesc;
import com.galvitor.fs.proto.Dbserver.TabletStatResponse;
import com.galvitor.fs.tables.TableCreateOptions;
import com.galvitor.fs.tables.TableProperties;
import com.galvitor.fs.util.Fids;
import com.galvitor.org.apache.hadoop.hbase.util.Bytes;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

/**
 * Implements AceHelper.DBPermission so that a running handler can pass itself as the permission
 * source to createTable, modifyTableAttr and modifyDbSecurityPolicy, instead of copying the
 * permission parameters out one by one.
 */
public class DbCommands extends CLIBaseClass implements CLIInterface, AceHelper.DBPermission {

  private static final Logger LOG = Logger.getLogger(DbCommands.class);


  public static final String COLUMNS_PARAM_NAME = "columns";
  public static final String OUTPUT_PARAM_NAME = "output";
  public static final String START_PARAM_NAME = "start";
  public static final String LIMIT_PARAM_NAME = "limit";
  public static final String GET_TABLET_STATS_PARAM_NAME = "gettabletstats";
  private static final String PATH_PARAM_NAME = "path";
  private static final String INDEX_PARAM_NAME = "index";
  private static final String BULKLOAD_PARAM_NAME = "bulkload";
  private static final String WIRE_ENCRYPTION_FROM_POLICIES_PARAM_NAME = "wireencryptionfrompolicies";
  private static final String TABLE_TYPE_PARAM_NAME = "tabletype";
  private static final String TABLE_TYPE_DEF_BIN = "binary";
  private static final String TABLE_TYPE_JSON = "json";
  private static final String AUTOSPLIT_PARAM_NAME = "autosplit";
  private static final String MAX_VALUES_SIZE_IN_MEM_NAME = "maxvalueszinmemindex";
  private static final String REGION_SIZE_MB_NAME = "regionsizemb";
  private static final String RECLAIM_THRESH_PCNT_FOR_PACK_NAME = "reclaimthreshpcntforpack";
  private static final String SIZE_THRESH_PCNT_FOR_PACK_NAME = "sizethreshpcntforpack";
  private static final String MAX_SPILLS_PARAM_NAME = "maxspills";
  private static final String MINI_PACK_PARAM_NAME = "minipack";
  private static final String DELETE_TTL_PARAM_NAME = "deletettl";
  private static final String HAS_REPLICATION_PARAM_NAME = "hasreplication";
  private static final String HAS_INDEX_PARAM_NAME = "hasindex";
  private static final String SYNC_REPL_TIMEOUT_PARAMNAME = "syncrepltimeout";
  private static final String DROP_LARGE_ROWS_PARAM_NAME = "droplargerows";
  private static final String TTL_COMPACT_PARAM_NAME = "ttlcompact";
  private static final String TTL_COMPACT_HRS_PARAM_NAME = "ttlcompacthrs";
  private static final String COPY_META_FROM_PARAM_NAME = "copymetafrom";
  private static final String COPY_META_TYPE_PARAM_NAME = "copymetatype";
  /**
   * Separator used to split the copymetatype value into separate metadata kinds, for example
   * "cfs,aces".
   */
  private static final String MULTI_ARG_SEP = ",";
  /**
   * Bit mask of metadata kinds to copy from the copymetafrom table: 1 is cfs, 2 is attrs, 4 is
   * aces and 8 is splits. The create handler fills it, and it becomes 15 (all four bits) when no
   * type is given.
   */
  private int metaTypeMask = 0;
  /**
   * Tags gathered by validateAndAddSecurityPolicyTags from the securitypolicy parameter. Because
   * it starts empty, a create with no tags still passes a non-null empty list down to the file
   * system call.
   */
  private List<String> securityPolicyTagList = new ArrayList<String>();
  /**
   * Properties of the table being worked on. They are set only through setTableProps, either by
   * getTableProps or by tableInfo's index branch. editTable, tableInfo and copyTable read this
   * field after one of those has run in the same invocation.
   */
  private TableProperties tableProp;
  private static final String PERM_PACK_PARAM_NAME = "packperm";
  private static final String PERM_BULKLOAD_PARAM_NAME = "bulkloadperm";
  private static final String PERM_SPLITMERGE_PARAM_NAME = "splitmergeperm";
  private static final String PERM_CREATERENAMEFAMILY_PARAM_NAME = "createrenamefamilyperm";
  private static final String PERM_DELETEFAMILY_PARAM_NAME = "deletefamilyperm";
  private static final String PERM_ACEADMINACCESS_PARAM_NAME = "adminaccessperm";
  private static final String PERM_REPL_PARAM_NAME = "replperm";
  private static final String PERM_INDEX_PARAM_NAME = "indexperm";
  private static final String PERM_VERSIONS_PARAM_NAME = "defaultversionperm";
  private static final String PERM_COMPRESSION_PARAM_NAME = "defaultcompressionperm";
  private static final String PERM_MEMORY_PARAM_NAME = "defaultmemoryperm";
  private static final String PERM_WRITE_PARAM_NAME = "defaultwriteperm";
  private static final String PERM_TRAVERSE_PARAM_NAME = "defaulttraverseperm";
  private static final String PERM_APPEND_PARAM_NAME = "defaultappendperm";
  private static final String PERM_READ_PARAM_NAME = "defaultreadperm";
  private static final String PERM_UNMASKED_READ_PARAM_NAME = "defaultunmaskedreadperm";
  private static final String PERM_ENCRYPT_PARAM_NAME = "defaultencryptperm";
  private static final String SOURCE_TABLE_NAME = "src";
  private static final String DESTINATION_TABLE_NAME = "dst";
  private static final String REPLICA_PARAM_NAME = "replica";
  private static final String USER_PARAM_NAME = "user";
  private static final String MAX_VER_PARAM_NAME = "maxversions";
  private static final String START_TIME_PARAM_NAME = "starttime";
  private static final String END_TIME_PARAM_NAME = "endtime";
  private static final String USE_MR_PARAM_NAME = "mapreduce";
  private static final String AUDIT_PARAM_NAME = "audit";
  private static final String SECURITY_POLICY_PARAM_NAME = "securitypolicy";
  private static final String METRICS_INTERVAL_PARAM_NAME = "metricsinterval";
  private static final String SPLIT_KEYS_PARAM_NAME = "splitkeys";
  private static final String SYNC_PUT_PARAM_NAME = "syncput";
  private static final String USE_META_CONTAINER_PARAM_NAME = "usemetacontainers";
  private static final String SYSTEM_TABLE_PARAM_NAME = "systemtable";
  private static final String ENABLE_STREAM_METRICS_PARAM_NAME = "enablestreammetrics";

  private static final TableProperties indexProp = new TableProperties(Dbserver.TableAttr.newBuilder().setJson(true).build(),
      Dbserver.TableAces.newBuilder().build(), null, false);

  /**
   * Only path is required. The invisible parameters are accepted on the command line but hidden
   * from usage text. Audit is taken as text here, not as a boolean, so that createTable can also
   * accept "1", "0" and a single space.
   */
  private static final CLICommand createCommand = new CLICommand("create",
    "usage: table create -path <path>",
    DbCommands.class,
    CLICommand.ExecutionTypeEnum.NATIVE,
    new ImmutableMap.Builder()
      .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "path", true, null))
      .put(COPY_META_FROM_PARAM_NAME, new TextInputParameter(COPY_META_FROM_PARAM_NAME, "SrcTablePath", false, null))
      .put(COPY_META_TYPE_PARAM_NAME, new TextInputParameter(COPY_META_TYPE_PARAM_NAME, "all|cfs|aces|splits|attrs", false, null))
      .put("regionsizemb", new LongInputParameter("regionsizemb", "Region Size in MB", false, null))
      .put("autosplit", new BooleanInputParameter("autosplit", "Auto Split table", false, null))
      .put("bulkload", new BooleanInputParameter("bulkload", "Bulk load", false, null))
      .put("audit", new TextInputParameter("audit", "Enable Audit", false, null))
      .put("tabletype", new TextInputParameter("tabletype",
        "Table Type - json or binary. default: binary", false, null))
      .put("packperm", new TextInputParameter("packperm", "Pack Permission settings", false, null))
      .put("bulkloadperm", new TextInputParameter("bulkloadperm", "Bulk load Permission settings", false, null))
      .put("splitmergeperm", new TextInputParameter("splitmergeperm", "Split and Merge Permission settings",
        false, null))
      .put("createrenamefamilyperm", new TextInputParameter("createrenamefamilyperm",
        "Add/Rename Family Permission settings", false, null))
      .put("deletefamilyperm", new TextInputParameter("deletefamilyperm", "Delete Family Permission settings", false, null))
      .put("adminaccessperm", new TextInputParameter("adminaccessperm", "Ace Admin Permission settings",
        false, null))
      .put("replperm", new TextInputParameter("replperm", "Replication Admin Permission settings",
      false, null))
      .put("indexperm", new TextInputParameter("indexperm", "Secondary Index Admin Permission settings",
        false, null))
      .put("defaultversionperm", new TextInputParameter("defaultversionperm",
        "CF Versions Default Permission for binary tabletype", false, null))
      .put("defaultcompressionperm", new TextInputParameter("defaultcompressionperm",
        "CF Compression Default Permission", false, null))
      .put("defaultmemoryperm", new TextInputParameter("defaultmemoryperm",
        "CF Memory Default Permission", false, null))
      .put("defaultreadperm", new TextInputParameter("defaultreadperm",
        "CF Read Default Permission", false, null))
      .put("defaultunmaskedreadperm", new TextInputParameter("defaultunmaskedreadperm",
        "CF Unmasked Read Default Permission", false, null))
      .put("defaultwriteperm", new TextInputParameter("defaultwriteperm",
        "CF Write Default Permission", false, null))
      .put("defaulttraverseperm", new TextInputParameter("defaulttraverseperm",
        "CF Traverse Default Permission for json tabletype", false, null))
      .put("defaultappendperm", new TextInputParameter("defaultappendperm",
        "CF Append Default Permission for binary tabletype", false, null))
      .put("defaultencryptperm", new TextInputParameter("defaultencryptperm",
        "CF Encrypt Default Permission", false, null).setInvisible(true))
      .put(DROP_LARGE_ROWS_PARAM_NAME, new BooleanInputParameter(DROP_LARGE_ROWS_PARAM_NAME,
        "Drop large rows in table", false, null).setInvisible(true))
      .put(TTL_COMPACT_PARAM_NAME, new BooleanInputParameter(TTL_COMPACT_PARAM_NAME,
        "Enable TTL-based compactions", false, null).setInvisible(true))
      .put(TTL_COMPACT_HRS_PARAM_NAME, new IntegerInputParameter(TTL_COMPACT_HRS_PARAM_NAME,
        "Minimum hours between TTL compactions", false, null).setInvisible(true))
      .put(METRICS_INTERVAL_PARAM_NAME, new IntegerInputParameter(METRICS_INTERVAL_PARAM_NAME,
        "Metrics collection interval, in seconds", false, null))
      .put(SECURITY_POLICY_PARAM_NAME, new TextInputParameter(SECURITY_POLICY_PARAM_NAME, "Security policy tags",
        false, null))
      .put(SPLIT_KEYS_PARAM_NAME, new TextInputParameter(SPLIT_KEYS_PARAM_NAME, "Tablet split points", false, null).setInvisible(true))
      .put(SYNC_PUT_PARAM_NAME, new BooleanInputParameter(SYNC_PUT_PARAM_NAME, "sync put attr", false, null).setInvisible(true))
      .put(USE_META_CONTAINER_PARAM_NAME, new BooleanInputParameter(USE_META_CONTAINER_PARAM_NAME, "use meta container", false, null).setInvisible(true))
      .put(SYSTEM_TABLE_PARAM_NAME, new BooleanInputParameter(SYSTEM_TABLE_PARAM_NAME, "Is a system table", false, null).setInvisible(true))
      .build(),
      null)
      .setShortUsage("table create -path <path>");

  /**
   * Edit accepts many invisible tuning knobs (pack thresholds, spills, replication and index
   * flags) that create does not. Here audit is a boolean and is applied through a separate
   * modifyAudit call after the attributes.
   */
  private static final CLICommand editCommand = new CLICommand("edit",
    "usage: table edit -path <path>",
    DbCommands.class,
    CLICommand.ExecutionTypeEnum.NATIVE,
    new ImmutableMap.Builder()
      .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "path", true, null))
      .put("autosplit", new BooleanInputParameter("autosplit", "Auto Split table", false, null))
      .put(MAX_VALUES_SIZE_IN_MEM_NAME, new IntegerInputParameter(MAX_VALUES_SIZE_IN_MEM_NAME, "Max Values Size in Memory",
        false, null).setInvisible(true))
      .put("regionsizemb", new LongInputParameter("regionsizemb", "Region Size in MB", false, null))
      .put("bulkload", new BooleanInputParameter("bulkload", "Bulk load", false, null))
      .put("audit", new BooleanInputParameter("audit", "Enable Audit", false, null))
      .put(RECLAIM_THRESH_PCNT_FOR_PACK_NAME, new IntegerInputParameter(RECLAIM_THRESH_PCNT_FOR_PACK_NAME,
        "Space reclaim percentage threshold to pack", false, null).setInvisible(true))
      .put(SIZE_THRESH_PCNT_FOR_PACK_NAME, new IntegerInputParameter(SIZE_THRESH_PCNT_FOR_PACK_NAME,
        "Size percentage threshold to pack", false, null).setInvisible(true))
      .put(MAX_SPILLS_PARAM_NAME, new IntegerInputParameter(MAX_SPILLS_PARAM_NAME,
        "Max Spills", false, null).setInvisible(true))
      .put(MINI_PACK_PARAM_NAME, new BooleanInputParameter(MINI_PACK_PARAM_NAME,
        "Mini Pack", false, null).setInvisible(true))
      .put(DELETE_TTL_PARAM_NAME, new LongInputParameter(DELETE_TTL_PARAM_NAME,
        "delete TTL in secs", false, null))
      .put(HAS_REPLICATION_PARAM_NAME, new BooleanInputParameter(HAS_REPLICATION_PARAM_NAME,
        "Table has replicaton with other tables", false, null).setInvisible(true))
      .put(HAS_INDEX_PARAM_NAME, new BooleanInputParameter(HAS_INDEX_PARAM_NAME,
        "Table has secondary index", false, null).setInvisible(true))
      .put(SYNC_REPL_TIMEOUT_PARAMNAME, new LongInputParameter(SYNC_REPL_TIMEOUT_PARAMNAME,
        "sync replica timeout in milli secs", false, null).setInvisible(true))
      .put("packperm", new TextInputParameter("packperm", "Pack Permission settings", false, null))
      .put("bulkloadperm", new TextInputParameter("bulkloadperm", "Bulk load Permission settings", false, null))
      .put("splitmergeperm", new TextInputParameter("splitmergeperm", "Split and Merge Permission settings",
        false, null))
      .put(PERM_CREATERENAMEFAMILY_PARAM_NAME, new TextInputParameter(PERM_CREATERENAMEFAMILY_PARAM_NAME,
        "Add/Rename Family Permission settings", false, null))
      .put(PERM_DELETEFAMILY_PARAM_NAME, new TextInputParameter(PERM_DELETEFAMILY_PARAM_NAME,
        "Delete Family Permission settings", false, null))
      .put("adminaccessperm", new TextInputParameter("adminaccessperm", "Ace Admin Permission settings",
        false, null))
      .put("replperm", new TextInputParameter("replperm", "Replication Admin Permission settings",
        false, null))
      .put("indexperm", new TextInputParameter("indexperm", "Secondary Index Admin Permission settings",
        false, null))
      .put(PERM_VERSIONS_PARAM_NAME, new TextInputParameter(PERM_VERSIONS_PARAM_NAME,
        "CF Versions Default Permission for binary tabletype", false, null))
      .put(PERM_COMPRESSION_PARAM_NAME, new TextInputParameter(PERM_COMPRESSION_PARAM_NAME,
        "CF Compression Default Permission", false, null))
      .put(PERM_MEMORY_PARAM_NAME, new TextInputParameter(PERM_MEMORY_PARAM_NAME,
        "CF Memory Default Permission", false, null))
      .put(PERM_READ_PARAM_NAME, new TextInputParameter(PERM_READ_PARAM_NAME,
        "CF Read Default Permission", false, null))
      .put(PERM_UNMASKED_READ_PARAM_NAME, new TextInputParameter(PERM_UNMASKED_READ_PARAM_NAME,
        "CF Unmasked Read Default Permission", false, null))
      .put(PERM_WRITE_PARAM_NAME, new TextInputParameter(PERM_WRITE_PARAM_NAME,
        "CF Write Default Permission", false, null))
      .put(PERM_TRAVERSE_PARAM_NAME, new TextInputParameter(PERM_TRAVERSE_PARAM_NAME,
        "CF Traverse Default Permission for json tabletype", false, null))
      .put(PERM_APPEND_PARAM_NAME, new TextInputParameter(PERM_APPEND_PARAM_NAME,
        "CF Append Default Permission for binary tabletype", false, null))
      .put(PERM_ENCRYPT_PARAM_NAME, new TextInputParameter(PERM_ENCRYPT_PARAM_NAME,
        "CF Encrypt Default Permission", false, null).setInvisible(true))
      .put(DROP_LARGE_ROWS_PARAM_NAME, new BooleanInputParameter(DROP_LARGE_ROWS_PARAM_NAME,
        "Drop large rows in table", false, null).setInvisible(true))
      .put(TTL_COMPACT_PARAM_NAME, new BooleanInputParameter(TTL_COMPACT_PARAM_NAME,
        "Enable TTL-based compactions", false, null).setInvisible(true))
      .put(TTL_COMPACT_HRS_PARAM_NAME, new IntegerInputParameter(TTL_COMPACT_HRS_PARAM_NAME,
        "Minimum hours between TTL compactions", false, null).setInvisible(true))
      .put(METRICS_INTERVAL_PARAM_NAME, new IntegerInputParameter(METRICS_INTERVAL_PARAM_NAME,
        "Metrics collection interval, in seconds", false, null))
      .put(SECURITY_POLICY_PARAM_NAME, new TextInputParameter(SECURITY_POLICY_PARAM_NAME, "Security policy tags",
        false, null).setInvisible(true))
      .put(ENABLE_STREAM_METRICS_PARAM_NAME, new BooleanInputParameter(ENABLE_STREAM_METRICS_PARAM_NAME,
        "Enable Stream metrics", false, null))
      .build(),
      null)
      .setShortUsage("table edit -path <path>");

  /**
   * Delete needs only the table path; deleteTable refuses any path that is not a table.
   */
  private static final CLICommand deleteCommand = new CLICommand("delete",
    "usage: table delete -path <path>",
    DbCommands.class,
    CLICommand.ExecutionTypeEnum.NATIVE,
    new ImmutableMap.Builder()
      .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "path", true, null))
      .build(),
    null)
      .setShortUsage("table delete -path <path>");

  /**
   * Hidden from usage; genTableUuid asks the file system to generate a UUID for an existing table.
   */
  private static final CLICommand genUuidCommand = new CLICommand("genuuid",
      "usage: table genuuid -path <path>",
      DbCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
          .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "path", true, null))
          .build(),
      null)
          .setShortUsage("table genuuid -path <path>")
          .setUsageInVisible(true);

  /**
   * All parameters are optional and invisible. Without path, the command lists the user's recent
   * tables; with path, it checks that one table. The defaults are columns all, output verbose,
   * start 0 and limit Integer.MAX_VALUE.
   */
  private static final CLICommand listRecentCommand = new CLICommand("listrecent",
      "usage: table listrecent -columns <columns> -start <start> -limit <limit>",
      DbCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
          .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "table path", false, null).setInvisible(true))
          .put(COLUMNS_PARAM_NAME, new TextInputParameter(COLUMNS_PARAM_NAME, COLUMNS_PARAM_NAME, false, "all").setInvisible(true))
          .put(OUTPUT_PARAM_NAME, new TextInputParameter(OUTPUT_PARAM_NAME, "verbose|terse", false, "verbose").setInvisible(true))
          .put(START_PARAM_NAME, new IntegerInputParameter(START_PARAM_NAME, START_PARAM_NAME, false, 0).setInvisible(true))
          .put(LIMIT_PARAM_NAME, new IntegerInputParameter(LIMIT_PARAM_NAME, LIMIT_PARAM_NAME, false, Integer.MAX_VALUE).setInvisible(true))
          .build(),
      null)
          .setShortUsage("table listrecent -columns <columns> -start <start> -limit <limit>")
          .setUsageInVisible(true);


  /**
   * Tablet statistics are fetched by default (true); passing -gettabletstats false reports only
   * region count and attributes. Passing index switches the report to that secondary index.
   */
  private static final CLICommand infoCommand = new CLICommand("info",
    "usage: table info -path <path> -columns <columns> -gettabletstats <true|false>",
    DbCommands.class,
    CLICommand.ExecutionTypeEnum.NATIVE,
    new ImmutableMap.Builder()
        .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "table path", true, null))
        .put(INDEX_PARAM_NAME, new TextInputParameter(INDEX_PARAM_NAME, "index name", false, null))
        .put(COLUMNS_PARAM_NAME, new TextInputParameter(COLUMNS_PARAM_NAME, COLUMNS_PARAM_NAME, false, "all").setInvisible(true))
        .put(OUTPUT_PARAM_NAME, new TextInputParameter(OUTPUT_PARAM_NAME, "verbose|terse", false, "verbose").setInvisible(true))
        .put(GET_TABLET_STATS_PARAM_NAME, new BooleanInputParameter(GET_TABLET_STATS_PARAM_NAME, "enable or disable TabletStatProc collection", false, true))
      .build(),
    null)
        .setShortUsage(
          "table info -path <path> -columns <columns> -gettabletstats <true|false>");

  /**
   * The mapreduce and bulkload flags both default to true, so copyTable attempts a MapReduce copy
   * whenever a job tracker or resource manager is reachable. The user parameter is accepted but
   * must match the logged-in user.
   */
  private static final CLICommand copyCommand = new CLICommand("copy",
      "usage: table copy -src <path> -dst <path> -columns <cf1[:col1],cf2,...> -maxversions <num> -starttime <start> -endtime <end>",
      DbCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
          .put(SOURCE_TABLE_NAME, new TextInputParameter(SOURCE_TABLE_NAME, "sourcetable", true, null))
          .put(DESTINATION_TABLE_NAME, new TextInputParameter(DESTINATION_TABLE_NAME, "destinationTable", true, null))
          .put(COLUMNS_PARAM_NAME, new TextInputParameter(COLUMNS_PARAM_NAME, "comma separated list of <family>[:<column>]", false, null))
          .put(MAX_VER_PARAM_NAME, new IntegerInputParameter(MAX_VER_PARAM_NAME, "max versions to copy", false, null))
          .put(START_TIME_PARAM_NAME, new LongInputParameter(START_TIME_PARAM_NAME, "only copy columns from starttime (inclusive)", false, null))
          .put(END_TIME_PARAM_NAME, new LongInputParameter(END_TIME_PARAM_NAME, "only copy columns until endtime (exclusive)", false, null))
          .put(USE_MR_PARAM_NAME, new BooleanInputParameter(USE_MR_PARAM_NAME, "enable (if resources required to run MapReduce are available) or disable use of MapReduce", false, true))
              .put(BULKLOAD_PARAM_NAME, new BooleanInputParameter(BULKLOAD_PARAM_NAME, "enable or disable use of BulkLoad with MapReduce is used", false, true))
              .put(TABLE_TYPE_PARAM_NAME, new TextInputParameter(TABLE_TYPE_PARAM_NAME,
                      "Table Type - json or binary. default: binary", false, null))
              .put(USER_PARAM_NAME, new TextInputParameter(USER_PARAM_NAME, "user", false, null))
      .build(),
    null)
        .setUsageInVisible(true)
       .setShortUsage(
          "table copy -sourceTable <path> -destinationTable <path>");

  /**
   * Reports the status that JobExecutor keeps under the key made from the transformed source and
   * destination paths.
   */
  private static final CLICommand copyStatusCommand = new CLICommand("copystatus",
    "usage: table copystatus -srctable <path> -dsttable <path>",
    DbCommands.class,
    CLICommand.ExecutionTypeEnum.NATIVE,
    new ImmutableMap.Builder()
      .put(SOURCE_TABLE_NAME, new TextInputParameter(SOURCE_TABLE_NAME, "sourcetable", true, null))
      .put(DESTINATION_TABLE_NAME, new TextInputParameter(DESTINATION_TABLE_NAME, "destinationTable", true, null))
      .build(),
      null)
      .setUsageInVisible(true)
      .setShortUsage(
      "table copystatus -sourceTable <path> -destinationTable <path>");

  /**
   * Top-level "table" command. It only prints usage itself; each nested CLICommand, including the
   * groups from the other Db*Commands classes, carries its own handler class.
   */
  public static final CLICommand tableCommands = new CLICommand("table",
    "table",
    CLIUsageOnlyCommand.class,
    CLICommand.ExecutionTypeEnum.NATIVE,
    new CLICommand[]{createCommand, editCommand, deleteCommand, genUuidCommand, listRecentCommand, infoCommand, copyCommand, copyStatusCommand, DbMetadataCommands.metadataCommands, DbCfCommands.cfCommands, DbRegionCommands.regionCommands, DbReplicaCommands.replicaCommands, DbUpstreamCommands.upstreamCommands, DbIndexCommands.indexCommands, ChangeLogReplicaCommands.replicaCommands, DbSecurityPolicyCommands.DbSecurityPolicyCommands})
    .setShortUsage(
      "table [create|edit|delete|listrecent|metadata|info|cf|region|replica|upstream|index|changelog|securitypolicy]");

  /**
   * Maps verbose output field names to the short names used when output is "terse", for example
   * totalrows becomes tr and path becomes p; getOutputFieldName performs the lookup.
   */
  private static final Map<String, String> verboseToTerseMap = new ImmutableMap.Builder<String, String>()
    .put(PATH_PARAM_NAME, "p")
    .put(AUTOSPLIT_PARAM_NAME, "as")
    .put(BULKLOAD_PARAM_NAME, "bl")
    .put(TABLE_TYPE_PARAM_NAME, "tt")
    .put(MAX_VALUES_SIZE_IN_MEM_NAME, "mvmi")
    .put(REGION_SIZE_MB_NAME, "rsmb")
    .put(RECLAIM_THRESH_PCNT_FOR_PACK_NAME, "rtfp")
    .put(DROP_LARGE_ROWS_PARAM_NAME, "dlr")
    .put(TTL_COMPACT_PARAM_NAME, "ttlc")
    .put(TTL_COMPACT_HRS_PARAM_NAME, "ttlhrs")
    .put(PERM_PACK_PARAM_NAME, "ppack")
    .put(PERM_BULKLOAD_PARAM_NAME, "blperm")
    .put(PERM_ACEADMINACCESS_PARAM_NAME, "aaperm")
    .put(PERM_REPL_PARAM_NAME, "rperm")
    .put(PERM_INDEX_PARAM_NAME, "siperm")
    .put(PERM_SPLITMERGE_PARAM_NAME, "smperm")
    .put(PERM_CREATERENAMEFAMILY_PARAM_NAME, "crfperm")
    .put(PERM_DELETEFAMILY_PARAM_NAME, "dfperm")
    .put(PERM_VERSIONS_PARAM_NAME, "pver")
    .put(PERM_COMPRESSION_PARAM_NAME, "pcomp")
    .put(PERM_MEMORY_PARAM_NAME, "pmem")
    .put(PERM_READ_PARAM_NAME, "pread")
    .put(PERM_UNMASKED_READ_PARAM_NAME, "punmasked")
    .put(PERM_WRITE_PARAM_NAME, "pwrite")
    .put(PERM_ENCRYPT_PARAM_NAME, "pencrypt")
    .put(PERM_APPEND_PARAM_NAME, "pappend")
    .put("totalrows", "tr")
    .put("totalphysicalsize", "tps")
    .put("totallogicalsize", "tls")
    .put("totalcopypendingsize", "tcps")
    .put("totalnumberofspills", "tsp")
    .put("totalnumberofsegments", "tsg")
    .put("securitypolicy", "sp")
    .put(WIRE_ENCRYPTION_FROM_POLICIES_PARAM_NAME, "wirep")
    .build();

  /**
   * Column family attributes given to the default column family that createTable adds right after
   * creating a JSON table.
   */
  public static final ColumnFamilyAttr JSON_DEFAULT_COL_FAM_ATTR;
  static {
    // The default family is not in memory, keeps at most 1 version and at least 0, and uses LZ4
    // compression. It takes its name from the DBInternalDefaults default instance, so it always
    // matches the JSON default family name used in createTable.
    SchemaFamily.Builder schemaFamily = SchemaFamily.newBuilder().setInMemory(false).setMinVersions(0).setMaxVersions(1)
            .setCompression(FileCompressionType.FCT_LZ4).setName(DBInternalDefaults.getDefaultInstance().getJsonDefaultCFName());
    ColumnFamilyAttr.Builder cfAttr = ColumnFamilyAttr.newBuilder().setSchFamily(schemaFamily);
    JSON_DEFAULT_COL_FAM_ATTR = cfAttr.build();
  }

  public DbCommands(ProcessedInput input, CLICommand command) {
    super(input, command);
  }

  /**
   * Runs the subcommand that matches the invoked name and returns output whose hierarchy collects
   * the nodes and errors the handler adds.
   */
  public CommandOutput executeRealCommand()
    throws CLIProcessingException {
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    CommandOutput output = new CommandOutput();
    output.setOutput(out);
    // On failed validation the empty output is returned at once; no handler runs.
    if (!super.validateInput()) {
      return output;
    }
    // Names are compared case-insensitively. A name matching none of the eight branches yields
    // empty output with no error.
    if (cliCommand.getCommandName().equalsIgnoreCase(createCommand.getCommandName())) {
      createTable(out);
    } else if (cliCommand.getCommandName().equalsIgnoreCase(editCommand.getCommandName())) {
      editTable(out);
    } else if (cliCommand.getCommandName().equalsIgnoreCase(deleteCommand.getCommandName())) {
      deleteTable(out);
    } else if (cliCommand.getCommandName().equalsIgnoreCase(genUuidCommand.getCommandName())) {
      genTableUuid(out);
    } else if (cliCommand.getCommandName().equalsIgnoreCase(listRecentCommand.getCommandName())) {
      listRecentTables(out);
    } else if (cliCommand.getCommandName().equalsIgnoreCase(infoCommand.getCommandName())) {
      tableInfo(out);
    } else if (cliCommand.getCommandName().equalsIgnoreCase(copyCommand.getCommandName())) {
      copyTable(out);
    } else if (cliCommand.getCommandName().equalsIgnoreCase(copyStatusCommand.getCommandName())) {
      copyTableStatus(out);
    }
    return output;
  }

  /**
   * Parses and checks every create parameter, returning early with a single error on the first
   * problem, then hands the values to the static createTable. Parameters left out stay null so the
   * attribute builder skips them.
   */
  private void createTable(CommandOutput.OutputHierarchy out)
    throws CLIProcessingException {
    try {
      // -1 means the audit parameter was not given. "true"/"1" maps to 1, "false"/"0" to 0, and a
      // single space leaves -1; any other text is rejected with error 22.
      int auditValue = -1;
      if (isParamPresent(AUDIT_PARAM_NAME)) {
        String auditStr = getParamTextValue(AUDIT_PARAM_NAME, 0);
        if (auditStr.equals("true") || auditStr.equals("1")) {
          auditValue = 1;
        } else if (auditStr.equals("false") || auditStr.equals("0")) {
          auditValue = 0;
        } else if (auditStr.equals(" ")) {
          // do nothing
        } else {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(
            22, "audit value can only be true/false"));
          return;
        }
      }
      // Relative paths are resolved under /user/<login>, and backslashes become slashes, before
      // any check uses the path.
      String path = getTransformedPath(getParamTextValue(PATH_PARAM_NAME, 0), getUserLoginId());
      // Boxed types are used so that null marks "not given", which the static createTable treats
      // as "leave the attribute unset".
      Boolean autosplit = null;
      Boolean bulkload = null;
      Boolean droplarge = null;
      Boolean ttlcompact = null;
      Boolean isJson = null;
      Integer ttlcompacthrs = null;
      Long regionsize = null;

      if (isParamPresent(AUTOSPLIT_PARAM_NAME)) {
        autosplit = getParamBooleanValue(AUTOSPLIT_PARAM_NAME, 0);
      }
      if (isParamPresent(BULKLOAD_PARAM_NAME)) {
        bulkload = getParamBooleanValue(BULKLOAD_PARAM_NAME, 0);
      }
      // The table type is matched case-insensitively against binary and json, and anything else
      // ends the command. Without the parameter the table is binary, so isJson is never null after
      // this block.
      if (isParamPresent(TABLE_TYPE_PARAM_NAME)) {
        String tableType = getParamTextValue(TABLE_TYPE_PARAM_NAME, 0);
        if (!tableType.toLowerCase().equals(TABLE_TYPE_DEF_BIN)
                && !tableType.toLowerCase().equals(TABLE_TYPE_JSON)) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(
                  10003, "Create table -> Path: " + path +
                  " - table type cannot be " + tableType + ". Choose one of binary or json."));
          return;
        }
        isJson = tableType.toLowerCase().equals(TABLE_TYPE_JSON);
      } else {
        isJson = false;
      }
      String splitKeys = null;
      List<String> splitPoints = null;
      // Comma-separated split points, for example "k1,k2" gives two keys. They are kept as strings
      // and encoded later according to the table type.
      if (isParamPresent(SPLIT_KEYS_PARAM_NAME)) {
          splitKeys = getParamTextValue(SPLIT_KEYS_PARAM_NAME, 0);
          if (splitKeys != null) {
            splitPoints = Arrays.asList(splitKeys.split(","));
          }
      }
      if (isParamPresent(REGION_SIZE_MB_NAME)) {
        regionsize = getParamLongValue(REGION_SIZE_MB_NAME, 0);
        // Region size below 256 MB is rejected; for example 128 fails and 256 passes.
        if (regionsize < 256) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(
            22, "attr " + REGION_SIZE_MB_NAME + " value must be >= 256"));
          return;
        }
      }
      if (isParamPresent(DROP_LARGE_ROWS_PARAM_NAME)) {
        droplarge = getParamBooleanValue(DROP_LARGE_ROWS_PARAM_NAME, 0);
      }
      if (isParamPresent(TTL_COMPACT_PARAM_NAME)) {
        ttlcompact = getParamBooleanValue(TTL_COMPACT_PARAM_NAME, 0);
      }
      // ttlcompacthrs is accepted only when ttlcompact was given as true in the same call. A
      // missing or false ttlcompact causes an error, so the hours never reach an attribute without
      // the flag.
      if (isParamPresent(TTL_COMPACT_HRS_PARAM_NAME)) {
        if (ttlcompact == null || !ttlcompact) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(
            22, "attr " + TTL_COMPACT_HRS_PARAM_NAME +
            " can only be set when " + TTL_COMPACT_PARAM_NAME + " is set to true"));
          return;
        }
        ttlcompacthrs = getParamIntValue(TTL_COMPACT_HRS_PARAM_NAME, 0);
      }
      Integer  metricsInterval = null;
      if (isParamPresent(METRICS_INTERVAL_PARAM_NAME)) {
        metricsInterval = getParamIntValue(METRICS_INTERVAL_PARAM_NAME, 0);
        // The protobuf enum valueOf(int) returns null for a number that is not an enum value, and
        // that null is how an interval outside the allowed set is detected.
        TableMetricsInterval interval = Dbserver.TableMetricsInterval.valueOf(metricsInterval);
        if (interval == null) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(
              22, "attr " + METRICS_INTERVAL_PARAM_NAME +
              " can only be 10, 60, 600 (seconds)"));
          return;
        }
      }
      // srcPath is non-null only when copymetafrom was given; the static createTable then copies
      // metadata from that table instead of creating from scratch.
      String srcPath = isParamPresent(COPY_META_FROM_PARAM_NAME) ?
        getParamTextValue(COPY_META_FROM_PARAM_NAME, 0) : null;
      // Copying metadata and giving explicit split keys are mutually exclusive. Note that this
      // check runs only when copymetatype is present.
      if (isParamPresent(COPY_META_TYPE_PARAM_NAME)) {
        if(splitKeys != null){
          out.addError(new CommandOutput.OutputHierarchy.OutputError(
              22, "copyMetaFrom cannot be specified along with splitKeys"));
          return;
        }
        if (!isParamPresent(COPY_META_FROM_PARAM_NAME)) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(
            22, "copyMetaType provided without specifying copyMetaFrom"));
          return;
        }
        String metaStr = getParamTextValue(COPY_META_TYPE_PARAM_NAME, 0);
        // Each listed kind ORs in its bit; for example "cfs,aces" gives 1|4 = 5 and "attrs,splits"
        // gives 2|8 = 10. An unknown kind stops the command.
        for (String metaType : metaStr.split(MULTI_ARG_SEP)) {
          if (metaType.equals("all")) {
            // "all" sets every bit (1|2|4|8 = 15) and stops the loop, so kinds after it are not
            // checked.
            metaTypeMask = 15;
            break;
          } else if (metaType.equals("cfs")) {
            metaTypeMask |= 1;
          } else if (metaType.equals("attrs")) {
            metaTypeMask |= 2;
          } else if (metaType.equals("aces")) {
            metaTypeMask |= 4;
          } else if (metaType.equals("splits")) {
            metaTypeMask |= 8;
          } else {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(
              22, "Invalid MetaType specified " + metaType));
            return;
          }
        }
      } else {
        // When no type is listed, all metadata kinds are copied by default; this only matters if
        // copymetafrom is set.
        metaTypeMask = 15;
      }
      // Tags are checked with empty tags not allowed (allowNullTags false), and only then is the
      // table type checked. So an invalid tag list on a binary table reports the tag error first.
      if (isParamPresent(SECURITY_POLICY_PARAM_NAME)) {
        String securityPolicyTags = getParamTextValue(SECURITY_POLICY_PARAM_NAME, 0);
        if (!validateAndAddSecurityPolicyTags(securityPolicyTagList, securityPolicyTags, false)) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(
              22, "Invalid security policy tag. Specify non-null comma-separated tags").
              setField(SECURITY_POLICY_PARAM_NAME));
          return;
        }
        // Security policy tags are only applicable to json tables
        if (!isJson) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(
              22, "Security policy tags are supported for JSON DB tables only").
              setField(SECURITY_POLICY_PARAM_NAME));
          return;
        }
      }
      // The syncput, usemetacontainers and systemtable flags default to false, and the static
      // createTable acts on them only when true.
      boolean syncPut = false;
      if (isParamPresent(SYNC_PUT_PARAM_NAME)) {
        syncPut = getParamBooleanValue(SYNC_PUT_PARAM_NAME, 0);
      }
      boolean isMeta = false;
      if(isParamPresent(USE_META_CONTAINER_PARAM_NAME)) {
	isMeta = getParamBooleanValue(USE_META_CONTAINER_PARAM_NAME, 0);
      }
      boolean isSystem = false;
      if (isParamPresent(SYSTEM_TABLE_PARAM_NAME)) {
        isSystem = getParamBooleanValue(SYSTEM_TABLE_PARAM_NAME, 0);
      }
      // The handler passes itself as the DBPermission and passes a null column family list. Any
      // IOException or CLIProcessingException from the file system work is caught below and turned
      // into an error.
      createTable(path, autosplit, bulkload, regionsize, droplarge, ttlcompact, ttlcompacthrs, getUserLoginId(),
        srcPath, this, metaTypeMask, null, auditValue, isJson,
        metricsInterval, securityPolicyTagList, splitPoints, syncPut, isMeta, isSystem);
    } catch (CLIProcessingException e) {
      // Parameter and processing failures are reported with code 22, and I/O failures with code
      // 10003.
      out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
    } catch (java.io.IOException e) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
    }
  }

  /**
   * Shorter overload for callers without security tags, split points or the syncput, meta and
   * system flags. It forwards nulls and false for all of those.
   */
  public static void createTable(String path, Boolean autoSplit, Boolean bulkLoad,
      Long regionSize, Boolean dropLarge, Boolean ttlCompact, Integer ttlCompactHrs,
      String user, String srcPath, AceHelper.DBPermission dbPerm,
      int metaTypeMask, List<String> cfList, int auditValue, Boolean isJson, Integer metricsInterval)
      throws IOException, CLIProcessingException {
    createTable(path, autoSplit, bulkLoad, regionSize, dropLarge, ttlCompact, ttlCompactHrs, user,
        srcPath, dbPerm, metaTypeMask, cfList, auditValue, isJson, metricsInterval, null, null,
        false, false, false);
  }

  /**
   * Builds a TableAttr from the non-null arguments and, running as the given user, either copies
   * metadata from srcPath or creates a new table. It then records the path in the user's recent
   * tables list. Validation is left to the caller; for example, metricsInterval must already map
   * to a TableMetricsInterval value.
   */
  public static void createTable(String path, Boolean autoSplit, Boolean bulkLoad,
                                 Long regionSize, Boolean dropLarge, Boolean ttlCompact, Integer ttlCompactHrs,
                                 String user, String srcPath, AceHelper.DBPermission dbPerm,
                                 int metaTypeMask, List<String> cfList, int auditValue, Boolean isJson, Integer metricsInterval,
                                 List<String> securityPolicyTagList, List<String> splitPoints, boolean syncPut, boolean isMeta,
                                 boolean isSystem)
    throws IOException, CLIProcessingException {

    if(LOG.isDebugEnabled()){
      LOG.debug("Attempting to create table for user: " + user);
    }
      
    // Only the fields whose argument is non-null are set, so unset fields keep their protobuf
    // defaults on the server side.
    TableAttr.Builder attrBuilder = TableAttr.newBuilder();
    if (autoSplit != null) {
      attrBuilder.setAutoSplit(autoSplit);
    }
    if (bulkLoad != null) {
      attrBuilder.setBulkLoad(bulkLoad);
    }
    if (regionSize != null) {
      attrBuilder.setRegionSizeMB(regionSize);
    }
    if (dropLarge != null) {
      attrBuilder.setDropLargeRows(dropLarge);
    }
    // The hours are applied only together with the ttlCompaction flag; a non-null ttlCompactHrs
    // with a null ttlCompact is dropped.
    if (ttlCompact != null) {
      attrBuilder.setTtlCompaction(ttlCompact);
      if (ttlCompactHrs != null) {
        attrBuilder.setTtlCompactionHrs(ttlCompactHrs);
      }
    }
    if (isJson != null) {
      attrBuilder.setJson(isJson);
    }
    // The interval number is turned into the enum again here. An unchecked value gives null from
    // valueOf, and the builder would reject that.
    if (metricsInterval !=null) {
      attrBuilder.setMetricsInterval(Dbserver.TableMetricsInterval.valueOf(metricsInterval));
    }
    // syncPut and isMeta are set only when true, so false leaves the field unset rather than
    // writing false explicitly.
    if (syncPut) {
      attrBuilder.setEnableSyncPut(syncPut);
    }
    if (isMeta) {
      attrBuilder.setIsMeta(true);
    }
    // Built before the anonymous FileclientRun so that the final attribute can be captured by
    // runAsProxyUser.
    final TableAttr attr = attrBuilder.build();

    // The file system calls go in runAsProxyUser of an anonymous FileclientRun for the user, and
    // nothing after construction calls it. Exceptions thrown inside propagate to the caller of
    // createTable.
    new FileclientRun(user) {
      @Override
      public void runAsProxyUser() throws IOException, CLIProcessingException {

        // The copy-metadata branch uses metaTypeMask, attr and cfList only. Split points, audit,
        // security tags, isSystem and the JSON default family creation apply only to the
        // from-scratch branch.
        if (srcPath != null) {
          CopyMetaHelper.createTable(srcPath, path, metaTypeMask, attr, cfList);
        } else {
          MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();

          // Split keys stay null unless at least one point was given. JSON tables encode each
          // point with IdCodec.encodeAsBytes, and binary tables parse it with Bytes.toBytesBinary,
          // so the same text can give different bytes per table type.
          byte[][] encodedSplitKeys = null;
          if (splitPoints != null && splitPoints.size() > 0) {
            encodedSplitKeys = new byte[splitPoints.size()][];
            for (int i = 0; i < splitPoints.size(); i++) {
              if (isJson)
                encodedSplitKeys[i] = IdCodec.encodeAsBytes(splitPoints.get(i));
              else
                encodedSplitKeys[i] = Bytes.toBytesBinary(splitPoints.get(i));
            }
          }
          Path tablePath = new Path(path);
          // The system flag is passed through TableCreateOptions, not through TableAttr.
          TableCreateOptions options = new TableCreateOptions().setSystem(isSystem);
          mfs.createTable(tablePath, user, attr, dbPerm, encodedSplitKeys, auditValue, securityPolicyTagList, options);
          // A JSON table gets its default column family right after creation, with
          // JSON_DEFAULT_COL_FAM_ATTR. If creation fails this step is never reached.
          if (isJson) {
            mfs.createColumnFamily(new Path(path), DBInternalDefaults.getDefaultInstance().getJsonDefaultCFName(), JSON_DEFAULT_COL_FAM_ATTR, null);
          }
        }
          // Runs for both branches, and only after the table exists, so a failed create never adds
          // the path to the recent list.
          RecentTablesListManagers.getRecentTablesListManagerForUser(user).add(path);
      }
    }; // Anonymous subclass of FileclientRun
  }

  /**
   * Changes only the attributes named on the command line. The current attributes are read first
   * to learn whether the table is JSON, since security tags are allowed only on JSON tables. The
   * work runs as the logged-in user, with security policy first, then attributes, then audit.
   */
  private void editTable(CommandOutput.OutputHierarchy out)
    throws CLIProcessingException {
    try {
      String path = getTransformedPath(getParamTextValue(PATH_PARAM_NAME, 0), getUserLoginId());

      // get the original values of table props
      TableAttr oldTableAttr = MapRCliUtil.getMapRFileSystem()
        .getTableProperties(new Path(path)).getAttr();
      // The existing table type is the fallback; a tabletype parameter in the same call overrides
      // it for the later security tag check.
      boolean isJson = oldTableAttr.getJson();

      // A fresh builder, not a copy of oldTableAttr, so modifyTableAttr receives only the fields
      // given in this call.
      TableAttr.Builder builder = TableAttr.newBuilder();
      if (isParamPresent(AUTOSPLIT_PARAM_NAME)) {
        builder.setAutoSplit(getParamBooleanValue(AUTOSPLIT_PARAM_NAME, 0));
      }
      if (isParamPresent(BULKLOAD_PARAM_NAME)) {
        builder.setBulkLoad(getParamBooleanValue(BULKLOAD_PARAM_NAME, 0));
      }
      // The same binary/json check as in create. Here a valid value is also written into the new
      // attributes.
      if (isParamPresent(TABLE_TYPE_PARAM_NAME)) {
        String tableType = getParamTextValue(TABLE_TYPE_PARAM_NAME, 0);
          if (!tableType.toLowerCase().equals(TABLE_TYPE_DEF_BIN)
                  && !tableType.toLowerCase().equals(TABLE_TYPE_JSON)) {
              out.addError(new CommandOutput.OutputHierarchy.OutputError(
                      10003, "Edit table -> Path: " + path +
                      " - table type cannot be " + tableType + ". Choose one of binary or json."));
              return;
          }
          isJson = tableType.toLowerCase().equals(TABLE_TYPE_JSON);
          builder.setJson(isJson);
      }
      if (isParamPresent(METRICS_INTERVAL_PARAM_NAME)) {
        int intervalSeconds = getParamIntValue(METRICS_INTERVAL_PARAM_NAME, 0);
        TableMetricsInterval interval = Dbserver.TableMetricsInterval.valueOf(intervalSeconds);
        if (interval == null) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
              "attr " + METRICS_INTERVAL_PARAM_NAME + " can be 10, 60, 600 (seconds)"));
          return;
        }
        builder.setMetricsInterval(interval);
      }
      if (isParamPresent(MAX_VALUES_SIZE_IN_MEM_NAME)) {
        int maxval = getParamIntValue(MAX_VALUES_SIZE_IN_MEM_NAME, 0);
        // Zero and negative values are rejected; for example 0 fails and 1 passes.
        if (maxval <= 0) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(
            22, "attr " + MAX_VALUES_SIZE_IN_MEM_NAME + " value must be >= 0"));
          return;
        }
        builder.setMaxValueSzInMemIndex(maxval);
      }
      if (isParamPresent(REGION_SIZE_MB_NAME)) {
        long regionsize = getParamLongValue(REGION_SIZE_MB_NAME, 0);
        if (regionsize < 256) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(
            22, "attr " + REGION_SIZE_MB_NAME + " value must be >= 256"));
          return;
        }
        builder.setRegionSizeMB(regionsize);
      }
      if (isParamPresent(RECLAIM_THRESH_PCNT_FOR_PACK_NAME)) {
        int val = getParamIntValue(RECLAIM_THRESH_PCNT_FOR_PACK_NAME, 0);
        // The reclaim threshold must lie in 0..100 inclusive; for example 100 passes and 101
        // fails.
        if (val < 0 || val > 100) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(
            22, "attr " + RECLAIM_THRESH_PCNT_FOR_PACK_NAME +
            " value must be >=0 and <= 100"));
          return;
        }
        builder.setReclaimThreshPcntForPack(val);
      }
      if (isParamPresent(SIZE_THRESH_PCNT_FOR_PACK_NAME)) {
        int val = getParamIntValue(SIZE_THRESH_PCNT_FOR_PACK_NAME, 0);
        // Valid values are 0 or more than 100; for example 0 and 150 pass, while 50 and 100 fail.
        if ((val != 0) && (val <= 100)) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(
            22, "attr " + SIZE_THRESH_PCNT_FOR_PACK_NAME +
            " value must be 0 or > 100"));
          return;
        }
        builder.setSizeThreshPcntForPack(val);
      }
      if (isParamPresent(MAX_SPILLS_PARAM_NAME)) {
        int val = getParamIntValue(MAX_SPILLS_PARAM_NAME, 0);
        // 0 is accepted as a special value, otherwise the range is 3..6; for example 2 and 7 fail.
        if ((val != 0) && (val < 3 || val > 6)) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(
            22, "attr " + MAX_SPILLS_PARAM_NAME +
            " value must be >=3 and <=6"));
          return;
        }
        builder.setMaxSpills(val);
      }
      if (isParamPresent(MINI_PACK_PARAM_NAME)) {
        builder.setMiniPack(getParamBooleanValue(MINI_PACK_PARAM_NAME, 0));
      }
      if (isParamPresent(DELETE_TTL_PARAM_NAME)) {
        builder.setDeleteTTL(getParamLongValue(DELETE_TTL_PARAM_NAME, 0));
      }
      if (isParamPresent(HAS_REPLICATION_PARAM_NAME)) {
        builder.setHasReplication(getParamBooleanValue(HAS_REPLICATION_PARAM_NAME, 0));
      }
      if (isParamPresent(HAS_INDEX_PARAM_NAME)) {
        builder.setHasSecondaryIndex(getParamBooleanValue(HAS_INDEX_PARAM_NAME, 0));
      }
      if (isParamPresent(SYNC_REPL_TIMEOUT_PARAMNAME)) {
        builder.setSyncReplTimeoutMillis(getParamLongValue(SYNC_REPL_TIMEOUT_PARAMNAME, 0));
      }
      if (isParamPresent(DROP_LARGE_ROWS_PARAM_NAME)) {
        builder.setDropLargeRows(getParamBooleanValue(DROP_LARGE_ROWS_PARAM_NAME, 0));
      }
      if (isParamPresent(TTL_COMPACT_PARAM_NAME)) {
        builder.setTtlCompaction(getParamBooleanValue(TTL_COMPACT_PARAM_NAME, 0));
      }
      // Unlike create, edit does not require ttlcompact to be true before setting the hours.
      if (isParamPresent(TTL_COMPACT_HRS_PARAM_NAME)) {
        builder.setTtlCompactionHrs(getParamIntValue(TTL_COMPACT_HRS_PARAM_NAME, 0));
      }
      if (isParamPresent(ENABLE_STREAM_METRICS_PARAM_NAME)) {
        builder.setEnableStreamMetrics(getParamBooleanValue(ENABLE_STREAM_METRICS_PARAM_NAME, 0));
      }

      if(LOG.isDebugEnabled()){
        LOG.debug("Attempting to edit table for user: " + getUserLoginId());
      }
      // Edit allows an empty value (allowNullTags true). In that case nothing is added to the tag
      // list, so the SET below sends an empty list for this table.
      if (isParamPresent(SECURITY_POLICY_PARAM_NAME)) {
        String securityPolicyTags = getParamTextValue(SECURITY_POLICY_PARAM_NAME, 0);
        if (!validateAndAddSecurityPolicyTags(securityPolicyTagList, securityPolicyTags, true)) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(
              22, "Invalid security policy tag. Specify non-null comma-separated tags").
              setField(SECURITY_POLICY_PARAM_NAME));
          return;
        }
        // Security policy tags are only applicable to json tables
        if (!isJson) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(
              22, "Security policy tags are supported for JSON DB tables only").
              setField(SECURITY_POLICY_PARAM_NAME));
          return;
        }
      }
      // Fetched outside the FileclientRun so that the recent list belongs to the logged-in user.
      final RecentTablesListManager manager = RecentTablesListManagers
        .getRecentTablesListManagerForUser(getUserLoginId());
      // The anonymous class's own this would be the FileclientRun, so the handler is captured here
      // to act as the DBPermission.
      final DBPermission self = this;
      new FileclientRun(getUserLoginId()) {
        @Override
        public void runAsProxyUser() throws IOException, CLIProcessingException {
          // Only when replperm is being set are the current properties loaded, and a UUID is
          // requested if the table has none, whether null or zero-length.
          boolean needUuidGeneration = false;
          if (isParamPresent(PERM_REPL_PARAM_NAME)) {
            getTableProps(new Path(path));
            if (tableProp.getUuid() == null || tableProp.getUuid().length == 0) {
              needUuidGeneration = true;
            }
          }
          MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
          // Security policy is applied before the attributes, so a failure there leaves the
          // attributes unchanged.
          if (isParamPresent("securitypolicy")) {
            if (securityPolicyTagList != null) {
              mfs.modifyDbSecurityPolicy(new Path(path), self,
                  securityPolicyTagList, Dbserver.SecurityPolicyOperation.SPOP_SET);
            } else {
              mfs.modifyDbSecurityPolicy(new Path(path), self, new ArrayList<>(),
                  Dbserver.SecurityPolicyOperation.SPOP_SET);
            }
          }
          // The builder is built inside the proxy run. Even with no attribute parameters the
          // modify call is still made, with an empty attribute set.
          TableAttr attr = builder.build();
          mfs.modifyTableAttr(new Path(path), attr, self, needUuidGeneration);
          // On success the table moves to the top of the user's recent list.
          manager.moveToTop(path);

          // Audit is changed last and only when the parameter is present, using its own
          // modifyAudit call.
          if (!isParamPresent(AUDIT_PARAM_NAME))
            return;

          boolean audit = getParamBooleanValue(AUDIT_PARAM_NAME, 0);
          // A non-zero return code from modifyAudit is reported as an error with that same code,
          // while the attribute changes already made remain.
          int err = mfs.modifyAudit(new Path(path), audit);
          if (err != 0) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(
              err, "Failed to modify audit for table " + path));
          }
        }
      }; // Anonymous subclass of FileclientRun

    } catch (CLIProcessingException e) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
    } catch (java.io.IOException e) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
    }
  }

  /**
   * Instance entry for genuuid: it resolves the path and forwards to the static version. Any
   * exception other than CLIProcessingException is reported with code 10003.
   */
  private void genTableUuid(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    String path = getTransformedPath(getParamTextValue(PATH_PARAM_NAME, 0), getUserLoginId());
    final String tablePath = path;
    final DBPermission dbPerm = this;
    try {
      genTableUuid(tablePath, dbPerm, getUserLoginId());
    }catch (CLIProcessingException e) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
    } catch (Exception e) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
    }
  }

  /**
   * Asks the file system to generate a table UUID by sending an empty attribute set with the
   * generation flag true, running as the given user, and then moves the path to the top of that
   * user's recent list.
   */
  public static void genTableUuid (String tablePath, AceHelper.DBPermission dbPerm, String user) throws CLIProcessingException, Exception {
    RecentTablesListManager manager = RecentTablesListManagers.getRecentTablesListManagerForUser(user);
    // No attribute fields are set, so the modify call changes nothing but the UUID.
    final TableAttr attr = TableAttr.newBuilder().build();
    new FileclientRun(user) {
      @Override
      public void runAsProxyUser() throws IOException, CLIProcessingException {
        MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
        mfs.modifyTableAttr(new Path(tablePath), attr, dbPerm, true);
        manager.moveToTop(tablePath);
      }
    };
  }

  /**
   * Deletes a path only if the file system reports it as a table. A false return from deleteTable,
   * or a non-table path, becomes a CLIProcessingException, reported here with code 10003.
   */
  private void deleteTable(CommandOutput.OutputHierarchy out)
    throws CLIProcessingException {
    final String path = getTransformedPath(getParamTextValue(PATH_PARAM_NAME, 0), getUserLoginId());
    try {

      new FileclientRun(getUserLoginId()) {
        @Override
        public void runAsProxyUser() throws IOException, CLIProcessingException {
	  MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
          // The table check runs as the proxy user, so a path that user cannot see fails here
          // before any delete.
          if (mfs.getMapRFileStatus(new Path(path)).isTable()) {
            if(LOG.isDebugEnabled())
              LOG.debug("Attempting to delete table from File System");
            Path tablePath = new Path(path);
            boolean result = mfs.deleteTable(tablePath);
            if (!result) {
              throw new CLIProcessingException("Table delete failed for path: " + path);
            }
            if(LOG.isDebugEnabled())
              LOG.debug("Deleting table from recent table list");
            // The recent list entry is removed only after a successful delete.
            RecentTablesListManagers.getRecentTablesListManagerForUser(getUserLoginId()).delete(path);
          } else {
            throw new CLIProcessingException("Table delete failed. " +
              "Path '" + path + "' is not a MapR table.");
          }
        }
      }; // Anonymous subclass of FileclientRun

    } catch (CLIProcessingException e) {
      // Unlike the other handlers, processing errors here also use code 10003.
      out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
    } catch (java.io.IOException e) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
    }
  }

  /**
   * Lists recent tables, or with a path checks that single table. A path that is no longer a table
   * is removed from the recent list as it is found.
   */
  private void listRecentTables(CommandOutput.OutputHierarchy out)
    throws CLIProcessingException {
    RecentTablesListManager manager = RecentTablesListManagers.getRecentTablesListManagerForUser(getUserLoginId());
    boolean hasHomeDir = manager.hasHomeDir();
    if(LOG.isDebugEnabled() && hasHomeDir){
      LOG.debug("Home Directory /user/" + getUserLoginId() + " found");
    }
    // With a path, only that table is reported, and the home directory check below is skipped.
    if (isParamPresent(PATH_PARAM_NAME)) {
      String path = getTransformedPath(getParamTextValue(PATH_PARAM_NAME, 0), getUserLoginId());
      try {
        if (MapRCliUtil.getMapRFileSystem().getMapRFileStatus(new Path(path)).isTable()) {
          OutputNode tableNode = new OutputNode();
          tableNode.addChild(new OutputNode(getOutputFieldName(PATH_PARAM_NAME), path));
          out.addNode(tableNode);
        } else {
          if(LOG.isDebugEnabled())
            LOG.debug("Deleting table from recent table list");
          // A stale entry is pruned from the recent list before the not-found error is reported.
          manager.delete(path);
          out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Table not found. Path: " + path));
        }
      } catch (IOException e) {
        out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
      }
    } else {
      // The recent list is kept in a file in the user's home directory, so listing without a path
      // fails when that directory is missing.
      if(!hasHomeDir){
        out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
          "Home directory (/user/" + getUserLoginId() + ") is missing for this user. Please create it in order to cache the recent tables administered by this user."));
        return;
      }
      // Make list of uniq paths
      Set<String> recentPaths = new HashSet<String>();
      // Paths under /mapr/<current cluster>/ are reduced to cluster-relative paths, so the same
      // table saved in both forms is listed once.
      String currentClusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
      for (String path : manager.getListFromFile()) {
        String recentPath = null;
        String splitPaths[] = path.split("/");
        // For example, with current cluster "c1", "/mapr/c1/data/t1" splits into 5 parts and part
        // 2 is "c1", so recentPath becomes "/data/t1". A path for another cluster is kept as
        // stored.
        if (path.startsWith("/mapr/") && splitPaths.length > 3
          && path.split("/")[2].equals(currentClusterName)) {
          String clusterPath = path.substring("/mapr/".length() );
          recentPath = clusterPath.substring(clusterPath.indexOf('/'));
        } else {
          recentPath = path;
        }
        // The set removes duplicates after normalisation; the first occurrence keeps its place in
        // file order.
        if (!recentPaths.contains(recentPath)) {
          OutputNode tableNode = new OutputNode();
          tableNode.addChild(new OutputNode(getOutputFieldName(PATH_PARAM_NAME), recentPath));
          out.addNode(tableNode);
          recentPaths.add(recentPath);
        }
      }
    }
  }

  /**
   * Loads the table's properties as the logged-in user and stores them in tableProp through
   * setTableProps. Callers read the field after this returns.
   */
  private void getTableProps(Path tablePath) throws IOException, CLIProcessingException {
    new FileclientRun(getUserLoginId()) {
      @Override
      public void runAsProxyUser() throws IOException, CLIProcessingException {
	MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
        TableProperties tableProp = mfs.getTableProperties(tablePath);
        setTableProps(tableProp);
      }
    };
  }

  private void setTableProps(TableProperties tableProp) {
    this.tableProp = tableProp;
  }

  /**
   * Reads the table attributes directly, not through a proxy run, and wraps
   * IllegalArgumentException and IOException into CLIProcessingException.
   */
  private boolean isJsonTable(String path) throws CLIProcessingException {
    try {
      boolean isJson = MapRCliUtil.getMapRFileSystem()
              .getTableProperties(new Path(path)).getAttr().getJson();
      return isJson;
    } catch (IllegalArgumentException | IOException e) {
      throw new CLIProcessingException(e);
    }
  }

  /**
   * Reports one table, or one of its secondary indexes, as a single output node. The node holds
   * region count, optional size totals summed from tablet statistics, attributes, ACEs and UUID. A
   * path that is not a table is removed from the recent list and reported as not found.
   */
  private void tableInfo(CommandOutput.OutputHierarchy out)
    throws CLIProcessingException {
    RecentTablesListManager manager = RecentTablesListManagers.getRecentTablesListManagerForUser(getUserLoginId());

    boolean hasHomeDir = manager.hasHomeDir();
    if(LOG.isDebugEnabled() && hasHomeDir){
      LOG.debug("Home Directory /user/" + getUserLoginId() + " found");
    }

    String path = getTransformedPath(getParamTextValue(PATH_PARAM_NAME, 0), getUserLoginId());
    // by default, we fetch the tablet stats
    boolean fetchTabletStats = true;
    // The parameter default is already true, and the local default keeps the same behaviour if the
    // parameter is absent.
    if (isParamPresent(GET_TABLET_STATS_PARAM_NAME)) {
      fetchTabletStats = getParamBooleanValue(GET_TABLET_STATS_PARAM_NAME, 0);
    }
    // The index parameter switches the report to the named index: its tablets are listed through
    // indexFid, and table-only fields are left out.
    boolean wantIndexInfo = isParamPresent(INDEX_PARAM_NAME);
    String indexName = wantIndexInfo? getParamTextValue(INDEX_PARAM_NAME, 0) : null;
    String indexFid = null;
    Path tablePath = new Path(path);
    // TabletStats is built before the table check; it is used only to list tablets and fetch
    // per-tablet statistics.
    TabletStats tabletStats = new TabletStats(path, getUserLoginId());
    try {
      if (MapRCliUtil.getMapRFileSystem().getMapRFileStatus(tablePath).isTable()) {
        // Index info needs a JSON table, then a lookup of the table's indexes by exact name to
        // find the index fid.
        if (wantIndexInfo) {
          // make sure we have  a json table
          boolean isJson = isJsonTable(path);
          if (!isJson) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, tablePath + " is not a json table."));
            return;
          }
          // check to make sure the index exists.
          final List<TableReplicaListResponse> rlist = new ArrayList<>();
          try {
            // The index list is fetched as the proxy user. An I/O error is rethrown as
            // CLIProcessingException so that the catch just below reports it with code 10003.
            new FileclientRun(getUserLoginId()) {
              @Override
              public void runAsProxyUser() throws CLIProcessingException {
                MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                try {
                  TableReplicaListResponse resp = mfs.listTableIndexes(tablePath, false, true, true);
                  rlist.add(resp);
                } catch (IOException e) {
                  throw new CLIProcessingException(e.getMessage());
                }
              }
            };
          } catch (CLIProcessingException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(
                      10003, e.getMessage()));
            return;
          } catch (java.io.IOException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(
                      10003, e.getMessage()));
            return;
          }
          // If here, it means the call went through and we have an index list response
          TableReplicaListResponse resp = rlist.get(0);
          // The first replica entry whose index name equals the requested name supplies the fid;
          // names are compared exactly, so case matters.
          for (TableReplicaDesc rd : resp.getReplicasList()) {
            SIndexInfo siInfo = rd.getSiInfo();
            if (siInfo.getIndexName().equals(indexName)) {
              indexFid = Fids.fidToString(siInfo.getIndexFid());
              break;
            }
          }
          // indexFid stays null when no index matched, and reporting stops here.
          if (indexFid == null) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, tablePath + " does not have an index named '"
                    + indexName + "'"));
            return;
          }
          setTableProps(indexProp);
        } else {
          // if here then we are not fetching index info.
          getTableProps(tablePath);
        }
        // Totals start at zero. Each validity flag turns false as soon as one tablet with usage
        // data lacks the matching counter, which hides that total from the output.
        long physicalSize = 0, logicalSize = 0, numRows = 0, remoteSize = 0, numSpills = 0, numSegments = 0;
        int numRegions = 0;
        boolean numSegmentsValid = true;
        boolean numSpillsValid = true;
        boolean remoteSizeValid = true;
        // For an index, indexFid picks the index's tablets, and it is null for the table itself. A
        // null list ends the command with no table node.
        List<TabletDesc> tablets = tabletStats.getTablets(out, 0, Integer.MAX_VALUE, indexFid, fetchTabletStats);
        if (tablets == null) {
          return;
        }
        numRegions += tablets.size();
        // The region count comes from the tablet list even when statistics are not fetched.
        if (fetchTabletStats) {
          for (TabletDesc tablet : tablets) {
            try {
              TabletStatResponse tsr = tabletStats.getTabletStatResponse(tablet);
              // Totals are only computed from responses that carry usage data.
              if (tsr != null && tsr.hasUsage()) {
                SpaceUsage su = tsr.getUsage();
                // 8K block size
                final long blockSize = 8 << 10;
                // Blocks are converted to bytes at 8192 bytes each; for example 100 physical
                // blocks add 819200 to physicalSize.
                physicalSize += su.getNumPhysicalBlocks() * blockSize;
                logicalSize += su.getNumLogicalBlocks() * blockSize;

                // Account for number of rows
                numRows += su.getNumRows();

                // Account for amount of data copy pending
                if (su.hasNumRemoteBlocks()) {
                  // Copy-pending size comes from remote blocks at the same 8192-byte block size,
                  // and it is summed only while every tablet supplies the counter.
                  remoteSize += su.getNumRemoteBlocks() * blockSize;
                } else {
                  remoteSizeValid = false;
                }

                // Account for number of spills and segments
                if (su.hasNumSpills()) {
                  numSpills += su.getNumSpills();
                } else {
                  numSpillsValid = false;
                }
                if (su.hasNumSegments()) {
                  numSegments += su.getNumSegments();
                } else {
                  numSegmentsValid = false;
                }
              }
            } catch (Exception e) {
              // If stats are not available, treat it as zero-size region.
              LOG.error("Error fetching tablet stats for fid: "
                + MapRCliUtil.getFidAsString(tablet.getFid()), e);
            }
          }
        }

        // tableProp was set just above, either from getTableProps or from indexProp, in every path
        // that reaches here.
        TableAttr attr = tableProp.getAttr();
        TableAces aces = tableProp.getAces();
        OutputNode tableNode = new OutputNode();
        // In case of index op, remove tablepath and add index name and fid
        if (!wantIndexInfo) {
          tableNode.addChild(new OutputNode(getOutputFieldName(PATH_PARAM_NAME), path));
        } else {
          tableNode.addChild(new OutputNode(getOutputFieldName("primarytablepath"), path));
          tableNode.addChild(new OutputNode(getOutputFieldName("indexname"), indexName));
          tableNode.addChild(new OutputNode(getOutputFieldName("indexfid"), indexFid));
        }
        // getOutputFieldName gives the long name or, for terse output, its short form from
        // verboseToTerseMap.
        tableNode.addChild(new OutputNode(getOutputFieldName("numregions"), numRegions));
        if (fetchTabletStats) {
          tableNode.addChild(new OutputNode(getOutputFieldName("totallogicalsize"), logicalSize));
          tableNode.addChild(new OutputNode(getOutputFieldName("totalphysicalsize"), physicalSize));
          // Copy-pending size is shown only when every tablet with usage had the remote counter,
          // and never for an index.
          if (remoteSizeValid && !wantIndexInfo) {
            // Don't show "copy pending size" for an index.
            tableNode.addChild(new OutputNode(getOutputFieldName("totalcopypendingsize"), remoteSize));
          }
          tableNode.addChild(new OutputNode(getOutputFieldName("totalrows"), numRows));
          if (numSpillsValid) {
            tableNode.addChild(new OutputNode(getOutputFieldName("totalnumberofspills"), numSpills));
          }
          if (numSegmentsValid) {
            tableNode.addChild(new OutputNode(getOutputFieldName("totalnumberofsegments"), numSegments));
          }
        }

        if (!wantIndexInfo) {
          // In case of index op, remove attrs
          tableNode.addChild(new OutputNode(getOutputFieldName(AUTOSPLIT_PARAM_NAME), attr.getAutoSplit()));
          tableNode.addChild(new OutputNode(getOutputFieldName(BULKLOAD_PARAM_NAME), attr.getBulkLoad()));
          tableNode.addChild(new OutputNode(getOutputFieldName(WIRE_ENCRYPTION_FROM_POLICIES_PARAM_NAME), attr.getWireSecurityEnabledFromPolicies()));
        }
        // The type comes from the attributes in tableProp, so an index always shows json through
        // indexProp.
        String tblType = attr.getJson() ? "json" : "binary";
        tableNode.addChild(new OutputNode(getOutputFieldName(TABLE_TYPE_PARAM_NAME), tblType));
        // Security tags are shown only for JSON tables, not for indexes. A JSON table without tags
        // still gets the field, with an empty list.
        if (!wantIndexInfo && tblType.equals(TABLE_TYPE_JSON)) {
          List<String> securityPolicyTagsList = new ArrayList<String>();
          if(attr.hasSecurityPolicyIdTags()) {
            MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
            SecurityPolicyIds ids = attr.getSecurityPolicyIdTags();
            for (int i = 0; i < ids.getIdsCount(); i++) {
              // Each stored policy id is turned back into a policy name or id string by the file
              // system.
              String securityPolicyTag = mfs.getSecurityPolicyNameOrId(ids.getIds(i));
              securityPolicyTagsList.add(securityPolicyTag);
            }
          }
          OutputNode tableSecurityPolicyTagsNode = new OutputNode(getOutputFieldName(SECURITY_POLICY_PARAM_NAME), securityPolicyTagsList);
          tableNode.addChild(tableSecurityPolicyTagsNode);
        }
        // Region size, audit and metrics interval are table-level settings and are omitted for an
        // index.
        if (!wantIndexInfo) {
          tableNode.addChild(new OutputNode(getOutputFieldName(REGION_SIZE_MB_NAME), attr.getRegionSizeMB()));
          tableNode.addChild(new OutputNode(getOutputFieldName(AUDIT_PARAM_NAME), tableProp.getAuditEnabled()));
          tableNode.addChild(new OutputNode(getOutputFieldName(METRICS_INTERVAL_PARAM_NAME), attr.getMetricsInterval().getNumber()));
        }
        // The attributes below are shown only when set in the protobuf, so defaults the user never
        // set do not appear.
        if (attr.hasMaxValueSzInMemIndex()) {
          tableNode.addChild(new OutputNode(getOutputFieldName(MAX_VALUES_SIZE_IN_MEM_NAME), attr.getMaxValueSzInMemIndex()));
        }
        if (attr.hasReclaimThreshPcntForPack()) {
          tableNode.addChild(new OutputNode(getOutputFieldName(RECLAIM_THRESH_PCNT_FOR_PACK_NAME),
            attr.getReclaimThreshPcntForPack()));
        }
        if (attr.hasSizeThreshPcntForPack()) {
          tableNode.addChild(new OutputNode(getOutputFieldName(SIZE_THRESH_PCNT_FOR_PACK_NAME),
            attr.getSizeThreshPcntForPack()));
        }
        if (attr.hasMaxSpills()) {
          tableNode.addChild(new OutputNode(getOutputFieldName(MAX_SPILLS_PARAM_NAME), attr.getMaxSpills()));
        }
        if (attr.hasMiniPack()) {
          tableNode.addChild(new OutputNode(getOutputFieldName(MINI_PACK_PARAM_NAME), attr.getMiniPack()));
        }
        if (attr.hasDeleteTTL()) {
          tableNode.addChild(new OutputNode(getOutputFieldName(DELETE_TTL_PARAM_NAME), attr.getDeleteTTL()));
        }
        if (attr.hasHasReplication()) {
          tableNode.addChild(new OutputNode(getOutputFieldName(HAS_REPLICATION_PARAM_NAME), attr.getHasReplication()));
        }
        if (attr.hasHasSecondaryIndex()) {
          tableNode.addChild(new OutputNode(getOutputFieldName(HAS_INDEX_PARAM_NAME), attr.getHasSecondaryIndex()));
        }
        if (attr.hasSyncReplTimeoutMillis()) {
          tableNode.addChild(new OutputNode(getOutputFieldName(SYNC_REPL_TIMEOUT_PARAMNAME), attr.getSyncReplTimeoutMillis()));
        }
        if (attr.hasDropLargeRows()) {
          tableNode.addChild(new OutputNode(getOutputFieldName(DROP_LARGE_ROWS_PARAM_NAME), attr.getDropLargeRows()));
        }
        if (attr.hasTtlCompaction()) {
          tableNode.addChild(new OutputNode(getOutputFieldName(TTL_COMPACT_PARAM_NAME), attr.getTtlCompaction()));
          // Hours are shown only while TTL compaction is enabled and the hours field is set.
          if (attr.getTtlCompaction() && attr.hasTtlCompactionHrs()) {
            tableNode.addChild(new OutputNode(getOutputFieldName(TTL_COMPACT_HRS_PARAM_NAME), attr.getTtlCompactionHrs()));
          }
        }
        if (attr.hasEnableStreamMetrics()) {
          tableNode.addChild(new OutputNode(getOutputFieldName(ENABLE_STREAM_METRICS_PARAM_NAME), attr.getEnableStreamMetrics()));
        }


        // add table aces
        for (AccessControlExpression ace : aces.getAcesList()) {
          // Not displaying INDEX if table is not json
          if (ace.getAccessType() == Dbserver.DBAccessType.Index && !attr.getJson()) {
            // Index ACEs are skipped for non-JSON tables.
            continue;
          }
          // Each ACE is shown under the parameter name mapped from its access type, with its
          // stored expression turned to infix text by AceHelper.toInfix.
          tableNode.addChild(new OutputNode(getOutputFieldName(AceHelper.tblPermissionMap.get(ace.getAccessType())), AceHelper.toInfix(ace.getBooleanExpression().toStringUtf8())));
        }
        // add default CF aces
        for (AccessControlExpression ace : aces.getDefaultColumnFamilyAcesList()) {
          // Default column family ACEs use the separate cfDefPermissionMap, which gives the
          // default*perm names.
          tableNode.addChild(new OutputNode(getOutputFieldName(AceHelper.cfDefPermissionMap.get(ace.getAccessType())), AceHelper.toInfix(ace.getBooleanExpression().toStringUtf8())));
        }
        byte[] uuid = tableProp.getUuid();
        // The UUID is shown only when present and non-empty, formatted by
        // BinaryString.toUUIDString.
        if (uuid != null && uuid.length != 0) {
          tableNode.addChild(new OutputNode(getOutputFieldName("uuid"), BinaryString.toUUIDString(uuid)));
        }

        // Written with a fixed field name rather than through getOutputFieldName, so terse output
        // keeps this long name.
        if (attr.hasIsMarlinTable()) {
          tableNode.addChild(new OutputNode("ismarlintable", attr.getIsMarlinTable()));
        }
        out.addNode(tableNode);

      } else {
        if (LOG.isDebugEnabled())
          LOG.debug("Deleting table from recent table list");
        // As in listRecentTables, a path that is not a table is pruned from the recent list before
        // the error is reported.
        manager.delete(path);
        out.addError(new CommandOutput.OutputHierarchy.OutputError(
          22, "Table not found. Path: " + path));
      }

    } catch (IOException e) {
      // I/O failures, including a failed status lookup on the path, become error code 22.
      out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
    }
  }

  /**
   * Copies one table to another. It checks options against the source table type, builds a
   * CopyTable argument list, then runs a MapReduce copy when a job tracker or resource manager is
   * reachable and mapreduce is true, and otherwise a local copy. External destinations go to a
   * reflective copy helper.
   */
  private void copyTable(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    try {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Home Directory /user/" + getUserLoginId() + " found");
      }

      String srcTable = getTransformedPath(getParamTextValue(SOURCE_TABLE_NAME, 0), getUserLoginId());
      String dstTable = getTransformedPath(getParamTextValue(DESTINATION_TABLE_NAME, 0), getUserLoginId());
      String colList = isParamPresent(COLUMNS_PARAM_NAME) ? getParamTextValue(COLUMNS_PARAM_NAME, 0) : null;
      String user = getUserLoginId();
      // Copy always runs as the logged-in user, and any other requested user is refused.
      if (isParamPresent(USER_PARAM_NAME)) {
        String requestedUser = getParamTextValue(USER_PARAM_NAME, 0);
        if (requestedUser != null && !requestedUser.equals(user)) {
          throw new CLIProcessingException("CopyTable can only be run as the logged in user: " + user);
        }
      }
      // Missing values use sentinels (Integer.MAX_VALUE, 0, Long.MAX_VALUE) that mean "no limit";
      // the argument builder below omits any option left at its sentinel.
      int maxVersions = isParamPresent(MAX_VER_PARAM_NAME) ? getParamIntValue(MAX_VER_PARAM_NAME, 0) : Integer.MAX_VALUE;
      long startTime = isParamPresent(START_TIME_PARAM_NAME) ? getParamLongValue(START_TIME_PARAM_NAME, 0) : 0;
      long endTime = isParamPresent(END_TIME_PARAM_NAME) ? getParamLongValue(END_TIME_PARAM_NAME, 0) : Long.MAX_VALUE;
      boolean useMR = getParamBooleanValue(USE_MR_PARAM_NAME, 0);
      boolean useBulkLoad = getParamBooleanValue(BULKLOAD_PARAM_NAME, 0);
      // Whether the destination is external is decided before any arguments are built, because
      // external copies take no -bulkload option.
      boolean isExternal = DbReplicaCommands.isExternalDestination(dstTable);

      // Loads the source properties into tableProp; the source table type decides both the option
      // check and which CopyTable implementation runs.
      getTableProps(new Path(srcTable));
      boolean isJson = tableProp.getAttr().getJson();

      // JSON tables reject maxversions, starttime and endtime outright, even if the values equal
      // the defaults.
      if (isJson &&
          (isParamPresent(MAX_VER_PARAM_NAME) || isParamPresent(START_TIME_PARAM_NAME)
            || isParamPresent(END_TIME_PARAM_NAME))) {
          throw new CLIProcessingException("CopyTable for JSON-DB tables does not support multiple versions.");
      }

      // copytable args
      ArrayList<String> args = new ArrayList<String>();

      // For example, src /a, dst /b, maxversions 3 and bulkload true on a non-external copy give
      // -src /a -dst /b -maxversions 3 -bulkload true. The -mapreduce flag is appended last once
      // the mode is chosen.
      args.add("-src");
      args.add(srcTable);
      args.add("-dst");
      args.add(dstTable);
      if (maxVersions < Integer.MAX_VALUE) {
        args.add("-maxversions");
        args.add(String.valueOf(maxVersions));
      }
      if (startTime > 0) {
        args.add("-starttime");
        args.add(String.valueOf(startTime));
      }
      if (endTime < Long.MAX_VALUE) {
        args.add("-endtime");
        args.add(String.valueOf(endTime));
      }
      if (colList != null) {
        args.add("-columns");
        args.add(colList);
      }
      // The bulk load flag is passed only for internal destinations.
      if (!isExternal) {
        args.add("-bulkload");
        args.add(String.valueOf(useBulkLoad));
      }

      // The ZooKeeper connect string is used only to ask whether the job tracker or resource
      // manager service is available.
      String zkConnectString = MapRCliUtil.getZkConnect();

      LOG.info("Looking up ticket for user: " + user + " in location " + System.getenv("MAPR_TICKETFILE_LOCATION"));

      // The MapReduce branch needs mapreduce true and at least one of the two services available;
      // otherwise the local branch runs, even when mapreduce is true.
      if (useMR && (NodesCommonUtils.isServiceAvailable(zkConnectString, ServicesEnum.jobtracker.name()) ||
        NodesCommonUtils.isServiceAvailable(zkConnectString, ServicesEnum.resourcemanager.name())))  {

        // Check if JT and RM installed and running based on the version of the cluster is yarn or classic
        ClusterCommands.VersionFileContents fileContents = ClusterCommands.readHadoopVersionFile();
        // The cluster's default mode from the version file must match an available service: yarn
        // needs the resource manager and classic needs the job tracker. Otherwise the copy stops
        // with an error instead of falling back.
        if (fileContents.default_mode.equalsIgnoreCase("yarn") &&
                !NodesCommonUtils.isServiceAvailable(zkConnectString, ServicesEnum.resourcemanager.name())) {
          throw new CLIProcessingException(
                  "Please check if map-reduce mode is yarn and RM is installed and running");
        } else if (fileContents.default_mode.equalsIgnoreCase("classic") &&
                !NodesCommonUtils.isServiceAvailable(zkConnectString, ServicesEnum.jobtracker.name())) {
          throw new CLIProcessingException(
                  "Please check if map-reduce mode is classic and JT is installed and running");
        }

        // brings up Map Reduce job to perform copy table
        boolean result = false;
        LOG.info("Calling copytable job for tables: " + srcTable + "," + dstTable + " by user: " + user);

        // -mapreduce true tells the copy tool which mode to use; the copyTable helper itself does
        // not look at it.
        args.add("-mapreduce");
        args.add(String.valueOf(true));

        // External destinations are checked by DbReplicaCommands before the reflective copy runs.
        if (isExternal) {
          DbReplicaCommands.verifyExternalDstSanity(dstTable);
          result = copyTableExternal(args.toArray(new String[args.size()]), user, true, isJson);
        } else {
          result = copyTable(args.toArray(new String[args.size()]), user, isJson);
        }
        if (!result) {
          throw new CLIProcessingException("CopyTable job failed for tables: " + srcTable + " " + dstTable);
        }
        LOG.info("Finished copy table from table: " + srcTable + " to " + dstTable + " by user: " + user);
      } else {
        boolean result = false;
        LOG.info("Job tracker or Resource Manager not found. Running non-mapreduce copytable for tables: " + srcTable + "," + dstTable + " by user: " + user);
        // The local branch passes -mapreduce false with the same argument list as the MapReduce
        // branch.
        args.add("-mapreduce");
        args.add(String.valueOf(false));

        if (isExternal) {
          DbReplicaCommands.verifyExternalDstSanity(dstTable);
          result = copyTableExternal(args.toArray(new String[args.size()]), user, false, isJson);
        } else {
          result = copyTableNoMR(args.toArray(new String[args.size()]), user, isJson);
        }
        if (!result) {
          throw new CLIProcessingException("Non-mapreduce copyTable job failed for tables: " + srcTable + " " + dstTable);
        }
        LOG.info("Finished non-mapreduce copy table from table: " + srcTable + " to " + dstTable + " by user: " + user);

      }
    } catch (java.io.IOException e) {
      // Both catches report code 10003; the general catch also covers the CLIProcessingExceptions
      // thrown above.
      out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
    } catch (Exception e) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
    }
  }

    /**
     * Binary tables use com.galvitor.fs.hbase.tools.mapreduce.CopyTable, and JSON tables
     * com.galvitor.db.mapreduce.tools.CopyTable. copyTableNoMR has the same dispatch, with the mode
     * carried by -mapreduce in args.
     */
    public static boolean copyTable(String[] args, String user, boolean isJson) throws IOException, CLIProcessingException,
            Exception {
        if (!isJson) {
            return CopyTable.copy(args, user);
        }
        return com.galvitor.db.mapreduce.tools.CopyTable.copy(args, user);
    }

    /**
     * Loads the external copy class by name through the system class loader and calls its static
     * copy(String[], String, boolean), choosing the JSON or binary class from isJson. Reflection
     * and invocation failures are rethrown as CLIProcessingException.
     */
    private static boolean copyTableExternal(String[] args, String user, boolean useMR, boolean isJson
            ) throws IOException, CLIProcessingException {
        final String BINARY_COPYTABLE_NAME = "com.galvitor.fs.gateway.external.tools.CopyTableExt";
        final String JSON_COPYTABLE_NAME = "com.galvitor.fs.gateway.external.tools.CopyTableJsonExt";
        final String COPY_METHOD_NAME = "copy";
        String className = isJson ? JSON_COPYTABLE_NAME : BINARY_COPYTABLE_NAME;

        boolean result = false;
        try {
            // The class is looked up only at call time, so it need not be on the classpath unless
            // an external copy is requested.
            ClassLoader parentLoader = ClassLoader.getSystemClassLoader();
            Class copyClass = parentLoader.loadClass(className);

            // The parameter types must match exactly, (String[], String, boolean), or
            // getDeclaredMethod throws NoSuchMethodException.
            Class[] copyArgs = new Class[3];
            copyArgs[0] = String[].class;
            copyArgs[1] = String.class;
            copyArgs[2] = boolean.class;
            Method copyMethod = copyClass.getDeclaredMethod(COPY_METHOD_NAME, copyArgs);
            // A null target makes this a static call. The Boolean result is unboxed into the copy
            // outcome.
            result = (Boolean)copyMethod.invoke(null, args, user, useMR);
        } catch (ClassNotFoundException e) {
            LOG.error("Could not find class " + className);
            throw new CLIProcessingException(e.getMessage());
        } catch (NoSuchMethodException e) {
            LOG.error("Copy class " + className + " does not contain a " + COPY_METHOD_NAME + " method");
            throw new CLIProcessingException(e.getMessage());
        } catch (Exception e) {
            throw new CLIProcessingException(e.getMessage());
        }
        return result;
    }

    /**
     * Local copy entry point. It dispatches by table type just as copyTable does, and the mode
     * reaches the tool only through the -mapreduce flag already in args.
     */
    public static boolean copyTableNoMR(String[] args, String user, boolean isJson) throws IOException, CLIProcessingException, Exception {
        if (!isJson) {
            return CopyTable.copy(args, user);
        }
        return com.galvitor.db.mapreduce.tools.CopyTable.copy(args, user);
    }

  /**
   * Looks up the copy status under the key sourcePath + "_" + destinationPath; for example /a and
   * /b give "/a_/b". It adds a Status node only when a status exists, otherwise the output is
   * empty.
   */
  private void copyTableStatus(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    try {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Home Directory /user/" + getUserLoginId() + " found");
      }

      String srcTable = getTransformedPath(getParamTextValue(SOURCE_TABLE_NAME, 0), getUserLoginId());
      String dstTable = getTransformedPath(getParamTextValue(DESTINATION_TABLE_NAME, 0), getUserLoginId());

      LOG.info("Retrieving the copy table status for tables: " + srcTable + "," + dstTable);
      // Status is read up to three times, for the null check, the log and the output, so a status
      // that changes between calls may show different values.
      if (JobExecutor.getStatus(srcTable + "_" + dstTable) != null) {
        LOG.info("Status: " + JobExecutor.getStatus(srcTable + "_" + dstTable));
        out.addNode(new OutputNode("Status", JobExecutor.getStatus(srcTable + "_" + dstTable)));
      }

    } catch (Exception e) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
    }
  }

  /**
   * Reads the output parameter on every call; only the exact value "terse" switches to short names
   * from verboseToTerseMap.
   */
  private String getOutputFieldName(String verboseName)
    throws CLIProcessingException {
    return "terse".equals(getParamTextValue(OUTPUT_PARAM_NAME, 0)) ? verboseToTerseMap.get(verboseName) : verboseName;
  }

  /**
   * Turns backslashes into slashes, then puts relative paths under the user's home directory. For
   * example, with user u1, "a\b" becomes "a/b" and then "/user/u1/a/b", while "/t1" is unchanged.
   */
  public static String getTransformedPath(String path, String user) {
    if (path.contains("\\")) {
      path = path.replace('\\', '/');
    }

    // Only a leading slash marks a path as absolute; anything else is resolved under
    // /user/<user>/.
    if (!path.startsWith("/")) {
      path = "/user/" + user + "/" + path;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Query path: " + path + ", User: " + user);
    }

    return path;
  }

  /*
   * This routine returns the corresponding value of the specified
   * key from the command line. If the key is not found in the command
   * line, a "null" value is returned.
   *
   */
  public String getCliParam(String key) throws IOException {
    // The value is trimmed, so " x " gives "x"; a parameter processing failure is rethrown wrapped
    // in IOException.
    String ret = null;
    try {
      if (isParamPresent(key)) {
        ret = getParamTextValue(key, 0);
        if (ret != null) {
          ret = ret.trim();
        }
      }
    } catch (CLIProcessingException e) {
      throw new IOException(e);
    }
    return ret;
  }

  /**
   * Returns the login user when it already is the requesting user, otherwise a proxy user for the
   * requester built on top of the login user's credentials.
   */
  private UserGroupInformation getProxyUser() throws IOException, CLIProcessingException {
    UserGroupInformation currUser = UserGroupInformation.getLoginUser();
    if (currUser.getUserName().equals(getUserLoginId())) {
      return currUser;
    } else {
      return UserGroupInformation.createProxyUser(getUserLoginId(), currUser);
    }
  }

  /**
   * Splits the comma-separated tags and appends each tag not already present to the given list,
   * which callers pass as the securityPolicyTagList field. It returns false on an empty tag, and
   * with allowNullTags it accepts a null or empty string without adding anything.
   */
  boolean validateAndAddSecurityPolicyTags(List<String> securityPolicyList, String securityPolicies, boolean allowNullTags) {
    // security policy tag will be removed when set to null or empty
    if (allowNullTags && (securityPolicies == null || securityPolicies.length() == 0)) {
      // Accepting here adds no tags, so an edit sends an empty list, which the comment above
      // describes as removing the tags.
      return true;
    }
    // Split on [','], extract tags, verify if already present, and then add
    String tags[] = securityPolicies.split("[,]");
    // String.split drops trailing empty parts, so "a,b," gives [a, b] and is accepted. ",a" and
    // "a,,b" contain an empty part and are rejected, and with allowNullTags false "" gives one
    // empty tag and returns false.
    for (int i = 0; i < tags.length; ++i) {
      String next = tags[i];
      // empty tags are rejected
      if ((next.length() == 0)) {
        return false;
      }

      // Duplicates are skipped, so "a,b,a" adds only a and b. A tag already in the list from an
      // earlier call is not added twice.
      if (!securityPolicyList.contains(next)) {
        securityPolicyList.add(next);
      }
    }
    return true;
  }
}
