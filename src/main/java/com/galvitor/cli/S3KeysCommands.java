/*
 * Implements the s3key command group. It creates, removes, lists and issues temporary S3 access
 * keys by sending protobuf requests to the S3 server through S3ServerRpcCommonUtils, then renders
 * the replies as an OutputHierarchy. executeRealCommand dispatches on the lowercased command name.
 * The generate, gentempkey and delete commands each build one request, send it to the named
 * cluster (or, without -cluster, through the overload that takes no cluster), then parse the
 * returned bytes. The list command instead runs through the ListCommand hooks buildNextRequest,
 * sendRequest, processResponse and hasMore, and hasMore stops it after one reply. Each path
 * resolves the target user the same way: an explicit -username wins, otherwise the caller's login
 * id is used.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.s3serverutils.S3ServerRpcCommonUtils;
import com.galvitor.baseutils.sso.providers.keycloak.KeyCloakJwtValidator;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLICommand.ExecutionTypeEnum;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3AccessKeyInfo;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3CreateKeyRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3CreateKeyResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3GenerateTempKeyRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3GenerateTempKeyResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3ListKeyRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3ListKeyResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3RemoveKeyRequest;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3RemoveUserResponse;
import com.galvitor.fs.proto.CLDBS3ServerProto.S3ServerProg;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MaprSecurityException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * One class serves every s3key subcommand. Each static CLICommand below names this class, and each
 * invocation builds an instance from the parsed input and the matched definition.
 */
public class S3KeysCommands extends ListCommand implements CLIInterface {
  private static final Logger LOG = Logger.getLogger(S3KeysCommands.class);

  /**
   * Subcommand names, compared in executeRealCommand against the lowercased command name, so they
   * must stay lowercase to ever match.
   */
  public static final String S3KEYS_COMMAND_GENERATE = "generate";
  public static final String S3KEYS_COMMAND_DELETE = "delete";
  public static final String S3KEYS_COMMAND_LIST = "list";
  public static final String S3KEYS_COMMAND_GENTEMPKEY = "gentempkey";

  /**
   * Parameter keys shared by the command definitions and the getParam lookups, so a definition and
   * its readers always use the same spelling.
   */
  public static final String DOMAINNAME_PARAM = "domainname";
  public static final String ACCOUNTNAME_PARAM = "accountname";
  public static final String USERNAME_PARAM = "username";
  public static final String ACCESS_KEY_PARAM = "accesskey";
  public static final String DURATION_PARAM = "duration";
  public static final String PARSE_USER_JWT_PARAM = "userfromjwt";

  /**
   * Read only in processResponse, where the value terse switches list output to the one-letter
   * field names.
   */
  public static final String OUTPUT_PARAM_NAME = "output";

  private static final int NUM_KEYS_PER_RPC = 100;

  /**
   * One-line usage text attached to each command through setShortUsage; bracketed parameters are
   * optional.
   */
  public static final String s3GenerateUsage =
      "s3key generate [-cluster <cluster_name>] -domainname <domain_name> -accountname <account_name> [-username <user_name>]";
  public static final String s3DeleteUsage = "s3key delete -accesskey <key>";
  public static final String s3ListUsage = "s3key list [-cluster <cluster_name>] [-username <user_name>]";
  public static final String s3GenerateTempKeyUsage ="s3key gentempkey [-cluster <cluster_name>] " +
          "[-domainname <domain_name>] [-accountname <account_name>] " +
          "[-username <user_name>][-duration <durationInSec>]";

  /**
   * Parameters common to every subcommand, merged first into each command's map with putAll.
   * -cluster has no default, which getClusterName turns into null when it is absent.
   */
  public static Map<String, BaseInputParameter> baseParams =
      new ImmutableMap.Builder<String, BaseInputParameter>()
          .put(
              "cluster",
              new TextInputParameter("cluster", "<cluster_name>", false, null))
          .build();

