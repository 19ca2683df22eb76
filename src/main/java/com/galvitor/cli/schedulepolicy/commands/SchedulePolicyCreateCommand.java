/*
 * Runs the schedule-policy create command. It parses the required schedule JSON into a Policy with
 * one PolicyRule per entry of its rules array. It then wraps the Policy in a CREATE
 * SchedulePolicyProcRequest carrying the user's credentials and sends it by RPC to the CLDB, to
 * the named cluster if one is given. Input and response failures are recorded as errors on the
 * output hierarchy, and the same CommandOutput is returned. Only a MaprSecurityException is
 * thrown, as a CLIProcessingException. When getinfo is true and no errors were recorded, the
 * policy from the response is added to the output.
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
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.JSONObjectInputParameter;
import com.galvitor.cliframework.base.inputparams.ParamValidator;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Class for creating schedule policy
 */

public class  SchedulePolicyCreateCommand extends CLIBaseClass implements CLIInterface {
    private static final String SCHEDULE_CREATE_PARAM = "create";
    private static final String SCHEDULE_PARAM = "schedule";

    public static final String CLDB_HOST = "cldbip";
    public static final String CLDB_PORT = "cldbport";
    public static final String GET_INFO = "getinfo";

    public final static Log LOG = LogFactory.getLog(SchedulePolicyCreateCommand.class);

    /**
     * Splits a retain value into tokens. Digits are tried first, so "3days" and "3 days" both give
     * ["3", "days"]. A value such as "days3" gives a single token, "days3", because \w+ also
     * matches digits.
     */
    public static Pattern p = Pattern.compile("(\\d+)|(\\w+)");

    /**
     * Declares the parameters: cluster is optional, schedule is a required JSON object, and
     * getinfo is an optional boolean defaulting to false.
     */
    public static final CLICommand schedulePolicyCreateCommand = new CLICommand(SCHEDULE_CREATE_PARAM,
            "create schedule ", SchedulePolicyCreateCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder()
                    .put("cluster", new TextInputParameter("cluster", "cluster name", false, null))
                    .put(SCHEDULE_PARAM, new JSONObjectInputParameter(SCHEDULE_PARAM,
                                    "JSON Object to denote all the schedule properties", true))
                    .put(GET_INFO, new BooleanInputParameter(GET_INFO, "<true|false>", false , false))
                    .build(), null);

