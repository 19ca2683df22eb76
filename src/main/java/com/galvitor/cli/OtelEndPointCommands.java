/*
 * Implements the "otelendpoint" CLI command and its add, update, info, remove and list
 * subcommands, each of which builds a protobuf request, sends it to the CLDB over RPC and renders
 * the reply. Static single-entry parameter maps are combined into the CLICommand definitions. The
 * constructor stores the chosen subcommand and the user's credentials, and executeRealCommand
 * dispatches on the subcommand name. Add and update share one input pipeline: reject conflicting
 * inline and file inputs, read files, then build an OtelEndPoint in prepareEndPoint. Every RPC
 * goes through sendRequestToCLDB, and each caller then reports null data, parse failures and
 * nonzero status as errors on the shared output hierarchy.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.OtelEndPointAddRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.OtelEndPointAddResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.OtelEndPointInfoRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.OtelEndPointInfoResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.OtelEndPointListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.OtelEndPointListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.OtelEndPointRemoveRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.OtelEndPointRemoveResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.OtelEndPointUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.OtelEndPointUpdateResponse;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.IPAddress;
import com.galvitor.fs.proto.Security;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Handles one otelendpoint invocation; the static fields describe parameters and command
 * definitions, while the instance fields hold the subcommand being run and the caller's
 * credentials.
 */
public class OtelEndPointCommands extends CLIBaseClass implements CLIInterface {

    private static final Logger LOG = Logger.getLogger(OtelEndPointCommands.class);

    /**
     * These strings are the flag names looked up through isParamPresent and getParamTextValue, and
     * the output-node labels written by addEndPoint(endPoint, out), so renaming one changes both
     * the CLI flag and the output field; the "url" key is stored under the FQDN constant.
     */
    public static final String ENDPOINT_PARAM_NAME = "name";
    public static final String ENDPOINT_PARAM_FQDN = "url";
    public static final String ENDPOINT_PARAM_PORT = "port";
    public static final String ENDPOINT_PARAM_KEY = "key";
    public static final String ENDPOINT_PARAM_CERT = "cert";
    public static final String ENDPOINT_PARAM_KEY_FILE = "keyfile";
    public static final String ENDPOINT_PARAM_CERT_FILE = "certfile";
    public static final String ENDPOINT_PARAM_CUSTOM_OPTS = "customopts";
    public static final String ENDPOINT_PARAM_CUSTOM_OPTS_FILE = "customoptsfile";
    /**
     * Filled once in the constructor from getUserCredentials; of the five requests, only the list
     * request carries it.
     */
    Security.CredentialsMsg creds;
    /**
     * Each parameter lives in its own one-entry map so that every command definition below can
     * pick the parameters it needs with putAll.
     */
    public static Map<String, BaseInputParameter> nameParams = new ImmutableMap.Builder()
            .put(ENDPOINT_PARAM_NAME,
                    new TextInputParameter("name",
                            "end point name",
                            true, null)).build(); 

    /**
     * Integer parameter; when it is absent getEndPointPort yields 0, which prepareEndPoint treats
     * as no port.
     */
    public static Map<String, BaseInputParameter> portParams = new ImmutableMap.Builder()
            .put(ENDPOINT_PARAM_PORT,
                    new IntegerInputParameter("port",
                            "port",
                            false, null)).build(); 

    /**
     * The value given for -url is sent as the IPAddress hostname field exactly as typed, scheme
     * included, and info and list show that field back under the "url" label.
     */
    public static Map<String, BaseInputParameter> fqdnParams = new ImmutableMap.Builder()
            .put(ENDPOINT_PARAM_FQDN,
                    new TextInputParameter( "url",
                            "http[s]://hostname",
                            true, null)).build(); 

    /**
     * Read directly by sendRequestToCLDB to choose the target cluster, so every subcommand
     * includes this map.
     */
    public static Map<String, BaseInputParameter> baseParams = new ImmutableMap.Builder()
            .put("cluster",
                    new TextInputParameter("cluster",
                            "cluster_name",
                            false, null)).build(); 

