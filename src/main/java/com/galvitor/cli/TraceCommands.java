/*
 * Implements the trace subcommands, each of which sends GTrace requests over Rpc to server
 * processes on one host and reports the replies. Each subcommand is a static CLICommand with its
 * own parameter defaults, grouped under the usage-only trace command. executeRealCommand
 * initializes Rpc, tries authentication and resolves the host, then branches on the command name.
 * The dump, info and print branches ask the given port for a list of instance ports and loop over
 * them, while the other branches bind only the given port. When isusermode is "true", several
 * branches first build a fresh ticket for the cluster through CreateNFSUserTicket before binding.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.LongInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Gtrace;
import com.galvitor.fs.proto.Security;
import com.galvitor.login.client.MapRLoginClient;
import com.galvitor.login.client.MapRLoginHttpsClient;
import com.galvitor.login.common.TicketOptionalParams;
import com.galvitor.security.MaprSecurityException;
import com.galvitor.security.MutableInt;
import com.galvitor.security.UnixUserGroupHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Available trace commands
 *
 */
public class  TraceCommands extends CLIBaseClass implements CLIInterface {
    private static final Logger LOG = Logger.getLogger(TraceCommands.class);
    /**
     * Each constant is both the key in a command's parameter map and the flag name users type, and
     * executeRealCommand looks values up by the same constant, so changing a value changes the
     * command-line flag.
     */
    public static final String PORT_PARAM_NAME =  "port";
    public static final String HOST_PARAM_NAME =  "host";
    /**
     * isusermode is a text parameter, not a boolean; branches compare it case-insensitively to
     * "true", so any other text, such as "yes" or "1", leaves user mode off.
     */
    public static final String USER_MODE_PARAM_NAME = "isusermode";
    public static final String MODULE_PARAM_NAME =  "module";
    public static final String LEVEL_PARAM_NAME =  "level";
    public static final String SIZE_PARAM_NAME =  "size";
    public static final String MODE_PARAM_NAME = "mode";
    /**
     * Hidden boolean flag read only by the info branch; when set, each instance's info goes into
     * the output hierarchy as a node instead of being printed as lines.
     */
    public static final String FORMAT_OUTPUT = "formatoutput";
    /**
     * Read as a long by the setslowopsmillis branch, where the parameter is declared required with
     * default 0.
     */
    public static final String SLOW_OPS_MILLIS_PARAM_NAME =  "slowopsmillis";

    /**
     * Command specific parameters.
     */
    //command : trace dump -host IP/Hostname -port PORT
    static final CLICommand dumpCommand = new CLICommand(
            "dump",
            "usage: trace dump -host IP/Hostname -port PORT", TraceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(PORT_PARAM_NAME, new IntegerInputParameter(PORT_PARAM_NAME, "port", false, 5660))
                    .put(HOST_PARAM_NAME, new TextInputParameter(HOST_PARAM_NAME, "ip/hostname", false, "127.0.0.1"))
                    .put(USER_MODE_PARAM_NAME, new TextInputParameter(USER_MODE_PARAM_NAME, "isusermode", false, "false"))
                    .build(), null).setShortUsage("trace dump -host IP/Hostname -port PORT");

    //command : trace resize -host IP/Hostname -port PORT -size inKB
    static final CLICommand resizeCommand = new CLICommand(
            "resize",
            "usage: trace resize -host IP/Hostname -port PORT -size inKB", TraceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(PORT_PARAM_NAME, new IntegerInputParameter(PORT_PARAM_NAME, "port", false, 5660))
                    .put(HOST_PARAM_NAME, new TextInputParameter(HOST_PARAM_NAME, "ip/hostname", false, "127.0.0.1"))
                    .put(SIZE_PARAM_NAME, new IntegerInputParameter(SIZE_PARAM_NAME, "size", true, 2 * 1024 * 1024))
                    .build(), null).setShortUsage("trace resize -host IP/Hostname -port PORT -size inKB");

