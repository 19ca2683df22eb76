package com.galvitor.cliframework.base.inputparams;

/**
 * A list filter such as [hn==node1*]and[svc==cldb], compiled by FilterUtil where the command reads it.
 */
public class FilterInputParameter extends BaseInputParameter {

    public FilterInputParameter(String name, String description, boolean required, String defaultValue) {
        super(name, description, required, defaultValue);
    }
}
