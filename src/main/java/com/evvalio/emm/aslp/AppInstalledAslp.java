/*
 * Records that an app is installed on a device. It reads appId, deviceId and version from the
 * parameters and looks up the install record for that device and app pair. It then either
 * refreshes that record or inserts a new one, and it answers with an ok response on both paths.
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.mam.dao.AppInstallDao;
import com.evvalio.emm.mam.model.AppInstallModel;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

public class AppInstalledAslp implements ASLP {
	@Meta(parameter = { "name:'appId',required:true,desc:'已安装app id'",
			"name:'deviceId',required:true,desc:'安装应用的设备id'", "name:'version',required:true,desc:'应用版本号'" })
	@Override
	public ResponseObject call(Map<String, Object> params) {
		String appId = (String) params.get("appId");
		String deviceId = (String) params.get("deviceId");
		String version = (String) params.get("version");
		AppInstallDao appInstallDao = new AppInstallDao();
		AppInstallModel appInstallModel = appInstallDao.queryByDeviceAndApp(deviceId, appId);
		// An existing row is reused even if it is flagged uninstalled. Clearing the flag and
		// overwriting currentVersion records a reinstall or upgrade, while installVersion keeps
		// the version from the first install.
		if (appInstallModel != null) {
			// 记录已更新
			appInstallModel.setUninstalled(false);
			appInstallModel.setInstallTime(new Timestamp((new Date()).getTime()));
			appInstallModel.setCurrentVersion(version);
			appInstallDao.update(appInstallModel);
		} else {
			// For a pair seen for the first time, installVersion and currentVersion both start at
			// the reported version, for example "1.2" for both.
			appInstallModel = new AppInstallModel();
			appInstallModel.setId(UUIDGener.getUUID());
			appInstallModel.setAppId(appId);
			appInstallModel.setDeviceId(deviceId);
			appInstallModel.setInstallTime(new Timestamp((new Date()).getTime()));
			appInstallModel.setInstallVersion(version);
			appInstallModel.setCurrentVersion(version);
			appInstallDao.insert(appInstallModel);
		}
		return ResponseObject.newOkResponse();
	}

}
