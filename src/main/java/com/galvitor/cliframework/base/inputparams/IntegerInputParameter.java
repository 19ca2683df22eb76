/*
 * Parses a whole-number parameter from trimmed text. Non-numbers and values outside the int range
 * throw NumberFormatException, which is an IllegalArgumentException.
 */
package com.galvitor.cliframework.base.inputparams;

/**
 * A parameter whose value is a whole number.
 */
public class IntegerInputParameter extends BaseInputParameter {

    public IntegerInputParameter(String name, String description, boolean required, Integer defaultValue) {
        super(name, description, required, defaultValue);
    }

    @Override
    public Object parseValue(String value) {
        return Integer.valueOf(value.trim());
    }
}
