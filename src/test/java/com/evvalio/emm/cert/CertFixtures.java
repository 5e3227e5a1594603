package com.evvalio.emm.cert;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;
import com.evvalio.bpms.server.conf.HostConfig;
import com.evvalio.emm.EmmTestCase;
import com.evvalio.emm.constant.AppleMDMConstant;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Before;

import xmlwise.Plist;

/**
 * Fixtures of the certificate tests: a test CA and the vendor material made in code, and the
 * console's push-certificate steps with the test CA playing the vendor portal.
 */
public abstract class CertFixtures extends EmmTestCase {
	/**
	 * Carried as UID in the push certificate's subject.
	 */
	static final String TOPIC = "com.apple.mgmt.External.test";
	static final long DAY = 86400000L;
	static KeyPair ca;
	static X509Certificate vendorCert;

	/** Writes vendor.p12 (its password in the host setting), the PEM chain and the template, once. */
	@Before
	public void vendorMaterial() throws Exception {
		// Static, so the first test of the run makes the CA and files, and later tests of any
		// certificate class reuse them.
		if (ca != null) {
			return;
		}
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		ca = g.generateKeyPair();
		KeyPair vendor = g.generateKeyPair();
		// The vendor certificate is signed by the test CA and valid for 3650 days.
		vendorCert = cert("CN=Test Vendor", vendor.getPublic(), 3650);
		String dir = AppleMDMConstant.CONFIG_APPLE_MDM_FOLDER;
		new File(dir).mkdirs();
		// Must match the password vendor.p12 is written with.
		HostConfig.set("app._bpm.platform.vendorP12Password", "vendor-pw");
		p12(new File(dir + "vendor.p12"), "vendor-pw", vendor.getPrivate(), vendorCert);
		String caPem = pem(cert("CN=Test CA", ca.getPublic(), 3650));
		write(new File(dir + "mdm.pem"), pem(vendorCert));
		// Intermediate and root are both the test CA certificate.
		write(new File(dir + "intermediate.pem"), caPem);
		write(new File(dir + "root.pem"), caPem);
		// A configuration profile with one MDM payload.
		write(new File(AppleMDMConstant.MOBILE_CONFIG_TPL_PATH),
				plist("PayloadType", "Configuration", "PayloadContent", List.of(map("PayloadType", "com.apple.mdm", "AccessRights", 8191))));
	}

	/** A certificate for key signed by the test CA, valid for the days given (less than 0: expired). */
	static X509Certificate cert(String subject, PublicKey key, double days) throws Exception {
		long now = System.currentTimeMillis();
		// Serial from the current millis, so certificates made in different milliseconds differ;
		// valid from two days back, so days counts only time ahead of now.
		return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name("CN=Test CA"),
				BigInteger.valueOf(now), new Date(now - 2 * DAY), new Date(now + (long) (days * DAY)), new X500Name(subject), key)
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
	}

	static void p12(File file, String pwd, PrivateKey key, Certificate cert) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with nulls makes an empty store.
		store.load(null, null);
		// The key password is the store password, under alias "k".
		store.setKeyEntry("k", key, pwd.toCharArray(), new Certificate[] { cert });
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, pwd.toCharArray());
		}
	}

	static String pem(Object o) throws Exception {
		StringWriter s = new StringWriter();
		try (JcaPEMWriter w = new JcaPEMWriter(s)) {
			w.writeObject(o);
		}
		return s.toString();
	}

	/** A file of the certificate folder of the repository (tmp or mobileportal). */
	static File file(String repository, String name) {
		return storeFile(repository, "mobile", "cert", name);
	}

	/** CREATEPLIST; the certificate request (DER) the written plist carries. */
	static byte[] request(String sid, String xd) throws Exception {
		assertEquals("ok", command("CONSOLE_BYOD_MDM_CERTIFICATE_CREATEPLIST", "sid", sid, "xd", xd).getString("result"));
		// The file is Base64 of the plist XML, whose PushCertRequestCSR is in turn Base64 of the
		// DER request.
		Map<String, Object> plist = Plist.fromXml(new String(Base64.getDecoder().decode(Files.readAllBytes(file("tmp", "APN_PLIST.xml").toPath())),
				StandardCharsets.UTF_8));
		return Base64.getDecoder().decode((String) plist.get("PushCertRequestCSR"));
	}

	static PublicKey key(byte[] request) throws Exception {
		return new JcaPKCS10CertificationRequest(request).getPublicKey();
	}

	/** The vendor portal's certificate for the request, uploaded as name, then CREATEP12. */
	static JSONObject createP12(String sid, byte[] request, double days, String name, String pwd, String flag) throws Exception {
		// A PEM certificate for the request's public key, signed by the test CA, written to tmp
		// under the name CREATEP12 reads.
		write(file("tmp", name), pem(cert("UID=" + TOPIC + ",CN=APSP:test", key(request), days)));
		return command("CONSOLE_BYOD_MDM_CERTIFICATE_CREATEP12", "sid", sid, "pwd", pwd, "mdmCertPemName", name, "flag", flag);
	}

	static JSONObject save(String sid, String name, String pwd, String xd) {
		return command("CONSOLE_BYOD_MDM_CERTIFICATE_MANAGEMENT_SAVE", "sid", sid, "filename", name, "appleid", "admin@example.com",
				"pwd", pwd, "flag", "create", "xd", xd);
	}

	/** A new push certificate stored through the console steps. */
	static void newCertificate(String sid, double days, String pwd) throws Exception {
		createP12(sid, request(sid, "0"), days, "push.pem", pwd, "0");
		assertEquals("ok", save(sid, "push.pem", pwd, "0").getString("result"));
	}
}