  /**
   * Domain and account are passed true in the third argument and appear unbracketed in the usage,
   * so generate demands both. -username may be left out, and generateKey then falls back to the
   * login id.
   */
  public static final CLICommand S3GenerateCommand =
      new CLICommand(
              S3KEYS_COMMAND_GENERATE,
              "",
              S3KeysCommands.class,
              ExecutionTypeEnum.NATIVE,
              new ImmutableMap.Builder<String, BaseInputParameter>()
                  .putAll(baseParams)
                  .put(
                      DOMAINNAME_PARAM,
                      new TextInputParameter(DOMAINNAME_PARAM, "<domain_name>", true, null))
                  .put(
                      ACCOUNTNAME_PARAM,
                      new TextInputParameter(ACCOUNTNAME_PARAM, "<account_name>", true, null))
                  .put(
                      USERNAME_PARAM,
                      new TextInputParameter(USERNAME_PARAM, "<user_name>", false, null))
                  .build(),
              null)
          .setShortUsage(s3GenerateUsage);

  public static final CLICommand S3DeleteCommand =
      new CLICommand(
              S3KEYS_COMMAND_DELETE,
              "",
              S3KeysCommands.class,
              ExecutionTypeEnum.NATIVE,
              new ImmutableMap.Builder<String, BaseInputParameter>()
                  .putAll(baseParams)
                  .put(
                      ACCESS_KEY_PARAM,
                      new TextInputParameter(ACCESS_KEY_PARAM, "<access_key>", true, null))
                  .build(),
              null)
          .setShortUsage(s3DeleteUsage);

  public static final CLICommand S3ListCommand =
      new CLICommand(
              S3KEYS_COMMAND_LIST,
              "",
              S3KeysCommands.class,
              ExecutionTypeEnum.NATIVE,
              new ImmutableMap.Builder<String, BaseInputParameter>()
                  .putAll(baseParams)
                  .put(
                      USERNAME_PARAM,
                      new TextInputParameter(USERNAME_PARAM, "<user_name>", false, null))
                  .build(),
              null)
          .setShortUsage(s3ListUsage);

  /**
   * Unlike generate, domain and account are optional here. They default to the default values of
   * the matching fields of the cluster S3 defaults proto, so a bare invocation still sends a
   * domain and account. -userfromjwt defaults to false and -duration has no default.
   */
  public static final CLICommand S3GenerateTempKeyCommand =
      new CLICommand(
              S3KEYS_COMMAND_GENTEMPKEY,
              "",
              S3KeysCommands.class,
              ExecutionTypeEnum.NATIVE,
              new ImmutableMap.Builder<String, BaseInputParameter>()
                      .putAll(baseParams)
                      .put(DOMAINNAME_PARAM,
                              new TextInputParameter(DOMAINNAME_PARAM, "<domain_name>", false,
                                      Common.MapRClusterS3Defaults.getDefaultInstance().getDefaultDomain()))
                      .put(ACCOUNTNAME_PARAM,
                              new TextInputParameter(ACCOUNTNAME_PARAM, "<account_name>", false,
                                      Common.MapRClusterS3Defaults.getDefaultInstance().getDefaultAccount()))
                      .put(USERNAME_PARAM,
                              new TextInputParameter(USERNAME_PARAM, "<user_name>", false, null))
                      .put(PARSE_USER_JWT_PARAM,
                              new BooleanInputParameter(PARSE_USER_JWT_PARAM, "true|false", false, false))
                      .put(DURATION_PARAM,
                              new IntegerInputParameter(DURATION_PARAM, "<durationInSec>", false, null))
                      .build(), null)
          .setUsageInVisible(true)
          .setShortUsage(s3GenerateTempKeyUsage);

  /**
   * All four command definitions, each routing execution back to this class.
   */
  public static final CLICommand[] s3KeysCommands = {
    S3GenerateCommand,
    S3DeleteCommand,
    S3ListCommand,
    S3GenerateTempKeyCommand,
  };

  public static final String s3KeysCommandsUsage = "s3key [generate|delete|list]";

  /**
   * Keeps the parsed input and matched definition through ListCommand; cliCommand is read back in
   * executeRealCommand to choose the subcommand.
   */
  public S3KeysCommands(final ProcessedInput input, final CLICommand cliCommand) {
    super(input, cliCommand);
  }

  // Constant names double as the terse output field names
  private enum S3KeyEntryField {
    n,
    k
  }

  /**
   * Long output names indexed by enum ordinal, so the entries must stay in the enum's declaration
   * order: n at 0 gives username, k at 1 gives key.
   */
  private static String[] S3KeyEntryFieldLongName = {"username", "key"};

