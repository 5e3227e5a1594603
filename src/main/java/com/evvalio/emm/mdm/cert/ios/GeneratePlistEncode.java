package com.evvalio.emm.mdm.cert.ios;

import com.evvalio.sdk.local.SDK;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import xmlwise.Plist;

/**
 * Signs the customer's certificate request with the MDM vendor key and writes the encoded plist
 * that is uploaded to the push-certificate portal.
 */
public final class GeneratePlistEncode {
	/** App property holding the password of vendor.p12 ("" when unset). */
	private static final String VENDOR_PASSWORD_PROPERTY = "vendorP12Password";

	private GeneratePlistEncode() {
	}

	/**
	 * Writes base64 of the plist {PushCertRequestCSR, PushCertCertificateChain,
	 * PushCertSignature} to outPath. The vendor key is the first key entry of vendorP12Path.
	 */
	public static boolean getPlistEncode(String vendorP12Path, String csrDerPath, String mdmPemPath, String intermediatePemPath, String rootPemPath, String outPath) throws Exception {
		String password = SDK.getAppAPI().getProperty("_bpm.platform", VENDOR_PASSWORD_PROPERTY);
		// An unset property means an empty password.
		if (password == null) {
			password = "";
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(vendorP12Path)) {
			store.load(in, password.toCharArray());
		}
		PrivateKey key = null;
		for (String alias : Collections.list(store.aliases())) {
			// The first key entry in alias order is used; certificate-only entries are passed
			// over.
			if (store.isKeyEntry(alias)) {
				// The key entry is read with the store password, so a key with its own password
				// will not load.
				key = (PrivateKey) store.getKey(alias, password.toCharArray());
				break;
			}
		}
		if (key == null) {
			// No key entry means nothing is written.
			return false;
		}
		byte[] csr = Files.readAllBytes(Paths.get(csrDerPath));
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key);
		// The signature covers the raw DER bytes of the request, the same bytes sent in
		// PushCertRequestCSR.
		signature.update(csr);
		StringBuilder chain = new StringBuilder();
		// Chain order is MDM certificate, intermediate, root. Each PEM is trimmed and ends with
		// one newline.
		for (String pem : new String[] { mdmPemPath, intermediatePemPath, rootPemPath }) {
			chain.append(new String(Files.readAllBytes(Paths.get(pem)), StandardCharsets.US_ASCII).trim()).append('\n');
		}
		// The LinkedHashMap hands the keys to Plist.toXml in this order.
		Map<String, Object> plist = new LinkedHashMap<String, Object>();
		plist.put("PushCertRequestCSR", Base64.getEncoder().encodeToString(csr));
		plist.put("PushCertCertificateChain", chain.toString());
		plist.put("PushCertSignature", Base64.getEncoder().encodeToString(signature.sign()));
		byte[] xml = Plist.toXml(plist).getBytes(StandardCharsets.UTF_8);
		Path out = Paths.get(outPath);
		// toAbsolutePath gives a bare file name a parent directory.
		Files.createDirectories(out.toAbsolutePath().getParent());
		// The file holds base64 of the whole XML, not the XML itself.
		Files.write(out, Base64.getEncoder().encode(xml));
		return true;
	}
}
