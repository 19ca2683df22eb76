package com.galvitor.cliframework.base;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Holds the registered top-level commands and finds the handler for a command line.
 */
public class CLICommandFactory {

    private static final CLICommandFactory INSTANCE = new CLICommandFactory();

    private final Map<String, CLICommand> commands = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public static CLICommandFactory getInstance() {
        return INSTANCE;
    }

    public synchronized void register(CLICommand command) {
        commands.put(command.getCommandName(), command);
    }

    /**
     * Follows the command words down the tree and builds the handler of the command they reach;
     * null where a word names no command.
     */
    public synchronized CLIInterface getCLI(ProcessedInput input) throws CLIProcessingException {
        List<String> names = input.getCommandNames();
        if (names.isEmpty()) {
            return null;
        }
        CLICommand command = commands.get(names.get(0));
        for (int i = 1; command != null && i < names.size(); i++) {
            CLICommand sub = command.getSubcommand(names.get(i));
            if (sub != null) {
                sub.setParentCommand(command);
            }
            command = sub;
        }
        if (command == null) {
            return null;
        }
        try {
            Constructor<?> ctor = command.getCommandClass().getDeclaredConstructor(ProcessedInput.class, CLICommand.class);
            ctor.setAccessible(true);
            return (CLIInterface) ctor.newInstance(input, command);
        } catch (InvocationTargetException e) {
            throw new CLIProcessingException("Could not start the handler of " + input.getCommandName(), e.getCause());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new CLIProcessingException("No handler for " + input.getCommandName(), e);
        }
    }

    /** The usage of the whole program: each top-level command with its short usage. */
    public synchronized String getUsage(boolean showInvisible) {
        StringBuilder sb = new StringBuilder("Usage: <command> [<subcommand> ...] [-param value ...] [-json]\n\nCommands:\n");
        for (CLICommand command : commands.values()) {
            if (showInvisible || !command.isUsageInVisible()) {
                sb.append("\t").append(command.getCommandName()).append("\n");
            }
        }
        return sb.toString();
    }
}
