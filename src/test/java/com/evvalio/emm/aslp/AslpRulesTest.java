package com.evvalio.emm.aslp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.emm.EmmTestCase;

import org.junit.Test;

/** The rules every service and command call rests on: required parameters and live sessions. */
public class AslpRulesTest extends EmmTestCase {

	private static void assertRefused(JSONObject ro, String code, String text) {
		assertEquals(ro.toString(), "error", ro.getString("result"));
		assertEquals(code, ro.getString("errorCode"));
		assertEquals(text, ro.getString("msg"));
	}

	/** A missing (or, where declared, empty) required parameter is named and nothing runs. */
	@Test
	public void requiredParameterIsNamed() {
		String sid = sid("user1", "123456");
		String dev = device("user1", "Galaxy S5", 2, 1);
		Object[][] calls = { { "ChangePwd", "newPwd", "oldPwd", "x" }, { "Logout", "deviceId" },
				{ "UploadHuaweiToken", "token", "deviceId", dev }, { "UploadHuaweiToken", "token", "deviceId", dev, "token", "" },
				{ "UploadLocation", "latitude", "deviceId", dev, "longitude", "1" },
				{ "DeviceSecurityCheck", "root", "deviceId", dev, "result", "error" },
				{ "AppInstalled", "version", "deviceId", dev, "appId", "a" }, { "AppUpdated", "appId", "deviceId", dev, "version", "1" },
				{ "AppUse", "deviceId", "appId", "a", "version", "1" }, { "CheckAppInstalled", "version", "deviceId", dev, "appId", "a" },
				{ "QueryCategory", "appIds" }, { "PolicyInstalled", "policyId", "deviceId", dev, "version", 1 },
				{ "PolicyUninstalled", "deviceId", "policyId", "p" } };
		for (Object[] call : calls) {
			Object[] pairs = new Object[call.length - 2];
			System.arraycopy(call, 2, pairs, 0, pairs.length);
			assertRefused(aslp((String) call[0], sid, pairs), "400", "missing required parameter: " + call[1]);
		}
		assertNull(value("SELECT ID FROM MDM_HW_PUSH WHERE ID=?", dev));
		assertEquals("0", value("SELECT COUNT(*) FROM MDM_WARNING WHERE DEVICEID=?", dev));
		assertNull(value("SELECT ID FROM MAM_INSTALL WHERE DEVICEID=?", dev));
		assertEquals("1", value("SELECT SECURITYSTATUS FROM MDM_DEVICE WHERE ID=?", dev));
	}

	/** A service runs only for a live session: none, an unknown one and a closed one are refused. */
	@Test
	public void servicesNeedLiveSession() {
		String dev = device("user1", "Galaxy S5", 2, 1);
		String sid = sid("user1", "123456");
		assertEquals("ok", aslp("Logout", sid, "deviceId", dev).getString("result"));
		for (String s : new String[] { null, "no-such-session", sid }) {
			assertRefused(aslp("UploadHuaweiToken", s, "deviceId", dev, "token", "t"), "401",
					"no live session: sign in and pass sid");
		}
		assertNull(value("SELECT ID FROM MDM_HW_PUSH WHERE ID=?", dev));
	}

	/** A session command runs only with a live sid; an open command runs without one. */
	@Test
	public void commandsNeedLiveSessionUnlessOpen() {
		String appId = installApp(null, null, null);
		String cmd = "CONSOLE_BYOD_MAM_APPLICATION_LIST_NEW_SUSPENDAPP";
		assertRefused(command(cmd, "appId", appId), "401", "no live session: sign in and pass sid");
		assertRefused(command(cmd, "appId", appId, "sid", "no-such-session"), "401", "no live session: sign in and pass sid");
		assertEquals("ACTIVE", AppsAPIManager.getInstance().getAppContext(appId).getRuntimeState());
		assertEquals("ok", command(cmd, "appId", appId, "sid", sid("admin", "admin")).getString("result"));
		assertEquals("STOPPED", AppsAPIManager.getInstance().getAppContext(appId).getRuntimeState());
		assertEquals("ok", command("CLIENT_MOBILE_PORTAL_CONFIG").getString("result"));
	}
}