    //command : trace setslowopsmillis -host IP/Hostname -port PORT -slowopsmillis in ms
    static final CLICommand setSlowOpsMillisCommand = new CLICommand(
            "setslowopsmillis",
            "usage: trace setslowopsmillis -host IP/Hostname -port PORT -slowopsmillis in ms -isusermode true/false",
            TraceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(PORT_PARAM_NAME, new IntegerInputParameter(PORT_PARAM_NAME, "port", false, 5660))
                    .put(HOST_PARAM_NAME, new TextInputParameter(HOST_PARAM_NAME, "ip/hostname", false, "127.0.0.1"))
                    .put(SLOW_OPS_MILLIS_PARAM_NAME, new LongInputParameter(SLOW_OPS_MILLIS_PARAM_NAME, "slowopsmillis", true, (long) 0 ))
                    .put(USER_MODE_PARAM_NAME, new TextInputParameter(USER_MODE_PARAM_NAME, "isusermode", false, "false"))
                    .build(), null).setShortUsage("trace setslowopsmillis -host IP/Hostname -port PORT -slowopsmillis in ms -isusermode true/false");

    //command : trace setlevel -module <name> -level <level>
    static final CLICommand setLevelCommand = new CLICommand(
            "setlevel",
            "usage: trace setlevel -host IP/Hostname -port PORT -module <name/all> -level <level>",
            TraceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(PORT_PARAM_NAME, new IntegerInputParameter(PORT_PARAM_NAME, "port", false, 5660))
                    .put(HOST_PARAM_NAME, new TextInputParameter(HOST_PARAM_NAME, "ip/hostname", false, "127.0.0.1"))
                    .put(MODULE_PARAM_NAME, new TextInputParameter(MODULE_PARAM_NAME, "module", true, "all"))
                    .put(LEVEL_PARAM_NAME, new TextInputParameter(LEVEL_PARAM_NAME, "level", true, "Info"))
                    .put(USER_MODE_PARAM_NAME, new TextInputParameter(USER_MODE_PARAM_NAME, "isusermode", false, "false"))
                    .build(), null).setShortUsage("trace setlevel -host IP/Hostname -port PORT -module <name/all> -level <level>");

    //command : trace setmode -mode MODE(default/continuous)
    static final CLICommand setModeCommand = new CLICommand(
            "setmode",
            "usage: trace setmode -host IP/Hostname -port PORT -mode MODE(default/continuous)",
            TraceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(PORT_PARAM_NAME, new IntegerInputParameter(PORT_PARAM_NAME, "port", false, 5660))
                    .put(HOST_PARAM_NAME, new TextInputParameter(HOST_PARAM_NAME, "ip/hostname", false, "127.0.0.1"))
                    .put(MODE_PARAM_NAME, new TextInputParameter(MODE_PARAM_NAME, "ip", true, "default"))
                    .put(USER_MODE_PARAM_NAME, new TextInputParameter(USER_MODE_PARAM_NAME, "isusermode", false, "false"))
                    .build(), null).setShortUsage("trace setmode -host IP/Hostname -port PORT -mode MODE");

    //command : trace reset
    static final CLICommand resetCommand = new CLICommand(
            "reset",
            "usage: trace reset -host IP/Hostname -port PORT", TraceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(PORT_PARAM_NAME, new IntegerInputParameter(PORT_PARAM_NAME, "port", false, 5660))
                    .put(HOST_PARAM_NAME, new TextInputParameter(HOST_PARAM_NAME, "ip/hostname", false, "127.0.0.1"))
                    .build(), null).setShortUsage("trace reset -host IP/Hostname -port PORT");

    //command : trace info -host IP/Hostname -port PORT
    static final CLICommand infoCommand = new CLICommand(
            "info",
            "usage: trace info -host IP/Hostname -port PORT", TraceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(PORT_PARAM_NAME, new IntegerInputParameter(PORT_PARAM_NAME, "port", false, 5660))
                    .put(HOST_PARAM_NAME, new TextInputParameter(HOST_PARAM_NAME, "ip/hostname", false, "127.0.0.1"))
                    .put(USER_MODE_PARAM_NAME, new TextInputParameter(USER_MODE_PARAM_NAME, "isusermode", false, "false"))
                    .put(FORMAT_OUTPUT, new BooleanInputParameter(FORMAT_OUTPUT, "format output as json", false, false).setInvisible(true))
                    .build(), null).setShortUsage("trace info -host IP/Hostname -port PORT");

