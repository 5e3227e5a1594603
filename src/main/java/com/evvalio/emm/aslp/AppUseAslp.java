/*
 * Records one use of an app on a device, but first checks through the platform SDK that the app is
 * installed and in a usable runtime state. An uninstalled or uninstalling app is refused with code
 * 773. A stopped, stopping, offline or failed app is refused with code 772. Once the checks pass,
 * a usage row is inserted first, and then an install record for the device and app is created, or
 * revived if it was flagged uninstalled.
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.resource.AppContext;
import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.mam.dao.AppInstallDao;
import com.evvalio.emm.mam.dao.AppUseDao;
import com.evvalio.emm.mam.model.AppInstallModel;
import com.evvalio.emm.mam.model.AppUseModel;
import com.evvalio.sdk.local.SDK;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

public class AppUseAslp implements ASLP {
	@Meta(parameter = { "name:'appId',required:true,desc:'被使用的app id'",
			"name:'deviceId',required:true,desc:'使用app的设备id'", "name:'version',required:true,desc:'应用版本号'" })
	@Override
	public ResponseObject call(Map<String, Object> params) {
		ResponseObject ro = ResponseObject.newOkResponse();
		String appId = (String) params.get("appId");
		// This check runs before getAppContext, so an app that is not installed is rejected with
		// 773 before its context is ever read.
		if (!SDK.getAppAPI().isInstalled(appId)) {
			return ro.err("应用已被卸载").errorCode("773");
		}
		AppContext app = SDK.getAppAPI().getAppContext(appId);
		// Runtime states are compared as plain strings. Any state not named in this chain falls
		// through to the recording steps below.
		if (app.getRuntimeState().equals("UNINSTALLED")
				|| app.getRuntimeState().equals("UNINSTALLING")) {
			return ro.err(app.getNameI18N() + "已卸载!").errorCode("773");
		} else if (app.getRuntimeState().equals("STOPPED")
				|| app.getRuntimeState().equals("STOPPING")) {
			return ro.err(app.getNameI18N() + "已停止!").errorCode("772");
		} else if (app.getRuntimeState().equals("OFFLINE")) {
			return ro.err(app.getNameI18N() + "脱机!").errorCode("772");
		} else if (app.getRuntimeState().equals("FAILED")) {
			return ro.err(app.getNameI18N() + "出错暂停!").errorCode("772");
		}
		String deviceId = (String) params.get("deviceId");
		String version = (String) params.get("version");
		AppUseDao appUseDao = new AppUseDao();
		AppUseModel model = new AppUseModel();
		model.setAppId(appId);
		model.setAppVersion(version);
		model.setDeviceId(deviceId);
		model.setId(UUIDGener.getUUID());
		model.setUseTime(new Timestamp((new Date()).getTime()));
		appUseDao.insert(model);
		// 记录已安装
		AppInstallDao appInstallDao = new AppInstallDao();
		// Unlike the installed callback, an existing row is only written when it is flagged
		// uninstalled. A live record keeps its currentVersion even if the version reported with
		// this use is different.
		AppInstallModel appInstallModel = appInstallDao.queryByDeviceAndApp(deviceId, appId);
		if (appInstallModel != null) {
			if (appInstallModel.isUninstalled()) {
				// 记录已更新
				appInstallModel.setUninstalled(false);
				appInstallModel.setInstallTime(new Timestamp((new Date()).getTime()));
				appInstallModel.setCurrentVersion(version);
				appInstallDao.update(appInstallModel);
			}
		} else {
			// No install row exists, so this use also counts as the install. installVersion and
			// currentVersion both start at the reported version.
			appInstallModel = new AppInstallModel();
			appInstallModel.setId(UUIDGener.getUUID());
			appInstallModel.setAppId(appId);
			appInstallModel.setDeviceId(deviceId);
			appInstallModel.setInstallTime(new Timestamp((new Date()).getTime()));
			appInstallModel.setInstallVersion(version);
			appInstallModel.setCurrentVersion(version);
			appInstallDao.insert(appInstallModel);
		}
		return ro;
	}

}
