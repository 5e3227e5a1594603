/*
 * Carries the Cisco IPSec settings that go beyond VPNCfg's server and account, which
 * MobileConfigGenerator writes to the IPSec dictionary.
 */
package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * Cisco IPSec VPN.
 */
public class CiscoVpn extends VPNCfg {
	/**
	 * Written as LocalIdentifier of type KeyID, only when non-empty.
	 */
	private String vendorConfig;
	/**
	 * Only "Certificate" selects certificate auth; it reads back as "Certificate" or "Password".
	 */
	private String authenticationMethod;
	/**
	 * Written only with certificate auth.
	 */
	private String payloadCertificateUUID;

	public String getVendorConfig() {
		return vendorConfig;
	}

	public void setVendorConfig(String vendorConfig) {
		this.vendorConfig = vendorConfig;
	}

	public String getAuthenticationMethod() {
		return authenticationMethod;
	}

	public void setAuthenticationMethod(String authenticationMethod) {
		this.authenticationMethod = authenticationMethod;
	}

	public String getPayloadCertificateUUID() {
		return payloadCertificateUUID;
	}

	public void setPayloadCertificateUUID(String payloadCertificateUUID) {
		this.payloadCertificateUUID = payloadCertificateUUID;
	}
}
