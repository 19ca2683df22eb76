/*
 * Implements the filefilter CLI subcommands create, modify, info, list and remove. Each one turns
 * command parameters into a protobuf request and sends it by RPC to the CLDB program of the named
 * cluster, or of the current cluster when none is given. executeRealCommand dispatches on the
 * subcommand name, and create, modify and info first look the filter up by name through
 * filterLookup. list validates its sort and output options, then relies on the inherited
 * ListCommand listing, for which the overrides here build, send and format each page and keep a
 * running total in a static counter. Static tables map field enums to column names and sort keys,
 * and static CLICommand objects register the subcommands with their parameters.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.BitSetBytesHelperUtils;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLICommand.ExecutionTypeEnum;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.FilterInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.FileFilterCreateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileFilterCreateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileFilterInfoFields;
import com.galvitor.fs.cldb.proto.CLDBProto.FileFilterListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileFilterListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileFilterLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileFilterLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileFilterRemoveRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileFilterRemoveResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileFilterUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileFilterUpdateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ListSortKey;
import com.galvitor.fs.cli.proto.CLIProto.Filter;
import com.galvitor.fs.cli.proto.CLIProto.Limiter;
import com.galvitor.fs.proto.Common.FileFilterProperties;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.security.MaprSecurityException;
import com.galvitor.security.UnixUserGroupHelper;

import java.io.IOException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Each instance serves one parsed subcommand. The constructor hands the processed input and
 * command to ListCommand, and the handlers read parameters through the inherited isParamPresent,
 * getParamTextValue and getParamIntValue helpers.
 */
public class FileFilterCommands extends ListCommand implements CLIInterface {

    private static final Logger LOG = Logger.getLogger(FileFilterCommands.class);
    /**
     * Passed to getNextLimiter as the per-RPC count, both for the first list request and for every
     * follow-up page.
     */
    private final static int NUM_FILTERS_PER_RPC = 100;
    /**
     * Upper limit checked in isValidFileFilterName: a 128-character name passes and a
     * 129-character name fails. Only filterCreate runs that check; modify, info and remove send
     * the name as given.
     */
    private final int FILTER_NAME_MAX_LEN = 128;

    /**
     * Used both to split the fileextensions argument and to join the deduplicated set back into
     * the single string stored in FileFilterProperties.
     */
    public static final String MULTI_ARG_SEP = ",";
    
    /**
     * Parameter keys of the list subcommand. When start and limit are absent, getStartParamValue
     * and getLimitParamValue fall back to 0 and Integer.MAX_VALUE.
     */
    public static final String COLUMNS_PARAM = "columns";
    public static final String FILTER_PARAM = "filter";
    public static final String START_PARAM = "start";
    public static final String LIMIT_PARAM = "limit";

  	/**
  	 * Keys shared by create, modify, info and remove; filterInfo reads the same key through the
  	 * literal "name".
  	 */
  	public static final String FILTER_NAME_PARAM = "name";
  	public static final String FILTER_DESCRIPTION_PARAM = "description";
  	public static final String FILTER_EXTENSIONS_PARAM = "fileextensions";
    /**
     * sortby must resolve through nameToEnumMap. sortorder is accepted only together with sortby
     * and only as asc or desc, compared case-insensitively.
     */
    public static final String SORTBY_PARAM = "sortby";
    public static final String SORTING_ORDER_PARAM = "sortorder";
    public static final String ASCENDING_SORTING_ORDER_PARAM = "asc";
    public static final String DESCENDING_SORTING_ORDER_PARAM = "desc";
    /**
     * Read by info and list. Any value other than exactly terse or verbose, compared
     * case-sensitively, is rejected with the usage text.
     */
    public static final String OUTPUT_PARAM = "output";

    public static final String validCharRegEx = "[a-zA-Z0-9\\-_]*";  // limiting valid characters to alphanumeric chars, underscore(_) and hyphen(-)
    /**
     * The pattern is applied with matches(), so the whole name must consist of these characters.
     * Because of the star quantifier, an empty string also matches.
     */
    public static final Pattern validNamePattern = Pattern.compile(validCharRegEx);

    public static final String validCharRegExWithSpace = "[a-zA-Z0-9\\-_\\s]*";  // limiting valid characters to alphanumeric chars, underscore(_), hyphen(-) and whitespace
    public static final Pattern validDescPattern = Pattern.compile(validCharRegExWithSpace);

    /**
     * Does no work beyond the superclass; RPC setup waits until executeRealCommand calls init.
     */
    public FileFilterCommands(ProcessedInput pinput, CLICommand cliCommand) throws CLIProcessingException {
        super(pinput, cliCommand);
    }

    /**
     * Initializes the RPC layer before any request is built. A negative port becomes an
     * IOException, but that and any other exception are only logged and not rethrown, so the
     * command goes on to build and send its request.
     */
    void init() throws CLIProcessingException {
        uInfo = new UnixUserGroupHelper();
        try {
            int port = Rpc.initialize(0, 0, null);
            if (port < 0)
                throw new IOException("Error in RPC init");
        } catch (Exception e) {
            LOG.error("Exception while initializing RPC " + e);
        }
    }

