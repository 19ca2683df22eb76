/*
 * Defines the securitypolicy command group, whose add, set and remove subcommands change the
 * security policy tags of a table at a given path. executeRealCommand validates input and matches
 * each subcommand case-insensitively, calling _setDbSecurityPolicy with the operation and whether
 * an empty tag string is allowed. That method resolves the path against the login user and parses
 * the comma-separated tags into the instance list securityPolicyTagList. It then checks that the
 * table is a JSON table and passes path, tag list, operation and this object to
 * MapRFileSystem.modifyDbSecurityPolicy inside a FileclientRun for the chosen user. Failures are
 * added to the output as errors rather than thrown.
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
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.tables.TableProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

/**
 * Commands to manage table security policy
 *
 */
public class DbSecurityPolicyCommands extends CLIBaseClass implements CLIInterface, AceHelper.DBPermission {
  private static final Logger LOG = Logger.getLogger(DbSecurityPolicyCommands.class);
  private static final String PATH_PARAM_NAME = "path";
  private static final String USER_PARAM_NAME = "user";
  private static final String SECURITY_POLICY_PARAM_NAME = "securitypolicy";
  /**
   * Parsed tags accumulate here for the life of the instance, and this same list object is what
   * modifyDbSecurityPolicy receives.
   */
  private List<String> securityPolicyTagList = new ArrayList<>();
  /**
   * Filled by getTableProps from inside its FileclientRun callback.
   */
  private TableProperties tableProp;
  private static final String securityPolicyAddUsage = "table securitypolicy add -path <path> -securitypolicy <policy1,policy2,...> ";
  private static final String securityPolicySetUsage = "table securitypolicy set -path <path> -securitypolicy <policy1,policy2,...> ";
  private static final String securityPolicyRemoveUsage = "table securitypolicy remove -path <path> -securitypolicy <policy1,policy2,...> ";

  /**
   * add, set and remove declare identical parameters; only name and usage text differ, and the
   * operation sent is chosen in executeRealCommand.
   */
  private static final CLICommand dbSecurityPolicyAddCommand = new CLICommand("add",
      securityPolicyAddUsage,
      DbSecurityPolicyCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
          .put(PATH_PARAM_NAME,
              new TextInputParameter(
                  PATH_PARAM_NAME,
                  PATH_PARAM_NAME, true, null))
          .put(SECURITY_POLICY_PARAM_NAME,
              new TextInputParameter(
                  SECURITY_POLICY_PARAM_NAME,
                  "Comma-separated list of security policy tags",
                  true, null))
          .build(), null).setShortUsage(securityPolicyAddUsage);

  private static final CLICommand dbSecurityPolicySetCommand = new CLICommand("set",
      securityPolicySetUsage,
      DbSecurityPolicyCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
          .put(PATH_PARAM_NAME,
              new TextInputParameter(
                  PATH_PARAM_NAME,
                  PATH_PARAM_NAME, true, null))
          .put(SECURITY_POLICY_PARAM_NAME,
              new TextInputParameter(
                  SECURITY_POLICY_PARAM_NAME,
                  "Comma-separated list of security policy tags",
                  true, null))
          .build(), null).setShortUsage(securityPolicySetUsage);

  private static final CLICommand dbSecurityPolicyRemoveCommand = new CLICommand("remove",
      securityPolicyRemoveUsage,
      DbSecurityPolicyCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
          .put(PATH_PARAM_NAME,
              new TextInputParameter(
                  PATH_PARAM_NAME,
                  PATH_PARAM_NAME, true, null))
          .put(SECURITY_POLICY_PARAM_NAME,
              new TextInputParameter(
                  SECURITY_POLICY_PARAM_NAME,
                  "Comma-separated list of security policy tags",
                  true, null))
          .build(), null).setShortUsage(securityPolicyRemoveUsage);

  public static final CLICommand DbSecurityPolicyCommands = new CLICommand("securitypolicy",
      "securitypolicy",
      CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
      new CLICommand[] { dbSecurityPolicyAddCommand, dbSecurityPolicySetCommand,
          dbSecurityPolicyRemoveCommand }).setShortUsage("securitypolicy [add|set|remove]");

