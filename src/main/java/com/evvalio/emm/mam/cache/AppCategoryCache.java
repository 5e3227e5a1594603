/*
 * Caches each app's category record by app id, alongside a list of known category labels. put
 * appends each new non-empty label and writes the whole list to portal configuration, so load,
 * putModel and the DAO's writes all grow that list. When the byod helper app is installed,
 * getAllCategories rebuilds the list from the helper's mam.app.category property plus cached
 * labels that still have apps, found through CategoryCacheIndex.
 */
package com.evvalio.emm.mam.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.bpms.util.UtilString;
import com.evvalio.emm.mam.dao.AppCategoryDao;
import com.evvalio.emm.mam.model.AppCategoryModel;
import com.evvalio.emm.mdm.util.PortalConfig;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppCategoryCache extends Cache<String,AppCategoryModel> {
	private List<String> categories=new CopyOnWriteArrayList<String>();

	public AppCategoryCache(CachePluginProfile profile) {
		super(profile);
		registeIndex(CategoryCacheIndex.class,new CategoryCacheIndex());
	}

	@Override
	public synchronized void put(String key, AppCategoryModel object,boolean notifyCluster) {
		super.put(key, object,notifyCluster);
		// Only the first model bearing a label adds and saves it; null or empty labels are
		// skipped.
		if(!UtilString.isEmpty(object.getCategory())&&!categories.contains(object.getCategory())){
			categories.add(object.getCategory());
			saveCategories();
		}
	}
	
	/**
	 * 查询所有分类类型
	 */
	public static List<String> getAllCategories(){
		// Without the helper app, the cached list is returned as is.
		if (!SDK.getAppAPI().isInstalled("com.evvalio.apps.byod.helper")) {
			return getCache().categories;
		}
		String category = SDK.getAppAPI().getProperty("com.evvalio.apps.byod.helper", "mam.app.category");
		// Example: the property a,,b gives [a, b], and cached labels [b, c] where c is still used
		// then yield [a, b, c, undefined].
		String[] types=category.split(",");
		List<String> typeList=new ArrayList<String>();
		for(String type:types){
			if(!UtilString.isEmpty(type)){
				typeList.add(type);
			}
		}
		// This is the same monitor the synchronized put holds, so no label is added while the list
		// is merged and replaced.
		synchronized (getCache()) {
			//使用缓存中分类标签
			for(String type:getCache().categories){
				if(UtilString.isEmpty(type)||typeList.contains(type)) continue;
				//判断是否有数据关联
				Iterator<AppCategoryModel> lists = getCache().getByIndex(CategoryCacheIndex.class, type);
				if(lists.hasNext()) {
					typeList.add(type);
				}
			}
			// Keeps the undefined label exactly once and always last.
			if(typeList.contains(AppCategoryModel.CATEGORY_UNDEFINED)) typeList.remove(AppCategoryModel.CATEGORY_UNDEFINED);
			typeList.add(AppCategoryModel.CATEGORY_UNDEFINED);
			getCache().categories=new CopyOnWriteArrayList<String>(typeList);
			return getCache().categories;
		}
	}
	
	public static void putModel(AppCategoryModel model) {
		getCache().put(model.getAppId(), model, true);
	}
	
	public static AppCategoryModel getModel(String appId){
		return getCache().get(appId);
	}
	
	public static String getCategory(UserContext me,String appId) {
		AppCategoryModel appCategory = getModel(appId);
		// Defaults to cn when no user is given; the label itself serves as the i18n key.
		String lang="cn";
		if(me!=null){
			lang=me.getLanguage();
		}
		if(appCategory!=null){
			return SDK.getAppAPI().i18NValue("_bpm.platform", lang, appCategory.getCategory());
		} else {
			return SDK.getAppAPI().i18NValue("_bpm.platform", lang, AppCategoryModel.CATEGORY_UNDEFINED);
		}
	}
	
	public static void removeById(String appId){
		getCache().remove(appId);
	}
	
	/**
	 * 持久化分类标签
	 */
	private void saveCategories(){
		// Example: [x, y] is saved as x,y, and a failure is only printed, so the in-memory list
		// keeps the label.
		StringBuilder builder=new StringBuilder();
		for(String type:categories) builder.append(type).append(",");
		try {
			PortalConfig.getInstance().setAppCategory(builder.toString());
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}
	}

	public void load() {
		AppCategoryDao appCategoryDao=new AppCategoryDao();
		List<AppCategoryModel> list=appCategoryDao.queryAll();
		for(AppCategoryModel model:list){
			// notifyCluster is false here, unlike in putModel.
			put(model.getAppId(), model,false);
		}
		ConsolePrinter.info("[MAM]Cache加载移动应用分类 ["+list.size()+"个][成功]");
	}
	
	public static AppCategoryCache getCache() {
		return (AppCategoryCache) CacheManager.getCache(AppCategoryCache.class);
	}
}