  /**
   * Maps each list field to its FieldInfo, built from its ordinal, short name, long name and
   * String type. formatAccessKeyInfo asks it for the label to print for the terse flag.
   */
  public static Map<S3KeyEntryField, FieldInfo> fieldTable =
      new ImmutableMap.Builder<S3KeyEntryField, FieldInfo>()
          .put(
              S3KeyEntryField.n,
              new FieldInfo(
                  S3KeyEntryField.n.ordinal(),
                  S3KeyEntryField.n.name(),
                  S3KeyEntryFieldLongName[S3KeyEntryField.n.ordinal()],
                  String.class))
          .put(
              S3KeyEntryField.k,
              new FieldInfo(
                  S3KeyEntryField.k.ordinal(),
                  S3KeyEntryField.k.name(),
                  S3KeyEntryFieldLongName[S3KeyEntryField.k.ordinal()],
                  String.class))
          .build();

  public CommandOutput executeRealCommand() throws CLIProcessingException {

    String commandName = cliCommand.getCommandName().toLowerCase(Locale.ENGLISH);

    try {
      CommandOutput output;
      switch(commandName) {
        case S3KEYS_COMMAND_LIST:
          // The list branch creates its output container first and hands it to the inherited list
          // routine, which fills it through the request hooks below. Any failure is wrapped here
          // and then wrapped again by the outer catch.
          try {
            output = new CommandOutput();
            OutputHierarchy out = new OutputHierarchy();
            output.setOutput(out);
            list(out);
          } catch (Exception e) {
            throw new CLIProcessingException("Send request Exception", e);
          }
          break;
        case S3KEYS_COMMAND_GENERATE:
          return generateKey();
        case S3KEYS_COMMAND_GENTEMPKEY:
          return generateTempKey();
        case S3KEYS_COMMAND_DELETE:
          return deleteKey();
        // An unknown name returns a plain text message instead of throwing, so the caller gets
        // output rather than an exception.
        default:
          LOG.error("invalid s3key command name:" + commandName);
          return new TextCommandOutput("invalid s3key command".getBytes());
      }
      return output;
    } catch (MaprSecurityException e) {
      LOG.error("MaprSecurityException in command:" + commandName, e);
      throw new CLIProcessingException("MaprSecurityException:" , e);
    } catch (Exception e) {
      LOG.error("s3key command " + commandName + "failed, exception:", e);
      throw new CLIProcessingException("s3keys command " + commandName + "failed, exception:" , e);
    }
  }


