/*
 * Implements the "insight" command group with four subcommands: cluster settings, status info,
 * purge retention and dashboard queries. executeRealCommand picks a handler by subcommand name.
 * The cluster, info and purge handlers, and the dashboard enable/disable path, each build a
 * protobuf request, send it with CLDBRpcCommonUtils.sendRequest, parse the returned bytes and turn
 * the response status into a message or an OutputError in one OutputHierarchy. Node names are
 * resolved against the cluster through ZooKeeper in verifyNodes and getHostList, and type names
 * are matched against the InsightType enum in verifyTypes. The dashboard configure and run paths
 * first fetch master hosts, then store a ZeppManager in an instance field and open a Zeppelin
 * session before configureZeppNb or executeZeppPara use that manager.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.NodesCommonUtils;
import com.galvitor.cli.common.ZeppManager;
import com.galvitor.cli.common.ZeppManager.ZeppPara;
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
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.NoValueInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.InsightConfig;
import com.galvitor.fs.cldb.proto.CLDBProto.InsightConfigUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.InsightConfigUpdateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.InsightDashboardOpType;
import com.galvitor.fs.cldb.proto.CLDBProto.InsightDashboardQuery;
import com.galvitor.fs.cldb.proto.CLDBProto.InsightDashboardQueryRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.InsightDashboardQueryResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.InsightPurgeRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.InsightPurgeResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.InsightStatus;
import com.galvitor.fs.cldb.proto.CLDBProto.InsightStatusRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.InsightStatusResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.InsightSummaryTable;
import com.galvitor.fs.cldb.proto.CLDBProto.InsightSummaryTableStatus;
import com.galvitor.fs.cldb.proto.CLDBProto.InsightTypeConfig;
import com.galvitor.fs.cldb.proto.CLDBProto.InsightTypeConfig.InsightType;
import com.galvitor.fs.cldb.proto.CLDBProto.InsightTypeStatus;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Common.ServiceData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.zeppelin.client.ParagraphResult;

/**
 * The class object is passed to every subcommand's CLICommand, which ties each subcommand to this
 * class; an instance works on one ProcessedInput and one matched CLICommand, and the framework's
 * isParamPresent and get*Value helpers read from that input.
 */
public class InsightCommands extends CLIBaseClass implements CLIInterface {
    private static final Logger LOG = Logger.getLogger(NodeServicesManagementCommand.class);
    /**
     * Upper bound on how many characters of the user's node list are echoed back in the "does not
     * match" error built by verifyNodes.
     */
    public static final int MAX_CHARS_COUNT = 60;

    public static final String INSIGHT_PARAM = "insight";
    public static final String SETCONFIG_PARAM = "cluster";
    public static final String STATUS_PARAM = "info";
    public static final String PURGE_PARAM = "purge";
    public static final String ENABLE_PARAM = "enable";
    public static final String TRIALMODE_PARAM = "trialmode";
    public static final String NODES_PARAM = "nodes";
    public static final String TYPE_PARAM = "type";
    public static final String SUMMARY_TABLE_PARAM = "summary-table";
    public static final String VERBOSE_PARAM = "verbose";
    public static final String RETENTION_DAYS_PARAM = "retentionDays";
    /**
     * DASHBOARD_PARAM is declared further down, so it is reached through the class name; a
     * simple-name forward reference in a static initializer would not compile. Because it is a
     * constant string, its value is already known here rather than null.
     */
    public static final String INSIGHT_USAGE = INSIGHT_PARAM + " " + "[" + SETCONFIG_PARAM + " | " + STATUS_PARAM + " | " + PURGE_PARAM + " | " + InsightCommands.DASHBOARD_PARAM + "]";
    public static final String SETCONFIG_USAGE = SETCONFIG_PARAM + " " + "-" + ENABLE_PARAM + " <" + "true|false" + ">" + "[-node <name> | -type [mfs|s3|auth|cldb] ] ";
    public static final String STATUS_USAGE = STATUS_PARAM + " " + "[-node <name> | -type [mfs|s3|auth|cldb] ]" + " -purge <" + "true|false" + ">" + " [-summary-table [-id] [-verbose <true/false>]] [-dashboard [-id]]";
    public static final String PURGE_USAGE = PURGE_PARAM + " " + "[-retentionDays <nDays>]";
    public static final String MODE_USAGE = "-" + TRIALMODE_PARAM + " " + "<true|false>";
    public static final String ID_PARAM = "id";
    /**
     * Uses the same qualified forward reference to DASHBOARD_PARAM as INSIGHT_USAGE, so the usage
     * text already holds the word "dashboard".
     */
    public static final String DASHBOARD_QUERY_USAGE = InsightCommands.DASHBOARD_PARAM + " " + "[-enable <true/false> [ -id <n> ]] | [-configure -jsessionid <id> [-zeppelin <ip/hostname>]] | [-run -queryid <n> -jsessionid <id> [-logparastatus] [-zeppelin <ip>] [-notebook <Nbpath>]] " ;
        
    public static final String DASHBOARD_PARAM = "dashboard";
    public static final String CONFIGURE_PARAM = "configure";
    public static final String ZEPPELIN_PARAM = "zeppelin";
    public static final String JSESSIONID_PARAM = "jsessionid";
    public static final String RUN_PARAM = "run";
    public static final String QUERYID_PARAM = "queryid";
    public static final String NOTEBOOK_PARAM = "notebook";
    public static final String PARASTATUS_PARAM = "logparastatus";
    /**
     * Notebook path used by -configure every time, and by -run when no -notebook value is given.
     */
    private String DEFAULT_ZEPP_NBPATH = "/Insights";
    /**
     * Stays null until processDashboardQuery assigns it in the configure/run path; configureZeppNb
     * and processZeppRunPara dereference it, so they must only be reached after that assignment.
     */
    private ZeppManager zeppManager = null;

    /**
     * Defines the "cluster" subcommand. Its parameters can be combined freely at parse time;
     * processSetConfig then requires exactly one of -enable and -trialmode, and -trialmode is
     * marked invisible on its parameter object.
     */
    public static final CLICommand setConfigCommand = (new CLICommand(SETCONFIG_PARAM,
            "insight " + SETCONFIG_PARAM +  " config command ",
            InsightCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            (new ImmutableMap.Builder())
                    .put(ENABLE_PARAM, new BooleanInputParameter(ENABLE_PARAM, "set true/false", false, null))
                    .put(TRIALMODE_PARAM, (new BooleanInputParameter(TRIALMODE_PARAM, "set true/false", false, null)).setInvisible(true))
                    .put(NODES_PARAM, new TextInputParameter(NODES_PARAM, "node names space separated ", false, null))
                    .put(TYPE_PARAM, new TextInputParameter(TYPE_PARAM, "audit type [mfs, s3, auth, cldb] ", false, null))
                    .build(),
            null)).setShortUsage(SETCONFIG_USAGE);

    /**
     * Defines the "info" subcommand. -dashboard and -summary-table switch processGetStatus to a
     * dashboard request, while -nodes, -type and -purge shape an insight status request;
     * isValidParamCombination decides which of these may be given together.
     */
    public static final CLICommand statusCommand = new CLICommand(STATUS_PARAM,
            "insight " + STATUS_PARAM + " command ",
            InsightCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            (new ImmutableMap.Builder())
                    .put(NODES_PARAM, new TextInputParameter(NODES_PARAM, "node names space separated ", false,null))
                    .put(TYPE_PARAM, new TextInputParameter(TYPE_PARAM, "audit type [mfs, s3, auth, cldb] ",false, null))
                    .put(PURGE_PARAM, new BooleanInputParameter(PURGE_PARAM,"true/false", false, null))
                    .put(DASHBOARD_PARAM, new NoValueInputParameter(DASHBOARD_PARAM,"to list dashboard query; supports -id option;", false, false))
                    .put(SUMMARY_TABLE_PARAM, new NoValueInputParameter(SUMMARY_TABLE_PARAM,"list or display status of summary tables; supports -id and -verbose options;", false, false))
                    .put(ID_PARAM, new IntegerInputParameter(ID_PARAM, "<n>. Use with -summary-table or -dashboard only", false, null))
                    .put(VERBOSE_PARAM, new BooleanInputParameter(VERBOSE_PARAM, "true/false. Use with -summary-table only", false, null))
                    .build(),
            null).setShortUsage(STATUS_USAGE);

