/*
 * Exercises the console's app package jobs against a running server, signed in as the
 * administrator through ConsoleTestCase. Each package is first written under a unique key in the
 * tmp repository, where an upload would leave it, and is then parsed. Apps are created, edited,
 * suspended, restarted and uninstalled, and each step is checked through later commands, the app
 * descriptor or database rows. The iOS tests also read the over-the-air link and the plist
 * manifest that the device side fetches.
 */
package com.evvalio.emm.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

import xmlwise.Plist;

/** Console jobs of app packages: parse and create, edit, id check, lifecycle, over-the-air install. */
public class AppCreateTest extends ConsoleTestCase {

	/** Puts the package where the host's upload puts it (tmp repository, group mobile, the key); parses it. */
	private JSONObject upload(String resource, String key) throws IOException {
		// The parse command finds the file only by repository, group, key and file name, so the
		// write must come first; the answer nests the parsed fields under data.data.
		write(storeFile("tmp", "mobile", key, resource), resourceBytes(resource));
		return json("CONSOLE_BYOD_MAM_APPLICATION_ADD_PARSERFILE", "filename", resource, "key", key)
				.getJSONObject("data").getJSONObject("data");
	}

	/** The width of the image in the tmp repository. */
	private static int width(String group, String fileValue, String fileName) throws IOException {
		// Reads an icon that the parse step extracted; the tests compare its pixel width with the
		// size in its file name.
		return ImageIO.read(storeFile("tmp", group, fileValue, fileName)).getWidth();
	}

	@Test
	public void parsesApkAndIpaIntoIdsVersionsAndIcons() throws IOException {
		String key = unique("k");
		JSONObject apk = upload("notes.apk", key);
		assertEquals("Notes", apk.getString("label"));
		assertEquals("com.test.console.notes", apk.getString("packagename"));
		assertEquals("1.2.0", apk.getString("version"));
		assertEquals("[\"android.hardware.camera\"]", apk.getString("feature"));
		assertTrue(apk.getString("icon16url").contains("fileName=icon16.png"));
		assertEquals(16, width("appicon", key, "icon16.png"));
		// Info.plist in the binary form, icon named by CFBundleIcons
		String ipaKey = unique("k");
		JSONObject ipa = upload("survey.ipa", ipaKey);
		assertEquals("com.test.console.survey", ipa.getString("CFBundleIdentifier"));
		assertEquals("21", ipa.getString("CFBundleVersion"));
		assertEquals(96, width("appicon", ipaKey, "icon96.png"));
		assertEquals(64, width("appicon", ipaKey, "icon64.png"));
		// A file name never written under the key parses to an empty object, not to an error.
		assertEquals("{}", json("CONSOLE_BYOD_MAM_APPLICATION_ADD_PARSERFILE", "filename", "none.apk", "key", key)
				.getJSONObject("data").getString("data"));
	}

	@Test
	public void createsEditsAndChecksTheId() throws Exception {
		String key = unique("k");
		upload("survey.ipa", key);
		String appId = unique("com.test.created.");
		// Answers ok while the id is unused; after the create, the same check answers warn.
		assertEquals("ok", json("CONSOLE_BYOD_MAM_APPLICATION_APPID_ISREPEAT", "appId", appId).getString("result"));
		JSONObject props = new JSONObject();
		props.put("appId", appId);
		// uuid is the key the package was uploaded under, which ties the new app to that parsed
		// .ipa.
		props.put("uuid", key);
		props.put("name", appId);
		props.put("resourceType", "package");
		props.put("deviceType", "phone");
		props.put("osType", "iOS");
		props.put("ssoType", "sid");
		props.put("realAppId", "com.test.console.survey");
		props.put("realVersion", "2.1.0");
		String[] save = { "appPropertyJson", props.toString(), "appfileupload", "survey.ipa", "icon96name", "", "icon64name", "",
				"icon16name", "", "iconsrc", "" };
		assertEquals("ok", json("CONSOLE_BYOD_MAM_APPLICATION_ADD_NEWAPP_SAVE", save).getString("result"));
		File dir = AppsAPIManager.appDir(appId);
		assertEquals(96, ImageIO.read(new File(dir, "icon96.png")).getWidth());
		assertTrue(AppsAPIManager.getInstance().isActive(appId));
		// the package reaches the app's folder a moment after the create, and is offered from then on
		String manifest = "";
		// The package reaches the app folder only after the save returns, so the manifest is
		// polled up to 50 times, 100 ms apart (about five seconds), until it is no longer empty.
		for (int i = 0; i < 50 && manifest.isEmpty(); i++) {
			Thread.sleep(100);
			manifest = text("PORTAL_BYOD_MDM_IOS_PLIST", "fileName", appId + ".plist");
		}
		assertTrue(manifest, manifest.contains("/apps/" + appId + "/mobile/survey.ipa"));
		JSONArray listed = aslp("ListApp", sid, "osType", 1, "deviceType", 1, "order", 1, "key", appId).getJSONObject("data")
				.getJSONArray("apps");
		// Once the manifest exists, the app list offers the iOS app through an itms-services link.
		assertTrue(listed.getJSONObject(0).getString("downloadUrl").startsWith("itms-services://"));
		assertEquals("warn", json("CONSOLE_BYOD_MAM_APPLICATION_APPID_ISREPEAT", "appId", appId).getString("result"));
		// Saving the same properties again fails because the app id is now taken.
		assertEquals("error", json("CONSOLE_BYOD_MAM_APPLICATION_ADD_NEWAPP_SAVE", save).getString("result"));

		JSONObject edit = json("CONSOLE_BYOD_MAM_APPLICATION_EDIT_NEWAPP_SAVE", "appId", appId, "elements", "{\"description\":\"Edited\"}",
				"appfileupload", "", "icon96name", "", "icon64name", "", "icon16name", "");
		assertTrue(edit.getJSONObject("data").getString("appHtml").contains("Edited"));
		assertEquals("Edited", AppsAPIManager.readDescriptor(appId).getProperty("description"));
		// Editing an app id that was never installed answers error.
		assertEquals("error", json("CONSOLE_BYOD_MAM_APPLICATION_EDIT_NEWAPP_SAVE", "appId", unique("no.app."), "elements", "{}")
				.getString("result"));
	}

