/*
 * Implements the disk command group: list shows one host's disks, listall pages through a
 * cluster's file servers and lists the disks of each host, add and remove attach or detach disks,
 * and setlabel assigns a label. Each host returns its disk data as whitespace-separated text
 * lines. These lines are prefixed with the host name so their token positions match DiskEntryField
 * ordinals, and parsing, filtering, sorting and paging all depend on that layout. Add, remove and
 * setlabel send an ExecuteCommandRequest to the host and turn each reply line into a result node
 * or an error entry. listall gets file servers from the CLDB in pages of NUM_DISKS_PER_RPC through
 * the overridden ListCommand hooks, then uses the same per-host fetch and print path as list.
 */
package com.galvitor.cli;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.IpAddr;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.IpPort;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cli.common.RemoteCommandExecutor;
import com.galvitor.cli.common.SortHelper;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.CLIUsageOnlyCommand;
import com.galvitor.cliframework.base.CommandOutput;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputError;
import com.galvitor.cliframework.base.CommandOutput.OutputHierarchy.OutputNode;
import com.galvitor.cliframework.base.ProcessedInput;
import com.galvitor.cliframework.base.inputparams.BooleanInputParameter;
import com.galvitor.cliframework.base.inputparams.IntegerInputParameter;
import com.galvitor.cliframework.base.inputparams.NoValueInputParameter;
import com.galvitor.cliframework.base.inputparams.TextInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.NodeInfo;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.CommandId;
import com.galvitor.fs.proto.clustermetrics.ClusterMetricsProto.ExecuteCommandRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

/**
 * One instance is built per invocation with its parsed input. executeRealCommand dispatches on the
 * subcommand name, and the listing state read by PrintDiskInfo (columns) lives on the instance.
 */
public class DiskCommands extends ListCommand implements CLIInterface {

	public static final String HOST_PARAM_NAME               = "host";
	public static final String STRIPEWIDTH_PARAM_NAME        = "stripeWidth";

    public static final String LABELNAME_PARAM_NAME          = "label";


	public static final String DISK_PARAM_NAME               = "disks";
	public static final String FORCE_PARAM_NAME              = "force";

	public static final String SYSTEM_PARAM_NAME             = "system";

	public static final String OUTPUT_PARAM_NAME             = "output";

	public static final String START_PARAM_NAME              = "start";
	public static final String START_DISK_PARAM_NAME         = "startdisk";
	public static final String LIMIT_PARAM_NAME              = "limit";
	public static final String LIMIT_DISK_PARAM_NAME         = "limitdisk";

	public static final String SORTBY_PARAM_NAME             = "sortby";
	public static final String SORTING_ORDER_PARAM_NAME      = "sortorder";
	public static final String ASCENDING_SORTING_ORDER_PARAM_NAME = "asc";
	public static final String DESCENDING_SORTING_ORDER_PARAM_NAME = "desc";

	public static final String INSTALL_DIR                   = MapRCliUtil.getMapRInstallDir();
	public static final String DISKLIST_SH                   = INSTALL_DIR + "/server/disklist.sh ";
	public static final String DISKADD_SH                    = INSTALL_DIR + "/server/diskadd.sh ";
	public static final String DISKREMOVE_SH                 = INSTALL_DIR + "/server/diskremove ";

	private static final Logger  LOG = Logger.getLogger(DiskCommands.class);

	// 150: operation may cause volume loss,
	// 151: operation may cause meta data loss,
	// 152: operation returns a generic error.
    private static final int ERR_CODE_VOLUMES_LOSS  = 150;
    private static final int ERR_CODE_METADATA_LOSS = 151;
    private static final int ERR_CODE_GENERIC = 152;

	// number of fileservers to query per RPC
	public static final int NUM_DISKS_PER_RPC                = 100;

	/**
	 * Selects which lines PrintDiskInfo keeps, by way of isSystemPartition: LIST_SYSTEM keeps only
	 * system partitions, LIST_NONSYSTEM drops them, and LIST_ALL keeps every parsable line.
	 */
	enum DiskPrintOption
	{
		LIST_SYSTEM,
		LIST_NONSYSTEM,
		LIST_ALL
	}

	/**
	 * Order matters here. Each constant's ordinal is the position of its token in a host-prefixed
	 * disk line, the index into DiskEntryFieldLongName, the bit tested in columns and the
	 * FieldInfo id used as the sort index. Reordering or inserting a constant shifts all of these
	 * at once, and they must still match the remote output format.
	 */
	enum DiskEntryField{
		hn, // hostname;
		n, // DiskName;
		mt, // Mount;
		vn, // Vendor;
		mn, // Model number;
		sn, // serial number;
		fw, // Firmware Version;
		dst, // Total Space;
		dsu, // Used Space;
		dsa, // Available Space;
		fs, // file system type
		ln,  // label name
		pst, // power status
		st, // status
		err, // ErrorMessage;
		sp, // storage pool id;
		ft, // uuid
	}

	/**
	 * Maps each lowercase sort keyword to its ListSortKey. The static block below fills it, and
	 * getUserSortkey accepts only the keywords found here.
	 */
	static Map<String, CLDBProto.ListSortKey> nameToEnumMap = new HashMap<String, CLDBProto.ListSortKey>();

	static {
		// Only ListSortKey constants whose names start with Disk are used, with that prefix
		// stripped and the rest lowercased, so a constant named DiskFoo becomes keyword foo. The
		// keywords are also joined with | into sortUsage. This block sits above listCmd in the
		// source so that sortUsage is set before listCmd's help text and short usage read it.
		StringBuilder sb = new StringBuilder();
		//Only allowing sortKey with Disk*
		for(CLDBProto.ListSortKey key : CLDBProto.ListSortKey.values())
		{
			if (key.name().startsWith("Disk")) {
				String sortKeyName = key.name().substring("Disk".length()).toLowerCase();
				nameToEnumMap.put(sortKeyName, key);
				if (sb.length() == 0) {
					sb.append(sortKeyName);
				} else {
					sb.append("|" + sortKeyName);
				}
			}
		}

		sortUsage = "<" + sb.toString() + ">";
	}

