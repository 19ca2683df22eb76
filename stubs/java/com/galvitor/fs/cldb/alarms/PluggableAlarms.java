// Stand-in for the cluster master server's pluggable alarm helper, written for this project from
// its callers: an alarm's type is the text in its type field ("NODE", "VOLUME", ...).
package com.galvitor.fs.cldb.alarms;

import com.galvitor.fs.proto.Common;

public class PluggableAlarms {

    /** Whether the alarm is of the given type (case ignored). */
    public static boolean checkType(Common.PluggableAlarm alarm, String type) {
        return alarm.hasType() && alarm.getType().equalsIgnoreCase(type);
    }
}
