package com.galvitor.cli;

import com.galvitor.cli.common.JobExecutor;
import com.galvitor.cliframework.base.CLICommandFactory;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The program's start: runs the command that the command line names and prints its output, as
 * text (without its table's header line with -noheader) or, with -json, as JSON. Exits non-zero
 * where the command is unknown, its input is invalid or it reports an error.
 */
public class CLIMain {

    public static void main(String[] args) throws InterruptedException {
        int exit = run(args, System.out);
        // a copy job that the command started ends before the program does
        JobExecutor.getExecutorService().shutdown();
        JobExecutor.getExecutorService().awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        System.exit(exit);
    }

    static int run(String[] args, PrintStream out) {
        MapRCLIRegistry.getInstance().register();
        // -json and -noheader are the program's own options: they reach no command, nor the words
        // one hands on
        List<String> words = new ArrayList<>(Arrays.asList(args));
        boolean json = words.removeIf("-json"::equals);
        boolean header = !words.removeIf("-noheader"::equals);
        ProcessedInput input = new ProcessedInput(words.toArray(new String[0]));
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
            if (output == null) {
                // the handler found no reply and has logged why
                return 1;
            }
            String shown = json ? CommandOutput.toPrettyStringStatic(output.toJSONString()) : output.toString(header);
            out.print(shown.isEmpty() || shown.endsWith("\n") ? shown : shown + "\n");
            return output.getOutput() == null || output.getOutput().getOutputErrors().isEmpty() ? 0 : 1;
        } catch (CLIProcessingException e) {
            out.println("ERROR: " + e.getMessage());
            return 1;
        }
    }
}
