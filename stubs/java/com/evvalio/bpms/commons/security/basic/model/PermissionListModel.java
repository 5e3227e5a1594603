package com.evvalio.bpms.commons.security.basic.model;

/** Stand-in of the host platform: a permission guarding a resource (table SYSPERMISSIONLIST). */
public class PermissionListModel {
	private final String permissionId;
	private final String resourceType;
	private final String resourceId;

	public PermissionListModel(String permissionId, String resourceType, String resourceId) {
		this.permissionId = permissionId;
		this.resourceType = resourceType;
		this.resourceId = resourceId;
	}

	public String getPermissionId() {
		return permissionId;
	}

	public String getResourceType() {
		return resourceType;
	}

	public String getResourceId() {
		return resourceId;
	}
}