	/**
	 * start and limit here page over file server nodes, not disks. They feed
	 * getFileServerListRequestBuilder, buildNextRequest and hasMore.
	 */
	static final CLICommand listallCmd = new CLICommand("listall",
			"", DiskCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder().
			put("cluster", new TextInputParameter("cluster", "cluster name", false, null)).
			put(START_PARAM_NAME, new IntegerInputParameter(START_PARAM_NAME, "index of the first node (starting from 0)", false, 0)).
			put(LIMIT_PARAM_NAME, new IntegerInputParameter(LIMIT_PARAM_NAME, "number of nodes to query", false, Integer.MAX_VALUE)).
			put(OUTPUT_PARAM_NAME, new TextInputParameter(OUTPUT_PARAM_NAME, "<terse|verbose>", false, "verbose")).build(),
			null).setShortUsage("disk listall -cluster <clustername> -start <node index> -limit <number of nodes> -output terse|verbose");

	//command: disk list params:  filter parameter, need host info
	static String sortUsage;
	/**
	 * PrintDisksInfo applies startdisk and limitdisk after the system filter and after any
	 * sorting. The sortby help text is the keyword list built in the static block above.
	 */
	static final CLICommand listCmd = new CLICommand("list",
			"", DiskCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder().
			put(HOST_PARAM_NAME, new TextInputParameter(HOST_PARAM_NAME, "name/ip", true, null)).
			put(SYSTEM_PARAM_NAME, new BooleanInputParameter(SYSTEM_PARAM_NAME, "1/0", false, null)).
			put(OUTPUT_PARAM_NAME, new TextInputParameter(OUTPUT_PARAM_NAME, "<terse|verbose>", false, "verbose")).
			put(START_DISK_PARAM_NAME, new IntegerInputParameter(START_DISK_PARAM_NAME, "index of the first node (starting from 0)", false, 0)).
			put(LIMIT_DISK_PARAM_NAME, new IntegerInputParameter(LIMIT_DISK_PARAM_NAME, "number of nodes to query", false, Integer.MAX_VALUE)).
			put(SORTBY_PARAM_NAME, new TextInputParameter(SORTBY_PARAM_NAME, sortUsage, false, null)).
			put(SORTING_ORDER_PARAM_NAME, new TextInputParameter(SORTING_ORDER_PARAM_NAME, "<asc|desc>", false, null)).build(),
			null).setShortUsage("disk list -host <name/ip> -output terse|verbose [-sortby "+ sortUsage + "] [-sortorder asc|desc]");

	/**
	 * DiskAddRemove normalizes the disks value, so both a plain comma list and a bracketed, quoted
	 * list are accepted.
	 */
	static final CLICommand addCmd = new CLICommand("add",
			"", DiskCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder().
			put(HOST_PARAM_NAME, new TextInputParameter(HOST_PARAM_NAME, "name/ip", true, null)).
			put(DISK_PARAM_NAME, new TextInputParameter(DISK_PARAM_NAME, "comma-separated list of disks", true, null)).
			put(STRIPEWIDTH_PARAM_NAME, new TextInputParameter(STRIPEWIDTH_PARAM_NAME, "stripe-width", false, null)).
			put(LABELNAME_PARAM_NAME, new TextInputParameter(LABELNAME_PARAM_NAME, "label-name", false, null)).build(),
			null).setShortUsage("disk add [-stripeWidth <stripe-width>] [-label <label name>] -host <name/ip> -disks <disks>");

	/**
	 * force defaults to false, and only a true value passes -f to the remote tool. cluster chooses
	 * whose CLDB address is handed to the removal.
	 */
	static final CLICommand removeCmd = new CLICommand("remove",
			"", DiskCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder().
			put(HOST_PARAM_NAME, new TextInputParameter(HOST_PARAM_NAME, "name/ip", true, null)).
			put(DISK_PARAM_NAME, new TextInputParameter(DISK_PARAM_NAME, "comma-separated list of disks", true, null)).
			put(FORCE_PARAM_NAME, new BooleanInputParameter(FORCE_PARAM_NAME, "<true|false OR 1|0>. Need this parameter to actually remove the disk, otherwise this command behaves like a test remove", false, false)).
			put("cluster", new TextInputParameter("cluster", "cluster_name", false, null)).build(),
			null).setShortUsage("disk remove [-force <true|false OR 1|0>] -host <name/ip> -disks <disks> -cluster <clustername>");

	/**
	 * force is a no-value flag here: its presence alone adds -f in DiskSetLabel, whereas for
	 * remove the boolean value decides.
	 */
	static final CLICommand setlabelCmd = new CLICommand("setlabel", "",
			DiskCommands.class, CLICommand.ExecutionTypeEnum.NATIVE,
			new ImmutableMap.Builder()
					.put(HOST_PARAM_NAME, new TextInputParameter(HOST_PARAM_NAME, "name/ip", true, null))
					.put(DISK_PARAM_NAME, new TextInputParameter(DISK_PARAM_NAME, "comma-separated list of disks", true, null))
					.put(LABELNAME_PARAM_NAME, new TextInputParameter(LABELNAME_PARAM_NAME, "label-name", true, null))
					.put(FORCE_PARAM_NAME, new NoValueInputParameter(FORCE_PARAM_NAME, "Need this parameter to reassign label to sp, otherwise re assignment of label won't happen on sp", false, false)).build(), null)
					.setShortUsage("disk setlabel [-force] -host <name/ip> -disks <disks> -setlabel <label>");

