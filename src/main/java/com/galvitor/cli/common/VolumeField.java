package com.galvitor.cli.common;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

/**
 * A key of the volume field table: one of the volume fields, or a pluggable volume alarm.
 */
public class VolumeField extends FieldKey {

    public VolumeField(CLDBProto.VolumeInfoFields field) {
        super(field.getNumber(), field.name());
    }

    public VolumeField(Common.PluggableAlarm alarm) {
        super(alarm.getId(), alarm.getName());
    }
}