    //command : trace print -size in KB
    static final CLICommand printCommand = new CLICommand(
            "print",
            "usage: trace print -host IP/Hostname -port PORT -size inKB (max 64)", TraceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(PORT_PARAM_NAME, new IntegerInputParameter(PORT_PARAM_NAME, "port", false, 5660))
                    .put(HOST_PARAM_NAME, new TextInputParameter(HOST_PARAM_NAME, "ip/hostname", false, "127.0.0.1"))
                    .put(SIZE_PARAM_NAME, new IntegerInputParameter(SIZE_PARAM_NAME, "size", true, 4096))
                    .build(), null).setShortUsage("trace print -host IP/Hostname -port PORT -size inKB (max 64)");


    public static final CLICommand traceCommands = new CLICommand(
            "trace",
            "trace [dump|setmode|setlevel|resize|reset|info|print|setslowopsmillis]",
            CLIUsageOnlyCommand.class,CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand[] {setModeCommand, setLevelCommand, dumpCommand, resizeCommand,
                    resetCommand,infoCommand, printCommand, setSlowOpsMillisCommand})
            .setShortUsage("trace [dump|setmode|setlevel|resize|reset|info|print|setslowopsmillis] -host x.x.x.x -port <port>");

    /**
     * Cluster name used for every Rpc binding and every ticket lookup made by this instance.
     */
    String clusterName = null;

