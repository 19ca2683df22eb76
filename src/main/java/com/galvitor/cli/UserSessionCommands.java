/*
 * Implements the usersession CLI command group, which reads, adds, updates and removes per-user
 * API-server sessions. It sends protobuf requests to the CLDB service and turns the replies into
 * an OutputHierarchy. executeRealCommand picks a handler by subcommand name. Get, add, update,
 * remove and removeall each build one request from the caller's credentials and parameters, send
 * it through CLDBRpcCommonUtils, and map a null reply, a nonzero status or a success into the
 * output. List hands off to the inherited ListCommand.list, backed by the overridden
 * buildNextRequest, sendRequest, processResponse and hasMore, which keep paging state in each
 * request's limiter. The static fieldTable and MAX_APISUSERSESSIONINFOFIELD define which columns
 * the list output may show.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLICommand.ExecutionTypeEnum;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.ApisUserSessionAddRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ApisUserSessionAddResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ApisUserSessionGetRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ApisUserSessionGetResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ApisUserSessionInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ApisUserSessionInfoFields;
import com.galvitor.fs.cldb.proto.CLDBProto.ApisUserSessionListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ApisUserSessionListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ApisUserSessionRemoveAllRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ApisUserSessionRemoveAllResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ApisUserSessionRemoveRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ApisUserSessionRemoveResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ApisUserSessionUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ApisUserSessionUpdateResponse;
import com.galvitor.fs.cli.proto.CLIProto.Filter;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Each instance serves one parsed invocation: the ProcessedInput and CLICommand passed to the
 * constructor decide which handler runs and supply every parameter the handlers read.
 */
public class UserSessionCommands extends ListCommand implements CLIInterface {
  
  private static final Logger LOG = Logger.getLogger(UserSessionCommands.class);

  /**
   * Page size passed as the last argument to getNextLimiter, both when the first list request is
   * built and for every follow-up request.
   */
  private static final int NUM_ENTRIES_PER_RPC = 100;
  
  // All the MapRCli command names used in command-framework.
  public static final String COMMAND_APIS_USERSESSION_GET = "get";
  /**
   * executeRealCommand compares the invoked command name against these with equalsIgnoreCase, so
   * letter case does not change which handler runs.
   */
  public static final String COMMAND_APIS_USERSESSION_ADD = "add";
  public static final String COMMAND_APIS_USERSESSION_UPDATE = "update";
  public static final String COMMAND_APIS_USERSESSION_REMOVE = "remove";
  public static final String COMMAND_APIS_USERSESSION_REMOVEALL = "removeall";
  public static final String COMMAND_APIS_USERSESSION_LIST = "list";
  
  // All parameter names used in the CLI framework.
  public static final String PARAM_UID = "uid";
  /**
   * uid, sessionid and apiserver are always read with getParamTextValue at index 0, so only the
   * first value given for each is used.
   */
  public static final String PARAM_SESSIONID = "sessionid";
  public static final String PARAM_APISERVER = "apiserver";
  /**
   * ttl is read as an int by buildApisUserSessionInfo and sent for add and update, but never for
   * remove.
   */
  public static final String PARAM_TTL = "ttl";
  public static final String PARAM_COLUMNS = "columns";
  /**
   * output, columns, start, limit and filter are declared only on the list subcommand; when start
   * or limit is absent, buildNextRequest and hasMore fall back to 0 and Integer.MAX_VALUE.
   */
  public static final String PARAM_OUTPUT = "output";
  public static final String PARAM_START = "start";
  public static final String PARAM_LIMIT = "limit";
  public static final String PARAM_FILTER = "filter";
  
  // Command usages
  public static final String APIS_USERSESSION_CMD_USAGE = "usersession [get|add|update|remove|removeall]";
  public static final String UserSessionGetUsage = "usersession get -uid <user-id> ";
  public static final String UserSessionAddUsage = "usersession add -uid <user-id> -sessionid <session-id> -apiserver <hostname fqdn> -ttl <ttl in seconds> ";
  public static final String UserSessionUpdateUsage = "usersession update -uid <user-id> -sessionid <session-id> -apiserver <hostname fqdn> -ttl <ttl in seconds> ";
  public static final String UserSessionRemoveUsage = "usersession remove -sessionid <session-id> -uid <user-id> -apiserver <hostname fqdn> ";
  public static final String UserSessionRemoveAllUsage = "usersession removeall -apiserver <hostname fqdn>";
  public static final String UserSessionListUsage = "usersession list [-filter <filters>]";
  
