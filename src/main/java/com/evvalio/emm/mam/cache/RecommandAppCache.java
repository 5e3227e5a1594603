/*
 * Caches recommended-app records keyed by record id, with RecommendCacheAppIndex providing lookup
 * by app id. Listings walk the cache sorted by SORT_ORDERINDEX, and queryAdvance filters that
 * sorted walk by OS and device type, treating -1 as match-all for either. Static helpers reach the
 * single instance through CacheManager; putModel passes notifyCluster true while load passes
 * false.
 */
package com.evvalio.emm.mam.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.emm.mam.dao.RecommendAppDao;
import com.evvalio.emm.mam.model.RecommendAppModel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;

public final class RecommandAppCache extends Cache<String,RecommendAppModel>{

	public RecommandAppCache(CachePluginProfile profile) {
		super(profile);
		registeIndex(RecommendCacheAppIndex.class, new RecommendCacheAppIndex());
	}
	
	/**
	 * Orders by orderIndex in ascending order. The subtraction can overflow for extreme int values.
	 */
	public static final Comparator<RecommendAppModel> SORT_ORDERINDEX =
			new Comparator<RecommendAppModel>() {

		@Override
		public int compare(RecommendAppModel o1, RecommendAppModel o2) {
			return o1.getOrderIndex() - o2.getOrderIndex();
		}
	};
	
	public static void putModel(RecommendAppModel model) {
		getCache().put(model.getId(), model, true);
	}
	
	public static RecommendAppModel getModel(String id){
		return getCache().get(id);
	}
	
	public static RecommendAppModel getModelByAppId(String appId){
		// Returns one record for the app id through the index, whereas getModel needs the record
		// id instead.
		return getCache().getByIndexSingle(RecommendCacheAppIndex.class, appId);
	}
	
	public static void removeById(String id){
		getCache().remove(id);
	}

	public static List<RecommendAppModel> getAllRecommendApps() {
		Iterator<RecommendAppModel> iter = getCache().iteratorSorted(SORT_ORDERINDEX);
		// Copies the sorted iterator into a new list.
		return IteratorUtils.toList(iter);
	}
	
	public static List<RecommendAppModel> queryAdvance(int osType, int deviceType) {
		List<RecommendAppModel> list = new ArrayList<RecommendAppModel>();
		Iterator<RecommendAppModel> iterator = getCache().iteratorSorted(SORT_ORDERINDEX);
		while(iterator.hasNext()) {
			RecommendAppModel model = iterator.next();
			// Example: osType -1 with deviceType 2 keeps every record of device type 2 for any OS,
			// in orderIndex order.
			if(MatchDevicetype(model,deviceType) && MatchOsType(model,osType)) {
				list.add(model);
			}
		}
		return list;
	}

	private static boolean MatchDevicetype(RecommendAppModel model,int deviceType) {
		boolean flag=false;
		int type=model.getDeviceType();
		if(deviceType==-1||type==deviceType) flag=true;
		return flag;
	}
	
	private static boolean MatchOsType(RecommendAppModel model, int osType) {
		boolean flag=false;
		int type=model.getOsType();
		if(osType==-1||type==osType) flag=true;
		return flag;
	}

	public void load() {
		RecommendAppDao recommendAppDao=new RecommendAppDao();
		List<RecommendAppModel> list=recommendAppDao.queryAll();
		for(RecommendAppModel model:list){
			// Records are keyed by id, matching putModel and removeById.
			put(model.getId(), model,false);
		}
		ConsolePrinter.info("[MDM]Cache加载必备移动应用 ["+list.size()+"个][成功]");
	}
	
	public static RecommandAppCache getCache() {
		return (RecommandAppCache) CacheManager.getCache(RecommandAppCache.class);
	}

}
