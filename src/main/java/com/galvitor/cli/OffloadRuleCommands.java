/*
 * Runs the `rule` CLI commands (create, modify, remove, info and list) for offload rules. Each
 * command becomes a CLDB protobuf RPC sent to the cluster named by -cluster, or to the default
 * cluster when that option is absent. The reply is written as messages, errors or nodes into an
 * OutputHierarchy. executeRealCommand picks the branch by command name. Create and modify first
 * check the rule with ruleLookup, then store the expression in postfix form produced by
 * AceHelper.toPostfix, and info and list turn it back to infix for display. The list path
 * overrides the ListCommand paging hooks and shares the static nameToEnumMap, which
 * verifySortSanity must fill before any sort key is looked up.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.AceHelper;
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
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.OffloadRuleListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.OffloadRuleListResponse;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MaprSecurityException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A single class serves every `rule` subcommand, since each CLICommand below names
 * OffloadRuleCommands as its handler. Each instance is bound to one parsed input and the
 * CLICommand it came from.
 */
public class OffloadRuleCommands extends ListCommand implements CLIInterface {
    /**
     * The ordinals index the two column-name arrays below, so the constant order must match the
     * array order: id is 0, n is 1 and exp is 2.
     */
    enum OffloadRulePropertiesField {
      id, 
      n, 
      exp 
    };
    /**
     * Short column names, chosen by addOffloadRuleProps when -output is exactly "terse".
     */
    static String[] RulePropsFieldShortName = {
        "id", 
        "n",
        "exp"
    };
    
    /**
     * Verbose column names. They are also the lowercase values accepted by -sortby, and they are
     * joined into supportedSortKeys for the help text.
     */
    static String[] RulePropsFieldName = {
        "ruleid", 
        "rulename",
        "expression"
    };
    /**
     * Parallel to RulePropsFieldName: the name at index i sorts by the key at index i.
     * verifySortSanity rejects a length mismatch before it pairs them.
     */
    static CLDBProto.ListSortKey[] TierRuleSortKeys = {
      CLDBProto.ListSortKey.TierRuleId,
      CLDBProto.ListSortKey.TierRuleName,
      CLDBProto.ListSortKey.TierRuleExpression
    };
    /**
     * Stays empty until verifySortSanity runs for a list command. Because it is static, every
     * instance in the process shares it, and repeated puts simply overwrite the same entries.
     */
    static Map<String, CLDBProto.ListSortKey> nameToEnumMap = 
        new HashMap<String, CLDBProto.ListSortKey>();
    
    /**
     * Static fields initialise in textual order, so RulePropsFieldName must stay declared above
     * this line. Otherwise the helper would iterate a null array while the class loads.
     */
    static String supportedSortKeys = populateSupportedSortKeys();
    
    /**
     * Joins the verbose names with "|" and wraps them in angle brackets, giving
     * "<ruleid|rulename|expression>" for the current three names.
     */
    static private String populateSupportedSortKeys() {
        StringBuilder sb = new StringBuilder();
        
        for (String name: RulePropsFieldName) {
            if (sb.length() == 0) {
                sb.append(name);
            } else {
                // The separator goes only before the second and later names, so there is no
                // leading or trailing "|".
                sb.append("|" + name);
            }
        }
        
        return "<" + sb.toString() + ">";
    }

