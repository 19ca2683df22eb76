/*
 * Implements the "audit" command and its three subcommands: "data" and "cluster" write audit
 * settings into the CLDB configuration, and "info" reads them back for display. executeRealCommand
 * runs base input validation and then dispatches on the leaf command name. Each writer adds only
 * the options the user supplied to a CLDBConfigParams request, sends it by RPC, and turns the
 * response status into output errors. The reader fetches the full CLDB property set and builds a
 * "data" node and a "cluster" node, showing "-" for keys that are not set. Sizes are entered and
 * shown in GB but stored in MB.
 */
package com.galvitor.cli;

import static com.galvitor.fs.proto.Common.MapRProgramId.CldbProgramId;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLICommand.ExecutionTypeEnum;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBConfigParams;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBConfigRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBConfigResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.security.MaprSecurityException;

import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class AuditCommands extends CLIBaseClass implements CLIInterface {

  /**
   * Leaf command names; executeRealCommand compares them to the invoked name ignoring case, so
   * each must be unique among the three.
   */
  private static final String                    AUDIT_DATA              = "data";
  private static final String                    AUDIT_CLUSTER           = "cluster";
  private static final String                    AUDIT_INFO              = "info";
  /**
   * Option names as typed on the command line; they are also used as child node labels in the info
   * output.
   */
  private static final String                    ENABLED_PARAM_NAME      = "enabled";
  private static final String                    MAXSIZE_PARAM_NAME      = "maxsize";
  private static final String                    RETENTION_PARAM_NAME    = "retention";
  private static final String                    REPLICAS_PARAM_NAME     = "replicas";
  /**
   * Same text as AUDIT_CLUSTER but used in a different role: this one is the option that picks a
   * target cluster, not a subcommand.
   */
  private static final String                    CLUSTER_PARAM_NAME      = "cluster";

  private final static Logger                    LOG                     = Logger.getLogger(AuditCommands.class);

  /**
   * The writers set these keys and auditInfo reads the same keys back, so renaming any of them
   * breaks the round trip between setting and showing a value.
   */
  private final String                           ParamAuditDataAccess             = "mapr.audit.data.access";           //1 or 0
  private final String                           ParamAuditClusterMgmtOps         = "mapr.audit.cluster.mgmt.ops";      //1 or 0
  private final String                           ParamAuditDataRetentionPeriod    = "mapr.audit.data.retention.days";   //in number of days
  private final String                           ParamAuditClusterRetentionPeriod = "mapr.audit.cluster.retention.days"; //in number of days
  private final String                           ParamAuditDataVolumeSize         = "mapr.audit.data.volume.size.mb";   //in number of mb 
  private final String                           ParamAuditClusterVolumeSize      = "mapr.audit.cluster.volume.size.mb";//in number of mb

  /**
   * Shared optional cluster option, merged into the data and info option maps; the cluster
   * subcommand does not include it, and auditClusterMgmt always sends to the default CLDB
   * connection.
   */
  private static Map<String, BaseInputParameter> baseParams              = new ImmutableMap.Builder<String, BaseInputParameter>()
                                                                             .put(CLUSTER_PARAM_NAME,
                                                                                 new TextInputParameter(CLUSTER_PARAM_NAME, "cluster_name", false, null)).build();

  // Data audit commands
  static final CLICommand                        dataAuditCmd            = new CLICommand(
                                                                             AUDIT_DATA,
                                                                             "audit data access operations",
                                                                             AuditCommands.class,
                                                                             ExecutionTypeEnum.NATIVE,
                                                                             new ImmutableMap.Builder<String, BaseInputParameter>()
      .putAll(baseParams)
      .put(ENABLED_PARAM_NAME,
          new BooleanInputParameter(ENABLED_PARAM_NAME, "enable audit for data access", false,
                                                                                 null))
      .put(MAXSIZE_PARAM_NAME,
          new IntegerInputParameter(MAXSIZE_PARAM_NAME, "size of audit volume per node", false,
                                                                                 null))
      .put(RETENTION_PARAM_NAME,
          new IntegerInputParameter(RETENTION_PARAM_NAME, "retention period of audit logs in days", false, null))
      .put(REPLICAS_PARAM_NAME,
          new IntegerInputParameter(REPLICAS_PARAM_NAME, "number of replicas for audit data", false, null).setInvisible(true)).build(), null)
      .setShortUsage("data -enabled <true|false> -maxsize <GB>  -retention <days>");

  /**
   * Declares only the enabled option, which auditClusterMgmt maps to the cluster management ops
   * key.
   */
  static final CLICommand                        clusterAuditCmd         = new CLICommand(
                                                                             AUDIT_CLUSTER,
                                                                             "audit cluster management operations",
                                                                             AuditCommands.class,
                                                                             ExecutionTypeEnum.NATIVE,
                                                                             new ImmutableMap.Builder<String, BaseInputParameter>()
      .put(ENABLED_PARAM_NAME,
          new BooleanInputParameter(ENABLED_PARAM_NAME, "enable audit for cluster mgmt ops", false,
                                    null)).build(), null)
                                                                             .setShortUsage("cluster -enabled <true|false> -maxsize <GB>  -retention <days> -replicas <count>");

  /**
   * Takes only the optional cluster option; auditInfo reports whatever values the chosen cluster's
   * CLDB returns.
   */
  static final CLICommand                        auditInfoCmd            = new CLICommand(
                                                                             AUDIT_INFO,
                                                                             "information about audit params",
                                                                             AuditCommands.class,
                                                                             ExecutionTypeEnum.NATIVE,
                                                                             new ImmutableMap.Builder<String, BaseInputParameter>()
      .putAll(baseParams).build(),
                                                                             null).setShortUsage("info");

  /**
   * The three leaves are bound to this class, so each one is run through executeRealCommand.
   */
  static final CLICommand[]                      auditSubCommands        = { dataAuditCmd, clusterAuditCmd, auditInfoCmd };
  final static String                            usageStr                = "audit [data|cluster|info]";
  /**
   * Parent entry bound to CLIUsageOnlyCommand; running "audit" with no leaf executes no setting
   * change.
   */
  public final static CLICommand                 auditCommands           = new CLICommand(
                                                                             "audit",
                                                                             "usage: audit [data|cluster|info]",
                                                                             CLIUsageOnlyCommand.class,
                                                                             ExecutionTypeEnum.NATIVE, auditSubCommands)
                                                                             .setShortUsage("audit [data|cluster|info]");

  public AuditCommands(ProcessedInput pInput, CLICommand cliCommand) {
    super(pInput, cliCommand);
  }

  public CommandOutput executeRealCommand() throws CLIProcessingException {

    // On failed validation an empty output is returned at once and no RPC is made.
    if (!super.validateInput()) {
      CommandOutput output = new CommandOutput();
      OutputHierarchy out = new OutputHierarchy();
      output.setOutput(out);
      return output;
    }

    // The leaf name, for example "data", selects which handler builds the output.
    String command = cliCommand.getCommandName();

    if (command.equalsIgnoreCase(AUDIT_DATA)) {
      return auditDataAccess();
    } else if (command.equalsIgnoreCase(AUDIT_CLUSTER)) {
      return auditClusterMgmt();
    } else if (command.equalsIgnoreCase(AUDIT_INFO)) {
      return auditInfo();
    } else {
      // Fallback returns plain text bytes rather than an error node in the output hierarchy.
      return new TextCommandOutput(("Audit command failed: unknown command " + command + " received.").getBytes());
    }
  }

  private CommandOutput auditInfo() throws CLIProcessingException {
    CommandOutput output = new CommandOutput();
    OutputHierarchy out = new OutputHierarchy();
    output.setOutput(out);

    // Passed to the OutputNode constructors below along with each value.
    int version = getVersion();

    Properties cldbProps = new Properties();
    String cluster = null;
    // Validation of the name happens locally before any RPC; an unknown name yields error 133 and
    // an empty result.
    if (isParamPresent(CLUSTER_PARAM_NAME)) {
      cluster = getParamTextValue(CLUSTER_PARAM_NAME, 0);
      if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(cluster)) {
        out.addError(new OutputError(133, "Invalid cluster: " + cluster));
        return output;
      }
    }

    // Fills cldbProps with the CLDB configuration as string properties, using the caller's
    // credentials.
    int status = MapRCliUtil.fetchCLDBParams(cluster, cldbProps, getUserCredentials());

    // A negative status means CLDB could not be reached; any other nonzero status is an errno,
    // rendered as text by Errno.toString.
    if (status < 0) {
      // couldn't reach cldb
      out.addError(new OutputError(10003, "Unable to reach CLDB"));
      return output;
    } else if (status != 0) {
      out.addError(new OutputError(10003, "Failed to load configuration - " + Errno.toString(status)));
      return output;
    }

    OutputNode finalNode = new OutputNode();
    // Placeholder shown for any key that CLDB did not return.
    String emptyValue = "-";

    // fill in data access audit info
    OutputNode dNode = new OutputNode(AUDIT_DATA);
    String value = cldbProps.getProperty(ParamAuditDataAccess);

    if (value == null) {
      dNode.addChild(new OutputNode(ENABLED_PARAM_NAME, emptyValue));
    } else {
      // Only a stored value of 1 shows as true; "0" or any other number shows as false.
      dNode.addChild(new OutputNode(ENABLED_PARAM_NAME, Integer.valueOf(value) == 1, version, true));
    }

    value = cldbProps.getProperty(ParamAuditDataVolumeSize);
    // Starts at 0 so that an unparsable value still yields a node (showing 0) next to the error 22
    // entry.
    int sizeInMB = 0;
    if (value == null) {
      dNode.addChild(new OutputNode("maxSizeGB", emptyValue));
    } else {
      try {
        sizeInMB = Integer.parseInt(value);
      } catch (NumberFormatException e) {
        out.addError(new OutputError(22, "Invalid value for max size for data access logs"));
      }
      // Integer division truncates: 5120 MB shows as 5, 1536 MB as 1, and any value under 1024 MB
      // as 0.
      dNode.addChild(new OutputNode("maxSizeGB", sizeInMB / 1024, version));
    }

    value = cldbProps.getProperty(ParamAuditDataRetentionPeriod);
    if (value == null) {
      dNode.addChild(new OutputNode("retentionDays", emptyValue));
    } else {
      // Retention is stored in days and shown unchanged.
      dNode.addChild(new OutputNode("retentionDays", Integer.parseInt(value), version));
    }

    finalNode.addChild(dNode);

    // fill in cluster audit info
    OutputNode cNode = new OutputNode(AUDIT_CLUSTER);
    // Only the enabled flag is reported for cluster auditing.
    value = cldbProps.getProperty(ParamAuditClusterMgmtOps);
    if (value == null) {
      cNode.addChild(new OutputNode(ENABLED_PARAM_NAME, emptyValue));
    } else {
      cNode.addChild(new OutputNode(ENABLED_PARAM_NAME, Integer.valueOf(value) == 1, version, true));
    }

    finalNode.addChild(cNode);

    // Both child nodes sit under one unnamed node, which is the only node added to the hierarchy.
    out.addNode(finalNode);
    return output;
  }

  /**
   * Builds a config save request from the given options and sends it to the chosen or default
   * cluster.
   */
  private CommandOutput auditDataAccess() throws CLIProcessingException {
    CommandOutput output = new CommandOutput();
    OutputHierarchy out = new OutputHierarchy();
    output.setOutput(out);

    String cluster = null;
    if (isParamPresent(CLUSTER_PARAM_NAME)) {
      cluster = getParamTextValue(CLUSTER_PARAM_NAME, 0);
      // Rejects an unknown cluster name before any request is built.
      if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(cluster)) {
        out.addError(new OutputError(133, "Invalid cluster: " + cluster));
        return output;
      }
    }

    try {
      CLDBConfigRequest.Builder configReqBuilder = CLDBConfigRequest.newBuilder();
      configReqBuilder.setLoad(false);
      // The caller's credentials go with the request; a security failure while getting them
      // surfaces through the MaprSecurityException catch below.
      CredentialsMsg creds = getUserCredentials();
      configReqBuilder.setCreds(creds);
      CLDBConfigParams.Builder pBuilder = CLDBConfigParams.newBuilder();

      // Each option is added only when present, so the request carries just the keys the user
      // typed.
      if (isParamPresent(ENABLED_PARAM_NAME)) {
        // The boolean is stored as "1" or "0", the form auditInfo checks for.
        boolean enableDataAudit = getParamBooleanValue(ENABLED_PARAM_NAME, 0);
        com.galvitor.fs.cldb.proto.CLDBProto.CLDBConfigParams.CLDBConfigParam param = CLDBConfigParams.CLDBConfigParam
            .newBuilder().setKeys(ParamAuditDataAccess).setValues(enableDataAudit ? "1" : "0").build();

        pBuilder.addParams(param);
      }

      if (isParamPresent(MAXSIZE_PARAM_NAME)) {
        // convert from GB to MB
        int maxSize = getParamIntValue(MAXSIZE_PARAM_NAME, 0);
        // Stored in MB: -maxsize 5 is sent as "5120", which auditInfo divides back to 5.
        maxSize = maxSize * 1024;
        com.galvitor.fs.cldb.proto.CLDBProto.CLDBConfigParams.CLDBConfigParam param = CLDBConfigParams.CLDBConfigParam
            .newBuilder().setKeys(ParamAuditDataVolumeSize).setValues(Integer.toString(maxSize)).build();

        pBuilder.addParams(param);

      }

      if (isParamPresent(RETENTION_PARAM_NAME)) {
        // Days are sent unchanged as a decimal string.
        int retention = getParamIntValue(RETENTION_PARAM_NAME, 0);
        com.galvitor.fs.cldb.proto.CLDBProto.CLDBConfigParams.CLDBConfigParam param = CLDBConfigParams.CLDBConfigParam
            .newBuilder().setKeys(ParamAuditDataRetentionPeriod).setValues(Integer.toString(retention)).build();

        pBuilder.addParams(param);

      }

      // With no option given, nothing is sent; error 22 carries this subcommand's usage text.
      if (pBuilder.getParamsCount() == 0) {
        out.addError(new OutputError(22, "Specify the param that needs change\n " + "audit "
            + dataAuditCmd.getUsageOfOnlyThisCommand()));
        return output;
      }

      configReqBuilder.setParams(pBuilder);

      byte[] data = null;
      // A nonempty cluster name uses the overload that addresses that cluster; otherwise the
      // default connection is used.
      if (cluster != null && !cluster.isEmpty()) {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster, CldbProgramId.getNumber(),
                                                            CLDBProg.CLDBConfigProc.getNumber(),
                                                            configReqBuilder.build(), CLDBConfigResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(CldbProgramId.getNumber(),
                                                            CLDBProg.CLDBConfigProc.getNumber(),
                                                            configReqBuilder.build(), CLDBConfigResponse.class);
      }

      // A null reply is treated as a connection failure with error 10009.
      if (data == null) {
        out.addError(new OutputError(10009, "Could not connect to CLDB service"));
        return output;
      }

      // Status 0 means the save succeeded; the output then holds no nodes and no errors.
      CLDBConfigResponse resp = CLDBConfigResponse.parseFrom(data);
      int status = resp.getStatus();

      if (status == 0)
        return output;

      // The server's error string is used when present, otherwise a message built from the errno.
      out.addError(new OutputError(status, (resp.hasErrorString()) ? resp.getErrorString()
          : ("Failed to save audit configuration : " + Errno.toString(status))));
      return output;

    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException Exception", e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      // Any other failure, such as an RPC error, becomes error 10003 in the output instead of an
      // exception.
      out.addError(new OutputError(10003, "Error while trying to save audit data config"));
      return output;
    }
  }

  /**
   * Same flow as auditDataAccess but with the single enabled key and no cluster selection.
   */
  private CommandOutput auditClusterMgmt() throws CLIProcessingException {
    CommandOutput output = new CommandOutput();
    OutputHierarchy out = new OutputHierarchy();
    output.setOutput(out);

    try {
      CLDBConfigRequest.Builder configReqBuilder = CLDBConfigRequest.newBuilder();
      configReqBuilder.setLoad(false);
      CredentialsMsg creds = getUserCredentials();
      configReqBuilder.setCreds(creds);
      CLDBConfigParams.Builder pBuilder = CLDBConfigParams.newBuilder();

      if (isParamPresent(ENABLED_PARAM_NAME)) {
        boolean enableClusterAudit = getParamBooleanValue(ENABLED_PARAM_NAME, 0);
        com.galvitor.fs.cldb.proto.CLDBProto.CLDBConfigParams.CLDBConfigParam param = CLDBConfigParams.CLDBConfigParam
            .newBuilder().setKeys(ParamAuditClusterMgmtOps).setValues(enableClusterAudit ? "1" : "0").build();

        pBuilder.addParams(param);
      }

      // Without -enabled there is nothing to change, so error 22 with this subcommand's usage is
      // returned.
      if (pBuilder.getParamsCount() == 0) {
        out.addError(new OutputError(22, "Specify the param that needs change\n " + "audit "
            + clusterAuditCmd.getUsageOfOnlyThisCommand()));
        return output;
      }

      configReqBuilder.setParams(pBuilder);

      byte[] data = null;
      // Always the default-cluster overload, since this subcommand has no cluster option.
      data = CLDBRpcCommonUtils.getInstance().sendRequest(CldbProgramId.getNumber(),
                                                          CLDBProg.CLDBConfigProc.getNumber(),
                                                          configReqBuilder.build(), CLDBConfigResponse.class);
      if (data == null) {
        out.addError(new OutputError(10009, "Could not connect to CLDB service"));
        return output;
      }

      // parseFrom may throw InvalidProtocolBufferException, which the first catch rethrows.
      CLDBConfigResponse resp = CLDBConfigResponse.parseFrom(data);
      int status = resp.getStatus();

      if (status == 0)
        return output;

      out.addError(new OutputError(status, (resp.hasErrorString()) ? resp.getErrorString()
          : ("Failed to save audit configuration : " + Errno.toString(status))));
      return output;

    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException Exception", e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      // The message names the cluster config so it can be told apart from the data access failure
      // text.
      out.addError(new OutputError(10003, "Error while trying to save audit cluster config"));
      return output;
    }
  }

  @Override
  public String getCommandUsage() {
    return usageStr;
  }
}
