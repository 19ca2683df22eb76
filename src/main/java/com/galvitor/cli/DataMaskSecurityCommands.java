/*
 * Implements the "security datamask list" and "security datamask info" commands, which fetch data
 * mask definitions from the file system and render them as an output hierarchy. The static
 * CLICommand objects declare each subcommand's parameters and name this class as the handler,
 * while the "datamask" command groups them. At run time executeRealCommand initializes RPC and
 * then dispatches on the command name into dataMaskGetInfo. That method reads the name and columns
 * parameters and fetches the masks inside a FileclientRun built with the user's login id. It then
 * adds one node per mask through createDMOutput, whose labels come from getOutputCols and
 * getOutputFieldName.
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
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.proto.Dbserver;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The framework builds one instance per invocation with the parsed input and the matching
 * CLICommand, and the subcommand's name alone selects the behaviour.
 */
public class DataMaskSecurityCommands extends CLIBaseClass implements CLIInterface{
    private static final Logger LOG = LoggerFactory.getLogger(DataMaskSecurityCommands.class);

    /**
     * Parameter keys are shared between the command definitions below and the lookups in
     * dataMaskGetInfo, so a renamed key must change in both places.
     */
    public static final String COLUMNS_PARAM = "columns";
    public static final String OUTPUT_PARAM = "output";
    public static final String DATA_MASK_NAME_PARAM = "name";
    //datamask commands
    /*
     * List
     */
    public static String securityDataMaskListUsage = "security datamask list [ " +
            "-cluster clusterName]" +
            " [ -output terse|verbose" +
            " (default:verbose)[ " +
            "-columns comma separated list of " +
            "column names(default:all)] ";
    public static final String securityDataMaskInfoUsage = "security datamask info [ -cluster clusterName]" +
            " [ " +
            "-output terse|verbose. Default: verbose ]" +
            " [ " +
            "-columns comma separated list of column names. Default: all ] ";
    /**
     * The list command declares no name parameter, which sends dataMaskGetInfo down the path that
     * returns every mask. The columns value defaults to "all".
     */
    static final CLICommand dataMaskListCommand = new CLICommand("list", "usage : "
            + securityDataMaskListUsage, DataMaskSecurityCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
            .put("cluster",new TextInputParameter("cluster", "clusterName", false,null ))
            .put("output",new TextInputParameter(OUTPUT_PARAM, "verbose|terse", false, "verbose"))
            .put("columns",new TextInputParameter(COLUMNS_PARAM, "name|description|applicability|all", false, "all"))
            .build(), null).setShortUsage(securityDataMaskListUsage);
    /*
     * Info
     */
    static final CLICommand dataMaskInfoCommand = new CLICommand("info","usage : security datamask info [ -cluster clusterName] [ " +
            "-output " +
            "terse|verbose." +
            " Default: verbose ] " +
            "[ -columns " +
            "comma separated list of column names. Default: all ] ",
            DataMaskSecurityCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder()
            .put(DATA_MASK_NAME_PARAM,new TextInputParameter(DATA_MASK_NAME_PARAM, "dataMask", true, null))
            .put("cluster",new TextInputParameter("cluster", "clusterName", false,null ))
            .put(OUTPUT_PARAM,new TextInputParameter(OUTPUT_PARAM, "verbose|terse", false, "verbose"))
            .put(COLUMNS_PARAM,new TextInputParameter(COLUMNS_PARAM, "name|description|applicability|all", false, "all"))
            .build(), null).setShortUsage("security " +
            "datamask info " +
            "[ " +
            "-cluster clusterName] [ -output terse|verbose. Default: verbose " +
            "] " +
            "[ -columns comma separated list of column names. Default: all ] ");

    /**
     * Both subcommands are handled by this same class and are told apart only by getCommandName in
     * executeRealCommand.
     */
    public static CLICommand[] dataMaskCommandsArray = {dataMaskListCommand,dataMaskInfoCommand};
    /**
     * Parent entry that groups list and info under "datamask" for usage and dispatch.
     */
    public static CLICommand dataMaskCommands = new CLICommand("datamask", "datamask", CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE, dataMaskCommandsArray).setShortUsage("security datamask [list|info]");

    public DataMaskSecurityCommands(ProcessedInput input,
                                    CLICommand cliCommand)
            throws CLIProcessingException {
        super(input, cliCommand);
    }

    //init RPC layer
    void init() throws CLIProcessingException {
        try {
            // Arguments of zero, zero and null are passed to Rpc.initialize, and a negative
            // returned port is treated as a failed initialization.
            int port = Rpc.initialize(0, 0,
                    null);
            if (!(port >= 0)) {
                throw new IOException("Error in RPC init");
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so executeRealCommand goes on to the fetch
            // even when RPC setup failed.
            LOG.error("Exception while initializing RPC " + e);
        }
    }

    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        LOG.debug("Processing::executeRealCommand");
        init();
        try {
            // Names are compared case-insensitively. "list" passes getAll=true to fetch every
            // mask, and "info" passes false to fetch the single named mask.
            if(cliCommand.getCommandName().equalsIgnoreCase("list")){
                return dataMaskGetInfo(true);
            } else if  (cliCommand.getCommandName().equalsIgnoreCase("info")) {
                return dataMaskGetInfo(false);
            }
        } catch(Exception e){
            // Any failure from either path, including a CLIProcessingException, is rewrapped with
            // a generic message and the original as its cause.
            throw new CLIProcessingException("Send request Exception", e);
        }
        //should never get here
        return new TextCommandOutput("Data Mask command failed".getBytes());
    }

