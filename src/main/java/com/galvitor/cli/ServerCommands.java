package com.galvitor.cli;

import com.google.common.collect.ImmutableMap;
import com.galvitor.cli.common.ListCommand;
import com.galvitor.cli.common.NodeField;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.inputparams.BaseInputParameter;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.fs.cldb.proto.CLDBProto;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ServerCommands extends ListCommand implements CLIInterface {
    private static final Logger LOG = Logger.getLogger(ServerCommands.class);

    /**
     * This is a non-static inner class, so every instance keeps a reference to an enclosing
     * ServerCommands and can only be created through one.
     */
    class DiskInfo {
        long diskTotal;
        long diskUsed;
        long diskAvailable;
        /**
         * The parameter order is used, available, total, which differs from the field order. All
         * three are long, so swapped arguments compile and silently mix up the values.
         */
        public DiskInfo(long diskUsed, long diskAvailable, long diskTotal) {
            this.diskTotal = diskTotal;
            this.diskUsed = diskUsed;
            this.diskAvailable = diskAvailable;
        }

        public long getDiskTotal() {
            return diskTotal;
        }

        public long getDiskUsed() {
            return diskUsed;
        }

        public long getDiskAvailable() {
            return diskAvailable;
        }

        public void setDiskTotal(long total) {
            this.diskTotal = total;
        }

        public void setDiskUsed(long used) {
            this.diskUsed = used;
        }

        public void setDiskAvailable(long avail) {
            this.diskAvailable = avail;
        }
    };

    /**
     * This list is static, so one list is shared by every ServerCommands instance rather than held
     * per command.
     */
    private static List<CLDBProto.FileServerInfo> fsInfo = new ArrayList<CLDBProto.FileServerInfo>();
    /**
     * Both service maps start out null and stay null until assigned, so readers must check for
     * null first.
     */
    private Map<String, List<String>> runningServices = null;
    private Map<String, List<String>> configuredServices = null;

    public static final int NUM_NODES_PER_RPC = 100;

    public static final String FILTER_PARAM_NAME         = "filter";
    public static final String COLUMNS_PARAM_NAME        = "columns";
    public static final String ALARMEDNODES_PARAM_NAME   = "alarmednodes";
    public static final String NFSNODES_PARAM_NAME       = "nfsnodes";    
    public static final String SORT_PARAM_NAME           = "sort";
    public static final String SORT_DIRECTION_PARAM_NAME = "dir";
    public static final String OUTPUT_PARAM_NAME         = "output";
    public static final String START_PARAM_NAME          =  "start";
    public static final String LIMIT_PARAM_NAME          =  "limit";
    public static final String TOPO_PARENT_PARAM_NAME    =  "path";
    public static final String CLIENTS_ONLY_PARAM_NAME   = "clientsonly";
    public static final String SP_CANREMOVE_PARAM_NAME   = "canremovesp";
    public static final String SP_CANREMOVE_SPID_PARAM_NAME = "spid";
    public static final String FILESERVER_ID_PARAM_NAME       = "serverids";
    public static final String HOSTID_PARAM_NAME            = "hostids";   
    public static final String FILESERVER_HOSTPORT_PARAM_NAME = "hostports";
    public static final String FILESERVER_NODES_PARAM_NAME    = "nodes";
    public static final String FILESERVER_MARKMAINTENANCE_TIMEOUT_MINUTES = "timeoutminutes";
    public static final String FILESERVER_TOPOLOGY_PARAM_NAME = "topology";
    public static final String BLOCK_OUT_MOVES_PARAM_NAME = "blockMovesOut";
    public static final String BLOCK_IN_MOVES_PARAM_NAME = "blockMovesIn";
    public static final String LOCAL_CONTAINERS_PARAM_NAME = "localcontainers";
    public static final String NUM_SPS_PERINSTANCE_PARAM = "numSpsPerInstance";
    public static final String NUM_INSTANCES_ON_A_NODE_PARAM = "numInstances";
    public static final String MEMORY_PERINSTANCE_PARAM = "memoryPerInstance";
    public static final String SORTBY_PARAM_NAME = "sortby";
    public static final String SORTING_ORDER_PARAM_NAME = "sortorder";
    public static final String ASCENDING_SORTING_ORDER_PARAM_NAME = "asc";
    public static final String DESCENDING_SORTING_ORDER_PARAM_NAME = "desc";
    public static final String ADD_SPINFO = "addspinfo";
    public static final String DEFAULT_LABEL = "default";    
    // Multi valued parameters that appear in the command line have form
    // param1,param2,param3
    public static final String MULTI_ARG_SEP = ",";
    private static final String CLDB_PARAM_NAME = "cldb";

    /**
     * This field is neither final nor given a value here, so it reads as 0 until something assigns
     * it.
     */
    private static int MAX_NODEFIELDINFO;
    private static Map<CLDBProto.NodeState, String> nodeStateDesc;
    private static Map <String, BaseInputParameter> baseParams;
    public static Map<NodeField, FieldInfo> fieldTable;
    /**
     * ImmutableMap.Builder rejects duplicate keys when build() is called, so each NodeField may be
     * put only once.
     */
    public static ImmutableMap.Builder<NodeField, FieldInfo> fieldTableBuilder;
    static String  supportedSortKeys;
    static Map<String, CLDBProto.ListSortKey> nameToEnumMap;


    public static Map<String, BaseInputParameter> serverListParams;
    public static Map<String, BaseInputParameter> topoParams;
    public static Map<String, BaseInputParameter> topoSizeParams;
    public static Map<String, BaseInputParameter> cldbPrimaryParams;
    public static Map<String, BaseInputParameter> canRemoveSpParams;
    public static Map<String, BaseInputParameter> moveParams;
    public static Map<String, BaseInputParameter> modifyParams;
    public static Map<String, BaseInputParameter> allowIntoClusterParams;
    public static Map<String, BaseInputParameter> markMaintenanceParams;
    public static Map<String, BaseInputParameter> failoverNodeParams;
    /**
     * These static final commands have no initializer here, so each must be assigned exactly once
     * in a static initializer. The compiler rejects any path that leaves one unset or sets it
     * twice.
     */
    static final CLICommand serverMarkMaintenanceCommand;
    static final CLICommand serverFailoverCommand;    
    static final CLICommand serverMoveCommand;
    static final CLICommand serverModifyCommand;
    static final CLICommand allowIntoClusterCommand;
    static final CLICommand canRemoveSpCommand;
    static final CLICommand cldbMasterCommand;
    static final CLICommand cldbPrimaryCommand;
    static final CLICommand serverListCommand;
    static final CLICommand topoCommand;
    static final CLICommand topoSizeCommand;

    // define list of commands
    private static final CLICommand listCldbsCommand;
    private static final CLICommand listZksCommand;
    private static final CLICommand listCldbsAndZksCommand;
    private static final CLICommand listapiserversCommand;

    public static Map<String, BaseInputParameter> refillParams;
    static final CLICommand serverRefillCommand;
    public static final CLICommand serverCommands;
}
