/*
 * Runs the cluster-group subcommands of a command-line tool by turning parsed parameters into
 * protobuf requests for the CLDB service and turning the replies into output trees. Each
 * subcommand is a static CLICommand with its own parameter map, and executeRealCommand picks a
 * handler by comparing the invoked command name with the name constants. Most handlers follow one
 * path: validate parameters, build a request carrying the caller's credentials, send it through
 * CLDBRpcCommonUtils, then map a zero status to a message and any other status to an error. The
 * list and getcgtable commands instead go through the listing hooks this class overrides
 * (buildNextRequest, sendRequest, hasMore, processResponse), which share the static fieldTable,
 * the sort-name map and the column BitSet built from them. The certificate and configuration
 * export commands write files under /tmp rather than returning the content.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.NoValueInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.log4j.Logger;

/**
 * Instances are built per invocation with the parsed input and the matched command. Every handler
 * reads its parameters through the inherited isParamPresent and getParam*Value accessors, so a
 * parameter name used in a handler must match a key in that command's parameter map.
 */
public class ClusterGroupCommands  extends ListCommand implements CLIInterface {
    private static final Logger LOG = Logger.getLogger(ClusterGroupCommands.class);
    public static final String CONF_FILE = "/opt/mapr/conf/mapr-clusters.conf";
    public static final String TICKET_FILE = "/opt/mapr/conf/maprserverticket";
    public static final String TMP_CONF_FILE = "/tmp/conf.file";
    public static final String TMP_TICKET_FILE = "/tmp/ticket.file";
    public static final String NFS_EXPORT_FILE = "/opt/mapr/conf/exports";
    /**
     * Command names compared case-insensitively in executeRealCommand. The s3gns and
     * globaliampolicyserver commands are constructed with string literals rather than these
     * constants, so the constants and those literals must stay equal or the dispatch falls through
     * to the failure text.
     */
    public static final String CLUSTERGROUP_COMMAND_SETPRIMARY = "setprimary";
    public static final String CLUSTERGROUP_COMMAND_UPDATEPRIMARY = "updateprimary";
    public static final String CLUSTERGROUP_COMMAND_LIST = "list";
    public static final String CLUSTERGROUP_COMMAND_GET_CG_TABLE = "getcgtable";
    public static final String CLUSTERGROUP_COMMAND_REMOVE = "remove";
    public static final String CLUSTERGROUP_COMMAND_ADD_EXTERNAL = "addexternal";
    public static final String CLUSTERGROUP_COMMAND_UPDATE_S3_USER = "updates3user";
    public static final String CLUSTERGROUP_COMMAND_SETUPGRADE = "setupgrade";
    public static final String CLUSTERGROUP_COMMAND_SHOW_CLUSTER_CERT = "showclustercert";
    public static final String CLUSTERGROUP_COMMAND_FETCH_CHAIN_CA = "fetchchainca";
    public static final String CLUSTERGROUP_COMMAND_GET_NFS_EXPORTS = "getnfsexports";
    public static final String CLUSTERGROUP_COMMAND_GENERATE_CLUSTER_CONF="generateclusterconf";
    public static final String CLUSTERGROUP_COMMAND_S3GNS = "s3gns";
    public static final String CLUSTERGROUP_COMMAND_RESTORE_TABLE = "restoretable";
    public static final String CLUSTERGROUP_COMMAND_GLOBALPOLICYIAM = "globaliampolicyserver";
    /**
     * Parameter names of the restoretable command; restoreTable requires exactly one of table and
     * all, and force is optional.
     */
    public static final String TABLEPATH_PARAM = "table";
    public static final String ALLTABLES_PARAM = "all";
    public static final String RESTORE_FORCE_PARAM = "force";

    /**
     * Parameter names shared by several command maps. The same constant serves both as the map key
     * and in the handler's lookups, which is what ties a handler to its declared parameters.
     */
    public static final String CLUSTERNAME_PARAM = "clustername";
    public static final String ALLCLUSTERS_PARAM = "allclusters";
    public static final String SHOW_PRIMARY_PARAM = "showprimary";
    public static final String CLDBIPS_PARAM = "cldbips";
    public static final String CLDBEXTIPS_PARAM = "cldbextips";
    public static final String APIIPS_PARAM = "apiips";
    public static final String COLUMNS_PARAM_NAME = "columns";
    public static final String CROSSCLUSTER_TICKET_PARAM = "crossclusterticket";
    public static final String CCTK_FILEPATH_PARAM = "cctktfilepath";
    public static final String EXTERNAL_SERVER_TYPE_PARAM = "type";
    public static final String EXTERNAL_SERVER_NAME_PARAM = "externalservername";
    public static final String EXTERNAL_SERVER_IPS_PARAM = "ips";
    /**
     * Holds the same text as RESTORE_FORCE_PARAM; the two do not clash because they are declared
     * in different commands' parameter maps, addexternal and restoretable.
     */
    public static final String EXTERNAL_SERVER_IPS_SKIP_CHECK = "force";
    public static final String EXTERNAL_SERVER_ACCESSKEY_PARAM =  "accesskey";
    public static final String EXTERNAL_SERVER_SECRETEKEY_PARAM = "secretkey";
    public static final String EXTERNAL_SERVER_S3VENDOR = "s3vendor";
    public static final String EXTERNAL_SERVER_AWSREGION = "awsregion";
    public static final String EXTERNAL_SERVER_GCPREGION = "gcpregion";
    public static final String EXTERNAL_SERVER_AWS_WEBIDROLE_ARN = "awswebidrolearn";

    /**
     * Upgrade state name for setupgrade, matched case-insensitively against the
     * ClusterUpgradeState constants by getClusterUpgradeState.
     */
    private static final String SETUPGRADE_STATUS_PARAM = "status";
    public static final String EXTERNAL_SERVER_S3TLS = "s3usetlsencryption";
    public static final String EXTERNAL_SERVER_S3CERT = "s3servercertfile";
    public static final String EXTERNAL_SERVER_S3CERTPATH = "s3servercertfilepath";
    public static final String EXTERNAL_SERVER_S3PORT = "s3serverport";
    public static final String EXTERNAL_SERVER_S3PROTO = "s3servertransferproto";    
    public static final String EXTERNAL_SERVER_S3_ACCESSORUSERS = "accessorusers";
    public static final String EXTERNAL_SERVER_S3_ACCESSORGROUPS = "accessorgroups";
    public static final String EXTERNAL_SERVER_S3_OWNER = "owner";
    public static final String EXTERNAL_SERVER_S3_USER_ACTION = "action";

    /**
     * Listing parameters. Only list declares sortby, sortorder, output, start and limit; filter
     * and columns are read by the listing code when present, and getOutputParamValue, getColumns
     * and hasMore supply fallbacks when they are absent.
     */
    public static final String FILTER_PARAM_NAME = "filter";
    public static final String SORTBY_PARAM_NAME = "sortby";
    public static final String SORTING_ORDER_PARAM_NAME = "sortorder";
    /**
     * listClusterGroupConfs and getClusterGroupListRequestBuilder compare the sort order against
     * the literals asc and desc directly, so these constants must keep those values to describe
     * what the code accepts.
     */
    public static final String ASCENDING_SORTING_ORDER_PARAM_NAME = "asc";
    public static final String DESCENDING_SORTING_ORDER_PARAM_NAME = "desc";
    public static final String SORT_DIRECTION_PARAM_NAME = "dir";
    public static final String OUTPUT_PARAM_NAME = "output";
    public static final String START_PARAM_NAME = "start";
    public static final String LIMIT_PARAM_NAME = "limit";
    public static final String LICENSE_INFO_PARAM_NAME = "getlicenseinfo";
    /**
     * Page size handed to the inherited getNextLimiter whenever a listing request's limiter is
     * computed.
     */
    private static final int NUM_ENTRIES_PER_RPC = 100;

    private static final boolean DEBUG_SERVERTICKET = false;

    /**
     * Parameters of the s3gns command: a text https mode and a boolean switch, at least one of
     * which s3GNSCommand requires.
     */
    private static final String S3HTTPSMODE_PARAM="httpsmode";
    private static final String S3GNS_ENABLED="enables3gns";

    /**
     * Boolean parameter of globaliampolicyserver; gloabalIAMPolicyServerCommand rejects a call
     * that omits it.
     */
    private static final String GLOBALPOLICYIAM_ENABLE_PARAM="enable";

    public static final String clusterGroupCommandsUsage = "clustergroup [setprimary|updateprimary|remove|getcgtable|addexternal|getnfsexports|s3gns|updates3user|globaliampolicyserver]";
    /**
     * Short usage texts passed to setShortUsage; ClusterGroupGetCgTableUsage is reused by the
     * showclustercert and fetchchainca commands as well as by getcgtable.
     */
    public static final String ClusterGroupSetPrimaryUsage = "clustergroup setprimary -clustername <cluster name of the primary> -cldbips \"hostname1:port1,hostname2:port2,....\"  of the primary-cldbextips \"hostname1:port1,hostname2:port2,....\"  of the primary-crossclusterticket \"<ticket>\" of the primarySet the given cluster as cluster group primary of the current cluster and also add the cluster in cluster group.";
    public static final String ClusterGroupUpdatePrimaryUsage = "clustergroup updateprimary -clustername <cluster name of the new primary> updates given cluster in cluster group as cluster group primary";
    public static final String ClusterGroupRemoveUsage = "clustergroup remove -clustername <cluster name> removes given cluster from cluster group";
    public static final String ClusterGroupListUsage = "clustergroup list";
    public static final String ClusterGroupGetCgTableUsage = "clustergroup getcgtable [-clustername <clustername>] [-getlicenseinfo <true/false>]";
    public static final String ClusterGroupGenerateClusterConfUsage = "clustergroup generateclusterconf";
    public static final String ClusterGroupSetUpgradeUsage = "clustergroup setupgrade [-status <upgrade-state>] [-clustername <clustername>]";
    public static final String ClusterGroupAddExternalUsage = "clustergroup addexternal -type <type of external server> NFS/S3-ips comma seperated list of external servers-externalservername external nfs server name";
    public static final String ClusterGroupGetNfsExportsUsage = "-externalservername external nfs server name";
    public static final String ClusterGroupUpdateS3UserUsage = "clustergroup updates3user -externalservername external s3 server name -action addaccessors|removeaccessors|updateowner -owneruid uid -accessorusers comma separated list of accessor users -accessorgroups comma separated list of accessor groups updateowner action need owner param only and addaccessors/removeaccessors action need atleast one of accessorusers or accessorgroups";
    public static final String ClusterGroupS3GNSUsage = "clustergroup s3gns [-httpsmode <forward/redirect>]";
    public static final String ClusterGroupGlobalIAMPolicyServerUsage = "clustergroup globaliampolicyserver [-enable <true/false>]";


    /**
     * Hands the parsed input and the matched command to ListCommand, which keeps them for the
     * parameter accessors and for the cliCommand field read by executeRealCommand.
     */
    public ClusterGroupCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    /**
     * A single optional cluster text parameter, merged into the list command through putAll; no
     * other command map here includes it.
     */
    public static Map<String, BaseInputParameter> baseParams = new ImmutableMap.Builder<String, BaseInputParameter>()
            .put("cluster",
                    new TextInputParameter("cluster", "cluster_name", false, null))
            .build();

