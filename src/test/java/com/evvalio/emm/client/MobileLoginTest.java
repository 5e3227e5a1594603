/*
 * Runs the mobile sign-in commands against the server and checks both the answer and the database
 * rows left behind. Each test seeds MDM_DEVICE rows through storeDevice, then sends
 * CLIENT_MOBILE_USER_LOGIN through login or register. register always sends deviceModel and the
 * other device fields, while the bare login calls leave deviceModel out. Device ids come from
 * id(), so no two tests share a device. Tests that add app descriptors, properties or SYSAC rows
 * remove them again in finally blocks.
 */
package com.evvalio.emm.client;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.server.UserContext;
import com.evvalio.bpms.util.DBSql;
import com.evvalio.bpms.util.MD5;
import com.evvalio.bpms.util.UUIDGener;
import com.evvalio.emm.util.AesUtil;
import com.evvalio.sdk.local.SDK;

import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** CLIENT_MOBILE_USER_LOGIN: DeviceRegister when deviceModel is sent, else DeviceLogin. */
public class MobileLoginTest extends ClientTestCase {

	/**
	 * A fresh UUID followed by a fixed suffix; loginMovesA32CharacterIdToItsFullForm builds the
	 * same shape from a bare UUID to get the shorter id.
	 */
	private static String id() {
		return UUIDGener.getUUID() + "0a1b2c3d";
	}

	/**
	 * Puts the twelve base strings first and the caller's pairs after them, so register(uid, id,
	 * "pwd", "x") sends fourteen strings.
	 */
	private static JSONObject register(String uid, String deviceId, String... more) {
		String[] base = { "userid", uid, "deviceBrand", "Acme", "deviceModel", "A2", "deviceId", deviceId, "osName",
				"Android 13", "deviceType", "1" };
		String[] all = new String[base.length + more.length];
		System.arraycopy(base, 0, all, 0, base.length);
		System.arraycopy(more, 0, all, base.length, more.length);
		return login(all);
	}

	/** Before sign-in the client reads whether MDM is on (off in the portal settings here). */
	@Test
	public void portalConfigBeforeSignIn() {
		JSONObject ro = command("CLIENT_MOBILE_PORTAL_CONFIG");
		assertEquals("ok", ro.getString("result"));
		assertEquals(Boolean.FALSE, ro.getJSONObject("data").get("mdmEnabled"));
	}

	@Test
	public void newDeviceEndsInQuotaError() {
		String id = id();
		// The id was never stored, so the device is new; the answer carries the quota message and
		// no MDM_DEVICE row is written.
		JSONObject ro = register("user1", id, "pwd", "123456", "assetType", "2");
		assertEquals("超出移动设备注册数的最大配额", ro.getString("msg"));
		assertEquals("0", value("SELECT COUNT(*) FROM MDM_DEVICE WHERE ID=?", id));
	}

	@Test
	public void storedDeviceRegistersAgainAndLogsIn() {
		String id = id();
		storeDevice(id, "user1", "old", 2, 1, 1, 0);
		// deviceModel is present, which picks the register path, but deviceBrand is missing, so
		// the request stops at the parameter check.
		assertEquals("缺少参数: deviceBrand", login("userid", "user1", "pwd", "123456", "deviceModel", "A2", "deviceId", id,
				"osName", "Android", "deviceType", "1").getString("msg"));
		// A wrong password gives error, and the zero count below shows that the stored model is
		// still "old".
		assertEquals("error", register("user1", id, "pwd", "wrong").getString("result"));
		assertEquals("0", value("SELECT COUNT(*) FROM MDM_DEVICE WHERE ID=? AND DEVICEMODEL='A2'", id));

		// With the right password the row takes the sent model A2 and OS name, and the answer
		// carries the user's name.
		JSONObject ro = register("user1", id, "pwd", "123456", "assetType", "1");
		assertEquals("ok", ro.getString("result"));
		assertEquals("User One", ro.getJSONObject("data").getString("userName"));
		assertEquals("1", value("SELECT COUNT(*) FROM MDM_DEVICE WHERE ID=? AND DEVICEMODEL='A2' AND OSNAME='Android 13'", id));

		assertEquals("缺少参数: pwd", login("userid", "user1", "deviceType", "1", "deviceId", id).getString("msg"));
		assertEquals("error", login("userid", "user1", "pwd", "bad", "deviceType", "1", "deviceId", id).getString("result"));
		// The sid in the answer must resolve to a user1 session, and phoneNumber and root are
		// written to PHONENUMBER and ROOTED=1.
		ro = login("userid", "user1", "pwd", "123456", "deviceType", "1", "deviceId", id, "phoneNumber", "555", "root", "true");
		assertEquals("user1", UserContext.fromSessionId(ro.getJSONObject("data").getString("sid")).getUID());
		assertEquals("1", value("SELECT COUNT(*) FROM MDM_DEVICE WHERE ID=? AND PHONENUMBER='555' AND ROOTED=1", id));
	}

