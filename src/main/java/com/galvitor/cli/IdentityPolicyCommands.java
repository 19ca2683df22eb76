/*
 * Implements the "policy" command group of the CLI, whose subcommands create, modify, remove,
 * attach, detach, describe, list and map identity policies, and report a user's allowed actions.
 * The framework builds one instance per invocation for the chosen subcommand. executeRealCommand
 * first runs initialize, which fills the credentials, cluster name and user/group/role helpers
 * that later lookups share, and then dispatches on the subcommand name. Each handler reads its
 * options, turns user, group and role names into numeric ids, sends a protobuf request to the
 * policy server, and writes messages, errors or formatted nodes into a CommandOutput. Listing goes
 * through the inherited list routine and the paging callbacks overridden at the end.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.policyserverutils.PolicyServerRpcCommonUtils;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.policyserver.iam.IamSupportUtils;
import com.galvitor.fs.proto.PolicyServerProto;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.IamRolesHelper;
import com.galvitor.security.UnixUserGroupHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One instance serves one subcommand run and keeps the parsed input and the selected CLICommand.
 * Extending ListCommand provides the paging machinery and the parameter accessors (isParamPresent,
 * getParamTextValue, getNextLimiter, hasMore) used throughout. Implementing CLIInterface lets the
 * command definitions below name this class as their executor.
 */
public class IdentityPolicyCommands extends ListCommand implements CLIInterface {
    private static final Logger LOG = Logger.getLogger(com.galvitor.cli.IdentityPolicyCommands.class);
    //--------------------------------------------------------------------------- Command Parameters
    private static final String IDENTITY_POLICY_PARAM_NAME = "name";
    /**
     * These option names are both the keys of the parameter maps below and the strings passed to
     * isParamPresent and getParam*Value. Renaming one here changes both the command-line spelling
     * and the lookup key together.
     */
    private static final String IDENTITY_POLICY_PARAM_USERNAME = "username";
    private static final String IDENTITY_POLICY_PARAM_IS_FILE = "is_file";
    private static final String IDENTITY_POLICY_PARAM_POLICY = "content";
    private static final String IDENTITY_POLICY_PARAM_USERS = "users";
    private static final String IDENTITY_POLICY_PARAM_GROUPS = "groups";
    private static final String START_PARAM = "start";
    private static final String LIMIT_PARAM = "limit";
    /**
     * Per-request batch size handed to getNextLimiter, both when the first list request is built
     * and when each later one is built. A large -limit is therefore fetched in several round trips
     * rather than in one reply.
     */
    private static final int NUM_IAM_POLICIES_PER_RPC = 100;
    private static final String IDENTITY_POLICY_PARAM_ROLES = "roles";
    private static final String IDENTITY_POLICY_ACTION_MAPS = "actionmaps";
    //--------------------------------------------------------------------------- date & time
    private static final String DATE_FOMRAT = "yyyy-MM-dd HH:mm:ss";
    /**
     * A single shared formatter for created and updated times. DateFormat.format(Object) treats a
     * numeric epoch value as milliseconds since the epoch and renders it in the JVM's default time
     * zone, using a 24-hour clock because of the "HH" in the pattern.
     */
    private static final DateFormat dateFormat = new SimpleDateFormat(DATE_FOMRAT);
    //---------------------------------------------------------------------------

    Security.CredentialsMsg creds;

    /**
     * Supplies the label for every node that formatIdentityPolicyInfo, formatIdentityInfoList and
     * processResponse emit; they read only getName(false) from each entry. A field enum missing
     * from this map would make fieldTable.get return null and fail while formatting. Guava's
     * builder rejects duplicate keys when build runs, so each enum value may appear only once.
     */
    private static Map<PolicyServerProto.IdentityPolicyInfoFields, FieldInfo> fieldTable
            = new ImmutableMap.Builder<PolicyServerProto.IdentityPolicyInfoFields, FieldInfo>()
            .put(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyName,          new FieldInfo(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyName.getNumber(),          "n", "Name",      String.class))
            .put(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyId,            new FieldInfo(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyId.getNumber(),            "id", "Id",        Long.class))
            .put(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyStatus,        new FieldInfo(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyStatus.getNumber(),        "status", "Status", String.class))
            .put(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyDescription,   new FieldInfo(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyDescription.getNumber(),   "desc", "Description", String.class))
            .put(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyVersion,       new FieldInfo(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyVersion.getNumber(),       "version", "Version", String.class))
            .put(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyActive,        new FieldInfo(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyActive.getNumber(),        "active", "Active", Boolean.class))
            .put(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyOwner,         new FieldInfo(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyOwner.getNumber(),         "owner", "Owner", String.class))
            .put(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyCreated,       new FieldInfo(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyCreated.getNumber(),       "created", "Created", String.class))
            .put(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyUpdated,       new FieldInfo(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyUpdated.getNumber(),       "updated", "Updated", String.class))
            .put(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyStatement,     new FieldInfo(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyStatement.getNumber(),     "stmt", "Statement", String.class))
            .put(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyStatementIdentifier,   new FieldInfo(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyStatementIdentifier.getNumber(),   "sid", "Sid", String.class))
            .put(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyStatementEffect,       new FieldInfo(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyStatementEffect.getNumber(),       "effect", "Effect", String.class))
            .put(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyResource,      new FieldInfo(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyResource.getNumber(),      "resc", "Resource", String.class))
            .put(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyResourceAction,        new FieldInfo(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyResourceAction.getNumber(),        "actn", "Action", String.class))
            .put(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyIdentities,        new FieldInfo(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyIdentities.getNumber(),        "identities", "Identities", String.class))
            .put(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyUsers,         new FieldInfo(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyUsers.getNumber(),         "u", "Users", String.class))
            .put(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyGroups,        new FieldInfo(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyGroups.getNumber(),        "g", "Groups", String.class))
            .put(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyRoles,         new FieldInfo(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyRoles.getNumber(),         "r", "Roles", String.class))
            .build();


    //--------------------------------------------------------------------------- Command Parameters
    private static Map<String, BaseInputParameter> nameParams = new ImmutableMap.Builder<String, BaseInputParameter>()
                                                                                .put(IDENTITY_POLICY_PARAM_NAME, new TextInputParameter(IDENTITY_POLICY_PARAM_NAME, "<Policy Name>",true, null))
                                                                                .build();

    /**
     * Required option that holds either the policy JSON itself or a path to a JSON file. Which of
     * the two it is depends solely on -is_file, as resolved by getPolicyContent.
     */
    private static Map<String, BaseInputParameter> contentParams = new ImmutableMap.Builder<String, BaseInputParameter>()
                                                                                .put(IDENTITY_POLICY_PARAM_POLICY, new TextInputParameter(IDENTITY_POLICY_PARAM_POLICY, "(JSON String | JSON File)",true, null))
                                                                                .build();

    /**
     * Optional boolean option with a default of false. When it is left out, -content is sent
     * verbatim as policy text.
     */
    private static Map<String, BaseInputParameter> isFileParams = new ImmutableMap.Builder<String, BaseInputParameter>()
            .put(IDENTITY_POLICY_PARAM_IS_FILE, new BooleanInputParameter(IDENTITY_POLICY_PARAM_IS_FILE, "(true|false)",false, false))
            .build();

    /**
     * Optional comma-separated user names. getValues splits the list and trims each entry;
     * getIdsFromNames then resolves the entries through the Unix user lookup.
     */
    private static Map<String, BaseInputParameter> userParams = new ImmutableMap.Builder<String, BaseInputParameter>()
            .put(IDENTITY_POLICY_PARAM_USERS, new TextInputParameter(IDENTITY_POLICY_PARAM_USERS, "<List of Users>",false, null))
            .build();

    /**
     * Optional comma-separated group names, parsed and resolved the same way as users but through
     * the group lookup.
     */
    private static Map<String, BaseInputParameter> groupParams = new ImmutableMap.Builder<String, BaseInputParameter>()
            .put(IDENTITY_POLICY_PARAM_GROUPS, new TextInputParameter(IDENTITY_POLICY_PARAM_GROUPS, "<List of Groups>",false, null))
            .build();

    /**
     * Optional comma-separated role names, resolved through the IAM role helper, which is bound to
     * the current cluster.
     */
    private static Map<String, BaseInputParameter> roleParams = new ImmutableMap.Builder<String, BaseInputParameter>()
            .put(IDENTITY_POLICY_PARAM_ROLES, new TextInputParameter(IDENTITY_POLICY_PARAM_ROLES, "<List of Roles>",false, null))
            .build();
    //--------------------------------------------------------------------------------------------

