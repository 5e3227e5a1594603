package com.evvalio.bpms.commons.security.ac;

import com.evvalio.bpms.commons.security.mgtgrade.util.GradeSecurityUtil;
import com.evvalio.bpms.server.UserContext;

/**
 * Stand-in of the host platform: access-control lists. No list is configured here, so only the
 * super administrator holds a managing right.
 */
public class AccessControlAPI {
	private static final AccessControlAPI INSTANCE = new AccessControlAPI();

	private AccessControlAPI() {
	}

	public static AccessControlAPI getInstance() {
		return INSTANCE;
	}

	public boolean havingPermission(UserContext me, String resourceType, String resourceId, int accessType) {
		return me != null && GradeSecurityUtil.isSuperMaster(me.getUID());
	}
}
