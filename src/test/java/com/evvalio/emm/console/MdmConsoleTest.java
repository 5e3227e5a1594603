/*
 * Checks the console's device management pages and commands, signed in as the administrator. Each
 * test makes its own devices, marked by unique models or a random number, and reads them back
 * through the dashboard, the device list and its searches, the device tabs and the warning list.
 * Device actions go through operate and are checked by the rows they change and by the order of
 * the queued commands. advanced and warnings fill every field that their search command reads, so
 * a test names only the filters it changes.
 */
package com.evvalio.emm.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.util.DBSql;

import org.junit.Test;

/** Console jobs of the device side: dashboard, device list and searches, device details and actions, warnings. */
public class MdmConsoleTest extends ConsoleTestCase {

	/**
	 * opeType picks the action: the tests below tie 0 and 1 to DEVICESTATUS, 2 and 3 to queued
	 * commands, and 4 to unregistering; warningId may be empty.
	 */
	private JSONObject operate(String deviceId, String opeType, String warningId) {
		return json("CONSOLE_BYOD_MDM_EQUIPMENT_OPERATE", "deviceId", deviceId, "opeType", opeType, "warningId", warningId);
	}

	/** An advanced search; name/value pairs override the defaults (all devices, first 100 rows). */
	private JSONObject advanced(String... nameValues) {
		// Default fields of the search; the caller's pairs are appended after these, so a name the
		// caller repeats comes later in the list.
		String[] args = { "equipmentpagenow", "1", "uid", "", "select_devicetype", "-1", "select_ostype", "-1", "select_devicemodel", "",
				"select_devicestatus", "-1", "unregistered", "-1", "organizationId", "", "policypermissionid", "", "startNum", "0",
				"pageSize", "100" };
		String[] all = java.util.Arrays.copyOf(args, args.length + nameValues.length);
		System.arraycopy(nameValues, 0, all, args.length, nameValues.length);
		return json("CONSOLE_BYOD_MDM_EQUIPMENT_LIST_ADVANCEDSEARCH", all).getJSONObject("data");
	}

	private JSONObject warnings(String deviceStatus, String warningType, String eventStatus, String startNum, String pageSize) {
		return json("CONSOLE_BYOD_MDM_WARNING_LIST_SEARCH", "deviceStatus", deviceStatus, "warningType", warningType, "eventStatus",
				eventStatus, "startNum", startNum, "warningpagenow", "1", "pageSize", pageSize).getJSONObject("data");
	}

	@Test
	public void dashboardShowsTheNewestWarning() {
		// The page embeds the administrator's sid, which shows that it was rendered for this
		// session.
		assertTrue(page("CONSOLE_BYOD_MDM_WELCOME_HOME").contains(sid));
		String deviceId = device("user1", unique("dashmodel"), 2, 1);
		warning(deviceId, 2, "admin", 0, -1);
		assertTrue(page("CONSOLE_BYOD_MDM_GENERAL_VIEW", "param", "undefined").contains(deviceId));
		assertTrue(json("CONSOLE_BYOD_MDM_WARNING_LIST_GRIDEDATA").getJSONObject("data").getString("html").contains(deviceId));
	}

	@Test
	public void deviceListAndNamesFindTheDevices() {
		String model = unique("listmodel");
		String deviceId = device("user1", model, 2, 1);
		assertTrue(page("CONSOLE_BYOD_MDM_EQUIPMENT_LIST", "param", "undefined").contains(sid));
		JSONObject found = advanced("select_devicemodel", model);
		// The model is unique, so exactly one device matches.
		assertEquals(1, found.getIntValue("equipmentcount"));
		assertTrue(found.getString("htmlstr").contains(deviceId));
		JSONArray names = JSONArray.parseArray(text("CONSOLE_BYOD_MDM_EQUIPMENT_DEVICENAMES", "term", model));
		assertEquals(deviceId, names.getJSONObject(0).getString("id"));
	}

