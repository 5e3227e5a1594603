package com.evvalio.apps;

/**
 * Stand-in of the host platform: app platform settings. This server is never the app store
 * service.
 */
public final class AppPlatformConfig {

	private AppPlatformConfig() {
	}

	/** (Re)reads the settings; the stand-in has none. */
	public static void initConfig() {
	}

	public static boolean isAppStoreService() {
		return false;
	}
}
