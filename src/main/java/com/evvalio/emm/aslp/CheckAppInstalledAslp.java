/*
 * Answers whether a device has a given app at a given version. installed is true only when an
 * install record exists and its currentVersion equals the supplied version, and appId is echoed
 * back only in that case.
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.emm.mam.dao.AppInstallDao;
import com.evvalio.emm.mam.model.AppInstallModel;

import java.util.Map;

public class CheckAppInstalledAslp implements ASLP {
	@Meta(parameter = { "name:'appId',required:true,desc:'要检查的app id'", "name:'deviceId',required:true,desc:'设备id'",
			"name:'version',required:true,desc:'应用版本号'" })
	@Override
	public ResponseObject call(Map<String, Object> params) {
		String appId = (String) params.get("appId");
		String deviceId = (String) params.get("deviceId");
		String version = (String) params.get("version");
		AppInstallDao appInstallDao = new AppInstallDao();
		AppInstallModel appInstallModel = appInstallDao.queryByDeviceAndApp(deviceId, appId);
		ResponseObject ro = ResponseObject.newOkResponse();
		// The default is false, so a missing record and a version mismatch return the same answer.
		ro.put("installed", false);
		// The uninstalled flag is not checked, so a flagged record with a matching version still
		// reports true. A stored "1.0" against a requested "1.1" reports false.
		if (appInstallModel != null && appInstallModel.getCurrentVersion().equals(version)) {
			ro.put("installed", true);
			ro.put("appId", appId);
		}
		return ro;
	}

}
