/*
 * Caches warnings by id, gives every entry a 30-day lifetime, and indexes them by device id
 * through WarningCacheIndex. load fills it from WarningDao's recent warnings and putModel adds new
 * ones; neither putModel nor removeById writes to the database. The read methods sort newest warn
 * time first, either across the whole cache for paging or within one device's entries.
 */
package com.evvalio.emm.mdm.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.emm.mdm.dao.WarningDao;
import com.evvalio.emm.mdm.model.WarningModel;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;

public class WarningCache extends Cache<String, WarningModel>{
	
	public static final Comparator<WarningModel> SORT_TIME = new Comparator<WarningModel>() {
		@Override
		public int compare(WarningModel o1, WarningModel o2) {
			// Comparing o2 against o1 puts the newest warn time first.
			return o2.getWarnTime().compareTo(o1.getWarnTime());
		}
	};
	
	@SuppressWarnings("rawtypes")
	public WarningCache(CachePluginProfile configuration) {
		super(configuration);
		registeIndex(WarningCacheIndex.class, new WarningCacheIndex());
	}

	@Override
	protected void load() {
		// 加载最近的预警日志，缓存30天
		List<WarningModel> list = new WarningDao().queryRecentWarnings(30);
		for (WarningModel model : list) {
			// The long literal 1000l keeps 1000*60*60*24*30 = 2,592,000,000 ms, which exceeds the
			// int range, from overflowing.
			put(model.getId(), model, 1000l * 60 * 60 * 24 * 30, false);
		}
		ConsolePrinter.info("[MDM]Cache\u52A0\u8F7D iOS Authenticate["+list.size()+"\u4E2A][\u6210\u529F]");
	}
	
	public static List<WarningModel> getWarningModels(int start, int limit) {
		Iterator<WarningModel> iter = getCache().iteratorSorted(SORT_TIME);
		List<WarningModel> list = Cache.iteratorToList(iter);
		// Example: 8 warnings, start 5, limit 10 gives subList(5, 8); a start beyond the size
		// gives an empty page.
		int end = start + limit;
		if (list.size() < (start + limit)) {
			end = list.size();
		}
		return list.subList(Math.min(start, end), end);
	}
	
	public static void putModel(WarningModel model) {
		// New warnings get the same 30-day lifetime as the entries from load.
		getCache().put(model.getId(), model, 1000l * 60*60*24*30, true);
	}
	
	public static WarningModel getModel(String id) {
		return getCache().get(id);
	}
	
	public static List<WarningModel> getModelsByDeviceId(String deviceId) {
		Iterator<WarningModel> iter = getCache().getByIndex(WarningCacheIndex.class, deviceId, SORT_TIME);
		return IteratorUtils.toList(iter);
	}
	
	public static WarningModel getLatestWarningOfDevice(String deviceId){
		Iterator<WarningModel> iter = getCache().getByIndex(WarningCacheIndex.class, deviceId, SORT_TIME);
		List<WarningModel> models = IteratorUtils.toList(iter);
		if(models.size() > 0){
			// The list is sorted newest first, so index 0 holds the latest warning.
			return models.get(0);
		}
		return null;
	}
	
	/**
	 * 从缓存中删除该设备的所有预警日志
	 */
	public static void removeByDeviceId(String deviceId) {
		// Matches are collected into a list before removal, so removal does not run while the
		// index is being iterated.
		List<WarningModel> models = getModelsByDeviceId(deviceId);
		for (WarningModel model : models) {
			removeById(model.getId());
		}
	}
	
	public static void removeById(String id) {
		getCache().remove(id);
	}
	
	public static WarningCache getCache() {
		 return (WarningCache)CacheManager.getCache(WarningCache.class);
	}

}
