/*
 * Handles four S3 bucket CLI subcommands (create, list, remove and stats), each declared as a
 * static command definition and routed by name through executeRealCommand. Create and remove
 * validate the bucket name, call the filesystem handle for the logged-in user, and read a status
 * from the returned protobuf bytes. Stats opens a scanner on the global bucket table and emits one
 * output node per row, built from the stored properties and stats columns. List uses the
 * request/response overrides at the bottom: one S3ListBucketRequest is built, sent over RPC, and
 * its reply is turned into nodes, with hasMore ending after that single round. Every handler
 * reports failures as errors in the returned CommandOutput rather than as return codes.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.s3serverutils.S3ServerRpcCommonUtils;
import com.galvitor.baseutils.utils.AceHelper;
import com.galvitor.baseutils.utils.S3BucketUtils;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRDbKeyValue;
import com.galvitor.fs.MapRDbResultScanner;
import com.galvitor.fs.MapRDbUtils;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Msicommon;
import com.galvitor.fs.proto.iamconstants;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Native CLI handlers for S3 bucket create, list, remove and stats. Create, remove and stats call
 * the filesystem or table layer directly; list goes through the MessageLite request/response hooks
 * at the bottom.
 */
public class S3BucketCommands extends ListCommand implements CLIInterface, AceHelper.DBPermission {
  /**
   * Parameter keys used both in the command definitions below and when reading values back with
   * isParamPresent and getParamTextValue, so renaming one side alone breaks lookup.
   */
  public static final String BUCKET_NAME_PARAM = "name";
  public static final String BUCKET_CREATE_PARAM_PATH = "path";
  public static final String BUCKET_IS_WORM = "isworm";

  /**
   * All input parsing and parameter access comes from the ListCommand base, which receives the
   * parsed input and the matched command definition here.
   */
  public S3BucketCommands(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }

  private final static Logger LOG = Logger.getLogger(S3BucketCommands.class);
  /**
   * Short usage strings attached through setShortUsage; the create string lists the optional path
   * but not isworm.
   */
  public static final String s3BucketCreateUsage = "s3bucket -name bucketName [-path dirPath]";
  public static final String s3BucketListUsage = "s3bucket -name bucketName";
  public static final String s3BucketRemoveUsage = "s3bucket -name bucketName";
  public static final String s3BucketStatsUsage = "s3bucket";

  /**
   * Create merges the shared VolumeCommands base parameters with name, path and the boolean
   * isworm; the map builder is raw, so the value types are not checked at compile time.
   */
  public static final com.galvitor.cliframework.base.CLICommand s3BucketCreateCommand =
      new CLICommand("create", "", S3BucketCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
              new ImmutableMap.Builder().
                      putAll(VolumeCommands.baseParams)
                      .put(BUCKET_NAME_PARAM, new TextInputParameter(BUCKET_NAME_PARAM, "name", true, null))
                      .put(BUCKET_CREATE_PARAM_PATH, new TextInputParameter(BUCKET_CREATE_PARAM_PATH, "path", false, null))
                      .put(BUCKET_IS_WORM, new BooleanInputParameter(BUCKET_IS_WORM, "isworm", false, null))
                      .build(),
              null
      ).setShortUsage(s3BucketCreateUsage);

  public static final CLICommand s3BucketListCommand =
      new CLICommand("list", "", S3BucketCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
              new ImmutableMap.Builder()
                      .putAll(VolumeCommands.baseParams)
                      .put(BUCKET_NAME_PARAM, new TextInputParameter(BUCKET_NAME_PARAM, "name", true, null))
                      .build(),
              null
      ).setShortUsage(s3BucketListUsage);

  public static final CLICommand s3BucketRemoveCommand =
      new CLICommand("remove", "", S3BucketCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
              new ImmutableMap.Builder()
                      .putAll(VolumeCommands.baseParams)
                      .put(BUCKET_NAME_PARAM, new TextInputParameter(BUCKET_NAME_PARAM, "name", true, null))
                      .build(),
              null
      ).setShortUsage(s3BucketRemoveUsage);