	/**
	 * Parent command that only prints usage and routes to the five subcommands, all of which
	 * execute through DiskCommands.
	 */
	public static final CLICommand diskCommands = new CLICommand(
			"disk", "", CLIUsageOnlyCommand.class,
			CLICommand.ExecutionTypeEnum.NATIVE,
			new CLICommand[] {listallCmd, listCmd, addCmd, removeCmd, setlabelCmd}).
			setShortUsage("disk [list|listall|add|remove|setlabel]");

	/**
	 * Long column names, index-aligned with DiskEntryField ordinals. Verbose output and the long
	 * names in fieldTable read them by ordinal, so a new enum constant needs its long name
	 * inserted at the same position. The static block filling this array must stay above
	 * fieldTable, which reads it during class initialization.
	 */
	static String[] DiskEntryFieldLongName;

	static {
		DiskEntryFieldLongName = new String[] {
			"hostname",           //hn
			"diskname",           //n
			"mount",              //mt
			"vendor",             //vn
			"modelnum",           //mn
			"serialnum",          //sn
			"firmwareversion",    //fw
			"totalspace",         //dst
			"usedspace",          //dsu
			"availablespace",     //dsa
			"fstype",             //fs
			"labelname",          //ln
			"powerstatus",        //pst
			"status",             //st
			"errormsg",           //err
			"storagepoolid",      //sp
			"uuid"                //ft
		};
    }

	//Mapping between the field numbers and the field names.
	public static Map<DiskEntryField, FieldInfo> fieldTable = new ImmutableMap.Builder<DiskEntryField, FieldInfo>().
		put(DiskEntryField.hn, new FieldInfo(DiskEntryField.hn.ordinal(), DiskEntryField.hn.name(), DiskEntryFieldLongName[DiskEntryField.hn.ordinal()], String.class)).
		put(DiskEntryField.n, new FieldInfo(DiskEntryField.n.ordinal(), DiskEntryField.n.name(), DiskEntryFieldLongName[DiskEntryField.n.ordinal()], String.class)).
		put(DiskEntryField.mt, new FieldInfo(DiskEntryField.mt.ordinal(), DiskEntryField.mt.name(), DiskEntryFieldLongName[DiskEntryField.mt.ordinal()], String.class)).
		put(DiskEntryField.vn, new FieldInfo(DiskEntryField.vn.ordinal(), DiskEntryField.vn.name(), DiskEntryFieldLongName[DiskEntryField.vn.ordinal()], String.class)).
		put(DiskEntryField.mn, new FieldInfo(DiskEntryField.mn.ordinal(), DiskEntryField.mn.name(), DiskEntryFieldLongName[DiskEntryField.mn.ordinal()], String.class)).
		put(DiskEntryField.sn, new FieldInfo(DiskEntryField.sn.ordinal(), DiskEntryField.sn.name(), DiskEntryFieldLongName[DiskEntryField.sn.ordinal()], String.class)).
		put(DiskEntryField.fw, new FieldInfo(DiskEntryField.fw.ordinal(), DiskEntryField.fw.name(), DiskEntryFieldLongName[DiskEntryField.fw.ordinal()], String.class)).
		put(DiskEntryField.dst, new FieldInfo(DiskEntryField.dst.ordinal(), DiskEntryField.dst.name(), DiskEntryFieldLongName[DiskEntryField.dst.ordinal()], Long.class)).
		put(DiskEntryField.dsu, new FieldInfo(DiskEntryField.dsu.ordinal(), DiskEntryField.dsu.name(), DiskEntryFieldLongName[DiskEntryField.dsu.ordinal()], Long.class)).
		put(DiskEntryField.dsa, new FieldInfo(DiskEntryField.dsa.ordinal(), DiskEntryField.dsa.name(), DiskEntryFieldLongName[DiskEntryField.dsa.ordinal()], Long.class)).
		put(DiskEntryField.fs, new FieldInfo(DiskEntryField.fs.ordinal(), DiskEntryField.fs.name(), DiskEntryFieldLongName[DiskEntryField.fs.ordinal()], String.class)).
		put(DiskEntryField.ln, new FieldInfo(DiskEntryField.ln.ordinal(), DiskEntryField.ln.name(), DiskEntryFieldLongName[DiskEntryField.ln.ordinal()], String.class)).
		put(DiskEntryField.pst, new FieldInfo(DiskEntryField.pst.ordinal(), DiskEntryField.pst.name(), DiskEntryFieldLongName[DiskEntryField.pst.ordinal()], String.class)).
		put(DiskEntryField.st, new FieldInfo(DiskEntryField.st.ordinal(), DiskEntryField.st.name(), DiskEntryFieldLongName[DiskEntryField.st.ordinal()], Integer.class)).
		put(DiskEntryField.err, new FieldInfo(DiskEntryField.err.ordinal(), DiskEntryField.err.name(), DiskEntryFieldLongName[DiskEntryField.err.ordinal()], String.class)).
		put(DiskEntryField.sp, new FieldInfo(DiskEntryField.sp.ordinal(), DiskEntryField.sp.name(), DiskEntryFieldLongName[DiskEntryField.sp.ordinal()], Long.class)).
		put(DiskEntryField.ft, new FieldInfo(DiskEntryField.ft.ordinal(), DiskEntryField.ft.name(), DiskEntryFieldLongName[DiskEntryField.ft.ordinal()], Long.class)).
		build();

	public DiskCommands(ProcessedInput input, CLICommand cliCommand) {
		super(input, cliCommand);
	}

	/**
	 * Bitmask of the columns PrintDiskInfo emits, with bit i for DiskEntryField ordinal i. The
	 * value -1 has all 64 bits set, so every field is printed.
	 */
	long  columns            = -1;

	DiskEntryField sortField = null;
	boolean        asc       = true;

