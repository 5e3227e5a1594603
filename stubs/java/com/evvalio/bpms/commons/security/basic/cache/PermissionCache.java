package com.evvalio.bpms.commons.security.basic.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.security.basic.model.PermissionModel;

/** Stand-in of the host platform: the permissions. None are configured here, so it is empty. */
public class PermissionCache extends Cache<String, PermissionModel> {

	public PermissionCache(CachePluginProfile profile) {
		super(profile);
	}

	@Override
	protected void load() {
	}

	/** The registered instance; created, registered and loaded on first use. */
	public static PermissionCache getCache() {
		return (PermissionCache) CacheManager.getOrCreate(PermissionCache.class);
	}
}
