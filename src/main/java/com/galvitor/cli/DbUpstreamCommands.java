/*
 * Implements the table upstream add, list and remove subcommands. Three CLICommand definitions are
 * built in a static block and grouped under upstreamCommands. At run time executeRealCommand
 * validates input, matches the invoked command name and passes an output hierarchy to addUpstream,
 * listUpstream or removeUpstream. Each of those resolves its paths for the login user and does its
 * filesystem work in an anonymous FileclientRun created for that user. On success it moves the
 * table to the top of the user's recent list; on an IOException it asks the list manager to drop
 * the entry if the table no longer exists, and the failure is reported in the output as an error
 * with code 10003.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.galvitor.baseutils.BinaryString;
import com.galvitor.cli.common.FileclientRun;
import com.galvitor.cli.marlin.RecentStreamsListManagers;
import com.galvitor.cli.marlin.StreamsCommands;
import com.galvitor.cli.table.RecentTablesListManager;
import com.galvitor.cli.table.RecentTablesListManagers;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.tables.TableProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

/**
 * Each instance serves one invocation. The framework passes the parsed input and the matched
 * CLICommand, and the name of that command decides which action runs.
 */
public class DbUpstreamCommands extends CLIBaseClass implements CLIInterface {
    private static final Logger LOG = Logger.getLogger(DbUpstreamCommands.class);
    public static final String COLUMNS_PARAM_NAME = "columns";
    public static final String OUTPUT_PARAM_NAME = "output";
    public static final String START_PARAM_NAME = "start";
    public static final String LIMIT_PARAM_NAME = "limit";
    private static final String PATH_PARAM_NAME = "path";
    private static final String UPSTREAM_PARAM_NAME = "upstream";
    private static final String PAUSED_PARAM_NAME = "paused";

    private static final CLICommand listCommand;
    private static final CLICommand addCommand;
    private static final CLICommand removeCommand;

    static {
        // Only path is required for list. The hidden columns, output, start and limit parameters
        // fall back to all, verbose, 0 and Integer.MAX_VALUE when the user omits them.
        listCommand = new CLICommand(
                "list",
                "usage: table upstream list -path <tablepath>",
                DbUpstreamCommands.class,
                CLICommand.ExecutionTypeEnum.NATIVE,
                new ImmutableMap.Builder()
                        .put(PATH_PARAM_NAME,
                                new TextInputParameter(PATH_PARAM_NAME, "table path", true, null))
                        .put(COLUMNS_PARAM_NAME,
                                new TextInputParameter(COLUMNS_PARAM_NAME, "columns", false, "all").setInvisible(true))
                        .put(OUTPUT_PARAM_NAME,
                                new TextInputParameter(OUTPUT_PARAM_NAME, "verbose|terse", false, "verbose").setInvisible(true))
                        .put(START_PARAM_NAME,
                                new IntegerInputParameter(START_PARAM_NAME, "start", false, 0).setInvisible(true))
                        .put(LIMIT_PARAM_NAME,
                                new IntegerInputParameter(LIMIT_PARAM_NAME, "limit", false, Integer.MAX_VALUE).setInvisible(true)).build(),
                null
        ).setShortUsage("table upstream list -path <tablepath>");

        // add and remove declare the same two parameters, path and upstream, both marked required
        // and both without a default value.
        addCommand = new CLICommand(
                "add",
                "usage: table upstream add -path <tablePath> -upstream <upstreamPath>",
                DbUpstreamCommands.class,
                CLICommand.ExecutionTypeEnum.NATIVE,
                new ImmutableMap.Builder()
                        .put(PATH_PARAM_NAME,
                                new TextInputParameter(PATH_PARAM_NAME, "table path", true, null))
                        .put(UPSTREAM_PARAM_NAME,
                                new TextInputParameter(UPSTREAM_PARAM_NAME, "upstream table path", true, null)).build(),
                null
        ).setShortUsage("table upstream add -path <tablePath> -upstream <upstreamPath>");

        removeCommand = new CLICommand(
                "remove",
                "usage: table upstream remove -path <tablePath> -upstream <upstreamPath>",
                DbUpstreamCommands.class,
                CLICommand.ExecutionTypeEnum.NATIVE,
                new ImmutableMap.Builder()
                        .put(PATH_PARAM_NAME,
                                new TextInputParameter(PATH_PARAM_NAME, "table path", true, null))
                        .put(UPSTREAM_PARAM_NAME,
                                new TextInputParameter(UPSTREAM_PARAM_NAME, "upstream table path", true, null)).build(),
                null
        ).setShortUsage("table upstream remove -path <tablePath> -upstream <upstreamPath>");

    }

