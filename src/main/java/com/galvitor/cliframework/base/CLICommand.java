package com.galvitor.cliframework.base;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One node of the command tree: a group that holds subcommands, or a command with its declared
 * parameters and the class that handles it.
 */
public class CLICommand {

    public enum ExecutionTypeEnum {
        NATIVE
    }

    private final String commandName;
    private final String usage;
    private final Class<?> commandClass;
    private final ExecutionTypeEnum executionType;
    private final Map<String, CLIInterface.Parameter> parameters = new LinkedHashMap<>();
    private final CLICommand[] subcommands;
    private String shortUsage;
    private boolean usageInVisible;
    private CLICommand parentCommand;

    public CLICommand(String commandName, String usage, Class<?> commandClass,
                      ExecutionTypeEnum executionType, CLICommand... subcommands) {
        this.commandName = commandName;
        this.usage = usage;
        this.commandClass = commandClass;
        this.executionType = executionType;
        this.subcommands = subcommands == null ? new CLICommand[0] : subcommands;
        for (CLICommand sub : this.subcommands) {
            if (sub != null) {
                sub.parentCommand = this;
            }
        }
    }

    /**
     * A command with parameters. The last argument is its subcommands (a CLICommand[]), or more
     * usage text, shown under the usage line where given.
     */
    public CLICommand(String commandName, String usage, Class<?> commandClass,
                      ExecutionTypeEnum executionType,
                      Map<String, ? extends CLIInterface.Parameter> parameters, Object more) {
        this(commandName, more instanceof String ? usage + "\n" + more : usage, commandClass,
                executionType, more instanceof CLICommand[] ? (CLICommand[]) more : null);
        if (parameters != null) {
            this.parameters.putAll(parameters);
        }
    }

    public String getCommandName() {
        return commandName;
    }

    public String getUsage() {
        return usage;
    }

    public Class<?> getCommandClass() {
        return commandClass;
    }

    public ExecutionTypeEnum getExecutionType() {
        return executionType;
    }

    public Map<String, CLIInterface.Parameter> getParameters() {
        return Collections.unmodifiableMap(parameters);
    }

    public CLICommand[] getSubcommands() {
        return subcommands;
    }

    public CLICommand getSubcommand(String name) {
        for (CLICommand sub : subcommands) {
            if (sub != null && sub.commandName.equalsIgnoreCase(name)) {
                return sub;
            }
        }
        return null;
    }

    public CLICommand getParentCommand() {
        return parentCommand;
    }

    void setParentCommand(CLICommand parentCommand) {
        this.parentCommand = parentCommand;
    }

    /** The names from the top of the tree down to this command, space separated. */
    public String getParentCommandNames() {
        return parentCommand == null ? commandName
                : parentCommand.getParentCommandNames() + " " + commandName;
    }

    public String getShortUsage() {
        return shortUsage == null ? commandName : shortUsage;
    }

    public CLICommand setShortUsage(String shortUsage) {
        this.shortUsage = shortUsage;
        return this;
    }

    public boolean isUsageInVisible() {
        return usageInVisible;
    }

    public CLICommand setUsageInVisible(boolean usageInVisible) {
        this.usageInVisible = usageInVisible;
        return this;
    }

    /** The usage line of this command alone, without its parameters or subcommands. */
    public String getUsageOfOnlyThisCommand() {
        return shortUsage == null ? usage : shortUsage;
    }

    /**
     * The usage of this command: for a group, the short usage of each visible subcommand; for a
     * command, its usage line and each visible parameter with its description.
     */
    public String getUsageFromParametersOfCommandsTree() {
        StringBuilder sb = new StringBuilder();
        if (subcommands.length > 0) {
            sb.append(getParentCommandNames()).append(" [subcommand]\n");
            for (CLICommand sub : subcommands) {
                if (sub != null && !sub.usageInVisible) {
                    sb.append("\t").append(sub.getShortUsage()).append("\n");
                }
            }
            return sb.toString();
        }
        sb.append(usage).append("\n");
        for (CLIInterface.Parameter param : parameters.values()) {
            if (param.isInvisible()) {
                continue;
            }
            sb.append("\t").append(param.isRequired() ? "-" : "[ -").append(param.getName());
            sb.append(param.isRequired() ? " " : " ]").append("\t").append(param.getDescription());
            if (!param.isRequired() && param.getDefaultValue() != null) {
                sb.append(". default: ").append(param.getDefaultValue());
            }
            sb.append("\n");
        }
        return sb.toString();
    }
}
