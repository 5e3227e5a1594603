package com.evvalio.emm.mdm.cert.ios;

import com.evvalio.bpms.server.fs.DCContext;
import com.evvalio.bpms.server.fs.dc.DCProfileManager;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Makes the customer's RSA key and its certificate signing request (PKCS#10, DER) for the push
 * certificate. The key kept with the stored certificate is reused, which is how a certificate is
 * renewed; a new request makes a new key.
 */
public final class GenerateKeyAndDer {
	private static final GenerateKeyAndDer INSTANCE = new GenerateKeyAndDer();

	private GenerateKeyAndDer() {
	}

	public static GenerateKeyAndDer getInstance() {
		return INSTANCE;
	}

	/**
	 * Writes the request for subject to derPath, signed with the key in privateKeyPath; when that
	 * file does not exist, or is a key staged in the tmp repository by an earlier request, a new
	 * 2048-bit key is made and written there as PEM.
	 */
	public synchronized boolean getDer(Principal subject, String privateKeyPath, String derPath) throws Exception {
		// The method is synchronized on the single instance, so two requests cannot make and write
		// a key to the same file at once.
		File keyFile = new File(privateKeyPath);
		// The tmp repository folder where a request stages its key.
		File staging = new File(new DCContext(null, DCProfileManager.getDCProfile("_bpm.platform", "tmp"), "_bpm.platform", "mobile", "cert", "").getPath());
		KeyPair pair;
		// Canonical paths make relative, ".." and linked forms compare equal. A key outside
		// staging is reused, so a renewal keeps its key. A staged key is replaced, so every new
		// request gets a fresh one.
		if (keyFile.exists() && !staging.getCanonicalFile().equals(keyFile.getCanonicalFile().getParentFile())) {
			pair = readKeyPair(keyFile);
		} else {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			pair = generator.generateKeyPair();
			// getAbsoluteFile gives a bare file name a parent to create.
			keyFile.getAbsoluteFile().getParentFile().mkdirs();
			// The key is written before the request is built, so the request always matches the
			// key on disk.
			try (Writer out = new FileWriter(keyFile); JcaPEMWriter pem = new JcaPEMWriter(out)) {
				pem.writeObject(pair.getPrivate());
			}
		}
		// RDNs go in this order. Null parts are skipped; empty strings are kept.
		X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE);
		add(name, BCStyle.CN, subject.getCommonName());
		add(name, BCStyle.OU, subject.getOrganizationUnit());
		add(name, BCStyle.O, subject.getOrganization());
		add(name, BCStyle.L, subject.getLocality());
		add(name, BCStyle.ST, subject.getState());
		add(name, BCStyle.C, subject.getCountry());
		// Signed with the same key whose public half it carries.
		PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(name.build(), pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()));
		File der = new File(derPath);
		der.getAbsoluteFile().getParentFile().mkdirs();
		Files.write(der.toPath(), csr.getEncoded());
		// Failures throw, so true is the only return value.
		return true;
	}

	private static void add(X500NameBuilder name, ASN1ObjectIdentifier oid, String value) {
		if (value != null) {
			name.addRDN(oid, value);
		}
	}

	/** Reads a PEM RSA private key (PKCS#1 or PKCS#8) and derives its public key. */
	private static KeyPair readKeyPair(File file) throws Exception {
		JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
		try (Reader in = new FileReader(file); PEMParser parser = new PEMParser(in)) {
			Object o = parser.readObject();
			// PKCS#1 ("RSA PRIVATE KEY") parses to a PEMKeyPair that includes the public half;
			// PKCS#8 gives only the private key.
			if (o instanceof PEMKeyPair) {
				return converter.getKeyPair((PEMKeyPair) o);
			}
			PrivateKey key = converter.getPrivateKey((PrivateKeyInfo) o);
			RSAPrivateCrtKey rsa = (RSAPrivateCrtKey) key;
			// The public key is rebuilt from the modulus and public exponent the CRT key holds.
			// Any other PEM object, or a non-RSA key, fails with ClassCastException.
			PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(rsa.getModulus(), rsa.getPublicExponent()));
			return new KeyPair(pub, key);
		}
	}
}
