/*
 * Defines the installer CLI command tree and runs each invocation in one of two ways, chosen in
 * executeRealCommand by the name of the command's parent. Subcommands under the nine state and
 * info groups read or write a local file and exchange StateRecord protobuf messages with the CLDB
 * service through CLDBRpcCommonUtils, and they report results on a shared OutputHierarchy. Other
 * commands are mapped by name to a Python script path. That path is joined with the forwarded raw
 * arguments and run as a child process by executeCommand. Script output is rewritten by
 * toSingleQuotedJsonString so that JSON comes back with single quotes, and a nonzero exit code
 * turns that text into an error entry.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One instance serves one parsed invocation. The constructor stores the parsed input and the
 * matched cliCommand, and every handler reads its parameters from that state through
 * getParamTextValue and isParamPresent. The static CLICommand fields below name this class as
 * their executor, except the usage-only groups, which name CLIUsageOnlyCommand.
 */
public class InstallerCommands extends ListCommand implements CLIInterface {

  /**
   * Used for failed script runs, failed installer commands and the quote-conversion fallback
   * warnings; the CLDB helpers throw instead of logging, and executeRealCommand logs for them.
   */
  private static final Logger LOG = Logger.getLogger(InstallerCommands.class);
  /**
   * Number of leading raw-input tokens that are not forwarded to a script. With the value 2, the
   * loop in executeRealCommand starts copying at the third token.
   */
  public static final int START_ARGS = 2;
  /**
   * Script paths are absolute. executeRealCommand puts the interpreter path in front of one of
   * them, and that prefix must end in a space so the two become separate argv entries when
   * executeCommand splits the line on spaces.
   */
  public static final String CREATE_SCRIPT =
      "/opt/mapr/installer/ezdfaas/src/python/create_cluster.py";
  public static final String STATUS_SCRIPT = "/opt/mapr/installer/ezdfaas"
      + "/src/python/create_cluster_status.py";
  public static final String REMOVE_SCRIPT = "/opt/mapr/installer/ezdfaas"
      + "/src/python/remove_cluster.py";

  public static final String INFO_SCRIPT =
      "/opt/mapr/installer/ezdfaas/src/python/cluster_info.py";
  public static final String LIST_SCRIPT = "/opt/mapr/installer"
      + "/ezdfaas/src/python/list_clusters.py";

  public static final String CHECK_FOR_UPDATE_SCRIPT = "/opt/mapr/installer"
      + "/ezdfaas/src/python/cluster_check_updates.py";
  public static final String CLUSTER_UPGRADE_SCRIPT = "/opt/mapr/installer"
      + "/ezdfaas/src/python/cluster_upgrade.py";
  public static final String CHECK_UPGRADE_STATUS_SCRIPT = "/opt/mapr"
      + "/installer/ezdfaas/src/python/cluster_upgrade_status.py";
  public static final String GETCLUSTERKEY_SCRIPT =
      "/opt/mapr/installer/ezdfaas/src/python/cluster_key.py";
  public static final String STORAGECONFIG_SCRIPT =
      "/opt/mapr/installer/ezdfaas/src/python/storage_config.py";
  public static final String CLUSTER_SCALE_SCRIPT =
      "/opt/mapr/installer/ezdfaas/src/python/cluster_scale.py";
  public static final String CLUSTER_SCALE_STATUS_SCRIPT = "/opt/mapr/"
      + "installer/ezdfaas/src/python/cluster_scale_status.py";
  public static final String CLUSTER_REMOVE_NODE_SCRIPT = "/opt/"
      + "mapr/installer/ezdfaas/src/python/cluster_remove_node.py";
  public static final String CLUSTER_REMOVE_STATUS_SCRIPT = "/"
      + "opt/mapr/installer/ezdfaas/src/python/cluster_remove_status.py";
  public static final String CLUSTER_DOWNLOAD_LOG_SCRIPT =
      "/opt/mapr/installer/ezdfaas/src/python/cluster_logs.py";
  public static final String EEPCONFIG_SCRIPT =
      "/opt/mapr/installer/ezdfaas/src/python/eepconfig.py";
  public static final String PRECHECK_CLUSTER =
      "/opt/mapr/installer/ezdfaas/src/python/precheck_cluster.py";
  public static final String CLUSTER_PRECHECK_STATUS =
      "/opt/mapr/installer/ezdfaas/src/python/cluster_precheck_status.py";
  public static final String CLUSTER_ADMIN_PASSWORD =
      "/opt/mapr/installer/ezdfaas/src/python/cluster_admin_password.py";
  /**
   * Joins the top-level script command names with '|' inside square brackets. Because "installer "
   * is followed by " [", the text begins with two spaces before the bracket, for example
   * "installer  [clustercreate|clusterremove|...".
   */
  public static final String installerCommandsUsage =
      "installer " + " [" + "clustercreate" + '|' + "clusterremove" + '|'
          + "clusterstatus" + '|' + "clusterinfo" + '|' + "listdeployments"
          + '|' + "checkforupdate" + '|' + "clusterupgrade" + '|'
          + "clusterupgradestatus" + '|' + "clusterscale" + '|'
          + "clusterscalestatus" + '|' + "getclusterkey" + '|'
          + "infrastate" + '|' + "installerstate" + '|' + "storageconfig" + '|'
          + "logs" + '|' + "eepconfig" + '|' + "precheckcluster" + '|'
          + "clustercheckstatus" + '|'
          + InstallerCommands.INSTALLER_COMMAND_CLUSTER_ADMIN_PASSWORD + "]";

  /**
   * Size cap applied by readStateRecordFromFile only when validateFileSize is true. It is compared
   * in bytes as 20 * 1024 = 20480, so a 20480-byte file passes and a 20481-byte file is rejected.
   */
  public static final int MAX_FILE_SIZE_IN_KB = 20;

  /**
   * Command names are matched with equalsIgnoreCase throughout, so "ClusterCreate" selects the
   * same branch as "clustercreate".
   */
  public static final String INSTALLER_COMMAND_CLUSTER_CREATE =
      "clustercreate";
  public static final String INSTALLER_COMMAND_CLUSTER_REMOVE =
      "clusterremove";
  public static final String INSTALLER_COMMAND_CLUSTER_STATUS =
      "clusterstatus";
  public static final String INSTALLER_COMMAND_CLUSTER_INFO = "clusterinfo";

  public static final String INSTALLER_COMMAND_LIST_DEPLOYMENTS =
      "listdeployments";
  public static final String INSTALLER_COMMAND_GET_CLUSTER_KEY =
      "getclusterkey";

  private static final String INSTALLER_COMMAND_CHECK_FOR_UPDATE =
      "checkforupdate";
  private static final String INSTALLER_COMMAND_CLUSTER_UPGRADE =
      "clusterupgrade";
  private static final String INSTALLER_COMMAND_CLUSTER_UPGRADE_STATUS =
      "clusterupgradestatus";
  private static final String INSTALLER_COMMAND_INSTALLER_STATE =
      "installerstate";
  private static final String INSTALLER_COMMAND_INFRA_STATE = "infrastate";

  private static final String INSTALLER_COMMAND_DEPLOYMENT_INFO =
      "deploymentinfo";
  private static final String INSTALLER_COMMAND_INSTALL_INFO = "installinfo";
  private static final String INSTALLER_COMMAND_UPGRADE_INFO = "upgradeinfo";
  private static final String INSTALLER_COMMAND_FABRIC_INFO = "fabricinfo";
  private static final String INSTALLER_COMMAND_CLUSTER_KEY = "clusterkey";
  private static final String INSTALLER_COMMAND_SCALE_INFO = "scaleinfo";
  private static final String INSTALLER_COMMAND_UPDATE_INFO = "updateinfo";

  public static final String INSTALLER_COMMAND_STORAGE_CONFIG =
      "storageconfig";
  private static final String INSTALLER_COMMAND_CLUSTER_SCALE =
      "clusterscale";
  private static final String INSTALLER_COMMAND_CLUSTER_SCALE_STATUS =
      "clusterscalestatus";
  private static final String INSTALLER_COMMAND_CLUSTER_REMOVE_NODE =
      "clusterremovenode";
  private static final String INSTALLER_COMMAND_CLUSTER_REMOVE_STATUS =
      "clusterremovestatus";
  private static final String INSTALLER_COMMAND_CLUSTER_DOWNLOAD_LOG =
      "logs";
  private static final String INSTALLER_COMMAND_EEPCONFIG = "eepconfig";
  private static final String INSTALLER_COMMAND_PRECHECK_CLUSTER =
      "precheckcluster";
  private static final String INSTALLER_COMMAND_CLUSTER_CHECK_STATUS =
      "clustercheckstatus";
  private static final String INSTALLER_COMMAND_CLUSTER_ADMIN_PASSWORD =
      "clusteradminpassword";
  /**
   * Parameter names shared by the group subcommands. For the info groups, add reads its source
   * file from -data and get writes to the optional -file. For installerstate and infrastate, both
   * add and get use the required -file.
   */
  private static final String FILE_PARAM = "file";
  private static final String DATA_PARAM = "data";
  private static final String CLUSTERNAME_PARAM = "clustername";
  private static final String ADD_PARAM = "add";
  private static final String UPDATE_PARAM = "update";
  private static final String REMOVE_PARAM = "remove";
  private static final String GET_PARAM = "get";

  /**
   * Optional parameter on every script command. Its value replaces DEFAULT_PATH as the
   * interpreter, and the argument loop drops both the flag and the token after it so the script
   * never sees them.
   */
  public static final String P_PATH = "pypath";
  /**
   * Interpreter used when -pypath is absent. The trailing space keeps it apart from the script
   * path after plain string concatenation.
   */
  public static final String DEFAULT_PATH = "/opt/mapr/installer/build/ezdfa"
      + "as/bin/python3.10 ";

  /**
   * Shared long and short usage for every script command. A -h in the arguments is forwarded to
   * the script, and a successful run's output is then returned as an error entry with code 0
   * instead of as a message.
   */
  public static final String usage = "for detailed usage use -h";

  /**
   * Hands the parsed input and the matched command to ListCommand. executeRealCommand later reads
   * cliCommand and its parent command from that stored state.
   */
  public InstallerCommands(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }

  // commands - visible ones
  public static final CLICommand InstallerClusterCreateCommand =
      new CLICommand(InstallerCommands.INSTALLER_COMMAND_CLUSTER_CREATE, usage,
          InstallerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(P_PATH, new TextInputParameter(P_PATH,
                  "pythonpath (optional, default is python3, use -h for help)",
                  false, null)).build(), null).setShortUsage(usage);

  /**
   * Same shape as the create command: NATIVE execution with only the optional -pypath declared.
   * All other arguments reach REMOVE_SCRIPT from the raw input rather than through declared
   * parameters.
   */
  public static final CLICommand InstallerClusterRemoveCommand = new CLICommand(
      InstallerCommands.INSTALLER_COMMAND_CLUSTER_REMOVE, usage,
      InstallerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String, TextInputParameter>()
          .put(P_PATH, new TextInputParameter(P_PATH,
              "pythonpath (optional, default is python3, use -h for help)",
              false, null)).build(), null).setShortUsage(usage);