  // User Session Get 
  public static final CLICommand UserSessionGetCommand = new CLICommand(COMMAND_APIS_USERSESSION_GET, UserSessionGetUsage, UserSessionCommands.class, ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
      .put(PARAM_UID, new TextInputParameter(PARAM_UID, "user-id", true, null))
      .build(),
      null).setShortUsage(UserSessionGetUsage);

  // User Session Add
  public static final CLICommand UserSessionAddCommand = new CLICommand(COMMAND_APIS_USERSESSION_ADD, UserSessionAddUsage, UserSessionCommands.class, ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
      .put(PARAM_UID, new TextInputParameter(PARAM_UID, "user-id", true, null))
      .put(PARAM_SESSIONID, new TextInputParameter(PARAM_SESSIONID, "session-id", true, null))
      .put(PARAM_APISERVER, new TextInputParameter(PARAM_APISERVER, "apiserver fqdn hostname", true, null))
      .put(PARAM_TTL, new IntegerInputParameter(PARAM_TTL, "Time to Live in seconds", true, null))
      .build(),
      null).setShortUsage(UserSessionAddUsage);

  // User Session Update
  public static final CLICommand UserSessionUpdateCommand = new CLICommand(COMMAND_APIS_USERSESSION_UPDATE, UserSessionUpdateUsage, UserSessionCommands.class, ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
      .put(PARAM_UID, new TextInputParameter(PARAM_UID, "user-id", true, null))
      .put(PARAM_SESSIONID, new TextInputParameter(PARAM_SESSIONID, "session-id", true, null))
      .put(PARAM_APISERVER, new TextInputParameter(PARAM_APISERVER, "apiserver fqdn hostname", true, null))
      .put(PARAM_TTL, new IntegerInputParameter(PARAM_TTL, "Time to Live in milli seconds", true, null))
      .build(),
      null).setShortUsage(UserSessionUpdateUsage);

  // User Session Remove
  public static final CLICommand UserSessionRemoveCommand = new CLICommand(COMMAND_APIS_USERSESSION_REMOVE, UserSessionRemoveUsage, UserSessionCommands.class, ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
      .put(PARAM_UID, new TextInputParameter(PARAM_UID, "user-id", true, null))
      .put(PARAM_SESSIONID, new TextInputParameter(PARAM_SESSIONID, "session-id", true, null))
      .put(PARAM_APISERVER, new TextInputParameter(PARAM_APISERVER, "apiserver fqdn hostname", true, null))
      .build(),
      null).setShortUsage(UserSessionRemoveUsage);

  // User Session Remove All
  public static final CLICommand UserSessionRemoveAllCommand = new CLICommand(COMMAND_APIS_USERSESSION_REMOVEALL, UserSessionRemoveAllUsage, UserSessionCommands.class, ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder()
      .put(PARAM_APISERVER, new TextInputParameter(PARAM_APISERVER, "apiserver fqdn hostname", true, null))
      .build(),
      null).setShortUsage(UserSessionRemoveAllUsage);
  
  // User Session List 
  public static final CLICommand UserSessionListCommand = new CLICommand(COMMAND_APIS_USERSESSION_LIST, UserSessionListUsage, UserSessionCommands.class, ExecutionTypeEnum.NATIVE,
       new ImmutableMap.Builder()
      .put(PARAM_OUTPUT, new TextInputParameter(PARAM_OUTPUT, "verbose", false, "verbose"))
      .put(PARAM_FILTER, new TextInputParameter(PARAM_FILTER, "filter", false, null))
      .put(PARAM_COLUMNS, new TextInputParameter(PARAM_COLUMNS, "columns", false, null))
      .put(PARAM_START, new IntegerInputParameter(PARAM_START, "start", false, null))
      .put(PARAM_LIMIT, new IntegerInputParameter(PARAM_LIMIT, "limit", false, null))
      .build(),
     null).setUsageInVisible(true).setShortUsage(UserSessionListUsage);
  
  //usersession <command> commands group
  private static final CLICommand[] usersessionCommands =
    { UserSessionGetCommand, UserSessionAddCommand, UserSessionUpdateCommand, UserSessionRemoveCommand,
      UserSessionRemoveAllCommand, UserSessionListCommand
    };
  