	@Test
	public void advancedSearchPagesAndFilters() {
		String model = unique("pagemodel");
		for (int i = 0; i < 3; i++) {
			device("user1", model, 2, 1);
		}
		// Five devices share the model: three of user1 built with 2, 1 and two of user2 built with
		// 1, 2.
		device("user2", model, 1, 2);
		device("user2", model, 1, 2);
		// With pages of two, the first page has 2 rows, start 4 holds only the fifth device, and
		// start 5 holds nothing, hence the empty-result text.
		assertEquals(5, advanced("select_devicemodel", model, "pageSize", "2").getIntValue("equipmentcount"));
		assertEquals(2, count(advanced("select_devicemodel", model, "pageSize", "2").getString("htmlstr"), "<tr id="));
		assertEquals(1, count(advanced("select_devicemodel", model, "pageSize", "2", "startNum", "4").getString("htmlstr"), "<tr id="));
		assertTrue(advanced("select_devicemodel", model, "startNum", "5").getString("htmlstr").contains("无数据"));
		// OS filter 2 keeps the three devices built with 2 as third argument; device type filter 2
		// keeps the two built with 2 as fourth argument.
		assertEquals(3, advanced("select_devicemodel", model, "select_ostype", "2").getIntValue("equipmentcount"));
		assertEquals(2, advanced("select_devicemodel", model, "select_devicetype", "2").getIntValue("equipmentcount"));
		// Filtering by user1's organization user id, or by a permission assigned to user1, keeps
		// user1's three devices; a permission with no assignment keeps none.
		String user1 = value("SELECT ID FROM ORGUSER WHERE USERID='user1'");
		assertEquals(3, advanced("select_devicemodel", model, "organizationId", user1).getIntValue("equipmentcount"));
		String perm = unique("perm");
		hostData("INSERT INTO SYSPERMISSIONASSN (ID, PERMISSIONID, ASSNTYPE, ASSIGNMENTID) VALUES (?, ?, 'user', 'user1')", unique("pa"), perm);
		assertEquals(3, advanced("select_devicemodel", model, "policypermissionid", perm).getIntValue("equipmentcount"));
		assertTrue(advanced("select_devicemodel", model, "policypermissionid", perm, "startNum", "4").getString("htmlstr").contains("无数据"));
		assertEquals(0, advanced("select_devicemodel", model, "policypermissionid", unique("perm")).getIntValue("equipmentcount"));
	}

	@Test
	public void closedUserSearchListsDevicesOfClosedUsers() {
		// Creates a closed user; only devices of closed users are listed, so the open user's
		// device is absent.
		String uid = user("Gone", "x", true);
		String deviceId = device(uid, "closedmodel", 2, 1);
		String open = device("user1", "openmodel", 2, 1);
		JSONObject r = json("CONSOLE_BYOD_MDM_EQUIPMENT_LIST_CLOSEDUSERDEVICESEARCH", "UID", "", "select_devicetype", "-1", "select_ostype",
				"-1", "select_devicestatus", "-1", "organizationId", "", "isclose", "1", "startNum", "0", "equipmentpagenow", "1",
				"pageSize", "1000").getJSONObject("data");
		assertTrue(r.getString("htmlstr").contains(deviceId));
		assertFalse(r.getString("htmlstr").contains(open));
		assertTrue(r.getIntValue("equipmentcount") >= 1);
	}

	@Test
	public void deviceTabsAndActions() {
		String model = unique("actmodel");
		String deviceId = device("user1", model, 2, 1);
		String warningId = warning(deviceId, 1, "1", 0, 5);
		String appId = app("On device", "", "notes.apk", "resourceType", "package", "deviceType", "phone", "osType", "android");
		String installId = install(appId, deviceId, "1.0");
		// The tab arguments are reused, and index 5, the tabId value, is swapped for each tab.
		String[] tab = { "appId", deviceId, "warnId", warningId, "tabId", "toolbar-basicinfo" };
		assertTrue(page("CONSOLE_BYOD_MDM_EQUIPMENT_LIST_TAB_PAGE", tab).contains(model));
		tab[5] = "toolbar-applist";
		assertTrue(page("CONSOLE_BYOD_MDM_EQUIPMENT_LIST_TAB_PAGE", tab).contains(appId));
		tab[5] = "toolbar-historyevent";
		assertTrue(page("CONSOLE_BYOD_MDM_EQUIPMENT_LIST_TAB_PAGE", tab).contains("<tr>"));
		tab[5] = "toolbar-policy";
		// The policy tab is only rendered, which still checks that no macro is left unfilled.
		page("CONSOLE_BYOD_MDM_EQUIPMENT_LIST_TAB_PAGE", tab);
		assertEquals("设备不存在！", text("CONSOLE_BYOD_MDM_EQUIPMENT_LIST_TAB_PAGE", "appId", "nodevice", "tabId", "toolbar-basicinfo"));

		// Action 0 sets DEVICESTATUS to 0 and marks the given warning handled; action 1 then sets
		// the status back to 1.
		assertEquals("ok", operate(deviceId, "0", warningId).getString("result"));
		assertEquals("0", value("SELECT DEVICESTATUS FROM MDM_DEVICE WHERE ID=?", deviceId));
		assertEquals("1", value("SELECT HANDLED FROM MDM_WARNING WHERE ID=?", warningId));
		operate(deviceId, "1", "");
		assertEquals("1", value("SELECT DEVICESTATUS FROM MDM_DEVICE WHERE ID=?", deviceId));
		// Actions 2 and 3 queue the LockDevice and ErasePortalData commands that appear in the
		// order check below.
		operate(deviceId, "2", "");
		operate(deviceId, "3", "");
		assertEquals("ok", json("CONSOLE_BYOD_MDM_EQUIPMENTLIST_SAVE_OWNER", "deviceId", deviceId, "opt_selected", "2").getString("result"));
		assertEquals("2", value("SELECT ASSETTYPE FROM MDM_DEVICE WHERE ID=?", deviceId));
		assertEquals("ok", json("CONSOLE_BYOD_MDM_EQUIPMENTLIST_DELETE_APPFROMDEVICELIST", "deviceId", deviceId, "selectedItems", appId,
				"osType", "2").getString("result"));
		// Index 1 holds the policy id, so the second call swaps in an unknown id and gets error.
		String[] install = { "policyId", policy("Policy.mobileconfig", 0, 1), "deviceId", deviceId, "deviceType", "1", "flag", "1" };
		assertEquals("ok", json("CONSOLE_BYOD_MDM_EQUIPMENTLIST_POLICY_INSTALL", install).getString("result"));
		install[1] = "nopolicy";
		assertEquals("error", json("CONSOLE_BYOD_MDM_EQUIPMENTLIST_POLICY_INSTALL", install).getString("result"));
		// Joins the device's queued commands with commas in creation order; get assumes the query
		// returns at least one row.
		assertEquals("LockDevice,ErasePortalData,UninstallApp,InstallPolicy", DBSql.query(
				"SELECT COMMAND FROM MDM_COMMAND WHERE DEVICEUDID=? ORDER BY CREATETIME", (rs, n) -> rs.getString(1), deviceId)
				.stream().reduce((x, y) -> x + "," + y).get());

		// Action 4 unregisters the device and marks its installs uninstalled.
		assertEquals("ok", operate(deviceId, "4", "").getString("result"));
		assertEquals("1", value("SELECT UNREGISTERED FROM MDM_DEVICE WHERE ID=?", deviceId));
		assertEquals("1", value("SELECT UNINSTALLED FROM MAM_INSTALL WHERE ID=?", installId));
		// an iPhone not enrolled in iOS MDM cannot be locked
		assertEquals("warn", operate(device("user1", "iPhone", 1, 1), "2", "").getString("result"));
	}

