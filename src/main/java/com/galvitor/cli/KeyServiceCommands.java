/*
 * Runs the "keys creds" CLI commands, which read or change the key service credential state held
 * by the CLDB. The static command tree sends the status, list and url subcommands to this class,
 * and executeRealCommand picks one handler based on which parameter is present. Each handler
 * builds a protobuf request carrying the user's credentials and sends it by RPC to the named
 * cluster or the default one. It then parses the reply and adds either an error carrying the reply
 * status or an output tree. All results and errors go into one OutputHierarchy, which is wrapped
 * in the returned CommandOutput.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLICommand.ExecutionTypeEnum;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public class KeyServiceCommands extends CLIBaseClass implements CLIInterface {
  public static final String KEYSERVICE_PARAM_NAME = "keys";
  public static final String CREDS_PARAM_NAME = "creds";
  public static final String STATUS_PARAM_NAME = "status";
  public static final String STATUS_USAGE = STATUS_PARAM_NAME;
  public static final String LIST_PARAM_NAME = "list";
  public static final String LIST_USAGE = LIST_PARAM_NAME;
  public static final String URL_PARAM_NAME = "url";
  public static final String REGISTER_URL_PARAM_NAME = "registerUrl";
  public static final String RENEWCREDS_URL_PARAM_NAME = "renewCredsUrl";
  public static final String PROXY_URL_PARAM_NAME = "proxyUrl";
  public static final String DEV_URLS_PARAM_NAME = "devUrls";
  /**
   * Expands to "url [-registerUrl <url> | -renewCredsUrl <url> | -proxyUrl <url> ]"; devUrls is
   * left out because that parameter is invisible.
   */
  public static final String urlUsage = URL_PARAM_NAME + " [-" + REGISTER_URL_PARAM_NAME + " <url> | -" +
         RENEWCREDS_URL_PARAM_NAME + " <url> | -" + PROXY_URL_PARAM_NAME + " <url> ]";
  /**
   * Expands to "keys creds {status | list | url [...]}", and is used as the short usage of both
   * the keys and creds commands.
   */
  public static final String keysUsage = KEYSERVICE_PARAM_NAME + " " + CREDS_PARAM_NAME + 
          " {" + STATUS_USAGE + " | " + LIST_USAGE + " | " + urlUsage +  "}";
  private static final Logger LOG = Logger.getLogger(KeyServiceCommands.class);

  /**
   * Holds the optional cluster-name parameter shared by the status and list subcommands; the url
   * subcommand declares its own parameters and does not include it.
   */
  public static Map<String, BaseInputParameter> baseParams = new ImmutableMap.Builder().put(
         "cluster", new TextInputParameter("cluster", "cluster_name", false, null)
          ).build();
  /**
   * Copies baseParams into a new immutable map; the null argument means the subcommand has no
   * children of its own.
   */
  public static final CLICommand statusSubCommand = new CLICommand(STATUS_PARAM_NAME, STATUS_USAGE, 
           KeyServiceCommands.class, ExecutionTypeEnum.NATIVE, 
	   new ImmutableMap.Builder().putAll(baseParams).build(), null).setShortUsage(STATUS_USAGE);
  public static final CLICommand listSubCommand = new CLICommand(LIST_PARAM_NAME, LIST_USAGE, 
           KeyServiceCommands.class, ExecutionTypeEnum.NATIVE, 
	   new ImmutableMap.Builder().putAll(baseParams).build(), null).setShortUsage(LIST_USAGE);
  /**
   * Every url parameter is optional, so the command parses with none given, and updateUrl then
   * treats that as no change; devUrls defaults to false and is hidden from usage text.
   */
  public static final CLICommand urlSubCommand = new CLICommand(URL_PARAM_NAME, urlUsage, 
           KeyServiceCommands.class, ExecutionTypeEnum.NATIVE, 
	   new ImmutableMap.Builder().put(REGISTER_URL_PARAM_NAME, new TextInputParameter(REGISTER_URL_PARAM_NAME, 
                               "<register-url>", false, null)).put(RENEWCREDS_URL_PARAM_NAME,
                               new TextInputParameter(RENEWCREDS_URL_PARAM_NAME, "<renew-creds-url>", false, 
                               null)).put(PROXY_URL_PARAM_NAME, new TextInputParameter(PROXY_URL_PARAM_NAME, 
                               "<proxy-url>", false, null)).put(DEV_URLS_PARAM_NAME, new BooleanInputParameter(
                               DEV_URLS_PARAM_NAME, "urls for dev billing cluster", false, false).setInvisible(true)
                       ).build(), null).setShortUsage(urlUsage);
  /**
   * Takes no parameters itself and only groups the three subcommands, which are all executed by
   * this class.
   */
  public static final CLICommand credsCommand = new CLICommand(CREDS_PARAM_NAME, "creds commands", KeyServiceCommands.class, ExecutionTypeEnum.NATIVE,
           new ImmutableMap.Builder().build(),
           new CLICommand[] { statusSubCommand, listSubCommand, urlSubCommand }).setShortUsage(keysUsage);
  /**
   * Top-level entry whose class only prints usage; the real work happens in its single child,
   * credsCommand.
   */
  public static final CLICommand keysCommand = new CLICommand(KEYSERVICE_PARAM_NAME, "keys commands", CLIUsageOnlyCommand.class,
           ExecutionTypeEnum.NATIVE, new CLICommand[] { credsCommand }).setShortUsage(keysUsage);

  public KeyServiceCommands(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }
  
  /* convert epoch secs to Date text */
  private String epochSecsToStr(long secs) {
      String retStr;

      // A zero value is treated as unset and gives an empty string, so unset times do not print as
      // the 1970 epoch.
      if (secs == 0) {
           return "";
      }

      // The quoted 'GMT' is literal text followed by the numeric zone offset, so the output ends
      // in something like "GMT+0000" or "GMT-0700", depending on the JVM default zone set next.
      DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS 'GMT'Z");
      dateFormat.setTimeZone(TimeZone.getDefault());
      // Seconds are converted to milliseconds in long arithmetic; for example, 1 becomes
      // Date(1000), one second past the epoch.
      retStr = dateFormat.format(new Date(secs * 1000));
      return retStr;
  }

  /**
   * Fetches the key service state machine status and writes it under a "keys" node; a nonzero
   * reply status adds only an error.
   */
  private void getKeysStatus(CommandOutput.OutputHierarchy out, String cluster) throws CLIProcessingException {
    LOG.info("Inside getKeysStatus");
    CLDBProto.KeysStatusResponse resp = null;
    CLDBProto.KeysStatusRequest.Builder req = CLDBProto.KeysStatusRequest.newBuilder();
    // Attaches the calling user's credentials so the CLDB can check the request.
    req.setCreds(getUserCredentials());
    byte[] data = null;
    try {
      // With a cluster name, the request goes to that cluster; otherwise the overload without a
      // cluster targets the default one.
      if (cluster != null) {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
                  Common.MapRProgramId.CldbProgramId.getNumber(),
                  CLDBProto.CLDBProg.KeysStatusProc.getNumber(),
                  req.build(),
		  CLDBProto.KeysStatusResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
                              Common.MapRProgramId.CldbProgramId.getNumber(),
                              CLDBProto.CLDBProg.KeysStatusProc.getNumber(),
                              req.build(),
                              CLDBProto.KeysStatusResponse.class);
      }
      // A null payload is treated as an RPC failure; this exception is caught by the generic catch
      // below and rewrapped with an "Exception " prefix.
      if (data == null) {
        throw new CLIProcessingException("Exception while processing RPC");
      }
      resp = CLDBProto.KeysStatusResponse.parseFrom(data);
    } catch (MaprSecurityException e) {
           // Security failures are wrapped with their cause kept, so the original stack remains
           // available.
           throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
           // Any other failure, including parse errors, is rewrapped with only its message text.
           throw new CLIProcessingException("Exception " + e.getLocalizedMessage());
    }
    // On a nonzero status the error text comes from Errno, and the method returns before any node
    // is added.
    if (resp.getStatus() != 0 ) {
	String errMsg = Errno.toString(resp.getStatus());
        out.addError(new OutputError(resp.getStatus(), "Getting usage status failed. " + errMsg));
        return;
    }
    // The outer "keys" node holds the cluster id and, when the reply has a status, a nested "keys"
    // node with the details.
    OutputNode usageStatusNode = new OutputNode("keys");
    if (resp.hasClusterId())
	usageStatusNode.addNode(new OutputNode("clusterId", resp.getClusterId()));
    if (resp.hasKeysStatus()) {
        CLDBProto.KeysStatus rs = resp.getKeysStatus();
        /*translate state to a pretty string */
        String smState = "";
        // Maps each known state to a display label; any other state, including one added later,
        // shows as "NONE".
        switch(rs.getSmState()) {
        case KS_WAITING_FOR_LICENSE:
            smState = "Waiting for License";
            break;
        case KS_REGISTRATION:
            smState = "Registration";
            break;
        case KS_UPLOAD_USAGE:
            smState = "Upload Usage";
            break;
        case KS_RENEW_CREDS:
            smState = "Renew Creds";
            break;
        default:
            smState = "NONE";
        } 
	OutputNode urNode = new OutputNode("keys");
	urNode.addNode(new OutputNode("enabled", rs.getEnabled() ? "yes" : "no" ));
	// Stays "NA" when no usage mode is set or when the mode is neither airgapped nor connected.
	String mode = "NA";
	if (rs.hasUsageMode()) {
	    if (rs.getUsageMode() == CLDBProto.ClusterUsageMode.AirgappedCluster ) {
	       mode = "airgapped";
	    }
	    if (rs.getUsageMode() == CLDBProto.ClusterUsageMode.ConnectedCluster) {
	       mode = "connected";
	    }
	}
	urNode.addNode(new OutputNode("mode", mode));
	urNode.addNode(new OutputNode("credsState", smState));
	OutputNode regNode = new OutputNode("registration");
	OutputNode upload = new OutputNode("upload");
	OutputNode renew = new OutputNode("renew");
	OutputNode http = new OutputNode("httpStatus");
	// Each field is added only when the reply sets it, so missing fields are absent from the
	// output rather than shown empty.
	if (rs.hasRegUrl())
	    regNode.addNode(new OutputNode("regUrl", rs.getRegUrl()));
	if (rs.hasNumRegAttempts())
	    regNode.addNode(new OutputNode("numRegAttempts", rs.getNumRegAttempts()));
	// A timestamp that is present but zero still prints an empty string through epochSecsToStr.
	if (rs.hasLastRegAttemptEpochSecs())
	    regNode.addNode(new OutputNode("lastRegAttempt", epochSecsToStr(rs.getLastRegAttemptEpochSecs())));
	if (rs.hasRegTimeEpochSecs())
	    regNode.addNode(new OutputNode("regTime", epochSecsToStr(rs.getRegTimeEpochSecs())));
	if (rs.hasUploadUrl())
	    upload.addNode(new OutputNode("uploadUrl", rs.getUploadUrl()));
	if (rs.hasNumUploadAttempts())
	    upload.addNode(new OutputNode("numUploadAttempts", rs.getNumUploadAttempts()));
	if (rs.hasNumUploads())
	    upload.addNode(new OutputNode("numUploads", rs.getNumUploads()));
	if (rs.hasLastUploadAttemptEpochSecs())
	    upload.addNode(new OutputNode("lastUploadAttempt", 
		  epochSecsToStr(rs.getLastUploadAttemptEpochSecs())));
	if (rs.hasLastUploadTimeEpochSecs())
	    upload.addNode(new OutputNode("lastUploadTime", epochSecsToStr(rs.getLastUploadTimeEpochSecs())));
	if (rs.hasLastUsageTimeReportedEpochSecs())
	    upload.addNode(new OutputNode("lastReportedUsageTime",
		    epochSecsToStr(rs.getLastUsageTimeReportedEpochSecs())));
	if (rs.hasRenewUrl())
	    renew.addNode(new OutputNode("renewUrl", rs.getRenewUrl()));
	if (rs.hasNumRenewAttempts())
	    renew.addNode(new OutputNode("numRenewAttempts", rs.getNumRenewAttempts()));
	if (rs.hasLastRenewAttemptEpochSecs())
	    renew.addNode(new OutputNode("lastRenewAttempt", epochSecsToStr(rs.getLastRenewAttemptEpochSecs())));
	if (rs.hasLastRenewTimeEpochSecs())
	    renew.addNode(new OutputNode("lastRenewTime", epochSecsToStr(rs.getLastRenewTimeEpochSecs())));
	if (rs.hasNumRenews())
	    renew.addNode(new OutputNode("numRenews", rs.getNumRenews()));
	if (rs.hasHttpRequestInProgress())
	    http.addNode(new OutputNode("requestInProgress", rs.getHttpRequestInProgress()));
	if (rs.hasLastHttpStatus())
	    http.addNode(new OutputNode("lastHttpStatus", rs.getLastHttpStatus()));
	if (rs.hasLastHttpReason())
	    http.addNode(new OutputNode("lastHttpReason", rs.getLastHttpReason()));
	if (rs.hasLastHttpErrTime())
	    http.addNode(new OutputNode("lastHttpRespTime", epochSecsToStr(rs.getLastHttpErrTime())));
	// The four group nodes are attached even when none of their fields were set, so they can
	// appear empty.
	urNode.addChild(regNode);
	urNode.addChild(upload);
	urNode.addChild(renew);
	urNode.addChild(http);
	// The consecutive-failure count is published under the label numCscFailures, which differs
	// from the proto field name.
	if (rs.hasNumConsFailures())
	    urNode.addNode(new OutputNode("numCscFailures", rs.getNumConsFailures()));
	if (rs.hasProxyUrl())
	    urNode.addNode(new OutputNode("proxyUrl", rs.getProxyUrl()));
	usageStatusNode.addChild(urNode);
    }
    // Added even when the reply has no keys status, in which case it holds at most the cluster id.
    out.addNode(usageStatusNode);
  }

  /**
   * Fetches the stored client credentials and writes them under a "creds" node, using the same RPC
   * and error pattern as getKeysStatus.
   */
  private void getCredsList(CommandOutput.OutputHierarchy out, String cluster) throws CLIProcessingException {
    LOG.info("Inside getKeysCreds");
    CLDBProto.KeysCredsResponse resp = null;
    CLDBProto.KeysCredsRequest.Builder req = CLDBProto.KeysCredsRequest.newBuilder();
    req.setCreds(getUserCredentials());
    byte[] data = null;
    try {
      if (cluster != null) {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
                  Common.MapRProgramId.CldbProgramId.getNumber(),
                  CLDBProto.CLDBProg.KeysCredsProc.getNumber(),
                  req.build(),
		  CLDBProto.KeysCredsResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
                  Common.MapRProgramId.CldbProgramId.getNumber(),
                  CLDBProto.CLDBProg.KeysCredsProc.getNumber(),
                  req.build(),
                  CLDBProto.KeysCredsResponse.class);
      }
      if (data == null) {
        throw new CLIProcessingException("Exception while processing RPC");
      }
      resp = CLDBProto.KeysCredsResponse.parseFrom(data);
    } catch (MaprSecurityException e) {
           throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
           throw new CLIProcessingException("Exception " + e.getLocalizedMessage());
    }
    // Like the status call, a nonzero status yields only an Errno-based error and no "creds" node.
    if (resp.getStatus() != 0 ) {
	String errMsg = Errno.toString(resp.getStatus());
        out.addError(new OutputError(resp.getStatus(), "Getting keys creds failed. " + errMsg));
        return;
    }
    OutputNode credsNode = new OutputNode("creds");
    if (resp.hasClusterId()) {
	credsNode.addNode(new OutputNode("clusterId", resp.getClusterId()));
    }
    // When credentials are present, clientId and clientSecret are always emitted, as empty strings
    // if unset, so the output shape does not vary.
    if (resp.hasKeysCreds()) {
	CLDBProto.KeysCreds creds = resp.getKeysCreds();
	if (creds.hasClientId()) {
	  credsNode.addNode(new OutputNode("clientId", creds.getClientId()));
        } else {
	  credsNode.addNode(new OutputNode("clientId", ""));
        }
	if (creds.hasClientSecret()) {
	  credsNode.addNode(new OutputNode("clientSecret", creds.getClientSecret()));
	} else {
	  credsNode.addNode(new OutputNode("clientSecret", ""));
	} 
	// No presence check is made here; an unset proto2 field reads as 0, which epochSecsToStr turns
	// into an empty string.
	credsNode.addNode(new OutputNode("createTime", epochSecsToStr(creds.getCredsCreateTime())));
    }
    out.addNode(credsNode);
  }

  /**
   * Builds a url-change request from whichever url parameters were given and sends it only when at
   * least one was set.
   */
  private void updateUrl(CommandOutput.OutputHierarchy out, String cluster) throws CLIProcessingException {
    /*modify url */
    CLDBProto.KeysUrlInfo.Builder exportUrlInfo = CLDBProto.KeysUrlInfo.newBuilder();
    CLDBProto.KeysUrlModifyRequest.Builder req = CLDBProto.KeysUrlModifyRequest.newBuilder();
    CLDBProto.KeysUrlModifyResponse resp = null;
    boolean registerParamPresent = isParamPresent(REGISTER_URL_PARAM_NAME);
    boolean renewCredsParamPresent = isParamPresent(RENEWCREDS_URL_PARAM_NAME);
    boolean proxyParamPresent = isParamPresent(PROXY_URL_PARAM_NAME);
    // Because devUrls has a default, the check here is whether the user supplied it, not its
    // value.
    boolean devUrlsParamPresent = isParamPresent(DEV_URLS_PARAM_NAME);
    boolean urlChanged = false;
    LOG.info("reg: " + registerParamPresent + ", renew: "+ renewCredsParamPresent
             + ", proxy: " + proxyParamPresent + ", devUrls: " + devUrlsParamPresent);
    // Each supplied url is copied into the request, and the change flag is set; parameters that
    // are not given leave their proto fields unset.
    if (registerParamPresent) {
	String registerUrl = getParamTextValue(REGISTER_URL_PARAM_NAME, 0);
	exportUrlInfo.setRegisterUrl(registerUrl);
	urlChanged = true;
    }
    if (renewCredsParamPresent) {
	String renewCredsUrl = getParamTextValue(RENEWCREDS_URL_PARAM_NAME, 0);
	exportUrlInfo.setRenewCredsUrl(renewCredsUrl);
	urlChanged = true;
    }
    if (proxyParamPresent) {
	String proxyUrl = getParamTextValue(PROXY_URL_PARAM_NAME, 0);
	exportUrlInfo.setProxyUrl(proxyUrl);
	urlChanged = true;
    }
    boolean devUrls = false;
    if (devUrlsParamPresent) {
	devUrls = getParamBooleanValue(DEV_URLS_PARAM_NAME, 0);
	// Supplying devUrls counts as a change even when its value is false, so "-devUrls false" alone
	// still sends a request.
	urlChanged = true;
	exportUrlInfo.setDevUrls(devUrls);
	// Dev urls cannot be combined with an explicit register or renew url, and the method returns
	// before sending anything; a proxy url is still allowed with devUrls.
	if (devUrls && (registerParamPresent || renewCredsParamPresent)) {
	   out.addError(new OutputError(22, "Cannot provider register, or renew urls when devUrls is provided."));
	   return;
	}
    }
    // With no url parameters the method returns silently, adding neither a message nor an error.
    if (!urlChanged) {
	/* nothing changed */
	return;
    }
    req.setCreds(getUserCredentials());
    req.setKeysUrlInfo(exportUrlInfo.build());
    byte[] data = null;
    try {
      if (cluster != null) {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
                  Common.MapRProgramId.CldbProgramId.getNumber(),
                  CLDBProto.CLDBProg.KeysUrlModifyProc.getNumber(),
                  req.build(),
		  CLDBProto.KeysUrlModifyResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance().sendRequest(
                  Common.MapRProgramId.CldbProgramId.getNumber(),
                  CLDBProto.CLDBProg.KeysUrlModifyProc.getNumber(),
                  req.build(),
                  CLDBProto.KeysUrlModifyResponse.class);
      }
      if (data == null) {
        throw new CLIProcessingException("Exception while processing RPC");
      }
      resp = CLDBProto.KeysUrlModifyResponse.parseFrom(data);
    } catch (MaprSecurityException e) {
           throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
           throw new CLIProcessingException("Exception " + e.getLocalizedMessage());
    }
    // A server-supplied error message takes precedence, and the Errno text for the status is used
    // only when there is none.
    if (resp.getStatus() != 0) {
	if (resp.hasErrMsg()) {
	    out.addError(new OutputError(resp.getStatus(), resp.getErrMsg()));
	}
        else {
	    out.addError(new OutputError(resp.getStatus(), Errno.toString(resp.getStatus())));
	}
        return;
    }
    // Success is reported as a message rather than an output node.
    out.addMessage("key service urls updated successfully! ");
  }

  /**
   * Entry point called by the CLI framework; it reads the optional cluster, dispatches to one
   * handler and returns the shared output.
   */
  @Override
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    String cluster = null;
    String credentials = null;
    String fileName = "NONE";
    if (LOG.isDebugEnabled()) {
      LOG.debug("ExecuteRealCommand" + cliCommand.getCommandName());
    }
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    CommandOutput output = new CommandOutput();
    output.setOutput(out);
    String command = cliCommand.getCommandName();

    // The cluster stays null when not given, which makes each handler use the default-cluster RPC
    // overload.
    if (isParamPresent("cluster")) {
        cluster = getParamTextValue("cluster", 0);
    }
    //now process the parameters.
    boolean statusParamPresent = isParamPresent(STATUS_PARAM_NAME);
    boolean urlParamPresent = isParamPresent(URL_PARAM_NAME);
    boolean listParamPresent = isParamPresent(LIST_PARAM_NAME);
    OutputNode outNode = null;
    boolean parseErr = false;
    try {
	// Checks run in a fixed order: status, then url, then list, and only the first present
	// parameter's handler runs.
	if (statusParamPresent) {
	  getKeysStatus(out, cluster);
	}  else if (urlParamPresent) {
	  updateUrl(out, cluster);
	}  else if (listParamPresent) {
	  getCredsList(out, cluster);
	}  else {
	  // With none of the three present, an error is added to the output instead of throwing.
	  out.addError(new OutputError(22, "Invalid key service parameter"));
	}
	// The output is returned even when a handler added only errors; the errors travel inside it.
	return output;
    } catch (Exception e) {
        // Any exception from a handler, including an existing CLIProcessingException, is wrapped
        // again with the original as its cause.
        throw new CLIProcessingException("Exception in key service", e);
    }
  }
}
