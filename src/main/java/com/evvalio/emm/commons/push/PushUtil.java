package com.evvalio.emm.commons.push;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Push tags for the mobile client.
 */
public final class PushUtil {

	private PushUtil() {
	}

	/**
	 * The tag of an id (user, role, permission or department): the 32-character lower-case hex MD5
	 * of its UTF-8 text.
	 */
	public static String convertMD5Tag(String id) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(id.getBytes(StandardCharsets.UTF_8));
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
