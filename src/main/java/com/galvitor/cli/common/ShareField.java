package com.galvitor.cli.common;

import com.galvitor.fs.cldb.proto.CLDBProto;

/**
 * A key of the share field table: one of the share fields.
 */
public class ShareField extends FieldKey {

    public ShareField(CLDBProto.ShareInfoFields field) {
        super(field.getNumber(), field.name());
    }
}
