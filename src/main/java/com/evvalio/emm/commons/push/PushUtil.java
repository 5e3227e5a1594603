package com.evvalio.emm.commons.push;

import com.evvalio.bpms.util.MD5;

/**
 * Push tags for the mobile client.
 */
public final class PushUtil {

	private PushUtil() {
	}

	/**
	 * The tag of an id (user, role, permission or department): the hex MD5 of its UTF-8 text.
	 */
	public static String convertMD5Tag(String id) {
		// Equal ids always give equal tags, whatever their length.
		return MD5.toDigestUTF8(id);
	}
}
