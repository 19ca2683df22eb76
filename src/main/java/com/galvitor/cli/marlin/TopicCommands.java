/*
 * Defines the stream topic subcommands (create, edit, delete, info, list and a hidden compactnow)
 * and runs them against a stream through the event-streams Admin API. Each subcommand is a
 * CLICommand bound to this class, and executeRealCommand validates the parsed input and picks a
 * handler by command name. Each handler reads the path and topic parameters, resolves the stream
 * path for the login user and makes its admin call inside a FileclientRun for that user. On
 * success the path is moved to the top of the user's recent-streams manager. On failure
 * deleteIfNotExist is called and the exception is rethrown, ending up as an error on the shared
 * OutputHierarchy. Info writes one node per partition and list writes one summary node per topic.
 */
package com.galvitor.cli.marlin;

import com.google.common.collect.ImmutableMap;
import com.galvitor.cli.DbCommands;
import com.galvitor.cli.MapRCliUtil;
import com.galvitor.cli.common.FileclientRun;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Marlinserver.LcPartitionStatus;
import com.galvitor.fs.proto.Marlinserver.LogCompactionStatus;
import com.galvitor.fs.proto.Marlinserver.TopicFeedStatInfo;
import com.galvitor.kafka.eventstreams.Admin;
import com.galvitor.kafka.eventstreams.Streams;
import com.galvitor.kafka.eventstreams.TimestampType;
import com.galvitor.kafka.eventstreams.TopicDescriptor;
import com.galvitor.kafka.eventstreams.impl.admin.CursorInfo;
import com.galvitor.kafka.eventstreams.impl.admin.MarlinAdminImpl;
import com.galvitor.kafka.eventstreams.impl.admin.TopicFeedInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.log4j.Logger;

/**
 * Holds one parsed invocation: the framework builds an instance with the ProcessedInput and the
 * matched CLICommand, and cliCommand's name later selects which handler runs.
 */
public class TopicCommands extends CLIBaseClass implements CLIInterface {

    private static final Logger LOG = Logger.getLogger(TopicCommands.class);

    /**
     * Parameter names used both to declare the inputs below and to look them up again with
     * isParamPresent, getParamTextValue and getParamIntValue, so a declaration and its lookup must
     * keep the same string.
     */
    private static final String PATH_PARAM_NAME = "path";
    private static final String TOPIC_PARAM_NAME = "topic";
    private static final String NUM_PARTITIONS_PARAM_NAME = "partitions";
    private static final String TIMESTAMP_TYPE_PARAM_NAME = "timestamptype";

    /**
     * Path and topic are required, while partitions and timestamptype are optional. When they are
     * left out, createTopic leaves the descriptor unset for them, so the defaults named in the
     * help text are not applied by this class.
     */
    private static final CLICommand createCommand =
                new CLICommand("create",
                    "usage: stream topic create -path <path> -topic <topic> -partitions <partitions> " +
                    "-timestamptype createtime | logappendtime",
                         TopicCommands.class,
                         CLICommand.ExecutionTypeEnum.NATIVE,
                         new ImmutableMap.Builder().
                                 put("path",new TextInputParameter(PATH_PARAM_NAME,"Stream Path",true,null)).
                                 put("topic",new TextInputParameter(TOPIC_PARAM_NAME,"Topic Name",true,null)).
                                 put("partitions",new IntegerInputParameter(NUM_PARTITIONS_PARAM_NAME,
                                         "Number of partitions. default: attribute defaultpartitions on the stream",false,null)).
                                 put("timestamptype",new TextInputParameter(TIMESTAMP_TYPE_PARAM_NAME,
                                        "Timestamp type: createtime | logappendtime default: createtime",false,null)).
                                 build(),
                        null).setShortUsage("stream topic create -path <path> -topic <topic>");


        /**
         * Has an empty usage string and setUsageInVisible(true), and it is left out of the
         * parent's short usage. It is reachable by name but not advertised.
         */
        private static final CLICommand compactNowCommand =
                      new CLICommand("compactnow",
                          "",
                           TopicCommands.class,
                           CLICommand.ExecutionTypeEnum.NATIVE,
                           new ImmutableMap.Builder().
                                   put("path",new TextInputParameter(PATH_PARAM_NAME,"Stream Path",true,null)).
                                   put("topic",new TextInputParameter(TOPIC_PARAM_NAME,"Topic Name",true,null)).
                                   build(),
                          null).setUsageInVisible(true);

