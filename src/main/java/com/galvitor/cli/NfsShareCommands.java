/*
 * Implements the share commands create, modify, info, remove, list and failover, chosen by command
 * name in executeRealCommand. Each command builds a protobuf request and sends it through
 * CLDBRpcCommonUtils, either to the cluster named by -cluster or to the current cluster. Create
 * and remove also mount or unmount the share's volume through a VolumeCommands helper, and add or
 * remove its export through an NFS4MgmtCommands helper. Both helpers are built from the same
 * input. List uses the ListCommand paging hooks buildNextRequest, sendRequest, hasMore and
 * processResponse, which fetch up to 512 shares per RPC. Results go into an OutputHierarchy
 * through formatShareProperties, which needs init to have built shareFieldTable first.
 */
package com.galvitor.cli;

import static com.galvitor.fs.proto.Common.MapRProgramId.CldbProgramId;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.BitSetBytesHelperUtils;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cli.common.ShareField;
import com.galvitor.cli.common.VolumeField;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLICommand.ExecutionTypeEnum;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.FilterInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.LongInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.ClientSpec;
import com.galvitor.fs.cldb.proto.CLDBProto.GetShareExportsOfVipRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.GetShareExportsOfVipResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ListSortKey;
import com.galvitor.fs.cldb.proto.CLDBProto.ReplicationPolicy;
import com.galvitor.fs.cldb.proto.CLDBProto.ShareCreateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ShareCreateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ShareInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ShareInfoFields;
import com.galvitor.fs.cldb.proto.CLDBProto.ShareListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ShareListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ShareLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ShareLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ShareProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.ShareRemoveRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ShareRemoveResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ShareTemplate;
import com.galvitor.fs.cldb.proto.CLDBProto.ShareUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ShareUpdateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeInfoFields;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeUpdateRequest;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mapr.fs.Nfsmon;

import org.apache.log4j.Logger;

/**
 * The four overrides buildNextRequest, sendRequest, hasMore and processResponse are the paging
 * hooks for the list command; the other commands are handled by direct methods.
 */
public class NfsShareCommands extends ListCommand implements CLIInterface {
  
  private final CLICommand command;
  /**
   * The three helper fields are set in the constructor and reused by this class: VolCommands
   * supplies the share name and the volume requests, Nfs4Commands sends the export RPCs to the NFS
   * server, and TemplateCommands formats a share's template.
   */
  private VolumeCommands VolCommands = null;
  private NFS4MgmtCommands Nfs4Commands = null;
  private ShareTemplateCommands TemplateCommands= null;
  /**
   * All three helpers get the same input and command as this instance, so their parameter lookups
   * see the same command-line values as this class.
   */
  public NfsShareCommands(ProcessedInput input, CLICommand command) {
    super(input, command);
    this.command = command;
    this.VolCommands = new VolumeCommands(input, command);
    this.Nfs4Commands = new NFS4MgmtCommands(input, command);
    this.TemplateCommands = new ShareTemplateCommands(input, command); //used to format the share template
  }

  private static final Logger LOG = Logger.getLogger(NfsShareCommands.class);

  //SHARE_MOUNT_DIR is just a root directory name, so that all share directory mounts are under that for the backend internal r/w operations
  public static final String SHARE_MOUNT_DIR = Common.MapRShareDefaults.getDefaultInstance().getShareMountDir();
  /**
   * Resolved once at class load through the RPC utility singleton; the managed path prefix below
   * is built from it.
   */
  public static final String CLUSTER_NAME = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
  /**
   * Local path prefix for share mounts on the current cluster; a cluster named c1 gives
   * "/mapr/c1".
   */
  public static final String MAPR_MANAGED_PATH_PREFIX ="/mapr/"+CLUSTER_NAME;
  
  /**
   * These keys are used both when declaring parameters in the command tables below and when
   * reading them with isParamPresent and getParam*Value, so the two uses must match exactly.
   */
  public static final String SHARE_PARAM_NAME = "name";
  public static final String SHARE_PARAM_TEMPLATE_NAME = "template";
  public static final String SHARE_PARAM_NFS_SERVER_IP = "nfsip";
  public static final String SHARE_PARAM_NFS_SERVER_PORT = "nfsport";
  public static final String SHARE_PARAM_TYPE = "sharetype";
  public static final String SHARE_PARAM_TYPE_DEFAULT = "nfsv4"; 
  public static final String SHARE_PARAM_EXPORT_PATH = "exportpath";
  public static final String SHARE_PARAM_FORCE = "force";
  public static final String SHARE_PARAM_OP_NODELAY = "nodelay";
  public static final String SHARE_PARAM_SCHEDULE = "schedulename";
  /**
   * This key is declared in none of the command tables here; buildShareProperties reports an error
   * if it is present.
   */
  public static final String SHARE_PARAM_SCHEDULEID = "scheduleid";
  public static final String ASSIGNED_TO_VIP = "assignedtovip";  
  public static final String SOURCE_NFS_IP_ADDR = "sourcenfsip"; 
  public static final String DESTINATION_NFS_IP_ADDR = "destnfsip";
  public static final String SOURCE_NFS_PORT = "sourcenfsport";
  public static final String DESTINATION_NFS_PORT = "destnfsport";
  
  /**
   * Default NFS server port for create's nfsport and for both failover ports.
   */
  private static final int SHARE_PARAM_NFS_SERVER_PORT_DEFAULT = 9995;
  private static int MAX_VOLUMEFIELDINFO=0;
  private static final int SHARE_TEMPLATE_PARAM_NFS_SERVER_PORT_DEFAULT = 9995;
  /**
   * Highest ShareInfoFields number, set by the static block; getColumns uses it to size the
   * all-columns bitset.
   */
  private static int MAX_SHAREFIELDINFO=0;

  /**
   * Page size handed to getNextLimiter; each list RPC asks for at most this many shares.
   */
  private static final int NUM_SHARES_PER_RPC = 512;
  
  public static final String START_PARAM_NAME = "start";
  public static final String LIMIT_PARAM_NAME = "limit";
  public static final String FILTER_PARAM_NAME = "filter";
  public static final String OUTPUT_PARAM_NAME = "output";
  public static final String MULTI_ARG_SEP = ",";
  public static final String COLUMNS_PARAM_NAME = "columns";
  
  /**
   * The membership check in buildShareProperties is case-sensitive, so only these exact lowercase
   * spellings are accepted; "NFSv4" is rejected.
   */
  public static final String[] TYPE_SET_VALUES = new String[]{"nfsv3","nfsv4","smb"};
  public static final Set<String> SUPPORTED_SHARE_TYPES = new HashSet<String>(Arrays.asList(TYPE_SET_VALUES));
  
  /**
   * Collects every ShareInfo from every page that processResponse handles. It belongs to this
   * instance and is never cleared here.
   */
  private List<ShareInfo> listedShares = Lists.newArrayList();


  /**
   * Usage strings are attached to the commands through setShortUsage.
   */
  public static final String shareCreateUsage =
      "share create -name shareName [-sharetype <nfsv3|nfsv4|smb>]  default: nfsv4 [-quota <quota in MB> [-advisoryquota <quota in MB>] [-schedulename <schedule Name>]"
            + "[-label<storage class on which the volume data should reside>]"
            + "[-nslabel<storage class on which the volume name container should reside>]"
            + "[-exportpath <exportpath>] ";
  public static final String shareListUsage = "share list [-filter <filters>][-cluster clustername]";
  public static final String shareInfoUsage = "share info -sharename shareName";
  public static final String shareRemoveUsage = "share remove -name shareName "
      + "[-cluster clustername -force <true|false> -filter <filters> -deletes3bucket <true|false>]";
  public static final String shareModifyUsage = "volume modify -name volumeName [-sharetype <nfsv3|nfsv4|smb>]  default: nfsv4 [-quota <quota in MB> [-advisoryquota <quota in MB>] [-schedulename <schedule Name>]"
      + "[-label<storage class on which the volume data should reside>]"
      + "[-nslabel<storage class on which the volume name container should reside>]"
      + "[-exportPath <mountDir>] ";
  public static final String shareFailoverUsage = "share failover -sourcenfsip <source-nfs-ip> "
      + "-assignedtovip <vip> [-sourcenfsip <source-nfs-ip>] [-sourcenfsport <source-nfs-port>] "
      + "-destnfsip <destination-nfs-ip> [-destnfsport <destination-nfs-port>] ";
  
