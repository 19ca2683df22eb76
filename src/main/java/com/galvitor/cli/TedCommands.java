/*
 * Implements the "ted" command group, whose four subcommands (enable, enableonce, disable, status)
 * build a TedActionRequest from the parsed CLI parameters, send it over RPC and turn the
 * TedActionResponse into command output. executeRealCommand validates the input, then dispatches
 * on the subcommand name to one handler method. The enable, enableonce and disable handlers map
 * the servertype parameter to a program id and procedure id. For the insight server they
 * initialize RPC and bind straight to a host and port; for the other server types they send
 * through CLDBRpcCommonUtils, to a named cluster if one is given. Status accepts only the insight
 * server and renders each event's Enable, EnableOnce and Disable values under a "status" node.
 * Errors are reported as OutputError code 22 for bad input, 10009 for no connection or no reply
 * and 10003 for server or unexpected failures, while protobuf and security exceptions are rethrown
 * as CLIProcessingException.
 */
package com.galvitor.cli;

import static com.galvitor.fs.proto.Security.ServerKeyType.ServerKey;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.IpAddr;
import com.galvitor.baseutils.tedutils.TedConstants;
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
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.TedActionRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.TedActionRequest.TedActionType;
import com.galvitor.fs.cldb.proto.CLDBProto.TedActionResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.TedEventsInfo;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3ServerProg;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.PolicyServerProto.SecurityPolicyProc;
import com.galvitor.security.MaprSecurityException;
import com.galvitor.security.UnixUserGroupHelper;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One instance serves one invocation: the ProcessedInput and the chosen CLICommand come in through
 * the constructor, and the handler methods read parameters through the inherited getParam and
 * isParamPresent helpers.
 */
public class TedCommands extends CLIBaseClass implements CLIInterface {

	/**
	 * Used only on the insight paths, and only when no -port parameter is given.
	 */
	private static final int DEFAULT_PORT_INSIGHT = 8010;
	/**
	 * Used with DEFAULT_PORT_INSIGHT when the insight server is chosen and no -host parameter is
	 * given.
	 */
	private static final String DEFAULT_HOST_NAME = "localhost";

	private static final Logger LOG = Logger.getLogger(TedCommands.class);

	static final String TED_ID_PARAM_NAME = "id";
	static final String OBJECT_PARAM_NAME = "object";
	static final String SET_VALUE_PARAM_NAME = "setValue";
	static final String TED_SERVER_TYPE = "servertype";
	/**
	 * The server type values are compared with equalsIgnoreCase, so the lowercase "policyserver"
	 * shown in the usage text matches TED_SERVER_PBS.
	 */
	static final String TED_SERVER_CLDB = "cldb";
	static final String TED_SERVER_PBS = "policyServer";
	static final String TED_SERVER_S3 = "cldbs3server";
	static final String TED_SERVER_INSIGHT = "insightServer";
	static final String TED_PROC_ID = "procid";
	static final String TED_RET_FOR_PROC = "retval";
	static final String HOST_PARAM_NAME = "host";
	static final String PORT_PARAM_NAME = "port";

	/**
	 * Shared "cluster" parameter, merged into every subcommand's map with putAll; when present,
	 * requests routed through CLDBRpcCommonUtils go to that named cluster instead of the current
	 * one.
	 */
	static final Map<String, BaseInputParameter> params = new ImmutableMap.Builder<String, BaseInputParameter>()
			.put("cluster", new TextInputParameter("cluster",
					"cluster name", false, null)).build();

	/**
	 * The id parameter is required and servertype defaults to TED_SERVER_CLDB. procid and retval
	 * are declared optional, but enableTedAction rejects a request that carries only one of them.
	 */
	static final CLICommand enableCommand = new CLICommand("enable",
			"enable tedaction for an object", TedCommands.class,
			ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>()
					.putAll(params)
					.put(TED_ID_PARAM_NAME,
							new IntegerInputParameter(TED_ID_PARAM_NAME,
									"tedaction to enable", true, null))
					.put(OBJECT_PARAM_NAME,
							new TextInputParameter(OBJECT_PARAM_NAME,
									"object on which to enable", false, null))
					.put(SET_VALUE_PARAM_NAME,
							new TextInputParameter(SET_VALUE_PARAM_NAME,
									"delta to apply", false, null))
					.put(TED_PROC_ID,
							new IntegerInputParameter(TED_PROC_ID,
									"proc id to apply", false, null))
					.put(TED_RET_FOR_PROC,
							new IntegerInputParameter(TED_RET_FOR_PROC,
									"return value for given proc", false, null))
					.put(TED_SERVER_TYPE,
							new TextInputParameter(
									TED_SERVER_TYPE,
									"<cldb|policyserver|cldbs3server|insightServer> Server to send request to",
									false, TED_SERVER_CLDB))
					.put(HOST_PARAM_NAME,
							new TextInputParameter(HOST_PARAM_NAME,
									"host to send the rpc to", false, null))
					.put(PORT_PARAM_NAME,
							new IntegerInputParameter(PORT_PARAM_NAME,
									"port to send the rpc to", false, null))
					.build(), null)
			.setShortUsage(
					"enable -id <tedaction> -object <ref> [-servertype <cldb|policyserver|cldbs3server|insightServer>] [-host <hostname>] [-p <port>]");

