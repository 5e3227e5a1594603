/*
 * Carries a profile's top-level display name, identifier, organisation, description, removal flag
 * and version; MobileConfigGenerator.configCommon writes it into the profile and getConfigCommon
 * reads it back.
 */
package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * Top-level keys of a configuration profile.
 */
public class CommonCfg {
	/**
	 * Required by configCommon: a null or blank value makes it throw ConfigException.
	 */
	private String payloadDisplayName;
	/**
	 * The identifier, organisation and description are written only when non-null, so null keeps
	 * the loaded value.
	 */
	private String payloadIdentifier;
	private String payloadOrganization;
	private String payloadDescription;
	/**
	 * A primitive, so it is always written, as false when never set.
	 */
	private boolean payloadRemovalDisallowed;
	/**
	 * 0 when never set, and written as it is; reading a profile without a numeric version gives 1.
	 */
	private int payloadVersion;

	public String getPayloadDisplayName() {
		return payloadDisplayName;
	}

	public void setPayloadDisplayName(String payloadDisplayName) {
		this.payloadDisplayName = payloadDisplayName;
	}

	public String getPayloadIdentifier() {
		return payloadIdentifier;
	}

	public void setPayloadIdentifier(String payloadIdentifier) {
		this.payloadIdentifier = payloadIdentifier;
	}

	public String getPayloadOrganization() {
		return payloadOrganization;
	}

	public void setPayloadOrganization(String payloadOrganization) {
		this.payloadOrganization = payloadOrganization;
	}

	public String getPayloadDescription() {
		return payloadDescription;
	}

	public void setPayloadDescription(String payloadDescription) {
		this.payloadDescription = payloadDescription;
	}

	public boolean isPayloadRemovalDisallowed() {
		return payloadRemovalDisallowed;
	}

	public void setPayloadRemovalDisallowed(boolean payloadRemovalDisallowed) {
		this.payloadRemovalDisallowed = payloadRemovalDisallowed;
	}

	public int getPayloadVersion() {
		return payloadVersion;
	}

	public void setPayloadVersion(int payloadVersion) {
		this.payloadVersion = payloadVersion;
	}
}
