/*
 * Implements the virtualip command group, which adds, edits, moves, removes and lists ranges of
 * virtual IPs by sending protobuf requests to the CLDB program over RPC. executeRealCommand checks
 * the optional cluster name and then dispatches on the subcommand name. The add, edit, move and
 * remove handlers each read their options, validate the addresses and build one request. Each
 * sends that request to the named cluster or the default one and turns a non-zero status into an
 * output error. Listing uses overrides that build each paged ListVirtualIpRequest from the
 * previous request and response, send it, decide whether more pages remain and render each reply
 * by list type. The static command descriptions read static fields declared above them, so their
 * textual order matters.
 */
package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.fsrpcutils.Utils;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.base.inputparams.FilterInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.security.MaprSecurityException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Each instance works on the ProcessedInput and CLICommand given to its constructor; the static
 * CLICommand trees below name this class as the handler for every subcommand.
 */
public class VirtualIPCommands extends ListCommand {
    private static final Logger LOG = Logger.getLogger(VirtualIPCommands.class);
    /**
     * Used only to build the message shown for status 34 after an add; the size of a range is not
     * checked on this side.
     */
    private final int MAX_VIP_RANGE_SUPPORTED = 256;
    /**
     * Page size passed to getNextLimiter, both for the first list request and for every later
     * page.
     */
    private static final int NUM_VIRTUAL_IPS_PER_RPC = 50;

    /**
     * Option names as typed on the command line. The same name can have a different type in
     * different subcommands: macs is an integer switch for list but a text list of addresses for
     * add and edit.
     */
    private static final String Macs         = "macs";
    private static final String NetMask      = "netmask";
    private static final String Gateway      = "gateway";
    private static final String VirtualIP    = "virtualip";
    private static final String VirtualIPEnd = "virtualipend";
    private static final String toMac        = "tomac";
    private static final String preferredMac = "preferredmac";
    private static final String serviceName  = "service";
    private static final String Range        = "range";
    private static final String NfsMacs      = "nfsmacs";
    private static final String Limit        = "limit";
    private static final String Start        = "start";
    private static final String Columns      = "columns";
    private static final String Output       = "output";
    private static final String Filter       = "filter";
    private static final String SORTBY_PARAM_NAME = "sortby";

    /**
     * Matches runs of one or more whitespace characters, so several spaces between two addresses
     * still act as one separator.
     */
    private static Pattern s_spaceSplitter = Pattern.compile( "\\s+" );

    public static String longToIp(long i) {
        return  ((i >> 24) & 0xFF) + "." +
                (     (i >> 16) & 0xFF) + "." +
                (     (i >>  8)& 0xFF) + "." +
                (i & 0xFF);
    }

    /**
     * Maps each filterable NodeInfo field to a FieldInfo holding its field number, the short names
     * ip, hn, mac, vip and vipe, and its type. It is handed to getFilters together with the filter
     * option name when the first list request is built.
     */
    public static Map<CLDBProto.NodeInfo, FieldInfo> fieldTable = new ImmutableMap.Builder<CLDBProto.NodeInfo, FieldInfo>()
            .put(CLDBProto.NodeInfo.Ip, new FieldInfo(CLDBProto.NodeInfo.Ip.getNumber(), "ip", "ip", String.class))
            .put(CLDBProto.NodeInfo.Hostname, new FieldInfo(CLDBProto.NodeInfo.Hostname.getNumber(), "hn", "hn", String.class))
            .put(CLDBProto.NodeInfo.MacAddress, new FieldInfo(CLDBProto.NodeInfo.MacAddress.getNumber(), "mac", "mac", String.class))
            .put(CLDBProto.NodeInfo.VirtualIp, new FieldInfo(CLDBProto.NodeInfo.VirtualIp.getNumber(), "vip", "vip", String.class))
            .put(CLDBProto.NodeInfo.VirtualIpEnd, new FieldInfo(CLDBProto.NodeInfo.VirtualIpEnd.getNumber(), "vipe", "vipe", String.class))
            .build();

    /**
     * Optional cluster option shared by all five subcommands. It must stay above the command
     * fields, because static fields are initialised in textual order and putAll would otherwise
     * see null.
     */
    public static Map<String, BaseInputParameter> baseParams = new ImmutableMap.Builder<String, BaseInputParameter>()
        .put("cluster", new TextInputParameter(
                "cluster", "cluster name", false, null
        ))
        .build();

    /**
     * Set by the static block below to "<a|b|...>", the lower-cased ListSortKey names that start
     * with Vip. It serves as the description of list's sortby option.
     */
    static String supportedSortKeys;
    /**
     * Maps each lower-cased sort key name to its enum. executeRealCommand uses it to validate
     * sortby and buildNextRequest uses it to set the key; both lower-case the user's value first,
     * so sortby is matched ignoring case.
     */
    static Map<String, CLDBProto.ListSortKey> nameToEnumMap = new HashMap<String, CLDBProto.ListSortKey>();
    static {
        // This block runs before listCommand is built only because it sits above it; if it were
        // moved below, the sortby description would still be null when that command is created.
        StringBuilder sb = new StringBuilder();
        for(CLDBProto.ListSortKey key: CLDBProto.ListSortKey.values()) {
            // Only keys whose enum name starts with Vip are offered for virtual IP listing; all
            // other constants are skipped.
            if(key.name().startsWith("Vip")) {
                nameToEnumMap.put(key.name().toLowerCase(), key);
                // The first key is written bare and each later one gets a leading bar, so two keys
                // give "a|b" with no trailing separator.
                if(sb.length() == 0) {
                    sb.append(key.name().toLowerCase());
                } else {
                    sb.append( "|" + key.name().toLowerCase());
                }
            }
        }
        supportedSortKeys = "<" + sb.toString() + ">";
    }


    /**
     * list takes range, nfsmacs and macs as integer switches that default to 0, and getListType
     * chooses the list type from whichever is non-zero. limit defaults to Integer.MAX_VALUE and
     * start to 0. nfsmacs is hidden from the help text but still accepted.
     */
    private static final CLICommand listCommand = new CLICommand(
        "list", 
        "usage: virtualip list -type [assignment|range|nfsmacs]-cluster clustername",
        VirtualIPCommands.class,
        CLICommand.ExecutionTypeEnum.NATIVE,
        (new ImmutableMap.Builder<String, BaseInputParameter>())
                .putAll(baseParams)
            .put(VirtualIPCommands.Range, new IntegerInputParameter(
                    VirtualIPCommands.Range, "range", false, 0
            ))
                .put(VirtualIPCommands.NfsMacs, new IntegerInputParameter(
                    VirtualIPCommands.NfsMacs, "nfsmacs", false, 0
                ).setInvisible(true))
                .put(VirtualIPCommands.Macs, new IntegerInputParameter(
                VirtualIPCommands.Macs, "macs", false, 0
            ))
                .put(Limit, new IntegerInputParameter(Limit, Limit, false, Integer.MAX_VALUE))
                .put(Start, new IntegerInputParameter(Start, Start, false, 0))
                .put(Columns, new TextInputParameter(Columns, Columns, false, "none"))
                .put(Output, new TextInputParameter(Output, Output, false, "terse"))
                .put(Filter, new FilterInputParameter(Filter, Filter, false, "none"))
                .put(SORTBY_PARAM_NAME, new TextInputParameter(SORTBY_PARAM_NAME, supportedSortKeys, false, null))
                .build(),
        null
    ).setShortUsage("virtualip list -range range  -cluster clustername");
    
