/*
 * Caches policy models by id, filled from PolicyDao by load and kept in step with the database:
 * putModel and removeById write through the DAO first and touch the cache only when it reports
 * exactly one affected row. A second, static map holds each policy's parsed property-list content.
 * getPolicyContent fills that map lazily from the policy's file, and putModel refreshes an entry
 * already present. The listing methods copy the cached models into a list sorted newest update
 * first, then filter it by user permission or cut it into a page.
 */
package com.evvalio.emm.mdm.cache;

import com.evvalio.apps.resource.plugin.profile.CachePluginProfile;
import com.evvalio.bpms.commons.cache.Cache;
import com.evvalio.bpms.commons.cache.CacheManager;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.bpms.util.ConsolePrinter;
import com.evvalio.emm.mdm.dao.PolicyDao;
import com.evvalio.emm.mdm.model.PolicyModel;
import com.evvalio.sdk.local.SDK;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import xmlwise.Plist;
import xmlwise.XmlParseException;

public final class PolicyCache extends Cache<String, PolicyModel>{
	
	/**
	 * Parsed content per policy id; being static, it is shared by every instance, and only
	 * non-null loads are stored in it.
	 */
	private static Map<String,Map<String,Object>> profileMap = new HashMap<String,Map<String,Object>>();

	public PolicyCache(CachePluginProfile profile) {
		super(profile);
	}
	
	/**
	 * Compares o2 against o1, so the newest update time sorts first.
	 */
	public static final Comparator<PolicyModel> SORT_UPDATETIME = new Comparator<PolicyModel>() {
		@Override
		public int compare(PolicyModel o1, PolicyModel o2) {
			return o2.getUpdateTime().compareTo(o1.getUpdateTime());
		}
	};
	
	public static int putModel(PolicyModel model) {
		// The existing cache entry decides between insert and update, so a model not yet cached is
		// inserted.
		PolicyModel old = getModel(model.getId());
		int result = -1;
		
		if (old == null) {
			result = new PolicyDao().insert(model);
		} else {
			result = new PolicyDao().update(model);
		}
		
		if(result == 1) {
			getCache().put(model.getId(), model,true);

			// Content is reloaded only if it was already cached, which keeps content that was
			// never requested lazy; the reload reads the file named by the model just put.
			if (old != null && profileMap.get(model.getId()) != null) {
				Map<String, Object> profile = loadPolicyContent(model.getId());
				profileMap.put(model.getId(), profile);
			}
		}
		
		return result;
    }
	
	public static PolicyModel getModel(String id){
		return getCache().get(id);
	}
	
	public static boolean removeById(String id) {
		int result = new PolicyDao().delete(id);
		if(result == 1) {
			getCache().remove(id);
			return true;
		}
		return false;
	}
	
	public static List<PolicyModel> getAllPolicy(){
		Iterator<PolicyModel> iter = getCache().iteratorSorted(SORT_UPDATETIME);
		return Cache.iteratorToList(iter);
	}
	
	public static List<PolicyModel> getPoliciesOfUser(String uid){
		Iterator<PolicyModel> iter = getCache().iterator();
		// The cache is copied into a list first so that entries without permission can be removed
		// through the list's own iterator without touching the cache.
		List<PolicyModel> policies = Cache.iteratorToList(iter);
		iter = policies.iterator();
		while (iter.hasNext()) {
			PolicyModel policyModel = iter.next();
			if(!SDK.getPermAPI().havingMobilePolicyPermission(uid, policyModel.getId())) {
				iter.remove();
			}
		}
		return policies;
	}	

	public static List<PolicyModel> getPolicies(int start, int limit) {
		Iterator<PolicyModel> iter = getCache().iteratorSorted(SORT_UPDATETIME);
		List<PolicyModel> list = Cache.iteratorToList(iter);
		// Example: 25 policies, start 20 and limit 10 give end 30, which is clipped to 25, so
		// subList(20, 25) returns five models.
		int end = start + limit;
		if (list.size() < (start + limit)) {
			end = list.size();
		}
		return list.subList(start, end);
	}

	@Override
	public void load() {
		List<PolicyModel> list = new PolicyDao().queryAll();
		for (PolicyModel model : list) {
			put(model.getId(), model, false);
		}
		ConsolePrinter.info("[MDM]Cache\u52A0\u8F7D\u7B56\u7565\u914D\u7F6E ["+list.size()+"\u4E2A][\u6210\u529F]");
	}
	
	public static PolicyCache getCache(){
		 return (PolicyCache)CacheManager.getCache(PolicyCache.class);
	}

	public static Map<String,Object> getPolicyContent(String policyId) {
		Map<String,Object> profile = profileMap.get(policyId);
		// A null load is not stored, so a missing or unparseable file is retried on every call.
		if(profile == null) {
			profile = loadPolicyContent(policyId);
			if(profile != null) {
				profileMap.put(policyId, profile);
			}
		}
		return profile;
	}
	
	/**
	 * 获取策略版本号
	 * @param policyId 策略ID
	 * @return 策略版本号
	 */
	public static int getVersion(String policyId) {
		PolicyModel policyModel = getModel(policyId);
		if(policyModel != null) {
			return policyModel.getVersion();
		}
		// -1 marks a policy id with no cached model.
		return -1;
	}

	private static Map<String,Object> loadPolicyContent(String policyId) {
		PolicyModel policyModel = getModel(policyId);
		if(policyModel != null) {
	        // The file path is resolved from the model's file name through the platform's mobile
	        // policy data context.
	        DCContext dc = new DCContext(null, DCProfileManager.getDCProfile("_bpm.platform", "mobileportal"), "_bpm.platform", "mobile", "policy", policyModel.getFileName());
	        File file = new File(dc.getFilePath());
	        if(file.exists()){
			   try {
				   return Plist.load(file);
			   } catch (XmlParseException | IOException e) {
				   e.printStackTrace();
				   return null;
			   }
	        }
		}
		return null;
	}
	
}