    /**
     * Defines the "purge" subcommand, whose only parameter is the retention day count that
     * processPurge sends to the server.
     */
    public static final CLICommand purgeCommand = (new CLICommand(PURGE_PARAM,
            "insight " + PURGE_PARAM + " command ",
            InsightCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            (new ImmutableMap.Builder())
                    .put(RETENTION_DAYS_PARAM, new IntegerInputParameter(RETENTION_DAYS_PARAM, "set retention days", true, null))
                    .build(),
            null)).setShortUsage(PURGE_USAGE);

    /**
     * Defines the "dashboard" subcommand. -configure and -run drive a Zeppelin server through
     * ZeppManager, while -enable with an optional -id sends an ENABLE request; the remaining
     * options only qualify those two modes.
     */
    public static final CLICommand dashboardCommand = (new CLICommand(DASHBOARD_PARAM, //dashboard command
            "insight " + DASHBOARD_PARAM + " query info command ",
            InsightCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            (new ImmutableMap.Builder())
                    .put(ENABLE_PARAM, new BooleanInputParameter(ENABLE_PARAM, "true/false dashboard query(ies)", false, null))
                    .put(ID_PARAM, new IntegerInputParameter(ID_PARAM, "dashboard query identifier <n>", false, null))
                    .put(CONFIGURE_PARAM, new NoValueInputParameter(CONFIGURE_PARAM, "to configure zeppelin notebook on the given ip/hostname; supports -zeppelin, -jsessionid options;", false, false))
                    .put(RUN_PARAM, new NoValueInputParameter(RUN_PARAM, "run zeppelin notebook; supports -zeppelin, -jsessionid, -notebook, -queryid, logparastatus options;", false, false))
                    .put(ZEPPELIN_PARAM, new TextInputParameter(ZEPPELIN_PARAM, "<ip/hostname> to configure, can be used with -run or -configure only", false, null))
                    .put(JSESSIONID_PARAM, new TextInputParameter(JSESSIONID_PARAM, "dashboard jsession id <n> needs to be used with -run or -configure only", false, null))
                    .put(PARASTATUS_PARAM, new NoValueInputParameter(PARASTATUS_PARAM, "logs the paragraph result. Use with -run only", false, false))
                    .put(NOTEBOOK_PARAM, new TextInputParameter(NOTEBOOK_PARAM, "notebook path. Use with -run only", false, null))
                    .put(QUERYID_PARAM, new IntegerInputParameter(QUERYID_PARAM, "dashboard query id. Use with -run only", false, null))
                    .build(),
            null)).setShortUsage(DASHBOARD_QUERY_USAGE);

    /**
     * The parent "insight" command is handled by CLIUsageOnlyCommand, so executeRealCommand here
     * only ever sees one of the four subcommand names.
     */
    public static final CLICommand insightCommands =
            (new CLICommand (INSIGHT_PARAM, INSIGHT_USAGE, CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
                    new CLICommand[] {setConfigCommand, statusCommand, purgeCommand, dashboardCommand})).setShortUsage(INSIGHT_USAGE);

    public InsightCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();

