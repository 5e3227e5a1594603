package com.evvalio.apps;

import com.evvalio.bpms.server.conf.HostConfig;

/** Stand-in of the host platform: app container locations. */
public final class AppsConst {
	/** The apps folder, with a trailing separator; installed apps are in install/<appId>/. */
	public static final String APPS_ROOT = HostConfig.folder("apps");

	private AppsConst() {
	}
}
