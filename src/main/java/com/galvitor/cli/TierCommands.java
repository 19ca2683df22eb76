/*
 * Implements the tier subcommands (create, modify, remove, info, list and move) and groups them
 * with the rule commands under one tier command. Each subcommand reads its parameters, usually
 * looks the tier up in the CLDB first, builds a CLDBProto request and sends it through
 * CLDBRpcCommonUtils, either to the named cluster or to the default one when no cluster is given.
 * Results and user-facing failures are written as messages or errors on the caller's
 * OutputHierarchy, while unexpected exceptions are wrapped in CLIProcessingException. Listing runs
 * through the paging hooks of ListCommand, and it relies on the static sort-key map being filled
 * by verifySortSanity before any sort lookup. Static helpers let other code look up, create or
 * remove tiers without building a command instance.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.cldb.VolumeUtils;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MaprSecurityException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.ojai.Document;
import org.ojai.exceptions.DecodingException;
import org.ojai.json.Json;

/**
 * Every subcommand descriptor below names this class as its handler, so one class serves all tier
 * operations; executeRealCommand chooses the operation by command name, and the list path relies
 * on the ListCommand hooks overridden near the end.
 */
public class TierCommands extends ListCommand implements CLIInterface
{

    /**
     * The ordinals of these constants index TierPropertiesFieldShortName, TierPropertiesFieldName
     * and TierSortKeys, so all four must keep the same order. For example, reg has ordinal 6,
     * which selects "reg", "region" and TierRegion.
     */
    enum TierPropertiesField {
        id,
        n,
        typ,
        url,
        thr,
        bn,
        reg,
        objtype,
        metavol,
        dbtopo,
        dbvolid
    };

    /**
     * Column names used when the output parameter is "terse"; the order is parallel to the enum
     * above.
     */
    static String[] TierPropertiesFieldShortName = {"id", "n", "typ", "url", "thr", "bn", "reg", "objtype", "metavol", "dbtopo", "dbvolid"};
    /**
     * Column names for normal output and the accepted sortby values. Index i pairs with
     * TierSortKeys[i] when verifySortSanity fills nameToEnumMap, and the static block joins these
     * names into the usage text.
     */
    static String[] TierPropertiesFieldName = {"tierid", "tiername", "tiertype", "url", "throttling", "bucketname", "region", "objectstoretype", "volume", "dbtopology", "dbvolumeid"};

    /**
     * This array is parallel to TierPropertiesFieldName. verifySortSanity refuses to list when the
     * two lengths differ, and both currently hold 11 entries.
     */
    static CLDBProto.ListSortKey[] TierSortKeys = new CLDBProto.ListSortKey[] {
            CLDBProto.ListSortKey.TierTierId,
            CLDBProto.ListSortKey.TierName,
            CLDBProto.ListSortKey.TierTierType,
            CLDBProto.ListSortKey.TierUrl,
            CLDBProto.ListSortKey.TierThrottling,
            CLDBProto.ListSortKey.TierBucketName,
            CLDBProto.ListSortKey.TierRegion,
            CLDBProto.ListSortKey.TierObjectstoreType,
            CLDBProto.ListSortKey.TierVolume,
            CLDBProto.ListSortKey.TierTopology,
            CLDBProto.ListSortKey.DBVolumeId
    };

    /**
     * Maps a lowercase column name to its CLDB sort key. The map stays empty until
     * verifySortSanity runs, and both the sortby check in executeRealCommand and buildNextRequest
     * read it afterwards.
     */
    static Map<String, CLDBProto.ListSortKey> nameToEnumMap = new HashMap<String, CLDBProto.ListSortKey>();

    static String supportedSortKeys;

    /**
     * Static initializers run in textual order, so this block fills supportedSortKeys before the
     * tierListCommand initializer further down reads it for its sortby description.
     */
    static
    {
        StringBuilder sb = new StringBuilder();
        for (String s : TierPropertiesFieldName) {
            // The first name is appended bare and each later name gets a leading "|", so the
            // result reads "<tierid|tiername|...|dbvolumeid>".
            if (sb.length() == 0) {
                sb.append(s);
            } else {
                sb.append("|"+s);
            }
        }
        supportedSortKeys = "<"+sb.toString()+">";
    }

    /**
     * addTierProperties indexes this array by the TierType ordinal, so ordinal 0 prints "cold" and
     * ordinal 1 prints "ectier".
     */
    static String[] TierTypeName = {"cold", "ectier"};
    static String[] CompType = {"none", "lz4", "zlib"};

    private static final Logger LOG = Logger.getLogger(TierCommands.class);

    public TierCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    /**
     * This runs on every list before any sort key is read. It aborts with an exception when the
     * display names and sort keys are out of step, because a mismatch would pair a column name
     * with the wrong key. It then fills nameToEnumMap; running it again only rewrites the same
     * entries.
     */
    private void verifySortSanity(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        /* Do some sanity checking */
        if (TierPropertiesFieldName.length != TierSortKeys.length) {
            String errmsg = "Num of display fields(" + TierPropertiesFieldName.length + ") mismatch num of Sortkeys(" + TierSortKeys.length + "), may cause incorrect listing. Exiting.";
            LOG.error(errmsg);
            System.err.println(errmsg);
            throw new CLIProcessingException(errmsg);
        }
        // The i-th display name maps to the i-th key, so "tiername" maps to TierName and
        // "dbvolumeid" maps to DBVolumeId.
        int i = 0;
        for (String k : TierPropertiesFieldName) {
            nameToEnumMap.put(k, TierSortKeys[i++]);
        }
    }

    /**
     * Display strings for the object store types. getObjectTypeString turns the proto enum into
     * these strings, and getObjectStoreType parses them back without regard to case.
     */
    public static final String S3_AWS = "S3-AWS";
    public static final String S3_GCS = "S3-GCS";
    public static final String S3_HDS = "S3-HDS";
    public static final String S3_IBM = "S3-IBM";
    public static final String Azure_Blobs = "Azure-Blobs";
    public static final String S3_Others = "S3-Others";

    /**
     * Each list RPC asks for at most 100 tiers. The overall window starts at offset 0 and has no
     * practical upper bound (Integer.MAX_VALUE).
     */
    private static final int NUM_TIER_PER_RPC = 100;
    private static final int LIMIT_START_PARAM = 0;
    private static final int LIMIT_MAX_PARAM = Integer.MAX_VALUE;
    /**
     * Default maximum object size for tier create, 8 * 1024 * 1024 = 8,388,608 bytes. The hidden
     * maxobjectsize parameter can replace it.
     */
    public static final int MAX_OBJ_SIZE = 8*1024*1024;

    public static final String TIERNAME_PARAM_NAME = "name";
    public static final String TYPE_PARAM_NAME = "type";
    public static final String AUTH_PARAM_NAME = "credential";
    public static final String URL_PARAM_NAME = "url";
    public static final String OBJSIZE_PARAM_NAME = "maxobjectsize";
    public static final String THROTTLING_PARAM_NAME = "throttling";
    public static final String OUTPUT_PARAM_NAME = "output";
    public static final String OBJECT_STORE_TYPE_PARAM_NAME = "tag";
    public static final String CRED_STR_PARAM_NAME = "credential_str";
    public static final String DB_TOPOLOGY_PARAM_NAME = "dbtopology";
    /**
     * handleCredentialsParam compares the file length against this cap before reading. The cap is
     * 100 * 1024 = 102,400 bytes, so a file of 102,401 bytes is refused.
     */
    public static final int MAX_CREDENTIALS_FILE_SIZE = 100*1024;    // 100K

    /**
     * Keys read from the credentials JSON. The dotted keys are OJAI field paths into a nested
     * object, so the expected shape is {"bucketName":..., "region":...,
     * "credentials":{"accessKey":..., "secretKey":...}}.
     */
    public static final String BUCKET_NAME = "bucketName";
    public static final String REGION = "region";
    public static final String CREDENTIALS_ACCESS_KEY = "credentials.accessKey";
    public static final String CREDENTIALS_SECRET_KEY = "credentials.secretKey";
    /**
     * Region filled in by tier create when the credentials JSON gives no region or an empty one.
     */
    public static final String DEFAULT_REGION = "us-east-1";

    public static final String SORTBY_PARAM_NAME = "sortby";
    public static final String SORTING_ORDER_PARAM_NAME = "sortorder";
    public static final String ASCENDING_SORTING_ORDER_PARAM_NAME = "asc";
    public static final String DESCENDING_SORTING_ORDER_PARAM_NAME = "desc";

    public static final String RW_TIER_PARAM_FORCE = "force";

    public static final String tierCreateUsage = "tier create -name tierName -type <cold/ectier>" +
            " -url tier storage url -credential <credential-file to access tier storage> ";

    public static final String tierModifyUsage = "tier modify -name tierName [ -credential <credential-file to access tier storage> ]";
    public static final String tierListUsage = "tier list";
    public static final String tierInfoUsage = "tier info -name tierName";
    public static final String tierRemoveUsage = "tier remove -name tierName";
    public static final String tierMoveUsage = "tier move -name tierName [ -credential <credential-file to access tier storage> ]";

