package com.evvalio.bpms.commons.security.basic.model;

/** Stand-in of the host platform: a permission. */
public class PermissionModel {
	private final String id;
	private final String permissionName;
	private final String categoryName;

	public PermissionModel(String id, String permissionName, String categoryName) {
		this.id = id;
		this.permissionName = permissionName;
		this.categoryName = categoryName;
	}

	public String getId() {
		return id;
	}

	public String getPermissionName() {
		return permissionName;
	}

	public String getCategoryName() {
		return categoryName;
	}
}