  /**
   * Issues temporary credentials in this order: read cluster, domain and account, resolve the
   * user, optionally replace the user from a JWT, check -duration, then send. Each failed check
   * returns the output with an error attached and sends nothing.
   */
  CommandOutput generateTempKey() throws MaprSecurityException, Exception {
    CommandOutput output = new CommandOutput();
    OutputHierarchy oh = new OutputHierarchy();
    output.setOutput(oh);

    String cluster = getClusterName();
    String domainname = getParamTextValue(DOMAINNAME_PARAM, 0);
    String acname = getParamTextValue(ACCOUNTNAME_PARAM, 0);

    String username;
    if (isParamPresent(USERNAME_PARAM)) {
      username = getParamTextValue(USERNAME_PARAM, 0);
    } else {
      username = getUserLoginId();
    }

    boolean userfromJwt = false;
    if (isParamPresent(PARSE_USER_JWT_PARAM)) {
      userfromJwt = getParamBooleanValue(PARSE_USER_JWT_PARAM, 0);
    }

    // When enabled, the token is read from the file named by an environment variable, whose name
    // comes from the cluster defaults proto. The name parsed from the token replaces whatever
    // -username or the login id gave. If the variable is unset, the earlier username is kept
    // without any error.
    if (userfromJwt) {
      try {
        String jwtLocEnvName = Common.MapRClusterDefaults.getDefaultInstance().getJwtLocEnvName();
        String sysEnvJwtPath = System.getenv(jwtLocEnvName);
        if (sysEnvJwtPath != null) {
          String jwtTokenStr = Files.readString(Path.of(sysEnvJwtPath));
          // Trimmed so a trailing newline or spaces in the file are not passed to the validator as
          // part of the token.
          jwtTokenStr = jwtTokenStr.trim();

          KeyCloakJwtValidator validator = new KeyCloakJwtValidator();
          if (validator != null) {
            username = validator.getUserName(jwtTokenStr, false);
            LOG.debug("UserName is " + username);
          }
        }
      } catch (Exception e) {
        oh.addError(
            new OutputError(22, "could not parse username from jwt got exception :" + e.getLocalizedMessage()));
        return output;
      }
    }

    LOG.info(
        "username:"
            + username
            + " domainname:"
            + domainname
            + " accountName:"
            + acname);
    S3GenerateTempKeyRequest.Builder reqB = S3GenerateTempKeyRequest.newBuilder()
            .setDomainName(domainname)
            .setAccountName(acname)
            .setUserName(username)
            .setCreds(getUserCredentials());

    // Without -duration no validity period is set on the request. With it, 1296000 passes and is
    // sent unchanged, while 1296001 is rejected with error 22 and nothing is sent.
    if (isParamPresent(DURATION_PARAM)) {
      int validitySeconds = getParamIntValue(DURATION_PARAM, 0);
      if (validitySeconds > 1296000) { //1296000 sec is 15 days
        oh.addError(
                new OutputError(22, "temporary access creds can be valid upto 15 days"));
        return output;
      }
      reqB.setValidityPeriod(validitySeconds);
    }

    S3GenerateTempKeyRequest request = reqB.build();
    byte[] data = null;
    // A null cluster selects the sendRequestToS3Server overload that takes no cluster argument.
    if (cluster != null) {
      data =
          S3ServerRpcCommonUtils.getInstance()
              .sendRequestToS3Server(
                  cluster,
                  S3ServerProg.S3GenerateTempKeyProc.getNumber(),
                  request,
                  S3GenerateTempKeyResponse.class);
    } else {
      data =
          S3ServerRpcCommonUtils.getInstance()
              .sendRequestToS3Server(
                  S3ServerProg.S3GenerateTempKeyProc.getNumber(),
                  request,
                  S3GenerateTempKeyResponse.class);
    }

    // A null reply means no data came back; it is reported as error 22 rather than thrown.
    if (data == null) {
      oh.addError(new OutputError(22, "could not connect to s3 server"));
      return output;
    }

    S3GenerateTempKeyResponse resp = S3GenerateTempKeyResponse.parseFrom(data);
    // A nonzero status is passed through as the error code, with the server's text when present
    // and a fixed message otherwise, and is tagged with the username field.
    if (resp.getStatus() != 0) {
      oh.addError(
              new OutputError(resp.getStatus(),
                      resp.hasErrString() ?
                              resp.getErrString() :
                              "generate temp key failed").setField(USERNAME_PARAM));
    } else {
      OutputNode out = new OutputNode();
      out.addNode(new OutputNode("accesskey", resp.getAccessKey()));
      out.addNode(new OutputNode("secretkey", resp.getSecretKey()));
      out.addNode(new OutputNode("expiryTime", resp.getExpTime()));
      oh.addNode(out);

      // Marks the hierarchy as holding secret material, since the node above carries the secret
      // key.
      oh.setIsSensitive(true);
    }

    return output;
  }

  /**
   * Creates a permanent key pair for the resolved user in the given domain and account. The flow
   * matches generateTempKey without the JWT override and duration check, and no expiry time is
   * shown.
   */
  CommandOutput generateKey() throws MaprSecurityException, Exception {
    CommandOutput output = new CommandOutput();
    OutputHierarchy oh = new OutputHierarchy();
    output.setOutput(oh);

    String cluster = getClusterName();
    String domainname = getParamTextValue(DOMAINNAME_PARAM, 0);
    String acname = getParamTextValue(ACCOUNTNAME_PARAM, 0);
    String username;

    if (isParamPresent(USERNAME_PARAM)) {
      username = getParamTextValue(USERNAME_PARAM, 0);
    } else {
      username = getUserLoginId();
    }

    LOG.info(
        "username:"
            + username
            + " domainname:"
            + domainname
            + " accountName:"
            + acname);

    S3CreateKeyRequest request =
        S3CreateKeyRequest.newBuilder()
            .setDomainName(domainname)
            .setAccountName(acname)
            .setUserName(username)
            .setCreds(getUserCredentials())
            .build();

    byte[] data = null;
    if (cluster != null) {
      data =
          S3ServerRpcCommonUtils.getInstance()
              .sendRequestToS3Server(
                  cluster,
                  S3ServerProg.S3CreateKeyProc.getNumber(),
                  request,
                  S3CreateKeyResponse.class);
    } else {
      data =
          S3ServerRpcCommonUtils.getInstance()
              .sendRequestToS3Server(
                  S3ServerProg.S3CreateKeyProc.getNumber(), request, S3CreateKeyResponse.class);
    }

    if (data == null) {
      oh.addError(new OutputError(22, "could not connect to s3 server"));
      return output;
    }

    // A malformed reply makes parseFrom throw InvalidProtocolBufferException, which
    // executeRealCommand catches and wraps.
    S3CreateKeyResponse resp = S3CreateKeyResponse.parseFrom(data);
    if (resp.getStatus() != 0) {
      oh.addError(
          new OutputError(
                  resp.getStatus(),
                  resp.hasErrString() ? resp.getErrString() : "generate key failed")
              .setField(USERNAME_PARAM));
    } else {
      OutputNode out = new OutputNode();

      out.addNode(new OutputNode("accesskey", resp.getAccessKey()));
      out.addNode(new OutputNode("secretkey", resp.getSecretKey()));

      // Flags the output as sensitive because it contains the secret key; the flag is set before
      // the node is added, which the order here does not depend on.
      oh.setIsSensitive(true);
      oh.addNode(out);
    }

    return output;
  }


