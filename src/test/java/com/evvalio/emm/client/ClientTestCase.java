package com.evvalio.emm.client;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.EmmTestCase;
import com.evvalio.emm.mam.apps.MobileAppsResource;
import com.evvalio.emm.mdm.dao.DeviceDao;
import com.evvalio.emm.mdm.model.DeviceModel;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** Fixtures of the mobile client tests: stored devices, installed mobile apps, table counts. */
public abstract class ClientTestCase extends EmmTestCase {

	/** Stores an Android phone of the user under the id, with the asset type (1 personal, 2 company). */
	protected static void device(String uid, String id, int assetType) {
		DeviceModel d = new DeviceModel();
		d.setId(id);
		d.setUserId(uid);
		d.setRegisterUserId(uid);
		d.setDeviceBrand("brand");
		d.setDeviceModel("old");
		d.setOsName("Android 12");
		d.setOsType(2);
		d.setDeviceType(1);
		d.setAssetType(assetType);
		d.setDeviceStatus(1);
		d.setSecurityStatus(1);
		d.setRegisterTime(new Timestamp(System.currentTimeMillis()));
		d.setLastLoginTime(new Timestamp(System.currentTimeMillis()));
		new DeviceDao().insert(d);
	}

	/**
	 * Installs a running app whose mobile/mobile-profile.xml holds the elements, with an optional
	 * package file and descriptor lines ("key=value"), and loads it as the host does at start.
	 */
	protected static String app(String profile, String packageFile, String... descriptor) throws Exception {
		String appId = "com.test.f5." + UUIDGener.getUUID().substring(0, 12);
		Properties p = new Properties();
		p.setProperty("name", appId);
		for (String line : descriptor) {
			p.setProperty(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
		}
		AppsAPIManager.writeDescriptor(appId, p);
		File mobile = new File(AppsAPIManager.appDir(appId), "mobile");
		mobile.mkdirs();
		Files.write(new File(mobile, "mobile-profile.xml").toPath(), ("<mobile-profile>" + profile + "</mobile-profile>").getBytes("UTF-8"));
		if (packageFile != null) {
			Files.write(new File(mobile, packageFile).toPath(), new byte[100]);
		}
		MobileAppsResource.loadInstancesByApp(AppsAPIManager.getInstance().getAppContext(appId));
		return appId;
	}

	protected static int count(String sql, Object... args) {
		return DBSql.getInt(sql, args);
	}

	/** The appIds of a list of app entries, keeping only those in the given ids. */
	protected static List<String> appIds(JSONArray apps, List<String> mine) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < apps.size(); i++) {
			String id = apps.getJSONObject(i).getString("appId");
			if (mine.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}

	/** CLIENT_MOBILE_USER_LOGIN with name/value pairs, as the client sends them. */
	protected static JSONObject login(String... nameValues) {
		return command("CLIENT_MOBILE_USER_LOGIN", nameValues);
	}
}