        // Cluster level param checking
        if (!super.validateInput()) {
            output.setOutput(out);
            return output;
        }
        // Names are compared ignoring case, so the branches below match the *_PARAM constants used
        // when the commands were built.
        String command = cliCommand.getCommandName();
        if (command.equalsIgnoreCase(SETCONFIG_PARAM)) {
            try {
                // Every exception from a handler, a CLIProcessingException included, is wrapped in
                // a new CLIProcessingException with the same text, so the handler's own exception
                // is only reachable as the cause.
                return processSetConfig();
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } else if (command.equalsIgnoreCase(STATUS_PARAM)) {
            try {
                return processGetStatus();
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } else if (command.equalsIgnoreCase(PURGE_PARAM)) {
            try {
                return processPurge();
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } else if (command.equalsIgnoreCase(DASHBOARD_PARAM)) {
            try {
                return processDashboardQuery();
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } else {
            // An unrecognised subcommand gets a plain-text reply instead of an OutputError, and no
            // exception is thrown.
            return new TextCommandOutput(("Insight command failed: unknown command " + command + " received.").getBytes());
        }
    }

    /**
     * Builds one of three InsightConfigUpdateRequest shapes. With -trialmode it is a global config
     * carrying only the trial-mode flag. Without -nodes it is a global config with the enabled
     * flag and one type entry per type. With -nodes it is one node config per resolved host. The
     * request is then sent and the response status reported.
     */
    CommandOutput processSetConfig()  throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);

        InsightConfigUpdateRequest.Builder req = InsightConfigUpdateRequest.newBuilder();

        // checking "-enable" param
        if (!(isParamPresent(ENABLE_PARAM) || isParamPresent(TRIALMODE_PARAM))) {
            out.addError(new OutputError(22, "Missing enable option. Check usage"));
            return output;
        }
        if (isParamPresent(ENABLE_PARAM) && isParamPresent(TRIALMODE_PARAM)) {
            out.addError(new OutputError(22, "Both enable and trialmode cannot be present at same time"));
            return output;
        }
        boolean trialModeCfg = false;
        boolean trialMode = false;
        boolean enable = false;

        // The trial-mode path skips isValidParamCombination, so parameter-mix rules only apply
        // when -enable is used.
        if (isParamPresent(TRIALMODE_PARAM)) {
            trialModeCfg = true;
            trialMode = getParamBooleanValue(TRIALMODE_PARAM, 0);
        } else {
            enable = getParamBooleanValue(ENABLE_PARAM, 0);
            if (!isValidParamCombination(out)) {
                return output;
            }
        }
        try {
            if (trialModeCfg) {
                InsightConfig.Builder config = InsightConfig.newBuilder();
                req.setCreds(getUserCredentials());
                config.setTrialModeEnabled(trialMode);
                req.setInsightGlobalConfig(config.build());
            } else if (isGlobalConfig()) {
                // Comma-separated -type values are split first, so "-type mfs,s3" becomes two
                // entries before verifyTypes checks them.
                List<String> inputTypesList = prepareParamValueList(TYPE_PARAM);
                // verifyTypes turns an empty list into every InsightType name, so "cluster -enable
                // true" without -type sets all types. An unknown name throws, which the catch
                // below rethrows as "Unable to parse request.".
                inputTypesList = verifyTypes(inputTypesList, out);
                InsightConfig.Builder config = InsightConfig.newBuilder();
                req.setCreds(getUserCredentials());
                config.setEnabled(enable);
                populateTypeConfig(inputTypesList, config, enable);
                req.setInsightGlobalConfig(config.build());
            } else {
                // This is the -nodes path; isValidParamCombination has already rejected -type
                // together with -nodes.
                List<String> inputNodeList = prepareParamValueList(NODES_PARAM);    
                // The type list starts empty on purpose: verifyTypes then fills in every
                // InsightType, so a per-node setting always covers all types.
                List<String> inputTypeList = new ArrayList<String>();

                try {
                    // Nodes validation
                     inputNodeList = verifyNodes(inputNodeList, out);
                     inputTypeList = verifyTypes(inputTypeList, out);
                } catch (Exception e) {
                    // verifyNodes and verifyTypes add their OutputError before throwing, so
                    // returning the output here reports that error instead of failing the command.
                    return output;
                }
                req.setCreds(getUserCredentials());
                // Populating setconfig request fields
                populateConfig(req, inputNodeList, inputTypeList, enable, out);
            } 
        } catch (CLIProcessingException e) {
            // Only failures while building the request reach this catch; the original exception is
            // kept as the cause of the rethrown one.
            LOG.error("Exception during set config " + e);
            throw new CLIProcessingException("Unable to parse request.", e);
        }
        byte[] data = null;
        try {
            // sending setconfig request to cldb and waiting for response
            data = CLDBRpcCommonUtils.getInstance().sendRequest(MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.InsightConfigUpdateProc.getNumber(), req.build(),
                    InsightConfigUpdateResponse.class);
            // A null reply is treated as no contact with the server and reported with code 10009.
            if (data == null) {
                out.addError(new OutputError(10009, "Couldn't connect to the CLDB service"));
                return output;
            }
            InsightConfigUpdateResponse resp = InsightConfigUpdateResponse.parseFrom(data);
            // A status of 0 means the update was applied; any other status is passed through
            // unchanged as the OutputError code, with the server's message appended when it has
            // one.
            if (resp.getStatus() == 0) {
                out.addMessage("Updated insight Config Successfully. ");
            } else {
                String errorMsg = "Unable to update insight Config " + (resp.hasErrMsg() ? resp.getErrMsg() : "");
                out.addError(new OutputError(resp.getStatus(), errorMsg));
            }
        } catch (CLIProcessingException e) {
            LOG.error("Exception during set config " + e);
            throw new CLIProcessingException("CLIProcessingException " + e);
        } catch (Exception e) {
            out.addError(new OutputError(10003, e.getMessage()));
            LOG.error("Exception during set config " + e.getMessage());

        }
        return output;
    }

    /**
     * Adds one node with the master hosts and Zeppelin port, then one node per dashboard query
     * holding only the fields the query has set. Each query also gets the status fields of every
     * summary table status whose table id equals the query's summary table id.
     */
    void processDashboardQueryOutput(InsightDashboardQueryResponse resp, OutputHierarchy out) {
        OutputNode master = new OutputNode();
        master.addChild(new OutputNode("insightMaster", resp.getInsightMaster()));
        master.addChild(new OutputNode("hmsMaster", resp.getHmsMaster()));
        master.addChild(new OutputNode("sparkMaster", resp.getSparkMaster()));
        master.addChild(new OutputNode("zeppelinMaster", resp.getZeppelinMaster()));
        master.addChild(new OutputNode("zeppelinPort", resp.getZeppelinPort()));
        out.addNode(master);
        for (InsightDashboardQuery insightDashboardQuery : resp.getQueriesList()) {
            OutputNode dashboardStatus = new OutputNode();
            if (insightDashboardQuery.hasQueryId()) {
                dashboardStatus.addChild(new OutputNode("queryId", insightDashboardQuery.getQueryId()));
            }
            if (insightDashboardQuery.hasQueryName()) {
                dashboardStatus.addChild(new OutputNode("queryName", insightDashboardQuery.getQueryName()));
            }
            if (insightDashboardQuery.hasQueryDesc()) {
                dashboardStatus.addChild(new OutputNode("queryDesc", insightDashboardQuery.getQueryDesc()));
            }
            if (insightDashboardQuery.hasSummaryTableId()) {
                dashboardStatus.addChild(new OutputNode("summaryTableId", insightDashboardQuery.getSummaryTableId()));
            }
            if (insightDashboardQuery.hasSummaryTableName()) {
                dashboardStatus.addChild(new OutputNode("summaryTableName", insightDashboardQuery.getSummaryTableName()));
            }
            if (insightDashboardQuery.hasSqlSummaryQuery()) {
                dashboardStatus.addChild(new OutputNode("sqlSummaryQuery", insightDashboardQuery.getSqlSummaryQuery()));
            }
            if (insightDashboardQuery.hasSqlBaseQuery()) {
                dashboardStatus.addChild(new OutputNode("sqlBaseQuery", insightDashboardQuery.getSqlBaseQuery()));
            }
            if (insightDashboardQuery.hasEnabled()) {
                dashboardStatus.addChild(new OutputNode("enabled", insightDashboardQuery.getEnabled()));
            }
            // All statuses are scanned for every query, so the cost grows with queries times
            // statuses. If several statuses share one table id, each of them adds its own fields
            // to the same query node.
            for (InsightSummaryTableStatus summTableStatus : resp.getSummaryTableStatusesList()) {
                // getSummaryTableId is compared even when hasSummaryTableId is false, and then the
                // field's default value is what gets matched.
                if (summTableStatus.getTableId() == insightDashboardQuery.getSummaryTableId()) {
                    if (summTableStatus.hasStatusCode()) {
                        dashboardStatus.addChild(new OutputNode("statusCode", summTableStatus.getStatusCode()));
                    }
                    if (summTableStatus.hasQueryCompleteTime()) {
                        dashboardStatus.addChild(new OutputNode("queryCompleteTime",
                                InsightCommands.epochMillisToStr(summTableStatus.getQueryCompleteTime())));
                    }
                    if (summTableStatus.hasRunning()) {
                        dashboardStatus.addChild(new OutputNode("isRunning", summTableStatus.getRunning()));
                    }
                }
            }
            out.addNode(dashboardStatus);
        }
    }

    /**
     * The masters are printed first, then one node per summary table. The status fields are added
     * only with -verbose set to true.
     */
    void processSummaryTableOutput(InsightDashboardQueryResponse resp, OutputHierarchy out)
            throws CLIProcessingException {
        // Unlike the dashboard listing, this master node carries no Zeppelin host or port.
        OutputNode master = new OutputNode();
        master.addChild(new OutputNode("insightMaster", resp.getInsightMaster()));
        master.addChild(new OutputNode("hmsMaster", resp.getHmsMaster()));
        master.addChild(new OutputNode("sparkMaster", resp.getSparkMaster()));
        out.addNode(master);
        for (InsightSummaryTable summTable : resp.getTablesList()) {
            OutputNode status = new OutputNode();
            
            if (summTable.hasTableId()) {
                status.addChild(new OutputNode("tableId", summTable.getTableId()));
            }
            if (summTable.hasTableName()) {
                status.addChild(new OutputNode("tableName", summTable.getTableName()));
            }
            if (summTable.hasTableDesc()) {
                status.addChild(new OutputNode("tableDesc", summTable.getTableDesc()));
            }
            if (summTable.hasEnabled()) {
                status.addChild(new OutputNode("enabled", summTable.getEnabled()));
            }
            if (summTable.hasSqlQueryForUpdate()) {
                status.addChild(new OutputNode("queryForUpdate", summTable.getSqlQueryForUpdate()));
            }
            // Verbose fields are added only when -verbose is present and true, so "-verbose false"
            // prints the same as leaving the option out.
            if (isParamPresent(VERBOSE_PARAM) && getParamBooleanValue(VERBOSE_PARAM, 0)) {
                processSummTableVerboseOutput(summTable.getTableId(), status, resp);
            }
            out.addNode(status);
        }
    }

    /**
     * Appends the detailed fields of every status whose table id equals id. Time fields go through
     * epochMillisToStr, so a stored 0 prints as an empty string, and fields the status does not
     * have are left out.
     */
    void processSummTableVerboseOutput(int id, OutputNode status, InsightDashboardQueryResponse resp) {
        for (InsightSummaryTableStatus summTableStatus : resp.getSummaryTableStatusesList()) {
            if (summTableStatus.getTableId() == id) {
                if (summTableStatus.hasStatusCode()) {
                    status.addChild(new OutputNode("statusCode", summTableStatus.getStatusCode()));
                }
                if (summTableStatus.hasSrcMinTs()) {
                    status.addChild(new OutputNode("sourceDataStartTime",
                        InsightCommands.epochMillisToStr(summTableStatus.getSrcMinTs())));
                }
                if (summTableStatus.hasSrcMaxTs()) {
                    status.addChild(new OutputNode("sourceDataEndTime",
                         InsightCommands.epochMillisToStr(summTableStatus.getSrcMaxTs())));
                }
                if (summTableStatus.hasStatusMessage()) {
                    status.addChild(new OutputNode("statusMessage", summTableStatus.getStatusMessage()));
                }
                if (summTableStatus.hasQueryStartTime()) {
                    status.addChild(new OutputNode("queryRunStartTime",
                        InsightCommands.epochMillisToStr(summTableStatus.getQueryStartTime())));
                }
                if (summTableStatus.hasQueryCompleteTime()) {
                    status.addChild(new OutputNode("queryRunEndTime",
                        InsightCommands.epochMillisToStr(summTableStatus.getQueryCompleteTime())));
                }
                if (summTableStatus.hasStatusTime()) {
                    status.addChild(new OutputNode("statusTime",
                        InsightCommands.epochMillisToStr(summTableStatus.getStatusTime())));
                }
                if (summTableStatus.hasNRecordsAdded()) {
                    status.addChild(new OutputNode("noOfRecordsAdded", summTableStatus.getNRecordsAdded()));
                }
                if (summTableStatus.hasRunning()) {
                    status.addChild(new OutputNode("isRunning", summTableStatus.getRunning()));
                }
                if (summTableStatus.hasQueryJobId()) {
                    status.addChild(new OutputNode("queryJobId", summTableStatus.getQueryJobId()));
                }
            }
        }
    }

    /**
     * Replaces the caller's output content with a new hierarchy and fills it from a QUERY_LIST
     * request; -id, when given, restricts the request to that query id.
     */
    CommandOutput processGetDashboardStatus(CommandOutput output) throws CLIProcessingException {
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);
        int queryId = 0;
        InsightDashboardQueryRequest.Builder req = InsightDashboardQueryRequest.newBuilder();
        
        // fetching dashboard query id
        if (isParamPresent(ID_PARAM)) {
            queryId =  getParamIntValue(ID_PARAM, 0);
            req.setId(queryId);
        }
        // Setting operation type as QUERY_LIST
        req.setOpType(InsightDashboardOpType.QUERY_LIST);
        byte[] data = null;
        try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.InsightDashboardQueryProc.getNumber(), req.build(),
                    InsightDashboardQueryResponse.class);
            if (data == null) {
                out.addError(new OutputError(10009, "Couldn't connect to the CLDB service"));
                return output;
            }
            InsightDashboardQueryResponse resp = InsightDashboardQueryResponse.parseFrom(data);
            if (resp.getStatus() == 0) {
                // A successful reply with no queries is still reported as error 22, so an empty
                // listing is never printed as success.
                if (resp.getQueriesCount() <= 0) {
                    out.addError(new OutputError(22, "No queries available for reporting status."));
                    output.setOutput(out);
                    return output;
                }
                processDashboardQueryOutput(resp, out);
                
            } else {
                // This branch reports the response status code with a fixed text and does not
                // include the server's own message.
                String errorMsg = "Unable to fetch dashboard query info";
                out.addError(new OutputError(resp.getStatus(), errorMsg));
            }
        } catch (CLIProcessingException e) {
            LOG.error("Exception during processing dashboard query. " + e);
            throw new CLIProcessingException("CLIProcessingException " + e);
        } catch (Exception e) {
            out.addError(new OutputError(10003, e.getMessage()));
            LOG.error("Exception processing dashboard query. " + e.getMessage());
        }
        return output;
    }

    /**
     * Sends a SUMMARY_TABLE_STATUS request with the user's credentials and an optional table id,
     * then renders the tables through processSummaryTableOutput.
     */
    CommandOutput processSummaryTable(CommandOutput output) throws CLIProcessingException {
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);
        InsightDashboardQueryRequest.Builder req = InsightDashboardQueryRequest.newBuilder();

        
        // fetching dashboard query id
        if (isParamPresent(ID_PARAM)) {
            int idParam =  getParamIntValue(ID_PARAM, 0);
            req.setId(idParam);
        }
        req.setCreds(getUserCredentials());
        // Setting operation type as SUMMARY_TABLE_STATUS
        req.setOpType(InsightDashboardOpType.SUMMARY_TABLE_STATUS);
        byte[] data = null;
        try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.InsightDashboardQueryProc.getNumber(), req.build(),
                    InsightDashboardQueryResponse.class);
            if (data == null) {
                out.addError(new OutputError(10009, "Couldn't connect to the CLDB service"));
                return output;
            }
            InsightDashboardQueryResponse resp = InsightDashboardQueryResponse.parseFrom(data);
            if (resp.getStatus() == 0) {
                // A successful reply without tables is turned into error 22 instead of an empty
                // listing.
                if (resp.getTablesCount() <= 0) {
                    out.addError(new OutputError(22, "No summary tables available to report."));
                    output.setOutput(out);
                    return output;
                }
                processSummaryTableOutput(resp, out);
                
            } else {
                // getErrMsg is read without checking hasErrMsg, so an unset message gives the
                // field's default value.
                out.addError(new OutputError(resp.getStatus(), resp.getErrMsg()));
            }
        } catch (CLIProcessingException e) {
            LOG.error("Exception during processing dashboard query. " + e);
            throw new CLIProcessingException("CLIProcessingException " + e);
        } catch (Exception e) {
            out.addError(new OutputError(10003, e.getMessage()));
            LOG.error("Exception processing dashboard query. " + e.getMessage());
        }
        return output;
    }

    /**
     * Handles "info". After the parameter-mix check, -dashboard and -summary-table each hand off
     * to their own request. Otherwise an InsightStatusRequest is built from nodes, types and a
     * purge flag, and its reply is rendered by processStatusOutput.
     */
    CommandOutput processGetStatus()  throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);
        if (!isValidParamCombination(out)) {
            return output;
        }
        // -dashboard is checked before -summary-table; isValidParamCombination has already
        // rejected the two together, so at most one of these branches can apply.
        if (isParamPresent(DASHBOARD_PARAM)) {
            processGetDashboardStatus(output);
            return output;
        }
        if (isParamPresent(SUMMARY_TABLE_PARAM)) {
           processSummaryTable(output);
           return output;
        }
        // With none of -nodes, -type or -purge given, purge status is requested and every insight
        // type is included. With -purge and no -type, every type is appended whatever its value, so
        // the purge view covers all types.
        InsightStatusRequest.Builder req = InsightStatusRequest.newBuilder();
        List<String> inputNodeList = prepareParamValueList(NODES_PARAM);
        List<String> inputTypeList = prepareParamValueList(TYPE_PARAM);

        boolean needPurge = false;
        boolean purgeOptionEn = false;
        boolean typeOptionEn = false;
        boolean nodeOptionEn = false;
        // With "-purge false" needPurge stays false, but purgeOptionEn is still set, so the output
        // switches to the purge view.
        if (isParamPresent(PURGE_PARAM)) {
            needPurge = getParamBooleanValue(PURGE_PARAM, 0);
            if (!isParamPresent(TYPE_PARAM)) {
                for (InsightType type : InsightType.values()) {
                    inputTypeList.add(type.name());
                }
            }
            purgeOptionEn = true;
        }
        try {
            // Node validation
            if(isParamPresent(NODES_PARAM)) {
                inputNodeList = verifyNodes(inputNodeList, out);
                nodeOptionEn = true;
            } else if(isParamPresent(TYPE_PARAM)) {
                inputTypeList = verifyTypes(inputTypeList, out);
                typeOptionEn = true;
            } else if (!isParamPresent(PURGE_PARAM)) {
                needPurge = true;
                for (InsightType type : InsightType.values()) {
                    inputTypeList.add(type.name());
                }
            }
           
        } catch (Exception e) {
            return output;
        }
        req.setCreds(getUserCredentials());
        // Populating status request fields
        req.addAllNodes(inputNodeList);
        // Every name reaching prepareTypes here comes from InsightType.name() or was normalised by
        // verifyTypes, so none of them is dropped as unknown.
        req.addAllTypes(prepareTypes(inputTypeList));
        req.setNeedPurge(needPurge);
        byte[] data = null;
        try {
            // sending status request to cldb and waiting for response
            data = CLDBRpcCommonUtils.getInstance().sendRequest(MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.InsightStatusProc.getNumber(), req.build(),
                    InsightStatusResponse.class);
            if (data == null) {
                out.addError(new OutputError(10009, "Couldn't connect to the CLDB service"));
                return output;
            }
            InsightStatusResponse resp = InsightStatusResponse.parseFrom(data);
            if (resp.getStatus() == 0) {
                // The three flags decide which sections of the status tree processStatusOutput
                // shows.
                processStatusOutput(nodeOptionEn, typeOptionEn, purgeOptionEn, resp, out);
            } else {
                String errorMsg = "Unable to get insight status " + (resp.hasErrMsg() ? resp.getErrMsg() : "");
                out.addError(new OutputError(resp.getStatus(), errorMsg));
            }
        } catch (CLIProcessingException e) {
            LOG.error("Exception during get insight status " + e);
            throw new CLIProcessingException("CLIProcessingException " + e);
        } catch (Exception e) {
            out.addError(new OutputError(10003, e.getMessage()));
            LOG.error("Exception during get insight status " + e.getMessage());
        }
        return output;
    }

    /**
     * A set-config request is global exactly when -nodes is absent; -type alone still counts as
     * global.
     */
    boolean isGlobalConfig() {
        return !isParamPresent(NODES_PARAM);
    }

    /**
     * Checks the parameter-mix rules in a fixed order and stops at the first broken rule, adding a
     * single error 22. It is shared by the cluster (enable path), info and dashboard subcommands,
     * so it tests every option name whichever subcommand is running.
     */
    boolean isValidParamCombination(OutputHierarchy out) {

        boolean isNodesParamPresent = isParamPresent(NODES_PARAM);
        boolean isTypeParamPresent = isParamPresent(TYPE_PARAM);

        boolean isDashboardParamPresent = isParamPresent(DASHBOARD_PARAM);
        boolean isPurgeParamPresent = isParamPresent(PURGE_PARAM);

        boolean isEnableParamPresent = isParamPresent(ENABLE_PARAM);
        boolean isConfigureParamPresent = isParamPresent(CONFIGURE_PARAM);
        boolean isZeppelinParamPresent = isParamPresent(ZEPPELIN_PARAM);
        boolean isJessionIdParamPresent =  isParamPresent(JSESSIONID_PARAM);
        boolean isIdParamPresent = isParamPresent(ID_PARAM);
        boolean isRunParamPresent = isParamPresent(RUN_PARAM);

        boolean isSummaryTableParamPresent = isParamPresent(SUMMARY_TABLE_PARAM);
        boolean isVerboseParamPresent = isParamPresent(VERBOSE_PARAM);

        if (isNodesParamPresent && isTypeParamPresent) {
            out.addError(new OutputError(22, "Both -nodes and -types cannot be provided simultaneously. Check usage"));
            return false;
        }

        if (isDashboardParamPresent && (isNodesParamPresent || isTypeParamPresent || isPurgeParamPresent)) {
            out.addError(new OutputError(22, "Dashboard Parameter cannot be used with nodes param, type param or purge param."));
            return false;
        }

        // Rules for the Zeppelin options: -enable and -id belong to the ENABLE request and may not
        // be mixed with -configure, -zeppelin or -jsessionid.
        if (isEnableParamPresent && (isConfigureParamPresent || isZeppelinParamPresent || isJessionIdParamPresent)) {
            out.addError(new OutputError(22, "Configure Parameter, JsessionId Parameter or Zeppelin Parameter cannot be used with Enable Parameter."));
            return false;
        }       

        if (isIdParamPresent && (isConfigureParamPresent || isZeppelinParamPresent || isJessionIdParamPresent)) {
            out.addError(new OutputError(22, "Configure Parameter, JsessionId Parameter or Zeppelin Parameter cannot be used with ID Parameter."));
            return false;
        }

        // -run may not be combined with -enable or -id.
        if (isRunParamPresent && (isEnableParamPresent || isIdParamPresent)) {
            out.addError(new OutputError(22, "run Parameter cannot be used with enable, id param."));
            return false;
        }

        if (isSummaryTableParamPresent && isDashboardParamPresent) {
            out.addError(new OutputError(22, "Invalid parameters: summary-table and dashboard cannot be used together."));
            return false;
        }

        // On info, -id has to come with -summary-table or -dashboard, and -verbose only with
        // -summary-table.
        if (!isSummaryTableParamPresent && !isDashboardParamPresent && isIdParamPresent) {
            out.addError(new OutputError(22, "id is only valid with -summary-table or -dashboard parameter."));
            return false;
        }

        if (!isSummaryTableParamPresent && isVerboseParamPresent) {
            out.addError(new OutputError(22, "verbose is only valid with -summary-table parameter."));
            return false;
        }

        // -summary-table excludes the node, type and purge options, as -dashboard does above.
        if (isSummaryTableParamPresent && (isNodesParamPresent || isTypeParamPresent || isPurgeParamPresent)) {
            out.addError(new OutputError(22, "-summary-table cannot be used with -nodes, -purge or -type."));
            return false;
        }

        return true;
    }

    /**
     * Turns the user's node names into cluster host entries and checks each one runs the insight
     * service. Every failure adds an OutputError and then throws, so callers only need to return
     * the output. The hosts returned are the resolved forms from getHostList, not the text as
     * typed.
     */
    List<String> verifyNodes(List<String> inputNodeList , OutputHierarchy out) throws CLIProcessingException {
        if (inputNodeList == null || (inputNodeList != null && inputNodeList.isEmpty())) {
            out.addError(new OutputError(22, "Nodes not found"));
            throw new CLIProcessingException("Nodes not found.");
        }
        // The ZooKeeper connect string is needed both to list cluster nodes and to read the
        // insight service registrations below.
        String zkConnectString = MapRCliUtil.getZkConnect();
        if (zkConnectString == null) {
            out.addError(new OutputError(10006, "Unable to obtain the ZooKeeper connection string"));
            throw new CLIProcessingException("Unable to fetch Cluster details.");
        }
        List<String> inputHostList = new ArrayList<String>();
        try {
            // Any failure while resolving names, including the CLIProcessingException that
            // getHostList throws, is reported as error 10003 with a fixed message.
            inputHostList = getHostList(inputNodeList, zkConnectString, out);
        } catch (Exception e) {
            out.addError(new OutputError(10003, "Error Fetching HostNames for nodes"));
            throw new CLIProcessingException("Error Fetching HostNames for nodes");
        } 
        if (inputHostList.isEmpty()) {
            StringBuilder outputErrorParams = new StringBuilder(inputNodeList.toString());
            // The list text is cut to MAX_CHARS_COUNT characters, then "..." is added. For
            // example, an 80-character list prints its first 60 characters plus "...", 63 in all.
            if ( outputErrorParams.length() > MAX_CHARS_COUNT) {
                outputErrorParams.delete(MAX_CHARS_COUNT, outputErrorParams.length());
                outputErrorParams.append("...");
            }
            out.addError(new OutputError(10008, "Input for nodes: " + outputErrorParams.toString() + " does not match the IP address or hostname of any cluster nodes"));
            LOG.error("Input for nodes: " + outputErrorParams.toString() + " does not match the IP address"
                + " or hostname of any cluster nodes." );
            throw new CLIProcessingException("Input IP address or hostname does not match any cluster nodes");
        }
        
        // The map holds the insight service registrations; a null map means the service is not
        // registered at all, reported with code 2.
        Map<String, ServiceData> insightServiceData = NodesCommonUtils.getServiceNodeData(zkConnectString, "insight", "");
        
        if (insightServiceData == null) {
            out.addError(new OutputError(2, "Insight Service not found on cluster"));
            throw new CLIProcessingException("Insight Service not found on cluster");
        }

        // removing the master entry
        insightServiceData.remove("master");

        List<String> hostList = new ArrayList<String>();
       
        // Registrations without a host field are skipped, so they can never match an input.
        for (ServiceData nodeServiceData : insightServiceData.values()) {
            String host = null;

            if (nodeServiceData.hasHost()) {
                host = nodeServiceData.getHost();
            }

            if (host != null) {
                hostList.add(host);
            }
        }
        
        // Validate Host
        for (String input : inputHostList) {
            // Validating input host found or not host list.
            if (!hostList.contains(input)) {
                out.addError(new OutputError(22, "Input host not found." + input));
                throw new CLIProcessingException("Insight Service not found on Host: " + input);
            }
        }
        return inputHostList;
    }

    /**
     * Maps type names to InsightType names ignoring case and keeps input order and duplicates. For
     * example "MfS" becomes the enum's own spelling of that type. An empty input yields every
     * type.
     */
    List<String> verifyTypes(List<String> inputTypesList , OutputHierarchy out) throws CLIProcessingException {
        List<String> typeList = new ArrayList<String>();

        // The count limit counts duplicates too: with N enum values, any N+1 entries are rejected
        // even when they repeat one valid type, and the message reports the bound as N+1.
        if (inputTypesList.size() > InsightType.values().length) {
            out.addError(new OutputError(22, "Types count should be less than :" + (InsightType.values().length + 1)));
            throw new CLIProcessingException("Types count should be less than :" + (InsightType.values().length + 1));
        }
        for (String inputType : inputTypesList) {
            InsightType matchedType = null;
            for (InsightType type : InsightType.values()) {
                if (inputType.equalsIgnoreCase(type.name())) {
                    matchedType = type;
                    break;
                }
            }
            if ( matchedType == null) {
                out.addError(new OutputError(22, "Type not found: " + inputType));
                throw new CLIProcessingException("Type not found.");
            }
            typeList.add(matchedType.name());
        }
        // An empty input stands for "all types", which is how the set-config node path and global
        // configs without -type end up covering every type.
        if (inputTypesList.isEmpty()) {
            for (InsightType type: InsightType.values()) {
                typeList.add(type.name());
            }
        }
        return typeList;
    }

    /**
     * Collects all values of a parameter and splits each on commas, so values "a,b" and "c" give
     * [a, b, c]. String.split drops trailing empty pieces but keeps leading and inner ones: "a,"
     * gives [a], while ",a" gives ["", a]. A missing parameter gives an empty list.
     */
    List<String> prepareParamValueList(String PARAM) {
        List<String> valueList = new ArrayList<String>();
        List<String> inputList = new ArrayList<String>();
        if (isParamPresent(PARAM)) {
            inputList =  this.input.getParameterByName(PARAM).getParamValues();
        }
        for (String input : inputList) {
            if (input.contains(",")) {
                valueList.addAll(Arrays.asList(input.split(",")));
            } else {
                valueList.add(input);
            }
        }
        return valueList;
    }

    /**
     * Adds one type entry per name that matches an InsightType ignoring case, all with the same
     * enabled flag; names with no match are skipped without an error.
     */
    void populateTypeConfig(List<String> inputTypeList, InsightConfig.Builder config, boolean enabled) {
        for (String type : inputTypeList) {
            InsightTypeConfig.Builder typeBuilder = InsightTypeConfig.newBuilder();
            for (InsightType insightType : InsightType.values()) {
                if (type.equalsIgnoreCase(insightType.name())) {
                    typeBuilder.setInsightType(insightType);
                    typeBuilder.setEnabled(enabled);
                    // Passing the builder makes the protobuf add call build it; break stops once
                    // one enum value has matched.
                    config.addTypeConfig(typeBuilder);
                    break;
                }
            }
        }
    }

    /**
     * Converts names with valueOf, which matches only the exact enum spelling; a name that fails
     * is logged and left out instead of failing the request.
     */
    List<InsightType> prepareTypes(List<String> inputTypeList) {
        List<InsightType> typeList = new ArrayList<InsightType>();
        for (String typeStr : inputTypeList) {
            try {
                InsightType type = InsightType.valueOf(typeStr);
                typeList.add(type);
            } catch (IllegalArgumentException e) {
                LOG.error("Invalid Type Found : " + typeStr, e);    
            }

        }
        return typeList;
    }

    /**
     * Gives each host its own InsightConfig with the host as node name and the same type list and
     * enabled flag for all of them.
     */
    void populateConfig(InsightConfigUpdateRequest.Builder req, List<String> inputNodeList, List<String> inputTypeList, boolean enabled,OutputHierarchy out) {
        for (String host : inputNodeList) {
            InsightConfig.Builder config = InsightConfig.newBuilder();
            config.setNodeName(host);
            populateTypeConfig(inputTypeList, config, enabled);
            req.addInsightNodeConfig(config.build());
        }
    }

    /**
     * Sends the retention day count in an InsightPurgeRequest and reports the server's status.
     */
    CommandOutput processPurge()  throws CLIProcessingException {

        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);
        InsightPurgeRequest.Builder req = InsightPurgeRequest.newBuilder();
        // check retention param present
        if (!isParamPresent(RETENTION_DAYS_PARAM)) {
            out.addError(new OutputError(22, "retention days parameter is missing"));
            LOG.error("RETENTION_DAYS_PARAM Absent");
            return output;
        }

        // The count is read and sent as given, with no range check in this method.
        int retention = getParamIntValue(RETENTION_DAYS_PARAM, 0);
        req.setRetentionDays(retention);
        byte[] data = null;

        try {
            // Send  set retention days request to cldb and waiting for response
            data = CLDBRpcCommonUtils.getInstance().sendRequest(MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProg.InsightPurgeProc.getNumber(), req.build(),
                            InsightPurgeResponse.class);
            if (data == null) {
                out.addError(new OutputError(10009, "Couldn't connect to the CLDB service"));
                return output;
            }

            InsightPurgeResponse resp = InsightPurgeResponse.parseFrom(data);
            if (resp.getStatus() == 0) {
                out.addMessage("Set insight purge configuration Successfully. ");
            } else {
                String errorMsg = "Unable to set purge config " + (resp.hasErrMsg() ? resp.getErrMsg() : "");
                out.addError(new OutputError(resp.getStatus(), errorMsg));
            }
        } catch (CLIProcessingException e) {
            LOG.error("Exception during set purge config " + e);
            throw new CLIProcessingException("CLIProcessingException " + e);
        } catch (Exception e) {
            out.addError(new OutputError(10003, e.getMessage()));
            LOG.error("Exception during set purge config " + e.getMessage());
        }
        return output;
    }

    /**
     * Formats epoch milliseconds in the JVM default time zone with a literal "GMT" followed by the
     * numeric offset. In a UTC default zone, 1000 becomes "1970-01-01 00:00:01.000 GMT+0000". A
     * value of 0 means unset and returns "" before any formatting.
     */
    public static String epochMillisToStr(long epochTimeMillis) {
        if (epochTimeMillis == 0) {
            return "";
        }
        // A new SimpleDateFormat is made on each call, so callers share no formatter state.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'GMT'Z");
        dateFormat.setTimeZone(TimeZone.getDefault());
        return dateFormat.format(new Date(epochTimeMillis));
    }


    /**
     * Builds one "status" node holding the master hosts, Zeppelin port, mode, per-type cluster
     * flags, and either or both of a "nodes" and a "purge" section. Purge timing is read only from
     * the type statuses of the node whose name equals the insight master.
     */
    void processStatusOutput(boolean nodeOptionEn, boolean typeOptionEn, boolean purgeOptionEn, InsightStatusResponse resp, OutputHierarchy out) {
        List<InsightStatus> nodeStatusList =  resp.getNodeStatusList();
        InsightStatus purgeStatus = resp.getPurgeStatus();
        OutputNode status = new OutputNode("status");
        OutputNode nodes = new OutputNode("nodes");
        OutputNode purge = new OutputNode("purge");
        OutputNode cluster = new OutputNode("cluster");
        String insightMode = resp.getInsightMode();
        String insightMaster = resp.getInsightMaster();
        String hmsMaster = resp.getHmsMaster();
        String zeppelinMaster = resp.getZeppelinMaster();
        int zeppelinPort = resp.getZeppelinPort();

        status.addChild(new OutputNode("insightMode" , insightMode));
        status.addChild(new OutputNode("insightMaster", insightMaster));
        status.addChild(new OutputNode("hmsMaster", hmsMaster));
        status.addChild(new OutputNode("zeppelinMaster", zeppelinMaster));
        status.addChild(new OutputNode("zeppelinPort", zeppelinPort));
        status.addNode(cluster);

        // Sections shown for each option: none gives nodes and purge, -nodes or -type gives nodes
        // only, and -purge gives purge only, whatever else is set.
        boolean allOptionEn = !nodeOptionEn && !typeOptionEn && !purgeOptionEn;
        // nodes are shown unless the purge option was given
        if (!purgeOptionEn) {
            status.addNode(nodes);
        }
        // if user did not pass any options or purge option show purge operation node
        if (allOptionEn || purgeOptionEn) {
            status.addNode(purge);
        }
        // Each cluster-wide type flag is listed under the lowercase enum name, for example an enum
        // value S3 shows up as "s3".
        InsightConfig clusterConfig = resp.getClusterConfig();
        for (InsightTypeConfig typeConfig : clusterConfig.getTypeConfigList()) {
            cluster.addChild(new OutputNode(typeConfig.getInsightType().name().toLowerCase(), typeConfig.getEnabled()));
        }
        
        // The purge entries are grouped under a node named after the insight master host.
        OutputNode purgeNode = new OutputNode(insightMaster);

        for (InsightStatus nodeStatus : nodeStatusList) {
            OutputNode node = new OutputNode(nodeStatus.getNodeName());
            node.addChild(new OutputNode("enabled", nodeStatus.getConfigEnabled()));

            for (InsightTypeStatus typeStatus : nodeStatus.getTypeStatusList()) {
                OutputNode insightType = new OutputNode(typeStatus.getInsightType().name().toLowerCase());
                // A purge node is made for every type status, but it is attached only for the
                // master's node; for other nodes it is discarded.
                OutputNode purgeInsightType = new OutputNode(typeStatus.getInsightType().name().toLowerCase());
                node.addChild(insightType);
                insightType.addChild(new OutputNode("running", typeStatus.getRunning()));
                if (typeStatus.hasStatus()) {
                    insightType.addChild(new OutputNode("status", typeStatus.getStatus()));
                }
                if (typeStatus.hasErrMsg()) {
                    insightType.addChild(new OutputNode("errorMsg", typeStatus.getErrMsg()));
                }
                if (typeStatus.hasLastCommitTime()) {
                    long epochTimeMillis = typeStatus.getLastCommitTime();
                    String formattedDateTime = epochMillisToStr(epochTimeMillis);
                    insightType.addChild(new OutputNode("lastCommitTime", formattedDateTime));
                } else {
                    // A status without a commit time still gets the key with an empty value, so
                    // every type node has the same fields.
                    insightType.addChild(new OutputNode("lastCommitTime", ""));
                }

                // The master is found by comparing the node name as an exact string with the
                // insight master host from the response.
                if (nodeStatus.getNodeName().equals(resp.getInsightMaster())) {
                    // A stored 0 prints as an empty string, which matches what epochMillisToStr
                    // itself returns for 0.
                    if (typeStatus.getLastExpiryAttemptTime() != 0) {
                        purgeInsightType.addChild(new OutputNode("attemptTime",
                                InsightCommands.epochMillisToStr(typeStatus.getLastExpiryAttemptTime())));
                    } else {
                        purgeInsightType.addChild(new OutputNode("attemptTime", ""));
                    }
                    if (typeStatus.getLastExpirySuccessTime() != 0) {
                        purgeInsightType.addChild(new OutputNode("finishTime",
                                InsightCommands.epochMillisToStr(typeStatus.getLastExpirySuccessTime())));
                    } else {
                        purgeInsightType.addChild(new OutputNode("finishTime", ""));
                    }
                    if (typeStatus.getLastExpirySnapEpochTime() != 0) {
                        purgeInsightType.addChild(new OutputNode("snapsEpoch",
                                InsightCommands.epochMillisToStr(typeStatus.getLastExpirySnapEpochTime())));
                    } else {
                        purgeInsightType.addChild(new OutputNode("snapsEpoch", ""));
                    }
                    purgeNode.addChild(purgeInsightType);
                }
            }
            nodes.addChild(node);
        }
        // The purge subtree is always filled but only printed when it was attached to status
        // above.
        purge.addChild(purgeNode);
        // Retention days appear only when the purge status carries a purge config with a day
        // count.
        if (purgeStatus.hasPurgeConfig()) {
            if (purgeStatus.getPurgeConfig().hasRetentionDays()) {
                purge.addChild(new OutputNode("retentionDays",purgeStatus.getPurgeConfig().getRetentionDays()));
            }
        }
        out.addNode(status);
    }

    /**
     * Asks the server for the query list with the user's credentials, only to learn the master
     * hosts and the Zeppelin port. A missing reply or any exception gives null, and only
     * exceptions are logged; the response status is not checked here.
     */
    private InsightDashboardQueryResponse fetchMasterHostInfo () {
        
        byte[] data = null;
        InsightDashboardQueryRequest.Builder req = InsightDashboardQueryRequest.newBuilder();
        InsightDashboardQueryResponse resp = null;

        req.setCreds(getUserCredentials());
        req.setOpType(InsightDashboardOpType.QUERY_LIST);

        try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(MapRProgramId.CldbProgramId.getNumber(),
                CLDBProg.InsightDashboardQueryProc
                .getNumber(), req.build(),
                InsightDashboardQueryResponse.class);
            if (data == null) {
                return null;
            }
            resp = InsightDashboardQueryResponse.parseFrom(data);
        } catch (Exception e) {
            LOG.error("Exception during get insight info status" + e.getMessage());
        }
        return resp;
    }

    /**
     * Adds one output node per configured Zeppelin paragraph, reporting its notebook and paragraph
     * ids, the linked dashboard query, config version, title, embed link and description.
     */
    void processConfigQueriesOutput(List<ZeppPara> configQueries, OutputHierarchy out) {
        for (int i = 0;i < configQueries.size();i++){
            OutputNode configQueriesStatus = new OutputNode();
            configQueriesStatus.addChild(new OutputNode("notebookId", configQueries.get(i).notebookId));
            configQueriesStatus.addChild(new OutputNode("paragraphId", configQueries.get(i).paraId));
            configQueriesStatus.addChild(new OutputNode("dashboardQueryId", configQueries.get(i).dashQueryId));
            configQueriesStatus.addChild(new OutputNode("configVersion", configQueries.get(i).configVer));
            configQueriesStatus.addChild(new OutputNode("title", configQueries.get(i).title));
            configQueriesStatus.addChild(new OutputNode("linkToParagraph", configQueries.get(i).embedUrl));
            configQueriesStatus.addChild(new OutputNode("queryDesc", configQueries.get(i).queryDesc));
            out.addNode(configQueriesStatus);
        }
    }

    /**
     * Runs one notebook paragraph through zeppManager and reports its state as a number and as
     * text. A null result becomes error 22 and adds no status node.
     */
    void processZeppRunPara(OutputHierarchy out, String nbPath, int queryId) {
        ParagraphResult result = zeppManager.runPara(nbPath, queryId);
        if (result == null) {
            String errMsg = "Null response received while running zeppelin paragraph";
            out.addError(new OutputError(22, errMsg));
            return;
        }
        OutputNode output = new OutputNode();
        // -logparastatus only writes the full result to the log; the command output is the same
        // either way.
        if (isParamPresent(PARASTATUS_PARAM)) {
            LOG.info("Paragraph result: "+ result);
        }
        // Status names map to 0 through 6 in the order FINISHED, PENDING, RUNNING, ERROR, ABORT,
        // READY, UNKNOWN, so "RUNNING" gives 2. Any other name leaves -1 while statusStr still
        // shows it.
        int statusCode = -1;
        String statusStr = result.getStatus().toString();

        switch(statusStr) {
            case "FINISHED" :
                statusCode = 0;
                break;
            case "PENDING" :
                statusCode = 1;
                break;
            case "RUNNING" :
                statusCode = 2;
                break;
            case "ERROR" :
                statusCode = 3;
                break;
            case "ABORT" :
                statusCode = 4;
                break;
            case "READY" :
                statusCode = 5;
                break;
            case "UNKNOWN" :
                statusCode = 6;
                break;
        }
        output.addChild(new OutputNode("statusCode", statusCode));
        output.addChild(new OutputNode("statusStr", statusStr));
        out.addNode(output);
    }

    /**
     * Always writes to DEFAULT_ZEPP_NBPATH, since -notebook is read only by -run. The dashboard
     * response supplies the queries to configure, and a null result from the manager becomes error
     * 10003.
     */
    void configureZeppNb (OutputHierarchy out, InsightDashboardQueryResponse resp) {
        List<ZeppPara> configQueries = zeppManager.configQueries(DEFAULT_ZEPP_NBPATH, resp);
        if (configQueries == null) {
            out.addError(new OutputError(10003, "Failed to configure the notebook."));
            return;
        }
        processConfigQueriesOutput(configQueries, out);
    }

    /**
     * -queryid is required for -run; without -notebook the default notebook path is used.
     */
    void executeZeppPara(OutputHierarchy out) throws CLIProcessingException {
        int queryId = -1;
        String nbPath = "";
        if (isParamPresent(QUERYID_PARAM) ) {
            queryId = getParamIntValue(QUERYID_PARAM, 0);
            if (isParamPresent(NOTEBOOK_PARAM)) {
                nbPath = getParamTextValue(NOTEBOOK_PARAM, 0);
            } else {
                nbPath = DEFAULT_ZEPP_NBPATH;
            }
            processZeppRunPara(out, nbPath, queryId);
        } else {
            String errMsg = "Missing query id param";
            out.addError(new OutputError(22, errMsg));
        }
    }

    /**
     * Handles "dashboard" in two modes. -configure or -run prepares a Zeppelin session, then
     * configures the notebook or runs one paragraph. Otherwise -enable sends an ENABLE request for
     * one query or, without -id, with -1 as the id.
     */
    CommandOutput processDashboardQuery() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);

        if (!isValidParamCombination(out)) {
            return output;
        }

        // Order of steps for a Zeppelin action: read master hosts, require non-empty HMS and Spark
        // masters, choose the Zeppelin host, create the manager, check -jsessionid, open the
        // session, then configure the interpreter. Each failing step adds one error and returns.
        if (isParamPresent(CONFIGURE_PARAM) || isParamPresent(RUN_PARAM)) {
            String jSessionId = "";
            // The starting port is always replaced with the port from the response before the
            // manager is built.
            int zeppelinPort = 9995;

            InsightDashboardQueryResponse resp = fetchMasterHostInfo();
            if (resp == null) {
                out.addError(new OutputError(10009, "Couldn't connect to the CLDB service"));
                return output;
            }
            String hmsMaster = resp.getHmsMaster();
            if (hmsMaster.isEmpty() || hmsMaster == null ) {
                out.addError(new OutputError(10003, "No active HiveMetaStore found. Cannot configure spark interpreter without HMS."));
                return output;
            }
            String sparkMaster = resp.getSparkMaster();
            if (sparkMaster.isEmpty() || sparkMaster == null ) {
                out.addError(new OutputError(10003, "No active spark master found. Cannot configure spark interpreter without spark."));
                return output;
            }
            String zeppMaster = resp.getZeppelinMaster();
            // -zeppelin overrides the Zeppelin host reported by the server; the port still comes
            // from the response.
            if (isParamPresent(ZEPPELIN_PARAM)) {
               zeppMaster = getParamTextValue(ZEPPELIN_PARAM, 0);
            }
            if (zeppMaster.isEmpty() || zeppMaster == null) {
                out.addError(new OutputError(-1, "No active zeppelin master found."));
                return output;
            }
            zeppelinPort = resp.getZeppelinPort();
            // The manager is stored in the field before the session checks, because the helper
            // methods called later read it from there.
            zeppManager = new ZeppManager(zeppMaster, hmsMaster, sparkMaster, zeppelinPort);
            if(!isParamPresent(JSESSIONID_PARAM)) {
                String errMsg = "jsessionid parameter is missing.";
                out.addError(new OutputError(22, errMsg));
                return output;
            }
            jSessionId = getParamTextValue(JSESSIONID_PARAM, 0); 
            // A result of 0 means the session is ready; -1 is reported as an invalid session id,
            // and any other value as failure to reach the server.
            int setUpSession = zeppManager.setupSession(jSessionId, null, null);
            if (setUpSession != 0) {
                String errMsg;
                if (setUpSession == -1) {
                    errMsg = "Invalid JSESSIONID.";
                } else {
                    errMsg = "Could not connect to the Zeppelin server.";
                }
                out.addError(new OutputError(10003, "Unable to set up session with Zeppelin. " + errMsg));
                return output;
            }
            // The interpreter must be configured successfully before either configuring the
            // notebook or running a paragraph.
            int configSparkInterpreter = zeppManager.configInterpreter();
            if (configSparkInterpreter != 0) {
                String errMsg = "Failed to configure spark interpreter.";
                out.addError(new OutputError(10003, errMsg));
                return output;
            }
            // Nothing forbids -configure and -run together; then only -configure is carried out.
            if (isParamPresent(CONFIGURE_PARAM)) {
                configureZeppNb(out, resp);
                return output;
            } else if (isParamPresent(RUN_PARAM)) {
                executeZeppPara(out);
                return output;
            }
        }
        InsightDashboardQueryRequest.Builder req = InsightDashboardQueryRequest.newBuilder();
        // When -id is absent, the ENABLE request carries -1 as its id.
        int queryId = -1;
        req.setOpType((InsightDashboardOpType.ENABLE));

        // checking "-enable" param
        if (!isParamPresent(ENABLE_PARAM)) {
            // Without -configure, -run or -enable there is nothing to do, so the error includes
            // this subcommand's usage text.
            out.addError(new OutputError(22, "Specify either of the param: -configure / -run / -enable \n" + dashboardCommand.getUsageOfOnlyThisCommand()));
            return output;
        }
        
        boolean enable = getParamBooleanValue(ENABLE_PARAM, 0);
        req.setEnabled(enable);
        if (isParamPresent(ID_PARAM)) {
            queryId =  getParamIntValue(ID_PARAM, 0);
        }
        req.setId(queryId);
        byte[] data = null;
        try {
            // sending enable/disable request to cldb and waiting for response
            data = CLDBRpcCommonUtils.getInstance().sendRequest(MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.InsightDashboardQueryProc.getNumber(), req.build(),
                    InsightDashboardQueryResponse.class);
            if (data == null) {
                out.addError(new OutputError(10009, "Couldn't connect to the CLDB service"));
                return output;
            }
            InsightDashboardQueryResponse resp = InsightDashboardQueryResponse.parseFrom(data);
            if (resp.getStatus() == 0) {
                // The success message reads the flag again, so it matches the enabled value that
                // was sent.
                if (getParamBooleanValue(ENABLE_PARAM, 0)) {
                    out.addMessage("Query enabled successfully.");
                } else {
                    out.addMessage("Query disabled successfully.");
                }
            } else {
                String errorMsg = "Unable to enable/disable the query. " + (resp.hasErrMsg() ? resp.getErrMsg() : "");
                out.addError(new OutputError(resp.getStatus(), errorMsg));
            }
        } catch (CLIProcessingException e) {
            LOG.error("Exception during processing dashboard query. " + e);
            throw new CLIProcessingException("CLIProcessingException " + e);
        } catch (Exception e) {
            out.addError(new OutputError(10003, e.getMessage()));
            LOG.error("Exception processing dashboard query. " + e.getMessage());
        }
        return output;
    }
    /**
     * Keeps only those forms of the input that appear in the cluster node list from findNodeIps.
     * Candidates are the inputs as typed plus their host-to-IP and IP-to-host conversions. If a
     * typed hostname is absent from that list but its converted IP is present, only the IP
     * survives. Duplicates are removed and the result order is not defined.
     */
    List<String> getHostList(List<String> nodeHostNames, String zkConnectString , OutputHierarchy out) throws CLIProcessingException {

        List<String> nodes = NodesCommonUtils.findNodeIps(zkConnectString, "");
        if (nodeHostNames != null && !nodeHostNames.isEmpty()) { 
            List<String> nodeNames = NodesCommonUtils.convertHostToIpIncludingLocal(nodeHostNames);
            nodeNames.addAll(NodesCommonUtils.convertIpToHost(nodeHostNames));
            nodeNames.addAll(nodeHostNames);
            Set<String> nodeNamesSet = new HashSet<String>(nodeNames);
            if (LOG.isDebugEnabled()) {
                LOG.debug("NodeNamesSet: " + nodeNamesSet);
            }
            // After this step the set holds the candidates that are not in the cluster list.
            nodeNamesSet.removeAll(nodes);
            // Removing those candidates leaves in nodeNames only the entries found in the cluster
            // list, possibly more than once.
            nodeNames.removeAll(nodeNamesSet);
            Set<String> nodeNamesUnique = new HashSet<String>(nodeNames);

            ArrayList<String> UniqueHostList = new ArrayList<String>(nodeNamesUnique);

            return UniqueHostList;
        } else {
            // An empty or null input is reported as error 10008 and then thrown, like the other
            // node-resolution failures.
            out.addError(new OutputError(10008, "No nodes matched input parameters"));
            throw new CLIProcessingException("No nodes matched input parameters");
        }
    }
}
