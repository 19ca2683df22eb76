/*
 * Implements the alarm command tree of a command-line tool. Static CLICommand definitions declare
 * each subcommand and its parameters, and executeRealCommand dispatches on the leaf command name
 * to build protobuf requests that CLDBRpcCommonUtils sends to the CLDB service; S3 account ids are
 * looked up through the S3 server. Listing commands (list, summary, listGroup) hand control to the
 * inherited list(out), and this class supplies its buildNextRequest, sendRequest, hasMore and
 * processResponse overrides, paging 100 items per RPC. Mutating commands parse comma- and
 * colon-separated arguments and record most failures as OutputError entries, rethrowing security
 * failures. Instance fields carry the list mode and S3 filters from executeRealCommand into the
 * paging callbacks, and the grouped summary keeps its alarm index in a static map.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.s3serverutils.S3ServerRpcCommonUtils;
import com.galvitor.cli.common.AuthManager;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cli.common.NodeField;
import com.galvitor.cli.common.PluggableAlarmUtil;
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
import com.galvitor.cliframework.base.inputparams.FilterInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.LongInputParameter;
import com.galvitor.cliframework.base.inputparams.NoValueInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.cldb.alarms.PluggableAlarms;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.AeKey;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmAddRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmAddResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmDeleteRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmDeleteResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmEditRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmEditResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupUpdateRequest.UpdateDelta;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupUpdateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmInfoFields;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmInstanceConfig;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmInstanceConfigUpdateOperation;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmInstanceUpdate;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmMuteConfig;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmUpdateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.ListSortKey;
import com.galvitor.fs.cldb.proto.CLDBProto.MutedAndRaisedAlarmsConfig;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.AlarmConfigMsg;
import com.galvitor.fs.proto.Common.AlarmId;
import com.galvitor.fs.proto.Common.AlarmMsg;
import com.galvitor.fs.proto.Common.AlarmType;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Common.PluggableAlarm;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MaprSecurityException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Each instance serves one parsed invocation: the ProcessedInput given to the constructor backs
 * every isParamPresent and getParam* call, and the instance fields below carry settings chosen in
 * executeRealCommand into the overridden paging callbacks.
 */
public class AlarmCommands extends ListCommand implements CLIInterface {
	
    /**
     * Page size for alarm lookups, passed as the last argument of getNextLimiter both for the
     * first AlarmLookupRequest and for each following page.
     */
    private static final int NUM_ALARMS_PER_RPC       = 100;
    /**
     * Page size for alarm group listing, used the same way by buildNextGroupListRequest.
     */
    private static final int NUM_ALARM_GROUPS_PER_RPC = 100;

    /**
     * Parameter names shared by the command definitions below and by the isParamPresent and
     * getParam* lookups, so changing a value renames the command-line flag and every lookup that
     * uses the constant at once.
     */
    public static final String ALARM_NAME_PARAM_NAME = "alarm"; 
    public static final String ALARM_NEWNAME_PARAM_NAME = "newname"; 
    public static final String ALARM_TERSE_NAME_PARAM_NAME = "terse"; 
    public static final String ALARM_TYPE_PARAM_NAME = "type"; 
    public static final String ALARM_DISPLAY_NAME_PARAM_NAME = "displayName"; 
    public static final String ALARM_SERVICE_DISPLAY_NAME="serviceName";
    public static final String ALARM_SERVICE_KEY_NAME="service";
    public static final String ALARM_BASE_SERVICE_NAME="baseService";
    public static final String ALARM_UI_DISPLAY_NAME = "uiDisplayName"; 
    public static final String ALARM_GROUP_DISPLAY_NAME="alarmGroupName";
    public static final String ALARM_TOOLTIP_NAME="tooltip";

    public static final String SUMMARY_PARAM_NAME = "summary";
	/**
	 * The entity limit caps entities per alarm in a summary; on list, executeRealCommand requires
	 * -summary true with it and refuses values above 30.
	 */
	public static final String ENTITY_LIMIT_PARAM_NAME = "entitylimit";
    public static final String CLEARED_ALARMS_PARAM_NAME = "history";

    public static final String ENTITY_PARAM_NAME = "entity"; 
    public static final String VALUES_PARAM_NAME = "values"; 
    public static final String DESC_PARAM_NAME = "description"; 

    public static final String START_PARAM_NAME = "start"; 
    public static final String LIMIT_PARAM_NAME = "limit"; 
    public static final String FILTER_PARAM_NAME = "filter"; 
    public static final String OUTPUT_PARAM_NAME = "output"; 

    /**
     * Parameter names of the group subcommands; the emails and alarms values take several entries
     * joined by MULTI_ARG_SEP.
     */
    public static final String ALARM_GROUP_NAME_PARAM="groupname";   
    public static final String ALARM_GROUP_EMAILS_PARAM="emails";  
    public static final String ALARM_GROUP_ALARMS_PARAM="alarms";
    public static final String ALARM_GROUP_LIST_CMD="listGroup";
    public static final String MULTI_ARG_SEP=",";
    
    private static final Logger LOG = Logger.getLogger(AlarmCommands.class);
	/**
	 * The three group names the grouped summary recognises; rows whose group matches none of them
	 * are not placed in any bucket.
	 */
	public static final String ALARM_GROUP_INFO="cldb.alarm.group.info";
	public static final String ALARM_GROUP_WARN="cldb.alarm.group.warn";
	public static final String ALARM_GROUP_ERROR="cldb.alarm.group.error";
    
    public static final String SORTBY_PARAM_NAME = "sortby";
    public static final String MUTED_ALARMS_PARAM_NAME = "muted";
    public static final String ALL_ALARMS_PARAM_NAME = "all";
    /**
     * Default mute duration for every entry of a mute list that does not end with its own minutes;
     * muteAlarm uses -1 when it is absent.
     */
    public static final String MUTE_DURATION_CONFIG_PARAM_NAME = "muteminutes";
    
    public static final String TIME_FRAME_FROM_PARAM_NAME = "from";
    public static final String TIME_FRAME_TILL_PARAM_NAME = "till";
    
    public static final String SORTING_ORDER_PARAM_NAME = "sortorder"; 
    public static final String ASCENDING_SORTING_ORDER_PARAM_NAME = "asc"; 
    public static final String DESCENDING_SORTING_ORDER_PARAM_NAME = "desc";
    
    /**
     * When present, the lookup asks for the raised-alarm count, which the response formatters
     * append to the last output node of the page.
     */
    public static final String NEED_ALARMS_COUNT            = "getcount"; 

    /**
     * S3 filters: an account name or the cluster flag narrows list to S3 alarms;
     * executeRealCommand refuses both together and refuses either one with -type, -entity or
     * -alarm.
     */
    public static final String S3_ACCOUNT_NAME = "s3account";
    public static final String S3_CLUSTER_ALARM = "s3cluster";

    /**
     * False until initializeSegregationBuckets has built the group buckets for the current
     * listing; executeRealCommand clears it before each grouped summary so the first response page
     * builds the tree and later pages reuse it.
     */
    private boolean isSegregationInitialized;
    /**
     * True when responses are rendered as the grouped summary tree: set by the summary command, or
     * by list when both -summary and -entitylimit are given.
     */
    private boolean getNewSummaryFormat;

    //specific to s3
    private String s3AccountName ="";
    /**
     * Reset on every list run and read by getAlarmLookupRequestBuilder; an empty s3AccountName
     * means no account filter.
     */
    private boolean s3ClusterAlarms;
    /**
     * Group bucket nodes under the top summary node, created by initializeSegregationBuckets from
     * the first page's group info and filled by segregateByAlarmGroup on every page.
     */
    private OutputHierarchy.OutputNode infoAlarms;
    private OutputHierarchy.OutputNode warnAlarms;
    private OutputHierarchy.OutputNode errAlarms;
    /**
     * Maps an alarm name to its summary node, so rows for the same alarm that arrive on later
     * pages attach to the same node; being static, it is shared by all instances and replaced
     * whenever buckets are initialized.
     */
    private static Map<String, OutputNode> alarmOutputNodeMap;

    /**
     * Checks the cluster-level permission for non-root callers in verifyUserPermissions.
     */
    private AuthManager authManager;
    
