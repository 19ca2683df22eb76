/*
 * Implements the CLI command that removes a schedule policy by its id. A static block registers
 * the command under the name "remove" with a cluster text parameter and an integer id parameter.
 * executeRealCommand turns those inputs into a REMOVE request and sends it to the CLDB over RPC.
 * The reply status is then mapped onto errors in the returned CommandOutput, so a successful call
 * yields output with no error entries.
 */
package com.galvitor.cli.schedulepolicy.commands;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SchedulePolicyRemoveCommand extends CLIBaseClass implements CLIInterface {
  private static final String SCHEDULE_MODIFY_PARAM      = "remove";
  private static final String SCHEDULE_ID_PARAM          = "id";

  public static final String CLDB_HOST = "cldbip";
  public static final String CLDB_PORT = "cldbport";
  public static final Log LOG = LogFactory.getLog(SchedulePolicyRemoveCommand.class);

  /**
   * Built once in the static block below; pairs the command name with this class and its two input
   * parameters, and marks it for native execution.
   */
  public static final CLICommand schedulePolicyRemoveCommand;
  static {
    ImmutableMap inputParams =
      (new ImmutableMap.Builder())
              .put("cluster", new TextInputParameter("cluster", "cluster name", false, null))
              .put(SCHEDULE_ID_PARAM, new IntegerInputParameter(SCHEDULE_ID_PARAM, "id of schedule policy", true, null))
        .build();
    schedulePolicyRemoveCommand = new CLICommand(SCHEDULE_MODIFY_PARAM, "modify schedule ", SchedulePolicyRemoveCommand.class,
      CLICommand.ExecutionTypeEnum.NATIVE, inputParams, null);
  }

  public SchedulePolicyRemoveCommand(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }

  @Override
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    CommandOutput.OutputHierarchy ch = new CommandOutput.OutputHierarchy();
    CommandOutput co = new CommandOutput(ch);

    CLDBProto.SchedulePolicyProcRequest.Builder scheduleRequestBuilder = CLDBProto.SchedulePolicyProcRequest.newBuilder();

    // Set op type as Remove
    scheduleRequestBuilder.setPolicyOp(CLDBProto.SchedulePolicyProcRequest.SchedulePolicyOP.REMOVE);
    // Set the id of the policy to remove
    CLDBProto.Policy.Builder policyBuilder = CLDBProto.Policy.newBuilder();

    // Reads the first value (index 0) of the id parameter; that number is the only field set on
    // the policy sent to the CLDB.
    int policyId = this.getParamIntValue(SCHEDULE_ID_PARAM, 0);

    policyBuilder.setPolicyId(policyId);
    scheduleRequestBuilder.setPolicy(policyBuilder.build());

    byte[] data = null;
    try {
      // Credentials are set inside the try so that a MaprSecurityException is rethrown by the
      // first catch instead of being reported as an output error.
      scheduleRequestBuilder.setCreds(this.getUserCredentials());
      // When a cluster name is given, the request goes to that cluster's CLDB; otherwise the
      // overload without a name is used. Both return the raw response bytes.
      if(isParamPresent("cluster"))
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
                this.getParamTextValue("cluster", 0),
                Common.MapRProgramId.CldbProgramId.getNumber(),
                CLDBProto.CLDBProg.SchedulePolicyProc.getNumber(),
                scheduleRequestBuilder.build(),
                CLDBProto.SchedulePolicyProcResponse.class);
      else
        data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.SchedulePolicyProc.getNumber(),
                scheduleRequestBuilder.build(), CLDBProto.SchedulePolicyProcResponse.class);

      // A null reply is reported as error 10009, and the output is returned at once without
      // parsing anything.
      if (data == null) {
        LOG.error("RPC Request to create Schedule Policy failed. No data returned");
        ch.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
        return co;
      }

      CLDBProto.SchedulePolicyProcResponse resp = CLDBProto.SchedulePolicyProcResponse.parseFrom(data);

      // Status 0 means success, and the output carries no errors. Status 1000 forwards the CLDB's
      // own message as error 10003. Any other status is rendered through Errno.toString under
      // error 10009.
      if (resp.getStatus() == 0) {
        return co;
      } else if (resp.getStatus() == 1000) {
        LOG.error(resp.getErrMsg());
        ch.addError(new CommandOutput.OutputHierarchy.OutputError(10003, resp.getErrMsg()));
      } else {
        LOG.error("RPC Request to remove Schedule Policy failed with error: " + Errno.toString(resp.getStatus()));
        ch.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Request to remove Schedule Policy with error: " + Errno.toString(resp.getStatus())));
      }

    } catch (MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      LOG.error("RPC Request to remove Schedule Policy failed. No data returned");
      ch.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Request to remove Schedule Policy failed. No data returned"));
    }

    // Reached after a nonzero status or a non-security exception; the error has already been added
    // to ch, which co wraps.
    return co;
  }
}
