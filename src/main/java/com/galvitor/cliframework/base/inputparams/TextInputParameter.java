package com.galvitor.cliframework.base.inputparams;

/**
 * A parameter whose value is text, taken as given.
 */
public class TextInputParameter extends BaseInputParameter {

    public TextInputParameter(String name, String description, boolean required, String defaultValue) {
        super(name, description, required, defaultValue);
    }
}
