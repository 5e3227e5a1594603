package com.evvalio.emm.mdm.cert.mobileconfig.model;

/**
 * OpenVPN (plug-in VPN).
 */
public class OpenVpn extends VPNCfg {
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
