/*
 * Installs software on a node by reading the CLDB master record from ZooKeeper and then running
 * shell commands over ssh as root. executeRealCommand checks the node name and opens a session
 * into the s_zk field through connect. It reads and parses the master record, and closes the
 * session in a finally block before any ssh command runs. If a master host and port were found,
 * cluster setup runs on that master and the warden is started on the node; otherwise the node sets
 * itself up only when the requested roles include cldb. Each failure it catches is added as an
 * error to the returned CommandOutput and ends the method.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.cli.common.ServicesEnum;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.proto.Common;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class NodeInstallCommand  extends CLIBaseClass implements CLIInterface {

    private static final Logger LOG = Logger.getLogger(NodeInstallCommand.class);

    public NodeInstallCommand(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }


    public static final String NODE_PARAM = "node";
    public static final String ROLES_PARAM = "roles";
    public static final String DISKS_PARAM = "disks";
    public static final String TOPO_PARAM = "topology";
    private static final String CLDB_SERVICE_MASTER_PATH = "/services/cldb/master";
    /**
     * The first character must be a letter, digit or underscore, and later ones may also be a dot,
     * colon or hyphen; matches() requires the whole string to fit. For example, "node-1.lab:22"
     * passes, while "-node", "a b" or "x;y" fail, so no whitespace or characters such as ; or $
     * reach the ssh command strings.
     */
    private static final Pattern HOST_NAME_PATTERN = Pattern.compile("[A-Za-z0-9_][A-Za-z0-9._:\\-]*");

    /**
     * Holds the session opened by connect; it is only meaningful between connect and
     * closeZooKeeper inside executeRealCommand.
     */
    private ZooKeeper s_zk;

    public static final CLICommand nodeRemove = new CLICommand(
            "install",
            "install Mapr software on a node ",
            NodeInstallCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(NODE_PARAM, new TextInputParameter(NODE_PARAM, "node names ", true, null))
                    .put("zkconnect", new TextInputParameter("zkconnect", "ZooKeeper Connect String: 'host:port,host:port,host:port,...'", false, "localhost:5181"))
                    .put(ROLES_PARAM, new TextInputParameter(ROLES_PARAM, "services to install.", true, null))
                    .put(DISKS_PARAM, new TextInputParameter(DISKS_PARAM, "disks to format. Has no effect at present.usus all", false, "all"))
                    .put(TOPO_PARAM, new TextInputParameter(TOPO_PARAM, "topology. Has no effect at present. Uses default one", false, null))
                    .build()
            , null
    );

    public CommandOutput executeRealCommand() throws CLIProcessingException {
        CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
        CommandOutput co = new CommandOutput(oh);
        // Only the first value of the node parameter is used; any further node names are ignored.
        String nodeIp = getParamTextValue(NODE_PARAM, 0);
        List<String> roles = input.getParameterByName(ROLES_PARAM).getParamValues();
        // The name is checked before any ZooKeeper or ssh work, so a bad name costs no connection
        // and returns error 10001 tied to the node field.
        if (!isValidHostName(nodeIp)) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10001,
                    "Invalid node name: " + nodeIp).setField(NODE_PARAM).setFieldValue(nodeIp));
            return co;
        }
        // -1 and null act as the "no master known" markers; they stay so when the master znode
        // does not exist.
        int cldbPort = -1;
        String cldbHost = null;
        try {
            // If connect throws, the method returns before the try block below, so closeZooKeeper
            // is never reached without a session.
            connect(getParamTextValue("zkconnect", 0));
        } catch (IOException e) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10006,
                    "Cannot connect to ZooKeeper with error:" + e.getLocalizedMessage()));
            return co;
        }
        List<String> nodeNames = new ArrayList<String>();
        try {
            // No watch is set; a null Stat means no master record, which is not an error and leads
            // on to the role check.
            Stat stats = s_zk.exists(CLDB_SERVICE_MASTER_PATH, false);
            if (stats != null) {
                byte[] cldbBytes = s_zk.getData(CLDB_SERVICE_MASTER_PATH, null, stats);
                Common.ServiceData cldbInfo = Common.ServiceData.parseFrom(cldbBytes);
                // The host must also pass the name pattern because it is placed into an ssh
                // command below.
                if (!cldbInfo.hasHost() || !cldbInfo.hasPort() || !isValidHostName(cldbInfo.getHost())) {
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(10007,
                            "CLDB Master Info is invalid. Cannot Install node: " + nodeIp));
                    return co;
                }
                cldbHost = cldbInfo.getHost();
                cldbPort = cldbInfo.getPort();
            }
        } catch (KeeperException e) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10006,
                    "Cannot get data " + CLDB_SERVICE_MASTER_PATH + "with error: " + e.getLocalizedMessage()));
            return co;
        } catch (InterruptedException e) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10006,
                    "Cannot get data " + CLDB_SERVICE_MASTER_PATH + "with error: " + e.getLocalizedMessage()));
            return co;
        } catch (InvalidProtocolBufferException e) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10006,
                    "Cannot get data " + CLDB_SERVICE_MASTER_PATH + "with error: " + e.getLocalizedMessage()));
            return co;
        } finally {
            // Runs on every exit from the try, including the early return for an invalid record,
            // so the session is closed before any remote command starts.
            closeZooKeeper();
        }
        // A CLDB master is already known: run the cluster setup on it and start the warden on the node
        if (cldbPort != -1 && cldbHost != null) {
            try {
                // Cluster setup on the master runs first; if it throws, the warden start on the
                // node is skipped. The command output bytes are turned into a String with the
                // default charset and logged only at info level.
                String retString = new String(executeSimpleSHHCommand(NodeRemoveCommand.TIMEOUT,
                        "ssh root@" + cldbHost + " clustersetup.sh"));
                if (LOG.isInfoEnabled()) {
                    LOG.info(retString);
                }
                retString = new String(executeSimpleSHHCommand(NodeRemoveCommand.TIMEOUT,
                        "ssh root@" + nodeIp + " /etc/init.d/warden start"));
                if (LOG.isInfoEnabled()) {
                    LOG.info(retString);
                }
                return co;
            } catch (CLIProcessingException e) {
                LOG.error("Cannot stop services on : " + nodeIp + " command failed with error: "
                        + e.getLocalizedMessage());
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10003,
                        "Can not stop services on : " + nodeIp + " command failed with error: "
                        + e.getLocalizedMessage()).setField(NODE_PARAM).setFieldValue(nodeIp));
                return co;
            }
        }
        // No CLDB yet: the node itself must be installed with the CLDB role
        if (roles.contains(ServicesEnum.cldb.name())) {
            try {
                // Same two steps as above, but both run on the node itself since it is to become
                // the master.
                String retString = new String(executeSimpleSHHCommand(NodeRemoveCommand.TIMEOUT,
                        "ssh root@" + nodeIp + " clustersetup.sh"));
                if (LOG.isInfoEnabled()) {
                    LOG.info(retString);
                }
                retString = new String(executeSimpleSHHCommand(NodeRemoveCommand.TIMEOUT,
                        "ssh root@" + nodeIp + " /etc/init.d/warden start"));
                if (LOG.isInfoEnabled()) {
                    LOG.info(retString);
                }
                return co;
            } catch (CLIProcessingException e) {
                LOG.error("Cannot stop services on : " + nodeIp + " command failed with error: "
                        + e.getLocalizedMessage());
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10003,
                        "Cannot stop services on : " + nodeIp + " command failed with error: " + e.getLocalizedMessage())
                        .setField(NODE_PARAM).setFieldValue(nodeIp));
                return co;
            }
        }
        // Reached only when no master record exists and the roles lack cldb.
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(10003,
                "Cannot install: " + nodeIp + " as CLDB is not installed/running anywhere").setField(NODE_PARAM)
                .setFieldValue(nodeIp));
        return co;
    }

    /**
     * A null host is rejected before the pattern runs.
     */
    private static boolean isValidHostName(String host) {
        return host != null && HOST_NAME_PATTERN.matcher(host).matches();
    }

    private void closeZooKeeper() {
        try {
            s_zk.close();
        } catch (InterruptedException e) {
            // The interrupt is not rethrown, so the flag is restored for the caller to see.
            Thread.currentThread().interrupt();
        }
    }

    private void connect(String zkConnectString) throws IOException {
        try {
            // Session timeout is 30000 ms with no watcher; the constructor does not wait for the
            // connection, so a wrong address shows up later as a KeeperException. An IOException
            // is logged and rethrown, and the caller turns it into error 10006.
            s_zk = new ZooKeeper(zkConnectString, 30000, null);
        } catch (IOException e) {
            LOG.fatal("Could not connect to ZooKeeper server: " + zkConnectString, e);
            throw e;
        }
    }
}
