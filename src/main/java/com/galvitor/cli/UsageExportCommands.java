/*
 * Defines the command tree for usage export, activation-key registration and renewal, and billing
 * settings, and runs each command by sending a protobuf request to the billing server program
 * through the cluster RPC helper. The static CLICommand fields wire subcommands and their
 * parameters, all handled by this class except the root. The framework builds an instance from the
 * parsed input and calls executeRealCommand, which checks which parameters are present, validates
 * exclusive or enumerated values, and dispatches to exactly one private handler. Each handler
 * attaches the user's credentials, sends to the named cluster or through the overload without one,
 * parses the reply, and writes errors, a message or a node tree into one shared OutputHierarchy.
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
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.EmailInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.BillingProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Each instance serves one invocation: it is built from the parsed input and the matched
 * CLICommand, and every handler reads parameters through the inherited isParamPresent and getParam
 * helpers.
 */
public class UsageExportCommands extends
		CLIBaseClass implements CLIInterface {
	/**
	 * These names serve both as subcommand names and as the keys that executeRealCommand tests
	 * with isParamPresent to pick a handler.
	 */
	public static final String USAGE_PARAM_NAME = "usage";
	public static final String EXPORT_PARAM_NAME = "export";
	public static final String STATUS_PARAM_NAME = "status";

	public static final String SUMMARY_PARAM = "summary";
	/**
	 * Lists only the values getUsageStatus accepts; leaving the parameter out makes the status
	 * report use "all".
	 */
	public static final String SUMMARY_USAGE = "{connected | airgapped}";
	public static final String STATUS_USAGE = "status [-summary " + SUMMARY_USAGE + " ]";

	public static final String EMAIL_FREQUENCY_NAME = "email-frequency";
	public static final String FREQUENCY_PARAM_NAME = "frequency";
	/**
	 * executeRealCommand matches these values ignoring case and maps each to a UsageEmailFrequency
	 * constant; any other text ends in an invalid-frequency error.
	 */
	public static final String FREQUENCY_USAGE = "{monthly | weekly | daily | none}";
	public static final String CUST_EMAIL_PARAM_NAME = "customer-email";
	public static final String CUST_EMAIL_USAGE = "<customer-email-address>";
	public static final String EMAIL_PARAM_NAME = "email";
	public static final String EMAIL_USAGE = EMAIL_PARAM_NAME + " -" + FREQUENCY_PARAM_NAME + " " + FREQUENCY_USAGE
			+ " [-" + CUST_EMAIL_PARAM_NAME + " " + CUST_EMAIL_USAGE + "]";

	public static final String URL_PARAM_NAME = "url";
	public static final String MODE_PARAM_NAME = "mode";
	public static final String REGISTER_URL_PARAM_NAME = "registerUrl";
	public static final String UPLOAD_URL_PARAM_NAME = "uploadUrl";
	public static final String RENEWCREDS_URL_PARAM_NAME = "renewCredsUrl";
	public static final String BASE_URL_PARAM_NAME = "baseUrl";
	public static final String PROXY_URL_PARAM_NAME = "proxyUrl";
	public static final String DEV_URLS_PARAM_NAME = "devUrls";
	/**
	 * Advertises only proxyUrl and baseUrl, but urlSubCommand also accepts the register, upload
	 * and renewCreds URLs and the invisible devUrls flag.
	 */
	public static final String urlUsage = "url [-" + PROXY_URL_PARAM_NAME + " <url>  | -" + BASE_URL_PARAM_NAME +" <url>]";

	public static final String KEYFILE_USAGE = "<path-to-keyfile>";
	public static final String KEYFILE_PARAM_NAME = "keyFile";
	public static final String KEY_USAGE = "<key-as-string>";
	public static final String KEY_PARAM_NAME = "key";

	public static final String REGISTER_PARAM_NAME = "register";
	/**
	 * REGISTER_USAGE and RENEW_USAGE differ only in the leading name, because both commands take
	 * the same two key parameters and both end in registerActivationKey.
	 */
	public static final String REGISTER_USAGE = REGISTER_PARAM_NAME +" {-" + KEYFILE_PARAM_NAME + " " + KEYFILE_USAGE +
			"| -" + KEY_PARAM_NAME + " " + KEY_USAGE + " }";

	public static final String RENEW_PARAM_NAME = "renew";
	public static final String RENEW_USAGE = RENEW_PARAM_NAME +" {-" + KEYFILE_PARAM_NAME + " " + KEYFILE_USAGE +
			"| -" + KEY_PARAM_NAME + " " + KEY_USAGE + " }";
	
	public static final String BILLING_PARAM_NAME = "billing";
	public static final String COMMIT_AMOUNT_PARAM = "commitAmountGB";
	public static final String COMMIT_RATE_PARAM = "commitRate";
	public static final String DEMAND_RATE_PARAM = "onDemandRate";
	/**
	 * billing takes either the status subcommand, which reads settings, or all three rate values,
	 * which replace them.
	 */
	public static final String BILLING_USAGE = BILLING_PARAM_NAME +" {-" + STATUS_PARAM_NAME + " | -" + 
			COMMIT_AMOUNT_PARAM + " <commitAmount> -" + COMMIT_RATE_PARAM + " <rate> -" + DEMAND_RATE_PARAM + " <rate> }";

	/**
	 * Concatenates the other usage strings into one synopsis; it is the full usage text of
	 * emailSubCommand and the short usage of exportCommand and usageCommand, so editing any piece
	 * changes all three.
	 */
	public static final String exportUsage = USAGE_PARAM_NAME + " " + EXPORT_PARAM_NAME + " {" + 
			STATUS_USAGE + "| " + EMAIL_USAGE + " | " + urlUsage + "|-" + 
			MODE_PARAM_NAME + " [connected | airgapped]|" +
			RENEW_USAGE + "|" + REGISTER_USAGE + "|" + BILLING_USAGE + "}";
	private static final Logger LOG = Logger.getLogger(UsageExportCommands.class);

	/**
	 * Holds the optional cluster parameter; only statusSubCommand and emailSubCommand merge it in,
	 * and ImmutableMap.Builder.build throws on duplicate keys, so a command that merges it must
	 * not put "cluster" again.
	 */
	public static Map<String, BaseInputParameter> baseParams = new ImmutableMap.Builder<String, BaseInputParameter>()
			.put("cluster", new TextInputParameter("cluster", "cluster_name", false, null))
			.build();						


	/**
	 * summary is declared as free text; the allowed values are enforced later in getUsageStatus,
	 * not by the parameter type.
	 */
	public static final CLICommand statusSubCommand = new CLICommand(
			STATUS_PARAM_NAME,
			STATUS_USAGE,
			UsageExportCommands.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
					.putAll(baseParams)
					.put(SUMMARY_PARAM, new TextInputParameter(SUMMARY_PARAM, SUMMARY_USAGE, false, null))
					.build(),
			null
	)
	.setShortUsage(STATUS_USAGE);

	/**
	 * customer-email uses EmailInputParameter, so its format is left to that class; frequency text
	 * is mapped in executeRealCommand.
	 */
	public static final CLICommand emailSubCommand = new CLICommand(
			EMAIL_PARAM_NAME,
			exportUsage,
			UsageExportCommands.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
					.putAll(baseParams)
					.put(FREQUENCY_PARAM_NAME, new TextInputParameter(FREQUENCY_PARAM_NAME, FREQUENCY_USAGE, true, null))
					.put(CUST_EMAIL_PARAM_NAME, new EmailInputParameter(CUST_EMAIL_PARAM_NAME, CUST_EMAIL_USAGE, false, null))
					.build(),
			null
	)
	.setShortUsage(EMAIL_USAGE);

	/**
	 * Every URL here is optional: updateUrl copies only the ones present and sends nothing when
	 * none are. devUrls is a boolean defaulting to false and marked invisible.
	 */
	public static final CLICommand urlSubCommand = new CLICommand(
			URL_PARAM_NAME,
			urlUsage,
			UsageExportCommands.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
					.put(REGISTER_URL_PARAM_NAME, new TextInputParameter(REGISTER_URL_PARAM_NAME, "<register-url>", false, null))
					.put(UPLOAD_URL_PARAM_NAME, new TextInputParameter(UPLOAD_URL_PARAM_NAME, "<upload-url>", false, null))
					.put(RENEWCREDS_URL_PARAM_NAME, new TextInputParameter(RENEWCREDS_URL_PARAM_NAME, "<renew-creds-url>", false, null))
					.put(PROXY_URL_PARAM_NAME, new TextInputParameter(PROXY_URL_PARAM_NAME, "<proxy-url>", false, null))
					.put(BASE_URL_PARAM_NAME, new TextInputParameter(BASE_URL_PARAM_NAME, "<base-url>", false, null))
					.put(DEV_URLS_PARAM_NAME, new BooleanInputParameter(DEV_URLS_PARAM_NAME, "urls for dev billing cluster", false, false).setInvisible(true))
					.build(),
			null
	)
	.setShortUsage(urlUsage);

	/**
	 * The mode parameter sits on export itself, so a bare export with -mode reaches
	 * updateExportMode, while status, email and url are its children.
	 */
	public static final CLICommand exportCommand = new CLICommand(
			EXPORT_PARAM_NAME,
			"export usage status",
			UsageExportCommands.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
					.put(MODE_PARAM_NAME, new TextInputParameter(MODE_PARAM_NAME, "<mode>", false, null))
					.build(),
			new CLICommand[]{statusSubCommand,emailSubCommand,urlSubCommand}
	)
	.setShortUsage(exportUsage);

	/**
	 * register and renew declare identical key parameters; executeRealCommand demands exactly one
	 * of keyFile or key before either runs.
	 */
	public static final CLICommand registerCommand = new CLICommand(
			REGISTER_PARAM_NAME,
			REGISTER_USAGE,
			UsageExportCommands.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
					.put(KEYFILE_PARAM_NAME, new TextInputParameter(KEYFILE_PARAM_NAME, KEYFILE_USAGE, false, null))
					.put(KEY_PARAM_NAME, new TextInputParameter(KEY_PARAM_NAME, KEY_USAGE, false, null))
					.build(),
			null
	)
	.setShortUsage(REGISTER_USAGE);

	/**
	 * Handled the same way as register: executeRealCommand sends both to registerActivationKey, so
	 * there is no separate renew request.
	 */
	public static final CLICommand renewCommand = new CLICommand(
			RENEW_PARAM_NAME,
			RENEW_USAGE,
			UsageExportCommands.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
					.put(KEYFILE_PARAM_NAME, new TextInputParameter(KEYFILE_PARAM_NAME, KEYFILE_USAGE, false, null))
					.put(KEY_PARAM_NAME, new TextInputParameter(KEY_PARAM_NAME, KEY_USAGE, false, null))
					.build(),
			null
	)
	.setShortUsage(RENEW_USAGE);
	
	/**
	 * Declares no parameters of its own; its presence under billing is what routes execution to
	 * getBillingStatus instead of the update.
	 */
	public static final CLICommand billingStatusSubCommand = new CLICommand(
			STATUS_PARAM_NAME,
			BILLING_USAGE,
			UsageExportCommands.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			null
	)
	.setShortUsage(STATUS_USAGE);

	/**
	 * The three rate parameters are text and reach the server unparsed inside UsageBillingInfo.
	 */
	public static final CLICommand billingCommand = new CLICommand(
			BILLING_PARAM_NAME,
			RENEW_USAGE,
			UsageExportCommands.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder<String, BaseInputParameter>()
					.put(COMMIT_AMOUNT_PARAM, new TextInputParameter(COMMIT_AMOUNT_PARAM, COMMIT_AMOUNT_PARAM, true, null))
					.put(COMMIT_RATE_PARAM, new TextInputParameter(COMMIT_RATE_PARAM, COMMIT_RATE_PARAM, true, null))
					.put(DEMAND_RATE_PARAM, new TextInputParameter(DEMAND_RATE_PARAM, DEMAND_RATE_PARAM, true, null))
					.build(),
			new CLICommand[]{billingStatusSubCommand}
	)
	.setShortUsage(BILLING_USAGE);


	/**
	 * Root of the tree, run by CLIUsageOnlyCommand rather than this class; its four children all
	 * execute here.
	 */
	public static final CLICommand usageCommand = new CLICommand(
			USAGE_PARAM_NAME,
			"usage commands",
			CLIUsageOnlyCommand.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new CLICommand[]{exportCommand, renewCommand, registerCommand, billingCommand}
	)
	.setShortUsage(exportUsage);


	/**
	 * Only passes the parsed input and matched command to the base class; all work happens in
	 * executeRealCommand.
	 */
	public UsageExportCommands(ProcessedInput input,
			CLICommand cliCommand) {
		super(input, cliCommand);
	}

	/**
	 * Sends the email frequency and customer address through UsageConfigUpdateProc and, on
	 * success, adds a config node whose updateStatus is the Errno text of the reply's
	 * configUpdateStatus.
	 */
	private void updateUsageEmailConfig(String cluster, OutputHierarchy out, CLDBProto.UsageEmailFrequency freq, String custEmail) throws CLIProcessingException {
		CLDBProto.UsageEmailConfigResponse resp = null;
		CLDBProto.UsageEmailConfigRequest.Builder req = CLDBProto.UsageEmailConfigRequest.newBuilder();
		req.setCreds(getUserCredentials());
		req.setEmailFreq(freq);
		req.setCustEmail(custEmail);

		byte [] data = null;
		try {
			// A null cluster selects the sendRequest overload without a cluster name; the other
			// three arguments are the same in both branches.
			if(cluster != null) {
				data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
						Common.MapRProgramId.BillingServerProgramId.getNumber(),
						BillingProto.BillingProg.UsageConfigUpdateProc.getNumber(), req.build(),
						CLDBProto.UsageEmailConfigResponse.class);
			} else {
				data = CLDBRpcCommonUtils.getInstance().sendRequest(
						Common.MapRProgramId.BillingServerProgramId.getNumber(),
						BillingProto.BillingProg.UsageConfigUpdateProc.getNumber(), req.build(),
						CLDBProto.UsageEmailConfigResponse.class);
			}
			// A null reply becomes output error 10003 instead of an exception, so the command
			// still returns normal output to the caller.
			if (data == null) {
				out.addError(new OutputError(10003, "Null response, check cldb logs."));
				return;
			}
			resp = CLDBProto.UsageEmailConfigResponse.parseFrom(data);
		} catch(MaprSecurityException mse) {
			// Security failures keep the original exception as cause; every other failure,
			// including a reply that fails to parse, keeps only its message.
			throw new CLIProcessingException("MaprSecurityException Exception",mse);
		} catch(Exception e) {
			throw new CLIProcessingException("Exception " + e.getLocalizedMessage());
		}

		// resp cannot be null here, since a null reply returned early and every failure threw.
		if(resp.getStatus() != 0) {
			String errMsg = Errno.toString(resp.getStatus());
			// Status 38 gets a fixed hint to update the client instead of the Errno text; every
			// other nonzero status shows Errno's text.
			errMsg = (resp.getStatus() == 38) ? "please update maprcli to the compatible version." : errMsg;
			out.addError(new OutputError(resp.getStatus(), "Getting usage config failed. " + errMsg));
			return;
		}

		OutputNode configStatusNode = new OutputNode("config");
		configStatusNode.addNode(new OutputNode("updateStatus", Errno.toString(resp.getConfigUpdateStatus())));
		out.addNode(configStatusNode);
	}

	// Formats epoch seconds in the local time zone; zero yields an empty string.
	private String epochSecsToStr(long secs) {
		if (secs == 0)
			return "";
		// The pattern carries milliseconds and the numeric zone offset from Z, read in the JVM's
		// default time zone.
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'GMT'Z");
		dateFormat.setTimeZone(TimeZone.getDefault());
		// Seconds are scaled to milliseconds, so 90 becomes 90000; the millisecond field always
		// prints as 000 because input is whole seconds.
		return dateFormat.format(new Date(secs * 1000));
	}

	/**
	 * Builds a RegisterKeyRequest from an inline key or a key file's contents, sends it through
	 * RegisterKeyProc, and on success reports the expiry as activeTill.
	 */
	private void registerActivationKey(OutputHierarchy out, String keyFile, String key, String cluster) throws CLIProcessingException {
		CLDBProto.RegisterKeyResponse resp = null;
		CLDBProto.RegisterKeyRequest.Builder req = CLDBProto.RegisterKeyRequest.newBuilder();
		req.setCreds(getUserCredentials());
		String jsonString = "";

		// key wins when both are non-null; when both are null an empty string is sent, though
		// executeRealCommand stops that case first.
		if (key != null) {
			jsonString = key;
		} else if (keyFile != null) {
			try {
				// Reads the whole file into a String with the platform default charset; any I/O
				// error is logged and rethrown with only its message.
				jsonString = new String(Files.readAllBytes(Paths.get(keyFile)));
			} catch (Exception e) {
				LOG.error(e.getLocalizedMessage());
				throw new CLIProcessingException("Exception " + e.getLocalizedMessage());
			}
		}
		req.setKey(jsonString);
		// Logs only the key's length, never its content.
		LOG.debug("JSON string length is " + jsonString.length());

		byte [] data = null;
		try {
			if(cluster != null) {
				data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
						Common.MapRProgramId.BillingServerProgramId.getNumber(),
						BillingProto.BillingProg.RegisterKeyProc.getNumber(), req.build(),
						CLDBProto.RegisterKeyResponse.class);
			} else {
				data = CLDBRpcCommonUtils.getInstance().sendRequest(
						Common.MapRProgramId.BillingServerProgramId.getNumber(),
						BillingProto.BillingProg.RegisterKeyProc.getNumber(), req.build(),
						CLDBProto.RegisterKeyResponse.class);
			}
			if (data == null) {
				out.addError(new OutputError(10003, "Null response, check cldb logs."));
				return;
			}
			resp = CLDBProto.RegisterKeyResponse.parseFrom(data);
		} catch(MaprSecurityException mse) {
			throw new CLIProcessingException("MaprSecurityException Exception",mse);
		} catch(Exception e) {
			throw new CLIProcessingException("Exception " + e.getLocalizedMessage());
		}

		if(resp.getStatus() != 0) {
			String errMsg = resp.getError();
			// Keep only the tail of long server error messages
			if (errMsg.length() > 100) {
				// For a 130-character message, substring(30) keeps the last 100 characters.
				errMsg = errMsg.substring(errMsg.length() - 100);
			}
			out.addError(new OutputError(resp.getStatus(), "Could not activate key " + errMsg));
			return;
		}
		LOG.info("Received status" + resp.getStatus() + " expiry date " + resp.getExpiryDate());

		OutputNode registerKeyNode = new OutputNode("register");
		// activeTill appears only when the reply carries an expiry date; an expiry of zero prints
		// as an empty string.
		if (resp.hasExpiryDate()) {
			String expiryTimeStr = "";
			expiryTimeStr = epochSecsToStr(resp.getExpiryDate());
			registerKeyNode.addNode(new OutputNode("activeTill", expiryTimeStr));
		}
		out.addNode(registerKeyNode);
	}

	/**
	 * Fetches status through UsageStatusProc and builds a usage node whose sections depend on
	 * summary: airgapped shows the airgapped section, connected the connMode section, and all
	 * shows both plus email.
	 */
	private void getUsageStatus(OutputHierarchy out, String cluster) throws CLIProcessingException {
		LOG.info("Inside getUsageStatus");
		// "all" is used when summary is absent and is the only value that adds the email section.
		String summary = "all";
		if (isParamPresent(SUMMARY_PARAM)) {
			summary = getParamTextValue(SUMMARY_PARAM, 0);
			// Accepted ignoring case, so "AirGapped" passes; every later comparison of summary
			// also ignores case.
			if (!summary.equalsIgnoreCase("connected") && !summary.equalsIgnoreCase("airgapped")) {
				out.addError(new OutputError(22, "Invalid summary parameter, accepted values are 'connected' or 'airgapped'"));
				return;
			}
		}
		CLDBProto.UsageStatusResponse resp = null;
		CLDBProto.UsageStatusRequest.Builder req = CLDBProto.UsageStatusRequest.newBuilder();
		req.setCreds(getUserCredentials());

		byte [] data = null;
		try {
			if(cluster != null) {
				data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
						Common.MapRProgramId.BillingServerProgramId.getNumber(),
						BillingProto.BillingProg.UsageStatusProc.getNumber(), req.build(),
						CLDBProto.UsageStatusResponse.class);
			} else {
				data = CLDBRpcCommonUtils.getInstance().sendRequest(
						Common.MapRProgramId.BillingServerProgramId.getNumber(),
						BillingProto.BillingProg.UsageStatusProc.getNumber(), req.build(),
						CLDBProto.UsageStatusResponse.class);
			}
			if (data == null) {
				out.addError(new OutputError(10003, "Null response, check cldb logs."));
				return;
			}
			resp = CLDBProto.UsageStatusResponse.parseFrom(data);
		} catch(MaprSecurityException mse) {
			throw new CLIProcessingException("MaprSecurityException Exception",mse);
		} catch(Exception e) {
			throw new CLIProcessingException("Exception " + e.getLocalizedMessage());
		}

		if(resp.getStatus() != 0) {
			String errMsg = Errno.toString(resp.getStatus());
			errMsg = (resp.getStatus() == 38) ? "please update maprcli to the compatible version." : errMsg;
			out.addError(new OutputError(resp.getStatus(), "Getting usage status failed. " + errMsg));
			return;
		}

		OutputNode usageStatusNode = new OutputNode("usage");

		// clusterId and clusterUsageMode are added whatever the summary value, whenever the reply
		// carries them.
		if (resp.hasClusterId()) {
			usageStatusNode.addNode(new OutputNode("clusterId", resp.getClusterId()));
		}

		if (resp.hasUsageExportMode()) {
			CLDBProto.ClusterUsageExportModeInfo modeInfo = resp.getUsageExportMode();
			usageStatusNode.addNode(new OutputNode("clusterUsageMode", modeInfo.getMode()));
		}

		LOG.info("Expirty Time in status is " + resp.getExpiryTime());
		// The airgapped section needs both an expiry field in the reply and a summary of airgapped
		// or all.
		if (resp.hasExpiryTime() && (summary.equalsIgnoreCase("airgapped") || summary.equalsIgnoreCase("all"))) {
			String expiryTimeStr = "";
			String startTimeStr = "";
			String isRegistered = "No";
			OutputNode airgapNode = new OutputNode("airgapped");

			// With expiry zero the section reports Registered as "No" and leaves both dates empty.
			if (resp.getExpiryTime() > 0) {
				// "Yes" needs a signing key whose key string is non-empty; an expiry without such
				// a key reports that activation is still awaited.
				if (resp.hasInfoSigningKey() && 
						resp.getInfoSigningKey().hasKey() && 
						resp.getInfoSigningKey().getKey().length() > 0) {
					isRegistered = "Yes";
					// A start date of zero still formats as an empty string through
					// epochSecsToStr.
					startTimeStr = epochSecsToStr(resp.getInfoSigningKey().getStartDate());
				} else {
					isRegistered = "Waiting for activation Key";
				}
				LOG.info("Expirty Time in status is " + resp.getExpiryTime());
				expiryTimeStr = epochSecsToStr(resp.getExpiryTime());
			}
			airgapNode.addNode(new OutputNode("Registered", isRegistered));
			airgapNode.addNode(new OutputNode("StartDate", startTimeStr));
			airgapNode.addNode(new OutputNode("activeTill", expiryTimeStr));

			usageStatusNode.addChild(airgapNode);
		}

		// Each email field is optional and added only when present, so the node may be empty.
		if (summary.equalsIgnoreCase("all")) {

			OutputNode emailNode = new OutputNode("email");
			if (resp.hasHpeEmailAddr()) {
				emailNode.addNode(new OutputNode("hpeEmail", resp.getHpeEmailAddr()));
			}
			if (resp.hasCustomerEmailAddr()) {
				emailNode.addNode(new OutputNode("customerEmail", resp.getCustomerEmailAddr()));
			}
			if (resp.hasEmailFreq()) {
				CLDBProto.UsageEmailFrequency emailFreq = CLDBProto.UsageEmailFrequency.EmailNone;
				emailFreq = resp.getEmailFreq();
				emailNode.addNode(new OutputNode("emailFrequency", emailFreq.toString()));
			}
			if (resp.hasLastEmailAttemptTime()) {
				String lastEmailAttemptTimeStr = "None";
				lastEmailAttemptTimeStr = epochSecsToStr(resp.getLastEmailAttemptTime());

				emailNode.addNode(new OutputNode("lastEmailAttempt", lastEmailAttemptTimeStr));
			}
			if (resp.hasLastEmailStatus()) {
				emailNode.addNode(new OutputNode("lastEmailStatus", resp.getLastEmailStatus()));
			}
			if (resp.hasLastEmailFailureReason()) {
				emailNode.addNode(new OutputNode("lastEmailFailureReason", resp.getLastEmailFailureReason()));
			}

			usageStatusNode.addChild(emailNode);
		}

		// The connMode section needs report status in the reply and a summary of connected or all.
		if (resp.hasUsageReportStatus() && (summary.equalsIgnoreCase("connected") || summary.equalsIgnoreCase("all"))) {
			CLDBProto.UsageReportStatus rs = resp.getUsageReportStatus();
			String smState = "";
			// Maps the state machine enum to a display label; any state not listed prints as
			// "NONE".
			switch (rs.getSmState()) {
			case WAITING_FOR_LICENSE:
				smState = "Waiting for License";
				break;
			case REGISTRATION:
				smState = "Registration";
				break;
			case UPLOAD_USAGE:
				smState = "Upload Usage";
				break;
			case RENEW_CREDS:
				smState = "Renew Creds";
				break;
			case WAITING_FOR_CREDS:
				smState = "Waiting for Creds";
				break;
			default:
				smState = "NONE";
			}

			OutputNode urNode = new OutputNode("connMode");
			urNode.addNode(new OutputNode("reportState", smState));
			OutputNode upload = new OutputNode("upload");
			OutputNode http = new OutputNode("httpStatus");
			// These are separate if statements on one line each, so every optional field present
			// in the reply is added independently.
			if (rs.hasUploadUrl()) {
				upload.addNode(new OutputNode("uploadUrl", rs.getUploadUrl()));
			} if (rs.hasNumUploadAttempts()) {
				upload.addNode(new OutputNode("numUploadAttempts", rs.getNumUploadAttempts()));
			} if (rs.hasNumUploads()) {
				upload.addNode(new OutputNode("numUploads", rs.getNumUploads()));
			} if (rs.hasLastUploadAttemptEpochSecs()) {
				upload.addNode(new OutputNode("lastUploadAttempt",
						epochSecsToStr(rs.getLastUploadAttemptEpochSecs())));
			} if (rs.hasLastUploadTimeEpochSecs()) {
				upload.addNode(new OutputNode("lastUploadTime",
						epochSecsToStr(rs.getLastUploadTimeEpochSecs())));
			} if (rs.hasLastUsageTimeReportedEpochSecs()) {
				upload.addNode(new OutputNode("lastReportedUsageTime",
						epochSecsToStr(rs.getLastUsageTimeReportedEpochSecs())));
			} 

			if (rs.hasHttpRequestInProgress()) {
				http.addNode(new OutputNode("requestInProgress", rs.getHttpRequestInProgress()));
			} if (rs.hasLastHttpStatus()) {
				http.addNode(new OutputNode("lastHttpStatus", rs.getLastHttpStatus()));
			} if (rs.hasLastHttpReason()) {
				http.addNode(new OutputNode("lastHttpReason", rs.getLastHttpReason()));
			} if (rs.hasLastHttpErrTime()) {
				http.addNode(new OutputNode("lastHttpRespTime", epochSecsToStr(rs.getLastHttpErrTime())));
			}

			// upload and httpStatus are attached even when no field filled them.
			urNode.addChild(upload);
			urNode.addChild(http);

			if (rs.hasNumConsFailures()) {
				urNode.addNode(new OutputNode("numCscFailures", rs.getNumConsFailures()));
			}
			if (rs.hasProxyUrl()) {
				urNode.addNode(new OutputNode("proxyUrl", rs.getProxyUrl()));
			}
			usageStatusNode.addChild(urNode);
		}
		out.addNode(usageStatusNode);
	}

	/**
	 * Copies each URL parameter present into UsageExportUrlInfo, checks devUrls against the
	 * explicit URLs, and sends the change through UsageExportUrlModifyProc only when at least one
	 * parameter was given.
	 */
	private void updateUrl(OutputHierarchy out, String cluster) throws CLIProcessingException {
		CLDBProto.UsageExportUrlInfo.Builder exportUrlInfo = CLDBProto.UsageExportUrlInfo.newBuilder();
		CLDBProto.UsageExportUrlModifyRequest.Builder req = CLDBProto.UsageExportUrlModifyRequest.newBuilder();
		CLDBProto.UsageExportUrlModifyResponse resp = null;

		boolean registerParamPresent = isParamPresent(REGISTER_URL_PARAM_NAME);
		boolean uploadParamPresent = isParamPresent(UPLOAD_URL_PARAM_NAME);
		boolean renewCredsParamPresent = isParamPresent(RENEWCREDS_URL_PARAM_NAME);
		boolean proxyParamPresent = isParamPresent(PROXY_URL_PARAM_NAME);
		boolean devUrlsParamPresent = isParamPresent(DEV_URLS_PARAM_NAME);
		boolean baseUrlParamPresent = isParamPresent(BASE_URL_PARAM_NAME);
		boolean urlChanged = false;

		LOG.info("base: " + baseUrlParamPresent + ", reg: " + registerParamPresent + ", upload: " + uploadParamPresent + ", renew: " + renewCredsParamPresent + ", proxy: " + proxyParamPresent + ", devUrls: " + devUrlsParamPresent);

		// Each present parameter is copied and sets urlChanged; absent ones stay unset in the
		// message.
		if (baseUrlParamPresent) {
			String baseUrl = getParamTextValue(BASE_URL_PARAM_NAME, 0);
			exportUrlInfo.setBaseUrl(baseUrl);
			urlChanged = true;
		}

		if (registerParamPresent) {
			String registerUrl = getParamTextValue(REGISTER_URL_PARAM_NAME, 0);
			exportUrlInfo.setRegisterUrl(registerUrl);
			urlChanged = true;
		}

		if (uploadParamPresent) {
			String uplodaUrl = getParamTextValue(UPLOAD_URL_PARAM_NAME, 0);
			exportUrlInfo.setUploadUrl(uplodaUrl);
			urlChanged = true;
		}

		if (renewCredsParamPresent) {
			String renewCredsUrl = getParamTextValue(RENEWCREDS_URL_PARAM_NAME, 0);
			exportUrlInfo.setRenewCredsUrl(renewCredsUrl);
			urlChanged = true;
		}

		if (proxyParamPresent) {
			String proxyUrl = getParamTextValue(PROXY_URL_PARAM_NAME, 0);
			exportUrlInfo.setProxyUrl(proxyUrl);
			urlChanged = true;
		}

		// devUrls counts as a change even when false, so passing only devUrls false still sends a
		// request.
		boolean devUrls = false;
		if (devUrlsParamPresent) {
			devUrls = getParamBooleanValue(DEV_URLS_PARAM_NAME, 0);
			urlChanged = true;
			exportUrlInfo.setDevUrls(devUrls);
			// The conflict check runs only for devUrls true and leaves proxyUrl allowed; it comes
			// after the fields are set, but the return happens before any send.
			if (devUrls && (baseUrlParamPresent || registerParamPresent || uploadParamPresent || renewCredsParamPresent)) {
				out.addError(new OutputError(22, "Cannot provider base, register, upload or renew urls when devUrls is provided."));
				return;
			}
		}

		// With no URL parameters the method returns with no request, message or error.
		if (!urlChanged) return;

		req.setCreds(getUserCredentials());
		req.setUsageExportUrlInfo(exportUrlInfo.build());

		byte [] data = null;
		try {
			if (cluster != null) {
				data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
						Common.MapRProgramId.BillingServerProgramId.getNumber(),
						BillingProto.BillingProg.UsageExportUrlModifyProc.getNumber(), req.build(),
						CLDBProto.UsageExportUrlModifyResponse.class);
			} else {
				data = CLDBRpcCommonUtils.getInstance().sendRequest(
						Common.MapRProgramId.BillingServerProgramId.getNumber(),
						BillingProto.BillingProg.UsageExportUrlModifyProc.getNumber(), req.build(),
						CLDBProto.UsageExportUrlModifyResponse.class);
			}
			if (data == null) {
				out.addError(new OutputError(10003, "Null response, check cldb logs."));
				return;
			}
			resp = CLDBProto.UsageExportUrlModifyResponse.parseFrom(data);
		} catch(MaprSecurityException mse) {
			throw new CLIProcessingException("MaprSecurityException Exception",mse);
		} catch(Exception e) {
			throw new CLIProcessingException("Exception " + e.getLocalizedMessage());
		}

		// The server's own errMsg is preferred; Errno text is used only when the reply has none.
		if(resp.getStatus() != 0) {
			if (resp.hasErrMsg()) {
				out.addError(new OutputError(resp.getStatus(), resp.getErrMsg()));
			} else {
				out.addError(new OutputError(resp.getStatus(), Errno.toString(resp.getStatus())));
			}
			return;
		}
		out.addMessage("export urls updated successfully! ");
	}

	/**
	 * Checks the mode value and sends it through ClusterUsageExportModeProc, reporting the new
	 * mode on success.
	 */
	private void updateExportMode(OutputHierarchy out, String cluster) throws CLIProcessingException {
		String mode = getParamTextValue(MODE_PARAM_NAME, 0);

		boolean parseErr = false;
		// Matched ignoring case, so "Connected" passes, and it is then sent and echoed exactly as
		// typed, not normalised.
		if (!mode.equalsIgnoreCase("connected") && !mode.equalsIgnoreCase("airgapped")) {
			parseErr = true;
		}

		if (parseErr) {
			out.addError(new OutputError(22, "Invalid mode parameter"));
			return;
		}
		CLDBProto.ClusterUsageExportModeResponse resp = null;
		CLDBProto.ClusterUsageExportModeRequest.Builder req = CLDBProto.ClusterUsageExportModeRequest.newBuilder();
		req.setCreds(getUserCredentials());
		req.setMode(mode);

		byte [] data = null;
		try {
			if (cluster != null) {
				data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
						Common.MapRProgramId.BillingServerProgramId.getNumber(),
						BillingProto.BillingProg.ClusterUsageExportModeProc.getNumber(), req.build(),
						CLDBProto.ClusterUsageExportModeResponse.class);
			} else {
				data = CLDBRpcCommonUtils.getInstance().sendRequest(
						Common.MapRProgramId.BillingServerProgramId.getNumber(),
						BillingProto.BillingProg.ClusterUsageExportModeProc.getNumber(), req.build(),
						CLDBProto.ClusterUsageExportModeResponse.class);
			}
			if (data == null) {
				out.addError(new OutputError(10003, "Null response, check cldb logs."));
				return;
			}
			resp = CLDBProto.ClusterUsageExportModeResponse.parseFrom(data);
		} catch(MaprSecurityException mse) {
			throw new CLIProcessingException("MaprSecurityException Exception",mse);
		} catch(Exception e) {
			throw new CLIProcessingException("Exception " + e.getLocalizedMessage());
		}

		if(resp.getStatus() != 0) {
			if (resp.hasErrMsg()) {
				out.addError(new OutputError(resp.getStatus(), resp.getErrMsg()));
			} else {
				out.addError(new OutputError(resp.getStatus(), Errno.toString(resp.getStatus())));
			}
			return;
		}
		out.addMessage("Cluster Usage mode updated successfully to " + mode);
	}
	
	/**
	 * Reads billing settings through UsageBillingProc with load true; the billingUsage node is
	 * always added, with the three values only when the reply has billing info.
	 */
	private void getBillingStatus(OutputHierarchy out, String cluster) throws CLIProcessingException {
		CLDBProto.UsageBillingResponse resp = null;
		CLDBProto.UsageBillingRequest.Builder req = CLDBProto.UsageBillingRequest.newBuilder();
		req.setCreds(getUserCredentials());
		req.setLoad(true);

		byte [] data = null;
		try {
			if (cluster != null) {
				data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
						Common.MapRProgramId.BillingServerProgramId.getNumber(),
						BillingProto.BillingProg.UsageBillingProc.getNumber(), req.build(),
						CLDBProto.UsageBillingResponse.class);
			} else {
				data = CLDBRpcCommonUtils.getInstance().sendRequest(
						Common.MapRProgramId.BillingServerProgramId.getNumber(),
						BillingProto.BillingProg.UsageBillingProc.getNumber(), req.build(),
						CLDBProto.UsageBillingResponse.class);
			}
			if (data == null) {
				out.addError(new OutputError(10003, "Null response, check cldb logs."));
				return;
			}
			resp = CLDBProto.UsageBillingResponse.parseFrom(data);
		} catch(MaprSecurityException mse) {
			throw new CLIProcessingException("MaprSecurityException Exception",mse);
		} catch(Exception e) {
			throw new CLIProcessingException("Exception " + e.getLocalizedMessage());
		}

		if(resp.getStatus() != 0) {
			if (resp.hasErrMsg()) {
				out.addError(new OutputError(resp.getStatus(), resp.getErrMsg()));
			} else {
				out.addError(new OutputError(resp.getStatus(), Errno.toString(resp.getStatus())));
			}
			return;
		}
		OutputNode billingStatusNode = new OutputNode("billingUsage");
		if (resp.hasBillingInfo()) {
			CLDBProto.UsageBillingInfo billingInfo = resp.getBillingInfo();
			billingStatusNode.addNode(new OutputNode("commitAmountGB", billingInfo.getCommitAmountGb()));
			billingStatusNode.addNode(new OutputNode("commitRate", billingInfo.getCommitRate()));
			billingStatusNode.addNode(new OutputNode("demandRate", billingInfo.getDemandRate()));
		}
		out.addNode(billingStatusNode);
	}
	
	/**
	 * Sends the three rate strings through UsageBillingProc with load false, the same procedure
	 * getBillingStatus reads with; values are not checked here.
	 */
	private void updateBillingParameters(OutputHierarchy out, String cluster) throws CLIProcessingException {
		String commitAmountGb = getParamTextValue(COMMIT_AMOUNT_PARAM, 0);
		String commitRate = getParamTextValue(COMMIT_RATE_PARAM, 0);
		String demandRate = getParamTextValue(DEMAND_RATE_PARAM, 0);
		
		CLDBProto.UsageBillingResponse resp = null;
		CLDBProto.UsageBillingRequest.Builder req = CLDBProto.UsageBillingRequest.newBuilder();
		CLDBProto.UsageBillingInfo.Builder billingInfo = CLDBProto.UsageBillingInfo.newBuilder();
		billingInfo.setCommitAmountGb(commitAmountGb);
		billingInfo.setCommitRate(commitRate);
		billingInfo.setDemandRate(demandRate);
		req.setCreds(getUserCredentials());
		req.setLoad(false);
		req.setBillingInfo(billingInfo.build());
		
		byte [] data = null;
		try {
			if(cluster != null) {
				data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
						Common.MapRProgramId.BillingServerProgramId.getNumber(),
						BillingProto.BillingProg.UsageBillingProc.getNumber(), req.build(),
						CLDBProto.UsageStatusResponse.class);
			} else {
				data = CLDBRpcCommonUtils.getInstance().sendRequest(
						Common.MapRProgramId.BillingServerProgramId.getNumber(),
						BillingProto.BillingProg.UsageBillingProc.getNumber(), req.build(),
						CLDBProto.UsageStatusResponse.class);
			}
			if (data == null) {
				out.addError(new OutputError(10003, "Null response, check cldb logs."));
				return;
			}
			resp = CLDBProto.UsageBillingResponse.parseFrom(data);
		} catch(MaprSecurityException mse) {
			throw new CLIProcessingException("MaprSecurityException Exception",mse);
		} catch(Exception e) {
			throw new CLIProcessingException("Exception " + e.getLocalizedMessage());
		}

		if(resp.getStatus() != 0) {
			if (resp.hasErrMsg()) {
				out.addError(new OutputError(resp.getStatus(), resp.getErrMsg()));
			} else {
				out.addError(new OutputError(resp.getStatus(), Errno.toString(resp.getStatus())));
			}
			return;
		}
		out.addMessage("Billing parameters updated successfully.");
	}

	/**
	 * Picks one handler by precedence: register or renew first, then billing, then status, mode,
	 * url and email frequency; the first match runs and returns the shared output.
	 */
	public CommandOutput executeRealCommand() throws CLIProcessingException
	{
		String cluster = null;
		String credentials = null;
		String fileName = "NONE";

		if (LOG.isDebugEnabled())
			LOG.debug("ExecuteRealCommand" + cliCommand.getCommandName());

		OutputHierarchy out = new OutputHierarchy();
		CommandOutput output = new CommandOutput();
		output.setOutput(out);
		cliCommand.getCommandName();

		// Without a cluster parameter cluster stays null and each handler uses the sendRequest
		// overload that takes no cluster.
		if (isParamPresent("cluster")) {
			cluster = getParamTextValue("cluster", 0);
		}
		boolean statusParamPresent = isParamPresent(STATUS_PARAM_NAME);
		boolean frequencyParamPresent = isParamPresent(FREQUENCY_PARAM_NAME);
		boolean urlParamPresent = isParamPresent(URL_PARAM_NAME);
		boolean modeParamPresent = isParamPresent(MODE_PARAM_NAME);
		boolean registerPresent = isParamPresent(REGISTER_PARAM_NAME);
		boolean renewPresent = isParamPresent(RENEW_PARAM_NAME);
		boolean billingPresent = isParamPresent(BILLING_PARAM_NAME);
		boolean keyFilePresent = isParamPresent(KEYFILE_PARAM_NAME);
		boolean keyPresent = isParamPresent(KEY_PARAM_NAME);

		OutputNode outNode = null;
		boolean parseErr = false;
		CLDBProto.UsageEmailFrequency freq = CLDBProto.UsageEmailFrequency.EmailNone;
		String freqStr = "NONE";
		String keyFile = null;
		String key = null;
		
		// register and renew both submit an activation key, given either inline or as a file
		if (registerPresent || renewPresent) {
			// Giving both key sources is rejected before any file is read or request sent.
			if (keyFilePresent && keyPresent) {
				out.addError(new OutputError(22, "Only one of keyFile or key params can be provided"));
				return output;

			}
			// Giving neither is rejected too, so registerActivationKey always gets exactly one
			// non-null source.
			if (!keyFilePresent && !keyPresent) {
				out.addError(new OutputError(22, "One of keyFile or key params must be provided"));
				return output;
			}
			if (keyFilePresent) {
				keyFile = getParamTextValue(KEYFILE_PARAM_NAME,0);
			}
			if (keyPresent) {
				key = getParamTextValue(KEY_PARAM_NAME,0);
			}
			registerActivationKey(out, keyFile, key, cluster);
			return output;
		}
		
		// Billing is checked after register and renew; status inside billing reads settings,
		// otherwise the three rate values are sent as an update.
		if (billingPresent) {
			if (statusParamPresent) {
				getBillingStatus(out, cluster);
				return output;
			} else {
				updateBillingParameters(out, cluster);
				return output;
			}
		}
		// An unknown frequency only sets parseErr here, so status, mode and url still win over it
		// and the error is added only if none of them is present.
		if (frequencyParamPresent) {
			freqStr = getParamTextValue(FREQUENCY_PARAM_NAME,0);
			if (freqStr.equalsIgnoreCase("none")) {
				freq = CLDBProto.UsageEmailFrequency.EmailNone;
			} else if (freqStr.equalsIgnoreCase("daily")) {
				freq = CLDBProto.UsageEmailFrequency.EmailDaily;
			} else if (freqStr.equalsIgnoreCase("weekly")) {
				freq = CLDBProto.UsageEmailFrequency.EmailWeekly;
			} else if (freqStr.equalsIgnoreCase("monthly")) {
				freq = CLDBProto.UsageEmailFrequency.EmailMonthly;
			} else {
				parseErr = true;
			}
		}

		try {
			// Only one branch runs; with none of these parameters the output comes back empty.
			if (statusParamPresent) {
				getUsageStatus(out, cluster); 
			} else if (modeParamPresent) {
				updateExportMode(out, cluster);
			} else if (urlParamPresent) {
				updateUrl(out, cluster);
			} else if (frequencyParamPresent && !parseErr) {
				// Used as the customer address whenever customer-email is absent, so an update
				// always sends one.
				String custEmail = "customer@example.com";
				if (isParamPresent(CUST_EMAIL_PARAM_NAME)) {
					custEmail = getParamTextValue(CUST_EMAIL_PARAM_NAME, 0);
				}
				updateUsageEmailConfig(cluster, out, freq, custEmail);
			} else if (parseErr) {
				out.addError(new OutputError(22, "Invalid email frequency parameter" ));
			}
		}
		catch (Exception e)
		{
			// Every failure in the handlers, including their own CLIProcessingException, is
			// wrapped again with the original as cause.
			throw new CLIProcessingException("Exception in usage export", e);
		}
		return output;
	}
}
