// Stand-in for the event streams client's message timestamp kinds, written for this project.
package com.galvitor.kafka.eventstreams;

public final class TimestampType {
    public static final TimestampType CREATE_TIME = new TimestampType("CreateTime");
    public static final TimestampType LOG_APPEND_TIME = new TimestampType("LogAppendTime");

    private final String name;

    private TimestampType(String name) {
        this.name = name;
    }

    /** CreateTime or LogAppendTime, in any case; an IllegalArgumentException for another name. */
    public static TimestampType forName(String name) {
        for (TimestampType t : new TimestampType[] {CREATE_TIME, LOG_APPEND_TIME}) {
            if (t.name.equalsIgnoreCase(name)) {
                return t;
            }
        }
        throw new IllegalArgumentException("Invalid timestamp type " + name + ": CreateTime or LogAppendTime");
    }

    @Override
    public String toString() {
        return name;
    }
}
