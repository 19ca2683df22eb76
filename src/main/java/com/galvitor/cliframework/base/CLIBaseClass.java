package com.galvitor.cliframework.base;

import com.google.common.collect.ImmutableMap;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.proto.Security;
import com.sun.security.auth.module.UnixSystem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.LongStream;

/**
 * The base of every command handler: reads and checks the parameters that the command declares,
 * and tells who runs it.
 */
public abstract class CLIBaseClass implements CLIInterface {

    /** The version of the output the commands give; every version renders alike. */
    public static final int CURRENT_VERSION = 1;

    /** The -cluster parameter that many commands take. */
    protected static final Map<String, BaseInputParameter> clusterParams =
            new ImmutableMap.Builder<String, BaseInputParameter>()
                    .put("cluster", new TextInputParameter("cluster", "cluster name", false, null))
                    .build();

    protected CLICommand cliCommand;
    protected ProcessedInput input;
    protected CommandOutput output = new CommandOutput(new CommandOutput.OutputHierarchy());
    /** Set where the command runs inside a server rather than for a user. */
    protected boolean isServerCall;
    protected Integer version = CURRENT_VERSION;

    public CLIBaseClass(ProcessedInput input, CLICommand cliCommand) {
        this.input = input;
        this.cliCommand = cliCommand;
    }

    public abstract CommandOutput executeRealCommand() throws CLIProcessingException;

    /** Runs the command when its input is valid; otherwise gives back the input's errors. */
    @Override
    public CommandOutput executeCommand() throws CLIProcessingException {
        if (!validateInput()) {
            return output;
        }
        return executeRealCommand();
    }

    @Override
    public CLICommand getCLICommand() {
        return cliCommand;
    }

    @Override
    public String getCommandUsage() {
        return cliCommand.getUsageFromParametersOfCommandsTree();
    }

    public ProcessedInput getInput() {
        return input;
    }

    public Integer getVersion() {
        return version;
    }

