/*
 * Sets the runtime log level of a named class or module on a remote CLDB, NFS, file server or
 * Insight service. Four static command definitions share this class, and executeRealCommand
 * authenticates to the current cluster and then picks a handler by matching the invoked command
 * name against ServicesEnum. The CLDB and Insight handlers send a ChangeLogLevelRequest that
 * carries the caller's credentials, while NFS and the file server get a GTrace setLevel request.
 * Each handler initializes RPC, binds to a host and port, sends the request, and turns a null
 * reply, a failing status or an exception into output errors. validateInput rejects level names
 * that log4j does not recognize.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.ServicesEnum;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Gtrace;
import com.galvitor.fs.proto.Security;
import com.galvitor.login.client.MapRLoginClient;
import com.galvitor.login.client.MapRLoginHttpsClient;
import com.galvitor.login.common.TicketOptionalParams;
import com.galvitor.security.MaprSecurityException;
import com.galvitor.security.MutableInt;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class LogLevelChangesCommand extends CLIBaseClass implements CLIInterface {

	private static final Logger LOG = org.apache.log4j.Logger.getLogger(LogLevelChangesCommand.class);
	/**
	 * Insight port used when the port parameter is omitted.
	 */
	public static final int DEFAULT_PORT_INSIGHT = 8010;
	public static final String DEFAULT_HOST_NAME = "localhost";
	public static final String CLASS_NAME = "classname";
	/**
	 * Class name sent to Insight when the classname parameter is omitted.
	 */
	public static final String DEFAULT_INSIGHT_CLASS_NAME = "root";
	public static final String LOG_LEVEL_NAME = "loglevel";
	public static final String NODE_IP = "node";
	public static final String PORT = "port";
	/**
	 * Only the NFS definition declares this parameter. A value of "true", in any case, makes
	 * setFSLogLevel create a user ticket before binding.
	 */
	public static final String IS_USER_MODE = "isusermode";

	/**
	 * classname, loglevel and node are required, and port and isusermode are optional. Each
	 * definition is named after a ServicesEnum constant, and executeRealCommand matches on that
	 * name to choose the handler.
	 */
	public static final CLICommand nfsChangeLogLevelCommand = new CLICommand(ServicesEnum.nfs.name(), "change log level for a class in NFS Server", LogLevelChangesCommand.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, CLIInterface.Parameter>()
			.put(CLASS_NAME, new TextInputParameter(CLASS_NAME, "name of the module for which log level should be set. It should be one of listed under \"maprcli trace info\" or insight.spark", true, null))
			.put(LOG_LEVEL_NAME, new TextInputParameter(LOG_LEVEL_NAME, "Log Level: FATAL|ERROR|WARN|INFO|DEBUG|TRACE", true, null))
			.put(NODE_IP, new TextInputParameter(NODE_IP, "address of the node", true, null))
			.put(PORT, new IntegerInputParameter(PORT, "nfs port", false, null))
			.put(IS_USER_MODE, new TextInputParameter(IS_USER_MODE, "is user mode", false, null))
			.build(), null).setShortUsage("Setting log level for a particular class in a particluar service on a particular node");

	/**
	 * The port falls back to 7222 inside changeCLDBloglevel when it is not given.
	 */
	public static final CLICommand cldbChangeLogLevelCommand = new CLICommand(ServicesEnum.cldb.name(), "change log level for a class in CLDB", LogLevelChangesCommand.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, CLIInterface.Parameter>()
			.put(CLASS_NAME, new TextInputParameter(CLASS_NAME, "name of the Java class for which log level should be set", true, null))
			.put(LOG_LEVEL_NAME, new TextInputParameter(LOG_LEVEL_NAME, "Log Level: FATAL|ERROR|WARN|INFO|DEBUG|TRACE", true, null))
			.put(NODE_IP, new TextInputParameter(NODE_IP, "address of the node", true, null))
			.put(PORT, new IntegerInputParameter(PORT, "CLDB port", false, null))
			.build(), null).setShortUsage("Setting log level for a particular class in a particluar service on a particular node");

	public static final CLICommand mfsChangeLogLevelCommand = new CLICommand(ServicesEnum.fileserver.name(), "change log level for a class in MFS Server", LogLevelChangesCommand.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, CLIInterface.Parameter>()
			.put(CLASS_NAME, new TextInputParameter(CLASS_NAME, "name of the module for which log level should be set. It should be one of listed under \"maprcli trace info\"", true, null))
			.put(LOG_LEVEL_NAME, new TextInputParameter(LOG_LEVEL_NAME, "Log Level: FATAL|ERROR|WARN|INFO|DEBUG|TRACE", true, null))
			.put(NODE_IP, new TextInputParameter(NODE_IP, "address of the node", true, null))
			.put(PORT, new IntegerInputParameter(PORT, "mfs port", false, null))
			.build(), null).setShortUsage("Setting log level for a particular class in a particluar service on a particular node");

	/**
	 * Assigned at the start of executeRealCommand and read by every handler for RPC bindings and
	 * tickets, so handlers must run only after it is set.
	 */
	String clusterName = null;

	/**
	 * Only loglevel is required here. An omitted classname, node or port falls back to root,
	 * localhost and 8010.
	 */
	public static final CLICommand insightChangeLogLevelCommand = new CLICommand(ServicesEnum.insight.name(), "change log level for a class in Insight", LogLevelChangesCommand.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, CLIInterface.Parameter>()
			.put(CLASS_NAME, new TextInputParameter(CLASS_NAME, "name of the Java class for which log level should be set", false, null))
			.put(LOG_LEVEL_NAME, new TextInputParameter(LOG_LEVEL_NAME, "Log Level: FATAL|ERROR|WARN|INFO|DEBUG|TRACE", true, null))
			.put(NODE_IP, new TextInputParameter(NODE_IP, "address of the node", false, null))
			.put(PORT, new IntegerInputParameter(PORT, "Insight port, set to 8010 by default.", false, null))
			.build(), null).setShortUsage("Setting log level for a particular class in a particluar service on a particular node");

	/**
	 * Common constructor for commands.
	 *
	 * @param input
	 * @param cli
	 */
	public LogLevelChangesCommand(ProcessedInput input, CLICommand cli) {
		super(input, cli);
	}

	@Override
	public boolean validateInput() throws IllegalArgumentException {
		// Level checks run only after the base parameter checks pass.
		if(!super.validateInput())
			return false;
		try
		{
			Level level;
			String logLevel = getParamTextValue(LOG_LEVEL_NAME,0);
			// For example, "WARN" maps to WARN and reaches the final return true. "verbose" maps
			// to DEBUG, fails the equalsIgnoreCase test and is rejected with error 22.
			level = Level.toLevel(logLevel);
			// Level.toLevel falls back to DEBUG for unknown names
			if(level == Level.DEBUG) {
				// Separates a real DEBUG request from the fallback value.
				if (logLevel.equalsIgnoreCase("DEBUG")) {
					return true;
				} else {
					LOG.error("Invalid log level: " + logLevel);
					this.output.
							getOutput().
							addError(
									new CommandOutput.OutputHierarchy.OutputError(22, "Invalid log level").setField(LOG_LEVEL_NAME));
					return false;
				}
			}
		}catch (CLIProcessingException e)
		{
			// A failed parameter lookup becomes an output error instead of propagating.
			LOG.error(e);
			this.output.
					getOutput().
					addError(
							new CommandOutput.OutputHierarchy.OutputError(22, "Exception while processing log level param").setField(LOG_LEVEL_NAME));
			return false;

		}

		return true;
	}

	@Override
	public CommandOutput executeRealCommand() throws CLIProcessingException {
		CommandOutput.OutputHierarchy ch = new CommandOutput.OutputHierarchy();
		CommandOutput co = new CommandOutput(ch);

		// Fetched before authentication because the login client and every RPC binding need the
		// cluster name.
		clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
		try {
			MapRLoginClient client = new MapRLoginHttpsClient();
			client.authenticateIfNeeded(clusterName);
		} catch (final Exception e) {
			LOG.error("Exception unable to authenticate ", e);
			ch.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "authentication failed"));
			return co;
		}

		// Compares the invoked command name with each enum constant name, ignoring case. nfs and
		// fileserver share the GTrace path.
		for (ServicesEnum service : ServicesEnum.values()) {
			if (cliCommand.getCommandName().equalsIgnoreCase(service.name())) {
				switch(service) {

					case cldb:
					{
						changeCLDBloglevel(ch);
						break;
					}
					case nfs:
					case fileserver:
					{
						setFSLogLevel(service, ch);
						break;
					}
					case insight:
					{
						changeInsightloglevel(ch);
						break;
					}
					default:
						// Reached by a matching service that has no handler here.
						ch.addError(new CommandOutput.OutputHierarchy.OutputError(38, "Settting log level for service: " + service.name() + " is not implemented yet"));
				}
			}
		}

		// Handlers add their errors to ch, which co wraps, so co carries them back.
		return  co;
	}

	private void changeCLDBloglevel(final CommandOutput.OutputHierarchy out) throws CLIProcessingException{
		String logLevel = getParamTextValue(LOG_LEVEL_NAME, 0);
		String className = getParamTextValue(CLASS_NAME, 0);
		// CLDB port used unless the port parameter overrides it.
		int cldbPort = 7222;
		if (isParamPresent(PORT))
		{
			cldbPort = getParamIntValue(PORT, 0);
		}

		String cldbHostString = getParamTextValue(NODE_IP, 0);
		CLDBRpcCommonUtils.IpAddr cldbHost = new CLDBRpcCommonUtils.IpAddr(cldbHostString);

		try {
			// A negative return is turned into an IOException, so that both it and any thrown
			// exception leave as CLIProcessingException and abort the command.
			int port = com.galvitor.fs.Rpc.initialize(0,0,null);
			if (port < 0) {
				throw new IOException("Failed to initalize RPC");
			}
		} catch (Exception e) {
			LOG.error("Exception in Rpc.initialize " + e);
			throw new CLIProcessingException("Exception in Rpc.initialize " + e);

		}  // catch for Rpc.initialize

		long binding = com.galvitor.fs.Rpc.createBindingFor(cldbHost.toByteArray(),
				cldbPort,
				clusterName,
				com.galvitor.fs.proto.Security.ServerKeyType.ServerKey.getNumber());

		// Sends the invoking user's credentials with the requested level and class, both
		// unchanged.
		CLDBProto.ChangeLogLevelRequest req = CLDBProto.ChangeLogLevelRequest.newBuilder()
				.setCreds(getUserCredentials()).setLogLevel(logLevel).setClassName(className).build();

		try {
			byte[] replyData = com.galvitor.fs.Rpc.sendRequest(binding, Common.MapRProgramId.CldbProgramId.getNumber(),
					CLDBProto.CLDBProg.ChangeLogLevelProc.getNumber(),
					req
			);

			if (replyData == null) {
				LOG.error("Got null reply from RPC");
				out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "dump changeloglevel rpc failed"));
				return;
			}
			CLDBProto.ChangeLogLevelResponse resp = CLDBProto.ChangeLogLevelResponse.parseFrom(replyData);

			// Any nonzero status is reported with that status as the error code, and zero is taken
			// as success.
			if (!(resp.getStatus() == 0))
			{
				int status = resp.getStatus();
				out.addError(new CommandOutput.OutputHierarchy.OutputError(status, "Was not able to set loglevel for CLDB Node: " + cldbHostString + " with status: " + status));
			}

		} catch (MaprSecurityException e) {
			// Security failures propagate. Any other exception, including a parse failure of the
			// reply, becomes error 10009 in the output.
			throw new CLIProcessingException("MaprSecurityException Exception", e);
		}
		catch (Exception e) {
			LOG.error("Exception processing dump command " + e.getLocalizedMessage());
			out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "dump changeloglevel failed"));
		}
	}

	/**
	 * Follows the same sequence as the CLDB path, but applies defaults for class, host and port
	 * and addresses InsightServerProgramId, while reusing the CLDB request type and procedure
	 * number.
	 */
	private void changeInsightloglevel(final CommandOutput.OutputHierarchy out) throws CLIProcessingException{
		String logLevel = getParamTextValue(LOG_LEVEL_NAME, 0);
		String className = DEFAULT_INSIGHT_CLASS_NAME;
		String insightHostString = DEFAULT_HOST_NAME;
		int insightPort = DEFAULT_PORT_INSIGHT;

		if(isParamPresent(CLASS_NAME))
			className = getParamTextValue(CLASS_NAME, 0);

		if (isParamPresent(PORT))
			insightPort = getParamIntValue(PORT, 0);

		if(isParamPresent(NODE_IP))
			insightHostString = getParamTextValue(NODE_IP, 0);

		CLDBRpcCommonUtils.IpAddr insightHost = new CLDBRpcCommonUtils.IpAddr(insightHostString);

		try {
			int port = com.galvitor.fs.Rpc.initialize(0,0,null);
			if (port < 0) {
				throw new IOException("Failed to initalize RPC");
			}
		} catch (Exception e) {
			LOG.error("Exception in Rpc.initialize " + e);
			throw new CLIProcessingException("Exception in Rpc.initialize " + e);

		}  // catch for Rpc.initialize

		long binding = com.galvitor.fs.Rpc.createBindingFor(insightHost.toByteArray(),
				insightPort,
				clusterName,
				com.galvitor.fs.proto.Security.ServerKeyType.ServerKey.getNumber());

		CLDBProto.ChangeLogLevelRequest req = CLDBProto.ChangeLogLevelRequest.newBuilder()
				.setCreds(getUserCredentials()).setLogLevel(logLevel).setClassName(className).build();

		try {
			byte[] replyData = com.galvitor.fs.Rpc.sendRequest(binding, Common.MapRProgramId.InsightServerProgramId.getNumber(),
					CLDBProto.CLDBProg.ChangeLogLevelProc.getNumber(),
					req
			);

			if (replyData == null) {
				LOG.error("Got null reply from RPC");
				out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "dump changeloglevel rpc failed"));
				return;
			}
			CLDBProto.ChangeLogLevelResponse resp = CLDBProto.ChangeLogLevelResponse.parseFrom(replyData);

			if (!(resp.getStatus() == 0))
			{
				int status = resp.getStatus();
				// Nonzero statuses are reported with the status as the error code, as in the CLDB
				// path.
				out.addError(new CommandOutput.OutputHierarchy.OutputError(status, "Was not able to set loglevel for Node: " + insightHostString + " with status: " + status));
			}

		} catch (MaprSecurityException e) {
			throw new CLIProcessingException("MaprSecurityException Exception", e);
		}
		catch (Exception e) {
			LOG.error("Exception processing dump command " + e.getLocalizedMessage());
			out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "dump changeloglevel failed"));
		}
	}

	/**
	 * Unlike the other handlers, an RPC initialization failure is reported in the output with
	 * error 10009 and returns instead of throwing.
	 */
	private void setFSLogLevel(ServicesEnum service, final CommandOutput.OutputHierarchy out) throws CLIProcessingException {
		int port = 0;
		String hostName;
		try {
			port = com.galvitor.fs.Rpc.initialize(0,0,null);
			if (port < 0)
			{
				LOG.error("Error in RPC init");
				out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Error in RPC init"));
				return;
			}
		} catch (Exception e) {
			LOG.error("Exception in Rpc.initialize ", e);
			out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Error in RPC init"));
			return;
		}

		try
		{
			// port is reused: the Rpc.initialize result is dropped, replaced by the service's
			// default port and then by the port parameter if present.
			port = Integer.valueOf(service.getPort());

			if(isParamPresent(PORT))
				port = getParamIntValue(PORT,0);

			hostName = getParamTextValue(NODE_IP, 0);
			CLDBRpcCommonUtils.IpAddr hostIpAddr = new CLDBRpcCommonUtils.IpAddr(hostName);
			if(isParamPresent(IS_USER_MODE))
			{
				// The new ticket is installed before the binding is created, so the binding can
				// use it. A nonzero error from ticket creation stops the request with error 10004.
				if (getParamTextValue(IS_USER_MODE,0).equalsIgnoreCase("true")) {
					MutableInt err = CreateNFSUserTicket(clusterName);
					if (err.GetValue() !=0 )
					{
						out.addError(new CommandOutput.OutputHierarchy.OutputError(10004, "Cannot create the ticket for nfs in user mode"));
						return;
					}
				}
			}
			long binding = com.galvitor.fs.Rpc.createBindingFor(hostIpAddr.toByteArray(), port, clusterName, com.galvitor.fs.proto.Security.ServerKeyType.ServerKey.getNumber());
			Gtrace.GTraceRequest.Builder req = Gtrace.GTraceRequest.newBuilder();
			req.setReqType(Gtrace.GTraceRequestType.setLevel);
			// Module and level are passed through unchanged, so a bad module name shows up only as
			// a status from the server.
			req.setModule(getParamTextValue(CLASS_NAME, 0));
			req.setLevel(getParamTextValue(LOG_LEVEL_NAME, 0));

			byte[] replyData = com.galvitor.fs.Rpc.sendRequest(binding, Common.MapRProgramId.GTraceProgramId.getNumber(),
					Gtrace.GTraceProg.GTraceProc.getNumber(), req.build());
			if (replyData == null) {
				LOG.error("null reponse while trying to set log level for: " + getParamTextValue(NODE_IP, 0) + ":" + port);
				out.addError(new CommandOutput.OutputHierarchy.OutputError(10004, "null reponse while trying to set log level for: " + getParamTextValue(NODE_IP, 0) + ":" + port));
				return;
			}
			Gtrace.GTraceResponse resp = Gtrace.GTraceResponse.parseFrom(replyData);

			// Only statuses 22 and 12 produce errors. Any other status, nonzero included, leaves
			// the output without errors.
			if (resp.getStatus() == 22)
			{
				out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Operation failed :(EINVAL) Invalid parameters"));
			}
			if(resp.getStatus() == 12)
			{
				out.addError(new CommandOutput.OutputHierarchy.OutputError(12, "Operation failed :(ENOMEM) could not allocate memory"));
			}

		}catch (MaprSecurityException e) {
			throw new CLIProcessingException("MaprSecurityException Exception", e);
		}catch (Exception e) {
			out.addError(new CommandOutput.OutputHierarchy.OutputError(10004, "Exception during setLogLevel processing"));
		}

	}

	/**
	 * Returns err at the first nonzero result, so a caller sees failure from either the lookup or
	 * the generation step.
	 */
	private MutableInt CreateNFSUserTicket(String clusterName)
	{
		MutableInt err = new MutableInt();
		Security.TicketAndKey ticketAndKey = com.galvitor.security.Security.GetTicketAndKeyForCluster(Security.ServerKeyType.ServerKey, clusterName, err);
		if (err.GetValue() != 0) {
			return err;
		}
		String userName;

		// The current user key is installed as ServerKey before generation. The new ticket keeps
		// the existing user name, uid and gids.
		com.galvitor.security.Security.SetKey(Security.ServerKeyType.ServerKey, ticketAndKey.getUserKey());
		userName = ticketAndKey.getUserCreds().getUserName();

		// uid and gids are taken from the credentials of the current user ticket
		int uid = ticketAndKey.getUserCreds().getUid();
		int[] gids = new int[ticketAndKey.getUserCreds().getGidsCount()];
		for (int i = 0; i < gids.length; i++) {
			gids[i] = ticketAndKey.getUserCreds().getGids(i);
		}
		TicketOptionalParams tOptionalParams = new TicketOptionalParams();
		// The regenerated ticket is marked external and given MAX_EXPIRY_TIME.
		tOptionalParams.setIsExternal(true);
		ticketAndKey = com.galvitor.security.Security.GenerateTicketAndKey(Security.ServerKeyType.ServerKey,
				userName,
				uid,
				gids,
				com.galvitor.security.Security.MAX_EXPIRY_TIME,
				0L,
				tOptionalParams,
				err);
		if (err.GetValue() !=  0) {
			return err;
		}
		// Replaces the cluster's ticket so that later bindings use it. err is zero when this line
		// is reached.
		com.galvitor.security.Security.SetTicketAndKey(Security.ServerKeyType.ServerKey, clusterName, ticketAndKey);
		return err;
	}

	static final Pattern TAG = Pattern.compile("<[^>]*>");
	static final String MARKER = "<!-- OUTPUT -->";

}
