/*
 * Runs the schedule-policy info command. It builds an INFO SchedulePolicyProcRequest that
 * identifies the policy by id, or by name if no id is given. The request is sent by RPC to the
 * CLDB with the user's credentials, to the named cluster if one is given. The policy in the
 * response is added to the output. Failures are recorded as errors on the output hierarchy rather
 * than thrown, except a MaprSecurityException, which becomes a CLIProcessingException.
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

import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Class for getting information about a schedule policy
 */
public class SchedulePolicyInfoCommand extends CLIBaseClass implements CLIInterface {
    private static final String SCHEDULE_INFO_PARAM = "info";
    private static final String SCHEDULE_ID_PARAM = "id";
    private static final String SCHEDULE_NAME_PARAM = "name";

    public static final String CLDB_HOST = "cldbip";
    public static final String CLDB_PORT = "cldbport";
    /**
     * This usage text is appended to the error shown when neither id nor name is given.
     */
    public static final String scheduleInfoUsage = "schedule info [-cluster cluster name] [-id id of schedule policy] [ -name name of schedule policy ]";

    public static Pattern p = Pattern.compile("(\\d+)|(\\w+)");

    public final static Log LOG = LogFactory.getLog(SchedulePolicyInfoCommand.class);
    /**
     * All three parameters are optional to the framework; the rule that id or name must be given
     * is enforced in executeRealCommand.
     */
    public static final CLICommand schedulePolicyInfoCommand = new CLICommand(SCHEDULE_INFO_PARAM,
            "info schedule ", SchedulePolicyInfoCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put("cluster", new TextInputParameter("cluster", "cluster name", false, null))
                    .put(SCHEDULE_ID_PARAM, new IntegerInputParameter(SCHEDULE_ID_PARAM, "id of schedule policy", false, null))
                    .put(SCHEDULE_NAME_PARAM, new TextInputParameter(SCHEDULE_NAME_PARAM, "name of schedule policy", false, null))
                    .build(), null);

    public SchedulePolicyInfoCommand(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    public CommandOutput executeRealCommand() throws CLIProcessingException {
        // Step1: prepare your hierarchy of the output
        CommandOutput.OutputHierarchy ch = new CommandOutput.OutputHierarchy();
        CommandOutput co = new CommandOutput(ch);

        // Build SchedulePolicyInfoRequest
        CLDBProto.SchedulePolicyProcRequest.Builder scheduleRequestBuilder = CLDBProto.SchedulePolicyProcRequest.newBuilder();
        scheduleRequestBuilder.setPolicyOp(CLDBProto.SchedulePolicyProcRequest.SchedulePolicyOP.INFO);
        CLDBProto.Policy.Builder policyBuilder = CLDBProto.Policy.newBuilder();
        // id takes precedence: when both id and name are given, only the id is sent.
        if (isParamPresent(SCHEDULE_ID_PARAM)) {
            int scheduleId = getParamIntValue(SCHEDULE_ID_PARAM, 0);
            policyBuilder.setPolicyId(scheduleId);
        } else if (isParamPresent(SCHEDULE_NAME_PARAM)) {
            String scheduleName = getParamTextValue(SCHEDULE_NAME_PARAM, 0);
            policyBuilder.setPolicyName(scheduleName);
        } else {
            // With no id and no name, error 22 is recorded and no request is sent.
            ch.addError(new CommandOutput.OutputHierarchy.OutputError(22, "you must specify either id or name.\n" + scheduleInfoUsage));
            return co;
        }
        scheduleRequestBuilder.setPolicy(policyBuilder.build());

        byte[] data = null;
        try {
            // A MaprSecurityException from fetching credentials escapes the generic catch and is
            // rethrown as a CLIProcessingException.
            scheduleRequestBuilder.setCreds(getUserCredentials());

            if (isParamPresent("cluster")) {
                String clusterName = getParamTextValue("cluster", 0);
                // With a cluster name the request goes to that cluster's CLDB; otherwise the
                // no-cluster overload of sendRequest is used.
                data = CLDBRpcCommonUtils.getInstance().sendRequest(clusterName, Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.SchedulePolicyProc.getNumber(),
                        scheduleRequestBuilder.build(),
                        CLDBProto.SchedulePolicyProcResponse.class);
            } else {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.SchedulePolicyProc.getNumber(),
                        scheduleRequestBuilder.build(),
                        CLDBProto.SchedulePolicyProcResponse.class);
            }

            // A null reply means the CLDB could not be reached; it is reported as error 10009.
            if (data == null) {
                LOG.error("RPC Request to get info of Schedule failed. No data returned");
                ch.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                return co;
            }

            CLDBProto.SchedulePolicyProcResponse resp = CLDBProto.SchedulePolicyProcResponse.parseFrom(data);

            // Error treatment here
            if (resp.getStatus() != 0) {
                // Every non-zero status is reported under code 10009; the actual status appears
                // only as Errno text in the message.
                LOG.error("RPC Request to get info of a Schedule failed with error: " + Errno.toString(resp.getStatus()));
                ch.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Request to get Schedule info failed with error: " + Errno.toString(resp.getStatus())));
                return co;
            }
            // The helper adds the policy from the response to ch. co is returned whatever the
            // helper returns.
            if (SchedulePolicyOutputUtil.extractAndAddPolicyToOutput(resp, ch, LOG)) {
                return co;
            }

        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (Exception e) {
            LOG.error("failed to get policy info. Exception: ", e);
            // Any other exception, including a reply that cannot be parsed, is reported as error 4
            // with a generic message; the stack trace goes only to the log.
            ch.addError(new CommandOutput.OutputHierarchy.OutputError(4, "Internal Error, check logs for more details"));
        }
        return co;
    }
}
