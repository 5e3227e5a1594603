package com.evvalio.emm.mdm.cert.ios;

/**
 * Subject of a certificate request: common name, organisational unit, organisation, locality,
 * state and country. Any part may be null and is then left out.
 */
public class Principal {
	/**
	 * All fields are final, so a subject cannot change once made.
	 */
	private final String commonName;
	private final String organizationUnit;
	private final String organization;
	private final String locality;
	private final String state;
	private final String country;

	public Principal(String commonName, String organizationUnit, String organization, String locality, String state, String country) {
		// No checks are made: nulls and empty strings are kept as given, and GenerateKeyAndDer
		// leaves out only the nulls.
		this.commonName = commonName;
		this.organizationUnit = organizationUnit;
		this.organization = organization;
		this.locality = locality;
		this.state = state;
		this.country = country;
	}

	public String getCommonName() {
		return commonName;
	}

	public String getOrganizationUnit() {
		return organizationUnit;
	}

	public String getOrganization() {
		return organization;
	}

	public String getLocality() {
		return locality;
	}

	public String getState() {
		return state;
	}

	public String getCountry() {
		return country;
	}
}
