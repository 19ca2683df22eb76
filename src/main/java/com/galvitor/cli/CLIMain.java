package com.galvitor.cli;

import com.galvitor.cliframework.base.CLICommandFactory;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;

import java.io.PrintStream;

/**
 * The program's start: runs the command that the command line names and prints its output, as
 * text or, with -json, as JSON. Exits non-zero where the command is unknown, its input is invalid
 * or it reports an error.
 */
public class CLIMain {

    public static void main(String[] args) {
        System.exit(run(args, System.out));
    }

    static int run(String[] args, PrintStream out) {
        MapRCLIRegistry.getInstance().register();
        ProcessedInput input = new ProcessedInput(args);
        boolean json = input.removeParameter("json") != null;
        CLICommandFactory factory = CLICommandFactory.getInstance();
        try {
            CLIInterface cli = factory.getCLI(input);
            if (cli == null) {
                if (!input.getCommandNames().isEmpty()) {
                    out.println("Unknown command: " + input.getCommandName());
                }
                out.print(factory.getUsage(false));
                return 1;
            }
            if (!cli.validateInput()) {
                // running it again gives back the errors that validation found, once each
                cli.executeCommand().getOutput().getOutputErrors().stream()
                        .map(Object::toString).distinct().forEach(out::println);
                String usage = cli.getCommandUsage();
                out.print(usage.endsWith("\n") ? usage : usage + "\n");
                return 1;
            }
            CommandOutput output = cli.executeCommand();
            out.print(json ? output.toPrettyString() + "\n" : output.toString());
            return output.getOutput() == null || output.getOutput().getOutputErrors().isEmpty() ? 0 : 1;
        } catch (CLIProcessingException e) {
            out.println("ERROR: " + e.getMessage());
            return 1;
        }
    }
}
