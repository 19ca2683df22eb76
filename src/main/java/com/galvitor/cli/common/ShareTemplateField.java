package com.galvitor.cli.common;

import com.galvitor.fs.cldb.proto.CLDBProto;

/**
 * A key of the share template field table: one of the share template fields. Two keys are equal
 * when they have the same number and name.
 */
public class ShareTemplateField {

    private final int id;
    private final String label;

    public ShareTemplateField(CLDBProto.ShareTemplateInfoFields field) {
        this.id = field.getNumber();
        this.label = field.name();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ShareTemplateField)) {
            return false;
        }
        ShareTemplateField other = (ShareTemplateField) o;
        return id == other.id && label.equals(other.label);
    }

    @Override
    public int hashCode() {
        return 31 * id + label.hashCode();
    }
}
