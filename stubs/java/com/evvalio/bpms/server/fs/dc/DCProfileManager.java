package com.evvalio.bpms.server.fs.dc;

import com.evvalio.apps.resource.plugin.profile.DCPluginProfile;

/** Stand-in of the host platform: finds an app's file repository by name. */
public final class DCProfileManager {

	private DCProfileManager() {
	}

	public static DCPluginProfile getDCProfile(String appId, String repositoryName) {
		return new DCPluginProfile(repositoryName);
	}
}