    /**
     * The values of each declared parameter must be of its type; each required one without a
     * default must be given. Every fault found is added to the output as an error.
     */
    @Override
    public boolean validateInput() {
        CommandOutput.OutputHierarchy out = output.getOutput();
        int errors = out.getOutputErrors().size();
        Map<String, CLIInterface.Parameter> declared = cliCommand.getParameters();
        for (ProcessedInput.Parameter given : input.getAllParameters().values()) {
            CLIInterface.Parameter param = declared.get(given.getParamName());
            if (param == null) {
                // some commands read parameters they don't declare, as text
                continue;
            }
            // a text parameter given alone is present, with an empty value
            if (isParamValueEmpty(given.getParamName()) && param.isValueRequired() && !(param instanceof TextInputParameter)) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                        "Parameter " + param.getName() + " needs a value").setField(param.getName()));
            }
            for (String value : given.getParamValues()) {
                if (value.isEmpty()) {
                    continue;
                }
                try {
                    param.parseValue(value);
                } catch (IllegalArgumentException e) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid value "
                            + value + " for parameter " + param.getName() + ": " + e.getMessage())
                            .setField(param.getName()).setFieldValue(value));
                }
            }
        }
        for (CLIInterface.Parameter param : declared.values()) {
            if (param.isRequired() && param.getDefaultValue() == null && !isParamPresent(param.getName())) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(22,
                        "Required parameter missing: " + param.getName()).setField(param.getName()));
            }
        }
        return out.getOutputErrors().size() == errors;
    }

    /**
     * Given as a parameter, or, where the command declares no parameter of that name, typed as one
     * of the command's words below its top-level group ("status" in "usage export status"; not
     * "replica" in "table replica add", whose -replica is a parameter).
     */
    public boolean isParamPresent(String name) {
        List<String> words = input.getCommandNames();
        return input.getParameterByName(name) != null || !cliCommand.getParameters().containsKey(name)
                && words.subList(Math.min(1, words.size()), words.size()).contains(name);
    }

    /** Given with no value, or with an empty one. */
    public boolean isParamValueEmpty(String name) {
        ProcessedInput.Parameter given = input.getParameterByName(name);
        return given == null || given.getParamValues().get(0).isEmpty();
    }

    /**
     * The index-th value given for the parameter, read in its declared type; the declared default
     * where none is given; true for a flag given alone, and empty text for a text parameter.
     */
    public Object getParamObjectValue(String name, int index) throws CLIProcessingException {
        CLIInterface.Parameter param = cliCommand.getParameters().get(name);
        ProcessedInput.Parameter given = input.getParameterByName(name);
        if (given == null) {
            return param == null ? null : param.getDefaultValue();
        }
        List<String> values = given.getParamValues();
        if (isParamValueEmpty(name)) {
            return param instanceof TextInputParameter ? "" : param != null && !param.isValueRequired() ? Boolean.TRUE : null;
        }
        if (index >= values.size()) {
            return null;
        }
        try {
            return param == null ? values.get(index) : param.parseValue(values.get(index));
        } catch (IllegalArgumentException e) {
            throw new CLIProcessingException("Invalid value " + values.get(index)
                    + " for parameter " + name, e);
        }
    }

    public String getParamTextValue(String name, int index) throws CLIProcessingException {
        Object value = getParamObjectValue(name, index);
        if (value == null) {
            return null;
        }
        ProcessedInput.Parameter given = input.getParameterByName(name);
        if (given != null && index < given.getParamValues().size()) {
            return given.getParamValues().get(index);
        }
        return String.valueOf(value);
    }

    /** The parameter's value as a number; 0 where it is neither given nor has a default. */
    private Number getNumberValue(String name, int index) throws CLIProcessingException {
        Object value = getParamObjectValue(name, index);
        if (value == null) {
            return 0;
        }
        return value instanceof Number ? (Number) value : Long.valueOf(value.toString().trim());
    }

    public int getParamIntValue(String name, int index) throws CLIProcessingException {
        return getNumberValue(name, index).intValue();
    }

    public long getParamLongValue(String name, int index) throws CLIProcessingException {
        return getNumberValue(name, index).longValue();
    }

    /** false where the parameter is neither given nor has a default. */
    public boolean getParamBooleanValue(String name, int index) throws CLIProcessingException {
        Object value = getParamObjectValue(name, index);
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString().trim());
    }

    public Date getParamDateValue(String name, int index) throws CLIProcessingException {
        return (Date) getParamObjectValue(name, index);
    }

    /** The parameter's value where given, else the default passed here. */
    public boolean getBooleanParam(String name, boolean defaultValue) throws CLIProcessingException {
        return isParamPresent(name) ? getParamBooleanValue(name, 0) : defaultValue;
    }

    /** The name, in list output, of what the command acts on; a command that names one overrides this. */
    public String entityName() {
        return null;
    }

    /** The login name of the user who runs the command. */
    public String getUserLoginId() throws CLIProcessingException {
        return new UnixSystem().getUsername();
    }

    public long getUserId() {
        return new UnixSystem().getUid();
    }

    /** The user's primary group, then the others it belongs to. */
    public long[] getGIds() {
        UnixSystem user = new UnixSystem();
        return LongStream.concat(LongStream.of(user.getGid()), LongStream.of(user.getGroups()))
                .distinct().toArray();
    }

    /**
     * The key a request to a cluster goes out with: the server's own for a server call, else none
     * (the user's ticket). The cluster is accepted and not used.
     */
    public Security.ServerKeyType getKeyType(String cluster, boolean isServerCall) {
        return isServerCall ? Security.ServerKeyType.ServerKey : null;
    }

    /** The cluster operations the user may do, as the credentials carry them (0 for none). */
    public long getUserClusterOps() {
        return getUserCredentials().getCapabilities().getClusterOpsMask();
    }

    /** Who runs the command, as the cluster's servers are told. */
    public Security.CredentialsMsg getUserCredentials() {
        UnixSystem user = new UnixSystem();
        Security.CredentialsMsg.Builder creds = Security.CredentialsMsg.newBuilder()
                .setUid((int) user.getUid()).setUserName(user.getUsername());
        for (long gid : getGIds()) {
            creds.addGids((int) gid);
        }
        return creds.build();
    }

    /**
     * Runs a command line through the shell on this machine and gives back what it printed; it is
     * stopped after the timeout.
     */
    public byte[] executeSimpleSHHCommand(long timeoutMs, String command) throws CLIProcessingException {
        try {
            Process process = new ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true).start();
            ByteArrayOutputStream printed = new ByteArrayOutputStream();
            Thread reader = new Thread(() -> {
                try (InputStream in = process.getInputStream()) {
                    in.transferTo(printed);
                } catch (IOException e) {
                    // the process went away; what it printed so far stays
                }
            });
            reader.start();
            if (!process.waitFor(timeoutMs, TimeUnit.MILLISECONDS)) {
                process.destroyForcibly();
                throw new CLIProcessingException("Command timed out after " + timeoutMs + " ms: " + command);
            }
            reader.join();
            return printed.toByteArray();
        } catch (IOException e) {
            throw new CLIProcessingException("Could not run " + command, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CLIProcessingException("Interrupted while running " + command, e);
        }
    }
}