    /**
     * Edit takes the same optional fields as create, but editTopic only sets those that were
     * given. An edit with neither partitions nor timestamptype passes an untouched descriptor to
     * editTopic.
     */
    private static final CLICommand editCommand =
            new CLICommand("edit",
                     "usage: stream topic edit -path <path> -topic <topic> -partitions <partitions>",
                     TopicCommands.class,
                     CLICommand.ExecutionTypeEnum.NATIVE,
                     new ImmutableMap.Builder().
                             put("path",new TextInputParameter(PATH_PARAM_NAME,"Stream Path",true,null)).
                             put("topic",new TextInputParameter(TOPIC_PARAM_NAME,"Topic Name",true,null)).
                             put("partitions",new IntegerInputParameter(NUM_PARTITIONS_PARAM_NAME,
                                     "Number of partitions",false,null)).
                             put("timestamptype",new TextInputParameter(TIMESTAMP_TYPE_PARAM_NAME,
                                     "Timestamp type: createtime | logappendtime default: createtime",false,null)).
                             build(),
                    null).setShortUsage("stream topic edit -path <path> -topic <topic> " +
                    "-partitions <partitions>");

  /**
   * Needs both path and topic because infoTopic looks up the descriptor and the per-partition feed
   * data for that one topic.
   */
  private static final CLICommand infoCommand =
          new CLICommand("info",
                   "usage: stream topic info -path <path> -topic <topic>",
                   TopicCommands.class,
                   CLICommand.ExecutionTypeEnum.NATIVE,
                   new ImmutableMap.Builder().
                           put("path",new TextInputParameter(PATH_PARAM_NAME,"Stream Path",true,null)).
                           put("topic",new TextInputParameter(TOPIC_PARAM_NAME,"Topic Name",true,null)).
                           build(),
                  null).setShortUsage("stream topic info -path <path> -topic <topic>");

    /**
     * Only the stream path is needed, since listTopics asks for every topic of the stream at once.
     */
    private static final CLICommand listCommand =
            new CLICommand("list",
                     "usage: stream topic list -path <path>",
                     TopicCommands.class,
                     CLICommand.ExecutionTypeEnum.NATIVE,
                     new ImmutableMap.Builder().
                             put("path",new TextInputParameter(PATH_PARAM_NAME,"Stream Path",true,null)).
                             build(),
                    null).setShortUsage("stream topic list -path <path>");

    private static final CLICommand deleteCommand =
    new CLICommand("delete",
             "usage: stream topic delete -path <path> -topic <topic>",
             TopicCommands.class,
             CLICommand.ExecutionTypeEnum.NATIVE,
             new ImmutableMap.Builder().
                     put("path",new TextInputParameter(PATH_PARAM_NAME,"Stream Path",true,null)).
                     put("topic",new TextInputParameter(TOPIC_PARAM_NAME,"Topic Name",true,null)).
                     build(),
            null).setShortUsage("stream topic delete -path <path> -topic <topic>");


    /**
     * Parent "topic" command, bound to CLIUsageOnlyCommand, that only groups the six subcommands.
     * Dispatch to TopicCommands happens through each child's class argument, not through this
     * node.
     */
    public static final CLICommand topicCommands =
        new CLICommand("topic","topic [create|edit|delete|info]",
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand[]{
                createCommand,
                editCommand,
                deleteCommand,
                infoCommand,
                listCommand,
                compactNowCommand
            }).setShortUsage("stream topic [create|edit|delete|info|list]");

    public TopicCommands(ProcessedInput pinput,CLICommand command){
        super(pinput,command);
    }

