/*
 * Implements the getVolumeUsage CLI command, which fetches cumulative storage usage samples from
 * the CLDB over RPC and adds one output node per sample. executeRealCommand first checks that
 * from, till and duration are given in an allowed combination. getVolUsage then sends the first
 * request built by buildNextRequest and keeps paging through the inherited list hooks: hasMore
 * decides whether to continue, buildNextRequest moves the limiter forward, sendRequest performs
 * the RPC and processResponse formats the stats. getValidDate reads time parameters either as
 * epoch milliseconds or as the yyyy-MM-dd,HH:mm pattern. A separate method asks the billing server
 * for a usage file and writes its text to a local file.
 */
package com.galvitor.cli;

import static com.galvitor.fs.proto.Common.MapRProgramId.BillingServerProgramId;
import static com.galvitor.fs.proto.Common.MapRProgramId.CldbProgramId;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.UsageFileRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.UsageFileResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.UsageStat;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeMetricsListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeMetricsListResponse;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.BillingProto.BillingProg;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * Plugs into the ListCommand paging hooks (buildNextRequest, sendRequest, hasMore,
 * processResponse), so a result set larger than one RPC page is gathered across several calls.
 */
public class VolumeMetricsCommand extends ListCommand implements CLIInterface {

    private static final Logger LOG = Logger.getLogger(VolumeMetricsCommand.class);
    public static final String FROM_TIME_PARAM = "from";
    public static final String TILL_TIME_PARAM = "till";
    private static final String START_PARAM_NAME = "start";
    private static final String LIMIT_PARAM_NAME = "limit";
    public static final String DURATION_PARAM = "duration";
    public static final String FILE_NAME = "fileName";
    public static final String CLEAR_TEXT = "clearText";
    /**
     * Page size handed to getNextLimiter, both for the first request and for each follow-up
     * request.
     */
    private static final int NUM_ENTRIES_PER_RPC = 100;
    /**
     * Input pattern for from and till when the value is not a plain number. It is parsed
     * non-leniently, so an out-of-range field such as a month of 13 is rejected rather than rolled
     * over.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd,HH:mm";
    /**
     * Output pattern for the timestamp child of each sample. It is always rendered in the UTC zone
     * named by TIME_ZONE.
     */
    private static final String DATE_TIME_OUTPUT_FORMAT = "EEE MMM dd HH:mm:ss zzz yyyy";
    private static final String TIME_ZONE = "UTC";

