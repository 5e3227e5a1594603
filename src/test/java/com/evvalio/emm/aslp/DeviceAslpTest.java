/*
 * Tests the device services through the host's service route, each on a new device of user1 or
 * user2 so its rows can be found by device id. The tests check the reported state in the tables by
 * SQL, in the caches the host reads (push, location, device, policy install), or in both. Where
 * both are checked, a change must reach each of them.
 */
package com.evvalio.emm.aslp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evvalio.emm.EmmTestCase;
import com.evvalio.emm.mdm.cache.DeviceCache;
import com.evvalio.emm.mdm.cache.DeviceLocationCache;
import com.evvalio.emm.mdm.cache.PolicyInstallCache;
import com.evvalio.emm.mdm.model.DeviceLocation;
import com.evvalio.emm.push.huawei.cache.HuaweiPushCache;

import org.junit.Test;

/** The device services: push token, location, security check and policy installs. */
public class DeviceAslpTest extends EmmTestCase {

	/** The first upload stores the token; the next one for the device updates that row. */
	@Test
	public void uploadHuaweiTokenInsertsThenUpdates() {
		String dev = device("user1", "Galaxy S5", 2, 1);
		String sid = sid("user1", "123456");
		assertEquals("ok", aslp("UploadHuaweiToken", sid, "deviceId", dev, "token", "tok-1").getString("result"));
		assertEquals("tok-1", value("SELECT HUAWEITOKEN FROM MDM_HW_PUSH WHERE ID=?", dev));
		assertEquals("ok", aslp("UploadHuaweiToken", sid, "deviceId", dev, "token", "tok-2").getString("result"));
		// There is still one row, because the second upload updated it in place.
		assertEquals("1", value("SELECT COUNT(*) FROM MDM_HW_PUSH WHERE ID=?", dev));
		assertEquals("tok-2", value("SELECT HUAWEITOKEN FROM MDM_HW_PUSH WHERE ID=?", dev));
		assertEquals("tok-2", HuaweiPushCache.getModel(dev).getHuaweiToken());
		// The cache holds the new token and online 1.
		assertEquals(1, HuaweiPushCache.getModel(dev).getOnline());
	}

	/**
	 * The location cache holds the reported coordinates as the same strings that were sent.
	 */
	@Test
	public void uploadLocationKeepsLatestLocation() {
		String dev = device("user1", "Galaxy S5", 2, 1);
		assertEquals("ok", aslp("UploadLocation", sid("user1", "123456"), "deviceId", dev, "longitude", "116.39", "latitude", "39.91")
				.getString("result"));
		DeviceLocation location = DeviceLocationCache.getLocation(dev);
		assertEquals("116.39", location.getLongitude());
		assertEquals("39.91", location.getLatitude());
	}

	/**
	 * An error report marks the device unsafe and warns once per open warning; an ok report after it
	 * marks it safe again and logs the recovery for the caller.
	 */
	@Test
	public void deviceSecurityCheckWarnsThenRecovers() {
		String dev = device("user2", "Galaxy S5", 2, 1);
		String sid = sid("user2", "123456");
		// Sends two identical error reports; the count check below shows that the second adds no
		// warning while the first is unhandled.
		for (int i = 0; i < 2; i++) {
			// root goes as a boolean, which aslp keeps as its type.
			assertEquals("ok", aslp("DeviceSecurityCheck", sid, "deviceId", dev, "result", "error", "errorMsg", "1,3", "root", true)
					.getString("result"));
		}
		// Status 0 is unsafe, and rooted follows the root flag sent.
		assertEquals("0", value("SELECT SECURITYSTATUS FROM MDM_DEVICE WHERE ID=?", dev));
		assertEquals("1", value("SELECT ROOTED FROM MDM_DEVICE WHERE ID=?", dev));
		assertEquals("1", value("SELECT COUNT(*) FROM MDM_WARNING WHERE DEVICEID=? AND WARNTYPE=1 AND WARNMSG='1,3' AND HANDLED=0", dev));
		// No handle log is written while the device is unsafe.
		assertNull(value("SELECT ID FROM MDM_HANDLELOG WHERE DEVICEID=?", dev));
		assertEquals("ok", aslp("DeviceSecurityCheck", sid, "deviceId", dev, "result", "ok", "root", false).getString("result"));
		assertEquals("1", value("SELECT SECURITYSTATUS FROM MDM_DEVICE WHERE ID=?", dev));
		assertEquals("0", value("SELECT ROOTED FROM MDM_DEVICE WHERE ID=?", dev));
		assertEquals(1, DeviceCache.getModel(dev).getSecurityStatus());
		// The recovery is logged with handle type 6 under the signed-in user, user2.
		assertEquals("user2", value("SELECT USERID FROM MDM_HANDLELOG WHERE DEVICEID=? AND HANDLETYPE=6", dev));
	}

	/** A repeat install report updates the device's row; an uninstall report removes it. */
	@Test
	public void policyInstalledThenUninstalled() {
		String dev = device("user1", "Galaxy S5", 2, 1);
		String sid = sid("user1", "123456");
		// The version goes as an int; the second report at 2 updates the same row.
		assertEquals("ok", aslp("PolicyInstalled", sid, "policyId", "f3-policy", "deviceId", dev, "version", 1).getString("result"));
		assertEquals("ok", aslp("PolicyInstalled", sid, "policyId", "f3-policy", "deviceId", dev, "version", 2).getString("result"));
		assertEquals("1", value("SELECT COUNT(*) FROM MDM_POLICY_INSTALL WHERE DEVICEID=?", dev));
		assertEquals("2", value("SELECT INSTALLVERSION FROM MDM_POLICY_INSTALL WHERE DEVICEID=? AND POLICYID='f3-policy'", dev));
		// The cache holds the new version as well as the table.
		assertEquals(2, PolicyInstallCache.getModelByPolicyAndDevice("f3-policy", dev).getInstallVersion());
		assertEquals("ok", aslp("PolicyUninstalled", sid, "policyId", "f3-policy", "deviceId", dev).getString("result"));
		assertNull(value("SELECT ID FROM MDM_POLICY_INSTALL WHERE DEVICEID=?", dev));
		// The uninstall removes the entry from the cache as well as from the table.
		assertNull(PolicyInstallCache.getModelByPolicyAndDevice("f3-policy", dev));
	}
}
