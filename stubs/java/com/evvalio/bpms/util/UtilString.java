package com.evvalio.bpms.util;

/**
 * Stand-in of the host platform: string checks.
 */
public final class UtilString {

	private UtilString() {
	}

	/** null or "" (not trimmed). */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** null, "" or only white space. */
	public static boolean isEmptyByTrim(String s) {
		return s == null || s.trim().length() == 0;
	}
}
