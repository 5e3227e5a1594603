/*
 * Seeds app-update rows the same way AppInstallTest seeds installs: for each device from
 * deviceDao.query(0, 20), every recommended app matching the device's OS and device type gets one
 * update record. It relies on the recommended apps and devices already being stored.
 */
package com.evvalio.byod.test;

import com.evvalio.bpms.bpmn.engine.core.test.APIManagerTestCase;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.mam.dao.AppUpdateDao;
import com.evvalio.emm.mam.dao.RecommendAppDao;
import com.evvalio.emm.mam.model.AppUpdateModel;
import com.evvalio.emm.mam.model.RecommendAppModel;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.model.DeviceModel;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class AppUpdateTest extends APIManagerTestCase{
	private DeviceDao deviceDao = new DeviceDao();
	private AppUpdateDao appUpdateDao = new AppUpdateDao();
	private RecommendAppDao recommendAppDao = new RecommendAppDao();
	@Test
	public void testInsertAppUpdate(){
		//模拟数据，默认给所有设备更新了推荐应用
		List<DeviceModel> devices = deviceDao.query(0, 20);
		for(DeviceModel deviceModel:devices){
			List<RecommendAppModel> apps = recommendAppDao.queryAdvance(deviceModel.getOsType(), deviceModel.getDeviceType());
			for(RecommendAppModel appModel:apps){
				// The update version "1.2.5" is higher than the "1.2.3" used for installs, but
				// this test writes only update rows and leaves install rows as they are.
				insertAppUpdate(appModel.getAppId(), deviceModel.getId(), "1.2.5");
			}
		}
	}
	
	private void insertAppUpdate(String appId,String deviceId,String updateVersion) {
		AppUpdateModel model = new AppUpdateModel();
		model.setAppId(appId);
		model.setDeviceId(deviceId);
		model.setUpdateVersion(updateVersion);
		model.setId(UUIDGener.getUUID());
		// The update time is the moment the row is built, so rows from one run differ only by
		// milliseconds.
		model.setUpdateTime(new Timestamp(new Date().getTime()));
		appUpdateDao.insert(model);
	}
}