    /**
     * The auth manager is taken from its shared instance once, at construction.
     */
    public AlarmCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
        authManager = AuthManager.getInstance();
    }

    /**
     * Lower-case type words accepted by -type; isValidAlarmTypeName lowercases its input before
     * looking it up here.
     */
    public final static Map<String, AlarmType> alarmNameMap = new ImmutableMap.Builder<String, AlarmType>()
        .put("cluster", AlarmType.CLUSTER_ALARM)
        .put("node", AlarmType.NODE_ALARM)
        .put("volume", AlarmType.VOLUME_ALARM)
        .put("ae", AlarmType.AE_ALARM)
        .build();

    /**
     * The optional -cluster parameter merged into most subcommands; when present, requests are
     * sent to that named cluster instead of the default one.
     */
    public static Map<String, BaseInputParameter> baseParams = new ImmutableMap.Builder<String, BaseInputParameter>()
	    .put("cluster", new TextInputParameter("cluster", "cluster_name", false, null))
	    .build();

    /**
     * Adds a pluggable alarm definition; usage is hidden, and both -alarm and -terse are required
     * while every display and service field is optional.
     */
    static final CLICommand addCmd = new CLICommand(
	    "add", "", AlarmCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
	    new ImmutableMap.Builder<String, BaseInputParameter>()
	    .putAll(baseParams)
        .put(ALARM_NAME_PARAM_NAME, new TextInputParameter(ALARM_NAME_PARAM_NAME, 
	            "alarm name", true, null))
        .put(ALARM_TERSE_NAME_PARAM_NAME, new TextInputParameter(ALARM_TERSE_NAME_PARAM_NAME, 
	            "alarm terse name", true, null))
        .put(ALARM_DISPLAY_NAME_PARAM_NAME, new TextInputParameter(ALARM_DISPLAY_NAME_PARAM_NAME, 
	            "alarm display name", false, null))
        .put(ALARM_SERVICE_KEY_NAME, new TextInputParameter(ALARM_SERVICE_KEY_NAME,
	            "alarm service key",false,null))
        .put(ALARM_SERVICE_DISPLAY_NAME, new TextInputParameter(ALARM_SERVICE_DISPLAY_NAME,
	            "alarm service name",false,null))
        .put(ALARM_BASE_SERVICE_NAME, new BooleanInputParameter(ALARM_BASE_SERVICE_NAME,
	            "alarm base service", false, 0))
        .put(ALARM_UI_DISPLAY_NAME, new TextInputParameter(ALARM_UI_DISPLAY_NAME, 
	            "alarm ui display name", false, null))
        .put(ALARM_TOOLTIP_NAME, new TextInputParameter(ALARM_TOOLTIP_NAME, 
	            "alarm ui tooltip content", false, null))
	    .build(),
	    null
	).setUsageInVisible(true);

    /**
     * Edits an alarm definition; -alarm identifies the existing one and -newname, when given,
     * renames it.
     */
    static final CLICommand editCmd = new CLICommand(
            "edit", "", AlarmCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
            .putAll(baseParams)
            .put(ALARM_NAME_PARAM_NAME, new TextInputParameter(ALARM_NAME_PARAM_NAME, "alarm name", true, null))
            .put(ALARM_NEWNAME_PARAM_NAME, new TextInputParameter(ALARM_NEWNAME_PARAM_NAME, "new alarm name", false, null))
            .put(ALARM_TERSE_NAME_PARAM_NAME, new TextInputParameter(ALARM_TERSE_NAME_PARAM_NAME, "alarm terse name", true, null))
            .put(ALARM_DISPLAY_NAME_PARAM_NAME, new TextInputParameter(ALARM_DISPLAY_NAME_PARAM_NAME, "alarm display name", false, null))
            .build(),
            null
            ).setShortUsage("edit");

    /**
     * Removes an alarm definition by name; usage is hidden.
     */
    static final CLICommand deleteCmd = new CLICommand(
	    "delete", "", AlarmCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
	    new ImmutableMap.Builder<String, BaseInputParameter>()
	    .putAll(baseParams)
        .put(ALARM_NAME_PARAM_NAME, new TextInputParameter(ALARM_NAME_PARAM_NAME,  
	            "alarm name", true, null))
	    .build(),
	    null
	).setUsageInVisible(true);

    /**
     * Shows pluggable alarm definitions matching -alarm, paged by start and limit; zkconnect and
     * -cluster are passed on to the service link lookup that sets each row's url flag.
     */
    static final CLICommand viewCmd = new CLICommand(
	    "view", "", AlarmCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
	    new ImmutableMap.Builder<String, BaseInputParameter>()
	    .putAll(baseParams)
        .put(ALARM_NAME_PARAM_NAME, new TextInputParameter(ALARM_NAME_PARAM_NAME, 
	            "alarm name", false, ""))
        .put(START_PARAM_NAME, new IntegerInputParameter(START_PARAM_NAME, 
	                START_PARAM_NAME, false, Integer.valueOf(0)))
        .put(LIMIT_PARAM_NAME, new IntegerInputParameter(LIMIT_PARAM_NAME, 
	                LIMIT_PARAM_NAME, false, Integer.valueOf(Integer.MAX_VALUE)))
	    .put(OUTPUT_PARAM_NAME, new TextInputParameter(OUTPUT_PARAM_NAME, 
	            OUTPUT_PARAM_NAME, false, "verbose"))
        .put("zkconnect", new TextInputParameter("zkconnect", 
                    "ZooKeeper Connect String: 'host:port,host:port,host:port,...'", false, null))
	    .build(),
	    null
        ).setUsageInVisible(true);
    /**
     * Help text for -sortby in the form <key1|key2>, filled by the static block below; the block
     * sits above listCmd so the value is set before listCmd's initializer reads it, because static
     * initializers run in textual order.
     */
    static String supportedSortKeys;
    /**
     * Lower-cased ListSortKey name to its constant, for keys whose names start with Alarm;
     * executeRealCommand, getAlarmLookupRequestBuilder and buildNextGroupListRequest look up
     * -sortby here after lowercasing it.
     */
    static Map<String, ListSortKey> nameToEnumMap = new HashMap<String, ListSortKey>();
    static {
        StringBuilder sb = new StringBuilder();

        // Only constants whose names begin with Alarm are kept, and each one after the first is
        // joined with a vertical bar.
        for (ListSortKey key : ListSortKey.values()) {
            if (key.name().startsWith("Alarm")) {
                nameToEnumMap.put(key.name().toLowerCase(), key);
                if (sb.length() == 0) {
                    sb.append(key.name().toLowerCase());
                } else {
                    sb.append("|" + key.name().toLowerCase());
                }
            }
        }
        supportedSortKeys = "<" + sb.toString() + ">";
    }
    
    /**
     * Shows raised alarms grouped by alarm group; running this command sets the grouped format
     * unconditionally, and -entitylimit is required here, unlike on list.
     */
    static final CLICommand summaryCmd = new CLICommand(SUMMARY_PARAM_NAME, "", AlarmCommands.class, 
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter> ()
            .putAll(baseParams)
            .put(ENTITY_LIMIT_PARAM_NAME, new IntegerInputParameter(ENTITY_LIMIT_PARAM_NAME, ENTITY_LIMIT_PARAM_NAME, true, null))
            .put(ALARM_TYPE_PARAM_NAME, new TextInputParameter(ALARM_TYPE_PARAM_NAME, "type (CLUSTER OR NODE OR VOLUME OR AE)", false, null))
            .put(MUTED_ALARMS_PARAM_NAME, new NoValueInputParameter(MUTED_ALARMS_PARAM_NAME, "list alarms configured to be mute", false, false))
            .put(ALL_ALARMS_PARAM_NAME, new NoValueInputParameter(ALL_ALARMS_PARAM_NAME, "list all raised alarms including the ones which are muted", false, false))
            .put(OUTPUT_PARAM_NAME, new TextInputParameter(OUTPUT_PARAM_NAME, OUTPUT_PARAM_NAME, false, "verbose"))
            .build(), null).setShortUsage("summary");

    /**
     * Lists alarms with filtering, sorting, paging and S3 options; which combinations are allowed
     * is checked in executeRealCommand and getAlarmLookupRequestBuilder, not by these parameter
     * definitions.
     */
    static final CLICommand listCmd = new CLICommand("list", "", AlarmCommands.class, 
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
            .putAll(baseParams)
            .put(SUMMARY_PARAM_NAME, new BooleanInputParameter(SUMMARY_PARAM_NAME, 
                        SUMMARY_PARAM_NAME, false, null))
            .put(ALARM_NAME_PARAM_NAME, new TextInputParameter(ALARM_NAME_PARAM_NAME, "alarm name", false, null))
            .put(ALARM_TYPE_PARAM_NAME, new TextInputParameter(ALARM_TYPE_PARAM_NAME, "type (CLUSTER OR NODE OR VOLUME OR AE)", false, null))
            .put(ENTITY_PARAM_NAME, new TextInputParameter(ENTITY_PARAM_NAME, "entity (hostname OR volume name OR Ae name)", false, null))
            .put(START_PARAM_NAME, new IntegerInputParameter(START_PARAM_NAME, START_PARAM_NAME, false, Integer.valueOf(0)))
            .put(LIMIT_PARAM_NAME, new IntegerInputParameter(LIMIT_PARAM_NAME, LIMIT_PARAM_NAME, false, Integer.valueOf(Integer.MAX_VALUE)))
            .put(OUTPUT_PARAM_NAME, new TextInputParameter(OUTPUT_PARAM_NAME, OUTPUT_PARAM_NAME, false, "verbose"))
            .put(SORTBY_PARAM_NAME, new TextInputParameter(SORTBY_PARAM_NAME, supportedSortKeys, false, null))
            .put(CLEARED_ALARMS_PARAM_NAME, new NoValueInputParameter(CLEARED_ALARMS_PARAM_NAME, "list cleared up alarms only", false, false))
            .put(TIME_FRAME_FROM_PARAM_NAME, new LongInputParameter(TIME_FRAME_FROM_PARAM_NAME, "alarms raised after time(in millis)", false, null))
            .put(TIME_FRAME_TILL_PARAM_NAME, new LongInputParameter(TIME_FRAME_TILL_PARAM_NAME, "alarms raised before time(in millis)", false, null))
            .put(MUTED_ALARMS_PARAM_NAME, new NoValueInputParameter(MUTED_ALARMS_PARAM_NAME, "list alarms configured to be mute", false, false))
            .put(ALL_ALARMS_PARAM_NAME, new NoValueInputParameter(ALL_ALARMS_PARAM_NAME, "list all raised alarms including the ones which are muted", false, false))
            .put(SORTING_ORDER_PARAM_NAME, new TextInputParameter(SORTING_ORDER_PARAM_NAME, "<asc|desc>", false, null))
            .put(NEED_ALARMS_COUNT, new NoValueInputParameter(NEED_ALARMS_COUNT, "Send count of currently raised alarms", false, false))
            .put(ENTITY_LIMIT_PARAM_NAME, new IntegerInputParameter(ENTITY_LIMIT_PARAM_NAME, ENTITY_LIMIT_PARAM_NAME, false, null))
            .put(FILTER_PARAM_NAME, new FilterInputParameter(
                        FILTER_PARAM_NAME, "none", false, "none"))
            .put(S3_ACCOUNT_NAME, new TextInputParameter(S3_ACCOUNT_NAME, S3_ACCOUNT_NAME, false, null))
            .put(S3_CLUSTER_ALARM, new BooleanInputParameter(S3_CLUSTER_ALARM,
                        "<true|false>", false, null))
                        .build(),
            null).setShortUsage("list");

    /**
     * Raises one alarm; its type is taken from the prefix of the alarm name.
     */
    static final CLICommand raiseCmd = new CLICommand(
	    "raise", "", AlarmCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
	    new ImmutableMap.Builder<String, BaseInputParameter>()
	    .putAll(baseParams)
        .put(ALARM_NAME_PARAM_NAME, new TextInputParameter(ALARM_NAME_PARAM_NAME, 
	            "alarm", true, null))
        .put(ENTITY_PARAM_NAME, new TextInputParameter(ENTITY_PARAM_NAME, 
	            "entity (hostname OR volume name OR Ae name)", false, null))
        .put(DESC_PARAM_NAME, new TextInputParameter(DESC_PARAM_NAME, 
	            "brief description", false, null))
	    .build(),
	    null
	).setShortUsage("raise");
    
    static final CLICommand clearCmd = new CLICommand(
	    "clear", "", AlarmCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
	    new ImmutableMap.Builder<String, BaseInputParameter>()
	    .putAll(baseParams)
	    .put(ALARM_NAME_PARAM_NAME, new TextInputParameter(ALARM_NAME_PARAM_NAME, 
	            "alarm", true, null))
	    .put(ENTITY_PARAM_NAME, new TextInputParameter(ENTITY_PARAM_NAME, 
	            "entity (hostname OR volume name OR Ae name)", false, null))
	    .build(),
	    null
	).setShortUsage("clear");

    /**
     * Clears several alarms in one request; the value is comma-separated entries of alarm,
     * alarm:entity or alarm:entity:aetype, parsed by parseAlarmList.
     */
    static final CLICommand clearmultiCmd = new CLICommand(
        "clearmulti", "clearmulti alarm[:entity][:aetype] <comma seperated alarms>", AlarmCommands.class,
        CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>()
        .putAll(baseParams).put(ALARM_NAME_PARAM_NAME, new TextInputParameter(ALARM_NAME_PARAM_NAME, 
        "alarm[:entity][:aetype] <comma seperated alarms>", true, null)).build(), null
        ).setShortUsage("clearmulti alarm[:entity][:aetype] <comma seperated alarms>");

    /**
     * Clears all raised alarms through one update request that carries bulk state false and no
     * alarm list.
     */
    static final CLICommand clearAllCmd = new CLICommand(
        "clearall", "", AlarmCommands.class,
        CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>()
        .putAll(baseParams).build(), null
        ).setShortUsage("clearall");

    /**
     * Reads the per-alarm notification settings through doConfLookup.
     */
    static final CLICommand configLoadCmd = new CLICommand(
        "load", "", AlarmCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
        new ImmutableMap.Builder<String, BaseInputParameter>()
        .putAll(baseParams)
        .put(OUTPUT_PARAM_NAME, new TextInputParameter(OUTPUT_PARAM_NAME, 
                    OUTPUT_PARAM_NAME, false, "verbose"))
        .build(),
        null
        ).setShortUsage("config load");
    
    /**
     * Writes per-alarm notification settings given as comma-separated triples of alarm name,
     * individual-email flag and email address.
     */
    static final CLICommand configSaveCmd = new CLICommand(
        "save", "", AlarmCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
        new ImmutableMap.Builder<String, BaseInputParameter>()
        .putAll(baseParams)
        .put(VALUES_PARAM_NAME, new TextInputParameter(VALUES_PARAM_NAME, 
                    VALUES_PARAM_NAME, true, ""))
        .build(),
        null
        ).setShortUsage("config save");

    /**
     * Prints the known alarm names to standard output; unlike the others it takes no -cluster
     * parameter.
     */
    static final CLICommand namesCmd = new CLICommand(
        "names", "list of alarm names", AlarmCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
        new ImmutableMap.Builder<String, BaseInputParameter>()
        .build(),
        null
        ).setShortUsage("names");

    public static final CLICommand[] configCmdsArray = new CLICommand[] {
        configLoadCmd,
        configSaveCmd
    };

    /**
     * Usage-only parent that groups load and save under config.
     */
    public static CLICommand configCmds = new CLICommand(
        "config", "", CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
        configCmdsArray
        ).setShortUsage("config [load|save]");

    /**
     * Mutes alarm instances: each comma-separated entry may end with its own minutes, otherwise
     * -muteminutes applies to it.
     */
    static final CLICommand muteCmd = new CLICommand("mute", "mute", AlarmCommands.class, 
            CLICommand.ExecutionTypeEnum.NATIVE,
    new ImmutableMap.Builder<String, BaseInputParameter>()
            .putAll(baseParams)
            .put(ALARM_NAME_PARAM_NAME, new TextInputParameter(ALARM_NAME_PARAM_NAME, "alarm[:entity][:aetype][:mute_duration] <comma seperated alarms>", true, null))
            .put(MUTE_DURATION_CONFIG_PARAM_NAME, new IntegerInputParameter(MUTE_DURATION_CONFIG_PARAM_NAME, "duration (in minutes) to mute the alarms", false, null))
            .build(),
            null);

    /**
     * Unmutes alarm instances by sending each with a zero-minute mute period.
     */
    static final CLICommand unmuteCmd = new CLICommand("unmute", "unmute", AlarmCommands.class, 
            CLICommand.ExecutionTypeEnum.NATIVE,
    new ImmutableMap.Builder<String, BaseInputParameter>()
            .putAll(baseParams)
            .put(ALARM_NAME_PARAM_NAME, new TextInputParameter(ALARM_NAME_PARAM_NAME, "[alarm[:entity[:aetype]]]+", true, null))
            .build(),
            null);
    /**
     * Usage strings shown for the four group edit subcommands.
     */
    public static final String addGroupEmailUsage="addGroupEmails -groupName <alarmGroup name> -emails <comma seperated emails>";
    public static final String deleteGroupEmailUsage="deleteGroupEmails -groupName <alarmGroup name> -emails <comma seperated emails>";
    public static final String addGroupAlarmUsage="addGroupAlarms -groupName <alarmGroup name> -alarms <comma seperated alarmNames>";
    public static final String deleteGroupAlarmUsage="deleteGroupAlarms -groupName <alarmGroup name> -alarms <comma seperated alarmNames>";

	/**
	 * Adds emails to an alarm group; the four group edit commands share the same two required
	 * parameters and differ only in the update delta they send.
	 */
	static final CLICommand addEmailsCmd=new CLICommand("addEmails","",AlarmCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String,BaseInputParameter>()
			.putAll(baseParams)
			.put(ALARM_GROUP_NAME_PARAM,new TextInputParameter(ALARM_GROUP_NAME_PARAM,"group name",true,null))
			.put(ALARM_GROUP_EMAILS_PARAM,new TextInputParameter(ALARM_GROUP_EMAILS_PARAM,"email addresses",true,null))
			.build(),null).setShortUsage(addGroupEmailUsage);
		
	static final CLICommand deleteEmailsCmd=new CLICommand("deleteEmails","",AlarmCommands.class,CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String,BaseInputParameter>()
			.putAll(baseParams)
			.put(ALARM_GROUP_NAME_PARAM,new TextInputParameter(ALARM_GROUP_NAME_PARAM,"group name",true,null))
			.put(ALARM_GROUP_EMAILS_PARAM,new TextInputParameter(ALARM_GROUP_EMAILS_PARAM,"email addresses",true,null))
			.build(),null).setShortUsage(deleteGroupEmailUsage);
	
		static final CLICommand addAlarmsCmd=new CLICommand("addAlarms","",AlarmCommands.class,CLICommand.ExecutionTypeEnum.NATIVE,
				new ImmutableMap.Builder<String,BaseInputParameter>()
				.putAll(baseParams)
				.put(ALARM_GROUP_NAME_PARAM,new TextInputParameter(ALARM_GROUP_NAME_PARAM,"group name",true,null))
				.put(ALARM_GROUP_ALARMS_PARAM,new TextInputParameter(ALARM_GROUP_ALARMS_PARAM,"alarm names",true,null))
				.build(),null).setShortUsage(addGroupAlarmUsage);
		
		static final CLICommand deleteAlarmsCmd=new CLICommand("deleteAlarms","",AlarmCommands.class,CLICommand.ExecutionTypeEnum.NATIVE,
				new ImmutableMap.Builder<String,BaseInputParameter>()
				.putAll(baseParams)
				.put(ALARM_GROUP_NAME_PARAM,new TextInputParameter(ALARM_GROUP_NAME_PARAM,"group name",true,null))
				.put(ALARM_GROUP_ALARMS_PARAM,new TextInputParameter(ALARM_GROUP_ALARMS_PARAM,"alarm names",true,null))
				.build(),null).setShortUsage(deleteGroupAlarmUsage);
			
	/**
	 * Lists alarm groups with paging; executeRealCommand routes it to list(out), and the paging
	 * overrides recognise it by name through ALARM_GROUP_LIST_CMD.
	 */
	static final CLICommand listGroupCmd = new CLICommand(
			"listGroup", "", AlarmCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
			.putAll(baseParams)
	        .put(START_PARAM_NAME, new IntegerInputParameter(START_PARAM_NAME, 
		                START_PARAM_NAME, false, Integer.valueOf(0)))
	        .put(LIMIT_PARAM_NAME, new IntegerInputParameter(LIMIT_PARAM_NAME, 
		                LIMIT_PARAM_NAME, false, Integer.valueOf(Integer.MAX_VALUE)))
		    .put(OUTPUT_PARAM_NAME, new TextInputParameter(OUTPUT_PARAM_NAME, 
		            OUTPUT_PARAM_NAME, false, "verbose"))
		    .build(),
		    null
	    ).setShortUsage("listGroup");
	
	/**
	 * Children of the group parent command.
	 */
	public static final CLICommand[] alarmGroupCmdsArray = new CLICommand[] {
			listGroupCmd,
			addEmailsCmd,
			deleteEmailsCmd,
			addAlarmsCmd,
			deleteAlarmsCmd
	};
    
    public static CLICommand alarmGroupCmds = new CLICommand(
    		"group","",CLIUsageOnlyCommand.class,CLICommand.ExecutionTypeEnum.NATIVE,
    		alarmGroupCmdsArray).setShortUsage("group [listGroup|addEmails|deleteEmails|addAlarms|deleteAlarms]");
    
    /**
     * Root of the alarm tree; executeRealCommand dispatches on the leaf command name alone, so
     * leaf names must stay distinct across every branch of this tree.
     */
    public static final CLICommand alarmCmds = new CLICommand(
	    "alarm", "", CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
	    new CLICommand[] {
	    addCmd,
	    viewCmd,
	    deleteCmd,
        listCmd,
        summaryCmd,
	    raiseCmd,
	    clearCmd,
        clearmultiCmd,
        muteCmd, 
        unmuteCmd, 
        clearAllCmd,
        configCmds,
        namesCmd, 
        alarmGroupCmds}
	).setShortUsage("alarm [list|raise|clear|clearall|mute|unmute|config|names|group]");

    /*
     *  Maps the alarm info fields to their short (terse) and long names.
     */
    public static Map<AlarmInfoFields, FieldInfo> fieldTable =
        new ImmutableMap.Builder<AlarmInfoFields, FieldInfo>()
        .put(AlarmInfoFields.aname, new FieldInfo(AlarmInfoFields.aname.getNumber(), "an", "alarm name", String.class))
        .put(AlarmInfoFields.type, new FieldInfo(AlarmInfoFields.type.getNumber(), "et", "alarm type", String.class))
        .put(AlarmInfoFields.state, new FieldInfo(AlarmInfoFields.state.getNumber(), "st", "alarm state", String.class))
        .put(AlarmInfoFields.raiseTime, new FieldInfo(AlarmInfoFields.raiseTime.getNumber(), "sct", "alarm statechange time", Long.class))
        .put(AlarmInfoFields.desc, new FieldInfo(AlarmInfoFields.desc.getNumber(), "des", "description", String.class))
        .put(AlarmInfoFields.entity, new FieldInfo(AlarmInfoFields.entity.getNumber(), "en", "entity", String.class))
        .put(AlarmInfoFields.alarmGroup, new FieldInfo(AlarmInfoFields.alarmGroup.getNumber(), "gn", "group name", String.class))
		.put(AlarmInfoFields.eMails, new FieldInfo(AlarmInfoFields.eMails.getNumber(), "em", "emails", String.class))
		.put(AlarmInfoFields.clearTime, new FieldInfo(AlarmInfoFields.clearTime.getNumber(), "ct", "alarm cleared time", Long.class))
		.put(AlarmInfoFields.muteTime, new FieldInfo(AlarmInfoFields.muteTime.getNumber(), "mt", "muted time", Long.class))
		.put(AlarmInfoFields.muteUpto, new FieldInfo(AlarmInfoFields.muteUpto.getNumber(), "mup", "mute upto", Long.class))
		.put(AlarmInfoFields.muteDur, new FieldInfo(AlarmInfoFields.muteDur.getNumber(), "md", "mute duration", Integer.class))
		.put(AlarmInfoFields.alarmCount, new FieldInfo(AlarmInfoFields.alarmCount.getNumber(), "ac", "alarm count", Integer.class))
		.put(AlarmInfoFields.entityCount, new FieldInfo(AlarmInfoFields.entityCount.getNumber(), "ec", "entity count", Integer.class))
		.put(AlarmInfoFields.mutedCount, new FieldInfo(AlarmInfoFields.mutedCount.getNumber(), "mc", "muted count", Integer.class))
		.put(AlarmInfoFields.total, new FieldInfo(AlarmInfoFields.total.getNumber(), "tot", "total", Integer.class))
		.put(AlarmInfoFields.groupTotal, new FieldInfo(AlarmInfoFields.groupTotal.getNumber(), "gt", "group total", Integer.class))
        .build();

    /**
     * True for cluster, node, volume or ae in any letter case; a null argument throws
     * NullPointerException from toLowerCase.
     */
    public static boolean isValidAlarmTypeName(String alarmTypeName) {
	return alarmNameMap.containsKey(alarmTypeName.toLowerCase());
    }

    /**
     * Maps an alarm name or type word to its type by upper-case prefix: node_alarm_x gives
     * NODE_ALARM and volume gives VOLUME_ALARM. Any other prefix throws CLIProcessingException,
     * which callers either propagate or report through their generic catch.
     */
    private AlarmType alarmNameToType(String alarmName) throws CLIProcessingException {
        if (alarmName.toUpperCase().startsWith("CLUSTER")) {
            return AlarmType.CLUSTER_ALARM;
        } else if (alarmName.toUpperCase().startsWith("NODE")) {
            return AlarmType.NODE_ALARM;
        } else if (alarmName.toUpperCase().startsWith("VOLUME")) {
            return AlarmType.VOLUME_ALARM;
        } else if (alarmName.toUpperCase().startsWith("AE")) {
            return AlarmType.AE_ALARM;
        }
        throw new CLIProcessingException("Invalid Alarm name: " + alarmName);
    }

    /**
     * Checks parameters common to several commands before dispatch, recording each problem as an
     * OutputError. It returns false at once when -type and -alarm are both given, otherwise only
     * after the cluster check, so an invalid type and an invalid cluster are reported together.
     */
    public boolean validateInputParams(CommandOutput output) throws CLIProcessingException {
	boolean result = true;
    OutputHierarchy out = output.getOutput();

	if (isParamPresent(ALARM_TYPE_PARAM_NAME)) {
	    // isValidAlarmTypeName lowercases again, so upper-casing here only shapes the error
	    // message.
	    String type = getParamTextValue(ALARM_TYPE_PARAM_NAME, 0).toUpperCase(); 
	    if (!isValidAlarmTypeName(type)) {
            String msg = "Invalid alarm type " + type;
            LOG.error(msg);
            out.addError(new OutputError(10003, msg));
            result = false;
        }
        // Both options select the alarm type, so the pair is refused even when the type itself was
        // valid.
        if (isParamPresent(ALARM_NAME_PARAM_NAME)) {
            String msg = "Invalid to use alarm along with type";
            LOG.error(msg);
            out.addError(new OutputError(10003, msg));
            return false;
        }
    }

	// A -cluster name that CLDBRpcCommonUtils does not accept is refused with code 133 before any
	// request is sent.
	if (isParamPresent("cluster")) {
	    String clusterName = getParamTextValue("cluster", 0);
	    if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(clusterName)) {
            String msg = "Invalid cluster name " + clusterName;
            LOG.error(msg);
            output.getOutput().addError(new OutputError(133, msg));
            result = false;
        }
        }
	return result;
    }
    /**
     * Entry point for every leaf command: validates shared parameters, then dispatches on the
     * command name; most failures come back inside the returned CommandOutput rather than as
     * exceptions.
     */
    public CommandOutput executeRealCommand() throws CLIProcessingException {
    OutputHierarchy out = new OutputHierarchy();
    CommandOutput output = new CommandOutput();
    output.setOutput(out);

    if (!validateInputParams(output)) {
        return output;
    }
    String cmd = cliCommand.getCommandName();
        // The list branch checks parameter combinations first, each failure returning code 22
        // before any RPC, then sets the summary mode and S3 fields that the paging callbacks read.
        if (cmd.equalsIgnoreCase("list")) {
            // The sort key must be the lower-cased name of an Alarm* ListSortKey held in
            // nameToEnumMap.
            if (isParamPresent(SORTBY_PARAM_NAME)) {
                String sortbyStr = getParamTextValue(SORTBY_PARAM_NAME, 0);
                ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());
                if (sortKey == null) {
            	    LOG.error("failed to list sorted volumes, " + sortbyStr + " is not a valid keyword to sort volumes.");
            	    out.addError(new OutputError(22, "Invalid sortkey: " + sortbyStr));
                    return output;
                }
            }
            // A missing bound defaults to 0 or Long.MAX_VALUE, so -from 100 alone passes, while
            // -from 200 -till 100 fails because the end is below the start.
            if(isParamPresent(TIME_FRAME_FROM_PARAM_NAME) || isParamPresent(TIME_FRAME_TILL_PARAM_NAME)){
            	long start = 0, end = Long.MAX_VALUE;
            	if(isParamPresent(TIME_FRAME_FROM_PARAM_NAME)){
            		start = getParamLongValue(TIME_FRAME_FROM_PARAM_NAME, 0);
            	}
            	if(isParamPresent(TIME_FRAME_TILL_PARAM_NAME)){
            		end = getParamLongValue(TIME_FRAME_TILL_PARAM_NAME, 0);
            	}
    	        if(end < start){
    	        	String msg = "Invalid values for -"+TIME_FRAME_FROM_PARAM_NAME+"/-"+TIME_FRAME_TILL_PARAM_NAME+". "
    	        			+ "-"+TIME_FRAME_FROM_PARAM_NAME+"["+start+"] can not be less than -"+TIME_FRAME_TILL_PARAM_NAME+"["+end+"]";
            	    LOG.error(msg);
            	    out.addError(new OutputError(22, msg));
                    return output;
    	        }
            }
            // -sortorder needs -sortby and accepts asc or desc in any letter case.
            if(isParamPresent(SORTING_ORDER_PARAM_NAME)){
            	if(!isParamPresent(SORTBY_PARAM_NAME)){
            		String msg = "Invalid use of "+SORTING_ORDER_PARAM_NAME+". Must be used with "+SORTBY_PARAM_NAME;
                    LOG.error(msg);
                    out.addError(new OutputError(22, msg));
                    return output;
            	}
            	String sortOrder = getParamTextValue(SORTING_ORDER_PARAM_NAME,0);
            	if(!sortOrder.equalsIgnoreCase(ASCENDING_SORTING_ORDER_PARAM_NAME) && !sortOrder.equalsIgnoreCase(DESCENDING_SORTING_ORDER_PARAM_NAME)){
            		String msg = "Invalid value for "+SORTING_ORDER_PARAM_NAME+". Valid values are "+ASCENDING_SORTING_ORDER_PARAM_NAME+" and "+DESCENDING_SORTING_ORDER_PARAM_NAME;
                    LOG.error(msg);
                    out.addError(new OutputError(22, msg));
                    return output;
            	}
            }
            // new cli usage list -summary true -entitylimit <val>
            if(isParamPresent(ENTITY_LIMIT_PARAM_NAME)){
            	// On list, -entitylimit needs -summary true; for example -summary false
            	// -entitylimit 5 is refused, and so is -entitylimit 31.
            	if(!isParamPresent(SUMMARY_PARAM_NAME) || !getParamBooleanValue(SUMMARY_PARAM_NAME, 0)){
            		String msg = "Invalid to use -"+ENTITY_LIMIT_PARAM_NAME+" without -"+SUMMARY_PARAM_NAME+" true|1";
                    LOG.error(msg);
					out.addError(new OutputError(22, msg));
                    return output;
            	}
            	int entitylimit = getParamIntValue(ENTITY_LIMIT_PARAM_NAME, 0);
            	if(entitylimit > 30){
            		String msg = "Invalid value for "+ENTITY_LIMIT_PARAM_NAME+". Max allowed is 30"; 
                    LOG.error(msg);
                    out.addError(new OutputError(22, msg));
                    return output;
            	}
            }
            // Chooses the format for the paging callbacks: -summary together with -entitylimit
            // selects the grouped tree and clears the bucket flag so the first page builds it;
            // otherwise the plain format is used.
            if (isParamPresent(SUMMARY_PARAM_NAME) && isParamPresent(ENTITY_LIMIT_PARAM_NAME)) {
            	isSegregationInitialized = false;
            	getNewSummaryFormat = true;
            }
            else{
            	getNewSummaryFormat = false;
            }

            // Summary listings refuse -sortby and -sortorder.
            if (isParamPresent(SUMMARY_PARAM_NAME) && (isParamPresent(SORTBY_PARAM_NAME) || isParamPresent(SORTING_ORDER_PARAM_NAME))) {
            	String msg = "Invalid use of "+SUMMARY_PARAM_NAME+". Cant be used with sort options."; 
                LOG.error(msg);
                out.addError(new OutputError(22, msg));
                return output;
            }

            // The S3 fields are reset here so getAlarmLookupRequestBuilder sees only this run's
            // values, and both are read before the checks that follow.
            s3AccountName = "";
            s3ClusterAlarms = false;
            if (isParamPresent(S3_ACCOUNT_NAME)) {
                s3AccountName = getParamTextValue(S3_ACCOUNT_NAME, 0);
            }
            if (isParamPresent(S3_CLUSTER_ALARM)) {
                s3ClusterAlarms = getParamBooleanValue(S3_CLUSTER_ALARM, 0);
            }
            // An account filter and the cluster flag cannot be combined.
            if (!s3AccountName.isEmpty() && s3ClusterAlarms) {
                String msg = "Invalid use of "+S3_ACCOUNT_NAME+". Cant be used with "+S3_CLUSTER_ALARM+"."; 
                LOG.error(msg);
                out.addError(new OutputError(22, msg));
                return output;
            }
            if ((!s3AccountName.isEmpty() || s3ClusterAlarms) && (isParamPresent(ALARM_TYPE_PARAM_NAME) 
                        || isParamPresent(ENTITY_PARAM_NAME) || isParamPresent(ALARM_NAME_PARAM_NAME))) {
                String msg = "Invalid use of "+S3_ACCOUNT_NAME+" or " +S3_CLUSTER_ALARM+" cant be used with"
                        + "either of [" + ALARM_TYPE_PARAM_NAME +", "+ ENTITY_PARAM_NAME +", "+ ALARM_NAME_PARAM_NAME + "].";
                LOG.error(msg);
                out.addError(new OutputError(22, msg));
                return output;
            }
            // Hands off to the inherited list driver; request building, sending, paging and
            // formatting come from this class's overrides of buildNextRequest, sendRequest,
            // hasMore and processResponse.
            list(out);
        } else if (cmd.equalsIgnoreCase(SUMMARY_PARAM_NAME)){
        	// The summary command always uses the grouped format, with buckets rebuilt from the
        	// first page.
        	getNewSummaryFormat = true;
        	isSegregationInitialized = false;
        	list(out);
        } else if (cmd.equalsIgnoreCase("add")) {
            // add, edit and delete run only when verifyUserPermissions passes; nothing more is
            // written to the output here on refusal.
            if (verifyUserPermissions(out)) {
                addAlarm(out);
            }
        } else if (cmd.equalsIgnoreCase("view")) {
            lookupAlarm(out);
        } else if (cmd.equalsIgnoreCase("edit")) {
            if (verifyUserPermissions(out)) {
                editAlarm(out);
            }
        } else if (cmd.equalsIgnoreCase("delete")) {
            if (verifyUserPermissions(out)) {
                deleteAlarm(out);
            }
        } else if (cmd.equalsIgnoreCase("raise") || 
                cmd.equalsIgnoreCase("clear") ||
                cmd.equalsIgnoreCase("clearmulti") || 
                cmd.equalsIgnoreCase("clearall")) {
            // raise, clear, clearmulti and clearall share one path: build an AlarmUpdateRequest,
            // send it to -cluster or the default cluster, then turn a nonzero status into a
            // message.
            try {
            AlarmUpdateRequest req = null;
            // clearall sends only credentials and bulk state false, with no alarm list.
            if (cmd.equalsIgnoreCase("clearall")) {
                req = AlarmUpdateRequest.newBuilder()
                .setCreds(getUserCredentials())
                .setBulkState(false)
                .build();
            } else if (cmd.equalsIgnoreCase("clearmulti")) {
                // A null list means parseAlarmList has already recorded an error, so nothing is
                // sent; every entry is checked before the request is built.
                List<AlarmMsg> alarms = parseAlarmList(out);
                if (alarms == null) {
                    return output;
                }
                req = AlarmUpdateRequest.newBuilder()
                    .setCreds(getUserCredentials())
                    .addAllAlarms(alarms)
                    .build();
            } else {
                AlarmMsg.Builder  alarmBuilder = AlarmMsg.newBuilder();
                // The alarm state is true for raise and false for clear.
                alarmBuilder.setAlarmState(cmd.equalsIgnoreCase("raise"));
                // The AlarmId is set only for names PluggableAlarmUtil knows, but the name and the
                // type from its prefix are always set, so an unknown prefix throws and ends in the
                // generic catch below as code 10003.
                if (isParamPresent("alarm")) {
                    String alarm = getParamTextValue("alarm", 0).toUpperCase();
                    AlarmId enumAlarmId = PluggableAlarmUtil.getAlarmId(alarm);
                    if (enumAlarmId != null) {
                       alarmBuilder.setAlarmId(enumAlarmId);
                    }

                    AlarmType type = alarmNameToType(alarm);
                    alarmBuilder.setAlarmType(type);
                    alarmBuilder.setAlarmName(alarm);
                    if (isParamPresent("entity")) {
                        alarmBuilder.setAlarmEntity(getParamTextValue("entity", 0));
                    }
                    // An empty description is not set, leaving the field absent from the message.
                    if (isParamPresent("description")) {
                        String desc = getParamTextValue("description", 0);
                        if (desc != null && !desc.isEmpty()) {
                            alarmBuilder.setAlarmDesc(desc);
                        }
                    }
                }
                req = AlarmUpdateRequest.newBuilder()
                .setCreds(getUserCredentials())
                .addAlarms(alarmBuilder)
                .build();
            }
	    			byte[] replyData;
                    if (isParamPresent("cluster")) {
                        replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), 
                                MapRProgramId.CldbProgramId.getNumber(), 
                                CLDBProg.AlarmUpdateProc.getNumber(),
                                req,AlarmUpdateResponse.class);
                    } else {
                        replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                                MapRProgramId.CldbProgramId.getNumber(), 
                                CLDBProg.AlarmUpdateProc.getNumber(),
                                req,AlarmUpdateResponse.class);
                    }
	    			// A null reply means no answer came back; status 2 and 22 get fixed messages,
	    			// and any other nonzero status is turned to text by Errno.toString.
	    			if (replyData == null) {
	    			out.addError(new OutputError(10003, "Failed to connect to CLDB"));
	    			} else {
                    AlarmUpdateResponse resp = AlarmUpdateResponse.parseFrom(replyData);
                    if (resp.getStatus() != 0) {
                    String errMsg;
                    if (resp.getStatus() == 2) {
                    errMsg = "No such entity";
                    } else if (resp.getStatus() == 22) {
                    errMsg = "Alarm not found";
                    } else {
                    errMsg = Errno.toString(resp.getStatus());
                    }
                    out.addError(new OutputError(resp.getStatus(),
                    "Operation failed. Error: " + errMsg));
                    }
                } 
            }catch(MaprSecurityException e) {
                throw new CLIProcessingException("MaprSecurityException Exception", e);
            } catch (Exception e) {
                out.addError(new OutputError(10003, "Failed due to exception"));
                LOG.error("Exception: " + e.getLocalizedMessage());
            } 
            } else if (cmd.equalsIgnoreCase("save")) {
                // save rebuilds the notification settings of the named alarms in one config update
                // request.
                try {
                String values = getParamTextValue(VALUES_PARAM_NAME, 0);
                if (values == null || values.length() == 0) {
                out.addError(new OutputError(22,
                "Invalid configuration"));
                return output;
                }
                AlarmUpdateRequest.Builder req = AlarmUpdateRequest.newBuilder()
                .setCreds(getUserCredentials())
                .setConfigUpdate(true);

                    String[] obj = values.split(",");
                    for (int i = 0; i < obj.length; i+=3) {
                    // An empty name skips its whole triple, since i still advances by 3.
                    if (obj[i] == null ||obj[i].isEmpty() ) {
                    continue;
                    }
                    AlarmMsg.Builder  alarmBuilder = AlarmMsg.newBuilder();
                    AlarmId alarmId = PluggableAlarmUtil.getAlarmId(obj[i]);
                    if (alarmId != null) {
                    alarmBuilder.setAlarmId(alarmId);
                    }
                    alarmBuilder.setAlarmName(obj[i]);
					AlarmConfigMsg.Builder cBuilder = AlarmConfigMsg.newBuilder();
					// The flag is set only for a non-negative number, so -1 leaves it unset; a
					// non-number makes parseInt throw, which the generic catch below reports as
					// code 10003.
					if ((obj.length > (i+1)) && obj[i+1] != null && !obj[i+1].isEmpty()) {
						int individual = Integer.parseInt(obj[i+1]);
						if (individual >= 0) {
							cBuilder.setNeedIndividualEmail(individual > 0);
						}
					}
					// The email is trimmed; an empty one is still set as an empty string, while a
					// non-empty one that fails validateEmail aborts the whole save before any
					// request is sent.
					if ((obj.length > (i+2)) && obj[i+2] != null) {
						String email = obj[i+2].trim();
						if (!email.isEmpty() && !MapRCliUtil.validateEmail(email)) {
							out.addError(new OutputError(10003,
									"Invalid Email format in configuration"));
							return output;
						}
						cBuilder.setEmail(email);
                    }
                    alarmBuilder.setAlarmConfigMsg(cBuilder);

                    req.addAlarms(alarmBuilder);
                    }
                    byte[] replyData;
                    if (isParamPresent("cluster")) {
                        replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), 
                                MapRProgramId.CldbProgramId.getNumber(), 
                                CLDBProg.AlarmUpdateProc.getNumber(),
                                req.build(),AlarmUpdateResponse.class);
                    } else {
                        replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                                MapRProgramId.CldbProgramId.getNumber(), 
                                CLDBProg.AlarmUpdateProc.getNumber(),
                                req.build(),AlarmUpdateResponse.class);
                    }
                    // Unlike raise and clear, save turns every nonzero status into text through
                    // Errno.toString.
                    if (replyData == null) {
                    out.addError(new OutputError(10003, "Failed to connect to CLDB"));
                    } else {
                    AlarmUpdateResponse resp = AlarmUpdateResponse.parseFrom(replyData);
                    if (resp.getStatus() != 0) {
                    out.addError(new OutputError(resp.getStatus(),
                    "Operation failed. Error: " + Errno.toString(resp.getStatus())));
                    }
                    }
                } catch(MaprSecurityException e) {
                    throw new CLIProcessingException("MaprSecurityException Exception", e);
                } catch (Exception e) {
                    out.addError(new OutputError(10003, "Failed due to an exception"));
                    LOG.error("Exception: " + e.getMessage());
                } 
            } else if (cmd.equalsIgnoreCase("load")) {
                // load has its own catch, so any failure, a parse error included, is shown with
                // its message under code 10003.
                try {
                    doConfLookup(out);
                } catch (Exception e) {
                    out.addError(new OutputError(10003, "Failed " + e.getLocalizedMessage()));
                    LOG.error("Exception: " + e.getLocalizedMessage());
                } 
            } else if (cmd.equalsIgnoreCase("names")) {
                // Names are written straight to standard output rather than into out: first every
                // AlarmId constant, then the pluggable alarm names from
                // PluggableAlarmUtil.getAlarms called with 0 and 50.
                for (AlarmId alarmId : AlarmId.values()) {
                     System.out.println(alarmId.toString());
                }             

                for (PluggableAlarm pa : PluggableAlarmUtil.getAlarms(getUserCredentials(), 0, 50)) {
                     System.out.println(pa.getName());
                }
            } else if(cmd.equalsIgnoreCase("addEmails")){
	        	addEmailsToGroup(out);
	        } else if(cmd.equalsIgnoreCase("deleteEmails")){
	        	removeEmailsFromGroup(out);
	        } else if(cmd.equalsIgnoreCase("addAlarms")){
	        	addAlarmsToGroup(out);
	        } else if(cmd.equalsIgnoreCase("deleteAlarms")){
	        	removeAlarmsFromGroup(out);
	        } else if(cmd.equalsIgnoreCase("listGroup")){
	        	list(out);
	        } else if(cmd.equalsIgnoreCase("mute") || cmd.equalsIgnoreCase("unmute")){
                // mute and unmute check permissions inside processAlarmMute; security failures are
                // rethrown, and other exceptions become code 10003 with the stack trace logged.
                try {
                    processAlarmMute(cmd, out);
                } catch(MaprSecurityException e) {
                    throw new CLIProcessingException("MaprSecurityException Exception", e);
                } catch (Exception e) {
                    out.addError(new OutputError(10003, "Failed due to an exception"));
                    LOG.error("Exception: " + e.getMessage(), e);
                } 
	        }
    	return output;
    }

    /**
     * Returns the type string that PluggableAlarms derives from the name, falling back to NODE
     * when that string is null or empty.
     */
    private String deriveAlarmType(String alarmname) {
        AlarmType type = PluggableAlarms.getAlarmType(alarmname);
        String alarmTypeStr = PluggableAlarms.getMapAlarmType(type);
        if(alarmTypeStr != null && !alarmTypeStr.isEmpty()) {
          return alarmTypeStr;
        } else {
        return "NODE"; // Default
        }
    }

    /**
     * Registers a new pluggable alarm: refreshes the shared ServerCommands field table, refuses
     * names that already map to an AlarmId, fills the display names, checks the name and sends an
     * AlarmAddRequest.
     */
    private void addAlarm(OutputHierarchy out) throws CLIProcessingException {
        // Get the latest node maps from the backend .
        ServerCommands.fieldTable = PluggableAlarmUtil
            .appendNodeMap(getUserCredentials(), ServerCommands.fieldTableBuilder);

        PluggableAlarm.Builder builder = PluggableAlarm.newBuilder(); 
        String alarmName = getParamTextValue(ALARM_NAME_PARAM_NAME, 0);
        String alarmTerseName = getParamTextValue(ALARM_TERSE_NAME_PARAM_NAME, 0);
        // The duplicate check uses the upper-cased name, so node_alarm_x clashes with an existing
        // NODE_ALARM_X.
        if(PluggableAlarmUtil.getAlarmId(alarmName.toUpperCase()) != null) {
            out.addError(new OutputError(10003, "Alarm Name already exist."));
            return;
        }

        // The display name and the UI label both default to the alarm name.
        String alarmDisplayName;
        if (isParamPresent(ALARM_DISPLAY_NAME_PARAM_NAME)) {
            alarmDisplayName = getParamTextValue(ALARM_DISPLAY_NAME_PARAM_NAME, 0);
        } else {
            alarmDisplayName = alarmName;
        }

        String alarmUiDisplayName;
        if (isParamPresent(ALARM_UI_DISPLAY_NAME)) {
            alarmUiDisplayName = getParamTextValue(ALARM_UI_DISPLAY_NAME, 0);
        } else {
            alarmUiDisplayName = alarmName;
        }

        // Only the name is checked: it must begin with an AlarmType name and an underscore and
        // have at least one more character.
        if (verifyAlarmParams(out, ServerCommands.fieldTable, alarmName, 
                    alarmDisplayName, alarmTerseName)) {

            builder.setName(alarmName)
                   .setType(deriveAlarmType(alarmName))
                   .setTerse(alarmTerseName)
                   .setDisplayName(alarmDisplayName)
            	   .setUiLabel(alarmUiDisplayName);
            
            // The service key sets service, and also serviceName unless -serviceName is given.
            if(isParamPresent(ALARM_SERVICE_KEY_NAME)){
            	String service = getParamTextValue(ALARM_SERVICE_KEY_NAME, 0);   	
            	if(isParamPresent(ALARM_SERVICE_DISPLAY_NAME)){
            		builder.setServiceName(getParamTextValue(ALARM_SERVICE_DISPLAY_NAME,0));
            	}
            	else{
            		builder.setServiceName(service);
            	}
            	builder.setService(service);
            }

            if(isParamPresent(ALARM_TOOLTIP_NAME)){
                builder.setTooltip(getParamTextValue(ALARM_TOOLTIP_NAME,0));
                
            }
            
            if(isParamPresent(ALARM_BASE_SERVICE_NAME)){
                builder.setBaseService(getParamBooleanValue(ALARM_BASE_SERVICE_NAME, 0));
            }
 
            AlarmAddRequest req = AlarmAddRequest.newBuilder()
            .setCreds(getUserCredentials())
            .setPluggableAlarm(builder.build())
            .build();

            // The add request uses the sendRequest form without a cluster name, so it goes to the
            // default cluster; a nonzero status is reported with the server's own message.
            try {
                byte[] replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                        MapRProgramId.CldbProgramId.getNumber(), 
                        CLDBProg.AlarmAddProc.getNumber(),
                        req,AlarmAddResponse.class);
                if (replyData == null) {
                    out.addError(new OutputError(10003, 
                            "Failed to connect to CLDB"));
                } else {
                    AlarmAddResponse resp = AlarmAddResponse.parseFrom(replyData);
                    if (resp.getStatus() != 0) {
                        out.addError(new OutputError(resp.getStatus(), resp.getErrMsg()));
                    }
                }
            }catch(MaprSecurityException e) {
                throw new CLIProcessingException("MaprSecurityException Exception", e);
            } catch (InvalidProtocolBufferException ipbe) {
                throw new CLIProcessingException("Exception while parsing the RPC response" +
                        " data into AlarmViewResponse proto object.", ipbe);
            }catch (Exception e) {
                out.addError(new OutputError(10003, "Failed due to exception"));
                LOG.error("Exception: " + e.getLocalizedMessage());
            }
            
        } else {
            out.addError(new OutputError(10003, "Failed due to Invalid Alarm Name"));
        }
    }

    /**
     * Edits an alarm: the request names the current alarm and carries a PluggableAlarm with the
     * new or unchanged name plus any given terse or display name; fields not given stay unset in
     * the message.
     */
    private void editAlarm(OutputHierarchy out) throws CLIProcessingException {
        String alarmName = getParamTextValue(ALARM_NAME_PARAM_NAME, 0);

        PluggableAlarm.Builder builder = PluggableAlarm.newBuilder(); 
        if (isParamPresent(ALARM_NEWNAME_PARAM_NAME)) {
            builder.setName(getParamTextValue(ALARM_NEWNAME_PARAM_NAME, 0) );
        } else {
            builder.setName(alarmName);
        }

        if (isParamPresent(ALARM_TERSE_NAME_PARAM_NAME)) {
            builder.setTerse(getParamTextValue(ALARM_TERSE_NAME_PARAM_NAME, 0));
        }
        if (isParamPresent(ALARM_DISPLAY_NAME_PARAM_NAME)) {
            builder.setDisplayName(getParamTextValue(ALARM_DISPLAY_NAME_PARAM_NAME, 0));
        }

        AlarmEditRequest req = AlarmEditRequest.newBuilder()
        .setAlarmname(alarmName)
        .setPluggableAlarm(builder.build())
        .setCreds(getUserCredentials())
        .build();		
        AlarmEditResponse resp = null;
        try {
            byte[] replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                    MapRProgramId.CldbProgramId.getNumber(), 
                    CLDBProg.AlarmEditProc.getNumber(),
                    req,AlarmEditResponse.class);
            if (replyData == null) {
                out.addError(new OutputError(10003, 
                            "Failed to connect to CLDB"));
            } else {
                resp = AlarmEditResponse.parseFrom(replyData);
                if (resp != null) { 
                    if (resp.getStatus() != 0) {
                        String errMsg;
                        // Status 22 is reported as alarm not found, any other nonzero status as an
                        // unknown error.
                        if (resp.getStatus() == 22) {
                            errMsg = "Alarm not found";
                        } else {
                            errMsg = "Could not modify alarm, unknown error";
                        }
                        out.addError(new OutputError(resp.getStatus(), errMsg));
                    }
                } else {
                    out.addError(new OutputError(22, 
                                "Reply data did not get retrieved properly."));
                }
            }
        }catch(MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (InvalidProtocolBufferException ipbe) {
            throw new CLIProcessingException("Exception while parsing the RPC response" +
                    " data into AlarmEditResponse proto object.", ipbe);
        }catch (Exception e) {
            out.addError(new OutputError(10003, "Failed due to exception"));
            LOG.error("Exception: " + e.getLocalizedMessage());
        }
    }
    
    /**
     * Deletes the named alarm definition; any nonzero status is reported as alarm not found.
     */
    private void deleteAlarm(OutputHierarchy out) throws CLIProcessingException {
        String alarmName = getParamTextValue(ALARM_NAME_PARAM_NAME, 0);

        AlarmDeleteRequest req = AlarmDeleteRequest.newBuilder()
        .setAlarmname(alarmName)
        .setCreds(getUserCredentials())
        .build();		
        AlarmDeleteResponse resp = null;
        try {
            byte[] replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                    MapRProgramId.CldbProgramId.getNumber(), 
                    CLDBProg.AlarmRemoveProc.getNumber(),
                    req,AlarmDeleteResponse.class);
            if (replyData == null) {
                out.addError(new OutputError(10003, 
                            "Failed to connect to CLDB"));
            } else {
                resp = AlarmDeleteResponse.parseFrom(replyData);
                if (resp != null) { 
                    if (resp.getStatus() != 0) {
                        out.addError(new OutputError(resp.getStatus(), 
                                    "Could not delete alarm, alarm not found"));
                    }
                } else {
                    out.addError(new OutputError(22, 
                                "Reply data did not get retrieved properly."));
                }
            }
        }catch(MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (InvalidProtocolBufferException ipbe) {
            throw new CLIProcessingException("Exception while parsing the RPC response" +
                    " data into AlarmViewResponse proto object.", ipbe);
        } catch (Exception e) {
            out.addError(new OutputError(10003, "Failed due to exception"));
            LOG.error("Exception: " + e.getLocalizedMessage());
        }
    }

    /**
     * Lists alarm definitions: PluggableAlarmUtil's cache is reset before the fetch by name, start
     * and limit, then one node per definition carries its names, type, id, service fields, group
     * and a url flag.
     */
    private void lookupAlarm(OutputHierarchy out) throws CLIProcessingException {
        String alarmName = getParamTextValue(ALARM_NAME_PARAM_NAME, 0);

        PluggableAlarmUtil.resetCache();
        List<PluggableAlarm> pluggableAlarm = PluggableAlarmUtil.getAlarms(getUserCredentials(), 
                alarmName,getParamIntValue(START_PARAM_NAME, 0), 
                getParamIntValue(LIMIT_PARAM_NAME, 0) 
                );
        String clusterName = null;
        String zkConnectString = null;
        
        if(isParamPresent("cluster"))
        	clusterName = getParamTextValue("cluster",0);
        if(isParamPresent("zkconnect"))
        	zkConnectString = getParamTextValue("zkconnect",0);
    	
        for (PluggableAlarm pa : pluggableAlarm) {
            OutputNode node = new OutputNode();
            node.addChild(new OutputNode(ALARM_NAME_PARAM_NAME, pa.getName()));
            node.addChild(new OutputNode(ALARM_TERSE_NAME_PARAM_NAME, pa.getTerse()));
            node.addChild(new OutputNode(ALARM_DISPLAY_NAME_PARAM_NAME, pa.getDisplayName()));	
            if (pa.hasUiLabel()) {
            	node.addChild(new OutputNode(ALARM_UI_DISPLAY_NAME, pa.getUiLabel()));
            }

            if (pa.hasTooltip()) {
            	node.addChild(new OutputNode(ALARM_TOOLTIP_NAME, pa.getTooltip()));
            }

            node.addChild(new OutputNode(ALARM_TYPE_PARAM_NAME, pa.getType()));
            node.addChild(new OutputNode("Id", pa.getId()));
            
            node.addChild(new OutputNode(ALARM_SERVICE_DISPLAY_NAME, pa.getServiceName()));
            node.addChild(new OutputNode(ALARM_SERVICE_KEY_NAME, pa.getService()));            
            // baseService is printed as 1 or 0.
            node.addChild(new OutputNode(ALARM_BASE_SERVICE_NAME, pa.getBaseService()?1:0));

            node.addChild(new OutputNode(ALARM_GROUP_DISPLAY_NAME, pa.getGroupName()));	
         	// url is 1 when ServiceLinkCommand returns a link for the alarm's service with the
         	// given cluster or ZooKeeper string, else 0; whatever that call writes into its own
         	// fresh hierarchy is discarded.
         	String link = ServiceLinkCommand.getUrl(new OutputHierarchy(), pa.getService(), clusterName,zkConnectString,false);
        	node.addChild(new OutputNode("url", (link != null) ? 1:0));
            
            out.addNode(node);
        }
    }

    /**
     * Fetches notification settings with a summary lookup and prints each alarm's name,
     * individual-email flag and email, empty when unset.
     */
    void doConfLookup(OutputHierarchy out) throws Exception {
        AlarmLookupRequest req = AlarmLookupRequest.newBuilder()
            .setCreds(getUserCredentials())
            .setSummary(true)
            .build();
        byte[] replyData;
        if (isParamPresent("cluster")) {
            replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), 
                    MapRProgramId.CldbProgramId.getNumber(), 
                    CLDBProg.AlarmLookupProc.getNumber(), req,AlarmLookupResponse.class);
        } else {
            replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                    MapRProgramId.CldbProgramId.getNumber(), 
                    CLDBProg.AlarmLookupProc.getNumber(), req, AlarmLookupResponse.class);
        }
        if (replyData == null) {
            out.addError(new OutputError(10003, 
                        "Failed to connect to CLDB"));
            return;
        }
        // With -output terse the field names are an, ind and em; otherwise alarm, individual and
        // email.
        boolean terse = getParamTextValue(OUTPUT_PARAM_NAME, 0)
            .equalsIgnoreCase("terse");

        final String alarm;
        final String individual;
        final String email;
        if (terse) {
            alarm = "an";
            individual = "ind";
            email = "em";
        } else {
            alarm = "alarm";
            individual = "individual";
            email = "email";
        }

        AlarmLookupResponse resp = AlarmLookupResponse.parseFrom(replyData);
        for (AlarmMsg respAlarmMsg : resp.getAlarmsList()) {

            OutputNode node = new OutputNode();
            node.addChild(new OutputNode(alarm, respAlarmMsg.getAlarmName()));
            AlarmConfigMsg config = respAlarmMsg.getAlarmConfigMsg();
            node.addChild(new OutputNode(individual, 
                    config.getNeedIndividualEmail(), version.intValue(), true));
            node.addChild(new OutputNode(email,
					config.hasEmail() ? config.getEmail() : ""));
            out.addNode(node);
        }
    }

    /**
     * Builds the first AlarmLookupRequest from parameters; buildNextRequest copies it for later
     * pages, so everything set here applies to every page.
     */
    private AlarmLookupRequest.Builder getAlarmLookupRequestBuilder() 
    	throws CLIProcessingException{
        AlarmLookupRequest.Builder reqBuilder = AlarmLookupRequest.newBuilder()
            .setCreds(getUserCredentials());

        CLDBProto.S3AlarmLookupParam.Builder alarmLookupB = CLDBProto.S3AlarmLookupParam.newBuilder();
        // An account name is resolved to its numeric id through the S3 server; a negative id
        // aborts the listing with an exception.
        if (!s3AccountName.isEmpty()) {
            //fetch the accountID for given s3account
            int accountId= getS3AccountId(s3AccountName);
            if (accountId < 0) {
                String errMsg = "Unable to fetch accountId for given "
                    + "alarm";
                LOG.error(errMsg);
                throw new CLIProcessingException(errMsg);
            }
            AeKey aeKey = AeKey.newBuilder().setObjectStoreAccountId(accountId).build();
            alarmLookupB.setS3Account(aeKey);
        }
        if (s3ClusterAlarms) {
            alarmLookupB.setS3Cluster(s3ClusterAlarms);
        }

        // The S3 parameter block is attached only when one of the two filters is set.
        if (!s3AccountName.isEmpty() || s3ClusterAlarms) {
            reqBuilder.setS3AlarmParam(alarmLookupB.build());
        }
        // The first limiter starts at -start with nothing received yet and NUM_ALARMS_PER_RPC as
        // page size; when start and limit are not both present, no limiter is set here.
        if (isParamPresent(START_PARAM_NAME) && isParamPresent(LIMIT_PARAM_NAME)) {
            reqBuilder.setLimiter(getNextLimiter(
                    getParamIntValue(START_PARAM_NAME, 0),
                    0,
                    getParamIntValue(START_PARAM_NAME, 0),
                    getParamIntValue(LIMIT_PARAM_NAME, 0),
                    NUM_ALARMS_PER_RPC));
        }

        // getFilters resolves -filter against fieldTable, so filter fields use the alarm field
        // names declared above.
        if (isParamPresent(FILTER_PARAM_NAME)) {
           List<CLIProto.Filter> filters = getFilters(fieldTable, FILTER_PARAM_NAME);
           reqBuilder.addAllFilter(filters);
        }
        
        // The old boolean -summary is read only when the grouped format is off; either way a
        // summary is requested, and -entitylimit becomes the per-alarm entity count.
        boolean summary = false;
        if(isParamPresent(SUMMARY_PARAM_NAME) && !getNewSummaryFormat) {
        	summary = getParamBooleanValue(SUMMARY_PARAM_NAME, 0);
        }

        if (summary || getNewSummaryFormat) {
            reqBuilder.setSummary(true);
            if (isParamPresent(ENTITY_LIMIT_PARAM_NAME)) {
            	int entitylimit = getParamIntValue(ENTITY_LIMIT_PARAM_NAME, 0);
            	reqBuilder.setSummaryEntitiesCount(entitylimit);
            }
        }
        // A filter alarm is added only when getAlarmMsgBuilder found a type.
        AlarmMsg.Builder alarmBuilder = getAlarmMsgBuilder();
        if (alarmBuilder != null)
            reqBuilder.addAlarms(alarmBuilder);
        // An unknown sort key is only logged here; list has already refused it in
        // executeRealCommand.
        if (isParamPresent(SORTBY_PARAM_NAME)) {
            String sortbyStr = getParamTextValue(SORTBY_PARAM_NAME, 0);
            ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());
            if (sortKey != null) {
                reqBuilder.setSortKey(sortKey);
            } else {
                LOG.error("failed to list sorted alarms, " + sortbyStr + 
                        " is not a valid keyword to sort alarms.");
            }
        }
        if(isParamPresent(NEED_ALARMS_COUNT)) {
            reqBuilder.setNeedAlarmCount(true);
        }
        if(isParamPresent(CLEARED_ALARMS_PARAM_NAME)){
        	reqBuilder.setClearedAlarmsOnly(true);
        }
        // history, muted and all are mutually exclusive: any pair throws CLIProcessingException
        // from inside request building.
        if(isParamPresent(MUTED_ALARMS_PARAM_NAME)) {
        	if(isParamPresent(CLEARED_ALARMS_PARAM_NAME)) {
        		String errMsg = "Cannot use "+CLEARED_ALARMS_PARAM_NAME+" and "+MUTED_ALARMS_PARAM_NAME+" together";
				LOG.error(errMsg);
				throw new CLIProcessingException(errMsg);
        	} else {
        		reqBuilder.setMutedAlarmsOnly(true);
        	}
        }
        if(isParamPresent(ALL_ALARMS_PARAM_NAME)) {
        	if(isParamPresent(MUTED_ALARMS_PARAM_NAME)) {
        		String errMsg = "Cannot use "+MUTED_ALARMS_PARAM_NAME+" and "+ALL_ALARMS_PARAM_NAME+" together";
				LOG.error(errMsg);
				throw new CLIProcessingException(errMsg);
        	} else if(isParamPresent(CLEARED_ALARMS_PARAM_NAME)) {
        		String errMsg = "Cannot use "+CLEARED_ALARMS_PARAM_NAME+" and "+ALL_ALARMS_PARAM_NAME+" together";
				LOG.error(errMsg);
				throw new CLIProcessingException(errMsg);
			} else {
        		reqBuilder.setMutedAndRaisedAlarms(true);
        	}
        }
        // Either bound alone gives a one-sided range; for example -from 1000 sets only the
        // minimum.
        if(isParamPresent(TIME_FRAME_FROM_PARAM_NAME) 
        		|| isParamPresent(TIME_FRAME_TILL_PARAM_NAME)) {
        	CLIProto.ValueRange.Builder tf = CLIProto.ValueRange.newBuilder();
        	if(isParamPresent(TIME_FRAME_FROM_PARAM_NAME)) {
        		tf.setMinValue(getParamLongValue(TIME_FRAME_FROM_PARAM_NAME, 0));
        	}
        	if(isParamPresent(TIME_FRAME_TILL_PARAM_NAME)){
        		tf.setMaxValue(getParamLongValue(TIME_FRAME_TILL_PARAM_NAME, 0));
        	}
        	reqBuilder.setTimeFrame(tf.build());
        }
        // Any sort order other than desc, in any case, means ascending.
        if(isParamPresent(SORTING_ORDER_PARAM_NAME)) {
        	String sortOrder = getParamTextValue(SORTING_ORDER_PARAM_NAME, 0);
        	boolean descOrder = false;
        	if(sortOrder.equalsIgnoreCase(DESCENDING_SORTING_ORDER_PARAM_NAME)){
        		descOrder = true;
        	}
        	reqBuilder.setSortDescending(descOrder);
        }
        
        return reqBuilder;
    }

    /**
     * Looks up an S3 account id by name in the default S3 domain, returning -1 on no reply, a
     * nonzero status or any exception, so callers test for a negative value.
     */
    private int getS3AccountId(String accountName) {
        CLDBS3ServerProto.S3AccountInfoRequest req = CLDBS3ServerProto.S3AccountInfoRequest.newBuilder()
            .setDomainName(Common.MapRClusterDefaults.getDefaultInstance()
                    .getS3Defaults().getDefaultDomain())
            .setAccountName(accountName)
            .setCreds(getUserCredentials())
            .build();

        try {
            byte[] replyData = null;
            if (isParamPresent("cluster")) {
                replyData = S3ServerRpcCommonUtils.getInstance()
                    .sendRequestToS3Server(
                            getParamTextValue("cluster", 0), 
                            CLDBS3ServerProto.S3ServerProg.S3AccountInfoProc.getNumber(), 
                            req, CLDBS3ServerProto.S3AccountInfoResponse.class);
            } else {
                replyData = S3ServerRpcCommonUtils.getInstance()
                    .sendRequestToS3Server(
                            CLDBS3ServerProto.S3ServerProg.S3AccountInfoProc.getNumber(), 
                            req, CLDBS3ServerProto.S3AccountInfoResponse.class);
            }

            if (replyData == null) {
                LOG.error("No reply from CLDB for Account Lookup");
                return -1; 
            }

            CLDBS3ServerProto.S3AccountInfoResponse response = 
                CLDBS3ServerProto.S3AccountInfoResponse.parseFrom(replyData);

            if (response.getStatus() != 0) {
                LOG.error("Account Lookup retuned error " + response.getStatus());
                return -1;
            }
            return  response.getAccount().getId();
        } catch(Exception e) {
            LOG.error("Exception fetching accountid from cldbs3server.");
            return -1; 
        }
    }

    /**
     * Builds the single alarm used as a lookup filter. The type comes from -type, else from the
     * -alarm prefix; for -alarm node_alarm_x the name becomes NODE_ALARM_X and the type
     * NODE_ALARM. -entity applies only once a type is known, and null is returned when neither
     * option gives one, so -entity alone filters nothing.
     */
    private AlarmMsg.Builder getAlarmMsgBuilder() throws CLIProcessingException {
    	AlarmMsg.Builder alarmBuilder = AlarmMsg.newBuilder();
        AlarmType type = null;
        if (isParamPresent(ALARM_TYPE_PARAM_NAME)) {
            type = alarmNameToType(getParamTextValue(ALARM_TYPE_PARAM_NAME, 0).toUpperCase());
            alarmBuilder.setAlarmType(type);
        }
        if (isParamPresent(ALARM_NAME_PARAM_NAME)) {
            String alarm = getParamTextValue(ALARM_NAME_PARAM_NAME, 0).toUpperCase();
            AlarmId enumAlarmId = PluggableAlarmUtil.getAlarmId(alarm);
            if (enumAlarmId != null) {
                alarmBuilder.setAlarmId(enumAlarmId);
            }
            alarmBuilder.setAlarmName(alarm);
            if (type == null) {
                type = alarmNameToType(alarm);
                alarmBuilder.setAlarmType(type);
            }
        }
        if (type != null && isParamPresent(ENTITY_PARAM_NAME)) {
            alarmBuilder.setAlarmEntity(getParamTextValue(ENTITY_PARAM_NAME, 0));
        }
        if (type == null) {
        	return null;
        } 
        return alarmBuilder;
    }

    /**
     * Parses a lookup reply, turning a protobuf parse failure into CLIProcessingException.
     */
    private AlarmLookupResponse getAlarmLookupResponse(byte[] replyData) throws CLIProcessingException{
        try {
            return AlarmLookupResponse.parseFrom(replyData);
        } catch (InvalidProtocolBufferException ipbe) {
            throw new CLIProcessingException("Exception while parsing the RPC response" +
                    " data into AlarmLookupResponse proto object.", ipbe);
        }
    }

    /**
     * Produces the request for the next page: listGroup is delegated; otherwise the first call
     * builds from parameters and later calls copy the previous request and advance its limiter.
     */
    @Override
    public MessageLite buildNextRequest(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException{
    	if(cliCommand.getCommandName().equalsIgnoreCase(ALARM_GROUP_LIST_CMD)) {
    		return buildNextGroupListRequest(prevReq, prevResp);
    	}
        AlarmLookupRequest.Builder newReqBuilder = null;
        if (prevReq != null) {
            newReqBuilder = AlarmLookupRequest.newBuilder((AlarmLookupRequest)prevReq);
        } else {
            newReqBuilder = getAlarmLookupRequestBuilder();
        }
        // The received count comes from the list that matches the mode: muted-and-raised entries
        // for -all, instance configs for -muted, otherwise alarms, so the limiter advances by the
        // items this mode actually returned.
        if (prevResp != null) {
            int prevStart = newReqBuilder.getLimiter().getStart();
            AlarmLookupResponse resp = (AlarmLookupResponse)prevResp;
            int prevCount;
            if(isParamPresent(ALL_ALARMS_PARAM_NAME)){
            	prevCount = resp.getMutedAndRaisedAlarmsCount();
            }
            else if(isParamPresent(MUTED_ALARMS_PARAM_NAME)){
            	prevCount = resp.getAlarmInstanceConfigCount();
            } else {
            	prevCount = resp.getAlarmsCount();
            }

            // Missing start and limit default to 0 and Integer.MAX_VALUE, the same defaults the
            // list command declares.
            int origStart = isParamPresent(START_PARAM_NAME) ? getParamIntValue(START_PARAM_NAME, 0) : 0;
            int origLimit = isParamPresent(LIMIT_PARAM_NAME) ? getParamIntValue(LIMIT_PARAM_NAME, 0) : Integer.MAX_VALUE;
            newReqBuilder.setLimiter(getNextLimiter(
                        prevStart, prevCount, origStart, origLimit, NUM_ALARMS_PER_RPC));
        }
        return newReqBuilder.build();
    }

    /**
     * Decides whether another page is needed from the requested start and limit, the previous
     * request's start and the items received, counted from the same list buildNextRequest uses;
     * prevReq and prevResp must both be non-null.
     */
    @Override
    public boolean hasMore(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
        int start = isParamPresent(START_PARAM_NAME) ? getParamIntValue(START_PARAM_NAME, 0) : 0;
        int limit = isParamPresent(LIMIT_PARAM_NAME) ? getParamIntValue(LIMIT_PARAM_NAME, 0) : Integer.MAX_VALUE;
        if(cliCommand.getCommandName().equalsIgnoreCase(ALARM_GROUP_LIST_CMD)) {
  			return hasMore(start, limit,
  					((AlarmGroupListRequest)prevReq).getLimiter().getStart(),
  					((AlarmGroupListResponse)prevResp).getAlarmGroupsCount());
  		}
        AlarmLookupResponse resp = (AlarmLookupResponse)prevResp;
        int numItemsReceived;
        if(isParamPresent(ALL_ALARMS_PARAM_NAME)){
        	numItemsReceived = resp.getMutedAndRaisedAlarmsCount();
        }
        else if(isParamPresent(MUTED_ALARMS_PARAM_NAME)){
        	numItemsReceived = resp.getAlarmInstanceConfigCount();
        } else {
        	numItemsReceived = resp.getAlarmsCount();
        }
		return hasMore(start, limit,
				((AlarmLookupRequest)prevReq).getLimiter().getStart(),
        		numItemsReceived);
    }
    
    /**
     * True for seven node alarm ids, whose instance ids are printed as repeated instances
     * children.
     */
    private boolean displayInstanceInfo(AlarmId alarmId) {
        return (alarmId.compareTo(AlarmId.NODE_ALARM_DEBUG_LOGGING) == 0 ||
                alarmId.compareTo(AlarmId.NODE_ALARM_HB_PROCESSING_SLOW) == 0 ||
                alarmId.compareTo(AlarmId.NODE_ALARM_DISK_FAILURE) == 0 ||
                alarmId.compareTo(AlarmId.NODE_ALARM_MFS_THROTTLING_RPCS) == 0 ||
                alarmId.compareTo(AlarmId.NODE_ALARM_HIGH_MFS_MEMORY) == 0 ||
                alarmId.compareTo(AlarmId.NODE_ALARM_NO_HEARTBEAT) == 0 ||
		alarmId.compareTo(AlarmId.NODE_ALARM_TOO_MANY_CONTAINERS) == 0);
    }

    /**
     * Formats one response page. Checks run in order: group listing, -muted without -summary, -all
     * without -summary, the grouped format, then the plain alarm list; so -muted or -all with
     * -summary fall through to a summary or plain path.
     */
    @Override
    public void processResponse(OutputHierarchy out, MessageLite response) throws CLIProcessingException {
        if(cliCommand.getCommandName().equalsIgnoreCase(ALARM_GROUP_LIST_CMD)) {
        	processGroupListResponse(out, response);
        	return;
        }
        if (isParamPresent(MUTED_ALARMS_PARAM_NAME) 
        		&& !isParamPresent(SUMMARY_PARAM_NAME)) {
        	processMutedAlarmListResponse(out, response);
        	return;
        }
        if(isParamPresent(ALL_ALARMS_PARAM_NAME) 
        		&& !isParamPresent(SUMMARY_PARAM_NAME)) {
        	processMutedAndRaisedAlarmListResponse(out, response);
        	return;
        }
        AlarmLookupResponse resp = (AlarmLookupResponse)response;
        boolean clearedAlarmsOnly = false;
        if(isParamPresent(CLEARED_ALARMS_PARAM_NAME)){
        	clearedAlarmsOnly = true;
        }
        if(getNewSummaryFormat) {
        	segregateByAlarmGroup(out, resp); 
        	return;
        }
        boolean terse = getParamTextValue(OUTPUT_PARAM_NAME, 0)
            .equalsIgnoreCase("terse");
        
        OutputNode node=null;
        
        // node ends up holding the result for the page's last row, null if that row was skipped.
        for (AlarmMsg respAlarmMsg : resp.getAlarmsList()) {
            node = formatAlarmMsg(respAlarmMsg, null, terse, clearedAlarmsOnly);
            if (node != null) {
            	out.addNode(node);
            }
        }
        // The raised-alarm count is added as a child of the last row's node, and only when that
        // row was printed.
        if (isParamPresent(NEED_ALARMS_COUNT) && node!=null && resp.hasAlarmCount()) {
            node.addChild(new OutputNode(fieldTable.get(AlarmInfoFields.alarmCount).getName(terse),
                        resp.getAlarmCount()));
        }
    }
    
    /**
     * Renders one alarm row as entity, name, state, raise time, instance ids, description, clear
     * time, group and entity count, omitting absent optional fields. Rows not in raised state are
     * dropped unless -entitylimit or -history is present.
     */
    private OutputNode formatAlarmMsg(AlarmMsg respAlarmMsg, OutputNode node, 
    		boolean terse, boolean clearedAlarmsOnly) throws CLIProcessingException{
		if(!isParamPresent(ENTITY_LIMIT_PARAM_NAME) && !respAlarmMsg.getAlarmState() && !clearedAlarmsOnly){
			return null;
		}
		if (node == null) {
    		node = new OutputNode();
    	}
            String alarmName = respAlarmMsg.getAlarmName();
            AlarmId alarmId = respAlarmMsg.getAlarmId();
            String entityName = null;
            entityName = respAlarmMsg.getAlarmEntity();
            if (entityName != null &&
                    entityName.length() != 0) {
                node.addChild(new OutputNode(fieldTable.get(AlarmInfoFields.entity).getName(terse), 
                            entityName));
            }
            node.addChild(new OutputNode(fieldTable.get(AlarmInfoFields.aname).getName(terse), 
                        alarmName));

            node.addChild(
                    new OutputNode(fieldTable.get(AlarmInfoFields.state).getName(terse), 
                        respAlarmMsg.getAlarmState(), version.intValue(), true));
            node.addChild(
                    new OutputNode(fieldTable.get(AlarmInfoFields.raiseTime).getName(terse), 
                            respAlarmMsg.getAlarmTimeStamp()));

            if (displayInstanceInfo(respAlarmMsg.getAlarmId())) {
                 for (int port: respAlarmMsg.getInstanceIdsList()) {
                    node.addChild(new OutputNode("instances", port));
                 }
            }
            String alarmDesc = respAlarmMsg.getAlarmDesc();

            // Replace table fids in the description with their mount paths

            String errPaths = "eg.";
            // For table index and replication alarms the description ends in 'Fids: ' and
            // space-separated tuples; each tuple's part before the first comma is resolved to a
            // mount path or kept as is, and the list is prefixed with eg. For 'Lag. Fids: f1,a
            // f2,b' where only f1 resolves to /t, the result is 'Lag. eg. /t f2'.
            if (alarmName.equals("VOLUME_ALARM_TABLE_INDEX_LAG_HIGH") ||
                    alarmName.equals("VOLUME_ALARM_TABLE_REPL_LAG_HIGH") ||
                    alarmName.equals("VOLUME_ALARM_TABLE_REPL_ERROR") ||
                    alarmName.equals("VOLUME_ALARM_TABLE_REPL_ASYNC") ||
                    alarmName.equals("VOLUME_ALARM_TABLE_INDEX_ERROR") ||
                    alarmName.equals("VOLUME_ALARM_TABLE_INDEX_ENCODING_ERROR")
               ) {
                MapRFileSystem fs =  MapRCliUtil.getMapRFileSystem();
                int index = alarmDesc.indexOf("Fids: ");
                // index > 0 requires text before the marker; a description starting with it is
                // left unchanged.
                if (index > 0) {
                    String desc = alarmDesc.substring(0, index);
                    String fidsStr = alarmDesc.substring(index+6);
                    String []fidTuple = fidsStr.split(" ");
                    for (String tblInfo : fidTuple) {
                        String tbl[] = null;
                        String newPath = null;
                        try {
                            tbl = tblInfo.split(",");
                            newPath = fs.getMountPathFid(tbl[0]);
                        } catch (Exception e) {
                            newPath = null;
                        } 
                        if (newPath == null) { 
                            errPaths += " " + tbl[0];
                        } else {
                            errPaths += " " + newPath; 
                        }
                    }
                    alarmDesc = desc + errPaths;
                }
            } else if(alarmName.equals("VOLUME_ALARM_TABLE_LARGE_ROW_WARNING")) {
		MapRFileSystem fs =  MapRCliUtil.getMapRFileSystem();
                int index = alarmDesc.indexOf("TFID:");
                if (index > 0) {
                        String fidStr = alarmDesc.substring(index+5);
                        String desc = alarmDesc.substring(0, index); 
                        try {
                            String tablePath = fs.getMountPathFid(fidStr);
                            alarmDesc = desc + tablePath;
                        } catch (Exception e) {
                            alarmDesc = desc + fidStr;
                        }
                }
            }
            node.addChild(
                    new OutputNode(fieldTable.get(AlarmInfoFields.desc).getName(terse), 
                                alarmDesc));
            if (respAlarmMsg.hasClearedTimeStamp()) {
            	node.addChild(
                        new OutputNode(fieldTable.get(AlarmInfoFields.clearTime).getName(terse), 
                        		respAlarmMsg.getClearedTimeStamp()));
            }
            if(respAlarmMsg.hasGroupName()){
            	node.addChild(
            			new OutputNode(fieldTable.get(AlarmInfoFields.alarmGroup).getName(terse),
                        		respAlarmMsg.getGroupName()));
            }
            if(respAlarmMsg.hasEntityCount()){
            	node.addChild(
            			new OutputNode(fieldTable.get(AlarmInfoFields.entityCount).getName(terse),
                        		respAlarmMsg.getEntityCount()));
            }
            return node;
}
    
    /**
     * Adds one page to the grouped summary tree: top node, then info, warn and error buckets,
     * alarm nodes and entities nodes. Rows with an entity become entities children of their alarm
     * node; rows without one but with an entity count set that alarm's total and muted counts.
     */
    private void segregateByAlarmGroup(OutputHierarchy out, AlarmLookupResponse resp) throws CLIProcessingException{
    	boolean terse = getParamTextValue(OUTPUT_PARAM_NAME, 0)
    	.equalsIgnoreCase("terse");

    	// Buckets and the alarm map are built from the first page only; later pages reuse them.
    	if (getNewSummaryFormat && !isSegregationInitialized) {
    		initializeSegregationBuckets(out, terse, resp);
    	}

    	OutputNode node = null;

    	for (MutedAndRaisedAlarmsConfig mutedAndRaisedAlarmsCfg : resp.getMutedAndRaisedAlarmsList()) {
        	AlarmMsg respAlarmMsg = mutedAndRaisedAlarmsCfg.getAlarmMsg();

    		boolean isNewAlarm = false;

        	String alarmName = respAlarmMsg.getAlarmName();
    		// The static map ties rows of one alarm on different pages to the same node.
    		OutputNode alarmNode = alarmOutputNodeMap.get(alarmName);

    		if(alarmNode == null) {
        		// create alarm node
            	isNewAlarm = true;
    			alarmNode = new OutputNode(alarmName);

    			alarmNode.addChild(new OutputNode(fieldTable.get(AlarmInfoFields.total).getName(terse)));
    			alarmNode.addChild(new OutputNode(fieldTable.get(AlarmInfoFields.mutedCount).getName(terse)));
    			alarmOutputNodeMap.put(alarmName, alarmNode);
    		}

    		// formatAlarmMsgSummary returns null for rows without an entity, so instance mute
    		// settings are appended to entity rows only.
    		node = formatAlarmMsgSummary(respAlarmMsg, null, terse);
    		if(node != null && mutedAndRaisedAlarmsCfg.hasInstanceConfig()) {
    			formatAlarmInstanceConfig(mutedAndRaisedAlarmsCfg.getInstanceConfig(), node, terse, false);
    		}

    		if(node != null) {
    			node.setName("entities");
    			node.setTreatSingleChildAsPeer(true);
    			alarmNode.addChild(node);

    			// An alarm node is attached to a bucket only on the row that creates it, only when
    			// that row has an entity, and only for the three known group names.
    			if (isNewAlarm) {
    				if (respAlarmMsg.getGroupName().equals(ALARM_GROUP_INFO)) {
    					infoAlarms.addNode(alarmNode);
    				} else if(respAlarmMsg.getGroupName().equals(ALARM_GROUP_WARN)) {
    					warnAlarms.addNode(alarmNode);
    				} else if (respAlarmMsg.getGroupName().equals(ALARM_GROUP_ERROR)) {
    					errAlarms.addNode(alarmNode);
    				}
    			}
			} else if (!respAlarmMsg.hasAlarmEntity() && respAlarmMsg.hasEntityCount()) {
    			// The total is entity count plus muted count: 5 and 2 give total 7 and muted 2.
    			getChildByName(alarmNode, fieldTable.get(AlarmInfoFields.total).getName(terse))
					.setValue(respAlarmMsg.getEntityCount() + respAlarmMsg.getMutedCount());
				getChildByName(alarmNode, fieldTable.get(AlarmInfoFields.mutedCount).getName(terse))
					.setValue(respAlarmMsg.getMutedCount());
    		}
    	}
    }

    /**
     * Builds the top summary node from one response: the alarm count when present, and one bucket
     * per known group in the group info with its raised total and muted count. The top node is
     * added to out and the alarm map replaced with an empty one; buckets for groups absent from
     * the info stay unset.
     */
    private void initializeSegregationBuckets(OutputHierarchy out, boolean terse, AlarmLookupResponse resp) {
    	if (!isSegregationInitialized) {
    		OutputNode topBucket = new OutputNode();
    		if (resp.hasAlarmCount()) {
    			topBucket.addChild(new OutputNode(fieldTable.get(AlarmInfoFields.alarmCount).getName(terse),
    					resp.getAlarmCount()));
    		}

    		for(AlarmGroupInfo grpInfo: resp.getGroupInfoList()) {
    			if(ALARM_GROUP_INFO.equals(grpInfo.getGroupName())) {
    				infoAlarms = new OutputNode(grpInfo.getGroupName());

    				infoAlarms.addChild(new OutputNode(fieldTable.get(AlarmInfoFields.groupTotal).getName(terse),
    						grpInfo.getNumRaised()));
	    			 infoAlarms.addChild(new OutputNode(fieldTable.get(AlarmInfoFields.mutedCount).getName(terse),
	    					 grpInfo.getNumMuted()));
	    			 topBucket.addNode(infoAlarms);
    			} else if(ALARM_GROUP_WARN.equals(grpInfo.getGroupName() )) {
    				warnAlarms = new OutputNode(grpInfo.getGroupName());

    				warnAlarms.addChild(new OutputNode(fieldTable.get(AlarmInfoFields.groupTotal).getName(terse),
    						grpInfo.getNumRaised()));
	    			warnAlarms.addChild(new OutputNode(fieldTable.get(AlarmInfoFields.mutedCount).getName(terse),
	    					grpInfo.getNumMuted()));
	    			topBucket.addNode(warnAlarms);
    			} else if(ALARM_GROUP_ERROR.equals(grpInfo.getGroupName())) {
    				errAlarms = new OutputNode(grpInfo.getGroupName());

    				errAlarms.addChild(new OutputNode(fieldTable.get(AlarmInfoFields.groupTotal).getName(terse),
    						grpInfo.getNumRaised()));
	    			errAlarms.addChild(new OutputNode(fieldTable.get(AlarmInfoFields.mutedCount).getName(terse),
	    					grpInfo.getNumMuted()));
	    			topBucket.addNode(errAlarms);
    			}
    		}

    		out.addNode(topBucket);

    		alarmOutputNodeMap = new HashMap<String, OutputNode>();
    		isSegregationInitialized = true;
    	}
    }

    /**
     * Linear search among direct children for an exact name; returns null for a missing parent, a
     * blank name or no match.
     */
    private OutputNode getChildByName(OutputNode parent, String name) {
    	if(parent == null || name == null || name.trim().isEmpty()) {
    		return null;
    	}

    	for (OutputNode node: parent.getChildren()) {
    		if (name.equals(node.getName())) {
    			return node;
    		}
    	}

		return null;
}
    
    /**
     * Like formatAlarmMsg but for grouped entity rows: it returns null when the row has no entity,
     * omits name and group, which the enclosing alarm and bucket nodes carry, and rewrites the
     * description the same way.
     */
    private OutputNode formatAlarmMsgSummary(AlarmMsg respAlarmMsg, OutputNode node, 
    		boolean terse) throws CLIProcessingException{
		if(!respAlarmMsg.hasAlarmEntity()){
			return null;
		}
		if (node == null) {
    		node = new OutputNode();
    	}
            String alarmName = respAlarmMsg.getAlarmName();
            AlarmId alarmId = respAlarmMsg.getAlarmId();
            String entityName = null;
            entityName = respAlarmMsg.getAlarmEntity();
            if (entityName != null &&
                    entityName.length() != 0) {
                node.addChild(new OutputNode(fieldTable.get(AlarmInfoFields.entity).getName(terse), 
                            entityName));
            }
           
            node.addChild(
                    new OutputNode(fieldTable.get(AlarmInfoFields.state).getName(terse), 
                        respAlarmMsg.getAlarmState(), version.intValue(), true));
            node.addChild(
                    new OutputNode(fieldTable.get(AlarmInfoFields.raiseTime).getName(terse), 
                            respAlarmMsg.getAlarmTimeStamp()));

            if (displayInstanceInfo(respAlarmMsg.getAlarmId())) {
                 for (int port: respAlarmMsg.getInstanceIdsList()) {
                    node.addChild(new OutputNode("instances", port));
                 }
            }
            String alarmDesc = respAlarmMsg.getAlarmDesc();

            // Replace table fids in the description with their mount paths

            String errPaths = "eg.";
            if (alarmName.equals("VOLUME_ALARM_TABLE_INDEX_LAG_HIGH") ||
                    alarmName.equals("VOLUME_ALARM_TABLE_REPL_LAG_HIGH") ||
                    alarmName.equals("VOLUME_ALARM_TABLE_REPL_ERROR") ||
                    alarmName.equals("VOLUME_ALARM_TABLE_REPL_ASYNC") ||
                    alarmName.equals("VOLUME_ALARM_TABLE_INDEX_ERROR") ||
                    alarmName.equals("VOLUME_ALARM_TABLE_INDEX_ENCODING_ERROR")
               ) {
                MapRFileSystem fs =  MapRCliUtil.getMapRFileSystem();
                int index = alarmDesc.indexOf("Fids: ");
                if (index > 0) {
                    String desc = alarmDesc.substring(0, index);
                    String fidsStr = alarmDesc.substring(index+6);
                    String []fidTuple = fidsStr.split(" ");
                    for (String tblInfo : fidTuple) {
                        String tbl[] = null;
                        String newPath = null;
                        try {
                            tbl = tblInfo.split(",");
                            newPath = fs.getMountPathFid(tbl[0]);
                        } catch (Exception e) {
                            newPath = null;
                        } 
                        if (newPath == null) { 
                            errPaths += " " + tbl[0];
                        } else {
                            errPaths += " " + newPath; 
                        }
                    }
                    alarmDesc = desc + errPaths;
                }
            } else if(alarmName.equals("VOLUME_ALARM_TABLE_LARGE_ROW_WARNING")) {
		MapRFileSystem fs =  MapRCliUtil.getMapRFileSystem();
                int index = alarmDesc.indexOf("TFID:");
                if (index > 0) {
                        String fidStr = alarmDesc.substring(index+5);
                        String desc = alarmDesc.substring(0, index);
                        try {
                            String tablePath = fs.getMountPathFid(fidStr);
                            alarmDesc = desc + tablePath;
                        } catch (Exception e) {
                            alarmDesc = desc + fidStr;
                        }
               }
		}
            node.addChild(
                    new OutputNode(fieldTable.get(AlarmInfoFields.desc).getName(terse), 
                                alarmDesc));

            if (respAlarmMsg.hasClearedTimeStamp()) {
            	node.addChild(
                        new OutputNode(fieldTable.get(AlarmInfoFields.clearTime).getName(terse), 
                        		respAlarmMsg.getClearedTimeStamp()));
            }
            if(respAlarmMsg.hasEntityCount()){
            	node.addChild(
            			new OutputNode(fieldTable.get(AlarmInfoFields.entityCount).getName(terse),
                        		respAlarmMsg.getEntityCount()));
            }
            return node;
}


    /**
     * Sends one page request to -cluster or the default cluster; transport exceptions are wrapped,
     * while a null reply is logged and returned as null.
     */
    @Override
    public MessageLite sendRequest(MessageLite request) throws CLIProcessingException {
        if(cliCommand.getCommandName().equalsIgnoreCase(ALARM_GROUP_LIST_CMD)) {
  			return sendGroupListRequest(request);
  		}
        AlarmLookupRequest req = (AlarmLookupRequest)request;
        byte[] replyData;
        try {
            if (isParamPresent("cluster")) {
                replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), 
                        MapRProgramId.CldbProgramId.getNumber(), 
                        CLDBProg.AlarmLookupProc.getNumber(), req,AlarmLookupResponse.class);
            } else {
                replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                        MapRProgramId.CldbProgramId.getNumber(), 
                        CLDBProg.AlarmLookupProc.getNumber(), req, AlarmLookupResponse.class);
            }
        } catch (Exception e) {
            throw new CLIProcessingException(e);
        }
        if (replyData != null) {
            return getAlarmLookupResponse(replyData);
        } else {
            LOG.error("RPC Request to list alarms failed. No data returned");
        }
        return null;
    } 
    
    /**
     * uid 0 skips the ACL check; any other caller needs the cluster start-stop-services mask,
     * checked by AuthManager, which is given out for its messages.
     */
    private boolean verifyUserPermissions(OutputHierarchy out) throws CLIProcessingException {
        Security.CredentialsMsg creds = getUserCredentials();
        boolean isRoot = (creds.hasUid() && creds.getUid() == 0);
        // Root user does not check ACL
        if (isRoot) {
            return true;
        }
        return authManager.canPerformClusterActions(SecurityCommandHelper.CLUSTER_START_STOP_SERVICES_MASK, creds, out);
    }

    /**
     * Accepts TYPE_ plus at least one character in any case: NODE_ALARM_X passes because its 12
     * characters reach NODE_ALARM's 10 plus 2, while NODE_ALARM_ has 11 and fails. The first
     * matching type decides; no match returns false.
     */
    private boolean validateAlarmName(String alarmName) {
        for (AlarmType aType : AlarmType.values()) {
            if (alarmName.toUpperCase().startsWith(aType.name() + "_")) {
                if (alarmName.length() < (aType.name().length()+ 2)) {
                    return false;
                }
                return true;
            }
        }

        return false;
    }

    /**
     * Only the name check is applied; the field table and the other names are accepted as given.
     */
    private boolean verifyAlarmParams(OutputHierarchy out, Map<NodeField, FieldInfo> fieldTable, 
            String alarmName, String alarmDisplayName, String alarmTerseName) {
        return validateAlarmName(alarmName);
    }
    
    
    /**
     * Group-list counterpart of sendRequest: sends to -cluster or the default cluster, rethrows
     * failures as CLIProcessingException, and returns null when no reply arrives.
     */
    public MessageLite sendGroupListRequest(MessageLite request) throws CLIProcessingException {
    	AlarmGroupListRequest req = (AlarmGroupListRequest) request;
        byte[] replyData;
        try {
            if (isParamPresent("cluster")) {
                replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0),
                                                                         MapRProgramId.CldbProgramId.getNumber(),
                                                                         CLDBProg.AlarmGroupListProc.getNumber(), req,
                                                                         AlarmGroupListResponse.class);
            } else {
                replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                        MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProg.AlarmGroupListProc.getNumber(), req,
                        AlarmGroupListResponse.class);
            }
        }catch(MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (InvalidProtocolBufferException ipbe) {
            throw new CLIProcessingException("Exception while parsing the RPC response" +
                    " data into AlarmGroupUpdateResponse proto object.", ipbe);
        }catch (Exception e) {
            throw new CLIProcessingException(e);
        }  
        if (replyData != null) {
            return getAlarmGroupListResponse(replyData);
        } else {
            LOG.error("RPC Request to list alarms failed. No data returned");
        }
        return null;
	}

    /**
     * Parses a group list reply, turning a protobuf parse failure into CLIProcessingException.
     */
    private AlarmGroupListResponse getAlarmGroupListResponse(
			byte[] replyData) throws CLIProcessingException {
    	try {
            return AlarmGroupListResponse.parseFrom(replyData);
        } catch (InvalidProtocolBufferException ipbe) {
            throw new CLIProcessingException("Exception while parsing the RPC response" +
                    " data into AlarmGroupListResponse proto object.", ipbe);
        }
		
	}
    
    /**
     * Next request for listGroup: the first call sets credentials, a limiter from -start and
     * -limit with NUM_ALARM_GROUPS_PER_RPC and an optional sort key; later calls copy the previous
     * request and advance the limiter by the groups received. -start and -limit are read directly,
     * relying on the defaults 0 and Integer.MAX_VALUE that listGroupCmd declares.
     */
    public MessageLite buildNextGroupListRequest(MessageLite prevReq, MessageLite prevResp) 
    		throws CLIProcessingException {
        AlarmGroupListRequest.Builder newReqBuilder = null;
        if (prevReq != null) {
            newReqBuilder = AlarmGroupListRequest.newBuilder((AlarmGroupListRequest)prevReq);
        } else {
        	newReqBuilder = AlarmGroupListRequest.newBuilder()
            .setCreds(getUserCredentials())
            .setLimiter(getNextLimiter(
                    getParamIntValue(START_PARAM_NAME, 0),
                    0,
                    getParamIntValue(START_PARAM_NAME, 0),
                    getParamIntValue(LIMIT_PARAM_NAME, 0),
                    NUM_ALARM_GROUPS_PER_RPC));
            if (isParamPresent(SORTBY_PARAM_NAME)) {
                String sortbyStr = getParamTextValue(SORTBY_PARAM_NAME, 0);
                ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());
                if (sortKey != null) {
                    newReqBuilder.setSortKey(sortKey);
                } else {
                    LOG.error("failed to list sorted alarms, " + sortbyStr + 
                            " is not a valid keyword to sort alarms.");
                }
            }
        }
        if (prevResp != null) {
            int prevStart = newReqBuilder.getLimiter().getStart();
            int prevCount = ((AlarmGroupListResponse)prevResp).getAlarmGroupsCount();

            int origStart = getParamIntValue(START_PARAM_NAME, 0);
            int origLimit = getParamIntValue(LIMIT_PARAM_NAME, 0);
            newReqBuilder.setLimiter(getNextLimiter(
                        prevStart, prevCount, origStart, origLimit, NUM_ALARM_GROUPS_PER_RPC));
        }
        return newReqBuilder.build();
    }

    /**
     * One node per group: its name, then one emails child per address and one alarm name child per
     * alarm, in response order.
     */
    public void processGroupListResponse(OutputHierarchy out, 
    		MessageLite response) throws CLIProcessingException {
    	AlarmGroupListResponse resp = (AlarmGroupListResponse)response;
        boolean terse = getParamTextValue(OUTPUT_PARAM_NAME, 0)
            .equalsIgnoreCase("terse");
        for (CLDBProto.AlarmGroup alarmGrp : resp.getAlarmGroupsList()) {
            CLDBProto.AlarmGroup.EmailsAlarmsTuple eaTuple = alarmGrp.getEaTuple();
            OutputNode node = new OutputNode();
            node.addChild(
                    new OutputNode(fieldTable.get(AlarmInfoFields.alarmGroup).getName(terse), 
                            alarmGrp.getGroupName()));
            for(String email : eaTuple.getEmailsList()){
            	OutputNode childNode = new OutputNode(fieldTable.get(AlarmInfoFields.eMails).getName(terse),
            											email );
            	node.addChild(childNode);
            }
            for(String alarm : eaTuple.getAlarmsList()){
            	OutputNode childNode = new OutputNode(fieldTable.get(AlarmInfoFields.aname).getName(terse),
								alarm );
            	node.addChild(childNode);
			}
            out.addNode(node);
        }
	}

    private void addEmailsToGroup(OutputHierarchy out) throws CLIProcessingException{
    	String groupName = getParamTextValue(ALARM_GROUP_NAME_PARAM, 0);
    	String email = getParamTextValue(ALARM_GROUP_EMAILS_PARAM, 0);
    	List<String> emails = new ArrayList<String>();
    	if(!email.contains(MULTI_ARG_SEP)){
			emails.add(email);
		} else {
			emails.addAll(Arrays.asList(email.split(MULTI_ARG_SEP)));
		}
    	UpdateDelta emailDelta = UpdateDelta.newBuilder()
    							.addAllToAdd(emails)
    							.build();
    	AlarmGroupUpdateRequest req = AlarmGroupUpdateRequest.newBuilder()
                .setCreds(getUserCredentials())
                .setGroupName(groupName)
                .setEmail(emailDelta)
                .build();
    	try {
    		byte[] replyData;
    		if (isParamPresent("cluster")) {
    			replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0),
    					MapRProgramId.CldbProgramId.getNumber(),
    					CLDBProg.AlarmGroupUpdateProc.getNumber(), req,
    					AlarmGroupUpdateResponse.class);
    		} else {
    			replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
    					MapRProgramId.CldbProgramId.getNumber(),
    					CLDBProg.AlarmGroupUpdateProc.getNumber(), req,
    					AlarmGroupUpdateResponse.class);
    		}
    		// Server failures carry the group name and the server's message.
    		if (replyData == null) {
    			out.addError(new OutputError(10003, "Failed to connect to CLDB"));
    		} else {
    			AlarmGroupUpdateResponse resp = AlarmGroupUpdateResponse.parseFrom(replyData);
    			if (resp.getStatus() != 0) {
    				String errMsg = "Failed to update AlarmGroup " + groupName + " " + resp.getErrMsg();
    				out.addError(new OutputError(resp.getStatus(), errMsg));
    			}
    		}
    	}catch(MaprSecurityException e) {
    		throw new CLIProcessingException("MaprSecurityException Exception", e);
    	} catch (InvalidProtocolBufferException ipbe) {
    		throw new CLIProcessingException("Exception while parsing the RPC response" +
    				" data into AlarmGroupUpdateResponse proto object.", ipbe);
    	}catch (Exception e) {
    		out.addError(new OutputError(10003, "Failed due to exception"));
    		LOG.error("Exception: " + e.getLocalizedMessage());
    	}
    }
    
    /**
     * Same as addEmailsToGroup, but the addresses go in the delta's remove list.
     */
    private void removeEmailsFromGroup(OutputHierarchy out) throws CLIProcessingException{
    	String groupName = getParamTextValue(ALARM_GROUP_NAME_PARAM, 0);
    	String email = getParamTextValue(ALARM_GROUP_EMAILS_PARAM, 0);
    	List<String> emails = new ArrayList<String>();
    	if(!email.contains(MULTI_ARG_SEP)){
			emails.add(email);
		} else {
			emails.addAll(Arrays.asList(email.split(MULTI_ARG_SEP)));
		}
    	UpdateDelta emailDelta = UpdateDelta.newBuilder()
    							.addAllToRemove(emails)
    							.build();
    	AlarmGroupUpdateRequest req = AlarmGroupUpdateRequest.newBuilder()
                .setCreds(getUserCredentials())
                .setGroupName(groupName)
                .setEmail(emailDelta)
                .build();
    	try {
    		byte[] replyData;
    		if (isParamPresent("cluster")) {
    			replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0),
    					MapRProgramId.CldbProgramId.getNumber(),
    					CLDBProg.AlarmGroupUpdateProc.getNumber(), req,
    					AlarmGroupUpdateResponse.class);
    		} else {
    			replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
    					MapRProgramId.CldbProgramId.getNumber(),
    					CLDBProg.AlarmGroupUpdateProc.getNumber(), req,
    					AlarmGroupUpdateResponse.class);
    		}
    		if (replyData == null) {
    			out.addError(new OutputError(10003, "Failed to connect to CLDB"));
    		} else {
    			AlarmGroupUpdateResponse resp = AlarmGroupUpdateResponse.parseFrom(replyData);
    			if (resp.getStatus() != 0) {
    				String errMsg = "Failed to update AlarmGroup " + groupName + " " + resp.getErrMsg();
    				out.addError(new OutputError(resp.getStatus(), errMsg));
    			}
    		}
    	}catch(MaprSecurityException e) {
    		throw new CLIProcessingException("MaprSecurityException Exception", e);
    	} catch (InvalidProtocolBufferException ipbe) {
    		throw new CLIProcessingException("Exception while parsing the RPC response" +
    				" data into AlarmGroupUpdateResponse proto object.", ipbe);
    	}catch (Exception e) {
    		out.addError(new OutputError(10003, "Failed due to exception"));
    		LOG.error("Exception: " + e.getLocalizedMessage());
    	}
    }
    
    /**
     * Adds alarm names to a group through the request's alarm field, split on commas as for
     * emails.
     */
    private void addAlarmsToGroup(OutputHierarchy out) throws CLIProcessingException{
    	String groupName = getParamTextValue(ALARM_GROUP_NAME_PARAM, 0);
    	String alarm = getParamTextValue(ALARM_GROUP_ALARMS_PARAM, 0);
    	List<String> alarms = new ArrayList<String>();
    	if(!alarm.contains(MULTI_ARG_SEP)){
    		alarms.add(alarm);
    	} else {
    		alarms.addAll(Arrays.asList(alarm.split(MULTI_ARG_SEP)));
    	}
    	UpdateDelta alarmDelta = UpdateDelta.newBuilder()
    			.addAllToAdd(alarms)
    			.build();
    	AlarmGroupUpdateRequest req = AlarmGroupUpdateRequest.newBuilder()
                .setCreds(getUserCredentials())
                .setGroupName(groupName)
                .setAlarm(alarmDelta)
                .build();
    	try {
    		byte[] replyData;
    		if (isParamPresent("cluster")) {
    			replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0),
    					MapRProgramId.CldbProgramId.getNumber(),
    					CLDBProg.AlarmGroupUpdateProc.getNumber(), req,
    					AlarmGroupUpdateResponse.class);
    		} else {
    			replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
    					MapRProgramId.CldbProgramId.getNumber(),
    					CLDBProg.AlarmGroupUpdateProc.getNumber(), req,
    					AlarmGroupUpdateResponse.class);
    		}
    		if (replyData == null) {
    			out.addError(new OutputError(10003, "Failed to connect to CLDB"));
    		} else {
    			AlarmGroupUpdateResponse resp = AlarmGroupUpdateResponse.parseFrom(replyData);
    			if (resp.getStatus() != 0) {
    				String errMsg = "Failed to update AlarmGroup " + groupName + " " + resp.getErrMsg();
    				out.addError(new OutputError(resp.getStatus(), errMsg));
    			}
    		}
    	}catch(MaprSecurityException e) {
    		throw new CLIProcessingException("MaprSecurityException Exception", e);
    	} catch (InvalidProtocolBufferException ipbe) {
    		throw new CLIProcessingException("Exception while parsing the RPC response" +
    				" data into AlarmGroupUpdateResponse proto object.", ipbe);
    	}catch (Exception e) {
    		out.addError(new OutputError(10003, "Failed due to exception"));
    		LOG.error("Exception: " + e.getLocalizedMessage());
    	}
    }
    
    /**
     * Removes alarm names from a group, mirroring addAlarmsToGroup with the remove list.
     */
    private void removeAlarmsFromGroup(OutputHierarchy out) throws CLIProcessingException{
    	String groupName = getParamTextValue(ALARM_GROUP_NAME_PARAM, 0);
    	String alarm = getParamTextValue(ALARM_GROUP_ALARMS_PARAM, 0);
    	List<String> alarms = new ArrayList<String>();
    	if(!alarm.contains(MULTI_ARG_SEP)){
			alarms.add(alarm);
		} else {
			alarms.addAll(Arrays.asList(alarm.split(MULTI_ARG_SEP)));
		}
    	UpdateDelta alarmDelta = UpdateDelta.newBuilder()
    							.addAllToRemove(alarms)
    							.build();
    	AlarmGroupUpdateRequest req = AlarmGroupUpdateRequest.newBuilder()
                .setCreds(getUserCredentials())
                .setGroupName(groupName)
                .setAlarm(alarmDelta)
                .build();
    	try {
    		byte[] replyData;
    		if (isParamPresent("cluster")) {
    			replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0),
    					MapRProgramId.CldbProgramId.getNumber(),
    					CLDBProg.AlarmGroupUpdateProc.getNumber(), req,
    					AlarmGroupUpdateResponse.class);
    		} else {
    			replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
    					MapRProgramId.CldbProgramId.getNumber(),
    					CLDBProg.AlarmGroupUpdateProc.getNumber(), req,
    					AlarmGroupUpdateResponse.class);
    		}
    		if (replyData == null) {
    			out.addError(new OutputError(10003, "Failed to connect to CLDB"));
    		} else {
    			AlarmGroupUpdateResponse resp = AlarmGroupUpdateResponse.parseFrom(replyData);
    			if (resp.getStatus() != 0) {
    				String errMsg = "Failed to update AlarmGroup " + groupName + " " + resp.getErrMsg();
    				out.addError(new OutputError(resp.getStatus(), errMsg));
    			}
    		}
    	}catch(MaprSecurityException e) {
    		throw new CLIProcessingException("MaprSecurityException Exception", e);
    	} catch (InvalidProtocolBufferException ipbe) {
    		throw new CLIProcessingException("Exception while parsing the RPC response" +
    				" data into AlarmGroupUpdateResponse proto object.", ipbe);
    	}catch (Exception e) {
    		out.addError(new OutputError(10003, "Failed due to exception"));
    		LOG.error("Exception: " + e.getLocalizedMessage());
    	}
    }

    /**
     * Runs mute or unmute only after verifyUserPermissions passes.
     */
    private void processAlarmMute(String cmd, OutputHierarchy out) 
    	throws MaprSecurityException, Exception{
    	if(verifyUserPermissions(out)) {
    		if(cmd.equalsIgnoreCase("mute")) {
    			muteAlarm(out);
    		}
    		else if(cmd.equalsIgnoreCase("unmute")) {
    			unmuteAlarm(out);
    		}
    	}
    }

    /**
     * Formats a -muted listing: each instance config becomes a node with name, entity and group
     * plus its mute times, and the alarm count, when requested, goes on the last node.
     */
    public void processMutedAlarmListResponse(OutputHierarchy out, MessageLite response) 
    		throws CLIProcessingException {
    	AlarmLookupResponse resp = (AlarmLookupResponse)response;
    	
    	 boolean terse = getParamTextValue(OUTPUT_PARAM_NAME, 0)
         .equalsIgnoreCase("terse");
    	 OutputNode node = null;
    	 for(AlarmInstanceConfig aInstCfg : resp.getAlarmInstanceConfigList()){
    		node = formatAlarmInstanceConfig(aInstCfg, null, terse, true);
    		out.addNode(node);
         }
    	 if (isParamPresent(NEED_ALARMS_COUNT) && node!=null && resp.hasAlarmCount()) {
             node.addChild(new OutputNode(fieldTable.get(AlarmInfoFields.alarmCount).getName(terse),
                         resp.getAlarmCount()));
         }
    }

    /**
     * Adds mute start, mute end and duration children, preceded by name, entity and group when
     * includeAlarmInfo is true; a given node is extended in place, as for muted-and-raised rows.
     */
    private OutputNode formatAlarmInstanceConfig(AlarmInstanceConfig aInstCfg, OutputNode node, 
    		boolean terse, boolean  includeAlarmInfo) throws CLIProcessingException {
    	if(node == null){
    		node = new OutputNode();
    	}
    	AlarmMuteConfig muteCfg = aInstCfg.getMutedConfig();
    	if(includeAlarmInfo){
    		node.addChild(new OutputNode(fieldTable.get(AlarmInfoFields.aname).getName(terse), 
    				aInstCfg.getAlarmname()));
    		node.addChild(new OutputNode(fieldTable.get(AlarmInfoFields.entity).getName(terse), 
					aInstCfg.getEntityname()));
			node.addChild(new OutputNode(fieldTable.get(AlarmInfoFields.alarmGroup).getName(terse),
					aInstCfg.getAlarmGroup()));
    	}
    	node.addChild(new OutputNode(fieldTable.get(AlarmInfoFields.muteTime).getName(terse), 
    			muteCfg.getMuteAtMillis()));
    	
    	node.addChild(new OutputNode(fieldTable.get(AlarmInfoFields.muteUpto).getName(terse), 
    			muteCfg.getMuteTillMillis()));
    	// The duration is printed as text with a mins suffix, for example 30 mins.
    	node.addChild(new OutputNode(fieldTable.get(AlarmInfoFields.muteDur).getName(terse), 
    			muteCfg.getMuteForMinutes()+" mins"));
    	return node;
	}

    /**
     * Formats an -all listing: each raised row is formatted as in the plain list, then its
     * instance mute settings, if any, are appended to the same node.
     */
    public void processMutedAndRaisedAlarmListResponse(OutputHierarchy out, MessageLite response) 
    		throws CLIProcessingException {
    	AlarmLookupResponse resp = (AlarmLookupResponse)response;
        boolean terse = getParamTextValue(OUTPUT_PARAM_NAME, 0)
        		.equalsIgnoreCase("terse");
        boolean clearedAlarmsOnly = false;
        if(isParamPresent(CLEARED_ALARMS_PARAM_NAME)){
        	clearedAlarmsOnly = true;
        }
        OutputNode node = null;
        for(MutedAndRaisedAlarmsConfig aInstCfg : resp.getMutedAndRaisedAlarmsList()){
        	node = formatAlarmMsg(aInstCfg.getAlarmMsg(), null,terse, clearedAlarmsOnly);
        	// A skipped row leaves node null, so the count below is attached only when the page's
        	// last row was printed.
        	if(node == null){
        		continue;
        	}
        	if(aInstCfg.hasInstanceConfig()){
        		node = formatAlarmInstanceConfig(aInstCfg.getInstanceConfig(),
                		node, terse, false);
        	}
        	if(node != null){
        		out.addNode(node);
        	}
        }
        if (isParamPresent(NEED_ALARMS_COUNT) && node!=null && resp.hasAlarmCount()) {
            node.addChild(new OutputNode(fieldTable.get(AlarmInfoFields.alarmCount).getName(terse),
                            resp.getAlarmCount()));
        }
    }

    /**
     * Mutes instances from the comma-separated -alarm value, each entry
     * alarm[:entity[:aetype]][:minutes]. Every entry is checked before the single request is sent,
     * and the first bad one returns with code 22, so nothing is muted.
     */
    private void muteAlarm(OutputHierarchy out) throws MaprSecurityException, Exception{
        String alarmValues = getParamTextValue(ALARM_NAME_PARAM_NAME, 0);
        if (alarmValues == null || alarmValues.length() == 0) {
        	out.addError(new OutputError(22,
        			"Invalid configuration"));
        	return;
        }
        
        AlarmInstanceUpdate.Builder updater = AlarmInstanceUpdate.newBuilder()
            .setOper(AlarmInstanceConfigUpdateOperation.UpdateMutePeriod);
        
        // -1 marks that no default duration was given, so each entry must then end with its own
        // minutes.
        int muteminutes = -1;
        if (isParamPresent(MUTE_DURATION_CONFIG_PARAM_NAME)) {
            muteminutes = getParamIntValue(MUTE_DURATION_CONFIG_PARAM_NAME, 0);
        }
        
         String[] alarmInstances = alarmValues.split(",");
         
        for (int i = 0; i < alarmInstances.length; i++) {
            if (alarmInstances[i] == null || alarmInstances[i].isEmpty() ) {
                continue;
            }
            
            String[] config = alarmInstances[i].split(":");
            if (config.length < 1) {
                continue;
            }
            String alarmname = config[0];
            String entityname = "";
            String alarmdesc = alarmname;
            // The prefix type fixes how many parts an entry may have, minutes included: 2 for
            // cluster, 3 for node or volume, 4 for ae.
            AlarmType type = alarmNameToType(alarmname);
            int optimalConfigLen;
			if (type != AlarmType.CLUSTER_ALARM) {
                // must specify entity name
                if (config.length < 2) {
                    out.addError(new OutputError(22, 
                            "entity name missing for alarm " + alarmname));
                    return;
                }
                entityname = config[1];
                alarmdesc = alarmdesc + ":" + entityname;

				if (type == AlarmType.AE_ALARM) {
                    if (config.length < 3 || config[2] == null || config[2].isEmpty()) {
                        out.addError(new OutputError(22, 
                                "ae type missing for alarm " + alarmname));
                        return;
                    }
                    // The ae type must be 0 or 1 and is folded into the entity, so ae1 with type 1
                    // becomes ae1:1.
                    if (!config[2].equals("0") && !config[2].equals("1")) {
                        out.addError(new OutputError(22, 
                                "invalid ae type " + config[2] + " for alarm " + alarmname));
                        return;
                    }
                    entityname = entityname + ":" + config[2];
                    optimalConfigLen = 4;
                } else {
					// Colon separates parts, so node entities use @ in its place; host1@9000
					// becomes host1:9000.
					if (type == AlarmType.NODE_ALARM && entityname.contains("@")) {
						entityname = entityname.replace('@', ':');
                    }
                    optimalConfigLen = 3;
                }
            } else {
                // Cluster alarms take no entity part; the entity is fixed to CLUSTER, so
                // CLUSTER_ALARM_X:15 mutes for 15 minutes.
                entityname = "CLUSTER";
                alarmdesc = alarmdesc + ":" + entityname;
                optimalConfigLen = 2;
            }

            // Worked cases: NODE_ALARM_X:host1:30 has 3 parts, equal to the node limit, so it
            // mutes for 30 minutes; NODE_ALARM_X:host1 with -muteminutes 10 uses 10, and without
            // -muteminutes it is refused as insufficient.
            int mutefor = muteminutes;
			if (muteminutes == -1 && config.length < optimalConfigLen) {
                out.addError(new OutputError(22, 
                        "insuffecient parameters for alarm " + alarmdesc));
                return;
            }

			// More parts than the limit are refused, with the extra parts listed in the message.
			if (config.length > optimalConfigLen) {
                out.addError(new OutputError(22, 
                        "alarm " + alarmdesc + " has invalid(too many) parameters " + 
                        Arrays.asList(config).subList(1, config.length)));
                return;
            }

			// A per-entry duration overrides -muteminutes; a non-numeric one is refused.
			if (config.length == optimalConfigLen) {
                try {
                    mutefor = Integer.valueOf(config[optimalConfigLen-1]);
                } catch (NumberFormatException nfe) {
                    out.addError(new OutputError(22, 
                            "failed to parse mute duration[" + config[optimalConfigLen-1] + 
                            "] for alarm " + alarmdesc));
                    return;
                }
            }

			// Negative durations are refused; zero passes this check.
			if (mutefor < 0) {
                out.addError(new OutputError(22, 
                        "invalid mute duration: " + mutefor + " for alarm " + alarmdesc));
                return;
            }
            AlarmMuteConfig muteCfg = AlarmMuteConfig.newBuilder()
                .setMuteForMinutes(mutefor)
                .build();
            
            AlarmInstanceConfig.Builder instanceConfig = AlarmInstanceConfig.newBuilder()
                .setAlarmname(alarmname)
                    .setMutedConfig(muteCfg);
            
            if (entityname != null) {
                instanceConfig.setEntityname(entityname); 
            }

            LOG.info("muting alarm " + alarmdesc + " for " + mutefor + " minutes.");
            updater.addInstanceConfig(instanceConfig.build());
        }

        // All instance configs travel in one UpdateMutePeriod instance update with config update
        // false.
        AlarmUpdateRequest req = AlarmUpdateRequest.newBuilder()
            .setCreds(getUserCredentials())
            .setConfigUpdate(false)
            .setInstanceUpdate(updater.build())
            .build();
    	byte[] replyData;
        if (isParamPresent("cluster")) {
            replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), 
                    MapRProgramId.CldbProgramId.getNumber(), 
                    CLDBProg.AlarmUpdateProc.getNumber(),
                    req,AlarmUpdateResponse.class);
        } else {
            replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                    MapRProgramId.CldbProgramId.getNumber(), 
                    CLDBProg.AlarmUpdateProc.getNumber(),
                    req,AlarmUpdateResponse.class);
        }
		// No reply and a nonzero status are both reported; a parse failure propagates to the
		// generic catch in executeRealCommand.
		if (replyData == null) {
			out.addError(new OutputError(
					10003,
					"Failed to connect to CLDB"));
			return;
		} 
            AlarmUpdateResponse resp = AlarmUpdateResponse.parseFrom(replyData);
		if (resp.getStatus() != 0) {
			String errMsg = "Failed to mute alarm instances. "
					+ resp.getErrMsg();
			out.addError(new OutputError(resp.getStatus(),
					errMsg));
		}
    }

    /**
     * Unmutes instances by sending each with a zero-minute mute period. Entries are alarm,
     * alarm:entity or alarm:entity:aetype with no duration, checked as in muteAlarm with part
     * limits 1, 2 and 3; unlike mute, @ in node entities is not translated.
     */
    private void unmuteAlarm(OutputHierarchy out) throws MaprSecurityException, Exception{
        String alarmValues = getParamTextValue(ALARM_NAME_PARAM_NAME, 0);
        if (alarmValues == null || alarmValues.length() == 0) {
        	out.addError(new OutputError(22,
        			"Invalid configuration"));
        	return;
        }
        
        AlarmInstanceUpdate.Builder updater = AlarmInstanceUpdate.newBuilder()
            .setOper(AlarmInstanceConfigUpdateOperation.UpdateMutePeriod);
        
        // Set to "no mute" here to unmute an alarm
        int muteminutes = 0;
        
        String[] alarmInstances = alarmValues.split(",");
        for (int i = 0; i < alarmInstances.length; i++) {
            if (alarmInstances[i] == null || alarmInstances[i].isEmpty() ) {
                continue;
            }
            String[] config = alarmInstances[i].split(":");
            if (config.length < 1) {
                continue;
            }

            String alarmname = config[0];
            String entityname = null;
            String alarmdesc = alarmname;
            AlarmType type = alarmNameToType(alarmname);
            int optimalConfigLen;
			if (type != AlarmType.CLUSTER_ALARM) {
                // must specify entity name for now
                if (config.length < 2) {
                    out.addError(new OutputError(22, 
                            "entity name missing for alarm " + alarmname));
                    return;
                }
                entityname = config[1];
                alarmdesc = alarmdesc + ":" + entityname;

				if (type == AlarmType.AE_ALARM) {
                    if (config.length < 3 || config[2] == null || config[2].isEmpty()) {
                        out.addError(new OutputError(22, 
                                "ae type missing for alarm " + alarmname));
                        return;
                    }
                    if (!config[2].equals("0") && !config[2].equals("1")) {
                        out.addError(new OutputError(22, 
                                "invalid ae type " + config[2] + " for alarm " + alarmname));
                        return;
                    }
                    
                    entityname = entityname + ":" + config[2];
                    optimalConfigLen = 3;
                } else {
                    optimalConfigLen = 2;
                }
            } else {
                entityname = "CLUSTER";
                alarmdesc = alarmdesc + ":" + entityname;
                optimalConfigLen = 1;
            }
			if (config.length < optimalConfigLen) {
                out.addError(new OutputError(22, 
                        "insuffecient parameters for alarm " + alarmdesc));
                return;
            }
			if (config.length > optimalConfigLen) {
                out.addError(new OutputError(22, 
                        "alarm " + alarmdesc + " has invalid(too many) parameters " + 
                        Arrays.asList(config).subList(1, config.length)));
                return;
            }
            
            
            // A zero-minute mute period is what this command sends to end the mute.
            AlarmMuteConfig muteCfg = AlarmMuteConfig.newBuilder()
                .setMuteForMinutes(0)
                .build();
            
            AlarmInstanceConfig.Builder instanceConfig = AlarmInstanceConfig.newBuilder()
                .setAlarmname(alarmname)
                    .setMutedConfig(muteCfg);
            
            if (entityname != null) {
                instanceConfig.setEntityname(entityname); 
            }

            LOG.info("unmuting alarm " + alarmdesc);
            updater.addInstanceConfig(instanceConfig.build());
            
        }

        AlarmUpdateRequest req = AlarmUpdateRequest.newBuilder()
            .setCreds(getUserCredentials())
            .setConfigUpdate(false)
            .setInstanceUpdate(updater.build())
            .build();
    	byte[] replyData;
        if (isParamPresent("cluster")) {
            replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), 
                    MapRProgramId.CldbProgramId.getNumber(), 
                    CLDBProg.AlarmUpdateProc.getNumber(),
                    req,AlarmUpdateResponse.class);
        } else {
            replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                    MapRProgramId.CldbProgramId.getNumber(), 
                    CLDBProg.AlarmUpdateProc.getNumber(),
                    req,AlarmUpdateResponse.class);
        }
		if (replyData == null) {
			out.addError(new OutputError(
					10003,
					"Failed to connect to CLDB"));
			return;
        }
            AlarmUpdateResponse resp = AlarmUpdateResponse.parseFrom(replyData);
		if (resp.getStatus() != 0) {
			String errMsg = "Failed to unmute alarm instances. "
					+ resp.getErrMsg();
			out.addError(new OutputError(resp.getStatus(),
					errMsg));
		}
    }

    /**
     * Parses the clearmulti value into AlarmMsg entries with state false: a bare name for cluster
     * alarms, alarm:entity for node and volume, alarm:entity:aetype for ae with u or g. The first
     * bad entry records code 22 and returns null, so no request is sent; AE_ALARM_X:ae1:u gives
     * entity ae1:u.
     */
    private List<AlarmMsg> parseAlarmList(OutputHierarchy out) throws MaprSecurityException, Exception{
        List<AlarmMsg> alarms = new ArrayList<AlarmMsg>();
        
        String alarmValues = getParamTextValue(ALARM_NAME_PARAM_NAME, 0);
        if (alarmValues == null || alarmValues.length() == 0) {
        	out.addError(new OutputError(22,
        			"Invalid configuration"));
        	return null;
        }
        
         String[] alarmInstances = alarmValues.split(",");

        for (int i = 0; i < alarmInstances.length; i++) {
            if (alarmInstances[i] == null || alarmInstances[i].isEmpty() ) {
                continue;
            }
            
            String[] config = alarmInstances[i].split(":");
            if (config.length < 1) {
                continue;
            }
            
            String alarmname = config[0];
            // An unknown prefix throws here, ending the whole clearmulti in the generic catch of
            // executeRealCommand as code 10003.
            AlarmType type = alarmNameToType(alarmname);
            AlarmMsg.Builder alarmBuilder = AlarmMsg.newBuilder()
                    .setAlarmState(false)
                    .setAlarmName(alarmname)
                    .setAlarmType(type);

            AlarmId enumAlarmId = PluggableAlarmUtil.getAlarmId(alarmname);
            if (enumAlarmId != null) {
               alarmBuilder.setAlarmId(enumAlarmId);
            }

            String entityname = null;
            String alarmdesc = alarmname;
            int optimalConfigLen;
			if (type != AlarmType.CLUSTER_ALARM) {
                // must specify entity name for now
                if (config.length < 2) {
                    out.addError(new OutputError(22, 
                            "entity name missing for alarm " + alarmname));
                    return null;
                }
                entityname = config[1];
                alarmdesc = alarmdesc + ":" + entityname;

				if (type == AlarmType.AE_ALARM) {
                    if (config.length < 3 || config[2] == null || config[2].isEmpty()) {
                        out.addError(new OutputError(22, 
                                "ae type missing for alarm " + alarmname));
                        return null;
                    }
                    // AE alarms are given as alarmname:entityname:aetype, where aetype is u or g
                    if (!config[2].equals("u") && !config[2].equals("g")) {
                        out.addError(new OutputError(22, 
                                "invalid ae type " + config[2] + " for alarm " + alarmname));
                        return null;
                    }
                    // One entity field consisting of name:type
                    entityname = entityname + ":" + config[2];
                    optimalConfigLen = 3;
                } else {
                    optimalConfigLen = 2;
                }
            } else {
                // Cluster alarms carry no entity and accept only the bare name.
                alarmdesc = alarmdesc + ":CLUSTER";
                optimalConfigLen = 1;
            }
			if (config.length < optimalConfigLen) {
                out.addError(new OutputError(22, 
                        "insuffecient parameters for alarm " + alarmdesc));
                return null;
            }
			if (config.length > optimalConfigLen) {
                out.addError(new OutputError(22, 
                        "alarm " + alarmdesc + " has invalid(too many) parameters " + 
                        Arrays.asList(config).subList(1, config.length)));
                return null;
            }
            
            if (entityname != null) {
                alarmBuilder.setAlarmEntity(entityname); 
            }

            alarms.add(alarmBuilder.build());
            LOG.info("clearing alarm " + alarmdesc);
        }
        // The list is empty, not null, when every entry was empty, for example a value of only
        // commas; the request is then sent with no alarms.
        return alarms;
    }
    
}