  /**
   * Parent of the group, bound to CLIUsageOnlyCommand instead of this class. Each of the six
   * subcommands above names UserSessionCommands.class and marks all its parameters required,
   * except list, whose five parameters are optional and whose output defaults to verbose.
   */
  public static final CLICommand userSessionCommands = new CLICommand("usersession", APIS_USERSESSION_CMD_USAGE, CLIUsageOnlyCommand.class, ExecutionTypeEnum.NATIVE,
      usersessionCommands).setShortUsage(APIS_USERSESSION_CMD_USAGE);
  
  // for the list command.
  public static Map<ApisUserSessionInfoFields, FieldInfo> fieldTable = new ImmutableMap.Builder<ApisUserSessionInfoFields, FieldInfo>()    
      .put(ApisUserSessionInfoFields.userid , new FieldInfo(ApisUserSessionInfoFields.userid.getNumber(), "uid", "userid", String.class))
      .put(ApisUserSessionInfoFields.sessionid , new FieldInfo(ApisUserSessionInfoFields.sessionid.getNumber(), "sid", "sessionid", String.class))
      .put(ApisUserSessionInfoFields.apiserverhost, new FieldInfo(ApisUserSessionInfoFields.apiserverhost.getNumber(), "api", "apiserverhost", String.class))
      .put(ApisUserSessionInfoFields.ttl, new FieldInfo(ApisUserSessionInfoFields.ttl.getNumber(), "ttl", "ttl", Long.class))
      .build();
  
  /**
   * Highest field number in ApisUserSessionInfoFields, computed once by the static block below.
   * getColumns uses it to switch on every column bit up to and including that number when no
   * column selection is given.
   */
  private static int MAX_APISUSERSESSIONINFOFIELD = 0;
  
  static {
    // Scans every enum value and keeps the largest number instead of counting values, because
    // protobuf enum numbers may have gaps; for numbers 1, 2, 3 and 5 the result is 5, not 4.
    for (ApisUserSessionInfoFields f : ApisUserSessionInfoFields.values()) {
      if (f.getNumber() > MAX_APISUSERSESSIONINFOFIELD) {
        MAX_APISUSERSESSIONINFOFIELD = f.getNumber();
      }
    }
  }

  /**
   * Hands input and command straight to ListCommand; handlers later read parameters through
   * inherited getters such as getParamTextValue, getParamIntValue and isParamPresent.
   */
  public UserSessionCommands(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }

  
  /**
   * Dispatches on the invoked subcommand name, ignoring case. A name matching none of the six
   * returns a plain text failure message instead of throwing.
   */
  @Override
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    // Lowercased with Locale.ENGLISH so the result does not depend on the default locale's case
    // rules; this copy is used only in log and exception messages, not for dispatch.
    String commandName = cliCommand.getCommandName().toLowerCase(Locale.ENGLISH);

