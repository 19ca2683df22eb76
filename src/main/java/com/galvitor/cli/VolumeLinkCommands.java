/*
 * Runs the create and remove leaf commands of a "link" command group, which make or delete a
 * volume link at a file-system path. executeRealCommand dispatches by command name. Each handler
 * checks its parameters in turn and on the first problem adds an OutputError with a numeric code
 * and returns. Otherwise it calls the shared file system object and turns a nonzero result into an
 * error entry. Create also looks the volume up first and refuses volumes that are unmounted or are
 * mirrors. Exceptions from the file system call become error 10003 in the output, while other
 * exceptions are wrapped in CLIProcessingException by the dispatcher.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.cldb.proto.CLDBProto;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class VolumeLinkCommands extends CLIBaseClass implements CLIInterface {

    private static final Logger LOG = Logger.getLogger(VolumeLinkCommands.class);

    /**
     * Parameter keys used both in the command definitions below and in the handlers' lookups.
     */
    public final static String VOLUMELINK_NAME_PARAM_NAME = "volume";
    public final static String VOLUMELINK_PATH_PARAM_NAME = "path";
    public final static String VOLUMELINK_TYPE_PARAM_NAME = "type";
    /**
     * Registered below as a BooleanInputParameter with default 0 and setInvisible(true). The
     * handler reads it only when present and otherwise uses false.
     */
    public final static String VOLUMELINK_HIDDEN_PARAM_NAME = "hidden";

    public final static String volumeLinkCreateUsage =
        "volume link" +
            " -volume name -path path" +
            " [-type writeable|mirror]" +
            "[-cluster clustername]";

    public static String volumeLinkRemoveUsage =
        "volume link remove" +
            " -link";

    /**
     * Binds "create" to this class on top of VolumeCommands.baseParams. ImmutableMap.Builder.build
     * throws if any key here also appears in baseParams.
     */
    static final CLICommand volumeLinkCreateCommand =
        new CLICommand(
            "create",
            "usage : " + volumeLinkCreateUsage,
            VolumeLinkCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                .putAll(VolumeCommands.baseParams)

                .put(VOLUMELINK_NAME_PARAM_NAME,
                    new TextInputParameter(VOLUMELINK_NAME_PARAM_NAME, "volume", true, null))
                .put(VOLUMELINK_TYPE_PARAM_NAME,
                    new TextInputParameter(VOLUMELINK_TYPE_PARAM_NAME, "type <writeable|mirror>", true, null))
                .put(VOLUMELINK_PATH_PARAM_NAME,
                    new TextInputParameter(VOLUMELINK_PATH_PARAM_NAME, "path", true, null))
                .put(VOLUMELINK_HIDDEN_PARAM_NAME,
                    new BooleanInputParameter(VOLUMELINK_HIDDEN_PARAM_NAME, "hidden", false, 0).setInvisible(true))
                .build(),
            null)
            .setShortUsage(volumeLinkCreateUsage);

    /**
     * Binds "remove" to this class. Beyond baseParams it takes only the path parameter.
     */
    static final CLICommand volumeLinkRemoveCommand =
        new CLICommand(
            "remove",
            "usage : " + volumeLinkRemoveUsage,
            VolumeLinkCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                .putAll(VolumeCommands.baseParams)

                .put(VOLUMELINK_PATH_PARAM_NAME,
                    new TextInputParameter(VOLUMELINK_PATH_PARAM_NAME, "vollink", true, null))
                .build(),
            null)
            .setShortUsage(volumeLinkRemoveUsage);

    /**
     * Groups create and remove under "link". The group node is bound to CLIUsageOnlyCommand rather
     * than this class.
     */
    public static CLICommand VolumeLinkCommands =
        new CLICommand("link",
            "link",
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand[]{volumeLinkCreateCommand,volumeLinkRemoveCommand})
            .setShortUsage("link [create|remove]");
    
    public VolumeLinkCommands(ProcessedInput input, CLICommand cliCommand) throws CLIProcessingException {
        super(input, cliCommand);
    }

    /**
     * Validation failures come back inside the CommandOutput, and only exceptions that escape a
     * handler are wrapped. Any other command name returns a text output with a failure message
     * instead of null.
     */
    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {

        if (cliCommand.getCommandName().equalsIgnoreCase("create")) {
            try {
                return volumeLinkCreate();
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        } else if (cliCommand.getCommandName().equalsIgnoreCase("remove")) {
            try {
                return volumeLinkRemove();
            } catch (Exception e) {
                throw new CLIProcessingException("Send request Exception", e);
            }
        }

        // We should never reach here
        return new TextCommandOutput("Volume link command failed".getBytes());
    }

    CommandOutput volumeLinkRemove() throws CLIProcessingException {

        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);

        // The path must be non-null and fully match /.+, meaning a slash followed by at least one
        // more character. Both "/" and "a/b" give error 22 with the field and value set. Unlike
        // create, the path is not trimmed first.
        String path = getParamTextValue(VOLUMELINK_PATH_PARAM_NAME, 0);
        if (path == null || path.isEmpty() || !path.matches("/.+")) {
            out.addError(
                new OutputError(22, "Invalid link")
                    .setField(VOLUMELINK_PATH_PARAM_NAME)
                    .setFieldValue(path)
                );
            return output;
        }

        // cluster stays null when not given. A given name is checked through CLDBRpcCommonUtils
        // before any file system call, and a rejected one gives error 133.
        String cluster = null;
        if (isParamPresent("cluster")) {
            cluster = getParamTextValue("cluster", 0);
            if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(cluster)) {
                out.addError(new OutputError(133, "Invalid cluster: " + cluster));
                return output;
            }
        }

        MapRFileSystem fs = MapRCliUtil.getMapRFileSystem();
        try {
            // A nonzero return is used both as the output error code and, through Errno.toString,
            // in the message. On success the output carries no error and no message node.
            int error = fs.deleteVolLink(cluster, path);
            if (error != 0) {
                out.addError(
                    new OutputError(error, "Failed to remove vollink " + path + ", error: " + Errno.toString(error))
                    );
            }
            return output;
        } catch (Exception e) {
        	out.addError(
                    new OutputError(10003,"Failed to remove vollink " + path)
                    );
            return output;
        }
    }

    CommandOutput volumeLinkCreate() throws CLIProcessingException {

        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);

        // The value is trimmed before the empty check, so a name of only spaces is rejected with
        // error 22.
        String name = getParamTextValue(VOLUMELINK_NAME_PARAM_NAME, 0).trim();
        if (name.isEmpty()) {
            out.addError(
                new OutputError(22, "Invalid volume name")
                    .setField(VOLUMELINK_NAME_PARAM_NAME)
                    .setFieldValue(name)
                );
            return output;
        }

        String path = getParamTextValue(VOLUMELINK_PATH_PARAM_NAME, 0).trim();
        // The same /.+ rule as remove, applied after trimming: " /a " becomes "/a" and passes,
        // while "a" fails.
        if (path.isEmpty() || !path.matches("/.+")) {
            out.addError(
                new OutputError(22, "Invalid link")
                    .setField(VOLUMELINK_PATH_PARAM_NAME)
                    .setFieldValue(path)
                );
            return output;
        }

        String type = getParamTextValue(VOLUMELINK_TYPE_PARAM_NAME, 0).trim();
        // The type is accepted in any letter case, such as "Mirror". The spelling as given is kept
        // and compared again when the link is created.
        if (type.trim().isEmpty() || !(type.equalsIgnoreCase("writeable") || type.equalsIgnoreCase("mirror"))) {
            out.addError(
                new OutputError(22, "Invalid type, should be writeable OR mirror")
                    .setField(VOLUMELINK_TYPE_PARAM_NAME)
                    .setFieldValue(type)
                );
            return output;
        }

        boolean hidden = false;
        if (isParamPresent(VOLUMELINK_HIDDEN_PARAM_NAME)) {
            hidden = getParamBooleanValue(VOLUMELINK_HIDDEN_PARAM_NAME, 0);
        }

        String cluster = null;
        if (isParamPresent("cluster")) {
            cluster = getParamTextValue("cluster", 0);
            if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(cluster)) {
                out.addError(new OutputError(133, "Invalid cluster: " + cluster));
                return output;
            }
        }

        // Looks the volume up by name on the chosen cluster with the caller's credentials.
        // isServerCall is inherited from the base class.
        CLDBProto.VolumeLookupResponse resp = VolumeCommands.volumeLookup(
            cluster,
            getUserCredentials(),
            name,
            0,
            null,
            isServerCall
            );
        // A nonzero lookup status is reported as error 22, with the status only in the message
        // text. The file system errors below use the status itself as the code.
        if (resp.getStatus() != 0) {
            out.addError(
                new OutputError(22, "Could not fetch volume info for volume " + name + ", error: " + Errno.toString(resp.getStatus()))
                );
            return output;
        }

        // Mounted is checked before mirror, so an unmounted mirror volume is reported as not
        // mounted.
        CLDBProto.VolumeProperties vProps = resp.getVolInfo().getVolProperties();
        if (!vProps.getMounted()) {
            out.addError(
                new OutputError(22, "Can only create vol-links to mounted and non-mirror volumes. Volume " + name + " is not mounted")
                );
            return output;
        }

        if (vProps.getIsMirrorVol()) {
            out.addError(
                new OutputError(22, "Can only create vol-links to mounted and non-mirror volumes. Volume " + name + " is a mirror volume")
                );
            return output;
        }

        MapRFileSystem fs = MapRCliUtil.getMapRFileSystem();
        try {
            // Derived from the type in any letter case: "writeable" gives true and "mirror" gives
            // false.
            boolean writeable = type.equalsIgnoreCase("writeable");
            // The link path is wrapped in a Hadoop Path, and hidden is false unless the hidden
            // parameter was given.
            int error = fs.createVolLink(cluster, name, new Path(path), writeable, hidden);
            if (error != 0) {
                out.addError(
                    new OutputError(error, "Failed to create vollink " + name + ", error: " + Errno.toString(error))
                    );
            }
            return output;
        } catch (Exception e) {
            out.addError(
                new OutputError(10003, "Failed to create vollink " + name)
                );
            return output;
        }
    }

}
