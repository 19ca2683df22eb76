/*
 * Implements the stream command group for the CLI framework. Static CLICommand descriptors declare
 * each subcommand's parameters, and the root descriptor nests them with topic, cursor, assign,
 * replica, upstream and compaction-info groups defined in other classes. executeRealCommand
 * validates input and then picks a private handler by command name. Each handler reads its
 * parameters, resolves the path for the login user and calls an Admin client inside a
 * FileclientRun that acts as that user. The handlers also keep a per-user recent-streams list up
 * to date, which listrecent reads back. Most failures become error entries in the output
 * hierarchy: code 22 for CLIProcessingException and 10003 for anything else.
 */
package com.galvitor.cli.marlin;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.DbCommands;
import com.galvitor.cli.DbRegionCommands;
import com.galvitor.cli.MapRCliUtil;
import com.galvitor.cli.common.FileclientRun;
import com.galvitor.cli.table.TabletStats;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.LongInputParameter;
import com.galvitor.cliframework.base.inputparams.NoValueInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Marlincommon;
import com.galvitor.fs.tables.TableProperties;
import com.galvitor.kafka.eventstreams.Admin;
import com.galvitor.kafka.eventstreams.StreamDescriptor;
import com.galvitor.kafka.eventstreams.Streams;
import com.galvitor.kafka.eventstreams.TimestampType;
import com.galvitor.kafka.eventstreams.impl.admin.MStreamDescriptor;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * Implements "stream" command group
 */

public class StreamsCommands extends CLIBaseClass implements CLIInterface {
  private static final Logger LOG = Logger.getLogger(StreamsCommands.class);

  /**
   * Key for the stream path. It is required by every subcommand that takes parameters, and info
   * and listrecent reuse it as the output key for paths.
   */
  private static final String PATH_PARAM_NAME = "path";

  // Stream Create params
  private static final String TTL_PARAM_NAME = "ttl";
  /**
   * When present, these keys override single fields of the starting descriptor in create and edit.
   * When absent, the field keeps whatever value the starting descriptor already holds.
   */
  private static final String AUTO_CREATE_TOPICS_PARAM_NAME = "autocreate";
  private static final String DEFAULT_PARTITIONS = "defaultpartitions";
  private static final String COMPRESSION_PARAM_NAME = "compression";
  private static final String CLIENT_COMPRESSION_PARAM_NAME = "clientcompression";
  private static final String PRODUCE_PERM_PARAM_NAME = "produceperm";
  private static final String LISTEN_PERM_PARAM_NAME = "consumeperm";
  private static final String TOPIC_PERM_PARAM_NAME = "topicperm";
  private static final String COPY_PERM_PARAM_NAME = "copyperm";
  private static final String ADMIN_PERM_PARAM_NAME = "adminperm";
  /**
   * Create-only. Names an existing stream whose descriptor becomes the starting point instead of a
   * fresh default descriptor.
   */
  private static final String COPY_META_FROM_PARAM_NAME = "copymetafrom";
  /**
   * Create-only, because edit declares no such parameter. Create also rejects -autocreate false
   * when this is given as true.
   */
  private static final String ISCHANGELOG_PARAM_NAME = "ischangelog";

  // stream purge params
  private static final String NTHREADS_PARAM_NAME = "nthreads";

  /**
   * Shared by create, edit and info. The text is converted with TimestampType.forName before it is
   * stored on the descriptor.
   */
  private static final String DEFAULT_TIMESTAMP_TYPE_PARAM_NAME = "defaulttimestamptype";

  /**
   * Only edit accepts this as input, so a new stream can be switched to log compaction only by a
   * later edit. Info reports it under the same key.
   */
  private static final String DEFAULT_LOG_COMPACTION_PARAM_NAME = "compact";
  private static final String MIN_COMPACTION_LAG_MS = "mincompactionlag";
  private static final String DELETE_RETENTION_MS = "deleteretention";
  private static final String PID_EXPIRY_SECS_PARAM_NAME = "pidexpirysecs";
  // Force Compaction Params
  private static final String FORCE_PARAM_NAME = "force";
  /**
   * Hidden edit-only parameter, passed straight to setCompactionThrottleFactor. Info always
   * reports the current value under this key.
   */
  private static final String COMPACTION_THROTTLE_FACTOR = "throttlefactor";


  // Info only
  private static final String KAFKATOPIC_PARAM_NAME = "kafkatopic";