  /**
   * Removes one access key by its id. The request carries only the key and the caller's
   * credentials, so no user, domain or account is resolved here.
   */
  CommandOutput deleteKey() throws MaprSecurityException, Exception {
    CommandOutput output = new CommandOutput();
    OutputHierarchy oh = new OutputHierarchy();
    output.setOutput(oh);

    String cluster = getClusterName();
    String accessKey = getParamTextValue(ACCESS_KEY_PARAM, 0);

    S3RemoveKeyRequest request =
        S3RemoveKeyRequest.newBuilder().setAccessKey(accessKey).setCreds(getUserCredentials()).build();

    byte[] data = null;
    if (cluster != null) {
      data =
          S3ServerRpcCommonUtils.getInstance()
              .sendRequestToS3Server(
                  cluster,
                  S3ServerProg.S3RemoveKeyProc.getNumber(),
                  request,
                  S3RemoveUserResponse.class);
    } else {
      data =
          S3ServerRpcCommonUtils.getInstance()
              .sendRequestToS3Server(
                  S3ServerProg.S3RemoveKeyProc.getNumber(), request, S3RemoveUserResponse.class);
    }

    if (data == null) {
      oh.addError(new OutputError(22, "could not connect to s3 server"));
      return output;
    }

    S3RemoveUserResponse resp = S3RemoveUserResponse.parseFrom(data);
    if (resp.getStatus() != 0) {
      oh.addError(
          new OutputError(
                  resp.getStatus(),
                  resp.hasErrString() ? resp.getErrString() : "remove key failed")
              );
    } else {
      // Only the status and error text are read from the reply, so the key echoed under Removed
      // comes from the input parameter.
      OutputNode out = new OutputNode();

      out.addNode(new OutputNode("Removed", accessKey));
      oh.addNode(out);
    }

    return output;
  }

  /**
   * Returns null when -cluster is absent; each send site tests this null to choose between the two
   * sendRequestToS3Server overloads.
   */
  String getClusterName() throws CLIProcessingException {
    return isParamPresent("cluster")
        ? getParamTextValue("cluster", 0)
        : null;
  }

  /**
   * Renders one list reply. A nonzero status is logged and recorded with the server's text, and no
   * entries are added. Otherwise each key info becomes one output node.
   */
  @Override
  public void processResponse(OutputHierarchy out, MessageLite response)
      throws CLIProcessingException {
    S3ListKeyResponse resp = (S3ListKeyResponse) response;
    if (resp.getStatus() != 0) {
      LOG.error(resp.getErrString());
      out.addError(
          new OutputError(resp.getStatus(), "Operation failed. Error: " + resp.getErrString()));
      return;
    }

    String outParamValue = isParamPresent(OUTPUT_PARAM_NAME)? getParamTextValue(OUTPUT_PARAM_NAME, 0):"";
    // Only the exact lowercase value terse enables short names; any other value, or no -output at
    // all, gives the long names.
    boolean terse = outParamValue.equals("terse")? true: false;

    for(S3AccessKeyInfo kinfo: resp.getKeyInfosList()) {
      addAccessKeyInfo(kinfo, terse, out);
    }
  }

  /**
   * Always false, so whatever the first reply holds is the entire listing shown.
   */
  @Override
  public boolean hasMore(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
    return false;
  }

