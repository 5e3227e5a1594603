package com.evvalio.bpms.commons.security.basic.model;

/** Stand-in of the host platform: a permission assigned to a role or a user. */
public class PermissionAssnModel {
	private final String permissionId;
	private final String assignmentId;

	public PermissionAssnModel(String permissionId, String assignmentId) {
		this.permissionId = permissionId;
		this.assignmentId = assignmentId;
	}

	public String getPermissionId() {
		return permissionId;
	}

	/** The role id or the uid, depending on the list. */
	public String getAssignmentId() {
		return assignmentId;
	}
}
