package com.evvalio.emm.ios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.emm.commons.DeviceControl;
import com.evvalio.emm.mam.apps.MobileAppsResource;

import org.junit.Test;

/** The services of the mobile client that issue or close device commands. */
public class IosAslpTest extends IosTestCase {
	/**
	 * "1" means the install was dropped and "0" means it is kept.
	 */
	private static final String UNINSTALLED = "SELECT UNINSTALLED FROM MAM_INSTALL WHERE DEVICEID=? AND APPID=?";

	/**
	 * A client's answer closes its command (2): an Android install-policy records the install at the
	 * policy's version, an uninstall-app the uninstall. An iOS remove-application keeps the install
	 * of a package app, and drops that of an app gone from the server.
	 */
	@Test
	public void commandResponseClosesCommands() {
		String sid = sid("admin", "admin");
		String android = device("admin", "model", 2, 1);
		// The 4 comes back as the command's EXT2 and as the recorded install version.
		String policyId = policy(null, 4, 1);
		String apk = app("resourceType", "package", "osType", "android", "realAppId", "a.b");
		install(apk, android, "1.0");
		String install = DeviceControl.installPolicy(policyId, android);
		String uninstall = DeviceControl.uninstallAndroidApp(apk, android);
		assertEquals("ok", aslp("CommandResponse", sid, "cmdId", install).getString("result"));
		aslp("CommandResponse", sid, "cmdId", uninstall);
		assertEquals("InstallPolicy/" + policyId + "/4/2", cmd(install));
		assertEquals("4", value("SELECT INSTALLVERSION FROM MDM_POLICY_INSTALL WHERE POLICYID=? AND DEVICEID=?", policyId, android));
		// The Android uninstall command carries no EXT2.
		assertEquals("UninstallApp/" + apk + "//2", cmd(uninstall));
		assertEquals("1", value(UNINSTALLED, android, apk));

		String ios = device("admin", "model", 1, 1);
		enrol(ios);
		String kept = app("resourceType", "package", "osType", "iOS", "realAppId", "k.b");
		String gone = app("resourceType", "package", "osType", "iOS", "realAppId", "g.b");
		install(kept, ios, "1.0");
		install(gone, ios, "1.0");
		String keep = DeviceControl.uninstalliOSApp(kept, ios);
		String drop = DeviceControl.uninstalliOSApp(gone, ios);
		// gone is unloaded from the server before its answer arrives. That is what drops its
		// install while kept's stays.
		MobileAppsResource.unloadMobileApp(AppsAPIManager.getInstance().getAppContext(gone));
		aslp("CommandResponse", sid, "cmdId", keep);
		aslp("CommandResponse", sid, "cmdId", drop);
		assertEquals("RemoveApplication/" + kept + "/k.b/2", cmd(keep));
		assertEquals("0", value(UNINSTALLED, ios, kept));
		assertEquals("1", value(UNINSTALLED, ios, gone));
	}

	/**
	 * InstallApp queues one InstallApplication per app and device; an unknown app, a device not
	 * enrolled or another user's device is refused.
	 */
	@Test
	public void installAppQueuesOnce() {
		String sid = sid("user1", "123456");
		String ios = device("user1", "model", 1, 1);
		String udid = enrol(ios);
		String ipa = app("resourceType", "package", "osType", "iOS", "realAppId", "i.b");
		// A session of another user is refused with the device-user mismatch message.
		assertEquals("设备与用户不匹配", aslp("InstallApp", sid("user2", "123456"), "appId", ipa, "deviceId", ios).getString("msg"));
		assertEquals("ok", aslp("InstallApp", sid, "appId", ipa, "deviceId", ios).getString("result"));
		// The repeat also answers ok but queues nothing. commands() then holds a single id, which
		// cmd() can look up.
		assertEquals("ok", aslp("InstallApp", sid, "appId", ipa, "deviceId", ios).getString("result"));
		assertEquals("InstallApplication/" + ipa + "//0", cmd(commands(udid)));
		assertEquals("error", aslp("InstallApp", sid, "appId", "no.such.app", "deviceId", ios).getString("result"));
		// A newly made device that was never enrolled is refused.
		assertEquals("error", aslp("InstallApp", sid, "appId", ipa, "deviceId", device("user1", "model", 1, 1)).getString("result"));
	}

