/*
 * Implements the share "template" CLI group, whose create, modify, remove, list and info
 * subcommands each read their parameters, build a CLDBProto request and send it with
 * CLDBRpcCommonUtils to the CLDB program, either on the cluster named by -cluster or on the local
 * one. executeRealCommand first calls init, which builds the static field table, and then picks
 * the subcommand by name. Every reply is parsed, and templates are drawn through
 * formatShareTemplate into an OutputHierarchy whose labels and column bits come from that table.
 * List runs in pages through the inherited paging hooks, which are overridden here:
 * buildNextRequest, sendRequest, hasMore and processResponse. Create and modify also attach a
 * volume update request that VolumeCommands builds from the same command line.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.BitSetBytesHelperUtils;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.AceHelper;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cli.common.ShareTemplateField;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.FilterInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.junit.Assert;

/**
 * One instance serves one command invocation: the processed input passed to the constructor feeds
 * every parameter getter, and the helper command objects are built from that same input so they
 * parse the same command line.
 */
public class ShareTemplateCommands extends ListCommand implements CLIInterface {
    private static final Logger LOG = Logger.getLogger(ShareTemplateCommands.class);
    private final CLICommand command;
    private VolumeCommands VolCommands = null;
    private NFS4MgmtCommands Nfs4Commands = null;

    /**
     * Both helpers get the same input and command, so volume options given on a template command
     * line are visible to VolCommands when getDummyVolumeUpdateRequest asks it for volume
     * properties.
     */
    public ShareTemplateCommands(ProcessedInput input, CLICommand command) {
        super(input, command);
        this.command = command;
        this.VolCommands = new VolumeCommands(input, command);
        this.Nfs4Commands = new NFS4MgmtCommands(input, command);
        // Starts empty for each instance and grows by one page of templates per processResponse
        // call during a list.
        this.listedTemplates = new ArrayList<>();
    }

    /**
     * Appended to MAPR_MANAGED_PATH_PREFIX in modifyTemplate; for a cluster named c1 the result is
     * "/mapr/c1/var/mapr/share/", which is sent as the share mount directory.
     */
    public static final String SHARE_MOUNT_DIR = "/var/mapr/share/";

    /**
     * Resolved once, when the class is initialised, from the local cluster, so the prefix below
     * names the local cluster even when -cluster sends a request elsewhere.
     */
    public static final String CLUSTER_NAME =
        CLDBRpcCommonUtils.getInstance().getCurrentClusterName();

    public static final String MAPR_MANAGED_PATH_PREFIX = "/mapr/" + CLUSTER_NAME;

    /**
     * Passed to VolCommands.buildVolumeUpdateRequest only so that a complete volume update request
     * can be built; getDummyVolumeUpdateRequest then clears the name and keeps the properties.
     */
    private static final String DUMMY_BUT_REAL_VOLUME_NAME = "mapr.cldb.internal";
    /** Share Template Param Strings **/
    public static final String SHARE_TEMPLATE_PARAM_NAME = "name";
    public static final String SHARE_TEMPLATE_PARAM_TYPE = "type";
    public static final String SHARE_TEMPLATE_PARAM_QUOTA = "quota";
    public static final String SHARE_TEMPLATE_PARAM_ADVISORY_QUOTA = "advisoryquota";
    public static final String SHARE_TEMPLATE_PARAM_ACCESS_TYPE = "access";
    public static final String SHARE_TEMPLATE_PARAM_SCHEDULING_POLICY = "schedule";
    public static final String SHARE_TEMPLATE_PARAM_WIRE_SECURITY_ENABLED = "wiresecurityenabled";
    public static final String SHARE_TEMPLATE_PARAM_VOLUME_ACES = "volaces";
    public static final String SHARE_TEMPLATE_PARAM_SECURITY_TYPE = "sectype";
    public static final String SHARE_TEMPLATE_PARAM_SQUASH = "squash";
    public static final String SHARE_TEMPLATE_CLIENT_SPECS = "clientspecs";
    public static final String SHARE_TEMPLATE_PARAM_PBS_SECURITY_POLICY = "securitypolicy";
    // Access Control Params
    public static final String SHARE_TEMPLATE_READACE_PARAM = "readAce";
    public static final String SHARE_TEMPLATE_WRITEACE_PARAM = "writeAce";

    /**
     * Filled by the static block with the highest ShareTemplateInfoFields number; getColumns sets
     * bits 0 through this value to mean every column.
     */
    private static int MAX_SHARETEMPLATEFIELDINFO = 0;

    /**
     * Page size handed to getNextLimiter, both for the first list request and for each later one.
     */
    private static final int NUM_TEMPLATES_PER_RPC = 512;

    /*** Common Filter Params */
    public static final String START_PARAM_NAME = "start";
    public static final String LIMIT_PARAM_NAME = "limit";
    public static final String FILTER_PARAM_NAME = "filter";

    /** Common Display Params */
    public static final String OUTPUT_PARAM_NAME = "output";
    public static final String MULTI_ARG_SEP = ",";
    public static final String COLUMNS_PARAM_NAME = "columns";

    public static final String[] TYPE_SET_VALUES = {"nfsv3", "nfsv4", "smb"};
    public static final Set<String> SUPPORTED_SHARE_TYPES =
        new HashSet<>(Arrays.asList(TYPE_SET_VALUES));

    /**
     * Checked with contains, so the match is case-sensitive: "KRB5" is rejected and only the
     * lowercase spellings pass.
     */
    public static final String[] SEC_TYPE_SET_VALUES = {"sys", "krb5", "krb5i", "krb5p"};
    public static final Set<String> SUPPORTED_SEC_TYPES =
        new HashSet<>(Arrays.asList(SEC_TYPE_SET_VALUES));

    /**
     * Used both for -access and for the access field of each client spec, again case-sensitive, so
     * "rw" fails validation.
     */
    public static final String[] ACCESS_TYPE_SET_VALUES = {"RW", "RO"};
    public static final Set<String> SUPPORTED_ACCESS_TYPES =
        new HashSet<>(Arrays.asList(ACCESS_TYPE_SET_VALUES));

    /**
     * Shared by -squash and by the third field of each client spec; values must match the
     * mixed-case spellings exactly.
     */
    public static final String[] SQUASH_TYPE_SET_VALUES = { "No_Root_Squash", "Root_Squash", "All_Squash"};
    public static final Set<String> SUPPORTED_SQUASH_TYPES =
        new HashSet<>(Arrays.asList(SQUASH_TYPE_SET_VALUES));

    /**
     * Holds every template received across all list pages, in arrival order.
     */
    private List<CLDBProto.ShareTemplate> listedTemplates;

