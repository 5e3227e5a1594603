package com.evvalio.bpms.util;

/**
 * Stand-in of the host platform: encodes text like JavaScript's escape(), so it is safe inside an
 * HTML attribute; page scripts read it back with unescape().
 */
public final class JavascriptEscape {

	private JavascriptEscape() {
	}

	public static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() * 2);
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || "@*_+-./".indexOf(ch) >= 0) {
				sb.append(ch);
			} else if (ch < 256) {
				sb.append('%').append(String.format("%02X", (int) ch));
			} else {
				sb.append("%u").append(String.format("%04X", (int) ch));
			}
		}
		return sb.toString();
	}
}
