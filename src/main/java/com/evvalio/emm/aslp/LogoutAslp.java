/*
 * Ends the caller's session and, when a device id is given, marks that device offline for push
 * delivery in both the database and the push cache.
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.emm.push.huawei.cache.HuaweiPushCache;
import com.evvalio.emm.push.huawei.dao.HuaweiPushDao;
import com.evvalio.emm.push.huawei.model.HuaweiPushModel;
import com.evvalio.sdk.local.SDK;

import java.util.Map;

public class LogoutAslp implements ASLP {

	@Override
	@Meta(parameter = { "name:'deviceId',required:true,desc:'设备id'" })
	public ResponseObject call(Map<String, Object> params) {
		String sid = (String) params.get("sid");
		// The session is closed before the device update, so it ends even when no push record
		// exists.
		SDK.getPortalAPI().closeSession(sid);
		if (params.containsKey("deviceId")) {
			String deviceId = (String) params.get("deviceId");
			HuaweiPushModel pushModel = HuaweiPushCache.getModel(deviceId);
			if (pushModel != null) {
				pushModel.setOnline(0);
				new HuaweiPushDao().update(pushModel);
				// The cache is refreshed after the database update so later reads see online set
				// to 0.
				HuaweiPushCache.putModel(pushModel);
			}
		}
		return ResponseObject.newOkResponse();
	}

}
