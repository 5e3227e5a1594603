package com.evvalio.bpms.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in of the host platform: MD5 digests as 32-character lower-case hex.
 */
public class MD5 {

	public MD5() {
	}

	/** Digest of the text's bytes in the platform charset. */
	public String toDigest(String s) {
		return hex(s, Charset.defaultCharset());
	}

	/** Digest of the text's UTF-8 bytes. */
	public static String toDigestUTF8(String s) {
		return hex(s, StandardCharsets.UTF_8);
	}

	private static String hex(String s, Charset charset) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(charset));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
