package com.galvitor.cliframework.base.inputparams;

/**
 * A parameter whose value is a long whole number.
 */
public class LongInputParameter extends BaseInputParameter {

    public LongInputParameter(String name, String description, boolean required, Long defaultValue) {
        super(name, description, required, defaultValue);
    }

    @Override
    public Object parseValue(String value) {
        return Long.valueOf(value.trim());
    }
}
