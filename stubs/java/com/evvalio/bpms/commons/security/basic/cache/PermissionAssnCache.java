package com.evvalio.bpms.commons.security.basic.cache;

import com.evvalio.bpms.commons.security.basic.model.PermissionAssnModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in of the host platform: assignments of permissions to roles and users. No permission
 * data is configured here, so every list is empty.
 */
public final class PermissionAssnCache {

	private PermissionAssnCache() {
	}

	public static List<PermissionAssnModel> getRolePermissionAssnList(String permissionId) {
		return new ArrayList<PermissionAssnModel>();
	}

	public static List<PermissionAssnModel> getRolePermissionAssnListByRoleId(String roleId) {
		return new ArrayList<PermissionAssnModel>();
	}

	public static List<PermissionAssnModel> getUserPermissionAssnList(String permissionId) {
		return new ArrayList<PermissionAssnModel>();
	}

	public static List<PermissionAssnModel> getUserPermissionAssnListByUID(String uid) {
		return new ArrayList<PermissionAssnModel>();
	}
}