	@Test
	public void warningPageAndSearchPageAndFilter() {
		// A random number from 100000 to 899999 that tags this test's warnings; n + 1 tags no
		// warning, and n + 2 tags the last one.
		int n = 100000 + (int) (Math.random() * 800000);
		String on = device("user1", unique("warnmodel"), 2, 1);
		String off = device("user1", unique("warnmodel"), 2, 1);
		String w1 = warning(on, 1, "1," + n, 0, -3);
		String w2 = warning(on, 1, "2," + n, 2, 1);
		String w3 = warning(off, 1, "3," + n, 2, 2);
		String other = warning(on, 2, "admin", 0, 3);
		assertTrue(page("CONSOLE_BYOD_MDM_SAFETY_WARNING", "param", "{\"navIndex\":2}").contains(w1));
		// Sets the second device's status to 0 for the deviceStatus filter below.
		operate(off, "0", "");

		// Finds the three warnings tagged with n; a page of two holds w1 and w2, and start 2 holds
		// w3.
		JSONObject first = warnings("-1", "" + n, "-1", "0", "2");
		assertEquals(3, first.getIntValue("warningcount"));
		assertTrue(first.getString("htmlstr").contains(w1) && first.getString("htmlstr").contains(w2));
		JSONObject second = warnings("-1", "" + n, "-1", "2", "2");
		assertTrue(second.getString("htmlstr").contains(w3) && !second.getString("htmlstr").contains(w2));
		// Event status 2 keeps w2 and w3, which were created with 2 as fourth argument; device
		// status 0 keeps only w3, which sits on the device set to 0.
		assertEquals(2, warnings("-1", "" + n, "2", "0", "10").getIntValue("warningcount"));
		assertEquals(1, warnings("0", "" + n, "-1", "0", "10").getIntValue("warningcount"));
		// Warning type 0 finds the warning created with 2 as second argument and not w1.
		String typeTwo = warnings("-1", "0", "-1", "0", "1000").getString("htmlstr");
		assertTrue(typeTwo.contains(other) && !typeTwo.contains(w1));
		assertTrue(warnings("-1", "" + (n + 1), "-1", "0", "10").getString("htmlstr").contains("无数据"));
		// A model containing markup characters must appear escaped in the warning list, never raw.
		warning(device("user1", "A<b>&\"C", 2, 1), 1, "1," + (n + 2), 0, 0);
		String marked = warnings("-1", "" + (n + 2), "-1", "0", "10").getString("htmlstr");
		assertTrue(marked.contains(">A&lt;b&gt;&amp;&quot;C<") && !marked.contains("A<b>"));
	}
}