  /**
   * Runs STATUS_SCRIPT. On a zero exit code its output, quote-converted, is returned as a message.
   */
  public static final CLICommand InstallerClusterStatusCommand = new CLICommand(
      InstallerCommands.INSTALLER_COMMAND_CLUSTER_STATUS, usage,
      InstallerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String, TextInputParameter>()
          .put(P_PATH, new TextInputParameter(P_PATH,
              "pythonpath (optional, default is python3, use -h for help)",
              false, null)).build(), null).setShortUsage(usage);

  /**
   * Runs INFO_SCRIPT with the forwarded arguments. -json is removed from them because it is
   * filtered out of every script command line.
   */
  public static final CLICommand InstallerClusterInfoCommand = new CLICommand(
      InstallerCommands.INSTALLER_COMMAND_CLUSTER_INFO, usage,
      InstallerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String, TextInputParameter>()
          .put(P_PATH, new TextInputParameter(P_PATH,
              "pythonpath (optional, default is python3, use -h for help)",
              false, null)).build(), null).setShortUsage(usage);

  /**
   * Runs LIST_SCRIPT. Only -pypath is declared, so any other arguments are passed through
   * unchecked.
   */
  public static final CLICommand InstallerListDeploymentsCommand =
      new CLICommand(
          InstallerCommands.INSTALLER_COMMAND_LIST_DEPLOYMENTS, usage,
          InstallerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(P_PATH,
                  new TextInputParameter(P_PATH,
                      "pythonpath (optional, default is python3, use -h for "
                          + "help)",
                      false, null))
              .build(), null).setShortUsage(usage);

  /**
   * Runs PRECHECK_CLUSTER. Its companion status command is clustercheckstatus, which runs
   * CLUSTER_PRECHECK_STATUS.
   */
  public static final CLICommand InstallerPrecheckClusterCommand =
      new CLICommand(
          InstallerCommands.INSTALLER_COMMAND_PRECHECK_CLUSTER, usage,
          InstallerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(P_PATH,
                  new TextInputParameter(P_PATH,
                      "pythonpath (optional, default is python3, use -h for "
                          + "help)", false, null))
              .build(), null).setShortUsage(usage);

  /**
   * The command name clustercheckstatus maps to the CLUSTER_PRECHECK_STATUS script path in
   * executeRealCommand.
   */
  public static final CLICommand InstallerClusterCheckStatusCommand =
      new CLICommand(
          InstallerCommands.INSTALLER_COMMAND_CLUSTER_CHECK_STATUS, usage,
          InstallerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(P_PATH,
                  new TextInputParameter(P_PATH,
                      "pythonpath (optional, default is python3, use -h for "
                          + "help)", false, null))
              .build(), null).setShortUsage(usage);

  /**
   * Runs CHECK_FOR_UPDATE_SCRIPT. This name constant is private, unlike the create, remove, status
   * and info names.
   */
  public static final CLICommand InstallerCheckForUpdateCommand =
      new CLICommand(
          InstallerCommands.INSTALLER_COMMAND_CHECK_FOR_UPDATE, usage,
          InstallerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(P_PATH, new TextInputParameter(P_PATH,
                  "pythonpath (optional, default is python3, use -h for help)",
                  false, null)).build(), null).setShortUsage(usage);

  /**
   * Runs CLUSTER_UPGRADE_SCRIPT. The child process is given up to one hour of reading time before
   * its output stops being collected.
   */
  public static final CLICommand InstallerClusterUpgradeCommand =
      new CLICommand(
          InstallerCommands.INSTALLER_COMMAND_CLUSTER_UPGRADE, usage,
          InstallerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(P_PATH,
                  new TextInputParameter(P_PATH,
                      "pythonpath (optional, default is python3, use -h for "
                          + "help)", false, null))
              .build(), null).setShortUsage(usage);

  /**
   * Runs CHECK_UPGRADE_STATUS_SCRIPT for the clusterupgradestatus name.
   */
  public static final CLICommand InstallerClusterUpgradeStatusCommand =
      new CLICommand(
          InstallerCommands.INSTALLER_COMMAND_CLUSTER_UPGRADE_STATUS, usage,
          InstallerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(P_PATH,
                  new TextInputParameter(P_PATH,
                      "pythonpath (optional, default is python3, use -h for "
                          + "help)", false, null))
              .build(), null).setShortUsage(usage);

  /**
   * The command name is "logs", and it runs CLUSTER_DOWNLOAD_LOG_SCRIPT. The whole output is held
   * in memory in executeCommand before it is returned.
   */
  public static final CLICommand InstallerClusterDownloadLogCommand =
      new CLICommand(
          InstallerCommands.INSTALLER_COMMAND_CLUSTER_DOWNLOAD_LOG, usage,
          InstallerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(P_PATH, new TextInputParameter(P_PATH,
                  "pythonpath (optional, default is python3, use -h for help)",
                  false, null)).build(), null).setShortUsage(usage);

  /**
   * Runs CLUSTER_SCALE_SCRIPT. clusterscalestatus runs the matching status script.
   */
  public static final CLICommand InstallerClusterScaleCommand = new CLICommand(
      InstallerCommands.INSTALLER_COMMAND_CLUSTER_SCALE, usage,
      InstallerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String, TextInputParameter>()
          .put(P_PATH, new TextInputParameter(P_PATH,
              "pythonpath (optional, default is python3, use -h for help)",
              false, null)).build(), null).setShortUsage(usage);

  /**
   * Runs CLUSTER_SCALE_STATUS_SCRIPT.
   */
  public static final CLICommand InstallerClusterScaleStatusCommand =
      new CLICommand(
          InstallerCommands.INSTALLER_COMMAND_CLUSTER_SCALE_STATUS, usage,
          InstallerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(P_PATH,
                  new TextInputParameter(P_PATH,
                      "pythonpath (optional, default is python3, use -h for "
                          + "help)", false, null))
              .build(), null).setShortUsage(usage);

  /**
   * Runs CLUSTER_REMOVE_NODE_SCRIPT. clusterremovestatus below pairs with it.
   */
  public static final CLICommand InstallerClusterRemoveNodeCommand =
      new CLICommand(
          InstallerCommands.INSTALLER_COMMAND_CLUSTER_REMOVE_NODE, usage,
          InstallerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(P_PATH,
                  new TextInputParameter(P_PATH,
                      "pythonpath (optional, default is python3, use -h for "
                          + "help)", false, null))
              .build(), null).setShortUsage(usage);

  // auxiliary invisible command
  public static final CLICommand InstallerClusterRemoveStatusCommand =
      new CLICommand(
          InstallerCommands.INSTALLER_COMMAND_CLUSTER_REMOVE_STATUS, usage,
          InstallerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(P_PATH,
                  new TextInputParameter(P_PATH,
                      "pythonpath (optional, default is python3, use -h for "
                          + "help)", false, null))
              .build(), null).setUsageInVisible(true).setShortUsage(usage);

  /**
   * The top-level getclusterkey runs GETCLUSTERKEY_SCRIPT. It is separate from the clusterkey
   * group below, which stores and fetches the ClusterKeyInfo column through the CLDB service.
   */
  public static final CLICommand InstallerClusterKeyCommand =
      new CLICommand(InstallerCommands.INSTALLER_COMMAND_GET_CLUSTER_KEY,
          usage, InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(P_PATH, new TextInputParameter(P_PATH,
                  "pythonpath (optional, default is python3, use -h for help)",
                  false, null)).build(), null).setShortUsage(usage);

  /**
   * Runs CLUSTER_ADMIN_PASSWORD. As with the other script commands, every token after the first
   * two is forwarded verbatim except -pypath, the token after it, and -json.
   */
  public static final CLICommand InstallerClusterAdminPasswordCommand =
      new CLICommand(
          InstallerCommands.INSTALLER_COMMAND_CLUSTER_ADMIN_PASSWORD, usage,
          InstallerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(P_PATH, new TextInputParameter(P_PATH,
                  "pythonpath (optional, default is python3, use -h for help)",
                  false, null)).build(), null).setShortUsage(usage);

  /**
   * installerstate subcommands require both -file and -clustername. handleInstallerState
   * dispatches them by their own name: add, update, remove or get.
   */
  public static final CLICommand InstallerStateAddCmd =
      new CLICommand(ADD_PARAM, "add state of installer from the file to"
          + " clustergroup, for given cluster", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(FILE_PARAM, new TextInputParameter(FILE_PARAM, "filename",
                  true, null)).put(CLUSTERNAME_PARAM,
              new TextInputParameter(CLUSTERNAME_PARAM, "clustername", true,
                  null))
              .build(), null).setShortUsage("installerstate add -file"
              + "<filename> -clustername <clustername");

  /**
   * Handled by updateInstallerState, which reads the file in the same way as add but sends
   * InstallerStateUpdateProc.
   */
  public static final CLICommand InstallerStateUpdateCmd =
      new CLICommand(UPDATE_PARAM, "update installer state from the file to"
          + " clustergroup, for given cluster", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(FILE_PARAM, new TextInputParameter(FILE_PARAM, "filename",
                  true, null)).put(CLUSTERNAME_PARAM,
              new TextInputParameter(CLUSTERNAME_PARAM, "clustername", true,
                  null))
              .build(), null).setShortUsage("installerstate update "
              + "-file<filename> -clustername <clustername");

  /**
   * remove declares only -clustername, and the remove request carries the cluster name without a
   * record.
   */
  public static final CLICommand InstallerStateRemoveCmd =
      new CLICommand(REMOVE_PARAM, "remove installer state from "
          + "clustergroup, for given cluster", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(CLUSTERNAME_PARAM, new TextInputParameter(CLUSTERNAME_PARAM,
                  "clustername", true, null)).build(), null).setShortUsage(
          "installerstate remove -file<filename> -clustername <clustername");

  /**
   * get writes the fetched record's bytes to -file, replacing any existing content.
   */
  public static final CLICommand InstallerStateGetCmd =
      new CLICommand(GET_PARAM, "get installer state of given cluster from "
          + "clustergroup to the file", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(FILE_PARAM, new TextInputParameter(FILE_PARAM, "filename",
                  true, null)).put(CLUSTERNAME_PARAM,
              new TextInputParameter(CLUSTERNAME_PARAM, "clustername", true,
                  null))
              .build(), null).setShortUsage("installerstate get -file<filename>"
              + " -clustername <clustername");

