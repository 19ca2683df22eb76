/*
 * Implements the "dialhome" command group and its five subcommands: metrics, enable, status,
 * ackdial and lastdialed. executeRealCommand picks a private handler by command name, and each
 * handler adds either nodes or errors to one output hierarchy. Every handler except the metrics
 * file read sends a protobuf request carrying the user's credentials to the CLDB service. That
 * request goes to the cluster named by a "cluster" parameter when one is present, otherwise
 * through the default call, and a null reply or a nonzero status becomes an error. The metrics
 * handler asks for dial-home status first and reads the day's metrics file only when the status is
 * ENABLED. It then deflates the serialized metrics and returns them with their uncompressed
 * length.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.DateInputParameter;
import com.galvitor.fs.cldb.dialhome.metrics.MetricsReader;
import com.galvitor.fs.cldb.dialhome.metrics.MetricsUtil;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;
import com.galvitor.util.MapRFSUtil;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.Deflater;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * Each instance serves one invocation, and cliCommand tells which subcommand was chosen; the
 * static CLICommand fields describe the commands and are shared by all instances.
 */
public class DialHomeCommands extends CLIBaseClass {
  private static final Logger LOG = Logger.getLogger(DialHomeCommands.class);

  /**
   * Parameter key shared by the metrics and ackdial commands, so both read their date through the
   * same name.
   */
  private static final String FOR_DAY = "forDay";
  private static final String ENABLE = "enable";

  public DialHomeCommands(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }

  /**
   * The forDay default comes from getYesterday() in a static initializer, so it is computed once
   * when the class is initialized, not on each run; a long-lived process keeps the day before that
   * moment as its default.
   */
  static final CLICommand metricsCmd = new CLICommand(
      "metrics",
      "get dialhome metrics",
      DialHomeCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
      .put(FOR_DAY, new DateInputParameter(FOR_DAY,"Date for which metrics are being queried. Accepted values: UTC timestamp in millisecond or a UTC date in MM/DD/YY format", true, getYesterday()))
      .build(),
      null
  ).setShortUsage("dialhome metrics -forDay <MM/DD/YY>");

  /**
   * The enable value defaults to true, so the flag given without a value requests enabling.
   */
  static final CLICommand enableCmd = new CLICommand(
      "enable",
      "enable/disable dialhome",
      DialHomeCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
      .put(ENABLE, new BooleanInputParameter(ENABLE,
          "enable/disable dialhome", true, true))
      .build(),
      null
  ).setShortUsage("dialhome metrics -enable <true/false>");

  static final CLICommand statusCmd = new CLICommand(
      "status",
      "query if dial home is enabled/disabled",
      DialHomeCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      null
  );

  static final CLICommand ackDialCmd = new CLICommand(
      "ackdial",
      "ack a successful dial home",
      DialHomeCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
      .put(FOR_DAY, new DateInputParameter(FOR_DAY,"Date for which the recorded metrics were successfully dialed home. Accepted values: UTC timestamp in millisecond or a UTC date in MM/DD/YY format", true, getYesterday()))
      .build(),
      null
  ).setShortUsage("dialhome ackdial -forDay <MM/DD/YY>");

  static final CLICommand lastDialedCmd = new CLICommand(
      "lastdialed",
      "query the last successful dial home date",
      DialHomeCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      null
  );

  /**
   * Parent command whose handler class only prints usage; the five subcommands above reach
   * executeRealCommand through this list.
   */
  public static final CLICommand dialhomeCmds = new CLICommand(
      "dialhome",
      "",
      CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
      new CLICommand[] {metricsCmd, enableCmd, statusCmd, ackDialCmd, lastDialedCmd}).
      setShortUsage("dialhome [metrics|enable|status|ackdial|lastdialed]");

  @Override
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    CommandOutput output = new CommandOutput();
    output.setOutput(out);

