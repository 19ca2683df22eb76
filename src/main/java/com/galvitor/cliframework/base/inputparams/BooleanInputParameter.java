package com.galvitor.cliframework.base.inputparams;

/**
 * A parameter whose value is true or false. Where no value is required, the name alone means true.
 */
public class BooleanInputParameter extends BaseInputParameter {

    public BooleanInputParameter(String name, String description, boolean required, Boolean defaultValue) {
        super(name, description, required, defaultValue);
    }

    /** A default given as a number: 0 is false, anything else true. */
    public BooleanInputParameter(String name, String description, boolean required, int defaultValue) {
        this(name, description, required, defaultValue != 0);
    }

    /** true, false, 1 or 0, in any case. */
    @Override
    public Object parseValue(String value) {
        String v = value.trim();
        if (v.equalsIgnoreCase("true") || v.equals("1")) {
            return Boolean.TRUE;
        } else if (v.equalsIgnoreCase("false") || v.equals("0")) {
            return Boolean.FALSE;
        }
        throw new IllegalArgumentException("not a boolean: " + value);
    }
}
