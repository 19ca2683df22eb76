/*
 * Runs the "role" subcommands (create, modify, info, list, remove, attach, detach, mapping)
 * against the IAM server. executeRealCommand first calls initialize(), then picks a handler by
 * command name. Each handler checks its flags, builds a protobuf request with fresh user
 * credentials, and passes it through sendRequestToIAMServer. That method matches the proc id to a
 * response class and routes the call either to the named cluster or to the default one. Results
 * and errors go into one shared OutputHierarchy. Attach, detach and mapping turn user and group
 * names into numeric ids through the helper that initialize() creates, and role output turns ids
 * back into names. Listing is paged through the CLIInterface hooks at the bottom, with at most 100
 * roles per request.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.iamserverutils.IamServerRpcCommonUtils;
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
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.policyserver.iam.IamSupportUtils;
import com.galvitor.fs.proto.IAMServerProto;
import com.galvitor.fs.proto.IAMServerProto.IAMRoleProc;
import com.galvitor.fs.proto.IAMServerProto.IamRoleMappingsRequest;
import com.galvitor.fs.proto.IAMServerProto.IamRoleMappingsResponse;
import com.galvitor.fs.proto.IAMServerProto.RoleAttachRequest;
import com.galvitor.fs.proto.IAMServerProto.RoleAttachResponse;
import com.galvitor.fs.proto.IAMServerProto.RoleCreateRequest;
import com.galvitor.fs.proto.IAMServerProto.RoleCreateResponse;
import com.galvitor.fs.proto.IAMServerProto.RoleDetachRequest;
import com.galvitor.fs.proto.IAMServerProto.RoleDetachResponse;
import com.galvitor.fs.proto.IAMServerProto.RoleInfo;
import com.galvitor.fs.proto.IAMServerProto.RoleListRequest;
import com.galvitor.fs.proto.IAMServerProto.RoleListResponse;
import com.galvitor.fs.proto.IAMServerProto.RoleLookupRequest;
import com.galvitor.fs.proto.IAMServerProto.RoleLookupResponse;
import com.galvitor.fs.proto.IAMServerProto.RoleModifyRequest;
import com.galvitor.fs.proto.IAMServerProto.RoleModifyResponse;
import com.galvitor.fs.proto.IAMServerProto.RoleRemoveResponse;
import com.galvitor.fs.proto.IAMServerProto.RolesInfoFields;
import com.galvitor.fs.proto.PolicyServerProto;
import com.galvitor.fs.proto.PolicyServerProto.IdentityInfoMsg;
import com.galvitor.fs.proto.PolicyServerProto.IdentityType;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.UnixUserGroupHelper;

import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

public class IamRolesCommands extends ListCommand implements CLIInterface {
    private static final Logger LOG = Logger.getLogger(IamRolesCommands.class);

    /**
     * Flag keys used in three places: the command definitions below, the
     * isParamPresent/getParamTextValue lookups, and the field tags on OutputError. Renaming one
     * changes the flag users must type. Attach and detach also read the role name from this "name"
     * key.
     */
    private static final String IDENTITY_ROLE_PARAM_NAME = "name";
    private static final String IDENTITY_ROLE_PARAM_DESCRIPTION = "desc";
    private static final String IDENTITY_ROLE_PARAM_ROLE_CONTENT = "content";
    private static final String IDENTITY_ROLE_PARAM_USERS = "users";
    private static final String IDENTITY_ROLE_PARAM_GROUPS = "groups";

    /**
     * Page cap passed as the last argument to every getNextLimiter call in the list path, so one
     * RoleListRequest asks for at most this many roles.
     */
    private static final Integer MAX_ROLES_PER_PRC = 100;
    /**
     * The list flags fall back to start 0 and limit Integer.MAX_VALUE, both in the list command
     * definition and in getStartParamValue/getLimitParamValue, so a missing flag means "from the
     * first role, with no cap".
     */
    private static final String START_PARAM = "start";
    private static final String LIMIT_PARAM = "limit";
    private static final Integer KEYCLOACK_CACHE_EXPIRY_IN_MINS = 100;

    /**
     * matches() requires the whole string to fit. "+" needs at least one character, so a name that
     * trims to "" fails. "ops-admin_1" passes, "ops admin" fails.
     */
    private static final String IAM_ROLE_NAME_REGEX = "[a-zA-Z0-9\\-_]+"; // Alphanumeric, '-' and '_' only.
    /**
     * Uses "*" rather than "+", so an empty description passes. Whitespace is allowed anywhere, so
     * "Ops team 2" passes and "ops.team" fails. Descriptions are not trimmed before this check or
     * before they are sent.
     */
    private static final String IAM_ROLE_DESCRIPTION_REGEX = "[a-zA-Z0-9\\-_\\s]*"; // Alphanumeric, '-', '_' and whitespace only.
    Security.CredentialsMsg creds;

    /**
     * Resolves names to ids and ids to names for users and groups. It stays null until
     * initialize() runs, so every name/id helper below depends on executeRealCommand having called
     * initialize() first.
     */
    private UnixUserGroupHelper uugh;

    /**
     * Gives the output key for each role property. The formatters look up roleName, id,
     * roleDescription, identities, users and groups here and use getName(false) as the node label.
     * Looking up a field with no entry returns null and would fail at getName.
     */
    private static Map<IAMServerProto.RolesInfoFields, FieldInfo> fieldTable = new ImmutableMap.Builder<IAMServerProto.RolesInfoFields, FieldInfo>()
            .put(RolesInfoFields.roleName, new FieldInfo(RolesInfoFields.roleName.getNumber(), "n", "Name", String.class, null))
            .put(RolesInfoFields.roleDescription, new FieldInfo(RolesInfoFields.roleDescription.getNumber(), "desc", "Description", String.class, null))
            .put(RolesInfoFields.id, new FieldInfo(IAMServerProto.RolesInfoFields.id.getNumber(), "id", "Id", String.class, null))
            .put(RolesInfoFields.identities, new FieldInfo(IAMServerProto.RolesInfoFields.identities.getNumber(), "identities", "Identities", String.class, null))
            .put(RolesInfoFields.users, new FieldInfo(IAMServerProto.RolesInfoFields.users.getNumber(), "u", "Users", String.class, null))
            .put(RolesInfoFields.groups, new FieldInfo(IAMServerProto.RolesInfoFields.groups.getNumber(), "g", "Groups", String.class, null))
            .build();

    /**
     * The usage strings are only attached with setShortUsage for display. Which flags are actually
     * accepted is set by the parameter maps in the command definitions below.
     */
    private static final String createCustomRoleUsage = "role create -name <Role Name>" +
            "[ -desc <Role Description> ]" + "[ -cluster <Cluster Name> ]";

    private static final String modifyCustomRoleUsage = "role modify -name <Role Name>-desc <Role Description>" +
            "[ -cluster <Cluster Name> ]";

    private static final String infoCustomRoleUsage = "role info -name <Role Name>" + "[ -cluster <Cluster Name> ]";

    private static final String listCustomRoleUsage = "role list -name <Role Name>-cluster <Cluster Name>" +
            "[ -start start (default: 0) ]" +
            "[ -limit limit (default:2147483647)] ";

    private static final String removeCustomRoleUsage = "role remove -name <Role Name>" + "[ -cluster <Cluster Name> ]";

    private static final String attachCustomRoleUsage = "role attach -role <Role Name>" +
            "[ -users <List of Users> ]" +
            "[ -groups <List of Groups> ]";

    private static final String detachCustomRoleUsage = "role detach -role <Role Name>" +
            "[ -users <List of Users> ]" +
            "[ -groups <List of Groups> ]";

    private static final String getAttachedIdentityRolesUsage = "role mapping ( -users <List of Users> | -groups <List of Groups> )";

    /**
     * Each definition maps flag names to input parameters and routes execution back to this class.
     * The handlers still check isParamPresent on their own, so missing-flag errors come out as
     * this class's code-22 messages.
     */
    private static final CLICommand createCustomRoleCommand = new CLICommand("create", "", IamRolesCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
            .put(IDENTITY_ROLE_PARAM_NAME, new TextInputParameter(IDENTITY_ROLE_PARAM_NAME, "<Role Name>", true, null))
            .put(IDENTITY_ROLE_PARAM_DESCRIPTION, new TextInputParameter(IDENTITY_ROLE_PARAM_DESCRIPTION, "<Role Description>", false, null))
            .put("cluster", new TextInputParameter("cluster", "<Cluster Name>", false, null))
            .build(),
            null).setShortUsage(createCustomRoleUsage);

    /**
     * Unlike create, modify registers desc with the same flag as name. This matches modifyRole,
     * which rejects the command when no description is given.
     */
    private static final CLICommand modifyCustomRoleCommand = new CLICommand("modify", "", IamRolesCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
            .put(IDENTITY_ROLE_PARAM_NAME, new TextInputParameter(IDENTITY_ROLE_PARAM_NAME, "<Role Name>", true, null))
            .put(IDENTITY_ROLE_PARAM_DESCRIPTION, new TextInputParameter(IDENTITY_ROLE_PARAM_DESCRIPTION, "<Role Description>", true, null))
            .put("cluster", new TextInputParameter("cluster", "<Cluster Name>", false, null))
            .build(),
            null).setShortUsage(modifyCustomRoleUsage);

    private static final CLICommand infoCustomRoleCommand = new CLICommand("info", "", IamRolesCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
            .put(IDENTITY_ROLE_PARAM_NAME, new TextInputParameter(IDENTITY_ROLE_PARAM_NAME, "<Role Name>", true, null))
            .put("cluster", new TextInputParameter("cluster", "<Cluster Name>", false, null))
            .build(),
            null).setShortUsage(infoCustomRoleUsage);

    /**
     * list takes no role name. Only cluster, start and limit are read, and the defaults here match
     * the getter fallbacks further down.
     */
    private static final CLICommand listCustomRoleCommand = new CLICommand("list", "", IamRolesCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
            .put("cluster", new TextInputParameter("cluster", "<Cluster Name>", false, null))
            .put(LIMIT_PARAM, new IntegerInputParameter(LIMIT_PARAM, "<Limit>", false, Integer.MAX_VALUE))
            .put(START_PARAM, new IntegerInputParameter(START_PARAM, "<Start>", false, 0))
            .build(),
            null).setShortUsage(listCustomRoleUsage);

    private static final CLICommand removeCustomRoleCommand = new CLICommand("remove", "", IamRolesCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
            .put(IDENTITY_ROLE_PARAM_NAME, new TextInputParameter(IDENTITY_ROLE_PARAM_NAME, "<Role Name>", true, null))
            .put("cluster", new TextInputParameter("cluster", "<Cluster Name>", false, null))
            .build(),
            null).setShortUsage(removeCustomRoleUsage);

    /**
     * users and groups are each optional here. attachRole itself requires at least one of them,
     * and each takes a comma-separated list of names.
     */
    private static final CLICommand attachCustomRoleCommand = new CLICommand("attach", "", IamRolesCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
            .put(IDENTITY_ROLE_PARAM_NAME, new TextInputParameter(IDENTITY_ROLE_PARAM_NAME, "<Role Name>", true, null))
            .put(IDENTITY_ROLE_PARAM_USERS, new TextInputParameter(IDENTITY_ROLE_PARAM_USERS, "<List of Users>", false, null))
            .put(IDENTITY_ROLE_PARAM_GROUPS, new TextInputParameter(IDENTITY_ROLE_PARAM_GROUPS, "<List of Groups>", false, null))
            .build(),
            null).setShortUsage(attachCustomRoleUsage);


    private static final CLICommand detachCustomRoleCommand = new CLICommand("detach", "", IamRolesCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
            .put(IDENTITY_ROLE_PARAM_NAME, new TextInputParameter(IDENTITY_ROLE_PARAM_NAME, "<Role Name>", true, null))
            .put(IDENTITY_ROLE_PARAM_USERS, new TextInputParameter(IDENTITY_ROLE_PARAM_USERS, "<List of Users>", false, null))
            .put(IDENTITY_ROLE_PARAM_GROUPS, new TextInputParameter(IDENTITY_ROLE_PARAM_GROUPS, "<List of Groups>", false, null))
            .build(),
            null).setShortUsage(detachCustomRoleUsage);

    /**
     * mapping takes no role name. It reports, for each listed user or group, the roles attached to
     * it.
     */
    private static final CLICommand getAttachedIdentityRolesCommand = new CLICommand("mapping", "", IamRolesCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
            .put(IDENTITY_ROLE_PARAM_USERS, new TextInputParameter(IDENTITY_ROLE_PARAM_USERS, "<List of Users>", false, null))
            .put(IDENTITY_ROLE_PARAM_GROUPS, new TextInputParameter(IDENTITY_ROLE_PARAM_GROUPS, "<List of Groups>", false, null))
            .build(),
            null).setShortUsage(getAttachedIdentityRolesUsage);

    /**
     * The parent "role" node is bound to CLIUsageOnlyCommand rather than this class. Only the
     * eight subcommands in the array are bound to IamRolesCommands, so only they reach
     * executeRealCommand here.
     */
    public static final CLICommand IamRolesCommands = new CLICommand("role", "", CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand[]{createCustomRoleCommand, modifyCustomRoleCommand, removeCustomRoleCommand, infoCustomRoleCommand, listCustomRoleCommand,
                    attachCustomRoleCommand, detachCustomRoleCommand, getAttachedIdentityRolesCommand}).setShortUsage("role [create|remove|modify|info|list|attach|detach|mapping]");

    public IamRolesCommands(ProcessedInput input, CLICommand cliCommand) throws CLIProcessingException {
        super(input, cliCommand);
    }

    /**
     * Runs at the start of each executeRealCommand call and builds a new UnixUserGroupHelper for
     * that run. Every request builder still calls getUserCredentials() again on its own.
     */
    void initialize() throws CLIProcessingException {
        this.creds = getUserCredentials();
        this.uugh = new UnixUserGroupHelper();
    }

    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        initialize();

        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        CommandOutput output = new CommandOutput();
        output.setOutput(out);

        // Names are compared ignoring case, in the same order as the subcommand array. A name with
        // no match gets a plain text failure instead of a hierarchy.
        String cmd = this.cliCommand.getCommandName();
        try {
            if (cmd.equalsIgnoreCase("create")) {
                createRole(out);
            } else if (cmd.equalsIgnoreCase("modify")) {
                modifyRole(out);
            } else if (cmd.equalsIgnoreCase("info")) {
                infoRole(out);
            } else if (cmd.equalsIgnoreCase("list")) {
                listRole(out);
            } else if (cmd.equalsIgnoreCase("remove")) {
                removeRole(out);
            } else if (cmd.equalsIgnoreCase("attach")) {
                attachRole(out);
            } else if (cmd.equalsIgnoreCase("detach")) {
                detachRole(out);
            } else if (cmd.equalsIgnoreCase("mapping")) {
                getIamRolesMappings(out);
            } else {
                return new TextCommandOutput("IAM Role command failed".getBytes());
            }
        } catch (Exception e) {
            throw new CLIProcessingException("Exception sending role command to IAM Server, " + e.getLocalizedMessage());
        }
        return output;
    }

    /**
     * Builds a RoleLookupRequest from the name and fresh credentials and sends it as RoleInfoProc.
     * The target cluster is picked inside sendRequestToIAMServer by reading the cluster flag
     * again. A null reply throws inside the try, and the catch below wraps it again. The caller
     * therefore sees "Exception doing role info to IAM Server, Exception while processing RPC".
     */
    private IAMServerProto.RoleLookupResponse roleLookup(String cluster, String roleName, OutputHierarchy out)
            throws CLIProcessingException {
        byte[] data = null;
        RoleLookupRequest.Builder roleInfoBuilder = RoleLookupRequest.newBuilder();
        roleInfoBuilder.setName(roleName);
        roleInfoBuilder.setCreds(getUserCredentials());
        RoleLookupRequest roleInfo = roleInfoBuilder.build();
        try {
            data = sendRequestToIAMServer(IAMRoleProc.RoleInfoProc.getNumber(), roleInfo, out);
            if (data == null) {
                throw new CLIProcessingException("Exception while processing RPC");
            }
            return IAMServerProto.RoleLookupResponse.parseFrom(data);
        } catch (Exception e) {
            throw new CLIProcessingException("Exception doing role info to IAM Server, " + e.getLocalizedMessage());
        }
    }


    /**
     * Checks run in this order: the name must be present, the trimmed name must match the name
     * pattern, and a description is checked only if one was given. Each failure adds a code-22
     * error and returns before any request is sent. After the RPC, a null reply becomes error
     * 10009, status 0 becomes a success message, and any other status is reported with the
     * server's own code and text.
     */
    CommandOutput createRole(OutputHierarchy out) throws Exception {
        CommandOutput output = new CommandOutput();
        output.setOutput(out);
        String description = getRoleDesc();
        String roleName = null;

        // name is a mandatory field for create role
        if (!isParamPresent(IDENTITY_ROLE_PARAM_NAME)) {
            out.addError(new OutputError(22, "Missing Role name in the command to create a role")
                    .setField(IDENTITY_ROLE_PARAM_NAME));
            return output;
        } else {
            // The name is trimmed before validation, and the trimmed form is what is sent. For
            // example, " ops-admin " becomes "ops-admin" and passes, while "ops admin" still fails
            // because of the inner space.
            roleName = getParamTextValue(IDENTITY_ROLE_PARAM_NAME, 0).trim();
            if (!isValidRoleName(roleName)) {
                out.addError(new OutputError(22, "Invalid Role Name: " + roleName)
                        .setField(IDENTITY_ROLE_PARAM_NAME));
                return output;
            }
        }
        // check for valid role description
        if (isParamPresent(IDENTITY_ROLE_PARAM_DESCRIPTION) && !isValidRoleDescription(description)) {
            out.addError(new OutputError(22,
                            "Invalid Role Description: "+ description)
                            .setField(IDENTITY_ROLE_PARAM_DESCRIPTION));
            return output;
        }
        byte[] data = null;
        RoleCreateRequest.Builder roleCreate = RoleCreateRequest.newBuilder();
        roleCreate.setName(roleName);
        if (isParamPresent(IDENTITY_ROLE_PARAM_DESCRIPTION)) {
            roleCreate.setDescription(description);
        }
        roleCreate.setCreds(getUserCredentials());

        data = sendRequestToIAMServer(IAMRoleProc.RoleCreateProc.getNumber(), roleCreate.build(), out);
        // sendRequestToIAMServer returns null either for an unknown proc id or when the RPC
        // utility itself returns null. Both cases are reported here as a connection failure.
        if (data == null) {
            out.addError(new OutputError(10009,
                            "Couldn't connect to the IamServer. Check if IamServer is up and running."));
            return output;
        }
        IAMServerProto.RoleCreateResponse resp = IAMServerProto.RoleCreateResponse.parseFrom(data);
        if (resp.getStatus() == 0) {
            out.addMessage("Successfully created the role '" + roleName + "'.");
        } else {
            out.addError(new OutputError(resp.getStatus(), resp.getErrMsg())
                    .setField(IDENTITY_ROLE_PARAM_NAME)
                    .setFieldValue(roleName));
        }
        return output;
    }

    /**
     * Same flow as createRole, except the description is mandatory. The missing-description check
     * runs before the name is trimmed and validated, so a command with neither flag problem fixed
     * reports the description first.
     */
    CommandOutput modifyRole(OutputHierarchy out) throws Exception {
        CommandOutput output = new CommandOutput();
        output.setOutput(out);
        String description = getRoleDesc();
        String roleName = null;

        // name is a mandatory field for modify role
        if (!isParamPresent(IDENTITY_ROLE_PARAM_NAME)) {
            out.addError(new OutputError(22, "Missing Role name in the command to modify a role")
                    .setField(IDENTITY_ROLE_PARAM_NAME));
            return output;

        }

        if (!isParamPresent(IDENTITY_ROLE_PARAM_DESCRIPTION)) {
            out.addError(new OutputError(22,
                    "Description is required parameter in role modify. Please provide a vaild Role Description.")
                    .setField(IDENTITY_ROLE_PARAM_NAME));
            return output;
        } else {
            roleName = getParamTextValue(IDENTITY_ROLE_PARAM_NAME, 0).trim();
            if (!isValidRoleName(roleName)) {
                out.addError(new OutputError(22, "Invalid Role Name: " + roleName)
                        .setField(IDENTITY_ROLE_PARAM_NAME));
                return output;
            }
        }

        // check for valid role description
        if (isParamPresent(IDENTITY_ROLE_PARAM_DESCRIPTION) && !isValidRoleDescription(description)) {
            out.addError(new OutputError(22,
                            "Invalid Role Description: " + description)
                            .setField(IDENTITY_ROLE_PARAM_DESCRIPTION));
            return output;
        }

        byte[] data = null;
        // The description goes out exactly as typed. Since the description pattern allows an empty
        // match, an empty value passes validation and is sent unchanged.
        RoleModifyRequest roleModify = RoleModifyRequest.newBuilder()
                .setName(roleName)
                .setDescription(description)
                .setCreds(getUserCredentials())
                .build();

        data = sendRequestToIAMServer(IAMRoleProc.RoleModifyProc.getNumber(), roleModify, out);

        if (data == null) {
            out.addError(new OutputError(10009,
                    "Couldn't connect to the IamServer. Check if IamServer is up and running."));
            return output;
        }

        IAMServerProto.RoleModifyResponse resp = IAMServerProto.RoleModifyResponse.parseFrom(data);
        if (resp.getStatus() == 0) {
            out.addMessage("Successfully modified the role '" + roleName + "'");
        } else {
            out.addError(new OutputError(resp.getStatus(), resp.getErrMsg())
                    .setField(IDENTITY_ROLE_PARAM_NAME)
                    .setFieldValue(roleName));
        }
        return output;
    }

    /**
     * The name is read untrimmed here, unlike in create, modify and remove, and it is not checked
     * against the name pattern. A failed lookup RPC throws from roleLookup instead of adding an
     * error to out. Only a parsed response with a non-zero status ends up as an error entry.
     */
    CommandOutput infoRole(OutputHierarchy out) throws Exception {
        CommandOutput output = new CommandOutput();
        output.setOutput(out);
        String cluster = getClusterName();
        // getRoleName returns null when the flag is missing. The presence check below returns
        // before that null is ever used.
        String roleName = getRoleName();

        // name is a mandatory field for role info
        if (!isParamPresent(IDENTITY_ROLE_PARAM_NAME)) {
            out.addError(new OutputError(22, "Missing Role name in the command.")
                    .setField(IDENTITY_ROLE_PARAM_NAME));
            return output;
        }

        LOG.debug("RoleInfo: Looking up Role name " + roleName);
        IAMServerProto.RoleLookupResponse resp = roleLookup(cluster, roleName, out);
        if (resp.getStatus() == 0) {
            OutputNode roleInfo = formatRoleProperties(resp.getRoleInfo());
            out.addNode(roleInfo);
        } else {
            LOG.info("RoleInfo: Lookup of role name " + roleName + " failed, status=" +
                     Errno.toString(resp.getStatus()));
            // The error code is set to 2 whatever status the server returned. Status 2 gives
            // "Failed to info 'x'. No such Role exists". Any other status appends the server's
            // message directly after "'x'.", with no space inserted.
            out.addError(new OutputError(2,
                    "Failed to info '"
                    + roleName + "'." + (resp.getStatus() == 2 ? " No such Role exists" : resp.getErrMsg())));
        }
        return output;
    }

    /**
     * Hands off to the inherited list(out). This class supplies the paging hooks buildNextRequest,
     * sendRequest, processResponse and hasMore. Any exception is rethrown with its cause attached.
     */
    CommandOutput listRole(OutputHierarchy out) throws Exception {
        try {
            CommandOutput output = new CommandOutput();
            output.setOutput(out);
            list(out);
            return output;
        } catch (Exception e) {
            throw new CLIProcessingException("Send request exception", e);
        }
    }

    /**
     * Only the role name is required. It is trimmed but not checked against the name pattern, so
     * the server decides whether the name exists. A failure message gets ": " plus the server text
     * only when the response carries one, e.g. "Failed to remove 'x': not found".
     */
    CommandOutput removeRole(OutputHierarchy out) throws Exception {
        CommandOutput output = new CommandOutput();
        output.setOutput(out);
        if (!isParamPresent(IDENTITY_ROLE_PARAM_NAME)) {
            out.addError(new OutputError(22, "Missing Role name in the command.")
                    .setField(IDENTITY_ROLE_PARAM_NAME));
            return output;
        }

        String roleName = getParamTextValue(IDENTITY_ROLE_PARAM_NAME, 0).trim();
        IAMServerProto.RoleRemoveRequest.Builder roleRemove = IAMServerProto.RoleRemoveRequest.newBuilder();
        byte[] data = null;
        roleRemove.setName(roleName);
        roleRemove.setCreds(getUserCredentials());

        data = sendRequestToIAMServer(IAMRoleProc.RoleRemoveProc.getNumber(), roleRemove.build(), out);
        if (data == null) {
            out.addError(new OutputError(10009,
                            "Couldn't connect to the IamServer. Check if IamServer is up and running."));
            return output;
        }
        IAMServerProto.RoleRemoveResponse resp = IAMServerProto.RoleRemoveResponse.parseFrom(data);
        if (resp.getStatus() == 0) {
            out.addMessage("Successfully removed the role '" + roleName + "'.");
        } else {
            String errMsg = "Failed to remove '" + roleName + "'";
            if (resp.hasErrMsg()) {
                errMsg += ": " + resp.getErrMsg();
            }
            out.addError(new OutputError(resp.getStatus(),
                            errMsg)
                            .setField(IDENTITY_ROLE_PARAM_NAME)
                            .setFieldValue(roleName));
        }
        return output;
    }

    /**
     * Users are resolved first, then groups. The first name that does not resolve aborts the whole
     * command; the error is added by getIdsFromNames and nothing is sent. The role name is trimmed
     * but not pattern-checked. The request carries every resolved user and group identity
     * together.
     */
    CommandOutput attachRole(OutputHierarchy out) throws Exception {
        CommandOutput output = new CommandOutput();
        output.setOutput(out);
        HashSet<IdentityInfoMsg> identities = new HashSet<IdentityInfoMsg>();
        if (!isParamPresent(IDENTITY_ROLE_PARAM_NAME)) {
            out.addError(new OutputError(22,
                            "Missing Role name in the command to attach the role.")
                            .setField(IDENTITY_ROLE_PARAM_NAME));
            return output;
        }

        String roleName = getParamTextValue(IDENTITY_ROLE_PARAM_NAME, 0).trim();

        // The flag check has to come first: getUsersNames and getGroupsNames return null for an
        // absent flag, and with both null no identities would be collected.
        if (!isParamPresent(IDENTITY_ROLE_PARAM_USERS) && !isParamPresent(IDENTITY_ROLE_PARAM_GROUPS)) {
            out.addError(new OutputError(22,
                    "Atleast one of Users or Groups must be present in role attach command."));
            return output;
        }

        String users = getUsersNames();
        if (users != null) {
            // Splitting and trimming also removes duplicates, so "alice, bob,alice" becomes
            // {alice, bob}. A value made only of commas, such as ",,", splits into nothing. That
            // yields an empty id set, and the check below then returns with no message added.
            HashSet<String> userNames = getListFromInputString(users, ",");
            HashSet<Integer> userIds = getIdsFromNames(IdentityType.User, userNames, out);
            if (userIds == null || userIds.isEmpty()) {
                return output;
            }
            // IamSupportUtils turns each numeric id into an IdentityInfoMsg of the given type.
            // Collecting them in a HashSet relies on the proto messages' equality to drop repeats.
            identities.addAll(IamSupportUtils.getIdentities(userIds, IdentityType.User));
        }

        String groups = getGroupsNames();
        if (groups != null) {
            HashSet<String> groupNames = getListFromInputString(groups, ",");
            HashSet<Integer> groupIds = getIdsFromNames(IdentityType.Group, groupNames, out);
            if (groupIds == null || groupIds.isEmpty()) {
                return output;
            }
            identities.addAll(IamSupportUtils.getIdentities(groupIds, IdentityType.Group));
        }

        if (identities.isEmpty()) {
            out.addError(new OutputError(22, "No Users or Groups specified"));
            return output;
        }

        RoleAttachRequest roleAttach = RoleAttachRequest.newBuilder()
                .setName(roleName)
                .setCreds(getUserCredentials())
                .addAllIdentities(identities)
                .build();

        byte[] data = null;
        data = sendRequestToIAMServer(IAMRoleProc.RoleAttachProc.getNumber(), roleAttach, out);
        if (data == null) {
            out.addError(new OutputError(10009,
                    "Couldn't connect to the IamServer. Check if IamServer is up and running."));
            return output;
        }
        IAMServerProto.RoleAttachResponse resp = IAMServerProto.RoleAttachResponse.parseFrom(data);
        if (resp.getStatus() == 0) {
            out.addMessage("Successfully attached the role '" + roleName + "'.");
        } else {
            // The server's text is appended after ": " only when the response sets errMsg.
            // Otherwise the message is just "Failed to attach 'role'. ".
            String errMsg = "Failed to attach '" + roleName + "'. ";
            if (resp.hasErrMsg()) {
                errMsg += ": " + resp.getErrMsg();
            }
            out.addError(new OutputError(resp.getStatus(),
                            errMsg)
                    .setField(IDENTITY_ROLE_PARAM_NAME)
                    .setFieldValue(roleName)
                    .setField(IDENTITY_ROLE_PARAM_USERS)
                    .setFieldValue(users != null ? users : "")
                    .setField(IDENTITY_ROLE_PARAM_GROUPS)
                    .setFieldValue(groups != null ? groups : ""));
        }
        return output;
    }

    /**
     * Mirrors attachRole step for step: the same validation order and name resolution, with the
     * request sent as RoleDetachProc. A success reports "detached", and a failure carries the
     * role, users and groups values as fields.
     */
    CommandOutput detachRole(OutputHierarchy out) throws Exception {
        CommandOutput output = new CommandOutput();
        output.setOutput(out);
        HashSet<IdentityInfoMsg> identities = new HashSet<IdentityInfoMsg>();
        if (!isParamPresent(IDENTITY_ROLE_PARAM_NAME)) {
            out.addError(new OutputError(22,
                    "Missing Role name in the command to detach the role.")
                    .setField(IDENTITY_ROLE_PARAM_NAME));
            return output;
        }

        String roleName = getParamTextValue(IDENTITY_ROLE_PARAM_NAME, 0).trim();
        if (!isParamPresent(IDENTITY_ROLE_PARAM_USERS) && !isParamPresent(IDENTITY_ROLE_PARAM_GROUPS)) {
            out.addError(new OutputError(22,
                    "Atleast one of Users or Groups must be present in role detach command."));
            return output;
        }

        String users = getUsersNames();
        if (users != null) {
            HashSet<String> userNames = getListFromInputString(users, ",");
            HashSet<Integer> userIds = getIdsFromNames(IdentityType.User, userNames, out);
            if (userIds == null || userIds.isEmpty()) {
                return output;
            }
            identities.addAll(IamSupportUtils.getIdentities(userIds, IdentityType.User));
        }

        String groups = getGroupsNames();
        if (groups != null) {
            HashSet<String> groupNames = getListFromInputString(groups, ",");
            HashSet<Integer> groupIds = getIdsFromNames(IdentityType.Group, groupNames, out);
            if (groupIds == null || groupIds.isEmpty()) {
                return output;
            }
            identities.addAll(IamSupportUtils.getIdentities(groupIds, IdentityType.Group));
        }

        if (identities.isEmpty()) {
            out.addError(new OutputError(22, "No Users or Groups specified"));
            return output;
        }

        RoleDetachRequest roleDetach = RoleDetachRequest.newBuilder()
                .setName(roleName)
                .setCreds(getUserCredentials())
                .addAllIdentities(identities)
                .build();

        byte[] data = null;
        data = sendRequestToIAMServer(IAMRoleProc.RoleDetachProc.getNumber(), roleDetach, out);
        if (data == null) {
            out.addError(new OutputError(10009,
                    "Couldn't connect to the IamServer. Check if IamServer is up and running."));
            return output;
        }
        // The reply bytes are parsed with RoleAttachResponse here. Only getStatus, hasErrMsg and
        // getErrMsg are read from it.
        IAMServerProto.RoleAttachResponse resp = IAMServerProto.RoleAttachResponse.parseFrom(data);
        if (resp.getStatus() == 0) {
            out.addMessage("Successfully detached the role '" + roleName + "'.");
        } else {
            String errMsg = "Failed to detach '" + roleName + "'.";
            if (resp.hasErrMsg()) {
                errMsg += ": " + resp.getErrMsg();
            }
            out.addError(new OutputError(resp.getStatus(),
                            errMsg)
                    .setField(IDENTITY_ROLE_PARAM_NAME)
                    .setFieldValue(roleName)
                    .setField(IDENTITY_ROLE_PARAM_USERS)
                    .setFieldValue(users != null ? users : "")
                    .setField(IDENTITY_ROLE_PARAM_GROUPS)
                    .setFieldValue(groups != null ? groups : ""));
        }
        return output;
    }


    /**
     * Needs no role name. At least one of the users or groups flags must resolve to identities.
     * With neither flag given, both lookups are skipped and the empty-set check adds error 22. A
     * successful reply adds one node per IdentityToRoles entry, in the order the server sent them.
     */
    CommandOutput getIamRolesMappings(OutputHierarchy out) throws CLIProcessingException, Exception {
        CommandOutput output = new CommandOutput();
        output.setOutput(out);
        HashSet<IdentityInfoMsg> identities = new HashSet<IdentityInfoMsg>();

        String users = getUsersNames();
        if (users != null) {
            HashSet<String> userNames = getListFromInputString(users, ",");
            HashSet<Integer> userIds = getIdsFromNames(IdentityType.User, userNames, out);
            if (userIds == null || userIds.isEmpty()) {
                return output;
            }
            identities.addAll(IamSupportUtils.getIdentities(userIds, IdentityType.User));
        }

        String groups = getGroupsNames();
        if (groups != null) {
            HashSet<String> groupNames = getListFromInputString(groups, ",");
            HashSet<Integer> groupIds = getIdsFromNames(IdentityType.Group, groupNames, out);
            if (groupIds == null || groupIds.isEmpty()) {
                return output;
            }
            identities.addAll(IamSupportUtils.getIdentities(groupIds, IdentityType.Group));
        }

        if (identities.isEmpty()) {
            out.addError(new OutputError(22, "No Users or Groups specified"));
            return output;
        }
        byte[] data = null;
        IamRoleMappingsRequest req = IamRoleMappingsRequest.newBuilder()
                .setCreds(getUserCredentials())
                .addAllIdentities(identities)
                .build();

        data = sendRequestToIAMServer(IAMRoleProc.RoleMappingsProc.getNumber(), req, out);
        if (data == null) {
            out.addError(new OutputError(10009, "Failed to send RPC to IAM Sever"));
            return output;
        }

        IamRoleMappingsResponse resp = IamRoleMappingsResponse.parseFrom(data);
        if (resp.getStatus() == 0) {
            // Each mapping becomes a node with IdType, IdName and a comma-joined IamRoles value,
            // built by formatIdentityRolesMapping.
            for (IAMServerProto.IdentityToRoles mappingInfo : resp.getMappingsList()) {
                OutputHierarchy.OutputNode mapIdentityRoles = formatIdentityRolesMapping(mappingInfo);
                out.addNode(mapIdentityRoles);
            }
        } else {
            String errMsg = "Failed to get Identity Role Mappings";
            out.addError(new OutputError(resp.getStatus(), errMsg));
        }
        return output;
    }

    /**
     * The separator is used as a regular expression by String.split, and trailing empty tokens are
     * dropped. Interior empty tokens stay as "": for example, "a, b,,c" gives {"a", "b", "", "c"}.
     * That "" is then looked up like any other name.
     */
    private HashSet<String> getListFromInputString(String inputString, String seperator) {
        String tokens[] = inputString.split(seperator);
        HashSet<String> values = new HashSet<String>();
        for (int index = 0; index < tokens.length; index++) {
            values.add(tokens[index].trim());
        }
        return values;
    }

    /**
     * Joins with "," and no space. The values come from a HashSet, so their order in the output is
     * not fixed from run to run.
     */
    private String getString(HashSet<String> values) {
        if (values == null || values.isEmpty()){
            return "";
        } else {
            return String.join(",", values);
        }
    }

    /**
     * Returns null after adding an error at the first name that does not resolve, and any ids
     * already found are dropped. An empty set comes back only when names is empty. A type other
     * than User or Group leaves id null and is reported as "does not exist". When out is null, a
     * failed lookup is only logged and the name is skipped; every caller in this class passes a
     * non-null out.
     */
    private HashSet<Integer> getIdsFromNames(PolicyServerProto.IdentityType type, HashSet<String> names, OutputHierarchy out) {
        HashSet<Integer> identites = new HashSet<Integer>();

        for(String name : names) {
            Integer id = null;
            String str = IamSupportUtils.getIdentityType(type);
            try{
                if (type == PolicyServerProto.IdentityType.User) {
                    id = uugh.getUserId(name);
                } else if (type == PolicyServerProto.IdentityType.Group) {
                    id = uugh.getGroupId(name);
                }
                if(id != null) {
                    identites.add(id);
                } else {
                    String errmsg = String.format("%s '%s' does not exist", str, name);
                    out.addError(new OutputError(22, errmsg));
                    return null;
                }
            } catch (Exception exp) {
                String errmsg = String.format("%s '%s' does not exist", str, name);
                LOG.error(errmsg);
                if (out != null) {
                    out.addError(new OutputError(22, errmsg));
                    return null;
                }
            }
        }

        return identites;
    }

    /**
     * Resolves ids with a null out. An id with no name, or one whose lookup throws, is logged and
     * left out instead of aborting the whole role. The Users and Groups children are both always
     * added, as "" when the list comes out empty.
     */
    private OutputNode formatIdentityInfoList(HashSet<Integer> userIds, HashSet<Integer> groupIds) {
        OutputNode output = new OutputNode();
        HashSet<String> userNames = new HashSet<String>();
        if (userIds != null && !userIds.isEmpty()) {
            userNames = this.getNamesFromIds(PolicyServerProto.IdentityType.User, userIds, null);
        }
        String strUserNames = getString(userNames);
        output.addChild(new OutputNode(fieldTable.get(IAMServerProto.RolesInfoFields.users).getName(false), strUserNames));
        HashSet<String> groupNames = new HashSet<String>();
        if (groupIds != null && !groupIds.isEmpty()) {
            groupNames = this.getNamesFromIds(PolicyServerProto.IdentityType.Group, groupIds, null);
        }
        String strGroupsNames = getString(groupNames);
        output.addChild(new OutputNode(fieldTable.get(IAMServerProto.RolesInfoFields.groups).getName(false), strGroupsNames));

        return output;
    }

    /**
     * The identity's name comes from getNameFromId, which gives null for any type other than User
     * or Group. Role names are taken from the name field of each role's IdentityInfoMsg,
     * deduplicated, and joined with commas.
     */
    private OutputNode formatIdentityRolesMapping(IAMServerProto.IdentityToRoles mapInfo) throws CLIProcessingException {
        OutputNode output = new OutputNode();

        HashSet<String> roleNames = new HashSet<String>();
        PolicyServerProto.IdentityInfoMsg identity = mapInfo.getIdentity();
        String identityName = getNameFromId(identity.getType(), identity.getId());
        String identityType = IamSupportUtils.getIdentityType(identity.getType());

        output.addChild(new OutputNode("IdType", identityType));
        output.addChild(new OutputNode("IdName", identityName));

        for(PolicyServerProto.IdentityInfoMsg roleIdentityInfoMsg : mapInfo.getRolesList()) {
            roleNames.add(roleIdentityInfoMsg.getName());
        }
        output.addChild(new OutputNode("IamRoles", getString(roleNames)));

        return output;
    }

    /**
     * There is no exception handling here, so a failed helper lookup propagates to the mapping
     * output path. Types other than User and Group return null.
     */
    private String getNameFromId(PolicyServerProto.IdentityType type, int id) {
        String name = null;
        if (type == PolicyServerProto.IdentityType.User) {
            name = this.uugh.getUsername(id);
        } else if (type == PolicyServerProto.IdentityType.Group) {
            name = this.uugh.getGroupname(id);
        }
        return name;
    }

    /**
     * The reverse of getIdsFromNames: ids go in, names come out. The same rule applies that a
     * non-null out stops at the first failure and returns null. formatIdentityInfoList passes
     * null, so unresolved ids end up logged and skipped.
     */
    private HashSet<String> getNamesFromIds(PolicyServerProto.IdentityType type, HashSet<Integer> ids, OutputHierarchy out) {
        HashSet<String> identites = new HashSet<String>();
        for(int id : ids) {
            String name = null;
            String str = IamSupportUtils.getIdentityType(type);
            try{
                if (type == PolicyServerProto.IdentityType.User) {
                    name = this.uugh.getUsername(id);
                } else if (type == PolicyServerProto.IdentityType.Group) {
                    name = this.uugh.getGroupname(id);
                } else {
                    String errmsg = String.format("getNamesFromIds not supported for %s: '%s'", str, name);
                    LOG.error(errmsg);
                    if (out != null) {
                        out.addError(new OutputError(22, errmsg));
                        return null;
                    }
                }
                if (name != null) {
                    identites.add(name);
                } else {
                    String errmsg = String.format("%s '%d' does not exist", str, id);
                    out.addError(new OutputError(22, errmsg));
                    return null;
                }
            } catch (Exception exp) {
                String errmsg = String.format("%s '%d' does not exist", str, id);
                LOG.error(errmsg);
                if (out != null) {
                    out.addError(new OutputError(22, errmsg));
                    return null;
                }
            }
        }
        return identites;
    }

    /**
     * Returns the cluster value untrimmed, or null when the flag is absent. roleLookup receives
     * this value, while sendRequestToIAMServer reads the flag again itself.
     */
    private String getClusterName() throws CLIProcessingException {
        return isParamPresent("cluster") ? getParamTextValue("cluster", 0) : null;
    }

    private String getRoleDesc() throws CLIProcessingException {
        return isParamPresent(IDENTITY_ROLE_PARAM_DESCRIPTION) ? getParamTextValue(IDENTITY_ROLE_PARAM_DESCRIPTION, 0) : null;
    }

    private String getRoleName() throws CLIProcessingException {
        return isParamPresent(IDENTITY_ROLE_PARAM_NAME) ? getParamTextValue(IDENTITY_ROLE_PARAM_NAME, 0) : null;
    }

    private String getUsersNames() throws CLIProcessingException {
        return isParamPresent(IDENTITY_ROLE_PARAM_USERS) ? getParamTextValue(IDENTITY_ROLE_PARAM_USERS, 0) : null;
    }

    private String getGroupsNames() throws CLIProcessingException {
        return isParamPresent(IDENTITY_ROLE_PARAM_GROUPS) ? getParamTextValue(IDENTITY_ROLE_PARAM_GROUPS, 0) : null;
    }

    /**
     * Falls back to the same values the list command definition declares, so paging works the same
     * whether or not the flags were parsed with defaults.
     */
    private int getLimitParamValue() throws CLIProcessingException {
        return isParamPresent(LIMIT_PARAM) ? getParamIntValue(LIMIT_PARAM, 0) : Integer.MAX_VALUE;
    }

    private int getStartParamValue() throws CLIProcessingException {
        return isParamPresent(START_PARAM) ? getParamIntValue(START_PARAM, 0) : 0;
    }

    /**
     * Callers must pass a non-null, already trimmed name. matches() requires the whole string to
     * fit IAM_ROLE_NAME_REGEX.
     */
    private boolean isValidRoleName(String roleName){
        return roleName.matches(IAM_ROLE_NAME_REGEX);
    }

    private boolean isValidRoleDescription(String roleDesc){
        return roleDesc.matches(IAM_ROLE_DESCRIPTION_REGEX);
    }

    /**
     * Each known proc id is paired with the response class the RPC utility expects. An unknown id
     * adds error 22 to out and returns null. The list path passes a null out, but it always uses
     * RoleListProc, which is in the switch, so it does not reach that branch.
     */
    private byte[] sendRequestToIAMServer(int procId, MessageLite req,
                                          OutputHierarchy out)
                                          throws CLIProcessingException {
        Class<? extends MessageLite> responseClass = null;
        switch(procId) {
        case IAMRoleProc.RoleCreateProc_VALUE:
            responseClass = RoleCreateResponse.class;
            break;
        case IAMRoleProc.RoleRemoveProc_VALUE:
            responseClass = RoleRemoveResponse.class;
            break;
        case IAMRoleProc.RoleListProc_VALUE:
            responseClass = RoleListResponse.class;
            break;
        case IAMRoleProc.RoleInfoProc_VALUE:
            responseClass = RoleLookupResponse.class;
            break;
        case IAMRoleProc.RoleAttachProc_VALUE:
            responseClass = RoleAttachResponse.class;
            break;
        case IAMRoleProc.RoleDetachProc_VALUE:
            responseClass = RoleDetachResponse.class;
            break;
        case IAMRoleProc.RoleModifyProc_VALUE:
            responseClass = RoleModifyResponse.class;
            break;
        case IAMRoleProc.RoleMappingsProc_VALUE:
            responseClass = IamRoleMappingsResponse.class;
            break;
        default:
            break;
        }

        if (responseClass == null) {
            String errmsg = "Unknown procId for send request " + procId;
            LOG.error(errmsg);
            out.addError(new OutputError(22, errmsg));
            return null;
        }

        byte[] data = null;
        try {
            // With a cluster flag, the request goes through the cluster-named overload; otherwise
            // it goes through the default one. Exceptions are wrapped, so a null return here comes
            // only from the utility returning null.
            if (isParamPresent("cluster")) {
                data =  IamServerRpcCommonUtils.getInstance().sendRequestToIamServer(getClusterName(), procId, req, responseClass);
            } else {
                data =  IamServerRpcCommonUtils.getInstance().sendRequestToIamServer(procId, req, responseClass);
            }
            return data;
        } catch(Exception e) {
            throw new CLIProcessingException(e);
        }
    }

    /**
     * Builds one node holding name, id and description, plus an identities child with Users and
     * Groups. The uid and gid lists are copied into sets, which removes repeats before the ids are
     * turned into names.
     */
    OutputNode formatRoleProperties(RoleInfo RoleProps) throws CLIProcessingException {

        OutputNode roleProperties = new OutputNode();
        roleProperties.addChild(new OutputNode(fieldTable.get(RolesInfoFields.roleName).getName(false), RoleProps.getRName()));
        roleProperties.addChild(new OutputNode(fieldTable.get(RolesInfoFields.id).getName(false), RoleProps.getRId()));
        roleProperties.addChild(new OutputNode(fieldTable.get(RolesInfoFields.roleDescription).getName(false), RoleProps.getDescription()));
        HashSet<Integer> userids = new HashSet<Integer>(RoleProps.getUIdsList());
        HashSet<Integer> groupids = new HashSet<Integer>(RoleProps.getGIdsList());

        OutputNode identities =  this.formatIdentityInfoList(userids, groupids);
        roleProperties.addChild(new OutputNode(fieldTable.get(RolesInfoFields.identities).getName(false), identities));
        return roleProperties;
    }

    /**
     * A non-zero status adds a single error and no role nodes. Otherwise each RoleInfo is
     * formatted on its own; a failure on one role adds a code-22 error and the loop moves on to
     * the next. The total is set only when the response carries one.
     */
    @Override
    public void processResponse(CommandOutput.OutputHierarchy out, MessageLite response) throws CLIProcessingException {
        IAMServerProto.RoleListResponse resp = (IAMServerProto.RoleListResponse) response;
        if (resp.getStatus() != 0) {
            out.addError(new OutputError(resp.getStatus(), resp.getErrMsg()));
            return;
        }
        for (IAMServerProto.RoleInfo s : resp.getRoleInfoList()) {
            try {
                OutputNode roleProperties = formatRoleProperties(s);
                out.addNode(roleProperties);
            } catch(CLIProcessingException e) {
                out.addError(new OutputError(22, e.getMessage()));
            } catch(Exception e) {
                LOG.error("Exception while trying to list Roles", e);
                out.addError(new OutputError(22, "Exception while trying to list Roles."));
            }
        }
        if (resp.hasTotal()) {
            out.setTotal(resp.getTotal());
        }
    }

    /**
     * Sends one page request with a null output hierarchy. A null reply is logged and returned as
     * null rather than thrown. Bytes that do not parse as a RoleListResponse are wrapped with the
     * parse exception as cause.
     */
    @Override
    public RoleListResponse sendRequest(MessageLite request) throws CLIProcessingException {
        IAMServerProto.RoleListRequest req = (IAMServerProto.RoleListRequest)request;
        byte[] replyData = null;
        try {
            replyData = sendRequestToIAMServer(IAMServerProto.IAMRoleProc.RoleListProc.getNumber(), req, null);
        } catch (Exception e) {
            throw new CLIProcessingException(e);
        }

        if (replyData != null) {
            try {
                return IAMServerProto.RoleListResponse.parseFrom(replyData);
            } catch (InvalidProtocolBufferException ipbe) {
                throw new CLIProcessingException("Exception while parsing the RPC response data into RoleListResponse proto object.", ipbe);
            }
        } else {
            LOG.error("RPC Request to list security policies failed. No data returned");
            return null;
        }
    }

    /**
     * The first page is requested as if an earlier page at the user's start position had returned
     * zero roles. That start, the user's limit and the 100-role cap go to the inherited
     * getNextLimiter.
     */
    private IAMServerProto.RoleListRequest.Builder getRoleListRequestBuilder() throws CLIProcessingException {
        IAMServerProto.RoleListRequest.Builder req = IAMServerProto.RoleListRequest.newBuilder();
        CLIProto.Limiter limiter = getNextLimiter(getStartParamValue(), 0, getStartParamValue(),
                getLimitParamValue(), MAX_ROLES_PER_PRC);
        return req.setCreds(getUserCredentials())
                .setLimiter(limiter);
    }

    /**
     * On the first call there is no previous request, so a fresh builder with credentials and an
     * initial limiter is used. Later calls copy the previous request, keeping its credentials.
     * When a previous response exists, the limiter is rebuilt from that request's start and the
     * number of roles returned. For example, a previous start of 0 with 100 roles returned gives
     * getNextLimiter(0, 100, start, limit, 100).
     */
    @Override
    public RoleListRequest buildNextRequest(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {

        RoleListRequest.Builder newReqBuilder = null;
        if (prevReq != null) {
            newReqBuilder = RoleListRequest.newBuilder((IAMServerProto.RoleListRequest)prevReq);
        } else {
            newReqBuilder = getRoleListRequestBuilder();
        }

        if (prevResp != null) {
            int prevStart = newReqBuilder.getLimiter().getStart();
            int prevCount = ((IAMServerProto.RoleListResponse)prevResp).getRoleInfoCount();
            int origStart = getStartParamValue();
            int origLimit = getLimitParamValue();
            newReqBuilder.setLimiter(getNextLimiter(prevStart, prevCount, origStart, origLimit,
                    MAX_ROLES_PER_PRC));
        }

        return newReqBuilder.build();
    }

    /**
     * Delegates to the inherited hasMore overload with four values: the user's start and limit,
     * the previous request's start, and how many roles the previous response held. Both previous
     * messages must be non-null list messages for the casts to work.
     */
    @Override
    public boolean hasMore(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
        return hasMore(getStartParamValue(), getLimitParamValue(),
                ((IAMServerProto.RoleListRequest)prevReq).getLimiter().getStart(),
                ((IAMServerProto.RoleListResponse)prevResp).getRoleInfoCount());
    }
}