  /**
   * infrastate add reads -file with no JSON or size check and sends it as raw bytes with a
   * checksum.
   */
  public static final CLICommand InfraStateAddCmd =
      new CLICommand(ADD_PARAM, "add state of infrastructure from the file to"
          + " clustergroup, for given cluster", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(FILE_PARAM, new TextInputParameter(FILE_PARAM, "filename",
                  true, null)).put(CLUSTERNAME_PARAM,
              new TextInputParameter(CLUSTERNAME_PARAM, "clustername", true,
                  null))
              .build(), null).setShortUsage("infrastate add -file<filename> "
              + "-clustername <clustername");

  public static final CLICommand InfraStateUpdateCmd =
      new CLICommand(UPDATE_PARAM, "update infrastructure state from the"
          + " file to clustergroup, for given cluster",
          InstallerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(FILE_PARAM, new TextInputParameter(FILE_PARAM, "filename",
                  true, null)).put(CLUSTERNAME_PARAM,
              new TextInputParameter(CLUSTERNAME_PARAM, "clustername", true,
                  null))
              .build(), null).setShortUsage("infrastate update -file "
              + "<filename> -clustername <clustername>");

  /**
   * remove takes only -clustername; removeInfraState sends it without reading any file.
   */
  public static final CLICommand InfraStateRemoveCmd =
      new CLICommand(REMOVE_PARAM, "remove infrastructure state from "
          + "clustergroup, for given cluster", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(CLUSTERNAME_PARAM, new TextInputParameter(CLUSTERNAME_PARAM,
                  "clustername", true, null)).build(), null).setShortUsage(
          "infrastate remove -file <filename> -clustername <clustername>");

  public static final CLICommand InfraStateGetCmd =
      new CLICommand(GET_PARAM, "get infrastructure state of given cluster "
          + "from clustergroup to the file", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(FILE_PARAM, new TextInputParameter(FILE_PARAM, "filename",
                  true, null)).put(CLUSTERNAME_PARAM,
              new TextInputParameter(CLUSTERNAME_PARAM, "clustername", true,
                  null))
              .build(), null).setShortUsage("infrastate get -file <filename> "
              + "-clustername <clustername>");

  /**
   * Usage-only group. Its children name InstallerCommands as executor, and executeRealCommand
   * recognises them by this group's name as their parent, because add, get and remove alone are
   * shared by every group.
   */
  public static final CLICommand InstallerStateCmds =
      new CLICommand(INSTALLER_COMMAND_INSTALLER_STATE, "",
          CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
          new CLICommand[] {InstallerStateAddCmd, InstallerStateGetCmd,
          InstallerStateRemoveCmd}).setUsageInVisible(true).setShortUsage(
          "installerstate [add|get|remove]");

  /**
   * Same structure as the installerstate group; its children are routed to handleInfraState by the
   * parent name "infrastate".
   */
  public static final CLICommand InfraStateCmds =
      new CLICommand(INSTALLER_COMMAND_INFRA_STATE, "", CLIUsageOnlyCommand
          .class, CLICommand.ExecutionTypeEnum.NATIVE,
          new CLICommand[] {InfraStateAddCmd,
          InfraStateGetCmd, InfraStateRemoveCmd}).setUsageInVisible(true)
          .setShortUsage("infrastate [add|get|remove]");

  /**
   * Runs STORAGECONFIG_SCRIPT with the forwarded arguments.
   */
  public static final CLICommand InstallerStorageConfigCommand =
      new CLICommand(INSTALLER_COMMAND_STORAGE_CONFIG, usage,
          InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(P_PATH, new TextInputParameter(P_PATH,
                  "pythonpath (optional, default is python3, use -h for help)",
                  false, null)).build(), null).setShortUsage(usage);

  /**
   * Runs EEPCONFIG_SCRIPT for the eepconfig name.
   */
  public static final CLICommand InstallerEEPConfig = new CLICommand(
      InstallerCommands.INSTALLER_COMMAND_EEPCONFIG, usage,
      InstallerCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String, TextInputParameter>()
          .put(P_PATH, new TextInputParameter(P_PATH,
              "pythonpath (optional, default is python3, use -h for help)",
              false, null)).build(), null).setShortUsage(usage);

  /**
   * Info-group add takes its source file as -data. The file is read with both the JSON-object and
   * the 20480-byte checks on, then sent as a table update for the DeploymentInfo column.
   */
  public static final CLICommand DeploymentInfoAddCmd =
      new CLICommand(ADD_PARAM, "add deployment related info from the file to"
          + " clustergroup, for given cluster", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(DATA_PARAM, new TextInputParameter(DATA_PARAM, "filename",
                  true, null)).put(CLUSTERNAME_PARAM,
              new TextInputParameter(CLUSTERNAME_PARAM, "clustername", true,
                  null))
              .build(), null).setShortUsage("deploymentinfo add "
              + "-data <filename> -clustername <clustername");

  /**
   * Info-group get makes -file optional. With it, the record is written to that file; without it,
   * the record bytes are decoded as UTF-8 and returned as a message.
   */
  public static final CLICommand DeploymentInfoGetCmd =
      new CLICommand(GET_PARAM, "get deployment related info from "
          + "clustergroup, for given cluster", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(FILE_PARAM, new TextInputParameter(FILE_PARAM, "file to "
                  + "store data", false, null))
              .put(CLUSTERNAME_PARAM, new TextInputParameter(CLUSTERNAME_PARAM,
                  "clustername", true, null)).build(), null).setShortUsage(
          "deploymentinfo get -clustername <clustername> [-file < file to "
              + "store data>]");

  public static final CLICommand DeploymentInfoRemoveCmd =
      new CLICommand(REMOVE_PARAM, "remove deployment info for given cluster "
          + "from clustergroup", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(CLUSTERNAME_PARAM, new TextInputParameter(CLUSTERNAME_PARAM,
                  "clustername", true, null)).build(), null).setShortUsage(
          "deploymentinfo remove -clustername <clustername");

  /**
   * Each info group maps in executeRealCommand to one InstallerTableColumns value. All seven
   * groups share the same add, get and remove handlers and differ only in that column.
   */
  public static final CLICommand DeploymentInfoCommands =
      new CLICommand(INSTALLER_COMMAND_DEPLOYMENT_INFO, "", CLIUsageOnlyCommand
          .class, CLICommand.ExecutionTypeEnum.NATIVE,
          new CLICommand[] {DeploymentInfoAddCmd,
          DeploymentInfoGetCmd, DeploymentInfoRemoveCmd}).setUsageInVisible(true)
          .setShortUsage("deploymentinfo [add|get|remove]");

  public static final CLICommand InstallInfoAddCmd =
      new CLICommand(ADD_PARAM, "add install related info from the file to "
          + "clustergroup, for given cluster", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(DATA_PARAM, new TextInputParameter(DATA_PARAM, "filename",
                  true, null))
              .put(CLUSTERNAME_PARAM, new TextInputParameter(CLUSTERNAME_PARAM,
                  "clustername", true, null)).build(), null).setShortUsage(
          "installinfo add -data <filename> -clustername <clustername");

  public static final CLICommand InstallInfoGetCmd =
      new CLICommand(GET_PARAM, "get install related info from "
          + "clustergroup, for given cluster", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(FILE_PARAM, new TextInputParameter(FILE_PARAM,
                  "file to store data", false, null))
              .put(CLUSTERNAME_PARAM, new TextInputParameter(CLUSTERNAME_PARAM,
                  "clustername", true, null)).build(), null).setShortUsage(
          "installinfo get -clustername <clustername> [-file < file to store"
              + " data>]");

  public static final CLICommand InstallInfoRemoveCmd =
      new CLICommand(REMOVE_PARAM, "remove install info for given cluster "
          + "from clustergroup", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(CLUSTERNAME_PARAM, new TextInputParameter(CLUSTERNAME_PARAM,
                  "clustername", true, null)).build(), null).setShortUsage(
          "installinfo remove -clustername <clustername");

  public static final CLICommand InstallInfoCommands =
      new CLICommand(INSTALLER_COMMAND_INSTALL_INFO, "", CLIUsageOnlyCommand
          .class, CLICommand.ExecutionTypeEnum.NATIVE,
          new CLICommand[] {InstallInfoAddCmd,
          InstallInfoGetCmd, InstallInfoRemoveCmd}).setUsageInVisible(true)
          .setShortUsage("installinfo [add|get|remove]");

  public static final CLICommand UpgradeInfoAddCmd =
      new CLICommand(ADD_PARAM, "add upgrade related info from the file to"
          + " clustergroup, for given cluster", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(DATA_PARAM, new TextInputParameter(DATA_PARAM, "filename",
                  true, null)).put(CLUSTERNAME_PARAM,
              new TextInputParameter(CLUSTERNAME_PARAM, "clustername", true,
                  null))
              .build(), null).setShortUsage("upgradeinfo add -data <filename> "
              + "-clustername <clustername");

  public static final CLICommand UpgradeInfoGetCmd =
      new CLICommand(GET_PARAM, "get upgrade related info from "
          + "clustergroup, for given cluster", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(FILE_PARAM, new TextInputParameter(FILE_PARAM,
                  "file to store data", false, null))
              .put(CLUSTERNAME_PARAM, new TextInputParameter(CLUSTERNAME_PARAM,
                  "clustername", true, null)).build(), null).setShortUsage(
          "upgradeinfo get -clustername <clustername> [-file < file to "
              + "store data>]");

  public static final CLICommand UpgradeInfoRemoveCmd =
      new CLICommand(REMOVE_PARAM, "remove upgrade info for given cluster "
          + "from clustergroup", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(CLUSTERNAME_PARAM, new TextInputParameter(CLUSTERNAME_PARAM,
                  "clustername", true, null)).build(), null).setShortUsage(
          "upgradeinfo remove -clustername <clustername");

  public static final CLICommand UpgradeInfoCommands =
      new CLICommand(INSTALLER_COMMAND_UPGRADE_INFO, "", CLIUsageOnlyCommand
          .class, CLICommand.ExecutionTypeEnum.NATIVE,
          new CLICommand[] {UpgradeInfoAddCmd,
          UpgradeInfoGetCmd, UpgradeInfoRemoveCmd}).setUsageInVisible(true)
          .setShortUsage("upgradeinfo [add|get|remove]");

  public static final CLICommand FabricInfoAddCmd =
      new CLICommand(ADD_PARAM, "add fabric related info from the file to"
          + " clustergroup, for given cluster", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(DATA_PARAM, new TextInputParameter(DATA_PARAM, "filename",
                  true, null)).put(CLUSTERNAME_PARAM,
              new TextInputParameter(CLUSTERNAME_PARAM, "clustername", true,
                  null))
              .build(), null).setShortUsage("fabricinfo add -data <filename> "
              + "-clustername <clustername");

  public static final CLICommand FabricInfoGetCmd =
      new CLICommand(GET_PARAM, "get fabric related info from "
          + "clustergroup, for given cluster", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(FILE_PARAM, new TextInputParameter(FILE_PARAM, "file to"
                  + " store data", false, null))
              .put(CLUSTERNAME_PARAM, new TextInputParameter(CLUSTERNAME_PARAM,
                  "clustername", true, null)).build(), null).setShortUsage(
          "fabricinfo get -clustername <clustername> [-file < file to store "
              + "data>]");

