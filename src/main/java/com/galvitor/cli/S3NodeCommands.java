/*
 * Runs the enable, disable and list actions for two S3 node throttler features by sending requests
 * to the CLDB service. The three command objects all point at this one class, so
 * executeRealCommand works out the action from the command name. It then checks -name and -nodes
 * and picks the CSI path, the PSI path, or both. Each path builds a protobuf request with the node
 * list and the user's credentials, sends it over RPC, and adds one row per node to the shared
 * output hierarchy. CSI always runs before PSI, and any error added to the hierarchy stops the
 * remaining path.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Implements the s3node feature commands (enable, disable, list).
 */
public class S3NodeCommands extends CLIBaseClass implements CLIInterface {

    private static final Logger LOG = Logger.getLogger(S3NodeCommands.class);

    public static final String S3NODE_COMMAND = "s3node";

    public static final String FEATURE_COMMAND = "feature";

    public static final String FEATURE_ENABLE = "enable";
    public static final String FEATURE_DISABLE = "disable";
    public static final String FEATURE_LIST = "list";

    public static final String NAME_CSI_THROTTLER_STATUS = "csi_throttler";
    public static final String NAME_PSI_THROTTLER_STATUS = "psi_throttler";
    public static final String NAME_ALL = "all";

    private static final String NAME_PARAM = "name";
    private static final String NODES_PARAM = "nodes";

    /**
     * Pipe-joined list of accepted feature names, "csi_throttler|psi_throttler|all", reused in
     * usage strings, parameter help and error messages so they stay in step.
     */
    private static final String NAME_VALUES = NAME_CSI_THROTTLER_STATUS + "|" + NAME_PSI_THROTTLER_STATUS + "|" + NAME_ALL;

    public static final String EnableUsage = "maprcli s3node feature enable -name <" + NAME_VALUES + "> -nodes <node1,node2,...|all>";
    public static final String DisableUsage = "maprcli s3node feature disable -name <" + NAME_VALUES + "> -nodes <node1,node2,...|all>";
    public static final String ListUsage = "maprcli s3node feature list -name <" + NAME_VALUES + "> -nodes <node1,node2,...|all>";

    public S3NodeCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    /**
     * Builds the two text parameters shared by all three commands, each passed true as its third
     * argument and no default; it is called once per command, so each command gets its own map.
     */
    private static ImmutableMap<String, BaseInputParameter> featureParams() {
        return new ImmutableMap.Builder()
                .put(NAME_PARAM, new TextInputParameter(NAME_PARAM,
                        "feature name: " + NAME_VALUES,
                        true, null))
                .put(NODES_PARAM, new TextInputParameter(NODES_PARAM,
                        "comma separated list of s3 server hostnames or '" + NAME_ALL + "'",
                        true, null))
                .build();
    }

    /**
     * The name "enable" is also the value that executeRealCommand compares against the lowercased
     * command name to choose the action.
     */
    public static final CLICommand S3NodeFeatureEnableCommand = new CLICommand(FEATURE_ENABLE,
            "usage: " + EnableUsage,
            S3NodeCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            featureParams(),
            null)
            .setShortUsage(EnableUsage);

    public static final CLICommand S3NodeFeatureDisableCommand = new CLICommand(FEATURE_DISABLE,
            "usage: " + DisableUsage,
            S3NodeCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            featureParams(),
            null)
            .setShortUsage(DisableUsage);

    public static final CLICommand S3NodeFeatureListCommand = new CLICommand(FEATURE_LIST,
            "usage: " + ListUsage,
            S3NodeCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            featureParams(),
            null)
            .setShortUsage(ListUsage);

    /**
     * Collects the three commands, which share featureParams and this class as their handler.
     */
    public static final CLICommand[] s3nodeFeatureCommands = new CLICommand[]{
            S3NodeFeatureEnableCommand,
            S3NodeFeatureDisableCommand,
            S3NodeFeatureListCommand
    };

    /**
     * Expands to "s3node feature [enable|disable|list] -name <csi_throttler|psi_throttler|all>
     * -nodes <node1,node2,...|all>".
     */
    public static final String s3nodeFeatureCommandsUsage =
            S3NODE_COMMAND + " " + FEATURE_COMMAND + " [" +
                    FEATURE_ENABLE + "|" + FEATURE_DISABLE + "|" + FEATURE_LIST + "] -" + NAME_PARAM + " <" + NAME_VALUES + "> -" + NODES_PARAM + " <node1,node2,...|all>";

    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
        output.setOutput(oh);

