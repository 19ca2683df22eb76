/*
 * Implements the "security policy" CLI subcommands (create, modify, list, info, attach, import and
 * export), turning command parameters into protobuf requests for the policy server, or for CLDB in
 * the case of attach, and rendering the replies. Each run enters through executeRealCommand, which
 * dispatches on the subcommand name. Create and modify validate parameters, build a
 * SecurityPolicyProperties message through buildAces and AclCommands, and send it. List and export
 * page through results via the inherited ListCommand hooks overridden at the end of the class.
 * Export prints one brace-delimited line per policy, and import replays such lines as create or
 * modify child processes.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.BitSetBytesHelperUtils;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.policyserverutils.PolicyServerRpcCommonUtils;
import com.galvitor.baseutils.utils.AceHelper;
import com.galvitor.baseutils.utils.AceUtil;
import com.galvitor.baseutils.utils.GetStringsForAuditOps;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.FilterInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.LongInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.PolicyServerProto;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MaprSecurityException;
import com.galvitor.security.UnixUserGroupHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.text.StrMatcher;
import org.apache.commons.lang.text.StrTokenizer;
import org.junit.Assert;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Security Policy command in the CLI
 * <p>
 * Command: "security policy create -name securityPolicyName
 * [ -description description] [ -allowtagging true|false] [-accesscontrol Armed|Disarmed|Denied] [ -cluster clusterName] [ -auditenabled true|false ] [ -wiresecurityenabled true|false ]
 * [ -readfileace readfile ACE ] [ -writefileace writefile ACE ] [ -executefileace executefile ACE ]
 * [ -readdirace readdir ACE ] [ -addchildace addchild ACE ] [ -deletechildace deletechild ACE ]
 * [ -lookupdirace lookupdir ACE ] [ -readdbace readdb ACE ] [ -writedbace writedb ACE ]
 * [ -traversedbace traversedb ACE ] [ -unmaskedreaddbace unmaskedreaddb ACE ]
 * [ -readaces read ACE ] [ -writeaces write ACE ]"
 * <p>
 * Command: "security policy modify -name securityPolicyName [ -allowtagging true|false] [-accesscontrol Armed|Disarmed|Denied] [ -description description] [ -cluster clusterName]  [ -auditenabled true|false ] [ -wiresecurityenabled true|false ] [ -dataauditops ops ] [ -disabledataauditops ops ]
 * [ -readfileace readfile ACE ] [ -writefileace writefile ACE ] [ -executefileace executefile ACE ]
 * [ -readdirace readdir ACE ] [ -addchildace addchild ACE ] [ -deletechildace deletechild ACE ]
 * [ -lookupdirace lookupdir ACE ] [ -readdbace readdb ACE ] [ -writedbace writedb ACE ]
 * [ -traversedbace traversedb ACE ] [ -unmaskedreaddbace unmaskedreaddb ACE ]
 * [ -readaces read ACE ] [ -writeaces write ACE ]"
 * <p>
 * Command: "security policy list -cluster clusterName [ -output terse|verbose] [ -start offset ] [ -limit limit ]"
 * <p>
 * Command: "security policy info -name securityPolicyName -cluster clusterName"
 */

public class SecurityPolicyCommands extends ListCommand implements CLIInterface {
    private static final Logger LOG = LoggerFactory.getLogger(SecurityPolicyCommands.class);
    /**
     * Upper bound on policies fetched per list RPC; it is passed as the page size each time
     * getNextLimiter computes a window.
     */
    private static final int NUM_SECURITY_POLICIES_PER_RPC = 100;

    /**
     * Highest field number in SecurityPolicyInfoFields, filled in by the first static block below;
     * getColumns sets bits 0 through this value to select every column.
     */
    private static int MAX_SECURITYPOLICYFIELDINFO = 0;
    /**
     * Raised by buildAces whenever a DB/stream ACE entry is added; create and modify read it to
     * decide whether to put the DB ACE list into the properties.
     */
    private static boolean dbAcesUpdated = false;
    /**
     * Raised by buildAces whenever a file ACE entry is added; create and modify read it to decide
     * whether to set the FileACEs builder on the properties.
     */
    private static boolean fileAcesUpdated = false;

    /**
     * Set only by the export subcommand before it runs the list path, so that processResponse
     * prints each policy through exportSecPol instead of building output nodes.
     */
    private boolean export = false;
    public static final String MULTI_ARG_SEP = ",";

    public static final String FILTER_PARAM = "filter";
    public static final String COLUMNS_PARAM = "columns";
    public static final String SORTBY_PARAM = "sortby";
    public static final String SORTING_ORDER_PARAM = "sortorder";
    public static final String ASCENDING_SORTING_ORDER_PARAM = "asc";
    public static final String DESCENDING_SORTING_ORDER_PARAM = "desc";
    public static final String OUTPUT_PARAM = "output";
    public static final String START_PARAM = "start";
    public static final String LIMIT_PARAM = "limit";
    public static final String SECURITY_POLICY_NAME_PARAM = "name";
    public static final String ALLOW_TAGGING_PARAM = "allowtagging";
    public static final String ACCESS_CONTROL_PARAM = "accesscontrol";
    public static final String DESCRIPTION_PARAM = "description";
    public static final String FILE_NAME_PARAM = "filename";

    public static final String SECURITY_EXPORT_POLICY_ID_PARAM = "id";
    public static final String SECURITY_EXPORT_POLICY_VERSION_PARAM = "version";
    public static final String SECURITY_EXPORT_POLICY_CTIME_PARAM = "ctime";
    public static final String SECURITY_EXPORT_POLICY_MTIME_PARAM = "mtime";
    public static final String EXPORT_DATA_AUDIT_OPS_VAL_PARAM = "dataauditopsval";

    /**
     * Rebuilt at the start of every executeRealCommand and handed to AclCommands, both when
     * parsing user/group arguments into ACL entries and when formatting a stored ACL.
     */
    UnixUserGroupHelper userInfo;

    public static final String AUDIT_ENABLED_PARAM = "auditenabled";
    public static final String WIRE_SECURITY_ENABLED = "wiresecurityenabled";
    public static final String DATA_AUDIT_OPS_PARAM = "dataauditops";
    public static final String DISABLE_DATA_AUDIT_OPS_PARAM = "disabledataauditops";

    public static final String ACE_READFILE_PARAM = "readfileace";
    public static final String ACE_WRITEFILE_PARAM = "writefileace";
    public static final String ACE_EXECUTEFILE_PARAM = "executefileace";

    public static final String ACE_READDIR_PARAM = "readdirace";
    public static final String ACE_ADDCHILD_PARAM = "addchildace";
    public static final String ACE_DELETECHILD_PARAM = "deletechildace";
    public static final String ACE_LOOKUPDIR_PARAM = "lookupdirace";

    public static final String ACE_READDB_PARAM = "readdbace";
    public static final String ACE_WRITEDB_PARAM = "writedbace";
    public static final String ACE_TRAVERSEDB_PARAM = "traversedbace";
    public static final String ACE_UNMASKED_READ_PARAM = "unmaskedreaddbace";
    public static final String ACE_READ_PARAM = "readaces";
    public static final String ACE_WRITE_PARAM = "writeaces";

    public static final String EXPAND_ACES_PARAM = "expandaces";

    public static final String UID_PARAM_NAME = "user";
    public static final String GID_PARAM_NAME = "group";

    public static final String VOLUME_NAME_PARAM = "volumes";
    public static final String POLICY_LIST_PARAM = "securitypolicy";

    /**
     * Policy names must consist only of ASCII letters, digits, hyphen and underscore; for example
     * "pol_1-a" matches and "pol 1" does not.
     */
    public static final String validCharRegEx = "[a-zA-Z0-9\\-_]*";
    public static final Pattern validNamePattern = Pattern.compile(validCharRegEx);

    /**
     * Same character set as policy names plus any whitespace, used for descriptions; "read only
     * policy" matches, "a,b" does not.
     */
    public static final String validCharRegExWithSpace = "[a-zA-Z0-9\\-_\\s]*";
    public static final Pattern validDescPattern = Pattern.compile(validCharRegExWithSpace);

    /**
     * Shared tail of the create and modify usage strings, so both list the same per-operation and
     * convenience ACE options.
     */
    public static String securityPolicyAceParams = "[ -readfileace readfile ACE ] "
            + "[ -writefileace writefile ACE ] [ -executefileace executefile ACE ] "
            + "[ -readdirace readdir ACE ] [ -addchildace addchild ACE ] [ -deletechildace deletechild ACE ] "
            + "[ -lookupdirace lookupdir ACE ] " + "[ -readdbace readdb ACE ] [ -writedbace writedb ACE ] "
            + "[ -traversedbace traversedb ACE ] [ -unmaskedreaddbace unmaskedreaddb ACE ]"
            + "[ -readaces read ACE ] [ -writeaces write ACE ] ";

    public static final String securityPolicyCreateUsage = "security policy create -name securityPolicyName [ -description description]"
            + " [ -allowtagging true|false] [-accesscontrol Armed|Disarmed|Denied] [ -cluster clusterName] [ -auditenabled true|false ] [ -dataauditops audit-ops] [ -wiresecurityenabled true|false ] " + securityPolicyAceParams;

    /**
     * Both limits come from the default instance of the shared config message, that is, the
     * defaults declared in its proto schema, not from a running cluster.
     */
    static int SECURITY_POLICY_NAME_MAX_LEN = Common.MapRSharedConfigInfo.getDefaultInstance().getSecurityPolicyNameMaxLen();
    static int SECURITY_POLICY_DESCRIPTION_MAX_LEN = Common.MapRSharedConfigInfo.getDefaultInstance().getSecurityPolicyDescriptionMaxLen();

    public static final String securityPolicyModifyUsage = "security policy modify -name securityPolicyName"
            + " [ -allowtagging true|false] [-accesscontrol Armed|Disarmed|Denied] [ -description description] [ -cluster clusterName]"
            + " [ -auditenabled true|false ] [ -dataauditops audit-ops] [ -disabledataauditops audit-ops] [ -wiresecurityenabled true|false ] " + securityPolicyAceParams;


    public static final String securityPolicyInfoUsage = "security policy info [ -cluster clusterName] " + "[ -expandaces true/false ] [ -output terse|verbose. Default: verbose ] [ -columns comma separated list of column names. Default: all ] ";

    /**
     * Environment variable name that import sets to TRUE for its child processes; create and
     * modify accept the hidden export-only options only when this variable is present at all,
     * whatever its value.
     */
    private final String MAPR_SECURITY_POLICY_IMPORT = "mapr_policyimport";

    public static final String securityPolicyAttachUsage = "security policy attach -securitypolicy securityPolicyName(s) -volumes volumename(s)[ -cluster clustername]";

    /**
     * Column catalogue for info/list/export: each SecurityPolicyInfoFields value maps to a
     * FieldInfo holding its field number, short name, long name, value type and, for sortable
     * fields only, a ListSortKey. Description, the audit-operation fields, ACEs and ACL carry no
     * sort key. getColumns, getFilters and formatSecurityPolicyProperties all look fields up here.
     */
    private static Map<PolicyServerProto.SecurityPolicyInfoFields, FieldInfo> fieldTable = new ImmutableMap.Builder<PolicyServerProto.SecurityPolicyInfoFields, FieldInfo>()
            .put(PolicyServerProto.SecurityPolicyInfoFields.policyName, new FieldInfo(
                    PolicyServerProto.SecurityPolicyInfoFields.policyName.getNumber(), "n", "policyname",
                    String.class, CLDBProto.ListSortKey.SecurityPolicyName))
            .put(PolicyServerProto.SecurityPolicyInfoFields.policyId, new FieldInfo(
                    PolicyServerProto.SecurityPolicyInfoFields.policyId.getNumber(), "id", "policyid",
                    Integer.class, CLDBProto.ListSortKey.SecurityPolicyId))
            .put(PolicyServerProto.SecurityPolicyInfoFields.description, new FieldInfo(
                    PolicyServerProto.SecurityPolicyInfoFields.description.getNumber(), "desc",
                    "description", String.class))
            .put(PolicyServerProto.SecurityPolicyInfoFields.ctime, new FieldInfo(
                    PolicyServerProto.SecurityPolicyInfoFields.ctime.getNumber(), "ct", "ctime",
                    Long.class, CLDBProto.ListSortKey.SecurityPolicyCtime))
            .put(PolicyServerProto.SecurityPolicyInfoFields.mtime, new FieldInfo(
                    PolicyServerProto.SecurityPolicyInfoFields.mtime.getNumber(), "mt", "mtime",
                    Long.class, CLDBProto.ListSortKey.SecurityPolicyMtime))
            .put(PolicyServerProto.SecurityPolicyInfoFields.wireSecurityEnabled, new FieldInfo(
                    PolicyServerProto.SecurityPolicyInfoFields.wireSecurityEnabled.getNumber(), "ws",
                    "wiresecurity", Integer.class, CLDBProto.ListSortKey.SecurityPolicyWireSecurityEnabled))
            .put(PolicyServerProto.SecurityPolicyInfoFields.auditDataAccess, new FieldInfo(
                    PolicyServerProto.SecurityPolicyInfoFields.auditDataAccess.getNumber(), "ea",
                    "audited", Integer.class, CLDBProto.ListSortKey.SecurityPolicyAuditDataAccess))
            .put(PolicyServerProto.SecurityPolicyInfoFields.allowTagging, new FieldInfo(
                    PolicyServerProto.SecurityPolicyInfoFields.allowTagging.getNumber(), "at",
                    "allowtagging", Integer.class, CLDBProto.ListSortKey.SecurityPolicyAllowTagging))
            .put(PolicyServerProto.SecurityPolicyInfoFields.accessControl, new FieldInfo(
                    PolicyServerProto.SecurityPolicyInfoFields.accessControl.getNumber(), "ac",
                    "accesscontrol", String.class, CLDBProto.ListSortKey.SecurityPolicyAccessControl))
            .put(PolicyServerProto.SecurityPolicyInfoFields.auditEnableOperations, new FieldInfo(
                    PolicyServerProto.SecurityPolicyInfoFields.auditEnableOperations.getNumber(), "edao",
                    "enableddataauditoperations", String.class))
            .put(PolicyServerProto.SecurityPolicyInfoFields.auditDisableOperations, new FieldInfo(
                    PolicyServerProto.SecurityPolicyInfoFields.auditDisableOperations.getNumber(), "ddao",
                    "disableddataauditoperations", String.class))
            .put(PolicyServerProto.SecurityPolicyInfoFields.policyAces, new FieldInfo(
                    PolicyServerProto.SecurityPolicyInfoFields.policyAces.getNumber(), "ace", "aces",
                    String.class))
            .put(PolicyServerProto.SecurityPolicyInfoFields.policyAcl, new FieldInfo(
                    PolicyServerProto.SecurityPolicyInfoFields.policyAcl.getNumber(), "acl", "acl",
                    String.class)).build();

    /**
     * Lower-cased sort keyword to ListSortKey map used by -sortby; filled by the static blocks
     * below, which run in textual order after this field and fieldTable are initialised.
     */
    static Map<String, CLDBProto.ListSortKey> nameToEnumMap = new HashMap<String, CLDBProto.ListSortKey>();
    static {
        // Scans every SecurityPolicyInfoFields value and keeps the largest number, so that the
        // column bitset can cover every field even if the numbering has gaps.
        int numFields = 0;
        for (PolicyServerProto.SecurityPolicyInfoFields kinfo : PolicyServerProto.SecurityPolicyInfoFields.values()) {
            if (kinfo.getNumber() > numFields) {
                numFields = kinfo.getNumber();
            }
        }
        MAX_SECURITYPOLICYFIELDINFO = numFields;
    }

