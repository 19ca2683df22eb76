/*
 * Implements a "task" CLI command with three subcommands, info, list and abort, that query or
 * abort IAM resource tasks held by the policy server. Static CLICommand entries bind each
 * subcommand's parameters and usage text to this class. At run time executeRealCommand calls
 * initialize and then dispatches on the subcommand name. Each handler checks its input, builds a
 * protobuf request carrying the caller's credentials, sends it through sendRequestToPolicyServer
 * and parses the reply bytes into the matching response type. Good replies become OutputNode
 * trees, with identity ids resolved to names by the helpers set up in initialize; bad input and
 * server-side failures become OutputError entries rather than exceptions.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.policyserverutils.PolicyServerRpcCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLICommand.ExecutionTypeEnum;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.policyserver.iam.IamSupportUtils;
import com.galvitor.fs.proto.PolicyServerProto;
import com.galvitor.fs.proto.PolicyServerProto.IAMResourceTaskAbortRequest;
import com.galvitor.fs.proto.PolicyServerProto.IAMResourceTaskAbortResponse;
import com.galvitor.fs.proto.PolicyServerProto.IAMResourceTaskInfoRequest;
import com.galvitor.fs.proto.PolicyServerProto.IAMResourceTaskInfoResponse;
import com.galvitor.fs.proto.PolicyServerProto.IAMResourceTaskListRequest;
import com.galvitor.fs.proto.PolicyServerProto.IAMResourceTaskListResponse;
import com.galvitor.fs.proto.PolicyServerProto.IamResourceTaskInfoFields;
import com.galvitor.fs.proto.PolicyServerProto.IdentityInfoMsg;
import com.galvitor.fs.proto.PolicyServerProto.IdentityType;
import com.galvitor.fs.proto.PolicyServerProto.ResourceTaskInfoMsg;
import com.galvitor.fs.proto.PolicyServerProto.ResourceTaskRequest;
import com.galvitor.fs.proto.PolicyServerProto.ResourceTaskStatus;
import com.galvitor.fs.proto.PolicyServerProto.SecurityPolicyProc;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.IamRolesHelper;
import com.galvitor.security.UnixUserGroupHelper;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Each instance serves one CLI invocation. The constructor stores the parsed input and the matched
 * subcommand, and initialize fills the remaining instance fields before any handler runs.
 */
public class IamTaskCommands extends CLIBaseClass implements CLIInterface {
    private static final Logger LOG = Logger.getLogger(IamTaskCommands.class);

    /**
     * Parameter keys as typed after a dash on the command line; the same strings are used in the
     * parameter maps below and in the isParamPresent and getParamTextValue lookups, so both must
     * stay in step.
     */
    private static final String IAM_TASK_TASKID_PARAM = "id";
    private static final String IAM_TASK_CLUSTER_PARAM = "cluster";
    private static final String IAM_TASK_POLICY_PARAM = "policy";
    private static final String IAM_TASK_TASKSTATUS_PARAM = "status";

    /**
     * A task id must be three runs of digits joined by single dots, with nothing
     * else around them. For example "12.3.45" passes, while "12.3" and "12.3.45x" do not. The RPC
     * is only sent after the id passes this check.
     */
    private static final String IAM_TASK_TASKID_REGEX =
            "^[0-9]+\\.[0-9]+\\.[0-9]+$";

    /**
     * Set by initialize, but the request builders call getUserCredentials again rather than
     * reading this field.
     */
    Security.CredentialsMsg creds;

