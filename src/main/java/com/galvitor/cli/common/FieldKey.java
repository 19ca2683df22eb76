package com.galvitor.cli.common;

/**
 * A key of a field table: a field's number and name. Two keys of the same kind are equal when they
 * have the same number and name.
 */
public abstract class FieldKey {

    private final int id;
    private final String label;

    protected FieldKey(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        FieldKey other = (FieldKey) o;
        return id == other.id && label.equals(other.label);
    }

    @Override
    public int hashCode() {
        return 31 * id + label.hashCode();
    }
}