	/**
	 * Treats a partition as system when its mount flag is 1 (mounted at /), when its total size
	 * parses to 0, or when its type contains swap, lvm or raid, ignoring case. A total that starts
	 * with unknown or is not numeric just skips the size test. Example: fstype LinuxSwap with
	 * mount 0 and total 500 becomes linuxswap, matches swap and returns true.
	 */
	private boolean isSystemPartition(String fstype, int mount, String totalStr) {

		if (mount == 1){  // Mounted on /
			return true;
		}

		try {
			if(!totalStr.startsWith("unknown")) {
				long total = Long.parseLong(totalStr);
				if(total == 0) {
					return true;
				}
			}
		}
		catch(Exception x){
		}

		fstype = fstype.trim().toLowerCase();

		// Other system types
		if (fstype.contains("swap") ||  //swap file system
				fstype.contains("lvm")  ||  //LVM
				fstype.contains("raid"))    //RAID
		{
			return true;
		}

		return false;
	}
	/**
	 * Splits one host-prefixed line on single whitespace characters so the tokens line up with
	 * DiskEntryField ordinals. Fields therefore cannot contain spaces themselves, which is why the
	 * smartctl hint arrives with underscores. Any failure, such as a line too short to hold the fs
	 * token or a non-numeric mount, returns null, and the caller treats that the same as a
	 * filtered-out line.
	 */
	private OutputNode PrintDiskInfo(String s, DiskPrintOption dp, boolean verbose) {
		try {
			String[] str = s.split("\\s");
			String fstype = str[DiskEntryField.fs.ordinal()];
			int mount = Integer.parseInt(str[DiskEntryField.mt.ordinal()]);
			String totalStr = str[DiskEntryField.dst.ordinal()];

			if( ((dp == DiskPrintOption.LIST_SYSTEM) && !isSystemPartition(fstype, mount, totalStr)) || //Skip if System is selected and it is not
					((dp == DiskPrintOption.LIST_NONSYSTEM) && isSystemPartition(fstype, mount, totalStr)) ) { //Skip is Nonsystem is selected and it is System
				return null;
			}

			OutputNode node = new OutputNode();
			DiskEntryField[] arr = DiskEntryField.values();

			for (int i = 0; i < str.length; ++i) {
				if(str[i].startsWith("unknown")) //Skip unknown values, listing is best effort
					continue;

				if(str[i].startsWith("Run_`smartctl")) {
					str[i] = str[i].replaceAll("_"," "); //We made string Run `smartctl ...` to a single word now we have to replace to original
				}

				// Token i is printed only if bit i of columns is set. Verbose uses the long name
				// and terse the enum's short name, for example availablespace versus dsa.
				if ((columns & (1L << i)) != 0) {
					String colName = verbose ?  DiskEntryFieldLongName[i]:  arr[i].toString();
					node.addChild(new OutputNode(colName, str[i]));
				}
			}

			return node;
		} catch (Exception e) {
		}

		return null;
	}
	/**
	 * Applies the output format and the startdisk/limitdisk window to the lines in list order,
	 * which is the sorted order when sortby was given. Blank lines are skipped and do not count
	 * toward the window.
	 */
	private void PrintDisksInfo(OutputHierarchy out, List<String> ListOfDisks, DiskPrintOption dp)
			throws CLIProcessingException {

		boolean verbose = true;

		if(isParamPresent(OUTPUT_PARAM_NAME) && (getParamTextValue(OUTPUT_PARAM_NAME, 0).equalsIgnoreCase("terse"))) {
			verbose = false;
		}

		int startDisk = isParamPresent(START_DISK_PARAM_NAME) ? getParamIntValue(START_DISK_PARAM_NAME, 0) : 0;
		int limitDisk = isParamPresent(LIMIT_DISK_PARAM_NAME) ? getParamIntValue(LIMIT_DISK_PARAM_NAME, 0) : Integer.MAX_VALUE;
		int diskIndex = 0;

		for (String s : ListOfDisks) {
			s = s.trim();
			if (s.isEmpty())
				continue;
			OutputNode node = PrintDiskInfo(s, dp, verbose);
			if(node != null) {
				// diskIndex counts only the lines that survived the filter, so the window is over
				// shown disks: startdisk 2 with limitdisk 3 keeps matches 2, 3 and 4. The test
				// subtracts startDisk rather than adding it to limitDisk, so the default
				// Integer.MAX_VALUE limit cannot overflow.
				if (diskIndex >= startDisk && diskIndex - startDisk < limitDisk) {
					out.addNode(node);
				}
				diskIndex++;
			}
		}
	}
	/**
	 * Runs the remote DISK_LIST command on host and appends each reply line to the caller's list,
	 * prefixed with the host name and a space, which puts the host in the hn position. The list is
	 * appended to and never cleared, so processResponse can gather several hosts into one list. A
	 * remote failure is logged and rethrown with a message naming the host.
	 */
	void FetchDisksInfo(String host, ArrayList<String> ListOfDisks)
			throws CLIProcessingException {
		ExecuteCommandRequest.Builder requestBuilder = ExecuteCommandRequest
				.newBuilder();
		requestBuilder.setCommandId(CommandId.DISK_LIST);
		requestBuilder.setCreds(getUserCredentials());

		try {
			for (String s : RemoteCommandExecutor.execute(host,
					requestBuilder.build())) {
				ListOfDisks.add(host + " " + s);
			}
		} catch (CLIProcessingException e) {
			LOG.error(e.getMessage(), e);
			throw new CLIProcessingException("Error trying to reach host \""
					+ host + "\". Check if hostname is valid and up");
		}
	}
	/**
	 * Returns the hostname of the file server's first address. Null input, a null address or any
	 * exception (such as an empty address list) gives null, which processResponse skips.
	 */
	public static String getHostname(FileServerInfo fs) {
		if (fs == null) return null;
		try {
			Common.IPAddress ip = fs.getAddress(0);
			if (ip == null) return null;
			return ip.getHostname();
		} catch(Exception e) {
		    return null;
		}
	}

