/*
 * Tests the client app and policy services through aslp, called as user1 or user2. Apps come from
 * installApp, and install counts from install. The store may hold other apps, so each result is
 * filtered to the test's own ids with appIds before order is compared. Navigation and permission
 * rows are inserted with hostData, and the SYSNAV rows are deleted in finally so other tests do
 * not see extra menu entries. Policies are written as files in the store and registered with
 * policy(), whose last argument decides whether they are listed.
 */
package com.evvalio.emm.client;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.emm.mam.dao.RecommendAppDao;
import com.evvalio.emm.mam.model.RecommendAppModel;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The client's app and policy services: ListApp, ListWebApp, RecommendApp, WebAppNavigation, Policy, PolicyList. */
public class ClientServicesTest extends ClientTestCase {
	private static final String SSO = "<ssoType>sid</ssoType>";
	/**
	 * An H5 app with the universal device type, so it appears in both the phone and the pad lists
	 * unless deviceTypeRestrict is set.
	 */
	private static final String H5 = "<resourceType>h5url</resourceType><deviceType>universal</deviceType>" + SSO
			+ "<resourceURI>https://h5.test/</resourceURI>";

	/**
	 * Records n installs of the app; install counts set the order of the order 1 and hot lists.
	 */
	private static void installs(String appId, int n) {
		for (int i = 0; i < n; i++) {
			install(appId, "f5", "1.0");
		}
	}

	/**
	 * Runs ListApp as user1 and keeps only the ids in mine, in the order the service returned
	 * them.
	 */
	private static List<String> list(List<String> mine, Object... nameValues) {
		JSONObject ro = aslp("ListApp", sid("user1", "123456"), nameValues);
		return appIds(ro.getJSONObject("data").getJSONArray("apps"), mine);
	}

	@Test
	public void phoneListIsOrderedByInstallsOrByUpdateDate() throws Exception {
		// The iOS package and the pad app are created but never appear in the phone lists checked
		// below.
		String a = installApp("<resourceType>package</resourceType><deviceType>phone</deviceType><osType>android</osType>" + SSO
				+ "<realVersion>2.1.0</realVersion>", "a.apk", new byte[100], "installDate=2026-01-01");
		String b = installApp("<resourceType>weex</resourceType><deviceType>phone</deviceType>" + SSO
				+ "<resourceURI>../apps/x/index.js</resourceURI>", null, null, "installDate=2026-03-01", "name=Notes f5");
		String c = installApp(H5, null, null, "installDate=2026-02-01", "upgradeDate=2026-06-01");
		String ios = installApp("<resourceType>package</resourceType><deviceType>phone</deviceType><osType>iOS</osType>" + SSO, "i.ipa",
				new byte[100]);
		String pad = installApp("<resourceType>h5url</resourceType><deviceType>pad</deviceType>" + SSO, null, null);
		installs(b, 3);
		installs(c, 2);
		installs(a, 1);
		List<String> mine = Arrays.asList(a, b, c, ios, pad);
		// Order 1 sorts by install count: b has 3, c has 2 and a has 1, giving b, c, a.
		assertEquals(Arrays.asList(b, c, a), list(mine, "osType", 2, "deviceType", 1, "order", 1));
		// Order 2 sorts by the latest date: c's upgrade date is later than b's install date, which
		// is later than a's, giving c, b, a.
		assertEquals(Arrays.asList(c, b, a), list(mine, "osType", 2, "deviceType", 1, "order", 2));
		assertEquals(Arrays.asList(b), list(mine, "osType", 2, "deviceType", 1, "order", 2, "key", "Notes f5"));
		// restricted: only apps made for phones, no universal one
		assertEquals(Arrays.asList(b, a), list(mine, "osType", 2, "deviceType", 1, "order", 1, "deviceTypeRestrict", true));

		// Searching with a's id as the key finds a itself. Its download URL points at the uploaded
		// file under apps/<id>/mobile, and its version comes from realVersion.
		JSONObject entry = aslp("ListApp", sid("user1", "123456"), "osType", 2, "deviceType", 1, "order", 1, "key", a)
				.getJSONObject("data").getJSONArray("apps").getJSONObject(0);
		assertTrue(entry.getString("downloadUrl").endsWith("/apps/" + a + "/mobile/a.apk"));
		assertEquals("2.1.0", entry.getString("version"));
	}