	/**
	 * Same parameter set as enable. Only the setValue description differs ("absolute value" rather
	 * than "delta"), and the handler copies it into the request the same way.
	 */
	static final CLICommand enableOnceCommand = new CLICommand(
			"enableonce",
			"enable tedaction once for an object",
			TedCommands.class, ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
					.putAll(params)
					.put(TED_ID_PARAM_NAME,
							new IntegerInputParameter(TED_ID_PARAM_NAME,
									"tedaction to enable", true, null))
					.put(OBJECT_PARAM_NAME,
							new TextInputParameter(OBJECT_PARAM_NAME,
									"object on which to enable", false, null))
					.put(SET_VALUE_PARAM_NAME,
							new TextInputParameter(SET_VALUE_PARAM_NAME,
									"absolute value to set", false, null))
					.put(TED_PROC_ID,
							new IntegerInputParameter(TED_PROC_ID,
									"proc id to apply", false, null))
					.put(TED_RET_FOR_PROC,
							new IntegerInputParameter(TED_RET_FOR_PROC,
									"return value for given proc", false, null))
					.put(TED_SERVER_TYPE,
							new TextInputParameter(
									TED_SERVER_TYPE,
									"<cldb|policyserver|cldbs3server|insightServer> Server to send request to",
									false, TED_SERVER_CLDB))
					.put(HOST_PARAM_NAME,
							new TextInputParameter(HOST_PARAM_NAME,
									"host to send the rpc to", false, null))
					.put(PORT_PARAM_NAME,
							new IntegerInputParameter(PORT_PARAM_NAME,
									"port to send the rpc to", false, null))
					.build(), null)
			.setShortUsage(
					"enableonce -id <tedaction> -object <ref> [-servertype <cldb|policyserver|cldbs3server|insightServer>] [-host <hostname>] [-p <port>]");

	/**
	 * Takes no setValue or retval parameter, so disableTedAction can send procid on its own
	 * without the pairing check the enable handlers make.
	 */
	static final CLICommand disableCommand = new CLICommand("disable",
			"disable tedaction for an object", TedCommands.class,
			ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>()
					.putAll(params)
					.put(TED_ID_PARAM_NAME,
							new IntegerInputParameter(TED_ID_PARAM_NAME,
									"tedaction to disable", true, null))
					.put(OBJECT_PARAM_NAME,
							new TextInputParameter(OBJECT_PARAM_NAME,
									"object on which to disable (default:all)",
									false, null))
					.put(TED_SERVER_TYPE,
							new TextInputParameter(
									TED_SERVER_TYPE,
									"<cldb|policyserver|cldbs3server|insightServer> Server to send request to",
									false, TED_SERVER_CLDB))
					.put(TED_PROC_ID,
							new IntegerInputParameter(TED_PROC_ID,
									"proc id to disable", false, null))
					.put(HOST_PARAM_NAME,
							new TextInputParameter(HOST_PARAM_NAME,
									"host to send the rpc to", false, null))
					.put(PORT_PARAM_NAME,
							new IntegerInputParameter(PORT_PARAM_NAME,
									"port to send the rpc to", false, null))
					.build(), null)
			.setShortUsage(
					"disable -id <tedaction> -object <ref> [-servertype <cldb|policyserver|cldbs3server|insightServer>] [-host <hostname>] [-p <port>]");

	/**
	 * Here servertype is required and has no default, and id is optional, so a status request
	 * without an id asks about all events.
	 */
	static final CLICommand statusCommand = new CLICommand("status",
			"status of tedactions", TedCommands.class,
			ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>()
					.putAll(params)
					.put(TED_SERVER_TYPE,
							new TextInputParameter(
									TED_SERVER_TYPE,
									"<insightServer> Server to send request to",
									true, null))
					.put(TED_ID_PARAM_NAME,
							new IntegerInputParameter(TED_ID_PARAM_NAME,
									"status of tedactions", false, null))
					.put(HOST_PARAM_NAME,
							new TextInputParameter(HOST_PARAM_NAME,
									"host to send the rpc to", false, null))
					.put(PORT_PARAM_NAME,
							new IntegerInputParameter(PORT_PARAM_NAME,
									"port to send the rpc to", false, null))
					.build(), null)
			.setShortUsage(
					"status [-id <tedaction>] -servertype <insightServer> [-host <hostname>] [-p <port>]");

