/*
 * Keeps iOS authentication records in memory, keyed by id and also indexed by device id through
 * AuthenticateCacheDeviceIndex. load fills it from every row AuthenticateDao returns, and the
 * static helpers all reach the instance registered in CacheManager. CommandCache uses getModel to
 * decide whether a command can be queued.
 */
package com.evvalio.emm.mdm.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.emm.mdm.ios.dao.AuthenticateDao;
import com.evvalio.emm.mdm.ios.model.AuthenticateModel;

import java.util.Iterator;
import java.util.List;

public class AuthenticateCache extends Cache<String, AuthenticateModel> {

	public AuthenticateCache(CachePluginProfile configuration) {
		super(configuration);

		// getModelByDeviceId depends on this index; without it the device-id lookup has nothing to
		// search.
		registeIndex(AuthenticateCacheDeviceIndex.class,
				new AuthenticateCacheDeviceIndex());

	}

	@Override
	protected void load() {

		List<AuthenticateModel> list = new AuthenticateDao().query().list();

		for (AuthenticateModel model : list) {
			put(model.getId(), model, false);
		}

		ConsolePrinter.info("[MDM]Cache加载 iOS Authenticate[" + list.size() + "个][成功]");
	}

	public static void putModel(AuthenticateModel model) {
		getCache().put(model.getId(), model, true);
	}

	public static AuthenticateModel getModel(String deviceUdid) {
		return getCache().get(deviceUdid);
	}

	/**
	 * Returns only the first record indexed under the device id, or null when none is.
	 */
	public static AuthenticateModel getModelByDeviceId(String deviceId) {

		Iterator<AuthenticateModel> iter = getCache().getByIndex(
				AuthenticateCacheDeviceIndex.class, deviceId);

		if (iter.hasNext()) {
			return iter.next();
		}

		return null;
	}

	/**
	 * 根据UDID删除
	 * 
	 * @param id
	 */
	public static void removeById(String id) {
		getCache().remove(id);
	}

	/**
	 * Builds a list from the cache's current entries.
	 */
	public static List<AuthenticateModel> getAll() {
		Iterator<AuthenticateModel> iter = getCache().iterator();
		return Cache.iteratorToList(iter);

	}

	public static AuthenticateCache getCache() {
		return (AuthenticateCache) CacheManager
				.getCache(AuthenticateCache.class);
	}
}