    /**
     * Passed to setShortUsage of the create subcommand in shareTemplateSubCommands; the sibling
     * strings below serve list, info, remove and modify the same way.
     */
    public static final String shareCreateUsage = "share template create -name templateName [ "
                                                  + "-accesstype <RW|RO>]  default: RW"
                                                  + "[ -nfsip nsf server ip]"
                                                  + "[ -wiresecurityenabled <true|false> ]"
                                                  + "[ -secType <sys|krb5|krb5i|krb5p>], default: sys"
                                                  + "[ -squash <No_Root_Squash|Root_Squash|All_Squash>] default: Root_Squash"
                                                  + "[ -clientspecs <client1:RW:No_Root_Squash,client2:RO:Root_Squash,...> client can have these formats -> 192.168.0.10, CIDR networks (10.0.0.0/24), * (all clients)]";
    public static final String shareListUsage   = "share template list [-filter <filters>][-cluster clustername]";
    public static final String shareInfoUsage   = "share template info -sharename templateName";
    public static final String shareRemoveUsage = "share template remove -name templateName [-cluster clustername -force <true|false> -filter <filters> -deletes3bucket <true|false>]";
    public static final String shareModifyUsage = "share template modify -name templateName [ "
                                                  + "-accesstype <RW|RO>]  default: RW"
                                                  + "[ -nfsip nsf server ip]"
                                                  + "[ -wiresecurityenabled <true|false> ]"
                                                  + "[ -secType <sys|krb5|krb5i|krb5p>], default: sys"
                                                  + "[ -squash <No_Root_Squash|Root_Squash|All_Squash>] default: Root_Squash"
                                                  + "[ -clientspecs <client1:RW:No_Root_Squash,client2:RO:Root_Squash,...> client can have these formats -> 192.168.0.10, CIDR networks (10.0.0.0/24), * (all clients)]";

    /**
     * Stays null until init runs; getColumns, getFilters and formatShareTemplate all look fields
     * up here, so calling any of them before init ends in a NullPointerException on this map.
     */
    public static Map<ShareTemplateField, FieldInfo> shareTemplateFieldTable;
    /**
     * Each entry maps a template info field to a FieldInfo holding its proto field number, which
     * doubles as its bit index in the column BitSet, a short and a long display name, its value
     * type and its list sort key; templateName, for example, has bit templateName.getNumber() and
     * the names "tn" and "templatename".
     */
    public static ImmutableMap.Builder<ShareTemplateField, FieldInfo> shareTemplateFieldTableBuilder =
        new ImmutableMap.Builder<ShareTemplateField, FieldInfo>()
            .put(new ShareTemplateField(CLDBProto.ShareTemplateInfoFields.templateId),
                 new FieldInfo(CLDBProto.ShareTemplateInfoFields.templateId.getNumber(),
                               "tid", "templateid", Integer.class, CLDBProto.ListSortKey.TemplateId))
            .put(new ShareTemplateField(CLDBProto.ShareTemplateInfoFields.templateName),
                 new FieldInfo(CLDBProto.ShareTemplateInfoFields.templateName.getNumber(),
                               "tn", "templatename", String.class, CLDBProto.ListSortKey.TemplateName))
            .put(new ShareTemplateField(CLDBProto.ShareTemplateInfoFields.templateAccessType),
                 new FieldInfo(CLDBProto.ShareTemplateInfoFields.templateAccessType.getNumber(),
                               "at", "accesstype", String.class, CLDBProto.ListSortKey.TemplateAccessType))
            .put(new ShareTemplateField(CLDBProto.ShareTemplateInfoFields.templateWireSecurityEnabled),
                 new FieldInfo(CLDBProto.ShareTemplateInfoFields.templateWireSecurityEnabled.getNumber(),
                               "tws", "sharetemplatewireSecurity", String.class, CLDBProto.ListSortKey.TemplateWireSecurityEnabled))
            .put(new ShareTemplateField(CLDBProto.ShareTemplateInfoFields.templateSecurityType),
                 new FieldInfo(CLDBProto.ShareTemplateInfoFields.templateSecurityType.getNumber(),
                               "st", "securitytype", String.class, CLDBProto.ListSortKey.TemplateSecurityType))
            .put(new ShareTemplateField(CLDBProto.ShareTemplateInfoFields.templateSquash),
                 new FieldInfo(CLDBProto.ShareTemplateInfoFields.templateSquash.getNumber(),
                               "sq", "squash", String.class, CLDBProto.ListSortKey.TemplateSquash))
            .put(new ShareTemplateField(CLDBProto.ShareTemplateInfoFields.templateLinkedShares),
                 new FieldInfo(CLDBProto.ShareTemplateInfoFields.templateLinkedShares.getNumber(),
                               "ls", "linkedshares", Integer.class, CLDBProto.ListSortKey.TemplateLinkedShares))
            .put(new ShareTemplateField(CLDBProto.ShareTemplateInfoFields.templateCreateTime),
                 new FieldInfo(CLDBProto.ShareTemplateInfoFields.templateCreateTime.getNumber(),
                               "tct", "templatecreatetime", Long.class, CLDBProto.ListSortKey.TemplateCreateTime))
            .put(new ShareTemplateField(CLDBProto.ShareTemplateInfoFields.templateUpdateTime),
                 new FieldInfo(CLDBProto.ShareTemplateInfoFields.templateUpdateTime.getNumber(),
                               "tut", "templateupdatetime", Long.class, CLDBProto.ListSortKey.TemplateUpdateTime))
            .put(new ShareTemplateField(CLDBProto.ShareTemplateInfoFields.templateClientSpecs),
                 new FieldInfo(CLDBProto.ShareTemplateInfoFields.templateClientSpecs.getNumber(),
                               "cs", "clientspecs", String.class, CLDBProto.ListSortKey.TemplateClientSpecs));

    static {
        // Scans every enum value rather than counting them, so gaps in the numbering do not
        // matter; if the highest number were 10, the maximum is 10 and getColumns sets bits 0 to
        // 10.
        int max = 0;
        for (CLDBProto.ShareTemplateInfoFields v : CLDBProto.ShareTemplateInfoFields.values()) {
            if (v.getNumber() > max)
                max = v.getNumber();
        }
        MAX_SHARETEMPLATEFIELDINFO = max;
    }

    /**
     * The optional -cluster option shared by remove, modify, list and info; create takes
     * VolumeCommands.baseParams in its place.
     */
    public static Map<String, BaseInputParameter> baseParams = new ImmutableMap.Builder<String, BaseInputParameter>()
            .put("cluster", new TextInputParameter("cluster", "cluster_name", false, null))
            .build();


    /**
     * Called at the start of executeRealCommand so the table exists before any subcommand filters,
     * selects columns or formats output.
     */
    void init() {
        shareTemplateFieldTable = shareTemplateFieldTableBuilder.build();
    }

    /**
     * An absent -start means the list begins at offset 0.
     */
    private int getStartParamValue() throws CLIProcessingException {
        return isParamPresent(START_PARAM_NAME) ? getParamIntValue(START_PARAM_NAME, 0) : 0;
    }

    /**
     * An absent -limit becomes Integer.MAX_VALUE, which leaves the number of listed templates
     * uncapped.
     */
    private int getLimitParamValue() throws CLIProcessingException {
        return isParamPresent(LIMIT_PARAM_NAME) ? getParamIntValue(LIMIT_PARAM_NAME, 0) : Integer.MAX_VALUE;
    }

    /**
     * Returns "" when -output is absent, so the equals("terse") checks in the callers come out
     * false and long field names are used.
     */
    private String getOutputParamValue() throws CLIProcessingException {
        return isParamPresent(OUTPUT_PARAM_NAME) ? getParamTextValue(OUTPUT_PARAM_NAME, 0) : "";
    }

    /**
     * A null result tells getColumns to select every column.
     */
    private String getColumnsParamValue()
        throws CLIProcessingException {
        return isParamPresent(COLUMNS_PARAM_NAME) ? getParamTextValue(COLUMNS_PARAM_NAME, 0) : null;
    }

    /**
     * Null when -name is absent; infoTemplate checks for that, while the template builders pass
     * the value straight to setName.
     */
    private String getTemplateNameParam() throws CLIProcessingException {
        return isParamPresent(SHARE_TEMPLATE_PARAM_NAME) ? getParamTextValue(SHARE_TEMPLATE_PARAM_NAME, 0) : null;
    }