    /**
     * Builds the CommandOutput around a fresh OutputHierarchy first, so every handler writes nodes
     * or errors into the same out object that is returned.
     */
    public CommandOutput executeRealCommand() throws CLIProcessingException {

        OutputHierarchy out = new OutputHierarchy();
        CommandOutput output = new CommandOutput();
        output.setOutput(out);

        // When validation fails, the output is returned with no nodes added here; any errors come
        // from whatever validateInput recorded.
        if(!super.validateInput()){
            return output;
        }

        String cmdName = this.cliCommand.getCommandName();

        // Names are compared case-insensitively against each subcommand's name. A name that
        // matches none of them falls through, and the output is returned empty.
        if(cmdName.equalsIgnoreCase(createCommand.getCommandName())){
            createTopic(out);
        }else if(cmdName.equalsIgnoreCase(editCommand.getCommandName())){
            editTopic(out);
        }else if(cmdName.equalsIgnoreCase(compactNowCommand.getCommandName())){
            compactTopicNow(out);
        }else if(cmdName.equalsIgnoreCase(infoCommand.getCommandName())){
            infoTopic(out);
        }else if(cmdName.equalsIgnoreCase(listCommand.getCommandName())){
            listTopics(out);
        }else if(cmdName.equalsIgnoreCase(deleteCommand.getCommandName())){
            deleteTopic(out);
        }

        return output;
    }

     /**
      * Builds a TopicDescriptor from the optional parameters, then creates the topic as the login
      * user. All failures are turned into errors on out instead of escaping.
      */
     private void createTopic(final OutputHierarchy out) throws CLIProcessingException {
        try {
            final String user = getUserLoginId();
            final String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
            final String path = DbCommands.getTransformedPath(streamName, getUserLoginId());
            final String topicName = getParamTextValue(TOPIC_PARAM_NAME, 0);
            final Configuration conf = new Configuration();
            if (LOG.isDebugEnabled()) LOG.debug("begin creating topic=" + topicName + " in stream=" + path + " user=" + user);

            final TopicDescriptor topicDesc = Streams.newTopicDescriptor();

            // Partitions is checked only when present. For example, -partitions 0 fails the nf < 1
            // test and throws a CLIProcessingException, which the catch below turns into an error
            // with code 22 before any admin call is made.
            if(isParamPresent(NUM_PARTITIONS_PARAM_NAME)) {
                int nf = getParamIntValue(NUM_PARTITIONS_PARAM_NAME, 0);
                if (nf < 1) {
                    throw new CLIProcessingException("Invalid value " + nf + " for numpartitions, but be >=1");
                }
                topicDesc.setPartitions(nf);
            }

            // The text value goes through TimestampType.forName, so what happens with a value
            // other than createtime or logappendtime depends on that method.
            if (isParamPresent(TIMESTAMP_TYPE_PARAM_NAME)) {
                final String timestampType = getParamTextValue(TIMESTAMP_TYPE_PARAM_NAME, 0);
                topicDesc.setTimestampType(TimestampType.forName(timestampType));
            }

            // The manager and file system are fetched before the proxy block and captured as
            // finals, so both the success path and the failure path inside it can use them.
            final RecentStreamsListManager manager = RecentStreamsListManagers.getRecentStreamsListManagerForUser(user);
            final MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();

            // The anonymous FileclientRun is only constructed here and never stored. No line in
            // this class calls runAsProxyUser directly.
            new FileclientRun(user) {
                @Override
                public void runAsProxyUser() throws CLIProcessingException, IOException {
                    try {
                        // A new Admin is built from a default Configuration on each call. The path
                        // passed in is the transformed path, not the raw -path text.
                        Admin madmin = Streams.newAdmin(conf);
                        madmin.createTopic(path, topicName, topicDesc);
                        manager.moveToTop(path);
                    } catch (Exception e) {
                        LOG.error("createTopic failed : " + e);
                        // Runs before rethrowing, so the recent-streams cleanup with mfs is
                        // attempted whatever the reason for the failure, and the original
                        // exception still reaches the outer catch.
                        manager.deleteIfNotExist(path, mfs);
                        throw e;
                    }
                }
            };
        }catch (CLIProcessingException cle){
            // Two error codes are used: CLIProcessingException, including the partitions check
            // above, becomes code 22 with its message, and any other exception becomes code 10003.
            out.addError(new OutputError(22,cle.getMessage()));
        } catch (Exception err) {
            out.addError(new OutputError(10003,err.getMessage()));
        }
    }