    /**
     * add requires virtualip and netmask. virtualipend, macs, gateway, preferredmac and service
     * are optional, and macs here is text holding one or more addresses.
     */
    private static final CLICommand addCommand = new CLICommand(
        "add", 
        "usage: virtualip add -virtualip vIP -virtualipend VirtualIpRangeEnd -netmask netmask -macs macaddress1 macaddress2 -preferredmac preferredmac .. -cluster clustername -service servicename",
        VirtualIPCommands.class,
        CLICommand.ExecutionTypeEnum.NATIVE,
                (new ImmutableMap.Builder<String, BaseInputParameter>())
                .putAll(baseParams)
            .put(Macs, new TextInputParameter(Macs, "macaddress", false, null))
                .put(NetMask, new TextInputParameter( NetMask, "netmask", true, null))
            .put(Gateway, new TextInputParameter(Gateway, "gateway", false, null))
                .put(VirtualIP, new TextInputParameter(VirtualIP, "virtualip", true, null))
            .put(VirtualIPEnd, new TextInputParameter(VirtualIPEnd, "VirtualIpRangeEnd", false, null))
                .put(VirtualIPCommands.preferredMac, new TextInputParameter(VirtualIPCommands.preferredMac, "preferredmac", false, null))
                .put(VirtualIPCommands.serviceName, new TextInputParameter(VirtualIPCommands.serviceName, "service to assign vips to. available options: nfs4, nfs3, s3. default: nfs3. macs is mandatory with this option", false, null))
                .build(),
            null
    ).setShortUsage("virtualip add -virtualip vIP -virtualipend VirtualIpRangeEnd -netmask netmask -macs macaddress1 -preferredmac macaddress.. -cluster clustername -service servicename");

    /**
     * edit takes the same addressing options as add except gateway, and it also requires virtualip
     * and netmask.
     */
    private static final CLICommand editCommand = new CLICommand(
    "edit", 
    "usage: virtualip edit -virtualip vIP -virtualipend VirtualIpRangeEnd -cluster clustername -service servicename",
		VirtualIPCommands.class,
	    CLICommand.ExecutionTypeEnum.NATIVE,
	        (new ImmutableMap.Builder<String, BaseInputParameter>())
	                .putAll(baseParams)
	                .put(VirtualIP, new TextInputParameter(VirtualIP, "virtualip", true, null))
	                .put(VirtualIPEnd, new TextInputParameter(VirtualIPEnd, "VirtualIpRangeEnd", false, null))
                    .put(NetMask, new TextInputParameter(NetMask, "netmask", true, null))
	                .put(Macs, new TextInputParameter(Macs, "macaddress", false, null))
	                .put(VirtualIPCommands.preferredMac, new TextInputParameter(VirtualIPCommands.preferredMac, "preferredmac", false, null))
                .put(VirtualIPCommands.serviceName, new TextInputParameter(VirtualIPCommands.serviceName, "service to assign vips to. available options: nfs4, nfs3, s3. default: nfs3. macs is mandatory with this option", false, null))
                .build(),
        null
    ).setShortUsage("virtualip edit -virtualip vIP -virtualipend VirtualIpRangeEnd -cluster clustername -macs macaddress1 -preferredmac macaddress.. -service servicename");
    
    /**
     * move requires the start address and tomac, the single address the range is moved to;
     * virtualipend and service are optional.
     */
    private static final CLICommand moveCommand = new CLICommand(
        "move", 
    	    "usage: virtualip move -virtualip vIP -virtualipend VirtualIpRangeEnd -cluster clustername -service servicename",
    		VirtualIPCommands.class,
    	        CLICommand.ExecutionTypeEnum.NATIVE,
    	        (new ImmutableMap.Builder<String, BaseInputParameter>())
    	        	.putAll(baseParams)
    	            .put(VirtualIP, new TextInputParameter( VirtualIP, "virtualip", true, null))
    	            .put(VirtualIPEnd, new TextInputParameter(VirtualIPEnd, "VirtualIpRangeEnd", false, null))
    	            .put(toMac, new TextInputParameter(toMac, "tomac", true, null))
                    .put(VirtualIPCommands.serviceName, new TextInputParameter(VirtualIPCommands.serviceName, "service to assign vips to. available options: nfs4, nfs3, s3. default: nfs3. macs is mandatory with this option", false, null))
    	            .build(),
                null
        ).setShortUsage("virtualip move -virtualip vIP -virtualipend VirtualIpRangeEnd -cluster clustername -service servicename");
    
    /**
     * remove needs only the start address, plus an optional range end.
     */
    private static final CLICommand removeCommand = new CLICommand(
        "remove", 
        "usage: virtualip remove -virtualip vIP -virtualipend VirtualIpRangeEnd -cluster clustername",
        VirtualIPCommands.class,
            CLICommand.ExecutionTypeEnum.NATIVE,
            (new ImmutableMap.Builder<String, BaseInputParameter>())
            	.putAll(baseParams)
                .put(VirtualIP, new TextInputParameter(VirtualIP, "virtualip", true, null))
                .put(VirtualIPEnd, new TextInputParameter(VirtualIPEnd, "VirtualIpRangeEnd", false, null))
                .build(),
            null
    ).setShortUsage("virtualip remove -virtualip vIP -virtualipend VirtualIpRangeEnd -cluster clustername");

    /**
     * Parent command whose handler only prints usage. The array lists the subcommands it accepts,
     * and those fields must be declared above it so they are non-null here.
     */
    public static final CLICommand virtualIpsCommand = new CLICommand(
        "virtualip",
        "virtualip [add|remove|edit|move|list]",
        CLIUsageOnlyCommand.class,
        CLICommand.ExecutionTypeEnum.NATIVE,
        new CLICommand[] {VirtualIPCommands.addCommand, VirtualIPCommands.removeCommand, VirtualIPCommands.editCommand, VirtualIPCommands.moveCommand, VirtualIPCommands.listCommand}
    ).setShortUsage("virtualip [add|remove|edit|move|list]");

    /**
     * Passes the parsed input and the selected subcommand to ListCommand; every other method reads
     * its options through them.
     */
    public VirtualIPCommands(ProcessedInput input, CLICommand cliCommand) {
        super(input, cliCommand);
    }

