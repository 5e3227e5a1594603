/*
 * Tests the services a mobile device uses to report app installs, updates and uses, and to query
 * install state and categories, calling them as the host's service route does. Each test makes its
 * own device and, where an app's state matters, its own installed apps, so rows can be found by
 * device id. user1 and user2 sign in with 123456. Table state is read back by SQL after each call.
 */
package com.evvalio.emm.aslp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.emm.EmmTestCase;
import com.evvalio.emm.mam.dao.AppCategoryDao;
import com.evvalio.emm.mam.model.AppCategoryModel;

import org.junit.Test;

/** The app services a device reports to: installs, updates, uses, install checks and categories. */
public class AppAslpTest extends EmmTestCase {
	/**
	 * Joins install version, current version and uninstalled flag with slashes so that one value()
	 * call checks all three. For example, 1.0/1.1/0 means installed at 1.0, now at 1.1, and not
	 * uninstalled.
	 */
	private static final String INSTALL = "SELECT INSTALLVERSION || '/' || CURRENTVERSION || '/' || UNINSTALLED FROM MAM_INSTALL WHERE DEVICEID=? AND APPID=?";

	/** One row per device and app: a repeat report (also after an uninstall) moves only the current version. */
	@Test
	public void appInstalledKeepsOneRow() {
		String dev = device("user1", "Galaxy S5", 2, 1);
		String sid = sid("user1", "123456");
		assertEquals("ok", aslp("AppInstalled", sid, "appId", "f3.app", "deviceId", dev, "version", "1.0").getString("result"));
		assertEquals("1.0/1.0/0", value(INSTALL, dev, "f3.app"));
		// Marks the row uninstalled directly in the table, so the next report shows that the flag
		// is reset to 0 rather than a new row being added.
		DBSql.update("UPDATE MAM_INSTALL SET UNINSTALLED=1 WHERE DEVICEID=?", dev);
		assertEquals("ok", aslp("AppInstalled", sid, "appId", "f3.app", "deviceId", dev, "version", "1.1").getString("result"));
		assertEquals("1.0/1.1/0", value(INSTALL, dev, "f3.app"));
		assertEquals("1", value("SELECT COUNT(*) FROM MAM_INSTALL WHERE DEVICEID=?", dev));
	}

	/** An update is kept as history and becomes the install's current version. */
	@Test
	public void appUpdatedLogsAndMovesCurrentVersion() {
		String dev = device("user1", "Galaxy S5", 2, 1);
		String sid = sid("user1", "123456");
		// Setup only: this creates the install row at 1.0 that the update then moves.
		aslp("AppInstalled", sid, "appId", "f3.app", "deviceId", dev, "version", "1.0");
		assertEquals("ok", aslp("AppUpdated", sid, "appId", "f3.app", "deviceId", dev, "version", "2.0").getString("result"));
		assertEquals("2.0", value("SELECT UPDATEVERSION FROM MAM_UPDATE WHERE DEVICEID=? AND APPID='f3.app'", dev));
		assertEquals("1.0/2.0/0", value(INSTALL, dev, "f3.app"));
	}

	/** A use of a running app is logged (and records the install); a stopped or uninstalled app is refused with its code. */
	@Test
	public void appUseByAppState() {
		String dev = device("user2", "Galaxy S5", 2, 1);
		String sid = sid("user2", "123456");
		String running = installApp(null, null, null);
		String stopped = installApp(null, null, null);
		String gone = installApp(null, null, null);
		AppsAPIManager apps = AppsAPIManager.getInstance();
		// The apps are stopped and uninstalled through the app manager so that the AppUse service
		// sees those states.
		apps.stop(apps.getAppContext(stopped));
		apps.uninstall(apps.getAppContext(gone));
		assertEquals("ok", aslp("AppUse", sid, "appId", running, "deviceId", dev, "version", "1.0").getString("result"));
		assertEquals("1.0", value("SELECT APPVERSION FROM MAM_APPUSE WHERE DEVICEID=? AND APPID=?", dev, running));
		// The use also created the install row at 1.0, although no AppInstalled report was sent.
		assertEquals("1.0/1.0/0", value(INSTALL, dev, running));
		JSONObject ro = aslp("AppUse", sid, "appId", stopped, "deviceId", dev, "version", "1.0");
		assertEquals("error", ro.getString("result"));
		assertEquals("772", ro.getString("errorCode"));
		ro = aslp("AppUse", sid, "appId", gone, "deviceId", dev, "version", "1.0");
		assertEquals("error", ro.getString("result"));
		assertEquals("773", ro.getString("errorCode"));
		assertEquals("1", value("SELECT COUNT(*) FROM MAM_APPUSE WHERE DEVICEID=?", dev));
		// Refused uses neither log a use nor create an install row.
		assertNull(value("SELECT ID FROM MAM_INSTALL WHERE DEVICEID=? AND APPID<>?", dev, running));
	}

	/** Installed only for the exact current version. */
	@Test
	public void checkAppInstalledMatchesCurrentVersion() {
		String dev = device("user1", "Galaxy S5", 2, 1);
		String sid = sid("user1", "123456");
		aslp("AppInstalled", sid, "appId", "f3.app", "deviceId", dev, "version", "1.0");
		JSONObject data = aslp("CheckAppInstalled", sid, "appId", "f3.app", "deviceId", dev, "version", "1.0").getJSONObject("data");
		assertTrue(data.getBooleanValue("installed"));
		assertEquals("f3.app", data.getString("appId"));
		// Only the version differs from the current 1.0, yet the answer is not installed; the next
		// check differs only by app id.
		assertFalse(aslp("CheckAppInstalled", sid, "appId", "f3.app", "deviceId", dev, "version", "1.1").getJSONObject("data")
				.getBooleanValue("installed"));
		assertFalse(aslp("CheckAppInstalled", sid, "appId", "f3.other", "deviceId", dev, "version", "1.0").getJSONObject("data")
				.getBooleanValue("installed"));
	}

	/** Each installed app's category (undefined when none is set) and name; unknown apps are left out. */
	@Test
	public void queryCategoryOfInstalledApps() {
		String office = installApp(null, null, null, "name=office");
		String plain = installApp(null, null, null);
		AppCategoryModel category = new AppCategoryModel();
		category.setAppId(office);
		category.setCategory("Office");
		new AppCategoryDao().insert(category);
		// The ids go as one comma-separated string that includes an id no app has.
		JSONArray result = aslp("QueryCategory", sid("user1", "123456"), "appIds", office + "," + plain + ",no.such.app")
				.getJSONObject("data").getJSONArray("result");
		assertEquals(2, result.size());
		// Each entry maps the app id to its category and carries appName from the descriptor; the
		// test expects entries in request order.
		assertEquals("Office", result.getJSONObject(0).getString(office));
		assertEquals("office", result.getJSONObject(0).getString("appName"));
		// No category row was stored for this app, so it gets the undefined constant.
		assertEquals(AppCategoryModel.CATEGORY_UNDEFINED, result.getJSONObject(1).getString(plain));
	}
}
