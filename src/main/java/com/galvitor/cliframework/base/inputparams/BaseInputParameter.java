/*
 * Holds the fixed details of a declared command parameter: its name, description, whether it is
 * required and its default. It also holds two flags set after construction. Subclasses get one
 * hook, parseValue, which turns the text given on the command line into a typed value.
 */
package com.galvitor.cliframework.base.inputparams;

import com.galvitor.cliframework.base.CLIInterface;

/**
 * A declared parameter of a command. Each subclass reads its values in its own type.
 */
public abstract class BaseInputParameter implements CLIInterface.Parameter {

    private final String name;
    private final String description;
    private final boolean required;
    private final Object defaultValue;
    private boolean invisible;
    /**
     * True unless cleared. A parameter that needs no value, such as a flag, switches it off with
     * setIsValueRequired(false).
     */
    private boolean valueRequired = true;

    protected BaseInputParameter(String name, String description, boolean required, Object defaultValue) {
        this.name = name;
        this.description = description;
        this.required = required;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean isRequired() {
        return required;
    }

    @Override
    public Object getDefaultValue() {
        return defaultValue;
    }

    @Override
    public boolean isInvisible() {
        return invisible;
    }

    /** An invisible parameter is accepted but left out of the usage text. */
    public BaseInputParameter setInvisible(boolean invisible) {
        this.invisible = invisible;
        return this;
    }

    @Override
    public boolean isValueRequired() {
        return valueRequired;
    }

    /**
     * Returns this, so the call can be chained onto the constructor as setInvisible can.
     */
    public BaseInputParameter setIsValueRequired(boolean valueRequired) {
        this.valueRequired = valueRequired;
        return this;
    }

    /**
     * The base behaviour hands the text back unchanged. Subclasses override it to parse or check
     * the text, and they throw IllegalArgumentException or a subclass of it on bad input.
     */
    @Override
    public Object parseValue(String value) {
        return value;
    }
}
