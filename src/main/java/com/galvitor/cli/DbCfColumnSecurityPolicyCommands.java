/*
 * Implements the `table cf column securitypolicy` command group, which adds, sets, removes and
 * lists security policy tags on one column of a table's column family. `executeRealCommand`
 * dispatches on the leaf command name. Add, set and remove all go through
 * `_setDbCfColumnSecurityPolicy`, which resolves the path, family and column name, turns tag names
 * into ids and sends a reduced `ColumnFamilyAttr` along with the operation code. List reads the
 * family's column attributes and turns each stored id back into a tag name. Table access runs
 * inside `FileclientRun` blocks for the login user, and failures are added to the output hierarchy
 * as errors rather than thrown.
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
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRFsUtil;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Dbserver.ColumnAttr;
import com.galvitor.fs.proto.Dbserver.ColumnFamilyAttr;
import com.galvitor.fs.proto.Dbserver.SchemaFamily;
import com.galvitor.fs.tables.TableProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

/**
 * The framework builds one instance per invocation from the parsed input and the matched leaf
 * command, so the instance fields only hold state for that one run. The instance is also passed as
 * the `AceHelper.DBPermission` argument to `modifyColumnFamily`.
 */
public class DbCfColumnSecurityPolicyCommands extends CLIBaseClass implements CLIInterface, AceHelper.DBPermission {

    private static final Logger LOG = Logger.getLogger(DbCfColumnSecurityPolicyCommands.class);
    private static final String PATH_PARAM_NAME = "path";
    private static final String CFNAME_PARAM_NAME = "cfname";
    private static final String COLNAME_PARAM_NAME = "name";
    private static final String SECURITY_POLICY_PARAM_NAME = "securitypolicy";
    private static final String OUTPUT_PARAM_NAME = "output";
    /**
     * Filled by `validateAndAddSecurityPolicyTags` with the split `-securitypolicy` value, then
     * resolved to ids. It starts empty for each instance.
     */
    private List<String> securityPolicyTagList = new ArrayList<>();
    /**
     * Written only through `setTableProps`, which is called from inside the `getTableProps`
     * runner.
     */
    private TableProperties tableProp;

    /**
     * Each usage string also serves as its command's short usage. The add, set and remove strings
     * have the same shape and differ only in the verb.
     */
    private static final String dbCfColumnSecurityPolicyAddUsage =
            "table cf column securitypolicy add "
                    + "-" + PATH_PARAM_NAME + " <path> "
                    + "-" + CFNAME_PARAM_NAME + " <column family name> "
                    + "-" + COLNAME_PARAM_NAME + " <column name> "
                    + "-" + SECURITY_POLICY_PARAM_NAME + " <policy1,policy2,...> ";

    private static final String dbCfColumnSecurityPolicySetUsage =
            "table cf column securitypolicy set "
                    + "-" + PATH_PARAM_NAME + " <path> "
                    + "-" + CFNAME_PARAM_NAME + " <column family name> "
                    + "-" + COLNAME_PARAM_NAME + " <column name> "
                    + "-" + SECURITY_POLICY_PARAM_NAME + " <policy1,policy2,...> ";

    private static final String dbCfColumnSecurityPolicyRemoveUsage =
            "table cf column securitypolicy remove "
                    + "-" + PATH_PARAM_NAME + " <path> "
                    + "-" + CFNAME_PARAM_NAME + " <column family name> "
                    + "-" + COLNAME_PARAM_NAME + " <column name> "
                    + "-" + SECURITY_POLICY_PARAM_NAME + " <policy1,policy2,...> ";

    private static final String dbCfColumnSecurityPolicyListUsage =
            "table cf column securitypolicy list "
                    + "-" + PATH_PARAM_NAME + " <path> "
                    + "-" + CFNAME_PARAM_NAME + " <column family name> "
                    + "-" + COLNAME_PARAM_NAME + " <column name> "
                    + "-" + OUTPUT_PARAM_NAME + " verbose|terse ";