    /**
     * The cluster name is read once per construction, so all calls made while running the command
     * use the same value.
     */
    public TraceCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
        clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();

    }


    /**
     * Asks the server at host:port for its instance ports with a GetNumInstances request and
     * returns them, so callers can send a request to every instance. If the reply bytes are null,
     * the list holds only the given port; for example, a null reply when asking port 5660 yields
     * [5660]. Any failure, including a parse error, is logged and rethrown as
     * CLIProcessingException, which ends the whole command.
     */
    List<Integer> getMfsInstancesPorts(CLDBRpcCommonUtils.IpAddr hostIp, int port) throws CLIProcessingException {
        List<Integer> portsList = new ArrayList<Integer>();

        // The binding handle ties host bytes, port and cluster together with the server key type;
        // sendRequest below targets this handle.
        long binding = Rpc.createBindingFor(hostIp.toByteArray(), port, clusterName, Security.ServerKeyType.ServerKey.getNumber());
        try {
            byte[] replyData = null;
            Fileserver.GetNumInstancesResponse resp = null;
            replyData = Rpc.sendRequest(binding,
                    Common.MapRProgramId.FileServerProgramId.getNumber(),
                    Fileserver.FSProg.GetNumInstances.getNumber(),
                    Fileserver.GetNumInstancesRequest.getDefaultInstance());
            // A null reply leaves resp null, which selects the single-port fallback below.
            if (replyData != null) {
                resp = Fileserver.GetNumInstancesResponse.parseFrom(replyData);
            }

            if (resp != null) {
                // Replaces the empty list created above with the port list from the reply; callers
                // only iterate it.
                portsList = resp.getPortsList();
            } else {
                portsList.add(port);
            }

        } catch (Exception e) {
            LOG.error("Exception while obtaining the list of MFS ports ");
            throw new CLIProcessingException(e);
        }
        return portsList;


    }

    /**
     * Runs the selected subcommand. Validation, Rpc setup and authentication come first because
     * every branch binds and sends Rpc requests; the branch is then chosen by a case-insensitive
     * match on the command name, and a name matching none returns the empty output. Server errors
     * are added to out, while info and print text goes straight to standard output.
     */
    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);
        // Failed validation returns an empty output before any Rpc work is done.
        if (!super.validateInput()) {
            return output;
        }

        //Initializing RPC
        try {
            LOG.info("RPC Client Initialize");
            // A negative return means init failed; it is turned into an IOException so the single
            // catch below records error 10009 and rethrows, stopping the command.
            int port = Rpc.initialize(0, 0, null);
            if (port < 0) {
                throw new IOException("Error in RPC init");
            }
        } catch (Exception e) {
            LOG.error("Exception in Rpc.initialize");
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Exception in Rpc.initialize"));
            throw new CLIProcessingException("Exception in Rpc.initialize " + e);
        }

        // An authentication failure is logged and recorded as error 10009 without returning, so
        // the branch below still runs.
        try {
            MapRLoginClient client = new MapRLoginHttpsClient();
            /** Authenticate if needed. */
            client.authenticateIfNeeded(clusterName);
        } catch (Exception e) {
            LOG.error("Exception unable to authenticate ", e);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "authentication failed"));

        }


        String hostName = getParamTextValue(HOST_PARAM_NAME, 0);
        CLDBRpcCommonUtils.IpAddr hostip = new CLDBRpcCommonUtils.IpAddr(hostName);

        // dump sends a dump request to every instance port reported by the given port and does not
        // read the replies.
        if (cliCommand.getCommandName().equalsIgnoreCase("dump")) {
            // The user-mode ticket must exist before any binding is made; a nonzero error from
            // CreateNFSUserTicket ends the command with error 10004.
            if (isParamPresent(USER_MODE_PARAM_NAME) && getParamTextValue(USER_MODE_PARAM_NAME, 0).equalsIgnoreCase("true")) {
                MutableInt err = CreateNFSUserTicket(clusterName);
                if (err.GetValue() != 0) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(10004, "Cannot create the ticket for nfs in user mode"));
                    return output;
                }
            }

            // A failure while fetching the port list throws out of this method, so no dump request
            // is sent.
            List<Integer> mfsPorts = getMfsInstancesPorts(hostip, getParamIntValue(PORT_PARAM_NAME, 0));
            if (mfsPorts == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Received null for the list of MFS ports"));
                return output;
            }
            // Each port gets its own binding and request; a security exception aborts the loop and
            // the command, while any other failure skips only that port.
            for (Integer port : mfsPorts) {
                long binding = Rpc.createBindingFor(hostip.toByteArray(), port, clusterName, Security.ServerKeyType.ServerKey.getNumber());

                Gtrace.GTraceRequest.Builder req = Gtrace.GTraceRequest.newBuilder();
                req.setReqType(Gtrace.GTraceRequestType.dump);
                try {
                    Rpc.sendRequest(binding,
                            Common.MapRProgramId.GTraceProgramId.getNumber(),
                            Gtrace.GTraceProg.GTraceProc.getNumber(), req.build());
                } catch (MaprSecurityException e) {
                    throw new CLIProcessingException("MaprSecurityException Exception", e);
                } catch (Exception e) {
                    //ignore - continue to next MFS port
                }
            }
        } else if (cliCommand.getCommandName().equalsIgnoreCase("setlevel")) {
            //check that only mapr/root should be able to execute this command
            UnixUserGroupHelper userHelper = new UnixUserGroupHelper();
            // setlevel is the only branch that checks the caller: only root or the user named by
            // the MAPR_USER environment variable may run it.
            String currentUser = userHelper.getLoggedinUsername();
            String maprUser = System.getenv("MAPR_USER");
            // An unset or empty variable falls back to the built-in default user name.
            if (maprUser == null || maprUser.isEmpty()) {
                maprUser = "mapr";
            }

            // Both comparisons are exact and case-sensitive; any other user gets error 1 and no
            // request is sent.
            if (!currentUser.equals("root") && !currentUser.equals(maprUser)) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(1, "trace setlevel is restricted to root and mapr users"));
                return output;
            }

            if (isParamPresent(USER_MODE_PARAM_NAME) && getParamTextValue(USER_MODE_PARAM_NAME, 0).equalsIgnoreCase("true")) {
                MutableInt err = CreateNFSUserTicket(clusterName);
                if (err.GetValue() != 0) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(10004, "Cannot create the ticket for nfs in user mode"));
                    return output;
                }
            }

            // setlevel, setmode, resize, setslowopsmillis and reset go only to the single given
            // port, unlike dump, info and print, which fan out to all instances.
            int port = getParamIntValue(PORT_PARAM_NAME, 0);
            long binding = Rpc.createBindingFor(hostip.toByteArray(), port, clusterName, Security.ServerKeyType.ServerKey.getNumber());

            Gtrace.GTraceRequest.Builder req = Gtrace.GTraceRequest.newBuilder();
            req.setReqType(Gtrace.GTraceRequestType.setLevel);
            // Module and level text are sent exactly as typed; their defaults are "all" and
            // "Info", and the server's verdict comes back as the reply status.
            req.setModule(getParamTextValue(MODULE_PARAM_NAME, 0));
            req.setLevel(getParamTextValue(LEVEL_PARAM_NAME, 0));

            try {
                byte[] replyData = null;
                replyData = Rpc.sendRequest(binding,
                        Common.MapRProgramId.GTraceProgramId.getNumber(),
                        Gtrace.GTraceProg.GTraceProc.getNumber(), req.build());

                Gtrace.GTraceResponse resp = Gtrace.GTraceResponse.parseFrom(replyData);
                // Only statuses 22 and 12 add an error in checkError; any other status leaves out
                // unchanged.
                checkError(resp.getStatus(), out);
            } catch (MaprSecurityException e) {
                throw new CLIProcessingException("MaprSecurityException Exception", e);
            } catch (Exception e) {
                //do nothing
            }
        } else if (cliCommand.getCommandName().equalsIgnoreCase("setmode")) {
            if (isParamPresent(USER_MODE_PARAM_NAME) && getParamTextValue(USER_MODE_PARAM_NAME, 0).equalsIgnoreCase("true")) {
                MutableInt err = CreateNFSUserTicket(clusterName);
                if (err.GetValue() != 0) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(10004, "Cannot create the ticket for nfs in user mode"));
                    return output;
                }
            }

            int port = getParamIntValue(PORT_PARAM_NAME, 0);
            long binding = Rpc.createBindingFor(hostip.toByteArray(), port, clusterName, Security.ServerKeyType.ServerKey.getNumber());

            Gtrace.GTraceRequest.Builder req = Gtrace.GTraceRequest.newBuilder();
            req.setReqType(Gtrace.GTraceRequestType.setMode);
            // The mode string is sent as typed, with "default" as the declared default.
            req.setMode(getParamTextValue(MODE_PARAM_NAME, 0));

            try {
                byte[] replyData = null;
                replyData = Rpc.sendRequest(binding,
                        Common.MapRProgramId.GTraceProgramId.getNumber(),
                        Gtrace.GTraceProg.GTraceProc.getNumber(), req.build());

                Gtrace.GTraceResponse resp = Gtrace.GTraceResponse.parseFrom(replyData);
                checkError(resp.getStatus(), out);
            } catch (MaprSecurityException e) {
                throw new CLIProcessingException("MaprSecurityException Exception", e);
            } catch (Exception e) {
                //do nothing
            }
        } else if (cliCommand.getCommandName().equalsIgnoreCase("resize")) {
            // resize has no user-mode option, so it binds with whatever ticket is already in
            // place.
            int port = getParamIntValue(PORT_PARAM_NAME, 0);
            long binding = Rpc.createBindingFor(hostip.toByteArray(), port, clusterName, Security.ServerKeyType.ServerKey.getNumber());

            Gtrace.GTraceRequest.Builder req = Gtrace.GTraceRequest.newBuilder();
            req.setReqType(Gtrace.GTraceRequestType.setSize);
            // The size is sent as typed; the declared default is 2 * 1024 * 1024, which is
            // 2097152.
            req.setSize(getParamIntValue(SIZE_PARAM_NAME, 0));

            try {
                byte[] replyData = null;
                replyData = Rpc.sendRequest(binding,
                        Common.MapRProgramId.GTraceProgramId.getNumber(),
                        Gtrace.GTraceProg.GTraceProc.getNumber(), req.build());

                Gtrace.GTraceResponse resp = Gtrace.GTraceResponse.parseFrom(replyData);
                checkError(resp.getStatus(), out);
            } catch (MaprSecurityException e) {
                throw new CLIProcessingException("MaprSecurityException Exception", e);
            } catch (Exception e) {
                //do nothing
            }
        } else if (cliCommand.getCommandName().equalsIgnoreCase("setslowopsmillis")) {
        	// Same user-mode ticket step as the other branches, done before binding.
        	if (isParamPresent(USER_MODE_PARAM_NAME) && getParamTextValue(USER_MODE_PARAM_NAME, 0).equalsIgnoreCase("true")) { 
	            MutableInt err = CreateNFSUserTicket(clusterName);
	            if (err.GetValue() != 0) {
	                out.addError(new CommandOutput.OutputHierarchy.OutputError(10004, "Cannot create the ticket for nfs in user mode"));
	                return output;
	            }
        	}

            int port = getParamIntValue(PORT_PARAM_NAME, 0);
            long binding = Rpc.createBindingFor(hostip.toByteArray(), port, clusterName, Security.ServerKeyType.ServerKey.getNumber());

            Gtrace.GTraceRequest.Builder req = Gtrace.GTraceRequest.newBuilder();
            req.setReqType(Gtrace.GTraceRequestType.setSlowOpsMillis);
            // Sent as a long; with the declared default of 0, the request carries 0.
            req.setSlowOpsMillis(getParamLongValue(SLOW_OPS_MILLIS_PARAM_NAME, 0));

            try {
                byte[] replyData = null;
                replyData = Rpc.sendRequest(binding,
                        Common.MapRProgramId.GTraceProgramId.getNumber(),
                        Gtrace.GTraceProg.GTraceProc.getNumber(), req.build());

                Gtrace.GTraceResponse resp = Gtrace.GTraceResponse.parseFrom(replyData);
                checkError(resp.getStatus(), out);
            } catch (MaprSecurityException e) {
                throw new CLIProcessingException("MaprSecurityException Exception", e);
            } catch (Exception e) {
                //do nothing
            }

        } else if (cliCommand.getCommandName().equalsIgnoreCase("reset")) {
            // reset sends only the request type and reads no reply, so no server status is checked
            // for it.
            int port = getParamIntValue(PORT_PARAM_NAME, 0);
            long binding = Rpc.createBindingFor(hostip.toByteArray(), port, clusterName, Security.ServerKeyType.ServerKey.getNumber());

            Gtrace.GTraceRequest.Builder req = Gtrace.GTraceRequest.newBuilder();
            req.setReqType(Gtrace.GTraceRequestType.reset);
            try {
                Rpc.sendRequest(binding,
                        Common.MapRProgramId.GTraceProgramId.getNumber(),
                        Gtrace.GTraceProg.GTraceProc.getNumber(), req.build());
            } catch (MaprSecurityException e) {
                throw new CLIProcessingException("MaprSecurityException Exception", e);
            } catch (Exception e) {
                //Consume generic exception and let it pass through
            }
        } else if (cliCommand.getCommandName().equalsIgnoreCase("info")) {
            // Same user-mode ticket step as dump, done before the port list is fetched.
            if (isParamPresent(USER_MODE_PARAM_NAME) && getParamTextValue(USER_MODE_PARAM_NAME, 0).equalsIgnoreCase("true")) {
                MutableInt err = CreateNFSUserTicket(clusterName);
                if (err.GetValue() != 0) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(10004, "Cannot create the ticket for nfs in user mode"));
                    return output;
                }
            }

            // info queries every instance and either prints or attaches the result for each port.
            List<Integer> mfsPorts = getMfsInstancesPorts(hostip, getParamIntValue(PORT_PARAM_NAME, 0));
            if (mfsPorts == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Received null for the list of MFS ports"));
                return output;
            }
            for (Integer port : mfsPorts) {
                long binding = Rpc.createBindingFor(hostip.toByteArray(), port, clusterName, Security.ServerKeyType.ServerKey.getNumber());

                Gtrace.GTraceRequest.Builder req = Gtrace.GTraceRequest.newBuilder();
                req.setReqType(Gtrace.GTraceRequestType.info);
                try {
                    byte[] replyData = Rpc.sendRequest(binding,
                            Common.MapRProgramId.GTraceProgramId.getNumber(),
                            Gtrace.GTraceProg.GTraceProc.getNumber(), req.build());
                    Gtrace.GTraceResponse resp = Gtrace.GTraceResponse.parseFrom(replyData);
                    // With formatoutput set, one node per port is added to out; otherwise the text
                    // is printed and out gets nothing for that port.
                    if (isParamPresent(FORMAT_OUTPUT) && getParamBooleanValue(FORMAT_OUTPUT, 0)) {
                        out.addNode(formatGTraceInfo(port, resp));
                    } else {
                        printGTraceInfo(port, resp);
                    }
                } catch (MaprSecurityException e) {
                    throw new CLIProcessingException("MaprSecurityException Exception", e);
                } catch (Exception e) {
                    //ignore - continue to next MFS port
                }
            }
        } else if (cliCommand.getCommandName().equalsIgnoreCase("print")) {
            // print has no user-mode option; it asks each instance for trace data of the given
            // size and prints it.
            List<Integer> mfsPorts = getMfsInstancesPorts(hostip, getParamIntValue(PORT_PARAM_NAME, 0));
            if (mfsPorts == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Received null for the list of MFS ports"));
                return output;
            }
            for (Integer port : mfsPorts) {
                long binding = Rpc.createBindingFor(hostip.toByteArray(), port, clusterName, Security.ServerKeyType.ServerKey.getNumber());

                Gtrace.GTraceRequest.Builder req = Gtrace.GTraceRequest.newBuilder();
                req.setReqType(Gtrace.GTraceRequestType.print);
                // The same size value is sent to every instance; the declared default is 4096.
                req.setSize(getParamIntValue(SIZE_PARAM_NAME, 0));
                try {
                    byte[] replyData = Rpc.sendRequest(binding,
                            Common.MapRProgramId.GTraceProgramId.getNumber(),
                            Gtrace.GTraceProg.GTraceProc.getNumber(), req.build());
                    Gtrace.GTraceResponse resp = Gtrace.GTraceResponse.parseFrom(replyData);
                    System.out.println("-----------------------------------------------------");
                    // The trace bytes are decoded as UTF-8 and prefixed with the port, so output
                    // from several instances can be told apart.
                    System.out.println("[Port No: " + port + "] " + resp.getTracedata().toStringUtf8());
                    System.out.println("-----------------------------------------------------");
                    System.out.println("DONE");
                } catch (MaprSecurityException e) {
                    throw new CLIProcessingException("MaprSecurityException Exception", e);
                } catch (Exception e) {
                    //ignore - continue to next MFS port
                }
            }
        }
        // Branches that print to standard output still return this output, which then holds only
        // any recorded errors or info nodes.
        return output;

    }

    /**
     * Prints one instance's info as plain text in a fixed order: mode, each allowed level on its
     * own line, buffer size, each module with its level, then the slow-ops threshold.
     */
    void printGTraceInfo(int port, Gtrace.GTraceResponse resp) {
        System.out.println("** [Port No: " + port + "] Trace is in " + resp.getMode() + " mode.");
        System.out.println("**Allowed Trace Levels are: ");
        for (String l : resp.getLevelsList()) {
            System.out.println(l);
        }
        System.out.println("**Trace buffer size: " + resp.getSize());
        System.out.println("**Modules and levels: ");
        for (Gtrace.ModuleDetail md : resp.getModulesList()) {
            System.out.println(md.getName() + " : " + md.getLevel());

        }
        System.out.println("**SlowOpsMillis: " + resp.getSlowOpsMillis());
    }

    /**
     * Builds the same info as printGTraceInfo as an output node: flat children for port, mode,
     * size and threshold, one repeated "Allowed Trace Levels" child per level, and a nested
     * "Modules and levels" node with one child per module, named after the module.
     */
    private CommandOutput.OutputHierarchy.OutputNode formatGTraceInfo(int port, Gtrace.GTraceResponse resp) {
        CommandOutput.OutputHierarchy.OutputNode outputNode = new CommandOutput.OutputHierarchy.OutputNode();
        outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("Port No", port));
        outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("Trace Mode", resp.getMode()));
        for (String l : resp.getLevelsList()) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("Allowed Trace Levels", l));
        }
        outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("Trace buffer size", resp.getSize()));
        // The child is attached before it is filled; module entries added afterwards still appear
        // under it because the same node object is used.
        CommandOutput.OutputHierarchy.OutputNode child = new CommandOutput.OutputHierarchy.OutputNode("Modules and levels");
        outputNode.addChild(child);
        for (Gtrace.ModuleDetail md : resp.getModulesList()) {
            child.addChild(new CommandOutput.OutputHierarchy.OutputNode(md.getName(), md.getLevel()));
        }
        outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("SlowOpsMillis", resp.getSlowOpsMillis()));
        return outputNode;
    }

    /**
     * Gets the current ticket and key for the cluster and installs its user key. It then generates
     * a new external ticket for the same user name, uid and gids with MAX_EXPIRY_TIME and stores
     * that ticket for the cluster. The returned MutableInt carries the error code from the first
     * security call that failed; 0 means both steps succeeded, and callers end the command on any
     * other value.
     */
    private MutableInt CreateNFSUserTicket(String clusterName) {
        MutableInt err = new MutableInt();
        Security.TicketAndKey ticketAndKey = com.galvitor.security.Security.GetTicketAndKeyForCluster(Security.ServerKeyType.ServerKey, clusterName, err);
        if (err.GetValue() != 0) {
            return err;
        }

        // The existing ticket's user key is installed under ServerKey before the new ticket is
        // generated with the same key type.
        com.galvitor.security.Security.SetKey(Security.ServerKeyType.ServerKey, ticketAndKey.getUserKey());
        String userName = ticketAndKey.getUserCreds().getUserName();
        int uid = ticketAndKey.getUserCreds().getUid();
        // The groups are copied into a plain int array for GenerateTicketAndKey; a user with no
        // groups gives an empty array.
        int gids[] = new int[ticketAndKey.getUserCreds().getGidsCount()];
        for (int i = 0; i < gids.length; i++) {
            gids[i] = ticketAndKey.getUserCreds().getGids(i);
        }
        TicketOptionalParams tOptionalParams = new TicketOptionalParams();
        tOptionalParams.setIsExternal(true);
        ticketAndKey = com.galvitor.security.Security.GenerateTicketAndKey(Security.ServerKeyType.ServerKey, userName, uid, gids, com.galvitor.security.Security.MAX_EXPIRY_TIME, 0, tOptionalParams, err);
        if (err.GetValue() != 0) {
            return err;
        }

        // Stores the new ticket and key for the cluster; the calling branch creates its Rpc
        // binding only after this returns.
        com.galvitor.security.Security.SetTicketAndKey(Security.ServerKeyType.ServerKey, clusterName, ticketAndKey);
        return err;
    }

    /**
     * Turns a reply status into an error entry. Only 22 and 12 are recognized; every other status,
     * including 0, adds nothing. Status 12 is also printed to standard output.
     */
    void checkError(int status, CommandOutput.OutputHierarchy out) {

        if (status == 22) {//EINVAL
            out.addError(new CommandOutput.OutputHierarchy.OutputError(status, "Operation failed :(EINVAL) Invalid parameters"));
        }
        if (status == 12) {//ENOMEM
            System.out.println("Operation failed :(ENOMEM) could not allocate memory");
            out.addError(new CommandOutput.OutputHierarchy.OutputError(status, "Operation failed :(ENOMEM) could not allocate memory"));
        }
    }

    /**
     * Returns fixed usage text that does not depend on which subcommand was chosen.
     */
    @Override
    public String getCommandUsage() {
        return "trace [dump|setmode|setlevel|resize|reset|info|print]";
    }
}
