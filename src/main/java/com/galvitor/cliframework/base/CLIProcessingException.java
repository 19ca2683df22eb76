package com.galvitor.cliframework.base;

/**
 * Thrown when a command cannot be found, its input cannot be read or its work fails.
 */
public class CLIProcessingException extends Exception {

    public CLIProcessingException(String message) {
        super(message);
    }

    public CLIProcessingException(Throwable cause) {
        super(cause);
    }

    public CLIProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