    public SchedulePolicyCreateCommand(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    public CommandOutput executeRealCommand() throws CLIProcessingException {
        // Step1: prepare your hierarchy of the output
        CommandOutput.OutputHierarchy ch = new CommandOutput.OutputHierarchy();
        // Every error added to ch appears in co, so each early return below still hands back the
        // recorded errors.
        CommandOutput co = new CommandOutput(ch);

        // Build SchedulePolicyCreateRequest
        CLDBProto.SchedulePolicyProcRequest.Builder scheduleRequestBuilder = CLDBProto.SchedulePolicyProcRequest.newBuilder();

        scheduleRequestBuilder.setPolicyOp(CLDBProto.SchedulePolicyProcRequest.SchedulePolicyOP.CREATE);

        CLDBProto.Policy.Builder policyBuilder = CLDBProto.Policy.newBuilder();

        // The first value is read without checks because the schedule parameter is declared
        // required.
        String jSonString = input.getParameterByName(SCHEDULE_PARAM).getParamValues().get(0);


        byte[] data;
        String scheduleName;
        try {
            // The raw string is screened before parsing; a rejected value is reported as error
            // 10002 and nothing is sent.
            if (ParamValidator.containsMalaciousChars(jSonString)) {
                String errMsg = "Unexpected character encountered in schedule parameter";
                LOG.error(errMsg);
                ch.addError((new CommandOutput.OutputHierarchy.OutputError(10002, errMsg)));
                return co;
            }
            JSONObject jO = new JSONObject(jSonString);
            // parsing name
            scheduleName = jO.getString("name");
            // getString throws JSONException when name is missing or not a string, which the catch
            // below reports as unparsable input.
            policyBuilder.setPolicyName(scheduleName);

            // parsing rules
            JSONArray jRules =  jO.getJSONArray("rules");
            // Rules are collected first and added to the policy only after the loop, so a retain
            // error in any rule returns before anything is sent.
            List<CLDBProto.PolicyRule> rules = new ArrayList<>();
            for (int i=0; i<jRules.length(); i++) {
                CLDBProto.PolicyRule.Builder ruleBuilder    = CLDBProto.PolicyRule.newBuilder();
                JSONObject jRO = jRules.getJSONObject(i);

                // parsing frequency, this is required currently
                String jFreq = jRO.getString("frequency");
                // valueOf matches constant names exactly. An unknown frequency throws
                // IllegalArgumentException, which the catch below reports as not compliant with
                // the enums.
                ruleBuilder.setFrequency(CLDBProto.PolicyFrequencyEnum.valueOf(jFreq));

                // parsing date
                String date = jRO.optString("date");
                // optString gives an empty string when date is absent, so both a missing and an
                // empty date take the else branch.
                if (date != null && date.length() > 0)
                    ruleBuilder.setDate(date);
                else {
                    // For yearly, monthly and weekly rules, a missing date records error 22 but
                    // parsing continues. The recorded error later keeps the getinfo output from
                    // being added. Other frequencies accept a missing date.
                    switch (ruleBuilder.getFrequency()) {
                        case yearly:
                        case monthly:
                        case weekly:
                            LOG.error("Date required for given frequency");
                            ch.addError((new CommandOutput.OutputHierarchy.OutputError(22, "Date required for given frequency")).setField("date").setFieldValue(""));
                            break;
                        default: break;
                    }
                }

                // parsing hour at which frequency will occur
                if (!jRO.isNull("time")) {
                    // isNull is true for a missing key or a JSON null, so time is set only when a
                    // value is given. optInt yields 0 if the value cannot be read as a number.
                    int time = jRO.optInt("time");
                    ruleBuilder.setTime(time);
                }

                // parsing minutes
                if (!jRO.isNull("minute")) {
                    // Same handling as time: minutes is set only when the key holds a non-null
                    // value, and an unreadable value becomes 0.
                    int minutes = jRO.optInt("minute");
                    ruleBuilder.setMinutes(minutes);
                }

                String retain = jRO.getString("retain");
                List<String> groups = new ArrayList<>();
                // Every match is collected. For example, "3 days" yields two tokens, while "3" or
                // "3 days more" yield one or three and fail the check below.
                Matcher m = p.matcher(retain);
                while (m.find()) {
                    groups.add(m.group().trim());
                }
                // Exactly two tokens are required: a count, then a unit. On mismatch an error is
                // recorded and nothing is sent.
                if (groups.size() != 2) {
                    LOG.error("retain portion of the input is invalid: "+retain);
                    ch.addError((new CommandOutput.OutputHierarchy.OutputError(22, "retain portion of the input is invalid: " + retain)).setField("retain").setFieldValue(retain));
                    return co;
                } else {
                    CLDBProto.PolicyRule.RetainPeriod.Builder retainBuilder = CLDBProto.PolicyRule.RetainPeriod.newBuilder();

                    // The first token must be numeric. If the order is reversed, as in "days 3",
                    // Integer.valueOf throws NumberFormatException, a subclass of
                    // IllegalArgumentException, and it is reported as not compliant with the
                    // enums.
                    retainBuilder.setNumberOfUnits(Integer.valueOf(groups.get(0)));
                    // The second token must exactly match a RetainTimeUnitsEnum constant name, or
                    // valueOf throws.
                    retainBuilder.setTimeUnitsEnum(CLDBProto.RetainTimeUnitsEnum.valueOf(groups.get(1)));

                    ruleBuilder.setRetainTime(retainBuilder);

                    rules.add(ruleBuilder.build());
                }
            }
            policyBuilder.addAllPolicyRules(rules);

            scheduleRequestBuilder.setPolicy(policyBuilder.build());
        } catch (JSONException e) {
            // Reached for malformed JSON and for missing or mistyped required keys (name, rules,
            // frequency, retain). Nothing is sent in either case.
            LOG.error("Provided Input cannot be converted to JSONObject: " + jSonString);
            ch.addError(new CommandOutput.OutputHierarchy.OutputError(10002,
                    "Provided Input can not be converted to JSONObject: " + jSonString));
            return co;
        } catch (IllegalArgumentException e) {
            // Covers failed enum lookups and a non-numeric retain count, both
            // IllegalArgumentException. Error code 10002 is used, as for bad JSON.
            LOG.error("Provided Input is not compliant with enums: " + jSonString);
            ch.addError(new CommandOutput.OutputHierarchy.OutputError(10002,
                    "Provided Input is not compliant with enums: " + jSonString));
            return co;
        }

        try {
            // Credentials are fetched only after parsing succeeds. A MaprSecurityException here is
            // the one failure rethrown instead of recorded.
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

            // A null reply is treated as failure to reach the CLDB and reported as error 10009.
            if (data == null) {
                LOG.error("RPC Request to create Schedule Policy failed. No data returned");
                ch.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                return co;
            }

            // A reply that cannot be parsed throws, and the generic catch below reports it as
            // error 10009.
            CLDBProto.SchedulePolicyProcResponse resp = CLDBProto.SchedulePolicyProcResponse.parseFrom(data);
            // Error treatment here
            if (resp.getStatus() != 0) {
                // 17: a policy with this name already exists
                if (resp.getStatus() == 17 && scheduleName != null) {
                    String error = "A schedule policy with name '"+scheduleName+"' already exists.";
                    LOG.error(error);
                    ch.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), error));
                    return co;
                } else {
                    // Any other non-zero status is reported with the status itself as the error
                    // code and its Errno text as the message.
                    LOG.error("Request to create Schedule Policy failed with error: " + Errno.toString(resp.getStatus()));
                    ch.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), "Request to create Schedule Policy failed with error: " + Errno.toString(resp.getStatus())));
                    return co;
                }
            }
            // getinfo counts as false when the parameter is absent.
            Boolean getInfo = isParamPresent(GET_INFO)? getParamBooleanValue(GET_INFO, 0): false;
            if (getInfo && ch.getOutputErrors().isEmpty()) {
                // Whether the helper returns true or false, the method goes on to return the same
                // co.
                if (SchedulePolicyOutputUtil.extractAndAddPolicyToOutput(resp, ch, LOG))
                    return co;
            }

        } catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        } catch (Exception e) {
            // Any other exception, such as an RPC or parse failure, is logged with its stack trace
            // and reported as error 10009.
            LOG.error("RPC Request to create Schedule Policy failed", e);
            ch.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Request to create Schedule Policy failed. No data returned"));
        }
        return co;
    }
}