    /**
     * Sends DISK_SETLABEL to the host with arguments built from the label, the optional force flag
     * and the normalized disk list. Every non-empty reply line is added to the output as an error
     * entry, with its code taken from the line.
     */
    void DiskSetLabel(OutputHierarchy out) throws CLIProcessingException {

        String host = getParamTextValue(HOST_PARAM_NAME, 0);
        if (host == null || host.isEmpty()) {
            out.addError(new OutputError(22, "Invalid host"));
            return;
        }

        String label = null;
        String disklist = getParamTextValue(DISK_PARAM_NAME, 0);

        if (disklist == null || disklist.length() == 0) {
            out.addError(new OutputError(22, "Invalid config"));
            return;
        }

        // Accepts a bracketed, quoted list. For example, ['sdb','sdc'] loses its brackets, then
        // its quotes, and its commas become spaces, giving sdb sdc as separate arguments.
        if (disklist.startsWith("[")) {
            disklist = disklist.substring(1, disklist.length() - 1);
        }

        disklist = disklist.replaceAll("'", "");
        disklist = disklist.replaceAll(",", " ");

        String commandArgs = "";

        CommandId commandId = CommandId.DISK_SETLABEL;

        if (isParamPresent(LABELNAME_PARAM_NAME)) {
            label = getParamTextValue(LABELNAME_PARAM_NAME,0);
            if(Strings.isNullOrEmpty(label)) {
                out.addError(new OutputError(22, "Invalid label, either null or empty"));
                return;
            }
            // With label L and -force the arguments read " -l L  -f sdb sdc"; the doubled spaces
            // only separate words.
            commandArgs += " -l " + label + " ";
        }
        if(isParamPresent(FORCE_PARAM_NAME)) //Action for "setlabel" only
            commandArgs += " -f ";

        commandArgs +=disklist;

        ExecuteCommandRequest.Builder requestBuilder = ExecuteCommandRequest.newBuilder();
        requestBuilder.setCommandId(commandId);
        requestBuilder.setArgs(commandArgs);
        requestBuilder.setCreds(getUserCredentials());
        for (String line : RemoteCommandExecutor.execute(host, requestBuilder.build())) {

            // 10003 is the fallback code used when the line has no parsable fourth word.
            int err = 10003;
            line = line.trim();
            if (line.isEmpty())
                continue;

            String[] words = line.split("\\s+");
            // The fourth word of a failure line carries the error code
            if(words.length > 3 && words[3] != null && !words[3].isEmpty()) {
                // For example, a fourth word 22: becomes 22, while a word that still holds
                // non-digits after trimming fails to parse and keeps 10003.
                words[3] = words[3].replaceAll("[^0-9]+$", ""); //Remove trailing non-numeric characters
                try {
                    err = Integer.parseInt(words[3]);
                } catch (Exception e) {
                    err = 10003;
                }
            }
            out.addError(new OutputError(err, line));
        }
    }

	//action == true for "add"
	//action == false for "remove"
	void DiskAddRemove(OutputHierarchy out, boolean action)
	throws CLIProcessingException {

		// Shared by add and remove. It validates the host and disk list, builds the arguments for
		// that command, runs the command on the host and maps each reply line to a success node or
		// an error. stripeWidth is read for remove too but used only on the add branch.
		String host = getParamTextValue(HOST_PARAM_NAME, 0);
		if (host == null || host.isEmpty()) {
			out.addError(new OutputError(22, "Invalid host"));
			return;
		}

		String stripeWidth = null;
		String label     = null;
		if(isParamPresent(STRIPEWIDTH_PARAM_NAME)) //Action for "add" only
			stripeWidth   = getParamTextValue(STRIPEWIDTH_PARAM_NAME, 0);


		String disklist   = getParamTextValue(DISK_PARAM_NAME, 0);

		if (disklist == null || disklist.length() == 0) {
			out.addError(new OutputError(22, "Invalid config"));
			return;
		}

		// Same bracket, quote and comma normalization as in DiskSetLabel, producing
		// space-separated disk arguments.
		if (disklist.startsWith("[")) {
			disklist = disklist.substring(1, disklist.length() - 1);
		}
		disklist = disklist.replaceAll("'", "");
		disklist = disklist.replaceAll(",", " ");

		String commandArgs = "";
		CommandId commandId;

		//add
		if (action == true) {
			commandId = CommandId.DISK_ADD;

			// With stripe width 4 and label L the add arguments read " -W 4  -l L " followed by
			// the disks.
			if(stripeWidth != null)
				commandArgs = " -W " + stripeWidth + " ";

	        if (isParamPresent(LABELNAME_PARAM_NAME)) {
	            label = getParamTextValue(LABELNAME_PARAM_NAME,0);
	            if(Strings.isNullOrEmpty(label)) {
	                out.addError(new OutputError(22, "Invalid label"));
	                return;
	            }
	            commandArgs += " -l " + label + " ";
	        }

			commandArgs +=disklist;
		} else { //remove
			commandId = CommandId.DISK_REMOVE;
			StringBuffer options = new StringBuffer();

			// Only a true force value adds -f. -force false behaves as if the flag were absent,
			// which the force parameter's description calls a test remove.
			if(isParamPresent(FORCE_PARAM_NAME)){
				boolean forceRemove = getParamBooleanValue(FORCE_PARAM_NAME, 0);
				if(forceRemove) {
					options.append("-f ");
				}
			}

			IpPort ipPort = null;
			// A named cluster must pass isValidClusterName, or the command stops with error 133.
			// Without a name, the current valid CLDB address of the default cluster is used.
			if (isParamPresent("cluster")) {
				String cluster = getParamTextValue("cluster", 0);
				if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(cluster)) {
					out.addError(
                        new OutputError(
                            133,
                            "Invalid cluster: " + cluster
						)
				    );
					return;
				}
				ipPort = CLDBRpcCommonUtils.getInstance().getCurrentValidIpPort(cluster);
			} else {
				ipPort = CLDBRpcCommonUtils.getInstance().getCurrentValidIpPort();
			}

			if(ipPort != null) {

				// Only the first CLDB address is passed, with the shared port, as -i <address> -p
				// <port>. If no address is known, the disks go out with only the options gathered
				// so far.
				for(IpAddr cldbip : ipPort.getAddr()) {
					options.append( "-i " + cldbip.toString() + " " );
					options.append( "-p " + ipPort.getPort() + " ");
					break; //only need 1
				}
			}

			commandArgs = options + disklist;
		}