	/**
	 * Each entry names TedCommands.class, so the framework builds this class for every subcommand
	 * and executeRealCommand chooses the handler from the command name.
	 */
	static final CLICommand[] subCommands = { enableCommand, enableOnceCommand,
			disableCommand, statusCommand };

	static final String usageStr = "ted [enable|enableonce|disable|status] -id [tedaction] [-object <ref>] [-host <hostname>] [-p <port>]";

	/**
	 * The parent "ted" command is bound to CLIUsageOnlyCommand, not to this class, and holds the
	 * four subcommands.
	 */
	public static final CLICommand commands = new CLICommand("ted",
			"usage: " + usageStr, CLIUsageOnlyCommand.class,
			ExecutionTypeEnum.NATIVE, subCommands).setUsageInVisible(true)
			.setShortUsage(usageStr);;

	UnixUserGroupHelper userInfo;

	/**
	 * Stores the input and command through the base class; no RPC work happens until
	 * executeRealCommand runs.
	 */
	public TedCommands(ProcessedInput input, CLICommand cliCommand) {
		super(input, cliCommand);
	}

	/** Adds error 10003 with the server's message when the insight server refused the action. */
	private void checkInsightStatus(byte[] replyData, String action, OutputHierarchy out, CommandOutput output)
			throws InvalidProtocolBufferException
	{
		// A malformed reply makes parseFrom throw InvalidProtocolBufferException, which the caller
		// rethrows as CLIProcessingException. A zero status leaves output untouched, so the caller
		// returns it unchanged as success.
		TedActionResponse insightResp = TedActionResponse.parseFrom(replyData);
		if (insightResp.getStatus() != 0) {
			out.addError(new OutputError(10003, action + " failed with error - " + insightResp.getErrMsg()));
			output.setOutput(out);
		}
	}

	/**
	 * Builds an RPC binding from the current cluster name, the host turned into IpAddr bytes, the
	 * port and the ServerKey key type number. Each caller treats a result of zero or less as a
	 * failed binding.
	 */
	private long getBindingForHost(String hostname, int port)
	{
		String clusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
		IpAddr ipAddr = new IpAddr(hostname);
		return Rpc.createBindingFor(ipAddr.toByteArray(), port, clusterName, ServerKey.getNumber());
	}

	/**
	 * Prepares the RPC layer. Each insight path calls it before getBindingForHost, and it must run
	 * first so the binding can be created.
	 */
	void init() throws CLIProcessingException
	{
		try {
			LOG.info("Initializing port for insight ted");
			// A negative return marks failure. The IOException thrown here is caught by the catch
			// just below and wrapped, the same as any exception from Rpc.initialize itself.
			int port = Rpc.initialize(0, 0, null);
			if(port < 0)
			{
				throw new IOException("Failed to initalize RPC");
			}
		} catch (Exception e) {
			LOG.error("Exception in Rpc.initialize " + e);
			throw new CLIProcessingException("Exception in Rpc.initialize ", e);
		}
		return;
	}

	/**
	 * Prints status of a single ted event. Prints status
	 * corresponding to Enable, EnableOnce and Disable operation for a given
	 * ted event.
	 *
	 * @param eventInfo
	 *            : Current ted event information whose status has to
	 *            displayed.
	 * @param oEventName
	 *            : Current hierarchy node.
	 */
	private void printTedEventStatus(TedEventsInfo eventInfo, OutputNode oEventName) {
		// Adds the three flags as children in a fixed order, so every event node shows Enable,
		// EnableOnce and Disable in that sequence.
		oEventName.addChild(new OutputNode("Enable", eventInfo.getEnabled()));
		oEventName.addChild(new OutputNode("EnableOnce", eventInfo.getEnabledOnce()));
		oEventName.addChild(new OutputNode("Disable", eventInfo.getDisabled()));
	}