    /**
     * Built before securityPolicyListUsage and the list command's sortby help text, both of which
     * concatenate it; static initialisers run top to bottom, so moving this block below them would
     * leave "null" in those strings.
     */
    static String supportedSortKeys = null;
    static {
        StringBuilder sb = new StringBuilder();
        for (CLDBProto.ListSortKey key : CLDBProto.ListSortKey.values()) {
            // Only ListSortKey values whose names begin with "SecurityPolicy" belong to this
            // command, and each is registered by its lower-cased enum name.
            if (key.name().startsWith("SecurityPolicy")) {
                nameToEnumMap.put(key.name().toLowerCase(), key);
                // Joins names with "|" without a leading separator; for keys SecurityPolicyName
                // then SecurityPolicyId the builder holds "securitypolicyname|securitypolicyid".
                if( sb.length() == 0 ) {
                    sb.append(key.name().toLowerCase());
                }
                else {
                    sb.append("|" + key.name().toLowerCase());
                }
            }
        }
        // Wraps the joined keys in angle brackets, so the example above becomes
        // "<securitypolicyname|securitypolicyid>".
        supportedSortKeys = "<" + sb.toString() + ">";
    }
    static {
        // Adds column aliases for every sortable field, so "-sortby n", "-sortby policyname" and
        // "-sortby securitypolicyname" all resolve to SecurityPolicyName.
        for (FieldInfo fInfo : fieldTable.values()) {
            CLDBProto.ListSortKey sKey = fInfo.getListSortKey();
            // Fields without a ListSortKey, such as description or aces, are not sortable and get
            // no alias.
            if (sKey == null)
                continue;

            nameToEnumMap.put(fInfo.getShortName().toLowerCase(), sKey);
            nameToEnumMap.put(fInfo.getLongName().toLowerCase(), sKey);
        }
    }

    /**
     * Depends on supportedSortKeys already having been computed by the static block above.
     */
    public static String securityPolicyListUsage = "security policy list [ -cluster clusterName] [ -expandaces true/false ] [ -output terse|verbose (default:verbose)"
            + "[ -start start. default: 0 ]" + "[ -limit limit (default:2147483647)] [ -filter filters (default:none)] " + "[ -columns comma separated list of column names(default:all)] [ -sortby"
            + supportedSortKeys + "[ -sortorder asc|desc]";

    /**
     * Parameter schema for "create"; only the policy name is required, and every other option is
     * validated later inside securityPolicyCreate.
     */
    static final CLICommand securityPolicyCreateCommand = new CLICommand("create", "usage : "
            + securityPolicyCreateUsage, SecurityPolicyCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(SECURITY_POLICY_NAME_PARAM, new TextInputParameter(SECURITY_POLICY_NAME_PARAM, "securityPolicyName", true, null))
                    .put(SECURITY_EXPORT_POLICY_ID_PARAM, new IntegerInputParameter(SECURITY_EXPORT_POLICY_ID_PARAM, "securityPolicyId", false, null).setInvisible(true))
                    .put(SECURITY_EXPORT_POLICY_VERSION_PARAM, new IntegerInputParameter(SECURITY_EXPORT_POLICY_VERSION_PARAM, "securityPolicyVer", false, null).setInvisible(true))
                    .put(SECURITY_EXPORT_POLICY_CTIME_PARAM, new LongInputParameter(SECURITY_EXPORT_POLICY_CTIME_PARAM, "securityPolicyCtime", false, null).setInvisible(true))
                    .put(SECURITY_EXPORT_POLICY_MTIME_PARAM, new LongInputParameter(SECURITY_EXPORT_POLICY_MTIME_PARAM, "securityPolicyMtime", false, null).setInvisible(true))
                    .put(EXPORT_DATA_AUDIT_OPS_VAL_PARAM, new LongInputParameter(EXPORT_DATA_AUDIT_OPS_VAL_PARAM, "data audit operations", false, null).setInvisible(true))
                    .put(DESCRIPTION_PARAM, new TextInputParameter(DESCRIPTION_PARAM, "description", false, null))
                    .put("cluster", new TextInputParameter("cluster", "cluster", false, null))
                    .put(ALLOW_TAGGING_PARAM, new BooleanInputParameter(ALLOW_TAGGING_PARAM, "Allow Tagging true|false, default: false", false, null))
                    .put(ACCESS_CONTROL_PARAM, new TextInputParameter(ACCESS_CONTROL_PARAM, "Access Constrols for policy Armed|Disarmed|Denied, default: Disarmed", false, null))
                    .put(AUDIT_ENABLED_PARAM, new BooleanInputParameter(AUDIT_ENABLED_PARAM, "Enable auditing, default: false", false, null))
                    .put(DATA_AUDIT_OPS_PARAM, new TextInputParameter(DATA_AUDIT_OPS_PARAM, "data audit operations", false, null))
                    .put(WIRE_SECURITY_ENABLED, new BooleanInputParameter(WIRE_SECURITY_ENABLED, "Enable wire-level encryption, default: true (secure clusters), false (insecure clusters)", false, null))
                    .put(ACE_READFILE_PARAM, new TextInputParameter(ACE_READFILE_PARAM, "ACE controlling who can read from this file", false, null))
                    .put(ACE_WRITEFILE_PARAM, new TextInputParameter(ACE_WRITEFILE_PARAM, "ACE controlling who can write to this file", false, null))
                    .put(ACE_EXECUTEFILE_PARAM, new TextInputParameter(ACE_EXECUTEFILE_PARAM, "ACE controlling who can execute this file", false, null))
                    .put(ACE_READDIR_PARAM, new TextInputParameter(ACE_READDIR_PARAM, "ACE controlling who can read the contents of files in this directory", false, null))
                    .put(ACE_ADDCHILD_PARAM, new TextInputParameter(ACE_ADDCHILD_PARAM, "ACE controlling who can create files and directories in this directory", false, null))
                    .put(ACE_DELETECHILD_PARAM, new TextInputParameter(ACE_DELETECHILD_PARAM, "ACE controlling who can delete files and directories in this directory", false, null))
                    .put(ACE_LOOKUPDIR_PARAM, new TextInputParameter(ACE_LOOKUPDIR_PARAM, "ACE controlling who can list the contents in this directory", false, null))
                    .put(ACE_READDB_PARAM, new TextInputParameter(ACE_READDB_PARAM,
                            "ACE for DB CF reads", false, null))
                    .put(ACE_WRITEDB_PARAM, new TextInputParameter(ACE_WRITEDB_PARAM, "ACE for DB CF writes", false, null))
                    .put(ACE_TRAVERSEDB_PARAM, new TextInputParameter(ACE_TRAVERSEDB_PARAM, "ACE for DB CF travese", false, null))
                    .put(ACE_UNMASKED_READ_PARAM, new TextInputParameter(ACE_UNMASKED_READ_PARAM, "ACE for DB unmasked reads", false, null))
                    .put(ACE_READ_PARAM, new TextInputParameter(ACE_READ_PARAM, "Convenience ACE to set permissions for readfileace, executefileace, readdirace, lookupdirace, readdbace, and traversedbace.", false, null))
                    .put(ACE_WRITE_PARAM, new TextInputParameter(ACE_WRITE_PARAM, "Convenience ACE to set write permissions for writefileace, addchildace, deletechildace, and writedbace.", false, null))
                    .put(UID_PARAM_NAME, new TextInputParameter(UID_PARAM_NAME, "space separated list of user:permissions,permissions,... to be set", false, null))
                    .put(GID_PARAM_NAME, new TextInputParameter(GID_PARAM_NAME, "space separated list of group:permissions,permissions,... to be set", false, null))
                    .build(), null).setShortUsage(securityPolicyCreateUsage);

    /**
     * Parameter schema for "modify"; it matches create and additionally accepts
     * disabledataauditops.
     */
    static final CLICommand securityPolicyModifyCommand = new CLICommand("modify", "usage : "
            + securityPolicyModifyUsage, SecurityPolicyCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(SECURITY_POLICY_NAME_PARAM, new TextInputParameter(SECURITY_POLICY_NAME_PARAM, "securityPolicyName", true, null))
                    .put(SECURITY_EXPORT_POLICY_ID_PARAM, new IntegerInputParameter(SECURITY_EXPORT_POLICY_ID_PARAM, "securityPolicyId", false, null).setInvisible(true))
                    .put(SECURITY_EXPORT_POLICY_VERSION_PARAM, new IntegerInputParameter(SECURITY_EXPORT_POLICY_VERSION_PARAM, "securityPolicyVer", false, null).setInvisible(true))
                    .put(SECURITY_EXPORT_POLICY_CTIME_PARAM, new LongInputParameter(SECURITY_EXPORT_POLICY_CTIME_PARAM, "securityPolicyCtime", false, null).setInvisible(true))
                    .put(SECURITY_EXPORT_POLICY_MTIME_PARAM, new LongInputParameter(SECURITY_EXPORT_POLICY_MTIME_PARAM, "securityPolicyMtime", false, null).setInvisible(true))
                    .put(EXPORT_DATA_AUDIT_OPS_VAL_PARAM, new LongInputParameter(EXPORT_DATA_AUDIT_OPS_VAL_PARAM, "data audit operations", false, null).setInvisible(true))
                    .put(DESCRIPTION_PARAM, new TextInputParameter(DESCRIPTION_PARAM, "description", false, null))
                    .put("cluster", new TextInputParameter("cluster", "cluster", false, null))
                    .put(ALLOW_TAGGING_PARAM, new BooleanInputParameter(ALLOW_TAGGING_PARAM, "Allow Tagging true|false, default: false", false, null))
                    .put(ACCESS_CONTROL_PARAM, new TextInputParameter(ACCESS_CONTROL_PARAM, "Access Constrols for policy Armed|Disarmed|Denied, default: Disarmed", false, null))
                    .put(AUDIT_ENABLED_PARAM, new BooleanInputParameter(AUDIT_ENABLED_PARAM, "Enable auditing", false, null))
                    .put(DATA_AUDIT_OPS_PARAM, new TextInputParameter(DATA_AUDIT_OPS_PARAM, "data audit operations", false, null))
                    .put(DISABLE_DATA_AUDIT_OPS_PARAM, new TextInputParameter(DISABLE_DATA_AUDIT_OPS_PARAM, "disable data audit operations", false, null))
                    .put(WIRE_SECURITY_ENABLED, new BooleanInputParameter(WIRE_SECURITY_ENABLED, "Enable wire-level encryption, default: true (secure clusters), false (insecure clusters)", false, null))
                    .put(ACE_READFILE_PARAM, new TextInputParameter(ACE_READFILE_PARAM, "ACE controlling who can read from this file", false, null))
                    .put(ACE_WRITEFILE_PARAM, new TextInputParameter(ACE_WRITEFILE_PARAM, "ACE controlling who can write to this file", false, null))
                    .put(ACE_EXECUTEFILE_PARAM, new TextInputParameter(ACE_EXECUTEFILE_PARAM, "ACE controlling who can execute this file", false, null))
                    .put(ACE_READDIR_PARAM, new TextInputParameter(ACE_READDIR_PARAM, "ACE controlling who can read the contents of files in this directory", false, null))
                    .put(ACE_ADDCHILD_PARAM, new TextInputParameter(ACE_ADDCHILD_PARAM, "ACE controlling who can create files and directories in this directory", false, null))
                    .put(ACE_DELETECHILD_PARAM, new TextInputParameter(ACE_DELETECHILD_PARAM, "ACE controlling who can delete files and directories in this directory", false, null))
                    .put(ACE_LOOKUPDIR_PARAM, new TextInputParameter(ACE_LOOKUPDIR_PARAM, "ACE controlling who can list the contents in this directory", false, null))
                    .put(ACE_READDB_PARAM, new TextInputParameter(ACE_READDB_PARAM,
                            "ACE for DB CF reads", false, null))
                    .put(ACE_WRITEDB_PARAM, new TextInputParameter(ACE_WRITEDB_PARAM, "ACE for DB CF writes", false, null))
                    .put(ACE_TRAVERSEDB_PARAM, new TextInputParameter(ACE_TRAVERSEDB_PARAM, "ACE for DB CF travese", false, null))
                    .put(ACE_UNMASKED_READ_PARAM, new TextInputParameter(ACE_UNMASKED_READ_PARAM, "ACE for DB unmasked reads", false, null))
                    .put(ACE_READ_PARAM, new TextInputParameter(ACE_READ_PARAM, "Convenience ACE for readfileace, executefileace, readdirace, lookupdirace, readdbace, and traversedbace.", false, null))
                    .put(ACE_WRITE_PARAM, new TextInputParameter(ACE_WRITE_PARAM, "Convenience ACE for writefileace, addchildace, deletechildace, and writedbace.", false, null))
                    .put(UID_PARAM_NAME, new TextInputParameter(UID_PARAM_NAME, "space separated list of user:permissions,permissions,... to be set", false, null))
                    .put(GID_PARAM_NAME, new TextInputParameter(GID_PARAM_NAME, "space separated list of group:permissions,permissions,... to be set", false, null))
                    .build(), null).setShortUsage(securityPolicyModifyUsage);

    /**
     * List defaults are start 0, limit Integer.MAX_VALUE, verbose output, all columns and no
     * filter; sortby and sortorder have no default and are checked in securityPolicyList.
     */
    static final CLICommand securityPolicyListCommand = new CLICommand("list", "usage : "
            + securityPolicyListUsage, SecurityPolicyCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put("cluster", new TextInputParameter("cluster", "clusterName", false, null))
                    .put(EXPAND_ACES_PARAM, new BooleanInputParameter(EXPAND_ACES_PARAM, "Expand read/write aces into respective fields for display, default: false", false, null))
                    .put(OUTPUT_PARAM, new TextInputParameter(OUTPUT_PARAM, "verbose", false, "verbose"))
                    .put(START_PARAM, new IntegerInputParameter(START_PARAM, "start", false, 0))
                    .put(LIMIT_PARAM, new IntegerInputParameter(LIMIT_PARAM, "limit", false, Integer.MAX_VALUE))
                    .put(FILTER_PARAM, new FilterInputParameter(FILTER_PARAM, "none", false, "none"))
                    .put(COLUMNS_PARAM, new TextInputParameter(COLUMNS_PARAM, "all", false, "all"))
                    .put(SORTING_ORDER_PARAM, new TextInputParameter(SORTING_ORDER_PARAM, "<asc|desc>", false, null))
                    .put(SORTBY_PARAM, new TextInputParameter(SORTBY_PARAM, supportedSortKeys + ", column names of supported fields.", false, null))
                    .build(), null).setShortUsage(securityPolicyListUsage);

    /**
     * Import takes only the required name of a file written in the export format.
     */
    static final CLICommand securityPolicyImportCommand = new CLICommand("import", "",
            SecurityPolicyCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(FILE_NAME_PARAM, new TextInputParameter(FILE_NAME_PARAM, "fileName", true, null))
                    .build(), null);

