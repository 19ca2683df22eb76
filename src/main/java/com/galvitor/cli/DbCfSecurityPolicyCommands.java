/*
 * Implements the add, set and remove sub-commands, which change the security policy tags of one
 * column family in a table. Each sub-command is declared as a CLICommand with required path,
 * cfname and securitypolicy text parameters. executeRealCommand picks a wrapper by command name,
 * and each wrapper calls _setDbCfSecurityPolicy with its SecurityPolicyOperation and a flag saying
 * whether an empty tag string is allowed. That method resolves the path, splits the
 * comma-separated tags into securityPolicyTagList and checks that the table is a JSON table. It
 * then passes the list, the column family and this object to modifyDbCfSecurityPolicy inside a
 * FileclientRun. Failures are recorded as OutputError entries on the OutputHierarchy, not thrown.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.utils.AceHelper;
import com.galvitor.cli.common.FileclientRun;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Dbserver.SecurityPolicyOperation;
import com.galvitor.fs.proto.Dbserver.TableAttr;
import com.galvitor.fs.tables.TableProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

/**
 * Implements AceHelper.DBPermission so the instance itself can be handed to
 * modifyDbCfSecurityPolicy as the permission argument; getCliParam is the public method it
 * provides for reading parameters.
 */
public class DbCfSecurityPolicyCommands extends CLIBaseClass implements
        CLIInterface, AceHelper.DBPermission {
    private final static Logger LOG = Logger.getLogger(DbCfSecurityPolicyCommands.class); 
    private static final String PATH_PARAM_NAME = "path";
    private static final String CFNAME_PARAM_NAME = "cfname";
    /**
     * Read by _setDbCfSecurityPolicy to pick the user the change runs as; it is not among the
     * parameters the three commands below declare, and when absent the login id is used instead.
     */
    private static final String USER_PARAM_NAME = "user";
    private static final String SECURITY_POLICY_PARAM_NAME = "securitypolicy";

    
   
    /**
     * Starts empty for each command instance, is filled by validateAndAddSecurityPolicyTags, and
     * is passed as-is to modifyDbCfSecurityPolicy, so whatever was appended during parsing is
     * exactly what gets sent.
     */
    private List<String> securityPolicyTagList = new ArrayList<String>();
    
    /**
     * Written through setTableProps from getTableProps, because inside that anonymous class a
     * local variable of the same name shadows this field.
     */
    private TableProperties tableProp;
    private final static String cfSecurityPolicyAddUsage = "table cf securitypolicy add -path <path> -cfname <cfname> -securitypolicy <policy1,policy2,...> ";
    private final static String cfSecurityPolicySetUsage = "table cf securitypolicy set -path <path> -cfname <cfname> -securitypolicy <policy1,policy2,...> ";
    private final static String cfSecurityPolicyRemoveUsage = "table cf securitypolicy remove -path <path> -cfname <cfname> -securitypolicy <policy1,policy2,...> ";

    /**
     * Each parameter is marked required (the boolean true) and has no default; the raw
     * ImmutableMap.Builder maps parameter names to their definitions.
     */
    private final static CLICommand cfSecurityPolicyAddCommand = new CLICommand(
            "add", 
            cfSecurityPolicyAddUsage, 
            DbCfSecurityPolicyCommands.class, 
            CLICommand.ExecutionTypeEnum.NATIVE, 
            new ImmutableMap.Builder()
                .put(PATH_PARAM_NAME,
                        new TextInputParameter(
                                PATH_PARAM_NAME, 
                                PATH_PARAM_NAME, 
                                true, 
                                null))
                .put(CFNAME_PARAM_NAME,
                        new TextInputParameter(
                                CFNAME_PARAM_NAME, 
                                CFNAME_PARAM_NAME, 
                                true, 
                                null))
                .put(SECURITY_POLICY_PARAM_NAME, 
                        new TextInputParameter(
                                SECURITY_POLICY_PARAM_NAME, 
                                "Comma-separated list of security policy tags", 
                                true, 
                                null))
                .build(), null).setShortUsage(cfSecurityPolicyAddUsage);

    /**
     * Same parameters as add; the difference is that _setDbCfSecurityPolicy accepts an empty tag
     * string only for this command.
     */
    private final static CLICommand cfSecurityPolicySetCommand = new CLICommand(
            "set", 
            cfSecurityPolicySetUsage, 
            DbCfSecurityPolicyCommands.class, 
            CLICommand.ExecutionTypeEnum.NATIVE, 
            new ImmutableMap.Builder()
            .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME,PATH_PARAM_NAME, true, null))
            .put(CFNAME_PARAM_NAME, new TextInputParameter(CFNAME_PARAM_NAME, CFNAME_PARAM_NAME, true, null))
            .put(SECURITY_POLICY_PARAM_NAME, new TextInputParameter(SECURITY_POLICY_PARAM_NAME, "Comma-separated list of security policy tags", true, null))
            .build(), null).setShortUsage(cfSecurityPolicySetUsage);

    private final static CLICommand cfSecurityPolicyRemoveCommand = new CLICommand(
            "remove", 
            cfSecurityPolicyRemoveUsage, 
            DbCfSecurityPolicyCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE, 
            new ImmutableMap.Builder()
                .put(PATH_PARAM_NAME,
                        new TextInputParameter(PATH_PARAM_NAME, 
                                               PATH_PARAM_NAME, 
                                               true, 
                                               null))
                .put(CFNAME_PARAM_NAME, 
                        new TextInputParameter(CFNAME_PARAM_NAME, 
                                               CFNAME_PARAM_NAME, 
                                               true, 
                                               null))
                .put(SECURITY_POLICY_PARAM_NAME,
                        new TextInputParameter(SECURITY_POLICY_PARAM_NAME,
                                "Comma-separated list of security policy tags",
                                true, null))
                .build(), null).setShortUsage(cfSecurityPolicyRemoveUsage);

    /**
     * Parent node grouping the three sub-commands; it is bound to CLIUsageOnlyCommand rather than
     * this class, so executeRealCommand here is reached only through add, set or remove.
     */
    public final static CLICommand DbCfSecurityPolicyCommands = new CLICommand(
            "securitypolicy", 
            "securitypolicy", 
            CLIUsageOnlyCommand.class, 
            CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand[] { 
                    cfSecurityPolicyAddCommand, 
                    cfSecurityPolicySetCommand,
                    cfSecurityPolicyRemoveCommand }).setShortUsage("securitypolicy [add|set|remove]");

    /**
     * Constructs a <code>DbCfSecurityPolicyCommands</code> instance
     * 
     * @param input
     *            input parameters
     * @param cliCommand
     *            the command being executed
     */
    public DbCfSecurityPolicyCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    /**
     * Adds, sets or removes security policy tags of a column family,
     * depending on the sub-command.
     * 
     * @return the result of the command
     */
    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        // The output is built before validation so that a failed validation still returns a
        // CommandOutput with its hierarchy attached.
        OutputHierarchy out = new OutputHierarchy();
        CommandOutput output = new CommandOutput();
        output.setOutput(out);
        if (!super.validateInput()) {
            return output;
        }
        
        // Names are compared case-insensitively; a command name matching none of the three falls
        // through and returns the output with nothing added.
        if (cliCommand.getCommandName().equalsIgnoreCase(
                cfSecurityPolicyAddCommand.getCommandName())) {
            addDbCfSecurityPolicy(out);
        } else if (cliCommand.getCommandName().equalsIgnoreCase(
                cfSecurityPolicySetCommand.getCommandName())) {
            setDbCfSecurityPolicy(out);
        } else if (cliCommand.getCommandName().equalsIgnoreCase(
                cfSecurityPolicyRemoveCommand.getCommandName())) {
            removeDbCfSecurityPolicy(out);
        }
        return output;
    }

    /**
     * Add table security policy tags to a column family
     * 
     * @param out
     *            for an instance of <code>OutputHierarchy</code>
     * @throws CLIProcessingException
     */
    private void addDbCfSecurityPolicy(OutputHierarchy out)
            throws CLIProcessingException {
        _setDbCfSecurityPolicy(out,
                SecurityPolicyOperation.SPOP_ADD, /*allowNullTags*/ false);
    }
    
    /**
     * Set table security policy tags of a column family. An empty tag list
     * is allowed.
     * 
     * @param out
     *            for an instance of <code>OutputHierarchy</code>
     * @throws CLIProcessingException
     */
    private void setDbCfSecurityPolicy(OutputHierarchy out)
            throws CLIProcessingException {
        _setDbCfSecurityPolicy(out, SecurityPolicyOperation.SPOP_SET, /*allowNullTags*/ true);
    }

    /**
     * Remove table security policy tags from a column family
     * 
     * @param out
     *            for an instance of <code>OutputHierarchy</code>
     * @throws CLIProcessingException
     */
    private void removeDbCfSecurityPolicy(OutputHierarchy out)
            throws CLIProcessingException {
        _setDbCfSecurityPolicy(out,
                SecurityPolicyOperation.SPOP_REMOVE, /*allowNullTags*/ false);
    }
    
    private void _setDbCfSecurityPolicy(OutputHierarchy out,
            final SecurityPolicyOperation op, 
            boolean allowNullTags)
            throws CLIProcessingException 
    {
        try {
            // Relative paths are resolved against the caller's home directory, e.g. 'tbl' for
            // login u1 becomes '/user/u1/tbl'.
            String path = getTransformedPath(getParamTextValue(PATH_PARAM_NAME, 0), getUserLoginId());
            final String cfname  = getParamTextValue(CFNAME_PARAM_NAME, 0);
            final String user = isParamPresent(USER_PARAM_NAME) ? getParamTextValue(USER_PARAM_NAME, 0) :
                    getUserLoginId();
            // Tag parsing and the JSON-table check happen only when the parameter is present; all
            // three commands declare it as required.
            if (isParamPresent(SECURITY_POLICY_PARAM_NAME))
            {
                String securityPolicyTags = getParamTextValue(SECURITY_POLICY_PARAM_NAME, 0);
                // Parsing happens before any table access, so a malformed tag string is reported
                // without touching the filesystem. On failure the list may already hold tokens
                // that came before the empty one, but the method returns before they are used.
                if (! validateAndAddSecurityPolicyTags(securityPolicyTagList, securityPolicyTags, allowNullTags))
                {
                    // Only set accepts an empty string, so each error text names the form that its
                    // operation accepts.
                    if (op == SecurityPolicyOperation.SPOP_SET)
                    {
                        out.addError(new OutputError(22, 
                          "Invalid security policy tag. Specify empty string or comma-separated tags").setField(SECURITY_POLICY_PARAM_NAME));
                    }
                    else
                    {
                        out.addError(new OutputError(22, 
                          "Invalid security policy tag. Specify non-null comma-separated tags").setField(SECURITY_POLICY_PARAM_NAME));
                    }
                    return;
                }
                // Reads the table properties as the login user; an IOException from it lands in
                // the catch below as error 10003.
                getTableProps(new Path(path));
                // isJsonTable fetches the attributes again directly, without a FileclientRun, and
                // any failure there arrives as a CLIProcessingException, which becomes error 22.
                if (!isJsonTable(path)) {
                    out.addError(new OutputError(22, 
                      "Security policy tags are supported for JSON DB tables only").setField(SECURITY_POLICY_PARAM_NAME));
                    return;
                }
            }
            // Inside the anonymous class 'this' would mean the FileclientRun, so the outer
            // instance is captured here to pass as the DBPermission.
            final AceHelper.DBPermission self = this;
            // The filesystem call sits in runAsProxyUser of a FileclientRun built with the chosen
            // user rather than always the login id; path and cfname are never reassigned, which
            // lets the anonymous class read them.
            new FileclientRun(user) {
                @Override
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    mfs.modifyDbCfSecurityPolicy(new Path(path), self, securityPolicyTagList, op, cfname);
                }
            };
        } catch (CLIProcessingException e) {
            // Parameter and table-attribute problems map to code 22 and I/O failures to 10003;
            // neither is rethrown, so the caller sees them only as errors in out.
            out.addError(new OutputError(22, e
                            .getMessage()));
        } catch (IOException e) {
            out.addError(new OutputError(10003, e
                            .getMessage()));
        }
    }
    
    /**
     * Uses the login id, not the user chosen in _setDbCfSecurityPolicy, for the properties lookup.
     */
    private void getTableProps(final Path tablePath) throws IOException, CLIProcessingException 
    {
        new FileclientRun(getUserLoginId()) {
            @Override
            public void runAsProxyUser() throws IOException, CLIProcessingException 
            {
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
     * IllegalArgumentException and IOException from the lookup are wrapped so callers handle a
     * single CLIProcessingException type.
     */
    private TableAttr getTableAttr(String path) throws CLIProcessingException {
        TableAttr attr;
        try
        {
            attr = MapRCliUtil.getMapRFileSystem().getTableProperties(new Path(path)).getAttr();
        }
        catch (IllegalArgumentException | IOException e)
        {
            throw new CLIProcessingException(e);
        }
        return attr;
    }
    
    /**
     * Returns the table's json attribute; the catch wraps any IllegalArgumentException not already
     * wrapped by getTableAttr.
     */
    private boolean isJsonTable(String path) throws CLIProcessingException {
        try
        {
            TableAttr attr = getTableAttr(path);
            return attr.getJson();
        }
        catch(IllegalArgumentException e)
        {
            throw new CLIProcessingException(e);
        }
    }

    /**
     * Public and static so it needs no instance. Backslashes become forward slashes before the
     * absolute-path check, so 'tbl\x' for user u1 becomes 'tbl/x' and then '/user/u1/tbl/x'; a
     * path already starting with '/' is kept unchanged.
     */
    public static String getTransformedPath(String path, String user)
   {
        if (path.contains("\\")) {
            path = path.replace('\\', '/');
        }

        if (!path.startsWith("/")) {
        	path = "/user/" + user + "/" + path;
        }

        // The guard avoids building the message string when debug logging is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Query path: " + path + ", User: " + user);
        }
        return path;
    }
    
    /**
     * Returns the process login user when its name equals the CLI login id; otherwise it returns a
     * proxy user for the login id, backed by that login user.
     */
    private UserGroupInformation getProxyUser() throws IOException, CLIProcessingException
    {
        UserGroupInformation currUser = UserGroupInformation.getLoginUser();
        if (currUser.getUserName().equals(getUserLoginId()))
        {
            return currUser;
        }
        return UserGroupInformation.createProxyUser(getUserLoginId(), currUser);
    }
    
    /**
     * Splits on commas with String.split, which drops trailing empty tokens. 'a,b,' adds a and b
     * and returns true; 'a,,b' adds a and then returns false at the empty token; a string of only
     * commas yields no tokens and returns true with nothing added. Tokens are not trimmed, so 'a,
     * b' adds ' b'.
     */
    boolean validateAndAddSecurityPolicyTags(List<String> securityPolicyList, 
                                         String securityPolicies,
                                         boolean allowNullTags)
    {
        // The null-or-empty shortcut applies only when allowed, i.e. for set, and leaves the list
        // empty. With allowNullTags false, an empty string splits into one empty token and is
        // rejected.
        if (allowNullTags && (securityPolicies == null || securityPolicies.length() == 0))
        {
            return true;
        }
        String[] tokens = securityPolicies.split("[,]");
        for (int i = 0; i < tokens.length; ++i)
        {
            String next = tokens[i];
            if (next.length() == 0)
            {
                return false;
            }
            securityPolicyList.add(next);
        }
        return true;
    }

    /**
     * Returns the first value of the named parameter, trimmed, or null when the parameter is
     * absent or has no value. CLIProcessingException is wrapped in IOException because that is the
     * only checked exception this method declares.
     */
    public String getCliParam(String key) throws IOException {
        String ret = null;
        try {
            if (isParamPresent(key)) {
                ret = getParamTextValue(key, 0);
                if (ret != null) {
                    ret = ret.trim();
                }
            }
        } catch (CLIProcessingException e) {
            throw new IOException(e);
        }
        return ret;
    }
}
