/*
 * Implements the CLI subcommands under volume container, each of which turns its parsed parameters
 * into one or two CLDB RPCs and reports the result. The framework builds an instance from the
 * ProcessedInput and the matched CLICommand, then calls executeRealCommand. That method validates
 * the input and dispatches on the command name to moveContainer, switchMaster or
 * switchTailWithUpstream. Each handler builds a protobuf request carrying the caller's
 * credentials, sends it through the shared CLDBRpcCommonUtils instance and parses the reply bytes.
 * It returns either a plain-text success message or a CommandOutput holding an error, and both
 * switch handlers send a container lookup before their switch request.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.LongInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * @description: This class executes the volume container commands.
 */
public class VolumeContainerCommands extends CLIBaseClass implements CLIInterface {

    /**
     * Parameter keys shared by the command definitions below and the getParam* lookups in the
     * handlers, so changing one changes both the accepted flag and the value the handler reads.
     */
    private static final String VOLUME_CID_PARAM_NAME = "cid";
    private static final String VOLUME_FROMFS_PARAM_NAME = "fromfileserverid";
    private static final String VOLUME_TOFS_PARAM_NAME = "tofileserverid";

    private static final Logger LOG =
            Logger.getLogger(VolumeContainerCommands.class);

    // Usage strings of the volume container sub commands.
    public static final String moveContainerUsage = "volume container move [ -cluster cluster_name ] -cid cid -fromfileserverid fromfileserverid [ -tofileserverid tofileserverid ]";
    /**
     * One short usage serves both switchprimary and its switchmaster alias, since both run the
     * same handler.
     */
    public static final String switchPrimaryUsage = "volume container switchprimary -cid cid";
    public static final String switchIntermediateToTailUsage = "volume container switchtailwithupstream -cid cid";

    //Define the parameters for commands at this level
    public static Map<String, BaseInputParameter> baseParams = new ImmutableMap.Builder<String, BaseInputParameter>()
            .put("cluster", new TextInputParameter("cluster", "cluster_name", false, null))
            .build();

    /**
     * Only move takes a file server pair: cid is a required integer, fromfileserverid a required
     * long and tofileserverid an optional long. Its base parameters come from
     * VolumeCommands.baseParams rather than from this class's map.
     */
    public static final CLICommand moveContainerCommand
            = new CLICommand("move", "", VolumeContainerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .putAll(VolumeCommands.baseParams)
                    .put(VOLUME_CID_PARAM_NAME, new IntegerInputParameter(VOLUME_CID_PARAM_NAME, "cid", true, null))
                    .put(VOLUME_FROMFS_PARAM_NAME, new LongInputParameter(VOLUME_FROMFS_PARAM_NAME, "fromfileserverid", true, null))
                    .put(VOLUME_TOFS_PARAM_NAME, new LongInputParameter(VOLUME_TOFS_PARAM_NAME, "tofileserverid", false, null))
                    .build(), null).setShortUsage(moveContainerUsage);

    /**
     * Hidden alias of the switchprimary command.
     */
    static final CLICommand switchMasterCommand
            = new CLICommand("switchmaster", "usage : volume container switchprimary -cid cid", VolumeContainerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .putAll(baseParams)
                    .put(VOLUME_CID_PARAM_NAME, new IntegerInputParameter(VOLUME_CID_PARAM_NAME, "cid", true, null))
                    .build(), null).setShortUsage(switchPrimaryUsage).setUsageInVisible(true);


    /**
     * Takes the same parameters as the alias above, and executeRealCommand routes both names to
     * switchMaster.
     */
    static final CLICommand switchPrimaryCommand
            = new CLICommand("switchprimary", "usage : volume container switchprimary -cid cid", VolumeContainerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .putAll(baseParams)
                    .put(VOLUME_CID_PARAM_NAME, new IntegerInputParameter(VOLUME_CID_PARAM_NAME, "cid", true, null))
                    .build(), null).setShortUsage(switchPrimaryUsage);

    /**
     * Takes only a cid; whether the container qualifies is decided at run time by the handler's
     * lookup.
     */
    static final CLICommand switchIntermediateToTailCommand
            = new CLICommand("switchtailwithupstream", "usage : volume container switchtailwithupstream -cid cid", VolumeContainerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .putAll(baseParams)
                    .put(VOLUME_CID_PARAM_NAME, new IntegerInputParameter(VOLUME_CID_PARAM_NAME, "cid", true, null))
                    .build(), null).setShortUsage(switchIntermediateToTailUsage);

