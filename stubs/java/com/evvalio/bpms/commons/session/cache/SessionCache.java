package com.evvalio.bpms.commons.session.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.commons.session.model.SessionModel;

/** Stand-in of the host platform: the live sessions by session id (in memory only). */
public class SessionCache extends Cache<String, SessionModel> {

	public SessionCache(CachePluginProfile profile) {
		super(profile);
	}

	@Override
	protected void load() {
	}

	/** The registered instance; created, registered and loaded on first use. */
	public static SessionCache getCache() {
		return (SessionCache) CacheManager.getOrCreate(SessionCache.class);
	}
}