    /**
     * Follows the same pattern as createTopic but builds no descriptor. The only call is
     * compactTopicNow for the given path and topic.
     */
    private void compactTopicNow(final OutputHierarchy out) throws CLIProcessingException {
        try {

            String user = getUserLoginId();
            String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
            final String path = DbCommands.getTransformedPath(streamName, getUserLoginId());
            String topicName = getParamTextValue(TOPIC_PARAM_NAME, 0);
            final Configuration conf = new Configuration();
            final RecentStreamsListManager manager = RecentStreamsListManagers.getRecentStreamsListManagerForUser(user);
            final MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();

            if(LOG.isDebugEnabled()) LOG.debug("begin compact topic=" + topicName + " in stream=" + path + " user=" + user);

            new FileclientRun(user) {
                @Override
                public void runAsProxyUser() throws CLIProcessingException, IOException {
                    try {
                        Admin madmin = Streams.newAdmin(conf);
                        madmin.compactTopicNow(path, topicName);
                        manager.moveToTop(path);
                    } catch (Exception e) {
                        LOG.error("compactTopic failed : " + e);
                        manager.deleteIfNotExist(path, mfs);
                        throw e;
                    }
                }
            };
        }catch (CLIProcessingException cle){
            out.addError(new OutputError(22,cle.getMessage()));
        } catch (Exception err) {
            out.addError(new OutputError(10003,err.getMessage()));
        }
    }


    /**
     * Sets only the fields that were given on a new descriptor before calling editTopic, so fields
     * the user left out are not set on it. Partition validation and error codes match createTopic.
     */
    private void editTopic(final OutputHierarchy out) throws CLIProcessingException {
        try {
            String user = getUserLoginId();
            String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
            final String path = DbCommands.getTransformedPath(streamName, getUserLoginId());
            final String topicName = getParamTextValue(TOPIC_PARAM_NAME, 0);
            final Configuration conf = new Configuration();
            final RecentStreamsListManager manager = RecentStreamsListManagers.getRecentStreamsListManagerForUser(user);
            final MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();

            if(LOG.isDebugEnabled()) LOG.debug("begin editing topic=" + topicName + " in stream=" + path + " user=" + user);
            TopicDescriptor topicDesc = Streams.newTopicDescriptor();

            if (isParamPresent(NUM_PARTITIONS_PARAM_NAME)) {
                int nf = getParamIntValue(NUM_PARTITIONS_PARAM_NAME, 0);
                if (nf < 1) {
                    throw new CLIProcessingException("Invalid value " + nf + " for numpartitions, but be >=1");
                }
                topicDesc.setPartitions(nf);
            }
            if (isParamPresent(TIMESTAMP_TYPE_PARAM_NAME)) {
                final String timestampType = getParamTextValue(TIMESTAMP_TYPE_PARAM_NAME, 0);
                topicDesc.setTimestampType(TimestampType.forName(timestampType));
            }

            // Copies topicDesc to a final local so the anonymous class can capture it.
            final TopicDescriptor finalTopicDesc = topicDesc;
            new FileclientRun(user) {
                @Override
                public void runAsProxyUser() throws CLIProcessingException, IOException {
                    try {
                        Admin madmin = Streams.newAdmin(conf);
                        madmin.editTopic(path, topicName, finalTopicDesc);

                        manager.moveToTop(path);
                    } catch (Exception e) {
                        LOG.error("editTopic failed : " + e);
                        manager.deleteIfNotExist(path, mfs);
                        throw e;
                    }
                }
            };
        }catch (CLIProcessingException cle){
            out.addError(new OutputError(22,cle.getMessage()));
        } catch (Exception err) {
            out.addError(new OutputError(10003,err.getMessage()));
        }
    }

