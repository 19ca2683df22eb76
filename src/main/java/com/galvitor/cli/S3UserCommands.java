/*
 * Handles two S3 user commands, create and refreshldap, each sent as a protobuf RPC to an S3
 * server. executeRealCommand picks the handler from the lowercased command name and turns any
 * exception into a CLIProcessingException. Each handler builds its request from the parameters and
 * sends it to the cluster given by -cluster, or without a cluster when that is absent. It parses
 * the reply and writes either an error or the result into a fresh output hierarchy. The
 * ListCommand hooks at the end are overridden with fixed returns, and the handlers send their
 * requests directly.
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
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.proto.CLDBS3ServerProto;
import com.galvitor.security.MaprSecurityException;
import com.galvitor.security.UnixUserGroupHelper;

import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Implements the s3user commands (create, refreshldap).
 */
public class S3UserCommands extends ListCommand implements CLIInterface {
    private static final Logger LOG = Logger.getLogger(S3UserCommands.class);

    /**
     * Command names are compared after lowercasing the invoked name, so these constants must stay
     * lowercase.
     */
    public static final String S3USER_COMMAND_CREATE = "create";
    public static final String S3USER_COMMAND_REFRESHLDAP = "refreshldap";

    public static final String DOMAINNAME_PARAM = "domainname";
    public static final String ACCOUNTNAME_PARAM = "accountname";
    public static final String USERNAME_PARAM = "username";
    /**
     * Boolean flag for refreshldap; it must not be used together with -username.
     */
    public static final String REFRESH_ALL_PARAM = "all";

    public static final String s3UserCreateUsage = "s3user create -domainname <domain_name> -accountname <account_name>" +
            " -username <user_name>";
    public static final String s3UserRefreshldapUsage = "s3user refreshldap -username <user_name>-all <true|false>";

    public S3UserCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    /**
     * The create command takes the shared base parameters plus three text parameters, each passed
     * true as its third argument with no default.
     */
    public static final CLICommand s3UserCreateCommand = new CLICommand(S3USER_COMMAND_CREATE, "",
            S3UserCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .putAll(VolumeCommands.baseParams)
                    .put(DOMAINNAME_PARAM, new TextInputParameter(DOMAINNAME_PARAM, "<domain_name>", true, null))
                    .put(ACCOUNTNAME_PARAM, new TextInputParameter(ACCOUNTNAME_PARAM, "<account_name>", true, null))
                    .put(USERNAME_PARAM, new TextInputParameter(USERNAME_PARAM, "<user_name>", true, null))
                    .build(), null).setShortUsage(s3UserCreateUsage);

    /**
     * Both refreshldap parameters are passed false as their third argument; refreshLdapUser itself
     * checks that exactly one of them is present.
     */
    public static final CLICommand s3UserRefreshldapCommand = new CLICommand(S3USER_COMMAND_REFRESHLDAP, "",
            S3UserCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .putAll(VolumeCommands.baseParams)
                    .put(USERNAME_PARAM, new TextInputParameter(USERNAME_PARAM, "<user_name>", false, null))
                    .put(REFRESH_ALL_PARAM, new BooleanInputParameter(REFRESH_ALL_PARAM, "<true|false>", false, null))
                    .build(), null).setShortUsage(s3UserRefreshldapUsage);

    public static final CLICommand[] s3UserCommands = new CLICommand[]{
        s3UserCreateCommand,
        s3UserRefreshldapCommand
    };

