/*
 * Seeds app-usage rows from existing installs. For each device from deviceDao.query(0, 20) it
 * reads that device's install records through queryByDevice and writes one usage record per
 * install. It therefore needs AppInstallTest to have run first; a device with no installs gets no
 * usage rows.
 */
package com.evvalio.byod.test;

import com.evvalio.bpms.bpmn.engine.core.test.APIManagerTestCase;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.mam.dao.AppInstallDao;
import com.evvalio.emm.mam.dao.AppUseDao;
import com.evvalio.emm.mam.model.AppInstallModel;
import com.evvalio.emm.mam.model.AppUseModel;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.model.DeviceModel;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class AppUseTest extends APIManagerTestCase{
	private DeviceDao deviceDao = new DeviceDao();
	private AppUseDao appUseDao = new AppUseDao();
	private AppInstallDao appInstallDao = new AppInstallDao();
	@Test
	public void testInsertAppUse(){
		//模拟数据，默认所有设备使用了已安装的应用
		List<DeviceModel> devices = deviceDao.query(0, 20);
		for(DeviceModel deviceModel:devices){
			List<AppInstallModel> apps = appInstallDao.queryByDevice(deviceModel.getId());
			for(AppInstallModel app:apps){
				// The usage version is taken from the install's current version, so with
				// AppInstallTest's data every usage row records "1.2.3".
				insertAppUse(app.getAppId(), deviceModel.getId(), app.getCurrentVersion());
			}
		}
	}
	
	private void insertAppUse(String appId,String deviceId,String appVersion) {
		AppUseModel model = new AppUseModel();
		model.setAppId(appId);
		model.setAppVersion(appVersion);
		model.setDeviceId(deviceId);
		model.setId(UUIDGener.getUUID());
		model.setUseTime(new Timestamp(new Date().getTime()));
		appUseDao.insert(model);
	}
}
