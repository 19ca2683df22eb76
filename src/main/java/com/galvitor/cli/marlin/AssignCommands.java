/*
 * Implements the stream assign list CLI command, which reports the partitions each consumer in a
 * consumer group holds for a stream's topics. executeRealCommand validates input and dispatches by
 * subcommand name to listTopics. listTopics reads the optional filters and fetches AssignInfo
 * records through a MarlinAdminImpl admin inside a FileclientRun for the logged-in user. It then
 * turns each listener of each record into one output node. Success moves the stream to the top of
 * the user's recent-streams list; failure adds an error to the output and calls deleteIfNotExist
 * on that list.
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
import com.galvitor.cliframework.base.inputparams.NoValueInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.kafka.eventstreams.Admin;
import com.galvitor.kafka.eventstreams.Streams;
import com.galvitor.kafka.eventstreams.impl.admin.AssignInfo;
import com.galvitor.kafka.eventstreams.impl.admin.MarlinAdminImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

public class AssignCommands extends CLIBaseClass implements CLIInterface {
    private static final Logger LOG = Logger.getLogger(AssignCommands.class);
    private static final String LISTENER_GROUP_PARAM_NAME   = "consumergroup";
    private static final String PATH_PARAM_NAME             = "path";
    private static final String TOPIC_PARAM_NAME             = "topic";
    private static final String PARTITION_PARAM_NAME                  = "partition";
    private static final String DETAIL_PARAM_NAME   = "detail";

    /**
     * Only path is built with true as its third argument, matching the short usage that shows just
     * -path; detail is a flag with no value that adds extra fields to each node.
     */
    private static final CLICommand listCommand =
            new CLICommand("list",
                    "usage: stream assign list -path <path> -consumergroup <consumer group Id> -topic <topic> -partition <partitionId>",
                    AssignCommands.class,
                    CLICommand.ExecutionTypeEnum.NATIVE,
                    new ImmutableMap.Builder()
                            .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "Stream Path", true, null))
                            .put(LISTENER_GROUP_PARAM_NAME, new TextInputParameter(LISTENER_GROUP_PARAM_NAME, "Consumer Group ID", false, null))
                            .put(TOPIC_PARAM_NAME, new TextInputParameter(TOPIC_PARAM_NAME, "Topic Name", false, null))
                            .put(PARTITION_PARAM_NAME, new IntegerInputParameter(PARTITION_PARAM_NAME, "Partition ID", false, null))
                            .put(DETAIL_PARAM_NAME, new NoValueInputParameter(DETAIL_PARAM_NAME, "Detail", false, false))
                            .build(),
                            null)
                    .setShortUsage("stream assign list -path <path>");

    /**
     * Parent "assign" command, run as CLIUsageOnlyCommand, with list as its single subcommand.
     */
    public static final CLICommand assignCommands =
            new CLICommand("assign", "assign [list]",
                    CLIUsageOnlyCommand.class,
                    CLICommand.ExecutionTypeEnum.NATIVE,
                    new CLICommand [] {
                        listCommand,
                    })
                    .setShortUsage("stream assign [list]");

    public AssignCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    /**
     * The output object is wired to out before validation, so a failed validateInput still returns
     * a CommandOutput; command names match case-insensitively, and a name other than list yields
     * an empty hierarchy.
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
            listTopics(out);
        } 

        return output;
    }

    private void listTopics(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
        RecentStreamsListManager manager = RecentStreamsListManagers.getRecentStreamsListManagerForUser(getUserLoginId());
        
        // The path read here is the key for both recent-list updates below: moveToTop on success
        // and deleteIfNotExist on failure.
        String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
        final List<AssignInfo> assignList = new ArrayList<AssignInfo>();
        final String user = getUserLoginId();

        try {
            final Configuration conf = new Configuration();
            String listenerGID = null;
            String topicName = null;
            int feedId = -1;

            // Absent topic or consumer group filters stay null and are passed as-is to
            // listAssigns.
            if (isParamPresent(TOPIC_PARAM_NAME)) {
                topicName = getParamTextValue(TOPIC_PARAM_NAME, 0);
            }

            if (isParamPresent(LISTENER_GROUP_PARAM_NAME)) {
                listenerGID = getParamTextValue(LISTENER_GROUP_PARAM_NAME, 0);
            }

            final boolean detail = isParamPresent(DETAIL_PARAM_NAME);

            // Final copies let the anonymous FileclientRun below capture the filter values.
            final String consumerGID = listenerGID;
            final String tName = topicName;

            // Only the object's construction appears here; nothing else calls runAsProxyUser, and
            // the loop below reads assignList, which only runAsProxyUser fills.
            new FileclientRun(user) {
                @Override
                public void runAsProxyUser() throws CLIProcessingException, IOException {
                    try {
                        Admin admin = Streams.newAdmin(conf);
                        MarlinAdminImpl madmin = (MarlinAdminImpl) admin;
                        List<AssignInfo> aiList = madmin.listAssigns(streamName, consumerGID, tName);

                        // Appends into the outer final list, since the anonymous class cannot
                        // reassign a captured local.
                        assignList.addAll(aiList);
                    } catch(Exception e) {
                        throw e;
                    }
                }
            };

            // One node is emitted per listener, not per record: a record with 3 listeners yields 3
            // nodes sharing the same consumergroup and topic.
            for( AssignInfo ci : assignList) {
                String[] listenerList = ci.listeners();

                // The loop is bounded by numListeners() while indexing the listeners() array, so
                // index i pairs listenerList[i] with listenerAssignment(i) and the two must agree
                // in length.
                for( int i = 0; i < ci.numListeners(); i++) {
                    List<Integer> assignments = ci.listenerAssignment(i);

                    CommandOutput.OutputHierarchy.OutputNode assignNode = new CommandOutput.OutputHierarchy.OutputNode();

                    assignNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("consumergroup", ci.listenerID()));
                    assignNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("topic", ci.topic()));

                    // assignseqnum and consumerguid appear only when -detail is given.
                    if (detail) {
                        assignNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("assignseqnum", ci.assignSeqNum()));
                    }

                    // A listener string holds four ':'-separated fields, printed as guid, ip, pid
                    // and consumer name. For "g:h:7:c", firstIndex=1,
                    // secondLastIndex=3 and lastIndex=5, giving "g", "h", "7" and "c".
                    // With fewer than three ':', indexOf returns -1 and substring throws, which
                    // the generic catch reports as error 10003.
                    String delim = ":";
                    String consumer[] = new String[4];
                    Integer lastIndex = listenerList[i].lastIndexOf(delim);
                    Integer secondLastIndex = listenerList[i].lastIndexOf(delim, (listenerList[i].lastIndexOf(delim) - 1));

                    Integer firstIndex = listenerList[i].indexOf(delim);

                    consumer[0] = listenerList[i].substring(0, firstIndex);
                    consumer[1] = listenerList[i].substring(firstIndex + 1, secondLastIndex);
                    consumer[2] = listenerList[i].substring(secondLastIndex + 1, lastIndex);
                    consumer[3] = listenerList[i].substring(lastIndex + 1);
                    
                    if (detail) {
                        assignNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("consumerguid", consumer[0]));
                    }

                    // The parsed fields are emitted out of split order: name (field 3), then ip
                    // (field 1), then pid (field 2).
                    assignNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("consumer", consumer[3]));
                    assignNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("consumerip", consumer[1]));
                    assignNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("consumerpid", consumer[2]));

                    // Builds a comma-joined partition list, e.g. assignments [0, 2, 5] gives
                    // "0,2,5"; an empty list leaves the empty string.
                    String assignStr = new String("");

                    boolean isFirst = true;
                    for (Integer p : assignments) {
                        if(isFirst){
                            assignStr = "" + p;
                            isFirst = false;
                        }
                        else {
                            assignStr += "," + p;
                        } 
                    }    

                    assignNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("assignment", assignStr));
                    out.addNode(assignNode);
                }    
            }

            // Reached only if fetching and node building raised nothing, so only a successful
            // listing promotes the stream in the recent list.
            manager.moveToTop(streamName);

        }catch(CLIProcessingException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
            manager.deleteIfNotExist(streamName, mfs);
        }catch(Exception e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
            manager.deleteIfNotExist(streamName, mfs);
        }

    }
}
