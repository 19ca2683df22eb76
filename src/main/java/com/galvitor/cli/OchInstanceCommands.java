/*
 * Implements the och-instance command-line subcommands, which create, reconfigure, move, start,
 * stop, delete, list, inspect and re-map copiers held by CLDB. Static maps of input parameters and
 * CLICommand descriptors declare each subcommand's flags, and executeRealCommand dispatches on the
 * chosen descriptor's name to one method per subcommand. Each method checks its inputs locally,
 * builds a protobuf request carrying the user's credentials, sends it through CLDBRpcCommonUtils
 * and turns the reply into an OutputHierarchy. Local checks cover flag consistency, AWS and
 * DataFabric credentials, multipart ranges, bucket-map syntax, replication-rule JSON and
 * certificate files. The framework calls validateInput before executeRealCommand, and the
 * deferredValidationFailed field carries the validation result from the first call to the second.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.LongInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.AddOchBucketsRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AddOchBucketsResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.CreateOchCopierRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.CreateOchCopierResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.DeleteOchBucketsRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.DeleteOchBucketsResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.DeleteOchCopierRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.DeleteOchCopierResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.GetOchStatsRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.GetOchStatsResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ListOchCopiersRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ListOchCopiersResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.MoveOchCopierRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.MoveOchCopierResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.OchAwsConf;
import com.galvitor.fs.cldb.proto.CLDBProto.OchBucketMap;
import com.galvitor.fs.cldb.proto.CLDBProto.OchCopierConf;
import com.galvitor.fs.cldb.proto.CLDBProto.OchDestClientConf;
import com.galvitor.fs.cldb.proto.CLDBProto.OchDfConf;
import com.galvitor.fs.cldb.proto.CLDBProto.OchKafkaConf;
import com.galvitor.fs.cldb.proto.CLDBProto.OchSourceClientConf;
import com.galvitor.fs.cldb.proto.CLDBProto.OchSqsConf;
import com.galvitor.fs.cldb.proto.CLDBProto.StartOchCopierRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.StartOchCopierResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.StopOchCopierRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.StopOchCopierResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.UpdateOchCopierRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.UpdateOchCopierResponse;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.minidev.json.parser.JSONParser;
import net.minidev.json.parser.ParseException;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one parsed command line: cliCommand is whichever of the eleven descriptors
 * below was matched, and the inherited input holds its arguments. Although the class extends
 * ListCommand, each subcommand method builds and fills its own CommandOutput.
 */
public class OchInstanceCommands extends ListCommand implements CLIInterface {
    /**
     * Only errorOutput writes to this logger, and it passes the full exception along with the
     * one-line message shown to the user.
     */
    private static final Logger LOG = Logger.getLogger(OchInstanceCommands.class);

    /**
     * Subcommand names. executeRealCommand compares the descriptor's name against these without
     * regard to case, and ochInstanceCommandsUsage joins them in this same order.
     */
    public static final String CMD_CREATE = "create";
    public static final String CMD_UPDATE = "update";
    public static final String CMD_MOVE = "move";
    public static final String CMD_DELETE = "delete";
    public static final String CMD_START = "start";
    public static final String CMD_STOP = "stop";
    public static final String CMD_LIST = "list";
    public static final String CMD_INFO = "info";
    public static final String CMD_ADD_BUCKETS = "add-buckets";
    public static final String CMD_DELETE_BUCKETS = "delete-buckets";
    public static final String CMD_STATS = "stats";

    /**
     * Flag names as typed after a dash. The same strings key the parameter maps, are looked up
     * through isParamPresent and getParam*Value, and are matched literally against raw arguments
     * in isParamGiven, so renaming one changes the accepted spelling in every subcommand at once.
     */
    public static final String PARAM_NAME = "name";
    public static final String PARAM_NODE = "node";
    public static final String PARAM_STICKY = "sticky";
    public static final String PARAM_IS_SQS_LISTENER = "isSQSListener";
    public static final String PARAM_SQS_QUEUE_URL = "sqsQueueUrl";
    public static final String PARAM_SQS_AWS_REGION = "sqsAwsRegion";
    public static final String PARAM_SQS_AWS_ACCESSKEY = "sqsAwsAccessKey";
    public static final String PARAM_SQS_AWS_SECRETKEY = "sqsAwsSecretKey";
    public static final String PARAM_SQS_AWS_SESSIONTOKEN = "sqsAwsSessionToken";
    public static final String PARAM_SQS_ROLE_ARN = "sqsRoleArn";
    public static final String PARAM_KAFKA_TOPICS = "kafkaTopics";
    public static final String PARAM_SRC_IS_AWS = "srcIsAWS";
    public static final String PARAM_SRC_AWS_REGION = "srcAwsRegion";
    public static final String PARAM_SRC_AWS_ACCESSKEY = "srcAwsAccessKey";
    public static final String PARAM_SRC_AWS_SECRETKEY = "srcAwsSecretKey";
    public static final String PARAM_SRC_AWS_SESSIONTOKEN = "srcAwsSessionToken";

    public static final String PARAM_SRC_ROLE_ARN = "srcRoleArn";

    /**
     * DataFabric-source counterparts of the AWS source flags above. SRC_DF_PARAMS groups them, and
     * buildCopierConf refuses a command that mixes them with the AWS source group.
     */
    public static final String PARAM_SRC_ACCESSKEY = "srcAccessKey";
    public static final String PARAM_SRC_SECRETKEY = "srcSecretKey";
    public static final String PARAM_SRC_ENDPOINT = "srcEndpoint";
    public static final String PARAM_SRC_CHAINCA = "srcChainCA";
    public static final String PARAM_DST_ACCESSKEY = "dstAccessKey";
    public static final String PARAM_DST_SECRETKEY = "dstSecretKey";
    public static final String PARAM_DST_ENDPOINT = "dstEndpoint";
    public static final String PARAM_DST_CHAINCA = "dstChainCA";
    /**
     * Multipart tuning. buildCopierConf sets each of these only when its flag was typed, and
     * validateMultipartValues range-checks the part size and the concurrency.
     */
    public static final String PARAM_ENABLE_MULTIPART = "enableMultipart";
    public static final String PARAM_MULTIPART_THRESHOLD = "multipartThreshold";
    public static final String PARAM_MULTIPART_SIZE = "multipartSize";
    public static final String PARAM_MULTIPART_CONCURRENCY = "multipartConcurrency";
    public static final String PARAM_IS_AUDIT_ENABLED = "isAuditEnabled";
    /**
     * -bucketMap carries many mappings in one value and is parsed by buildBucketMap for create and
     * update. -srcbucket, -dstbucket and -rulesFile belong to add-buckets and delete-buckets,
     * which handle one mapping per call.
     */
    public static final String PARAM_BUCKET_MAP = "bucketMap";
    public static final String PARAM_SRC_BUCKET = "srcbucket";
    public static final String PARAM_DST_BUCKET = "dstbucket";
    public static final String PARAM_RULES_FILE = "rulesFile";
    /**
     * One switch for every file-valued argument in a command. buildDfConf and replicationRules
     * both read it through isContentInline(), so certificates and rules given in the same command
     * are either all paths or all content.
     */
    public static final String PARAM_IS_CONTENT_INLINE = "isContentInline";

    /**
     * The framework builds one instance per invocation. Beyond what the superclass keeps, the only
     * per-instance state is deferredValidationFailed.
     */
    public OchInstanceCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    // Every copier parameter, shared by create and update. Apart from -name
    // none is declared mandatory here, because update accepts any subset; create's requirements
    // are checked in buildCopierConf().
    private static ImmutableMap<String, BaseInputParameter> copierConfigParams() {
        // Guava's builder keeps insertion order, and build() throws on a duplicate key. Each call
        // creates fresh parameter objects, so the create and update descriptors hold separate
        // instances of the same definitions.
        return new ImmutableMap.Builder<String, BaseInputParameter>()
            .put(PARAM_NAME, new TextInputParameter(PARAM_NAME, "copier name", true, null))
            .put(PARAM_NODE,
                 new TextInputParameter(PARAM_NODE,
                     "FQDN of the OCH service node; auto-assigned via load balancing across active OCH nodes if omitted",
                     false, null))
            .put(PARAM_STICKY,
                 new BooleanInputParameter(PARAM_STICKY,
                     "pin this copier to -node and exclude it from automatic load rebalancing. default: false", false, false))
            .put(PARAM_IS_SQS_LISTENER,
                 new BooleanInputParameter(PARAM_IS_SQS_LISTENER,
                     "true if using SQS listener, false if using Kafka", false, false))
            .put(PARAM_ENABLE_MULTIPART,
                 new BooleanInputParameter(PARAM_ENABLE_MULTIPART,
                     "true to enable multipart copy for large objects. default: false", false, false))
            .put(PARAM_MULTIPART_THRESHOLD,
                 new LongInputParameter(PARAM_MULTIPART_THRESHOLD,
                     "minimum object size in bytes to trigger multipart copy. default: 524288000 (500MB)", false, null))
            .put(PARAM_MULTIPART_SIZE,
                 new LongInputParameter(PARAM_MULTIPART_SIZE,
                     "size of each part in bytes during multipart copy. default: 104857600 (100MB)", false, null))
            .put(PARAM_MULTIPART_CONCURRENCY,
                 new IntegerInputParameter(PARAM_MULTIPART_CONCURRENCY,
                     "number of concurrent part uploads. default: 10", false, null))
            .put(PARAM_IS_AUDIT_ENABLED,
                 new BooleanInputParameter(PARAM_IS_AUDIT_ENABLED,
                     "true to record one audit entry per copy attempt made by this copier, under /var/mapr/local/mapr.och.audit. default: false", false, false))
            .put(PARAM_SQS_QUEUE_URL, new TextInputParameter(PARAM_SQS_QUEUE_URL,
                 "SQS queue URL, e.g. https://sqs.us-east-1.amazonaws.com/123456789/queue-name", false, null))
            .put(PARAM_SQS_AWS_REGION, new TextInputParameter(PARAM_SQS_AWS_REGION,
                 "AWS region for SQS, e.g. us-east-1", false, null))
            .put(PARAM_SQS_AWS_ACCESSKEY, new TextInputParameter(PARAM_SQS_AWS_ACCESSKEY,
                 "AWS access key ID for SQS access", false, null))
            .put(PARAM_SQS_AWS_SECRETKEY, new TextInputParameter(PARAM_SQS_AWS_SECRETKEY,
                 "AWS secret access key for SQS access", false, null))
            // Only needed with temporary (STS) credentials.
            .put(PARAM_SQS_AWS_SESSIONTOKEN, new TextInputParameter(PARAM_SQS_AWS_SESSIONTOKEN,
                 "AWS STS session token for SQS access; required when -sqsAwsAccessKey/-sqsAwsSecretKey are temporary credentials", false, null))
            .put(PARAM_SQS_ROLE_ARN, new TextInputParameter(PARAM_SQS_ROLE_ARN,
                 "IAM role ARN to assume for SQS access", false, null))
            .put(PARAM_KAFKA_TOPICS, new TextInputParameter(PARAM_KAFKA_TOPICS,
                 "comma-separated Kafka topic list, e.g. /var/objstore/event-stream:event-topic", false, null))
            .put(PARAM_SRC_IS_AWS,
                 new BooleanInputParameter(PARAM_SRC_IS_AWS,
                     "true if source is AWS S3, false if source is DataFabric", false, false))
            .put(PARAM_SRC_AWS_REGION, new TextInputParameter(PARAM_SRC_AWS_REGION,
                 "AWS region for source S3 bucket", false, null))
            .put(PARAM_SRC_AWS_ACCESSKEY, new TextInputParameter(PARAM_SRC_AWS_ACCESSKEY,
                 "AWS access key ID for source S3 access", false, null))
            .put(PARAM_SRC_AWS_SECRETKEY, new TextInputParameter(PARAM_SRC_AWS_SECRETKEY,
                 "AWS secret access key for source S3 access", false, null))
            // See PARAM_SQS_AWS_SESSIONTOKEN.
            .put(PARAM_SRC_AWS_SESSIONTOKEN, new TextInputParameter(PARAM_SRC_AWS_SESSIONTOKEN,
                 "AWS STS session token for source S3 access; required when -srcAwsAccessKey/-srcAwsSecretKey are temporary credentials", false, null))
            .put(PARAM_SRC_ROLE_ARN, new TextInputParameter(PARAM_SRC_ROLE_ARN,
                 "IAM role ARN to assume for source S3 access", false, null))
            .put(PARAM_SRC_ACCESSKEY, new TextInputParameter(PARAM_SRC_ACCESSKEY,
                 "DataFabric access key for source", false, null))
            .put(PARAM_SRC_SECRETKEY, new TextInputParameter(PARAM_SRC_SECRETKEY,
                 "DataFabric secret key for source", false, null))
            .put(PARAM_SRC_ENDPOINT, new TextInputParameter(PARAM_SRC_ENDPOINT,
                 "source DataFabric endpoint, e.g. https://hostname:9000", false, null))
            .put(PARAM_SRC_CHAINCA,
                 new TextInputParameter(PARAM_SRC_CHAINCA,
                     "path to CA certificate chain file for source endpoint, or the PEM chain itself with -isContentInline true", false, null))
            .put(PARAM_DST_ACCESSKEY, new TextInputParameter(PARAM_DST_ACCESSKEY,
                 "DataFabric access key for destination", false, null))
            .put(PARAM_DST_SECRETKEY, new TextInputParameter(PARAM_DST_SECRETKEY,
                 "DataFabric secret key for destination", false, null))
            .put(PARAM_DST_ENDPOINT, new TextInputParameter(PARAM_DST_ENDPOINT,
                 "destination DataFabric endpoint, e.g. https://hostname:9000", false, null))
            .put(PARAM_DST_CHAINCA,
                 new TextInputParameter(PARAM_DST_CHAINCA,
                     "path to CA certificate chain file for destination endpoint, or the PEM chain itself with -isContentInline true", false, null))
            .put(PARAM_BUCKET_MAP,
                 new TextInputParameter(PARAM_BUCKET_MAP,
                     "comma-separated <sourceBucket>:<destBucket>[:<rules>] entries, e.g. src1:dst1,src2:dst2:/path/rules2.json; <rules> is a file path unless -isContentInline true, when it is the rules JSON itself", false, null))
            .put(PARAM_IS_CONTENT_INLINE, inlineContentParameter())
            .build();
    }

