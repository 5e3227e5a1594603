/*
 * Checks the console's app management pages and data services; each test builds its own devices,
 * apps and installs through the shared fixtures. Names and models are made unique, so counts and
 * lists can be read at the index of the test's own entry without clearing other tests' data.
 * Global settings, namely the portal switch and the JVM default locale, are changed inside try
 * blocks and restored in finally.
 */
package com.evvalio.emm.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

/** Console jobs of the app side: portal switch, data charts, app list and app details. */
public class MamConsoleTest extends ConsoleTestCase {
	/**
	 * Profile of the packaged Android phone apps built here; app receives it as its profile pairs.
	 */
	private static final String[] ANDROID_PHONE = { "resourceType", "package", "deviceType", "phone", "osType", "android" };

	@Test
	public void portalPageShowsAndSwitchTurnsThePortalOff() {
		try {
			// Turning the portal off must show in the stored configuration and on the settings
			// page before the finally block turns it back on.
			assertTrue(json("CONSOLE_BYOD_MAM_MOBILEPROTAL_SAVE", "isEnable", "false").getString("result").equals("ok"));
			assertFalse(AWSPortalConf.getMobilePortalConfig().isEnabled());
			assertTrue(page("CONSOLE_BYOD_MAM_MOBILEPORTAL_PAGE", "param", "").contains("<td>false</td>"));
		} finally {
			json("CONSOLE_BYOD_MAM_MOBILEPROTAL_SAVE", "isEnable", "true");
		}
		assertTrue(AWSPortalConf.getMobilePortalConfig().isEnabled());
		// commandText is called directly, without the sid that text adds, so the save is refused
		// with errorCode 401.
		assertEquals("401", JSONObject.parseObject(commandText("CONSOLE_BYOD_MAM_MOBILEPROTAL_SAVE", "isEnable", "true")).getString("errorCode"));
	}