    /**
     * Calls init first, then matches the subcommand name, ignoring case, to one of the five
     * handlers. Any exception from a handler, including MaprSecurityException, is wrapped in a new
     * CLIProcessingException. A name matching none of them yields a plain text failure output
     * instead of an error node.
     */
    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        LOG.debug("Processing::executeRealCommand");
        init();
        userInfo = new UnixUserGroupHelper();
        try {
            if (cliCommand.getCommandName().equalsIgnoreCase("list")) {
                return filterList();
            } else if (cliCommand.getCommandName().equalsIgnoreCase("create")) {
                return filterCreate();
            } else if (cliCommand.getCommandName().equalsIgnoreCase("modify")) {
                return filterModify();
            } else if (cliCommand.getCommandName().equalsIgnoreCase("info")) {
                return filterInfo();
            } else if (cliCommand.getCommandName().equalsIgnoreCase("remove")) {
                return filterRemove();
            }
        } catch (Exception e) {
            throw new CLIProcessingException("Send request Exception", e);
        }
        return new TextCommandOutput("Filter command failed".getBytes());
    }

    /**
     * Looks up one filter by name and renders its properties as a single node. Validation errors
     * and a failed lookup go into the output as errors rather than being thrown; only exceptions
     * from filterLookup propagate.
     */
    CommandOutput filterInfo() throws Exception
    {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);

        // Reports status 22 with the name field attached when the parameter is absent. The null
        // check below covers getParamTextValue returning null even though the parameter is
        // present.
        if (!isParamPresent("name")) {
            out.addError(new OutputError(22, "Missing filter name in the command to create filter").setField("name"));
            return output;
        }

        String filterName = getParamTextValue("name", 0);
        if (filterName == null) {
            out.addMessage(getCommandUsage());
            out.addError(new OutputError(10001, "Filter name argument missing.")); 
            return output;
        }

        // A null cluster makes filterLookup use the overload that targets the current cluster.
        String cluster = null;
        if (isParamPresent("cluster")) {
            cluster = getParamTextValue("cluster", 0);
        }

        String opParam = (isParamPresent(OUTPUT_PARAM)) ? getParamTextValue(OUTPUT_PARAM, 0)
                : "verbose";

        if (!(opParam.equals("terse") || opParam.equals("verbose"))) {
            out.addMessage(getCommandUsage());
            out.addError(new OutputError(22,
                    "The output parameter must be either verbose or terse (default verbose). "));
            return output;
        }

        LOG.info("filterInfo: Looking up filter " + filterName);
        // The lookup goes by name, so filterLookup receives id 0 and sends only the name.
        FileFilterLookupResponse resp = filterLookupByName(cluster, getUserCredentials(), filterName);
        // Status 2 is shown as "No such Filter", and any other non-zero status shows the server's
        // errMsg. The error code placed in the output is 2 in both cases.
        if (resp.getStatus() != 0) {
            LOG.info("filterInfo: Lookup of filtername " + filterName + " failed, status=" +
                    Errno.toString(resp.getStatus()));
            out.addError(new OutputError(2, "Filter lookup of " + filterName + " failed, " +
                             (resp.getStatus() == 2 ? "No such Filter" : resp.getErrMsg())));
            return output;
        } else {
            LOG.info("filterInfo: Lookup of filter " + filterName + " successful");
        }

        boolean terse = opParam.equals("terse");
        // Uses the columns parameter when present; otherwise every field bit is set, so a plain
        // info call prints id, name, description when set, and file extensions.
        BitSet columns = getColumns();

        // build the response
        OutputNode filterInfo = formatFileFilterProperties(resp.getProperties(), terse, columns);

        out.addNode(filterInfo);

        return output;
    }

    /* Looks up a filter through the CLDB. Exactly one of name or id must be given; RPC failures throw. */
    public static FileFilterLookupResponse filterLookupById(String cluster, CredentialsMsg creds,
            int filterId) throws CLIProcessingException, MaprSecurityException {
        // Passing null as the name routes to the id branch of filterLookup. An id of 0 is treated
        // there as no id and gets status 22.
        return filterLookup(cluster, creds, null, filterId);
    }

    /**
     * Passes id 0 so only the name is sent. A null name therefore hits the neither-given branch
     * and returns status 22 without an RPC.
     */
    public static FileFilterLookupResponse filterLookupByName(String cluster, CredentialsMsg creds,
            String filtername) throws CLIProcessingException, MaprSecurityException {
        return filterLookup(cluster, creds, filtername, 0);
    }

    /**
     * Argument errors come back as a built response with status 22 and no RPC, not as an
     * exception, so callers must check getStatus before reading properties. A valid request
     * carries exactly one entry in either its repeated name list or its id list.
     */
    public static FileFilterLookupResponse filterLookup(String cluster, CredentialsMsg creds,
            String filtername, int filterId) throws CLIProcessingException, MaprSecurityException {
        byte[] data = null;

        FileFilterLookupRequest.Builder filterInfoBuilder = FileFilterLookupRequest.newBuilder().
            setCreds(creds);

        // Id 0 is the sentinel for "no id", so a name together with any non-zero id is rejected.
        if (filtername != null) {
            if (filterId != 0) {
                LOG.error("Found both id and name in lookup request, terminating.");
                FileFilterLookupResponse.Builder resp = FileFilterLookupResponse.newBuilder();
                return resp.setStatus(22).build();
            }
            filterInfoBuilder.addFilterNames(filtername);
        } else {
            if (filterId == 0) {
                LOG.error("Found neither id nor name in lookup request, terminating.");
                FileFilterLookupResponse.Builder resp = FileFilterLookupResponse.newBuilder();
                return resp.setStatus(22).build();
            }
            filterInfoBuilder.addFilterIds(filterId);
        }

        try {
            // With a cluster name, the request goes to that cluster's CLDB program; otherwise the
            // overload without a cluster argument sends it to the current cluster.
            if (cluster != null) {
                LOG.info("filterLookup(): Sending request to cluster " + cluster);

                data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
                    MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.FileFilterLookupProc.getNumber(),
                    filterInfoBuilder.build(),
                    FileFilterLookupResponse.class);
            } else {
                LOG.info("filterLookup(): Sending request to current cluster");
                data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.FileFilterLookupProc.getNumber(),
                    filterInfoBuilder.build(),
                    FileFilterLookupResponse.class);
            }

            // A null reply is thrown here, and the generic catch below rewraps it as a
            // CLIProcessingException with its own message.
            if (data == null) {
                throw new CLIProcessingException("Exception while processing RPC");
            }

            return FileFilterLookupResponse.parseFrom(data);

        } catch (MaprSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new CLIProcessingException("Exception doing filter lookup to CLDB, " + e.getLocalizedMessage());
        }
    }

    /**
     * Validates the name, refuses it if a lookup by that name succeeds, then builds
     * FileFilterProperties from the name, the optional description and the normalized extensions
     * and sends a create request. The name check runs before any RPC, so an invalid name costs no
     * round trip.
     */
    CommandOutput filterCreate() throws CLIProcessingException, MaprSecurityException {

        byte[] data = null;


        CommandOutput output = new CommandOutput();

        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);

        FileFilterProperties.Builder propB = FileFilterProperties.newBuilder();

        // The request's credentials come from getUserCredentials here, and the existence lookup
        // below calls it again for its own request.
        FileFilterCreateRequest.Builder reqB = FileFilterCreateRequest.newBuilder().
            setCreds(getUserCredentials());


        String cluster = null;
        if (isParamPresent("cluster")) 
            cluster = getParamTextValue("cluster", 0);

        String  filtername = null;
        if (isParamPresent(FILTER_NAME_PARAM)) {
            filtername = getParamTextValue(FILTER_NAME_PARAM, 0);
        }

        StringBuilder sbErr = new StringBuilder();
        // When the parameter is absent, filtername stays null and the null test short-circuits, so
        // sbErr stays empty and the message is just the base text. Otherwise sbErr holds the
        // reason, appended directly after the parameter name.
        if (filtername == null || !isValidFileFilterName(filtername, sbErr)) {
            LOG.error("Invalid Value for param " + FILTER_NAME_PARAM);
            out.addError(new OutputError(22, "Invalid Value for param " +
                FILTER_NAME_PARAM + sbErr.toString()));
            return output;
        }

        FileFilterLookupResponse filterLookupResp = filterLookupByName(cluster, getUserCredentials(), filtername);

        // Only a successful lookup (status 0) counts as "already exists" and yields error 17. A
        // not-found or any other non-zero status lets creation go ahead, leaving the final
        // decision to the create RPC.
        if (filterLookupResp.hasStatus() && filterLookupResp.getStatus() == 0) {
            out.addError(new OutputError(17,
                        "Filter: " + filtername + " already exists"));
            return output;
        }

        propB.setFilterName(filtername);

        // The description is set only when supplied, so otherwise the optional field stays unset
        // in the message.
        if (isParamPresent(FILTER_DESCRIPTION_PARAM)) {
            propB.setDescription(getParamTextValue(FILTER_DESCRIPTION_PARAM, 0));
        }

        if (isParamPresent(FILTER_EXTENSIONS_PARAM)) {
            /* Normalise the extension list: drop all whitespace, split on ',',
             * skip empty entries and duplicates.
             */
            String extString = getParamTextValue(FILTER_EXTENSIONS_PARAM, 0);
            extString = extString.trim();
            extString = extString.replaceAll("\\s+", "");
            // Example: the input " .log, .txt ,,.log " becomes ".log,.txt,,.log" after trim and
            // whitespace removal. The scanner then yields .log, .txt, an empty token that is
            // skipped, and .log again, which the set absorbs.
            Scanner s = new Scanner(extString).useDelimiter(MULTI_ARG_SEP);
            Set<String> set = new HashSet<String>();
            while (s.hasNext()) {
                String ext = s.next().trim();
                if (ext.isEmpty() || ext.isBlank()) {
                    continue;
                }
                set.add(ext);
            }
            // HashSet iteration order is unspecified, so the joined string holds each extension
            // once but not necessarily in input order. If every token was empty, the set is empty
            // and an empty string is stored; create does not reject that case, unlike modify.
            propB.setFileExtensions(String.join(MULTI_ARG_SEP, set));
        }

        reqB.setProperties(propB.build());

        try {
            if (cluster != null) {
                LOG.info("filterCreate(): Sending request to cluster " + cluster);
                data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
                    MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.FileFilterCreateProc.getNumber(),
                    reqB.build(),
                    FileFilterCreateResponse.class);
            } else {
                LOG.info("filterCreate(): Sending request to current cluster");
                data = CLDBRpcCommonUtils.getInstance().sendRequest(
                    MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.FileFilterCreateProc.getNumber(),
                    reqB.build(),
                    FileFilterCreateResponse.class);
            }

            if (data == null) {
                throw new CLIProcessingException("Exception while processing RPC");
            }

            FileFilterCreateResponse resp = FileFilterCreateResponse.parseFrom(data);
            // Any non-zero status becomes an error carrying that status code with a generic
            // message; the response's error text is not included here.
            if (resp.getStatus() == 0) {
                LOG.info("Created filter " + filtername);
                out.addMessage("Filter Created successfully");
            } else {
                LOG.info("Error creation filter " + filtername + ":" + resp.getStatus());
                out.addError(new OutputError(resp.getStatus(), "Filter creation failed"));
            }

            output.setOutput(out);
            return output;
        } catch (MaprSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new CLIProcessingException("Exception doing filter create, " + e.getLocalizedMessage());
        }
    }

    /**
     * Requires the filter to exist, then sends an update whose properties hold the name plus only
     * the fields given on the command line. Unlike create, the name is not checked against the
     * character and length rules before the lookup.
     */
    CommandOutput filterModify() throws CLIProcessingException, MaprSecurityException {

        byte[] data = null;

        CommandOutput output = new CommandOutput();

        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);

        FileFilterProperties.Builder propB = FileFilterProperties.newBuilder();

        FileFilterUpdateRequest.Builder reqB = FileFilterUpdateRequest.newBuilder().
            setCreds(getUserCredentials());

        String cluster = null;
        if (isParamPresent("cluster")) 
            cluster = getParamTextValue("cluster", 0);

        String  filtername = null;
        if (isParamPresent(FILTER_NAME_PARAM)) {
            filtername = getParamTextValue(FILTER_NAME_PARAM, 0);
        }

        // Only absence is checked here; a present but malformed name goes on to the lookup.
        if (filtername == null) {
            LOG.error("Missing or invalid Value for param " + FILTER_NAME_PARAM);
            out.addError(new OutputError(22, "Missing or invalid Value for param " +
                FILTER_NAME_PARAM));
            return output;
        }

        /*Filtername must exist in system before modification.*/
        FileFilterLookupResponse filterLookupResp = filterLookupByName(cluster, getUserCredentials(), filtername);

        // Status 2 is shown as a non-existent filter, and other non-zero statuses pass the
        // server's code and message through. A response without a status field is treated as
        // found.
        if (filterLookupResp.hasStatus() && filterLookupResp.getStatus() != 0) {
            if (filterLookupResp.getStatus() == 2) {
                out.addError(new OutputError(2,
                            "Non-existent filter name"));
            } else {
                out.addError(new OutputError(filterLookupResp.getStatus(),
                            filterLookupResp.getErrMsg()));
            }

            return output;
        }

        // The name identifies the filter to update. Description and extensions below are set only
        // when their parameters are present, so omitted fields stay unset in the message.
        propB.setFilterName(filtername);

        if (isParamPresent(FILTER_DESCRIPTION_PARAM)) {
            propB.setDescription(getParamTextValue(FILTER_DESCRIPTION_PARAM, 0));
        }

        if (isParamPresent(FILTER_EXTENSIONS_PARAM)) {
            /* Normalise the extension list: drop all whitespace, split on ',',
             * skip empty entries and duplicates. */
            String extString = getParamTextValue(FILTER_EXTENSIONS_PARAM, 0);
            extString = extString.trim();
            extString = extString.replaceAll("\\s+", "");
            Scanner s = new Scanner(extString).useDelimiter(MULTI_ARG_SEP);
            Set<String> set = new HashSet<String>();
            while (s.hasNext()) {
                String ext = s.next().trim();
                if (ext.isEmpty() || ext.isBlank()) {
                    continue;
                }
                set.add(ext);
            }

            // An extension list that reduces to nothing, such as " , , ", is rejected with status
            // 22 before any update RPC, so modify cannot clear a filter's extensions this way.
            if (set.size() == 0) {
                out.addError(new OutputError(22,
                            "Filter: " + filtername + " have invalid file extensions list"));
                return output;
            }

            propB.setFileExtensions(String.join(MULTI_ARG_SEP, set));
        }

        reqB.setProperties(propB.build());

        try {
            if (cluster != null) {
                LOG.info("filterModify(): Sending request to cluster " + cluster);
                data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
                        MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProg.FileFilterUpdateProc.getNumber(),
                        reqB.build(),
                        FileFilterUpdateResponse.class);
            } else {
                LOG.info("filterModify(): Sending request to current cluster");
                data = CLDBRpcCommonUtils.getInstance().sendRequest(
                        MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProg.FileFilterUpdateProc.getNumber(),
                        reqB.build(),
                        FileFilterUpdateResponse.class);
            }

            if (data == null) {
                throw new CLIProcessingException("Exception while processing RPC");
            }

            FileFilterUpdateResponse resp = FileFilterUpdateResponse.parseFrom(data);
            if (resp.getStatus() == 0) {
                LOG.info("Updated filter " + filtername);
                out.addMessage("Filter Updated successfully");
            } else {
                LOG.info("Error updating filter " + filtername + ":" + resp.getStatus());
                // Unlike create and remove, the failure message here includes the server's errMsg.
                out.addError(new OutputError(resp.getStatus(), "Filter updation failed: " +
                            resp.getErrMsg()));
            }

            output.setOutput(out);

            return output;
        } catch (MaprSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new CLIProcessingException("Exception doing filter modify, " + e.getLocalizedMessage());
        }
    }

    /**
     * Sends a remove request by name with no prior lookup, so a missing filter is reported only
     * through the status in the remove response.
     */
    CommandOutput filterRemove() throws CLIProcessingException, MaprSecurityException {

        byte[] data = null;

        CommandOutput output = new CommandOutput();

        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);

        FileFilterRemoveRequest.Builder reqB = FileFilterRemoveRequest.newBuilder().
            setCreds(getUserCredentials());

        String cluster = null;
        if (isParamPresent("cluster")) 
            cluster = getParamTextValue("cluster", 0);

        String  filtername = null;
        if (isParamPresent(FILTER_NAME_PARAM)) {
            filtername = getParamTextValue(FILTER_NAME_PARAM, 0);
        }

        if (filtername == null) {
            LOG.error("Invalid Value for param " + FILTER_NAME_PARAM);
            out.addError(new OutputError(22, "Invalid Value for param " +
                FILTER_NAME_PARAM));
            return output;
        }

        // The remove request carries the name directly in its name field rather than inside a
        // FileFilterProperties message.
        reqB.setName(filtername);

        try {
            if (cluster != null) {
                LOG.info("filterRemove(): Sending request to cluster " + cluster);
                data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
                        MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProg.FileFilterRemoveProc.getNumber(),
                        reqB.build(),
                        FileFilterRemoveResponse.class);
            } else {
                LOG.info("filterRemove(): Sending request to current cluster");
                data = CLDBRpcCommonUtils.getInstance().sendRequest(
                        MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProg.FileFilterRemoveProc.getNumber(),
                        reqB.build(),
                        FileFilterRemoveResponse.class);
            }

            if (data == null) {
                throw new CLIProcessingException("Exception while processing RPC");
            }

            FileFilterRemoveResponse resp = FileFilterRemoveResponse.parseFrom(data);
            if (resp.getStatus() == 0) {
                LOG.info("Removed filter " + filtername);
                out.addMessage("Filter Removed successfully");
            } else {
                LOG.info("Error Removing filter " + filtername + ":" + resp.getStatus());
                out.addError(new OutputError(resp.getStatus(), "Filter Removing failed"));
            }


            output.setOutput(out);

            return output;
        } catch (MaprSecurityException e) {
            throw e;
        } catch (Exception e) {
            throw new CLIProcessingException("Exception doing filter remove, " + e.getLocalizedMessage());
        }
    }

    CommandOutput filterList() throws CLIProcessingException { 
        try {
            OutputHierarchy out = new OutputHierarchy();
            CommandOutput output = new CommandOutput();
            output.setOutput(out);

            if (isParamPresent(SORTBY_PARAM)) {
                String sortbyStr = getParamTextValue(SORTBY_PARAM, 0);

                // The lookup uses the lowercased value, so FilterName, filtername and the column
                // aliases n, id and filterid all resolve. An unknown key returns an error that
                // lists supportedSortKeys.
                ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());
                if (sortKey == null) {
                    LOG.error("failed to list sorted filters, " + sortbyStr
                            + " is not a valid keyword to sort filters.");
                    out.addError(new OutputError(22, "Invalid sortkey: " + sortbyStr
                                + ". Supported Keys are " + supportedSortKeys));
                    return output;
                }
            }

            if (isParamPresent(SORTING_ORDER_PARAM)) {
                // sortorder without sortby is rejected with status 22 rather than ignored.
                if (!isParamPresent(SORTBY_PARAM)) {
                    String msg = "Invalid use of " + SORTING_ORDER_PARAM + ". Must be used with "
                        + SORTBY_PARAM;
                    LOG.error(msg);
                    out.addError(new OutputError(22, msg));
                    return output;
                }

                String sortOrder = getParamTextValue(SORTING_ORDER_PARAM, 0);
                if (!(sortOrder.equalsIgnoreCase(ASCENDING_SORTING_ORDER_PARAM) || sortOrder
                            .equalsIgnoreCase(DESCENDING_SORTING_ORDER_PARAM))) {
                    String msg = "Invalid value for " + SORTING_ORDER_PARAM + ". Valid values are "
                        + ASCENDING_SORTING_ORDER_PARAM + " and " + DESCENDING_SORTING_ORDER_PARAM;
                    LOG.error(msg);
                    out.addError(new OutputError(22, msg));
                    return output;
                }

            }

            String opParam = (isParamPresent(OUTPUT_PARAM)) ? getParamTextValue(OUTPUT_PARAM, 0)
                : "verbose";

            if (!(opParam.equals("terse") || opParam
                        .equals("verbose"))) {
                out.addMessage(getCommandUsage());
                out.addError(new OutputError(22,
                            "The output parameter must be either verbose or terse (default verbose). "));
                return output;
            }

            list(out);
            return output;
        } catch (Exception e) {
            throw new CLIProcessingException("Send request exception", e);
        }
    }

    /**
     * Checks run in order: null, then length, then characters. The first failed check appends its
     * reason to errmsg and returns false, and the caller concatenates errmsg into its error text.
     */
    boolean isValidFileFilterName(String name, StringBuilder errmsg) {
        if (name == null) {
            errmsg.append("Filter Name not found.");
            return false;
        }
        // Example: a 129-character name fails here with "length 129". An empty name passes this
        // check and also matches the pattern, which allows zero characters.
        if (name.length() > FILTER_NAME_MAX_LEN || name.length() < 0) {
            errmsg.append("Invalid filter name length " + name.length() +
                    ", valid range is between 0 and " + FILTER_NAME_MAX_LEN);
            return false;
        }

        Matcher m = validNamePattern.matcher(name);
        if (!m.matches()) {
            errmsg.append("Invalid characters in filter name '" + name +
                    "'. Only alphanumeric, hyphen(-) and underscore(_) are allowed.");
            return false;
        }
        return true;
    }

    /**
     * Adds one child per requested field, using each field's protobuf enum number as the bit index
     * in columns, so the bit layout must match the one getColumns and FilterUtil.getColumns
     * produce. Children always appear in the order id, name, description, file extensions,
     * whatever order the columns parameter lists.
     */
    OutputHierarchy.OutputNode formatFileFilterProperties(FileFilterProperties filterProps,
            boolean terse, BitSet columns) throws CLIProcessingException {

        LOG.debug("formatFileFilterProperties, formatting filter " + filterProps.getFilterName());

        OutputHierarchy.OutputNode filterProperties = new OutputHierarchy.OutputNode();

        if (columns.get(FileFilterInfoFields.filterId.getNumber())) {
            // getName(terse) picks the label FieldInfo holds for the chosen output mode, from the
            // short and long names given in fieldTable.
            filterProperties.addChild(new OutputHierarchy.OutputNode(fieldTable
                        .get(FileFilterInfoFields.filterId).getName(terse),
                        filterProps.getFilterId()));
        }

        if (columns.get(FileFilterInfoFields.filterName.getNumber())) {
            filterProperties.addChild(new OutputHierarchy.OutputNode(fieldTable
                        .get(FileFilterInfoFields.filterName).getName(terse),
                        filterProps.getFilterName()));
        }

        if (columns.get(FileFilterInfoFields.description.getNumber())) {
            // The description child is skipped when the field is unset, so a node can lack a
            // description even when that column was requested.
            if (filterProps.hasDescription()) {
                filterProperties.addChild(new OutputHierarchy.OutputNode(fieldTable
                            .get(FileFilterInfoFields.description).getName(terse),
                            filterProps.getDescription()));
            }
        }

        if (columns.get(FileFilterInfoFields.fileExtension.getNumber())) {
            filterProperties.addChild(new OutputHierarchy.OutputNode(
                        fieldTable.get(FileFilterInfoFields.fileExtension).getName(terse),
                        filterProps.getFileExtensions()));
        }

        return filterProperties;
    }

    /**
     * Defaults to every bit from 0 through MAX_FILTER_FIELDINFO inclusive; for example, a highest
     * enum number of 4 sets bits 0 to 4. The value "all" keeps that default, and any other value
     * is parsed by FilterUtil.getColumns against fieldTable and replaces it.
     */
    private BitSet getColumns() throws CLIProcessingException {
        BitSet columns = new BitSet(fieldTable.size());
        columns.set(0, MAX_FILTER_FIELDINFO + 1);
        String columnsString = (isParamPresent(COLUMNS_PARAM)) ? getParamTextValue(COLUMNS_PARAM, 0)
            : null;
        if (columnsString != null && !columnsString.equals("all")) {
            columns = FilterUtil.getColumns(fieldTable, columnsString.trim());
        }
        return columns;
    }

    /**
     * Formats one page of a list response. A non-zero status adds one error and skips the page.
     * Otherwise each filter becomes a node with verbose names, because terse is fixed to false
     * here, and a formatting failure on one filter adds an error without stopping the rest.
     */
    @Override
    public void processResponse(OutputHierarchy out, MessageLite response)
        throws CLIProcessingException {

        FileFilterListResponse resp = (FileFilterListResponse) response;
        boolean terse = false;
        BitSet columns = getColumns();

        if (resp.getStatus() != 0) {
            out.addError(new OutputError(resp.getStatus(), resp.getErrMsg()));
            return;
        }

        for (FileFilterProperties s : resp.getPropertiesList()) {
            try {
                OutputHierarchy.OutputNode filterProperties = formatFileFilterProperties(s,
                        terse, columns);
                out.addNode(filterProperties);
            } catch (CLIProcessingException e) {
                out.addError(new OutputError(22, e.getMessage()));
            } catch (Exception e) {
                LOG.error("Exception while trying to list filters", e);
                out.addError(new OutputError(22, "Exception while trying to list filters"));
            }
        }

        // totalFilters accumulates across the pages of one listing, and buildNextRequest resets it
        // when called without a previous response. The output total is updated only when the page
        // was non-empty.
        if (resp.getPropertiesList().size() > 0) {
            LOG.info("Total number of filters from list response is "
                    + resp.getPropertiesList().size());
            totalFilters += resp.getPropertiesList().size();
            LOG.info("Total number of filters so far is " + totalFilters);
            out.setTotal(totalFilters);
        }
    }

    /**
     * Sends one list page to the named cluster or the current one. Transport exceptions are
     * wrapped with the original as cause, a parse failure throws with the parse exception as
     * cause, and a null reply is logged and returned as null rather than thrown.
     */
    @Override
    public FileFilterListResponse sendRequest(MessageLite request) throws CLIProcessingException {

        FileFilterListRequest req = (FileFilterListRequest) request;
        FileFilterListResponse resp = null;
        byte[] replyData = null;

        try {
            if (isParamPresent("cluster")) {
                String cluster = getParamTextValue("cluster", 0);
                replyData = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
                        MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProg.FileFilterListProc.getNumber(), req,
                        FileFilterListResponse.class);
            } else {
                replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                        MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProg.FileFilterListProc.getNumber(), req,
                        FileFilterListResponse.class);
            }
        } catch (Exception e) {
            throw new CLIProcessingException(e);
        }

        if (replyData != null) {
            try {
                resp = FileFilterListResponse.parseFrom(replyData);
            } catch (InvalidProtocolBufferException ipbe) {
                throw new CLIProcessingException(
                        "Exception while parsing the RPC response data into FileFilterListResponse proto object.",
                        ipbe);
            }
        } else {
            LOG.error("RPC Request to list filters failed. No data returned");
            return null;
        }

        return resp;
    }

    /**
     * Assembles the first list request from the filter clauses parsed from the filter parameter
     * against fieldTable, the column bitmap serialized to bytes, the optional sort key and
     * direction, the credentials, and a limiter for the first page.
     */
    private FileFilterListRequest.Builder getFileFilterListRequestBuilder()
        throws CLIProcessingException {

        List<Filter> filters = getFilters(fieldTable, FILTER_PARAM);
        BitSet columns = getColumns();
        ByteString bString = ByteString
            .copyFrom(BitSetBytesHelperUtils.toByteArray(columns));

        FileFilterListRequest.Builder req = FileFilterListRequest.newBuilder();

        if (isParamPresent(SORTBY_PARAM)) {
            String sortbyStr = getParamTextValue(SORTBY_PARAM, 0);
            // Relies on filterList having already rejected unknown sort keys before list runs; the
            // map result is used here without a null check.
            ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());

            req.setSortKey(sortKey);

            if (isParamPresent(SORTING_ORDER_PARAM)) {
                String sortOrder = getParamTextValue(SORTING_ORDER_PARAM, 0);
                // asc is sent as false and desc as true. When sortorder is absent,
                // setSortDescending is not called at all and the field stays unset.
                boolean order = false;

                if (sortOrder.equalsIgnoreCase(DESCENDING_SORTING_ORDER_PARAM)) {
                    order = true;
                }

                req.setSortDescending(order);
            }
        }

        // For the first page, both the previous start and the original start are the start
        // parameter and the previous count is 0. For example, start 10 with no limit gives
        // getNextLimiter(10, 0, 10, Integer.MAX_VALUE, 100).
        Limiter limiter = getNextLimiter(getStartParamValue(), 0, getStartParamValue(), getLimitParamValue(),
                NUM_FILTERS_PER_RPC);
        return req.setCreds(getUserCredentials()).addAllFilter(filters).setColumnsAdd(bString)
            .setLimiter(limiter);
    }

    /**
     * An absent limit becomes Integer.MAX_VALUE, matching the declared default of the list
     * command's limit parameter.
     */
    private int getLimitParamValue() throws CLIProcessingException {
        return (isParamPresent(LIMIT_PARAM)) ? getParamIntValue(LIMIT_PARAM, 0)
            : Integer.MAX_VALUE;
    }

    /**
     * An absent start becomes 0, matching the declared default of the start parameter.
     */
    private int getStartParamValue() throws CLIProcessingException {
        return (isParamPresent(START_PARAM)) ? getParamIntValue(START_PARAM, 0) : 0;
    }

    /**
     * Builds the first list request from the command parameters, or the next page
     * from the previous request and response.
     */
    @Override
    public FileFilterListRequest buildNextRequest(MessageLite prevReq, MessageLite prevResp)
        throws CLIProcessingException {

            // A previous request is copied whole, so filters, columns, sort settings and
            // credentials carry over to every later page, and only the limiter is replaced below.
            FileFilterListRequest.Builder newReqBuilder = null;
            if (prevReq != null) {
                newReqBuilder = FileFilterListRequest
                    .newBuilder((FileFilterListRequest) prevReq);
            } else {
                newReqBuilder = getFileFilterListRequestBuilder();
            }

            // The next limiter is derived from where the previous page started and how many
            // filters it returned, together with the original start and limit. Example: start 0
            // with no limit, after a page at start 0 that returned 100 filters, gives
            // getNextLimiter(0, 100, 0, Integer.MAX_VALUE, 100).
            if (prevResp != null) {
                int prevStart = newReqBuilder.getLimiter().getStart();
                int prevCount = ((FileFilterListResponse) prevResp).getPropertiesCount();
                int origStart = getStartParamValue();
                int origLimit = getLimitParamValue();
                newReqBuilder.setLimiter(getNextLimiter(prevStart, prevCount, origStart, origLimit, NUM_FILTERS_PER_RPC));
            } else{
                // No previous response marks the first page, so the running total left from any
                // earlier listing is cleared here.
                this.totalFilters = 0;
            }
            return newReqBuilder.build();
    }

    @Override
    public boolean hasMore(MessageLite prevReq, MessageLite prevResp)
        throws CLIProcessingException {
            // Delegates to the inherited four-argument hasMore with the original start and limit,
            // the start of the page just sent and the number of filters it returned. Both messages
            // are cast, so they must be list request and response types.
            return hasMore(getStartParamValue(), getLimitParamValue(), 
                    ((FileFilterListRequest)prevReq).getLimiter().getStart(),
                    ((FileFilterListResponse)prevResp).getPropertiesCount());
    }

    /**
     * Holds the highest FileFilterInfoFields number, computed in the static block below;
     * getColumns sets bits up to and including it.
     */
    private static int MAX_FILTER_FIELDINFO = 0;
    /**
     * Static, so one running count is shared by every FileFilterCommands instance in the process;
     * buildNextRequest resets it on the first page.
     */
    private static int totalFilters = 0;

    /**
     * Maps each output field to its short and long column names, value type and optional sort key.
     * Only name and id carry a sort key, so only their names become sortby aliases. It is declared
     * before the static block that reads it, so it is initialized first.
     */
    private static Map<FileFilterInfoFields, FieldInfo> fieldTable = new ImmutableMap.Builder<FileFilterInfoFields, FieldInfo>()
        .put(FileFilterInfoFields.filterName,
                new FieldInfo(FileFilterInfoFields.filterName.getNumber(), "n", "filtername", String.class, ListSortKey.FilterName))
        .put(FileFilterInfoFields.filterId,
                new FieldInfo(FileFilterInfoFields.filterId.getNumber(), "id", "filterid", Integer.class, ListSortKey.FilterID))
        .put(FileFilterInfoFields.description,
                new FieldInfo(FileFilterInfoFields.description.getNumber(), "desc", "description", String.class))
        .put(FileFilterInfoFields.fileExtension,
                new FieldInfo(FileFilterInfoFields.fileExtension.getNumber(),
                    "fe", "fileExtention", Long.class, null))
        .build();

    /**
     * Filled in the static block with lowercased keys: the names of ListSortKey constants that
     * start with "Filter", plus the short and long names of sortable fieldTable entries.
     */
    static Map<String, ListSortKey> nameToEnumMap = new HashMap<String, ListSortKey>();

    static {
        // Scans every enum value and keeps the largest number, so the result does not depend on
        // declaration order.
        int i = 0;
        for (FileFilterInfoFields field : FileFilterInfoFields.values()) {
            if (field.getNumber() > i)
                i = field.getNumber();
        }
        MAX_FILTER_FIELDINFO = i;

        StringBuilder sb = new StringBuilder();
        // Only ListSortKey constants whose names start with "Filter" are offered; for example,
        // FilterName and FilterID would give the usage text <filtername|filterid>.
        for (ListSortKey key : ListSortKey.values()) {
            String tmp = key.name();
            if (tmp.startsWith("Filter")) {
                nameToEnumMap.put(tmp.toLowerCase(), key);
                if (sb.length() == 0) {
                    sb.append(tmp.toLowerCase());
                } else {
                    sb.append("|" + tmp.toLowerCase());
                }
            }
        }
        supportedSortKeys = "<" + sb.toString() + ">";

        // Column aliases are added after the usage text is built, so short aliases such as n and
        // id resolve in sortby without being listed in supportedSortKeys.
        for (FieldInfo fInfo : fieldTable.values()) {
            ListSortKey sKey = fInfo.getListSortKey();
            if (sKey == null) {
                continue;
            }
            nameToEnumMap.put(fInfo.getShortName().toLowerCase(), sKey);
            nameToEnumMap.put(fInfo.getLongName().toLowerCase(), sKey);

        }
    }

    UnixUserGroupHelper userInfo;
    /**
     * Has no initializer, so the value set in the static block above survives; filterListCommand,
     * initialized further down, reads it for the sortby help text.
     */
    static String supportedSortKeys;
    UnixUserGroupHelper uInfo = null;

    /**
     * Each usage string serves as the short usage of its subcommand and, with a "usage : " prefix,
     * as its long usage.
     */
    public static String filterCreateUsage = "maprcli filter create"
        + "-name<filter-name>"
        + "[-description<filter description>]"
        + "-fileextensions<filter extension>";

    public static String filterModifyUsage = "maprcli filter modify"
        + "-name<filter-name>"
        + "[-description<filter description>]"
        + "[-fileextensions<filter extension>]";

    public static String filterRemoveUsage = "maprcli filter remove"
        + "-name<filter-name>";

    public static String filterInfoUsage = "maprcli filter info"
        + "-name<filter-name>"; 

    public static String filterListUsage = "maprcli filter modify";

    /**
     * Registers create with FileFilterCommands as the class to run. Its parameter map declares
     * name and fileextensions with true and description with false, the keys filterCreate reads.
     */
    static final CLICommand filterCreateCommand = new CLICommand(
            "create",
            "usage : " + filterCreateUsage,
            FileFilterCommands.class,
            ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
            .put(FILTER_NAME_PARAM, new TextInputParameter(FILTER_NAME_PARAM, "name", true, null))
            .put(FILTER_DESCRIPTION_PARAM, new TextInputParameter(FILTER_DESCRIPTION_PARAM, "description", false, null))
            .put(FILTER_EXTENSIONS_PARAM, new TextInputParameter(FILTER_EXTENSIONS_PARAM, "extension", true, null))
            .build(), null)
        .setShortUsage(filterCreateUsage);

    /**
     * Same keys as create, except that fileextensions is declared with false, matching
     * filterModify treating both description and extensions as optional.
     */
    static final CLICommand filterModifyCommand = new CLICommand(
            "modify",
            "usage : " + filterModifyUsage,
            FileFilterCommands.class,
            ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
            .put(FILTER_NAME_PARAM, new TextInputParameter(FILTER_NAME_PARAM, "name", true, null))
            .put(FILTER_DESCRIPTION_PARAM, new TextInputParameter(FILTER_DESCRIPTION_PARAM, "description", false, null))
            .put(FILTER_EXTENSIONS_PARAM, new TextInputParameter(FILTER_EXTENSIONS_PARAM, "extension", false, null))
            .build(), null).setShortUsage(filterModifyUsage);

    /**
     * The declared defaults match the fallbacks in getStartParamValue and getLimitParamValue and
     * the verbose and all defaults used by filterList and getColumns.
     */
    static final CLICommand filterListCommand = new CLICommand(
            "list",
            "usage : " + filterListUsage,
            FileFilterCommands.class,
            ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
            .put(START_PARAM, new IntegerInputParameter(START_PARAM, "start", false, 0))
            .put(LIMIT_PARAM, new IntegerInputParameter(LIMIT_PARAM, "limit", false, Integer.MAX_VALUE))
            .put(OUTPUT_PARAM, new TextInputParameter(OUTPUT_PARAM, "verbose", false, "verbose"))
            .put(FILTER_PARAM, new FilterInputParameter(FILTER_PARAM, "none", false, "none"))
            .put(COLUMNS_PARAM, new TextInputParameter(COLUMNS_PARAM, "all", false, "all"))
            .put(SORTING_ORDER_PARAM, new TextInputParameter(SORTING_ORDER_PARAM, "<asc|desc>",
                        false, null))
            .put(SORTBY_PARAM, new TextInputParameter(SORTBY_PARAM, supportedSortKeys 
                        + ", column names of supported fields.", false, null))
            .build(), null).setShortUsage(filterListUsage);

    /**
     * Declares only the name key; filterInfo reads output, cluster and columns through the generic
     * parameter helpers.
     */
    static final CLICommand filterInfoCommand = new CLICommand(
            "info",
            "usage : " + filterInfoUsage,
            FileFilterCommands.class,
            ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
            .put(FILTER_NAME_PARAM, new TextInputParameter(FILTER_NAME_PARAM, "filterName", true, null))
            .build(), null).setShortUsage(filterInfoUsage); 

    static final CLICommand filterRemoveCommand = new CLICommand(    
            "remove",
            "usage : " + filterRemoveUsage,
            FileFilterCommands.class,
            ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
            .put(FILTER_NAME_PARAM, new TextInputParameter(FILTER_NAME_PARAM, "name", true, null))
            .build(), null).setShortUsage(filterRemoveUsage); 


    /**
     * The five subcommands are handed to the parent command in this order.
     */
    public static CLICommand[] filefilterCommandsArray = new CLICommand[]
    {
        filterCreateCommand,
        filterModifyCommand,
        filterListCommand,
        filterInfoCommand,
        filterRemoveCommand
    };

    /**
     * The top-level filefilter command groups the five subcommands. Its class is
     * CLIUsageOnlyCommand rather than this one, while each subcommand names FileFilterCommands,
     * whose executeRealCommand matches on the subcommand name.
     */
    public static final CLICommand filefilterCommands = new CLICommand(
            "filefilter",
            "",
            CLIUsageOnlyCommand.class,
            ExecutionTypeEnum.NATIVE,
            filefilterCommandsArray).setShortUsage("filefilter [create|modify|info|list|remove]");

}