    /**
     * Built fresh on each call so that every parameter map holding it (create, update and
     * add-buckets) owns its own instance. setInvisible keeps the flag registered and accepted
     * while hiding it. When it is true, chain CA values and rules values are taken as content
     * instead of as paths.
     */
    private static BaseInputParameter inlineContentParameter() {
        return new BooleanInputParameter(PARAM_IS_CONTENT_INLINE,
            "treat file-valued arguments as the file's contents instead of a path: "
                + "-" + PARAM_SRC_CHAINCA + "/-" + PARAM_DST_CHAINCA + " carry the PEM chain itself and the "
                + "rules arguments carry the marshalled rules JSON. default: false", false, false)
            .setInvisible(true);
    }

    /**
     * The descriptor marks only -name as mandatory. -isSQSListener and the listener, source and
     * destination parameters are enforced at run time by buildCopierConf(false), which can report
     * combinations that a per-flag mandatory mark could not express.
     */
    public static final CLICommand OchCopierCreateCommand = new CLICommand(CMD_CREATE,
                                                                    "Create a new OCH copier. usage: och-instance create -name <n> -isSQSListener <true|false> [-node <fqdn>] [-sticky true|false] ...",
                                                                    OchInstanceCommands.class,
                                                                    CLICommand.ExecutionTypeEnum.NATIVE,
                                                                    copierConfigParams(), null);


    // "update" accepts a subset of the same inputs, so every requiredness check for it is skipped.
    public static final CLICommand OchCopierUpdateCommand = new CLICommand(CMD_UPDATE,
                                                                    "Update an existing OCH copier's configuration in place. Accepts any subset of the create inputs; every parameter left out keeps its current value, and placement and run state are always preserved. usage: och-instance update -name <n> [options ...]",
                                                                    OchInstanceCommands.class,
                                                                    CLICommand.ExecutionTypeEnum.NATIVE,
                                                                    copierConfigParams(), null);

    /**
     * Both flags are mandatory in the descriptor, and moveCopier still passes them through
     * requiredText so that a blank value is refused before any request is sent.
     */
    public static final CLICommand OchCopierMoveCommand = new CLICommand(CMD_MOVE,
                                                                    "Gracefully move an OCH copier to another node. usage: och-instance move -name <n> -node <fqdn>",
                                                                    OchInstanceCommands.class,
                                                                    CLICommand.ExecutionTypeEnum.NATIVE,
                                                                    new ImmutableMap.Builder<String, BaseInputParameter>()
                                                                        .put(PARAM_NAME, new TextInputParameter(PARAM_NAME, "copier name", true, null))
                                                                        .put(PARAM_NODE, new TextInputParameter(PARAM_NODE, "FQDN of the destination OCH service node", true, null))
                                                                        .build(), null);

    /**
     * Delete, start and stop all share this shape: a single mandatory -name, which the matching
     * method sends to CLDB unchanged.
     */
    public static final CLICommand OchCopierDeleteCommand = new CLICommand(CMD_DELETE,
                                                                    "Delete an OCH copier. usage: och-instance delete -name <n>",
                                                                    OchInstanceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                                                                    new ImmutableMap.Builder<String, BaseInputParameter>()
                                                                        .put(PARAM_NAME, new TextInputParameter(PARAM_NAME, "copier name", true, null))
                                                                        .build(), null);

    public static final CLICommand OchCopierStartCommand = new CLICommand(CMD_START,
                                                                    "Start an OCH copier. usage: och-instance start -name <n>",
                                                                    OchInstanceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                                                                    new ImmutableMap.Builder<String, BaseInputParameter>()
                                                                        .put(PARAM_NAME, new TextInputParameter(PARAM_NAME, "copier name", true, null))
                                                                        .build(), null);

    public static final CLICommand OchCopierStopCommand = new CLICommand(CMD_STOP,
                                                                    "Stop an OCH copier. usage: och-instance stop -name <n>",
                                                                    OchInstanceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                                                                    new ImmutableMap.Builder<String, BaseInputParameter>()
                                                                        .put(PARAM_NAME, new TextInputParameter(PARAM_NAME, "copier name", true, null))
                                                                        .build(), null);

    /**
     * Takes no parameters; listCopiers requests every copier.
     */
    public static final CLICommand OchCopierListCommand = new CLICommand(CMD_LIST,
                                                                    "List all OCH copiers. usage: och-instance list",
                                                                    OchInstanceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                                                                    new ImmutableMap.Builder<String, BaseInputParameter>().build(), null);

    /**
     * Mandatory -name. infoCopier fetches the configuration through the list procedure filtered by
     * that name, then makes a second call for the stats.
     */
    public static final CLICommand OchCopierInfoCommand =
        new CLICommand(CMD_INFO,
                    "Show the full configuration and runtime stats of one OCH copier as a single "
                        + "record, with sqsConfig/kafkaConfig/sourceClient/destClient/bucketMap/stats "
                        + "as nested objects. Secret keys and session tokens are never returned by "
                        + "CLDB. usage: och-instance info -name <n>",
                    OchInstanceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                    new ImmutableMap.Builder<String, BaseInputParameter>()
                        .put(PARAM_NAME, new TextInputParameter(PARAM_NAME, "copier name", true, null))
                        .build(),
                    null);

    /**
     * Handles one mapping per call. With -rulesFile, the rules are read or taken inline and
     * validated against -dstbucket before the request is sent.
     */
    public static final CLICommand OchCopierAddBucketsCommand = new CLICommand(CMD_ADD_BUCKETS,
                                                                    "Add a source->destination bucket mapping. usage: och-instance add-buckets -name <n> -srcbucket <s> -dstbucket <d> [-rulesFile <path>]",
                                                                    OchInstanceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                                                                    new ImmutableMap.Builder<String, BaseInputParameter>()
                                                                        .put(PARAM_NAME, new TextInputParameter(PARAM_NAME, "copier name", true, null))
                                                                        .put(PARAM_SRC_BUCKET, new TextInputParameter(PARAM_SRC_BUCKET, "source bucket name", true, null))
                                                                        .put(PARAM_DST_BUCKET, new TextInputParameter(PARAM_DST_BUCKET, "destination bucket name", true, null))
                                                                        .put(PARAM_RULES_FILE,
                                                                             new TextInputParameter(PARAM_RULES_FILE,
                                                                                 "path to a JSON file of AWS-style replication rules ({\"rules\":[...]}) for this source bucket, or the rules JSON itself with -isContentInline true; takes precedence over -dstbucket", false, null))
                                                                        .put(PARAM_IS_CONTENT_INLINE, inlineContentParameter())
                                                                        .build(), null);

    /**
     * Only the source bucket identifies the mapping to remove; deleteBuckets sends it as the
     * single entry of the request's source list.
     */
    public static final CLICommand OchCopierDeleteBucketsCommand = new CLICommand(CMD_DELETE_BUCKETS,
                                                                    "Remove a bucket mapping. usage: och-instance delete-buckets -name <n> -srcbucket <s>",
                                                                    OchInstanceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                                                                    new ImmutableMap.Builder<String, BaseInputParameter>()
                                                                        .put(PARAM_NAME, new TextInputParameter(PARAM_NAME, "copier name", true, null))
                                                                        .put(PARAM_SRC_BUCKET, new TextInputParameter(PARAM_SRC_BUCKET, "source bucket name", true, null))
                                                                        .build(), null);

    /**
     * -name is optional here. When it is given, stats() asks for that copier alone and words an
     * empty reply around its name.
     */
    public static final CLICommand OchCopierStatsCommand =
        new CLICommand(CMD_STATS, "Show runtime stats for one or all OCH copiers. usage: och-instance stats [-name <n>]",
        OchInstanceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
        new ImmutableMap.Builder<String, BaseInputParameter>()
            .put(PARAM_NAME, new TextInputParameter(PARAM_NAME, "copier name; all copiers if omitted", false, null))
            .build(),
        null);

    /**
     * The eleven descriptors, in the same order as the names in ochInstanceCommandsUsage.
     */
    public static final CLICommand[] ochInstanceCommands = new CLICommand[]{
        OchInstanceCommands.OchCopierCreateCommand,
        OchInstanceCommands.OchCopierUpdateCommand,
        OchInstanceCommands.OchCopierMoveCommand,
        OchInstanceCommands.OchCopierDeleteCommand,
        OchInstanceCommands.OchCopierStartCommand,
        OchInstanceCommands.OchCopierStopCommand,
        OchInstanceCommands.OchCopierListCommand,
        OchInstanceCommands.OchCopierInfoCommand,
        OchInstanceCommands.OchCopierAddBucketsCommand,
        OchInstanceCommands.OchCopierDeleteBucketsCommand,
        OchInstanceCommands.OchCopierStatsCommand
    };

    /**
     * Built from the CMD_ constants, so a renamed subcommand is reflected in the usage text
     * automatically.
     */
    public static final String ochInstanceCommandsUsage = "och-instance [" + CMD_CREATE + "|" + CMD_UPDATE + "|" + CMD_MOVE + "|" + CMD_DELETE
                                                    + "|" + CMD_START + "|" + CMD_STOP + "|" + CMD_LIST + "|" + CMD_INFO + "|" + CMD_ADD_BUCKETS
                                                    + "|" + CMD_DELETE_BUCKETS + "|" + CMD_STATS + "]";

    // Result of the framework's input validation. validateInput() records it and always lets
    // execution continue; executeRealCommand() then returns the validation output instead of
    // running the command.
    private Boolean deferredValidationFailed = null;

    /**
     * Overrides the framework's validation so that a failure is only recorded, not acted on here.
     */
    @Override
    public boolean validateInput() throws IllegalArgumentException {
        // super.validateInput() runs only on the first call, and later calls reuse the stored
        // result. Returning true on every call lets the framework go on to executeRealCommand,
        // which then decides what to return.
        if (deferredValidationFailed == null) {
            deferredValidationFailed = !super.validateInput();
        }
        return true;
    }

    public CommandOutput executeRealCommand() throws CLIProcessingException {
        // Validation failed: return the output the validation produced.
        if (Boolean.TRUE.equals(deferredValidationFailed)) {
            // This is the inherited output that the framework's validation wrote into, so the user
            // sees that validation's errors instead of a fresh, empty result.
            return output;
        }
        // Lowercased with a fixed locale so the result does not depend on the JVM's default
        // locale.
        String cmd = cliCommand.getCommandName().toLowerCase(Locale.ENGLISH);
        try {
            // Each branch delegates to one subcommand method. Those methods throw for local input
            // errors and report CLDB failures as errors inside the CommandOutput they return.
            if (cmd.equalsIgnoreCase(CMD_CREATE)) {
                return createCopier();
            } else if (cmd.equalsIgnoreCase(CMD_UPDATE)) {
                return updateCopier();
            } else if (cmd.equalsIgnoreCase(CMD_MOVE)) {
                return moveCopier();
            } else if (cmd.equalsIgnoreCase(CMD_DELETE)) {
                return deleteCopier();
            } else if (cmd.equalsIgnoreCase(CMD_START)) {
                return startCopier();
            } else if (cmd.equalsIgnoreCase(CMD_STOP)) {
                return stopCopier();
            } else if (cmd.equalsIgnoreCase(CMD_LIST)) {
                return listCopiers();
            } else if (cmd.equalsIgnoreCase(CMD_INFO)) {
                return infoCopier();
            } else if (cmd.equalsIgnoreCase(CMD_ADD_BUCKETS)) {
                return addBuckets();
            } else if (cmd.equalsIgnoreCase(CMD_DELETE_BUCKETS)) {
                return deleteBuckets();
            } else if (cmd.equalsIgnoreCase(CMD_STATS)) {
                return stats();
            }
            // A command name that matches none of the eleven yields an empty output with no error
            // attached.
            return new CommandOutput();
        } catch (MaprSecurityException e) {
            // Security failures are prefixed with the subcommand, so the user can tell which
            // operation could not obtain or present credentials.
            return errorOutput("och-instance " + cmd + ": " + describe(e), e);
        } catch (CLIProcessingException e) {
            // CLIProcessingException messages in this class are written as complete user-facing
            // sentences, so they are shown without any prefix.
            return errorOutput(describe(e), e);
        } catch (Exception e) {
            // The full exception goes to the log via errorOutput; the user sees one line.
            return errorOutput("och-instance " + cmd + " failed: " + describe(e), e);
        }
    }

