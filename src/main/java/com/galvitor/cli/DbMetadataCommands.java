/*
 * Implements the table metadata list and update sub-commands. Each runs through a FileclientRun
 * for the caller's login id, using a MapRDBMetadataMgr over a freshly obtained MapRFileSystem.
 * executeRealCommand validates input, reads the terse, verbose and includeall flags into fields,
 * rejects terse together with verbose, and dispatches by command name. list walks the metadata
 * entries and uses addTableEntry to emit one node per accessible table. update rescans from a root
 * path and reports how many entries changed. The flag fields must be assigned before dispatch,
 * because the node-building methods read them.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.cli.common.FileclientRun;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRFileStatus;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRTabletScanner;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.tables.MapRDBMetadataMgr;
import com.galvitor.fs.tables.MetadataEntry;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class DbMetadataCommands extends CLIBaseClass implements CLIInterface {
    private final static Logger LOG = Logger.getLogger(DbMetadataCommands.class);
    private static final String PATH_PARAM_NAME = "path";
    private static final String TERSE_PARAM_NAME = "terse";
    private static final String VERBOSE_PARAM_NAME = "verbose";
    private static final String INCLUDE_ALL_PARAM_NAME = "includeall";

    /**
     * All three flags are optional booleans that take no value; verbose and includeall are
     * additionally marked invisible.
     */
    public final static CLICommand listCommand = new CLICommand(
            "list",
            "usage: table metadata list",
            DbMetadataCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(TERSE_PARAM_NAME, new BooleanInputParameter(TERSE_PARAM_NAME,
                            "Prints only the table paths", false, null).setIsValueRequired(false))
                    .put(VERBOSE_PARAM_NAME, new BooleanInputParameter(VERBOSE_PARAM_NAME,
                            "Prints additional table properties", false, null).setIsValueRequired(false)
                            .setInvisible(true))
                    .put(INCLUDE_ALL_PARAM_NAME, new BooleanInputParameter(INCLUDE_ALL_PARAM_NAME,
                            "Prints all tables including which aren't accessible to the current user.",
                            false, null).setIsValueRequired(false).setInvisible(true))
                    .build(),
            null).setShortUsage("table metadata list");

    /**
     * The root path is optional; updateMetadata falls back to '/' when it is absent.
     */
    public final static CLICommand updateCommand = new CLICommand(
            "update",
            "usage: table metadata update",
            DbMetadataCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put(PATH_PARAM_NAME, new TextInputParameter(PATH_PARAM_NAME,
                            "Root path to scan and update. default: '/'", false, null))
                    .build(),
            null).setShortUsage("table metadata update");

    /**
     * Parent grouping list and update; it is bound to CLIUsageOnlyCommand, so this class runs only
     * for the two sub-commands.
     */
    public final static CLICommand metadataCommands = new CLICommand(
            "metadata",
            "metadata [list|update]",
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand[] {
                    listCommand,
                    updateCommand })
                    .setShortUsage("table metadata [list|update]");

    /**
     * Set in executeRealCommand before dispatch and read by addTableEntry and addEmptyNode to
     * choose which columns each row receives.
     */
    private boolean terse;
    private boolean verbose;
    private boolean includeAll;

    public DbMetadataCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        OutputHierarchy out = new OutputHierarchy();
        CommandOutput output = new CommandOutput();
        output.setOutput(out);
        if (!super.validateInput()) {
            return output;
        }

        // Flags are read after validation for both sub-commands; for update, which declares none
        // of them, the false defaults apply.
        terse = getBooleanParam(TERSE_PARAM_NAME, false);
        verbose = getBooleanParam(VERBOSE_PARAM_NAME, false);

        if (terse && verbose) {
            out.addError(new OutputError(22,
                    "'-terse' and '-verbose' can not be specified together."));
            return output;
        }

        // includeAll is consulted only when a table path cannot be accessed.
        includeAll = getBooleanParam(INCLUDE_ALL_PARAM_NAME, false);

        String commandName = cliCommand.getCommandName();
        String user = getUserLoginId();
        // A CLIProcessingException becomes error 22 and any other Exception becomes 10003, so no
        // Exception from the dispatch propagates out of this method.
        try {

            if (commandName.equalsIgnoreCase(listCommand.getCommandName())) {
                listMetadata(user, out);
            } else if (commandName.equalsIgnoreCase(updateCommand.getCommandName())) {
                updateMetadata(user, out);
            }
        } catch (CLIProcessingException e) {
            out.addError(new OutputError(22, e.getMessage()));
        } catch (Exception e) {
            out.addError(new OutputError(10003, e.getMessage()));
        }

        return output;
    }

    /**
     * The filesystem and metadata manager are closed by try-with-resources in reverse order of
     * opening. An IOException while reading entries is logged and added as error 22, and rows
     * already added stay in the output.
     */
    private void listMetadata(String user, final OutputHierarchy out)
            throws Exception {
        new FileclientRun(user) {
            @Override
            public void runAsProxyUser() throws CLIProcessingException, IOException {
                try (MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                        MapRDBMetadataMgr metadataMgr = new MapRDBMetadataMgr(mfs)) {
                    for (MetadataEntry entry : metadataMgr.getMetaDataEntries()) {
                        addTableEntry(mfs, entry, out);
                    }
                } catch (IOException e) {
                    LOG.error(e.getMessage(), e);
                    out.addError(new OutputError(22, e.getMessage()));
                }
            }
        };
    }

    /**
     * Validates the entry from metadata to ensure that the path exists and is a table, and adds
     * its properties to the output. Entries whose path can't be accessed are skipped, unless
     * all tables were requested, in which case they are shown with placeholder values.
     *
     * @param mfs
     *            {@link MapRFileSystem} instance to be used for accessing the filesystem
     * @param entry
     *            {@link MetadataEntry} to be validated and used
     * @param out
     *            {@link OutputHierarchy} to be used to add output
     */
    private void addTableEntry(MapRFileSystem mfs, MetadataEntry entry, OutputHierarchy out) {
        // Each entry's path is looked up again on the filesystem; a path that is not a table is
        // logged and skipped, and an IOException goes to the catch below.
        String tablePathStr = entry.getPath();
        try {
            Path tablePath = new Path(tablePathStr);
            MapRFileStatus fStatus = mfs.getMapRFileStatus(tablePath);

            if (!fStatus.isTable()) {
                LOG.warn("The path  " + tablePathStr + " is not a table. It will be skipped from the output");
                return;
            }

            OutputNode tableNode = new OutputNode();
            tableNode.addChild(new OutputNode("path", tablePathStr));
            // The node joins the output only after all of its values were read, so a later
            // failure leaves no partial row.

            // Add terse properties
            // If only path is needed, return now
            if (terse) {
                out.addNode(tableNode);
                return;
            }

            // The scanner yields every tablet. Each tablet counts as one region even when its
            // stats are missing, while the sizes grow only for tablets whose stat response carries
            // usage.
            MapRTabletScanner tabletScanner = mfs.getTabletScanner(tablePath, null, true, true);
            int numRegions = 0;
            long physicalSize = 0;
            long logicalSize = 0;

            Dbserver.TabletDesc nextTablet;
            while ((nextTablet = tabletScanner.next()) != null) {
                Dbserver.TabletStatResponse tsr = mfs.getTabletStat(tablePath, nextTablet.getFid());
                if (tsr != null && tsr.hasUsage()) {
                    Dbserver.SpaceUsage su = tsr.getUsage();
                    // Block counts become bytes at a fixed 8192 per block: 10 physical blocks add
                    // 81920 to physicalSize.
                    long blockSize = 8192;
                    physicalSize += su.getNumPhysicalBlocks() * blockSize;
                    logicalSize += su.getNumLogicalBlocks() * blockSize;
                }
                numRegions++;
            }

            tableNode.addChild(new OutputNode("numregions", numRegions));
            tableNode.addChild(new OutputNode("totallogicalsize", logicalSize));
            tableNode.addChild(new OutputNode("totalphysicalsize", physicalSize));
            tableNode.addChild(new OutputNode("owner", fStatus.getOwner()));

            // Add verbose properties
            if (verbose) {
                // fid and isCommitted come from the metadata entry itself, not from the filesystem
                // status.
                tableNode.addChild(new OutputNode("fid", entry.getFid()));
                tableNode.addChild(new OutputNode("isCommitted", entry.isCommitted()));
            }
            out.addNode(tableNode);

        } catch (IOException e) {
            if (includeAll) {
                addEmptyNode(tablePathStr, out);
            } else {
                LOG.debug("Cannot access the path " + tablePathStr + ". It will be skipped from the output.", e);
            }
        }
    }

    /**
     * The function adds properties with default names filling them with error value.
     *
     * @param tablePathStr
     *            the path for the table
     * @param out
     *            {@link OutputHierarchy} to be used to add output
     */
    private void addEmptyNode(String tablePathStr, OutputHierarchy out) {
        // Unlike addTableEntry, the node joins the output before its children are added. It uses
        // the same column names, with -1 for numbers and '---' for text, so placeholder rows carry
        // the same fields as real ones.
        OutputNode tableNode = new OutputNode();
        tableNode.addChild(new OutputNode("path", tablePathStr));
        out.addNode(tableNode);

        if (!terse) {
            tableNode.addChild(new OutputNode("numregions", -1));
            tableNode.addChild(new OutputNode("totallogicalsize", -1));
            tableNode.addChild(new OutputNode("totalphysicalsize", -1));
            tableNode.addChild(new OutputNode("owner", "---"));

            if (verbose) {
                tableNode.addChild(new OutputNode("fid", "---"));
                tableNode.addChild(new OutputNode("isCommitted", "---"));
            }
        }
    }

    private void updateMetadata(String user, final OutputHierarchy out)
            throws Exception {

        // Defaults to '/' when -path is not given; unlike the security-policy commands, a relative
        // path is not resolved against the user's home directory here.
        final String path = isParamPresent(PATH_PARAM_NAME) ?
                getParamTextValue(PATH_PARAM_NAME, 0) : "/";
                final Path rootPath = new Path(path);

                new FileclientRun(user) {
                    @Override
                    public void runAsProxyUser() throws CLIProcessingException, IOException {
                        try (MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                                MapRDBMetadataMgr metadataMgr = new MapRDBMetadataMgr(mfs)) {
                            // The returned count of added or updated entries is reported as a
                            // message; on an IOException only the error is recorded, with no
                            // message.
                            int numEntries = metadataMgr.update(rootPath);
                            out.addMessage(numEntries + " entries were added or updated in table metadata.");
                        } catch (IOException e) {
                            LOG.error(e.getMessage(), e);
                            out.addError(new OutputError(22, e.getMessage()));
                        }
                    }
                };
    }
}