    /**
     * Holds the FieldInfo whose getName(false) labels each output node. Every field that
     * formatResourceTaskInfo or formatIdentityInfoList looks up needs an entry here, because get
     * on a missing key returns null and the following getName call would throw.
     */
    private static Map<PolicyServerProto.IamResourceTaskInfoFields, FieldInfo> fieldTable = new ImmutableMap.Builder<PolicyServerProto.IamResourceTaskInfoFields, FieldInfo>()
            .put(IamResourceTaskInfoFields.iamResourceTaskId, new FieldInfo(IamResourceTaskInfoFields.iamResourceTaskId.getNumber(), "id", "Id", String.class))
            .put(IamResourceTaskInfoFields.iamResourceTaskStatus, new FieldInfo(IamResourceTaskInfoFields.iamResourceTaskStatus.getNumber(), "status", "Status", String.class))
            .put(IamResourceTaskInfoFields.iamResourceSpecInfo, new FieldInfo(IamResourceTaskInfoFields.iamResourceSpecInfo.getNumber(), "resc", "Resource", String.class))
            .put(IamResourceTaskInfoFields.iamResourceAccessType, new FieldInfo(IamResourceTaskInfoFields.iamResourceAccessType.getNumber(), "type", "Type", String.class))
            .put(IamResourceTaskInfoFields.iamResourceTaskUsers, new FieldInfo(IamResourceTaskInfoFields.iamResourceTaskUsers.getNumber(), "u", "Users", String.class))
            .put(IamResourceTaskInfoFields.iamResourceTaskGroups, new FieldInfo(IamResourceTaskInfoFields.iamResourceTaskGroups.getNumber(), "g", "Groups", String.class))
            .put(IamResourceTaskInfoFields.iamResourceTaskRoles, new FieldInfo(IamResourceTaskInfoFields.iamResourceTaskRoles.getNumber(), "r", "Roles", String.class))
            .put(IamResourceTaskInfoFields.iamResourceTaskUpdate, new FieldInfo(IamResourceTaskInfoFields.iamResourceTaskUpdate.getNumber(), "update", "Update", String.class))
            .build();


    /**
     * Shared by info and abort. The true flag, against false for the list filters below, matches
     * the usage strings, where -id is required and the list filters are optional.
     */
    private static Map<String, BaseInputParameter> taskIdParam =
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .put(IAM_TASK_TASKID_PARAM, new TextInputParameter(
                            IAM_TASK_TASKID_PARAM, "<Task ID>", true, null))
                    .build();

    private static final String getIamTaskInfoUsage = "task info -id <Task ID>";
    /**
     * Names this class as its handler, so the framework builds an IamTaskCommands for it, and
     * executeRealCommand matches the name "info" to choose getIamTaskInfo.
     */
    private static final CLICommand getIamTaskInfoCommand =
            new CLICommand("info", "", IamTaskCommands.class,
                    ExecutionTypeEnum.NATIVE,
                    new ImmutableMap.Builder<String, BaseInputParameter>()
                            .putAll(taskIdParam)
                            .build(),
                    null).setShortUsage(getIamTaskInfoUsage);


    /**
     * The three list filters are declared as separate one-entry maps and merged into the list
     * command's parameter map below.
     */
    private static Map<String, BaseInputParameter> clusterNameParam =
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .put(IAM_TASK_CLUSTER_PARAM, new TextInputParameter(
                            IAM_TASK_CLUSTER_PARAM, "<Cluster Name>", false, null))
                    .build();
    private static Map<String, BaseInputParameter> policyNameParam =
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .put(IAM_TASK_POLICY_PARAM, new TextInputParameter(
                            IAM_TASK_POLICY_PARAM, "<Policy Name>", false, null))
                    .build();
    private static Map<String, BaseInputParameter> taskStatusParam =
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .put(IAM_TASK_TASKSTATUS_PARAM, new TextInputParameter(
                            IAM_TASK_TASKSTATUS_PARAM, "<Task Status>", false, null))
                    .build();

    /**
     * The usage shows the filters as alternatives; getIamTaskList applies only the first one
     * present, checked in the order cluster, policy, status.
     */
    private static final String getIamTaskListUsage =
            "task list [ -cluster <Cluster Name> | -policy <Policy Name> | -status <Task Status> ]";
    /**
     * All three subcommand entries are grouped under the parent task command below; this is the
     * one of them that is public.
     */
    public static final CLICommand getIamTaskListCommand =
            new CLICommand("list", "", IamTaskCommands.class,
                    ExecutionTypeEnum.NATIVE,
                    new ImmutableMap.Builder<String, BaseInputParameter>()
                            .putAll(clusterNameParam)
                            .putAll(policyNameParam)
                            .putAll(taskStatusParam)
                            .build(),
                    null).setShortUsage(getIamTaskListUsage);

