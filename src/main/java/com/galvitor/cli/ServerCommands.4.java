package com.galvitor.cli;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * CLI handlers for node-level CLDB operations (move, refill, modify, allow-into-cluster,
 * maintenance). Each handler sends one request per listed node or ID and collects per-item
 * failures as errors on a single output, so one bad item does not stop the others.
 */
public class ServerCommands extends ListCommand implements CLIInterface
{
    private static final Logger LOG =
            Logger.getLogger(ServerCommands.class);

    /**
     * Moves each listed file server to the given topology. An unparseable ID, a missing reply or a
     * nonzero status adds an error and moves on to the next ID. An exception from the RPC layer
     * aborts the whole command, and moves already sent are not undone.
     */
    private CommandOutput fileServerMove() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        // lets get list of serverIDs.  A comma separated list of serverIDs will be received.
        List<String> serverIds = new ArrayList<String>();
        // Splitting on a comma drops trailing empty pieces, so "1,2," gives two IDs. "1,,2" still
        // yields an empty piece, and spaces are kept, so " 2" fails to parse below and is reported
        // as error 22.
        String fileServerIds = getParamTextValue("serverids", 0);
        if(fileServerIds.contains(",")) {
            serverIds.addAll(Arrays.asList(fileServerIds.split(",")));
        } else {
            serverIds.add(fileServerIds);
        }