    public VolumeMetricsCommand(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    /**
     * Charset used to encode the usage file text when it is written to disk.
     */
    private final Charset UTF_8 = StandardCharsets.UTF_8;

    static String[][] processListFieldNames = {
        {"mem", "memory"},
        {"pid", "processid"}, {"cpu", "cpu"}, {"euser", "user"}, {"sz",
        "realmemoryusage"}, {"rss", "virtualmemoryusage"}, {"pri",
                                                            "priority"}, {"s", "processstatuscode"}, {"cmd", "command"}};

    /**
     * Registers getVolumeUsage with four optional parameters. The required pairing of from with
     * till or duration is enforced in executeRealCommand, not here. The usage line is hidden and a
     * short usage string is supplied instead.
     */
    public static final CLICommand fetchUsageCmd
                                           = new CLICommand("getVolumeUsage",
                                           "display cumulative storage usage metrics ",
                                           VolumeMetricsCommand.class,
                                           CLICommand.ExecutionTypeEnum.NATIVE,
                                           new ImmutableMap.Builder()
                                           .put(FROM_TIME_PARAM,
                                           new TextInputParameter(FROM_TIME_PARAM,
                                           "start_time (UTC timestamp in millisecond or time in yyyy-MM-dd,HH:mm format)",
                                           false, null))
                                           .put(TILL_TIME_PARAM,
                                           new TextInputParameter(TILL_TIME_PARAM,
                                           "end_time (UTC timestamp in millisecond or time in yyyy-MM-dd,HH:mm format)",
                                           false, null))
                                           .put(DURATION_PARAM,
                                           new IntegerInputParameter(DURATION_PARAM,
                                           "duration (in minutes. Minimum value is 60 minutes)",
                                           false, null))
                                           .put("cluster",
                                           new TextInputParameter("cluster",
                                           "cluster name", false, null))
                                           .build(), null
                                           ).setUsageInVisible(true)
                                           .setShortUsage(
                                           "getVolumeUsage -start <start time> -end <end time> [-duration <duration seconds> -events <1|0> -cluster <clustername>]");
    public static final String volumeMetricsCommandsUsage
                                       = "getVolumeUsage ";

    public static final CLICommand[] volumeMetricsCommands
                                         = new CLICommand[]{
                    fetchUsageCmd
        };

    /**
     * Left-pads a value below 10 to two digits, e.g. 7 gives "07" while 12 stays "12".
     */
    private static String prefixedInt(int n) {
        return ((n < 10) ? "0" : "") + n;
    }

    /**
     * Dispatches on the command name. Validation failures and exceptions from getVolUsage become
     * output errors rather than propagating, so the caller always receives a CommandOutput.
     */
    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {

        OutputHierarchy oh = new OutputHierarchy();
        CommandOutput cmdOp = new CommandOutput(oh);
        String cmd = cliCommand.getCommandName();

        if (cmd.equalsIgnoreCase("getVolumeUsage")) {
            // check for the validity of the parameters before proceeding the call.
            if (isParamPresent(FROM_TIME_PARAM) && !isParamPresent(TILL_TIME_PARAM) && !isParamPresent(DURATION_PARAM)) {
                // Reached when from is given with neither till nor duration, because no end time
                // could then be derived.
                String msg = "Invalid paramaters. Either till or duration must be included with from";
                LOG.error(msg);
                oh.addError(new OutputError(Errno.EINVAL, msg));
                return cmdOp;
            }

            // The reverse case: an end bound with no start. Giving no time parameters at all
            // passes both checks.
            if ((isParamPresent(TILL_TIME_PARAM) || isParamPresent(DURATION_PARAM)) && !isParamPresent(FROM_TIME_PARAM)) {
                String msg = "Invalid paramaters. Parameter from must be included with till and duration";
                LOG.error(msg);
                oh.addError(new OutputError(Errno.EINVAL, msg));
                return cmdOp;
            }

            // Exceptions thrown while fetching, including CLIProcessingException from a bad date
            // or a failed RPC, are reported as an error carrying the exception's message.
            try {
                getVolUsage(oh);
            } catch (Exception e) {
                oh.addError(new OutputError(10003, e.getLocalizedMessage()));
                return cmdOp;
            }
        } else if (cmd.equalsIgnoreCase("updateSkipList")) {

        }

        return cmdOp;
    }

    /**
     * Fetches the first page directly and then loops through the paging hooks until hasMore
     * returns false. A null reply or a non-zero status on any page stops the loop with an error.
     * Nodes already added for earlier pages stay in the output.
     */
    public void getVolUsage(OutputHierarchy oh) throws CLIProcessingException {

        // We have already verified the correctness of the values of the parameters in executeRealCommand() method
        // based on those validity we can set the request attaributes.
        VolumeMetricsListRequest req = (VolumeMetricsListRequest) buildNextRequest(null, null);

        // Same routing as sendRequest: the named cluster when -cluster is given, otherwise the
        // default CLDB.
        byte[] data = null;
        try {
            if (isParamPresent("cluster")) {
                String cluster = getParamTextValue("cluster", 0);
                data = CLDBRpcCommonUtils
                    .getInstance().sendRequest(cluster,
                    CldbProgramId.getNumber(),
                    CLDBProg.VolumeMetricsFetchProc.getNumber(),
                    req, VolumeMetricsListResponse.class);
            } else {
                data = CLDBRpcCommonUtils
                    .getInstance().sendRequest(CldbProgramId.getNumber(),
                    CLDBProg.VolumeMetricsFetchProc.getNumber(),
                    req, VolumeMetricsListResponse.class);
            }

        } catch (Exception e) {
            LOG.error("Caught Exception whilt sendRequest. " + e.getMessage(), e);
            throw new CLIProcessingException(e);
        }
        // The RPC helper can hand back no bytes without throwing, which is reported as an error
        // instead of being parsed.
        if (data == null) {
            oh.addError(new OutputError(10003, "Null response ...check cldb logs"));
            return;
        }
        VolumeMetricsListResponse resp = null;
        try {
            resp = VolumeMetricsListResponse.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            LOG.error("Exception while parsing response");
            throw new CLIProcessingException("InvalidProtocolBufferException " + e);
        }
        // Status 0 means success. On failure the server's message is preferred, and Errno text for
        // the status code is used when no message is present.
        if (resp.getStatus() == 0) {
            for (UsageStat stat : resp.getStatsList()) {
                OutputHierarchy.OutputNode outputNode = new OutputHierarchy.OutputNode();
                formatVolumeStats(stat, outputNode);
                oh.addNode(outputNode);
            }
            // From here on, each page goes through buildNextRequest, sendRequest and
            // processResponse. The first page above was formatted inline, in the same way as
            // processResponse does it.
            while (hasMore(req, resp)) {
                req = (VolumeMetricsListRequest) buildNextRequest(req, resp);
                resp = (VolumeMetricsListResponse) sendRequest(req);
                if (resp == null) {
                    oh.addError(new OutputError(10003, "Null response ...check cldb logs"));
                    return;
                }
                if (resp.getStatus() != 0) {
                    oh.addError(new OutputError(resp.getStatus(),
                        resp.hasErrMsg() ? resp.getErrMsg() : Errno.toString(resp.getStatus())));
                    return;
                }
                processResponse(oh, resp);
            }
        } else {
            if (resp.hasErrMsg()) {
                oh.addError(new OutputError(resp.getStatus(), resp.getErrMsg()));
            } else {
                oh.addError(new OutputError(resp.getStatus(), Errno.toString(resp.getStatus())));
            }
        }
    }

    /**
     * Asks the billing server to build a usage file and writes its text to the given path,
     * replacing any existing content because FileOutputStream opens in truncate mode. When
     * isFromParamPresent is false, no time window is set on the request.
     */
    public void generateMetricUsgaeFile(OutputHierarchy oh, String file, boolean isFromParamPresent, boolean clearText) throws CLIProcessingException {

        UsageFileRequest.Builder reqBuilder = UsageFileRequest.newBuilder();

        // Reads the window the same way buildNextRequest does. till takes priority over duration
        // when both are present.
        if (isFromParamPresent) {
            long endTimeInMillis = 0;
            Date startDate = getValidDate(FROM_TIME_PARAM);
            if (startDate == null) {
                oh.addError(new OutputError(Errno.EINVAL, "Invalid value for from parameter."));
                return;
            }
            long startTimeInMillis = startDate.getTime();

            if (isParamPresent(TILL_TIME_PARAM)) {
                Date endDate = getValidDate(TILL_TIME_PARAM);
                if (endDate == null) {
                    oh.addError(new OutputError(Errno.EINVAL, "Invalid value for till parameter."));
                    return;
                }
                endTimeInMillis = endDate.getTime();
            } else {
                Integer mints = getParamIntValue(DURATION_PARAM, 0);
                // Duration is in minutes. The 60L factor makes the product a long, so 90 minutes
                // adds 90 * 60 * 1000 = 5,400,000 ms without int overflow.
                endTimeInMillis = startTimeInMillis + (mints * 60L * 1000);
            }
            reqBuilder.setFromInMS(startTimeInMillis).setTillInMS(endTimeInMillis);
        }
        // Credentials and the clearText flag are always set, whether or not a window was given.
        reqBuilder.setCreds(getUserCredentials())
            .setClearText(clearText);

        UsageFileRequest req = reqBuilder.build();
        byte[] data = null;
        try {
            data = CLDBRpcCommonUtils
                .getInstance().sendRequest(BillingServerProgramId.getNumber(),
                BillingProg.GenerateUsageFileProc.getNumber(),
                req, UsageFileResponse.class);

        } catch (Exception e) {
            LOG.error("Caught Exception while sendRequest " + e);
            throw new CLIProcessingException(e);
        }

        if (data == null) {
            oh.addError(new OutputError(10003, "Null response ...check cldb logs"));
            return;
        }

        UsageFileResponse resp = null;

        try {
            resp = UsageFileResponse.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            LOG.error("Exception while parsing response");
            throw new CLIProcessingException("InvalidProtocolBufferException " + e);
        }

        // On success the usage text goes both to the file and into the output tree under "usages".
        // It is followed by a message naming the file.
        if (resp.getStatus() == 0) {
            CharSequence usageString = resp.getUsageFile();
            Writer writer = null;

            try {
                // Encodes the text as UTF-8 through a buffered writer. The finally block below
                // closes the writer, which also flushes the buffer to disk.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), UTF_8));
                writer.append(usageString);
            } catch (Exception e) {
                LOG.error("Exception while writing to file ", e);
                oh.addError(new OutputError(10003, "Facing issues while writing to file " + e.getMessage()));
            } finally {

                try {
                    writer.close();
                } catch (Exception ex) {
                    LOG.warn("Exception while closing file writer ", ex);
                }
            }

            OutputHierarchy.OutputNode usageNode = new OutputHierarchy.OutputNode();
            usageNode.addChild(new OutputHierarchy.OutputNode("usages", resp.getUsageFile()));
            oh.addNode(usageNode);
            oh.addMessage("Usage Metric data written to the file " + file);
        } else {
            if (resp.hasErrMsg()) {
                oh.addError(new OutputError(resp.getStatus(), resp.getErrMsg()));
            } else {
                oh.addError(new OutputError(resp.getStatus(), Errno.toString(resp.getStatus())));
            }
        }
    }

    /**
     * Adds three children per sample: the raw epoch milliseconds, the same instant formatted in
     * UTC, and the usage with an " MB" suffix (512 becomes "512 MB").
     */
    private void formatVolumeStats(UsageStat stat, OutputHierarchy.OutputNode outputNode) {
        outputNode.addChild(new OutputHierarchy.OutputNode("epoch", stat.getTimestampInMS()));
        outputNode.addChild(new OutputHierarchy.OutputNode("timestamp", getUTCFormattedTime(stat.getTimestampInMS())));
        outputNode.addChild(new OutputHierarchy.OutputNode("logicaldata", stat.getUsageInMb() + " MB"));
    }

    /**
     * Starting offset into the result list; 0 when -start is absent.
     */
    private int getStartParamValue()
        throws CLIProcessingException {
        return isParamPresent(START_PARAM_NAME) ? getParamIntValue(START_PARAM_NAME, 0) : 0;
    }

    /**
     * Maximum number of entries to return; Integer.MAX_VALUE when -limit is absent, which leaves
     * the count uncapped.
     */
    private int getLimitParamValue()
        throws CLIProcessingException {
        return isParamPresent(LIMIT_PARAM_NAME) ? getParamIntValue(LIMIT_PARAM_NAME, 0) : Integer.MAX_VALUE;
    }

    /**
     * A new formatter is built on each call, so no formatter instance is shared between calls.
     */
    private String getUTCFormattedTime(long time) {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_OUTPUT_FORMAT);
        sdf.setTimeZone(TimeZone.getTimeZone(TIME_ZONE));
        return sdf.format(time);
    }