    /**
     * The inline key is sent unchanged, so it must already be base64 text; it cannot be combined
     * with -keyfile.
     */
    public static Map<String, BaseInputParameter> keyParams = new ImmutableMap.Builder()
            .put(ENDPOINT_PARAM_KEY,
                    new TextInputParameter("key",
                            "Base64 encoded key",
                            false, null)).build(); 

    /**
     * The file's raw bytes are base64-encoded by readAndEncode before being sent, which makes it
     * the file counterpart of -key.
     */
    public static Map<String, BaseInputParameter> keyFileParams = new ImmutableMap.Builder()
            .put(ENDPOINT_PARAM_KEY_FILE,
                    new TextInputParameter( "keyfile",
                            "key file path",
                            false, null)).build(); 

    /**
     * Inline certificate, sent unchanged as base64 text; it cannot be combined with -certfile.
     */
    public static Map<String, BaseInputParameter> certParams = new ImmutableMap.Builder()
            .put(ENDPOINT_PARAM_CERT,
                    new TextInputParameter("cert",
                            "Base64 encoded certificate",
                            false, null)).build(); 

    /**
     * The file's raw bytes are base64-encoded before being sent, the same way as -keyfile.
     */
    public static Map<String, BaseInputParameter> certFileParams = new ImmutableMap.Builder()
            .put(ENDPOINT_PARAM_CERT_FILE,
                    new TextInputParameter("certfile",
                            "certificate file path",
                            false, null)).build(); 

    /**
     * JSON text that prepareEndPoint turns into repeated KeyValue custom options; it cannot be
     * combined with -customoptsfile.
     */
    public static Map<String, BaseInputParameter> customOptsParams = new ImmutableMap.Builder()
            .put(ENDPOINT_PARAM_CUSTOM_OPTS,
                    new TextInputParameter("customopts",
                            "json formatted custom options",
                            false, null)).build(); 

    /**
     * This file is read as plain text rather than base64, and its content is then handled exactly
     * like -customopts.
     */
    public static Map<String, BaseInputParameter> customOptsFileParams = new ImmutableMap.Builder()
            .put(ENDPOINT_PARAM_CUSTOM_OPTS_FILE,
                    new TextInputParameter("customoptsfile",
                            "path to json formatted custom options",
                            false, null)).build(); 


    /**
     * Short usage text attached to the add command through setShortUsage; its pieces are joined
     * exactly as written.
     */
    public static final String addEndPointCommandUsage = "otelendpoint add -name <identifier name for the end point>" +
            "-url <url for endpoint> " +
            "-port <port on which end points listens from otel>" +
            "-keyfile <key-file> " +
            "-certfile <-certificate-file> " +
            "[-key <base64-encoded-key>]" +
            "[-cert <base64-encoded-cert>" +
            "-customopts <json-formatted-key-values" +
            "-customoptsfile <json-formatted-key-values-file>" ;

    /**
     * Same text as the add usage apart from the subcommand word, because update accepts the
     * identical parameter set.
     */
    public static final String updateEndPointCommandUsage = "otelendpoint update -name <identifier name for the end point>" +
            "-url <url for endpoint> " +
            "-port <port on which end points listens from otel>" +
            "-keyfile <key-file> " +
            "-certfile <-certificate-file> " +
            "[-key <base64-encoded-key>]" +
            "[-cert <base64-encoded-cert>" +
            "-customopts <json-formatted-key-values" +
            "-customoptsfile <json-formatted-key-values-file>" ;
    
    public static final String infoEndPointCommandUsage = "otelendpoint info -name <identifier name for the end point>";

    
    public static final String removeEndPointCommandUsage = "otelendpoint remove -name <identifier name for the end point>";
    public static final String listEndPointCommandUsage = "otelendpoint list ";