  /**
   * Every optional parameter has a null default. The defaults quoted in the help texts therefore
   * come from the starting descriptor, not from this table, and an absent parameter leaves that
   * descriptor's value untouched.
   */
  private static final CLICommand createCommand =
      new CLICommand(
          "create",
          "usage: stream create -path <path>",
          StreamsCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder()
              .put(
                  PATH_PARAM_NAME,
                  new TextInputParameter(PATH_PARAM_NAME, "Stream Path", true, null))
              .put(
                  TTL_PARAM_NAME,
                  new LongInputParameter(TTL_PARAM_NAME, "Time to live in seconds. default:604800", false, null))
              .put(
                  AUTO_CREATE_TOPICS_PARAM_NAME,
                  new BooleanInputParameter(AUTO_CREATE_TOPICS_PARAM_NAME, "Auto create topics. default:true", false, null))
              .put(
                  DEFAULT_PARTITIONS,
                  new IntegerInputParameter(DEFAULT_PARTITIONS, "Default partitions per topic. default:1", false, null))
              .put(
                  COMPRESSION_PARAM_NAME,
                  new TextInputParameter(COMPRESSION_PARAM_NAME, "off|lz4|lzf|zlib. default:inherit from parent directory", false, null))
              .put(
                  CLIENT_COMPRESSION_PARAM_NAME,
                  new BooleanInputParameter(COMPRESSION_PARAM_NAME, "Compress on client. default:false", false, null)
                          .setInvisible(true))
              .put(
                  PRODUCE_PERM_PARAM_NAME,
                  new TextInputParameter(
                      PRODUCE_PERM_PARAM_NAME,
                      "Producer access control expression. default u:creator"
                          , false, null))
              .put(
                  LISTEN_PERM_PARAM_NAME,
                  new TextInputParameter(
                      LISTEN_PERM_PARAM_NAME,
                      "Consumer access control expression. default u:creator"
                          , false, null))
              .put(
                  TOPIC_PERM_PARAM_NAME,
                  new TextInputParameter(
                      TOPIC_PERM_PARAM_NAME,
                      "Topic CRUD access control expression. default u:creator"
                          , false, null))
              .put(
                  COPY_PERM_PARAM_NAME,
                  new TextInputParameter(
                      COPY_PERM_PARAM_NAME,
                      "Stream copy access control expression. default u:creator"
                  , false, null))
              .put(
                  ADMIN_PERM_PARAM_NAME,
                  new TextInputParameter(
                      ADMIN_PERM_PARAM_NAME,
                      "Stream administration access control expression. default u:creator"
                  , false, null))
              .put(
                  COPY_META_FROM_PARAM_NAME,
                  new TextInputParameter(
                      COPY_META_FROM_PARAM_NAME,
                      "Stream to copy attributes from. default:none", false, null))
              .put(
                  ISCHANGELOG_PARAM_NAME,
                  new BooleanInputParameter(
                      ISCHANGELOG_PARAM_NAME,
                      "Stream to store changelog. default:false", false, null)
              )
              .put(
                  DEFAULT_TIMESTAMP_TYPE_PARAM_NAME,
                  new TextInputParameter(
                      DEFAULT_TIMESTAMP_TYPE_PARAM_NAME,
                      "Timestamp type: createtime | logappendtime. default: createtime", false, null)
              )
              .put(
                      MIN_COMPACTION_LAG_MS,
                      new LongInputParameter(MIN_COMPACTION_LAG_MS,
                              "Set time in millisecond a message should remain uncompacted for. default: 0", false, null)
                              .setInvisible(true)
              )
              .put(
                      DELETE_RETENTION_MS,
                      new LongInputParameter(DELETE_RETENTION_MS,
                              "Set the time in millisecond for which delete records are retained. default: 86400000", false, null)
                              .setInvisible(true)
              )
              .put(PID_EXPIRY_SECS_PARAM_NAME,
                   new LongInputParameter(PID_EXPIRY_SECS_PARAM_NAME,
                       "Producer ID expiry in secs. default: 604800", false, null))
              .build(),
          null)
          .setShortUsage("stream create -path <path>");

  /**
   * Offers create's settings minus copymetafrom and ischangelog, plus compact, force and
   * throttlefactor. Unlike create, it leaves mincompactionlag and deleteretention visible.
   */
  private static final CLICommand editCommand =
      new CLICommand(
          "edit",
          "usage: stream edit -path <path>",
          StreamsCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder()
              .put(
                  PATH_PARAM_NAME,
                  new TextInputParameter(PATH_PARAM_NAME, "Stream Path", true, null))
              .put(
                  TTL_PARAM_NAME,
                  new LongInputParameter(TTL_PARAM_NAME, "Time to live in seconds", false, null))
              .put(
                  AUTO_CREATE_TOPICS_PARAM_NAME,
                  new BooleanInputParameter(AUTO_CREATE_TOPICS_PARAM_NAME, "Auto create topics", false, null))
              .put(
                  DEFAULT_PARTITIONS,
                  new IntegerInputParameter(DEFAULT_PARTITIONS, "Default partitions per topic", false, null))
              .put(
                  COMPRESSION_PARAM_NAME,
                  new TextInputParameter(COMPRESSION_PARAM_NAME, "off|lz4|lzf|zlib", false, null))
              .put(
                  CLIENT_COMPRESSION_PARAM_NAME,
                  new BooleanInputParameter(COMPRESSION_PARAM_NAME, "Compress on client. default:false", false, null)
                          .setInvisible(true))
              .put(
                  PRODUCE_PERM_PARAM_NAME,
                  new TextInputParameter(
                      PRODUCE_PERM_PARAM_NAME,
                      "Producer access control expression. default u:creator"
                      , false, null))
              .put(
                  LISTEN_PERM_PARAM_NAME,
                  new TextInputParameter(LISTEN_PERM_PARAM_NAME, "Consumer access control expression. default u:creator", false, null))
              .put(
                  TOPIC_PERM_PARAM_NAME,
                  new TextInputParameter(
                      TOPIC_PERM_PARAM_NAME,
                      "Topic CRUD access control expression. default u:creator"
                      , false, null))
              .put(
                  COPY_PERM_PARAM_NAME,
                  new TextInputParameter(
                      COPY_PERM_PARAM_NAME,
                      "Stream copy access control expression. default u:creator"
                      , false, null))
              .put(
                  ADMIN_PERM_PARAM_NAME,
                  new TextInputParameter(
                      ADMIN_PERM_PARAM_NAME,
                      "Stream administration access control expression. default u:creator"
                      , false, null))
              .put(
                  DEFAULT_TIMESTAMP_TYPE_PARAM_NAME,
                  new TextInputParameter(
                      DEFAULT_TIMESTAMP_TYPE_PARAM_NAME,
                      "timestamp type: createtime | logappendtime. default: createtime", false, null)
              )
              .put(
                  DEFAULT_LOG_COMPACTION_PARAM_NAME,
                  new BooleanInputParameter(
                      DEFAULT_LOG_COMPACTION_PARAM_NAME,
                      "Set log compaction for stream. default: false", false, null)
              )
              .put(
                  MIN_COMPACTION_LAG_MS,
                  new LongInputParameter(MIN_COMPACTION_LAG_MS,
                      "Set time in millisecond a message should remain uncompacted for. default: 0", false, null)
              )
              .put(
                  DELETE_RETENTION_MS,
                  new LongInputParameter(DELETE_RETENTION_MS,
                          "Set the time in millisecond for which delete records are retained. default: 86400000", false, null)
              )
              .put(PID_EXPIRY_SECS_PARAM_NAME,
                   new LongInputParameter(PID_EXPIRY_SECS_PARAM_NAME,
                       "Producer ID expiry in secs. default: 604800", false, null))
              .put(FORCE_PARAM_NAME,
                  new NoValueInputParameter(FORCE_PARAM_NAME,
                      "When used with -compact, forces enabling log compaction on a stream", false, false))
              .put(
                      COMPACTION_THROTTLE_FACTOR,
                      new LongInputParameter(COMPACTION_THROTTLE_FACTOR,
                              "When used with -compact, throttles log compaction on a stream", false, null)
                              .setInvisible(true)
              )
              .build(),
          null)
          .setShortUsage("stream edit -path <path>");

