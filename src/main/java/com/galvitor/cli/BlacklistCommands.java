/*
 * Implements the "blockaccess" command-line commands and their hidden alias "blacklist": "user"
 * adds one user to the CLDB blocked-users list, and "listusers" prints that list.
 * executeRealCommand validates the input, then picks a handler by subcommand name. Each handler
 * builds a CLDBProto request carrying the caller's credentials, sends it through
 * CLDBRpcCommonUtils to the named cluster or the default one, and parses the reply bytes into the
 * matching response. Failures come back as errors in the CommandOutput hierarchy, except protobuf
 * parse and security exceptions, which are rethrown as CLIProcessingException.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.TextCommandOutput;
import com.galvitor.cliframework.base.inputparams.DateInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MaprSecurityException;
import com.galvitor.security.UnixUserGroupHelper;

import java.util.Date;

import org.apache.log4j.Logger;

public class BlacklistCommands
  extends CLIBaseClass
  implements CLIInterface
{
  private static final String USER_BLACKLIST_CMD = "user";
  private static final String LIST_USERS_BLACKLIST_CMD = "listusers";
  private static final String TYPE_PARAM_NAME = "type";
  private static final String CLUSTER_PARAM_NAME = "cluster";
  private static final String NAME_PARAM = "name";
  private static final String TIME_PARAM = "blacklisttime";
  private static final String DENY_TIME_PARAM = "blockaccesstime";

  private static final Logger LOG = Logger.getLogger(BlacklistCommands.class);
  /**
   * Set again on every listusers call, never in the constructor, and used only there to turn the
   * numeric ids in the list reply into user names.
   */
  private UnixUserGroupHelper userInfo;

  /**
   * Only "name" is required; "blacklisttime" is hidden from help but still accepted, and "cluster"
   * is optional, falling back to the default cluster when absent.
   */
  static final CLICommand userBlacklistCmd = new CLICommand("user", "Adds the entity to blocked users", BlacklistCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder().put("name", new TextInputParameter("name", "username to be added to blocked users", true, null)).put("blacklisttime", new DateInputParameter("blacklisttime", "millis from epoch or date in MM/DD/YYYY format", false, null).setInvisible(true)).put("blockaccesstime", new DateInputParameter("blockaccesstime", "millis from epoch or date in MM/DD/YYYY format", false, null)).put("cluster", new TextInputParameter("cluster", "name of the cluster", false, null)).build(), null).setShortUsage("user -name usernameToBlockAccess -cluster cluster name");
 
  static final CLICommand listUsersBlacklistCmd = new CLICommand("listusers", "lists blocked users", BlacklistCommands.class, CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder().put("cluster", new TextInputParameter("cluster", "name of the cluster", false, null)).build(), null).setShortUsage("listusers -cluster clustername");


  /**
   * Both parent commands share this array, so adding a subcommand here exposes it under
   * "blockaccess" and "blacklist" alike.
   */
  static final CLICommand[] blacklistSubCommands = { userBlacklistCmd, listUsersBlacklistCmd };
  static final String usageStr = "blockaccess [user|listusers]";

  /**
   * Hidden alias with the same subcommands; its usage is set invisible, so only "blockaccess"
   * shows in help.
   */
  public static final CLICommand blacklistCommands = new CLICommand("blacklist", "usage: blockaccess [user|listusers]", CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE, blacklistSubCommands).setShortUsage("blockaccess [user|listusers]").setUsageInVisible(true);

  public static final CLICommand blockaccessCommands = new CLICommand("blockaccess", "usage: blockaccess [user|listusers]", CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE, blacklistSubCommands).setShortUsage("blockaccess [user|listusers]");

  public BlacklistCommands(ProcessedInput input, CLICommand cliCommand)
  {
    super(input, cliCommand);
  }

  /**
   * Dispatches on the name of the subcommand this instance was built for, which the framework
   * passes in through the constructor.
   */
  public CommandOutput executeRealCommand()
    throws CLIProcessingException
  {
    // On failed validation an output with an empty hierarchy is returned and no handler or RPC
    // runs.
    if (!super.validateInput()) {
      CommandOutput output = new CommandOutput();
      CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
      output.setOutput(out);
      return output;
    }

    String command = this.cliCommand.getCommandName();

    // Matching ignores case, so "USER" and "user" both reach the add handler.
    if (command.equalsIgnoreCase("user")) {
      return addUserToBlacklist();
    }

    if (command.equalsIgnoreCase("listusers")) {
      return listBlacklistedUsers();
    }

    // Reached only if a subcommand sharing this class has a name not handled above; the result is
    // plain text rather than a structured error.
    return new TextCommandOutput(("blockaccess command failed: unknown command " + command + " received.").getBytes());
  }

  private CommandOutput addUserToBlacklist()
    throws CLIProcessingException
  {
    CommandOutput output = new CommandOutput();
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    try
    {
      CLDBProto.BlacklistAddRequest.Builder addRequestBuilder = CLDBProto.BlacklistAddRequest.newBuilder();
      Security.CredentialsMsg creds = getUserCredentials();
      addRequestBuilder.setCreds(creds);
      String username = getParamTextValue("name", 0);
      addRequestBuilder.setName(username);
      addRequestBuilder.setType(CLDBProto.BlacklistAddRequest.EntityType.USER);
      // The two time parameters fill the same request field, so giving both is refused with error
      // 22 before anything is sent.
      if (isParamPresent("blacklisttime") && isParamPresent("blockaccesstime")) {
        out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Invalid to provide param blacklisttime along with param blockaccesstime"));
        output.setOutput(out);
        return output;
      }

      // Either parameter accepts millis from epoch or MM/DD/YYYY; the Date is stored as epoch
      // millis, e.g. 1000 stays 1000. With neither given, no time is set on the request.
      if (isParamPresent("blacklisttime")) {
        Date blacklistDate = getParamDateValue("blacklisttime", 0);
        addRequestBuilder.setBlacklistTime(blacklistDate.getTime());
      }
      if (isParamPresent("blockaccesstime")) {
        Date blacklistDate = getParamDateValue("blockaccesstime", 0);
        addRequestBuilder.setBlacklistTime(blacklistDate.getTime());
      }

      byte[] data = null;
      // Supplying "cluster" picks the overload that takes a cluster name; otherwise the request
      // goes to the default cluster.
      if (isParamPresent("cluster"))
      {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.BlacklistAddProc.getNumber(), addRequestBuilder.build(), CLDBProto.BlacklistAddResponse.class);
      }
      else
        data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.BlacklistAddProc.getNumber(), addRequestBuilder.build(), CLDBProto.BlacklistAddResponse.class);
 
      // A null reply is reported as a connection failure (10009) and is not parsed.
      if (data == null) {
        out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Could not connect to CLDB service"));

        output.setOutput(out);
        return output;
      }

      CLDBProto.BlacklistAddResponse resp = CLDBProto.BlacklistAddResponse.parseFrom(data);
      int status = resp.getStatus();
      // On status 0 the output is returned without calling setOutput.
      if (status == 0) {
        return output;
      }
      // A nonzero status carries the server's error message, reported under code 10003.
      out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, resp.getErrMsg()));

      output.setOutput(out);
      return output;
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException Exception", e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      // Any other exception, such as a failing RPC send, is reduced to a fixed message; the
      // exception's own text is not shown.
      out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Error while trying to add user to blocked users"));

      output.setOutput(out);
      return output;
    }
  }

  private CommandOutput listBlacklistedUsers() throws CLIProcessingException
  {
    CommandOutput output = new CommandOutput();
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();

    // A fresh helper for each call, kept in the field so the loop below can resolve ids.
    this.userInfo = new UnixUserGroupHelper();
    try
    {
      CLDBProto.BlacklistListRequest.Builder listRequestBuilder = CLDBProto.BlacklistListRequest.newBuilder();
      Security.CredentialsMsg creds = getUserCredentials();
      listRequestBuilder.setCreds(creds);
      // Asks only for USER entries, matching the single entity type the add command creates.
      listRequestBuilder.setType(CLDBProto.BlacklistListRequest.EntityType.USER);

      byte[] data = null;
      if (isParamPresent("cluster"))
      {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(getParamTextValue("cluster", 0), Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.BlacklistListProc.getNumber(), listRequestBuilder.build(), CLDBProto.BlacklistListResponse.class);
      }
      else
        data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.BlacklistListProc.getNumber(), listRequestBuilder.build(), CLDBProto.BlacklistListResponse.class);
 
      if (data == null) {
        out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Could not connect to CLDB service"));

        output.setOutput(out);
        return output;
      }

      CLDBProto.BlacklistListResponse resp = CLDBProto.BlacklistListResponse.parseFrom(data);
      int status = resp.getStatus();
      if (status != 0) {
        out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, resp.getErrMsg()));

        output.setOutput(out);
        return output;
      }

      // Fixes the column order of the printed table; the two strings must match the node names
      // added in the loop.
      String[] headers = { "Username", "BlockaccessTime" };
      output.setNodeOrder(headers);

      // With zero entries the loop does not run and only the headers and an empty hierarchy are
      // output.
      int blacklistedAeCount = resp.getBlacklistedAesCount();
      CommandOutput.OutputHierarchy.OutputNode node = null;
      // One row node per entry, each with a Username and a BlockaccessTime child.
      for (int index = 0; index < blacklistedAeCount; index++) {
        node = new CommandOutput.OutputHierarchy.OutputNode();
        CLDBProto.BlacklistedAeMsg entry = resp.getBlacklistedAes(index);
        try {
          node.addNode(new CommandOutput.OutputHierarchy.OutputNode("Username", this.userInfo.getUsername(entry.getId())));
        }
        catch (SecurityException ignore) {
          node.addNode(new CommandOutput.OutputHierarchy.OutputNode("Username", "Unknown user id " + entry.getId()));
        }

        // The stored epoch millis are wrapped in a Date for display.
        node.addNode(new CommandOutput.OutputHierarchy.OutputNode("BlockaccessTime", new Date(entry.getBlacklistTime())));

        out.addNode(node);
      }

      output.setOutput(out);
      return output;
    } catch (InvalidProtocolBufferException e) {
      throw new CLIProcessingException("InvalidProtocolBufferException Exception", e);
    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      // Unlike the add handler, the exception's own message is shown here, so it may be null for
      // exceptions that carry none.
      out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, e.getMessage()));

      output.setOutput(out);
      return output;
    }
  }

  @Override
  public String getCommandUsage()
  {
    // Same text as usageStr and the parent commands' short usage.
    return "blockaccess [user|listusers]";
  }
}
