/*
 * Seeds warning rows: each device from deviceDao.query(0, 20) gets three warnings with handled
 * values 1, 2 and 3. The third warning carries the UID of the first user in UserCache as its
 * message, while the other two carry fixed strings.
 */
package com.evvalio.byod.test;

import com.evvalio.bpms.bpmn.engine.core.test.APIManagerTestCase;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.dao.WarningDao;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.emm.mdm.model.WarningModel;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class WarningTest extends APIManagerTestCase{
	private DeviceDao deviceDao = new DeviceDao();
	private WarningDao warningDao = new WarningDao();
	@Test
	public void testInsertWarning(){
		//模拟数据，默认给所有设备插入告警记录
		List<DeviceModel> devices = deviceDao.query(0, 20);
		Iterator iterator = UserCache.getCache().iterator();
		// Only the first cached user is taken; if UserCache is empty, next() throws
		// NoSuchElementException before anything is inserted.
		UserModel userModel = (UserModel) iterator.next();
		for(DeviceModel deviceModel:devices){
			// The first two warnings share warnType 1 and differ in handled value and message;
			// only the third uses warnType 2.
			insertWarning(deviceModel.getId(), 1, 1, "1,2");
			
			insertWarning(deviceModel.getId(), 2, 1, "1");
			
			insertWarning(deviceModel.getId(), 3, 2, userModel.getUID());
		}	
	}
	
	private void insertWarning(String deviceId,int handled,int warnType,String warnMsg) {
		WarningModel model = new WarningModel();
		model.setDeviceId(deviceId);
		model.setHandled(handled);
		model.setId(UUIDGener.getUUID());
		model.setWarnMsg(warnMsg);
		model.setWarnTime(new Timestamp(new Date().getTime()));
		model.setWarnType(warnType);		
		warningDao.insert(model);
	}
}