    //--------------------------------------------------------------------------------------- Usage
    private static final String createIdentityPolicyUsage = "policy create -name <policy name>" +
                                                        "-is_file <true|false, default:false>"+
                                                        "-content <string data | json file>";

    private static final String modifyIdentityPolicyUsage = "policy modify -name <policy name>" +
                                                        "-is_file <true|false, default:false>"+
                                                        "-content <string data | json file>";

    private static final String infoIdentityPolicyUsage = "policy info -name <policy name>";

    private static final String listIdentityPolicyUsage = "policy list [ "+
                                                        "-start start. default: 0 ]"+
                                                        "[ -limit limit (default:2147483647)] ";

    private static final String removeIdentityPolicyUsage = "policy remove -name <policy name>";

    private static final String assignIdentityPolicyUsage= "policy attach -name <policy name> " +
                                                        "-users <list of users> "+
                                                        "-groups <list of groups> "+
                                                        "-roles <list of roles>";
    private static final String unassignIdentityPolicyUsage= "policy detach -name <policy name> " +
                                                        "-users <list of users> "+
                                                        "-groups <list of groups> "+
                                                        "-roles <list of roles>";

    private static final String getAttachedIdentityPoliciesUsage = "policy mapping " +
                                                         "-users <list of users> "+
                                                         "-groups <list of groups> "+
                                                          "-roles <list of roles>";

    //--------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------- Commands
    private static final CLICommand getUserActionsCommand       = new CLICommand("getuseractions",      "", com.galvitor.cli.IdentityPolicyCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                                                                    new ImmutableMap.Builder<String, BaseInputParameter>()
                                                                            .put(IDENTITY_POLICY_PARAM_USERNAME, new TextInputParameter(IDENTITY_POLICY_PARAM_USERNAME, "<user name>",true, null))
                                                                            .build(),null)
    .setShortUsage("policy getuseractions -username <user name>");

    /**
     * Each subcommand definition names this class as its executor. The first argument is the name
     * that executeRealCommand compares case-insensitively, so a subcommand renamed here also needs
     * its branch renamed there. Create takes the name, content and is_file options.
     */
    private static final CLICommand createIdentityPolicyCommand = new CLICommand("create",      "", com.galvitor.cli.IdentityPolicyCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .putAll(nameParams)
                    .putAll(contentParams)
                    .putAll(isFileParams)
                    .build(),
            null)
            .setShortUsage("policy create -name <policy name>" +
                    "-is_file <true|false, default:false>"+
                    "-content <string data | json file>");


    /**
     * Modify takes the same options as create. The server receives the full replacement content
     * rather than a partial change.
     */
    private static final CLICommand modifyIdentityPolicyCommand = new CLICommand("modify",      "", com.galvitor.cli.IdentityPolicyCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .putAll(nameParams)
                    .putAll(contentParams)
                    .putAll(isFileParams)
                    .build(),null)
            .setShortUsage("policy modify -name <policy name>" +
                    "-is_file <true|false, default:false>"+
                    "-content <string data | json file>");

    /**
     * Info needs only the policy name. Its output is the verbose form, which includes each
     * statement.
     */
    private static final CLICommand infoIdentityPolicyCommand = new CLICommand("info",         "", com.galvitor.cli.IdentityPolicyCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .putAll(nameParams)
                    .build(),
            null)
            .setShortUsage("policy info -name <policy name>");


    /**
     * The start default of 0 and the limit default of Integer.MAX_VALUE match the fallbacks in
     * getStartParamValue and getLimitParamValue. Leaving both out therefore requests every policy
     * from the first one on, in batches of NUM_IAM_POLICIES_PER_RPC.
     */
    private static final CLICommand listIdentityPolicyCommand = new CLICommand("list",         "", com.galvitor.cli.IdentityPolicyCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .put(START_PARAM, new IntegerInputParameter(START_PARAM,"<Start>", false, 0))
                    .put(LIMIT_PARAM, new IntegerInputParameter(LIMIT_PARAM,"<Limit>", false, Integer.MAX_VALUE))
                    .build(),
            null)
            .setShortUsage("policy list [ "+
                    "-start start. default: 0 ]"+
                    "[ -limit limit (default:2147483647)] ");

    /**
     * Remove sends only the policy name to the server.
     */
    private static final CLICommand removeIdentityPolicyCommand = new CLICommand("remove",     "", com.galvitor.cli.IdentityPolicyCommands.class,  CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .putAll(nameParams)
                    .build(),
            null)
            .setShortUsage("policy remove -name <policy name>");


    /**
     * Mapping takes no policy name. It reports, for each given user, group or role, the policies
     * attached to it, and at least one of the three lists must resolve to an identity.
     */
    private static final CLICommand getAttachedIdentityPoliciesCommand = new CLICommand("mapping",  "", com.galvitor.cli.IdentityPolicyCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .putAll(userParams)
                    .putAll(groupParams)
                    .putAll(roleParams)
                    .build(),
            null)
            .setShortUsage("policy mapping " +
                    "-users <list of users> "+
                    "-groups <list of groups> "+
                    "-roles <list of roles>");


    /**
     * Attach and detach share one option set: a required policy name plus optional users, groups
     * and roles. The handlers reject the call if none of the three lists is given.
     */
    private static final CLICommand assignIdentityPolicyCommand = new CLICommand("attach",      "", com.galvitor.cli.IdentityPolicyCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .putAll(nameParams)
                    .putAll(userParams)
                    .putAll(groupParams)
                    .putAll(roleParams)
                    .build(),
            null)
            .setShortUsage("policy attach -name <policy name> " +
                    "-users <list of users> "+
                    "-groups <list of groups> "+
                    "-roles <list of roles>");

    private static final CLICommand unassignIdentityPolicyCommand = new CLICommand("detach",    "", com.galvitor.cli.IdentityPolicyCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .putAll(nameParams)
                    .putAll(userParams)
                    .putAll(groupParams)
                    .putAll(roleParams)
                    .build(),
            null)
            .setShortUsage("policy detach -name <policy name> " +
                    "-users <list of users> "+
                    "-groups <list of groups> "+
                    "-roles <list of roles>");
    //--------------------------------------------------------------------------------------------

    //----------------------------------------------------------------------------- IAM Policy Command
    public static final CLICommand IdentityPolicyCommands = new CLICommand("policy", "", CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE, new CLICommand[] {
            createIdentityPolicyCommand,
            getUserActionsCommand,
            modifyIdentityPolicyCommand,
                removeIdentityPolicyCommand,
                infoIdentityPolicyCommand,
                listIdentityPolicyCommand,
                assignIdentityPolicyCommand,
                unassignIdentityPolicyCommand,
                getAttachedIdentityPoliciesCommand
        }).setShortUsage("policy [create|modify|remove|attach|detach|info|list]");

    //----------------------------------------------------------------------------- private variables

    private ProcessedInput processedInput;

    /**
     * Its getCommandName result selects the handler in executeRealCommand.
     */
    private CLICommand cliCommand;
    /**
     * Built in initialize. Used for user and group name/id conversions and for showing owner
     * names.
     */
    private UnixUserGroupHelper uugh;
    /**
     * Built in initialize for the current cluster and used for role name/id conversions. It must
     * exist before any role lookup, which is why initialize runs before dispatch.
     */
    private IamRolesHelper imrh;
    /**
     * Name of the current cluster, as read in initialize. It is needed to construct the role
     * helper.
     */
    private String cluster;
    //---------------------------------------------------------------------------------------
    public IdentityPolicyCommands(ProcessedInput pi, CLICommand cliCommand) throws CLIProcessingException {

        // The superclass receives the same input and command, so inherited parameter accessors and
        // paging helpers see the same arguments as this class.
        super(pi,cliCommand);
        this.processedInput = pi;
        this.cliCommand = cliCommand;
    }

    /**
     * Fills the per-run state in a fixed order: credentials, cluster name, the user/group helper,
     * the role helper (which needs the cluster name) and finally RPC setup. Any failure in these
     * steps, including a negative port, is logged and rethrown as one CLIProcessingException, so
     * no subcommand runs with partial state.
     */
    void initialize() throws CLIProcessingException {

        // set up the user/group and role helpers
        // call the rpc initialization
        try {
            creds = getUserCredentials();
            cluster = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
            uugh = new UnixUserGroupHelper();
            imrh = new IamRolesHelper(cluster);
            // Rpc.initialize reports failure through a negative return value rather than an
            // exception. Turning that into an IOException routes it into the same catch block as
            // the other setup errors.
            int port = Rpc.initialize(0, 0, null);
            if (port < 0) {
                throw new IOException("Error in RPC initialize");
            }
        }
        catch(Exception exp)
        {
            // Setup errors are logged and stop the command before any operation runs.
            LOG.error("Exception while initializing RPC " + exp);
            throw new CLIProcessingException("Exception while initializing RPC", exp);
        }
    }

