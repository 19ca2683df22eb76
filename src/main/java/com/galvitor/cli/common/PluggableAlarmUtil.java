/*
 * Fetches pluggable alarms from CLDB over RPC, keeps the last result in static fields, and derives
 * type-filtered lists, name and id lookups and extra table columns from it. Every read goes
 * through getAlarms, which reuses the cached list only when the alarm name, start and count equal
 * those of the fetch that filled it. appendVolumeMap and appendNodeMap add one field per VOLUME or
 * NODE alarm to a caller's map builder, using static sets so that each field is put at most once
 * per process. resetCache makes the next getAlarms call go to CLDB.
 */
package com.galvitor.cli.common;

import com.google.common.collect.ImmutableMap;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.util.FieldInfo;
import com.galvitor.fs.cldb.alarms.PluggableAlarms;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MaprSecurityException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;

public class PluggableAlarmUtil {
    /**
     * Upper bound on the limit sent in one request; a count of 250 is sent as limit 100, while the
     * cache still records 250.
     */
    private static final int NUM_ALARMS_PER_RPC = 100;
    private static final Logger LOG = Logger.getLogger(PluggableAlarmUtil.class);
    /**
     * Fields already put into some builder by appendVolumeMap; this set is shared by all threads
     * and is also that method's lock.
     */
    private static Set<VolumeField> volumeAlarmsAdded = new HashSet<VolumeField>();
    /**
     * Fields already put into some builder by appendNodeMap; this set is shared by all threads and
     * is also that method's lock.
     */
    private static Set<NodeField> nodeAlarmsAdded = new HashSet<NodeField>();
    /**
     * The cached alarm list. getAlarms returns it only for the arguments that filled it.
     */
    private static List<Common.PluggableAlarm> pluggableAlarms = null;
    /**
     * Arguments of the request that filled pluggableAlarms; getAlarms compares against them to
     * decide whether the cached list can be returned.
     */
    private static String cachedAlarmName = null;
    private static int cachedStart;
    private static int cachedCount;

    /**
     * Fetches PluggableAlarms from CLDB; the result is cached for the arguments that fetched it.
     *
     * @param creds     credentials
     * @param alarmName alarm name sent with the request
     * @param start     get alarms from this index in the ordered list of alarms
     * @param count     count of alarms to be fetched starting at {@code start}, at most NUM_ALARMS_PER_RPC
     * @return the alarm list
     * @throws CLIProcessingException for RPC failures to CLDB
     */
    public static List<Common.PluggableAlarm> getAlarms(Security.CredentialsMsg creds, String alarmName, int start,
                                                        int count)
            throws CLIProcessingException {
        // The cache is used only when alarmName, start and count match the request that filled it.
        if (pluggableAlarms == null || !Objects.equals(alarmName, cachedAlarmName)
                || start != cachedStart || count != cachedCount) {
            // Protobuf builder setters reject null, so callers that want no name pass an empty
            // string, as the overloads below do.
            CLDBProto.AlarmViewRequest req = CLDBProto.AlarmViewRequest.newBuilder()
                    .setAlarmname(alarmName)
                    .setCreds(creds)
                    .setLimiter(CLIProto.Limiter.newBuilder().setStart(start)
                            .setLimit((count > NUM_ALARMS_PER_RPC) ? NUM_ALARMS_PER_RPC : count).build())
                    .build();
            CLDBProto.AlarmViewResponse resp = null;
            try {
                byte[] replyData = CLDBRpcCommonUtils.getInstance().sendRequest(
                        Common.MapRProgramId.CldbProgramId.getNumber(), CLDBProto.CLDBProg.AlarmViewProc.getNumber(), req,
                        CLDBProto.AlarmViewResponse.class);
                // A null reply means the RPC did not reach CLDB. The exception thrown here is
                // caught by the generic handler below and wrapped again, so the caller sees
                // "Failed due to exception" with this one as its cause.
                if (replyData == null) {
                    throw new CLIProcessingException("Failed to connect to CLDB");
                }
                resp = CLDBProto.AlarmViewResponse.parseFrom(replyData);
                if (resp == null) {
                    throw new CLIProcessingException("Reply data did not get retrieved properly.");
                }
                // The cache fields are updated only after a successful parse, so a failed request
                // leaves the previous list and its arguments in place.
                pluggableAlarms = resp.getAlarmsList();
                cachedAlarmName = alarmName;
                cachedStart = start;
                cachedCount = count;
            } catch (MaprSecurityException e) {
                throw new CLIProcessingException("MaprSecurityException Exception", e);
            } catch (InvalidProtocolBufferException ipbe) {
                throw new CLIProcessingException("Exception while parsing the RPC response data into " +
                        "AlarmViewResponse proto object.", ipbe);
            } catch (Exception e) {
                LOG.error("Exception: " + e.getLocalizedMessage());
                throw new CLIProcessingException("Failed due to exception", e);
            }
        }
        return pluggableAlarms;
    }

