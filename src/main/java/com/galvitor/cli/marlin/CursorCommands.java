/*
 * Implements the stream cursor list and delete CLI commands, which read or remove committed
 * consumer positions in a stream. executeRealCommand validates input and dispatches by subcommand
 * name to listCursors or deleteCursor. Both read the path plus optional consumer group, topic and
 * partition filters, then run a MarlinAdminImpl call inside a FileclientRun for the logged-in
 * user. Inside that run, success moves the stream to the top of the user's recent-streams list,
 * while failure logs, calls deleteIfNotExist and rethrows. The outer handlers turn exceptions into
 * output errors 22 or 10003, and listing also builds one output node per cursor with producer
 * offsets, timestamps and lag.
 */
package com.galvitor.cli.marlin;

import com.google.common.collect.ImmutableMap;
import com.galvitor.cli.MapRCliUtil;
import com.galvitor.cli.common.FileclientRun;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Marlinserver;
import com.galvitor.kafka.eventstreams.Admin;
import com.galvitor.kafka.eventstreams.Streams;
import com.galvitor.kafka.eventstreams.impl.admin.CursorInfo;
import com.galvitor.kafka.eventstreams.impl.admin.MarlinAdminImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

public class CursorCommands extends CLIBaseClass implements CLIInterface {
    private static final Logger LOG = Logger.getLogger(CursorCommands.class);
    private static final String LISTENER_GROUP_PARAM_NAME   = "consumergroup";
    private static final String PATH_PARAM_NAME             = "path";
    private static final String TOPIC_PARAM_NAME             = "topic";
    private static final String PARTITION_PARAM_NAME                  = "partition";

