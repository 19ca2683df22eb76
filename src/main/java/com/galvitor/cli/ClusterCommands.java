/*
 * Implements the "cluster" command tree of the CLI. Static CLICommand objects declare each
 * subcommand, its parameters and its handler class. The framework builds a ClusterCommands from
 * the parsed input and the matched command, then calls executeRealCommand, which dispatches on the
 * command name and on its parent's names. Most handlers build a protobuf request, send it to the
 * CLDB over RPC and turn the parsed reply into output nodes or errors; others read the local
 * hadoop version file, or read and write startup state through KSStateManager. Every handler
 * writes into the single OutputHierarchy created by executeRealCommand, and reads its parameters
 * through the base class's isParamPresent and getParam*Value helpers.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.zookeeper.KSStateManager;
import com.galvitor.cli.common.ClusterServicesUtils;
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
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.NoValueInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Each instance serves one invocation. The two fields keep the input and command given to the
 * constructor so that helpers such as VolumeMetricsCommand can be built from the same state.
 */
public class ClusterCommands extends CLIBaseClass implements CLIInterface {

    private static final String SETMODE_PARAM = "mode";
    private static final String FEATURE_NAME = "name";
    private static final String FEATURE_FORCE = "force";
    private static final String FEATURE_ENABLED = "enabled";
    private static final String FEATURE_DISABLED = "disabled";
    private static final String FEATURE_ALL = "all";
    /**
     * Splits the -name value of feature enable and feature list into several feature names, so
     * "a,b" becomes the list [a, b].
     */
    private static final String MULTI_ARG_SEP = ",";
    private static final String GET_MINMAX_PARAM = "getminmax";
    private static final String S3CONFIG_SUBCMD_NAME = "s3config";
    /**
     * executeRealCommand compares this case-insensitively with the parent command names to
     * recognise s3config subcommands. The check is needed because their names, such as set, would
     * otherwise fall into the mapreduce set branch.
     */
    private static final String S3SERVER_PARENT_CMD = "cluster" + " " + S3CONFIG_SUBCMD_NAME;
    private static final String S3SERVER_PARAM = "s3server";
    public static final String versionFilePath = "/hadoop/hadoopversion";


    /**
     * Holds the three values that readHadoopVersionFile produces. classic_version and default_mode
     * are given fixed values there, and only yarn_version comes from the file, so yarn_version
     * stays null when the file cannot be read.
     */
    public static class VersionFileContents {
        String classic_version;
        String yarn_version;
        String default_mode;
    }

    private static final String maprInstallPath = MapRCliUtil.getMapRInstallDir();
    /**
     * readHadoopVersionFile reads only the first line of this file under the install directory.
     */
    private static final String hadoopVersionLocalFile = maprInstallPath + "/hadoop/hadoopversion";
    private static final String daemonConfFile = maprInstallPath + "/conf/daemon.conf";
    private static final String CLASSIC_VERSION_TOKEN = "classic_version";
    private static final String YARN_VERSION_TOKEN = "yarn_version";
    private static final String DEFAULT_MODE_TOKEN = "default_mode";
	/**
	 * Compared with the parent names so that the status subcommand under "cluster services"
	 * reaches processServicesStatusSubCommand.
	 */
	private static final String SERVICES_COMMAND = "cluster services";
	private static final String SERVICES_ENABLE = "enable";
	private static final String SERVICES_STATUS = "status";
	/**
	 * Parameter name that processServicesCmd reads for the path of the key file sent as the token.
	 */
	private static final String SERVICES_TOKEN = "activationKey";

	private static final String STARTUP_SUBCMD_NAME = "startup";
	/**
	 * Parent-names string for the get and set subcommands under startup. Matching it before the
	 * name checks keeps these two from being handled as mapreduce get or set.
	 */
	private static final String STARTUP_PARENT_CMD = "cluster" + " " + STARTUP_SUBCMD_NAME;
	private static final String STARTUP_STATE_ALL_PARAM = "all";
	/**
	 * Serves both as the name of the startup get subcommand and as the parameter name that
	 * processStartupCommand checks with isParamPresent.
	 */
	private static final String STARTUP_GET_PARAM_NAME = "get";
	private static final String STARTUP_SET_PARAM_NAME = "set";
	private static final String STARTUP_ACTIVATION_KEY_PARAM_NAME = "activationkey";
	private static final String STARTUP_STATE_KS_PARAM = "enabled";
	private static final String STARTUP_STATE_USAGE_PARAM = "usage";
	private static final String STARTUP_STATE_CLUSTERID_PARAM = "clusterid";
	private static final String STARTUP_STATE_SSO_PARAM = "sso";
	private static final String STARTUP_STATE_RESOURCE_PARAM = "resource";
	private static final String STARTUP_STATE_OUT_PARAM = "file";
	/**
	 * Boolean parameter of startup set; when true, getActivationKey treats the activationkey value
	 * as a file path and reads the key from that file.
	 */
	private static final String STARTUP_STATE_ISFILE_PARAM = "is_file";

	private static final String ISSUERS_PARAM_NAME = "issuerendpoint";
	private static final String SSO_PROVIDER_PARAM_NAME = "providername";
	private static final String CLIENT_ID_PARAM_NAME = "clientid";
	private static final String CLIENT_SECRET_PARAM_NAME = "clientsecret";
	private static final String SSO_PROVIDER_CERT_FILE = "certfile";
	private static final String SSO_PROVIDER_CERT_BYTES = "certbytes";
	private static final String SHOW_CERT_PARAM_NAME = "showcert";

    private static final Logger LOG = Logger.getLogger(ClusterCommands.class);
    /**
     * Hidden subcommand, made invisible by setUsageInVisible(true). addAllContentsToOutput prints
     * all three version values for it, instead of only the default mode and its matching version.
     */
    private static final CLICommand mapreduceGetAllVersionCommand = new CLICommand(
            "getall",
            "Get MapReduce Version values",
            ClusterCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder().build(),
            null).setShortUsage("Shows the MapReduce version info").setUsageInVisible(true);

    private final static CLICommand mapreduceGetVersionCommand = new CLICommand(
            "get",
            "Get Cluster wide MapReduce default mode",
            ClusterCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder().build(),
            null).setShortUsage("Shows the current cluster MapReduce default version");

    /**
     * Declares a required mode parameter. In executeRealCommand the set branch builds its output
     * from readHadoopVersionFile through addContentsToOutput, the same as get.
     */
    private final static CLICommand mapreduceSetVersionCommand = new CLICommand(
            "set",
            "Set Cluster wide MapReduce default mode",
            ClusterCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(SETMODE_PARAM, new TextInputParameter(SETMODE_PARAM,
                            "Sets the default MapReduce default version <yarn>",
                            true, null))
                    .build(),
            null);

    /**
     * Usage-only parent: CLIUsageOnlyCommand handles the bare "mapreduce" command, and the three
     * children name ClusterCommands as their handler.
     */
    private final static CLICommand mapreduceCommands = new CLICommand(
            "mapreduce",
            "Get or Set Cluster wide MapReduce defaults such as version",
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand[] { mapreduceGetAllVersionCommand, //Hidden
                               mapreduceGetVersionCommand,
                               mapreduceSetVersionCommand });

	/**
	 * The s3server value is a comma-separated list of host:port pairs that replaces the whole list
	 * on the CLDB. processS3ConfigSet resolves each host to its IPs before sending.
	 */
	private final static CLICommand s3ConfigSetCommand = new CLICommand("set",
		"Set (replace) existing s3Server configurations with new list",
		ClusterCommands.class,
		CLICommand.ExecutionTypeEnum.NATIVE,
		new ImmutableMap.Builder()
			.put(S3SERVER_PARAM,
				new TextInputParameter(S3SERVER_PARAM, "<hostname:port> for s3 server", false, null))
			.build(),
		null);

	/**
	 * Takes one host:port pair; processS3ConfigAdd splits it on ":" and resolves the host before
	 * sending.
	 */
	private final static CLICommand s3ConfigAddCommand = new CLICommand("add",
		"Adds new s3Server configuration to existing s3 Server configurations",
		ClusterCommands.class,
		CLICommand.ExecutionTypeEnum.NATIVE,
		new ImmutableMap.Builder()
			.put(S3SERVER_PARAM,
				new TextInputParameter(S3SERVER_PARAM, "<hostname:port> for s3 server", false, null))
			.build(),
		null);

	/**
	 * Takes one host:port pair, parsed and resolved the same way as for add, so the resolved IPs
	 * are sent along with the hostname.
	 */
	private final static CLICommand s3ConfigRemoveCommand = new CLICommand("remove",
		"remove s3Server configuration from existing s3 Server configurations",
		ClusterCommands.class,
		CLICommand.ExecutionTypeEnum.NATIVE,
		new ImmutableMap.Builder()
			.put(S3SERVER_PARAM,
			new TextInputParameter(S3SERVER_PARAM, "<hostname:port> for s3 server", false, null))
			.build(),
		null);

    /**
     * Takes no parameters; processS3ConfigShow asks the CLDB for the current list and prints one
     * node per server.
     */
    private final static CLICommand s3ConfigShowCommand = new CLICommand("show",
		"display existing s3Server configurations",
		ClusterCommands.class,
		CLICommand.ExecutionTypeEnum.NATIVE,
		new ImmutableMap.Builder()
			.build(),
		null);


	/**
	 * Usage-only parent whose four children are matched through S3SERVER_PARENT_CMD rather than by
	 * their names alone.
	 */
	private final static CLICommand s3ConfigCommands = new CLICommand(S3CONFIG_SUBCMD_NAME,
		"Addd, Set or Remove s3 server instances to cldb",
		CLIUsageOnlyCommand.class,
		CLICommand.ExecutionTypeEnum.NATIVE,
		new CLICommand[] { 	s3ConfigSetCommand,
				   			s3ConfigAddCommand,
				   			s3ConfigRemoveCommand,
							s3ConfigShowCommand});

    /**
     * enableFeature enforces that exactly one of name and all is given. force defaults to false
     * when absent and is passed straight into the request.
     */
    final static CLICommand featureEnableCommand = new CLICommand(
            "enable",
            "usage: cluster feature enable [-name <feature name> | -force <true|false> | -all ]",
            ClusterCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(FEATURE_NAME, new TextInputParameter(FEATURE_NAME,
                            "feature name",
                            false, null))
                    .put(FEATURE_FORCE, new BooleanInputParameter(FEATURE_FORCE,
                            "<true|false> true enables depedency features too",
                            false, null))
                    .put(FEATURE_ALL, new NoValueInputParameter(FEATURE_ALL,
                            "all features",
                            false, false))
                    .build(),
            null).setShortUsage("Enables feature");

