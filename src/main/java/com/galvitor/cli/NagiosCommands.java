/*
 * Generates a Nagios configuration script for the file servers the CLDB reports. The generate
 * subcommand asks the CLDB of a named cluster, or of the default one, for its file server list.
 * printCommands writes a fixed header of usage notes, commented-out templates and check commands.
 * printHost then appends one host block per server, plus service blocks for the services
 * configured on that host. The whole script is returned as one text value named outputscript.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.cli.common.ServicesEnum;
import com.galvitor.cliframework.base.CLIBaseClass;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerListResponse;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;

import java.util.Set;

import org.apache.log4j.Logger;

public class NagiosCommands extends CLIBaseClass implements CLIInterface {

    /**
     * Records failures of the generate request and of the per-host service lookups; the lookup
     * failures are reported only here.
     */
    private static final Logger LOG = Logger.getLogger(NagiosCommands.class);

    public NagiosCommands(ProcessedInput input, CLICommand cliCommand)
    {
        super(input, cliCommand);
    }
    /**
     * Only subcommand under nagios. Its optional cluster parameter picks which cluster's CLDB is
     * queried and which cluster's connect string and configured services printHost uses.
     */
    final static CLICommand generateCmd = new CLICommand("generate",
            "generate",
            NagiosCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new ImmutableMap.Builder<String,BaseInputParameter>().put("cluster", new TextInputParameter("cluster","cluster name", false, null)).build(),
            null).setShortUsage("generate");


    /**
     * Usage-only parent that routes to generate.
     */
    public static final CLICommand nagiosCmds = new CLICommand("nagios",
            "",
            CLIUsageOnlyCommand.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            new CLICommand[] {generateCmd}).setShortUsage("nagios [generate]");


    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        OutputHierarchy out = new OutputHierarchy();
        CommandOutput output = new CommandOutput();
        output.setOutput(out);

        // Any command name other than generate falls through and returns empty output.
        String cmd = cliCommand.getCommandName();
        if (cmd.equalsIgnoreCase("generate"))
        {
            try {
                // The request carries the caller's credentials and a columns value of -1L. The
                // reply bytes are later parsed as a FileServerListResponse.
                FileServerListRequest req = FileServerListRequest.newBuilder().setCreds(getUserCredentials()).setColumns(-1L).build();
                byte[] replyData = null;
                if (isParamPresent("cluster")) {
                    String cluster = getParamTextValue("cluster",0);
                    // A cluster name that fails isValidClusterName yields error 133, and no
                    // request is sent.
                    if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(cluster)) {
                        out.addError(new OutputHierarchy.OutputError(133, "Invalid cluster: " + cluster));
                        return output;
                    }
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(cluster,
                            Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProg.FileServerListProc.getNumber(),
                            req,
                            FileServerListResponse.class);
                } else {
                    // Without -cluster the request goes to whichever cluster CLDBRpcCommonUtils
                    // treats as the default.
                    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                            CLDBProg.FileServerListProc.getNumber(),
                            req,
                            FileServerListResponse.class);
                }
                // A null reply is reported as error 10009 and ends the command.
                if (replyData == null) {
                    out.addError(new OutputHierarchy.OutputError(10009,
                            "Couldn't connect to the CLDB service"));
                    return output;
                }

                FileServerListResponse resp = CLDBProto.FileServerListResponse.parseFrom(replyData);
                // An empty server list produces neither a script nor an error, only the empty
                // output.
                if (resp != null && resp.getInfoCount() != 0) {
                    StringBuffer s= new StringBuffer();
                    // The header must come first. Every host block uses linux-server and every
                    // service block uses local-service, templates the header carries commented
                    // out, and each service block calls a check_*_proc command the header defines.
                    printCommands(s);
                    for (FileServerInfo fs : resp.getInfoList()) {
                        printHost(s,fs);
                    }
                    // The script goes in an unnamed node whose single child, outputscript, holds
                    // the whole script as one string.
                    OutputNode node = new OutputNode();
                    node.addChild(new OutputNode("outputscript",s.toString()));
                    out.addNode(node);
                    return output;
                }
                return output;
            } catch (MaprSecurityException e) {
                // Security failures abort the command as a CLIProcessingException. Any other
                // exception while parsing or building the script is reported as error 10003 and
                // logged, and no partial script is returned.
                throw new CLIProcessingException("MaprSecurityException Exception", e);
            } catch (Exception e) {
                out.addError(new OutputHierarchy.OutputError(10003,"Failed due to exception: " + e.getMessage()));
                LOG.error("Exception: " + e.getLocalizedMessage());
                return output;
            }
        }
        return output;
    }

    /**
     * Writes the same fixed header on every run. It holds numbered usage notes, then contact, host
     * and service templates prefixed with # so they stay inactive until the user uncomments them.
     * It ends with eight command definitions, each named check_<name>_proc and running check_tcp
     * against $HOSTADDRESS$ on a fixed port.
     */
    private void printCommands(StringBuffer s) {

        // One concatenated literal. Edits must keep the # prefixes on template lines and the blank
        // line after each block, or templates become live definitions or blocks run together.
        s.append("################################ Nagios Configuration File #############################\n\n################ Usage #############\n" +
                "#1. Uncomment the templates in this file, if you already don't have a template.cfg in nagios directory\n" +
                "#2. Copy this file to nagios directory\n" +
                "#3. Edit nagios.cfg in nagios directory to include this file\n" +
                "#4. Restart nagios server\n\n" +
                "############# HOST TEMPLATES #############\n\n" +
                "#define contact{\n#  name                            generic-contact         ; The name of this contact template\n#  service_notification_period     24x7                    ; service notifications can be sent anytime\n#  host_notification_period        24x7                    ; host notifications can be sent anytime\n#  service_notification_options    w,u,c,r,f,s             ; send notifications for all service states, flapping events, and scheduled downtime events\n#  host_notification_options       d,u,r,f,s               ; send notifications for all host states, flapping events, and scheduled downtime events\n#  service_notification_commands   notify-service-by-email ; send service notifications via email\n#  host_notification_commands      notify-host-by-email    ; send host notifications via email\n#  register                        0                       ; DONT REGISTER THIS DEFINITION - ITS NOT A REAL CONTACT, JUST A TEMPLATE!\n#}\n\n" +
                "## Generic host definition template - This is NOT a real host, just a template!\n#define host {\n#        name                            generic-host    ; The name of this host template\n#        notifications_enabled           1               ; Host notifications are enabled\n#        event_handler_enabled           1               ; Host event handler is enabled\n#        flap_detection_enabled          1               ; Flap detection is enabled\n#        failure_prediction_enabled      1               ; Failure prediction is enabled\n#        process_perf_data               1               ; Process performance data\n#        retain_status_information       1               ; Retain status information across program restarts\n#        retain_nonstatus_information    1               ; Retain non-status information across program restarts\n#        notification_period             24x7            ; Send host notifications at any time\n#        register                        0               ; DONT REGISTER THIS DEFINITION - ITS NOT A REAL HOST, JUST A TEMPLATE!\n#}\n\n" +
                "## Linux host definition template - This is NOT a real host, just a template!\n#define host {\n#        name                            linux-server    ; The name of this host template\n#        use                             generic-host    ; This template inherits other values from the generic-host template\n#        check_period                    24x7            ; By default, Linux hosts are checked round the clock\n#        check_interval                  5               ; Actively check the host every 5 minutes\n#        retry_interval                  1               ; Schedule host check retries at 1 minute intervals\n#        max_check_attempts              10              ; Check each Linux host 10 times (max)\n#        check_command                   check-host-alive ; Default command to check Linux hosts\n#        notification_period             workhours       ; Linux admins hate to be woken up, so we only notify during the day\n#                                                       ; Note that the notification_period variable is being overridden from\n#                                                        ; the value that is inherited from the generic-host template!\n#        notification_interval           120             ; Resend notifications every 2 hours\n#        notification_options            d,u,r           ; Only send notifications for specific host states\n#        contact_groups                  admins          ; Notifications get sent to the admins by default\n#        register                        0               ; DONT REGISTER THIS DEFINITION - ITS NOT A REAL HOST, JUST A TEMPLATE!\n#}\n\n" +
                "############# SERVICE TEMPLATES #############\n\n" +
                "## Generic service definition template - This is NOT a real service, just a template!\n#define service {\n#     name                            generic-service         ; The 'name' of this service template\n#     active_checks_enabled           1                       ; Active service checks are enabled\n#     passive_checks_enabled          1                       ; Passive service checks are enabled/accepted\n#     parallelize_check               1                       ; Active service checks should be parallelized (disabling this can lead to major performance problems)\n#     obsess_over_service             1                       ; We should obsess over this service (if necessary)\n#     check_freshness                 0                       ; Default is to NOT check service 'freshness'\n#     notifications_enabled           1                       ; Service notifications are enabled\n#     event_handler_enabled           1                       ; Service event handler is enabled\n#     flap_detection_enabled          1                       ; Flap detection is enabled\n#     failure_prediction_enabled      1                       ; Failure prediction is enabled\n#     process_perf_data               1                       ; Process performance data\n#     retain_status_information       1                       ; Retain status information across program restarts\n#     retain_nonstatus_information    1                       ; Retain non-status information across program restarts\n#     is_volatile                     0                       ; The service is not volatile\n#     check_period                    24x7                    ; The service can be checked at any time of the day\n#     max_check_attempts              3                       ; Re-check the service up to 3 times in order to determine its final (hard) state\n#     normal_check_interval           10                      ; Check the service every 10 minutes under normal conditions\n#     retry_check_interval            2                       ; Re-check the service every two minutes until a hard state can be determined\n#     contact_groups                  admins                  ; Notifications get sent out to everyone in the 'admins' group\n#     notification_options            w,u,c,r                 ; Send notifications about warning, unknown, critical, and recovery events\n#     notification_interval           60                      ; Re-notify about service problems every hour\n#     notification_period             24x7                    ; Notifications can be sent out at any time\n#     register                        0                       ; DONT REGISTER THIS DEFINITION - ITS NOT A REAL SERVICE, JUST A TEMPLATE!\n#}\n\n" +
                "## Local service definition template - This is NOT a real service, just a template!\n#define service {\n#     name                            local-service           ; The name of this service template\n#     use                             generic-service         ; Inherit default values from the generic-service definition\n#     max_check_attempts              4                       ; Re-check the service up to 4 times in order to determine its final (hard) state\n#     normal_check_interval           5                       ; Check the service every 5 minutes under normal conditions\n#     retry_check_interval            1                       ; Re-check the service every minute until a hard state can be determined\n#     register                        0                       ; DONT REGISTER THIS DEFINITION - ITS NOT A REAL SERVICE, JUST A TEMPLATE!\n#}\n\n" +
                "############# COMMANDS #############\n\n" +
                "define command {\n  command_name    check_fileserver_proc\n  command_line    $USER1$/check_tcp  -H $HOSTADDRESS$ -p 5660\n}\n\n" +
                "define command {\n   command_name    check_cldb_proc\n   command_line    $USER1$/check_tcp  -H $HOSTADDRESS$ -p 7222\n}\n\n" +
                "define command {\n   command_name    check_jobtracker_proc\n   command_line    $USER1$/check_tcp  -H $HOSTADDRESS$ -p 50030\n}\n\n" +
                "define command {\n   command_name    check_tasktracker_proc\n   command_line    $USER1$/check_tcp  -H $HOSTADDRESS$ -p 50060\n}\n\n" +
                "define command {\n   command_name    check_nfs_proc\n   command_line    $USER1$/check_tcp  -H $HOSTADDRESS$ -p 2049\n}\n\n" +
                "define command {\n   command_name    check_hbmaster_proc\n   command_line    $USER1$/check_tcp  -H $HOSTADDRESS$ -p 60000\n}\n\n" +
                "define command {\n   command_name    check_hbregionserver_proc\n   command_line    $USER1$/check_tcp  -H $HOSTADDRESS$ -p 60020\n}\n\n" +
                "define command {\n   command_name    check_webserver_proc\n   command_line    $USER1$/check_tcp  -H $HOSTADDRESS$ -p 8443\n}\n\n");
    }

    /**
     * Appends one host block for a server, then one service block for each recognised service
     * configured on it. The host block is written before any lookup, so a host whose connect
     * string or services cannot be found still appears, only without services.
     */
    private void printHost(StringBuffer s, FileServerInfo fs) throws CLIProcessingException {
        String hostname = MapRCliUtil.getHostname(fs);
        // Only the first address of the server is used, converted from its integer form by
        // Util.intToIp. A server with no addresses makes get(0) throw, and the generate catch
        // turns that into error 10003 for the whole command.
        String ip = Util.intToIp(fs.getAddressList().get(0).getHost());
        s.append("################# HOST: " + hostname + " ###############\n\n" +
                "define host {\n" +
                "  use linux-server\n" +
                "  host_name " + hostname + "\n" +
                "  address " + ip + "\n" +
                "  check_command check-host-alive\n" +
                "}\n\n");
        // The connect string is looked up again for every host, using the -cluster value when
        // given and the default otherwise.
        String zkConnectString = null;
        if (isParamPresent("cluster"))
        {
            zkConnectString = MapRCliUtil.getZkConnect(getParamTextValue("cluster",0));
        }
        else
        {
            zkConnectString = MapRCliUtil.getZkConnect();
        }

        // Trimming before the emptiness check makes a blank string count as null, so the method
        // returns right after the host block.
        if (zkConnectString != null){
            zkConnectString=zkConnectString.trim();
        }
            if (zkConnectString == null || zkConnectString.isEmpty()) {
                return;
            }

        // Without -cluster an empty cluster name is passed to getConfiguredServices along with the
        // connect string.
        String clusterName = "";
        try {
            if (isParamPresent("cluster"))
            {
                   clusterName = getParamTextValue("cluster",0);
            }
            // The lookup is limited to this one hostname. A null or empty set ends the method with
            // no service blocks.
            Set<String> services = ServiceCommands.getConfiguredServices(Lists.newArrayList(hostname), null, zkConnectString, clusterName);

            if (services == null || services.isEmpty() || services.size() == 0) {
                return;
            }

            // Each name is tested without regard to case against eight ServicesEnum names; any
            // other service is skipped. For example, services nfs and apiserver on host node1 give
            // two blocks, with check commands check_nfs_proc!node1 and check_webserver_proc!node1.
            for (String service : services) {
                if (service.equalsIgnoreCase(ServicesEnum.cldb.toString()) ||
                        service.equalsIgnoreCase(ServicesEnum.fileserver.toString()) ||
                        service.equalsIgnoreCase(ServicesEnum.jobtracker.toString()) ||
                        service.equalsIgnoreCase(ServicesEnum.nfs.toString()) ||
                        service.equalsIgnoreCase(ServicesEnum.hbmaster.toString()) ||
                        service.equalsIgnoreCase(ServicesEnum.hbregionserver.toString()) ||
                        service.equalsIgnoreCase(ServicesEnum.tasktracker.toString()) ||
                        service.equalsIgnoreCase(ServicesEnum.apiserver.toString())) {
                    // The service name is inserted as returned, not lower-cased, while the match
                    // above ignores case. It must therefore match the spelling of a
                    // check_<service>_proc command defined in printCommands. The API server is
                    // checked with the webserver command.
                    s.append("define service {\n" +
                            "  use local-service\n" +
                            "  host_name " + hostname + "\n" +
                            "  service_description " + service + "\n" +
                            "  check_command check_" + (service.equalsIgnoreCase(ServicesEnum.apiserver.toString()) ? "webserver" : service) + "_proc!" + hostname + "\n" +
                            "}\n\n");
                }
            }

        } catch (Exception e) {
            // Failures in the service lookup or printing are only logged. The script keeps this
            // host's block and any service blocks appended before the failure, and the caller goes
            // on to the next server.
            LOG.error("Exception while fetching services for host " + hostname + " " + e.getLocalizedMessage());
        }
    }
}
