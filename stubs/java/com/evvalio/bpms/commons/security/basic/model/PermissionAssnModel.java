package com.evvalio.bpms.commons.security.basic.model;

/** Stand-in of the host platform: a permission assigned to a role or a user (table SYSPERMISSIONASSN). */
public class PermissionAssnModel {
	private final String permissionId;
	private final String assignmentType;
	private final String assignmentId;

	public PermissionAssnModel(String permissionId, String assignmentType, String assignmentId) {
		this.permissionId = permissionId;
		this.assignmentType = assignmentType;
		this.assignmentId = assignmentId;
	}

	public String getPermissionId() {
		return permissionId;
	}

	/** "role" or "user". */
	public String getAssignmentType() {
		return assignmentType;
	}

	/** The role id or the uid, depending on the type. */
	public String getAssignmentId() {
		return assignmentId;
	}
}
