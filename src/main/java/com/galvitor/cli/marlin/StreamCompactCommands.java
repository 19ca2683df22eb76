/*
 * Runs the stream compactinfo command. The framework builds an instance from the parsed input and
 * this command definition, then calls executeRealCommand. That method validates the parameters and
 * confirms that -path names a stream. Only then does it pass the output tree to the inherited log
 * compaction replica listing. Validation and path problems are recorded as errors in that same
 * tree, and the method returns instead of throwing.
 */
package com.galvitor.cli.marlin;

import com.google.common.collect.ImmutableMap;
import com.galvitor.cli.DbReplicaCommands;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;

import java.io.IOException;

import org.apache.log4j.Logger;

public class StreamCompactCommands extends DbReplicaCommands {
	private static final Logger LOG  = Logger.getLogger(StreamCompactCommands.class);
	private static final String PATH_PARAM_NAME = "path";
	/**
	 * Command definition with one required text parameter, path; the framework parses input
	 * against it, and executeRealCommand matches its name to choose the action.
	 */
	public final static CLICommand compactInfoCommand = new CLICommand("compactinfo",
	        "usage: stream compactinfo -path <path>",
	        StreamCompactCommands.class,
	        CLICommand.ExecutionTypeEnum.NATIVE,
	        new ImmutableMap.Builder()
	            .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME, "Stream Path", true, null))
	            .build(),
	        null)
	        .setShortUsage("stream [compactinfo] -path <path>")
	        .setUsageInVisible(true);
	  
	public StreamCompactCommands(ProcessedInput input, CLICommand cliCommand) {
		super(input, cliCommand);
	}

	@Override
	public String entityName() {
		return "stream";
	}

	@Override
	public CommandOutput executeRealCommand() throws CLIProcessingException {
		CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
	    CommandOutput output = new CommandOutput();
	    output.setOutput(out);

	    // Returns before any stream lookup when the inherited validation fails; out is already
	    // attached, so whatever it holds is what the caller sees.
	    if (!super.validateInput()) {
	    	return output;
	    }
	    
	    String streamPath = getParamTextValue(PATH_PARAM_NAME, 0);
	    try {
	      // A path that is not a stream and a CLIProcessingException from the check both produce
	      // error code 22, while an IOException produces 10003, so the two failure kinds stay
	      // distinguishable.
	      if (!StreamsCommands.isStream(streamPath)) {
	        out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Path " + streamPath + " is not a valid stream"));
	        return output;
	      }
	    } catch (CLIProcessingException e) {
	    	out.addError(new CommandOutput.OutputHierarchy.OutputError(22, e.getMessage()));
	    	return output;
	    } catch (IOException e) {
	      out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));
	      return output;
	    }
		
	    String cname = this.cliCommand.getCommandName();
	    // Only compactinfo is dispatched; any other command name falls through and returns the
	    // output without adding anything.
	    if (cname.equalsIgnoreCase(compactInfoCommand.getCommandName())) {
	    	listReplica(out);
	    }
		
		return output;
	}

	@Override
	protected void listReplica(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
		super.listLogCompactionReplica(out);
	}
}
