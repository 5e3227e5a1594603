/*
 * Builds the list of recommended apps for a given OS type and device type. Recommendations from
 * RecommandAppCache are sorted by order index, and each is resolved to its first mobile app
 * profile. Only apps that are active and that the session's user has permission for become
 * AppModel entries. These are returned under "apps" in order-index order.
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.emm.mam.apps.MobileAppProfile;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.emm.mam.cache.RecommandAppCache;
import com.evvalio.emm.mam.model.AppModel;
import com.evvalio.emm.mam.model.RecommendAppModel;
import com.evvalio.exception.AWSException;
import com.evvalio.sdk.local.SDK;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class RecommendAppAslp implements ASLP{



	@Meta(parameter = {"name:'osType',required:true,desc:'操作系统类型,1为iOS， 2为Android'",
			"name:'deviceType',required:true,desc:'设备类型, 1手机， 2平板'"})
    @Override
    public ResponseObject call(Map<String, Object> parameter) {
		
		//app 属于手机 还是 平板
		//1手机， 2平板
		int osType = (int) parameter.get("osType");
		// Both values are unboxed from the map, so they must arrive as Integer objects. A missing
		// value gives a NullPointerException and a String gives a ClassCastException.
		int deviceType = (int) parameter.get("deviceType");
		
		List<RecommendAppModel> recommendApps = RecommandAppCache.queryAdvance(osType, deviceType);
		
		// Sorts ascending by order index. Collections.sort is stable, so entries with equal
		// indexes keep the order the cache returned.
		Collections.sort(recommendApps, new Comparator<RecommendAppModel>(){

			@Override
			public int compare(RecommendAppModel o1, RecommendAppModel o2) {
				if(o1.getOrderIndex()>o2.getOrderIndex())
					return 1;
				else if(o1.getOrderIndex()<o2.getOrderIndex())
					return -1;
				else
					return 0;
			}

		});
		
		List<AppModel> apps = new ArrayList<AppModel>();
		for(RecommendAppModel recommendAppModel : recommendApps) {
			
			List<MobileAppProfile> appProfiles = MobileAppsResource.getListByApp(recommendAppModel.getAppId());
			
			if(appProfiles.size() == 0) {
				// A recommendation with no profile at all is skipped instead of failing the whole
				// list.
				continue;
			}
			
			//因为是推荐应用 所以 只去第一个发布版本
			MobileAppProfile appProfile = appProfiles.get(0);
			try {
				UserContext userContext = UserContext.fromSessionId((String)parameter.get("sid"));
				if(AppsAPIManager.getInstance().isActive(appProfile.getAppContext().getId())
						&& SDK.getPermAPI().havingMobileAppPermission(userContext.getUID(), appProfile.getAppContext().getId())){

					AppModel appModel = AppModel.fromMobileAppProfile(userContext, appProfile, osType);
					
					apps.add(appModel);
				}
			} catch (AWSException e) {
				// A failure for one app is only logged, so the remaining recommendations are still
				// checked.
				e.printStackTrace(System.err);
			}
			
		}
		
		ResponseObject ro = ResponseObject.newOkResponse();
		ro.put("apps", apps);
		
		return ro;
	}

}
