/*
 * Parses a parameter's text as a JSON array with org.json. There is no default value, and the text
 * is parsed as given, without trimming.
 */
package com.galvitor.cliframework.base.inputparams;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A parameter whose value is a JSON array.
 */
public class JSONArrayInputParameter extends BaseInputParameter {

    public JSONArrayInputParameter(String name, String description, boolean required) {
        super(name, description, required, null);
    }

    @Override
    public Object parseValue(String value) {
        // A parse failure is rethrown as IllegalArgumentException, the same type the other
        // parameter types throw on bad values.
        try {
            return new JSONArray(value);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON array: " + value);
        }
    }
}
