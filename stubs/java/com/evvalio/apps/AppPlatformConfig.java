package com.evvalio.apps;

import com.evvalio.bpms.server.conf.HostConfig;

/** Stand-in of the host platform: app platform settings, read from the host settings. */
public final class AppPlatformConfig {
	private static boolean appStoreService;

	private AppPlatformConfig() {
	}

	/** (Re)reads the settings. */
	public static void initConfig() {
		appStoreService = Boolean.parseBoolean(HostConfig.get("host.appStoreService", "false"));
	}

	/** True when this server runs as an app store service (setting host.appStoreService). */
	public static boolean isAppStoreService() {
		return appStoreService;
	}
}
