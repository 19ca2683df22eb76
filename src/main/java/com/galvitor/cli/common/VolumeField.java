package com.galvitor.cli.common;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

/**
 * A key of the volume field table: one of the fixed volume fields, or a pluggable volume alarm.
 * Two keys are equal when they have the same number and name.
 */
public class VolumeField {

    private final int id;
    private final String label;

    public VolumeField(CLDBProto.VolumeInfoFields field) {
        this.id = field.getNumber();
        this.label = field.name();
    }

    public VolumeField(Common.PluggableAlarm alarm) {
        this.id = alarm.getId();
        this.label = alarm.getName();
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VolumeField)) {
            return false;
        }
        VolumeField other = (VolumeField) o;
        return id == other.id && label.equals(other.label);
    }

    @Override
    public int hashCode() {
        return 31 * id + label.hashCode();
    }
}