    /**
     * Runs initialize, then picks the handler by a case-insensitive match on the subcommand name.
     * Each branch wraps any exception in a CLIProcessingException whose message names the
     * operation. Errors that a handler reports itself (bad names, server status) come back inside
     * the returned CommandOutput rather than as exceptions.
     */
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        // call rpc init
        initialize();

        String cmd = this.cliCommand.getCommandName();

        if(cmd.equalsIgnoreCase("create")){

            try {
                return createIdentityPolicy();
            }
            catch(Exception e){
                throw new CLIProcessingException("Create Identity Policy Exception",e);
            }
        }
        else if(cmd.equalsIgnoreCase("modify")){

            try {
                return modifyIdentityPolicy();
            }
            catch(Exception e){
                throw new CLIProcessingException("Modify Identity Policy Exception",e);
            }
        }
        else if(cmd.equalsIgnoreCase("remove")){

            try {
                return deleteIdentityPolicy();
            }
            catch(Exception e){
                throw new CLIProcessingException("Remove Identity Policy Exception",e);
            }
        }
        else if(cmd.equalsIgnoreCase("attach")){

            try {
                return assignIdentityPolicy();
            }
            catch(Exception e){
                throw new CLIProcessingException("Attach Identity Policy Exception",e);
            }
        }
        else if(cmd.equalsIgnoreCase("detach")){

            try {
                return unassignIdentityPolicy();
            }
            catch(Exception e){
                throw new CLIProcessingException("Detach Identity Policy Exception",e);
            }
        }

        else if(cmd.equalsIgnoreCase("info")){

            try {
                return infoIdentityPolicy();
            }
            catch(Exception e){
                throw new CLIProcessingException("Info Identity Policy Exception",e);
            }
        }

        else if(cmd.equalsIgnoreCase("list")){

            try {
                return listIdentityPolicy();
            }
            catch(Exception e){
                throw new CLIProcessingException("List Identity Policies Exception",e);
            }
        }

        else if(cmd.equalsIgnoreCase("mapping")){

            try {
                return getIdentityPolicyMappings();
            }
            catch(Exception e){
                throw new CLIProcessingException("Get Identity Policy Mappings Exception",e);
            }
        }

        else if(cmd.equalsIgnoreCase("getuseractions")){

            try {
                return getUserActions();
            }
            catch(Exception e){
                throw new CLIProcessingException("Fetch user identity policy Exception",e);
            }
        }