    /**
     * Meta volume naming: a tier "t1" gets the volume "mapr.internal.tier.t1". Tiers made by tier
     * create mount it at "/var/mapr/tier/mapr.internal.tier.t1", while EcTierCreate mounts it
     * under "/var/mapr/autoectier".
     */
    public static final String metaVolumePrefix = "mapr.internal.tier";
    public static final String metaVolumeParentDir = "/var/mapr/tier";
    public static final String autoECMetaVolumeParentDir = "/var/mapr/autoectier";

    /**
     * The optional cluster parameter is merged into every subcommand. When it is absent, each RPC
     * in this class uses the sendRequest overload that takes no cluster name.
     */
    public static Map<String,BaseInputParameter> baseParams = new ImmutableMap.Builder<String,BaseInputParameter>()
                                                                    .put(VolumeCommands.CLUSTER_PARAM_NAME, new TextInputParameter(VolumeCommands.CLUSTER_PARAM_NAME, "cluster_name", false, null))
                                                                    .build();

    /**
     * Options specific to create. throttling and maxobjectsize are marked invisible;
     * credential_str carries the credentials JSON inline, while the credential option (added in
     * tierCreateCommand) names a file.
     */
    public static Map<String,BaseInputParameter> tierCreateParams = new ImmutableMap.Builder<String,BaseInputParameter>()
                                                                  .put(THROTTLING_PARAM_NAME, new BooleanInputParameter(THROTTLING_PARAM_NAME, "<true|false>", false, null).setInvisible(true))
                                                                  .put(OBJSIZE_PARAM_NAME, new IntegerInputParameter(OBJSIZE_PARAM_NAME, "maximum size of object allowed", false, null).setInvisible(true))
                                                                  .put(OBJECT_STORE_TYPE_PARAM_NAME, new TextInputParameter(OBJECT_STORE_TYPE_PARAM_NAME, "S3-AWS/S3-GCS/S3-HDS/S3-IBM/Azure-Blobs/S3-Others", false, null))
                                                                  .put(CRED_STR_PARAM_NAME, new TextInputParameter(CRED_STR_PARAM_NAME, "tier credentials", false, null))
                                                                  .put(DB_TOPOLOGY_PARAM_NAME, new TextInputParameter(DB_TOPOLOGY_PARAM_NAME, "db topology", false, null))
                                                                  .putAll(baseParams)
                                                                  .build();

    /**
     * Options for modify. Every one is optional, and each is applied only when present, so the
     * modify request carries just the fields the user supplied plus the tier name.
     */
    public static Map<String,BaseInputParameter> tierModifyParams = new ImmutableMap.Builder<String,BaseInputParameter>()
                                                                  .put(THROTTLING_PARAM_NAME, new BooleanInputParameter(THROTTLING_PARAM_NAME, "<true|false>", false, null).setInvisible(true))
                                                                  .put(OBJSIZE_PARAM_NAME, new IntegerInputParameter(OBJSIZE_PARAM_NAME, "maximum size of object allowed", false, null).setInvisible(true))
                                                                  .put(AUTH_PARAM_NAME, new TextInputParameter(AUTH_PARAM_NAME, "tier credentials", false, null))
                                                                  .put(OBJECT_STORE_TYPE_PARAM_NAME, new TextInputParameter(OBJECT_STORE_TYPE_PARAM_NAME, "S3-AWS/S3-GCS/S3-HDS/S3-IBM/Azure-Blobs/S3-Others", false, null))
                                                                  .put(CRED_STR_PARAM_NAME, new TextInputParameter(CRED_STR_PARAM_NAME, "tier credentials", false, null))
                                                                  .put(RW_TIER_PARAM_FORCE, new BooleanInputParameter(RW_TIER_PARAM_FORCE, "<true/false>", false, null))
                                                                  .put(URL_PARAM_NAME, new TextInputParameter(URL_PARAM_NAME, "tier url", false, null))
                                                                  .putAll(baseParams)
                                                                  .build();

    /**
     * name and type pass true as the third constructor argument, while url and credential pass
     * false; tierCreate itself enforces url and credentials for cold tiers.
     */
    static final CLICommand tierCreateCommand =
            new CLICommand("create", "", TierCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                new ImmutableMap.Builder<String,BaseInputParameter>()
                    .put(TIERNAME_PARAM_NAME, new TextInputParameter(TIERNAME_PARAM_NAME, "tier name", true, null))
                    .put(TYPE_PARAM_NAME, new TextInputParameter(TYPE_PARAM_NAME, "tier type cold/ectier", true, null))
                    .put(URL_PARAM_NAME, new TextInputParameter(URL_PARAM_NAME, "tier url", false, null))
                    .put(AUTH_PARAM_NAME, new TextInputParameter(AUTH_PARAM_NAME, "tier credentials", false, null))
                    .putAll(tierCreateParams)
                    .build(),
                null /* subcommand list */
            ).setShortUsage(tierCreateUsage);

    static final CLICommand tierModifyCommand =
            new CLICommand("modify", "", TierCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                new ImmutableMap.Builder<String,BaseInputParameter>()
                    .put(TIERNAME_PARAM_NAME, new TextInputParameter(TIERNAME_PARAM_NAME, "tier name", true, null))
                    .putAll(tierModifyParams)
                    .build(),
                null /* subcommand list */
            ).setShortUsage(tierModifyUsage);
    
    /**
     * dbtopology passes true here, whereas create passes false; tierMove hands this value to the
     * volume move as the new topology.
     */
    static final CLICommand tierMoveCommand =
            new CLICommand("move", "", TierCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                    new ImmutableMap.Builder<String,BaseInputParameter>()
                        .putAll(baseParams)
                        .put(TIERNAME_PARAM_NAME, new TextInputParameter(TIERNAME_PARAM_NAME, "tier name", true, null))
                        .put(DB_TOPOLOGY_PARAM_NAME, new TextInputParameter(DB_TOPOLOGY_PARAM_NAME, "db topology", true, null))
                        .build(),
                    null /* subcommand list */
                ).setShortUsage(tierMoveUsage);

    /**
     * The sortby description shows the generated "<tierid|...>" list, so the list must be built
     * after the static block above, which the declaration order guarantees.
     */
    static final CLICommand tierListCommand =
            new CLICommand("list", "", TierCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                new ImmutableMap.Builder<String,BaseInputParameter>()
                    .putAll(baseParams)
                    .put(SORTBY_PARAM_NAME, new TextInputParameter(SORTBY_PARAM_NAME, supportedSortKeys+", column names of supported fields.", false, null))
                    .put(SORTING_ORDER_PARAM_NAME, new TextInputParameter(SORTING_ORDER_PARAM_NAME, "<asc|desc>", false, null))
                    .build(),
                null /* suboptions list */
            ).setShortUsage(tierListUsage);

    static final CLICommand tierInfoCommand =
            new CLICommand("info", "", TierCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                new ImmutableMap.Builder<String,BaseInputParameter>()
                    .put(TIERNAME_PARAM_NAME, new TextInputParameter(TIERNAME_PARAM_NAME, "tier name", true, null))
                    .putAll(baseParams)
                    .build(),
                null /* suboptions list */
            ).setShortUsage(tierInfoUsage);

    static final CLICommand tierRemoveCommand =
            new CLICommand("remove", "", TierCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                new ImmutableMap.Builder<String,BaseInputParameter>()
                    .put(TIERNAME_PARAM_NAME, new TextInputParameter(TIERNAME_PARAM_NAME, "tier name", true, null))
                    .putAll(baseParams)
                    .build(),
                null /* suboptions list */
            ).setShortUsage(tierRemoveUsage);

    /**
     * The parent tier command is handled by CLIUsageOnlyCommand and carries no parameters of its
     * own. It groups the six tier subcommands defined here with the rule commands from
     * OffloadRuleCommands.
     */
    public static final CLICommand tierCommands =
            new CLICommand("tier", "", CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
                new CLICommand[]{
                        tierCreateCommand,
                        tierModifyCommand,
                        tierRemoveCommand,
                        tierListCommand,
                        tierInfoCommand,
                        tierMoveCommand,
                        OffloadRuleCommands.ruleCommands
                }
            ).setShortUsage("tier [create|modify|remove|info|list|rule|move]");

