/*
 * Implements the config command's load and save subcommands, which read and write cluster
 * configuration held by CLDB over RPC. Load fetches the parameters into the shared CLDBProperties
 * and prints either all keys in sorted order or only the requested ones, masking any key that
 * contains "passw". When the metrics role file is present, load first copies job metrics DB values
 * from the local db.conf. Save parses a JSON object into key/value strings and checks them. It
 * encrypts keys containing "password" into PasswordConfigs, sends both maps in one request, and
 * after a successful request with full DB credentials it rewrites the local DB config files and
 * copies them to central configuration. executeRealCommand fills CLDBProperties and
 * PasswordConfigs before sendParamsToCldb reads them, so that order must be kept.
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
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.JSONObjectInputParameter;
import com.galvitor.cliframework.base.inputparams.ParamValidator;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBConfigParams;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBConfigRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBConfigResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.PasswordConfiguration;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;
import com.galvitor.util.MapRFSUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.regex.Matcher;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One class serves both subcommands; executeRealCommand picks the branch from cliCommand's name,
 * and each instance carries its own property maps.
 */
public class ConfigCommands extends CLIBaseClass implements CLIInterface {
    /**
     * These are the keys under which job metrics DB settings are stored in CLDB. Load maps the
     * local db.conf names (db.url, db.user and so on) onto them, and handleDBCredentials writes
     * them back into the local files.
     */
    public static final String dbUrlParamName = "jm_db.url";
    public static final String dbUserParamName = "jm_db.user";
    public static final String dbPasswdParamName = "jm_db.passwd";
    public static final String dbSchemaParamName = "jm_db.schema";
    public static final String dbJobMaxRowsLimit = "jm_db.jobmaxrecords";
    public static final String dbTaskMaxRowsLimit = "jm_db.taskmaxrecords";
    /**
     * isToAddCLDBDBCredentials sets this to "1" when url, user and password are all present, so it
     * goes out in the same save request.
     */
    public static final String jmConfigured = "jm_configured";

    /**
     * Directory on the distributed file system; handleDBCredentials copies db.conf and
     * hibernate.cfg.xml into its conf subdirectory.
     */
    public static final String centralConfigPath = "/var/mapr/configuration/default";

	public static final String KEYS_PARAM_NAME = "keys";
	public static final String VALUES_PARAM_NAME = "values";
	public static final String TEST_PARAM_NAME = "test";
    public final String SUPER_PARAM_PREFIX = "mapr.fs.permissions.";
    /**
     * Save refuses this exact key (case-insensitive) with error 1 and goes on with the other keys.
     */
    public final String ParamSuperUser = SUPER_PARAM_PREFIX+"superuser";

    private static final String PassPhrase = "MapR_Random_$$_Phrase";

	/**
	 * Filled by fetchCLDBParams and the local db.conf on load, or by plain key/value pairs on
	 * save; sendParamsToCldb sends every entry.
	 */
	private Properties CLDBProperties = new Properties();
    /**
     * Used only on save: it holds encrypted settings for keys containing "password", which are
     * sent as a pconfig instead of a value.
     */
    private Map<String, PasswordConfiguration> PasswordConfigs = new HashMap<String, PasswordConfiguration>();
	
	private static final Logger LOG = Logger.getLogger(ConfigCommands.class);
	
	public ConfigCommands(ProcessedInput input, CLICommand cliCommand) {
		super(input, cliCommand);
	}
	/**
	 * keys is required but defaults to empty, and an empty value makes load list every parameter;
	 * cluster is optional and selects which cluster's CLDB to query.
	 */
	static final CLICommand loadCmd = new CLICommand("load", "", ConfigCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
			.put(KEYS_PARAM_NAME, new TextInputParameter(KEYS_PARAM_NAME, "list of keys", true, ""))
            .put("cluster", new TextInputParameter("cluster", "cluster name", false, null))
            .build(), null).setShortUsage("config load -keys <keys>");

	/**
	 * test defaults to 0; only the value 1 sets the test flag on the outgoing request.
	 */
	static final CLICommand saveCmd = new CLICommand("save", "", ConfigCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
			.put(VALUES_PARAM_NAME, new JSONObjectInputParameter(VALUES_PARAM_NAME, "JSON Object to comprise all config properties to save", true))
			.put(TEST_PARAM_NAME, new IntegerInputParameter(TEST_PARAM_NAME, "test only", true, 0))
            .put("cluster", new TextInputParameter("cluster", "cluster name", false, null))
            .build(), null).setShortUsage("config save -values <keyvalues>");

