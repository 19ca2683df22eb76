package com.galvitor.audit;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe map that holds at most a given number of entries: when a put goes past that,
 * the entry put in first is dropped.
 */
class ConcurrentFIFOHashMap<K, V> {
	private final LinkedHashMap<K, V> map;

	ConcurrentFIFOHashMap(final int capacity) {
		map = new LinkedHashMap<K, V>() {
			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > capacity;
			}
		};
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized V put(K key, V value) {
		return map.put(key, value);
	}
}