  /**
   * With no previous request, builds one from the command parameters; otherwise copies the
   * previous request. Credentials are set again in both cases, so every request sent carries the
   * current caller's credentials.
   */
  @Override
  public MessageLite buildNextRequest(MessageLite prevReq, MessageLite prevResp)
      throws CLIProcessingException {

    S3ListKeyRequest.Builder newReqBuilder = null;

    if (prevReq != null) {
      newReqBuilder = S3ListKeyRequest.newBuilder((S3ListKeyRequest) prevReq);
    } else {
      newReqBuilder = getS3KeyListRequestBuilder();
    }

    newReqBuilder.setCreds(getUserCredentials());

    return newReqBuilder.build();
  }

  /**
   * Sends one list request to the -cluster target or through the overload without a cluster.
   * Transport exceptions become CLIProcessingException, a null reply is logged and returned as
   * null, and undecodable bytes raise CLIProcessingException with the parse error as cause.
   */
  @Override
  public MessageLite sendRequest(MessageLite request) throws CLIProcessingException {
    S3ListKeyRequest req = (S3ListKeyRequest) request;
    String cluster = getClusterName();

    byte[] data;
    try {
      if (cluster != null) {
        data =
            S3ServerRpcCommonUtils.getInstance()
                .sendRequestToS3Server(
                    cluster,
                    S3ServerProg.S3ListKeyProc.getNumber(),
                    request,
                    S3ListKeyResponse.class);
      } else {
        data =
            S3ServerRpcCommonUtils.getInstance()
                .sendRequestToS3Server(
                    S3ServerProg.S3ListKeyProc.getNumber(),
                    request,
                    S3ListKeyResponse.class);
      }
    } catch (Exception e) {
      throw new CLIProcessingException(e);
    }

    if (data == null) {
      LOG.error("RPC Request to list s3 access keys failed. No data returned");
      return null;
    }

    try {
      return S3ListKeyResponse.parseFrom(data);
    } catch (InvalidProtocolBufferException ipbe) {
      throw new CLIProcessingException(
          "Exception while parsing the RPC response data into S3ListKeyResponse proto object.",
          ipbe);
    }
  }

  /**
   * Builds the first list request. Credentials and user name are always set, the user coming from
   * -username or the login id; domain and account are set only if those parameters are present.
   */
  private S3ListKeyRequest.Builder getS3KeyListRequestBuilder() throws CLIProcessingException {

    Security.CredentialsMsg creds = getUserCredentials();

    S3ListKeyRequest.Builder reqBuilder = S3ListKeyRequest.newBuilder().setCreds(creds);

    if (isParamPresent(DOMAINNAME_PARAM)) {
      reqBuilder.setDomainName(getParamTextValue(DOMAINNAME_PARAM, 0));
    }

    if (isParamPresent(ACCOUNTNAME_PARAM)) {
      reqBuilder.setAccountName(getParamTextValue(ACCOUNTNAME_PARAM, 0));
    }

    String username;
    if (isParamPresent(USERNAME_PARAM)) {
      username = getParamTextValue(USERNAME_PARAM, 0);
    } else {
      username = getUserLoginId();
    }
    reqBuilder.setUserName(username);
    // Logs the caller's uid beside the target user, so a listing made for another user can be
    // traced.
    LOG.info(
        "s3keys list creds.uid:"
            + creds.getUid()
            + " listing s3Keys for username:"
            + username);
    return reqBuilder;
  }

  /**
   * Each key info gets its own node, so one user's keys stay grouped together under that node.
   */
  private void addAccessKeyInfo(S3AccessKeyInfo keyInfo, boolean terse, OutputHierarchy out) {
    OutputNode outputNode = new OutputNode();
    formatAccessKeyInfo(keyInfo, terse, outputNode);
    out.addNode(outputNode);
  }

  /**
   * Adds the username once if the message has one, then one entry per access key, all under the
   * same label. For example, user u1 with keys A1 and A2 gives username u1, key A1, key A2, or n,
   * k, k when terse.
   */
  private void formatAccessKeyInfo(S3AccessKeyInfo keyInfo, boolean terse, OutputNode outputNode) {
    if (keyInfo.hasUsername()) {
      outputNode.addNode(
          new OutputNode(
              fieldTable.get(S3KeyEntryField.n).getName(terse), keyInfo.getUsername()));
    }

    for (String key : keyInfo.getAccessKeysList()) {
      outputNode.addNode(
          new OutputNode(fieldTable.get(S3KeyEntryField.k).getName(terse), key));
    }
  }
}
