/*
 * Runs the kafkatopic command family: creating, editing, linking, deleting, describing and listing
 * topics, and showing brokers, the controller and connection properties. Each subcommand is
 * declared as a static CLICommand, and the parent command groups them. executeRealCommand checks
 * that the streams classes can be loaded, validates the input and picks a KwpsFactory. It then
 * dispatches on the subcommand name to a private handler. Each handler reads its parameters and
 * wraps its work in an anonymous FileclientRun for the login user, which opens a KTopicsAdmin with
 * try-with-resources. Results and errors are written as nodes into the shared OutputHierarchy
 * instead of being thrown to the caller.
 */
package com.galvitor.cli.marlin;

import com.google.common.collect.ImmutableMap;
import com.galvitor.cli.common.FileclientRun;
import com.galvitor.cli.marlin.kwps.OldKwpsFactory;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.LongInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.kwps.BrokerDescriptor;
import com.galvitor.kwps.KTopicDescriptor;
import com.galvitor.kwps.KTopicsAdmin;
import com.galvitor.kwps.KwpsCommon;
import com.galvitor.kwps.KwpsFactory;
import com.galvitor.kwps.KwpsManager;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

public class KafkaTopicCommands extends CLIBaseClass implements CLIInterface {
    /**
     * Shared by every handler and by the anonymous FileclientRun bodies, which log before
     * rethrowing.
     */
    private static final Logger LOG = Logger.getLogger(KafkaTopicCommands.class);

    /**
     * These names serve as the parameter keys in the command maps and as the lookup keys for
     * getParam*Value. Several of them, such as topic, partitions, ttl, compression and ownvolume,
     * are reused as field names in the output nodes that getTopicNode builds.
     */
    private static final String TOPIC_PARAM_NAME = "topic";
    private static final String NUM_PARTITIONS_PARAM_NAME = "partitions";
    private static final String TTL_PARAM_NAME = "ttl";
    private static final String OWN_VOLUME_PARAM_NAME = "ownvolume";
    private static final String COMPRESSION_PARAM_NAME = "compression";
    private static final String TOPIC_REGEX_PARAM_NAME = "topicregex";
    private static final String PATH_PARAM_NAME = "path";
    private static final String TOPIC_OWNER_NAME = "owner";
    private static final String TOPIC_SIZE = "size";
    private static final String TOPIC_PARAM_TARGET = "target";

    /**
     * Keys of the child nodes that getBrokerNode emits for each broker.
     */
    private static final String BROKER_ID = "id";
    private static final String BROKER_HOST = "host";
    private static final String BROKER_PORT = "port";

    /**
     * Broker property key whose value getBrokerNode splits into separate host and port fields
     * instead of copying it through.
     */
    private static final String BOOTSTRAP_SERVERS_CONFIG = "bootstrap.servers";


    /**
     * Only -topic is required; the other parameters are copied onto the descriptor by
     * fromTopicParams only when given. The defaults in the help strings are not applied in this
     * class.
     */
    private static final CLICommand createCommand = new CLICommand("create",
            "usage: kafkatopic create -topic <topic>",
            KafkaTopicCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(TOPIC_PARAM_NAME, new TextInputParameter(TOPIC_PARAM_NAME, "Topic Name", true, null))
                    .put(NUM_PARTITIONS_PARAM_NAME, new IntegerInputParameter(NUM_PARTITIONS_PARAM_NAME, "Number of partitions. default: 1", false, null))
                    .put(TTL_PARAM_NAME, new LongInputParameter(TTL_PARAM_NAME, "Time to live in seconds. default:604800", false, null))
                    .put(OWN_VOLUME_PARAM_NAME, new BooleanInputParameter(OWN_VOLUME_PARAM_NAME, "Specifies if the topic should be created in its own volume. default:false", false, null))
                    .put(COMPRESSION_PARAM_NAME, new TextInputParameter(COMPRESSION_PARAM_NAME, "off|lz4|lzf|zlib. default:off", false, null))
                    .build(),
            null)
            .setShortUsage("kafkatopic create -topic <topic>");