	/**
	 * Sends an ENABLE request. It validates the procid and retval pair, chooses program and
	 * procedure ids from servertype, then sends either directly to an insight host or through
	 * CLDBRpcCommonUtils. An empty CommandOutput means success, and any failure attaches an error
	 * hierarchy.
	 */
	CommandOutput enableTedAction() throws CLIProcessingException {

		CommandOutput output = new CommandOutput();
		OutputHierarchy out = new OutputHierarchy();
        String hostname = DEFAULT_HOST_NAME;
        int port = DEFAULT_PORT_INSIGHT;
        // -1 means no insight binding. Only the insight branch sets it, and only to a positive
        // value, which later sends the request down the direct-RPC path.
        long hostbinding = -1L;

		TedActionRequest.Builder reqB = TedActionRequest.newBuilder();
		reqB.setCmd(TedActionType.ENABLE);
        // Index 0 is read without a presence check because id is a required parameter of this
        // subcommand.
        int id = getParamIntValue(TED_ID_PARAM_NAME, 0);
		reqB.setId(id);

		if (isParamPresent(OBJECT_PARAM_NAME))
			reqB.setObjectRef(getParamTextValue(OBJECT_PARAM_NAME, 0));

		if (isParamPresent(SET_VALUE_PARAM_NAME))
			reqB.setValue(getParamTextValue(SET_VALUE_PARAM_NAME, 0));

		// procid and retval must be given together. If either is given alone, error 22 is returned
		// before credentials are read or any RPC is made.
		if (isParamPresent(TED_PROC_ID)) {
			if (isParamPresent(TED_RET_FOR_PROC)) {
				reqB.setProc(getParamIntValue(TED_PROC_ID, 0));
				reqB.setRetVal(getParamIntValue(TED_RET_FOR_PROC, 0));
			} else {
				out.addError(new OutputError(22, "retval needed with procid"));
				output.setOutput(out);
				return output;
			}
		} else if (isParamPresent(TED_RET_FOR_PROC)) {
			out.addError(new OutputError(22, "retval needed with procid"));
			output.setOutput(out);
			return output;
		}

		// Credentials are attached last, after all parameter checks pass, so a rejected request
		// does no credential lookup.
		reqB.setCreds(getUserCredentials());
		byte[] data = null;
		CLDBRpcCommonUtils cldbRpc = CLDBRpcCommonUtils.getInstance();

		try {
			int progId;
			int procId;

			// Maps servertype to a program and procedure pair; with no servertype value it falls
			// back to the CLDB pair. Any value outside the four known names returns error 22
			// without sending.
			if (isParamPresent(TED_SERVER_TYPE)) {
				String servertype = getParamTextValue(TED_SERVER_TYPE, 0);
				if (servertype.equalsIgnoreCase(TED_SERVER_PBS)) {
					progId = MapRProgramId.PolicyServerProgramId.getNumber();
					procId = SecurityPolicyProc.SecurityPolicyTedActionProc
							.getNumber();
				} else if (servertype.equalsIgnoreCase(TED_SERVER_INSIGHT)) {
					progId = MapRProgramId.InsightServerProgramId.getNumber();
					procId = CLDBProg.InsightTedActionProc.getNumber();
					if (isParamPresent(HOST_PARAM_NAME)) {
						hostname = getParamTextValue(HOST_PARAM_NAME, 0);
					}
					if (isParamPresent(PORT_PARAM_NAME)) {
						port = getParamIntValue(PORT_PARAM_NAME, 0);
					}
					// init runs again on every insight request, and its failure is handled by the
					// surrounding catch blocks like any other exception.
					init();
					hostbinding = getBindingForHost(hostname, port);
					// A binding of zero or less stops the request with error 10009 before anything
					// is sent.
					if (hostbinding <= 0) {
						out.addError(new OutputError(10009,
								"rpc to Insight Service failed"));
						output.setOutput(out);
						return output;
					}
				} else if (servertype.equalsIgnoreCase(TED_SERVER_S3)) {
					progId = MapRProgramId.CldbS3ServerProgramId.getNumber();
					procId = S3ServerProg.S3ServerTedActionProc.getNumber();
				} else if (servertype.equalsIgnoreCase(TED_SERVER_CLDB)) {
					progId = MapRProgramId.CldbProgramId.getNumber();
					procId = CLDBProg.TedActionProc.getNumber();
				} else {
					out.addError(new OutputError(22, "Invalid server type "
							+ servertype));
					output.setOutput(out);
					return output;
				}
			} else {
				progId = MapRProgramId.CldbProgramId.getNumber();
				procId = CLDBProg.TedActionProc.getNumber();
			}

			// This branch is taken only for the insight server, and it always returns, so insight
			// requests never go through CLDBRpcCommonUtils. A non-null reply is parsed and its
			// status checked.
			if (hostbinding > 0) {
				// The insight server only accepts its own ted ids.
				if (1700 <= id && id <= 1702) {
					byte[] replyData = Rpc.sendRequest(hostbinding, progId, procId, reqB.build());
					if (replyData == null) {
						LOG.error("Got null reply from RPC");
						out.addError(new OutputError(10009,
								"rpc to Insight Service failed"));
						output.setOutput(out);
					} else {
						checkInsightStatus(replyData, "enabling tedaction", out, output);
					}
				} else {
					out.addError(new OutputError(22,
							"Mismatch of id and server type."));
					output.setOutput(out);
				}
				return output;
			}

			// With -cluster, the request goes to that named cluster; otherwise the single-cluster
			// overload is used. Both return the raw reply bytes, or null when nothing usable came
			// back.
			if(isParamPresent("cluster")) {
				data = cldbRpc.sendRequest(getParamTextValue("cluster", 0), progId, procId,
				        reqB.build(), TedActionResponse.class);
			} else {
				data = cldbRpc.sendRequest(progId, procId, reqB.build(),
						TedActionResponse.class);
			}

			// A null reply is reported as a CLDB connection failure even when the program id
			// belongs to the policy server or the S3 server.
			if (data == null) {
				out.addError(new OutputError(10009,
						"Couldn't connect to the CLDB service"));
				output.setOutput(out);
				return output;
			}

			TedActionResponse resp = TedActionResponse.parseFrom(data);
			int status = resp.getStatus();
			// On success the method returns an output with no hierarchy set, the same object it
			// was given, so callers see no errors and no nodes.
			if (status == 0) {
				return output;
			}

			out.addError(new OutputError(10003,
					"enabling tedaction failed with error - " + resp.getErrMsg()
                    ));
			output.setOutput(out);
		} catch (InvalidProtocolBufferException e) {
			throw new CLIProcessingException(
					"InvalidProtocolBufferException Exception", e);
		} catch (MaprSecurityException e) {
			throw new CLIProcessingException("MaprSecurityException Exception",
					e);
		} catch (Exception e) {
			out.addError(new OutputError(
					10003,
					"Error while trying to enable tedaction"));
			output.setOutput(out);
		}
		return output;
	}