    /**
     * Fetches PluggableAlarms without an alarm name.
     *
     * @param creds credentials
     * @param start get alarms from this index in the ordered list of alarms
     * @param count count of alarms to be fetched starting at {@code start}
     */
    public static List<Common.PluggableAlarm> getAlarms(Security.CredentialsMsg creds, int start, int count) throws CLIProcessingException {
        // getAlarmsInternally uses the same empty name, so this overload shares its cache entry
        // when start and count are 0 and 50.
        return getAlarms(creds, "", start, count);
    }

    /**
     * Filters the alarm list for start and count by type.
     */
    public static List<Common.PluggableAlarm> getAlarmsByType(Security.CredentialsMsg creds, int start, int count, String type)
            throws CLIProcessingException {
        List<Common.PluggableAlarm> returnAlarms = new ArrayList<Common.PluggableAlarm>();
        // Filtering happens after paging, so the result can hold fewer than count alarms even when
        // more of that type exist.
        for (Common.PluggableAlarm pluggableAlarm : getAlarms(creds, start, count)) {
            if (PluggableAlarms.checkType(pluggableAlarm, type)) {
                returnAlarms.add(pluggableAlarm);
            }
        }
        return returnAlarms;
    }

    public static List<Common.PluggableAlarm> getVolumeAlarms(Security.CredentialsMsg creds, int start, int count)
            throws CLIProcessingException {
        return getAlarmsByType(creds, start, count, "VOLUME");
    }

    public static List<Common.PluggableAlarm> getNodeAlarms(Security.CredentialsMsg creds, int start, int count)
            throws CLIProcessingException {
        return getAlarmsByType(creds, start, count, "NODE");
    }

    /**
     * Request object to fetch an existing pluggable alarm
     *
     * @throws CLIProcessingException
     */
    public static List<Common.PluggableAlarm> getAlarms(Security.CredentialsMsg creds, String alarmName)
            throws CLIProcessingException {
        // request for alarm with given name
        return getAlarms(creds, alarmName, 0, 1);
    }

    // Wrapper that logs errors, if any, and returns an empty list instead
    private static List<Common.PluggableAlarm> getAlarmsInternally(Security.CredentialsMsg creds) {
        List<Common.PluggableAlarm> pluggableAlarmsList;
        try {
            // Always asks for the first 50 alarms with no name. appendVolumeMap, appendNodeMap,
            // getAlarmByName and getMaxNumNodes therefore all see at most those 50 alarms and
            // share one cache entry.
            pluggableAlarmsList = PluggableAlarmUtil.getAlarms(creds, "", 0, 50);
        } catch (CLIProcessingException e) {
            LOG.error(e.getMessage());
            // An empty list lets callers carry on as if no pluggable alarms existed.
            pluggableAlarmsList = new ArrayList<>();
        }
        return pluggableAlarmsList;
    }

    /**
     * Dumps the cached alarm list and the keys of the given map, along with the hash each alarm's
     * field would have, so a colliding key can be found. Whichever map argument is non-null
     * selects which of the two key types is logged.
     */
    private static void logMaps(Map<VolumeField, FieldInfo> volMap,
                                Map<NodeField, FieldInfo> nodeMap)
    {
        String constMsg = "logMaps: [" + Thread.currentThread().getId() + "] ";
        LOG.error(constMsg +  "entries in pluggableAlarms " + pluggableAlarms.size());
        StringBuilder msgStr = new StringBuilder();
        for (Common.PluggableAlarm pa : pluggableAlarms) {
            msgStr.append(constMsg + "PluggableAlarms dump: id:" + pa.getId() + ", name(key):" + pa.getName() + ", display:" +
                    pa.getDisplayName());
            if (volMap != null) { // If it's volMap
                VolumeField vf = new VolumeField(pa);
                msgStr.append(", VolumeField hash:[" + vf.hashCode() + "]");
            }
            if (nodeMap != null) { // If it's nodeMap
                NodeField nf = new NodeField(pa);
                msgStr.append(", NodeField hash:[" + nf.hashCode() + "]");
            }
            LOG.error(constMsg + msgStr.toString());
            // Clearing the builder lets it be reused, so each alarm is logged on its own line.
            msgStr.setLength(0);
        }
        if (volMap != null) {
            LOG.error(constMsg +  "entries in volumeMap " + volMap.size());
            for (VolumeField vf : volMap.keySet()) {
                LOG.error(constMsg +  "volumeMap dump: id:" + vf.getId() + ", lable:" +
                        vf.getLabel() + ", hash:[" + vf.hashCode() + "]");
            }
        }
        if (nodeMap != null) {
            LOG.error(constMsg +  "entries in nodeMap " + nodeMap.size());
            for (NodeField nf : nodeMap.keySet()) {
                LOG.error(constMsg +  "nodeMap dump: id:" + nf.getId() + ", lable:" +
                        nf.getLabel() + ", hash:[" + nf.hashCode() + "]");
            }
        }
    }

