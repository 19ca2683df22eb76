/*
 * Implements the table cf subcommands create, edit, delete and list. Each one turns command-line
 * parameters into column family protobuf attributes and sends them to the file system client, or
 * reads them back for display. executeRealCommand checks the input and dispatches on the command
 * name to one handler. Each handler runs its checks in order, and the first failing check writes
 * an error into the shared output hierarchy and returns. The handler then does its file system
 * work inside a FileclientRun body run as the login user, after first reading the table's JSON and
 * stream flags, which decide which rules apply. After a successful change the handler calls
 * moveToTop on the user's RecentTablesListManager with the path; after a failed one it calls
 * deleteIfNotExist.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.galvitor.baseutils.utils.AceHelper;
import com.galvitor.cli.common.FileclientRun;
import com.galvitor.cli.table.RecentTablesListManager;
import com.galvitor.cli.table.RecentTablesListManagers;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.CompressionHelper;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRFsUtil;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.tables.TableProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.ojai.FieldPath;
import org.ojai.FieldSegment;

/**
 * The base class holds the processed input and the command spec, and the parameter getters read
 * from them. The class also implements AceHelper.DBPermission: createColumnFamily,
 * modifyColumnFamily and modifyDbCfSecurityPolicy receive this object as self, and getCliParam
 * exposes parameter text through that interface.
 */
public class DbCfCommands extends CLIBaseClass implements CLIInterface, AceHelper.DBPermission {
    private static final Logger LOG = Logger.getLogger(DbCfCommands.class);
    /**
     * These parameter keys serve both the command specs below and the getters. Several of them are
     * also keys in verboseToTerseMap and are used as output field names, so renaming one changes
     * the CLI option and the listed field together.
     */
    private static final String PATH_PARAM_NAME = "path";
    private static final String MIN_VERSIONS_PARAM_NAME = "minversions";
    private static final String MAX_VERSIONS_PARAM_NAME = "maxversions";
    private static final String TTL_PARAM_NAME  = "ttl";
    private static final String IN_MEMORY_PARAM_NAME = "inmemory";
    private static final String COMPRESSION_PARAM_NAME = "compression";
    private static final String CFNAME_PARAM_NAME = "cfname";
    private static final String NEWCFNAME_PARAM_NAME = "newcfname";
    private static final String PERM_VERSIONS_PARAM_NAME     = "versionperm";
    private static final String PERM_COMPRESSION_PARAM_NAME  = "compressionperm";
    private static final String PERM_MEMORY_PARAM_NAME       = "memoryperm";
    private static final String PERM_READ_PARAM_NAME         = "readperm";
    private static final String PERM_WRITE_PARAM_NAME        = "writeperm";
    private static final String PERM_APPEND_PARAM_NAME       = "appendperm";
    private static final String PERM_ENCRYPT_PARAM_NAME      = "encryptperm";
    private static final String PERM_TRAVERSE_PARAM_NAME     = "traverseperm";
    private static final String UNMASKED_READ_PARAM_NAME     = "unmaskedreadperm";
    /**
     * The value must be a JSON array of objects, each with a string name. toJSONAndFormat parses
     * it and getColumnList turns it into column attributes carrying ACEs.
     */
    private static final String COLUMN_PERMISSIONS_PARAM_NAME      = "columnperm";
    /**
     * A dot-separated path such as a.b.c that is stored as the family's jsonFamilyPath. createCf
     * allows it only on JSON tables, and validateFamilyPath checks its syntax.
     */
    private static final String JSON_FAMILY_PATH                   = "jsonpath";
    /**
     * createCf checks only that this parameter is present, never its text. It must be present to
     * create a family with a jsonpath.
     */
    private static final String JSON_FORCE_CF_CREATE               = "force";
    private static final String SECURITY_POLICY_PARAM_NAME = "securitypolicy";
    /**
     * Of these, this class reads only output and showcol. The output value picks verbose or terse
     * field names, and showcol turns on the per-column details in list.
     */
    public  static final String COLUMNS_PARAM_NAME = "columns";
    public  static final String OUTPUT_PARAM_NAME  = "output";
    public  static final String START_PARAM_NAME   = "start";
    public  static final String LIMIT_PARAM_NAME   = "limit";
    public  static final String SHOW_COLUMNS_NAME   = "showcol";

    /**
     * Starts empty and is filled by validateAndAddSecurityPolicyTags during create or edit. It is
     * then passed to createColumnFamily or modifyDbCfSecurityPolicy, so a create without
     * -securitypolicy passes an empty list.
     */
    private List<String> securityPolicyTagList = new ArrayList<String>();

    /**
     * The TTL that getTtl reports, in seconds, for a family with no stored TTL. It is
     * Integer.MAX_VALUE widened to long.
     */
    public static final long HBASE_DEFAULT_TTL = Integer.MAX_VALUE;
    /**
     * A null TTL means no TTL field is written to the family. Both an absent -ttl and the word
     * forever leave ttl at this value.
     */
    public static final Long MAPRDB_DEFAULT_TTL = null;