  /**
   * Null until init builds it from the builder below. It is static, so every instance shares it,
   * and each init replaces it.
   */
  public static Map<ShareField, FieldInfo> shareFieldTable;
  /**
   * Maps each ShareField to its FieldInfo: the proto field number, two column names
   * (getName(terse) picks one), the value type and the sort key. Output names come from here, and
   * the filter and columns parameters are parsed against the built table.
   */
  public static ImmutableMap.Builder<ShareField, FieldInfo> shareFieldTableBuilder = new ImmutableMap.Builder<ShareField, FieldInfo>()
      .put(new ShareField(ShareInfoFields.shareId),
          new FieldInfo(ShareInfoFields.shareId.getNumber(), "shid","shareid", Integer.class,ListSortKey.ShareId))
      .put(new ShareField(ShareInfoFields.shareName),
          new FieldInfo(ShareInfoFields.shareName.getNumber(), "shn","sharename", String.class,ListSortKey.ShareName))
      .put(new ShareField(ShareInfoFields.shareExportPath),
          new FieldInfo(ShareInfoFields.shareExportPath.getNumber(), "xp","exportpath", String.class,ListSortKey.ShareExportPath))  
      .put(new ShareField(ShareInfoFields.shareCreatedBy),
          new FieldInfo(ShareInfoFields.shareCreatedBy.getNumber(), "shon","sharecreator", String.class,ListSortKey.ShareOwner))
      .put(new ShareField(ShareInfoFields.shareType),
          new FieldInfo(ShareInfoFields.shareType.getNumber(), "sht","sharetype", Integer.class,ListSortKey.ShareType))
      .put(new ShareField(ShareInfoFields.shareQuotaMB),
          new FieldInfo(ShareInfoFields.shareQuotaMB.getNumber(), "shqta","sharequota", Long.class,ListSortKey.ShareQuotaMB))
      .put(new ShareField(ShareInfoFields.shareAdvisoryQuotaMB),
          new FieldInfo(ShareInfoFields.shareAdvisoryQuotaMB.getNumber(), "shaqt","shareadvisoryquota", Long.class,ListSortKey.ShareAdvisoryQuotaMB))
      .put(new ShareField(ShareInfoFields.shareTemplateName),
          new FieldInfo(ShareInfoFields.shareTemplateName.getNumber(), "tn","templatename", String.class,ListSortKey.ShareTemplateName))
      .put(new ShareField(ShareInfoFields.shareSchedulingPolicyName),
          new FieldInfo(ShareInfoFields.shareSchedulingPolicyName.getNumber(), "pn","schedulingpolicyname", String.class,ListSortKey.ShareSchedulingPolicyName))
      .put(new ShareField(ShareInfoFields.shareDatalabel),
          new FieldInfo(ShareInfoFields.shareDatalabel.getNumber(), "shl","sharelabel", String.class,ListSortKey.ShareDataLabel))
      .put(new ShareField(ShareInfoFields.shareNslabel),
          new FieldInfo(ShareInfoFields.shareNslabel.getNumber(), "shnsl","sharenslabel", String.class,ListSortKey.ShareNsLAbel))
      .put(new ShareField(ShareInfoFields.shareIpaddr),
          new FieldInfo(ShareInfoFields.shareIpaddr.getNumber(), "ip","ipaddr", String.class,ListSortKey.ShareIpAddr))
      .put(new ShareField(ShareInfoFields.sharePort),
          new FieldInfo(ShareInfoFields.sharePort.getNumber(), "po","port", Integer.class,ListSortKey.SharePort))
      .put(new ShareField(ShareInfoFields.shareCreateTime),
          new FieldInfo(ShareInfoFields.shareCreateTime.getNumber(), "shct","sharecreationtime", Long.class,ListSortKey.ShareCreateTime))  
      .put(new ShareField(ShareInfoFields.shareUpdateTime),
          new FieldInfo(ShareInfoFields.shareUpdateTime.getNumber(), "ut","updatetime", Long.class,ListSortKey.ShareUpdateTime))
                
      .put(new ShareField(ShareInfoFields.shareTemplateAppliedTime),
              new FieldInfo(ShareInfoFields.shareTemplateAppliedTime.getNumber(), "at","appliedtime", Long.class,ListSortKey.ShareTemplateAppliedTime))
      .put(new ShareField(ShareInfoFields.shareExportId),
              new FieldInfo(ShareInfoFields.shareExportId.getNumber(), "xid","exportid", Integer.class,ListSortKey.ShareExportId));
  /**
   * Finds the largest ShareInfoFields number, so that a bitset with bits 0 to max set covers every
   * field. If the highest number were 17, getColumns would set bits 0 to 17.
   */
  static
  {
         int max = 0;
          for(ShareInfoFields field : ShareInfoFields.values()) {
              if (field.getNumber() > max) {
                  max = field.getNumber();
              }
          }
          MAX_SHAREFIELDINFO=max;
  }
  
  /**
   * Shared by every command through putAll. When -cluster is present, each RPC here uses the
   * sendRequest overload that takes a cluster name.
   */
  public static Map<String, BaseInputParameter> baseParams = new ImmutableMap.Builder<String, BaseInputParameter>()
      .put("cluster",
          new TextInputParameter("cluster", "cluster_name", false, null))
      .build();

  /**
   * Create is declared on its own, outside the nfsShareCommands array. Name, template and nfsip
   * are required; nfsport defaults to 9995 and sharetype to nfsv4.
   */
  public static final CLICommand shareCreateCommand = new CLICommand("create",
      "", NfsShareCommands.class, ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>()
      .putAll(baseParams)
      .put(SHARE_PARAM_NAME,
          new TextInputParameter(SHARE_PARAM_NAME, "shareName", true, null))
      .put(SHARE_PARAM_TEMPLATE_NAME,
          new TextInputParameter(SHARE_PARAM_TEMPLATE_NAME, "<template-name>", true, null))
       .put(SHARE_PARAM_NFS_SERVER_IP,
          new TextInputParameter(SHARE_PARAM_NFS_SERVER_IP, "nfs-server ip-address", true, null))
      .put(SHARE_PARAM_NFS_SERVER_PORT,
          new IntegerInputParameter(SHARE_PARAM_NFS_SERVER_PORT, "nfs-server port number",
                  false, SHARE_PARAM_NFS_SERVER_PORT_DEFAULT))
      .put(SHARE_PARAM_TYPE,
              new TextInputParameter(SHARE_PARAM_TYPE, "<nfsv3|nfsv4|smb>",false,SHARE_PARAM_TYPE_DEFAULT))
      .put("quota",
          new TextInputParameter("quota", "quota",
              false, null))
      .put("advisoryquota",
          new TextInputParameter("advisoryquota", "advisoryquota",
              false, null))
      .put("maxinodesalarmthreshold",
          new LongInputParameter("maxinodesalarmthreshold", "maxinodesalarmthreshold",
              false, null))
      .put(SHARE_PARAM_SCHEDULE,
          new TextInputParameter(SHARE_PARAM_SCHEDULE, "schedule name",
              false, null))
      .put("label",
          new TextInputParameter("label", "<data label>",
              false, null))
      .put("nslabel",
          new TextInputParameter("nslabel", "<name cntr label>",
              false, null))      
      .put(SHARE_PARAM_EXPORT_PATH,
          new TextInputParameter(SHARE_PARAM_EXPORT_PATH, "mountdir allowed if type is nfsv4",
            false, null))
      .build(), null).setUsageInVisible(true).setShortUsage(shareCreateUsage);
      
  /**
   * Each command maps to this class with NATIVE execution, and executeRealCommand picks the method
   * by name. For remove, force defaults to true and is sent as the request's removevolume flag;
   * nodelay is hidden and is not read in this class.
   */
  public static final CLICommand[] nfsShareCommands = new CLICommand[] { 
      new CLICommand("remove", "",
          NfsShareCommands.class, ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>()
          .putAll(baseParams)
          .put(SHARE_PARAM_NAME,
              new TextInputParameter(SHARE_PARAM_NAME, "shareName", true, null))
          .put(SHARE_PARAM_FORCE,
              new BooleanInputParameter(SHARE_PARAM_FORCE, "force", false, true))
          .put(SHARE_PARAM_OP_NODELAY,
              new BooleanInputParameter(SHARE_PARAM_OP_NODELAY, "nodelay",
                  false, 0).setInvisible(true))
          .build(), null).setUsageInVisible(true).setShortUsage(shareRemoveUsage),
          
      new CLICommand("modify",
              "", NfsShareCommands.class, ExecutionTypeEnum.NATIVE,
              new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams)
                  .put(SHARE_PARAM_NAME,
                  new TextInputParameter(SHARE_PARAM_NAME, "shareName", true, null))
                  .put(SHARE_PARAM_TEMPLATE_NAME,
                      new TextInputParameter(SHARE_PARAM_TEMPLATE_NAME, "<template-name>", false, null))
                  .put(SHARE_PARAM_NFS_SERVER_IP,
                      new TextInputParameter(SHARE_PARAM_NFS_SERVER_IP, "nfs-server ip-address", false, null))
                  .put(SHARE_PARAM_NFS_SERVER_PORT,
                      new IntegerInputParameter(SHARE_PARAM_NFS_SERVER_PORT, "nfs-server port number",
                              false, null))
                  .put("quota",
                          new TextInputParameter("quota", "quota", false, null))
                  .put("advisoryquota",
                          new TextInputParameter("advisoryquota", "advisoryquota", false, null))
                  .put("maxinodesalarmthreshold",
                          new LongInputParameter("maxinodesalarmthreshold", "maxinodesalarmthreshold", false, null))
                  .put(SHARE_PARAM_SCHEDULE,
                          new TextInputParameter(SHARE_PARAM_SCHEDULE, "schedule name", false, null))
                  .build(),
              null).setUsageInVisible(true).setShortUsage(shareModifyUsage),
          