    private static final String setIamTaskAbortUsage =
            "task abort -id <Task ID>";
    /**
     * Reuses the same required -id parameter as info, so abort accepts exactly the same task id
     * form.
     */
    private static final CLICommand setIamTaskAbortCommand =
            new CLICommand("abort", "", IamTaskCommands.class,
                    ExecutionTypeEnum.NATIVE,
                    new ImmutableMap.Builder<String, BaseInputParameter>()
                            .putAll(taskIdParam)
                            .build(),
                    null).setShortUsage(setIamTaskAbortUsage);

    /**
     * Parent entry whose handler is CLIUsageOnlyCommand rather than this class, so only the three
     * listed subcommands reach executeRealCommand here.
     */
    public static final CLICommand IamTaskCommands =
            new CLICommand("task", "", CLIUsageOnlyCommand.class,
                    ExecutionTypeEnum.NATIVE,
                    new CLICommand[]{getIamTaskInfoCommand,
                            getIamTaskListCommand,
                            setIamTaskAbortCommand})
                    .setShortUsage("task [info|list|abort]");

    private ProcessedInput processedInput;
    private CLICommand cliCommand;
    private UnixUserGroupHelper uugh;
    private IamRolesHelper imrh;
    private String cluster;

    /**
     * Only stores the inputs. Credentials, helpers and RPC setup wait for initialize, which
     * executeRealCommand calls first.
     */
    public IamTaskCommands(ProcessedInput input, CLICommand commandObj)
            throws CLIProcessingException {
        super(input, commandObj);
        processedInput = input;
        cliCommand = commandObj;
    }

    /**
     * Sets up credentials, cluster name, the user/group and role helpers, and the RPC layer for
     * this run. uugh and imrh must exist before identities are formatted. Exceptions here are
     * logged and stop the command.
     */
    void initialize() throws CLIProcessingException {
        // Initialize RPC
        try {
            // Get the login user credentials
            creds = getUserCredentials();
            // The cluster name is read before the role helper is built because IamRolesHelper
            // takes it as its argument.
            cluster = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
            uugh = new UnixUserGroupHelper();
            imrh = new IamRolesHelper(cluster);
            // defaulting port as 0 as we do not intend to start a server
            int port = Rpc.initialize(0, 0, null);
            // A negative port is treated as a failed RPC setup; the IOException thrown here is
            // caught just below and rethrown as a CLIProcessingException.
            if (port < 0) {
                throw new IOException("Error in RPC initialize");
            }
        } catch (Exception exp) {
            LOG.error("Exception while initializing RPC " + exp);
            throw new CLIProcessingException("Exception while initializing RPC", exp);
        }
    }

    /**
     * Matches the subcommand name case-insensitively after setup. Any exception from a handler,
     * including a reply that fails to parse, is wrapped with a message naming that subcommand.
     */
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        initialize();
        String cmdName = cliCommand.getCommandName();
        if (cmdName.equalsIgnoreCase("info")) {
            try {
                return getIamTaskInfo();
            } catch (Exception e) {
                throw new CLIProcessingException("Get IAM Task Info Exception",
                        e);
            }
        } else if (cmdName.equalsIgnoreCase("list")) {
            try {
                return getIamTaskList();
            } catch (Exception e) {
                throw new CLIProcessingException("Get IAM Task List Exception",
                        e);
            }
        } else if (cmdName.equalsIgnoreCase("abort")) {
            try {
                return abortIamTask();
            } catch (Exception e) {
                throw new CLIProcessingException(
                        "Abort IAM Task Exception", e);
            }
        }

