/*
 * Parses a parameter's text as a JSON object with org.json. There is no default value, and the
 * text is parsed as given, without trimming.
 */
package com.galvitor.cliframework.base.inputparams;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A parameter whose value is a JSON object.
 */
public class JSONObjectInputParameter extends BaseInputParameter {

    public JSONObjectInputParameter(String name, String description, boolean required) {
        super(name, description, required, null);
    }

    @Override
    public Object parseValue(String value) {
        // A parse failure is rethrown as IllegalArgumentException, the same type the other
        // parameter types throw on bad values.
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a JSON object: " + value);
        }
    }
}