	@Test
	public void padListTakesHotOrLatestFromTheMenu() throws Exception {
		String e = installApp("<resourceType>package</resourceType><deviceType>pad</deviceType><osType>iOS</osType>" + SSO, "e.ipa",
				new byte[100], "installDate=2026-01-15", "name=Pad e f5");
		String f = installApp("<resourceType>h5plus</resourceType><deviceType>pad</deviceType>" + SSO, "f.zip", new byte[100],
				"installDate=2026-04-01", "name=Pad f f5");
		String g = installApp(H5, null, null, "installDate=2026-02-01", "upgradeDate=2026-06-01");
		// The install counts are g 3, e 2 and f 1, so the hot list is g, e, f.
		installs(g, 3);
		installs(e, 2);
		installs(f, 1);
		List<String> mine = Arrays.asList(e, f, g);
		// "order" is not read for pads: the menu entry chooses
		assertEquals(Arrays.asList(g, e, f), list(mine, "osType", 1, "deviceType", 2, "order", 2));
		assertEquals(Arrays.asList(g, e, f), list(mine, "osType", 1, "deviceType", 2, "order", 2, "navId", "hot"));
		// Latest puts g first because its upgrade date is the newest date, then f before e by
		// install date.
		assertEquals(Arrays.asList(g, f, e), list(mine, "osType", 1, "deviceType", 2, "order", 1, "navId", "latest"));
		// Restricting to pad apps drops the universal g.
		assertEquals(Arrays.asList(f, e), list(mine, "osType", 1, "deviceType", 2, "order", 1, "navId", "latest",
				"deviceTypeRestrict", true));
		assertEquals(Arrays.asList(f), list(mine, "osType", 1, "deviceType", 2, "order", 1, "navId", "hot", "key", "Pad f f5"));

		JSONArray apps = aslp("ListApp", sid("user1", "123456"), "osType", 1, "deviceType", 2, "order", 1, "key", "f5")
				.getJSONObject("data").getJSONArray("apps");
		for (int i = 0; i < apps.size(); i++) {
			// only the .ipa is installed over the air, not the H5+ package
			String appId = apps.getJSONObject(i).getString("appId");
			if (mine.contains(appId)) {
				assertEquals(appId.equals(e), apps.getJSONObject(i).getString("downloadUrl").startsWith("itms-services://"));
			}
		}
	}

	@Test
	public void webListRecommendationsAndMenu() throws Exception {
		String h = installApp(H5, null, null);
		String n = installApp("<resourceType>package</resourceType><deviceType>phone</deviceType><osType>android</osType>" + SSO, "n.apk",
				new byte[100]);
		String sid = sid("user1", "123456");
		List<String> mine = Arrays.asList(h, n);
		JSONArray web = aslp("ListWebApp", sid).getJSONObject("data").getJSONArray("apps");
		// The web list holds the H5 app but not the Android package.
		assertEquals(Arrays.asList(h), appIds(web, mine));

		// orderIndex counts down from 1000, so n gets 1000 and h gets 999. The expected list h, n
		// shows that the lower index comes first.
		int order = 1000;
		for (String appId : new String[] { n, h }) {
			RecommendAppModel r = new RecommendAppModel();
			r.setId(unique("r"));
			r.setAppId(appId);
			r.setOsType(2);
			r.setDeviceType(1);
			r.setOrderIndex(order--);
			new RecommendAppDao().insert(r);
		}
		JSONArray recommended = aslp("RecommendApp", sid, "osType", 2, "deviceType", 1).getJSONObject("data").getJSONArray("apps");
		assertEquals(Arrays.asList(h, n), appIds(recommended, mine));

		JSONArray systems = aslp("WebAppNavigation", sid, "osType", 2, "deviceType", 1).getJSONObject("data").getJSONArray("systems");
		assertEquals("hot", systems.getJSONObject(0).getString("id"));
		assertEquals("latest", systems.getJSONObject(1).getString("id"));

		// a search key or a menu narrows the web list
		String h2 = installApp(H5, null, null), system = unique("nav"), directory = unique("nav");
		List<String> both = Arrays.asList(h, h2);
		assertEquals(Arrays.asList(h2), appIds(aslp("ListWebApp", sid, "key", h2).getJSONObject("data").getJSONArray("apps"), both));
		String nav = "INSERT INTO SYSNAV (ID, PARENTID, NAVNAME, URL, APPID) VALUES (?, ?, ?, ?, ?)";
		hostData(nav, system, null, "Office", null, null);
		hostData(nav, directory, system, "Web", "./w?cmd=WEB", h);
		try {
			assertEquals(Arrays.asList(h), appIds(aslp("ListWebApp", sid, "navId", system).getJSONObject("data").getJSONArray("apps"), both));
		} finally {
			hostData("DELETE FROM SYSNAV WHERE ID IN (?, ?)", system, directory);
		}
	}