    /**
     * ImmutableMap.Builder.build throws IllegalArgumentException on duplicate keys, so every map
     * merged here must contribute a distinct parameter name or class initialisation fails.
     */
    static final CLICommand addEndPointCommand =
            new CLICommand("add", "", OtelEndPointCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                    new ImmutableMap.Builder<String, BaseInputParameter>()
                            .putAll(nameParams)
                            .putAll(fqdnParams)
                            .putAll(portParams)
                            .putAll(keyParams)
                            .putAll(keyFileParams)
                            .putAll(certParams)
                            .putAll(certFileParams)
                            .putAll(customOptsParams)
                            .putAll(customOptsFileParams)
                            .putAll(baseParams)
                            .build(), null).setShortUsage(addEndPointCommandUsage);
    /**
     * Uses the same parameters as add; absent key, cert and options, and a zero port, are simply
     * left unset in the update message.
     */
    static final CLICommand updateEndPointCommand =
            new CLICommand("update", "", OtelEndPointCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                    new ImmutableMap.Builder<String, BaseInputParameter>()
                            .putAll(nameParams)
                            .putAll(fqdnParams)
                            .putAll(portParams)
                            .putAll(keyParams)
                            .putAll(keyFileParams)
                            .putAll(certParams)
                            .putAll(certFileParams)
                            .putAll(customOptsParams)
                            .putAll(customOptsFileParams)
                            .putAll(baseParams)
                            .build(), null).setShortUsage(updateEndPointCommandUsage);

    /**
     * Info needs only the end point name plus the optional cluster.
     */
    static final CLICommand infoEndPointCommand =
            new CLICommand("info", "", OtelEndPointCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                    new ImmutableMap.Builder<String, BaseInputParameter>()
                            .putAll(nameParams)
                            .putAll(baseParams)
                            .build(), null).setShortUsage(infoEndPointCommandUsage);

    
    /**
     * Remove takes the same parameters as info.
     */
    static final CLICommand removeEndPointCommand =
            new CLICommand("remove", "", OtelEndPointCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                    new ImmutableMap.Builder<String, BaseInputParameter>()
                            .putAll(nameParams)
                            .putAll(baseParams)
                            .build(), null).setShortUsage(removeEndPointCommandUsage);

    /**
     * List takes no end point name; only the optional cluster is accepted.
     */
    static final CLICommand listEndPointCommand =
            new CLICommand("list", "", OtelEndPointCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
                    new ImmutableMap.Builder<String, BaseInputParameter>().putAll(baseParams).build(), null).setShortUsage(listEndPointCommandUsage);


    // The main cli command, which has the sub commands add, update, remove, info, list
    public static final CLICommand otelEndPointCommands = new CLICommand("otelendpoint", "", CLIUsageOnlyCommand.class, CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand[] {
                addEndPointCommand,
                updateEndPointCommand,
                removeEndPointCommand,
                infoEndPointCommand,
                listEndPointCommand
            }).setShortUsage("otelendpoint [add|update|info|remove|list]");

    /**
     * The subcommand definition this instance was built for; executeRealCommand reads its name to
     * pick the handler.
     */
    private CLICommand cliCommand;

    /**
     * Credentials are fetched here, before the subcommand is chosen, so they are ready for the
     * list request.
     */
    public OtelEndPointCommands(ProcessedInput processedInput, CLICommand cliCommand){
        super(processedInput, cliCommand);
        this.cliCommand = cliCommand;
        this.creds = getUserCredentials();
    }

    /**
     * Handlers report outcomes by adding messages or errors to the shared hierarchy rather than
     * returning values; a name matching none of the five branches returns an empty output with no
     * error. CLIProcessingException still escapes from parameter reads and from RPC failures
     * inside sendRequestToCLDB.
     */
    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        CommandOutput output = new CommandOutput();
        output.setOutput(out);
        
