/*
 * Defines the "table changelog" command group and runs its subcommands, which publish a table's
 * changes to a stream topic. The static CLICommand fields describe each subcommand's flags and are
 * gathered under replicaCommands. An instance is built from the parsed input and the chosen
 * command, and executeRealCommand then validates input and checks that the path is a binary or
 * JSON table, not a stream; info skips that check. It then dispatches by command name. Add, edit,
 * list, remove, pause and resume go to changelog-specific methods of DbReplicaCommands, while info
 * reads the topic's meta entry itself and renders the upstream table that feeds it.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.BinaryString;
import com.galvitor.cli.common.FileclientRun;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Dbserver.CDCDataType;
import com.galvitor.fs.proto.Dbserver.CDCInfo;
import com.galvitor.fs.proto.Dbserver.ColumnFamily;
import com.galvitor.fs.proto.Dbserver.TableUpstreamDesc;
import com.galvitor.fs.proto.Marlinserver.MarlinTopicMetaEntry;
import com.galvitor.fs.proto.Marlinserver.MarlinTopicMetaEntryTag;
import com.galvitor.fs.tables.TableProperties;
import com.galvitor.kafka.eventstreams.Admin;
import com.galvitor.kafka.eventstreams.Streams;
import com.galvitor.kafka.eventstreams.impl.admin.MarlinAdminImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class ChangeLogReplicaCommands extends DbReplicaCommands {

    /**
     * Used only by the info path, for a debug trace before the lookup and an error line when the
     * lookup fails.
     */
    private static final Logger LOG
            = Logger.getLogger(ChangeLogReplicaCommands.class);

    /**
     * These four flag names are public, unlike the rest; list and info both register them as
     * hidden parameters with defaults ("all", "verbose", 0 and Integer.MAX_VALUE).
     */
    public static final String COLUMNS_PARAM_NAME = "columns";
    public static final String OUTPUT_PARAM_NAME = "output";
    public static final String START_PARAM_NAME = "start";
    public static final String LIMIT_PARAM_NAME = "limit";

    /**
     * Each constant is the key under which a flag is registered in the parameter maps below and
     * later read back by name, so renaming one changes the flag users must type.
     */
    private static final String PATH_PARAM_NAME = "path";
    private static final String CHANGELOG_PARAM_NAME = "changelog";
    private static final String NEWCHANGELOG_PARAM_NAME = "newchangelog";
    private static final String PAUSED_PARAM_NAME = "paused";
    private static final String THROTTLE_PARAM_NAME = "throttle";
    private static final String ENCRYPTION_PARAM_NAME = "networkencryption";
    private static final String SYNCHRONOUS_PARAM_NAME = "synchronous";
    private static final String COMPRESSION_PARAM_NAME = "networkcompression";
    private static final String MULTI_ARG_SEP = ",";
    private static final String COLUMN_SEP = ":" ;
    private static final String REFRESH_PARAM_NAME = "refreshnow";
    private static final String WAIT_FOR_COMPLETION_PARAM_NAME =
            "waitforcompletion";
    private static final String TICKET_PATH_PARAM_NAME = "ticketpath";
    private static final String USE_EXISTING_CHANGELOG_PARAM_NAME =
            "useexistingtopic";
    private static final String PROPAGATE_EXISTING_DATA_PARAM_NAME =
            "propagateexistingdata";
    private static final String INCLUDE_COLUMNS_PARAM_NAME = "includecolumns";
    private static final String MULTIVERSION_PARAM_NAME = "multiversion";
    private static final String DEBUG_PARAM_NAME = "debug";

    /**
     * The info subcommand needs only -changelog, because it works from the topic rather than a
     * table path. The hidden -debug flag, default false, adds raw meta-entry fields to the output,
     * and the other hidden flags only carry defaults.
     */
    private static final CLICommand infoCommand = (new CLICommand(
            "info",
            "usage: table changelog info -changelog <changelogPath>",
            ChangeLogReplicaCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            (new ImmutableMap.Builder())
                    .put(CHANGELOG_PARAM_NAME, new TextInputParameter(
                            CHANGELOG_PARAM_NAME,
                            "remote changelog path", true, null))
                    .put(DEBUG_PARAM_NAME, new BooleanInputParameter(
                            DEBUG_PARAM_NAME,
                            "list all topic meta info", false,
                            false).setInvisible(true))
            .put(COLUMNS_PARAM_NAME, new TextInputParameter(
                    COLUMNS_PARAM_NAME, "columns", false,
                    "all").setInvisible(true))
            .put(OUTPUT_PARAM_NAME, new TextInputParameter(
                    OUTPUT_PARAM_NAME, "verbose|terse", false,
                    "verbose").setInvisible(true))
            .put(START_PARAM_NAME, new IntegerInputParameter(
                    START_PARAM_NAME, "start", false,
                    0).setInvisible(true))
            .put(LIMIT_PARAM_NAME, new IntegerInputParameter(
                    LIMIT_PARAM_NAME, "limit", false,
                    Integer.MAX_VALUE).setInvisible(true))
                    .build(),
            null))
            .setShortUsage("table changelog info -changelog <changelog>");


    /**
     * The list subcommand takes the required -path of the table; -refreshnow is a visible boolean
     * defaulting to false, and the hidden flags mirror those of info.
     */
    private static final CLICommand listCommand = (new CLICommand(
            "list",
            "usage: table changelog list -path <tablePath>",
            ChangeLogReplicaCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            (new ImmutableMap.Builder())
                    .put(PATH_PARAM_NAME, new TextInputParameter(
                            PATH_PARAM_NAME, "table path", true, null))
                    .put(REFRESH_PARAM_NAME, new BooleanInputParameter(
                            REFRESH_PARAM_NAME, "refreshnow", false, false))
                    .put(DEBUG_PARAM_NAME, new BooleanInputParameter(
                            DEBUG_PARAM_NAME, "list all replica "+
                            "(including changelog) info", false,
                            false).setInvisible(true))
                    .put(COLUMNS_PARAM_NAME, new TextInputParameter(
                            COLUMNS_PARAM_NAME, "columns", false,
                            "all").setInvisible(true))
                    .put(OUTPUT_PARAM_NAME, new TextInputParameter(
                            OUTPUT_PARAM_NAME, "verbose|terse", false,
                            "verbose").setInvisible(true))
                    .put(START_PARAM_NAME, new IntegerInputParameter(
                            START_PARAM_NAME, "start", false,
                            0).setInvisible(true))
                    .put(LIMIT_PARAM_NAME, new IntegerInputParameter(
                            LIMIT_PARAM_NAME, "limit", false,
                            Integer.MAX_VALUE).setInvisible(true))
                    .build(),
            null))
            .setShortUsage("table changelog list -path <tablepath>");

    /**
     * The add subcommand requires -path and -changelog. -propagateexistingdata and the hidden
     * -waitforcompletion default to true, the other booleans default to false, and -columns,
     * -includecolumns and -networkcompression default to null. Per its description, a null
     * compression means the changelog's own setting is used.
     */
    private static final CLICommand autoSetupCommand = (new CLICommand(
            "add",
            "usage: table changelog add -path <tablePath> -changelog <changelogPath> "
                    + "-columns <cf1[:col1],cf2,..>-useexistingtopic <true|false> "
                    + "-propagateexistingdata <true|false> -paused <true|false> "
                  + "-throttle <true|false> -synchronous <true|false> "
                  + "-networkencryption <true|false> "
                  + "-networkcompression <off|lz4|lzf|zlib> -waitforcompletion <true/false>" +
                    "-ticketpath <path>",
            ChangeLogReplicaCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            (new ImmutableMap.Builder())
                    .put(PATH_PARAM_NAME, new TextInputParameter(
                            PATH_PARAM_NAME, "table path", true, null))
                    .put(CHANGELOG_PARAM_NAME, new TextInputParameter(
                            CHANGELOG_PARAM_NAME,
                            "remote changelog path", true, null))
                    .put(COLUMNS_PARAM_NAME, new TextInputParameter(
                            COLUMNS_PARAM_NAME,
                            "comma separated list of "+
                                    "<family>[:<column>]",
                            false, null))
                    .put(INCLUDE_COLUMNS_PARAM_NAME, (new
                            TextInputParameter(
                            INCLUDE_COLUMNS_PARAM_NAME,
                            "publishing image of changed fields, or row, "
                                    + "or selected columns as comma separated "
                                    + "list of fieldpaths, <$none|$mutated|$row| "
                                    + "<family>[:<column>]> "
                                    + "default: $none",
                            false, null)
                            .setInvisible(true)))

                    .put(USE_EXISTING_CHANGELOG_PARAM_NAME, new
                            BooleanInputParameter(
                            USE_EXISTING_CHANGELOG_PARAM_NAME,
                            "allow publishing to an existing topic",
                            false, false))
                    .put(PROPAGATE_EXISTING_DATA_PARAM_NAME, new
                            BooleanInputParameter(
                            PROPAGATE_EXISTING_DATA_PARAM_NAME,
                            "publish existing data to the change stream "+
                                    "otherwise only new changes"+
                                    " will be propagated",
                            false, true))
                    .put(PAUSED_PARAM_NAME, new
                            BooleanInputParameter(PAUSED_PARAM_NAME,
                            "is replication paused", false, false))
                  .put(THROTTLE_PARAM_NAME, new
                          BooleanInputParameter(THROTTLE_PARAM_NAME,
                          "throttle propagate operations under load",
                          false, false))
                  .put(SYNCHRONOUS_PARAM_NAME, new
                          BooleanInputParameter(SYNCHRONOUS_PARAM_NAME,
                          "propagate to remote changelog before "+
                                  "acknowledging producers",
                          false, false))
                  .put(ENCRYPTION_PARAM_NAME, new
                          BooleanInputParameter(ENCRYPTION_PARAM_NAME,
                          "enable on-wire encryption", false, false))
                  .put(COMPRESSION_PARAM_NAME, new
                          TextInputParameter(COMPRESSION_PARAM_NAME,
                          "on-wire compression type: off|lz4|lzf|zlib "+
                                  "default: compression setting on changelog",
                          false, null))
                    .put(WAIT_FOR_COMPLETION_PARAM_NAME,
                            (new BooleanInputParameter(
                                    WAIT_FOR_COMPLETION_PARAM_NAME,
                                    "wait for completion",
                                    false, true))
                                    .setInvisible(true))
                  .put(TICKET_PATH_PARAM_NAME, (new TextInputParameter(
                            TICKET_PATH_PARAM_NAME, "ticket path",
                            false, null)).setInvisible(true))
                    .build(),
            null))
            .setShortUsage("table changelog add -path <tablePath> "
                    + "-changelog <changelogPath>");

    /**
     * For edit, the optional booleans are registered with a null default rather than false as in
     * add, so an omitted flag carries no value. Only -path and -changelog are required.
     */
    private static final CLICommand editCommand = (new CLICommand(
            "edit",
            "usage: table changelog edit -path <tablePath> -changelog <changelogPath> "
                  + "-paused <true|false> -allowallcfs <true> "
                  + "-throttle <true|false> "
                  + "-synchronous <true|false> -networkencryption <true|false> "
                  + "-networkcompression <off|lz4|lzf|zlib> ",
            ChangeLogReplicaCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            (new ImmutableMap.Builder())
                    .put(PATH_PARAM_NAME, new TextInputParameter(
                            PATH_PARAM_NAME, "changelog path", true, null))
                    .put(CHANGELOG_PARAM_NAME, new TextInputParameter(
                            CHANGELOG_PARAM_NAME,
                            "remote changelog path", true, null))
                  .put(THROTTLE_PARAM_NAME, new
                          BooleanInputParameter(THROTTLE_PARAM_NAME,
                          "throttle publish operations under load",
                          false, null))
                  .put(ENCRYPTION_PARAM_NAME, new
                          BooleanInputParameter(ENCRYPTION_PARAM_NAME,
                          "enable on-wire encryption", false, null))
                  .put(SYNCHRONOUS_PARAM_NAME, new
                          BooleanInputParameter(SYNCHRONOUS_PARAM_NAME,
                          "publish to remote changelog "+
                                  "before acknowledging producers", false, null))
                  .put(COMPRESSION_PARAM_NAME, new
                          TextInputParameter(COMPRESSION_PARAM_NAME,
                          "on-wire compression type: off|lz4|lzf|zlib",
                          false, null))
                    .build(),
            null))
            .setShortUsage("table changelog edit -path <tablePath> "
                  + "-changelog <changelogPath> "
                  + "-paused <true|false> -allowallcfs <true> "
                  + "-throttle <true|false>  "
                  + "-synchronous <true|false> -networkencryption <true|false "
                  + "-networkcompression <off|lz4|lzf|zlib>");

    /**
     * Pause, resume and remove each take the same two required flags and differ only in their
     * names; executeRealCommand sends pause and resume to one method with a boolean.
     */
    private static final CLICommand pauseCommand = (new CLICommand(
            "pause",
            "usage: table changelog pause -path <tablePath> -changelog <changelogPath>",
            ChangeLogReplicaCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            (new ImmutableMap.Builder())
                    .put(PATH_PARAM_NAME, new TextInputParameter(
                            PATH_PARAM_NAME, "changelog path", true, null))
                    .put(CHANGELOG_PARAM_NAME,  new TextInputParameter(
                            CHANGELOG_PARAM_NAME,
                            "remote changelog path", true, null))
                    .build(),
            null))
            .setShortUsage("table changelog pause -path <tablePath> "
                    + "-changelog <changelogPath>");

    private static final CLICommand resumeCommand = (new CLICommand(
            "resume",
            "usage: table changelog resume -path <tablePath> -changelog <changelogPath>",
            ChangeLogReplicaCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            (new ImmutableMap.Builder())
                    .put(PATH_PARAM_NAME, new TextInputParameter(
                            PATH_PARAM_NAME, "changelog path", true, null))
                    .put(CHANGELOG_PARAM_NAME, new TextInputParameter(
                            CHANGELOG_PARAM_NAME,
                            "remote changelog path", true, null))
                    .build(),
            null))
            .setShortUsage("table changelog resume -path <tablePath> "
                    + "-changelog <changelogPath>");

    private static final CLICommand removeCommand = (new CLICommand(
            "remove",
            "usage: table changelog remove -path <tablePath> -changelog <changelogPath>",
            ChangeLogReplicaCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            (new ImmutableMap.Builder())
                    .put(PATH_PARAM_NAME, new TextInputParameter(
                            PATH_PARAM_NAME, "changelog path", true, null))
                    .put(CHANGELOG_PARAM_NAME, new TextInputParameter(
                            CHANGELOG_PARAM_NAME,
                            "remote changelog path", true, null))
                    .build(),
            null))
            .setShortUsage("table changelog remove -path <tablePath> "
                    + "-changelog <changelogPath>");

    /**
     * Parent node exposed to the CLI. It runs CLIUsageOnlyCommand itself, and its seven children
     * are the subcommands above, each of which names this class as its executor.
     */
    public static final CLICommand replicaCommands = (new CLICommand(
            "changelog",
            "changelog [add|edit|list|remove|pause|resume|info]",
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand[] {
            autoSetupCommand,
            editCommand,
            listCommand,
            removeCommand,
            pauseCommand,
            resumeCommand,
            infoCommand}))
            .setShortUsage("table changelog "
                    + "[add|edit|list|remove|pause|resume|info]");

    /**
     * Passes the parsed input and the matched subcommand to DbReplicaCommands, which the parameter
     * getters and validateInput read from.
     */
    public ChangeLogReplicaCommands(
            ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    @Override
    public String entityName() {
        // Entity label reported to the shared replica logic in the superclass.
        return "changelog";
    }

    /**
     * Returns false and records one error in out when tablePath cannot be used as a changelog
     * source: it is not a table, it is a stream, or the check itself fails. Otherwise it returns
     * true and out is left unchanged.
     */
    public boolean isSrcSupported(final OutputHierarchy out,
                                  final String tablePath) {
        boolean support = true;
        try {
            // The checks run inside runAsProxyUser under the login user's identity. The catch
            // blocks below depend on errors surfacing from the construction of this anonymous
            // FileclientRun.
            new FileclientRun(getUserLoginId()) {
                @Override
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    Path path = new Path(tablePath);

                    // Rejected before getTableProperties is called, so a missing path or a plain
                    // file reports the "not a valid table" message instead of a property-lookup
                    // failure.
                    if (!mfs.isTable(path)) {
                        throw new CLIProcessingException("Path "+tablePath +" is not a valid table");
                    }
                    TableProperties tableProp = mfs.getTableProperties(path);
                    // A table whose attributes mark it as a Marlin table is a stream, and streams
                    // cannot be a changelog source.
                    if (tableProp.getAttr().getIsMarlinTable() == true) {
                        throw new CLIProcessingException("Path "+tablePath +
                                " is a stream. Only binary and json table are supported");
                    }
                }
            };
        } catch (CLIProcessingException e) {
            // Each failure kind gets its own error code: validation failures 22, I/O failures
            // 10003 and anything else 10002, each with the exception's message.
            support = false;
            out.addError(new OutputHierarchy.OutputError(
                    22, e.getMessage()));
        } catch (IOException e) {
            support = false;
            out.addError(new OutputHierarchy.OutputError(
                    10003, e.getMessage()));
        } catch (Exception e) {
           support = false;
            out.addError(new OutputHierarchy.OutputError(
                    10002, e.getMessage()));
        }

        return support;
    }

    /**
     * Builds the output shell first, so every early return still hands back a CommandOutput whose
     * hierarchy may hold errors but no result nodes.
     */
    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        OutputHierarchy out = new OutputHierarchy();
        CommandOutput output = new CommandOutput();
        output.setOutput(out);

        // If the superclass finds the input invalid, the output returns here before any path
        // transformation or file-system access.
        if (!super.validateInput()) {
            return output;
        }

        String cname = cliCommand.getCommandName();
        // Info declares no -path flag, so only the table-based subcommands transform the path for
        // the login user and check it with isSrcSupported.
        if (!cname.equalsIgnoreCase(infoCommand.getCommandName())) {
            /* validate table path */
            String tablePath =
                    DbCommands.getTransformedPath(
                            getParamTextValue(PATH_PARAM_NAME, 0),
                            getUserLoginId());
            if (isSrcSupported(out, tablePath) == false) {
                return output;
            }
        }

        // Command names are compared case-insensitively against the static definitions. A name
        // that matches none of them falls through and returns the empty output.
        if (cname.equalsIgnoreCase(autoSetupCommand.getCommandName()))
            autoSetup(out);
        else if (cname.equalsIgnoreCase(editCommand.getCommandName()))
            editReplica(out);
        else if (cname.equalsIgnoreCase(listCommand.getCommandName()))
            listReplica(out);
        else if (cname.equalsIgnoreCase(removeCommand.getCommandName()))
            removeReplica(out);
        else if (cname.equalsIgnoreCase(pauseCommand.getCommandName()))
            pauseOrResumeReplica(out, true);
        else if (cname.equalsIgnoreCase(resumeCommand.getCommandName()))
            pauseOrResumeReplica(out, false);
        else if (cname.equalsIgnoreCase(infoCommand.getCommandName()))
            upstreamInfoReplica(out);

        return output;
    }

    /**
     * This override and the four after it route the generic replica hooks of DbReplicaCommands to
     * their changelog variants, so shared code that calls autoSetup, listReplica and the others
     * gets changelog behaviour.
     */
    @Override
    protected void autoSetup(OutputHierarchy out)
            throws CLIProcessingException {
        super.changeLogSetup(out);
    }

    @Override
    protected void listReplica(OutputHierarchy out)
            throws CLIProcessingException {
        super.listChangelogReplica(out);
    }

    @Override
    protected void editReplica(OutputHierarchy out)
            throws CLIProcessingException {
        super.editChangelogReplica(out);
    }

    @Override
    protected void removeReplica(OutputHierarchy out)
            throws CLIProcessingException {
        super.removeChangelogReplica(out);
    }

    @Override
    protected void pauseOrResumeReplica(OutputHierarchy out, boolean pause)
            throws CLIProcessingException {
        super.pauseOrResumeChangelogReplica(out, pause);
    }

    /**
     * Looks up the topic named by -changelog and adds one output node describing it. The upstream
     * cluster, table, index and UUID appear when the meta entry's tag carries an upstream
     * descriptor. Debug mode also shows raw sequence data, the source column-family map and CDC
     * settings. Every failure becomes an error in out, never a thrown exception.
     */
    protected void upstreamInfoReplica(OutputHierarchy out)
            throws CLIProcessingException {
        try {
            final Configuration conf = new Configuration();
            String user = getUserLoginId();
            // An absent -debug flag counts as false, so callers get the short form by default.
            boolean isDebug = isParamPresent(DEBUG_PARAM_NAME) ?
                    getParamBooleanValue(DEBUG_PARAM_NAME, 0) : false;

            String replicaFullPathParam =
                    DbCommands.getTransformedPath(
                            getParamTextValue(CHANGELOG_PARAM_NAME, 0),
                            getUserLoginId());

            // parseStreamTopicName fills slot 0 with the stream and slot 1 with the topic. When it
            // returns false, this method returns without adding a node.
            final String[] stnames = new String[2];
            final boolean ret = parseStreamTopicName(
                    replicaFullPathParam, stnames, out);
            if (!ret) {
                return;
            }
            final String streamName = stnames[0];
            // Only the stream part is transformed for the user. The topic name is used as given,
            // and verifyStreamPath below receives the untransformed streamName.
            final String path = DbCommands.getTransformedPath(
                    streamName, getUserLoginId());
            final String topic = stnames[1];

            // The anonymous class can only capture effectively final locals, so the meta entry is
            // passed out through this list instead of by assignment.
            final List<MarlinTopicMetaEntry> upsList = new ArrayList<MarlinTopicMetaEntry>();
            if (LOG.isDebugEnabled()) {
                LOG.debug("begin info topic=" + topic + " stream=" + path + " user=" + user);
            }
            // As in isSrcSupported, the admin lookup runs as the login user, and upsList must be
            // filled by the time construction returns because get(0) follows.
            new FileclientRun(user) {
                @Override
                public void runAsProxyUser() throws CLIProcessingException, IOException {
                    try {
                        Admin admin = Streams.newAdmin(conf);
                        // The cast assumes the admin from Streams.newAdmin is a MarlinAdminImpl,
                        // which offers getTopicMetaEntry; any other admin type would throw here
                        // and be reported as error 10003.
                        MarlinAdminImpl madmin = (MarlinAdminImpl) admin;
                        DbReplicaCommands.verifyStreamPath(streamName, false);
                        // The full topic name is the transformed stream path, a colon, then the
                        // topic, for example "/s1" and "t1" give "/s1:t1".
                        String topicFullName = path + ":" + topic;
                        MarlinTopicMetaEntry tmeta = madmin.getTopicMetaEntry(topicFullName);
                        // A topic whose meta entry is flagged deleted is reported as an I/O
                        // failure, so no info node is produced for it.
                        if (tmeta.getIsDeleted()) {
                            throw new IOException("Topic " + topicFullName + " is already deleted");
                        }
                        upsList.add(tmeta);
                        return;
                    } catch (Exception e) {
                        // The exception is logged and rethrown unchanged; Java's precise rethrow
                        // lets the catch-all pass it through the narrower throws clause.
                        LOG.error("infoChangelog failed : "+e);
                        throw e;
                    }
                }
            };
            
            MarlinTopicMetaEntry mtme = upsList.get(0);

            /* output */
            OutputHierarchy.OutputNode upstreamNode =
                    new OutputHierarchy.OutputNode();
            // Debug-only raw fields. Each one the entry does not carry is printed as the string
            // "null" rather than left out, so the set of debug rows is the same from topic to
            // topic.
            if (isDebug) {
                if (mtme.hasTopicUniq()) {
                    upstreamNode.addChild(new OutputHierarchy.OutputNode("UopicUniq", mtme.getTopicUniq()));
                } else {
                    upstreamNode.addChild(new OutputHierarchy.OutputNode("UopicUniq", "null"));
                }

                if (mtme.hasUpdateSeq()) {
                    upstreamNode.addChild(new OutputHierarchy.OutputNode("UpdateSeq", mtme.getUpdateSeq()));
                } else {
                    upstreamNode.addChild(new OutputHierarchy.OutputNode("UpdateSeq", "null"));
                }

                if (mtme.hasIsDeleted()) {
                    upstreamNode.addChild(new OutputHierarchy.OutputNode("IsDeleted", mtme.getIsDeleted()));
                } else {
                    upstreamNode.addChild(new OutputHierarchy.OutputNode("IsDeleted", "null"));
                }

                // Formats the feed IDs as a bracketed list: the loop writes every ID but the last
                // with ", " after it, then the last one closes the bracket. For IDs 3, 7, 9 the
                // loop gives "[3, 7, " and the final step "[3, 7, 9]". A count of zero yields
                // "null", which also keeps the size()-1 index from going negative.
                int feedIdNum = mtme.getFeedIdsCount();
                String strFeedIds = null;
                if (feedIdNum <= 0) {
                    strFeedIds = "null";
                } else {
                    List<Integer> feedIds = mtme.getFeedIdsList();
                    strFeedIds = "[";
                    for (int i = 0; i < feedIds.size() - 1; ++i) {
                        strFeedIds += mtme.getFeedIds(i) + ", ";
                    }
                    strFeedIds += mtme.getFeedIds(feedIds.size() - 1) + "]";
                }
                upstreamNode.addChild(new OutputHierarchy.OutputNode("FeedIds", strFeedIds));

                // Same formatting as the feed IDs, applied to the per-feed maximum sequence
                // numbers; a single value 42 gives "[42]".
                int perFeedMaxSeqNumCount = mtme.getPerFeedMaxSeqNumCount();
                String strPerFeedMaxSeqNum = null;
                if (perFeedMaxSeqNumCount <= 0) {
                    strPerFeedMaxSeqNum = "null";
                } else {
                    List<Long> perFeedMaxSeqNum = mtme.getPerFeedMaxSeqNumList();
                    strPerFeedMaxSeqNum = "[";
                    for (int i = 0; i < perFeedMaxSeqNum.size() - 1; ++i) {
                        strPerFeedMaxSeqNum += mtme.getPerFeedMaxSeqNum(i) + ", ";
                    }
                    strPerFeedMaxSeqNum += mtme.getPerFeedMaxSeqNum(perFeedMaxSeqNum.size() - 1) + "]";
                }
                upstreamNode.addChild(new OutputHierarchy.OutputNode("PerFeedMaxSeqNum", strPerFeedMaxSeqNum));

                upstreamNode.addChild(new OutputHierarchy.OutputNode("hasTag", mtme.hasTag()));
                // The short-circuit && keeps getTag from being called on an entry that has no tag.
                upstreamNode.addChild(new OutputHierarchy.OutputNode("hasUpstreamDesc", (mtme.hasTag() && mtme.getTag().hasUpstreamDesc())));
            }
            // Upstream rows appear in normal and debug output alike, but only when both the tag
            // and its upstream descriptor are present; otherwise the node holds just the debug
            // rows, or nothing.
            if (mtme.hasTag()) {
                MarlinTopicMetaEntryTag upTag = mtme.getTag();
                if (upTag.hasUpstreamDesc()) {
                    TableUpstreamDesc ud = mtme.getTag().getUpstreamDesc();
                    upstreamNode.addChild(new OutputHierarchy.OutputNode("cluster", ud.getClusterName()));
                    upstreamNode.addChild(new OutputHierarchy.OutputNode("table", ud.getTablePath()));
                    upstreamNode.addChild(new OutputHierarchy.OutputNode("idx", ud.getIdx()));
                    // The raw UUID bytes are rendered through BinaryString.toUUIDString, not
                    // printed as bytes.
                    upstreamNode.addChild(new OutputHierarchy.OutputNode("uuid", BinaryString.toUUIDString(ud.getTableUuid().toByteArray())));
                }
                if (isDebug) {
                    // The source column-family map is read here and reused by
                    // qualsToStrColsByColumnFamily below to turn include fields into column names.
                    List<ColumnFamily> cfs = upTag.getSrcColumnFamilyMapList();
                    upstreamNode.addChild(new OutputHierarchy.OutputNode("replicatedSrcCFCount", cfs.size()));
                    String strCfInfo = "";
                    // Each family is written as id, colon, name if present, colon, JSON path if
                    // present, comma. The loop and the block after it use the same format, so
                    // every entry ends with a comma. Id 2 named "cf1" without a JSON path gives
                    // "2:cf1:,"; an unnamed id 5 gives "5::,". An empty list gives "".
                    for (int i = 0; i < cfs.size() - 1; i++) {
                        ColumnFamily cfInfo = cfs.get(i);
                        strCfInfo += cfInfo.getId() + ":" +
                                  (cfInfo.hasName() ? cfInfo.getName() + ":" : ":") +
                                  (cfInfo.hasJsonPath() ? cfInfo.getJsonPath() + "," : ",");
                    }
                    if (!cfs.isEmpty()) {
                        ColumnFamily cfInfo = cfs.get(cfs.size() - 1);
                        strCfInfo += cfInfo.getId() + ":" +
                                  (cfInfo.hasName() ? cfInfo.getName() + ":" : ":") +
                                  (cfInfo.hasJsonPath() ? cfInfo.getJsonPath() + "," : ",");
                    }
                    upstreamNode.addChild(new OutputHierarchy.OutputNode("replicatedSrcCF", strCfInfo));
                    // CDC rows are added one by one and only for the fields the CDCInfo actually
                    // carries, unlike the debug rows above, which print "null".
                    if (upTag.hasCdcInfo()) {
                        CDCInfo cdcInfo = upTag.getCdcInfo();
                        if (cdcInfo.hasVersion()) {
                            upstreamNode.addChild(new OutputHierarchy.OutputNode("version", cdcInfo.getVersion()));
                        }
                        if (cdcInfo.hasPrevDataType()) {
                            CDCDataType cdcPrevDataType = cdcInfo.getPrevDataType();
                            upstreamNode.addChild(new OutputHierarchy.OutputNode("prevDataType", getCDCDataTypeName(cdcPrevDataType)));
                        }
                        if (cdcInfo.hasNewDataType()) {
                            CDCDataType cdcNewDataType = cdcInfo.getNewDataType();
                            upstreamNode.addChild(new OutputHierarchy.OutputNode("newDataType", getCDCDataTypeName(cdcNewDataType)));
                            // When the new data type is anything other than CDT_COLUMNS,
                            // includeColumns repeats that type's name. Only CDT_COLUMNS lists
                            // actual columns.
                            if (cdcNewDataType != CDCDataType.CDT_COLUMNS) {
                                upstreamNode.addChild(new OutputHierarchy.OutputNode("includeColumns", getCDCDataTypeName(cdcNewDataType)));
                            } else {
                                int qualcount = 0;
                                String strNewFields = "";
                                // The include fields are mapped back to column names through the
                                // source column families. If the CDC info asks for columns but
                                // lists no fields, a fixed notice is shown.
                                if (cdcInfo.getIncludeFieldsCount() > 0) {
                                    String newCols = qualsToStrColsByColumnFamily(true, cfs, cdcInfo.getIncludeFieldsList());
                                    upstreamNode.addChild(new OutputHierarchy.OutputNode("includeColumns", newCols));
                                } else {
                                    upstreamNode.addChild(new OutputHierarchy.OutputNode("includeColumns",  "Missing fieldpath info"));
                                }
                            }
                        }
                    }
                }
            }
            // The node is added only after every lookup and formatting step has succeeded, so a
            // failure leaves out with an error and no partial node.
            out.addNode(upstreamNode);
        } catch (CLIProcessingException e) {
            // Validation failures, including the deleted-topic and stream-path checks raised as
            // such, are reported as code 22. Every other failure, including the deleted-topic
            // IOException, is reported as 10003.
            out.addError(new OutputHierarchy.OutputError(
                    22, e.getMessage()));
        } catch (Exception e) {
            out.addError(new OutputHierarchy.OutputError(
                    10003, e.getMessage()));
        }
    }
}
