/*
 * Turns a parameter's text into the constant of the given enum class whose name matches it,
 * ignoring case, after the text is trimmed.
 */
package com.galvitor.cliframework.base.inputparams;

/**
 * A parameter whose value names a constant of an enum, in any case.
 */
public class EnumInputParameter extends BaseInputParameter {

    private final Class<? extends Enum<?>> enumClass;

    public EnumInputParameter(String name, String description, boolean required,
                              Class<? extends Enum<?>> enumClass, Enum<?> defaultValue) {
        super(name, description, required, defaultValue);
        this.enumClass = enumClass;
    }

    @Override
    public Object parseValue(String value) {
        // Scans the constants in declaration order and returns the first match. If none matches,
        // the error message lists every constant.
        for (Enum<?> constant : enumClass.getEnumConstants()) {
            if (constant.name().equalsIgnoreCase(value.trim())) {
                return constant;
            }
        }
        throw new IllegalArgumentException("not one of " + java.util.Arrays.toString(enumClass.getEnumConstants()));
    }
}
