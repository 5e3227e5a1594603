/*
 * Tests the mobile account services through the host's service route. Sign-in state is checked
 * both by fresh logins and by later calls on the same session.
 */
package com.evvalio.emm.aslp;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSON;
import com.evvalio.bpms.server.HostHttp;
import com.evvalio.bpms.util.MD5;
import com.evvalio.emm.EmmTestCase;
import com.evvalio.emm.push.huawei.cache.HuaweiPushCache;

import org.junit.Test;

/** The mobile client's account services: ChangePwd and Logout. */
public class AccountAslpTest extends EmmTestCase {

	/**
	 * Reads only the top-level result, so a refused sign-in can be asserted as error; sid would
	 * need a data object in the answer.
	 */
	private static String signIn(String uid, String pwd) {
		return JSON.parseObject(HostHttp.login(uid, pwd)).getString("result");
	}

	/**
	 * A wrong old password is refused and the old password still works. The right one stores the
	 * new password's MD5 digest, after which only the new password signs in.
	 */
	@Test
	public void changePwdChecksOldPasswordAndStoresNewOne() {
		String uid = user("Pwd User", "old-pass", false);
		String sid = sid(uid, "old-pass");
		assertEquals("error", aslp("ChangePwd", sid, "oldPwd", "wrong", "newPwd", "new-pass").getString("result"));
		assertEquals("ok", signIn(uid, "old-pass"));
		assertEquals("ok", aslp("ChangePwd", sid, "oldPwd", "old-pass", "newPwd", "new-pass").getString("result"));
		assertEquals(MD5.toDigestUTF8("new-pass"), value("SELECT PASSWORD FROM ORGUSER WHERE USERID=?", uid));
		assertEquals("error", signIn(uid, "old-pass"));
		assertEquals("ok", signIn(uid, "new-pass"));
	}

	/** Logout closes the session and marks the device's push token offline. */
	@Test
	public void logoutClosesSessionAndTakesDeviceOffline() {
		String dev = device("user1", "Galaxy S5", 2, 1);
		String sid = sid("user1", "123456");
		// The token upload creates the device's push row, which Logout then marks offline.
		assertEquals("ok", aslp("UploadHuaweiToken", sid, "deviceId", dev, "token", "tok").getString("result"));
		assertEquals("ok", aslp("Logout", sid, "deviceId", dev).getString("result"));
		assertEquals("0", value("SELECT ISONLINE FROM MDM_HW_PUSH WHERE ID=?", dev));
		assertEquals(0, HuaweiPushCache.getModel(dev).getOnline());
		// A later call on the closed session answers with errorCode 401.
		assertEquals("401", aslp("UploadLocation", sid, "deviceId", dev, "longitude", "1", "latitude", "2").getString("errorCode"));
	}
}