	/**
	 * The parent command only prints usage and dispatches to load or save.
	 */
	public static final CLICommand configCmds = new CLICommand("config", "", CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE, new CLICommand[]{loadCmd, saveCmd}
			).setShortUsage("config [load|save]");

	/**
	 * Returns true only when CLDB replies with status 0. A null reply, a non-zero status or any
	 * other exception adds an error to out and returns false, while a MaprSecurityException is
	 * rethrown as CLIProcessingException.
	 */
	boolean sendParamsToCldb(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
		try {
			CLDBConfigRequest.Builder reqbuilder = CLDBConfigRequest.newBuilder();
			// setLoad(false) marks this request as a save rather than a fetch.
			reqbuilder.setLoad(false);
            if (getParamIntValue(TEST_PARAM_NAME, 0) == 1) {
                reqbuilder.setTest(true);
            }
			CLDBConfigParams.Builder pBuilder = CLDBConfigParams.newBuilder();
			// Keys and values are trimmed as they go into the request, so the values stored
			// locally keep any surrounding spaces the key had.
			for (Object o : CLDBProperties.keySet()) {
				String key  = (String)o;
				CLDBConfigParams.CLDBConfigParam param = CLDBConfigParams.CLDBConfigParam.newBuilder().
						setKeys(key.trim()).setValues(CLDBProperties.getProperty(key).trim()).build();
				pBuilder.addParams(param);
			}
            // Password entries carry only the encrypted configuration, never the cleartext value.
            for (Map.Entry<String, PasswordConfiguration> ent : PasswordConfigs.entrySet()) {
                CLDBConfigParams.CLDBConfigParam param = CLDBConfigParams.CLDBConfigParam.newBuilder().
                        setKeys(ent.getKey().trim()).setPconfig(ent.getValue()).build();
                pBuilder.addParams(param);
            }
			reqbuilder.setParams(pBuilder);
			CLDBConfigRequest req = reqbuilder.setCreds(getUserCredentials()).build();

            byte[] replyData;
            // With cluster given, the request goes to that cluster's CLDB; executeRealCommand has
            // already checked the name with isValidClusterName.
            if (isParamPresent("cluster")) {
                String cluster = getParamTextValue("cluster", 0);
                replyData = CLDBRpcCommonUtils.getInstance().sendRequest(cluster, Common.MapRProgramId.CldbProgramId
                        .getNumber(), CLDBProg.CLDBConfigProc.getNumber(), req, CLDBConfigResponse.class);
            } else {
                replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId
                        .getNumber(), CLDBProg.CLDBConfigProc.getNumber(),
                        req, CLDBConfigResponse.class);
            }

			if (replyData == null) {
				out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Invalid response to RPC, from CLDB"));
				return false;
			}
			CLDBConfigResponse resp = CLDBConfigResponse.parseFrom(replyData);
			if (resp.getStatus() == 0) {
                return true;
            } else {
                // The message joins the Errno text for the status with CLDB's own error string
                // when the reply has one.
                String errorMsg = "Failed to save config: "+ Errno.toString(resp.getStatus())+". ";
				if (resp.hasErrorString()) {
					errorMsg+=resp.getErrorString();
				}
				out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), errorMsg));
				return false;
			}
		} catch (MaprSecurityException e) {
			throw new CLIProcessingException("MaprSecurityException Exception", e);
		} catch (Exception e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Exception during config save"));
            LOG.error("Exception: " + e.getLocalizedMessage());
			return false;
		}
	}
    /**
     * Generates a fresh 256-bit AES key on every call and encrypts the UTF-8 bytes of passwd with
     * the provider's default AES transformation. It returns the key and the ciphertext, both
     * Base64-encoded, in one PasswordConfiguration tagged AES256.
     */
    private PasswordConfiguration buildSmtpCredsConfig(String passwd) throws Exception {
        KeyGenerator keyGen = KeyGenerator.getInstance("AES");
        keyGen.init(256);
        SecretKey secretKey = keyGen.generateKey();
        Base64 base64decoder = new Base64();
        String keyStr = base64decoder.encodeToString(secretKey.getEncoded());
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        passwd = base64decoder.encodeToString(cipher.doFinal(passwd.getBytes("UTF8")));
        return
                PasswordConfiguration.newBuilder().setAlgoType(PasswordConfiguration.AlgorithmType.AES256)
                .setEncKey(keyStr).setEncPass(passwd).build();
    }
	/**
	 * A null or empty value is skipped, so the key is left out of the output. Boolean words are
	 * normalized case-insensitively, so "TRUE" becomes "1" and "False" becomes "0", before
	 * display.
	 */
	void LoadParam(String key, String val, CommandOutput.OutputHierarchy.OutputNode node) {
		if (val == null || val.isEmpty()) {
			return;
		}
		if (val.equalsIgnoreCase("true")) {
			val="1";
		} else if (val.equalsIgnoreCase("false")) {
			val="0";
		}
		// Don't show password in Cleartext
		if (key.indexOf("passw")>=0) {
			node.addChild(new CommandOutput.OutputHierarchy.OutputNode(key, "****"));
		} else {
			node.addChild(new CommandOutput.OutputHierarchy.OutputNode(key, val));
        }
    }
	/**
	 * Handles the group names smtp, ldap, quota and super by listing every stored property that
	 * matches the group, and looks up any other key exactly. Exceptions are logged and swallowed,
	 * so one bad key does not abort the command.
	 */
	void LoadParam(String key, CommandOutput.OutputHierarchy.OutputNode node) throws CLIProcessingException {
		try {
            if (key.equalsIgnoreCase("smtp") ||
                    key.equalsIgnoreCase("ldap") ||
                    key.equalsIgnoreCase("quota") ||
                    key.equalsIgnoreCase("super")) {

                // Group keys: list every property containing the key without its last character
                for (Object o : CLDBProperties.keySet()) {
                    String k = (String)o;
                    // The group match drops the last character and does a case-sensitive substring
                    // test. "ldap" becomes "lda", so a key like "x.ldap.host" matches, but a
                    // request typed as "LDAP" searches for "LDA" and misses lowercase keys.
                    if (k.contains(key.subSequence(0, key.length() - 1))) {
                        LoadParam(k, CLDBProperties.getProperty(k), node);
                    }
                }
                return;
            }
            // A key that is not stored returns null, and the three-argument overload then silently
            // skips it.
            LoadParam(key, CLDBProperties.getProperty(key), node);
		} catch (Exception e) {
			LOG.error("Exception: " + e.getLocalizedMessage());
		}
	}
	@Override
	public CommandOutput executeRealCommand() throws CLIProcessingException {
		CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
		CommandOutput output = new CommandOutput();
		output.setOutput(out);
        String cluster = null;
        if (isParamPresent("cluster")) {
            cluster = getParamTextValue("cluster", 0);
            if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(cluster)) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(133, "Invalid cluster: "+cluster));
                return output;
            }
        }
		String cmd = cliCommand.getCommandName();
        if (cmd.equalsIgnoreCase("load")) {
            String keys = getParamTextValue(KEYS_PARAM_NAME, 0);
			if (keys == null || keys.isEmpty()) {
				// A negative status means CLDB could not be reached; a positive status is an errno
				// and is shown through Errno.toString.
				int status = MapRCliUtil.fetchCLDBParams(cluster, CLDBProperties, getUserCredentials());
				if (status < 0) {
					out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Unable to reach CLDB"));
					return output;
				} else if (status != 0) {
					out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Failed to load configuration - "+Errno.toString(status)));
                    return output;
                }
    			CommandOutput.OutputHierarchy.OutputNode node = new CommandOutput.OutputHierarchy.OutputNode();
    			boolean added = false;
    			// Sort the keys so that the output is ordered
    			TreeSet ts = new TreeSet(CLDBProperties.keySet());
    			for (Object o : ts ) {
    				String key = (String)o;
    				// Each key also goes through the group check, so a stored key named exactly
    				// smtp, ldap, quota or super would list its whole group here as well.
    				LoadParam(key, node);
    				added = true;
    			}
    			// The node is attached only if at least one key existed, so empty configuration
    			// produces no node at all.
    			if (added) {
    				out.addNode(node);
    			}
			} else {
                /*
                 * Job metric DB params are read from the local db.conf
                 * when the metrics role is installed
                 */
                if (keys.contains(dbUrlParamName) ||
                        keys.contains(dbUserParamName) ||
                        keys.contains(dbPasswdParamName) ||
                        keys.contains(dbJobMaxRowsLimit) ||
                        keys.contains(dbTaskMaxRowsLimit) ||
                        keys.contains(dbSchemaParamName)
                        ) {
                    String maprInstallPath = MapRCliUtil.getMapRInstallDir();
                    String jmrolePath = maprInstallPath + "/roles/metrics";
                    File jmRoleFile = new File(jmrolePath);
                    // db.conf is read only when roles/metrics exists as a regular file; otherwise
                    // these keys come from CLDB alone.
                    if (jmRoleFile.isFile() && jmRoleFile.exists()) {
                        String dbConfPath = maprInstallPath + "/conf/db.conf";
                        Properties dbProperties = new Properties();
                        try {
                            // Lets try to see if we can load the properties from db.conf
                            try (FileInputStream dbIn = new FileInputStream(dbConfPath)) {
                                dbProperties.load(dbIn);
                            }
                            // Each local name is mapped onto its jm_db key, and a name missing
                            // from db.conf leaves that property untouched.
                            String dbUrl = dbProperties.getProperty("db.url");
                            if (dbUrl != null) {
                                CLDBProperties.setProperty(dbUrlParamName, dbUrl);
                            }
                            String dbUser = dbProperties.getProperty("db.user");
                            if (dbUser != null) {
                                CLDBProperties.setProperty(dbUserParamName, dbUser);
                            }
                            String dbPasswd = dbProperties.getProperty("db.passwd");
                            if (dbPasswd != null) {
                                CLDBProperties.setProperty(dbPasswdParamName, dbPasswd);
                            }
                            String dbSchema = dbProperties.getProperty("db.schema");
                            if (dbSchema != null) {
                                CLDBProperties.setProperty(dbSchemaParamName, dbSchema);
                            }
                            String dbJobMaxRows = dbProperties.getProperty("db.job.histogram.query.records.max");
                            if (dbJobMaxRows != null) {
                                CLDBProperties.setProperty(dbJobMaxRowsLimit, dbJobMaxRows);
                            }
                            String dbTaskMaxRows = dbProperties.getProperty("db.task.histogram.query.records.max");
                            if (dbTaskMaxRows != null) {
                                CLDBProperties.setProperty(dbTaskMaxRowsLimit, dbTaskMaxRows);
                            }
                        } catch (Throwable t) {
                            LOG.error("Exception while trying to read: " + dbConfPath, t);
                        }
                    }
                }
				// fetchCLDBParams fills the same CLDBProperties object that the local db.conf
				// values were just placed in.
				int status = MapRCliUtil.fetchCLDBParams(cluster, CLDBProperties, getUserCredentials());
				if (status < 0) {
					out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Unable to reach CLDB"));
					return output;
				} else if (status != 0) {
					out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Failed to load configuration - "+Errno.toString(status)));
					return output;
				}
				CommandOutput.OutputHierarchy.OutputNode node = new CommandOutput.OutputHierarchy.OutputNode();
				// Keys are split on commas but not trimmed, so "a, b" looks up " b" with a leading
				// space, which an exact lookup will not find.
				for (String key :keys.split(",")) {
					LoadParam(key, node);
				}
				// Unlike the all-keys path, the node is added even when none of the requested keys
				// produced a child.
				out.addNode(node);
			}
        } else if (cmd.equalsIgnoreCase("save")) {
			// Only the first value of the values parameter is used; it holds the whole JSON
			// object.
			String jSonString = input.getParameterByName(VALUES_PARAM_NAME).getParamValues().get(0);
			try {
				Map<String, String> keyValues = parseParamsFromJSONObject(jSonString);
                for (Map.Entry<String, String> keyValuesEntry : keyValues.entrySet())
                {
                    String key   = keyValuesEntry.getKey();
                    // Values are trimmed here but keys are not, so a key with spaces is checked
                    // and stored as given.
                    String value = keyValuesEntry.getValue().trim();

                    // The first flagged key or value aborts the whole save with error 22 before
                    // anything is sent to CLDB.
                    if (ParamValidator.containsMalaciousChars(key)) {
                        String errMsg = "Detected unexpected character for one of the keys";
                        LOG.error(errMsg);
                        out.addError(new CommandOutput.OutputHierarchy.OutputError(22, errMsg));
                        return output;
                    }
                    if (ParamValidator.containsMalaciousChars(value)) {
                        String errMsg = "Unexpected value specified for " + key;
                        LOG.error(errMsg);
                        out.addError(new CommandOutput.OutputHierarchy.OutputError(22, errMsg));
                        return output;
                    }
                    // Skipping with continue lets the remaining keys still be saved while the
                    // error is reported.
                    if (key.equalsIgnoreCase(ParamSuperUser)) {
                        out.addError(new CommandOutput.OutputHierarchy.OutputError(1, "Cannot modify " + key));
                        continue;
                    }
                    // The test is case-sensitive, and "jm_db.passwd" does not contain "password".
                    // The DB password therefore stays in CLDBProperties as a plain value, which
                    // isToAddCLDBDBCredentials and handleDBCredentials rely on.
                    if (key.contains("password")) {
                        try {
                            PasswordConfiguration smtpCredsConfig
                                    = buildSmtpCredsConfig(value);
                            PasswordConfigs.put(key, smtpCredsConfig);
                        } catch (Exception e) {
                            LOG.error("Exception: " + e.getLocalizedMessage());
                            out.addError(new CommandOutput.OutputHierarchy.OutputError(
                                    10003,
                                    "Exception during password encryption"
                                            + e.getLocalizedMessage()));
                            return output;
                        }
                    } else {
                        CLDBProperties.setProperty(key, value);
                    }
                }

                boolean isNeedDBStuff = false;
                // With nothing to send, for example "{}" or only the superuser key, the command
                // returns without an RPC; any superuser error stays in the output.
                if (CLDBProperties.isEmpty()  && PasswordConfigs.isEmpty()) {
                    return output;
                } else {
                    // This must run before sending, because it can add jm_configured to
                    // CLDBProperties, and that key has to be part of the request.
                    isNeedDBStuff = isToAddCLDBDBCredentials();
                }
                // Because && short-circuits, the local DB files are touched only after CLDB
                // accepted the save.
                if (sendParamsToCldb(out) && isNeedDBStuff) {
                    /*
                     * Write the DB credentials into the local config files
                     * and copy them to the central config
                     */
                    handleDBCredentials();
                }
			} catch (JSONException e) {
				// Malformed JSON reports error 22, and nothing has been sent at that point.
				LOG.error("JSON Exception during values parsing", e);
				out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "JSON Exception during values parsing"));
			}
		}
		return output;
	}
	/**
	 * Each key in the JSON object maps to the string returned by getString. The result is a
	 * HashMap, so the save loop visits keys in no fixed order, and which invalid key is reported
	 * first can vary.
	 */
	public static Map<String, String> parseParamsFromJSONObject(String jsonString) throws JSONException {
		JSONObject jO = new JSONObject(jsonString);
		Map<String, String> jM = new HashMap<String, String>();
		Iterator<String> iter = jO.keys();
		while (iter.hasNext()) {
			String jK = iter.next();
			String value = jO.getString(jK);
			jM.put(jK, value);
		}
		return jM;
	}

    /*
     * Checks if the DB credentials are passed in the current command
     * and marks job metrics as configured if so
     */
    private boolean isToAddCLDBDBCredentials() {
        // All three must be non-null and non-empty; a partial set, such as url and user without
        // password, sends the values but leaves jm_configured unset.
        String dbUrl = CLDBProperties.getProperty(dbUrlParamName);
        String dbUser = CLDBProperties.getProperty(dbUserParamName);
        String dbPasswd = CLDBProperties.getProperty(dbPasswdParamName);
        if (dbUrl != null &&
                dbUser != null &&
                dbPasswd != null &&
                !dbUrl.isEmpty() &&
                !dbUser.isEmpty() &&
                !dbPasswd.isEmpty()) {
            CLDBProperties.setProperty(jmConfigured, "1");
            return true;
        }
        return false;
    }

    /**
     * Writes the saved DB settings into the local db.conf and hibernate.cfg.xml, keeping a
     * timestamped copy of each original. It then copies the files to central configuration, but
     * only on nodes where the metrics role file exists. Each stage catches and logs its own
     * IOException, so a failure in one file does not stop the next stage.
     */
    private void handleDBCredentials() {
        String dbUrl = CLDBProperties.getProperty(dbUrlParamName);
        String dbUser = CLDBProperties.getProperty(dbUserParamName);
        String dbPasswd = CLDBProperties.getProperty(dbPasswdParamName);
        String dbSchema = CLDBProperties.getProperty(dbSchemaParamName);
        String dbJobMaxRows = CLDBProperties.getProperty(dbJobMaxRowsLimit);
        String dbTaskMaxRows = CLDBProperties.getProperty(dbTaskMaxRowsLimit);
        // The caller reaches this only after isToAddCLDBDBCredentials found all three present, so
        // this check guards direct calls.
        if (dbUrl != null && dbUser != null && dbPasswd != null) {
            // The suffix has the form ".year-month-day.hour-minute" with no zero padding, and the
            // month gets +1 because Calendar.MONTH starts at 0. Two saves in the same minute
            // produce the same backup name, and FileWriter overwrites it.
            Calendar cal = Calendar.getInstance();
            StringBuilder suffix = new StringBuilder(".");
            suffix.append(cal.get(Calendar.YEAR));
            suffix.append("-");
            suffix.append(cal.get(Calendar.MONTH) + 1);
            suffix.append("-");
            suffix.append(cal.get(Calendar.DAY_OF_MONTH));
            suffix.append(".");
            suffix.append(cal.get(Calendar.HOUR_OF_DAY));
            suffix.append("-");
            suffix.append(cal.get(Calendar.MINUTE));
            String suffixStr = suffix.toString();

            String maprInstallPath = MapRCliUtil.getMapRInstallDir();
            String dbConfPath = maprInstallPath + "/conf/db.conf";
            String hibernateConfPath = maprInstallPath + "/conf/hibernate.cfg.xml";
            String jmrolePath = maprInstallPath + "/roles/metrics";
            String apiRolePath = maprInstallPath + "/roles/apiserver";
            File jmRoleFile = new File(jmrolePath);
            if (jmRoleFile.isFile() && jmRoleFile.exists()) {

                // Each original line goes to the backup file unchanged, while the edited line is
                // collected in memory; db.conf is overwritten only after the whole file has been
                // read.
                try (BufferedReader fr = new BufferedReader(new FileReader(dbConfPath));
                     BufferedWriter bw =new BufferedWriter(new FileWriter(dbConfPath + suffixStr))) {
                    String fileLine;

                    StringWriter strW = new StringWriter();

                    while ((fileLine = fr.readLine()) != null) {
                        // replaceFirst treats the pattern as a regex, and ".*" swallows the rest
                        // of the line. quoteReplacement keeps any "$" or "\" in the value literal.
                        String modfileLine = fileLine.replaceFirst("db.url=.*", Matcher.quoteReplacement("db.url=" + dbUrl));
                        modfileLine = modfileLine.replaceFirst("db.user=.*", Matcher.quoteReplacement("db.user=" + dbUser));
                        modfileLine = modfileLine.replaceFirst("db.passwd=.*"
                                , Matcher.quoteReplacement("db.passwd=" + dbPasswd));
                        // Schema and row limits are rewritten only when they were part of this
                        // save; otherwise the existing lines are kept.
                        if (dbSchema != null) {
                            modfileLine = modfileLine.replaceFirst("db.schema=.*"
                                    , "db.schema=" + dbSchema);
                        }
                        if (dbJobMaxRows != null) {
                            modfileLine = modfileLine.replaceFirst("db.job.histogram.query.records.max=.*"
                                    , "db.job.histogram.query.records.max=" + dbJobMaxRows);
                        }
                        if (dbTaskMaxRows != null) {
                            modfileLine = modfileLine.replaceFirst("db.task.histogram.query.records.max=.*"
                                    , "db.task.histogram.query.records.max=" + dbTaskMaxRows);
                        }

                        strW.write(modfileLine);
                        strW.write('\n');

                        bw.write(fileLine);
                        bw.write('\n');
                    }
                    fr.close();
                    bw.close();
                    // The rewritten content is written with the platform default charset,
                    // replacing the file in place.
                    FileOutputStream fos = new FileOutputStream(new File(dbConfPath));
                    fos.write(strW.getBuffer().toString().getBytes());
                    fos.close();
                } catch (IOException e) {
                    LOG.error("IOException while handling DB Credentials replacement in: "+ dbConfPath,e);
                }

                try (BufferedReader fr = new BufferedReader(new FileReader(hibernateConfPath));
                     BufferedWriter bw =new BufferedWriter(new FileWriter(hibernateConfPath + suffixStr))) {
                    String fileLine;

                    StringWriter strW = new StringWriter();

                    while ((fileLine = fr.readLine()) != null) {

                        String modfileLine = fileLine.replaceFirst("jdbc:mysql://[a-zA-Z_0-9:.]*/"
                                ,Matcher.quoteReplacement("jdbc:mysql://"
                                        + dbUrl + "/"));
                        if (dbSchema != null) {
                            // The text after the new URL, up to the closing property tag, is
                            // replaced by the schema name; this runs after the host rewrite so it
                            // matches the new dbUrl.
                            modfileLine = modfileLine.replaceFirst(dbUrl + "/.*</property>"
                                    ,Matcher.quoteReplacement(dbUrl + "/" + dbSchema + "</property>"));
                        }
                        modfileLine = modfileLine.replaceFirst("\"connection.username\">.*<"
                                , Matcher.quoteReplacement("\"connection.username\">" + dbUser + "<"));
                        // As per the xml grammar , pass wd should have "&" replaced by &amp; and "<" by &lt;
                        modfileLine = modfileLine.replaceFirst("\"connection.password\">.*<"
                                , Matcher.quoteReplacement("\"connection.password\">" + dbPasswd.replaceAll("&", "&amp;").replace("<", "&lt;") + "<"));

                        strW.write(modfileLine);
                        strW.write('\n');

                        bw.write(fileLine);
                        bw.write('\n');
                    }
                    fr.close();
                    bw.close();
                    FileOutputStream fos = new FileOutputStream(new File(hibernateConfPath));
                    fos.write(strW.getBuffer().toString().getBytes());
                    fos.close();
                } catch (IOException e) {
                    LOG.error("IOException while handling DB Credentials replacement in: "+ hibernateConfPath,e);
                }
                try {
                    Path dbConfFSPath = new Path(centralConfigPath+"/conf/db.conf");
                    Path hibernateConfFSPath = new Path(centralConfigPath+"/conf/hibernate.cfg.xml");
                    // The copies run only when mkdirs reports success for the conf directory.
                    boolean isPathCreated = MapRFSUtil.getMapRFileSystem().mkdirs(new Path(centralConfigPath+"/conf"));
                    if (isPathCreated) {
                        // copyFromLocalFile(false, true, ...) keeps the local source and
                        // overwrites the destination; permission 0700 limits the copy to its
                        // owner.
                        MapRFSUtil.getMapRFileSystem().copyFromLocalFile(false, true, new Path(dbConfPath), dbConfFSPath);

                        MapRFSUtil.getMapRFileSystem().setPermission(dbConfFSPath, FsPermission.createImmutable((short)0700));

                        File apiRoleFile = new File(apiRolePath);
                        // hibernate.cfg.xml is published only when the roles/apiserver role file
                        // also exists as a regular file.
                        if (apiRoleFile.isFile() && apiRoleFile.exists()) {
                            MapRFSUtil.getMapRFileSystem().copyFromLocalFile(false, true, new Path(hibernateConfPath), hibernateConfFSPath);
                            MapRFSUtil.getMapRFileSystem().setPermission(hibernateConfFSPath, FsPermission.createImmutable((short)0700));
                        }
                    }
                } catch (IOException e) {
                    LOG.error("IOException while trying to update db.conf in centralconfig",e);
                } catch (Throwable t) {
                    LOG.error("Exception while trying to process DB credentials",t);
                }
            } else {
                // Without the metrics role file, no local file is changed, although CLDB has
                // already stored the values.
                LOG.warn("mapr-metrics package is not installed. No DB params will be saved");
            }
        }
    }
}
