/*
 * Implements the `license` command group: add, remove, list and apps for licenses, showid for the
 * cluster ID, and addcrl and listcrl for certificate revocation lists. executeRealCommand
 * validates the input and the optional cluster name, then picks one handler by subcommand name.
 * Each handler builds a License protobuf request carrying the caller's credentials and sends it to
 * the CLDB program, either to the named cluster or to the default one. It parses the reply and
 * turns a non-zero status, a missing reply or a failure into an error on the shared output
 * hierarchy. Otherwise it adds result rows to that hierarchy.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.TextFormat;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.LongInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.license.LicenseUtil;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.License;
import com.galvitor.fs.proto.License.Capability;
import com.galvitor.fs.proto.License.Feature;
import com.galvitor.fs.proto.License.LicenseInfo;
import com.galvitor.fs.proto.License.LicenseType;
import com.galvitor.fs.proto.Security;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LicenseCommands extends CLIBaseClass {
  /**
   * Shared formatter that listLicenses uses for the start, expiry and issue dates. It prints an
   * abbreviated month, the day and a four-digit year.
   */
  private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy");
  private static final Logger LOG = Logger.getLogger(LicenseCommands.class);

  /**
   * Parameter names that both the command definitions and the getParam* lookups use, so the two
   * sides must use the same strings.
   */
  private static final String LICENSE = "license";
  private static final String IS_FILE = "is_file";
  private static final String CRL = "crl";
  private static final String LICENSE_ID = "license_id";
  private static final String IS_CONSUMPTION = "is_consumption";
  private static final String EXPIRY_EPOCH = "expiry_epoch";
  private static final String START_EPOCH = "start_epoch";


  /**
   * Common parameters. Each subcommand below copies this map with putAll, so every one of them
   * accepts -cluster. When -cluster is left out, the handlers route their request to the default
   * cluster instead.
   */
  public static Map<String, BaseInputParameter> baseParams =
      new ImmutableMap.Builder<String, BaseInputParameter>().put("cluster",       // optional
      new TextInputParameter("cluster", "cluster name", false, null)).build();

  /**
   * Takes only the cluster parameter. listLicenses asks for all licenses and prints one row per
   * license.
   */
  private static final CLICommand listCommand = new CLICommand("list", "usage: license list -cluster clustername", LicenseCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams).build(),
      null).setShortUsage("license list -cluster clustername");

  private static final CLICommand appsCommand = new CLICommand("apps", "usage: license apps -cluster clustername", LicenseCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams).build(),
      null).setShortUsage("license apps -cluster clustername");

  /**
   * showNodes defaults to false. When true, showClusterID adds the used and total licensed node
   * counts to the ID.
   */
  private static final CLICommand showIdCommand = new CLICommand("showid", "usage: license showid -cluster clustername", LicenseCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams)
          .put("showNodes", new BooleanInputParameter("showNodes", "show the total licensed nodes nodes available", false, false)).build(),
      null).setShortUsage("license showid -cluster clustername [-showNodes true|false]");


  /**
   * The license value is required. It is either the license text itself or, with -is_file true, a
   * path to read it from. Only consumption licenses accept start_epoch and expiry_epoch, and
   * addLicense enforces that.
   */
  private static final CLICommand addCommand = new CLICommand("add",
      "usage: license add -is_file [true|false] -license long_license_string -cluster clustername", LicenseCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams)
          .put(LICENSE, new TextInputParameter(LICENSE, "long_license_string", true, null))
          .put(IS_FILE, new BooleanInputParameter(IS_FILE, "true|false", false, false))
          .put(IS_CONSUMPTION, new BooleanInputParameter(IS_CONSUMPTION, "true|false", false, false))
          .put(START_EPOCH, new LongInputParameter(START_EPOCH, "start epoch in seconds", false, null))
          .put(EXPIRY_EPOCH, new LongInputParameter(EXPIRY_EPOCH, "expiry epoch in seconds", false, null)).build(),
      null).setShortUsage(
      "license add -is_file [true|false] -license long_license_string -cluster clustername" + "-is_consumption [true|false] -start_epoch st -expiry_epoch end");


  /**
   * license_id takes the id value that listLicenses prints for each license, which is the license
   * hash.
   */
  private static final CLICommand removeCommand = new CLICommand("remove", "usage: license remove -license_id id -cluster clustername",
      LicenseCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams).put(LICENSE_ID, new TextInputParameter(LICENSE_ID, "id", true, null))
          .build(), null).setShortUsage("license remove -license_id id -cluster clustername");

  /**
   * Like add: the crl value is either the CRL text or, with -is_file true, a file path read
   * through getLicenseString.
   */
  private static final CLICommand addCrlCommand = new CLICommand("addcrl",
      "usage: license addcrl -is_file [true|false] -crl crlstring -cluster clustername", LicenseCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
      new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams)
          .put(CRL, new TextInputParameter(CRL, "crlstring", true, null))
          .put(IS_FILE, new BooleanInputParameter(IS_FILE, "true|false", false, false)).build(),
      null).setShortUsage("license addcrl -is_file [true|false] -crl crlstring -cluster clustername");

  private static final CLICommand listCRLCommand = new CLICommand("listcrl", "usage: license listcrl -cluster clustername", LicenseCommands.class,
      CLICommand.ExecutionTypeEnum.NATIVE, new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams).build(),
      null).setShortUsage("license listcrl -cluster clustername");

  /**
   * Parent command that only groups the subcommands and prints usage. LicenseCommands.class runs
   * each child, and executeRealCommand dispatches on the child's name.
   */
  public static final CLICommand licenseCommands = new CLICommand("license", "license [add|remove|list|showid|addcrl|listcrl]",
      CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
      new CLICommand[]{addCommand, removeCommand, listCommand, showIdCommand, appsCommand, addCrlCommand, listCRLCommand}).setShortUsage(
      "license [add|remove|list|apps|showid|addcrl|listcrl]");

  public LicenseCommands(ProcessedInput input, CLICommand cliCommand) {
    super(input, cliCommand);
  }

  @Override
  public CommandOutput executeRealCommand() throws CLIProcessingException {
    CommandOutput output = new CommandOutput();
    CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
    output.setOutput(out);

    // Invalid input returns the output with no nodes added by this class; any error reporting
    // comes from validateInput in the base class.
    if (!super.validateInput()) {
      return output;
    }

    // cluster name is optional
    if (isParamPresent("cluster")) {
      String cluster = getParamTextValue("cluster", 0);
      // The cluster name is checked before any RPC, so an unknown name yields error 133 and no
      // request is sent.
      if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(cluster)) {
        out.addError(new OutputHierarchy.OutputError(133, "Invalid cluster: " + cluster));
        return output;
      }
    }

    // Names are compared ignoring case. A name that matches none of these falls through and
    // returns an empty output.
    if (cliCommand.getCommandName().equalsIgnoreCase("add")) {
      addLicense(out);
    } else if (cliCommand.getCommandName().equalsIgnoreCase("list")) {
      listLicenses(out);
    } else if (cliCommand.getCommandName().equalsIgnoreCase("remove")) {
      removeLicense(out);
    } else if (cliCommand.getCommandName().equalsIgnoreCase("addcrl")) {
      addCRL(out);
    } else if (cliCommand.getCommandName().equalsIgnoreCase("showid")) {
      showClusterID(out);
    } else if (cliCommand.getCommandName().equalsIgnoreCase("apps")) {
      showCapabilities(out);
    } else if (cliCommand.getCommandName().equalsIgnoreCase("listcrl")) {
      listCRLs(out);
    }
    return output;
  }

  /**
   * Public and static so other code can fetch the license ID without building a command. It
   * returns null both when no reply bytes arrive and when any non-security exception occurs, so
   * callers cannot tell the two apart. Only a security exception is rethrown.
   */
  public static License.LicenseIdResponse fetchClusterID(String cluster, Security.CredentialsMsg creds) throws CLIProcessingException {
    License.LicenseIdResponse resp = null;
    License.LicenseIdRequest req = License.LicenseIdRequest.newBuilder().setCreds(getLicenseCredentials(creds)).build();

    try {
      byte[] data;

      // A null or empty cluster name uses the send overload without a cluster name, which targets
      // the default cluster.
      if ((cluster != null) && !cluster.isEmpty()) {
        data = CLDBRpcCommonUtils.getInstance()
            .sendRequest(cluster, MapRProgramId.CldbProgramId.getNumber(), CLDBProg.GetLicenseIdProc.getNumber(), req,
                License.LicenseIdResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance()
            .sendRequest(MapRProgramId.CldbProgramId.getNumber(), CLDBProg.GetLicenseIdProc.getNumber(), req, License.LicenseIdResponse.class);
      }
      // A null byte array means no reply came back; it is treated like a failure rather than
      // parsed.
      if (data == null) {
        return null;
      }
      resp = License.LicenseIdResponse.parseFrom(data);
    } catch (com.galvitor.security.MaprSecurityException e) {
      // Security failures are rethrown, so the command aborts instead of showing a generic error
      // row.
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      // log the failure and return null
      LOG.error("Exception during fetch ClusterID", e);
      // Other failures, including parse errors, are only logged here; showClusterID turns the null
      // into error 10003.
      return null;
    }
    return resp;
  }

  /**
   * Prints the cluster's license ID, and with -showNodes true also the used and maximum licensed
   * node counts from the same reply.
   */
  private void showClusterID(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    String cluster = isParamPresent("cluster") ? getParamTextValue("cluster", 0) : null;
    License.LicenseIdResponse licId = fetchClusterID(cluster, getUserCredentials());
    if (licId == null) {
      out.addError(new OutputHierarchy.OutputError(10003, "Show ClusterID: " + Errno.toString(10003)));
      return;
    }
    int status = licId.getStatus();
    // A non-zero status becomes the error code. The server's message is used when it sent one,
    // otherwise the Errno text for that code.
    if (status != 0) {
      String msg;
      if (licId.hasMessage()) {
        msg = licId.getMessage();
      } else {
        msg = Errno.toString(status);
      }
      out.addError(new OutputHierarchy.OutputError(status, msg));
      return;
    }

    CommandOutput.OutputHierarchy.OutputNode id = new CommandOutput.OutputHierarchy.OutputNode();
    id.addChild(new CommandOutput.OutputHierarchy.OutputNode("id", licId.getClusterid()));
    if (getParamBooleanValue("showNodes", 0)) {
      id.addChild(new CommandOutput.OutputHierarchy.OutputNode("currentLicensedNodes", licId.getNodesUsed()));
      id.addChild(new CommandOutput.OutputHierarchy.OutputNode("maxLicensedNodes", licId.getNodesTotal()));
    }
    out.addNode(id);

  }

  /**
   * Returns s unchanged when isFile is false. Otherwise s is a path and the whole file is returned
   * as one string, read with FileReader and so with the platform default charset. A missing or
   * unreadable file becomes a CLIProcessingException carrying the I/O message.
   */
  private String getLicenseString(boolean isFile, String s) throws CLIProcessingException {
    if (!isFile) {
      return s;
    }

    StringBuilder sb = new StringBuilder();
    FileReader reader = null;
    char[] data = new char[1024];
    int len;
    try {
      reader = new FileReader(s);
      // Reads in 1024-character chunks and appends only the len characters actually read. A
      // 2500-character file arrives as 1024, 1024 and 452 before read returns -1.
      while ((len = reader.read(data)) != -1) {
        sb.append(data, 0, len);
      }
    } catch (FileNotFoundException fnfe) {
      throw new CLIProcessingException(fnfe.getMessage(), fnfe);
    } catch (IOException ioe) {
      throw new CLIProcessingException(ioe.getMessage(), ioe);
    } finally {
      // The reader is closed on every path. A failure on close is dropped so it cannot hide the
      // result or the original exception.
      try {
        if (reader != null) {
          reader.close();
        }
      } catch (IOException ioe1) {
        // ignore close failure
      }
    }
    return sb.toString();
  }

  /**
   * Converts security credentials into the license protocol's form by copying the uid and all
   * gids. Of the capabilities, only the cluster ops mask is copied, and only when both the
   * capabilities and the mask are present; otherwise the result has no capabilities.
   */
  static License.LicenseCredentialsMsg getLicenseCredentials(Security.CredentialsMsg creds) {
    License.LicenseCredentialsMsg.Builder b = License.LicenseCredentialsMsg.newBuilder();
    b.setUid(creds.getUid());
    b.addAllGids(creds.getGidsList());
    if (creds.hasCapabilities()) {
      if (creds.getCapabilities().hasClusterOpsMask()) {
        License.LicCapabilities lc = License.LicCapabilities.newBuilder().setClusterOpsMask(creds.getCapabilities().getClusterOpsMask()).build();
        b.setCapabilities(lc);
      }
    }
    return b.build();
  }

  /**
   * Validates the consumption options first, so a bad combination returns error 22 before the file
   * is read or any RPC is sent. It then loads the license text, sends AddLicense and reports only
   * failures. A successful add adds nothing to out.
   */
  private void addLicense(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    String lic = getParamTextValue(LICENSE, 0);
    boolean file = getParamBooleanValue(IS_FILE, 0);
    // This rejection applies only when is_consumption is given explicitly as false together with
    // either epoch. When is_consumption is omitted, this check is skipped.
    if (isParamPresent(IS_CONSUMPTION) &&
        ! getParamBooleanValue(IS_CONSUMPTION, 0) ) {
      // epochs only apply to consumption based licenses
      if (isParamPresent(EXPIRY_EPOCH) || isParamPresent(START_EPOCH)) {
        out.addError(
            new OutputHierarchy.OutputError(22, "start and end epoch are only applicable for consumption based" + " license"));
        return;
      }

    }
    // From here on, only a true is_consumption makes the epochs matter; otherwise any epoch values
    // are never read or sent.
    boolean isConsumption = getParamBooleanValue(IS_CONSUMPTION, 0);
    long startEpoch = 0, expiryEpoch = 0;
    if (isConsumption) {
      // get start and end epoch
      if (isParamPresent(START_EPOCH)) {
        startEpoch = getParamLongValue(START_EPOCH, 0);
      }
      if (isParamPresent(EXPIRY_EPOCH)) {
        expiryEpoch = getParamLongValue(EXPIRY_EPOCH, 0);
      }
      // Zero is the unset marker, so both epochs must be given and non-zero. For example,
      // -is_consumption true -start_epoch 100 without expiry_epoch leaves expiryEpoch at 0 and
      // fails with error 22.
      if ((startEpoch == 0) || (expiryEpoch == 0)) {
        out.addError(new OutputHierarchy.OutputError(22, "start and end epoch must be valid value in seconds"));
        return;
      }
    }

    License.AddLicenseResponse resp;
    try {
      // Reading the file inside the try means a missing file is caught by the generic catch below.
      // It is reported as error 10003 with the I/O message rather than thrown.
      String licenseStr = getLicenseString(file, lic);
      License.AddLicenseRequest.Builder addLicReq =
          License.AddLicenseRequest.newBuilder().setLicense(licenseStr).setCreds(getLicenseCredentials(getUserCredentials()));
      // The epochs and the consumption flag are set only for consumption licenses; plain licenses
      // send just the text and credentials.
      if (isConsumption) {
        // set the start and expiry epoch
        addLicReq.setStartEpoch(startEpoch);
        addLicReq.setExpiryEpoch(expiryEpoch);
        addLicReq.setIsConsumption(true);
      }
      byte[] data;
      // The same routing as fetchClusterID: the named cluster when -cluster is given, otherwise
      // the default cluster.
      if (isParamPresent("cluster")) {
        data = CLDBRpcCommonUtils.getInstance()
            .sendRequest(getParamTextValue("cluster", 0), MapRProgramId.CldbProgramId.getNumber(), CLDBProg.AddLicenseProc.getNumber(), addLicReq.build(),
                License.AddLicenseResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance()
            .sendRequest(MapRProgramId.CldbProgramId.getNumber(), CLDBProg.AddLicenseProc.getNumber(), addLicReq.build(),
                License.AddLicenseResponse.class);
      }
      // No reply bytes means the CLDB could not be reached, reported as error 10009.
      if (data == null) {
        out.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
        return;
      }
      resp = License.AddLicenseResponse.parseFrom(data);
    } catch (com.galvitor.security.MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      out.addError(new OutputHierarchy.OutputError(10003, "AddLicense: " + e.getMessage()));
      LOG.error("Exception during AddLicense", e);
      return;
    }

    // A zero status means success and leaves out untouched; otherwise the server message or the
    // Errno text is reported.
    int status = resp.getStatus();
    if (status != 0) {
      String msg;
      if (resp.hasMessage()) {
        msg = resp.getMessage();
      } else {
        msg = Errno.toString(status);
      }
      out.addError(new OutputHierarchy.OutputError(status, msg));
    }
  }

  /**
   * Lists every license as one output row. Each row holds the id (hash), the description, any
   * start, expiry and issue dates, and the usage-based flag. It also holds a node count chosen
   * below, whether the license is an additional feature, whether it can be deleted, whether it is
   * in grace, and the full license in protobuf text form.
   */
  private void listLicenses(CommandOutput.OutputHierarchy out) throws CLIProcessingException {

    License.ShowLicenseRequest.Builder b = License.ShowLicenseRequest.newBuilder();
    // setAll(true) asks for all licenses; showCapabilities sends the same request with false.
    b.setAll(true);
    b.setCreds(getLicenseCredentials(getUserCredentials()));

    License.ShowLicenseResponse resp;
    try {
      byte[] data;
      if (isParamPresent("cluster")) {
        data = CLDBRpcCommonUtils.getInstance()
            .sendRequest(getParamTextValue("cluster", 0), MapRProgramId.CldbProgramId.getNumber(), CLDBProg.ShowLicenseProc.getNumber(), b.build(),
                License.ShowLicenseResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance()
            .sendRequest(MapRProgramId.CldbProgramId.getNumber(), CLDBProg.ShowLicenseProc.getNumber(), b.build(), License.ShowLicenseResponse.class);
      }

      if (data == null) {
        out.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
        return;
      }
      resp = License.ShowLicenseResponse.parseFrom(data);
    } catch (com.galvitor.security.MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      out.addError(new OutputHierarchy.OutputError(10003, "ShowLicense: " + e.getMessage()));
      LOG.error("Exception during AddLicense", e);
      return;
    }

    int status = resp.getStatus();
    if (status != 0) {
      String msg;
      if (resp.hasMessage()) {
        msg = resp.getMessage();
      } else {
        msg = Errno.toString(status);
      }
      out.addError(new OutputHierarchy.OutputError(status, msg));
      return;
    }


    long time = System.currentTimeMillis();
    // The current time in whole seconds, for comparison with the license expiration date, which is
    // stored in seconds.
    int now = (int)(time / 1000); // now in sec
    // The row is attached to out before its children are filled in, so rows appear in the order
    // the server returned the licenses.
    for (License.LicenseInfo lInfo : resp.getLicenseInfoList()) {
      CommandOutput.OutputHierarchy.OutputNode row = new CommandOutput.OutputHierarchy.OutputNode();
      out.addNode(row);
      OutputNode id = new OutputNode("id", lInfo.getHash());
      row.addChild(id);
      String desc = lInfo.getDescription();
      OutputNode d = new OutputNode("description", desc);
      row.addChild(d);
      if (lInfo.hasStartDate()) {
        long lsd = lInfo.getStartDate();
        // License dates are in seconds and Date takes milliseconds, hence the multiplication by
        // 1000. A stored value of 86400 becomes 86,400,000 ms, one day after the epoch.
        Date date = new Date((lsd * 1000));
        String eFmt = dateFormat.format(date);
        OutputNode dData = new OutputNode("starts on", eFmt);
        row.addChild(dData);
      }
      if (lInfo.hasExpirationdate()) {
        long exp = lInfo.getExpirationdate();
        Date date = new Date((exp * 1000));
        String eFmt = dateFormat.format(date);
        OutputNode dData = new OutputNode("expiry", eFmt);
        row.addChild(dData);
      }
      if (lInfo.hasIssuedate()) {
        long iss = lInfo.getIssuedate();
        Date date = new Date(iss * 1000);
        String eFmt = dateFormat.format(date);
        OutputNode dData = new OutputNode("issue", eFmt);
        row.addChild(dData);
      }
      // Shown as the string "false" when the server omits the consumption field, so every row
      // carries this key.
      String isCLEnabled = "false";
      if (lInfo.hasConsumptionLicensing()) {
        isCLEnabled = lInfo.getConsumptionLicensing() ? "true" : "false";
      }
      OutputNode cData = new OutputNode("usageBasedLicense", isCLEnabled);
      row.addChild(cData);
      if (lInfo.hasModules()) {
        OutputNode dData = new OutputNode("modules", lInfo.getModules());
        row.addChild(dData);
      }
      // Only one node count appears per row, chosen in priority order. First is the generic
      // NFS/POSIX client count, then gold, then platinum. If all three are empty, maxnodes is
      // used.
      String nfsClientNodes =
          getMaxNfsClientNodes(lInfo, Feature.NFS_CLIENT, Feature.NFS_CLIENT_BASE, Feature.POSIX_CLIENT, Feature.POSIX_CLIENT_BASE);
      String goldNfsClientNodes = getMaxNfsClientNodes(lInfo, Feature.POSIX_CLIENT_GOLD);
      String platNfsClientNodes = getMaxNfsClientNodes(lInfo, Feature.POSIX_CLIENT_PLATINUM);
      // An empty string means no matching capability was found, which moves the choice on to the
      // next tier.
      if (!nfsClientNodes.equals("")) {
        OutputNode nfsClientNodesCount = new OutputNode("posixnodes", nfsClientNodes);
        row.addChild(nfsClientNodesCount);
      } else if (!goldNfsClientNodes.equals("")) {
        OutputNode nfsClientNodesCount = new OutputNode("goldposixnodes", goldNfsClientNodes);
        row.addChild(nfsClientNodesCount);
      } else if (!platNfsClientNodes.equals("")) {
        OutputNode nfsClientNodesCount = new OutputNode("platinumposixnodes", platNfsClientNodes);
        row.addChild(nfsClientNodesCount);
      } else {
        // maxnodes is the fallback, and getMaxNodes reports "unlimited" when the license has no
        // MAXNODES capability.
        String maxNodes = getMaxNodes(lInfo);
        OutputNode m = new OutputNode("maxnodes", maxNodes);
        row.addChild(m);
      }
      // Both license types are compared by enum number; either one marks the license as an
      // additional feature.
      boolean additionalFeature = (lInfo.getLicType().getNumber() == LicenseType.AdditionalFeatures.getNumber()) || (lInfo.getLicType().getNumber() == LicenseType.AdditionalFeaturesBase.getNumber());
      row.addChild(new OutputNode("isAdditionalFeature", additionalFeature));

      // Base and AdditionalFeaturesBase licenses are reported as not deletable; every other type
      // is deletable.
      boolean deletable = (lInfo.getLicType().getNumber() != LicenseType.Base.getNumber()) && (lInfo.getLicType().getNumber() != LicenseType.AdditionalFeaturesBase.getNumber());
      OutputNode del = new OutputNode("deletable", deletable);
      row.addChild(del);

      // A license whose expiration time in seconds is before now is flagged as in grace.
      boolean grace = (lInfo.getExpirationdate() < now);
      OutputNode g = new OutputNode("grace", grace);
      row.addChild(g);
      // The full license info is also printed in protobuf text format, so fields not shown in
      // separate columns can still be seen.
      String l = TextFormat.printToString(lInfo);
      OutputNode lic = new OutputNode("license", l);
      row.addChild(lic);
    }
  }

  /**
   * Returns the max NFS client node string of a capability whose feature matches any of the given
   * features, or "" when none matches. The break exits only the inner loop, so the scan continues
   * and the last matching capability wins. With [NFS_CLIENT "10", POSIX_CLIENT "20"] and both
   * features requested, the result is "20".
   */
  private final String getMaxNfsClientNodes(LicenseInfo lInfo, Feature... feature) {
    String m = "";
    List<Capability> l = lInfo.getCapabilitiesList();
    for (Capability c : l) {
      for (Feature f : feature) {
        if (c.getFeature().getNumber() == f.getNumber()) {
          m = c.getFeatureData().getMaxNfsClientNodes();
          break;
        }
      }
    }
    return m;
  }

  private final String getMaxNfsClientNodes(LicenseInfo lInfo) {
    String m = "";
    List<Capability> l = lInfo.getCapabilitiesList();
    for (Capability c : l) {
      if (c.getFeature().getNumber() == Feature.NFS_CLIENT_BASE.getNumber() || c.getFeature().getNumber() == Feature.NFS_CLIENT.getNumber()) {
        m = c.getFeatureData().getMaxNfsClientNodes();
        break;
      }
    }
    return m;
  }

  /**
   * Returns the max-nodes value of the first MAXNODES capability. It stays "unlimited" when the
   * license has none, so listLicenses always has a value for maxnodes.
   */
  private final String getMaxNodes(LicenseInfo lInfo) {
    String m = "unlimited";
    List<Capability> l = lInfo.getCapabilitiesList();
    for (Capability c : l) {
      if (c.getFeature().getNumber() == Feature.MAXNODES.getNumber()) {
        m = c.getFeatureData().getMaxNodes();
        break;
      }
    }
    return m;
  }

  /**
   * Sends a CRL to the cluster together with a hash of its UTF-8 bytes computed by LicenseUtil.
   * Only failures are reported; success adds nothing to out.
   */
  private void addCRL(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    String crl = getParamTextValue(CRL, 0);
    boolean file = getParamBooleanValue(IS_FILE, 0);

    License.AddCRLResponse resp;
    try {
      // Like addLicense, a file-read failure here is caught below and reported as error 10003
      // rather than thrown.
      String crlStr = getLicenseString(file, crl);
      License.AddCRLRequest.Builder b = License.AddCRLRequest.newBuilder();
      b.setCrl(crlStr);
      b.setCreds(getLicenseCredentials(getUserCredentials()));
      boolean useSHA256 = false;
      String hash;
      // The hash is first computed without SHA-256. If that throws for any reason, it is retried
      // with SHA-256. A failure in the retry reaches the outer catch and becomes error 10003.
      try {
        hash = LicenseUtil.getHash(crlStr.getBytes("UTF-8"), useSHA256);
      } catch (Exception e) {
        useSHA256 = true;
        hash = LicenseUtil.getHash(crlStr.getBytes("UTF-8"), useSHA256);
      }
      b.setHash(hash);
      byte[] data;
      if (isParamPresent("cluster")) {
        data = CLDBRpcCommonUtils.getInstance()
            .sendRequest(getParamTextValue("cluster", 0), MapRProgramId.CldbProgramId.getNumber(), CLDBProg.AddCRLProc.getNumber(), b.build(),
                License.AddCRLResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance()
            .sendRequest(MapRProgramId.CldbProgramId.getNumber(), CLDBProg.AddCRLProc.getNumber(), b.build(), License.AddCRLResponse.class);
      }
      if (data == null) {
        out.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
        return;
      }
      resp = License.AddCRLResponse.parseFrom(data);
    } catch (com.galvitor.security.MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      out.addError(new OutputHierarchy.OutputError(10003, "AddCRL: " + e.getMessage()));
      LOG.error("Exception during AddCRL", e);
      return;
    }

    int status = resp.getStatus();
    if (status != 0) {
      String msg;
      if (resp.hasMessage()) {
        msg = resp.getMessage();
      } else {
        msg = Errno.toString(status);
      }
      out.addError(new OutputHierarchy.OutputError(status, msg));
    }
  }

  /**
   * Fetches all stored CRLs and, if the status is zero, prints them through dumpCRL. Transport,
   * parse and status failures are reported the same way as in the license handlers.
   */
  private void listCRLs(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    License.ShowCRLRequest.Builder b = License.ShowCRLRequest.newBuilder();
    b.setAll(true);
    b.setCreds(getLicenseCredentials(getUserCredentials()));
    License.ShowCRLResponse resp;
    try {
      byte[] data;
      if (isParamPresent("cluster")) {
        data = CLDBRpcCommonUtils.getInstance()
            .sendRequest(getParamTextValue("cluster", 0), MapRProgramId.CldbProgramId.getNumber(), CLDBProg.ShowCRLProc.getNumber(), b.build(),
                License.ShowCRLResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance()
            .sendRequest(MapRProgramId.CldbProgramId.getNumber(), CLDBProg.ShowCRLProc.getNumber(), b.build(), License.ShowCRLResponse.class);
      }
      if (data == null) {
        out.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
        return;
      }
      resp = License.ShowCRLResponse.parseFrom(data);
    } catch (com.galvitor.security.MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      out.addError(new OutputHierarchy.OutputError(10003, "ListCRL: " + e.getMessage()));
      LOG.error("Exception during listcrl", e);
      return;
    }

    int status = resp.getStatus();
    if (status != 0) {
      String msg;
      if (resp.hasMessage()) {
        msg = resp.getMessage();
      } else {
        msg = Errno.toString(status);
      }
      out.addError(new OutputHierarchy.OutputError(status, msg));
      return;
    }

    // Rendering runs only after a zero status, so an error response never produces partial rows.
    dumpCRL(out, resp);
  }

  /**
   * Decodes one stored CRL string as X.509 with the standard CertificateFactory, which accepts DER
   * or PEM-encoded input. It returns the CRL's toString text.
   */
  private String getCRLData(String s) {
    String data = null;
    try {
      ByteArrayInputStream bis = new ByteArrayInputStream(s.getBytes("UTF-8"));
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      X509CRL c = (X509CRL)cf.generateCRL(bis);
      data = c.toString();
    } catch (Exception e) {
      data = "could not open CRL, skipping";
    }
    return data;
  }

  /**
   * Writes one row per CRL holding its zero-based position in the server's list and its decoded
   * text. An empty list adds no rows.
   */
  private void dumpCRL(CommandOutput.OutputHierarchy out, License.ShowCRLResponse resp) {
    int i = 0;
    List<String> crls = resp.getCrlsList();
    for (i = 0; i < crls.size(); i++) {
      CommandOutput.OutputHierarchy.OutputNode row = new CommandOutput.OutputHierarchy.OutputNode();
      out.addNode(row);
      OutputNode idx = new OutputNode("index", i);
      row.addChild(idx);
      String data = getCRLData(crls.get(i));
      OutputNode d = new OutputNode("data", data);
      row.addChild(d);
    }
  }

  /**
   * Removes the license whose hash is given as -license_id; this is the id column that
   * listLicenses prints. Success adds nothing to out; failures are reported like the other
   * handlers.
   */
  private void removeLicense(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    String hash = getParamTextValue(LICENSE_ID, 0);
    License.RemoveLicenseRequest.Builder b = License.RemoveLicenseRequest.newBuilder();
    b.setHash(hash);
    b.setCreds(getLicenseCredentials(getUserCredentials()));
    License.RemoveLicenseResponse resp;

    try {
      byte[] data;
      if (isParamPresent("cluster")) {
        data = CLDBRpcCommonUtils.getInstance()
            .sendRequest(getParamTextValue("cluster", 0), MapRProgramId.CldbProgramId.getNumber(), CLDBProg.RemoveLicenseProc.getNumber(), b.build(),
                License.RemoveLicenseResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance()
            .sendRequest(MapRProgramId.CldbProgramId.getNumber(), CLDBProg.RemoveLicenseProc.getNumber(), b.build(),
                License.RemoveLicenseResponse.class);
      }
      if (data == null) {
        out.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
        return;
      }
      resp = License.RemoveLicenseResponse.parseFrom(data);
    } catch (com.galvitor.security.MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      out.addError(new OutputHierarchy.OutputError(10003, "RemoveLicense: " + e.getMessage()));
      LOG.error("Exception during RemoveLicense", e);
      return;
    }

    int status = resp.getStatus();
    if (status != 0) {
      String msg;
      if (resp.hasMessage()) {
        msg = resp.getMessage();
      } else {
        msg = Errno.toString(status);
      }
      out.addError(new OutputHierarchy.OutputError(status, msg));
    }
  }

  /**
   * Prints one row per capability across all returned licenses. Each row holds the license's grace
   * flag, the feature name and, when present, feature data. It may then append two JM rows, as
   * computed below.
   */
  private void showCapabilities(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
    License.ShowLicenseRequest.Builder b = License.ShowLicenseRequest.newBuilder();
    // setAll(false) asks for a narrower license set than listLicenses, which sends true.
    b.setAll(false);
    b.setCreds(getLicenseCredentials(getUserCredentials()));
    License.ShowLicenseResponse resp;
    try {
      byte[] data;
      if (isParamPresent("cluster")) {
        data = CLDBRpcCommonUtils.getInstance()
            .sendRequest(getParamTextValue("cluster", 0), MapRProgramId.CldbProgramId.getNumber(), CLDBProg.ShowLicenseProc.getNumber(), b.build(),
                License.ShowLicenseResponse.class);
      } else {
        data = CLDBRpcCommonUtils.getInstance()
            .sendRequest(MapRProgramId.CldbProgramId.getNumber(), CLDBProg.ShowLicenseProc.getNumber(), b.build(), License.ShowLicenseResponse.class);
      }
      if (data == null) {
        out.addError(new OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
        return;
      }
      resp = License.ShowLicenseResponse.parseFrom(data);
    } catch (com.galvitor.security.MaprSecurityException e) {
      throw new CLIProcessingException("MaprSecurityException Exception", e);
    } catch (Exception e) {
      out.addError(new OutputHierarchy.OutputError(10003, "ShowLicense: " + e.getMessage()));
      LOG.error("Exception during AddLicense", e);
      return;
    }

    int status = resp.getStatus();
    if (status != 0) {
      String msg;
      if (resp.hasMessage()) {
        msg = resp.getMessage();
      } else {
        msg = Errno.toString(status);
      }
      out.addError(new OutputHierarchy.OutputError(status, msg));
      return;
    }

    long time = System.currentTimeMillis();
    int now = (int)(time / 1000); // now in sec

    // hasJM records that some qualifying license grants SNAPSHOTS or MIRRORING. spoofJM is cleared
    // once such a license already lists JM_CHARTS or JM_HISTOGRAMS, so the extra rows are not
    // duplicated.
    boolean hasJM = false;
    boolean spoofJM = true;

    for (License.LicenseInfo lInfo : resp.getLicenseInfoList()) {
      List<Capability> cList = lInfo.getCapabilitiesList();
      // Grace is worked out once per license and repeated on each of its capability rows.
      boolean grace = (lInfo.getExpirationdate() < now);
      for (Capability c : cList) {
        CommandOutput.OutputHierarchy.OutputNode row = new CommandOutput.OutputHierarchy.OutputNode();
        out.addNode(row);

        OutputNode g = new OutputNode("grace", grace);
        row.addChild(g);

        String cap = c.getFeature().toString();
        OutputNode oc = new OutputNode("capability", cap);
        row.addChild(oc);
        // The featuredata value prefers the NFS node limit, then the max-node limit, and is empty
        // when neither is set; rows without feature data omit the key.
        if (c.hasFeatureData()) {
          String fd;
          if (c.getFeatureData().hasMaxNfsNodes()) {
            fd = c.getFeatureData().getMaxNfsNodes();
          } else {
            if (c.getFeatureData().hasMaxNodes()) {
              fd = c.getFeatureData().getMaxNodes();
            } else {
              fd = "";
            }
          }
          OutputNode fData = new OutputNode("featuredata", fd);
          row.addChild(fData);
        }
        if (c.hasName()) {
          // pre-5.0 licenses above Registered: SNAPSHOTS/MIRRORING imply the JM capabilities
          // unless those are already listed
          if (lInfo.getVersion().compareToIgnoreCase("5.0") < 0 && lInfo.getLicType().getNumber() > LicenseType.Registered.getNumber()) {
            if (c.getName().equalsIgnoreCase("SNAPSHOTS") || c.getName().equalsIgnoreCase("MIRRORING")) {
              hasJM = true;
            } else if (c.getName().equalsIgnoreCase("JM_CHARTS") || c.getName().equalsIgnoreCase("JM_HISTOGRAMS")) {
              spoofJM = false;
            }
          }
        }
      }
    }

    // Both synthetic rows are added only when a pre-5.0 license implies JM and no such license
    // listed a JM capability itself. They always report grace false.
    if (spoofJM && hasJM) {
      CommandOutput.OutputHierarchy.OutputNode row = new CommandOutput.OutputHierarchy.OutputNode();
      OutputNode g = new OutputNode("grace", false);
      row.addChild(g);

      String cap1 = "JM_CHARTS";
      OutputNode oc1 = new OutputNode("capability", cap1);
      row.addChild(oc1);

      CommandOutput.OutputHierarchy.OutputNode row1 = new CommandOutput.OutputHierarchy.OutputNode();
      OutputNode g1 = new OutputNode("grace", false);
      row1.addChild(g1);

      String cap2 = "JM_HISTOGRAMS";
      OutputNode oc2 = new OutputNode("capability", cap2);
      row1.addChild(oc2);

      // The synthetic rows are attached last, after all the real capability rows.
      out.addNode(row);
      out.addNode(row1);
    }
  }
}