    /**
     * Export declares hidden filter and output parameters with defaults because the list path it
     * reuses reads both, through getFilters and getParamTextValue.
     */
    static final CLICommand securityPolicyExportCommand = new CLICommand("export", "",
            SecurityPolicyCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(FILTER_PARAM, new FilterInputParameter(FILTER_PARAM, "none", false, "none").setInvisible(true))
                    .put(OUTPUT_PARAM, new TextInputParameter(OUTPUT_PARAM, "verbose", false, "verbose").setInvisible(true))
                    .build(), null);

    /**
     * Info needs the policy name; output and columns default to verbose and all, the same defaults
     * as list.
     */
    static final CLICommand securityPolicyInfoCommand = new CLICommand("info",
            "usage : " + securityPolicyInfoUsage, SecurityPolicyCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(SECURITY_POLICY_NAME_PARAM, new TextInputParameter(SECURITY_POLICY_NAME_PARAM, "securityPolicyName", true, null))
                    .put(EXPAND_ACES_PARAM, new BooleanInputParameter(EXPAND_ACES_PARAM, "Expand read/write aces into respective fields for display, default: false", false, null))
                    .put("cluster", new TextInputParameter("cluster", "cluster", false, null))
                    .put(OUTPUT_PARAM, new TextInputParameter(OUTPUT_PARAM, "verbose", false, "verbose"))
                    .put(COLUMNS_PARAM, new TextInputParameter(COLUMNS_PARAM, "comma separated list of column names", false, "all"))
                    .build(), null).setShortUsage(securityPolicyInfoUsage);

    /**
     * Attach takes comma-separated policy names and volume names, both required.
     */
    static final CLICommand securityPolicyAttachCommand = new CLICommand("attach",
            "usage : " + securityPolicyAttachUsage, SecurityPolicyCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(POLICY_LIST_PARAM, new TextInputParameter(POLICY_LIST_PARAM, "securityPolicyName", true, null))
                    .put(VOLUME_NAME_PARAM, new TextInputParameter(VOLUME_NAME_PARAM, "volumeNames", true, null))
                    .put("cluster", new TextInputParameter("cluster", "cluster", false, null))
                    .build(), null).setShortUsage(securityPolicyAttachUsage);

    /**
     * Subcommands registered under the "policy" parent command below.
     */
    public static CLICommand[] securityPolicyCommandsArray = new CLICommand[] { securityPolicyCreateCommand,
            securityPolicyModifyCommand, securityPolicyListCommand, securityPolicyInfoCommand, securityPolicyImportCommand,
            securityPolicyExportCommand, securityPolicyAttachCommand};

    /**
     * Parent node that only prints usage and routes to the subcommands in
     * securityPolicyCommandsArray.
     */
    public static CLICommand securityPolicyCommands = new CLICommand("policy", "policy",
            CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE, securityPolicyCommandsArray)
            .setShortUsage("security policy [create|modify|attach|info|list|import|export]");

    UnixUserGroupHelper uInfo = null;


    public SecurityPolicyCommands(ProcessedInput input, CLICommand cliCommand) throws CLIProcessingException {
        super(input, cliCommand);
    }

    /**
     * Prepares RPC before any request is sent; a negative port or any exception from
     * Rpc.initialize is only logged, and the command goes on to attempt its RPCs anyway.
     */
    void init() throws CLIProcessingException {
        uInfo = new UnixUserGroupHelper();
        try {
            // Zero, zero and null are passed straight through to Rpc.initialize; only a negative
            // return is treated as failure.
            int port = Rpc.initialize(0, 0, null);
            if (port < 0) {
                throw new IOException("Error in RPC init");
            }
        } catch (Exception e) {
            LOG.error("Exception while initializing RPC " + e);
        }
    }

    /**
     * Single entry point for every subcommand: it initialises RPC and the user/group helper, then
     * dispatches case-insensitively on the command name. Exceptions from create, modify, attach
     * and info are wrapped in CLIProcessingException, while list is called outside any try block.
     */
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        LOG.debug("Processing::executeRealCommand");
        // Runs on every invocation, so each subcommand starts with RPC initialised and a fresh
        // uInfo.
        init();
        userInfo = new UnixUserGroupHelper();
        // Dispatch order does not matter because the names are distinct; a name matching none of
        // them falls through to the final failure text.
        if (cliCommand.getCommandName().equalsIgnoreCase("list")) {
            return securityPolicyList();
        } else if (cliCommand.getCommandName().equalsIgnoreCase("create")) {
            try {
                return securityPolicyCreate();
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } else if (cliCommand.getCommandName().equalsIgnoreCase("modify")) {
            try {
                return securityPolicyModify();
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } else if (cliCommand.getCommandName().equalsIgnoreCase("attach")) {
            try {
                return securityPolicyAttach();
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } else if (cliCommand.getCommandName().equalsIgnoreCase("info")) {
            try {
                return securityPolicyInfo();
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } else if (cliCommand.getCommandName().equalsIgnoreCase("import")) {
            try {
                importSecurityPolicy();
            } catch(FileNotFoundException e) {
                return new TextCommandOutput("Invalid filename".getBytes());
            } catch(IOException e) {
                throw new CLIProcessingException("IOException", e);
            } catch(CLIProcessingException e) {
                throw new CLIProcessingException("CLIProcessingException", e);
            } catch(Exception e) {
                throw new CLIProcessingException("Exception", e);
            }
            // Import writes its progress straight to stdout, so the framework output is empty on
            // success.
            return new TextCommandOutput("".getBytes());
        } else if (cliCommand.getCommandName().equalsIgnoreCase("export")) {
            try {
                // Switches processResponse into print mode; the list output itself is discarded
                // and an empty text output is returned.
                export = true;
                securityPolicyList();
            } catch(CLIProcessingException e) {
                throw new CLIProcessingException("CLIProcessingException", e);
            } catch(Exception e) {
                throw new CLIProcessingException("FileName Exception", e);
            }
            return new TextCommandOutput("".getBytes());
        } else {
            // Reached only for a name that is not one of the seven registered subcommands.
            return new TextCommandOutput("Security policy command failed".getBytes());
        }
    }

    /**
     * Replays an export file line by line. Each line's {key value} groups become " -key value"
     * options, the policy id from the line is looked up, and then a create process runs when the
     * id is unknown (ENOENT) or a modify process runs when the id exists under the same name. Any
     * other lookup status, or a null lookup reply, prints an error and stops the whole import,
     * leaving later lines unprocessed.
     */
    private void importSecurityPolicy() throws Exception {
        String fileName = getParamTextValue("filename", 0).trim();
        Scanner fileScanner = new Scanner(new File(fileName));
        try {
        String cmdCreate = "maprcli security policy create";
        String cmdModify = "maprcli security policy modify";
        String subcmd = "";
        String polName = "";
        int polId = 0; 
        String singleKeyVal = "";
        Process p = null;
        // Passed as the complete environment of each child process, which lets the child accept
        // the hidden id/version/ctime/mtime/dataauditopsval options.
        String []envp = {MAPR_SECURITY_POLICY_IMPORT+"=TRUE"};
        // These three values are reset for each line, so a line that carries no id token looks up
        // id 0, which sends neither a name nor an id in the lookup request.
        while(fileScanner.hasNext()){
            subcmd = "";
            polId = 0;
            polName = "";
            Scanner lineScanner = new Scanner(fileScanner.nextLine());
            // Braces are the only delimiters, so "{{id 5}{name p1}}" yields the tokens "id 5" and
            // "name p1" plus empty strings between adjacent braces.
            lineScanner.useDelimiter("\\{|\\}");
            while(lineScanner.hasNext()){
                singleKeyVal = lineScanner.next();
                // Empty tokens come from consecutive braces such as "{{" or "}{", and they are
                // dropped.
                if(singleKeyVal.isEmpty()) {
                    continue;
                }
                // Each group becomes one option, so the tokens above build " -id 5 -name p1";
                // quoted values keep their quotes for the StrTokenizer used when the process is
                // launched.
                subcmd = subcmd + " -" + singleKeyVal;
                // Only the first two whitespace-separated words are inspected, to capture the id
                // and name used for the lookup and the messages.
                String[] splitStr = singleKeyVal.split("\\s+");
                if(splitStr[0].equals(SECURITY_EXPORT_POLICY_ID_PARAM)) {
                    polId = Integer.parseInt(splitStr[1]);
                }
                if(splitStr[0].equals(SECURITY_POLICY_NAME_PARAM)) {
                    polName = splitStr[1];
                }
            }
            // Blank lines or lines made only of braces produce no command and are skipped.
            if(!subcmd.isEmpty()) {
                // Matching on id rather than name lets import recognise a policy that kept its id.
                PolicyServerProto.LookupSecurityPolicyResponse resp = securityPolicyLookupById(null, getUserCredentials(), polId);
                if(resp == null) {
                    System.out.println("Error: Unable to reach PolicyServer");
                    return;
                } else if (resp.getStatus() == Errno.ENOENT) {
                    // The line is split into words at blanks outside quotes, and run without a shell.
                    p = Runtime.getRuntime().exec(new StrTokenizer(cmdCreate+subcmd, StrMatcher.splitMatcher(), StrMatcher.quoteMatcher()).getTokenArray(), envp);
                    // Waits for the child so that policies are imported one at a time and in file
                    // order, and reports success or failure from its exit code.
                    if(p != null) {
                        int retChild = p.waitFor();
                        if(retChild == 0) {
                            System.out.println("Importing policy "+polName);
                        } else {
                            System.out.println("Error while Importing, policy "+polName);
                        }
                    }
                    LOG.info("Policy import successfull: "+cmdCreate+subcmd);
                } else if (resp.getStatus() == 0) {
                    // An existing id is modified only when the stored name equals the name in the
                    // file; if the names differ the line is skipped without any message.
                    if(resp.getProperties(0).getPolicyName().equals(polName) == true) {
                        p = Runtime.getRuntime().exec(new StrTokenizer(cmdModify+subcmd, StrMatcher.splitMatcher(), StrMatcher.quoteMatcher()).getTokenArray(), envp);
                        if(p != null) {
                            int retChild = p.waitFor();
                            if(retChild == 0) {
                                System.out.println("Importing policy "+polName);
                            } else { 
                                System.out.println("Error while Importing, policy "+polName);
                            }
                        }
                        LOG.info("Policy import successfull: "+cmdModify+subcmd);
                    }
                } else {
                    // Any other lookup status aborts the import, leaving the rest of the file
                    // unprocessed.
                    System.out.println("Error: Importing Security Policy "+polName);
                    return;
                }
            }
        }
        } finally {
            // Closes the file whether the loop finishes, returns early or throws.
            fileScanner.close();
        }
    }  
    /**
     * Prints one policy as a single stdout line in the brace format that importSecurityPolicy
     * reads back: an outer pair of braces holding "{key value}" groups whose keys are the
     * create/modify option names. Only fields present in the message are written. ACE expressions
     * are converted to infix and wrapped in single quotes, and the description in double quotes,
     * so the tokenizer on import keeps embedded spaces together.
     */
    private void exportSecPol(Common.SecurityPolicyProperties s) {
        System.out.print("{");
        if(s.hasPolicyId())
            System.out.print("{id "+s.getPolicyId()+"}");
        if(s.hasPolicyName())
            System.out.print("{name "+s.getPolicyName()+"}");
        if(s.hasDescription())
            System.out.print("{description \""+s.getDescription()+"\"}");
        if(s.hasPolicyVersion())
            System.out.print("{version "+s.getPolicyVersion()+"}");
        if(s.hasCtime())
            System.out.print("{ctime "+s.getCtime()+"}");
        if(s.hasMtime())
            System.out.print("{mtime "+s.getMtime()+"}");
        if(s.hasWireSecurityEnabled())
            System.out.print("{wiresecurityenabled "+s.getWireSecurityEnabled()+"}");
        if(s.hasAuditDataAccess())
            System.out.print("{auditenabled "+s.getAuditDataAccess()+"}");
        // The raw disabled-operations value is written under the hidden dataauditopsval key, so
        // import can restore it without going through the +op/-op text form.
        if(s.hasFsAuditDisabledOperations())
            System.out.print("{dataauditopsval "+s.getFsAuditDisabledOperations()+"}");
        // Each file ACE is written under the option that sets its access type, so readfileace,
        // writefileace and the rest round-trip to the same entry on import.
        if(s.hasFileAces() == true) {
            for (Common.FileACE aceEntry : s.getFileAces().getAcesList()) {
                Common.FSAccessType accessType = aceEntry.getAccessType();
                String aceParam = "";

                if (accessType == Common.FSAccessType.AceRead) {
                    aceParam = ACE_READFILE_PARAM;
                } else if (accessType == Common.FSAccessType.AceWrite) {
                    aceParam = ACE_WRITEFILE_PARAM;
                } else if (accessType == Common.FSAccessType.AceExecute) {
                    aceParam = ACE_EXECUTEFILE_PARAM;
                } else if (accessType == Common.FSAccessType.AceReadDir) {
                    aceParam = ACE_READDIR_PARAM;
                } else if (accessType == Common.FSAccessType.AceAddChild) {
                    aceParam = ACE_ADDCHILD_PARAM;
                } else if (accessType == Common.FSAccessType.AceDeleteChild) {
                    aceParam = ACE_DELETECHILD_PARAM;
                } else if (accessType == Common.FSAccessType.AceLookupDir) {
                    aceParam = ACE_LOOKUPDIR_PARAM;
                }
                if (aceParam.length() > 0) {
                    try {
                        // A failure converting one expression prints a message and continues with
                        // the next entry, so the line still closes.
                        System.out.print("{"+aceParam+" '"+ AceHelper.toInfix(aceEntry.getBoolExp().toStringUtf8())+"'}");
                    } catch (Exception e) {
                        System.out.println("Exception while parsing ACE's");
                    }
                } else {
                    Assert.assertNotNull(null);
                }
            }
        }

        // DB/stream ACEs use the same per-type mapping, covering readdb, writedb, traversedb and
        // unmaskedreaddb.
        if(s.getDbStreamAcesCount() > 0) {
            for (Common.DBStreamAceEntry aceEntry : s.getDbStreamAcesList()) {
                Common.DBStreamAccessType accessType = aceEntry.getAccessType();
                String aceParam = "";

                if (accessType == Common.DBStreamAccessType.AceReadDB) {
                    aceParam = ACE_READDB_PARAM;
                } else if (accessType == Common.DBStreamAccessType.AceWriteDB) {
                    aceParam = ACE_WRITEDB_PARAM;
                } else if (accessType == Common.DBStreamAccessType.AceTraverse) {
                    aceParam = ACE_TRAVERSEDB_PARAM;
                } else if (accessType == Common.DBStreamAccessType.AceUnmaskedReadDB) {
                    aceParam = ACE_UNMASKED_READ_PARAM;
                }
                if (aceParam.length() > 0) {
                    try {
                        System.out.print("{"+aceParam+" '"+ AceHelper.toInfix(aceEntry.getExpr().toStringUtf8())+"'}");
                    } catch (Exception e) {
                        System.out.println("Exception while parsing ACE's");
                    }
                } else {
                    Assert.assertNotNull(null);
                }
            }
        }

        try{
            // Convenience read/write ACEs are written separately from the per-type entries when
            // the stored properties carry them.
            if (s.hasReadAces() == true) {
                System.out.print("{readaces '"+ AceHelper.toInfix(s.getReadAces().toStringUtf8())+"'}");
            }
            if (s.hasWriteAces() == true) {
                System.out.print("{writeaces '"+ AceHelper.toInfix(s.getWriteAces().toStringUtf8())+"'}");
            }
        } catch (Exception e) {
            System.out.println("Exception while parsing ACE's");
        }
        CLDBProto.SecureObjectType objType = CLDBProto.SecureObjectType.OBJECT_TYPE_SECURITYPOLICY;
        // Uses the ACL formatter's short form and rebuilds the user and group option strings from
        // its output nodes.
        if(s.hasAcl()) {
            Security.AccessControlList acl = s.getAcl();
            List<Integer> unknownUids = new ArrayList<Integer>();
            List<Integer> unknownGids = new ArrayList<Integer>();
            CommandOutput.OutputHierarchy outAcl = AclCommands.formatAcl(acl, objType, "short", userInfo, unknownUids, unknownGids);
            boolean isUser = false;
            boolean isGroup = false;
            String userList = "";
            String groupList = "";
            // Walks the children of each output node in order, relying on each principal node
            // being followed by its permissions node.
            for (CommandOutput.OutputHierarchy.OutputNode b : outAcl.getOutputNodes()) {
                for (CommandOutput.OutputHierarchy.OutputNode c : b.getChildren()) {
                    String outNode = c.getValue().toString();
                    // A "User x" value contributes " x:" and a "Group y" value contributes " y:"
                    // (the prefix plus its space is cut off); the flag records which list the next
                    // permissions node completes.
                    if(outNode.startsWith("User")) {
                        userList = userList+ " "+outNode.substring(5)+":";
                        isUser = true;
                    } else if(outNode.startsWith("Group")) {
                        groupList = groupList+ " "+outNode.substring(6)+":";
                        isGroup = true;
                    } else if(isUser == true) {
                        userList = userList+outNode.substring(1,outNode.length()-1).replaceAll("\\s","");
                        isUser = false;
                    } else if(isGroup == true) {
                        groupList = groupList+outNode.substring(1,outNode.length()-1).replaceAll("\\s","");
                        isGroup = false;
                    }
                }
            }
            // Prints "{user u1:r,fc}" style groups, which import turns into "-user u1:r,fc".
            if(userList.isEmpty() == false)
                System.out.print("{user"+userList+"}");
            if(groupList.isEmpty() == false)
                System.out.print("{group"+groupList+"}");
        }

        // Tagging and access control are written last, in the form the create/modify options
        // accept, for example "{accesscontrol Armed}".
        if(s.hasTaggingAllowed()) {
            System.out.print("{allowtagging "+s.getTaggingAllowed()+"}");
        }
        if(s.hasAccessControl()) {
            System.out.print("{accesscontrol "+s.getAccessControl()+"}");
        }

        // Closes the outer brace and ends the line, giving exactly one line per policy.
        System.out.println("}");
    }
    /**
     * Id-only lookup; passing a null name means only the id goes into the request, and an id of 0
     * adds nothing.
     */
    public static PolicyServerProto.LookupSecurityPolicyResponse securityPolicyLookupById(String cluster, Security.CredentialsMsg creds, int securityPolicyId)
              throws CLIProcessingException, MaprSecurityException {
        return securityPolicyLookup(cluster, creds, null, securityPolicyId);
    }

    /**
     * Name-only lookup; the id argument of 0 means no id is added to the request.
     */
    public static PolicyServerProto.LookupSecurityPolicyResponse securityPolicyLookupByName(String cluster, Security.CredentialsMsg creds, String securityPolicy)
              throws CLIProcessingException, MaprSecurityException {
        return securityPolicyLookup(cluster, creds, securityPolicy, 0);
    }

    /**
     * Sends one LookupSecurityPolicy request, to the named cluster or the current one when cluster
     * is null, and parses the reply. Asking for both a name and a nonzero id returns a locally
     * built EINVAL response without any RPC. A null reply, or any failure other than
     * MaprSecurityException, becomes a CLIProcessingException.
     */
    public static PolicyServerProto.LookupSecurityPolicyResponse securityPolicyLookup(String cluster, Security.CredentialsMsg creds, String securityPolicy, int securityPolicyId)
              throws CLIProcessingException, MaprSecurityException {
        byte[] data = null;
        PolicyServerProto.LookupSecurityPolicyRequest.Builder securityPolicyInfoBuilder =
                PolicyServerProto.LookupSecurityPolicyRequest.newBuilder().setCreds(creds);
        if (securityPolicy != null) {
            // The name-plus-id case is rejected before anything is sent.
            if (securityPolicyId != 0) {
                LOG.error("Found both id and name in lookup request, terminating.");
                PolicyServerProto.LookupSecurityPolicyResponse.Builder resp = PolicyServerProto.LookupSecurityPolicyResponse.newBuilder();
                return resp.setStatus(Errno.EINVAL).build();
            } else {
                securityPolicyInfoBuilder.addPolicyNames(securityPolicy);
            }
        }
        // An id of 0 is treated as "no id", so 0 can never be looked up by id.
        if (securityPolicyId != 0) {
            securityPolicyInfoBuilder.addPolicyIds(securityPolicyId);
        }

        PolicyServerProto.LookupSecurityPolicyRequest securityPolicyInfo = securityPolicyInfoBuilder.build();

        try {
            // Chooses the cluster-targeted overload when a cluster name is given and the default
            // overload otherwise.
            if (cluster != null) {
                LOG.info("securityPolicyLookup(): Sending request to cluster " + cluster);
                data = PolicyServerRpcCommonUtils.getInstance().sendRequestToPolicyServer(cluster,
                        PolicyServerProto.SecurityPolicyProc.LookupSecurityPolicyProc.getNumber(), securityPolicyInfo,
                        PolicyServerProto.LookupSecurityPolicyResponse.class);
            } else {
                LOG.info("securityPolicyLookup(): Sending request to current cluster");
                data = PolicyServerRpcCommonUtils.getInstance().sendRequestToPolicyServer(
                        PolicyServerProto.SecurityPolicyProc.LookupSecurityPolicyProc.getNumber(), securityPolicyInfo,
                        PolicyServerProto.LookupSecurityPolicyResponse.class);
            }

            // A null reply means the RPC produced no data; it is thrown here and then rewrapped by
            // the generic catch below.
            if (data == null) {
                throw new CLIProcessingException("Exception while processing RPC");
            }
            return PolicyServerProto.LookupSecurityPolicyResponse.parseFrom(data);
        } catch (MaprSecurityException  e) {
            throw e;
        } catch (Exception e) {
            throw new CLIProcessingException("Exception doing security policy lookup to PolicyServer, " + e.getLocalizedMessage());
        }
    }

    /**
     * Builds and sends a SecurityPolicyCreateRequest. Checks run in a fixed order and the first
     * failure returns an error output: name, hidden-option gate, exclusive read/write ACE options,
     * and an existence lookup that must not succeed. Then come the optional fields, the audit-op
     * rules, the ACEs and the ACL. Nothing is sent to the server until every check has passed.
     */
    CommandOutput securityPolicyCreate() throws Exception {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        String cluster = null;
        // Kept for the existence lookup; the final send re-reads the parameter itself.
        if (isParamPresent("cluster")) {
            cluster = getParamTextValue("cluster", 0);
        }

        if (!isParamPresent(SECURITY_POLICY_NAME_PARAM)) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Missing security policy name in the command to create security policy").setField(SECURITY_POLICY_NAME_PARAM));
            return output;
        }

        // The name is trimmed before validation and use, so " p1 " creates "p1".
        String securityPolicyName = getParamTextValue(SECURITY_POLICY_NAME_PARAM, 0).trim();

        StringBuilder errmsg = new StringBuilder();
        // Rejects null, over-length names and names with characters outside letters, digits, "-"
        // and "_".
        if (!isValidSecurityPolicyName(securityPolicyName, errmsg)) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, errmsg.toString()));
            return output;
        }

