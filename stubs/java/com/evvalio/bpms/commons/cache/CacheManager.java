package com.evvalio.bpms.commons.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the host platform: holds the one registered instance of each cache class. The host
 * constructs a cache, registers it, then loads it (getOrCreate).
 */
public final class CacheManager {
	private static final Map<Class<?>, Cache<?, ?>> CACHES = new ConcurrentHashMap<Class<?>, Cache<?, ?>>();

	private CacheManager() {
	}

	/** The registered instance of the class, or null. */
	@SuppressWarnings("rawtypes")
	public static Cache<?, ?> getCache(Class<? extends Cache> cacheClass) {
		return CACHES.get(cacheClass);
	}

	/**
	 * The registered instance of the class; when there is none, constructs it with a
	 * CachePluginProfile, registers it, then runs its load().
	 */
	public static synchronized Cache<?, ?> getOrCreate(Class<?> cacheClass) {
		Cache<?, ?> cache = CACHES.get(cacheClass);
		if (cache == null) {
			try {
				cache = (Cache<?, ?>) cacheClass.getConstructor(CachePluginProfile.class).newInstance(new CachePluginProfile());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cache " + cacheClass.getName() + ": " + e, e);
			}
			CACHES.put(cacheClass, cache);
			cache.load();
		}
		return cache;
	}
}
