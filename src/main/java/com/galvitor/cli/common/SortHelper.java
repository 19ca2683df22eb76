/*
 * Wraps key/entity pairs as SortingEntity objects, orders them with Collections.sort through
 * SortingEntity.compareTo, and getList returns the entities in that order.
 */
package com.galvitor.cli.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SortHelper<K,E>{
    private List<SortingEntity<K,E> > list = new ArrayList<>();

    public void clear(){
        list.clear();
    }

    /**
     * Null keys are skipped and the unchanged size is returned; keys of an unsupported type throw
     * IllegalArgumentException from the SortingEntity constructor.
     */
    public int add(K key, E value) throws IllegalArgumentException{
        if (key != null) {
            list.add(new SortingEntity(key, value));
        }
        return list.size();
    }

    public void sort(){
        Collections.sort(list);
    }

    public List<E> getList(){
        List<E> locList = new ArrayList(list.size());

        for(SortingEntity<K,E> se : list) {
            locList.add(se.entity);
        }

        return locList;
    }
}