    /**
     * The framework constructs the command, passing the parsed input and the matching CLICommand
     * that executeRealCommand later reads the command name from.
     */
    public OffloadRuleCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    static final public String RULENAME_PARAM_NAME = "name";
    static final public String EXPR_PARAM_NAME = "expr";
    static final public String OUTPUT_PARAM_NAME = "output";
    static final public String SORTBY_PARAM_NAME = "sortby";
    static final public String SORTING_ORDER_PARAM_NAME = "sortorder";
    /**
     * Sort order values are compared case-insensitively, so "ASC" and "Desc" are both accepted.
     */
    static final public String ASCENDING_SORTING_ORDER_PARAM_NAME = "asc";
    static final public String DESCENDING_SORTING_ORDER_PARAM_NAME = "desc"; 
    /**
     * The usage strings are attached through setShortUsage on the matching CLICommand below.
     */
    static final public String ruleCreateUsage = "rule create -name ruleName -expr " +  
            "regular expression of rule [-cluster clustername]";
    static final public String ruleModifyUsage = "rule modify -name ruleName -expr " +  
            "regular expression of rule [-cluster clustername]";
    static final public String ruleListUsage = "rule list [-cluster clustername]";
    static final public String ruleInfoUsage = "rule info -name ruleName [-cluster clustername]";
    static final public String ruleRemoveUsage = "rule remove -name ruleName [-cluster clustername]";
    private static final Logger LOG = Logger.getLogger(
            OffloadRuleCommands.class);
    // cluster is an optional parameter for all rule commands.
    static public Map<String, BaseInputParameter> baseParams =
            new ImmutableMap.Builder<String, BaseInputParameter>()
                        .put("cluster", new TextInputParameter("cluster", 
                                "cluster_name",false, null))
                        .build();
    /**
     * Both name and expr are marked required, and create and modify share this map, so modify
     * cannot be invoked without an expression.
     */
    static public Map<String, BaseInputParameter> ruleParams =
            new ImmutableMap.Builder<String, BaseInputParameter>()
                        .put(RULENAME_PARAM_NAME, new TextInputParameter(
                                RULENAME_PARAM_NAME, "rule name", true, null))
                        .put(EXPR_PARAM_NAME, new TextInputParameter(
                                EXPR_PARAM_NAME, "regular expression of the rule", 
                                true, null))
                        .putAll(baseParams)
                        .build();
    // Rule command
    static final CLICommand ruleCreateCommand = new CLICommand(
            "create", "", OffloadRuleCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                .putAll(ruleParams)
                .build(),
            null).setShortUsage(ruleCreateUsage);
    
    /**
     * Same parameter set as create. The handler differs only in requiring the rule to already
     * exist.
     */
    static final CLICommand ruleModifyCommand = new CLICommand(
            "modify", "", OffloadRuleCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                .putAll(ruleParams)
                .build(),
            null).setShortUsage(ruleModifyUsage);

    /**
     * -output defaults to "verbose". The -sortby help embeds supportedSortKeys. -sortorder is free
     * text that executeRealCommand validates against asc and desc.
     */
    static final CLICommand ruleListCommand = new CLICommand(
            "list", "", OffloadRuleCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                  .put(OUTPUT_PARAM_NAME, new TextInputParameter(OUTPUT_PARAM_NAME, 
                          "verbose", false, "verbose"))
                  .putAll(baseParams)
                  .put(SORTBY_PARAM_NAME, new TextInputParameter(
                                  SORTBY_PARAM_NAME, supportedSortKeys +
                                  ", column names of supported fields.", false, null))
                  .put(SORTING_ORDER_PARAM_NAME, new TextInputParameter(
                                  SORTING_ORDER_PARAM_NAME, "<asc|desc>",
                                  false, null))
                  .build(),
                null).setShortUsage(ruleListUsage);

    /**
     * info takes only the rule name, output format and cluster, with no expression.
     */
    static final CLICommand ruleInfoCommand = new CLICommand(
            "info", "", OffloadRuleCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                .put(RULENAME_PARAM_NAME, new TextInputParameter(
                        RULENAME_PARAM_NAME, "rule name", true, null))
                .put(OUTPUT_PARAM_NAME, new TextInputParameter(OUTPUT_PARAM_NAME, 
                          "verbose", false, "verbose"))
                .putAll(baseParams)
                .build(),
            null).setShortUsage(ruleInfoUsage);

    /**
     * remove sends the request straight to CLDB without a prior lookup.
     */
    static final CLICommand ruleRemoveCommand = new CLICommand(
            "remove", "", OffloadRuleCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .put(RULENAME_PARAM_NAME, new TextInputParameter(
                            RULENAME_PARAM_NAME, "rule name", true, null))
                    .putAll(baseParams)
                    .build(),
            null).setShortUsage(ruleRemoveUsage);

    /**
     * Public array holding the same five subcommands that are nested under ruleCommands.
     */
    static public CLICommand[] ruleCommandsArray = new CLICommand[] {
        ruleCreateCommand, ruleModifyCommand,
        ruleRemoveCommand, ruleListCommand,
        ruleInfoCommand
    };