        // The export-only options are accepted only while importing policies
        if (((isParamPresent(SECURITY_EXPORT_POLICY_ID_PARAM) || isParamPresent(SECURITY_EXPORT_POLICY_VERSION_PARAM) ||
              isParamPresent(SECURITY_EXPORT_POLICY_CTIME_PARAM) || isParamPresent(SECURITY_EXPORT_POLICY_MTIME_PARAM) ||
              isParamPresent(EXPORT_DATA_AUDIT_OPS_VAL_PARAM)) && (System.getenv(MAPR_SECURITY_POLICY_IMPORT) == null))) {
          // Prints usage together with the error because the hidden options are not in the shown
          // usage text.
          out.addMessage(getCommandUsage());
          out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Invalid option"));
          return output;
        }

        // readaces fills readfile, executefile, readdir, lookupdir, readdb and traversedb, so
        // giving any of those alongside it would produce two entries of the same type.
        if (isParamPresent(ACE_READ_PARAM)) {
            if (isParamPresent(ACE_READFILE_PARAM) || isParamPresent(ACE_EXECUTEFILE_PARAM) ||
                    isParamPresent(ACE_READDIR_PARAM) || isParamPresent(ACE_LOOKUPDIR_PARAM) ||
                    isParamPresent(ACE_READDB_PARAM) || isParamPresent(ACE_TRAVERSEDB_PARAM)) {
                out.addError(new CommandOutput.OutputHierarchy.
                        OutputError(Errno.EINVAL,
                                "The " + ACE_READ_PARAM + " option cannot be specified " +
                                        "with any other read ACE options").setField(ACE_READ_PARAM));
                return output;
            }
        }

        // writeaces fills writefile, addchild, deletechild and writedb, so those cannot be
        // combined with it.
        if (isParamPresent(ACE_WRITE_PARAM)) {
            if (isParamPresent(ACE_WRITEFILE_PARAM) || isParamPresent(ACE_ADDCHILD_PARAM) ||
                    isParamPresent(ACE_DELETECHILD_PARAM) || isParamPresent(ACE_WRITEDB_PARAM)) {
                out.addError(new CommandOutput.OutputHierarchy.
                        OutputError(Errno.EINVAL,
                                "The " + ACE_WRITE_PARAM + " option cannot be specified " +
                                        "with any other write ACE options").setField(ACE_WRITE_PARAM));
                return output;
            }
        }

        PolicyServerProto.SecurityPolicyCreateRequest.Builder securityPolicyCreate =
                PolicyServerProto.SecurityPolicyCreateRequest.newBuilder();

        // All optional fields below are added to this builder; the name is always present.
        Common.SecurityPolicyProperties.Builder spProps = Common.SecurityPolicyProperties.newBuilder().setPolicyName(securityPolicyName);

