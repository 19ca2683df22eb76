/*
 * Implements the command-line subcommands that register Elasticsearch target clusters and attach
 * table replicas that feed them. Target commands copy a local config file, library jars, optional
 * plugin jars and an optional transport node setting into one directory per target under
 * ES_CLUSTERS in the cluster file system. Replica commands map a source table plus target, index
 * and type to a config.es YAML file under ES_REPLICAS/<table fid>/<target>/<index>/<type>, and
 * register that file's path as an external table replica through DbReplicaCommands.
 * executeRealCommand dispatches on the parent family and subcommand name, and each handler turns
 * exceptions into output errors instead of throwing. List, remove and cleanup all rely on the same
 * directory layout and on the YAML keys that createReplicaFile writes.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.galvitor.baseutils.BinaryString;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.AceHelper;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.cli.common.FileclientRun;
import com.galvitor.cli.common.JobExecutor;
import com.galvitor.cli.table.RecentTablesListManager;
import com.galvitor.cli.table.RecentTablesListManagers;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRFileStatus;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MaprSecurityException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.log4j.Logger;
import org.yaml.snakeyaml.Yaml;

/**
 * Implementing AceHelper.DBPermission lets the replica handlers pass this instance to
 * DbReplicaCommands as the permission object for setupReplication and copyTable.
 */
public class ElasticsearchCommands extends CLIBaseClass implements CLIInterface, AceHelper.DBPermission {

    private static final Logger LOG = Logger.getLogger(ElasticsearchCommands.class);

    /**
     * Used to end every line of the YAML written into replica and transport files, so those files
     * carry the platform's line separator.
     */
    private static final String NEW_LN = System.lineSeparator();
    private static final String COLUMN_SEP = ":";
    /**
     * Built with the local File.separator but used only as a path in the cluster file system; with
     * a "/" separator it reads /opt/external/elasticsearch.
     */
    private static final String ES_HOME = File.separator + "opt" + File.separator + "external" + File.separator + "elasticsearch";
    /**
     * Root of the replica tree. It is the stopping point for replicaRemoveTree and
     * replicaMakeWritable and the prefix replicaList uses to keep only replicas this class
     * created, so all three depend on the exact string.
     */
    private static final String ES_REPLICAS = ES_HOME + File.separator + "replicas";
    /**
     * Holds one directory per registered target, each with config/elasticsearch.yml, optional
     * config/transport.yml, lib and optional plugins.
     */
    private static final String ES_CLUSTERS = ES_HOME + File.separator + "clusters";
    private static final String LIB_DIR = "lib";
    private static final String CONF_DIR = "config";
    private static final String PLUGIN_DIR = "plugins";
    private static final String CONF_FILE = "elasticsearch.yml";
    private static final String TRANSPORT_NODE_FILE = "transport.yml";
    private static final String REPLICA_FILE = "config.es";
    /**
     * createReplicaFile writes this file next to config.es and then renames it over config.es, so
     * a failed write leaves the old config.es as it was.
     */
    private static final String TMP_REPLICA_FILE = "tmp.es";
    /**
     * Compared, ignoring case, against the parent command names in executeRealCommand to choose
     * between the replica and target handlers.
     */
    private static final String REPLICA_FAMILY = "table replica elasticsearch";
    private static final String TARGET_FAMILY = "target elasticsearch";

    // Command names
    private static final String AUTOSETUP_CMD_NAME = "autosetup";
    private static final String ADD_CMD_NAME = "add";
    private static final String LIST_CMD_NAME = "list";
    private static final String EDIT_CMD_NAME = "edit";
    private static final String REMOVE_CMD_NAME = "remove";
    private static final String PAUSE_CMD_NAME = "pause";
    private static final String RESUME_CMD_NAME = "resume";
    private static final String CLEANUP_CMD_NAME = "cleanup";

    // Common parameters
    private static final String PATH_PARAM_NAME = "path";
    private static final String TARGET_PARAM_NAME = "target";
    private static final String ESCLUSTER_PARAM_NAME = "name";
    private static final String ESINDEX_PARAM_NAME = "index";
    private static final String ESTYPE_PARAM_NAME = "type";

    // Target-specific parameters
    private static final String ESCONFIG_PARAM_NAME = "clusterconfig";
    private static final String ESLIB_PARAM_NAME = "lib";
    private static final String ESPLUGIN_PARAM_NAME = "plugins";
    private static final String ESTRANSPORT_PARAM_NAME = "transportnode";

    // Replica-specific parameters
    private static final String CONVCLASS_PARAM_NAME = "conversionclass";
    private static final String CONVJAR_PARAM_NAME = "conversionjar";
    private static final String COLUMNS_PARAM_NAME = "columns";
    private static final String INDEXED_COLUMNS_PARAM_NAME = "indexedcolumns";
    private static final String PAUSED_PARAM_NAME = "paused";
    private static final String THROTTLE_PARAM_NAME = "throttle";
    private static final String ENCRYPTION_PARAM_NAME = "networkencryption";
    private static final String COMPRESSION_PARAM_NAME = "networkcompression";
    private static final String REFRESH_PARAM_NAME = "refreshnow";
    private static final String TICKET_PARAM_NAME = "ticketpath";

    // yml keys
    private static final String YAML_SINK_CLASSPATH = "sink.class.path";
    /**
     * The target, index and type keys are written by createReplicaFile and read back by
     * ReplicaInfo.init for listing, and by createReplicaFile itself, where an existing value wins
     * over a new one.
     */
    private static final String YAML_ES_TARGET = "es.target.name";
    private static final String YAML_ES_INDEX = "es.index.name";
    private static final String YAML_ES_TYPE = "es.index.type";
    /**
     * The two conversion keys appear only when a conversion jar and class were set;
     * createReplicaFile keeps, replaces or drops them depending on the jar and class arguments.
     */
    private static final String YAML_CONV_CLASSPATH = "es.conversion.class.path";
    private static final String YAML_CONV_CLASS_NAME = "es.conversion.class.name";

