/*
 * Checks that an email parameter's value has the shape of an address and hands it back trimmed.
 */
package com.galvitor.cliframework.base.inputparams;

import java.util.regex.Pattern;

/**
 * A parameter whose value is an email address.
 */
public class EmailInputParameter extends BaseInputParameter {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    public EmailInputParameter(String name, String description, boolean required, String defaultValue) {
        super(name, description, required, defaultValue);
    }

    @Override
    public Object parseValue(String value) {
        if (!EMAIL.matcher(value.trim()).matches()) {
            throw new IllegalArgumentException("not an email address: " + value);
        }
        return value.trim();
    }
}
