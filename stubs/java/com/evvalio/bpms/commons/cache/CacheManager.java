package com.evvalio.bpms.commons.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the host platform: holds the one registered instance of each cache class. The host
 * constructs a cache, registers it, then calls load(cache).
 */
public final class CacheManager {
	private static final Map<Class<?>, Cache<?, ?>> CACHES = new ConcurrentHashMap<Class<?>, Cache<?, ?>>();

	private CacheManager() {
	}

	/** Registers the instance as the cache of its class (replacing an earlier one). */
	public static void register(Cache<?, ?> cache) {
		CACHES.put(cache.getClass(), cache);
	}

	/** The registered instance of the class, or null. */
	@SuppressWarnings("rawtypes")
	public static Cache<?, ?> getCache(Class<? extends Cache> cacheClass) {
		return CACHES.get(cacheClass);
	}

	/** Runs the cache's load(); the host calls it after register. */
	public static void load(Cache<?, ?> cache) {
		cache.load();
	}
}