	@Test
	public void suspendsStartsAndUninstallsAnApp() {
		String appId = app("Cycled", "", "notes.apk", "resourceType", "package", "deviceType", "phone", "osType", "android");
		String installId = install(appId, device("user1", "cyclemodel", 2, 1), "1.0");
		assertEquals("ok", json("CONSOLE_BYOD_MAM_APPLICATION_LIST_NEW_SUSPENDAPP", "appId", appId).getString("result"));
		assertFalse(AppsAPIManager.getInstance().isActive(appId));
		String grid = json("CONSOLE_BYOD_MAM_APPLICATION_LIST_GRIDEDATA").getJSONObject("data").getString("html");
		// Grid rows are keyed by the app id with dots turned into underscores; the row is cut at
		// its first closing tag so that the status check cannot match another app's row.
		String row = grid.substring(grid.indexOf("<tr id='" + appId.replace(".", "_") + "'>"));
		row = row.substring(0, row.indexOf("</tr>"));
		assertTrue(row, row.contains("Stopped"));
		assertEquals("ok", json("CONSOLE_BYOD_MAM_APPLICATION_LIST_NEW_STARTAPP", "appId", appId).getString("result"));
		assertTrue(AppsAPIManager.getInstance().isActive(appId));
		assertEquals("ok", json("CONSOLE_BYOD_MAM_APPLICATION_LIST_NEW_UNINSTALL", "appId", appId).getString("result"));
		// After uninstall, the app context is gone and the device's install row is marked
		// UNINSTALLED=1, yet the id check still answers warn.
		assertNull(AppsAPIManager.getInstance().getAppContext(appId));
		assertEquals("1", value("SELECT UNINSTALLED FROM MAM_INSTALL WHERE ID=?", installId));
		assertEquals("warn", json("CONSOLE_BYOD_MAM_APPLICATION_APPID_ISREPEAT", "appId", appId).getString("result"));
		// The platform app cannot be suspended; the refusal comes as status fail inside data, not
		// as the result field.
		JSONObject refused = json("CONSOLE_BYOD_MAM_APPLICATION_LIST_NEW_SUSPENDAPP", "appId", "_bpm.platform");
		assertEquals("fail", refused.getJSONObject("data").getString("status"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void overTheAirPageAndManifestOfAnIpaApp() throws Exception {
		String appId = app("Survey", "", "survey.ipa", "resourceType", "package", "deviceType", "phone", "osType", "iOS",
				"realAppId", "com.test.console.survey", "realVersion", "2.1.0");
		String link = text("PORTAL_BYOD_MDM_IOS_OTA", "appId", appId);
		// The link escapes its query separators as &amp; and points at the plist command with the
		// admin session and the app's file name.
		assertTrue(link, link.startsWith("<a href=\"itms-services://?action=download-manifest&amp;url=")
				&& link.contains("cmd=PORTAL_BYOD_MDM_IOS_PLIST&amp;sid=" + sid + "&amp;fileName=" + appId + ".plist"));
		// Walks the structure that Plist.fromXml returns: items is a list of dictionaries, and the
		// first asset of the first item holds the package URL.
		Map<String, Object> item = (Map<String, Object>) ((List<Object>) Plist.fromXml(
				text("PORTAL_BYOD_MDM_IOS_PLIST", "fileName", appId + ".plist")).get("items")).get(0);
		Map<String, Object> asset = (Map<String, Object>) ((List<Object>) item.get("assets")).get(0);
		assertTrue(((String) asset.get("url")).endsWith("/apps/" + appId + "/mobile/survey.ipa"));
		assertEquals("com.test.console.survey", ((Map<String, Object>) item.get("metadata")).get("bundle-identifier"));
		// an app without an .ipa has no manifest
		String apk = app("Droid", "", "notes.apk", "resourceType", "package", "deviceType", "phone", "osType", "android");
		// The android app has no .ipa, so its manifest text is empty.
		assertEquals("", text("PORTAL_BYOD_MDM_IOS_PLIST", "fileName", apk + ".plist"));
	}
}