        // Reached only when the name matches none of info, list or abort; the result is plain
        // text, not an error entry.
        return new TextCommandOutput("Iam Task command failed".getBytes());
    }

    /**
     * Returns null when -id was not given, and only the first value when it was given more than
     * once.
     */
    private String getTaskId() throws CLIProcessingException {
        return isParamPresent(IAM_TASK_TASKID_PARAM)
                ? getParamTextValue(IAM_TASK_TASKID_PARAM, 0) : null;
    }

    /**
     * Callers check for null first, since matches on a null string would throw.
     */
    private boolean isValidTaskId(String taskId) {
        return taskId.matches(IAM_TASK_TASKID_REGEX);
    }

    private CommandOutput getIamTaskInfo() throws Exception,
            CLIProcessingException {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);
        // Appears only in the rejection message; its three placeholders match the three
        // dot-separated digit runs the regex requires.
        String strFmt = "<POLICY-ID>.<STATEMENT-ID>.<SEQUENCE-ID>";

        String taskId = getTaskId();
        // The null and empty checks run before the regex. For example "7.2.15" is sent, while
        // "7.2" or an empty value gets error 22 with the expected format and no RPC is made.
        if ((taskId != null) && !taskId.isEmpty() && isValidTaskId(taskId)) {
            byte[] data = null;
            IAMResourceTaskInfoRequest req = IAMResourceTaskInfoRequest.newBuilder()
                    .setCreds(getUserCredentials())
                    .setTaskId(taskId)
                    .build();
            // A null result from sendRequestToPolicyServer is turned into error 10009 with an
            // early return, so parseFrom is never given null.
            data = sendRequestToPolicyServer(SecurityPolicyProc.IAMResourceTaskInfoProc.getNumber(), req, out);
            if (data == null) {
                out.addError(new OutputError(10009,
                        "Failed to send RPC to Policy Sever"));
                return output;
            }

            // A malformed reply makes parseFrom throw, and executeRealCommand wraps that as "Get
            // IAM Task Info Exception".
            IAMResourceTaskInfoResponse resp =
                    IAMResourceTaskInfoResponse.parseFrom(data);
            // Status 0 means success; any other status is passed through unchanged as the error
            // code, with the server's message appended when present.
            if (resp.getStatus() == 0) {
                ResourceTaskInfoMsg taskInfo = resp.getTaskInfo();
                if (taskInfo != null) {
                    // Verbose formatting is asked for here, so the single task also shows its
                    // access type and identities.
                    OutputNode nodeInfo = formatResourceTaskInfo(taskInfo, true);
                    out.addNode(nodeInfo);
                }
            } else {
                String errMsg = "Failed to get info for IAM Task '" + taskId + "'";
                if (resp.hasErrMsg()) {
                    errMsg += " error: " + resp.getErrMsg();
                }
                out.addError(new OutputError(resp.getStatus(), errMsg));
            }
        } else {
            out.addError(new OutputError(22,
                    "Invalid IAM Task ID, Expected format: " + strFmt));
        }

        return output;
    }

    /**
     * Sends one list request that carries the credentials plus at most one filter.
     */
    private CommandOutput getIamTaskList() throws Exception,
            CLIProcessingException {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);

        IAMResourceTaskListRequest.Builder req =
                IAMResourceTaskListRequest.newBuilder();
        req.setCreds(getUserCredentials());

        // Only the first filter present is applied: with both -cluster and -policy given, only the
        // cluster is sent. A filter given with an empty value stops with error 22 before any RPC.
        if (isParamPresent(IAM_TASK_CLUSTER_PARAM)) {
            String clusterName = getParamTextValue(IAM_TASK_CLUSTER_PARAM, 0);
            if ((clusterName != null) && !clusterName.isEmpty()) {
                req.setCluster(clusterName);
            } else {
                out.addError(new OutputError(22,
                        "Invalid Cluster Name"));
                return output;
            }
        } else if (isParamPresent(IAM_TASK_POLICY_PARAM)) {
            String policyName = getParamTextValue(IAM_TASK_POLICY_PARAM, 0);
            if ((policyName != null) && !policyName.isEmpty()) {
                req.setPolicy(policyName);
            } else {
                out.addError(new OutputError(22,
                        "Invalid Policy Name"));
                return output;
            }
        } else if (isParamPresent(IAM_TASK_TASKSTATUS_PARAM)) {
            String strStatus = getParamTextValue(IAM_TASK_TASKSTATUS_PARAM, 0);
            if ((strStatus != null) && !strStatus.isEmpty()) {
                // IamSupportUtils turns the status text into the enum; null means the text matched
                // no status, and the error lists the accepted values.
                ResourceTaskStatus taskStatus = IamSupportUtils.getResponseTaskStatus(strStatus);
                if (taskStatus != null) {
                    req.setStatus(taskStatus);
                } else {
                    out.addError(new OutputError(22,
                            "Invalid Task Status. Expected values: "
                                    + IamSupportUtils.getResourceTaskStatusList().toString()));
                    return output;
                }
            } else {
                out.addError(new OutputError(22,
                        "Invalid Task Status. Expected values: "
                                + IamSupportUtils.getResourceTaskStatusList().toString()));
                return output;
            }
        }

        // With no filter present the request carries only the credentials.
        byte[] data = sendRequestToPolicyServer(SecurityPolicyProc.IAMResourceTaskListProc.getNumber(), req.build(), out);
        if (data == null) {
            out.addError(new OutputError(10009,
                    "Failed to send RPC to Policy Sever"));
            return output;
        }

        IAMResourceTaskListResponse resp =
                IAMResourceTaskListResponse.parseFrom(data);
        // An empty task list on success adds no nodes and no error, so the output is simply empty.
        if (resp.getStatus() == 0) {
            for (ResourceTaskInfoMsg taskInfo : resp.getTaskInfoList()) {
                // Non-verbose formatting: each listed task shows only id, update flag, resource
                // and status.
                OutputNode nodeInfo = formatResourceTaskInfo(taskInfo, false);
                out.addNode(nodeInfo);
            }
        } else {
            String errMsg = "Failed to get list of IAM Tasks";
            if (resp.hasErrMsg()) {
                errMsg += " error: " + resp.getErrMsg();
            }
            out.addError(new OutputError(resp.getStatus(), errMsg));
        }

        return output;
    }

    /**
     * Uses the same id checks, null reply handling and status handling as getIamTaskInfo; on
     * success it adds a message rather than a node.
     */
    private CommandOutput abortIamTask() throws Exception,
            CLIProcessingException {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);
        String strFmt = "<POLICY-ID>.<STATEMENT-ID>.<SEQUENCE-ID>";

        String taskId = getTaskId();
        if ((taskId != null) && !taskId.isEmpty() && isValidTaskId(taskId)) {
            byte[] data = null;

            IAMResourceTaskAbortRequest req = IAMResourceTaskAbortRequest.newBuilder()
                    .setCreds(getUserCredentials())
                    .setTaskId(taskId)
                    .build();
            data = sendRequestToPolicyServer(SecurityPolicyProc.IAMResourceTaskAbortProc.getNumber(), req, out);
            if (data == null) {
                out.addError(new OutputError(10009,
                        "Failed to send RPC to Policy Sever"));
                return output;
            }
            IAMResourceTaskAbortResponse resp =
                    IAMResourceTaskAbortResponse.parseFrom(data);
            if (resp.getStatus() == 0) {
                out.addMessage ("IAM Task '" + taskId +
                        "' aborted successfully");
            } else {
                String errMsg = "Failed to abort IAM Task '" + taskId + "'";
                if (resp.hasErrMsg()) {
                    errMsg += " error: " + resp.getErrMsg();
                }
                out.addError(new OutputError(resp.getStatus(), errMsg));
            }
        } else {
            out.addError(new OutputError(22,
                    "Invalid IAM Task ID, Expected format: " + strFmt));
        }

        return output;
    }

    /**
     * Builds one node per task. Id and resource are added only when set, status only when not
     * null, and the update flag every time; the verbose flag adds the access type and the
     * identities.
     */
    private OutputNode formatResourceTaskInfo (ResourceTaskInfoMsg taskInfo,
                                               boolean verboseInfo) {
        OutputNode output = new OutputNode();

        ResourceTaskRequest taskRequest = taskInfo.getTaskRequest();
        ResourceTaskStatus taskStatus = taskInfo.getTaskStatus();

        if (taskRequest.hasTaskId()) {
            output.addChild(new OutputNode(
                    fieldTable.get(IamResourceTaskInfoFields.iamResourceTaskId).getName(false),
                    taskRequest.getTaskId()));
        }

        // An unset update shows "False"; a set one shows the capitalised boolean, so
        // String.valueOf(true), "true", becomes "True".
        output.addChild(new OutputNode(
                fieldTable.get(IamResourceTaskInfoFields.iamResourceTaskUpdate).getName(false),
                (taskRequest.hasUpdate()) ? StringUtils.capitalize(String.valueOf(taskRequest.getUpdate())) : "False"));
        if (taskRequest.hasResource()) {
            output.addChild(new OutputNode(
                    fieldTable.get(IamResourceTaskInfoFields.iamResourceSpecInfo).getName(false),
                    IamSupportUtils.getResourceUrn(taskRequest.getResource())));
        }
        if (taskStatus != null) {
            output.addChild(new OutputNode(
                    fieldTable.get(IamResourceTaskInfoFields.iamResourceTaskStatus).getName(false),
                    IamSupportUtils.getResourceTaskStatus(taskStatus)));
        }
        if (verboseInfo) {
            if (taskRequest.hasType()) {
                output.addChild(new OutputNode(
                        fieldTable.get(IamResourceTaskInfoFields.iamResourceAccessType).getName(false),
                        taskRequest.getType().toString()));
            }
            // The Identities child is added even for an empty list, in which case its users,
            // groups and roles values are empty strings.
            List<IdentityInfoMsg> identityInfoList = taskRequest.getIdentitiesList();
            output.addChild(new OutputNode("Identities",
                    formatIdentityInfoList(identityInfoList)));
        }

        return output;
    }

    /**
     * Copies the identities into a HashSet so duplicates collapse, then for users, groups and
     * roles extracts the ids and resolves them to names. Lookups pass a null OutputHierarchy, so
     * an id whose lookup throws is logged and skipped instead of failing the whole node.
     */
    private OutputNode formatIdentityInfoList(List<IdentityInfoMsg> identityInfoList) {
        OutputNode output = new OutputNode();
        HashSet <IdentityInfoMsg> identities = new HashSet<IdentityInfoMsg>();

        if ((identityInfoList != null) && !identityInfoList.isEmpty()) {
            identities.addAll(identityInfoList);
        }

        HashSet<Integer> userIds = IamSupportUtils.getUserIds(identities);
        HashSet<String> userNames = new HashSet<String>();
        if ((userIds != null) && !userIds.isEmpty()) {
            // Lookup is skipped when no user ids were found, leaving the name set empty.
            userNames.addAll(getNamesFromIds(IdentityType.User, userIds, null));
        }
        // Each of the three children gets one comma-joined string, for example "u1,u2".
        String strUserNames = getString(userNames);
        output.addChild(new OutputNode(
                fieldTable.get(IamResourceTaskInfoFields.iamResourceTaskUsers).getName(false),
                strUserNames));

        HashSet<Integer> groupIds = IamSupportUtils.getGroupIds(identities);
        HashSet<String> groupNames = new HashSet<String>();
        if ((groupIds != null) && !groupIds.isEmpty()) {
            groupNames.addAll(getNamesFromIds(IdentityType.Group, groupIds, null));
        }

        String strGroupNames = getString(groupNames);
        output.addChild(new OutputNode(
                fieldTable.get(IamResourceTaskInfoFields.iamResourceTaskGroups).getName(false),
                strGroupNames));

        HashSet<Integer> roleIds = IamSupportUtils.getRoleIds(identities);
        HashSet<String> roleNames = new HashSet<String>();
        if ((roleIds != null) && !roleIds.isEmpty()) {
            roleNames.addAll(getNamesFromIds(IdentityType.Role, roleIds, null));
        }
        String strRoleNames = getString(roleNames);
        output.addChild(new OutputNode(
                fieldTable.get(IamResourceTaskInfoFields.iamResourceTaskRoles).getName(false),
                strRoleNames));

        return output;
    }

    /**
     * Joins with commas and no spaces, and an empty set gives an empty string. HashSet order is
     * not defined, so {"u1","u2"} may print as "u1,u2" or "u2,u1".
     */
    private String getString(HashSet<String> values) {
        return String.join(",", values);
    }

    /**
     * Resolves each id with the helper for its type: uugh for users and groups, imrh for roles.
     * When out is given, the first failure adds error 22 and returns null, dropping names already
     * found; when out is null, an id whose lookup throws is logged and skipped.
     */
    private HashSet<String> getNamesFromIds(IdentityType type, HashSet<Integer> ids,
                                            OutputHierarchy out)
    {
        HashSet<String> identites = new HashSet<String>();
        for (int id : ids) {
            String name = null;
            // The type name is only used to build the log and error messages below.
            String typeName = IamSupportUtils.getIdentityType(type);
            try {
                if (type == IdentityType.User) {
                    name = uugh.getUsername(id);
                } else if (type == IdentityType.Group) {
                    name = uugh.getGroupname(id);
                } else if (type == IdentityType.Role) {
                    name = imrh.getRolename(id);
                } else {
                    String errmsg = String.format("getNamesFromIds not "
                            + "supported for %s: '%s'", typeName, name);
                    LOG.error(errmsg);
                    if (out != null) {
                        out.addError(new OutputError(
                                22,
                                errmsg));
                        return null;
                    }
                }

                if (name != null) {
                    identites.add(name);
                } else {
                    String errmsg = String.format("%s '%d' does not exist",
                            typeName, id);
                    out.addError(new OutputError(
                            22,
                            errmsg));
                    return null;
                }
            } catch (Exception exp) {
                String errmsg = String.format("%s '%d' does not exist",
                        typeName, id);
                LOG.error(errmsg);
                if (out != null) {
                    out.addError(new OutputError(
                            22,
                            errmsg));
                    return null;
                } else {
                    // Moves on to the next id, so the returned set holds only the names that
                    // resolved.
                    continue;
                }
            }
        }

        return identites;
    }

    /**
     * Chooses the response class from the procedure number, then hands the request to
     * PolicyServerRpcCommonUtils. A procedure not listed in the switch returns null from the
     * default branch, which every caller reports as error 10009.
     */
    private byte[] sendRequestToPolicyServer(int procId, MessageLite request, OutputHierarchy out)
            throws CLIProcessingException {
        Class<? extends MessageLite> responseClass = null;
        byte[] data = null;
        // The cases use the _VALUE int constants, which equal the getNumber() values the callers
        // pass in.
        switch (procId) {
            case SecurityPolicyProc.IAMResourceTaskInfoProc_VALUE:
                responseClass = IAMResourceTaskInfoResponse.class;
                break;
            case SecurityPolicyProc.IAMResourceTaskListProc_VALUE:
                responseClass = IAMResourceTaskListResponse.class;
                break;
            case SecurityPolicyProc.IAMResourceTaskAbortProc_VALUE:
                responseClass = IAMResourceTaskAbortResponse.class;
                break;
            default:
                return data;
        }

        if (responseClass == null) {
            LOG.error("Unknown procId for send requestuest " + procId);
            out.addError(new OutputError(22,
                    "Unknown procId for send requestuest " + procId));
            return data;
        }

        // Any exception from the RPC call is rethrown as a CLIProcessingException, which
        // executeRealCommand then wraps again with the subcommand's message.
        try {
            data = PolicyServerRpcCommonUtils.getInstance().sendRequestToPolicyServer(procId, request, responseClass);
        } catch (Exception exp) {
            throw new CLIProcessingException(exp);
        }
        return data;
    }

}