	@Test
	public void chartsCountDevicesByModelInstallsAndUses() {
		String model = unique("chartmodel");
		String d1 = device("user1", model, 2, 1);
		String d2 = device("user2", model, 2, 1);
		String appId = app("Chart app", "", "notes.apk", ANDROID_PHONE);
		install(appId, d1, "1.0");
		install(appId, d2, "1.0");
		// Four uses, three on d1 and one on d2, spread over the two devices that have the app,
		// give the average of 2.0 checked below.
		for (String d : new String[] { d1, d1, d1, d2 }) {
			use(appId, d, 0);
		}
		JSONObject data = json("CONSOLE_BYOD_MAM_MOBILEDATA", "deviceType", "-1", "osType", "2", "deviceStatus", "-1",
				"securityStatus", "-1", "assetType", "-1").getJSONObject("data");
		// The unique model appears once in deviceNameList, so its index finds its count of 2
		// devices in deviceNumList.
		int i = data.getJSONArray("deviceNameList").indexOf(model);
		assertEquals(2, data.getJSONArray("deviceNumList").getIntValue(i));
		data = json("CONSOLE_BYOD_MAM_APPDATA", "deviceType", "-1", "appType", "2").getJSONObject("data");
		// There are two installs, one on each device, so two devices are counted under the app's
		// name.
		assertEquals(2, data.getJSONArray("deviceCountList").getIntValue(data.getJSONArray("appNameList").indexOf("Chart app")));
		data = json("CONSOLE_BYOD_MAM_APPLIVENESSDATA", "deviceType", "-1", "appType", "2").getJSONObject("data");
		assertEquals(2.0, data.getJSONArray("appAvgList").getDoubleValue(data.getJSONArray("appNameList").indexOf("Chart app")), 0.001);
		// an app type of another kind leaves the app out
		assertFalse(json("CONSOLE_BYOD_MAM_APPDATA", "deviceType", "-1", "appType", "3").toString().contains("Chart app"));
		// so does a device type of another kind
		assertFalse(json("CONSOLE_BYOD_MAM_APPDATA", "deviceType", "2", "appType", "-1").toString().contains("Chart app"));
		assertFalse(json("CONSOLE_BYOD_MAM_APPLIVENESSDATA", "deviceType", "2", "appType", "-1").toString().contains("Chart app"));
		// the averages do not depend on the server's locale
		Locale locale = Locale.getDefault();
		try {
			// Under a German default locale decimals are written with a comma, yet the reply must
			// still carry 2.0; the default is restored in finally because every later test shares
			// it.
			Locale.setDefault(Locale.GERMANY);
			data = json("CONSOLE_BYOD_MAM_APPLIVENESSDATA", "deviceType", "1", "appType", "2").getJSONObject("data");
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals(2.0, data.getJSONArray("appAvgList").getDoubleValue(data.getJSONArray("appNameList").indexOf("Chart app")), 0.001);
	}

	@Test
	public void appListSearchNamesPermissionDialogAndUninstallFromDevice() {
		String name = unique("Listed");
		String appId = app(name, "", "notes.apk", ANDROID_PHONE);
		assertTrue(page("CONSOLE_BYOD_MAM_APPLICATION_LIST", "param", "undefined", "actionAppId", "", "action", "").contains(appId));
		assertTrue(json("CONSOLE_BYOD_MAM_APPLICATION_LIST_GRIDEDATA").getJSONObject("data").getString("html").contains(appId));
		// The lower-cased term still finds the app, so the name lookup does not depend on case.
		JSONArray names = JSONArray.parseArray(text("CONSOLE_ADMIN_MAM_APPLIST_APPNAMES", "term", name.toLowerCase()));
		assertEquals(appId, names.getJSONObject(0).getString("id"));
		assertTrue(page("CONSOLE_BYOD_MAM_SECURITYGROUP_ADD", "id", appId, "permissionType", "app").contains(appId));
		String deviceId = device("user1", "phone", 2, 1);
		// Uninstalling one install queues an UninstallApp command for the device, with the app id
		// in EXT1, and writes a handle log entry of type 12.
		JSONObject ro = json("CONSOLE_BYOD_MAM_APPLICATION_LIST_UNINSTALL", "appUniqueId", install(appId, deviceId, "1.0"));
		assertEquals("ok", ro.getString("result"));
		assertEquals("UninstallApp", value("SELECT COMMAND FROM MDM_COMMAND WHERE DEVICEUDID=? AND EXT1=?", deviceId, appId));
		assertEquals("12", value("SELECT HANDLETYPE FROM MDM_HANDLELOG WHERE DEVICEID=?", deviceId));
	}

	@Test
	public void searchFiltersByNameAndAppType() {
		String name = unique("Found");
		String android = app(name + " droid", "", "notes.apk", ANDROID_PHONE);
		String h5 = app(name + " web", "", null, "resourceType", "h5url", "deviceType", "universal", "resourceURI", "http://localhost/x");
		// apptype -1 lists both apps, 2 only the android one and 4 only the h5 one; 3 lists
		// neither and yields the empty-result text.
		String all = search(name, "-1");
		assertTrue(all.contains(android) && all.contains(h5));
		String onlyAndroid = search(name, "2");
		assertTrue(onlyAndroid.contains(android) && !onlyAndroid.contains(h5));
		String onlyH5 = search(name, "4");
		assertTrue(!onlyH5.contains(android) && onlyH5.contains(h5));
		assertTrue(search(name, "3").contains("无数据"));
	}

	private String search(String name, String appType) {
		return text("CONSOLE_BYOD_MAM_APPLICATION_LIST_SEARCH", "appName", name, "sso", "-1", "se", "-1", "apptype", appType, "selectCategory", "");
	}

	@Test
	public void detailTabsShowTheAppAndItsDevices() {
		// The description is stored with HTML entities, and the basic-info tab must show it
		// decoded.
		String appId = app("Detailed", "Line &lt;b&gt;one&lt;/b&gt; a &gt; b", "notes.apk", ANDROID_PHONE);
		String model = unique("tabmodel");
		install(appId, device("user1", model, 2, 1), "1.0");
		String base = page("CONSOLE_BYOD_MAM_APPLICATION_LIST_TAB_PAGE", "appId", appId, "tabId", "toolbar-basicinfo");
		assertTrue(base, base.contains("Line <b>one</b> a > b"));
		assertTrue(page("CONSOLE_BYOD_MAM_APPLICATION_LIST_TAB_PAGE", "appId", appId, "tabId", "toolbar-access").contains(appId));
		// One install at version 1.0 gives a single entry with value 1.
		assertTrue(page("CONSOLE_BYOD_MAM_APPLICATION_LIST_TAB_PAGE", "appId", appId, "tabId", "toolbar-statistics")
				.contains("[{\"name\":\"1.0\",\"value\":1}]"));
		assertTrue(page("CONSOLE_BYOD_MAM_APPLICATION_LIST_TAB_PAGE", "appId", appId, "tabId", "toolbar-equptlist").contains(model));
		// An unknown app id is answered with plain text naming the id, not with a page.
		assertEquals("应用no.such.app不存在！", text("CONSOLE_BYOD_MAM_APPLICATION_LIST_TAB_PAGE", "appId", "no.such.app", "tabId", "toolbar-basicinfo"));
	}

	@Test
	public void deviceListOfAnAppPagesFromRowZero() {
		String appId = app("Paged", "", "notes.apk", ANDROID_PHONE);
		for (int i = 0; i < 3; i++) {
			install(appId, device("user1", "pagedmodel", 2, 1), "1.0");
		}
		// Three installs at page size 2: start 0 gives 2 rows, start 2 gives the last row, and
		// start 3 gives the empty-list text.
		assertEquals(2, rows(appId, "0"));
		assertEquals(1, rows(appId, "2"));
		assertTrue(text("CONSOLE_BYOD_MAM_APPOFDEVICE_LIST_GRIDEDATA_PAGE", "appId", appId, "start", "3", "appofdevicepagesize", "2")
				.contains("没有设备清单"));
		// the first page of the tab starts at the newest install, as the grid does
		assertEquals(3, count(text("CONSOLE_BYOD_MAM_APPLICATION_LIST_TAB_PAGE", "appId", appId, "tabId", "toolbar-equptlist"), "unload("));
		// the tab counts every device of the app, beyond its first page of ten
		for (int i = 3; i < 11; i++) {
			// Runs eight times, i from 3 to 10, which brings the app to 11 installs.
			install(appId, device("user1", "pagedmodel", 2, 1), "1.0");
		}
		assertTrue(page("CONSOLE_BYOD_MAM_APPLICATION_LIST_TAB_PAGE", "appId", appId, "tabId", "toolbar-equptlist")
				.contains("<th>Devices</th><td>11</td>"));
	}

	/**
	 * Counts the device rows of one grid page by their unload( calls, one per row.
	 */
	private int rows(String appId, String start) {
		return count(json("CONSOLE_BYOD_MAM_APPOFDEVICE_LIST_GRIDEDATA_PAGE", "appId", appId, "start", start, "appofdevicepagesize", "2")
				.getJSONObject("data").getString("html"), "unload(");
	}

	@Test
	public void usageTrendsCountByDay() {
		String appId = app("Trend", "", "notes.apk", ANDROID_PHONE);
		install(appId, device("user1", "trendmodel", 2, 1), "1.0");
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		String today = f.format(new Date());
		// Two days' worth of milliseconds back, so the range covers three days ending today.
		String before = f.format(new Date(System.currentTimeMillis() - 2 * 86400000L));
		JSONArray dates = json("CONSOLE_BYOD_MAM_APP_USETREND_GETDATE", "start", before, "end", today).getJSONObject("data").getJSONArray("dateList");
		assertEquals(3, dates.size());
		assertEquals(today, dates.getString(2));
		JSONObject counts = json("CONSOLE_BYOD_MAM_APP_USETREND_GETINSTALLCOUNT", "appId", appId, "start", before, "end", today).getJSONObject("data");
		// The single install happened today, so only the last of the three days counts it, and no
		// use was recorded on any day.
		assertEquals("[0,0,1]", counts.getString("installNumList"));
		assertEquals("[0,0,0]", json("CONSOLE_BYOD_MAM_APP_USETREND_GETUSECOUNT", "appId", appId, "start", before, "end", today)
				.getJSONObject("data").getString("useCountList"));
		// A start date that is not in yyyy-MM-dd form is answered with errorCode 500.
		assertEquals("500", json("CONSOLE_BYOD_MAM_APP_USETREND_GETDATE", "start", "12/01/2026", "end", today).getString("errorCode"));
	}
}
