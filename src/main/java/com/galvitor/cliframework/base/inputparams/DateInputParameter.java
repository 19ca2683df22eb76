/*
 * Reads a date parameter either as a count of milliseconds since the epoch or as a month/day/year
 * date in UTC.
 */
package com.galvitor.cliframework.base.inputparams;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * A parameter whose value is a date.
 */
public class DateInputParameter extends BaseInputParameter {

    public DateInputParameter(String name, String description, boolean required, Date defaultValue) {
        super(name, description, required, defaultValue);
    }

    /** Milliseconds since the epoch, or a UTC date as MM/DD/YYYY or MM/DD/YY. */
    @Override
    public Object parseValue(String value) {
        String v = value.trim();
        // Only plain digits take this path, so a slashed date or a negative number goes on to the
        // formatter.
        if (v.matches("\\d+")) {
            return new Date(Long.parseLong(v));
        }
        // A new formatter is made on each call. With "yy" it takes a four-digit year literally and
        // puts a two-digit year in a window around today. Non-lenient mode rejects a 13th month or
        // a 30th of February.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yy");
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(v);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date (MM/DD/YYYY or milliseconds): " + value);
        }
    }
}