    /**
     * The enabled and disabled flags are not sent to the CLDB. formatMaprFeatureInfoList applies
     * them on the client side after the reply arrives.
     */
    final static CLICommand featureListCommand = new CLICommand(
            "list",
            "usage: cluster feature list [ -name <featurename> " +
                    "-type <cldb|mfs> -state <enabled|disabled> -class <v2|v3> ]",
            ClusterCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(FEATURE_NAME, new TextInputParameter(FEATURE_NAME,
                            "feature name",
                            false, null))
                    .put(FEATURE_ENABLED, new NoValueInputParameter(FEATURE_ENABLED,
                            "enabled features only",
                            false, false))
                    .put(FEATURE_DISABLED, new NoValueInputParameter(FEATURE_DISABLED,
                            "disabled features only",
                            false, false))
                    .build(),
            null).setShortUsage("Lists features on the cluster");

	/**
	 * The static block below fills this with the lowercased MinMaxAttributes names in enum order,
	 * joined by "|" inside brackets. Enum values X and YZ would give "[x|yz]". Java runs static
	 * initialisers in textual order, so the block must stay above infoCommand, which puts the
	 * string into its parameter help; placed below, the help would read null.
	 */
	static String supportedMinMaxEntities;
	static {

		StringBuilder sb = new StringBuilder();
		for (CLDBProto.MinMaxAttributes attrib : CLDBProto.MinMaxAttributes.values()) {
			// The first name goes in without a separator, so the result never starts with "|".
			if (sb.length() == 0) {
				sb.append(attrib.name().toLowerCase());
			} else {
				sb.append("|" + attrib.name().toLowerCase());
			}
		}
		supportedMinMaxEntities = "[" + sb.toString() + "]";
	}

	/**
	 * getminmax is required. Its value is a comma-separated list that processGetMinMax checks,
	 * case-insensitively, against the same enum names shown in the help.
	 */
	final static CLICommand infoCommand = new CLICommand(
		"info",
		"usage: cluster info getminmax <comma seperated list of entities>",
		ClusterCommands.class,
		CLICommand.ExecutionTypeEnum.NATIVE,
		new ImmutableMap.Builder()
			.put(GET_MINMAX_PARAM, new TextInputParameter(GET_MINMAX_PARAM,
				"list of entities to fetch min and max values from: " + supportedMinMaxEntities,
				true, null))
			.build(),
		null).setShortUsage(
		"returns cluster wide min and max values for given list of comma seperated entities");


    /**
     * Usage-only parent that groups feature enable and feature list.
     */
    public final static CLICommand featureCommand =
        new CLICommand(
            "feature",
            "Enable or List features on the cluster",
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand[] { featureEnableCommand, featureListCommand });

    /**
     * One string serves as both the long description and the short usage of getbillingusage.
     */
    private static String billingUsage
        = new StringBuilder()
        .append("cluster getbillingusage")
        .append(" -fileName <usage file path>")
        .append(" [-from <timeframe>]")
        .append(" [-till <timeframe>]")
        .append(" [-duration <duration in minutes>]")
        .append(" [-clearText <true|false>]")
        .toString();

    /**
     * fileName is the only required parameter. getbillingusage enforces that from is paired with
     * till or duration, and the framework parses duration as an integer.
     */
    public final static CLICommand getBillingUsageCommand = new CLICommand(
        "getbillingusage",
        billingUsage,
        ClusterCommands.class,
        CLICommand.ExecutionTypeEnum.NATIVE,
        new ImmutableMap.Builder()
        .put("from",
             new TextInputParameter("from",
                                    "start_time (UTC timestamp in millisecond or time in yyyy-MM-dd,HH:mm format)",
                                    false,
                                    null))
        .put("till",
             new TextInputParameter("till",
                                    "end_time (UTC timestamp in millisecond or time in yyyy-MM-dd,HH:mm format)",
                                    false,
                                    null))
        .put("duration",
             new IntegerInputParameter("duration",
                                       "duration (in minutes. Minimum value is 60 minutes)",
                                       false,
                                       null))
        .put("cluster",
             new TextInputParameter("cluster",
                                    "cluster name",
                                    false,
                                    null))
        .put("fileName",
             new TextInputParameter("fileName",
                                    "fileName (file path)",
                                    true,
                                    null))
        .put("clearText",
                new BooleanInputParameter("clearText",
                        "<true|false> true generates the file in clear text",
                        false,
                        null))
        .build(),
        null).setShortUsage(billingUsage);

    private static String meteringUsage
        = new StringBuilder()
        .append("cluster getmeteringusage")
        .append(" [-from <timeframe>]")
        .append(" [-till <timeframe>]")
        .append(" [-duration <duration in minutes>]")
        .toString();

    /**
     * Same time-window parameters as getbillingusage, without fileName or clearText.
     * getmeteringusage applies the same pairing rules before it delegates.
     */
    public final static CLICommand getMeteringUsageCommand = new CLICommand(
        "getmeteringusage",
        meteringUsage,
        ClusterCommands.class,
        CLICommand.ExecutionTypeEnum.NATIVE,
        new ImmutableMap.Builder()
        .put("from",
             new TextInputParameter("from",
                                    "start_time (UTC timestamp in millisecond or time in yyyy-MM-dd,HH:mm format)",
                                    false,
                                    null))
        .put("till",
             new TextInputParameter("till",
                                    "end_time (UTC timestamp in millisecond or time in yyyy-MM-dd,HH:mm format)",
                                    false,
                                    null))
        .put("duration",
             new IntegerInputParameter("duration",
                                       "duration (in minutes. Minimum value is 60 minutes)",
                                       false,
                                       null))
        .put("cluster",
             new TextInputParameter("cluster",
                                    "cluster name",
                                    false,
                                    null))
        .build(),
        null).setShortUsage(meteringUsage);

	private static String STATUS_USAGE = "status";

	private static String ENABLE_USAGE = "enable {false | true -token <token>}";


	/**
	 * Evaluates to "cluster services status" and serves as both the description and the short
	 * usage of the status subcommand.
	 */
	private static String SERVICE_USAGE = SERVICES_COMMAND + " " + SERVICES_STATUS;

	/**
	 * Declared with null parameters. executeRealCommand reaches its handler through the
	 * isServicesCmd parent-name check.
	 */
	public final static CLICommand statusSubCommand =
		new CLICommand(
			SERVICES_STATUS,
			SERVICE_USAGE,
			ClusterCommands.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			null
			).setShortUsage(SERVICE_USAGE);

	/**
	 * Unlike the usage-only groups, this parent names ClusterCommands as its handler. Run bare, it
	 * hits the empty "services" branch in executeRealCommand and returns empty output.
	 */
	public final static CLICommand serviceCommand = new CLICommand(
            "services",
			"enable, disable and status of the kill Switch command",
            ClusterCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
		new ImmutableMap.Builder()
			.build(),
		new CLICommand[]{statusSubCommand}
		).setShortUsage(SERVICE_USAGE);

	/**
	 * issuerendpoint and providername are required. certbytes is hidden and carries certificate
	 * text inline; setsso reads certfile first and uses certbytes only when certfile is absent.
	 */
	public final static CLICommand setSsoCommand = new CLICommand(
		"setssoconf",
		"set the cluster level SSO Params",
		ClusterCommands.class,
		CLICommand.ExecutionTypeEnum.NATIVE,
		    new ImmutableMap.Builder()
				    .put (ISSUERS_PARAM_NAME, new TextInputParameter(ISSUERS_PARAM_NAME, "issuers endpoint", true, null))
				    .put (SSO_PROVIDER_PARAM_NAME, new TextInputParameter(SSO_PROVIDER_PARAM_NAME, "sso provider name keycloak | okta", true, null))
				    .put (CLIENT_ID_PARAM_NAME, new TextInputParameter(CLIENT_ID_PARAM_NAME, "client's id", false, null))
				    .put (CLIENT_SECRET_PARAM_NAME, new TextInputParameter(CLIENT_SECRET_PARAM_NAME, "client's secret", false, null))
				    .put (SSO_PROVIDER_CERT_FILE, new TextInputParameter(SSO_PROVIDER_CERT_FILE, "sso certificate", false, null))
				    .put (SSO_PROVIDER_CERT_BYTES, new TextInputParameter(SSO_PROVIDER_CERT_BYTES, "sso certificate", false, null).setInvisible(true))
				    .build(),
		null
                    ).setShortUsage("");


	/**
	 * The hidden showcert flag must be present and true for getsso to include the certificate text
	 * in its output.
	 */
	public final static CLICommand getSsoCommand = new CLICommand(
		"getssoconf",
		"fetches the cluster level SSO params",
		ClusterCommands.class,
		CLICommand.ExecutionTypeEnum.NATIVE,
		new ImmutableMap.Builder()
			.put(SHOW_CERT_PARAM_NAME, new BooleanInputParameter(SHOW_CERT_PARAM_NAME,
				"show certificate", false, null).setInvisible(true))
			.build(),
		null
                    ).setShortUsage("");

	/**
	 * Takes no parameters; resetsso sends only the user credentials.
	 */
	public final static CLICommand resetSsoCommand = new CLICommand(
		"resetssoconf",
		"fetches the cluster level SSO params",
		ClusterCommands.class,
		CLICommand.ExecutionTypeEnum.NATIVE,
		    new ImmutableMap.Builder()
				    .build(),	
		null).setShortUsage("");

	/**
	 * resource is required and selects which startup value processGetState prints. file, when
	 * given, sends the output to that file instead.
	 */
	public final static CLICommand getStartupStateCommand = new CLICommand(
	    STARTUP_GET_PARAM_NAME,
	    "fetches the KSState(startup) parameters from zookeeper",
	    ClusterCommands.class,
	    CLICommand.ExecutionTypeEnum.NATIVE,
	    new ImmutableMap.Builder()
		    .put (STARTUP_STATE_RESOURCE_PARAM, new TextInputParameter (STARTUP_STATE_RESOURCE_PARAM, "[" + STARTUP_STATE_KS_PARAM +
		                    " | " + STARTUP_STATE_USAGE_PARAM + " | " + STARTUP_STATE_CLUSTERID_PARAM + " | " +
		                    STARTUP_STATE_SSO_PARAM + " | " + STARTUP_ACTIVATION_KEY_PARAM_NAME +
		                    " | " + STARTUP_STATE_ALL_PARAM + "]", true, null))
		    .put (STARTUP_STATE_OUT_PARAM, new TextInputParameter (STARTUP_STATE_OUT_PARAM, "outfile", false, null))
		    .build(),
	    null).setShortUsage("cluster " + STARTUP_SUBCMD_NAME + " " + STARTUP_GET_PARAM_NAME + " -resource [" + STARTUP_ACTIVATION_KEY_PARAM_NAME + "|usage|enabled|clusterid|sso|all] -file <FILE>");;