	/**
	 * On iOS a package or itunes app is removed through MDM (bundle id in ext2) and keeps its install
	 * until done; another iOS app, and an Android app, only lose the install. An unknown device, or
	 * another user's, is refused.
	 */
	@Test
	public void uninstallAppByKind() {
		String sid = sid("user2", "123456");
		String ios = device("user2", "model", 1, 1);
		String udid = enrol(ios);
		String android = device("user2", "model", 2, 1);
		String itunes = app("resourceType", "itunes", "osType", "iOS", "realAppId", "t.b", "trackId", "42");
		String h5 = app("resourceType", "h5url", "resourceURI", "http://localhost/h5");
		String apk = app("resourceType", "package", "osType", "android", "realAppId", "a.b");
		install(itunes, ios, "1.0");
		install(h5, ios, "1.0");
		install(apk, android, "1.0");
		assertEquals("ok", aslp("UninstallApp", sid, "appId", itunes, "deviceId", ios).getString("result"));
		assertEquals("ok", aslp("UninstallApp", sid, "appId", h5, "deviceId", ios).getString("result"));
		assertEquals("ok", aslp("UninstallApp", sid, "appId", apk, "deviceId", android).getString("result"));
		assertEquals("error", aslp("UninstallApp", sid, "appId", apk, "deviceId", "no.such.device").getString("result"));
		assertEquals("error", aslp("UninstallApp", sid("user1", "123456"), "appId", itunes, "deviceId", ios).getString("result"));
		// Only the itunes app was queued through MDM, with its bundle id t.b in EXT2 and still
		// waiting (0).
		assertEquals("RemoveApplication/" + itunes + "/t.b/0", cmd(commands(udid)));
		assertEquals("0", value(UNINSTALLED, ios, itunes));
		assertEquals("1", value(UNINSTALLED, ios, h5));
		assertEquals("1", value(UNINSTALLED, android, apk));
		// The Android device gets no MDM command rows.
		assertNull(value("SELECT ID FROM MDM_COMMAND WHERE DEVICEUDID=?", android));
	}

	/** UninstallProfile queues the removal of the MDM enrolment profile, for an own iOS device only. */
	@Test
	public void uninstallProfileRemovesMdmProfile() {
		String sid = sid("user1", "123456");
		String ios = device("user1", "model", 1, 1);
		String udid = enrol(ios);
		String android = device("user1", "model", 2, 1);
		// Read first, so a profile exists before UninstallProfile needs its identifier.
		String identifier = mdmIdentifier();
		assertEquals("ok", aslp("UninstallProfile", sid, "deviceId", ios).getString("result"));
		// An Android device is answered ok but gets nothing queued.
		assertEquals("ok", aslp("UninstallProfile", sid, "deviceId", android).getString("result"));
		assertEquals("error", aslp("UninstallProfile", sid, "deviceId", "no.such.device").getString("result"));
		assertEquals("error", aslp("UninstallProfile", sid("user2", "123456"), "deviceId", ios).getString("result"));
		assertEquals("RemoveProfile/" + identifier + "//0", cmd(commands(udid)));
		assertNull(value("SELECT ID FROM MDM_COMMAND WHERE DEVICEUDID=?", android));
	}

	/**
	 * A user unregisters an own device: marked unregistered, installs dropped, the MDM profile's
	 * removal queued, logged (type 5). Another user's device is refused and left alone.
	 */
	@Test
	public void deviceUnRegisterOwnDeviceOnly() {
		String ios = device("user1", "model", 1, 1);
		String udid = enrol(ios);
		String identifier = mdmIdentifier();
		install("some.app", ios, "1.0");
		// The other user's attempt runs first, to show it changes nothing: the device stays
		// registered and no command is queued.
		JSONObject other = aslp("DeviceUnRegister", sid("user2", "123456"), "deviceId", ios);
		assertEquals("error", other.getString("result"));
		assertEquals("0", value("SELECT UNREGISTERED FROM MDM_DEVICE WHERE ID=?", ios));
		assertNull(commands(udid));
		assertEquals("ok", aslp("DeviceUnRegister", sid("user1", "123456"), "deviceId", ios).getString("result"));
		assertEquals("1", value("SELECT UNREGISTERED FROM MDM_DEVICE WHERE ID=?", ios));
		assertEquals("1", value(UNINSTALLED, ios, "some.app"));
		assertEquals("5", value("SELECT HANDLETYPE FROM MDM_HANDLELOG WHERE DEVICEID=?", ios));
		// Exactly one command is queued, since cmd() needs a single id.
		assertEquals("RemoveProfile/" + identifier + "//0", cmd(commands(udid)));
	}
}
