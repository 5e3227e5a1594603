/*
 * Tests security policies end to end through admin console commands and client services. policy()
 * builds the console's save parameters and run() sends them with the admin session, the policy id
 * and the default save flags. The tests check the list HTML and the details JSON, then the stored
 * profile file and the PolicyCache status across switching off and on, and deletion. Another test
 * checks that InstallProfile commands are queued in MDM_COMMAND for enrolled devices. A third
 * checks that the client Policy and PolicyList services serve the stored file and stop once the
 * policy is switched off. Every test draws a fresh policy id from unique, so tests that share the
 * store do not collide.
 */
package com.evvalio.emm.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;
import com.evvalio.emm.mdm.cache.PolicyCache;
import com.evvalio.emm.mdm.cert.mobileconfig.MobileConfigGenerator;
import com.evvalio.emm.mdm.dao.PolicyDao;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Security policies through the console commands, the policy services and a policy install. */
public class SecurityPolicyTest extends CertFixtures {
	private static final String SAVE = "CONSOLE_BYOD_MDM_SAFETYWARNING_STRATEGYCONFIG_SAVE";
	private static final String STATUS = "CONSOLE_BYOD_MDM_SAFETYWARNING_STRATEGYCONFIG_UPDATESTATUS";
	private static final String DETAILS = "CONSOLE_BYOD_MDM_SAFETYWARNING_STRATEGYCONFIG_GETDETAILS";
	/**
	 * policy() sets each key to i % 3 != 0, so every third key is false starting at index 0. For
	 * example, allowCamera is false, allowVideoConferencing and allowScreenShot are true, and
	 * allowGlobalBackgroundFetchWhenRoaming is false.
	 */
	private static final String[] RESTRICTIONS = { "allowCamera", "allowVideoConferencing", "allowScreenShot",
			"allowGlobalBackgroundFetchWhenRoaming", "allowAssistant", "allowAssistantWhileLocked", "allowVoiceDialing",
			"allowInAppPurchases", "forceITunesStorePasswordEntry", "allowMultiplayerGaming", "allowAddingGameCenterFriends",
			"allowYouTube", "allowiTunes", "allowSafari", "safariAllowAutoFill", "safariForceFraudWarning", "safariAllowJavaScript",
			"allowPassbookWhileLocked", "safariAllowPopups", "allowCloudBackup", "allowCloudDocumentSync", "allowPhotoStream",
			"allowSharedStream", "allowDiagnosticSubmission", "allowUntrustedTLSPrompt", "forceEncryptedBackup" };
	/**
	 * The details check compares every key here except usepwd, which comes back as
	 * isUsePwdChecked.
	 */
	private static final String PASSCODE = "{usepwd:true,allowSimple:false,requireAlphanumeric:true,maxFailedAttempts:5,maxGracePeriod:1,"
			+ "maxInactivity:5,maxPINAgeInDays:90,minComplexChars:1,minLength:6,pinHistory:3}";

	/** The console's save parameters: restrictions, passcode, WPA2 and WPA2 enterprise Wi-Fi, a CA, L2TP and Cisco VPNs. */
	private static Map<String, String> policy(String id, String name) throws Exception {
		// Writes a CA certificate file named after the policy id, which the certarray entry refers
		// to by realFileName.
		write(storeFile("tmp", "policycert", "tmp", id + ".cer"), cert("CN=Corp CA", ca.getPublic(), 10).getEncoded());
		JSONObject limit = new JSONObject();
		for (int i = 0; i < RESTRICTIONS.length; i++) {
			limit.put(RESTRICTIONS[i], i % 3 != 0);
		}
		// Two keys outside the array: allowAppInstallation, and safariAcceptCookies as the integer
		// 2, which the details check reads back.
		limit.put("allowAppInstallation", true);
		limit.put("safariAcceptCookies", 2);
		Map<String, String> p = new HashMap<String, String>();
		p.put("routineobj", "{payloadDisplayName:'" + name + "',payloadDescription:'desc'}");
		p.put("limitobj", limit.toJSONString());
		p.put("pwdobj", PASSCODE);
		// The input spells the Wi-Fi kind key safytytype, and details return it as safetytype. The
		// test checks kinds 2 and 5, the manual proxy port and the anchor list.
		p.put("wifiarray", "[{safytytype:2,ssid:'wpa2',password:'pw',autoJoin:true,hiddenNetwork:false,proxyType:'Manual',proxyServer:'px',"
				+ "proxyServerPort:3128},{safytytype:5,ssid:'eap',autoJoin:true,hiddenNetwork:true,proxyType:'None',acceptEAPTypes:[25],"
				+ "ttlsInnerAuthentication:'MSCHAPv2',userName:'eu',payloadCertificateAnchorUUID:['CA-1'],TLSTrustedServerNames:['radius']}]");
		p.put("certarray", "[{displayName:'Corp CA',payloadUUID:'CA-1',realFileName:'" + id + ".cer',docType:'cer'}]");
		// The second VPN uses certificate authentication and names CA-1, the payloadUUID given in
		// certarray.
		p.put("vpnarray", "[{vpnType:1,UserDefinedName:'l2tp',commRemoteAddress:'vpn1',authName:'vu',RSA:false,authPassword:'vpw',sharedSecret:'psk',"
				+ "overridePrimary:true,proxyType:1,proxyServer:'vp',proxyServerPort:8080},{vpnType:3,UserDefinedName:'cisco',"
				+ "commRemoteAddress:'vpn2',authName:'cu',vendorConfig:'group',authenticationMethod:'Certificate',"
				+ "payloadCertificateUUID:'CA-1',proxyType:2,proxyPACURL:'http://localhost/v.pac'}]");
		return p;
	}