    /**
     * Formats every stat in one follow-up page. The first page is handled by the loop in
     * getVolUsage.
     */
    @Override
    public void processResponse(OutputHierarchy oh, MessageLite response) throws CLIProcessingException {

        VolumeMetricsListResponse resp = (VolumeMetricsListResponse) response;
        for (UsageStat stat : resp.getStatsList()) {
            OutputHierarchy.OutputNode outputNode = new OutputHierarchy.OutputNode();
            formatVolumeStats(stat, outputNode);

            oh.addNode(outputNode);
        }
    }

    /**
     * With no previous request, builds the first request with credentials, a limiter and the time
     * window. Otherwise it copies the previous request and replaces only its limiter, so
     * credentials and window stay the same on every page.
     */
    @Override
    public MessageLite buildNextRequest(MessageLite prevReq, MessageLite prevResp)
        throws CLIProcessingException {

        VolumeMetricsListRequest.Builder newReqBuilder = null;

        // The user's original start and limit are re-read on each call and passed to
        // getNextLimiter along with the paging position.
        int origStart = getStartParamValue();
        int origLimit = getLimitParamValue();

        if (prevReq == null) {

            // First page: the previous start is the user's start and the previous count is 0,
            // since nothing has been fetched yet.
            CLIProto.Limiter limiter = getNextLimiter(origStart, 0, origStart, origLimit,
                                                      NUM_ENTRIES_PER_RPC);

            long startTimeInMillis = 0;
            long endTimeInMillis = 0;
            // When from is absent, the window starts at 0.
            if (isParamPresent(FROM_TIME_PARAM)) {
                Date startDate = getValidDate(FROM_TIME_PARAM);
                if (startDate == null) {
                    throw new CLIProcessingException("Invalid from argument.");
                }
                startTimeInMillis = startDate.getTime();
            }
            // An explicit till wins. Otherwise the end is the start plus duration minutes,
            // computed the same way as in generateMetricUsgaeFile.
            if (isParamPresent(TILL_TIME_PARAM)) {
                Date endDate = getValidDate(TILL_TIME_PARAM);
                if (endDate == null) {
                    throw new CLIProcessingException("Invalid till argument.");
                }
                endTimeInMillis = endDate.getTime();
            } else {
                Integer mints = getParamIntValue(DURATION_PARAM, 0);
                endTimeInMillis = startTimeInMillis + (mints * 60L * 1000);
            }

            newReqBuilder = VolumeMetricsListRequest.newBuilder()
                .setCreds(getUserCredentials())
                .setLimiter(limiter)
                .setFromInMS(startTimeInMillis)
                .setTillInMS(endTimeInMillis);
        } else {

            VolumeMetricsListRequest req = (VolumeMetricsListRequest) prevReq;
            VolumeMetricsListResponse resp = (VolumeMetricsListResponse) prevResp;
            // The next limiter is derived from where the previous page started and how many stats
            // it actually returned.
            int prevStart = req.getLimiter().getStart();
            int prevCount = resp.getStatsCount();

            CLIProto.Limiter limiter = getNextLimiter(prevStart, prevCount, origStart, origLimit,
                                                      NUM_ENTRIES_PER_RPC);

            newReqBuilder = req.toBuilder()
                .setLimiter(limiter);
        }

        return newReqBuilder.build();
    }