    /**
     * Only path is required. columns, output, start and limit are hidden, and showcol defaults to
     * false, so column details appear only on request.
     */
    private static final CLICommand listCommand = new CLICommand("list",
            "usage: table cf list -path <tablepath>",
            DbCfCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder().
            put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "Table path", true, null)).
            put(CFNAME_PARAM_NAME, new TextInputParameter(CFNAME_PARAM_NAME, "Column family name", false, null)).
            put(COLUMNS_PARAM_NAME, new TextInputParameter(COLUMNS_PARAM_NAME, "columns", false, "all").setInvisible(true)).
            put(OUTPUT_PARAM_NAME, new TextInputParameter(OUTPUT_PARAM_NAME, "verbose|terse", false, "verbose").setInvisible(true)).
            put(START_PARAM_NAME, new IntegerInputParameter(START_PARAM_NAME, "start", false, 0).setInvisible(true)).
            put(LIMIT_PARAM_NAME, new IntegerInputParameter(LIMIT_PARAM_NAME, "limit", false, Integer.MAX_VALUE).setInvisible(true)).
            put(SHOW_COLUMNS_NAME, new BooleanInputParameter(SHOW_COLUMNS_NAME,
                              "Show info about columns within the column family", false, false)).
            build(), null).setShortUsage("table cf list -path <tablepath>");

    /**
     * path and cfname are required. minversions and maxversions declare defaults of 0 and 1.
     * createCf reads ttl, inmemory and compression only when present, so leaving them out leaves
     * those schema fields unset.
     */
    private static final CLICommand createCommand = new CLICommand("create",
            "usage: table cf create -path <tablepath> -cfname <cfname> -minversions <minversions> -maxversions<maxversions> -ttl <ttl> -inmemory <inmemory> -compression <off|lzf|lz4|zlib> -jsonpath <dot.separated.path> -securitypolicy <dot.seperated.polcies>",
            DbCfCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder().
            put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "Table path", true, null)).
            put(CFNAME_PARAM_NAME, new TextInputParameter(CFNAME_PARAM_NAME, "Column family name", true, null)).
            put(MIN_VERSIONS_PARAM_NAME, new IntegerInputParameter(MIN_VERSIONS_PARAM_NAME, "Min versions to keep", false, 0)).
            put(MAX_VERSIONS_PARAM_NAME, new IntegerInputParameter(MAX_VERSIONS_PARAM_NAME, "Max versions to keep", false, 1)).
            put(TTL_PARAM_NAME, new TextInputParameter(TTL_PARAM_NAME, "Time to live. Enter 0 or 'forever' for forever. Otherwise enter time in seconds. default: forever", false, null)).
            put(IN_MEMORY_PARAM_NAME, new BooleanInputParameter(IN_MEMORY_PARAM_NAME, "In-memory", false, false)).
            put(COMPRESSION_PARAM_NAME, new TextInputParameter(COMPRESSION_PARAM_NAME, "off|lzf|lz4|zlib. default: table's compression setting is applied.", false, null)).
            put(PERM_VERSIONS_PARAM_NAME, new TextInputParameter(PERM_VERSIONS_PARAM_NAME, "Version Permissions for binary tabletype", false, null)).
            put(PERM_COMPRESSION_PARAM_NAME, new TextInputParameter(PERM_COMPRESSION_PARAM_NAME, "Compression Permissions", false, null)).
            put(PERM_MEMORY_PARAM_NAME, new TextInputParameter(PERM_MEMORY_PARAM_NAME, "Memory Permissions", false, null)).
            put(PERM_READ_PARAM_NAME, new TextInputParameter(PERM_READ_PARAM_NAME, "Read Permissions", false, null)).
            put(UNMASKED_READ_PARAM_NAME, new TextInputParameter(UNMASKED_READ_PARAM_NAME, "Unmasked Read Permissions", false, null)).
            put(PERM_WRITE_PARAM_NAME, new TextInputParameter(PERM_WRITE_PARAM_NAME, "Write Permissions", false, null)).
            put(PERM_APPEND_PARAM_NAME, new TextInputParameter(PERM_APPEND_PARAM_NAME, "Append Permissions for binary tabletype", false, null)).
            put(PERM_TRAVERSE_PARAM_NAME,new TextInputParameter(PERM_TRAVERSE_PARAM_NAME, "Traverse Permissions for json tabletype", false, null)).
            put(JSON_FAMILY_PATH,new TextInputParameter(JSON_FAMILY_PATH, "Json Family Path - needed for JSON column family, like a.b.c", false, null)).
            put(JSON_FORCE_CF_CREATE,new TextInputParameter(JSON_FORCE_CF_CREATE, "Force create non-default column family for json tabletype. default: false", false, null)).
            put(PERM_ENCRYPT_PARAM_NAME, new TextInputParameter(PERM_ENCRYPT_PARAM_NAME, "Encrypt Permissions", false, null).setInvisible(true)).
            put(COLUMN_PERMISSIONS_PARAM_NAME, new TextInputParameter(COLUMN_PERMISSIONS_PARAM_NAME, "Column Specific Permissions", false, null).setInvisible(true)).
            put(SECURITY_POLICY_PARAM_NAME, new TextInputParameter(SECURITY_POLICY_PARAM_NAME, "Security policy tags", false, null)).
            build(), null).setShortUsage("table cf create -path <tablepath> -cfname <cfname>");

    /**
     * Every attribute here declares a null default, and editCf reads each one only when it is
     * present, so the request carries only the fields the user named. A differing newcfname turns
     * the edit into a rename.
     */
    private static final CLICommand editCommand = new CLICommand("edit",
            "usage: table cf edit -path <tablepath> -cfname <cfname> -minversions <minversions> -maxversions<maxversions> -ttl <ttl> -inmemory <inmemory> -compression <off|lzf|lz4|zlib>",
            DbCfCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder().
            put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "Table path", true, null)).
            put(CFNAME_PARAM_NAME, new TextInputParameter(CFNAME_PARAM_NAME, "Column family name", true, null)).
            put(NEWCFNAME_PARAM_NAME, new TextInputParameter(NEWCFNAME_PARAM_NAME, "New column family name", false, null)).
            put(MIN_VERSIONS_PARAM_NAME, new IntegerInputParameter(MIN_VERSIONS_PARAM_NAME, "Min versions to keep", false, null)).
            put(MAX_VERSIONS_PARAM_NAME, new IntegerInputParameter(MAX_VERSIONS_PARAM_NAME, "Max versions to keep", false, null)).
            put(TTL_PARAM_NAME, new TextInputParameter(TTL_PARAM_NAME, "Time to live (in seconds)", false, null)).
            put(IN_MEMORY_PARAM_NAME, new BooleanInputParameter(IN_MEMORY_PARAM_NAME, "In-memory", false, null)).
            put(COMPRESSION_PARAM_NAME, new TextInputParameter(COMPRESSION_PARAM_NAME, "off|lzf|lz4|zlib", false, null)).
            put(PERM_VERSIONS_PARAM_NAME, new TextInputParameter(PERM_VERSIONS_PARAM_NAME, "Version Permissions for binary tabletype", false, null)).
            put(PERM_COMPRESSION_PARAM_NAME, new TextInputParameter(PERM_COMPRESSION_PARAM_NAME, "Compression Permissions", false, null)).
            put(PERM_MEMORY_PARAM_NAME, new TextInputParameter(PERM_MEMORY_PARAM_NAME, "Memory Permissions", false, null)).
            put(PERM_READ_PARAM_NAME, new TextInputParameter(PERM_READ_PARAM_NAME, "Read Permissions", false, null)).
            put(UNMASKED_READ_PARAM_NAME, new TextInputParameter(UNMASKED_READ_PARAM_NAME, "Unmasked Read Permissions", false, null)).
            put(PERM_WRITE_PARAM_NAME, new TextInputParameter(PERM_WRITE_PARAM_NAME, "Write Permissions", false, null)).
            put(PERM_APPEND_PARAM_NAME, new TextInputParameter(PERM_APPEND_PARAM_NAME, "Append Permissions for binary tabletype", false, null)).
            put(PERM_ENCRYPT_PARAM_NAME, new TextInputParameter(PERM_ENCRYPT_PARAM_NAME, "Encrypt Permissions", false, null).setInvisible(true)).
            put(COLUMN_PERMISSIONS_PARAM_NAME, new TextInputParameter(COLUMN_PERMISSIONS_PARAM_NAME, "Column Specific Permissions", false, null).setInvisible(true)).
            put(PERM_TRAVERSE_PARAM_NAME, new TextInputParameter(PERM_TRAVERSE_PARAM_NAME, "Traverse Permissions for json tabletype", false, null)).
            put(SECURITY_POLICY_PARAM_NAME, new TextInputParameter(SECURITY_POLICY_PARAM_NAME, "Security policy tags", false, null).setInvisible(true)).
            build(), null).setShortUsage("table cf edit -path <tablepath> -cfname <cfname> -minversions <minversions> -maxversions<maxversions> -ttl <ttl> -inmemory <inmemory> -compression <off|lzf|lz4|zlib>");

    /**
     * Takes a required path and a required cfname, and nothing else.
     */
    private static final CLICommand deleteCommand = new CLICommand("delete",
            "usage: table cf delete -path <tablepath>",
            DbCfCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder().
            put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "Table path", true, null)).
            put(CFNAME_PARAM_NAME, new TextInputParameter(CFNAME_PARAM_NAME, "Column family name", true, null)).
            build(), null).setShortUsage("table cf delete -path <tablepath> -cfname <cfname>");

    /**
     * Parent node of the cf group. Its handler class only prints usage, and the real work runs in
     * the listed subcommands; the last three are defined in other classes.
     */
    public static final CLICommand cfCommands = new CLICommand("cf",
            "cf [create|edit|delete|list|colperm|column|securitypolicy]",
            CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand[]{createCommand, editCommand, deleteCommand, listCommand, DbCfColCommands.cfColCommands, DbCfColCommands.cfColumnCommands,
                    DbCfSecurityPolicyCommands.DbCfSecurityPolicyCommands}).setShortUsage("table cf [create|edit|delete|list|colperm|column|securitypolicy]");

    /**
     * Maps verbose output field names to short ones for -output terse. The keys are parameter
     * names plus output-only fields such as jsonfamilypath, showsystemcf and datamask.
     */
    private static final Map<String, String> verboseToTerseMap = new ImmutableMap.Builder<String, String>()
                                                                .put(CFNAME_PARAM_NAME, "n")
                                                                .put(MAX_VERSIONS_PARAM_NAME, "vmax")
                                                                .put(MIN_VERSIONS_PARAM_NAME, "vmin")
                                                                .put(TTL_PARAM_NAME, "ttl")
                                                                .put(IN_MEMORY_PARAM_NAME, "inmem")
                                                                .put(COMPRESSION_PARAM_NAME, "comp")
                                                                .put(PERM_VERSIONS_PARAM_NAME, "pver")
                                                                .put(PERM_COMPRESSION_PARAM_NAME, "pcomp")
                                                                .put(PERM_MEMORY_PARAM_NAME, "pmem")
                                                                .put(PERM_READ_PARAM_NAME, "pread")
                                                                .put(UNMASKED_READ_PARAM_NAME, "punmasked")
                                                                .put(PERM_WRITE_PARAM_NAME, "pwrite")
                                                                .put(COLUMN_PERMISSIONS_PARAM_NAME, "pcol")
                                                                .put(PERM_APPEND_PARAM_NAME, "papp")
                                                                .put(PERM_ENCRYPT_PARAM_NAME, "penc")
                                                                .put(PERM_TRAVERSE_PARAM_NAME, "ptraverse")
                                                                .put("jsonfamilypath", "jpath")
                                                                .put(SECURITY_POLICY_PARAM_NAME, "sp")
                                                                .put("showsystemcf", "showsyscf")
                                                                .put("datamask", "dm")
                                               .build();


    /**
     * Create column family command.
     *
     * @param   input   input given to this command
     * @param   cmd     specification of this command
     */
    public DbCfCommands(ProcessedInput input, CLICommand cmd) {
        super(input, cmd);
    }

    /**
     * Creates the one output hierarchy that the chosen handler writes both results and errors
     * into. The name match is case-insensitive against names taken from the static specs, so
     * renaming a spec's command name also changes dispatch.
     */
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        CommandOutput output = new CommandOutput();
        output.setOutput(out);

        // If base validation fails, the output is returned without running any subcommand.
        if (!super.validateInput()) {
            return output;
        }

        if (cliCommand.getCommandName().equalsIgnoreCase(createCommand.getCommandName())) {
            createCf(out);
        } else if(cliCommand.getCommandName().equalsIgnoreCase(editCommand.getCommandName())) {
            editCf(out);
        } else if (cliCommand.getCommandName().equalsIgnoreCase(deleteCommand.getCommandName())) {
            deleteCf(out);
        } else if(cliCommand.getCommandName().equalsIgnoreCase(listCommand.getCommandName())) {
            listCf(out);
        }

        return output;
    }

    private Common.FileCompressionType getCompressionType(String cs) {
        if (cs.equalsIgnoreCase("off")) {
            return Common.FileCompressionType.FCT_OFF;
        } else if (cs.equalsIgnoreCase("lz4")) {
            return Common.FileCompressionType.FCT_LZ4;
        } else if (cs.equalsIgnoreCase("lzf")) {
            return Common.FileCompressionType.FCT_LZF;
        } else if (cs.equalsIgnoreCase("zlib")) {
            return Common.FileCompressionType.FCT_ZLIB;
        } else {
            return null;
        }
    }

    /**
     * Maps the enum back to text for list output. Both the LZF and the older LZF enum values show
     * as lzf, and any other value shows as unknown.
     */
    private String getCompressionName(Common.FileCompressionType ct) {
        if (ct == Common.FileCompressionType.FCT_OFF) {
            return "off";
        } else if (ct == Common.FileCompressionType.FCT_LZ4) {
            return "lz4";
        } else if (ct == Common.FileCompressionType.FCT_ZLIB) {
            return "zlib";
        } else if (ct == Common.FileCompressionType.FCT_LZF ||
                ct == Common.FileCompressionType.FCT_OLDLZF) {
            return "lzf";
        } else {
            return "unknown";
        }
    }

    /**
     * Accepts a family path only if it is non-empty, parses as an OJAI FieldPath and has no array
     * segment; any exception thrown while parsing yields false. For example a.b.c passes, while an
     * empty string fails and so does a path with an indexed segment such as a[0].b.
     */
    private boolean validateFamilyPath(String s) {
        try {
            // A null string skips this check and goes straight to parseFrom, where any exception
            // returns false.
            if (s != null && s.length() == 0) {
                return false;
            }

            final FieldPath fieldPath = FieldPath.parseFrom(s);
            Iterator<FieldSegment> iter = fieldPath.iterator();
            while (iter.hasNext()) {
                FieldSegment seg = iter.next();
                // a path pointing to an array is not supported
                if (seg.isArray()) {
                    return false;
                }
            }
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Checks the options in a fixed order and stops at the first failure, writing one error into
     * out. Only when every check passes does it build the ColumnFamilyAttr and call
     * createColumnFamily. Checks that depend on the table kind come after the first file system
     * round trip, which reads the JSON and stream flags.
     */
    private void createCf(final CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        final String tablePath = DbCommands.getTransformedPath(getParamTextValue(PATH_PARAM_NAME, 0), getUserLoginId());
        final String cfName = getParamTextValue(CFNAME_PARAM_NAME, 0);
        // A name that starts with '$' is rejected before any file system access.
        if(cfName.charAt(0) == '$'){
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "Column Family name cannot begin with '$'"));
            return;
        }
        Integer minVersions = getParamIntValue(MIN_VERSIONS_PARAM_NAME, 0);
        Integer maxVersions = getParamIntValue(MAX_VERSIONS_PARAM_NAME, 0);
        JSONArray columns = null;
        // TTL text is taken as seconds. 'forever', in any letter case, keeps ttl null, and a
        // non-negative integer is kept. Anything else is reported with code 34: for example '-5'
        // parses, but it is rethrown as a NumberFormatException.
        String ttl_str = isParamPresent(TTL_PARAM_NAME) ? getParamTextValue(TTL_PARAM_NAME, 0) : null;
        Long ttl = MAPRDB_DEFAULT_TTL;
        if(ttl_str != null){
            if(ttl_str.equalsIgnoreCase("forever")){
                ttl = MAPRDB_DEFAULT_TTL; // forever
            }else{
                try{
                    ttl = Long.parseLong(ttl_str);
                    if (ttl < 0) {
                        throw new NumberFormatException(ttl_str);
                    }
                }catch(NumberFormatException nfe){
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(34,
                            "Invalid input values. The value of parameter '-" + TTL_PARAM_NAME + "' must be an integer >= 0 or 'FOREVER'"));
                    return;
                }
            }
        }
        // Null when absent, so the in-memory flag is written only when the user gave it.
        Boolean inMem = isParamPresent(IN_MEMORY_PARAM_NAME) ? getParamBooleanValue(IN_MEMORY_PARAM_NAME, 0) : null;

        Common.FileCompressionType ctype = null;
        // CompressionHelper maps the text to the enum and returns null for an unsupported name,
        // which is reported here rather than sent.
        if (isParamPresent(COMPRESSION_PARAM_NAME)) {
            ctype = CompressionHelper.getCompressionType(getParamTextValue(COMPRESSION_PARAM_NAME, 0));
            if (ctype == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                        "Invalid input values. The entered value for compression is not a supported type."));
                return;
            }
        }

        // allowNullTags is false, so an empty value fails: splitting "" gives one empty token.
        // Accepted tags are appended to securityPolicyTagList for the create call.
        if ( isParamPresent(SECURITY_POLICY_PARAM_NAME) &&
                !validateAndAddSecurityPolicyTags(securityPolicyTagList, getParamTextValue(SECURITY_POLICY_PARAM_NAME, 0), false)){

            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "Invalid security policy tag. Specify non-null comma-separated tags").
                    setField(SECURITY_POLICY_PARAM_NAME));
            return;
        }

        // AtomicBoolean holders let the anonymous FileclientRun body hand results back, because it
        // can capture only effectively final locals. The flags are read right after construction,
        // so the code relies on the body having already run.
        final AtomicBoolean isJsonTable = new AtomicBoolean(false);
        final AtomicBoolean isStream = new AtomicBoolean(false);

        // Compared with the default JSON family name from the protobuf defaults instance. This
        // flag decides the jsonpath, column-prefix and default-family TTL rules further down.
        boolean isDefaultCf  = cfName.equals(Dbserver.DBInternalDefaults.getDefaultInstance().getJsonDefaultCFName());

        try {
            // Runs as the login user and fills isJsonTable and isStream from the table attributes.
            new FileclientRun(getUserLoginId()) {
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    // A missing path, or one that is not a table, becomes a CLIProcessingException
                    // and is reported with code 22. I/O failures are reported with 10003.
                    if (! mfs.isTable(new Path(tablePath))) {
                        throw new CLIProcessingException("Path specified by '" + tablePath + "' does not exist or is not a table.");
                    }
                    TableProperties tableProp = mfs.getTableProperties(new Path(tablePath));
                    isJsonTable.set(tableProp.getAttr().getJson());
                    isStream.set(tableProp.getAttr().getIsMarlinTable());
                }
            };
        } catch (IOException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
            return;
        } catch  (CLIProcessingException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
            return;
        }

        // Checked only when both values are non-null. For example minversions 3 with maxversions 1
        // is rejected.
        if(minVersions!=null && maxVersions!=null && minVersions > maxVersions){
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "Invalid input values. The entered value for min versions: "
                    + minVersions + " is greater than the value for max versions: "
                    + maxVersions + "."));
            return;
        }

        // builder wraps the SchemaFamily built by cfbuilder and adds an optional JSON path and
        // column attributes. Each optional setter is called only for a non-null value, so unset
        // fields stay absent from the message.
        Dbserver.ColumnFamilyAttr.Builder builder = Dbserver.ColumnFamilyAttr.newBuilder();
        Dbserver.SchemaFamily.Builder cfbuilder = Dbserver.SchemaFamily.newBuilder();
        cfbuilder.setName(cfName);
        if (maxVersions != null) {
            cfbuilder.setMaxVersions(maxVersions);
        }
        if (minVersions != null) {
            cfbuilder.setMinVersions(minVersions);
        }
        // For a JSON table that is not a stream, a TTL is refused whenever listing the table's
        // families returns one or more entries. For other tables the TTL goes straight into the
        // schema.
        if(ttl!=null){
            if (isJsonTable.get() && !isStream.get()) {
                // AtomicInteger carries the family count out of the anonymous body.
                final AtomicInteger numCF = new AtomicInteger(0);
                try {
                    new FileclientRun(getUserLoginId()) {
                        public void runAsProxyUser() throws IOException, CLIProcessingException {
                            MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                            List<Dbserver.ColumnFamilyAttr> cfa = mfs.listColumnFamily(new Path(tablePath), false);
                            numCF.set(cfa.size());
                        }
                    };
                } catch (IOException e) {
                    // An IOException while counting families escapes createCf as a
                    // CLIProcessingException instead of becoming an output error.
                    throw new CLIProcessingException(e.getMessage());
                }

                if (numCF.get() >= 1) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                            "TTL cannot be set when multiple column families present in json type of table."));
                    return;
                }
            }
            // Seconds are stored as milliseconds: -ttl 3600 stores 3600000, and getTtl divides by
            // 1000 again when listing.
            cfbuilder.setTtl(ttl*1000);
        }
        if (inMem != null) {
            cfbuilder.setInMemory(inMem);
        }
        if (ctype != null) {
            cfbuilder.setCompression(ctype);
        }
        builder.setSchFamily(cfbuilder.build());

        // Presence alone sets isForceCreate, so '-force false' still counts as forced. The option
        // is rejected on tables that are not JSON.
        boolean isForceCreate = false;
        if(isParamPresent(JSON_FORCE_CF_CREATE)) {
            if(!isJsonTable.get()) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                        "Parameter force can only be set for json type of table"));
                return;
            }
            isForceCreate = true;
        }

        // The jsonpath rules run in this order: JSON table only, no leading '$', not on the
        // default family, -force present, then syntax through validateFamilyPath. So a non-default
        // family on a JSON table needs both -jsonpath and -force, and the else branch refuses one
        // that has no jsonpath.
        if (isParamPresent(JSON_FAMILY_PATH)) {
            String jsonFamilyPath = getParamTextValue(JSON_FAMILY_PATH, 0);
            if(!isJsonTable.get()) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                        "Parameter jsonpath can only be set for json type of table"));
                return;
            }
            if(jsonFamilyPath.charAt(0) == '$'){
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                        "Json family path cannot begin with '$'"));
                return;
            }
            if(isDefaultCf) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "Parameter jsonpath can only be set for non default column family in json type of table"));
                return;
            }
            if(!isDefaultCf && !isForceCreate) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                        "ERROR: Please ensure that none of the existing rows in the table " + tablePath + " contain data at path "
                        + jsonFamilyPath + ". Also ensure that there are no existing indexes on sub path of " + jsonFamilyPath +
                        ". Use '-" + JSON_FORCE_CF_CREATE + " true' option to create the new column family after ensuring no data exists at the jsonpath. " +
                        "Creating a new column family may leave any existing data at that path inaccessible or cause unexpected behavior."));
                return;
            }
            if (!validateFamilyPath(jsonFamilyPath)) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                        "Malformed path \"" + jsonFamilyPath + "\", valid format is like \"a.b.c\"."));
                return;
            }

            // Only a path that has passed every check is stored on the family attributes.
            builder.setJsonFamilyPath(jsonFamilyPath);

        } else if(isJsonTable.get() && !isDefaultCf) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "Parameter jsonpath is required for non default column family " + cfName + " in json table " + tablePath));
            return;
        }

        try {
            // For a non-default family of a JSON table, each column name is rewritten with
            // MapRFsUtil.getPrefixedColName before conversion. Malformed JSON or a failed
            // permission parse arrives as a JSONException and is reported with code 22.
            if (isParamPresent(COLUMN_PERMISSIONS_PARAM_NAME)) {
                boolean addPrefix = isJsonTable.get() && !isDefaultCf;
                builder.addAllColumnAttr(getColumnList(toJSONAndFormat(getParamTextValue(COLUMN_PERMISSIONS_PARAM_NAME, 0), addPrefix), out));
            }
        } catch (CLIProcessingException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
            return;
        } catch (JSONException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
            return;
        }

        // Adding a non-default family to a JSON table that is not a stream requires the default
        // family to exist (otherwise error 10005) and to carry no TTL.
        if(isJsonTable.get() && !isDefaultCf && !isStream.get()) {
            try {
                Dbserver.ColumnFamilyAttr cfa = getColumnFamily(tablePath, Dbserver.DBInternalDefaults.getDefaultInstance().getJsonDefaultCFName());
                if (cfa == null) {
                  out.addError(new CommandOutput.OutputHierarchy.OutputError(10005,
                            "Column family default is not defined for table '" + tablePath +"'."));
                    return;
                }
                Dbserver.SchemaFamily defSF = cfa.getSchFamily();
                if(defSF.hasTtl()){
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                            "Multiple column families cannot be created " +
                                    "when TTL is present in default column family of json table."));
                    return;
                }
            } catch (IOException ioe) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, ioe.getMessage()));
                return;
            }
        }

        // Obtained before the create, so the same manager serves both the success path and the
        // failure path inside the run body.
        final RecentTablesListManager manager = RecentTablesListManagers.getRecentTablesListManagerForUser(getUserLoginId());

        final Dbserver.ColumnFamilyAttr cfattr = builder.build();
        // this is captured as self so that the anonymous class passes the command object, not
        // itself, as the DBPermission.
        final AceHelper.DBPermission self = this;
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to create new column family -> Path: " + tablePath + ", Name: " + cfName);
            }

            new FileclientRun(getUserLoginId()) {
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    try {
                        // On success the table is moved to the top of the recent list. An
                        // IOException first triggers deleteIfNotExist and is then rethrown as a
                        // CLIProcessingException, which the outer catch reports with 10003.
                        mfs.createColumnFamily(new Path(tablePath), cfName, cfattr, self, securityPolicyTagList);
                        manager.moveToTop(tablePath);
                    } catch (IOException e) {
                        manager.deleteIfNotExist(tablePath, mfs);
                        throw new CLIProcessingException(e.getMessage());
                    }
                }
            };
        } catch (CLIProcessingException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
        } catch (IOException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
        }
    }

    /**
     * Loads the current family first and fails with 10005 if it is absent. It then builds a
     * SchemaFamily that holds only the changed fields and sends it with modifyColumnFamily, keyed
     * by the current name. 'forever' leaves ttl null, so no TTL field is sent in that case.
     */
    private void editCf(final CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        final String tablePath = DbCommands.getTransformedPath(getParamTextValue(PATH_PARAM_NAME, 0), getUserLoginId());
        final String currentCfName = getParamTextValue(CFNAME_PARAM_NAME, 0);
        boolean isDefaultCf  = currentCfName.equals(Dbserver.DBInternalDefaults.getDefaultInstance().getJsonDefaultCFName());
        final String newCfName = isParamPresent(NEWCFNAME_PARAM_NAME) ? getParamTextValue(NEWCFNAME_PARAM_NAME, 0) : null;
        // Null when absent, because the edit spec declares no defaults.
        Integer minVersions = isParamPresent(MIN_VERSIONS_PARAM_NAME) ? getParamIntValue(MIN_VERSIONS_PARAM_NAME, 0) : null;
        Integer maxVersions = isParamPresent(MAX_VERSIONS_PARAM_NAME) ? getParamIntValue(MAX_VERSIONS_PARAM_NAME, 0) : null;
        Dbserver.ColumnFamilyAttr cfa;

        List<Dbserver.ColumnAttr> colPerm = null;
        JSONArray columns = null;

        Dbserver.SchemaFamily currentCf;
        try {
            // getColumnFamily also checks that the path is a table. That failure arrives as a
            // CLIProcessingException and is reported with code 22.
            cfa = getColumnFamily(tablePath, currentCfName);
            if (cfa == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10005,
                        "Column family '" + currentCfName + "' is not defined for table '" + tablePath +"'."));
                return;
            }
            currentCf = cfa.getSchFamily();
        } catch (IOException ioe) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, ioe.getMessage()));
            return;
        } catch (CLIProcessingException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
            return;
        }

        final AtomicBoolean isJsonTable = new AtomicBoolean(false);
        final AtomicBoolean isStream = new AtomicBoolean(false);

        try {
            // Reads the JSON and stream flags. An IOException here is rethrown to the caller
            // rather than added to out.
            new FileclientRun(getUserLoginId()) {
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    TableProperties tableProp = mfs.getTableProperties(new Path(tablePath));
                    isJsonTable.set(tableProp.getAttr().getJson());
                    isStream.set(tableProp.getAttr().getIsMarlinTable());
                }
            };
        } catch (IOException e) {
            throw new CLIProcessingException(e.getMessage());
        }

        // if only one of them is given, take the other from the current column family
        if((minVersions==null && maxVersions!=null) ||
                (minVersions!=null && maxVersions==null) ){
            // Example: with current min 1 and max 3, '-maxversions 0' gives min 1 and max 0, which
            // the check below rejects. When neither option is given both stay null and neither
            // field is sent.
            minVersions = (minVersions == null) ? currentCf.getMinVersions() : minVersions;
            maxVersions = (maxVersions == null) ? currentCf.getMaxVersions() : maxVersions;
        }
        String ttl_str = isParamPresent(TTL_PARAM_NAME) ? getParamTextValue(TTL_PARAM_NAME, 0) : null;

        Long ttl = MAPRDB_DEFAULT_TTL;
        if(ttl_str != null){
            if(ttl_str.equalsIgnoreCase("forever")){
                ttl = MAPRDB_DEFAULT_TTL; // forever
            }else{
                try{
                    ttl = Long.parseLong(ttl_str);
                    if (ttl < 0) {
                        throw new NumberFormatException(ttl_str);
                    }
                }catch(NumberFormatException nfe){
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(34,
                            "Invalid input values. The value of parameter '-" + TTL_PARAM_NAME + "' must be an integer >= 0 or 'FOREVER'"));
                    return;
                }
            }
        }

        Boolean inMem = isParamPresent(IN_MEMORY_PARAM_NAME) ?
                getParamBooleanValue(IN_MEMORY_PARAM_NAME, 0) :
                null;

        Common.FileCompressionType ctype = null;
        if (isParamPresent(COMPRESSION_PARAM_NAME)) {
            ctype = CompressionHelper.getCompressionType(getParamTextValue(COMPRESSION_PARAM_NAME, 0));
            if (ctype == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                        "Invalid input values. The entered value for compression is not a supported type."));
                return;
            }
        }

        if(minVersions!=null && maxVersions!=null && minVersions > maxVersions){
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "The value for min versions is greater than the value for max versions. Min versions: "
                    + minVersions + ", Max versions: " + maxVersions + "."));
            return;
        }

        Dbserver.SchemaFamily.Builder schFamilyBuilder = Dbserver.SchemaFamily.newBuilder();

        // A rename is sent only when newcfname differs from the current name. The default family
        // of a JSON table cannot be renamed.
        if (newCfName != null && ! newCfName.equals(currentCfName)) {
            if(isDefaultCf && isJsonTable.get()) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                          currentCfName + " column family of a JSON type table cannot be renamed."));
                return;
            }
            schFamilyBuilder.setName(newCfName);
        }
        if (minVersions != null) {
            schFamilyBuilder.setMinVersions(minVersions);
        }
        if (maxVersions != null) {
            schFamilyBuilder.setMaxVersions(maxVersions);
        }
        // Here the TTL is refused only when the JSON table lists more than one family, so the TTL
        // of a lone family can be edited.
        if(ttl!=null) {
            if (isJsonTable.get() && !isStream.get()) {
                final AtomicInteger numCF = new AtomicInteger(0);
                try {
                    new FileclientRun(getUserLoginId()) {
                        public void runAsProxyUser() throws IOException, CLIProcessingException {
                            MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                            List<Dbserver.ColumnFamilyAttr> cfa = mfs.listColumnFamily(new Path(tablePath), false );
                            numCF.set(cfa.size());
                        }
                    };
                } catch (IOException e) {
                    throw new CLIProcessingException(e.getMessage());
                }

                if (numCF.get() > 1) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                            "TTL cannot be edited when multiple column families present in json type of table."));
                    return;
                }
            }
            // The same seconds-to-milliseconds conversion as in create.
            schFamilyBuilder.setTtl(ttl * 1000);
        }

        if (inMem != null) {
            schFamilyBuilder.setInMemory(inMem);
        }

        if (ctype != null) {
            schFamilyBuilder.setCompression(ctype);
        }

        // allowNullTags is true, so an empty -securitypolicy passes with the list left empty, and
        // an empty policy list is then set on the family.
        if ( isParamPresent(SECURITY_POLICY_PARAM_NAME) &&
             !validateAndAddSecurityPolicyTags(securityPolicyTagList, getParamTextValue(SECURITY_POLICY_PARAM_NAME, 0), true)){

            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "Invalid security policy tag. Specify non-null comma-separated tags").
                    setField(SECURITY_POLICY_PARAM_NAME));
            return;
        }

        try {
            if (isParamPresent(COLUMN_PERMISSIONS_PARAM_NAME)) {
                boolean addPrefix= isJsonTable.get() && !isDefaultCf;
                colPerm = getColumnList(toJSONAndFormat(getParamTextValue(COLUMN_PERMISSIONS_PARAM_NAME, 0), addPrefix), out);
                // An empty array, for example '-columnperm []', is replaced by a copy of every
                // existing column attribute with its ACEs cleared. A non-empty array is sent as
                // given.
                if (colPerm.isEmpty()) {
                    for (int i = 0; i < cfa.getColumnAttrCount(); ++i) {
                        Dbserver.ColumnAttr.Builder colAttrBuilder = cfa.getColumnAttr(i).toBuilder();
                        colAttrBuilder.clearAces();
                        colPerm.add( colAttrBuilder.build() );
                    }
                }
            }
        } catch (CLIProcessingException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
            return;
        } catch (JSONException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
            return;
        }

        // Column attributes are added only when -columnperm was given; otherwise the request
        // carries none.
        Dbserver.ColumnFamilyAttr.Builder builder =  Dbserver.ColumnFamilyAttr.newBuilder()
                                                        .setSchFamily(schFamilyBuilder.build());
        if ( colPerm != null ) {
            builder.addAllColumnAttr(colPerm);
        }

        final RecentTablesListManager manager = RecentTablesListManagers.getRecentTablesListManagerForUser(getUserLoginId());
        final Dbserver.ColumnFamilyAttr cfattr = builder.build();
        final AceHelper.DBPermission self = this;
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to modify column family -> Path: " + tablePath + ", Name: " + currentCfName);
            }

            new FileclientRun(getUserLoginId()) {
                public void runAsProxyUser() throws CLIProcessingException, IOException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    try {
                        // The security policy is set before modifyColumnFamily, and both calls
                        // share one try. A policy failure therefore skips the family change and is
                        // reported with 10003.
                        if (isParamPresent(SECURITY_POLICY_PARAM_NAME)) {
                            if(securityPolicyTagList != null)
                                mfs.modifyDbCfSecurityPolicy(new Path(tablePath), self, securityPolicyTagList,
                                        Dbserver.SecurityPolicyOperation.SPOP_SET, currentCfName);
                            else
                                mfs.modifyDbCfSecurityPolicy(new Path(tablePath), self, new ArrayList<String>(),
                                        Dbserver.SecurityPolicyOperation.SPOP_SET, currentCfName);
                        }
                        // Keyed by the current name; any new name travels inside the schema in
                        // cfattr.
                        mfs.modifyColumnFamily(new Path(tablePath), currentCfName, cfattr, self);
                        manager.moveToTop(tablePath);
                    } catch (IOException e) {
                        manager.deleteIfNotExist(tablePath, mfs);
                        throw new CLIProcessingException(e.getMessage());
                    }
                }
            };
        } catch (CLIProcessingException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
        } catch (IOException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
        }
    }

    /**
     * Confirms the path is a table and reads its JSON flag. It refuses to delete the default
     * family of a JSON table, then calls deleteColumnFamily, updating the recent-tables list the
     * same way as create and edit.
     */
    private void deleteCf(final CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        final String tablePath = DbCommands.getTransformedPath(getParamTextValue(PATH_PARAM_NAME, 0), getUserLoginId());
        final String cfName = getParamTextValue(CFNAME_PARAM_NAME, 0);
        boolean isDefaultCf  = cfName.equals(Dbserver.DBInternalDefaults.getDefaultInstance().getJsonDefaultCFName());
        final AtomicBoolean isJsonTable = new AtomicBoolean(false);
        try {
            new FileclientRun(getUserLoginId()) {
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    if (! mfs.isTable(new Path(tablePath))) {
                        throw new CLIProcessingException("Path specified by '" + tablePath + "' does not exist or is not a table.");
                    }
                    TableProperties tableProp = mfs.getTableProperties(new Path(tablePath));
                    isJsonTable.set(tableProp.getAttr().getJson());
                }
            };
        } catch (IOException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
            return;
        } catch  (CLIProcessingException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
            return;
        }
        if(isDefaultCf && isJsonTable.get() ) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                    "'default' column family of a JSON type table cannot be deleted."));
            return;
        }
        final RecentTablesListManager manager = RecentTablesListManagers.getRecentTablesListManagerForUser(getUserLoginId());

        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to delete column family -> Path: " + tablePath + ", Name: " + cfName);
            }

            new FileclientRun(getUserLoginId()) {
                public void runAsProxyUser() throws CLIProcessingException, IOException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    try {
                        mfs.deleteColumnFamily(new Path(tablePath), cfName);
                        manager.moveToTop(tablePath);
                    } catch (IOException e) {
                        manager.deleteIfNotExist(tablePath, mfs);
                        throw new CLIProcessingException(e.getMessage());
                    }
                }
            };
        } catch (CLIProcessingException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
        } catch (IOException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
        }
    }

    /**
     * Does nothing unless -showcol is true. Otherwise it adds one columnAttr node per column
     * attribute, holding the column name and an aces node; the aces node's fields are named
     * through AceHelper.colPermissionMap and hold infix expressions. For JSON tables the node also
     * holds the security policy names and the data mask name.
     */
    private void checkAndDoShowColName(final String cfName, CommandOutput.OutputHierarchy.OutputNode cfNode, MapRFileSystem mfs, Dbserver.ColumnFamilyAttr cfa, boolean isJson) throws CLIProcessingException, IOException {
        if(getParamBooleanValue(SHOW_COLUMNS_NAME, 0)) {
            for(int i=0;i<cfa.getColumnAttrCount();i++) {
                Dbserver.ColumnAttr col = cfa.getColumnAttr(i);

                CommandOutput.OutputHierarchy.OutputNode colNode = new CommandOutput.OutputHierarchy.OutputNode();

                String qualifier = null;
                // Columns of non-default families in JSON tables are shown with
                // MapRFsUtil.getUnPrefixedColName applied to the qualifier. This test compares
                // against the literal 'default'.
                if (isJson && !cfName.equals("default")) {
                    qualifier = MapRFsUtil.getUnPrefixedColName(col.getQualifier().toStringUtf8());
                } else {
                    qualifier = col.getQualifier().toStringUtf8();
                }

                colNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(getOutputFieldName("name"),
                        qualifier));

                CommandOutput.OutputHierarchy.OutputNode acesNode = new CommandOutput.OutputHierarchy.OutputNode();

                for ( Dbserver.AccessControlExpression ace : col.getAcesList() ) {
                    acesNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(getOutputFieldName(AceHelper.colPermissionMap.get(ace.getAccessType())), AceHelper.toInfix(ace.getBooleanExpression().toStringUtf8())));
                }
                colNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(getOutputFieldName("aces"), acesNode));

                /// code to print the security policies per column
                if (isJson) {
                    List<String> securityPolicyTagsList = new ArrayList<String>();
                    if (col.hasSecurityPolicyIds()) {
                        Dbserver.SecurityPolicyIds ids = col.getSecurityPolicyIds();
                        // Each policy id is resolved to a name through the file system client, one
                        // call per id, and each becomes its own node.
                        for (int j : ids.getIdsList()) {
                            CommandOutput.OutputHierarchy.OutputNode spNode = new CommandOutput.OutputHierarchy.OutputNode(
                                    getOutputFieldName(SECURITY_POLICY_PARAM_NAME), mfs.getSecurityPolicyName(j));
                            spNode.setTreatSingleChildAsPeer(true);
                            colNode.addNode(spNode);
                        }
                    }
                    // Stays empty when the column has no data mask id, so the datamask field is
                    // printed either way.
                    String dataMaskName = "";
                    if (col.hasDataMaskId()) {
                        int dataMaskId = col.getDataMaskId();
                        dataMaskName = mfs.getDataMaskNameFromId(dataMaskId);
                    }
                    colNode.addNode(new CommandOutput.OutputHierarchy.OutputNode(getOutputFieldName("datamask"),
                            dataMaskName));
                }

                CommandOutput.OutputHierarchy.OutputNode newNode = new CommandOutput.OutputHierarchy.OutputNode(getOutputFieldName("columnAttr"), colNode);
                newNode.setTreatSingleChildAsPeer(true);
                cfNode.addNode(newNode);
            }
        }
    }

    /**
     * With -cfname it prints one family; otherwise it prints every family from listColumnFamily.
     * Each family node gets the schema fields, the JSON family path if set, family-level ACEs and
     * the optional column details. On success the table is moved to the top of the recent list. On
     * IOException or CLIProcessingException deleteIfNotExist is called and the exception is
     * rethrown, then reported with 10003 or 22.
     */
    private void listCf(final CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        final String tablePath = DbCommands.getTransformedPath(getParamTextValue(PATH_PARAM_NAME, 0), getUserLoginId());
        try {
            new FileclientRun(getUserLoginId()) {
                public void runAsProxyUser() throws CLIProcessingException, IOException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    TableProperties tProp = mfs.getTableProperties(new Path(tablePath));
                    RecentTablesListManager manager = RecentTablesListManagers.getRecentTablesListManagerForUser(getUserLoginId());

                    boolean isJson = tProp.getAttr().getJson();
                    try {
                        if (isParamPresent(CFNAME_PARAM_NAME)) {
                            String cfName = getParamTextValue(CFNAME_PARAM_NAME, 0);
                            Dbserver.ColumnFamilyAttr cfa = getColumnFamily(tablePath, cfName);
                            // A missing family adds error 10005 and returns from the run body,
                            // which skips moveToTop.
                            if (cfa == null) {
                                out.addError(new CommandOutput.OutputHierarchy.OutputError(10005,
                                        "Column family '" + cfName + "' is not defined for table '" + tablePath +"'."));
                                return;
                            }
                            Dbserver.SchemaFamily schemaFamily = cfa.getSchFamily();
                            if (schemaFamily == null) {
                                out.addError(new CommandOutput.OutputHierarchy.OutputError(10005,
                                        "Column family '" + cfName + "' is not defined for table '" + tablePath +"'."));
                                return;
                            }

                            CommandOutput.OutputHierarchy.OutputNode cfNode = new CommandOutput.OutputHierarchy.OutputNode();
                            cfNode = populateOutputWithSchemaFamilyFields(isJson, schemaFamily, cfNode);
                            if (cfa.hasJsonFamilyPath()) {
                                cfNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(getOutputFieldName("jsonfamilypath"), cfa.getJsonFamilyPath()));
                            }

                            // Family-level ACE field names come from AceHelper.cfPermissionMap, a
                            // separate map from the one used for columns.
                            for ( Dbserver.AccessControlExpression ace : cfa.getAcesList() ) {
                                cfNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(getOutputFieldName(AceHelper.cfPermissionMap.get(ace.getAccessType())), AceHelper.toInfix(ace.getBooleanExpression().toStringUtf8())));
                            }

                            checkAndDoShowColName(cfName, cfNode, mfs, cfa, isJson);
                            out.addNode(cfNode);
                        } else {
                            List<Dbserver.ColumnFamilyAttr> list= mfs.listColumnFamily(new Path(tablePath), true, false);
                            for (Dbserver.ColumnFamilyAttr cfa: list) {
                                Dbserver.SchemaFamily schemaFamily = cfa.getSchFamily();
                                CommandOutput.OutputHierarchy.OutputNode cfNode = new CommandOutput.OutputHierarchy.OutputNode();
                                cfNode = populateOutputWithSchemaFamilyFields(isJson, schemaFamily, cfNode);
                                if (cfa.hasJsonFamilyPath()) {
                                    cfNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(getOutputFieldName("jsonfamilypath"), cfa.getJsonFamilyPath()));
                                }

                                for ( Dbserver.AccessControlExpression ace : cfa.getAcesList() ) {
                                    cfNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(getOutputFieldName(AceHelper.cfPermissionMap.get(ace.getAccessType())), AceHelper.toInfix(ace.getBooleanExpression().toStringUtf8())));
                                }

                                checkAndDoShowColName(schemaFamily.getName(), cfNode, mfs, cfa, isJson);
                                out.addNode(cfNode);
                            }
                        }
                        manager.moveToTop(tablePath);
                    } catch (IOException e) {
                        manager.deleteIfNotExist(tablePath, mfs);
                        throw e;
                    } catch (CLIProcessingException e) {
                        manager.deleteIfNotExist(tablePath, mfs);
                        throw e;
                    }
                }
            };
        } catch (IOException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
        } catch (CLIProcessingException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
        }
    }

    // TTL in seconds; families without a TTL report the HBase default
    private long getTtl(Dbserver.SchemaFamily cf){
        // Example: a stored 86400000 ms gives 86400 seconds, and integer division drops any
        // sub-second part.
        long ttl = HBASE_DEFAULT_TTL;
        if(cf.hasTtl()){
            ttl = cf.getTtl()/1000;
        }
        return ttl;
    }

    /**
     * Lists every family of the table and copies the schema, ACEs, column attributes and JSON path
     * of the entry whose name matches exactly. If several entries matched, the last schema and
     * path would be kept while the ACEs and columns accumulate. Throws CLIProcessingException when
     * the path is not a table.
     */
    private Dbserver.ColumnFamilyAttr getColumnFamily(final String tablePath, final String cfName) throws IOException, CLIProcessingException {
        final Dbserver.ColumnFamilyAttr.Builder ret = Dbserver.ColumnFamilyAttr.newBuilder();

        final String cfNameFinal = cfName;
        final String tablePathFinal = tablePath;

        if (LOG.isDebugEnabled()) {
            LOG.debug("Searching for column family " + cfName);
        }
        new FileclientRun(getUserLoginId()) {
            public void runAsProxyUser() throws CLIProcessingException, IOException {
                MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                if (! mfs.isTable(new Path(tablePath))) {
                    throw new CLIProcessingException("Path specified by '" + tablePath + "' does not exist or is not a table.");
                }
                List<Dbserver.ColumnFamilyAttr> cfList = mfs.listColumnFamily(new Path(tablePathFinal), true,false);
                for (Dbserver.ColumnFamilyAttr cf : cfList){
                    if (cf.getSchFamily().getName().equals(cfNameFinal)) {
                        ret.setSchFamily(cf.getSchFamily());
                        ret.addAllAces(cf.getAcesList());
                        ret.addAllColumnAttr(cf.getColumnAttrList());
                        if (cf.hasJsonFamilyPath()) {
                            ret.setJsonFamilyPath(cf.getJsonFamilyPath());
                        }
                    }
                }
            }
        };
        // An unset protobuf string field reads as empty, so an empty schema name after the scan
        // means no family matched.
        if ( ret.getSchFamily().getName().isEmpty() ) {
            return null;
        }

        return ret.build();
    }

    /**
     * Terse output swaps the name through verboseToTerseMap: 'maxversions' becomes 'vmax'. A name
     * that is not in the map comes back null from Map.get.
     */
    private String getOutputFieldName(String verboseName) throws CLIProcessingException {
        return "terse".equals(getParamTextValue(OUTPUT_PARAM_NAME, 0)) ? verboseToTerseMap.get(verboseName) : verboseName;
    }

    /**
     * Parses the text as a JSON array whose elements must be objects with a string name, or a
     * JSONException is thrown. With addPrefix, each name is replaced in place by its prefixed
     * form.
     */
    private JSONArray toJSONAndFormat(String json, boolean addPrefix) throws JSONException {
        JSONTokener token = new JSONTokener(json);
        JSONArray arr = new JSONArray(token);

        if(addPrefix) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                obj.put("name", MapRFsUtil.getPrefixedColName(obj.getString("name")));
            }
        }
        return arr;
    }

    /**
     * Builds one ColumnAttr per array element, with the name stored as UTF-8 bytes and ACEs from
     * AceHelper.getColumnPermission added only when there are any. An IOException from that helper
     * becomes a JSONException, so callers handle parse errors and permission errors in one catch;
     * nothing is written to out here.
     */
    private ArrayList<Dbserver.ColumnAttr> getColumnList(JSONArray columns, CommandOutput.OutputHierarchy out) {
        ArrayList<Dbserver.ColumnAttr> columnPermissions = new ArrayList<Dbserver.ColumnAttr>();
        try {
            for (int i = 0; i < columns.length(); i++) {
                JSONObject column = columns.getJSONObject(i);
                Dbserver.ColumnAttr.Builder col = Dbserver.ColumnAttr.newBuilder();
                col.setQualifier(ByteString.copyFromUtf8(column.getString("name")));
                ArrayList<Dbserver.AccessControlExpression> ace = AceHelper.getColumnPermission(column);
                if (ace.size() > 0) {
                    col.addAllAces(ace);
                }
                columnPermissions.add(col.build());
            }
        } catch (IOException e) {
            throw new JSONException(e.getMessage());
        }

        return columnPermissions;
    }

    /**
     * Always writes the name and the TTL; the TTL goes through getTtl, so a family with no TTL
     * shows Integer.MAX_VALUE. Versions, in-memory and compression appear only when set. Returns
     * the same node it was given.
     */
    private CommandOutput.OutputHierarchy.OutputNode populateOutputWithSchemaFamilyFields(boolean isJsonTable, Dbserver.SchemaFamily schemaFamily, CommandOutput.OutputHierarchy.OutputNode cfNode) throws CLIProcessingException, IOException {
        MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();

        cfNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(getOutputFieldName(CFNAME_PARAM_NAME), schemaFamily.getName()));
        if (schemaFamily.hasMaxVersions()) {
            cfNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(getOutputFieldName(MAX_VERSIONS_PARAM_NAME), schemaFamily.getMaxVersions()));
        }
        if (schemaFamily.hasMinVersions()) {
            cfNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(getOutputFieldName(MIN_VERSIONS_PARAM_NAME), schemaFamily.getMinVersions()));
        }

        cfNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(getOutputFieldName(TTL_PARAM_NAME), getTtl(schemaFamily)));
        if (schemaFamily.hasInMemory()) {
            cfNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(getOutputFieldName(IN_MEMORY_PARAM_NAME), schemaFamily.getInMemory()));
        }
        if (schemaFamily.hasCompression()) {
            cfNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(getOutputFieldName(COMPRESSION_PARAM_NAME), getCompressionName(schemaFamily.getCompression())));
        }

        /// code to print the security policies per column family
        if (isJsonTable) {
            // Filled from the family's security policy id tags, and empty when there are none, so
            // JSON tables always show the field.
            List<String> securityPolicyTagsList = new ArrayList<String>();
            if (schemaFamily.hasSecurityPolicyIdTags()) {
                Dbserver.SecurityPolicyIds ids = schemaFamily.getSecurityPolicyIdTags();
                for (int i : ids.getIdsList()) {
                    securityPolicyTagsList.add(mfs.getSecurityPolicyName(i));
                }
            }
            cfNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(getOutputFieldName(SECURITY_POLICY_PARAM_NAME), securityPolicyTagsList));
        }
        return cfNode;
    }

    /**
     * Returns the first text value of a parameter, or null when the parameter is absent. A
     * CLIProcessingException is wrapped in an IOException to fit the signature.
     */
    public String getCliParam(String key) throws IOException {
        String ret = null;
        try {
            if (isParamPresent(key)) {
                ret = getParamTextValue(key, 0);
            }
            return ret;
        } catch (CLIProcessingException e) {
            throw new IOException(e);
        }
    }

    /**
     * Splits the value on commas and appends each token to the given list, returning false at the
     * first empty token; tokens added before it stay in the list. With allowNullTags, a null or
     * empty value returns true and leaves the list untouched. For example 'a,b' adds two tags, and
     * 'a,,b' adds 'a' and then fails. 'a,b,' passes, because String.split drops trailing empty
     * strings.
     */
    boolean validateAndAddSecurityPolicyTags(List<String> securityPolicyList, String securityPolicies, boolean allowNullTags) {
        if (allowNullTags && (securityPolicies == null || securityPolicies.length() == 0) ) {
            return true;
        }
        String tokens[] = securityPolicies.split("[,]");
        for (int i = 0; i < tokens.length; ++i) {
            String next = tokens[i];
            if (next.length() == 0) {
                return false;
            }

            securityPolicyList.add(next);
        }
        return true;
    }

}