	/** Runs the command as admin with the policy id, the save flags and the parameters. */
	private static JSONObject run(String cmd, String id, Map<String, String> params) {
		// Entries from params are added after the defaults, so the edit map's flag of "edit"
		// follows the default "create" in the argument list.
		List<String> args = new ArrayList<String>(List.of("sid", sid("admin", "admin"), "id", id, "flag", "create", "isUpdate", "true"));
		params.forEach((k, v) -> args.addAll(List.of(k, v)));
		return command(cmd, args.toArray(new String[0]));
	}

	/** Saved, listed, read back as saved, switched off and on, deleted; a policy without a name is refused. */
	@Test
	public void policySavedListedReadBackSwitchedAndDeleted() throws Exception {
		// The name holds the HTML special characters < > & and " so the test can check that the
		// list page escapes them.
		String id = unique("pol-"), name = "A<b>&\"C " + id;
		Map<String, String> p = policy(id, name);
		assertEquals("ok", run(SAVE, id, p).getString("result"));
		String list = run("CONSOLE_BYOD_MDM_SAFETYWARNING_STRATEGYCONFIG_LIST", id, Map.of()).getJSONObject("data").getString("htmlstr");
		// Each special character must appear only in its entity form, and the raw text "A<b>" must
		// not appear.
		assertTrue(list.contains(">A&lt;b&gt;&amp;&quot;C " + id + "<") && !list.contains("A<b>"));
		assertEquals(id, new PolicyDao().search(name).get(0).getId());

		JSONObject d = run(DETAILS, id, Map.of("name", name)).getJSONObject("data");
		assertEquals(name, d.getString("name"));
		assertTrue(d.getBoolean("crack"));
		assertEquals(2, d.getIntValue("safariAcceptCookies"));
		JSONObject limit = JSONObject.parseObject(p.get("limitobj"));
		for (String k : RESTRICTIONS) {
			assertEquals(k, limit.getBoolean(k), d.getBoolean(k));
		}
		assertTrue(d.getBoolean("isUsePwdChecked"));
		JSONObject pwd = JSONObject.parseObject(PASSCODE);
		pwd.remove("usepwd");
		for (String k : pwd.keySet()) {
			assertEquals(k, pwd.get(k), d.get(k));
		}
		JSONArray wifi = d.getJSONArray("wificfgdata"), vpn = d.getJSONArray("vpncfgdata");
		assertEquals("[2,5]", JSONArray.toJSONString(List.of(wifi.getJSONObject(0).get("safetytype"), wifi.getJSONObject(1).get("safetytype"))));
		assertEquals(3128, wifi.getJSONObject(0).getJSONObject("proxyManual").getIntValue("proxyServerPort"));
		assertEquals("[\"CA-1\"]", wifi.getJSONObject(1).getString("payloadCertificateAnchorUUID"));
		assertEquals(id + ".cer", d.getJSONArray("cercfgdata").getJSONObject(0).getString("realFileName"));
		assertEquals("psk", vpn.getJSONObject(0).getString("sharedSecret"));
		assertEquals("vpw", vpn.getJSONObject(0).getString("authPassword"));
		assertEquals(1, vpn.getJSONObject(0).getIntValue("vpnType"));
		assertEquals("CA-1", vpn.getJSONObject(1).getString("payloadCertificateUUID"));
		assertEquals(3, vpn.getJSONObject(1).getIntValue("vpnType"));

		// Saves a second time with flag "edit" under the same id. The stored file name is then
		// looked up in MDM_POLICY, and that file must carry the new display name.
		Map<String, String> edit = policy(id, "Renamed " + id);
		edit.put("flag", "edit");
		assertEquals("ok", run(SAVE, id, edit).getString("result"));
		MobileConfigGenerator stored = new MobileConfigGenerator();
		stored.loadConfig(storeFile("mobileportal", "mobile", "policy", value("SELECT FILE_NAME FROM MDM_POLICY WHERE ID=?", id)).getPath());
		assertEquals("Renamed " + id, stored.getConfigCommon().getPayloadDisplayName());
		assertEquals("Renamed " + id, run(DETAILS, id, Map.of("name", "Renamed " + id)).getJSONObject("data").getString("name"));

		// Each STATUS call flips the cached status: the first gives 0 and the second gives 1
		// again.
		run(STATUS, id, Map.of());
		assertEquals(0, PolicyCache.getModel(id).getStatus());
		run(STATUS, id, Map.of());
		assertEquals(1, PolicyCache.getModel(id).getStatus());
		// Deletion takes the file name as name plus ".mobileconfig". Afterwards the cache must
		// have no model for the id, and the store must have no file of that name.
		assertEquals("ok", run("CONSOLE_BYOD_MDM_SAFETYWARNING_STRATEGYCONFIG_DELETE", id, Map.of("filename", name + ".mobileconfig")).getString("result"));
		assertNull(PolicyCache.getModel(id));
		assertFalse(storeFile("mobileportal", "mobile", "policy", name + ".mobileconfig").exists());

		String unnamed = unique("pol-");
		// An empty name makes the save fail. No model is cached, and no file named just
		// ".mobileconfig" is written.
		assertEquals("error", run(SAVE, unnamed, policy(unnamed, "")).getString("result"));
		assertNull(PolicyCache.getModel(unnamed));
		assertFalse(storeFile("mobileportal", "mobile", "policy", ".mobileconfig").exists());
	}