  /**
   * Takes only the path. The handler gathers descriptor fields, the topic count and space usage
   * for it.
   */
  private static final CLICommand infoCommand =
      new CLICommand(
          "info",
          "usage: stream info -path <path>",
          StreamsCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder()
              .put(
                  PATH_PARAM_NAME,
                  new TextInputParameter(PATH_PARAM_NAME, "Stream Path", true, null))
              .build(),
          null)
          .setShortUsage("stream info -path <path>");

  /**
   * Takes only the path. The handler deletes the stream and drops it from the recent list.
   */
  private static final CLICommand deleteCommand =
      new CLICommand(
          "delete",
          "usage: stream delete -path <path>",
          StreamsCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder()
              .put(
                  PATH_PARAM_NAME,
                  new TextInputParameter(PATH_PARAM_NAME, "Stream Path", true, null))
              .build(),
          null)
          .setShortUsage("stream delete -path <path>");

  /**
   * nthreads is hidden and defaults to 16, so purgeStream can read it without checking that it is
   * present. It is passed as the parallelism of the region compaction passes.
   */
  private static final CLICommand purgeCommand =
      new CLICommand(
          "purge",
          "usage: stream purge -path <path>",
          StreamsCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder()
              .put(
                  PATH_PARAM_NAME,
                  new TextInputParameter(PATH_PARAM_NAME, "Stream Path", true, null))
              .put(
                  NTHREADS_PARAM_NAME,
                  new IntegerInputParameter(NTHREADS_PARAM_NAME, "number of parallel threads", false, 16)
                      .setInvisible(true))
              .build(),
          null)
          .setShortUsage("stream purge -path <path>");

  /**
   * Declares no parameter map, because the handler works only from the caller's recent-streams
   * list.
   */
  private static final CLICommand listRecentCommand =
      new CLICommand(
          "listrecent",
          "usage: stream listrecent",
          StreamsCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE)
          .setShortUsage("stream listrecent");

  /**
   * Root of the group. The bare "stream" command is handled by CLIUsageOnlyCommand. The six child
   * descriptors declared in this class name StreamsCommands as their handler class, and the others
   * come from their own classes.
   */
  public static final CLICommand streamCommands =
      new CLICommand(
          "stream",
          "stream",
          CLIUsageOnlyCommand.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new CLICommand[]{
              createCommand,
              editCommand,
              infoCommand,
              deleteCommand,
              purgeCommand,
              TopicCommands.topicCommands,
              CursorCommands.cursorCommands,
              AssignCommands.assignCommands,
              StreamReplicaCommands.replicaCommands,
              StreamUpstreamCommands.upstreamCommands,
              StreamCompactCommands.compactInfoCommand,
              listRecentCommand
          })
          .setShortUsage("stream [create|edit|info|delete|topic|cursor|replica|upstream|listrecent]");

  /**
   * The framework passes the parsed input and the matched descriptor. cliCommand later drives
   * dispatch in executeRealCommand.
   */
  public StreamsCommands(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }

  /**
   * Builds an empty output first, so a failed validation or an unmatched command name still
   * returns a well-formed, empty result.
   */
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    CommandOutput output = new CommandOutput();
    output.setOutput(out);
    // Validate command
    if (super.validateInput() == false) { 
      return(output);
    }

