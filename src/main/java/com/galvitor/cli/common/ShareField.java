package com.galvitor.cli.common;

import com.galvitor.fs.cldb.proto.CLDBProto;

/**
 * A key of the share field table: one of the share fields. Two keys are equal when they have the
 * same number and name.
 */
public class ShareField {

    private final int id;
    private final String label;

    public ShareField(CLDBProto.ShareInfoFields field) {
        this.id = field.getNumber();
        this.label = field.name();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ShareField)) {
            return false;
        }
        ShareField other = (ShareField) o;
        return id == other.id && label.equals(other.label);
    }

    @Override
    public int hashCode() {
        return 31 * id + label.hashCode();
    }
}