    /**
     * Maps every output field to its FieldInfo: the enum number, a short name used in terse
     * output, a long name used otherwise, and a value type. The enum number doubles as the bit
     * index in the column BitSet, so each formatter tests columns.get(field.getNumber()) before
     * printing. For example cname prints as cn under -output terse and as clustername otherwise.
     * The table also feeds FilterUtil.getColumns, getFilters and the sort-name aliases built
     * below.
     */
    public static Map<CLDBProto.ClusterGroupConfInfoFields, FieldInfo> fieldTable = new ImmutableMap.Builder<CLDBProto.ClusterGroupConfInfoFields, FieldInfo>()
        .put(CLDBProto.ClusterGroupConfInfoFields.cname,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.cname.getNumber(), "cn", "clustername", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.clustergroupprimary,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.clustergroupprimary.getNumber(), "cgm", "clustergroupprimary", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.clusterid,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.clusterid.getNumber(), "ci","clusterid", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.cldbip,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.cldbip.getNumber(), "cip","cldbips", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.apiip,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.apiip.getNumber(), "aip","apiips", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.ccticket,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.ccticket.getNumber(), "cct","crossclusterticket", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.srvrticket,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.srvrticket.getNumber(), "srt","serverticket", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.externalservername,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.externalservername.getNumber(), "ensn","externalnfsservername", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.ips,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.ips.getNumber(), "ensips","externalnfsserverips", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.extservertype,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.extservertype.getNumber(), "est","externalservertype", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.clusterupgradestate,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.clusterupgradestate.getNumber(), "cus","clusterupgradestate", Integer.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.clusterlocation,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.clusterlocation.getNumber(), "cl","clusterlocation", String.class))
         .put(CLDBProto.ClusterGroupConfInfoFields.clusterowner,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.clusterowner.getNumber(), "co","clusterowner", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.installtype,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.installtype.getNumber(), "cit","installtype", Integer.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.mossservers,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.mossservers.getNumber(), "s3ips","mossips", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.gatewayips,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.gatewayips.getNumber(), "gwips","gatewayips", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.s3vendor,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.s3vendor.getNumber(), "s3vdr","s3vendor", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.awsregion,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.awsregion.getNumber(), "awsr","awsregion", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.gcpregion,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.gcpregion.getNumber(), "gcpr","gcpregion", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.numexports,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.numexports.getNumber(), "numex","numexports", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.exportpath,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.exportpath.getNumber(), "expt","exportpath", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.exportsize,
             new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.exportsize.getNumber(), "exps","size", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.exportused,
             new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.exportused.getNumber(), "expu","used", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.exportavail,
             new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.exportavail.getNumber(), "expa","avail", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.licenseinfo,
             new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.licenseinfo.getNumber(), "ae","licenseinfo", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.s3gnshttpsmode,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.s3gnshttpsmode.getNumber(), "hsm","s3gnshttpsmode", Integer.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.enables3gns,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.enables3gns.getNumber(), "esg","enables3gns", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.cldbextip,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.cldbextip.getNumber(), "cexip","cldbextips", String.class))
        .put(CLDBProto.ClusterGroupConfInfoFields.enableglobaliampolicyserver,
            new FieldInfo(CLDBProto.ClusterGroupConfInfoFields.enableglobaliampolicyserver.getNumber(), "egiamps","enableglobaliampolicyserver", String.class))
        .build();

   /**
    * Highest number among the ClusterGroupConfInfoFields constants, filled in by the static block
    * below; getColumns sets bits 0 through this value so that every field is selected when no
    * columns parameter is given.
    */
   private static int MAX_XCLUSTERCONFINFOFIELD = 0;
   /**
    * Scans the enum for its largest number rather than using values().length, because enum numbers
    * need not be consecutive; with numbers 1, 2 and 40 the result is 40, not 3.
    */
   static
   {
       CLDBProto.ClusterGroupConfInfoFields[] values = CLDBProto.ClusterGroupConfInfoFields.values();
       int max = 0;
       for (CLDBProto.ClusterGroupConfInfoFields value : values) {
           if (value.getNumber() > max) {
               max = value.getNumber();
           }
       }
       MAX_XCLUSTERCONFINFOFIELD = max;
   }
    /**
     * Help text listing the sort names, such as <xyz|abc>, built by the next static block. Java
     * runs static initializers in textual order, so this must be filled before the
     * ClusterGroupListCommand initializer further down concatenates it into the sortby
     * description.
     */
    static String supportedSortKeys;
    private static Map<String, CLDBProto.ListSortKey> nameToEnumMap;
    static {
        // This block reads fieldTable, which works only because fieldTable's initializer appears
        // earlier in the file; moving the table below this block would make the alias loop at the
        // end read null.
        nameToEnumMap = new HashMap<String, CLDBProto.ListSortKey>();

        StringBuilder sb = new StringBuilder();
        // Only ListSortKey constants whose names start with ClusterGroup become sort names; the
        // name is lowercased and the prefix length cut off, so a constant ClusterGroupXyz is
        // registered as xyz.
        for (CLDBProto.ListSortKey key : CLDBProto.ListSortKey.values()) {
            if (key.name().startsWith("ClusterGroup")) {
                String displayName = key.name().toLowerCase().substring("ClusterGroup".length());
                nameToEnumMap.put(displayName, key);
                // Joins the display names with a bar, so two keys xyz and abc give xyz|abc before
                // the angle brackets are added.
                if (sb.length() == 0) {
                    sb.append(displayName);
                } else {
                    sb.append("|" + displayName);
                }
            }
        }
        supportedSortKeys = "<" + sb.toString() + ">";

        // Adds the lowercase short and long field names as aliases for fields that carry a sort
        // key, so -sortby accepts cn as well as clustername when cname has one. These puts run
        // after the prefix-based names, so an alias equal to a prefix name replaces its mapping.
        for (FieldInfo fInfo : fieldTable.values()) {
            CLDBProto.ListSortKey sKey = fInfo.getListSortKey();
            if (sKey == null) {
                continue;
            }
            nameToEnumMap.put(fInfo.getShortName().toLowerCase(), sKey);
            nameToEnumMap.put(fInfo.getLongName().toLowerCase(), sKey);
        }
    }

    /**
     * Only clustername and cldbips are required by the map; crossclusterticket and cctktfilepath
     * are both optional here, and setClusterGroupPrimary rejects the call at run time when neither
     * is given.
     */
    public static final CLICommand ClusterGroupSetPrimaryCommand = new CLICommand(CLUSTERGROUP_COMMAND_SETPRIMARY,
            "Sets the primary cluster information and adds itself to the group usage: clustergroup setprimary -clustername <cluster name> -cldbips \"hostname1:port1 hostname2:port2 ....\" -crossclusterticket \"<crossclusterticket>\"",
            ClusterGroupCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
            .put(CLUSTERNAME_PARAM,
                    new TextInputParameter(CLUSTERNAME_PARAM, "name of the primary cluster of the group",
                            true, null))
            .put(CLDBIPS_PARAM,
                    new TextInputParameter(CLDBIPS_PARAM, "\"hostname1:port1 hostname2:port2....\" of the primary cluster",
                            true, null))
            .put(CLDBEXTIPS_PARAM,
                    new TextInputParameter(CLDBEXTIPS_PARAM, "\"extIpHost1:port1 extIpHost2:port2....\" external ip of the primary cluster",
                            false, null))

            .put(CROSSCLUSTER_TICKET_PARAM,
                    new TextInputParameter(CROSSCLUSTER_TICKET_PARAM, "cross cluster ticket of the primary cluster",
                            false, null))
            .put(CCTK_FILEPATH_PARAM,
                    new TextInputParameter(CCTK_FILEPATH_PARAM, "cross cluster ticket file path of the primary cluster",
                            false, null))

    .build(), null)
    .setShortUsage(ClusterGroupSetPrimaryUsage);



    /**
     * Needs only the name of a cluster already in the group; updateClusterGroupPrimary sends it to
     * the same add procedure as setprimary, with the update flag instead of the set flag.
     */
    public static final CLICommand ClusterGroupUpdatePrimaryCommand = new CLICommand(CLUSTERGROUP_COMMAND_UPDATEPRIMARY,
            ClusterGroupUpdatePrimaryUsage,
            ClusterGroupCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
            .put(CLUSTERNAME_PARAM,
                    new TextInputParameter(CLUSTERNAME_PARAM, "name of the exisiting cluster to be made as the new primary",
                            true, null))
    .build(), null)
    .setShortUsage(ClusterGroupUpdatePrimaryUsage);

    /**
     * Both parameters are optional in the map; s3GNSCommand returns error 22 when neither is
     * given.
     */
    public static final CLICommand ClusterGroupS3Command = new CLICommand("s3gns",
            "usage: clustergroup s3gns -httpsmode <forward/redirect>",
            ClusterGroupCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .put(S3HTTPSMODE_PARAM,
                            new TextInputParameter(S3HTTPSMODE_PARAM, "either forward OR redirect. In Forward mode server sends the cross fabric request, while in redirect mode client.",
                                    false, null))
                    .put(S3GNS_ENABLED,
                            new BooleanInputParameter(S3GNS_ENABLED, "enabling S3GNS will overwrite existing keys/IAM policies of the non-primary cluster.",
                                    false, null))
                    .build(), null)
            .setShortUsage(ClusterGroupS3GNSUsage);

    /**
     * The enable parameter is declared optional, but gloabalIAMPolicyServerCommand treats its
     * absence as an error, so the command cannot succeed without it.
     */
    public static final CLICommand ClusterGroupGlobalIAMPolicyServerCommand = new CLICommand("globaliampolicyserver",
            "usage: clustergroup globaliampolicyserver -enable <true/false>",
            ClusterGroupCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .put(GLOBALPOLICYIAM_ENABLE_PARAM,
                            new BooleanInputParameter(GLOBALPOLICYIAM_ENABLE_PARAM, "enabling Global IAM Policy Server will overwrite IAM policies of the non-primary cluster.",
                                    false, null))
                    .build(), null)
            .setShortUsage(ClusterGroupGlobalIAMPolicyServerUsage);

    /**
     * Takes the name of either a cluster or an external server; removeServer sends it in the
     * cluster name field of the ClusterGroupConf in the remove request.
     */
    public static final CLICommand ClusterGroupRemoveCommand = new CLICommand(CLUSTERGROUP_COMMAND_REMOVE,
        "usage: clustergroup remove -clustername name",
        ClusterGroupCommands.class,
        CLICommand.ExecutionTypeEnum.NATIVE,
        new ImmutableMap.Builder<String, BaseInputParameter>()
        .put(CLUSTERNAME_PARAM,
                new TextInputParameter(CLUSTERNAME_PARAM, "name of the cluster/external server to be removed from the group", true, null))
         .build(), null)
    .setShortUsage(ClusterGroupRemoveUsage);

    /**
     * Only type and externalservername are required by the map; every other rule (credentials,
     * vendor, regions, ips, certificate) is enforced by addExternal. The TLS-on and https defaults
     * here match the fallbacks addExternal uses when those parameters are missing, and force is a
     * flag that takes no value.
     */
    public static final CLICommand ClusterGroupAddExternalCommand = new CLICommand(CLUSTERGROUP_COMMAND_ADD_EXTERNAL,
            "usage: clustergroup addexternal -type nfs/s3 -externalservername nfs/s3_servername -ips comma seperated list of ips",
            ClusterGroupCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
            .put(EXTERNAL_SERVER_TYPE_PARAM,
                    new TextInputParameter(EXTERNAL_SERVER_TYPE_PARAM, "Type of the external server being added, nfs/s3",
                            true, null))
            .put(EXTERNAL_SERVER_NAME_PARAM,
                    new TextInputParameter(EXTERNAL_SERVER_NAME_PARAM, "External server name that would appear in global namespace",
                            true, null))
            .put(EXTERNAL_SERVER_IPS_PARAM ,
                    new TextInputParameter(EXTERNAL_SERVER_IPS_PARAM, "Comma seperated list of external server ips",
                            false, null))
            .put(EXTERNAL_SERVER_ACCESSKEY_PARAM,
                    new TextInputParameter(EXTERNAL_SERVER_ACCESSKEY_PARAM, "Access key in case of S3 server",
                    false, null))
            .put(EXTERNAL_SERVER_SECRETEKEY_PARAM,
                    new TextInputParameter(EXTERNAL_SERVER_SECRETEKEY_PARAM, "Secret key in case of S3 server",
                    false, null))
            .put(EXTERNAL_SERVER_AWS_WEBIDROLE_ARN,
                    new TextInputParameter(EXTERNAL_SERVER_AWS_WEBIDROLE_ARN, "AWS web-identity role ARN for STS based access",
                    false, null))                                     
            .put(EXTERNAL_SERVER_S3VENDOR,
                    new TextInputParameter(EXTERNAL_SERVER_S3VENDOR, "External S3 server vendor, either AWS OR GCP OR HPE_Alletra_Storage_MP_X10000 OR Generic",
                    false, null))
            .put(EXTERNAL_SERVER_AWSREGION,
                    new TextInputParameter(EXTERNAL_SERVER_AWSREGION, "AWS region in case the S3 vendor type is AWS",
                    false, null))
            .put(EXTERNAL_SERVER_GCPREGION,
                    new TextInputParameter(EXTERNAL_SERVER_GCPREGION, "GCP region in case the S3 vendor type is GCP",
                    false, null))
            .put(EXTERNAL_SERVER_IPS_SKIP_CHECK,
                    new NoValueInputParameter(EXTERNAL_SERVER_IPS_SKIP_CHECK, "if provided skip checking external server ips",
                    false, false))
            .put(EXTERNAL_SERVER_S3TLS,
                    new BooleanInputParameter(EXTERNAL_SERVER_S3TLS, "Use TLSEncryption for external s3",
                    false, true))
            .put(EXTERNAL_SERVER_S3PORT,
                    new TextInputParameter(EXTERNAL_SERVER_S3PORT, "Port on which s3server is listening, default 9000",
                    false, null))
            .put(EXTERNAL_SERVER_S3CERT,
                    new TextInputParameter(EXTERNAL_SERVER_S3CERT, "External S3 server certificate",
                    false, null))
            .put(EXTERNAL_SERVER_S3CERTPATH,
                    new TextInputParameter(EXTERNAL_SERVER_S3CERTPATH, "External S3 server certificate file path",
                    false, null))
            .put(EXTERNAL_SERVER_S3PROTO,
                    new TextInputParameter(EXTERNAL_SERVER_S3PROTO, "S3 server transfer proto, either https or http, default https",
                    false, "https"))                                                                         
            .build(), null)
            .setShortUsage(ClusterGroupAddExternalUsage);

    /**
     * Shares listClusterGroupConfs with list. It declares no sort, paging, columns or output
     * parameters, so sorting stays off, names print verbose and all columns are selected.
     */
    public static final CLICommand ClusterGroupGetCgTableCommand = new CLICommand(CLUSTERGROUP_COMMAND_GET_CG_TABLE, "",
            ClusterGroupCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
            .put(SHOW_PRIMARY_PARAM,
                    new BooleanInputParameter(SHOW_PRIMARY_PARAM, "display cluster info for cluster group primary only",
                            false, false))
            .put(CLUSTERNAME_PARAM,
                    new TextInputParameter(CLUSTERNAME_PARAM, "name of cluster",
                            false, null))
            .put(LICENSE_INFO_PARAM_NAME,
                    new BooleanInputParameter(LICENSE_INFO_PARAM_NAME, "get license info",
                            false, false))
            .build(), null)
            .setShortUsage(ClusterGroupGetCgTableUsage);

    /**
     * Both status and clustername are required; setUsageInVisible hides the usage from help
     * output.
     */
    public static final CLICommand ClusterGroupSetUpgradeCommand = new CLICommand(CLUSTERGROUP_COMMAND_SETUPGRADE, "",
            ClusterGroupCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
            .put(SETUPGRADE_STATUS_PARAM,
                    new TextInputParameter(SETUPGRADE_STATUS_PARAM, "set upgrade status for given cluster",
                            true, null))
            .put(CLUSTERNAME_PARAM,
                    new TextInputParameter(CLUSTERNAME_PARAM, "name of cluster",
                            true, null))
            .build(), null)
            .setUsageInVisible(true)
            .setShortUsage(ClusterGroupSetUpgradeUsage);

    /**
     * Hidden command that writes root CA content to /tmp/root-ca.crt; it needs either -clustername
     * or -allclusters true, checked in showClusterCert.
     */
    public static final CLICommand ClusterGroupShowClusterCertCommand = new CLICommand(CLUSTERGROUP_COMMAND_SHOW_CLUSTER_CERT, "",
            ClusterGroupCommands.class, 
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .put("clustername",
                            new TextInputParameter("clustername", "name of cluster",
                                    false, null))
                    .put(ALLCLUSTERS_PARAM,
                            new BooleanInputParameter(ALLCLUSTERS_PARAM, "all clusters <true/false>", false, null))
                    .build(), null)
            .setUsageInVisible(true)
            .setShortUsage(ClusterGroupGetCgTableUsage);

    /**
     * Same parameters and checks as showclustercert, but writes chain CA content to
     * /tmp/chain-ca.pem, and its usage is not hidden.
     */
    public static final CLICommand ClusterGroupFetchChainCaCommand = new CLICommand(CLUSTERGROUP_COMMAND_FETCH_CHAIN_CA, "",
            ClusterGroupCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .put("clustername",
                            new TextInputParameter("clustername", "name of cluster",
                                    false, null))
                    .put(ALLCLUSTERS_PARAM,
                            new BooleanInputParameter(ALLCLUSTERS_PARAM, "all clusters <true/false>", false, null))
                    .build(), null)
            .setShortUsage(ClusterGroupGetCgTableUsage);

    /**
     * Declares no parameters, so GenerateClusterConf sends its list request without a cluster name
     * and receives every cluster-group entry.
     */
    public static final CLICommand ClusterGroupGenerateClusterConfCommand = new CLICommand(CLUSTERGROUP_COMMAND_GENERATE_CLUSTER_CONF, "",
            ClusterGroupCommands.class, 
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .build(), null)
            .setShortUsage(ClusterGroupGenerateClusterConfUsage);

    /**
     * Listing command with paging and sorting. start defaults to 0 and limit to Integer.MAX_VALUE,
     * output defaults to verbose, and the hidden dir parameter defaults to ASC. The sortby help
     * text is built from supportedSortKeys, which must already be set when this initializer runs.
     */
    public static final CLICommand ClusterGroupListCommand = new CLICommand("list", "",
            ClusterGroupCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .putAll(baseParams)
                    .put(SORT_DIRECTION_PARAM_NAME,
                            new TextInputParameter(SORT_DIRECTION_PARAM_NAME, "none", false, "ASC").setInvisible(true))
                    .put(SORTBY_PARAM_NAME,
                            new TextInputParameter(SORTBY_PARAM_NAME, supportedSortKeys + ", column names of supported fields.", false, null))
                    .put(SORTING_ORDER_PARAM_NAME,
                            new TextInputParameter(SORTING_ORDER_PARAM_NAME, "<asc|desc>", false, null))
                    .put(OUTPUT_PARAM_NAME,
                            new TextInputParameter(OUTPUT_PARAM_NAME, "verbose", false, "verbose"))
                    .put(START_PARAM_NAME,
                            new IntegerInputParameter(START_PARAM_NAME, "start", false, 0))
                    .put(LIMIT_PARAM_NAME,
                            new IntegerInputParameter(LIMIT_PARAM_NAME, "limit", false, Integer.MAX_VALUE))
                    .build(), null)
            .setUsageInVisible(true)
            .setShortUsage(ClusterGroupListUsage);

    /**
     * Requires the external server name; getNfsExports prints one node per export of the servers
     * in the reply.
     */
    public static final CLICommand ClusterGroupGetNfsExportsCommand = new CLICommand(CLUSTERGROUP_COMMAND_GET_NFS_EXPORTS,
            "usage: clustergroup getnfsexports -externalservername nfs server name",
            ClusterGroupCommands.class, 
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .put(EXTERNAL_SERVER_NAME_PARAM,
                            new TextInputParameter(EXTERNAL_SERVER_NAME_PARAM, "name of the external server for exports info", true, null))
                    .put(START_PARAM_NAME,
                    new IntegerInputParameter(START_PARAM_NAME, "start", false, 0))
                    .put(LIMIT_PARAM_NAME,
                         new IntegerInputParameter(LIMIT_PARAM_NAME, "limit", false, Integer.MAX_VALUE))
                    .build(), null)
            .setShortUsage(ClusterGroupGetNfsExportsUsage);

    /**
     * externalservername and action are required; which of accessorusers, accessorgroups and owner
     * must also be given depends on the action and is checked in updateS3User.
     */
    public static final CLICommand ClusterGroupUpdateS3UserCommand = new CLICommand(CLUSTERGROUP_COMMAND_UPDATE_S3_USER,
            "usage: clustergroup updates3user -externalservername s3 server name -action addaccessors|removeaccessors|updateowner -oweruid uid -accessorusers comma seperated list of accessor users -accessorgroups comma seperated list of accessor groups updateowner action need owner param only and addaccessors/removeaccessors action need atleast one of accessorusers or accessorgroups",
            ClusterGroupCommands.class, 
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .put(EXTERNAL_SERVER_NAME_PARAM,
                            new TextInputParameter(EXTERNAL_SERVER_NAME_PARAM, "name of the external server", true, null))
                    .put(EXTERNAL_SERVER_S3_USER_ACTION,
                            new TextInputParameter(EXTERNAL_SERVER_S3_USER_ACTION, "addaccessors|removeaccessors|updateowner", true, null))
                    .put(EXTERNAL_SERVER_S3_ACCESSORUSERS,
                            new TextInputParameter(EXTERNAL_SERVER_S3_ACCESSORUSERS, "comma seperated list of accessor users", false, null))
                    .put(EXTERNAL_SERVER_S3_ACCESSORGROUPS,
                            new TextInputParameter(EXTERNAL_SERVER_S3_ACCESSORGROUPS, "comma seperated list of accessor groups", false, null))
                    .put(EXTERNAL_SERVER_S3_OWNER,
                            new TextInputParameter(EXTERNAL_SERVER_S3_OWNER, "owner name", false, null))
                    .build(), null)
            .setShortUsage(ClusterGroupUpdateS3UserUsage);

    public final static String ClusterGroupRestoreTableUsage = "-restoretable [-table tablepath] table to be restored " +
                "[-all] restore all tables [-force] overwrite existing table with backup(if backup exists)";
    /**
     * Hidden command whose table and all parameters are both optional in the map; restoreTable
     * enforces that exactly one of them is supplied.
     */
    public static final CLICommand ClusterGroupRestoreTableCommand = new CLICommand(
            CLUSTERGROUP_COMMAND_RESTORE_TABLE, "",
            ClusterGroupCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .put(TABLEPATH_PARAM,
                            new TextInputParameter(TABLEPATH_PARAM, "table path", false, null))
                    .put(ALLTABLES_PARAM,
                            new NoValueInputParameter(ALLTABLES_PARAM, "restore all tables", false, false))
                    .put(RESTORE_FORCE_PARAM,
                            new BooleanInputParameter(RESTORE_FORCE_PARAM, "overwrite existing table with backup", false, false))
            .build(), null)
            .setUsageInVisible(true)
            .setShortUsage(ClusterGroupRestoreTableUsage);

    /**
     * Every command in this array has a matching branch in executeRealCommand; a new command needs
     * both an entry here and a branch there, or it ends in the generic failure text.
     */
    public static final CLICommand[] clusterGroupCommands = {ClusterGroupSetPrimaryCommand,
                                                             ClusterGroupUpdatePrimaryCommand,
                                                             ClusterGroupRemoveCommand,
                                                             ClusterGroupListCommand,
                                                             ClusterGroupGetCgTableCommand,
                                                             ClusterGroupAddExternalCommand,
                                                             ClusterGroupSetUpgradeCommand,
                                                             ClusterGroupShowClusterCertCommand,
                                                             ClusterGroupGetNfsExportsCommand,
                                                             ClusterGroupGenerateClusterConfCommand,
                                                             ClusterGroupS3Command,
                                                             ClusterGroupFetchChainCaCommand,
                                                             ClusterGroupRestoreTableCommand,
                                                             ClusterGroupUpdateS3UserCommand,
                                                             ClusterGroupGlobalIAMPolicyServerCommand};

    /**
     * Chooses the handler by comparing the command name case-insensitively against each name
     * constant in turn. Exceptions from any handler, including CLIProcessingException itself, are
     * caught, logged with the lowercased name, and rethrown wrapped in a new
     * CLIProcessingException with the original as cause.
     */
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        // Lowercased copy used only in the log lines of the catch blocks.
        String commandName = cliCommand.getCommandName().toLowerCase(Locale.ENGLISH);

        try {
            if (cliCommand.getCommandName().equalsIgnoreCase(CLUSTERGROUP_COMMAND_SETPRIMARY)) {
                return setClusterGroupPrimary();
            } else if (cliCommand.getCommandName().equalsIgnoreCase(CLUSTERGROUP_COMMAND_UPDATEPRIMARY)) {
                return updateClusterGroupPrimary();
            } else if (cliCommand.getCommandName().equalsIgnoreCase(CLUSTERGROUP_COMMAND_REMOVE)) {
                return removeServer();
            }else if (cliCommand.getCommandName().equalsIgnoreCase(CLUSTERGROUP_COMMAND_LIST)) {
                return listClusterGroupConfs();
            } else if (cliCommand.getCommandName().equalsIgnoreCase(CLUSTERGROUP_COMMAND_GET_CG_TABLE)) {
                return listClusterGroupConfs();
            } else if (cliCommand.getCommandName().equalsIgnoreCase(CLUSTERGROUP_COMMAND_ADD_EXTERNAL)) {
                return addExternal();
            } else if (cliCommand.getCommandName().equalsIgnoreCase(CLUSTERGROUP_COMMAND_SETUPGRADE)) {
                return setUpgrade();
            } else if (cliCommand.getCommandName().equalsIgnoreCase(CLUSTERGROUP_COMMAND_SHOW_CLUSTER_CERT)) {
                return showClusterCert();
            } else if (cliCommand.getCommandName().equalsIgnoreCase(CLUSTERGROUP_COMMAND_FETCH_CHAIN_CA)) {
                return fetchChainCa();
            } else if (cliCommand.getCommandName().equalsIgnoreCase(CLUSTERGROUP_COMMAND_GET_NFS_EXPORTS)) {
                return getNfsExports();
            } else if (cliCommand.getCommandName().equalsIgnoreCase(CLUSTERGROUP_COMMAND_GENERATE_CLUSTER_CONF)) {
                return GenerateClusterConf();
            } else if (cliCommand.getCommandName().equalsIgnoreCase(CLUSTERGROUP_COMMAND_S3GNS)) {
                return s3GNSCommand();
            } else if (cliCommand.getCommandName().equalsIgnoreCase(CLUSTERGROUP_COMMAND_GLOBALPOLICYIAM)) {
                return gloabalIAMPolicyServerCommand();
            }else if (cliCommand.getCommandName().equalsIgnoreCase(CLUSTERGROUP_COMMAND_RESTORE_TABLE)) {
                return restoreTable();
            } else if (cliCommand.getCommandName().equalsIgnoreCase(CLUSTERGROUP_COMMAND_UPDATE_S3_USER)) {
                return updateS3User();
            }
            // Reached when the command name matches none of the branches; it returns plain text
            // rather than an error node.
            return new TextCommandOutput("clusterGroup command failed".getBytes());
        } catch (MaprSecurityException e) {
            LOG.error("MaprSecurityException in command: " + commandName + " exception: " + e);
            throw new CLIProcessingException("MaprSecurityException...", e);
        } catch (Exception e) {
            LOG.error("clusterGroup command " + commandName + "failed, exception: " + e);
            throw new CLIProcessingException("MaprSecurityException...", e);
        }
    }


    /**
     * Sends a restore request for one table or for all tables. The force flag is copied into the
     * request only when it was supplied, so an absent flag leaves the request field unset rather
     * than false.
     */
    CommandOutput restoreTable() throws Exception {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
        output.setOutput(oh);

        // Neither selector given: returns error 22 without contacting the service.
        if (!isParamPresent(TABLEPATH_PARAM) && !isParamPresent(ALLTABLES_PARAM)) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                                                                      "invalid use: one of table or all must be supplied."));

            return output;
        }
        // Both selectors given is rejected the same way, so table and all act as mutually
        // exclusive choices.
        if (isParamPresent(TABLEPATH_PARAM) && isParamPresent(ALLTABLES_PARAM)) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                                                                      "invalid use: either table or all should be supplied."));
            return output;
        }

        boolean force = isParamPresent(RESTORE_FORCE_PARAM) ? getParamBooleanValue(RESTORE_FORCE_PARAM, 0) : false;

        // Every request built in this class carries getUserCredentials, the caller's identity for
        // the service.
        CLDBProto.ClusterGroupRestoreTableRequest.Builder req = CLDBProto.ClusterGroupRestoreTableRequest.newBuilder()
                .setCreds(getUserCredentials());

        if (isParamPresent(TABLEPATH_PARAM)) {
            req.setTable(getParamTextValue(TABLEPATH_PARAM, 0));
        }

        if (isParamPresent(ALLTABLES_PARAM)) {
            req.setRestoreAllTables(true);
        }

        if (isParamPresent(RESTORE_FORCE_PARAM)) {
            req.setForce(getParamBooleanValue(RESTORE_FORCE_PARAM, 0));
        }

        LOG.debug("restoreTable: req:" + req.toString());

        // sendRequest takes the program id, the procedure number and the expected response class,
        // and returns the raw reply bytes that are parsed below.
        try {
            byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ClusterGroupRestoreTableProc.getNumber(),
                    req.build(), CLDBProto.ClusterGroupRestoreTableResponse.class);

            // A null reply is reported as error 10009 in the output rather than thrown, so the
            // caller still receives an output tree.
            if (null == data) {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(
                        10009, "Couldn't connect to the CLDB service"));
                return output;
            }
            CLDBProto.ClusterGroupRestoreTableResponse resp = CLDBProto.ClusterGroupRestoreTableResponse.parseFrom(data);
            // Status 0 means success; any other status is reported with the service's own code and
            // error message.
            if (resp.getStatus() == 0) {
                if (isParamPresent(TABLEPATH_PARAM))
                    oh.addMessage("Successfully restored table '" + getParamTextValue(TABLEPATH_PARAM, 0) + "'.");
                else
                    oh.addMessage("Successfully restored all tables");
            } else {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
            }
            return output;
        } catch (InvalidProtocolBufferException e) {
            throw new CLIProcessingException("InvalidProtocolBufferException " + e);
        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (Exception e) {
            throw new CLIProcessingException("Send request Exception", e);
        }
    }

    /**
     * Interleaves external and internal CLDB addresses for display, external first. With internal
     * x1 x2 x3 and external e1, the pairing loop gives e1 x1 and the leftover loop appends x2 x3,
     * for e1 x1 x2 x3. With internal x1 and external e1 e2 the result is e1 x1 e2.
     */
    private String getCldbIpsZigZag(CLDBProto.ClusterGroupConf clusterGroupConf)
    {
        String cldbIpsStr = new String();

        // Starts from empty arrays because splitting an empty string yields one empty token, which
        // would otherwise add a blank address to the output.
        String [] cldbIps = new String[0];
        String [] cldbExtIps = new String[0];
        if (!clusterGroupConf.getCldbIps().isEmpty())
        {
            cldbIps = clusterGroupConf.getCldbIps().split(" ");
        }
        if (!clusterGroupConf.getCldbExtIps().isEmpty())
        {
            cldbExtIps = clusterGroupConf.getCldbExtIps().split(" ");
        }
        // Number of complete pairs, the shorter of the two list lengths; only one of the two
        // leftover loops below can then run.
        int numElementsToZigZag = cldbIps.length <= cldbExtIps.length ? cldbIps.length : cldbExtIps.length;
        boolean isFirst = true;
        for (int i=0; i<numElementsToZigZag; i++)
        {
            // isFirst puts a single space between items and none before the first one, carried
            // across all three loops.
            if (!isFirst)
            {
                cldbIpsStr += " ";
            }
            else
            {
                isFirst = false;
            }
            cldbIpsStr += cldbExtIps[i] + " " + cldbIps[i];
        }

        // Leftover external addresses when there are more external than internal ones, appended in
        // their original order.
        if (cldbExtIps.length > numElementsToZigZag)
        {
            for (int i=numElementsToZigZag; i<cldbExtIps.length; i++)
            {
                if (!isFirst)
                {
                    cldbIpsStr += " ";
                }
                else
                {
                    isFirst = false;
                }
                cldbIpsStr += cldbExtIps[i];
            }
        }

        if (cldbIps.length > numElementsToZigZag)
        {
            for (int i=numElementsToZigZag; i<cldbIps.length; i++)
            {
                if (!isFirst)
                {
                    cldbIpsStr += " ";
                }
                else
                {
                    isFirst = false;
                }
                cldbIpsStr += cldbIps[i];
            }
        }
        return cldbIpsStr;
    }
   
    /**
     * Builds one output node for a ClusterGroupConf. Most fields need both their column bit and,
     * for optional proto fields, the has check; clusterid, upgrade state, location, owner, install
     * type, moss servers and gateway ips need only the column bit, so an unset value prints as the
     * protobuf default.
     */
    private CommandOutput.OutputHierarchy.OutputNode formatClusterInfo(CLDBProto.ClusterGroupConf clusterGroupConf, boolean needLicenseInfo) throws CLIProcessingException {
        CommandOutput.OutputHierarchy.OutputNode outputNode = new CommandOutput.OutputHierarchy.OutputNode();
        // terse selects the short field names; getOutputParamValue returns an empty string when
        // output is absent, which counts as verbose.
        boolean terse = getOutputParamValue().equals("terse");
        BitSet columns = getColumns();

        if (clusterGroupConf.hasClusterName() && columns.get(CLDBProto.ClusterGroupConfInfoFields.cname.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.cname).getName(terse),
                    clusterGroupConf.getClusterName()));
        }

        // The cldbip column shows the interleaved list from getCldbIpsZigZag, while the cldbextip
        // column below shows the raw external list, so with both columns on the external addresses
        // appear twice.
        if (clusterGroupConf.hasCldbIps()&& columns.get(CLDBProto.ClusterGroupConfInfoFields.cldbip.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.cldbip).getName(terse),
                                    getCldbIpsZigZag(clusterGroupConf)));
        }
        if (clusterGroupConf.hasCldbExtIps()&& columns.get(CLDBProto.ClusterGroupConfInfoFields.cldbextip.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.cldbextip).getName(terse),
                    clusterGroupConf.getCldbExtIps()));
        }
        if (clusterGroupConf.hasApiIps() && columns.get(CLDBProto.ClusterGroupConfInfoFields.apiip.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.apiip).getName(terse),
                                    clusterGroupConf.getApiIps()));
        }

        if (columns.get(CLDBProto.ClusterGroupConfInfoFields.clusterid.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.clusterid).getName(terse),
                    clusterGroupConf.getClusterId()));
        }

        if (clusterGroupConf.hasCcTicket() && columns.get(CLDBProto.ClusterGroupConfInfoFields.ccticket.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.ccticket).getName(terse),
                clusterGroupConf.getCcTicket()));
        }

        // Prints the primary flag as its boolean value.
        if (clusterGroupConf.hasIsClusterGroupPrimary() && columns.get(CLDBProto.ClusterGroupConfInfoFields.clustergroupprimary.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.clustergroupprimary).getName(terse),
                clusterGroupConf.getIsClusterGroupPrimary()));
        }

        if (columns.get(CLDBProto.ClusterGroupConfInfoFields.clusterupgradestate.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.clusterupgradestate).getName(terse),
                    clusterGroupConf.getUpgradeState()));
        }
        if (columns.get(CLDBProto.ClusterGroupConfInfoFields.clusterlocation.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.clusterlocation).getName(terse),
                    clusterGroupConf.getLocation()));
        }
        if (columns.get(CLDBProto.ClusterGroupConfInfoFields.clusterowner.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.clusterowner).getName(terse),
                    clusterGroupConf.getOwner()));
        }
        if (columns.get(CLDBProto.ClusterGroupConfInfoFields.installtype.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.installtype).getName(terse),
                    clusterGroupConf.getInstallType()));
        }
        if (columns.get(CLDBProto.ClusterGroupConfInfoFields.mossservers.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.mossservers).getName(terse),
                    clusterGroupConf.getMossServers()));
        }
        // Added whenever present, with no column check and a fixed name that terse output does not
        // shorten.
        if (clusterGroupConf.hasMossServersExtips()) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("MossServerExtIPs", clusterGroupConf.getMossServersExtips()));
        }
        if (columns.get(CLDBProto.ClusterGroupConfInfoFields.gatewayips.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.gatewayips).getName(terse),
                    clusterGroupConf.getDbgatewayIps()));
        }
        // License flags are gated on the installtype column and on the getlicenseinfo parameter;
        // the licenseinfo column bit is not consulted. Bit i of the license mask maps to the i-th
        // entry of LicenseFlags.values(), by position rather than by enum number; with a mask of
        // 5, entries 0 and 2 print true and entry 1 prints false.
        if (columns.get(CLDBProto.ClusterGroupConfInfoFields.installtype.getNumber())
                    && needLicenseInfo) {
            CommandOutput.OutputHierarchy.OutputNode licenseInfoNode = new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.licenseinfo).getName(terse));
            for (int i = 0; i < Common.LicenseFlags.values().length; ++i) {
                if ((clusterGroupConf.getLicenseInfo() & (1 << i)) == (1 << i)) {
                    licenseInfoNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                            Common.LicenseFlags.values()[i].toString(), true));
                } else {
                    licenseInfoNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                            Common.LicenseFlags.values()[i].toString(), false));
                }
            }
            outputNode.addChild(licenseInfoNode);
        }
        // The S3 global namespace mode, its enable switch and the global IAM policy switch are
        // printed only on the primary's entry.
        if (clusterGroupConf.getIsClusterGroupPrimary()) {
            if (clusterGroupConf.hasS3GNSMode()  && columns.get(CLDBProto.ClusterGroupConfInfoFields.s3gnshttpsmode.getNumber())) {
                outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                        fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.s3gnshttpsmode)
                                .getName(terse),
                        clusterGroupConf.getS3GNSMode()));
            }
            if (clusterGroupConf.hasEnableS3GNS() && columns.get(CLDBProto.ClusterGroupConfInfoFields.enables3gns.getNumber())) {
                outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                        fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.enables3gns)
                                .getName(terse),
                        clusterGroupConf.getEnableS3GNS()));
            }
            if (clusterGroupConf.hasEnableGlobalIAMPolicyServer() && columns.get(CLDBProto.ClusterGroupConfInfoFields.enableglobaliampolicyserver.getNumber())) {
                outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                        fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.enableglobaliampolicyserver)
                                .getName(terse),
                        clusterGroupConf.getEnableGlobalIAMPolicyServer()));
            }
        }
        return outputNode;
    }

    /**
     * Renders one external NFS server. The type node ExtNfs is added first on every call with no
     * column check, and formatExternalS3ServerInfo writes ExtS3 under the same field name; name
     * and ips need both presence and their column bit.
     */
    private CommandOutput.OutputHierarchy.OutputNode formatExternalNfsServerInfo(CLDBProto.ExternalNfsServer externalNfsServer) throws CLIProcessingException {
        CommandOutput.OutputHierarchy.OutputNode outputNode = new CommandOutput.OutputHierarchy.OutputNode();
        boolean terse = getOutputParamValue().equals("terse");
        BitSet columns = getColumns();

        outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
          fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.extservertype).getName(terse), "ExtNfs"));

        if (externalNfsServer.hasName() &&
            columns.get(CLDBProto.ClusterGroupConfInfoFields.externalservername.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.externalservername).getName(terse),
                    externalNfsServer.getName()));
        }
        if (externalNfsServer.hasIps() &&
            columns.get(CLDBProto.ClusterGroupConfInfoFields.ips.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.ips).getName(terse),
                                    externalNfsServer.getIps()));
                }
        // numexports is the number of export entries in the message, not a stored field.
        if (columns.get(CLDBProto.ClusterGroupConfInfoFields.numexports.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.numexports).getName(terse), externalNfsServer.getExportsCount() ));
        }
        // Size, used and avail print the string 0 when the server message lacks them, so these
        // three columns have a value whenever they are selected.
        if (columns.get(CLDBProto.ClusterGroupConfInfoFields.exportsize.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.exportsize).getName(terse),
                    externalNfsServer.hasSize() ? externalNfsServer.getSize(): "0"));
        }
        // The used value follows the exportused column bit.
        if (columns.get(CLDBProto.ClusterGroupConfInfoFields.exportused.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.exportused).getName(terse),
                    externalNfsServer.hasUsed() ? externalNfsServer.getUsed(): "0"));
        }
        if (columns.get(CLDBProto.ClusterGroupConfInfoFields.exportavail.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.exportavail).getName(terse),
                    externalNfsServer.hasAvail() ? externalNfsServer.getAvail(): "0"));
        }
        return outputNode;
    }

    /**
     * Builds one node per export. A field is printed only when it is present and its column is
     * selected.
     */
    private CommandOutput.OutputHierarchy.OutputNode formatNfsServerExportsInfo(CLDBProto.NfsServerExportInfo eInfo) throws CLIProcessingException {
        // Unlike formatExternalNfsServerInfo, which prints 0 for missing totals, this method omits
        // a missing size, used or avail value entirely.
        CommandOutput.OutputHierarchy.OutputNode outputNode = new CommandOutput.OutputHierarchy.OutputNode();
        boolean terse = getOutputParamValue().equals("terse");
        BitSet columns = getColumns();

        if (eInfo.hasPath() &&
                columns.get(CLDBProto.ClusterGroupConfInfoFields.exportpath.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.exportpath).getName(terse),
                    eInfo.getPath()));
        }
        if (eInfo.hasSize() &&
                columns.get(CLDBProto.ClusterGroupConfInfoFields.exportsize.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.exportsize).getName(terse),
                                    eInfo.getSize()));
        }
        if (eInfo.hasUsed() &&
                columns.get(CLDBProto.ClusterGroupConfInfoFields.exportused.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.exportused).getName(terse),
                    eInfo.getUsed()));
            }
        if (eInfo.hasAvail() &&
                columns.get(CLDBProto.ClusterGroupConfInfoFields.exportavail.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.exportavail).getName(terse),
                    eInfo.getAvail()));
        }
        return outputNode;
    }

    /**
     * Renders one external S3 server. For AWS and GCP vendors addExternal stores the region in the
     * ips field, so the ips value is printed under the awsregion or gcpregion name here; other
     * vendors print it as externalserverips. listAccessors controls whether accessor users and
     * groups are included under extserveruser.
     */
    private CommandOutput.OutputHierarchy.OutputNode formatExternalS3ServerInfo(CLDBProto.ExternalS3Server externalS3Server, boolean listAccessors) throws CLIProcessingException {
        CommandOutput.OutputHierarchy.OutputNode outputNode = new CommandOutput.OutputHierarchy.OutputNode();
        boolean terse = getOutputParamValue().equals("terse");
        BitSet columns = getColumns();  

        // Vendor is matched by enum name, ignoring case; isExtGCP is forced false when isExtAWS is
        // true, so at most one of the two is set.
        boolean isExtAWS = externalS3Server.hasVendor() ? externalS3Server.getVendor().name().equalsIgnoreCase("AWS") : false;
        boolean isExtGCP = isExtAWS ? false : externalS3Server.hasVendor() ? externalS3Server.getVendor().name().equalsIgnoreCase("GCP") : false;

        outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.extservertype).getName(terse), "ExtS3"));

        // Uses the fixed name externalservername rather than the fieldTable entry, whose long name
        // is externalnfsservername, so terse output does not shorten it.
        if (externalS3Server.hasName() &&
                columns.get(CLDBProto.ClusterGroupConfInfoFields.externalservername.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    "externalservername",
                    externalS3Server.getName()));
        }
        if (externalS3Server.hasIps() &&
                columns.get(CLDBProto.ClusterGroupConfInfoFields.ips.getNumber())) {
            if (isExtAWS)
            {
                outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
             fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.awsregion).getName(terse),
                        externalS3Server.getIps()));
            }
            else
                if (isExtGCP)
                {
                    outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.gcpregion).getName(terse),
                            externalS3Server.getIps()));
                } else {
                    outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                            "externalserverips",
                                    externalS3Server.getIps()));
                }
        }
        if (externalS3Server.hasVendor() &&
                columns.get(CLDBProto.ClusterGroupConfInfoFields.s3vendor.getNumber())) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    fieldTable.get(CLDBProto.ClusterGroupConfInfoFields.s3vendor).getName(terse),
                                    externalS3Server.getVendor()));
        }
        // Port is shown only for vendors other than AWS and GCP, the vendors that addExternal
        // requires host addresses for.
        if (!isExtAWS && !isExtGCP && externalS3Server.hasPort()) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                            "s3port",
                    externalS3Server.getPort()));
        }
        // TLS, transfer protocol and role ARN print whenever present, with fixed names and no
        // column check.
        if (externalS3Server.hasTlsenabled()) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("s3tlsenabled", externalS3Server.getTlsenabled()));
        }

        if (externalS3Server.hasTransferProto() ) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    "s3TransferProto",
                    externalS3Server.getTransferProto()));
        }

        if (externalS3Server.hasWebidrolearn() ) {
            outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                    "webidrolearn",
                    externalS3Server.getWebidrolearn()));
        }

        // The owner name is printed for any caller who sees the entry. Accessor lists are joined
        // with commas, so accessors a and b give a,b, and an empty list gives an empty string.
        if (externalS3Server.hasExtServerUser()) {
            CommandOutput.OutputHierarchy.OutputNode extServerUser = new
                CommandOutput.OutputHierarchy.OutputNode("extserveruser");

            extServerUser.addNode(new CommandOutput.OutputHierarchy.OutputNode(
                "owner", externalS3Server.getExtServerUser().getOwner().getName()));

            // processResponse passes true only when listing is allowed or the caller is the owner;
            // callers matched as accessor users or groups see the entry without these lists.
            if (listAccessors) {
                StringBuilder users = new StringBuilder();
                for (CLDBProto.UserIdName userIdName : externalS3Server.getExtServerUser().getAccessorUsersList()) {
                    if (users.length() == 0) {
                        users.append(userIdName.getName());
                    } else {
                        users.append("," + userIdName.getName());
                    }
                }
                extServerUser.addNode(new CommandOutput.OutputHierarchy.OutputNode(
                    "accessorusers", users.toString()));

                StringBuilder groups = new StringBuilder();
                for (CLDBProto.UserIdName userIdName : externalS3Server.getExtServerUser().getAccessorGroupsList()) {
                    if (groups.length() == 0) {
                        groups.append(userIdName.getName());
                    } else {
                        groups.append("," + userIdName.getName());
                    }
                }
                extServerUser.addNode(new CommandOutput.OutputHierarchy.OutputNode(
                    "accessorgroups", groups.toString()));
            }
            outputNode.addChild(extServerUser);
        }

        return outputNode;
    }


    /**
     * Returns the exports of the named external NFS server as a flat list of nodes, one per
     * export, with no node for the server itself; exports of all servers in the reply are merged
     * in reply order.
     */
    CommandOutput getNfsExports() throws Exception {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
        output.setOutput(oh);
        String name = getParamTextValue(EXTERNAL_SERVER_NAME_PARAM, 0);
        // The parameter is required by the map, so this guards against an empty value such as
        // -externalservername "".
        if (name.isEmpty()) {
            LOG.error("Missing External ServerName Param");
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "Missing External ServerName Param"));
            return output;
        }

        CLDBProto.GetNfsExportsRequest req = CLDBProto.GetNfsExportsRequest.newBuilder()
                .setCreds(getUserCredentials())
                .setServerName(name)
                .build();

        try {
            byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.GetNfsExportsProc.getNumber(),
                    req, CLDBProto.GetNfsExportsResponse.class);

            if (null == data) {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                return output;
            }
            CLDBProto.GetNfsExportsResponse resp = CLDBProto.GetNfsExportsResponse.parseFrom(data);
            if (resp.getStatus() == 0) {

                for (CLDBProto.ExternalNfsServer server : resp.getServerList())
                    for (CLDBProto.NfsServerExportInfo es : server.getExportsList()) {
                        CommandOutput.OutputHierarchy.OutputNode eNode = formatNfsServerExportsInfo(es);
                        oh.addNode(eNode);
                    }
            } else {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
            }
            return output;
        } catch (InvalidProtocolBufferException e) {
            throw new CLIProcessingException("InvalidProtocolBufferException " + e);
        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (Exception e) {
            throw new CLIProcessingException("Send request Exception", e);
        }
    }

    /**
     * Parses a comma-separated list of numeric ids, so " 10, 20" gives [10, 20]. Any non-numeric
     * entry makes the whole call fail with a NumberFormatException whose message replaces the
     * original one.
     */
    static List<Integer> getAccessors(String accessors) {

        List<Integer> accessorsList = new ArrayList<>();
        try {
            String[] accessorList = accessors.split(",");
            for (String accessor : accessorList) {
                // trim lets spaces around commas through; an empty item, as in "1,,2", fails to
                // parse.
                accessorsList.add(Integer.parseInt(accessor.trim()));
            }
        } catch (NumberFormatException ex) {
            throw new NumberFormatException("invalid params for uid/gid");
        }
        return accessorsList;
    }

    /**
     * Changes who may use an external S3 server. addaccessors and removeaccessors send user and
     * group names to add or remove, and updateowner sends a new owner name; in this method only
     * names are set on the UserIdName messages, never ids.
     */
    CommandOutput updateS3User () throws Exception {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
        output.setOutput(oh);
        String name = getParamTextValue(EXTERNAL_SERVER_NAME_PARAM, 0);
        if (name.isEmpty()) {
            LOG.error("Missing External ServerName Param");
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "Missing External ServerName Param"));
            return output;
        }

        String action = getParamTextValue(EXTERNAL_SERVER_S3_USER_ACTION, 0);
        if (action.isEmpty()) {
            LOG.error("Missing Action Param");
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "Missing Action Param"));
            return output;
        }

        CLDBProto.ExtServerUser extServerUser = null;
        CLDBProto.ExtServerUserOp op = null;
        // Action matching is exact and case-sensitive, so AddAccessors is not recognized; an
        // unknown action leaves op null and ends in the Invalid Action Param error below.
        switch (action) {
            case "addaccessors":
                op = CLDBProto.ExtServerUserOp.AddAccessors;
                break;
            case "removeaccessors":
                op = CLDBProto.ExtServerUserOp.RemoveAccessors;
                break;
            case "updateowner":
                op = CLDBProto.ExtServerUserOp.UpdateOwner;
                break;
            default:
                LOG.error("Invalid Action Param");
        }

        // For accessor changes a missing parameter becomes an empty string, so the blank test
        // below covers both absent and empty values.
        if (op == CLDBProto.ExtServerUserOp.AddAccessors || op == CLDBProto.ExtServerUserOp.RemoveAccessors) {
            String accessorUsers = isParamPresent(EXTERNAL_SERVER_S3_ACCESSORUSERS) ?
                getParamTextValue(EXTERNAL_SERVER_S3_ACCESSORUSERS, 0) : "";

            String accessorGroups = isParamPresent(EXTERNAL_SERVER_S3_ACCESSORGROUPS) ?
                getParamTextValue(EXTERNAL_SERVER_S3_ACCESSORGROUPS, 0) : "";

            // At least one of the two lists must contain something other than whitespace.
            if (accessorUsers.isBlank() && accessorGroups.isBlank()) {
                LOG.error("Missing AccessorUsers/AccessorGroups Param");
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, 
                    "Missing AccessorUsers/AccessorGroups Param"));
                return output;
            }

            try {
                // Splitting on commas keeps any spaces, so "a, b" sends the names a and " b"; a
                // blank list becomes null and adds nothing.
                List<String> accessorUserList = accessorUsers.isBlank() ? null :
                    new ArrayList<>(Arrays.asList(accessorUsers.split(",")));
                List<String> accessorGroupList = accessorGroups.isBlank() ? null :
                    new ArrayList<>(Arrays.asList(accessorGroups.split(",")));

                CLDBProto.ExtServerUser.Builder extServerUserBuilder = CLDBProto.ExtServerUser.newBuilder();
                if (accessorUserList != null) {
                    for (String user : accessorUserList) {
                        extServerUserBuilder.addAccessorUsers(
                            CLDBProto.UserIdName.newBuilder().setName(user).build());
                    }
                }

                if (accessorGroupList != null) {
                    for (String group : accessorGroupList) {
                        extServerUserBuilder.addAccessorGroups(
                            CLDBProto.UserIdName.newBuilder().setName(group).build());
                    }
                }

                extServerUser = extServerUserBuilder.build();

            } catch (NumberFormatException ex) {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, 
                    "accessorUsers/accessorGroups passed is not in valid format"));
                return output;
            }
        } else if (op == CLDBProto.ExtServerUserOp.UpdateOwner) {

            // updateowner needs the owner parameter; accessor parameters are ignored for this
            // action.
            if (!isParamPresent(EXTERNAL_SERVER_S3_OWNER)) {
                LOG.error("Missing Owner Param");
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "Missing Owner Param"));
                return output;
            } 

            // The owner is sent by name only, in a fresh ExtServerUser with no accessor lists.
            String owner = getParamTextValue(EXTERNAL_SERVER_S3_OWNER, 0);
            extServerUser = CLDBProto.ExtServerUser.newBuilder()
                .setOwner(CLDBProto.UserIdName.newBuilder()
                            .setName(owner).build())
                .build();
        }
        else {
            LOG.error("Invalid Action Param");
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "Invalid Action Param"));
            return output;
        }

        // op and extServerUser are both set on every path that reaches this point, since each
        // other path returns an error first.
        CLDBProto.UpdateExtServerUserRequest req = CLDBProto.UpdateExtServerUserRequest.newBuilder()
            .setCreds(getUserCredentials())
            .setServerName(name)
            .setOp(op)
            .setExtServerUser(extServerUser)
            .build();

        try {
            byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.UpdateExtServerUserProc.getNumber(),
                    req, CLDBProto.UpdateExtServerUserResponse.class);

            if (null == data) {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10009,
                            "Couldn't connect to the CLDB service"));
                return output;
            }
            CLDBProto.UpdateExtServerUserResponse resp = CLDBProto.UpdateExtServerUserResponse.parseFrom(data);
            if (resp.getStatus() == 0) {
                oh.addMessage("Successfully performed op: " + action + " for external server: " + name);
            } else {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
            }
            return output;
        } catch (InvalidProtocolBufferException e) {
            throw new CLIProcessingException("InvalidProtocolBufferException " + e);
        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (Exception e) {
            throw new CLIProcessingException("Send request Exception", e);
        }
    }

    /**
     * Registers an external NFS or S3 server with the group. Checks run in a fixed order and the
     * first failure returns error 10002: type, certificate options, name, then the type-specific
     * rules, then for NFS a probe of each address with rpcinfo. On success the request carries an
     * ExternalServer holding either the NFS or the S3 message.
     */
    CommandOutput addExternal() throws Exception {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
        output.setOutput(oh);
        String type = getParamTextValue(EXTERNAL_SERVER_TYPE_PARAM, 0);
        String externalServerName = getParamTextValue(EXTERNAL_SERVER_NAME_PARAM, 0);
        // ips stays null when absent, unlike the key parameters which fall back to an empty
        // string; the AWS and GCP checks rely on null to tell "not given" from "given", so even
        // -ips "" is rejected for those vendors.
        String externalServerIps = isParamPresent(EXTERNAL_SERVER_IPS_PARAM) ? getParamTextValue(EXTERNAL_SERVER_IPS_PARAM, 0) : null;
        String accesskey = isParamPresent(EXTERNAL_SERVER_ACCESSKEY_PARAM) ? getParamTextValue(EXTERNAL_SERVER_ACCESSKEY_PARAM, 0) : "";
        String secretekey = isParamPresent(EXTERNAL_SERVER_SECRETEKEY_PARAM) ? getParamTextValue(EXTERNAL_SERVER_SECRETEKEY_PARAM, 0) : "";
        String webidrolearn = isParamPresent(EXTERNAL_SERVER_AWS_WEBIDROLE_ARN) ? getParamTextValue(EXTERNAL_SERVER_AWS_WEBIDROLE_ARN, 0) : "";
        String s3vendor = isParamPresent(EXTERNAL_SERVER_S3VENDOR) ? getParamTextValue(EXTERNAL_SERVER_S3VENDOR, 0) : null;
        String awsregion = isParamPresent(EXTERNAL_SERVER_AWSREGION) ? getParamTextValue(EXTERNAL_SERVER_AWSREGION, 0) : null;
        String gcpregion = isParamPresent(EXTERNAL_SERVER_GCPREGION) ? getParamTextValue(EXTERNAL_SERVER_GCPREGION, 0) : null;
        // TLS on and https match the command map's defaults, while the port fallback of 9000 is
        // applied only here.
        boolean s3UseTLS = isParamPresent(EXTERNAL_SERVER_S3TLS) ? getParamBooleanValue(EXTERNAL_SERVER_S3TLS, 0) : true;
        String s3Cert = isParamPresent(EXTERNAL_SERVER_S3CERT) ? getParamTextValue(EXTERNAL_SERVER_S3CERT, 0) : null;
        String s3CertPath = isParamPresent(EXTERNAL_SERVER_S3CERTPATH) ? getParamTextValue(EXTERNAL_SERVER_S3CERTPATH, 0) : null;
        String s3Port = isParamPresent(EXTERNAL_SERVER_S3PORT) ? getParamTextValue(EXTERNAL_SERVER_S3PORT, 0) : "9000";
        String s3TransferProto = isParamPresent(EXTERNAL_SERVER_S3PROTO) ? getParamTextValue(EXTERNAL_SERVER_S3PROTO, 0) : "https";
         StringTokenizer st = null;
        boolean skipIpsCheck = false;
        // The force flag skips the rpcinfo probe of NFS addresses; it has no effect on S3 servers.
        if (isParamPresent(EXTERNAL_SERVER_IPS_SKIP_CHECK)) skipIpsCheck = true;
        
        if (type.isEmpty())
        {
            LOG.error("External server type is not provided");
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "External server type is not provided"));
            return output;
        }

        // Type matching is exact, so NFS or S3 in upper case falls into the unsupported branch.
        if (type.equals("nfs") || type.equals("s3"))
        {
            ;
        }
        else
        {
            LOG.error("External server type:" + type + " is not supported");
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "External server type is not supported"));
            return output;
        }

        // A certificate may be given inline or as a file path, not both; this is checked for both
        // server types.
        if ((null != s3Cert) && (null != s3CertPath)) {
            LOG.error("Cannot specify both the s3 server cert file and its path");
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(
                 10002,
                 "Cannot specify both the s3 server cert file and its path"));
             return output;
        }


        // External server names must be non-empty and must not contain a hyphen
        if ((externalServerName.isEmpty()) ||
            (externalServerName.contains("-")))
        {
            LOG.error("External server name is either empty or contains an invalid character (hyphen)");
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "External server name is either empty or contains an invalid character (hyphen)"));
            return output;
        }

        // S3 credentials come either as an access key and secret key pair or as a web-identity
        // role ARN. With only an access key and no ARN the first check fails because the secret is
        // empty; with an access key and an ARN the second check fails.
        if (type.equals("s3")) {
            if ((accesskey == null || accesskey.isEmpty() || secretekey == null || secretekey.isEmpty()) &&
                    (webidrolearn == null || webidrolearn.isEmpty()))
            {
                LOG.error("Web-identity role ARN/Access key and secrete key are mandatory while adding external s3 server.");
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "Web-identity role ARN/Access key and secrete key are mandatory while adding external s3 server."));
                return output;
            }

            if (((accesskey != null && !accesskey.isEmpty()) || (secretekey != null && !secretekey.isEmpty())) &&
                    (webidrolearn != null && !webidrolearn.isEmpty()))
            {
                LOG.error("Either Web-identity role ARN or Access key+secrete key are allowed while adding external s3 server.");
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "Either Web-identity role ARN or Access key+secrete key are allowed while adding external s3 server."));
                return output;
            }

            // Vendor is required for S3 and must be one of the four names accepted below, compared
            // ignoring case.
            if (s3vendor == null || s3vendor.isEmpty())
            {
                LOG.error("S3 vendor type not mentioned. Please mention AWS or GCP or HPE Alletra Storage MP X10000 or Generic.");
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "S3 vendor type not mentioned. Please mention AWS or GCP or HPE Alletra Storage MP X10000 or Generic."));
                return output;
            }

            if (!s3vendor.equalsIgnoreCase("AWS") &&
                    !s3vendor.equalsIgnoreCase("GCP") &&
                    !s3vendor.equalsIgnoreCase("HPE_Alletra_Storage_MP_X10000") &&
                    !s3vendor.equalsIgnoreCase("Generic") )
            {
                LOG.error("S3 vendor type could only be AWS OR GCP OR HPE Alletra Storage MP X10000 OR Generic.");
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "S3 vendor type could only be AWS OR GCP OR HPE Alletra Storage MP X10000 OR Generic."));
                return output;
            }

            // AWS and GCP are addressed by region: any ips value is rejected and the matching
            // region is required.
            if (s3vendor.equalsIgnoreCase("AWS"))
            {
                if (externalServerIps != null)
                {
                    LOG.error("For AWS S3, instead of IP, AWS region should be provided");
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "For AWS S3, instead of IP, AWS region should be provided"));
                    return output;
                }
                if (awsregion == null || awsregion.isEmpty())
                {
                    LOG.error("For AWS S3, providing awsregion is mandatory");
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "For AWS S3, providing awsregion is mandatory"));
                    return output;
                }
            }
            else if (s3vendor.equalsIgnoreCase("GCP"))
            {
                if (externalServerIps != null)
                {
                    LOG.error("For GCP S3, instead of IP, GCP region should be provided");
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "For GCP S3, instead of IP, GCP region should be provided"));
                    return output;
                }
                if (gcpregion == null || gcpregion.isEmpty())
                {
                    LOG.error("For GCP S3, providing gcpregion is mandatory");
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "For GCP S3, providing gcpregion is mandatory"));
                    return output;
                }
            }
            else
            {
                // The other two vendors need host addresses instead, which are sent as given
                // without an rpcinfo probe.
                if (externalServerIps == null || externalServerIps.isEmpty())
                {
                    LOG.error("External S3 server hostnames/ips are not provided");
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "External S3 server hostnames/ips are not provided"));
                    return output;
                }
            }
        }
        else 
        {
            // NFS servers take neither keys nor a vendor, but need ips, which are split on commas
            // for the probe below.
            if ((accesskey != null && !accesskey.isEmpty()) || (secretekey != null && !secretekey.isEmpty()))
            {
                LOG.error("Access key and secrete key are not required while adding external NFS server.");
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "Access key and secrete key are not required while adding external NFS server."));
                return output;
            }
             
            if (s3vendor != null)
            {
                LOG.error("S3 vendor type is not required while adding external NFS server.");
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "S3 vendor type is not required while adding external NFS server."));
                return output;
            }
            
            if (externalServerIps == null || externalServerIps.isEmpty())
            {
                LOG.error("External NFS server hostnames/ips are not provided");
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "External NFS server hostnames/ips are not provided"));
                return output;
            }
            // The tokenizer exists only for NFS; the loop below tests the type before touching it,
            // so it stays null for S3 without being read.
            st = new StringTokenizer(externalServerIps, ",");
        }

        //iterate thru all ips given, and make sure that each of them responds to rpcinfo with the nfsserver portmap
        while ((type.equals("nfs")) && st.hasMoreTokens() && (!skipIpsCheck)) {
            // Each address is probed with rpcinfo -p; the command is passed as an array, so the
            // address is a single argument and no shell interprets it.
            String nfsIp = st.nextToken().trim();
            Runtime rt = Runtime.getRuntime();
            String[] cmd = {"rpcinfo", "-p", nfsIp};
            Process proc = rt.exec(cmd);
            BufferedReader stdInput = new BufferedReader(new
                     InputStreamReader(proc.getInputStream()));
            BufferedReader stdError = new BufferedReader(new 
                     InputStreamReader(proc.getErrorStream()));
            // Zero matching lines means the host answered but has no NFS server registered, which
            // is rejected below.
            int numNfsRpcPrograms = 0;
            String s = null;
            while ((s = stdInput.readLine()) != null) {
                // count only the entries of the NFS program (100003)
                if (s.contains("100003")) {
                    numNfsRpcPrograms++;
                }
            }
            //If we got an error, then give-up, else we are good
            if (stdError.readLine() != null) {
                LOG.error("External server ip is not responding");
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "External server ip: " +
                     nfsIp + " is not responding"));
                return output;
            }
            //Also make sure that we received some responses above
            if (numNfsRpcPrograms == 0) {
                LOG.error("External server ip: " + nfsIp + " don't have registered nfsserver");
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "External server ip: " +
                     nfsIp + " don't have registered nfsserver"));
                return output;
            }
            LOG.info("External server ip: " + nfsIp + " responded with: " + numNfsRpcPrograms +  " nfs programes");
        }

        // ExternalServer is a oneof: exactly one of the NFS or S3 messages is set, and
        // processResponse later reads it back through getExternalServerOneOfCase.
        CLDBProto.ExternalServer extServ;
        if (type.equals("nfs")) {
            CLDBProto.ExternalNfsServer extNfsServ = CLDBProto.ExternalNfsServer.newBuilder()
               .setName(externalServerName)
               .setIps(externalServerIps)
               .build();
           extServ = CLDBProto.ExternalServer.newBuilder()
               .setExtNfs(extNfsServ)
               .build();
        }
        else
        {
            // Maps the vendor text to the S3Vendor constant with the same name, ignoring case.
            CLDBProto.S3Vendor vendortype = getVendorType(s3vendor);
            // For AWS and GCP the region is sent in the ips field. awsregion is checked first, so
            // it wins if both regions are non-null.
            String s3ips = externalServerIps;
            if (awsregion != null)
            {
                s3ips = awsregion;
            }
            else
                if (gcpregion != null)
                {
                    s3ips = gcpregion;
                }

            // TLS defaults to on, so -s3servertransferproto http also needs -s3usetlsencryption
            // false; the protocol comparison ignores case.
            if (s3UseTLS && s3TransferProto.equalsIgnoreCase("http")) {
                LOG.error("Http does not support TLS encryption, either use https or disable TLS");
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002,
                    "Http does not support TLS encryption, either use https or disable TLS"));
                return output;
            }

            // Construct the ownerUserIdName object to update to CLDB
            CLDBProto.UserIdName userIdName = CLDBProto.UserIdName.newBuilder()
                    .setId((int) this.getUserId())
                    .setName(this.getUserLoginId())
                    .build();

            // The calling user, by numeric id and login name, becomes the owner of the new server;
            // processResponse compares this id with the caller's uid to decide visibility.
            CLDBProto.ExtServerUser extServerUser = CLDBProto.ExtServerUser.newBuilder()
                    .setOwner(userIdName)
                    .build();

            // When a role ARN is used the access and secret keys are sent as empty strings, and
            // when keys are used the ARN is sent empty.
            CLDBProto.ExternalS3Server.Builder s3builder = CLDBProto.ExternalS3Server.newBuilder()
               .setName(externalServerName)
               .setIps(s3ips)
               .setAccesskey(accesskey)
               .setSecretekey(secretekey)
               .setVendor(vendortype)
               .setPort(s3Port)
               .setTransferProto(s3TransferProto)
               .setTlsenabled(s3UseTLS)
               .setWebidrolearn(webidrolearn)
               .setExtServerUser(extServerUser);

            // The certificate file is read whole into a string and sent as the cert field; an
            // unreadable file returns error 10002 before any request is sent.
            if (null != s3CertPath) {
                String s3CertRead;
                try {
                    s3CertRead = new String(Files.readAllBytes(Paths.get(s3CertPath)));
                } catch (IOException e) {
                    LOG.error("Exception while reading s3server cert file:" + s3CertPath);
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002,
                        "Exception while reading s3server cert file:" + s3CertPath));
                    return output;
                }
                s3builder.setCert(s3CertRead);
            } else {
                if (null != s3Cert)
                    s3builder.setCert(s3Cert);
            }

            CLDBProto.ExternalS3Server extS3Serv = s3builder.build();
            extServ = CLDBProto.ExternalServer.newBuilder()
               .setExtS3(extS3Serv)
               .build();
        }

        CLDBProto.AddExternalServerRequest req = CLDBProto.AddExternalServerRequest.newBuilder()
                .setCreds(getUserCredentials())
                .setExtServer(extServ)
                .build();
        try {
            byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.AddExternalServerProc.getNumber(),
                    req, CLDBProto.AddExternalServerResponse.class);

            if (null == data) {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                return output;
            }
            CLDBProto.AddExternalServerResponse resp = CLDBProto.AddExternalServerResponse.parseFrom(data);
            if (resp.getStatus() == 0) {
                oh.addMessage("Successfully added external server " + externalServerName);
            } else {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
            }
            return output;
        } catch (InvalidProtocolBufferException e) {
            throw new CLIProcessingException("InvalidProtocolBufferException " + e);
        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (Exception e) {
            throw new CLIProcessingException("Send request Exception", e);
        }
    }

    /**
     * Adds the named cluster to the group and makes it primary. The cross-cluster ticket comes
     * inline or from a file, the internal and optional external CLDB address lists are validated,
     * and any external address is removed from the internal list before sending. The conf itself
     * carries isClusterGroupPrimary false; the primary change is requested through the
     * setClusterGroupPrimary flag of the add request.
     */
    CommandOutput setClusterGroupPrimary() throws Exception {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
        output.setOutput(oh);

        String clusterName = getParamTextValue(CLUSTERNAME_PARAM, 0);
        String cldbips = getParamTextValue(CLDBIPS_PARAM, 0);
        String cldbextips = null;
        String ccticket = isParamPresent(CROSSCLUSTER_TICKET_PARAM) ? getParamTextValue(CROSSCLUSTER_TICKET_PARAM, 0) : null;
        String crossClusterTicketPath = isParamPresent(CCTK_FILEPATH_PARAM) ? getParamTextValue(CCTK_FILEPATH_PARAM, 0) : null;

        // At least one ticket source is required even though the map marks both optional.
        if (null == ccticket && null == crossClusterTicketPath)
        {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "either one of crossclusterticket or cctktfilepath param required."));
            return output;
        }

        // An inline ticket wins when both are given; a ticket read from file is trimmed, which
        // drops a trailing newline.
        if (null == ccticket)
        {
            try {
                ccticket = new String(Files.readAllBytes(Paths.get(crossClusterTicketPath))).trim();
            } catch (IOException e) {
                LOG.error("Exception while reading crosscluster ticket file: " + e.toString());
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "Exception while reading crosscluster ticket file: " + e.toString()));
                return output;
            }
        }

	// Addresses are validated before any request is built, and isValidIpPorts adds its own error
	// to oh before returning false.
	if (!isValidIpPorts(oh, cldbips))
	    return output;
        LOG.info("CLDB ips: " + cldbips);

        // External addresses go through the same host:port validation and are stored in their own
        // field as given.
        if (isParamPresent(CLDBEXTIPS_PARAM)) {
            cldbextips = getParamTextValue(CLDBEXTIPS_PARAM, 0);
            if (!isValidIpPorts(oh, cldbextips))
                return output;
	    
	    // Removes from cldbips every address also in cldbextips, so cldbips "a:1 e:1" with
	    // cldbextips "e:1" becomes "a:1".
	    cldbips = removeExternalIps(cldbips, cldbextips);
        }
    
        CLDBProto.ClusterGroupConf.Builder bldr = CLDBProto.ClusterGroupConf.newBuilder()
                .setClusterName(clusterName)
                .setCldbIps(cldbips)
                .setCcTicket(ccticket)
                .setIsClusterGroupPrimary(false);

        if (isParamPresent(CLDBEXTIPS_PARAM)) {
            bldr.setCldbExtIps(cldbextips);
            LOG.info("CLDB external ips: " + cldbextips);
        }

        CLDBProto.ClusterGroupConf ccConf = bldr.build();

        LOG.debug("setClusterGroupPrimary: cluster name:" + clusterName + ", cldbips:" + cldbips);

        // setClusterGroupPrimary true distinguishes this call from updateprimary, which sends the
        // same procedure with the update flag.
        CLDBProto.ClusterGroupAddRequest req = CLDBProto.ClusterGroupAddRequest.newBuilder()
                .setCreds(getUserCredentials())
                .setCcConf(ccConf)
                .setSetClusterGroupPrimary(true)
                .build();

        try {
            byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ClusterGroupAddProc.getNumber(),
                    req, CLDBProto.ClusterGroupAddResponse.class);

            if (null == data) {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                return output;
            }
            CLDBProto.ClusterGroupAddResponse resp = CLDBProto.ClusterGroupAddResponse.parseFrom(data);
            if (resp.getStatus() == 0) {
                oh.addMessage("Successfully added cluster '" + clusterName + "' to the group and updated primary.");
            } else {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
            }
            return output;
        } catch (InvalidProtocolBufferException e) {
            throw new CLIProcessingException("InvalidProtocolBufferException " + e);
        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (Exception e) {
            throw new CLIProcessingException("Send request Exception", e);
        }
    }

    /**
     * Promotes a cluster already in the group to primary; only its name is sent, with the
     * updateClusterGroupPrimary flag on the add request.
     */
    CommandOutput updateClusterGroupPrimary() throws Exception {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
        output.setOutput(oh);

        String clusterName = getParamTextValue(CLUSTERNAME_PARAM, 0);

        CLDBProto.ClusterGroupConf ccConf = CLDBProto.ClusterGroupConf.newBuilder()
                .setClusterName(clusterName)
                .build();

        LOG.debug("updateClusterGroupPrimary: cluster name:" + clusterName);

        CLDBProto.ClusterGroupAddRequest req = CLDBProto.ClusterGroupAddRequest.newBuilder()
                .setCreds(getUserCredentials())
                .setCcConf(ccConf)
                .setUpdateClusterGroupPrimary(true)
                .build();

        try {
            byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ClusterGroupAddProc.getNumber(),
                    req, CLDBProto.ClusterGroupAddResponse.class);

            if (null == data) {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                return output;
            }
            CLDBProto.ClusterGroupAddResponse resp = CLDBProto.ClusterGroupAddResponse.parseFrom(data);
            if (resp.getStatus() == 0) {
                oh.addMessage("Successfully updated primary to '" + clusterName + "'.");
            } else {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
            }
            return output;
        } catch (InvalidProtocolBufferException e) {
            throw new CLIProcessingException("InvalidProtocolBufferException " + e);
        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (Exception e) {
            throw new CLIProcessingException("Send request Exception", e);
        }
    }

    /**
     * Changes the S3 global namespace settings of the group. Only supplied parameters are set, so
     * a call with just -enables3gns leaves the https mode unset in the request.
     */
    CommandOutput s3GNSCommand()throws Exception{
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
        output.setOutput(oh);

        // Neither parameter present returns error 22 with no request sent.
        if(!isParamPresent(S3HTTPSMODE_PARAM) && !isParamPresent(S3GNS_ENABLED)){
            LOG.error("Atleast one parameter among httpsmode/enables3gns required");
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Atleast one parameter among httpsmode/enables3gns required"));
            return output;
        }

        CLDBProto.S3GNSRequest.Builder s3GNSRequest = CLDBProto.S3GNSRequest.newBuilder();

        if (isParamPresent(S3HTTPSMODE_PARAM)) {
            String httpsMode = isParamPresent(S3HTTPSMODE_PARAM) ? getParamTextValue(S3HTTPSMODE_PARAM, 0) : null;

            assert httpsMode != null;

            CLDBProto.S3GNSHttpsMode s3gnsmode;
            // Mode text is matched ignoring case against redirect and forward; anything else
            // returns error 10002 before the request is sent.
            if(httpsMode.equalsIgnoreCase("redirect")) {
                s3gnsmode = CLDBProto.S3GNSHttpsMode.REDIRECT;
            }else if(httpsMode.equalsIgnoreCase("forward")){
                s3gnsmode = CLDBProto.S3GNSHttpsMode.FORWARD;
            }else{
                LOG.error("Https mode could be either forward or redirect.");
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "Https mode could be either forward or redirect."));
                return output;
            }
            s3GNSRequest.setS3GNSMode(s3gnsmode);
        }

        if(isParamPresent(S3GNS_ENABLED)){
            s3GNSRequest.setEnableS3GNS(getParamBooleanValue(S3GNS_ENABLED, 0));
        }

        CLDBProto.S3GNSRequest req = s3GNSRequest.setCreds(getUserCredentials()).build();

        try {
            byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.S3GNSProc.getNumber(),
                    req, CLDBProto.S3GNSResponse.class);

            if (null == data) {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                return output;
            }
            CLDBProto.S3GNSResponse resp = CLDBProto.S3GNSResponse.parseFrom(data);
            if (resp.getStatus() == 0) {
                oh.addMessage("Successfully executed s3gns command");
            } else {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
            }
            return output;
        } catch (InvalidProtocolBufferException e) {
            throw new CLIProcessingException("InvalidProtocolBufferException " + e);
        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (Exception e) {
            throw new CLIProcessingException("Send request Exception", e);
        }
    }

    /**
     * Turns the global IAM policy server on or off; the boolean comes straight from -enable.
     */
    CommandOutput gloabalIAMPolicyServerCommand()throws Exception{
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
        output.setOutput(oh);
        
        if(!isParamPresent(GLOBALPOLICYIAM_ENABLE_PARAM)){
            LOG.error("No param provided");
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "No param provided"));
            return output;
        }

        CLDBProto.GlobalIAMPolicyServerRequest.Builder globalIAMPolicyServerRequest = CLDBProto.GlobalIAMPolicyServerRequest.newBuilder();

        if (isParamPresent(GLOBALPOLICYIAM_ENABLE_PARAM)) {
            globalIAMPolicyServerRequest.setEnableGlobalIAMPolicyServer(getParamBooleanValue(GLOBALPOLICYIAM_ENABLE_PARAM, 0));
        }

        CLDBProto.GlobalIAMPolicyServerRequest req = globalIAMPolicyServerRequest.setCreds(getUserCredentials()).build();
        
        try {
            byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.GlobalIAMPolicyServerProc.getNumber(),
                    req, CLDBProto.GlobalIAMPolicyServerResponse.class);

            if (null == data) {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                return output;
            }
            CLDBProto.GlobalIAMPolicyServerResponse resp = CLDBProto.GlobalIAMPolicyServerResponse.parseFrom(data);
            if (resp.getStatus() == 0) {
                oh.addMessage("Successfully executed globalIAMPolicyServer command");
            } else {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
            }
            return output;
        } catch (InvalidProtocolBufferException e) {
            throw new CLIProcessingException("InvalidProtocolBufferException " + e);
        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (Exception e) {
            throw new CLIProcessingException("Send request Exception", e);
        }
    }

    /**
     * Removes a cluster or external server by name; only the name is sent, in the cluster name
     * field, for either kind of entry.
     */
    CommandOutput removeServer() throws Exception {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
        output.setOutput(oh);

        String clusterName = getParamTextValue(CLUSTERNAME_PARAM, 0);

        CLDBProto.ClusterGroupConf ccConf = CLDBProto.ClusterGroupConf.newBuilder()
                .setClusterName(clusterName)
                .build();

        CLDBProto.ClusterGroupRemoveRequest req = CLDBProto.ClusterGroupRemoveRequest.newBuilder()
                .setCreds(getUserCredentials())
                .setCcConf(ccConf)
                .build();

        LOG.debug("removeServer: cluster name:" + clusterName);
        try {
            byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ClusterGroupRemoveProc.getNumber(),
                    req, CLDBProto.ClusterGroupRemoveResponse.class);

            if (null == data) {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                return output;
            }
            CLDBProto.ClusterGroupRemoveResponse resp = CLDBProto.ClusterGroupRemoveResponse.parseFrom(data);
            if (resp.getStatus() == 0) {
                oh.addMessage("Successfully removed cluster '" + clusterName + "'.");
            } else {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
            }
            return output;
        } catch (InvalidProtocolBufferException e) {
            throw new CLIProcessingException("InvalidProtocolBufferException " + e);
        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (Exception e) {
            throw new CLIProcessingException("Send request Exception", e);
        }
    }

    /**
     * Finds the ClusterUpgradeState whose enum name equals the text, ignoring case; logs and
     * returns null when none matches.
     */
    private CLDBProto.ClusterUpgradeState getClusterUpgradeState(String stateStr)
    {
        for(CLDBProto.ClusterUpgradeState state: CLDBProto.ClusterUpgradeState.values())
        {
            if (state.name().equalsIgnoreCase(stateStr))
            {
                return state;
            }
        }
        LOG.error("getClusterUpgradeState: invalid ClusterUpgradeState " + stateStr);
        return null;
    }
    
    /**
     * Same lookup for S3Vendor; addExternal has already limited the text to the four accepted
     * names before calling it.
     */
    private CLDBProto.S3Vendor getVendorType(String vendor)
    {
        for(CLDBProto.S3Vendor type: CLDBProto.S3Vendor.values())
        {
            if (type.name().equalsIgnoreCase(vendor))
            {
                return type;
            }
        }
        LOG.error("getVendorType : invalid vendor provided:" + vendor);
        return null;
    }



    /**
     * Sets the upgrade state recorded for one cluster; an unknown state name is rejected with
     * error 22 before any request.
     */
    CommandOutput setUpgrade() throws Exception {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
        output.setOutput(oh);

        String clusterName = getParamTextValue(CLUSTERNAME_PARAM, 0);
        String stateStr = getParamTextValue(SETUPGRADE_STATUS_PARAM, 0);
        CLDBProto.ClusterUpgradeState state = getClusterUpgradeState(stateStr);
        if (null == state)
        {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid ClusterUpgradeState " + stateStr));
            return output;
        }
        CLDBProto.ClusterGroupConf ccConf = CLDBProto.ClusterGroupConf.newBuilder()
                .setClusterName(clusterName)
                .setUpgradeState(state)
                .build();

        LOG.debug("setUpgrade: cluster name:" + clusterName + " state: " + state);
        // setupgrade uses the update procedure, not the add procedure used by setprimary and
        // updateprimary.
        CLDBProto.ClusterGroupUpdateRequest req = CLDBProto.ClusterGroupUpdateRequest.newBuilder()
                .setCreds(getUserCredentials())
                .setCcConf(ccConf)
                .build();

        try {
            byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ClusterGroupUpdateProc.getNumber(),
                    req, CLDBProto.ClusterGroupUpdateResponse.class);

            if (null == data) {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                return output;
            }
            CLDBProto.ClusterGroupUpdateResponse resp = CLDBProto.ClusterGroupUpdateResponse.parseFrom(data);
            if (resp.getStatus() == 0) {
                oh.addMessage("Successfully updated upgrade state for cluster " + clusterName + " to " + state );
            } else {
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
            }
            return output;
        } catch (InvalidProtocolBufferException e) {
            throw new CLIProcessingException("InvalidProtocolBufferException", e);
        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (Exception e) {
            throw new CLIProcessingException("Send request Exception", e);
        }
    }

    // Checks whether configFile has a line whose first word matches clusterName.
    static boolean isClusterEntryPresent(String clusterName, String configFile)
                    throws IOException {
        FileReader     fr = null;
        String         line;
        String[]       words;
        File           file = null;

        file  = new File(configFile);
        fr    = new FileReader(file);
        BufferedReader br = new BufferedReader(fr);

        try {
            while ((line = br.readLine()) != null) {
                // Splits on single whitespace characters; an empty line yields one empty word, and
                // a line with leading whitespace has an empty first word, so neither can match a
                // non-empty name.
                words = line.split("\\s");
                if (words[0].compareToIgnoreCase(clusterName) == 0) {
                    LOG.debug("isClusterEntryPresent: cluster name: " +
                            clusterName + " found in line: " + line);
                    return true;
                }
            }
        } finally {
            // Closing the FileReader releases the file whether the loop returns early or ends; a
            // missing file throws from the FileReader constructor, before this try is entered.
            if (fr != null) fr.close();
        }
        LOG.debug("isClusterEntryPresent: cluster name: " +
            clusterName + " NOT found in file: " + configFile);
        return false;
    }

    /**
     * Writes the root CA content of one cluster or of all clusters to /tmp/root-ca.crt. Without
     * -allclusters, -clustername is required and sent; with -allclusters false, -clustername must
     * be present; with -allclusters true no name is put in the request. A null reply is logged and
     * the method returns null instead of an output.
     */
    CommandOutput showClusterCert() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
        output.setOutput(oh);

        byte[] replyData;
        try {
            CLDBProto.ClusterGroupListRequest.Builder reqBuilder = CLDBProto.ClusterGroupListRequest.newBuilder()
                    .setCreds(getUserCredentials());
            if (!isParamPresent(ALLCLUSTERS_PARAM)) {
                if (!isParamPresent(CLUSTERNAME_PARAM)) {
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(22, "either -clustername or -allclusters need to set true"));
                    return output;
                }
                reqBuilder.setClusterName(getParamTextValue(CLUSTERNAME_PARAM, 0));
            } else {
                if(!getParamBooleanValue(ALLCLUSTERS_PARAM, 0) &&
                        !isParamPresent(CLUSTERNAME_PARAM)) {
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(22, "either -clustername or -allclusters need to set true"));
                    return output;
                }
            }

            CLDBProto.ClusterGroupListRequest req = reqBuilder.build();
            replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ClusterGroupListProc.getNumber(),
                    req, CLDBProto.ClusterGroupListResponse.class);

        } catch (Exception e) {
            throw new CLIProcessingException(e);
        }

        if (null != replyData) {
            try {
                String tmpRootCaFilePath = "/tmp/root-ca.crt";
                CLDBProto.ClusterGroupListResponse resp = CLDBProto.ClusterGroupListResponse.parseFrom(replyData);

                if (resp.getStatus() == 0) {
                    // The old file is deleted first because the first write uses CREATE_NEW,
                    // which fails when the file already exists.
                    File oldfile = new File(tmpRootCaFilePath);
                    if (oldfile.exists())
                        oldfile.delete();

                    List<CLDBProto.ClusterGroupConf> respConfs = resp.getCcConfsList();

                    // With -clustername present only the first entry of the reply is written; an
                    // empty list makes getCcConfs(0) throw, which surfaces as the dumping error
                    // below.
                    if(isParamPresent(CLUSTERNAME_PARAM)) {
                        Files.writeString(Paths.get(tmpRootCaFilePath), resp.getCcConfs(0).getRootCaContent(),
                                StandardOpenOption.CREATE_NEW);
                    } else {
                        boolean firstEntry = true;
                        for (CLDBProto.ClusterGroupConf rcvCgConf : respConfs) {
                            LOG.info("showClusterCert: pulled rcvCgConf fir cluster: "  + rcvCgConf.getClusterName());

                            // The first entry creates the file and each later one is appended
                            // after a line separator, so the file holds the certificates one after
                            // another.
                            if (firstEntry) {
                                Files.writeString(Paths.get(tmpRootCaFilePath), rcvCgConf.getRootCaContent(),
                                        StandardOpenOption.CREATE_NEW);
                                firstEntry = false;
                            } else {
                                Files.writeString(Paths.get(tmpRootCaFilePath), System.lineSeparator() + rcvCgConf.getRootCaContent(),
                                        StandardOpenOption.APPEND);
                            }
                        }
                    }

                    oh.addMessage("Stored root-ca.crt content in " + "/tmp/root-ca.crt");
                } else {
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(
                            resp.getStatus(), resp.getErrMsg()));
                }
                return output;
            } catch (InvalidProtocolBufferException ipbe) {
                throw new CLIProcessingException("Exception while parsing the RPC response data into ClusterGroupListResponse proto object.", ipbe);
            } catch (Exception e) {
                throw new CLIProcessingException("Exception while dumping to the file " + e.toString());
            }
        } else {
            LOG.error("RPC Request to list cross cluster entries failed. No data returned");
            return null;
        }
    }

    /**
     * Same request flow and parameter checks as showClusterCert, writing chain CA content to
     * /tmp/chain-ca.pem instead.
     */
    CommandOutput fetchChainCa() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
        output.setOutput(oh);

        byte[] replyData;
        try {
            CLDBProto.ClusterGroupListRequest.Builder reqBuilder = CLDBProto.ClusterGroupListRequest.newBuilder()
                    .setCreds(getUserCredentials());
            if (!isParamPresent(ALLCLUSTERS_PARAM)) {
                if (!isParamPresent(CLUSTERNAME_PARAM)) {
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(22, "either -clustername or -allclusters need to set true"));
                    return output;
                }
                reqBuilder.setClusterName(getParamTextValue(CLUSTERNAME_PARAM, 0));
            } else {
                if(!getParamBooleanValue(ALLCLUSTERS_PARAM, 0) &&
                        !isParamPresent(CLUSTERNAME_PARAM)) {
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(22, "either -clustername or -allclusters need to set true"));
                    return output;
                }
            }

            CLDBProto.ClusterGroupListRequest req = reqBuilder.build();
            replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ClusterGroupListProc.getNumber(),
                    req, CLDBProto.ClusterGroupListResponse.class);

        } catch (Exception e) {
            throw new CLIProcessingException(e);
        }

        if (null != replyData) {
            try {
                String tmpChainCaFilePath = "/tmp/chain-ca.pem";
                CLDBProto.ClusterGroupListResponse resp = CLDBProto.ClusterGroupListResponse.parseFrom(replyData);
                if (resp.getStatus() == 0) {
                    File oldfile = new File(tmpChainCaFilePath);
                    if (oldfile.exists())
                        oldfile.delete();

                    List<CLDBProto.ClusterGroupConf> respConfs = resp.getCcConfsList();

                    if(isParamPresent(CLUSTERNAME_PARAM)) {
                        Files.writeString(Paths.get(tmpChainCaFilePath), resp.getCcConfs(0).getChainCaContent(),
                                StandardOpenOption.CREATE_NEW);
                    } else {
                        boolean firstEntry = true;
                        for (CLDBProto.ClusterGroupConf rcvCgConf : respConfs) {

                            LOG.info("fetchChainCa: pulled rcvCgConf fir cluster: "  + rcvCgConf.getClusterName());

                            // Later entries are appended with no separator inserted, so each chain
                            // CA text is written exactly as received.
                            if (firstEntry) {
                                Files.writeString(Paths.get(tmpChainCaFilePath), rcvCgConf.getChainCaContent(),
                                        StandardOpenOption.CREATE_NEW);
                                firstEntry = false;
                            } else {
                                Files.writeString(Paths.get(tmpChainCaFilePath), rcvCgConf.getChainCaContent(),
                                        StandardOpenOption.APPEND);
                            }
                        }
                    }
                    oh.addMessage("Stored chain-ca.pem content in " + "/tmp/chain-ca.pem");
                } else {
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(
                        resp.getStatus(), resp.getErrMsg()));
                }
                return output;
            } catch (InvalidProtocolBufferException ipbe) {
                throw new CLIProcessingException("Exception while parsing the RPC response data into ClusterGroupListResponse proto object.", ipbe);
            } catch (Exception e) {
                throw new CLIProcessingException("Exception while dumping to the file " + e.toString());
            }
        } else {
            LOG.error("RPC Request to list cross cluster entries failed. No data returned");
            return null;
        }
    }

    /**
     * Creates one directory level if missing and then sets rwxr-xr-x on it, even when it already
     * existed. The result of mkdir is not checked; if the directory is still missing the
     * permission call throws, and that is only logged.
     */
    private void makeDirectory(File dir) {
        if (!dir.exists()) { 
            dir.mkdir();
        }
        String perm = "rwxr-xr-x";
        try {
            Set<PosixFilePermission> permissions = PosixFilePermissions.fromString(perm);
            Files.setPosixFilePermissions(dir.toPath(), permissions);
        } catch (IOException e) {
            LOG.error("Can't set permission '" + perm + "' to " + dir.getPath());
        }
     }  

    /**
     * Builds a tar of client configuration for the whole group: a clusters file with one line per
     * entry, a truststore and a PEM bundle of root CAs, placed under /tmp/confdir and archived as
     * /tmp/confdir/clusterconf.tar with entries under conf/. Failures after the reply arrives are
     * reported as error 22 in the output, except a parse failure, which is thrown.
     */
    CommandOutput GenerateClusterConf() throws CLIProcessingException {
        LOG.info("RPC Request to GenerateClusterConf");
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
        output.setOutput(oh);

        byte[] replyData;
        try {
            CLDBProto.ClusterGroupListRequest.Builder reqBuilder = CLDBProto.ClusterGroupListRequest.newBuilder()
                    .setCreds(getUserCredentials());
            if (isParamPresent(CLUSTERNAME_PARAM)) {
                reqBuilder.setClusterName(getParamTextValue(CLUSTERNAME_PARAM, 0));
            }

            CLDBProto.ClusterGroupListRequest req = reqBuilder.build();
            replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ClusterGroupListProc.getNumber(),
                    req, CLDBProto.ClusterGroupListResponse.class);

        } catch (Exception e) {
            throw new CLIProcessingException(e);
        }

        if (null != replyData) {
            try {
                //Removing old files and tar if exists.
		makeDirectory(new File("/tmp/confdir/"));
                String tmpRootCaPathCG = "/tmp/confdir/ssl_truststore";
                String tmpRootconfPathCG = "/tmp/confdir/mapr-clusters.conf";
                String tmpRootCaPemPathCG = "/tmp/confdir/ssl_truststore.pem";
                // Archive order follows this list: truststore, PEM bundle, then the clusters file.
                List<String> fileList = new ArrayList<String>();
                fileList.add(tmpRootCaPathCG);
                fileList.add(tmpRootCaPemPathCG);
                fileList.add(tmpRootconfPathCG);
                String clustersTarFile = "/tmp/confdir/clusterconf.tar";
                String tarFileDirectory ="conf";
                
                CLDBProto.ClusterGroupListResponse resp = CLDBProto.ClusterGroupListResponse.parseFrom(replyData);
                if (resp.getStatus() == 0) {
                    // Deleting first matters because the first text writes below use CREATE
                    // without TRUNCATE_EXISTING; an older, longer file would otherwise keep its
                    // tail after the new content.
                    for (String path:fileList){
                        File oldfile = new File(path);
                        if (oldfile.exists())
                            oldfile.delete();
                    }
                    File oldfile = new File(clustersTarFile);
                    if (oldfile.exists())
                        oldfile.delete();

                    List<CLDBProto.ClusterGroupConf> respConfs = resp.getCcConfsList();


                    boolean firstEntry = true;
                    for (CLDBProto.ClusterGroupConf rcvCgConf : respConfs) {
                        LOG.info("GenerateClusterConf: pulled rcvCgConf for cluster: "  + rcvCgConf.getClusterName());
                        // One line per cluster in the form name secure=true addresses, for example
                        // c1 secure=true host1:port host2:port; it uses the raw internal CLDB
                        // list, not the interleaved one shown by formatClusterInfo.
                        String confEntry = rcvCgConf.getClusterName() + " secure=true " + rcvCgConf.getCldbIps();
                        if (firstEntry) {
                            Files.writeString(Paths.get(tmpRootconfPathCG), confEntry + System.lineSeparator(),
				StandardOpenOption.CREATE);
                            // The truststore call gets false for the first entry and true for the
                            // rest, following the same create-then-append split as the two text
                            // files.
                            Util.AddToTruststore(rcvCgConf.getRootCaContent(),rcvCgConf.getClusterName(),tmpRootCaPathCG, false);
                            Files.writeString(Paths.get(tmpRootCaPemPathCG), rcvCgConf.getRootCaContent(),StandardOpenOption.CREATE);
                            firstEntry = false;
                        } else {
                            Files.writeString(Paths.get(tmpRootconfPathCG), confEntry + System.lineSeparator(),
                                StandardOpenOption.APPEND);
                            Util.AddToTruststore(rcvCgConf.getRootCaContent(),rcvCgConf.getClusterName(),tmpRootCaPathCG, true);
                            Files.writeString(Paths.get(tmpRootCaPemPathCG), System.lineSeparator() + rcvCgConf.getRootCaContent(),StandardOpenOption.APPEND);
                        }
                    }
                    Thread.sleep(10);
                    // The tar is written with commons-compress; the finally closes the file stream
                    // even when an entry fails.
                    File clusterconf = new File(clustersTarFile);
                    OutputStream tar_output = new FileOutputStream(clusterconf);
                    ArchiveOutputStream tar_ball = new ArchiveStreamFactory().createArchiveOutputStream("tar", tar_output);
                    try {
                    for (String input_file : fileList) {
                        File tar_input_file = new File(input_file);
                        // Entry names are conf/ plus the file name, such as conf/ssl_truststore,
                        // and the size is set from the file length before putArchiveEntry because
                        // a tar header records the size ahead of the data.
                        TarArchiveEntry tar_file = new TarArchiveEntry(tarFileDirectory +File.separator+ tar_input_file.getName());
                        tar_file.setSize(tar_input_file.length());
                        tar_ball.putArchiveEntry(tar_file);
                        try (FileInputStream tar_input = new FileInputStream(tar_input_file)) {
                            IOUtils.copy(tar_input, tar_ball);
                        }
                        tar_ball.closeArchiveEntry();
                        Thread.sleep(10);
                        // Each source file is deleted once archived, so only the tar is left in
                        // /tmp/confdir.
                        tar_input_file.delete();
                    }
                    // Closing the archive stream writes the tar trailer; closing only the file
                    // stream would leave the archive incomplete.
                    tar_ball.close();
                    } finally {
                        tar_output.close();
                    }
                    String msg= "Archived certificates and cluster conf files "+
                         "at location: /tmp/confdir/clusterconf.tar which contain directory conf which contains mapr-cluster.conf and ssl_truststore.crt files."+
                         " Use 'tar -xvf /tmp/confdir/clusterconf.tar "+"-C /opt/mapr/' to get files at required location. ";
                    oh.addMessage(msg);                    
                } else {
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(
                        resp.getStatus(), resp.getErrMsg()));
                }
            }catch (InvalidProtocolBufferException ipbe) {
                throw new CLIProcessingException("Exception while parsing the RPC response data into GenerateClusterConf proto object.", ipbe);
            } catch (Exception e) {
                // Any other exception, whether from deleting, writing or archiving, is reported as
                // error 22 with the same deleting text and logged, rather than thrown.
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(
                    22, "Exception while deleting the Old files " + e.toString()));
                LOG.error( "Exception while deleting the Old file " + e.toString());
            }
        } else {
            // A null reply is reported in the output here, whereas showClusterCert and
            // fetchChainCa return null for the same case.
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(
                22, "RPC Request to list cross cluster entries failed. No data returned"));
            LOG.error("RPC Request to list cross cluster entries failed. No data returned");
        }
        return output;
    }

    /**
     * Entry point for list and getcgtable. It runs the inherited validateInput, rejects bad sort
     * settings with error 22 before any request, then hands the output tree to the inherited list,
     * which uses this class's listing overrides.
     */
    CommandOutput listClusterGroupConfs() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
        output.setOutput(oh);

        try
        {
            if (!super.validateInput())
                return output;

            // An unknown sort name is rejected here; getClusterGroupListRequestBuilder only logs
            // the same case, relying on this check having run first.
            if (isParamPresent(SORTBY_PARAM_NAME)) {
                String sortbyStr = getParamTextValue(SORTBY_PARAM_NAME, 0);
                CLDBProto.ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());
                if (sortKey == null) {
                    LOG.error("failed to list sorted cross cluster entries, " + sortbyStr + " is not a valid field to sort.");
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid sortkey: " + sortbyStr));
                    return output;
                }
            }
            // sortorder needs sortby and accepts only asc or desc, ignoring case;
            // getClusterGroupListRequestBuilder then sets descending only for desc.
            if (isParamPresent(SORTING_ORDER_PARAM_NAME)) {
                if (!isParamPresent(SORTBY_PARAM_NAME)) {
                    String msg = "Invalid use of sortorder. Must be used with sortby";
                    LOG.error(msg);
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(22, msg));
                    return output;
                }
                String sortOrder = getParamTextValue(SORTING_ORDER_PARAM_NAME, 0);
                if (!sortOrder.equalsIgnoreCase("asc") && !sortOrder.equalsIgnoreCase("desc")) {
                    String msg = "Invalid value for sortorder. Valid values are asc and desc";
                    LOG.error(msg);
                    oh.addError(new CommandOutput.OutputHierarchy.OutputError(22, msg));
                    return output;
                }
            }

            list(oh);
            return output;
        } catch (Exception e) {
            LOG.error("caught exception: ", e);
            throw new CLIProcessingException(e);
        }
    }


    /**
     * Empty string when output is absent, so formatters treat the output as verbose unless it is
     * exactly terse.
     */
    private String getOutputParamValue() throws CLIProcessingException {
        return isParamPresent(OUTPUT_PARAM_NAME) ? getParamTextValue(OUTPUT_PARAM_NAME, 0) : "";
    }

    /**
     * Turns one listing reply into nodes: cluster entries first, optionally only the primary, then
     * external servers. NFS servers are shown to every caller. An S3 server is shown with its
     * accessor lists when the reply allows listing or the caller is its owner, without them when
     * the caller's uid is an accessor user or one of the caller's gids is an accessor group, and
     * not at all otherwise.
     */
    @Override
    public void processResponse(CommandOutput.OutputHierarchy out, MessageLite response) throws CLIProcessingException {
        CLDBProto.ClusterGroupListResponse resp = (CLDBProto.ClusterGroupListResponse) response;

        if (resp.getStatus() != 0) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(
                    resp.getStatus(), resp.getErrMsg()));
            return;
        }

        boolean showPrimary = getParamBooleanValue(SHOW_PRIMARY_PARAM, 0);
        boolean needLicenseInfo = getParamBooleanValue(LICENSE_INFO_PARAM_NAME, 0);

        for (CLDBProto.ClusterGroupConf cgc : resp.getCcConfsList()) {
            // With showprimary, entries other than the primary are skipped here as well as flagged
            // in the request.
            if (showPrimary && !cgc.getIsClusterGroupPrimary())
                continue;
            CommandOutput.OutputHierarchy.OutputNode outputNode = formatClusterInfo(cgc, needLicenseInfo);
            out.addNode(outputNode);
        }

        // Each external server is rendered by the kind set in its oneof; an entry with neither
        // kind set is skipped.
        for (CLDBProto.ExternalServer es : resp.getExtServersList()) {
            if (es.getExternalServerOneOfCase() == CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTNFS) {
                CommandOutput.OutputHierarchy.OutputNode outputNode = formatExternalNfsServerInfo(es.getExtNfs());
                out.addNode(outputNode);
            } else if (es.getExternalServerOneOfCase() == CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTS3) {
                // Read for each S3 entry; when the reply allows listing, the ownership checks
                // below are not consulted.
                boolean isListS3Allowed = resp.getIsExtServerListAllowed();
                int currUserUid = (int) getUserId();

                if (isListS3Allowed) {
                    // If listing is allowed, list accessors as well
                    CommandOutput.OutputHierarchy.OutputNode outputNode = formatExternalS3ServerInfo(es.getExtS3(), true);
                    out.addNode(outputNode);
                } else {
                    // Confirm if the user is owner/accessor
                    if(es.getExtS3().hasExtServerUser()) {
                        CLDBProto.ExtServerUser extServerUser = es.getExtS3().getExtServerUser();
                        int ownerId = extServerUser.getOwner().getId();
                        // Owner match compares the caller's uid with the owner id stored by
                        // addExternal.
                        if (currUserUid == ownerId) {
                            CommandOutput.OutputHierarchy.OutputNode outputNode = formatExternalS3ServerInfo(es.getExtS3(), true);
                            out.addNode(outputNode);
                        } else {
                            // Accessor users are matched by numeric id, and a match prints the
                            // entry without accessor lists.
                            boolean found = false;
                            // Traverse through list of accessorUsers
                            for (CLDBProto.UserIdName userIdName : extServerUser.getAccessorUsersList()) {
                                if (userIdName.getId() == currUserUid) {
                                    CommandOutput.OutputHierarchy.OutputNode outputNode = formatExternalS3ServerInfo(es.getExtS3(), false);
                                    out.addNode(outputNode);
                                    found = true;
                                    break;
                                }
                            }

                            // If we didn't find the current user in the accessorUsers list, check the accessorGroups list
                            if (!found) {
                                // Traverse through list of accessorGroups
                                for (long curGid : getGIds()) {
                                    // The inner break and the check after it stop both loops at
                                    // the first matching group, so the server node is added at
                                    // most once.
                                    found = false;
                                    for (CLDBProto.UserIdName userIdName : extServerUser.getAccessorGroupsList()) {
                                        if (userIdName.getId() == curGid) {
                                            CommandOutput.OutputHierarchy.OutputNode outputNode = formatExternalS3ServerInfo(es.getExtS3(), false);
                                            out.addNode(outputNode);
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (found)
                                        break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // If there is more, set total to a non-zero value to trigger the CommandHandler
        if (resp.hasTotal())
            out.setTotal(-1);
    }

    /**
     * Starts with every field selected; a columns value other than all is passed with fieldTable
     * to FilterUtil.getColumns, whose bit set is used instead.
     */
    private BitSet getColumns() throws CLIProcessingException {
        BitSet columns = new BitSet();
        columns.set(0, MAX_XCLUSTERCONFINFOFIELD + 1); // Including all field values up to the highest field number.
        String columnsString = (this.isParamPresent(COLUMNS_PARAM_NAME)) ? this.getParamTextValue(COLUMNS_PARAM_NAME, 0) : null;
        if (columnsString != null) {
            if (!columnsString.equals("all")) {
                columns = FilterUtil.getColumns(fieldTable, columnsString.trim());
            }
        }
        return columns;
    }

    /**
     * Sends one listing page. When -clustername is present the request is rebuilt with that name,
     * and hasMore then stops after this single page. A null reply is logged and null is returned.
     */
    @Override
    public MessageLite sendRequest(MessageLite request) throws CLIProcessingException {
        CLDBProto.ClusterGroupListRequest req = (CLDBProto.ClusterGroupListRequest) request;

        byte[] replyData;
        try {
            if(isParamPresent(CLUSTERNAME_PARAM)) {
                req = CLDBProto.ClusterGroupListRequest
                        .newBuilder(req)
                        .setClusterName(getParamTextValue(CLUSTERNAME_PARAM, 0))
                        .build();
            }
            replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProto.CLDBProg.ClusterGroupListProc.getNumber(),
                    req, CLDBProto.ClusterGroupListResponse.class);

        } catch (Exception e) {
            throw new CLIProcessingException(e);
        }

        if (null != replyData) {
            try {
                return CLDBProto.ClusterGroupListResponse.parseFrom(replyData);
            } catch (InvalidProtocolBufferException ipbe) {
                throw new CLIProcessingException("Exception while parsing the RPC response data into ClusterGroupListResponse proto object.", ipbe);
            }
        } else {
            LOG.error("RPC Request to list cross cluster entries failed. No data returned");
            return null;
        }
    }

    /**
     * Builds the next page request. The first call, with no previous request, starts from the
     * parameters; later calls copy the previous request, keeping credentials, filters and sorting,
     * and replace only the limiter.
     */
    @Override
    public MessageLite buildNextRequest(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
        CLDBProto.ClusterGroupListRequest.Builder newReqBuilder = null;
        if (prevReq != null) {
            newReqBuilder = CLDBProto.ClusterGroupListRequest.newBuilder((CLDBProto.ClusterGroupListRequest) prevReq);
        } else {
            newReqBuilder = getClusterGroupListRequestBuilder();
        }
        // Without a previous response the limiter taken from the parameters is kept unchanged.
        if (prevResp != null) {
            int prevStart = newReqBuilder.getLimiter().getStart();
            CLDBProto.ClusterGroupListResponse resp = (CLDBProto.ClusterGroupListResponse)prevResp;
            int prevCount = resp.getCcConfsCount();
            int origStart = this.isParamPresent(START_PARAM_NAME) ? this.getParamIntValue(START_PARAM_NAME, 0) : 0;
            int origLimit = this.isParamPresent(LIMIT_PARAM_NAME) ? this.getParamIntValue(LIMIT_PARAM_NAME, 0) : Integer.MAX_VALUE;
            // getNextLimiter receives the previous start, how many cluster entries that page
            // returned, the user's original start and limit, and the page size; when start or
            // limit are absent the fallbacks are 0 and Integer.MAX_VALUE.
            newReqBuilder.setLimiter(getNextLimiter(prevStart, prevCount, origStart, origLimit, this.NUM_ENTRIES_PER_RPC));
        }
        return newReqBuilder.build();
    }

    /**
     * Assembles the first listing request from parameters: an initial limiter only when both start
     * and limit are given, filters from -filter mapped through fieldTable, sort key and direction,
     * and the primary-only and license flags.
     */
    private CLDBProto.ClusterGroupListRequest.Builder getClusterGroupListRequestBuilder() throws CLIProcessingException {
        // Start assembling the request.
        CLDBProto.ClusterGroupListRequest.Builder reqBuilder = CLDBProto.ClusterGroupListRequest.newBuilder()
                .setCreds(getUserCredentials());

        // For the first page the previous count is 0 and the previous start equals the original
        // start.
        if (this.isParamPresent(START_PARAM_NAME) && this.isParamPresent(LIMIT_PARAM_NAME)) {
            reqBuilder.setLimiter(getNextLimiter(getParamIntValue(START_PARAM_NAME, 0),
                    0,
                    getParamIntValue(START_PARAM_NAME, 0),
                    getParamIntValue(LIMIT_PARAM_NAME, 0),
                    this.NUM_ENTRIES_PER_RPC));
        }

        // Include any filters specified by the user in the request.
        if (this.isParamPresent(FILTER_PARAM_NAME)) {
            List<CLIProto.Filter> filters = getFilters(fieldTable, FILTER_PARAM_NAME);
            reqBuilder.addAllFilter(filters);
        }


        // An unknown sort name is only logged and the request goes without a sort key;
        // listClusterGroupConfs has already rejected that case.
        if (isParamPresent(SORTBY_PARAM_NAME)) {
            String sortbyStr = getParamTextValue(SORTBY_PARAM_NAME, 0);
            CLDBProto.ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());
            if (sortKey != null) {
                reqBuilder.setSortKey(sortKey);
            } else {
                LOG.error("failed to list cross cluster entries, " + sortbyStr + " is not a valid field to sort.");
            }
        }

        if (isParamPresent(SORTING_ORDER_PARAM_NAME)) {
            String sortOrder = getParamTextValue(SORTING_ORDER_PARAM_NAME, 0);
            boolean descOrder = false;
            if (sortOrder.equalsIgnoreCase("desc")) {
                descOrder = true;
            }
            reqBuilder.setSortDescending(descOrder);
        }

        // These flags are set only when true, so false leaves the request fields unset.
        if (isParamPresent(SHOW_PRIMARY_PARAM) && getParamBooleanValue(SHOW_PRIMARY_PARAM, 0)) {
            reqBuilder.setShowPrimary(true);
        }

        if (isParamPresent(LICENSE_INFO_PARAM_NAME) && getParamBooleanValue(LICENSE_INFO_PARAM_NAME, 0)) {
            reqBuilder.setLicenseInfo(true);
        }

        return reqBuilder;
    }

    /**
     * Decides whether another page is needed. A named cluster is fetched in one request; otherwise
     * the inherited hasMore compares the original start and limit with the previous page's start
     * and the number of entries it returned.
     */
    @Override
    public boolean hasMore(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
        if (isParamPresent(CLUSTERNAME_PARAM))
            return false;

        int start = this.isParamPresent(START_PARAM_NAME) ? this.getParamIntValue(START_PARAM_NAME, 0) : 0;
        int limit = this.isParamPresent(LIMIT_PARAM_NAME) ? this.getParamIntValue(LIMIT_PARAM_NAME, 0) : Integer.MAX_VALUE;
        CLDBProto.ClusterGroupListResponse resp = (CLDBProto.ClusterGroupListResponse) prevResp;
        int numItemsReceived = resp.getCcConfsCount();
        // Only cluster entries are counted, not external servers.
        boolean retVal = hasMore(start, limit, ((CLDBProto.ClusterGroupListRequest) prevReq).getLimiter().getStart(), numItemsReceived);
        LOG.debug("hasMore: " + start + ", " + limit + ", " +((CLDBProto.ClusterGroupListRequest)prevReq).getLimiter().getStart() + ", " + numItemsReceived + ",   hasMore:" + retVal);
        return retVal;
    }

    /**
     * Checks a space-separated list of host:port items, adding error 10002 and returning false at
     * the first bad item. "h1:80 h2:80" passes, while "h1" fails for lacking a colon and "h1:x"
     * fails because the port is not an integer per Util.isInteger.
     */
    private boolean isValidIpPorts(CommandOutput.OutputHierarchy oh, String ipPorts) {
        String[] cldbIpPorts = ipPorts.split(" ");
        if (0 == cldbIpPorts.length) {
            LOG.error("ip-port tuple not found.");
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "ip-port tuple found."));
            return false;
        }

        for (int i = 0; i< cldbIpPorts.length; ++i) {
            // Only the second colon-separated part is checked as the port, so further colons are
            // accepted as long as that part is numeric.
            String[] cldbProp = cldbIpPorts[i].split(":");
            if (cldbProp.length < 2) {
                LOG.error("Invalid ip:port tuple.: " + cldbIpPorts[i]);
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "Invalid ip:port tuple."));
                return false;
            }
            LOG.error("CLDB properties : " + cldbProp[0] + "  " + cldbProp[1] );
            if (!Util.isInteger(cldbProp[1])){
                LOG.error("Invalid port value: " + cldbIpPorts[i]);
                oh.addError(new CommandOutput.OutputHierarchy.OutputError(10002, "Invalid port value"));
                return false;
            }
        }
        return true;
    }

    /**
     * Returns cldbips without any item that also appears in cldbextips, keeping the original order
     * with single spaces; comparison is on exact text, so the same host with a different port is
     * kept.
     */
    private String removeExternalIps(String cldbips, String cldbextips) {
	Set<String> extips = new HashSet<>(Arrays.asList(cldbextips.split(" ")));
	StringBuilder sb = new StringBuilder();
	for (String ip: cldbips.split(" ")) {
	    if (!extips.contains(ip))
		sb.append(ip + " ");
	}
	return sb.toString().trim();
    }
}