  /**
   * Stats adds nothing to the base parameters because it reports on every row of the bucket table
   * rather than on one named bucket.
   */
  public static final CLICommand s3BucketStatsCommand =
      new CLICommand("stats", "", S3BucketCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
              new ImmutableMap.Builder()
                      .putAll(VolumeCommands.baseParams)
                      .build(),
              null
      ).setShortUsage(s3BucketStatsUsage);

  /**
   * Groups the four command definitions in one array, in create, list, remove, stats order.
   */
  public static final CLICommand[] s3BucketCommands = new CLICommand[]{
      s3BucketCreateCommand,
      s3BucketListCommand,
      s3BucketRemoveCommand,
      s3BucketStatsCommand
  };

  /**
   * Returns null for every parameter name.
   */
  public String getCliParam(String param) throws IOException {
    return null;
  }

  /**
   * Calls init first, then matches the command name case-insensitively against the four
   * subcommands; any exception from a handler, checked or not, is wrapped in a
   * CLIProcessingException that keeps the original cause.
   */
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    init();
    if (cliCommand.getCommandName().equalsIgnoreCase("create")) {
      try {
        return bucketCreate();
      } catch (Exception e) {
        throw new CLIProcessingException("Send request Exception", e);
      }
    }

    if (cliCommand.getCommandName().equalsIgnoreCase("list")) {
      try {
        return bucketList();
      } catch (Exception e) {
        throw new CLIProcessingException("Send request Exception", e);
      }
    }

    if (cliCommand.getCommandName().equalsIgnoreCase("remove")) {
      try {
        return removeS3Bucket();
      } catch (Exception e) {
        throw new CLIProcessingException("Send request Exception", e);
      }
    }

    if (cliCommand.getCommandName().equalsIgnoreCase("stats")) {
      try {
        return bucketStats();
      } catch (Exception e) {
        throw new CLIProcessingException("Send request Exception", e);
      }
    }