    public static final String s3UserCommandsUsage = "s3user [create, refreshldap]";

    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        // An unknown name returns plain text output, not an error entry. CLIProcessingException
        // from parameter lookups is an Exception too, so the generic catch wraps it again.
        String commandName = cliCommand.getCommandName().toLowerCase(Locale.ENGLISH);
        try {
            switch (commandName) {
                case S3USER_COMMAND_CREATE:
                    return createS3User();
                case S3USER_COMMAND_REFRESHLDAP:
                    return refreshLdapUser();
                default:
                    LOG.error("invalid s3user command name:" + commandName);
                    return new TextCommandOutput("invalid s3user command".getBytes());
            }
        } catch (MaprSecurityException e) {
            LOG.error("MaprSecurityException in command:" + commandName, e);
            throw new CLIProcessingException("MaprSecurityException:", e);
        } catch (Exception e){
            LOG.error("s3user command " + commandName + "failed, exception:", e);
            throw new CLIProcessingException("s3user command " + commandName + "failed, exception:", e);
        }
    }

    /**
     * Provides implementation for "create" command for s3 user.
     * @return output holding the new access and secret keys, or an error
     * @throws MaprSecurityException
     * @throws Exception
     */
    CommandOutput createS3User() throws MaprSecurityException, Exception {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
        output.setOutput(oh);

        // Read before sending; a null result makes the request go out without a cluster name.
        String cluster = getClusterName();
        String domainname = getParamTextValue(DOMAINNAME_PARAM, 0);
        String acname = getParamTextValue(ACCOUNTNAME_PARAM, 0);
        String username = getParamTextValue(USERNAME_PARAM, 0);
        new UnixUserGroupHelper();

        // All three values go into the request as read; their presence is not checked here.
        CLDBS3ServerProto.S3AddUserRequest request = CLDBS3ServerProto.S3AddUserRequest.newBuilder()
                .setDomainName(domainname)
                .setAccountName(acname)
                .setUserName(username)
                .build();
        byte[] data = null;

        // Chooses the sendRequestToS3Server overload that takes a cluster name when -cluster was
        // given, otherwise the one without it.
        if (cluster != null) {
            data = S3ServerRpcCommonUtils.getInstance().sendRequestToS3Server(cluster,
                    CLDBS3ServerProto.S3ServerProg.S3AddUserProc.getNumber(),
                    request, CLDBS3ServerProto.S3AddUserResponse.class);
        } else {
            data = S3ServerRpcCommonUtils.getInstance().sendRequestToS3Server(
                    CLDBS3ServerProto.S3ServerProg.S3AddUserProc.getNumber(),
                    request, CLDBS3ServerProto.S3AddUserResponse.class);
        }

        // A null reply means no connection and is reported as code 22 instead of being parsed.
        if (data == null) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(
                    22, "could not connect to s3 server"));
            return output;
        }

        CLDBS3ServerProto.S3AddUserResponse resp = CLDBS3ServerProto.S3AddUserResponse.parseFrom(data);
        // A server failure carries the server's status code and is tied to the username field
        // through setField.
        if (resp.getStatus() != 0) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(),
                    resp.hasErrString() ?  resp.getErrString() : "create s3 user failed").setField(USERNAME_PARAM));
            return output;
        }
        // On success one node holds two children, accesskey and secretkey, from the response.
        CommandOutput.OutputHierarchy.OutputNode out = new CommandOutput.OutputHierarchy.OutputNode();
        out.addNode(new CommandOutput.OutputHierarchy.OutputNode("accesskey", resp.getAccessKey()));
        out.addNode(new CommandOutput.OutputHierarchy.OutputNode("secretkey", resp.getSecretKey()));
        oh.addNode(out);
        return output;
    }

    /**
     * Provides implementation for "refreshldap" command for s3 user.
     * @return output holding an error if the refresh failed
     * @throws MaprSecurityException
     * @throws Exception
     */
    CommandOutput refreshLdapUser() throws MaprSecurityException, Exception {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy oh = new CommandOutput.OutputHierarchy();
        output.setOutput(oh);

        // Both flags present is rejected even when -all is false, so "-username bob -all false"
        // returns code 22 without sending anything.
        if (isParamPresent(REFRESH_ALL_PARAM) && isParamPresent(USERNAME_PARAM)) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(
                    22, "invalid to use -username along with -all"));
            return output;
        }
        CLDBS3ServerProto.S3RefreshLdapUserRequest.Builder request =
                CLDBS3ServerProto.S3RefreshLdapUserRequest.newBuilder();

        // The username branch is checked first. With only -all false, the request is still sent,
        // carrying refreshAll=false.
        if (isParamPresent(USERNAME_PARAM)) {
            String username = getParamTextValue(USERNAME_PARAM, 0);
            request.setUserName(username);
        } else if (isParamPresent(REFRESH_ALL_PARAM)) {
            request.setRefreshAll(getParamBooleanValue(REFRESH_ALL_PARAM, 0));
        } else {
            // Neither flag given is also code 22, so every request that is sent has either a user
            // name or the refreshAll field set.
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(
                    22, "Invalid use. Either -username <username>" +
                    " or -all <true|false> must be provided"));
            return output;
        }

        byte[] data = null;
        String cluster = getClusterName();

        if (cluster != null) {
            data = S3ServerRpcCommonUtils.getInstance().sendRequestToS3Server(cluster,
                    CLDBS3ServerProto.S3ServerProg.S3RefreshLdapUserProc.getNumber(),
                    request.build(), CLDBS3ServerProto.S3RefreshLdapUserResponse.class);
        } else {
            data = S3ServerRpcCommonUtils.getInstance().sendRequestToS3Server(
                    CLDBS3ServerProto.S3ServerProg.S3RefreshLdapUserProc.getNumber(),
                    request.build(), CLDBS3ServerProto.S3RefreshLdapUserResponse.class);
        }

        if (data == null) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(
                    22, "could not connect to s3 server"));
            return output;
        }

        CLDBS3ServerProto.S3RefreshLdapUserResponse resp =
                CLDBS3ServerProto.S3RefreshLdapUserResponse.parseFrom(data);
        // On success nothing is added, so a successful refresh returns an empty hierarchy.
        if (resp.getStatus() != 0) {
            oh.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(),
                    resp.hasErrString() ?  resp.getErrString() : "refreshldap user failed"));
        }
        return output;
    }

    /**
     * Gets cluster name for different s3 server targeted command.
     * @return the cluster name, or null if none was given
     * @throws CLIProcessingException
     */
    String getClusterName() throws CLIProcessingException {
        // Optional "cluster" parameter; only its first value is used.
        return isParamPresent("cluster") ?
                getParamTextValue("cluster", 0) : null;
    }

    /**
     * Adds nothing to the hierarchy; both handlers build their own output.
     */
    @Override
    public void processResponse(CommandOutput.OutputHierarchy outputHierarchy, MessageLite mlResp) throws CLIProcessingException {
    }

    @Override
    public boolean hasMore(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
        // Returns true whatever requests and responses are passed in.
        return true;
    }

    @Override
    public CLDBS3ServerProto.S3AddUserResponse sendRequest(MessageLite mlReq) throws CLIProcessingException {
        // Returns null for any request; the handlers call S3ServerRpcCommonUtils themselves.
        return null;
    }

    @Override
    public MessageLite buildNextRequest(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
        // Returns null whatever the previous request and response are.
        return null;
    }
}
