/*
 * Sends NFS server management requests from the CLI: one subcommand asks an NFS server to reload
 * its exports and the other to refresh its group-id cache. executeRealCommand first initializes
 * the RPC layer and reads the target host and port. In user mode it then creates and stores a
 * ticket for the current cluster. Finally it builds a binding and picks the subcommand by name.
 * refreshExports and refreshGidCache each send one NFSMgmtRequest with a single flag set, then
 * turn the response status into output errors or nodes.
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
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.login.common.TicketOptionalParams;
import com.galvitor.security.MaprSecurityException;
import com.galvitor.security.MutableInt;

import java.util.Map;

import mapr.fs.Nfsmon;

public class NFSMgmtCommands extends CLIBaseClass {


    //nfs specific options
    private static final String NFSHostIp = "nfshost";
    private static final String NFSPort = "nfsport";
    private static final String IS_USER_MODE = "isusermode";

    public static Map<String, BaseInputParameter> baseParams = new ImmutableMap.
            Builder<String, BaseInputParameter>()
            .put(NFSHostIp, new TextInputParameter(NFSHostIp, "ip/hostname", false, "127.0.0.1"))
            .put(NFSPort, new IntegerInputParameter(NFSPort, "port", false, 9998))
            .put(IS_USER_MODE, new TextInputParameter(IS_USER_MODE, IS_USER_MODE, false, null)).build();

    private static final CLICommand refreshExportsCmd = new CLICommand(
            "refreshexports",
            "usage: nfsmgmt refreshexports -nfshost host -nfsport port",
            NFSMgmtCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams).build(),
            null).setShortUsage("nfsmgmt refreshexports -nfshost host -nfsport port");

    private static final CLICommand refreshGidCahceCmd = new CLICommand(
            "refreshgidcache",
            "usage: nfsmgmt refreshgidcache -nfshost host -nfsport port",
            NFSMgmtCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams).build(),
            null).setShortUsage("nfsmgmt refreshgidcache -nfshost host -nfsport port");


    /**
     * Usage-only parent command holding the two subcommands. Both subcommands run in this class
     * and are told apart by command name in executeRealCommand.
     */
    public static final CLICommand nfsMgmtCmds = new CLICommand(
            "nfsmgmt",
            "nfsmgmt [refreshexports|refreshgidcache]",
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand[]{refreshExportsCmd, refreshGidCahceCmd}).setShortUsage("nfsmgmt [refreshexports|refreshgidcache]");

    /**
     * Set from the current cluster at the start of each execution and used both for the user
     * ticket and for the binding.
     */
    String clusterName = null;


    public NFSMgmtCommands(ProcessedInput input, CLICommand cliCommand)
    {
        super(input, cliCommand);
    }

    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);

        clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
        try {
            // Rpc.initialize has to succeed before a binding is created. A negative return is
            // thrown inside the try, so it also passes through the catch below, is printed, and
            // becomes the cause of a new CLIProcessingException.
            int port = Rpc.initialize(0,0,null);
            if (port < 0) {
                throw new CLIProcessingException("Error in RPC init");
            }
        } catch (Exception ex) {
            System.out.println("Exception in Rpc.initialize " + ex);
            throw new CLIProcessingException("Exception in Rpc.initialize ", ex);
        }



        // Index 0 takes the first value of each parameter. The host text is wrapped in IpAddr,
        // whose byte form is passed to createBindingFor.
        int port =getParamIntValue(NFSMgmtCommands.NFSPort, 0);
        String hostName =getParamTextValue(NFSMgmtCommands.NFSHostIp, 0);
        CLDBRpcCommonUtils.IpAddr hostip = new CLDBRpcCommonUtils.IpAddr(hostName);
        // User mode is on only when the flag is present and equals true in any letter case; any
        // other value skips ticket creation. The ticket is stored before the binding below is
        // made. A nonzero error returns error 10004 and no request is sent.
        if (isParamPresent(NFSMgmtCommands.IS_USER_MODE) && getParamTextValue(NFSMgmtCommands.IS_USER_MODE,0).equalsIgnoreCase("true"))
        {
            MutableInt err = CreateNFSUserTicket(clusterName);
            if (err.GetValue() != 0) {
                out.addError( new OutputHierarchy.OutputError(10004,"Cannot create the ticket for nfs in user mode"));
                return output;
            }

        }

        // A command name that matches neither subcommand sends nothing and returns empty output.
        long binding = Rpc.createBindingFor(hostip.toByteArray(), port, clusterName, Security.ServerKeyType.ServerKey.getNumber());
        if (cliCommand.getCommandName().equalsIgnoreCase("refreshexports"))
        {
            refreshExports(out,binding);
        }
        else if (cliCommand.getCommandName().equalsIgnoreCase("refreshgidcache"))
        {
            refreshGidCache(out,binding);
        }
        return output;
    }


    /**
     * Reads the caller's existing ServerKey ticket and key for the cluster and installs its user
     * key. It then generates a new external ticket with the same user name, uid and gids and
     * MAX_EXPIRY_TIME, and saves it for the cluster. One MutableInt collects errors from both
     * calls and is returned at the first nonzero value. A failed generation therefore leaves the
     * SetKey change in place with no new ticket saved.
     */
    private MutableInt CreateNFSUserTicket(String clusterName) {
        MutableInt err = new MutableInt();
        Security.TicketAndKey ticketAndKey = null;

        ticketAndKey = com.galvitor.security.Security.GetTicketAndKeyForCluster(Security.ServerKeyType.ServerKey, clusterName, err);
        if (err.GetValue() != 0) {
            return err;
        }

        com.galvitor.security.Security.SetKey(Security.ServerKeyType.ServerKey, ticketAndKey.getUserKey());

        String userName = ticketAndKey.getUserCreds().getUserName();
        int uid = ticketAndKey.getUserCreds().getUid();
        int[] gids = new int[ticketAndKey.getUserCreds().getGidsCount()];
        for (int i = 0; i < gids.length; i++) {
            gids[i] = ticketAndKey.getUserCreds().getGids(i);
        }

        // Set options parameter
        TicketOptionalParams tOptionalParams = new TicketOptionalParams();
        tOptionalParams.setIsExternal(true);

        ticketAndKey = com.galvitor.security.Security.GenerateTicketAndKey(Security.ServerKeyType.ServerKey,
                userName,
                uid,
                gids,
                com.galvitor.security.Security.MAX_EXPIRY_TIME,
                0L,
                tOptionalParams,
                err);

        if (err.GetValue() != 0) {
            return err;
        }

        // Save generated ticket for the cluster
        com.galvitor.security.Security.SetTicketAndKey(Security.ServerKeyType.ServerKey, clusterName, ticketAndKey);

        return err;
    }

    /**
     * Sends a request with only refreshExports set and parses the reply as NFSMgmtResponse.
     * Security exceptions abort the command. Any other exception records error 10003 with its
     * message, and because resp stays null the no-response error 10003 is then added too.
     */
    private void refreshExports(OutputHierarchy out,long binding) throws CLIProcessingException {
        Nfsmon.NFSMgmtResponse resp = null;
        Nfsmon.NFSMgmtRequest.Builder b = Nfsmon.NFSMgmtRequest.newBuilder();
        b.setRefreshExports(true);
        try {
            byte [] data= Rpc.sendRequest(binding, Common.MapRProgramId.NFSServerMgmtProgramId.getNumber(), Nfsmon.NFSMgmtProg.NFSMgmtProc.getNumber(), b.build());
            resp = Nfsmon.NFSMgmtResponse.parseFrom(data);
        }catch(MaprSecurityException m){
            throw new CLIProcessingException("MaprSecurityException Exception", m);
        }
        catch (Exception ex) {
            out.addError(new OutputHierarchy.OutputError(10003,ex.getMessage()));
        }
        if (resp == null) {
            out.addError(new OutputHierarchy.OutputError(10003,"No response from NFS server"));
            return;
        }
        // A nonzero status becomes the error code. The message is the server's errMsg when
        // present, otherwise Errno's text for that status. With status 0, an errMsg is shown as an
        // ordinary output node, not an error.
        int status = resp.getStatus();
        if (status != 0) {
            String msg = resp.hasErrMsg() ? resp.getErrMsg() : Errno.toString(status);
            out.addError(new OutputHierarchy.OutputError(status,msg));
            return;
        }
        if (resp.hasErrMsg()) {
            out.addNode(new OutputHierarchy.OutputNode(resp.getErrMsg()));
        }
        return;
    }

    /**
     * Same flow as refreshExports except that refreshGidCache is the flag set, so response
     * handling must be changed in both methods together.
     */
    private void refreshGidCache(OutputHierarchy out, long binding ) throws CLIProcessingException {
        Nfsmon.NFSMgmtResponse resp = null;
        Nfsmon.NFSMgmtRequest.Builder b = Nfsmon.NFSMgmtRequest.newBuilder();
        b.setRefreshGidCache(true);
        try {
            byte [] data = Rpc.sendRequest(binding, Common.MapRProgramId.NFSServerMgmtProgramId.getNumber(), Nfsmon.NFSMgmtProg.NFSMgmtProc.getNumber(),  b.build());
            resp = Nfsmon.NFSMgmtResponse.parseFrom(data);
        } catch(MaprSecurityException m){
            throw new CLIProcessingException("MaprSecurityException Exception", m);
        } catch (Exception ex) {
            out.addError(new OutputHierarchy.OutputError(10003,ex.getMessage()));
        }

        if (resp == null) {
            out.addError(new OutputHierarchy.OutputError(10003,"No response from NFS server"));
            return;
        }
        int status = resp.getStatus();
        if (status != 0) {
            String msg = resp.hasErrMsg() ? resp.getErrMsg() : Errno.toString(status);
            out.addError(new OutputHierarchy.OutputError(status,msg));
            return;
        }
        if (resp.hasErrMsg()) {
            out.addNode(new OutputHierarchy.OutputNode(resp.getErrMsg()));
        }
        return;

    }

}
