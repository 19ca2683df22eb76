package com.galvitor.cliframework.util;

/**
 * A filter expression that cannot be read against the fields of a list.
 */
public class FilterProcessingException extends Exception {

    public FilterProcessingException(String message) {
        super(message);
    }
}