	/**
	 * is_file defaults to false, so the activationkey value is taken literally unless is_file is
	 * set to true.
	 */
	public final static CLICommand setStartupStateCommand = new CLICommand(STARTUP_SET_PARAM_NAME,
			"sets the KSState(startup) parameters in zookeeper",
			ClusterCommands.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder()
				.put (STARTUP_ACTIVATION_KEY_PARAM_NAME, new TextInputParameter (STARTUP_ACTIVATION_KEY_PARAM_NAME, "new activation key", false, null))
				.put (STARTUP_STATE_ISFILE_PARAM, new BooleanInputParameter(STARTUP_STATE_ISFILE_PARAM, "true|false", false, false))
				.build(), null).setShortUsage("cluster " + STARTUP_SUBCMD_NAME + " " + STARTUP_SET_PARAM_NAME + " " + "-" + STARTUP_ACTIVATION_KEY_PARAM_NAME + " ACTIVATONKEY " + STARTUP_STATE_ISFILE_PARAM + " [true|false]");

	/**
	 * Usage-only parent that groups startup get and set, both matched through STARTUP_PARENT_CMD.
	 */
	public final static CLICommand startupCommand =
		new CLICommand(
			STARTUP_SUBCMD_NAME,
			"get, set kill Switch state values in zookeeper",
			CLIUsageOnlyCommand.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder()
				.build(),
			new CLICommand[]{getStartupStateCommand, setStartupStateCommand}
		).setShortUsage("");


    /**
     * Root of the tree. It also mounts the gateway and query-service command groups declared in
     * other classes, which do not name ClusterCommands as their handler.
     */
    public final static CLICommand clusterCommands = new CLICommand(
            "cluster",
            "set and get cluster wide info",
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand[] { mapreduceCommands, DbGatewayCommands.gatewayCommands,featureCommand, infoCommand, 
                DbQueryServiceCommands.queryServiceCommands, s3ConfigCommands, getBillingUsageCommand, getMeteringUsageCommand, serviceCommand,
				startupCommand, setSsoCommand, getSsoCommand, resetSsoCommand} )
		       .setShortUsage("cluster [mapreduce [get|set] | gateway | feature [enable|list] | info getminmax | s3config " +
				       "[set|add|remove|show] | getbillingusage [from|till|duration|fileName] | services status | setssoconf " +
				       "| getssoconf | resetssoconf] | getmeteringusage [from|till|duration] | startup [get -resource " +
				       "[enabled|activationkey|usage|sso|clusterid|all]|set -activationkey <Key>]]");

    private ProcessedInput processedInput;
    private CLICommand cliCommand;

    /**
     * Keeps its own copies of the input and command because VolumeMetricsCommand is built from
     * them in the usage handlers.
     */
    public ClusterCommands(ProcessedInput processedInput, CLICommand cliCommand) {
        super(processedInput, cliCommand);
        this.processedInput = processedInput;
        this.cliCommand = cliCommand;
    }

    /**
     * Parent-name checks run before name checks, because the names set, get and status are shared.
     * s3config is matched first and returns at once, startup comes next, and the remaining
     * branches then see the mapreduce set and get. Handler failures are reported as errors on oh
     * and the output is still returned. The exception is a CLIProcessingException raised by a
     * handler, which propagates.
     */
    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
        CommandOutput output = new CommandOutput();
        output.setOutput(oh);

	String cmd = cliCommand.getCommandName();
	// The constants compared below assume the names above the command are joined by spaces, in the
	// form "cluster s3config" for s3config set.
	String parentNames = cliCommand.getParentCommand().getParentCommandNames();
	boolean isS3ConfigCmd = S3SERVER_PARENT_CMD.equalsIgnoreCase(parentNames);
	boolean isServicesCmd = SERVICES_COMMAND.equalsIgnoreCase(parentNames);
	boolean isStartupCmd = STARTUP_PARENT_CMD.equalsIgnoreCase(parentNames);
	LOG.debug("Parent Command: " + parentNames);

	if (isS3ConfigCmd) {
		processS3ConfigCmd(oh, cmd);
        	return output;
	}

