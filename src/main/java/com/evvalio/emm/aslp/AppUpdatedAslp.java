/*
 * Logs an app upgrade on a device by inserting a new row on each call and never changing earlier
 * rows. Two calls with the same appId, deviceId and version therefore leave two entries. The
 * install record that the other callbacks maintain is not touched here.
 */
package com.evvalio.emm.aslp;

import com.evvalio.apps.resource.interop.aslp.ASLP;
import com.evvalio.apps.resource.interop.aslp.Meta;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.mam.dao.AppUpdateDao;
import com.evvalio.emm.mam.model.AppUpdateModel;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

public class AppUpdatedAslp implements ASLP {
	@Meta(parameter = { "name:'appId',required:true,desc:'已升级app id'",
			"name:'deviceId',required:true,desc:'升级应用的设备id'", "name:'version',required:true,desc:'应用版本号'" })
	@Override
	public ResponseObject call(Map<String, Object> params) {
		String appId = (String) params.get("appId");
		String deviceId = (String) params.get("deviceId");
		String version = (String) params.get("version");
		AppUpdateDao appUpdateDao = new AppUpdateDao();
		AppUpdateModel model = new AppUpdateModel();
		model.setAppId(appId);
		model.setDeviceId(deviceId);
		model.setUpdateVersion(version);
		// Each entry gets a fresh UUID as its key and the current time as its update time, so the
		// rows stay distinct and can be ordered.
		model.setId(UUIDGener.getUUID());
		model.setUpdateTime(new Timestamp((new Date()).getTime()));
		appUpdateDao.insert(model);
		return ResponseObject.newOkResponse();
	}

}