    // execute the command, delegate according to command type
    public CommandOutput executeRealCommand() throws CLIProcessingException
    {
        // Every branch writes into out, which is attached to output, so even an early return after
        // an input error still yields a usable CommandOutput.
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        CommandOutput output = new CommandOutput();
        output.setOutput(out);
        String cmd = cliCommand.getCommandName();
        if (cmd.equalsIgnoreCase("list"))
        {
            // This must come before the sortby check below, because nameToEnumMap is empty until
            // verifySortSanity fills it.
            verifySortSanity(out);
            try {
                // Check if user is asking to sort this output
                if (isParamPresent(SORTBY_PARAM_NAME)) {
                    // The sort key is checked here, before any RPC, so a bad value becomes an
                    // EINVAL output instead of a null key in the request. For example, "-sortby
                    // Region" is lowercased to "region" and maps to TierRegion, while "-sortby
                    // size" is rejected.
                    String sortbyStr = getParamTextValue(SORTBY_PARAM_NAME, 0);
                    CLDBProto.ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());
                    if (sortKey == null) {
                        LOG.error("failed to list sorted volumes, " + sortbyStr + " is not a valid keyword to sort volumes.");
                        out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Invalid sortkey: " + sortbyStr));
                        return output;
                    }
                }
                // The sortorder param can only accompany the sortby param
                if (isParamPresent(SORTING_ORDER_PARAM_NAME)) {
                    if (!isParamPresent(SORTBY_PARAM_NAME)) {
                        String msg = "Invalid use of sortorder. Must be used with sortby";
                        LOG.error(msg);
                        out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, msg));
                        return output;
                    }
                    // Only "asc" and "desc" are accepted, in any case; buildNextRequest later
                    // turns "desc" into a descending sort and anything else into ascending.
                    String sortOrder = getParamTextValue(SORTING_ORDER_PARAM_NAME, 0);
                    if (!( sortOrder.equalsIgnoreCase(ASCENDING_SORTING_ORDER_PARAM_NAME) ||
                            sortOrder.equalsIgnoreCase(DESCENDING_SORTING_ORDER_PARAM_NAME))) {
                        String msg = "Invalid value for sortorder. Valid values are asc and desc";
                        LOG.error(msg);
                        out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, msg));
                        return output;
                    }
                }
                // The inherited list routine drives paging through the buildNextRequest,
                // sendRequest, hasMore and processResponse overrides further down.
                list(out);
            } catch (Exception e) {
                // Any exception, including a CLIProcessingException raised inside, is wrapped
                // again with this generic message and the original as its cause.
                throw new CLIProcessingException("Send request Exception", e);
            }
        }
        else if (cmd.equalsIgnoreCase("create"))
        {
            try {
                tierCreate(out);
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        }
        else if (cmd.equalsIgnoreCase("modify"))
        {
            try {
                tierModify(out);
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        }
        else if (cmd.equalsIgnoreCase("info"))
        {
            try {
                tierInfo(out);
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        }
        else if (cmd.equalsIgnoreCase("remove"))
        {
            try {
                tierRemove(out);
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } else if (cmd.equalsIgnoreCase("move")) {
            try {
                tierMove(out);
            } catch (Exception e) {
                // Only move uses its own wrap message; the other branches share "Send request
                // Exception".
                throw new CLIProcessingException("tier move failed with exception", e);
            }
        }
        // An unrecognised command name falls through every branch and returns the empty output.
        return output;
    }

    private String getOutputParamValue() throws CLIProcessingException {
        // Returns an empty string rather than null when output is absent, so the equals("terse")
        // checks in tierInfo and processResponse are null-free.
        return isParamPresent(OUTPUT_PARAM_NAME) ? getParamTextValue(OUTPUT_PARAM_NAME, 0) : "";
    }

    // Tier Name is passed as an input parameter through the command line
    private String getTierName() throws CLIProcessingException {
        // Yields null when the name parameter is absent. The create, modify, info, remove and move
        // descriptors all pass true for name, and those callers use the value without a null
        // check.
        return isParamPresent(TIERNAME_PARAM_NAME) ? getParamTextValue(TIERNAME_PARAM_NAME, 0) : null;
    }

    // Name of the meta volume that belongs to the tier
    private static String getVolumeName(String tierName) throws CLIProcessingException {
        // Tier "archive" gives the meta volume name "mapr.internal.tier.archive". tierCreate,
        // EcTierCreate and both tierRemove versions derive the name this way, so they always agree
        // on it.
        return metaVolumePrefix+"."+tierName;
    }

    /**
     * The auto EC tier name is the auto EC prefix, the volume name (or its hashed truncation), a
     * dot and the current epoch seconds. For volume "vol1" at second S the result is prefix +
     * "vol1." + S. Truncation applies once the volume name is longer than
     * validTierVolumeNameLength() minus 9.
     */
    public static String generateTierNameForAutoCreate(String ecVolumeName) {

        // The timestamp has whole-second resolution, so two calls for the same volume within one
        // second produce the same name.
        String currentSec = String.valueOf(System.currentTimeMillis()/1000);
        /* long volume names are truncated with a hash so that the tier name
         * (and its meta volume name) stays within the valid length.
         */
        if (ecVolumeName.length() > VolumeUtils.validTierVolumeNameLength() - 9) {
            return CLDBProto.DefaultECConstants.getDefaultInstance().getAutoEcTierPrefix() +
                    VolumeUtils.truncateVolumeNameWithHash(ecVolumeName, currentSec) + "." + currentSec;
        }
        return CLDBProto.DefaultECConstants.getDefaultInstance().getAutoEcTierPrefix() +
                ecVolumeName + "." + currentSec;
    }

    private static String getTierMetaVolumeMountPath(String tierMetaVolumeName) throws CLIProcessingException
    {
        // Used only by tierCreate; tierCreate still checks the result for null before use.
        return metaVolumeParentDir + "/"+ tierMetaVolumeName;
    }

    private static String getAutoECTierMetaVolumeMountPath(String tierMetaVolumeName)
    {
        return autoECMetaVolumeParentDir + "/"+ tierMetaVolumeName;
    }

    private String getTagParamValue() throws CLIProcessingException
    {
        // An empty tag means "not given", and getObjectStoreType maps it to S3_AWS.
        return isParamPresent(OBJECT_STORE_TYPE_PARAM_NAME) ? getParamTextValue(OBJECT_STORE_TYPE_PARAM_NAME, 0) : "";
    }

    private String getCredStrParamValue() throws CLIProcessingException
    {
        return isParamPresent(CRED_STR_PARAM_NAME) ? getParamTextValue(CRED_STR_PARAM_NAME, 0) : "";
    }

    private String getDbTopologyParamValue() throws CLIProcessingException
    {
        // Yields null rather than "", so that tierCreate sets the meta volume topology only when
        // the user gave one.
        return isParamPresent(DB_TOPOLOGY_PARAM_NAME) ? getParamTextValue(DB_TOPOLOGY_PARAM_NAME, 0) : null;
    }


    /**
     * Lookup by id passes an empty name, which makes the general overload fall through to
     * setTierId.
     */
    public static CLDBProto.TierLookupResponse tierLookup(String cluster, Security.CredentialsMsg creds, int tierId) throws CLIProcessingException {
        return tierLookup(cluster, creds, "", tierId);
    }

    /**
     * Lookup by name passes id 0, which is ignored whenever the name is non-empty.
     */
    public static CLDBProto.TierLookupResponse tierLookup(String cluster, Security.CredentialsMsg creds, String tierName) throws CLIProcessingException {
        return tierLookup(cluster, creds, tierName, 0);
    }

    /**
     * A non-empty name takes priority over the id. A null cluster selects the default-cluster RPC.
     * A null reply raises an exception inside the try, which the generic catch then wraps again
     * with only its message. MaprSecurityException is the only failure kept as a cause.
     */
    public static CLDBProto.TierLookupResponse tierLookup(String cluster, Security.CredentialsMsg creds, String tierName, int tierId) throws CLIProcessingException {
        byte[] data = null;

        CLDBProto.TierLookupRequest.Builder req = CLDBProto.TierLookupRequest.newBuilder().setCreds(creds);
        if(tierName != null && !tierName.isEmpty()) {
            req.setTierName(tierName);
        } else {
            req.setTierId(tierId);
        }

        try {
            if(cluster != null) {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster, Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.TierLookupProc.getNumber(), req.build(),
                        CLDBProto.TierLookupResponse.class);
            }
            else {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.TierLookupProc.getNumber(), req.build(),
                    CLDBProto.TierLookupResponse.class);
            }
            if (data == null) {
                throw new CLIProcessingException("Exception while processing RPC");
            }
            return CLDBProto.TierLookupResponse.parseFrom(data);
        } catch (MaprSecurityException me) {
            throw new CLIProcessingException("MaprSecurityException Exception", me);
        } catch (Exception e) {
            throw new CLIProcessingException("Exception doing tier lookup to CLDB, "+e.getLocalizedMessage());
        }
    }

    /**
     * Parses credentials JSON into a four-element array ordered access key, secret key, bucket
     * name, region. A key not in the JSON yields null in its slot. On a parse error the method
     * adds an EINVAL error to out and returns null, and callers treat null as "already reported,
     * stop".
     */
    private String[] getCredentialFromJson(String jsonStr, CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        String accessKey = null;
        String secretKey = null;
        String bucketName = null;
        String region = null;
        String[] retVals = new String[4];

        retVals[3] = null;
        retVals[2] = null;
        retVals[1] = null;
        retVals[0] = null;

        Document doc = null;
        try {
            doc = Json.newDocument(jsonStr);
        } catch (DecodingException de) {
            String msg = de.getMessage();
            // Keeps the decoder message from the first ": " onwards, so "at 1:5: unexpected token"
            // becomes " 1:5: unexpected token". With no ": " present, indexOf gives -1, +1 gives 0
            // and the whole message is kept.
            msg=msg.substring(msg.indexOf(": ")+1);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Error parsing JSON string." + msg));
            return null ;
        }

        bucketName = doc.getString(BUCKET_NAME);
        accessKey = doc.getString(CREDENTIALS_ACCESS_KEY);
        secretKey = doc.getString(CREDENTIALS_SECRET_KEY);
        region = doc.getString(REGION);

        // Values are trimmed, so a whitespace-only value such as "  " becomes empty. An empty
        // value and a null value then take different paths in the create and modify checks.
        if (accessKey != null && !accessKey.isEmpty()) accessKey = accessKey.trim();
        if (secretKey != null && !secretKey.isEmpty()) secretKey = secretKey.trim();
        if (region != null && !region.isEmpty()) region = region.trim();
        if (bucketName != null && !bucketName.isEmpty()) bucketName = bucketName.trim();

        retVals[0] = accessKey;
        retVals[1] = secretKey;
        retVals[2] = bucketName;
        retVals[3] = region;

        return retVals;
    }

    /**
     * Reads a credentials file and parses it with getCredentialFromJson. It returns null after
     * writing an EINVAL error when the path does not exist, is a directory, exceeds 102,400 bytes,
     * or fails to read or parse; callers only check for null.
     */
    private String[] handleCredentialsParam(String credsFname, CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        FileReader fr = null;
        BufferedReader br = null;
        String jsonStr = "";

        try {
            File f = new File(credsFname);

            if (!f.exists()) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "File " + credsFname + " does not exist."));
                return null;
            }

            if (f.isDirectory()) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, credsFname + " is a directory. Provide valid file for credentials"));
                return null;
            }

            if (f.length() > MAX_CREDENTIALS_FILE_SIZE) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Size of Credentials file exceeds max supported size."));
                return null;
            }

            fr = new FileReader(credsFname);
            br = new BufferedReader(fr);

            String line = null;
            // Lines are concatenated without separators. JSON needs no newline between tokens, but
            // the readout would join any line break inside a string value.
            while ((line = br.readLine()) != null) {
               jsonStr = jsonStr + line;
            }

            /* now process json */
            return (getCredentialFromJson(jsonStr, out));

         } catch (Exception e) {
            // Every read or parse failure collapses into one generic EINVAL message, with the
            // stack trace printed to stderr.
            e.printStackTrace();
            String errMsg ="Error parsing S3 credentials file. Follow mapr documentation for credentials file template. ";
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, errMsg));
            return null;
         } finally {
            // Closing happens in finally so that the early returns and the exception path release
            // the file as well; close errors are ignored.
            try {
                if (fr != null) fr.close();
                if (br != null) br.close();
            } catch (Exception unused) {}
        }
    }

    private String CheckAndTransformURL (String inURL) throws MalformedURLException {
        URL url = null;

        try {
            url = new URL(inURL);
        } catch(MalformedURLException e) {
            /* url without protocol */
            if (e.getMessage().contains("no protocol")) {
                return new String("http://"+inURL);
            }

            throw e;
        }

        if (! (url.getProtocol().equals("http") || url.getProtocol().equals("https")) ) {
            throw new MalformedURLException("only http/https is supported in url");
        }

        if (!(inURL.contains("http://") || inURL.contains("https://")) ) {
            throw new MalformedURLException("URL should start with http(s)://");
        }

        return new String(inURL);
    }

    /**
     * Validates the create parameters in a fixed order, stopping at the first error written to
     * out. It requires the tier and its meta volume not to exist yet, resolves type, URL, tag and
     * credentials, sends TierCreateRequest and then mounts the meta volume. A cold tier needs URL,
     * access key, secret key, bucket and region, while an ectier needs none of them.
     */
    void tierCreate(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        String tierName = null;
        CLDBProto.TierType tierType = CLDBProto.TierType.COLD_TIER;
        boolean throttling = false;
        int maxObjSize = MAX_OBJ_SIZE;
        String volumeName = null;
        String volumePath = null;
        String cluster = null;
        String credentials = null;
        String url = null;
        String accessKey = null;
        String secretKey = null;
        String bucketName = null;
        String region = null;

        if (isParamPresent(VolumeCommands.CLUSTER_PARAM_NAME)) {
            cluster = getParamTextValue(VolumeCommands.CLUSTER_PARAM_NAME, 0);
        }

        tierName = getTierName();
        // Names starting with the auto EC tier prefix are refused here, so user-created tiers
        // never collide with names from generateTierNameForAutoCreate.
        if(tierName.startsWith(CLDBProto.DefaultECConstants.getDefaultInstance().getAutoEcTierPrefix())) {
            /* the prefix is reserved for auto created EC tier names */
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "tiername can not start with "+CLDBProto.DefaultECConstants.getDefaultInstance().getAutoEcTierPrefix()));
            return;
        }
        CLDBProto.TierLookupResponse resp = tierLookup(cluster, getUserCredentials(), tierName);
        // A lookup status of 0 means the tier was found, so create stops with EEXIST; any other
        // status is taken to mean the name is free.
        if(resp.hasStatus() && resp.getStatus() == 0) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EEXIST, "Tier "+tierName+" already exists."));
            return;
        }

        volumeName = getVolumeName(tierName);
        volumePath = getTierMetaVolumeMountPath(volumeName);

        if (volumePath == null) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(5, "Couldn't not create dir:"+metaVolumeParentDir+" to mount meta volume for tier"));
            return;
        }

        // The derived meta volume name must also be free, because CLDB creates the volume under
        // that exact name.
        CLDBProto.VolumeLookupResponse vlResp = VolumeCommands.volumeLookup(cluster, getUserCredentials(), volumeName, 0, null, isServerCall);
        if(vlResp.hasStatus() && vlResp.getStatus() == 0) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Volume "+volumeName+" already exists in cluster"));
            return;
        }

        if (isParamPresent(TYPE_PARAM_NAME)) {
            String str = getParamTextValue(TYPE_PARAM_NAME, 0);
            // The type comparison ignores case, so "Cold" and "ECTIER" are accepted; the type
            // defaults to COLD_TIER when the parameter is absent.
            if(str.equalsIgnoreCase("cold")) {
                tierType = CLDBProto.TierType.COLD_TIER;
            } else if(str.equalsIgnoreCase("ectier")) {
                tierType = CLDBProto.TierType.EC_TIER;
            } else {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Invalid type "+str+" specified. Please specify cold/ectier"));
                return;
            }
        }

        if (isParamPresent(URL_PARAM_NAME)) {
            try {
                // The URL is trimmed before validation, so surrounding spaces never reach the URL
                // parser.
                url = CheckAndTransformURL(getParamTextValue(URL_PARAM_NAME, 0).trim());
            } catch (MalformedURLException e) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Invalid url: "+e.getMessage()));
                return;
            }
        }

        // This test uses the type resolved above, so "-type ectier -tag S3-AWS" fails here before
        // any credentials are read.
        if ((tierType == CLDBProto.TierType.EC_TIER) && isParamPresent(OBJECT_STORE_TYPE_PARAM_NAME)) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "tag not supported with tier type 'ectier'"));
            return;
        }

        String objectStoreType = getTagParamValue();
        String dbTopology = getDbTopologyParamValue();

        // Credentials come from only one source, inline JSON or a file, so supplying both is
        // refused.
        if (isParamPresent(CRED_STR_PARAM_NAME) && isParamPresent(AUTH_PARAM_NAME)) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "options 'credential' and 'credential_str' can not given together"));
            return;
        }

        String credentialJson = getCredStrParamValue();
        String[] s3Creds = null;
        if (credentialJson != "" ) {
            s3Creds = getCredentialFromJson(credentialJson, out);
            if (s3Creds == null) {
                return;
            }
        }

        if (isParamPresent(AUTH_PARAM_NAME)) {
            credentials = getParamTextValue(AUTH_PARAM_NAME, 0);
            s3Creds = handleCredentialsParam(credentials, out);
            if (s3Creds == null) {
                return;
            }
        }

        // Once any credentials are given, bucket, access key and secret key must be non-empty,
        // while a missing or empty region falls back to us-east-1.
        if (s3Creds != null) {
            accessKey = s3Creds[0];
            secretKey = s3Creds[1];
            bucketName = s3Creds[2];
            region = s3Creds[3];

            if ((accessKey == null || accessKey.isEmpty()) ||
                (secretKey == null || secretKey.isEmpty()) ||
                (bucketName == null || bucketName.isEmpty())) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Couldn't find valid bucket-name/access-key/secret-key"));
                return;
            }

            if (region == null || region.isEmpty()) {
                region = DEFAULT_REGION;
            }
        }

        if (isParamPresent(OBJSIZE_PARAM_NAME)) {
            maxObjSize = getParamIntValue(OBJSIZE_PARAM_NAME, 0);
        }

        if (isParamPresent(TYPE_PARAM_NAME)) {
            String str = getParamTextValue(TYPE_PARAM_NAME, 0);
            if(str.equalsIgnoreCase("cold")) {
                tierType = CLDBProto.TierType.COLD_TIER;
            } else if(str.equalsIgnoreCase("ectier")) {
                tierType = CLDBProto.TierType.EC_TIER;
            } else {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Invalid type "+str+" specified. Please specify cold/ectier"));
                return;
            }
        }

        if (isParamPresent(THROTTLING_PARAM_NAME)) {
            throttling = getParamBooleanValue(THROTTLING_PARAM_NAME, 0);
        }

        // A cold tier with no credential source leaves all keys null and fails here, as does one
        // with credentials but no url.
        if (tierType == CLDBProto.TierType.COLD_TIER) {
            if((accessKey == null || accessKey.isEmpty()) ||
                (secretKey == null || secretKey.isEmpty()) ||
                (bucketName == null || bucketName.isEmpty()) ||
                (region == null || region.isEmpty()) ||
                (url == null || url.isEmpty())) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Cannot find valid url/access-key/secret-key/bucket-name/region"));
                return;
            }
        }

        CLDBProto.TierCreateRequest.Builder tierCreate = CLDBProto.TierCreateRequest.newBuilder();
        CLDBProto.TierProperties.Builder tierProperties = CLDBProto.TierProperties.newBuilder();

        tierProperties.setTierName(tierName);
        tierProperties.setTierType(tierType);
        tierProperties.setMetaVolumeName(volumeName);
        tierProperties.setMetaVolumePath(volumePath);
        tierProperties.setThrotteling(throttling);
        tierProperties.setMaxObjSize(maxObjSize);

        // For cold tiers an empty tag becomes S3_AWS and an unrecognised tag such as "s3" aborts
        // the create; ectier requests carry no object store type.
        if (tierType == CLDBProto.TierType.COLD_TIER) {
            if (getObjectStoreType(objectStoreType) == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Invalid object store type"));
                return;
            }

            tierProperties.setObjectStoreType(getObjectStoreType(objectStoreType));
        }

        if (url != null) tierProperties.setUrl(url);
        // Only the credentials file path is stored here; inline JSON leaves credentials null and
        // contributes only the parsed keys below.
        if (credentials != null) tierProperties.setCredential(credentials);

        // Credentials are attached only when all four values are present. For a cold tier the
        // earlier check guarantees this, and for an ectier it holds whenever credentials were
        // supplied, because the region has a default.
        if(accessKey != null && secretKey != null && bucketName != null && region != null ) {
            Security.TierCredentials.Builder tierCredentials = Security.TierCredentials.newBuilder()
                                                            .setCredType(Security.CredentialsType.CredentialsTypeAws)
                                                            .setAccessKey(accessKey)
                                                            .setSecretKey(secretKey)
                                                            .setBucketName(bucketName)
                                                            .setRegion(region);
            tierProperties.setTierCreds(tierCredentials);
        }

        tierCreate.setTierProperties(tierProperties);
        tierCreate.setCreds(getUserCredentials());
        if (dbTopology != null) {
            tierCreate.setMetaVolumeTopology(dbTopology);
        }

        try {
            byte[] data = null;
            if(cluster != null) {
                data =  CLDBRpcCommonUtils.getInstance().sendRequest(cluster, Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.TierCreateProc.getNumber(), tierCreate.build(), CLDBProto.TierCreateResponse.class);
            }
            else {
                data =  CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.TierCreateProc.getNumber(), tierCreate.build(), CLDBProto.TierCreateResponse.class);
            }

            if (data == null) {
                // A null reply is reported as status 10009 with a connection message instead of
                // throwing.
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                return;
            }

            CLDBProto.TierCreateResponse createResp = CLDBProto.TierCreateResponse.parseFrom(data);
            // The tier already exists in CLDB once the status is 0, so a mount failure afterwards
            // is added as an error next to the success message and does not undo the create.
            if(createResp.getStatus() == 0)
            {
                out.addMessage("Successfully created tier: '"+tierName+"'");

                /* lets mount meta volume*/
                MapRFileSystem fs = MapRCliUtil.getMapRFileSystem();
                // The meta volume is mounted at the path sent in the request, under the caller's
                // login id.
                int status = fs.mountVolume(cluster, volumeName, volumePath, getUserLoginId());
                if (status != 0) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(status, "metadata volume failed to mount"));
                }
            }
            else {
                // CLDB failures are shown with their own status, the errno text for it and the
                // server message, and the same text is logged.
                out.addError(new CommandOutput.OutputHierarchy.OutputError(createResp.getStatus(), Errno.toString(createResp.getStatus())+": "+createResp.getErrMsg()));
                LOG.error("Failed to create tier. "+Errno.toString(createResp.getStatus())+": "+createResp.getErrMsg());
            }
        } catch (InvalidProtocolBufferException e) {
            throw new CLIProcessingException("InvalidProtocolBufferException " + e);
        } catch (MaprSecurityException me) {
            throw new CLIProcessingException("MaprSecurityException Exception", me);
        } catch (Exception e) {
            throw new CLIProcessingException("Send request Exception", e);
        }
        return;
    }

    /* Creates an EC tier whose meta volume is mounted under the auto EC tier directory */
    public static CLDBProto.TierCreateResponse EcTierCreate(String cluster, Security.CredentialsMsg creds, String userLoginId, String tierName) throws CLIProcessingException {
        // Builds a bare EC_TIER request with no URL, credentials, object store type or topology,
        // and runs no existence checks before sending. Every outcome comes back as a
        // TierCreateResponse rather than output: the CLDB response itself, or a built one with
        // status 10009 when there is no reply or 10003 when the mount fails.
        String metaVolumeName = getVolumeName(tierName);
        String metaVolumePath = getAutoECTierMetaVolumeMountPath(metaVolumeName);

        CLDBProto.TierProperties.Builder tierProperties = CLDBProto.TierProperties.newBuilder();
        tierProperties.setTierName(tierName);
        tierProperties.setTierType(CLDBProto.TierType.EC_TIER);
        tierProperties.setMetaVolumeName(metaVolumeName);
        tierProperties.setMetaVolumePath(metaVolumePath);

        CLDBProto.TierCreateRequest tierCreate = CLDBProto.TierCreateRequest.newBuilder()
                .setTierProperties(tierProperties).setCreds(creds).build();

        try {
            byte[] data;
            if(cluster != null) {
                data =  CLDBRpcCommonUtils.getInstance().sendRequest(cluster, Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.TierCreateProc.getNumber(), tierCreate, CLDBProto.TierCreateResponse.class);
            }
            else {
                data =  CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.TierCreateProc.getNumber(), tierCreate, CLDBProto.TierCreateResponse.class);
            }
            if (data == null) {
                return CLDBProto.TierCreateResponse.newBuilder()
                        .setStatus(10009)
                        .setErrMsg("could not create tier, check CLDB logs or retry it")
                        .build();
            }

            CLDBProto.TierCreateResponse tierCreateResp = CLDBProto.TierCreateResponse.parseFrom(data);
            // A CLDB failure is returned unchanged and no mount is attempted.
            if(tierCreateResp.getStatus() != 0) {
                return tierCreateResp;
            }
            LOG.info("Successfully created tier : "+tierName);
            /* lets mount meta volume*/
            MapRFileSystem fs = MapRCliUtil.getMapRFileSystem();
            int status = fs.mountVolume(cluster, metaVolumeName, metaVolumePath, userLoginId);
            if(status == 0) {
                return tierCreateResp;
            }
            LOG.error("metadata volume mount failed, tiername:"+tierName+", mountPath: "+metaVolumePath);
            return CLDBProto.TierCreateResponse.newBuilder()
                    .setStatus(10003)
                    .setErrMsg("could not mount tier meta volume, check CLDB/MFS logs or retry it")
                    .build();
        } catch (MaprSecurityException me) {
            throw new CLIProcessingException("MaprSecurityException Exception", me);
        } catch (Exception e) {
            throw new CLIProcessingException("Send request Exception", e);
        }
    }

    /**
     * Requires the tier to exist, then builds a sparse TierProperties holding the name plus only
     * the options supplied. Options that a tier's existing type cannot use (tag, url or
     * credentials on an ectier) are refused. The user's force flag goes into the request, with
     * false as the default.
     */
    void tierModify(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        String tierName = null;
        boolean throttling = false;
        int maxObjSize = Integer.MAX_VALUE;
        String cluster = null;
        String accessKey = null;
        String secretKey = null;
        String bucketName = null;
        String region = null;

        tierName = getTierName();

        if (isParamPresent(VolumeCommands.CLUSTER_PARAM_NAME)) {
            cluster = getParamTextValue(VolumeCommands.CLUSTER_PARAM_NAME, 0);
        }

        CLDBProto.TierLookupResponse tierLookupResp = tierLookup(cluster, getUserCredentials(), tierName);
        // Only a status that is present and non-zero stops here; a response with no status goes on
        // to use its properties.
        if(tierLookupResp.hasStatus() && tierLookupResp.getStatus() != 0) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Tier "+ tierName +" does not exist."));
            return;
        }


        CLDBProto.TierProperties oldTierProperties = tierLookupResp.getTierProperties();
        if (oldTierProperties == null) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.ENOENT, "Tier properties could not be found"));
            return;
        }

        // The topology cannot be changed here; tierMove is the command that moves the meta volume
        // to another topology.
        if (isParamPresent(DB_TOPOLOGY_PARAM_NAME)) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Cannot modify dbtopology"));
            return;
        }

        if (isParamPresent(CRED_STR_PARAM_NAME) && isParamPresent(AUTH_PARAM_NAME)) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "options 'credential' and 'credential_str' can not given together"));
            return;
        }

        String objectStoreType = getTagParamValue();
        String credentialJson = getCredStrParamValue();
        boolean forceModify = false;

        if (isParamPresent(RW_TIER_PARAM_FORCE)) {
            forceModify = getParamBooleanValue(RW_TIER_PARAM_FORCE, 0);
        }

        CLDBProto.TierProperties.Builder tierProperties = CLDBProto.TierProperties.newBuilder();
        tierProperties.setTierName(tierName);

        if( isParamPresent(OBJECT_STORE_TYPE_PARAM_NAME)) {

            // The tag check reads the type from the lookup, not from user input, because modify
            // does not accept a type.
            if (oldTierProperties.getTierType() == CLDBProto.TierType.EC_TIER ) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "tag not supported with tier type 'ectier'"));
                return;
            }

            if (oldTierProperties.getTierType() == CLDBProto.TierType.COLD_TIER ) {
                if (getObjectStoreType(objectStoreType) == null) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Invalid object store type"));
                    return;
                }

                LOG.info("Adding tag: " + objectStoreType + " for tier modification");
                tierProperties.setObjectStoreType(getObjectStoreType(objectStoreType));
            }
        }

        if (isParamPresent(URL_PARAM_NAME)) {
            if (oldTierProperties.getTierType() == CLDBProto.TierType.EC_TIER ) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "url not supported with tier type 'ectier'"));
                return;
            }

            String url;
            try {
                url = CheckAndTransformURL(getParamTextValue(URL_PARAM_NAME, 0).trim());
                // The URL gets the same validation and default scheme as on create.
                tierProperties.setUrl(url);                
            } catch (MalformedURLException e) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Invalid url: "+e.getMessage()));
                return;
            }
        }

        String[] s3Creds = null;
        if (credentialJson != "" ) {
            if (oldTierProperties.getTierType() == CLDBProto.TierType.EC_TIER ) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "credential not supported with tier type 'ectier'"));
                return;
            }

            s3Creds = getCredentialFromJson(credentialJson, out);
            if (s3Creds == null) {
                return;
            }
        }

        if (isParamPresent(AUTH_PARAM_NAME)) {
            if (oldTierProperties.getTierType() == CLDBProto.TierType.EC_TIER ) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "credential not supported with tier type 'ectier'"));
                return;
            }

            // A credentials file name is stored on the tier as well as parsed, as in create.
            tierProperties.setCredential(getParamTextValue(AUTH_PARAM_NAME, 0));
            String credentials = getParamTextValue(AUTH_PARAM_NAME, 0);
            s3Creds = handleCredentialsParam(credentials, out);
            if (s3Creds == null) {
                return;
            }
        }

        // Unlike create, only the keys found in the JSON are set. A key that is present but empty
        // fails, while a null key is left out of the message. Region is the exception: an empty
        // region is silently dropped instead of rejected.
        if (s3Creds != null) {
            accessKey = s3Creds[0];
            secretKey = s3Creds[1];
            bucketName = s3Creds[2];
            region = s3Creds[3];
        
            Security.TierCredentials.Builder tierCredentials = Security.TierCredentials.newBuilder().setCredType(Security.CredentialsType.CredentialsTypeAws);

            if (bucketName != null) {
                if (bucketName.isEmpty()) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Couldn't find valid bucket-name"));
                    return;
                }
                tierCredentials.setBucketName(bucketName);
            }

            if (region != null && !region.isEmpty()) {
                tierCredentials.setRegion(region);
            }

            if (accessKey != null) {
                if (accessKey.isEmpty()) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Couldn't find valid access-key"));
                    return;
                }
                tierCredentials.setAccessKey(accessKey);
            }

            if (secretKey != null) {
                if (secretKey.isEmpty()) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Couldn't find valid secret-key"));
                    return;
                }               
                tierCredentials.setSecretKey(secretKey);
            }

            tierProperties.setTierCreds(tierCredentials);
        }

        // maxobjectsize and throttling are sent only when supplied, so the local defaults set at
        // the top are never transmitted on their own.
        if (isParamPresent(OBJSIZE_PARAM_NAME)) {
            maxObjSize = getParamIntValue(OBJSIZE_PARAM_NAME, 0);
            tierProperties.setMaxObjSize(maxObjSize);
        }

        if (isParamPresent(THROTTLING_PARAM_NAME)) {
            throttling = getParamBooleanValue(THROTTLING_PARAM_NAME, 0);
            tierProperties.setThrotteling(throttling);
        }

        CLDBProto.TierModifyRequest.Builder tierModify = CLDBProto.TierModifyRequest.newBuilder();
        tierModify.setTierProperties(tierProperties);
        tierModify.setCreds(getUserCredentials());
        tierModify.setForce(forceModify);

        try {
            byte[] data = null;
            if(cluster != null) {
                data =  CLDBRpcCommonUtils.getInstance().sendRequest(cluster, Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.TierModifyProc.getNumber(), tierModify.build(), CLDBProto.TierModifyResponse.class);
            }
            else {
                data =  CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.TierModifyProc.getNumber(), tierModify.build(), CLDBProto.TierModifyResponse.class);
            }

            if (data == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                return;
            }

            CLDBProto.TierModifyResponse modifyResp = CLDBProto.TierModifyResponse.parseFrom(data);

            if(modifyResp.getStatus() == 0)
            {
                out.addMessage("Successfully updated tier: '"+tierName+"'");                
            }
            else {
                // The server's own message is preferred and the errno text is used only when the
                // response carries none.
                String errMsg = modifyResp.hasErrMsg() ? modifyResp.getErrMsg() : Errno.toString(modifyResp.getStatus());
                out.addError(new CommandOutput.OutputHierarchy.OutputError(modifyResp.getStatus(), errMsg));                
            }

        } catch (InvalidProtocolBufferException e) {
            throw new CLIProcessingException("InvalidProtocolBufferException " + e);
        } catch (MaprSecurityException me) {
            throw new CLIProcessingException("MaprSecurityException Exception", me);
        } catch (Exception e) {
            throw new CLIProcessingException("Send request Exception", e);
        }

        return;
    }

    /**
     * Removal requires an existing tier with no volumes using it. It then unmounts the meta volume
     * and only after that asks CLDB to delete the tier. A status of 1000 from CLDB means the tier
     * is still in use and is reported with code 10003, the same as the local volume-count check.
     */
    void tierRemove(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        String tierName = null;
        String cluster = null;
        byte[] data = null;

        tierName = getTierName();
        String volumeName = getVolumeName(tierName);

        if (isParamPresent(VolumeCommands.CLUSTER_PARAM_NAME)) {
            cluster = getParamTextValue(VolumeCommands.CLUSTER_PARAM_NAME, 0);
        }

        CLDBProto.TierLookupResponse lookupResp = tierLookup(cluster, getUserCredentials(), tierName);
        if(lookupResp.hasStatus() && lookupResp.getStatus() != 0) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Tier "+ tierName +" does not exist."));
            return;
        }

        // NumVols from the lookup gives an early refusal before anything is unmounted, so the meta
        // volume stays mounted when removal cannot proceed.
        if (lookupResp.hasNumVols() && lookupResp.getNumVols() > 0) {
            LOG.error("Cannot remove tier, as some volumes are still using it.");
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Can not remove tier, as some volumes are still using it."));
            return;
        }

        /* if failed to unmount (busy etc), don't go ahead with tier removal */
        try {
            int unmountStatus = VolumeCommands.volumeUnmountByName(volumeName, cluster, getUserLoginId(), getUserCredentials(), isServerCall);
            // Unmount statuses 0 and 2 both let removal continue; any other status stops it with
            // that status as the error code.
            if (unmountStatus != 0 && unmountStatus != 2) {
                LOG.error("Failed to remove volume "+ volumeName + " error " + unmountStatus);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(unmountStatus, "Failed to unmount volume "+volumeName));
                return;
            }
        } catch (Exception e) {
            throw new CLIProcessingException("Exception in volume unmount, "+e.getLocalizedMessage());
        }

        try {
            CLDBProto.TierRemoveResponse tierDelResp = deleteTierFromCLDB(tierName, getUserCredentials(), cluster);

            if(tierDelResp.getStatus() == 0) {
                out.addMessage("Successfully deleted tier: '"+tierName+"'");
            }
            else if(tierDelResp.getStatus() == 1000) {
                String errMsg = "Cannot remove tier, as some volumes are still using it.";
                LOG.error(errMsg + ", tierName : " + tierName);
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, errMsg));
            }
            else {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(tierDelResp.getStatus(), Errno.toString(tierDelResp.getStatus())));
            }

        } catch (MaprSecurityException me) {
            throw new CLIProcessingException("MaprSecurityException Exception", me);
        } catch (Exception e) {
            throw new CLIProcessingException("Exception doing tier lookup to CLDB, "+e.getLocalizedMessage());
        }        
    }

    /**
     * This version serves callers without command output and returns a status code instead. ENOENT
     * means the tier was not found or the lookup was null, an unmount failure returns its status,
     * an unmount exception returns -1, and otherwise the CLDB remove status is returned as is.
     * Unlike the instance method it does not check NumVols first.
     */
    public static int tierRemove(String tierName, String cluster, String userId, Security.CredentialsMsg creds, boolean isServerCall) throws CLIProcessingException {
        CLDBProto.TierLookupResponse tierLookupResp = tierLookup(cluster, creds, tierName);
        if (tierLookupResp == null || tierLookupResp.getStatus() != 0) {
            /* return ENOENT */
            return Errno.ENOENT;
        }
        /* unmount volume first */
        String volumeName = getVolumeName(tierName);
        try {
            int unmountStatus = VolumeCommands.volumeUnmountByName(volumeName, cluster, userId, creds, isServerCall);
            if (unmountStatus != 0 && unmountStatus != 2) {
                LOG.error("Failed to remove volume " + volumeName + " error " + unmountStatus);
                return unmountStatus;
            }
        } catch (Exception e) {
            LOG.error("Failed to unmount tier meta volume "+ volumeName + " error " + e.getLocalizedMessage());
            return -1;
        }
        try {
            CLDBProto.TierRemoveResponse tierDelResp = deleteTierFromCLDB(tierName, creds, cluster);
            return tierDelResp.getStatus();
        } catch (MaprSecurityException me) {
            throw new CLIProcessingException("MaprSecurityException in tier remove:  Exception", me);
        } catch (Exception e) {
            throw new CLIProcessingException("Exception doing tier lookup to CLDB, "+e.getLocalizedMessage());
        }
    }

    /**
     * A null or empty name returns an EINVAL response with no RPC. Otherwise the reply is parsed,
     * and a null reply or any send failure is wrapped in CLIProcessingException carrying only the
     * message, except for MaprSecurityException, which keeps its cause.
     */
    public static CLDBProto.TierRemoveResponse deleteTierFromCLDB(String tierName, Security.CredentialsMsg creds, String cluster) throws Exception {
        LOG.info("Removing tier "+ tierName);
        byte[] data = null;

        if(tierName != null && !tierName.isEmpty()) {
            CLDBProto.TierRemoveRequest req = CLDBProto.TierRemoveRequest.newBuilder().setTierName(tierName).setCreds(creds).build();
            try {
                if(cluster != null) {
                    data =  CLDBRpcCommonUtils.getInstance().sendRequest(cluster, Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.TierRemoveProc.getNumber(), req, CLDBProto.TierRemoveResponse.class);
                }
                else {
                    data =  CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProto.CLDBProg.TierRemoveProc.getNumber(), req, CLDBProto.TierRemoveResponse.class);
                }

                if (data == null) {
                    throw new CLIProcessingException("Exception while processing RPC");
                }

                return CLDBProto.TierRemoveResponse.parseFrom(data);
            } catch (MaprSecurityException me) {
                throw new CLIProcessingException("MaprSecurityException Exception", me);
            } catch (Exception e) {
                throw new CLIProcessingException("Exception doing tier lookup to CLDB, "+e.getLocalizedMessage());
            }
        }
        else {
            /* Invalid arg */
            return CLDBProto.TierRemoveResponse.newBuilder().setStatus(Errno.EINVAL).build();
        }
    }

    void tierInfo(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        String tierName = null; String cluster = null;

        tierName = getTierName();

        if (isParamPresent(VolumeCommands.CLUSTER_PARAM_NAME)) {
            cluster = getParamTextValue(VolumeCommands.CLUSTER_PARAM_NAME, 0);
        }

        CLDBProto.TierLookupResponse resp = tierLookup(cluster, getUserCredentials(), tierName);

        // Any non-zero lookup status, not only not-found, is reported as "does not exist".
        if(resp.hasStatus() && resp.getStatus() != 0) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Tier "+ tierName +" does not exist."));
            return;
        }

        // Terse output switches to the short column names such as "n" and "typ".
        boolean terse = getOutputParamValue().equals("terse");
        addTierProperties(resp.getTierProperties(), terse, out);
    }

    /**
     * The first request starts the limiter at offset 0 with up to 100 tiers per RPC and carries
     * the sort key and order. Later requests copy the previous request, so the sort settings carry
     * over, and getNextLimiter moves the window on using the previous start and the number of
     * tiers just returned.
     */
    @Override
    public CLDBProto.TierListRequest buildNextRequest(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException
    {
        CLDBProto.TierListRequest.Builder newReqBuilder = null;

        if (prevReq != null) {
            newReqBuilder = CLDBProto.TierListRequest.newBuilder((CLDBProto.TierListRequest)prevReq);
        } else {
            // first request
            CLIProto.Limiter limiter = getNextLimiter(
                                            LIMIT_START_PARAM, // start/offset
                                            0,
                                            0,
                                            LIMIT_MAX_PARAM, // limit param value
                                            NUM_TIER_PER_RPC // tiers per request
                                            );
            newReqBuilder = CLDBProto.TierListRequest.newBuilder().setLimiter(limiter);
            // SORTBY parameter is used only for the first request
            if (isParamPresent(SORTBY_PARAM_NAME)) {
                String sortbyStr = getParamTextValue(SORTBY_PARAM_NAME, 0);
                // The key was already validated in executeRealCommand, so the map lookup cannot
                // yield null here on the normal list path.
                CLDBProto.ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());
                newReqBuilder.setSortKey(sortKey);
                if (isParamPresent(SORTING_ORDER_PARAM_NAME)) {
                    String sortOrder = getParamTextValue(SORTING_ORDER_PARAM_NAME, 0);
                    boolean order = false;
                    // Only "desc" sets descending; "asc" leaves it false. The order is sent only
                    // when sortorder was given.
                    if (sortOrder.equalsIgnoreCase(DESCENDING_SORTING_ORDER_PARAM_NAME)) {
                        order = true;
                    }
                    newReqBuilder.setSortDescending(order);
                }

            }
        }
        if (prevResp != null) {
            int prevStart = newReqBuilder.getLimiter().getStart();
            int prevCount = ((CLDBProto.TierListResponse)prevResp).getTierPropertiesCount();
            CLIProto.Limiter limiter = getNextLimiter(
                                            prevStart,
                                            prevCount,
                                            0,
                                            LIMIT_MAX_PARAM,
                                            NUM_TIER_PER_RPC
                                            );
            newReqBuilder.setLimiter(limiter);
        }

        // Credentials are set on every request, including the copied ones, so each page is sent
        // with the caller's current credentials.
        newReqBuilder.setCreds(getUserCredentials());
        return newReqBuilder.build();
    }

    @Override
    public boolean hasMore(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException
    {
        // Delegates to the ListCommand helper, giving it the same bounds as buildNextRequest
        // together with the start of the previous request and the count it returned.
        return hasMore(
                LIMIT_START_PARAM, // start of the limit param value
                LIMIT_MAX_PARAM, // max value of the limit param
                ((CLDBProto.TierListRequest)prevReq).getLimiter().getStart(), // prev start
                ((CLDBProto.TierListResponse)prevResp).getTierPropertiesCount() // count returned in prev request
                );
    }

    /**
     * Builds one output node per tier, holding only the fields the properties carry. Column names
     * come from the terse or full array, indexed by enum ordinal. Region is left out for
     * Azure_Blobs tiers. A meta volume name adds its topology too, which costs one extra
     * VolumeLookup RPC per tier, so listing 100 tiers makes 100 extra RPCs.
     */
    void addTierProperties(CLDBProto.TierProperties tierProperties, boolean terse, CommandOutput.OutputHierarchy out) {

        CommandOutput.OutputHierarchy.OutputNode tierNode = new CommandOutput.OutputHierarchy.OutputNode();
        String[] columnName = terse ? TierPropertiesFieldShortName : TierPropertiesFieldName;

        if (tierProperties.hasTierId()) {
            tierNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(columnName[TierPropertiesField.id.ordinal()], Integer.toString(tierProperties.getTierId())));
        }
        if (tierProperties.hasTierName()) {
            tierNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(columnName[TierPropertiesField.n.ordinal()], tierProperties.getTierName()));
        }
        if (tierProperties.hasTierType()) {
            tierNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(columnName[TierPropertiesField.typ.ordinal()], TierTypeName[tierProperties.getTierType().ordinal()]));
        }
        if(tierProperties.hasUrl()) {
            tierNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(columnName[TierPropertiesField.url.ordinal()], tierProperties.getUrl()));
        }
        if(tierProperties.hasTierCreds() && tierProperties.getTierCreds().hasBucketName()) {
            tierNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(columnName[TierPropertiesField.bn.ordinal()], tierProperties.getTierCreds().getBucketName()));
        }
        if(tierProperties.hasTierCreds() && tierProperties.getTierCreds().hasRegion()) {
            if (!tierProperties.hasObjectStoreType() || 
                (tierProperties.hasObjectStoreType() && !(tierProperties.getObjectStoreType() == CLDBProto.ObjectStoreType.Azure_Blobs))){
                tierNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(columnName[TierPropertiesField.reg.ordinal()], tierProperties.getTierCreds().getRegion()));
            }
        }
        if(tierProperties.hasMetaVolumeName()) {
            tierNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(columnName[TierPropertiesField.metavol.ordinal()], tierProperties.getMetaVolumeName()));
            tierNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(columnName[TierPropertiesField.dbtopo.ordinal()], getMetaVolumeTopology(tierProperties.hasMetaVolumeName() ? tierProperties.getMetaVolumeName() : "")));
        }
        if(tierProperties.hasDbVolumeId()) {
            tierNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(columnName[TierPropertiesField.dbvolid.ordinal()], tierProperties.getDbVolumeId()));
        }
        if(tierProperties.hasObjectStoreType()) {
            tierNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(columnName[TierPropertiesField.objtype.ordinal()], getObjectTypeString(tierProperties.getObjectStoreType())));
        }
        out.addNode(tierNode);
    }

    public String getMetaVolumeTopology(String metaVolumeName) {
        byte[] data = null;

        // An empty or null name returns an empty topology, and so do a missing reply, a non-zero
        // lookup status and any exception below.
        if (metaVolumeName == "" || metaVolumeName == null)
        {
            return "";
        }

        // The request uses the caller's credentials and the same cluster parameter as the command,
        // so the topology comes from the cluster being listed.
        CLDBProto.VolumeLookupRequest volLookupReq = CLDBProto.VolumeLookupRequest.newBuilder()
                                                        .setVolumeName(metaVolumeName)
                                                        .setCreds(getUserCredentials())
                                                        .build();
        try {
            if (isParamPresent(VolumeCommands.CLUSTER_PARAM_NAME)) {
                data =  CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue(VolumeCommands.CLUSTER_PARAM_NAME, 0),
                        Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.VolumeLookupProc.getNumber(), volLookupReq, CLDBProto.VolumeLookupResponse.class);
            } else {
                data =  CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.VolumeLookupProc.getNumber(), volLookupReq, CLDBProto.VolumeLookupResponse.class);
            }

            if (data == null) {
                return "";
            }

            CLDBProto.VolumeLookupResponse volLoolupResp = CLDBProto.VolumeLookupResponse.parseFrom(data);

            if(volLoolupResp.getStatus() != 0)
            {
                return "";
            }
            else {
                // Only the restricted topology string of the volume is shown as the tier's
                // dbtopology.
                return volLoolupResp.getVolInfo().getVolProperties().getTopology().getTopologyRestricted();
            }
        }
        catch(Exception e) { }
        return "";
    }

    @Override
    public void processResponse(CommandOutput.OutputHierarchy out, MessageLite response)
            throws CLIProcessingException
    {
        CLDBProto.TierListResponse resp = (CLDBProto.TierListResponse) response;
        // Every page is rendered with the same column style, since the output parameter is read
        // again on each call.
        boolean terse = getOutputParamValue().equals("terse");
        for (CLDBProto.TierProperties p : resp.getTierPropertiesList()) {
            addTierProperties(p, terse, out);
        }
        // The total is set only when the server sends one, and a later page overwrites it.
        if (resp.hasTotal()) {
            out.setTotal(resp.getTotal());
        }
    }

    @Override
    public CLDBProto.TierListResponse sendRequest(MessageLite request) throws CLIProcessingException
    {
        CLDBProto.TierListRequest req = (CLDBProto.TierListRequest) request;
        byte[] replyData = null;
        if (isParamPresent(VolumeCommands.CLUSTER_PARAM_NAME)) {
            String cluster = getParamTextValue(VolumeCommands.CLUSTER_PARAM_NAME, 0);
            // An unknown cluster name fails before any RPC is attempted.
            if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(cluster)) {
                throw new CLIProcessingException("Invalid cluster: " + cluster);
            }
            try {
                replyData = CLDBRpcCommonUtils.getInstance().sendRequest(cluster, Common.MapRProgramId.CldbProgramId.getNumber(),
                           CLDBProto.CLDBProg.TierListProc.getNumber(), req,
                           CLDBProto.TierListResponse.class);
            } catch (Exception e) {
                throw new CLIProcessingException(e);
            }
        } else {
            try {
                replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                   CLDBProto.CLDBProg.TierListProc.getNumber(), req,
                   CLDBProto.TierListResponse.class);
            } catch (Exception e) {
                throw new CLIProcessingException(e);
            }
        }

        if (replyData != null) {
            try {
                return CLDBProto.TierListResponse.parseFrom(replyData);
            } catch (InvalidProtocolBufferException ipbe) {
                throw new CLIProcessingException("Exception while parsing the RPC response data into TierListResponse proto object.", ipbe);
            }
        }
        // A null reply on either path ends the listing with this exception rather than an empty
        // page.
        throw new CLIProcessingException("Failed to get list of tiers for this cluster");
    }

    /**
     * Moves a tier's meta volume to the topology in dbtopology by reusing the volume move RPC. The
     * tier must be found first: a lookup with no status or status 0 counts as found, and any other
     * result, or a null response, is reported as "does not exist".
     */
    void tierMove(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        String newTopology = null;
        String tierName = null;
        String cluster = null;

        tierName = getTierName();
        newTopology = getDbTopologyParamValue();

        if (isParamPresent(VolumeCommands.CLUSTER_PARAM_NAME)) {
            cluster = getParamTextValue(VolumeCommands.CLUSTER_PARAM_NAME, 0);
        }
        CLDBProto.TierLookupResponse resp = tierLookup(cluster, getUserCredentials(), tierName);

        if(resp != null) {
            if(!resp.hasStatus() || resp.getStatus() == 0) {
                String volumeName = resp.getTierProperties().getMetaVolumeName();
                LOG.info("Applying tier move operation for tier:"+tierName+", meta volume name:"+volumeName+", old topology:, new topology:"+newTopology);

                // The meta volume name comes from the lookup result rather than from
                // getVolumeName, so the move targets the volume that CLDB recorded for the tier.
                CLDBProto.VolumeMoveResponse vmResp = VolumeCommands.sendVolumeMoveRequest(volumeName, newTopology, null, null, cluster, getUserCredentials());
                // A null move response is reported with status 10009.
                if(vmResp == null) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "failed to move tier"));
                } else if(vmResp.getStatus() == 0) {
                    out.addMessage("moved tier successfully");
                } else {
                    String errorMsg = "failed to move tier, " + (vmResp.hasErrMsg() ? vmResp.getErrMsg() : "");
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(vmResp.getStatus(), errorMsg));
                }
                return;
            }
        }
        out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "tier "+ tierName +" does not exist."));
        return;
    }
    
    /**
     * Any enum value without a matching string, such as one added to the proto later, shows as
     * "Invalid".
     */
    public String getObjectTypeString(CLDBProto.ObjectStoreType objStore) {
        if (objStore == CLDBProto.ObjectStoreType.S3_AWS) {
            return S3_AWS;
        } else if (objStore == CLDBProto.ObjectStoreType.S3_GCS) {
            return S3_GCS;
        } else if (objStore == CLDBProto.ObjectStoreType.S3_HDS) {
            return S3_HDS;
        } else if (objStore == CLDBProto.ObjectStoreType.S3_IBM) {
            return S3_IBM;
        } else if (objStore == CLDBProto.ObjectStoreType.Azure_Blobs) {
            return Azure_Blobs;
        } else if (objStore == CLDBProto.ObjectStoreType.S3_Others) {
            return S3_Others;
        } else {
            return "Invalid";
        }
    }

    /**
     * Parses a tag without regard to case. Null or empty becomes S3_AWS, "azure-blobs" becomes
     * Azure_Blobs, and an unknown tag such as "s3" yields null, which create and modify report as
     * "Invalid object store type".
     */
    public CLDBProto.ObjectStoreType getObjectStoreType(String objectStoreType) {
        if (objectStoreType == null || objectStoreType == "") {
            /* default is aws */
            return CLDBProto.ObjectStoreType.S3_AWS;
        }

        if (objectStoreType.equalsIgnoreCase(S3_AWS)) {
            return CLDBProto.ObjectStoreType.S3_AWS;
        } else if (objectStoreType.equalsIgnoreCase(S3_GCS)) {
            return CLDBProto.ObjectStoreType.S3_GCS;
        } else if (objectStoreType.equalsIgnoreCase(S3_HDS)) {
            return CLDBProto.ObjectStoreType.S3_HDS;
        } else if (objectStoreType.equalsIgnoreCase(S3_IBM)) {
            return CLDBProto.ObjectStoreType.S3_IBM;
        } else if (objectStoreType.equalsIgnoreCase(Azure_Blobs)) {
            return CLDBProto.ObjectStoreType.Azure_Blobs;
        } else if (objectStoreType.equalsIgnoreCase(S3_Others)) {
            return CLDBProto.ObjectStoreType.S3_Others;
        }

        return null;
    }
}
