/*
 * Implements the acl command group of the command-line tool: show, userperms, set and edit, each
 * declared as a CLICommand whose parameter table lives in the static fields and whose handler is
 * an instance of this class. executeRealCommand validates the input, creates the
 * UnixUserGroupHelper used for every name/id lookup, and dispatches by command name to showAcl,
 * getPermissions, setAcl or editAcl. Each handler checks its parameters, builds a protobuf request
 * carrying the caller's credentials, and sends it over RPC to the CLDB or, for security policies
 * (except userperms), to the policy server, using the cluster named by -cluster when given.
 * Replies and errors are collected in an OutputHierarchy wrapped in a CommandOutput, with static
 * helpers turning ACL entries and permission-query replies into nested output nodes.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.policyserverutils.PolicyServerRpcCommonUtils;
import com.galvitor.baseutils.utils.ACL;
import com.galvitor.baseutils.utils.PolicyServerPermissionsManager;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.NoValueInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.ClusterAceProcessor;
import com.galvitor.fs.cldb.PermissionsManager;
import com.galvitor.fs.cldb.VolumeAceProcessor;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.LicensesAvailable;
import com.galvitor.fs.cldb.proto.CLDBProto.PermEntity;
import com.galvitor.fs.cldb.proto.CLDBProto.PermRespEntity;
import com.galvitor.fs.cldb.proto.CLDBProto.PermissionsQueryRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.PermissionsQueryResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SecureObjectType;
import com.galvitor.fs.cldb.proto.CLDBProto.SecurityGetAclRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SecurityGetAclResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.SecurityModifyAclRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SecurityModifyAclResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.UserInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.SecurityPolicyProperties;
import com.galvitor.fs.proto.PolicyServerProto;
import com.galvitor.fs.proto.Security.AccessControlList;
import com.galvitor.fs.proto.Security.AclEntry;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.proto.Security.SecurityPrincipal;
import com.galvitor.security.MaprSecurityException;
import com.galvitor.security.UnixUserGroupHelper;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One instance is built per invocation from the parsed input and the chosen subcommand; the
 * userInfo field is only set inside executeRealCommand, so the handler methods depend on being
 * reached through it.
 */