    /**
     * The parent "rule" command is handled by CLIUsageOnlyCommand and only groups the subcommands.
     * Because all of them share one handler class, dispatch happens on the name in
     * executeRealCommand.
     */
    static final public CLICommand ruleCommands = new CLICommand(
            "rule", "", CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new CLICommand[] {
        ruleCreateCommand, ruleModifyCommand,
        ruleRemoveCommand, ruleListCommand,
        ruleInfoCommand
    }).setShortUsage("rule " +
        "[create|modify|remove|info|list]");

    /**
     * Pairs each display name with its sort key in nameToEnumMap, after confirming both arrays
     * have the same length. A mismatch is logged, printed to stderr and thrown before any RPC is
     * sent. Without this step the map stays empty and every -sortby value would be rejected as
     * invalid.
     */
    private void verifySortSanity(OutputHierarchy out) throws CLIProcessingException {

        // every display field needs a matching sort key
        if (RulePropsFieldName.length != TierRuleSortKeys.length) {
            String errmsg =  "Num of display fields(" + RulePropsFieldName.length +
            ") mismatch num of Sortkeys(" + TierRuleSortKeys.length + "), may cause incorrect listing. Exiting.";
            LOG.error(errmsg);
            System.err.println(errmsg);
            throw new  CLIProcessingException(errmsg);
        }
        
        int i=0;
        for (String name: RulePropsFieldName) {
            // Positional pairing, for example "ruleid" to TierRuleId, "rulename" to TierRuleName
            // and "expression" to TierRuleExpression.
            nameToEnumMap.put(name, TierRuleSortKeys[i++]);
        }
    }

