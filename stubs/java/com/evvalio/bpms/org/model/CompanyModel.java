package com.evvalio.bpms.org.model;

/**
 * Stand-in of the host platform: a company (table ORGCOMPANY).
 */
public class CompanyModel {
	private final String id;
	private final String name;

	public CompanyModel(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
