package com.galvitor.cliframework.util;

import com.galvitor.fs.cldb.proto.CLDBProto;

/**
 * A field of a listed record: its number in the server's field set, its long and short (terse)
 * names, its type, and the key a list sorts on by it.
 */
public class FieldInfo {

    private final int id;
    private final String longName;
    private final String shortName;
    private final Class<?> fieldType;
    private final CLDBProto.ListSortKey listSortKey;

    public FieldInfo(int id, String shortName, String longName, Class<?> fieldType) {
        this(id, shortName, longName, fieldType, null);
    }

    public FieldInfo(int id, String shortName, String longName, Class<?> fieldType,
                     CLDBProto.ListSortKey listSortKey) {
        this.id = id;
        this.longName = longName;
        this.shortName = shortName;
        this.fieldType = fieldType;
        this.listSortKey = listSortKey;
    }

    public int getId() {
        return id;
    }

    public String getLongName() {
        return longName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getName(boolean terse) {
        return terse ? shortName : longName;
    }

    public Class<?> getFieldType() {
        return fieldType;
    }

    public CLDBProto.ListSortKey getListSortKey() {
        return listSortKey;
    }
}