		ExecuteCommandRequest.Builder requestBuilder = ExecuteCommandRequest.newBuilder();
		requestBuilder.setCommandId(commandId);
		requestBuilder.setArgs(commandArgs);
		requestBuilder.setCreds(getUserCredentials());
		// Lines with fewer than two words are ignored. A second word starting with added or
		// removed is a success and becomes a node holding the host, the disk (first word) and that
		// word as message.
		for (String line : RemoteCommandExecutor.execute(host, requestBuilder.build())) {
			line = line.trim();
			if (line.isEmpty())
				continue;
			String[] words = line.split("\\s+");
			if (words.length < 2)
				continue;

			String disk = words[0];

			if (words[1].startsWith("added") || words[1].startsWith("removed")) {
				OutputNode node = new OutputNode();
				node.addChild(new OutputNode("host",    host));
				node.addChild(new OutputNode("disk",    disk));
				node.addChild(new OutputNode("message", words[1]));

				out.addNode(node);

			}
			else
			{
				// The error code defaults to 10003 and is taken from the fourth word when that
				// word parses after its trailing non-digits are stripped.
				int err = 10003;
				String errMsg = null;

				// The fourth word of a failure line carries the error code
				if(words.length > 3 && words[3] != null && !words[3].isEmpty()) {
					words[3] = words[3].replaceAll("[^0-9]+$", ""); //Remove trailing non-numeric characters
					try {
						err = Integer.parseInt(words[3]);
					} catch (Exception e) {
						err = 10003;
					}
				}

				// A labeling failure after the disks were added is reported as its own error
				if(words[0].startsWith("Labeling")) {
					out.addError(new OutputError(err, "Disks added, " + line));
					continue;
				}

				// For code 150 the fifth word, when numeric, is the count of volumes at risk.
				// Example: the words sdb failed with 150: 4 give err 150 and lostVols 4, so the
				// message ends with "of 4 or more volumes". A missing or non-numeric fifth word
				// leaves lostVols at 0 and the count is left out.
				if (err == ERR_CODE_VOLUMES_LOSS) {
					int lostVols = 0;
					if(words.length > 4 && words[4] != null && !words[4].isEmpty()) {
						try {
							lostVols = Integer.parseInt(words[4]);
						} catch (Exception e) {
						}
					}

					errMsg  = "Operation may cause loss of data due to under-replication";
					if (lostVols > 0)
						errMsg += " of " + lostVols + " or more volumes";
				} else if (err == ERR_CODE_METADATA_LOSS) {
					errMsg = "Operation may bring down cluster due to loss of cluster meta-data";
				} else if (err == ERR_CODE_GENERIC) {
					// Generic failures pass the remote line through unchanged as the message.
					errMsg = line;
				} else {
					// Any other code is rendered through Errno, and code 2 also gets a hint about
					// disktab.
					if (err == 2) {
                        errMsg = Errno.toString(err) + "\nThe disk was either removed from /opt/mapr/conf/disktab earlier, or is invalid";
                    } else {
                        errMsg = Errno.toString(err);
                    }
				}
				out.addError(new OutputError(err, "Failed operation for disk " + disk + ", " + errMsg));
			}
		}
	}

	/**
	 * Dispatches on the subcommand name, ignoring case. Every path returns the same CommandOutput
	 * and records problems as error entries rather than throwing. Exceptions from add and remove
	 * are reported with code 38, from setlabel with 22 and from listall with 10003.
	 */
	@Override
	public CommandOutput executeRealCommand() throws CLIProcessingException {
		OutputHierarchy out = new OutputHierarchy();
		CommandOutput output = new CommandOutput();
		output.setOutput(out);
		// Column order for list output, set through setNodeOrder; the entries are the long names
		// from DiskEntryFieldLongName.
		String[] listHeaders = {"modelnum", "mount", "totalspace", "diskname", "hostname", "firmwareversion"
				, "vendor", "availablespace", "storagepoolid", "powerstatus", "usedspace"
				, "fstype", "labelname", "status", "uuid" };

		String cmd = cliCommand.getCommandName();

			if(cmd.equalsIgnoreCase("listall")) {
				try {
					// listall goes through the inherited list, which works with the overridden
					// request, send, continuation and response hooks further down.
					list(out);
				} catch(Exception e) {
					LOG.error("caught exception:", e);
					out.addError(new OutputError(10003, e.getLocalizedMessage()));
					return  output;
				}
			}
		else if (cmd.equalsIgnoreCase("list")) {
			// set the order and name of the required columns.
			output.setNodeOrder(listHeaders);

			String host = getParamTextValue(HOST_PARAM_NAME, 0);
			// A missing host returns the empty output without an error entry.
			if (host == null || host.isEmpty()) {
				return output;
			}

			ArrayList<String> ListOfDisks = new ArrayList<String>();

			try  {
				FetchDisksInfo(host, ListOfDisks);
			}
			catch(Exception e) {
				// A host that cannot be reached ends the command with error 38 and the message
				// from FetchDisksInfo.
				out.addError(new OutputError(38, e.getLocalizedMessage()));
				return output;
			}
		    //For system the param "-system" was specified.
			DiskPrintOption dp = DiskPrintOption.LIST_ALL;
			// Without -system every parsable disk is listed. -system 1 keeps only system
			// partitions, and -system 0 keeps only the others.
			if(isParamPresent(SYSTEM_PARAM_NAME)) {
				if(getParamBooleanValue(SYSTEM_PARAM_NAME, 0))
					dp = DiskPrintOption.LIST_SYSTEM;
				else
					dp = DiskPrintOption.LIST_NONSYSTEM;
			}

			// Any sortorder other than desc, ignoring case, sorts ascending in sortList.
			String sortOrder = "asc";
			if (isParamPresent(SORTING_ORDER_PARAM_NAME)) {
				sortOrder = getParamTextValue(SORTING_ORDER_PARAM_NAME, 0);
			}

			// getUserSortkey returns null both when sortby is absent and when it is not a known
			// keyword. The unknown case is only logged, so the listing goes ahead unsorted unless
			// sortorder was also given, which raises error 22.
			String userSortkey = getUserSortkey();
			if (userSortkey != null) {
				int keyIndex = -1;
				Class keyType = String.class; //default string

				// Accept either the short or the long field name as sort key.
				for (FieldInfo fInfo : fieldTable.values()) {
					// The keyword is matched to a fieldTable entry by short or long name. The
					// entry's id is the token index sortList reads, and its type selects string or
					// numeric comparison.
					if (userSortkey.equalsIgnoreCase(fInfo.getShortName()) || userSortkey.equalsIgnoreCase(fInfo.getLongName())) {
						keyIndex = fInfo.getId();
						keyType = fInfo.getFieldType();
					}
				}

				if (keyIndex < 0) {
					LOG.error("Unsupported sort key " + userSortkey);
					out.addError(new OutputError(22, "Unsupported sort key " + userSortkey));
					return output;
				}

				if (LOG.isDebugEnabled()) {
					LOG.debug("sortKey: " + userSortkey + ", idx: " + keyIndex
							+ ", type: " + keyType + ", order: " + sortOrder);
				}

				// Sorting works on the raw lines before filtering and paging, so startdisk and
				// limitdisk apply to the sorted order.
				sortList(ListOfDisks, out, keyIndex, keyType,sortOrder);
			} else if (isParamPresent(SORTING_ORDER_PARAM_NAME)) {
				String msg = "Invalid use of sortorder. Must be used with sortby";
				LOG.error(msg);
				out.addError(new OutputError(22,msg));
				return output;
			}

			PrintDisksInfo(out, ListOfDisks, dp);
		} else if (cmd.equalsIgnoreCase("add")) {
			try {
				DiskAddRemove(out, true);
			}catch(Exception e) {
				out.addError(new OutputError(38, e.getLocalizedMessage()));
			}
		} else if (cmd.equalsIgnoreCase("remove")) {
			try {
				DiskAddRemove(out, false);
			}catch(Exception e) {
				out.addError(new OutputError(38, e.getLocalizedMessage()));
			}
		} else if(cmd.equalsIgnoreCase("setlabel")) {
			try {
				DiskSetLabel(out);
			} catch(Exception e) {
				out.addError(new OutputError(22, e.getLocalizedMessage()));
			}
		}

		return output;
	}

	/**
	 * Builds the first listall request. It asks only for each file server's IP column, since only
	 * the address hostnames are needed. The limiter is computed from the user's start, zero
	 * previous results, the user's limit and a page size of NUM_DISKS_PER_RPC.
	 */
	private FileServerListRequest.Builder getFileServerListRequestBuilder()
			throws CLIProcessingException {
		return FileServerListRequest
					.newBuilder()
					.setCreds(getUserCredentials())
					.setColumns((1L << NodeInfo.Ip.getNumber()))
					.setLimiter(
                        getNextLimiter(getParamIntValue(
                            START_PARAM_NAME, 0), 0,
                            getParamIntValue(START_PARAM_NAME, 0),
                            getParamIntValue(LIMIT_PARAM_NAME, 0),
                            NUM_DISKS_PER_RPC
                        ));
	}

	/**
	 * With no previous request it starts from the builder above. Otherwise it copies the previous
	 * request, keeping its credentials and columns. When a previous response exists, the limiter
	 * is recomputed from the previous start and the number of servers that page returned, with the
	 * original start and limit passed along.
	 */
	@Override
	public FileServerListRequest buildNextRequest(MessageLite prevReq,
			MessageLite prevResp) throws CLIProcessingException {
		FileServerListRequest.Builder newReqBuilder = null;
		if (prevReq != null) {
			newReqBuilder = FileServerListRequest.newBuilder(
                (FileServerListRequest) prevReq
            );
		} else {
			newReqBuilder = getFileServerListRequestBuilder();
		}

		if (prevResp != null) {
			int prevStart = newReqBuilder.getLimiter().getStart();
			int prevCount = ((FileServerListResponse) prevResp).getInfoCount();
			int origStart = getParamIntValue(START_PARAM_NAME, 0);
			int origLimit = getParamIntValue(LIMIT_PARAM_NAME, 0);
			newReqBuilder.setLimiter(
				getNextLimiter(
                    prevStart, prevCount, origStart, origLimit, NUM_DISKS_PER_RPC
                )
			);
		}
		return newReqBuilder.build();
	}

	/**
	 * Decides whether to continue from the original start and limit plus the previous page's start
	 * and returned count. Both messages are cast and dereferenced, so neither may be null.
	 */
	@Override
	public boolean hasMore(MessageLite prevReq, MessageLite prevResp)
			throws CLIProcessingException {
		return hasMore(getParamIntValue(START_PARAM_NAME, 0),
			       getParamIntValue(LIMIT_PARAM_NAME, 0),
	 	               ((FileServerListRequest)prevReq).getLimiter().getStart(),
		               ((FileServerListResponse)prevResp).getInfoCount());
	}

	/**
	 * Fetches the disk lines of each file server in one page, then prints them all with no system
	 * filter. A host that fails is logged and skipped, so one bad node does not stop the page.
	 */
	@Override
	public void processResponse(OutputHierarchy out, MessageLite response)
			throws CLIProcessingException {
		FileServerListResponse resp = (FileServerListResponse) response;

		ArrayList<String> ListOfDisks = new ArrayList<String>();

		String prevhost = null;

		for (int i = 0; i < resp.getInfoCount(); i++) {
			String host = getHostname(resp.getInfo(i));
			if (host == null || host.isEmpty())
				continue;

			// Skip consecutive entries for the same host
			if (prevhost != null && host.equalsIgnoreCase(prevhost))
				continue;
			// Only adjacent repeats are dropped; a host that appears again later in the page is
			// fetched a second time.
			prevhost = host;

			try {
				FetchDisksInfo(host, ListOfDisks);
			} catch(Exception e) {
				// Go to the next node and continue;
				LOG.error("Exception in FetchDisksInfo " + e);
			}
		}

		// Each page's disks are printed as soon as that page is processed, in the order the
		// servers were returned.
		PrintDisksInfo(out, ListOfDisks, DiskPrintOption.LIST_ALL);
	}

	/**
	 * Sends the FileServerList RPC to the CLDB of the named cluster after checking the name, or to
	 * the default cluster when no name is given. Any failure in the call is wrapped in
	 * CLIProcessingException, and a null reply is reported as a failure to list servers.
	 */
	@Override
	public FileServerListResponse sendRequest(MessageLite request)
			throws CLIProcessingException {
		FileServerListRequest req = (FileServerListRequest) request;
		byte[] replyData = null;
		if (isParamPresent("cluster")) {
			String cluster = getParamTextValue("cluster", 0);
			if (!CLDBRpcCommonUtils.getInstance().isValidClusterName(cluster)) {
				throw new CLIProcessingException("Invalid cluster: " + cluster);
			}
			try {
			    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                    cluster, Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.FileServerListProc.getNumber(), req,
                    FileServerListResponse.class
                );
		    } catch (Exception e) {
			    throw new CLIProcessingException(e);
			}
		} else {
			try {
			    replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.FileServerListProc.getNumber(), req,
                    FileServerListResponse.class
                );
		    } catch (Exception e) {
			    throw new CLIProcessingException(e);
			}
		}
		if (replyData != null) {
			return getFileServerListResponse(replyData);
		} else {
			throw new CLIProcessingException("Failed to get list of servers for this cluster");
		}
	}

	/**
	 * Parse failures are rethrown with the protobuf exception kept as the cause.
	 */
	private FileServerListResponse getFileServerListResponse(byte[] replyData)
			throws CLIProcessingException {
		try {
			return FileServerListResponse.parseFrom(replyData);
		} catch (InvalidProtocolBufferException ipbe) {
			throw new CLIProcessingException(
				"Exception while parsing the RPC response data into FileServerListResponse proto object.",
				ipbe);
		}
	}

	/**
	 * Collects (key, line) pairs into a SortHelper, sorts them and writes the result back into the
	 * same list, reversing it for desc. Numeric fields are parsed as Long. NumberFormatException
	 * is an IllegalArgumentException, so an empty or unparsable value becomes Long.MAX_VALUE.
	 * Example: ascending totalspace values 500, unknown and 20 order as 20, 500, then the unknown
	 * line, and desc puts the unknown line first. An IllegalArgumentException escaping the sort is
	 * logged and not rethrown.
	 */
	private void sortList(ArrayList<String> listOfDisks, OutputHierarchy out,
			int keyIndex, Class keyType, String sortOrder){

		SortHelper sorter = null;

		if (keyType == String.class) {
			sorter = new SortHelper<String, String>();
		} else if (keyType == Long.class || keyType == Integer.class) {
			sorter = new SortHelper<Long, String>();
		}

		try {
			Object key = null;

			for (String diskDetail : listOfDisks) {
				diskDetail = diskDetail.trim();
				if (diskDetail.isEmpty())
					continue;

				key = getSortKey(diskDetail, keyIndex);
				getSortKey(diskDetail, keyIndex);
				if (keyType == Long.class || keyType == Integer.class) {
					try {
					key = Long.parseLong((String) key);
				} catch (IllegalArgumentException e){
					key = Long.MAX_VALUE; // places unparsable values last
				}
				}
				sorter.add(key, diskDetail);
			}

			sorter.sort();
			listOfDisks.clear();
			listOfDisks.addAll(sorter.getList());
			if(sortOrder.equalsIgnoreCase("desc"))
				Collections.reverse(listOfDisks);

		} catch (IllegalArgumentException e) {
			LOG.error("Sorting failed. IllegalArgumentException:", e);
		}
	}

	/**
	 * Returns the token at the field's ordinal position in the host-prefixed line. A line with too
	 * few tokens gives an empty string, and the placeholder unknown_used is also treated as empty,
	 * so numeric sorting places both after real values when ascending.
	 */
	private String getSortKey(String diskDetail, int index) {
		try {
			String[] details = diskDetail.split("\\s");
			if (index >= details.length) {
				return "";
			}
			// "unknown_used" values are treated as empty while sorting
			if(details[index].equals("unknown_used"))
				details[index] = "";
			return details[index];
		} catch (PatternSyntaxException e) {
			LOG.error("caught PatternSyntaxException:", e);
		}
		return null;
	}
	/* Fetch the user supplied valid sort key */
	private String getUserSortkey() {
		// The result is the lowercased keyword only when it is a key of nameToEnumMap. An unknown
		// keyword or a failure reading the parameter is logged and gives null.
		String sortkey = null;

		try {
			if (isParamPresent(SORTBY_PARAM_NAME)) {
				String sortbyStr = getParamTextValue(SORTBY_PARAM_NAME, 0);
				CLDBProto.ListSortKey sortKey = nameToEnumMap.get(sortbyStr.toLowerCase());
				if (sortKey != null) {
					sortkey = sortbyStr.toLowerCase();
				} else {
					LOG.error("failed to list sorted disk, " + sortbyStr
							+ " is not a valid keyword to sort disk.");
				}
			}
		} catch (CLIProcessingException e) {
			LOG.error("caught CLIProcessingException:", e);
		}

		return sortkey;
	}
}
