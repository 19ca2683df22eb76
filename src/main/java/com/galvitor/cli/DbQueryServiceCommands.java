/*
 * Defines the queryservice command group with getconfig, setconfig and clearconfig subcommands,
 * which read, write or remove the cluster-wide Query Service settings through MapRFileSystem. The
 * framework builds the class from the parsed input and the chosen subcommand. executeRealCommand
 * validates that input and hands off to one private handler, chosen by the lowercased subcommand
 * name. Each handler gets the file system from MapRCliUtil and targets the named cluster when a
 * "cluster" parameter is present, otherwise the default one. Handlers wrap IOException or
 * InterruptedException in CLIProcessingException, and only getconfig adds result nodes, so the
 * other two return empty output on success.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.beans.QueryServiceParam;

import java.io.IOException;
import java.util.Map;

/**
 * 
 * Commands to manage QueryService
 *
 */
public class DbQueryServiceCommands extends CLIBaseClass implements CLIInterface {

  /**
   * Subcommand names; executeRealCommand compares them against the lowercased invoked name, so
   * they must stay lowercase or no case will ever match.
   */
  private static final String CMD_GETCONFIG= "getconfig";
  private static final String CMD_SETCONFIG= "setconfig";
  private static final String CMD_CLEARCONFIG= "clearconfig";

  /**
   * The same name serves as the setconfig parameter and as the key getConfig uses in its output,
   * so the value that is set and the field that is reported line up.
   */
  private static final String QUERY_SERVICE_ENABLED = "enabled";
  private static final String QUERY_SERVICE_ENABLED_DESC = "Boolean flag indicating if the Query Service is enabled";

  private static final String QUERY_SERVICE_CLUSTER_ID = "clusterid";
  private static final String QUERY_SERVICE_CLUSTER_ID_DESC = "`cluster-id` of Apache Drill cluster "
      + "(See the value of `cluster-id` in `drill-distrib.conf`)";

  private static final String QUERY_SERVICE_STORAGE_PLUGIN = "storageplugin";
  private static final String QUERY_SERVICE_STORAGE_PLUGIN_DESC = "Name of the Apache Drill Storage Plugin instance "
      + "to run OJAI queries (usually `dfs`).";

  private static final String QUERY_SERVICE_ZNODE = "znode";
  private static final String QUERY_SERVICE_ZNODE_DESC = "Root ZooKeeper node used by Apache Drill cluster "
      + "(usually `/drill`)";

  /**
   * setConfig reads each of these four parameters at index 0 without first checking that it is
   * present; the cluster parameters come from clusterParams and only choose the target cluster.
   */
  private static final CLICommand queryServiceSetConfig = new CLICommand(CMD_SETCONFIG,
      "Set Query Service Configuration",
      DbQueryServiceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
      .putAll(clusterParams)
      .put(QUERY_SERVICE_ENABLED,
          new BooleanInputParameter(
              QUERY_SERVICE_ENABLED,
              QUERY_SERVICE_ENABLED_DESC, true, null))
      .put(QUERY_SERVICE_CLUSTER_ID,
          new TextInputParameter(
              QUERY_SERVICE_CLUSTER_ID,
              QUERY_SERVICE_CLUSTER_ID_DESC, true, null))
      .put(QUERY_SERVICE_STORAGE_PLUGIN,
          new TextInputParameter(
              QUERY_SERVICE_STORAGE_PLUGIN,
              QUERY_SERVICE_STORAGE_PLUGIN_DESC, true, null))
      .put(QUERY_SERVICE_ZNODE,
          new TextInputParameter(
              QUERY_SERVICE_ZNODE,
              QUERY_SERVICE_ZNODE_DESC, true, null))
      .build(), null)
      .setShortUsage("Sets Query Service Configuration").setUsageInVisible(false);

  /**
   * getconfig and clearconfig take only the shared cluster parameters, which select a non-default
   * cluster when given.
   */
  private static final CLICommand queryServiceGetConfig = new CLICommand(CMD_GETCONFIG,
      "Get Query Service Configuration",
      DbQueryServiceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
      .putAll(clusterParams)
      .build(), null)
      .setShortUsage("Shows Query Service Configuration").setUsageInVisible(false);

