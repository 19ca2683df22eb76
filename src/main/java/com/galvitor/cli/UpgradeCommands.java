/*
 * Implements the `notifyupgrade` command group, whose `start`, `finish` and `check` subcommands
 * each send one ClusterUpgradeRequest to the cluster service. `executeRealCommand` picks the
 * subcommand by name and fills the request: `start` and `finish` set the in-progress flag to true
 * or false, and `check` asks for the progress state. It then hands the request to `sendRpc`.
 * `sendRpc` routes to a named cluster or the default one, parses the reply, and turns every
 * failure except a security exception into an output error plus a null return. Callers therefore
 * treat null as "already reported".
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLICommand.ExecutionTypeEnum;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;

import java.util.Map;

import org.apache.log4j.Logger;

public class UpgradeCommands extends CLIBaseClass {

    private static final String TARGET_PARAM_NAME = "targetversion";
    private static final String NODE_PARAM_NAME = "node";

    private static final Logger LOG = Logger.getLogger(UpgradeCommands.class);

    /**
     * Shared optional `cluster` parameter, merged into each subcommand's parameter map so that
     * `sendRpc` can always look it up.
     */
    public static Map<String, BaseInputParameter> baseParams = new ImmutableMap.Builder<String, BaseInputParameter>()
            .put("cluster", new TextInputParameter("cluster", "cluster name", false, null))
            .build();

    /**
     * Both `targetversion` and `node` are optional here, so `start` can send a request with
     * neither a target version nor a server set.
     */
    public static final CLICommand StartCmd = new CLICommand("start", "", UpgradeCommands.class, ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
            .putAll(baseParams)
            .put(TARGET_PARAM_NAME, new TextInputParameter(TARGET_PARAM_NAME, TARGET_PARAM_NAME, false, null))
            .put(NODE_PARAM_NAME, new TextInputParameter(NODE_PARAM_NAME, NODE_PARAM_NAME, false, null))
            .build(), null
    ).setShortUsage("notifyupgrade start -targetversion <version> [-cluster <cluster_name>]");

    public static final CLICommand FinishCmd = new CLICommand("finish", "", UpgradeCommands.class, ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
            .putAll(baseParams)
            .put(NODE_PARAM_NAME, new TextInputParameter(NODE_PARAM_NAME, NODE_PARAM_NAME, false, null))
            .build(), null
    ).setShortUsage("notifyupgrade finish [-cluster <cluster_name>]");

    public static final CLICommand CheckCmd = new CLICommand("check", "", UpgradeCommands.class, ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
            .putAll(baseParams)
            .build(), null
    ).setShortUsage("notifyupgrade check [-cluster <cluster_name>]");

    /**
     * Parent command holding the three subcommands; its own usage is hidden.
     */
    public static final CLICommand UpgradeCommands = new CLICommand("notifyupgrade", "", UpgradeCommands.class, ExecutionTypeEnum.NATIVE,
            new CLICommand[]{StartCmd, FinishCmd, CheckCmd}).setShortUsage("notifyupgrade start|finish|check").setUsageInVisible(true);

    public UpgradeCommands(ProcessedInput processedCommand, CLICommand command) {
        super(processedCommand, command);
    }

    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        CommandOutput commandOutput = new CommandOutput();
        com.galvitor.cliframework.base.CommandOutput.OutputHierarchy out = new OutputHierarchy();
        commandOutput.setOutput(out);
        // If input validation fails, the empty output is returned and no request is sent.
        if (!super.validateInput()) {
            return commandOutput;
        }

        // Command names are matched ignoring case; a name matching none of the three branches
        // returns an empty output.
        if (cliCommand.getCommandName().equalsIgnoreCase("start")) {
            CLDBProto.ClusterUpgradeRequest.Builder req = CLDBProto.ClusterUpgradeRequest.newBuilder()
                    .setCreds(getUserCredentials())
                    .setUpgradeInProgress(true)
                    ;
            // A node argument takes precedence over the target version
            if (isParamPresent(NODE_PARAM_NAME)) {
                String node = getParamTextValue(NODE_PARAM_NAME, 0);
                req.setServer1(node);
            } else if (isParamPresent(TARGET_PARAM_NAME)) {
                req.setTargetVersion(getParamTextValue(TARGET_PARAM_NAME, 0));
            }
            sendRpc(req.build(), out);
        } 
        else if (cliCommand.getCommandName().equalsIgnoreCase("finish")) {
            // `finish` clears the in-progress flag; it accepts an optional node but never a target
            // version.
            CLDBProto.ClusterUpgradeRequest.Builder req = CLDBProto.ClusterUpgradeRequest.newBuilder()
                    .setCreds(getUserCredentials())
                    .setUpgradeInProgress(false)
                    ;

            if (isParamPresent(NODE_PARAM_NAME)) {
                String node = getParamTextValue(NODE_PARAM_NAME, 0);
                req.setServer1(node);
            }
            sendRpc(req.build(), out);
        }
        else if (cliCommand.getCommandName().equalsIgnoreCase("check")) {
            // `check` sets only the progress-check flag, so the in-progress flag is left at its
            // protobuf default.
            CLDBProto.ClusterUpgradeRequest req = CLDBProto.ClusterUpgradeRequest.newBuilder()
                    .setCreds(getUserCredentials())
                    .setCheckProgress(true)
                    .build()
                    ;

            // The returned response is null whenever `sendRpc` has already added an error to
            // `out`.
            CLDBProto.ClusterUpgradeResponse resp = sendRpc(req, out);
            int version = getVersion();
            // The InProgress node is added only on success, so a failed check shows errors but no
            // state.
            if (resp != null) {
                out.addNode(new OutputNode("InProgress", resp.getInProgress(), version, true));
            }
        }
        return commandOutput;

    }

    /**
     * Returns the parsed response only when a reply arrived and its status is 0. Otherwise it
     * records one error in `out` and returns null, or throws on a security failure.
     */
    private CLDBProto.ClusterUpgradeResponse sendRpc (CLDBProto.ClusterUpgradeRequest req, OutputHierarchy out) throws CLIProcessingException {
        byte[] data;
        CLDBProto.ClusterUpgradeResponse resp;

        try {
            // With a cluster name, the name is validated first; an invalid name adds error 133 and
            // skips the request entirely.
            if (isParamPresent("cluster")) {
                String cluster = getParamTextValue("cluster", 0);
                if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(cluster)) {
                    out.addError(new OutputError(133, "Invalid cluster: " + cluster));
                    return null;
                }
                data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
                    Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.ClusterUpgradeProc.getNumber(),
                    req, CLDBProto.ClusterUpgradeResponse.class);
            } else {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ClusterUpgradeProc.getNumber(), req, CLDBProto.ClusterUpgradeResponse.class);
            }

            // A null reply is reported as a connection failure rather than passed on to
            // `parseFrom`.
            if (data == null) {
                out.addError(new OutputError(10009, "Couldn't connect to the CLDB service"));
                return null;
            }

            resp = CLDBProto.ClusterUpgradeResponse.parseFrom(data);
        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (Exception e) {
            out.addError(new OutputError(10003, "notifyupgrade: " + Errno.toString(10003)));
            LOG.error("Exception during ClusterUpgradeRequest", e);
            return null;
        }

        int status = resp.getStatus();
        // A nonzero status is used both as the error code and as the key for its `Errno` message;
        // for example, status 2 yields `OutputError(2, Errno.toString(2))`.
        if (status != 0) {
            out.addError(new OutputError(status, Errno.toString(status)));
            return null;
        }
        return resp;
    }
}