	/** A home configuration of the helper app that is not JSON is left out of the sign-in's answer. */
	@Test
	public void helperHomeConfigThatIsNotJsonIsSkipped() {
		String helper = "com.evvalio.apps.byod.helper", id = id();
		// Installs a helper app with an empty descriptor and gives it a homeConfig that does not
		// parse as JSON; the finally block clears the property and uninstalls the app.
		AppsAPIManager.writeDescriptor(helper, new Properties());
		SDK.getAppAPI().setProperty(helper, "homeConfig", "{home");
		storeDevice(id, "user1", "m", 2, 1, 1, 0);
		try {
			JSONObject ro = login("userid", "user1", "pwd", "123456", "deviceType", "1", "deviceId", id);
			assertEquals("ok", ro.getString("result"));
			assertFalse(ro.getJSONObject("data").containsKey("homeConfig"));
		} finally {
			SDK.getAppAPI().setProperty(helper, "homeConfig", "");
			AppsAPIManager.getInstance().uninstall(AppsAPIManager.getInstance().getAppContext(helper));
		}
	}

	@Test
	public void portalAccessListRefusesUnlistedUser() {
		String one = id(), two = id(), entry = unique("ac");
		storeDevice(one, "user1", "m", 2, 1, 1, 0);
		storeDevice(two, "user2", "m", 2, 1, 1, 0);
		// Grants the mobile portal to user2 alone, so user1 gets errorCode 403 while user2 signs
		// in; the row is deleted in finally so later tests keep open access.
		hostData("INSERT INTO SYSAC (ID, RESOURCETYPE, RESOURCEID, ACCESSTYPE, ASSNTYPE, ASSIGNMENTID)"
				+ " VALUES (?, 'platform.mobileportal', 'mobileportal', 0, 'user', 'user2')", entry);
		try {
			assertEquals("403", login("userid", "user1", "pwd", "123456", "deviceType", "1", "deviceId", one).getString("errorCode"));
			assertEquals("ok", login("userid", "user2", "pwd", "123456", "deviceType", "1", "deviceId", two).getString("result"));
		} finally {
			hostData("DELETE FROM SYSAC WHERE ID=?", entry);
		}
	}

