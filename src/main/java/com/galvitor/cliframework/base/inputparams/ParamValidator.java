package com.galvitor.cliframework.base.inputparams;

import java.util.regex.Pattern;

/**
 * Checks on parameter values that are passed on to other programs.
 */
public class ParamValidator {

    /** Shell and markup characters that can run or inject something where the value goes. */
    private static final Pattern MALICIOUS = Pattern.compile("[;|&`$<>\\\\\\r\\n]");

    public static boolean containsMalaciousChars(String value) {
        return value != null && MALICIOUS.matcher(value).find();
    }
}