  public static final CLICommand FabricInfoRemoveCmd =
      new CLICommand(REMOVE_PARAM, "remove fabric info for given cluster "
          + "from clustergroup", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(CLUSTERNAME_PARAM, new TextInputParameter(CLUSTERNAME_PARAM,
                  "clustername", true, null)).build(), null).setShortUsage(
          "fabricinfo remove -clustername <clustername");

  public static final CLICommand FabricInfoCommands =
      new CLICommand(INSTALLER_COMMAND_FABRIC_INFO, "", CLIUsageOnlyCommand
          .class, CLICommand.ExecutionTypeEnum.NATIVE,
          new CLICommand[] {FabricInfoAddCmd,
          FabricInfoGetCmd, FabricInfoRemoveCmd}).setUsageInVisible(true)
          .setShortUsage("fabricinfo [add|get|remove]");

  /**
   * Stores key material as a record in the ClusterKeyInfo column. The file must be a JSON object
   * no larger than 20480 bytes.
   */
  public static final CLICommand ClusterKeyAddCmd =
      new CLICommand(ADD_PARAM,  "add cluster key from the file to "
          + "clustergroup, for given cluster", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(DATA_PARAM, new TextInputParameter(DATA_PARAM, "filename",
                  true, null))
              .put(CLUSTERNAME_PARAM, new TextInputParameter(CLUSTERNAME_PARAM,
                  "clustername", true, null)).build(), null).setShortUsage(
          "clusterkey add -data <filename> -clustername <clustername");

  public static final CLICommand ClusterKeyGetCmd =
      new CLICommand(GET_PARAM, "get cluster key from "
          + "clustergroup, for given cluster", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(FILE_PARAM, new TextInputParameter(FILE_PARAM,
                  "file to store data", false, null))
              .put(CLUSTERNAME_PARAM, new TextInputParameter(CLUSTERNAME_PARAM,
                  "clustername", true, null)).build(), null).setShortUsage(
          "clusterkey get -clustername <clustername> [-file < file to "
              + "store data>]");

  public static final CLICommand ClusterKeyRemoveCmd =
      new CLICommand(REMOVE_PARAM, "remove cluster key for given cluster "
          + "from clustergroup", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(CLUSTERNAME_PARAM, new TextInputParameter(CLUSTERNAME_PARAM,
                  "clustername", true, null)).build(), null).setShortUsage(
          "clusterkey remove -clustername <clustername");

  public static final CLICommand ClusterKeyCommands =
      new CLICommand(INSTALLER_COMMAND_CLUSTER_KEY, "", CLIUsageOnlyCommand
          .class, CLICommand.ExecutionTypeEnum.NATIVE,
          new CLICommand[] {ClusterKeyAddCmd,
          ClusterKeyGetCmd, ClusterKeyRemoveCmd}).setUsageInVisible(true)
          .setShortUsage("clusterkey [add|get|remove]");

  /**
   * Maps to the ScaleInfo column. Its description strings are shared text and do not affect
   * dispatch.
   */
  public static final CLICommand ScaleInfoAddCmd =
      new CLICommand(ADD_PARAM, "add fabric related info from the file to"
          + " clustergroup, for given cluster", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(DATA_PARAM, new TextInputParameter(DATA_PARAM, "filename",
                  true, null)).put(CLUSTERNAME_PARAM,
              new TextInputParameter(CLUSTERNAME_PARAM, "clustername", true,
                  null))
              .build(), null).setShortUsage("scaleinfo add -data <filename> "
              + "-clustername <clustername");

  public static final CLICommand ScaleInfoGetCmd =
      new CLICommand(GET_PARAM, "get fabric related info from "
          + "clustergroup, for given cluster", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(FILE_PARAM, new TextInputParameter(FILE_PARAM, "file to"
                  + " store data", false, null))
              .put(CLUSTERNAME_PARAM, new TextInputParameter(CLUSTERNAME_PARAM,
                  "clustername", true, null)).build(), null).setShortUsage(
          "scaleinfo get -clustername <clustername> [-file < file to store "
              + "data>]");

  public static final CLICommand ScaleInfoRemoveCmd =
      new CLICommand(REMOVE_PARAM, "remove fabric info for given cluster "
          + "from clustergroup", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(CLUSTERNAME_PARAM, new TextInputParameter(CLUSTERNAME_PARAM,
                  "clustername", true, null)).build(), null).setShortUsage(
          "scaleinfo remove -clustername <clustername");

  public static final CLICommand ScaleInfoCommands =
      new CLICommand(INSTALLER_COMMAND_SCALE_INFO, "", CLIUsageOnlyCommand
          .class, CLICommand.ExecutionTypeEnum.NATIVE,
          new CLICommand[] {ScaleInfoAddCmd,
          ScaleInfoGetCmd, ScaleInfoRemoveCmd}).setShortUsage(
          "scaleinfo [add|get|remove]");

  /**
   * Maps to the UpdateInfo column through the same table handlers as the other info groups.
   */
  public static final CLICommand UpdateInfoAddCmd =
      new CLICommand(ADD_PARAM, "add fabric related info from the file to"
          + " clustergroup, for given cluster", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(DATA_PARAM, new TextInputParameter(DATA_PARAM, "filename",
                  true, null)).put(CLUSTERNAME_PARAM,
              new TextInputParameter(CLUSTERNAME_PARAM, "clustername", true,
                  null))
              .build(), null).setShortUsage("updateinfo add -data <filename> "
              + "-clustername <clustername");

  public static final CLICommand UpdateInfoGetCmd =
      new CLICommand(GET_PARAM, "get fabric related info from "
          + "clustergroup, for given cluster", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(FILE_PARAM, new TextInputParameter(FILE_PARAM, "file to"
                  + " store data", false, null))
              .put(CLUSTERNAME_PARAM, new TextInputParameter(CLUSTERNAME_PARAM,
                  "clustername", true, null)).build(), null).setShortUsage(
          "updateinfo get -clustername <clustername> [-file < file to store"
              + " data>]");

  public static final CLICommand UpdateInfoRemoveCmd =
      new CLICommand(REMOVE_PARAM, "remove fabric info for given cluster "
          + "from clustergroup", InstallerCommands.class,
          CLICommand.ExecutionTypeEnum.NATIVE,
          new ImmutableMap.Builder<String, TextInputParameter>()
              .put(CLUSTERNAME_PARAM, new TextInputParameter(CLUSTERNAME_PARAM,
                  "clustername", true, null)).build(), null).setShortUsage(
          "updateinfo remove -clustername <clustername");

  public static final CLICommand UpdateInfoCommands =
      new CLICommand(INSTALLER_COMMAND_UPDATE_INFO, "", CLIUsageOnlyCommand
          .class, CLICommand.ExecutionTypeEnum.NATIVE,
          new CLICommand[] {UpdateInfoAddCmd,
          UpdateInfoGetCmd, UpdateInfoRemoveCmd}).setShortUsage(
          "updateinfo [add|get|remove]");

  /**
   * Top-level command table. Script entries run through executeCommand. Group entries hold
   * add/get/remove subcommands that route back to this class and are answered by the CLDB request
   * helpers.
   */
  public static final CLICommand[] installerCommands = {
       InstallerClusterCreateCommand, InstallerClusterRemoveCommand,
      InstallerClusterStatusCommand, InstallerClusterInfoCommand,
      InstallerListDeploymentsCommand, InstallerCheckForUpdateCommand,
      InstallerClusterUpgradeCommand, InstallerClusterUpgradeStatusCommand,
      InstallerClusterKeyCommand, InstallerStateCmds, InfraStateCmds,
      InstallerStorageConfigCommand, InstallerEEPConfig,
      DeploymentInfoCommands, InstallInfoCommands, UpgradeInfoCommands,
      FabricInfoCommands, ClusterKeyCommands, InstallerClusterScaleCommand,
      InstallerClusterScaleStatusCommand, InstallerClusterRemoveNodeCommand,
      InstallerClusterRemoveStatusCommand, InstallerClusterDownloadLogCommand,
      ScaleInfoCommands, UpdateInfoCommands, InstallerPrecheckClusterCommand,
      InstallerClusterCheckStatusCommand, InstallerClusterAdminPasswordCommand
  };

  // stands in for single quotes inside JSON string values
  private static final char SINGLE_QUOTE_PLACEHOLDER = '\u2019';

