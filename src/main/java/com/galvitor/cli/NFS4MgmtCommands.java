/*
 * Implements the "nfs4mgmt" CLI subcommands and a set of static helpers that ask an NFS server to
 * add, remove, update or list exports over RPC. executeRealCommand initialises RPC, resolves the
 * host and port parameters into a binding, and dispatches on the subcommand name to
 * sendExportRequest. The static share helpers (add, remove, update, update-all, failover) build
 * NFSExportInfo lists and create their own bindings. Every path ends in sendExportRequestInternal,
 * which builds the NFSExportRequest, sends it, parses the NFSExportResponse and records failures
 * as errors on the caller's OutputHierarchy.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MaprSecurityException;
import com.galvitor.security.MutableInt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mapr.fs.Nfsmon;

import org.apache.log4j.Logger;

/**
 * Constructed with the parsed input and the matched CLICommand; executeRealCommand branches on
 * that command's name, so one class serves all four subcommands.
 */
public class NFS4MgmtCommands extends CLIBaseClass
{
    private static final org.apache.log4j.Logger LOG = org.apache.log4j.Logger.getLogger(NFS4MgmtCommands.class);

    public NFS4MgmtCommands(ProcessedInput parsedInputParam, CLICommand command)
    {
        super(parsedInputParam, command);
    }

    /**
     * Parameter keys shared by the command tables below; executeRealCommand reads them back by the
     * literal strings "nfshost", "nfsport", "exportid" and "conffile", so renaming a constant must
     * be matched there.
     */
    private static final String NFSHostIp             = "nfshost";
    private static final String NFSPort       = "nfsport";
    private static final String NFSExportId           = "exportid";
    private static final String NFSConfFile           = "conffile";

    public static Map< String, BaseInputParameter> baseParams = new ImmutableMap.Builder<String, BaseInputParameter>()
           .put(NFSHostIp, new TextInputParameter(NFSHostIp,
                    "ip/hostname", false, "127.0.0.1"))
           .put(NFSPort, new IntegerInputParameter(NFSPort,
                    "port", false, 9995))

            .build();

    /**
     * update-export adds exportid and conffile to the base parameters; executeRealCommand sends
     * both with an Update request.
     */
    private static final CLICommand updateExportsCommand = new CLICommand("update-export",
            "usage: nfs4mgmt update-export -exportid id -conffile path", NFS4MgmtCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,

            new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams)
           .put(NFSExportId, new IntegerInputParameter(NFSExportId,
                    "export id", true, (Integer)0))
           .put(NFSConfFile, new TextInputParameter(NFSConfFile,
                    "conf file path", true, null))

