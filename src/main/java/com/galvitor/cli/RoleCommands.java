/*
 * Implements the acerole CLI command group, whose only subcommand, validate, asks native code in
 * MapRCLINative whether the role named by the required role parameter is present.
 * executeRealCommand runs base validation and dispatches on the subcommand name, and
 * validateRolePresence reports the boolean result as a single text node.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.jni.MapRCLINative;

import java.util.Map;

import org.apache.log4j.Logger;

public class RoleCommands extends CLIBaseClass implements CLIInterface {

  private static final Logger LOG = Logger.getLogger(RoleCommands.class);

  static final String ROLE_PARAM_NAME = "role";
  static final String OBJECT_PARAM_NAME = "object";
  static final String SET_VALUE_PARAM_NAME = "setValue";

  /**
   * Map holding only the optional cluster parameter; validateCommand below builds its own
   * parameter map from the role parameter alone.
   */
  static final Map<String, BaseInputParameter> baseparams = new ImmutableMap.Builder<String, BaseInputParameter>()
      .put("cluster", new TextInputParameter("cluster", "cluster name", false, null))
      .build();

  final static CLICommand validateCommand = new CLICommand("validate",
      "validate the presence of role", RoleCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String, BaseInputParameter>()
      	.put(ROLE_PARAM_NAME, new TextInputParameter(ROLE_PARAM_NAME, "role which need to be validate", true, null))
      	.build(), null
      ).setShortUsage("validate -acerole <role_name>");  

  final static CLICommand[] subCommandList = { validateCommand };
  final static String usageStr = "acerole [validate] -role [role_name]";
  public final static CLICommand roleCommandList = new CLICommand(
       "acerole", "usage: acerole [validate] -role [role_name]",
      CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
      subCommandList).setShortUsage("acerole [validate] -role [role_name]");

  public RoleCommands(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }
  
  /**
   * Passes the first value of role to native code and prints one line ending in true or false; no
   * error node is added, so an absent role shows up as false rather than as a failure.
   */
  CommandOutput validateRolePresence() throws CLIProcessingException {
    CommandOutput output = new CommandOutput();
    OutputHierarchy out = new OutputHierarchy();
    boolean rolePresent = false;
    rolePresent = MapRCLINative.validateRolePresence(getParamTextValue(ROLE_PARAM_NAME, 0));
    if(rolePresent == true)
    	out.addNode(new OutputNode("maprcli acerole validate command returned : true"));
    else
    	out.addNode(new OutputNode("maprcli acerole validate command returned : false"));
    
    output.setOutput(out);
    return output;    
   }  

  @Override
  public String getCommandUsage() {
    return usageStr;
  }

  public CommandOutput executeRealCommand() throws CLIProcessingException {
    // Failed base validation yields an empty output without calling native code.
    if (!super.validateInput()) {
      CommandOutput output = new CommandOutput();
      OutputHierarchy out = new OutputHierarchy();
      output.setOutput(out);
      return output;
    }

    String command = cliCommand.getCommandName();

    // Only validate is recognised, matched case-insensitively; other names get a plain text error.
    if (command.equalsIgnoreCase("validate")) {
      return validateRolePresence();
    } 

    return new TextCommandOutput(
        ("maprcli acerole command failed: unknown command " + command + " received.")
            .getBytes());
  }
}
