package com.evvalio.bpms.commons.security.basic.model;

/** Stand-in of the host platform: a permission guarding a resource. */
public class PermissionListModel {
	private final String permissionId;

	public PermissionListModel(String permissionId) {
		this.permissionId = permissionId;
	}

	public String getPermissionId() {
		return permissionId;
	}
}
