/*
 * Encrypts UTF-8 text with AES under a key made from a string's UTF-8 bytes and returns Base64;
 * decrypt reverses it under the same key. Each call builds its own Cipher, so the methods share no
 * state.
 */
package com.evvalio.emm.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * AES-128 (ECB, PKCS5 padding) of UTF-8 text under a 16-character key; the cipher text is Base64.
 */
public final class AesUtil {
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private AesUtil() {
	}

	public static String encrypt(String plain, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// The key's UTF-8 bytes are the raw AES key, so there must be 16, 24 or 32 of them, or
		// init throws.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String cipherText, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
		// The MIME decoder skips line breaks and other non-Base64 characters, so wrapped cipher
		// text still decodes.
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(cipherText)), StandardCharsets.UTF_8);
	}
}
