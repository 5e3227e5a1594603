package com.evvalio.bpms.commons.security.basic;

import com.evvalio.bpms.commons.security.basic.cache.PermissionAssnCache;
import com.evvalio.bpms.commons.security.basic.model.PermissionAssnModel;

/** Stand-in of the host platform: permission lookups. */
public class PermAPIManager {
	private static final PermAPIManager INSTANCE = new PermAPIManager();

	private PermAPIManager() {
	}

	public static PermAPIManager getInstance() {
		return INSTANCE;
	}

	/** True when the role is assigned the permission. */
	public boolean havingRoleInPermissionAssnList(String roleId, String permissionId) {
		for (PermissionAssnModel m : PermissionAssnCache.getRolePermissionAssnList(permissionId)) {
			if (m.getAssignmentId().equals(roleId)) {
				return true;
			}
		}
		return false;
	}
}
