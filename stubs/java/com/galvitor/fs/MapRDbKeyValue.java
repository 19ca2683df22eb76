// Stand-in for the cluster database client's row, written for this project: a row key and its
// columns' values by column name.
package com.galvitor.fs;

import java.util.Map;

public class MapRDbKeyValue {
    private final byte[] key;
    private final Map<String, byte[]> valueMap;

    MapRDbKeyValue(byte[] key, Map<String, byte[]> valueMap) {
        this.key = key;
        this.valueMap = valueMap;
    }

    public byte[] getKey() {
        return key;
    }

    public Map<String, byte[]> getValueMap() {
        return valueMap;
    }
}