	/**
	 * Same flow as enableTedAction, with ENABLEONCE as the command and "once" in the messages, so
	 * a change to the routing, validation or error handling usually has to be made in both.
	 */
	CommandOutput enableTedActionOnce() throws CLIProcessingException {
		CommandOutput output = new CommandOutput();
		OutputHierarchy out = new OutputHierarchy();
        String hostname = DEFAULT_HOST_NAME;
        int port = DEFAULT_PORT_INSIGHT;
        long hostbinding = -1L;

		TedActionRequest.Builder reqB = TedActionRequest.newBuilder();
		reqB.setCmd(TedActionType.ENABLEONCE);
        int id = getParamIntValue(TED_ID_PARAM_NAME, 0);
		reqB.setId(id);

		if (isParamPresent(OBJECT_PARAM_NAME))
			reqB.setObjectRef(getParamTextValue(OBJECT_PARAM_NAME, 0));

		if (isParamPresent(SET_VALUE_PARAM_NAME))
			reqB.setValue(getParamTextValue(SET_VALUE_PARAM_NAME, 0));

		// The same procid and retval pairing rule as enable: if either is given alone, error 22 is
		// returned and no request is built further.
		if (isParamPresent(TED_PROC_ID)) {
			if (isParamPresent(TED_RET_FOR_PROC)) {
				reqB.setProc(getParamIntValue(TED_PROC_ID, 0));
				reqB.setRetVal(getParamIntValue(TED_RET_FOR_PROC, 0));
			} else {
				out.addError(new OutputError(22, "retval needed with procid"));
				output.setOutput(out);
				return output;
			}
		} else if (isParamPresent(TED_RET_FOR_PROC)) {
			out.addError(new OutputError(22, "retval needed with procid"));
			output.setOutput(out);
			return output;
		}

		reqB.setCreds(getUserCredentials());
		byte[] data = null;
		CLDBRpcCommonUtils cldbRpc = CLDBRpcCommonUtils.getInstance();

		try {
			int progId;
			int procId;

			if (isParamPresent(TED_SERVER_TYPE)) {
				String servertype = getParamTextValue(TED_SERVER_TYPE, 0);

				if (servertype.equalsIgnoreCase(TED_SERVER_PBS)) {
					progId = MapRProgramId.PolicyServerProgramId.getNumber();
					procId = SecurityPolicyProc.SecurityPolicyTedActionProc
							.getNumber();
				} else if (servertype.equalsIgnoreCase(TED_SERVER_INSIGHT)) {
					progId = MapRProgramId.InsightServerProgramId.getNumber();
					procId = CLDBProg.InsightTedActionProc.getNumber();
					if (isParamPresent(HOST_PARAM_NAME)) {
						hostname = getParamTextValue(HOST_PARAM_NAME, 0);
					}
					if (isParamPresent(PORT_PARAM_NAME)) {
						port = getParamIntValue(PORT_PARAM_NAME, 0);
					}
					// As in enable, the RPC layer is initialized before binding, and a binding of
					// zero or less below returns error 10009.
					init();
					hostbinding = getBindingForHost(hostname, port);
					if (hostbinding <= 0) {
						out.addError(new OutputError(10009,
								"rpc to Insight Service failed"));
						output.setOutput(out);
						return output;
					}
				} else if (servertype.equalsIgnoreCase(TED_SERVER_S3)) {
					progId = MapRProgramId.CldbS3ServerProgramId.getNumber();
					procId = S3ServerProg.S3ServerTedActionProc.getNumber();
				} else if (servertype.equalsIgnoreCase(TED_SERVER_CLDB)) {
					progId = MapRProgramId.CldbProgramId.getNumber();
					procId = CLDBProg.TedActionProc.getNumber();
				} else {
					out.addError(new OutputError(22, "Invalid server type "
							+ servertype));
					output.setOutput(out);
					return output;
				}
			} else {
				progId = MapRProgramId.CldbProgramId.getNumber();
				procId = CLDBProg.TedActionProc.getNumber();
			}

			// hostbinding is positive only when the insight branch above succeeded, so every other
			// server type goes on to the CLDBRpcCommonUtils send below.
			if (hostbinding > 0) {
				// The insight server only accepts its own ted ids.
				if (1700 <= id && id <= 1702) {
					byte[] replyData = Rpc.sendRequest(hostbinding, progId, procId, reqB.build());
					if (replyData == null) {
						LOG.error("Got null reply from RPC");
						out.addError(new OutputError(10009,
								"rpc to Insight Service failed"));
						output.setOutput(out);
					} else {
						checkInsightStatus(replyData, "enabling tedaction once", out, output);
					}
				} else {
					out.addError(new OutputError(22,
							"Mismatch of id and server type."));
					output.setOutput(out);
				}
				return output;
			}
			if(isParamPresent("cluster")) {
				data = cldbRpc.sendRequest(getParamTextValue("cluster", 0), progId, procId,
				        reqB.build(), TedActionResponse.class);
			} else {
				data = cldbRpc.sendRequest(progId, procId, reqB.build(),
						TedActionResponse.class);
			}

			// A null reply is reported as a connection failure with error 10009.
			if (data == null) {
				out.addError(new OutputError(10009,
						"Couldn't connect to the CLDB service"));
				output.setOutput(out);
				return output;
			}

			TedActionResponse resp = TedActionResponse.parseFrom(data);
			int status = resp.getStatus();
			if (status == 0) {
				return output;
			}

			out.addError(new OutputError(10003,
					"enabling tedaction once failed with error - " + resp.getErrMsg()
                    ));
			output.setOutput(out);
		} catch (InvalidProtocolBufferException e) {
			throw new CLIProcessingException(
					"InvalidProtocolBufferException Exception", e);
		} catch (MaprSecurityException e) {
			throw new CLIProcessingException("MaprSecurityException Exception",
					e);
		} catch (Exception e) {
			out.addError(new OutputError(10003,
					"Error while trying to enable tedaction once"));
			output.setOutput(out);
		}
		return output;
	}