	/** Saving queues the install on enrolled iOS devices; the console's install queues it for one more. */
	@Test
	public void installQueuedForEnrolledIOSDevice() throws Exception {
		String id = unique("pol-");
		String first = enrolledIPhone();
		assertEquals("ok", run(SAVE, id, policy(id, "Install " + id)).getString("result"));
		// The install is queued without waiting for the save. The loop polls up to 50 times at 100
		// ms, about 5 seconds, before the assertion.
		for (int i = 0; i < 50 && queued(first, id) == null; i++) {
			Thread.sleep(100);
		}
		assertTrue(queued(first, id) != null);
		String second = enrolledIPhone();
		assertEquals("ok", run("CONSOLE_BYOD_MDM_EQUIPMENTLIST_POLICY_INSTALL", id, Map.of("policyId", id, "deviceId", second, "deviceType", "1",
				"flag", "1")).getString("result"));
		// The console install must log the same command id in MDM_HANDLELOG with HANDLETYPE 11 for
		// the second device.
		assertEquals(queued(second, id), value("SELECT COMMANDID FROM MDM_HANDLELOG WHERE DEVICEID=? AND HANDLETYPE=11", second));
	}

	/** PolicyList and Policy serve the saved file of an enabled policy, not of a switched-off one. */
	@Test
	public void policyServicesServeSavedFile() throws Exception {
		String id = unique("pol-"), name = "Served " + id;
		assertEquals("ok", run(SAVE, id, policy(id, name)).getString("result"));
		String sid = sid("user1", "123456");
		String url = aslp("Policy", sid, "deviceId", "d", "policyId", id).getJSONObject("data").getJSONObject("policy").getString("url");
		JSONArray listed = aslp("PolicyList", sid, "deviceId", "d").getJSONObject("data").getJSONArray("policies");
		// The URL from Policy must also appear in PolicyList, on the entry that has this policy
		// id.
		assertTrue(listed.stream().anyMatch(o -> url.equals(((JSONObject) o).getString("url")) && id.equals(((JSONObject) o).getString("id"))));
		Map<String, String> q = new HashMap<String, String>();
		// Splits the query on & and then on =, taking the second part as the value, so each pair
		// must have exactly one = and a value. Values are URL-decoded as UTF-8.
		for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
			q.put(pair.split("=")[0], URLDecoder.decode(pair.split("=")[1], StandardCharsets.UTF_8));
		}
		MobileConfigGenerator served = new MobileConfigGenerator();
		// A DCContext built from the query values resolves the served file's path, and that file
		// must carry the policy id as its payload identifier.
		served.loadConfig(new DCContext(null, DCProfileManager.getDCProfile(q.get("appId"), q.get("repository")), q.get("appId"),
				q.get("groupValue"), q.get("fileValue"), q.get("fileName")).getFilePath());
		assertEquals(id, served.getConfigCommon().getPayloadIdentifier());

		// One STATUS call switches the enabled policy off. After that, Policy returns an error and
		// PolicyList no longer mentions the id.
		run(STATUS, id, Map.of());
		assertEquals("error", aslp("Policy", sid, "deviceId", "d", "policyId", id).getString("result"));
		assertFalse(aslp("PolicyList", sid, "deviceId", "d").getJSONObject("data").getString("policies").contains(id));
	}

	/** An iPhone of user1 enrolled through the check-in endpoint (its UDID is "U" + its id); its id. */
	private static String enrolledIPhone() {
		// The UDID given at check-in is "U" plus the device id, and queued() looks commands up
		// with the same prefix, so the two must agree.
		String id = device("user1", "iPhone", 1, 1);
		checkin(id, "MessageType", "Authenticate", "UDID", "U" + id);
		return id;
	}

	/** The id of the InstallProfile command of the policy queued for the device, or null. */
	private static String queued(String device, String policyId) {
		// EXT1 holds the policy id, so a device with several queued policies still gives at most
		// the command for this one.
		return value("SELECT ID FROM MDM_COMMAND WHERE DEVICEUDID=? AND COMMAND='InstallProfile' AND EXT1=?", "U" + device, policyId);
	}
}