    /**
     * Performs one page RPC, routed to the -cluster target when one is given. It returns null when
     * no bytes come back, and getVolUsage turns that into an output error. Transport and parse
     * failures are rethrown as CLIProcessingException.
     */
    @Override
    public MessageLite sendRequest(MessageLite request) throws CLIProcessingException {

        VolumeMetricsListRequest req = (VolumeMetricsListRequest) request;
        byte[] replyData = null;
        try {
            if (isParamPresent("cluster")) {
                String cluster = getParamTextValue("cluster", 0);
                replyData = CLDBRpcCommonUtils
                    .getInstance().sendRequest(cluster,
                    CldbProgramId.getNumber(),
                    CLDBProg.VolumeMetricsFetchProc.getNumber(),
                    req, VolumeMetricsListResponse.class);
            } else {
                replyData = CLDBRpcCommonUtils
                    .getInstance().sendRequest(CldbProgramId.getNumber(),
                    CLDBProg.VolumeMetricsFetchProc.getNumber(),
                    req, VolumeMetricsListResponse.class);
            }

        } catch (Exception e) {
            throw new CLIProcessingException(e);
        }

        if (replyData != null) {
            try {
                return VolumeMetricsListResponse
                    .parseFrom(replyData);
            } catch (InvalidProtocolBufferException ipbe) {
                throw new CLIProcessingException(
                    "Exception while parsing the RPC response data into VolumeMetricsListResponse proto object.",
                    ipbe);
            }
        } else {
            LOG.error("RPC Request to list cross cluster entries failed. No data returned");
        }
        // Only reached when the RPC produced no data.
        return null;
    }

