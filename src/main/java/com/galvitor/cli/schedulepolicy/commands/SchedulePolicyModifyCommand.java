/*
 * Changes an existing schedule policy, found by its required integer id, by sending a MODIFY
 * request to the CLDB SchedulePolicyProc RPC. executeRealCommand fills a Policy with the id, with
 * the name when one is given, and with rules parsed from a JSON array when that is given. The
 * shared pattern splits each rule's retain text into a count and a unit. Every input error returns
 * before the request is sent, so no partly parsed policy is submitted. Success yields an empty
 * output; failures become output errors, except security exceptions, which are rethrown.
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
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.JSONArrayInputParameter;
import com.galvitor.cliframework.base.inputparams.ParamValidator;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.PolicyFrequencyEnum;
import com.galvitor.fs.cldb.proto.CLDBProto.PolicyRule;
import com.galvitor.fs.cldb.proto.CLDBProto.RetainTimeUnitsEnum;
import com.galvitor.fs.cldb.proto.CLDBProto.SchedulePolicyProcResponse;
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

public class SchedulePolicyModifyCommand extends CLIBaseClass implements CLIInterface {
	private static final String SCHEDULE_MODIFY_PARAM = "modify";
	private static final String SCHEDULE_ID_PARAM = "id";
	private static final String SCHEDULE_NAME_PARAM = "name";
	private static final String SCHEDULE_RULES_PARAM = "rules";
	public static final String CLDB_HOST = "cldbip";
	public static final String CLDB_PORT = "cldbport";
	/**
	 * Tokenizes retain text. At each position a digit run is tried first, else a word run, so
	 * "12h30" yields "12" and "h30", and "7 days" yields "7" and "days" because spaces match
	 * neither alternative.
	 */
	public static Pattern p = Pattern.compile("(\\d+)|(\\w+)");
	public static final Log LOG = LogFactory
			.getLog(SchedulePolicyModifyCommand.class);

	/**
       * Modifies the name and/or the rules of an existing schedule. The rules
       * are given as a JSON array.
       */
      public static final CLICommand schedulePolicyModifyCommand = new CLICommand(
                      SCHEDULE_MODIFY_PARAM,
                      "modify schedule ",
                      SchedulePolicyModifyCommand.class,
                      CLICommand.ExecutionTypeEnum.NATIVE,
                      new ImmutableMap.Builder()
                                      .put("cluster",
                                                      new TextInputParameter(
                                                                      "cluster",
                                                                      "cluster name", false, null))
                                      .put(SCHEDULE_ID_PARAM,
                                                      new IntegerInputParameter(
                                                                      SCHEDULE_ID_PARAM,
                                                                      "id of schedule policy", true, null))
                                      .put(SCHEDULE_NAME_PARAM,
                                                      new TextInputParameter(
                                                                      SCHEDULE_NAME_PARAM,
                                                                      "name of the schedule", false, null))
                                      .put(SCHEDULE_RULES_PARAM,
                                                      new JSONArrayInputParameter(
                                                                      SCHEDULE_RULES_PARAM,
                                                                      "JSON Array of schedule rules to denote all the schedule rules properties",
                                                                      false)).build(), null);

      public SchedulePolicyModifyCommand(ProcessedInput input,
                      CLICommand cliCommand) {
              super(input, cliCommand);
      }


      public CommandOutput executeRealCommand() throws CLIProcessingException {
              OutputHierarchy ch = new OutputHierarchy();
              CommandOutput co = new CommandOutput(ch);

              CLDBProto.SchedulePolicyProcRequest.Builder scheduleRequestBuilder = CLDBProto.SchedulePolicyProcRequest
                              .newBuilder();

              scheduleRequestBuilder
                              .setPolicyOp(CLDBProto.SchedulePolicyProcRequest.SchedulePolicyOP.MODIFY);
              CLDBProto.Policy.Builder policyBuilder = CLDBProto.Policy.newBuilder();

              // The id parameter is declared required, so it is read without a presence check; it
              // is the only policy field every request carries.
              int scheduleId = getParamIntValue(SCHEDULE_ID_PARAM, 0);

              policyBuilder.setPolicyId(scheduleId);

              // Without a name the policy name stays unset in the request.
              if (isParamPresent(SCHEDULE_NAME_PARAM)) {
                      String scheduleName = getParamTextValue(SCHEDULE_NAME_PARAM, 0);
                      policyBuilder.setPolicyName(scheduleName);
              }

              if (isParamPresent(SCHEDULE_RULES_PARAM)) {
                      // Only the first value of the rules parameter is used; it holds the whole
                      // JSON array as text.
                      String jSonString = input.getParameterByName(SCHEDULE_RULES_PARAM)
                                      .getParamValues().get(0);
                      // Input flagged by ParamValidator is rejected with error 10002 before any
                      // JSON parsing.
                      if (ParamValidator.containsMalaciousChars(jSonString)) {
                              String errMsg = "Unexpected value in " + SCHEDULE_RULES_PARAM;
                              LOG.error(errMsg);
                              ch.addError(new OutputError(10002, errMsg));
                              return co;
                      }
                      try {
                              // Rules are gathered in a local list and added to the policy only
                              // after the whole array parses, so an error in any element returns
                              // before the policy gets rules and before the RPC is sent.
                              JSONArray jRules = new JSONArray(jSonString);
                              List<PolicyRule> rules = new ArrayList<CLDBProto.PolicyRule>();
                              for (int i = 0; i < jRules.length(); ++i) {
                                      PolicyRule.Builder ruleBuilder = PolicyRule
                                                      .newBuilder();
                                      // getJSONObject throws JSONException when an element is not
                                      // an object, which the catch below reports as unconvertible
                                      // input.
                                      JSONObject jRO = jRules.getJSONObject(i);

                                      // frequency is required: a missing key throws JSONException,
                                      // and a value that does not exactly match a
                                      // PolicyFrequencyEnum constant name, case included, makes
                                      // valueOf throw IllegalArgumentException.
                                      String jFreq = jRO.getString("frequency");
                                      ruleBuilder.setFrequency(PolicyFrequencyEnum
                                                      .valueOf(jFreq));


                                      // optString gives an empty string for a missing key, so an
                                      // absent date and an empty date both leave the date unset.
                                      String date = jRO.optString("date");
                                      if (date != null && !date.isEmpty()) {
                                              ruleBuilder.setDate(date);
                                      }

                                      // isNull is true for a missing key or an explicit JSON null,
                                      // so time is set only when a value is present; optInt then
                                      // gives 0 for a non-numeric value, e.g. "time":"noon" sets
                                      // 0.
                                      if (!jRO.isNull("time")) {
                                              int time = jRO.optInt("time");
                                              ruleBuilder.setTime(time);
                                      }
                                      // The "minute" key is handled the same way as time and
                                      // stored in the rule's minutes field.
                                      if (!jRO.isNull("minute")) {
                                              int minutes = jRO.optInt("minute");
                                              ruleBuilder.setMinutes(minutes);
                                      }

                                      // retain is required; a missing key throws JSONException and
                                      // is reported as unconvertible input.
                                      String retain = jRO.getString("retain");
                                      List<String> groups = new ArrayList<String>();

                                      // Split the retain value into its number and its time unit
                                      Matcher m = p.matcher(retain);
                                      while (m.find()) {
                                              groups.add(m.group().trim());
                                      }

                                      // Exactly two tokens are needed: "3" alone or "3 x y" fail
                                      // here with EINVAL, and the error also records the retain
                                      // field and its value.
                                      if (groups.size() != 2) {
                                              LOG.error("retain portion of the input is invalid: " + retain);
                                              ch.addError(new OutputError(Errno.EINVAL,
                                                              "retain portion of the input is invalid: " + retain)
                                                              .setField("retain").setFieldValue(retain));
                                              return co;
                                      } else {
                                              PolicyRule.RetainPeriod.Builder retainBuilder = PolicyRule.RetainPeriod
                                                                      .newBuilder();
                                              // The first token must be the count. "x3" forms a
                                              // single token and fails the check above. "days 3"
                                              // passes it, but Integer.valueOf("days") throws
                                              // NumberFormatException, a subclass of
                                              // IllegalArgumentException, so it is reported as not
                                              // compliant with enums; counts beyond the int range
                                              // fail the same way.
                                              retainBuilder.setNumberOfUnits(Integer.valueOf(groups.get(0)));
                                              // The unit must match a RetainTimeUnitsEnum constant
                                              // name exactly, including case.
                                              retainBuilder.setTimeUnitsEnum(RetainTimeUnitsEnum.valueOf(groups
                                                              .get(1)));
                                              ruleBuilder.setRetainTime(retainBuilder);
                                              rules.add(ruleBuilder.build());
                                      }

                              }
                              // An empty JSON array adds no rules, so the request then carries no
                              // rules, the same as when the rules parameter is omitted.
                              policyBuilder.addAllPolicyRules(rules);
                      } catch (JSONException e) {
                              // Covers malformed JSON and missing or non-object fields; the whole
                              // input text is echoed in the error under code 10002.
                              LOG.error("Provided Input cannot be converted to JSONObject: "
                                              + jSonString);
                              ch.addError(new OutputError(10002,
                                              "Provided Input can not be converted to JSONObject: "
                                                              + jSonString));
                              return co;
                      } catch (IllegalArgumentException e) {
                              // Catches unknown enum names and, through NumberFormatException,
                              // unparsable or out-of-range retain counts.
                              LOG.error("Provided Input is not compliant with enums: "
                                              + jSonString);
                              ch.addError(new OutputError(10002,
                                              "Provided Input is not compliant with enums: " + jSonString));
                              return co;
                      }
              }

              // The policy is attached only after every input check has passed.
              scheduleRequestBuilder.setPolicy(policyBuilder.build());
              byte[] data = null;
              try {
                      // Credentials are attached inside the try, so failures while fetching them
                      // are handled by the catches below.
                      scheduleRequestBuilder.setCreds(getUserCredentials());

                      // With a cluster name the request goes to that cluster; otherwise the
                      // overload without a name is used.
                      if (isParamPresent("cluster")) {
                              data = CLDBRpcCommonUtils
                                              .getInstance()
                                              .sendRequest(
                                                              getParamTextValue("cluster",
                                                                              0),
                                                              Common.MapRProgramId.CldbProgramId.getNumber(),
                                                              CLDBProg.SchedulePolicyProc.getNumber(),
                                                              scheduleRequestBuilder.build(),
                                                              SchedulePolicyProcResponse.class);
                      } else {
                              data = CLDBRpcCommonUtils.getInstance().sendRequest(
                                              Common.MapRProgramId.CldbProgramId.getNumber(),
                                              CLDBProg.SchedulePolicyProc.getNumber(),
                                              scheduleRequestBuilder.build(),
                                              SchedulePolicyProcResponse.class);
                      }

                      // A null reply is reported as a connection failure under error 10009.
                      if (data == null) {
                              LOG.error("RPC Request to modify Schedule Policies failed. No data returned");
                              ch.addError(new OutputError(10009,
                                              "Couldn't connect to the CLDB service"));
                              return co;
                      }

                      SchedulePolicyProcResponse resp = SchedulePolicyProcResponse
                                      .parseFrom(data);

                      // Status 0 returns output with no nodes or errors; a non-zero status is
                      // reported through its Errno text under error 10009.
                      if (resp.getStatus() == 0) {
                              return co;
                      } else {
                              LOG.error("RPC Request to modify Schedule Policies failed with error: "
                                              + Errno.toString(resp.getStatus()));
                              ch.addError(new OutputError(
                                              10009,
                                              "Request to modify Schedule Policies failed with error: "
                                                              + Errno.toString(resp.getStatus())));
                              return co;
                      }
              } catch (MaprSecurityException e) {
                      // This catch must stay before the generic one, which would otherwise swallow
                      // security exceptions instead of rethrowing them.
                      throw new CLIProcessingException(
                                      "MaprSecurityException Exception", e);
              } catch (Exception e) {
                      // Any other exception, including a failure to parse the reply, becomes error
                      // 10009.
                      LOG.error("RPC Request to modify Schedule Policies failed. No data returned");
                      ch.addError(new OutputError(10009,
                                      "Request to modify Schedule Policies failed. No data returned"));
                      return co;
              }
      }
}
