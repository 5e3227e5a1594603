package com.evvalio.bpms.cc.connector.ws;

/** Stand-in of the host platform: string helpers. */
public final class StringUtils {

	private StringUtils() {
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