    /**
     * Both -topic and -target are required. The usage is marked invisible, and the parent's short
     * usage does not list ln either, so the command runs but is not advertised.
     */
    private static final CLICommand linkCommand = new CLICommand(
            "ln",
            "usage: kafkatopic ln -topic <topic> -target <stream_path:topic_name>",
            KafkaTopicCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(TOPIC_PARAM_NAME, new TextInputParameter(TOPIC_PARAM_NAME, "Topic Name", true, null))
                    .put(TOPIC_PARAM_TARGET, new TextInputParameter(TOPIC_PARAM_TARGET, "Full Qualified Path of Target Topic", true, null))
                    .build(),
            null)
            .setUsageInVisible(true)
            .setShortUsage("kafkatopic ln -topic <topic> -target <stream_path:topic_name>");


    /**
     * Shares fromTopicParams with create, so partitions, ttl and compression go through the same
     * checks. ownvolume is not accepted here.
     */
    private static final CLICommand editCommand = new CLICommand("edit",
            "usage: kafkatopic edit -topic <topic> -partitions <partitions>",
            KafkaTopicCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(TOPIC_PARAM_NAME, new TextInputParameter(TOPIC_PARAM_NAME, "Topic Name", true, null))
                    .put(NUM_PARTITIONS_PARAM_NAME, new IntegerInputParameter(NUM_PARTITIONS_PARAM_NAME, "Number of partitions", false, null))
                    .put(TTL_PARAM_NAME, new LongInputParameter(TTL_PARAM_NAME, "Time to live in seconds. default:604800", false, null))
                    .put(COMPRESSION_PARAM_NAME, new TextInputParameter(COMPRESSION_PARAM_NAME, "off|lz4|lzf|zlib. default:off", false, null))
                    .build(),
            null)
            .setShortUsage("kafkatopic edit -topic <topic> -partitions <partitions>");

    private static final CLICommand infoCommand = new CLICommand("info",
            "usage: kafkatopic info -topic <topic>",
            KafkaTopicCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(TOPIC_PARAM_NAME, new TextInputParameter(TOPIC_PARAM_NAME, "Topic Name", true, null))
                    .build(),
            null)
            .setShortUsage("kafkatopic info -topic <topic>");

    /**
     * The regex is optional; listTopics passes null to the admin when it is absent.
     */
    private static final CLICommand listCommand = new CLICommand("list",
            "usage: kafkatopic list -topicregex <regex>",
            KafkaTopicCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(TOPIC_REGEX_PARAM_NAME, new TextInputParameter(TOPIC_REGEX_PARAM_NAME, "Topic Name Regex", false, null))
                    .build(),
            null)
            .setShortUsage("kafkatopic list -topicregex <regex>");

    private static final CLICommand deleteCommand = new CLICommand("delete",
            "usage: kafkatopic delete -topic <topic>",
            KafkaTopicCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(TOPIC_PARAM_NAME, new TextInputParameter(TOPIC_PARAM_NAME, "Topic Name", true, null))
                    .build(),
            null)
            .setShortUsage("kafkatopic delete -topic <topic>");

    /**
     * listbrokers, getcontroller and connectionprops take no parameters, so they use the
     * constructor without a parameter map.
     */
    private static final CLICommand listBrokersCommand = new CLICommand("listbrokers",
            "usage: kafkatopic listbrokers",
            KafkaTopicCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE)
            .setShortUsage("kafkatopic listbrokers");

    private static final CLICommand getControllerCommand = new CLICommand("getcontroller",
            "usage: kafkatopic getcontroller",
            KafkaTopicCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE)
            .setShortUsage("kafkatopic getcontroller");

    private static final CLICommand connectionPropsCommand = new CLICommand("connectionprops",
            "usage: kafkatopic connectionprops",
            KafkaTopicCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE)
            .setShortUsage("kafkatopic connectionprops");

    /**
     * Parent command handled by CLIUsageOnlyCommand; the subcommands listed in this array are
     * routed to this class by their names.
     */
    public static final CLICommand kafkaTopicCommands = new CLICommand("kafkatopic",
            "kafkatopic [create|edit|delete|info]",
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand[]{createCommand, editCommand, linkCommand, deleteCommand, infoCommand, listCommand, listBrokersCommand,
                                getControllerCommand, connectionPropsCommand})
            .setShortUsage("kafkatopic [create|edit|delete|info|list|listbrokers|getcontroller|connectionprops]");


