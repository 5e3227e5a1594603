package com.evvalio.emm.aslp;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.EmmTestCase;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.model.DeviceModel;

import java.sql.Timestamp;
import java.util.Properties;

/** Fixtures of the service tests: own devices, installed apps and table reads. */
public abstract class AslpTestCase extends EmmTestCase {

	/** Stores an Android phone of the user, as the seeding suite does; its id. */
	protected static String device(String uid) {
		DeviceModel d = new DeviceModel();
		d.setId(UUIDGener.getUUID());
		d.setUserId(uid);
		d.setRegisterUserId(uid);
		d.setDeviceBrand("samsung");
		d.setDeviceModel("Galaxy S5");
		d.setOsName("Android 4.4");
		d.setOsType(2);
		d.setDeviceType(1);
		d.setAssetType(1);
		d.setDeviceStatus(1);
		d.setSecurityStatus(1);
		d.setRegisterTime(new Timestamp(System.currentTimeMillis()));
		d.setLastLoginTime(new Timestamp(System.currentTimeMillis()));
		new DeviceDao().insert(d);
		return d.getId();
	}

	/** Installs a running app with a unique id; the id. */
	protected static String app(String name) {
		String appId = "com.test.f3." + name + "." + UUIDGener.getUUID().substring(0, 8);
		Properties p = new Properties();
		p.setProperty("name", name);
		p.setProperty("version", "1.0.0");
		p.setProperty("state", "ACTIVE");
		AppsAPIManager.writeDescriptor(appId, p);
		return appId;
	}

	/** The first column of the first row, or null. */
	protected static String value(String sql, Object... args) {
		return DBSql.getObject(sql, (rs, n) -> rs.getString(1), args);
	}
}
