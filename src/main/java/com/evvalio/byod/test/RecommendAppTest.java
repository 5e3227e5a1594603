/*
 * Inserts twelve recommended-app rows: three apps, each for every combination of device type (1 or
 * 2) and OS type (1 or 2). The app-id suffixes tie OS type 1 to ios and 2 to android, and device
 * type 2 to pad. The later seeding tests read these rows through queryAdvance.
 */
package com.evvalio.byod.test;

import com.evvalio.bpms.bpmn.engine.core.test.APIManagerTestCase;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.mam.dao.RecommendAppDao;
import com.evvalio.emm.mam.model.RecommendAppModel;

import org.junit.Test;

public class RecommendAppTest extends APIManagerTestCase{

	private RecommendAppDao dao = new RecommendAppDao();
	@Test
	public void testInsertRecommendApp(){
		///com.evvalio.apps.epc.ios_pad
		///com.evvalio.apps.epc.ios
		///com.evvalio.apps.epc.android_pad
		///com.evvalio.apps.epc.android
		///com.evvalio.apps.process.ios_pad
		///com.evvalio.apps.process.ios
		///com.evvalio.apps.process.android_pad
		///com.evvalio.apps.process.android
		///com.evvalio.apps.notepad.ios_pad
		///com.evvalio.apps.notepad.ios
		///com.evvalio.apps.notepad.android_pad
		///com.evvalio.apps.notepad.android
		insertApp("com.evvalio.apps.process.ios_pad", 2, 1, 1);
		// orderIndex runs from 1 to 12 down the list, so the insert order here sets the ordering
		// value for all twelve apps.
		insertApp("com.evvalio.apps.notepad.ios_pad", 2, 1, 2);
		insertApp("com.evvalio.apps.epc.ios_pad", 2, 1, 3);
		
		// The Android pad group: device type 2, OS type 2.
		insertApp("com.evvalio.apps.process.android_pad", 2, 2, 4);
		insertApp("com.evvalio.apps.notepad.android_pad", 2, 2, 5);
		insertApp("com.evvalio.apps.epc.android_pad", 2, 2, 6);
		
		// The phone groups use device type 1, matching the phones registered in DeviceDaoTest.
		insertApp("com.evvalio.apps.process.ios", 1, 1, 7);
		insertApp("com.evvalio.apps.notepad.ios", 1, 1, 8);
		insertApp("com.evvalio.apps.epc.ios", 1, 1, 9);
		
		insertApp("com.evvalio.apps.process.android", 1, 2, 10);
		insertApp("com.evvalio.apps.notepad.android", 1, 2, 11);
		insertApp("com.evvalio.apps.epc.android", 1, 2, 12);
	}
	
	/**
	 * deviceType comes before osType in this signature; swapping the two would store iOS pad apps
	 * as Android phone apps.
	 */
	private void insertApp(String appId,int deviceType,int osType,int orderIndex){
		RecommendAppModel model = new RecommendAppModel();
		model.setAppId(appId);
		model.setDeviceType(deviceType);
		model.setId(UUIDGener.getUUID());
		model.setOrderIndex(orderIndex);
		model.setOsType(osType);
		dao.insert(model);
	}
}