    public static Map<VolumeField, FieldInfo> appendVolumeMap(
            Security.CredentialsMsg creds, ImmutableMap.Builder<VolumeField, FieldInfo> table) {
        // Building before anything is added snapshots the caller's entries, which logMaps prints
        // if the final build fails.
        Map<VolumeField, FieldInfo> volMap = table.build();
        List<Common.PluggableAlarm> pluggableAlarmList = getAlarmsInternally(creds);
        final String type = "VOLUME";
        // alarm cache read/writes must be synchronized
        synchronized (volumeAlarmsAdded) {   // adds/writes
            for (Common.PluggableAlarm pluggableAlarm : pluggableAlarmList) {
                if (PluggableAlarms.checkType(pluggableAlarm, type)) {
                    VolumeField volumeField = new VolumeField(pluggableAlarm);
                    // Set.add returns false for a field added in any earlier call, even into a
                    // different builder, so each volume alarm becomes a column only once per
                    // process.
                    if (volumeAlarmsAdded.add(volumeField)) {
                        table.put(volumeField,
                                new FieldInfo(pluggableAlarm.getId(),
                                        pluggableAlarm.getTerse(), pluggableAlarm.getDisplayName(), Integer.class));
                    }
                }
            }
        }
        try {
            // ImmutableMap.Builder.build throws IllegalArgumentException when two entries share a
            // key, which is the case the catch logs.
            return table.build();
        } catch (IllegalArgumentException e) {
            LOG.error("Exception: [bug 21946: contact mapr support] appendVolumeMap: " + e.getLocalizedMessage());
            logMaps(volMap, null);
            return table.build();
        }
    }

    public static Map<NodeField, FieldInfo> appendNodeMap(
            Security.CredentialsMsg creds, ImmutableMap.Builder<NodeField, FieldInfo> table) {
        // Same steps as appendVolumeMap, but with NODE alarms, NodeField keys and the
        // nodeAlarmsAdded set.
        Map<NodeField, FieldInfo> nodeMap = table.build();
        List<Common.PluggableAlarm> pluggableAlarmList = getAlarmsInternally(creds);
        final String type = "NODE";
        // alarm cache read/writes must be synchronized
        synchronized (nodeAlarmsAdded) {   // adds/writes
            for (Common.PluggableAlarm pluggableAlarm : pluggableAlarmList) {
                if (PluggableAlarms.checkType(pluggableAlarm, type)) {
                    NodeField nodeField = new NodeField(pluggableAlarm);
                    if (nodeAlarmsAdded.add(nodeField)) {
                        table.put(nodeField,
                                new FieldInfo(pluggableAlarm.getId(),
                                        pluggableAlarm.getTerse(), pluggableAlarm.getDisplayName(), Integer.class));
                    }
                }
            }
        }
        try {
            return table.build();
        } catch (IllegalArgumentException e) {
            LOG.error("Exception: [bug 21946: contact mapr support] appendNodeMap: " + e.getLocalizedMessage());
            logMaps(null, nodeMap);
            return table.build();
        }
    }

    /**
     * Scanning the values first makes an unknown name return null instead of the
     * IllegalArgumentException that valueOf would throw.
     */
    public static Common.AlarmId getAlarmId(String alarmName) {
        for (Common.AlarmId aid : Common.AlarmId.values()) {
            if (aid.name().equals(alarmName)) {
                return Common.AlarmId.valueOf(alarmName);
            }
        }
        return null;
    }

    /**
     * Get PluggableAlarm object based on given name, null if not found.
     */
    public static Common.PluggableAlarm getAlarmByName(Security.CredentialsMsg creds, String alarmName) {
        Common.PluggableAlarm ret = null;
        for (Common.PluggableAlarm pluggableAlarm : getAlarmsInternally(creds)) {
            // Matching ignores case and the first match wins; only the first 50 alarms fetched by
            // getAlarmsInternally are searched.
            if (alarmName.equalsIgnoreCase(pluggableAlarm.getName())) {
                ret = pluggableAlarm;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns the larger of {@code currentMax} and the highest pluggable alarm id.
     */
    public static int getMaxNumNodes(Security.CredentialsMsg creds, int currentMax) {
        // For example, with currentMax 10 and alarm ids 5 and 12 the result is 12; with no alarms,
        // or a failed fetch, currentMax comes back unchanged.
        List<Common.PluggableAlarm> pluggableAlarmList = getAlarmsInternally(creds);
        for (Common.PluggableAlarm pluggableAlarm : pluggableAlarmList) {
            if (pluggableAlarm.getId() > currentMax) {
                currentMax = pluggableAlarm.getId();
            }
        }
        return currentMax;
    }

    /**
     * Reset the alarms cache manually.
     */
    public static void resetCache() {
        // Only the list is cleared; the cached arguments stay, but getAlarms refetches whenever
        // the list is null. The volume and node sets are not cleared.
        pluggableAlarms = null;
    }
}