    /**
     * Fetch errors are recorded as OutputErrors on the returned output rather than thrown, so
     * callers get a CommandOutput even when the lookup fails. Only unexpected exceptions escape,
     * and those are wrapped.
     */
    CommandOutput dataMaskGetInfo(final boolean getAll) throws CLIProcessingException {
        try {
            OutputHierarchy out = new OutputHierarchy();
            final CommandOutput output = new CommandOutput();
            output.setOutput(out);
            String cluster = null;
            if(isParamPresent("cluster")){
                cluster = getParamTextValue("cluster",0);
            }
            String tempDmName = null;
            // A mask name is required only on the info path.
            if(!getAll) {
                if(isParamPresent(DATA_MASK_NAME_PARAM)) {
                    tempDmName = getParamTextValue(DATA_MASK_NAME_PARAM, 0);
                } else {
                    // Error code 22 is tagged with the name field so the framework can point at
                    // the missing argument.
                    out.addError(new OutputError(22, "Missing data mask " +
                            "name in the command").setField(DATA_MASK_NAME_PARAM));
                    return output;
                }
                // Covers a name parameter that is present but yields no value. In that case the
                // usage text is added alongside error 10001.
                if(tempDmName == null){
                    out.addMessage(getCommandUsage());
                    out.addError(new OutputError(10001, "Data mask name argument missing."));
                    return output;
                }
            }
            // The name is copied into a final local so the anonymous FileclientRun can capture it.
            // A null value means the list path.
            final String dmName = tempDmName;
            // When the columns parameter is absent, "all" is used, which selects every column.
            final Set<String> colOutput = getOutputCols(isParamPresent(COLUMNS_PARAM)?getParamTextValue(COLUMNS_PARAM,0):"all");
            try {
                new FileclientRun(getUserLoginId()) {
                    @Override
                    public void runAsProxyUser() throws CLIProcessingException, IOException {
                        MapRFileSystem mfs = MapRCliUtil.getMapRFileSystem();
                        // dmName is null only when getAll was true, because the info path returns
                        // early without a name.
                        if(dmName == null){
                            List<Dbserver.DataMask> dms = mfs.getAllDataMasks();
                            //construct output object
                            for(Dbserver.DataMask dm : dms){
                                out.addNode(createDMOutput(dm, colOutput));
                            }
                        } else {
                            Dbserver.DataMask dm = mfs.getDataMask(dmName);
                            out.addNode(createDMOutput(dm, colOutput));
                        }
                    }
                };
            } catch (IOException e) {
                // IOExceptions map to code 10003 and CLIProcessingExceptions to code 22. Any nodes
                // already added before the failure stay in the output.
                out.addError(new OutputError(10003, e.getMessage()));
            } catch (CLIProcessingException e) {
                out.addError(new OutputError(22, e.getMessage()));
            }
            return output;
        } catch(Exception e){
            throw new CLIProcessingException("Send request exception", e);
        }
    }


    /**
     * In terse mode the label is cut to its first character, for example "description" becomes "d"
     * and "applicability" becomes "a". This matches the one-letter aliases that getOutputCols
     * accepts. Any other output value, including the default "verbose", keeps the full name.
     */
    private String getOutputFieldName(String verboseName) throws CLIProcessingException {
        if("terse".equals(getParamTextValue(OUTPUT_PARAM,0))){
            return verboseName.substring(0,1);
        } else {
            return verboseName;
        }
    }

    /**
     * if the passed in cols list is "all", then all the columns are returned
     * otherwise the given array of columns are returned
     */
    private Set<String> getOutputCols(String columns) {
        Set<String> res = new HashSet<String>();
        // The "all" test is exact and case-sensitive on the raw string, so "ALL" or " all" go
        // through the switch instead and match no column.
        if(columns != null && !"all".equals(columns)){
            String[] colList = columns.trim().split(",");
            String curr;
            for(String colItem : colList){
                // Each entry is lowercased and trimmed before matching, and unknown entries are
                // silently dropped. For example, "Name, d,foo" yields {name, description}.
                curr = colItem.toLowerCase().trim();
                switch (curr){
                    case "id":
                    case "i":
                        res.add("id");break;
                    case "name":
                    case "n":
                        res.add("name");break;
                    case "description":
                    case "d":
                        res.add("description");break;
                    case "type":
                    case "t":
                        res.add("type");break;
                    case "applicability":
                    case "a":
                        res.add("applicability");
                }
            }
        } else {
            // The default set holds all five canonical column names.
            res.add("id");
            res.add("name");
            res.add("description");
            res.add("type");
            res.add("applicability");
        }
        return res;
    }

    /**
     * Builds one node per mask, with children added in a fixed order (id, name, description,
     * applicability) regardless of the order the user asked for. Selected columns are matched by
     * their canonical names as produced by getOutputCols.
     */
    private OutputNode createDMOutput(Dbserver.DataMask dm, Set<String> outputCol) throws CLIProcessingException {
        OutputNode dmNode = new OutputNode();
        if(outputCol.contains("id")){
            dmNode.addChild(new OutputNode(getOutputFieldName("id"), dm.getId()));
        }
        if(outputCol.contains("name")){
            dmNode.addChild(new OutputNode(getOutputFieldName("name"), dm.getName()));
        }
        // Description is emitted only when the mask actually has one set, even if the column was
        // requested.
        if(dm.hasDesc() && outputCol.contains("description")){
            dmNode.addChild(new OutputNode(getOutputFieldName("description"), dm.getDesc()));
        }
        // Applicability is emitted only when its list is non-empty, so a mask with no entries
        // shows no applicability field.
        if(dm.getAppCount()> 0 && outputCol.contains("applicability")) {
            dmNode.addChild(new OutputNode(getOutputFieldName("applicability"),
                    dm.getAppList()));
        }
        return dmNode;
    }
}
