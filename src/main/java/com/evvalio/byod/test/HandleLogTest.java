/*
 * Seeds operation-log rows: for every device from deviceDao.query(0, 20) and every user in
 * UserCache, it inserts three log records with handle types 1, 6 and 2. The row count is devices ×
 * users × 3; for example, 20 devices and 5 users give 300 rows.
 */
package com.evvalio.byod.test;

import com.evvalio.bpms.bpmn.engine.core.test.APIManagerTestCase;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.dao.HandleLogDao;
import com.evvalio.emm.mdm.model.DeviceModel;
import com.evvalio.emm.mdm.model.HandleLogModel;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

public class HandleLogTest extends APIManagerTestCase{
	
	private DeviceDao deviceDao = new DeviceDao();
	private HandleLogDao handleLogDao = new HandleLogDao();
	
	@Test
	public void testInsertHandleLog(){
		//模拟数据，默认为每台设备按每个用户插入操作日志
		List<DeviceModel> devices = deviceDao.query(0, 20);
		for(DeviceModel deviceModel:devices){
			// The iterator is fetched again for each device because one pass uses it up; reusing
			// it would leave every device after the first without logs.
			Iterator iterator = UserCache.getCache().iterator();
	    	while(iterator.hasNext()){
	    		UserModel userModel = (UserModel) iterator.next();
	    		// The device id and user id are paired freely, so logs are written even for users
	    		// who do not own the device.
	    		insertHandleLog(deviceModel.getId(), userModel.getUID(), 1);
	    		insertHandleLog(deviceModel.getId(), userModel.getUID(), 6);
	    		insertHandleLog(deviceModel.getId(), userModel.getUID(), 2);
	    	}
		}
	}
	
	private void insertHandleLog(String deviceId,String userId,int handleType){
		HandleLogModel handleLogModel = new HandleLogModel();
		handleLogModel.setDeviceId(deviceId);
		handleLogModel.setHandleTime(new Timestamp(new Date().getTime()));
		handleLogModel.setHandleType(handleType);
		handleLogModel.setId(UUIDGener.getUUID());
		handleLogModel.setUserId(userId);
		
		handleLogDao.insert(handleLogModel);
	}
}