    // A name matching none of the four yields a plain text message instead of an error or
    // exception.
    return new TextCommandOutput("S3Bucket command failed".getBytes());
  }

  /**
   * Empty, but executeRealCommand calls it before every dispatch.
   */
  void init() throws CLIProcessingException {
  }

  /**
   * Validation problems are added as errors to the output and returned normally; only I/O failures
   * from the filesystem call or parsing escape as exceptions.
   */
  CommandOutput bucketCreate() throws CLIProcessingException, IOException {
    CommandOutput output = new CommandOutput();
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    output.setOutput(out);

    // Error code 22 is used for missing or malformed input throughout this class.
    if (!isParamPresent(BUCKET_NAME_PARAM)) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Bucket " +
              "name argument not supplied."));
      return output;
    }
    // Path defaults to empty; a present but null value also becomes empty.
    String path = "";
    if (isParamPresent(BUCKET_CREATE_PARAM_PATH)) {
      path = getParamTextValue(BUCKET_CREATE_PARAM_PATH, 0);
      if (path == null) {
        path = "";
      }
      // strip trailing slashes
      while (path.length() > 1 && path.charAt(path.length()-1) == '/') {
        path = path.substring(0, path.length() - 1);
      }
      if ("/".equals(path)) {
        path = "";
      }
    }

    // Validation only looks at the name; the path argument is not examined by isValidBucketParams.
    String bucketName = getParamTextValue(BUCKET_NAME_PARAM, 0);
    if (isValidBucketParams(path, bucketName, out) == false) {
      return output;
    }

    
    // isworm stays false unless the parameter is given.
    boolean isWorm = false;
    if (isParamPresent(BUCKET_IS_WORM)) {
      isWorm = getParamBooleanValue(BUCKET_IS_WORM, 0);
    }
    // Domain and account id come from the default instance of the cluster S3 defaults proto, not
    // from user input.
    String domainName = Common.MapRClusterS3Defaults.getDefaultInstance().getDefaultDomain();
    int aId = Common.MapRClusterS3Defaults.getDefaultInstance().getDefaultAccountId();
    // The filesystem handle is opened for the login id, while the create call itself is given the
    // numeric user id.
    MapRFileSystem fs = MapRCliUtil.getMapRFileSystem(getUserLoginId());
    byte[] respRcvd = fs.s3BucketCreate(path, bucketName, domainName, aId, isWorm, getUserId());
    // A null reply is treated as failure with error code 2 and no status to report.
    if (respRcvd == null) {
      LOG.error("s3bucket create: Bucket Create Failed for bucket " + bucketName);
      out.addError(new CommandOutput.OutputHierarchy.OutputError(2, "s3bucket create: Bucket Create Failed for bucket: " + bucketName));
      return output;
    }
    // A non-zero status in the parsed reply is reported with that status appended to the message,
    // though the error code stays 2.
    CLDBS3ServerProto.S3AddBucketResponse resp = CLDBS3ServerProto.S3AddBucketResponse.parseFrom(respRcvd);
    int status = resp.getStatus();

    if (status != 0) {
      LOG.error("s3bucket create: Bucket Create Failed for bucket " + bucketName + "(" + status + ")");
      out.addError(new CommandOutput.OutputHierarchy.OutputError(2, "s3bucket create: Bucket Create Failed for bucket: " + bucketName + "(" + status + ")"));
      return output;
    }
    out.addMessage("bucket Create executed Successfully");
    return output;
  }

  /**
   * Checks run in order (null name, reserved prefix, allowed characters) and the first failure
   * returns, so at most one error is added per call; the path argument is never read.
   */
  boolean isValidBucketParams(String path, String bucketName, CommandOutput.OutputHierarchy out) {
    if (bucketName == null) { // bucket name is mandatory
      out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Missing bucket name in the command to create bucket")
              .setField(BUCKET_NAME_PARAM));
      return false;
    }

    if (S3BucketUtils.isReservedBucketName(bucketName)) {
      String errMsg = "S3 Bucket create failed. Can not use 'mapr.internal' as prefix in bucket name, " + Errno.toString(Errno.EPERM);
      // The reserved-name case uses error code 1 rather than 22.
      out.addError(new CommandOutput.OutputHierarchy.OutputError(1, errMsg));
      return false;
    }

    if (!S3BucketUtils.isValidBucketName(bucketName)) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid Bucket Name " + bucketName + ", Allowed characters " + S3BucketUtils.getValidName()));
      return false;
    }

    return true;
  }

  /**
   * Builds an empty output tree and hands it to the inherited list routine.
   */
  CommandOutput bucketList() throws CLIProcessingException, IOException {
    CommandOutput output = new CommandOutput();
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    output.setOutput(out);
    list(out);
    return output;
  }

  /**
   * Same output-building pattern as create, but with different codes: 10003 for no reply and the
   * server status itself for a failed reply.
   */
  CommandOutput removeS3Bucket() throws CLIProcessingException, IOException {
    CommandOutput output = new CommandOutput();
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    output.setOutput(out);

    if (!isParamPresent(BUCKET_NAME_PARAM)) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "bucket name not provided"));
      return output;
    }

    String bucketName = getParamTextValue(BUCKET_NAME_PARAM, 0);
    // When validation fails, the validator has already added its specific error, so this appends a
    // second, generic code-22 error after it.
    if (isValidBucketParams(null, bucketName, out) == false) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "bucket name does not have valid format"));
      return output;
    }
    MapRFileSystem fs = MapRCliUtil.getMapRFileSystem(getUserLoginId());
    // Unlike create, remove passes the login id rather than the numeric user id.
    byte[] data = fs.removeS3Bucket(bucketName, getUserLoginId());

    if (data == null) {
      LOG.error("s3 bucket remove failed, bucket:" + bucketName);
      out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "s3 bucket remove failed"));
      return output;
    }

    CLDBS3ServerProto.S3RemoveBucketResponse resp = CLDBS3ServerProto.S3RemoveBucketResponse.parseFrom(data);
    int status = resp.getStatus();
    if (status != 0) {
      LOG.error("s3bucket remove failed, bucket:" + bucketName);
      // The reply status is used directly as the error code, so callers see the server's value.
      out.addError(new CommandOutput.OutputHierarchy.OutputError(status, "s3 bucket remove failed"));
      return output;
    }
    out.addMessage("bucket removed successfully");
    return output;
  }

  /**
   * Stats reads the bucket table directly instead of asking the server, so its output reflects
   * whatever the rows currently hold.
   */
  CommandOutput bucketStats() throws CLIProcessingException, IOException {
    CommandOutput output = new CommandOutput();
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    output.setOutput(out);

    Common.MapRClusterS3Defaults s3ServerDefaults = Common.MapRClusterS3Defaults.getDefaultInstance();
    // The table path is built as prefix + default domain + "/" + table name, all taken from the
    // cluster S3 defaults proto.
    String globalBucketTablePath = s3ServerDefaults.getS3BucketVolPathDomainPrefix() +
        s3ServerDefaults.getDefaultDomain() + "/" + s3ServerDefaults.getBucketsTable();

    String defaultCfName = CLDBS3ServerProto.S3ServerDefaults.getDefaultInstance().getDefaultCFName();
    String defaultColumnName = CLDBS3ServerProto.S3ServerDefaults.getDefaultInstance().getDefaultColumnName();

    MapRDbUtils dbUtilObj = new MapRDbUtils();
    // The column family and column names come from the S3 server defaults proto and must be set
    // before a scanner is requested.
    dbUtilObj.Init(globalBucketTablePath, defaultCfName, defaultColumnName);

    MapRDbResultScanner bktScanner;
    try {
      // A scanner failure is reported as error 10003 and the command returns with no nodes.
      bktScanner = dbUtilObj.getScanner(null, null, false);
    } catch (Exception e) {
      e.printStackTrace();
      out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Failed to get scanner."));
      return output;
    }

    // Column names for the stats and properties blobs, used as keys into each row's value map.
    String BUCKET_COLUMN_BUCKETSTATS = iamconstants.BucketTableCols.getDefaultInstance().getBucketStats();
    String BUCKET_COLUMN_BUCKETPROPS = iamconstants.BucketTableCols.getDefaultInstance().getBucketProp();

    MapRDbKeyValue result;
    try {
    // Rows are read until next returns null; the finally block closes the scanner on every exit,
    // including the early return on a parse failure.
    while ( (result = bktScanner.next(false)) != null) {
      // Row keys are decoded as US-ASCII to get the bucket name shown in the output.
      String bucketName = new String(result.getKey(), StandardCharsets.US_ASCII);
      Map<String, byte[]> valueMap = result.getValueMap();

      // Rows with a null or empty value map are logged at debug level and skipped, adding no node.
      if (valueMap == null || valueMap.size() == 0) {
        LOG.debug("empty value map in bucket table");
        continue;
      }

      Msicommon.S3BucketStats stats = null;
      Common.S3BucketProperties bucketProps = null;

      CommandOutput.OutputHierarchy.OutputNode bucStats =  new CommandOutput.OutputHierarchy.OutputNode();

      // Either column may be absent, leaving its object null; a corrupt blob in any row ends the
      // whole command, and nodes already added for earlier rows stay in the output next to the
      // error.
      try {
        if (valueMap.containsKey(BUCKET_COLUMN_BUCKETSTATS))
          stats = Msicommon.S3BucketStats.parseFrom(valueMap.get(BUCKET_COLUMN_BUCKETSTATS));
        if (valueMap.containsKey(BUCKET_COLUMN_BUCKETPROPS))
          bucketProps = Common.S3BucketProperties.parseFrom(valueMap.get(BUCKET_COLUMN_BUCKETPROPS));
      } catch (InvalidProtocolBufferException e) {
        e.printStackTrace();
        LOG.error("Exception while parsing stats.", e);
        out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Exception while parsing stats for bucket: " + bucketName));
        return output;
      }

      // A row with only properties yields a node holding just "account" and no bucket name,
      // because "key" is added only by formatBucketStats; a row with neither column yields an
      // empty node.
      if (bucketProps != null) {
        formatBucketProperties(bucketProps, bucStats);
      }

      if (stats != null) {
        formatBucketStats(stats.getStats(), bucStats, bucketName);
      }

      out.addNode(bucStats);
    }
    } finally {
      bktScanner.close();
    }

    return output;
  }

  private void formatBucketProperties(Common.S3BucketProperties props,
                                      CommandOutput.OutputHierarchy.OutputNode bucStats) {
    // Only the account name is copied from the properties; list and stats both use this, so adding
    // a field here changes both outputs.
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("account", props.getAccountName()));
  }

  /**
   * Writes the bucket name as "key", then counts, then sizes, then the object-size histogram, all
   * as children of the node for this bucket.
   */
  private void formatBucketStats(Msicommon.MSIStatsRec stats,
                                 CommandOutput.OutputHierarchy.OutputNode bucStats,
                                 String bucketName) {

    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("key", bucketName));
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("size", stats.getTotalSzObjects()));

    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("objectCount", stats.getNumObjects()));
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("inProgressCount", stats.getNumInProgress()));
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("deleteMarkerCount", stats.getNumDeleteMarkers()));
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("purgeCount", stats.getNumMarkedForPurge()));
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("legalHoldCount", stats.getNumLegalHoldEnabled()));
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("retentionCount", stats.getNumRetentionEnabled()));
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("complianceCount", stats.getNumComplianceEnabled()));
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("objectPartsCount", stats.getNumObjectParts()));
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("multiPartPendingCount", stats.getNumMPPendingStitching()));

    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("inProgressSize", stats.getTotalSzInProgress()));
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("purgeSize", stats.getTotalSzMarkedForPurge()));
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("objectPartsSize", stats.getTotalSzObjectParts()));

    // Histogram indexes 0 through 9 map in order to the ten labels below; a stats record with
    // fewer than ten histogram entries makes these getters throw an index exception.
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("object256Count", stats.getNumObjectsHisto(0)));
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("object4KCount", stats.getNumObjectsHisto(1)));
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("object64KCount", stats.getNumObjectsHisto(2)));
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("object1MCount", stats.getNumObjectsHisto(3)));
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("object16MCount", stats.getNumObjectsHisto(4)));
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("object256MCount", stats.getNumObjectsHisto(5)));
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("object4GCount", stats.getNumObjectsHisto(6)));
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("object64GCount", stats.getNumObjectsHisto(7)));
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("object1TCount", stats.getNumObjectsHisto(8)));
    bucStats.addChild(new CommandOutput.OutputHierarchy.OutputNode("object8TCount", stats.getNumObjectsHisto(9)));
  }

  /**
   * Always false, so listing sends exactly one request.
   */
  @Override
  public boolean hasMore(MessageLite request, MessageLite response) throws CLIProcessingException {
    return false;
  }

  /**
   * Ignores the previous request and response; each request carries the name parameter and the
   * caller's credentials.
   */
  @Override
  public MessageLite buildNextRequest(MessageLite request, MessageLite response) throws CLIProcessingException {
    return CLDBS3ServerProto.S3ListBucketRequest.newBuilder()
        .setBucketName(getParamTextValue(BUCKET_NAME_PARAM, 0)).setCreds(getUserCredentials()).build();
  }

  @Override
  public MessageLite sendRequest(MessageLite request) throws CLIProcessingException {
    try {
      byte[] data = S3ServerRpcCommonUtils.getInstance().sendRequestToS3Server(
          CLDBS3ServerProto.S3ServerProg.S3ListBucketProc.getNumber(), request,
          CLDBS3ServerProto.S3ListBucketResponse.class);
      return data == null ? null : CLDBS3ServerProto.S3ListBucketResponse.parseFrom(data);
    } catch (Exception e) {
      throw new CLIProcessingException("Send request Exception", e);
    }
  }

  @Override
  public void processResponse(CommandOutput.OutputHierarchy out, MessageLite response) throws CLIProcessingException {
    CLDBS3ServerProto.S3ListBucketResponse resp = (CLDBS3ServerProto.S3ListBucketResponse) response;
    if (resp.getStatus() != 0) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(),
          resp.hasErrString() ? resp.getErrString() : "s3 bucket list failed"));
      return;
    }
    // Each bucket in the reply becomes one node holding "name" followed by the "account" child
    // from formatBucketProperties.
    for (Common.S3BucketProperties props : resp.getBucketsList()) {
      CommandOutput.OutputHierarchy.OutputNode node = new CommandOutput.OutputHierarchy.OutputNode();
      node.addChild(new CommandOutput.OutputHierarchy.OutputNode("name", props.getBucketName()));
      formatBucketProperties(props, node);
      out.addNode(node);
    }
  }
}