    /**
     * Builds an empty output tree and returns it as is if validateInput fails. Otherwise it routes
     * by subcommand name, ignoring case. Each handler adds its errors and messages to out, and the
     * same output object is returned.
     */
    @Override
    public CommandOutput executeRealCommand() throws CLIProcessingException {
        CommandOutput output = new CommandOutput();
        CommandOutput.OutputHierarchy out = new CommandOutput.OutputHierarchy();
        output.setOutput(out);
        if(!super.validateInput()) { return output; }

        // An invalid cluster name stops every subcommand before any request is built, and error
        // code 133 is reported for it.
        if( isParamPresent("cluster") ) {
            String cluster = getParamTextValue("cluster", 0);
            if( !CLDBRpcCommonUtils.getInstance().isValidClusterName(cluster)) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(133, "Invalid cluster: " + cluster));
                return output;
            }
        }

        if (cliCommand.getCommandName().equalsIgnoreCase("add")) {
            addVirtualIps(out);
        } else if(cliCommand.getCommandName().equalsIgnoreCase("list")) {
            // sortby is checked here, before listing starts. buildNextRequest only logs an unknown
            // key, so without this check the list would run unsorted and no error would be shown.
            if(isParamPresent(SORTBY_PARAM_NAME)) {
                String sortbyStr = getParamTextValue(SORTBY_PARAM_NAME, 0);
                CLDBProto.ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());
                if(sortKey == null) {
                    String msg = "failed to set sortkey. " + sortbyStr + " is not a valid keyword to sort virtual IPs.";
                    LOG.error(msg);
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL,  "Invalid sortkey: " + sortbyStr));
                    return output;
                }
            }
            list(out);
        } else if (cliCommand.getCommandName().equalsIgnoreCase("remove"))
            removeVirtualIps(out);
        else if (cliCommand.getCommandName().equalsIgnoreCase("move"))
            moveVirtualIps(out);
        else if (cliCommand.getCommandName().equalsIgnoreCase("edit"))
            editVirtualIps(out);
        // A command name that matches none of the branches returns the output with nothing added
        // to it.
        return output;
    }

    private boolean isNetmaskValid(int netmask) {
        boolean valid = (netmask != 0 && (netmask == -1 || (netmask & 0x00000001) == 0));
        if (valid) {
            long x = ~netmask+1;
            valid = (x > 0) && ((x & (x-1)) == 0);
        }
        return valid;
    }

    /**
     * Checks only the layout of the string. It must be 17 characters long for six octets
     * (xx:xx:xx:xx:xx:xx) or 59 for twenty octets, with a colon at every third position.
     */
    private boolean isValidMacAddress( String mac ) {
        if (mac.length() != 17 && mac.length() != 59) {
            return false;
        }

        // Colons are expected at indexes 2, 5, 8 and so on. That is five positions for a
        // 17-character address and nineteen for a 59-character one.
        for (int i=2; i < mac.length(); i+=3) {
            if (mac.charAt(i) != ':') {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds one VirtualIPInfo from the options, wraps it in an AddVirtualIpRequest with the
     * caller's credentials and sends it with AddVirtualIpProc. Every validation failure adds one
     * EINVAL error and returns before any RPC is sent.
     */
    private void addVirtualIps(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        String ip = getParamTextValue(VirtualIP, 0);
        String nMask = getParamTextValue(NetMask, 0);
        // The mask is narrowed to int only for the bit checks; the long value is what gets sent.
        long netMask = Util.ipToLong(nMask);
        if (!isNetmaskValid((int) netMask)) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "Netmask invalid: " + nMask));
            LOG.error("Netmask invalid: " + nMask);
            return;
        }
        // param is the macs option, or null when it is absent. It is tested again below to decide
        // whether the service option has an address to go with it.
        ProcessedInput.Parameter param = input.getParameterByName(Macs);
        List<String> values =  (param!=null)?param.getParamValues():new ArrayList<String>(0);

        CLDBProto.VirtualIPInfo.Builder req = CLDBProto.VirtualIPInfo.newBuilder();
        // ifb carries the netmask and gateway as the VIP's own interface info, while req carries
        // the same values at the top level, so both are set.
        Common.InterfaceInfo.Builder ifb = Common.InterfaceInfo.newBuilder();

        long vIpStart = Util.ipToLong(ip);
        ifb.setNetmask(netMask);
        req.setNetmask(netMask);

        if (isParamPresent(Gateway)) {
            String gateway = getParamTextValue(Gateway, 0);
            ifb.setGateway(Util.ipToLong(gateway));
            req.setGateway(Util.ipToLong(gateway));
        }

        for(String macaddr: values) {
            // a single value may hold several space-separated addresses
            String[] addrs = s_spaceSplitter.split(macaddr);
            for(String addr: addrs) {
                Common.InterfaceInfo.Builder mb = Common.InterfaceInfo.newBuilder();
                // Addresses are lower-cased before sending, so AA:BB:... and aa:bb:... end up as
                // the same entry.
                mb.setMacaddress(addr.toLowerCase());
                req.addDevInfo(mb.build());
            }
        }

        if(isParamPresent(VirtualIPCommands.preferredMac)) {
            ProcessedInput.Parameter pmacs = input.getParameterByName(VirtualIPCommands.preferredMac);
            // More than one preferred address is refused here; only the first value is read below.
            if(pmacs != null && pmacs.getParamValues().size() > 1) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "preferred mac address should be only one"));
                return;
            }
            String mac = getParamTextValue(VirtualIPCommands.preferredMac, 0);
            if( !isValidMacAddress(mac) ) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "preferred mac address should of format xx:xx:xx:xx:xx:xx or 20 octet address"));
                return;
            }
            // The preferred address goes into its own list, separate from the assignable addresses
            // in devInfo.
            Common.InterfaceInfo.Builder mb = Common.InterfaceInfo.newBuilder();
            mb.setMacaddress(mac.toLowerCase());
            req.addPreferredDevInfo(mb.build());
        }

        // Without a usable end, the range is a single address: the end equals the start.
        long vIpEnd = vIpStart;
        String vIpRangeEnd = "";
        if (isParamPresent(VirtualIPEnd)) {
            vIpRangeEnd = getParamTextValue(VirtualIPEnd, 0);
            // The end is trimmed, and a blank value keeps the single-address range. vIpRangeEnd
            // then stays empty, which also picks the single-address wording of the EEXIST message
            // below.
            vIpRangeEnd = vIpRangeEnd.trim();
            if (vIpRangeEnd.length() > 0) {
                if (!checkIPRange(ip, vIpRangeEnd)) {
                    out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "RangeEnd must be greater than the beginning of the range."));
                    return;
                }
                vIpEnd = Util.ipToLong(vIpRangeEnd);
            }
        }
        req.setVIpStart(vIpStart);
        req.setVIpEnd(vIpEnd);
        req.setVIpInfo(ifb.build());

        // Without the service option, the range is added for NFS_V3.
        CLDBProto.ClientType serviceType = CLDBProto.ClientType.NFS_V3;
        if (isParamPresent(VirtualIPCommands.serviceName)) {
            // When service is set, at least one of preferredmac or macs must have been supplied.
            if(!isParamPresent(VirtualIPCommands.preferredMac) && param == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "preferred mac or mac is needed with service option"));
                return;
            }
            String servName = getParamTextValue(VirtualIPCommands.serviceName, 0);
            // Service names are matched ignoring case; anything other than nfs4, nfs3 or s3 is
            // refused.
            if( servName.equalsIgnoreCase("nfs4")) {
                serviceType = CLDBProto.ClientType.NFS_V4;
            } else if( servName.equalsIgnoreCase("nfs3")) {
                serviceType = CLDBProto.ClientType.NFS_V3;
            } else if( servName.equalsIgnoreCase("s3") ) {
                serviceType = CLDBProto.ClientType.S3;
            } else {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "serviceType should be one of nfs3 or nfs4 or s3"));
                return;
            }
        }
        req.setServiceType(serviceType);

        CLDBProto.AddVirtualIpRequest.Builder aBuilder = CLDBProto.AddVirtualIpRequest.newBuilder()
                .setCreds(getUserCredentials());
        aBuilder.setVIpConfig(req.build());


        CLDBProto.AddVirtualIpResponse resp;
        // The request goes to the named cluster when one was given; otherwise it uses the overload
        // that takes no cluster name.
        try {
            byte[] data;
            if (isParamPresent("cluster")) {
                data = CLDBRpcCommonUtils.getInstance().sendRequest( getParamTextValue("cluster", 0),
                        Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.AddVirtualIpProc.getNumber(),
                        aBuilder.build(), CLDBProto.AddVirtualIpResponse.class );

            } else {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.AddVirtualIpProc.getNumber(),
                        aBuilder.build(), CLDBProto.AddVirtualIpResponse.class );
            }
            // A null reply is reported as error 10009 and nothing is parsed.
            if( data == null ) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                return;
            }
            resp = CLDBProto.AddVirtualIpResponse.parseFrom(data);
        }
        catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        }
        catch( Exception e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Add VirtualIP: " + Errno.toString(10003)));
            LOG.error("Exception during Add VirtualIP ", e);
            return;
        }

        // Zero means success. Other values become an error whose text is the server's message when
        // present, otherwise the errno text.
        int status = resp.getStatus();
        if (status != 0) {
            // For EEXIST the message names the single address, or the whole range when an end
            // different from the start was given.
            if (status == Errno.EEXIST ) {
                String msg = "Virtual IP " + ip + " is already added to the cluster. Please specify a different IP address.";
                if (!vIpRangeEnd.isEmpty()) {
                    if (!ip.equals(vIpRangeEnd)) {
                        msg = "One or more Virtual IPs in the range " + ip + " to " + vIpRangeEnd + " are already added to the cluster.  Please specify a different IP address range.";
                    }
                }
                out.addError(new CommandOutput.OutputHierarchy.OutputError(status, msg));
            }
            else if (status == 34 ) {
                String msg = "Virtual IP addition range cannot exceed " + MAX_VIP_RANGE_SUPPORTED + " addresses";
                out.addError(new CommandOutput.OutputHierarchy.OutputError(status, msg));
            }else {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(status, (resp.hasErrMsg() ? resp.getErrMsg() : Errno.toString(status))));
            }
            return;
        }
        //if preferredMac option is passed then checking if server version is old and not setting mac in that case
        if(isParamPresent(VirtualIPCommands.preferredMac)) {
            // Only the presence of the field matters, not its value. The result is a message, not
            // an error, because the VIPs were already added.
            if (!resp.hasPreferredDevSupported()) {
                out.addMessage("Successfully added VIPs but could not set the preferredmac as CLDB is of older version. Upgrade CLDB to latest version and update the preferredmac using \"maprcli virtualip edit \" command");
            }
        }
        return;
    }

    /**
     * Sends MoveVirtualIpProc to move the range from start to end onto the interface with address
     * tomac. The end defaults to the start, so a single address moves when virtualipend is absent.
     */
    private void moveVirtualIps(CommandOutput.OutputHierarchy out) throws CLIProcessingException  {
        String vipStartStr = getParamTextValue(VirtualIP, 0);
        String mac = getParamTextValue(toMac, 0);
        String vipEndStr = vipStartStr;
        if (isParamPresent(VirtualIPEnd)) {
            vipEndStr = getParamTextValue(VirtualIPEnd, 0);
        }
        // Unlike in add, the range check always runs here, and the end is used without trimming.
        if(!checkIPRange(vipStartStr, vipEndStr)) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "RangeEnd must be greater than the beginning of the range."));
            return;
        }

        // tomac must pass the same layout check that add applies to a preferred address.
        if( !isValidMacAddress(mac) ) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "mac address should of format xx:xx:xx:xx:xx:xx or 20 octet address"));
            return;
        }

        long vIpStart = Util.ipToLong(vipStartStr);
        long vIpEnd =   Util.ipToLong(vipEndStr);

        CLDBProto.MoveVirtualIpRequest.Builder req = CLDBProto.MoveVirtualIpRequest.newBuilder();
        req.setCreds(getUserCredentials());
        req.setVIpStart(vIpStart);
        req.setVIpEnd(vIpEnd);
        Common.InterfaceInfo.Builder mb = Common.InterfaceInfo.newBuilder();
        mb.setMacaddress(mac.toLowerCase());
        // The target interface is sent as the request's preferred device.
        req.setPreferredDevInfo(mb.build());

        // Service defaults to NFS_V3. move does not ask for macs with service, because tomac is
        // already mandatory.
        CLDBProto.ClientType serviceType = CLDBProto.ClientType.NFS_V3;
        if (isParamPresent(VirtualIPCommands.serviceName)) {
            String servName = getParamTextValue(VirtualIPCommands.serviceName, 0);
            if( servName.equalsIgnoreCase("nfs4")) {
                serviceType = CLDBProto.ClientType.NFS_V4;
            } else if( servName.equalsIgnoreCase("nfs3")) {
                serviceType = CLDBProto.ClientType.NFS_V3;
            } else if( servName.equalsIgnoreCase("s3") ) {
                serviceType = CLDBProto.ClientType.S3;
            } else {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "serviceType should be one of nfs3 or nfs4 or s3"));
                return;
            }
        }
        req.setServiceType(serviceType);

        CLDBProto.MoveVirtualIpResponse resp;
        try {
            byte[] data;
            if (isParamPresent("cluster")) {
                data = CLDBRpcCommonUtils.getInstance().sendRequest( getParamTextValue("cluster", 0),
                        Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.MoveVirtualIpProc.getNumber(),
                        req.build(), CLDBProto.MoveVirtualIpResponse.class );

            } else {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.MoveVirtualIpProc.getNumber(),
                        req.build(), CLDBProto.MoveVirtualIpResponse.class );
            }
            // As in add, a null reply becomes error 10009.
            if( data == null ) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                return;
            }
            resp = CLDBProto.MoveVirtualIpResponse.parseFrom(data);
        }
        catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        }
        catch( Exception e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Move VirtualIP: " + Errno.toString(10003)));
            LOG.error("Exception during Move VirtualIP ", e);
            return;
        }
        // Success adds nothing to out; a non-zero status adds one error.
        int status = resp.getStatus();
        if (status != 0) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(status, (resp.hasErrMsg() ? resp.getErrMsg() : Errno.toString(status))));
            return;
        }
        return;
    }

    /**
     * Resends the configuration of an existing range through ModifyVirtualIpProc. It builds the
     * same AddVirtualIpRequest as add, but with modify set. Unlike add, it allows an empty
     * preferred address and uses the range end without trimming.
     */
    private void editVirtualIps(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        String ip = getParamTextValue(VirtualIP, 0);
        ProcessedInput.Parameter param = input.getParameterByName(Macs);
        List<String> values =  (param!=null)?param.getParamValues():new ArrayList<String>(0);

        CLDBProto.VirtualIPInfo.Builder req = CLDBProto.VirtualIPInfo.newBuilder();

        long vIpStart = Util.ipToLong(ip);
        if (isParamPresent(Gateway)) {
            String gateway = getParamTextValue(Gateway, 0);
            req.setGateway(Util.ipToLong(gateway));
        }

        // The netmask is required by the edit command, and it is set both on req and on the VIP
        // interface info.
        String nm = getParamTextValue(NetMask, 0);
        long netmask = Util.ipToLong(nm);
        req.setNetmask(netmask);

        Common.InterfaceInfo.Builder ifb = Common.InterfaceInfo.newBuilder();
        ifb.setNetmask(netmask);
        req.setVIpInfo(ifb.build());
        
        for(String macaddr: values) {
           // a single value may hold several space-separated addresses
           String[] addrs = s_spaceSplitter.split(macaddr);
           for(String addr: addrs) {  
               Common.InterfaceInfo.Builder mb = Common.InterfaceInfo.newBuilder();
               mb.setMacaddress(addr.toLowerCase());
               req.addDevInfo(mb.build());
           } 
        }
        if(isParamPresent(VirtualIPCommands.preferredMac)) {
            ProcessedInput.Parameter pmacs = input.getParameterByName(VirtualIPCommands.preferredMac);
            if(pmacs != null && pmacs.getParamValues().size() > 1) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "preferred mac address should be only one"));
                return;
            }
            String mac = getParamTextValue(VirtualIPCommands.preferredMac, 0);
            // An empty preferredmac skips the layout check and is still sent as an entry with an
            // empty address; the error text describes that form as removing the preferred address.
            if( mac.compareToIgnoreCase("") != 0 && !isValidMacAddress(mac) ) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "preferred mac address should of format xx:xx:xx:xx:xx:xx or \"\" to remove the preferred mac"));
                return;
            }
             Common.InterfaceInfo.Builder mb = Common.InterfaceInfo.newBuilder();
             mb.setMacaddress(mac.toLowerCase());
             req.addPreferredDevInfo(mb.build());
        }
        long vIpEnd = vIpStart;
        if (isParamPresent(VirtualIPEnd)) {
            String vIpRangeEnd = getParamTextValue(VirtualIPEnd, 0);
            // The end is passed to checkIPRange as given, without the trim that add applies.
            if (!checkIPRange(ip, vIpRangeEnd)) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "RangeEnd must be greater than the beginning of the range."));
                return;
            }
            vIpEnd = Util.ipToLong(vIpRangeEnd);
        }

        req.setVIpStart(vIpStart);
        req.setVIpEnd(vIpEnd);
        
        CLDBProto.ClientType serviceType = CLDBProto.ClientType.NFS_V3;
        if (isParamPresent(VirtualIPCommands.serviceName)) {
            // Same rule as in add: the service option needs preferredmac or macs.
            if(!isParamPresent(VirtualIPCommands.preferredMac) && param == null) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "preferred mac or mac is needed with service option"));
                return;
            }
            String servName = getParamTextValue(VirtualIPCommands.serviceName, 0);
            if( servName.equalsIgnoreCase("nfs4")) {
                serviceType = CLDBProto.ClientType.NFS_V4;
            } else if( servName.equalsIgnoreCase("nfs3")) {
                serviceType = CLDBProto.ClientType.NFS_V3;
            } else if( servName.equalsIgnoreCase("s3") ) {
                serviceType = CLDBProto.ClientType.S3;
            } else {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "serviceType should be one of nfs3 or nfs4 or s3"));
                return;
            }
        }
        req.setServiceType(serviceType);

        CLDBProto.AddVirtualIpRequest.Builder aBuilder = CLDBProto.AddVirtualIpRequest.newBuilder()
                .setCreds(getUserCredentials());
        aBuilder.setVIpConfig(req.build());
        // setModify(true) together with ModifyVirtualIpProc is what distinguishes this request
        // from an add; the reply type is the same AddVirtualIpResponse.
        aBuilder.setModify(true);

        CLDBProto.AddVirtualIpResponse resp;
        try {
            byte[] data;
            if (isParamPresent("cluster")) {
                data = CLDBRpcCommonUtils.getInstance().sendRequest( getParamTextValue("cluster", 0),
                        Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.ModifyVirtualIpProc.getNumber(),
                        aBuilder.build(), CLDBProto.AddVirtualIpResponse.class );

            } else {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.ModifyVirtualIpProc.getNumber(),
                        aBuilder.build(), CLDBProto.AddVirtualIpResponse.class );
            }
            if( data == null ) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                return;
            }
            resp = CLDBProto.AddVirtualIpResponse.parseFrom(data);
        }
        catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        }
        catch( Exception e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Edit VirtualIP: " + Errno.toString(10003)));
            LOG.error("Exception during Edit VirtualIP ", e);
            return;
        }
        // A non-zero status adds one error, using the server's message when present.
        int status = resp.getStatus();
        if (status != 0) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(status, (resp.hasErrMsg() ? resp.getErrMsg() : Errno.toString(status))));
            return;
        }
        //if preferredMac option is passed then checking if server version is old and not setting mac in that case
        if(isParamPresent(VirtualIPCommands.preferredMac)) {
            // As in add, a reply lacking preferredDevSupported produces a message, not an error.
            if (!resp.hasPreferredDevSupported()) {
                out.addMessage("Successfully edited VIPs but could not update the preferredmac as CLDB is of older version. Upgrade CLDB to latest version and try again");
            }
        }
        return;
    }

    private boolean checkIPRange(String ip, String ipEnd) {
        String[] ip1 = ip.split("\\.");
        String[] ip2 = ipEnd.split("\\.");
        // Both strings must split into exactly four parts, so a hostname or a short form such as
        // 10.1 fails.
        if ( ip1.length != ip2.length || ip1.length != 4) {
            return false;
        }

        try {
            for(int i=0; i<ip1.length; i++) {
                int i1 = Integer.parseInt(ip1[i]);
                int i2 = Integer.parseInt(ip2[i]);
                if(i1 < i2) {
                    return true;
                } else if( i1 > i2) {
                    return false;
                }
            }
        } catch (NumberFormatException e) {
            LOG.error("Ip's are not in proper format. Ip Start: " + ip + " Ip End: " + ipEnd);
            return false;
        }
        return true;
    }

    /**
     * Maps a state string to the numeric value shown in the h column: ACTIVE gives 0, and DEAD or
     * INACTIVE give 4, matched ignoring case.
     */
    private static int formatStatus(String s) {
        if (s.equalsIgnoreCase("ACTIVE") ) {
            return 0;
        }
        if(s.equalsIgnoreCase("DEAD") || s.equalsIgnoreCase("INACTIVE") ) {
            return 4;
        }
        return 5; //Unknown
    }

    /**
     * Renders one row per device of each entry, so an entry with three devices yields three rows
     * that repeat its state and service. Both the Macs and NfsMacs list types use this layout,
     * which is why getRecordCount counts devices for them.
     */
    private void listNfsServers(List<CLDBProto.VirtualIPInfo> list, CommandOutput.OutputHierarchy out) {
        for (CLDBProto.VirtualIPInfo vInfo : list) {
            int status = formatStatus(vInfo.getState());
            int nDevs = vInfo.getDevInfoCount();
            for(int j=0; j<nDevs; j++) {
                CommandOutput.OutputHierarchy.OutputNode row = new CommandOutput.OutputHierarchy.OutputNode();
                // The row is attached to out before its children are filled in.
                out.addNode(row);
                CommandOutput.OutputHierarchy.OutputNode a = new CommandOutput.OutputHierarchy.OutputNode("h", status);
                row.addChild(a);
                // service is shown only when the reply sets it.
                if (vInfo.hasServiceType()) {
                    CommandOutput.OutputHierarchy.OutputNode ip = new CommandOutput.OutputHierarchy.OutputNode("service", vInfo.getServiceType());
                    row.addChild(ip);
                }
                Common.InterfaceInfo ifInfo = vInfo.getDevInfo(j);
                a = new CommandOutput.OutputHierarchy.OutputNode("hn", ifInfo.getHostname());
                row.addChild(a);
                a = new CommandOutput.OutputHierarchy.OutputNode("ip", longToIp(ifInfo.getIp()));
                row.addChild(a);
                a = new CommandOutput.OutputHierarchy.OutputNode("mac", ifInfo.getMacaddress());
                row.addChild(a);
            }
        }
    }

    /**
     * Renders one row per virtual IP: its address, the device it is assigned to if any, and its
     * netmask. With printAssignable set, the row also gets the assignable addresses, the first
     * preferred device and the service. processResponse always passes true.
     */
    private void listAssigments(List<CLDBProto.VirtualIPInfo> list, CommandOutput.OutputHierarchy out, boolean printAssignable) {
        for (CLDBProto.VirtualIPInfo vInfo : list) {
            Common.InterfaceInfo vIf = vInfo.getVIpInfo();
            CommandOutput.OutputHierarchy.OutputNode row = new CommandOutput.OutputHierarchy.OutputNode();
            CommandOutput.OutputHierarchy.OutputNode ip = new CommandOutput.OutputHierarchy.OutputNode("vip", longToIp(vIf.getIp()));
            row.addChild(ip);
            if (vInfo.hasAssignedDev()) {
                Common.InterfaceInfo ifInfo = vInfo.getAssignedDev();
                CommandOutput.OutputHierarchy.OutputNode a = new CommandOutput.OutputHierarchy.OutputNode("hn", ifInfo.getHostname());
                row.addChild(a);
                a = new CommandOutput.OutputHierarchy.OutputNode("ip", longToIp(ifInfo.getIp()));
                row.addChild(a);
                a = new CommandOutput.OutputHierarchy.OutputNode("mac", ifInfo.getMacaddress());
                row.addChild(a);
            }
            if( vInfo.hasNetmask() ) {
                CommandOutput.OutputHierarchy.OutputNode nm = new CommandOutput.OutputHierarchy.OutputNode("nm", longToIp(vInfo.getNetmask()));
                row.addChild(nm);
            }
            if (!printAssignable) {
                out.addNode(row);
            } else {
                // Two devices give "aa:...:01, aa:...:02". With no devices, no AssignableTo column
                // is added.
                int num = vInfo.getDevInfoCount();
                StringBuilder sb = new StringBuilder();
                for(int j = 0; j<num; j++) {
                    Common.InterfaceInfo d = vInfo.getDevInfo(j);
                    if(sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(d.getMacaddress());
                }
                if(sb.length() > 0) {
                    CommandOutput.OutputHierarchy.OutputNode o = new CommandOutput.OutputHierarchy.OutputNode("AssignableTo", sb.toString());
                    row.addChild(o);
                }

                // Only the first preferred device is shown, which matches the single one that add
                // and edit allow.
                if( vInfo.getPreferredDevInfoCount() > 0 ) {
                    CommandOutput.OutputHierarchy.OutputNode o = new CommandOutput.OutputHierarchy.OutputNode("PreferredMac", vInfo.getPreferredDevInfo(0).getMacaddress());
                    row.addChild(o);
                    o = new CommandOutput.OutputHierarchy.OutputNode("Preferredip", Utils.longToIp(vInfo.getPreferredDevInfo(0).getIp()));
                    row.addChild(o);
                    o = new CommandOutput.OutputHierarchy.OutputNode("Preferredhn", vInfo.getPreferredDevInfo(0).getHostname());
                    row.addChild(o);
                }
                if (vInfo.hasServiceType()) {
                    ip = new CommandOutput.OutputHierarchy.OutputNode("service", vInfo.getServiceType());
                    row.addChild(ip);
                }
                out.addNode(row);
            }
        }
    }

    /**
     * Renders one row per configured range. The row holds the start, plus the end, netmask,
     * gateway and service when present, then one assignables child per device holding its host,
     * address and mac.
     */
    private void listConfig(List<CLDBProto.VirtualIPInfo> list, CommandOutput.OutputHierarchy out) {
        for (CLDBProto.VirtualIPInfo vInfo : list) {
            CommandOutput.OutputHierarchy.OutputNode row = new CommandOutput.OutputHierarchy.OutputNode( );
            out.addNode(row);
            CommandOutput.OutputHierarchy.OutputNode ip = new CommandOutput.OutputHierarchy.OutputNode("vip", longToIp(vInfo.getVIpStart()));
            row.addChild(ip);
            if (vInfo.hasVIpEnd()) {
                ip = new CommandOutput.OutputHierarchy.OutputNode("vipe", longToIp(vInfo.getVIpEnd()));
                row.addChild(ip);
            }
            if( vInfo.hasNetmask() ) {
                ip = new CommandOutput.OutputHierarchy.OutputNode("nm", longToIp(vInfo.getNetmask()));
                row.addChild(ip);
            }
            if( vInfo.hasGateway() ) {
                ip = new CommandOutput.OutputHierarchy.OutputNode("gw", longToIp(vInfo.getGateway()));
                row.addChild(ip);
            }
            if (vInfo.hasServiceType()) {
                ip = new CommandOutput.OutputHierarchy.OutputNode("service", vInfo.getServiceType());
                row.addChild(ip);
            }

            CommandOutput.OutputHierarchy.OutputNode wRow;
            CommandOutput.OutputHierarchy.OutputNode subRow;
            int num = vInfo.getDevInfoCount();
            // A range with no devices gets two empty assignables children, and a range with one
            // device gets one extra empty child after the filled one. So a row always has at least
            // two assignables children, while two or more devices add exactly one child each.
            if(num == 0) {
                wRow = new CommandOutput.OutputHierarchy.OutputNode("assignables");
                subRow = new CommandOutput.OutputHierarchy.OutputNode("assignables");
                row.addChild(subRow);
                row.addChild(wRow);
            }
            for (int j = 0; j < num; j++) {
                subRow = new CommandOutput.OutputHierarchy.OutputNode("assignables");
                row.addChild(subRow);
                Common.InterfaceInfo d = vInfo.getDevInfo(j);
                CommandOutput.OutputHierarchy.OutputNode o = new CommandOutput.OutputHierarchy.OutputNode("hn", d.getHostname());
                subRow.addChild(o);
                String ipstr = longToIp(d.getIp());
                o = new CommandOutput.OutputHierarchy.OutputNode("ip", ipstr);
                subRow.addChild(o);
                o = new CommandOutput.OutputHierarchy.OutputNode("mac", d.getMacaddress());
                subRow.addChild(o);
                // This extra empty child for the single-device case is added after that device's
                // filled child.
                if(num == 1) {
                    wRow = new CommandOutput.OutputHierarchy.OutputNode("assignables");
                    row.addChild(wRow);
                }
            }
        }
    }

    /**
     * Removes the range from start to end with RemoveVirtualIpProc; without virtualipend only the
     * start address is removed.
     */
    private void removeVirtualIps(CommandOutput.OutputHierarchy out) throws CLIProcessingException {
        String start = getParamTextValue(VirtualIP, 0);
        long vIpStart = Util.ipToLong(start);

        CLDBProto.RemoveVirtualIpRequest.Builder aBuilder = CLDBProto.RemoveVirtualIpRequest.newBuilder()
                .setCreds(getUserCredentials());
        aBuilder.setVIpStart(vIpStart);

        long vIpEnd = vIpStart;
        if (isParamPresent(VirtualIPEnd)) {
            String end = getParamTextValue(VirtualIPEnd, 0);
            // The range check runs only when an end is given; a single address needs no check.
            if (!checkIPRange(start, end)) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(Errno.EINVAL, "RangeEnd must be greater than the beginning of the range."));
                return;
            }
            vIpEnd = Util.ipToLong(end);
        }
        aBuilder.setVIpEnd(vIpEnd);

        CLDBProto.RemoveVirtualIpResponse resp;
        try {
            byte[] data;
            if (isParamPresent("cluster")) {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(
                        getParamTextValue("cluster", 0),
                        Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.RemoveVirtualIpProc.getNumber(),
                        aBuilder.build(), CLDBProto.RemoveVirtualIpResponse.class );

            } else {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.RemoveVirtualIpProc.getNumber(),
                        aBuilder.build(), CLDBProto.RemoveVirtualIpResponse.class );
            }
            // As in the other handlers, a null reply becomes error 10009.
            if( data == null ) {
                out.addError(new CommandOutput.OutputHierarchy.OutputError(10009, "Couldn't connect to the CLDB service"));
                return;
            }
            resp = CLDBProto.RemoveVirtualIpResponse.parseFrom(data);
        }
        catch (MaprSecurityException e) {
            throw new CLIProcessingException("MaprSecurityException Exception", e);
        }
        catch( Exception e) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(10003, "Remove VirtualIP: " + Errno.toString(10003)));
            LOG.error("Exception during Remove VirtualIP ", e);
            return;
        }
        // A non-zero status adds one error; success adds nothing to out.
        int status = resp.getStatus();
        if (status != 0) {
            out.addError(new CommandOutput.OutputHierarchy.OutputError(status, (resp.hasErrMsg() ? resp.getErrMsg() : Errno.toString(status))));
        }
    }

    /**
     * Short usage text for the whole command group.
     */
    @Override
    public String getCommandUsage() {
        return "virtualip add|edit|remove|move|list";
    }

    /**
     * Picks the list type from the integer switches in the order range, nfsmacs, macs, falling
     * back to Assignments; -range 1 -macs 1 gives RangeConfigured. nfsmacs and macs together
     * throw. It is recomputed on each call from buildNextRequest, getRecordCount and
     * processResponse.
     */
    private CLDBProto.ListVirtualIpRequest.ListType getListType() throws CLIProcessingException {
        int range = getParamIntValue(VirtualIPCommands.Range, 0);
        int nfsmacs = getParamIntValue(VirtualIPCommands.NfsMacs, 0);
        int macs = getParamIntValue(VirtualIPCommands.Macs, 0);
        if( nfsmacs != 0 && macs != 0 ) {
            throw new CLIProcessingException("Cannot supply both nfsmacs and macs at the same time");
        }
        CLDBProto.ListVirtualIpRequest.ListType lType;
        if (range != 0) {
            lType = CLDBProto.ListVirtualIpRequest.ListType.RangeConfigured;
        } else if ( nfsmacs != 0 ){
            lType = CLDBProto.ListVirtualIpRequest.ListType.NfsMacs;
        } else if ( macs != 0 ) {
            lType = CLDBProto.ListVirtualIpRequest.ListType.Macs;
        } else {
            lType = CLDBProto.ListVirtualIpRequest.ListType.Assignments;
        }
        return lType;
    }

    /**
     * Limiter for the first page: the start option, a previous count of 0 and the original start
     * and limit, with at most NUM_VIRTUAL_IPS_PER_RPC entries per request.
     */
    private CLIProto.Limiter getLimiter() throws CLIProcessingException {
        return getNextLimiter(getParamIntValue(VirtualIPCommands.Start, 0), 0,
                getParamIntValue(VirtualIPCommands.Start, 0),
                getParamIntValue(VirtualIPCommands.Limit, 0),
                NUM_VIRTUAL_IPS_PER_RPC);
    }

    /**
     * A parse failure becomes a CLIProcessingException, with the protobuf exception as its cause.
     */
    private CLDBProto.ListVirtualIpResponse getListVirtualIpResponse(byte[] data) throws CLIProcessingException {
        CLDBProto.ListVirtualIpResponse resp;
        try {
            resp = CLDBProto.ListVirtualIpResponse.parseFrom(data);
        } catch (InvalidProtocolBufferException ipbe) {
            throw new CLIProcessingException("Exception while parsing the RPC response data into ListVirtualIpResponse proto object.", ipbe);
        }
        return resp;
    }

    /**
     * Counts one page's records in the units the paging uses. Range and assignment lists count
     * entries, while Macs and NfsMacs count devices because they render one row per device. For
     * example, three entries with 2, 0 and 4 devices count as 6 for a macs list and 3 otherwise.
     */
    private int getRecordCount(CLDBProto.ListVirtualIpResponse resp) throws CLIProcessingException {
        int count;
        count = resp.getVIpInfosCount();
        CLDBProto.ListVirtualIpRequest.ListType lType = getListType();
        if (lType == CLDBProto.ListVirtualIpRequest.ListType.NfsMacs || lType == CLDBProto.ListVirtualIpRequest.ListType.Macs) {
            count = 0;
            for (CLDBProto.VirtualIPInfo info : resp.getVIpInfosList()) {
                count += info.getDevInfoCount();
            }
        }
        LOG.info("getRecordCount returned count: " + count);
        return count;
    }

    /**
     * Builds the first list request from the options when prevReq is null, otherwise copies the
     * previous request. Once a previous response exists, the limiter is moved forward from the
     * previous start by the number of records that response returned.
     */
    @Override
    public MessageLite buildNextRequest(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
        CLDBProto.ListVirtualIpRequest.Builder newReqBuilder = null;

        if (prevReq != null) {
            newReqBuilder = CLDBProto.ListVirtualIpRequest.newBuilder(
                    (CLDBProto.ListVirtualIpRequest) prevReq);
        } else {
            // prepare the request according to user inputs
            newReqBuilder = CLDBProto.ListVirtualIpRequest.newBuilder().setLimiter(this.getLimiter()).setListType(getListType())
                    .addAllFilter(getFilters(VirtualIPCommands.fieldTable, VirtualIPCommands.Filter))
                    .setCreds(getUserCredentials());
            // An unknown key is only logged here, because executeRealCommand has already refused
            // it before listing began.
            if(isParamPresent(SORTBY_PARAM_NAME)) {
                String sortbyStr = getParamTextValue(SORTBY_PARAM_NAME, 0);
                CLDBProto.ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());
                if(sortKey != null) {
                    newReqBuilder.setSortKey(sortKey);
                } else {
                    String msg = "failed to set sortkey. " + sortbyStr + " is not a valid keyword to sort virtual IPs.";
                    LOG.error(msg);
                }
            }
        }

        // update the request with appropriate start
        if (prevResp != null) {
            // prevStart comes from the copied request, so each page advances from where the last
            // one began.
            int prevStart = newReqBuilder.getLimiter().getStart();
            int prevCount = getRecordCount((CLDBProto.ListVirtualIpResponse) prevResp);
            int origStart = this.getParamIntValue(Start, 0);
            int origLimit = this.getParamIntValue(Limit, 0);
            newReqBuilder.setLimiter(getNextLimiter(prevStart, prevCount, origStart, origLimit, NUM_VIRTUAL_IPS_PER_RPC));
        }

        return newReqBuilder.build();
    }

    /**
     * Decides whether to fetch another page from the original start and limit, the start of the
     * last request and the number of records it returned, as counted by getRecordCount.
     */
    @Override
    public boolean hasMore(MessageLite prevReq, MessageLite prevResp) throws CLIProcessingException {
        return hasMore(getParamIntValue(Start, 0), getParamIntValue(Limit, 0),
                ((CLDBProto.ListVirtualIpRequest) prevReq).getLimiter().getStart(),
                getRecordCount((CLDBProto.ListVirtualIpResponse) prevResp));
    }

    /**
     * Renders one page by list type: Macs and NfsMacs share the per-device layout, RangeConfigured
     * uses the range layout and Assignments uses the full assignment layout. The total is copied
     * from the reply when present; otherwise only an error is logged.
     */
    @Override
    public void processResponse(CommandOutput.OutputHierarchy out, MessageLite response) throws CLIProcessingException {
        CLDBProto.ListVirtualIpResponse resp = (CLDBProto.ListVirtualIpResponse) response;

        CLDBProto.ListVirtualIpRequest.ListType lType = getListType();
        if (lType == CLDBProto.ListVirtualIpRequest.ListType.RangeConfigured) {
            listConfig( resp.getVIpInfosList(), out );
        } else if(lType == CLDBProto.ListVirtualIpRequest.ListType.NfsMacs) {
            listNfsServers( resp.getVIpInfosList(), out);
        } else if(lType == CLDBProto.ListVirtualIpRequest.ListType.Macs) {
            listNfsServers( resp.getVIpInfosList(), out);
        } else {
            listAssigments( resp.getVIpInfosList(), out, true );
        }
        if (resp.hasTotal()) {
            out.setTotal(resp.getTotal());
        } else {
            LOG.error("total field not populated in ListVirtualIpResponse");
        }
    }

    /**
     * Sends one list request to the named or default cluster. Any failure, including a security
     * one, is wrapped in CLIProcessingException. A null reply is logged and null is returned
     * instead of a response.
     */
    @Override
    public MessageLite sendRequest(MessageLite request) throws CLIProcessingException {
        CLDBProto.ListVirtualIpRequest req = (CLDBProto.ListVirtualIpRequest) request;

        byte[] data = null;
        try {
            if (isParamPresent("cluster")) {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(
                        getParamTextValue("cluster", 0),
                        Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.ListVirtualIpProc.getNumber(),
                        req, CLDBProto.ListVirtualIpResponse.class
                );

            } else {
                data = CLDBRpcCommonUtils.getInstance().sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
                        CLDBProto.CLDBProg.ListVirtualIpProc.getNumber(),
                        req, CLDBProto.ListVirtualIpResponse.class
                );
            }
        }
        catch(Exception e) {
            throw new CLIProcessingException(e);
        }
        if (data != null) {
            return getListVirtualIpResponse(data);
        } else {
            LOG.error("RPC Request to list virtual ips failed. No data returned");
            return null;
        }
    }
}
