package com.evvalio.bpms;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.apps.resource.AppContext;
import com.evvalio.bpms.server.HostHttp;
import com.evvalio.bpms.server.conf.HostConfig;
import com.evvalio.emm.mam.apps.MobileAppsResource;

/**
 * Stand-in of the host platform: the program's start. Boots the host (database, tables, caches),
 * loads the installed apps' mobile profiles, then serves HTTP on localhost.
 */
public final class Launcher {

	private Launcher() {
	}

	public static void main(String[] args) throws Exception {
		Host.boot();
		for (AppContext app : AppsAPIManager.getInstance().getInstalledApps()) {
			try {
				MobileAppsResource.loadInstancesByApp(app);
			} catch (RuntimeException e) {
				System.err.println("[Launcher]" + app.getId() + ": " + e.getMessage());
			}
		}
		HostHttp.start(HostConfig.port());
		System.out.println("Serving " + HostConfig.baseUrl() + "/r/ (console sign-in: " + HostConfig.baseUrl()
				+ "/r/login?uid=admin&pwd=admin)");
	}
}
