/*
 * Caches HuaweiPushModel records by id. The whole table is loaded from HuaweiPushDao when the
 * cache loads, and static helpers reach the single instance registered with CacheManager.
 */
package com.evvalio.emm.push.huawei.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.emm.push.huawei.dao.HuaweiPushDao;
import com.evvalio.emm.push.huawei.model.HuaweiPushModel;

import java.util.List;

/**
 * 华为推送缓存
 */
public class HuaweiPushCache extends Cache<String, HuaweiPushModel> {
	public HuaweiPushCache(CachePluginProfile configuration) {
		super(configuration);
	}

	@Override
	protected void load() {
		// Every stored record is read and put under its id. A later record with an id already in
		// the cache replaces the earlier one.
		List<HuaweiPushModel> list = new HuaweiPushDao().query().list();

		for (HuaweiPushModel model : list) {
			put(model.getId(), model, false);
		}

		// The logged count is the number of rows read, not the number of distinct ids.
		ConsolePrinter.info("[三方推送服务]Cache加载 [" + list.size() + "个]" + "[成功]");
	}

	/**
	 * 获取缓存实例化对象
	 */
	public static HuaweiPushCache getCache(){
		// The cast assumes CacheManager holds a HuaweiPushCache for this class key.
		return (HuaweiPushCache) CacheManager.getCache(HuaweiPushCache.class);
	}

	/**
	 * 添加缓存数据
	 * @param model 配置信息
	 */
	public static void putModel(HuaweiPushModel model) {
		// Adds the model or replaces the one with the same id. Unlike load, this passes true as
		// the third argument.
		getCache().put(model.getId(), model, true);
	}

	/**
	 * 查询缓存数据
	 * @param id 配置ID
	 * @return
	 */
	public static HuaweiPushModel getModel(String id) {
		return getCache().get(id);
	}

	/**
	 * 删除缓存数据
	 * @param id 配置ID
	 */
	public static void removeById(String id){
		getCache().remove(id);
	}
}