    /**
     * Delegates to the inherited four-argument check, combining the user's start and limit with
     * the last page's start offset and its returned count.
     */
    @Override
    public boolean hasMore(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
        return hasMore(getStartParamValue(), getLimitParamValue(),
                       ((VolumeMetricsListRequest) prevReq).getLimiter().getStart(),
                       ((VolumeMetricsListResponse) prevResp).getStatsCount());
    }

    /**
     * Holds month, day, year and hour as plain ints. The Date constructor converts
     * java.util.Date's zero-based month and years-since-1900 into calendar values, so getMonth() 0
     * becomes month 1.
     */
    private class MetricsDate {

        public int month;
        public int date;
        public int year;
        public int hour;

        MetricsDate(int m, int d, int y, int h) {
            this.month = m;
            this.date = d;
            this.year = y;
            this.hour = h;
        }

        MetricsDate(Date d) {
            this.month = d.getMonth() + 1;
            this.date = d.getDate();
            this.year = 1900 + d.getYear();
            this.hour = d.getHours();
        }
    }

    /**
     * Returns the parameter as a Date, or null when it is missing, cannot be parsed, or is not
     * strictly after the epoch bound. Callers turn null into an EINVAL error or an exception.
     */
    private Date getValidDate(String param) {

        Date dt = null;
        try {
            // Only the first value of the parameter is read.
            String value = this.getParamTextValue(param, 0);
            if (value == null) {
                this.LOG.error("Invalid " + param + " time");
                return null;
            }
            // A purely numeric value is taken as epoch milliseconds, e.g. "3600000" is one hour
            // after the epoch. "0" and negative values parse here but then fail the epoch check
            // below.
            try {
                dt = new Date(Long.parseLong(value));
            } catch (NumberFormatException nfe) {
                // Any non-numeric value falls back to the pattern, interpreted in the default time
                // zone of the JVM because this formatter sets none.
                try {
                    DateFormat dateInstance = new SimpleDateFormat(DATE_TIME_FORMAT);
                    dateInstance.setLenient(false);
                    dt = dateInstance.parse(value);
                } catch (ParseException pe) {
                    this.LOG.error("Caught ParseException parsing " + param + " time. " +
                                   pe.getMessage());
                    return null;
                }
            }
            if (dt == null) {
                return null;
            }

            // The epoch bound is parsed with the US-locale short date format. Only dates
            // strictly after it pass, so a value equal to it returns null.
            if (dt.after(DateFormat.getDateInstance(DateFormat.SHORT, Locale.US).parse("1/1/70"))) {
                return dt;
            }
            this.LOG.error(param + " time cannot be before Unix epoch (1/1/70)");
            return null;
        } catch (Exception e) {
            // Any other exception, such as a failure while parsing the epoch bound itself, is only
            // logged. Execution then falls through to return whatever dt already holds.
            this.LOG.error("Exception while parsing " + param + " date " + e.getMessage());
        }
        // Reached only through the catch above, so a value that was parsed successfully before the
        // failure is still returned.
        return dt;
    }
}