      new CLICommand("list", "", NfsShareCommands.class, ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams)
              .put(OUTPUT_PARAM_NAME,
                  new TextInputParameter(OUTPUT_PARAM_NAME, "verbose", false,
                      "verbose"))
              .put(START_PARAM_NAME,
                  new IntegerInputParameter(START_PARAM_NAME, "start", false,
                      0))
              .put(LIMIT_PARAM_NAME,
                  new IntegerInputParameter(LIMIT_PARAM_NAME, "limit", false,
                      Integer.MAX_VALUE))
              .put(FILTER_PARAM_NAME,
                  new FilterInputParameter(FILTER_PARAM_NAME, "none", false,
                      "none"))
              .put(COLUMNS_PARAM_NAME,
                  new TextInputParameter(COLUMNS_PARAM_NAME,
                      "comma separated list of column names", false, "all"))
              .build(), null).setUsageInVisible(true).setShortUsage(shareListUsage),

      new CLICommand("info", "", NfsShareCommands.class, ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams)
              .put(OUTPUT_PARAM_NAME,
                  new TextInputParameter(OUTPUT_PARAM_NAME, "verbose", false,
                      "verbose"))
              .put(SHARE_PARAM_NAME,
                  new TextInputParameter(SHARE_PARAM_NAME, "shareName", false,
                      null))
              .put(COLUMNS_PARAM_NAME,
                  new TextInputParameter(COLUMNS_PARAM_NAME,
                      "comma separated list of column names", false, "all"))
                      .build(), null).setUsageInVisible(true).setShortUsage(shareInfoUsage),
      
              new CLICommand("failover",
                      "", NfsShareCommands.class, ExecutionTypeEnum.NATIVE,
                      new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams)
                      .put(ASSIGNED_TO_VIP,
                              new TextInputParameter(ASSIGNED_TO_VIP, "assignedtovip", true, null))
                      .put(SOURCE_NFS_IP_ADDR,
                              new TextInputParameter(SOURCE_NFS_IP_ADDR, "source-nfs-ip", false, null))
                      .put(SOURCE_NFS_PORT,
                               new IntegerInputParameter(SOURCE_NFS_PORT, "source-nfs-port",false,SHARE_PARAM_NFS_SERVER_PORT_DEFAULT))
                      .put(DESTINATION_NFS_IP_ADDR,
                              new TextInputParameter(DESTINATION_NFS_IP_ADDR, "destination-nfs-ip", true, null))
                      .put(DESTINATION_NFS_PORT,
                               new IntegerInputParameter(DESTINATION_NFS_PORT, "destination-nfs-port",false,SHARE_PARAM_NFS_SERVER_PORT_DEFAULT))
                      .build(),
                      null).setUsageInVisible(true).setShortUsage(shareFailoverUsage), };
  
  /**
   * Must run before getColumns, getFilters or formatShareProperties, because they all read
   * shareFieldTable; executeRealCommand calls it first.
   */
  void  init()
  {
      shareFieldTable = shareFieldTableBuilder.build();
  }

  private int getStartParamValue() throws CLIProcessingException {
    // With no -start, listing begins at offset 0.
    return isParamPresent(START_PARAM_NAME) ? getParamIntValue(
        START_PARAM_NAME, 0) : 0;
  }

  private int getLimitParamValue() throws CLIProcessingException {
    // With no -limit, the limit is Integer.MAX_VALUE, so listing is effectively unbounded.
    return isParamPresent(LIMIT_PARAM_NAME) ? getParamIntValue(
        LIMIT_PARAM_NAME, 0) : Integer.MAX_VALUE;
  }

  private String getOutputParamValue() throws CLIProcessingException {
    // With no -output, the result is "", which fails every equals("terse") check and so gives
    // verbose names.
    return isParamPresent(OUTPUT_PARAM_NAME) ? getParamTextValue(
        OUTPUT_PARAM_NAME, 0) : "";
  }

  private String getColumnsParamValue() throws CLIProcessingException {
    // Null means no columns choice, which getColumns and formatShareProperties both treat the same
    // as "all".
    return isParamPresent(COLUMNS_PARAM_NAME) ? getParamTextValue(
        COLUMNS_PARAM_NAME, 0) : null;
  }

  /**
   * Every branch wraps any exception, including a CLIProcessingException from deeper code, in a
   * new CLIProcessingException with the same message. A name that matches no branch returns the
   * inherited output unchanged.
   */
  @Override
  public CommandOutput executeRealCommand() throws CLIProcessingException {
      this.init();
      
      if (this.cliCommand.getCommandName().equalsIgnoreCase("create")) {
          try {
              return shareCreate();
          } catch (Exception e) {
              throw new CLIProcessingException("Send request Exception", e);
          }
      }
      if (this.cliCommand.getCommandName().equalsIgnoreCase("modify")) {
          try {
              return shareModify();
          } catch (Exception e) {
              throw new CLIProcessingException("Send request Exception", e);
          }
      }
      
      if (this.cliCommand.getCommandName().equalsIgnoreCase("info")) {
          try {
              return shareInfo();
          } catch (Exception e) {
              throw new CLIProcessingException("Send request Exception", e);
          }
      }

      if(this.cliCommand.getCommandName().equalsIgnoreCase("remove")) {
          try {
              return shareRemove();
          } catch (Exception e) {
              throw new CLIProcessingException("Send request Exception", e);
          }
      }

      if (this.cliCommand.getCommandName().equalsIgnoreCase("list")) {
          try {
              CommandOutput output = new CommandOutput();
              OutputHierarchy out = new OutputHierarchy();
              output.setOutput(out);
              // List runs only when ListCommand's input validation passes; otherwise the empty
              // output is returned with no RPC sent.
              if (!super.validateInput()) {
                return output;
              }
              list(out);
              return output;
          } catch (Exception e) {
              throw new CLIProcessingException("Send request Exception", e);
          }
      }

      if (this.cliCommand.getCommandName().equalsIgnoreCase("failover")) {
          try {
              return shareFailover();
          } catch (Exception e) {
              throw new CLIProcessingException("Send request Exception", e);
         }
      }
      return this.output;
  }

  /**
   * On the first call prevReq is null, and a fresh request is built with filters, columns and the
   * first limiter. On later calls the previous request is copied and only its limiter is replaced.
   * The new limiter comes from the previous page's start, the number of shares actually returned,
   * and the original -start and -limit: with defaults and a full first page, getNextLimiter gets
   * prevStart 0, prevCount 512, origStart 0, origLimit Integer.MAX_VALUE and page size 512.
   */
  @Override
  public MessageLite buildNextRequest(MessageLite prevReq, MessageLite prevResp)
          throws CLIProcessingException {
      ShareListRequest.Builder newReqBuilder = null ;

      if(prevReq != null){
        newReqBuilder = ShareListRequest.newBuilder((ShareListRequest)prevReq);
        int prevStart =
                newReqBuilder.getLimiter().getStart();
        int prevCount =
                ((ShareListResponse)prevResp).getShareInfosCount();

        int origStart = getStartParamValue();
        int origLimit = getLimitParamValue();

        newReqBuilder.setLimiter(getNextLimiter(prevStart,
                prevCount,
                origStart,
                origLimit,
                NUM_SHARES_PER_RPC));
      }else {
        newReqBuilder = getShareListRequestBuilder();
      }

     return newReqBuilder.build();
  }
  
  /**
   * Asks the CLDB for all share exports on the given VIP, then has Nfs4Commands move those exports
   * to the destination NFS server. Per-export problems are written into out by that helper.
   */
  CommandOutput shareFailover() throws CLIProcessingException {  
      CommandOutput output = new CommandOutput();
      OutputHierarchy out = new OutputHierarchy();
      output.setOutput(out);
      String vip = getParamTextValue(ASSIGNED_TO_VIP, 0);
      String sourceNfsIp = null;
      if (isParamPresent(SOURCE_NFS_IP_ADDR)) {
          sourceNfsIp = getParamTextValue(SOURCE_NFS_IP_ADDR, 0);
      }
      // A source port given without a source IP is rejected with status 22 before any RPC is sent.
      if (sourceNfsIp == null && isParamPresent(SOURCE_NFS_PORT)) {
          out.addError(new OutputError(22,
              "source Nfs Ip must be there with source nfs port"));
          return output;
      }
      int sourceNfsPort = getParamIntValue(SOURCE_NFS_PORT, 0);
      String destinationNfsIp = getParamTextValue(DESTINATION_NFS_IP_ADDR,0);
      int destinationNfsPort = getParamIntValue(DESTINATION_NFS_PORT,0);
      String shareMountDir=MAPR_MANAGED_PATH_PREFIX+SHARE_MOUNT_DIR;
      
      LOG.info("shareFailover:  trying to failover shares of vip:" 
              + vip+ " to " + destinationNfsIp);
      
      // Only the VIP and the caller's credentials go to the CLDB; the source and destination
      // addresses are used afterwards, when the exports are moved.
      GetShareExportsOfVipRequest getExportsReq = 
              GetShareExportsOfVipRequest.newBuilder()
              .setVip(vip)
              .setCreds(getUserCredentials())
              .build();
      
      byte[] data = null;
      try {
          if (isParamPresent("cluster")) {
              data = CLDBRpcCommonUtils.getInstance().sendRequest(
                      getParamTextValue("cluster", 0), CldbProgramId
                      .getNumber(), CLDBProg.GetShareExportsOfVipProc
                      .getNumber(), getExportsReq,
                      GetShareExportsOfVipResponse.class);
          } else {
              data = CLDBRpcCommonUtils.getInstance().sendRequest(
                      CldbProgramId.getNumber(),
                      CLDBProg.GetShareExportsOfVipProc.getNumber(),
                      getExportsReq, GetShareExportsOfVipResponse.class);
          }

          // A null reply is reported as a connection failure with status 10009.
          if (data == null) {
              out.addError(new OutputError(10009,
                      "Couldn't connect to the CLDB service"));
              return output;
          }

          GetShareExportsOfVipResponse resp = 
                  GetShareExportsOfVipResponse.parseFrom(data);
          if(resp.getStatus() == 0)
          {
              // True only if the helper moved every export. A partial failure adds no message here
              // beyond what the helper wrote to out and the error log; the success message is
              // added only when all exports moved.
              boolean allShareFailedOver= 
                      this.Nfs4Commands.sendFailoverExportRequestForShare(
                      resp.getExportInfosList(),sourceNfsIp, sourceNfsPort,
                      destinationNfsIp,destinationNfsPort,out);
              if (allShareFailedOver == false) {
                  LOG.error("Share failover: Failed to failover exports");
              }
              else {
                  out.addMessage("Share failover: Successfully failed over all exports to "
                          + destinationNfsIp);
                  LOG.info("Share failover: Successfully failed over all exports to "
                          + destinationNfsIp);
              }
                     
          } else {
              // A non-zero CLDB status is passed through as the error code, with the server's
              // message.
              out.addError(new OutputError(resp.getStatus(),
                      "Share failover failed: " + resp.getErrMsg()));
              LOG.error("Share failover failed, " + resp.getErrMsg());
          }
                            
      } catch (MaprSecurityException e) {
          throw new CLIProcessingException("MaprSecurityException Exception",
                  e);
      } catch (Exception e) {
          out.addError(new OutputError(10003, "Share failover: Operation "
                  + "failed"));
          LOG.error("Exception during share failover " + e);
      }
      
      return output;
  }
  
  //1. Try removing export 
  //2. Unmount the volume
  //3. Remove the share in CLDB
  CommandOutput shareRemove() throws CLIProcessingException {
      // The share name comes from VolCommands, which reads it from the shared input. Errors that
      // removeExport adds to out do not stop the unmount or the CLDB removal that follow.
      CommandOutput output = new CommandOutput();
      OutputHierarchy out = new OutputHierarchy();
      output.setOutput(out);
      
      String shareName = this.VolCommands.getRwVolumeName();
      
      LOG.debug("shareRemove:  trying to remove share export.");
      removeExport(out);
      
     
      //Make sure the volume is unmounted before the share is removed
      LOG.debug("shareRemove:  trying to unmount volume.");
      VolCommands.volumeUnMount();
      
      LOG.debug("Trying to remove volume " + shareName);
      // Force defaults to true in the remove command table; its value is sent as the removevolume
      // flag of the request.
      boolean forceRemove = getParamBooleanValue(SHARE_PARAM_FORCE,0);
      ShareRemoveRequest shareRemove = ShareRemoveRequest
              .newBuilder()
              .setName(shareName)
              .setRemovevolume(forceRemove)
              .setCreds(getUserCredentials()).build();

      LOG.debug("Removing share " + shareName);
      byte[] data = null;
      try {
          // The request goes to the named cluster when -cluster is given, otherwise to the current
          // one.
          if (isParamPresent("cluster")) {
              data = CLDBRpcCommonUtils.getInstance().sendRequest(
                      getParamTextValue("cluster", 0), CldbProgramId
                      .getNumber(), CLDBProg.ShareRemoveProc
                      .getNumber(), shareRemove,
                      ShareRemoveResponse.class);
          } else {
              data = CLDBRpcCommonUtils.getInstance().sendRequest(
                      CldbProgramId.getNumber(),
                      CLDBProg.ShareRemoveProc.getNumber(),
                      shareRemove, ShareRemoveResponse.class);
          }

          // A null reply means the CLDB could not be reached, and nothing further is tried.
          if (data == null) {
              out.addError(new OutputError(10009,
                      "Couldn't connect to the CLDB service"));
              return output;
          }

          ShareRemoveResponse resp = ShareRemoveResponse.parseFrom(data);
          // Success only logs; nothing is added to out, so a clean removal returns an empty
          // hierarchy.
          if (resp.getStatus() == 0) {
            LOG.info("Removed share " + shareName);
          } else {
              out.addError(new OutputError(resp.getStatus(),
                      "Share Remove failed: " + resp.getErrMsg()));
              LOG.error("remove share volume failed, " + resp.getErrMsg());
          }
      
      } catch (MaprSecurityException e) {
          throw new CLIProcessingException("MaprSecurityException Exception",
                  e);
      } catch (Exception e) {
          out.addError(new OutputError(10003, "Share Remove: Operation "
                  + "failed"));
          LOG.error("Exception during share remove " + e);
      }
      output.setOutput(out);
      return output;
  } 
  
 
  
  /**
   * Looks up the share to get the NFS server address, port and export id stored on it, then asks
   * that server to drop the export. Every failure is logged and added to out. processInfoRpc
   * throws when the lookup RPC itself fails, so a status check is only reached when a reply was
   * parsed.
   */
  private CommandOutput removeExport(OutputHierarchy out)
          throws CLIProcessingException
  {
      String shareName = this.VolCommands.getRwVolumeName();
      ShareLookupResponse lookresp = processInfoRpc(out);
      if (lookresp.getStatus() != 0) {
          String msg = "Share lookup failed. " +lookresp.getStatus() +": " +lookresp.getErrMsg();
          LOG.error("removeExport: " +msg);
          out.addError(new OutputError(lookresp.getStatus(), msg));
          return output;
      }
      
      ShareProperties shareProps = lookresp.getShareInfo().getShareProps();
      if (shareProps == null) {
          String msg = "Remove export failed. Share properties not found for share "+shareName;
          LOG.error("removeExport: " +msg);
          out.addError(new OutputError(10003, msg));
          return output;
      }
      
      String nfsHost = shareProps.getIpaddr();
      int nfsPort = shareProps.getPort();
      Integer exportId = shareProps.getExportId();
      // The NFS server comes from the share's stored properties, not from command parameters.
      Nfsmon.NFSExportResponse expResp = this.Nfs4Commands.sendRemoveExportRequestForShare(
              nfsHost,nfsPort,exportId,out);
      if (expResp == null) {
          String msg = "remove-export failed for share: "+shareName +". Response is null.";
          LOG.error("removeExport: " +msg);
          out.addError(new OutputError(10003, msg));
          return output;
      }
      if (expResp.getStatus() != 0) {
          String msg = "remove-export failed for share: "+shareName +". " 
                  + expResp.getErrMsg();
          LOG.error("removeExport: " +msg);
          out.addError(new OutputError(expResp.getStatus(), msg));
          return output;
      }
      
      return output;
  }

  /**
   * Starts with every field bit set, 0 through MAX_SHAREFIELDINFO. A columns value other than
   * "all" is trimmed and parsed by FilterUtil against shareFieldTable into a new bitset. The
   * comparison with "all" happens before trimming, so " all" is handed to FilterUtil.
   */
  private BitSet getColumns() throws CLIProcessingException {
	   
    BitSet columns = new BitSet();
    columns.set(0, MAX_SHAREFIELDINFO+1);
    String columnsString = getColumnsParamValue();
    if (columnsString != null && !columnsString.equals("all")) {
      columns = FilterUtil.getColumns(shareFieldTable,
          columnsString.trim());
    }
    return columns;
  }

  /**
   * Sends one page of the list RPC, to the named cluster if -cluster is given. Transport
   * exceptions are wrapped in CLIProcessingException. A null reply is logged and null is returned
   * to the paging caller.
   */
  @Override
  public MessageLite sendRequest(MessageLite req)
      throws CLIProcessingException {
    byte[] data;
    try {
      if (isParamPresent("cluster")) {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
            getParamTextValue("cluster", 0),
            CldbProgramId.getNumber(),
            CLDBProg.ShareListProc.getNumber(), req,
            ShareListResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
            CldbProgramId.getNumber(),
            CLDBProg.ShareListProc.getNumber(), req,
            ShareListResponse.class);
      }
    } catch (Exception e) {
      throw new CLIProcessingException(e);
    }
    if (data != null) {
      return getShareListResponse(data);
    } else {
      LOG.error("RPC Request to list volumes failed. No data returned");
    }
    return null;
  }

  private ShareListResponse getShareListResponse(byte[] replyData)
      throws CLIProcessingException {
    ShareListResponse resp;
    try {
      // A malformed reply becomes a CLIProcessingException carrying the parse exception.
      resp = ShareListResponse.parseFrom(replyData);
    } catch (InvalidProtocolBufferException ipbe) {
      throw new CLIProcessingException(
          "Exception while parsing the RPC response data into ShareListResponse proto object.",
          ipbe);
    }
    return resp;
  }
  
  
  /**
   * Adds one node per share to out. A field gets a child only when its bit is set in columns and
   * the field is present in the share properties. Bit indexes are ShareInfoFields numbers, the
   * same indexing getColumns uses, and child names come from shareFieldTable in terse or long
   * form.
   */
  private void formatShareProperties(ShareInfo shareInfo, boolean terse, BitSet columns,
	      OutputHierarchy out) throws CLIProcessingException {
	    ShareProperties shareProps = shareInfo.getShareProps();
	    
	    OutputNode outputNode = new OutputNode();
	    out.addNode(outputNode);
	    
	    // Read again from the raw parameter, not from the columns bitset, to decide below whether
	    // the nested template and volume sections are added.
	    String colParam = getColumnsParamValue();
	    LOG.info("Columns value param value are " + colParam);
	    
	    if (columns.get(ShareInfoFields.shareId.getNumber())
		        && shareProps.hasId()) {
		      outputNode.addChild(new OutputNode(
		          shareFieldTable.get(new ShareField(ShareInfoFields.shareId))
		              .getName(terse), shareProps.getId()));
		 }
	    
	    if (columns.get(ShareInfoFields.shareName.getNumber())
		        && shareProps.hasName()) {
		      outputNode.addChild(new OutputNode(
		          shareFieldTable.get(new ShareField(ShareInfoFields.shareName))
		              .getName(terse), shareProps.getName()));
		 }
	    
	    if (columns.get(ShareInfoFields.shareExportPath.getNumber())
		        && shareProps.hasExportPath()) {
		      outputNode.addChild(new OutputNode(
		          shareFieldTable.get(new ShareField(ShareInfoFields.shareExportPath))
		              .getName(terse), shareProps.getExportPath()));
		 }
	    
	    if (columns.get(ShareInfoFields.shareCreatedBy.getNumber())
		        && shareProps.hasCreatedBy()) {
		      outputNode.addChild(new OutputNode(
		          shareFieldTable.get(new ShareField(ShareInfoFields.shareCreatedBy))
		              .getName(terse), shareProps.getCreatedBy()));
		 }
	    
	    if (columns.get(ShareInfoFields.shareType.getNumber())
		        && shareProps.hasShareType()) {
		      outputNode.addChild(new OutputNode(
		          shareFieldTable.get(new ShareField(ShareInfoFields.shareType))
		              .getName(terse), shareProps.getShareType()));
		 }
	    
	    if (columns.get(ShareInfoFields.shareQuotaMB.getNumber())
		        && shareProps.hasQuotaSizeMB()) {
		      outputNode.addChild(new OutputNode(
		          shareFieldTable.get(new ShareField(ShareInfoFields.shareQuotaMB))
		              .getName(terse), shareProps.getQuotaSizeMB()));
	    }
	    
	    if (columns.get(ShareInfoFields.shareAdvisoryQuotaMB.getNumber())
		        && shareProps.hasAdvisoryQuotaSizeMB()) {
		      outputNode.addChild(new OutputNode(
		          shareFieldTable.get(new ShareField(ShareInfoFields.shareAdvisoryQuotaMB))
		              .getName(terse), shareProps.getAdvisoryQuotaSizeMB()));
	    }
	    
	    if (columns.get(ShareInfoFields.shareTemplateName.getNumber())
		        && shareProps.hasTemplateName()) {
		      outputNode.addChild(new OutputNode(
		          shareFieldTable.get(new ShareField(ShareInfoFields.shareTemplateName))
		              .getName(terse), shareProps.getTemplateName()));
	    }
	    
	    if (columns.get(ShareInfoFields.shareSchedulingPolicyName.getNumber())
		        && shareProps.hasSchedulingPolicyName()) {
		      outputNode.addChild(new OutputNode(
		          shareFieldTable.get(new ShareField(ShareInfoFields.shareSchedulingPolicyName))
		              .getName(terse), shareProps.getSchedulingPolicyName()));
	    }
	    
	    if (columns.get(ShareInfoFields.shareDatalabel.getNumber())
		        && shareProps.hasDatalabel()) {
		      outputNode.addChild(new OutputNode(
		          shareFieldTable.get(new ShareField(ShareInfoFields.shareDatalabel))
		              .getName(terse), shareProps.getDatalabel()));
	    }
	    
	    if (columns.get(ShareInfoFields.shareNslabel.getNumber())
		        && shareProps.hasNslabel()) {
		      outputNode.addChild(new OutputNode(
		          shareFieldTable.get(new ShareField(ShareInfoFields.shareNslabel))
		              .getName(terse), shareProps.getNslabel()));
	    }
	    
	    if (columns.get(ShareInfoFields.shareIpaddr.getNumber())
		        && shareProps.hasIpaddr()) {
		      outputNode.addChild(new OutputNode(
		          shareFieldTable.get(new ShareField(ShareInfoFields.shareIpaddr))
		              .getName(terse), shareProps.getIpaddr()));
	    }
	    
	    if (columns.get(ShareInfoFields.sharePort.getNumber())
		        && shareProps.hasPort()) {
		      outputNode.addChild(new OutputNode(
		          shareFieldTable.get(new ShareField(ShareInfoFields.sharePort))
		              .getName(terse), shareProps.getPort()));
	    }
	    
	    if (columns.get(ShareInfoFields.shareCreateTime.getNumber())
		        && shareProps.hasCreateTime()) {
		      outputNode.addChild(new OutputNode(
		          shareFieldTable.get(new ShareField(ShareInfoFields.shareCreateTime))
		              .getName(terse), shareProps.getCreateTime()));
	    }
	    
	    if (columns.get(ShareInfoFields.shareUpdateTime.getNumber())
		        && shareProps.hasUpdateTime()) {
		      outputNode.addChild(new OutputNode(
		          shareFieldTable.get(new ShareField(ShareInfoFields.shareUpdateTime))
		              .getName(terse), shareProps.getUpdateTime()));
	    }
	    
	    if (columns.get(ShareInfoFields.shareTemplateAppliedTime.getNumber())
		        && shareProps.hasTemplateAppliedTime()) {
		      outputNode.addChild(new OutputNode(
		          shareFieldTable.get(new ShareField(ShareInfoFields.shareTemplateAppliedTime))
		              .getName(terse), shareProps.getTemplateAppliedTime()));
	    }
	    
	    if (columns.get(ShareInfoFields.shareExportId.getNumber())
		        && shareProps.hasExportId()) {
		      outputNode.addChild(new OutputNode(
		          shareFieldTable.get(new ShareField(ShareInfoFields.shareExportId))
		              .getName(terse), shareProps.getExportId()));
	    }
	   
	    
	    // The template and volume sections are added only when -columns is absent or exactly
	    // "all"; any explicit column list leaves them out.
	    if((colParam == null) || (colParam !=null && colParam.equals("all")))
	    {  
		    if (shareInfo.hasTemplate()) 
		    {
		    	// TemplateCommands is initialised and asked for its own column set. Terse mode is
		    	// recomputed from -output rather than taken from the caller's terse argument.
		    	this.TemplateCommands.init();
		    	//Get template columns
		        String opParam = getOutputParamValue();
		        boolean newTerse = opParam.equals("terse");		        
		        BitSet newColumns = this.TemplateCommands.getColumns();
	    		OutputNode templateNode = 
	    				TemplateCommands.formatShareTemplate(shareInfo.getTemplate(),newTerse,newColumns);
	    		templateNode.setName("template");
	    		outputNode.addChild(templateNode);   
		    }
	    	
	    	if(shareInfo.hasVolInfo())
	    	{
	    		VolumeInfo volInfo = shareInfo.getVolInfo();
	    		if(volInfo!=null)
	    		{
	    			// formatVolumeInfo returns an unnamed node, so the name "volumeproperties" is
	    			// given here.
	    			OutputNode volPropsNode = formatVolumeInfo(volInfo);
	    			volPropsNode.setName("volumeproperties");
	    			outputNode.addChild(volPropsNode);
	    		}
	    	}
	    	
	    	
	    }
	    }

	  private static String convertMillisToDate(long millis) {
		  SimpleDateFormat dateFormat =
			         new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	      return dateFormat.format(new Date(millis));
	  }
	  
	  /**
	   * Returns a copy whose data replica count, guaranteed minimum replicas, namespace replica
	   * count and guaranteed minimum namespace replicas are all set to 1. Null passes through as
	   * null. shareCreate applies this to the volume create request.
	   */
	  private VolumeProperties setShareReplication(VolumeProperties volProps) 
	  {
		  if(volProps ==null)
			  return null;
		  ReplicationPolicy replPolicy = volProps.getReplicationPolicy().toBuilder()
				  .setNumReplicas(1)
				  .setGuaranteedMinReplicas(1)
				  .build();
		  //set replication 
		  volProps = volProps.toBuilder()
				  .setNumNamespaceReplicas(1)
				  .setGuaranteedMinNamespaceReplicas(1)
				  .setReplicationPolicy(replPolicy)
				  .build();
		  return volProps;
	  }
	  
	  /**
	   * Returns a copy with the same four replication fields cleared, so their getters give proto
	   * defaults. Null passes through. formatVolumeInfo applies it before formatting.
	   */
	  private VolumeProperties clearShareReplication(VolumeProperties volProps) 
	  {
		  if(volProps ==null)
			  return null;
		  ReplicationPolicy replPolicy = volProps.getReplicationPolicy().toBuilder()
				  .clearNumReplicas()
				  .clearGuaranteedMinReplicas()
				  .build();
		  //clear replication 
		  volProps = volProps.toBuilder()
				  .clearNumNamespaceReplicas()
				  .clearGuaranteedMinNamespaceReplicas()
				  .setReplicationPolicy(replPolicy)
				  .build();
		  return volProps;
	  }
	  
	  /**
	   * Builds the volume section of a share's output. Columns come from VolCommands after its
	   * init, with isHandlingShareVolume set first. Names are always in long form, because terse
	   * is fixed at false. Several values also carry the version from getVersion.
	   */
	  private OutputNode formatVolumeInfo(VolumeInfo volInfo) 
	    		throws CLIProcessingException {
	    			OutputNode volPropsNode = new OutputNode();
	    			if(volInfo!=null)
	    			{
	    				VolumeProperties volProps = volInfo.getVolProperties();
	    				volProps=clearShareReplication(volProps);
	    				volInfo=volInfo.toBuilder().setVolProperties(volProps).build();
	    				this.VolCommands.init();
	    				this.VolCommands.isHandlingShareVolume=true;
	    				BitSet columns = this.VolCommands.getColumns();
	    				boolean terse=false;
	    				int version = getVersion();
	    				if (columns.get(VolumeInfoFields.volumeAccessTime.getNumber())) {    					
	    				    	// With no atime on the volume, the access time child is added with
	    				    	// a null date.
	    				    	Date date = volInfo.hasAtime() ? new Date(volInfo.getAtime()) : null;
	    				      volPropsNode.addChild(new OutputNode(
	    				          this.VolCommands.fieldTable.get(new VolumeField(VolumeInfoFields.volumeAccessTime))
	    				              .getName(terse), date,version));
	    				 }
	    				    if (columns.get(VolumeInfoFields.mountDir.getNumber())) {
	    				      volPropsNode.addChild(new OutputNode(
	    				          this.VolCommands.fieldTable.get(new VolumeField(VolumeInfoFields.mountDir))
	    				              .getName(terse), volProps.getMountDir()));
	    				 }
	    				    if (columns.get(VolumeInfoFields.quota.getNumber())) {
	    					      volPropsNode.addChild(new OutputNode(
	    					          this.VolCommands.fieldTable.get(new VolumeField(VolumeInfoFields.quota))
	    					              .getName(terse), volProps.getVolumeQuotaSizeMB(),version));
	    				    }
	    				   
	    				if (columns.get(VolumeInfoFields.advisoryquota.getNumber())) {
	    					volPropsNode.addChild(new OutputNode(
	    					          this.VolCommands.fieldTable.get(new VolumeField(VolumeInfoFields.advisoryquota))
	    					              .getName(terse), volProps.getVolumeQuotaAdvisorySizeMB(),version));
	    				}
	    	    	    if (columns.get(VolumeInfoFields.snapshotcount.getNumber())) {
	    	    	    	volPropsNode.addChild(new OutputNode(
	    	    	    			this.VolCommands.fieldTable.get(new VolumeField(VolumeInfoFields.snapshotcount))
	    	    	           .getName(terse), volProps.getNumSnapshots()));
	    	    	      }
	    	    	    if (columns.get(VolumeInfoFields.logicalUsed.getNumber())) {
	    	    	    	volPropsNode.addChild(new OutputNode(
	    	    	    			this.VolCommands.fieldTable.get(new VolumeField(VolumeInfoFields.logicalUsed))
	    	    	           .getName(terse), volInfo.getVolQuota().getVolumeLogicalUsedSizeMB(),version));
	    	    	      }
	    	    	    
	    	    	    if (columns.get(VolumeInfoFields.used.getNumber())) {
	    	    	    	volPropsNode.addChild(new OutputNode(
	    	    	    			this.VolCommands.fieldTable.get(new VolumeField(VolumeInfoFields.used))
	    	    	           .getName(terse), volInfo.getVolQuota().getVolumeUsedSizeMB(),version));
	    	    	      }
	    	    	    if (columns.get(VolumeInfoFields.snapshotUsed.getNumber())) {
	    	    	        // Snapshot used is snapshot-owned size minus shared size, clamped at
	    	    	        // zero: owned 100 MB and shared 130 MB give -30, shown as 0.
	    	    	        long snapSize = volInfo.getVolumeSnapshotsOwnedSizeMB();
	    	    	        //subtract the shared size and clamp at zero
	    	    	        snapSize = snapSize - volInfo.getVolQuota().getVolumeSharedSizeMB();
	    	    	        if(snapSize < 0)
	    	    	            snapSize = 0;
	    	    	       	volPropsNode.addChild(new OutputNode(
	    	    	    			this.VolCommands.fieldTable.get(new VolumeField(VolumeInfoFields.snapshotUsed))
	    	    	           .getName(terse),snapSize ,version));
	    	    	      }
	    	    	    // File and directory counts are gated on the "used" column bit as well as
	    	    	    // on the counts being present in the quota info.
	    	    	    if (columns.get(VolumeInfoFields.used.getNumber()) && volInfo.getVolQuota().hasNumFile()) {
	    	    	    	volPropsNode.addChild(new OutputNode(
	    	    	    			this.VolCommands.fieldTable.get(new VolumeField(VolumeInfoFields.numFile))
	    	    	           .getName(terse), volInfo.getVolQuota().getNumFile(),version));
	    	    	      }
	    	    	    if (columns.get(VolumeInfoFields.used.getNumber()) && volInfo.getVolQuota().hasNumDir()) {
	    	    	    	volPropsNode.addChild(new OutputNode(
	    	    	    			this.VolCommands.fieldTable.get(new VolumeField(VolumeInfoFields.numDir))
	    	    	           .getName(terse), volInfo.getVolQuota().getNumDir(),version));
	    	    	      }
	    	    	    //totalUsed
	    	    	    if (columns.get(VolumeInfoFields.totalUsed.getNumber())) {
	    	    	        // Total used is the larger of snapshot-owned and shared size, plus the
	    	    	        // volume's owned size. Snapshot-owned 40, shared 60 and owned 500 give
	    	    	        // 60 + 500 = 560 MB.
	    	    	        long snapSize = volInfo.getVolumeSnapshotsOwnedSizeMB();
	    	    	        // when shared size is larger than owned the snap size should be set to shared size
	    	    	        if (snapSize < volInfo.getVolQuota().getVolumeSharedSizeMB())
	    	    	        {
	    	    	            snapSize = volInfo.getVolQuota().getVolumeSharedSizeMB();
	    	    	        }
	    	    	        
	    	    	        LOG.debug("volumeUsedSizeMB:" + volInfo.getVolQuota().getVolumeUsedSizeMB() 
	    	    	                + ", snapshotOwnedSizeMB:" + volInfo.getVolumeSnapshotsOwnedSizeMB() 
	    	    	                + ", volumeSharedSizeMB:" + volInfo.getVolQuota().getVolumeSharedSizeMB() 
	    	    	                + ", volumeOwnedSizeMB:" + volInfo.getVolQuota().getVolumeOwnedSizeMB()
	    	    	                );
	    	    	        volPropsNode.addChild(new OutputNode(
	    	    	    			this.VolCommands.fieldTable.get(new VolumeField(VolumeInfoFields.totalUsed))
	    	    	           .getName(terse),snapSize + (volInfo.getVolQuota().getVolumeOwnedSizeMB()),version));
	    	    	      }
	    	    	    
	    	    	    if (columns.get(VolumeInfoFields.maxinodesalarmthreshold.getNumber())) {
	    	    	    	volPropsNode.addChild(new OutputNode(
	    	    	    			this.VolCommands.fieldTable.get(new VolumeField(VolumeInfoFields.maxinodesalarmthreshold))
	    	    	           .getName(terse), volProps.getMaxInodesAlarmThreshold(),version));
	    	    	      }
	    	    	    
	    	    	    if (columns.get(VolumeInfoFields.createTime.getNumber())
	    	    	        && volProps.hasCreateTime()) {
	    	    	    	volPropsNode.addChild(new OutputNode(
	    	    	    			this.VolCommands.fieldTable.get(new VolumeField(VolumeInfoFields.createTime))
	    	    	          .getName(terse),volProps.getCreateTime()));
	    	    	      }
	    	    	    if (columns.get(VolumeInfoFields.metricsEnabled.getNumber())) {
	    	    	        // The boolean flag is shown as 1 or 0.
	    	    	        Integer metricsEnabled = volProps.getMetricsEnabled() ? 1 : 0;
	    	    	        volPropsNode.addChild(new OutputNode(
	    	                    this.VolCommands.fieldTable.get(new VolumeField(VolumeInfoFields.metricsEnabled))
	    	                        .getName(terse), metricsEnabled));
	    	               }
	    	    	    if (columns.get(VolumeInfoFields.dataContainerLabel.getNumber())) {
	    	    	    	// An unset data or name container label is shown as "default".
	    	    	    	volPropsNode.addChild(new OutputNode(
	    	    	    			this.VolCommands.fieldTable.get(new VolumeField(VolumeInfoFields.dataContainerLabel))
	    	                  .getName(terse), volProps.hasLabel() ? volProps.getLabel():"default"));
	    	    	      }
	    	    	    if (columns.get(VolumeInfoFields.nameContainerLabel.getNumber())) {
	    	    	    	
	    	    	    	volPropsNode.addChild(new OutputNode(
	    	    	    			this.VolCommands.fieldTable.get(new VolumeField(VolumeInfoFields.nameContainerLabel))
	    	                  .getName(terse),volProps.hasNameCntrLabel() ? volProps.getNameCntrLabel() : "default"));
	    	    	      }

	    	    	    
	    			}
	    			
	    			return volPropsNode;
	    	    }
  
  @Override
  public boolean hasMore(MessageLite prevReq, MessageLite prevResp)
      throws CLIProcessingException {
    // Paging continues according to ListCommand's rule, fed with the original start and limit plus
    // this page's start and the number of shares it returned.
    return hasMore(getStartParamValue(), getLimitParamValue(),
        ((ShareListRequest) prevReq).getLimiter().getStart(),
        ((ShareListResponse) prevResp).getShareInfosCount());
  }

  @Override
  public void processResponse(OutputHierarchy out, MessageLite response)
      throws CLIProcessingException {
    // Every share in the page is formatted into out, the total is copied when the reply carries
    // one, and the page's shares are appended to listedShares.
    ShareListResponse resp = (ShareListResponse) response;
    boolean terse = getOutputParamValue().equals("terse");
    BitSet columns = getColumns();
	      for (ShareInfo shInfo : resp.getShareInfosList()) {
	        formatShareProperties(shInfo, terse, columns, out);
	      }
	      if (resp.hasTotal()) {
	        out.setTotal(resp.getTotal());
	      }
	      listedShares.addAll(resp.getShareInfosList());
	    } 
  /**
   * Builds the first page request: the caller's credentials, filters parsed from -filter against
   * shareFieldTable, and the same column bitset in two encodings, a byte string (columnsAdd) and a
   * long (columns). The first limiter passes -start as both the previous and the original start,
   * with a previous count of 0.
   */
  private ShareListRequest.Builder getShareListRequestBuilder()
	      throws CLIProcessingException {

	    List<CLIProto.Filter> filters = getFilters(shareFieldTable,
	        FILTER_PARAM_NAME);
	    BitSet columns = getColumns();
	    
	    ByteString bString = ByteString.copyFrom(BitSetBytesHelperUtils.toByteArray(columns));
	    long columnsOld = BitSetBytesHelperUtils.convert(columns);
	    
	    ShareListRequest.Builder req = ShareListRequest.newBuilder();

	    CLIProto.Limiter limiter = getNextLimiter(getStartParamValue(),
	        0,
	        getStartParamValue(),
	        getLimitParamValue(),
	        NUM_SHARES_PER_RPC);

	    return req.setCreds(getUserCredentials()).addAllFilter(filters)
	        .setColumns(columnsOld)
	        
	    .setColumnsAdd(bString).
	        setLimiter(limiter);
	  } 
 
 /**
  * Runs share creation step by step: build and validate the share properties, stamp the creator,
  * build the volume create request with replication forced to 1, check that the mount parent
  * exists, create the share in the CLDB, mount its volume, wait, add the NFS export, then format
  * the result. A failure at any step returns at once with the error in out; steps already done,
  * such as the share record or the mount, are left in place.
  */
 CommandOutput shareCreate() throws CLIProcessingException, IOException {
     CommandOutput output = new CommandOutput();
     OutputHierarchy out = new OutputHierarchy();
     output.setOutput(out); 
     String shareName = this.VolCommands.getRwVolumeName();
    // The mount directory is SHARE_MOUNT_DIR followed directly by the share name, with no
    // separator added here.
    String rwShareMountDir= SHARE_MOUNT_DIR + shareName; 
    boolean mount=true;
    String cluster=null;
      
      if (isParamPresent("cluster")) {
    	  cluster=getParamTextValue("cluster",0);
      }
    
      //read/write share===================
      
      String usrname = getUserCredentials().getUserName();
      ShareCreateRequest.Builder shareCreate = ShareCreateRequest.newBuilder();
  	  ShareProperties shareProps = buildShareProperties(out);
  		// A null result means buildShareProperties has already added an error to out.
  		if (shareProps == null) 
  		{
  			return output;
  		}
  		shareProps = shareProps.toBuilder().setCreatedBy(usrname).build();
  		shareCreate.setShare(shareProps);
  		
	    CLDBProto.VolumeCreateRequest.Builder volCreate = this.VolCommands.buildVolumeCreateRequest(out);
        // A null builder means VolCommands could not build the volume request; its reason is
        // expected in out, and only a log line is added here.
        if(volCreate == null)
		{
		    LOG.error("shareCreate: failed to create VolumeCreateRequest");
		    return output;
		}   
        // The share's volume is created with one data replica and one namespace replica.
        VolumeProperties volProps =  this.setShareReplication(volCreate.getVolProperties());
        volCreate.setVolProperties(volProps);
        shareCreate.setVolCreateReq(volCreate.build()); 
  		shareCreate.setCreds(getUserCredentials());
        byte[] data = null; 
        
	    try {
	        MapRFileSystem fs = MapRCliUtil.getMapRFileSystem(getUserLoginId());
	        // The parent directory is checked before the create RPC, so a missing parent fails
	        // with ENOENT before any share record exists.
	        if (rwShareMountDir != null && !MapRCliUtil.parentDirExists(fs, cluster,
	                rwShareMountDir)) {
	            LOG.error("Share Mount: Share " + shareName
	                    + " parent of mount dir " + rwShareMountDir
	                    + " does not exist");
	            out.addError(new OutputError(Errno.ENOENT, "Failed to mount "
	                    + shareName + ", parent of mount dir " + rwShareMountDir
	                    + " does not exist, " + Errno.toString(Errno.ENOENT)));
	            return output;
	        }
      	    
            if (isParamPresent("cluster")) {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(
                        getParamTextValue("cluster", 0), CldbProgramId
                                .getNumber(), CLDBProg.ShareCreateProc
                                .getNumber(), shareCreate.build(),
                        ShareCreateResponse.class);
            } else {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(
                        CldbProgramId.getNumber(),
                        CLDBProg.ShareCreateProc.getNumber(), shareCreate.build(),
                        ShareCreateResponse.class);
            }

            if (data == null) {
                out.addError(new OutputError(10009,
                        "Couldn't connect to the CLDB service"));
                return output;
            }

            ShareCreateResponse resp = ShareCreateResponse.parseFrom(data);
            if (resp.getStatus() == 0) 
            {
                // A successful create can still carry a message from the server; a non-blank one
                // is shown as a warning.
                if (resp.hasErrMsg()) 
                {
                    String msg = resp.getErrMsg();
                    if (msg != null && !msg.trim().isEmpty()) 
                    {
                        out.addWarning(msg);
                    }
                }
            }
            LOG.info("shareCreate: Share successfully created in cldb.");
            // On a non-zero status the server's code and message become the error. Status 2 tags
            // the error with the name field. Any status other than 2 and 10011 also sets error
            // propagation along with the name field. Status 10011 is reported without a field.
            if (resp.getStatus() != 0 || rwShareMountDir == null || mount == false) 
            {
                OutputError procssobj = new OutputError(resp.getStatus(),
		   		                                                resp.getErrMsg());
		   		if (resp.getStatus() ==  2) 
		   		{
		               procssobj.setField("name");
		               procssobj.setFieldValue(shareName);
		        } 
		   		else if (resp.getStatus() != 10011) 
		   		{
		               procssobj.setPropagateErrorSupport(true);
		               procssobj.setField("name");
		               procssobj.setFieldValue(shareName);
		        }
                out.addError(procssobj);
                return output;
            }
            
         // read/write mount ===
            int mountStatus = -1;
            // The share's volume is mounted at the mount directory on the chosen cluster as the
            // logged-in user; a non-zero result is reported with its errno text.
            mountStatus = fs.mountVolume(cluster, shareName, rwShareMountDir, getUserLoginId());

            if (mountStatus != 0) 
            {
                out.addError(new OutputError(10003, "Share mount for "
    		                    + rwShareMountDir
                                    + " failed, " + Errno.toString(mountStatus))
                                   .setField("name")
                                   .setFieldValue(shareName));
                return output;
            }
            
            try 
            {
                // A fixed two-second pause between the mount and the export request; an interrupt
                // only cuts the pause short.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // dont care
            }
            
            // The NFS host, port and export id come from the ShareInfo in the create reply, not
            // from the command parameters.
            ShareInfo shInfo = resp.getShareInfo();
            shareProps = shInfo.getShareProps();
            ShareTemplate template = shInfo.getTemplate();
            String nfsHost = shareProps.getIpaddr();
            int nfsPort = shareProps.getPort();
            int exportId = shareProps.getExportId();
            
            // The local path is /mapr/<cluster name> followed by the mount dir. The cluster is the
            // one named by -cluster, or the current cluster when it is absent.
            String path= ((cluster != null) ? "/mapr/" + cluster : MAPR_MANAGED_PATH_PREFIX) + rwShareMountDir;
            String psudoPath=null;
            // The -exportpath value is passed as the export's pseudo path; it stays null when
            // absent.
            if(isParamPresent(SHARE_PARAM_EXPORT_PATH))
            {
                psudoPath = getParamTextValue(SHARE_PARAM_EXPORT_PATH,0);
            }
            
            // Security type, access type and squash take the template's value when set and
            // otherwise default to "sys", "RW" and "Root_Squash". Client specs stay null when the
            // template lists none.
            String secType = "sys";
           if(template.hasSecType())
           {
               secType = template.getSecType();
           }
           String accessType = "RW";
           if(template.hasAccessType())
           {
               accessType = template.getAccessType();
           }
           String squash = "Root_Squash";
           if(template.hasSquash())
           {
               squash = template.getSquash();
           }
           List<ClientSpec> clientSpecs = null;
           if(!template.getClientSpecsList().isEmpty())
           {
               clientSpecs = template.getClientSpecsList();
           }
        
            // Adds the export for the local mount path; a null reply and a non-zero status are
            // both reported as failures.
            Nfsmon.NFSExportResponse expResp = this.Nfs4Commands.sendAddExportRequestForShare(
                            nfsHost,nfsPort,
                            path,psudoPath,secType,
                            accessType,squash,
                            clientSpecs,exportId,out);
            
            if (expResp == null) {
                String msg = "add-export failed for share: "
                        + shareName + ". Response is null.";
                LOG.error("shareCreate: " + msg);
                out.addError(new OutputError(10003, msg));
                return output;
            }
            if (expResp.getStatus() != 0) {
                String msg = "add-export failed for share: " + shareName + ". "
                      + expResp.getErrMsg();
                LOG.error("shareCreate: " + msg);
                out.addError(new OutputError(expResp.getStatus(), msg));
                return output;
            }
            else
            {
                LOG.info("shareCreate: exported on NFS Server " + nfsHost);
            }
        
            String opParam = getOutputParamValue();
    	      boolean terse = opParam.equals("terse");
    	      BitSet columns = getColumns();
    	      // The result shows the share as the create reply returned it, formatted like share
    	      // info.
    	      formatShareProperties(
    	    			        resp.getShareInfo(), terse, columns, out); 
            
	        } catch (MaprSecurityException e) {
	            throw new CLIProcessingException(
	                    "MaprSecurityException: ", e);
	        } catch (Exception e) {
	            String msg = "Request for share Creating failed: "
	                    + e.getMessage();
	            LOG.error("--shareCreate: Exception" + "", e);
	            out.addError(new OutputError(10003, msg));
	        }       
	    
    return output;
 }     
 
 /**
  * Copies each present parameter into a ShareProperties, for both create and modify. It adds an
  * error and returns null for an unsupported share type, an export path on an nfsv3 share, a
  * negative quota conversion, or a scheduleid parameter.
  */
 private ShareProperties buildShareProperties(OutputHierarchy out)
 		throws CLIProcessingException {
 	ShareProperties.Builder shareProps = ShareProperties.newBuilder();


     if(isParamPresent(SHARE_PARAM_NAME))
     {
     	String shareName = getParamTextValue(SHARE_PARAM_NAME, 0);
     	shareProps.setName(shareName);
     }
     
     if(isParamPresent(SHARE_PARAM_TEMPLATE_NAME))
     {
     	String tmpName = getParamTextValue(SHARE_PARAM_TEMPLATE_NAME, 0);
     	shareProps.setTemplateName(tmpName);
     }
     
     if(isParamPresent(SHARE_PARAM_NFS_SERVER_IP))
     {
    	 String ipaddr = getParamTextValue(SHARE_PARAM_NFS_SERVER_IP, 0);
    	 shareProps.setIpaddr(ipaddr);
     }
     
     if(isParamPresent(SHARE_PARAM_NFS_SERVER_PORT))
     {
    	 int port = getParamIntValue(SHARE_PARAM_NFS_SERVER_PORT, 0);
    	 shareProps.setPort(port);
     }
     // With no sharetype present, the type is the nfsv4 default, and it is set on the properties
     // either way.
     String shareType=SHARE_PARAM_TYPE_DEFAULT;
     
     if(isParamPresent(SHARE_PARAM_TYPE))
     {
    	 shareType = getParamTextValue(SHARE_PARAM_TYPE, 0);
     }
     if(!(SUPPORTED_SHARE_TYPES.contains(shareType)))
     {
    	LOG.error("buildShareProperties: invalid value for shareType: "+shareType);
            out.addError(new OutputError(22,
                    "Invalid sharetype: "+shareType));
            return null;
     }
     shareProps.setShareType(shareType);
     
     String exportPath = null;
     if(isParamPresent(SHARE_PARAM_EXPORT_PATH))
     {
    	 exportPath = getParamTextValue(SHARE_PARAM_EXPORT_PATH,0);
    	shareProps.setExportPath(exportPath);
     }
     
     // Export paths are refused for nfsv3; the error is reported under the share type.
     if ("nfsv3".equalsIgnoreCase(shareType) && exportPath != null)
     {
        String msg= " it is invalid to provide export-path for nfsv3 shares";
        LOG.error("buildShareProperties: invalid value for shareType: " + shareType);
        out.addError(new OutputError(22, "Invalid sharetype: "
              + shareType));
           return null;
     }
     
     if (isParamPresent("quota")) 
     {  
    	 String quotaString = getParamTextValue(
    			 "quota", 0);
    	 // quotaStringToMB returns a negative value for text it cannot parse; the error message
    	 // lists the accepted forms.
    	 long quotaMB = MapRCliUtil.quotaStringToMB(quotaString);
         if(quotaMB < 0)
         {
             out.addError(new OutputError(22," Invalid quota size. Should be "
            		 + "either an Integer, or a decimal value followed by one of (M,MB,G,GB,T,TB,P,PB)")); 
             LOG.error("Invalid quota during Volume modify " + quotaString);
             return null;
         }
         shareProps.setQuotaSizeMB(quotaMB);
     }
     
     if (isParamPresent("advisoryquota")) 
     {  
    	 String quotaString = getParamTextValue(
    			 "advisoryquota", 0);
    	 long quotaMB = MapRCliUtil.quotaStringToMB(quotaString);
         if(quotaMB < 0)
         {
             out.addError(new OutputError(22," Invalid quota size. Should be "
            		 + "either an Integer, or a decimal value followed by one of (M,MB,G,GB,T,TB,P,PB)")); 
             LOG.error("Invalid advisory quota during Volume modify " + quotaString);
             return null;
         }
         shareProps.setAdvisoryQuotaSizeMB(quotaMB);
     }
     
     if(isParamPresent(SHARE_PARAM_SCHEDULE))
     {
    	 String schedule = getParamTextValue(SHARE_PARAM_SCHEDULE,0);
    	 shareProps.setSchedulingPolicyName(schedule);
     }
     
     // This check runs after every other field has been read, so scheduleid fails the whole
     // request even when the rest is valid.
     if(isParamPresent(SHARE_PARAM_SCHEDULEID))
     {
         String msg= "Invalid parameter 'scheduleid' for shares. Use 'schedulename' instead.";
         LOG.error("buildShareProperties: " +msg);
            out.addError(new OutputError(22, msg));
            return null;
     } 
     
    return shareProps.build();
 }
 
 /**
  * Looks up the named share and formats it. A non-zero status becomes an error tagged with the
  * name field and with propagation set; status 2 is worded "No such share", and other codes use
  * Errno.toString.
  */
 private CommandOutput shareInfo() 
 		throws CLIProcessingException {
 	CommandOutput output = new CommandOutput();
 	OutputHierarchy out = new OutputHierarchy();
 	output.setOutput(out);
 	String shareName = this.VolCommands.getRwVolumeName();
 	 ShareLookupResponse resp = processInfoRpc(out);
        
     if (resp.getStatus() != 0) 
     {
     	 String msg = (resp.getStatus()==2)?"No such share":(Errno.toString(resp.getStatus()));
     	 
     	 String errorDescription =
       		"Share Info of " + shareName + " failed, " + msg;
         OutputError errorNode =  new OutputError(resp.getStatus(),
       		                 errorDescription);
       	 //add extra information for the errorNode
       	 errorNode.setPropagateErrorSupport(true).
       	 setField("name").
       	 setFieldValue(shareName);
       	 out.addError(errorNode);
       	 return output;
        } 
     String opParam = getOutputParamValue();
  	 boolean terse = opParam.equals("terse");
  	 BitSet columns = getColumns();
  	 formatShareProperties(resp.getShareInfo(), terse, columns, out); 
  	 return output;
 }
 
  /**
   * Sends the share lookup for the name supplied by VolCommands. A null reply, a parse failure or
   * any other exception is thrown as CLIProcessingException; the CLIProcessingException thrown for
   * a null reply is caught by the general catch and rewrapped with its message. A returned
   * response may still hold a non-zero status, which callers check.
   */
  private ShareLookupResponse processInfoRpc(OutputHierarchy out) 
  		throws CLIProcessingException {
      String shareName = this.VolCommands.getRwVolumeName();
     ShareLookupRequest shareInfo = ShareLookupRequest.newBuilder()
         .setName(shareName).setCreds(getUserCredentials()).build();

     byte[] data = null;
     try {
         if (isParamPresent("cluster")) {
             data = CLDBRpcCommonUtils.getInstance().sendRequest(
                     getParamTextValue("cluster", 0), CldbProgramId
                             .getNumber(), CLDBProg.ShareInfoProc.getNumber(),
                             shareInfo, ShareLookupResponse.class);
         } else {
             data = CLDBRpcCommonUtils.getInstance().sendRequest(
                     CldbProgramId.getNumber(),
                     CLDBProg.ShareInfoProc.getNumber(), 
                     shareInfo,ShareLookupResponse.class);
         }

         if (data == null) {
             throw new CLIProcessingException("Exception while processing RPC");
         }

         return ShareLookupResponse.parseFrom(data);
     } catch (MaprSecurityException e) {
         LOG.error("processInfoRpc: caught MaprSecurityException: ", e);
         throw new CLIProcessingException("MaprSecurityException...", e);
     } catch (Exception e) {
         LOG.error("processInfoRpc: caught Exception: ", e);
         throw new CLIProcessingException(
                 "Exception doing share Info to CLDB, "
                     + e.getLocalizedMessage());
     }
 }
  

 /**
  * Sends one ShareUpdate request that carries the validated share properties and a volume update
  * request built by VolCommands for the same name.
  */
 CommandOutput shareModify() throws CLIProcessingException, IOException {
	    CommandOutput output = new CommandOutput();
	    OutputHierarchy out = new OutputHierarchy();
	    output.setOutput(out);
	    //Build Share Properties
	    String rwVolumeName = this.VolCommands.getRwVolumeName();
	    
	    // Null from either builder means the error is already in out, and no RPC is sent.
	    ShareProperties shareProps = buildShareProperties(out);
	    if (shareProps == null) {
	        return output;
	    }
	    //build volume update request
	    VolumeUpdateRequest.Builder volUpdate = this.VolCommands
	    	        .buildVolumeUpdateRequest(rwVolumeName,out);
	    if(volUpdate == null)
	    {
	        LOG.error("shareModify: failed to build volume update request.");
	        return output;
	    }
	    CLDBProto.ShareUpdateRequest.Builder shareUpdate = ShareUpdateRequest.newBuilder()
	                .setCreds(getUserCredentials())
	                .setVolUpdateReq(volUpdate.build())
	                .setShare(shareProps);
	    byte[] data = null;
	    try {
	        if (isParamPresent("cluster")) {
	            data = CLDBRpcCommonUtils.getInstance().sendRequest(
	                    getParamTextValue("cluster", 0), CldbProgramId
	                            .getNumber(), CLDBProg.ShareUpdateProc
	                            .getNumber(), shareUpdate.build(), 
	                            ShareUpdateResponse.class);
	        } else {
	            data = CLDBRpcCommonUtils.getInstance().sendRequest(
	                    CldbProgramId.getNumber(),
	                    CLDBProg.ShareUpdateProc.getNumber(), shareUpdate.build(),
	                    ShareUpdateResponse.class);
	        }

	        if (data == null) {
	            out.addError(new OutputError(10009,
	                    "Couldn't connect to the CLDB service"));
	            return output;
	        }

	        ShareUpdateResponse resp = ShareUpdateResponse.parseFrom(data);
	        // The server's message is logged whenever info logging is on, even on success.
	        if(LOG.isInfoEnabled()) {
                    LOG.info(resp.getErrMsg());
	        }
	        // A non-zero status adds an error, but the reply's share info is still formatted after
	        // it.
	        if (resp.getStatus() != 0) {
	            out.addError(new OutputError(resp.getStatus(), resp.getErrMsg()));
	        }
	        
	        String opParam = getOutputParamValue();
		    boolean terse = opParam.equals("terse");
		    BitSet columns = getColumns();
		    formatShareProperties(resp.getShareInfo(), terse, columns, out); 
	        
	      
	    }  catch (MaprSecurityException e) {
	        throw new CLIProcessingException("MaprSecurityException Exception",
	                e);
	    } catch (Exception e) {
	        out.addError(new OutputError(10003,
	                "Share Modify: " + " ShareName: "
	                        + rwVolumeName + Errno.toString(10003)
                                    + " Share modify failed"));
                LOG.error("Exception during Share modify ", e);
            }
            return output;
        }

}
