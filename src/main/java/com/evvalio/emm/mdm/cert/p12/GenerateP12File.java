/*
 * Reads a private key and a certificate chain from PEM files and checks that the first
 * certificate's RSA modulus matches the key's. Only when they match does it write both into a new
 * PKCS#12 store under one alias.
 */
package com.evvalio.emm.mdm.cert.p12;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Joins a PEM private key and the PEM certificate issued for it into a PKCS#12 file.
 */
public final class GenerateP12File {

	private GenerateP12File() {
	}

	/**
	 * Writes outFile with one key entry named alias, protected by password. Returns false when
	 * the certificate does not belong to the key.
	 */
	public static boolean convertPEMToPKCS12(String keyFile, String certFile, String password, String outFile, String alias) throws Exception {
		PrivateKey key;
		try (Reader in = new FileReader(keyFile); PEMParser parser = new PEMParser(in)) {
			Object o = parser.readObject();
			JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
			// PEMParser yields a PEMKeyPair for a traditional key block and a PrivateKeyInfo for a
			// PKCS#8 one; any other object makes the cast throw ClassCastException.
			key = o instanceof PEMKeyPair ? converter.getKeyPair((PEMKeyPair) o).getPrivate() : converter.getPrivateKey((PrivateKeyInfo) o);
		}
		Certificate[] chain;
		try (InputStream in = new FileInputStream(certFile)) {
			// Reads every certificate in the file in order, so the certificate for this key must
			// come first.
			chain = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new Certificate[0]);
		}
		// Both casts assume RSA, so a key or certificate of another algorithm throws instead of
		// returning false. The length test runs first, so a file with no certificates returns
		// false without indexing.
		if (chain.length == 0 || !((RSAPublicKey) chain[0].getPublicKey()).getModulus().equals(((RSAPrivateKey) key).getModulus())) {
			return false;
		}
		char[] pwd = password == null ? new char[0] : password.toCharArray();
		KeyStore store = KeyStore.getInstance("PKCS12");
		// Loading with null initialises an empty store, which setKeyEntry needs.
		store.load(null, null);
		store.setKeyEntry(alias, key, pwd, chain);
		// getAbsoluteFile gives a bare file name a parent directory, so mkdirs can create any
		// missing directories before the write.
		new File(outFile).getAbsoluteFile().getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(outFile)) {
			store.store(out, pwd);
		}
		return true;
	}
}
