/*
 * Tests the recommended-app console handlers end to end. Two Android phone apps are added, and
 * each response is then searched with `before` to check which apps it lists and in what order.
 * After that, one app is moved down and up by its recommend-row id, then deleted, which returns it
 * to the list of apps offered for adding. The second test adds an iOS app and finds it on the list
 * page and in the grid data.
 */
package com.evvalio.emm.console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

/** Console job of the recommended apps: add, list, search, move and delete. */
public class RecommendConsoleTest extends ConsoleTestCase {

	/**
	 * Returns the id that `app` gives back; that id is later sent as `appIds` and matched against
	 * `APPID` in `MAM_RECOMMEND_APP`.
	 */
	private static String androidPhoneApp(String name) {
		return app(name, "", "notes.apk", "resourceType", "package", "deviceType", "phone", "osType", "android");
	}

	/** True when the first app's row comes before the second one's. */
	private static boolean before(String html, String first, String second) {
		// The `>= 0` check is needed because a missing `first` gives -1, which would sort before
		// anything. A missing `second` also gives -1, so the test fails then too. Example: `first`
		// at 10 and `second` at 40 gives true, while `first` at 10 and `second` absent gives
		// false.
		return html.indexOf(first) >= 0 && html.indexOf(first) < html.indexOf(second);
	}

	@Test
	public void addsListsMovesAndDeletesRecommendedApps() {
		String a = androidPhoneApp("Rec A");
		String b = androidPhoneApp("Rec B");
		// The add page uses `deviceType` 1 and `osType` 2, and the search pages send the same pair
		// as `se` 1 and `os` 2.
		String addPage = page("CONSOLE_BYOD_MAM_NECESSARYAPP_ADD_PAGE", "deviceType", "1", "osType", "2");
		assertTrue(addPage.contains(a) && addPage.contains(b));
		// The ids are joined with a comma in the order a then b, and the returned `htmlList` keeps
		// that order.
		JSONObject added = json("console_byod_mam_necessary_add_app", "appIds", a + "," + b, "deviceType", "1", "osType", "2");
		assertEquals("ok", added.getJSONObject("data").getString("result"));
		assertTrue(before(added.getJSONObject("data").getString("htmlList"), a, b));
		assertTrue(before(text("CONSOLE_BYOD_MAM_NECESSARYAPP_LIST_SEARCH", "os", "2", "se", "1"), a, b));
		// recommended apps are no longer offered for adding
		assertFalse(text("CONSOLE_BYOD_MAM_NECESSARYAPP_LIST_SEARCH_ADD", "add_os", "2", "add_se", "1").contains(a));

		// Move and delete take the recommend row's own `ID`, not the app id.
		String idA = value("SELECT ID FROM MAM_RECOMMEND_APP WHERE APPID=?", a);
		// The same parameter array serves both the down move and the up move.
		String[] move = { "id", idA, "osType", "2", "deviceType", "1" };
		// Moving a down puts b first, and the up move that follows restores a before b.
		assertTrue(before(text("CONSOLE_BYOD_MAM_APPLICATION_LIST_ARRORDOWN", move), b, a));
		assertTrue(before(text("CONSOLE_BYOD_MAM_APPLICATION_LIST_ARRORUP", move), a, b));

		// Delete answers with the remaining list, so b must still be in it.
		String left = text("CONSOLE_BYOD_MAM_APPLICATION_LIST_DELETE", "id", idA, "os", "2", "se", "1");
		assertTrue(!left.contains(a) && left.contains(b));
		// Once a is deleted it is offered for adding again, while b, still recommended, is not.
		String offered = text("CONSOLE_BYOD_MAM_NECESSARYAPP_LIST_SEARCH_ADD", "add_os", "2", "add_se", "1");
		assertTrue(offered.contains(a) && !offered.contains(b));
		// `os` 3 has no recommendations here, so the search returns its empty-result text.
		assertTrue(text("CONSOLE_BYOD_MAM_NECESSARYAPP_LIST_SEARCH", "os", "3", "se", "1").contains("无数据"));
	}

	@Test
	public void listPageAndGridShowTheIPhoneRecommendations() {
		// An `.ipa` phone app with `osType` iOS, added below with `osType` 1.
		String ios = app("Rec iOS", "", "survey.ipa", "resourceType", "package", "deviceType", "phone", "osType", "iOS");
		json("console_byod_mam_necessary_add_app", "appIds", ios, "deviceType", "1", "osType", "1");
		// The list page names each app's details element by the id with dots turned into
		// underscores plus `_appdetails`, so an id "x.y" gives "x_y_appdetails".
		assertTrue(page("CONSOLE_BYOD_MAM_NECESSARYAPPLICATION_LIST", "param", "undefined")
				.contains(ios.replace('.', '_') + "_appdetails"));
		assertTrue(json("CONSOLE_BYOD_MAM_NECESSARYAPPLICATION_LIST_GRIDEDATA").getJSONObject("data").getString("html").contains(ios));
	}
}