    /**
     * Null when -clientspecs is absent; the create builder uses the null check to skip client
     * parsing entirely.
     */
    private String getTemplateClientSpecsParam() throws CLIProcessingException {
        return isParamPresent(SHARE_TEMPLATE_CLIENT_SPECS) ? getParamTextValue(SHARE_TEMPLATE_CLIENT_SPECS, 0) : null;
    }

    /**
     * Chooses the subcommand by case-insensitive name and wraps any exception a subcommand throws,
     * including CLIProcessingException, in a new CLIProcessingException that keeps the cause.
     */
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        init();
        if (cliCommand.getCommandName().equalsIgnoreCase("create")) {
            try {
                return createTemplate();
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } else if (cliCommand.getCommandName().equalsIgnoreCase("modify")) {
            try {
                return modifyTemplate();
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } else if (cliCommand.getCommandName().equalsIgnoreCase("info")) {
            try {
                return infoTemplate();
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } else if (cliCommand.getCommandName().equalsIgnoreCase("remove")) {
            try {
                return shareRemove();
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } else if (cliCommand.getCommandName().equalsIgnoreCase("list")) {
            try {
                CommandOutput output = new CommandOutput();
                OutputHierarchy out = new OutputHierarchy();
                output.setOutput(out);
                // When the inherited validation rejects the input, the empty output is returned
                // and no list request is sent.
                if (! super.validateInput()) {
                    return output;
                }
                // Runs the inherited list loop, which uses the paging hooks overridden below and
                // fills out with one node per template.
                list(out);
                return output;
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        }
        // A subcommand name matching none of the branches falls through to the inherited output
        // unchanged.
        return this.output;
    }

    /**
     * Returns the set of column bits that controls both what the list request asks for and what
     * formatShareTemplate prints.
     */
    public BitSet getColumns()
        throws CLIProcessingException {
        //By default, display all
        BitSet columns = new BitSet();
        // BitSet.set excludes its upper bound, so the +1 is what includes the highest field
        // number.
        columns.set(0, MAX_SHARETEMPLATEFIELDINFO + 1);

        String columnsString = getColumnsParamValue();
        // Both an absent -columns and the list default "all" keep the full set built above.
        if (columnsString == null || columnsString.equals("all")) {
            return columns;
        }

        // Any other value is handed to FilterUtil with the field table, which turns the
        // comma-separated names into field bits; the default set is discarded.
        columns = FilterUtil.getColumns(shareTemplateFieldTable, columnsString.trim());

        return columns;
    }

    /**
     * Sends one page request to ShareTemplateListProc and returns the parsed reply; a null reply
     * is logged and returned as null.
     */
    @Override
    public MessageLite sendRequest(MessageLite req) throws CLIProcessingException {
        byte[] data = null;
        try {
            //Query to a different cluster
            if (isParamPresent("cluster")) {
                // With -cluster the named cluster is queried; the overload without a cluster name
                // goes to the local CLDB.
                data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    getParamTextValue("cluster",0),
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ShareTemplateListProc.getNumber(),
                    req, CLDBProto.ShareTemplateListResponse.class);
            } else { //Query to native cluster
                data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ShareTemplateListProc.getNumber(),
                    req,
                    CLDBProto.ShareTemplateListResponse.class);
            }
        } catch (Exception e) {
            // Any failure while sending, including a security error, reaches the caller as a
            // CLIProcessingException.
            throw new CLIProcessingException(e);
        }
        if (data != null) {
            return getShareTemplateListResponse(data);
        } else {
            LOG.error("RPC Request to list volumes failed. No data returned");
        }
        return null;
    }

    /**
     * Turns raw reply bytes into a ShareTemplateListResponse and reports a malformed reply as a
     * CLIProcessingException that keeps the protobuf cause.
     */
    private CLDBProto.ShareTemplateListResponse getShareTemplateListResponse(byte[] replyData) throws CLIProcessingException {
        try {
            return CLDBProto.ShareTemplateListResponse.parseFrom(replyData);
        } catch (InvalidProtocolBufferException ipbe) {
            throw new CLIProcessingException("Exception while parsing the RPC response data into ShareTemplateListResponse proto object.",
                                             ipbe);
        }
    }

    /**
     * The first call has no previous request and builds a fresh one; each later call copies the
     * previous request, keeping its filters, columns and credentials, and only swaps in the next
     * limiter.
     */
    @Override
    public MessageLite buildNextRequest(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
        CLDBProto.ShareTemplateListRequest.Builder newReqBuilder = null;

        if (prevReq != null) {
            newReqBuilder = ((CLDBProto.ShareTemplateListRequest)prevReq).toBuilder();
            // The next window is derived from where the last page started, how many templates it
            // returned, and the user's original start and limit.
            int prevStart = newReqBuilder.getLimiter().getStart();
            // prevResp must be the ShareTemplateListResponse that answered prevReq, or the cast
            // fails.
            int prevCount = ((CLDBProto.ShareTemplateListResponse)prevResp).getTemplatesCount();
            int origStart = getStartParamValue();
            int origLimit = getLimitParamValue();
            newReqBuilder.setLimiter(getNextLimiter(prevStart, prevCount, origStart, origLimit, NUM_TEMPLATES_PER_RPC));
        } else
            newReqBuilder = getShareTemplateListRequestBuilder();

        return newReqBuilder.build();
    }

    /**
     * The parent's paging decision is computed here, logged and returned, so list keeps sending
     * requests while start, limit and the received count call for more.
     */
    @Override
    public boolean hasMore(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
        boolean ans = super.hasMore(getStartParamValue(),
                                    getLimitParamValue(),
                                    ((CLDBProto.ShareTemplateListRequest)prevReq).getLimiter().getStart(),
                                    ((CLDBProto.ShareTemplateListResponse)prevResp).getTemplatesCount());
        LOG.debug("--Morgan: hasMore: super.hasMore: " + ans
                        + ", getStartParamValue:"           + getStartParamValue()
                        + ", getLimitParamValue:"           + getLimitParamValue()
                        + ", Limiter.start:"                + ((CLDBProto.ShareTemplateListRequest)prevReq).getLimiter().getStart()
                        + ", ItemsReceived:"                + ((CLDBProto.ShareTemplateListResponse)prevResp).getTemplatesCount());
        return ans;
    }

    /**
     * Renders one page: every template becomes a node, with terse mode and columns read again from
     * the parameters for each page, and the server's total is copied only when the reply carries
     * one.
     */
    @Override
    public void processResponse(CommandOutput.OutputHierarchy out, MessageLite response) throws CLIProcessingException {
        CLDBProto.ShareTemplateListResponse resp = (CLDBProto.ShareTemplateListResponse)response;
        boolean terse = getOutputParamValue().equals("terse");
        BitSet columns = getColumns();

        for (CLDBProto.ShareTemplate template : resp.getTemplatesList()) {
            OutputHierarchy.OutputNode outputNode = formatShareTemplate(template, terse, columns);
            out.addNode(outputNode);
        }

        // Without this check a reply lacking a total would overwrite the output total with the
        // proto default of 0.
        if (resp.hasTotal()) {
            out.setTotal(resp.getTotal());
        }
        listedTemplates.addAll(resp.getTemplatesList());
    }

    /**
     * Builds the first list request from -filter, -columns, -start and -limit together with the
     * caller's credentials.
     */
    private CLDBProto.ShareTemplateListRequest.Builder getShareTemplateListRequestBuilder() throws CLIProcessingException {
        // Filter expressions are resolved against the same field table that defines column names,
        // so a filter may only name known template fields.
        List<CLIProto.Filter> filters = getFilters(shareTemplateFieldTable, FILTER_PARAM_NAME);

        BitSet columns = getColumns();
        // The column set is sent twice in two encodings: as a byte string here and as a long
        // below.
        ByteString bString = ByteString.copyFrom(BitSetBytesHelperUtils.toByteArray(columns));

        long columnsOld = BitSetBytesHelperUtils.convert(columns);

        CLDBProto.ShareTemplateListRequest.Builder req = CLDBProto.ShareTemplateListRequest.newBuilder();

        // For the first page the previous start is the user's start and the previous count is 0,
        // so the limiter opens at -start and covers at most one NUM_TEMPLATES_PER_RPC page.
        CLIProto.Limiter limiter = getNextLimiter(getStartParamValue(), 0, getStartParamValue(), getLimitParamValue(), NUM_TEMPLATES_PER_RPC);
        return req.setCreds(getUserCredentials())
            .addAllFilter(filters)
            .setColumns(columnsOld)
            .setColumnsAdd(bString)
            .setLimiter(limiter);
    }

    /**
     * Sends a remove request carrying the template name and credentials; a missing reply becomes
     * error 10009, a nonzero status becomes an error carrying the server's status and message, and
     * only security exceptions are thrown.
     */
    CommandOutput shareRemove() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);

        String templateName = getTemplateNameParam();
        LOG.debug("Removing template " + templateName);
        String cluster = null;

        if (isParamPresent("cluster")) {
            cluster = getParamTextValue("cluster",0);
        }

        byte[] data = null;
        LOG.debug("Trying to remove volume " + templateName);
        // -name is declared required for remove, so the name is used here without a null check.
        CLDBProto.ShareTemplateRemoveRequest shareRemove  = CLDBProto.ShareTemplateRemoveRequest.newBuilder()
                .setName(templateName)
                .setCreds(getUserCredentials())
                .build();
        try {
            if (isParamPresent("cluster")) {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(
                        getParamTextValue("cluster",0),
                        Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.ShareTemplateRemoveProc.getNumber(),
                        shareRemove,
                        CLDBProto.ShareTemplateRemoveResponse.class);
            } else { //Query to native cluster
                data = CLDBRpcCommonUtils.getInstance().sendRequest(
                        Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.ShareTemplateRemoveProc.getNumber(),
                        shareRemove,
                        CLDBProto.ShareTemplateRemoveResponse.class);
            }
            // A null reply counts as a connection failure and returns before any parsing.
            if (data == null) {
                out.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                return output;
            } else {
                CLDBProto.ShareTemplateRemoveResponse resp = CLDBProto.ShareTemplateRemoveResponse.parseFrom(data);
                int status = resp.getStatus();
                // Status 0 means success; the output then stays empty apart from the log line.
                if (status == 0) {
                    LOG.info("Removed template " + templateName);
                } else {
                    String msg = "Template remove failed. status: " + resp.getStatus() + ", " + resp.getErrMsg();
                    out.addError(new OutputHierarchy.OutputError(status, msg));
                    LOG.error(msg);
                }
            }
        } catch (MaprSecurityException e) {
            LOG.error("MaprSecurityException " + e);
            throw new CLIProcessingException("MaprSecurityException ", e);
        } catch (Exception e) {
            LOG.error("Exception " + e);
            out.addError(new OutputHierarchy.OutputError(10003, "Template Remove failed"));
        }
        output.setOutput(out);
        return output;
    }

