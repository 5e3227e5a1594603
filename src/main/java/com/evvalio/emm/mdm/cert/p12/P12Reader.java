package com.evvalio.emm.mdm.cert.p12;

import com.alibaba.fastjson.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Collections;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Reads the certificate of a PKCS#12 file.
 */
public final class P12Reader {

	private P12Reader() {
	}

	/**
	 * Details of the first certificate: alias, subject, issuer, serialNumber, topic (the subject
	 * UID, the push topic), fromDate and toDate as yyyy-MM-dd HH:mm:ss. Null when it holds none.
	 */
	public static JSONObject getP12Info(String p12Path, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(p12Path)) {
			// A null password opens the store with an empty one, matching GenerateP12File.
			store.load(in, password == null ? new char[0] : password.toCharArray());
		}
		// Aliases are tried in the store's order. The first X.509 certificate wins and any later
		// ones are ignored.
		for (String alias : Collections.list(store.aliases())) {
			if (store.getCertificate(alias) instanceof X509Certificate) {
				X509Certificate cert = (X509Certificate) store.getCertificate(alias);
				// A new formatter on each call, since SimpleDateFormat is not thread-safe. Dates
				// come out in the JVM's default time zone.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				JSONObject json = new JSONObject();
				json.put("alias", alias);
				json.put("subject", cert.getSubjectX500Principal().getName());
				json.put("issuer", cert.getIssuerX500Principal().getName());
				// Lower-case hex without leading zeros: a serial of 255 gives "ff".
				json.put("serialNumber", cert.getSerialNumber().toString(16));
				json.put("topic", getTopic(cert));
				json.put("fromDate", format.format(cert.getNotBefore()));
				json.put("toDate", format.format(cert.getNotAfter()));
				return json;
			}
		}
		return null;
	}

	/** The UID of the certificate's subject, or null. */
	private static String getTopic(X509Certificate cert) {
		RDN[] uid = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.UID);
		// Only the first value of the first UID RDN is used.
		return uid.length == 0 ? null : IETFUtils.valueToString(uid[0].getFirst().getValue());
	}
}
