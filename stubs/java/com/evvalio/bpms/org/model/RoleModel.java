package com.evvalio.bpms.org.model;

/**
 * Stand-in of the host platform: a role (table ORGROLE).
 */
public class RoleModel {
	private final String id;
	private final String categoryName;

	public RoleModel(String id, String categoryName) {
		this.id = id;
		this.categoryName = categoryName;
	}

	public String getId() {
		return id;
	}

	/** The role's category (an access-control resource id). */
	public String getCategoryName() {
		return categoryName;
	}
}
