package com.evvalio.i18n;

import com.evvalio.bpms.server.conf.HostConfig;

/**
 * Stand-in of the host platform: translated organisation names. A translation is the host setting
 * "i18n.<lang>.<keyPrefix><id>"; none is configured by default, so the default value is given.
 */
public final class I18nMetadataUtil {

	private I18nMetadataUtil() {
	}

	public static String findValue(String keyPrefix, String id, String lang, String defaultValue) {
		return HostConfig.get("i18n." + lang + "." + keyPrefix + id, defaultValue);
	}
}