	// Must stay ahead of the get and set name checks; otherwise startup get would print the hadoop
	// version data.
	if (isStartupCmd){
		processStartupCommand(oh, cmd);
	} else 	if (cmd.equalsIgnoreCase("set")) {
	    addContentsToOutput(oh, readHadoopVersionFile());
        } else if (cmd.equalsIgnoreCase("get")) {
	    VersionFileContents contents = readHadoopVersionFile();
	    if (contents != null) {
                addContentsToOutput(oh, contents);
            }
        } else if (cmd.equalsIgnoreCase("getall")) {
	    VersionFileContents contents = readHadoopVersionFile();
	    if (contents != null) {
                addAllContentsToOutput(oh, contents);
            }
        }else if (cmd.equalsIgnoreCase("enable")) {
            enableFeature(oh);
	    LOG.error("enable: cluster feature " + cmd);
        } else if (cmd.equalsIgnoreCase("list")) {
            listFeatures(oh);
	    LOG.error("list: cluster feature " + cmd);
        } else if (cmd.equalsIgnoreCase("info")) {
            processInfo(oh);
	    LOG.error("info: " + cmd);
        } else if (cmd.equalsIgnoreCase("getbillingusage") ) {
            getbillingusage(oh);
        } else if (cmd.equalsIgnoreCase("getmeteringusage") ) {
            getmeteringusage(oh);
        } else if (isServicesCmd) {
		processServicesStatusSubCommand(oh, cmd);
	} else if (cmd.equalsIgnoreCase("services")) {
		// the bare services command has no action of its own
	} else if (cmd.equalsIgnoreCase("getssoconf")) {
		getsso(oh);
	} else if (cmd.equalsIgnoreCase("setssoconf")) {
		setsso(oh);
	} else if (cmd.equalsIgnoreCase("resetssoconf")) {
		resetsso(oh);
	}
        return output;
    }

    /**
     * Fetches the SSO settings from the CLDB. A null reply becomes error 10003. A non-zero status
     * becomes an error that carries the reply's message, or Errno.toString of the status when no
     * message is set. On success one node is added with a child for each field the reply has set.
     */
    private void getsso(CommandOutput.OutputHierarchy oh) throws CLIProcessingException {
	CLDBProto.SsoGetConfigRequest.Builder req = CLDBProto.SsoGetConfigRequest.newBuilder();

	req.setCreds(getUserCredentials());
	byte[] data = null;
	try {
            // sendRequest returns the raw reply bytes. Any exception it throws is logged and
            // rethrown wrapped, so no output node is added in that case.
            data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.SsoGetConfigProc.getNumber(), req.build(), CLDBProto.SsoGetConfigResponse.class);
            } catch (Exception e) {
            LOG.error("Caught Exception while sendRequest. " + e.getMessage(), e);
            throw new CLIProcessingException(e);
            }
	
	if (data == null) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Couldn't connect to the CLDB service. Check for CLDB process"));
            return ;
            } else {

            CLDBProto.SsoGetConfigResponse resp = null;
            try {
                resp = CLDBProto.SsoGetConfigResponse.parseFrom(data);
            } catch(InvalidProtocolBufferException e) {
                LOG.error("Exception while parsing response");
                throw new CLIProcessingException("InvalidProtocolBufferException " + e);
            }
            // A failed status returns early, so the reply's SSO params are read only when the CLDB
            // reported success.
            if (resp.getStatus() != 0) {
                if (resp.hasErrMsg()) {
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
	    	 } else {
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), Errno.toString(resp.getStatus())));
                }
                return;
            }
	    CommandOutput.OutputHierarchy.OutputNode outputNode = new CommandOutput.OutputHierarchy.OutputNode();
	    CLDBProto.SsoConfigParams ssoParams = resp.getSsoParams();
	    if (ssoParams.hasIssuer()) {
		    outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(ISSUERS_PARAM_NAME,  ssoParams.getIssuer()));
	    }
	    if (ssoParams.hasType()) {
		    outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(SSO_PROVIDER_PARAM_NAME,  ssoParams.getType()));
	    }
	    if (ssoParams.hasClientId()) {
		    outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(CLIENT_ID_PARAM_NAME,  ssoParams.getClientId()));
	    }
	    if (ssoParams.hasClientSecret()) {
		    outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(CLIENT_SECRET_PARAM_NAME,  ssoParams.getClientSecret()));
	    }
	    // All three conditions are needed. The certificate bytes are turned back into text with
	    // the platform default charset and trimmed, mirroring how setsso stored them.
	    if (isParamPresent(SHOW_CERT_PARAM_NAME) && getParamBooleanValue(SHOW_CERT_PARAM_NAME, 0) && ssoParams.hasCertificate()) {
		    outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(SSO_PROVIDER_CERT_BYTES,  new String(ssoParams.getCertificate().toByteArray()).trim()));
	    }
	    oh.addNode(outputNode);
	    return ;
	}
    }

    /**
     * Copies each SSO parameter that is present into SsoConfigParams and sends the result with the
     * user credentials. Local validation errors return before any RPC. A reply with status 0 adds
     * a success message node; a non-zero status adds an error built from errMsg or from
     * Errno.toString.
     */
    private void setsso(CommandOutput.OutputHierarchy oh) throws CLIProcessingException {
	CLDBProto.SsoSetConfigRequest.Builder req = CLDBProto.SsoSetConfigRequest.newBuilder();
	CLDBProto.SsoConfigParams.Builder ssoCfg = CLDBProto.SsoConfigParams.newBuilder();
	boolean paramPresent = false;

	if (isParamPresent(ISSUERS_PARAM_NAME)) {
		String issuer = getParamTextValue(ISSUERS_PARAM_NAME, 0);
		//remove trailing slash
		if (issuer.endsWith("/")) {
			issuer = issuer.substring(0, issuer.length() - 1);
		}
		ssoCfg.setIssuer(issuer);
		paramPresent = true;
		
	}
	if (isParamPresent(SSO_PROVIDER_PARAM_NAME)) {
		//check type
		String type = getParamTextValue(SSO_PROVIDER_PARAM_NAME, 0).toLowerCase();
		// The provider name is lowercased before the check, so any letter case of the two accepted
		// names is stored lowercased. Any other value stops the command with EINVAL and sends
		// nothing.
		if (type.equals("okta") || type.equals("keycloak")) {
			ssoCfg.setType(type);
			paramPresent = true;
		}
		else {
			oh.addError(new OutputError(Errno.EINVAL, "invalid sso provider type"));
			return ;
		}
	}
	if (isParamPresent(CLIENT_ID_PARAM_NAME)) {
		ssoCfg.setClientId(getParamTextValue(CLIENT_ID_PARAM_NAME, 0));
		paramPresent = true;
		
	}
	if (isParamPresent(CLIENT_SECRET_PARAM_NAME)) {
		ssoCfg.setClientSecret(getParamTextValue(CLIENT_SECRET_PARAM_NAME, 0));
		paramPresent = true;
		
	}
	// certfile wins over certbytes because of the else-if below. The file is read as UTF-8 by
	// Files.readString, trimmed, and stored as bytes using getBytes with the platform default
	// charset.
	if (isParamPresent(SSO_PROVIDER_CERT_FILE)) {
		try {
			String certStr = Files.readString(Path.of(getParamTextValue(SSO_PROVIDER_CERT_FILE, 0)));
			certStr = certStr.trim();
			ssoCfg.setCertificate(ByteString.copyFrom(certStr.getBytes()));
			paramPresent = true;
		} catch (IOException | CLIProcessingException e) {
			String err = "Could not read cert file " + getParamTextValue(SSO_PROVIDER_CERT_FILE, 0);
			oh.addError(new OutputError(Errno.EINVAL, err));
			LOG.error(err + e.getMessage());
			LOG.debug(e.toString());
			return ;

		}
	}
	else if (isParamPresent(SSO_PROVIDER_CERT_BYTES)) {
		String certStr = getParamTextValue(SSO_PROVIDER_CERT_BYTES, 0).trim();
		ssoCfg.setCertificate(ByteString.copyFrom(certStr.getBytes()));
		paramPresent = true;
	}

	req.setCreds(getUserCredentials());
	// Without any parameter the request carries only credentials and no SsoConfigParams, leaving
	// the CLDB to decide what an empty set means.
	if (paramPresent) {
		req.setSsoParams(ssoCfg.build());
	}
	byte[] data = null;
	try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.SsoSetConfigProc.getNumber(), req.build(), CLDBProto.SsoSetConfigResponse.class);
            } catch (Exception e) {
            LOG.error("Caught Exception while sendRequest. " + e.getMessage(), e);
            throw new CLIProcessingException(e);
            }
	
	if (data == null) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Couldn't connect to the CLDB service. Check for CLDB process"));
            return ;
            } else {

            CLDBProto.SsoSetConfigResponse resp = null;
            try {
                resp = CLDBProto.SsoSetConfigResponse.parseFrom(data);
            } catch(InvalidProtocolBufferException e) {
                LOG.error("Exception while parsing response");
                throw new CLIProcessingException("InvalidProtocolBufferException " + e);
            }
            if (resp.getStatus() != 0) {
                if (resp.hasErrMsg()) {
		 oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
		 } else {
		 oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), Errno.toString(resp.getStatus())));
                }
            } else {
		CommandOutput.OutputHierarchy.OutputNode outputNode = new CommandOutput.OutputHierarchy.OutputNode();
		outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("status", "SUCCESS: SSO configuartion set on CLDB."));
                oh.addNode(outputNode);
            }
        }
    }

    /**
     * Sends a reset request that carries only the user credentials. Reply handling matches getsso:
     * a null reply gives 10003, and a non-zero status gives errMsg or Errno.toString. On success
     * it adds a node with a status message.
     */
    private void resetsso(CommandOutput.OutputHierarchy oh) throws CLIProcessingException {
	CLDBProto.SsoResetConfigRequest.Builder req = CLDBProto.SsoResetConfigRequest.newBuilder();


	req.setCreds(getUserCredentials());
	byte[] data = null;
	try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.SsoResetConfigProc.getNumber(), req.build(), CLDBProto.SsoResetConfigResponse.class);
            } catch (Exception e) {
            LOG.error("Caught Exception while sendRequest. " + e.getMessage(), e);
            throw new CLIProcessingException(e);
            }
	
	if (data == null) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Couldn't connect to the CLDB service. Check for CLDB process"));
            return ;
            } else {

            CLDBProto.SsoResetConfigResponse resp = null;
            try {
                resp = CLDBProto.SsoResetConfigResponse.parseFrom(data);
            } catch(InvalidProtocolBufferException e) {
                LOG.error("Exception while parsing response");
                throw new CLIProcessingException("InvalidProtocolBufferException " + e);
            }
            if (resp.getStatus() != 0) {
                if (resp.hasErrMsg()) {
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
	    	 } else {
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), Errno.toString(resp.getStatus())));
                }
                return;
            }
	    CommandOutput.OutputHierarchy.OutputNode outputNode = new CommandOutput.OutputHierarchy.OutputNode();
	    outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("status", "SUCCESS: SSO configuartion reset on CLDB."));
	    oh.addNode(outputNode);
	    return ;
	}
    }

	/**
	 * Acts only when the subcommand name is status, compared case-insensitively; any other name
	 * returns with no output. Every exception from showServicesStatus, checked or not, is rethrown
	 * as CLIProcessingException with the cause attached.
	 */
	private void processServicesStatusSubCommand(CommandOutput.OutputHierarchy oh, String cmd) throws
		CLIProcessingException {
		if (oh == null || cmd == null) {
			return;
		}
		if (cmd.equalsIgnoreCase(SERVICES_STATUS)) {
			try  {
				showServicesStatus(oh);
			} catch (Exception err) {
				throw new CLIProcessingException("Exception in cluster services status ", err);
			}
		}
	}

	/**
	 * Reads the enable parameter as text and picks one of four outcomes, comparing
	 * case-insensitively. "true" with an activationKey enables services using the key file.
	 * "false" disables them and ignores any key. "true" without a key adds EINVAL, and any other
	 * value such as "yes" adds EINVAL too.
	 */
	private void processServicesCmd(CommandOutput.OutputHierarchy oh) throws
		CLIProcessingException {

		boolean parseErr = false;
		boolean isTokenPresent = isParamPresent(SERVICES_TOKEN);
		String enableStr = getParamTextValue("enable", 0);
		if (enableStr.equalsIgnoreCase("true") && isTokenPresent) {
			String keyFile = getParamTextValue(SERVICES_TOKEN, 0);
			try  {
				enableServices(oh, keyFile);
			} catch (Exception err) {
				throw new CLIProcessingException("Exception in cluster services", err);
			}
		}
		else if (enableStr.equalsIgnoreCase("false")) {
			try  {
				disableServices(oh);
			} catch (Exception err) {
				throw new CLIProcessingException("Exception in cluster services", err);
			}
		} else if (enableStr.equalsIgnoreCase("true") && !isTokenPresent) {
			oh.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, 
				"Activation key must be provided with this option"));
	 	} else {
			oh.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL,
				"Invalid enable parameter value"));
		}

		return ;
	}

    /**
     * Sends a ClusterServicesRequest with enableServices set to false. A null reply adds error
     * 10003 and a non-zero status adds the reply's error. Status 0 adds a node whose status child
     * reads DISABLED.
     */
    private void disableServices(CommandOutput.OutputHierarchy oh)
            throws CLIProcessingException {

        CLDBProto.ClusterServicesRequest.Builder req = CLDBProto.ClusterServicesRequest.newBuilder();
        CommandOutput.OutputHierarchy.OutputNode outputNode = new CommandOutput.OutputHierarchy.OutputNode();

        req.setCreds(getUserCredentials());
	req.setEnableServices(false);
	byte[] data = null;
	try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ClusterServicesProc.getNumber(), req.build(), CLDBProto.ClusterServicesResponse.class);
            } catch (Exception e) {
            LOG.error("Caught Exception while sendRequest. " + e.getMessage(), e);
            throw new CLIProcessingException(e);
            }
	
	if (data == null) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10003,
                "Null response ...check cldb logs"));
            return ;
            } else {

            CLDBProto.ClusterServicesResponse resp = null;
            try {
                resp = CLDBProto.ClusterServicesResponse.parseFrom(data);
            } catch(InvalidProtocolBufferException e) {
                LOG.error("Exception while parsing response");
                throw new CLIProcessingException("InvalidProtocolBufferException " + e);
            }
            if (resp.getStatus() != 0) {
                if (resp.hasErrMsg()) {
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
	    	 } else {
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), Errno.toString(resp.getStatus())));
                }
            } else {
		outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("status", "DISABLED"));
                oh.addNode(outputNode);
            }
        }
    }

    /**
     * Reads the whole key file into a string with the platform default charset and sends it as the
     * token, with enableServices set to true. A read failure throws a CLIProcessingException that
     * carries only the localized message. A successful reply adds a status node reading ENABLED.
     */
    private void enableServices(CommandOutput.OutputHierarchy oh, String keyFile)
            throws CLIProcessingException {

        CLDBProto.ClusterServicesRequest.Builder req = CLDBProto.ClusterServicesRequest.newBuilder();
        CommandOutput.OutputHierarchy.OutputNode outputNode = new CommandOutput.OutputHierarchy.OutputNode();

	String jsonString = "";
	try {
		jsonString = new String(Files.readAllBytes(Paths.get(keyFile)));
	} catch (Exception err) {
		throw new CLIProcessingException("Exception " + err.getLocalizedMessage());
	}

        req.setCreds(getUserCredentials());
	req.setEnableServices(true);
	req.setToken(jsonString);
	byte[] data = null;
	try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ClusterServicesProc.getNumber(), req.build(), CLDBProto.ClusterServicesResponse.class);
            } catch (Exception e) {
            LOG.error("Caught Exception while sendRequest. " + e.getMessage(), e);
            throw new CLIProcessingException(e);
            }
	
	if (data == null) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10003,
                "Null response ...check cldb logs"));
            return ;
            } else {

            CLDBProto.ClusterServicesResponse resp = null;
            try {
                resp = CLDBProto.ClusterServicesResponse.parseFrom(data);
            } catch(InvalidProtocolBufferException e) {
                LOG.error("Exception while parsing response");
                throw new CLIProcessingException("InvalidProtocolBufferException " + e);
            }
            if (resp.getStatus() != 0) {
                if (resp.hasErrMsg()) {
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
	    	 } else {
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), Errno.toString(resp.getStatus())));
                }
            } else {
		outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("status", "ENABLED"));
                oh.addNode(outputNode);
            }
        }
    }

    /**
     * Sends a ClusterServicesRequest that leaves enableServices unset, unlike the enable and
     * disable paths. The reply's ClusterServicesInfo.servicesEnabled flag is shown as ENABLED or
     * DISABLED under a node named servicesStatus.
     */
    private void showServicesStatus(CommandOutput.OutputHierarchy oh)
            throws CLIProcessingException {

        CLDBProto.ClusterServicesRequest.Builder req = CLDBProto.ClusterServicesRequest.newBuilder();
        CommandOutput.OutputHierarchy.OutputNode outputNode = new CommandOutput.OutputHierarchy.OutputNode("servicesStatus");

        req.setCreds(getUserCredentials());
	byte[] data = null;
	try {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ClusterServicesProc.getNumber(), req.build(), CLDBProto.ClusterServicesResponse.class);
            } catch (Exception e) {
            LOG.error("Caught Exception while sendRequest. " + e.getMessage(), e);
            throw new CLIProcessingException(e);
            }
	
	if (data == null) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10003,
                "Null response ...check cldb logs"));
            return ;
            } else {

            CLDBProto.ClusterServicesResponse resp = null;
            try {
                resp = CLDBProto.ClusterServicesResponse.parseFrom(data);
            } catch(InvalidProtocolBufferException e) {
                LOG.error("Exception while parsing response");
                throw new CLIProcessingException("InvalidProtocolBufferException " + e);
            }
            if (resp.getStatus() != 0) {
                if (resp.hasErrMsg()) {
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
	    	 } else {
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), Errno.toString(resp.getStatus())));
                }
            } else {
		CLDBProto.ClusterServicesInfo csi = resp.getClusterServicesInfo();
		outputNode.addNode(new CommandOutput.OutputHierarchy.OutputNode("status", csi.getServicesEnabled() ? "ENABLED" : "DISABLED"));
                oh.addNode(outputNode);
            }
        }
    }

    /**
     * Checks how the time window was given, then delegates to VolumeMetricsCommand.getVolUsage,
     * which writes into the same oh. from with neither till nor duration is rejected, and till or
     * duration without from is rejected. No window at all, or from with till or duration, is
     * passed through. Any exception from the delegate becomes error 10003 with its localized
     * message.
     */
    public void getmeteringusage(CommandOutput.OutputHierarchy oh) {
        /* Create CommandOutput Object
         */
        CommandOutput commandOutput = new CommandOutput(oh);
        VolumeMetricsCommand vmc = new VolumeMetricsCommand(processedInput, cliCommand);

        if (isParamPresent("from") &&
            !isParamPresent("till") && !isParamPresent("duration")) {
            String msg = "Invalid paramaters. Either till or duration must be included with from";
            LOG.error(msg);
            oh.addError(new OutputError(Errno.EINVAL, msg));
            return;
        }

        if ((isParamPresent("till") || isParamPresent("duration")) &&
            !isParamPresent("from")) {
            String msg = "Invalid paramaters. Parameter from must be included with till and duration";
            LOG.error(msg);
            oh.addError(new OutputError(Errno.EINVAL, msg));
            return;
        }

        try {
            vmc.getVolUsage(oh);
        } catch (Exception e) {
            oh.addError(new OutputError(10003, e.getLocalizedMessage()));
        }
    }

    /**
     * Applies the same window checks as getmeteringusage, then asks VolumeMetricsCommand to write
     * the usage file named by fileName. isFrom tells the generator whether a window was given, and
     * clearText is false unless the parameter is present and true. Exceptions become error 10003.
     */
    public void getbillingusage(CommandOutput.OutputHierarchy oh) {
        /* Create CommandOutput Object
         */
        CommandOutput commandOutput = new CommandOutput(oh);
        VolumeMetricsCommand vmc = new VolumeMetricsCommand(processedInput, cliCommand);

        if (isParamPresent("from") && 
            !isParamPresent("till") && !isParamPresent("duration")) {
            String msg = "Invalid paramaters. Either till or duration must be included with from";
            LOG.error(msg);
            oh.addError(new OutputError(Errno.EINVAL, msg));
            return;
        }

        if ((isParamPresent("till") || isParamPresent("duration")) &&
            !isParamPresent("from")) {
            String msg = "Invalid paramaters. Parameter from must be included with till and duration";
            LOG.error(msg);
            oh.addError(new OutputError(Errno.EINVAL, msg));
            return;
        }

        try {
            // generate the accounting file
            boolean isFrom = isParamPresent("from");
            String file = getParamTextValue("fileName", 0); 
            boolean hasClearText = isParamPresent("clearText"); 
            boolean clearText = hasClearText ? getParamBooleanValue("clearText", 0) : false; 
            vmc.generateMetricUsgaeFile(oh, file, isFrom, clearText);
        } catch (Exception e) {
            oh.addError(new OutputError(10003, e.getLocalizedMessage()));
        }
    }

    /**
     * Routes on the subcommand name alone, compared case-insensitively. The caller has already
     * confirmed the parent is s3config. An unknown name falls through and adds nothing.
     */
    private void processS3ConfigCmd(CommandOutput.OutputHierarchy oh, String cmd) throws CLIProcessingException {

		if (oh == null || cmd == null) {
			return;
		}
		if (cmd.equalsIgnoreCase("set")) {
			processS3ConfigSet(oh);
		} else if (cmd.equalsIgnoreCase("add")) {
			processS3ConfigAdd(oh);
		} else if (cmd.equalsIgnoreCase("remove")) {
			processS3ConfigRemove(oh);
		} else if (cmd.equalsIgnoreCase("show")) {
			processS3ConfigShow(oh);
		}
	}


	/**
	 * Resolves hostname with getHostIps and packs every address with the port into one IPPort. A
	 * host that resolves to no address yields null, which callers report as EINVAL. A non-numeric
	 * port throws NumberFormatException out of this method.
	 */
	private CLDBProto.S3ServerConfigProperties makeS3ServerConfigProperties(String hostname, String port) {

		List<CLDBRpcCommonUtils.IpAddr> hostIps = MapRCliUtil.getHostIps(hostname);
		if (hostIps.size() > 0) {
			CLDBRpcCommonUtils.IpPort ipPort = new CLDBRpcCommonUtils.IpPort(hostIps, Integer.parseInt(port));
			return CLDBProto.S3ServerConfigProperties.newBuilder().setHostname(hostname)
				.setIpPort(ipPort.toIPPort()).build();
		} else {
			return null;
		}
	}

	/**
	 * Builds the full replacement list. The value "h1:9000,h2:9001" gives two entries, while "h1"
	 * splits into one part and fails with EINVAL. Any bad or unresolvable pair abandons the whole
	 * command before anything is sent. If s3server is absent, the request goes out with an empty
	 * server list.
	 */
	private void processS3ConfigSet(CommandOutput.OutputHierarchy oh) throws CLIProcessingException {
		CLDBProto.S3ServerConfigSetRequest.Builder req = CLDBProto.S3ServerConfigSetRequest.newBuilder()
			.setCreds(getUserCredentials());

		if (isParamPresent(S3SERVER_PARAM)) {

			String[] multiple_hosts = getParamTextValue(S3SERVER_PARAM,0).split(",");
			for (String single_host : multiple_hosts) {
				String[] pair = single_host.split(":");
				if (pair.length != 2) {
					LOG.error("Invalid <hostname:port> pair " + Arrays.toString(pair));
					oh.addError(new OutputError(Errno.EINVAL, "Invalid <hostname:port> pair " + Arrays.toString(pair)));
					return ;
				}
				CLDBProto.S3ServerConfigProperties s3ServerProps = makeS3ServerConfigProperties(pair[0], pair[1]);
				if (s3ServerProps == null) {
					LOG.error("s3Config set failed to resolve host " + single_host);
					oh.addError(new OutputError(Errno.EINVAL, "s3config set failed to resolve host " + single_host));
					return ;
				}
				req.addS3Servers(s3ServerProps);
			}
		}
		// A null result means no reply, reported as 10009. For an unknown procId
		// sendRequestInternal also returns null after adding its own error, but every proc passed
		// here is mapped.
		byte[] data = sendRequestInternal(CLDBProto.CLDBProg.S3ServerConfigSetProc, req.build(), oh);
		if (data == null) {
			oh.addError(new OutputError(10009, "Couldn't connect to the CLDB service"));
			return;
		}

		CLDBProto.S3ServerConfigSetResponse resp = null;
		try {
			resp = CLDBProto.S3ServerConfigSetResponse.parseFrom(data);
		} catch (com.google.protobuf.InvalidProtocolBufferException ipbe) {
			oh.addError(new OutputError(Errno.EINVAL, "error parsing s3Config set response."));
			LOG.error("s3Config set failed. Exception parsing s3Config set response.", ipbe);
			return;
		}

		// Success produces no output node; only a log line records it.
		if (resp.getStatus() == 0) {
			LOG.info("s3 servers set to new values");
		} else {
			LOG.error("Failed to set s3 servers. Error " + resp.getErrMsg());
			oh.addError(new OutputError(resp.getStatus(), resp.getErrMsg()));
		}

	}


	/**
	 * Accepts exactly one pair, because a value such as "h1:1,h2:2" is not split on commas. It
	 * splits on ":" into three parts and fails the length check with EINVAL. The host string is
	 * kept for the success log line.
	 */
	private void processS3ConfigAdd(CommandOutput.OutputHierarchy oh) throws CLIProcessingException {

		CLDBProto.S3ServerConfigAddRequest.Builder req = CLDBProto.S3ServerConfigAddRequest.newBuilder()
			.setCreds(getUserCredentials());

		String host = null;
		if (isParamPresent(S3SERVER_PARAM)) {

			host = getParamTextValue(S3SERVER_PARAM,0);
			String[] pair = host.split(":");
			if (pair.length != 2) {
				LOG.error("Invalid <hostname:port> pair " + Arrays.toString(pair));
					oh.addError(new OutputError(Errno.EINVAL, "Invalid <hostname:port> pair " + Arrays.toString(pair)));
				return ;
			}
			CLDBProto.S3ServerConfigProperties s3ServerProps = makeS3ServerConfigProperties(pair[0], pair[1]);
			if (s3ServerProps == null) {
				LOG.error("s3Config add failed to resolve host " + host);
				oh.addError(new OutputError(Errno.EINVAL, "s3config add failed to resolve host " + host));
				return ;
			}
			req.setS3Server(s3ServerProps);
		}
		byte[] data = sendRequestInternal(CLDBProto.CLDBProg.S3ServerConfigAddProc, req.build(), oh);
		if (data == null) {
			oh.addError(new OutputError(10009, "Couldn't connect to the CLDB service"));
			return;
		}

		CLDBProto.S3ServerConfigAddResponse resp = null;
		try {
			resp = CLDBProto.S3ServerConfigAddResponse.parseFrom(data);
		} catch (com.google.protobuf.InvalidProtocolBufferException ipbe) {
			oh.addError(new OutputError(Errno.EINVAL, "error parsing s3Config add response."));
			LOG.error("s3Config add failed. Exception parsing s3Config add response.", ipbe);
			return;
		}

		if (resp.getStatus() == 0) {
			LOG.info("added s3 server to cldb " + host);
		} else {
			LOG.error("Failed to add s3 server. Error " + resp.getErrMsg());
			oh.addError(new OutputError(resp.getStatus(), resp.getErrMsg()));
		}

	}

	/**
	 * Parses and resolves the pair exactly as add does, so the request names the server by
	 * hostname and by its currently resolved IPs with the port.
	 */
	private void processS3ConfigRemove(CommandOutput.OutputHierarchy oh) throws CLIProcessingException {

		CLDBProto.S3ServerConfigRemoveRequest.Builder req = CLDBProto.S3ServerConfigRemoveRequest.newBuilder()
			.setCreds(getUserCredentials());

		String host = null;
		if (isParamPresent(S3SERVER_PARAM)) {

			host = getParamTextValue(S3SERVER_PARAM,0);
			String[] pair = host.split(":");
			if (pair.length != 2) {
				LOG.error("Invalid <hostname:port> pair " + Arrays.toString(pair));
				oh.addError(new OutputError(Errno.EINVAL, "Invalid <hostname:port> pair " + Arrays.toString(pair)));
				return ;
			}
			CLDBProto.S3ServerConfigProperties s3ServerProps = makeS3ServerConfigProperties(pair[0], pair[1]);
			if (s3ServerProps == null) {
				LOG.error("s3Config remove failed to resolve host " + host);
				oh.addError(new OutputError(Errno.EINVAL, "s3config remove failed to resolve host " + host));
				return ;
			}
			req.setS3Server(s3ServerProps);
		}
		byte[] data = sendRequestInternal(CLDBProto.CLDBProg.S3ServerConfigRemoveProc, req.build(), oh);
		if (data == null) {
			oh.addError(new OutputError(10009, "Couldn't connect to the CLDB service"));
			return;
		}

		CLDBProto.S3ServerConfigRemoveResponse resp = null;
		try {
			resp = CLDBProto.S3ServerConfigRemoveResponse.parseFrom(data);
		} catch (com.google.protobuf.InvalidProtocolBufferException ipbe) {
			oh.addError(new OutputError(Errno.EINVAL, "error parsing s3Config remove response."));
			LOG.error("s3Config remove failed. Exception parsing s3Config remove response.", ipbe);
			return;
		}

		if (resp.getStatus() == 0) {
			LOG.info("removed s3 server " + host +  " from cldb");
		} else {
			LOG.error("Failed to remove s3 server. Error " + resp.getErrMsg());
			oh.addError(new OutputError(resp.getStatus(), resp.getErrMsg()));
		}
	}

	/**
	 * Uses the generic ClusterInfoRequest and ClusterInfoResponse messages for the
	 * S3ServerConfigShowProc call. On a non-zero status the error text comes from Errno.toString
	 * rather than from any message in the reply.
	 */
	private void processS3ConfigShow(CommandOutput.OutputHierarchy oh) throws CLIProcessingException {

		//get list of s3 servers from cldb
		CLDBProto.ClusterInfoRequest req = CLDBProto.ClusterInfoRequest.newBuilder()
			.setCreds(getUserCredentials()).build();

		byte[] data = sendRequestInternal(CLDBProto.CLDBProg.S3ServerConfigShowProc, req, oh);
		if (data == null) {
			oh.addError(new OutputError(10009, "Couldn't connect to the CLDB service"));
			return;
		}

		CLDBProto.ClusterInfoResponse resp = null;
		try {
			resp = CLDBProto.ClusterInfoResponse.parseFrom(data);
		} catch (com.google.protobuf.InvalidProtocolBufferException ipbe) {
			oh.addError(new OutputError(Errno.EINVAL, "error parsing s3Config show response."));
			LOG.error("s3Config show failed. Exception parsing s3Config show response.", ipbe);
			return;
		}

		if (resp.getStatus() == 0) {
			formatS3ServerConfig(resp.getS3ServerLocationList(), oh);
		} else {
			int status = resp.getStatus();
			LOG.error("Failed to show s3 servers. Error " + Errno.toString(status));
			oh.addError(new OutputError(status, Errno.toString(status)));
		}
	}

	/**
	 * Adds one node per configured server. hostname appears only when the reply sets it, ip only
	 * when the IPPort lists at least one host, and port only when it is set. The SocketAddr
	 * wrapper turns the protobuf address into printable IP and port values.
	 */
	private void formatS3ServerConfig(List<CLDBProto.S3ServerConfigProperties> s3ServerList, CommandOutput.OutputHierarchy oh){
		// display as hostname, ip, port
		for (CLDBProto.S3ServerConfigProperties propList : s3ServerList) {
			CommandOutput.OutputHierarchy.OutputNode out = new CommandOutput.OutputHierarchy.OutputNode();
			if (propList.hasHostname()) {
				out.addChild(new CommandOutput.OutputHierarchy.OutputNode(
					"hostname", propList.getHostname()));
			}
			Common.IPPort ip = propList.getIpPort();
			CLDBRpcCommonUtils.SocketAddr sockAddr = new CLDBRpcCommonUtils.SocketAddr(ip);
			if (ip != null) {
				if (ip.getHostsCount() > 0) {
					out.addChild(new CommandOutput.OutputHierarchy.OutputNode(
						"ip", sockAddr.getIpAddr().toString()));
				}
				if (ip.hasPort()) {
					out.addChild(new CommandOutput.OutputHierarchy.OutputNode(
						"port", sockAddr.getPort().toString()));
				}
			}

			oh.addNode(out);
		}
	}

    /**
     * name and all are mutually exclusive and one of them is required. Neither adds the usage text
     * and error 10001, and both adds the usage text and EINVAL. With -all the literal feature name
     * "all" is sent. On success the CLDB's returned feature list is formatted and appended to oh;
     * on failure its status and message become the error.
     */
    private void enableFeature(CommandOutput.OutputHierarchy oh) throws CLIProcessingException {

        if (!isParamPresent(FEATURE_NAME) && !isParamPresent(FEATURE_ALL)) {
            oh.addMessage(getCommandUsage());
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10001,
                    "feature enable arguments missing. Pass either featurename or 'all'"));
            return;
        } else if (isParamPresent(FEATURE_NAME) && isParamPresent(FEATURE_ALL)) {
            oh.addMessage(getCommandUsage());
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL,
                    "feature enable arguments must not provide 'name' and 'all' together."));
            return;
        }

        boolean force = false;
        if (isParamPresent(FEATURE_FORCE)) {
            force = getParamBooleanValue(FEATURE_FORCE, 0);
        }

        CLDBProto.FeatureEnableRequest.Builder featureEnableReqBuilder =
                CLDBProto.FeatureEnableRequest.newBuilder()
                        .setCreds(getUserCredentials())
                        .setForce(force);

        if (isParamPresent(FEATURE_NAME)) {
            String featureNames = getParamTextValue(FEATURE_NAME, 0);
            List<String> names = new ArrayList<String>();
            if (featureNames.contains(MULTI_ARG_SEP)) {
                // Arrays.asList gives a fixed-size list. It is only read by addAllFeatures, so it
                // is never added to after this point.
                names = Arrays.asList(featureNames.split(MULTI_ARG_SEP));
            } else {
                names.add(featureNames);
            }
            featureEnableReqBuilder.addAllFeatures(names);
        } else if (isParamPresent(FEATURE_ALL)) {
            featureEnableReqBuilder.addFeatures(FEATURE_ALL);
        }

        byte[] data = sendRequestInternal(CLDBProto.CLDBProg.FeatureEnableProc, featureEnableReqBuilder.build(), oh);
        if (data == null) {
            oh.addError(new OutputError(10009, "Couldn't connect to the CLDB service"));
            return;
        }

        CLDBProto.FeatureEnableResponse resp = null;
        try {
            resp = CLDBProto.FeatureEnableResponse.parseFrom(data);
        } catch (com.google.protobuf.InvalidProtocolBufferException ipbe) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "error parsing feature enable response."));
            LOG.error("Feature enable failed. Exception parsing feature enable response.", ipbe);
            return;
        }

        if (resp.getStatus() == 0) {
            OutputHierarchy toh = formatMaprFeatureInfoList(resp.getFeaturesList());
            for (OutputNode node : toh.getOutputNodes()) {
                oh.addNode(node);
            }
        } else {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(),resp.getErrMsg()));
            LOG.error("Feature enable failed. status: "+ resp.getStatus() + " " + resp.getErrMsg());
        }
    }

    /**
     * Sends the requested names, or the literal "all" when -name is absent. The enabled and
     * disabled filters are applied afterwards, when the reply is formatted.
     */
    private void listFeatures(CommandOutput.OutputHierarchy oh) throws CLIProcessingException {
        
        CLDBProto.FeatureListRequest.Builder featureInfoRequestBuilder = CLDBProto.FeatureListRequest.newBuilder()
                .setCreds(getUserCredentials());

        List<String> names = new ArrayList<String>();
        if (isParamPresent(FEATURE_NAME)) {
            String featureNames = getParamTextValue(FEATURE_NAME, 0);
            if (!featureNames.contains(MULTI_ARG_SEP)) {
                names.add(featureNames);
            } else {
                names = Arrays.asList(featureNames.split(MULTI_ARG_SEP));
            }
        } else {
            names.add(FEATURE_ALL);
        }

        featureInfoRequestBuilder.addAllFeatures(names);
        byte[] data = sendRequestInternal(CLDBProto.CLDBProg.FeatureListProc, featureInfoRequestBuilder.build(), oh);
        if (data == null) {
            oh.addError(new OutputError(10009, "Couldn't connect to the CLDB service"));
            return;
        }

        CLDBProto.FeatureListResponse resp = null;
        try {
            resp = CLDBProto.FeatureListResponse.parseFrom(data);
        } catch (InvalidProtocolBufferException ipbe) {
            oh.addError(new OutputError(Errno.EINVAL, "error parsing feature list response."));
            LOG.error("Feature list failed. Exception parsing feature list response.", ipbe);
            return;
        }

        if (resp.getStatus() == 0) {
            OutputHierarchy toh = formatMaprFeatureInfoList(resp.getFeaturesList());
            for (OutputNode node : toh.getOutputNodes()) {
                oh.addNode(node);
            }
        } else {
            oh.addError(new OutputError(resp.getStatus(), "Feature list failed: " + resp.getErrMsg()));
            LOG.error("Feature list failed. status: "+ resp.getStatus() + " " + resp.getErrMsg());
        }
    }

    /**
     * Filters features by the list command's flags. With -enabled only enabled features pass, and
     * with -disabled only disabled ones. With both flags every feature passes, since each one
     * satisfies one of the first two clauses, and with neither flag the third clause lets all
     * pass. The same filter is applied again to each feature's dependencies.
     */
    private OutputHierarchy formatMaprFeatureInfoList(List<CLDBProto.MaprFeatureInfo> mfList)
            throws CLIProcessingException {

        OutputHierarchy oh = new OutputHierarchy();
        for (CLDBProto.MaprFeatureInfo mf : mfList) {
            if ((isParamPresent(FEATURE_ENABLED) && mf.getEnabled()) ||
                (isParamPresent(FEATURE_DISABLED) && !mf.getEnabled()) ||
                (!isParamPresent(FEATURE_ENABLED) && !isParamPresent(FEATURE_DISABLED))) {
                oh.addNode(formatMaprFeatureInfo(mf));
            }
        }
        return oh;
    }

    /**
     * Builds one node per feature, with a child for each field that is set. Dependencies are
     * formatted through formatMaprFeatureInfoList, so nesting follows the depth of the dependency
     * chain, and each dependency appears as a child named "dependency".
     */
    private OutputHierarchy.OutputNode formatMaprFeatureInfo(CLDBProto.MaprFeatureInfo mf)
            throws CLIProcessingException {

        OutputHierarchy.OutputNode out = new OutputHierarchy.OutputNode();
        if (mf.hasFeatureName()) {
            out.addChild(new OutputHierarchy.OutputNode("name", mf.getFeatureName()));
        }
        if (mf.hasEnabled()) {
            out.addChild(new OutputHierarchy.OutputNode("enabled", Boolean.valueOf(mf.getEnabled())));
        }
        if (mf.hasDescription()) {
            out.addChild(new OutputHierarchy.OutputNode("description", mf.getDescription()));
        }
        if (mf.getDependenceInfoList().size() > 0) {
            OutputHierarchy oh = formatMaprFeatureInfoList(mf.getDependenceInfoList());
            for (OutputNode node : oh.getOutputNodes()) {

                out.addChild(new OutputHierarchy.OutputNode("dependency", node));
            }
        }
        return out;
    }

    /**
     * Maps procId to the response class that CLDBRpcCommonUtils needs. An unmapped procId adds
     * EINVAL and returns null without any RPC, and the caller then adds its own 10009 error on
     * top. With a cluster parameter the request goes to that named cluster; otherwise it goes to
     * the default one. Every send exception is wrapped in CLIProcessingException.
     */
    private byte[] sendRequestInternal (CLDBProto.CLDBProg procId, MessageLite req, CommandOutput.OutputHierarchy out) throws CLIProcessingException {

        Class<? extends MessageLite> responseClass = null;
        switch (procId) {
            case FeatureEnableProc:
                responseClass = CLDBProto.FeatureEnableResponse.class;
                break;
            case FeatureListProc:
                responseClass = CLDBProto.FeatureListResponse.class;
                break;
	    case GetMinMaxProc:
		responseClass = CLDBProto.GetMinMaxResponse.class;
                break;
	    case S3ServerConfigSetProc:
		responseClass = CLDBProto.S3ServerConfigSetResponse.class;
                break;
	    case S3ServerConfigAddProc:
		responseClass = CLDBProto.S3ServerConfigAddResponse.class;
                break;
	    case S3ServerConfigRemoveProc:
		responseClass = CLDBProto.S3ServerConfigRemoveResponse.class;
                break;
	    case S3ServerConfigShowProc:
		responseClass = CLDBProto.ClusterInfoResponse.class;
                break;
            default:
                break;
        }
        if (responseClass == null) {
            LOG.error("Unknown procId for send request " + procId);
            out.addError(new OutputError(Errno.EINVAL, "Unknown procId for send request " + procId));
            return null;
        }
        byte[] data = null;
        try {
            if (isParamPresent("cluster")) {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0),
                        Common.MapRProgramId.CldbProgramId.getNumber(),
                        procId.getNumber(), req, responseClass);
            } else {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                        procId.getNumber(), req, responseClass);
            }
        } catch (Exception e) {
            throw new CLIProcessingException(e);
        }
        return data;
    }

    /**
     * Prints all three fields as they stand. yarn_version may be null when the version file could
     * not be read.
     */
    private void addAllContentsToOutput(CommandOutput.OutputHierarchy oh, VersionFileContents contents) {
        CommandOutput.OutputHierarchy.OutputNode node = new CommandOutput.OutputHierarchy.OutputNode();
        node.addChild(new CommandOutput.OutputHierarchy.OutputNode("classic_version",contents.classic_version));
        node.addChild(new CommandOutput.OutputHierarchy.OutputNode("yarn_version",contents.yarn_version));
        node.addChild(new CommandOutput.OutputHierarchy.OutputNode("default_mode",contents.default_mode));

        oh.addNode(node);
    }

    /**
     * Picks the version that matches default_mode. "classic" gives classic_version and any other
     * value gives yarn_version. As readHadoopVersionFile fixes default_mode to "yarn", a file
     * whose first line is "2.7.0" yields mapreduce_version 2.7.0. A null default_mode leaves the
     * version as an empty string.
     */
    private void addContentsToOutput(CommandOutput.OutputHierarchy oh, VersionFileContents contents) {
        CommandOutput.OutputHierarchy.OutputNode node = new CommandOutput.OutputHierarchy.OutputNode();
        node.addChild(new CommandOutput.OutputHierarchy.OutputNode("default_mode",contents.default_mode));
	String version = "";
	if (contents.default_mode != null) {
        	version = contents.default_mode.equals("classic") ?
                	contents.classic_version : contents.yarn_version;
	}
	node.addChild(new CommandOutput.OutputHierarchy.OutputNode("mapreduce_version", version));
        oh.addNode(node);
    }

    /**
     * Always returns a non-null object. Only yarn_version depends on the file, and it holds the
     * first line, or null if the file is empty, missing or unreadable. Read errors are logged and
     * never thrown.
     */
    public static VersionFileContents readHadoopVersionFile() {
        VersionFileContents contents = new VersionFileContents();
        contents.classic_version = "0.20.2";
        contents.default_mode = "yarn";

        try {
            // the first line of the file holds the yarn version
            BufferedReader reader = new BufferedReader(new FileReader(hadoopVersionLocalFile));
            contents.yarn_version = reader.readLine();
            reader.close();
        } catch (FileNotFoundException e) {
            LOG.error("Error while trying to get hadoop version", e);
        } catch (IOException ioe) {
            LOG.error("Error while trying to get hadoop version", ioe);
        }

        return contents;
    }

    /**
     * Runs the min/max lookup only when getminmax is present. Because the command marks that
     * parameter as required, the framework normally ensures it is.
     */
    private void processInfo(CommandOutput.OutputHierarchy oh) throws CLIProcessingException {

        if (isParamPresent(GET_MINMAX_PARAM)) {
            processGetMinMax(oh);
        }
    }

    /**
     * Turns the comma-separated entity list into MinMaxAttributes by case-insensitive name, sends
     * them to the CLDB and appends one node per returned entity. "a,b", with both known, sends [A,
     * B]. "a,x,b" stops at x and reports "error parsing entityName x". Nothing is sent unless
     * every name is known.
     */
    private void processGetMinMax(CommandOutput.OutputHierarchy oh) throws CLIProcessingException {

        CLDBProto.GetMinMaxRequest.Builder GetMinMaxRequestBuilder = CLDBProto.GetMinMaxRequest.newBuilder()
                .setCreds(getUserCredentials());

	//set of supported keywords
	Map<String, CLDBProto.MinMaxAttributes>nameToEnumMap = new HashMap<>();
	for (CLDBProto.MinMaxAttributes attrib : CLDBProto.MinMaxAttributes.values()) {
		nameToEnumMap.put(attrib.name().toLowerCase(), attrib);
	}

	//Split each entity name separated by commas
	//verify entity name else return invalid
        String entityName = getParamTextValue(GET_MINMAX_PARAM, 0);
	List<CLDBProto.MinMaxAttributes> attribs = new ArrayList<>();
	CLDBProto.MinMaxAttributes attrib = null;
        // String.split drops trailing empty strings, so "a," is accepted as just "a". ",a" yields
        // a leading empty name that fails, and "," yields no names, so attrib stays null and the
        // whole input is reported.
        if (entityName.contains(",")) {
		List<String> entityList = Arrays.asList(entityName.split(","));
		String name;
		for (String it : entityList) {
			// entityName is overwritten with the current item so that, when the loop breaks, the
			// error below names the unknown item rather than the whole list.
			entityName = it;
			name = it.toLowerCase();
			attrib = nameToEnumMap.get(name);
			if (attrib != null) {
				attribs.add(attrib);
			} else {
				break;
			}	
		}
	} else {
		String name = entityName.toLowerCase();
		attrib = nameToEnumMap.get(name);
		if (attrib != null) {
			attribs.add(attrib);
		}
	}

	// After either branch attrib is null exactly when some name was unknown, because the loop
	// breaks on the first miss and otherwise ends on a match.
	if (attrib == null) {
	    oh.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL,
				 "error parsing entityName "+ entityName));
            LOG.error("info getminmax failed. "+entityName+" is not a valid keyword.");
            return;
	}
	GetMinMaxRequestBuilder.addAllMinMaxAttribs(attribs);
        byte[] data = sendRequestInternal(CLDBProto.CLDBProg.GetMinMaxProc, GetMinMaxRequestBuilder.build(), oh);
        if (data == null) {
            oh.addError(new OutputError(10009, "Couldn't connect to the CLDB service"));
            return;
        }

        CLDBProto.GetMinMaxResponse resp = null;
        try {
            resp = CLDBProto.GetMinMaxResponse.parseFrom(data);
        } catch (com.google.protobuf.InvalidProtocolBufferException ipbe) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "error parsing info getminmax response."));
            LOG.error("info getminmax failed. Exception parsing info getminmax response.", ipbe);
            return;
        }

        if (resp.getStatus() == 0) {
            OutputHierarchy toh = formatMinMaxResponse(resp.getEntityList());
            for (OutputNode node : toh.getOutputNodes()) {
                oh.addNode(node);
            }
        } else {
            oh.addError(new OutputError(resp.getStatus(), "Feature list failed: " + resp.getErrMsg()));
            LOG.error("Feature list failed. status: "+ resp.getStatus() + " " + resp.getErrMsg());
        }
    }

    /**
     * Keeps the reply's entity order and applies no filtering, one node per entity.
     */
    private OutputHierarchy formatMinMaxResponse(List<CLDBProto.GetMinMaxResponse.MinMaxEntity> eList)
            throws CLIProcessingException {
        OutputHierarchy oh = new OutputHierarchy();
        for (CLDBProto.GetMinMaxResponse.MinMaxEntity mf : eList) {
            oh.addNode(formatMinMaxEntity(mf));
        }
        return oh;
    }

    /**
     * Each of name, min, max and unit is added only when the reply sets it, so a node can lack any
     * of them.
     */
    private OutputHierarchy.OutputNode formatMinMaxEntity(CLDBProto.GetMinMaxResponse.MinMaxEntity mf)
            throws CLIProcessingException {

        OutputHierarchy.OutputNode out = new OutputHierarchy.OutputNode();
        if (mf.hasName()) {
            out.addChild(new OutputHierarchy.OutputNode("name", mf.getName()));
        }
        if (mf.hasMinVal()) {
            out.addChild(new OutputHierarchy.OutputNode("min", mf.getMinVal()));
        }
        if (mf.hasMaxVal()) {
            out.addChild(new OutputHierarchy.OutputNode("max", mf.getMaxVal()));
        }
        if (mf.hasUnit()) {
            out.addChild(new OutputHierarchy.OutputNode("unit", mf.getUnit()));
        }
        return out;
    }

	/**
	 * With isFile false the argument is the key itself. Otherwise the file is read whole, in
	 * 1024-char chunks, with the platform default charset and no trimming, so a trailing newline
	 * in the file becomes part of the key. Read errors are rethrown as CLIProcessingException; the
	 * reader is closed in the finally block and a close failure is ignored.
	 */
	private String getActivationKey(boolean isFile, String activationStr) throws CLIProcessingException {
		if (!isFile) {
			return activationStr;
		}
		StringBuilder sb = new StringBuilder();
		FileReader reader = null;
		try {
			reader = new FileReader(activationStr);
			char[] data = new char[1024];
			int len;
			while ((len =reader.read(data)) != -1) {
				sb.append(data,0,len);
			}
		} catch (FileNotFoundException fnfe) {
			throw new CLIProcessingException(fnfe.getMessage(), fnfe);
		} catch (IOException ioe) {
			throw new CLIProcessingException(ioe.getMessage(), ioe);
		} finally {
			try{if (reader != null) {reader.close();}} catch (IOException ioe) {}
		}
		return sb.toString();
	}

	/**
	 * A null file means the caller wants no file output and is ignored silently. A blank name adds
	 * error 10003. Otherwise the data is written as UTF-8, replacing any existing content because
	 * FileOutputStream opens without append. A confirmation message names the parameter and path,
	 * and write errors become error 10003.
	 */
	private void writeToFile(String file, CharSequence data, CommandOutput.OutputHierarchy oh, String paramName) {
		if (file == null) {
			return;
		}

		if (file.trim().isEmpty()) {
			LOG.error("file param empty");
			oh.addError(new OutputError(10003, "File param Empty"));
			return ;
		}
		Writer writer = null;
		Charset UTF_8 = StandardCharsets.UTF_8;
		try {
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), UTF_8));
			writer.append(data);
			oh.addMessage(paramName + " data written to the file " + file);
		} catch (Exception ex) {
			LOG.error("Exception while writing to file ", ex);
			oh.addError(new OutputError(10003, "Facing issues while writing to file " + ex.getMessage()));
			return ;
		} finally {
			try {
				writer.close();
			} catch (Exception ex) {
				LOG.warn("Exception while closing file writer ", ex);
			}
		}
	}

	/**
	 * Builds the same children as getsso from a params message, including the showcert check.
	 * processGetState uses it both for console output and for the JSON written to a file.
	 */
	private OutputHierarchy.OutputNode constructSsoNode(CLDBProto.SsoConfigParams ssoParams) throws CLIProcessingException {
	    OutputHierarchy.OutputNode ssoNode = new OutputHierarchy.OutputNode();
	    if (ssoParams.hasIssuer()) {
		    ssoNode.addChild(new OutputHierarchy.OutputNode(ISSUERS_PARAM_NAME, ssoParams.getIssuer()));
	    }
	    if (ssoParams.hasType()) {
		    ssoNode.addChild(new OutputHierarchy.OutputNode(SSO_PROVIDER_PARAM_NAME, ssoParams.getType()));
	    }
	    if (ssoParams.hasClientId()) {
		    ssoNode.addChild(new OutputHierarchy.OutputNode(CLIENT_ID_PARAM_NAME, ssoParams.getClientId()));
	    }
	    if (ssoParams.hasClientSecret()) {
		    ssoNode.addChild(new OutputHierarchy.OutputNode(CLIENT_SECRET_PARAM_NAME, ssoParams.getClientSecret()));
	    }
	    if (isParamPresent(SHOW_CERT_PARAM_NAME) && getParamBooleanValue(SHOW_CERT_PARAM_NAME, 0) && ssoParams.hasCertificate()) {
		    ssoNode.addChild(new OutputHierarchy.OutputNode(SSO_PROVIDER_CERT_BYTES,  new String(ssoParams.getCertificate().toByteArray()).trim()));
	    }
	    return ssoNode;
	}

	/**
	 * Creates a new manager on each call around the ZooKeeper client held by ClusterServicesUtils,
	 * so the get and set paths each work with their own instance.
	 */
	private KSStateManager getKSStateManager() {
		return new KSStateManager(ClusterServicesUtils.getInstance().getZKClient());
	}

	/**
	 * Reads the startup state once, then emits the value named by resource, compared
	 * case-sensitively. A single resource with -file goes only to the file. With -file out.txt and
	 * resource usage, out.txt receives the usage string and the output shows the message plus an
	 * empty node. "all" adds all five values to the node and also writes the node's JSON when a
	 * file was given. An unknown resource adds an empty node and no error.
	 */
	private void processGetState(CommandOutput.OutputHierarchy oh) throws CLIProcessingException {
		LOG.debug("Reached ProcessGetState");
		KSStateManager ks = getKSStateManager();
		CLDBProto.KSStateResponse resp = ks.getKSState();
		if (resp.getStatus() != 0 ) {
			oh.addError(new OutputError(resp.getStatus(), "Startup Get State Failed " + resp.getErrMsg()));
			LOG.error("Startup Get State Failed. status: " + resp.getStatus() + " " + resp.getErrMsg());
			return;
		}
		String paramValue = getParamTextValue(STARTUP_STATE_RESOURCE_PARAM, 0);
		boolean getAll = false;
		String file = null;
		OutputHierarchy.OutputNode node =new OutputHierarchy.OutputNode();

		if (paramValue.equals(STARTUP_STATE_ALL_PARAM)) {
			getAll = true;
		}

		if (isParamPresent(STARTUP_STATE_OUT_PARAM)) {
			file = getParamTextValue("file", 0).trim();
		}

		if (paramValue.equals(STARTUP_STATE_KS_PARAM) || getAll ) {
			// Missing fields fall back to defaults, false for enabled and an empty string for
			// text, so the output always carries a value.
			Boolean enabled = (resp.getStateInfo().hasEnabled()) ?  resp.getStateInfo().getEnabled() : false;
			if (!getAll && file != null ) {
				writeToFile(file, enabled.toString(), oh, "enabled");
			} else {
				node.addChild(new OutputHierarchy.OutputNode("enabled", enabled));
			}
		}
		if (paramValue.equals(STARTUP_ACTIVATION_KEY_PARAM_NAME) || getAll) {
			String key =(resp.getStateInfo().hasActivationKey()) ?  resp.getStateInfo().getActivationKey() : "";
			if (!getAll && file != null ) {
				writeToFile(file, key, oh, STARTUP_ACTIVATION_KEY_PARAM_NAME);
			} else {
				node.addChild(new OutputHierarchy.OutputNode(STARTUP_ACTIVATION_KEY_PARAM_NAME, key));
			}
		}
		if (paramValue.equals(STARTUP_STATE_USAGE_PARAM) || getAll) {
			String usage =(resp.getStateInfo().hasUsageFile()) ?  resp.getStateInfo().getUsageFile() : "";
			if (!getAll && file != null ) {
				writeToFile(file, usage, oh, STARTUP_STATE_USAGE_PARAM);
			} else {
				node.addChild(new OutputHierarchy.OutputNode(STARTUP_STATE_USAGE_PARAM, usage));
			}
		}
		if (paramValue.equals(STARTUP_STATE_CLUSTERID_PARAM) || getAll) {
			String clusterId =(resp.getStateInfo().hasClusterId()) ?  resp.getStateInfo().getClusterId() : "";
			if (!getAll && file != null ) {
				writeToFile(file, clusterId, oh, STARTUP_STATE_CLUSTERID_PARAM);
			} else {
				node.addChild(new OutputHierarchy.OutputNode(STARTUP_STATE_CLUSTERID_PARAM, clusterId));
			}
		}
		if (paramValue.equals(STARTUP_STATE_SSO_PARAM) || getAll) {
			// With no stored SSO params an empty message is formatted, which gives an sso node
			// with no children.
			CLDBProto.SsoConfigParams ssoParams = (resp.getStateInfo().hasSsoParams()) ?  resp.getStateInfo().getSsoParams() : CLDBProto.SsoConfigParams.newBuilder().build();
			OutputHierarchy.OutputNode ssoNode = constructSsoNode(ssoParams);
			if (!getAll && file != null ) {
				writeToFile(file, ssoNode.toJSONString(), oh, STARTUP_STATE_SSO_PARAM);
			} else {
				node.addChild(new OutputHierarchy.OutputNode("sso", ssoNode));
			}
		}
		// writeToFile returns at once when no file was given, so "all" without -file only prints
		// the node.
		if (getAll) {
			writeToFile(file, node.toJSONString(), oh, STARTUP_STATE_ALL_PARAM);
		}
		// Runs in every case, so the node is printed even when its values went to a file and it
		// has no children.
		oh.addNode(node);
	}

	/**
	 * Stores a KSStateInfo that holds the activation key when one is given, read from a file if
	 * is_file is true. Without the parameter an empty state info is stored. A key read failure
	 * adds error 10003 and stops before anything is stored. After a successful store the kvstore
	 * service is started, then cldb; a failed store returns before either start.
	 */
	private void processSetState(CommandOutput.OutputHierarchy oh) throws CLIProcessingException {
			LOG.debug("Reached ProcessSetState");
			CLDBProto.KSStateInfo.Builder ksInfo =  CLDBProto.KSStateInfo.newBuilder();
			KSStateManager ks = getKSStateManager();

			if(isParamPresent(STARTUP_ACTIVATION_KEY_PARAM_NAME)) {
				boolean isFile = isParamPresent(STARTUP_STATE_ISFILE_PARAM) ? getParamBooleanValue(STARTUP_STATE_ISFILE_PARAM,0):  false;
				String activationStr = getParamTextValue(STARTUP_ACTIVATION_KEY_PARAM_NAME, 0);
				try {
					String activationKey = getActivationKey(isFile, activationStr);
					ksInfo.setActivationKey(activationKey);
				} catch (Exception e) {
					oh.addError(new OutputError(10003, "SetACtivationKey: " + e.getMessage()));
					LOG.error("Exception During Set ActivationKey", e);
					return;
				}
			}

			CLDBProto.KSStateResponse resp = ks.setKSState(ksInfo.build());

			if (resp.getStatus() != 0 ) {
				oh.addError(new OutputError(resp.getStatus(), "Startup Set State Failed, " + resp.getErrMsg()));
				LOG.error("Startup Set State Failed. status: " + resp.getStatus() + " " + resp.getErrMsg());
				return;
			}
			ks.startService("kvstore");
			ks.startService("cldb");
	}

	/**
	 * Chooses get or set by which of those parameter names is present, checking get first. Any
	 * exception, including CLIProcessingException from the handlers, is turned into error 10003
	 * with its localized message rather than propagated.
	 */
	private void processStartupCommand(CommandOutput.OutputHierarchy oh, String cmd) throws CLIProcessingException {
		if (oh == null || cmd == null) {
			return;
		}
		try {
			if (isParamPresent(STARTUP_GET_PARAM_NAME)) {
					processGetState(oh);
				} else if (isParamPresent(STARTUP_SET_PARAM_NAME)) {
					processSetState(oh);
				}
		} catch (Exception ex) {
			oh.addError(new OutputError(10003, ex.getLocalizedMessage()));
		}
	}
}