    /**
     * Static initializers run in the order they appear, so the static block above has already
     * assigned addCommand, listCommand and removeCommand when this array is built. Moving this
     * field above that block would put nulls into the subcommand array.
     */
    public static final CLICommand upstreamCommands = new CLICommand("upstream",
            "upstream [add|list|remove]", CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand[]{addCommand, listCommand, removeCommand}).setShortUsage("table upstream [add|list|remove]");

    public DbUpstreamCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        CommandOutput output = new CommandOutput();
        output.setOutput(out);
        // When validation fails, the output goes back with the hierarchy as it stands and no
        // action runs.
        if (!super.validateInput()) {
            return output;
        }
        // The match ignores case. A command name that matches none of the three returns the output
        // with no nodes and no errors.
        String cname = cliCommand.getCommandName();
        if (cname.equalsIgnoreCase(addCommand.getCommandName())) {
            addUpstream(out);
        } else if (cname.equalsIgnoreCase(listCommand.getCommandName())) {
            listUpstream(out);
        } else if (cname.equalsIgnoreCase(removeCommand.getCommandName())) {
            removeUpstream(out);
        }

        return output;
    }

    // name of the entity used as the path key in the list output
    @Override
    public String entityName() {
        return "table";
    }

    private String bytesToString(ByteString bstr) {
        return BinaryString.toStringBinary(bstr.toByteArray());
    }

    private ByteString stringToByteString(String raws) {
        byte[] bytes = BinaryString.toBytesBinary(raws);
        return ByteString.copyFrom(bytes);
    }

    protected void addUpstream(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        // Both the table path and the upstream path go through DbCommands.getTransformedPath with
        // the same login id, so the same rules resolve both of them.
        String tablePath = DbCommands.getTransformedPath(getParamTextValue(PATH_PARAM_NAME, 0), getUserLoginId());
        String upstreamFullPath = DbCommands.getTransformedPath(getParamTextValue(UPSTREAM_PARAM_NAME, 0), getUserLoginId());
        // Both catch branches record error code 10003 with the exception message. The caller
        // therefore gets the same error shape whether a check failed or the filesystem call threw.
        try {
            addUpStream(tablePath, upstreamFullPath, getUserLoginId());
        } catch (CLIProcessingException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(
                    10003, e.getMessage()));
        } catch (Exception e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(
                    10003, e.getMessage()));
        }
    }

    /**
     * Validates the pair of paths and registers the upstream on the table for the given user. The
     * descriptor it sends carries the upstream's cluster name, its name string, its uuid and its
     * table fid.
     */
    public static void addUpStream(final String tablePath, final String upstreamFullPath, String user)
            throws CLIProcessingException, IOException {
        final Dbserver.TableUpstreamDesc.Builder upstreamBuilder = Dbserver.TableUpstreamDesc.newBuilder();
        final boolean validatePeer = true;
        final RecentTablesListManager manager;
        // Stream paths are tracked in the user's recent streams list and all other paths in the
        // recent tables list, so the later moveToTop and deleteIfNotExist calls update the
        // matching list.
        if (StreamsCommands.isStream(tablePath)) {
            manager = RecentStreamsListManagers.getRecentStreamsListManagerForUser(user);
        } else {
            manager = RecentTablesListManagers.getRecentTablesListManagerForUser(user);
        }
        new FileclientRun(user) {
            @Override
            public void runAsProxyUser() throws IOException, CLIProcessingException {
                MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                try {
                    Path upath = new Path(upstreamFullPath);
                    // The cluster name is read from the upstream path's URI, so an upstream on
                    // another cluster is recorded under that cluster's name.
                    String clusterName = mfs.getClusterName(upath.toUri());
                    upstreamBuilder.setClusterName(clusterName);
                    String upstreamPath = mfs.getNameStr(upstreamFullPath);
                    upstreamBuilder.setTablePath(upstreamPath);

                    Path path = new Path(tablePath);
                    if (!mfs.isTable(path)) {
                        throw new CLIProcessingException("Table not found. Path: " + tablePath);
                    }
                    // A table is rejected as its own upstream only when both the cluster name and
                    // the name string match. For example, the same table name on two different
                    // clusters is accepted.
                    if (clusterName.equals(mfs.getClusterNameUnchecked(tablePath)) && upstreamPath.equals(mfs.getNameStr(tablePath))) {
                        throw new CLIProcessingException("upstream and current tables cannot be same");
                    }

                    TableProperties props = mfs.getTableProperties(path);
                    TableProperties uprops = mfs.getTableProperties(upath);

                    if (!mfs.isTable(upath)) {
                        throw new CLIProcessingException("Upstream not found. Path: " + upstreamPath);
                    }
                    // The two tables must be of the same kind. A stream with a plain table as its
                    // upstream is refused, and so is the reverse.
                    if (props.getAttr().getIsMarlinTable() != uprops.getAttr().getIsMarlinTable()) {
                        String msg = tablePath + " is " + (props.getAttr().getIsMarlinTable() ? "" : " not ") + "a stream, but upstream " +
                                upstreamPath + " is " + (uprops.getAttr().getIsMarlinTable() ? "" : "not ") + "a stream";
                        throw new com.galvitor.cliframework.base.CLIProcessingException(msg);
                    }
                    // The json attribute must also match, so a json table and a non-json table
                    // cannot be linked in either direction.
                    if (props.getAttr().getJson() != uprops.getAttr().getJson()) {
                        String msg = tablePath + " is " + (props.getAttr().getJson() ? "" : " not ") + "a json table, but upstream " +
                                upstreamPath + " is " + (uprops.getAttr().getJson() ? "" : "not ") + "a json table";
                        throw new com.galvitor.cliframework.base.CLIProcessingException(msg);
                    }

                    // An upstream with a null or zero-length uuid raises an IOException. The catch
                    // below turns it into a CLIProcessingException after the recent-list cleanup.
                    if (uprops.getUuid() == null || uprops.getUuid().length == 0) {
                        throw new IOException("upstream table does not have a uuid");
                    }
                    upstreamBuilder.setTableUuid(ByteString.copyFrom(uprops.getUuid()));
                    upstreamBuilder.setUpstreamFid(uprops.getTableFid());

                    Dbserver.TableUpstreamDesc upstreamDesc = upstreamBuilder.build();
                    // The upstream is registered only after every check has passed. The table
                    // reaches the top of the recent list only when addTableUpstream returns
                    // without throwing.
                    mfs.addTableUpstream(path, upstreamDesc);
                    manager.moveToTop(tablePath);
                } catch (IOException e) {
                    // On any IOException, the recent list drops the table path if it no longer
                    // exists. The message is then rethrown as a CLIProcessingException.
                    manager.deleteIfNotExist(tablePath, mfs);
                    throw new CLIProcessingException(e.getMessage());
                }
            }
        };
    }

    /**
     * Formats a fid as cid.cinum.uniq. For example, cid 2049, cinum 16 and uniq 65536 give
     * "2049.16.65536". A cid of -1 prints as "<parentCID>", giving "<parentCID>.16.65536".
     */
    private String printableFid(Common.FidMsg f) {
        String cidStr;
        if (f.getCid() == -1) {
            cidStr = "<parentCID>.";
        } else {
            cidStr = "" + f.getCid() + ".";
        }
        return cidStr + f.getCinum() + "." + f.getUniq();
    }

    protected void listUpstream(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        final String tablePath = DbCommands.getTransformedPath(getParamTextValue(PATH_PARAM_NAME, 0), getUserLoginId());
        final RecentTablesListManager manager = getRecentListManager(getUserLoginId());
        // An anonymous class may capture only effectively final locals, so the response is passed
        // out through this final list instead of a reassigned variable.
        final List<Dbserver.TableUpstreamListResponse> rlist = new ArrayList<Dbserver.TableUpstreamListResponse>();
        try {
            new FileclientRun(getUserLoginId()) {
                @Override
                public void runAsProxyUser() throws IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    try {
                        if (!mfs.isTable(new Path(tablePath))) {
                            throw new CLIProcessingException("Table not found. Path: " + tablePath);
                        }
                        Dbserver.TableUpstreamListResponse resp = mfs.listTableUpstreams(new Path(tablePath));
                        rlist.add(resp);
                        manager.moveToTop(tablePath);
                    } catch (IOException e) {
                        manager.deleteIfNotExist(tablePath, mfs);
                        throw new CLIProcessingException(e.getMessage());
                    }
                }
            };
            // the runner above stores its response in the list; take the first one
            Dbserver.TableUpstreamListResponse listResp = rlist.get(0);
            // Each upstream becomes one output node. A table with no upstreams produces no nodes
            // and no error.
            for (final Dbserver.TableUpstreamDesc ud: listResp.getUpstreamsList()) {
                CommandOutput.OutputHierarchy.OutputNode upstreamNode = new CommandOutput.OutputHierarchy.OutputNode();
                upstreamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("cluster", ud.getClusterName()));
                upstreamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(entityName(), ud.getTablePath()));
                upstreamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("idx", ud.getIdx()));
                // The raw uuid bytes are shown through BinaryString.toUUIDString rather than as
                // binary.
                upstreamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode(
                        "uuid", BinaryString.toUUIDString(ud.getTableUuid().toByteArray())));
                upstreamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("paused", ud.getIsPaused()));
                // The upstream fid is shown through printableFid, so a cid of -1 appears as the
                // "<parentCID>" placeholder.
                upstreamNode.addChild(new CommandOutput.OutputHierarchy.OutputNode("upstreamfid", printableFid(ud.getUpstreamFid())));
                out.addNode(upstreamNode);
            }
        } catch (CLIProcessingException e) {
            // CLIProcessingException and IOException, including those raised inside the runner,
            // are both reported as error 10003 instead of propagating.
            out.addError(new CommandOutput.OutputHierarchy.OutputError(
                    10003, e.getMessage()));
        } catch (IOException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(
                    10003, e.getMessage()));
        }
    }

    protected void removeUpstream(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        final String tablePath = DbCommands.getTransformedPath(getParamTextValue(PATH_PARAM_NAME, 0), getUserLoginId());
        final String upstreamFullPath = DbCommands.getTransformedPath(getParamTextValue(UPSTREAM_PARAM_NAME, 0), getUserLoginId());
        // The descriptor for removal holds only the cluster name and the name string, with no uuid
        // or fid. The upstream entry is identified by those two fields.
        final Dbserver.TableUpstreamDesc.Builder upstreamBuilder = Dbserver.TableUpstreamDesc.newBuilder();
        final RecentTablesListManager manager = getRecentListManager(getUserLoginId());
        try {
            new FileclientRun(getUserLoginId()) {
                @Override
                public void runAsProxyUser() throws  IOException, CLIProcessingException {
                    MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                    try {
                        Path upath = new Path(upstreamFullPath);
                        // This uses getClusterNameUnchecked on the path string, whereas
                        // addUpStream derives the cluster name from the path's URI.
                        String clusterName = mfs.getClusterNameUnchecked(upstreamFullPath);
                        upstreamBuilder.setClusterName(clusterName);
                        String upstreamPath = mfs.getNameStr(upstreamFullPath);
                        upstreamBuilder.setTablePath(upstreamPath);
                        Dbserver.TableUpstreamDesc upstreamDesc = upstreamBuilder.build();

                        // Only the table's existence is checked here; the upstream path is not
                        // tested with isTable before removeTableUpstream is called.
                        if (!mfs.isTable(new Path(tablePath))) {
                            throw new CLIProcessingException("Table not found. Path: " + tablePath);
                        }
                        mfs.removeTableUpstream(new Path(tablePath), upstreamDesc);
                        manager.moveToTop(tablePath);
                    } catch (IOException e) {
                        manager.deleteIfNotExist(tablePath, mfs);
                        throw new CLIProcessingException(e.getMessage());
                    }
                }};
        } catch (CLIProcessingException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(
                    10003, e.getMessage()));
        } catch (IOException e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(
                    10003, e.getMessage()));
        }
    }
    /**
     * Always returns the user's recent tables list manager, even for stream paths. addUpStream
     * instead chooses between the streams and tables managers with isStream.
     */
    protected RecentTablesListManager getRecentListManager(String user) {
        return RecentTablesListManagers.getRecentTablesListManagerForUser(user);
    }
}