        // Reached only when the subcommand name matches none of the branches above. The failure is
        // returned as plain text instead of being thrown.
        return new TextCommandOutput("Identity Policy command failed".getBytes());
    }


    /**
     * Reads the name and content, sends a create request, and turns the reply into a success
     * message or an error. A content-read failure and a missing reply are reported as output
     * errors and end the command without throwing; a parse failure of the reply propagates to
     * executeRealCommand.
     */
    private CommandOutput createIdentityPolicy() throws Exception {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        // get the name,data and send to policy server
        String policyName  = getPolicyName();
        boolean isFile  = getIsFileParamValue();
        String strContent = null;
        try {
            // File-read problems, such as a missing path, are caught here so they appear as a
            // command error carrying the exception text rather than as a thrown exception.
            strContent = getPolicyContent(isFile);
        }
        catch(Exception exp)
        {
            out.addError(new OutputHierarchy.OutputError(
                    22, "Failed to fetch Identity Policy contents "  + exp.getLocalizedMessage()));
            return output;
        }
        byte[] data = null;

        // The credentials are fetched again through getUserCredentials for the request, separately
        // from the copy that initialize stored in creds.
        PolicyServerProto.IdentityPolicyCreateRequest req = PolicyServerProto.IdentityPolicyCreateRequest.newBuilder().setCreds(getUserCredentials())
                .setPolicyName(policyName)
                .setPolicyData(strContent)
                .build();

        // Returns null when the proc number has no response class in sendRequestToPolicyServer or
        // when no reply bytes come back. Both cases are reported below as the same send failure.
        data = sendRequestToPolicyServer(PolicyServerProto.SecurityPolicyProc.IdentityPolicyCreateProc.getNumber(), req, out);

        if(data == null)
        {
            out.addError(new OutputHierarchy.OutputError(
                    10009, "Failed to send RPC to Policy Sever"));
            return output;
        }
        PolicyServerProto.IdentityPolicyCreateResponse resp = PolicyServerProto.IdentityPolicyCreateResponse.parseFrom(data);
        // Status 0 means success. Any other status becomes the error code, with the server's error
        // text and suggested user action appended when present. For example, status 5 with error
        // "exists" and no user message yields "Failed to create Identity Policy 'p1' error:
        // exists".
        if(resp.getStatus() == 0)
        {
            out.addMessage("Identity Policy '" + policyName + "' created successfully");
        }
        else{
            String errMsg =  "Failed to create Identity Policy '" + policyName + "'";
            if(resp.hasErrMsg()) {
                errMsg += (" error: " + resp.getErrMsg());
            }
            if(resp.hasUsrMsg()) {
                errMsg += " , user action: " + resp.getUsrMsg();
            }
            out.addError(new OutputHierarchy.OutputError(
                    resp.getStatus(), errMsg));
        }
        return output;
    }

    /**
     * Same flow as createIdentityPolicy, except that it builds a modify request and sends it under
     * the modify proc number. The full content read from -content or the file replaces the stored
     * policy text on the server.
     */
    private CommandOutput modifyIdentityPolicy() throws Exception {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        // get the name,data and send to policy server
        String policyName  = getPolicyName();
        boolean isFile  = getIsFileParamValue();
        String strContent = null;
        try {
            // As in create, a failure to read the content is reported with code 22 and stops the
            // command before any request is sent.
            strContent = getPolicyContent(isFile);
        }
        catch(Exception exp)
        {
            out.addError(new OutputHierarchy.OutputError(
                    22, "Failed to fetch Identity Policy contents "  + exp.getLocalizedMessage()));
            return output;
        }

        byte[] data = null;

        PolicyServerProto.IdentityPolicyModifyRequest req = PolicyServerProto.IdentityPolicyModifyRequest.newBuilder().setCreds(getUserCredentials())
                .setPolicyName(policyName)
                .setPolicyData(strContent)
                .build();

        data = sendRequestToPolicyServer(PolicyServerProto.SecurityPolicyProc.IdentityPolicyModifyProc.getNumber(), req, out);

        if(data == null)
        {
            out.addError(new OutputHierarchy.OutputError(
                    10009, "Failed to send RPC to Policy Sever"));
            return output;
        }
        PolicyServerProto.IdentityPolicyModifyResponse resp = PolicyServerProto.IdentityPolicyModifyResponse.parseFrom(data);
        if(resp.getStatus() == 0)
        {
            out.addMessage("Identity Policy '" + policyName + "' modified successfully");
        }
        else{
            String errMsg =  "Failed to modify Identity Policy '" + policyName + "'";
            if(resp.hasErrMsg()) {
                errMsg += (" error: " + resp.getErrMsg());
            }
            if(resp.hasUsrMsg()) {
                errMsg += " , user action: " + resp.getUsrMsg();
            }

            out.addError(new OutputHierarchy.OutputError(
                    resp.getStatus(), errMsg));
        }
        return output;
    }

    /**
     * Sends only the policy name under the delete proc number. It reports success or the server's
     * status and messages in the same format as create.
     */
    private CommandOutput deleteIdentityPolicy() throws Exception {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        // get the name and send to policy server
        String policyName  = getPolicyName();

        byte[] data = null;

        PolicyServerProto.IdentityPolicyDeleteRequest req = PolicyServerProto.IdentityPolicyDeleteRequest.newBuilder().setCreds(getUserCredentials())
                .setPolicy(policyName)
                .build();

        data = sendRequestToPolicyServer(PolicyServerProto.SecurityPolicyProc.IdentityPolicyDeleteProc.getNumber(), req, out);

        if(data == null)
        {
            out.addError(new OutputHierarchy.OutputError(
                    10009, "Failed to send RPC to Policy Sever"));
            return output;
        }
        PolicyServerProto.IdentityPolicyDeleteResponse resp = PolicyServerProto.IdentityPolicyDeleteResponse.parseFrom(data);
        if(resp.getStatus() == 0)
        {
            out.addMessage("Identity Policy '" + policyName + "' removed successfully");
        }
        else{
            String errMsg =  "Failed to remove Identity Policy '" + policyName + "'";
            if(resp.hasErrMsg()) {
                errMsg += (" error: " + resp.getErrMsg());
            }
            if(resp.hasUsrMsg()) {
                errMsg += " , user action: " + resp.getUsrMsg();
            }
            out.addError(new OutputHierarchy.OutputError(
                    resp.getStatus(), errMsg));
        }
        return output;
    }

    /**
     * Resolves the user, group and role lists, in that order, into one set of typed identities and
     * then sends a single attach request. The first list containing a name that cannot be resolved
     * stops the command; getIdsFromNames has already added the error, and nothing is sent for
     * lists that were valid. Duplicate names collapse because both names and identities are kept
     * in sets.
     */
    private CommandOutput assignIdentityPolicy() throws Exception {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);


        HashSet<PolicyServerProto.IdentityInfoMsg> identities = new HashSet<PolicyServerProto.IdentityInfoMsg>();

        String policy = getPolicyName();

        // get the names of users
        String users = getUsers();
        if(users != null) {
            // A comma-separated value such as "u1, u2,u1" becomes the set {u1, u2} after splitting
            // and trimming.
            HashSet<String> userNames = getValues(users, ",");
            HashSet<Integer> userIds = getIdsFromNames(PolicyServerProto.IdentityType.User, userNames, out);
            // A null result means getIdsFromNames already recorded why a name failed. An empty set
            // can only come from an empty name set, and it also stops the command here.
            if (userIds == null || userIds.isEmpty()) {
                return output;
            }
            identities.addAll(IamSupportUtils.getIdentities(userIds, PolicyServerProto.IdentityType.User));
        }

        // get the names of groups
        String groups = getGroups();
        if(groups != null) {
            HashSet<String> groupNames = getValues(groups, ",");
            HashSet<Integer> groupIds = getIdsFromNames(PolicyServerProto.IdentityType.Group, groupNames, out);
            if (groupIds == null || groupIds.isEmpty()) {
                return output;
            }
            identities.addAll(IamSupportUtils.getIdentities(groupIds, PolicyServerProto.IdentityType.Group));
        }

        // get the names of roles
        String roles = getRoles();
        if(roles != null) {
            HashSet<String> roleNames = getValues(roles, ",");
            HashSet<Integer> roleIds = getIdsFromNames(PolicyServerProto.IdentityType.Role, roleNames, out);
            if (roleIds == null || roleIds.isEmpty()) {
                return output;
            }
            identities.addAll(IamSupportUtils.getIdentities(roleIds, PolicyServerProto.IdentityType.Role));
        }

        // Reached when none of -users, -groups or -roles was given. The attach request always
        // needs at least one identity.
        if(identities.isEmpty()){
            out.addError(new OutputHierarchy.OutputError(
                    22, "No Users, Groups or Roles specified"));
            return output;
        }

        byte[] data = null;

        // The policy goes by name and the identities go as the set built above. Set iteration
        // order decides the order of identities in the request.
        PolicyServerProto.IdentityPolicyAssignRequest req = PolicyServerProto.IdentityPolicyAssignRequest.newBuilder().setCreds(getUserCredentials())
                .setPolicy(policy)
                .addAllIdentities(identities)
                .build();

        data = sendRequestToPolicyServer(PolicyServerProto.SecurityPolicyProc.IdentityPolicyAssignProc.getNumber(), req, out);

        if(data == null)
        {
            out.addError(new OutputHierarchy.OutputError(
                    10009, "Failed to send RPC to Policy Sever"));
            return output;
        }
        PolicyServerProto.IdentityPolicyAssignResponse resp = PolicyServerProto.IdentityPolicyAssignResponse.parseFrom(data);
        if(resp.getStatus() == 0)
        {
            out.addMessage("Identity Policy '" + policy + "' attached successfully");
        }
        else{
            String errMsg =  "Failed to attach Identity Policy '" + policy + "'";
            if(resp.hasErrMsg()) {
                errMsg += (" error: " + resp.getErrMsg());
            }
            if(resp.hasUsrMsg()) {
                errMsg += " , user action: " + resp.getUsrMsg();
            }

            out.addError(new OutputHierarchy.OutputError(
                    resp.getStatus(), errMsg));
        }
        return output;
    }

    /**
     * Mirror of assignIdentityPolicy: the same name resolution, the same early exits and the same
     * empty check, but it builds an unassign request under the detach proc number and reports
     * "detached" on success.
     */
    private CommandOutput unassignIdentityPolicy() throws Exception {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        HashSet<PolicyServerProto.IdentityInfoMsg> identities = new HashSet<PolicyServerProto.IdentityInfoMsg>();

        String policy = getPolicyName();

        // get the names of users
        String users = getUsers();
        if(users != null) {
            HashSet<String> userNames = getValues(users, ",");
            HashSet<Integer> userIds = getIdsFromNames(PolicyServerProto.IdentityType.User, userNames, out);
            if (userIds == null || userIds.isEmpty()) {
                return output;
            }
            identities.addAll(IamSupportUtils.getIdentities(userIds, PolicyServerProto.IdentityType.User));
        }

        // get the names of groups
        String groups = getGroups();
        if(groups != null) {
            HashSet<String> groupNames = getValues(groups, ",");
            HashSet<Integer> groupIds = getIdsFromNames(PolicyServerProto.IdentityType.Group, groupNames, out);
            if (groupIds == null || groupIds.isEmpty()) {
                return output;
            }
            identities.addAll(IamSupportUtils.getIdentities(groupIds, PolicyServerProto.IdentityType.Group));
        }

        // get the names of roles
        String roles = getRoles();
        if(roles != null) {
            HashSet<String> roleNames = getValues(roles, ",");
            HashSet<Integer> roleIds = getIdsFromNames(PolicyServerProto.IdentityType.Role, roleNames, out);
            if (roleIds == null || roleIds.isEmpty()) {
                return output;
            }
            identities.addAll(IamSupportUtils.getIdentities(roleIds, PolicyServerProto.IdentityType.Role));
        }

        // Without any users, groups or roles there is nothing to detach, so the command ends here
        // with code 22 before any request is sent.
        if(identities.isEmpty()){
            out.addError(new OutputHierarchy.OutputError(
                    22, "No Users, Groups or Roles specified"));
            return output;
        }

        byte[] data = null;

        PolicyServerProto.IdentityPolicyUnassignRequest req = PolicyServerProto.IdentityPolicyUnassignRequest.newBuilder().setCreds(getUserCredentials())
                .setPolicy(policy)
                .addAllIdentities(identities)
                .build();

        data = sendRequestToPolicyServer(PolicyServerProto.SecurityPolicyProc.IdentityPolicyUnassignProc.getNumber(), req, out);

        if(data == null)
        {
            out.addError(new OutputHierarchy.OutputError(
                    10009, "Failed to send RPC to Policy Sever"));
            return output;
        }
        PolicyServerProto.IdentityPolicyUnassignResponse resp = PolicyServerProto.IdentityPolicyUnassignResponse.parseFrom(data);
        if(resp.getStatus() == 0)
        {
            out.addMessage("Identity Policy '" + policy + "' detached successfully");
        }
        else{
            String errMsg =  "Failed to detach Identity Policy '" + policy + "'";
            if(resp.hasErrMsg()) {
                errMsg += (" error: " + resp.getErrMsg());
            }
            if(resp.hasUsrMsg()) {
                errMsg += " , user action: " + resp.getUsrMsg();
            }

            out.addError(new OutputHierarchy.OutputError(
                    resp.getStatus(), errMsg));
        }
        return output;
    }

    /**
     * Fetches one policy by name and, on status 0, formats it in verbose mode so that its
     * statements, resources and actions appear along with the basic fields and the attached
     * identities. A non-zero status is reported with the server messages, the same way as in
     * create.
     */
    private CommandOutput infoIdentityPolicy() throws Exception, CLIProcessingException{
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        // get the name and send the info request to server
        String policyName  = getPolicyName();

        byte[] data = null;

        PolicyServerProto.IdentityPolicyInfoRequest req = PolicyServerProto.IdentityPolicyInfoRequest.newBuilder().setCreds(getUserCredentials())
                .setPolicy(policyName)
                .build();

        data = sendRequestToPolicyServer(PolicyServerProto.SecurityPolicyProc.IdentityPolicyInfoProc.getNumber(), req, out);

        if(data == null)
        {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(
                    10009, "Failed to send RPC to Policy Sever"));
            return output;
        }
        PolicyServerProto.IdentityPolicyInfoResponse resp = PolicyServerProto.IdentityPolicyInfoResponse.parseFrom(data);
        if(resp.getStatus() == 0)
        {
            // parse and format the info response
            PolicyServerProto.IdentityPolicyInfoMsg iamPolicy = resp.getIamPolicy();
            if(iamPolicy != null) {
                // Converts the numeric status in the reply into display text.
                // formatIdentityPolicyInfo shows it only when the resulting string is non-empty.
                String status = IamSupportUtils.getIdentityPolicyStatus(iamPolicy.getStatus());
                PolicyServerProto.PolicyInfoMsg policy = iamPolicy.getPolicy();
                List<PolicyServerProto.IdentityInfoMsg> identities = iamPolicy.getIdentitiesList();

                // Passing true adds the per-statement nodes. The list command passes false and
                // shows only the summary fields.
                CommandOutput.OutputHierarchy.OutputNode identityPolicyInfo = formatIdentityPolicyInfo(status, policy, identities, true);
                out.addNode(identityPolicyInfo);
            }
        }
        else{
            String errMsg =  "Failed to get info for Identity Policy '" + policyName + "'";
            if(resp.hasErrMsg()) {
                errMsg += (" error: " + resp.getErrMsg());
            }
            if(resp.hasUsrMsg()) {
                errMsg += " , user action: " + resp.getUsrMsg();
            }

            out.addError(new OutputHierarchy.OutputError(
                    resp.getStatus(), errMsg));
        }
        return output;
    }

    /**
     * The inherited list routine writes the policies into out through the paging callbacks
     * overridden below. Any exception from that loop is rewrapped with a send-request message.
     */
    private CommandOutput listIdentityPolicy() throws CLIProcessingException, Exception {
        // start the looping until we get end marker or until we don't meet required no
        try {

            CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
            CommandOutput output = new CommandOutput();
            output.setOutput(out);

            list(out);
        return output;
        }
        catch(Exception exp){
            throw new CLIProcessingException("Send request exception", exp);
        }
    }

    /**
     * Collects identities exactly as attach does, but without a policy name, then asks the server
     * which policies are attached to each identity. It adds one node per returned mapping. Unlike
     * the other handlers, a non-zero status is reported with a fixed message and does not include
     * the server's error or user text.
     */
    CommandOutput getIdentityPolicyMappings() throws CLIProcessingException, Exception{
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        HashSet<PolicyServerProto.IdentityInfoMsg> identities = new HashSet<PolicyServerProto.IdentityInfoMsg>();


        // get the names of users
        String users = getUsers();
        if(users != null) {
            HashSet<String> userNames = getValues(users, ",");
            HashSet<Integer> userIds = getIdsFromNames(PolicyServerProto.IdentityType.User, userNames, out);
            if (userIds == null || userIds.isEmpty()) {
                return output;
            }
            identities.addAll(IamSupportUtils.getIdentities(userIds, PolicyServerProto.IdentityType.User));
        }

        // get the names of groups
        String groups = getGroups();
        if(groups != null) {
            HashSet<String> groupNames = getValues(groups, ",");
            HashSet<Integer> groupIds = getIdsFromNames(PolicyServerProto.IdentityType.Group, groupNames, out);
            if (groupIds == null || groupIds.isEmpty()) {
                return output;
            }
            identities.addAll(IamSupportUtils.getIdentities(groupIds, PolicyServerProto.IdentityType.Group));
        }

        // get the names of roles
        String roles = getRoles();
        if(roles != null) {
            HashSet<String> roleNames = getValues(roles, ",");
            HashSet<Integer> roleIds = getIdsFromNames(PolicyServerProto.IdentityType.Role, roleNames, out);
            if (roleIds == null || roleIds.isEmpty()) {
                return output;
            }
            identities.addAll(IamSupportUtils.getIdentities(roleIds, PolicyServerProto.IdentityType.Role));
        }

        if(identities.isEmpty()){
            out.addError(new OutputHierarchy.OutputError(
                    22, "No Users, Groups or Roles specified"));
            return output;
        }

        byte[] data = null;

        PolicyServerProto.IdentityPolicyMappingsRequest req = PolicyServerProto.IdentityPolicyMappingsRequest.newBuilder().setCreds(getUserCredentials())
                .addAllIdentities(identities)
                .build();

        data = sendRequestToPolicyServer(PolicyServerProto.SecurityPolicyProc.IdentityPolicyMappingsProc.getNumber(), req, out);

        if(data == null)
        {
            out.addError(new OutputHierarchy.OutputError(
                    10009, "Failed to send RPC to Policy Sever"));
            return output;
        }
        PolicyServerProto.IdentityPolicyMappingsResponse resp = PolicyServerProto.IdentityPolicyMappingsResponse.parseFrom(data);
        if(resp.getStatus() == 0)
        {
            // parse and format each info response
            for(PolicyServerProto.IdentityToPolicies mappingInfo: resp.getMappingsList()) {
                // Each node carries the identity's type, its resolved name and its comma-joined
                // policy names.
                OutputHierarchy.OutputNode mapIdentityPolicies = formatIdentityPolicyMapping(mappingInfo);
                out.addNode(mapIdentityPolicies);
            }
        }
        else{
            // Only the status code from the server is kept here; the message text is fixed.
            String errMsg =  "Failed to get Identity Policy Mappings";
            out.addError(new OutputHierarchy.OutputError(
                    resp.getStatus(), errMsg));
        }
        return output;
    }