    // Names are compared ignoring case; a name matching none of the branches returns the output
    // with an empty hierarchy and no error.
    String cmd = this.cliCommand.getCommandName();
    if (cmd.equalsIgnoreCase("metrics")) {
      getDialHomeMetrics(out);
    } else if (cmd.equalsIgnoreCase("enable")){
      // Reads the first value of the enable parameter, which the command definition defaults to
      // true.
      enableDialHome(out, getParamBooleanValue("enable", 0));
    } else if (cmd.equalsIgnoreCase("status")){
      getDialHomeStatus(out);
    } else if (cmd.equalsIgnoreCase("ackdial")){
      ackDialHome(out);
    } else if (cmd.equalsIgnoreCase("lastdialed")){
      getLastDialedDate(out);
    }
    return output;
  }

  /**
   * Reports failure in three ways before any file access: no reply gives code 10009, a nonzero
   * status is passed through, and a reply without a status field gives an error carrying that
   * status.
   */
  private void getDialHomeMetrics(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    CLDBProto.DialHomeStatusResponse resp = getDialHomeStatusResponse();
    if (resp == null || resp.getStatus() != 0) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(resp != null ? resp.getStatus() : 10009, "Couldn't retrieve metrics as the request to fetch dial home status failed"));
    } else if (!resp.hasDialHomeStatus()) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), "Couldn't retrieve metrics as the dial home status could not be known"));
    } else if (resp.getDialHomeStatus().equals(CLDBProto.DialHomeStatus.ENABLED)) {

      MetricsProto.DayMetrics metricsForDay;
      // The date is passed as epoch milliseconds; getMetricsForDay turns that timestamp into the
      // metrics file path.
      Date forDay = getParamDateValue(FOR_DAY, 0);
      metricsForDay = getMetricsForDay(forDay.getTime());
      if (metricsForDay != null) {
        // The uncompressed length is stored beside the compressed bytes because the deflate stream
        // itself does not record the original size in a field here.
        byte[] unCompressedDayMetrics = metricsForDay.toByteArray();
        byte[] compressedDayMetrics = compress(unCompressedDayMetrics);
        MetricsProto.MetricsData metricsData = MetricsProto.MetricsData.newBuilder()
            .setCompressedDayMetrics(ByteString.copyFrom(compressedDayMetrics))
            .setRawDayMetricsSize(unCompressedDayMetrics.length)
            .build();
        CommandOutput.OutputHierarchy.OutputNode outputNode = new CommandOutput.OutputHierarchy.OutputNode();

        // The result is an unnamed parent node with a single "metrics" child whose value is the
        // serialized MetricsData bytes.
        outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("metrics", metricsData.toByteArray()));
        out.addNode(outputNode);
      } else {
        // A null result covers a missing file, a failed size lookup, a zero-length file and a
        // failed read; all four give the same code 10014.
        out.addError(new CommandOutput.OutputHierarchy.OutputError(10014, Errno.toString(10014)));
      }

    } else {
      // Reached when the status is known but not ENABLED, for example DISABLED.
      out.addError(new CommandOutput.OutputHierarchy.OutputError(10013, "Couldn't retrieve metrics. " + Errno.toString(10013)));
    }
  }

  private void enableDialHome(CommandOutput.OutputHierarchy out, boolean enable) throws CLIProcessingException {
    // The version is read before the request is sent, and it is used only in the success node.
    int version = getVersion();
    CLDBProto.DialHomeEnableRequest.Builder req = CLDBProto.DialHomeEnableRequest.newBuilder().setEnable(enable).setCreds(getUserCredentials());
    try {
      byte[] replyData = null;
      if (isParamPresent("cluster")) {
        replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber(),
            CLDBProto.CLDBProg.DialHomeEnableRequestProc.getNumber(),
            req.build(), CLDBProto.DialHomeEnableResponse.class);
      } else {
        replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
            CLDBProto.CLDBProg.DialHomeEnableRequestProc.getNumber(),
            req.build(), CLDBProto.DialHomeEnableResponse.class);
      }
      if (replyData == null) {
        out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
      } else {
        CLDBProto.DialHomeEnableResponse resp = CLDBProto.DialHomeEnableResponse.parseFrom(replyData);
        // A nonzero status becomes an error naming the requested action; the server's failure
        // reason is appended only when the response carries one.
        if (resp.getStatus() != 0) {
          if (resp.hasFailureReason()) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), "Request to "
                + ((enable) ? "enable" : "disable") + " failed. Reason: " + resp.getFailureReason()));
          } else {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), "Request to "
                + ((enable) ? "enable" : "disable") + " failed."));
          }
        } else {
          // On success the node echoes the requested value rather than a value read back from the
          // server.
          out.addNode(new CommandOutput.OutputHierarchy.OutputNode("enabled", enable, version, true));
        }
      }
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      throw new CLIProcessingException("InvalidProtocolBufferException  Exception", e);
    }
  }

  private void getDialHomeStatus(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    CLDBProto.DialHomeStatusResponse resp = getDialHomeStatusResponse();
    if (resp == null || resp.getStatus() != 0) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(resp != null ? resp.getStatus() : 10009, "Request to fetch dial home status failed"));
    } else if (!resp.hasDialHomeStatus()) {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), "No dial home status in the response"));
    } else {
      CommandOutput.OutputHierarchy.OutputNode outputNode = new CommandOutput.OutputHierarchy.OutputNode();
      // The status enum is reported as 1 for ENABLED, 0 for DISABLED and -1 for any other value.
      outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("enabled", getStatusAsInt(resp.getDialHomeStatus())));
      out.addNode(outputNode);
    }
  }

  private void ackDialHome(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    Date forDay = getParamDateValue(FOR_DAY, 0);

    // The date must be strictly before the current instant; the default, yesterday, passes this
    // check.
    if (forDay.before(new Date())) {
      // If the epoch date cannot be parsed, the check is skipped
      boolean afterEpoch = true;
      try {
        // The epoch bound is parsed in the US locale's short date format and default time zone.
        afterEpoch = forDay.after(DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).parse("1/1/70"));
      } catch (ParseException e) {
        LOG.error("Date cannot be before unix epoch (1/1/70)", e);
      }
      if (afterEpoch) {
        LOG.info("Sending RPC to CLDB to set lastdialed to " + forDay.getTime());
        CLDBProto.DialHomeSuccessfulAckRequest req = CLDBProto.DialHomeSuccessfulAckRequest.newBuilder()
            .setForDay(forDay.getTime())
            .setCreds(getUserCredentials()).build();
        try {
          byte[] replyData = null;
          if (isParamPresent("cluster")) {
            replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber(),
                CLDBProto.CLDBProg.DialHomeSuccessfulAckRequestProc.getNumber(),
                req, CLDBProto.DialHomeSuccessfulAckResponse.class);
          } else {
            replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                CLDBProto.CLDBProg.DialHomeSuccessfulAckRequestProc.getNumber(),
                req, CLDBProto.DialHomeSuccessfulAckResponse.class);
          }
          if (replyData == null) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
          } else {
            CLDBProto.DialHomeSuccessfulAckResponse resp = CLDBProto.DialHomeSuccessfulAckResponse.parseFrom(replyData);
            // A successful acknowledgement adds no node, so success shows as output with neither
            // nodes nor errors.
            if (resp.getStatus() != 0) {
              out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), "Request to get metrics failed. Reason: " + Errno.toString(resp.getStatus())));
            }
          }
        } catch (MaprSecurityException e) {
          throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (Exception e) {
          throw new CLIProcessingException("InvalidProtocolBufferException  Exception", e);
        }
      } else {
        // Both range failures use code 22 and differ only in their message.
        out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Date cannot be before unix epoch (1/1/70)"));
      }
    } else {
      out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Date cannot be in future"));
    }
  }

  private void getLastDialedDate(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    CLDBProto.DialHomeLastDialedRequest.Builder req = CLDBProto.DialHomeLastDialedRequest.newBuilder()
        .setCreds(getUserCredentials());
    try {
      byte[] replyData = null;
      if (isParamPresent("cluster")) {
        replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber(),
            CLDBProto.CLDBProg.DialHomeLastDialedRequestProc.getNumber(),
            req.build(), CLDBProto.DialHomeLastDialedResponse.class);
      } else {
        replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
            CLDBProto.CLDBProg.DialHomeLastDialedRequestProc.getNumber(),
            req.build(), CLDBProto.DialHomeLastDialedResponse.class);
      }
      if (replyData == null) {
        out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
      } else {
        CLDBProto.DialHomeLastDialedResponse resp = CLDBProto.DialHomeLastDialedResponse.parseFrom(replyData);
        if (resp.getStatus() != 0) {
          out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), "Request to fetch last dialed date failed. Reason: " + Errno.toString(resp.getStatus())));
        } else {
          CommandOutput.OutputHierarchy.OutputNode outputNode = new CommandOutput.OutputHierarchy.OutputNode();
          // The last dialed date is copied from the response as it arrives, without conversion.
          outputNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("date", resp.getLastDialedDate()));
          out.addNode(outputNode);
        }
      }
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      throw new CLIProcessingException("InvalidProtocolBufferException  Exception", e);
    }
  }

  /**
   * Shared by the metrics and status handlers; it returns null when no reply arrives, and both
   * callers turn that null into code 10009.
   */
  private CLDBProto.DialHomeStatusResponse getDialHomeStatusResponse() throws CLIProcessingException {
    CLDBProto.DialHomeStatusRequest.Builder req = CLDBProto.DialHomeStatusRequest.newBuilder()
        .setCreds(getUserCredentials());
    try {
      byte[] replyData = null;
      if (isParamPresent("cluster")) {
        replyData = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber(),
            CLDBProto.CLDBProg.DialHomeStatusRequestProc.getNumber(),
            req.build(), CLDBProto.DialHomeEnableResponse.class);
      } else {
        replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
            CLDBProto.CLDBProg.DialHomeStatusRequestProc.getNumber(),
            req.build(), CLDBProto.DialHomeStatusResponse.class);
      }
      if (replyData == null) {
        LOG.error("Couldn't connect to the CLDB service");
        return null;
      } else {
        // The reply is parsed as a status response on either branch.
        return CLDBProto.DialHomeStatusResponse.parseFrom(replyData);
      }
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      throw new CLIProcessingException("InvalidProtocolBufferException  Exception", e);
    }
  }

  private MetricsProto.DayMetrics getMetricsForDay(long timeOfDay) {
    // The file path is derived from the timestamp by MetricsUtil, so any time within the same day
    // may map to the same file, depending on that helper.
    String metricsFilePath = MetricsUtil.getMetricsFilePath(timeOfDay);
    LOG.info("Retrieving metrics. Timestamp received: " + timeOfDay + ". Metrics file path: " + metricsFilePath);
    if (!MapRFSUtil.pathExists(metricsFilePath)) {
      LOG.error("Read Failed. Unable to find metrics file with path: " + metricsFilePath);
      return null;
    }

    // Read the size of the metrics file
    long fileSize = 0;
    // The length is fetched separately because an existing but empty file is treated as having no
    // metrics.
    try {
      FileStatus fileStatus = MapRFSUtil.getMapRFileSystem().getFileStatus(new Path(metricsFilePath));
      fileSize = fileStatus.getLen();
    } catch (IOException e) {
      LOG.error("Failed to fetch the size of the metrics file. Path: " + metricsFilePath);
      return null;
    }

    if (fileSize > 0) {
      // The reader signals a failed read with null, and that null is passed back to the caller
      // unchanged.
      MetricsProto.DayMetrics.Builder dayMetricsBuilder = MetricsReader.readDayMetricsFromFile(metricsFilePath);
      if (dayMetricsBuilder == null) {
        return null;
      }
      return dayMetricsBuilder.build();
    } else{
      LOG.warn("Size of the metrics file is zero. Path: " + metricsFilePath);
      return null;
    }
  }

  private static Date getYesterday() {
    // Calendar uses the default time zone, and subtracting one day keeps the time of day; called
    // at 10:00 on the first of a month, it gives 10:00 on the last day of the previous month.
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date());
    cal.add(Calendar.DAY_OF_MONTH, -1);
    return cal.getTime();
  }

  private int getStatusAsInt(CLDBProto.DialHomeStatus status) {
    switch (status) {
    case ENABLED:
        return 1;
    case DISABLED:
        return 0;
    default:
        return -1;
    }
  }

  /**
   * Deflates at the highest compression level into a buffer that starts as long as the input and
   * grows until the stream is finished, then trims the result to the bytes written. An empty input
   * yields a short stream of only the deflate header and trailer.
   */
  private byte[] compress(byte[] input) {
    // The buffer starts as long as the input; for an empty input that is 0, so the first loop pass
    // grows it to 0 * 2 + 64 = 64 bytes.
    byte[] output = new byte[input.length];
    Deflater compresser = new Deflater(Deflater.BEST_COMPRESSION);
    compresser.setInput(input);
    compresser.finish();
    int compressedDataLength = 0;
    while (!compresser.finished()) {
      // The buffer grows only when completely full; a 100-byte input that does not shrink fills
      // 100 bytes, then grows to 100 * 2 + 64 = 264.
      if (compressedDataLength == output.length) {
        output = Arrays.copyOf(output, output.length * 2 + 64);
      }
      // Each deflate call writes at the current end of the data into the remaining space and
      // returns how many bytes it wrote, which moves the write offset forward.
      compressedDataLength += compresser.deflate(output, compressedDataLength, output.length - compressedDataLength);
    }
    // end() frees the deflater's native memory; it must run after the loop, since the deflater
    // cannot be used once it has ended.
    compresser.end();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Compression. Input size: " + input.length + ", output size: " + compressedDataLength);
    }
    // Trims the spare capacity so the returned array holds only the compressed bytes.
    return Arrays.copyOf(output, compressedDataLength);
  }

}
