/*
 * Implements the "ace" command group, whose "set" and "get" subcommands write and read the
 * access-control expressions attached to cluster actions at the CLDB. For set, each parameter that
 * is present is mapped through clusterAcesParameterMap to a cluster action, and its expression is
 * converted with AceHelper.toPostfix. All of them go out in one SetClusterAces request. For get, a
 * GetClusterAces request is sent, and each returned expression is converted back with
 * AceHelper.toInfix into an output node named after its action. Both paths use an optional
 * "cluster" parameter to pick the target cluster. They report RPC failures, empty replies and
 * non-zero statuses as output errors. The iamAces flag runs from executeRealCommand into both the
 * request and the output node name.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.AceHelper;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.Accesscontrol;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;

import java.io.IOException;
import java.util.Map;

import org.apache.log4j.Logger;

public class ClusterAceCommands extends CLIBaseClass implements CLIInterface
{
	private static final Logger LOG=Logger.getLogger(ClusterAceCommands.class);

	public ClusterAceCommands(ProcessedInput pi, CLICommand command)
	{		
		super(pi, command);
		
	}
	
	private final static String READCONFIGACE_PARAM = "readConfigAce";

	private final static String SERVICESACE_PARAM = "servicesAce";

    private final static String VOLUMECREATEACE_PARAM = "volumeCreateAce";

    private final static String ADMINACE_PARAM = "adminAce";

    private final static String FCACE_PARAM = "fcAce";

	private final static String AUDITADMINACE_PARAM = "auditAce";    					
	
	/**
	 * Each parameter name here is also a key of clusterAcesParameterMap. buildClusterAcesProtobuf
	 * only reads parameters listed in that map, so a parameter added here without a map entry is
	 * ignored.
	 */
	private static final CLICommand setAceCommand = new CLICommand("set", "Sets Aces for Cluster Actions", ClusterAceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, 
			new ImmutableMap.Builder()
			        .put(READCONFIGACE_PARAM, new TextInputParameter(READCONFIGACE_PARAM, "Ace to Control Viewing of Config Info", false, null))
			        .put(SERVICESACE_PARAM, new TextInputParameter(SERVICESACE_PARAM, "Ace to Control Starting and Stopping Services", false, null))
			        .put(VOLUMECREATEACE_PARAM, new TextInputParameter(VOLUMECREATEACE_PARAM, "Ace to Control Volume Creation", false, null))
			        .put(ADMINACE_PARAM, new TextInputParameter(ADMINACE_PARAM, "Ace to Control Ace administration", false, null))
			        .put(FCACE_PARAM, new TextInputParameter(FCACE_PARAM, "Ace to Control administering of all operations except aces", false, null))
			        .put(AUDITADMINACE_PARAM, new TextInputParameter(AUDITADMINACE_PARAM, "Ace to Control Toggling of Audit", false, null))
			        .build(), 
		        null);

	/**
	 * The keys decide which parameters the set path reads and which cluster action each expression
	 * is attached to. ImmutableMap keeps insertion order, so the ACE entries are always built in
	 * this order.
	 */
	private final static Map<String, CLDBProto.ClusterActions> clusterAcesParameterMap = 
	        new ImmutableMap.Builder<String, CLDBProto.ClusterActions>()
	        .put(READCONFIGACE_PARAM, CLDBProto.ClusterActions.CLUSTER_READ_ONLY)
	        .put(SERVICESACE_PARAM, CLDBProto.ClusterActions.CLUSTER_START_STOP_SERVICES)
	        .put(VOLUMECREATEACE_PARAM, CLDBProto.ClusterActions.CLUSTER_CREATE_VOLUMES)
	        .put(ADMINACE_PARAM, CLDBProto.ClusterActions.CLUSTER_ADMIN)
	        .put(FCACE_PARAM, CLDBProto.ClusterActions.CLUSTER_FULL_CONTROL)
	        .put(AUDITADMINACE_PARAM, CLDBProto.ClusterActions.CLUSTER_AUDIT_ADMIN)
	        .build();
	
	private static final CLICommand getAceCommand = new CLICommand("get", "Get Aces for All Cluster Actions", ClusterAceCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, 
	        new ImmutableMap.Builder().build(), null);

	public final static CLICommand aceCommands = new CLICommand("ace", "Set or Get ACE on Cluster Actions", 
			CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE, new CLICommand[] {ClusterAceCommands.setAceCommand, ClusterAceCommands.getAceCommand});

	
	@Override
	public CommandOutput executeRealCommand() throws CLIProcessingException 
	{
		// Subcommand names are compared ignoring case. Both calls pass false, so the plain cluster
		// aces are read or written, not the IAM ones.
		if (cliCommand.getCommandName().equalsIgnoreCase("set")) {
			return processSetAceCommand(false);
		} else if (cliCommand.getCommandName().equalsIgnoreCase("get")) {
			return processGetAceCommand(false); 
		} 

		// Unrecognized subcommand
		CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy() {{
            // Double-brace initialization creates an anonymous subclass. Error 22 is returned for
            // any subcommand name other than set or get.
            addError(new CommandOutput.OutputHierarchy.OutputError(22, "Unrecognized argument to Cluster Aces Command"));
        }};
        return new CommandOutput() {{
            setOutput(out);
        }};
	}
	
	/**
	 * Builds a credentialed GetClusterAces request and sends it. It then checks for a null reply,
	 * parses the reply, checks its status, and only on status 0 formats the aces into the output.
	 */
	private CommandOutput processGetAceCommand(boolean iamAces) throws CLIProcessingException {
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        CommandOutput output = new CommandOutput(){{
            setOutput(out);
        }};
  
		Accesscontrol.GetClusterAcesRequest request = Accesscontrol.GetClusterAcesRequest.newBuilder().setIamAces(iamAces).setCreds(getUserCredentials()).build();

		byte[] data;
		
		try {
		    
        if (isParamPresent("cluster")) {
            
            // Make the RPC call to get the values
            data = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0),
                                    Common.MapRProgramId.CldbProgramId.getNumber(), 
                                    CLDBProto.CLDBProg.GetClusterAcesProc.getNumber(), 
                                    request, Accesscontrol.GetClusterAcesResponse.class);            
        } else {
            data = CLDBRpcCommonUtils.getInstance().sendRequest(
                                    Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.GetClusterAcesProc.getNumber(), 
                                    request, Accesscontrol.GetClusterAcesResponse.class);
        }
				
		} catch (InvalidProtocolBufferException | MaprSecurityException e) {
            throw new CLIProcessingException(e);
		} catch (Exception e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "RPC Error"));    
		    return output;
		}   
        
		// A null reply means there is nothing to parse, so error 61 is returned instead.
		if (data == null) {
			out.addError(new CommandOutput.OutputHierarchy.OutputError(61, "Empty RPC Response"));
			output.setOutput(out);
			return output;
		}

	  	      Accesscontrol.GetClusterAcesResponse resp = null;

	          try {
	              resp = Accesscontrol.GetClusterAcesResponse.parseFrom(data);
	              // A non-zero status is used directly as the error code. The reply's own error
	              // string is preferred when it has one.
	              if (resp.getStatus() != 0) {
	                 String errorMsg = resp.hasErrorString() ? resp.getErrorString() : "Non Zero Status While Setting Cluster Aces";
	                  out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), errorMsg));
	                  return output;
	              }
	          } catch (InvalidProtocolBufferException e) {
	              throw new CLIProcessingException("InvalidProtocolBufferException", e);
	          }

              // This is reached only with status 0. If the reply carries no aces, the output stays
              // empty.
              formatClusterAces(resp, out, iamAces);                 
              return output;
	}

	/**
	 * Builds one parent node named clusterIamAces or clusterAces, with one child per entry mapping
	 * the action's enum name to its infix expression. If toInfix throws IOException for any entry,
	 * the whole parent node is dropped and error 22 with the exception message is added instead.
	 */
	private void formatClusterAces(Accesscontrol.GetClusterAcesResponse resp, CommandOutput.OutputHierarchy out, boolean iamAces) {
	    if (!resp.hasAces()) {
	        return;
	    }
        String aces = iamAces ? "clusterIamAces" : "clusterAces";
        CommandOutput.OutputHierarchy.OutputNode clusterAcesNode = new CommandOutput.OutputHierarchy.OutputNode(aces);
        try {
            for ( CLDBProto.ClusterAceEntry aceEntry : resp.getAces().getAcesList()) {
                clusterAcesNode.addNode(new CommandOutput.OutputHierarchy.OutputNode(aceEntry.getClusterAction().name(), AceHelper.toInfix(aceEntry.getExpr().toStringUtf8())));
            }
        } catch (IOException e) {
            LOG.error("Unable to parse cluster aces");
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
            return;
        }
        out.addNode(clusterAcesNode);
  
    }

    /**
     * Builds the ACE list from the parameters, rejects the command when none are present, then
     * sends the request with the user's credentials. It reports any RPC failure, null reply or
     * non-zero status as an error. An empty output means success.
     */
    private CommandOutput processSetAceCommand(boolean iamAces) throws CLIProcessingException 
	{
	    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        CommandOutput output = new CommandOutput(){{
            setOutput(out);
        }};
		Accesscontrol.SetClusterAcesRequest.Builder reqBuilder = Accesscontrol.SetClusterAcesRequest.newBuilder();
		
		CLDBProto.ClusterAces clusterAces = null;
		try {
			// An IOException here comes from AceHelper.toPostfix rejecting an expression. It is
			// reported as error 22 before any RPC is made.
			clusterAces = buildClusterAcesProtobuf(clusterAcesParameterMap, iamAces);
		} catch ( IOException e) {
			LOG.error("Unable to parse Cluster Ace arguments");
			out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Incorrect expression of Cluster Ace(s)"));
            return output;
		}
		
		//check if all the ace fields are empty
        if (clusterAces == null) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "No Cluster Aces specified in the Command"));
            return output;
        }
		
		reqBuilder.setAces(clusterAces);
        reqBuilder.setCreds(getUserCredentials());
        
		byte[] data;
		
		try {
		    if (isParamPresent("cluster")) {
		        // Make the RPC call to set the values
		        data = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0),
						        Common.MapRProgramId.CldbProgramId.getNumber(), 
						        CLDBProto.CLDBProg.SetClusterAcesProc.getNumber(), 
						        reqBuilder.build(), Accesscontrol.SetClusterAcesResponse.class);
		    } else {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(
                        Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.SetClusterAcesProc.getNumber(), 
                        reqBuilder.build(), Accesscontrol.SetClusterAcesResponse.class);
		    }
				
		} catch (InvalidProtocolBufferException | MaprSecurityException e) {
			throw new CLIProcessingException(e);
		} catch (Exception e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Error Setting Cluster ACEs"));
		    return output;
		}
		
		// A null reply is treated as the CLDB being unreachable.
		if(data == null) {
			out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
			output.setOutput(out);
			return output;
		}

	          Accesscontrol.SetClusterAcesResponse resp = null;

	          try {
	              resp = Accesscontrol.SetClusterAcesResponse.parseFrom(data);
	              int status = resp.getStatus();
	              // Status 0 returns the output with nothing added, which is the success result.
	              if(status == 0) {
	                  return output;
	              }
	              String errorMsg = resp.hasErrorString() ? resp.getErrorString() : "Non Zero Status While Setting Cluster Aces";
	              out.addError(new CommandOutput.OutputHierarchy.OutputError(status, errorMsg));
	              return output;
	          } catch (InvalidProtocolBufferException e) {
	              throw new CLIProcessingException("InvalidProtocolBufferException", e);
	          }
	}
	
	/**
	 * Reads only the first value of each parameter that is present. For example, -adminAce X
	 * -fcAce Y produces two entries, CLUSTER_ADMIN with the postfix form of X and then
	 * CLUSTER_FULL_CONTROL with the postfix form of Y. It returns null when no parameter is
	 * present, and the caller turns that into error 22. The iamAces flag is set only when at least
	 * one entry was built.
	 */
	private CLDBProto.ClusterAces buildClusterAcesProtobuf( Map<String, CLDBProto.ClusterActions> clusterAcesParameterMap, boolean iamAces) throws IOException, CLIProcessingException{
		CLDBProto.ClusterAces.Builder acesBuilder = CLDBProto.ClusterAces.newBuilder();
		
		for (String param : clusterAcesParameterMap.keySet()) {
		    if (isParamPresent(param)) {
		        String arg = getParamTextValue(param, 0);
		        acesBuilder.addAces(CLDBProto.ClusterAceEntry.newBuilder().setClusterAction(clusterAcesParameterMap.get(param)).setExpr(ByteString.copyFromUtf8(AceHelper.toPostfix(arg))).build());
		    }
		}
		
		if (acesBuilder.getAcesCount() > 0) {
            acesBuilder.setIamAces(iamAces);		    
		    return acesBuilder.build();
		}
		return null;
	}
    
}