        // now convert strings into long serverIDs
        for(String serverIdString : serverIds) {
            long serverId = -1;
                try {
                    // BigInteger accepts values above Long.MAX_VALUE, and longValue keeps only the
                    // low 64 bits. An unsigned 64-bit ID therefore keeps its bit pattern, for
                    // example 18446744073709551615 becomes -1. Long.parseLong would reject it
                    // instead.
                    serverId = new BigInteger(serverIdString).longValue();
                } catch (NumberFormatException e) {
                    LOG.error("node move: Invalid serverId specified");
                    // 22 is the errno value for an invalid argument, used here for bad user input.
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid serverid " + serverIdString + " specified"));
                    continue;
                }

            // The same topology is used for every server in the list.
            String topology = getParamTextValue("topology", 0);
            CLDBProto.FileServerMoveRequest req = CLDBProto.FileServerMoveRequest.newBuilder().
                    setServerId(serverId).setTopology(topology).setCreds(getUserCredentials()).build();

            byte[] replyData = null;
            try {
                // With -cluster the request goes to that named cluster; otherwise it goes to the
                // default cluster.
                if (isParamPresent("cluster")) {
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.FileServerMoveProc.getNumber(), req, CLDBProto.FileServerMoveResponse.class);
                } else {
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.FileServerMoveProc.getNumber(), req, CLDBProto.FileServerMoveResponse.class);
                }
            } catch (Exception e) {
                // Any RPC exception ends the command here, and errors gathered so far for earlier
                // IDs are not returned.
                throw new CLIProcessingException(e);
            }

            // A null reply means no CLDB answered. It is recorded for this ID only, and the loop
            // continues with the rest.
            if (replyData == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                continue;
            }
            try {
                CLDBProto.FileServerMoveResponse resp = CLDBProto.FileServerMoveResponse.parseFrom(replyData);

                if (resp.getStatus() != 0) {
                    // A message sent by the server takes precedence over the generic errno text.
                    String errMsg = Errno.toString(resp.getStatus());
                    if (resp.hasErrMsg())
                        errMsg = resp.getErrMsg();
                    final String msg = "node move for fileServer " + serverId + " failed with " + errMsg;
                    LOG.error(msg);
                    // The server status is passed through unchanged as this entry's error code.
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), msg));
                }
            } catch (Exception e) {
                LOG.error("node move: failed with InvalidProtocolBufferException " + e + " for server " + serverIdString);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "node move: failed with InvalidProtocolBufferException " + e + " for server " + serverIdString));
            }
        }
        return output;
    }

    /**
     * Asks CLDB to refill storage pools for each listed file server. Per-ID error handling matches
     * fileServerMove.
     */
    private CommandOutput refillFileServerSps() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        // lets get serverid string first and convert it into long.
        String fileServerIds = getParamTextValue("serverids", 0);
        List<String> serverIds = new ArrayList<String>();
        if(fileServerIds.contains(",")) {
            serverIds.addAll(Arrays.asList(fileServerIds.split(",")));
        } else {
            serverIds.add(fileServerIds);
        }

        for(String fsIdStr : serverIds) {
            long fsId = -1;
            try {
                fsId = new BigInteger(fsIdStr).longValue();
            } catch (NumberFormatException e) {
                LOG.error("node refill: Invalid serverId specified");
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid serverid " + fsIdStr + " specified"));
                continue;
            }

            CLDBProto.FileServerRefillRequest req = CLDBProto.FileServerRefillRequest.newBuilder().setFsId(fsId).setCreds(getUserCredentials()).build();

            byte[] replyData = null;
            try {
                if (isParamPresent("cluster")) {
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.FileServerRefillProc.getNumber(), req, CLDBProto.FileServerMoveResponse.class);
                } else {
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.FileServerRefillProc.getNumber(), req, CLDBProto.FileServerMoveResponse.class);
                }
            } catch (Exception e) {
                throw new CLIProcessingException(e);
            }

            if (replyData == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                continue;
            }

            try {
                CLDBProto.FileServerRefillResponse resp = CLDBProto.FileServerRefillResponse.parseFrom(replyData);

                if (resp.getStatus() != 0) {
                    String errMsg = Errno.toString(resp.getStatus());
                    if (resp.hasErrMsg())
                        errMsg = resp.getErrMsg();
                    final String msg = "node refill for fileServer " + fsId + " failed with " + errMsg;
                    LOG.error(msg);
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), msg));
                }

            } catch (Exception e) {
                LOG.error("node refill: failed with InvalidProtocolBufferException " + e + " for server " + fsIdStr);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "node refill: failed with InvalidProtocolBufferException " + e + " for server " + fsIdStr));
            }
        }
        return output;
    }


    /**
     * Applies the same modification to every listed hostname. All arguments are checked before any
     * request is sent, so an invalid value changes no node at all.
     */
    private CommandOutput fileServerModify() throws CLIProcessingException {
        final CommandOutput output = new CommandOutput();
        final CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        // lets get hostnames first.  A comma separated list of hostnames will be received.
        List<String> hostnames = new ArrayList<String>();
        String hosts = getParamTextValue("nodes", 0);
        if(hosts.contains(",")) {
            hostnames.addAll(Arrays.asList(hosts.split(",")));
        } else {
            hostnames.add(hosts);
        }

        // At least one modifiable setting must be given; otherwise the request would carry only
        // credentials.
        if(!isParamPresent("blockMovesIn") && ! isParamPresent("blockMovesOut") && ! isParamPresent("numSpsPerInstance")
                    && ! isParamPresent("numInstances") && !isParamPresent("memoryPerInstance"))  {
            String errMsg = "node modify: invalid arguments. One of  " +
                                "-blockMovesOut" + " " +
                                "-blockMovesIn" + " " +
                                "-numSpsPerInstance" + " " +
                                "-numInstances" + " " +
                                "-memoryPerInstance" + " " +
                                "needs to be specified";
            LOG.error(errMsg);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, errMsg));
            return output;
        }

        CLDBProto.FileServerModifyRequest.Builder builder = CLDBProto.FileServerModifyRequest.newBuilder();

        builder.setCreds(getUserCredentials());

        // Only flags the user passed are set, so CLDB can tell an omitted flag from an explicit
        // false.
        if(isParamPresent("blockMovesOut")) {
            builder.setBlockMovesOut(getParamBooleanValue("blockMovesOut", 0));
        }

        if(isParamPresent("blockMovesIn")) {
            builder.setBlockMovesIn(getParamBooleanValue("blockMovesIn", 0));
        }

        // Created lazily, so the instances sub-message is attached only if at least one instance
        // setting was given.
        CLDBProto.MfsInstancesInfo.Builder mfsInstancesInfoBuilder = null;

        if(isParamPresent("numSpsPerInstance")) {
            final int numSpsPerInstance = getParamIntValue("numSpsPerInstance", 0);
            // Zero is accepted for numSpsPerInstance and numInstances, while memoryPerInstance
            // must be at least 1.
            if(numSpsPerInstance < 0) {
                String errMsg = "Invalid Value for numSpsPerInstance. Must be greater than or equal to Zero";
                LOG.error(errMsg);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22, errMsg));
                return output;
            }
            if (mfsInstancesInfoBuilder == null) {
                mfsInstancesInfoBuilder = CLDBProto.MfsInstancesInfo.newBuilder();
            }

            mfsInstancesInfoBuilder.setNumSpsPerInstance(numSpsPerInstance);
        }

        if(isParamPresent("memoryPerInstance")) {
            final int memoryPerInstance = getParamIntValue("memoryPerInstance", 0);
            if(memoryPerInstance <= 0) {
                String errMsg = "Invalid Value for memoryPerInstance. Must be greater than Zero";
                LOG.error(errMsg);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22, errMsg));
                return output;
            }

            if (mfsInstancesInfoBuilder == null) {
                mfsInstancesInfoBuilder = CLDBProto.MfsInstancesInfo.newBuilder();
            }
            mfsInstancesInfoBuilder.setMemoryPerInstance(memoryPerInstance);
        }

        if(isParamPresent("numInstances")) {
            final int numInstances = getParamIntValue("numInstances", 0);
            if(numInstances < 0) {
                String errMsg = "Invalid Value for numInstances. Must be greater than or equal to Zero";
                LOG.error(errMsg);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22, errMsg));
                return output;
            }

            if (mfsInstancesInfoBuilder == null) {
                mfsInstancesInfoBuilder = CLDBProto.MfsInstancesInfo.newBuilder();
            }
            mfsInstancesInfoBuilder.setNumInstances(numInstances);
        }

        if(mfsInstancesInfoBuilder != null) {
            builder.setMfsInstancesInfo(mfsInstancesInfoBuilder.build());
        }

        // Built once, then copied per host with only the hostname added, so every node receives
        // identical settings.
        final CLDBProto.FileServerModifyRequest commonReq = builder.build();

        for(String host : hostnames) {

            final CLDBProto.FileServerModifyRequest req = CLDBProto.FileServerModifyRequest.newBuilder(commonReq).setHostname(host).build();

            byte[] replyData = null;
            try {
                if (isParamPresent("cluster")) {
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.FileServerModifyProc.getNumber(), req, CLDBProto.FileServerModifyResponse.class);
                } else {
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.FileServerModifyProc.getNumber(), req, CLDBProto.FileServerModifyResponse.class);
                }
            } catch (Exception e) {
                throw new CLIProcessingException(e);
            }

            if (replyData == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                continue;
            }

            try {
                CLDBProto.FileServerModifyResponse resp = CLDBProto.FileServerModifyResponse.parseFrom(replyData);
                if (resp.getStatus() != 0) {
                    String errMsg;
                    if(resp.hasErrMsg()) {
                        errMsg = resp.getErrMsg();
                    } else {
                        errMsg = Errno.toString(resp.getStatus());
                    }
                    final String msg = "node modify for " + host + " failed with " + errMsg;
                    LOG.error(msg);
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), msg));
                }

            } catch (Exception e) {
                final String msg = "node modify for " + host + " failed due to exception " + e.toString();
                LOG.error(msg);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, msg));
            }

        }
        return output;
    }


    /**
     * Admits each listed host ID into the cluster. IDs are parsed like server IDs in
     * fileServerMove, including 64-bit wraparound.
     */
    private CommandOutput fileServerAllowIntoCluster() throws CLIProcessingException {

        final CommandOutput output = new CommandOutput();
        final CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        List<String> serverIds = new ArrayList<String>();
        String fileServerIds = getParamTextValue("hostids", 0);
        if(fileServerIds.contains(",")) {
            serverIds.addAll(Arrays.asList(fileServerIds.split(",")));
        } else {
            serverIds.add(fileServerIds);
        }

        for(String serverIdString : serverIds) {
            long serverId = -1;
            try {
                serverId = new BigInteger(serverIdString).longValue();
            } catch (NumberFormatException e) {
                LOG.error("node allow-into-cluster: Invalid hostid specified");
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid hostid " + serverIdString + " specified"));
                continue;
            }

            final CLDBProto.FileServerAllowIntoClusterRequest req = CLDBProto.FileServerAllowIntoClusterRequest.newBuilder().setServerId(serverId).setCreds(getUserCredentials()).build();

            byte[] replyData = null;
            try {
                if (isParamPresent("cluster")) {
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.FileServerAllowIntoClusterProc.getNumber(), req, CLDBProto.FileServerAllowIntoClusterResponse.class);
                } else {
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.FileServerAllowIntoClusterProc.getNumber(), req, CLDBProto.FileServerAllowIntoClusterResponse.class);
                }
            } catch (Exception e) {
                throw new CLIProcessingException(e);
            }

            if (replyData == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                continue;
            }

            try {
                CLDBProto.FileServerAllowIntoClusterResponse resp = CLDBProto.FileServerAllowIntoClusterResponse.parseFrom(replyData);
                if (resp.getStatus() != 0) {
                    String errMsg = Errno.toString(resp.getStatus());
                    if (resp.hasErrMsg())
                        errMsg = resp.getErrMsg();
                    final String msg = "node allow-into-cluster for hostid " + serverId + " failed with " + errMsg;
                    LOG.error(msg);
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), msg));
                }
            } catch (Exception e) {

                final String msg = "node allow-into-cluster: failed with InvalidProtocolBufferException " + e + " for hostid " + serverIdString;
                LOG.error(msg);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, msg));
            }

        }
        return output;
    }

    /**
     * Sets a maintenance timeout on nodes named either by server ID or by address. Exactly one of
     * the two forms is accepted.
     */
    private CommandOutput fileServerMaintenance() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        // The two forms are mutually exclusive because a request identifies its node either by ID
        // or by address.
        if(isParamPresent("serverids") && isParamPresent("nodes")) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Please specify either nodes or serverids not both"));
            return output;
        } else if (!isParamPresent("serverids") && !isParamPresent("nodes")) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Please specify either nodes or serverids atleast one option is required"));
            return output;
        }

        boolean serverIds = isParamPresent("serverids");
        String serversString = "";
        List<String> servers = new ArrayList<String>();

        if(serverIds) {
            serversString = getParamTextValue("serverids", 0);
        } else {
            serversString = getParamTextValue("nodes", 0);
        }

        if(serversString.contains(",")) {
            servers.addAll(Arrays.asList(serversString.split(",")));
        } else {
            servers.add(serversString);
        }

        for(String server : servers) {
            // The timeout is read inside the loop but does not change, so every node gets the same
            // value.
            int timeOutMinutes = getParamIntValue("timeoutminutes",0);
            CLDBProto.FileServerMarkMaintenanceRequest.Builder req = CLDBProto.FileServerMarkMaintenanceRequest.newBuilder().setMaintenanceTimeOutMinutes(timeOutMinutes).setCreds(getUserCredentials());

            // In ID mode the node is identified only by ID; in address mode, only by address.
            if(serverIds) {
                long serverId = -1;
                try {
                    serverId = new BigInteger(server).longValue();
                } catch (NumberFormatException e) {
                    LOG.error("node maintenance: Invalid serverId specified for server " + server);
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid serverid " + server + " specified"));
                    continue;
                }
                req.setServerId(serverId);
            } else {
                // node given by address: IPv6 goes as an address message, IPv4 as an int
                final CLDBRpcCommonUtils.IpAddr ipAddr = new CLDBRpcCommonUtils.IpAddr(server);
                if (ipAddr.isValid()) {
                    if (ipAddr.hasIpv6()) {
                        req.setHostIpAddr(ipAddr.toIpAddrMsg());
                    } else {
                        req.setHostIP(ipAddr.toInt());
                    }
                }
            }


            byte[] replyData = null;
            try {
                if (isParamPresent("cluster")) {
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.FileServerMarkMaintenanceProc.getNumber(), req.build(), CLDBProto.FileServerMarkMaintenanceResponse.class);
                } else {
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.FileServerMarkMaintenanceProc.getNumber(), req.build(), CLDBProto.FileServerMarkMaintenanceResponse.class);
                }
            } catch (Exception e) {
                throw new CLIProcessingException(e);
            }

            if (replyData == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                continue;
            }

            try {
                CLDBProto.FileServerMarkMaintenanceResponse resp = CLDBProto.FileServerMarkMaintenanceResponse.parseFrom(replyData);

                if (resp.getStatus() != 0) {
                    String errMsg = Errno.toString(resp.getStatus());
                    if (resp.hasErrMsg())
                        errMsg = resp.getErrMsg();
                    final String msg = "node maintenance for fileServer " + server + " failed with " + errMsg;
                    LOG.error(msg);
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), msg));
                }

            } catch (Exception e) {
                LOG.error("node maintenance: failed with InvalidProtocolBufferException " + e + " for server " + server);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "node maintenance: failed with InvalidProtocolBufferException " + e + " for server " + server));
            }
        }
        return output;
    }

}
