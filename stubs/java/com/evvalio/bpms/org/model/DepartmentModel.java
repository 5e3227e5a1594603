package com.evvalio.bpms.org.model;

/**
 * Stand-in of the host platform: a department (table ORGDEPARTMENT).
 */
public class DepartmentModel {
	private final String id;
	private final String name;
	private final String companyId;
	private final String parentDepartmentId;

	public DepartmentModel(String id, String name, String companyId, String parentDepartmentId) {
		this.id = id;
		this.name = name;
		this.companyId = companyId;
		this.parentDepartmentId = parentDepartmentId;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getCompanyId() {
		return companyId;
	}

	/** The parent department's id, or null at the root. */
	public String getParentDepartmentId() {
		return parentDepartmentId;
	}
}