    /**
     * Assigned in executeRealCommand before any handler runs; the runAsProxyUser bodies read it to
     * open their KTopicsAdmin.
     */
    protected KwpsFactory kFactory;

    public KafkaTopicCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }


    /**
     * Every failure path, including a missing class, invalid input and exceptions from handlers,
     * returns the same CommandOutput with an error added to out instead of throwing. For example,
     * a CLIProcessingException becomes error code 22, and any other exception becomes 10003
     * carrying its message.
     */
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        CommandOutput output = new CommandOutput();
        output.setOutput(out);

        try {
            // Loading the class up front turns a missing streams package into a clear error (code
            // 38) before any command work starts. NoClassDefFoundError is caught as well, because
            // a partly present package fails that way rather than with ClassNotFoundException.
            Class.forName("com.galvitor.kafka.eventstreams.Streams");
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            final String errMsg = "Command execution failed! 'kafkatopic' commands requires 'mapr-kafka' package.";
            LOG.error(errMsg);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(38, errMsg));
            return output;
        }


        // The framework's check of the declared parameters; if it fails, the output is returned
        // without dispatching.
        if (!super.validateInput()) {
            return output;
        }

        // A null default factory means the older admin API is installed. OldKwpsFactory stands in
        // for it, and commands it cannot support fail later inside their handlers.
        kFactory = KwpsManager.getDefaultFactory();
        if (kFactory == null) {
            LOG.warn("Running with old version of 'mapr-kafka' package. Some commands will be unavailable.");
            kFactory = new OldKwpsFactory();
        }

        try {
            // The name is compared case-insensitively against each subcommand. A name that matches
            // none of them runs nothing and returns an output with no nodes and no errors.
            String cmdName = cliCommand.getCommandName();
            if (cmdName.equalsIgnoreCase(createCommand.getCommandName())) {
                createTopic(out);
            } else if (cmdName.equalsIgnoreCase(editCommand.getCommandName())) {
                editTopic(out);
            } else if (cmdName.equalsIgnoreCase(linkCommand.getCommandName())) {
                linkTopic(out);
            } else if (cmdName.equalsIgnoreCase(infoCommand.getCommandName())) {
                infoTopic(out);
            } else if (cmdName.equalsIgnoreCase(listCommand.getCommandName())) {
                listTopics(out);
            } else if (cmdName.equalsIgnoreCase(deleteCommand.getCommandName())) {
                deleteTopic(out);
            } else if (cmdName.equalsIgnoreCase(listBrokersCommand.getCommandName())) {
                listBrokers(out);
            } else if (cmdName.equalsIgnoreCase(getControllerCommand.getCommandName())) {
                getController(out);
            } else if (cmdName.equalsIgnoreCase(connectionPropsCommand.getCommandName())) {
                printConnectionProps(out);
            }
        } catch (CLIProcessingException e) {
            // Raised by fromTopicParams or by the framework's parameter getters, so it usually
            // signals bad user input.
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
        } catch (Exception e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
        }

        return output;
    }

    /**
     * Links topicName to the target given as stream_path:topic_name. A successful link is followed
     * by a metadata-change notification.
     */
    private void linkTopic(final CommandOutput.OutputHierarchy out) throws Exception {
        final String user = getUserLoginId();
        String topicName = getParamTextValue(TOPIC_PARAM_NAME, 0);
        String topicTarget = getParamTextValue(TOPIC_PARAM_TARGET, 0);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Begin linking Kafka topic=" + topicName + " user=" + user);
        }


        new FileclientRun(user) {
            @Override
            public void runAsProxyUser() throws CLIProcessingException, IOException {
                // The admin is opened with the user's credentials and closed by try-with-resources
                // on every path, including the error paths.
                try (KTopicsAdmin kadmin = kFactory.newKafkaTopicsAdmin(getUserCredentials())) {
                    kadmin.linkTopic(topicName, topicTarget);
                    notifyMetadataChange(kadmin);
                } catch (IOException e) {
                    LOG.error("Link topic failed.", e);
                    throw e;
                } catch (NoSuchMethodError e) {
                    final String errMsg = "maprcli command execution failed! 'kafkatopic link topic' command requires 'mapr-kafka' package from EEP 9.1.2 or later.";
                    LOG.error(errMsg);
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(38, errMsg));

                }
            }
        };
    }


    /**
     * Adds one broker node for the controller, or error 38 when the admin returns null. Exceptions
     * are logged and rethrown, so executeRealCommand records them as error 10003.
     */
    private void getController(CommandOutput.OutputHierarchy out) throws Exception {
        final String user = getUserLoginId();

        new FileclientRun(user) {
            @Override
            public void runAsProxyUser() throws CLIProcessingException, IOException {
                try {
                    try (KTopicsAdmin kadmin = kFactory.newKafkaTopicsAdmin(getUserCredentials())) {
                        BrokerDescriptor controller = kadmin.getController();
                        if(controller != null){
                            CommandOutput.OutputHierarchy.OutputNode brokerNode = getBrokerNode(controller);
                            out.addNode(brokerNode);
                        } else {
                            out.addError(new CommandOutput.OutputHierarchy.OutputError(38, "No controller was found."));
                        }
                    }
                }catch (Exception e ){
                    LOG.error("Get controller failed.", e);
                    throw e;
                }
            }
        };
    }

    /**
     * Emits one node per broker; an empty result is reported as error 38 rather than as an empty
     * list.
     */
    private void listBrokers(CommandOutput.OutputHierarchy out) throws Exception {
        final String user = getUserLoginId();


        new FileclientRun(user) {
            @Override
            public void runAsProxyUser() throws CLIProcessingException, IOException {
                try {
                    try (KTopicsAdmin kadmin = kFactory.newKafkaTopicsAdmin(getUserCredentials())) {
                        // A counter is needed because an Iterable exposes no size, and the empty
                        // case can only be detected after the loop.
                        int brokerCount = 0;
                        Iterable<BrokerDescriptor> brokers = kadmin.listBrokers();
                        for(BrokerDescriptor brokerDesc : brokers) {
                            brokerCount++;
                            CommandOutput.OutputHierarchy.OutputNode brokerNode = getBrokerNode(brokerDesc);
                            out.addNode(brokerNode);
                        }
                        if(brokerCount == 0){
                            out.addError(new CommandOutput.OutputHierarchy.OutputError(38, "No brokers were found."));
                        }
                    }
                }catch (Exception e ){
                    LOG.error("List brokers failed.", e);
                    throw e;
                }
            }
        };
    }

    /**
     * Each connection property becomes a child of a single node; for example, a map with two keys
     * gives one node holding two key/value children. Only IOException is caught and logged here;
     * other exceptions propagate without a log entry.
     */
    private void printConnectionProps(CommandOutput.OutputHierarchy out) throws Exception{
        final String user = getUserLoginId();
        final CommandOutput.OutputHierarchy.OutputNode propsNode = new CommandOutput.OutputHierarchy.OutputNode();

        new FileclientRun(user) {
            @Override
            public void runAsProxyUser() throws CLIProcessingException, IOException {
                try {
                    try (KTopicsAdmin kadmin = kFactory.newKafkaTopicsAdmin(getUserCredentials())) {
                        Map<String, String> connectionProperties = kadmin.getConnectionProperties();
                        connectionProperties.forEach((key, value) -> propsNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(key, value)));
                        out.addNode(propsNode);
                    }
                }catch (IOException e ){
                    LOG.error("Get connection properties failed.", e);
                    throw e;
                }
            }
        };
    }

    /**
     * The descriptor is built from the parameters before the admin is opened, so an invalid
     * partitions value fails with error 22 without contacting the service.
     */
    private void createTopic(CommandOutput.OutputHierarchy out) throws Exception {
        final String user = getUserLoginId();
        String topicName = getParamTextValue(TOPIC_PARAM_NAME, 0);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Begin creating Kafka topic=" + topicName + " user=" + user);
        }

        final KTopicDescriptor topicDesc = fromTopicParams(topicName);

        new FileclientRun(user) {
            @Override
            public void runAsProxyUser() throws CLIProcessingException, IOException {
                try (KTopicsAdmin kadmin = kFactory.newKafkaTopicsAdmin(getUserCredentials())) {
                    kadmin.createTopic(topicDesc);
                    // Only reached if createTopic returned normally; a failure in the notification
                    // itself is logged as a warning and does not fail the command.
                    notifyMetadataChange(kadmin);
                } catch (IOException e) {
                    LOG.error("Create topic failed.", e);
                    throw e;
                }
            }
        };
    }


    /**
     * Sends a descriptor holding only the parameters the user gave, plus the topic name, to
     * editTopic.
     */
    private void editTopic(CommandOutput.OutputHierarchy out) throws Exception {
        final String user = getUserLoginId();
        String topicName = getParamTextValue(TOPIC_PARAM_NAME, 0);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Begin editing Kafka topic=" + topicName + " user=" + user);
        }

        final KTopicDescriptor topicDesc = fromTopicParams(topicName);

        new FileclientRun(user) {
            @Override
            public void runAsProxyUser() throws CLIProcessingException, IOException {
                try {
                    try (KTopicsAdmin kadmin = kFactory.newKafkaTopicsAdmin(getUserCredentials())) {
                        kadmin.editTopic(topicDesc);
                        notifyMetadataChange(kadmin);
                    }
                } catch (Exception e) {
                    LOG.error("Edit topic failed.", e);
                    throw e;
                }
            }
        };
    }

    /**
     * A false return from deleteTopic adds error 1 naming the topic and skips the metadata
     * notification. Only a true return triggers the notification.
     */
    private void deleteTopic(CommandOutput.OutputHierarchy out) throws Exception {
        final String user = getUserLoginId();

        String topicName = getParamTextValue(TOPIC_PARAM_NAME, 0);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Begin deleting Kafka topic=" + topicName + " user=" + user);
        }

        new FileclientRun(user) {
            @Override
            public void runAsProxyUser() throws CLIProcessingException, IOException {
                try {
                    try (KTopicsAdmin kadmin = kFactory.newKafkaTopicsAdmin(getUserCredentials())) {
                        if (!kadmin.deleteTopic(topicName)) {
                            out.addError(new CommandOutput.OutputHierarchy.OutputError(1, "Failed to delete topic '" + topicName + "'"));
                        } else {
                            notifyMetadataChange(kadmin);
                        }
                    }
                } catch (Exception e) {
                    LOG.error("Delete topic failed.", e);
                    throw e;
                }
            }
        };
    }

    /**
     * Fetches one topic's descriptor and renders it with getTopicNode.
     */
    private void infoTopic(final CommandOutput.OutputHierarchy out) throws Exception {
        final String user = getUserLoginId();

        final String topic = getParamTextValue(TOPIC_PARAM_NAME, 0);

        if (LOG.isDebugEnabled()) {
            LOG.debug("Begin info topic=" + topic + " user=" + user);
        }

        new FileclientRun(user) {
            @Override
            public void runAsProxyUser() throws CLIProcessingException, IOException {
                try {
                    try (KTopicsAdmin kadmin = kFactory.newKafkaTopicsAdmin(getUserCredentials())) {
                        KTopicDescriptor topicDesc = kadmin.getTopicDescriptor(topic);
                        out.addNode(getTopicNode(topicDesc));

                    }
                } catch (Exception e) {
                    LOG.error("Info topic failed", e);
                    throw e;
                }
            }
        };
    }


    private void listTopics(CommandOutput.OutputHierarchy out) throws Exception {
        final String user = getUserLoginId();

        if (LOG.isDebugEnabled()) {
            LOG.debug("Begin topic list for user=" + user);
        }

        new FileclientRun(user) {
            @Override
            public void runAsProxyUser() throws CLIProcessingException, IOException {
                try {
                    try (KTopicsAdmin kadmin = kFactory.newKafkaTopicsAdmin(getUserCredentials())) {

                        // Left null when -topicregex is absent, and that null is passed straight
                        // to listTopics.
                        String topicRegex = null;
                        if (isParamPresent(TOPIC_REGEX_PARAM_NAME)) {
                            topicRegex = getParamTextValue(TOPIC_REGEX_PARAM_NAME, 0);
                        }

                        Iterable<KTopicDescriptor> topics = kadmin.listTopics(topicRegex);
                        // Each descriptor becomes its own node, so no matches yields an output
                        // with no nodes and no error.
                        for (KTopicDescriptor topicDesc : topics) {
                            out.addNode(getTopicNode(topicDesc));
                        }
                    }
                } catch (Exception e) {
                    LOG.error("List topics failed.", e);
                    throw e;
                }
            }
        };
    }

    /**
     * Starts from a descriptor holding only the name and sets each optional field only when its
     * parameter is present. Absent fields keep whatever KTopicDescriptor initialises them to.
     * Partitions is the only value checked here.
     */
    private KTopicDescriptor fromTopicParams(String topicName) throws CLIProcessingException {
        KTopicDescriptor topicDesc = new KTopicDescriptor(topicName);
        if (isParamPresent(NUM_PARTITIONS_PARAM_NAME)) {
            int partitions = getParamIntValue(NUM_PARTITIONS_PARAM_NAME, 0);
            // For example, -partitions 0 throws "Invalid value 0 for partitions, must be >=1",
            // which executeRealCommand reports as error 22.
            if (partitions < 1) {
                throw new CLIProcessingException("Invalid value " + partitions + " for partitions, must be >=1");
            }
            topicDesc.setPartitions(partitions);
        }

        if (isParamPresent(TTL_PARAM_NAME)) {
            long ttl = getParamLongValue(TTL_PARAM_NAME, 0);
            topicDesc.setTtl(ttl);
        }

        if (isParamPresent(OWN_VOLUME_PARAM_NAME)) {
            boolean ownVolume = getParamBooleanValue(OWN_VOLUME_PARAM_NAME, 0);
            topicDesc.setOwnVolume(ownVolume);
        }

        if (isParamPresent(COMPRESSION_PARAM_NAME)) {
            String compressionType = getParamTextValue(COMPRESSION_PARAM_NAME, 0);
            topicDesc.setCompression(compressionType);
        }

        return topicDesc;
    }

    /**
     * The id child comes first, followed by one child per broker property, in the property map's
     * iteration order.
     */
    private CommandOutput.OutputHierarchy.OutputNode getBrokerNode(BrokerDescriptor brokerDesc) {
        CommandOutput.OutputHierarchy.OutputNode brokerNode = new CommandOutput.OutputHierarchy.OutputNode();
        brokerNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(BROKER_ID, brokerDesc.getId()));
        Map<String, String> props = brokerDesc.getProps();
        for(Map.Entry<String, String> prop : props.entrySet()){
            String key = prop.getKey();
            if(key.equals(BOOTSTRAP_SERVERS_CONFIG)){
                // bootstrap servers come as "host:port"; shown as separate fields
                String bootStrap = prop.getValue();
                // For example, "node1:9092" splits into host "node1" and port "9092"; any further
                // colon-separated parts are ignored.
                String[] hostPort = bootStrap.split(":");
                brokerNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(BROKER_HOST, hostPort[0]));
                brokerNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(BROKER_PORT, hostPort[1]));

            } else {
                brokerNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(key, prop.getValue()));
            }
        }

        return brokerNode;

    }

    /**
     * The children are the topic fields in a fixed order, ending with the full path. For example,
     * stream path /apps/s and topic t give the path /apps/s:t.
     */
    private CommandOutput.OutputHierarchy.OutputNode getTopicNode(KTopicDescriptor desc) {
        CommandOutput.OutputHierarchy.OutputNode topicNode = new CommandOutput.OutputHierarchy.OutputNode();
        String topicName = desc.getTopic();
        String topicPath = KwpsCommon.getStreamPath(topicName) + ":" + topicName;

        topicNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(TOPIC_PARAM_NAME, topicName));
        topicNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(TOPIC_OWNER_NAME, desc.getOwner()));
        topicNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(NUM_PARTITIONS_PARAM_NAME, desc.getPartitions()));
        topicNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(TTL_PARAM_NAME, desc.getTtl()));
        topicNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(COMPRESSION_PARAM_NAME, desc.getCompressionString()));
        topicNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(TOPIC_SIZE, desc.getSize()));
        topicNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(OWN_VOLUME_PARAM_NAME, desc.isOwnVolume()));
        topicNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(PATH_PARAM_NAME, topicPath));

        return topicNode;
    }

    /**
     * An IOException is logged as a warning and swallowed, so a create, edit, link or delete that
     * already succeeded is not reported as failed.
     */
    private void notifyMetadataChange(KTopicsAdmin kadmin) {
        try {
            kadmin.notifyMetadataChange();
        } catch (IOException e) {
            LOG.warn("Failed to notify metadata change to Kafka service", e);
        }
    }
}