    /**
     * The four subcommands grouped under the container node, with the alias listed too so that
     * both switch names are registered.
     */
    public static CLICommand[] containerCommandsArray = {moveContainerCommand, switchMasterCommand, switchPrimaryCommand, switchIntermediateToTailCommand};
    /**
     * Parent node handled by CLIUsageOnlyCommand; it carries the subcommand array instead of
     * parameters of its own.
     */
    public static CLICommand containerCommands
            = new CLICommand("container", "containe", CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE, containerCommandsArray)
            .setShortUsage("volume container [move]");

    /*
     *  Class constructor.
     */
    public VolumeContainerCommands(ProcessedInput input,
                                   CLICommand cliCommand) {
        // Stores the parsed input and matched command in the base class, where validateInput and
        // the getParam* helpers read them.
        super(input, cliCommand);
    }

    public CommandOutput executeRealCommand() throws CLIProcessingException {
        if (LOG.isDebugEnabled())
            LOG.debug("ExecuteRealCommand" + cliCommand.getCommandName());

        // Validate input.
        if (!super.validateInput()) {
            // When validation fails, the base class's output is returned as is and no RPC is
            // attempted.
            return (this.output);
        }

        try {  // divert command.
            // Names are compared case-insensitively against the command definitions, so
            // switchmaster and switchprimary both reach switchMaster. A name matching none gets a
            // text reply rather than an exception.
            if (this.cliCommand.getCommandName().equalsIgnoreCase(moveContainerCommand.getCommandName())) {
                return (moveContainer());
            } else if (cliCommand.getCommandName().equalsIgnoreCase(switchMasterCommand.getCommandName())
                    || cliCommand.getCommandName().equalsIgnoreCase(switchPrimaryCommand.getCommandName())) {
                return switchMaster();
            } else if (cliCommand.getCommandName().equalsIgnoreCase(switchIntermediateToTailCommand.getCommandName())) {
                return switchTailWithUpstream();
            } else {
                return (new TextCommandOutput("volume unknown sub-command".getBytes()));
            }
        } catch (Exception e) {
            // Any exception escaping a handler, including the CLIProcessingException the switch
            // handlers raise for security errors, is wrapped once more here under this fixed
            // message whichever subcommand ran.
            throw (new CLIProcessingException("Move Container Exception", e));
        }
    }

    /*
    *  Asks the CLDB to move a container replica away from the given file server,
    *  optionally to a specific target file server.
    */
    private CommandOutput moveContainer() throws CLIProcessingException {
        // The hierarchy is attached to output up front, so errors later added to out appear in
        // whatever output is returned.
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        CommandOutput output = new CommandOutput();
        output.setOutput(out);

        String cluster = null;
        if (isParamPresent("cluster")) {
            cluster = getParamTextValue("cluster", 0);
        }
        int cid = getParamIntValue(VOLUME_CID_PARAM_NAME, 0);
        long fromfsid = getParamLongValue(VOLUME_FROMFS_PARAM_NAME, 0);
        boolean done = false;

        // For -cid 2049 -fromfileserverid 77 the request carries cid 2049, fromServer 77 and the
        // user's credentials. toServer is added below only when tofileserverid was supplied and is
        // otherwise left unset.
        CLDBProto.ContainerMoveReplicaRequest.Builder reqb = CLDBProto.ContainerMoveReplicaRequest.newBuilder().setCid(cid).setFromServer(fromfsid).setCreds(getUserCredentials());
        if (isParamPresent(VOLUME_TOFS_PARAM_NAME)) {
            long tofsid = getParamLongValue(VOLUME_TOFS_PARAM_NAME, 0);
            reqb.setToServer(tofsid);
        }
        CLDBProto.ContainerMoveReplicaRequest req = reqb.build();

        try {
            // sendRequest takes the CLDB program number, the procedure number and the response
            // class, and returns raw reply bytes that are parsed below.
            byte[] replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ContainerMoveReplicaProc.getNumber(),
                    req, CLDBProto.ContainerMoveReplicaResponse.class);

            // A null reply and any thrown exception both end as error code 10009 with the text
            // cldb rpc failed, so the two cases look the same in the output.
            if (replyData == null) {
                LOG.error("Couldn't connect to the CLDB service");
                out.addError(new OutputHierarchy.OutputError(10009, "cldb rpc failed"));
                return output;
            }
            // Status 0 counts as success. Any other status becomes an error entry that uses the
            // status as its code, followed by the Errno name of that status.
            CLDBProto.ContainerMoveReplicaResponse resp = CLDBProto.ContainerMoveReplicaResponse.parseFrom(replyData);
            // Now check the status returned by the move.
            if (resp.getStatus() == 0) {
                done = true;
            } else {
                out.addError(new OutputHierarchy.OutputError(resp.getStatus(),
                        "MoveContainer failed, Error : " + Errno.toString(resp.getStatus())));
            }
        } catch (Exception e) {
            LOG.error("Container move failed");
            out.addError(new OutputHierarchy.OutputError(10009, "cldb rpc failed"));
            return output;
        }

