/*
 * Drives the push certificate through console commands with the CertFixtures helpers. The first
 * test verifies the request's signature against the vendor certificate and issues a PKCS#12 file.
 * It then saves that file into the enrolment profile, reads the certificate page and deletes the
 * certificate. The second test saves a certificate, then issues a renewal from a second request
 * and checks that the renewal reuses the stored key and keeps the profile identifier. Both tests
 * work on the same enrolment profile file, which profile() and mdmPayload() reread from disk.
 */
package com.evvalio.emm.cert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.server.conf.HostConfig;
import com.evvalio.bpms.server.conf.portal.AWSPortalConf;
import com.evvalio.bpms.util.AES;
import com.evvalio.emm.mdm.cert.mobileconfig.MobileConfigGenerator;
import com.evvalio.emm.mdm.web.AppleCertificateWeb;

import java.nio.file.Files;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import xmlwise.Plist;

/** The push certificate through the console: request, PKCS#12, save, page, renewal, delete. */
public class PushCertificateTest extends CertFixtures {

	/**
	 * The request plist is signed with the vendor key; the PKCS#12 of the issued certificate is
	 * saved (not with a wrong password) into the enrolment profile, shown with its days left, and
	 * deleted.
	 */
	@Test
	public void certificateRequestedSavedShownAndDeleted() throws Exception {
		String sid = sid("admin", "admin");
		byte[] request = request(sid, "0");
		// The plist file is stored as Base64, so it is decoded before parsing; its
		// PushCertSignature entry is Base64 again.
		Map<String, Object> plist = Plist.fromXml(new String(Base64.getDecoder().decode(Files.readAllBytes(file("tmp", "APN_PLIST.xml").toPath()))));
		Signature vendor = Signature.getInstance("SHA256withRSA");
		vendor.initVerify(vendorCert);
		vendor.update(request);
		// The signature must cover exactly the request bytes returned by request(sid, "0").
		assertTrue(vendor.verify(Base64.getDecoder().decode((String) plist.get("PushCertSignature"))));

		JSONObject info = createP12(sid, request, 40.05, "push.pem", "p12-pw", "0").getJSONObject("data").getJSONObject("data");
		assertEquals(TOPIC, info.getString("topic"));
		// A wrong PKCS#12 password is refused before the AES key is configured.
		assertEquals("error", save(sid, "push.pem", "wrong-pw", "0").getString("result"));
		// The AES key is set only around the successful save and reset in finally, so later tests
		// run with the earlier setting.
		HostConfig.set("app._bpm.platform.appleCertAesKey", "set-key-16-chars");
		try {
			assertEquals("ok", save(sid, "push.pem", "p12-pw", "0").getString("result"));
			String stored = AWSPortalConf.getMobilePortalConfig().getiOSMDMPermPwd();
			// The portal config holds the Base64 of the AES-encrypted password, and decrypting it
			// with the same key must return the plain password.
			assertEquals("p12-pw", new String(AES.decrypt(Base64.getDecoder().decode(stored), "set-key-16-chars")));
			assertEquals(TOPIC, mdmPayload().get("Topic"));
			// createP12 was given 40.05 and the page must show 40, so the page shows only the
			// whole part; the renewal test shows 200 for 200.05 the same way.
			assertTrue(commandText("CONSOLE_BYOD_MDM_CERTIFICATE_MANAGEMENT_PAGE", "sid", sid).contains(">40<"));
		} finally {
			HostConfig.set("app._bpm.platform.appleCertAesKey", "");
		}

		assertEquals("ok", command("CONSOLE_BYOD_MDM_CERTIFICATE_DELETE", "sid", sid).getString("result"));
		// Deleting the certificate removes the whole enrolment profile file, not just its MDM
		// payload.
		assertFalse(file("mobileportal", "MDM.mobileconfig").exists());
		assertNull(new AppleCertificateWeb(null).getP12Info(null));
	}

	/** Renewal signs with the stored key and keeps the profile identifier; a new request makes a new key. */
	@Test
	public void renewalKeepsKeyAndIdentifier() throws Exception {
		String sid = sid("admin", "admin");
		byte[] first = request(sid, "0");
		createP12(sid, first, 100, "push.pem", "renew-pw", "0");
		assertEquals("ok", save(sid, "push.pem", "renew-pw", "0").getString("result"));
		// A new request with "0" after the save makes a key different from the first request's
		// key.
		assertNotEquals(key(first), key(request(sid, "0")));
		String identifier = profile().getConfigCommon().getPayloadIdentifier();

		// A request made with "xd" instead of "0" must carry the key of the first request.
		byte[] renewal = request(sid, "xd");
		assertEquals(key(first), key(renewal));
		assertEquals("ok", createP12(sid, renewal, 200.05, "renewed.pem", "renew-pw", "xd").getString("result"));
		// Saving with "1" must keep the payload identifier read before the renewal.
		assertEquals("ok", save(sid, "renewed.pem", "renew-pw", "1").getString("result"));
		assertEquals(identifier, profile().getConfigCommon().getPayloadIdentifier());
		assertTrue(commandText("CONSOLE_BYOD_MDM_CERTIFICATE_MANAGEMENT_PAGE", "sid", sid).contains(">200<"));
	}

	/**
	 * Loads the saved enrolment profile from disk on each call, so it reflects the latest save.
	 */
	private static MobileConfigGenerator profile() throws Exception {
		MobileConfigGenerator g = new MobileConfigGenerator();
		g.loadConfig(file("mobileportal", "MDM.mobileconfig").getPath());
		return g;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> mdmPayload() throws Exception {
		// Returns the first PayloadContent entry whose PayloadType is the MDM type, or null if the
		// profile has none.
		for (Object p : (List<Object>) Plist.load(file("mobileportal", "MDM.mobileconfig")).get("PayloadContent")) {
			if ("com.apple.mdm".equals(((Map<String, Object>) p).get("PayloadType"))) {
				return (Map<String, Object>) p;
			}
		}
		return null;
	}
}
