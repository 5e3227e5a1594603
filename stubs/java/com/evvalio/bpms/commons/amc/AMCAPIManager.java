package com.evvalio.bpms.commons.amc;

import com.evvalio.apps.lifecycle.api.AppsAPIManager;
import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;

import java.util.Properties;

/** Stand-in of the host platform: app management console rights and state. */
public final class AMCAPIManager {

	private AMCAPIManager() {
	}

	/**
	 * True when the user may manage the app: the super administrator, or a user the descriptor
	 * names (comma list in modelAdministrator).
	 */
	public static boolean isManagementApp(String appId, String uid) {
		if (GradeSecurityUtil.isSuperMaster(uid)) {
			return true;
		}
		Properties p = AppsAPIManager.readDescriptor(appId);
		String admins = p == null ? "" : p.getProperty("modelAdministrator", "");
		for (String admin : admins.split(",")) {
			if (admin.trim().equals(uid)) {
				return true;
			}
		}
		return false;
	}

	/** True when the app is uninstalled but its folder is still there. */
	public static boolean isUnInstall(String appId) {
		Properties p = AppsAPIManager.readDescriptor(appId);
		return p != null && "UNINSTALLED".equals(p.getProperty("state"));
	}
}
