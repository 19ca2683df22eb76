package com.galvitor.cli;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.BitSetBytesHelperUtils;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cli.common.NodeField;
import com.galvitor.cli.common.NodesCommonUtils;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Common;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ServerCommands extends ListCommand implements CLIInterface {

    private static final Logger LOG = Logger.getLogger(ServerCommands.class);

    private static int MAX_NODEFIELDINFO;
    public static Map<NodeField, FieldInfo> fieldTable;
    static Map<String, CLDBProto.ListSortKey> nameToEnumMap;

    /**
     * Sends one failover request per listed node. A null reply, an error status or an unparsable
     * reply adds an error and moves on to the next node. An exception from the RPC call itself
     * ends the whole command.
     */
    private CommandOutput failoverFileServer() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        // Error 22 is returned when no nodes are given, and no request is sent.
        if (!isParamPresent("nodes")) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Please specify one or more nodes on which the " +
                "primaries and vips need to be failed over"));
            return output;
        }

        String serversString = "";
        List<String> servers = new ArrayList<String>();
        serversString = getParamTextValue("nodes", 0);
        // Nodes are split on commas without trimming, so spaces stay part of each hostname.
        if(serversString.contains(","))
            servers.addAll(Arrays.asList(serversString.split(",")));
        else
            servers.add(serversString);

        boolean failoverLocalContainers = getParamBooleanValue("localcontainers", 0);

        for (String server : servers) {

            CLDBProto.FileServerFailoverRequest.Builder req = CLDBProto.FileServerFailoverRequest.newBuilder();
            req.setCreds(getUserCredentials());
            req.setHostname(server);
            req.setFailoverLocalContainers(failoverLocalContainers);

            byte[] replyData = null;
            try {
                if(isParamPresent("cluster"))
                  replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber() , CLDBProto.CLDBProg.FileServerFailoverProc.getNumber(), req.build(), CLDBProto.FileServerFailoverResponse.class);
                else
                  replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.FileServerFailoverProc.getNumber(), req.build(), CLDBProto.FileServerFailoverResponse.class);
            } catch (Exception e) {
                throw new CLIProcessingException(e);
            }

            if (replyData == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                continue;
            }

            try {
                CLDBProto.FileServerFailoverResponse resp = CLDBProto.FileServerFailoverResponse.parseFrom(replyData);
                if (resp.getStatus() != 0) {
                    // The errno text is the default message. A message sent by the server replaces
                    // it.
                    String errMsg = Errno.toString(resp.getStatus());
                        if(resp.hasErrMsg())
                            errMsg = resp.getErrMsg();
                    String msg = "node failover for fileServer " + server + " failed with " + errMsg;
                    LOG.error(msg);
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), msg));
                    continue;
                }
            } catch (Exception e) {
                LOG.error("node failover: failed with InvalidProtocolBufferException " + e + " for server " + server);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "node failover: failed with InvalidProtocolBufferException " + e + " for server " + server));
                continue;
            }
        }
        return output;
    }

    /**
     * Builds the first page request from the command parameters. Later pages copy this request and
     * change only the limiter.
     */
    private CLDBProto.FileServerListRequest.Builder getFileServerListRequestBuilder() throws CLIProcessingException {
        List<CLIProto.Filter> filters = getFilters(fieldTable, "filter");

        BitSet columns = getColumns();
        // The same column selection is sent twice: as a byte-encoded bitset in columnsAdd and
        // packed into a long in the columns field.
        ByteString bString = ByteString.copyFrom(BitSetBytesHelperUtils.toByteArray(columns));
        long columnsOld = BitSetBytesHelperUtils.convert(columns);

        boolean alarmedNodes = getParamBooleanValue("alarmednodes", 0);
        boolean nfsNodes = getParamBooleanValue("nfsnodes", 0);
        boolean clientsOnly = getParamBooleanValue("clientsonly", 0);
        // Listing clients only implies the NFS node listing, so clientsonly turns nfsnodes on even
        // when nfsnodes is false.
        nfsNodes |= clientsOnly;

        // For the first page, the previous start is the requested start and the previous count is
        // 0. Each page holds at most 100 entries.
        CLIProto.Limiter limiter = getNextLimiter(getParamIntValue("start", 0),
                0, getParamIntValue("start", 0), getParamIntValue("limit", 0), 100);
        CLDBProto.FileServerListRequest.Builder req = CLDBProto.FileServerListRequest.newBuilder()
                .setCreds(getUserCredentials())
                .addAllFilter(filters)
                .setColumns(columnsOld)
                .setAlarmednodes(alarmedNodes)
                .setNfsnodes(nfsNodes)
                .setLimiter(limiter)
                .setColumnsAdd(bString);

        if (isParamPresent("addspinfo") && getParamBooleanValue("addspinfo", 0)) {
            req.setAddSpInfoToLabels(true);
        }
        if(isParamPresent("sortby")) {
            String sortbyStr = getParamTextValue("sortby", 0);
            // Sort names are matched in lower case. An unknown name is only logged, and the
            // request is sent without a sort key.
            CLDBProto.ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());
            if(sortKey != null) {
                req.setSortKey(sortKey);
            } else {
                LOG.error("failed to set sort key: " +  sortbyStr + " is not a valid keyword to sort nodes");
            }
            // sortorder is read only together with sortby. Any value other than "desc" in any case
            // gives ascending order.
            if(isParamPresent("sortorder")) {
                String sortOrder = getParamTextValue("sortorder", 0);
                req.setSortDescending(sortOrder.equalsIgnoreCase("desc"));
            }
        }
        return req;

    }

    /**
     * A null prevReq means this is the first page and the request is built from the parameters.
     * Otherwise the previous request is copied unchanged except for the limiter.
     */
    @Override
    public CLDBProto.FileServerListRequest buildNextRequest(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
        CLDBProto.FileServerListRequest.Builder newReqBuilder = null;
        if (prevReq != null) {
            newReqBuilder = CLDBProto.FileServerListRequest.newBuilder((CLDBProto.FileServerListRequest)prevReq);
        } else {
            newReqBuilder = getFileServerListRequestBuilder();
        }

        if (prevResp != null) {
            // The next limiter comes from the previous page's start and the number of entries it
            // returned, bounded by the original start and limit.
            int prevStart = newReqBuilder.getLimiter().getStart();
            int prevCount = ((CLDBProto.FileServerListResponse)prevResp).getInfoCount();
            int origStart = getParamIntValue("start", 0);
            int origLimit = getParamIntValue("limit", 0);
            newReqBuilder.setLimiter(getNextLimiter(prevStart, prevCount, origStart, origLimit, 100));
        }

        return newReqBuilder.build();
    }

    /**
     * Whether another page is needed depends only on the original start and limit, the previous
     * start, and how many entries the previous page returned.
     */
    @Override
    public boolean hasMore(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
        return hasMore(
                getParamIntValue("start", 0),
                getParamIntValue("limit", 0),
                ((CLDBProto.FileServerListRequest)prevReq).getLimiter().getStart(),
                ((CLDBProto.FileServerListResponse)prevResp).getInfoCount()
        );
    }

    @Override
    public void processResponse(CommandOutput.OutputHierarchy out, MessageLite resp) throws CLIProcessingException {
        BitSet columns = getColumns();
        boolean terse = getParamTextValue("output", 0).equals("terse");
        boolean clientsInfoOnly = getParamBooleanValue("clientsonly", 0);

        CLDBProto.FileServerListResponse response = (CLDBProto.FileServerListResponse) resp;
        for (CLDBProto.FileServerInfo fs : response.getInfoList()) {
            if(clientsInfoOnly) {
                // The clients-only formatter may return null for a server. Such servers are left
                // out of the output.
                CommandOutput.OutputHierarchy.OutputNode outNode = formatClientsOnlyFileServerInfo(fs, terse);
                if(outNode != null)
                    out.addNode(outNode);
            } else
                out.addNode(formatFileServerInfo(fs, terse, columns));
        }
        if (response.hasTotal())
            out.setTotal(response.getTotal());
    }

    /**
     * Returns null when the RPC gives no data. Callers treat that as a CLDB connection failure.
     * RPC exceptions are wrapped and rethrown.
     */
    @Override
    public CLDBProto.FileServerListResponse sendRequest(MessageLite request) throws CLIProcessingException {
        CLDBProto.FileServerListRequest req = (CLDBProto.FileServerListRequest) request;
        byte[] replyData = null;
        try {
            if(isParamPresent("cluster"))
                replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber() , CLDBProto.CLDBProg.FileServerListProc.getNumber(), req, CLDBProto.FileServerListResponse.class);
            else
                replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.FileServerListProc.getNumber(), req, CLDBProto.FileServerListResponse.class);
        } catch (Exception e) {
            throw new CLIProcessingException(e);
        }

        if (replyData != null) {
            return getFileServerListResponse(replyData);
        }

        LOG.error("RPC Request to list Nodes failed. No data returned");
        return null;
    }

    private CLDBProto.FileServerListResponse getFileServerListResponse(byte[] replyData) throws CLIProcessingException {
        try {
            return CLDBProto.FileServerListResponse.parseFrom(replyData);
        } catch (InvalidProtocolBufferException ipbe) {
            throw new CLIProcessingException("Exception while parsing the RPC response data into FileServerListResponse proto object.", ipbe);
        }
    }

    private CLDBProto.FileServerListRequest.Builder getFileServerTopoSizeListRequestBuilder() throws CLIProcessingException {
        BitSet columns = getColumns();

        ByteString bString = ByteString.copyFrom(BitSetBytesHelperUtils.toByteArray(columns));
        long columnsOld = BitSetBytesHelperUtils.convert(columns);

        CLIProto.Limiter limiter = getNextLimiter(getParamIntValue("start", 0),
                0, getParamIntValue("start", 0), getParamIntValue("limit", 0), 100);
        CLDBProto.FileServerListRequest.Builder req = CLDBProto.FileServerListRequest.newBuilder()
                .setCreds(getUserCredentials())
                .setColumns(columnsOld)
                .setLimiter(limiter)
                .setColumnsAdd(bString);

        return req;
    }

    private CLDBProto.FileServerListRequest buildTopoSizeNextRequest(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
        CLDBProto.FileServerListRequest.Builder newReqBuilder = null;
        if (prevReq != null) {
            newReqBuilder = CLDBProto.FileServerListRequest.newBuilder((CLDBProto.FileServerListRequest)prevReq);
        } else {
            newReqBuilder = getFileServerTopoSizeListRequestBuilder();
        }

        if (prevResp != null) {
            int prevStart = newReqBuilder.getLimiter().getStart();
            int prevCount = ((CLDBProto.FileServerListResponse)prevResp).getInfoCount();
            int origStart = getParamIntValue("start", 0);
            int origLimit = getParamIntValue("limit", 0);
            newReqBuilder.setLimiter(getNextLimiter(prevStart, prevCount, origStart, origLimit, 100));
        }

        return newReqBuilder.build();
    }


    /**
     * Pages through the file server list until hasMore reports no more pages. The first pass runs
     * because both req and resp are still null.
     */
    private void topoSizeList(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        long time = System.currentTimeMillis();
        long start = System.currentTimeMillis();

        MessageLite req = null;
        MessageLite resp = null;

        while ((req == null && resp == null) || hasMore(req, resp)) {

            req = buildTopoSizeNextRequest(req, resp);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Perf::buildTopoSizeNextRequest() = " + (System.currentTimeMillis() - time));
                // The timer is reset after each step, so every debug value is that step's own
                // duration. start is kept for the total.
                time = System.currentTimeMillis();
            }

            resp = sendRequest(req);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Perf::sendRequest() = " + (System.currentTimeMillis() - time));
                time = System.currentTimeMillis();
            }

            // A missing reply stops paging. Entries already collected stay in fsInfo.
            if (resp == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service. Check if at least one CLDB is running."));
                return;
            }

            processTopoSizeResponse(resp);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Perf::processTopoSizeResponse() = " + (System.currentTimeMillis() - time));
                time = System.currentTimeMillis();
            }
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Perf::list() = " + (System.currentTimeMillis() - start));
        }
    }

    private void processTopoSizeResponse(MessageLite resp) throws CLIProcessingException {
        CLDBProto.FileServerListResponse response = (CLDBProto.FileServerListResponse) resp;
        for (CLDBProto.FileServerInfo fs : response.getInfoList()) {
            // fsInfo is static, so entries from every call and every instance go into the same
            // list.
            fsInfo.add(fs);
        }
    }

    private static List<CLDBProto.FileServerInfo> fsInfo = new ArrayList<CLDBProto.FileServerInfo>();
    //All the services running on the nodes in the MapR cluster
    private Map<String, List<String>> runningServices = null;
    //All the services configured on the nodes in the MapR cluster
    private Map<String, List<String>> configuredServices = null;

    /**
     * The ZooKeeper connect string is looked up for the named cluster, or for the default cluster.
     * The zkconnect parameter is used only when that lookup gives nothing.
     */
    private void getServicesInfo() throws CLIProcessingException {

        String zkConnectString = null;
        String clusterName = "";
        if(isParamPresent("cluster")) {
           clusterName = getParamTextValue("cluster", 0);
           zkConnectString = com.galvitor.cli.MapRCliUtil.getZkConnect(clusterName);
        } else
           zkConnectString = com.galvitor.cli.MapRCliUtil.getZkConnect();

        if((zkConnectString == null || zkConnectString.trim().isEmpty())  &&
                isParamPresent("zkconnect")) {
            zkConnectString = getParamTextValue("zkconnect", 0);
        }

        // Without a connect string, both service maps are left as they were, null unless set by an
        // earlier call.
        if(zkConnectString == null || zkConnectString.trim().isEmpty()) {
            //Do not connect to ZK if no connect string found.
            LOG.error("zkConnectString is null/empty. Cannot proceed further.");
            return;
        }

        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("getServicesInfo start");
                LOG.debug("findServicesRunningHierarchy");
            }
            // An empty cluster name selects the lookups that take no cluster argument.
            if(clusterName.isEmpty()) {
              runningServices = NodesCommonUtils.findServicesRunningHierarchy(zkConnectString);
              configuredServices = NodesCommonUtils.findServicesConfiguredHierarchy(zkConnectString);
            } else {
              runningServices = NodesCommonUtils.findServicesRunningHierarchy(zkConnectString, clusterName);
              configuredServices = NodesCommonUtils.findServicesConfiguredHierarchy(zkConnectString, clusterName);
            }
        } catch(Throwable t) {
            LOG.error("Error while trying to fetch services info from ZK. Check ZK connection", t);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("getServicesInfo end");
        }
    }

    /**
     * Builds the field bitset sent to the CLDB. It starts with every field selected. "all", or no
     * columns parameter, keeps that full set. Otherwise the set is rebuilt from the names given.
     */
    private BitSet getColumns() throws CLIProcessingException {
        BitSet columns = new BitSet();
        // BitSet.set uses an exclusive end, so the +1 sets bits 0 through MAX_NODEFIELDINFO
        // inclusive.
        columns.set(0, MAX_NODEFIELDINFO+1);
        String columnsString = getParamTextValue("columns", 0);

        if (columnsString == null || columnsString.equals("all")) {
            //do nothing....
        } else {
            // The ip and hostname columns are always added so each row can still be matched to a
            // node. Both checks are substring tests on the raw parameter text.
            if (!columnsString.contains("ip")) {
                columnsString = columnsString.concat(",ip");
            }
            if (!columnsString.contains("hn") && !columnsString.contains("hostname")) {
                columnsString = columnsString.concat(",hn");
            }

            columns = FilterUtil.getColumns(fieldTable, columnsString.trim());
        }
        return columns;
    }

    //Maps a node state to an int code used for filtering.
    public static int formatNodeState(CLDBProto.NodeState s) {
        String str = s.toString();
        if (str.startsWith("CRITICAL")) {
            return 4;
        } else if (str.startsWith("MAINTENANCE")) {
            return 3;
        } else if (str.startsWith("DRAINING")) {
            return 2;
        } else if (str.startsWith("HEALTHY")) {
            return 0;
        } else {
            //any other state
            return 5;
        }
    }

}
