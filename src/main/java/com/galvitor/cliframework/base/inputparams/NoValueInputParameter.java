package com.galvitor.cliframework.base.inputparams;

/**
 * A flag: its presence alone is its value.
 */
public class NoValueInputParameter extends BaseInputParameter {

    public NoValueInputParameter(String name, String description, boolean required, boolean defaultValue) {
        super(name, description, required, defaultValue);
        setIsValueRequired(false);
    }
}