	/**
	 * Sends a DISABLE request. Without -object no object reference is set, and procid may be sent
	 * on its own, with no retval required.
	 */
	CommandOutput disableTedAction() throws CLIProcessingException {
		CommandOutput output = new CommandOutput();
		OutputHierarchy out = new OutputHierarchy();
        String hostname = DEFAULT_HOST_NAME;
        int port = DEFAULT_PORT_INSIGHT;
        long hostbinding = -1L;

		TedActionRequest.Builder reqB = TedActionRequest.newBuilder();

		reqB.setCmd(TedActionType.DISABLE);
		int id = getParamIntValue(TED_ID_PARAM_NAME, 0);
		reqB.setId(id);

		if (isParamPresent(OBJECT_PARAM_NAME))
			reqB.setObjectRef(getParamTextValue(OBJECT_PARAM_NAME, 0));

		if (isParamPresent(TED_PROC_ID)) {
			reqB.setProc(getParamIntValue(TED_PROC_ID, 0));
		}

		reqB.setCreds(getUserCredentials());
		byte[] data = null;
		CLDBRpcCommonUtils cldbRpc = CLDBRpcCommonUtils.getInstance();

		try {
			int progId;
			int procId;

			if (isParamPresent(TED_SERVER_TYPE)) {
				String servertype = getParamTextValue(TED_SERVER_TYPE, 0);
				// Reads the parameter again instead of using servertype; both give the same value,
				// so the comparison matches the branches below.
				if (getParamTextValue(TED_SERVER_TYPE, 0).equalsIgnoreCase(
						TED_SERVER_PBS)) {
					progId = MapRProgramId.PolicyServerProgramId.getNumber();
					procId = SecurityPolicyProc.SecurityPolicyTedActionProc
							.getNumber();
				} else if (servertype.equalsIgnoreCase(TED_SERVER_INSIGHT)) {
					progId = MapRProgramId.InsightServerProgramId.getNumber();
					procId = CLDBProg.InsightTedActionProc.getNumber();
					if (isParamPresent(HOST_PARAM_NAME)) {
						hostname = getParamTextValue(HOST_PARAM_NAME, 0);
					}
					if (isParamPresent(PORT_PARAM_NAME)) {
						port = getParamIntValue(PORT_PARAM_NAME, 0);
					}
					init();
					hostbinding = getBindingForHost(hostname, port);
					if (hostbinding <= 0) {
						out.addError(new OutputError(10009,
								"rpc to Insight Service failed"));
						output.setOutput(out);
						return output;
					}
				} else if (servertype.equalsIgnoreCase(TED_SERVER_S3)) {
					progId = MapRProgramId.CldbS3ServerProgramId.getNumber();
					procId = S3ServerProg.S3ServerTedActionProc.getNumber();
				} else if (servertype.equalsIgnoreCase(TED_SERVER_CLDB)) {
					progId = MapRProgramId.CldbProgramId.getNumber();
					procId = CLDBProg.TedActionProc.getNumber();
				} else {
					out.addError(new OutputError(22, "Invalid server type "
							+ servertype));
					output.setOutput(out);
					return output;
				}
			} else {
				progId = MapRProgramId.CldbProgramId.getNumber();
				procId = CLDBProg.TedActionProc.getNumber();
			}

			// Insight requests return from this block in every case: with error 22 if the id does
			// not match, error 10009 on a null reply, or the parsed status otherwise.
			if (hostbinding > 0) {
				// The insight server only accepts its own ted ids.
				if (1700 <= id && id <= 1702) {
					byte[] replyData = Rpc.sendRequest(hostbinding, progId, procId, reqB.build());
					if (replyData == null) {
						LOG.error("Got null reply from RPC");
						out.addError(new OutputError(10009,
								"rpc to Insight Service failed"));
						output.setOutput(out);
					} else {
						checkInsightStatus(replyData, "disabling tedaction", out, output);
					}
				} else {
					out.addError(new OutputError(22,
							"Mismatch of id and server type."));
					output.setOutput(out);
				}
				return output;
			}
			if(isParamPresent("cluster")) {
				data = cldbRpc.sendRequest(getParamTextValue("cluster", 0), progId, procId,
				        reqB.build(), TedActionResponse.class);
			} else {
				data = cldbRpc.sendRequest(progId, procId,
					reqB.build(), TedActionResponse.class);
			}

			if (data == null) {
				out.addError(new OutputError(10009,
						"Couldn't connect to the CLDB service"));
				output.setOutput(out);
				return output;
			}

			// A zero status is success and returns the output unchanged; any other status adds
			// error 10003 with the server's message.
			TedActionResponse resp = TedActionResponse.parseFrom(data);
			int status = resp.getStatus();
			if (status == 0) {
				return output;
			}

			out.addError(new OutputError(10003,
					"disabling tedaction failed with error - " + resp.getErrMsg()
                    ));
			output.setOutput(out);
		} catch (InvalidProtocolBufferException e) {
			throw new CLIProcessingException(
					"InvalidProtocolBufferException Exception", e);
		} catch (MaprSecurityException e) {
			throw new CLIProcessingException("MaprSecurityException Exception",
					e);
		} catch (Exception e) {
			out.addError(new OutputError(10003,
					"Error while trying to disable tedaction"));
			output.setOutput(out);
		}
		return output;
	}