public class AclCommands extends CLIBaseClass
  implements CLIInterface
{
  /**
   * Parameter names as typed on the command line. The command tables and handlers below repeat the
   * same text as string literals, so changing a constant here does not change what the parser
   * accepts.
   */
  static final String OBJECT_PARAM_NAME = "name";
  /**
   * The keyword accepted as the permission part of principal:none; actionsToAcls compares against
   * its own literal and turns it into an allow mask of 0.
   */
  static final String PARAM_PERMS_NONE = "none";
  static final String UID_PARAM_NAME = "user";
  static final String GID_PARAM_NAME = "group";
  static final String OUTPUT_PARAM_NAME = "output";
  static final String OBJECT_TYPE_PARAM_NAME = "type";
  static final String PERM_PARAM_NAME = "perm";
  static final String SHOW_ADMIN_PARAM_NAME = "showadmin";
  static final String USER_CLUSTER_OPMASK_PARAM_NAME = "opmask";

  /**
   * Used to log each error and node that showAcl merges into its output, and conversion failures
   * in actionsToAcls.
   */
  private static final Logger LOG = Logger.getLogger(AclCommands.class);

  /**
   * Process-wide singleton that computes per-action permissions for a user. getPermissions
   * reconfigures it from each query reply before formatResponse reads it through
   * formatUserPermissions, so that order of calls must be kept.
   */
  static PermissionsManager procPermsManager = PermissionsManager.getInstance();

  /**
   * Parameters shared by show, set and edit: -type is required, -name and -cluster are optional.
   * When -cluster is present every RPC made by the handlers goes to that named cluster instead of
   * the default one.
   */
  static final Map<String, BaseInputParameter> params = new ImmutableMap.Builder<String, BaseInputParameter>().put("type", new TextInputParameter("type", "object type [cluster|volume|securitypolicy]", true, null)).put("name", new TextInputParameter("name", "name", false, null)).put("cluster", new TextInputParameter("cluster", "cluster name", false, null)).build();

  /**
   * show adds -user or -group to narrow the query to one principal, -output (short by default),
   * the valueless -perm that lists the available permissions instead of querying, and a hidden
   * -showadmin that marks the cluster owner's entry.
   */
  static final CLICommand showAclCommand = new CLICommand("show", "display ACL for an object", AclCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder().putAll(params).put("user", new TextInputParameter("user", "userName whose ACL is queried", false, null)).put("group", new TextInputParameter("group", "groupName whose ACL is queried", false, null)).put("output", new TextInputParameter("output", "output format short|long|terse (default short)", false, "short")).put("perm", new NoValueInputParameter("perm", "list of available permissions", false, false)).put("showadmin", new BooleanInputParameter("showadmin", "show cluster admin", false, Boolean.valueOf(false)).setInvisible(true)).build(), null).setShortUsage("show -type cluster|volume|securitypolicy -perm -name <volume name> -user <userName> -group <groupName> -output <format>");

  /**
   * userperms takes a required -user that may be a comma-separated list and an optional -opmask
   * list that must hold exactly one number per user; its usage text is hidden from help.
   */
  static final CLICommand showUserPermissionsCommand = new CLICommand("userperms", "display ACL for an object", AclCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder().put("type", new TextInputParameter("type", "object type [cluster|volume|securitypolicy]", true, null)).put("name", new TextInputParameter("name", "name", false, null)).put("cluster", new TextInputParameter("cluster", "cluster name", false, null)).put("user", new TextInputParameter("user", "userName whose permissions are queried", true, null)).put("opmask", new TextInputParameter("opmask", "user cluster op mask whose permissions are queried", false, null)).build(), null).setShortUsage("userperms -type cluster|volume|securitypolicy -name <comma seperated volume names> -user <userName>").setUsageInVisible(true);

  /**
   * set and edit share the same parameters; each -user or -group value is a space-separated list
   * of name:actions items. The request built for set leaves the edit flag unset, while edit sets
   * it.
   */
  static final CLICommand setAclCommand = new CLICommand("set", "set ACL for an object", AclCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder().putAll(params).put("user", new TextInputParameter("user", "space separated list of user:permissions,perimssions,.. to be set", false, null)).put("group", new TextInputParameter("group", "space separated list of group:permissions,permissions,... to be set", false, null)).build(), null).setShortUsage("set -type cluster|volume|securitypolicy -name <volume name> -user {userName:permissions}+ -group {groupName:permissions}+");

  static final CLICommand editAclCommand = new CLICommand("edit", "edit ACL for an object", AclCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder().putAll(params).put("user", new TextInputParameter("user", "space separated list of user:permissions,perimssions,.. to be changed", false, null)).put("group", new TextInputParameter("group", "space separated list of group:permissions,permissions,... to be changed", false, null)).build(), null).setShortUsage("edit -type cluster|volume|securitypolicy -name <volume name> -user {userName:permissions}+ -group {groupName:permissions}+");

  /**
   * Subcommands registered under the parent acl command; executeRealCommand matches their names
   * case-insensitively.
   */
  static final CLICommand[] aclSubCommands = { showAclCommand, showUserPermissionsCommand, setAclCommand, editAclCommand };

  static final String usageStr = "acl [show|set|edit] -type [cluster|volume|securitypolicy] -name <volume name>";
  /**
   * Parent command runs CLIUsageOnlyCommand, so invoking acl without a subcommand only prints the
   * usage text.
   */
  public static final CLICommand aclCommands = new CLICommand("acl", "usage: acl [show|set|edit] -type [cluster|volume|securitypolicy] -name <volume name>", CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE, aclSubCommands).setShortUsage("acl [show|set|edit] -type [cluster|volume|securitypolicy] -name <volume name>");

  /**
   * Resolves user and group names to ids and back; created fresh for each invocation in
   * executeRealCommand before any handler runs.
   */
  UnixUserGroupHelper userInfo;
  /**
   * Separator between list items in -name, userperms -user, -opmask and action lists. It is passed
   * to String.split, so it is read as a regular expression, and split drops trailing empty items.
   */
  static String MULTI_ARG_SEP = ",";

  /**
   * Separator between the principal and its permissions in each name:actions item, also passed to
   * String.split.
   */
  static String ALLOW_MASK_SEP = ":";

  public AclCommands(ProcessedInput input, CLICommand cliCommand)
  {
    super(input, cliCommand);
  }

  /**
   * Formats without cluster-owner marking: it passes -1 as the owner uid, so no entry ever gets
   * the ClusterAdmin node.
   */
  public static OutputHierarchy formatAcl(AccessControlList acl, SecureObjectType objType, String outputFormat, UnixUserGroupHelper uInfo, List<Integer> unknownUids, List<Integer> unknownGids)
  {
    return formatAcl(acl, objType, outputFormat, uInfo, unknownUids, unknownGids, -1);
  }

  /**
   * Walks the ACL entries in order, builds a label for each principal, then adds nodes according
   * to outputFormat; entries that yield no nodes are dropped. Names that cannot be resolved fall
   * back to numeric labels and are appended to unknownUids/unknownGids when those lists are
   * non-null, which showAcl uses to build its warning.
   */
  private static OutputHierarchy formatAcl(AccessControlList acl, SecureObjectType objType, String outputFormat, UnixUserGroupHelper uInfo, List<Integer> unknownUids, List<Integer> unknownGids, int clusterOwner) {
    List<OutputHierarchy.OutputNode> result = new ArrayList<>();
    OutputHierarchy oh = new OutputHierarchy();
    // Owner marking only applies to cluster ACLs; for volumes and security policies the owner uid
    // is discarded even if the caller passed one.
    if (objType != SecureObjectType.OBJECT_TYPE_CLUSTER) {
      clusterOwner = -1;
    }
    for (AclEntry aclEntry : acl.getAclList()) {
      OutputHierarchy.OutputNode aclDesc = new OutputHierarchy.OutputNode();
      boolean addAcl = false;
      boolean isClusterOwner = false;

      int princId = aclEntry.getPrincipal().getPrincId();
      String ugName;
      // Entries for all users get a fixed label; the uid and gid branches below only run for real
      // principals.
      if (ACL.allUsers(princId)) {
        ugName = "All users";
      } else if (ACL.isUid(princId)) {
        // Only uid entries are compared with the owner uid, so a group entry can never be marked
        // ClusterAdmin.
        if (clusterOwner != -1) {
          isClusterOwner = princId == clusterOwner;
        }
        String userName = "";
        // getUsername signals an unknown uid with SecurityException; the label then becomes, for
        // example, "Uid 1234" and 1234 is recorded for the mismatch warning.
        try {
          userName = uInfo.getUsername(princId);
          ugName = "User " + userName;
        }
        catch (SecurityException se)
        {
          ugName = "Uid " + princId;
          if (unknownUids != null)
            unknownUids.add(Integer.valueOf(princId));
        }
      }
      else {
        String groupName = "";
        try {
          // ACL.getGid extracts the group id from the principal id before lookup; an unknown gid
          // 2001 yields the label "Gid 2001" and is recorded in unknownGids.
          groupName = uInfo.getGroupname(ACL.getGid(princId));
          ugName = "Group " + groupName;
        } catch (SecurityException se) {
          int gid = ACL.getGid(princId);
          ugName = "Gid " + gid;
          if (unknownGids != null) {
            unknownGids.add(Integer.valueOf(gid));
          }
        }
      }

      // Terse output emits one node per entry, keyed by the principal label and holding only the
      // allowed actions; deny masks are ignored, and an entry without an allow field produces
      // nothing. All-users entries are relabelled "User allusers" here.
      if (outputFormat.equalsIgnoreCase("terse")) {
        if (ACL.allUsers(princId)) {
          ugName = "User allusers";
        }
        if (aclEntry.hasAllow()) {
          addAcl = true;
          aclDesc.addNode(new OutputHierarchy.OutputNode(ugName, SecurityCommandHelper.formatActionMask(aclEntry.getAllow(), objType, true)));
        }

      }
      else
      {
        // Any format other than terse lands here; showAcl only lets short, long and terse through,
        // and shortFormat picks the abbreviated action names passed to formatActionMask.
        int allowMask = 0;
        int denyMask = 0;
        boolean shortFormat = outputFormat.equalsIgnoreCase("short");

        // Absent allow or deny fields count as 0, so a missing field and an explicit zero mask are
        // treated the same.
        if (aclEntry.hasAllow()) {
          allowMask = aclEntry.getAllow();
        }
        if (aclEntry.hasDeny()) {
          denyMask = aclEntry.getDeny();
        }

        // The Principal node is written only when some mask is non-zero; an entry with allow 0 and
        // deny 0 is skipped entirely, so principals with no rights do not appear.
        if ((allowMask != 0) || (denyMask != 0)) {
          addAcl = true;
          aclDesc.addNode(new OutputHierarchy.OutputNode("Principal", ugName));
        }

        // Allowed and denied actions are listed separately; for example allow 3 and deny 4 produce
        // a Principal node, an Allowed actions node and a Denied actions node for the same entry.
        if (allowMask != 0) {
          List privs = SecurityCommandHelper.formatActionMask(allowMask, objType, shortFormat);
          addAcl = true;
          aclDesc.addNode(new OutputHierarchy.OutputNode("Allowed actions", privs));
        }

        if (denyMask != 0) {
          List privs = SecurityCommandHelper.formatActionMask(denyMask, objType, shortFormat);
          addAcl = true;
          aclDesc.addNode(new OutputHierarchy.OutputNode("Denied actions", privs));
        }
      }

      // The ClusterAdmin flag is appended after the other nodes of the entry and only for entries
      // that were kept.
      if (addAcl) {
        if (isClusterOwner) {
          aclDesc.addNode(new OutputHierarchy.OutputNode("ClusterAdmin", Boolean.valueOf(true)));
        }
        result.add(aclDesc);
      }
    }
    // Entries are copied into the hierarchy in ACL order after the loop; no errors are added here.
    for (OutputHierarchy.OutputNode aclNode : result) {
      oh.addNode(aclNode);
    }
    return oh;
  }

  /**
   * Builds one unnamed node holding ClusterProperties (with the license flags) and UserProperties,
   * which has one child per user in the reply in reply order. Per-user permissions come from
   * procPermsManager, so getPermissions must have initialised it from this same reply first.
   */
  private OutputHierarchy formatResponse(PermissionsQueryResponse queryResp, OutputHierarchy oh)
  {
    List respEntities = queryResp.getPermEntityList();
    ClusterConfiguration clusterConfig = queryResp.getConfig();
    OutputHierarchy.OutputNode out = new OutputHierarchy.OutputNode();
    oh.addNode(out);
    OutputHierarchy.OutputNode clusterOut = new OutputHierarchy.OutputNode("ClusterProperties");
    OutputHierarchy.OutputNode licOut = new OutputHierarchy.OutputNode("Licenses");
    // The Licenses node carries two booleans from the reply's license info: CreateMirror and
    // DataPlacement.
    formatLicenseInfo(queryResp.getLicense(), licOut);
    clusterOut.addNode(licOut);
    out.addNode(clusterOut);
    OutputHierarchy.OutputNode userGrpOut = new OutputHierarchy.OutputNode("UserProperties");
    // Each user's node is named by the user name from the reply, and its contents are computed
    // from that user's credentials.
    for (UserInfo userInfo : queryResp.getUserInfoList())
    {
      OutputHierarchy.OutputNode userNameOut = new OutputHierarchy.OutputNode(userInfo.getName());
      formatUserInfo(userInfo, respEntities, clusterConfig, userNameOut);
      userGrpOut.addNode(userNameOut);
    }
    out.addNode(userGrpOut);
    return oh;
  }

  private OutputHierarchy.OutputNode formatLicenseInfo(LicensesAvailable licInfo, OutputHierarchy.OutputNode out)
  {
    out.addNode(new OutputHierarchy.OutputNode("CreateMirror", Boolean.valueOf(licInfo.getCreateMirror())));
    out.addNode(new OutputHierarchy.OutputNode("DataPlacement", Boolean.valueOf(licInfo.getDataPlacement())));
    return out;
  }

  /**
   * Only the user's credentials take part in the permission computation; other UserInfo fields are
   * not read here.
   */
  private OutputHierarchy.OutputNode formatUserInfo(UserInfo userInfo, List<PermRespEntity> respEntities, ClusterConfiguration clusterConfig, OutputHierarchy.OutputNode userInfoOut)
  {
    CredentialsMsg userCreds = userInfo.getCreds();
    formatResponseEntities(respEntities, userCreds, clusterConfig, userInfoOut);
    return userInfoOut;
  }

  /**
   * Always emits ClusterPerms first, computed by passing null volume properties to
   * procPermsManager. If there are entities, the heading for all of them is chosen from the first
   * one only: SecurityPolicyPerms when it carries security-policy properties, VolumePerms
   * otherwise.
   */
  private OutputHierarchy.OutputNode formatResponseEntities(List<PermRespEntity> respEntities, CredentialsMsg userCreds, ClusterConfiguration clusterConfig, OutputHierarchy.OutputNode userInfoOut)
  {
    OutputHierarchy.OutputNode entityGrp = new OutputHierarchy.OutputNode("ClusterPerms");
    formatUserPermissions(entityGrp, userCreds, null);
    userInfoOut.addNode(entityGrp);
    // An empty entity list leaves the user with only the ClusterPerms group.
    if (respEntities.size() > 0) {
      if (respEntities.get(0).hasSecPolProp()) {
        entityGrp = new OutputHierarchy.OutputNode("SecurityPolicyPerms");
        userInfoOut.addNode(entityGrp);
      } else {
        entityGrp = new OutputHierarchy.OutputNode("VolumePerms");
        userInfoOut.addNode(entityGrp);
      }
      for (PermRespEntity permEntity : respEntities)
      {
        SecureObjectType entityType = permEntity.getType();
        // Security-policy entities without properties are skipped silently; every other type is
        // formatted as a volume from its volume properties.
        if (entityType == SecureObjectType.OBJECT_TYPE_SECURITYPOLICY) {
          if (permEntity.hasSecPolProp()) {
            SecurityPolicyProperties secPolProp = permEntity.getSecPolProp();
            OutputHierarchy.OutputNode entity = new OutputHierarchy.OutputNode(secPolProp.getPolicyName());
            entityGrp.addNode(entity);
            formatSecurityPolicyUserPermissions(entity, userCreds, secPolProp, clusterConfig);
          }
        }
        else
        {
          VolumeProperties volProp = permEntity.getVolProp();
          OutputHierarchy.OutputNode entity = new OutputHierarchy.OutputNode(volProp.getVolumeName());
          entityGrp.addNode(entity);
          formatUserPermissions(entity, userCreds, volProp);
        }
      }
    }
    return userInfoOut;
  }

  private OutputHierarchy.OutputNode formatSecurityPolicyUserPermissions(OutputHierarchy.OutputNode out, CredentialsMsg userCreds, SecurityPolicyProperties secPolProp, ClusterConfiguration clusterConfig)
  {
    // A policy-server permission manager is obtained on every call from the cluster ACL, ACEs, IAM
    // ACEs, owner uid and root-handling flags carried in the query reply, then asked for this
    // user's permissions on the one policy.
    PolicyServerPermissionsManager policyServerPermsManager = PolicyServerPermissionsManager.getInstance(clusterConfig.getProps().getAcl(), clusterConfig.getProps().getAces(), clusterConfig.getProps().getClusterIamAces(), clusterConfig.getClusterOwnerUid(), clusterConfig.getRejectRoot(), clusterConfig.getSquashRoot());

    List<PolicyServerPermissionsManager.PoilicyActionPermission> permList = policyServerPermsManager.getUserPermissions(userCreds, secPolProp);
    for (PolicyServerPermissionsManager.PoilicyActionPermission perm : permList) {
      out.addNode(formatPoilicyActionPermission(perm));
    }
    return out;
  }

  /**
   * With volProp null the manager returns cluster-level permissions; otherwise it returns the
   * permissions on that volume. The list order becomes the node order.
   */
  private OutputHierarchy.OutputNode formatUserPermissions(OutputHierarchy.OutputNode out, CredentialsMsg userCreds, VolumeProperties volProp) {
    List<PermissionsManager.ActionPermission> permList = procPermsManager.getUserPermissions(userCreds, volProp);
    for (PermissionsManager.ActionPermission perm : permList) {
      out.addNode(formatActionPermission(perm));
    }
    return out;
  }

  /**
   * Each policy action becomes a node named by the action whose value is "1" when allowed and "0"
   * otherwise.
   */
  private OutputHierarchy.OutputNode formatPoilicyActionPermission(PolicyServerPermissionsManager.PoilicyActionPermission aPerm) {
    return new OutputHierarchy.OutputNode(aPerm.action, aPerm.allow ? "1" : "0");
  }

  /**
   * Same encoding as for policy actions: action name mapped to "1" or "0".
   */
  private OutputHierarchy.OutputNode formatActionPermission(PermissionsManager.ActionPermission aPerm) {
    return new OutputHierarchy.OutputNode(aPerm.action, aPerm.allow ? "1" : "0");
  }

  /**
   * Tries three sources in order and returns the first non-null: the CLI utility's configured
   * hostname, the local host name, then the local host address. Lookup exceptions are swallowed so
   * each failure falls through to the next source; the result can still be null.
   */
  String getHostName()
  {
    String hostname = MapRCliUtil.getHostname();
    if (hostname != null) {
      return hostname;
    }
    try {
      hostname = InetAddress.getLocalHost().getHostName();
    }
    catch (Exception exception)
    {
    }

    if (hostname == null) {
      try {
        hostname = InetAddress.getLocalHost().getHostAddress();
      }
      catch (Exception exception)
      {
      }
    }

    return hostname;
  }

  /**
   * Joins ids with ", " for the warning text, for example [501, 502] gives "501, 502"; an empty
   * list returns null rather than an empty string.
   */
  String formatList(List<Integer> list)
  {
    if (list.size() == 0) {
      return null;
    }
    StringBuffer result = new StringBuffer();
    boolean needsComma = false;
    for (Iterator i = list.iterator(); i.hasNext(); ) { int id = ((Integer)i.next()).intValue();
      if (needsComma) {
        result.append(", ");
        result.append(id);
      } else {
        result.append(id);
        needsComma = true;
      }
    }
    return result.toString();
  }

  /**
   * Returns the raw reply bytes for the caller to parse; with -cluster the named cluster's policy
   * server is used. Exceptions propagate to the caller's catch blocks, and callers treat a null
   * return as a failed connection.
   */
  public byte[] sendRpcToPolicyServer(int procedureId, MessageLite request, Class<? extends MessageLite> responseClass)
    throws Exception
  {
    if (isParamPresent("cluster")) {
      return PolicyServerRpcCommonUtils.getInstance().sendRequestToPolicyServer(getParamTextValue("cluster", 0), procedureId, request, responseClass);
    }

    return PolicyServerRpcCommonUtils.getInstance().sendRequestToPolicyServer(procedureId, request, responseClass);
  }

  /**
   * Validates -type, then either lists the available permissions (-perm) or checks the name,
   * principal and output-format rules, fetches the ACL over RPC, formats it with formatAcl, and
   * appends a warning when some ids in the ACL have no local account. Every validation failure
   * returns an output holding only that error, before any RPC is made.
   */
  CommandOutput showAcl()
    throws CLIProcessingException
  {
    CommandOutput output = new CommandOutput();
    OutputHierarchy out = new OutputHierarchy();
    String objectType = getParamTextValue("type", 0);
    SecureObjectType objType;
    // Type names are matched case-insensitively; anything else is reported against the type field
    // and nothing is sent.
    if (objectType.equalsIgnoreCase("cluster")) {
      objType = SecureObjectType.OBJECT_TYPE_CLUSTER;
    } else if (objectType.equalsIgnoreCase("volume")) {
      objType = SecureObjectType.OBJECT_TYPE_VOLUME;
    } else if (objectType.equalsIgnoreCase("securitypolicy")) {
      objType = SecureObjectType.OBJECT_TYPE_SECURITYPOLICY;
    } else {
      out.addError(new OutputHierarchy.OutputError(10003, "Acl show failed with invalid object type " + objectType + ". Valid object types are cluster|volume|securitypolicy.").setField("type"));

      output.setOutput(out);
      return output;
    }

    // -perm short-circuits the command: it lists permission names for the type and returns without
    // an RPC, ignoring -name, -user and the other options.
    if (isParamPresent("perm")) {
      String[] headers = { "Permissions", "Description" };

      // Column order for table output; each row below has a Permissions and a Description child.
      output.setNodeOrder(headers);
      List<OutputHierarchy.OutputNode> results = new ArrayList<>();
      if (objType == SecureObjectType.OBJECT_TYPE_CLUSTER) {
        int i = 0;
        // The description array is flat pairs of name and description; stepping by 2 and stopping
        // before length-1 means a 6-element array yields rows at 0, 2 and 4 and a trailing odd
        // element is ignored. Pairs where either side is null are skipped.
        while (i < SecurityCommandHelper.clusterActionsDescription.length - 1) {
          OutputHierarchy.OutputNode node = new OutputHierarchy.OutputNode();
          if ((SecurityCommandHelper.clusterActionsDescription[i] != null) && (SecurityCommandHelper.clusterActionsDescription[(i + 1)] != null))
          {
            node.addNode(new OutputHierarchy.OutputNode("Permissions", SecurityCommandHelper.clusterActionsDescription[i]));

            node.addNode(new OutputHierarchy.OutputNode("Description", SecurityCommandHelper.clusterActionsDescription[(i + 1)]));

            results.add(node);
          }
          i += 2;
        }
      } else if (objType == SecureObjectType.OBJECT_TYPE_VOLUME) {
        int i = 0;
        while (i < SecurityCommandHelper.volumeActionsDescription.length - 1) {
          OutputHierarchy.OutputNode node = new OutputHierarchy.OutputNode();
          if ((SecurityCommandHelper.volumeActionsDescription[i] != null) && (SecurityCommandHelper.volumeActionsDescription[(i + 1)] != null))
          {
            node.addNode(new OutputHierarchy.OutputNode("Permissions", SecurityCommandHelper.volumeActionsDescription[i]));

            node.addNode(new OutputHierarchy.OutputNode("Description", SecurityCommandHelper.volumeActionsDescription[(i + 1)]));

            results.add(node);
          }
          i += 2;
        }
      } else if (objType == SecureObjectType.OBJECT_TYPE_SECURITYPOLICY) {
        int i = 0;
        while (i < SecurityCommandHelper.securityPolicyActionsDescription.length - 1) {
          OutputHierarchy.OutputNode node = new OutputHierarchy.OutputNode();
          if ((SecurityCommandHelper.securityPolicyActionsDescription[i] != null) && (SecurityCommandHelper.securityPolicyActionsDescription[(i + 1)] != null))
          {
            node.addNode(new OutputHierarchy.OutputNode("Permissions", SecurityCommandHelper.securityPolicyActionsDescription[i]));

            node.addNode(new OutputHierarchy.OutputNode("Description", SecurityCommandHelper.securityPolicyActionsDescription[(i + 1)]));

            results.add(node);
          }
          i += 2;
        }
      }
      for (OutputHierarchy.OutputNode permNode : results) {
        out.addNode(permNode);
      }

      output.setOutput(out);
      return output;
    }

    // Volumes and security policies need -name, while a cluster must not be given one.
    String name = null;
    if (isParamPresent("name")) {
      name = getParamTextValue("name", 0);
    }

    if ((name == null) && (objType == SecureObjectType.OBJECT_TYPE_VOLUME))
    {
      out.addError(new OutputHierarchy.OutputError(10003, "Acl show requires the name of the volume").setField("name"));

      output.setOutput(out);
      return output;
    }

    if ((name == null) && (objType == SecureObjectType.OBJECT_TYPE_SECURITYPOLICY))
    {
      out.addError(new OutputHierarchy.OutputError(10003, "Acl show requires the name of the security policy").setField("name"));

      output.setOutput(out);
      return output;
    }

    if ((name != null) && (objType == SecureObjectType.OBJECT_TYPE_CLUSTER)) {
      out.addError(new OutputHierarchy.OutputError(10003, "Acl show for a cluster does not require a name").setField("name"));

      output.setOutput(out);
      return output;
    }

    boolean isUserPresent = false;
    int princId = 0;

    // "allUsers" in any case maps to principal id -1; any other name is resolved to a uid, and an
    // unknown name ends the command with an error naming it.
    if (isParamPresent("user")) {
      isUserPresent = true;
      String userName = getParamTextValue("user", 0);

      if (userName.equalsIgnoreCase("allUsers")) {
        princId = -1;
      } else {
        try {
          princId = userInfo.getUserId(userName);
        } catch (SecurityException se) {
          out.addError(new OutputHierarchy.OutputError(135, Errno.toString(135) + ":" + userName).setField("name"));

          output.setOutput(out);
          return output;
        }
      }
    }
    boolean isGroupPresent = false;
    int gid = 0;
    // Group principal ids are the gid with bit 31 set, for example gid 100 becomes 0x80000064;
    // this overwrites any principal id set from -user.
    if (isParamPresent("group")) {
      isGroupPresent = true;
      String groupName = getParamTextValue("group", 0);
      try {
        gid = userInfo.getGroupId(groupName);
        princId = 0x80000000 | gid;
      } catch (SecurityException se) {
        out.addError(new OutputHierarchy.OutputError(135, Errno.toString(135) + ":" + groupName).setField("name"));

        output.setOutput(out);
        return output;
      }
    }
    // Giving both -user and -group is rejected, but only after both names have resolved, so an
    // unknown name is reported first.
    if ((isUserPresent) && (isGroupPresent)) {
      out.addError(new OutputHierarchy.OutputError(10003, "Acl show does not accept both userName and groupName simultaneously").setField("user"));

      output.setOutput(out);
      return output;
    }

    // Defaults to short; the three accepted formats are matched case-insensitively and the
    // original text is passed on to formatAcl.
    String outputFormat = "short";
    if (isParamPresent("output")) {
      outputFormat = getParamTextValue("output", 0);
    }
    if ((!outputFormat.equalsIgnoreCase("short")) && (!outputFormat.equalsIgnoreCase("long")) && (!outputFormat.equalsIgnoreCase("terse")))
    {
      out.addError(new OutputHierarchy.OutputError(10003, "Invalid output format " + outputFormat + " expecting short|long|terse").setField("output"));

      output.setOutput(out);
      return output;
    }

    // clusterAdmin stays -1 unless -showadmin is set and the reply names an admin, and -1 disables
    // owner marking in formatAcl.
    boolean showClusterAdmin = getParamBooleanValue("showadmin", 0);
    AccessControlList acl = null;
    int clusterAdmin = -1;
    byte[] data;
    try
    {
      SecurityGetAclRequest.Builder getAclBuilder = SecurityGetAclRequest.newBuilder();
      CredentialsMsg creds = getUserCredentials();

      getAclBuilder.setObjectType(objType);
      if (name != null) {
        getAclBuilder.setName(name);
      }

      // The request carries a principal only when -user or -group was given; otherwise no
      // principal field is set.
      if ((isUserPresent) || (isGroupPresent)) {
        SecurityPrincipal.Builder sb = SecurityPrincipal.newBuilder();
        sb.setPrincId(princId);
        getAclBuilder.setPrincipal(sb.build());
      }
      getAclBuilder.setCreds(creds);

      // Cluster and volume ACLs are read from the CLDB, security-policy ACLs from the policy
      // server; both paths honour -cluster.
      if (objType != SecureObjectType.OBJECT_TYPE_SECURITYPOLICY) {
        if (isParamPresent("cluster"))
          data = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.SecurityGetAclProc.getNumber(), getAclBuilder.build(), SecurityGetAclResponse.class);
        else
          data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.SecurityGetAclProc.getNumber(), getAclBuilder.build(), SecurityGetAclResponse.class);
      }
      else {
        data = sendRpcToPolicyServer(PolicyServerProto.SecurityPolicyProc.SecurityPolicyGetAclProc.getNumber(), getAclBuilder.build(), SecurityGetAclResponse.class);
      }

      // A null reply is reported as a connection failure naming the service that was tried.
      if (data == null) {
        if (objType == SecureObjectType.OBJECT_TYPE_SECURITYPOLICY)
          out.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the policy server"));
        else {
          out.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
        }

        output.setOutput(out);
        return output;
      }
      SecurityGetAclResponse aclResp = SecurityGetAclResponse.parseFrom(data);
      int status = aclResp.getStatus();
      // A non-zero status in the reply is reported with the server's error text and no ACL is
      // shown.
      if (status != 0) {
        out.addError(new OutputHierarchy.OutputError(10003, "ACL lookup Failure: " + aclResp.getErrorString()).setField("name"));

        output.setOutput(out);

        return output;
      }

      acl = aclResp.getAcl();
      if ((showClusterAdmin) && (aclResp.hasClusterAdmin()))
      {
        clusterAdmin = aclResp.getClusterAdmin();
      }
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException Exception", e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      out.addError(new OutputHierarchy.OutputError(10003, "Error while trying to get ACL"));

      output.setOutput(out);
      return output;
    }

    // Filled by formatAcl with uids and gids that have no local name, and read by the warning
    // below.
    List unknownUids = new ArrayList();
    List unknownGids = new ArrayList();
    OutputHierarchy outAcl = formatAcl(acl, objType, outputFormat, userInfo, unknownUids, unknownGids, clusterAdmin);

    // Errors and nodes from the formatted ACL are copied into this command's output, each logged
    // at info level.
    for (OutputHierarchy.OutputError e : outAcl.getOutputErrors())
    {
      LOG.info("Error in output:" + e.toString());
      out.addError(e);
    }

    for (OutputHierarchy.OutputNode aclNode : outAcl.getOutputNodes())
    {
      LOG.info("Output Node:" + aclNode.toJSONString());
      out.addNode(aclNode);
    }

    // Builds one warning for all unresolved ids; for example uids [1001] and gids [2001, 2002]
    // give "uid(s) (1001) and gid(s) (2001, 2002)", with " and " only when both kinds are present.
    if ((unknownGids.size() > 0) || (unknownUids.size() > 0)) {
      String missingUids = "";
      if (unknownUids.size() > 0) {
        missingUids = "uid(s) (" + formatList(unknownUids) + ")";
      }

      String missingGids = "";
      if (unknownGids.size() > 0) {
        if (unknownUids.size() > 0) {
          missingGids = " and ";
        }
        missingGids = missingGids + "gid(s) (" + formatList(unknownGids) + ")";
      }

      // The warning names this host, falling back to "localhost" when none of the sources in
      // getHostName gives a name.
      String hostname = getHostName();
      if (hostname == null) {
        hostname = "localhost";
      }
      String warnMsg = "Warning: The " + missingUids + missingGids + " used on the cluster do not have an appropriate account on " + hostname + ". " + "This indicates a possible mis-configuration on " + hostname + ". Please check with your cluster administrator";

      out.addMessage(warnMsg);
    }

    output.setOutput(out);
    return output;
  }

  /**
   * Handles userperms: validates type and names, splits the user and op-mask lists, sends one
   * permissions query to the CLDB, configures procPermsManager from the reply's cluster
   * configuration, and then formats the per-user permissions with formatResponse.
   */
  CommandOutput getPermissions()
    throws CLIProcessingException
  {
    CommandOutput output = new CommandOutput();
    OutputHierarchy out = new OutputHierarchy();
    String objectType = getParamTextValue("type", 0);
    SecureObjectType objType;
    if (objectType.equalsIgnoreCase("cluster")) {
      objType = SecureObjectType.OBJECT_TYPE_CLUSTER;
    } else if (objectType.equalsIgnoreCase("volume")) {
      objType = SecureObjectType.OBJECT_TYPE_VOLUME;
    } else if (objectType.equalsIgnoreCase("securitypolicy")) {
      objType = SecureObjectType.OBJECT_TYPE_SECURITYPOLICY;
    } else {
      out.addError(new OutputHierarchy.OutputError(10003, "User permission query failed with invalid object type " + objectType + ". Valid object types are cluster|volume|securitypolicy.").setField("type"));

      output.setOutput(out);
      return output;
    }

    // Names are read only for volume and security-policy queries; for a cluster any -name is
    // rejected further down.
    String volNames = null;
    String spNames = null;
    if (objType == SecureObjectType.OBJECT_TYPE_VOLUME) {
      if (isParamPresent("name"))
        volNames = getParamTextValue("name", 0);
    }
    else if ((objType == SecureObjectType.OBJECT_TYPE_SECURITYPOLICY) && 
      (isParamPresent("name"))) {
      spNames = getParamTextValue("name", 0);
    }
    if (objType == SecureObjectType.OBJECT_TYPE_VOLUME) {
      if (volNames == null) {
        out.addError(new OutputHierarchy.OutputError(10003, "User permission for volume requires volume name(s).").setField("name"));

        output.setOutput(out);

        return output;
      }

    }
    else if (objType == SecureObjectType.OBJECT_TYPE_SECURITYPOLICY) {
      if (spNames == null) {
        out.addError(new OutputHierarchy.OutputError(10003, "User permission for security policy requires security policy name(s).").setField("name"));

        output.setOutput(out);

        return output;
      }

    }
    else if (isParamPresent("name")) {
      out.addError(new OutputHierarchy.OutputError(10003, "User permission for a cluster does not require a name").setField("name"));

      output.setOutput(out);
      return output;
    }

    // -user is declared required, so it is read without a presence check; a value without a comma
    // becomes a one-element list.
    String userNames = getParamTextValue("user", 0);

    List userList = new ArrayList();
    if (userNames.contains(MULTI_ARG_SEP))
      userList = Arrays.asList(userNames.split(MULTI_ARG_SEP));
    else {
      userList.add(userNames);
    }
    List clusterOpMasksList = new ArrayList();
    // Each comma-separated op mask is parsed with Long.parseLong, for example "3,7" gives [3, 7].
    if (isParamPresent("opmask")) {
      String clusterOpMasks = getParamTextValue("opmask", 0);
      if (clusterOpMasks.contains(MULTI_ARG_SEP)) {
        String[] splitArray = clusterOpMasks.split(MULTI_ARG_SEP);
        for (int i = 0; i < splitArray.length; i++)
          clusterOpMasksList.add(Long.valueOf(Long.parseLong(splitArray[i])));
      }
      else {
        clusterOpMasksList.add(Long.valueOf(Long.parseLong(clusterOpMasks)));
      }

      // Masks pair with users by position, so their counts must match; users "a,b" with -opmask 5
      // give 1 against 2 and the command stops with an error.
      if ((clusterOpMasksList.size() > 0) && (clusterOpMasksList.size() != userList.size()))
      {
        out.addError(new OutputHierarchy.OutputError(10003, "User list and op masks size should be same"));

        output.setOutput(out);

        return output;
      }
    }
    PermissionsQueryResponse queryResp = null;
    try {
      CredentialsMsg creds = getUserCredentials();
      // User names and op masks go into the request in the order given, keeping their positional
      // pairing.
      PermissionsQueryRequest.Builder reqBuilder = PermissionsQueryRequest.newBuilder().setCreds(creds).addAllUserNames(userList).addAllClusterOpMasks(clusterOpMasksList);

      // One entity per comma-separated volume or policy name; a cluster query sends a single
      // entity with the type and no name.
      if (objType == SecureObjectType.OBJECT_TYPE_VOLUME) {
        List<String> namesList = new ArrayList<>();

        if (volNames.contains(MULTI_ARG_SEP))
          namesList.addAll(Arrays.asList(volNames.split(MULTI_ARG_SEP)));
        else {
          namesList.add(volNames);
        }
        for (String s : namesList) {
          PermEntity qe = PermEntity.newBuilder().setType(objType).setName(s).build();
          reqBuilder.addEntities(qe);
        }
      }
      else if (objType == SecureObjectType.OBJECT_TYPE_SECURITYPOLICY) {
        List<String> namesList = new ArrayList<>();

        if (spNames.contains(MULTI_ARG_SEP))
          namesList.addAll(Arrays.asList(spNames.split(MULTI_ARG_SEP)));
        else {
          namesList.add(spNames);
        }
        for (String s : namesList) {
          PermEntity qe = PermEntity.newBuilder().setType(objType).setName(s).build();
          reqBuilder.addEntities(qe);
        }
      }
      else {
        PermEntity qe = PermEntity.newBuilder().setType(objType).build();
        reqBuilder.addEntities(qe);
      }

      byte[] data;
      // All permission queries, including security-policy ones, go to the CLDB, which returns the
      // cluster configuration used below.
      if (isParamPresent("cluster"))
        data = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.UserPermissionsQueryProc.getNumber(), reqBuilder.build(), PermissionsQueryResponse.class);
      else {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.UserPermissionsQueryProc.getNumber(), reqBuilder.build(), PermissionsQueryResponse.class);
      }

      if (data == null) {
        out.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));

        output.setOutput(out);
        return output;
      }
      queryResp = PermissionsQueryResponse.parseFrom(data);
      int status = queryResp.getStatus();
      if (status != 0) {
        out.addError(new OutputHierarchy.OutputError(10003, "User permission lookup Failure: " + queryResp.getErrorString()).setField("name"));

        output.setOutput(out);

        return output;
      }

      // The shared permissions manager is re-initialised from this reply, and the ACE processors
      // are installed only when the cluster reports support for them, before formatResponse
      // computes any permission.
      ClusterConfiguration clusterConfig = queryResp.getConfig();
      boolean rejectRoot = clusterConfig.getRejectRoot();
      boolean squashRoot = clusterConfig.getSquashRoot();
      int clusterOwnerUid = clusterConfig.getClusterOwnerUid();
      ClusterProperties props = clusterConfig.getProps();
      procPermsManager.initializeInstance(null, clusterOwnerUid, rejectRoot, squashRoot, props);
      if (clusterConfig.getClusterAceSupported())
        procPermsManager.setClusterAccessController(new ClusterAceProcessor(null));

      if (clusterConfig.getVolumeAceSupported())
        procPermsManager.setVolumeAccessController(new VolumeAceProcessor());
    }
    catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException Exception", e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      out.addError(new OutputHierarchy.OutputError(10003, "Error while trying to get volume/security policy properties"));

      output.setOutput(out);
      return output;
    }

    // Reached only when the query succeeded; every failure path above has already returned or
    // thrown.
    formatResponse(queryResp, out);

    output.setOutput(out);
    return output;
  }

  /**
   * Parses "name:mask" items separated by commas into ACL entries with an explicit deny of 0.
   * Returns null as soon as an item lacks a colon or does not split into exactly two parts; lookup
   * and number errors propagate.
   */
  static List<AclEntry> getAclElements(String perms, UnixUserGroupHelper uInfo, boolean isUser)
  {
    List<String> permList = new ArrayList<>();
    // Without a comma the whole string is a single item.
    if (perms.contains(MULTI_ARG_SEP)) {
      permList.addAll(Arrays.asList(perms.split(MULTI_ARG_SEP)));
    } else {
      permList.add(perms);
    }
    List result = new ArrayList();
    for (String s : permList)
    {
      if (!s.contains(ALLOW_MASK_SEP)) {
        return null;
      }

      List userPerm = new ArrayList();
      userPerm.addAll(Arrays.asList(s.split(ALLOW_MASK_SEP)));
      // split drops trailing empty strings, so "bob:" gives one part and "a:b:c" gives three, and
      // both return null.
      if (userPerm.size() != 2) {
        return null;
      }

      String principal = (String)userPerm.get(0);
      int principalId = 0;

      // Same principal mapping as convertToId: allUsers is -1, a user is its uid, a group is its
      // gid with bit 31 set.
      if (principal.equalsIgnoreCase("allUsers"))
        principalId = -1;
      else if (isUser) {
        principalId = uInfo.getUserId(principal);
      } else {
        principalId = uInfo.getGroupId(principal);
        principalId = 0x80000000 | principalId;
      }

      String allowMaskStr = (String)userPerm.get(1);

      // Integer.decode accepts decimal, 0x hex and leading-zero octal, so "alice:0x3" yields an
      // allow mask of 3; a malformed number throws NumberFormatException.
      int allowMask = Integer.decode(allowMaskStr).intValue();
      AclEntry.Builder entry = AclEntry.newBuilder().setDeny(0).setAllow(allowMask);

      entry.setPrincipal(SecurityPrincipal.newBuilder().setPrincId(principalId));

      result.add(entry.build());
    }

    return result;
  }

  /**
   * Maps allUsers (any case) to -1, a user name to its uid, and a group name to its gid with bit
   * 31 set. A failed lookup propagates, which actionsToAcls catches to try a numeric id instead.
   */
  private static int convertToId(String principal, UnixUserGroupHelper uInfo, boolean isUser)
  {
    int principalId = 0;

    if (principal.equalsIgnoreCase("allUsers"))
      principalId = -1;
    else if (isUser) {
      principalId = uInfo.getUserId(principal);
    } else {
      principalId = uInfo.getGroupId(principal);
      principalId = 0x80000000 | principalId;
    }

    return principalId;
  }

  /**
   * Turns the -user or -group values of set/edit into ACL entries carrying only an allow mask. It
   * stops at the first bad item, adds an error to out and returns null, which the callers turn
   * into a list of valid permissions.
   */
  public static List<AclEntry> actionsToAcls(List<String> perms, UnixUserGroupHelper uInfo, SecureObjectType objType, boolean isUser, OutputHierarchy out)
  {
    List result = new ArrayList();
    List<String> permissions = new ArrayList<>();
    for (String perm : perms) {
      // Each parameter value may hold several space-separated items, for example "alice:m,d
      // bob:none" yields two items.
      Collections.addAll(permissions, perm.split(" "));
    }
    for (String perm : permissions)
    {
      List<String> userPerm = Arrays.asList(perm.split(ALLOW_MASK_SEP));
      String principal = userPerm.get(0);

      int principalId = 0;
      try {
        // Names that do not resolve may be given as numbers: "1234" is used as uid 1234, or for a
        // group as 1234 with bit 31 set. Anything else is reported as an unknown principal.
        principalId = convertToId(principal, uInfo, isUser);
      }
      catch (SecurityException se) {
        try {
          principalId = Integer.parseInt(principal);
          if (!isUser)
            principalId = 0x80000000 | principalId;
        }
        catch (NumberFormatException ne) {
          out.addError(new OutputHierarchy.OutputError(135, "Error for user " + principal + ":" + Errno.toString(135)).setField("name"));

          return null;
        }

      }

      int allowMask = 0;

      // A bare principal or ":none" grants nothing: both "alice" and "alice:none" yield an allow
      // mask of 0.
      if ((userPerm.size() == 1) || ("none".equalsIgnoreCase(userPerm.get(1)))) {
        allowMask = 0;
      } else {
        try {
          String actions = userPerm.get(1);
          // Comma-separated action names are converted to a bit mask for the object type by
          // SecurityCommandHelper, which throws on names it does not accept.
          allowMask = SecurityCommandHelper.convertActionsToMask(actions, MULTI_ARG_SEP, objType);

        }
        catch (Exception e)
        {
          LOG.error(e.getMessage());
          // When the failing action list contains "none" next to other actions, as in "m,none",
          // the error says none cannot be combined and names that list as its field; other
          // failures report the exception message.
          if (userPerm.get(1).indexOf("none") >= 0) {
            String msg = "Error for user " + principal + ": Invalid to use none with permissions ";
            LOG.error(msg);
            out.addError(new OutputHierarchy.OutputError(Errno.EINVAL, msg + Errno.toString(Errno.EINVAL)).setField(userPerm.get(1)));
          }
          else
          {
            out.addError(new OutputHierarchy.OutputError(22, "Error for user " + principal + ":" + e.getMessage()).setField("name"));
          }

          return null;
        }
      }

      // Only the allow mask is set; unlike getAclElements, the deny field is left unset.
      AclEntry.Builder entry = AclEntry.newBuilder().setAllow(allowMask);

      entry.setPrincipal(SecurityPrincipal.newBuilder().setPrincId(principalId));

      result.add(entry.build());
    }

    return result;
  }

  /**
   * Builds a complete ACL from all -user and -group items, checks the name rules, and sends a
   * modify request without the edit flag to the CLDB or, for security policies, the policy server.
   * An empty output with no errors means the change was accepted.
   */
  CommandOutput setAcl()
    throws CLIProcessingException
  {
    CommandOutput output = new CommandOutput();
    OutputHierarchy out = new OutputHierarchy();

    SecurityModifyAclRequest.Builder aclRequestBuilder = SecurityModifyAclRequest.newBuilder();

    String objectType = getParamTextValue("type", 0);
    SecureObjectType objType;
    if (objectType.equalsIgnoreCase("cluster")) {
      objType = SecureObjectType.OBJECT_TYPE_CLUSTER;
    } else if (objectType.equalsIgnoreCase("volume")) {
      objType = SecureObjectType.OBJECT_TYPE_VOLUME;
    } else if (objectType.equalsIgnoreCase("securitypolicy")) {
      objType = SecureObjectType.OBJECT_TYPE_SECURITYPOLICY;
    } else {
      out.addError(new OutputHierarchy.OutputError(10003, "Acl set failed with invalid object type " + objectType + ". Valid object types are cluster|volume|securitypolicy.").setField("type"));

      output.setOutput(out);
      return output;
    }

    AccessControlList.Builder aclBuilder = AccessControlList.newBuilder();

    boolean principalPresent = false;
    // All values of the parameter are read, not just the first, so a repeated -user option
    // contributes every item.
    if (isParamPresent("user")) {
      principalPresent = true;
      ProcessedInput.Parameter param = input.getParameterByName("user");
      List values = param.getParamValues();

      List elements = actionsToAcls(values, userInfo, objType, true, out);

      // A parse failure adds the specific error from actionsToAcls and then this summary listing
      // the permission names valid for the object type.
      if (elements == null) {
        String validPerms = null;
        if (objType == SecureObjectType.OBJECT_TYPE_CLUSTER)
          validPerms = "[login, ss, cv, cp, a, fc, cip, aip, cir, air, och]";
        else if (objType == SecureObjectType.OBJECT_TYPE_VOLUME)
          validPerms = "[dump, restore, m, d, a, fc]";
        else if (objType == SecureObjectType.OBJECT_TYPE_SECURITYPOLICY)
          validPerms = "[r, a, fc]";
        else {
          out.addError(new OutputHierarchy.OutputError(10003, "Acl set failed - invalid object type: must be cluster, volume or securitypolicy").setField("user"));

          output.setOutput(out);

          return output;
        }

        out.addError(new OutputHierarchy.OutputError(10003, "Acl set failed - invalid list of user permissions, valid permissions are: " + validPerms).setField("user"));

        output.setOutput(out);

        return output;
      }

      // User entries go into the ACL before group entries, in the order given.
      aclBuilder.addAllAcl(elements);
    }

    if (isParamPresent("group")) {
      principalPresent = true;
      ProcessedInput.Parameter param = input.getParameterByName("group");
      List values = param.getParamValues();

      List elements = actionsToAcls(values, userInfo, objType, false, out);

      if (elements == null) {
        String validPerms = null;
        if (objType == SecureObjectType.OBJECT_TYPE_CLUSTER)
          validPerms = "[login, ss, cv, cp, a, fc, cip, aip, cir, air, och]";
        else if (objType == SecureObjectType.OBJECT_TYPE_VOLUME)
          validPerms = "[dump, restore, m, d, a, fc]";
        else if (objType == SecureObjectType.OBJECT_TYPE_SECURITYPOLICY)
          validPerms = "[r, a, fc]";
        else {
          out.addError(new OutputHierarchy.OutputError(10003, "Acl set failed - invalid object type: must be cluster, volume or securitypolicy").setField("user"));

          output.setOutput(out);

          return output;
        }

        out.addError(new OutputHierarchy.OutputError(10003, "Acl set failed - invalid list of group permissions, valid permissions are: " + validPerms).setField("group"));

        output.setOutput(out);

        return output;
      }

      aclBuilder.addAllAcl(elements);
    }

    // Name rules match show: volumes and security policies need a name, a cluster must not have
    // one. They are checked after parsing, so a bad permission list is reported first.
    String name = null;
    if (isParamPresent("name")) {
      name = getParamTextValue("name", 0);
    }

    if ((name == null) && (objType == SecureObjectType.OBJECT_TYPE_VOLUME))
    {
      out.addError(new OutputHierarchy.OutputError(10003, "Acl set failed - volume name missing").setField("name"));

      output.setOutput(out);
      return output;
    }

    if ((name == null) && (objType == SecureObjectType.OBJECT_TYPE_SECURITYPOLICY))
    {
      out.addError(new OutputHierarchy.OutputError(10003, "Acl set failed - security policy name missing").setField("name"));

      output.setOutput(out);
      return output;
    }

    if ((name != null) && (objType == SecureObjectType.OBJECT_TYPE_CLUSTER)) {
      out.addError(new OutputHierarchy.OutputError(10003, "Acl set for a cluster does not require a name").setField("name"));

      output.setOutput(out);
      return output;
    }
    byte[] data;
    try {
      CredentialsMsg creds = getUserCredentials();
      aclRequestBuilder.setObjectType(objType);
      if (name != null) {
        aclRequestBuilder.setName(name);
      }

      // The whole built ACL is sent; without the edit flag the request carries the complete list
      // of entries for the object.
      aclRequestBuilder.setAcl(aclBuilder);
      aclRequestBuilder.setCreds(creds);

      // Writes follow the same routing as reads, with the policy server receiving its update
      // procedure for security policies.
      if (objType != SecureObjectType.OBJECT_TYPE_SECURITYPOLICY) {
        if (isParamPresent("cluster"))
          data = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.SecurityModifyAclProc.getNumber(), aclRequestBuilder.build(), SecurityModifyAclResponse.class);
        else
          data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.SecurityModifyAclProc.getNumber(), aclRequestBuilder.build(), SecurityModifyAclResponse.class);
      }
      else
      {
        data = sendRpcToPolicyServer(PolicyServerProto.SecurityPolicyProc.SecurityPolicyUpdateAclProc.getNumber(), aclRequestBuilder.build(), SecurityModifyAclResponse.class);
      }

      if (data == null) {
        if (objType == SecureObjectType.OBJECT_TYPE_SECURITYPOLICY)
          out.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the policy server"));
        else {
          out.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
        }

        output.setOutput(out);
        return output;
      }
      SecurityModifyAclResponse resp = SecurityModifyAclResponse.parseFrom(data);
      int status = resp.getStatus();
      // A non-zero status is reported with the object type and the server's error text.
      if (status != 0) {
        out.addError(new OutputHierarchy.OutputError(10003, "ACL modification failed for " + objectType + " failed with error message: " + resp.getErrorString()).setField("name"));

        output.setOutput(out);
        return output;
      }
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException Exception", e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      out.addError(new OutputHierarchy.OutputError(10003, "Error while trying to modify ACL"));

      output.setOutput(out);
      return output;
    }

    output.setOutput(out);
    return output;
  }

  /**
   * Same flow as setAcl but at least one -user or -group is required and the request has the edit
   * flag set, so it carries only the entries to change. A failed status is reported with the
   * server's own status code when it sends an error string.
   */
  CommandOutput editAcl()
    throws CLIProcessingException
  {
    CommandOutput output = new CommandOutput();
    OutputHierarchy out = new OutputHierarchy();

    SecurityModifyAclRequest.Builder aclRequestBuilder = SecurityModifyAclRequest.newBuilder();

    String objectType = getParamTextValue("type", 0);
    SecureObjectType objType;
    if (objectType.equalsIgnoreCase("cluster")) {
      objType = SecureObjectType.OBJECT_TYPE_CLUSTER;
    } else if (objectType.equalsIgnoreCase("volume")) {
      objType = SecureObjectType.OBJECT_TYPE_VOLUME;
    } else if (objectType.equalsIgnoreCase("securitypolicy")) {
      objType = SecureObjectType.OBJECT_TYPE_SECURITYPOLICY;
    } else {
      out.addError(new OutputHierarchy.OutputError(10003, "Acl edit failed with invalid object type " + objectType + ". Valid object types are cluster|volume|securitypolicy.").setField("type"));

      output.setOutput(out);
      return output;
    }

    AccessControlList.Builder aclBuilder = AccessControlList.newBuilder();

    // elements is reassigned by the group branch; the collected entries live in aclBuilder, not in
    // this variable.
    List elements = null;
    boolean principalPresent = false;
    if (isParamPresent("user")) {
      principalPresent = true;
      ProcessedInput.Parameter param = input.getParameterByName("user");
      List values = param.getParamValues();

      elements = actionsToAcls(values, userInfo, objType, true, out);

      if (elements == null) {
        String validPerms = null;
        if (objType == SecureObjectType.OBJECT_TYPE_CLUSTER)
          validPerms = "[login, ss, cv, cp, a, fc, cip, aip, cir, air, och]";
        else if (objType == SecureObjectType.OBJECT_TYPE_VOLUME)
          validPerms = "[dump, restore, m, d, a, fc]";
        else if (objType == SecureObjectType.OBJECT_TYPE_SECURITYPOLICY)
          validPerms = "[r, a, fc]";
        else {
          out.addError(new OutputHierarchy.OutputError(10003, "Acl edit failed - invalid object type: must be cluster, volume or securitypolicy").setField("user"));

          output.setOutput(out);

          return output;
        }

        out.addError(new OutputHierarchy.OutputError(10003, "Acl edit failed - invalid list of user permissions, valid permissions are: " + validPerms).setField("user"));

        output.setOutput(out);

        return output;
      }

      aclBuilder.addAllAcl(elements);
    }

    if (isParamPresent("group")) {
      principalPresent = true;
      ProcessedInput.Parameter param = input.getParameterByName("group");
      List values = param.getParamValues();

      elements = actionsToAcls(values, userInfo, objType, false, out);

      if (elements == null) {
        String validPerms = null;
        if (objType == SecureObjectType.OBJECT_TYPE_CLUSTER)
          validPerms = "[login, ss, cv, cp, a, fc, cip, aip, cir, air, och]";
        else if (objType == SecureObjectType.OBJECT_TYPE_VOLUME)
          validPerms = "[dump, restore, m, d, a, fc]";
        else if (objType == SecureObjectType.OBJECT_TYPE_SECURITYPOLICY)
          validPerms = "[r, a, fc]";
        else {
          out.addError(new OutputHierarchy.OutputError(10003, "Acl edit failed - invalid object type: must be cluster, volume or securitypolicy").setField("user"));

          output.setOutput(out);
          return output;
        }

        out.addError(new OutputHierarchy.OutputError(10003, "Acl edit failed - invalid list of group permissions, valid permissions are: " + validPerms).setField("group"));

        output.setOutput(out);

        return output;
      }

      aclBuilder.addAllAcl(elements);
    }

    // An edit with no principals would have nothing to change, so it is rejected before any name
    // check or RPC.
    if (!principalPresent) {
      out.addError(new OutputHierarchy.OutputError(10003, "Acl edit failed - no user/group specified, use -user/-group option to specify the acls to be changed "));

      output.setOutput(out);
      return output;
    }

    String name = null;
    if (isParamPresent("name")) {
      name = getParamTextValue("name", 0);
    }

    if ((name == null) && (objType == SecureObjectType.OBJECT_TYPE_VOLUME))
    {
      out.addError(new OutputHierarchy.OutputError(10003, "Acl edit failed - volume name missing").setField("name"));

      output.setOutput(out);
      return output;
    }

    if ((name == null) && (objType == SecureObjectType.OBJECT_TYPE_SECURITYPOLICY))
    {
      out.addError(new OutputHierarchy.OutputError(10003, "Acl edit failed - securitypolicy name missing").setField("name"));

      output.setOutput(out);
      return output;
    }

    if ((name != null) && (objType == SecureObjectType.OBJECT_TYPE_CLUSTER)) {
      out.addError(new OutputHierarchy.OutputError(10003, "Acl edit for a cluster does not require a name").setField("name"));

      output.setOutput(out);
      return output;
    }
    byte[] data;
    try {
      CredentialsMsg creds = getUserCredentials();
      aclRequestBuilder.setObjectType(objType);
      if (name != null) {
        aclRequestBuilder.setName(name);
      }

      aclRequestBuilder.setAcl(aclBuilder);
      aclRequestBuilder.setCreds(creds);
      // The edit flag is the only field that differs from the request built by setAcl.
      aclRequestBuilder.setEditFlag(true);

      if (objType != SecureObjectType.OBJECT_TYPE_SECURITYPOLICY) {
        if (isParamPresent("cluster"))
          data = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.SecurityModifyAclProc.getNumber(), aclRequestBuilder.build(), SecurityModifyAclResponse.class);
        else
          data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.SecurityModifyAclProc.getNumber(), aclRequestBuilder.build(), SecurityModifyAclResponse.class);
      }
      else
      {
        data = sendRpcToPolicyServer(PolicyServerProto.SecurityPolicyProc.SecurityPolicyUpdateAclProc.getNumber(), aclRequestBuilder.build(), SecurityModifyAclResponse.class);
      }

      if (data == null) {
        if (objType == SecureObjectType.OBJECT_TYPE_SECURITYPOLICY)
          out.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the policy server"));
        else {
          out.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
        }

        output.setOutput(out);
        return output;
      }
      SecurityModifyAclResponse resp = SecurityModifyAclResponse.parseFrom(data);
      int status = resp.getStatus();
      // With an error string the server's status becomes the error code; without one a generic
      // message naming the object type is used.
      if (status != 0) {
        if (resp.hasErrorString()) {
          out.addError(new OutputHierarchy.OutputError(status, resp.getErrorString()));
        }
        else {
          out.addError(new OutputHierarchy.OutputError(10003, "Unknown error while ACL modification for " + objectType).setField("name"));
        }

        output.setOutput(out);

        return output;
      }
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException Exception", e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      out.addError(new OutputHierarchy.OutputError(10003, "Error while trying to modify ACL"));

      output.setOutput(out);
      return output;
    }

    output.setOutput(out);
    return output;
  }

  /**
   * Entry point called by the framework: failed validation returns an empty output, otherwise
   * userInfo is created before dispatch so every handler can resolve names. Command names are
   * matched case-insensitively, and an unknown name yields a plain-text failure message.
   */
  public CommandOutput executeRealCommand()
    throws CLIProcessingException
  {
    if (!super.validateInput()) {
      CommandOutput output = new CommandOutput();
      OutputHierarchy out = new OutputHierarchy();
      output.setOutput(out);

      return output;
    }

    userInfo = new UnixUserGroupHelper();
    String command = cliCommand.getCommandName();
    if (command.equalsIgnoreCase("show"))
      return showAcl();
    if (command.equalsIgnoreCase("userperms"))
      return getPermissions();
    if (command.equalsIgnoreCase("set"))
      return setAcl();
    if (command.equalsIgnoreCase("edit")) {
      return editAcl();
    }
    return new TextCommandOutput(("Acl command failed: unknown command " + command + " received.").getBytes());
  }

  /**
   * Returns the same usage text as the parent acl command.
   */
  @Override
  public String getCommandUsage()
  {
    return "acl [show|set|edit] -type [cluster|volume|securitypolicy] -name <volume name>";
  }
}
