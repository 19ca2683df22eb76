/*
 * Runs the create and restore leaf commands of a "dump" command group by building an argument list
 * from the parsed CLI parameters and starting an external program through ProcessBuilder.
 * executeRealCommand first calls init to fetch the caller's credentials, then picks the handler by
 * command name. Each handler reports a bad or missing parameter as an error in its CommandOutput
 * and returns early. Otherwise it starts the child process, reads its merged output to the end,
 * waits for it, and turns a nonzero exit status into CLIProcessingException. The static CLICommand
 * fields declare each subcommand's parameters on top of VolumeCommands.baseParams and group both
 * subcommands under dumpCommands.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.proto.Security;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class VolumeDumpFileCommands extends CLIBaseClass implements CLIInterface {

    private static final Logger LOG = Logger.getLogger(VolumeDumpFileCommands.class);

    /**
     * Parameter keys shared by the CLICommand definitions below and the
     * isParamPresent/getParamTextValue lookups in the handlers, so renaming one changes the flag
     * users type and the key both sides look up.
     */
    public final static String VOLUME_PARAM_NAME = "name";

    public final static String DUMP_FILE_NAME = "dumpfile";

    public final static String START_VOLUME_POINT_NAME = "s";

    public final static String END_VOLUME_POINT_NAME = "e";

    public final static String DUMP_FILE_ON_STDOUT = "o";

    public final static String DUMP_FILE_FROM_STDIN = "i";

    public final static String CREATE_NEW_VOLUME = "n";

    /**
     * The value of this parameter is passed unchanged as the argument of -full on restore; when it
     * is absent the handler uses the string "false".
     */
    public final static String FULL_VOLUME_RESTORE = "full";

    /**
     * Set by init on every executeRealCommand call, before either handler runs.
     */
    Security.CredentialsMsg srcCreds;

    Security.CredentialsMsg dstCreds;

    public VolumeDumpFileCommands(ProcessedInput input,
            CLICommand cliCommand) {
        super(input, cliCommand);
    }

    /**
     * Dispatches on the command name, ignoring case. Any exception from a handler, including the
     * CLIProcessingException it throws for a failed child process, is wrapped in a new
     * CLIProcessingException with the cause attached. A name other than create or restore returns
     * null.
     */
    public CommandOutput executeRealCommand() throws CLIProcessingException {

        if (LOG.isDebugEnabled()) {
            LOG.debug("ExecuteRealCommand" + cliCommand.getCommandName());
        }
        // init runs before dispatch, so credentials are fetched even when the handler then rejects
        // its parameters.
        init();
        if (cliCommand.getCommandName().equalsIgnoreCase("create")) {
            try {
                return createDump();
            } catch (Exception e) {
                throw new CLIProcessingException("Create dump Exception ", e);
            }
        } else if (cliCommand.getCommandName().equalsIgnoreCase("restore")) {
            try {
                return restoreDump();
            } catch (Exception e) {
                throw new CLIProcessingException("Restore dump Exception", e);
            }
        }
        return null;
    }

    // Call dumpclient using the processbuilder class
    private CommandOutput createDump() throws CLIProcessingException {
        // The CommandOutput holds the hierarchy object, so errors and message nodes added to out
        // later appear in the returned output.
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);
        // The optional start point, end point and cluster are null when absent, and a null value
        // keeps the matching flag off the command line below.
        String startPointName =
            isParamPresent(START_VOLUME_POINT_NAME) ? getParamTextValue(START_VOLUME_POINT_NAME, 0)
                    : null;
        String endPointName =
            isParamPresent(END_VOLUME_POINT_NAME) ? getParamTextValue(END_VOLUME_POINT_NAME, 0)
                    : null;
        String clusterName =
            isParamPresent("cluster") ? getParamTextValue("cluster", 0)
                    : null;
        // Unlike the optional values above, name and dumpfile are read without a presence check.
        String volumeName = getParamTextValue(VOLUME_PARAM_NAME, 0);
        String dumpFile = getParamTextValue(DUMP_FILE_NAME, 0);

        String dumpDir = null;
        // A relative dumpfile is resolved against the JVM's working directory from user.dir:
        // "vol.dump" run from /home/u becomes /home/u/vol.dump. A value with a leading slash is
        // kept as given.
        if(dumpFile.startsWith("/")){
        	dumpDir = dumpFile;
        }else{
        	dumpDir = System.getProperty("user.dir")+"/"+dumpFile;
        	LOG.debug("No directory specified in the command, dump file path "+dumpDir);
        }

        
        // -o is accepted by the parameter map but rejected here with error 10002 before any
        // process starts, so create always writes to a file.
        if (isParamPresent(DUMP_FILE_ON_STDOUT)) {
            LOG.error("o param not valid. Cannot output dump to stdout.");
            out.addError(new OutputHierarchy.OutputError(
                10002,
                "o param not valid. Cannot output dump to stdout"));
            return output;
        }
        
        LOG.info("Creating dumpfile for volume " + volumeName+" with file name "+dumpDir);
        // prepare the java process builder command

        List<String> command = new ArrayList<String>();
        // Each argument is a separate list element and no shell is involved, so ProcessBuilder
        // passes names containing spaces unchanged, with no quoting.
        command.add("/opt/mapr/bin/dumpclient");
        command.add("volume");
        command.add("dump");
        command.add("create");
        command.add("-name");
        command.add(volumeName);
        command.add("-dumpfile");
        command.add(dumpDir);
        // Each optional flag is appended together with its value, after the fixed arguments, and
        // only when the value is set.
        if(startPointName != null){
        	command.add("-s");
        	command.add(startPointName);
        }
        if(endPointName != null){
        	command.add("-e");
        	command.add(endPointName);
        }
        if(clusterName != null){
        	command.add("-cluster");
        	command.add(clusterName);
        }
        
        ProcessBuilder builder = new ProcessBuilder(command);
        // Merging stderr into stdout lets a single read loop drain both streams, so the child
        // cannot block on a full stderr pipe while this thread waits.
        builder.redirectErrorStream(true);
        Process p = null;
        try {
            p = builder.start();
            // drain the process output, stderr merged in; it is not shown to the user
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String s = null;
            // The loop reads to end of stream before waitFor is called. Waiting first could stall
            // if the child fills its output pipe. The lines read are discarded.
            while ((s = stdInput.readLine()) != null) {
                if (s.trim().isEmpty()) {
                }
            }

            int status = p.waitFor();

            // A nonzero status is thrown inside the try, then wrapped again by the catch below and
            // once more by executeRealCommand.
            if(status != 0){
            	throw new CLIProcessingException("Dump creation failed ");
            }
            
        } catch (Exception e) {
            throw new CLIProcessingException("Dump creation failed ", e);
        } finally {
            // Runs whether or not the try succeeded, and ends the child if reading or waiting
            // threw before it exited.
            if (p != null) {
                p.destroy();
            }
        }

        LOG.debug("Volume dump file " + dumpDir + " created for volume " + volumeName);
        // Reached only when the child exited with status 0.
        out.addNode(new OutputNode("message", "Successfully created dump for volume "
                + volumeName));

        return output;
    }

    // Call maprcli using the processbuilder class
    private CommandOutput restoreDump() throws CLIProcessingException {

        CommandOutput output = new CommandOutput();
        OutputHierarchy oh = new OutputHierarchy();
        output.setOutput(oh);
        // Unlike create, name is checked for presence here, and a missing one gives error 10002 in
        // the output instead of an exception.
        String volumeName =
            isParamPresent(VOLUME_PARAM_NAME) ? getParamTextValue(VOLUME_PARAM_NAME, 0)
                    : null;

        if (volumeName == null) {
            LOG.error("Missing Volume Name Param");
            oh.addError(new OutputHierarchy.OutputError(
                10002,
                "Missing Volume Name Param"));
            return output;

        }

        String clusterName =
                isParamPresent("cluster") ? getParamTextValue("cluster", 0)
                        : null;
        
        // -i is rejected the same way -o is on create, so restore always reads the dump from the
        // named file.
        if (isParamPresent(DUMP_FILE_FROM_STDIN)) {
            LOG.error("i param not valid. Cannot read dump from stdin.");
            oh.addError(new OutputHierarchy.OutputError(
                10002,
                "i param not valid. Cannot read dump from stdin"));
            return output;

        }

        // create the volume if it doesn't exist
        String createNewVolume =
            isParamPresent(CREATE_NEW_VOLUME) ? "-n" : null;

        // Unlike create, a relative dumpfile is passed through unchanged. The child resolves it
        // against its working directory, which ProcessBuilder inherits from this JVM when none is
        // set.
        String dumpFile = null;

        if (isParamPresent(DUMP_FILE_NAME)) {
            dumpFile = getParamTextValue(DUMP_FILE_NAME, 0);
        } else {
            LOG.error("dumpfile param required.");
            oh.addError(new OutputHierarchy.OutputError(
                10002,

                "dumpfile param required."));
            return output;

        }
        
        // The value is passed as given, with no check for true or false. The "false" default means
        // -full always has an argument.
        String isFullVolumeRestore = isParamPresent(FULL_VOLUME_RESTORE) ? getParamTextValue(FULL_VOLUME_RESTORE, 0)
                : "false";
            
        LOG.info("Restoring volume " + volumeName + " for dumpFile " + dumpFile);

        List<String> command = new ArrayList<String>();
        // The program name has no directory, so it is looked up on this process's PATH, unlike the
        // absolute program path used by create.
        command.add("maprcli");
        command.add("volume");
        command.add("dump");
        command.add("restore");
        command.add("-name");
        command.add(volumeName);
        if(clusterName != null){
        	command.add("-cluster");
        	command.add(clusterName);
        }
        command.add("-dumpfile");
        command.add(dumpFile);
        command.add("-full");
        command.add(isFullVolumeRestore);
        // -n is a bare flag. createNewVolume records only whether the n parameter is present, and
        // its text value is ignored.
        if(createNewVolume != null){
        	command.add("-n");
        }

        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectErrorStream(true);
        // The arguments are joined with trailing spaces for the debug log only; this string is
        // never executed.
        StringBuilder cmd = new StringBuilder();
        for (String str : builder.command()) {
            cmd.append(str).append(" ");
        }
        LOG.debug("Command: " + cmd);

        Process process = null;
        try {
            process = builder.start();
            // drain the process output, stderr merged in; it is not shown to the user
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line = null;
            // As in create, the merged output is read to end of stream before waitFor, and the
            // lines are discarded.
            while ((line = stdInput.readLine()) != null) {
                if (line.trim().isEmpty()) {
                }
            }

            int exitCode = process.waitFor();
            // The message includes the code, so exit 1 gives "Volume dump restore failed with exit
            // code 1". The catch below then wraps this exception again.
            if (exitCode != 0) {
                throw new CLIProcessingException("Volume dump restore failed with exit code "
                        + exitCode);
            }
        } catch (Exception e) {
            throw new CLIProcessingException("Dump creation failed", e);
        } finally {
            if (process != null) {
                process.destroy();
            }
        }

        LOG.info("Restored volume " + volumeName + " for dumpfile " + dumpFile);

        oh.addNode(new OutputNode("message", "Successfully restored volume "
                + volumeName));
        return output;
    }

    /**
     * Fetches credentials twice through getUserCredentials, once into srcCreds and once into
     * dstCreds. It is called once per executeRealCommand, before dispatch.
     */
    void init() throws CLIProcessingException {
        srcCreds = getUserCredentials();
        dstCreds = getUserCredentials();

    }

    /**
     * Short usage text attached to createDumpCommand through setShortUsage.
     */
    public final static String createDumpUsage =
        "volume dump create" +
            " [-s startvolumepoint name]" +
            " [-e endvolumepoint name]" +
            " [-o (for dumpfile on stdout)] " +
            " -name volumename" +
            " -dumpfile dumpfilename (ignored if -o specified) [-cluster clustername]";

    /**
     * Short usage text attached to restoreDumpCommand through setShortUsage.
     */
    public final static String restoreDumpUsage =
        "volume dump restore" +
         " [-i (read dumpfile from stdin)]"+
         " [-n (create new volume if volume doesn't exist)]" +
         " -name volumename" +
         " -dumpfile dumpfile (ignored if -i specified)"+
         "[-cluster clustername]";
         

    /**
     * Binds "create" to this class. ImmutableMap.Builder.build throws on duplicate keys, so none
     * of the keys added here may also appear in VolumeCommands.baseParams.
     */
    public final static CLICommand createDumpCommand =
        new CLICommand(
            "create",
            "",
            VolumeDumpFileCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                .putAll(VolumeCommands.baseParams)

                .put(START_VOLUME_POINT_NAME,
                    new TextInputParameter(
                        START_VOLUME_POINT_NAME,
                        "start volumepoint name",
                        false,
                        null))
                .put(END_VOLUME_POINT_NAME,
                    new TextInputParameter(
                        END_VOLUME_POINT_NAME,
                        "end volumepoint name",
                        false,
                        null))

                .put(DUMP_FILE_ON_STDOUT,
                    new TextInputParameter(
                        DUMP_FILE_ON_STDOUT,
                        "(generate dumpfile on stdout)",
                        false,
                        null))

                .put(DUMP_FILE_NAME,
                    new TextInputParameter(
                        DUMP_FILE_NAME,
                        "dumpfilename (not needed if -o is used)",
                        true,
                        null))

                .put(VOLUME_PARAM_NAME,
                    new TextInputParameter(VOLUME_PARAM_NAME,
                        "volumename",
                        true,
                        null))
                .build(),
            null)
            .setShortUsage(createDumpUsage);

    /**
     * Binds "restore" to this class, with the same duplicate-key rule as createDumpCommand. It
     * adds full, the only parameter whose absence the handler replaces with a non-null default.
     */
    public final static CLICommand restoreDumpCommand =
        new CLICommand(
            "restore",
            "",
            VolumeDumpFileCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                .putAll(VolumeCommands.baseParams)

                .put(DUMP_FILE_FROM_STDIN,
                    new TextInputParameter(
                        DUMP_FILE_FROM_STDIN,
                        "(read dumpfile from stdin)",
                        false,
                        null))

                .put(CREATE_NEW_VOLUME,
                    new TextInputParameter(
                        CREATE_NEW_VOLUME,
                        "(create new volume if it doesn't exist)",
                        false,
                        null))

                .put(DUMP_FILE_NAME,
                    new TextInputParameter(
                        DUMP_FILE_NAME,
                        "dumpfilename (not needed if -i is used)",
                        true,
                        null))

                .put(VOLUME_PARAM_NAME,
                    new TextInputParameter(VOLUME_PARAM_NAME,
                        "volumename",
                        true,
                        null))
                        
               .put(FULL_VOLUME_RESTORE,
                    new TextInputParameter(FULL_VOLUME_RESTORE,
                        "<true|false> (perform full volume restore, default:false)",
                        false,
                        null))
                .build(),
            null)
            .setShortUsage(restoreDumpUsage);

    /**
     * Both subcommands, in the order they are registered under dumpCommands.
     */
    public static CLICommand[] dumpCommandsArray = { createDumpCommand,restoreDumpCommand};

    /**
     * Groups create and restore under "dump". The group node itself is bound to
     * CLIUsageOnlyCommand, not to this class.
     */
    public static CLICommand dumpCommands =
        new CLICommand("dump",
            "dump",
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            dumpCommandsArray)
        .setShortUsage("dump [create|restore]");
}