        // Any lookup status of 0 means the name is taken and yields EEXIST; any other status,
        // including errors, lets create proceed.
        PolicyServerProto.LookupSecurityPolicyResponse spLookupResp =
                securityPolicyLookupByName(cluster, getUserCredentials(), securityPolicyName);
        if (spLookupResp.hasStatus() && spLookupResp.getStatus() == 0) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EEXIST, "Security policy " + securityPolicyName + " already exists"));
            return output;
        }

        // These fields reach here only under import, because of the environment gate above.
        if(isParamPresent(SECURITY_EXPORT_POLICY_ID_PARAM)) {
            spProps.setPolicyId(getParamIntValue(SECURITY_EXPORT_POLICY_ID_PARAM,0));
        }
        if(isParamPresent(SECURITY_EXPORT_POLICY_VERSION_PARAM)) {
            spProps.setPolicyVersion(getParamIntValue(SECURITY_EXPORT_POLICY_VERSION_PARAM,0));
        }
        if(isParamPresent(SECURITY_EXPORT_POLICY_CTIME_PARAM)) {
            spProps.setCtime(getParamLongValue(SECURITY_EXPORT_POLICY_CTIME_PARAM,0));
        }
        if(isParamPresent(SECURITY_EXPORT_POLICY_MTIME_PARAM)) {
            spProps.setMtime(getParamLongValue(SECURITY_EXPORT_POLICY_MTIME_PARAM,0));
        }

        // The trimmed text is validated, but the value stored is re-read from the parameter
        // without trimming.
        if (isParamPresent(DESCRIPTION_PARAM)) {
            String desc = getParamTextValue(DESCRIPTION_PARAM, 0).trim();
            errmsg = new StringBuilder();
            if (!isValidSecurityPolicyDescription(desc, errmsg)) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, errmsg.toString()));
                return output;
            }
            spProps.setDescription(getParamTextValue(DESCRIPTION_PARAM, 0));
        }

        if (isParamPresent(ALLOW_TAGGING_PARAM)) {
            boolean allowTagging = getParamBooleanValue(ALLOW_TAGGING_PARAM, 0);
            spProps.setTaggingAllowed(allowTagging);
        }

        // Matching is exact and case-sensitive, so "armed" prints usage and fails with EINVAL.
        if (isParamPresent(ACCESS_CONTROL_PARAM)) {
            String accessControl = getParamTextValue(ACCESS_CONTROL_PARAM, 0);
            if (accessControl.equals("Armed")) {
                spProps.setAccessControl(Common.SecurityPolicyAccessControl.Armed);
            } else if (accessControl.equals("Disarmed")) {
                spProps.setAccessControl(Common.SecurityPolicyAccessControl.Disarmed);
            } else if (accessControl.equals("Denied")) {
                spProps.setAccessControl(Common.SecurityPolicyAccessControl.Denied);
            } else {
                out.addMessage(getCommandUsage());
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Invalid value for accesscontrol"));
                return output;
            }
        }

        if (isParamPresent(AUDIT_ENABLED_PARAM)) {
            boolean auditDataAccess = getParamBooleanValue(AUDIT_ENABLED_PARAM, 0);
            spProps.setAuditDataAccess(auditDataAccess);
        }

        if(isParamPresent(WIRE_SECURITY_ENABLED)) {
            boolean wireEncrypt = getParamBooleanValue(WIRE_SECURITY_ENABLED, 0);
            spProps.setWireSecurityEnabled(wireEncrypt);
        }
        // Filled by VolumeCommands.validateAndAddFsOperations from the dataauditops text; a false
        // return from it rejects the text with EINVAL.
        List<Common.FSAuditOperations> fsAuditEnableOperations = new ArrayList<Common.FSAuditOperations>();
        List<Common.FSAuditOperations> fsAuditDisableOperations = new ArrayList<Common.FSAuditOperations>();
        if (isParamPresent(DATA_AUDIT_OPS_PARAM)) {
            String fsOperations = getParamTextValue(DATA_AUDIT_OPS_PARAM, 0);
            if(!VolumeCommands.validateAndAddFsOperations (fsAuditEnableOperations, fsAuditDisableOperations, fsOperations, true)) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL,"Invalid " + DATA_AUDIT_OPS_PARAM + " text specified, text = " + fsOperations));
                return output;
            }
        } else if(isParamPresent(EXPORT_DATA_AUDIT_OPS_VAL_PARAM)) {
            // The raw value from an export is used only when no dataauditops text was given.
            spProps.setFsAuditDisabledOperations(getParamLongValue(EXPORT_DATA_AUDIT_OPS_VAL_PARAM,0));
        }
        // An enable list holding AuditAll must hold nothing else, so "+all" combined with another
        // "+op" fails; the disable list follows the same rule.
        if (fsAuditEnableOperations.contains(Common.FSAuditOperations.AuditAll) && fsAuditEnableOperations.size() > 1) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL,"When specifying +all, "
                    + " cannot enable any other operation"));
            return output;
        }
        if (fsAuditDisableOperations.contains(Common.FSAuditOperations.AuditAll) && fsAuditDisableOperations.size() > 1) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL,"When specifying -all, "
                    + " cannot disable any other operation"));
            return output;
        }
        // Create accepts only one direction of audit change, so a text that produced both enabled
        // and disabled operations is rejected.
        if ((fsAuditEnableOperations.size() > 0) && (fsAuditDisableOperations.size() > 0)) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL,"Cannot mix enable and disable dataaudit ops"));
            return output;
        }
        // Either list may be empty here; adding an empty list leaves the repeated field unset.
        securityPolicyCreate.addAllFsAuditEnabledOperations(fsAuditEnableOperations);
        securityPolicyCreate.addAllFsAuditDisabledOperations(fsAuditDisableOperations);

        Common.FileACEs.Builder fileAcesBuilder = Common.FileACEs.newBuilder();
        List<Common.DBStreamAceEntry> dbAcesBuilder = new ArrayList<Common.DBStreamAceEntry>();

        // A negative return means an ACE expression failed to parse and buildAces has already
        // added the error.
        if (buildAces(fileAcesBuilder, dbAcesBuilder, out) < 0) {
            return output;
        }

        // The file and DB ACE collections are attached only when buildAces has raised the
        // corresponding flag.
        if(fileAcesUpdated == true)
            spProps.setFileAces(fileAcesBuilder);

        if(dbAcesUpdated == true)
            spProps.addAllDbStreamAces(dbAcesBuilder);


        // Both user and group entries go into one ACL, which is attached only if at least one of
        // the two options was given.
        Security.AccessControlList.Builder aclBuilder = Security.AccessControlList.newBuilder();
        boolean principalPresent = false;

        CLDBProto.SecureObjectType objType = CLDBProto.SecureObjectType.OBJECT_TYPE_SECURITYPOLICY;

        if (isParamPresent(UID_PARAM_NAME)) {
            principalPresent = true;
            ProcessedInput.Parameter param = input.getParameterByName(UID_PARAM_NAME);
            List<String> values = param.getParamValues();
            // The true flag marks user principals and false marks group principals; a null result
            // means a value could not be converted and fails with error code 10003.
            List<Security.AclEntry> elements = AclCommands.actionsToAcls(values, userInfo, objType, true, out);
            if (elements == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10003,
                        "Acl set failed - invalid list of user permissions, valid permissions are: [r, a, fc]").setField(UID_PARAM_NAME));
                output.setOutput(out);
                return output;
            }
            aclBuilder.addAllAcl(elements);
        }

        if (isParamPresent(GID_PARAM_NAME)) {
            principalPresent = true;
            ProcessedInput.Parameter param = input.getParameterByName(GID_PARAM_NAME);
            List<String> values = param.getParamValues();
            List<Security.AclEntry> elements = AclCommands.actionsToAcls(values, userInfo, objType, false, out);
            if (elements == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10003,
                        "Acl set failed - invalid list of group permissions, valid permissions are: [r, a, fc]").setField(GID_PARAM_NAME));
                output.setOutput(out);
                return output;
            }
            aclBuilder.addAllAcl(elements);
        }

        // Without -user or -group the properties carry no ACL at all.
        if (principalPresent) {
            spProps.setAcl(aclBuilder);
        }

        byte[] data = null;
        // The finished properties pass through AceUtil.compactSecurityPolicyAces before sending;
        // modify sends its properties without this step.
        Common.SecurityPolicyProperties newSpProp = AceUtil.compactSecurityPolicyAces(spProps.build());
        securityPolicyCreate.setProperties(newSpProp);
        securityPolicyCreate.setCreds(getUserCredentials());

        // The request goes to the named cluster's policy server when -cluster is present, and to
        // the default one otherwise.
        if (isParamPresent("cluster")) {
            data = PolicyServerRpcCommonUtils.getInstance().sendRequestToPolicyServer(getParamTextValue("cluster", 0),
                    PolicyServerProto.SecurityPolicyProc.SecurityPolicyCreateProc.getNumber(), securityPolicyCreate.build(),
                    PolicyServerProto.SecurityPolicyCreateResponse.class);
        } else {
            data = PolicyServerRpcCommonUtils.getInstance().sendRequestToPolicyServer(
                    PolicyServerProto.SecurityPolicyProc.SecurityPolicyCreateProc.getNumber(), securityPolicyCreate.build(),
                    PolicyServerProto.SecurityPolicyCreateResponse.class);
        }

        // A null reply is reported as a connection failure to the policy server, with error code
        // 10009.
        if (data == null) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the PolicyServer. Check if PolicyServer is up and running."));
            return output;
        }

        // A nonzero status becomes an error tagged with the name field, with the server's errMsg
        // appended when present.
        PolicyServerProto.SecurityPolicyCreateResponse resp = PolicyServerProto.SecurityPolicyCreateResponse.parseFrom(data);
        if (resp.getStatus() == 0) {
            out.addMessage("Successfully created security policy '" + securityPolicyName + "'");
        } else {
            String errMsg = "Security policy create of " + securityPolicyName + " failed";
            if (resp.hasErrMsg()) {
                errMsg += ": " + resp.getErrMsg();
            }
            out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), errMsg).setField(SECURITY_POLICY_NAME_PARAM)
                    .setFieldValue(securityPolicyName));
        }
        return output;
    }

    /**
     * Builds and sends a SecurityPolicyUpdateRequest with only the fields the user supplied.
     * Validation follows the create pattern, but the policy must already exist. Audit-operation
     * handling also differs: it allows disabledataauditops and a replace flag, and it rejects only
     * an operation that appears in both the enable and disable lists.
     */
    CommandOutput securityPolicyModify() throws Exception {
        String securityPolicyName = null;
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        String cluster = null;
        if (isParamPresent("cluster")) {
            cluster = getParamTextValue("cluster", 0);
        }

        if (!isParamPresent(SECURITY_POLICY_NAME_PARAM)) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Missing security policy name in the command to modify security policy").setField(SECURITY_POLICY_NAME_PARAM));
            return output;
        }

        // Unlike create, the name is not trimmed before validation, so surrounding spaces fail the
        // character check.
        securityPolicyName = getParamTextValue(SECURITY_POLICY_NAME_PARAM, 0);

        StringBuilder errmsg = new StringBuilder();
        if (!isValidSecurityPolicyName(securityPolicyName, errmsg)) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, errmsg.toString()));
            return output;
        }
        // The export-only options are accepted only while importing policies
        if (((isParamPresent(SECURITY_EXPORT_POLICY_ID_PARAM) || isParamPresent(SECURITY_EXPORT_POLICY_VERSION_PARAM) ||
              isParamPresent(SECURITY_EXPORT_POLICY_CTIME_PARAM) || isParamPresent(SECURITY_EXPORT_POLICY_MTIME_PARAM) ||
              isParamPresent(EXPORT_DATA_AUDIT_OPS_VAL_PARAM)) && (System.getenv(MAPR_SECURITY_POLICY_IMPORT) == null))) {
          out.addMessage(getCommandUsage());
          out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Invalid option"));
          return output;
        }

        if (isParamPresent(ACE_READ_PARAM)) {
            if (isParamPresent(ACE_READFILE_PARAM) || isParamPresent(ACE_EXECUTEFILE_PARAM) ||
                    isParamPresent(ACE_READDIR_PARAM) || isParamPresent(ACE_LOOKUPDIR_PARAM) ||
                    isParamPresent(ACE_READDB_PARAM) || isParamPresent(ACE_TRAVERSEDB_PARAM)) {
                out.addError(new CommandOutput.OutputHierarchy.
                        OutputError(Errno.EINVAL,
                                "The " + ACE_READ_PARAM + " option cannot be specified " +
                                        "with any other read ACE options").setField(ACE_READ_PARAM));
                return output;
            }
        }

        if (isParamPresent(ACE_WRITE_PARAM)) {
            if (isParamPresent(ACE_WRITEFILE_PARAM) || isParamPresent(ACE_ADDCHILD_PARAM) ||
                    isParamPresent(ACE_DELETECHILD_PARAM) || isParamPresent(ACE_WRITEDB_PARAM)) {
                out.addError(new CommandOutput.OutputHierarchy.
                        OutputError(Errno.EINVAL,
                                "The " + ACE_WRITE_PARAM + " option cannot be specified " +
                                        "with any other write ACE options").setField(ACE_WRITE_PARAM));
                return output;
            }
        }

        PolicyServerProto.SecurityPolicyUpdateRequest.Builder securityPolicyUpdate =
                PolicyServerProto.SecurityPolicyUpdateRequest.newBuilder();
        // Only options present on the command line are set on this builder, so omitted fields are
        // not included in the update.
        Common.SecurityPolicyProperties.Builder spProps = Common.SecurityPolicyProperties.newBuilder().setPolicyName(securityPolicyName);

        LOG.info("securityPolicyModify(): Verifying that " + securityPolicyName + " refers to an existing security policy");
        // The policy must exist; ENOENT gives "Non-existent security policy" and any other nonzero
        // status is reported with the server's message.
        PolicyServerProto.LookupSecurityPolicyResponse spLookupResp =
                securityPolicyLookupByName(cluster, getUserCredentials(), securityPolicyName);

        if (spLookupResp.hasStatus() && spLookupResp.getStatus() != 0) {
            if (spLookupResp.getStatus() == Errno.ENOENT) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.ENOENT, "Non-existent security policy"));
            } else {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(spLookupResp.getStatus(), spLookupResp.getErrMsg()));
            }
            return output;
        }

        // Hidden export fields, reachable only under import.
        if(isParamPresent(SECURITY_EXPORT_POLICY_ID_PARAM)) {
            spProps.setPolicyId(getParamIntValue(SECURITY_EXPORT_POLICY_ID_PARAM,0));
        }
        if(isParamPresent(SECURITY_EXPORT_POLICY_VERSION_PARAM)) {
            spProps.setPolicyVersion(getParamIntValue(SECURITY_EXPORT_POLICY_VERSION_PARAM,0));
        }
        if(isParamPresent(SECURITY_EXPORT_POLICY_CTIME_PARAM)) {
            spProps.setCtime(getParamLongValue(SECURITY_EXPORT_POLICY_CTIME_PARAM,0));
        }
        if(isParamPresent(SECURITY_EXPORT_POLICY_MTIME_PARAM)) {
            spProps.setMtime(getParamLongValue(SECURITY_EXPORT_POLICY_MTIME_PARAM,0));
        }

        if (isParamPresent(ALLOW_TAGGING_PARAM)) {
            boolean allowTagging = getParamBooleanValue(ALLOW_TAGGING_PARAM, 0);
            spProps.setTaggingAllowed(allowTagging);
        }

        if (isParamPresent(ACCESS_CONTROL_PARAM)) {
            String accessControl = getParamTextValue(ACCESS_CONTROL_PARAM, 0);
            if (accessControl.equals("Armed")) {
                spProps.setAccessControl(Common.SecurityPolicyAccessControl.Armed);
            } else if (accessControl.equals("Disarmed")) {
                spProps.setAccessControl(Common.SecurityPolicyAccessControl.Disarmed);
            } else if (accessControl.equals("Denied")) {
                spProps.setAccessControl(Common.SecurityPolicyAccessControl.Denied);
            } else {
                out.addMessage(getCommandUsage());
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Invalid value for accesscontrol"));
                return output;
            }
        }

        // Here the trimmed description is both validated and stored.
        if (isParamPresent(DESCRIPTION_PARAM)) {
            String description = getParamTextValue(DESCRIPTION_PARAM, 0).trim();
            errmsg = new StringBuilder();
            if (!isValidSecurityPolicyDescription(description, errmsg)) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, errmsg.toString()));
                return output;
            }
            spProps.setDescription(description);
        }

        if (isParamPresent(AUDIT_ENABLED_PARAM)) {
            boolean auditDataAccess = getParamBooleanValue(AUDIT_ENABLED_PARAM, 0);
            spProps.setAuditDataAccess(auditDataAccess);
        }

        if(isParamPresent(WIRE_SECURITY_ENABLED)) {
            boolean wireEncrypt = getParamBooleanValue(WIRE_SECURITY_ENABLED, 0);
            spProps.setWireSecurityEnabled(wireEncrypt);
        }

        // The two audit options are mutually exclusive on modify.
        if(isParamPresent(DISABLE_DATA_AUDIT_OPS_PARAM) && isParamPresent(DATA_AUDIT_OPS_PARAM)) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL,"either of " + DATA_AUDIT_OPS_PARAM + " or "+ DISABLE_DATA_AUDIT_OPS_PARAM + " can be used, but not both."));
            return output;
        }
        List<Common.FSAuditOperations> fsAuditEnableOperations = new ArrayList<Common.FSAuditOperations>();
        List<Common.FSAuditOperations> fsAuditDisableOperations = new ArrayList<Common.FSAuditOperations>();

        // disabledataauditops asks the server to replace the disabled set instead of merging into
        // it.
        if (isParamPresent(DISABLE_DATA_AUDIT_OPS_PARAM)) {
            String fsOperations = getParamTextValue(DISABLE_DATA_AUDIT_OPS_PARAM, 0);

            securityPolicyUpdate.setReplaceDisabledAuditOps(true);
            // An empty string is turned into an enable of AuditAll, so "-disabledataauditops ''"
            // with replace set re-enables every operation.
            if(fsOperations.equals("")) {
                fsAuditEnableOperations.add(Common.FSAuditOperations.AuditAll);
            } else if(!VolumeCommands.validateAndAddFsOperations (fsAuditEnableOperations, fsAuditDisableOperations, fsOperations, false)) {
                // Non-empty text is parsed with the flag set to false, and a false return from the
                // parser is rejected with EINVAL.
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL,"Invalid " + DISABLE_DATA_AUDIT_OPS_PARAM + " text specified, text = " + fsOperations));
                return output;
            }
        }
        else if (isParamPresent(DATA_AUDIT_OPS_PARAM)) {
            // dataauditops text is parsed with the flag set to true, the same call create uses.
            String fsOperations = getParamTextValue(DATA_AUDIT_OPS_PARAM, 0);
            if(!VolumeCommands.validateAndAddFsOperations (fsAuditEnableOperations, fsAuditDisableOperations, fsOperations, true)) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL,"Invalid " + DATA_AUDIT_OPS_PARAM + " text specified, text = " + fsOperations));
                return output;
            }
            // Unlike create, the raw exported value is applied only when dataauditops text is also
            // present.
            if (isParamPresent(EXPORT_DATA_AUDIT_OPS_VAL_PARAM)) {
                spProps.setFsAuditDisabledOperations(getParamLongValue(EXPORT_DATA_AUDIT_OPS_VAL_PARAM,0));
            }
        }
        // The same "+all alone" and "-all alone" rules as create apply to each list.
        if (fsAuditEnableOperations.contains(Common.FSAuditOperations.AuditAll) && fsAuditEnableOperations.size() > 1) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL,"When specifying +all, "
                    + " cannot enable any other operation"));
            return output;
        }
        if ( fsAuditDisableOperations.contains(Common.FSAuditOperations.AuditAll) && fsAuditDisableOperations.size() > 1) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL,"When specifying -all, "
                    + " cannot disable any other operation"));
            return output;
        }
        // Mixing directions is allowed on modify, but a single operation may not be both enabled
        // and disabled; "+read,-read" fails here.
        for(int i = 0; i < fsAuditEnableOperations.size(); i++) {
            if (fsAuditDisableOperations.contains(fsAuditEnableOperations.get(i))) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL,"Cannot specify an audit operation both for enable and disable"));
                return output;
            }
        }
        // Each list is added to the request only when non-empty, so an untouched direction stays
        // absent.
        if(fsAuditEnableOperations.size() > 0)
            securityPolicyUpdate.addAllFsAuditEnabledOperations(fsAuditEnableOperations);
        if(fsAuditDisableOperations.size() > 0)
            securityPolicyUpdate.addAllFsAuditDisabledOperations(fsAuditDisableOperations);
        for(Common.FSAuditOperations op: fsAuditEnableOperations) {
            LOG.debug("Enable Op = " + op.toString());
        }
        for(Common.FSAuditOperations op: fsAuditDisableOperations) {
            LOG.debug("Disable Op = " + op.toString());
        }


        Common.FileACEs.Builder fileAcesBuilder = Common.FileACEs.newBuilder();
        List<Common.DBStreamAceEntry> dbAcesBuilder = new ArrayList<Common.DBStreamAceEntry>();
        // Uses the same ACE parsing as create, and its errors are likewise already recorded in
        // out.
        if (buildAces(fileAcesBuilder, dbAcesBuilder, out) < 0) {
            return output;
        }

        if(fileAcesUpdated == true)
            spProps.setFileAces(fileAcesBuilder);
        if(dbAcesUpdated == true)
            spProps.addAllDbStreamAces(dbAcesBuilder);

        // The builder is created only when -user or -group is given, so the update carries an ACL
        // only when one was asked for.
        Security.AccessControlList.Builder aclBuilder = null;
        boolean principalPresent = false;

        CLDBProto.SecureObjectType objType = CLDBProto.SecureObjectType.OBJECT_TYPE_SECURITYPOLICY;

        if (isParamPresent(UID_PARAM_NAME)) {
            aclBuilder = Security.AccessControlList.newBuilder();
            principalPresent = true;
            ProcessedInput.Parameter param = input.getParameterByName(UID_PARAM_NAME);
            List<String> values = param.getParamValues();
            List<Security.AclEntry> elements = AclCommands.actionsToAcls(values, userInfo, objType, true, out);
            if (elements == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10003,
                        "Acl set failed - invalid list of user permissions, valid permissions are: [r, a, fc]").setField(UID_PARAM_NAME));
                output.setOutput(out);
                return output;
            }
            aclBuilder.addAllAcl(elements);
        }

        // Reuses the user builder if one exists, so user and group entries end up in the same ACL.
        if (isParamPresent(GID_PARAM_NAME)) {
            if (principalPresent == false) {
                aclBuilder = Security.AccessControlList.newBuilder();
                principalPresent = true;
            }
            ProcessedInput.Parameter param = input.getParameterByName(GID_PARAM_NAME);
            List<String> values = param.getParamValues();
            List<Security.AclEntry> elements = AclCommands.actionsToAcls(values, userInfo, objType, false, out);
            if (elements == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10003,
                        "Acl set failed - invalid list of group permissions, valid permissions are: [r, a, fc]").setField(GID_PARAM_NAME));
                output.setOutput(out);
                return output;
            }
            aclBuilder.addAllAcl(elements);
        }
        if (principalPresent) {
            spProps.setAcl(aclBuilder);
        }

        byte[] data = null;
        // The properties are sent as built, without compactSecurityPolicyAces.
        securityPolicyUpdate.setProperties(spProps.build());
        securityPolicyUpdate.setCreds(getUserCredentials());

        // Same routing as create: named cluster or default policy server.
        if (isParamPresent("cluster")) {
            data = PolicyServerRpcCommonUtils.getInstance().sendRequestToPolicyServer(getParamTextValue("cluster", 0),
                    PolicyServerProto.SecurityPolicyProc.SecurityPolicyUpdateProc.getNumber(), securityPolicyUpdate.build(),
                    PolicyServerProto.SecurityPolicyUpdateResponse.class);
        } else {
            data = PolicyServerRpcCommonUtils.getInstance().sendRequestToPolicyServer(
                    PolicyServerProto.SecurityPolicyProc.SecurityPolicyUpdateProc.getNumber(), securityPolicyUpdate.build(),
                    PolicyServerProto.SecurityPolicyUpdateResponse.class);
        }

        if (data == null) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Cannot connect to the policy server"));
            return output;
        }

        // Status 0 reports success; otherwise the status and any errMsg are reported against the
        // name field.
        PolicyServerProto.SecurityPolicyUpdateResponse resp = PolicyServerProto.SecurityPolicyUpdateResponse.parseFrom(data);
        if (resp.getStatus() == 0) {
            out.addMessage("Successfully updated security policy '" + securityPolicyName + "'");
        } else {
            String errMsg = "Security policy update of " + securityPolicyName + " failed";
            if (resp.hasErrMsg()) {
                errMsg += ": " + resp.getErrMsg();
            }
            out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), errMsg).setField(SECURITY_POLICY_NAME_PARAM)
                    .setFieldValue(securityPolicyName));
        }
        return output;
    }

    /**
     * Sends one bulk attach request to CLDB that pairs every listed policy with every listed
     * volume. Policy names are checked locally and volume names are passed through unchecked.
     * Success or failure comes back as a single status for the whole request.
     */
    CommandOutput securityPolicyAttach() throws Exception {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        // Both lists are required; the error is tagged with the name field even though the option
        // is called securitypolicy.
        if (!(isParamPresent(POLICY_LIST_PARAM) && isParamPresent(VOLUME_NAME_PARAM))) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Missing security policy name/volume name in the command to attach security policy").setField(SECURITY_POLICY_NAME_PARAM));
            return output;
        }
        String clusterName = null;
        if (isParamPresent("cluster")) {
            clusterName = getParamTextValue("cluster", 0);
        }
        String polList = getParamTextValue(POLICY_LIST_PARAM, 0);
        String volList = getParamTextValue(VOLUME_NAME_PARAM, 0);
        StringBuilder errmsg = new StringBuilder();

        // Splits on commas without trimming, so "p1, p2" produces " p2", which then fails name
        // validation.
        List<String> secPolicyList = new ArrayList<String>(Arrays.asList(polList.split(",")));
        List<String> volsList = new ArrayList<String>(Arrays.asList(volList.split(",")));
        // The first invalid name stops the command before anything is sent.
        for (String securityPolicyName: secPolicyList) {
            if (!isValidSecurityPolicyName(securityPolicyName, errmsg)) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, errmsg.toString()));
                return output;
            }
        }
        // Carries the names as given; CLDB resolves them.
        CLDBProto.SecurityPolicyBulkAttachRequest attachReq =
                CLDBProto.SecurityPolicyBulkAttachRequest.newBuilder()
                        .addAllPolicyNames(secPolicyList)
                        .addAllVolumeNames(volsList).build();

        byte[] data = null;
        try {
            // CLDB is addressed by its program id, on the named cluster or the local one.
            if (clusterName != null) {
                LOG.info("securityPolicyAttach(): Sending request to cluster " + clusterName);
                data = CLDBRpcCommonUtils.getInstance().sendRequest(clusterName, Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.SecurityPolicyBulkAttachProc.getNumber(),
                        attachReq, CLDBProto.SecurityPolicyBulkAttachResponse.class);
            } else {
                LOG.info("securityPolicyAttach(): Sending request to local cluster");
                data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.SecurityPolicyBulkAttachProc.getNumber(),
                        attachReq, CLDBProto.SecurityPolicyBulkAttachResponse.class);
            }

            // Thrown inside the try, so it is rewrapped by the generic catch below.
            if (data == null) {
                throw new CLIProcessingException("Exception while processing RPC");
            }

            CLDBProto.SecurityPolicyBulkAttachResponse resp = CLDBProto.SecurityPolicyBulkAttachResponse.parseFrom(data);
            // A single nonzero status covers partial and total failure alike; per-volume detail is
            // only in the CLDB logs, as the message says.
            if (resp.getStatus() == 0 ) {
                out.addMessage("Successfully Attached security policy to the respective volumes");
            } else {
                String errMsg = "Attach failed to some or all volumes check cldb logs for details.";
                if (resp.hasErrMsg()) {
                    errMsg += ": " + resp.getErrMsg();
                }
                out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), errMsg));
            }
            return output;
        } catch (MaprSecurityException e) {
            // Stack traces are printed only at debug level; the exception is rethrown either way.
            if (LOG.isDebugEnabled()) {
                e.printStackTrace();
            }
            throw e;
        } catch (Exception e) {
            if (LOG.isDebugEnabled()) {
                e.printStackTrace();
            }
            throw new CLIProcessingException("Exception attachimng security policy, " + e.getLocalizedMessage());
        }
    }

    /**
     * Looks up one policy by name and renders it with the same formatter list uses, honouring the
     * output and columns options.
     */
    CommandOutput securityPolicyInfo() throws Exception {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);

        if (!isParamPresent(SECURITY_POLICY_NAME_PARAM)) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Missing security policy name in the command to create security policy").setField(SECURITY_POLICY_NAME_PARAM));
            return output;
        }

        String securityPolicyName = getParamTextValue(SECURITY_POLICY_NAME_PARAM, 0);
        // The name is read without trimming, and this check applies only when the parameter value
        // itself is null.
        if (securityPolicyName == null) {
            out.addMessage(getCommandUsage());
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10001, "Security policy name argument missing."));
            return output;
        }
        String cluster = null;

        if (isParamPresent("cluster")) {
            cluster = getParamTextValue("cluster", 0);
        }

        // Only "terse" and "verbose" are accepted, compared case-sensitively.
        String opParam = isParamPresent(OUTPUT_PARAM) ? getParamTextValue(OUTPUT_PARAM, 0) : "verbose";
        if (!opParam.equals("terse") && !opParam.equals("verbose")) {
            out.addMessage(getCommandUsage());
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "The " + OUTPUT_PARAM
                    + " parameter must be either verbose or terse (default verbose). "));
            return output;
        }

        LOG.info("securityPolicyInfo: Looking up security policy name " + securityPolicyName);

        // Lookup by name, sent to the named cluster when one is given.
        PolicyServerProto.LookupSecurityPolicyResponse resp = securityPolicyLookupByName(cluster, getUserCredentials(),
                securityPolicyName);
        if (resp.getStatus() == 0) {
            LOG.info("securityPolicyInfo: Lookup of security policy name " + securityPolicyName + " successful");
            // Only the first properties entry of the reply is rendered.
            boolean terse = opParam.equals("terse");
            BitSet columns = getColumns();
            CommandOutput.OutputHierarchy.OutputNode securityPolicyInfo =
                    formatSecurityPolicyProperties(resp.getProperties(0), terse, columns);
            out.addNode(securityPolicyInfo);
        } else {
            LOG.info("securityPolicyInfo: Lookup of security policy name " + securityPolicyName + " failed, status=" +
                    Errno.toString(resp.getStatus()));
            // The error always carries ENOENT as its code; the message says "No such security
            // policy" for ENOENT and otherwise uses the server's errMsg.
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.ENOENT,
                    "Security policy lookup of " + securityPolicyName + " failed, " +
                            (resp.getStatus() == Errno.ENOENT ? "No such security policy" : resp.getErrMsg())));
        }
        return output;
    }

    /**
     * Appends ACE entries from the command options to the given file and DB builders, converting
     * each infix expression to postfix with AceHelper.toPostfix and storing it as UTF-8 bytes. It
     * raises the static update flags for whatever it adds. It returns 0 on success and -1 after
     * adding an EINVAL error when any expression fails to parse.
     */
    int buildAces(Common.FileACEs.Builder fileAcesBuilder, List<Common.DBStreamAceEntry> dbAcesBuilder,
            CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        String expr = "";

        // readaces expands into four file ACEs (read, lookupdir, readdir, execute) and two DB ACEs
        // (readdb, traverse), all carrying the same expression; unmaskedreaddb is not among them.
        if (isParamPresent(ACE_READ_PARAM)) {
            try {
                expr = getParamTextValue(ACE_READ_PARAM, 0);
                fileAcesBuilder.addAces(Common.FileACE.newBuilder()
                        .setAccessType(Common.FSAccessType.AceRead)
                        .setBoolExp(ByteString.copyFromUtf8(AceHelper.toPostfix(expr)))
                        .build());
                fileAcesBuilder.addAces(Common.FileACE.newBuilder()
                        .setAccessType(Common.FSAccessType.AceLookupDir)
                        .setBoolExp(ByteString.copyFromUtf8(AceHelper.toPostfix(expr)))
                        .build());
                fileAcesBuilder.addAces(Common.FileACE.newBuilder()
                        .setAccessType(Common.FSAccessType.AceReadDir)
                        .setBoolExp(ByteString.copyFromUtf8(AceHelper.toPostfix(expr)))
                        .build());
                fileAcesBuilder.addAces(Common.FileACE.newBuilder()
                        .setAccessType(Common.FSAccessType.AceExecute)
                        .setBoolExp(ByteString.copyFromUtf8(AceHelper.toPostfix(expr)))
                        .build());
                // The DB entries use the same postfix text, stored in the expr field instead of
                // boolExp.
                dbAcesBuilder.add(Common.DBStreamAceEntry.newBuilder()
                        .setAccessType(Common.DBStreamAccessType.AceReadDB)
                        .setExpr(ByteString.copyFromUtf8
                                (AceHelper.toPostfix(expr))).build());
                dbAcesBuilder.add(Common.DBStreamAceEntry.newBuilder()
                        .setAccessType(Common.DBStreamAccessType.AceTraverse)
                        .setExpr(ByteString.copyFromUtf8
                                (AceHelper.toPostfix(expr))).build());
                // Both flags are raised together because the convenience option always produces
                // file and DB entries.
                dbAcesUpdated = true;
                fileAcesUpdated = true;
            } catch (IOException e) {
                // A parse failure here stops before writeaces and the individual options are
                // processed.
                LOG.error("Unable to parse security policy readaces arguments");
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Error parsing read security policy ACEs: "
                                + e.getMessage()));
                return -1;
            }
        }

        // writeaces expands into three file ACEs (write, addchild, deletechild) and one DB ACE
        // (writedb).
        if (isParamPresent(ACE_WRITE_PARAM)) {
            try {
                expr = getParamTextValue(ACE_WRITE_PARAM, 0);
                fileAcesBuilder.addAces(Common.FileACE.newBuilder()
                        .setAccessType(Common.FSAccessType.AceWrite)
                        .setBoolExp(ByteString.copyFromUtf8(AceHelper.toPostfix(expr)))
                        .build());
                fileAcesBuilder.addAces(Common.FileACE.newBuilder()
                        .setAccessType(Common.FSAccessType.AceAddChild)
                        .setBoolExp(ByteString.copyFromUtf8(AceHelper.toPostfix(expr)))
                        .build());
                fileAcesBuilder.addAces(Common.FileACE.newBuilder()
                        .setAccessType(Common.FSAccessType.AceDeleteChild)
                        .setBoolExp(ByteString.copyFromUtf8(AceHelper.toPostfix(expr)))
                        .build());
                dbAcesBuilder.add(Common.DBStreamAceEntry.newBuilder()
                        .setAccessType(Common.DBStreamAccessType.AceWriteDB)
                        .setExpr(ByteString.copyFromUtf8
                                (AceHelper.toPostfix(expr))).build());
                dbAcesUpdated = true;
                fileAcesUpdated = true;
            } catch (IOException e) {
                LOG.error("Unable to parse security policy writeaces arguments");
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Error parsing write security policy ACEs: "
                        + e.getMessage()));
                return -1;
            }
        }

        // Individual options are processed last; create and modify have already rejected combining
        // them with the convenience option that covers the same type.
        try {
            if (isParamPresent(ACE_READFILE_PARAM)) {
                expr = getParamTextValue(ACE_READFILE_PARAM, 0);
                fileAcesBuilder.addAces(Common.FileACE.newBuilder()
                                .setAccessType(Common.FSAccessType.AceRead)
                                .setBoolExp(ByteString.copyFromUtf8(AceHelper.toPostfix(expr)))
                                .build());
                fileAcesUpdated = true;
            }

            if (isParamPresent(ACE_WRITEFILE_PARAM)) {
                expr = getParamTextValue(ACE_WRITEFILE_PARAM, 0);
                fileAcesBuilder.addAces(Common.FileACE.newBuilder()
                        .setAccessType(Common.FSAccessType.AceWrite)
                        .setBoolExp(ByteString.copyFromUtf8(AceHelper.toPostfix(expr)))
                        .build());
                fileAcesUpdated = true;
            }

            if (isParamPresent(ACE_EXECUTEFILE_PARAM)) {
                expr = getParamTextValue(ACE_EXECUTEFILE_PARAM, 0);
                fileAcesBuilder.addAces(Common.FileACE.newBuilder()
                        .setAccessType(Common.FSAccessType.AceExecute)
                        .setBoolExp(ByteString.copyFromUtf8(AceHelper.toPostfix(expr)))
                        .build());
                fileAcesUpdated = true;
            }

            if (isParamPresent(ACE_READDIR_PARAM)) {
                expr = getParamTextValue(ACE_READDIR_PARAM, 0);
                fileAcesBuilder.addAces(Common.FileACE.newBuilder()
                        .setAccessType(Common.FSAccessType.AceReadDir)
                        .setBoolExp(ByteString.copyFromUtf8(AceHelper.toPostfix(expr)))
                        .build());
                fileAcesUpdated = true;
            }

            if (isParamPresent(ACE_ADDCHILD_PARAM)) {
                expr = getParamTextValue(ACE_ADDCHILD_PARAM, 0);
                fileAcesBuilder.addAces(Common.FileACE.newBuilder()
                        .setAccessType(Common.FSAccessType.AceAddChild)
                        .setBoolExp(ByteString.copyFromUtf8(AceHelper.toPostfix(expr)))
                        .build());
                fileAcesUpdated = true;
            }
            if (isParamPresent(ACE_DELETECHILD_PARAM)) {
                expr = getParamTextValue(ACE_DELETECHILD_PARAM, 0);
                fileAcesBuilder.addAces(Common.FileACE.newBuilder()
                        .setAccessType(Common.FSAccessType.AceDeleteChild)
                        .setBoolExp(ByteString.copyFromUtf8(AceHelper.toPostfix(expr)))
                        .build());
                fileAcesUpdated = true;
            }

            if (isParamPresent(ACE_LOOKUPDIR_PARAM)) {
                expr = getParamTextValue(ACE_LOOKUPDIR_PARAM, 0);
                fileAcesBuilder.addAces(Common.FileACE.newBuilder()
                        .setAccessType(Common.FSAccessType.AceLookupDir)
                        .setBoolExp(ByteString.copyFromUtf8(AceHelper.toPostfix(expr)))
                        .build());
                fileAcesUpdated = true;
            }

            if (isParamPresent(ACE_READDB_PARAM)) {
                expr = getParamTextValue(ACE_READDB_PARAM, 0);
                dbAcesBuilder.add(Common.DBStreamAceEntry.newBuilder()
                        .setAccessType(Common.DBStreamAccessType.AceReadDB)
                        .setExpr(ByteString.copyFromUtf8
                                (AceHelper.toPostfix(expr))).build());
                dbAcesUpdated = true;
            }

            if (isParamPresent(ACE_WRITEDB_PARAM)) {
                expr = getParamTextValue(ACE_WRITEDB_PARAM, 0);
                dbAcesBuilder.add(Common.DBStreamAceEntry.newBuilder()
                        .setAccessType(Common.DBStreamAccessType.AceWriteDB)
                        .setExpr(ByteString.copyFromUtf8
                                (AceHelper.toPostfix(expr))).build());
                dbAcesUpdated = true;
            }

            if (isParamPresent(ACE_TRAVERSEDB_PARAM)) {
                expr = getParamTextValue(ACE_TRAVERSEDB_PARAM, 0);
                dbAcesBuilder.add(Common.DBStreamAceEntry.newBuilder()
                        .setAccessType(Common.DBStreamAccessType.AceTraverse)
                        .setExpr(ByteString.copyFromUtf8
                                (AceHelper.toPostfix(expr))).build());
                dbAcesUpdated = true;
            }

            // unmaskedreaddbace can only be set individually; neither convenience option touches
            // it.
            if (isParamPresent(ACE_UNMASKED_READ_PARAM)) {
                expr = getParamTextValue(ACE_UNMASKED_READ_PARAM, 0);
                dbAcesBuilder.add(Common.DBStreamAceEntry.newBuilder()
                        .setAccessType(Common.DBStreamAccessType.AceUnmaskedReadDB)
                        .setExpr(ByteString.copyFromUtf8
                                (AceHelper.toPostfix(expr))).build());
                dbAcesUpdated = true;
            }
        } catch (IOException e) {
            // Entries added before the failing option remain in the builders, but the callers
            // return as soon as -1 comes back.
            LOG.error("Unable to parse security policy ace arguments");
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Error parsing security policy ACEs: "
                    + e.getMessage()));
            return -1;
        }
        // Zero also means nothing was added when no ACE option was given.
        return 0;
    }

    /**
     * Builds one output node for a policy, adding a child for each selected column bit in a fixed
     * order: name, id, description, mtime, ctime, wire security, auditing, tagging, access
     * control, audit ops, ACL, ACEs. Optional fields are shown only when present in the message.
     * If no child results, it throws so the caller can report "No columns found".
     */
    CommandOutput.OutputHierarchy.OutputNode formatSecurityPolicyProperties(Common.SecurityPolicyProperties secPolProps,
                                                                            boolean terse, BitSet columns)
            throws CLIProcessingException {
        LOG.debug("formatSecurityPolicyProperties, formatting security policy " + secPolProps.getPolicyName());
        CommandOutput.OutputHierarchy.OutputNode securityPolicyProperties = new CommandOutput.OutputHierarchy.OutputNode();
        // Name and id are emitted whenever selected, without a presence check, so a message
        // lacking them shows the proto defaults.
        if (columns.get(PolicyServerProto.SecurityPolicyInfoFields.policyName.getNumber())) {
            securityPolicyProperties.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(PolicyServerProto.SecurityPolicyInfoFields.policyName).getName(terse), secPolProps.getPolicyName()));
        }
        if (columns.get(PolicyServerProto.SecurityPolicyInfoFields.policyId.getNumber())) {
            securityPolicyProperties.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(PolicyServerProto.SecurityPolicyInfoFields.policyId).getName(terse), secPolProps.getPolicyId()));
        }
        if (columns.get(PolicyServerProto.SecurityPolicyInfoFields.description.getNumber())) {
            if (secPolProps.hasDescription()) {
                securityPolicyProperties.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                        fieldTable.get(PolicyServerProto.SecurityPolicyInfoFields.description).getName(terse), secPolProps.getDescription()));
            }
        }
        // Terse output shows the raw number; verbose shows java.util.Date's text for that value
        // read as milliseconds since the epoch.
        if (columns.get(PolicyServerProto.SecurityPolicyInfoFields.mtime.getNumber())) {
            if (secPolProps.hasMtime()) {
                String modificationTime = "";
                modificationTime = terse ? String.valueOf(secPolProps.getMtime()) : new Date(secPolProps.getMtime()).toString();
                securityPolicyProperties.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                        fieldTable.get(PolicyServerProto.SecurityPolicyInfoFields.mtime).getName(terse), modificationTime));
            }
        }
        if (columns.get(PolicyServerProto.SecurityPolicyInfoFields.ctime.getNumber())) {
            if (secPolProps.hasCtime()) {
                String createTime = "";
                createTime = terse ? String.valueOf(secPolProps.getCtime()) : new Date(secPolProps.getCtime()).toString();
                securityPolicyProperties.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                        fieldTable.get(PolicyServerProto.SecurityPolicyInfoFields.ctime).getName(terse), createTime));
            }
        }

        // Boolean flags are passed through as-is and labelled with the terse or verbose column
        // name.
        if (columns.get(PolicyServerProto.SecurityPolicyInfoFields.wireSecurityEnabled.getNumber())) {
            if (secPolProps.hasWireSecurityEnabled()) {
                securityPolicyProperties.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                        fieldTable.get(PolicyServerProto.SecurityPolicyInfoFields.wireSecurityEnabled).getName(terse),
                        secPolProps.getWireSecurityEnabled()));
            }
        }
       if (columns.get(PolicyServerProto.SecurityPolicyInfoFields.auditDataAccess.getNumber())) {
            if (secPolProps.hasAuditDataAccess()) {
                securityPolicyProperties.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                        fieldTable.get(PolicyServerProto.SecurityPolicyInfoFields.auditDataAccess).getName(terse),
                        secPolProps.getAuditDataAccess()));
            }
        }

        if (columns.get(PolicyServerProto.SecurityPolicyInfoFields.allowTagging.getNumber())) {
            if (secPolProps.hasTaggingAllowed()) {
                securityPolicyProperties.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                        fieldTable.get(PolicyServerProto.SecurityPolicyInfoFields.allowTagging).getName(terse),
                        secPolProps.getTaggingAllowed()));
            }
        }

        if (columns.get(PolicyServerProto.SecurityPolicyInfoFields.accessControl.getNumber())) {
            if (secPolProps.hasAccessControl()) {
                securityPolicyProperties.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                        fieldTable.get(PolicyServerProto.SecurityPolicyInfoFields.accessControl).getName(terse),
                        secPolProps.getAccessControl()));
            }
        }
       // Both audit columns are derived from the single disabled-operations value; this one asks
       // GetStringsForAuditOps for the enabled view.
       if (columns.get(PolicyServerProto.SecurityPolicyInfoFields.auditEnableOperations.getNumber())) {
            if (secPolProps.hasFsAuditDisabledOperations()) {
                securityPolicyProperties.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                        fieldTable.get(PolicyServerProto.SecurityPolicyInfoFields.auditEnableOperations).getName(terse),
                        GetStringsForAuditOps.getEnabledOps(secPolProps.getFsAuditDisabledOperations())));
            }
        }
       // Same source value, rendered as the disabled operations.
       if (columns.get(PolicyServerProto.SecurityPolicyInfoFields.auditDisableOperations.getNumber())) {
            if (secPolProps.hasFsAuditDisabledOperations()) {
                securityPolicyProperties.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                        fieldTable.get(PolicyServerProto.SecurityPolicyInfoFields.auditDisableOperations).getName(terse),
                        GetStringsForAuditOps.getDisabledOps(secPolProps.getFsAuditDisabledOperations())));
            }
        }

        // The ACL is formatted in short form, with one acl-labelled node added per formatter
        // output node.
        if (columns.get(PolicyServerProto.SecurityPolicyInfoFields.policyAcl.getNumber())) {
            CLDBProto.SecureObjectType objType = CLDBProto.SecureObjectType.OBJECT_TYPE_SECURITYPOLICY;
            if (secPolProps.hasAcl()) {
                Security.AccessControlList acl = secPolProps.getAcl();
                List<Integer> unknownUids = new ArrayList<Integer>();
                List<Integer> unknownGids = new ArrayList<Integer>();
                CommandOutput.OutputHierarchy outAcl = AclCommands.formatAcl(acl, objType, "short", userInfo,
                        unknownUids, unknownGids);
                // Formatter errors, such as ids it could not resolve, are only logged and do not
                // reach the command output.
                for (CommandOutput.OutputHierarchy.OutputError e : outAcl.getOutputErrors()) {
                    LOG.info("Error in output:" + e.toString());
                }
                for (CommandOutput.OutputHierarchy.OutputNode b : outAcl.getOutputNodes()) {
                    securityPolicyProperties.addNode(new CommandOutput.OutputHierarchy.OutputNode(
                        fieldTable.get(PolicyServerProto.SecurityPolicyInfoFields.policyAcl).getName(terse), b));
                }
            }
        }

        // The ACE node is built only when some file, DB or convenience ACE exists.
        if (columns.get(PolicyServerProto.SecurityPolicyInfoFields.policyAces.getNumber())) {
            if (secPolProps.hasFileAces() || secPolProps.getDbStreamAcesCount() > 0 ||
                   secPolProps.hasReadAces() || secPolProps.hasWriteAces()) {
                // With -expandaces true the properties are replaced by
                // AceUtil.expandSecurityPolicyAces before rendering; the local variable is
                // reassigned only inside this block.
                if (isParamPresent(EXPAND_ACES_PARAM) && getParamBooleanValue(EXPAND_ACES_PARAM, 0)) {
                    secPolProps = AceUtil.expandSecurityPolicyAces(secPolProps);
                }
                CommandOutput.OutputHierarchy.OutputNode securityPolicyAcesNode =
                        new CommandOutput.OutputHierarchy.OutputNode(
                        fieldTable.get(PolicyServerProto.SecurityPolicyInfoFields.policyAces).getName(terse));

                try {
                    // The rendering order is readaces, then file ACEs, then DB ACEs, then
                    // writeaces, each converted back to infix.
                    if (secPolProps.hasReadAces() == true) {
                        securityPolicyAcesNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                                ACE_READ_PARAM, AceHelper.toInfix(secPolProps.getReadAces().toStringUtf8())));
                    }
                    // Each file access type maps to the option name that sets it, so the display
                    // keys match the create/modify flags.
                    for (Common.FileACE aceEntry : secPolProps.getFileAces().getAcesList()) {
                        Common.FSAccessType accessType = aceEntry.getAccessType();
                        String aceParam = "";

                        if (accessType == Common.FSAccessType.AceRead) {
                            aceParam = ACE_READFILE_PARAM;
                        } else if (accessType == Common.FSAccessType.AceWrite) {
                            aceParam = ACE_WRITEFILE_PARAM;
                        } else if (accessType == Common.FSAccessType.AceExecute) {
                            aceParam = ACE_EXECUTEFILE_PARAM;
                        } else if (accessType == Common.FSAccessType.AceReadDir) {
                            aceParam = ACE_READDIR_PARAM;
                        } else if (accessType == Common.FSAccessType.AceAddChild) {
                            aceParam = ACE_ADDCHILD_PARAM;
                        } else if (accessType == Common.FSAccessType.AceDeleteChild) {
                            aceParam = ACE_DELETECHILD_PARAM;
                        } else if (accessType == Common.FSAccessType.AceLookupDir) {
                            aceParam = ACE_LOOKUPDIR_PARAM;
                        }
                        // Every known access type maps to a name, so the assertion branch runs
                        // only for a type outside these seven.
                        if (aceParam.length() > 0) {
                            securityPolicyAcesNode.addNode(
                                        new CommandOutput.OutputHierarchy.OutputNode(aceParam,
                                                    AceHelper.toInfix(aceEntry.getBoolExp().toStringUtf8())));
                        } else {
                            Assert.assertNotNull(null);
                        }
                    }

                    // DB/stream entries follow the same naming scheme as the four DB ACE options.
                    for (Common.DBStreamAceEntry aceEntry : secPolProps.getDbStreamAcesList()) {
                        Common.DBStreamAccessType accessType = aceEntry.getAccessType();
                        String aceParam = "";

                        if (accessType == Common.DBStreamAccessType.AceReadDB) {
                            aceParam = ACE_READDB_PARAM;
                        } else if (accessType == Common.DBStreamAccessType.AceWriteDB) {
                            aceParam = ACE_WRITEDB_PARAM;
                        } else if (accessType == Common.DBStreamAccessType.AceTraverse) {
                            aceParam = ACE_TRAVERSEDB_PARAM;
                        } else if (accessType == Common.DBStreamAccessType.AceUnmaskedReadDB) {
                            aceParam = ACE_UNMASKED_READ_PARAM;
                        }
                        if (aceParam.length() > 0) {
                            securityPolicyAcesNode.addNode(
                                    new CommandOutput.OutputHierarchy.OutputNode(aceParam,
                                            AceHelper.toInfix(aceEntry.getExpr().toStringUtf8())));
                        } else {
                            Assert.assertNotNull(null);
                        }
                    }
                    if (secPolProps.hasWriteAces() == true) {
                        securityPolicyAcesNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                                ACE_WRITE_PARAM, AceHelper.toInfix(secPolProps.getWriteAces().toStringUtf8())));
                    }
                } catch (IOException e) {
                    // Any conversion failure aborts formatting of this policy; in list mode
                    // processResponse turns it into an EINVAL entry and moves on to the next
                    // policy.
                    LOG.error("Unable to parse data access ACEs");
                    throw new CLIProcessingException("Unable to parse data access ACEs");
                }
                securityPolicyProperties.addChild(securityPolicyAcesNode);
            }
        }
        // An empty node means no selected column applied to this policy, for example "-columns
        // description" on a policy with no description.
        if (securityPolicyProperties.getChildren().isEmpty()) {
            throw new CLIProcessingException("No columns found in output");
        }
        return securityPolicyProperties;
    }

    /**
     * Validates sortby, sortorder and output, then hands the paged listing to the inherited
     * list(out). The overrides at the end of this class build each page request, send it and
     * render its results. Export reuses this path with the export flag raised.
     */
    CommandOutput securityPolicyList() throws CLIProcessingException {
        try {
            CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
            CommandOutput output = new CommandOutput();
            output.setOutput(out);

            // The keyword is lower-cased and must be an enum name or column alias registered in
            // nameToEnumMap.
            if (isParamPresent(SORTBY_PARAM)) {
                String sortbyStr = getParamTextValue(SORTBY_PARAM, 0);
                CLDBProto.ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());
                if (sortKey == null) {
                    LOG.error("failed to list sorted security policies, " + sortbyStr
                            + " is not a valid keyword to sort security policies.");
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Invalid sortkey: " + sortbyStr));
                    return output;
                }
            }
            // sortorder is meaningless alone and is rejected unless sortby is also given; "asc"
            // and "desc" are matched case-insensitively.
            if (isParamPresent(SORTING_ORDER_PARAM)) {
                if (!isParamPresent(SORTBY_PARAM)) {
                    String msg = "Invalid use of sortorder. Must be used with sortby";
                    LOG.error(msg);
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, msg));
                    return output;
                }
                String sortOrder = getParamTextValue(SORTING_ORDER_PARAM, 0);
                if (!sortOrder.equalsIgnoreCase(ASCENDING_SORTING_ORDER_PARAM)
                        && !sortOrder.equalsIgnoreCase(DESCENDING_SORTING_ORDER_PARAM)) {
                    String msg = "Invalid value for sortorder. Valid values are " + ASCENDING_SORTING_ORDER_PARAM
                            + " and " + DESCENDING_SORTING_ORDER_PARAM;
                    LOG.error(msg);
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, msg));
                    return output;
                }
            }

            // Defaults to verbose when absent; list always has a default value for it.
            String opParam = isParamPresent(OUTPUT_PARAM) ? getParamTextValue(OUTPUT_PARAM, 0) : "verbose";

            if (!opParam.equals("terse") && !opParam.equals("verbose")) {
                out.addMessage(getCommandUsage());
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "The " + OUTPUT_PARAM
                        + " parameter must be either verbose or terse (default verbose). "));
                return output;
            }

            // The validations above run before any request, so getSecurityPolicyListRequestBuilder
            // can assume the sort key lookup succeeds.
            list(out);
            return output;
        } catch (Exception e) {
            // Every failure in this method, including ones from the paging hooks, surfaces as a
            // single CLIProcessingException.
            throw new CLIProcessingException("Send request exception", e);
        }
    }

    /**
     * Fills errmsg and returns false on the first failing rule; callers pass a fresh or unused
     * builder so the message holds only this failure.
     */
    boolean isValidSecurityPolicyName(String name, StringBuilder errmsg) {
        if (name == null) {
            errmsg.append("Security Policy Name not found.");
            return false;
        }
        // The upper bound is the schema default from the shared config; a name one character
        // longer than it is rejected.
        if ((name.length() < 0) || (name.length() > SECURITY_POLICY_NAME_MAX_LEN)) {
            errmsg.append("Invalid security policy name length "
                    + name.length() + ", valid range is between "
                    + 0 + " and " + SECURITY_POLICY_NAME_MAX_LEN);
            return false;
        }

        // The whole name must match, so "abc!" fails even though "abc" is a valid prefix.
        Matcher m = validNamePattern.matcher(name);
        if (!m.matches()) {
            errmsg.append("Invalid characters in security policy name '" + name + "'. Only alphanumeric, hyphen(-) and underscore(_) are allowed.");
            return false;
        }
        return true;
    }

    /**
     * Returns a bitset indexed by field number. All bits 0 through MAX_SECURITYPOLICYFIELDINFO are
     * selected unless -columns names a specific list, in which case FilterUtil builds the set from
     * fieldTable names.
     */
    private BitSet getColumns() throws CLIProcessingException {
        BitSet columns = new BitSet(fieldTable.size());
        // The end index is exclusive, hence the +1; with a highest field number of 13, bits 0 to
        // 13 are set.
        columns.set(0, MAX_SECURITYPOLICYFIELDINFO + 1);
        String columnsString = isParamPresent(COLUMNS_PARAM) ? getParamTextValue(COLUMNS_PARAM, 0) : null;
        // All columns are selected unless a specific list is given
        if (columnsString != null && !columnsString.equals("all")) {
            // Any value other than "all" replaces the default set, so "-columns n,desc" selects
            // only those two fields.
            columns = FilterUtil.getColumns(fieldTable, columnsString.trim());
        }
        return columns;
    }

    /**
     * Same checks as for names, against the description length limit and a pattern that also
     * allows whitespace.
     */
    boolean isValidSecurityPolicyDescription(String desc, StringBuilder errmsg) {
        if (desc == null) {
            errmsg.append("Security Policy description not found.");
            return false;
        }
        if ((desc.length() < 0) || (desc.length() > SECURITY_POLICY_DESCRIPTION_MAX_LEN)) {
            errmsg.append("Invalid security policy description length "
                    + desc.length() + ", valid range is between "
                    + 0 + " and " + SECURITY_POLICY_DESCRIPTION_MAX_LEN);
            return false;
        }
        Matcher m = validDescPattern.matcher(desc);
        if (!m.matches()) {
            errmsg.append("Invalid characters in security policy description '" + desc + "'. Only alphanumeric, hyphen(-) and underscore(_) are allowed.");
            return false;
        }
        return true;
    }

    /**
     * Renders one page of list results. In normal mode each policy becomes an output node, and a
     * formatting failure adds an EINVAL error for that policy without stopping the rest. In export
     * mode each policy is printed through exportSecPol. A nonzero page status becomes a single
     * error carrying the server's message.
     */
    @Override
    public void processResponse(CommandOutput.OutputHierarchy out, MessageLite response) throws CLIProcessingException {
        PolicyServerProto.SecurityPolicyListResponse resp = (PolicyServerProto.SecurityPolicyListResponse) response;
        // Relies on the output parameter having a default, which list, info and export all
        // declare.
        boolean terse = getParamTextValue(OUTPUT_PARAM, 0).equals("terse");
        BitSet columns = getColumns();
        if (resp.getStatus() == 0) {
            for (Common.SecurityPolicyProperties s : resp.getPropertiesList()) {
                // The export branch writes to stdout and adds nothing to out, which is why export
                // returns an empty text output.
                if(export == false) {
                    try {
                        CommandOutput.OutputHierarchy.OutputNode securityPolicyProperties = formatSecurityPolicyProperties(s, terse, columns);
                        out.addNode(securityPolicyProperties);
                    }
                    catch (CLIProcessingException e) {
                        // CLIProcessingException keeps its own message, such as "No columns found
                        // in output"; other exceptions are logged with a generic message.
                        out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, e.getMessage()));
                    }
                    catch (Exception e) {
                        LOG.error("Exception while trying to list security policies", e);
                        out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Exception while trying to list security policies"));
                    }
                } else {
                    exportSecPol(s);
                }
            }
            // The server's total, when sent, is passed on to the output.
            if (resp.hasTotal()) {
                out.setTotal(resp.getTotal());
            }
        } else {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
        }
    }

    /**
     * Sends one list page to the named or default policy server. A send failure is wrapped in
     * CLIProcessingException, an unparsable reply is wrapped with a parse message, and an empty
     * reply is logged and returned as null.
     */
    @Override
    public PolicyServerProto.SecurityPolicyListResponse sendRequest(MessageLite request)
            throws CLIProcessingException {
        PolicyServerProto.SecurityPolicyListRequest req = (PolicyServerProto.SecurityPolicyListRequest) request;
        byte[] replyData = null;
        try {
            if (isParamPresent("cluster")) {
                replyData = PolicyServerRpcCommonUtils.getInstance().sendRequestToPolicyServer(
                        getParamTextValue("cluster", 0),
                        PolicyServerProto.SecurityPolicyProc.SecurityPolicyListProc.getNumber(),
                        req, PolicyServerProto.SecurityPolicyListResponse.class);
            } else {
                replyData = PolicyServerRpcCommonUtils.getInstance().sendRequestToPolicyServer(
                        PolicyServerProto.SecurityPolicyProc.SecurityPolicyListProc.getNumber(),
                        req, PolicyServerProto.SecurityPolicyListResponse.class);
            }
        } catch (Exception e) {
            throw new CLIProcessingException(e);
        }
        // Null is returned rather than thrown when the RPC produced no data.
        if (replyData != null) {
            try {
                return PolicyServerProto.SecurityPolicyListResponse.parseFrom(replyData);
            } catch (InvalidProtocolBufferException ipbe) {
                throw new CLIProcessingException(
                        "Exception while parsing the RPC response data into SecurityPolicyListResponse proto object.",
                        ipbe);
            }
        } else {
            LOG.error("RPC Request to list security policies failed. No data returned");
            return null;
        }
    }

    /**
     * Falls back to Integer.MAX_VALUE, matching the list command's declared default.
     */
    private int getLimitParamValue() throws CLIProcessingException {
        return isParamPresent(LIMIT_PARAM) ? getParamIntValue(LIMIT_PARAM, 0) : Integer.MAX_VALUE;
    }

    /**
     * Falls back to 0, matching the declared default.
     */
    private int getStartParamValue() throws CLIProcessingException {
        return isParamPresent(START_PARAM) ? getParamIntValue(START_PARAM, 0) : 0;
    }

    /**
     * Builds the first page request: filters and the column bitset from the command, an optional
     * sort key and direction, the caller's credentials and a starting window.
     */
    private PolicyServerProto.SecurityPolicyListRequest.Builder getSecurityPolicyListRequestBuilder()
            throws CLIProcessingException {
        // Filter expressions are resolved against fieldTable, so they use the same column names as
        // -columns.
        List<CLIProto.Filter> filters = getFilters(fieldTable, FILTER_PARAM);
        BitSet columns = getColumns();
        // The column selection travels as the bitset's byte form, so the server can return only
        // the requested fields.
        ByteString bString = ByteString.copyFrom(BitSetBytesHelperUtils.toByteArray(columns));
        PolicyServerProto.SecurityPolicyListRequest.Builder req =
                PolicyServerProto.SecurityPolicyListRequest.newBuilder();
        // The key was already validated in securityPolicyList, so this lookup is not null here.
        if (isParamPresent(SORTBY_PARAM)) {
            String sortbyStr = getParamTextValue(SORTBY_PARAM, 0);
            CLDBProto.ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());
            req.setSortKey(sortKey);
            if (isParamPresent(SORTING_ORDER_PARAM)) {
                String sortOrder = getParamTextValue(SORTING_ORDER_PARAM, 0);
                // Only "desc" sets descending; "asc", or any other value that passed validation,
                // leaves it ascending.
                boolean order = false; // asc
                if (sortOrder.equalsIgnoreCase(DESCENDING_SORTING_ORDER_PARAM)) {
                    order = true;
                }
                req.setSortDescending(order);
            }
        }

        // The first window starts at the user's start offset with a previous count of 0, and each
        // page is capped at NUM_SECURITY_POLICIES_PER_RPC.
        CLIProto.Limiter limiter = getNextLimiter(getStartParamValue(), 0, getStartParamValue(),
                getLimitParamValue(), NUM_SECURITY_POLICIES_PER_RPC);
        return req.setCreds(getUserCredentials()).addAllFilter(filters).setColumnsAdd(bString).setLimiter(limiter);
    }

    /**
     * Produces the request for the next page. With no previous request it builds the first one;
     * otherwise it copies the previous request and, given its reply, advances the limiter from the
     * previous start and the number of policies returned.
     */
    @Override
    public PolicyServerProto.SecurityPolicyListRequest buildNextRequest(MessageLite prevReq, MessageLite prevResp)
            throws CLIProcessingException {
        PolicyServerProto.SecurityPolicyListRequest.Builder newReqBuilder = null;
        // Copying keeps the filters, columns, sort and credentials identical across pages, and
        // only the limiter changes.
        if (prevReq != null) {
            newReqBuilder = PolicyServerProto.SecurityPolicyListRequest
                    .newBuilder((PolicyServerProto.SecurityPolicyListRequest) prevReq);
        } else {
            newReqBuilder = getSecurityPolicyListRequestBuilder();
        }

        // getNextLimiter receives the previous start, the count actually returned and the original
        // start and limit, so the window moves on by what was received; after a first page of 100
        // from start 0 it starts from 100.
        if (prevResp != null) {
            int prevStart = newReqBuilder.getLimiter().getStart();
            int prevCount = ((PolicyServerProto.SecurityPolicyListResponse) prevResp).getPropertiesCount();
            int origStart = getStartParamValue();
            int origLimit = getLimitParamValue();
            newReqBuilder.setLimiter(getNextLimiter(prevStart, prevCount, origStart, origLimit,
                    NUM_SECURITY_POLICIES_PER_RPC));
        }
        return newReqBuilder.build();
    }

    /**
     * Decides whether another page is needed from the original start and limit together with the
     * previous request's start and the count the previous reply returned.
     */
    @Override
    public boolean hasMore(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
        return hasMore(
                getStartParamValue(),
                getLimitParamValue(),
                ((PolicyServerProto.SecurityPolicyListRequest) prevReq).getLimiter().getStart(),
                ((PolicyServerProto.SecurityPolicyListResponse) prevResp).getPropertiesCount()
        );
    }
}