	@Test
	public void policiesPointAtTheirFileInTheStore() throws Exception {
		// Both policies point at the same empty plist file with version 3; only the last argument
		// differs.
		String name = unique("policy") + ".mobileconfig";
		File file = storeFile("mobileportal", "mobile", "policy", name);
		write(file, "<plist version=\"1.0\"><dict/></plist>");
		String on = policy(name, 3, 1);
		String off = policy(name, 3, 0);
		String sid = sid("user1", "123456");

		JSONArray policies = aslp("PolicyList", sid, "deviceId", "d").getJSONObject("data").getJSONArray("policies");
		// Counts the entries for the enabled policy, which must be exactly one; the switched-off
		// policy must never appear.
		int found = 0;
		for (int i = 0; i < policies.size(); i++) {
			JSONObject p = policies.getJSONObject(i);
			assertTrue(!off.equals(p.getString("id")));
			if (on.equals(p.getString("id"))) {
				found++;
				assertEquals("3", p.getString("version"));
				// lastModified must equal the file's modification time in the store.
				assertEquals(file.lastModified(), p.getLongValue("lastModified"));
			}
		}
		assertEquals(1, found);

		JSONObject p = aslp("Policy", sid, "deviceId", "d", "policyId", on).getJSONObject("data").getJSONObject("policy");
		// The URL must end with the store download route, naming the repository, app, group, file
		// value and the policy file name.
		assertTrue(p.getString("url").endsWith("/r/df?repository=mobileportal&appId=_bpm.platform&groupValue=mobile"
				+ "&fileValue=policy&fileName=" + name));
		assertEquals("无该策略或者无权限获取该策略", aslp("Policy", sid, "deviceId", "d", "policyId", off).getString("msg"));
	}

	/** A guarded app and a guarded policy are listed and served only to a holder of the permission. */
	@Test
	public void guardedAppAndPolicyOnlyForHolders() throws Exception {
		// Both the app and the policy are guarded by one permission that is assigned only to
		// user2. user1 must neither see nor fetch them, and user2 must see both.
		String app = installApp(H5, null, null);
		String name = unique("policy") + ".mobileconfig";
		write(storeFile("mobileportal", "mobile", "policy", name), "<plist version=\"1.0\"><dict/></plist>");
		String policy = policy(name, 1, 1);
		String perm = unique("perm");
		String guard = "INSERT INTO SYSPERMISSIONLIST (ID, PERMISSIONID, RESOURCETYPE, RESOURCEID) VALUES (?, ?, ?, ?)";
		hostData(guard, unique("pl"), perm, "mobile.app", app);
		hostData(guard, unique("pl"), perm, "mobile.policy", policy);
		hostData("INSERT INTO SYSPERMISSIONASSN (ID, PERMISSIONID, ASSNTYPE, ASSIGNMENTID) VALUES (?, ?, 'user', 'user2')", unique("pa"), perm);
		for (String uid : new String[] { "user1", "user2" }) {
			String sid = sid(uid, "123456");
			boolean holder = uid.equals("user2");
			assertEquals(holder, aslp("ListApp", sid, "osType", 2, "deviceType", 1, "order", 1).getString("data").contains(app));
			assertEquals(holder, aslp("ListWebApp", sid).getString("data").contains(app));
			assertEquals(holder, aslp("PolicyList", sid, "deviceId", "d").getString("data").contains(policy));
			assertEquals(holder, "ok".equals(aslp("Policy", sid, "deviceId", "d", "policyId", policy).getString("result")));
		}
	}

	/** A navigation system with a directory is a menu entry, and the pad list of that menu holds the directory's app. */
	@Test
	public void navigationSystemReachesMenuAndPadList() throws Exception {
		// Of the two systems inserted, only the one with a directory becomes a menu entry.
		String app = installApp(null, null, null);
		String system = unique("nav"), empty = unique("nav"), directory = unique("nav");
		String nav = "INSERT INTO SYSNAV (ID, PARENTID, NAVNAME, URL, APPID) VALUES (?, ?, ?, ?, ?)";
		hostData(nav, system, null, "Office", null, null);
		hostData(nav, empty, null, "Empty", null, null);
		hostData(nav, directory, system, "Notes", "./w?cmd=NOTES", app);
		try {
			String sid = sid("user1", "123456");
			String systems = aslp("WebAppNavigation", sid, "osType", 2, "deviceType", 2).getString("data");
			assertTrue(systems.contains(system));
			assertFalse(systems.contains(empty));
			JSONArray apps = aslp("ListApp", sid, "osType", 2, "deviceType", 2, "order", 1, "navId", system).getJSONObject("data")
					.getJSONArray("apps");
			assertEquals(1, apps.size());
			// The pad list of a menu returns the directory as its entry: appId is the directory id
			// and functionId is the app id. The download URL is the directory's relative URL under
			// /r.
			assertEquals(directory, apps.getJSONObject(0).getString("appId"));
			assertEquals(app, apps.getJSONObject(0).getString("functionId"));
			assertTrue(apps.getJSONObject(0).getString("downloadUrl").endsWith("/r/w?cmd=NOTES"));
		} finally {
			hostData("DELETE FROM SYSNAV WHERE ID IN (?, ?, ?)", system, empty, directory);
		}
	}
}