    /**
     * Builds a complete template, sends it to ShareTemplateCreateProc and, on success, prints the
     * template returned by the server rather than the one that was sent.
     */
    CommandOutput createTemplate() throws CLIProcessingException, IOException {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();

        output.setOutput(out);
        String templateName = getTemplateNameParam();


        CLDBProto.ShareTemplate template = buildShareTemplateForCreate(out);
        // A null template means validation failed and the reason is already in out, so no request
        // is sent.
        if (template == null) {
            LOG.error("Create template failed:");
            return output;
        }
        CLDBProto.ShareTemplateCreateRequest req = CLDBProto.ShareTemplateCreateRequest.newBuilder()
                .setTemplate(template)
                .setCreds(getUserCredentials())
                .build();

        byte[] data = null;
        try {
            if (isParamPresent("cluster")) {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    getParamTextValue("cluster",0),
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ShareTemplateCreateProc.getNumber(),
                    req,
                    CLDBProto.ShareTemplateCreateResponse.class);
            } else { //Query to native cluster
                data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ShareTemplateCreateProc.getNumber(),
                    req,
                    CLDBProto.ShareTemplateCreateResponse.class);
            }
            if (data == null) {
                out.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                return output;
            } else {
                // Parsing happens inside the try, so a malformed reply ends up as error 10003 with
                // the parser's message.
                CLDBProto.ShareTemplateCreateResponse resp = CLDBProto.ShareTemplateCreateResponse.parseFrom(data);
                int status = resp.getStatus();
                if (status == 0) {
                    String opParam = getOutputParamValue();
                    boolean terse = opParam.equals("terse");
                    BitSet columns = getColumns();

                    // The printed fields and labels follow -columns and -output, exactly as in
                    // list and info.
                    OutputHierarchy.OutputNode outputNode = formatShareTemplate(resp.getTemplate(), terse, columns);
                    out.addNode(outputNode);
                } else {
                    out.addError(new OutputHierarchy.OutputError(status, resp.getErrMsg()));
                }
            }
        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException: ", e);
        } catch (Exception e) {
            String msg = "Request for share create failed: " + e.getMessage();
            out.addError(new OutputHierarchy.OutputError(10003, msg));
        }
        return output;
    }

    /**
     * Fetches one template by name and prints it; unlike create, modify and remove, a missing
     * reply or any other exception is thrown instead of being written to the output.
     */
    private CommandOutput infoTemplate() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);
        String templateName = getTemplateNameParam();

        // On a missing name the usage text is printed next to error 10001 and no request is made.
        if (templateName == null) {
            out.addMessage( getCommandUsage());
            out.addError(new OutputHierarchy.OutputError(10001,
                    "Share info arguments missing. Pass  sharename"));
            return output;
        }

        CLDBProto.ShareTemplateInfoRequest req = CLDBProto.ShareTemplateInfoRequest.newBuilder()
                .setName(templateName)
                .setCreds(getUserCredentials())
                .build();

        byte[] data = null;

        try {
            if (isParamPresent("cluster")) {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    getParamTextValue("cluster", 0),
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ShareTemplateInfoProc.getNumber(),
                    req,
                    CLDBProto.ShareTemplateInfoResponse.class);
            } else { //Query to native cluster
                data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ShareTemplateInfoProc.getNumber(),
                    req,
                    CLDBProto.ShareTemplateInfoResponse.class);
            }
            // This exception is caught by the generic handler below and rethrown as a new
            // CLIProcessingException carrying its localized message.
            if (data == null) {
                throw new CLIProcessingException("Exception while processing RPC");
            } else {
                CLDBProto.ShareTemplateInfoResponse resp = CLDBProto.ShareTemplateInfoResponse.parseFrom(data);

                // A nonzero status is passed through unchanged as the error code, along with the
                // server's message.
                if (resp.getStatus() == 0) {
                    String opParam = getOutputParamValue();
                    boolean terse = opParam.equals("terse");
                    BitSet columns = getColumns();

                    OutputHierarchy.OutputNode outputNode = formatShareTemplate(resp.getTemplate(), terse, columns);
                    out.addNode(outputNode);
                } else {
                    out.addError(new OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
                }
            }
        } catch (MaprSecurityException e) {
            LOG.error("MaprSecurityException: ", e);
            throw new CLIProcessingException("MaprSecurityException...", e);
        } catch (Exception e) {
            LOG.error("Exception: ", e);
            // The original exception is logged here, but the rethrown one keeps only its message.
            throw new CLIProcessingException("Exception communicating to CLDB, " + e.getLocalizedMessage());
        }
        return output;
    }

    /**
     * Sends only the fields the user gave, together with the share mount directory; on success it
     * prints the updated template and then pushes each export config the server returned to the
     * NFS exports.
     */
    CommandOutput modifyTemplate() throws CLIProcessingException, IOException{
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);
        String templateName = getTemplateNameParam();
        String rwShareMountDir = MAPR_MANAGED_PATH_PREFIX + SHARE_MOUNT_DIR;
        // Validation errors have already been written to out by buildShareTemplate, so a null
        // result simply returns.
        CLDBProto.ShareTemplate template = buildShareTemplate(out);
        if (template == null) {
            LOG.error("modify template failed: ");
            return output;
        }
        CLDBProto.ShareTemplateUpdateRequest.Builder shareUpdate = CLDBProto.ShareTemplateUpdateRequest.newBuilder()
                .setCreds(getUserCredentials())
                .setTemplate(template)
                .setShareMountDir(rwShareMountDir);

        byte[] data = null;
        try {
            if (isParamPresent("cluster")) {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(
                        getParamTextValue("cluster", 0),
                        Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.ShareTemplateUpdateProc.getNumber(),
                        shareUpdate.build(),
                        CLDBProto.ShareTemplateUpdateResponse.class);
            } else { //Query to native cluster
                data = CLDBRpcCommonUtils.getInstance().sendRequest(
                        Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.ShareTemplateUpdateProc.getNumber(),
                        shareUpdate.build(),
                        CLDBProto.ShareTemplateUpdateResponse.class);
            }

            if (data == null) {
                out.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                return output;
            } else {

                CLDBProto.ShareTemplateUpdateResponse resp = CLDBProto.ShareTemplateUpdateResponse.parseFrom(data);
                // The server message is logged whenever info logging is on, whatever the status.
                if (LOG.isInfoEnabled()) {
                    LOG.info(resp.getErrMsg());
                }

                if (resp.getStatus() == 0) {
                    String opParam = getOutputParamValue();
                    boolean terse = opParam.equals("terse");
                    BitSet columns = getColumns();
                    // The export configs are read from the reply before any output is written and
                    // are used only when the status is 0.
                    List<CLDBProto.ExportConfig> exportConfigs = resp.getExportConfigsList();
                    OutputHierarchy.OutputNode outputNode = formatShareTemplate(resp.getTemplate(), terse, columns);
                    out.addNode(outputNode);

                    // Updates every export the reply lists; a false result adds error 10003 but
                    // keeps the template node already added, so partial success stays visible.
                    boolean areAllExportsUpdated = NFS4MgmtCommands.updateAllExportsForShare(exportConfigs, out);
                    if (!areAllExportsUpdated) {
                        out.addError(new OutputHierarchy.OutputError(10003,
                                "One or more share exports could not get updated for template: " + templateName));

                    }
                } else {
                    out.addError(new OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
                }
            }
        } catch (MaprSecurityException e) {
            LOG.error("MaprSecurityException: ", e);
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        }  catch (Exception e) {
            out.addError(new OutputHierarchy.OutputError(10003, "Template Modify failed: " + Errno.toString(10003)));
            LOG.error("Exception during Share modify ", e);
        }
        return output;
    }

    /**
     * Builds one output node whose children are the selected fields, each labelled by its table
     * name in short or long form; a field is skipped unless its column bit is set and, for
     * optional proto fields, the template actually carries it.
     */
    public OutputHierarchy.OutputNode formatShareTemplate(CLDBProto.ShareTemplate template, boolean terse, BitSet columns) {
        OutputHierarchy.OutputNode outputNode = new OutputHierarchy.OutputNode();

        // Both conditions are needed: a selected but unset field is left out instead of being
        // printed with its proto default.
        if (columns.get(CLDBProto.ShareTemplateInfoFields.templateId.getNumber()) && template.hasId()) {
            outputNode.addChild(new OutputHierarchy.OutputNode(
                                shareTemplateFieldTable.get(new ShareTemplateField(CLDBProto.ShareTemplateInfoFields.templateId)).getName(terse),
                                template.getId()));
        }

        if (columns.get(CLDBProto.ShareTemplateInfoFields.templateName.getNumber()) && template.hasName()) {
            outputNode.addChild(new OutputHierarchy.OutputNode(
                                shareTemplateFieldTable.get(new ShareTemplateField(CLDBProto.ShareTemplateInfoFields.templateName)).getName(terse),
                                template.getName()));
        }

        if (columns.get(CLDBProto.ShareTemplateInfoFields.templateAccessType.getNumber()) && template.hasAccessType()) {
            outputNode.addChild(new OutputHierarchy.OutputNode(
                                shareTemplateFieldTable.get(new ShareTemplateField(CLDBProto.ShareTemplateInfoFields.templateAccessType)).getName(terse),
                                template.getAccessType()));
        }

        if (columns.get(CLDBProto.ShareTemplateInfoFields.templateWireSecurityEnabled.getNumber()) && template.hasWireSecurityEnabled()) {
            outputNode.addChild(new OutputHierarchy.OutputNode(
                    shareTemplateFieldTable.get(new ShareTemplateField(CLDBProto.ShareTemplateInfoFields.templateWireSecurityEnabled)).getName(terse),
                    template.getWireSecurityEnabled()));
        }

        if (columns.get(CLDBProto.ShareTemplateInfoFields.templateSecurityType.getNumber()) && template.hasSecType()) {
            outputNode.addChild(new OutputHierarchy.OutputNode(
                    shareTemplateFieldTable.get(new ShareTemplateField(CLDBProto.ShareTemplateInfoFields.templateSecurityType)).getName(terse),
                    template.getSecType()));
        }

        if (columns.get(CLDBProto.ShareTemplateInfoFields.templateSquash.getNumber()) && template.hasSquash()) {
            outputNode.addChild(new OutputHierarchy.OutputNode(
                    shareTemplateFieldTable.get(new ShareTemplateField(CLDBProto.ShareTemplateInfoFields.templateSquash)).getName(terse),
                    template.getSquash()));
        }


        // Linked shares have no presence check, so whenever this column is selected the count is
        // printed, as 0 for a template with no linked shares.
        if (columns.get(CLDBProto.ShareTemplateInfoFields.templateLinkedShares.getNumber())) {
            outputNode.addChild(new OutputHierarchy.OutputNode(
                    shareTemplateFieldTable.get(new ShareTemplateField(CLDBProto.ShareTemplateInfoFields.templateLinkedShares)).getName(terse),
                    template.getLinkedSharesCount()));
        }

        if (columns.get(CLDBProto.ShareTemplateInfoFields.templateCreateTime.getNumber()) && template.hasCreateTime()) {
            outputNode.addChild(new OutputHierarchy.OutputNode(
                    shareTemplateFieldTable.get(new ShareTemplateField(CLDBProto.ShareTemplateInfoFields.templateCreateTime)).getName(terse),
                    template.getCreateTime()));
        }

        if (columns.get(CLDBProto.ShareTemplateInfoFields.templateUpdateTime.getNumber()) && template.hasUpdateTime()) {
            outputNode.addChild(new OutputHierarchy.OutputNode(
                    shareTemplateFieldTable.get(new ShareTemplateField(CLDBProto.ShareTemplateInfoFields.templateUpdateTime)).getName(terse),
                    template.getUpdateTime()));
        }

        // Client specs appear only when at least one exists, and they are nested through
        // formatShareTemplateClients instead of being printed as a flat value.
        if (columns.get(CLDBProto.ShareTemplateInfoFields.templateClientSpecs.getNumber()) && template.getClientSpecsCount() > 0) {
            outputNode.addChild(new OutputHierarchy.OutputNode(
                    shareTemplateFieldTable.get(new ShareTemplateField(CLDBProto.ShareTemplateInfoFields.templateClientSpecs)).getName(terse),
                    formatShareTemplateClients(template)));
        }

        return outputNode;
    }

    /**
     * Produces a "clientspecs" node holding one "client" child per spec, in proto order, each with
     * clients, accesstype and squash leaves.
     */
    public OutputHierarchy.OutputNode formatShareTemplateClients(CLDBProto.ShareTemplate template) {
        OutputHierarchy.OutputNode clientSpecsNode = new OutputHierarchy.OutputNode("clientspecs");

        for (CLDBProto.ClientSpec clientSpec : template.getClientSpecsList()) {
            OutputHierarchy.OutputNode clientNode = new OutputHierarchy.OutputNode("client");
            clientNode.addChild(new OutputHierarchy.OutputNode("clients", clientSpec.getClients()));
            clientNode.addChild(new OutputHierarchy.OutputNode("accesstype", clientSpec.getAccessType()));
            clientNode.addChild(new OutputHierarchy.OutputNode("squash", clientSpec.getSquash()));
            clientSpecsNode.addChild(clientNode);
        }
        return clientSpecsNode;
    }

    /**
     * Formats epoch milliseconds in the JVM's default time zone; in UTC, 0 gives "1970-01-01
     * 00:00:00".
     */
    private static String convertMillisToDate(long millis) {
        // A new formatter is built on every call because SimpleDateFormat keeps mutable state.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(new Date(millis));
    }

    /**
     * Reads every template option without presence checks, relying on the create defaults (RW,
     * true, sys and Root_Squash), validates each one, and returns null after recording error 22 at
     * the first invalid value, so no request is sent.
     */
    private CLDBProto.ShareTemplate buildShareTemplateForCreate(OutputHierarchy out) throws CLIProcessingException {
        CLDBProto.ShareTemplate.Builder template = CLDBProto.ShareTemplate.newBuilder();
        // -name
        String templateName = getTemplateNameParam();
        // -name is required for create, so the value set here comes from the command line.
        template.setName(templateName);
        // -access
        String accessType = getParamTextValue(SHARE_TEMPLATE_PARAM_ACCESS_TYPE, 0);
        // An absent -access arrives as the default "RW" and passes, while a lowercase "ro" fails
        // here.
        if (!SUPPORTED_ACCESS_TYPES.contains(accessType)) {
            String msg = accessType + " is not valid accessType";
            LOG.error("buildShareTemplateForCreate: " + msg);
            out.addError(new OutputHierarchy.OutputError(22, msg));
            return null;
        }
        template.setAccessType(accessType);
        // -wiresecurityenabled
        boolean wireSecurityEnabled = getParamBooleanValue(SHARE_TEMPLATE_PARAM_WIRE_SECURITY_ENABLED, 0);
        template.setWireSecurityEnabled(wireSecurityEnabled);
        // -sectype
        String sectype = getParamTextValue(SHARE_TEMPLATE_PARAM_SECURITY_TYPE, 0);
        if (!SUPPORTED_SEC_TYPES.contains(sectype)) {
            String msg = sectype + " is not valid securityType";
            LOG.error("buildShareTemplateForCreate: " + msg);
            out.addError(new OutputHierarchy.OutputError(22, msg));
            return null;
        }
        template.setSecType(sectype);
        // -squash
        String squash = getParamTextValue(SHARE_TEMPLATE_PARAM_SQUASH, 0);
        // Checked against the same set that parseClientSpec later uses for each client's squash
        // field.
        if (!SUPPORTED_SQUASH_TYPES.contains(squash)) {
            String msg = squash + " is not valid squash";
            LOG.error("buildShareTemplateForCreate: " + msg);
            out.addError(new OutputHierarchy.OutputError(22, msg));
            return null;
        }
        template.setSquash(squash);

        // Built from the volume options on the same command line, which create accepts through
        // VolumeCommands.baseParams.
        CLDBProto.VolumeUpdateRequest.Builder volUpdate = getDummyVolumeUpdateRequest(out);
        if (volUpdate == null) {
            String msg = "failed to build volume update request.";
            LOG.error("buildShareTemplateForCreate: " + msg);
            out.addError(new OutputHierarchy.OutputError(22, msg));
            return null;
        }
        // Newline runs in the proto's text form are collapsed to spaces so the whole request logs
        // as one line.
        LOG.error("buildShareTemplateForCreate: VolumeUpdateRequest: " +
                        volUpdate.toString().replaceAll("[\n]{1,}", " "));
        // Only the properties are embedded; the placeholder volume name was already cleared.
        template.setVolUpdateReq(volUpdate.build());
        // Client specs, format: client1:RO:Root_Squash,client2:RW:squash2,...
        String clientSpecsStr = getTemplateClientSpecsParam();
        // Client specs are optional; when present, a blank value is rejected and every
        // comma-separated entry must parse, or nothing is sent.
        if (clientSpecsStr != null) {
            clientSpecsStr = getParamTextValue(SHARE_TEMPLATE_CLIENT_SPECS, 0);
            if (clientSpecsStr == "" || clientSpecsStr.trim().isEmpty()) {
                String msg = "Client specs are empty.";
                LOG.error("buildShareTemplateForCreate: " + msg);
                out.addError(new OutputHierarchy.OutputError(22, msg));
                return null;
            }

            // String.split drops trailing empty strings, so "a:RW:Root_Squash," yields one entry,
            // but a leading comma keeps an empty first entry, which parseClientSpec rejects as an
            // empty client entry.
            String[] clientEntries = clientSpecsStr.split(",");
            for (String entry : clientEntries) {
                CLDBProto.ClientSpec spec = parseClientSpec(entry, out);
                // parseClientSpec has already written the specific error into out, so here the
                // failure is only logged.
                if (spec == null) {
                    String msg = "Invalid client spec entry: " + entry;
                    LOG.error("buildShareTemplateForCreate: " + msg);
                    return null;
                }
                template.addClientSpecs(spec);
            }
        }

        return template.build();
    }

    /**
     * Turns the command line's volume options into a volume update request for a fixed placeholder
     * volume and then removes that name, leaving reusable volume properties; a null from
     * VolCommands is passed on so the caller can report it.
     */
    private CLDBProto.VolumeUpdateRequest.Builder getDummyVolumeUpdateRequest(OutputHierarchy out) throws CLIProcessingException {
        CLDBProto.VolumeUpdateRequest.Builder volUpdate = VolCommands.buildVolumeUpdateRequest(DUMMY_BUT_REAL_VOLUME_NAME, out);
        if (volUpdate == null) {
            return null;
        }

        // Drop the dummy volume's name, keeping only its properties
        CLDBProto.VolumeProperties volProps = volUpdate.getVolProperties().toBuilder().clearVolumeName().build();
        // The cleared properties replace the originals in the same builder, so the caller receives
        // the original request minus the volume name.
        volUpdate.setVolProperties(volProps);
        return volUpdate;

    }

    public CLDBProto.ClientSpec parseClientSpec(String entry, OutputHierarchy out) {
        if (entry == null || entry.trim().isEmpty()) {
            out.addError(new OutputHierarchy.OutputError(22, "Empty client entry"));
            return null;
        }

        String[] parts = entry.split(":");
        // Anything other than exactly three colon-separated parts is rejected, which also covers a
        // clients value that itself contains a colon.
        if (parts.length != 3) {
            out.addError(new OutputHierarchy.OutputError(22, "Client entry must be in format host:access:squash -> " + entry));
            return null;
        }

        String clients = parts[0].trim();
        String access = parts[1].trim();
        String squash = parts[2].trim();

        // Checked after trimming, so an entry such as " :RW:Root_Squash" fails here.
        if (clients.isEmpty()) {
            out.addError(new OutputHierarchy.OutputError(22, "Host is empty in client entry: " + entry));
            return null;
        }
        // Access and squash are case-sensitive set lookups, just like the top-level options.
        if (!SUPPORTED_ACCESS_TYPES.contains(access)) {
            out.addError(new OutputHierarchy.OutputError(22, "Unsupported access type: " + access + " in entry: " + entry));
            return null;
        }
        if (!SUPPORTED_SQUASH_TYPES.contains(squash)) {
            out.addError(new OutputHierarchy.OutputError(22, "Unsupported squash type: " + squash + " in entry: " + entry));
            return null;
        }

        return CLDBProto.ClientSpec.newBuilder()
                .setClients(clients)
                .setAccessType(access)
                .setSquash(squash)
                .build();
    }

    /**
     * Builds the partial template for modify: only options given on the command line are set, so
     * the rest stay unset in the proto and the request carries only what the user gave. Invalid
     * values record error 22 and return null.
     */
    private CLDBProto.ShareTemplate buildShareTemplate(OutputHierarchy out) throws CLIProcessingException {
        CLDBProto.ShareTemplate.Builder template = CLDBProto.ShareTemplate.newBuilder();
        // -name
        String templateName = getTemplateNameParam();
        template.setName(templateName);

        // Modify declares null defaults for these options, so the presence test is what separates
        // "leave unchanged" from a given value.
        if (isParamPresent(SHARE_TEMPLATE_PARAM_ACCESS_TYPE)) {
            // -access
            String accessType = getParamTextValue(SHARE_TEMPLATE_PARAM_ACCESS_TYPE, 0);
            if (!SUPPORTED_ACCESS_TYPES.contains(accessType)) {
                String msg = accessType + " is not valid accessType";
                LOG.error("buildShareTemplate: " + msg);
                out.addError(new OutputHierarchy.OutputError(22, msg));
                return null;
            }
            template.setAccessType(accessType);
        }

        if (isParamPresent(SHARE_TEMPLATE_PARAM_WIRE_SECURITY_ENABLED)) {
            // -wiresecurityenabled
            boolean wireSecurityEnabled = getParamBooleanValue(SHARE_TEMPLATE_PARAM_WIRE_SECURITY_ENABLED, 0);
            template.setWireSecurityEnabled(wireSecurityEnabled);
        }

        if (isParamPresent(SHARE_TEMPLATE_PARAM_SECURITY_TYPE)) {
            // -sectype
            String sectype = getParamTextValue(SHARE_TEMPLATE_PARAM_SECURITY_TYPE, 0);
            if (!SUPPORTED_SEC_TYPES.contains(sectype)) {
                String msg = sectype + " is not valid securityType";
                LOG.error("buildShareTemplate: " + msg);
                out.addError(new OutputHierarchy.OutputError(22, msg));
                return null;
            }
            template.setSecType(sectype);
        }

        if (isParamPresent(SHARE_TEMPLATE_PARAM_SQUASH)) {
            // -squash
            String squash = getParamTextValue(SHARE_TEMPLATE_PARAM_SQUASH, 0);
            if (!SUPPORTED_SQUASH_TYPES.contains(squash)) {
                String msg = squash + " is not valid squash";
                LOG.error("buildShareTemplate: " + msg);
                out.addError(new OutputHierarchy.OutputError(22, msg));
                return null;
            }
            template.setSquash(squash);
        }

        // A blank -clientspecs is not caught up front here: "" splits into a single empty entry,
        // and parseClientSpec reports it as an empty client entry.
        if (isParamPresent(SHARE_TEMPLATE_CLIENT_SPECS)) {
            String clientSpecsStr = getTemplateClientSpecsParam();
            String[] clientEntries = clientSpecsStr.split(",");
            for (String entry : clientEntries) {
                CLDBProto.ClientSpec spec = parseClientSpec(entry, out);
                if (spec == null) {
                    String msg = "Invalid client spec entry: " + entry;
                    LOG.error("buildShareTemplate: " + msg);
                    return null;
                }
                template.addClientSpecs(spec);
            }
        }

        // A volume update request is attached to every modify, whether or not any volume option
        // was given.
        CLDBProto.VolumeUpdateRequest.Builder volUpdate = getDummyVolumeUpdateRequest(out);
        if (volUpdate == null) {
            String msg = "failed to build volume update request.";
            LOG.error("buildShareTemplate: " + msg);
            out.addError(new OutputHierarchy.OutputError(22, msg));
            return null;
        }
        LOG.error("buildShareTemplate: VolumeUpdateRequest: " +
                        volUpdate.toString().replaceAll("[\n]{1,}", " "));
        template.setVolUpdateReq(volUpdate.build());

        return template.build();

    }

    /**
     * Adds a "volumeAces" node holding the read and write expressions in infix form, then a
     * comma-joined security policy node when policies exist, then the enforcement mode derived
     * from the three enforcement flags.
     */
    private void formatVolumeAce(Common.VolumeAces volAces,
                                 OutputHierarchy.OutputNode outputNode) {
        OutputHierarchy.OutputNode volumeAcesNode = new OutputHierarchy.OutputNode("volumeAces");
        try {
            // Entries come from the filled form of the ACEs that VolCommands returns, not from the
            // raw input.
            Common.VolumeAces volAce = VolCommands.getFilledVolAce(volAces);
            for (Common.VolumeAceEntry aceEntry :volAce.getAcesList()) {
                if (aceEntry.getAccessType() == Common.VolumeActions.VOLUME_READ) {
                    volumeAcesNode.addNode(
                            new OutputHierarchy.OutputNode("readAce", AceHelper.toInfix(aceEntry.getExpr().toStringUtf8()))
                    );
                } else if (aceEntry.getAccessType() == Common.VolumeActions.VOLUME_WRITE) {
                    volumeAcesNode.addNode(
                            new OutputHierarchy.OutputNode("writeAce", AceHelper.toInfix(aceEntry.getExpr().toStringUtf8()))
                    );
                } else {
                    Assert.assertNotNull(null);
                }
                LOG.debug(VolCommands.getVolActions(aceEntry) + ": "
                                + AceHelper.toInfix(aceEntry.getExpr().toStringUtf8()));
            }
        } catch (IOException e) {
            // After a parse failure the volumeAces node is still added, holding whatever entries
            // were added before the failure.
            LOG.error("Unable to parse volume aces");
        }
        outputNode.addChild(volumeAcesNode);

        // Policy names are joined in list order without spaces; ["p1","p2"] becomes "p1,p2".
        if (volAces.getPolicyNamesCount() > 0) {
            String policiesInCSF = "";
            int i = 0;
            for (String policyName : volAces.getPolicyNamesList()) {
                if (i != 0) {
                    policiesInCSF = policiesInCSF + "," + policyName;
                } else {
                    policiesInCSF = policyName;
                }
                ++i;
            }
            OutputHierarchy.OutputNode securityPolicyNode =
                    new OutputHierarchy.OutputNode(
                            SHARE_TEMPLATE_PARAM_PBS_SECURITY_POLICY, policiesInCSF);
            outputNode.addChild(securityPolicyNode);
        }
        // Whether or not any policies exist, an enforcement mode node is always added.
        String enforcementMode = Util.getVolumeEnforcementModeName(volAces.getEnforcePolicies(),
                volAces.getEnforceAces(), volAces.getEnableAuditOnlyPolicyCheck());
        OutputHierarchy.OutputNode enforcementModeNode =
                new OutputHierarchy.OutputNode("enforcementmode", enforcementMode);
        outputNode.addChild(enforcementModeNode);
    }

    /**
     * Declares the five subcommands and their parameters: create carries the real defaults (RW,
     * true, sys, Root_Squash), while modify declares the same options with null defaults so absent
     * options stay absent, and list adds start, limit, filter and columns with defaults that mean
     * everything.
     */
    public static final CLICommand[] shareTemplateSubCommands = new CLICommand[] {
            new CLICommand("create", "",
                    ShareTemplateCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                    (new ImmutableMap.Builder<String, BaseInputParameter>())
                            .putAll(VolumeCommands.baseParams)
                            .put(SHARE_TEMPLATE_PARAM_NAME, new TextInputParameter(
                                    SHARE_TEMPLATE_PARAM_NAME, "share template name", true, null))
                            .put(SHARE_TEMPLATE_PARAM_ACCESS_TYPE, new TextInputParameter(
                                    SHARE_TEMPLATE_PARAM_ACCESS_TYPE, "<RO|RW>", false, "RW"))
                            .put(SHARE_TEMPLATE_PARAM_WIRE_SECURITY_ENABLED, new BooleanInputParameter(
                                    SHARE_TEMPLATE_PARAM_WIRE_SECURITY_ENABLED, "<true|false>?", false, true))
                            .put(SHARE_TEMPLATE_PARAM_SECURITY_TYPE, new TextInputParameter(
                                    SHARE_TEMPLATE_PARAM_SECURITY_TYPE, "<sys|krb5|krb5i|krb5p> security type not allowed if type is nfsv3",
                                    false, "sys"))
                            .put(SHARE_TEMPLATE_PARAM_SQUASH, new TextInputParameter(
                                    SHARE_TEMPLATE_PARAM_SQUASH,"<No_Root_Squash|Root_Squash|All_Squash>", false, "Root_Squash"))
                            .put(SHARE_TEMPLATE_CLIENT_SPECS, new TextInputParameter(
                                    SHARE_TEMPLATE_CLIENT_SPECS,
                                    "comma separated client specs -eg: '192.168.1.10:RW:No_Root_Squash,192.168.1.0/24:RO:Root_Squash,10.0.0.5:RO:Root_Squash'",
                                    false, null))
                            .build(), null)
                            .setUsageInVisible(true)
                            .setShortUsage(shareCreateUsage),
            new CLICommand("remove", "",
                            ShareTemplateCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                            (new ImmutableMap.Builder<String, BaseInputParameter>())
                                    .putAll(baseParams)
                                    .put(SHARE_TEMPLATE_PARAM_NAME, new TextInputParameter(
                                            SHARE_TEMPLATE_PARAM_NAME, "share template name", true, null))
                                    .build(), null)
                                    .setUsageInVisible(true)
                                    .setShortUsage(shareRemoveUsage),
            new CLICommand("modify", "",
                    ShareTemplateCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                    (new ImmutableMap.Builder<String, BaseInputParameter>())
                            .putAll(baseParams)
                            .put(SHARE_TEMPLATE_PARAM_NAME, new TextInputParameter(
                                    SHARE_TEMPLATE_PARAM_NAME, "share template name", true, null))
                            .put(SHARE_TEMPLATE_PARAM_ACCESS_TYPE, new TextInputParameter(
                                    SHARE_TEMPLATE_PARAM_ACCESS_TYPE, "<RO|RW>", false, null))
                            .put(SHARE_TEMPLATE_PARAM_WIRE_SECURITY_ENABLED, new BooleanInputParameter(
                                    SHARE_TEMPLATE_PARAM_WIRE_SECURITY_ENABLED, "<true|false>", false, null))
                            .put(SHARE_TEMPLATE_PARAM_SECURITY_TYPE, new TextInputParameter(
                                    SHARE_TEMPLATE_PARAM_SECURITY_TYPE, "<sys|krb5|krb5i|krb5p> security type not allowed if type is nfsv3",
                                    false, null))
                            .put(SHARE_TEMPLATE_PARAM_SQUASH, new TextInputParameter(
                                    SHARE_TEMPLATE_PARAM_SQUASH,"<No_Root_Squash|Root_Squash|All_Squash>", false, null))
                            .put(SHARE_TEMPLATE_CLIENT_SPECS, new TextInputParameter(
                                    SHARE_TEMPLATE_CLIENT_SPECS,
                                    "comma separated client specs -eg: '192.168.1.10:RW:No_Root_Squash,192.168.1.0/24:RO:Root_Squash,10.0.0.5:RO:Root_Squash'",
                                    false, null))
                            .build(), null)
                .setUsageInVisible(true)
                .setShortUsage(shareModifyUsage),
            new CLICommand("list", "",
                                ShareTemplateCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                                (new ImmutableMap.Builder<String, BaseInputParameter>())
                                        .putAll(baseParams)
                                        .put(START_PARAM_NAME, new IntegerInputParameter(
                                                START_PARAM_NAME, "start", false, 0))
                                        .put(LIMIT_PARAM_NAME, new IntegerInputParameter(
                                                LIMIT_PARAM_NAME, "limit", false, Integer.MAX_VALUE))
                                        .put(FILTER_PARAM_NAME, new FilterInputParameter(
                                                FILTER_PARAM_NAME, "none", false, "none"))
                                        .put(COLUMNS_PARAM_NAME, new TextInputParameter(
                                                COLUMNS_PARAM_NAME, "comma separated column names", false, "all"))
                                        .build(), null).setUsageInVisible(true)
                    .setShortUsage(shareListUsage),
            new CLICommand("info",  "",
                ShareTemplateCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                            (new ImmutableMap.Builder<String, BaseInputParameter>())
                                    .putAll(baseParams)
                                    .put(SHARE_TEMPLATE_PARAM_NAME, new TextInputParameter(
                                            SHARE_TEMPLATE_PARAM_NAME, "share template name", true, null))
                                    .build(), null).setUsageInVisible(true)
                    .setShortUsage(shareInfoUsage),
    };

    /**
     * Usage-only parent command that groups the five template subcommands under "template".
     */
    public static final CLICommand shareTemplateCommands = new CLICommand("template", "template [create|modify|remove|list|info]", CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
            shareTemplateSubCommands).setShortUsage("template [create|modify|remove|list|info]");
}