    // Anything a handler throws ends up in one of the catches below and is logged before being
    // rethrown as CLIProcessingException. This includes failures of getUserCredentials and
    // parameter lookups that run outside the handlers' own try blocks.
    try {
      if (cliCommand.getCommandName().equalsIgnoreCase(COMMAND_APIS_USERSESSION_GET)) {
        return getUserSession();
      } else if (cliCommand.getCommandName().equalsIgnoreCase(COMMAND_APIS_USERSESSION_ADD)) {
        return addUserSession();
      } else if (cliCommand.getCommandName().equalsIgnoreCase(COMMAND_APIS_USERSESSION_UPDATE)) {
        return updateUserSession();
      } else if (cliCommand.getCommandName().equalsIgnoreCase(COMMAND_APIS_USERSESSION_REMOVE)) {
        return removeUserSession();
      } else if (cliCommand.getCommandName().equalsIgnoreCase(COMMAND_APIS_USERSESSION_REMOVEALL)) {
        return removeAllUserSession();
      } else if (cliCommand.getCommandName().equalsIgnoreCase(COMMAND_APIS_USERSESSION_LIST)) {
        return listUserSessions();
      } else {
        return new TextCommandOutput("usersession command failed".getBytes());
      }
    } catch (MaprSecurityException e) {
      // Security failures get their own log line and message so they can be told apart from
      // general RPC or parsing errors.
      LOG.error("MaprSecurityException in command:" + commandName, e);
      throw new CLIProcessingException("MaprSecurityException:", e);
    } catch (Exception e) {
      LOG.error("usersession command " + commandName + "failed, exception:", e);
      throw new CLIProcessingException("usersession command " + commandName + "failed, exception:", e);
    }
  }
  
  /**
   * Asks the server about one user: sends uid plus credentials through ApisUserSessionGetProc and
   * reports numActiveSessions and maxConcurrentSessions.
   */
  CommandOutput getUserSession() throws MaprSecurityException, Exception {
    CommandOutput output = new CommandOutput();
    OutputHierarchy oh = new OutputHierarchy();
    output.setOutput(oh);
    
    // request
    String uid = getParamTextValue(PARAM_UID, 0);
    // uid is read before the try block, so a missing or malformed parameter propagates to
    // executeRealCommand rather than through this method's own catch clauses.
    ApisUserSessionGetRequest req = ApisUserSessionGetRequest.newBuilder()
        .setCreds(getUserCredentials())
        .setUserId(uid).build();

    LOG.debug("getUserSession: req:" + req.toString());
    // response
    try {
      // sendRequest returns the raw reply bytes. A null result means no reply arrived; it is
      // recorded as an output error with code 10009 and the method returns normally instead of
      // throwing.
      byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
          CLDBProto.CLDBProg.ApisUserSessionGetProc.getNumber(), req, ApisUserSessionGetResponse.class);
      if (data == null) {
        oh.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
        return output;
      }
      ApisUserSessionGetResponse resp = ApisUserSessionGetResponse.parseFrom(data);
      // A nonzero status is a server-side failure. The server's message is shown with the counts
      // appended: counts 3 and 3 yield errMsg followed by ", numActiveSessions:3,
      // maxConcurrentSessions:3".
      if (resp.getStatus() != 0) {
        String info = getUSerSessionDetails(resp.getNumActiveSessions(), resp.getMaxConcurrentUserSessions());
        oh.addError(new OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg() + info));
        return output;
      }
      // Successful.
      OutputHierarchy.OutputNode opnode = new OutputHierarchy.OutputNode();
      // On success one node holds both counts as children, the same shape that add, update and
      // remove produce.
      opnode.addChild(new OutputHierarchy.OutputNode("numActiveSessions", resp.getNumActiveSessions()));
      opnode.addChild(new OutputHierarchy.OutputNode("maxConcurrentSessions", resp.getMaxConcurrentUserSessions()));
      oh.addNode(opnode);
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException " + e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      throw new CLIProcessingException("Send request Exception", e);
    }
    return output;
  }
  
  /**
   * Registers a session: uid, sessionid, apiserver and ttl go into an ApisUserSessionInfo from
   * buildApisUserSessionInfo(). The reply's counts appear as output on success and as an error
   * suffix on failure.
   */
  CommandOutput addUserSession() throws MaprSecurityException, Exception {
    CommandOutput output = new CommandOutput();
    OutputHierarchy oh = new OutputHierarchy();
    output.setOutput(oh);

    // request
    ApisUserSessionAddRequest req = ApisUserSessionAddRequest.newBuilder()
        .setCreds(getUserCredentials())
        .setSessionInfo(buildApisUserSessionInfo()).build();

    LOG.debug("getUserSession: req:" + req.toString());
    // response
    try {
      byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
          CLDBProto.CLDBProg.ApisUserSessionAddProc.getNumber(), req, ApisUserSessionAddResponse.class);
      if (data == null) {
        oh.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
        return output;
      }

      ApisUserSessionAddResponse resp = ApisUserSessionAddResponse.parseFrom(data);
      if (resp.getStatus() != 0) {
        String info = getUSerSessionDetails(resp.getNumActiveSessions(), resp.getMaxConcurrentUserSessions());
        oh.addError(new OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg() + info));
        return output;
      }
      // Successful.
      OutputHierarchy.OutputNode opnode = new OutputHierarchy.OutputNode();
      opnode.addChild(new OutputHierarchy.OutputNode("numActiveSessions", resp.getNumActiveSessions()));
      opnode.addChild(new OutputHierarchy.OutputNode("maxConcurrentSessions", resp.getMaxConcurrentUserSessions()));
      oh.addNode(opnode);
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException " + e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      throw new CLIProcessingException("Send request Exception", e);
    }
    return output;
  }

  /**
   * Sends the same four fields as add, ttl included, but through ApisUserSessionUpdateProc; reply
   * handling matches add line for line.
   */
  CommandOutput updateUserSession() throws MaprSecurityException, Exception {
    CommandOutput output = new CommandOutput();
    OutputHierarchy oh = new OutputHierarchy();
    output.setOutput(oh);
    
    // request
    ApisUserSessionUpdateRequest req = ApisUserSessionUpdateRequest.newBuilder()
        .setCreds(getUserCredentials())
        .setSessionInfo(buildApisUserSessionInfo()).build();

    LOG.debug("getUserSession: req:" + req.toString());
    // response
    try {
      byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
          CLDBProto.CLDBProg.ApisUserSessionUpdateProc.getNumber(), req, ApisUserSessionUpdateResponse.class);
      if (data == null) {
        oh.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
        return output;
      }

      ApisUserSessionUpdateResponse resp = ApisUserSessionUpdateResponse.parseFrom(data);
      if (resp.getStatus() != 0) {
        String info = getUSerSessionDetails(resp.getNumActiveSessions(), resp.getMaxConcurrentUserSessions());
        oh.addError(new OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg() + info));
        return output;
      }
      // Successful.
      OutputHierarchy.OutputNode opnode = new OutputHierarchy.OutputNode();
      opnode.addChild(new OutputHierarchy.OutputNode("numActiveSessions", resp.getNumActiveSessions()));
      opnode.addChild(new OutputHierarchy.OutputNode("maxConcurrentSessions", resp.getMaxConcurrentUserSessions()));
      oh.addNode(opnode);
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException " + e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      throw new CLIProcessingException("Send request Exception", e);
    }
    return output;
  }
  
  /**
   * Identifies the session by uid, sessionid and apiserver only. buildApisUserSessionInfo(false)
   * skips reading ttl, which matters because the remove command declares no ttl parameter.
   */
  CommandOutput removeUserSession() throws MaprSecurityException, Exception {
    CommandOutput output = new CommandOutput();
    OutputHierarchy oh = new OutputHierarchy();
    output.setOutput(oh);
        
    // request
    ApisUserSessionRemoveRequest req = ApisUserSessionRemoveRequest.newBuilder()
        .setCreds(getUserCredentials())
        .setSessionInfo(buildApisUserSessionInfo(false)).build();

    LOG.debug("getUserSession: req:" + req.toString());
    // response
    try {
      byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
          CLDBProto.CLDBProg.ApisUserSessionRemoveProc.getNumber(), req, ApisUserSessionRemoveResponse.class);
      if (data == null) {
        oh.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
        return output;
      }

      ApisUserSessionRemoveResponse resp = ApisUserSessionRemoveResponse.parseFrom(data);
      if (resp.getStatus() != 0) {
        String info = getUSerSessionDetails(resp.getNumActiveSessions(), resp.getMaxConcurrentUserSessions());
        oh.addError(new OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg() + info));
        return output;
      }
      // Successful.
      OutputHierarchy.OutputNode opnode = new OutputHierarchy.OutputNode();
      opnode.addChild(new OutputHierarchy.OutputNode("numActiveSessions", resp.getNumActiveSessions()));
      opnode.addChild(new OutputHierarchy.OutputNode("maxConcurrentSessions", resp.getMaxConcurrentUserSessions()));
      oh.addNode(opnode);
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException " + e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      throw new CLIProcessingException("Send request Exception", e);
    }
    return output;
  }
  
  /**
   * Builds the suffix appended to server error messages, dropping any part whose argument is null.
   * (3, 5) gives ", numActiveSessions:3, maxConcurrentSessions:5", (null, 5) gives ",
   * maxConcurrentSessions:5", and (null, null) gives an empty string.
   */
  private String getUSerSessionDetails(Integer num, Integer max) {
    StringBuilder msg = new StringBuilder();
    if (num != null) {
      msg.append(", numActiveSessions:" + num);
    }
    if (max != null) {
      msg.append(", maxConcurrentSessions:" + max);
    }
    return msg.toString();
  }

  /**
   * Sends only the apiserver host with credentials through ApisUserSessionRemoveAllProc. This
   * reply type is not read for an active-session count, so only maxConcurrentSessions is shown on
   * success or appended on failure.
   */
  CommandOutput removeAllUserSession() throws MaprSecurityException, Exception {
    CommandOutput output = new CommandOutput();
    OutputHierarchy oh = new OutputHierarchy();
    output.setOutput(oh);

    // request
    String host = getParamTextValue(PARAM_APISERVER, 0);
    ApisUserSessionRemoveAllRequest req = ApisUserSessionRemoveAllRequest.newBuilder()
        .setCreds(getUserCredentials())
        .setApiServerHost(host).build();

    LOG.debug("getUserSession: req:" + req.toString());
    // response
    try {
      byte[] data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
          CLDBProto.CLDBProg.ApisUserSessionRemoveAllProc.getNumber(), req, ApisUserSessionRemoveAllResponse.class);
      if (data == null) {
        oh.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
        return output;
      }

      ApisUserSessionRemoveAllResponse resp = ApisUserSessionRemoveAllResponse.parseFrom(data);
      if (resp.getStatus() != 0) {
        // null omits the active-session part of the error suffix, since this response offers only
        // the maximum.
        String info = getUSerSessionDetails(null, resp.getMaxConcurrentUserSessions());
        oh.addError(new OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg() + info));
        return output;
      }
      // Successful.
      OutputHierarchy.OutputNode opnode = new OutputHierarchy.OutputNode();
      opnode.addChild(new OutputHierarchy.OutputNode("maxConcurrentSessions", resp.getMaxConcurrentUserSessions()));
      oh.addNode(opnode);
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException " + e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      throw new CLIProcessingException("Send request Exception", e);
    }
    return output;
  }
  
  /**
   * The paging loop lives in the inherited list(oh). This class contributes the overridden
   * buildNextRequest, sendRequest, processResponse and hasMore, and all rows and errors land in
   * oh.
   */
  CommandOutput listUserSessions() throws MaprSecurityException, Exception {
    CommandOutput output = new CommandOutput();
    OutputHierarchy oh = new OutputHierarchy();
    output.setOutput(oh);
    
    // call the list method of the ListCommand class
    list(oh);
    return output;
  }
  
  /**
   * Used by add and update, which both require ttl.
   */
  private ApisUserSessionInfo buildApisUserSessionInfo() throws CLIProcessingException {
    // ttl is included by default; only remove leaves it out.
    return buildApisUserSessionInfo(true);
  }
  
  /**
   * Reads uid, sessionid and apiserver always, and ttl only when includeTtl is true. Leaving ttl
   * off the builder means hasTtl() is false in the built message.
   */
  private ApisUserSessionInfo buildApisUserSessionInfo(boolean includeTtl) throws CLIProcessingException {
    String uid = getParamTextValue(PARAM_UID, 0);
    String sid = getParamTextValue(PARAM_SESSIONID, 0);
    String host = getParamTextValue(PARAM_APISERVER, 0);
    if (includeTtl) {
      int ttl = getParamIntValue(PARAM_TTL, 0);
      return ApisUserSessionInfo.newBuilder().setUserId(uid)
          .setSessionId(sid).setApiServerHost(host).setTtl(ttl).build();
    }
    return ApisUserSessionInfo.newBuilder().setUserId(uid)
      .setSessionId(sid).setApiServerHost(host).build();
  }

  /**
   * Starts with every bit from 0 through MAX_APISUSERSESSIONINFOFIELD set, so with no columns
   * parameter, or the value all, every field can be shown. Any other value is handed to
   * FilterUtil.getColumns, whose result replaces the default entirely. For a maximum field number
   * of 4, the default sets bits 0 to 4.
   */
  private BitSet getColumns() throws CLIProcessingException {
    BitSet columns = new BitSet();
    columns.set(0, MAX_APISUSERSESSIONINFOFIELD + 1);

    /* marking columns */
    String columnsString = isParamPresent(PARAM_COLUMNS) ? getParamTextValue(PARAM_COLUMNS, 0) : null;
    // Only lowercase all is special-cased; any other spelling, including ALL, goes through
    // FilterUtil with surrounding spaces trimmed.
    if (columnsString != null && !columnsString.equals("all")) {
      columns = FilterUtil.getColumns(fieldTable, columnsString.trim());
    }
    return columns;
  }
  
  /**
   * Turns one session into a node with up to four children. A field is added only when the message
   * has it and its bit is set in getColumns(), which is reparsed for every session formatted.
   * Child names come from fieldTable through getName(terse).
   */
  private OutputHierarchy.OutputNode formatApisUserSessionInfo(ApisUserSessionInfo session) 
      throws CLIProcessingException {
    OutputHierarchy.OutputNode outputNode = new OutputHierarchy.OutputNode();

    // terse is true only when output is exactly "terse"; the default verbose and any other value
    // leave it false.
    boolean terse = false;
    if (isParamPresent(PARAM_OUTPUT)) {
      String op = getParamTextValue(PARAM_OUTPUT, 0);
      terse = op.equals("terse");
    }

    /* marking columns */
    BitSet columns = getColumns();

    /* print actual ApisUserSessionInfo fields */
    if (session.hasUserId() &&
        columns.get(ApisUserSessionInfoFields.userid.getNumber())) {
      // Each check indexes the column BitSet by the enum's field number, the same number recorded
      // in the matching FieldInfo of fieldTable.
      outputNode.addChild(new OutputHierarchy.OutputNode(fieldTable.get(ApisUserSessionInfoFields.userid).getName(terse), session.getUserId()));
    }

    if (session.hasSessionId() &&
        columns.get(ApisUserSessionInfoFields.sessionid.getNumber())) {
      outputNode.addChild(new OutputHierarchy.OutputNode(fieldTable.get(ApisUserSessionInfoFields.sessionid).getName(terse),  session.getSessionId()));
    }
    
    if (session.hasApiServerHost() &&
        columns.get(ApisUserSessionInfoFields.apiserverhost.getNumber())) {
      outputNode.addChild(new OutputHierarchy.OutputNode(fieldTable.get(ApisUserSessionInfoFields.apiserverhost).getName(terse),  session.getApiServerHost()));
    }

    if (session.hasTtl() &&
        columns.get(ApisUserSessionInfoFields.ttl.getNumber())) {
      // ttl is rendered through longToDate, which reads it as milliseconds since the epoch; 0
      // formats as 1970-01-01 00:00:00,000 in UTC, shifted by the local time zone.
      outputNode.addChild(new OutputHierarchy.OutputNode(fieldTable.get(ApisUserSessionInfoFields.ttl).getName(terse),  longToDate(session.getTtl())));
    }

    return outputNode;
  }

  /**
   * Handles one list page. A nonzero status adds one error and skips that page's sessions;
   * otherwise each session becomes a node appended in reply order. The response must be an
   * ApisUserSessionListResponse, or the cast fails.
   */
  @Override
  public void processResponse(OutputHierarchy out, MessageLite response) throws CLIProcessingException {
    ApisUserSessionListResponse resp = (ApisUserSessionListResponse) response;
    if (resp.getStatus() != 0) {
      out.addError(new OutputHierarchy.OutputError(resp.getStatus(), resp.getErrMsg()));
      return;
    }

    for (ApisUserSessionInfo session : resp.getSessionsList()) {
      OutputHierarchy.OutputNode outputNode = formatApisUserSessionInfo(session);
      out.addNode(outputNode);
    }
    
    // total is copied only when the server set it, so a page without it leaves out's total
    // untouched by this call.
    if (resp.hasTotal()) {
      out.setTotal(resp.getTotal());
    }
  }

  /**
   * Sends one list request through ApisUserSessionListProc. An exception from the RPC layer is
   * wrapped as is, and a parse failure is wrapped with its own message. A missing reply is logged
   * and returned as null rather than thrown.
   */
  @Override
  public MessageLite sendRequest(MessageLite request) throws CLIProcessingException {
    ApisUserSessionListRequest req = (ApisUserSessionListRequest) request;
    byte[] replyData;

    try {
      replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
          CLDBProto.CLDBProg.ApisUserSessionListProc.getNumber(), req,
          ApisUserSessionListResponse.class);
    } catch (Exception e) {
      throw new CLIProcessingException(e);
    }

    if (replyData != null) {
      try {
        return ApisUserSessionListResponse.parseFrom(replyData);
      } catch (InvalidProtocolBufferException ipbe) {
        throw new CLIProcessingException("InvalidProtocolBufferException parsing ApisUserSessionListResponse", ipbe);
      }
    }
    LOG.error("RPC Request to list user-sessions failed. No data returned");
    return null;
  }

  /**
   * With no previous request it starts from getApisUserSessionListRequestBuilder; otherwise it
   * copies the previous request, keeping its credentials and filters. A previous response replaces
   * only the limiter, using one computed by getNextLimiter from the previous start, the number of
   * sessions received, the user's start and limit, and NUM_ENTRIES_PER_RPC.
   */
  @Override
  public MessageLite buildNextRequest(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
    ApisUserSessionListRequest.Builder newReqBuilder = null;
    if (prevReq != null) {
      // We are building on a previous request
      newReqBuilder = ApisUserSessionListRequest.newBuilder((ApisUserSessionListRequest) prevReq);
    } else {
      // This is the first request
      newReqBuilder = getApisUserSessionListRequestBuilder();
    }
    if (prevResp != null) {
      // We need to set the limit parameters for the new request
      int prevStart = newReqBuilder.getLimiter().getStart();
      ApisUserSessionListResponse resp = (ApisUserSessionListResponse) prevResp;
      int prevCount = resp.getSessionsCount();

      // Defaults of 0 and Integer.MAX_VALUE match those in hasMore, so both work from the same
      // requested range when start or limit is omitted.
      int origStart = isParamPresent(PARAM_START) ? getParamIntValue(PARAM_START, 0) : 0;
      int origLimit = isParamPresent(PARAM_LIMIT) ? getParamIntValue(PARAM_LIMIT, 0) : Integer.MAX_VALUE;

      newReqBuilder.setLimiter(getNextLimiter(prevStart, prevCount, origStart, origLimit, NUM_ENTRIES_PER_RPC));
    }
    return newReqBuilder.build();
  }

  /**
   * Builds the first list request: credentials always, a limiter only when both start and limit
   * are given, and filters when filter is present. With only one of start or limit the request
   * carries no limiter.
   */
  private ApisUserSessionListRequest.Builder getApisUserSessionListRequestBuilder() throws CLIProcessingException {
    ApisUserSessionListRequest.Builder reqBuilder = ApisUserSessionListRequest.newBuilder()
        // Get user credentials
        .setCreds(getUserCredentials());

    // Set limit parameters
    if (isParamPresent(PARAM_START) && isParamPresent(PARAM_LIMIT)) {
      // prevCount is 0 because no page has been received yet, and the user's start serves both as
      // the previous start and as the original start.
      reqBuilder.setLimiter(getNextLimiter(getParamIntValue(PARAM_START, 0), 0,
          getParamIntValue(PARAM_START, 0), getParamIntValue(PARAM_LIMIT, 0), NUM_ENTRIES_PER_RPC));
    }
    // Set filter
    if (isParamPresent(PARAM_FILTER)) {
      // Filters are parsed against the same fieldTable used for columns. Because buildNextRequest
      // copies this request, they travel with every later page.
      List<Filter> filters = getFilters(fieldTable, PARAM_FILTER);
      reqBuilder.addAllFilter(filters);
    }

    return reqBuilder;
  }

  /**
   * Decides from the user's start and limit, the previous request's limiter start and the number
   * of sessions just received. Both arguments must be non-null, since they are cast and
   * dereferenced without checks.
   */
  @Override
  public boolean hasMore(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
    
    int start = isParamPresent(PARAM_START) ? getParamIntValue(PARAM_START, 0) : 0;
    int limit = isParamPresent(PARAM_LIMIT) ? getParamIntValue(PARAM_LIMIT, 0) : Integer.MAX_VALUE;

    ApisUserSessionListResponse resp = (ApisUserSessionListResponse) prevResp;
    int numItemsReceived = resp.getSessionsCount();

    // If the previous request had no limiter, protobuf's getLimiter returns the default instance,
    // so its default start is used.
    boolean retVal = hasMore(start, limit, ((ApisUserSessionListRequest) prevReq).getLimiter().getStart(), numItemsReceived);
    LOG.debug("hasMore: " + start + ", " + limit + ", " +
        ((ApisUserSessionListRequest) prevReq).getLimiter().getStart() + ", " +
        numItemsReceived + ",   hasMore:" + retVal);
    return retVal;
   
  }
  
  /**
   * Formats with a new SimpleDateFormat on each call, in the JVM's default time zone.
   * SimpleDateFormat is not thread-safe, so no instance is shared; 1500 ms formats as 1970-01-01
   * 00:00:01,500 in UTC.
   */
  private String longToDate(long millis) {
    Date date = new Date(millis);
    DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");
    return formatter.format(date);
  }
}