    /**
     * Collects the topic descriptor and the per-partition feed list inside the proxy block, then
     * formats one output node per partition.
     */
    private void infoTopic(OutputHierarchy out) throws CLIProcessingException {
        try {
            final String user = getUserLoginId();
            String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
            final String path = DbCommands.getTransformedPath(streamName, getUserLoginId());
            final String topic = getParamTextValue(TOPIC_PARAM_NAME, 0);
            // Results are passed out of the anonymous class through these final lists, which it
            // fills and the code after it reads.
            final List<TopicFeedInfo> feedsList = new ArrayList<>();
            final Configuration conf = new Configuration();
            final List<TopicDescriptor> descList = new ArrayList<>();
            if (LOG.isDebugEnabled()) LOG.debug("begin info topic=" + topic + " stream=" + path + " user=" + user);
            final RecentStreamsListManager manager = RecentStreamsListManagers.getRecentStreamsListManagerForUser(user);
            final MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();

            new FileclientRun(user) {
                @Override
                public void runAsProxyUser() throws CLIProcessingException, IOException {
                    try {
                        Admin admin = Streams.newAdmin(conf);
                        // infoTopic and getTopicDescriptor are called on MarlinAdminImpl, so the
                        // Admin returned here must be that type, or a ClassCastException goes to
                        // the code-10003 catch.
                        MarlinAdminImpl madmin = (MarlinAdminImpl) admin;
                        TopicDescriptor desc = madmin.getTopicDescriptor(path, topic);
                        descList.add(desc);
                        // The feed query takes a single "stream:topic" name. For example, path /s1
                        // and topic t1 give "/s1:t1".
                        String topicFullName = path + ":" + topic;
                        List<TopicFeedInfo> tlist = madmin.infoTopic(topicFullName);
                        feedsList.addAll(tlist);
                        manager.moveToTop(path);
                    } catch (Exception e) {
                        LOG.error("infoTopic failed : " + e);
                        manager.deleteIfNotExist(path, mfs);
                        throw e;
                    }
                }
            };
            // The descriptor taken from descList.get(0) is used for every partition. The loop only
            // runs when feedsList has entries, which it gets only on the same successful pass that
            // adds the descriptor.
            for (TopicFeedInfo tinfo : feedsList) {
                out.addNode(formatFeedInfo(tinfo,descList.get(0)));
            }

        }catch (CLIProcessingException cle){
            out.addError(new OutputError(22,cle.getMessage()));
        } catch (Exception err) {
            out.addError(new OutputError(10003,err.getMessage()));
        }
    }

    /**
     * Joins host and port, for example master "n1" with port 5660 gives "n1:5660".
     */
    private static String getMaster(TopicFeedStatInfo tinfo) {
        return tinfo.getMaster() + ":" + tinfo.getMasterPort();
    }

