/*
 * Pairs a sort key with an entity and orders pairs by key, choosing the comparison from the key's
 * runtime type, which is recorded once at construction. Integer, Long and Boolean keys use natural
 * order, and String keys ignore case.
 */
package com.galvitor.cli.common;

class SortingEntity<K,E> implements Comparable<SortingEntity<K,E> > {
    enum KeyType{
        keyTypeInvalid,
        keyTypeInt,
        keyTypeLong,
        keyTypeBoolean,
        keyTypeString,
    }

    K key;
    E entity;

    KeyType keyType;

    /**
     * A null key matches no instanceof test and reaches key.getClass(), which throws
     * NullPointerException; SortHelper.add skips null keys before constructing an entry.
     */
    SortingEntity(K k, E ent) throws IllegalArgumentException {
        key = k;
        entity = ent;

        if (key instanceof Integer) {
            keyType = KeyType.keyTypeInt;
        } else if (key instanceof Long) {
            keyType = KeyType.keyTypeLong;
        } else if (key instanceof Boolean) {
            keyType= KeyType.keyTypeBoolean;
        } else if (key instanceof String) {
            keyType= KeyType.keyTypeString;
        } else {
            throw new  IllegalArgumentException("Unsupported key type:" + key.getClass().getName() );
        }
    }

    @Override
    public int compareTo(SortingEntity<K, E> se2) {

        // this object
        K k1 = key;

        // object se2
        K k2 = se2.key;

        // Null keys are kept away from the typed comparisons, whose compareTo calls would throw on
        // a null argument.
        if (k1 == null || k2 == null) {
            return compareObj(k1,k2);
        }

        // The switch uses only this entry's keyType and casts the other key to the same class, so
        // comparing, say, an Integer key with a String key throws ClassCastException.
        switch(keyType) {

            case keyTypeInt:
                return compareInteger(k1, k2);
            case keyTypeLong:
                return compareLong(k1, k2);
            case keyTypeBoolean:
                return compareBoolean(k1, k2);

            case keyTypeString:
                return compareString(k1, k2);


            default:
                return  0;
        }
    }

    private int compareInteger(K k1, K k2) {

        Integer i1 = (Integer) k1;
        Integer i2 = (Integer) k2;

        return i1.compareTo(i2);
    }

    private int compareLong(K k1, K k2) {
        Long l1 = (Long) k1;
        Long l2 = (Long) k2;

        return  l1.compareTo(l2);
    }

    private int compareString(K k1, K k2) {
        String s1 = (String) k1;
        String s2 = (String) k2;

        // Case-insensitive, so "apple" sorts before "Banana".
        return s1.compareToIgnoreCase(s2);
    }

    private int compareBoolean(K k1, K k2) {
        Boolean b1 = (Boolean) k1;
        Boolean b2 = (Boolean) k2;

        return  b1.compareTo(b2);
    }

    private int compareObj(K key1, K key2) {
        if ( key1 == null && key1 == null) {
            return 0;
        }

        if (key1 == null) {
            return -1;
        }
        return 1;
    }
}
