package com.galvitor.cliframework.base;

/**
 * What the start and the factory need of a command handler.
 */
public interface CLIInterface {

    /**
     * A declared parameter of a command: its name, whether it must be given and how its values
     * are read.
     */
    interface Parameter {
        String getName();

        String getDescription();

        boolean isRequired();

        boolean isInvisible();

        /** False for a parameter that may stand alone, without a value. */
        boolean isValueRequired();

        Object getDefaultValue();

        /** Reads one typed value; throws IllegalArgumentException for a value of the wrong form. */
        Object parseValue(String value);
    }

    CommandOutput executeCommand() throws CLIProcessingException;

    boolean validateInput();

    CLICommand getCLICommand();

    String getCommandUsage();
}
