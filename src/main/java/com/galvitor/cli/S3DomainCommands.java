/*
 * Implements the s3domain command-line subcommands create, modify, info, delete and list by
 * turning parsed parameters into protobuf requests for the S3 server and turning the replies into
 * an OutputHierarchy. executeRealCommand picks a handler from the lower-cased command name. Each
 * single-shot handler checks its required parameters, adds the caller's credentials, sends the
 * request through S3ServerRpcCommonUtils to the named cluster or the default one, and maps the
 * reply status to an error or a message. Listing is paged through the overridden hooks
 * buildNextRequest, sendRequest, processResponse and hasMore. These pass the previous request and
 * response between them, and processResponse keeps a running total in the instance field
 * totalDomains.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.s3serverutils.S3ServerRpcCommonUtils;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.security.MaprSecurityException;

import java.util.Locale;

import org.apache.log4j.Logger;

public class S3DomainCommands extends ListCommand implements CLIInterface {

    /**
     * The dispatch switch compares these lowercase constants against the lower-cased command name,
     * so they have to stay lowercase for a match.
     */
    public static final String DOMAIN_COMMAND_CREATE = "create";
    public static final String DOMAIN_COMMAND_MODIFY = "modify";
    public static final String DOMAIN_COMMAND_INFO = "info";
    public static final String DOMAIN_COMMAND_DELETE = "delete";
    public static final String DOMAIN_COMMAND_LIST = "list";

    /**
     * These keys serve three purposes: entries in the parameter maps, lookups through
     * isParamPresent and getParam*Value, and child node names in formatS3DomainProps.
     */
    public static final String DOMAIN_NAME_PARAM = "name";
    public static final String DOMAIN_ROOT_PARAM = "root";
    /**
     * Declared as optional in both the create and modify parameter maps.
     */
    public static final String DOMAIN_ACL_PARAM = "access_controls";

    // range start for the list of domains
    private static final int LIMIT_START_PARAM = 0;
    // maximum number of domains to list
    private static final int LIMIT_MAX_PARAM = Integer.MAX_VALUE;
    // Number of domains returned per RPC
    private static final int NUM_DOMAIN_PER_RPC = 64;

    /**
     * Hands the parsed input and the matched command definition to ListCommand, which provides the
     * parameter accessors and the list routine.
     */
    public S3DomainCommands(ProcessedInput processedInput, CLICommand c) {
        super(processedInput,  c);
    }

    private static final Logger LOG = Logger
            .getLogger(S3DomainCommands.class);

    /**
     * Each usage string is attached to its command through setShortUsage.
     */
    public static final String s3DomainCreateUsage = "s3domain create -name <domain_name> "
            + "-root <uid> [-access_controls <file_containing_acls>]";
    public static final String s3DomainModifyUsage = "s3domain modify -name <domain_name> "
            + "-root <uid> [-access_controls <file_containing_acls>]";
    public static final String s3DomainInfoUsage = "s3domain info -name <domain_name>";
    public static final String s3DomainDeleteUsage = "s3domain delete -name <domain_name>";
    public static final String s3DomainListUsage = "s3domain list";

    /**
     * Guava's ImmutableMap.Builder rejects duplicate keys at build(), so name, root and
     * access_controls must not already be in VolumeCommands.baseParams, or this static initializer
     * fails. Here both name and root (an integer uid) are required.
     */
    public static final CLICommand s3DomainCreateCommand = new CLICommand(DOMAIN_COMMAND_CREATE, "",
            S3DomainCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder().putAll(VolumeCommands.baseParams)
                    .put(DOMAIN_NAME_PARAM, new TextInputParameter(DOMAIN_NAME_PARAM, "<domain_name>", true, null))
                    .put(DOMAIN_ROOT_PARAM, new IntegerInputParameter(DOMAIN_ROOT_PARAM, "<uid>", true, null))
                    .put(DOMAIN_ACL_PARAM, new TextInputParameter(DOMAIN_ACL_PARAM,
                            "<access_controls>", false, null))
                    .build(), null).setShortUsage(s3DomainCreateUsage);

    /**
     * Unlike create, root is optional here, so a modify request can carry only the domain name.
     */
    public static final CLICommand s3DomainModifyCommand = new CLICommand(DOMAIN_COMMAND_MODIFY, "",
            S3DomainCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder().putAll(VolumeCommands.baseParams)
                    .put(DOMAIN_NAME_PARAM, new TextInputParameter(DOMAIN_NAME_PARAM, "name", true, null))
                    .put(DOMAIN_ROOT_PARAM, new IntegerInputParameter(DOMAIN_ROOT_PARAM, "<uid>", false, null))
                    .put(DOMAIN_ACL_PARAM, new TextInputParameter(DOMAIN_ACL_PARAM,
                            "<access_controls>", false, null))
                    .build(), null).setShortUsage(s3DomainModifyUsage);

    /**
     * Needs only the domain name on top of the base parameters.
     */
    public static final CLICommand s3DomainInfoCommand = new CLICommand(DOMAIN_COMMAND_INFO, "",
            S3DomainCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder().putAll(VolumeCommands.baseParams)
                    .put(DOMAIN_NAME_PARAM, new TextInputParameter(DOMAIN_NAME_PARAM, "name", true, null))
                    .build(), null).setShortUsage(s3DomainInfoUsage);

    /**
     * Needs only the domain name, as with info.
     */
    public static final CLICommand s3DomainDeleteCommand = new CLICommand(DOMAIN_COMMAND_DELETE, "",
            S3DomainCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder().putAll(VolumeCommands.baseParams)
                    .put(DOMAIN_NAME_PARAM, new TextInputParameter(DOMAIN_NAME_PARAM, "name", true, null))
                    .build(), null).setShortUsage(s3DomainDeleteUsage);

    /**
     * Adds nothing to the base parameters, because paging is fixed by the class constants rather
     * than by user input. getClusterName reads a "cluster" key, and no map here adds that key, so
     * it can only come from the base parameters.
     */
    public static final CLICommand s3DomainListCommand = new CLICommand(DOMAIN_COMMAND_LIST, "",
            S3DomainCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder().putAll(VolumeCommands.baseParams)
                    .build(), null).setShortUsage(s3DomainListUsage);

    /**
     * Groups all five subcommand definitions; each one names this class as the handler.
     */
    public static final CLICommand[] s3DomainCommands = new CLICommand[]{
        s3DomainCreateCommand, s3DomainModifyCommand,
        s3DomainInfoCommand, s3DomainDeleteCommand, s3DomainListCommand
    };

    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        init();
        String commandName = cliCommand.getCommandName().toLowerCase(Locale.ENGLISH);

        try {
            switch (commandName) {
                case DOMAIN_COMMAND_CREATE:
                    return createS3Domain();
                case DOMAIN_COMMAND_MODIFY:
                    return modifyS3Domain();
                case DOMAIN_COMMAND_INFO:
                    return infoS3Domain();
                case DOMAIN_COMMAND_DELETE:
                    return deleteS3Domain();
                case DOMAIN_COMMAND_LIST:
                    return listS3Domains();
                // An unknown name produces plain text output, not an OutputHierarchy error.
                default:
                    LOG.error("invalid s3 domain command name:" + commandName);
                    return new TextCommandOutput("invalid s3 domain command".getBytes());
            }
        } catch (MaprSecurityException e) {
            LOG.error("MaprSecurityException in command:" + commandName, e);
            throw new CLIProcessingException("MaprSecurityException:", e);
        } catch (Exception e) {
            LOG.error("s3 domain command " + commandName +
                    "failed, exception:", e);
            throw new CLIProcessingException("s3 domain command " + commandName +
                    "failed, exception:", e);
        }
    }

    /**
     * Runs before every dispatch and currently does nothing.
     */
    void init() throws CLIProcessingException {
    }

    CommandOutput createS3Domain() throws MaprSecurityException, Exception {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);
        // Name is checked before root, so when both are missing only the name error (code 22) is
        // reported.
        if (!isParamPresent(DOMAIN_NAME_PARAM)) {
            out.addError(new OutputHierarchy.OutputError(22, "missing domain name").setField(DOMAIN_NAME_PARAM));
            return output;
        }

        if (!isParamPresent(DOMAIN_ROOT_PARAM)) {
            out.addError(new OutputHierarchy.OutputError(22, "missing root name").setField(DOMAIN_ROOT_PARAM));
            return output;
        }

        String domainName = getParamTextValue(DOMAIN_NAME_PARAM, 0);
        // Index 0 takes the first value supplied for the parameter.
        int domainRoot = getParamIntValue(DOMAIN_ROOT_PARAM, 0);

        // A null result selects the sendRequestToS3Server overload without a cluster argument;
        // every handler repeats this branch.
        String cluster = getClusterName();
        // TODO: handle acl if present
        CLDBS3ServerProto.S3DomainProperties domainProps = CLDBS3ServerProto.S3DomainProperties.newBuilder()
               .setName(domainName).setRoot(domainRoot).build();

        // The request carries the domain properties and the credentials returned by
        // getUserCredentials.
        CLDBS3ServerProto.S3DomainCreateRequest req = CLDBS3ServerProto.S3DomainCreateRequest.newBuilder()
            .setDomainProps(domainProps).setCreds(getUserCredentials()).build();
        byte[] data = null;
        if (cluster != null) {
            data = S3ServerRpcCommonUtils.getInstance().sendRequestToS3Server(cluster,
                    CLDBS3ServerProto.S3ServerProg.S3DomainCreateProc.getNumber(), req,
                    CLDBS3ServerProto.S3DomainCreateResponse.class);
        } else {
            data = S3ServerRpcCommonUtils.getInstance().sendRequestToS3Server(
                    CLDBS3ServerProto.S3ServerProg.S3DomainCreateProc.getNumber(), req,
                    CLDBS3ServerProto.S3DomainCreateResponse.class);
        }
        // A null byte array means no reply was received, so the method stops before parsing.
        if (data == null) {
            out.addError(new OutputHierarchy.OutputError(22, "could not connect to s3 server").
                    setField(DOMAIN_ROOT_PARAM));
            return output;
        }
        CLDBS3ServerProto.S3DomainCreateResponse resp =
            CLDBS3ServerProto.S3DomainCreateResponse.parseFrom(data);
        // Any non-zero status is reported as the error code. The server's errString is used when
        // present, otherwise a fixed fallback text.
        if (resp.getStatus() != 0) {
            out.addError(new OutputHierarchy.OutputError(resp.getStatus(),
                        resp.hasErrString() ? resp.getErrString() : "create s3 domain failed").
                setField(DOMAIN_ROOT_PARAM));
        } else {
            // On success the server's errString, if set, replaces the default success message.
            out.addMessage(resp.hasErrString() ? resp.getErrString() : "s3 domain created successfully");
        }
        return output;
    }

    CommandOutput modifyS3Domain() throws MaprSecurityException, Exception {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);

        if (!isParamPresent(DOMAIN_NAME_PARAM)) {
            out.addError(new OutputHierarchy.OutputError(22, "missing domain name").setField(DOMAIN_NAME_PARAM));
            return output;
        }
        // Only the name is mandatory for modify; this is the only early return for missing input.
        String domainName = getParamTextValue(DOMAIN_NAME_PARAM, 0);

        String cluster = getClusterName();
        // TODO: handle acl if present
        CLDBS3ServerProto.S3DomainProperties.Builder domainProps = CLDBS3ServerProto.S3DomainProperties
            .newBuilder().setName(domainName);
        // Root is set only when the user gives it, so an omitted root leaves the proto field unset
        // rather than sending 0.
        if (isParamPresent(DOMAIN_ROOT_PARAM)) {
            domainProps.setRoot(getParamIntValue(DOMAIN_ROOT_PARAM, 0));
        }

        CLDBS3ServerProto.S3DomainModifyRequest req =
            CLDBS3ServerProto.S3DomainModifyRequest.newBuilder()
            .setDomainProps(domainProps).setCreds(getUserCredentials()).build();
        byte[] data = null;
        if (cluster != null) {
            data = S3ServerRpcCommonUtils.getInstance().sendRequestToS3Server(cluster,
                    CLDBS3ServerProto.S3ServerProg.S3DomainModifyProc.getNumber(), req,
                    CLDBS3ServerProto.S3DomainModifyResponse.class);
        } else {
            data = S3ServerRpcCommonUtils.getInstance().sendRequestToS3Server(
                    CLDBS3ServerProto.S3ServerProg.S3DomainModifyProc.getNumber(), req,
                    CLDBS3ServerProto.S3DomainModifyResponse.class);
        }
        if (data == null) {
            out.addError(new OutputHierarchy.OutputError(22, "could not connect to s3 server").
                    setField(DOMAIN_ROOT_PARAM));
            return output;
        }
        CLDBS3ServerProto.S3DomainModifyResponse resp =
            CLDBS3ServerProto.S3DomainModifyResponse.parseFrom(data);
        // Unlike create, the error here carries no field name.
        if (resp.getStatus() != 0) {
            out.addError(new OutputHierarchy.OutputError(resp.getStatus(),
                        resp.hasErrString() ? resp.getErrString() : "modify s3 domain failed"));
        } else {
            out.addMessage(resp.hasErrString() ? resp.getErrString() : "s3 domain modified successfully");
        }
        return output;
    }

    CommandOutput infoS3Domain() throws MaprSecurityException, Exception {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);

        if (!isParamPresent(DOMAIN_NAME_PARAM)) {
            out.addError(new OutputHierarchy.OutputError(22, "missing domain name").setField(DOMAIN_NAME_PARAM));
            return output;
        }
        // Info identifies the domain by name alone, not by a properties message.
        String domainName = getParamTextValue(DOMAIN_NAME_PARAM, 0);

        String cluster = getClusterName();

        CLDBS3ServerProto.S3DomainInfoRequest req =
            CLDBS3ServerProto.S3DomainInfoRequest.newBuilder()
            .setName(domainName).setCreds(getUserCredentials()).build();
        byte[] data = null;
        if (cluster != null) {
            data = S3ServerRpcCommonUtils.getInstance().sendRequestToS3Server(cluster,
                    CLDBS3ServerProto.S3ServerProg.S3DomainInfoProc.getNumber(), req,
                    CLDBS3ServerProto.S3DomainInfoResponse.class);
        } else {
            data = S3ServerRpcCommonUtils.getInstance().sendRequestToS3Server(
                    CLDBS3ServerProto.S3ServerProg.S3DomainInfoProc.getNumber(), req,
                    CLDBS3ServerProto.S3DomainInfoResponse.class);
        }
        if (data == null) {
            out.addError(new OutputHierarchy.OutputError(22, "could not connect to s3 server").
                    setField(DOMAIN_ROOT_PARAM));
            return output;
        }
        CLDBS3ServerProto.S3DomainInfoResponse resp =
            CLDBS3ServerProto.S3DomainInfoResponse.parseFrom(data);
        if (resp.getStatus() != 0) {
            out.addError(new OutputHierarchy.OutputError(resp.getStatus(),
                        resp.hasErrString() ? resp.getErrString() : "lookup s3 domain failed"));
        } else {
            // On success the reply's properties become a single node in the output; see
            // formatS3DomainProps.
            formatS3DomainProps(resp.getDomainProps(), out);
        }
        return output;
    }

    CommandOutput deleteS3Domain() throws MaprSecurityException, Exception {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);

        if (!isParamPresent(DOMAIN_NAME_PARAM)) {
            out.addError(new OutputHierarchy.OutputError(22, "missing domain name").setField(DOMAIN_NAME_PARAM));
            return output;
        }
        String domainName = getParamTextValue(DOMAIN_NAME_PARAM, 0);

        String cluster = getClusterName();

        // Like info, delete sends just the name and credentials.
        CLDBS3ServerProto.S3DomainDeleteRequest req =
            CLDBS3ServerProto.S3DomainDeleteRequest.newBuilder()
            .setName(domainName).setCreds(getUserCredentials()).build();
        byte[] data = null;
        if (cluster != null) {
            data = S3ServerRpcCommonUtils.getInstance().sendRequestToS3Server(cluster,
                    CLDBS3ServerProto.S3ServerProg.S3DomainDeleteProc.getNumber(), req,
                    CLDBS3ServerProto.S3DomainDeleteResponse.class);
        } else {
            data = S3ServerRpcCommonUtils.getInstance().sendRequestToS3Server(
                    CLDBS3ServerProto.S3ServerProg.S3DomainDeleteProc.getNumber(), req,
                    CLDBS3ServerProto.S3DomainDeleteResponse.class);
        }
        if (data == null) {
            out.addError(new OutputHierarchy.OutputError(22, "could not connect to s3 server").
                    setField(DOMAIN_ROOT_PARAM));
            return output;
        }
        CLDBS3ServerProto.S3DomainDeleteResponse resp =
            CLDBS3ServerProto.S3DomainDeleteResponse.parseFrom(data);
        if (resp.getStatus() != 0) {
            out.addError(new OutputHierarchy.OutputError(resp.getStatus(),
                        resp.hasErrString() ? resp.getErrString() : "delete s3 domain failed"));
        } else {
            // On success the server's errString, if set, replaces the default message, as in
            // create and modify.
            out.addMessage(resp.hasErrString() ? resp.getErrString() : "s3 domain deleted successfully");
        }
        return output;
    }

    CommandOutput listS3Domains() throws MaprSecurityException, Exception {
        CommandOutput output = new CommandOutput();
        OutputHierarchy out = new OutputHierarchy();
        output.setOutput(out);

        // The inherited list routine builds, sends and processes the pages through the overridden
        // hooks below, writing every domain node into out.
        list(out);
        return output;
    }

    /**
     * Returns the first "cluster" value, or null when the parameter is absent; callers use null to
     * pick the default server.
     */
    String getClusterName() throws CLIProcessingException {
        if (isParamPresent("cluster")) {
            return getParamTextValue("cluster", 0);
        } else {
            return null;
        }
    }

    /**
     * Builds one unnamed node per domain, adding a child only for each field that is set. For
     * example, a domain named "d1" with root 1000 and no stats gives a node with two children,
     * name=d1 and root=1000. When domainStats is present, all five counters are added together.
     */
    private void formatS3DomainProps(CLDBS3ServerProto.S3DomainProperties domainProps,
                OutputHierarchy out) {
        OutputHierarchy.OutputNode propsNode = new OutputHierarchy.OutputNode();

        if (domainProps.hasName()) {
            propsNode.addChild(new OutputHierarchy.OutputNode(DOMAIN_NAME_PARAM, domainProps.getName()));
        }
        if (domainProps.hasRoot()) {
            propsNode.addChild(new OutputHierarchy.OutputNode(DOMAIN_ROOT_PARAM, domainProps.getRoot()));
        }
        if (domainProps.hasDomainStats()) {
            propsNode.addChild(new OutputHierarchy.OutputNode("totalAccounts",
                        domainProps.getDomainStats().getTotalAccounts()));
            propsNode.addChild(new OutputHierarchy.OutputNode("unavailableAccounts",
                        domainProps.getDomainStats().getUnavailableAccounts()));
            propsNode.addChild(new OutputHierarchy.OutputNode("userCount",
                        domainProps.getDomainStats().getUserCount()));
            propsNode.addChild(new OutputHierarchy.OutputNode("bucketCount",
                        domainProps.getDomainStats().getBucketCount()));
            propsNode.addChild(new OutputHierarchy.OutputNode("usedSizeMB",
                        domainProps.getDomainStats().getUsedSizeMB()));
        }

        out.addNode(propsNode);
    }

    /**
     * Starts at zero for each instance and only grows, so it always covers every page this
     * instance has processed. For example, pages of 64 and then 10 domains set the total to 64 and
     * then 74.
     */
    private int totalDomains = 0;

    /**
     * Appends one node per domain in this page. The total is a running sum over all pages so far.
     */
    @Override
    public void processResponse(OutputHierarchy out, MessageLite mlResp) throws CLIProcessingException {
        // The cast assumes sendRequest produced this response type; any other MessageLite would
        // throw ClassCastException.
        CLDBS3ServerProto.S3DomainListResponse response = (CLDBS3ServerProto.S3DomainListResponse)mlResp;

        for (CLDBS3ServerProto.S3DomainProperties domaianProps : response.getDomainPropsList()) {
            formatS3DomainProps(domaianProps, out);
        }
        totalDomains += response.getDomainPropsCount();
        // The total is set again on each page, so out always reflects the sum so far.
        out.setTotal(totalDomains);
    }

    @Override
    public boolean hasMore(MessageLite prevReq, MessageLite prevResp)
            throws CLIProcessingException {
        // The continue-or-stop rule is the inherited hasMore helper. It receives the fixed start
        // 0, the Integer.MAX_VALUE cap, the previous page's start and the number of domains that
        // page returned.
        return hasMore(LIMIT_START_PARAM,
                LIMIT_MAX_PARAM,
                ((CLDBS3ServerProto.S3DomainListRequest) prevReq).getLimiter().getStart(),
                ((CLDBS3ServerProto.S3DomainListResponse) prevResp).getDomainPropsCount());
    }

    @Override
    public MessageLite buildNextRequest(MessageLite prevReq,
            MessageLite prevResp) throws CLIProcessingException {
        CLDBS3ServerProto.S3DomainListRequest.Builder request = null;
        CLIProto.Limiter limiter = null;
        // If prevResp is non-null then prevReq must be non-null too, since its limiter start is
        // read without a check.
        if (prevResp != null) {
            int prevStart = ((CLDBS3ServerProto.S3DomainListRequest) prevReq).getLimiter().getStart();
            int prevCount = ((CLDBS3ServerProto.S3DomainListResponse) prevResp).getDomainPropsCount();
            limiter = getNextLimiter(prevStart, prevCount, LIMIT_START_PARAM,
                    LIMIT_MAX_PARAM, NUM_DOMAIN_PER_RPC);
        } else {
            // With no earlier response, the limiter is derived from start 0 and count 0, with
            // NUM_DOMAIN_PER_RPC passed as the page size.
            limiter = getNextLimiter(0, 0, LIMIT_START_PARAM, LIMIT_MAX_PARAM,
                    NUM_DOMAIN_PER_RPC);
        }
        // Credentials are set only on the first request. Later requests copy the previous request
        // through newBuilder(prev), which keeps the credentials and replaces only the limiter.
        if (prevReq == null) {
            request = CLDBS3ServerProto.S3DomainListRequest.newBuilder()
                .setCreds(getUserCredentials()).setLimiter(limiter);
        } else {
            request = CLDBS3ServerProto.S3DomainListRequest.newBuilder(
                    (CLDBS3ServerProto.S3DomainListRequest)prevReq).setLimiter(limiter);
        }

        return request.build();
    }

    @Override
    public CLDBS3ServerProto.S3DomainListResponse sendRequest(MessageLite mlReq) throws CLIProcessingException {
        CLDBS3ServerProto.S3DomainListRequest req =
            (CLDBS3ServerProto.S3DomainListRequest) mlReq;

        // The cluster is re-read for every page, so all pages of one listing go to the same
        // target.
        String cluster = getClusterName();
        byte[] data = null;

        try {
            if (cluster != null) {
                data = S3ServerRpcCommonUtils.getInstance().sendRequestToS3Server(cluster,
                        CLDBS3ServerProto.S3ServerProg.S3DomainListProc.getNumber(), req,
                        CLDBS3ServerProto.S3DomainListResponse.class);
            } else {
                data = S3ServerRpcCommonUtils.getInstance().sendRequestToS3Server(
                        CLDBS3ServerProto.S3ServerProg.S3DomainListProc.getNumber(), req,
                        CLDBS3ServerProto.S3DomainListResponse.class);
            }
            // A missing reply is logged and returned as null rather than thrown.
            if (data == null) {
                LOG.error("could not connect to cldb");
                return null;
            }
            return CLDBS3ServerProto.S3DomainListResponse.parseFrom(data);
        } catch (MaprSecurityException e) {
            LOG.error("MaprSecurityException: ", e);
            throw new CLIProcessingException("MaprSecurityException:", e);
        } catch (Exception e) {
            LOG.error("error while listing domain", e);
            return null;
        }
    }

}