	@Test
	public void loginMovesA32CharacterIdToItsFullForm() throws Exception {
		// old is the bare UUID and id is the UUID with the suffix; the device and its rows in five
		// tables are stored under old.
		String old = UUIDGener.getUUID();
		String id = old + "0a1b2c3d";
		storeDevice(old, "user2", "old", 2, 1, 1, 0);
		String appId = installApp("<resourceType>h5url</resourceType><deviceType>universal</deviceType><ssoType>sid</ssoType>"
				+ "<resourceURI>https://h5.test/</resourceURI>", null, null);
		String[] tables = { "MDM_WARNING", "MDM_HANDLELOG", "MAM_INSTALL", "MAM_UPDATE", "MAM_APPUSE" };
		for (String table : tables) {
			DBSql.update("INSERT INTO " + table + " (ID, DEVICEID) VALUES (?, ?)", UUIDGener.getUUID(), old);
		}
		// Points the MAM_INSTALL row at the installed app and marks it not uninstalled, so the app
		// shows up in installedApps after the move.
		DBSql.update("UPDATE MAM_INSTALL SET APPID=?, UNINSTALLED=0 WHERE DEVICEID=?", appId, old);

		// Signing in with the longer id moves the device and every table's row to it, so each
		// table has one row under id and MDM_DEVICE has none under old.
		JSONObject ro = login("userid", "user2", "pwd", "123456", "deviceType", "1", "deviceId", id, "phoneNumber", "777");
		assertEquals(appId, ro.getJSONObject("data").getJSONArray("installedApps").getJSONObject(0).getString("appId"));
		assertEquals("1", value("SELECT COUNT(*) FROM MDM_DEVICE WHERE ID=? AND PHONENUMBER='777'", id));
		for (String table : tables) {
			assertEquals(table, "1", value("SELECT COUNT(*) FROM " + table + " WHERE DEVICEID=?", id));
		}
		assertEquals("0", value("SELECT COUNT(*) FROM MDM_DEVICE WHERE ID=?", old));
	}

	@Test
	public void companyDeviceGoesToTheNewUserAndPersonalOneWarns() {
		String company = id();
		// Differs from the personal device below only in the fifth argument, 2 instead of 1; with
		// it, user2's register takes the device over, keeps user1 as REGISTERUSERID and logs a
		// handle entry for user2.
		storeDevice(company, "user1", "old", 2, 1, 2, 0);
		JSONObject ro = register("user2", company, "pwd", "123456");
		assertEquals("User Two", ro.getJSONObject("data").getString("userName"));
		assertEquals("1", value("SELECT COUNT(*) FROM MDM_DEVICE WHERE ID=? AND USERID='user2' AND REGISTERUSERID='user1'", company));
		assertEquals("1", value("SELECT COUNT(*) FROM MDM_HANDLELOG WHERE DEVICEID=? AND HANDLETYPE=9 AND USERID='user2'", company));

		String personal = id();
		storeDevice(personal, "user1", "old", 2, 1, 1, 0);
		// user2 tries both register and login on user1's personal device, and both are refused
		// with this text; each attempt adds one warning, hence the count of 2, and the owner stays
		// user1.
		String taken = "本设备已被他人注册，设备被注销后您才能使用。";
		assertEquals(taken, register("user2", personal, "pwd", "123456").getString("msg"));
		assertEquals(taken, login("userid", "user2", "pwd", "123456", "deviceType", "1", "deviceId", personal).getString("msg"));
		assertEquals("2", value("SELECT COUNT(*) FROM MDM_WARNING WHERE DEVICEID=? AND WARNTYPE=2 AND WARNMSG='user2'", personal));
		assertEquals("1", value("SELECT COUNT(*) FROM MDM_DEVICE WHERE ID=? AND USERID='user1'", personal));
	}

	@Test
	public void encryptedPasswordIsDecryptedWithTheUserOrOldUserKey() throws Exception {
		String id = id();
		storeDevice(id, "user1", "old", 2, 1, 1, 0);
		// Characters 8 to 23 of the double digest of the user id written twice, sixteen in all;
		// enpwd is decrypted with this key, or with the key built from oldUid when oldUid is sent.
		String key = MD5.toDigestUTF8(MD5.toDigestUTF8("user1user1")).substring(8, 24);
		assertEquals("ok", register("user1", id, "enpwd", AesUtil.encrypt("123456", key)).getString("result"));
		String oldKey = MD5.toDigestUTF8(MD5.toDigestUTF8("adminadmin")).substring(8, 24);
		assertEquals("ok", register("user1", id, "oldUid", "admin", "enpwd", AesUtil.encrypt("123456", oldKey)).getString("result"));
		// This decrypts cleanly but to the wrong password, so the result is error; text that is
		// not a cipher gives the decryption message instead.
		assertEquals("error", register("user1", id, "enpwd", AesUtil.encrypt("654321", key)).getString("result"));
		assertEquals("密码解密异常", register("user1", id, "enpwd", "notbase64cipher").getString("msg"));
	}
}
