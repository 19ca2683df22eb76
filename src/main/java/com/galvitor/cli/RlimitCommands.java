/*
 * Implements the rlimit CLI command group, whose get and set subcommands read or change the disk
 * resource limit held by the CLDB service. executeRealCommand dispatches on the subcommand name to
 * getRlimit or setRlimit. Each of those checks that the resource is disk, builds an RLimitRequest
 * carrying the caller's credentials, sends it through CLDBRpcCommonUtils (optionally to a named
 * cluster), and parses the reply bytes as an RLimitResponse. A nonzero status, a missing reply or
 * a send failure becomes an OutputError, while protobuf parse and security failures are rethrown
 * as CLIProcessingException. Before sending, setRlimit turns the value text into a
 * ResourceUsageLimit via getDiskSpace.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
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
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.RLimitDiskUsage;
import com.galvitor.fs.cldb.proto.CLDBProto.RLimitRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.RLimitRequestType;
import com.galvitor.fs.cldb.proto.CLDBProto.RLimitResourceType;
import com.galvitor.fs.cldb.proto.CLDBProto.RLimitResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ResourceUsageLimit;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.security.MaprSecurityException;

import java.util.Map;

import org.apache.log4j.Logger;

public class RlimitCommands extends CLIBaseClass implements CLIInterface {

  static final String RESOURCE_PARAM_NAME = "resource";
  static final String VALUE_PARAM_NAME = "value";

  private static final Logger LOG = Logger.getLogger(RlimitCommands.class);

  /**
   * Parameters shared by both subcommands: resource is required, though only disk is accepted at
   * run time; cluster is optional and, when given, selects the sendRequest overload that takes a
   * cluster name.
   */
  static final Map<String, BaseInputParameter> params = new ImmutableMap.Builder<String, BaseInputParameter>()
      .put(RESOURCE_PARAM_NAME, new TextInputParameter(RESOURCE_PARAM_NAME, "resource name [disk]", true, null))
      .put("cluster", new TextInputParameter("cluster", "cluster name", false, null))
      .build();

  final static CLICommand getRlimitCommand = new CLICommand("get",
      "obtain limit for a resource", RlimitCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String,BaseInputParameter>()
      .putAll(params)
      .build(), 
      null
      ).setShortUsage("get -resource disk");

  /**
   * Reuses params and adds the required value parameter, which getDiskSpace parses in forms such
   * as 10G, 512MB or a bare byte count.
   */
  final static CLICommand setRlimitCommand = new CLICommand("set",
      "set limit for a resource", RlimitCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String,BaseInputParameter>()
      .putAll(params)
      .put(VALUE_PARAM_NAME, new TextInputParameter(VALUE_PARAM_NAME, "limit value for the resource", true, null))
      .build(), 
      null
      ).setShortUsage("set -resource disk -value <limit>");


  final static CLICommand[] rlimitSubCommands = {getRlimitCommand, setRlimitCommand};
  final static String usageStr = "rlimit [set|get] -resource <resource>";
  /**
   * Parent command that only prints usage; its two subcommands name this class, and
   * executeRealCommand reads the subcommand's name to choose get or set.
   */
  public final static CLICommand rlimitCommands = new CLICommand("rlimit",
      "usage: rlimit [set|get] -resource <resource>",
      CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
      rlimitSubCommands).setShortUsage("rlimit [set|get] -resource <resource>");


  public RlimitCommands(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }

  /**
   * Maps a limit unit to the suffix printed after the limit value in get output; any constant not
   * listed yields an empty suffix, so the number prints bare.
   */
  String unitToString(CLDBProto.ResourceUsageUnit unit) {
	switch (unit) {
    case B: return "B";
    case KB: return "KB";
    case MB: return "MB";
    case GB: return "GB";
    case TB: return "TB";
    case PB: return "PB";
    }
	return "";
  }

  CommandOutput getRlimit() throws CLIProcessingException {
    CommandOutput output = new CommandOutput();
    OutputHierarchy out = new OutputHierarchy();
    String resourceType = getParamTextValue(RESOURCE_PARAM_NAME, 0);


    // The check is case-insensitive, so DISK also passes; any other resource returns an error tied
    // to the resource field without contacting the CLDB.
    if (!resourceType.equalsIgnoreCase("disk")) {
    out.addError(new OutputError(
        10003,
        "rlimit get failed for resource type " + resourceType + ". Valid resources are disk.").setField(RESOURCE_PARAM_NAME));
    output.setOutput(out);
    return output;
    }

    RLimitRequest.Builder req =
        RLimitRequest.newBuilder().setCreds(getUserCredentials())
            .setRequestType(RLimitRequestType.GET_REQUEST)
            .setResource(RLimitResourceType.DISK_RESOURCE);
    RLimitResponse resp = null;
    try 
    {
      byte[] data = null;
      // With cluster given the request goes to that named cluster, otherwise the overload without
      // a cluster name is used; both target the CLDB program with the get procedure number.
      if (isParamPresent("cluster")) {
    	  data = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0),
    	          MapRProgramId.CldbProgramId.getNumber(),
    	          CLDBProg.RLimitGetRequestProc.getNumber(),
    	          req.build(), RLimitResponse.class);
      }
      else
      {
    	  data = CLDBRpcCommonUtils.getInstance().sendRequest(
    	          MapRProgramId.CldbProgramId.getNumber(),
    	          CLDBProg.RLimitGetRequestProc.getNumber(),
    	          req.build(), RLimitResponse.class);
      }

      // A null reply means no response bytes came back, reported as a connection failure instead
      // of being parsed.
      if (data == null) {
        out.addError(new OutputError(
            10009,
            "Couldn't connect to the CLDB service"));
        output.setOutput(out);
        return output;
      }

      resp = RLimitResponse.parseFrom(data);
      int status = resp.getStatus();
      if (status != 0) {
        // Prefer the server's own message; when it is absent, the numeric status is turned into
        // text through Errno.
        String errMsg =
            resp.hasErrMsg() ? resp.getErrMsg() : Errno.toString(status);
        out.addError(new OutputError(
                10003,
                "Obtaining rlimit for resource " + resourceType + " failed with error - " + errMsg));
        output.setOutput(out);
        return output;
      }
    } catch (InvalidProtocolBufferException e) {
      // Parse and security failures abort the command; these specific catches must precede the
      // general Exception catch, which turns any other failure into an ordinary output error.
      throw new CLIProcessingException("InvalidProtocolBufferException Exception", e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
    out.addError(new OutputError(
        10003,
        "Error sending the RPC to obtain rlimit"));
    output.setOutput(out);
    return output;
    }

    // Reached only when status is 0, so resp is set. Example: a limit of 100 with unit GB prints
    // limit as 100GB, while clusterSize and currentUsage take the available and provisioned MB
    // fields with an MB suffix.
    RLimitDiskUsage diskUsage = resp.getDiskUsage();

    String unitStr = unitToString(diskUsage.getLimit().getUnit());
    OutputNode node = new OutputNode();
    node.addChild(new OutputNode("limit", diskUsage.getLimit().getValue() + unitStr));
    node.addChild(new OutputNode("clusterSize", diskUsage.getClusterSpaceAvailableMB() + "MB"));
    node.addChild(new OutputNode("currentUsage", diskUsage.getClusterSpaceProvisionedMB() + "MB"));
    out.addNode(node);

    output.setOutput(out);
    return output;
  }

  /**
   * Splits text into a value and unit, defaulting to B when no unit letter remains. Example: 2TB
   * loses the B to give 2T, then T sets unit TB and value 2; 4096 stays B with value 4096. Letters
   * are matched in either case. Whatever is left must parse as a long, or Long.valueOf throws
   * NumberFormatException, which setRlimit reports as an invalid number.
   */
  ResourceUsageLimit getDiskSpace(String value) throws Exception {
	ResourceUsageLimit.Builder result = ResourceUsageLimit.newBuilder().setUnit(CLDBProto.ResourceUsageUnit.B);

	// strip an optional trailing byte suffix, then an optional unit prefix
	if (value.endsWith("B") || value.endsWith("b")) {
		value = value.substring(0, value.length()-1);
	}
	if (value.endsWith("K") || value.endsWith("k")) {
		result.setUnit(CLDBProto.ResourceUsageUnit.KB);
		value = value.substring(0, value.length()-1);
	} else if (value.endsWith("M") || value.endsWith("m")) {
		result.setUnit(CLDBProto.ResourceUsageUnit.MB);
		value = value.substring(0, value.length()-1);
	} else if (value.endsWith("G") || value.endsWith("g")) {
		result.setUnit(CLDBProto.ResourceUsageUnit.GB);
		value = value.substring(0, value.length()-1);
	} else if (value.endsWith("T") || value.endsWith("t")) {
		result.setUnit(CLDBProto.ResourceUsageUnit.TB);
		value = value.substring(0, value.length()-1);
	} else if (value.endsWith("P") || value.endsWith("p")) {
		result.setUnit(CLDBProto.ResourceUsageUnit.PB);
		value = value.substring(0, value.length()-1);
	}

	long num = Long.valueOf(value);
	
	result.setValue(num);

	return result.build();
  }


  CommandOutput setRlimit() throws CLIProcessingException {
	    CommandOutput output = new CommandOutput();
	    OutputHierarchy out = new OutputHierarchy();
	    String resourceType = getParamTextValue(RESOURCE_PARAM_NAME, 0);
	    if (!resourceType.equalsIgnoreCase("disk")) {
	    out.addError(new OutputError(
	        10003,
	        "rlimit set failed for resource type " + resourceType + ". Valid resources are disk.").setField(RESOURCE_PARAM_NAME));
	    output.setOutput(out);
	    return output;
	    }

	    // The raw value text is echoed back in the error message when parsing fails.
	    String valueType = getParamTextValue(VALUE_PARAM_NAME, 0);
	    ResourceUsageLimit usageLimit;
	    try {
	    	usageLimit = getDiskSpace(valueType);
	    } catch (Exception e) {
		    out.addError(new OutputError(
		        10003,
		        "Invalid number for resource disk " + valueType + ". Valid numbers are <number>[KMGTP][B].").setField(VALUE_PARAM_NAME));
		    output.setOutput(out);
		    return output;
	    }

    try 
    {
	    // Unlike get, the request also carries the parsed limit and uses the set procedure number
	    // below.
	    RLimitRequest.Builder req =
	        RLimitRequest.newBuilder().setCreds(getUserCredentials())
	           .setRequestType(RLimitRequestType.SET_REQUEST)
	           .setResource(RLimitResourceType.DISK_RESOURCE)
	           .setLimit(usageLimit);
      byte[] data = null;
      if (isParamPresent("cluster")) {
    	  data = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0),
		          MapRProgramId.CldbProgramId.getNumber(),
		          CLDBProg.RLimitSetRequestProc.getNumber(),
		          req.build(), RLimitResponse.class);
      }
      else
      {
    	  data = CLDBRpcCommonUtils.getInstance().sendRequest(
		          MapRProgramId.CldbProgramId.getNumber(),
		          CLDBProg.RLimitSetRequestProc.getNumber(),
		          req.build(), RLimitResponse.class);
      }
	    if (data == null) {
	      out.addError(new OutputError(
	          10009,
	          "Couldn't connect to the CLDB service"));
	      output.setOutput(out);
	      return output;
	    }

	    RLimitResponse resp = RLimitResponse.parseFrom(data);
	    int status = resp.getStatus();
	    // A nonzero status is reported the same way as in getRlimit, with the server message
	    // preferred over the Errno text.
	    if (status != 0) {
	      String errMsg =
	          resp.hasErrMsg() ? resp.getErrMsg() : Errno.toString(status);
	      out.addError(new OutputError(
	              10003,
	              "Setting rlimit for resource " + resourceType + " failed with error - " + errMsg));
	      output.setOutput(out);
	      return output;
	    }
	  } catch (InvalidProtocolBufferException e) {
	      throw new CLIProcessingException("InvalidProtocolBufferException Exception", e);
	  } catch (MaprSecurityException e) {
	      throw new CLIProcessingException("MaprSecurityException Exception", e);
	  } catch (Exception e) {
	    out.addError(new OutputError(
	        10003,
	        "Error sending the RPC to set rlimit"));
	    output.setOutput(out);
	    return output;
	  }

    // On success no node is added, so the output carries neither data nor errors.
    output.setOutput(out);
    return output;
  }


	  @Override
	  public String getCommandUsage() {
	    return usageStr;
	  }

	  public CommandOutput executeRealCommand() throws CLIProcessingException {
	    // When base-class validation fails, an empty output is returned and neither subcommand
	    // runs.
	    if (!super.validateInput()) {
	      CommandOutput output = new CommandOutput();
	      OutputHierarchy out = new OutputHierarchy();
	      output.setOutput(out);
	      return output;
	    }

	    String command = cliCommand.getCommandName();

	    // Dispatch matches the subcommand name case-insensitively; any other name produces a plain
	    // text error instead of structured output.
	    if (command.equalsIgnoreCase("get")) {
	      return getRlimit();
	    } else if (command.equalsIgnoreCase("set")) {
	      return setRlimit();
	    }

	    return new TextCommandOutput(("rlimit command failed: unknown command "
	        + command + " received.").getBytes());
	  }

}
