/*
 * Caches policy install records by id, loaded from PolicyInstallDao. It registers three indexes so
 * records can be found by device, by policy, or by the device-and-policy pair. Queries through an
 * index sort newest install time first. putModel and the removal methods change only the cache,
 * never the database.
 */
package com.evvalio.emm.mdm.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.emm.mdm.dao.PolicyInstallDao;
import com.evvalio.emm.mdm.model.PolicyInstallModel;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.IteratorUtils;

public final class PolicyInstallCache extends Cache<String, PolicyInstallModel>{

	public PolicyInstallCache(CachePluginProfile profile) {
		super(profile);
		// Each index is registered under its own class, which the getByIndex calls pass back as
		// the lookup handle.
		registeIndex(PolicyDeviceIndex.class,new PolicyDeviceIndex());
		registeIndex(PolicyIndex.class,new PolicyIndex());
		registeIndex(PolicyInstallCacheDeviceIndex.class,new PolicyInstallCacheDeviceIndex());
	}
	
	public static final Comparator<PolicyInstallModel> SORT_UPDATETIME = new Comparator<PolicyInstallModel>() {
		@Override
		public int compare(PolicyInstallModel o1, PolicyInstallModel o2) {
			// The reversed comparison puts the newest install time first.
			return o2.getInstallTime().compareTo(o1.getInstallTime());
		}
	};
	
	public static void putModel(PolicyInstallModel model){
    	getCache().put(model.getId(), model,true);
    }
	
	public static PolicyInstallModel getModel(String id){
		return getCache().get(id);
	}
	
	public static List<PolicyInstallModel> getModelsByDevice(String deviceId){
		Iterator<PolicyInstallModel> iter = getCache().getByIndex(PolicyInstallCacheDeviceIndex.class, deviceId,SORT_UPDATETIME);
		return IteratorUtils.toList(iter);
	}
	
	public static PolicyInstallModel getModelByPolicyAndDevice(String policyId,String deviceId){
		// The key must be built as deviceId_policyId, the same order PolicyDeviceIndex uses; when
		// several records match, the newest install is returned.
		Iterator<PolicyInstallModel> iter = getCache().getByIndex(PolicyDeviceIndex.class, deviceId+"_"+policyId,SORT_UPDATETIME);
		if(iter.hasNext()) {
			return iter.next();
		}
		return null;
	}
	
	public static List<PolicyInstallModel> getModelsByPolicy(String policyId){
		Iterator<PolicyInstallModel> iter = getCache().getByIndex(PolicyIndex.class, policyId,SORT_UPDATETIME);
		return IteratorUtils.toList(iter);
	}
	
	public static void removeById(String id) {
		getCache().remove(id);
	}
	
	public static void removeByDevice(String deviceId) {
		// The device's records are copied into a list first, so the removals do not run while the
		// index is being iterated.
		List<PolicyInstallModel> models = getModelsByDevice(deviceId);
		for(PolicyInstallModel model : models) {
			removeById(model.getId());
		}
	}

	@Override
	public void load() {
		List<PolicyInstallModel> list = new PolicyInstallDao().queryAll();
		for (PolicyInstallModel model : list) {
			put(model.getId(), model, false);
		}
		ConsolePrinter.info("[MDM]Cache\u52A0\u8F7D\u7B56\u7565\u914D\u7F6E\u5B89\u88C5\u8868 ["+list.size()+"\u4E2A][\u6210\u529F]");
	}
	
	public static PolicyInstallCache getCache(){
		 return (PolicyInstallCache)CacheManager.getCache(PolicyInstallCache.class);
	}
}
