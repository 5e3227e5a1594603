package com.evvalio.bpms.commons.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in of the host platform: an in-memory, thread-safe cache with per-entry expiry and
 * registered list-valued indexes. The host constructs it, registers it in CacheManager, then calls
 * load(); the constructor does not load. Iterators are snapshots.
 */
public abstract class Cache<K, V> {
	private final Map<K, Entry<V>> entries = new LinkedHashMap<K, Entry<V>>();
	private final Map<Class<?>, ListValueIndex<K, V>> indexes = new LinkedHashMap<Class<?>, ListValueIndex<K, V>>();

	private static final class Entry<V> {
		final V value;
		final long expireAt;

		Entry(V value, long expireAt) {
			this.value = value;
			this.expireAt = expireAt;
		}

		boolean expired(long now) {
			return expireAt > 0 && now >= expireAt;
		}
	}

	protected Cache(CachePluginProfile profile) {
	}

	/** Fills the cache; called by the host once the cache is registered. */
	protected abstract void load();

	/** Empties the cache and loads it again, as the host does after its data changed. */
	public synchronized void reload() {
		entries.clear();
		for (ListValueIndex<K, V> index : indexes.values()) {
			index.clear();
		}
		load();
	}

	@SuppressWarnings("rawtypes")
	protected synchronized void registeIndex(Class<? extends ListValueIndex> indexClass, ListValueIndex<K, V> index) {
		index.clear();
		for (Map.Entry<K, Entry<V>> e : entries.entrySet()) {
			index.add(e.getKey(), e.getValue().value);
		}
		indexes.put(indexClass, index);
	}

	/** Stores the value without expiry (notifyCluster: live change rather than initial load). */
	public void put(K key, V value, boolean notifyCluster) {
		store(key, value, 0);
	}

	/** Stores the value for ttlMillis milliseconds. */
	public void put(K key, V value, long ttlMillis) {
		put(key, value, ttlMillis, true);
	}

	/** Stores the value for ttlMillis milliseconds (0 or less: no expiry). */
	public void put(K key, V value, long ttlMillis, boolean notifyCluster) {
		store(key, value, ttlMillis > 0 ? System.currentTimeMillis() + ttlMillis : 0);
	}

	private synchronized void store(K key, V value, long expireAt) {
		entries.put(key, new Entry<V>(value, expireAt));
		for (ListValueIndex<K, V> index : indexes.values()) {
			index.add(key, value);
		}
	}

	/** The value, or null when absent or expired. */
	public synchronized V get(K key) {
		Entry<V> e = entries.get(key);
		if (e == null) {
			return null;
		}
		if (e.expired(System.currentTimeMillis())) {
			removeEntry(key);
			return null;
		}
		return e.value;
	}

	public synchronized V remove(K key) {
		Entry<V> e = removeEntry(key);
		return e == null ? null : e.value;
	}

	private Entry<V> removeEntry(Object key) {
		Entry<V> e = entries.remove(key);
		for (ListValueIndex<K, V> index : indexes.values()) {
			index.remove(key);
		}
		return e;
	}

	private void purgeExpired() {
		long now = System.currentTimeMillis();
		List<K> expired = new ArrayList<K>();
		for (Map.Entry<K, Entry<V>> e : entries.entrySet()) {
			if (e.getValue().expired(now)) {
				expired.add(e.getKey());
			}
		}
		for (K key : expired) {
			removeEntry(key);
		}
	}

	public synchronized int size() {
		purgeExpired();
		return entries.size();
	}

	/** A snapshot of the values. */
	public synchronized Iterator<V> iterator() {
		purgeExpired();
		List<V> values = new ArrayList<V>(entries.size());
		for (Entry<V> e : entries.values()) {
			values.add(e.value);
		}
		return values.iterator();
	}

	/** A snapshot of the values sorted by cmp. */
	public Iterator<V> iteratorSorted(Comparator<? super V> cmp) {
		return sorted(iterator(), cmp);
	}

	/** The values whose index key equals indexKey; an empty iterator when none. */
	@SuppressWarnings("rawtypes")
	public synchronized Iterator<V> getByIndex(Class<? extends ListValueIndex> indexClass, Object indexKey) {
		purgeExpired();
		List<V> values = new ArrayList<V>();
		ListValueIndex<K, V> index = indexes.get(indexClass);
		if (index != null) {
			for (Object key : index.cacheKeys(indexKey)) {
				Entry<V> e = entries.get(key);
				if (e != null) {
					values.add(e.value);
				}
			}
		}
		return values.iterator();
	}

	/** Same as getByIndex, sorted by cmp. */
	@SuppressWarnings("rawtypes")
	public Iterator<V> getByIndex(Class<? extends ListValueIndex> indexClass, Object indexKey, Comparator<? super V> cmp) {
		return sorted(getByIndex(indexClass, indexKey), cmp);
	}

	private static <T> Iterator<T> sorted(Iterator<T> it, Comparator<? super T> cmp) {
		List<T> values = iteratorToList(it);
		values.sort(cmp);
		return values.iterator();
	}

	/** The first value with this index key, or null. */
	@SuppressWarnings("rawtypes")
	public V getByIndexSingle(Class<? extends ListValueIndex> indexClass, Object indexKey) {
		Iterator<V> it = getByIndex(indexClass, indexKey);
		return it.hasNext() ? it.next() : null;
	}

	/** Drains the iterator into a new mutable list. */
	public static <T> List<T> iteratorToList(Iterator<T> it) {
		List<T> list = new ArrayList<T>();
		while (it.hasNext()) {
			list.add(it.next());
		}
		return list;
	}
}