        // Comparison ignores case, so "ADD" and "add" reach the same handler.
        String cmd = this.cliCommand.getCommandName();
        if(cmd.equalsIgnoreCase("add")) {
            addEndPoint(out);
        } else if (cmd.equalsIgnoreCase("update")) {
            updateEndPoint(out);
        } else if (cmd.equalsIgnoreCase("info")) {
            infoEndPoint(out);
        } else if (cmd.equalsIgnoreCase("list")) {
            listEndPoints(out);
        } else if (cmd.equalsIgnoreCase("remove")) {
            removeEndPoint(out);
        }
        return output;
    }

    /**
     * Like the other getters below, this returns null when the flag is absent; callers treat null
     * as "not given" and use only the first value of the parameter.
     */
    private String getClusterName() throws CLIProcessingException {
        return isParamPresent("cluster") ? getParamTextValue("cluster", 0) : null;
    }

    private String getEndPointName() throws CLIProcessingException {
        return isParamPresent(ENDPOINT_PARAM_NAME) ? getParamTextValue(ENDPOINT_PARAM_NAME, 0) : null;
    }

    private String getEndPointFqdn() throws CLIProcessingException {
        return isParamPresent(ENDPOINT_PARAM_FQDN) ? getParamTextValue(ENDPOINT_PARAM_FQDN, 0) : null;
    }

    /**
     * Returns 0 rather than null when absent; prepareEndPoint then leaves the port unset, so an
     * explicit port of 0 is indistinguishable from no port.
     */
    private int getEndPointPort() throws CLIProcessingException {
        return isParamPresent(ENDPOINT_PARAM_PORT) ? getParamIntValue(ENDPOINT_PARAM_PORT, 0) : 0;
    }

    private String getEndPointKey() throws CLIProcessingException {
        return isParamPresent(ENDPOINT_PARAM_KEY) ? getParamTextValue(ENDPOINT_PARAM_KEY, 0) : null;
    }

    private String getEndPointCert() throws CLIProcessingException {
        return isParamPresent(ENDPOINT_PARAM_CERT) ? getParamTextValue(ENDPOINT_PARAM_CERT, 0) : null;
    }

    private String getEndPointKeyPath() throws CLIProcessingException {
        return isParamPresent(ENDPOINT_PARAM_KEY_FILE) ? getParamTextValue(ENDPOINT_PARAM_KEY_FILE, 0) : null;
    }

    private String getEndPointCertPath() throws CLIProcessingException {
        return isParamPresent(ENDPOINT_PARAM_CERT_FILE) ? getParamTextValue(ENDPOINT_PARAM_CERT_FILE, 0) : null;
    }

    private String getEndPointCustomOpts() throws CLIProcessingException {
        return isParamPresent(ENDPOINT_PARAM_CUSTOM_OPTS) ? getParamTextValue(ENDPOINT_PARAM_CUSTOM_OPTS, 0) : null;
    }

    private String getEndPointCustomOptsPath() throws CLIProcessingException {
        return isParamPresent(ENDPOINT_PARAM_CUSTOM_OPTS_FILE) ? getParamTextValue(ENDPOINT_PARAM_CUSTOM_OPTS_FILE, 0) : null;
    }

    /**
     * Collects the inputs, validates them, reads files, builds the request, sends it and reports
     * the result; every failure adds exactly one error and returns before any later step runs.
     */
    private void addEndPoint(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        getClusterName();
        String name = getEndPointName();
        String fqdn= getEndPointFqdn();
        int port =  getEndPointPort();

        String keyPath = getEndPointKeyPath();
        String certPath = getEndPointCertPath();
        String key =getEndPointKey();
        String cert = getEndPointCert();
        String customOpts = getEndPointCustomOpts();
        String customOptsPath = getEndPointCustomOptsPath();
        // The three exclusivity checks all run before any file is touched, so a conflicting call
        // fails with code 22 without doing any I/O.
        if (key != null && keyPath != null) {
            String err = "Please provide either one of base64 encoded key or path to keyfile";
            LOG.error(err);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, err));
            return;
        }
        if (cert != null && certPath != null) {
            String err = "Please provide either one of base64 encoded cert or path to certfile";
            LOG.error(err);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, err));
            return;
        }
        if (customOpts != null && customOptsPath != null) {
            String err = "Please provide either one of json formatted custom opts or path to custom opts file";
            LOG.error(err);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, err));
            return;
        }

        // Only the file form is encoded; for example a three-byte key file becomes four base64
        // characters, while an inline -key value goes through untouched.
        if (key == null && keyPath != null) {
            try {
                key = readAndEncode(keyPath);
            } catch (IOException e) {
                String err = "unable to read key file: " + keyPath;
                LOG.error(err, e);
                out.addError((new CommandOutput.OutputHierarchy.OutputError(22, err)));
                return;
            }
        }
        
        if (cert == null && certPath != null) {
            try {
                cert = readAndEncode(certPath);
            } catch (IOException e) {
                String err = "unable to read cert file: " + certPath;
                LOG.error(err, e);
                out.addError((new CommandOutput.OutputHierarchy.OutputError(22, err)));
                return;
            }
        }

        // Custom options files are decoded with the platform default charset through new
        // String(byte[]) and are not base64-encoded, unlike key and cert files.
        if (customOpts == null && customOptsPath != null) {
            try {
                customOpts =  new String(Files.readAllBytes(Paths.get(customOptsPath)));
            } catch (IOException e) {
                String err = "unable to read custom opts file: " + customOptsPath;
                LOG.error(err, e);
                out.addError((new CommandOutput.OutputHierarchy.OutputError(22, err)));
                return;
            }
        }
        
        // prepareEndPoint receives the already-resolved values, so it never needs to know whether
        // they came from a flag or from a file.
        OtelEndPointAddRequest req = OtelEndPointAddRequest.newBuilder()
                .setEndPoint(prepareEndPoint(name, fqdn, port, key, cert, customOpts)).build();
        // Data is null when sendRequestToCLDB rejects the procedure id, in which case it has
        // already added an error, or when the RPC helper itself returns null.
        byte[] data = sendRequestToCLDB(CLDBProg.OtelEndPointAddProc, req, out);

        if (data == null) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Null response received. check cldb logs"));
            return;
        }
        // A reply that is not a valid OtelEndPointAddResponse is reported with code 22 and the
        // exception text appended to the message.
        OtelEndPointAddResponse resp = null;
        try {
            resp = OtelEndPointAddResponse.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            String err = "exception in add end point rpc" + e;
            LOG.error(err, e);
            out.addError((new CommandOutput.OutputHierarchy.OutputError(22, err)));
            return;
        }

        // Status 0 means success; any other status becomes the error code, so a status of 2 with
        // errMsg "x" yields code 2 and the message "add end point rpc failed with err:2. x".
        if (resp.getStatus() == 0) {
            out.addMessage("end point added successfully");
        } else {
            String err  = "add end point rpc failed with err:" + resp.getStatus() + ". "+
                    (resp.hasErrMsg() ? resp.getErrMsg() : "");
            out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), err));
            LOG.error(err);
        }
    }

    /**
     * Reads the whole file into memory and returns basic base64 with padding and no line breaks,
     * so the bytes "abc" become "YWJj"; base64 output is ASCII, so the default-charset String
     * conversion keeps it intact.
     */
    private String readAndEncode(String filePath) throws IOException {
        byte[] contents = Files.readAllBytes(Paths.get(filePath));
        return new String(Base64.getEncoder().encode(contents));
    }

    /**
     * Generated protobuf setters reject null, so name and fqdn must be non-null when they reach
     * setName and setHostname, while key, cert and customOpts are set only when non-null.
     */
    private CLDBProto.OtelEndPoint prepareEndPoint(String name, String fqdn, int port, String key, String cert, String customOpts) {
        IPAddress.Builder addr = IPAddress.newBuilder().setHostname(fqdn);
        // Zero is treated as "no port" and leaves the field unset, which matches getEndPointPort's
        // default when the flag is missing.
        if (port != 0) {
            addr.setPort(port);
        }
        CLDBProto.OtelEndPoint.Builder builder = CLDBProto.OtelEndPoint.newBuilder()
                .setName(name)
                .setAddr(addr.build());
        if (key != null) {
            builder.setKey(key);
        }
        if (cert != null) {
            builder.setCertificate(cert);
        }
        // Each entry of the map returned by ConfigCommands.parseParamsFromJSONObject becomes one
        // KeyValue, added in the map's iteration order.
        if (customOpts != null) {
            // parse json
            Map<String, String> keyValues = ConfigCommands.parseParamsFromJSONObject(customOpts);
            for (Map.Entry<String, String> entry: keyValues.entrySet()) {
                 builder.addCustomOptions(CLDBProto.KeyValue.newBuilder().setKey(entry.getKey()).setValue(entry.getValue()).build());
            }
        }

        return builder.build();
    }

    /**
     * Sends only the end point name; on status 0 the returned end point is rendered as a single
     * node through addEndPoint(endPoint, out).
     */
    private void infoEndPoint(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        getClusterName();
        String name = getEndPointName();
        OtelEndPointInfoRequest req = OtelEndPointInfoRequest.newBuilder().setEndPointName(name).build();
        byte[] data = sendRequestToCLDB(CLDBProg.OtelEndPointInfoProc, req, out);
        if (data == null) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Null response received. check cldb logs"));
            return;
        }

        // Parse failures and nonzero status are handled the same way as in the add handler, with
        // code 22 for parse errors and the server status as the code otherwise.
        OtelEndPointInfoResponse resp = null;
        try {
            resp = OtelEndPointInfoResponse.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            String err = "Exception in getting endpoint info rpc" + e;
            LOG.error(err, e);
            out.addError((new CommandOutput.OutputHierarchy.OutputError(22, err)));
            return;
        }

        if (resp.getStatus() == 0) {
            addEndPoint(resp.getEndPoint(), out);
        } else {
            String err  = "end point info rpc failed with err:" + resp.getStatus() + ". "+
                    (resp.hasErrMsg() ? resp.getErrMsg() : "");
            out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), err));
            LOG.error(err);
        }
    }

    /**
     * Sends only the end point name and reports a success message on status 0; the optional
     * cluster still takes effect because sendRequestToCLDB reads it directly.
     */
    private void removeEndPoint(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        String name = getEndPointName();

        OtelEndPointRemoveRequest req = OtelEndPointRemoveRequest.newBuilder().setEndPointName(name).build();
        byte[] data = sendRequestToCLDB(CLDBProg.OtelEndPointRemoveProc, req, out);
        if (data == null) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Null response received. check cldb logs"));
            return;
        }
        OtelEndPointRemoveResponse resp = null;
        try {
            resp = OtelEndPointRemoveResponse.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            String err = "Exception in removing endpoint rpc" + e;
            LOG.error(err, e);
            out.addError((new CommandOutput.OutputHierarchy.OutputError(22, err)));
            return;
        }
        if (resp.getStatus() == 0) {
            out.addMessage("end point removed successfully");
        } else {
            String err  = "remove end point rpc failed with err:" + resp.getStatus() + ". "+
                    (resp.hasErrMsg() ? resp.getErrMsg() : "");
            out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), err));
            LOG.error(err);
        }
    }

    /**
     * The request carries the stored credentials and no name; on success it adds one node per end
     * point in reply order, so an empty list produces no nodes and no message.
     */
    private void listEndPoints(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        OtelEndPointListRequest req = OtelEndPointListRequest.newBuilder().setCreds(creds).build();
        byte[] data = sendRequestToCLDB(CLDBProg.OtelEndPointListProc, req, out);
        if (data == null) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Null response received. check cldb logs"));
            return;
        }
        OtelEndPointListResponse resp = null;
        try {
            resp = OtelEndPointListResponse.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            String err = "exception in list end point rpc" + e;
            LOG.error(err, e);
            out.addError((new CommandOutput.OutputHierarchy.OutputError(22, err)));
            return;
        }

        if (resp.getStatus() == 0) {
            for (CLDBProto.OtelEndPoint endPoint: resp.getEndPointsList()) {
                addEndPoint(endPoint, out);
            }
        } else {
            String err  = "list end point rpc failed with err:" + resp.getStatus() + ". "+
                    (resp.hasErrMsg() ? resp.getErrMsg() : "");
            out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), err));
            LOG.error(err);
        }
        
    }

    /**
     * Follows the same validation order, file reading and result handling as the add handler and
     * differs only in request type, procedure id and messages, so a change to one handler's input
     * rules usually needs mirroring in the other.
     */
    private void updateEndPoint(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        getClusterName();
        String name = getEndPointName();
        String fqdn= getEndPointFqdn();
        int port =  getEndPointPort();

        String keyPath = getEndPointKeyPath();
        String certPath = getEndPointCertPath();
        String key =getEndPointKey();
        String cert = getEndPointCert();
        String customOpts = getEndPointCustomOpts();
        String customOptsPath = getEndPointCustomOptsPath();
        if (key != null && keyPath != null) {
            String err = "Please provide either one of base64 encoded key or path to keyfile";
            LOG.error(err);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, err));
            return;
        }
        if (cert != null && certPath != null) {
            String err = "Please provide either one of base64 encoded cert or path to certfile";
            LOG.error(err);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, err));
            return;
        }
        if (customOpts != null && customOptsPath != null) {
            String err = "Please provide either one of json formatted custom opts or path to custom opts file";
            LOG.error(err);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, err));
            return;
        }

        // As in the add handler, only the file form of the key or certificate is base64-encoded
        // here, while inline values are used as given.
        if (key == null && keyPath != null) {
            try {
                key = readAndEncode(keyPath);
            } catch (IOException e) {
                String err = "unable to read key file: " + keyPath;
                LOG.error(err, e);
                out.addError((new CommandOutput.OutputHierarchy.OutputError(22, err)));
                return;
            }
        }
        if (cert == null && certPath != null) {
            try {
                cert = readAndEncode(certPath);
            } catch (IOException e) {
                String err = "unable to read cert file: " + certPath;
                LOG.error(err, e);
                out.addError((new CommandOutput.OutputHierarchy.OutputError(22, err)));
                return;
            }
        }
        if (customOpts == null && customOptsPath != null) {
            try {
                customOpts =  new String(Files.readAllBytes(Paths.get(customOptsPath)));
            } catch (IOException e) {
                String err = "unable to read custom opts file: " + customOptsPath;
                LOG.error(err, e);
                out.addError((new CommandOutput.OutputHierarchy.OutputError(22, err)));
                return;
            }
        }
        
        // The update message is built by the same prepareEndPoint call as add, so the same null
        // and zero-port rules apply.
        OtelEndPointUpdateRequest req = OtelEndPointUpdateRequest.newBuilder()
                .setEndPoint(prepareEndPoint(name, fqdn, port, key, cert, customOpts))
                .build();
        byte[] data = sendRequestToCLDB(CLDBProg.OtelEndPointUpdateProc, req, out);
        if (data == null) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Null response received. check cldb logs"));
            return;
        }

        OtelEndPointUpdateResponse resp = null;
        try {
            resp = OtelEndPointUpdateResponse.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            String err = "exception in updating end point rpc" + e;
            LOG.error(err, e);
            out.addError((new CommandOutput.OutputHierarchy.OutputError(22, err)));
            return;
        }
        // Status 0 is success; any other status becomes both the error code and part of the
        // message, with the server's errMsg appended when present.
        if (resp.getStatus() == 0) {
            out.addMessage("end point updated successfully");
        } else {
            String err  = "update end point rpc failed with err:" + resp.getStatus() + ". "+
                    (resp.hasErrMsg() ? resp.getErrMsg() : "");
            out.addError(new CommandOutput.OutputHierarchy.OutputError(resp.getStatus(), err));
            LOG.error(err);
        }
    }

    /**
     * Renders one end point as an output node containing only the fields present in the message;
     * labels reuse the parameter names, so hostname appears as "url" and key and cert appear as
     * the stored base64 text.
     */
    void addEndPoint(CLDBProto.OtelEndPoint endPoint, CommandOutput.OutputHierarchy out) {
        OutputHierarchy.OutputNode epNode = new OutputHierarchy.OutputNode();
        if (endPoint.hasName()) {
            epNode.addChild(new OutputHierarchy.OutputNode(ENDPOINT_PARAM_NAME, endPoint.getName()));
        }
        if (endPoint.hasAddr()) {
            IPAddress addr = endPoint.getAddr();
            if (addr.hasHostname()) {
                epNode.addChild(new OutputHierarchy.OutputNode(ENDPOINT_PARAM_FQDN, addr.getHostname()));
            }
            // The port node is written only when the port was set, so end points added without
            // -port show no port field.
            if (addr.hasPort()) {
                epNode.addChild(new OutputHierarchy.OutputNode(ENDPOINT_PARAM_PORT, addr.getPort()));
            }
        }
        if (endPoint.hasKey()) {
            epNode.addChild(new OutputHierarchy.OutputNode(ENDPOINT_PARAM_KEY, endPoint.getKey()));
        }
        if (endPoint.hasCertificate()) {
            epNode.addChild(new OutputHierarchy.OutputNode(ENDPOINT_PARAM_CERT, endPoint.getCertificate()));
        }
        // Custom options are nested under a "customopts" child node, one grandchild per key and
        // value pair, and the child node is omitted entirely when there are none.
        if (endPoint.getCustomOptionsCount() > 0) {
            OutputHierarchy.OutputNode customOptsNode = new OutputHierarchy.OutputNode(ENDPOINT_PARAM_CUSTOM_OPTS);
            for (CLDBProto.KeyValue option: endPoint.getCustomOptionsList()) {
                customOptsNode.addChild(new OutputHierarchy.OutputNode(option.getKey(), option.getValue()));
            }
            epNode.addChild(customOptsNode);
        }
        out.addNode(epNode);
    }

    /**
     * Maps the procedure id to its response class for the RPC helper; an id outside the five
     * handled cases gets error code 22 and a null return instead of an RPC call.
     */
    private byte[] sendRequestToCLDB(CLDBProg procId, com.google.protobuf.MessageLite req, CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        Class<? extends MessageLite> responseClass = null;
        switch (procId) {
            case OtelEndPointAddProc:
                responseClass = CLDBProto.OtelEndPointAddResponse.class;
                break;
            case OtelEndPointUpdateProc:
                responseClass = CLDBProto.OtelEndPointUpdateResponse.class;
                break;
            case OtelEndPointInfoProc:
                responseClass = CLDBProto.OtelEndPointInfoResponse.class;
                break;
            case OtelEndPointRemoveProc:
                responseClass = CLDBProto.OtelEndPointRemoveResponse.class;
                break;
            case OtelEndPointListProc:
                responseClass = CLDBProto.OtelEndPointListResponse.class;
                break;
        }
        if (responseClass == null) {
            LOG.error("Unknown procId for send request " + procId);
            out.addError(new CommandOutput.OutputHierarchy.OutputError(22, "Unknown procId for send request " + procId));
            return null;
        }
        byte[] data;
        try {
            // With -cluster the request goes to the named cluster through the overload that takes
            // a cluster name; otherwise the overload without one is used.
            if (isParamPresent("cluster")) {
                String clusterName = getParamTextValue("cluster", 0);
                data = CLDBRpcCommonUtils.getInstance().sendRequest(
                        clusterName,
                        Common.MapRProgramId.CldbProgramId.getNumber(),
                        procId.getNumber(), req,
                        responseClass);
            } else {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(
                        Common.MapRProgramId.CldbProgramId.getNumber(),
                        procId.getNumber(), req,
                        responseClass);
            }

            return data;
        } catch (Exception e) {
            throw new CLIProcessingException(e);
        }
    }
}