    // Compares the name case-insensitively against each descriptor's own name, so dispatch stays
    // in step if a descriptor's name changes.
    String cmdName = cliCommand.getCommandName();
    if (cmdName.equalsIgnoreCase(createCommand.getCommandName())) {
      // Create returns its own output object because on success it may replace it with a
      // plain-text warning. The other handlers write into the shared hierarchy and this method
      // returns it.
      return createStream();
    } else if (cmdName.equalsIgnoreCase(editCommand.getCommandName())) {
      editStream(out);
    } else if (cmdName.equalsIgnoreCase(infoCommand.getCommandName())) {
      infoStream(out);
    } else if (cmdName.equalsIgnoreCase(deleteCommand.getCommandName())) {
      deleteStream(out);
    } else if (cmdName.equalsIgnoreCase(purgeCommand.getCommandName())) {
      purgeStream(out);
    } else if (cmdName.equalsIgnoreCase(listRecentCommand.getCommandName())) {
      listRecentStreams(out);
    }
    return output;
  }

  /**
   * Builds a StreamDescriptor from the parameters and then creates the stream as the login user.
   * It returns either the hierarchy output, holding errors or nothing, or a text warning about
   * default permissions.
   */
  private CommandOutput createStream() throws CLIProcessingException {
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    CommandOutput output = new CommandOutput();
    output.setOutput(out);
    try {
      final String user = getUserLoginId();
      final String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
      // The transformed path is used both for creation and as the recent-list entry, so both
      // always agree.
      final String path = DbCommands.getTransformedPath(streamName, getUserLoginId());
      final Configuration conf = new Configuration();
      StreamDescriptor sdesc = null;

      if (LOG.isDebugEnabled()) {
        LOG.debug("begin creating stream=" + path + " user=" + user);
      }
      // With copymetafrom, the fetched descriptor of the source stream is the base. Each explicit
      // parameter below overrides a copied value, and every unspecified one keeps the source's
      // value.
      if (isParamPresent(COPY_META_FROM_PARAM_NAME)) {
        // copy the attributes from given stream
        String copyFrom = getParamTextValue(COPY_META_FROM_PARAM_NAME, 0);
        sdesc = getStreamDescriptor(copyFrom);
      } else {
        // use standard settings
        sdesc = Streams.newStreamDescriptor();
      }

      int val;
      // Each setting follows the same pattern: apply it only if the parameter is present,
      // otherwise leave the base descriptor's value. For example, -defaultpartitions 4 alone
      // changes only the partition count.
      if (isParamPresent(DEFAULT_PARTITIONS)) {
        val = getParamIntValue(DEFAULT_PARTITIONS, 0);
        sdesc.setDefaultPartitions(val);
      }
      long ttl;
      if (isParamPresent(TTL_PARAM_NAME)) {
        ttl = getParamLongValue(TTL_PARAM_NAME, 0);
        sdesc.setTimeToLiveSec(ttl);
      }
      String ctype;
      if (isParamPresent(COMPRESSION_PARAM_NAME)) {
        ctype = getParamTextValue(COMPRESSION_PARAM_NAME, 0);
        sdesc.setCompressionAlgo(ctype);
      }
      boolean ccomp;
      if (isParamPresent(CLIENT_COMPRESSION_PARAM_NAME)) {
        ccomp = getParamBooleanValue(CLIENT_COMPRESSION_PARAM_NAME, 0);
        // Client compression has a setter only on MStreamDescriptor, so this cast relies on the
        // base descriptor being that type. A ClassCastException would land in the generic catch as
        // error 10003.
        MStreamDescriptor mdesc = (MStreamDescriptor) sdesc;
        mdesc.setClientCompression(ccomp);
      }
      // Read before autocreate because the check below depends on it. It stays false when absent,
      // and the check sees only this parameter, not a value copied through copymetafrom.
      boolean ischangelog = false;
      if (isParamPresent(ISCHANGELOG_PARAM_NAME)) {
        ischangelog = getParamBooleanValue(ISCHANGELOG_PARAM_NAME, 0);
        sdesc.setIsChangelog(ischangelog);
      }
      boolean autocreate;
      if (isParamPresent(AUTO_CREATE_TOPICS_PARAM_NAME)) {
        autocreate = getParamBooleanValue(AUTO_CREATE_TOPICS_PARAM_NAME, 0);
        // implicit topic creation cannot be disabled for changelog streams
        if (ischangelog && !autocreate) {
          out.addError(
                         new CommandOutput.OutputHierarchy.OutputError(
                                 22, "autocreate cannot be false for changelog stream."));
          return output;
        }
        sdesc.setAutoCreateTopics(autocreate);
      }
      String perms;
      // Records whether any of the five permission parameters was given. If none was, a successful
      // create returns the creator-default warning instead of empty output.
      boolean permsSpecified = false;
      if (isParamPresent(PRODUCE_PERM_PARAM_NAME)) {
        perms = getParamTextValue(PRODUCE_PERM_PARAM_NAME, 0);
        sdesc.setProducePerms(perms);
        permsSpecified = true;
      }
      if (isParamPresent(LISTEN_PERM_PARAM_NAME)) {
        perms = getParamTextValue(LISTEN_PERM_PARAM_NAME, 0);
        sdesc.setConsumePerms(perms);
        permsSpecified = true;
      }
      if (isParamPresent(TOPIC_PERM_PARAM_NAME)) {
        perms = getParamTextValue(TOPIC_PERM_PARAM_NAME, 0);
        sdesc.setTopicPerms(perms);
        permsSpecified = true;
      }
      if (isParamPresent(COPY_PERM_PARAM_NAME)) {
        perms = getParamTextValue(COPY_PERM_PARAM_NAME, 0);
        sdesc.setCopyPerms(perms);
        permsSpecified = true;
      }
      if (isParamPresent(ADMIN_PERM_PARAM_NAME)) {
        perms = getParamTextValue(ADMIN_PERM_PARAM_NAME, 0);
        sdesc.setAdminPerms(perms);
        permsSpecified = true;
      }
      if (isParamPresent(DEFAULT_TIMESTAMP_TYPE_PARAM_NAME)) {
        String timestampType = getParamTextValue(DEFAULT_TIMESTAMP_TYPE_PARAM_NAME, 0);
        sdesc.setDefaultTimestampType(TimestampType.forName(timestampType));
      }
      long lag;
      if (isParamPresent(MIN_COMPACTION_LAG_MS)) {
        lag = getParamLongValue(MIN_COMPACTION_LAG_MS, 0);
        sdesc.setMinCompactionLagMS(lag);
      }
      long ts;
      if (isParamPresent(DELETE_RETENTION_MS)) {
        ts = getParamLongValue(DELETE_RETENTION_MS, 0);
        sdesc.setDeleteRetentionMS(ts);
      }
      if (isParamPresent(PID_EXPIRY_SECS_PARAM_NAME)) {
        long producerIdExpirySecs = getParamLongValue(PID_EXPIRY_SECS_PARAM_NAME, 0);
        sdesc.setProducerIdExpirySecs(producerIdExpirySecs);
      }
      // A final copy so the anonymous FileclientRun body can capture the completed descriptor.
      final StreamDescriptor desc = sdesc;
      
      // Runs as the login user. The path joins the recent list only after createStream returns, so
      // a failed create leaves the list unchanged. The failure is logged and rethrown to the catch
      // blocks below.
      new FileclientRun(user) {
        @Override
        public void runAsProxyUser() throws CLIProcessingException, IOException {
          Admin madmin;
          try {
            madmin = Streams.newAdmin(conf);
            madmin.createStream(path, desc);
            RecentStreamsListManagers.getRecentStreamsListManagerForUser(user).add(path);
          } catch (Exception e) {
            LOG.error("createStream failed : " + e);
            throw e;
          }
        }
      };

      // Reached only on success. The warning embeds the transformed path so the suggested edit
      // command targets the same stream.
      if(!permsSpecified) {
        return new TextCommandOutput(("Warning: produce/consume/topic permissions defaulting to creator. To change, execute 'maprcli stream edit -path " + path + " -produceperm <ACE> -consumeperm <ACE> -topicperm <ACE>'").getBytes());
      }
    }
    catch (CLIProcessingException e) {
      // Framework processing errors map to code 22. Any other failure, including errors from
      // Admin, maps to 10003 in the next block.
      out.addError(
          new CommandOutput.OutputHierarchy.OutputError(
              22, e.getMessage()));
      return output;
    }
    catch (Exception e) {
      out.addError(
          new CommandOutput.OutputHierarchy.OutputError(
              10003, e.getMessage()));
      return output;
    }
    return output;
  }

  /**
   * Starts from a fresh default descriptor, not the stream's current one, and sets only the
   * parameters given. That partial descriptor is what Admin.editStream receives.
   */
  private void editStream(CommandOutput.OutputHierarchy out)
      throws CLIProcessingException {
    try {
      final String user = getUserLoginId();
      final String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
      final String path = DbCommands.getTransformedPath(streamName, getUserLoginId());
      final Configuration conf = new Configuration();

      // Never fetched from the server, so fields left unset here carry the default descriptor's
      // values into the edit call.
      StreamDescriptor sdesc = Streams.newStreamDescriptor();

      if (LOG.isDebugEnabled()) {
        LOG.debug("begin editing stream=" + path + " user=" + user);
      }

      int val;
      if (isParamPresent(DEFAULT_PARTITIONS)) {
        val = getParamIntValue(DEFAULT_PARTITIONS, 0);
        sdesc.setDefaultPartitions(val);
      }
      long ttl;
      if (isParamPresent(TTL_PARAM_NAME)) {
        ttl = getParamLongValue(TTL_PARAM_NAME, 0);
        sdesc.setTimeToLiveSec(ttl);
      }
      String ctype;
      if (isParamPresent(COMPRESSION_PARAM_NAME)) {
        ctype = getParamTextValue(COMPRESSION_PARAM_NAME, 0);
        sdesc.setCompressionAlgo(ctype);
      }
      boolean ccomp;
      if (isParamPresent(CLIENT_COMPRESSION_PARAM_NAME)) {
        ccomp = getParamBooleanValue(CLIENT_COMPRESSION_PARAM_NAME, 0);
        MStreamDescriptor mdesc = (MStreamDescriptor) sdesc;
        mdesc.setClientCompression(ccomp);
      }
      boolean autocreate;
      if (isParamPresent(AUTO_CREATE_TOPICS_PARAM_NAME)) {
        autocreate = getParamBooleanValue(AUTO_CREATE_TOPICS_PARAM_NAME, 0);
        sdesc.setAutoCreateTopics(autocreate);
      }

      String perms;
      if (isParamPresent(PRODUCE_PERM_PARAM_NAME)) {
        perms = getParamTextValue(PRODUCE_PERM_PARAM_NAME, 0);
        sdesc.setProducePerms(perms);
      }
      if (isParamPresent(LISTEN_PERM_PARAM_NAME)) {
        perms = getParamTextValue(LISTEN_PERM_PARAM_NAME, 0);
        sdesc.setConsumePerms(perms);
      }
      if (isParamPresent(TOPIC_PERM_PARAM_NAME)) {
        perms = getParamTextValue(TOPIC_PERM_PARAM_NAME, 0);
        sdesc.setTopicPerms(perms);
      }
      if (isParamPresent(COPY_PERM_PARAM_NAME)) {
        perms = getParamTextValue(COPY_PERM_PARAM_NAME, 0);
        sdesc.setCopyPerms(perms);
      }
      if (isParamPresent(ADMIN_PERM_PARAM_NAME)) {
        perms = getParamTextValue(ADMIN_PERM_PARAM_NAME, 0);
        sdesc.setAdminPerms(perms);
      }
      if (isParamPresent(DEFAULT_TIMESTAMP_TYPE_PARAM_NAME)) {
        String timestampType = getParamTextValue(DEFAULT_TIMESTAMP_TYPE_PARAM_NAME, 0);
        sdesc.setDefaultTimestampType(TimestampType.forName(timestampType));
      }

      if (isParamPresent(DEFAULT_LOG_COMPACTION_PARAM_NAME)) {
        boolean compactionType = getParamBooleanValue(DEFAULT_LOG_COMPACTION_PARAM_NAME, 0);
        // Like client compression, compaction is only settable on MStreamDescriptor, so this cast
        // assumes the default descriptor is that type.
        MStreamDescriptor mdesc = (MStreamDescriptor) sdesc;
        mdesc.setCompact(compactionType);
      }

      long lag;
      if (isParamPresent(MIN_COMPACTION_LAG_MS)) {
        lag = getParamLongValue(MIN_COMPACTION_LAG_MS, 0);
        sdesc.setMinCompactionLagMS(lag);
      }
      long ts;
      if (isParamPresent(DELETE_RETENTION_MS)) {
        ts = getParamLongValue(DELETE_RETENTION_MS, 0);
        sdesc.setDeleteRetentionMS(ts);
      }
      if (isParamPresent(PID_EXPIRY_SECS_PARAM_NAME)) {
        long producerIdExpirySecs = getParamLongValue(PID_EXPIRY_SECS_PARAM_NAME, 0);
        sdesc.setProducerIdExpirySecs(producerIdExpirySecs);
      }
      // force carries no value, so its presence alone marks the descriptor.
      if (isParamPresent(FORCE_PARAM_NAME)) {
        sdesc.setForce();
      }
      if (isParamPresent(COMPACTION_THROTTLE_FACTOR)) {
        long tf = getParamLongValue(COMPACTION_THROTTLE_FACTOR, 0);
        sdesc.setCompactionThrottleFactor(tf);
      }
      final StreamDescriptor desc = sdesc;

      // Fetched before the proxy run so the failure path inside it can reconcile the recent list.
      final RecentStreamsListManager manager = 
          RecentStreamsListManagers.getRecentStreamsListManagerForUser(user);
      final MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();

      new FileclientRun(user) {
        @Override
        public void runAsProxyUser() throws CLIProcessingException, IOException {
          Admin madmin;
          try {
            madmin = Streams.newAdmin(conf);
            // On success the stream moves to the top of the recent list. On failure,
            // deleteIfNotExist is called with the file system before the exception is rethrown to
            // the outer catch blocks.
            madmin.editStream(path, sdesc);
            manager.moveToTop(path);
          } catch (Exception e) {
            LOG.error("editStream failed : " + e);
            manager.deleteIfNotExist(path, mfs);
            throw e;
          }
        }
      };
    } catch (CLIProcessingException e) {
      out.addError(
          new CommandOutput.OutputHierarchy.OutputError(
              22, e.getMessage()));
    }
    catch (Exception e) {
      out.addError(
          new CommandOutput.OutputHierarchy.OutputError(
              10003, e.getMessage()));
    }
  }

  /**
   * Fetches a stream's descriptor as the login user. The anonymous runner cannot return a value,
   * so the descriptor is passed out through a one-element list. Any failure is rethrown as an
   * IOException carrying only the original message.
   */
  private StreamDescriptor getStreamDescriptor(String path) throws CLIProcessingException, IOException {
    final List<StreamDescriptor> sdList = new ArrayList<StreamDescriptor>();
    final String user = getUserLoginId();
    final Configuration conf = new Configuration();

    new FileclientRun(user) {
      @Override
      public void runAsProxyUser() throws CLIProcessingException, IOException {
        Admin madmin;
        try {
          madmin = Streams.newAdmin(conf);
          StreamDescriptor sdesc = madmin.getStreamDescriptor(path);
          sdList.add(sdesc);
        } catch (Exception e) {
          LOG.error("getting stream info for stream "+path+" failed: "+e);
          throw new IOException(e.getMessage());
        }
      }
    };

    // Reading index 0 right after construction relies on runAsProxyUser having completed inside
    // the FileclientRun constructor. A failure there throws before this line.
    return sdList.get(0); // size is always 1
  }

  /**
   * Combines three sources into one output node: the descriptor from getStreamDescriptor, the
   * topic count from Admin in a proxy run, and space usage summed over the stream's tablets by
   * TabletStats.
   */
  private void infoStream(CommandOutput.OutputHierarchy out)
      throws CLIProcessingException {
    try {
      final String user = getUserLoginId();
      final String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
      final String path = DbCommands.getTransformedPath(streamName, getUserLoginId());
      final Configuration conf = new Configuration();
      final List<Integer> ntopicsList = new ArrayList<Integer>();

      if (LOG.isDebugEnabled()) {
        LOG.debug("begin info stream=" + path + " user=" + user);
      }

      StreamDescriptor mdesc = getStreamDescriptor(streamName);
      // Info reads the has/get accessors of MStreamDescriptor, so a descriptor of another type
      // would fail here and be reported as 10003.
      MStreamDescriptor sdesc = (MStreamDescriptor) mdesc;

      final RecentStreamsListManager manager = 
          RecentStreamsListManagers.getRecentStreamsListManagerForUser(user);
      final MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();

      new FileclientRun(user) {
        @Override
        public void runAsProxyUser() throws CLIProcessingException, IOException {
          Admin madmin;
          try {
            madmin = Streams.newAdmin(conf);
            int ntopics = madmin.countTopics(path);
            ntopicsList.add(ntopics);
            // Viewing info counts as use, so the stream moves to the top of the recent list. On
            // failure, deleteIfNotExist is called before rethrowing, as in edit.
            manager.moveToTop(path);
          } catch (Exception e) {
            LOG.error("getting count of topics failed : " + e);
            manager.deleteIfNotExist(path, mfs);
            throw e;
          }
        }
      };

      // Same pattern as getStreamDescriptor: the list holds the one value set during the proxy
      // run.
      int ntopics = ntopicsList.get(0);

      long physicalSize = 0;
      long logicalSize = 0;
      TabletStats tabletStats = new TabletStats(path, getUserLoginId());
      // Tablets are listed into a scratch hierarchy, so fetch errors are only logged and never
      // reach the user's output.
      CommandOutput.OutputHierarchy tmpOut = new CommandOutput.OutputHierarchy();
      // The range 0 to Integer.MAX_VALUE asks for every tablet.
      List<Dbserver.TabletDesc> tablets = tabletStats.getTablets(tmpOut, 0, Integer.MAX_VALUE);
      if (tablets == null) {
        if (tmpOut.getOutputErrors() != null && tmpOut.getOutputErrors().size() > 0) {
          LOG.error("Error fetching regions for stream " + streamName + " : " +
              tmpOut.getOutputErrors().get(0).getErrorDescription());
        } else {
          LOG.error("Error fetching regions for stream " + streamName);
        }
        // A null tablet list becomes empty, so info still succeeds and reports physical and
        // logical sizes of 0.
        tablets = new ArrayList<Dbserver.TabletDesc>();
      }

      // A failure on one tablet is logged and skipped, so the sizes become partial sums instead of
      // the whole command failing.
      for (Dbserver.TabletDesc tablet : tablets) {
        try {
          Dbserver.TabletStatResponse tsr = tabletStats.getTabletStatResponse(tablet);
          if (tsr != null) {
            if (tsr.hasUsage()) {
              Dbserver.SpaceUsage su = tsr.getUsage();
              // Block counts are turned into bytes at 8192 per block. For example, 3 physical and
              // 5 logical blocks add 24576 and 40960. The long blockSize keeps the products in
              // long arithmetic.
              long blockSize = 8192;
              physicalSize += su.getNumPhysicalBlocks() * blockSize;
              logicalSize += su.getNumLogicalBlocks() * blockSize;
            }
          }
        } catch (Exception e) {
          LOG.error("Error fetching region stats for stream " + streamName, e);
        }
      }
      // Permission, timestamp-type and producer-id-expiry entries appear only when the descriptor
      // has them. Every other field is always emitted, even at its default.
      CommandOutput.OutputHierarchy.OutputNode streamNode = new CommandOutput.OutputHierarchy.OutputNode();
      streamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(PATH_PARAM_NAME, path));
      streamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("physicalsize", physicalSize));
      streamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("logicalsize", logicalSize));
      streamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("numtopics", ntopics));
      streamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(DEFAULT_PARTITIONS, sdesc.getDefaultPartitions()));
      streamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(TTL_PARAM_NAME, sdesc.getTimeToLiveSec()));
      streamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(COMPRESSION_PARAM_NAME, sdesc.getCompressionAlgo()));
      streamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(AUTO_CREATE_TOPICS_PARAM_NAME, sdesc.getAutoCreateTopics()));
      if (sdesc.hasProducePerms())
        streamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(PRODUCE_PERM_PARAM_NAME, sdesc.getProducePerms()));
      if (sdesc.hasConsumePerms())
        streamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(LISTEN_PERM_PARAM_NAME, sdesc.getConsumePerms()));
      if (sdesc.hasTopicPerms())
        streamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(TOPIC_PERM_PARAM_NAME, sdesc.getTopicPerms()));
      if (sdesc.hasCopyPerms())
        streamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(COPY_PERM_PARAM_NAME, sdesc.getCopyPerms()));
      if (sdesc.hasAdminPerms())
        streamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(ADMIN_PERM_PARAM_NAME, sdesc.getAdminPerms()));
      streamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(KAFKATOPIC_PARAM_NAME, sdesc.isKafkaTopic()));
      streamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(ISCHANGELOG_PARAM_NAME, sdesc.getIsChangelog()));
      if (sdesc.hasTimestampType())
        streamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(DEFAULT_TIMESTAMP_TYPE_PARAM_NAME, sdesc.getDefaultTimestampType()));
      streamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(DEFAULT_LOG_COMPACTION_PARAM_NAME, sdesc.getCompact()));
      streamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(MIN_COMPACTION_LAG_MS, sdesc.getMinCompactionLagMS()));
      streamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(DELETE_RETENTION_MS, sdesc.getDeleteRetentionMS()));
      streamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(COMPACTION_THROTTLE_FACTOR, sdesc.getCompactionThrottleFactor()));
      if (sdesc.hasProducerIdExpirySecs()) {
        streamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(PID_EXPIRY_SECS_PARAM_NAME, sdesc.getProducerIdExpirySecs()));
      }

      out.addNode(streamNode);
    } catch (CLIProcessingException e) {
      out.addError(
          new CommandOutput.OutputHierarchy.OutputError(
              22, e.getMessage()));
    }
    catch (Exception e) {
      out.addError(
          new CommandOutput.OutputHierarchy.OutputError(
              10003, e.getMessage()));
    }
  }

  /**
   * Deletes as the login user and removes the path from the recent list only after deleteStream
   * succeeds. Unlike edit and info, a failure leaves the list untouched.
   */
  private void deleteStream(CommandOutput.OutputHierarchy out)
      throws CLIProcessingException {
    try {
      final String user = getUserLoginId();
      final String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
      final String path = DbCommands.getTransformedPath(streamName, getUserLoginId());
      final Configuration conf = new Configuration();

      if (LOG.isDebugEnabled()) {
        LOG.debug("begin deleting stream=" + path + " user=" + user);
      }

      new FileclientRun(user) {
        @Override
        public void runAsProxyUser() throws CLIProcessingException, IOException {
          try {
            Admin madmin = Streams.newAdmin(conf);
            madmin.deleteStream(path);
            RecentStreamsListManagers.getRecentStreamsListManagerForUser(user).delete(path);
          } catch (Exception e) {
            LOG.error("deleteStream failed : " + e);
            throw e;
          }
        }
      };
    } catch (CLIProcessingException e) {
      out.addError(
          new CommandOutput.OutputHierarchy.OutputError(
              22, e.getMessage()));
    }
    catch (Exception e) {
      out.addError(
          new CommandOutput.OutputHierarchy.OutputError(
              10003, e.getMessage()));
    }
  }


  /**
   * Purges a stream by forcing compaction on all of its regions, with an extra pass when log
   * compaction is on.
   */
  private void purgeStream(CommandOutput.OutputHierarchy out)
      throws CLIProcessingException {
    // Parameter reading and path transformation happen outside the try block, so a
    // CLIProcessingException here propagates to the caller instead of becoming an error entry.
    String user = getUserLoginId();
    String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
    String path = DbCommands.getTransformedPath(streamName, getUserLoginId());
    RecentStreamsListManager manager = 
         RecentStreamsListManagers.getRecentStreamsListManagerForUser(user);
    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();

    try {
      if (LOG.isDebugEnabled()) {
        LOG.debug("begin purging stream=" + path + " user=" + user);
      }
      // Always has a value because the parameter defaults to 16. It sets the parallelism of both
      // region passes.
      int nthreads = getParamIntValue(NTHREADS_PARAM_NAME, 0);
      int ctype = Dbserver.ForcedCompactionType.ForcedCompactionTTL.getNumber();
      // The stream moves to the top of the recent list before any work starts, so a later failure
      // relies on deleteIfNotExist in the catch block to reconcile it.
      manager.moveToTop(path);
      CommandOutput.OutputHierarchy.OutputError err =
          DbRegionCommands.packAllRegionsOfTable(path, ctype, nthreads, getUserLoginId());
      // A null result or code 0 counts as success. Any nonzero code is added to the output and
      // stops the purge before the second pass.
      if (err != null && err.getErrorCode() != 0) {
        out.addError(err);
        return;
      }

      // The second pass, using the default compaction type, runs only when the stream's compaction
      // config is enabled or force-enabled.
      if (!isLogCompactionEnabled(path)) {
        return;
      }
      ctype = Dbserver.ForcedCompactionType.ForcedCompactionDefault.getNumber();
      err = DbRegionCommands.packAllRegionsOfTable(path, ctype, nthreads, getUserLoginId());
      if (err != null && err.getErrorCode() != 0) {
        out.addError(err);
        return;
      }
    } catch (Exception e) {
      out.addError(
          new CommandOutput.OutputHierarchy.OutputError(
              10003, e.getMessage()));
      // An unexpected failure is reported as 10003, and the path is handed to deleteIfNotExist so
      // the recent list can be reconciled.
      manager.deleteIfNotExist(path, mfs);
      return;
    }
  }

  /**
   * Lists the caller's recent stream paths in the order getListFromFile returns them. Entries
   * under the current cluster's mount prefix are shortened, and duplicates are dropped.
   */
  private void listRecentStreams(CommandOutput.OutputHierarchy out)
      throws CLIProcessingException {
    RecentStreamsListManager manager = 
        RecentStreamsListManagers.getRecentStreamsListManagerForUser(getUserLoginId());
    boolean hasHomeDir = manager.hasHomeDir();
    if (LOG.isDebugEnabled() && hasHomeDir) {
      LOG.debug("Home Directory /user/" + getUserLoginId() + " found");
    }
    // Without /user/<login> there is nowhere for the list to live, so the command returns error 22
    // and no entries.
    if (!hasHomeDir) {
      out.addError(
          new CommandOutput.OutputHierarchy.OutputError(
              22,
              "Home directory (/user/"+getUserLoginId()+") is missing for this user. " +
                  "Please create it in order to cache the recent tables administered by this user."));
      return;
    }
    HashSet<String> recentPaths = new HashSet<String>();
    // Used below to recognise entries stored with this cluster's mount prefix.
    String currentClusterName = CLDBRpcCommonUtils.getInstance().getCurrentClusterName();
    for (String path : manager.getListFromFile()) {
      String recentPath = null;
      String[] splitPaths = path.split("/");
      // For example, with the current cluster named "c1", "/mapr/c1/a/s" splits into ["", "mapr",
      // "c1", "a", "s"]. That is longer than 3 and element 2 matches, so it becomes "/a/s".
      // "/mapr/c1" alone has length 3 and is kept as is.
      if (path.startsWith("/mapr/") && splitPaths.length > 3 && path.split("/")[2].equals(currentClusterName)) {
        String clusterPath = path.substring("/mapr/".length());
        recentPath = clusterPath.substring(clusterPath.indexOf('/'));
      } else {
        recentPath = path;
      }
      // A stream recorded both with and without the cluster prefix maps to one shortened path, and
      // the set keeps only its first occurrence.
      if (!recentPaths.contains(recentPath)) {
        CommandOutput.OutputHierarchy.OutputNode tableNode = new CommandOutput.OutputHierarchy.OutputNode();
        tableNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(PATH_PARAM_NAME, recentPath));
        out.addNode(tableNode);
        recentPaths.add(recentPath);
      }
    }
  }

  /**
   * Returns true only for a table whose attributes have the Marlin-table flag set. A path that is
   * not a table returns false without reading its properties.
   */
  public static boolean isStream(String pathName) throws IOException, CLIProcessingException {
    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
    Path path = new Path(pathName);

    if (!mfs.isTable(path)) {
      return false;
    }

    TableProperties tableProp = mfs.getTableProperties(path);
    if (tableProp.getAttr().getIsMarlinTable()) {
      return true;
    }
    return false;
  }

  /**
   * Builds a new SimpleDateFormat on every call, so the formatter is never shared between threads.
   * The pattern uses a 12-hour hour field and an AM/PM marker after the zone offset, in the JVM's
   * default zone and locale. For example, 0 in UTC gives "1970-01-01T12:00:00.000+0000 AM".
   */
  public static String millisToDate(long millisSinceEpoch) {
    DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.SSSZ a");
    return format.format(new Date(millisSinceEpoch));
  }

  /**
   * Used by purgeStream to decide on its second compaction pass. A path that is not a table counts
   * as not enabled.
   */
  private static boolean isLogCompactionEnabled(String pathName)
          throws IOException, CLIProcessingException {
    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
    Path path = new Path(pathName);

    if (!mfs.isTable(path)) {
      return false;
    }

    TableProperties tableProp = mfs.getTableProperties(path);
    // Reads the compaction setting from the table attributes. Only CompactionEnable and
    // CompactionForceEnable return true, and every other config value returns false.
    com.galvitor.fs.proto.Marlincommon.CompactionConfig config = tableProp.getAttr().getMarlinAttr().getCompactionConfig();
    if ((config != Marlincommon.CompactionConfig.CompactionEnable) &&
            (config != Marlincommon.CompactionConfig.CompactionForceEnable)) {
      return false;
    }
    return true;
  }
}
