/*
 * Checks that a user name is supplied and that the caller's credentials hold cluster read
 * permission. executeRealCommand runs base input validation, accepts only the "login" command name
 * and delegates to login. login builds its own output and writes any missing-user, blank-user or
 * permission error into it.
 */
package com.galvitor.cli;

import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.cli.common.AuthManager;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;

import java.util.Map;

import org.apache.log4j.Logger;

public class LoginCommand extends CLIBaseClass {
    private static final Logger LOG = org.apache.log4j.Logger.getLogger(LoginCommand.class);
    public static final String USER_PARAM_NAME = "user";

    private AuthManager authManager = AuthManager.getInstance();
    

	/**
	 * Defined without a parameter map and with usage hidden, so login reads "user" directly from
	 * the raw parameters.
	 */
	public static final CLICommand loginCommand = new CLICommand("login", "login -user",
            LoginCommand.class, CLICommand.ExecutionTypeEnum.NATIVE).
            setShortUsage("login -user").setUsageInVisible(true);

    /**
	 * Common constructor for commands.
	 * 
	 * @param input
	 * @param cli
	 */
	public LoginCommand(ProcessedInput input, CLICommand cli) {
		super(input, cli);
	}

    private CommandOutput login() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);
        Map<String, ProcessedInput.Parameter> parameters = this.input.getAllParameters();
        String user;
        // A missing user parameter gives error 22, and a null or whitespace-only value gives
        // EINVAL.
        if (!parameters.containsKey(USER_PARAM_NAME)) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "User Name Required"));
            return output;
        }
        ProcessedInput.Parameter param = parameters.get(USER_PARAM_NAME);
        // Only the first value of the user parameter is used.
        user = param.getParamValues().get(0);
        if (user == null || user.trim().isEmpty()) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Invalid user  " + Errno.toString(Errno.EINVAL)));
            return output;
        }

        // Only the entries AuthManager adds to out reach the caller. With no additions the output
        // carries no errors.
        authManager.canPerformClusterActions(SecurityCommandHelper.CLUSTER_READ_MASK, getUserCredentials(), out);
        return output;
    }

    public CommandOutput executeRealCommand() throws CLIProcessingException {
		CommandOutput output = new CommandOutput();
		CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
		// Invalid input returns error 22 without calling login.
		if (!super.validateInput()) {
			out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid Input"));
			output.setOutput(out);
			return output;
		}

		String command = this.cliCommand.getCommandName();
        if (command.equalsIgnoreCase("login")) {
            return login();
		}

		// Any command name other than login, in any case, gets error 22.
		out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Unknown command"));
		output.setOutput(out);
		return output;

	}
}
