/*
 * Implements a CLI command that takes a comma-separated list of container ids, looks them up at
 * the CLDB in batches, and reports whether any of them has at most one server. executeRealCommand
 * splits the parameter and hands the ids to the array overload of containersLost. That overload
 * fills one lookup request batch by batch and passes each full batch to the builder overload. The
 * builder overload sends the RPC, either to a named cluster or to the default one, parses the
 * reply and writes any error or warning into the shared output hierarchy. A true result from a
 * batch stops all further batches.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;

public class CheckContainerRepl extends CLIBaseClass implements CLIInterface
{
	public static final String CONTAINERS_PARAM_NAME = "containers";

    private static final int ERR_CODE_VOLUMES_LOSS = 150;
    private static final int ERR_CODE_METADATA_LOSS = 151;

    // Number of containers sent to the CLDB in a single lookup request.
    private static final int MAX_CONTAINERS_PER_LOOKUP = 100;

	public CheckContainerRepl(ProcessedInput pi, CLICommand command)
	{		
		super(pi, command);	
	}
	
	/**
	 * The command name registered here is the same string that executeRealCommand checks before
	 * doing any work.
	 */
	static final CLICommand checkContainerReplCmd = new CLICommand("checkcontainerrepl", "", CheckContainerRepl.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
            .put("cluster", new TextInputParameter("cluster", "cluster name", false, null))
            .put(CONTAINERS_PARAM_NAME, new TextInputParameter(CONTAINERS_PARAM_NAME, "<comma-separated list of containers>", true, null))        
            .build(), null).setUsageInVisible(true)
            .setShortUsage("checkcontainerrepl -cluster <clustername> -containers <comma-separated list of containers>");

    /**
     * Sends one batch and returns true when the caller should stop: an invalid cluster name, no
     * reply, an exception, or a container with at most one server. It returns false only when
     * every container in the reply has more than one server. MaprSecurityException is rethrown as
     * CLIProcessingException instead of becoming an output error.
     */
    private boolean containersLost(CommandOutput.OutputHierarchy out, CLDBProto.ContainerLookupRequest.Builder req) throws CLIProcessingException {
        try {
            byte[] data = null;
            // With a cluster parameter, the name is validated first and the request is routed to
            // that cluster; without it, the request goes to the default CLDB.
            if (isParamPresent("cluster")) {
                String clusterName = getParamTextValue("cluster", 0);
                if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(clusterName)) {
                    String msg = "Invalid cluster name " + clusterName;
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(133, msg));
                    return true;
                }

                // Make the RPC call to get the values
                data = CLDBRpcCommonUtils.getInstance().sendRequest(clusterName, Common.MapRProgramId.CldbProgramId.getNumber(),
                        com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg.ContainerLookupProc.getNumber(),
                        req.build(), CLDBProto.ContainerLookupResponse.class);
            } else {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                        com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg.ContainerLookupProc.getNumber(),
                        req.build(), CLDBProto.ContainerLookupResponse.class);
            }

            // A null reply is reported as a connection failure and ends the whole check.
            if(data == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                return true;
            }


            CLDBProto.ContainerLookupResponse resp = CLDBProto.ContainerLookupResponse.parseFrom(data);
            for (CLDBProto.ContainerInfo cinfo : resp.getContainersList()) {
                // For example, a container with two servers is skipped. A container with one or
                // zero servers adds the warning and returns at once, so each batch adds at most
                // one warning.
                if (cinfo.getAServersCount() > 1) {
                    continue;
                }

                /* A container with at most one server is under replicated,
                 * so its volume would be lost. Abort. */
                out.addNode(new CommandOutput.OutputHierarchy.OutputNode("One or more volumes will be lost due to under replication of containers"));
                return true;
            }
        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (Exception e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Exception while running command " + e.getMessage()));
            return true;
        }

        return false;
    }

    /**
     * Ids are added one at a time, and every 100th id sends the batch. With 250 ids, batches go
     * out at i=99 and i=199, each holding 100 ids, and the last 50 are sent after the loop. A
     * non-numeric entry makes Integer.parseInt throw NumberFormatException, which this method does
     * not catch.
     */
    private void containersLost(CommandOutput.OutputHierarchy out, String[] containers) throws CLIProcessingException {
        CLDBProto.ContainerLookupRequest.Builder req = CLDBProto.ContainerLookupRequest.newBuilder().setCreds(getUserCredentials());
        int i = 0;
        for(; i < containers.length; i ++)
        {
            req.addContainerId(Integer.parseInt(containers[i]));
            if (((i + 1)  % MAX_CONTAINERS_PER_LOOKUP) == 0) {
                if (containersLost(out, req)) {
                    return;
                }
                // The ids are cleared only after a batch passes, so the next batch does not send
                // the earlier ids again.
                req.clearContainerId();
            }
        }

        // Sends the partial last batch. The count is zero when the number of ids is an exact
        // multiple of 100, and then no empty request is sent. The result is ignored because
        // nothing follows.
        if (req.getContainerIdCount() > 0) {
            containersLost(out, req);
        }
    }

	@Override
	public CommandOutput executeRealCommand() throws CLIProcessingException
	{   
	    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        CommandOutput output = new CommandOutput();
        output.setOutput(out);

        String cmd = cliCommand.getCommandName();
	    if (cmd.equalsIgnoreCase("checkcontainerrepl")) {
	        // The split does no trimming. An input of just "," yields an empty array, which the
	        // length check below rejects.
	        String[] containers = getParamTextValue(CONTAINERS_PARAM_NAME, 0).split(",");
	        if ((containers == null) || (containers.length < 1)) {
	            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid list of containers"));
	            return output;
	        }
	        containersLost(out, containers);
	    }

        // The output is returned in every case. An empty hierarchy means every container checked
        // had more than one server.
        return output;
	}
}
