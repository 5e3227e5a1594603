/*
 * Seeds app-install rows: for each device returned by deviceDao.query(0, 20), it looks up the
 * recommended apps that match that device's OS type and device type and inserts one install record
 * per device and app pair. The data it reads comes from RecommendAppTest and DeviceDaoTest, which
 * AllTests runs before this class; if either table is empty the loops insert nothing.
 */
package com.evvalio.byod.test;

import com.evvalio.bpms.bpmn.engine.core.test.APIManagerTestCase;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.mam.dao.AppInstallDao;
import com.evvalio.emm.mam.dao.RecommendAppDao;
import com.evvalio.emm.mam.model.AppInstallModel;
import com.evvalio.emm.mam.model.RecommendAppModel;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.model.DeviceModel;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class AppInstallTest extends APIManagerTestCase{
	private DeviceDao deviceDao = new DeviceDao();
	private AppInstallDao appInstallDao = new AppInstallDao();
	private RecommendAppDao recommendAppDao = new RecommendAppDao();
	
	@Test
	public void testInsertAppInstall(){
		//模拟数据，默认给所有设备安装了推荐应用
		List<DeviceModel> devices = deviceDao.query(0, 20);
		for(DeviceModel deviceModel:devices){
			// queryAdvance takes OS type first and device type second, the reverse of the argument
			// order in RecommendAppTest.insertApp.
			List<RecommendAppModel> apps = recommendAppDao.queryAdvance(deviceModel.getOsType(), deviceModel.getDeviceType());
			for(RecommendAppModel appModel:apps){
				// Current and installed version are both "1.2.3", so each device shows as still on
				// the version it installed.
				insertAppInstall(appModel.getAppId(), deviceModel.getId(), "1.2.3", "1.2.3");
			}
		}
	}
	
	private void insertAppInstall(String appId,String deviceId,String currentVersion,String installVersion) {
		AppInstallModel model = new AppInstallModel();
		model.setAppId(appId);
		model.setDeviceId(deviceId);
		model.setCurrentVersion(currentVersion);
		// Each row gets a new UUID, so running the test again adds more rows instead of reusing
		// ids.
		model.setId(UUIDGener.getUUID());
		model.setInstallTime(new Timestamp(new Date().getTime()));
		model.setInstallVersion(installVersion);
		appInstallDao.insert(model);
	}
}