//------------------------------------------------------------------------------------------- UTILS

    private int getIdFromName(PolicyServerProto.IdentityType type, String name){
        // Stays -1 when the type is none of User, Group or Role, because no branch below assigns
        // it in that case.
        int id = -1;

        if(type == PolicyServerProto.IdentityType.User)
            id = uugh.getUserId(name);
        else
        if(type == PolicyServerProto.IdentityType.Group)
            id = uugh.getGroupId(name);
        else
        if(type == PolicyServerProto.IdentityType.Role)
            id = imrh.getRoleId(name);

        return id;
    }

    /**
     * Resolves each name through the helper that matches the type: uugh for users and groups, imrh
     * for roles. The first failure adds an error with code 22 to out and returns null, so callers
     * can treat null as "error already reported". When out is null, a lookup that throws is only
     * logged and that name is left out of the result. An empty name set returns an empty set.
     */
    private HashSet<Integer> getIdsFromNames(PolicyServerProto.IdentityType type, HashSet<String> names, CommandOutput.OutputHierarchy out){
        HashSet<Integer> identites = new HashSet<Integer>();
        for(String name:names){
            Integer id = null;
            // The display word for the type, used in every error message built below, for example
            // "<type> 'x' does not exist".
            String str = IamSupportUtils.getIdentityType(type);
            try {
                if(type == PolicyServerProto.IdentityType.User)
                    id = uugh.getUserId(name);
                else
                if(type == PolicyServerProto.IdentityType.Group)
                    id = uugh.getGroupId(name);
                else
                if(type == PolicyServerProto.IdentityType.Role)
                    id = imrh.getRoleId(name);
                else{
                    String errmsg = String.format("getIdsFromNames not supported for %s: '%s'", str, name);
                    LOG.error(errmsg);
                    if(out != null) {
                        out.addError(new OutputHierarchy.OutputError(
                                22, errmsg));
                        return null;
                    }
                }
                // A lookup that yields null is treated as an unknown name and ends the whole
                // resolution.
                if(id == null){
                    String errmsg = String.format("%s '%s' does not exist", str, name);
                    out.addError(new OutputHierarchy.OutputError(
                        22, errmsg));
                    return null;
                }
                else{
                    identites.add(id);
                }
            }
            catch (Exception exp){
                // A helper that throws for an unknown name gives the same message as a null
                // result, so the user sees one consistent "does not exist" error either way.
                String errmsg = String.format("%s '%s' does not exist", str,name);
                LOG.error(errmsg);
                if(out != null) {
                    out.addError(new OutputHierarchy.OutputError(
                            22, errmsg));
                    return null;
                }
            }
        }
        return identites;
    }

    /**
     * Reverse of getIdFromName. Returns null for types other than User, Group and Role, and that
     * null is passed on as the name shown in mapping output.
     */
    private String getNameFromId(PolicyServerProto.IdentityType type, int id){
        String name = null;

        if(type == PolicyServerProto.IdentityType.User)
            name = uugh.getUsername(id);
        else
        if(type == PolicyServerProto.IdentityType.Group)
            name = uugh.getGroupname(id);
        else
        if(type == PolicyServerProto.IdentityType.Role)
            name = imrh.getRolename(id);

        return name;
    }

    /**
     * Mirror of getIdsFromNames that turns ids back into names. formatIdentityInfoList calls it
     * with out set to null, so there a lookup that throws is only logged and the id is left out
     * instead of stopping the formatting.
     */
    private HashSet<String> getNamesFromIds(PolicyServerProto.IdentityType type, HashSet<Integer> ids, CommandOutput.OutputHierarchy out){
        HashSet<String> identites = new HashSet<String>();
        for(int id:ids){
            String name = null;
            String str = IamSupportUtils.getIdentityType(type);
            try {
                if(type == PolicyServerProto.IdentityType.User)
                    name = uugh.getUsername(id);
                else
                if(type == PolicyServerProto.IdentityType.Group)
                    name = uugh.getGroupname(id);
                else
                if(type == PolicyServerProto.IdentityType.Role)
                    name = imrh.getRolename(id);
                else{
                    String errmsg = String.format("getNamesFromIds not supported for %s: '%s'", str, name);
                    LOG.error(errmsg);
                    if(out != null) {
                        out.addError(new OutputHierarchy.OutputError(
                                22, errmsg));
                        return null;
                    }
                }
                if(name != null) {
                    identites.add(name);
                }
                else{
                    // An id with no name is reported by its number using %d, for example "<type>
                    // '1234' does not exist".
                    String errmsg = String.format("%s '%d' does not exist", str, id);
                    out.addError(new OutputHierarchy.OutputError(
                            22, errmsg));
                    return null;
                }
            }
            catch (Exception exp){
                String errmsg = String.format("%s '%d' does not exist", str,id);
                LOG.error(errmsg);
                if(out != null) {
                    out.addError(new OutputHierarchy.OutputError(
                            22, errmsg));

                    return null;
                }
            }

        }
        return identites;
    }

    /**
     * Returns null when -name was not given. Every handler that uses it is registered with a
     * required name option.
     */
    private String getPolicyName() throws CLIProcessingException {
        return (isParamPresent(IDENTITY_POLICY_PARAM_NAME) == true ? getParamTextValue(IDENTITY_POLICY_PARAM_NAME, 0) : null);
    }


    private String getUsers() throws CLIProcessingException {
        return (isParamPresent(IDENTITY_POLICY_PARAM_USERS) == true ? getParamTextValue(IDENTITY_POLICY_PARAM_USERS, 0) : null);
    }

    private String getGroups() throws CLIProcessingException {
        return (isParamPresent(IDENTITY_POLICY_PARAM_GROUPS) == true ? getParamTextValue(IDENTITY_POLICY_PARAM_GROUPS, 0) : null);
    }

    private String getRoles() throws CLIProcessingException {
        return (isParamPresent(IDENTITY_POLICY_PARAM_ROLES) == true ? getParamTextValue(IDENTITY_POLICY_PARAM_ROLES, 0) : null);
    }

    /**
     * String.split treats the separator as a regular expression, which is harmless for a comma.
     * Split drops trailing empty pieces, so "a,b," gives {a, b}, but an inner empty piece is kept:
     * "a,,b" gives {a, "", b}. Trimming happens before the set removes duplicates, so "a" and " a"
     * count as one entry.
     */
    private HashSet<String> getValues(String value, String seperator) {

        String[] tokens = value.split(seperator);
        HashSet<String> values = new HashSet<String>();
        int index = 0;
        for(index = 0; index < tokens.length; index++) {
            values.add(tokens[index].trim());
        }
        return values;
    }

    /**
     * Produces "" for a null or empty set. Otherwise it joins the entries with commas in HashSet
     * iteration order, which is not the order the names were entered.
     */
    private String getString(HashSet<String> values){
        return (values == null || values.isEmpty()) ? "" : String.join(",",values);
    }

    /**
     * Falls back to false when -is_file is absent, which matches the parameter's declared default.
     */
    private boolean getIsFileParamValue() throws CLIProcessingException {
        return (isParamPresent(IDENTITY_POLICY_PARAM_IS_FILE) == true ? getParamBooleanValue(IDENTITY_POLICY_PARAM_IS_FILE, 0) : false);
    }

    /**
     * With is_file false, the -content text is returned unchanged as policy JSON. With is_file
     * true, that text is treated as a path and the file's whole contents are returned. A missing
     * file and read errors both become a CLIProcessingException, which the create and modify
     * handlers catch and report.
     */
    private String getPolicyContent(boolean is_file) throws CLIProcessingException {

        String strParam = (isParamPresent(IDENTITY_POLICY_PARAM_POLICY) == true ? getParamTextValue(IDENTITY_POLICY_PARAM_POLICY, 0) : null);
        if(!is_file)
            return strParam;


        // otherwise check if file exists
        String strContent = "";
        try{
            // The explicit existence check gives a clearer "not found" message than the exception
            // readAllBytes would throw for a missing path.
            if(!Files.exists(Paths.get(strParam))){
                throw new  CLIProcessingException("Specified file '" + strParam + "' not found");
            }
            // The bytes are decoded with the platform's default charset, since no charset is
            // passed to the String constructor.
            strContent = new String (Files.readAllBytes(Paths.get(strParam)));
            return strContent;
        }
        catch(FileNotFoundException fexp){
            throw new CLIProcessingException(fexp.getMessage(), fexp);

        }
        catch(IOException ioexp){
            throw new CLIProcessingException(ioexp.getMessage(), ioexp);
        }
    }


    /**
     * Chooses the response class that the RPC utility needs from the proc number, then sends the
     * request and returns the raw reply bytes. The literal case values must equal the
     * SecurityPolicyProc numbers that callers pass. Any other number returns null without sending
     * anything, and callers then report it as a send failure with code 10009. Transport exceptions
     * are wrapped in a CLIProcessingException.
     */
    private byte[] sendRequestToPolicyServer(int procId, MessageLite request, OutputHierarchy out) throws CLIProcessingException {
        Class<? extends MessageLite> responseClass = null;
        byte[] data = null;
        switch (procId) {
            case 13:
                responseClass = PolicyServerProto.IdentityPolicyCreateResponse.class;
                break;
            case 14:
                responseClass = PolicyServerProto.IdentityPolicyModifyResponse.class;
                break;
            case 15:
                responseClass = PolicyServerProto.IdentityPolicyDeleteResponse.class;
                break;
            case 16:
                responseClass = PolicyServerProto.IdentityPolicyAssignResponse.class;
                break;
            case 17:
                responseClass = PolicyServerProto.IdentityPolicyUnassignResponse.class;
                break;
            case 18:
                responseClass = PolicyServerProto.IdentityPolicyInfoResponse.class;
                break;
            case 19:
                responseClass = PolicyServerProto.IdentityPolicyListResponse.class;
                break;
            case 20:
                responseClass = PolicyServerProto.IdentityPolicyMappingsResponse.class;
                break;
            case 25:
                responseClass = PolicyServerProto.ClusterActionsFetchResponse.class;
                break;
            // Unlisted proc numbers end here with a null result, before any RPC is attempted.
            default:
                return data;
        }

        if (responseClass == null) {
            LOG.error("Unknown procId for send requestuest " + procId);
            out.addError(new OutputHierarchy.OutputError(22,"Unknown procId for send requestuest " + procId));
            return data;
        }

        try {
            // The response class travels with the request. The bytes are still parsed by each
            // caller with the matching parseFrom.
            data = PolicyServerRpcCommonUtils.getInstance().sendRequestToPolicyServer(procId, request, responseClass);
            return data;
        } catch (Exception exp) {
            throw new CLIProcessingException(exp);
        }
    }

    /**
     * Builds one output node for a policy. Name, id, version, owner, created time and active flag
     * appear only when set in the message; description and updated time always appear, with
     * updated empty when unset. Statements are added only when verboseInfo is true. The identities
     * node is always added, and the status appears last only when it is non-empty.
     */
    private OutputHierarchy.OutputNode formatIdentityPolicyInfo(String strStatus,
                                                                PolicyServerProto.PolicyInfoMsg policyInfo,
                                                                List<PolicyServerProto.IdentityInfoMsg> identityInfoList,
                                                                boolean verboseInfo) {
        OutputHierarchy.OutputNode output = new OutputHierarchy.OutputNode();

        if(policyInfo.hasName()) {
            output.addChild(
                    new OutputHierarchy.OutputNode(
                            fieldTable.get(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyName).getName(
                                    false),
                            policyInfo.getName()));
        }

        if(policyInfo.hasId()) {
            output.addChild(
                    new OutputHierarchy.OutputNode(
                            fieldTable.get(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyId).getName(
                                    false),
                            policyInfo.getId()));
        }

        // Always emitted, so a policy without a description still shows the field.
        output.addChild(
                new OutputHierarchy.OutputNode(
                        fieldTable.get(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyDescription).getName(
                                false),
                        policyInfo.getDescription()));

        if(policyInfo.hasVersion()) {
            output.addChild(
                    new OutputHierarchy.OutputNode(
                            fieldTable.get(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyVersion).getName(
                                    false),
                            policyInfo.getVersion()));
        }

        if(policyInfo.hasOwnerId()) {
            String strOwner = "";
            // If the owner's id cannot be mapped to a user name and the helper throws
            // SecurityException, the id is shown instead, for example "Uid 1001".
            try{strOwner = uugh.getUsername(policyInfo.getOwnerId());}
            catch(SecurityException se){strOwner = "Uid " + policyInfo.getOwnerId();}
            output.addChild(
                    new OutputHierarchy.OutputNode(
                            fieldTable.get(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyOwner).getName(
                                    false),
                            strOwner));
        }

        if(policyInfo.hasCreatedEpoch()) {
            // The epoch value is formatted with the shared dateFormat pattern.
            String strDateTime = dateFormat.format(policyInfo.getCreatedEpoch());
            output.addChild(
                    new OutputHierarchy.OutputNode(
                            fieldTable.get(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyCreated).getName(
                                    false),
                            strDateTime));
        }

        if(policyInfo.hasUpdatedEpoch()) {
            String strDateTime = dateFormat.format(policyInfo.getUpdatedEpoch());
            output.addChild(
                    new OutputHierarchy.OutputNode(
                            fieldTable.get(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyUpdated).getName(
                                    false),
                            strDateTime));
        }
        else{
            // Emits an empty Updated field for a policy that was never modified, so info output
            // keeps the same set of fields.
            output.addChild(
                new OutputHierarchy.OutputNode(
                        fieldTable.get(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyUpdated).getName(
                                false),
                        ""));
        }

        if(policyInfo.hasIsActive()) {
            output.addChild(
                    new OutputHierarchy.OutputNode(
                            fieldTable.get(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyActive).getName(
                                    false),
                            policyInfo.getIsActive()));
        }

        // Only the info command asks for statements. Listing passes false to keep each entry
        // short.
        if(verboseInfo) {
            for (PolicyServerProto.StatementInfoMsg statementInfo : policyInfo.getStatementsList()) {
                OutputHierarchy.OutputNode statement = new OutputHierarchy.OutputNode();

                // A statement without an identifier still gets an Sid node, with an empty value.
                String strIdentifier = statementInfo.hasIdentifier() ? statementInfo.getIdentifier() : "";

                statement.addChild(new OutputHierarchy.OutputNode(fieldTable.get(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyStatementIdentifier).getName(false),
                        strIdentifier));

                statement.addChild(new OutputHierarchy.OutputNode(fieldTable.get(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyStatementEffect).getName(false),
                        statementInfo.getEffect().toString()));


                // Resources and actions from every resource in the statement are merged into two
                // de-duplicated sets. The output therefore lists all of the statement's actions
                // and then all of its resources, without showing which action belongs to which
                // resource.
                HashSet<String> resourceUrns = new HashSet<String>();
                HashSet<String> resourceActions = new HashSet<String>();


                for (PolicyServerProto.ResourceInfoMsg resourceInfo : statementInfo.getResourcesList()) {
                    resourceUrns.add(IamSupportUtils.getResourceUrn(resourceInfo));
                    resourceActions.addAll(IamSupportUtils.getResourceActions(resourceInfo));
                }

                for(String resourceAction: resourceActions){
                    OutputHierarchy.OutputNode resourceActionsNode = new OutputHierarchy.OutputNode(fieldTable.get(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyResourceAction).getName(false), resourceAction);
                    resourceActionsNode.setTreatSingleChildAsPeer(true);
                    statement.addChild(resourceActionsNode);
                }

                for(String resourceUrn: resourceUrns){
                    OutputHierarchy.OutputNode resourceUrnsNode = new OutputHierarchy.OutputNode(fieldTable.get(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyResource).getName(false), resourceUrn);
                    resourceUrnsNode.setTreatSingleChildAsPeer(true);
                    statement.addChild(resourceUrnsNode);
                }

                // The statement's Sid, Effect, actions and resources are gathered under a single
                // Statement node, and one such node is added per statement in server order.
                OutputHierarchy.OutputNode statementNode = new OutputHierarchy.OutputNode(fieldTable.get(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyStatement).getName(false), statement);
                statementNode.setTreatSingleChildAsPeer(true);
                output.addChild(statementNode);

            }
        }

        // The Identities child is added even when the list is empty, and in that case it holds
        // empty Users, Groups and Roles values.
        OutputHierarchy.OutputNode identities = formatIdentityInfoList(identityInfoList);

        output.addChild(
                new OutputHierarchy.OutputNode(
                        fieldTable.get(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyIdentities).getName(
                                false),
                        identities));

        if(strStatus != null && !strStatus.isEmpty()){
            output.addChild(
                    new OutputHierarchy.OutputNode(
                            fieldTable.get(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyStatus).getName(
                                    false),
                            strStatus));
        }
        return output;
    }

    /**
     * Splits the identities by type using IamSupportUtils, converts each id group back to names
     * without reporting errors (out is null), and always emits Users, Groups and Roles children as
     * comma-joined strings. A type with no ids gets an empty string.
     */
    private OutputHierarchy.OutputNode formatIdentityInfoList(List<PolicyServerProto.IdentityInfoMsg> identityInfoList) {
        OutputHierarchy.OutputNode output = new OutputHierarchy.OutputNode();

        // Copying into a set drops duplicate identity messages before the ids are extracted, and a
        // null or empty list simply leaves the set empty.
        HashSet<PolicyServerProto.IdentityInfoMsg> identities = new HashSet<PolicyServerProto.IdentityInfoMsg>();
        if(identityInfoList != null && !identityInfoList.isEmpty()) {
            identities.addAll(identityInfoList);
        }

        HashSet<Integer> userIds = IamSupportUtils.getUserIds(identities);

        HashSet<String> userNames = new HashSet<String>();
        if(userIds != null && !userIds.isEmpty()) {
            // Passing null for out makes the lookup skip ids whose lookup throws instead of
            // aborting, so one stale id does not hide the rest of the policy.
            userNames.addAll(getNamesFromIds(PolicyServerProto.IdentityType.User, userIds, null));
        }

        String strUserNames = getString(userNames);
        output.addChild(
                new OutputHierarchy.OutputNode(
                        fieldTable.get(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyUsers).getName(
                                false),
                        strUserNames));

        HashSet<Integer> groupIds = IamSupportUtils.getGroupIds(identities);

        HashSet<String> groupNames = new HashSet<String>();
        if(groupIds != null && !groupIds.isEmpty()) {
            groupNames.addAll(getNamesFromIds(PolicyServerProto.IdentityType.Group, groupIds,null));
        }

        String strGroupNames = getString(groupNames);
        output.addChild(
                new OutputHierarchy.OutputNode(
                        fieldTable.get(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyGroups).getName(
                                false),
                        strGroupNames));

        HashSet<Integer> roleIds = IamSupportUtils.getRoleIds(identities);

        HashSet<String> roleNames = new HashSet<String>();
        if(roleIds != null && !roleIds.isEmpty()) {
            roleNames.addAll(getNamesFromIds(PolicyServerProto.IdentityType.Role, roleIds,null));
        }

        String strRoleNames = getString(roleNames);
        output.addChild(
                new OutputHierarchy.OutputNode(
                        fieldTable.get(PolicyServerProto.IdentityPolicyInfoFields.iamPolicyRoles).getName(
                                false),
                        strRoleNames));

        return output;
    }


    private OutputHierarchy.OutputNode formatIdentityPolicyMapping(PolicyServerProto.IdentityToPolicies mapInfo) throws CLIProcessingException {
        OutputHierarchy.OutputNode output = new OutputHierarchy.OutputNode();

        PolicyServerProto.IdentityInfoMsg identity = mapInfo.getIdentity();
        // The name comes from the helper that matches the identity's type. A type outside User,
        // Group and Role gives a null name.
        String identityName = getNameFromId(identity.getType(), identity.getId());
        String identityType = IamSupportUtils.getIdentityType(identity.getType());

        output.addChild(new OutputHierarchy.OutputNode("IdType", identityType));
        output.addChild(new OutputHierarchy.OutputNode("IdName", identityName));
        // Policy names are copied into a set before joining, so duplicates collapse and the order
        // follows set iteration.
        output.addChild(new OutputHierarchy.OutputNode("IamPolicies", getString(new HashSet<String>(mapInfo.getPoliciesList()))));

        return output;
    }


    /**
     * Called for each list page. A non-zero status adds an error carrying the server's error text,
     * and the page's policies are not shown. Otherwise each non-null policy is formatted in
     * non-verbose form and appended, so entries accumulate across pages in the order they arrive.
     */
    @Override
    public void processResponse(OutputHierarchy out, MessageLite response) throws CLIProcessingException {

        // The cast holds because sendRequest below always returns this response type.
        PolicyServerProto.IdentityPolicyListResponse resp = (PolicyServerProto.IdentityPolicyListResponse)response;
        // check the status
        if(resp.getStatus() != 0)
        {
            out.addError(new OutputHierarchy.OutputError(
                    resp.getStatus(), resp.getErrMsg()));
            return;
        }
        // otherwise format into output hierarchy
        List<PolicyServerProto.IdentityPolicyInfoMsg> iamPolicies = resp.getIamPoliciesList();

        for(PolicyServerProto.IdentityPolicyInfoMsg iamPolicy: iamPolicies) {
            if(iamPolicy != null) {
                String status = IamSupportUtils.getIdentityPolicyStatus(iamPolicy.getStatus());
                PolicyServerProto.PolicyInfoMsg policy = iamPolicy.getPolicy();
                List<PolicyServerProto.IdentityInfoMsg> identities = iamPolicy.getIdentitiesList();

                OutputHierarchy.OutputNode iamInfo = formatIdentityPolicyInfo(status, policy, identities,false);
                out.addNode(iamInfo);
            }
        }
    }

    /**
     * Sends one list page under the list proc number. It returns the parsed reply, or null with a
     * logged error when no bytes came back. Transport errors and unparseable replies are both
     * raised as CLIProcessingException; a parse failure gets its own message.
     */
    @Override
    public PolicyServerProto.IdentityPolicyListResponse sendRequest(MessageLite request) throws CLIProcessingException {
        PolicyServerProto.IdentityPolicyListRequest req = (PolicyServerProto.IdentityPolicyListRequest)request;
        byte[] replyData = null;
        try {
            replyData = PolicyServerRpcCommonUtils.getInstance().sendRequestToPolicyServer(PolicyServerProto.SecurityPolicyProc.IdentityPolicyListProc.getNumber(), req, PolicyServerProto.IdentityPolicyListResponse.class);
        }
        catch (Exception rpce){
            throw new CLIProcessingException(rpce);
        }

        if (replyData != null) {
            try {
                return PolicyServerProto.IdentityPolicyListResponse.parseFrom(replyData);
            } catch (InvalidProtocolBufferException ipbe) {
                throw new CLIProcessingException("Exception while parsing the RPC response data into IdentityPolicyListResponse proto object.", ipbe);
            }
        } else {
            LOG.error("RPC Request to list identity policies failed. No data returned");
        }
        return null;
    }

    /**
     * Integer.MAX_VALUE when -limit is absent, the same as the declared default.
     */
    private int getLimitParamValue() throws CLIProcessingException {
        return (isParamPresent(LIMIT_PARAM)) ? getParamIntValue(LIMIT_PARAM, 0) : Integer.MAX_VALUE;
    }

    /**
     * 0 when -start is absent, so listing begins at the first policy.
     */
    private int getStartParamValue() throws CLIProcessingException {
        return (isParamPresent(START_PARAM)) ? getParamIntValue(START_PARAM, 0) : 0;
    }

    /**
     * Builds the first page request. The limiter starts at -start with a previous count of 0, and
     * the original start and limit are passed along so getNextLimiter can size the page against
     * the batch size of NUM_IAM_POLICIES_PER_RPC.
     */
    private PolicyServerProto.IdentityPolicyListRequest.Builder getIdentityPolicyListRequest() throws CLIProcessingException {
        PolicyServerProto.IdentityPolicyListRequest.Builder req = PolicyServerProto.IdentityPolicyListRequest.newBuilder();
        CLIProto.Limiter limiter = getNextLimiter(getStartParamValue(), 0, getStartParamValue(), getLimitParamValue(), NUM_IAM_POLICIES_PER_RPC);
        return req.setCreds(getUserCredentials())
                .setLimiter(limiter);
    }

    /**
     * Builds the request for the next page. With no previous request it builds the first one from
     * the options. Otherwise it copies the previous request, keeping its credentials, and replaces
     * only the limiter, which is computed from the previous start, how many policies that page
     * returned, and the original start and limit.
     */
    @Override
    public PolicyServerProto.IdentityPolicyListRequest buildNextRequest(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
        PolicyServerProto.IdentityPolicyListRequest.Builder newReqBuilder = null;

        if (prevReq != null) {
            // Previous Req was created so lets reuse its version of the request but change the Limitters
            newReqBuilder = PolicyServerProto.IdentityPolicyListRequest.newBuilder((PolicyServerProto.IdentityPolicyListRequest)prevReq);
        } else {
            // Previous request was not created i.e. this the first request so lets
            // get IdentityPolicyListRequest request object that has already been initialized with  credentials & limiter.
            newReqBuilder = getIdentityPolicyListRequest();
        }

        if (prevResp != null) {
            int prevStart = newReqBuilder.getLimiter().getStart();
            // The number of policies actually returned, not the number requested, drives the next
            // start, so a short page is accounted for correctly.
            int prevCount = ((PolicyServerProto.IdentityPolicyListResponse)prevResp).getIamPoliciesCount();
            int origStart = getStartParamValue();
            int origLimit = getLimitParamValue();
            newReqBuilder.setLimiter(getNextLimiter(prevStart, prevCount, origStart, origLimit, NUM_IAM_POLICIES_PER_RPC));
        }

        return newReqBuilder.build();
    }


    /**
     * Delegates to the inherited hasMore with the original start and limit, the previous page's
     * start and that page's count. The casts assume the paging loop passes back the request and
     * reply produced by buildNextRequest and sendRequest.
     */
    @Override
    public boolean hasMore(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
        return hasMore(getStartParamValue(), getLimitParamValue(), ((PolicyServerProto.IdentityPolicyListRequest)prevReq).getLimiter().getStart(), ((PolicyServerProto.IdentityPolicyListResponse)prevResp).getIamPoliciesCount());
    }

    /**
     * Reads the required -username and the optional -cluster, then asks a UserResourceHelper for a
     * role helper bound to that user, the caller's credentials and out. The helper fetches the
     * user's resource actions and, if its status is 0, formats the merged action map. This method
     * adds nothing to out itself except the missing-user error.
     */
    CommandOutput getUserActions() throws CLIProcessingException, Exception{
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);


        String user = getParamTextValue(IDENTITY_POLICY_PARAM_USERNAME,0);
        // isBlank also rejects a name made only of whitespace, such as "  ", and not just an empty
        // string.
        if((user == null) || user.isBlank()){
            LOG.error("getUserActions: Invalid usage, Missing param user");
            out.addError(new OutputHierarchy.OutputError(
                    22, "User name not provided"));
            return output;
        }

        String clustername = null;
        // A null cluster name is passed on when -cluster is not given.
        if(isParamPresent("cluster")){
            clustername = getParamTextValue("cluster",0);
        }

        UserResourceHelper usrResHelper = UserResourceHelper.getInstance();
        UserResourceHelper.UserRoleHelper roleHelper = usrResHelper.getUserRoleHelper(user,getUserCredentials(),clustername,out);
        roleHelper.fetchUserResourceActions();
        // On a non-zero helper status the output is returned without formatting any actions.
        if(roleHelper.getStatus() != 0) {
            return output;
        }
        roleHelper.formatMergedActionMap();
        return output;
    }

}
//------------------------------------------------------------------------------------------------