        // Success replaces the structured output with a plain text message, while failure returns
        // output holding the status error.
        if (done) {
            return (new TextCommandOutput("MoveContainer done".getBytes()));
        } else {
            return output;
        }
    }

    /*
     * Looks up the container's master storage pool and sends a switch master
     * request for the container with that storage pool.
     */
    private CommandOutput switchMaster() throws CLIProcessingException {
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        CommandOutput output = new CommandOutput();
        output.setOutput(out);

        String spid;

        /* cid */
        int cid = getParamIntValue(VOLUME_CID_PARAM_NAME, 0);
        // The lookup supplies the storage pool id that the switch request needs, so it has to run
        // first.
        CLDBProto.ContainerLookupRequest creq = CLDBProto.ContainerLookupRequest.newBuilder().addContainerId(cid).setCreds(getUserCredentials()).build();

        try {
            byte[] replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ContainerLookupProc.getNumber(),
                    creq, CLDBProto.ContainerLookupResponse.class);

            if (replyData == null) {
                LOG.error("Couldn't connect to the CLDB service");
                out.addError(new OutputHierarchy.OutputError(10009, "cldb rpc failed"));
                return output;
            }

            CLDBProto.ContainerLookupResponse resp = CLDBProto.ContainerLookupResponse.parseFrom(replyData);

            // A non-zero lookup status stops here, before any switch request is sent.
            if (resp.getStatus() != 0) {
                out.addError(new OutputHierarchy.OutputError(resp.getStatus(),
                        "Container lookup failed, Error : " + Errno.toString(resp.getStatus())));
                return output;
            }

            // Only the first container in the reply is used, and its master server's storage pool
            // id becomes spid. With an empty container list, getContainers(0) throws, and the
            // generic catch below reports it as an RPC failure.
            spid = resp.getContainers(0).getMServer().getSpInfo().getSpId();

        } catch (MaprSecurityException e) {
            // Security exceptions propagate as CLIProcessingException instead of becoming error
            // output. This catch must stay ahead of the generic one, which would otherwise absorb
            // them.
            throw(new CLIProcessingException("MaprSecurityException Exception", e));

        } catch (Exception e) {
            LOG.error("Container lookup failed");
            out.addError(new OutputHierarchy.OutputError(10009, "cldb rpc failed"));
            return output;
        }

        boolean done = false;

        /* Do Switchmaster */
        CLDBProto.ContainerSwitchMasterRequest req = CLDBProto.ContainerSwitchMasterRequest.newBuilder().setCid(cid).setMasterSpid(spid).setCreds(getUserCredentials()).build();

        // The switch request names the cid and, as master, the storage pool found by the lookup.
        try {
            byte[] replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ContainerSwitchMasterProc.getNumber(),
                    req, CLDBProto.ContainerSwitchMasterResponse.class);

            if (replyData == null) {
                LOG.error("Couldn't connect to the CLDB service");
                out.addError(new OutputHierarchy.OutputError(10009, "cldb rpc failed"));
                return output;
            }
            CLDBProto.ContainerSwitchMasterResponse resp = CLDBProto.ContainerSwitchMasterResponse.parseFrom(replyData);
            if (resp.getStatus() == 0) {
                done = true;
            } else {
                out.addError(new OutputHierarchy.OutputError(resp.getStatus(),
                        "switchprimary failed, Error : " + Errno.toString(resp.getStatus())));
            }

        } catch (MaprSecurityException e) {
            throw(new CLIProcessingException("MaprSecurityException Exception", e));

        } catch (Exception e) {
            LOG.error("Container switchmaster failed");
            out.addError(new OutputHierarchy.OutputError(10009, "cldb rpc failed"));
            return output;
        }


        // The Switched master text is returned only when the switch status was 0.
        if (done) {
            return (new TextCommandOutput("Switched master".getBytes()));
        } else {
            return output;
        }
    }


    /**
     * Sends a lookup to confirm the container uses CASCADE replication, then asks CLDB to switch
     * the tail replica with its upstream one. Unlike switchMaster, it returns the success text
     * directly from inside the try.
     */
    private CommandOutput switchTailWithUpstream() throws CLIProcessingException {
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        CommandOutput output = new CommandOutput();
        output.setOutput(out);

        int cid = getParamIntValue(VOLUME_CID_PARAM_NAME, 0);

        //check if container's type is CASCADE
        CLDBProto.ContainerLookupRequest containerLookupReq = CLDBProto.ContainerLookupRequest.newBuilder().addContainerId(cid).setCreds(getUserCredentials()).build();
        try {
            //send container lookup request
            byte[] replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ContainerLookupProc.getNumber(),
                    containerLookupReq, CLDBProto.ContainerLookupResponse.class);

            if (replyData == null) {
                LOG.error("Couldn't connect to the CLDB service");
                out.addError(new OutputHierarchy.OutputError(10009, "cldb rpc failed"));
                return output;
            }
            CLDBProto.ContainerLookupResponse containerLookupResp = CLDBProto.ContainerLookupResponse.parseFrom(replyData);

            //lookup failed - return error
            if (containerLookupResp.getStatus() != 0) {
                out.addError(new OutputHierarchy.OutputError(containerLookupResp.getStatus(),
                        "ContainerLookup failed, Err: " + Errno.toString(containerLookupResp.getStatus())));
                return output;
            }

            //replica type is different from CASCADE - return unsupported operation error
            if (containerLookupResp.getContainers(0).getType() != Common.ContainerReplType.CASCADE) {
                // Any type other than CASCADE is rejected with error code 22 before the switch RPC
                // is sent. As in switchMaster, only the first container in the reply is examined.
                out.addError(new OutputHierarchy.OutputError(22, "Container replica type not supported."));
                return output;
            }
        } catch (MaprSecurityException e) {
            throw(new CLIProcessingException("MaprSecurityException Exception", e));
        } catch (Exception e) {
             // This log line records the cid and the exception, which the other failure logs in
             // this class leave out.
             LOG.error("Container lookup failed for id: " + cid + ", error: " + e);
            out.addError(new OutputHierarchy.OutputError(10009, "cldb rpc failed"));
            return output;
        }

        //send switch tail replica to upstream request.
        CLDBProto.ContainerSwitchMasterRequest containerSwitchReq =
                CLDBProto.ContainerSwitchMasterRequest.newBuilder()
                        .setCid(cid).setCreds(getUserCredentials()).build();

        // The switch reuses the ContainerSwitchMasterRequest message, holding only the cid and
        // credentials with no master spid. It is sent to the ContainerSwitchTailWithUpstream
        // procedure.
        try {
            byte[] replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ContainerSwitchTailWithUpstream.getNumber(),
                    containerSwitchReq, CLDBProto.ContainerSwitchMasterResponse.class);

            // A null reply here means the lookup succeeded but the switch RPC got no reply, and it
            // is reported with the same 10009 error.
            if (replyData == null) {
                LOG.error("Couldn't connect to the CLDB service");
                out.addError(new OutputHierarchy.OutputError(10009, "cldb rpc failed"));
                return output;
            }
            CLDBProto.ContainerSwitchMasterResponse containerSwitchResp = CLDBProto.ContainerSwitchMasterResponse.parseFrom(replyData);
            //check if switch was successful
            if (containerSwitchResp.getStatus() == 0) {
                return (new TextCommandOutput("switched tail replica to upstream.".getBytes()));
            } else {
                out.addError(new OutputHierarchy.OutputError(containerSwitchResp.getStatus(),
                        "Container SwitchTailWithUpstream failed, Error : " +
                                Errno.toString(containerSwitchResp.getStatus())));
                return output;
            }
        } catch (MaprSecurityException e) {
            throw(new CLIProcessingException("MaprSecurityException Exception", e));
        } catch (Exception e) {
            LOG.error("Container switchmaster failed");
            out.addError(new OutputHierarchy.OutputError(10009, "cldb rpc failed"));
        }
        // Reached only after the generic catch has added the RPC failure error, because every path
        // through the try returns.
        return output;
    }
}
