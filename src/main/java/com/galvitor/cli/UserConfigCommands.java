/*
 * Implements `userconfig load`, which reports for a given username whether it matches the
 * configured filesystem superuser, a fixed `mradmin` flag, and who accepted the EULA and when.
 * `executeRealCommand` calls `fetchUserInfo` only for a non-empty username. `fetchUserInfo` first
 * validates the optional cluster name and loads the cluster's configuration into the
 * `CLDBProperties` field, then fetches the EULA state. The user's node is added to the output only
 * after the EULA fetch returns a response.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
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
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.proto.License;

import java.util.Properties;

import org.apache.log4j.Logger;

public class UserConfigCommands extends CLIBaseClass implements CLIInterface {
    
    public static final String USER_PARAM_NAME = "username";
    public static final String SUPERUSER_PARAM = "mapr.fs.permissions.superuser";

    private static final Logger LOG = Logger.getLogger(UserConfigCommands.class);
    
    /**
     * Filled by `fetchCLDBParams` during `fetchUserInfo`; each command instance has its own set.
     */
    Properties CLDBProperties = new Properties();
    long binding = 0;
    
    public UserConfigCommands(ProcessedInput processedCommand, CLICommand command) {
        super(processedCommand, command);
    }

    static final CLICommand loadCmd = new CLICommand("load", "", UserConfigCommands.class, ExecutionTypeEnum.NATIVE,
        new ImmutableMap.Builder<String, BaseInputParameter>()
        .put(USER_PARAM_NAME, new TextInputParameter(USER_PARAM_NAME, "username", true, ""))
        .put("cluster", new TextInputParameter("cluster", "cluster name", false, null))
        .build(), null
    ).setShortUsage("userconfig load -username <username>");

    /**
     * Parent command; it is bound to a usage-only class, so only the `load` subcommand does work.
     */
    public static final CLICommand userconfigCmds = new CLICommand("userconfig", "", CLIUsageOnlyCommand.class, ExecutionTypeEnum.NATIVE,
            new CLICommand[] { loadCmd }).setUsageInVisible(true).setShortUsage("userconfig [load]");

    /**
     * Builds one output node for `user`, or adds an error and returns early if the cluster name is
     * invalid or the EULA service gives no response.
     */
    void fetchUserInfo(String user, OutputHierarchy out) throws CLIProcessingException{

        OutputNode node = new OutputNode();
        node.addChild(new OutputNode("username", user));

        String cluster = null;
        if (isParamPresent("cluster")) {
            cluster = getParamTextValue("cluster", 0);
            if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(cluster)) {
                out.addError(new OutputError(133, "Invalid cluster: " + cluster));
                return;
            }
        }

        // `cluster` is still null here when no cluster parameter was given.
        MapRCliUtil.fetchCLDBParams(cluster, CLDBProperties, getUserCredentials());

        int fsadmin = 0;
        String fsadminStr = CLDBProperties.getProperty(SUPERUSER_PARAM);
        // The user is fsadmin only when the configured superuser matches exactly. A missing
        // property gives 0.
        if (fsadminStr != null && fsadminStr.equals(user)) {
            fsadmin = 1;
        }
        node.addChild(new OutputNode("fsadmin", fsadmin));
        // `mradmin` is reported as 1 for every user; no check decides it.
        node.addChild(new OutputNode("mradmin", 1));

        License.EulaShowAcceptResponse resp = EulaCommands.fetchEula(cluster);
        // On a null response the whole node, including `username` and `fsadmin`, is dropped and
        // only the connection error is shown.
        if (resp == null) {
            out.addError(new OutputError(10009, "Couldn't connect to the CLDB service"));
            return;
        }
        int status = resp.getStatus();
        // A nonzero status adds an error, but the node is still added, without any EULA fields.
        if (status != 0) {
            out.addError(new OutputError(status, Errno.toString(status)));
        } else {
            // EULA fields appear only when the response records an accepting user.
            if(resp.hasAcceptedUser()) {
                node.addChild(new OutputNode("eulauser", resp.getAcceptedUser()));
                node.addChild(new OutputNode("eulatime", resp.getAcceptedTime()));
            }
        }
        out.addNode(node);
    }
    
    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        OutputHierarchy out = new OutputHierarchy();
        CommandOutput commandOutput = new CommandOutput();
        commandOutput.setOutput(out);

        String cmd = cliCommand.getCommandName();
        if(cmd.equalsIgnoreCase("load")) {
            String user = getParamTextValue(USER_PARAM_NAME, 0);
            // A null or empty username yields an empty output with no error.
            if (user != null && !user.isEmpty()) {
                fetchUserInfo(user, out);
            }
        }

        return commandOutput;
    }
}
