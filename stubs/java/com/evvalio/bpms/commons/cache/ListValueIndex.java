package com.evvalio.bpms.commons.cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in of the host platform: a cache index grouping values by key(value); several values may
 * share an index key, and the key may be null. The owning Cache keeps it in sync.
 */
public abstract class ListValueIndex<K, V> {
	private final Map<Object, Set<Object>> cacheKeysByIndexKey = new HashMap<Object, Set<Object>>();
	private final Map<Object, Object> indexKeyByCacheKey = new HashMap<Object, Object>();

	public ListValueIndex() {
	}

	/** The index key of a value. */
	public abstract K key(V value);

	void add(Object cacheKey, V value) {
		remove(cacheKey);
		Object indexKey = key(value);
		indexKeyByCacheKey.put(cacheKey, indexKey);
		Set<Object> keys = cacheKeysByIndexKey.get(indexKey);
		if (keys == null) {
			keys = new LinkedHashSet<Object>();
			cacheKeysByIndexKey.put(indexKey, keys);
		}
		keys.add(cacheKey);
	}

	void remove(Object cacheKey) {
		if (!indexKeyByCacheKey.containsKey(cacheKey)) {
			return;
		}
		Object indexKey = indexKeyByCacheKey.remove(cacheKey);
		Set<Object> keys = cacheKeysByIndexKey.get(indexKey);
		if (keys != null) {
			keys.remove(cacheKey);
			if (keys.isEmpty()) {
				cacheKeysByIndexKey.remove(indexKey);
			}
		}
	}

	List<Object> cacheKeys(Object indexKey) {
		Set<Object> keys = cacheKeysByIndexKey.get(indexKey);
		return keys == null ? new ArrayList<Object>() : new ArrayList<Object>(keys);
	}

	void clear() {
		cacheKeysByIndexKey.clear();
		indexKeyByCacheKey.clear();
	}
}
