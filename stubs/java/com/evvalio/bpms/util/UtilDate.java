package com.evvalio.bpms.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in of the host platform: date parsing.
 */
public final class UtilDate {

	private UtilDate() {
	}

	/** Parses yyyy-MM-dd HH:mm:ss or yyyy-MM-dd; null when the text is neither. */
	public static Date parse(String s) {
		if (s == null) {
			return null;
		}
		String text = s.trim();
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };
		for (String pattern : patterns) {
			try {
				return new SimpleDateFormat(pattern).parse(text);
			} catch (ParseException e) {
				// try the next form
			}
		}
		return null;
	}
}
