/*
 * Registers sample devices for every user in UserCache and prints query results for manual
 * checking. testInsertDevice calls insertDeviceToUser five times per user. Each device id is an
 * MD5 digest of a random UUID with extra characters appended. The two query tests only print what
 * deviceDao returns by user name and by security-status statistics, and assert nothing.
 */
package com.evvalio.byod.test;

import com.evvalio.bpms.bpmn.engine.core.test.APIManagerTestCase;
import com.evvalio.bpms.org.cache.UserCache;
import com.evvalio.bpms.org.model.UserModel;
import com.evvalio.bpms.util.MD5;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.model.DeviceModel;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

public class DeviceDaoTest extends APIManagerTestCase{
	private DeviceDao deviceDao = new DeviceDao();
	
	@Test
	public void testInsertDevice(){
		//默认给所有用户注册设备信息
		Iterator iterator = UserCache.getCache().iterator();
    	while(iterator.hasNext()){
    		UserModel userModel = (UserModel) iterator.next();
    		
    		System.out.println(userModel.getUID());
    		// Across these five calls, osType 2 goes with the Android devices and 1 with the iOS
    		// ones, and deviceType 1 goes with phones and 2 with tablets. RecommendAppTest uses
    		// the same codes, so these devices match recommended apps.
    		insertDeviceToUser(userModel.getUID(),"samsung","samsung Glaxy S5","Android 4.1.2",2,1);
    		insertDeviceToUser(userModel.getUID(),"apple","iPhone 5S","iOS 7.1",1,1);
    		insertDeviceToUser(userModel.getUID(),"apple","iPad 5","iOS 7.1",1,2);
    		insertDeviceToUser(userModel.getUID(),"samsung","samsung Glaxy Note 10.1","Android 4.1.2",2,2);
    		insertDeviceToUser(userModel.getUID(),"lenovo","lenovo S820","Android 4.4",2,1);
    	}
	}
	
	//根据用户姓名查询设备
	@Test
	public void testQueryByName(){
    	Iterator iterator = UserCache.getCache().iterator();
    	while(iterator.hasNext()){
    		UserModel userModel = (UserModel) iterator.next();
    		// The paging arguments 1 and 10 are passed as they are; each user's device models are
    		// printed under a header with the user's name.
    		List<DeviceModel> devices = deviceDao.queryByUserName(userModel.getUserName(), 1, 10);
    		System.out.println(userModel.getUserName()+"'s devices*************");
    		for(DeviceModel deviceModel:devices){
    			System.out.println(deviceModel.getDeviceModel());
    		}
    	}
	}
	//根据安全状态查询
	@Test
	public void testQueryBySecurityStatus(){
		
	}
	
	//根据安全状态统计
	@Test
	public void testStatusStatistic(){
		
		// Each returned row is a column-to-value map, and every key and value pair is printed.
		List<Map<String, Object>> listMap = deviceDao.getStatusStatistic();
		
		for(Map<String, Object> map:listMap){
			System.out.println("row***********");
			for(String key:map.keySet()){
				System.out.println("key: "+key+", value: "+map.get(key));
			}
		}
		
	
	}
	
	/**
	 * Asset type, device status and security status are always 1. Register and last-login times
	 * are both set to now, and the same user id goes in as both the registering user and the
	 * owner.
	 */
	private void insertDeviceToUser(String userId,String brand,String model,String osName,int osType,int deviceType){
		
			DeviceModel deviceModel = new DeviceModel();
			deviceModel.setAssetType(1);
			deviceModel.setDeviceBrand(brand);
			deviceModel.setDeviceModel(model);
			deviceModel.setDeviceStatus(1);
			deviceModel.setDeviceType(deviceType);
			
			MD5 md5 = new MD5();
			String deviceId = md5.toDigest(UUID.randomUUID().toString());
			//在摘要末尾追加其前8个字符的倒序
			String sub = deviceId.substring(0, 8);
			for(int i = 7 ; i >= 0 ; i--){
				deviceId = deviceId + sub.charAt(i);
			}
			
			System.out.println(deviceId.length());
			
			
			deviceModel.setId(deviceId);
			deviceModel.setLastLoginTime(new Timestamp(new Date().getTime()));
			deviceModel.setOsName(osName);
			deviceModel.setOsType(osType);
			deviceModel.setRegisterTime(new Timestamp(new Date().getTime()));
			deviceModel.setRegisterUserId(userId);
			deviceModel.setSecurityStatus(1);
			deviceModel.setUserId(userId);
			deviceDao.insert(deviceModel);
	}
}