    /**
     * Every exception path ends here with error code 22, whatever the cause. The server status
     * codes used elsewhere appear only when CLDB itself answers with an error.
     */
    private CommandOutput errorOutput(String message, Throwable cause) {
        LOG.error("och-instance failed: " + message, cause);
        // Error code 22 = EINVAL.
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
        output.setOutput(oh);
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(22, message));
        return output;
    }

    // Uses the message of the first throwable in the cause chain that has one, falling back to
    // its class name.
    private static String describe(Throwable t) {
        // Walks the cause chain while the message is null. Example: a RuntimeException with no
        // message wrapping an IOException("Connection refused") yields "Connection refused". A
        // bare NullPointerException with no cause yields "java.lang.NullPointerException". An
        // empty, non-null message stops the walk, and that throwable's class name is used.
        Throwable root = t;
        while (root.getMessage() == null && root.getCause() != null) {
            root = root.getCause();
        }
        String msg = root.getMessage();
        return (msg == null || msg.isEmpty()) ? root.getClass().getName() : msg;
    }

    // ------------------------------------------------------------------
    // Validation
    // ------------------------------------------------------------------

    /** The parameters a listener kind needs. The other kind's parameters must be absent. */
    private static final String[] SQS_LISTENER_PARAMS = {
        PARAM_SQS_QUEUE_URL, PARAM_SQS_AWS_REGION, PARAM_SQS_AWS_ACCESSKEY,
        PARAM_SQS_AWS_SECRETKEY, PARAM_SQS_AWS_SESSIONTOKEN, PARAM_SQS_ROLE_ARN
    };
    /**
     * The Kafka listener has one parameter. Giving -kafkaTopics is enough for an update without
     * -isSQSListener to be treated as a Kafka update.
     */
    private static final String[] KAFKA_LISTENER_PARAMS = {PARAM_KAFKA_TOPICS};

    /** The parameters an AWS source needs. The DataFabric source's parameters must be absent. */
    private static final String[] SRC_AWS_PARAMS = {
        PARAM_SRC_AWS_REGION, PARAM_SRC_AWS_ACCESSKEY, PARAM_SRC_AWS_SECRETKEY,
        PARAM_SRC_AWS_SESSIONTOKEN, PARAM_SRC_ROLE_ARN
    };
    /**
     * -srcChainCA counts as a DataFabric source parameter, so an update giving only a new source
     * certificate is inferred to be a DataFabric-source update.
     */
    private static final String[] SRC_DF_PARAMS = {
        PARAM_SRC_ACCESSKEY, PARAM_SRC_SECRETKEY, PARAM_SRC_ENDPOINT, PARAM_SRC_CHAINCA
    };
    /**
     * Used only to detect whether an update touches the destination at all. create lists the same
     * four flags explicitly in its requireParams call.
     */
    private static final String[] DST_DF_PARAMS = {
        PARAM_DST_ACCESSKEY, PARAM_DST_SECRETKEY, PARAM_DST_ENDPOINT, PARAM_DST_CHAINCA
    };

    // S3 limits for a multipart copy part size (5MB..5GB) and the number of parts.
    private static final long MIN_MULTIPART_SIZE = 5242880L;
    /**
     * 5368709120 is 5 × 1024³ and MIN_MULTIPART_SIZE, 5242880, is 5 × 1024²; both bounds are
     * inclusive in validateMultipartValues.
     */
    private static final long MAX_MULTIPART_SIZE = 5368709120L;
    private static final int MAX_MULTIPART_CONCURRENCY = 10000;

    /** Returns the first of {@code params} that was given on the command line, or null. */
    private String firstPresentParam(String[] params) {
        // Checks in array order, so when several parameters are present the error messages that
        // call this name the first one listed.
        for (String p : params) {
            if (isParamPresent(p)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Returns the parameter's value unchanged, or null when it was not given.
     *
     * A value that was given but is blank is rejected: omitting the parameter is the way to leave
     * it unset.
     */
    private String optText(String param) throws Exception {
        // Presence comes from the framework, not the raw command line. The blank check trims, but
        // the value is returned untrimmed, so spaces around a real value reach CLDB.
        if (!isParamPresent(param)) {
            return null;
        }
        String value = getParamTextValue(param, 0);
        if (value.trim().isEmpty()) {
            throw new CLIProcessingException("-" + param + " was given but is empty; "
                + "omit -" + param + " instead of passing an empty value");
        }
        return value;
    }

    /**
     * Does not check presence first. It is used for flags the descriptors mark mandatory, and in
     * stats() only after isParamPresent has confirmed -name. Like optText, it returns the value
     * untrimmed.
     */
    private String requiredText(String param) throws Exception {
        String value = getParamTextValue(param, 0);
        if (value.trim().isEmpty()) {
            throw new CLIProcessingException("-" + param + " must not be empty");
        }
        return value;
    }

    /**
     * True if the flag appears literally in the raw command line. Falls back to
     * {@link #isParamPresent} when no raw input is available.
     */
    private boolean isParamGiven(String param) {
        // Only an exact, case-sensitive match of "-" plus the name counts. Any other spelling in
        // the raw arguments is not seen here, even if the framework accepted it.
        String[] raw = getInput() == null ? null : getInput().getRawInput();
        if (raw == null) {
            return isParamPresent(param);
        }
        for (String arg : raw) {
            if (arg.equals("-" + param)) {
                return true;
            }
        }
        return false;
    }

    /** Throws unless every one of {@code params} is present and non-empty. */
    private void requireParams(String context, String... params) throws Exception {
        // Collects every missing flag before throwing, so one error lists them all, for example
        // "[-sqsQueueUrl, -sqsAwsRegion]". A flag given with a blank value makes optText throw its
        // own "was given but is empty" error first, which stops the collection at that flag.
        List<String> missing = new ArrayList<>();
        for (String p : params) {
            String value = optText(p);
            if (value == null || value.isEmpty()) {
                missing.add("-" + p);
            }
        }
        if (!missing.isEmpty()) {
            throw new CLIProcessingException("missing required parameters for " + context
                + ": " + missing);
        }
    }

    /** Throws unless either an access key or a role ARN is given. */
    private void requireAwsCredentials(String context, String accessKeyParam, String secretKeyParam,
            String roleArnParam) throws Exception {
        // Accepts either credential route: an access key, or a role ARN. Whether the access key
        // has a matching secret key is left to buildAwsConf, which runs afterwards on the same
        // flags.
        String accessKey = optText(accessKeyParam);
        optText(secretKeyParam); // rejects a blank secret key; pairing is checked in buildAwsConf
        String roleArn = optText(roleArnParam);
        if (accessKey == null && roleArn == null) {
            throw new CLIProcessingException("missing required parameters for " + context
                + ": need either -" + accessKeyParam + "/-" + secretKeyParam
                + " or -" + roleArnParam);
        }
    }

    /**
     * Builds the copier configuration for {@code create} (partial == false) or {@code update}.
     *
     * For "update" the requiredness checks are skipped and only the parameters that were given
     * become part of the request. Without -isSQSListener (or -srcIsAWS) the listener (or source)
     * kind is taken from whichever kind's parameters were given.
     */
    private CLDBProto.OchCopierConf.Builder buildCopierConf(boolean partial) throws Exception {
        // -name identifies the copier for both create and update, and requiredText refuses a blank
        // one.
        CLDBProto.OchCopierConf.Builder conf = CLDBProto.OchCopierConf.newBuilder()
                .setName(requiredText(PARAM_NAME));

        // Raw-argument checks, so for these two booleans what counts is whether the user typed the
        // flag, not what value the framework reports for it.
        boolean hasListenerFlag = isParamGiven(PARAM_IS_SQS_LISTENER);
        boolean hasSrcAwsFlag = isParamGiven(PARAM_SRC_IS_AWS);
        if (!partial && !hasListenerFlag) {
            throw new CLIProcessingException("missing required parameter -" + PARAM_IS_SQS_LISTENER);
        }
        // When the flag was not typed this is false, but on update that case is handled by the
        // inference branches below before isSqsListener is consulted.
        boolean isSqsListener = hasListenerFlag && getParamBooleanValue(PARAM_IS_SQS_LISTENER, 0);
        boolean srcIsAWS = hasSrcAwsFlag && getParamBooleanValue(PARAM_SRC_IS_AWS, 0);
        // An SQS listener goes with an AWS source and a Kafka listener with a DataFabric source.
        // An update that gives only one of the two flags is not checked here.
        if (!(partial && (!hasListenerFlag || !hasSrcAwsFlag)) && isSqsListener != srcIsAWS) {
            // On create the check always applies. For example, -isSQSListener true without
            // -srcIsAWS makes srcIsAWS false, so the pairing fails here. On update it applies only
            // when both flags were typed, because an update giving one flag cannot be compared
            // with the other's stored value.
            throw new CLIProcessingException("-" + PARAM_IS_SQS_LISTENER + " and -" + PARAM_SRC_IS_AWS
                + " must both be true or both be false");
        }

        // On update without the flag, the field stays unset in the request, which leaves the
        // listener kind out of what is sent.
        if (!partial || hasListenerFlag) {
            conf.setIsSQSListener(isSqsListener);
        }

        // The listener kinds carry different nested blocks, so they cannot be mixed into one.
        boolean sqsGiven   = firstPresentParam(SQS_LISTENER_PARAMS) != null;
        boolean kafkaGiven = firstPresentParam(KAFKA_LISTENER_PARAMS) != null;
        // Inference mode. Giving both kinds' parameters is refused. Giving neither leaves the
        // request without any listener block, so the listener is not touched.
        if (partial && !hasListenerFlag) {
            // Update without -isSQSListener: the kind is inferred from which parameters were given.
            if (sqsGiven && kafkaGiven) {
                throw new CLIProcessingException("SQS and Kafka listener parameters cannot be given together");
            } else if (sqsGiven) {
                conf.setSqsConfig(buildSqsConf());
            } else if (kafkaGiven) {
                conf.setKafkaConfig(buildKafkaConf());
            }
        } else if (isSqsListener) {
            // Checked before requireParams so the actual mistake is named.
            if (kafkaGiven) {
                // The foreign listener's parameter is named before any missing-parameter check
                // runs, so the error points at what was given wrongly rather than at what is
                // missing.
                throw new CLIProcessingException(
                    "-" + firstPresentParam(KAFKA_LISTENER_PARAMS) + " is not valid with -" + PARAM_IS_SQS_LISTENER + " true");
            }
            if (!partial) {
                // Create needs the queue URL and region, plus either an access key pair or a role
                // ARN. The session token stays optional.
                requireParams("-" + PARAM_IS_SQS_LISTENER + " true", PARAM_SQS_QUEUE_URL, PARAM_SQS_AWS_REGION);
                requireAwsCredentials("-" + PARAM_IS_SQS_LISTENER + " true",
                    PARAM_SQS_AWS_ACCESSKEY, PARAM_SQS_AWS_SECRETKEY, PARAM_SQS_ROLE_ARN);
            }
            // On update the SQS block is rebuilt only when some SQS parameter was typed. Otherwise
            // an update with -isSQSListener true would send an SQS block with nothing in it.
            if (!partial || sqsGiven) {
                conf.setSqsConfig(buildSqsConf());
            }
        } else {
            if (sqsGiven) {
                throw new CLIProcessingException(
                    "-" + firstPresentParam(SQS_LISTENER_PARAMS) + " is not valid with -" + PARAM_IS_SQS_LISTENER + " false");
            }
            // The Kafka branch mirrors the SQS one: create requires -kafkaTopics, and update sends
            // a Kafka block only when topics were given.
            if (!partial) {
                requireParams("-" + PARAM_IS_SQS_LISTENER + " false", PARAM_KAFKA_TOPICS);
            }
            if (!partial || kafkaGiven) {
                conf.setKafkaConfig(buildKafkaConf());
            }
        }

        // The source parameters must be given either for AWS or for DataFabric, not both.
        boolean srcAwsGiven = firstPresentParam(SRC_AWS_PARAMS) != null;
        boolean srcDfGiven = firstPresentParam(SRC_DF_PARAMS) != null;
        OchSourceClientConf.Builder src = OchSourceClientConf.newBuilder();
        // isAWS is always written on create. On update it is written only with -srcIsAWS, so it
        // can still end up unset while an inferred config block is added below.
        if (!partial || hasSrcAwsFlag) {
            src.setIsAWS(srcIsAWS);
        }
        // Source inference for update follows the listener case: both groups together are refused,
        // one group picks the kind, and neither leaves the source untouched.
        if (partial && !hasSrcAwsFlag) {
            if (srcAwsGiven && srcDfGiven) {
                throw new CLIProcessingException("AWS and DataFabric source parameters cannot be given together");
            } else if (srcAwsGiven) {
                src.setAwsConfig(buildSrcAwsConf());
            } else if (srcDfGiven) {
                src.setDfConfig(buildSrcDfConf());
            }
        } else if (srcIsAWS) {
            if (srcDfGiven) {
                throw new CLIProcessingException(
                    "-" + firstPresentParam(SRC_DF_PARAMS) + " is not valid with -" + PARAM_SRC_IS_AWS + " true");
            }
            if (!partial) {
                // Create with an AWS source needs the region plus either an access key pair or a
                // role ARN. An update only rebuilds the blocks whose parameters it was given.
                requireParams("-" + PARAM_SRC_IS_AWS + " true", PARAM_SRC_AWS_REGION);
                requireAwsCredentials("-" + PARAM_SRC_IS_AWS + " true",
                    PARAM_SRC_AWS_ACCESSKEY, PARAM_SRC_AWS_SECRETKEY, PARAM_SRC_ROLE_ARN);
            }
            if (!partial || srcAwsGiven) {
                src.setAwsConfig(buildSrcAwsConf());
            }
        } else {
            if (srcAwsGiven) {
                throw new CLIProcessingException(
                    "-" + firstPresentParam(SRC_AWS_PARAMS) + " is not valid with -" + PARAM_SRC_IS_AWS + " false");
            }
            if (!partial) {
                // A DataFabric source on create needs all four parameters, including the
                // certificate chain.
                requireParams("-" + PARAM_SRC_IS_AWS + " false",
                    PARAM_SRC_ACCESSKEY, PARAM_SRC_SECRETKEY, PARAM_SRC_ENDPOINT, PARAM_SRC_CHAINCA);
            }
            if (!partial || srcDfGiven) {
                src.setDfConfig(buildSrcDfConf());
            }
        }
        // Example: an update giving only -multipartSize sets nothing on src, so no sourceClient is
        // sent. An update giving only -srcEndpoint produces a dfConfig, so a sourceClient is sent
        // with isAWS unset.
        boolean sourceTouched = !partial || src.hasIsAWS() || src.hasAwsConfig() || src.hasDfConfig();
        if (sourceTouched) {
            conf.setSourceClient(src.build());
        }

        // 'create' always uses DataFabric for the destination and requires all four parameters;
        // 'update' may omit the block entirely to leave the destination untouched.
        if (!partial) {
            // The context string names the subcommand, not a flag, because the destination has no
            // kind flag to blame.
            requireParams("och-instance create", PARAM_DST_ACCESSKEY, PARAM_DST_SECRETKEY,
                PARAM_DST_ENDPOINT, PARAM_DST_CHAINCA);
        }
        // On update any single destination parameter triggers a new destination block holding only
        // the parameters that were given.
        if (!partial || firstPresentParam(DST_DF_PARAMS) != null) {
            conf.setDestClient(OchDestClientConf.newBuilder()
                .setDfConfig(buildDfConf(PARAM_DST_ACCESSKEY, PARAM_DST_SECRETKEY,
                                         PARAM_DST_ENDPOINT, PARAM_DST_CHAINCA))
                .build());
        }

        // Only given parameters are applied.
        if (isParamGiven(PARAM_ENABLE_MULTIPART)) {
            // Each multipart and audit field is set only when its flag was typed, so an update
            // leaves the others as they are.
            conf.setEnableMultipart(getParamBooleanValue(PARAM_ENABLE_MULTIPART, 0));
        }
        if (isParamGiven(PARAM_MULTIPART_THRESHOLD)) {
            conf.setMultipartThreshold(getParamLongValue(PARAM_MULTIPART_THRESHOLD, 0));
        }
        if (isParamGiven(PARAM_MULTIPART_SIZE)) {
            conf.setMultipartSize(getParamLongValue(PARAM_MULTIPART_SIZE, 0));
        }
        if (isParamGiven(PARAM_MULTIPART_CONCURRENCY)) {
            conf.setMultipartConcurrency(getParamIntValue(PARAM_MULTIPART_CONCURRENCY, 0));
        }
        // Runs after the setters, so it checks the values as they will be sent. It consults
        // isParamGiven again, so values that were not given are never range-checked.
        validateMultipartParams(conf);
        if (isParamGiven(PARAM_IS_AUDIT_ENABLED)) {
            conf.setIsAuditEnabled(getParamBooleanValue(PARAM_IS_AUDIT_ENABLED, 0));
        }

        // Parsed and fully validated before anything is added to conf, so a bad entry leaves the
        // builder without any mappings. With no -bucketMap the list is empty and nothing is added.
        List<CLDBProto.OchBucketMap> bucketMaps = buildBucketMap();
        rejectSelfReplication(bucketMaps);
        for (CLDBProto.OchBucketMap bm : bucketMaps) {
            conf.addBucketMap(bm);
        }

        // Returns the builder rather than a message so that createCopier and updateCopier can
        // still add placement and node before building.
        return conf;
    }

    /** Checks the given multipart part size and concurrency against the S3 limits. */
    private void validateMultipartParams(CLDBProto.OchCopierConf.Builder conf) throws CLIProcessingException {
        // Reads back from the builder, so a value that was not given is the builder's current
        // value and is ignored because its given-flag is false.
        validateMultipartValues(isParamGiven(PARAM_MULTIPART_SIZE), conf.getMultipartSize(),
            isParamGiven(PARAM_MULTIPART_CONCURRENCY), conf.getMultipartConcurrency());
    }

    static void validateMultipartValues(boolean sizeGiven, long size,
            boolean concurrencyGiven, int concurrency) throws CLIProcessingException {
        // Example: 104857600 (100MB) passes; 1048576 (1MB) is below 5242880 and is refused. Both
        // bounds are inclusive.
        if (sizeGiven && (size < MIN_MULTIPART_SIZE || size > MAX_MULTIPART_SIZE)) {
            throw new CLIProcessingException("-" + PARAM_MULTIPART_SIZE + " " + size + " is outside what S3"
                + " accepts for a part: it must be between " + MIN_MULTIPART_SIZE + " (5MB) and "
                + MAX_MULTIPART_SIZE + " (5GB)");
        }
        // Valid range is 1 to 10000 inclusive, so 0 and 10001 are both refused.
        if (concurrencyGiven && (concurrency < 1 || concurrency > MAX_MULTIPART_CONCURRENCY)) {
            throw new CLIProcessingException("-" + PARAM_MULTIPART_CONCURRENCY + " " + concurrency
                + " must be between 1 and " + MAX_MULTIPART_CONCURRENCY + ": a multipart copy is capped at"
                + " " + MAX_MULTIPART_CONCURRENCY + " parts so a higher value can never be reached, and a"
                + " value below 1 is replaced by the default at copy time, which would leave"
                + " och-instance info reporting a concurrency the copier is not using");
        }
    }

    /**
     * The queue URL is optional at this level, because create's requirement is checked earlier by
     * requireParams and an update may change only credentials.
     */
    private CLDBProto.OchSqsConf buildSqsConf() throws Exception {
        OchSqsConf.Builder sqs = OchSqsConf.newBuilder();
        String queueUrl = optText(PARAM_SQS_QUEUE_URL);
        if (queueUrl != null) {
            sqs.setQueueUrl(queueUrl);
        }
        // The awsConfig block is always attached, even when none of its parameters were given, in
        // which case it is empty.
        sqs.setAwsConfig(buildAwsConf(PARAM_SQS_AWS_REGION, PARAM_SQS_AWS_ACCESSKEY,
                                       PARAM_SQS_AWS_SECRETKEY, PARAM_SQS_AWS_SESSIONTOKEN, PARAM_SQS_ROLE_ARN));
        return sqs.build();
    }

    /**
     * Builds the Kafka listener entry. Each topic must be a full stream path of the form
     * /stream/path:topicName.
     */
    private CLDBProto.OchKafkaConf buildKafkaConf() throws Exception {
        // Absent topics give an empty block. This happens only on create, where requireParams has
        // already failed, or when called with no topics at all.
        OchKafkaConf.Builder kafka = OchKafkaConf.newBuilder();
        String topics = optText(PARAM_KAFKA_TOPICS);
        if (topics == null) {
            return kafka.build();
        }
        // Entries are trimmed, and empty ones (as in "a,,b" or a trailing comma) are skipped
        // rather than refused.
        for (String t : topics.split(",")) {
            String topic = t.trim();
            if (topic.isEmpty()) {
                continue;
            }
            int colon = topic.lastIndexOf(':');
            // The last colon splits path from topic. Example:
            // "/var/objstore/event-stream:event-topic" has its colon at 26 of length 38, so it
            // passes. "stream:topic" lacks the leading '/', "/stream" has no colon, and "/stream:"
            // ends at the colon; all three are refused.
            if (!topic.startsWith("/") || colon <= 0 || colon == topic.length() - 1) {
                throw new CLIProcessingException("-" + PARAM_KAFKA_TOPICS
                    + " entry '" + topic + "' must be a MapR Event Store path of the form "
                    + "/stream/path:topicName, e.g. /var/objstore/event-stream:event-topic");
            }
            kafka.addTopics(topic);
        }
        // Reached when every entry was blank, as in ",,", since each non-blank entry has either
        // been added or caused an error.
        if (kafka.getTopicsCount() == 0) {
            throw new CLIProcessingException("-" + PARAM_KAFKA_TOPICS + " must list at least one topic");
        }
        return kafka.build();
    }

    /**
     * Same builder as the SQS credentials, applied to the source flag names; the pairing and role
     * ARN checks therefore behave identically.
     */
    private CLDBProto.OchAwsConf buildSrcAwsConf() throws Exception {
        return buildAwsConf(PARAM_SRC_AWS_REGION, PARAM_SRC_AWS_ACCESSKEY,
                             PARAM_SRC_AWS_SECRETKEY, PARAM_SRC_AWS_SESSIONTOKEN, PARAM_SRC_ROLE_ARN);
    }

    /**
     * Shares buildDfConf with the destination, so -isContentInline governs both chain CA values
     * together.
     */
    private CLDBProto.OchDfConf buildSrcDfConf() throws Exception {
        return buildDfConf(PARAM_SRC_ACCESSKEY, PARAM_SRC_SECRETKEY, PARAM_SRC_ENDPOINT, PARAM_SRC_CHAINCA);
    }

    // ------------------------------------------------------------------
    // Result rendering
    // ------------------------------------------------------------------

    private static final String[] RESULT_NODE_ORDER = {"name", "message"};
    /**
     * Each array lists the child names, in display order, that the matching renderer adds. A field
     * added to a renderer must also be listed here to take a defined place.
     */
    private static final String[] CREATE_NODE_ORDER = {"name", "assignedNode", "message"};
    private static final String[] MOVE_NODE_ORDER = {"name", "fromNode", "toNode", "message"};
    private static final String[] ADD_BUCKETS_NODE_ORDER =
        {"name", "sourceBucket", "destBucket", "message"};
    private static final String[] DELETE_BUCKETS_NODE_ORDER =
        {"name", "sourceBucket", "message"};

    /**
     * Must list every child infoCopier may add. Groups that turn out empty are skipped, so some of
     * these names may not appear in a given record.
     */
    private static final String[] INFO_NODE_ORDER = {"name", "assignedNode", "liveNode", "preferredNode", "moveToNode",
        "placementPolicy", "running", "isSQSListener", "sqsConfig", "kafkaConfig", "sourceClient",
        "destClient", "enableMultipart", "multipartThreshold", "multipartSize", "multipartConcurrency",
        "isAuditEnabled", "bucketMap", "stats"};

    /**
     * Mirrors the children added per copier in listCopiers, including the derived liveNode and
     * bucketCount.
     */
    private static final String[] LIST_NODE_ORDER = {"name", "assignedNode", "liveNode", "preferredNode",
        "moveToNode", "placementPolicy", "running", "bucketCount"};

    /**
     * Matches stats(): name, liveNode and running, with the nested stats group last.
     */
    private static final String[] STATS_NODE_ORDER =
        {"name", "liveNode", "running", "stats"};

    /**
     * Always puts name first and message last, with any extra fields in between, which matches the
     * node order arrays chosen by each caller.
     */
    private static void addResult(OutputHierarchy oh, String name, String message,
                                   OutputHierarchy.OutputNode ... fields) {
        OutputHierarchy.OutputNode node = new OutputHierarchy.OutputNode();
        node.addChild(new OutputHierarchy.OutputNode("name", name));
        for (OutputHierarchy.OutputNode f : fields) {
            node.addChild(f);
        }
        node.addChild(new OutputHierarchy.OutputNode("message", message));
        oh.addNode(node);
    }

    /**
     * A bare message node is used when there are no rows; callers set no node order in that case.
     */
    private static void addNotice(OutputHierarchy oh, String message) {
        oh.addNode(new OutputHierarchy.OutputNode("message", message));
    }

    /**
     * Placement is resolved before the configuration is built, so a -sticky without -node fails
     * before any other validation runs.
     */
    private CommandOutput createCopier() throws Exception {
        CommandOutput output = new CommandOutput();
        OutputHierarchy oh = new OutputHierarchy();
        output.setOutput(oh);

        String name = requiredText(PARAM_NAME);
        String node = optText(PARAM_NODE);
        // Treated as false when -sticky is absent, so create sends a floating policy by default.
        boolean sticky = isParamPresent(PARAM_STICKY)
                        && getParamBooleanValue(PARAM_STICKY, 0);
        // optText has already refused a blank -node, so this refuses sticky placement only when
        // -node was left out entirely.
        if (sticky && (node == null || node.isEmpty())) {
            throw new CLIProcessingException("-" + PARAM_STICKY + " requires -" + PARAM_NODE);
        }

        // Always send an explicit placement policy.
        OchCopierConf.Builder conf = buildCopierConf(false)
                .setPlacementPolicy(sticky ? CLDBProto.OchCopierConf.OchPlacementPolicy.OCH_PLACEMENT_STICKY
                                           : CLDBProto.OchCopierConf.OchPlacementPolicy.OCH_PLACEMENT_FLOATING);
        // Without -node the request carries no node, and the success message below tells the user
        // that CLDB chose one.
        if (node != null) {
            conf.setNode(node);
        }

        CreateOchCopierRequest req = CreateOchCopierRequest.newBuilder()
            .setConf(conf.build())
            .setCreds(getUserCredentials())
            .build();

        // A null reply means no response was obtained; a reply is parsed with the response class
        // named here.
        byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
            Common.MapRProgramId.CldbProgramId.getNumber(),
            CLDBProto.CLDBProg.CreateOchCopierProc.getNumber(),
            req, CreateOchCopierResponse.class);

        // This same null-reply check and error 10009 recur in every subcommand method and in
        // appendStats.
        if (data == null) {
            oh.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
            return output;
        }

        CreateOchCopierResponse resp = CreateOchCopierResponse.parseFrom(data);
        // A non-zero status is passed through with CLDB's own code and message.
        if (resp.getStatus() != 0) {
            oh.addError(new OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
        } else if (node != null && !node.isEmpty()) {
            addResult(oh, name,
                "Successfully created och-instance '" + name + "' on node '" + node + "'",
                new OutputHierarchy.OutputNode("assignedNode", node));
            output.setNodeOrder(CREATE_NODE_ORDER);
        } else {
            addResult(oh, name,
                "Successfully created och-instance '" + name + "' (node auto-assigned by CLDB "
                + "load balancer; use 'och-instance list' to see it)");
            output.setNodeOrder(RESULT_NODE_ORDER);
        }
        return output;
    }

    // "update" accepts a subset of the create inputs; "name" picks the copier and only what was
    // given is applied.
    private CommandOutput updateCopier() throws Exception {
        CommandOutput output = new CommandOutput();
        OutputHierarchy oh = new OutputHierarchy();
        output.setOutput(oh);

        String name = requiredText(PARAM_NAME);
        // buildCopierConf(true) reads -name again itself; the earlier read here is only for the
        // messages.
        OchCopierConf.Builder conf = buildCopierConf(true);

        // A node sent with an update is applied as given. As with create, optText has already
        // refused a blank value.
        String node = optText(PARAM_NODE);
        if (node != null && !node.isEmpty()) {
            conf.setNode(node);
        }

        // Without -sticky the placement policy is left as it is.
        if (isParamGiven(PARAM_STICKY)) {
            // Only a typed -sticky changes the policy. Passing -sticky false explicitly moves the
            // copier back to floating placement.
            conf.setPlacementPolicy(getParamBooleanValue(PARAM_STICKY, 0)
                    ? CLDBProto.OchCopierConf.OchPlacementPolicy.OCH_PLACEMENT_STICKY
                    : CLDBProto.OchCopierConf.OchPlacementPolicy.OCH_PLACEMENT_FLOATING);
        }

        UpdateOchCopierRequest req = UpdateOchCopierRequest.newBuilder()
            .setConf(conf.build())
            .setCreds(getUserCredentials())
            .build();

        byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
            Common.MapRProgramId.CldbProgramId.getNumber(),
            CLDBProto.CLDBProg.UpdateOchCopierProc.getNumber(),
            req, UpdateOchCopierResponse.class);

        if (data == null) {
            oh.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
            return output;
        }

        UpdateOchCopierResponse resp = UpdateOchCopierResponse.parseFrom(data);
        if (resp.getStatus() != 0) {
            oh.addError(new OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
        } else {
            addResult(oh, name, "Successfully updated och-instance '" + name + "'");
            output.setNodeOrder(RESULT_NODE_ORDER);
        }
        return output;
    }

    private CommandOutput moveCopier() throws Exception {
        CommandOutput output = new CommandOutput();
        OutputHierarchy oh = new OutputHierarchy();
        output.setOutput(oh);

        String name = requiredText(PARAM_NAME);
        // The destination node is required, while the source node comes back in the reply as
        // fromNode.
        String toNode = requiredText(PARAM_NODE);

        MoveOchCopierRequest req = MoveOchCopierRequest.newBuilder()
            .setName(name).setToNode(toNode)
            .setCreds(getUserCredentials())
            .build();

        byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
            Common.MapRProgramId.CldbProgramId.getNumber(),
            CLDBProto.CLDBProg.MoveOchCopierProc.getNumber(),
            req, MoveOchCopierResponse.class);

        if (data == null) {
            oh.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
            return output;
        }

        MoveOchCopierResponse resp = MoveOchCopierResponse.parseFrom(data);
        if (resp.getStatus() != 0) {
            oh.addError(new OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
        } else if (resp.getCompleted()) {
            addResult(oh, name,
                "Moved och-instance '" + name + "' from node '" + resp.getFromNode()
                + "' to node '" + toNode + "'",
                new OutputHierarchy.OutputNode("fromNode", resp.getFromNode()),
                new OutputHierarchy.OutputNode("toNode", toNode));
            output.setNodeOrder(MOVE_NODE_ORDER);
        } else {
            // The move is still in progress.
            addResult(oh, name, "Moving och-instance '" + name + "' from node '" + resp.getFromNode()
                + "' to node '" + toNode + "': stopping it on '" + resp.getFromNode()
                + "' first; it is assigned to the new node once that node confirms. Use "
                + "'och-instance list' to follow progress.",
                new OutputHierarchy.OutputNode("fromNode", resp.getFromNode()),
                new OutputHierarchy.OutputNode("toNode", toNode));
            output.setNodeOrder(MOVE_NODE_ORDER);
        }
        return output;
    }

    /**
     * Each flag is read through optText, so a blank value for any of the five is refused before
     * the pairing check.
     */
    private CLDBProto.OchAwsConf buildAwsConf(String regionParam, String accessKeyParam, String secretKeyParam,
                                        String sessionTokenParam, String roleArnParam) throws Exception {
        String region = optText(regionParam);
        String accessKey = optText(accessKeyParam);
        String secretKey = optText(secretKeyParam);
        String sessionToken = optText(sessionTokenParam);
        String roleArn = optText(roleArnParam);

        // The access key and secret key only work as a pair.
        if ((accessKey == null) != (secretKey == null)) {
            // Example: -srcAwsAccessKey without -srcAwsSecretKey is refused, and so is the
            // reverse. A session token or role ARN on its own passes this check.
            throw new CLIProcessingException("-" + accessKeyParam + " and -" + secretKeyParam
                + " must be given together");
        }

        // Only given values are set, so on update an absent region or key stays unset in the
        // request.
        OchAwsConf.Builder aws = OchAwsConf.newBuilder();
        if (region != null) {
            aws.setAwsRegion(region);
        }
        if (accessKey != null) {
            aws.setAwsAccessKey(accessKey);
        }
        if (secretKey != null) {
            aws.setAwsSecretKey(secretKey);
        }
        if (sessionToken != null) {
            aws.setAwsSessionToken(sessionToken);
        }
        if (roleArn != null) {
            // Checked only when a role ARN was given; a credential set that uses keys alone skips
            // the pattern.
            validateRoleArn(roleArn, roleArnParam);
            aws.setRoleArn(roleArn);
        }
        return aws.build();
    }

    /** An IAM role ARN: arn:aws:iam::<12-digit account id>:role/<role name>. */
    private static final Pattern IAM_ROLE_ARN_PATTERN =
        Pattern.compile("^arn:aws:iam::\\d{12}:role/.+$");

    /**
     * Example: "arn:aws:iam::123456789012:role/copier" matches. "arn:aws:iam::12345:role/x" fails
     * on the account length, and an "arn:aws:sqs:..." value fails with the SQS hint appended to
     * the message.
     */
    private void validateRoleArn(String roleArn, String paramName) throws Exception {
        if (!IAM_ROLE_ARN_PATTERN.matcher(roleArn).matches()) {
            // Point out the common mistake of passing the SQS queue ARN.
            String hint = roleArn.startsWith("arn:aws:sqs:")
                    ? " (this is an SQS queue ARN, not an IAM role ARN)" : "";
            throw new CLIProcessingException("-" + paramName + " '" + roleArn + "' is not a valid IAM"
                + " role ARN" + hint + "; expected arn:aws:iam::<account-id>:role/<role-name>");
        }
    }

    /** Builds a DataFabric client block from whichever of its parameters were given. */
    private CLDBProto.OchDfConf buildDfConf(String accessKeyParam, String secretKeyParam,
                                      String endpointParam, String chainCAParam) throws Exception {
        // Fields are set only when given, which lets an update change, say, just the endpoint.
        OchDfConf.Builder df = OchDfConf.newBuilder();
        String accessKey = optText(accessKeyParam);
        String secretKey = optText(secretKeyParam);
        String endpoint  = optText(endpointParam);
        String chainCA   = optText(chainCAParam);
        if (accessKey != null) df.setAccessKey(accessKey);
        if (secretKey != null) df.setSecretKey(secretKey);
        if (endpoint  != null) df.setEndpoint(endpoint);
        // The certificate is checked here in whichever mode the flag selects. The mode is stored
        // beside the chain so the reader knows how to interpret the value.
        if (chainCA   != null) {
            // In inline mode the value is the PEM chain itself; otherwise it is a path on the
            // copier node.
            boolean inline = isContentInline();
            if (inline) {
                validateChainCAContent(chainCA, chainCAParam);
            } else {
                validateChainCAFile(chainCA, chainCAParam);
            }
            // isContentInline is written only together with a chain CA, so an update that changes
            // just the keys leaves the stored mode untouched.
            df.setChainCA(chainCA);
            df.setIsContentInline(inline);
        }
        return df.build();
    }

    /**
     * Absent means false, so paths are the default interpretation.
     */
    private boolean isContentInline() throws Exception {
        return isParamPresent(PARAM_IS_CONTENT_INLINE) && getParamBooleanValue(PARAM_IS_CONTENT_INLINE, 0);
    }

    /** An inline certificate must contain a PEM block. */
    private static void validateChainCAContent(String chainCA, String param)
            throws CLIProcessingException {
        // Tests only for both markers somewhere in the value; an inline value without either is
        // refused with a hint to drop the flag.
        if (!chainCA.contains("-----BEGIN") || !chainCA.contains("-----END")) {
            throw new CLIProcessingException("-" + param + " must hold the PEM certificate chain itself when"
                + " -" + PARAM_IS_CONTENT_INLINE + " is true, but no '-----BEGIN ...-----' block was found;"
                + " drop -" + PARAM_IS_CONTENT_INLINE + " to pass a file path instead");
        }
    }

    /**
     * Checks a certificate chain file on this host: it must exist and not be a directory, and
     * if it can be read it must contain a PEM block.
     */
    private static void validateChainCAFile(String chainCA, String param) throws CLIProcessingException {
        // Reject a malformed path as a usage error rather than a raw runtime exception.
        Path path;
        // Paths.get throws InvalidPathException for strings the default file system cannot form
        // into a path; it is converted so the user gets a usage error.
        try {
            path = Paths.get(chainCA);
        } catch (InvalidPathException e) {
            throw new CLIProcessingException("-" + param + " '" + chainCA + "' is not a valid path: "
                + e.getMessage(), e);
        }
        // The check runs on the host executing this command, and the message names that host, so
        // the user knows where the file was looked for.
        if (!Files.exists(path)) {
            throw new CLIProcessingException("-" + param + " '" + chainCA + "' does not exist on "
                + localHostname() + ". The copier reads this path on the node it runs on, so the "
                + "certificate must be staged there; pass -" + PARAM_IS_CONTENT_INLINE + " true with the "
                + "PEM contents instead when the file cannot be placed on that node.");
        }
        if (Files.isDirectory(path)) {
            throw new CLIProcessingException("-" + param + " '" + chainCA + "' is a directory,"
                + " not a certificate file");
        }
        // An unreadable file is accepted without checking its contents.
        if (!Files.isReadable(path)) {
            // Unreadable files and read failures below both end the check early without an error,
            // so a present file the CLI cannot read is accepted.
            return;
        }
        String contents;
        try {
            contents = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return;
        }
        // The same marker test as for inline content, applied to the file's text decoded as UTF-8.
        if (!contents.contains("-----BEGIN") || !contents.contains("-----END")) {
            throw new CLIProcessingException("-" + param + " '" + chainCA + "' is not a PEM certificate"
                + " chain: no '-----BEGIN ...-----' block was found in it");
        }
    }

    /**
     * Used only in the missing-file message; a lookup failure falls back to the phrase "this
     * node".
     */
    private static String localHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "this node";
        }
    }

    // The grammar a -bucketMap entry is read by; the error messages repeat it.
    private static final String BUCKET_MAP_SYNTAX = "-" + PARAM_BUCKET_MAP + " entries must be comma-separated "
        + "<sourceBucket>:<destBucket>[:<rules>] entries; <sourceBucket> and <destBucket> are both required and "
        + "must be given together, <rules> is optional and is a file path unless -" + PARAM_IS_CONTENT_INLINE
        + " is set, in which case it is the rules JSON itself";

    /**
     * Builds the bucket map from -bucketMap.
     *
     * Entries are split on top-level commas and colons only, so commas and colons inside inline
     * rules JSON (strings, objects, arrays) do not split an entry. Everything after the second
     * colon is the rules.
     */
    private List<CLDBProto.OchBucketMap> buildBucketMap() throws Exception {
        // Example: "src1:dst1,src2:dst2:/path/rules2.json" yields two mappings, the second with
        // rules read from that path. With no -bucketMap an empty list is returned, and
        // buildCopierConf then adds no mappings.
        List<CLDBProto.OchBucketMap> result = new ArrayList<>();
        String bucketMap = optText(PARAM_BUCKET_MAP);
        if (bucketMap == null) {
            return result;
        }
        Set<String> seen = new HashSet<>();
        // Splitting on top-level commas keeps a comma inside inline rules JSON, as in
        // "s:d:{\"rules\":[{...},{...}]}", within its own entry.
        for (String entry : splitTopLevel(bucketMap, ',')) {
            String spec = entry.trim();
            if (spec.isEmpty()) {
                continue;
            }
            // A result of -1 (no colon, as in "src") or 0 (leading colon, as in ":dst") both fail
            // with the same message.
            int firstColon = indexOfTopLevel(spec, ':', 0);
            if (firstColon <= 0) {
                throw new CLIProcessingException("-" + PARAM_BUCKET_MAP + " entry '" + spec + "' has no destination bucket. "
                    + BUCKET_MAP_SYNTAX);
            }
            // Searching from after the first colon finds the second. In
            // "src2:dst2:/path/rules2.json" the colons are at 4 and 9, so the rules are everything
            // from index 10.
            int secondColon = indexOfTopLevel(spec, ':', firstColon + 1);
            String srcBucket = spec.substring(0, firstColon).trim();
            String dstBucket = (secondColon < 0
                ? spec.substring(firstColon + 1) : spec.substring(firstColon + 1, secondColon)).trim();
            String rules = secondColon < 0 ? null : spec.substring(secondColon + 1).trim();
            // Catches entries like "src:" or " : dst", whose parts are empty after trimming.
            if (srcBucket.isEmpty() || dstBucket.isEmpty()) {
                throw new CLIProcessingException("-" + PARAM_BUCKET_MAP + " entry '" + spec + "' is missing a bucket name. "
                    + BUCKET_MAP_SYNTAX);
            }
            // Bucket names are checked before the rules field, so "a/b:dst:" reports the slash
            // rather than the empty rules.
            validateBucketName(srcBucket, "source", spec);
            validateBucketName(dstBucket, "destination", spec);
            // "src:dst:" has a second colon with nothing after it, which is refused rather than
            // read as no rules.
            if (rules != null && rules.isEmpty()) {
                throw new CLIProcessingException("-" + PARAM_BUCKET_MAP + " entry '" + spec + "' has an empty rules "
                    + "field; omit the trailing ':' if this bucket has no replication rules");
            }
            // Duplicates are detected on the trimmed, case-sensitive source name. Several sources
            // may share one destination.
            if (!seen.add(srcBucket)) {
                throw new CLIProcessingException("-" + PARAM_BUCKET_MAP + " lists source bucket '" + srcBucket
                    + "' more than once");
            }
            OchBucketMap.Builder bm = OchBucketMap.newBuilder()
                .setSourceBucket(srcBucket)
                .setDestBucket(dstBucket);
            if (rules != null) {
                // The rules are validated against this entry's own destination bucket, so each
                // entry's rules must target its own mapping.
                bm.setRulesJson(replicationRules(rules, srcBucket, dstBucket));
            }
            result.add(bm.build());
        }
        return result;
    }

    /** Splits on {@code separator} wherever it stands outside JSON strings, objects and arrays. */
    private static List<String> splitTopLevel(String value, char separator) {
        // Example: "s1:d1,s2:d2:{\"r\":[1,2]}" splits into "s1:d1" and "s2:d2:{\"r\":[1,2]}",
        // because the scan jumps over the braced value as one unit.
        List<String> parts = new ArrayList<>();
        int start = 0;
        int i = 0;
        while (i < value.length()) {
            // at is either i itself or the last index of a quoted string or bracketed value
            // starting at i. A separator can only be matched at a position that was not jumped
            // over.
            int at = skipToTopLevel(value, i);
            if (at < value.length() && value.charAt(at) == separator) {
                parts.add(value.substring(start, at));
                start = at + 1;
            }
            i = at + 1;
        }
        // The final segment is always added, so a trailing comma produces an empty last part
        // (skipped by buildBucketMap), and an empty input produces one empty part.
        parts.add(value.substring(start));
        return parts;
    }

    /**
     * Same scan as splitTopLevel but stops at the first top-level match at or after from,
     * returning -1 if there is none.
     */
    private static int indexOfTopLevel(String value, char separator, int from) {
        int i = from;
        while (i < value.length()) {
            int at = skipToTopLevel(value, i);
            if (at < value.length() && value.charAt(at) == separator) {
                return at;
            }
            i = at + 1;
        }
        return -1;
    }

    /**
     * If a JSON string, object or array starts at {@code i}, returns the index of its last
     * character; otherwise returns {@code i}.
     */
    private static int skipToTopLevel(String value, int i) {
        // Every position the callers visit passes through here, so a quote or opening bracket
        // anywhere in the value starts a skipped span, not only at the start of a field.
        char c = value.charAt(i);
        if (c == '"') {
            return endOfJsonString(value, i);
        }
        if (c == '{' || c == '[') {
            // Depth starts at 0 and the first iteration sees the opening character itself, raising
            // it to 1. Any closing brace or bracket lowers it, whichever kind opened. Example: for
            // {"a":"}"} the quoted brace is skipped as part of a string, and the outer brace at
            // index 8 is returned.
            int depth = 0;
            while (i < value.length()) {
                char ch = value.charAt(i);
                if (ch == '"') {
                    i = endOfJsonString(value, i);
                } else if (ch == '{' || ch == '[') {
                    depth++;
                } else if (ch == '}' || ch == ']') {
                    if (--depth <= 0) {
                        return i;
                    }
                }
                i++;
            }
            // An unclosed value runs to the end of the input. Callers treat value.length() as no
            // match and stop scanning, so the rest stays in the current segment.
            return value.length();
        }
        return i;
    }

    /**
     * Starts after the opening quote. Example: in "a\"b" the backslash makes the escaped quote get
     * skipped, and the index of the final quote is returned.
     */
    private static int endOfJsonString(String value, int i) {
        for (int j = i + 1; j < value.length(); j++) {
            char ch = value.charAt(j);
            if (ch == '\\') {
                j++; // skip the escaped character
            } else if (ch == '"') {
                return j;
            }
        }
        return value.length(); // unterminated: take the rest, and let the JSON check name it
    }

    /** A bucket name cannot contain '/'. */
    private void validateBucketName(String bucket, String role, String spec) throws CLIProcessingException {
        // Only the slash is checked here, which also catches a rules path placed where a bucket
        // name belongs, as in "src:/path/rules.json".
        if (bucket.indexOf('/') >= 0) {
            throw new CLIProcessingException("-" + PARAM_BUCKET_MAP + " entry '" + spec + "' uses '" + bucket
                + "' as the " + role + " bucket, but a bucket name cannot contain '/'. " + BUCKET_MAP_SYNTAX);
        }
    }

    /**
     * Rejects a mapping of a bucket onto itself when the source and destination endpoints are
     * the same.
     */
    private void rejectSelfReplication(List<CLDBProto.OchBucketMap> bucketMaps) throws Exception {
        // Both endpoints come from this command line, so the check applies only when both are
        // given in the same invocation; an update that gives only -bucketMap skips it.
        String srcEndpoint = optText(PARAM_SRC_ENDPOINT);
        String dstEndpoint = optText(PARAM_DST_ENDPOINT);
        boolean sameEndpoint = srcEndpoint != null && dstEndpoint != null
            && normalizeEndpoint(srcEndpoint).equals(normalizeEndpoint(dstEndpoint));
        if (!sameEndpoint) {
            return;
        }
        // Bucket names are compared exactly, with case preserved, unlike the endpoints.
        for (CLDBProto.OchBucketMap bm : bucketMaps) {
            if (bm.getSourceBucket().equals(bm.getDestBucket())) {
                throw new CLIProcessingException("-" + PARAM_BUCKET_MAP + " entry '"
                    + bm.getSourceBucket() + ":" + bm.getDestBucket() + "' replicates a bucket onto"
                    + " itself: source and destination name the same bucket, and -" + PARAM_SRC_ENDPOINT
                    + " and -" + PARAM_DST_ENDPOINT + " are both '" + srcEndpoint + "'");
            }
        }
    }

    /**
     * Trims, drops any number of trailing slashes, then lowercases with a fixed locale; the scheme
     * and port are kept as part of the comparison.
     */
    private static String normalizeEndpoint(String endpoint) {
        String value = endpoint.trim();
        while (value.endsWith("/")) {
            // drop trailing slashes
            value = value.substring(0, value.length() - 1);
        }
        return value.toLowerCase(Locale.ENGLISH);
    }

    /** Reads the rules (inline or from a file) and validates them before they reach CLDB. */
    private String replicationRules(String rules, String srcBucket, String destBucket) throws Exception {
        // The same flag decides whether rules and chain CA values are content or paths, so both
        // follow one interpretation within a command.
        boolean inline = isContentInline();
        // The label chosen here is threaded into every validation message, so the user can tell
        // whether the inline text or a named file failed.
        String rulesJson = inline ? rules : readRulesFile(rules);
        String source = inline ? "inline rules" : "rules file " + rules;
        validateReplicationRules(rulesJson, source, srcBucket, destBucket);
        return rulesJson;
    }

    /**
     * Validates replication rules: strict JSON syntax, an object with a non-empty "rules" array of
     * objects, every rule's destination.bucket equal to the mapped destination bucket, and no two
     * enabled rules with the same priority.
     */
    static void validateReplicationRules(String rulesJson, String source, String srcBucket, String destBucket)
            throws CLIProcessingException {
        // Syntax is checked with json-smart first, using the mode flags given to its constructor,
        // before org.json is used to navigate the structure.
        checkJsonSyntax(rulesJson, source, srcBucket);

        JSONArray ruleArray;
        // getJSONArray fails both for a missing "rules" key and for a "rules" value that is not an
        // array; either becomes the same usage error.
        try {
            ruleArray = new JSONObject(rulesJson).getJSONArray("rules");
        } catch (JSONException e) {
            // not an object, or no "rules" array
            throw new CLIProcessingException(source + " for source bucket '" + srcBucket
                + "' must be a JSON object of the form {\"rules\": [...]}: " + e.getMessage(), e);
        }
        // An empty array is refused, so a mapping either has at least one rule or leaves the rules
        // out entirely.
        if (ruleArray.length() == 0) {
            throw new CLIProcessingException(source + " for source bucket '" + srcBucket
                + "' has an empty \"rules\" array");
        }
        // All entries are type-checked before any destination check, so a later loop can call
        // getJSONObject without failing on a non-object entry.
        for (int i = 0; i < ruleArray.length(); i++) {
            if (!(ruleArray.get(i) instanceof JSONObject)) {
                throw new CLIProcessingException(source + " for source bucket '" + srcBucket
                    + "' has a \"rules\" entry at index " + i + " that is not a JSON object");
            }
        }

        for (int i = 0; i < ruleArray.length(); i++) {
            JSONObject rule = ruleArray.getJSONObject(i);
            JSONObject destination = rule.optJSONObject("destination");
            // A missing destination object or bucket reads as empty and always fails the
            // comparison, since the mapped destination bucket is never empty at this point.
            String ruleDest = destination == null ? "" : destination.optString("bucket", "");
            // An exact string match is required. For example, a rule with
            // "destination":{"bucket":"dst1"} passes only for a mapping to dst1.
            if (destBucket.equals(ruleDest)) {
                continue;
            }
            String id = rule.optString("id", "");
            throw new CLIProcessingException(source + " for source bucket '" + srcBucket + "' has a rule "
                + (id.isEmpty() ? "at index " + i : "'" + id + "'")
                + (ruleDest.isEmpty() ? " with no destination.bucket" : " whose destination.bucket is '" + ruleDest + "'")
                + ", but the mapping sends '" + srcBucket + "' to '" + destBucket
                + "'; every rule must replicate to the mapped destination bucket");
        }

        // Maps each priority already seen to the label of the rule that used it, so the error can
        // name both rules.
        Map<Integer, String> seenPriority = new HashMap<>();
        for (int i = 0; i < ruleArray.length(); i++) {
            JSONObject rule = ruleArray.getJSONObject(i);
            // Only an exact "Enabled" status counts; rules with any other status, or none, may
            // repeat priorities freely.
            if (!"Enabled".equals(rule.optString("status", ""))) {
                continue;
            }
            // A missing priority reads as 0. Example: enabled rule A with priority 1, enabled rule
            // B with no priority (0) and disabled rule C with priority 1 pass. Adding enabled rule
            // D with priority 1 fails, naming D and A.
            int priority = rule.optInt("priority", 0);
            String id = rule.optString("id", "");
            String label = id.isEmpty() ? "at index " + i : "'" + id + "'";
            String prevLabel = seenPriority.get(priority);
            if (prevLabel != null) {
                throw new CLIProcessingException(source + " for source bucket '" + srcBucket + "' has rule " + label
                    + " and rule " + prevLabel + " both with priority " + priority
                    + ": duplicate priority among enabled rules");
            }
            seenPriority.put(priority, label);
        }
    }

    private static void checkJsonSyntax(String rulesJson, String source, String srcBucket)
            throws CLIProcessingException {
        try {
            // Only the parse result matters; the parsed value is discarded, and any ParseException
            // becomes a usage error naming the source and bucket.
            new JSONParser(656).parse(rulesJson);
        } catch (ParseException e) {
            throw new CLIProcessingException(source + " for source bucket '" + srcBucket
                + "' is not valid JSON: " + e.getMessage(), e);
        }
    }

    /**
     * Unlike validateChainCAFile, every failure here is an error, including an unreadable file,
     * because the rules content is needed to build the request.
     */
    private String readRulesFile(String rulesFile) throws CLIProcessingException {
        Path path;
        try {
            path = Paths.get(rulesFile);
        } catch (InvalidPathException e) {
            throw new CLIProcessingException("rules file path '" + rulesFile
                + "' is not a valid path: " + e.getMessage(), e);
        }
        if (!Files.exists(path)) {
            throw new CLIProcessingException("rules file '" + rulesFile + "' does not exist");
        }
        if (Files.isDirectory(path)) {
            throw new CLIProcessingException("rules file '" + rulesFile + "' is a directory, not a file");
        }
        // The message names the JVM's user.name so the user can see which account lacked read
        // access.
        if (!Files.isReadable(path)) {
            throw new CLIProcessingException("rules file '" + rulesFile + "' is not readable by user "
                + System.getProperty("user.name"));
        }
        String contents;
        try {
            contents = new String(Files.readAllBytes(path),
                StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new CLIProcessingException("failed to read rules file '" + rulesFile + "': " + e, e);
        }
        // A file holding only whitespace is refused here with a clearer message than the JSON
        // syntax check would give.
        if (contents.trim().isEmpty()) {
            throw new CLIProcessingException("rules file '" + rulesFile
                + "' is empty; it must contain a JSON object of the form {\"rules\": [...]}");
        }
        return contents;
    }

    /**
     * The name is sent as given. Whether the copier exists is decided by CLDB, and its status and
     * message are passed through.
     */
    private CommandOutput deleteCopier() throws Exception {
        CommandOutput output = new CommandOutput();
        OutputHierarchy oh = new OutputHierarchy();
        output.setOutput(oh);

        String name = requiredText(PARAM_NAME);
        DeleteOchCopierRequest req = DeleteOchCopierRequest.newBuilder()
            .setName(name)
            .setCreds(getUserCredentials())
            .build();

        byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
            Common.MapRProgramId.CldbProgramId.getNumber(),
            CLDBProto.CLDBProg.DeleteOchCopierProc.getNumber(),
            req, DeleteOchCopierResponse.class);

        if (data == null) {
            oh.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
            return output;
        }

        DeleteOchCopierResponse resp = DeleteOchCopierResponse.parseFrom(data);
        if (resp.getStatus() != 0) {
            oh.addError(new OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
        } else {
            addResult(oh, name, "Successfully deleted och-instance '" + name + "'");
            output.setNodeOrder(RESULT_NODE_ORDER);
        }
        return output;
    }

    /**
     * Same request shape as delete. Success only means CLDB accepted the request; the running
     * state is shown by list, info and stats.
     */
    private CommandOutput startCopier() throws Exception {
        CommandOutput output = new CommandOutput();
        OutputHierarchy oh = new OutputHierarchy();
        output.setOutput(oh);

        String name = requiredText(PARAM_NAME);
        StartOchCopierRequest req = StartOchCopierRequest.newBuilder()
            .setName(name)
            .setCreds(getUserCredentials())
            .build();

        byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
            Common.MapRProgramId.CldbProgramId.getNumber(),
            CLDBProto.CLDBProg.StartOchCopierProc.getNumber(),
            req, StartOchCopierResponse.class);

        if (data == null) {
            oh.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
            return output;
        }

        StartOchCopierResponse resp = StartOchCopierResponse.parseFrom(data);
        if (resp.getStatus() != 0) {
            oh.addError(new OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
        } else {
            addResult(oh, name, "Successfully started och-instance '" + name + "'");
            output.setNodeOrder(RESULT_NODE_ORDER);
        }
        return output;
    }

    /**
     * Mirrors startCopier with the stop procedure and message.
     */
    private CommandOutput stopCopier() throws Exception {
        CommandOutput output = new CommandOutput();
        OutputHierarchy oh = new OutputHierarchy();
        output.setOutput(oh);

        String name = requiredText(PARAM_NAME);
        StopOchCopierRequest req = StopOchCopierRequest.newBuilder()
            .setName(name)
            .setCreds(getUserCredentials())
            .build();

        byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
            Common.MapRProgramId.CldbProgramId.getNumber(),
            CLDBProto.CLDBProg.StopOchCopierProc.getNumber(),
            req, StopOchCopierResponse.class);

        if (data == null) {
            oh.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
            return output;
        }

        StopOchCopierResponse resp = StopOchCopierResponse.parseFrom(data);
        if (resp.getStatus() != 0) {
            oh.addError(new OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
        } else {
            addResult(oh, name, "Successfully stopped och-instance '" + name + "'");
            output.setNodeOrder(RESULT_NODE_ORDER);
        }
        return output;
    }

    /**
     * The request carries no name, so it asks for every copier; infoCopier uses the same procedure
     * with a name filter.
     */
    private CommandOutput listCopiers() throws Exception {
        CommandOutput output = new CommandOutput();
        OutputHierarchy oh = new OutputHierarchy();
        output.setOutput(oh);

        ListOchCopiersRequest req = ListOchCopiersRequest.newBuilder()
            .setCreds(getUserCredentials())
            .build();

        byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
            Common.MapRProgramId.CldbProgramId.getNumber(),
            CLDBProto.CLDBProg.ListOchCopiersProc.getNumber(),
            req, ListOchCopiersResponse.class);

        if (data == null) {
            oh.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
            return output;
        }

        ListOchCopiersResponse resp = ListOchCopiersResponse.parseFrom(data);
        if (resp.getStatus() != 0) {
            // Unlike the other subcommands, a failed list shows a fixed message instead of CLDB's
            // error text.
            oh.addError(new OutputHierarchy.OutputError(resp.getStatus(), "list failed"));
            return output;
        }

        // Rows appear in the order CLDB returns them; no sorting is applied.
        for (CLDBProto.OchCopierConf c : resp.getCopiersList()) {
            OutputHierarchy.OutputNode node = new OutputHierarchy.OutputNode();
            node.addChild(new OutputHierarchy.OutputNode("name", c.getName()));
            // "assignedNode" is the configured placement, "liveNode" where the copier actually runs.
            node.addChild(new OutputHierarchy.OutputNode("assignedNode", c.getNode()));
            node.addChild(new OutputHierarchy.OutputNode("liveNode", liveNode(c)));
            node.addChild(new OutputHierarchy.OutputNode("preferredNode", c.getPreferredNode()));
            // Fields that are not set are shown as empty strings so that every row has the same
            // columns.
            node.addChild(new OutputHierarchy.OutputNode("moveToNode", c.hasMoveToNode() ? c.getMoveToNode() : ""));
            node.addChild(new OutputHierarchy.OutputNode("placementPolicy", c.getPlacementPolicy().name()));
            node.addChild(new OutputHierarchy.OutputNode("running", c.getRunning()));
            node.addChild(new OutputHierarchy.OutputNode("bucketCount", c.getBucketMapCount()));
            oh.addNode(node);
        }
        // The notice replaces the table only when there are no rows; with rows, the node order
        // fixes the column order.
        if (resp.getCopiersCount() == 0) {
            addNotice(oh, "No och-instances configured.");
        } else {
            output.setNodeOrder(LIST_NODE_ORDER);
        }
        return output;
    }

    // Shows runtime stats for one copier (-name) or all; an empty result is reported as a notice,
    // not an error.
    private CommandOutput stats() throws Exception {
        // Both with and without -name, the reply is handled as a list of stats entries.
        CommandOutput output = new CommandOutput();
        OutputHierarchy oh = new OutputHierarchy();
        output.setOutput(oh);

        GetOchStatsRequest.Builder req = GetOchStatsRequest.newBuilder()
            .setCreds(getUserCredentials());
        boolean singleCopier = false;
        // Presence is tested first because -name is optional here; requiredText then refuses a
        // name that was given but blank.
        if (isParamPresent(PARAM_NAME)) {
            req.setName(requiredText(PARAM_NAME));
            singleCopier = true;
        }

        byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
            Common.MapRProgramId.CldbProgramId.getNumber(),
            CLDBProto.CLDBProg.GetOchStatsProc.getNumber(),
            req.build(), GetOchStatsResponse.class);

        if (data == null) {
            oh.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
            return output;
        }

        GetOchStatsResponse resp = GetOchStatsResponse.parseFrom(data);
        if (resp.getStatus() != 0) {
            oh.addError(new OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
            return output;
        }
        for (CLDBProto.OchCopierStats s : resp.getStatsList()) {
            OutputHierarchy.OutputNode node = new OutputHierarchy.OutputNode();
            node.addChild(new OutputHierarchy.OutputNode("name", s.getName()));
            node.addChild(new OutputHierarchy.OutputNode("liveNode", s.getActiveNode()));
            node.addChild(new OutputHierarchy.OutputNode("running", s.getRunning()));
            node.addChild(statsNode(s));
            oh.addNode(node);
        }
        // An empty result is shown as a notice, not an error, worded around the name when one was
        // requested.
        if (resp.getStatsCount() == 0) {
            if (singleCopier) {
                addResult(oh, requiredText(PARAM_NAME), "No stats available for och-instance '"
                    + requiredText(PARAM_NAME) + "'.");
                output.setNodeOrder(RESULT_NODE_ORDER);
            } else {
                addNotice(oh, "No stats available.");
            }
        } else {
            output.setNodeOrder(STATS_NODE_ORDER);
        }
        return output;
    }

    /**
     * Renders the full configuration and runtime stats of one copier as a single record.
     * Only fields that are set are shown; secrets are not returned by CLDB.
     */
    private CommandOutput infoCopier() throws Exception {
        // Makes two requests: the configuration via the list procedure, then the stats via
        // appendStats.
        CommandOutput output = new CommandOutput();
        OutputHierarchy oh = new OutputHierarchy();
        output.setOutput(oh);

        String name = requiredText(PARAM_NAME);

        // The name filter narrows the reply, but the copier is still picked by an exact name match
        // below.
        ListOchCopiersRequest req = ListOchCopiersRequest.newBuilder()
            .setCreds(getUserCredentials())
            .setName(name)
            .build();

        byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
            Common.MapRProgramId.CldbProgramId.getNumber(),
            CLDBProto.CLDBProg.ListOchCopiersProc.getNumber(),
            req, ListOchCopiersResponse.class);

        if (data == null) {
            oh.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
            return output;
        }

        ListOchCopiersResponse resp = ListOchCopiersResponse.parseFrom(data);
        // Status 2 (not found) falls through to the "copier not found" error below.
        if (resp.getStatus() != 0 && resp.getStatus() != 2) {
            oh.addError(new OutputHierarchy.OutputError(resp.getStatus(), "info failed"));
            return output;
        }
        // Pick the copier with exactly this name.
        CLDBProto.OchCopierConf conf = null;
        // break keeps the first exact match, so a reply that also contains other copiers still
        // shows only the one requested.
        for (CLDBProto.OchCopierConf c : resp.getCopiersList()) {
            if (name.equals(c.getName())) {
                conf = c;
                break;
            }
        }
        if (conf == null) {
            oh.addError(new OutputHierarchy.OutputError(2, "copier not found: " + name));
            return output;
        }

        OutputHierarchy.OutputNode node = new OutputHierarchy.OutputNode();
        put(node, "name", conf.hasName(), conf.getName());
        put(node, "assignedNode", conf.hasNode(), conf.getNode());
        // Always shown, with a placeholder when the copier is not loaded anywhere, unlike the
        // fields around it, which are omitted when unset.
        put(node, "liveNode", true, liveNode(conf).isEmpty() ? "<not loaded on any node>" : liveNode(conf));
        put(node, "preferredNode", conf.hasPreferredNode(), conf.getPreferredNode());
        put(node, "moveToNode", conf.hasMoveToNode(), conf.getMoveToNode());
        put(node, "placementPolicy", conf.hasPlacementPolicy(), conf.getPlacementPolicy().name());
        node.addChild(new OutputHierarchy.OutputNode("running", conf.getRunning()));
        node.addChild(new OutputHierarchy.OutputNode("isSQSListener", conf.getIsSQSListener()));
        if (conf.hasSqsConfig()) {
            OchSqsConf sqs = conf.getSqsConfig();
            OutputHierarchy.OutputNode sqsNode = new OutputHierarchy.OutputNode("sqsConfig");
            put(sqsNode, "queueUrl", sqs.hasQueueUrl(), sqs.getQueueUrl());
            if (sqs.hasAwsConfig()) {
                putAws(sqsNode, sqs.getAwsConfig());
            }
            putGroup(node, sqsNode);
        }
        // A Kafka block with no topics is omitted, as is any topic list left empty.
        if (conf.hasKafkaConfig() && conf.getKafkaConfig().getTopicsCount() > 0) {
            OutputHierarchy.OutputNode kafkaNode = new OutputHierarchy.OutputNode("kafkaConfig");
            for (String topic : conf.getKafkaConfig().getTopicsList()) {
                OutputHierarchy.OutputNode topicNode = new OutputHierarchy.OutputNode("topics", topic);
                topicNode.setTreatSingleChildAsPeer(true);
                kafkaNode.addChild(topicNode);
            }
            putGroup(node, kafkaNode);
        }
        if (conf.hasSourceClient()) {
            OchSourceClientConf src = conf.getSourceClient();
            OutputHierarchy.OutputNode srcNode = new OutputHierarchy.OutputNode("sourceClient");
            srcNode.addChild(new OutputHierarchy.OutputNode("isAWS", src.getIsAWS()));
            if (src.hasAwsConfig()) {
                putAws(srcNode, src.getAwsConfig());
            }
            if (src.hasDfConfig()) {
                putDf(srcNode, src.getDfConfig());
            }
            putGroup(node, srcNode);
        }
        // The destination is shown only through its dfConfig, since that is the only destination
        // kind this code builds.
        if (conf.hasDestClient() && conf.getDestClient().hasDfConfig()) {
            OutputHierarchy.OutputNode dstNode = new OutputHierarchy.OutputNode("destClient");
            putDf(dstNode, conf.getDestClient().getDfConfig());
            putGroup(node, dstNode);
        }
        node.addChild(new OutputHierarchy.OutputNode("enableMultipart", conf.getEnableMultipart()));
        node.addChild(new OutputHierarchy.OutputNode("multipartThreshold", conf.getMultipartThreshold()));
        node.addChild(new OutputHierarchy.OutputNode("multipartSize", conf.getMultipartSize()));
        node.addChild(new OutputHierarchy.OutputNode("multipartConcurrency", conf.getMultipartConcurrency()));
        node.addChild(new OutputHierarchy.OutputNode("isAuditEnabled", conf.getIsAuditEnabled()));
        // One group per mapping.
        for (CLDBProto.OchBucketMap bm : conf.getBucketMapList()) {
            OutputHierarchy.OutputNode bmNode = new OutputHierarchy.OutputNode("bucketMap");
            put(bmNode, "sourceBucket", bm.hasSourceBucket(), bm.getSourceBucket());
            put(bmNode, "destBucket", bm.hasDestBucket(), bm.getDestBucket());
            if (bm.hasRulesJson() && !bm.getRulesJson().isEmpty()) {
                putRules(bmNode, bm.getRulesJson());
            }
            bmNode.setTreatSingleChildAsPeer(true);
            putGroup(node, bmNode);
        }
        // Added last, matching INFO_NODE_ORDER. A stats failure does not fail the info command; it
        // only changes what this field shows.
        appendStats(node, name);
        oh.addNode(node);

        output.setNodeOrder(INFO_NODE_ORDER);
        return output;
    }

    /**
     * Fetches the copier's stats and appends them under "stats"; if they cannot be fetched a
     * placeholder text is appended instead.
     */
    private void appendStats(OutputHierarchy.OutputNode parent, String name) {
        // Every failure is caught and turned into placeholder text, so the configuration record
        // built before this call is always returned.
        try {
            GetOchStatsRequest req = GetOchStatsRequest.newBuilder()
                .setCreds(getUserCredentials())
                .setName(name)
                .build();
            byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
                Common.MapRProgramId.CldbProgramId.getNumber(),
                CLDBProto.CLDBProg.GetOchStatsProc.getNumber(),
                req, GetOchStatsResponse.class);
            if (data == null) {
                parent.addChild(new OutputHierarchy.OutputNode("stats", "<unavailable: could not reach CLDB>"));
                return;
            }
            GetOchStatsResponse resp = GetOchStatsResponse.parseFrom(data);
            // A non-zero status and an empty list are treated alike, both as no stats yet.
            if (resp.getStatus() != 0 || resp.getStatsCount() == 0) {
                parent.addChild(new OutputHierarchy.OutputNode("stats", "<no stats reported yet>"));
                return;
            }
            // Only the first entry is used; the request named a single copier.
            parent.addChild(statsNode(resp.getStats(0)));
        } catch (Exception e) {
            // Any exception, including a credential or parse failure, is reduced to its message
            // inside the placeholder.
            parent.addChild(new OutputHierarchy.OutputNode("stats", "<unavailable: " + e.getMessage() + ">"));
        }
    }

    /** The runtime stats of one copier, under one "stats" node. */
    private static OutputHierarchy.OutputNode statsNode(CLDBProto.OchCopierStats s) {
        // The counters are added unconditionally, so a missing value shows as its protobuf
        // default. Only lastUpdatedMs is omitted when it is not set.
        OutputHierarchy.OutputNode stats = new OutputHierarchy.OutputNode("stats");
        stats.addChild(new OutputHierarchy.OutputNode("activeWorkers", s.getActiveWorkers()));
        stats.addChild(new OutputHierarchy.OutputNode("objectsCopied", s.getObjectsCopied()));
        stats.addChild(new OutputHierarchy.OutputNode("objectsFailed", s.getObjectsFailed()));
        stats.addChild(new OutputHierarchy.OutputNode("eventsProcessed", s.getEventsProcessed()));
        stats.addChild(new OutputHierarchy.OutputNode("eventsRemaining", s.getEventsRemaining()));
        stats.addChild(new OutputHierarchy.OutputNode("avgLatencyMs", s.getAvgLatencyMs()));
        // NaN and infinity are reported as 0.
        stats.addChild(new OutputHierarchy.OutputNode("throughputBps", jsonSafeDouble(s.getThroughputBps())));
        if (s.hasLastUpdatedMs()) {
            stats.addChild(new OutputHierarchy.OutputNode("lastUpdatedMs", s.getLastUpdatedMs()));
        }
        return stats;
    }

    /** The node the copier is currently running on, or empty. */
    private static String liveNode(CLDBProto.OchCopierConf c) {
        // Empty when no active node is set; list shows that as blank, and info replaces it with a
        // placeholder.
        return c.hasActiveNode() ? c.getActiveNode() : "";
    }

    /**
     * Adds the rules as a JSON object; if they do not parse, adds them as text with whitespace
     * collapsed.
     */
    private static void putRules(OutputHierarchy.OutputNode parent, String rulesJson) {
        // Example: valid rules appear as a nested object. Text that does not parse, such as "{ \n
        // bad", is shown on one line as "{ bad".
        try {
            parent.addChild(new OutputHierarchy.OutputNode("rules", new JSONObject(rulesJson)));
        } catch (Exception e) {
            parent.addChild(new OutputHierarchy.OutputNode("rules", rulesJson.replaceAll("\\s+", " ").trim()));
        }
    }

    /** Adds an "awsConfig" group; secret keys and session tokens are not shown. */
    private static void putAws(OutputHierarchy.OutputNode parent, CLDBProto.OchAwsConf aws) {
        // Lists only region, access key and role ARN; the secret key and session token fields are
        // never read here.
        OutputHierarchy.OutputNode node = new OutputHierarchy.OutputNode("awsConfig");
        put(node, "awsRegion", aws.hasAwsRegion(), aws.getAwsRegion());
        put(node, "awsAccessKey", aws.hasAwsAccessKey(), aws.getAwsAccessKey());
        put(node, "roleArn", aws.hasRoleArn(), aws.getRoleArn());
        putGroup(parent, node);
    }

    /** Adds a "dfConfig" group; the secret key is not shown. */
    private static void putDf(OutputHierarchy.OutputNode parent, CLDBProto.OchDfConf df) {
        // The secret key is never read, so it cannot reach the output even if CLDB returned it.
        OutputHierarchy.OutputNode node = new OutputHierarchy.OutputNode("dfConfig");
        put(node, "accessKey", df.hasAccessKey(), df.getAccessKey());
        put(node, "endpoint", df.hasEndpoint(), df.getEndpoint());
        put(node, "chainCA", df.hasChainCA(), df.getChainCA());
        // isContentInline only means something alongside chainCA.
        if (df.hasChainCA()) {
            node.addChild(new OutputHierarchy.OutputNode("isContentInline", df.getIsContentInline()));
        }
        putGroup(parent, node);
    }

    /** Adds the group only if it has at least one child. */
    private static void putGroup(OutputHierarchy.OutputNode parent, OutputHierarchy.OutputNode group) {
        // Skipping empty groups removes a parent that only held an empty child group. Example: an
        // sqsConfig with no queue URL and an empty awsConfig is left out entirely.
        if (!group.getChildren().isEmpty()) {
            parent.addChild(group);
        }
    }

    /** Adds the field only if it is present and non-empty. */
    private static void put(OutputHierarchy.OutputNode parent, String field, boolean present, String value) {
        // Presence alone is not enough: a present but empty string is also left out.
        if (present && value != null && !value.isEmpty()) {
            parent.addChild(new OutputHierarchy.OutputNode(field, value));
        }
    }

    /** Rounds to two decimals; NaN and infinity, which JSON cannot represent, become 0. */
    private static Double jsonSafeDouble(final double value) {
        // Example: 1234.5678 becomes 123456.78, rounds to 123457, and divides back to 1234.57; NaN
        // and infinite values give 0.0.
        return (Double.isNaN(value) || Double.isInfinite(value)) ? 0.0 : Math.round(value * 100) / 100.0;
    }

    private CommandOutput addBuckets() throws Exception {
        CommandOutput output = new CommandOutput();
        OutputHierarchy oh = new OutputHierarchy();
        output.setOutput(oh);

        String name = requiredText(PARAM_NAME);
        String srcBucket = requiredText(PARAM_SRC_BUCKET);
        String dstBucket = requiredText(PARAM_DST_BUCKET);
        String rules = optText(PARAM_RULES_FILE);

        OchBucketMap.Builder bucketMap = OchBucketMap.newBuilder()
            .setSourceBucket(srcBucket)
            .setDestBucket(dstBucket);
        // Without -rulesFile the mapping carries no rules. With it, rules are validated against
        // -dstbucket, so each rule's destination bucket must match it.
        if (rules != null && !rules.isEmpty()) {
            bucketMap.setRulesJson(replicationRules(rules, srcBucket, dstBucket));
        }

        // Each request carries exactly one mapping; several mappings at once are only possible
        // through -bucketMap on create or update.
        AddOchBucketsRequest req = AddOchBucketsRequest.newBuilder()
            .setName(name)
            .addBuckets(bucketMap.build())
            .setCreds(getUserCredentials())
            .build();

        byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
            Common.MapRProgramId.CldbProgramId.getNumber(),
            CLDBProto.CLDBProg.AddOchBucketsProc.getNumber(),
            req, AddOchBucketsResponse.class);

        if (data == null) {
            oh.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
            return output;
        }

        AddOchBucketsResponse resp = AddOchBucketsResponse.parseFrom(data);
        if (resp.getStatus() != 0) {
            oh.addError(new OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
        } else {
            addResult(oh, name, "Added bucket mapping " + srcBucket + " -> " + dstBucket
                + " to och-instance '" + name + "'",
                new OutputHierarchy.OutputNode("sourceBucket", srcBucket),
                new OutputHierarchy.OutputNode("destBucket", dstBucket));
            output.setNodeOrder(ADD_BUCKETS_NODE_ORDER);
        }
        return output;
    }

    /**
     * Only the source bucket identifies the mapping, since buildBucketMap keeps source names
     * unique within a copier's map.
     */
    private CommandOutput deleteBuckets() throws Exception {
        CommandOutput output = new CommandOutput();
        OutputHierarchy oh = new OutputHierarchy();
        output.setOutput(oh);

        String name = requiredText(PARAM_NAME);
        String srcBucket = requiredText(PARAM_SRC_BUCKET);

        DeleteOchBucketsRequest req = DeleteOchBucketsRequest.newBuilder()
            .setName(name)
            .addSourceBuckets(srcBucket)
            .setCreds(getUserCredentials())
            .build();

        byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(
            Common.MapRProgramId.CldbProgramId.getNumber(),
            CLDBProto.CLDBProg.DeleteOchBucketsProc.getNumber(),
            req, DeleteOchBucketsResponse.class);

        if (data == null) {
            oh.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
            return output;
        }

        DeleteOchBucketsResponse resp = DeleteOchBucketsResponse.parseFrom(data);
        if (resp.getStatus() != 0) {
            oh.addError(new OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
        } else {
            addResult(oh, name, "Removed bucket mapping for source '" + srcBucket
                + "' from och-instance '" + name + "'",
                new OutputHierarchy.OutputNode("sourceBucket", srcBucket));
            output.setNodeOrder(DELETE_BUCKETS_NODE_ORDER);
        }
        return output;
    }

    /**
     * These request-loop hooks do nothing or return null or false. Every subcommand here sends its
     * own requests through CLDBRpcCommonUtils inside executeRealCommand.
     */
    @Override
    public MessageLite sendRequest(MessageLite req) throws CLIProcessingException { return null; }
    @Override
    public void processResponse(OutputHierarchy out, MessageLite resp) throws CLIProcessingException {}
    @Override
    public MessageLite buildNextRequest(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException { return null; }
    @Override
    public boolean hasMore(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException { return false; }
}
