package com.galvitor.cli.common;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

/**
 * A key of the node field table: one of the node fields, or a pluggable node alarm.
 */
public class NodeField extends FieldKey {

    public NodeField(CLDBProto.NodeInfo field) {
        super(field.getNumber(), field.name());
    }

    public NodeField(Common.PluggableAlarm alarm) {
        super(alarm.getId(), alarm.getName());
    }
}