    /**
     * The autosetup command takes the add parameters plus indexedcolumns, but not paused, because
     * replicaCommonSetup always registers an autosetup replica as paused before the table copy.
     * Compression defaults to "on", and the ticket path parameter is hidden from usage.
     */
    private static final CLICommand replicaSetupCommand = new CLICommand(AUTOSETUP_CMD_NAME, String.format("usage: %s %s -%s <srcpath> -%s <escluster> -%s <esindex> -%s <estype> -%s <conversionClass> -%s <conversionJar> -%s <cf1[:col1],cf2,..> -%s <cf1:col1,cf2:col2,..> -%s <true|false> -%s <true|false> -%s <off|on|lzf|lz4|zlib>", REPLICA_FAMILY, AUTOSETUP_CMD_NAME, PATH_PARAM_NAME, TARGET_PARAM_NAME, ESINDEX_PARAM_NAME, ESTYPE_PARAM_NAME, CONVCLASS_PARAM_NAME, CONVJAR_PARAM_NAME, COLUMNS_PARAM_NAME, INDEXED_COLUMNS_PARAM_NAME, THROTTLE_PARAM_NAME, ENCRYPTION_PARAM_NAME, COMPRESSION_PARAM_NAME),
            ElasticsearchCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder().put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "source table path", true, null)).put(TARGET_PARAM_NAME, new TextInputParameter(TARGET_PARAM_NAME, "Target cluster name", true, null)).put(ESINDEX_PARAM_NAME, new TextInputParameter(ESINDEX_PARAM_NAME, "Elasticsearch index name", true, null)).put(ESTYPE_PARAM_NAME, new TextInputParameter(ESTYPE_PARAM_NAME, "Elasticsearch type name", true, null)).put(CONVCLASS_PARAM_NAME, new TextInputParameter(CONVCLASS_PARAM_NAME, "Conversion class name", false, null)).put(CONVJAR_PARAM_NAME, new TextInputParameter(CONVJAR_PARAM_NAME, "Path to conversion class JAR file", false, null)).put(COLUMNS_PARAM_NAME, new TextInputParameter(COLUMNS_PARAM_NAME, "comma separated list of <family>[:<column>]", false, null)).put(INDEXED_COLUMNS_PARAM_NAME, new TextInputParameter(INDEXED_COLUMNS_PARAM_NAME, "comma separated list of <family>:<column> pairs which are indexed", false, null)).put(THROTTLE_PARAM_NAME, new BooleanInputParameter(THROTTLE_PARAM_NAME, "throttle replication ops", false, Boolean.valueOf(false))).put(ENCRYPTION_PARAM_NAME, new BooleanInputParameter(ENCRYPTION_PARAM_NAME, "enable on-wire encryption", false, Boolean.valueOf(false))).put(COMPRESSION_PARAM_NAME, new TextInputParameter(COMPRESSION_PARAM_NAME, "on-wire compression type: off|on|lzf|lz4|zlib", false, "on")).put(TICKET_PARAM_NAME, new TextInputParameter(TICKET_PARAM_NAME, "ticket path", false, null).setInvisible(true)).build(),
            null).setShortUsage(String.format("usage: %s %s -%s <srcpath> -%s <escluster> -%s <esindex> -%s <estype>", REPLICA_FAMILY, AUTOSETUP_CMD_NAME, PATH_PARAM_NAME, TARGET_PARAM_NAME, ESINDEX_PARAM_NAME, ESTYPE_PARAM_NAME));

    /**
     * The add command's usage is hidden. It accepts paused and no indexed columns, since
     * replicaAdd passes null for them.
     */
    private static final CLICommand replicaAddCommand = new CLICommand(ADD_CMD_NAME, String.format("usage: %s %s -%s <srcpath> -%s <escluster> -%s <esindex> -%s <estype> -%s <conversionClass> -%s <conversionJar> -%s <cf1[:col1],cf2,..> -%s <true|false> -%s <true|false> -%s <true|false> -%s <off|on|lzf|lz4|zlib>", REPLICA_FAMILY, ADD_CMD_NAME, PATH_PARAM_NAME, TARGET_PARAM_NAME, ESINDEX_PARAM_NAME, ESTYPE_PARAM_NAME, CONVCLASS_PARAM_NAME, CONVJAR_PARAM_NAME, COLUMNS_PARAM_NAME, PAUSED_PARAM_NAME, THROTTLE_PARAM_NAME, ENCRYPTION_PARAM_NAME, COMPRESSION_PARAM_NAME),
            ElasticsearchCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder().put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "source table path", true, null)).put(TARGET_PARAM_NAME, new TextInputParameter(TARGET_PARAM_NAME, "Target cluster name", true, null)).put(ESINDEX_PARAM_NAME, new TextInputParameter(ESINDEX_PARAM_NAME, "Elasticsearch index name", true, null)).put(ESTYPE_PARAM_NAME, new TextInputParameter(ESTYPE_PARAM_NAME, "Elasticsearch type name", true, null)).put(CONVCLASS_PARAM_NAME, new TextInputParameter(CONVCLASS_PARAM_NAME, "Conversion class name", false, null)).put(CONVJAR_PARAM_NAME, new TextInputParameter(CONVJAR_PARAM_NAME, "Path to conversion class JAR file", false, null)).put(COLUMNS_PARAM_NAME, new TextInputParameter(COLUMNS_PARAM_NAME, "comma separated list of <family>[:<column>]", false, null)).put(PAUSED_PARAM_NAME, new BooleanInputParameter(PAUSED_PARAM_NAME, "is replication paused", false, Boolean.valueOf(false))).put(THROTTLE_PARAM_NAME, new BooleanInputParameter(THROTTLE_PARAM_NAME, "throttle replication ops", false, Boolean.valueOf(false))).put(ENCRYPTION_PARAM_NAME, new BooleanInputParameter(ENCRYPTION_PARAM_NAME, "enable on-wire encryption", false, Boolean.valueOf(false))).put(COMPRESSION_PARAM_NAME, new TextInputParameter(COMPRESSION_PARAM_NAME, "on-wire compression type: off|on|lzf|lz4|zlib", false, "on")).put(TICKET_PARAM_NAME, new TextInputParameter(TICKET_PARAM_NAME, "ticket path", false, null).setInvisible(true)).build(),
            null).setUsageInVisible(true).setShortUsage(String.format("usage: %s %s -%s <srcpath> -%s <escluster> -%s <esindex> -%s <estype>", REPLICA_FAMILY, ADD_CMD_NAME, PATH_PARAM_NAME, TARGET_PARAM_NAME, ESINDEX_PARAM_NAME, ESTYPE_PARAM_NAME));

    /**
     * Edit has no ticket path. Apart from path, target, index and type, every parameter is
     * optional, and replicaEdit sends the edit only when at least one of them changes the replica
     * descriptor or the column list is blank.
     */
    private static final CLICommand replicaEditCommand = new CLICommand(EDIT_CMD_NAME, String.format("usage: %s %s -%s <srcpath> -%s <escluster> -%s <esindex> -%s <estype> -%s <conversionClass> -%s <conversionJar> -%s <cf1[:col1],cf2,..> -%s <cf1:col1,cf2:col2,..> -%s <true|false> -%s <true|false> -%s <off|on|lzf|lz4|zlib>", REPLICA_FAMILY, EDIT_CMD_NAME, PATH_PARAM_NAME, TARGET_PARAM_NAME, ESINDEX_PARAM_NAME, ESTYPE_PARAM_NAME, CONVCLASS_PARAM_NAME, CONVJAR_PARAM_NAME, COLUMNS_PARAM_NAME, INDEXED_COLUMNS_PARAM_NAME, THROTTLE_PARAM_NAME, ENCRYPTION_PARAM_NAME, COMPRESSION_PARAM_NAME),
            ElasticsearchCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder().put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "source table path", true, null)).put(TARGET_PARAM_NAME, new TextInputParameter(TARGET_PARAM_NAME, "Elasticsearch cluster name", true, null)).put(ESINDEX_PARAM_NAME, new TextInputParameter(ESINDEX_PARAM_NAME, "Elasticsearch index name", true, null)).put(ESTYPE_PARAM_NAME, new TextInputParameter(ESTYPE_PARAM_NAME, "Elasticsearch type name", true, null)).put(CONVCLASS_PARAM_NAME, new TextInputParameter(CONVCLASS_PARAM_NAME, "Conversion class name", false, null)).put(CONVJAR_PARAM_NAME, new TextInputParameter(CONVJAR_PARAM_NAME, "Path to conversion class JAR file", false, null)).put(COLUMNS_PARAM_NAME, new TextInputParameter(COLUMNS_PARAM_NAME, "comma separated list of <family>[:<column>]", false, null)).put(INDEXED_COLUMNS_PARAM_NAME, new TextInputParameter(INDEXED_COLUMNS_PARAM_NAME, "comma separated list of <family>:<column> pairs which are indexed", false, null)).put(THROTTLE_PARAM_NAME, new BooleanInputParameter(THROTTLE_PARAM_NAME, "throttle replication ops", false, Boolean.valueOf(false))).put(ENCRYPTION_PARAM_NAME, new BooleanInputParameter(ENCRYPTION_PARAM_NAME, "enable on-wire encryption", false, Boolean.valueOf(false))).put(COMPRESSION_PARAM_NAME, new TextInputParameter(COMPRESSION_PARAM_NAME, "on-wire compression type: off|on|lzf|lz4|zlib", false, "on")).build(),
            null).setShortUsage(String.format("usage: %s %s -%s <srcpath> -%s <escluster> -%s <esindex> -%s <estype>", REPLICA_FAMILY, EDIT_CMD_NAME, PATH_PARAM_NAME, TARGET_PARAM_NAME, ESINDEX_PARAM_NAME, ESTYPE_PARAM_NAME));

    /**
     * refreshnow is passed straight to listTableReplicas as its refresh flag.
     */
    private static final CLICommand replicaListCommand = new CLICommand(LIST_CMD_NAME, String.format("usage: %s %s -%s <srcpath> -%s <true|false>", REPLICA_FAMILY, LIST_CMD_NAME, PATH_PARAM_NAME, REFRESH_PARAM_NAME),
            ElasticsearchCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder().put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "source table path", true, null)).put(REFRESH_PARAM_NAME, new BooleanInputParameter(REFRESH_PARAM_NAME, "refresh now", false, Boolean.valueOf(false))).build(),
            null).setShortUsage(String.format("usage: %s %s -%s <srcpath>", REPLICA_FAMILY, LIST_CMD_NAME, PATH_PARAM_NAME));

    /**
     * Pause, resume and remove name a replica by the same four values that getReplicaFilePath
     * turns into its config.es path.
     */
    private static final CLICommand replicaPauseCommand = new CLICommand(PAUSE_CMD_NAME, String.format("usage: %s %s -%s <srcpath> -%s <escluster> -%s <esindex> -%s <estype>", REPLICA_FAMILY, PAUSE_CMD_NAME, PATH_PARAM_NAME, TARGET_PARAM_NAME, ESINDEX_PARAM_NAME, ESTYPE_PARAM_NAME),
            ElasticsearchCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder().put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "source table path", true, null)).put(TARGET_PARAM_NAME, new TextInputParameter(TARGET_PARAM_NAME, "Elasticsearch cluster name", true, null)).put(ESINDEX_PARAM_NAME, new TextInputParameter(ESINDEX_PARAM_NAME, "Elasticsearch index name", true, null)).put(ESTYPE_PARAM_NAME, new TextInputParameter(ESTYPE_PARAM_NAME, "Elasticsearch type name", true, null)).build(),
            null).setShortUsage(String.format("usage: %s %s -%s <srcpath> -%s <escluster> -%s <esindex> -%s <estype>", REPLICA_FAMILY, PAUSE_CMD_NAME, PATH_PARAM_NAME, TARGET_PARAM_NAME, ESINDEX_PARAM_NAME, ESTYPE_PARAM_NAME));

    private static final CLICommand replicaResumeCommand = new CLICommand(RESUME_CMD_NAME, String.format("usage: %s %s -%s <srcpath> -%s <escluster> -%s <esindex> -%s <estype>", REPLICA_FAMILY, RESUME_CMD_NAME, PATH_PARAM_NAME, TARGET_PARAM_NAME, ESINDEX_PARAM_NAME, ESTYPE_PARAM_NAME),
            ElasticsearchCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder().put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "source table path", true, null)).put(TARGET_PARAM_NAME, new TextInputParameter(TARGET_PARAM_NAME, "Elasticsearch cluster name", true, null)).put(ESINDEX_PARAM_NAME, new TextInputParameter(ESINDEX_PARAM_NAME, "Elasticsearch index name", true, null)).put(ESTYPE_PARAM_NAME, new TextInputParameter(ESTYPE_PARAM_NAME, "Elasticsearch type name", true, null)).build(),
            null).setShortUsage(String.format("usage: %s %s -%s <srcpath> -%s <escluster> -%s <esindex> -%s <estype>", REPLICA_FAMILY, RESUME_CMD_NAME, PATH_PARAM_NAME, TARGET_PARAM_NAME, ESINDEX_PARAM_NAME, ESTYPE_PARAM_NAME));

    private static final CLICommand replicaRemoveCommand = new CLICommand(REMOVE_CMD_NAME, String.format("usage: %s %s -%s <srcpath> -%s <escluster> -%s <esindex> -%s <estype>", REPLICA_FAMILY, REMOVE_CMD_NAME, PATH_PARAM_NAME, TARGET_PARAM_NAME, ESINDEX_PARAM_NAME, ESTYPE_PARAM_NAME),
            ElasticsearchCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder().put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "source table path", true, null)).put(TARGET_PARAM_NAME, new TextInputParameter(TARGET_PARAM_NAME, "Elasticsearch cluster name", true, null)).put(ESINDEX_PARAM_NAME, new TextInputParameter(ESINDEX_PARAM_NAME, "Elasticsearch index name", true, null)).put(ESTYPE_PARAM_NAME, new TextInputParameter(ESTYPE_PARAM_NAME, "Elasticsearch type name", true, null)).build(),
            null).setShortUsage(String.format("usage: %s %s -%s <srcpath> -%s <escluster> -%s <esindex> -%s <estype>", REPLICA_FAMILY, REMOVE_CMD_NAME, PATH_PARAM_NAME, TARGET_PARAM_NAME, ESINDEX_PARAM_NAME, ESTYPE_PARAM_NAME));

    /**
     * Cleanup takes no parameters and its usage is hidden; it scans every table directory under
     * ES_REPLICAS.
     */
    private static final CLICommand replicaCleanupCommand = new CLICommand(CLEANUP_CMD_NAME, String.format("usage: %s %s", REPLICA_FAMILY, CLEANUP_CMD_NAME),
            ElasticsearchCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            null,
            null).setUsageInVisible(true).setShortUsage(String.format("usage: %s %s", REPLICA_FAMILY, CLEANUP_CMD_NAME));

    /**
     * Parent group for the replica subcommands. Its usage string omits cleanup even though cleanup
     * is one of the children, so cleanup is still reachable by name.
     */
    public static final CLICommand esReplicaCommands = new CLICommand(
            "elasticsearch", String.format("elasticsearch [%s|%s|%s|%s|%s|%s|%s]", AUTOSETUP_CMD_NAME, ADD_CMD_NAME, EDIT_CMD_NAME, LIST_CMD_NAME, PAUSE_CMD_NAME, RESUME_CMD_NAME, REMOVE_CMD_NAME),
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand[]{replicaSetupCommand, replicaAddCommand, replicaEditCommand, replicaListCommand, replicaPauseCommand, replicaResumeCommand, replicaRemoveCommand, replicaCleanupCommand}).setShortUsage(String.format("%s [%s|%s|%s|%s|%s|%s|%s]", REPLICA_FAMILY, AUTOSETUP_CMD_NAME, ADD_CMD_NAME, EDIT_CMD_NAME, LIST_CMD_NAME, PAUSE_CMD_NAME, RESUME_CMD_NAME, REMOVE_CMD_NAME));


    /**
     * Name, clusterconfig and lib are required to add a target; plugins and transportnode are
     * optional.
     */
    private static final CLICommand targetAddCommand = new CLICommand(ADD_CMD_NAME, String.format("usage: %s %s -%s <clusterName> -%s <clusterConfig> -%s <libDir> -%s <pluginDir> -%s <transportNode>", TARGET_FAMILY, ADD_CMD_NAME, ESCLUSTER_PARAM_NAME, ESCONFIG_PARAM_NAME, ESLIB_PARAM_NAME, ESPLUGIN_PARAM_NAME, ESTRANSPORT_PARAM_NAME),
            ElasticsearchCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder().put(ESCLUSTER_PARAM_NAME, new TextInputParameter(ESCLUSTER_PARAM_NAME, "Elasticsearch cluster name", true, null)).put(ESCONFIG_PARAM_NAME, new TextInputParameter(ESCONFIG_PARAM_NAME, "path to Elasticsearch cluster config file", true, null)).put(ESLIB_PARAM_NAME, new TextInputParameter(ESLIB_PARAM_NAME, "path to Elasticsearch JAR files", true, null)).put(ESPLUGIN_PARAM_NAME, new TextInputParameter(ESPLUGIN_PARAM_NAME, "path to Elasticsearch plugin JAR files", false, null)).put(ESTRANSPORT_PARAM_NAME, new TextInputParameter(ESTRANSPORT_PARAM_NAME, "name[:port] of Elasticsearch transport node", false, null)).build(),
            null).setShortUsage(String.format("usage: %s %s -%s <es cluster name>", TARGET_FAMILY, ADD_CMD_NAME, ESCLUSTER_PARAM_NAME));


    /**
     * Only the name is required to edit a target; each other parameter that is given replaces that
     * part of the target directory.
     */
    private static final CLICommand targetEditCommand = new CLICommand(EDIT_CMD_NAME, String.format("usage: %s %s -%s <clusterName> -%s <clusterConfig> -%s <libDir> -%s <pluginDir> -%s <transportNode>", TARGET_FAMILY, EDIT_CMD_NAME, ESCLUSTER_PARAM_NAME, ESCONFIG_PARAM_NAME, ESLIB_PARAM_NAME, ESPLUGIN_PARAM_NAME, ESTRANSPORT_PARAM_NAME),
            ElasticsearchCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder().put(ESCLUSTER_PARAM_NAME, new TextInputParameter(ESCLUSTER_PARAM_NAME, "Elasticsearch cluster name", true, null)).put(ESCONFIG_PARAM_NAME, new TextInputParameter(ESCONFIG_PARAM_NAME, "path to Elasticsearch cluster config file", false, null)).put(ESLIB_PARAM_NAME, new TextInputParameter(ESLIB_PARAM_NAME, "path to Elasticsearch JAR files", false, null)).put(ESPLUGIN_PARAM_NAME, new TextInputParameter(ESPLUGIN_PARAM_NAME, "path to Elasticsearch plugin JAR files", false, null)).put(ESTRANSPORT_PARAM_NAME, new TextInputParameter(ESTRANSPORT_PARAM_NAME, "name[:port] of Elasticsearch transport node", false, null)).build(),
            null).setShortUsage(String.format("usage: %s %s -%s <es cluster name>", TARGET_FAMILY, EDIT_CMD_NAME, ESCLUSTER_PARAM_NAME));

    private static final CLICommand targetListCommand = new CLICommand(LIST_CMD_NAME, String.format("usage: %s %s", TARGET_FAMILY, LIST_CMD_NAME),
            ElasticsearchCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            null,
            null).setShortUsage(String.format("usage: %s %s", TARGET_FAMILY, LIST_CMD_NAME));

    private static final CLICommand targetRemoveCommand = new CLICommand(REMOVE_CMD_NAME, String.format("usage: %s %s -%s <clusterName> ", TARGET_FAMILY, REMOVE_CMD_NAME, ESCLUSTER_PARAM_NAME),
            ElasticsearchCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder().put(ESCLUSTER_PARAM_NAME, new TextInputParameter(ESCLUSTER_PARAM_NAME, "Elasticsearch cluster name", true, null)).build(),
            null).setShortUsage(String.format("usage: %s %s -%s <es cluster name>", TARGET_FAMILY, REMOVE_CMD_NAME, ESCLUSTER_PARAM_NAME));

    public static final CLICommand esTargetCommands = new CLICommand(
            "elasticsearch", String.format("elasticsearch [%s|%s|%s|%s]", ADD_CMD_NAME, EDIT_CMD_NAME, LIST_CMD_NAME, REMOVE_CMD_NAME),
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand[]{targetAddCommand, targetEditCommand, targetListCommand, targetRemoveCommand}).setShortUsage(String.format("%s [%s|%s|%s|%s]", TARGET_FAMILY, ADD_CMD_NAME, EDIT_CMD_NAME, LIST_CMD_NAME, REMOVE_CMD_NAME));

    /**
     * Value holder that targetList fills from one directory under ES_CLUSTERS before the output
     * nodes are built; fields left null are omitted from the output.
     */
    private class ESTarget {
        String targetName;
        String clusterName;
        String esVersion;
        String transportNode;

        void setTargetName(String name) {
            targetName = name;
        }

        String getTargetName() {
            return targetName;
        }

        void setClusterName(String name) {
            clusterName = name;
        }

        String getClusterName() {
            return clusterName;
        }

        /**
         * Takes the text between the 14-character "elasticsearch-" prefix and ".jar". For example
         * "elasticsearch-abc.jar" gives "abc"; any other name leaves esVersion unchanged.
         */
        void setESVersion(Path esJar) {
            String name = esJar.getName();
            if (name.startsWith("elasticsearch-") && name.endsWith(".jar")) {
                esVersion = name.substring(14, name.length() - 4);
            }
        }

        String getESVersion() {
            return esVersion;
        }

        void setTransportNode(String node) {
            transportNode = node;
        }

        String getTransportNode() {
            return transportNode;
        }
    }

    public ElasticsearchCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        CommandOutput output = new CommandOutput();
        output.setOutput(out);

        // When parameter validation fails the empty output is returned, and no handler runs.
        if (!super.validateInput()) {
            return output;
        }

        String cname = this.cliCommand.getCommandName();
        // The family comes from the parent command's names and must equal REPLICA_FAMILY or
        // TARGET_FAMILY, ignoring case, for any handler to run.
        String commandFamily = this.cliCommand.getParentCommand().getParentCommandNames();

        if (commandFamily.equalsIgnoreCase(REPLICA_FAMILY)) {
            if (cname.equalsIgnoreCase(replicaSetupCommand.getCommandName())) {
                replicaSetup(out);
            } else if (cname.equalsIgnoreCase(replicaAddCommand.getCommandName())) {
                replicaAdd(out);
            } else if (cname.equalsIgnoreCase(replicaEditCommand.getCommandName())) {
                replicaEdit(out);
            } else if (cname.equalsIgnoreCase(replicaListCommand.getCommandName())) {
                replicaList(out);
            } else if (cname.equalsIgnoreCase(replicaPauseCommand.getCommandName())) {
                replicaPauseOrResume(out, true);
            } else if (cname.equalsIgnoreCase(replicaResumeCommand.getCommandName())) {
                replicaPauseOrResume(out, false);
            } else if (cname.equalsIgnoreCase(replicaRemoveCommand.getCommandName())) {
                replicaRemove(out);
            } else if (cname.equalsIgnoreCase(replicaCleanupCommand.getCommandName())) {
                replicaCleanup(out);
            }
        } else if (commandFamily.equalsIgnoreCase(TARGET_FAMILY)) {
            if (cname.equalsIgnoreCase(targetAddCommand.getCommandName())) {
                targetAdd(out);
            } else if (cname.equalsIgnoreCase(targetEditCommand.getCommandName())) {
                targetEdit(out);
            } else if (cname.equalsIgnoreCase(targetListCommand.getCommandName())) {
                targetList(out);
            } else if (cname.equalsIgnoreCase(targetRemoveCommand.getCommandName())) {
                targetRemove(out);
            }
        }

        return output;
    }

    /**
     * Returns the first value of a parameter with surrounding whitespace trimmed, or null when the
     * parameter is absent. A CLIProcessingException is rethrown wrapped in an IOException, so
     * callers need to handle only IOException.
     */
    public String getCliParam(String key) throws IOException {
        String ret = null;
        try {
            if (this.isParamPresent(key)) {
                ret = this.getParamTextValue(key, 0);
                if (ret != null)
                    ret = ret.trim();
            }
        } catch (CLIProcessingException exp) {
            throw new IOException(exp);
        }

        return ret;
    }

    /**
     * Creates the replica config and registers the replica paused, then runs copyTable to copy the
     * table's existing rows to the replica path. copyTable runs only after replicaCommonSetup
     * returns normally, so a duplicate replica or a half-given conversion pair stops before any
     * copy starts.
     */
    private void replicaSetup(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        final String tableName = DbCommands.getTransformedPath(this.getParamTextValue(PATH_PARAM_NAME, 0), this.getUserLoginId());
        final String targetName = getTextParam(TARGET_PARAM_NAME, null);
        final String indexName = getTextParam(ESINDEX_PARAM_NAME, null);
        final String typeName = getTextParam(ESTYPE_PARAM_NAME, null);
        final String colList = getTextParam(COLUMNS_PARAM_NAME, null);
        final String indexedColList = getTextParam(INDEXED_COLUMNS_PARAM_NAME, null);
        final String convClassName = getTextParam(CONVCLASS_PARAM_NAME, null);
        final String convJar = getTextParam(CONVJAR_PARAM_NAME, null);
        final String ticketPath = getTextParam(TICKET_PARAM_NAME, null);
        // Inside the anonymous FileclientRun, "this" would be the FileclientRun, so the outer
        // instance is captured here to serve as the permission object.
        final AceHelper.DBPermission dbPerm = this;
        // One builder is shared by replicaCommonSetup, which sets the external, paused, throttle,
        // encryption and compression fields, and copyTable, which gets the same builder.
        final Dbserver.TableReplicaDesc.Builder replBuilder = Dbserver.TableReplicaDesc.newBuilder();

        try {
            // Computed before the proxy-user block; it opens the source table to read its fid, so
            // a missing or unreadable table fails here with an IOException.
            final Path replicaPath = getReplicaFilePath(tableName, targetName, indexName, typeName);

            new FileclientRun(this.getUserLoginId()) {
                @Override
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    replicaCommonSetup(mfs, tableName, targetName, indexName, typeName, colList, indexedColList, convClassName, convJar, replicaPath, ticketPath, dbPerm, true, replBuilder);
                    DbReplicaCommands.copyTable(tableName, replicaPath.toString(), 1, colList, getUserLoginId(), true, ticketPath, false, dbPerm, replBuilder);
                }
            };

        } catch (CLIProcessingException cpe) {
            // Each handler maps CLIProcessingException, IOException and any other exception to
            // separate error codes in the output, carrying only the exception message.
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, cpe.getMessage()));
        } catch (IOException ioe) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, ioe.getMessage()));
        } catch (Exception e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10002, e.getMessage()));
        }
    }

    /**
     * Same as autosetup without the indexed columns and the table copy. The paused state comes
     * from the paused parameter when it is present.
     */
    private void replicaAdd(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        final String tableName = DbCommands.getTransformedPath(this.getParamTextValue(PATH_PARAM_NAME, 0), this.getUserLoginId());
        final String targetName = getTextParam(TARGET_PARAM_NAME, null);
        final String indexName = getTextParam(ESINDEX_PARAM_NAME, null);
        final String typeName = getTextParam(ESTYPE_PARAM_NAME, null);
        final String colList = getTextParam(COLUMNS_PARAM_NAME, null);
        final String convClassName = getTextParam(CONVCLASS_PARAM_NAME, null);
        final String convJar = getTextParam(CONVJAR_PARAM_NAME, null);
        final String ticketPath = getTextParam(TICKET_PARAM_NAME, null);
        final AceHelper.DBPermission dbPerm = this;
        final Dbserver.TableReplicaDesc.Builder replBuilder = Dbserver.TableReplicaDesc.newBuilder();

        try {
            Path replicaPath = getReplicaFilePath(tableName, targetName, indexName, typeName);

            new FileclientRun(this.getUserLoginId()) {
                @Override
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    replicaCommonSetup(mfs, tableName, targetName, indexName, typeName, colList, null, convClassName, convJar, replicaPath, ticketPath, dbPerm, false, replBuilder);
                }
            };

        } catch (CLIProcessingException cpe) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, cpe.getMessage()));
        } catch (IOException ioe) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, ioe.getMessage()));
        } catch (Exception e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10002, e.getMessage()));
        }
    }

    /**
     * Checks run in order: existence, then table, then not a stream, then not a JSON table. Only a
     * non-JSON table passes. An IOException during the checks becomes a generic "could not check"
     * error without the original message.
     */
    private void checkTableType(MapRFileSystem mfs, Path tablePath) throws CLIProcessingException {
        try {
            if (!mfs.exists(tablePath)) {
                throw new CLIProcessingException("Path " + tablePath + " not found");
            }

            if (!mfs.isTable(tablePath)) {
                throw new CLIProcessingException("Elasticsearch commands are not supported for regular files");
            }

            if (mfs.isStream(tablePath)) {
                throw new CLIProcessingException("Elasticsearch commands are not yet supported for streams");
            }

            if (mfs.isJsonTable(tablePath)) {
                throw new CLIProcessingException("Elasticsearch commands are not yet supported for JSON tables");
            }
        } catch (IOException exp) {
            throw new CLIProcessingException("Could not check type of " + tablePath);
        }
    }

    /**
     * Shared body of add and autosetup. It validates the table, refuses an existing replica,
     * creates the type directory, opens up its parents, copies an optional conversion jar, writes
     * config.es, fills the replica descriptor from the parameters, and finally registers the
     * replica. The config file exists before setupReplication is called, because
     * verifyExternalDstSanity reads the replica path.
     */
    private void replicaCommonSetup(MapRFileSystem mfs, String tableName, String targetName, String indexName, String typeName, String colList, String indexedColList, String convClassName, String convJar, Path replicaPath, String ticketPath, AceHelper.DBPermission dbPerm, boolean isAuto, Dbserver.TableReplicaDesc.Builder replBuilder) throws CLIProcessingException, IOException {
        Path tablePath = new Path(tableName);

        checkTableType(mfs, tablePath);

        // An existing config.es means this target, index and type is already set up for the table,
        // so add and autosetup never overwrite one.
        if (mfs.exists(replicaPath)) {
            throw new CLIProcessingException(String.format("Replica %s:%s/%s for table %s already exists", targetName, indexName, typeName, tableName));
        }

        // For replica path ES_REPLICAS/F/t/i/y/config.es, mkdirs creates F/t/i/y.
        // replicaMakeWritable then starts at i and walks up through t and F, stopping at
        // ES_REPLICAS; y itself is not passed to it.
        mfs.mkdirs(replicaPath.getParent());
        replicaMakeWritable(replicaPath.getParent().getParent());

        // The conversion jar and class must be given together: both copy the jar into the type
        // directory, neither skips conversion, and exactly one is an error.
        if ((convJar != null) && (convClassName != null)) {
            // Conversion parameters
            copyConversionJar(convJar, replicaPath.getParent());
        } else if ((convJar != null) || (convClassName != null)) {
            throw new CLIProcessingException("Must specify conversionjar and conversionclass");
        }

        createReplicaFile(replicaPath, targetName, indexName, typeName, convJar, convClassName);

        replBuilder.setExternal(true);

        // Autosetup always registers the replica paused. Add sets the paused flag only when the
        // parameter is present and otherwise leaves the descriptor's default.
        if (isAuto) {
            replBuilder.setIsPaused(true);
        } else if (this.isParamPresent(PAUSED_PARAM_NAME)) {
            replBuilder.setIsPaused(this.getParamBooleanValue(PAUSED_PARAM_NAME, 0));
        }

        if (this.isParamPresent(THROTTLE_PARAM_NAME)) {
            replBuilder.setThrottle(this.getParamBooleanValue(THROTTLE_PARAM_NAME, 0));
        }

        if (this.isParamPresent(ENCRYPTION_PARAM_NAME)) {
            replBuilder.setEncryptonwire(this.getParamBooleanValue(ENCRYPTION_PARAM_NAME, 0));
        }

        if (this.isParamPresent(COMPRESSION_PARAM_NAME)) {
            // getCompressionType returns null for a name it does not accept, which is turned into
            // an error before anything is registered.
            Common.FileCompressionType ctype = DbReplicaCommands.getCompressionType(this.getParamTextValue(COMPRESSION_PARAM_NAME, 0));
            if (ctype == null) {
                throw new CLIProcessingException("Invalid input values. The entered value for compression is not a supported type.");
            }
            replBuilder.setCompressonwire(ctype);
        }

        // The class name returned after checking the replica destination is passed on to
        // setupReplication, along with the column and indexed-column lists.
        String className = DbReplicaCommands.verifyExternalDstSanity(mfs, replicaPath.toString());
        DbReplicaCommands.setupReplication(dbPerm, replBuilder, tableName, replicaPath.toString(), colList, indexedColList, this.getUserLoginId(), mfs, className, false, false, false);
    }

    /**
     * Updates an existing replica. It may rewrite config.es for conversion changes, and it sends
     * editTableReplica only when the parameters changed the descriptor or asked for all column
     * families. On success or failure of the edit call, the recent-tables list for the user is
     * updated.
     */
    private void replicaEdit(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        String tableName = DbCommands.getTransformedPath(this.getParamTextValue(PATH_PARAM_NAME, 0), this.getUserLoginId());
        final String targetName = getTextParam(TARGET_PARAM_NAME, null);
        final String indexName = getTextParam(ESINDEX_PARAM_NAME, null);
        final String typeName = getTextParam(ESTYPE_PARAM_NAME, null);
        final String colList = getTextParam(COLUMNS_PARAM_NAME, null);
        final String indexedColList = getTextParam(INDEXED_COLUMNS_PARAM_NAME, null);
        final String convClassName = getTextParam(CONVCLASS_PARAM_NAME, null);
        final String convJar = getTextParam(CONVJAR_PARAM_NAME, null);
        final Dbserver.TableReplicaDesc.Builder replBuilder = Dbserver.TableReplicaDesc.newBuilder();

        // Size of a descriptor with nothing set. After the optional fields are applied, a
        // different size shows that at least one field was set; for example, an edit that only
        // changes the conversion class keeps the size, and no replica edit is sent.
        final int replDescEmptySize = replBuilder.build().getSerializedSize();
        final RecentTablesListManager manager = RecentTablesListManagers.getRecentTablesListManagerForUser(this.getUserLoginId());
        try {
            final Path replicaPath = getReplicaFilePath(tableName, targetName, indexName, typeName);

            new FileclientRun(this.getUserLoginId()) {
                @Override
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    Path tablePath = new Path(tableName);
                    boolean isJson = mfs.isJsonTable(tablePath);
                    // The cluster name and file-system name of the replica path are taken before
                    // the checks and used as the replica's identity in editTableReplica.
                    String replicaClusterName = mfs.getClusterNameUnchecked(replicaPath.toString());
                    String replicaMFSName = mfs.getNameStr(replicaPath.toString());

                    checkTableType(mfs, tablePath);

                    if (!mfs.exists(replicaPath)) {
                        throw new CLIProcessingException(String.format("Replica %s:%s/%s for table %s not found", targetName, indexName, typeName, tableName));
                    }

                    // Either conversion argument rewrites config.es, but only a given jar is
                    // copied. An empty string for either clears that entry through
                    // createReplicaFile.
                    if ((convClassName != null) || (convJar != null)) {
                        if (convJar != null) {
                            copyConversionJar(convJar, replicaPath.getParent());
                        }

                        createReplicaFile(replicaPath, targetName, indexName, typeName, convJar, convClassName);
                    }

                    if (isParamPresent(THROTTLE_PARAM_NAME)) {
                        replBuilder.setThrottle(getParamBooleanValue(THROTTLE_PARAM_NAME, 0));
                    }

                    if (isParamPresent(ENCRYPTION_PARAM_NAME)) {
                        replBuilder.setEncryptonwire(getParamBooleanValue(ENCRYPTION_PARAM_NAME, 0));
                    }

                    if (isParamPresent(COMPRESSION_PARAM_NAME)) {
                        Common.FileCompressionType ctype = DbReplicaCommands.getCompressionType(getParamTextValue(COMPRESSION_PARAM_NAME, 0));
                        if (ctype == null) {
                            throw new CLIProcessingException("Invalid input values. The entered value for compression is not a supported type.");
                        }
                        replBuilder.setCompressonwire(ctype);
                    }

                    String user = getUserLoginId();
                    String clist = colList;

                    // Indexed fields are validated and stored in the descriptor. They join the
                    // column list only when a non-blank column list was also given, with
                    // semicolons turned into commas.
                    if (indexedColList != null) {
                        DbReplicaCommands.validateIndexedFields(indexedColList, tableName, user);
                        replBuilder.setIndexedFields(indexedColList);

                        if ((clist != null) && (clist.trim().length() > 0)) {
                            // Example: columns "cf1" and indexed "cf2:a;cf2:b" give
                            // "cf1,cf2:a,cf2:b" to parse.
                            clist = clist + "," + indexedColList.replace(';', ',');
                        }
                    }

                    // A blank column list means all column families: allCfs is passed to
                    // editTableReplica and no qualifiers are added. A null list leaves the columns
                    // unchanged.
                    boolean allCfs = false;
                    if (clist != null) {
                        allCfs = (clist.trim().length() == 0);
                        if (!allCfs) {
                            TreeMap<Integer, SortedSet<String>> familyMap = new TreeMap<Integer, SortedSet<String>>();
                            DbReplicaCommands.parseColList(clist, tableName, user, isJson, familyMap);
                            DbReplicaCommands.addCfQualifiers(familyMap, replBuilder);
                        }
                    }

                    // The edit is sent when a field was set or allCfs was requested; otherwise the
                    // replica is left untouched and no error is reported.
                    if ((replBuilder.build().getSerializedSize() != replDescEmptySize) || (allCfs)) {

                        try {
                            Dbserver.TableReplicaDesc replDesc = replBuilder.build();

                            mfs.editTableReplica(tablePath, replicaClusterName, replicaMFSName, allCfs, replDesc);
                            manager.moveToTop(tableName);
                        } catch (IOException exp) {
                            // On failure the table is dropped from the user's recent list if it no
                            // longer exists, and the message is rethrown as a
                            // CLIProcessingException.
                            manager.deleteIfNotExist(tableName, mfs);
                            throw new CLIProcessingException(exp.getMessage());
                        }
                    }
                }
            };
        } catch (CLIProcessingException cpe) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, cpe.getMessage()));
        } catch (IOException ioe) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, ioe.getMessage()));
        }
    }

    /**
     * Pairs a replica descriptor with the target, index and type read from its config.es. For
     * these replicas, the descriptor's table path is the config.es path itself.
     */
    class ReplicaInfo {
        Dbserver.TableReplicaDesc rd;
        String targetName;
        String indexName;
        String typeName;

        public ReplicaInfo(Dbserver.TableReplicaDesc rd) {
            this.rd = rd;
        }

        /**
         * A read error is only logged, which leaves targetName, indexName and typeName null;
         * replicaList then outputs those null values instead of failing.
         */
        public void init(MapRFileSystem mfs) {
            InputStream is = null;
            try {
                Path confPath = new Path(rd.getTablePath());
                Yaml yaml = new Yaml();

                is = mfs.open(confPath);

                Map confMap = (Map) yaml.load(is);

                // The same keys createReplicaFile writes, read as strings from the loaded YAML
                // map.
                targetName = (String) confMap.get(YAML_ES_TARGET);
                indexName = (String) confMap.get(YAML_ES_INDEX);
                typeName = (String) confMap.get(YAML_ES_TYPE);

            } catch (IOException ioe) {
                LOG.error("Error reading replica config file: " + ioe.getMessage());
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (Exception exp) {
                    // Nothing we can do
                }
            }
        }

        public Dbserver.TableReplicaDesc getReplicaDesc() {
            return rd;
        }

        public String getTargetName() {
            return targetName;
        }

        public String getIndexName() {
            return indexName;
        }

        public String getTypeName() {
            return typeName;
        }
    }

    /**
     * Lists the table's replicas through listTableReplicas and keeps only external ones whose path
     * exists and starts with ES_REPLICAS. For each one it emits its settings, column list, copy
     * status, pending counters, uuid and any extended errors. The proxy-user block passes its
     * results out through rlist and rdlist, and rlist.get(0) relies on that block having run by
     * the time its constructor returns.
     */
    private void replicaList(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        final String tableName = DbCommands.getTransformedPath(this.getParamTextValue(PATH_PARAM_NAME, 0), this.getUserLoginId());
        final boolean refreshNow = getBooleanParam(REFRESH_PARAM_NAME, false);
        RecentTablesListManager manager = RecentTablesListManagers.getRecentTablesListManagerForUser(this.getUserLoginId());
        final List<ReplicaInfo> rdlist = new LinkedList<ReplicaInfo>();
        final List<Dbserver.TableReplicaListResponse> rlist = new ArrayList<Dbserver.TableReplicaListResponse>();

        try {
            new FileclientRun(this.getUserLoginId()) {
                @Override
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    try {
                        Path tablePath = new Path(tableName);

                        checkTableType(mfs, tablePath);

                        Dbserver.TableReplicaListResponse resp = mfs.listTableReplicas(tablePath, true, refreshNow, false);

                        rlist.add(resp);

                        for (Dbserver.TableReplicaDesc rd : resp.getReplicasList()) {

                            // hasExternal is checked along with the value so that descriptors
                            // without the field are skipped.
                            if ((rd.hasExternal()) && (rd.getExternal())) {

                                if (mfs.exists(new Path(rd.getTablePath())) && ((rd.getTablePath().startsWith(ElasticsearchCommands.ES_REPLICAS)))) {
                                    ReplicaInfo ri = new ReplicaInfo(rd);
                                    ri.init(mfs);
                                    rdlist.add(ri);
                                }
                            }
                        }

                        manager.moveToTop(tableName);
                    } catch (IOException exp) {
                        manager.deleteIfNotExist(tableName, mfs);
                        throw new CLIProcessingException(exp.getMessage());
                    }
                }
            };

            // Column family attributes are fetched once per listing so that each qualifier's
            // family id can be turned into a family name.
            List<Dbserver.ColumnFamilyAttr> familyAttrs = DbReplicaCommands.getAllFamilies(tableName, this.getUserLoginId());
            Dbserver.TableReplicaListResponse listResp = rlist.get(0);

            for (ReplicaInfo ri : rdlist) {
                Dbserver.TableReplicaDesc rd = ri.getReplicaDesc();
                CommandOutput.OutputHierarchy.OutputNode replNode = new CommandOutput.OutputHierarchy.OutputNode();
                replNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("cluster", rd.getClusterName()));
                replNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("target", ri.getTargetName()));
                replNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("index", ri.getIndexName()));
                replNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("type", ri.getTypeName()));
                replNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("paused", (Boolean) rd.getIsPaused()));
                replNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("throttle", (Boolean) rd.getThrottle()));
                replNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("idx", rd.getIdx()));
                replNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("networkencryption", (Boolean) rd.getEncryptonwire()));
                replNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("networkcompression", DbReplicaCommands.getCompressionName(rd.getCompressonwire())));
                // Builds a comma-separated column list from the qualifiers, where idx counts
                // entries already written so that only later entries get a leading comma. For
                // example, family cf1 with qualifiers a and b, followed by family cf2 with none,
                // gives "cf1:a,cf1:b,cf2".
                if (rd.getQualifiersCount() > 0) {
                    String famList = "";
                    int idx = 0;
                    for (Dbserver.Qualifier qual : rd.getQualifiersList()) {
                        String famName = DbReplicaCommands.familyIdToName(familyAttrs, qual.getFamily());
                        // A family id with no matching name is logged and the loop continues.
                        if (famName == null) {
                            LOG.error("failed to get family name for id " + qual.getFamily());
                        }
                        if (qual.getQualifiersCount() > 0) {
                            for (ByteString bstr : qual.getQualifiersList()) {
                                if (idx == 0) {
                                    famList = famName + ":" + bstr.toStringUtf8();
                                } else {
                                    famList = famList + "," + famName + ":" + bstr.toStringUtf8();
                                }
                                idx += 1;
                            }
                        } else {
                            if (idx == 0) {
                                famList = famName;
                                idx += 1;
                            } else {
                                famList = famList + "," + famName;
                                idx += 1;
                            }
                        }
                    }
                    replNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("columns", famList));
                }
                if (rd.hasIndexedFields()) {
                    replNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(INDEXED_COLUMNS_PARAM_NAME, rd.getIndexedFields()));
                }
                String replicaTablePath = DbReplicaCommands.getTransformedTablePath(rd.getClusterName(), rd.getTablePath());
                // Copy-table status is looked up by the source table name joined with "_" to the
                // transformed replica path; the node is added only when a status exists.
                if (JobExecutor.getStatus(tableName + "_" + replicaTablePath) != null)
                    replNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("copytablestatus", JobExecutor.getStatus(tableName + "_" + replicaTablePath)));

                // The counters stay zero when no status entry has this replica's index; the first
                // matching entry fills them, and the loop then stops.
                long minPendingTS = 0;
                long maxPendingTS = 0;
                long bytesPending = 0;
                long putsPending = 0;
                int bucketsPending = 0;
                int asyncBuckets = 0;
                List<com.galvitor.fs.proto.Error.ExtendedError> elist = null;
                for (Dbserver.TableReplicaStatus rs : listResp.getReplicaStatusList()) {
                    if (rd.getIdx() == rs.getReplicaIdx()) {
                        minPendingTS = rs.getMinPendingTS();
                        maxPendingTS = rs.getMaxPendingTS();
                        bytesPending = rs.getBytesPending();
                        putsPending = rs.getPutsPending();
                        bucketsPending = rs.getBucketsPending();
                        asyncBuckets = rs.getAsyncBuckets();
                        for (com.galvitor.fs.proto.Error.ExtendedError ee : rs.getEerrorsList()) {
                            if (elist == null) {
                                elist = new ArrayList<com.galvitor.fs.proto.Error.ExtendedError>();
                            }
                            elist.add(ee);
                        }
                        break;
                    }
                }
                // Up to date only when no buckets are pending and the replica is not paused. A
                // paused replica with zero pending buckets still shows false.
                replNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("isUptodate", ((bucketsPending == 0) && !rd.getIsPaused())));
                replNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("minPendingTS", minPendingTS));
                replNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("maxPendingTS", maxPendingTS));
                replNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("bytesPending", bytesPending));
                replNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("putsPending", putsPending));
                replNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("bucketsPending", bucketsPending));

                byte uuid[] = rd.getTableUuid().toByteArray();
                replNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("uuid", BinaryString.toUUIDString(uuid)));

                if (elist != null) {
                    for (com.galvitor.fs.proto.Error.ExtendedError ee : elist) {
                        // Each extended error gets its own "errors" node under the replica,
                        // holding only the code, host and message fields that are present.
                        CommandOutput.OutputHierarchy.OutputNode errNodes = new CommandOutput.OutputHierarchy.OutputNode("errors");
                        replNode.addChild(errNodes);
                        if (ee.hasEcode()) {
                            errNodes.addChild(new CommandOutput.OutputHierarchy.OutputNode("Code", ee.getEcode().name()));
                        }
                        if (ee.hasEhost()) {
                            CLDBRpcCommonUtils.IpAddr ipAddr = new CLDBRpcCommonUtils.IpAddr();
                            // The dedicated IP address field is preferred; the older host field is
                            // used only when it is absent.
                            if (ee.hasEhostIpAddr()) {
                                ipAddr.copyFrom(ee.getEhostIpAddr());
                            } else {
                                ipAddr.copyFrom(ee.getEhost());
                            }
                            errNodes.addChild(new CommandOutput.OutputHierarchy.OutputNode("Host", ipAddr.toString()));
                        }
                        if (ee.hasEmsg()) {
                            errNodes.addChild(new CommandOutput.OutputHierarchy.OutputNode("Msg", ee.getEmsg()));
                        }
                    }
                }
                out.addNode(replNode);
            }
        } catch (CLIProcessingException cpe) {
            // Unlike the other handlers, this one reports both exception types with the same error
            // code.
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, cpe.getMessage()));
        } catch (IOException ioe) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, ioe.getMessage()));
        }
    }

    /**
     * Finds the replica by the same path layout used at creation and lets DbReplicaCommands pause
     * (isPaused true) or resume it.
     */
    private void replicaPauseOrResume(CommandOutput.OutputHierarchy out, boolean isPaused) throws CLIProcessingException {
        String tableName = DbCommands.getTransformedPath(this.getParamTextValue(PATH_PARAM_NAME, 0), this.getUserLoginId());
        final String targetName = getTextParam(TARGET_PARAM_NAME, null);
        final String indexName = getTextParam(ESINDEX_PARAM_NAME, null);
        final String typeName = getTextParam(ESTYPE_PARAM_NAME, null);

        try {
            Path replicaPath = getReplicaFilePath(tableName, targetName, indexName, typeName);

            DbReplicaCommands.pauseOrResumeReplication(tableName, replicaPath.toString(), isPaused, this.getUserLoginId());
        } catch (CLIProcessingException cpe) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, cpe.getMessage()));
        } catch (IOException ioe) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, ioe.getMessage()));
        }
    }

    /**
     * Unregisters the replica from the table, deletes its type directory with config.es and any
     * conversion jar, then removes the parent directories that became empty. The descriptor
     * carries only the replica's cluster name and file-system path, which is what identifies it to
     * removeTableReplica.
     */
    private void replicaRemove(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        String tableName = DbCommands.getTransformedPath(this.getParamTextValue(PATH_PARAM_NAME, 0), this.getUserLoginId());
        final String targetName = getTextParam(TARGET_PARAM_NAME, null);
        final String indexName = getTextParam(ESINDEX_PARAM_NAME, null);
        final String typeName = getTextParam(ESTYPE_PARAM_NAME, null);
        final Dbserver.TableReplicaDesc.Builder replBuilder = Dbserver.TableReplicaDesc.newBuilder();
        final RecentTablesListManager manager = RecentTablesListManagers.getRecentTablesListManagerForUser(this.getUserLoginId());
        try {
            final Path replicaPath = getReplicaFilePath(tableName, targetName, indexName, typeName);

            new FileclientRun(this.getUserLoginId()) {
                @Override
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    Path tablePath = new Path(tableName);
                    String replicaName = replicaPath.toString();

                    checkTableType(mfs, tablePath);

                    try {
                        String clusterName = mfs.getClusterNameUnchecked(replicaName);

                        replBuilder.setClusterName(clusterName);

                        String replicaMFSName = mfs.getNameStr(replicaName);
                        replBuilder.setTablePath(replicaMFSName);

                        Dbserver.TableReplicaDesc replDesc = replBuilder.build();

                        mfs.removeTableReplica(tablePath, replDesc);
                        // The type directory is deleted after the replica is unregistered, so a
                        // failed removal leaves the config in place.
                        mfs.delete(replicaPath.getParent(), true);

                        // Starts at the index directory. For example, after removing F/t/i/y, i is
                        // deleted if empty, then t and F are deleted the same way, and the walk
                        // stops at the first non-empty directory or at ES_REPLICAS.
                        replicaRemoveTree(replicaPath.getParent().getParent());
                        manager.moveToTop(tableName);
                    } catch (IOException exp) {
                        manager.deleteIfNotExist(tableName, mfs);
                        throw new CLIProcessingException(exp.getMessage());
                    }
                }
            };
        } catch (CLIProcessingException cpe) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, cpe.getMessage()));
        } catch (IOException ioe) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, ioe.getMessage()));
        }
    }

    /**
     * Walks the table directories under ES_REPLICAS. For each one it finds the server of the
     * table's container through the CLDB, asks that server for the table's attributes, and deletes
     * the directory when the reply has status 116. Non-directories are skipped. A failed lookup, a
     * null reply or another non-zero status only logs and moves on, but a security error or any
     * other exception ends the whole scan.
     */
    private void replicaCleanup(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        try {
            new FileclientRun(this.getUserLoginId()) {
                @Override
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();

                    // The cluster name is resolved once from ES_REPLICAS and used to create each
                    // server binding.
                    String clusterName = mfs.getClusterName(new Path(ES_REPLICAS).toUri());

                    FileStatus srcs[] = mfs.listStatus(new Path(ES_REPLICAS));

                    for (FileStatus src : srcs) {
                        if (src.isDirectory()) {
                            // The directory name is taken as a fid string, the form
                            // getReplicaFilePath uses for the first component under ES_REPLICAS.
                            String fidStr = src.getPath().getName();

                            // Lookup container
                            Common.FidMsg fid = MapRCliUtil.stringToFid(fidStr);

                            // A return of -1 marks a failed lookup, and that directory is skipped.
                            long dbinding = getBindingForContainer(clusterName, fid.getCid());

                            if (dbinding == -1) {
                                LOG.error("Container lookup failed for: " + src.getPath().getName());
                                continue;
                            }

                            // getattr
                            Fileserver.GetattrRequest req = Fileserver.GetattrRequest.newBuilder().setNode(fid).setCreds(getUserCredentials()).build();

                            try {
                                byte[] replyData = Rpc.sendRequest(dbinding, Common.MapRProgramId.FileServerProgramId.getNumber(), Fileserver.FSProg.GetattrProc.getNumber(), req);

                                if (replyData == null) {
                                    LOG.error("RPC failed for: " + src.getPath().getName());
                                    continue;
                                }

                                Fileserver.GetattrResponse resp = Fileserver.GetattrResponse.parseFrom(replyData);

                                // 116 is ESTALE: the table no longer exists
                                if (resp.getStatus() == 116) {
                                    LOG.info("Removing entries for deleted table: " + src.getPath().getName());
                                    // The whole table directory is deleted, including every
                                    // target, index and type config under it.
                                    mfs.delete(src.getPath(), true /* recursive */);
                                } else if (resp.getStatus() != 0) {
                                    LOG.error("GetAttr failed with error: " + Errno.toString(resp.getStatus()));
                                }
                            } catch (MaprSecurityException mse) {
                                throw new CLIProcessingException("Security exception for: " + src.getPath().getName());
                            } catch (Exception e) {
                                throw new IOException(e.getMessage());
                            }
                        }
                    }
                }
            };
        } catch (CLIProcessingException cpe) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, cpe.getMessage()));
        } catch (IOException ioe) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, ioe.getMessage()));
        }
    }

    /**
     * Builds ES_REPLICAS/<fid>/<target>/<index>/<type>/config.es, where the fid string comes from
     * the opened table's attributes. Each name goes through childPath, so a name such as "a/b" is
     * rejected instead of nesting further. The result is handed out through a list because the
     * proxy-user block cannot assign a local variable.
     */
    private Path getReplicaFilePath(final String sourceTable, final String targetName, final String indexName, final String typeName) throws IOException, CLIProcessingException {
        final List<Path> results = new LinkedList<Path>();

        new FileclientRun(this.getUserLoginId()) {
            @Override
            public void runAsProxyUser() throws IOException, CLIProcessingException {
                MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                MapRHTable htable = new MapRHTable();
                htable.init(mfs.getConf(), new Path(sourceTable));

                String fid = mfs.openTable(new Path(sourceTable), htable).attrs().toString();

                Path result = new Path(ES_REPLICAS, fid);
                result = childPath(result, targetName);
                result = childPath(result, indexName);
                result = childPath(result, typeName);
                result = new Path(result, REPLICA_FILE);

                results.add(result);
            }
        };
        return results.get(0);
    }

    /**
     * Writes config.es for a replica. It always rewrites the sink class path from targetName.
     * Target, index and type keep any values already in the file, else use the arguments, else
     * fail. The conversion keys follow the jar and class arguments: null keeps the stored value,
     * blank drops it, and a value replaces it. Output goes to tmp.es and is renamed over config.es
     * only after a full write.
     */
    private void createReplicaFile(Path replicaPath, String targetName, String indexName, String typeName, String convJar, String convName) throws CLIProcessingException, IOException {
        MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
        Map esMap = null;
        Path tmpPath = new Path(replicaPath.getParent(), TMP_REPLICA_FILE);

        // An existing file is parsed so that edits keep stored values; when the file is absent an
        // empty map makes every key come from the arguments.
        if (mfs.exists(replicaPath)) {
            FSDataInputStream is = mfs.open(replicaPath);
            Yaml yaml = new Yaml();

            try {
                esMap = (Map) yaml.load(is);
            } finally {
                is.close();
            }
        } else {
            esMap = new HashMap<String, String>();
        }

        FSDataOutputStream os = mfs.create(tmpPath, true /* overwrite */);

        try {
            Path targetPath = new Path(ES_CLUSTERS, targetName);
            Path libPath = new Path(targetPath, LIB_DIR);
            Path pluginPath = new Path(targetPath, PLUGIN_DIR);

            // Example: target "t1" gives sink.class.path
            // ES_CLUSTERS/t1/lib:ES_CLUSTERS/t1/plugins, written even if the plugins directory was
            // never created.
            os.writeBytes(YAML_SINK_CLASSPATH + ": " + libPath.toString());
            os.writeBytes(":" + pluginPath.toString());
            os.writeBytes(NEW_LN);

            if (esMap.get(YAML_ES_TARGET) != null) {
                os.writeBytes(YAML_ES_TARGET + ": " + (String) esMap.get(YAML_ES_TARGET) + NEW_LN);
            } else {
                if (targetName != null) {
                    os.writeBytes(YAML_ES_TARGET + ": " + targetName + NEW_LN);
                } else {
                    throw new CLIProcessingException("No target name found");
                }
            }

            if (esMap.get(YAML_ES_INDEX) != null) {
                os.writeBytes(YAML_ES_INDEX + ": " + (String) esMap.get(YAML_ES_INDEX) + NEW_LN);
            } else {
                if (indexName != null) {
                    os.writeBytes(YAML_ES_INDEX + ": " + indexName + NEW_LN);
                } else {
                    throw new CLIProcessingException("No ES index name found");
                }
            }

            if (esMap.get(YAML_ES_TYPE) != null) {
                os.writeBytes(YAML_ES_TYPE + ": " + (String) esMap.get(YAML_ES_TYPE) + NEW_LN);
            } else {
                if (typeName != null) {
                    os.writeBytes(YAML_ES_TYPE + ": " + typeName + NEW_LN);
                } else {
                    throw new CLIProcessingException("No ES index name found");
                }
            }

            boolean removeConv = false;

            // A non-blank jar is recorded as the type directory plus the jar's file name, the same
            // place copyConversionJar copies it to.
            if (convJar != null) {
                // jar name provided
                if (convJar.trim().length() > 0) {
                    File convFile = new File(convJar);
                    Path path = new Path(replicaPath.getParent(), convFile.getName());

                    os.writeBytes(YAML_CONV_CLASSPATH + ": " + path.toString() + NEW_LN);
                } else {
                    // Delete the conversion clause
                    removeConv = true;
                }
            } else if (esMap.get(YAML_CONV_CLASSPATH) != null) {
                // Use existing jar
                os.writeBytes(YAML_CONV_CLASSPATH + ": " + (String) esMap.get(YAML_CONV_CLASSPATH) + NEW_LN);
            }

            // A blank class name writes nothing. A null class name keeps the stored one unless the
            // jar was just cleared, so "-conversionjar ''" alone drops both keys.
            if (convName != null) {
                if (convName.trim().length() > 0) {
                    os.writeBytes(YAML_CONV_CLASS_NAME + ": " + convName + NEW_LN);
                }
            } else if ((esMap.get(YAML_CONV_CLASS_NAME) != null) && (!removeConv)) {
                os.writeBytes(YAML_CONV_CLASS_NAME + ": " + (String) esMap.get(YAML_CONV_CLASS_NAME) + NEW_LN);
            }
        } finally {
            os.close();
        }

        // The rename happens only after every key was written and the stream closed; a thrown
        // exception skips it.
        mfs.rename(tmpPath, replicaPath);
    }

    /**
     * Fails early when the local jar is not a regular file. It then copies the jar into destPath,
     * keeping the local file and overwriting any copy already there.
     */
    private void copyConversionJar(String jarFileName, Path destPath) throws IOException, CLIProcessingException {
        MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();

        File jarFile = new File(jarFileName);

        if (!jarFile.isFile()) {
            throw new CLIProcessingException("Could not find file: " + jarFileName);
        }

        mfs.copyFromLocalFile(false, true, new Path(jarFileName), destPath);
    }

    /**
     * Deletes replicaPath if it is empty and recurses to its parent. It stops at the first
     * non-empty directory or when the path string equals ES_REPLICAS exactly, so the root itself
     * is never deleted.
     */
    private void replicaRemoveTree(Path replicaPath) throws IOException, CLIProcessingException {
        MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();

        if (replicaPath.toString().compareTo(ES_REPLICAS) == 0) {
            return;
        }

        FileStatus[] listing = mfs.listStatus(replicaPath);
        if ((listing != null) && (listing.length > 0)) {
            return;
        }

        mfs.delete(replicaPath, true /* recursive */);

        replicaRemoveTree(replicaPath.getParent());
    }

    /**
     * Sets read, write and execute for all, with the sticky bit, on replicaPath and each ancestor
     * below ES_REPLICAS. Recursion ends only when the path string equals ES_REPLICAS.
     */
    private void replicaMakeWritable(Path replicaPath) throws IOException, CLIProcessingException {
        MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();

        if (replicaPath.toString().compareTo(ES_REPLICAS) == 0) {
            return;
        }

        mfs.setPermission(replicaPath, new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.ALL, true));
        replicaMakeWritable(replicaPath.getParent());
    }

    /**
     * Looks up the container through the CLDB and binds to the server of the first returned
     * container, using its address and port and the cluster's server key type. A null reply, a
     * non-zero status or any non-security exception returns -1; a security exception is rethrown
     * as a CLIProcessingException.
     */
    private long getBindingForContainer(String clusterName, int cid) throws CLIProcessingException {
        // ContainerLookup
        CLDBProto.ContainerLookupRequest creq = CLDBProto.ContainerLookupRequest.newBuilder().addContainerId(cid).setCreds(getUserCredentials()).build();

        byte[] replyData = null;
        CLDBRpcCommonUtils.IpAddr ipAddr;
        int dbPort;
        try {
            replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.ContainerLookupProc.getNumber(), creq, CLDBProto.ContainerLookupResponse.class);

            if (replyData == null) {
                LOG.error("Couldn't connect to the CLDB service");
                return -1;
            }

            CLDBProto.ContainerLookupResponse resp = CLDBProto.ContainerLookupResponse.parseFrom(replyData);

            if (resp.getStatus() != 0) {
                LOG.error("Container lookup failed : Error " + Errno.toString(resp.getStatus()));
                return -1;
            }

            Common.Server server = resp.getContainers(0).getMServer();
            ipAddr = MapRCliUtil.buildIpAddrFromIPAddress(Util.getIPAddress(server, false));
            dbPort = Util.getPort(server, 0);
        } catch (MaprSecurityException mse) {
            throw new CLIProcessingException("MaprSecurityException Exception", mse);
        } catch (Exception e) {
            LOG.error("Container lookup failed");
            return -1;
        }

        return Rpc.createBindingFor(ipAddr.toByteArray(), dbPort, clusterName, Security.ServerKeyType.ServerKey.getNumber());
    }

    /**
     * Registers a target. All local inputs and the absence of the target directory are checked
     * before anything is created, so bad arguments leave no partial directory. Then it copies the
     * config, the top-level lib jars, and the plugin jars recursively, writes the transport node
     * if one was given, and makes sure ES_REPLICAS exists.
     */
    private void targetAdd(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        final String targetName = getTextParam(ESCLUSTER_PARAM_NAME, null);
        final String configFileName = getTextParam(ESCONFIG_PARAM_NAME, null);
        final String libDirName = getTextParam(ESLIB_PARAM_NAME, null);
        final String pluginDirName = getTextParam(ESPLUGIN_PARAM_NAME, null);
        final String transportNode = getTextParam(ESTRANSPORT_PARAM_NAME, null);

        try {
            new FileclientRun(this.getUserLoginId()) {
                @Override
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    // childPath keeps the target name to a single component under ES_CLUSTERS.
                    Path targetPath = childPath(new Path(ES_CLUSTERS), targetName);
                    File configFile;
                    File libDir;
                    File pluginDir;

                    configFile = new File(configFileName);
                    if (!configFile.isFile()) {
                        throw new CLIProcessingException("Cannot find file " + configFileName);
                    }

                    libDir = new File(libDirName);
                    if (!libDir.isDirectory()) {
                        throw new CLIProcessingException("Cannot find directory " + libDirName);
                    }

                    pluginDir = null;
                    if (pluginDirName != null) {
                        pluginDir = new File(pluginDirName);
                        if (!pluginDir.isDirectory()) {
                            throw new CLIProcessingException("Cannot find directory " + pluginDirName);
                        }
                    }

                    if (mfs.exists(targetPath)) {
                        throw new CLIProcessingException("Target cluster " + targetName + " already exists");
                    }

                    mfs.mkdirs(targetPath);
                    // The config is stored as config/elasticsearch.yml whatever the local file is
                    // called, which is the name targetList reads.
                    copyConfigFile(configFile, new Path(targetPath, CONF_DIR));
                    // Lib jars are taken from the top level only, while plugins are collected from
                    // all subdirectories.
                    copyJarDir(libDir, new Path(targetPath, LIB_DIR), false);

                    if (pluginDir != null) {
                        copyJarDir(pluginDir, new Path(targetPath, PLUGIN_DIR), true);
                    }

                    if (transportNode != null) {
                        setTransportNode(transportNode, new Path(targetPath, CONF_DIR));
                    }

                    // ES_REPLICAS is created on the first target add, readable and writable by
                    // all, so that later replica commands can create their directories under it.
                    if (!mfs.isDirectory(new Path(ES_REPLICAS))) {
                        mfs.mkdirs(new Path(ES_REPLICAS), new FsPermission(FsAction.ALL, FsAction.ALL, FsAction.ALL));
                    }
                }
            };
        } catch (CLIProcessingException cpe) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, cpe.getMessage()));
        } catch (IOException ioe) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, ioe.getMessage()));
        } catch (Exception e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10002, e.getMessage()));
        }
    }

    /**
     * Replaces only the parts given. Each given path is validated before any copy starts, so one
     * bad path changes nothing. copyJarDir deletes the existing lib or plugins directory first,
     * replacing it as a whole, and an empty transport node removes transport.yml.
     */
    private void targetEdit(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        final String targetName = getTextParam(ESCLUSTER_PARAM_NAME, null);
        final String configFileName = getTextParam(ESCONFIG_PARAM_NAME, null);
        final String libDirName = getTextParam(ESLIB_PARAM_NAME, null);
        final String pluginDirName = getTextParam(ESPLUGIN_PARAM_NAME, null);
        final String transportNode = getTextParam(ESTRANSPORT_PARAM_NAME, null);

        try {
            new FileclientRun(this.getUserLoginId()) {
                @Override
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    Path targetPath = childPath(new Path(ES_CLUSTERS), targetName);
                    File configFile = null;
                    File libDir = null;
                    File pluginDir = null;

                    if (!mfs.isDirectory(targetPath)) {
                        throw new CLIProcessingException("Could not find registered cluster: " + targetName);
                    }

                    if (configFileName != null) {
                        configFile = new File(configFileName);
                        if (!configFile.isFile()) {
                            throw new CLIProcessingException("Cannot find file " + configFileName);
                        }
                    }

                    if (libDirName != null) {
                        libDir = new File(libDirName);
                        if (!libDir.isDirectory()) {
                            throw new CLIProcessingException("Cannot find directory " + libDirName);
                        }
                    }

                    if (pluginDirName != null) {
                        pluginDir = new File(pluginDirName);
                        if (!pluginDir.isDirectory()) {
                            throw new CLIProcessingException("Cannot find directory " + pluginDirName);
                        }
                    }

                    if (configFile != null) {
                        copyConfigFile(configFile, new Path(targetPath, CONF_DIR));
                    }

                    if (libDir != null) {
                        copyJarDir(libDir, new Path(targetPath, LIB_DIR), false);
                    }

                    if (pluginDir != null) {
                        copyJarDir(pluginDir, new Path(targetPath, PLUGIN_DIR), true);
                    }

                    if (transportNode != null) {
                        setTransportNode(transportNode, new Path(targetPath, CONF_DIR));
                    }
                }
            };
        } catch (CLIProcessingException cpe) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, cpe.getMessage()));
        } catch (IOException ioe) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, ioe.getMessage()));
        } catch (Exception e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10002, e.getMessage()));
        }
    }

    /**
     * Reads every directory under ES_CLUSTERS into an ESTarget: its name, a version from the first
     * elasticsearch-*.jar in lib, cluster.name from config/elasticsearch.yml, and the first
     * initial node from config/transport.yml. Output nodes are built only after the scan, so an
     * exception for any one target reports an error and lists none.
     */
    private void targetList(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        final List<ESTarget> targets = new ArrayList<ESTarget>();

        try {
            new FileclientRun(this.getUserLoginId()) {
                @Override
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    Path clustersPath = new Path(ES_CLUSTERS);
                    MapRFileStatus statuss[] = mfs.listStatus(clustersPath);
                    for (int i = 0, length = statuss.length; i < length; i++) {
                        FileStatus file = statuss[i];
                        if (file.isDirectory()) {
                            Path clusterPath = file.getPath();
                            ESTarget target = new ESTarget();
                            target.setTargetName(clusterPath.getName());

                            Path libPath = new Path(clusterPath, LIB_DIR);

                            // Only jars whose names start with "elasticsearch-" are candidates for
                            // the version, matching the parsing in setESVersion.
                            FileStatus[] jarFiles = mfs.listStatus(libPath, new PathFilter() {
                                public boolean accept(Path path) {
                                    if (path.getName().startsWith("elasticsearch-") && path.getName().endsWith(".jar")) {
                                        return true;
                                    } else {
                                        return false;
                                    }
                                }
                            });

                            if (jarFiles.length > 0) {
                                target.setESVersion(jarFiles[0].getPath());
                            }

                            Path confPath = new Path(clusterPath, CONF_DIR);
                            Yaml yaml = new Yaml();
                            // elasticsearch.yml is opened without an existence check;
                            // copyConfigFile creates it for every target added through targetAdd.
                            InputStream is = mfs.open(new Path(confPath, CONF_FILE));

                            Map confMap;
                            try {
                                confMap = (Map) yaml.load(is);
                            } finally {
                                is.close();
                            }

                            target.setClusterName((String) confMap.get("cluster.name"));

                            Path transportPath = new Path(confPath, TRANSPORT_NODE_FILE);

                            if (mfs.isFile(transportPath)) {
                                yaml = new Yaml();
                                is = mfs.open(transportPath);

                                try {
                                    confMap = (Map) yaml.load(is);
                                } finally {
                                    is.close();
                                }
                                // setTransportNode writes the value as a YAML flow list, so it
                                // loads as a list and its first element is shown.
                                if (confMap.get("transport.client.initial_nodes") != null) {
                                    ArrayList<String> nodes = (ArrayList<String>) confMap.get("transport.client.initial_nodes");
                                    target.setTransportNode(nodes.get(0));
                                }
                            }

                            targets.add(target);
                        }
                    }
                }
            };
            for (ESTarget target : targets) {
                CommandOutput.OutputHierarchy.OutputNode targetNode = new CommandOutput.OutputHierarchy.OutputNode();
                targetNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("target", target.getTargetName()));
                targetNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("clusterName", target.getClusterName()));
                if (target.getESVersion() != null) {
                    targetNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("esVersion", target.getESVersion()));
                }
                if (target.getTransportNode() != null) {
                    targetNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("transportNode", target.getTransportNode()));
                }
                out.addNode(targetNode);
            }
        } catch (CLIProcessingException cpe) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, cpe.getMessage()));
        } catch (IOException ioe) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, ioe.getMessage()));
        } catch (Exception e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10002, e.getMessage()));
        }
    }

    /**
     * Deletes the whole target directory after checking that it exists. Replica directories under
     * ES_REPLICAS are left as they are.
     */
    private void targetRemove(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        final String targetName = getTextParam(ESCLUSTER_PARAM_NAME, null);

        try {
            new FileclientRun(this.getUserLoginId()) {
                @Override
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    Path targetPath = childPath(new Path(ES_CLUSTERS), targetName);

                    if (!mfs.isDirectory(targetPath)) {
                        throw new CLIProcessingException("Could not find registered cluster: " + targetName);
                    }

                    mfs.delete(targetPath, true /* recursive */);
                }
            };
        } catch (CLIProcessingException cpe) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, cpe.getMessage()));
        } catch (IOException ioe) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, ioe.getMessage()));
        } catch (Exception e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10002, e.getMessage()));
        }
    }

    /**
     * Creates mfsPath and copies the local file into it as elasticsearch.yml, keeping the local
     * file and overwriting any existing config.
     */
    private void copyConfigFile(File localFile, Path mfsPath) throws IOException, CLIProcessingException {
        MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();

        Path confPath = new Path(mfsPath, CONF_FILE);

        mfs.mkdirs(mfsPath);
        mfs.copyFromLocalFile(false, true, new Path(localFile.getPath()), confPath);
    }

    /**
     * Replaces mfsPath with the .jar files found under localDir, leaving out names starting with
     * "marvel.". When recursive is false, only jars directly in localDir are taken. All jars found
     * are copied flat into mfsPath, so jars from subdirectories lose their directory structure.
     */
    private void copyJarDir(File localDir, Path mfsPath, final boolean recursive) throws IOException, CLIProcessingException {
        MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();

        if (mfs.exists(mfsPath)) {
            mfs.delete(mfsPath, true);
        }

        final ArrayList<Path> jarPaths = new ArrayList<Path>();

        Files.walkFileTree(localDir.toPath(), new SimpleFileVisitor<java.nio.file.Path>() {
            @Override
            public FileVisitResult visitFile(java.nio.file.Path file, BasicFileAttributes attrs) throws IOException {
                // Non-jar files are ignored, and CONTINUE keeps the walk going after each file.
                if (file.toFile().getName().endsWith(".jar") && !file.toFile().getName().startsWith("marvel.")) {
                    jarPaths.add(new Path(file.toFile().getPath()));
                }

                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult preVisitDirectory(java.nio.file.Path dir, BasicFileAttributes attrs) throws java.io.IOException {
                // Only the start directory matches localDir.getPath(), so with recursive false
                // every subdirectory is skipped. For example, lib/x is skipped while the jars in
                // lib itself are kept.
                if ((!recursive) && (dir.toString().compareTo(localDir.getPath()) != 0)) {
                    System.out.println("Skipping directory: " + dir.toString());
                    return FileVisitResult.SKIP_SUBTREE;
                } else {
                    System.out.println("Visiting directory: " + dir.toString());
                    return FileVisitResult.CONTINUE;
                }
            }
        });

        // The destination is created after the walk, since the old directory was deleted before
        // it.
        mfs.mkdirs(mfsPath);
        mfs.copyFromLocalFile(false, true, jarPaths.toArray(new Path[0]), mfsPath);
    }

    /**
     * A blank node deletes transport.yml non-recursively. Any other value becomes a one-line YAML
     * list; for example "node1" gives "transport.client.initial_nodes: [ node1 ]", which
     * targetList reads back as a list.
     */
    private void setTransportNode(String transportNode, Path mfsPath) throws IOException, CLIProcessingException {
        MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
        Path transportPath = new Path(mfsPath, TRANSPORT_NODE_FILE);

        if (transportNode.trim().length() == 0) {
            // Clear
            mfs.delete(transportPath, false);
        } else {
            FSDataOutputStream os = mfs.create(transportPath, true);

            try {
                os.writeBytes("transport.client.initial_nodes: [ " + transportNode + " ]" + System.lineSeparator());
            } finally {
                os.close();
            }
        }
    }

    /**
     * Rejects any name that does not resolve to a direct child of base. For example, "a/b" has
     * parent base/a and throws "Invalid name".
     */
    private static Path childPath(Path base, String name) throws CLIProcessingException {
        Path child = new Path(base, name);
        if (!base.equals(child.getParent())) {
            throw new CLIProcessingException("Invalid name: " + name);
        }
        return child;
    }

    /**
     * Unlike getCliParam, the value is returned untrimmed, and the default is returned only when
     * the parameter is absent.
     */
    private String getTextParam(String paramName, String defaultValue) throws CLIProcessingException {
        if (this.isParamPresent(paramName)) {
            return this.getParamTextValue(paramName, 0);
        }

        return defaultValue;
    }
}
