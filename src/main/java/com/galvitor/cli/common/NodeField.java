package com.galvitor.cli.common;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

/**
 * A key of the node field table: one of the fixed node fields, or a pluggable node alarm. Two keys
 * are equal when they have the same number and name.
 */
public class NodeField {

    private final int id;
    private final String label;

    public NodeField(CLDBProto.NodeInfo field) {
        this.id = field.getNumber();
        this.label = field.name();
    }

    public NodeField(Common.PluggableAlarm alarm) {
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
        if (!(o instanceof NodeField)) {
            return false;
        }
        NodeField other = (NodeField) o;
        return id == other.id && label.equals(other.label);
    }

    @Override
    public int hashCode() {
        return 31 * id + label.hashCode();
    }
}
