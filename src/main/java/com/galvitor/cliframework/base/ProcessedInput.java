package com.galvitor.cliframework.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A command line read into its command words ("volume mirror start") and its parameters
 * ("-name v1"): every word up to the first "-name" names the command, and the words after a
 * "-name" up to the next one are that parameter's values; a parameter given alone has one empty
 * value.
 */
public class ProcessedInput {

    private static final Pattern NUMBER = Pattern.compile("-\\d+(\\.\\d+)?");

    /** One given parameter with the values that followed it. */
    public static class Parameter {
        private final String paramName;
        private final List<String> paramValues = new ArrayList<>();

        public Parameter(String paramName) {
            this.paramName = paramName;
        }

        public String getParamName() {
            return paramName;
        }

        public List<String> getParamValues() {
            return paramValues;
        }
    }

    private final String[] rawInput;
    private final List<String> commandNames = new ArrayList<>();
    private final Map<String, Parameter> parameters = new LinkedHashMap<>();

    public ProcessedInput(String[] args) {
        this.rawInput = args == null ? new String[0] : args.clone();
        Parameter current = null;
        for (String arg : rawInput) {
            if (arg.length() > 1 && arg.startsWith("-") && !NUMBER.matcher(arg).matches()) {
                String name = arg.substring(1);
                current = parameters.get(name);
                if (current == null) {
                    current = new Parameter(name);
                    parameters.put(name, current);
                }
            } else if (current != null) {
                current.getParamValues().add(arg);
            } else {
                commandNames.add(arg);
            }
        }
        parameters.values().stream().filter(p -> p.getParamValues().isEmpty()).forEach(p -> p.getParamValues().add(""));
    }

    public String[] getRawInput() {
        return rawInput.clone();
    }

    public List<String> getCommandNames() {
        return Collections.unmodifiableList(commandNames);
    }

    /** The command words, space separated. */
    public String getCommandName() {
        return String.join(" ", commandNames);
    }

    public Parameter getParameterByName(String name) {
        return parameters.get(name);
    }

    public Map<String, Parameter> getAllParameters() {
        return parameters;
    }
}