        // The action comes only from the command name: "list" gives isGet true, "enable" gives
        // enable true, and "disable" leaves both false, which is then sent as enable=false.
        String action = cliCommand.getCommandName().toLowerCase(Locale.ENGLISH);
        boolean isGet = FEATURE_LIST.equals(action);
        boolean enable = FEATURE_ENABLE.equals(action);

        // Name is checked before nodes, and each failure adds error code 22 and returns before any
        // RPC is sent, so the output carries only the first missing parameter.
        if (!isParamPresent(NAME_PARAM) || isParamValueEmpty(NAME_PARAM)) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "-" + NAME_PARAM + " <" + NAME_VALUES + "> must be specified"));
            return output;
        }
        if (!isParamPresent(NODES_PARAM) || isParamValueEmpty(NODES_PARAM)) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "-" + NODES_PARAM + " <node1,node2,...|all> must be specified"));
            return output;
        }

        // The name is lowercased, so "CSI_Throttler" matches; "all" sets both flags, and any other
        // value is rejected with code 22.
        String name = getParamTextValue(NAME_PARAM, 0).toLowerCase(Locale.ENGLISH);
        boolean doCsi = false;
        boolean doPsi = false;
        if (NAME_CSI_THROTTLER_STATUS.equals(name)) {
            doCsi = true;
        } else if (NAME_PSI_THROTTLER_STATUS.equals(name)) {
            doPsi = true;
        } else if (NAME_ALL.equals(name)) {
            doCsi = true;
            doPsi = true;
        } else {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "unsupported -" + NAME_PARAM + " '" + name + "'. Supported features: " + NAME_CSI_THROTTLER_STATUS + ", " + NAME_PSI_THROTTLER_STATUS + ", " + NAME_ALL));
            return output;
        }

        // Both paths write into the same hierarchy, so checking its error list after CSI keeps a
        // CSI failure from also sending the PSI request.
        if (doCsi) {
            executeCsiThrottler(oh, isGet, enable);
            if (!oh.getOutputErrors().isEmpty()) {
                return output;
            }
        }
        if (doPsi) {
            executePsiThrottler(oh, isGet, enable);
            if (!oh.getOutputErrors().isEmpty()) {
                return output;
            }
        }

        return output;
    }

    /**
     * Splits -nodes on commas, trims each part and drops blanks, so " h1, ,h2 " adds h1 and h2. A
     * value equal to "all", in any case and with surrounding spaces, adds no nodes and leaves the
     * request's node list empty. "all,h1" is not treated as all and adds both "all" and "h1".
     */
    private void addNodesFromParam(CLDBProto.S3CSIThrottlerRequest.Builder req) throws CLIProcessingException {
        if (isParamPresent(NODES_PARAM) && !isParamValueEmpty(NODES_PARAM)) {
            String nodesStr = getParamTextValue(NODES_PARAM, 0);
            if (nodesStr != null && !NAME_ALL.equalsIgnoreCase(nodesStr.trim())) {
                for (String node : nodesStr.split(",")) {
                    String trimmed = node.trim();
                    if (!trimmed.isEmpty()) {
                        req.addNodes(trimmed);
                    }
                }
            }
        }
    }

    /**
     * Same parsing as the CSI overload, repeated because the CSI and PSI request builders are
     * separate generated types.
     */
    private void addNodesFromParam(CLDBProto.S3PSIThrottlerRequest.Builder req) throws CLIProcessingException {
        if (isParamPresent(NODES_PARAM) && !isParamValueEmpty(NODES_PARAM)) {
            String nodesStr = getParamTextValue(NODES_PARAM, 0);
            if (nodesStr != null && !NAME_ALL.equalsIgnoreCase(nodesStr.trim())) {
                for (String node : nodesStr.split(",")) {
                    String trimmed = node.trim();
                    if (!trimmed.isEmpty()) {
                        req.addNodes(trimmed);
                    }
                }
            }
        }
    }

    /**
     * Sends one CSI throttler request and turns the reply into output rows or an error on oh.
     * Enable is set only for enable and disable; a list request leaves it unset and relies on
     * isGet alone.
     */
    private void executeCsiThrottler(CommandOutput.OutputHierarchy oh, boolean isGet, boolean enable) throws CLIProcessingException {
        CLDBProto.S3CSIThrottlerRequest.Builder req = CLDBProto.S3CSIThrottlerRequest.newBuilder();
        req.setIsGet(isGet);
        if (!isGet) {
            req.setEnable(enable);
        }
        addNodesFromParam(req);
        req.setCreds(getUserCredentials());

        byte[] data = null;
        try {
            // The same procedure number is used for list and for set; the isGet field in the
            // request tells the server which one is meant.
            data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.S3CSIThrottlerEnableProc.getNumber(),
                    req.build(), CLDBProto.S3CSIThrottlerResponse.class);

            // A null reply is reported as code 10009 rather than thrown, so executeRealCommand
            // sees it as an error and skips PSI.
            if (data == null) {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(
                        10009, "Couldn't connect to the CLDB service"));
                return;
            }

            CLDBProto.S3CSIThrottlerResponse resp = CLDBProto.S3CSIThrottlerResponse.parseFrom(data);
            // A nonzero status becomes the error code, with the server's message if present,
            // otherwise a generic one.
            if (resp.getStatus() != 0) {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(),
                        resp.hasErrMsg() ? resp.getErrMsg() : "s3node feature command failed"));
                return;
            }

            // Each node status becomes one row with hostname, the fixed feature name and its
            // enabled flag, so with -name all the CSI rows come before the PSI rows.
            for (CLDBProto.S3NodeCSIThrottlerStatus st : resp.getNodeStatusList()) {
                CommandOutput.OutputHierarchy.OutputNode node = new CommandOutput.OutputHierarchy.OutputNode();
                node.addChild(new CommandOutput.OutputHierarchy.OutputNode("hostname", st.getHostname()));
                node.addChild(new CommandOutput.OutputHierarchy.OutputNode("name", NAME_CSI_THROTTLER_STATUS));
                node.addChild(new CommandOutput.OutputHierarchy.OutputNode("enabled", st.getIsCsiThrottlerEnable()));
                oh.addNode(node);
            }
        } catch (InvalidProtocolBufferException e) {
            // A parse failure is wrapped with the exception text in the message and not as a
            // cause; security and other exceptions keep the original as the cause.
            throw new CLIProcessingException("InvalidProtocolBufferException " + e);
        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException", e);
        } catch (Exception e) {
            throw new CLIProcessingException("Send request Exception", e);
        }
    }

    /**
     * Mirrors executeCsiThrottler for the PSI feature, using the PSI procedure number, response
     * type and enabled flag, with the same error codes and the same way of wrapping exceptions.
     */
    private void executePsiThrottler(CommandOutput.OutputHierarchy oh, boolean isGet, boolean enable) throws CLIProcessingException {
        CLDBProto.S3PSIThrottlerRequest.Builder req = CLDBProto.S3PSIThrottlerRequest.newBuilder();
        req.setIsGet(isGet);
        if (!isGet) {
            req.setEnable(enable);
        }
        addNodesFromParam(req);
        req.setCreds(getUserCredentials());

        byte[] data = null;
        try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.S3PSIThrottlerEnableProc.getNumber(),
                    req.build(), CLDBProto.S3PSIThrottlerResponse.class);

            if (data == null) {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(
                        10009, "Couldn't connect to the CLDB service"));
                return;
            }

            CLDBProto.S3PSIThrottlerResponse resp = CLDBProto.S3PSIThrottlerResponse.parseFrom(data);
            if (resp.getStatus() != 0) {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(),
                        resp.hasErrMsg() ? resp.getErrMsg() : "s3node feature command failed"));
                return;
            }

            for (CLDBProto.S3NodePSIThrottlerStatus st : resp.getNodeStatusList()) {
                CommandOutput.OutputHierarchy.OutputNode node = new CommandOutput.OutputHierarchy.OutputNode();
                node.addChild(new CommandOutput.OutputHierarchy.OutputNode("hostname", st.getHostname()));
                node.addChild(new CommandOutput.OutputHierarchy.OutputNode("name", NAME_PSI_THROTTLER_STATUS));
                node.addChild(new CommandOutput.OutputHierarchy.OutputNode("enabled", st.getIsPsiThrottlerEnable()));
                oh.addNode(node);
            }
        } catch (InvalidProtocolBufferException e) {
            throw new CLIProcessingException("InvalidProtocolBufferException " + e);
        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException", e);
        } catch (Exception e) {
            throw new CLIProcessingException("Send request Exception", e);
        }
    }
}