    /**
     * Add, set and remove take the same four mandatory parameters. Only the command name differs,
     * and with it the operation code later sent with the change.
     */
    private static final CLICommand dbCfColumnSecurityPolicyAddCommand =
            new CLICommand("add", dbCfColumnSecurityPolicyAddUsage, DbCfColumnSecurityPolicyCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                            new ImmutableMap.Builder()
                                    .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "path", true /* mandatory param */, null))
                                    .put(CFNAME_PARAM_NAME, new TextInputParameter(CFNAME_PARAM_NAME, "column family name", true /* mandatory param */, null))
                                    .put(COLNAME_PARAM_NAME, new TextInputParameter(COLNAME_PARAM_NAME, "column name", true /* mandatory param */, null))
                                    .put(SECURITY_POLICY_PARAM_NAME, new TextInputParameter(SECURITY_POLICY_PARAM_NAME, "Comma-separated list of security policy tags", true /* mandatory param */, null))
                                    .build(),
                    null /* no output fields */
            ).setShortUsage(dbCfColumnSecurityPolicyAddUsage);
    private static final CLICommand dbCfColumnSecurityPolicySetCommand =
            new CLICommand("set", dbCfColumnSecurityPolicySetUsage, DbCfColumnSecurityPolicyCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                            new ImmutableMap.Builder()
                                    .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "path", true /* mandatory param */, null))
                                    .put(CFNAME_PARAM_NAME, new TextInputParameter(CFNAME_PARAM_NAME, "column family name", true /* mandatory param */, null))
                                    .put(COLNAME_PARAM_NAME, new TextInputParameter(COLNAME_PARAM_NAME, "column name", true /* mandatory param */, null))
                                    .put(SECURITY_POLICY_PARAM_NAME, new TextInputParameter(SECURITY_POLICY_PARAM_NAME, "Comma-separated list of security policy tags", true /* mandatory param */, null))
                                    .build(),
                    null /* no output fields */
            ).setShortUsage(dbCfColumnSecurityPolicySetUsage);
    private static final CLICommand dbCfColumnSecurityPolicyRemoveCommand =
            new CLICommand("remove", dbCfColumnSecurityPolicyRemoveUsage, DbCfColumnSecurityPolicyCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                            new ImmutableMap.Builder()
                                    .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "path", true /* mandatory param */, null))
                                    .put(CFNAME_PARAM_NAME, new TextInputParameter(CFNAME_PARAM_NAME, "column family name", true /* mandatory param */, null))
                                    .put(COLNAME_PARAM_NAME, new TextInputParameter(COLNAME_PARAM_NAME, "column name", true /* mandatory param */, null))
                                    .put(SECURITY_POLICY_PARAM_NAME, new TextInputParameter(SECURITY_POLICY_PARAM_NAME, "Comma-separated list of security policy tags", true /* mandatory param */, null))
                                    .build(),
                    null /* no output fields */
            ).setShortUsage(dbCfColumnSecurityPolicyRemoveUsage);
    /**
     * `-name` is optional here, so leaving it out lists every tagged column of the family. The
     * hidden `-output` flag defaults to verbose and picks field names through
     * `getOutputFieldName`.
     */
    private static final CLICommand dbCfColumnSecurityPolicyListCommand =
            new CLICommand("list", dbCfColumnSecurityPolicyListUsage, DbCfColumnSecurityPolicyCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                            new ImmutableMap.Builder()
                                    .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "path", true /* mandatory param */, null))
                                    .put(CFNAME_PARAM_NAME, new TextInputParameter(CFNAME_PARAM_NAME, "column family name", true /* mandatory param */, null))
                                    .put(COLNAME_PARAM_NAME, new TextInputParameter(COLNAME_PARAM_NAME, "column name", false, null))
                                    .put(OUTPUT_PARAM_NAME, new TextInputParameter(OUTPUT_PARAM_NAME, "verbose|terse", false, "verbose").setInvisible(true))
                                    .build(),
                    null /* no output fields */
            ).setShortUsage(dbCfColumnSecurityPolicyListUsage);

    /**
     * Groups the four subcommands under `securitypolicy`. Its handler class is
     * `CLIUsageOnlyCommand` rather than this class, so only the four leaves construct this class.
     */
    public final static CLICommand DbCfColumnSecurityPolicyCommands =
            new CLICommand("securitypolicy", "securitypolicy", CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
                            dbCfColumnSecurityPolicyAddCommand,
                            dbCfColumnSecurityPolicySetCommand,
                            dbCfColumnSecurityPolicyRemoveCommand,
                            dbCfColumnSecurityPolicyListCommand
            )
                    .setShortUsage("securitypolicy [add|set|remove|list]");

    /**
     * Short field names for list output. With `-output terse`, a column is emitted under `n` and
     * its tags under `sp`. The output parameter has no entry here.
     */
    private static final Map<String, String> verboseToTerseMap =
            new ImmutableMap.Builder<String, String>()
                    .put(PATH_PARAM_NAME, "p")
                    .put(CFNAME_PARAM_NAME, "cfn")
                    .put(COLNAME_PARAM_NAME, "n")
                    .put(SECURITY_POLICY_PARAM_NAME, "sp")
                    .build();

    public DbCfColumnSecurityPolicyCommands(final ProcessedInput input, final CLICommand cliCommand) {
        super(input, cliCommand);
    }

    /**
     * Returns one `CommandOutput` whose hierarchy the handlers fill with nodes or errors. Handlers
     * report failures by adding an error and returning, not by throwing.
     */
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        CommandOutput output = new CommandOutput();
        output.setOutput(out);

        // When the framework's input validation fails, the still-empty hierarchy is returned and
        // no handler runs.
        if (!super.validateInput()) {
            return output;
        }

        // Matching is case-insensitive against the four leaf command names. A name that matches
        // none falls through and returns the empty hierarchy.
        if (this.cliCommand.getCommandName().equalsIgnoreCase(dbCfColumnSecurityPolicyAddCommand.getCommandName())) {
            addDbCfColumnSecurityPolicy(out);
        } else if (this.cliCommand.getCommandName().equalsIgnoreCase(dbCfColumnSecurityPolicySetCommand.getCommandName())) {
            setDbCfColumnSecurityPolicy(out);
        } else if (this.cliCommand.getCommandName().equalsIgnoreCase(dbCfColumnSecurityPolicyRemoveCommand.getCommandName())) {
            removeDbCfColumnSecurityPolicy(out);
        } else if (this.cliCommand.getCommandName().equalsIgnoreCase(dbCfColumnSecurityPolicyListCommand.getCommandName())) {
            listDbCfColumnSecurityPolicy(out);
        }

        return output;
    }

    /**
     * The boolean decides how an empty tag value is treated. Add and remove reject it; set accepts
     * it, so a column's tags can be replaced by none.
     */
    private void addDbCfColumnSecurityPolicy(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        _setDbCfColumnSecurityPolicy(out, Dbserver.SecurityPolicyOperation.SPOP_ADD, false /*allowNullTags*/);
    }

    private void setDbCfColumnSecurityPolicy(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        _setDbCfColumnSecurityPolicy(out, Dbserver.SecurityPolicyOperation.SPOP_SET, true /*allowNullTags*/);
    }

    private void removeDbCfColumnSecurityPolicy(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        _setDbCfColumnSecurityPolicy(out, Dbserver.SecurityPolicyOperation.SPOP_REMOVE, false /*allowNullTags*/);
    }

    /**
     * Reads the table properties as the login user, then scans the family's column attributes. It
     * emits one node per column that has at least one resolvable tag name, holding the display
     * name and the tag list.
     */
    private void listDbCfColumnSecurityPolicy(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        // Path resolution here goes through `DbCommands.getTransformedPath`, while the modifying
        // commands use this class's own `getTransformedPath`.
        String tablePath = DbCommands.getTransformedPath(getParamTextValue(PATH_PARAM_NAME, 0), this.getUserLoginId());
        String cfName = getParamTextValue(CFNAME_PARAM_NAME, 0);
        TableProperties tableProp = null;
        boolean isJson = false;
        // The anonymous runner cannot assign locals, so it hands the properties out through this
        // final list. Index 0 is read right after the runner is constructed, which relies on
        // `runAsProxyUser` having run by then.
        final List<TableProperties> tablePropList = new ArrayList<TableProperties>();

        try {
            new FileclientRun(getUserLoginId()) {
                @Override
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                RecentTablesListManager manager = RecentTablesListManagers.getRecentTablesListManagerForUser(getUserLoginId());
                try {
                    TableProperties tProp = null;
                    tProp = mfs.getTableProperties(new Path(tablePath));
                    tablePropList.add(tProp);
                    // On success the table moves to the top of the user's recent tables list. On
                    // failure its entry is dropped only if the table no longer exists, and the
                    // exception is rethrown so it becomes error 10003.
                    manager.moveToTop(tablePath);
                } catch (IOException ex) {
                    manager.deleteIfNotExist(tablePath, mfs);
                    throw ex;
                }
            }
            };
        } catch (IOException ex) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, ex.getMessage()));
            return;
        } catch (CLIProcessingException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
            return;
        }

        tableProp = tablePropList.get(0);

        try {
            ByteString colName = null;
            // The JSON flag from these properties decides below whether column names are prefixed.
            isJson = tableProp.getAttr().getJson();
            ColumnFamilyAttr cfAttr = getColumnFamily(tablePath, cfName);
            SchemaFamily cf = cfAttr != null ? cfAttr.getSchFamily() : null;

            if (cf != null) {
                // For a JSON table and any family other than `default`, stored qualifiers are in
                // prefixed form. So the requested name is prefixed before comparing, and each
                // stored qualifier is unprefixed for display. Non-JSON tables and the default
                // family use names exactly as given.
                boolean cfPrefix = isJson && !cfName.equals("default");
                if (isParamPresent(COLNAME_PARAM_NAME)) {
                    String colNameStr = getParamTextValue(COLNAME_PARAM_NAME, 0);
                    colName = cfPrefix ? ByteString.copyFromUtf8(MapRFsUtil.getPrefixedColName(colNameStr)) : ByteString.copyFromUtf8(colNameStr);
                }

                for (int i = 0; i < cfAttr.getColumnAttrCount(); i++) {
                    ColumnAttr col = cfAttr.getColumnAttr(i);
                    // A null `colName` means `-name` was omitted, so every column qualifies.
                    // Otherwise the byte-wise comparison keeps only the exact qualifier.
                    if ((colName == null) || (colName.equals(col.getQualifier()))) {
                        CommandOutput.OutputHierarchy.OutputNode colNode = new CommandOutput.OutputHierarchy.OutputNode();
                        String postFixCF = (cfPrefix ? MapRFsUtil.getUnPrefixedColName(col.getQualifier().toStringUtf8()) : col.getQualifier().toStringUtf8());
                        List<String> securityPolicyTagsList = new ArrayList<String>();

                        if (col != null && col.hasSecurityPolicyIds()) {
                            MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                            Dbserver.SecurityPolicyIds spIds = col.getSecurityPolicyIds();
                            for (int j = 0; j < spIds.getIdsCount(); j++) {
                                // Ids whose name lookup returns null are skipped. A column whose
                                // ids all fail to resolve is therefore left out of the output,
                                // like an untagged column.
                                String securityPolicyTag = mfs.getSecurityPolicyName(spIds.getIds(j));
                                if (securityPolicyTag != null) {
                                    securityPolicyTagsList.add(securityPolicyTag);
                                }
                            }
                        }
                        if (!securityPolicyTagsList.isEmpty()) {
                            colNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(getOutputFieldName(COLNAME_PARAM_NAME), postFixCF));
                            CommandOutput.OutputHierarchy.OutputNode columnSecurityPolicyTagsNode = new CommandOutput.OutputHierarchy.OutputNode(getOutputFieldName(SECURITY_POLICY_PARAM_NAME), securityPolicyTagsList);
                            colNode.addChild(columnSecurityPolicyTagsNode);
                            out.addNode(colNode);
                        }
                    }
                }

            } else {
                // A missing family is reported as error 10005 and nothing is listed.
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10005, "Column family '" + cfName + "' is not defined for table '" + tablePath + "'."));
                return;
            }
        } catch (IOException ex) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, ex.getMessage()));
            return;
        }
    }

    /**
     * Shared by add, set and remove, with steps in a fixed order: fetch table properties as the
     * user, find the family, read and validate the tags, check the table is JSON, resolve tag
     * names to ids, then send the change. The first failing step adds one error and returns. For
     * example, a non-JSON table given `a,,b` reports the tag error, not the JSON one.
     */
    private void _setDbCfColumnSecurityPolicy(CommandOutput.OutputHierarchy out, Dbserver.SecurityPolicyOperation op, boolean allowNullTags) throws CLIProcessingException {
        MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
        String tablePath;
        try {
            tablePath = getTransformedPath(getParamTextValue(PATH_PARAM_NAME, 0), this.getUserLoginId());
            String cfName = getParamTextValue(CFNAME_PARAM_NAME, 0);
            boolean isJson = false;

            // If the user cannot read the table properties, this fails early as error 10003.
            // `isJsonTable` then fetches the attributes again, this time outside the runner.
            getTableProps(new Path(tablePath));
            isJson = isJsonTable(tablePath);
            // Same naming rule as list: for a JSON table and a family other than `default`, the
            // stored qualifier is the prefixed form of `-name`.
            String colName = isJson && !cfName.equals("default") ? MapRFsUtil.getPrefixedColName(getParamTextValue(COLNAME_PARAM_NAME, 0)) : getParamTextValue(COLNAME_PARAM_NAME, 0);
            ByteString colByteName = ByteString.copyFromUtf8(colName);
            ColumnFamilyAttr cfAttr = getColumnFamily(tablePath, cfName);
            if (cfAttr == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10005, "Column family '" + cfName + "' is not defined for table '" + tablePath + "'."));
                return;
            }

            SchemaFamily schFamily = cfAttr.getSchFamily();
            if (schFamily == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Column family " + cfName + " not found under table " + tablePath));
                return;
            }

            final String user = this.getUserLoginId();
            if (!isParamPresent(SECURITY_POLICY_PARAM_NAME)) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "The -" + SECURITY_POLICY_PARAM_NAME + " parameter is required").setField(SECURITY_POLICY_PARAM_NAME));
                return;
            }
            String securityPolicyTags = getParamTextValue(SECURITY_POLICY_PARAM_NAME, 0);

            // The error message depends on the operation. Set says an empty string is allowed; add
            // and remove ask for non-empty tags.
            if (!validateAndAddSecurityPolicyTags(securityPolicyTagList, securityPolicyTags, allowNullTags)) {
                if (op == Dbserver.SecurityPolicyOperation.SPOP_SET) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid security policy tag. Specify empty string or comma-separated tags").setField(SECURITY_POLICY_PARAM_NAME));
                    return;
                }
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid security policy tag. Specify non-null comma-separated tags").setField(SECURITY_POLICY_PARAM_NAME));
                return;
            }
            if (!isJson) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Security policy tags are supported for JSON DB tables only").setField(SECURITY_POLICY_PARAM_NAME));
                return;
            }

            // Tag names are turned into numeric ids on the client side. For set with an empty
            // value, the list is empty, so an empty id set is sent.
            List<Integer> securityPolicyIdTagListToModify = mfs.getSecurityPolicyIds(securityPolicyTagList);
            Dbserver.SecurityPolicyIds.Builder securityPolicyIdsBuilder = Dbserver.SecurityPolicyIds.newBuilder();
            securityPolicyIdsBuilder.addAllIds(securityPolicyIdTagListToModify);

            Dbserver.ColumnAttr.Builder colAttrBuilder = Dbserver.ColumnAttr.newBuilder();
            colAttrBuilder.setQualifier(colByteName);
            colAttrBuilder.setSecurityPolicyIds(securityPolicyIdsBuilder.build());

            // The request starts from the current family attribute but keeps only what the change
            // needs. Existing column attributes, ACEs, the schema family and the JSON family path
            // are cleared, and a single column attribute carrying the qualifier and the id set is
            // added. The operation code tells the server whether to add, replace or remove these
            // ids.
            ColumnFamilyAttr.Builder cfAttrBuilder = cfAttr.toBuilder();
            if (cfAttrBuilder.getColumnAttrCount() > 0)
                cfAttrBuilder.clearColumnAttr();

            final ColumnFamilyAttr newCfAttr = cfAttrBuilder.clearAces()
                    .clearSchFamily()
                    .clearJsonFamilyPath()
                    .addColumnAttr(colAttrBuilder.build())
                    .build();

            // Copied into finals so the anonymous runner can capture them. `self` is the
            // `DBPermission` argument for `modifyColumnFamily`.
            final Dbserver.SecurityPolicyOperation sp_op = op;
            final AceHelper.DBPermission self = this;
            new FileclientRun(user) {
                @Override
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    // The family is addressed by the schema name taken from the listed attribute.
                    // `getColumnFamily` only returns a family whose name equals `-cfname` exactly.
                    mfs.modifyColumnFamily(new Path(tablePath), schFamily.getName(), newCfAttr, sp_op, self);
                }
            };
        } catch (CLIProcessingException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
            return;
        } catch (IOException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
            return;
        }
    }

    /**
     * Fetches the properties as the login user and stores them in `tableProp` through
     * `setTableProps`. An `IOException` or `CLIProcessingException` from the runner propagates to
     * the caller.
     */
    private void getTableProps(final Path tablePath) throws IOException, CLIProcessingException {
        new FileclientRun(getUserLoginId()) {
            @Override
            public void runAsProxyUser() throws IOException, CLIProcessingException {
            MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
            TableProperties tableProp = mfs.getTableProperties(tablePath);
            setTableProps(tableProp);
        }
        };
    }

    private void setTableProps(TableProperties tableProp) {
        this.tableProp = tableProp;
    }

    /**
     * Unlike `getTableProps`, this reads the properties directly, without a `FileclientRun`. Both
     * `IllegalArgumentException` (such as one from building the Path) and `IOException` are
     * wrapped in `CLIProcessingException`, which the modifying commands report as error 22.
     */
    private Dbserver.TableAttr getTableAttr(String path) throws CLIProcessingException {
        try {
            MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
            Path tablePath = new Path(path);
            TableProperties tableProp = mfs.getTableProperties(tablePath);
            return tableProp.getAttr();
        } catch (IllegalArgumentException | IOException e) {
            throw new CLIProcessingException(e);
        }
    }

    /**
     * Returns the table's JSON flag from its attributes. Failures arrive as
     * `CLIProcessingException` from `getTableAttr`.
     */
    private boolean isJsonTable(String path) throws CLIProcessingException {
        try {
            Dbserver.TableAttr attr = getTableAttr(path);
            return attr.getJson();
        } catch (IllegalArgumentException e) {
            throw new CLIProcessingException(e);
        }
    }

    /**
     * Normalizes a user-supplied table path: backslashes become slashes, and a relative path is
     * placed under `/user/<user>`. For example, `tables\t1` with user `u1` becomes `tables/t1` and
     * then `/user/u1/tables/t1`. An absolute `/a/t1` is returned unchanged.
     */
    public static String getTransformedPath(String path, String user) {
        if (path.contains("\\"))
            path = path.replace('\\', '/');
        if (!path.startsWith("/"))
            path = "/user/" + user + '/' + path;
        if (LOG.isDebugEnabled())
            LOG.debug("Query path: " + path + ", User: " + user);
        return path;
    }

    /**
     * Returns the login user itself when its name matches the invoking user. Otherwise it returns
     * a proxy user for the invoking user, created on top of the login user.
     */
    private UserGroupInformation getProxyUser() throws IOException, CLIProcessingException {
        UserGroupInformation currUser = UserGroupInformation.getLoginUser();
        if (currUser.getUserName().equals(this.getUserLoginId()))
            return currUser;
        else return UserGroupInformation.createProxyUser(this.getUserLoginId(), currUser);
    }

    /**
     * Splits the value on commas and appends each token to the given list; any empty token rejects
     * the whole value. Java's split drops trailing empty strings, so `a,b,` gives `[a, b]` and
     * passes, while `a,,b` and `,a` fail. With `allowNullTags`, an empty or null value passes
     * without touching the list. Without it, `""` splits into one empty token and fails. Tokens
     * before a rejected one remain in the list, and nothing is trimmed.
     */
    boolean validateAndAddSecurityPolicyTags(List<String> securityPolicyList, String securityPolicies, boolean allowNullTags) {
        if (allowNullTags && (securityPolicies == null || securityPolicies.length() == 0))
            return true;
        String[] tokens = securityPolicies.split("[,]");
        for (int i = 0; i < tokens.length; i++) {
            String next = tokens[i];
            if (next.length() == 0)
                return false;
            securityPolicyList.add(next);
        }
        return true;
    }

    /**
     * Lists the table's column families and returns the first whose schema family name equals
     * `cfName` exactly, case-sensitively. Null means no family matched. The raw cast adapts the
     * list type returned by `listColumnFamily`.
     */
    private static Dbserver.ColumnFamilyAttr getColumnFamily(String tablePath, String cfName) throws IOException, CLIProcessingException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Searching for column family " + cfName);
        }
        MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();

        for (Dbserver.ColumnFamilyAttr cf : (List<Dbserver.ColumnFamilyAttr>) (List) mfs.listColumnFamily(new Path(tablePath), true)) {
            if (cf.getSchFamily().getName().equals(cfName))
                return cf;
        }
        return null;
    }

    /**
     * Only the literal value `terse` switches to short names. Any other `-output` value, including
     * the default `verbose`, keeps the parameter name.
     */
    private String getOutputFieldName(String verboseName) throws CLIProcessingException {
        return "terse".equals(getParamTextValue(OUTPUT_PARAM_NAME, 0))
                ? verboseToTerseMap.get(verboseName)
                : verboseName;
    }

    /**
     * Returns the parameter's first value with surrounding whitespace trimmed, or null when the
     * parameter is absent. `CLIProcessingException` is rethrown wrapped in `IOException`, so
     * callers only have to handle `IOException`.
     */
    public String getCliParam(String key) throws IOException {
        String ret = null;

        try {
            if (isParamPresent(key)) {
                ret = getParamTextValue(key, 0);
                if (ret != null) {
                    ret = ret.trim(); // cleanup of preceding and trailing whitespaces
                }
            }
        } catch (CLIProcessingException e) {
            throw new IOException(e);
        }

        return ret;
    }
}
