package com.galvitor.cli.common;

import com.galvitor.fs.cldb.proto.CLDBProto;

/**
 * A key of the share template field table: one of the share template fields.
 */
public class ShareTemplateField extends FieldKey {

    public ShareTemplateField(CLDBProto.ShareTemplateInfoFields field) {
        super(field.getNumber(), field.name());
    }
}
