/*
 * Runs a command on a cluster node through the hoststats RPC service and returns the lines the
 * command printed. execute authenticates to the cluster, binds to the node's address on the
 * hoststats port and sends the request. If no reply comes, it asks the file server lookup for the
 * node's addresses, tries each one, and remembers the first that answers for later calls on that
 * host name. createBinding initializes RPC and, on secure clusters, checks for a usable server
 * ticket before each binding.
 */
package com.galvitor.cli.common;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto;
import com.galvitor.login.client.MapRLoginHttpsClient;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.MutableInt;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public class RemoteCommandExecutor {
    private static final Logger LOG = Logger.getLogger(RemoteCommandExecutor.class);
    /**
     * Every binding uses this port; the port in the socket address passed to createBinding is not
     * read, since only its IP bytes are used.
     */
    private static final int HOSTSTATS_RPC_PORT = 1111;
    /**
     * Resolved once when the class loads; used for login, RPC initialization, ticket lookup and
     * error messages.
     */
    private static final String CLUSTER = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
    /**
     * Maps a host name to the address that last answered for it. Entries are only added or
     * overwritten, never removed, and the map is shared across threads.
     */
    private static Map<String, String> hostNameToMapRIpCache = new ConcurrentHashMap<String, String>();

    public static List<String> execute(String remoteHost, ClusterMetricsProto.ExecuteCommandRequest request) throws CLIProcessingException {
        try {
            MapRLoginHttpsClient loginClient = new MapRLoginHttpsClient();
            loginClient.authenticateIfNeeded(CLUSTER);
            final String hostName = remoteHost;
            if (hostNameToMapRIpCache.containsKey(remoteHost)) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Will use " + hostNameToMapRIpCache.get(remoteHost) + " instead of "
                            + remoteHost + " for RPC");
                }
                // From here on, remoteHost may hold a cached address, so later error messages name
                // that address instead of the host name.
                remoteHost = hostNameToMapRIpCache.get(remoteHost);
            }
            final CLDBRpcCommonUtils.IpAddr ipAddr = new CLDBRpcCommonUtils.IpAddr(remoteHost);
            // The port given here is not read by createBinding.
            final CLDBRpcCommonUtils.SocketAddr remoteHostSocketAddr = new CLDBRpcCommonUtils.SocketAddr(ipAddr, 0);
            final ClusterMetricsProto.CommandId commandId = request.getCommandId();
            long hsBinding = createBinding(remoteHostSocketAddr);
            byte[] retBytes = com.galvitor.fs.Rpc.sendRequest(hsBinding, Common.MapRProgramId.HoststatsProgramId.getNumber(),
                    ClusterMetricsProto.MetricProcId.ExecuteCommandProc.getNumber(), request);
            if (retBytes == null) {
                // No reply from the host itself: try each address the file server lookup reports
                // and cache the first one that answers.
                Common.IPAddress.Builder ipAddressBuilder = Common.IPAddress.newBuilder();
                // The lookup uses the original name, since remoteHost may already be the cached
                // address.
                ipAddressBuilder.setHostname(hostName);
                Common.IPAddress fileServer = ipAddressBuilder.build();
                CLDBProto.FileServerInfo remoteFsInfo =
                        NodesCommonUtils.getFileServerInfo(fileServer, request.getCreds(), null);
                // A missing or empty address list means the lookup does not know the host, so no
                // retry is attempted.
                if (remoteFsInfo == null || remoteFsInfo.getAddressCount() == 0) {
                    LOG.error("FileServerLookup for " + remoteHost + " did not return any valid ip addresses. The node " +
                            "possibly does not belong to cluster '" + CLUSTER + "'");
                    throw new CLIProcessingException("RPC to execute '" + commandId.name() + "' on node: "
                            + remoteHost + " returned no data. The node may no longer be part of cluster '" + CLUSTER + "'");
                }
                for (Common.IPAddress server : remoteFsInfo.getAddressList()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Trying RPC to hoststats on " + Util.printIPAddress(server));
                    }
                    final CLDBRpcCommonUtils.SocketAddr sockAddr = new CLDBRpcCommonUtils.SocketAddr(server);
                    hsBinding = createBinding(sockAddr);
                    retBytes = com.galvitor.fs.Rpc.sendRequest(hsBinding, Common.MapRProgramId.HoststatsProgramId.getNumber(),
                            ClusterMetricsProto.MetricProcId.ExecuteCommandProc.getNumber(), request);
                    if (retBytes != null) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Caching entry " + hostName + " -> " + sockAddr.getIpAddr().toString());
                        }
                        // Stores the address that answered, replacing any earlier cached address
                        // for this host name, so the next call goes there directly.
                        hostNameToMapRIpCache.put(hostName, sockAddr.getIpAddr().toString());
                        break;
                    }
                }
            }
            // retBytes is still null here when neither the first address nor any looked-up address
            // replied.
            if (retBytes == null) {
                throw new CLIProcessingException("RPC to execute '" + commandId.name() + "' on node: "
                        + remoteHost + " returned no data.");
            }
            ClusterMetricsProto.ExecuteCommandResponse response = ClusterMetricsProto.ExecuteCommandResponse.parseFrom(retBytes);
            int status = response.getStatus();
            // A non-zero status is reported together with the remote error message when the
            // response carries one.
            if (status != 0) {
                String msg = "Operation '" + commandId.name() + "' on node: " + remoteHost + " failed with status: " + status;
                if (response.hasErrorMsg()) {
                    msg += ". Reason: '" + response.getErrorMsg() + "'";
                }
                throw new CLIProcessingException(msg);
            }
            return response.getStdoutLinesList();
        } catch (InvalidProtocolBufferException e) {
            throw new CLIProcessingException("Error parsing the RPC response");
        } catch (Exception e) {
            // A CLIProcessingException thrown inside the try lands here too, so it is rethrown as
            // is rather than wrapped a second time.
            if (e instanceof CLIProcessingException) {
                throw (CLIProcessingException) e;
            }
            throw new CLIProcessingException(e);
        }
    }

    private static long createBinding(CLDBRpcCommonUtils.SocketAddr sockAddr) throws Exception {
        try {
            // Called before every binding. The IOException for a negative result is caught by the
            // handler just below, so every initialize failure reaches the caller as one
            // IOException naming Rpc.initialize.
            int result = Rpc.initialize(0, 0, CLUSTER);
            if (result < 0) {
                throw new IOException("Error in RPC init");
            }
        } catch (Exception e) {
            throw new IOException("Exception in Rpc.initialize " + e);
        }

        // On secure clusters, a binding is created only after a server ticket and key for CLUSTER
        // are found usable.
        if (JNISecurity.IsSecurityEnabled(CLUSTER)) {
            MutableInt mErr = new MutableInt();
            Security.TicketAndKey ticketAndKey = com.galvitor.security.Security.GetTicketAndKeyForCluster(Security.ServerKeyType.ServerKey, CLUSTER, mErr);
            if (mErr.GetValue() != 0 || !com.galvitor.security.Security.IsTicketAndKeyUsable(ticketAndKey)) {
                LOG.warn("Error while trying to get correct Ticket with errorCode: " + mErr.GetValue());
                // Throws when security is on and no usable ticket is available, so no binding is
                // passed on to sendRequest.
                throw new IOException("No usable ticket for cluster '" + CLUSTER + "', errorCode: " + mErr.GetValue());
            }
        }
        return com.galvitor.fs.Rpc.createBindingFor(sockAddr.getIpAddr().toByteArray(), HOSTSTATS_RPC_PORT, CLUSTER,
                Security.ServerKeyType.ServerKey.getNumber());
    }
}