    /**
     * Dispatches on the command name, ignoring case. A name matching no branch returns the empty
     * output. Every subcommand failure, including CLIProcessingExceptions thrown by the helpers,
     * is wrapped in a new CLIProcessingException carrying the original as cause.
     */
    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        OutputHierarchy out = new OutputHierarchy();
        CommandOutput output = new CommandOutput();
        output.setOutput(out);
        String cmd = cliCommand.getCommandName();
        if (cmd.equalsIgnoreCase("list")) {
            // Must run before the sortby check below and before buildNextRequest, because both
            // resolve names through nameToEnumMap.
            verifySortSanity(out);
            try {
                /*
                 * Validate sortby and sortorder params
                 */
                if (isParamPresent(SORTBY_PARAM_NAME)) {
                    String sortbyStr = getParamTextValue(SORTBY_PARAM_NAME, 0);
                    // The value is lowercased before lookup, so "Expression" resolves to
                    // TierRuleExpression, while an unknown word such as "size" yields null. That
                    // produces error 22 and returns before any RPC.
                    CLDBProto.ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());
                    if (sortKey == null) {
                        LOG.error("failed to list sorted volumes, " + sortbyStr
                                + " is not a valid keyword to sort volumes.");
                        out.addError(new OutputError(22, "Invalid sortkey: " + sortbyStr));
                        return output;
                    }
                }
                // -sortorder is only meaningful together with -sortby and must be asc or desc in
                // any case. Each violation is reported as error 22 and stops the command before
                // listing.
                if (isParamPresent(SORTING_ORDER_PARAM_NAME)) {
                    if (!isParamPresent(SORTBY_PARAM_NAME)) {
                        String msg = "Invalid use of sortorder. Must be used with sortby";
                        LOG.error(msg);
                        out.addError(new OutputError(22, msg));
                        return output;
                    }
                    String sortOrder = getParamTextValue(SORTING_ORDER_PARAM_NAME, 0);
                    if (!(sortOrder.equalsIgnoreCase(ASCENDING_SORTING_ORDER_PARAM_NAME) ||
                            sortOrder.equalsIgnoreCase(DESCENDING_SORTING_ORDER_PARAM_NAME))) {
                        String msg = "Invalid value for sortorder. Valid values are "
                                + ASCENDING_SORTING_ORDER_PARAM_NAME + " and "
                                + DESCENDING_SORTING_ORDER_PARAM_NAME;
                        LOG.error(msg);
                        out.addError(new OutputError(22, msg));
                        return output;
                    }
                }
                // The inherited list routine; the paging hooks it relies on are overridden further
                // down in this class.
                list(out);
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } else if (cmd.equalsIgnoreCase("create")) {
            try {
                ruleCreate(out);
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } else if (cmd.equalsIgnoreCase("modify")) {
            try {
                ruleModify(out);
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } else if (cmd.equalsIgnoreCase("info")) {
            try {
                ruleInfo(out);
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } else if (cmd.equalsIgnoreCase("remove")) {
            try {
                ruleRemove(out);
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        }
        return output;
    }

    /**
     * Returns an empty string when -output is not present. Only the exact value "terse" switches
     * to short column names, so any other value renders verbose names.
     */
    private String getOutputParamValue() throws CLIProcessingException {
        return isParamPresent(OUTPUT_PARAM_NAME) ?
                    getParamTextValue(OUTPUT_PARAM_NAME, 0) : "";
    }
    
    /**
     * Returns null when -name is absent. Every subcommand that calls this declares the name as
     * required.
     */
    private String getRuleName() throws CLIProcessingException  {
        return isParamPresent(RULENAME_PARAM_NAME) ?
                  getParamTextValue(RULENAME_PARAM_NAME, 0) : null;
    }
    
    /**
     * Static helper that builds a lookup request from the rule name and credentials, sends it to
     * the given cluster or to the default one when cluster is null, and parses the reply. Callers
     * read the status, treating 0 as "rule exists". A null reply throws inside the try, so it is
     * rewrapped by the generic catch with only its message text.
     */
    public static CLDBProto.OffloadRuleLookupResponse ruleLookup(
            String cluster, Security.CredentialsMsg creds,
            String ruleName) throws CLIProcessingException {
        byte[] data = null;
        CLDBProto.OffloadRuleLookupRequest req =
            CLDBProto.OffloadRuleLookupRequest.newBuilder()
                                    .setRuleName(ruleName)
                                    .setCreds(creds)
                                    .build();
        try {
            // A null cluster selects the sendRequest overload without a cluster argument, which
            // targets the default cluster.
            if (cluster != null) {
                data =
                    CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
                                Common.MapRProgramId.CldbProgramId.getNumber(),
                                CLDBProto.CLDBProg.OffloadRuleLookupProc
                                .getNumber(), req,
                                CLDBProto.OffloadRuleLookupResponse.class);
            } else {
                /*
                 * Rule command without cluster option.
                 * Use default cluster
                 */
                data =
                    CLDBRpcCommonUtils.getInstance().sendRequest(
                                Common.MapRProgramId.CldbProgramId.getNumber(),
                                CLDBProto.CLDBProg.OffloadRuleLookupProc
                                .getNumber(), req,
                                CLDBProto.OffloadRuleLookupResponse.class);
            }
            if (data == null) {
                throw new CLIProcessingException(
                        "Exception while processing RPC");
            }
            // The raw reply bytes are decoded into the lookup response that callers inspect.
            return CLDBProto.OffloadRuleLookupResponse.parseFrom(data);
        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (Exception e) {
            throw new CLIProcessingException("Exception doing rule lookup to CLDB, "
                    + e.getLocalizedMessage());
        }
    }
    
    /**
     * Flow: look the rule up, refuse if it already exists, reject role expressions, convert the
     * expression to postfix, send the create RPC and report the status. The local credentials
     * variable is never read; credentials are fetched with getUserCredentials at each use.
     */
    void ruleCreate(OutputHierarchy out) throws CLIProcessingException  {
        String ruleName = null;
        String cluster = null;
        String credentials = null; 
        String expr = null;
        String exprPostFix = null;

        // Fetch the rule name, and credentials to be used
        if (isParamPresent("cluster")) {
            cluster = getParamTextValue("cluster", 0);
        }
        ruleName = getRuleName();
        
        CLDBProto.OffloadRuleLookupResponse resp =
                ruleLookup(cluster, getUserCredentials(), ruleName);
        // Only an explicit status of 0 counts as existing. A response with no status field lets
        // creation proceed, and an existing rule produces error 17 without any create RPC.
        if ((resp.hasStatus() && resp.getStatus() == 0)) {
            out.addError(new OutputError(17,
                    "OffloadRule " + ruleName + " already exists."));
            return;
        }
        
        if (isParamPresent("expr")) {
            expr = getParamTextValue("expr", 0);
        }
        try {
            // Any expression containing "r:" is rejected through an IOException that the catch
            // below turns into error 10003, before conversion or any create RPC.
            if (expr.contains("r:")) {
                throw new IOException("OffloadRule with roles is not supported");
            }
            try {
                // The expression is stored in postfix form. A conversion failure of any kind
                // becomes error 10003 with the parser's message, and no request is sent.
                exprPostFix = AceHelper.toPostfix(expr);
            } catch (Exception e) {
                out.addError(new OutputError(10003,
                        "Invalid expression '" + expr + "' provided. " + e.getMessage()));
                return;
            }
            CLDBProto.OffloadRuleProperties ruleProperties =
                    CLDBProto.OffloadRuleProperties.newBuilder()
                                       .setRuleName(ruleName)
                                       .setExpression(exprPostFix)
                                       .build();
            
            // Credentials are fetched again here rather than reused from the lookup call.
            CLDBProto.OffloadRuleCreateRequest ruleCreate =
                    CLDBProto.OffloadRuleCreateRequest.newBuilder()
                                      .setRuleProps(ruleProperties)
                                      .setCreds(getUserCredentials())
                                      .build();
            byte[] data = null;
            // The cluster is re-read from the parameters instead of the local variable, but both
            // hold the same value.
            if (isParamPresent("cluster")) {
                data = CLDBRpcCommonUtils.getInstance().
                        sendRequest(getParamTextValue("cluster",0),
                            Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.OffloadRuleCreateProc.getNumber(),
                            ruleCreate, CLDBProto.OffloadRuleCreateResponse.class);
            } else {
                data = CLDBRpcCommonUtils.getInstance().
                        sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.OffloadRuleCreateProc.getNumber(),
                            ruleCreate, CLDBProto.OffloadRuleCreateResponse.class);
            }
            // Unlike ruleLookup, a missing reply here is reported as error 10009 in the output
            // rather than thrown.
            if (data == null) {
                out.addError(new OutputError(10009, 
                        "Couldn't connect to the CLDB service"));
                return;
            }
            CLDBProto.OffloadRuleCreateResponse createResp =
                    CLDBProto.OffloadRuleCreateResponse.parseFrom(data);
            // A nonzero status is reported as that status code together with its Errno text.
            if (createResp.getStatus() == 0) {
                out.addMessage("Successfully created rule: '" + ruleName + "'");
            } else {
                out.addError(new OutputError(createResp.getStatus(),
                                Errno.toString(createResp.getStatus())));
            }
        } catch (InvalidProtocolBufferException e) {
            // InvalidProtocolBufferException is a subclass of IOException, so this catch must stay
            // ahead of the IOException clause. Otherwise Java rejects the later catch as
            // unreachable.
            throw new CLIProcessingException("InvalidProtocolBufferException " + e);
        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (IOException e) {
            // Reached for the "r:" rejection and any other IOException, which are reported as
            // error 10003 rather than thrown.
            out.addError(new OutputError(10003,
                    e.getMessage()));
        } catch (Exception e) {
            throw new CLIProcessingException("Send request Exception", e);
        }
    }
    
    /**
     * Mirrors ruleCreate, except that the rule must already exist. The expression is converted
     * before the roles check, and conversion errors are not handled locally but fall through to
     * the catch clauses below.
     */
    void ruleModify(OutputHierarchy out) throws CLIProcessingException {
        String ruleName = null;
        String cluster = null;
        String credentials = null; 
        String expr = null;

        // Fetch the rule name, credentials and cluster to be used
        if (isParamPresent("cluster")) {
            cluster = getParamTextValue("cluster", 0);
        }
        ruleName = getRuleName();
        
        CLDBProto.OffloadRuleLookupResponse resp = 
                ruleLookup(cluster, getUserCredentials(), ruleName);
        // Only a response carrying a nonzero status counts as missing and yields error 22. A
        // response with no status field lets the modify proceed.
        if ((resp.hasStatus() && resp.getStatus() != 0)) {
            out.addError(new OutputError(22,
                        "OffloadRule " + ruleName + " does not exist."));
            return;
        }

        CLDBProto.OffloadRuleModifyRequest.Builder ruleModify =
                CLDBProto.OffloadRuleModifyRequest.newBuilder();
        
        CLDBProto.OffloadRuleProperties.Builder ruleProperties =
                CLDBProto.OffloadRuleProperties.newBuilder();
        
        ruleProperties.setRuleName(ruleName);
        // expr is a required parameter for modify, so it is read here ahead of the presence test.
        expr = getParamTextValue("expr", 0);
        try {
            if (isParamPresent("expr")) {
                // Without a local catch, an IOException from the conversion becomes error 10003,
                // and any other exception is wrapped and thrown by the last clause.
                ruleProperties.setExpression(AceHelper.toPostfix(expr));
            }
            if (expr.contains("r:")) {
                throw new IOException("OffloadRule with roles is not supported");
            }
            // The properties builder is passed as is; the request builder builds it into the
            // message.
            ruleModify.setRuleProps(ruleProperties);
            ruleModify.setCreds(getUserCredentials());

            byte[] data = null;
            if (isParamPresent("cluster")) {
                data = CLDBRpcCommonUtils.getInstance().
                        sendRequest(getParamTextValue("cluster",0),
                            Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.OffloadRuleModifyProc.getNumber(),
                            ruleModify.build(), CLDBProto.OffloadRuleModifyResponse.class);
            } else {
                data = CLDBRpcCommonUtils.getInstance().
                        sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.OffloadRuleModifyProc.getNumber(),
                            ruleModify.build(), CLDBProto.OffloadRuleModifyResponse.class);
            }
            if (data == null) {
                out.addError(new OutputError(10009, 
                        "Couldn't connect to the CLDB service"));
                return;
            }
        
            CLDBProto.OffloadRuleModifyResponse modifyResp =
                    CLDBProto.OffloadRuleModifyResponse.parseFrom(data);
            if (modifyResp.getStatus() == 0) {
                out.addMessage("Successfully updated rule: '" + ruleName + "'");
            } else {
                out.addError(new OutputError(modifyResp.getStatus(),
                                Errno.toString(modifyResp.getStatus())));
            }
        } catch (InvalidProtocolBufferException e) {
            throw new CLIProcessingException("InvalidProtocolBufferException " + e);
        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (IOException e) {
            out.addError(new OutputError(10003,
                    e.getMessage()));
        } catch (Exception e) {
            throw new CLIProcessingException("Send request Exception", e);
        }  
    }
    
    /**
     * Sends the remove request directly, so a missing rule is reported only through the status
     * CLDB returns. A null reply throws inside the try and is rewrapped by the generic catch.
     */
    void ruleRemove(OutputHierarchy out) throws CLIProcessingException  {
        String ruleName = null;
        String cluster = null;
        byte[] data = null;

        ruleName = getRuleName();
        // Fetch the rule name, credentials and cluster to be used
        if (isParamPresent("cluster")) {
            cluster = getParamTextValue("cluster", 0);
        }

        CLDBProto.OffloadRuleRemoveRequest req =
            CLDBProto.OffloadRuleRemoveRequest.newBuilder()
                                    .setRuleName(ruleName)
                                    .setCreds(getUserCredentials())
                                    .build();
        try {
            if (cluster != null) {
                data =
                    CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
                                Common.MapRProgramId.CldbProgramId.getNumber(),
                                CLDBProto.CLDBProg.OffloadRuleRemoveProc
                                .getNumber(), req,
                                CLDBProto.OffloadRuleRemoveResponse.class);
            } else {
                /*
                 * Rule command without cluster option.
                 * Use default cluster
                 */
                data =
                    CLDBRpcCommonUtils.getInstance().sendRequest(
                                Common.MapRProgramId.CldbProgramId.getNumber(),
                                CLDBProto.CLDBProg.OffloadRuleRemoveProc
                                .getNumber(), req,
                                CLDBProto.OffloadRuleRemoveResponse.class);
            }
            if (data == null) {
                throw new CLIProcessingException(
                        "Exception while processing RPC");
            }
            CLDBProto.OffloadRuleRemoveResponse resp = 
                    CLDBProto.OffloadRuleRemoveResponse.parseFrom(data);
            if (resp.getStatus() == 0) {
                out.addMessage("Successfully deleted rule: '" + ruleName + "'");
            } else if (resp.getStatus() == 1000) {
                LOG.error("Cannot remove " +
                        "rule, as some volumes are still using it.");
                out.addError(new OutputError(10003,
                        "Can not remove " +
                        "rule, as some volumes are still using it."));
            } else {
                out.addError(new OutputError(resp.getStatus(),
                                Errno.toString(resp.getStatus())));
            }
        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (Exception e) {
            throw new CLIProcessingException("Exception doing rule lookup to CLDB, "
                    + e.getLocalizedMessage());
        }
    }
    
    /**
     * Looks the rule up and, if it exists, renders its properties through the same helper the list
     * command uses. It then appends an "inuse" child when the response carries that field.
     */
    void ruleInfo(OutputHierarchy out) throws CLIProcessingException  {
        String ruleName = null;
        String cluster = null;

        ruleName = getRuleName();
        if (isParamPresent("cluster")) {
            cluster = getParamTextValue("cluster", 0);
        }
        
        CLDBProto.OffloadRuleLookupResponse resp =
                ruleLookup(cluster, getUserCredentials(), ruleName);
        // The existence rule matches modify: only an explicit nonzero status is reported as
        // missing, with error 22.
        if ((resp.hasStatus() && resp.getStatus() != 0)) {
            out.addError(new OutputError(22,
                           "OffloadRule " + ruleName + " does not exist."));
            return;
        }
        // The comparison is case-sensitive, so "TERSE" still produces verbose names.
        boolean terse = (getOutputParamValue().equals("terse"));
        OutputNode ruleNode = new OutputNode();
        addOffloadRuleProps(resp.getRuleProps(), terse, out, ruleNode);
        if (resp.hasInUse()) {
            // The child is added after addOffloadRuleProps has already attached ruleNode to out.
            // If expression conversion failed, ruleNode was never attached.
            ruleNode.addChild(new OutputNode("inuse", 
                                 Boolean.toString(resp.getInUse())));
        }
    }

    /**
     * On the first page (prevReq null) the request is built from the parameters: sort key from
     * nameToEnumMap, and sortDescending true only for "desc". Later pages copy the previous
     * request, so the sort settings carry over. The limiter advances only when a previous response
     * exists, and credentials are set on every page.
     */
    @Override
    public OffloadRuleListRequest buildNextRequest(
            MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException 
    {
        CLDBProto.OffloadRuleListRequest.Builder newReqBuilder = null;
        if (prevReq != null){
            newReqBuilder =
                CLDBProto.OffloadRuleListRequest.newBuilder((OffloadRuleListRequest)prevReq);
        }
        else {
            newReqBuilder = CLDBProto.OffloadRuleListRequest.newBuilder();
            if (isParamPresent(SORTBY_PARAM_NAME)) {
                String sortbyStr = getParamTextValue(SORTBY_PARAM_NAME, 0);
                // sortbyStr was already validated in executeRealCommand, so the lookup finds a key
                // there.
                CLDBProto.ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());            newReqBuilder.setSortKey(sortKey);
                
                if (isParamPresent(SORTING_ORDER_PARAM_NAME)) {
                    String sortOrder = getParamTextValue(SORTING_ORDER_PARAM_NAME, 0);
                    // Ascending maps to false. When -sortorder is absent, sortDescending is not
                    // set at all.
                    boolean order = false;
                    if (sortOrder.equalsIgnoreCase(DESCENDING_SORTING_ORDER_PARAM_NAME)) {
                        order = true; // descending order
                    }
                    newReqBuilder.setSortDescending(order);
                }
            }
        }

        if (prevResp != null) {
            // The start comes from the copied previous request's limiter, and the count from how
            // many rules the previous page returned.
            int prevStart = newReqBuilder.getLimiter().getStart();
            int prevCount = ((OffloadRuleListResponse)prevResp).getRulePropsCount();
            newReqBuilder.setLimiter(getNextLimiter(prevStart, prevCount, 0, 1024, 100));
        }
        newReqBuilder.setCreds(getUserCredentials());
        return newReqBuilder.build();
    }

    /**
     * Delegates to the inherited check, using the same 0 and 1024 values passed to getNextLimiter,
     * the previous request's start and the previous page's rule count.
     */
    @Override
    public boolean hasMore(MessageLite prevReq, MessageLite prevResp)
            throws CLIProcessingException {
        return hasMore(0, 1024, ((OffloadRuleListRequest) prevReq).getLimiter().getStart(),
                ((OffloadRuleListResponse) prevResp).getRulePropsCount());
    }
    
    /**
     * Adds id, name and expression children only for fields present in the proto, and turns the
     * stored postfix expression back into infix. If that conversion throws, error 10003 is
     * recorded and the node is never added to out, so the rule is missing from the output.
     */
    void addOffloadRuleProps(CLDBProto.OffloadRuleProperties ruleProperties,
                boolean terse, OutputHierarchy out, OutputNode ruleNode) {
        // For example, terse output labels the name "n", while verbose output labels it
        // "rulename".
        String[] columnName = terse ?  
                RulePropsFieldShortName : RulePropsFieldName; 
        
        if (ruleProperties.hasRuleId()) {
            ruleNode.addChild(new OutputNode(
                    columnName[OffloadRulePropertiesField.id.ordinal()],
                    Integer.toString(ruleProperties.getRuleId())));
        }
        if (ruleProperties.hasRuleName()) {
            ruleNode.addChild(new OutputNode(
                    columnName[OffloadRulePropertiesField.n.ordinal()],
                    ruleProperties.getRuleName()));
        }
        try {
            if (ruleProperties.hasExpression()) {
                ruleNode.addChild(new OutputNode(
                    columnName[OffloadRulePropertiesField.exp.ordinal()],
                    AceHelper.toInfix(ruleProperties.getExpression())));
            }
        } catch (IOException e) {
            out.addError(new OutputError(10003,
                      e.getMessage()));
            return;
        }

        // The node is attached last, so only fully rendered rules reach the output.
        out.addNode(ruleNode);
    }

    /**
     * Renders one node per rule in the page and records the server's total only when the response
     * includes it.
     */
    @Override
    public void processResponse(OutputHierarchy out, MessageLite response)
            throws CLIProcessingException {
        OffloadRuleListResponse resp = (OffloadRuleListResponse) response;
        boolean terse = (getOutputParamValue().equals("terse"));
        for (CLDBProto.OffloadRuleProperties ruleProperties : resp.getRulePropsList()) {
            OutputNode ruleNode = new OutputNode();
            addOffloadRuleProps(ruleProperties, terse, out, ruleNode);
        }
        if (resp.hasTotal()) {
            out.setTotal(resp.getTotal());
        }
    }

    /**
     * Sends one list page to the named cluster, after checking that its name is valid, or to the
     * default cluster. Transport errors, a missing reply and unparsable bytes are all thrown as
     * CLIProcessingException rather than written to the output.
     */
    @Override
    public OffloadRuleListResponse sendRequest(MessageLite request)
            throws CLIProcessingException {
        OffloadRuleListRequest req = (OffloadRuleListRequest) request;
        byte[] replyData = null;

        if (isParamPresent("cluster")) {
            String cluster = getParamTextValue("cluster", 0);
            // This cluster-name check occurs only on the list path; the other subcommands send to
            // the given name directly.
            if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(cluster))
                throw new CLIProcessingException("Invalid cluster: " + cluster);
            try {
                replyData = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
                        Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.OffloadRuleListProc.getNumber(), req,
                        CLDBProto.OffloadRuleListResponse.class);
            } catch (Exception e) {
                throw new CLIProcessingException(e);
            }
        } else {
            try {
                replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.OffloadRuleListProc.getNumber(), req,
                    CLDBProto.OffloadRuleListResponse.class);
            } catch (Exception e) {
                throw new CLIProcessingException(e);
            }
        }

        // A null reply means no page was received, which is thrown rather than treated as an empty
        // list.
        if (replyData != null) {
            try {            
                return CLDBProto.OffloadRuleListResponse.parseFrom(replyData);
            } catch (InvalidProtocolBufferException ipbe) {
                throw new CLIProcessingException(
                        "Exception while parsing the RPC response data into OffloadRuleListResponse proto object.",
                        ipbe);
            }
        } else {
            throw new CLIProcessingException(
                    "Failed to get list of rules for this cluster");
        }
    }
}