	/**
	 * Queries event status from the insight server only. The returned events become child nodes of
	 * a "status" node, each holding its three flags.
	 */
	CommandOutput statusTedAction() throws CLIProcessingException {
		CommandOutput output = new CommandOutput();
		OutputHierarchy out = new OutputHierarchy();
		OutputNode oStatus = new OutputNode("status");
		// The hierarchy is attached at once, so errors added later still appear in the output; the
		// generic catch at the end relies on this, since it never calls setOutput itself.
		output.setOutput(out);
        String hostname = DEFAULT_HOST_NAME;
		int port = DEFAULT_PORT_INSIGHT;
		long hostbinding = -1L;

		TedActionRequest.Builder reqB = TedActionRequest.newBuilder();
		reqB.setCmd(TedActionType.STATUS);
		// Without an id, no id is set in the request, and the reply is read as a list covering
		// every event it returns.
		if (isParamPresent(TED_ID_PARAM_NAME)) {
			reqB.setId(getParamIntValue(TED_ID_PARAM_NAME, 0));
		}

		if (isParamPresent(SET_VALUE_PARAM_NAME))
			reqB.setValue(getParamTextValue(SET_VALUE_PARAM_NAME, 0));

		if (isParamPresent(TED_PROC_ID)) {
			reqB.setProc(getParamIntValue(TED_PROC_ID, 0));
		}
		reqB.setCreds(getUserCredentials());
		try {
			// Set to zero here so they are definitely assigned when the servertype block is
			// skipped.
			int progId = 0;
			int procId = 0;
			if (isParamPresent(TED_SERVER_TYPE)) {
				String servertype = getParamTextValue(TED_SERVER_TYPE, 0);
				if (servertype.equalsIgnoreCase(TED_SERVER_INSIGHT)) {
					progId = MapRProgramId.InsightServerProgramId.getNumber();
					procId = CLDBProg.InsightTedActionProc.getNumber();
					if (isParamPresent(HOST_PARAM_NAME)) {
						hostname = getParamTextValue(HOST_PARAM_NAME, 0);
					}
					if (isParamPresent(PORT_PARAM_NAME)) {
						port = getParamIntValue(PORT_PARAM_NAME, 0);
					}
					init();
					hostbinding = getBindingForHost(hostname, port);
				} else {
					out.addError(new OutputError(22, "Invalid server type "
							+ servertype + ", supporting Insight server only"));
					output.setOutput(out);
					return output;
				}

			}

			// Supporting Insight ted status only.
			byte[] replyData = Rpc.sendRequest(hostbinding, progId, procId, reqB.build());
			// A null reply returns at once with error 10009, and the "status" node is never added.
			if (replyData == null) {
				LOG.error("Got null reply from RPC");
				out.addError(new OutputError(10009,
						"rpc to Insight Service failed"));
				output.setOutput(out);
				return output;
			}

			// As on the enable, enableonce and disable insight paths, the reply is parsed and its
			// status checked.
			TedActionResponse resp = TedActionResponse.parseFrom(replyData);
			String eventName = null;
			int eventId = 0;

			// With an id, only the first info entry is shown; without one, every entry is shown in
			// reply order. Both label a node as the event name plus the id in brackets, but only
			// the single-id label puts a space before the bracket. An empty info list gives error
			// 22.
			if (resp.getStatus() == 0) {
				if (isParamPresent(TED_ID_PARAM_NAME)) {
					if (resp.getInfoCount() > 0) {
						TedEventsInfo eventInfo = resp.getInfo(0);
						eventId = eventInfo.getEventId();
						// The display name comes from TedConstants by event id; the numeric id is
						// still appended, so the label stays readable even when the name lookup
						// gives nothing useful.
						eventName = TedConstants.getInsightEventName(eventId);
						OutputNode oEventName = new OutputNode(eventName + " (" + eventId + ")");
						oStatus.addNode(oEventName);
						printTedEventStatus(eventInfo, oEventName);
					} else {
						out.addError(new OutputError(22,
								"No response received for the ted event"));
						output.setOutput(out);
						return output;
					}
				} else {
					if (resp.getInfoCount() > 0) {
						for (TedEventsInfo eventInfo : resp.getInfoList()) {
							eventId = eventInfo.getEventId();
							eventName = TedConstants.getInsightEventName(eventId);
							OutputNode oEventName = new OutputNode(eventName + "(" + eventId + ")");
							oStatus.addNode(oEventName);
							printTedEventStatus(eventInfo, oEventName);
						}
					} else {
						out.addError(new OutputError(22,
								"No response received for the ted event"));
						output.setOutput(out);
						return output;
					}
				}
				// The "status" node is attached only after all its children are built, and only on
				// a zero status, so a failed reply shows the error alone.
				out.addNode(oStatus);
			} else {
				// A non-zero status from the insight server becomes error 10003 carrying the
				// server's error message.
				out.addError(new OutputError(10003,
						"Failed to display status of tedactions, failed with error - "
								+ resp.getErrMsg()
								));
			}
		} catch (InvalidProtocolBufferException e) {
			throw new CLIProcessingException(
					"InvalidProtocolBufferException Exception", e);
		} catch (MaprSecurityException e) {
			throw new CLIProcessingException("MaprSecurityException Exception",
					e);
		} catch (Exception e) {
			out.addError(new OutputError(10003,
					"Error while trying to display status of tedactions"));
		}
		return output;
	}