    /**
     * Pairs each server with the port at the same index in getServerPortsList, so that list must
     * be at least as long as the servers list.
     */
    private static String getServers(TopicFeedStatInfo tinfo) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < tinfo.getServersList().size(); i++) {
            // A separator is added before every entry except the first. For example, servers
            // ["a","b"] with ports [5660,5661] give "a:5660, b:5661".
            if (i != 0) {
                builder.append(", ");
            }
            builder.append(tinfo.getServersList().get(i));
            builder.append(":");
            builder.append(tinfo.getServerPortsList().get(i));
        }
        return builder.toString();
    }

    /**
     * Adds only the timestamp type from the descriptor to the partition node.
     */
    private static void formatTopicDescriptor(final OutputNode node, TopicDescriptor desc) {
        node.addChild(new OutputNode("timestamptype", desc.getTimestampType().toString()));
    }

    /**
     * Maps the three named states to text. Any other LogCompactionStatus value, not just a failure
     * state, is shown as "failed".
     */
    private static String getLogCompactionStatus(LogCompactionStatus lcStatus) {
        if (lcStatus == LogCompactionStatus.LC_NOT_STARTED) {
            return "not started";
        }
        else if (lcStatus == LogCompactionStatus.LC_STARTED) {
            return "started";
        }
        else if (lcStatus == LogCompactionStatus.LC_DONE_SUCCESS) {
            return "completed";
        }
        else {
              return "failed";
        }
    }

    /**
     * Turns one partition's feed data into an output node. The node holds stats, the lowest
     * consumer offset and timestamp, time range, location, timestamp type and log-compaction
     * state.
     */
    public static OutputNode formatFeedInfo(TopicFeedInfo topicFeedinfo, TopicDescriptor desc) {
        final OutputNode feedNode = new OutputNode();

        long minSeq = Long.MAX_VALUE;
        long minListenerTs = Long.MAX_VALUE;

        List<CursorInfo> cursorList = topicFeedinfo.cursorList();

        TopicFeedStatInfo tinfo = topicFeedinfo.stat();
        // Scans the cursors for the smallest offset and the smallest timestamp, each on its own.
        // For example, cursors (offset 40, ts 1000) and (offset 25, ts 1200) give minSeq 25 and
        // minListenerTs 1000.
        for (CursorInfo c : cursorList) {
            if (c.cursor() < minSeq) {
                minSeq = c.cursor();
            }
            if (c.timestamp() < minListenerTs) {
                minListenerTs = c.timestamp();
            }
        }

        // tpStatus is used further down without a null check, so logCompactionStatus must return a
        // value for every feed.
        LcPartitionStatus tpStatus = topicFeedinfo.logCompactionStatus();

        feedNode.addChild(new OutputNode("partitionid", tinfo.getFeedId()));
        feedNode.addChild(new OutputNode("physicalsize", tinfo.getPhysicalSize()));
        feedNode.addChild(new OutputNode("logicalsize", tinfo.getLogicalSize()));
        feedNode.addChild(new OutputNode("maxoffset", tinfo.getMaxSeq()));
        // With no cursors, minSeq keeps its Long.MAX_VALUE starting value and is reported as 0.
        feedNode.addChild(new OutputNode("minoffsetacrossconsumers", (minSeq == Long.MAX_VALUE) ? 0 : minSeq));

        // Untouched extreme values mean nothing was recorded; report them as 0
        long minTS = tinfo.getTimeRange().getMinTS();

        if (minTS == Long.MAX_VALUE)
            minTS = 0;

        feedNode.addChild(new OutputNode("mintimestamp", StreamsCommands.millisToDate(minTS)));

        long maxTS = tinfo.getTimeRange().getMaxTS();

        if (maxTS == Long.MIN_VALUE)
            maxTS = 0;

        feedNode.addChild(new OutputNode("maxtimestamp", StreamsCommands.millisToDate(maxTS)));

        // Same sentinel rule as the offset: with no cursors, the consumer timestamp stays at
        // Long.MAX_VALUE and is reported as 0 before date conversion.
        if (minListenerTs == Long.MAX_VALUE)
            minListenerTs = 0;

        feedNode.addChild(new OutputNode("mintimestampacrossconsumers", StreamsCommands.millisToDate(minListenerTs)));

        // fid, master and servers are optional in the stat record and are added only when present,
        // so nodes for different partitions may have different children.
        if (tinfo.hasFid()) {
            String fid = MapRCliUtil.getFidAsString(tinfo.getFid());
            feedNode.addChild(new OutputNode("fid", fid));
        }
        if (tinfo.hasMaster()) {
            String master = getMaster(tinfo);
            feedNode.addChild(new OutputNode("master", master));
        }
        if (tinfo.getServersList().size() > 0) {
            String servers = getServers(tinfo);
            feedNode.addChild(new OutputNode("servers", servers));
        }
        // Timestamp type comes after the location fields and before the compaction fields, which
        // fixes where it appears among the node's children.
        formatTopicDescriptor(feedNode,desc);

        // Both compaction times go through millisToDate as-is, with no sentinel check like the one
        // used for the time range.
        feedNode.addChild(new OutputNode("logcompactionlaststarted",
                StreamsCommands.millisToDate(tpStatus.getLastLcTimeMs())));
        feedNode.addChild(new OutputNode("logcompactionlastcompleted",
                StreamsCommands.millisToDate(tpStatus.getLastLcCompactedTimeMs())));
        feedNode.addChild(new OutputNode("logcompactionstatus",
                getLogCompactionStatus(tpStatus.getLcStatus())));


        return feedNode;
    }

    /**
     * Fetches every topic's feed list for the stream, then writes one summary node per topic with
     * partition count, total sizes, consumer count and largest lag.
     */
    private void listTopics(OutputHierarchy out) throws CLIProcessingException {
        try {
            final String user = getUserLoginId();
            String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
            final String path = DbCommands.getTransformedPath(streamName, getUserLoginId());
            final Configuration conf = new Configuration();

            if(LOG.isDebugEnabled()) LOG.debug("begin topic list for stream=" + path + " user=" + user);
            // A HashMap is filled from the admin result, so topics are written out in no defined
            // order.
            final Map<String, List<TopicFeedInfo>> topicsMap = new HashMap<String, List<TopicFeedInfo>>();
            final RecentStreamsListManager manager = RecentStreamsListManagers.getRecentStreamsListManagerForUser(user);
            final MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();

            new FileclientRun(user) {
                public void runAsProxyUser() throws CLIProcessingException, IOException {
                    try {
                        Admin admin = Streams.newAdmin(conf);
                        MarlinAdminImpl madmin = (MarlinAdminImpl) admin;
                        Map<String, List<TopicFeedInfo>> tmap = madmin.listTopicsForStream(path);
                        topicsMap.putAll(tmap);
                        manager.moveToTop(path);
                    } catch (Exception e) {
                        LOG.error("listTopics failed : " + e);
                        manager.deleteIfNotExist(path, mfs);
                        throw e;
                    }
                }
            };
            for (final Map.Entry<String, List<TopicFeedInfo>> e : topicsMap.entrySet()) {
                final String topicName = e.getKey();
                final List<TopicFeedInfo> feedList = e.getValue();
                final OutputNode topicNode = new OutputNode();

                topicNode.addChild(new OutputNode("topic", topicName));
                // The partition count is the number of feed entries returned for the topic.
                topicNode.addChild(new OutputNode("partitions", feedList.size()));

                long physicalSize = 0;
                long logicalSize = 0;
                long maxLag = 0;
                long numConsumers = 0;

                // Sizes add up over all partitions. Consumers is the largest cursor count found in
                // any one partition, not a sum, so partitions with 2 and 3 cursors report 3.
                for (TopicFeedInfo feed : feedList) {
                    TopicFeedStatInfo stat = feed.stat();
                    List<CursorInfo> cursorList = feed.cursorList();
                    physicalSize += stat.getPhysicalSize();
                    logicalSize += stat.getLogicalSize();
                    long maxProducerTS = stat.getTimeRange().getMaxTS();
                    // Partitions whose max timestamp is still Long.MIN_VALUE have no producer
                    // timestamp and are skipped for lag.
                    if (maxProducerTS != Long.MIN_VALUE) {
                        for (CursorInfo c : cursorList) {
                            // Lag is the newest producer timestamp minus the consumer's timestamp.
                            // For example, max 5000 with cursors at 4200 and 4900 gives lags 800
                            // and 100, so maxLag becomes 800. Because maxLag starts at 0, negative
                            // lags never show.
                            long lag = maxProducerTS - c.timestamp();
                            if (lag > maxLag) {
                                maxLag = lag;
                            }
                        }
                    }
                    if (cursorList.size() > numConsumers) {
                        numConsumers = cursorList.size();
                    }
                }

                topicNode.addChild(new OutputNode("consumers", numConsumers));
                topicNode.addChild(new OutputNode("physicalsize", physicalSize));
                topicNode.addChild(new OutputNode("logicalsize", logicalSize));
                topicNode.addChild(new OutputNode("maxlag", maxLag));
                out.addNode(topicNode);
            }

        }catch (CLIProcessingException cle){
            out.addError(new OutputError(22,cle.getMessage()));
        } catch (Exception err) {
            out.addError(new OutputError(10003,err.getMessage()));
        }
    }


    /**
     * Deletes the named topic as the login user through Admin.deleteTopic. It uses the same
     * recent-streams handling and error codes as the other handlers.
     */
    private void deleteTopic(final OutputHierarchy out) throws CLIProcessingException {
            try {
                String user = getUserLoginId();
                String streamName = getParamTextValue(PATH_PARAM_NAME, 0);
                final String path = DbCommands.getTransformedPath(streamName, getUserLoginId());
                final String topicName = getParamTextValue(TOPIC_PARAM_NAME, 0);
                final Configuration conf = new Configuration();

                if(LOG.isDebugEnabled()) LOG.debug("begin deleting topic=" + topicName + " in stream=" + path + " user=" + user);

                final RecentStreamsListManager manager = RecentStreamsListManagers.getRecentStreamsListManagerForUser(user);
                final MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                new FileclientRun(user) {
                    @Override
                    public void runAsProxyUser() throws CLIProcessingException, IOException  {
                        try {
                            Admin madmin = Streams.newAdmin(conf);
                            // The path passed to moveToTop is the stream path, not the topic, so
                            // the stream stays in the recent list after one of its topics is
                            // deleted.
                            madmin.deleteTopic(path, topicName);
                            manager.moveToTop(path);
                        } catch (Exception e) {
                            LOG.error("deleteTopic failed : " + e);
                            manager.deleteIfNotExist(path, mfs);
                            throw e;
                        }
                    }
                };
            }catch (CLIProcessingException cle){
                out.addError(new OutputError(22,cle.getMessage()));
            } catch (Exception err) {
                out.addError(new OutputError(10003,err.getMessage()));
            }
    }

}