  private static final CLICommand queryServiceClearConfig = new CLICommand(CMD_CLEARCONFIG,
      "Clear Query Service Configuration",
      DbQueryServiceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
      .putAll(clusterParams)
      .build(), null)
      .setShortUsage("Remove Query Service Configuration").setUsageInVisible(false);

  /**
   * Groups the three subcommands under the name queryservice.
   */
  public static final CLICommand queryServiceCommands = new CLICommand ("queryservice",
      "Get or Set Cluster wide QueryService configuration",
      CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
      new CLICommand[] {queryServiceGetConfig,
          queryServiceSetConfig,
          queryServiceClearConfig}).setUsageInVisible(false);

  public DbQueryServiceCommands(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }

  @Override
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    CommandOutput output = new CommandOutput();
    output.setOutput(out);
    // When validation fails, the still-empty output is returned and the file system is never
    // contacted.
    if (!super.validateInput()) {
      return output;
    }
    String cmdName = cliCommand.getCommandName().toLowerCase();
    // A command name matching none of the cases leaves the output empty without an error.
    switch(cmdName) {
    case CMD_GETCONFIG:
      getConfig(out);
      break;
    case CMD_SETCONFIG:
      setConfig(out);
      break;
    case CMD_CLEARCONFIG:
      clearConfig(out);
      break;
    }
    return output;
  }

  private void getConfig(OutputHierarchy out) throws CLIProcessingException {
    try {
      MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
      QueryServiceParam qsp;
      if (isParamPresent("cluster")) {
        String cluster = getParamTextValue("cluster", 0);
        qsp = mfs.getQueryServiceParam(cluster);
      } else {
        qsp = mfs.getQueryServiceParam();
      }
      // All fields go into one unnamed node in this order: enabled, then the ZooKeeper connect
      // string, then one child per connection parameter in the map's iteration order.
      OutputNode node = new OutputHierarchy.OutputNode();
      node.addChild(new OutputNode(QUERY_SERVICE_ENABLED, qsp.isEnabled()));
      node.addChild(new OutputNode("zookeeper", qsp.getZookeeperConnect()));
      for (Map.Entry<String, String> param: qsp.getConnectionParams().entrySet()) {
        node.addChild(new OutputNode(param.getKey(), param.getValue()));
      }
      out.addNode(node);
    } catch (IOException | InterruptedException e) {
      throw new CLIProcessingException(e);
    }
  }

  private void setConfig(OutputHierarchy out) throws CLIProcessingException {
    try {
      // The flag and the three text values come from input; each text value is stored under its
      // own parameter name as key, e.g. znode mapped to /drill. Null is passed as the second
      // QueryServiceParam argument.
      boolean isEnabled = getParamBooleanValue(QUERY_SERVICE_ENABLED, 0);
      Map<String, String> params = Maps.newHashMap();
      params.put(QUERY_SERVICE_ZNODE, getParamTextValue(QUERY_SERVICE_ZNODE, 0));
      params.put(QUERY_SERVICE_CLUSTER_ID, getParamTextValue(QUERY_SERVICE_CLUSTER_ID, 0));
      params.put(QUERY_SERVICE_STORAGE_PLUGIN, getParamTextValue(QUERY_SERVICE_STORAGE_PLUGIN, 0));
      QueryServiceParam qsp = new QueryServiceParam(isEnabled, null, params);
      MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
      // The write happens only after every parameter was read, so a failed read throws before
      // setQueryServiceParam and leaves the stored configuration unchanged.
      if (isParamPresent("cluster")) {
        String cluster = getParamTextValue("cluster", 0);
        mfs.setQueryServiceParam(cluster, qsp);
      } else {
        mfs.setQueryServiceParam(qsp);
      }
    } catch (IOException | InterruptedException e) {
      throw new CLIProcessingException(e);
    }
  }

  private void clearConfig(OutputHierarchy out) throws CLIProcessingException {
    try {
      // On success nothing is added to out, so the caller sees an empty result.
      MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
      if (isParamPresent("cluster")) {
        String cluster = getParamTextValue("cluster", 0);
        mfs.clearQueryServiceParam(cluster);
      } else {
        mfs.clearQueryServiceParam();
      }
    } catch (IOException | InterruptedException e) {
      throw new CLIProcessingException(e);
    }
  }

}