    /**
     * Only path is built with true as its third argument, matching the short usage; consumer
     * group, topic and partition narrow the listing.
     */
    private static final CLICommand listCommand =
            new CLICommand("list",
                    "usage: stream cursor list -path <path> -consumergroup <consumer group Id> -topic <topic> -partition <partitionId>",
                    CursorCommands.class,
                    CLICommand.ExecutionTypeEnum.NATIVE,
                    new ImmutableMap.Builder()
                            .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "Stream Path", true, null))
                            .put(LISTENER_GROUP_PARAM_NAME, new TextInputParameter(LISTENER_GROUP_PARAM_NAME, "Consumer Group ID", false, null))
                            .put(TOPIC_PARAM_NAME, new TextInputParameter(TOPIC_PARAM_NAME, "Topic Name", false, null))
                            .put(PARTITION_PARAM_NAME, new IntegerInputParameter(PARTITION_PARAM_NAME, "Partition ID", false, null))
                            .build(),
                            null)
                    .setShortUsage("stream cursor list -path <path>");


    /**
     * Takes the same parameters as list, and the same filters are passed to deleteCursors.
     */
    private static final CLICommand deleteCommand =
            new CLICommand("delete",
                    "usage: stream cursor delete -path <path> -consumergroup <consumer group Id> -topic <topic> -partition <partitionId>",
                    CursorCommands.class,
                    CLICommand.ExecutionTypeEnum.NATIVE,
                    new ImmutableMap.Builder()
                            .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "Stream Path", true, null))
                            .put(LISTENER_GROUP_PARAM_NAME, new TextInputParameter(LISTENER_GROUP_PARAM_NAME, "Consumer Group ID", false, null))
                            .put(TOPIC_PARAM_NAME, new TextInputParameter(TOPIC_PARAM_NAME, "Topic Name", false, null))
                            .put(PARTITION_PARAM_NAME, new IntegerInputParameter(PARTITION_PARAM_NAME, "Partition ID", false, null))
                            .build(),
                            null)
                    .setShortUsage("stream cursor delete -path <path>");

    /**
     * Parent "cursor" command, run as CLIUsageOnlyCommand, grouping delete and list as
     * subcommands.
     */
    public static final CLICommand cursorCommands =
            new CLICommand("cursor", "cursor [delete|list]",
                    CLIUsageOnlyCommand.class,
                    CLICommand.ExecutionTypeEnum.NATIVE,
                    new CLICommand [] {
                        deleteCommand,
                            listCommand,
                    })
                    .setShortUsage("stream cursor [delete|list]");

    public CursorCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    /**
     * out is attached before validation, so a failed validateInput still returns a CommandOutput;
     * names match case-insensitively, and any other name leaves the hierarchy empty.
     */
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();

        CommandOutput output = new CommandOutput();
        output.setOutput(out);

        if (!super.validateInput()) {
            return output;
        }

        String cmdName = cliCommand.getCommandName();
        if (cmdName.equalsIgnoreCase(listCommand.getCommandName())) {
            listCursors(out);
        } else if (cmdName.equalsIgnoreCase(deleteCommand.getCommandName())) {
            deleteCursor(out);
        }

        return output;
    }

    private void listCursors(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        // Setup calls sit inside the try, so a failure resolving the user, path, file system or
        // recent-list manager is reported as an output error rather than propagating.
        try {
            final String user = getUserLoginId();
            final String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
            final MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
            final RecentStreamsListManager manager = RecentStreamsListManagers.getRecentStreamsListManagerForUser(user);
            final Configuration conf = new Configuration();

            String listenerGIDParam = null;
            String topicNameParam = null;
            // -1 is passed unchanged to listCursors when -partition is absent.
            int feedIdParam = -1;

            if (isParamPresent(TOPIC_PARAM_NAME)) {
                topicNameParam = getParamTextValue(TOPIC_PARAM_NAME, 0);
            }

            if (isParamPresent(LISTENER_GROUP_PARAM_NAME)) {
                listenerGIDParam = getParamTextValue(LISTENER_GROUP_PARAM_NAME, 0);
            }

            if(isParamPresent(PARTITION_PARAM_NAME)) {
                feedIdParam = getParamIntValue(PARTITION_PARAM_NAME, 0);
            }

            // Final copies let the anonymous FileclientRun capture the filter values.
            final String listenerGID = listenerGIDParam;
            final String topicName = topicNameParam;
            final int feedId = feedIdParam;

            new HashMap<>();

            // Filled inside the proxy-user run and read afterward to build the nodes; it is
            // declared final so the anonymous class can append to it.
            final List<CursorInfo> cursorList = new ArrayList<CursorInfo>();

            // Only construction appears here; nothing else calls runAsProxyUser, and the loop
            // below reads cursorList, which only runAsProxyUser fills.
            new FileclientRun(user) {
                @Override
                public void runAsProxyUser() throws CLIProcessingException, IOException {
                    try {
                        Admin admin = Streams.newAdmin(conf);
                        MarlinAdminImpl madmin = (MarlinAdminImpl) admin;
                        List<CursorInfo> cursors = madmin.listCursors(streamName, listenerGID, topicName, feedId);

                        cursorList.addAll(cursors);

                        // Called after listCursors returns, so only a successful listing promotes
                        // the stream; unlike AssignCommands, this happens inside the proxy-user
                        // run, before any nodes are built.
                        manager.moveToTop(streamName);

                    } catch(Exception e) {
                        LOG.error("listCursors failed : " +e);
                        // The stream path is handed to deleteIfNotExist before the exception is
                        // rethrown for the outer handlers.
                        manager.deleteIfNotExist(streamName, mfs);
                        throw e;
                    }
                }
            };


            for( CursorInfo ci : cursorList) {
                // Producer-side figures come from the partition's feed statistics: the highest
                // sequence number becomes produceroffset, and the time range's max timestamp is
                // the producer timestamp.
                Marlinserver.TopicFeedStatInfo sinfo = ci.topicFeedInfo().stat();
                long producerMaxSeq = sinfo.getMaxSeq();
                long producerMaxTs = sinfo.getTimeRange().getMaxTS();

                CommandOutput.OutputHierarchy.OutputNode cursorNode = new CommandOutput.OutputHierarchy.OutputNode();

                cursorNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("consumergroup", ci.listenerID()));
                cursorNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("topic", ci.topic()));
                cursorNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("partitionid", Integer.toString(ci.feedId())));
                cursorNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("produceroffset", Long.toString(producerMaxSeq)));
                cursorNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("committedoffset", Long.toString(ci.cursor())));
                // Both timestamps are formatted with StreamsCommands.millisToDate, while the lag
                // below stays a raw millisecond count.
                cursorNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("producertimestamp", StreamsCommands.millisToDate(producerMaxTs)));
                cursorNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("consumertimestamp", StreamsCommands.millisToDate(ci.timestamp())));
                // Lag is the producer's latest timestamp minus the consumer's, e.g. 10,000 - 9,250
                // = 750 ms; it goes negative if the consumer timestamp is the later one.
                cursorNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("consumerlagmillis", Long.toString(producerMaxTs - ci.timestamp())));

                out.addNode(cursorNode);
            }

        }catch(CLIProcessingException e) {
            // CLIProcessingException becomes error 22 and any other exception error 10003, using
            // the exception message; nodes added before a failure remain in out.
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
        }catch(Exception e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
        }

    }

    /**
     * Removes cursors matching the path and filters; success adds nothing to out, so only a
     * failure leaves anything in the hierarchy, as an error.
     */
    private void deleteCursor(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        try {
            final String user = getUserLoginId();
            final Configuration conf = new Configuration();
            final String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
            final MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
            final RecentStreamsListManager manager = RecentStreamsListManagers.getRecentStreamsListManagerForUser(user);

            String listenerGIDParam = null;
            String topicNameParam = null;
            // -1 is passed unchanged to deleteCursors when -partition is absent.
            int feedIdParam = -1;


            if (isParamPresent(TOPIC_PARAM_NAME)) {
                topicNameParam = getParamTextValue(TOPIC_PARAM_NAME, 0);
            }

            if (isParamPresent(LISTENER_GROUP_PARAM_NAME)) {
                listenerGIDParam = getParamTextValue(LISTENER_GROUP_PARAM_NAME, 0);
            }

            if(isParamPresent(PARTITION_PARAM_NAME)) {
                feedIdParam = getParamIntValue(PARTITION_PARAM_NAME, 0);
            }

            final String listenerGID = listenerGIDParam;
            final String topicName = topicNameParam;
            final int feedId = feedIdParam;

            // Only construction appears here; deleteCursors runs inside runAsProxyUser with the
            // captured filters.
            new FileclientRun(user) {
                @Override
                public void runAsProxyUser() throws CLIProcessingException, IOException {
                    try {
                        Admin admin = Streams.newAdmin(conf);
                        MarlinAdminImpl madmin = (MarlinAdminImpl) admin;
                        madmin.deleteCursors(streamName, listenerGID, topicName, feedId);

                        // Reached only when deleteCursors returns normally, so a failed delete
                        // never promotes the stream.
                        manager.moveToTop(streamName);
                    } catch(Exception e) {
                        LOG.error("deleteCursor failed : " +e);
                        manager.deleteIfNotExist(streamName, mfs);
                        throw e;
                    }
                }
            };

        }catch(CLIProcessingException e) {
            // Same error mapping as listCursors: 22 for CLIProcessingException, 10003 for anything
            // else.
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
        }catch(Exception e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
        }
    }
}