  public DbSecurityPolicyCommands(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }

  @Override
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    CommandOutput output = new CommandOutput();
    output.setOutput(out);
    if (!super.validateInput()) {
      return output;
    }
    // Compares against the subcommand objects' own names, so renaming a subcommand needs no change
    // here.
    if (cliCommand.getCommandName().equalsIgnoreCase(dbSecurityPolicyAddCommand.getCommandName())) {
      addDbSecurityPolicy(out);
    } else if (cliCommand.getCommandName().equalsIgnoreCase(dbSecurityPolicySetCommand.getCommandName())) {
      setDbSecurityPolicy(out);
    } else if (cliCommand.getCommandName().equalsIgnoreCase(dbSecurityPolicyRemoveCommand.getCommandName())) {
      removeDbSecurityPolicy(out);
    }
    return output;
  }

  private void addDbSecurityPolicy(OutputHierarchy out) throws CLIProcessingException {
    // Only set passes allowNullTags true, so an empty securitypolicy value is accepted there and
    // leaves the tag list empty, while add and remove reject it.
    _setDbSecurityPolicy(out, Dbserver.SecurityPolicyOperation.SPOP_ADD, false);
  }

  private void setDbSecurityPolicy(OutputHierarchy out) throws CLIProcessingException {
    _setDbSecurityPolicy(out, Dbserver.SecurityPolicyOperation.SPOP_SET, true);
  }

  private void removeDbSecurityPolicy(OutputHierarchy out) throws CLIProcessingException {
    _setDbSecurityPolicy(out, Dbserver.SecurityPolicyOperation.SPOP_REMOVE, false);
  }

  private void _setDbSecurityPolicy(OutputHierarchy out, Dbserver.SecurityPolicyOperation op, boolean allowNullTags) throws CLIProcessingException {
    try {
      // Relative paths are resolved under the login user's home directory by getTransformedPath.
      final String path = getTransformedPath(getParamTextValue(PATH_PARAM_NAME, 0), getUserLoginId());
      // An optional user parameter selects whom the modification runs as; without it the login
      // user is used.
      final String user = isParamPresent(USER_PARAM_NAME) ? getParamTextValue(USER_PARAM_NAME, 0) : getUserLoginId();
      if (isParamPresent(SECURITY_POLICY_PARAM_NAME)) {
        String securityPolicyTags = getParamTextValue(SECURITY_POLICY_PARAM_NAME, 0);
        // On invalid tags an error is added and the method returns before any table lookup or
        // modification; tags parsed before the invalid token remain in the list.
        if (!validateAndAddSecurityPolicyTags(securityPolicyTagList, securityPolicyTags, allowNullTags)) {
          if (op == Dbserver.SecurityPolicyOperation.SPOP_SET) {
            out.addError(new OutputHierarchy.OutputError(22,
                            "Invalid security policy tag. Specify empty string or comma-separated tags")
                            .setField(SECURITY_POLICY_PARAM_NAME));
          } else {
            out.addError(new OutputHierarchy.OutputError(22,
                            "Invalid security policy tag. Specify non-null comma-separated tags")
                            .setField(SECURITY_POLICY_PARAM_NAME));
          }
          return;
        }
        // Table properties are fetched as the login user before the JSON check.
        getTableProps(new Path(path));
        // isJsonTable looks up the table attributes again directly rather than reading tableProp.
        if (!isJsonTable(path)) {
          out.addError(new OutputHierarchy.OutputError(22,
                          "Security policy tags are supported for JSON DB tables only")
                          .setField(SECURITY_POLICY_PARAM_NAME));
          return;
        }
      }
      // Captured in a local so the anonymous FileclientRun can pass this command object as the
      // DBPermission argument.
      AceHelper.DBPermission self = this;
      new FileclientRun(user) {
        @Override
        public void runAsProxyUser() throws IOException, CLIProcessingException {
          MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
          mfs.modifyDbSecurityPolicy(new Path(path), self,
                  securityPolicyTagList, op);
        }
      };
    } catch (CLIProcessingException e) {
      // A CLIProcessingException, including one raised by isJsonTable when the lookup fails,
      // becomes an error carrying its message; I/O failures get a separate error code.
      out.addError(new OutputHierarchy.OutputError(22, e.getMessage()));
    } catch (IOException e) {
      out.addError(new OutputHierarchy.OutputError(10003, e.getMessage()));
    }
  }

  private void getTableProps(final Path tablePath)
      throws IOException, CLIProcessingException {

    new FileclientRun(getUserLoginId()) {
      @Override
      public void runAsProxyUser() throws IOException, CLIProcessingException {
        MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
        // This local shadows the field of the same name, so the value is stored through
        // setTableProps.
        TableProperties tableProp = mfs.getTableProperties(tablePath);
        setTableProps(tableProp);
      }
    };
  }

  private void setTableProps(TableProperties tableProp) {
    this.tableProp = tableProp;
  }

  /**
   * Both IllegalArgumentException and IOException from the lookup are converted to
   * CLIProcessingException.
   */
  private Dbserver.TableAttr getTableAttr(String path) throws CLIProcessingException {
    try{
      return MapRCliUtil.getMapRFileSystem().getTableProperties(new Path(path)).getAttr();
    } catch (IllegalArgumentException | IOException e) {
      throw new CLIProcessingException(e);
    }
  }

  private boolean isJsonTable(String path) throws CLIProcessingException {
    try {
      Dbserver.TableAttr attr = getTableAttr(path);
      return attr.getJson();
    } catch (IllegalArgumentException e) {
      throw new CLIProcessingException(e);
    }
  }

  /**
   * Backslashes become forward slashes, then a path not starting with / is prefixed with
   * /user/<user>/; e.g. tables\t1 with user u1 becomes tables/t1 and then /user/u1/tables/t1,
   * while /apps/t1 is returned unchanged.
   */
  public static String getTransformedPath(String path, String user) {
    if (path.contains("\\")) {
      path = path.replace('\\', '/');
    }
    if (!path.startsWith("/")) {
      path = "/user/" + user + "/" + path;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Query path: " + path + ", User: " + user);
    }
    return path;
  }

  /**
   * Returns the login user itself when its name equals the CLI login id, otherwise a proxy user
   * for that id on top of the login user.
   */
  private UserGroupInformation getProxyUser() throws IOException, CLIProcessingException {
    UserGroupInformation currUser = UserGroupInformation.getLoginUser();
    if (currUser.getUserName().equals(getUserLoginId())) {
      return currUser;
    } else {
      return UserGroupInformation.createProxyUser(getUserLoginId(), currUser);
    }
  }

  /* parse the delimited security policy list & validate the tags */
  boolean validateAndAddSecurityPolicyTags(List<String> securityPolicyList, String securityPolicies, boolean allowNullTags) {
    // Null or empty input is accepted only when allowNullTags is true, returning true with nothing
    // added to the list.
    if (allowNullTags && (securityPolicies == null || securityPolicies.length() == 0)) {
      return true;
    }
    // Java's split drops trailing empty strings, so p1,p2, yields two tags, while p1,,p2 gives an
    // empty middle token and returns false after p1 was already added. An empty string with
    // allowNullTags false splits into one empty token and fails.
    String[] tokens = securityPolicies.split("[,]");
    for (int i= 0; i < tokens.length; i++) {
      String next = tokens[i];
      if (next.length() == 0) {
        return false;
      }
      // Duplicates are skipped, so p1,p1 adds p1 once, and a tag already in the list is not added
      // again.
      if (!securityPolicyList.contains(next)) {
        securityPolicyList.add(next);
      }
    }
    return true;
  }

  /**
   * Returns the trimmed text of the named parameter, or null when it is absent or its value is
   * null; parameter errors are wrapped in IOException.
   */
  public String getCliParam(String key) throws IOException {
    String ret = null;
    try {
      if (isParamPresent(key)) {
        ret = getParamTextValue(key, 0);
        if (ret != null) {
          // Trim surrounding whitespace.
          ret = ret.trim();
        }
      }
    } catch (CLIProcessingException e) {
      throw new IOException(e);
    }
    return ret;
  }
}