	/**
	 * Runs the base-class parameter validation first and returns an empty hierarchy if it fails.
	 * Otherwise it routes to the handler whose name matches the subcommand.
	 */
	@Override
	public CommandOutput executeRealCommand() throws CLIProcessingException {

		/* if param validations fails, it will return appropriate output message */

		if (!super.validateInput()) {

			CommandOutput output = new CommandOutput();

			OutputHierarchy out = new OutputHierarchy();
			/* validations failed...return the output hierarchy */
			output.setOutput(out);
			return output;
		}

        // A fresh helper is created on every call, after validation passes and before dispatch.
        userInfo = new UnixUserGroupHelper();
		String command = cliCommand.getCommandName();

		// Names are compared ignoring case. A name outside the four subcommands gets a plain text
		// message instead of an error hierarchy.
		if (command.equalsIgnoreCase("enable")) {
			return enableTedAction();
		} else if (command.equalsIgnoreCase("enableonce")) {
			return enableTedActionOnce();
		} else if (command.equalsIgnoreCase("disable")) {
			return disableTedAction();
		} else if (command.equalsIgnoreCase("status")) {
			return statusTedAction();
		} else {
			// The message is encoded with String.getBytes(), which uses the platform default
			// charset.
			return new TextCommandOutput(("ted command failed: unknown command "
					+ command + " received.").getBytes());
		}
	}

	@Override
	public String getCommandUsage() {
		// Returns the group-level usage string, not the short usage of the subcommand being run.
		return usageStr;
	}
}
