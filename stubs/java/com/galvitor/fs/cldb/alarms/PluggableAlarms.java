// Stand-in for the cluster master server's pluggable alarm helper, written for this project from
// its callers: an alarm's type is the text in its type field ("NODE", "VOLUME", ...).
package com.galvitor.fs.cldb.alarms;

import com.galvitor.fs.proto.Common;

public class PluggableAlarms {

    /** Whether the alarm is of the given type (case ignored). */
    public static boolean checkType(Common.PluggableAlarm alarm, String type) {
        return alarm.hasType() && alarm.getType().equalsIgnoreCase(type);
    }

    /** The alarm type a name starts with ("VOLUME_ALARM_X" is a VOLUME_ALARM), null for none. */
    public static Common.AlarmType getAlarmType(String alarmName) {
        for (Common.AlarmType type : Common.AlarmType.values()) {
            if (alarmName.toUpperCase().startsWith(type.name() + "_")) {
                return type;
            }
        }
        return null;
    }

    /** The type's text as a pluggable alarm's type field holds it (VOLUME_ALARM is "VOLUME"), null for null. */
    public static String getMapAlarmType(Common.AlarmType type) {
        return type == null ? null : type.name().replace("_ALARM", "");
    }
}