            .build(), null).setShortUsage("nfs4mgmt update-export -exportid id -conffile path");

    /**
     * add-export takes the same parameters as update-export but maps to an Add request.
     */
    private static final CLICommand addExportsCommand = new CLICommand("add-export",
            "usage: nfs4mgmt add-export -exportid id -conffile path", NFS4MgmtCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,

            new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams)
           .put(NFSExportId, new IntegerInputParameter(NFSExportId,
                    "export id", true, (Integer)0))
           .put(NFSConfFile, new TextInputParameter(NFSConfFile,
                    "conf file path", true, null))

            .build(), null).setShortUsage("nfs4mgmt add-export -exportid id -conffile path");

    /**
     * remove-export needs only the export id; no conffile is read or sent for it.
     */
    private static final CLICommand removeExportsCommand = new CLICommand("remove-export",
            "usage: nfs4mgmt remove-export -exportid id", NFS4MgmtCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,

            new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams)
           .put(NFSExportId, new IntegerInputParameter(NFSExportId,
                    "export id", true, (Integer)0))

            .build(), null).setShortUsage("nfs4mgmt remove-export -exportid id");

    /**
     * list-exports has only the base parameters; it sends ShowAll with exportId -1, so no id
     * reaches the request.
     */
    private static final CLICommand listExportsCommand = new CLICommand("list-exports",
            "usage: nfs4mgmt list-exports", NFS4MgmtCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,

            new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams)

            .build(), null).setShortUsage("nfs4mgmt list-exports");

    /**
     * Parent command that groups the four subcommands; a bare "nfs4mgmt" is bound to
     * CLIUsageOnlyCommand rather than to this class.
     */
    public static final CLICommand nfs4MgmtCmds = new CLICommand("nfs4mgmt",
            "usage: nfs4mgmt [add-export|remove-export|list-exports|update-exports]", CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE, new CLICommand[]{
            listExportsCommand, addExportsCommand, removeExportsCommand, updateExportsCommand
    }).setShortUsage("nfs4mgmt [add-export|remove-export|list-exports|update-exports]");

    /**
     * Reports most failures as errors on the returned output rather than by throwing; only RPC
     * initialisation failures and security exceptions from the send escape as
     * CLIProcessingException.
     */
    public CommandOutput executeRealCommand() throws CLIProcessingException
    {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);
        String clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
        try {

            // A negative return means initialisation failed; the exception thrown for it is caught
            // by the catch below and rewrapped, so callers see "Exception in Rpc.initialize" with
            // the first exception as cause. The returned port is not used afterwards.
            int port = Rpc.initialize(0, 0, null);
            if (port < 0) {
                throw new CLIProcessingException("Error in RPC init");
            }
        } catch (Exception e) {
            System.out.println("Exception in Rpc.initialize " + e);
            throw new CLIProcessingException("Exception in Rpc.initialize ", e);
        }

        int port = getParamIntValue("nfsport", 0);
        String hostName = getParamTextValue("nfshost", 0);
        CLDBRpcCommonUtils.IpAddr hostip = new CLDBRpcCommonUtils.IpAddr(hostName);
        // An unresolvable host is reported with code 22 and returns before any binding is made or
        // request sent.
        if (!hostip.isValid()) {
            LOG.error("Failed to resolve hostname: " + hostName);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                                                "Failed to resolve hostname: " + hostName));
            return output;
        }
        // The binding ties host, port, cluster name and the ServerKey type together; every request
        // below is sent over it.
        long binding = Rpc.createBindingFor(hostip.toByteArray(), port, clusterName,
                            Security.ServerKeyType.ServerKey.getNumber());

        // Names are compared case-insensitively; a name matching none of the branches falls
        // through and returns an empty output.
        if (cliCommand.getCommandName().equalsIgnoreCase("list-exports")) {
            sendExportRequest(Nfsmon.NFSExportRequestType.NFSExportRequestTypeShowAll, out, binding, -1, null);
            return output;
        } else {
            String confFilePath = null;
            // The export id is read for all three mutating subcommands, while conffile is read
            // only for add-export and update-export.
            int exportId = getParamIntValue("exportid", 0);

            if (cliCommand.getCommandName().equalsIgnoreCase("add-export")) {
                confFilePath = getParamTextValue("conffile", 0);
                sendExportRequest(Nfsmon.NFSExportRequestType.NFSExportRequestTypeAdd, out, binding, exportId, confFilePath);
            } else if (cliCommand.getCommandName().equalsIgnoreCase("remove-export")) {
                sendExportRequest(Nfsmon.NFSExportRequestType.NFSExportRequestTypeRemove, out, binding, exportId, null);
            } else if (cliCommand.getCommandName().equalsIgnoreCase("update-export")) {
                confFilePath = getParamTextValue("conffile", 0);
                sendExportRequest(Nfsmon.NFSExportRequestType.NFSExportRequestTypeUpdate, out, binding, exportId, confFilePath);
            }
        }

        return output;
    }

    /**
     * Unlike the CLI path, an unresolvable host here throws instead of adding an error. The export
     * id travels inside the single NFSExportInfo, and the request-level id is passed as -1 so it
     * stays unset. Returns the parsed response, or null when the server could not be reached.
     */
    public static Nfsmon.NFSExportResponse sendRemoveExportRequestForShare(String hostName,
                                                      int port, int exportId, CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        String clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();

        CLDBRpcCommonUtils.IpAddr hostip = new CLDBRpcCommonUtils.IpAddr(hostName);
        if (!hostip.isValid()) {
            LOG.error("Failed to resolve hostname: " + hostName);
            throw new CLIProcessingException("Failed to resolve hostname: " + hostName);
        }

        Nfsmon.NFSExportRequestType type = Nfsmon.NFSExportRequestType.NFSExportRequestTypeRemove;
        String confFilePath = null;

        long binding = Rpc.createBindingFor(hostip.toByteArray(), port, clusterName,
                Security.ServerKeyType.ServerKey.getNumber());

        // Add Export Info
        CLDBProto.NFSExportInfo.Builder expInfo = CLDBProto.NFSExportInfo.newBuilder();
        // Only the id is set; a Remove request needs nothing else to name the export.
        expInfo.setExportId(exportId);
        List<CLDBProto.NFSExportInfo> expInfoList =  Collections.singletonList(expInfo.build());
        return sendExportRequestInternal(type, out, binding, -1, confFilePath, expInfoList, true);
    }

    /**
     * Returns true for a null or empty list even though an error is recorded. Configs without an
     * nfsIp are skipped with a warning and do not make the result false. Example: configs A (ip
     * X), B (empty ip), C (ip X) group into {X: [A, C]}; B is dropped and the result reflects only
     * A and C.
     */
    public static boolean updateAllExportsForShare(List<CLDBProto.ExportConfig> exportConfigs, CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        LOG.debug("updateAllExportsForShare: exportConfigs:" + exportConfigs);
        if (exportConfigs == null || exportConfigs.isEmpty()) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                     "No exports to update"));
            return true;
        }

        // group exports by nfsIp
        Map<String, List<CLDBProto.ExportConfig>> exportsByIp = new HashMap<String, List<CLDBProto.ExportConfig>>();
        for (CLDBProto.ExportConfig config : exportConfigs) {
            String nfsIp = config.getNfsIp();
            if (nfsIp == null || nfsIp.isEmpty()) {
                LOG.warn("updateAllExportsForShare: Skipping export with missing nfsIp:" + nfsIp);
                continue;
            }
            // Creates the per-IP list lazily on first sight of an address, so configs for the same
            // server stay in input order.
            List<CLDBProto.ExportConfig> configsForIp = exportsByIp.get(nfsIp);
            if (configsForIp == null) {
                configsForIp = new ArrayList<CLDBProto.ExportConfig>();
                exportsByIp.put(nfsIp, configsForIp);
            }
            configsForIp.add(config);
        }

        String clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
        boolean areAllExportsUpdated = true;

        // HashMap iteration gives no fixed server order; a failure for one config is recorded and
        // the loop goes on with the rest.
        for (Map.Entry<String, List<CLDBProto.ExportConfig>> entry : exportsByIp.entrySet()) {
            String nfsIP = entry.getKey();
            List<CLDBProto.ExportConfig> configsForIP = entry.getValue();

            for (CLDBProto.ExportConfig config : configsForIP) {
                // Equals the group key, since grouping was by getNfsIp; each config is still
                // resolved on its own.
                String hostName = config.getNfsIp();
                CLDBRpcCommonUtils.IpAddr hostip = new CLDBRpcCommonUtils.IpAddr(hostName);
                if (!hostip.isValid()) {
                    LOG.error("updateAllExportsForShare: Failed to resolve hostname: " + hostName);
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(5,
                            "Failed to update export for share: " + config.getShareName()));
                    areAllExportsUpdated = false;
                    continue;
                }

                int port = config.getPort();
                CLDBProto.NFSExportInfo exportInfo = config.getExportInfo();
                List<CLDBProto.NFSExportInfo> expInfoList = Collections.singletonList(exportInfo);

                // A new binding is created per config, even for several configs in the same IP
                // group, using each config's own port.
                long binding = Rpc.createBindingFor(hostip.toByteArray(), port, clusterName,
                        Security.ServerKeyType.ServerKey.getNumber());

                Nfsmon.NFSExportResponse response = sendUpdateExportRequestForShare(binding, expInfoList, out);
                // A null response (no connection or exception) and a nonzero status both count as
                // failure; code 5 is added on top of whatever sendExportRequestInternal already
                // recorded.
                if (response == null || response.getStatus() != 0) {
                    LOG.error("Failed to update export for share: " + config.getShareName());
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(5,
                            "Failed to update export for share: " + config.getShareName()));
                    areAllExportsUpdated = false;
                }
            }
        }

        return areAllExportsUpdated;
    }

    public static Nfsmon.NFSExportResponse sendUpdateExportRequestForShare(long binding,
                                       List<CLDBProto.NFSExportInfo> exportInfoList, CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        // get(0) throws IndexOutOfBoundsException on an empty list before any request is built;
        // the callers shown pass a one-element list.
        LOG.debug("sendUpdateExportRequestForShare: exportId:" + exportInfoList.get(0).getExportId());

        Nfsmon.NFSExportRequestType type = Nfsmon.NFSExportRequestType.NFSExportRequestTypeUpdate;
        String confFilePath = null;

        // Sends an Update carrying the full export info list with isShareExport set and no
        // request-level id or conf file.
        return sendExportRequestInternal(type, out, binding, -1, confFilePath, exportInfoList, true);
    }

    public static Nfsmon.NFSExportResponse sendAddExportRequestForShare(String hostName,
                                                      int port, String path, String psudoPath, String secType,
                                                      String accessType, String squash, List<CLDBProto.ClientSpec> clientSpecs,
                                                      int exportId, CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        LOG.debug("sendAddExportRequestForShare: path:" + path + ", psudoPath:" + psudoPath + ", secType" +
                            secType + ", accessType:" + accessType + ", squash" + squash);
        String clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();

        // The host is not checked with isValid here before its bytes are used for the binding.
        CLDBRpcCommonUtils.IpAddr hostip = new CLDBRpcCommonUtils.IpAddr(hostName);

        Nfsmon.NFSExportRequestType type = Nfsmon.NFSExportRequestType.NFSExportRequestTypeAdd;
        String confFilePath = null;

        long binding = Rpc.createBindingFor(hostip.toByteArray(), port, clusterName,
                Security.ServerKeyType.ServerKey.getNumber());

          // Add Export Info
        CLDBProto.NFSExportInfo.Builder expInfo = CLDBProto.NFSExportInfo.newBuilder();
        // Each field is set only when given: -1 for the id and null for the strings mean "leave
        // unset", and an empty client-spec list adds nothing.
        if (exportId != -1) {
            expInfo.setExportId(exportId);
        }
        if (path != null) {
            expInfo.setPath(path);
        }
        if (psudoPath != null) {
            expInfo.setPseudoPath(psudoPath);
        }
        if (secType != null) {
            expInfo.setSecType(secType);
        }
        if (accessType != null) {
            expInfo.setAccessType(accessType);
        }
        if (squash != null) {
            expInfo.setSquash(squash);
        }
        if (clientSpecs != null && !clientSpecs.isEmpty()) {
            expInfo.addAllClientSpecs(clientSpecs);
        }
        List<CLDBProto.NFSExportInfo> expInfoList =  Collections.singletonList(expInfo.build());
        return sendExportRequestInternal(type, out, binding, -1, confFilePath, expInfoList, true);
    }

    /**
     * Moves exports by removing them from the source server, then adding them to the destination.
     * A null or empty source IP skips the removal, so the call then only adds. Returns true for a
     * null or empty list after recording an error.
     */
    public static boolean sendFailoverExportRequestForShare(
                                                List<CLDBProto.NFSExportInfo> expInfoList,
                                                String sourceNfsIp, int sourceNfsPort,
                                                String destinationNfsIp, int destinationNfsPort,
                                                CommandOutput.OutputHierarchy out) throws CLIProcessingException
    {
        LOG.debug("sendFailoverExportRequestForShare: expInfoList:" + expInfoList);
        if (expInfoList == null || expInfoList.isEmpty()) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "No exports to failover"));
            return true;
        }

        String clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();

        if (sourceNfsIp != null && !sourceNfsIp.isEmpty()) {
            CLDBRpcCommonUtils.IpAddr sourceHostIp = new CLDBRpcCommonUtils.IpAddr(sourceNfsIp);

            long sourceBinding = Rpc.createBindingFor(sourceHostIp.toByteArray(), sourceNfsPort, clusterName,
                    Security.ServerKeyType.ServerKey.getNumber());

            // remove exports from source NFS
            Nfsmon.NFSExportResponse response = sendExportRequestInternal(
                    Nfsmon.NFSExportRequestType.NFSExportRequestTypeRemoveMultiple,
                    out, sourceBinding, -1, null, expInfoList, true
            );

            // A source failure returns false before the destination is contacted, so the exports
            // stay where they were.
            if (response == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(5,
                        "Not able to reach source NFS server: " + sourceNfsIp));
                LOG.error("Not able to reach source NFS server: " + sourceNfsIp);
                return false;
            }
            if (response.getStatus() != 0) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(5,
                        "Failed to remove exports from source NFS server: " + sourceNfsIp));
                LOG.error("Failed to remove exports from source NFS server: " + sourceNfsIp);
                return false;
            }
        }

        // Reached only after the source removal succeeded or was skipped; a failure below returns
        // false after that removal has already taken effect, and nothing re-adds the exports to
        // the source.
        CLDBRpcCommonUtils.IpAddr destHostip = new CLDBRpcCommonUtils.IpAddr(destinationNfsIp);

        // add exports to destination NFS
        long destBinding = Rpc.createBindingFor(destHostip.toByteArray(), destinationNfsPort, clusterName,
                Security.ServerKeyType.ServerKey.getNumber());

        // AddMultiple sends the whole list in one request, mirroring the RemoveMultiple sent to
        // the source.
        Nfsmon.NFSExportResponse response = sendExportRequestInternal(
                Nfsmon.NFSExportRequestType.NFSExportRequestTypeAddMultiple,
                out, destBinding, -1, null, expInfoList, true
        );

        if (response == null) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(5,
                    "Not able to reach destination NFS server: " + destinationNfsIp));
            LOG.error("Not able to reach destination NFS server: " + destinationNfsIp);
            return false;
        }
        if (response.getStatus() != 0) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(5,
                    "Failed to add exports to destination NFS server: " + destinationNfsIp));
            LOG.error("Failed to add exports to destination NFS server: " + destinationNfsIp);
            return false;
        }

        return true;
    }

    private static Nfsmon.NFSExportResponse sendExportRequest(Nfsmon.NFSExportRequestType type,
                                                      CommandOutput.OutputHierarchy out,
                                                      long binding, int exportId, String confFilePath) throws CLIProcessingException {
        // CLI-path wrapper: no export info list and isShareExport false, so only the type, id and
        // conf file describe the request.
        return sendExportRequestInternal(type, out, binding, exportId, confFilePath, null, false);
    }

    /**
     * Builds the request, sends it to the NFSExportProc procedure of VirtualIPMonitorProgramId
     * over the binding, and parses the reply. Returns null when nothing came back or an ordinary
     * exception occurred, and returns the response (after recording an error) when its status is
     * nonzero. MaprSecurityException is rethrown rather than recorded.
     */
    private static Nfsmon.NFSExportResponse sendExportRequestInternal(Nfsmon.NFSExportRequestType type,
                                                      CommandOutput.OutputHierarchy out,
                                                      long binding, int exportId, String confFilePath,
                                                      List<CLDBProto.NFSExportInfo> expInfoList, boolean isShareExport) throws CLIProcessingException {
        Nfsmon.NFSExportResponse resp = null;
        Nfsmon.NFSExportRequest.Builder b = Nfsmon.NFSExportRequest.newBuilder();
        b.setReqType(type);
        // -1 is the sentinel for "no id", so list and share requests leave the field unset.
        if (exportId != -1) {
            b.setExportId(exportId);
        }
        if (confFilePath != null) {
            b.setConfFile(confFilePath);
        }
        // The flag is set only when true, so CLI requests leave it at its protobuf default.
        if (isShareExport) {
            b.setIsShareExport(true);
        }
        if (expInfoList != null && !expInfoList.isEmpty()) {
            for (CLDBProto.NFSExportInfo expInfo : expInfoList) {
                b.addExportInfos(expInfo);
            }
        }

        try {
            byte[] data = Rpc.sendRequest(binding, Common.MapRProgramId.VirtualIPMonitorProgramId.getNumber(),
                    Nfsmon.NFSMgmtProg.NFSExportProc.getNumber(), b.build());
            // A null reply records "Couldn't connect" and returns at once, skipping the "No
            // response" error below, so this case yields exactly one error.
            if (data == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Couldn't connect to NFS server"));
                return resp;
            }

            resp = Nfsmon.NFSExportResponse.parseFrom(data);

        } catch (MaprSecurityException e) {
            LOG.error("sendExportRequestInternal: Caught MaprSecurityException: ", e);
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (Exception e) {
            LOG.error("sendExportRequestInternal: Caught exception: ", e);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
        }

        if (resp == null) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "No response from NFS server"));
            return resp;
        }

        // A nonzero status becomes the error code; the message is the server's errMsg if present,
        // else Errno's text for that status, for example status 2 with no errMsg gives
        // Errno.toString(2).
        int status = resp.getStatus();
	    if (status != 0) {
            String msg = resp.hasErrMsg() ? resp.getErrMsg() : Errno.toString(status);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(status, msg));
            return resp;
        }

        // With status 0 an errMsg is still logged at error level, but it is added as a plain
        // output node, not as an error.
        if (resp.hasErrMsg()) {
            LOG.error("sendExportRequestInternal: response errMsg: " + resp.getErrMsg());
            out.addNode(new CommandOutput.OutputHierarchy.OutputNode(resp.getErrMsg()));
        }
        // The export table goes to standard output, not into out. For example, export 7 at /a
        // prints "7" left-aligned in ten columns, then four spaces and "/a".
        if (type == Nfsmon.NFSExportRequestType.NFSExportRequestTypeShowAll) {
            List<Nfsmon.NFSExport> exportsList;
            System.out.printf("%-10s" + "    Path\n", "Export Id");
            exportsList = resp.getExportsList();
            for (Nfsmon.NFSExport exp : exportsList) {
                System.out.printf("%-10d" + "    %s\n", exp.getExportId(), exp.getExportedPath());
            }
        }
        return resp;
    }

    /**
     * Reads the current ticket and key for the cluster, installs its user key as the ServerKey,
     * then generates a new ticket for the same user, uid and gids with MAX_EXPIRY_TIME and stores
     * it for the cluster. Returns the error holder; a nonzero value from the first step returns
     * before anything is set, while one from the second returns after the key is already
     * installed.
     */
    private MutableInt CreateNFSUserTicket(String clusterName) {
        MutableInt err = new MutableInt();
        Security.TicketAndKey ticketAndKey = com.galvitor.security.Security.GetTicketAndKeyForCluster(Security.ServerKeyType.ServerKey, clusterName, err);
        if (err.GetValue() != 0) {
            return err;
        }

        com.galvitor.security.Security.SetKey(Security.ServerKeyType.ServerKey, ticketAndKey.getUserKey());
        String userName = ticketAndKey.getUserCreds().getUserName();

        int uid = ticketAndKey.getUserCreds().getUid();
        // Copies the gids out of the protobuf creds into a plain array, the form
        // GenerateTicketAndKey takes.
        int[] gids = new int[ticketAndKey.getUserCreds().getGidsCount()];
        for (int i = 0; i < gids.length; i++) {
            gids[i] = ticketAndKey.getUserCreds().getGids(i);
        }

        ticketAndKey = com.galvitor.security.Security.GenerateTicketAndKey(Security.ServerKeyType.ServerKey,
                userName, uid, gids, com.galvitor.security.Security.MAX_EXPIRY_TIME, 0L, null, err);
        if (err.GetValue() != 0) {
            return err;
        }

        com.galvitor.security.Security.SetTicketAndKey(Security.ServerKeyType.ServerKey, clusterName, ticketAndKey);

        return err;
    }
}
