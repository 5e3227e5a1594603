/*
 * Carries the descriptive fields of one certificate payload as plain strings with no validation;
 * every field is null until set, and each getter returns exactly what was stored.
 */
package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * A certificate payload (root, pkcs1 or pkcs12) of a profile.
 */
public class Payload {
	private String payloadDisplayName;
	private String payloadUUID;
	private String payloadType;
	private String payloadCertificateFileName;
	/**
	 * Stored and returned as given, null included; nothing here ties it to a particular
	 * payloadType value.
	 */
	private String password;

	public String getPayloadDisplayName() {
		return payloadDisplayName;
	}

	public void setPayloadDisplayName(String payloadDisplayName) {
		this.payloadDisplayName = payloadDisplayName;
	}

	public String getPayloadUUID() {
		return payloadUUID;
	}

	public void setPayloadUUID(String payloadUUID) {
		this.payloadUUID = payloadUUID;
	}

	public String getPayloadType() {
		return payloadType;
	}

	public void setPayloadType(String payloadType) {
		this.payloadType = payloadType;
	}

	public String getPayloadCertificateFileName() {
		return payloadCertificateFileName;
	}

	public void setPayloadCertificateFileName(String payloadCertificateFileName) {
		this.payloadCertificateFileName = payloadCertificateFileName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
