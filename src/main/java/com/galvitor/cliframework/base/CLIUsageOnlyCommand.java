package com.galvitor.cliframework.base;

/**
 * The handler of a command group: it does nothing by itself, so its input is never valid and the
 * group's usage is shown instead.
 */
public class CLIUsageOnlyCommand extends CLIBaseClass implements CLIInterface {

    public CLIUsageOnlyCommand(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    @Override
    public boolean validateInput() {
        return false;
    }

    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        return output;
    }
}
