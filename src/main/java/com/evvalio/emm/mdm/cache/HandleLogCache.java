/*
 * Caches device handling log entries by id, with an index by device id so one device's entries can
 * be listed newest first. At startup it loads recent entries from HandleLogDao, and both startup
 * and later puts give each entry the same thirty-day value.
 */
package com.evvalio.emm.mdm.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.emm.mdm.dao.HandleLogDao;
import com.evvalio.emm.mdm.model.HandleLogModel;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;

public class HandleLogCache extends Cache<String, HandleLogModel> {
	public static final Comparator<HandleLogModel> SORT_TIME = new Comparator<HandleLogModel>() {
		public int compare(HandleLogModel o1, HandleLogModel o2) {
			return o2.getHandleTime().compareTo(o1.getHandleTime());
		}
	};

	public HandleLogCache(CachePluginProfile configuration) {
		super(configuration);
		this.registeIndex(HandleLogCacheIndex.class, new HandleLogCacheIndex());
	}

	protected void load() {
		List<HandleLogModel> list = new HandleLogDao().queryRecentHandleLogs(30);
		for (HandleLogModel model : list) {
			// 3600000L * 24 * 30 equals 2,592,000,000 ms, or thirty days. The long literal keeps
			// the product from overflowing int, which tops out at 2,147,483,647.
			this.put(model.getId(), model, 3600000L * 24 * 30, false);
		}
		ConsolePrinter.info("[MDM]Cache加载 iOS Authenticate[" + list.size() + "个][成功]");
	}

	public static void putModel(HandleLogModel model) {
		getCache().put(model.getId(), model, 3600000L * 24 * 30, true);
	}

	public static HandleLogModel getModel(String id) {
		return getCache().get(id);
	}

	public static List<HandleLogModel> getModelsByDeviceId(String deviceId) {
		// The index lookup with SORT_TIME returns the latest handling time first.
		Iterator<HandleLogModel> iter = getCache().getByIndex(HandleLogCacheIndex.class, deviceId, SORT_TIME);
		return IteratorUtils.toList(iter);
	}

	public static void removeById(String id) {
		getCache().remove(id);
	}

	public static HandleLogCache getCache() {
		return (HandleLogCache) CacheManager.getCache(HandleLogCache.class);
	}
}