  /**
   * Takes one of two paths. Subcommands of the nine groups are handled in-process and return their
   * OutputHierarchy. Anything else is turned into a script command line and passed to
   * executeCommand. An exception on either path is logged and surfaces as a
   * CLIProcessingException.
   */
  @Override
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    // This lowercased copy only feeds log and error text. Branch selection below compares
    // cliCommand.getCommandName() case-insensitively.
    String commandName = cliCommand.getCommandName().toLowerCase(Locale.ENGLISH);
    // The parent name decides the path because group subcommand names such as add or get repeat
    // across groups.
    String parentCmdName = cliCommand.getParentCommand().getCommandName();
    if (parentCmdName.equalsIgnoreCase(INSTALLER_COMMAND_INSTALLER_STATE)
        || parentCmdName.equalsIgnoreCase(INSTALLER_COMMAND_INFRA_STATE)
        || parentCmdName.equalsIgnoreCase(INSTALLER_COMMAND_DEPLOYMENT_INFO)
        || parentCmdName.equalsIgnoreCase(INSTALLER_COMMAND_INSTALL_INFO)
        || parentCmdName.equalsIgnoreCase(INSTALLER_COMMAND_UPGRADE_INFO)
        || parentCmdName.equalsIgnoreCase(INSTALLER_COMMAND_FABRIC_INFO)
        || parentCmdName.equalsIgnoreCase(INSTALLER_COMMAND_CLUSTER_KEY)
        || parentCmdName.equalsIgnoreCase(INSTALLER_COMMAND_SCALE_INFO)
        || parentCmdName.equalsIgnoreCase(INSTALLER_COMMAND_UPDATE_INFO)) {
      // Handler errors are added to this hierarchy instead of being thrown, so the returned output
      // can carry an error while the call still completes normally.
      CommandOutput output = new CommandOutput();
      CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
      output.setOutput(oh);

      // Every group subcommand declares -clustername as required, so it is read without a presence
      // check. -file is optional for info-group get, so filename is null when it is absent.
      String clustername = this.getParamTextValue(CLUSTERNAME_PARAM, 0);
      String filename = this.isParamPresent(FILE_PARAM)
          ? this.getParamTextValue(FILE_PARAM, 0) : null;
      // Stays null for installerstate and infrastate, which are handled directly in their
      // branches, so only the seven info groups reach handleInstallerTableOperation.
      CLDBProto.InstallerTableColumns col = null;

      try {
        if (parentCmdName.equalsIgnoreCase(INSTALLER_COMMAND_INSTALLER_STATE)) {
          handleInstallerState(oh, filename, clustername);
        } else if (parentCmdName.equalsIgnoreCase(INSTALLER_COMMAND_INFRA_STATE)) {
          handleInfraState(oh, filename, clustername);
        } else if (parentCmdName.equalsIgnoreCase(INSTALLER_COMMAND_DEPLOYMENT_INFO)) {
          col = CLDBProto.InstallerTableColumns.DeploymentInfo;
        } else if (parentCmdName.equalsIgnoreCase(INSTALLER_COMMAND_INSTALL_INFO)) {
          col = CLDBProto.InstallerTableColumns.InstallInfo;
        } else if (parentCmdName.equalsIgnoreCase(INSTALLER_COMMAND_UPGRADE_INFO)) {
          col = CLDBProto.InstallerTableColumns.UpgradeInfo;
        } else if (parentCmdName.equalsIgnoreCase(INSTALLER_COMMAND_FABRIC_INFO)) {
          col = CLDBProto.InstallerTableColumns.FabricInfo;
        } else if (parentCmdName.equalsIgnoreCase(INSTALLER_COMMAND_CLUSTER_KEY)) {
          col = CLDBProto.InstallerTableColumns.ClusterKeyInfo;
        } else if (parentCmdName.equalsIgnoreCase(INSTALLER_COMMAND_SCALE_INFO)) {
          col = CLDBProto.InstallerTableColumns.ScaleInfo;
        } else if (parentCmdName.equalsIgnoreCase(INSTALLER_COMMAND_UPDATE_INFO)) {
          col = CLDBProto.InstallerTableColumns.UpdateInfo;
        }
        if (col != null) {
          handleInstallerTableOperation(oh, clustername, col);
        }
      } catch (CLIProcessingException e) {
        // A CLIProcessingException from a handler is logged and rethrown unchanged, keeping its
        // own message. Other exceptions are wrapped below with the same message text.
        String msg = "Installer Command '" + parentCmdName
            + " " + commandName + "' failed.";
        LOG.error(msg + " CLIProcessingException exception:", e);
        throw e;
      } catch (Exception e) {
        String msg = "Installer Command '" + parentCmdName
            + " " + commandName + "' failed.";
        LOG.error(msg + " exception:", e);
        throw new CLIProcessingException(msg + " exception:", e);
      }
      // Returned even when a handler added an error entry, because only exceptions abort this
      // path.
      return output;
    }
    // Raw tokens are used instead of parsed parameters so options not declared on the command
    // (everything except -pypath) still reach the script.
    String[] input = this.getInput().getRawInput();
    StringBuilder sb = new StringBuilder();
    CommandOutput output = new CommandOutput();
    CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
    output.setOutput(oh);
    // Becomes true once any forwarded position holds -h, and the loop never resets it. The -h
    // token itself is still appended to the arguments.
    boolean printHelp = false;
    // Set when the previous token was -pypath, so the next token, the interpreter path, is skipped
    // exactly once.
    boolean hasPypath = false;
    String ppath;
    if (this.isParamPresent(P_PATH)) {
      // A space is appended so the interpreter path and the script path stay separate tokens,
      // matching the trailing space in DEFAULT_PATH.
      ppath = this.getParamTextValue(P_PATH, 0) + " ";
    } else {
      ppath = DEFAULT_PATH;
    }
    // Trace with tokens [t1, t2, -pypath, /usr/bin/python3, -name, c1, -json]: t1 and t2 are
    // skipped, -pypath and its value are dropped, -json is filtered out, and sb ends as " -name
    // c1".
    int i = 0;
    for (String str : input) {
      // from start, 3rd arg onwards, process it
      if (++i > START_ARGS) {
        // Once true, the equality test is skipped, so a later non -h token cannot clear the flag.
        if (!printHelp) {
          printHelp = str.equalsIgnoreCase("-h");
        }
        // -pypath is matched case-insensitively. A -pypath at the very end only sets the flag, and
        // the loop ends with nothing skipped.
        if (str.equalsIgnoreCase("-" + P_PATH)) {
          hasPypath = true;
        } else {
          // Drops the one token right after -pypath, whatever it is. Because the -h test runs
          // first, an -h in that slot still sets printHelp but is not forwarded.
          if (hasPypath) {
            hasPypath = false;
          } else if (!str.equalsIgnoreCase("-json")) {
            sb.append(" " + str);
          }
        }
      }
    }
    // args starts with a space when non-empty, so it can be appended directly after the script
    // path.
    String args = sb.toString();
    try {
      if (cliCommand.getCommandName()
          .equalsIgnoreCase(INSTALLER_COMMAND_CLUSTER_CREATE)) {
        // For clustercreate only, the login id is appended as "-o <id>". When getUserLoginId
        // returns null, no -o is added and the script gets only the user's arguments.
        String loginUserId = this.getUserLoginId();
        if (loginUserId != null) {
          args = args + " -o " + loginUserId;
        }
        // Example: DEFAULT_PATH + CREATE_SCRIPT + " -name c1 -o u1" forms one space-separated
        // line, and executeCommand splits it into interpreter, script path and four arguments.
        args = ppath + CREATE_SCRIPT + args;
      } else if (cliCommand.getCommandName()
          .equalsIgnoreCase(INSTALLER_COMMAND_CLUSTER_REMOVE)) {
        args = ppath + REMOVE_SCRIPT + args;
      } else if (cliCommand.getCommandName()
          .equalsIgnoreCase(INSTALLER_COMMAND_CLUSTER_STATUS)) {
        args = ppath + STATUS_SCRIPT + args;
      } else if (cliCommand.getCommandName()
          .equalsIgnoreCase(INSTALLER_COMMAND_CLUSTER_INFO)) {
        args = ppath + INFO_SCRIPT + args;
      } else if (cliCommand.getCommandName()
          .equalsIgnoreCase(INSTALLER_COMMAND_LIST_DEPLOYMENTS)) {
        args = ppath + LIST_SCRIPT + args;
      } else if (cliCommand.getCommandName()
          .equalsIgnoreCase(INSTALLER_COMMAND_CHECK_FOR_UPDATE)) {
        args = ppath + CHECK_FOR_UPDATE_SCRIPT + args;
      } else if (cliCommand.getCommandName()
          .equalsIgnoreCase(INSTALLER_COMMAND_CLUSTER_UPGRADE)) {
        args = ppath + CLUSTER_UPGRADE_SCRIPT + args;
      } else if (cliCommand.getCommandName()
          .equalsIgnoreCase(INSTALLER_COMMAND_CLUSTER_UPGRADE_STATUS)) {
        args = ppath + CHECK_UPGRADE_STATUS_SCRIPT + args;
      } else if (cliCommand.getCommandName()
          .equalsIgnoreCase(INSTALLER_COMMAND_CLUSTER_SCALE)) {
        args = ppath + CLUSTER_SCALE_SCRIPT + args;
      } else if (cliCommand.getCommandName()
          .equalsIgnoreCase(INSTALLER_COMMAND_CLUSTER_SCALE_STATUS)) {
        args = ppath + CLUSTER_SCALE_STATUS_SCRIPT + args;
      } else if (cliCommand.getCommandName()
          .equalsIgnoreCase(INSTALLER_COMMAND_CLUSTER_REMOVE_NODE)) {
        args = ppath + CLUSTER_REMOVE_NODE_SCRIPT + args;
      } else if (cliCommand.getCommandName()
          .equalsIgnoreCase(INSTALLER_COMMAND_CLUSTER_REMOVE_STATUS)) {
        args = ppath + CLUSTER_REMOVE_STATUS_SCRIPT + args;
      } else if (cliCommand.getCommandName()
          .equalsIgnoreCase(INSTALLER_COMMAND_GET_CLUSTER_KEY)) {
        args = ppath + GETCLUSTERKEY_SCRIPT + args;
      } else if (cliCommand.getCommandName()
          .equalsIgnoreCase(INSTALLER_COMMAND_STORAGE_CONFIG)) {
        args = ppath + STORAGECONFIG_SCRIPT + args;
      } else if (cliCommand.getCommandName().equalsIgnoreCase(INSTALLER_COMMAND_CLUSTER_DOWNLOAD_LOG)) {
        args = ppath + CLUSTER_DOWNLOAD_LOG_SCRIPT + args;
      } else if (cliCommand.getCommandName().equalsIgnoreCase(INSTALLER_COMMAND_EEPCONFIG)) {
        args = ppath + EEPCONFIG_SCRIPT + args;
      } else if (cliCommand.getCommandName().equalsIgnoreCase(
          INSTALLER_COMMAND_PRECHECK_CLUSTER)) {
        args = ppath + PRECHECK_CLUSTER + args;
      } else if (cliCommand.getCommandName().equalsIgnoreCase(
          INSTALLER_COMMAND_CLUSTER_CHECK_STATUS)) {
        args = ppath + CLUSTER_PRECHECK_STATUS + args;
      } else if (cliCommand.getCommandName().equalsIgnoreCase(
          INSTALLER_COMMAND_CLUSTER_ADMIN_PASSWORD)) {
        args = ppath + CLUSTER_ADMIN_PASSWORD + args;
      } else {
        // Reached when the command name matches none of the script commands. It is returned as
        // plain text rather than as an error entry, and nothing is run.
        return new TextCommandOutput("Not a valid installer command".getBytes());
      }
      // executeCommand reports IO and interrupt failures as error entries instead of throwing, so
      // the catch below sees only failures raised while building the line or other unchecked
      // exceptions.
      return executeCommand(args, printHelp);

    } catch (Exception e) {
      LOG.error("Installer command " + commandName + "failed, " + "exception:",
          e);
      throw new CLIProcessingException("Installer command " + commandName
          + "failed, " + "exception:", e);
    }

  }

  /**
   * Runs the space-separated line as a child process and collects its merged stdout and stderr for
   * up to one hour. The exit code and collected text become either a message or an error entry.
   * printHelp only changes how a successful run is reported.
   */
  CommandOutput executeCommand(String inputString, boolean printHelp) {
    // 3600000 ms = 60 * 60 * 1000. The limit is compared against the time reading started and is
    // checked only after each read returns.
    long timeout = 3600000; // 1 hour.
    CommandOutput output = new CommandOutput();
    CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
    output.setOutput(oh);
    // The line is split on single spaces, so any argument that itself contains a space reaches the
    // script as several argv entries.
    String[] command = inputString.split(" ");
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    // A 1024 * 1024 = 1048576-byte read buffer. Output of any length accumulates in baos, so the
    // whole result is held in memory.
    byte[] buf = new byte[1024 * 1024];
    // Stays -1 when waitFor is never reached, for example after the timeout, and that makes the
    // result below an error.
    int ret = -1;
    List<String> finalCommand = new ArrayList<>();
    for (String comToken : command) {
      finalCommand.addAll(Arrays.asList(comToken.split(" ")));
    }
    try {
      // No shell is involved. The first entry of finalCommand is run directly with the rest as its
      // arguments, so quotes or redirection characters are passed literally.
      ProcessBuilder pb = new ProcessBuilder(finalCommand);
      // A null directory makes the child inherit the working directory of this JVM.
      pb.directory(null);
      // Merging stderr into stdout puts all output in one stream. Reading that stream to end of
      // file therefore cannot stall on a full, unread stderr pipe.
      pb.redirectErrorStream(true);
      final Process process = pb.start();

      BufferedInputStream is = new BufferedInputStream(process.getInputStream());

      try {
        int len = -1;
        long startProcessingTime = System.currentTimeMillis();
        // read blocks until data arrives or the stream ends, so the loop normally finishes when
        // the child closes its output.
        while (((len = is.read(buf)) != -1)) {
          // After an hour the chunk just read is discarded and reading stops, leaving only the
          // output gathered before then.
          if ((System.currentTimeMillis() - startProcessingTime) < timeout) {
            baos.write(buf, 0, len);
          } else { // stop reading further
            break;
          }
        }
        // The elapsed time is checked again so that waitFor is skipped after a timeout. The
        // finally block then destroys the child, and ret stays -1.
        if ((System.currentTimeMillis() - startProcessingTime) < timeout) {
          try {
            // The exit code is taken only after all output has been read, so a child that fills
            // its output pipe is never waited on while blocked.
            ret = process.waitFor();

          } catch (InterruptedException e) {
            String msg = "Interrupted Exception during command: "
                + finalCommand + " run";
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(
                4, msg));
            LOG.error(msg, e);
            // On interrupt, the collected output is discarded and only the error entry with code 4
            // is returned. The finally block still closes the stream and destroys the process.
            return output;
          }
        }
      } finally {
        // Runs on every exit from the inner try, including the interrupt return, so the stream is
        // closed and the process destroyed each time.
        is.close();
        process.destroy();
      }

    } catch (IOException ioex) {
      // Covers a failed start, such as an interpreter path that does not exist, as well as read or
      // close failures. Any partial output is discarded and error code 5 is returned.
      String msg = "IOException during process firing";
      LOG.error(msg, ioex);
      oh.addError(new CommandOutput.OutputHierarchy.OutputError(
          5, msg));
      return output;
    }
    // converts the json output to single quoted form
    TextCommandOutput txt = new TextCommandOutput(baos.toByteArray());
    String txtString = txt.toPrettyString();
    // The conversion applies to failure text as well, so a failing script's JSON message is also
    // returned in single-quoted form.
    txtString = toSingleQuotedJsonString(txtString);
    // Any nonzero exit, including the -1 left by a timeout, becomes error 10003 carrying the
    // converted output. The log line also records the argv list and the exit code.
    if (ret != 0) {
      String out = "Error:" + ret + " while running command: " + finalCommand
          + System.lineSeparator();
      LOG.error(out + txtString + System.lineSeparator());
      oh.addError(new CommandOutput.OutputHierarchy.OutputError(
          10003, txtString));
    } else {
      // Help output is delivered through an error entry with code 0 instead of a message.
      if (printHelp) {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(
            0, txtString));
      } else {
        oh.addMessage(txtString);
      }
    }
    return output;
  }

  // Replaces double quotes with single quotes; single quotes inside JSON
  // strings are replaced with a placeholder character.
  private static String toSingleQuotedJsonString(String jsonStr) {
    // Null or empty input is returned unchanged, before any trimming.
    if (jsonStr == null || jsonStr.isEmpty()) {
      return jsonStr;
    }
    // Trimming lets the tokenizer find the value at the start, and it also strips surrounding
    // whitespace from the text returned on every later path.
    jsonStr = jsonStr.trim();
    try {
      // nextValue parses only the first JSON value, so text after a complete object is not
      // rejected here. The character loop below still rewrites the whole string.
      Object parsed = new JSONTokener(jsonStr).nextValue();
      // Only objects and arrays get the string-aware rewrite. A top-level string, number or
      // literal falls through to the plain replacement.
      if (parsed instanceof JSONObject || parsed instanceof JSONArray) {
        StringBuilder sb = new StringBuilder(jsonStr.length());
        // Tracks whether the current character lies inside a double-quoted string. Each unescaped
        // double quote flips it.
        boolean insideString = false;
        for (int i = 0; i < jsonStr.length(); i++) {
          char c = jsonStr.charAt(i);
          // Inside a string, a backslash and the character after it are copied unchanged and the
          // pair is skipped. An escaped quote therefore neither flips insideString nor becomes a
          // single quote: "a\"b" becomes 'a\"b'.
          if (c == '\\' && insideString && i + 1 < jsonStr.length()) {
            sb.append(c);
            sb.append(jsonStr.charAt(i + 1));
            i++;
          } else if (c == '"') {
            // Opening and closing double quotes alike become single quotes, so {"k":"v"} becomes
            // {'k':'v'}.
            sb.append('\'');
            insideString = !insideString;
          } else if (c == '\'' && insideString) {
            // Example: the value "it's" becomes 'it' followed by the U+2019 placeholder and then
            // 's', so no bare single quote is left inside a single-quoted string.
            sb.append(SINGLE_QUOTE_PLACEHOLDER);
          } else {
            sb.append(c);
          }
        }
        // An odd count of unescaped quotes leaves insideString true at the end. The partly built
        // result is then dropped in favour of the plain replacement, which leaves inner single
        // quotes as they are.
        if (insideString) {
          LOG.warn("toSingleQuotedJsonString: unmatched double quote detected, "
              + "falling back to simple replacement");
          return jsonStr.replace("\"", "'");
        }
        return sb.toString();
      } else {
        return jsonStr.replace("\"", "'");
      }
    } catch (JSONException je) {
      // Text that does not start with valid JSON, such as a plain message from a script, gets the
      // plain replacement. Every double quote becomes a single quote and existing single quotes
      // stay.
      return jsonStr.replace("\"", "'");
    } catch (Exception e) {
      LOG.warn("toSingleQuotedJsonString: unexpected error, falling back to "
          + "simple replacement", e);
      return jsonStr.replace("\"", "'");
    }
  }

  /**
   * Dispatches an info-group subcommand by its own name to update, get or remove on the given
   * column. Validation problems are added to oh as error 22, and the method returns without making
   * any CLDB request.
   */
  private void handleInstallerTableOperation(CommandOutput.OutputHierarchy oh,
      String clustername, CLDBProto.InstallerTableColumns col)
      throws CLIProcessingException {
    String filename;
    String parentCmdName = cliCommand.getParentCommand().getCommandName();
    String cmdName = cliCommand.getCommandName();
    // add is sent as an InstallerTableUpdateRequest; table columns have no separate add request
    // here.
    if (cmdName.equalsIgnoreCase(ADD_PARAM)) {
      // Checked here before any file access. Without -data, the method returns with error 22 and
      // nothing is read or sent.
      if (!this.isParamPresent(DATA_PARAM)) {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(
            22, "'" + parentCmdName
            + " add '" + " is invalid without -data"));
        return;
      }
      filename = this.getParamTextValue(DATA_PARAM, 0);
      updateInstallerTable(oh, filename, clustername, col);
    } else if (cmdName.equalsIgnoreCase(GET_PARAM)) {
      getFromInstallerTable(oh, clustername, col);
    } else if (cmdName.equalsIgnoreCase(REMOVE_PARAM)) {
      removeFromInstallerTable(oh, clustername, col);
    } else {
      // Reached for any name other than add, get or remove, including update, which the info
      // groups do not define.
      oh.addError(new CommandOutput.OutputHierarchy.OutputError(
          22, "'" + parentCmdName
          + " " + cmdName + "' is not a valid installer command"));
    }
  }

  /**
   * Reads the -data file with both checks on, so a file over 20480 bytes, or one whose content
   * does not start with a JSON object, fails before any request. Otherwise the record, its
   * checksum and the target column go to InstallerTableUpdateProc with the caller's credentials.
   */
  private void updateInstallerTable(CommandOutput.OutputHierarchy oh,
      String filename, String clustername, CLDBProto.InstallerTableColumns col)
      throws CLIProcessingException {
    CLDBProto.StateRecord record =
        readStateRecordFromFile(oh, clustername, filename, true, true);
    // readStateRecordFromFile has already added the matching error entry, so a null record needs
    // no further message.
    if (record == null) {
      return;
    }
    CLDBProto.InstallerTableUpdateRequest req = CLDBProto
        .InstallerTableUpdateRequest.newBuilder().setCreds(getUserCredentials())
        .setRecord(record).setColumn(col).build();
    try {
      // sendRequest takes the program id, the procedure number, the request and the expected
      // response class, and returns raw response bytes. A null result is reported as a connection
      // failure.
      byte[] data =
          CLDBRpcCommonUtils.getInstance().sendRequest(
              Common.MapRProgramId.CldbProgramId.getNumber(),
              CLDBProto.CLDBProg.InstallerTableUpdateProc.getNumber(), req,
              CLDBProto.InstallerTableUpdateResponse.class);
      if (data == null) {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(
            10009,
            "Couldn't connect to the CLDB service"));

        return;
      }
      CLDBProto.InstallerTableUpdateResponse resp = CLDBProto
          .InstallerTableUpdateResponse.parseFrom(data);
      // Status 0 means success. Any other status is copied into the error entry together with the
      // service's error message.
      if (resp.getStatus() == 0) {
        oh.addMessage("Successfully updated installer table for cluster "
            + clustername);
      } else {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp
            .getStatus(), resp.getErrMsg()));
      }
    } catch (InvalidProtocolBufferException e) {
      // Each failure becomes a CLIProcessingException, which executeRealCommand logs and rethrows
      // unchanged.
      throw new CLIProcessingException("InvalidProtocolBufferException ", e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      throw new CLIProcessingException("Send request Exception", e);
    }
  }

  /**
   * Fetches one column for a cluster. With -file, the record bytes are written to that file;
   * without it, they are decoded as UTF-8 and returned as a message.
   */
  private void getFromInstallerTable(CommandOutput.OutputHierarchy oh,
      String clustername, CLDBProto.InstallerTableColumns col)
      throws CLIProcessingException {
    CLDBProto.InstallerTableGetRequest req = CLDBProto
        .InstallerTableGetRequest.newBuilder().setCreds(getUserCredentials())
        .setClustername(clustername).setColumn(col).build();
    try {
      byte[] data =
          CLDBRpcCommonUtils.getInstance().sendRequest(
              Common.MapRProgramId.CldbProgramId.getNumber(),
              CLDBProto.CLDBProg.InstallerTableGetProc.getNumber(), req,
              CLDBProto.InstallerTableGetResponse.class);
      if (data == null) {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(
            10009,
            "Couldn't connect to the CLDB service"));

        return;
      }
      CLDBProto.InstallerTableGetResponse resp =
          CLDBProto.InstallerTableGetResponse.parseFrom(data);
      // A nonzero status stops here, so no file is written and nothing is printed.
      if (resp.getStatus() != 0) {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp
            .getStatus(), resp.getErrMsg()));
        return;
      }
      CLDBProto.StateRecord record = resp.getRecord();
      if (record == null) {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(
            22, "Invalid response, "
            + "state record missing."));
        return;
      }
      if (this.isParamPresent(FILE_PARAM)) {
        String filename = this.getParamTextValue(FILE_PARAM, 0); 
        LOG.debug("filename: " + filename);
        // When writeStateRecordtoFile returns nonzero it has already added an error with the IO
        // message, so a failed write leaves two entries: that one and the summary added below.
        final int status = writeStateRecordtoFile(oh, record, filename);
        if (status == 0) {
          oh.addMessage("Successfully stored " + col + " record for cluster "
              + clustername + " in " + filename);
        } else {
          oh.addError(new CommandOutput.OutputHierarchy.OutputError(status,
              "Error storing " + col + " record for cluster " + clustername
              + " to file " + filename));
        }
      } else {
        ByteString binaryData = record.getBinaryData();
        // The stored bytes are decoded as UTF-8 and returned as they are, without the quote
        // conversion that script output receives.
        String jsonString = binaryData.toString("UTF-8");
        oh.addMessage(jsonString);
      }

    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException ", e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      throw new CLIProcessingException("Send request Exception", e);
    }
  }

  /**
   * Sends only the cluster name and column. The success text names the parent group, for example
   * "Successfully removed column fabricinfo for cluster c1".
   */
  private void removeFromInstallerTable(CommandOutput.OutputHierarchy oh,
      String clustername, CLDBProto.InstallerTableColumns col)
      throws CLIProcessingException {
    CLDBProto.InstallerTableRemoveRequest req = CLDBProto.InstallerTableRemoveRequest
        .newBuilder().setCreds(getUserCredentials())
        .setClustername(clustername).setColumn(col).build();
    try {
      byte[] data =
          CLDBRpcCommonUtils.getInstance().sendRequest(
              Common.MapRProgramId.CldbProgramId.getNumber(),
              CLDBProto.CLDBProg.InstallerTableRemoveProc.getNumber(), req,
              CLDBProto.InstallerTableRemoveResponse.class);
      if (data == null) {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(
            10009,
            "Couldn't connect to the CLDB service"));
        return;
      }
      CLDBProto.InstallerTableRemoveResponse resp = CLDBProto.InstallerTableRemoveResponse
          .parseFrom(data);
      if (resp.getStatus() == 0) {
        String parentCmdName = cliCommand.getParentCommand().getCommandName();
        oh.addMessage("Successfully removed column " + parentCmdName
            + " for cluster " + clustername);
      } else {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp
            .getStatus(), resp.getErrMsg()));
      }
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException ", e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      throw new CLIProcessingException("Send request Exception", e);
    }
  }

  /**
   * Dispatches by subcommand name. add and update read filename, get writes to it, and remove
   * ignores it. An unknown name adds error 22 and sends nothing.
   */
  private void handleInstallerState(CommandOutput.OutputHierarchy oh,
      String filename, String clustername) throws CLIProcessingException {
    String cmdName = cliCommand.getCommandName();
    if (cmdName.equalsIgnoreCase(ADD_PARAM)) {
      addInstallerState(oh, filename, clustername);
    } else if (cmdName.equalsIgnoreCase(UPDATE_PARAM)) {
      updateInstallerState(oh, filename, clustername);
    } else if (cmdName.equalsIgnoreCase(REMOVE_PARAM)) {
      removeInstallerState(oh, clustername);
    } else if (cmdName.equalsIgnoreCase(GET_PARAM)) {
      getInstallerState(oh, filename, clustername);
    } else {
      oh.addError(new CommandOutput.OutputHierarchy.OutputError(
          22,
          "'installerstate " + cmdName + "' is not a valid installer command"));
    }
  }

  /**
   * Reads the file through the two-argument readStateRecordFromFile, so neither the JSON check nor
   * the size check applies. Any readable file's bytes are sent in an InstallerStateAddRequest.
   */
  private void addInstallerState(CommandOutput.OutputHierarchy oh,
      String filename, String clustername) throws CLIProcessingException {
    CLDBProto.StateRecord record = readStateRecordFromFile(oh, clustername,
        filename);
    if (record == null) {
      return;
    }
    CLDBProto.InstallerStateAddRequest req = CLDBProto
        .InstallerStateAddRequest.newBuilder().setCreds(getUserCredentials())
        .setRecord(record).build();
    try {
      byte[] data =
          CLDBRpcCommonUtils.getInstance().sendRequest(
              Common.MapRProgramId.CldbProgramId.getNumber(),
              CLDBProto.CLDBProg.InstallerStateAddProc.getNumber(), req,
              CLDBProto.InstallerStateAddResponse.class);
      if (data == null) {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(
            10009,
            "Couldn't connect to the CLDB service"));

        return;
      }
      CLDBProto.InstallerStateAddResponse resp = CLDBProto.InstallerStateAddResponse
          .parseFrom(data);
      if (resp.getStatus() == 0) {
        oh.addMessage("Successfully added installer state for cluster "
            + clustername);
      } else {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp
            .getStatus(), resp.getErrMsg()));
      }
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException ", e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      throw new CLIProcessingException("Send request Exception", e);
    }
  }

  /**
   * Same flow as addInstallerState, but calls InstallerStateUpdateProc. The success message does
   * not name the cluster.
   */
  private void updateInstallerState(CommandOutput.OutputHierarchy oh,
      String filename, String clustername) throws CLIProcessingException {
    CLDBProto.StateRecord record = readStateRecordFromFile(oh, clustername,
        filename);
    if (record == null) {
      return;
    }
    CLDBProto.InstallerStateUpdateRequest req = CLDBProto
        .InstallerStateUpdateRequest.newBuilder().setCreds(getUserCredentials())
        .setRecord(record).build();
    try {
      byte[] data =
          CLDBRpcCommonUtils.getInstance().sendRequest(
              Common.MapRProgramId.CldbProgramId.getNumber(),
              CLDBProto.CLDBProg.InstallerStateUpdateProc.getNumber(), req,
              CLDBProto.InstallerStateUpdateResponse.class);
      if (data == null) {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(
            10009,
            "Couldn't connect to the CLDB service"));

        return;
      }
      CLDBProto.InstallerStateUpdateResponse resp = CLDBProto
          .InstallerStateUpdateResponse.parseFrom(data);
      if (resp.getStatus() == 0) {
        oh.addMessage("Successfully updated installer state");
      } else {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp
            .getStatus(), resp.getErrMsg()));
      }
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException ", e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      throw new CLIProcessingException("Send request Exception", e);
    }
  }

  /**
   * Needs only the cluster name; no file is read and no record is sent.
   */
  private void removeInstallerState(CommandOutput.OutputHierarchy oh,
      String clustername) throws CLIProcessingException {
    CLDBProto.InstallerStateRemoveRequest req = CLDBProto.InstallerStateRemoveRequest
        .newBuilder().setCreds(getUserCredentials())
        .setClustername(clustername).build();
    try {
      byte[] data =
          CLDBRpcCommonUtils.getInstance().sendRequest(
              Common.MapRProgramId.CldbProgramId.getNumber(),
              CLDBProto.CLDBProg.InstallerStateRemoveProc.getNumber(), req,
              CLDBProto.InstallerStateRemoveResponse.class);
      if (data == null) {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(
            10009,
            "Couldn't connect to the CLDB service"));
        return;
      }
      CLDBProto.InstallerStateRemoveResponse resp = CLDBProto.InstallerStateRemoveResponse
          .parseFrom(data);
      if (resp.getStatus() == 0) {
        oh.addMessage("Successfully removed installer state for cluster "
            + clustername);
      } else {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp
            .getStatus(), resp.getErrMsg()));
      }
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException ", e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      throw new CLIProcessingException("Send request Exception", e);
    }
  }

  /**
   * Writes the returned record's bytes to filename, replacing any existing content. Success is
   * reported only when that write returns 0.
   */
  private void getInstallerState(CommandOutput.OutputHierarchy oh,
      String filename, String clustername) throws CLIProcessingException {
    CLDBProto.InstallerStateGetRequest req = CLDBProto
        .InstallerStateGetRequest.newBuilder().setCreds(getUserCredentials())
        .setClustername(clustername).build();
    try {
      byte[] data =
          CLDBRpcCommonUtils.getInstance().sendRequest(
              Common.MapRProgramId.CldbProgramId.getNumber(),
              CLDBProto.CLDBProg.InstallerStateGetProc.getNumber(), req,
              CLDBProto.InstallerStateGetResponse.class);
      if (data == null) {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(
            10009,
            "Couldn't connect to the CLDB service"));

        return;
      }
      CLDBProto.InstallerStateGetResponse resp = CLDBProto.
          InstallerStateGetResponse.parseFrom(data);
      if (resp.getStatus() != 0) {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp
            .getStatus(), resp.getErrMsg()));
        return;
      }
      // On a write failure the error entry was already added by writeStateRecordtoFile, so the
      // method only returns.
      final int status = writeStateRecordtoFile(oh, resp.getRecord(), filename);
      if (status != 0) {
        return;
      }
      oh.addMessage("Successfully stored installer state for cluster "
          + clustername + " in " + filename);
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException ", e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      throw new CLIProcessingException("Send request Exception", e);
    }
  }

  /**
   * Mirrors handleInstallerState for infrastate, using the InfraState request and response types
   * instead.
   */
  private void handleInfraState(CommandOutput.OutputHierarchy oh,
      String filename, String clustername) throws CLIProcessingException {
    String cmdName = cliCommand.getCommandName();
    if (cmdName.equalsIgnoreCase(ADD_PARAM)) {
      addInfraState(oh, filename, clustername);
    } else if (cmdName.equalsIgnoreCase(UPDATE_PARAM)) {
      updateInfraState(oh, filename, clustername);
    } else if (cmdName.equalsIgnoreCase(REMOVE_PARAM)) {
      removeInfraState(oh, clustername);
    } else if (cmdName.equalsIgnoreCase(GET_PARAM)) {
      getInfraState(oh, filename, clustername);
    } else {
      oh.addError(new CommandOutput.OutputHierarchy.OutputError(
          22,
          "infrastate '" + cmdName + "' is not a valid installer command"));
    }
  }

  /**
   * No checks apply beyond existence and readability. The file's bytes and their checksum are sent
   * through InfraStateAddProc.
   */
  private void addInfraState(CommandOutput.OutputHierarchy oh,
      String filename, String clustername) throws CLIProcessingException {
    CLDBProto.StateRecord record = readStateRecordFromFile(oh, clustername,
        filename);
    if (record == null) {
      return;
    }
    CLDBProto.InfraStateAddRequest req = CLDBProto.InfraStateAddRequest
        .newBuilder().setCreds(getUserCredentials()).setRecord(record).build();
    try {
      byte[] data =
          CLDBRpcCommonUtils.getInstance().sendRequest(
              Common.MapRProgramId.CldbProgramId.getNumber(),
              CLDBProto.CLDBProg.InfraStateAddProc.getNumber(), req,
              CLDBProto.InfraStateAddResponse.class);
      if (data == null) {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(
            10009,
            "Couldn't connect to the CLDB service"));

        return;
      }
      CLDBProto.InfraStateAddResponse resp = CLDBProto.InfraStateAddResponse
          .parseFrom(data);
      if (resp.getStatus() == 0) {
        oh.addMessage("Successfully added infra state");
      } else {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp
            .getStatus(), resp.getErrMsg()));
      }
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException ", e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      throw new CLIProcessingException("Send request Exception", e);
    }
  }

  /**
   * Same flow as addInfraState, but calls InfraStateUpdateProc. The success message does not name
   * the cluster.
   */
  private void updateInfraState(CommandOutput.OutputHierarchy oh,
      String filename, String clustername) throws CLIProcessingException {
    CLDBProto.StateRecord record = readStateRecordFromFile(oh, clustername,
        filename);
    if (record == null) {
      return;
    }
    CLDBProto.InfraStateUpdateRequest req = CLDBProto.InfraStateUpdateRequest
        .newBuilder().setCreds(getUserCredentials()).setRecord(record).build();
    try {
      byte[] data =
          CLDBRpcCommonUtils.getInstance().sendRequest(
              Common.MapRProgramId.CldbProgramId.getNumber(),
              CLDBProto.CLDBProg.InfraStateUpdateProc.getNumber(), req,
              CLDBProto.InfraStateUpdateResponse.class);
      if (data == null) {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(
            10009,
            "Couldn't connect to the CLDB service"));

        return;
      }
      CLDBProto.InfraStateUpdateResponse resp = CLDBProto
          .InfraStateUpdateResponse.parseFrom(data);
      if (resp.getStatus() == 0) {
        oh.addMessage("Successfully updated infra state");
      } else {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp
            .getStatus(), resp.getErrMsg()));
      }
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException ", e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      throw new CLIProcessingException("Send request Exception", e);
    }
  }

  /**
   * Sends only the cluster name to InfraStateRemoveProc; no file is involved.
   */
  private void removeInfraState(CommandOutput.OutputHierarchy oh,
      String clustername) throws CLIProcessingException {
    CLDBProto.InfraStateRemoveRequest req = CLDBProto.InfraStateRemoveRequest
        .newBuilder().setCreds(getUserCredentials()).setClustername(clustername)
        .build();
    try {
      byte[] data =
          CLDBRpcCommonUtils.getInstance().sendRequest(
              Common.MapRProgramId.CldbProgramId.getNumber(),
              CLDBProto.CLDBProg.InfraStateRemoveProc.getNumber(), req,
              CLDBProto.InfraStateRemoveResponse.class);
      if (data == null) {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(
            10009,
            "Couldn't connect to the CLDB service"));
        return;
      }
      CLDBProto.InfraStateRemoveResponse resp = CLDBProto.InfraStateRemoveResponse
          .parseFrom(data);
      if (resp.getStatus() == 0) {
        oh.addMessage("Successfully removed infra state for cluster "
            + clustername);
      } else {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp
            .getStatus(), resp.getErrMsg()));
      }
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException ", e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      throw new CLIProcessingException("Send request Exception", e);
    }
  }

  /**
   * Fetches the infra record and writes its bytes to filename. Success is reported only when that
   * write returns 0.
   */
  private void getInfraState(CommandOutput.OutputHierarchy oh, String filename,
      String clustername) throws CLIProcessingException {
    CLDBProto.InfraStateGetRequest req = CLDBProto.InfraStateGetRequest
        .newBuilder().setCreds(getUserCredentials()).setClustername(clustername)
        .build();
    try {
      byte[] data =
          CLDBRpcCommonUtils.getInstance().sendRequest(
              Common.MapRProgramId.CldbProgramId.getNumber(),
              CLDBProto.CLDBProg.InfraStateGetProc.getNumber(), req,
              CLDBProto.InfraStateGetResponse.class);
      if (data == null) {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(
            10009,
            "Couldn't connect to the CLDB service"));

        return;
      }
      CLDBProto.InfraStateGetResponse resp = CLDBProto.InfraStateGetResponse
          .parseFrom(data);
      if (resp.getStatus() != 0) {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp
            .getStatus(), resp.getErrMsg()));
        return;
      }
      // A nonzero status means the error entry is already present, so no success message follows.
      int status = writeStateRecordtoFile(oh, resp.getRecord(), filename);
      if (status != 0) {
        return;
      }
      oh.addMessage("Successfully stored infra state for cluster " + clustername
          + " in " + filename);
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException ", e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      throw new CLIProcessingException("Send request Exception", e);
    }
  }

  /**
   * Returns true only when the file starts with a JSON object. A top-level array, malformed text
   * or any read failure, including a missing file, gives false.
   */
  private boolean isValidJsonFile(String filePath) {
    try {
      FileReader fileReader = new FileReader(filePath);
      JSONTokener tokener = new JSONTokener(fileReader);
      // Constructing the JSONObject is the test itself; the parsed object is not kept.
      new JSONObject(tokener);
      return true;
    } catch (JSONException e) {
      return false;
    } catch (IOException e) {
      return false;
    }
  }

  /**
   * Convenience form with both checks off, used by the installerstate and infrastate add and
   * update paths.
   */
  private CLDBProto.StateRecord readStateRecordFromFile(
          CommandOutput.OutputHierarchy oh,
          String clusterName,
          String filePath) {
    return readStateRecordFromFile(oh, clusterName, filePath, false, false);
  }

  /**
   * Builds a StateRecord from a file, or returns null after adding one error entry. Checks run in
   * order: existence (22), readability (1), optional size (1), optional JSON object (1), then the
   * read itself (5).
   */
  private CLDBProto.StateRecord readStateRecordFromFile(
      CommandOutput.OutputHierarchy oh,
      String clusterName,
      String filePath,
      boolean validateJson,
      boolean validateFileSize) {
    File file = new File(filePath);
    if (!file.exists()) {
      oh.addError(new CommandOutput.OutputHierarchy.OutputError(
          22, "File do not exist"));
      return null;
    }
    if (!file.canRead()) {
        oh.addError(new CommandOutput.OutputHierarchy.OutputError(
            1, "File do not have read "
            + "permissions"));
        return null;
    }
    // Compared in bytes: MAX_FILE_SIZE_IN_KB * 1024 = 20480.
    if (validateFileSize
        && file.length() > MAX_FILE_SIZE_IN_KB * 1024) {
      oh.addError(new CommandOutput.OutputHierarchy.OutputError(
          1, "File too big for operation"));
      return null;
    }
    // The JSON check runs after the size check, so an oversized file is rejected without being
    // parsed.
    if (validateJson && !isValidJsonFile(filePath)) {
      oh.addError(new CommandOutput.OutputHierarchy.OutputError(
          1, "File contents are not valid "
          + "json"));
      return null;
    }
    try {
      FileInputStream fis = new FileInputStream(filePath);
      // Both the stored bytes and the checksum come from this one buffer, so the record's cksum
      // always matches the data it carries.
      byte[] buffer = new byte[fis.available()];
      fis.read(buffer);
      ByteString dataBytes = ByteString.copyFrom(buffer);
      fis.close();
      // Computed before the record is built. If the MD5 algorithm is unavailable, the catch below
      // adds error 5 and the method returns null.
      int cksum = calculateChecksum(buffer);
      return CLDBProto.StateRecord.newBuilder().setClusterName(clusterName)
          .setBinaryData(dataBytes).setCksum(cksum).build();
    } catch (NoSuchAlgorithmException e) {
      LOG.error("Caugh NoSuchAlgorithmException while calculating checksum "
          + "for data.", e);
      oh.addError(new CommandOutput.OutputHierarchy.OutputError(
          5, e.getMessage()));
    } catch (IOException e) {
      oh.addError(new CommandOutput.OutputHierarchy.OutputError(
          5, e.getMessage()));
      LOG.error("Caugh IOException while reading from file" + filePath, e);
    }
    return null;
  }

  /**
   * FileOutputStream creates or truncates the file, which then receives the record's bytes
   * unchanged. Returns 0 on success, or 5 after adding an error entry, so callers can skip their
   * success message.
   */
  private int writeStateRecordtoFile(CommandOutput.OutputHierarchy oh,
      CLDBProto.StateRecord record, String filePath) {
    ByteString binaryData = record.getBinaryData();
    try {
      FileOutputStream fos = new FileOutputStream(filePath);
      fos.write(binaryData.toByteArray());
      fos.close();
    } catch (IOException e) {
      oh.addError(new CommandOutput.OutputHierarchy.OutputError(
          5, e.getMessage()));
      LOG.error("Caugh IOException while writing to the file" + filePath, e);
      return 5;
    }
    return 0;
  }

  /**
   * Folds the 16-byte MD5 digest into an int by shifting in one byte at a time. Each shift by 8
   * pushes older bytes off the top, so only the last four digest bytes remain: a digest ending
   * 0x12 0x34 0x56 0x78 gives 0x12345678.
   */
  private static int calculateChecksum(byte[] data)
      throws NoSuchAlgorithmException {

    MessageDigest md = MessageDigest.getInstance("MD5");
    md.update(data);
    byte[] checksumBytes = md.digest();
    int checksum = 0;
    for (byte b : checksumBytes) {
      // Masking with 0xff stops a negative byte from sign-extending. Without it, byte 0x80 would
      // OR in 0xFFFFFF80 and overwrite the higher bits.
      checksum = (checksum << 8) | (b & 0xff);
    }
    return checksum;
  }

  /**
   * CLIInterface method left empty. This class sends its requests through CLDBRpcCommonUtils in
   * the helpers above, so it has no response to process here.
   */
  @Override
  public void processResponse(CommandOutput.OutputHierarchy out,
                              MessageLite response)
          throws CLIProcessingException {
  }

  /**
   * Returns null; no request goes through this interface method in this class.
   */
  @Override
  public MessageLite sendRequest(MessageLite req)
          throws CLIProcessingException {
    return null;
  }

  /**
   * Returns null because no follow-up request is ever built.
   */
  @Override
  public MessageLite buildNextRequest(MessageLite prevReq,
                                      MessageLite prevResp) throws CLIProcessingException {
    return null;
  }

  /**
   * Always false, so the framework is never asked for another round of requests.
   */
  @Override
  public boolean hasMore(MessageLite prevReq, MessageLite prevResp) throws
          CLIProcessingException {
    return false;
  }
}
