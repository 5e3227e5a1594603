package com.evvalio.bpms.util;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in of the host platform: standard Base64.
 */
public final class Base64 {

	private Base64() {
	}

	/** Base64 text of the data, as ASCII bytes. */
	public static byte[] encode(byte[] data) {
		return java.util.Base64.getEncoder().encode(data);
	}

	/** Decodes Base64 text (line breaks allowed). */
	public static byte[] decodeBase64(String s) {
		return java.util.Base64.getMimeDecoder().decode(s.getBytes(StandardCharsets.US_ASCII));
	}
}
