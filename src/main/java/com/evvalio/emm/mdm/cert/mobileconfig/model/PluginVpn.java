package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * A plug-in VPN (VPNType "VPN" with a VPNSubType): signs in with a password or a certificate.
 */
public abstract class PluginVpn extends VPNCfg {
	/**
	 * Both fields are plain strings that are null until set. No check here ties the method value
	 * to a certificate UUID being present.
	 */
	private String authenticationMethod;
	private String payloadCertificateUUID;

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
